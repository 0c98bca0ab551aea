/*
 * Shows one NPC trade list as category tabs over a scrolling list of trade rows, and lets the
 * player choose a quantity and confirm a trade in a popup. setData sorts the list entries into
 * Category tabs by trade type, drops empty tabs and selects the first one; selecting a tab
 * rebuilds ItemList with one Item row per entry. Each row works out how many trades the user can
 * afford and receive from the current UserData, and its popup uses that limit. Outcomes go to the
 * caller by polling: setEvent stores a code and an optional result, and getEvent/getResult return
 * them once and clear them. Construct the panel, then call setData once before it is shown;
 * refresh recomputes row limits after the user data changes.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ItemAdditionalData;
import ga2.data.MaterialData;
import ga2.data.NPCTradeList;
import ga2.data.ShopData;
import ga2.data.SkillData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.WeaponData;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class NPCTradePanel extends Container {
    /**
     * Event codes read through getEvent: CLOSE comes from the cancel button; SELECT, FEWITEM or
     * NOMARGIN when a trade popup opens; CONFIRM, TRADE or REJECT from its OK flow; CANCEL when
     * the popup ends.
     */
    public static final int NTP_CLOSE     = -1;
    public static final int NTP_NONE      = 0;
    public static final int NTP_TRADE     = 1;
    public static final int NTP_SELECT    = 2;
    public static final int NTP_FEWITEM   = 3;
    public static final int NTP_NOMARGIN  = 4;
    public static final int NTP_CANCEL    = 5;
    public static final int NTP_CONFIRM   = 6;
    public static final int NTP_REJECT    = 7;

    /**
     * The trade type chooses the category builder in setData, the image in imgname and the text
     * keys for the title and tabs.
     */
    public static final byte TRADETYPE_MATERIAL  = 0;
    public static final byte TRADETYPE_WEAPON    = 1;
    public static final byte TRADETYPE_ITEM      = 2;

    /**
     * Indexed by tradetype, so the order must match the TRADETYPE constants.
     */
    static final String[] imgname = {
        "$kwtamped2/equip_material.agi",
        "$kwtamped2/equip_weapon.agi",
        "$kwtamped2/equip_item.agi"
    };
    int         tradetype;
    int listid;
    NPCTradeList	list;

    KWTStruct   srt;
    /**
     * User data used by every row to compute its limits; refresh replaces it.
     */
    UserData    ud;

    Container   cancel;
    ScrollPane	scroll;
    ItemList	itemlist;
    /**
     * Template panel for each tab; its width is also the widest a tab may be.
     */
    ContainerData catcd;

    /**
     * Index l matches the text key category l; setData nulls empty entries so they are skipped
     * during layout.
     */
    Category[]  category;
    /**
     * Shared by all tabs so that at most one is selected at a time.
     */
    Category    selcat;

    int             event = NTP_NONE;
    /**
     * The one-argument form also clears any earlier result.
     */
    private void setEvent(int e) {
        setEvent(e, null);
    }
    private void setEvent(int e, int[] res) {
        event = e;
        result = res;
    }
    /**
     * Returns the pending event and resets it to NTP_NONE, so each event is seen once by a polling
     * caller.
     */
    public int getEvent() {
        int e = event;
        event = NTP_NONE;
        return e;
    }
    int[]         result;
    /**
     * Non-null only after NTP_TRADE, when it holds {listid, itemid, quantity}; reading it clears
     * it.
     */
    public int[] getResult(){
        int[] r = result;
        result = null;
        return r;
    }

    /**
     * The title key is built from the type, so type 1 gives "$tradelist.type1.title".
     */
    public NPCTradePanel(int _tradetype) {
        tradetype   = _tradetype;
        LookAndFeel laf = LookAndFeel.getLAF();
        srt = laf.getKWTStruct("kwtdocs/dlg/tradelist2.kwt");

        setStruct(srt);
        bnd.set(srt.bnd);
        ((TextFigure)findNamedFigure("title", this)).setText("$tradelist.type" + tradetype + ".title");

        cancel		= (Container)findNamedComponent("cancel", this);
        cancel.addActionListener(this);
        scroll	= (ScrollPane)findNamedComponent("scroll", this);
        itemlist	= new ItemList();
        scroll.setContent(itemlist);

        // Stored before any Category exists, because each Category constructor reads catcd.
        catcd	= srt.getLibrary().getPanel("e:category");
    }
    /**
     * The trade list is looked up by id in the global settings, and the builder for the current
     * type fills the tabs.
     */
    public void setData(int _listid, UserData d) {
        listid	= _listid;
        list    = GameSetting.getSetting().npctrade[_listid];
        ud      = d;

        switch (tradetype) {
        case TRADETYPE_MATERIAL:
            setMaterial();
            break;
        case TRADETYPE_WEAPON:
            setWeapon();
            break;
        case TRADETYPE_ITEM:
            setItem();
            break;
        }

        // Counts the non-empty tabs for the width split and nulls the empty ones.
        int	c	= 0;
        for (int l = 0; l < category.length; l++) {
            if (!category[l].isEmpty()) {
                c++;
            } else {
                category[l]	= null;
            }
        }
        Container	cat	= (Container)findNamedComponent("category", this);

        boolean	selected	= false;
        // Splits the strip evenly, capped at the template width: a 400-wide strip with 3 tabs and
        // a 120-wide template gives min(133.3, 120) = 120, and with 5 tabs it gives 80.
        int w	= (int)Math.min((float)cat.bnd.w / (float)c, catcd.bnd.w);
        int	px	= 0;

        for (int l = 0; l < category.length; l++) {
            if (category[l] != null) {
                // The first remaining tab is selected, which fills the item list.
                if (!selected) { category[l].select(true); selected = true; }
                category[l].p.x	= px;
                category[l].setWidth(w);
                px	+= w;
                cat.add(category[l]);
            }
        }
    }
    /**
     * Each tab gets its label key from type and index, so type 0, index 2 gives
     * "$tradelist.type0.category2".
     */
    private void setupCategory(int n) {
        category	= new Category[n];
        for (int l = 0; l < category.length; l++) {
            category[l]	= new Category();
            category[l].setText("name", "$tradelist.type" + tradetype + ".category" + l);
        }
    }
    /**
     * Material entries go into four tabs; entries whose item data is null are skipped.
     */
    void setMaterial() {
        setupCategory(4);
        for (int l = 0; l < list.item.length; l++) {
            if(list.item[l]!=null){
                MaterialData	md	= (MaterialData)list.item[l].item.getAmpedItem();
                if(md != null){
                    // card skill type first, otherwise the dominant stat, otherwise the last category
                    int	cat	= (md.cardskilltype > 0) ? md.cardskilltype
                        : ((md.power > md.trick) && (md.power > md.life)) ? 0
                        : ((md.trick > md.power) && (md.trick > md.life)) ? 1
                        : ((md.life > md.power) && (md.life > md.trick)) ? 2 : 3;
                    category[cat].addItem(l, list.item[l]);
                }
            }
        }
    }
    /**
     * Weapons are sorted into seven tabs by their tech attributes; weapons that are not found or
     * have no tech array are skipped.
     */
    void setWeapon() {
        setupCategory(7);
        for (int l = 0; l < list.item.length; l++) {
            if (list.item[l]!= null) {
                UserItems.TerminableItem    i   = list.item[l].item;
                WeaponData  wd  = GameSetting.getSetting().getWeapon(i.id);
                if (wd != null && wd.tec != null) {
                    int cat = -1;
                    // Example: attributes 4 and 4 give tab 1; 4 then 1 gives tab 6; an unlisted
                    // attribute maps to 6.
                    for (int j = 0; j < wd.tec.length; j++) {
                        if (wd.tec[j] != null) {
                            int tmp;
                            switch (wd.tec[j].attr) {
                            case 1:     tmp = 0;    break;
                            case 4:     tmp = 1;    break;
                            case 6:     tmp = 2;    break;
                            case 3:     tmp = 3;    break;
                            case 2:     tmp = 4;    break;
                            case 5:     tmp = 5;    break;
                            default:    tmp = 6;    break;
                            }
                            // techs with mixed attributes go to the last category
                            if(cat == -1 || cat == tmp) cat = tmp;
                            else                        { cat = 6; break; }
                        }
                    }
                    // If every tech entry is null, cat stays -1 and the weapon goes to the last
                    // tab.
                    category[(cat < 0) ? 6 : cat].addItem(l, list.item[l]);
                }
            }
        }
    }
    /**
     * Items go into ten tabs by kind; null entries and entries without an item are skipped.
     */
    void setItem() {
        setupCategory(10);
        for (int l = 0; l < list.item.length; l++) {
            if(list.item[l]==null) {
                continue;
            }
            UserItems.TerminableItem	item	= list.item[l].item;
            if(item == null){
                continue;
            }
            // Any kind not listed here falls into the last tab, index 9.
            int cat = item.kind == 5? 0
            : item.kind == 13? 1
            : item.kind == 3? 2

            : item.kind == 7? 3
            : item.kind == 1? 4
            : item.kind == 4? 5

            : item.kind == 2? 6
            : item.kind == 12? 7

            : item.kind == 16? 8
            : 9;
            category[cat].addItem(l, list.item[l]);
        }
    }

    void close() {
        Component p = getParent();
        if (p instanceof AmpedDialog) {
            ((AmpedDialog)p).end();
        }
    }
    /**
     * Only the cancel button is handled here. It disables the parent to block further input and
     * reports NTP_CLOSE; the panel does not close itself.
     */
    public void actionPerformed(ActionEvent e) {
        Object  src = e.getSource();
        if (src == cancel) {
            getParent().setEnabled(false);
            playSound(1005);
            setEvent(NTP_CLOSE);
        }
    }
    /**
     * Only rows of the selected tab exist; rows of other tabs are built fresh, with current data,
     * when their tab is selected.
     */
    public void refresh(UserData d) {
        ud	= d;
        itemlist.refresh();
    }
    /**
     * Category is one tab. Its TreeMap is keyed by list index, so rows appear in list order.
     * Frames 0, 1 and 2 are used for idle, hover and selected.
     */
    class Category extends Container {
        TreeMap	map	    = new TreeMap();
        Figure[]    fig =   new Figure[3];
        int width;
        boolean fix;
        Category() {
            // Tabs start hidden, and addItem shows them.
            setContainerData(catcd, srt.getLibrary());
            setCursor(KWTManager.getLibrary().getCursor("finger"));
            addMouseListener(this);
            setVisible(false);
            bnd.set(catcd.bnd);
            updateMatrix();
            fig[0]  = findNamedFigure("name", this);
            fig[1]  = findNamedFigure("on", this);
            fig[2]  = findNamedFigure("off", this);
        }
        /**
         * Shrinks the tab and its three figures only when narrower than the template. The width is
         * kept so it can be applied again.
         */
        void setWidth(int w) {
            this.width  = w;
            if(this.width < catcd.bnd.w){
                bnd.w	= w;
                Rect2D	r	= new Rect2D();
                for (int l = 0; l < fig.length; l++) {
                    fig[l].getRect(r);
                    fig[l].setRect(r.x, r.y, w, r.h);
                }
                updateMatrix();
            }
        }
        /**
         * On a narrowed tab, a frame jump flags that the stored width must be applied again on the
         * next updateFrame.
         */
        public void skipFrameTo(float f) {
            super.skipFrameTo(f);
            if(this.width < catcd.bnd.w) fix = true;
        }
        public void updateFrame() {
            super.updateFrame();
            if(fix){ setWidth(this.width); fix = false; }
        }
        void addItem(int idx, NPCTradeList.TradeItem item) {
            // Adding the same index again replaces the earlier entry.
            map.put(new Integer(idx), item);
            setVisible(true);
        }
        boolean isEmpty() {
            return map.isEmpty();
        }
        boolean isSelected() {
            if (selcat == this) {
                return true;
            }
            return false;
        }
        /**
         * Selecting clears the old selection and rebuilds the rows under the paint lock, so
         * painting never sees a half-built list. Revalidating lets the scroll pane pick up the new
         * height.
         */
        void select(boolean b) {
            if (b) {
                if(isSelected()) return;
                if(selcat != null)   selcat.select(false);

                selcat	= this;
                synchronized(KWTManager.PAINT_LOCK){
                    itemlist.clear();
                    Iterator	itr	= map.keySet().iterator();
                    while (itr.hasNext()) {
                        Integer	i	= (Integer)itr.next();
                        itemlist.addItem(i.intValue(), (NPCTradeList.TradeItem)map.get(i), list.disabletioverlap);
                    }
                    itemlist.revalidate();
                }
                skipFrameTo(2.0f);
            } else {
                // Deselecting only resets the frame; the newly selected tab has already taken
                // selcat.
                if(!isSelected()) return;
                skipFrameTo(0.0f);
            }
        }
        /**
         * Hover and press effects apply only to unselected tabs.
         */
        public void mouseEntered(MouseEvent e) {
            if (!isSelected()) {
                playSound(1003);
                skipFrameTo(1.0f);
            }
        }
        public void mouseExited(MouseEvent e) {
            if (!isSelected()) {
                skipFrameTo(0.0f);
            }
        }
        public void mousePressed(MouseEvent e) {
            if (!isSelected()) {
                playSound(1019);
                select(true);
            }
        }
    }
    /**
     * ItemList stacks rows top to bottom. curs is the running y offset and becomes the preferred
     * height: rows 40, 40 and 60 high sit at 0, 40 and 80, and curs ends at 140.
     */
    class ItemList extends Container {
        int	curs;
        ArrayList	a	= new ArrayList();
        public void clear() {
            super.clear();
            curs    = 0;
            a.clear();
        }
        public Item addItem(int i, NPCTradeList.TradeItem ti, boolean tioverlap) {
            Item    m   = new Item(i, ti, tioverlap);
            m.p.y = curs;
            m.updateMatrix();
            add(m);
            a.add(m);
            curs += m.bnd.h;
            return m;
        }
        void refresh() {
            for (int l = 0; l < a.size(); l++) ((Item)a.get(l)).refresh();
        }
        public Vector2D getPreferredSize(Vector2D buf) {
            buf.x = bnd.w;
            buf.y = curs;
            return buf;
        }
    }
    /**
     * Item is one trade row. max is the smaller of gmax, how many trades the user can still
     * receive, and rmax, how many the user can pay for. max 0 greys the row, but the popup still
     * opens.
     */
    public class Item extends Container {
        NPCTradeList.TradeItem   tradeitem;
        int itemid;
        int max;
        int gmax;
        int rmax;
        boolean disabletioverlap;
        ItemIconBoard2  icon;
        TextFigure      name;
        ItemIconBoard2  req;
        Container       reqicon;

        Item(int i, NPCTradeList.TradeItem ti, boolean tioverlap) {
            this.disabletioverlap   = tioverlap;
            itemid  = i;
            tradeitem   = ti;
            // Rows with more than three required items use a different layout. req and reqicon may
            // be missing from either layout, hence the null checks below.
            ContainerData   cd  = srt.getLibrary().getPanel((ti.req.length > 3) ? "e:item3over" : "e:item");
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);

            icon	= (ItemIconBoard2)findNamedComponent("icon", this);
            icon.setBalloonHelp(true);
            name	= (TextFigure)findNamedFigure("name", this);
            req         = (ItemIconBoard2)findNamedComponent("req", this);
            reqicon	= (Container)findNamedComponent("reqicon", this);

            icon.showClock(ti.item instanceof UserItems.TerminableItem);
            icon.setItems(new UserItems.Item[]{ti.item});
            name.setText(ti.item.getAmpedItem().getName());
            name.reduceStrWidth();
            TextFigure l_reqitem = (TextFigure)findNamedFigure("l_reqitem", this);
            if (l_reqitem != null) {
                l_reqitem.reduceStrWidth();
            }
            if (req != null) {
                req.showClock(false);
                req.setItems(ti.req);
                req.setBalloonHelp(true);
            }
            if(reqicon != null){
                reqicon.addMouseListener(this);
                reqicon.setHelpValue(GameSetting.getSetting().getLocalText("$tradelist.desc.reqitem"));
            }

            setCursor(KWTManager.getLibrary().getCursor("finger"));

            // Computes the limits and the first frame before the row starts taking mouse events.
            refresh();
            addMouseListener(this);
        }
        /**
         * Counted items: gmax = min(holding cap, free margin) / amount per trade, so a cap of 99,
         * a margin of 30 and 4 per trade give 7. Uncounted items give 1 if not owned. An owned
         * copy with an expire time also gives 1 when overlap is allowed or that copy has expired.
         */
        void refresh() {
            int	ik	= tradeitem.item.kind;
            int	ii	= tradeitem.item.id;
            int	imax	= UserItems.getMaxItemNum(ik, ii);
            if(tradeitem.item.hasNumber()){
                gmax    = Math.min(imax, ud.items.getMargin(ik, ii));
                gmax    /= tradeitem.item.num;
            }else{
                gmax    = (ud.items.hasItem(ik, ii)) ? 0 : 1;
                if(gmax == 0) {
                    ItemAdditionalData  iaData  = ud.items.getItemAdditionalData();
                    if((iaData != null) && iaData.hasExpireTime(tradeitem.item) && (!disabletioverlap || iaData.isExpired(tradeitem.item))){
                        gmax    = 1;
                    }
                }
            }
            // Each requirement caps rmax at owned / needed, so owning 10 of an item that needs 3
            // gives 3; a needed amount of 0 counts as 1 if owned. Owned items with an expire time,
            // and equipped uncounted items, count as 0.
            rmax	= imax;
            for (int l = 0; l < tradeitem.req.length; l++) {
                UserItems.Item	i	= ud.items.getItem(tradeitem.req[l].kind, tradeitem.req[l].id);
                int	m	= (i == null) ? 0 : (tradeitem.req[l].num == 0) ? 1 : i.num / tradeitem.req[l].num;
                if (m != 0) {
                    ItemAdditionalData  iaData  = ud.items.getItemAdditionalData();
                    if((iaData != null) && iaData.hasExpireTime(i)){
                        m   = 0;
                    }else if((!i.hasNumber()) && ud.info.equipsItem(i)){
                        m   = 0;
                    }
                }
                // 擬似アイテム（お金）の場合データ更新
                if(tradeitem.req[l].isMoney()) {
                    // For money requirements the id acts as the price, and the earlier checks are
                    // overridden: 1000 money against an id of 300 gives 3 trades.
                    if (tradeitem.req[l].kind == 22) {
                        m   = ud.items.getGameMoney() / (int)tradeitem.req[l].id;
                    } else if (tradeitem.req[l].kind == 23) {
                        m   = ud.items.getRealMoney() / (int)tradeitem.req[l].id;
                    }
                }
                if (req != null) {
                    // State 3 marks a requirement the user cannot meet; the popup copies these
                    // states when the quantity is 0.
                    req.iconAt(l).setState((m == 0) ? 3 : 0);
                }
                rmax = Math.min(rmax, m);
            }
            max	= Math.min(gmax, rmax);

            // Frame 2 greys out a row that cannot be traded; hover only reacts when max is
            // positive.
            skipFrameTo((max == 0) ? 2 : 0);
        }
        public void mouseEntered(MouseEvent e) {
            if (max > 0) {
                skipFrameTo(1.0f);
                playSound(1002);
            }
        }
        public void mouseExited(MouseEvent e) {
            if (max > 0) {
                skipFrameTo(0.0f);
            }
        }
        /**
         * Pressing the requirement button shows the full requirement list. Anywhere else, the row
         * is disabled and the popup opens; the popup enables the row again when it ends.
         */
        public void mousePressed(MouseEvent e) {
            Object	src	= e.getSource();

            if (src == reqicon) {
                showTradeItemInfo(tradeitem.req);
            } else {
                if (max > 0) {
                    performMethod("blink");
                }
                setEnabled(false);
                showTradePopup();
            }
        }
        /**
         * The trade item is copied into a shop item for the popup; kind 3 uses the equip-style
         * layout. The popup moves from the mouse position to the screen centre.
         */
        void showTradePopup() {
            TradeItemPopup	p;
            UserItems.TerminableItem	item	= tradeitem.item;
            ShopData.Item   sitem   = new ShopData.Item();
            sitem.kind  = item.kind;
            sitem.id    = item.id;
            sitem.num   = item.num;
            sitem.usableDays    = item.usableDays;
            if(sitem.kind == 3){
                p  = new TradeItemEquipStylePopup(sitem);
            }else{
                p  = new TradeItemPopup(sitem);
            }
            KWTManager	m	= getKWTManager();
            Vector2D	v	= LookAndFeel.getLAF().getSizeDimension();
            p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D(v.x, v.y).scale(0.5f).quantize(1));
            p.addActionListener(this);
            p.show(m);
        }
        /**
         * x places the popup half its width right of centre plus 10, so an 800-wide screen and a
         * 200-wide popup give 510. y sits half its height plus 15 below the cursor. Start and end
         * are the same, so it does not move.
         */
        void showTradeItemInfo(UserItems.Item[] req) {
            TradeItemInfoPopup	qi	= new TradeItemInfoPopup(req);
            KWTManager	m	= getKWTManager();
            Vector2D	v0	= getKWTManager().getCursorPos(new Vector2D());
            v0.x    = (LookAndFeel.getLAF().getSizeDimension().x + qi.bnd.w) /2f + 10.f;
            v0.y	+= qi.bnd.h / 2f + 15.f;
            v0.quantize(1);
            qi.setMotion(v0, v0);
            qi.show(m);
        }
        class TradeItemInfoPopup extends AmpedPopupWindow {
            ItemIconBoard2  reqitem;
            TradeItemInfoPopup(UserItems.Item[] req) {
                // The panel is picked by req.length / 5: 4 requirements use "e:tradeiteminfo0" and
                // 7 use "e:tradeiteminfo1".
                super(srt.getLibrary().getPanel("e:tradeiteminfo" + (req.length / 5)), srt.getLibrary());
                reqitem = (ItemIconBoard2)findNamedComponent("req", this);
                reqitem.setBalloonHelp(true);
                reqitem.showClock(false);
                reqitem.setItems(req);
            }
        }
        /**
         * Differs from TradeItemPopup only in the layout name it loads.
         */
        class TradeItemEquipStylePopup extends TradeItemPopup {
            protected String getKWTName(){
                return "npctrade2";
            }
            TradeItemEquipStylePopup(ShopData.Item i) {
                super(i);
            }
        }
        /**
         * The shop item popup is reused for trading: quantity input, requirement icons scaled by
         * quantity, and an optional tech preview for material and weapon trades.
         */
        class TradeItemPopup extends ShopItemPopup.TechPreview {
            Figure  	img;
            Container   c_reqicon;
            EquipButton reqicon;
            ItemIconBoard2	reqitem;
            UserItems.Item[]	iconitem;
            UserItems.Item[]	reqitems;
            TextFigure      reqnum;
            protected String getKWTName(){
                return "npctrade";
            }
	    protected int getVersion() {
		return 1;
	    }
            protected boolean preProccess(boolean first) {
                return false; // 必ずこれを。
            }
            /**
             * The quantity starts at 1000 before updatePrice reads it. The popup reports NOMARGIN
             * when gmax is 0, even if rmax is also 0, FEWITEM when only the requirements run
             * short, and SELECT otherwise.
             */
            TradeItemPopup(ShopData.Item i) {
                super(new ShopData.Item[]{i}, 0, i.num, false);
                setStagePanel((StagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel());
                numinput.setValue(1000);
                updatePrice();
                boolean	techv   = false;
                switch (tradetype) {
                case TRADETYPE_MATERIAL:
                {
                    MaterialData	md	= (MaterialData)ai;
                        if (md.cardskill > 0) {
                        SkillData	sd	= GameSetting.getSetting().getSkill(md.cardskill);
                        techv = (sd != null) && (sd.previewTec.length > 0);
                    }
                    break;
                }
                case TRADETYPE_WEAPON:
                    techv = ((WeaponData)ai).previewTec.length > 0;
                    break;
                }
                super.techPreview.setVisible(techv);
                if(max == 0){
                    numinput.cnt.setEnabled(false);
                    setEvent((gmax == 0) ? NTP_NOMARGIN : NTP_FEWITEM);
                }else{
                    setEvent(NTP_SELECT);
                }
            }
            /**
             * Returns null for item trades and for materials whose card skill is missing or 0.
             */
            protected TechData[]	getPreviewTech() {
                TechData[]	ret	= null;
                switch (tradetype) {
                case TRADETYPE_MATERIAL:
                {
                    MaterialData	md	= (MaterialData)ai;
                    if (md.cardskill > 0) {
                        SkillData	sd	= GameSetting.getSetting().getSkill(md.cardskill);
                        if (sd != null) {
                            ret = sd.previewTec;
                        }
                    }
                    break;
                }
                case TRADETYPE_WEAPON:
                    ret = ((WeaponData)ai).previewTec;
                    break;
                }
                return ret;
            }
            /**
             * Builds new display items whose counts updatePrice rewrites. More than three
             * requirements are shown as a button with a count instead of an icon board and type
             * image.
             */
            protected void setContainer() {
                super.setContainer();
                iconitem	= new UserItems.Item[]{new UserItems.Item(tradeitem.item)};
                reqitems    = new UserItems.Item[tradeitem.req.length];
                for (int l = 0; l < reqitems.length; l++) {
                    reqitems[l] = new UserItems.Item(tradeitem.req[l]);
                }
                reqitem = (ItemIconBoard2)findNamedComponent("reqitem", this);
                img     = findNamedFigure("img", this);
                c_reqicon	= (Container)findNamedComponent("c_reqicon", this);
                reqicon = (EquipButton)findNamedComponent("reqicon", c_reqicon);
                if (reqitems.length > 3) {
                    reqitem.setVisible(false);
                    img.setVisible(false);
                    reqicon.setHelpValue(GameSetting.getSetting().getLocalText("$tradelist.desc.reqitem"));
                    reqicon.addMouseListener(this);
                    TextFigure l_reqitem = (TextFigure)findNamedFigure("l_reqitem", c_reqicon);
                    if (l_reqitem != null) {
                        l_reqitem.reduceStrWidth();
                    }
                    reqnum  = (TextFigure)findNamedFigure("reqnum", c_reqicon);
                } else {
                    c_reqicon.setVisible(false);
                    reqitem.setBalloonHelp(true);
                    reqitem.showClock(false);
                    reqitem.setItems(reqitems);
                    if(img instanceof ImageFigure){
                        ((ImageFigure)img).setImageName(imgname[tradetype]);
                    }
                }

            }
            /**
             * The quantity range is 0 to the row's max.
             */
            public void setMaxNum() {
                numinput.setMaxNum(max);
                numinput.setMinNum(0);
            }
            /**
             * OK is enabled only when a trade is possible and the quantity is above 0. Shown
             * counts use at least 1, so with 5 items per trade, 3 needed per trade and quantity 4,
             * the icons show 20 and 12.
             */
            public void updatePrice() {
                num = numinput.val;
                ok.setEnabled((max > 0) && (num > 0));
                int n   = Math.max(1, num);
                iconitem[0].num = (short)(tradeitem.item.num * n);
                icon1.setItems(iconitem);
                icon2.setItems(iconitem);
                if(reqnum != null){
                    reqnum.setText(""+n);
                }
                for (int l = 0; l < reqitems.length; l++) {
                    reqitems[l].num = (short)(tradeitem.req[l].num * n);
                }
                reqitem.setItems(reqitems);

                // At quantity 0 the icons take the row's affordability states instead, through the
                // row's req board.
                if (num == 0) {
                    for (int l = 0; l < reqitems.length; l++) {
                        if (req != null) {
                            reqitem.iconAt(l).setState(req.iconAt(l).getState());
                        }
                    }
                    return;
                }
            }
            /**
             * Item trades get an empty preview.
             */
            protected ShopActPreviewPopup createActPreview() {
                ShopActPreviewPopup	p	= new ShopActPreviewPopup();
                switch (tradetype) {
                case TRADETYPE_MATERIAL:
                    p.setupCardTecPreview(ud.info, (short)si.id);
                    break;
                case TRADETYPE_WEAPON:
                    p.setupWeaponPreview(ud.info, (short)si.id);
                    break;
                }
                return p;
            }
            public void actionPerformed(ActionEvent e) {
                Object	src	= e.getSource();
                // CONFIRM is set before the blocking confirmation. On "yes", super.end is called
                // rather than end, so NTP_CANCEL does not overwrite the NTP_TRADE set right after;
                // the parent is disabled while the caller handles the trade.
                if (ok == src) {
                    e.consume();
                    setEnabled(false);
                    setEvent(NTP_CONFIRM);
                    if ("yes".equals(smallConfiemPopup(GameSetting.getSetting().getLocalText("$medaltradelist.trade.confirm"), ok, 0))) {
                        Item.this.setEnabled(true);
                        NPCTradePanel.this.getParent().setEnabled(false);
                        super.end();
                        setEvent(NTP_TRADE, new int[]{listid, itemid, num});
                    }else{
                        setEvent(NTP_REJECT);
                        this.setEnabled(true);
                    }
                } else if (src == techPreview) {
                    actionPreview();
                    techPrePush = true;
                } else if (src == numinput.inc) {
                    numinput.incValue();
                    updatePrice();
                } else if (src == numinput.dec) {
                    numinput.decValue();
                    updatePrice();
                }
            }
            public void mousePressed(MouseEvent e) {
                Object	src	= e.getSource();

                // This button exists only when there are more than three requirements.
                if (src == reqicon) {
                    showTradeItemInfo(reqitems);
                }
            }
            /**
             * Closing without a trade enables the row again and reports NTP_CANCEL.
             */
            public void end() {
                Item.this.setEnabled(true);
                super.end();
                setEvent(NTP_CANCEL);
            }
        }
    }
}
