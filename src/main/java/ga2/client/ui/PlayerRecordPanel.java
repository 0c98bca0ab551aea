/*
 * Builds a player-record menu panel from a KWT layout with a score bar, weekly-ranking rows and
 * one scrolling list. A setting picks the list: either the quests the user is working on or style
 * and game records. setUserData must run after construction; it clones the user data, keeps a
 * snapshot of the quest data, fills the list and asks the server for weekly progress, which
 * arrives later. closing compares the working quest data with the snapshot and writes any change
 * back. Inner classes build quest rows, a quest-detail popup with item strips, and turn
 * percentages or ranking states into container frames.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.EventItem;
import ga2.data.ItemFilter;
import ga2.data.NPCInfo;
import ga2.data.QuestData;
import ga2.data.RankingSetting;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.data.net.WeeklyRanking;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ScoreProgressPanel2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

import tool.ComponentList;

public class PlayerRecordPanel extends Container implements StageMenuHandler.Menu{
    /**
     * Layout structure for the menu; its library also supplies every panel template the inner
     * classes build.
     */
    KWTStruct srt;
    StageConnector con;

    UserData ud;
    UserQuest quest; //変更後のクエストデータ
    UserQuest backup;     //もともと（変更前の）クエストデータ
    ScoreProgressPanel2 sp;
    Container rec;
    ScrollPane scroll;
    QuestList questlist;
    ComponentList recordlist;
    /**
     * Holds up to 15 ranking rows; an entry stays null when the layout has no matching "wrankN"
     * container, so every loop over it checks for null.
     */
    WeeklyProgress[] wrank;

    public PlayerRecordPanel(){
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playerrecord.kwt");
        setStruct(this.srt);
        
        // The panel takes its bounds from the layout instead of computing them.
        bnd.set(srt.bnd);
        
        sp = (ScoreProgressPanel2)findNamedComponent("score", this);
        
        rec = (Container)findNamedComponent("rec", this);
        rec.addActionListener(this);
        
        scroll = (ScrollPane)findNamedComponent("scroll", this);
        
        // Only one of recordlist or questlist is created and the other stays null, so later code
        // branches on this same setting to pick which list to use.
        if(GameSetting.getSetting().questmenutabenabled){
            Container ql = (Container)findNamedComponent("questtitle", this);
            ql.setVisible(false);
            recordlist = new ComponentList();
            scroll.setContent(recordlist);
        }
        else{
            questlist = new QuestList();
            scroll.setContent(questlist);
        }

        // The slot index doubles as the ranking type, so slot i reads the name of weekly ranking i
        // and later matches server entries whose type equals i.
        wrank = new WeeklyProgress[15];
        for(int i = 0; i < wrank.length; i++){
            Container c = (Container)findNamedComponent("wrank" + i, this);
            if(c != null){
                wrank[i] = new WeeklyProgress();
                wrank[i].setContainer(i, c);
                // Shows the default ranking state until the server reply calls set again with real
                // data.
                wrank[i].set(null);
            }
        }
    }

    public void setStageConnector(StageConnector con){
        this.con = con;
    }
    
    public void setUserData(UserData ud){
        // Works on a clone of the argument, and later edits go to that clone's quest data.
        this.ud = (UserData)ud.clone();
	this.quest = this.ud.quest;
	// A missing quest object is replaced by an empty one so the quest list and closing always have
	// something to read; it is not stored back into this.ud.
	if(quest == null) quest = new UserQuest();
	// Snapshot that closing compares against to decide whether anything must be written back.
	this.backup = (UserQuest)quest.clone();
        // The score comes from the argument rather than the clone, truncated to int.
        sp.set((int)ud.info.score);

        if(GameSetting.getSetting().questmenutabenabled)
            this.setUserUserRecord(this.ud, this.ud.rec);
        else
            questlist.updateList();
        
        GetAmped2 amped = GetAmped2.getAmped2();
        if(amped != null){
            // Runs when the one-way command returns; each ranking row scans the returned array for
            // its own type, so rows with no matching entry fall back to the default ranking.
            Terminal.OnewayHandler handler = new Terminal.OnewayHandler(){
                    public void handleOnewayReturn(int cmd, Object result){
                        WeeklyRanking[] wr = (WeeklyRanking[])result;
                        System.out.println("WRANK handleOnewayReturn " + result);
                        
                        for(int i = 0; i < wr.length; i++)
                            System.out.println("WR[" + i + "] " + wr[i].type + " " + wr[i].score + " " + wr[i].rank);

                        // The figures are changed while holding the paint lock, the same lock
                        // updateList takes, so painting never sees a half-updated row.
                        synchronized(KWTManager.PAINT_LOCK){
                            for(int i = 0; i < wrank.length; i++){
                                if(wrank[i] != null)
                                    wrank[i].set(wr);
                            }
                        }
                    }
                };
            // The request carries no argument; the result only reaches the panel through the
            // handler above.
            amped.onewayCommand(handler, "get_myprogress", null);
        }
    }

    /**
     * Appends to recordlist a style header, one row per shown style group, a game header, a total
     * row and one row per game mode, then revalidates. recordlist exists only when the quest tab
     * setting is on.
     */
    public void setUserUserRecord(UserData ud, UserRecords rec){
        Library lib = srt.getLibrary();
        Container header =
            lib.getPanel("e:styleheader").createContainer(lib);
        recordlist.addList(header, (int)header.bnd.h);

        UserRecords.Record r;

        StyleData.Group[] styleGroups = GameSetting.getSetting().stylegroup;
        int srecnum = 0;
        // With user data, a style group is listed when the user owns a non-private kind-0 item of
        // that group, and a missing record becomes an empty one. Without it, only groups that have
        // a record and are not private are listed.
        if(this.ud != null){
            UserItems.Item[] its = this.ud.items.getList
                (new ItemFilter.And(new ItemFilter.Kind(0),
                         ItemFilter.Privately.not()));
            for(int i = 0; i < styleGroups.length; i++){
                if(styleGroups[i] == null) continue;
                if(!UserRecordsDialog.hasStyleGroup(i, its)) continue;
                r = (UserRecords.Record)rec.stylerec.get(i);
                if(r == null) r = new UserRecords.Record();
                // srecnum counts only rows actually added, so row numbering has no gaps when
                // groups are skipped.
                UserRecordsDialog.StyleRecord sr = new UserRecordsDialog.StyleRecord
                    (srt, styleGroups[i], r, srecnum++);
                this.recordlist.addList(sr, (int)sr.bnd.h);
            }
        }
        else{
            for(int i = 0; i < styleGroups.length; i++){
                r = (UserRecords.Record)rec.stylerec.get(i);
                if(styleGroups[i] == null || r == null) continue;
                if(UserRecordsDialog.isPrivatelyGroup(i)) continue;
                UserRecordsDialog.StyleRecord sr = new UserRecordsDialog.StyleRecord
                    (srt, styleGroups[i], r, srecnum++);
                this.recordlist.addList(sr, (int)sr.bnd.h);
            }
        }

        header = lib.getPanel("e:gameheader").createContainer(lib);
        this.recordlist.addList(header, (int)header.bnd.h);

        // The total record is row 0 with type 0, so the per-mode rows below number from 1.
        UserRecordsDialog.GameRecord gr =
            new UserRecordsDialog.GameRecord(srt, 0, rec.totalrec, 0);
        this.recordlist.addList(gr, (int)gr.bnd.h);

        int grecnum = 1;
        
        GameSetting set = GameSetting.getSetting();
        
        // Four mode types are always listed; duel adds one and dogfight adds two. With both on,
        // size is 7 and the order is 1, 2, 10, 11, 3, 4, 5; with neither, size is 4 and the order
        // is 1, 2, 3, 4. The fills below use exactly size slots.
        int size = 4;
        if(set.duelenabled)
            size++;
        if(set.dogfightenabled)
            size += 2;
        byte[] rtype = new byte[size];

        int idx = 0;
        rtype[idx++] = 1;
        rtype[idx++] = 2;

        if(set.dogfightenabled){
            rtype[idx++] = 10;
            rtype[idx++] = 11;
        }
        
        rtype[idx++] = 3;
        rtype[idx++] = 4;

        if(set.duelenabled)
            rtype[idx++] = 5;
        
        // A missing record becomes an empty one, so every mode type in rtype always gets a row.
        for(int i = 0; i < rtype.length; i++){
            r = (UserRecords.Record)rec.gamerec.get(rtype[i]);
            if(r == null) r = new UserRecords.Record();
            UserRecordsDialog.GameRecord grec = new UserRecordsDialog.GameRecord
                (srt, rtype[i], r, grecnum++);
            this.recordlist.addList(grec, (int)grec.bnd.h);
        }
                
        this.recordlist.revalidate();
    }
    
    void setQuestPreview(int n, UserItems.Item it){
    }

    public void showing(){
    }

    /**
     * Writes the quest data back only when it differs from the snapshot taken in setUserData.
     */
    public void closing() throws Exception{
        if(this.backup.equals(this.quest))
            return;

        // クエスト情報がかわっていたら更新する
        GetAmped2 amped = GetAmped2.getAmped2();
        if(amped != null){
            // The client sends the working quest data with the "write_mydata" command, feeds the
            // reply to updateUserData, then reloads the quest data from the client as a clone; the
            // snapshot is not refreshed.
            amped.updateUserData(amped.command("write_mydata", quest));
            this.quest = (UserQuest)amped.getUserQuest().clone();
        }
        else if(this.con != null){
            this.con.updateUserData(this.quest);
        }

        // The event carrying the quest data is sent through the stage connector whenever one is
        // set, whichever path saved the data above.
        if(this.con != null){
            con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),
                                                    110, quest));
        }
    }

    /**
     * Only actions from the "rec" container react; the dialog reads the connector's user data, not
     * this.ud, so a connector must be set before this runs.
     */
    public void actionPerformed(ActionEvent e){
        Object src = e.getSource();
        e.getActionCommand();
        if(src == rec)
            UserRecordsDialog.show(con.getUserData(), this.getKWTManager());
    }
    
    /**
     * Drives one weekly-ranking row: three text figures plus a container whose frame shows the
     * state. type is the slot index.
     */
    class WeeklyProgress{
        Container cnt;
        int type;
        TextFigure name;
        TextFigure score;
        TextFigure rank;

        /**
         * The name comes from the weekly ranking settings at index type, so those settings need an
         * entry for every slot the layout contains.
         */
        void setContainer(int type, Container cnt){
            this.type = type;
            this.cnt = cnt;
            name =(TextFigure) findNamedFigure("name", this.cnt);
            score = (TextFigure)findNamedFigure("score", this.cnt);
            rank = (TextFigure)findNamedFigure("rank", this.cnt);
            RankingSetting rs = GameSetting.getSetting().ranking;
            this.name.setText(rs.weekly[type].name);
        }
        
        /**
         * Uses the first entry whose type matches, or a default entry when none does. Frame 0
         * means not joined, 1 means scored but unranked, 2 means ranked.
         */
        void set(WeeklyRanking[] ranks){
            WeeklyRanking wr = null;
            if(ranks != null)
                for(int j = 0; j < ranks.length; j++)
                    if(ranks[j].type == type){
                        wr = ranks[j];
                        break;
                    }
            if(wr == null) wr = new WeeklyRanking();
            
            if(wr.rank == -1){ //未ランク
                if(wr.score == 0){ //未ランクスコア0 -> まだ参加していない
                    score.setText("----");
                    rank.setText("----");
                    this.cnt.skipFrameTo(0);
                }
                else{ //未ランクスコアnz -> 参加はしているがランク外
                    score.setText(RaldelinUtil.getScoreString(wr.score));
                    rank.setText(GameSetting.getSetting().getLocalText("$menu.gameinfo.unranked"));
                    this.cnt.skipFrameTo(1);
                }
            }
            else{ //ランク内
                score.setText(RaldelinUtil.getScoreString(wr.score));
                // The rank is zero-based, so rank 0 is shown as "1" followed by the localized rank
                // suffix.
                rank.setText((wr.rank+1) + GameSetting.getSetting().getLocalText("$menu.gameinfo.rank"));
                this.cnt.skipFrameTo(2);
            }
        }
    }

    /**
     * Stacks quest rows vertically: row n goes at y = 2 + n times the template height. With a
     * 40-high template, the third row (curs 2) sits at y 82, and three rows give a preferred
     * height of 3*40+4 = 124.
     */
    class QuestList extends Container{ // スクロールするクエストリスト
        ContainerData mcd;
        int curs;
        ArrayList items = new ArrayList();

        QuestList(){
            mcd = srt.getLibrary().getPanel("e:listitem");
            setRect(0, 0, 1000, 100);
        }

        /**
         * Resetting curs makes the next added row start again at the top.
         */
        public void clear(){
            super.clear();
            this.curs = 0;
        }
        
        QuestItem addQuest(UserQuest.Challenging ch){
            QuestItem ii = new QuestItem(mcd);
            ii.setQuest(ch);
            ii.p.x = 2;
            ii.p.y = 2 + this.curs * mcd.bnd.h;
            ii.updateMatrix();
            add(ii);

            this.curs++;
            return ii;
        }

        /**
         * Rebuilds every row from the working quest data while holding the paint lock, so the list
         * always reflects the current quest.challenging contents.
         */
        void updateList(){
            synchronized(KWTManager.PAINT_LOCK){
                clear();
                this.items.clear();

                for(int i = 0; i < quest.challenging.size(); i++)
                    addQuest((UserQuest.Challenging)quest.challenging.get(i));
                revalidate();
            }
        }
        
        public Vector2D getPreferredSize(Vector2D buf){
            buf.x = bnd.w;
            buf.y = this.curs * mcd.bnd.h + 4;
            return buf;
        }
    }

    /**
     * One clickable quest row showing name, presenter, a progress bar and a "new" mark. basef is
     * the base frame for its hover states.
     */
    class QuestItem extends Container{ // QuestList用アイテム
        UserQuest.Challenging ch;
        QuestData qd;
        NPCInfo npc;
        int basef;
        TextFigure questname, presenter;
        QuestProgress progress;
        Container newmark;

        QuestItem(ContainerData mcd){
            setContainerData(mcd, srt.getLibrary());
            bnd.set(mcd.bnd);
            questname = (TextFigure)findNamedFigure("questname", this);
            presenter = (TextFigure)findNamedFigure("presenter", this);
            progress = new QuestProgress();
            progress.setContainer((Container)findNamedComponent("progress", this));
            newmark = (Container)findNamedComponent("new", this);
            setCursor(KWTManager.getLibrary().getCursor("finger"));
        }

        void setQuest(UserQuest.Challenging ch){
            GameSetting set = GameSetting.getSetting();
            this.ch = ch;
            this.qd = ch.getQuestData();
            this.npc = set.getNPCInfo(qd.presenter);
            this.questname.setText(qd.name);
            this.questname.reduceStrWidth();
            
            this.presenter.setText(this.npc.name);

            // A type-15 quest with the rankup setting on shows the rankup quest's percentage, or 0
            // when the user has none; every other quest asks its quest data for progress.
            if(qd.type == 15 && set.rankupquestsettingenabled){
                QuestData.RankupQuestData rd = set.getRankupQuest(ud);
                progress.setRate(rd != null ? rd.getPercentage(ud) : 0);
            }
            else
                progress.setRate(ch.getQuestData().getProgress(ud, ch));

            // The new mark shows only when quest popups are enabled and the quest is not yet
            // checked.
            newmark.setVisible(set.questpopupenabled && !this.ch.checked);
        }
        
        public boolean isControllerTarget(){
            return true;
        }

        /**
         * Event 501 opens the detail popup, 506 plays sound 1002 and moves to frame basef+1, and
         * 507 returns to frame basef. Every event is still passed to the superclass.
         */
        public boolean processMouseEvent(MouseEvent e){
            switch(e.getID()){
                case 501:
                {
                    QuestInfo qi = new QuestInfo(ch);
                    KWTManager m = getKWTManager();
                    Vector2D v = LookAndFeel.getLAF().getSizeDimension();
                    // The popup moves from the mouse position toward half the screen size; an 800
                    // by 600 size gives a target of 400, 300.
                    qi.setMotion(m.getMousePosition(null, new Vector2D()),
                                 new Vector2D((int)(v.x * 0.5f), (int)(v.y * 0.5f)));
                    qi.show(m);
                }
                break;
                case 506:
                    playSound(1002);
                    skipFrameTo(this.basef + 1);
                    break;
                case 507:
                    skipFrameTo(this.basef + 0);
                    break;
                default:
                    break;
            }
            return super.processMouseEvent(e);
        }
    }

    /**
     * Popup with the details of one quest: texts, NPC preview, progress, remaining time, an
     * optional boost-ticket note, and required and reward items.
     */
    class QuestInfo extends AmpedPopupWindow{
        TextFigure questname, presenter, location, remain;
        RichTextFigure desc;
        CharaPreviewPanel preview;
        QuestProgress progress;
        Container[] reqitem;
	Container c_ticket;
        ReqItemList reqitemlist;
        ReqItemList rewarditemlist;
        RichTextFigure rewardmsg;
        ScrollPane rewardscroll;
        
        QuestInfo(UserQuest.Challenging ch){
            // The "e:questinfo2" template is used when the quest has preview presents or is type
            // 15; otherwise "e:questinfo" is used.
            super(srt.getLibrary().getPanel(ch.getQuestData().presentview != null ||
                                            ch.getQuestData().type == 15 ? "e:questinfo2" : "e:questinfo"),
                  srt.getLibrary());
            GameSetting set = GameSetting.getSetting();
            
            this.questname = (TextFigure)findNamedFigure("questname", this);
            this.presenter = (TextFigure)findNamedFigure("presenter", this);
            this.location = (TextFigure)findNamedFigure("location", this);
            this.remain = (TextFigure)findNamedFigure("remain", this);
            this.desc = (RichTextFigure)findNamedFigure("desc", this);
            this.preview = (CharaPreviewPanel)findNamedComponent("preview", this);

            this.progress = new QuestProgress();
            this.progress.setContainer((Container)findNamedComponent("progress", this));
	    this.c_ticket = (Container)findNamedComponent("c_ticket", this);
            this.rewardmsg = (RichTextFigure)findNamedFigure("rewardmsg", this);
            this.rewardscroll = (ScrollPane)findNamedComponent("rewardscroll", this);

            QuestData qd = ch.getQuestData();
	    
            this.questname.setText(qd.name);
            this.questname.reduceStrWidth();
            NPCInfo npc = set.getNPCInfo(qd.presenter);
            this.presenter.setText(npc.name);
            this.location.setText(qd.location);

            if(this.rewardmsg != null)
                this.rewardmsg.setText(qd.rewardtext);
            // The reward strip is filled only when the template has a reward scroll; without one,
            // only the progress rate is set.
            if(this.rewardscroll != null){
                this.rewarditemlist = new ReqItemList();
                this.rewardscroll.setContent(this.rewarditemlist);

                // With the rankup setting on, a type-15 quest with a rankup quest lists that
                // rankup event's presents and its percentage; otherwise preview presents are
                // listed if any.
                if(set.rankupquestsettingenabled){
                    QuestData.RankupQuestData rd = set.getRankupQuest(ud);
                    if(qd.type == 15 && rd != null){
                        UserItems.Item[] item = set.getEventPresent(rd.eventid);
                        for(int i = 0; i < item.length; i++){
                            // An offset of -2 pulls each next item 2 pixels back, so icons overlap
                            // slightly. With 50-wide items they land at x 0, 48 and 96.
                            this.rewarditemlist.offset = -2;
                            this.rewarditemlist.addRewardItem(item[i]);
                        }
                        progress.setRate(rd.getPercentage(ud));
                    }
                    else if(qd.presentview != null){
                        for(int i = 0; i < qd.presentview.length; i++){
                            this.rewarditemlist.offset = -2;
                            this.rewarditemlist.addRewardItem(qd.presentview[i]);
                        }
                        progress.setRate(ch.getQuestData().getProgress(ud, ch));
                    }
                    else
                        progress.setRate(ch.getQuestData().getProgress(ud, ch));
                }
                else{
                    // Without the rankup setting, the next reward rank, when there is one (not
                    // -1), picks the present set rank+149; otherwise preview presents are listed.
                    int rewardrank = qd.getNextRewardRank(ud);
                    if(rewardrank != -1){
                        UserItems.Item[] item = set.getEventPresent(rewardrank + 149, 0);
                        for(int i = 0; i < item.length; i++){
                            this.rewarditemlist.offset = -2;
                            this.rewarditemlist.addRewardItem(item[i]);
                        }
                    }
                    else if(qd.presentview != null){
                        for(int i = 0; i < qd.presentview.length; i++){
                            this.rewarditemlist.offset = -2;
                            this.rewarditemlist.addRewardItem(qd.presentview[i]);
                        }
                    }
                    progress.setRate(ch.getQuestData().getProgress(ud, ch));
                }

                this.rewarditemlist.revalidate();
            }
            else
                progress.setRate(ch.getQuestData().getProgress(ud, ch));
            
            long limit = ch.getTimeLiumit(qd.fail);
            String remlabel;
	    // A 10-character end string is split into parts of 4, 2, 2 and 2 characters and put into
	    // the localized "%s/%s/%s %s:00" pattern. Otherwise a term text is shown, then the
	    // no-limit text when fail is 0, and last the limit as limit/60 and limit%60, so 125 gives
	    // 2 and 5.
	    if(qd.sDay != null && qd.eDay != null && qd.eDay.length() == 10)
		remlabel = String.format(set.getLocalText("%s/%s/%s %s:00"),
                                         qd.eDay.substring(0, 4),
                                         qd.eDay.substring(4, 6),
                                         qd.eDay.substring(6, 8),
                                         qd.eDay.substring(8, 10));

            else if(qd.term != null)
                remlabel = qd.term;
            else if(qd.fail == 0) {
                remlabel = set.getLocalText("$menu.quest.label.timelimit.none.desc");
            }
            else
                remlabel = String.format(set.getLocalText("$menu.quest.label.timelimit.desc"),
                                         (int)(limit/60.0), (int)(limit%60));
            this.remain.setText(remlabel);
            this.remain.reduceStrWidth();

	    // The ticket note shows only when event item 36 exists, is not private, and this quest
	    // drops event items; otherwise its container is hidden.
	    if(isEnableBoostTicket() && QuestData.isEventItemDrop(ch.quest)) {
                ((TextFigure)findNamedFigure("desc", this.c_ticket)).reduceStrWidth();
		this.c_ticket.performMethod("show");
	    }else
		this.c_ticket.setVisible(false);
	    
            this.desc.setText(qd.desc);
            this.preview.setNPCID(qd.presenter);

            Container list = (Container)findNamedComponent("list", this);

            Object arg;
	    // A type-14 argument is an array of rows whose first element is itself an item array, and
	    // these are flattened into one list. A type-9 argument keeps only its second element.
	    if(qd.type == 14){
		ArrayList ar = new ArrayList();
		Object[][] a = (Object[][])qd.arg;
		for(int i = 0; i < a.length; i++){
		    Object[] a2 = (Object[])a[i][0];
		    for(int j = 0; j < a2.length; j++)
			ar.add(a2[j]);
		}
		arg = ar.toArray();
	    }
            else if(qd.type == 9)
                arg = ((Object[])qd.arg)[1];
            else
		arg = qd.arg;
		
            int num = RaldelinUtil.argc(arg);
            // Four or more items, with the first one an item, switch the list to frame 2 with a
            // scrolling strip of ReqItem rows; anything else uses frame 1 with three fixed slots.
            if(num >= 4 && RaldelinUtil.argv(arg, 0) instanceof UserItems.Item){
                list.skipFrameTo(2);
                Container type2 = (Container)findNamedComponent("type2", list);
                ScrollPane scroll = (ScrollPane)findNamedComponent("scroll", type2);
                this.reqitemlist = new ReqItemList();
                scroll.setContent(this.reqitemlist);
                for(int i = 0; i < num; i++){
                    this.reqitemlist.offset = -2;
                    UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
                    this.reqitemlist.addReqItem(it, qd);
                }
                this.reqitemlist.revalidate();
            }
            else{
                list.skipFrameTo(1);
                Container type1 = (Container)findNamedComponent("type1", list);
                this.reqitem = new Container[3];
                for(int i = 0; i < 3; i++)
                    this.reqitem[i] = (Container)findNamedComponent("reqitem" + i, type1);

		// Types 4, 7, 8 and 9 fill the first num fixed slots and hide the rest; at most three
		// entries fit here. Owning 2 of 5 shows "2/5" and keeps frame 0, while owning 5 moves the
		// slot to frame 1.
		if(qd.type == 4 || qd.type == 7 || qd.type == 9 || qd.type == 8){
		    for(int i = 0; i < num; i++){
			ItemIconBoard2 b = (ItemIconBoard2)findNamedComponent("icon", this.reqitem[i]);
			UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
			b.showNumber(false);
			b.setItems(new UserItems.Item[]{new UserItems.Item(it.kind, it.id)});
			b.bnd.set(this.reqitem[i].bnd);
			b.setBalloonHelp(true);
			b.setMouseAccessible(true);
			// Quests with both start and end days set show no count.
			if(qd.sDay != null && qd.eDay != null)
			    this.reqitem[i].setText("num", "");
			else{
			    UserItems.Item ui = ud.items.getItem(it.kind, it.id);
			    if(it.hasNumber()){
				this.reqitem[i].setText("num", (ui == null ? 0 : ui.num) + "/" + it.num);
				if(ui != null && ui.num >= it.num)
				    this.reqitem[i].skipFrameTo(1);
			    }
			    else{
				this.reqitem[i].setText("num", (ui == null ? 0 : 1) + "/1");
				if(ui != null)
				    this.reqitem[i].skipFrameTo(1);
			    }
			}
		    }
                    for(int i = num; i < 3; i++)
                        this.reqitem[i].setVisible(false);
		}
		else if(qd.type == 14){
		    for(int i = 0; i < num; i++){
			ItemIconBoard2 b = (ItemIconBoard2)findNamedComponent("icon", this.reqitem[i]);
			UserItems.Item it = (UserItems.Item)RaldelinUtil.argv(arg, i);
			b.showNumber(false);
			b.setItems(new UserItems.Item[]{new UserItems.Item(it.kind, it.id)});
			b.bnd.set(this.reqitem[i].bnd);
			b.setBalloonHelp(true);
			b.setMouseAccessible(true);
			if(qd.sDay != null && qd.eDay != null)
			    this.reqitem[i].setText("num", "");
			else{
			    UserItems.Item ui = ud.items.getItem(it.kind, it.id);
			    if(it.hasNumber()){
				this.reqitem[i].setText("num", (ui == null ? 0 : ui.num) + "/" + it.num);
				if(ui != null && ui.num >= it.num)
				    this.reqitem[i].skipFrameTo(1);
			    }
			    else{
				this.reqitem[i].setText("num", (ui == null ? 0 : 1) + "/1");
				if(ui != null)
				    this.reqitem[i].skipFrameTo(1);
			    }
			}
		    }
                    for(int i = num; i < 3; i++)
                        this.reqitem[i].setVisible(false);
		}
		else {
		    list.skipFrameTo(0);
		}
            }
        }

	/**
	 * The ticket counts as enabled only when event item 36 exists and is not private.
	 */
	private boolean isEnableBoostTicket() {
	    EventItem ei = GameSetting.getSetting().getEventItem(36);
	    if(ei == null || ei.isPrivately())
		return false;

	    return true;
	}

    }

    /**
     * Lays items out left to right: curs is the x of the next item and grows by each width plus
     * offset, and the preferred width is the final curs.
     */
    class ReqItemList extends Container{
        int curs;
        int offset = 0;

        public void clear(){
            super.clear();
            this.curs = 0;
        }
        
        public ReqItem addReqItem(UserItems.Item it, QuestData qd){
            ReqItem reqitem = new ReqItem(it, qd);

            reqitem.p.x = this.curs;
            reqitem.updateMatrix();
            add(reqitem);
            
            this.curs += reqitem.bnd.w + this.offset;
            return reqitem;
        }

        public RewardItem addRewardItem(UserItems.Item it){
            RewardItem rewarditem = new RewardItem(it);

            rewarditem.p.x = this.curs;
            rewarditem.updateMatrix();
            add(rewarditem);
            
            this.curs += rewarditem.bnd.w + this.offset;
            return rewarditem;
        }

        public Vector2D getPreferredSize(Vector2D buf){
            buf.x = this.curs;
            buf.y = bnd.h;
            return buf;
        }
    }

    /**
     * One required-item cell whose icon shows only the item's kind and id, with an owned/needed
     * count.
     */
    public class ReqItem extends Container{
        ReqItem(UserItems.Item it, QuestData qd){
            ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);

            ItemIconBoard2 iconBoard = (ItemIconBoard2)findNamedComponent("icon", this);
            iconBoard.setItems(new UserItems.Item[]{new UserItems.Item(it.kind, it.id)});
            iconBoard.showNumber(false);
            iconBoard.setBalloonHelp(true);

            if(qd.sDay != null && qd.eDay != null)
                this.setText("num", "");
            else{
                // A required count of 0 leaves the count text blank and stops before looking up
                // what the user owns.
                if(it.num == 0){
                    this.setText("num", "");
                    return;
                }

                UserItems.Item ui = ud.items.getItem(it.kind, it.id);
                if(it.hasNumber()){
                    this.setText("num", (ui == null ? 0 : ui.num) + "/" + it.num);
                    if(ui != null && ui.num >= it.num)
                        this.skipFrameTo(1);
                }
                else{
                    // Items without a count show "0/1" or "1/1" depending only on whether the user
                    // owns one.
                    this.setText("num", (ui == null ? 0 : 1) + "/1");
                    if(ui != null)
                        this.skipFrameTo(1);
                }
            }
        }
    }

    /**
     * One reward cell that hands the item itself to the icon with its number shown, and leaves the
     * count text blank.
     */
    public class RewardItem extends Container{
        RewardItem(UserItems.Item it){
            ContainerData cd = srt.getLibrary().getPanel("e:reqitem");
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);

            ItemIconBoard2 iconBoard = (ItemIconBoard2)findNamedComponent("icon", this);
            iconBoard.setItems(new UserItems.Item[]{it});
            iconBoard.showNumber(true);
            iconBoard.setBalloonHelp(true);

            this.setText("num", "");
        }
    }

    /**
     * Maps a progress value onto the frames of a progress container. -2 and -1 are special states,
     * 100 or more means complete, and 0 shows "0%".
     */
    class QuestProgress{
        Container cnt;
        TextFigure rate;

        void setContainer(Container cnt){
            this.cnt = cnt;
            rate = (TextFigure)findNamedFigure("rate", this.cnt);
        }
        
        void setRate(int r){
            if(r == -2)
                this.cnt.skipFrameTo(14);
            else if(r == -1)
                this.cnt.skipFrameTo(13);
            else if(r >= 100)
                this.cnt.skipFrameTo(12);
            else if(r == 0){
                this.rate.setText("0%");
                this.cnt.skipFrameTo(0);
            }
            else{
                this.rate.setText(r + "%");
                // Values 1 to 99 map to frame 1 + r/10, passed as a float, so 45 gives 5.5 and 99
                // gives 10.9, which stays below the complete frame 12.
                this.cnt.skipFrameTo(1 + (r * 0.01f) * 10);
            }
        }
    }
}
