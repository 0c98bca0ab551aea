/*
 * Shows a list of playback records fetched from the server, lets the user filter it by name and
 * sort it by clicking column tabs, and starts a playback when a row is confirmed. showing() sends
 * "get_playbacklist" and the reply flows through ListHandler.setList into buildRoomList, which
 * sorts with GameRoomComparator and rebuilds one ListItem per record. Sort state lives in
 * ListHandler (sorttype, selectsorttype) and in the static sorthistory array, which SortTab
 * updates on each click. The static arrays are shared by every panel instance. Every list rebuild
 * happens under KWTManager.PAINT_LOCK.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.PlaybackRecord;
import ga2.data.RankData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.net.Terminal;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Panel shown as a stage menu; the layout comes from the menu_playbacklist2 KWT document, and the
 * named components "search" and "roomlist" must exist in it.
 */
public class TournamentPlaybackPanel extends Container implements StageMenuHandler.Menu{
    StageConnector con;

    KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playbacklist2.kwt");
    ListHandler list;
    private TextInput search;
    /**
     * Set to 30 seconds past the current clock time on each list request.
     */
    int nextinvoke;
    static final int tabnum = 6;

    public TournamentPlaybackPanel() {
        setStruct(srt);
        bnd.set(srt.bnd);

        // The search text is cut to 10 characters; its text events rebuild the list so the filter
        // applies as the user types.
        search = (TextInput) findNamedComponent("search",this);
        search.addActionListener(this);
        search.addTextListener(this);
        search.setMaxLen(10);

        list = new ListHandler();
        list.setContainer((Container) findNamedComponent("roomlist",this));
    }

    /**
     * Each time the menu is shown the list is requested again, so the rows reflect the server's
     * current records.
     */
    public void showing() {
        invokeGetList();
    }

    public void closing() throws Exception {
    }

    public void setStageConnector(StageConnector connector){
        this.con = connector;
    }

    public void setUserData(UserData ud) {
    }

    @Override
    public void textValueChanged(TextEvent e) {
        Object src = e.getSource();
        // Only this event id from the search box triggers a rebuild; other text events from it are
        // ignored.
        if(src==search && e.getID()==532736){
            synchronized(KWTManager.PAINT_LOCK){
                list.buildRoomList();
            }
        }
    }

    void invokeGetList(){
        nextinvoke = Clock.time()+30000;
        GetAmped2 amped = GetAmped2.getAmped2();
        // With no client instance the request is skipped and the list keeps its previous contents.
        if(amped == null){ return; }

        // One-way request: the handler runs later with the server reply, which is cast to
        // GameRoomInfo[] and handed to the list.
        amped.onewayCommand(new Terminal.OnewayHandler(){
            public void handleOnewayReturn(int cmd,Object result){
                list.setList((GameRoomInfo[])result);
            }
        },"get_playbacklist",null);
    }

    /**
     * Named components for the six sort tabs, indexed the same way as sorttypetable, sorthistory
     * and sortscore.
     */
    static String[] tabname = {
        "toursort",
        "stagesort",
        "namesort",
        "ranksort",
        "numsort",
        "timesort",
    };

    /**
     * Per tab, maps ListHandler.sorttype[tab] to a signed weight: 0 leaves the column out, the
     * sign picks the direction and tab 0's magnitude (1 or 2) picks the game id direction. Tab 1
     * has only the off entry, and the comparator never reads its column.
     */
    static int[][] sorttypetable = {
        {0,1,-1,+2,-2},
        {0},
        {0,1,-1},
        {0,1,-1},
        {0,1,-1},
        {0,1,-1},
    };

    /**
     * Recency rank of each tab: 0 for the last tab clicked, 1 for the one before, and -1 for a tab
     * never clicked.
     */
    static int[] sorthistory = {-1,-1,-1,-1,-1,-1};

