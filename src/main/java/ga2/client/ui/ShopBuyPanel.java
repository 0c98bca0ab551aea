/*
 * Runs the item-buying screen of the shop, built from the "kwtdocs/shopbuy2.kwt" layout: an item
 * list on one side and, on the other, an info area that switches between a cart view and a
 * character status view. Clicks in the item list try items on, put them in or take them out of the
 * shared ShoppingData cart, or open a ShopItemPopup. Each cart change comes back through
 * updateCart and each try-on change through updatePlayerPreview, which redraws the preview and the
 * status gauges. The buy popup turns the cart into shop-ID/quantity pairs, sends them as a "buy"
 * command and reloads the user data when it is done. On close, or on a switch to the sell or
 * present screen, closeproc saves whether the cart view was hidden and detaches the panel from the
 * ShoppingData.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ETCItem;
import ga2.data.RankData;
import ga2.data.ShopData;
import ga2.data.ShoppingData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ShopItemTab;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StagePlayerData;
import ga2.stage.event.BasicAmpedEvent;

import java.io.File;
import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Shop panel for buying items, with a cart and a status view.
 */
public class ShopBuyPanel extends ShopBuyPanelBase{

  /**
   * Character preview found by name in the layout; updatePlayerPreview feeds it, and StatusHandler
   * reads its gauge values back from its player.
   */
  CharaPreviewPanel playerpreview;

  InfoPanel infopanel;

  /**
   * Set to true once a purchase has succeeded in the buy popup; nothing here resets it.
   */
  public boolean buyed;

  /**
   * True when the game language setting is "kr"; it picks the "_kr" buy-popup layouts, adds their
   * cancel and terms buttons, and adds the wearability warning on plain clicks.
   */
  public boolean kr;

  protected class BuyItemList extends ShopBuyPanelBase.ItemList{

    class Page extends ShopBuyPanelBase.ItemList.PageBase{
      Page(Container lc,Container bc){
        super(lc,bc);
      }

      ItemListTab createItemListTab(){ return new ItemListTab(); }

      FreeLayout createFreeLayout(Container line){
        return new FreeLayout(line);
      }

      class ItemListTab extends ShopBuyPanelBase.ItemList.PageBase.ItemListTabBase{
        ItemListTab(){ super(); }
        @Override
        void setItem(ShopBuyPanelBase.ShopItemLineup.ItemData i){
          super.setItem(i);
          // Gives the tab's preview the current skin data, so the item is shown on the player's
          // skin.
          preview.setSkinData(upskindata);
        }

        private void checkWearable(ShopData.Item si){
          // Only warns with a small popup; it never blocks the try-on that follows.
          if(si!=null&&!StyleData.isWearable(ud.info.style,si.kind,si.id))AmpedPopupWindow.smallInfoPopup("$shop.confirm.unwearable",cnt,1);
        }

        private void tryon(ShopData.Item[] si,int idx){
          checkWearable(si[idx]);
          // Changes the try-on state while holding the paint lock, as the other try-on and cart
          // edits here do.
          synchronized (KWTManager.PAINT_LOCK){
            shopping.tryon(si,idx);
          }
        }

        @Override
        public void mousePressed(MouseEvent e){
          super.mousePressed(e);
          if(e.isConsumed()||item==null)return;
          // The index depends on the destination user's items, so the same lineup entry can show a
          // different variant for different users.
          int idx=item.showIndexOf(getDestUserItems());
          ShopData.Item si=item.getItem(idx);
          // When modifier bit 0x80 is set, the click acts straight away according to the tab's
          // state; otherwise it opens an item popup.
          if((e.getModifiers()&0x80)!=0){
            switch(state){
              case 0:{
                // Wearable items are tried on instead of being added to the cart. Other items go
                // in only while the cart view is shown, the kind is allowed, and ShoppingData
                // accepts the item's default quantity.
                if(isTriable(si.kind)){
                  tryon(item.getItems(),idx);
                }else if(infopanel.enablecart&&enableCart(si.kind)){
                  ShopData.Item[] sa=item.getItems();
                  if(shopping.enableAddToCart(sa,idx,si.num,ud.items)){
                    synchronized (KWTManager.PAINT_LOCK){
                      // checkCart runs before addToCart under the same lock, so the cart check and
                      // the insert happen together.
                      shopping.checkCart(sa[idx],getDestUserItems());
                      shopping.addToCart(sa,idx,si.num,false);
                    }
                  }
                }
              }
              break;
              case 3:{
                // In this state the same click on a non-triable item takes it back out of the
                // cart.
                if(isTriable(si.kind)){
                  tryon(item.getItems(),idx);
                }else{
                  synchronized (KWTManager.PAINT_LOCK){
                    shopping.removeFromCart(si);
                  }
                }
              }
              break;
              case 4:{
                synchronized (KWTManager.PAINT_LOCK){
                  shopping.tryoff(si);
                }
              }
              break;
            }
          }else{
            // Under the kr flag, clicking a wearable kind first shows the unwearable warning when
            // the player's style cannot wear it.
            if(kr&&(si.kind==5||isAvator(si.kind)))checkWearable(si);
            int num=0;
            // Only numbered kinds carry a quantity: the quantity already in the cart, or the
            // item's default when it is not in the cart (0 counts as not in the cart). Other kinds
            // pass 0.
            if(UserItems.hasNumber(si.kind)){
              num=shopping.getCartItemsNum(si);
              if(num==0)num=si.num;
            }
            ShopData.Item[] sa=item.getItems();
            ShopItemPopup p=createShopItemPopup(sa,idx,num,!infopanel.enablecart,true,true);
            if(p!=null)p.show2(getKWTManager());
          }
        }

