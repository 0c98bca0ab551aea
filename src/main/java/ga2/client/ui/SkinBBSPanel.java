/*
 * Shows a paged board of player skins fetched from the game server, five per page, and lets the
 * user filter them by up to five categories, sort them, post a skin, and vote on, buy, edit or
 * delete entries through popups. The full server list is kept in main and split into five category
 * lists, while data is the filtered and sorted view. Every page number, preview card and popup
 * position is an index into data. Filtering and sorting rebuild data, fix the page count and then
 * call PreviewPanels.updateList, which loads the skins of the shown page and rebuilds its cards.
 * Popup actions send changes to the server, then either call refreshList(true) or update the local
 * lists so the board stays in step.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.ChatFilter;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.ShopData;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedTextArea2;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.EmotionPanel;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import raldelin.geom.Vector2D;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.Resource;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * The panel owns all board state. Its inner classes read and change main, data, the category
 * lists, page and previewpanels directly, so they all work on this one panel's lists.
 */
public class SkinBBSPanel extends Container implements StageMenuHandler.Menu {

    GetAmped2 ga2;
    UserData ud;

    KWTStruct srt;
    Container register;
    Container filter;
    Container c_terms;
    Container terms;
    PageSelect2 page;
    TextFigure rm, gm;
    PreviewPanels previewpanels;
    ToggleButton[] filterbuttons;

    /**
     * View shown to the user: a subset of main, filtered by category and sorted by orderfilter.
     * PanelItem and SkinPopup hold indexes into it, so any rebuild shifts what those indexes point
     * at.
     */
    ArrayList data;
    /**
     * Per-category buckets filled by postToList. An entry with two different categories sits in
     * two buckets, and one with categorybyte -1 sits in none.
     */
    ArrayList cute, cool, beast, robo, joke;
    /**
     * Holds every entry from the last refreshList plus entries posted since. The register limit,
     * the duplicate checks and updateData all read it.
     */
    ArrayList main;
    /**
     * One slot per category: 1 when that filter is on, -1 when it is off. allzero is true while no
     * slot is 1, and data then shows all of main.
     */
    byte[] categoryfilter;
    boolean allzero;
    /**
     * Current sort key as a button index: 5 sorts by descending index, 6 by descending popularity,
     * 7 by ascending index. SkinComparator receives the key minus 5.
     */
    byte orderfilter;
    SkinManager sm;

    public SkinBBSPanel(UserData userdata){
        super();
        filterbuttons = new ToggleButton[7];
        data = new ArrayList();
        main = new ArrayList();
        categoryfilter = new byte[]{-1,-1,-1,-1,-1};
        allzero = true;
        orderfilter = -1;
        ga2 = GetAmped2.getAmped2();
        ud = userdata;

        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_skinbbs2.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);

        rm = (TextFigure)findNamedFigure("rm", this);
        gm = (TextFigure)findNamedFigure("gm", this);
        rm.setText(ud.items.getRealMoney() + "");
        gm.setText(ud.items.getGameMoney() + "");

        register = (Container)findNamedComponent("register", this);
        register.addActionListener(this);
        filter = (Container)findNamedComponent("filter", this);
        filter.addActionListener(this);
        page = (PageSelect2)findNamedComponent("page", this);
        page.addActionListener(this);
        setButtonText();

        previewpanels = new PreviewPanels();
        add(previewpanels);
        cute = new ArrayList();
        cool = new ArrayList();
        beast = new ArrayList();
        robo = new ArrayList();
        joke = new ArrayList();
        sm = SkinManager.getManager();

        // The sort key is set before the first load, but refreshList(false) does not sort. Entries
        // therefore appear in server order until a filter or sort button is used.
        orderfilter = 5;
        refreshList(false);

        // A set 0x100 bit in ud.restrict disables the register button.
        if((ud.restrict & 0x100) != 0) {
            register.setEnabled(false);
        }