    /**
     * Multiplier per recency rank, so the most recently clicked tab outweighs the rest. Example:
     * time at rank 0 adds ±0x02000000 and name at rank 1 adds ±0x00010000, so the name only breaks
     * ties in time.
     */
    static final int[] sortscore = {
        0x02000000,
        0x00010000,
        0x00000200,
        0x00000020,
        0x00000008,
        0x00000001,
    };

    /**
     * Owns the record array, the scroll content that displays it and the per-tab sort settings.
     */
    class ListHandler{
        Container cnt;
        ScrollPane scroll;
        Container listc;
        int seq;
        GameRoomInfo[] ri;
        ContainerData itemcd;
        float itemh;

        SortTab[] sorttab;
        int selectsorttype = 0;
        /**
         * Current index into sorttypetable for each tab; all start at 0 (off).
         */
        int[] sorttype = new int[6];

        void setContainer(Container c){
            cnt = c;
            scroll = (ScrollPane) findNamedComponent("scroll",c);
            listc = new Container(); scroll.setContent(listc);
            itemcd = srt.getLibrary().getPanel("e:listitem");
            itemh = itemcd.bnd.h;

            sorttab = new SortTab[6];
            for(int l=0;l<6;l++){
                // A tab missing from the layout leaves a null slot in sorttab.
                if(findNamedComponent(tabname[l],c)==null){continue;}
                sorttab[l] = new SortTab(l,(Container)findNamedComponent(tabname[l],c));
            }

            // select event time
            selectsorttype = 5;
            // The time tab starts selected with type 1, which puts newer records first; that tab's
            // component must exist or the next line fails.
            sorttype[selectsorttype] = 1;
            sorttab[selectsorttype].cnt.performMethod("select");
        }

        /**
         * Replaces the records and rebuilds in one locked step, so a paint never sees the new
         * array with the old rows.
         */
        void setList(GameRoomInfo[] infos){
            synchronized(KWTManager.PAINT_LOCK){
                ri = infos;
                buildRoomList();
            }
        }

        /**
         * Rebuilds every row from scratch: sort, filter, then stack the matches top to bottom. An
         * empty or null array just clears the rows.
         */
        void buildRoomList(){
            synchronized(KWTManager.PAINT_LOCK){
            if(ri==null||ri.length==0){
                listc.clear();
                return;
            }
            GameRoomInfo[] infos = ri;
            String filter = search.getText();

            // infos is the same array as ri, so the sort reorders the stored records in place and
            // later rebuilds start from that order.
            Arrays.sort(infos,new GameRoomComparator(sorttype));

            synchronized(KWTManager.PAINT_LOCK){
                listc.clear();
                listc.bnd.w = itemcd.bnd.w;
                int count = 0;
                for(int l=0;l<ri.length;l++){
                    if(ri[l]==null){continue;}
                    ListItem li = createListItem(ri[l]);
                    // The filter is a case-sensitive substring test on the text the row shows,
                    // which for gametype 1 is the episode name rather than the record name.
                    if(filter!=null&&!filter.equals("")){
                        if(li.roomname.getText().indexOf(filter)<0){continue;}
                    }
                    // Rows sit 2 units below the top and one item height apart; for example with
                    // itemh 20 the third match goes at y = 42.
                    li.cnt.setPosition(0,2f+count*itemh); li.cnt.updateMatrix();
                    listc.add(li.cnt); count ++;
                }
                // Content height adds 2 units of margin above and below the rows so the scroll
                // pane covers them all.
                listc.bnd.h = 4f+count*itemh; listc.revalidate();
            }
            }
        }

        ListItem createListItem(GameRoomInfo i){
            ListItem li = new ListItem(srt,itemcd);
            li.setGameRoomInfo(i,null);
            return li;
        }
    }