        @Override
        protected void performedPack(ShopPanelBase.ShopItemLineupBase.ItemDataBase pack){
          super.performedPack(pack);
          if(pack!=null){
            ShopItemPopup p=createShopItemPopup(pack.getItems(),0,0,!infopanel.enablecart,true,true);
            if(p!=null)p.show2(getKWTManager());
          }
        }

        private boolean isTriable(int kind){
          // Kind 5 can always be tried on. Kinds 1 to 4 can be tried on only while the player's
          // skin is 0.
          if(kind==5||ud.info.skin==0&&isAvator(kind))return true;
          return false;
        }

        private boolean isAvator(int kind){
          if(kind==3||kind==2||kind==1||kind==4)return true;
          return false;
        }

        private boolean enableCart(int kind){
          // Kind 10 never goes in the cart, and nothing can be added while the tab state is 9.
          if(kind==10
              ||state==9)return false;
          return true;
        }

        }

      class FreeLayout extends ShopBuyPanelBase.ItemList.PageBase.FreeLayoutBase{
        FreeLayout(Container line){ super(line); }
        @Override
        protected String getLayoutName(int cat){ return cat==0?"shop_top":String.format("shop_vip%d2",ud.items.getVIPLevel()) ; }
        @Override
        protected boolean isEnableTab(ShopItemTab t){
          // Only tabs of shop type 0 are enabled in this layout.
          if(t.getShopType()==0)return true;
          return false;
        }
        @Override
        protected void performedShopItemTab(ShopData.Item[] sa,int idx){
          // Opens the popup on the first variant already in the cart, so the user sees what they
          // picked. If none is in the cart, the clicked index is kept; with variants A, B, C, a
          // click on A and B in the cart opens on B.
          int i=idx;
          for(int l=0;l<sa.length;l++){
            if(shopping.containsCart(sa[l])){
              i=l;
              break;
            }
          }
          ShopItemPopup p=createShopItemPopup(sa,i,sa[i].num,!infopanel.enablecart,true,false);
          if(p!=null)p.show2(getKWTManager());
        }
      }

    }

    BuyItemList(Container c){ super(c); }
    protected Page createPage(Container lc,Container bc){
      return new Page(lc,bc);
    }
  }

  /**
   * Registers itself with the ShoppingData first, so cart and try-on changes can call back into
   * this panel. The info panel is built last because its status view needs the player preview.
   */
  public ShopBuyPanel(ShoppingData s){
    super("kwtdocs/shopbuy2.kwt",s);
    kr=GameSetting.getSetting().isLanguage("kr");
    s.setShopBuyPanel(this);
    playerpreview=(CharaPreviewPanel)findNamedComponent("playerpreview",this);
    infopanel=createInfoPanel();
  }

  protected InfoPanel createInfoPanel(){
    return new InfoPanel();
  }

  @Override
  public UserItems getDestUserItems(){
    return ud.items;
  }

  @Override
  public UserInfo getDestUserInfo(){
    return ud.info;
  }

  @Override
  public ShoppingData getShoppingData(){
    return shopping;
  }

  @Override
  public void setUserData(UserData d){
    // Refreshes the cart without scrolling (null) and then the preview, because cart contents and
    // try-on data depend on the new user data.
    super.setUserData(d);
    updateCart(null);
    updatePlayerPreview();
  }

  @Override
  protected ShopData.Item[] createShopItemArray(){
    // Falls back to the base class's i0 array when the lineup gives no list, so the item list
    // never gets null.
    ShopData.Item[] list=GameSetting.getSetting().shoplineup.getShopItemList();
    return list!=null?list:i0;
  }

  @Override
  protected boolean closekey(int code){
    // Key code 114 always closes; any other code closes only if the base class accepts it.
    if(code!=114&&!super.closekey(code))return false;
    return true;
  }