        // The terms button exists only for the "cn" language. In any other language its container
        // is hidden and terms stays null.
        c_terms = (Container)findNamedComponent("c_terms", this);
        if(GameSetting.getSetting().isLanguage("cn")) {
            terms = (Container)findNamedComponent("terms", c_terms);
            terms.addActionListener(this);
            ((TextFigure)findNamedFigure("t_terms", c_terms)).reduceStrWidth();
        } else {
            c_terms.setVisible(false);
        }
    }

    /**
     * Puts d into the bucket for category 0 to 4; any other value, such as -1, is ignored. Callers
     * invoke it once when both categories are equal, so an entry is not put twice into one bucket.
     */
    void postToList(SkinBBSData d, int category) {
        switch(category) {
            case 0: cute.add(d); break;
            case 1: cool.add(d); break;
            case 2: beast.add(d); break;
            case 3: robo.add(d); break;
            case 4: joke.add(d); break;
        }
    }

    /**
     * Indexes 0 to 4 match the categoryfilter slots and the postToList numbers. Indexes 5 and 6
     * are the two sort buttons, and orderFilter receives that index as its key.
     */
    void setButtonText() {
        filterbuttons[0] = (ToggleButton)filter.findComponent("cute");
        filterbuttons[1] = (ToggleButton)filter.findComponent("cool");
        filterbuttons[2] = (ToggleButton)filter.findComponent("beast");
        filterbuttons[3] = (ToggleButton)filter.findComponent("robo");
        filterbuttons[4] = (ToggleButton)filter.findComponent("joke");
        filterbuttons[5] = (ToggleButton)filter.findComponent("neworder");
        filterbuttons[6] = (ToggleButton)filter.findComponent("poporder");
        for(int i=0; i<filterbuttons.length; i++)
            filterbuttons[i].setTextStyle(new TextStyle());
    }

    /**
     * Rebuilds the visible page and loads any skins not yet loaded. Does nothing when no GetAmped2
     * instance was obtained at construction.
     */
    public void start() {
        if(ga2 == null) return;
        previewpanels.updateList();
    }

    public void showing() {}

    public void closing() throws Exception {
    }

    /**
     * Empties both views and all five buckets. refreshList calls it under the paint lock just
     * before refilling them.
     */
    public void clearLists() {
        main.clear();
        data.clear();
        cute.clear(); cool.clear(); beast.clear(); robo.clear(); joke.clear();
    }

    /**
     * Reloads the board with the "get_skinbbs" command. A failure, or a reply that is not a
     * SkinBBSData array, leaves every list as it was. With filter true the category filters and
     * the sort are applied again; with false, data becomes an unsorted copy of main.
     */
    public void refreshList(boolean filter) {
        Object o = null; // SkinBBSData[]
        try {
            // The server call runs before the paint lock is taken; only the list rebuild below
            // holds the lock.
            o = ga2.command("get_skinbbs", null);
            if(!(o instanceof SkinBBSData[])) return;
        } catch (Exception ex) {
            ex.printStackTrace();
            playSound(1023);
            return;
        }
        SkinBBSData[] temp;
        SkinBBSData d;
        synchronized(KWTManager.PAINT_LOCK) {
            try{
            clearLists();

            if(o != null && (o instanceof SkinBBSData[])) {
                temp = (SkinBBSData[]) o;
                for(int i=0;i<temp.length;i++) {
                    d = temp[i];
                    if(d != null) {
                        // setUpCategories fills each entry's category fields. The name stays a
                        // placeholder until PreviewPanels.updateList loads the skin and sets the
                        // creator name.
                        d.setUpCategories();
                        d.name = "LOADING";
                        // Entries without a category skip the buckets, so category filters do not
                        // add them. They stay in main and appear only while allzero holds.
                        if(d.categorybyte == -1) {
                        } else {
                            if(d.category1 == d.category2) {
                                postToList(d, d.category1);
                            } else {
                                postToList(d, d.category1);
                                postToList(d, d.category2);
                            }
                        }
                        main.add(d);
                    }
                }
                // Shallow copy: data and main share the same entry objects, so a change made
                // through one list is seen in the other.
                data = (ArrayList) main.clone();
            }
            }catch(Exception e){
                e.printStackTrace();
            }
            // Rebuilds data from empty. Each categoryFilter call adds the bucket of an active
            // filter, or copies all of main while allzero holds, and orderFilter then sorts and
            // redraws.
            if(filter) {
                data.clear();
                for(int i=0; i<categoryfilter.length; i++) categoryFilter(i);
                orderFilter(orderfilter);
            }
            int p = page.getCurrentPage();
            // Page count is size / 5 rounded up and capped at 100. For example, 12 entries give
            // (11/5)+1 = 3 pages. An empty list still gives one page because (0-1)/5 truncates to
            // 0.
            page.setPageNum(Math.min(100,((data.size()-1)/5)+1));
            // Keeps the current page while it still exists, otherwise jumps to the last page. For
            // example, page 4 with only 3 pages becomes page 2.
            if(p < page.getPageNum()) {
                page.setCurrentPage(p);
            } else {
                page.setCurrentPage(page.getPageNum()-1);
            }
        }
    }

    /**
     * For controller owners 4100 and 4101 the page selector takes control; every other owner gets
     * the container default.
     */
    public Component getCurrentControlComponent(int owner)
    {
        if(owner == 4100 ||
           owner == 4101 ){
            return page;
        }
        return super.getCurrentControlComponent(owner);
    }

    /**
     * Handles the register, page and terms buttons first, then the seven filter buttons. Only a
     * filter click returns early; the other clicks run through the filter loop without matching.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if(src == register) {
            int limit = GameSetting.getSetting().skinbbs_maxregister;
            // A negative skinbbs_maxregister turns this limit off. Otherwise it is compared with
            // the number of entries in main from all users, not just this user's.
            if (limit >= 0 && main.size() >= limit) {
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.reglimit", register, 1);
            } else {
                playSound(1029);
                register.performMethodAndWait("blink");
                newSkin();
            }
        } else if(src == page) {
            // Clamps the page to the last one that holds an entry. With 7 entries, a request for
            // page 2 (offset 10) is set back to page 1.
            if(page.getCurrentPage()*5 > data.size()-1) page.setCurrentPage((data.size()-1)/5);
            previewpanels.updateList();
        } else if(src == terms) {
            SkinBBSConsentWindow scw = new SkinBBSConsentWindow();
            scw.setTermsLayout();
            AmpedDialog.showAmpedDialog(scw, getKWTManager());
        }
        for(int i=0; i<filterbuttons.length; i++) {
            if(src == filterbuttons[i]) {
                // A category button toggles its slot between 1 and -1. allzero is recomputed first
                // because checkAllzero also clears data when the first filter turns on, so
                // categoryFilter then starts from an empty view.
                if(i < 5) {
                    if(categoryfilter[i] == 1) {
                        filterbuttons[i].setSelected(false);
                        categoryfilter[i] = -1;
                    } else {
                        categoryfilter[i] = 1;
                    }
                    allzero = checkAllzero();
                    categoryFilter(i);
                } else {
                    // Sort buttons: pressing 5 while already sorting by key 5 switches to
                    // ascending index and relabels the button. Pressing 5 from another key
                    // restores the new-order label and unpresses 6. Pressing 6 unpresses 5;
                    // pressing it again while 6 is active only keeps it selected, without
                    // resorting.
                    if(i==5 && orderfilter==5) {
                        filterbuttons[i].setText("$menu.skinbbs.label.postorder");
                        filterbuttons[i].setTextStyle(new TextStyle());
                        // Setting i to 7 selects the ascending-index comparator in orderFilter
                        // below. The method returns right after, so the loop does not go on with
                        // this value.
                        i=7;
                    } else if(i==5){
                        filterbuttons[i].setText("$menu.skinbbs.label.neworder");
                        filterbuttons[i].setTextStyle(new TextStyle());
                        filterbuttons[6].setSelected(false);
                    } else if(i==6){
                        filterbuttons[5].setSelected(false);
                    }
                    if(i==6 && orderfilter==6) {
                        filterbuttons[6].setSelected(true);
                    } else {
                        orderFilter(i);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns false as soon as any slot is 1. If allzero was still true at that point, this is the
     * first active filter, so data is also emptied and the view is rebuilt from the chosen buckets
     * alone.
     */
    boolean checkAllzero() {
        for(int i=0;i<categoryfilter.length;i++) {
            if(categoryfilter[i] == 1) {
                if(allzero) data.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Applies one slot's change to data. Turning a slot on adds that bucket's entries without
     * duplicates. Turning it off removes an entry only when neither of its categories is still on;
     * an entry in cute and joke stays while joke is on. With no filter on, data is reset to a copy
     * of main. Both paths then fix the page count and resort.
     */
    void categoryFilter(int filter) {
        if(!allzero) {
            SkinBBSData d;
            ArrayList temp = new ArrayList();
            switch(filter) {
                case 0: temp = cute; break;
                case 1: temp = cool; break;
                case 2: temp = beast; break;
                case 3: temp = robo; break;
                case 4: temp = joke; break;
            }
            for(int j=0; j<temp.size(); j++) {
                d = (SkinBBSData)temp.get(j);
                if(categoryfilter[filter] == 1) {
                    if(!data.contains(d))
                        data.add(d);
                } else if(categoryfilter[filter] == -1) {
                    if(categoryfilter[d.category1] == -1 && categoryfilter[d.category2] == -1)
                        data.remove(d);
                }
            }
        } else {
            this.data = (ArrayList) main.clone();
        }
        int p = page.getCurrentPage();
        page.setPageNum(Math.min(100,((data.size()-1)/5)+1));
        if(p < page.getPageNum()) {
            page.setCurrentPage(p);
        } else {
            page.setCurrentPage(page.getPageNum()-1);
        }
        orderFilter(orderfilter);
    }

    /**
     * Adds one new entry to data if one of its categories is active or no filter is on, then
     * resorts and redraws. There is no duplicate check, so it expects an entry not yet in data.
     */
    void filterSingle(SkinBBSData d) {
        if(categoryfilter[d.category1] == 1 ||categoryfilter[d.category2] == 1 || allzero)
            data.add(d);
        orderFilter(orderfilter);
    }

    /**
     * Stores the key, sorts a copy of data with the comparator for key minus 5 and writes the
     * result back into the same list object, then redraws the page. Expects key 5, 6 or 7, the
     * values SkinComparator maps to weights.
     */
    void orderFilter(int i) {
        orderfilter = (byte) i;
        Object[] t = data.toArray();
        // Arrays.sort on objects is stable, so entries that compare equal keep their previous
        // relative order.
        Arrays.sort(t, new SkinComparator(orderfilter - 5));
        data.clear();
        for(int j=0;j<t.length;j++)
            data.add((SkinBBSData)t[j]);
        previewpanels.updateList();
    }

    /**
     * Opens the register popup, passing setMotion the mouse position and half of the look-and-feel
     * size dimension.
     */
    void newSkin(){
        if(ga2 == null) return;
        SkinRegisterPanel ns = new SkinRegisterPanel();
        KWTManager m = getKWTManager();
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        ns.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
        ns.show(m);
    }

    /**
     * Opens the detail popup for position in of data. An index outside data plays sound 1023
     * instead.
     */
    void showSkin(int in){
        if(in >=0 && in < data.size()) {
            SkinPopup tp = new SkinPopup();
            tp.setSkin(in);
            KWTManager m = getKWTManager();
            Vector2D v = LookAndFeel.getLAF().getSizeDimension();
            tp.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
            tp.show(m);
        } else {
            playSound(1023);
        }
    }

    /**
     * Money labels are refreshed only for the "kr" language, after RMChargeDialog.getRM(). Other
     * languages return at once and keep the current labels.
     */
    void updateMoney() {
        if(!GameSetting.getSetting().isLanguage("kr")) return;
        RMChargeDialog.getRM();
        rm.setText(ud.items.getRealMoney() + "");
        gm.setText(ud.items.getGameMoney() + "");
    }

    /**
     * Strip holding the current page's cards, each built from the "e:playerpanel" panel of the
     * board's KWT library.
     */
    class PreviewPanels extends Container {

        ContainerData mcd;

        PreviewPanels() {
            mcd = srt.getLibrary().getPanel("e:playerpanel");
            setRect(11, 117, 800, 170);
        }

        public void clear() {
            super.clear();
        }

        /**
         * Works in three steps. Under the paint lock it collects the page's entries whose skin is
         * not loaded. It then loads them through SkinManager with the lock released. Finally,
         * under the lock again, it replaces all children with one card per entry on the page. An
         * entry whose load does not give PlayerSkinCipherData keeps psd null and the LOADING name,
         * so the next call tries it again.
         */
        void updateList() {
            SkinBBSData d;
            int pageoffs, l;
            pageoffs = page.getCurrentPage()*5;
            ArrayList a = new ArrayList();
            synchronized(KWTManager.PAINT_LOCK) {
                for(int l1 = pageoffs; l1 < data.size() && l1 < pageoffs + 5; l1++) {
                    d = (SkinBBSData)data.get(l1);
                    if(d.psd != null) continue;
                    a.add(d);
                }
            }
            for(l = 0; l < a.size(); l++) {
                d = (SkinBBSData)a.get(l);
                Object o = sm.loadAndLock(d.skinID);
                if(o instanceof PlayerSkinCipherData) {
                    d.psd = (PlayerSkinCipherData)o;
                    d.name = d.psd.creatername();
                }
            }
            synchronized(KWTManager.PAINT_LOCK) {
                clear();
                for(l = pageoffs; l < data.size() && l < pageoffs + 5; l++ ) {
                    PanelItem p = new PanelItem(mcd);
                    p.setIndex((SkinBBSData)data.get(l), l);
                    // Slot x is (l % 5) times the template width plus one. With a 150-wide
                    // template, the fifth card on page 1 (l=9) sits at 4*151 = 604.
                    p.p.x = (l % 5) * (mcd.bnd.w + 1);
                    p.updateMatrix();
                    add(p);
                }
                revalidate();
            }
        }
    }

    /**
     * One preview card. in is its position in data, which the detail popup uses, so it only holds
     * while data is not rebuilt.
     */
    class PanelItem extends Container {

        int in;
        TextFigure popularity, createdate, name, number;
        CharaPreviewPanel preview;
        Container[] cat;

        PanelItem(ContainerData cd) {
            cat = new Container[5];
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);
            popularity = (TextFigure)findNamedFigure("popularity", this);
            createdate = (TextFigure)findNamedFigure("createdate", this);
            name = (TextFigure)findNamedFigure("name", this);
            number = (TextFigure)findNamedFigure("number", this);
            preview = (CharaPreviewPanel)findNamedComponent("charapreview", this);
            setCursor(KWTManager.getLibrary().getCursor("finger"));
            cat[0] = (Container)findNamedComponent("cute",this);
            cat[1] = (Container)findNamedComponent("cool",this);
            cat[2] = (Container)findNamedComponent("beast",this);
            cat[3] = (Container)findNamedComponent("robo",this);
            cat[4] = (Container)findNamedComponent("joke",this);

        }

        /**
         * Fills the card from td: popularity with a pt suffix, month and day of the post time
         * (seconds turned into milliseconds), name and board index. The character preview is shown
         * only once the skin has loaded.
         */
        void setIndex(SkinBBSData td, int i) {
            in = i;
            popularity.setText(td.popularity + "pt");

            Calendar cal = ServerTime.getCalendarInstance();
            cal.setTimeInMillis(td.time * 1000L);
            String s = String.format("%tm / %td", cal, cal);
            createdate.setText(s);

            name.setText(td.name);

            number.setText(td.index + "");

            UserInfo ui = new UserInfo();
            if(td.psd != null) {
                ui.body = (short) td.psd.bodyid();
                ui.face = (short) td.psd.faceid();
                ui.head = (short) td.psd.headid();
                ui.deco = (short) td.psd.decoid();
                ui.skin = td.skinID;
                this.preview.setUserInfo(ui);
                this.preview.setVisible(true);
            } else {
                this.preview.setVisible(false);
            }

            // Removes the icons of categories the entry lacks; for categories 1 and 3, icons 0, 2
            // and 4 go. A second, different category icon is moved down by 15.
            for(int j = 0; j < cat.length; j++) {
                if(j == td.category1 || j == td.category2) continue;
                remove(cat[j]);
            }
            if(td.category2 != td.category1 && td.category2 != -1) {
                ((Container)cat[td.category2]).bnd.y += 15;
            }
        }

        /**
         * Event id 501 with modifier bit 0x40 opens the detail popup for this card. Ids 506 and
         * 507 skip the card's frame to 1 or back to 0, and 506 also plays a sound. Every event is
         * then passed on to the container.
         */
        protected boolean processMouseEvent(MouseEvent e) {
            switch(e.getID()) {
                case 501:
                    int mod = e.getModifiers();
                    if((mod & 0x40) != 0) {
                        showSkin(in);
                    }
                    break;
                case 506:
                    playSound(1002);
                    synchronized(KWTManager.PAINT_LOCK) {
                        skipFrameTo(1f);
                    }
                    break;
                case 507:
                    synchronized(KWTManager.PAINT_LOCK) {
                        skipFrameTo(0f);
                    }
                    break;
            }
            return super.processMouseEvent(e);
        }

        public boolean isControllerTarget() {
            return true;
        }
    }

    /**
     * Popup for posting a skin. The skin comes either from an owned skin item picked with the
     * equip button, or from a .skin2 file read by selectSkin. A file sets upload, so submit buys a
     * shop slot for it before posting.
     */
    class SkinRegisterPanel extends AmpedPopupWindow {
        AmpedTextArea2 comment;
        TextFigure money;
        RichTextFigure desc;
        Container submit;
        Container load;
        ShopItemPreview preview;
        EquipButton skin;
        /**
         * Chosen categories in click order, at most two, with -1 marking an empty slot.
         * selected[0] is the one dropped when a third category is clicked.
         */
        int[] selected = new int[]{-1,-1};
        ToggleButton[] category;
        boolean upload;
        PlayerSkinCipherData psd;
        byte[] skinspbin;
        UserInfo uinfo;
        UserItems.Item si;
        /**
         * Maps an owned skin item id to its loaded PlayerSkinCipherData. It supplies the skin for
         * whichever item the equip button selects.
         */
        Inttable skinmap;

        SkinRegisterPanel() {
            category = new ToggleButton[5];
            upload = false;
            skinmap = new Inttable();
            KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/skinregister2.kwt");
            setStruct(s);
            bnd.set(s.bnd);
            comment = (AmpedTextArea2)findNamedComponent("comment", this);
            comment.setMaxLen(60);
            money = (TextFigure)findNamedFigure("money", this);
            money.setText(ud.items.getGameMoney() + "");
            desc = (RichTextFigure)findNamedFigure("desc", this);
            ShopData.Item it = GameSetting.getSetting().shoplineup.getShopItem(10, 28);
            String setprice;
            // The warning text names the posting price from shop item (10, 28): the game money
            // price with W, else the real money price with C, else the fixed text 200W.
            if(it.gmprice > 0) {
                setprice = it.gmprice + "W";
            } else if(it.rmprice > 0) {
                setprice = it.rmprice + "C";
            } else {
                setprice = "200W";
            }
            desc.setText(GameSetting.getSetting().getLocalText("$menu.skinbbs.label.warning", setprice));
            submit = (Container)findNamedComponent("submit", this);
            submit.addActionListener(this);
            load = (Container)findNamedComponent("load", this);
            load.addActionListener(this);
            preview = (ShopItemPreview)findNamedComponent("preview", this);
            uinfo = new UserInfo();
            preview.setUserInfo(uinfo);
            skin = (EquipButton) findNamedComponent("skin", this);
            skin.addActionListener(this);
            skin.popuppos = 3;
            skin.popupposy = 2;
            skin.type = 2;
            // setupSkinMap must run before updateSkin, because updateSkin reads the skin out of
            // skinmap.
            setupSkinMap();
            updateSkin();
            category[0] = (ToggleButton) findNamedComponent("cute", this);
            category[1] = (ToggleButton) findNamedComponent("cool", this);
            category[2] = (ToggleButton) findNamedComponent("beast", this);
            category[3] = (ToggleButton) findNamedComponent("robo", this);
            category[4] = (ToggleButton) findNamedComponent("joke", this);
            for(int i=0;i<category.length;i++) {
                category[i].addActionListener(this);
                category[i].setTextStyle(new TextStyle());
            }
        }

        /**
         * Starts from the skin the user has equipped; a ud.info.skin of 0 means none and leaves si
         * null.
         */
        void updateSkin() {
            si = null;
            if(ud.info.skin != 0)
                si = ud.items.getItem(9, ud.info.skin);
            updateSkin(si);
        }

        /**
         * Sets the chosen item and looks up its loaded skin. An item whose skin did not load gives
         * psd null, which the submit button rejects with a warning. The selector is disabled when
         * there is at most one equipable skin or bit 0x80 of ud.restrict is set, and then the
         * preview is left unchanged.
         */
        void updateSkin(UserItems.Item i) {
            si = i;
            if(si != null) {
                this.psd = (PlayerSkinCipherData) skinmap.get(si.id);
            } else {
                this.psd = null;
            }
            UserItems.Item[] sa = ud.items.getEquipableList(ud.info, 9, true);
            if(sa.length <= 1 || (ud.restrict & 0x80) != 0) {
                skin.setEnabled(false);
            } else {
                skin.setItems(si, sa, null);
                preview.setSkin(psd);
            }
        }

        /**
         * Loads every owned item of kind 9 and keeps those that load as PlayerSkinCipherData.
         * submit calls it again after a purchase so the new item gets mapped.
         */
        void setupSkinMap() {
            UserItems.Item[] si = ud.items.getList(9);
            SkinManager sm = SkinManager.getManager();
            for(int l = 0; l < si.length; l++) {
                Object o = sm.loadAndLock(si[l].id);
                if(o instanceof PlayerSkinCipherData) {
                    skinmap.put(si[l].id, o);
                }
            }
        }

        /**
         * Returns false for event ids 501 and 33024 and true for any other id.
         */
        protected boolean checkEnd(Event e) {
            switch(e.getID()) {
                case 501: return false;
                case 33024: return false;
            }
            return true;
        }

        /**
         * Posts the chosen skin; the caller has already checked that psd is not null. Checks run
         * in this order: no private avatar parts, the per-user post limit, no duplicate of a
         * loaded entry, the creator is this user, and the creation language matches the client. GM
         * accounts skip all checks except the private-parts and duplicate ones. Any failed check
         * shows a warning and posts nothing.
         */
        public void submit(boolean firstTry) {

            if(!this.checkReleaseAvatars(psd)) {
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.privateavatar", this, 1);
                return;
            }

            int skincnt = 0;

            // Counts this user's entries in main while scanning. With skinbbs_maxregister_one set
            // to 2, reaching a second existing entry rejects the post, so each user holds at most
            // 2 entries. A value of -1 disables the count.
            for(int i=0; i<main.size(); i++) {
                SkinBBSData p = (SkinBBSData)main.get(i);

                if((ud.info.useridhash == p.useridhash) && (GameSetting.getSetting().skinbbs_maxregister_one != -1)) {
                    if((GameSetting.getSetting().skinbbs_maxregister_one <= ++skincnt) && !ud.info.isGM()) {
                        AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.reglimitone", this, 1);
                        return;
                    }
                }

                // Entries whose skin is not loaded are skipped by the duplicate check. Two skins
                // count as the same when they share the creator id and either the creation time or
                // all four part images.
                if(p.psd != null) {
                    int cuid = psd.createruid();
                    if(cuid == p.psd.createruid() &&
                           (psd.createdtime() == p.psd.createdtime() ||
                           (psd.bodyimg == p.psd.bodyimg && psd.decoimg == p.psd.decoimg
                         && psd.faceimg == p.psd.faceimg && psd.headimg == p.psd.headimg))) {
                        AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.posted", this, 1);
                        return;
                    }
                }
            }
            if(psd.createruid() != ud.info.useridhash && !ud.info.isGM()) {
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.notuser", this, 1);
                return;
            }
            if(!GameSetting.getSetting().isLanguage(psd.createlanguage()) && !ud.info.isGM()){
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.cantpost", this, 1);
                return;
            }
            int itemId = -1;

            // A file skin buys shop item (10, 28) together with its bytes via "buy_special". The
            // first reply element is the new item id, and the reply also updates the user data and
            // money labels.
            if(upload) {
                try {
                    GameSetting.getSetting();
                    ShopData sd = FluidSetting.getSetting().shop;
                    ShopData.Item it = sd.getItem(10, 28);
                    Object[] o = (Object[])ShopBuyPopup.buycommand("buy_special", new Object[]{new Integer(it.getID()), skinspbin});
                    itemId = ((Integer)o[0]).intValue();
                    setupSkinMap();
                    ga2.updateUserData(o);
                    rm.setText(ud.items.getRealMoney() + "");
                    gm.setText(ud.items.getGameMoney() + "");
                } catch(AmpedException e) {
                    // Error 97 means too little money. Error 105 refreshes the shop lineup and
                    // retries once with firstTry false; a second 105 shows the version message.
                    // Every error path refreshes the money and stops.
                    if(e.getErrorID() == 97) {
                        AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", this, 1);
                        updateMoney();
                        return;
                    } else if(e.getErrorID() == 105) {
                        if(firstTry) {
                            ga2.checkShopLineup();
                            submit(false);
                            AmpedPopupWindow.smallInfoPopup("$shop.info.updatelineup", this, 1);
                        } else {
                            AmpedPopupWindow.smallInfoPopup("$shop.err.differentversion", this, 1);
                        }
                        updateMoney();
                        return;
                    } else {
                        e.printStackTrace();
                        AmpedPopupWindow.smallInfoPopup("$error.amped.ff", this, 1);
                        updateMoney();
                        return;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    updateMoney();
                    return;
                }

                RMChargeDialog.check(true);
            } else {
                // An owned skin is posted by its item id without any purchase.
                itemId = si.id;
            }

            if(itemId == -1) {
                System.out.println("ERROR SkinBBSPanel.submit(): itemId = " + itemId);
                AmpedPopupWindow.smallInfoPopup("$error.amped.ff", this, 1);
                return;
            }


            SkinBBSData t = new SkinBBSData();
            // Builds the category bitmask from the two picks. Picks 1 and 3 give 0x02 | 0x08 =
            // 0x0A, a single pick 2 gives 0x04, and no pick gives -1.
            byte cat = setBitValue(selected[0]);
            if(cat <= 0 || selected[1] < 0) {
                if(cat < 0) cat = setBitValue(selected[1]);
            } else {
                cat |= setBitValue(selected[1]);
            }
            String c = comment.getText();
            // Post time is server time in seconds, the unit setIndex multiplies by 1000 when
            // showing it.
            t.setDBData(1, (int)(ServerTime.getTime()/1000), 0, c, cat, itemId, ud.info.useridhash);
            int nextId = 0;

            try {
                // The server replies with the new entry's index, which becomes its board number.
                nextId = (Integer)ga2.command("write_skinbbs", t);
            } catch (Exception e) {
                e.printStackTrace();
                AmpedPopupWindow.smallInfoPopup("$error.amped.ff", this, 1);
                return;
            }

            // The new entry is added locally instead of reloading the board. It goes into its
            // buckets and main, then into data under the same filter rules, and the page count is
            // recomputed.
            t.index = nextId;
            t.setUpCategories();
            t.psd = psd;
            t.name = psd.creatername();
            if(t.category1 == t.category2) {
                postToList(t, t.category1);
            } else {
                postToList(t, t.category1);
                postToList(t, t.category2);
            }
            main.add(t);

            // An entry without a category joins data only while no filter is on, the same way
            // refreshList treats such entries.
            if(t.categorybyte != -1)
                filterSingle(t);
            else if(allzero) {
                data.add(t);
                orderFilter(orderfilter);
            }

            int p = page.getCurrentPage();
            page.setPageNum(Math.min(100,((data.size()-1)/5)+1));
            if(p < page.getPageNum()) {
                page.setCurrentPage(p);
            } else {
                page.setCurrentPage(page.getPageNum()-1);
            }
        }

        /**
         * Returns true when the setting allows private avatar uploads. Otherwise it returns false
         * if the head, face, body or decoration id is known and marked private; unknown part ids
         * pass.
         */
        boolean checkReleaseAvatars(PlayerSkinCipherData psd) {
            GameSetting set = GameSetting.getSetting();
            if(!set.privateavataruploaddisabled) return true;
            int h, f, b, d;
            h = psd.headid();
            f = psd.faceid();
            b = psd.bodyid();
            d = psd.decoid();
            if(set.getHead(h) != null && set.getHead(h).privately) {
                return false;
            }
            if(set.getFace(f) != null && set.getFace(f).privately) {
                return false;
            }
            if(set.getBody(b) != null && set.getBody(b).privately) {
                return false;
            }
            if(set.getDecoration(d) != null && set.getDecoration(d).privately) {
                return false;
            }
            return true;

        }

        /**
         * Maps category 0 to 4 onto bits 0x01 to 0x10; any other value, including -1 for no pick,
         * gives -1.
         */
        public byte setBitValue(int a) {
            switch(a) {
                case 0: return 0x1;
                case 1: return 0x2;
                case 2: return 0x4;
                case 3: return 0x8;
                case 4: return 0x10;
                default: return -1;
            }
        }

        public void actionPerformed(ActionEvent e) {

            Object src = e.getSource();
            String cmd = e.getActionCommand();
            if(src == submit) {
                submit.performMethodAndWait("blink");
                // end() runs after submit whatever submit decided, so the popup closes even after
                // a warning.
                if(psd != null) {
                    submit(true);
                    end();
                } else {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.noskin", this, 1);
                }
                return;
            } else if(src == load) {
                selectSkin();
                return;
            } else if(src == skin) {
                // Picking an owned skin cancels any loaded file skin, so submit will not buy a
                // slot.
                if(cmd.equals("select")) {
                    upload = false;
                    updateSkin((UserItems.Item)e.getArgument());
                }
                return;
            }

            // Keeps at most two categories. Clicking selected[1] clears it, and clicking
            // selected[0] moves selected[1] into its place. A third click unpresses selected[0]'s
            // button and shifts the picks, so picks {0,2} followed by 4 give {2,4}.
            for(int i=0;i<category.length;i++) {
                if(src == category[i]) {
                    if(selected[1]==i) {
                        selected[1] = -1;
                    } else if (selected[0] == i) {
                        selected[0] = selected[1];
                        selected[1] = -1;
                    } else if(selected[1] >= 0) {
                        this.category[selected[0]].setSelected(false);
                        selected[0] = selected[1];
                        selected[1] = i;
                    } else if(selected[0] >= 0) {
                        selected[1] = i;
                    } else {
                        selected[0] = i;
                    }
                    return;
                }
            }
        }

        /**
         * Reads a .skin2 file as one object, a compressed PlayerSkinData byte array, and closes
         * the file in finally. The skin is converted to PlayerSkinCipherData and serialized again.
         * Data over 24000 bytes is optimized and compressed once more, and those bytes are what
         * submit uploads.
         */
        void selectSkin() {
            try {
                AmpedFileDialog a = new AmpedFileDialog(GameSetting.getSetting().getLocalText("$shop.label.selectskin"),Resource.open("/"), 1, 24);
                a.setResourceFilter(new ExtResourceFilter(new String[]{".skin2"}));
                a.show(getKWTManager());
                if(a.getSelectedDir() == null || a.getSelectedFile() == null) return;
                String path = a.getSelectedDir().getPath() + "/" + a.getSelectedFile();
                File f = new File(path);
                FileInputStream fis = new FileInputStream(f);
                byte[] b;
                try {
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    ExternalizerInputStream eis = new ExternalizerInputStream(bis);
                    b = (byte[])eis.readObject();
                } finally {
                    fis.close();
                }
                PlayerSkinData playerskin = (PlayerSkinData)RaldelinUtil.uncompress(b);
                PlayerSkinCipherData p = PlayerSkinCipherData.getPlayerSkinCipherData(playerskin);

                b = PlayerSkinCipherData.convertPlayerSkinCipherData(p);
                if(b.length > 24000) {
                    p.optimize();
                    b = RaldelinUtil.compress(p);
                }
                // Extra skins and skins made by another user (GMs excepted) are refused. A skin
                // with private parts is refused by checkReleaseAvatars, and no state is changed.
                if(p.extraskin()) {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.extra", this, 1);
                    return;
                } else if(p.createruid() != ud.info.useridhash && !ud.info.isGM()) {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.notuser", this, 1);
                    return;
                }
                if(checkReleaseAvatars(p)) {
                    psd = p;
                    skinspbin = b;
                    upload = true;

                    synchronized(KWTManager.PAINT_LOCK) {
                        preview.setSkin(psd);
                    }
                } else {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.privateavatar", this, 1);
                }
            } catch(Exception ex) {
                boolean z = (ex instanceof FileNotFoundException);

                AmpedDialog.showErrorDialog(GameSetting.getSetting().getLocalText("$shop.err.invalidskinfile"), ex, getKWTManager());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Detail popup for one data entry. It shows the skin with emotion previews, the comment, date
     * and popularity, and offers vote, buy, delete and edit. updateData may swap td for a reloaded
     * entry.
     */
    class SkinPopup extends AmpedPopupWindow {
        EmotionPanel emo;
        RichTextFigure description;
        RichTextFigure errmsg;
        Container vote, buy, delete, edit;
        Container rmcash, gmcash;
        Container rmprice, gmprice;
        TextFigure cash, price;
        TextFigure name, createdate;
        TextFigure popularity;
        TextFigure deltxt, edittxt;
        SkinBBSData td;
        CharaPreviewPanel preview;
        int position;

        /**
         * Shop item (10, 29) gives the price of buying a posted skin. Whether its real money price
         * is nonzero decides which currency widgets are shown.
         */
        ShopData.Item item = GameSetting.getSetting().shoplineup.getShopItem(10, 29);

        SkinPopup() {
            KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/buyskin2.kwt");
            setStruct(s);
            bnd.set(s.bnd);
            emo = (EmotionPanel)findNamedComponent("emo", this);
            emo.addActionListener(this);
            emo.icons.setCapacity(4,2);
            emo.icons.setIconSize(32,26);
            emo.icons.setRect(0,0,134,64);
            rmcash = (Container)findNamedComponent("rm_cash", this);
            gmcash = (Container)findNamedComponent("gm_cash", this);
            rmprice = (Container)findNamedComponent("rm_price", this);
            gmprice = (Container)findNamedComponent("gm_price", this);
            setPriceKind(item.rmprice!=0);
            description = (RichTextFigure)findNamedFigure("description", this);
            errmsg = (RichTextFigure)findNamedFigure("errmsg", this);
            name = (TextFigure)findNamedFigure("name", this);
            createdate = (TextFigure)findNamedFigure("createdate", this);
            popularity = (TextFigure)findNamedFigure("popularity", this);
            vote = (Container)findNamedComponent("vote", this);
            vote.addActionListener(this);
            buy = (Container)findNamedComponent("buy", this);
            buy.addActionListener(this);
            preview = (CharaPreviewPanel)findNamedComponent("preview", this);
            vote.setEnabled(true);
            delete = (Container)findNamedComponent("delete", this);
            delete.addActionListener(this);
            deltxt = (TextFigure)findNamedFigure("deltxt",this);
            edit = (Container)findNamedComponent("edit", this);
            // The edit button and its label may be missing from the layout, so each use of them
            // checks for null.
            if(edit != null) {
                edit.addActionListener(this);
            }
            edittxt = (TextFigure)findNamedFigure("edittxt",this);
        }

        /**
         * true shows the real money balance and price, false shows the game money ones; the other
         * pair of widgets is hidden.
         */
        void setPriceKind(boolean b) {
            if(b) {
                cash = (TextFigure)findNamedFigure("cash", this);
                price = (TextFigure)findNamedFigure("price", this);
                cash.setText(ud.items.getRealMoney() + "");
                price.setText(item.rmprice + "");
            } else {
                cash = (TextFigure)findNamedFigure("cash2", this);
                price = (TextFigure)findNamedFigure("price2", this);
                cash.setText(ud.items.getGameMoney() + "");
                price.setText(item.gmprice + "");
            }
            price.reduceStrWidth();
            rmcash.setVisible(b);
            rmprice.setVisible(b);
            gmcash.setVisible(!b);
            gmprice.setVisible(!b);
        }

        /**
         * Records the position and entry, and sets the preview only when the skin has loaded. An
         * entry with no loaded skin shows the error message with buy, vote and preview hidden, and
         * non-GM users also lose delete and edit. For a loaded skin, non-GM users keep delete and
         * edit only on skins they created.
         */
        void setSkin(int i) {
            position = i;
            td = (SkinBBSData)data.get(i);
            PlayerSkinCipherData psd = td.psd;
            if(psd != null) {
                UserInfo ui = new UserInfo();
                ui.body = (short) psd.bodyid();
                ui.face = (short) psd.faceid();
                ui.head = (short) psd.headid();
                ui.deco = (short) psd.decoid();
                ui.skin = td.skinID;
                this.preview.setUserInfo(ui);
            }
            emo.setItems(UserItems.getFullItems().getList(8));
            int [] shortcut = {
                3,
                4,
                7,
                14,
                16,
                21,
                6,
                8,
            };
            emo.setShortcuts(shortcut);
            // The comment passes through ChatFilter before display and is drawn to a length of 60.
            description.setText(ChatFilter.throughFilter(td.comment));
            description.setDrawLength(60);
            name.setText(td.name);

            Calendar cal = ServerTime.getCalendarInstance();
            cal.setTimeInMillis(td.time * 1000L);
            // Unlike the card, the popup shows year / month / day.
            String s = String.format("%ty / %tm / %td", cal, cal, cal);
            createdate.setText(s);

            popularity.setText(td.popularity + "pt");
            errmsg.setVisible(psd == null);
            if(psd == null) {
                buy.setVisible(false);
                vote.setVisible(false);
                preview.setVisible(false);
                if(!ud.info.isGM()) {
                    delete.setVisible(false);
                    deltxt.setVisible(false);
                    if(edit != null) {
                        edit.setVisible(false);
                    }
                    if(edittxt != null) {
                        edittxt.setVisible(false);
                    }
                }
            } else if(!ud.info.isGM() && td.psd.createruid() != ud.info.useridhash) {
                delete.setVisible(false);
                deltxt.setVisible(false);
                if(edit != null) {
                    edit.setVisible(false);
                }
                if(edittxt != null) {
                    edittxt.setVisible(false);
                }
            }
        }

        protected boolean checkEnd(Event e) {
            switch(e.getID()) {
                case 501: return false;
                case 33024: return false;
            }
            return true;
        }

        /**
         * Buys a copy of a posted skin. It refuses when the user already owns a kind 9 item with
         * this skin id, or holds as many skins as the stock allows. The request sends the entry,
         * the buyer hash and whether the skin's creation language matches this client. On success
         * it updates the money and adds the buy popularity points; RMChargeDialog.check runs only
         * then, since every failure returns first.
         */
        public void buy(boolean firstTry) {
            if(ud.items.itemIndexOf(9, td.skinID) >= 0) {
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.alreadyhas", this, 1);
                return;
            }
            if(ud.items.getKindNum(9) >= ud.items.getSkinStock()) {
                AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.limit", this, 1);
                return;
            }
            Object temp;
            try {
                Object[] o;
                GameSetting.getSetting();
                ShopData sd = FluidSetting.getSetting().shop;
                ShopData.Item it = sd.getItem(10, 29);
                boolean countrymatch = GameSetting.getSetting().isLanguage(td.psd.createlanguage());
                temp = ShopBuyPopup.buycommand("buy_special", new Object[]{new Integer(it.getID()), td, ga2.getUserInfo().useridhash, countrymatch});

                if(!(temp instanceof Object[])) {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.cantbuy", this, 1);
                    return;
                } else {
                    o = (Object[])temp;
                    ga2.updateUserData(o);
                    rm.setText(ud.items.getRealMoney() + "");
                    gm.setText(ud.items.getGameMoney() + "");
                    addPop(GameSetting.getSetting().skinbbs_poppoint_buy);
                }
            } catch(AmpedException e) {
                    if(e.getErrorID() == 97) {
                        AmpedPopupWindow.smallInfoPopup("$shop.err.lessmoney", this, 1);
                        updateMoney();
                        return;
                    } else if(e.getErrorID() == 105) {
                        if(firstTry) {
                            ga2.checkShopLineup();
                            buy(false);
                            AmpedPopupWindow.smallInfoPopup("$shop.info.updatelineup", this, 1);
                        } else {
                            AmpedPopupWindow.smallInfoPopup("$shop.err.differentversion", this, 1);
                        }
                        updateMoney();
                        return;
                    } else {
                        e.printStackTrace();
                        AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.buyerror", this, 1);
                        updateMoney();
                        return;
                    }
                } catch(Exception e) {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.buyerror", this, 1);
                    e.printStackTrace();
                    updateMoney();
                    return;
                }
            RMChargeDialog.check(true);
        }

        public void actionPerformed(ActionEvent e) {

            Object src = e.getSource();
            String cmd = e.getActionCommand();
            if(src == vote) {
                playSound(1029);
                // ud.voteskin records voted indexes locally, so voting again on the same index
                // only shows a message. addPop then writes that record to the server.
                if(!ud.voteskin.voted(td.index)) {
                    ud.voteskin.vote(td.index);
                    addPop(GameSetting.getSetting().skinbbs_poppoint_vote);
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.voteds", this, 1);

                } else {
                    AmpedPopupWindow.smallInfoPopup("$menu.skinbbs.warning.voted", this, 1);
                }
                end();
            } else if(src == buy) {
                // For "kr" the caution popup must return "ok"; other languages use a yes/no
                // confirm. Only a confirmed purchase plays the sound and buys.
                if(GameSetting.getSetting().isLanguage("kr") && "ok".equals(confirmBuyPopup(this))) {
                    playSound(1029);
                    buy.performMethodAndWait("blink");
                    buy(true);
                    end();
                } else if(!GameSetting.getSetting().isLanguage("kr")){
                    if((AmpedPopupWindow.smallConfiemPopup("$menu.skinbbs.confirm.buy", (Container)buy, 0)).equals("yes")) {
                        playSound(1029);
                        buy.performMethodAndWait("blink");
                        buy(true);
                        end();
                    }
                }
            } else if(src == emo) {
                if("select".equals(cmd)) {
                    UserItems.Item sel = emo.getSelectedEmotion();
                    if(sel != null) {
                        preview.performEmotion(sel.id);
                    }
                }
            } else if(src == delete) {
                delete();
                end();
            } else if(src == edit) {
                // After the edit popup's show returns, td is rebound to the reloaded entry and its
                // filtered comment is shown again.
                EditComment tp = new EditComment(td);
                KWTManager m = getKWTManager();
                Vector2D v = LookAndFeel.getLAF().getSizeDimension();
                tp.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
                tp.show(m);
                synchronized(KWTManager.PAINT_LOCK) {
                    updateData();
                    description.setText(ChatFilter.throughFilter(td.comment));
                }
            }
        }

        /**
         * Sends the skin id and board index. The board is reloaded with filters even when the
         * command fails.
         */
        void delete() {
            try {
                ga2.command("delete_skinbbs", new int[]{td.skinID, td.index});
            } catch (Exception e) {
                e.printStackTrace();
                AmpedPopupWindow.smallInfoPopup("$error.amped.ff", this, 1);
            }
            refreshList(true);
        }

        /**
         * Makes td the entry in main with the same skinID and index, because refreshList refills
         * main with the server's reply. Returns false when no such entry is left.
         */
        boolean updateData() {
            SkinBBSData d;
            for(int i = 0; i < main.size(); i++) {
                d = (SkinBBSData)main.get(i);
                if(d.skinID == td.skinID && d.index == td.index) {
                    td = d;
                    return true;
                }
            }
            return false;
        }

        /**
         * Reloads the board, adds p points to the entry locally and sends it with "update_skinbbs"
         * and flag 0. When p equals the vote points, the vote record is written too. Then data is
         * resorted, or the page only redrawn when no sort key is set. Nothing happens if the entry
         * is gone after the reload.
         */
        void addPop(int p) {
            refreshList(true);
            if(updateData()) {
                td.popularity += p;
                if(p == GameSetting.getSetting().skinbbs_poppoint_vote)
                try {
                    ga2.updateUserData(ga2.command("write_mydata", ud.voteskin));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ga2.command("update_skinbbs", new Object[]{td, new Integer(0)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // position becomes the entry's index in data, or -1 when the active filters hide
                // it.
                position = data.indexOf(td);
                if(position >= 0)
                    data.set(position, td);
                if(orderfilter != -1)
                    orderFilter(orderfilter);
                else
                    previewpanels.updateList();
            }
        }

        /**
         * Opens the caution popup at the buy button's position offset by half of c's size, and
         * returns the popup's action name, which the caller compares with "ok".
         */
        String confirmBuyPopup(Container c) {
            KWTManager m = buy.getKWTManager();
           AmpedPopupWindow p = new ConfirmBuyPopup();
           int x = (int) ((c.p.x + buy.p.x) - c.bnd.w*0.5);
           int y = (int) ((c.p.y + buy.p.y) - c.bnd.h*0.5);
            p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D(x, y));
            p.show(m);
            return p.getActionName();
        }

        /**
         * Caution dialog whose ok and cancel buttons report to the popup's own action handling.
         */
        class ConfirmBuyPopup extends AmpedPopupWindow {

                Container ok, cancel;

                ConfirmBuyPopup() {
                    super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/popup_caution.kwt"));
                    this.ok = (Container)findNamedComponent("ok", this);
                    ok.addActionListener(this);
                    cancel = (Container)findNamedComponent("cancel", this);
                    cancel.addActionListener(this);
                }
        }
    }

    /**
     * Popup for changing one entry's comment, limited to 60 characters. Inside this class the
     * field data is the edited entry and hides the panel's data list.
     */
    class EditComment extends AmpedPopupWindow {
        Container ok;
        AmpedTextArea2 comment;
        SkinBBSData data;

        EditComment(SkinBBSData d) {
            data = d;
            KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/editcomment.kwt");
            setStruct(s);
            bnd.set(s.bnd);
            ok = (Container)findNamedComponent("ok", this);
            ok.addActionListener(this);
            comment = (AmpedTextArea2)findNamedComponent("comment", this);
            comment.setMaxLen(60);
            comment.setText(data.comment);
        }

        public void actionPerformed(ActionEvent e) {

            Object src = e.getSource();
            if(src == ok) {
                updateComment();
                end();
            }
        }
        /**
         * Writes the new text into the entry, sends it with "update_skinbbs" and flag 1, and
         * reloads the board with filters even if the send failed.
         */
        public void updateComment() {
            data.comment = comment.getText();
            try {
                ga2.command("update_skinbbs", new Object[]{data, new Integer(1)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            refreshList(true);
        }
    }

    /**
     * Orders entries by a weighted sum of an index comparison and a popularity comparison; score
     * holds the two weights for keys 0 to 2.
     */
    class SkinComparator implements Comparator {

        int[] score;

        SkinComparator(int c) {
            switch(c) {
                case 0: this.score = new int[]{1,0}; break;
                case 1: this.score = new int[]{0,1}; break;
                case 2: this.score = new int[]{-1,0}; break;
            }
        }

        /**
         * Each term is the sign of t2 minus t1, so a positive weight puts the larger value first.
         * Key 0 ({1,0}) puts the highest index first, key 1 ({0,1}) the highest popularity first,
         * and key 2 ({-1,0}) the lowest index first. For example, t1 index 3 and t2 index 8 under
         * key 0 give +1, placing 8 before 3.
         */
        public int compare(Object o1, Object o2) {
            SkinBBSData t1 = (SkinBBSData)o1;
            SkinBBSData t2 = (SkinBBSData)o2;
            int sc = 0;
            sc += score[0]*Math.signum(t2.index - t1.index);
            sc += score[1]*Math.signum(t2.popularity - t1.popularity);
            return sc;
        }
    }

}
