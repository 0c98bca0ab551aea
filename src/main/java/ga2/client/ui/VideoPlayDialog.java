/*
 * Shows a dialog listing the user's recent or favorite playback records, filtered by a room-name
 * search and sorted by clickable column tabs. ListHandler pulls records from a PlaybackManager
 * (updateList), stores them and rebuilds the rows (buildRoomList) whenever the source toggle, the
 * search text or a sort tab changes. SortTab presses update the static sorthistory ranks and the
 * per-tab modes, which GameRoomComparator turns into weighted comparison keys. Each row is a
 * ListItem; pressing it asks for confirmation, loads any missing skins and passes the record to
 * GetAmped2.connectPlayback.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.PlaybackManager;
import ga2.client.SkinManager;
import ga2.data.PlaybackRecord;
import ga2.data.RankData;
import ga2.data.UserInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class VideoPlayDialog extends Container{

    /**
     * Layout document for the dialog; its bounds size the dialog and its library supplies the row
     * template used by ListHandler.
     */
    KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/videoplay.kwt");

    Container close;
    ListHandler list;

    private TextInput search;

    /**
     * Created only when a GetAmped2 instance exists; while null, updateList returns at once and
     * the list stays empty.
     */
    PlaybackManager m;
    Selectable recent;
    Selectable favorites;

    public VideoPlayDialog(){
        setStruct(srt);
        bnd.set(srt.bnd);

        close=(Container)findNamedComponent("close",this);
        close.addActionListener(this);

        search=(TextInput)findNamedComponent("search",this);
        search.addActionListener(this);
        search.addTextListener(this);

        search.setMaxLen(10);

        list=new ListHandler();
        list.setContainer((Container)findNamedComponent("roomlist",this));

        // Sharing one group makes recent and favorites mutually exclusive, so updateList can pick
        // the source by checking recent alone.
        CheckboxGroup g=new CheckboxGroup();
        recent=(Selectable)findNamedComponent("recent",this);
        favorites=(Selectable)findNamedComponent("favorites",this);
        ((Container)recent).addActionListener(this);
        ((Container)favorites).addActionListener(this);
        recent.setCheckboxGroup(g);
        favorites.setCheckboxGroup(g);
        recent.setSelected(true);

        GetAmped2 ga=GetAmped2.getAmped2();
        if(ga!=null){
            m=new PlaybackManager(ga.getUserData().userid);
            list.updateList();
        }
    }

    /**
     * Ends the dialog only when its parent is an AmpedDialog; with any other parent nothing
     * happens.
     */
    void close(){
        Component p=getParent();
        if(p instanceof AmpedDialog)
            ((AmpedDialog)p).end();
    }

    public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        if(src==close){
            playSound(1010);
            close();
        }else if(src==recent || src==favorites){
            playSound(1029);
            list.updateList();
        }
    }

    /**
     * Only text events with ID 532736 from the search box trigger a rebuild, which reuses the
     * stored records without fetching them again; the nested lock on PAINT_LOCK inside
     * buildRoomList works because Java monitors are reentrant.
     */
    public void textValueChanged(TextEvent e){
        Object src=e.getSource();
        if(src==search && e.getID()==532736){
            synchronized(KWTManager.PAINT_LOCK){
                list.buildRoomList();
            }
        }
    }

    class ListHandler{
        Container cnt;
        ScrollPane scroll;
        Container listc;
        int seq;
        /**
         * Current records; buildRoomList sorts this array in place, so its order follows the
         * latest sort.
         */
        PlaybackRecord[] ri=new PlaybackRecord[0];
        ContainerData itemcd;
        float itemh;

        //1:ゲーム   2:IDENTITY   3:部屋名  4:レア度   5:人数  6:ゲーム時間

        SortTab[] sorttab;
        int selectsorttype=0;
        /**
         * Per-tab index into sorttypetable, where 0 means that key is ignored; only tab 0 (set in
         * setContainer) and tabs that have been pressed affect the order.
         */
        int[] sorttype=new int[tabnum];

        /**
         * Must run before updateList, because buildRoomList needs listc, itemcd and itemh; a tab
         * whose named component is absent leaves a null slot in sorttab.
         */
        void setContainer(Container c){
            cnt=c;
            scroll=(ScrollPane)findNamedComponent("scroll",c);
            listc=new Container();
            scroll.setContent(listc);

            itemcd=srt.getLibrary().getPanel("e:listitem");
            itemh=itemcd.bnd.h;

            sorttab=new SortTab[tabnum];
            for(int l=0;l<tabnum;l++)
                if(findNamedComponent(tabname[l],c)!=null)
                    sorttab[l]=new SortTab(l,(Container)findNamedComponent(tabname[l],c));

            // Tab 0 starts highlighted in mode 1 (game id ascending), but its sorthistory entry
            // stays -1 until it is pressed, so its weight is 1.
            sorttab[0].cnt.performMethod("select");
            sorttype[0]=1;
        }

        void updateList(){
            if(m==null)return;
            ArrayList source=recent.isSelected() ? m.getRecentRecords() : m.getFavorites();
            PlaybackRecord[] pr=(PlaybackRecord[])source.toArray(new PlaybackRecord[source.size()]);
            GameRoomInfo[] gri=new GameRoomInfo[pr.length];
            for(int l=0;l<pr.length;l++)
                gri[l]=pr[l].roominfo;
            setList(pr);
        }

        void setList(PlaybackRecord[] records){
            ri=records;
            buildRoomList();
        }

        /**
         * Absent or empty records only clear the rows. Otherwise the records are sorted, every
         * non-null record gets a new ListItem, and only rows whose displayed room name contains
         * the search text are placed; an empty filter keeps all of them.
         */
        void buildRoomList(){
            if(ri==null || ri.length==0){
                listc.clear();
                return;
            }
            PlaybackRecord[] rooms=ri;

            String filter=search.getText();

            Arrays.sort(rooms,new GameRoomComparator(sorttype));

            synchronized(KWTManager.PAINT_LOCK){

                listc.clear();

                Container c=(Container)listc;
                c.bnd.w=itemcd.bnd.w;

                int count=0;

                for(int l=0;l<ri.length;l++){

                    if(ri[l]==null)continue;

                    ListItem li=createListItem(ri[l]);

                    // Matching uses the row's displayed text, which for gametype 1 is the episode
                    // name rather than the stored room name.
                    if(filter==null || filter.equals("")
                       ||li.roomname.getText().indexOf(filter)>=0)
                    {
                        // Rows stack from y=2 at itemh spacing: with itemh 30 and three matches
                        // they sit at 2, 32 and 62, and the content height below becomes 4+90=94.
                        li.cnt.setPosition(0f,2+count*itemh);
                        li.cnt.updateMatrix();
                        listc.add(li.cnt);
                        count++;
                    }
                }

                c.bnd.h=4+itemh*count;
                listc.revalidate();

            }
        }

        ListItem createListItem(PlaybackRecord record){
            ListItem li=new ListItem(srt,itemcd);
            li.setGameRoomInfo(record.roominfo,record);
            return li;
        }
    }

    /**
     * Each active key adds sign(difference) times its mode magnitude times a weight chosen by how
     * recently its tab was pressed; Arrays.sort uses only the sign of the total.
     */
    class GameRoomComparator implements Comparator{

        int[] score;

        /**
         * Turns each tab's mode index into its signed score from sorttypetable; for tab 0, index 3
         * gives 2 and index 4 gives -2.
         */
        GameRoomComparator(int[] type){
            score=new int[tabnum];
            for(int i=0;i<tabnum;i++)
                score[i]=sorttypetable[i][type[i]];
        }

        /**
         * Null records compare equal. Positive scores give game id ascending (abs 1) or descending
         * (abs 2) with sub id ascending, names ascending, and higher grade, larger maxnum and
         * later gametime first; negative scores reverse the sub id order and each single key. The
         * sub id term counts 0.8 of the game id term, and key index 1 is never read.
         */
        public int compare(Object _i0,Object _i1){
            if(_i0==null || _i1==null) return 0;
            GameRoomInfo i0=((PlaybackRecord)_i0).roominfo;
            GameRoomInfo i1=((PlaybackRecord)_i1).roominfo;
            int sc=0;

            //1:ゲーム   2:IDENTITY   3:部屋名  4:レア度   5:人数  6:ゲーム時間

            if(score[0]>0){
                switch(Math.abs(score[0])){
                case 1:
                    sc+=getScore(0,Math.abs(score[0]),i0.gameid-i1.gameid);
                    sc+=getScore(0,Math.abs(score[0]),i0.subid-i1.subid)*0.8f;
                    break;
                case 2:
                    sc+=getScore(0,Math.abs(score[0]),i1.gameid-i0.gameid);
                    sc+=getScore(0,Math.abs(score[0]),i0.subid-i1.subid)*0.8f;
                    break;
                }
            }else if(score[0]<0){
                switch(Math.abs(score[0])){
                case 1:
                    sc+=getScore(0,Math.abs(score[0]),i0.gameid-i1.gameid);
                    sc+=getScore(0,Math.abs(score[0]),i1.subid-i0.subid)*0.8f;
                    break;
                case 2:
                    sc+=getScore(0,Math.abs(score[0]),i1.gameid-i0.gameid);
                    sc+=getScore(0,Math.abs(score[0]),i1.subid-i0.subid)*0.8f;
                    break;
                }
            }

            if(score[2]>0){
                sc+=getScore(2,Math.abs(score[2]),i0.name.compareTo(i1.name));
            }else if(score[2]<0){
                sc+=getScore(2,Math.abs(score[2]),i1.name.compareTo(i0.name));
            }

            if(score[3]>0){
                sc+=getScore(3,Math.abs(score[3]),(i1.grade-i0.grade));
            }else if(score[3]<0){
                sc+=getScore(3,Math.abs(score[3]),(i0.grade-i1.grade));
            }

            if(score[4]>0){
                sc+=getScore(4,Math.abs(score[4]),(i1.maxnum-i0.maxnum));
            }else if(score[4]<0){
                sc+=getScore(4,Math.abs(score[4]),(i0.maxnum-i1.maxnum));
            }

            if(score[5]>0){
                sc+=getScore(5,Math.abs(score[5]),Long.signum(i1.gametime-i0.gametime));
            }else if(score[5]<0){
                sc+=getScore(5,Math.abs(score[5]),Long.signum(i0.gametime-i1.gametime));
            }

            return sc;
        }

        /**
         * Example: if tab 2 was pressed last, its sorthistory is 0, so a name difference adds plus
         * or minus 33554432 and outweighs the lower-ranked keys; a tab never pressed gets weight
         * 1.
         */
        private int getScore(int index,int _score,int i){
            int diff=(i<0)? -1: ((i>0)? 1 : 0);
            return _score*diff*(sorthistory[index]==-1?1:sortscore[sorthistory[index]]);
        }
    }

        static String[] tabname={"toursort","stagesort","namesort","ranksort","numsort","timesort"};
    static final int tabnum=6;
        /**
         * Signed scores per tab and mode index: tab 0 has four active modes, tab 1 has only the
         * inactive 0, and the other tabs have +1 and -1.
         */
        static int[][] sorttypetable={{0,1,-1,2,-2},{0},{0,1,-1},{0,1,-1},{0,1,-1},{0,1,-1}};
        /**
         * Recency rank per tab (0 for the last pressed, -1 for never pressed); it is static, so
         * every dialog instance shares it and it keeps its values when the dialog is opened again.
         */
        static int[] sorthistory={-1,-1,-1,-1,-1,-1};
        static final int[] sortscore={33554432,65536,512,32,8,1};

    /**
     * One list row built from the e:listitem template; it fills the row's figures from a record
     * and starts that playback when pressed.
     */
    public static class ListItem extends MouseAdaptor{
        GameRoomInfo info;
        Container cnt;
        Container parent;

        ImageFigure tour;
        ImageFigure stage;
        RichTextFigure roomname;
        ImageFigure roomgrade;
        TextFigure num;
        TextFigure gametime;

        ListItem(KWTStruct srt,ContainerData cd){
            cnt=cd.createContainer(srt.getLibrary());
            ((Container)cnt).bnd.set(cd.bnd);

            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));

            tour=(ImageFigure)findNamedFigure("tour",cnt);
            stage=(ImageFigure)findNamedFigure("stage",cnt);
            roomname=(RichTextFigure)findNamedFigure("roomname",cnt);
            roomgrade=(ImageFigure)findNamedFigure("roomgrade",cnt);
            num=(TextFigure)findNamedFigure("num",cnt);
            gametime=(TextFigure)findNamedFigure("gametime",cnt);

            cnt.addMouseListener(this);
        }


        PlaybackRecord rec;
        void setGameRoomInfo(GameRoomInfo roominfo,PlaybackRecord record){
            info=roominfo;
            roomname.setText(roominfo.name);
            // Type 8 rows show a fixed player count of 2 and hide the grade icon; type 1 rows
            // replace the room name with the episode indexed by gameid.
            if(info.gametype==8){
                tour.setImageName("$tour/2l.agi");
                stage.setImageName(roominfo.getStageBannerPath());
                num.setText(""+2);
                roomgrade.setVisible(false);
            }else if(info.gametype==1){
                tour.setImageName("$tour/2l.agi");
                stage.setImageName(roominfo.getStageBannerPath());
                num.setText(""+roominfo.members.length);
                RankData.RankGroup g=GameSetting.getSetting().rank.getRankGroup(info.grade);
                roomgrade.setTexture(g.getIconTex());
                roomname.setText(GameSetting.getSetting().getGuardian().episode[roominfo.gameid].name);
            }else{
                tour.setImageName(roominfo.getTournamentLabelPath());
                stage.setImageName(roominfo.getStageBannerPath());
                num.setText(""+roominfo.members.length);
                RankData.RankGroup g=GameSetting.getSetting().rank.getRankGroup(info.grade);
                roomgrade.setTexture(g.getIconTex());
            }

            Calendar cal=ServerTime.getCalendarInstance();
            cal.setTimeInMillis(roominfo.gametime);

            // Formats the time in the server calendar as hours:minutes.seconds, for example
            // 14:05.09 for 14:05:09.
            String s=String.format("%tH:%tM.%tS",cal,cal,cal);
            gametime.setText(s);

            rec=record;
        }

        public void mouseEntered(MouseEvent e){
            cnt.performMethod("mouseenter");
        }
        public void mouseExited(MouseEvent e){
            cnt.performMethod("mouseexit");
        }

        /**
         * Goes on only after a "yes" from the confirmation popup. The non-modal progress popup is
         * centered on screen and is removed both on success, before connectPlayback starts the
         * replay, and on any exception.
         */
        public void mousePressed(MouseEvent e){
            String res=AmpedPopupWindow.smallConfiemPopup("$menu.tourlist.confirm.playback",cnt,1);
            if(!"yes".equals(res)){
                cnt.playSound(1005);
                return;
            }
            cnt.playSound(1004);

            GetAmped2 ga=GetAmped2.getAmped2();
            if(ga==null)return;

            PopupWindow progress=new PopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/progressinfo.kwt"));
            progress.setModal(false);
            Vector2D size=LookAndFeel.getLAF().getSizeDimension();
            progress.p.setPosition(size.x*0.5f,size.y*0.5f);
            progress.updateMatrix();
            progress.setText("text","$menu.tourlist.info.playbackloading");
            progress.show(cnt.getKWTManager());

            try{
                // The playback data is requested by ssid in every case but is uncompressed only
                // when the row carries no record.
                byte[] data=(byte[])ga.command("get_playbackdata",Integer.valueOf(info.ssid));
                PlaybackRecord record=(rec!=null ? rec : (PlaybackRecord)RaldelinUtil.uncompress(data));

                SkinManager sman=SkinManager.getManager();
                // Each player with a nonzero skin that the SkinManager lacks is fetched with its
                // own request, and the first returned blob completes that skin; a null or empty
                // reply leaves the skin missing.
                ArrayList missing=new ArrayList();
                for(int l=0;l<record.players.length;l++)
                    if(record.players[l].skin!=0 && sman.getSkin(record.players[l].skin)==null)
                        missing.add(record.players[l]);

                if(missing.size()>0){
                    for(int l=0;l<missing.size();l++){
                        UserInfo ui=(UserInfo)missing.get(l);
                        byte[][] skins=(byte[][])ga.command("get_skin",new int[]{ui.skin});
                        if(skins!=null && skins.length>0){
                            sman.complete(ui.skin,skins[0]);
                        }
                    }
                }

                synchronized(KWTManager.PAINT_LOCK){
                    progress.disappear();
                }
                ga.connectPlayback(record);
            }catch(Exception ex){
                ex.printStackTrace();
                synchronized(KWTManager.PAINT_LOCK){
                    progress.disappear();
                }
            }
        }

    }

    public class SortTab extends MouseAdaptor{
        int id;
        Container cnt;

        SortTab(int i,Container c){
            id=i;
            cnt=c;
            cnt.addMouseListener(this);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
        }

        public void mouseEntered(MouseEvent e){
            if(list.selectsorttype!=id){
                cnt.performMethod("select");
            }
        }
        public void mouseExited(MouseEvent e){
            if(list.selectsorttype!=id){
                cnt.performMethod("deselect");
            }
        }
        public void mousePressed(MouseEvent e){
            list.sorttab[list.selectsorttype].cnt.performMethod("deselect");

            //sort type changed
            boolean changesorttype=(list.selectsorttype!=id);

            if(changesorttype){
                // Recency update example: with history {0,-1,1,-1,-1,-1}, pressing tab 2 (rank 1)
                // moves tab 0 to rank 1 and tab 2 to rank 0; a tab pressed for the first time
                // instead pushes every ranked tab down one.
                if(sorthistory[id]==-1){
                    sorthistory[id]=0;
                    for(int i=0;i<sorthistory.length;i++)
                        if(i!=id && sorthistory[i]!=-1)sorthistory[i]++;
                }else{
                    for(int i=0;i<sorthistory.length;i++)
                        if(i!=id && sorthistory[i]!=-1 && sorthistory[i]<=sorthistory[id])sorthistory[i]++;
                    sorthistory[id]=0;
                }
            }

            // Modifier bit 0x40 steps the mode forward, wrapping to 1, and 0x80 steps it back,
            // wrapping to the last mode, so index 0 is skipped in both directions.
            if((e.getModifiers()&0x40)!=0){
                list.sorttype[id]++;
                if(list.sorttype[id]>=sorttypetable[id].length)list.sorttype[id]=1;
            }else if((e.getModifiers()&0x80)!=0){
                list.sorttype[id]--;
                if(list.sorttype[id]<=0)list.sorttype[id]=sorttypetable[id].length-1;
            }

            // Switching to a different tab always restarts at mode 1 and overrides any modifier
            // step.
            if(changesorttype)
                list.sorttype[id]=1;

            list.selectsorttype=id;
            list.buildRoomList();
        }
    }

}