  private void closeproc(){
    // Detaches this panel so the ShoppingData stops calling back into a closed screen.
    shopping.setShopBuyPanel(null);
    ClientSetting setting=ClientSetting.getSetting();
    // Key 30 stores whether the cart view is hidden, the inverse of enablecart; InfoPanel reads it
    // back when it is built.
    setting.map.put(30,!infopanel.enablecart);
    try{
      File current=new File("bin/cache");
      // Creates bin/cache when it is missing so the save can write there. Any failure is only
      // printed, so closing still goes on.
      if(!current.isDirectory()){
        current.mkdir();
      }
      setting.save("bin/cache/clientsetting");
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  @Override
  void close(){
    closeproc();
    super.close();
  }

  @Override
  void showSell(){
    closeproc();
    super.showSell();
  }

  @Override
  public void showPresent(){
    closeproc();
    super.showPresent();
  }

  public void updatePlayerPreview(){
    UserInfo ui=ud.info;
    // While items are being tried on, the preview and stats show the try-on version of the user
    // info instead of the stored one.
    if(shopping.isTrying()){
      ui=shopping.getTryOnUserInfo(ui,false);
    }
    playerpreview.setUserInfo(ui);
    // Must run after setUserInfo, because the status gauges are read from the preview's player.
    infopanel.statuspanel.updateData(ui);
  }

  public void updateCart(ShoppingData.Item i){
    infopanel.cartpanel.updateList();
    // A null item only rebuilds the list; a given item is also scrolled into view.
    infopanel.cartpanel.itemlist.scrollItemToVisible(i);
  }

  public void switchCartPanel(boolean b){
    infopanel.switchCart(b);
  }


  int getItemState(ShopData.Item i,boolean checkcart){
    // The item state is computed from the destination items, the player's rank index and the cart,
    // and it drives the tab's click behaviour.
    return i.getState(getDestUserItems(),ud.info.getRank(true).idx,shopping,checkcart);
  }

  public ShopItemPopup createShopItemPopup(ShopData.Item[] sa,int idx,int num,boolean nocart,boolean list,boolean _switch){
    // The builder may return null, and callers check for that before showing the popup.
    ShopItemPopup p=new ShopItemPopup.Builder(sa,idx,num).nocart(nocart).list(list).build();
    if(p!=null){
       p.setShopPanel(this,false,_switch);
       // Marks the popup as opened from the buy shop. _switch is passed on to setShopPanel.
       p.buyshop=true;
    }
    return p;
  }

  public void closeBuyPopup(){
    // Safe to call before the info panel or cart exist, or when no buy popup is open.
    if(infopanel==null||infopanel.cartpanel==null||infopanel.cartpanel.buypopup==null)return;
    infopanel.cartpanel.buypopup.end();
  }

  @Override
  protected BuyItemList createItemList(Container c){
   return new BuyItemList(c);
  }

  public Container getListContainer(){
    // Returns null when a subclass has set up a different item list.
    if(!(itemlist instanceof BuyItemList))return null;
    return ((BuyItemList)itemlist).listcnt;
  }

  @Override
  protected BuyItemLineup createShopItemLineup(){
    return new BuyItemLineup();
  }

  protected class BuyItemLineup extends ShopItemLineup{

    protected BuyItemLineup(){ super(); }

    /**
     * The flag for func 9 and the one for func 7 make sure only the first matching item of each
     * func is enabled in one build pass; buildData clears both before each pass.
     */
    private boolean buymedalcheck;

    private boolean rmchargecheck;

    @Override
    protected void buildData(UserData ud,ShopData.Item[] shop){
      buymedalcheck=false;
      rmchargecheck=false;
      super.buildData(ud,shop);
    }

    @Override
    protected boolean enableETCItem(ETCItem etc,int count,UserInfo destinfo,UserItems destitems){
      boolean ret=false;
      switch(etc.func){
        case 3:{
          // func 3 needs skin data that is not an extra skin.
          ret=upskindata!=null&&!upskindata.extraskin();
        }
        break;
        case 5:{
         // func 5 is offered only to users without a guild (guild 0).
         ret=destinfo!=null&&destinfo.guild==0;
        }
        break;
        case 6:{
          // func 6 with an arg limit stays enabled while count is below arg 1; with fewer than 2
          // args it is always enabled.
          ret=RaldelinUtil.argc(etc.arg)<2||count<RaldelinUtil.argi(etc.arg,1);
        }
        break;
        case 7:{
          if(!rmchargecheck){
            int[] p=(int[])destitems.getParam(1);
            // func 7 is enabled when the arg has fewer than 3 fields, there is no param 1, p[1] is
            // below arg 1, or p[0] (a date counted from 2000) is not in the current year and
            // month. Only the first such item is enabled.
            if(RaldelinUtil.argc(etc.arg)<3||p==null||p[1]<RaldelinUtil.argi(etc.arg,1)||ServerTime.getYearOfDateSince2000(p[0])!=ServerTime.getYear()||ServerTime.getMonthOfDateSince2000(p[0])!=ServerTime.getMonth()){
              ret=true;
              rmchargecheck=true;
            }
          }
        }
        break;
        case 9:{
          if(RaldelinUtil.argc(etc.arg)>=2){
            if(!buymedalcheck){
              int limit=RaldelinUtil.argi(etc.arg,1);
              // A limit of 0 means no limit. Otherwise the first item whose count is below the
              // limit is enabled, and later func 9 items are not.
              if(limit==0||count<limit){
                ret=true;
                buymedalcheck=true;
              }
            }
          }else ret=true;
        }
        break;
        case 11:{
          if(RaldelinUtil.argc(etc.arg)==1){
            Number num=(destitems!=null)?(Number)destitems.getParam(3):null;
            int curlv=(num!=null)?num.intValue():0;
            // Offers only the next level: with a current level of 2 (param 3, 0 when missing),
            // only an item whose arg 0 is 3 is enabled.
            ret=(curlv+1==RaldelinUtil.argi(etc.arg,0));
          }
        }
        break;
        case 17:{
          if(RaldelinUtil.argc(etc.arg)==1){
            RankData data=GameSetting.getSetting().rank;
            int nextrank=RaldelinUtil.argi(etc.arg,0);
            // Offers only the item for the rank right after the one the user's score reaches.
            int rank=data.rankIndexOf(ud.info.score);
            ret=(nextrank==rank+1);
          }
        }
        break;
        case 18:{
          if(RaldelinUtil.argc(etc.arg)==2){
            GameSetting set=GameSetting.getSetting();
            int group=RaldelinUtil.argi(etc.arg,0);
            StyleData style=set.getStyle(ud.info.style);
            // Enabled only for the player's current style group, and only for the next style level
            // in it: with style level 1, only an item whose arg 1 is 2.
            if(style.group==group){
              int rank=RaldelinUtil.argi(etc.arg,1);
              int stylelv=set.stylegroup[group].getLevel(ud.rec.getStyleExp(group));
              ret=(rank==stylelv+1);
            }
          }
        }
        break;
        default:{
          // Any other func is always enabled.
          ret=true;
        }
      }
      return ret;
    }

  }

  protected class InfoPanel implements ActionListener{
    boolean enablecart;
    Container buy;
    Container clear;
    TextFigure nullcart;
    CartPanel cartpanel;
    StatusPanel statuspanel;
    InfoPanel(){
      Object o=ClientSetting.getSetting().map.get(30);
      // The cart view is shown unless setting 30 holds Boolean true, so a missing or non-Boolean
      // value shows the cart.
      enablecart=(!(o instanceof Boolean)||!((Boolean)o).booleanValue())?true:false;
      Container c=(Container)findNamedComponent("cartpanel",ShopBuyPanel.this);
      buy=findAndAddListener("buy",c,this);
      clear=findAndAddListener("clear",c,this);
      nullcart=(TextFigure)Container.findNamedFigure("nullcart",c);
      cartpanel=createCartPanel(c);
      statuspanel=new StatusPanel((Container)findNamedComponent("statuspanel",c));
      // Applies the saved choice right away, so one of the two views is always visible.
      switchCart(enablecart);
    }
    protected CartPanel createCartPanel(Container c){
      return new CartPanel(c);
    }
    void switchCart(boolean enable){
      enablecart=enable;
      if(enable){
        statuspanel.hide();
        cartpanel.show();
      }else{
        cartpanel.hide();
        statuspanel.show();
      }
    }
    public void actionPerformed(ActionEvent e){
      Object o=e.getSource();
      if(o==clear){
        // With the cart shown and not empty, the clear button asks for confirmation and clears the
        // cart. In any other case it toggles between the cart and status views.
        if(enablecart&&shopping.getCartItemsNum()!=0){
          playSound(1029);
          String res=AmpedPopupWindow.confiemPopup("$shop.confirm.clearcart",getKWTManager());
          if("yes".equals(res))shopping.clearCart();
        }else{
          switchCart(!enablecart);
        }
      }else if(o==buy){
        // Buying from an empty cart is ignored.
        if(shopping.getCartItemsNum()>0){
          playSound(1029);
          cartpanel.showBuyPopup();
        }
      }
    }
    class CartPanel {
      Container cnt;
      CartItemList itemlist;
      BuyPopup buypopup;
      CartPanel(Container c){
        cnt=c;
        ScrollPane sp=(ScrollPane)Container.findNamedComponent("cart",c);
        itemlist=new CartItemList(srt.getLibrary().getPanel("cartitem"));
        sp.setContent(itemlist);
      }
      void show(){
        if(shopping.getCartItemsNum()==0){
          nullcart.setText(GameSetting.getSetting().getLocalText("$shop.label.nocart"));
        }else{
          nullcart.setText("");
          // Shows the clear-cart image only when there is something to clear.
          InfoPanel.this.clear.setParam(51,"$kwtamped2/btn_clearcart.agi");
        }
        // Frames 0 and 5 swap the cart and status containers; StatusPanel uses the opposite
        // frames.
        cnt.moveFrameTo(0,30);
      }
      void hide(){
        cnt.moveFrameTo(5,30);
      }
      protected BuyPopup createBuyPopup(){
        return new BuyPopup();
      }
      void showBuyPopup(){
        // At most one buy popup is open at a time; BuyPopup.end clears the reference so it can be
        // opened again.
        if(buypopup==null){
          buypopup=createBuyPopup();
          KWTManager m=getKWTManager();
          Vector2D v=LookAndFeel.getLAF().getSizeDimension();
          // The popup moves from the mouse position toward the centre of the screen, half of each
          // screen dimension.
          buypopup.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
          buypopup.show(m);
        }
      }
      void updateList(){
        int gm=0,rm=0;
        itemlist.clear();
        ShoppingData.Item[] ci=shopping.getCartItems();
        for(int l=0;l<ci.length;l++){
          itemlist.addItem(ci[l]);
          // Totals are kept apart per currency, adding each item's GM and RM prices over the cart.
          gm+=ci[l].getPriceGM();
          rm+=ci[l].getPriceRM();
        }
        itemlist.revalidate();
        cnt.setText("gmtotal",RaldelinUtil.getScoreString(gm));
        cnt.setText("rmtotal",RaldelinUtil.getScoreString(rm));
        // Keeps an open buy popup in step with the cart; getEntry guards against a popup that is
        // not set up yet.
        if(buypopup!=null&&buypopup.getEntry()!=null)buypopup.updateList();
        buy.setEnabled(ci.length>0);
        // The placeholder text and clear-button image depend on both the view and the cart count,
        // matching show() and StatusPanel.show().
        if(enablecart){
          if(shopping.getCartItemsNum()==0){
            nullcart.setText(GameSetting.getSetting().getLocalText("$shop.label.nocart"));
            clear.setParam(51,"");
          }else{
            nullcart.setText("");
            clear.setParam(51,"$kwtamped2/btn_clearcart.agi");
          }
        }else{
          nullcart.setText(GameSetting.getSetting().getLocalText("$shop.label.yescart"));
          clear.setParam(51,"");
        }
      }
      class CartItemList extends Container {
        ContainerData itemcd;
        /**
         * Number of rows added since the last clear; it sets each row's y position and the list's
         * preferred height.
         */
        int curs=0;
        CartItemList(ContainerData cd){
          itemcd=cd;
        }
        public void clear(){
          super.clear();
          curs=0;
        }
        void addItem(ShoppingData.Item ci){
          Item cli=new Item(ci);
          cli.p.x=2;
          // Rows are stacked from a 2-pixel top margin: with a row height of 30, rows sit at y 2,
          // 32, 62.
          cli.p.y=2+curs*itemcd.bnd.h;
          cli.updateMatrix();
          add(cli);
          curs++;
        }
        void scrollItemToVisible(ShoppingData.Item i){
          if(i==null)return;
          for(int l=0;l<getComponentCount();l++){
            Component c=componentAt(l);
            if(c instanceof Item&&((Item)c).pi==i){
              scrollRectToVisible(0,((Item)c).p.y,10,((Item)c).bnd.h);
            }
          }
        }
        public Vector2D getPreferredSize(Vector2D buf){
          buf.x=bnd.w;
          // Height is the rows plus a 2-pixel margin above and below: three rows of 30 give 94.
          buf.y=4+curs*itemcd.bnd.h;
          return buf;
        }
        class Item extends Container {
          ShoppingData.Item pi;
          Item(ShoppingData.Item i){
            pi=i;
            ShopData.Item si=i.getShopItem();
            setContainerData(itemcd,srt.getLibrary());
            bnd.set(itemcd.bnd);
            setCursor(KWTManager.getLibrary().getCursor("finger"));
            UserItems.TerminableItem ui=new UserItems.TerminableItem(si.kind,si.id);
            ui.usableDays=si.usableDays;
            // The icon shows the cart quantity, cast to short, for the item's kind, id and usable
            // days.
            ui.num=(short)i.getNum();
            ItemIconBoard2 iconboard=(ItemIconBoard2)findNamedComponent("icon",this);
            iconboard.setItems(new UserItems.Item[]{ui});
            TextFigure name=(TextFigure)findNamedFigure("name",this);
            name.setText(si.getName());
            name.reduceStrWidth();
            TextFigure num=(TextFigure)findNamedFigure("num",this);
            if(num!=null){
              // A quantity of 0 is shown as "x1". When the layout has its own num label, the
              // icon's number is hidden so it does not show twice.
              num.setText("x"+(i.getNum()==0?1:i.getNum()));
              num.reduceStrWidth();
              iconboard.showNumber(false);
            }
            TextFigure price=(TextFigure)findNamedFigure("price",this);
            price.setText(RaldelinUtil.getScoreString(si.getPrice(i.getNum())));
            // Money type 0 shows the GM mark; any other type shows the RM mark.
            boolean b=si.getMoneyType()==0;
            findNamedFigure("rm",this).setVisible(!b);
            findNamedFigure("gm",this).setVisible(b);
          }
          @Override
          protected boolean processMouseEvent(MouseEvent e){
            switch(e.getID()){
              // Event 501 with modifier bit 0x80 toggles try-on: an item being tried on is taken
              // off, and a triable item is tried on with a warning if it cannot be worn. Without
              // the bit, the item popup opens with the cart quantity.
              case 501:{
                if((e.getModifiers()&0x80)!=0){
                  ShopData.Item si=pi.getShopItem();
                  if(shopping.isTrying(si)){
                    synchronized (KWTManager.PAINT_LOCK){
                      shopping.tryoff(si);
                    }
                  }else if(isTriable(si.kind)){
                    if(!StyleData.isWearable(ud.info.style,si.kind,si.id))AmpedPopupWindow.smallInfoPopup("$shop.confirm.unwearable",this,1);
                    synchronized (KWTManager.PAINT_LOCK){
                      shopping.tryon(pi.getShopItems(),pi.getIdx());
                    }
                  }
                }else{
                  ShopItemPopup p=createShopItemPopup(pi.getShopItems(),pi.getIdx(),pi.getNum(),!infopanel.enablecart,true,false);
                  if(p!=null)p.show2(getKWTManager());
                }
              }
              break;
              // Events 506 and 507 switch the row between frames 1 and 0.
              case 506: this.moveFrameTo(1,20); break;
              case 507: this.moveFrameTo(0,20); break;
            }
            return super.processMouseEvent(e);
          }
          private boolean isTriable(int kind){
              // Same rule as the list tab's isTriable: kind 5 always, kinds 1 to 4 only while the
              // skin is 0.
              if(kind==5||ud.info.skin==0&&(kind==3||kind==2||kind==1||kind==4))return true;
            return false;
          }
        }
      }
      class BuyPopup extends ShopBuyPopup{
        CartItemList buylist;
        Container cancel,goweb;
        int gm=0,rm=0;
        BuyPopup(){
          super(ShopBuyPanel.this.srt.getLibrary().getPanel("buypopup"+(ShopBuyPanel.this.kr?"_kr":"")),ShopBuyPanel.this.srt.getLibrary());
          ok=(Container)findNamedComponent("ok",this);
          ok.addActionListener(this);
          if(kr){
            cancel=(Container)findNamedComponent("cancel",this);
            cancel.addActionListener(this);
            goweb=(Container)findNamedComponent("terms",this);
            goweb.addActionListener(this);
          }
          ScrollPane sp=(ScrollPane)Container.findNamedComponent("cart",this);
          ShoppingData.Item[] ci=shopping.getCartItems();
          buylist=new CartItemList(srt.getLibrary().getPanel("cartitem"+(kr?"_kr":"")));
          // Grows the popup by one row height for each cart item after the first, up to four rows.
          // With 3 items and a row height of 40, add is 80, which moves down the scroll pane, the
          // info block, the base image and the popup bounds.
          if(ci.length>1){
            int count=Math.min(ci.length,4)-1;
            float add=buylist.itemcd.bnd.h*count;
            System.out.println("add:"+add);
            sp.bnd.h+=add;
            sp.updateLayout();
            Component info=findNamedComponent("info",this);
            info.bnd.y+=add;
            ImageFigure base=(ImageFigure)findNamedFigure("base",this);
            Rect2D r=new Rect2D();
            base.getRect(r);
            r.h+=add;
            base.setRect(r.x,r.y,r.w,r.h);
            bnd.h+=add;
          }
          // Four items or fewer fit without scrolling, so the scrollbars are hidden and the
          // 18-pixel bar width is taken off.
          if(ci.length<=4){
            sp.setScrollbar(false,false);
            sp.bnd.w-=18;
          }
          sp.setContent(buylist);
          updateList();
        }
        public void updateList(){
          buylist.clear();
          gm=0;
          rm=0;
          ShoppingData.Item[] ci=shopping.getCartItems();
          for(int l=0;l<ci.length;l++){
            buylist.addItem(ci[l]);
            gm+=ci[l].getPriceGM();
            rm+=ci[l].getPriceRM();
          }
          buylist.revalidate();
          setText("gmtotal",RaldelinUtil.getScoreString(gm));
          setText("rmtotal",RaldelinUtil.getScoreString(rm));
          updateEnable();
        }
        protected void updateEnable(){
          ok.setEnabled(shopping.getCartItemsNum()>0);
        }
        @SuppressWarnings("deprecation")
        public void actionPerformed(ActionEvent e){
          Object src=e.getSource();
          if(src==ok&&shopping.getCartItemsNum()>0){
            // With coupons enabled, a selection dialog opens only if the user owns a coupon;
            // otherwise couponid stays 0.
            if(GameSetting.getSetting().shopcouponenabled){
              int couponid=0;
              if(ud.items.hasShopCoupon()){
                ShopCouponSelectPanel couponpanel=new ShopCouponSelectPanel(ud.items,gm,rm);
                AmpedDialog.showAmpedDialog(couponpanel,0,0,getKWTManager());
                couponid=couponpanel.getCouponID();
              }
              playSound(1004);
              // Waits for the blink animation to finish before the purchase starts.
              ok.performMethodAndWait("blink");
              doBuy(true,couponid);
            }else{
              playSound(1004);
              ok.performMethodAndWait("blink");
              doBuy(true);
            }
            e.consume();
          }else if(kr){
            if(src==cancel){
              end();
            }else if(src==goweb){
              ConfirmBuyPopup.gotoWeb();
            }
          }
        }
        @Override
        protected boolean preProccess(boolean firstTry){
          return true;
        }
        @Override
        protected boolean buyProccess() throws AmpedException{
          GetAmped2 ga=GetAmped2.getAmped2();
          if(ga!=null){
            ShoppingData.Item[] ci=shopping.getCartItems();
            // Sends the whole current cart in one "buy" command and applies the user data it
            // returns. It returns false when there is no client instance.
            ga.updateUserData(buycommand("buy",createBuyArg(ci)));
            return true;
          }
          return false;
        }
        protected int[] createBuyArg(ShoppingData.Item[] ci){
          if(GameSetting.getSetting().shopcouponenabled){
            // Two slots per cart item, the shop ID and then the variant index for add-price items
            // or the quantity for the rest, plus a trailing couponitemid. Two items give [id0, n0,
            // id1, n1, coupon].
            int[] sid=new int[ci.length*2+1];
            for(int l=0;l<ci.length;l++){
              sid[l*2]=ci[l].getShopID(false);
              if(ci[l].getShopItem().isAddPriceItem())sid[l*2+1]=ci[l].getIdx(); else sid[l*2+1]=ci[l].getNum();
            }
            sid[sid.length-1]=couponitemid;
            return sid;
          }else{
            int[] sid=new int[ci.length*2];
            for(int l=0;l<ci.length;l++){
              sid[l*2]=ci[l].getShopID(false);
              if(ci[l].getShopItem().isAddPriceItem())sid[l*2+1]=ci[l].getIdx(); else sid[l*2+1]=ci[l].getNum();
            }
            return sid;
          }
        }
        @Override
        protected void updatedShopLineupData(){
          ShopBuyPanel.this.updatedShopLineupData();
        }
        @Override
        protected void buySuccessed(){
          playSound(1015);
          GetAmped2 ga=GetAmped2.getAmped2();
          // If items are being tried on, the bought try-on look is written as the user's data and
          // sent to the stage server as event 110, so others see the new appearance.
          if(ga!=null&&shopping.isTrying()){
            UserInfo ui=shopping.getTryOnUserInfo(ud.info,true);
            if(ui!=null){
              try{
                ga.updateUserData(ga.command("write_mydata",ui));
              }catch(AmpedException ex){
                ex.printStackTrace();
              }
              StageConnector con=ga.getStageConnector();
              con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(),110,ga.getUserInfo()));
            }
          }
          // The cart is cleared only after success; buyFault only reloads the user data and keeps
          // the cart.
          shopping.clearCart();
          ShopBuyPanel.this.setUserData(ga.getUserData());
          ShopBuyPanel.this.updateItemList();
          buyed=true;
        }
        @Override
        protected void buyFault(){
          GetAmped2 ga=GetAmped2.getAmped2();
          if(ga!=null)ShopBuyPanel.this.setUserData(ga.getUserData());
        }
        @Override
        public void end(){
          // Clears the panel's reference before ending so showBuyPopup can create a fresh popup.
          buypopup=null;
          super.end();
        }
        @Override
        public void close(){
          // Closing from the popup closes the whole shop panel, which runs closeproc too.
          ShopBuyPanel.this.close();
        }
      }
    }
    class StatusPanel {
      Container cnt;
      PlayerPartsPanel parts;
      StatusHandler stats;
      StatusPanel(Container c){
        cnt=c;
        stats=new StatusHandler();
        stats.setContainer((Container)findNamedComponent("status",c));
        parts=new PlayerPartsPanel();
        parts.setContainer((Container)findNamedComponent("parts",c));
      }
      void show(){
        // Switching to the status view shows the "yescart" text and removes the clear-button
        // image, the same as updateList does when the cart is hidden.
        nullcart.setText(GameSetting.getSetting().getLocalText("$shop.label.yescart"));
        InfoPanel.this.clear.setParam(51,"");
        cnt.moveFrameTo(5,30);
      }
      void hide(){
        cnt.moveFrameTo(0,30);
      }
      void updateData(UserInfo ui){
        parts.updateData(ui,ud.items);
        stats.updateStatus(ui);
      }
      class StatusHandler{
        String[] gname={"str","tec","spd","jmp","def"};
        Gauge[] gauge;
        IconLabel[] skills;
        void setContainer(Container c){
          gauge=new Gauge[5];
          for(int l=0;l<5;l++){
            gauge[l]=new Gauge();
            gauge[l].setContainer((Container)findNamedComponent(gname[l],c));
          }
          skills=new IconLabel[4];
          for(int l=0;l<4;l++){
            skills[l]=new IconLabel();
            skills[l].setContainer((Container)findNamedComponent("s"+l,c));
          }
        }
        void updateStatus(UserInfo ui){
          ArrayList skillList=new ArrayList();
          GameSetting set=GameSetting.getSetting();
          if(ui.accs!=0){
            // The accessory's active skill comes first, then skills 1 to 3 when defined; only the
            // first four are shown and empty slots are reset.
            skillList.add(set.getAccs(ui.accs).getActiveSkill(ui.style));
          }
          if(set.getSkill(ui.skill1)!=null){
            skillList.add(set.getSkill(ui.skill1));
          }
          if(set.getSkill(ui.skill2)!=null){
            skillList.add(set.getSkill(ui.skill2));
          }
          if(set.getSkill(ui.skill3)!=null){
            skillList.add(set.getSkill(ui.skill3));
          }
          int num=Math.min(4,skillList.size());
          for(int l=0;l<num;l++){
            // Only the first slot, and only when an accessory is equipped, gets the accessory
            // styling.
            skills[l].set(ui.style,(SkillData)skillList.get(l),l==0&&ui.accs!=0);
          }
          for(int l=num;l<4;l++){
            skills[l].reset();
          }
          // Reads the stats from the preview's player, so updatePlayerPreview must set the preview
          // first.
          StagePlayerData psd=playerpreview.getPlayer().getStagePlayData();
          gauge[0].set(psd.STR);
          gauge[1].set(psd.TEC);
          gauge[2].set(psd.SPD);
          gauge[3].set(psd.JMP);
          gauge[4].set(psd.DEF);
        }
        class Gauge{
          Container cnt;
          void setContainer(Container c){ cnt=c; }
          /**
           * Maps a stat to a gauge frame at one tenth of its value: a stat of 7 goes to frame 0.7.
           */
          void set(int i){ cnt.moveFrameTo(i*0.1f,8); }
        }
        class IconLabel{
          Container cnt;
          TextFigure label;
          ImageFigure icon;
          void setContainer(Container c){
            cnt=c;
            label=(TextFigure)findNamedFigure("label",c);
            icon=new ImageFigure();
            icon.setBlend(1);
            // Inserted at figure index 0, before the layout's existing figures such as the label.
            cnt.insertFigure(icon,0);
          }
          public void set(int sid,SkillData sd,boolean accs){
            if(sd!=null){
              label.setText(sd.name);
              label.reduceStrWidth();
              if(accs){
                // Accessory skills get a fixed label colour and the "e:skill_accs" icon; other
                // skills are coloured by their skill level.
                label.setColor(new KWTColor(-10092289));
                icon.setImageName("e:skill_accs");
                icon.setColor(KWTColor.white);
                icon.setRect(0,-1,20,18);
              }else{
                KWTColor col=new KWTColor(SkillData.getLevelColor(sd.skilllevel));
                label.setColor(col);
                icon.setImageName("skilllv"+(sd.skilllevel+1));
                icon.setColor(col);
                icon.setRect(0,0,16,16);
              }
              icon.setup(srt.getLibrary());
              StyleData style=GameSetting.getSetting().getStyle(sid);
              // A skill above the player's level in that style group shows frame 1 with the
              // shortage help text instead of the skill's own help.
              if(sd.skilllevel>style.getLevel(ud.rec.getStyleExp(style.group))){
                cnt.skipFrameTo(1);
                cnt.setHelpValue(GameSetting.getSetting().getLocalText("$menu.playerequip.help.stylelvshortages"));
              }else{
                cnt.skipFrameTo(0);
                cnt.setHelpValue(sd);
              }
              cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
              cnt.repaint();
            }else{
              reset();
            }
          }
          void reset(){
            label.setText("");
            icon.setTexture(null);
            cnt.setHelpValue(null);
            cnt.setCursor(null);
            cnt.skipFrameTo(0);
          }
        }
      }
    }
  }