    /**
     * Builds one signed score per pair from every active column, each term scaled by its tab's
     * recency weight, so only the sign matters to the sort.
     */
    class GameRoomComparator implements Comparator{
        int[] score;
        /**
         * Resolves each tab's chosen type to its signed weight from sorttypetable once, when the
         * comparator is built.
         */
        GameRoomComparator(int[] type){
            score = new int[6];
            for(int i=0;i<6;i++){
                score[i] = sorttypetable[i][type[i]];
            }
        }
        public int compare(Object o1,Object o2){
            // Null entries compare as equal to anything.
            if(o1==null||o2==null){return 0;}
            GameRoomInfo i0 = (GameRoomInfo)o1;
            GameRoomInfo i1 = (GameRoomInfo)o2;
            int sc = 0;
            // Tab 0 sorts by game id, then sub id; the magnitude 1 or 2 flips the game id
            // direction and the sign flips the sub id direction.
            if(score[0]>0){
                switch(Math.abs(score[0])){
                case 1: sc += getScore(0,Math.abs(score[0]),i0.gameid-i1.gameid);
                        // The sub id term is scaled by 0.8 and the sum is cut back to int, so
                        // whenever the game ids differ their term decides the sign.
                        sc += getScore(0,Math.abs(score[0]),i0.subid-i1.subid)*.8f; break;
                case 2: sc += getScore(0,Math.abs(score[0]),i1.gameid-i0.gameid);
                        sc += getScore(0,Math.abs(score[0]),i0.subid-i1.subid)*.8f; break;
                }
            }else if(score[0]<0){
                switch(Math.abs(score[0])){
                case 1: sc += getScore(0,Math.abs(score[0]),i0.gameid-i1.gameid);
                        sc += getScore(0,Math.abs(score[0]),i1.subid-i0.subid)*.8f; break;
                case 2: sc += getScore(0,Math.abs(score[0]),i1.gameid-i0.gameid);
                        sc += getScore(0,Math.abs(score[0]),i1.subid-i0.subid)*.8f; break;
                }
            }

            // Positive weight sorts names ascending; the grade, member count and time columns
            // below sort descending for a positive weight.
            if(score[2]>0){
                sc += getScore(2,Math.abs(score[2]),i0.name.compareTo(i1.name));
            }else if(score[2]<0){
                sc += getScore(2,Math.abs(score[2]),i1.name.compareTo(i0.name));
            }

            if(score[3]>0){
                sc += getScore(3,Math.abs(score[3]),i1.grade-i0.grade);
            }else if(score[3]<0){
                sc += getScore(3,Math.abs(score[3]),i0.grade-i1.grade);
            }

            if(score[4]>0){
                sc += getScore(4,Math.abs(score[4]),i1.members.length-i0.members.length);
            }else if(score[4]<0){
                sc += getScore(4,Math.abs(score[4]),i0.members.length-i1.members.length);
            }

            // compare instead of subtracting so large time gaps do not overflow int
            if(score[5]>0){
                sc += getScore(5,Math.abs(score[5]),Long.compare(i1.gametime,i0.gametime));
            }else if(score[5]<0){
                sc += getScore(5,Math.abs(score[5]),Long.compare(i0.gametime,i1.gametime));
            }
            return sc;
        }
        /**
         * Reduces a difference to -1, 0 or 1 and multiplies it by the column weight and by the
         * recency weight, or by 1 if the tab was never clicked.
         */
        private int getScore(int index,int weight,int i){
            int diff = i < 0 ? -1 : i > 0 ? 1 : 0;
            return weight * diff * (sorthistory[index] == -1 ? 1 : sortscore[sorthistory[index]]);
        }
    }

    /**
     * One row of the list; it also acts as the row's mouse listener for hover effects and starting
     * a playback.
     */
    static public class ListItem extends MouseAdaptor{
        GameRoomInfo info;
        Container cnt;
        Container parent;
        ImageFigure tour;
        ImageFigure stage;
        RichTextFigure roomname;
        ImageFigure roomgrade;
        TextFigure num;
        TextFigure gametime;
        PlaybackRecord rec;

        ListItem(KWTStruct srt,ContainerData cd){
            cnt = (Container) cd.createContainer(srt.getLibrary(),new ListItemContainer());
            cnt.bnd.set(cd.bnd);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));

