package ga2.client;

import ga2.client.ui.AcceptMenuPanel;
import ga2.client.ui.AmpedRootPanel;
import ga2.client.ui.AutoMatchInfoWindow;
import ga2.client.ui.DuelBattlePanel;
import ga2.client.ui.TradeWindow;
import ga2.client.ui.WorldMapScene;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserRank;
import ga2.data.UserRelations;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.RotenChatLog;
import ga2.stage.ui.StagePanel;
import java.util.ArrayList;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class GetAmped2 {
    protected static GetAmped2 ga2_2;

    KWTManager kwt;
    AmpedRootPanel root;
    protected StageConnector stagecon; //現在のステージコネクタ
    protected StageConnector.Remote orgstagecon;
    Container modalcnt; //表示中のモーダルウィンドウ
    
    protected final Object chlock = new Object();
    protected volatile int entryid;
    protected volatile int constate;

    protected UserData userdata;
    ArrayList friends = new ArrayList(); //友達リストに入ってるUserInfo
    ArrayList blacklists = new ArrayList(); //ブラックリストに入っているUserInfo
    volatile ChatMessageList chatlist = new ChatMessageList();
    /**
     * Keyed by useridhash and filled for friends and blacklisted players.
     */
    Inttable checkedeid = new Inttable();//useridhashごとのentryid

    /**
     * -1 goes with having no stage connector, as set when shutting down.
     */
    protected int stagessid = -1;
    
    public class ExitRoomListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            if("exit".equals(e.getActionCommand())){
                try {
                    // Modifiers of -1 are passed to exitGameRoom as true. If leaving the room
                    // fails, the handler stops and does not go back to the lounge.
                    exitGameRoom(e.getModifiers() == -1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                // The channel mask is set before connecting to the home lounge. If that connect
                // fails, the world map is shown instead.
                setChannelUpdateMask(3);
                try {
                    connectHomeLounge();
                    StageConnector sc = ga2_2.getStageConnector();
                    if(sc != null)
                        sc.getContainer().addActionListener(
                            new WorldMapScene.ExitRoomListener() );
                } catch (Exception ex){
                    ex.printStackTrace();
                    System.err.println("YABA- " + this);
                    showWorldMap();
                }
            }
        }
    }

    public void friendInvited(Object arg){
        if(!replyAbleCheck(RaldelinUtil.argi(arg,0)))return;
        // Layer 7 of the root holds the accept menu. If any other component is there, the invite
        // is dropped.
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-10, arg);
        }
    }

    /**
     * The rank progress call with kind 2 runs on both paths after the friend list changes, and its
     * updated items are saved only when progress reports true.
     */
    public void friendAccepted(Object arg){
        UserData ud = getUserData();
        if(arg instanceof UserRelations){
            UserRelations newRelations = (UserRelations)arg;
            UserRelations relations = ud.relations;
            int fuid = 0;
            // Old and new relations are compared index by index, so both must keep the same order
            // and the new list must be at least as long as the old one. The first friend that went
            // from disabled to enabled is the one just accepted.
            for(int i=0; i<relations.getFriendsSize(); i++){
                UserRelations.Friend f1 = relations.friendAt(i);
                UserRelations.Friend f2 = newRelations.friendAt(i);
                if(f1.uidhash == f2.uidhash && !f1.enabled && f2.enabled){
                    fuid = f1.uidhash;
                    break;
                }
            }
            // When no entry changed its enabled flag, the accepted friend is taken to be the last
            // entry of the new relations.
            if(fuid == 0){
                fuid = newRelations.friendUIDAt(newRelations.getFriendsSize()-1);
            }
            _addFriendList(fuid);
            updateUserData(arg);
            UserRank ur = ud.items.getUserRank(false);
            if(ur!=null && ur.progress(2,
                newRelations.getFriendsNum())){
                updateUserData(ud.items);
            }
        } else
        if(arg instanceof Number){
            int fuid = ((Number)arg).intValue();
            _addFriendList(fuid);
            ud.relations.addFriend(fuid);
            updateUserData(ud.relations);
            UserRank ur = ud.items.getUserRank(false);
            if(ur!=null && ur.progress(2,
                ud.relations.getFriendsNum())){
                updateUserData(ud.items);
            }
        }
    }

    private void _addFriendList(int uid){
        for(int l=0;l<friends.size();l++){
	    UserInfo fui = (UserInfo)friends.get(l);
	    // A friend already in the list is skipped, so duplicates get no second entry or chat
	    // notice.
	    if(fui.useridhash == uid)return;
        }
        UserInfo ui = getPlayerList().getByHash(uid);
        // A friend missing from the player list is not added now and gets no notice.
        if(ui != null){
	    ChatMessage msg = ChatMessage.info(GameSetting
					 .getSetting().getLocalText(
			   "$chatinfo.info.friend_added",ui.name));
	    chatlist.addMessage(msg);
            friends.add(ui);
	    checkedeid.put(ui.useridhash,new Integer(ui.entryid));
	}
    }

    public void removeFriend(UserInfo ui, boolean master){
        try {
            boolean removed;
            // Relations, the friends list and checkedeid change together under this lock. The
            // server command is sent only after the lock is released.
            synchronized(this) {
                removed = userdata.relations.removeFriend(
                    ui.useridhash);
                for(int l=0;l<friends.size();l++){
                    UserInfo fui = (UserInfo)friends.get(l);
                    if(fui.useridhash == ui.useridhash){
                        friends.remove(l);
                        break;
                    }
                }
                checkedeid.remove(ui.useridhash);
                if(removed) {
                    UserRank ur = userdata.items.getUserRank(false);
                    if(ur != null)ur.progress(
                        2,
                        userdata.relations.getFriendsNum() );
                }
            }
            // The chat notice is shown only when master is true, but the server is told in both
            // cases whenever the removal actually happened.
            if(removed) {
                if(master) {
                    ChatMessage msg = ChatMessage.info(GameSetting
                        .getSetting().getLocalText(
                        "$chatinfo.info.friend_removed",ui.name));
                    chatlist.addMessage(msg);
                }
                ga2_2.command("remove_friend",new Object[] {
                    new Integer(ui.useridhash), Boolean.valueOf(master)
                });
            }
        } catch(Exception e) {
        }
    }
    
    public void friendRejected(Object arg){
        if(arg instanceof Number){
            int eid = ((Number)arg).intValue();
            String name = getPlayerList().getByEntryID(eid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText(
                "$chatinfo.info.friend_rejected",name);
            chatlist.addMessage(m);
        }
    }

    public boolean addBlackList(UserInfo ui){
        // false is returned only when the list is already full. Every other path returns true,
        // including a failed server command.
        if(blacklists.size() >= GameSetting.getSetting().blacklistmax)
            return false;
        try {
            // The server command and the stage ignore are sent before the duplicate check. Adding
            // someone already listed repeats them but adds no second entry and no chat notice.
            Object obj = ga2_2.command("add_ignore",
                new Integer(ui.useridhash) );
            ga2_2.updateUserData(obj);
            if(stagecon != null)
                stagecon.addIgnore(ui.useridhash);
            for(int l=0;l<blacklists.size();l++){
	        UserInfo fui = (UserInfo)blacklists.get(l);
	        if(fui.useridhash == ui.useridhash)return true;
            }
            ChatMessage msg = ChatMessage.info(GameSetting
				      .getSetting().getLocalText(
                "$chatinfo.info.black_added",ui.name));
            chatlist.addMessage(msg);
            blacklists.add(ui);
	    checkedeid.put(ui.useridhash,new Integer(ui.entryid));
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void removeBlackList(UserInfo ui){
        try {
            Object obj = ga2_2.command("remove_ignore",
                new Integer(ui.useridhash) );
            ga2_2.updateUserData(obj);
            if(stagecon != null)
                stagecon.removeIgnore(ui.useridhash);
            for(int l=0;l<blacklists.size();l++){
	        UserInfo blui = (UserInfo)blacklists.get(l);
	        if(blui.useridhash == ui.useridhash){
                    blacklists.remove(l);
                    break;
                }
            }
            // The entry id stays recorded in checkedeid after removal, unlike removeFriend, which
            // deletes the key.
            checkedeid.put(ui.useridhash,new Integer(ui.entryid));
            ChatMessage msg = ChatMessage.info(GameSetting
				      .getSetting().getLocalText(
                "$chatinfo.info.black_removed",ui.name));
            chatlist.addMessage(msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void showQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-30, null);
        }
    }

    public void closeQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            // Both quest menu ids, -30 and -31, are cleared together.
            panel.clearMenus(-30);
            panel.clearMenus(-31);
        }
    }

    public void showHasQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-31, null);
        }
    }

    public void rotenUpdate(Object arg){
        // Arguments with fewer than three elements, or arriving while no stage is connected, are
        // ignored.
        if(arg instanceof Object[] && ((Object[])arg).length>=3
            && stagecon != null){
            Container sp = stagecon.getStagePanel();
            if(sp instanceof LoungeStagePanel){
                LoungeStagePanel lsp = (LoungeStagePanel)sp;
                int cmd = RaldelinUtil.argi(arg, 0);
                int host = RaldelinUtil.argi(arg, 1);
                // An update whose host is this client's own entryid goes to lsp.rsp. Any other
                // host is applied only if it matches the host shown in lsp.rbp.
                if(host == entryid){
                    switch(cmd){
                    case 0:
                        if(lsp.rsp != null)
                            lsp.rsp.updateCustomers(
                                (int[])RaldelinUtil.argv(arg,2) );
                        break;
                    case 1:
                        // The user data is updated first so that the stage and updateSoldOut both
                        // see the new data. This case reads index 4, so the argument needs at
                        // least five elements.
                        updateUserData(RaldelinUtil.argv(arg,4));
                        stagecon.updateUserData(getUserData());
                        if(lsp.rsp != null)
                            lsp.rsp.updateSoldOut(
                                RaldelinUtil.argi(arg,2),
                                RaldelinUtil.argi(arg,3),
                                getUserData() );
                        break;
                    }
                } else if(lsp.rbp != null && lsp.rbp.getHostID() == host){
                    switch(cmd){
                    case 0:
                        lsp.rbp.updateCustomers(
                            (int[])RaldelinUtil.argv(arg,2) );
                        break;
                    case 1:
                        lsp.rbp.updateSoldOut(
                            RaldelinUtil.argi(arg,2),
                            RaldelinUtil.argi(arg,3), 1 );
                        break;
                    }
                }
            }
        }
    }

    public void rotenClose(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp =
                (LoungeStagePanel)stagecon.getStagePanel();
            int host = RaldelinUtil.argi(arg,0);
            // Only the shop currently open for that host is force-closed.
            if(lsp.rbp != null && lsp.rbp.getHostID() == host){
                lsp.rbp.forceClose();
            }
        }
    }

    public void rotenTell(Object arg){
        ChatMessage m = (ChatMessage)arg;
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            RotenChatLog rcl =
                ((LoungeStagePanel)stagecon.getStagePanel()).
                getRotenChat();
            if(rcl != null)rcl.addMessage(m);
        }
    }
    
    public void globalShopUpdate(Object arg) {
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp =
                (LoungeStagePanel)stagecon.getStagePanel();
            lsp.updateGlobalShop(arg);
        }
    }

    public void startDuel(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof StagePanel){
            if(GameSetting.getSetting().automatchenabled) {
                ((StagePanel)stagecon.getStagePanel()).setPlayerMark(8);
            }
            DuelBattlePanel dbp =
                ((StagePanel)stagecon.getStagePanel()).dbp;
            if(dbp != null) {
                dbp.startDuel((GameRoomInfo)RaldelinUtil.argv(arg,0),
                    RaldelinUtil.argi(arg,1));
            } else {
                // With no duel panel, the room is entered only when element 2 is 0. On failure the
                // world map is shown and the shutter reopened, so the screen is never left closed.
                if(RaldelinUtil.argi(arg,2) == 0) {
                    ShutterManager.getManager().prepare(2);
                    ShutterManager.getManager().closeAndWait();
                    try {
                        ga2_2.connectGameRoom(
                            (GameRoomInfo)RaldelinUtil.argv(arg,0), true );
                        ga2_2.getStageConnector().getContainer().
                            addActionListener(
                                new WorldMapScene.ExitRoomListener() );
                    } catch (Exception ex){
                        ex.printStackTrace();
                        ga2_2.showWorldMap();
                        ShutterManager.getManager().open();
                    }
                }
            }
        }
    }

    private Object automatcharg = null;
    public boolean reentryautomatch;

    public Object getAutomatchArg() {
        return automatcharg;
    }

    private static final int[] automatchMarkID = {6};
    private static final int[] automatchGuildMarkID = {12};

    public void matchStage(Object arg) {
        automatcharg = arg;
        GameRoomInfo gri = (GameRoomInfo)RaldelinUtil.argv(automatcharg, 0);
        // Game id 5 uses the guild mark. setMark reads only element 0 of the array.
        setMark(gri.gameid == 5 ?
                automatchGuildMarkID : automatchMarkID);
        AutoMatchInfoWindow.show(automatcharg,stagecon.getTopPanel());
    }

    boolean isStartStage = false;
    int wmaplinkid;
    protected LoungeInfo lounge;
    protected String stageaddr;

    public void startStage() {
        if(getCurrentChannel() == null)return;
        if(GameSetting.getSetting().automatchenabled
            && getCurrentChannel().automatch_enable) {
            if(getAutomatchArg() == null)return;
            if(isStartStage)return;
            //開始時刻前なら何もしない
            if(ServerTime.getTime() < (Long)RaldelinUtil.argv(automatcharg, 1))return;
            // This flag is set before the thread starts, so repeated calls during the connect
            // return early. Only the thread's finally block resets it.
            isStartStage = true;
            if(stagecon != null && stagecon.getStagePanel() instanceof StagePanel) {
                Thread t = connectgameroomproc();
                try {
                    t.join(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The thread reads automatcharg when it runs, not when it is created. The finally block clears
     * it and isStartStage whether the connect succeeds or fails, which is what allows the next
     * match to start.
     */
    Thread connectgameroomproc() {
        Thread t = new Thread() {
            public void run() {
                GetAmped2 ga21 = GetAmped2.getAmped2();
                try {
                    // This 700 ms pause comes before the shutter closes. startStage joins for at
                    // most 1000 ms, so it usually returns before the connect has finished.
                    Thread.sleep(700L);
                } catch (Exception e) {
                }
                ShutterManager.getManager().prepare(2);
                ShutterManager.getManager().closeAndWait();
                try {
                    ga21.connectGameRoom(
                        (GameRoomInfo)RaldelinUtil.argv(automatcharg, 0), true );
                    ga21.getStageConnector().getContainer().
                        addActionListener(
                            new WorldMapScene.ExitRoomListener() );
                } catch (Exception ex){
                    ex.printStackTrace();
                    ga21.showWorldMap();
                    ShutterManager.getManager().open();
                } finally {
                    automatcharg = null;
                    isStartStage = false;
                }
            }
        };
        t.start();
        return t;
    }

    public boolean confirmRejectAutomatch(Container c, int layout) {
        if(getStageConnector().getStagePanel() instanceof LoungeStagePanel
            && getStageConnector().getPlayer().isPlayAutomatch()) {
            if(!((LoungeStagePanel)getStageConnector().getStagePanel())
                .confiemAutoMatchExit(c, layout))return false;
            // A pending automatch argument means a match is already being prepared, so the user
            // gets a notice and leaving is refused even after confirming.
            if(getAutomatchArg() != null) {
                AmpedPopupWindow.smallInfoPopup(GameSetting.getSetting()
                    .getLocalText("$automatch.confirm.matching"), c, layout);
                return false;
            }
        }
        return true;
    }

    public void setMark(Object arg) {
        if(stagecon != null && stagecon.getStagePanel() instanceof StagePanel) {
            int mark = RaldelinUtil.argi(arg, 0);
            ((StagePanel)stagecon.getStagePanel()).setPlayerMark(mark);
        }
    }
    
    public void acceptDuel(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof StagePanel){
            DuelBattlePanel dbp =
                ((StagePanel)stagecon.getStagePanel()).dbp;
            if(dbp != null){
                UserInfo info = dbp.getUserInfo((Integer)arg);
                // The accept branch runs only when the player is known and the 5-second countdown
                // returns "yes". A timeout or "no" falls through to the rematch -1 path below.
                if(info != null &&
                    "yes".equals(
                    dbp.confiemPopupCountdown(
                        GameSetting.getSetting().getLocalText(
                            "$duel.request.accept", info.name
                        ), 5,
                        dbp.getKWTManager() )
                    ) ) {
                    try {
                        onewayCommand(null, "duel_setrematch", new int[]
                            {info.entryid, 1});
                        onewayCommand(null, "duel_challenge", new Object[]
                            {info.entryid, new Integer(0), new int[]{-1, -1},
                            new Integer(0)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            try {
                // This path is taken when there is no duel panel, the player is unknown, or the
                // request was not accepted.
                onewayCommand(null, "duel_setrematch", new int[]
                    {((Integer)arg).intValue(), -1});
                onewayCommand(null, "duel_setcondition", new int[]
                    {getUserInfo().entryid, 5});
            } catch (Exception e) {
            }
        }
    }

    public void shutdownClient() {
        // constate is reset under chlock before the stage references are dropped. The panel reset,
        // logout and exit then run later on the event queue.
        synchronized(chlock){
            constate = 0;
        }
        if(stagecon != null) {
            stagecon = null;
            stagessid = -1;
            orgstagecon = null;
        }
        KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
            public void timerInvoked(TimerEvent e){
                synchronized(KWTManager.PAINT_LOCK){
                    root.initPanel();
                }
                logout();
                String msg = GameSetting.getSetting().getLocalText("$error.stopserver");
                AmpedDialog.showInfoDialog(msg, kwt);
                closeGameGuard();
                // Exit status 0 here, while enforceShutdownClient exits with 1 after showing an
                // error dialog.
                System.exit(0);
            }
        });
    }

    public void enforceShutdownClient() {
        synchronized(chlock){
            constate = 0;
        }
        if(stagecon != null) {
            stagecon = null;
            stagessid = -1;
            orgstagecon = null;
        }
        KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
            public void timerInvoked(TimerEvent e){
                synchronized(KWTManager.PAINT_LOCK){
                    root.initPanel();
                }
                logout();
                String msg = GameSetting.getSetting().getLocalText("$error.equip.invalid");
                AmpedDialog.showErrorDialog(msg, null, kwt);
                closeGameGuard();
                System.exit(1);
            }
        });
    }
    
    private void startMatchingBattle(Object arg) {
        if(!(arg instanceof GameRoomInfo))return;
        GameRoomInfo gri = (GameRoomInfo)arg;
        // This only acts when the current room is a GameRoomInfo. Any other room, or an argument
        // of another type, is ignored.
        if(!(getCurrentRoomInfo() instanceof GameRoomInfo))return;
        try {
            connectGameRoom(gri, true);
            getStageConnector().getContainer().
                addActionListener(new ExitRoomListener());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void endMatchingBattle(Object arg) {
        if(!(arg instanceof GameRoomInfo))return;
        GameRoomInfo gri = (GameRoomInfo)arg;
        if(!(getCurrentRoomInfo() instanceof GameRoomInfo))return;
        try {
            connectGameRoom(gri, true);
            getStageConnector().getContainer().
                addActionListener(new ExitRoomListener());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void tradeInvited(Object arg){
        int eid = RaldelinUtil.argi(arg,0);
        if(!replyAbleCheck(eid))return;
        // With bit 0x40 of restrict set, the invite is answered with non_replyable code 3 and no
        // accept menu is shown.
        if((userdata.restrict & 0x40) != 0) {
            onewayCommand(null, "non_replyable", new int[]
                {eid, 3});
            return;
        }
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-11, arg);
        }
    }

    public void tradeRejected(Object arg){
        if(arg instanceof Integer){
            int entryid = ((Integer)arg).intValue();
            String name = getPlayerList().getByEntryID(entryid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText(
                "$chatinfo.info.trade_rejected",name);
            chatlist.addMessage(m);
        }
    }

    public void tradeStart(Object arg){
        Object[] args = (Object[])arg;
	ChatMessage msg = ChatMessage.attend(GameSetting
				.getSetting().getLocalText(
        "$chatinfo.info.trade_start",((UserInfo)args[0]).name));
	chatlist.addMessage(msg);
        // This work runs on its own thread because performMethodAndWait and showAmpedDialog block
        // until the animation and the dialog end.
        new Thread() {
            public void run() {
                KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tradestart.kwt");
                Container c = srt.createContainer(srt.getLibrary());
                c.bnd.set(srt.bnd);
                c.p.setPosition(400,300);
                c.updateMatrix();
                synchronized(KWTManager.PAINT_LOCK) {
                    root.add(c);
                }
                c.playSound(1004);
                c.performMethodAndWait("start");
                TradeWindow w = new TradeWindow();
                w.setMyData(userdata);
                w.setPartnerInfo((UserInfo)args[0]);
                // modalcnt holds the trade window only while the dialog is open. tradeUpdate and
                // tradeCancel reach the window through it, and updates that arrive before it is
                // set or after it is cleared are dropped.
                modalcnt = w;
                AmpedDialog.showAmpedDialog( w, kwt );
                modalcnt = null;
            }
        }.start();
    }
    
    public void tradeUpdate(Object arg) {
        boolean isTradeWindow = (modalcnt instanceof TradeWindow);
        if(isTradeWindow)
            ((TradeWindow)modalcnt).tradeUpdate(arg);
    }

    public void tradeCancel(){
        if(modalcnt instanceof TradeWindow)
            ((TradeWindow)modalcnt).close();
        // The canceled notice is added even when no trade window is open.
        ChatMessage msg = ChatMessage.attend(GameSetting
            .getSetting().getLocalText("$chatinfo.info.trade_canceled"));
        chatlist.addMessage(msg);
    }

}