  /**
   * Tutorial version of the buy panel: it uses the tutorial lineup, keeps the cart view on,
   * forwards only "navi" actions, ignores key events, disables category 0 and limits how many
   * items can be bought.
   */
  public static class Tutorial extends ShopBuyPanel{

    Container tooltip;

    public Tutorial(){
      super(new ShoppingData());
      // Forces the cart view on, whatever the saved setting says.
      switchCartPanel(true);
      tooltip=(Container)findNamedComponent("tooltip",this);
    }

    public void showToolTip(){
      tooltip.performMethod("show");
    }

    @Override
    protected ShopData.Item[] createShopItemArray(){
      ShopData.Item[] list=GameSetting.getSetting().shoplineup.getTutorialShopItemList();
      return list!=null?list:i0;
    }

    @Override
    public void actionPerformed(ActionEvent e){
      // Every action other than "navi" is dropped, so the tutorial's other buttons do nothing.
      if("navi".equals(e.getActionCommand()))super.actionPerformed(e);
    }

    @Override
    protected boolean processKeyEvent(KeyEvent e){ return false; }

    @Override
    protected InfoPanel createInfoPanel(){
      return new InfoPanelT();
    }

    @Override
    protected BuyItemList createItemList(Container c){
      return new BuyItemListT(c);
    }

