/*
 * Builds the shop's sell screen: from the user's data it lists owned items that have a sell price,
 * one row per item in the selected category, and sells one through a modal popup. setUserData
 * reloads the user's skins and then a list of parts that must not be sold, which the lineup
 * consults through enableShopItem. The lineup wraps each sellable item in an ItemData holding the
 * owned item and its unit price, and ItemList shows those of the current category. A sale sends a
 * sell command to the server, reloads the user data from its reply and rebuilds the list.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.ItemAdditionalData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class ShopSellPanel extends ShopPanelBase
{
    protected class ShopItemLineup extends ShopItemLineupBase
    {
        /**
         * Works in two passes: the first makes visible the categories that have something sellable
         * in the shop array, and the second walks the user's owned items and adds a lineup entry
         * for each one that can be sold.
         */
        protected void buildData(UserData ud, ShopData.Item[] shop)
        {
            for(int l = 0; l < shop.length; l++) {
                ShopData.Item si = shop[l];
                if(si == null) continue;
                // Shop entry kind 10, id 27 reveals category 8 whatever its own sell price, and
                // this first pass does nothing else with it.
                if(si.kind == 10 &&
                   si.id == 27) {
                    if(existsCategory(8))
                        category[8].setVisible(true);
                    continue;
                }
                if(si.getSellPrice() > 0
                   && existsCategory(si.category))
                    category[si.category].setVisible(true);
            }
            UserItems.Item[] items = ud.items.getItems();
            for(int l = 0; l < items.length; l++) {
                UserItems.Item i = items[l];
                if(i == null) continue;
                // Counted items with none left are skipped; items without a count pass whatever
                // num holds.
                if((i.num <= 0) &&
                   i.hasNumber()) continue;
                if(ud.info.equipsItem(i)) continue;
                // Kind 9 items are not matched against the shop array; their entry comes from the
                // shop's sell-skin lookup by the item's id.
                if(i.kind != 9) {
                    for(int k = 0; k < shop.length; k++) {
                        ShopData.Item si = shop[k];
                        if(si == null) continue;
                        if(i.kind != si.kind) continue;
                        if(i.id != si.id) continue;
                        // Stops at the first shop entry with the same kind and id that addItem
                        // accepts, so duplicate entries in the array yield one row.
                        if(addItem(si, true))
                            break;
                    }
                } else
                    addItem(FluidSetting.getSetting().shop.getSellSkinItem(i.id), true);
            }
        }
        /**
         * Refuses null entries, entries with no positive sell price and any kind/id pair held in
         * dislist, which is how the parts collected by updateDisableList stay out of the lineup.
         */
        protected boolean enableShopItem(ShopData.Item si, UserData ud)
        {
            if(si == null) return false;
            if(si.getSellPrice() <= 0) return false;
            if(dislist.contains(getItemKey(si.kind, si.id)))
                return false;
            return true;
        }
        protected ItemData[] createItemDataArray(int size)
        {
            return new ItemData[size];
        }
        protected ItemData createItemData(int cat, int subcat, ShopData.Item si)
        {
            return new ItemData(cat, subcat, si);
        }
        /**
         * Lineup entry for one sellable item: the shop entry from the base class plus the matching
         * owned item and the price of one unit.
         */
        protected class ItemData extends ItemDataBase
        {
            int sellprice;
            UserItems.Item uii;
            ItemData(int cat, int subcat, ShopData.Item si)
            {
                super(cat, subcat, si);
                // The owned item is read from the user data current at construction; the row and
                // the popup take name, icon and count from it.
                uii = ud.items.getItem(si.kind, si.id);
                ItemAdditionalData iadata = ud.items.getItemAdditionalData();
                // An item with an expiry time sells for 0; any other uses the price of one unit,
                // which the popup multiplies by the chosen count.
                if(iadata != null && iadata.hasExpireTime(si.kind, si.id))
                    sellprice = 0;
                else
                    sellprice = si.getSellPrice(1);
            }
            boolean isVariation(ShopData.Item si)
            {
                return false;
            }
        }
    }
    /**
     * PlayerSkinCipherData of the user's kind 9 items, filled by updateSkinList and read by
     * updateDisableList.
     */
    ArrayList skinlist = new ArrayList();
    /**
     * Integer keys built by getItemKey for the kind/id pairs that enableShopItem must refuse.
     */
    ArrayList dislist = new ArrayList();
    public ShopSellPanel()
    {
        super("kwtdocs/shopsell2.kwt");
    }
    protected int defaultcat() { return 8; }
    public void setUserData(UserData d)
    {
        // super runs first so ud holds the new data, and the skin list is rebuilt before the
        // disable list because the disable list reads skinlist.
        super.setUserData(d);
        updateSkinList();
        updateDisableList();
    }
    private void updateSkinList()
    {
        skinlist.clear();
        UserItems.Item[] si = ud.items.getList(9);
        SkinManager sm = SkinManager.getManager();
        for(int l = 0; l < si.length; l++) {
            // Objects that are not a PlayerSkinCipherData are left out, so such skins add nothing
            // to dislist.
            Object o = sm.loadAndLock(si[l].id);
            if(o instanceof PlayerSkinCipherData)
                skinlist.add(o);
        }
    }
    /**
     * Protects any owned face (kind 2) or body (kind 3) that is the only one wearable with some
     * owned kind 0 style, plus every part named by a loaded skin. For example, if style A can wear
     * faces 4 and 7 and style B only face 4, face 4 is protected through B while face 7 is not.
     */
    private void updateDisableList()
    {
        dislist.clear();
        UserItems.Item[] style = ud.items.getList(0);
        UserItems.Item[] items = ud.items.getItems();
        int[] body = new int[style.length];
        int[] face = new int[style.length];
        // Per style slot, -1 means no wearable part found yet and -2 means more than one; only a
        // value of 0 or more marks a single part.
        for(int l = 0; l < style.length; l++)
            face[l] = body[l] = -1;
        GameSetting set = GameSetting.getSetting();
        for(int l = 0; l < items.length; l++) {
            switch(items[l].kind) {
                case 2:
                    StyleData.Face f = set.getFace(items[l].id);
                    for(int k = 0; k < style.length; k++) {
                        if(f.isWearable(style[k].id))
                            face[k] = face[k] == -1 ? items[l].id : -2;
                    }
                    break;
                case 3:
                    StyleData.Body b = set.getBody(items[l].id);
                    for(int k = 0; k < style.length; k++) {
                        if(b.isWearable(style[k].id))
                            body[k] = body[k] == -1 ? items[l].id : -2;
                    }
                    break;
            }
        }
        for(int l = 0; l < style.length; l++) {
            if(body[l] >= 0)
                dislist.add(getItemKey(3, body[l]));
            if(face[l] >= 0)
                dislist.add(getItemKey(2, face[l]));
        }
        // Each skin's body, face, kind 1 and kind 4 ids are all added, whatever the styles allow.
        for(Iterator itr = skinlist.iterator(); itr.hasNext();) {
            PlayerSkinCipherData psd = (PlayerSkinCipherData)itr.next();
            dislist.add(getItemKey(3, psd.bodyid()));
            dislist.add(getItemKey(2, psd.faceid()));
            dislist.add(getItemKey(1, psd.headid()));
            dislist.add(getItemKey(4, psd.decoid()));
        }
    }
    /**
     * Packs the kind into the high bits and the low 16 bits of the id into the low bits, autoboxed
     * to Integer for the list lookups; kind 3, id 5 gives 0x30005. Keys stay distinct only for ids
     * in 0..65535.
     */
    private Integer getItemKey(final int kind, final int id)
    {
        return (kind << 16) | (id & 0xffff);
    }
    protected boolean closekey(int code)
    {
        // Key code 115 closes the panel in addition to whatever the base class accepts.
        if(code != 115 &&
           !super.closekey(code)) return false;
        return true;
    }
    /**
     * Joins the regular shop and, when presents are enabled, the present shop into one array,
     * regular entries first; with 120 regular and 10 present entries the presents sit at indexes
     * 120 to 129.
     */
    protected ShopData.Item[] createShopItemArray()
    {
        FluidSetting set = FluidSetting.getSetting();
        ShopData.Item[] list = FluidSetting.getSetting().shop.item;
        if(set.presentenabled) {
            ShopData.Item[] p = set.presentshop.item;
            if(p != null && list != null) {
                ShopData.Item[] tmp = new ShopData.Item[list.length + p.length];
                System.arraycopy(list, 0, tmp, 0, list.length);
                System.arraycopy(p, 0, tmp, list.length, p.length);
                list = tmp;
            } else if(list == null)
                list = p;
        }
        return list != null ? list : i0;
    }
    protected ShopItemLineup createShopItemLineup()
    {
        return new ShopItemLineup();
    }
    protected ItemList createItemList(Container c)
    {
        return new ItemList(c);
    }

    /*
     *
     *    ItemList
     *
     *
     */
    protected class ItemList extends ItemListBase
    {
        ItemListPanel listpanel;
        ItemList(Container c)
        {
            super(c);
            // The scroll pane named listscroll gets the row panel as its content, and each row is
            // built from the library panel e:cartitem.
            ScrollPane listscroll = (ScrollPane)findNamedComponent("listscroll", c);
            listpanel = new ItemListPanel(srt.getLibrary().getPanel("e:cartitem"));
            listscroll.setContent(listpanel);
        }
        void setCategory(int cat, int sub)
        {
            super.setCategory(cat, sub);
            // Uses the selection that super.setCategory stores in selcat and selsub; a null array
            // leaves the list empty.
            ShopItemLineup.ItemData[] i = (ShopItemLineup.ItemData[])lineup.getItems(selcat, selsub);
            // Clear, refill and revalidate all happen while KWTManager.PAINT_LOCK is held.
            synchronized(KWTManager.PAINT_LOCK) {
                listpanel.clear();
                if(i != null)
                    for(int l = 0; l < i.length; l++)
                        listpanel.addItem(i[l]);
                listpanel.revalidate();
            }
        }
        void resetCategory()
        {
            setCategory(selcat, selsub);
        }
        class ItemListPanel extends Container
        {
            /**
             * Number of rows added since the last clear; it sets each new row's y and the panel's
             * preferred height.
             */
            int curs;
            ContainerData itemcd;
            ItemListPanel(ContainerData cd)
            {
                itemcd = cd;
            }
            public void clear()
            {
                super.clear();
                curs = 0;
            }
            void addItem(ShopItemLineup.ItemData data)
            {
                if(data == null) return;
                ListItem ci = new ListItem(itemcd, data);
                ci.p.x = 2;
                // Rows are stacked at a fixed height; with a row height of 40 the third row (curs
                // 2) goes to y = 82.
                ci.p.y = 2 + curs * itemcd.bnd.h;
                ci.updateMatrix();
                add(ci);
                curs++;
            }
            public void paint(KWTGraphics g)
            {

                // Paints only the rows near the visible rect, relying on child index i sitting at
                // row i; with y 100, height 200 and row height 40, top is 1 and bottom 8, so
                // children 1 to 8 are painted as far as they exist.
                Rect2D r = getVisibleRect();
                int top, bottom;
                top = (int)(r.y / itemcd.bnd.h) - 1;
                bottom = (int)((r.y + r.h) / itemcd.bnd.h) + 1;
                for(int i = top > 0 ? top : 0; i <= bottom && i < getComponentCount(); i++)
                    componentAt(i).paintComponent(g);
            }
            public Vector2D getPreferredSize(Vector2D buf)
            {
                buf.x = bnd.w;
                // Height is a 2-pixel margin above and below the rows: three rows of 40 give 124.
                buf.y = 4 + curs * itemcd.bnd.h;
                return buf;
            }
            class ListItem extends Container
            {
                ShopItemLineup.ItemData data;
                ListItem(ContainerData cd, ShopItemLineup.ItemData d)
                {
                    data = d;
                    setContainerData(cd, srt.getLibrary());
                    bnd.set(cd.bnd);
                    setCursor(KWTManager.getLibrary().getCursor("finger"));
                    ItemIconBoard2 iconboard = (ItemIconBoard2)findNamedComponent("icon", this);
                    iconboard.setItems(new UserItems.Item[] { d.uii });
                    setText("name", d.uii.getName());
                    // The price label is the localized currency text, two spaces and the unit
                    // price.
                    setText("price", GameSetting.getSetting().getLocalText("$shop.label.gm") + "  " + d.sellprice);
                }
                protected boolean processMouseEvent(MouseEvent e)
                {
                    switch(e.getID()) {
                        // A press opens the sell popup, except for a style that isSellStyle
                        // refuses, which shows an info popup, and a counted item with none left,
                        // which does nothing.
                        case 501:
                            if(data.uii.kind == 0 &&
                               !isSellStyle()) {
                                AmpedPopupWindow.smallInfoPopup(GameSetting.getSetting().getLocalText("$shop.info.nosell.style"), this, 1);
                                break;
                            }
                            if(data.uii.hasNumber() &&
                               data.uii.num <= 0) break;
                            Popup p = new Popup();
                            KWTManager m = getKWTManager();
                            Vector2D v = LookAndFeel.getLAF().getSizeDimension();
                            // The popup is moved from the mouse position toward half of the
                            // look-and-feel size dimension.
                            p.setMotion(m.getMousePosition(null, new Vector2D()),
                                        new Vector2D((int)(v.x * 0.5f), (int)(v.y * 0.5f)));
                            p.show(m);
                            break;
                        case 506:
                            // Events 506 and 507 move the row's frame to 1 and 0 respectively over
                            // 20.
                            moveFrameTo(1, 20);
                            break;
                        case 507:
                            moveFrameTo(0, 20);
                            break;
                    }
                    return super.processMouseEvent(e);
                }
                /**
                 * Answers true unless the current style has an expiry time, this item has none,
                 * and fewer than two items without an expiry time are in the current category's
                 * rows.
                 */
                private boolean isSellStyle()
                {
                    ItemAdditionalData iadata = ud.items.getItemAdditionalData();
                    ShopItemLineup.ItemData[] i = (ShopItemLineup.ItemData[])lineup.getItems(selcat, selsub);
                    // With no rows or no additional data there is nothing to check against, so the
                    // sale is allowed.
                    if(i == null || iadata == null)
                        return true;
                    if(!iadata.hasExpireTime(0, ud.info.style))
                        return true;
                    if(iadata.hasExpireTime(data.uii.kind, data.uii.id))
                        return true;
                    // the style can be sold once a second item without expiry time is found
                    int noterminable = 0;
                    for(int l = 0; l < i.length; l++) {
                        if(iadata.hasExpireTime(i[l].uii.kind, i[l].uii.id))
                            continue;
                        else if(++noterminable >= 2)
                            return true;
                    }
                    if(noterminable <= 1) return false;
                    return true;
                 }
                class Popup extends AmpedPopupWindow
                {
                    Container ok;
                    TextFigure name;
                    ItemIconBoard2 icon1, icon2;
                    ShopItemPreview preview;
                    TextFigure price;
                    NumberCounter num;
                    Popup()
                    {
                        // The popup lays itself out from popup_sell2.kwt and is modal while shown.
                        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/popup_sell2.kwt");
                        setContainerData(srt, srt.getLibrary());
                        bnd.set(srt.bnd);
                        updateMatrix();
                        setModal(true);
                        ok = (Container)findNamedComponent("ok", this);
                        ok.addActionListener(this);
                        preview = (ShopItemPreview)findNamedComponent("preview", this);
                        preview.setUserInfo(ud.info);
                        preview.setShopItem(data.top);
                        preview.roll(true);
                        name = (TextFigure)findNamedFigure("name", this);
                        name.setText(data.uii.getName());
                        UserItems.Item[] i = new UserItems.Item[] { data.uii };
                        icon1 = (ItemIconBoard2)findNamedComponent("icon1", this);
                        icon1.setItems(i);
                        icon2 = (ItemIconBoard2)findNamedComponent("icon2", this);
                        icon2.setItems(i);
                        // Kinds 14 and 0 hide the bg1 and bg2 figures.
                        if(data.top.kind == 14 ||
                           data.top.kind == 0) {
                            findNamedFigure("bg1", this).setVisible(false);
                            findNamedFigure("bg2", this).setVisible(false);
                        }
                        price = (TextFigure)findNamedFigure("gmprice", this);
                        Container nc = (Container)findNamedComponent("num", this);
                        num = new NumberCounter();
                        // The counter is set up with the owned count and a minimum of 0.
                        num.setContainer(nc, data.uii.num);
                        num.setMinNum(0);
                        // Counted kinds start at 1 with the arrows wired to this popup and the
                        // typed value limited to three characters; other kinds keep 0 and hide the
                        // counter.
                        if(UserItems.hasNumber(data.top.kind)) {
                            num.setValue(1);
                            num.inc.addActionListener(this);
                            num.dec.addActionListener(this);
                            TextInput ti = num.getTextArea();
                            if(ti != null) {
                                ti.setDefStr("0");
                                ti.setCursorIndex(1);
                                ti.setMaxLen(3);
                            }
                        } else {
                            num.setValue(0);
                            nc.setVisible(false);
                        }
                        updatePrice();
                    }
                    /**
                     * For counted items the total is unit price times count, so 50 at a count of 3
                     * shows 150, and ok is enabled only for a count above 0.
                     */
                    void updatePrice()
                    {
                        if(data.uii.hasNumber()) {
                            price.setText(RaldelinUtil.getScoreString(data.sellprice * num.val));
                            ok.setEnabled(num.val > 0);
                        } else
                            price.setText(RaldelinUtil.getScoreString(data.sellprice));
                    }
                    public void updateFrame()
                    {
                        // Catches values typed into the counter's text field, which reach no
                        // action event here.
                        if(num.getUpdated())
                            updatePrice();
                        super.updateFrame();
                    }
                    public void actionPerformed(ActionEvent e)
                    {
                        final Object src = e.getSource();
                        e.consume();
                        if(src == ok) {
                            // ok is disabled first so the sale cannot be started again; the 400 ms
                            // sleep blocks the calling thread before the request.
                            ok.setEnabled(false);
                            playSound(1029);
                            ok.performMethod("blink");
                            try { Thread.sleep(400); } catch(Exception exc) { }
                            doSell();
                        } else if(src == num.inc) {
                            num.incValue();
                            updatePrice();
                        } else if(src == num.dec) {
                            num.decValue();
                            updatePrice();
                        }
                    }
                    protected Component focusComponent()
                    {
                        // Counted kinds focus the counter's text field so a number can be typed
                        // right away.
                        return UserItems.hasNumber(data.top.kind) ? (Component)num.getTextArea() : super.focusComponent();
                    }
                    protected boolean checkEnd(Event e)
                    {
                        // Event 401 ends the popup only for key code 27; event 16385 always ends
                        // it.
                        switch(e.getID()) {
                            case 401:
                                switch(((KeyEvent)e).getKeyCode()) {
                                    case 27:
                                        return true;
                                }
                                return false;
                            case 16385:
                                return true;
                        }
                        return false;
                    }
                    /**
                     * Sends the sell command with, first, the shop lineup version when lineups are
                     * enabled, otherwise the shop update time, so the server can check the
                     * client's shop data; 300000 is passed as the last argument. Returns null when
                     * no GetAmped2 instance exists.
                     */
                    private final Object sellcommand(Object arg) throws AmpedException
                    {
                        Object o = null;
                        GetAmped2 ga2 = GetAmped2.getAmped2();
                        if(ga2 != null) {
                            GameSetting set = GameSetting.getSetting();
                            if(set.shoplineupenabled)
                                o = ga2.command("sell", new Object[] { new Long(set.shoplineup.getVersion()), arg }, 300000);
                            else {
                                int updateTime = FluidSetting.getSetting().updateTime_shop;
                                o = ga2.command("sell", new Object[] { new Integer(updateTime), arg }, 300000);
                            }
                        }
                        return o;
                    }
                    /**
                     * Skins are sold by id with two arguments; other items send the shop id,
                     * whether it came from the present shop, and the chosen count, which is 0 for
                     * uncounted kinds.
                     */
                    void doSell()
                    {
                        GetAmped2 ga2 = GetAmped2.getAmped2();
                        if(ga2 != null) {
                            try {
                                boolean skin = data.top.kind == 9;
                                Object o;
                                if(skin)
                                    o = sellcommand(new Object[] { new Boolean(skin), new Integer(data.top.id) });
                                else {
                                    boolean present = false;
                                    int sid = data.top.getID(false);
                                    if(sid < 0) { // not in the regular shop, look it up as a present item
                                        present = true;
                                        sid = data.top.getID(true);
                                        // With no id in either shop it returns without a request,
                                        // sound or end(), leaving the popup open with ok disabled.
                                        if(sid < 0) return;
                                    }
                                    o = sellcommand(new Object[] { new Boolean(skin), new Integer(sid), new Boolean(present), new Integer(num.val) });
                                }
                                // The reply updates the client's user data, and setUserData then
                                // rebuilds the skin and disable lists from it.
                                ga2.updateUserData(o);
                                // データの更新、ItemList更新
                                ShopSellPanel.this.setUserData(ga2.getUserData());
                            } catch(AmpedException ex) {
                                // end() runs after the handler even where error 105 has already
                                // ended the popup and closed the panel.
                                catchBuyException(true, ex);
                                end();
                                return;
                            } catch(Exception e) {
                                e.printStackTrace();
                                end();
                                return;
                            }
                        }
                        // Also reached when no GetAmped2 instance exists, in which case nothing
                        // was sent.
                        playSound(1015);
                        end();
                        updateItemList();
                    }
                    /**
                     * Error 97 and 105 get their own messages; under 105 with lineups enabled, the
                     * first try reloads lineup data when checkShopLineup reports a change, and
                     * without lineups the whole panel closes and the shop diff is merged.
                     */
                    protected void catchBuyException(boolean firstTry, AmpedException ex)
                    {
                        if(ex.getErrorID() == 97) {
                            AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", ok, 1);
                        } else if(ex.getErrorID() == 105) {
                            if(GameSetting.getSetting().shoplineupenabled) {
                                GetAmped2 ga2 = GetAmped2.getAmped2();
                                if(firstTry && ga2 != null) {
                                    if(ga2.checkShopLineup())
                                        updatedShopLineupData();
                                    AmpedPopupWindow.smallInfoPopup("$shop.info.updatelineup", ok, 1);
                                } else
                                    AmpedPopupWindow.smallInfoPopup("$shop.err.differentversion", ok, 1);
                            } else {
                                AmpedDialog.showErrorDialog(null, ex, getKWTManager());
                                end();
                                ShopSellPanel.this.close();
                                FluidSetting.margeDiff(FluidSetting.MASK_SHOP_DIFF);
                            }
                        } else {
                            ex.printStackTrace();
                            // Only the low byte of the error id picks the text: id 0x1A3 looks up
                            // $error.amped.a3.
                            String msg = GameSetting.getSetting().getLocalText("$error.amped." + Integer.toHexString(ex.getErrorID() & 0xff));
                            AmpedPopupWindow.smallInfoPopup(msg, ok, 1);
                        }
                    }
                }
            }
        }
    }
    /**
     * True only when the child is the container of one of the item list's subcategories.
     */
    public boolean isControllerTarget(Component child)
    {
        ItemList list = (ItemList)itemlist;
        for(int i = 0; i < list.subcategory.length; i++)
            if(list.subcategory[i].cnt == child) return true;
        return false;
    }
}
