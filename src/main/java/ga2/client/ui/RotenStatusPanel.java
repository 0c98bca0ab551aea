/*
 * Shows the status of the player's open roten: sales total, customer count, cash, the item list, a
 * row of customer faces and a shared chat log. setData must run first, because nearly every other
 * method reads stat, rinfo, con or ud, which it sets. After that, the stage calls updateCustomers
 * and updateSoldOut to push changes into the labels, the list and the totals kept in stat. The
 * reenter and close buttons both reset the user condition to 0 and tell the server before the
 * window ends. Reenter then reopens the choose panel with the same stat, while close shows the
 * result popup and closes the shop.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.EventItem;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChatMessage;
import ga2.data.net.RotenInfo;
import ga2.gfx.FacePreview;
import ga2.gfx.PlayerAvatorView;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.PlayerController;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.RotenChatLog;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.CustomButton;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * Non-modal window built from a KWT layout; its buttons report to this class through
 * actionPerformed.
 */
public class RotenStatusPanel extends Window{
  KWTStruct srt;
  AmpedButton2 minmax;
  TextFigure sales;
  TextFigure customers;
  TextFigure cash;
  ItemList itemlist;
  AmpedButton2 reenter;
  AmpedButton2 close;
  CustomButton left;
  CustomButton right;
  Container chatarea;
  Container panel;
  int facepos=0;
  boolean minimized;
  /**
   * Holds the UserInfo of each current customer the lounge could resolve; facepos is the index of
   * the first face shown in the strip.
   */
  ArrayList faces=new ArrayList();
  CustomerFaceList facelist;
  /**
   * Private clone of the user data, replaced on each sale; ListItem.updateIcon reads stock counts
   * from it.
   */
  UserData ud;
  StageConnector con;
  RotenInfo rinfo;
  /**
   * Status shared with RotenChoosePanel; it keeps the chat log and the running totals (isales,
   * taxed, initialcash), so they survive reenter.
   */
  RotenChoosePanel.RotenStatus stat;
  public RotenStatusPanel(){
    srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_condition2.kwt");
    setStruct(srt);
    bnd.set(srt.bnd);
    updateMatrix();
    chatarea=(Container)findNamedComponent("chatarea",this);
    panel=(Container)findNamedComponent("panel",this);
    minmax=(AmpedButton2)findNamedComponent("minmax",this); minmax.addActionListener(this);
    close=(AmpedButton2)findNamedComponent("close",this);close.addActionListener(this);
    reenter=(AmpedButton2)findNamedComponent("reenter",this);reenter.addActionListener(this);
    left=(CustomButton)findNamedComponent("left",this);left.addActionListener(this);
    right=(CustomButton)findNamedComponent("right",this);right.addActionListener(this);
    sales=(TextFigure)findNamedFigure("sales",this);
    cash=(TextFigure)findNamedFigure("cash",this);
    customers=(TextFigure)findNamedFigure("customers",this);
    itemlist=new ItemList();
    // setContainer creates listpanel, so it must run before any addItem or clear.
    itemlist.setContainer(this);
    facelist=new CustomerFaceList((Container)findNamedComponent("facelist",this));
    
    setModal(false);
  }
  @Override
  protected Component focusComponent(){
	// stat is only set by setData, so focus requests before that call would fail.
	return stat.chatlog.input;
  }
  public void setData(StageConnector c,RotenInfo ri,RotenChoosePanel.RotenStatus rs){
	rinfo=ri;
	stat=rs;
    con=c;
    // Cloned so the condition changes made in reenter and close stay on a local copy until they
    // are sent and applied with updateUserData.
    ud=(UserData)con.getUserData().clone();
    // The customer count label starts at 0; updateCustomers sets the real count.
    customers.setText(GameSetting.getSetting().getLocalText("$menu.roten.label.customers",0));
	cash.setText(""+ud.items.getGameMoney());
	sales.setText(rs.isales+"");
	
	// The chat board is built only the first time for a given RotenStatus; later calls reuse the
	// same log, so its history carries over.
	if(rs.chatlog==null){
	  ContainerData cd=srt.getLibrary().getPanel("e:chatboard");
	  Container chatboard=(Container)cd.createContainer(srt.getLibrary());
      rs.chatlog=new RotenChatLog.Lounge();
      ((RotenChatLog.Lounge)rs.chatlog).setContainer(chatboard,con,ri);
	}
	chatarea.add(rs.chatlog.getContainer());
    // The list is rebuilt under PAINT_LOCK so painting never sees it half filled; each item goes
    // in with its sold flag false.
    synchronized(KWTManager.PAINT_LOCK){
      itemlist.clear();
      int num=ri.getItemsNum();
      for(int i=0;i<num;i++){
    	itemlist.addItem(ri.getItem(i),false);
      }
    }
  }
  public RotenChatLog getRotenChat(){
	  return stat.chatlog;
  }
  /**
   * Rebuilds the customer set from scratch. Ids rejected by rinfo.addCustomer are skipped, and
   * accepted ids with no lounge UserInfo count toward the label but get no face; for example, cus
   * {5, 8} with 8 unknown gives a count of 2 and one face.
   */
  public void updateCustomers(int[] cus){
	  rinfo.clearCustomer();
	  faces.clear();
	  for(int l=0;l<cus.length;l++){
		if(rinfo.addCustomer(cus[l])){
	      UserInfo ui=getUserInfo(cus[l]);
		  if(ui!=null){
		    faces.add(ui);
		  }
		}
	  }
	  customers.setText(GameSetting.getSetting().getLocalText("$menu.roten.label.customers",rinfo.getCustomersNum()));
	  // facepos is passed unchanged; setup falls back to the first face when it points past the
	  // new list.
	  facelist.setup(faces,facepos);
	  // The chat log's target is refreshed after each change to the customer set.
	  stat.chatlog.refreshTarget();
  }
  UserInfo getUserInfo(int eid){
	return ((LoungeStagePanel)con.getStagePanel()).getUserInfo(eid);
  }
  /**
   * Handles one sale. The buy message is built before rinfo.soldout runs, and the totals use the
   * price of the item at idx.
   */
  public void updateSoldOut(final int eid,final int idx,UserData _ud){
	ud=(UserData)_ud.clone();
	addSoldMessage(getUserInfo(eid),rinfo.getItem(idx));
	rinfo.soldout(eid,idx);
	itemlist.setSold(idx);
	
	UserItems.Item i=rinfo.getItem(idx);
	// Tax comes from the ticket in use, while sales grow by the full price; a price of 300 adds
	// 300 to isales and getSalesTax(300) to taxed.
	EventItem.RotenTicketData rtd=(EventItem.RotenTicketData)GameSetting.getSetting().getEventItem(rinfo.ticket).arg;
	stat.taxed += rtd.getSalesTax(i.price);
	stat.isales+=i.price;
	sales.setText(stat.isales+"");
	cash.setText(ud.items.getGameMoney()+"");
	// Re-reads the stock of each listed item from the new ud.
	itemlist.update();
	
  }
  void addSoldMessage(UserInfo ui,UserItems.Item i){
	// The log line is silently skipped when the buyer or the item can't be resolved.
	if(ui==null||i==null) return;
	String msg=String.format(GameSetting.getSetting().getLocalText("$chatinfo.info.roten_buylog"),ui.name,i.getName());
	// Message type 11, sent under the seller's own entry id.
	ChatMessage m=new ChatMessage((byte)11,ud.info.entryid,msg);
	stat.chatlog.addMessage(m);
  }
  @Override
  public void actionPerformed(ActionEvent e){
    Object src=e.getSource();
    if(src==reenter){
      PlayerController c=(PlayerController)con.getController();
      c.setEmotion(-550);
     
      reenter.performMethodAndWait("blink");
      reenter();
    }else if(src==close){
      close.performMethodAndWait("blink");
      close();
    }else if(src==minmax){
      if(minimized){
        panel.moveFrameTo(0,50);
        itemlist.listscroll.setEnabled(true);
      }else{
        panel.moveFrameTo(10,50);
        itemlist.listscroll.setEnabled(false);
      }
      
      minimized=!minimized;
    }else if(src==left){
      // Left and right step the face strip by one, keeping facepos between 0 and faces.size()-1.
      if(facepos>0){
        facepos--;
        facelist.setup(faces,facepos);
      }
    }else if(src==right){
      if(facepos+1<faces.size()){
        facepos++;
        facelist.setup(faces,facepos);
      }
    }
  }
  @Override
  public void start(){
    // The show animation finishes before the window starts.
    performMethodAndWait("show");
  	super.start();
  }
  void reenter(){
    // Acts only when the condition is 4; otherwise nothing happens and the window stays open.
    if(ud.info.condition!=4) return;
    GetAmped2 amped=GetAmped2.getAmped2();
    try{
      // Order: the close_roten command, the local condition reset, event 110 to the server, then
      // the client update. Any exception is printed and the window still ends.
      amped.command("close_roten",null);
      ud.info.condition=0;
      // tell the server about the changed user condition
      con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID()
      	,110
      	,ud.info));
      amped.updateUserData(ud.info);
    }catch(Exception e){
      e.printStackTrace();
    }
    end();
 	// Reopens the choose panel with the same ticket and stat, so the chat log and totals carry on.
 	if(con.getStagePanel() instanceof LoungeStagePanel){
 		LoungeStagePanel lsp=(LoungeStagePanel)con.getStagePanel();
 		lsp.showRotenChoose(rinfo.ticket,stat);
 	}
  }
  /**
   * Unlike reenter, this runs regardless of the current condition, and it shows the result popup
   * before ending.
   */
  public void close(){
    PlayerController c=(PlayerController)con.getController();
    c.setEmotion(-550);
    
    GetAmped2 amped=GetAmped2.getAmped2();
    try{
      amped.command("close_roten",null);
      ud.info.condition=0;
      con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID()
        	,110
        	,ud.info));
      amped.updateUserData(ud.info);
    }catch(Exception e){
      e.printStackTrace();
    }
    showResult();
    end();
    if(con.getStagePanel() instanceof LoungeStagePanel){
    	synchronized(KWTManager.PAINT_LOCK){
    		((LoungeStagePanel)con.getStagePanel()).closeShop();
    	}
    }
  }
  void showResult(){
	// The popup appears only after at least one sale. It moves from the mouse to the screen
	// centre; a size of 800x600 gives the target (400, 300).
	if(stat.isales>0){
      RotenResultPopup result=new RotenResultPopup(stat.initialcash,stat.isales,stat.taxed,ud.items);
	  KWTManager m=getKWTManager();
	  Vector2D v=LookAndFeel.getLAF().getSizeDimension();
	  result.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
	  result.show(m);
	}
  }

  /**
   * Fills the facelist container with up to five CustomerFace panels taken from the chosen start
   * index.
   */
  public class CustomerFaceList{
    Container cnt;
    ContainerData cd;
    public CustomerFaceList(Container c){
      cnt=c; 
      cd=srt.getLibrary().getPanel("e:charaface");
    }
    public void setup(ArrayList uil,int pos){
      // When there are no faces and a client exists, openMem(false) is called before the strip is
      // cleared.
      if(uil.size()==0&&GetAmped2.getAmped2()!=null) GetAmped2.getAmped2().openMem(false);
      
      // This resets only the local start index; facepos itself keeps its value.
      if(pos>=uil.size()) pos=0;
      
      synchronized(KWTManager.PAINT_LOCK){
        // release the skins of the faces being removed
    	for(int i=0;i<cnt.getComponentCount();i++){
    		CustomerFace cf=(CustomerFace)cnt.componentAt(i);
    		if(cf.face.getKGL().getModel() instanceof PlayerAvatorView){
    			PlayerAvatorView pav=(PlayerAvatorView)cf.face.getKGL().getModel();
    			pav.disposeSkin();
    		}
    	}
    	cnt.clear();
        Vector2D v=cnt.getGlobalPosition(new Vector2D());
        // show at most 5 faces starting at pos
        for(int i=pos;i<uil.size();i++){
          if (i>=(pos+5)) return;
          CustomerFace cf=new CustomerFace(cd,(UserInfo)uil.get(i),(int)v.x,(int)v.y);
          // Faces are spaced by their width plus 2, after a 20-pixel inset; with a width of 40,
          // the third face (i-pos = 2) is shifted 104.
          cf.p.x+=(cd.bnd.w+2)*(i-pos)+20;
          cnt.add(cf);
        }
      }
    }
  }
  /**
   * Keeps the strip's global position in basex/basey so the player menu can be placed in screen
   * coordinates.
   */
  class CustomerFace extends Container{
    TextFigure name;
    UserInfo ui;
    KGLCanvas face;
    int basex,basey;
    public CustomerFace(ContainerData c,UserInfo u,int x,int y){
      ui=u;
      basex=x;basey=y;
      setContainerData(c,srt.getLibrary());
      bnd.set(c.bnd);
      setCursor(KWTManager.getLibrary().getCursor("finger"));
      name=(TextFigure)findNamedFigure("name",this);
      name.setText(u.name);
      FacePreview fp=new FacePreview(ui);
      face=(KGLCanvas)findNamedComponent("face",this);
      face.setKGL(fp);
    }
    @Override
    protected boolean processMouseEvent(MouseEvent e){
      switch(e.getID()){
      case 501:
    	// Event 501 with modifier bit 0x40 opens the player menu centred on this face; 506 and 507
    	// show and hide the name label.
    	if((e.getModifiers()&0x40)!=0){
          ((LoungeStagePanel)con.getStagePanel()).toppanel.showPlayerMenu(basex+p.x+bnd.w/2,basey+bnd.h/2,ui,16);
    	}
    	break;
      case 506:
        name.setVisible(true);
        break;
      case 507:
        name.setVisible(false);
        break;
      }
      return super.processMouseEvent(e);
    }
  }
  class ItemList{
    Container cnt;
    ScrollPane listscroll;
    ItemListPanel listpanel;
    void setContainer(Container c){
      cnt=c;
      // Looks up the scroll pane in the window passed in and puts a fresh ItemListPanel in it.
      listscroll=(ScrollPane)RotenStatusPanel.findNamedComponent("itemlist",c);
      listpanel=new ItemListPanel(srt.getLibrary().getPanel("e:listitem"));
      listscroll.setContent(listpanel);
    }
    public void addItem(UserItems.Item li,boolean soldout){
      listpanel.addItem(li,soldout);
      listpanel.revalidate();
    }
    public void setSold(int s){
      listpanel.setSold(s);
    }
    public void update(){
      listpanel.updateItems();
      listpanel.revalidate();
    }
    /**
     * Removes the children, resets curs and empties listitems, so list indices start again at 0.
     */
    public void clear(){
      listpanel.clear();
      listpanel.listitems.clear();
    }
  }
  /**
   * Index i in listitems matches item i of the RotenInfo, because setData adds items in order;
   * setSold relies on this.
   */
  class ItemListPanel extends Container{
	int curs;
	ArrayList listitems=new ArrayList();
	ContainerData itemcd;
	ItemListPanel(ContainerData cd){
	  itemcd=cd;
	}
	@Override
	public void clear(){
	  super.clear();
	  curs=0;
	}
	void addItem(UserItems.Item li,boolean soldout){
      ListItem ci=new ListItem(itemcd,li);
      ci.p.x=2;
      // Rows are stacked below a 2-pixel margin; with a row height of 30, the third item (curs 2)
      // sits at y = 62.
      ci.p.y=2+curs*itemcd.bnd.h;
      ci.updateMatrix();
      ci.setSoldout(soldout);
      add(ci);
      curs++;
      listitems.add(ci);
	}
	void updateItems(){
	  for(int l=0;l<listitems.size();l++){
		ListItem li=(ListItem)listitems.get(l);
		li.updateIcon();
	  }
	}
	void setSold(int s){
      ListItem item=(ListItem)listitems.get(s);
      item.setSoldout(true);
	}
	@Override
	public Vector2D getPreferredSize(Vector2D buf){
	  buf.x=bnd.w;
	  // Covers curs rows plus 2 pixels at each end; three rows of 30 give 94.
	  buf.y=4+curs*itemcd.bnd.h;
	  return buf;
	}
  }
  class ListItem extends Container{
    UserItems.Item uii;
    TextFigure name,price,num;
    ItemIconBoard2 icon;
    ListItem(ContainerData cd,UserItems.Item li){
      uii=li.clone();
      setContainerData(cd,srt.getLibrary());
      bnd.set(cd.bnd);
      icon=(ItemIconBoard2)findNamedComponent("icon",this);
      icon.setBalloonHelp(true);
      name=(TextFigure)findNamedFigure("name",this);
      name.setText(uii.getName());
      name.reduceStrWidth();
      price=(TextFigure)findNamedFigure("price",this);
      price.setText(new StringBuilder().append(uii.price).toString());
      num=(TextFigure)findNamedFigure("num",this);
      // Items without a number show a count of 1.
      num.setText(new StringBuilder().append(uii.hasNumber()?(int)uii.num:1).toString());
      updateIcon();
    }
    void updateIcon(){
      // updateIcon overwrites uii.num with the count now in ud, or 0 when the item is no longer
      // held.
      UserItems.Item i=ud.items.getItem(uii.kind,uii.id);
      uii.num=(i!=null?i.num:0);
      
      icon.setItems(new UserItems.Item[]{uii});
    }
    public void setSoldout(boolean sold){
	  if(sold){
		synchronized(KWTManager.PAINT_LOCK){
	      // A sold item jumps to frame 5; false does nothing, so the sold look is never undone
	      // here.
	      skipFrameTo(5);
		}
	  }
	}
  }
}