    protected class BuyItemListT extends BuyItemList{
      BuyItemListT(Container c){ super(c); }
      @Override
      protected ShopPanelBase.ItemListBase.Category createCategory(int id,Container cat,CheckboxGroup g){
        // Category 0 is disabled so the tutorial stays on the other categories.
        cat.setEnabled(id!=0);
        return new ShopPanelBase.ItemListBase.Category(id,cat,g);
      }
    }

    protected class InfoPanelT extends InfoPanel{
      protected InfoPanelT(){ super(); }
      @Override
      protected CartPanel createCartPanel(Container c){
        return new CartPanelT(c);
      }
      class CartPanelT extends CartPanel{
        CartPanelT(Container c){ super(c); }
        @Override
        protected BuyPopup createBuyPopup(){
          return new BuyPopupT();
        }
        class BuyPopupT extends BuyPopup{
          BuyPopupT(){ super(); }
          @Override
          public void actionPerformed(ActionEvent e){
            Object src=e.getSource();
            GameSetting set=GameSetting.getSetting();
            // Refuses the purchase with a message when the cart holds more than the tutorial
            // allows, choosing the singular text when the limit is 1.
            if(src==ok&&shopping.getCartItemsNum()>set.tutorialshopbuynum){
              e.consume();
              String s;
              if(set.tutorialshopbuynum==1)s=set.getLocalText("$shop.confirm.tutorial.itemnum"); else s=set.getLocalText("$shop.confirm.tutorial.itemnum2",set.tutorialshopbuynum);
              AmpedPopupWindow.smallInfoPopup(s,ok,1);
              return;
            }
            super.actionPerformed(e);
          }
          @Override
          protected int[] createBuyArg(ShoppingData.Item[] ci){
            // Same pair layout as the normal buy, but with tutorial shop IDs, the index for kind
            // 5, the quantity for other kinds, and a trailing -1 in the coupon slot.
            int[] sid=new int[ci.length*2+1];
            for(int l=0;l<ci.length;l++){
              sid[l*2]=ci[l].getShopID(true);
              if(ci[l].getShopItem().kind==5)sid[l*2+1]=ci[l].getIdx(); else sid[l*2+1]=ci[l].getNum();
            }
            sid[sid.length-1]=-1;
            return sid;
          }
        }
      }
    }

  }

  @Override
  public boolean isControllerTarget(Component child){
    // Assumes the item list is a BuyItemList. A child is a target when it is a container of a list
    // tab, a side tab (or its pack) or a subcategory.
    BuyItemList blist=(BuyItemList)itemlist;
    for(int i=0;i<blist.page.ltab.length;i++){
      if(blist.page.ltab[i].cnt==child)return true;
      if(blist.page.ltab[i].packcnt==child)return true;
    }
    for(int i=0;i<blist.page.stab.length;i++){
      if(blist.page.stab[i].cnt==child)return true;
      if(blist.page.stab[i].packcnt==child)return true;
    }
    for(int i=0;i<blist.subcategory.length;i++){
      if(blist.subcategory[i].cnt==child)return true;
    }
    return false;
  }

  @Override
  public Component getCurrentControlComponent(int check){
    BuyItemList blist=(BuyItemList)itemlist;
    switch(check){
      // Checks 4100 and 4101 both go to the page selector; every other check goes to the base
      // class.
      case 4100:
      case 4101:
        return blist.page.pageselect;
      default:
        return super.getCurrentControlComponent(check);
    }
  }

}