            tour = (ImageFigure) findNamedFigure("tour",cnt);
            stage = (ImageFigure) findNamedFigure("stage",cnt);
            roomname = (RichTextFigure) findNamedFigure("roomname",cnt);
            roomgrade = (ImageFigure) findNamedFigure("roomgrade",cnt);
            num = (TextFigure) findNamedFigure("num",cnt);
            gametime = (TextFigure) findNamedFigure("gametime",cnt);
            cnt.addMouseListener(this);
        }

        /**
         * Fills the row from a record, choosing labels by gametype; the time is shown as
         * hours:minutes.seconds in server time.
         */
        void setGameRoomInfo(GameRoomInfo i,PlaybackRecord r){
            info = i;
            roomname.setText(i.name);

            // Gametype 8 shows a fixed label, a fixed count of 2 and no rank icon.
            if( info.gametype == 8 ) {
                tour.setImageName("$tour/2l.agi");
                stage.setImageName(i.getStageBannerPath());
                num.setText("2");
                roomgrade.setVisible(false);
            }else if( info.gametype == 1 ) {
                tour.setImageName("$tour/2l.agi");
                stage.setImageName(i.getStageBannerPath());
                num.setText(""+i.members.length);
                RankData.RankGroup group = GameSetting.getSetting().rank.getRankGroup(info.grade);
                roomgrade.setTexture(group.getIconTex());
                // Gametype 1 replaces the shown name with the episode name at index gameid.
                roomname.setText(GameSetting.getSetting().getGuardian().episode[i.gameid].name);
            }else{
                tour.setImageName(i.getTournamentLabelPath());
                stage.setImageName(i.getStageBannerPath());
                num.setText(""+i.members.length);
                RankData.RankGroup group = GameSetting.getSetting().rank.getRankGroup(info.grade);
                roomgrade.setTexture(group.getIconTex());
            }

            Calendar cal = ServerTime.getCalendarInstance();
            cal.setTimeInMillis(i.gametime);
            String time = String.format("%tH:%tM.%tS",cal,cal,cal);
            gametime.setText(time);

            rec = r;
        }

        public void mouseEntered(MouseEvent e){
            cnt.performMethod("mouseenter");
        }
        public void mouseExited(MouseEvent e){
            cnt.performMethod("mouseexit");
        }

        /**
         * Runs only after the user answers "yes" in the confirm popup; any other answer plays a
         * sound and returns.
         */
        public void mousePressed(MouseEvent e){
            String ans = AmpedPopupWindow.smallConfiemPopup("$menu.tourlist.confirm.playback",cnt,1);
            if(!"yes".equals(ans)){ cnt.playSound(1005); return; }
            cnt.playSound(1004);

            PopupWindow progress;
            GetAmped2 amped = GetAmped2.getAmped2();
            if(amped==null){ return; }
            // A non-modal progress popup stays centred on screen while the blocking server calls
            // below run.
            progress = new PopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/progressinfo.kwt"));
            progress.setModal(false);
            Vector2D size = LookAndFeel.getLAF().getSizeDimension();
            progress.p.setPosition(0.5f*size.x,0.5f*size.y);
            progress.updateMatrix();
            progress.setText("text","$menu.tourlist.info.playbackloading");
            progress.show(cnt.getKWTManager());
            try{
                // The data is requested by ssid even when a record was already given; it is only
                // decompressed when rec is null.
                byte[] data = (byte[])amped.command("get_playbackdata",Integer.valueOf(info.ssid));
                PlaybackRecord record = rec != null ? rec : (PlaybackRecord)RaldelinUtil.uncompress(data);

                SkinManager sman = SkinManager.getManager();
                ArrayList<UserInfo> skinless = new ArrayList<UserInfo>();
                // Collects players with a nonzero skin that the skin manager has not loaded yet.
                for(int l=0;l<record.players.length;l++){
                    if(record.players[l].skin==0){ continue; }
                    if(sman.getSkin(record.players[l].skin)!=null){ continue; }

                    skinless.add(record.players[l]);
                }
                if(skinless.size()>0){
                    for(int l=0;l<skinless.size();l++){
                        UserInfo ui = skinless.get(l);
                        // Skins are requested one player at a time; a null reply skips that player
                        // and only the first returned entry is used.
                        byte[][] skins = (byte[][])amped.command("get_skin",new int[]{ui.skin});
                        if(skins==null){continue;}
                        if(skins.length>0){
                            sman.complete(ui.skin,skins[0]);
                        }
                    }
                }

                // The popup is removed before connectPlayback; on success the method returns so
                // the code after the catch block runs only after a failure.
                synchronized(KWTManager.PAINT_LOCK){
                    progress.disappear();
                }
                amped.connectPlayback(record);
                return;
            }catch(Exception ex){
                ex.printStackTrace();
            }
            synchronized(KWTManager.PAINT_LOCK){
                progress.disappear();
            }
        }
    }

    /**
     * One clickable sort column header; hovering highlights it unless it is already the selected
     * tab.
     */
    public class SortTab extends MouseAdaptor{
        int id;
        Container cnt;
        SortTab(int i,Container c){
            id = i;
            cnt = c;
            cnt.addMouseListener(this);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
        }
        public void mouseEntered(MouseEvent e){
            if(list.selectsorttype==id){return;}
            cnt.performMethod("select");
        }
        public void mouseExited(MouseEvent e){
            if(list.selectsorttype==id){return;}
            cnt.performMethod("deselect");
        }
        public void mousePressed(MouseEvent e){
            list.sorttab[list.selectsorttype].cnt.performMethod("deselect");
            // A click on a different tab changes the recency ranks; a click on the selected tab
            // only steps its type.
            boolean changesorttype = list.selectsorttype!=id;
            if(changesorttype){
                // sort select new
                // change select id to dominate highest power
                // first time start from 0
                if(sorthistory[id]==-1){
                    // First click: this tab takes rank 0 and every ranked tab moves down one.
                    // Example: {time 0} becomes {name 0, time 1}.
                    sorthistory[id] = 0;
                    for(int i=0;i<sorthistory.length;i++){
                        if(i==id){continue;}
                        if(sorthistory[i]==-1){continue;}
                        sorthistory[i]++;
                    }
                }else{
                    // Repeat click: only tabs ranked at or above this tab's old rank move down
                    // one, keeping the ranks a run from 0 with no gaps.
                    for(int i=0;i<sorthistory.length;i++){
                        if(i==id){continue;}
                        if(sorthistory[i]==-1){continue;}
                        if(sorthistory[i]>sorthistory[id]){continue;}
                        sorthistory[i]++;
                    }
                    sorthistory[id] = 0;
                }
            }
            // Modifier bit 0x40 steps the type forward and wraps past the last entry to 1,
            // skipping 0 (off); for tab 0 the type 4 goes to 1.
            if((e.getModifiers()&0x40)!=0){
                list.sorttype[id]++;
                if(list.sorttype[id]>=sorttypetable[id].length){
                    list.sorttype[id] = 1;
                }
            }else if((e.getModifiers()&0x80)!=0){
                list.sorttype[id]--;
                if(list.sorttype[id]<=0){
                    list.sorttype[id] = sorttypetable[id].length-1;
                }
            }
            // Switching tabs always starts the new tab at type 1, overriding the step above.
            if(changesorttype){
                list.sorttype[id] = 1;
            }
            list.selectsorttype = id;
            list.buildRoomList();
        }
    }

    /**
     * Row container that offsets its control position by 2,2 and reports itself as a controller
     * target.
     */
    private static class ListItemContainer extends Container{
        ListItemContainer(){ setControlPosOffset(2,2); }
        @Override
        public boolean isControllerTarget(){return true;}
    }

}
