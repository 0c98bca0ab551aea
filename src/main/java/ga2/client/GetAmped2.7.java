package ga2.client;

import ga2.client.ui.AcceptMenuPanel;
import ga2.client.ui.AmpedRootPanel;
import ga2.client.ui.TopPanel;
import ga2.client.ui.TradeWindow;
import ga2.client.ui.WorldMapScene;
import ga2.data.GuildData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.WorldMapData;
import ga2.data.net.BonusInfo;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.NoticeGachaInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.data.net.RadioInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.StagePanel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class GetAmped2 {

    AmpedRootPanel root;
    protected StageConnector stagecon;

    Container modalcnt;

    protected final Object chlock = new Object();

    public int process;

    public void tradeFinish() {
        if (modalcnt instanceof TradeWindow) {
            KWTStruct srt =
                LookAndFeel.getLAF().getKWTStruct("kwtdocs/tradeok.kwt");
            Container c = srt.createContainer(srt.getLibrary());
            c.bnd.set(srt.bnd);
            c.p.setPosition(400, 300);
            c.updateMatrix();
            // Added under the paint lock so the painting thread does not see root change while it
            // draws.
            synchronized(KWTManager.PAINT_LOCK) {
                root.add(c);
            }
            c.playSound(1108);
            // Blocks until the "start" method finishes, so the trade window closes and the chat
            // line appears only after the result panel has run.
            c.performMethodAndWait("start");
            ((TradeWindow) modalcnt).close();
            ChatMessage msg = ChatMessage.info
                ( GameSetting.getSetting().getLocalText
                  ("$chatinfo.info.trade_finished"));
                chatlist.addMessage(msg);
        }
    }

    public void gameInvited(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        // A nonzero condition declines the invite by telling the server the inviter's entry id is
        // not replyable, instead of showing a menu.
        if (condition != 0) {
            onewayCommand(null, "non_replyable",
                          new int [] {RaldelinUtil.argi(arg,0),1});
            return;
        }

        // Invitations are shown only when layer 7 holds an AcceptMenuPanel. Otherwise they are
        // dropped without reply.
        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-20, arg);
        }
    }

    public void gameDraftInvited(Object arg) {
        // arg holds a GameRoomInfo at index 1, an announce suffix at index 2, and 1 at index 3 to
        // choose the gat variant.
        if (condition != 0) return;

        Object o = RaldelinUtil.argv(arg,1);
        if (userdata != null && o instanceof GameRoomInfo) {
            GameRoomInfo info = (GameRoomInfo) o;
            for (int i=0;
                    info.members != null && i < info.members.length; i++) {
                UserInfo ui = playerlist.getByEntryID(info.members[i]);
                // Any blacklisted member in the room makes the invite be ignored silently, with
                // nothing sent back.
                if (ui != null &&
                    userdata.relations.isBlackList(ui.useridhash))
                    return;
            }
        }

        // The NPC announcement needs a running stage. Without one the invite is dropped before the
        // menu is added.
        if (stagecon == null) return;

        StagePanel sp = (StagePanel)stagecon.getStagePanel();
        if (sp == null || sp.con == null) return;
        if (sp.con.getStage() == null) return;

        boolean gat = RaldelinUtil.argi(arg,3) == 1;

        PlayerModel p;
        String mes;
        if (gat) {
            p = (PlayerModel)sp.con.getStage().getNPCModel(604);
            mes = "$menu.gat.announce";
        } else {
            p = (PlayerModel)sp.con.getStage().getNPCModel(700);
            mes = "$menu.megaforce.announce"+RaldelinUtil.argi(arg,2);
        }
        if (p == null) return;

        ChatMessage m = new ChatMessage
            ((byte)0,0,
            GameSetting.getSetting().getLocalText(mes));

        BasicAmpedEvent e = BasicAmpedEvent.create
            (p.getID(), 90, m);

        sp.setParam(501, e);

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu
                (gat ? -21 : -22, arg);
        }
    }


    public void guildInvited(Object arg) {

        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-12, arg);
        }
    }

    public void guildAccepted(Object arg) {
        int eid = RaldelinUtil.argi(arg, 0);
        GuildData gd = (GuildData)RaldelinUtil.argv(arg, 1);

        UserInfo ui = playerlist.getByEntryID(eid);
        String name = ui.name;
        ChatMessage msg = ChatMessage.info
            ( GameSetting.getSetting().getLocalText
              ("$chatinfo.info.guild_joined" ,  name));
        chatlist.addMessage(msg);

        updateUserData(gd);

        // The top panel's player list is refreshed so the new guild membership shows there.
        if (stagecon != null && stagecon.getStagePanel() != null) {
            StagePanel sp = (StagePanel) stagecon.getStagePanel();
            if (sp.getTopPanel() != null)
                sp.getTopPanel().playerlist.updateList();
        }
    }

    public void guildRemoved() {
        // Failures in clearing guild state are only printed, so the room exit and chat message
        // below still run.
        try {
            userdata.info.guild = 0;
            updateUserData(userdata.info);
            if (guilddata != null) {
                // The own member entry is removed and the result stored before the reference is
                // cleared.
                guilddata.removeMember(userdata.info.useridhash);
                putGuildData(guilddata);
                guilddata = null;
            }
            guildmember = null;
        } catch (Exception ex) {ex.printStackTrace();}
        // ギルド用ルームにいるならワールドマップへ戻る
        if (gameroom != null && gameroom.gametype == 6) {
            showWorldMap();
        }
        ChatMessage msg = ChatMessage.info
            (GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.guild_removed"));
        chatlist.addMessage(msg);
    }

    public void partyApply(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        Component c = root.layerAt(7).getComponent();
        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-14, arg);
        }
    }

    public void partyAcceptApply(int eid, Object info) {
        PartyInfo partyInfo = getPartyInfo();
        // A party already at its limit is reported locally and no request is sent.
        if (partyInfo != null && partyInfo.num >= partyInfo.limit) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_fullmember"));
            chatlist.addMessage(msg);
        } else
        try {
            Object obj = command
                ("accept_party_apply", new Object[]{ new Integer(eid) });
            // The reply is an Object[] whose first element is a Short. -2 means the applicant is
            // in another party and -3 means the party is full. Other values show nothing.
            if (obj instanceof Object[]) {
                Object partyid = ((Object[]) obj)[0];
                if (partyid instanceof Short) {
                    short val = ((Short)partyid).shortValue();
                    if (val == -2) {
                        String name = info instanceof UserInfo ?
                                ((UserInfo) info).name : "";
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.otherparty_member", name));
                        chatlist.addMessage(msg);
                    } else if (val == -3) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_fullmember"));
                        chatlist.addMessage(msg);
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void partyRejectedApply(Object arg) {
        if (arg instanceof Number) {
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText
                    ("$chatinfo.info.party_rejected_apply");
            chatlist.addMessage(m);
        }
    }

    public void partyInvited(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        if ( getUserInfo().partyid != 0) return;

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-13, arg);
        }
    }

    public void partyAccept(int eid) {
        // Joining is refused locally while already in a party.
        if (getUserInfo().partyid > 0) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_alreadyjoined"));
            chatlist.addMessage(msg);
        } else
        try {
            Object obj = command
                ("accept_party", new Object[]{ new Integer(eid) });
            if (obj instanceof Object[]) {
                Object partyid = ((Object[]) obj)[0];
                if (partyid instanceof Short) {
                    short val = ((Short)partyid).shortValue();
                    if (val == -3) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_fullmember"));
                        chatlist.addMessage(msg);
                    } else if (val == -2) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_alreadyjoined"));
                        chatlist.addMessage(msg);
                    }
                }
            } else if (obj == null) {
                ChatMessage msg = ChatMessage.info(
                    GameSetting.getSetting().getLocalText(
                        "$chatinfo.info.party_apply_miss"));
                chatlist.addMessage(msg);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void partyRejected(Object arg) {
        if (arg instanceof Number) {
            int eid = ((Number) arg).intValue();
            String name = getPlayerList().getByEntryID(eid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText
                    ("$chatinfo.info.party_rejected", name);
            chatlist.addMessage(m);
        }
    }

    public void partyMemberJoined(Object arg) {
        if (arg instanceof PartyInfo) {
            PartyInfo pi = (PartyInfo)arg;

            // The member who just joined is the last entry of the party.
            int eid = pi.memberAt(pi.num - 1);
            if (eid == entryid) {// 自分がパーティーに入ったばあい
                ChatMessage msg = ChatMessage.info(
                    GameSetting.getSetting().getLocalText(
                        "$chatinfo.info.party_entry_me", pi.name));
                chatlist.addMessage(msg);
            } else {
                UserInfo ui = playerlist.getByEntryID(eid);
                if (ui != null) {
                    ui.partyid = (short)pi.id;
                    ChatMessage msg = ChatMessage.info(
                        GameSetting.getSetting().getLocalText(
                            "$chatinfo.info.party_entry",
                            ((ui== null) ? "" : ui.name)));
                    chatlist.addMessage(msg);
                }
            }
            changePartyInfo(pi);
            updateUserData(getUserInfo());
        } else
            System.out.println("failed to join in the party");
    }

    public void partyMemberRemoved(Object arg) {
        // arg is an Object[] holding the PartyInfo and the removed player's entry id as a Number.
        Object [] o = (Object[])arg;
        PartyInfo pi = (PartyInfo)o[0];
        int eid = ((Number)o[1]).intValue();

        // If the own player was removed, the whole party view is cleared. Otherwise the remaining
        // party replaces it.
        if (eid == entryid) {
            getUserInfo().partyid = 0;
            changePartyInfo(null);
            updateUserData(getUserInfo());
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_removed_me" , pi.name));
            chatlist.addMessage(msg);
        } else {
            UserInfo ui = playerlist.getByEntryID(eid);
            if (ui != null)
                ui.partyid = (short)pi.id;
            changePartyInfo(pi);
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_removed" ,
                    ((ui== null) ? "" : ui.name) ));
            chatlist.addMessage(msg);
        }
        updateUserData(getUserInfo());
    }

    public void partyRemoved() {
        ChatMessage msg = ChatMessage.info(
            GameSetting.getSetting().getLocalText(
                "$chatinfo.info.party_removed_me" ,
                (myparty == null ? "---" : myparty.name)));
        chatlist.addMessage(msg);
        getUserInfo().partyid = 0;
        changePartyInfo(null);
        updateUserData(getUserInfo());
    }

    public void partyLeaved() {
        ChatMessage msg = ChatMessage.info(
            GameSetting.getSetting().getLocalText(
                "$chatinfo.info.party_leaved" ,
                (myparty == null ? "---" : myparty.name)));
        chatlist.addMessage(msg);
        getUserInfo().partyid = 0;
        changePartyInfo(null);
        updateUserData(getUserInfo());
    }

    public void partyCalled(Object arg) {
        // Both refusal paths leave a local chat notice. Only the busy path also tells the server.
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) {
            ChatMessage m = new ChatMessage
                ((byte)11,0, GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.notreply_partycall"));
            chatlist.addMessage(m);
            return;
        }
        if (condition != 0) {
            onewayCommand(null, "non_replyable",
                          new int [] {RaldelinUtil.argi(arg,0),1});
            ChatMessage m = new ChatMessage
                ((byte)11,0, GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.notreply_partycall"));
            chatlist.addMessage(m);
            return;
        }

        Component c = root.layerAt(7).getComponent();
        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-15, arg);
        }
    }

    public void partyAcceptCall(Object o) {
        if (o instanceof GameRoomInfo) {
            GameRoomInfo roominfo = (GameRoomInfo) o;
            // A guild room (gametype 6) may only be entered by members of the guild whose id
            // matches the room's ssid.
            if (roominfo.gametype == 6) {
                if (userdata.info.guild != roominfo.ssid) {
                    ChatMessage m = new ChatMessage
                        ((byte)11,0, GameSetting.getSetting().getLocalText
                         ("$chatinfo.info.goto_otherguild"));
                    chatlist.addMessage(m);
                    return;
                }
            }
        }

        try { Thread.sleep(300); } catch (Exception e) {}

        // The shutter is closed before connecting. On failure the world map is shown and the
        // shutter reopened, so the screen is not left covered.
        ShutterManager.getManager().prepare();
        ShutterManager.getManager().closeAndWait();

        if (o instanceof GameRoomInfo) {
            try {
            this.connectGameRoom((GameRoomInfo)o, true);
            // The exit listener is attached only after the connect succeeds, to the container of
            // the new stage.
            getStageConnector().getContainer().addActionListener
                (new WorldMapScene.ExitRoomListener());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showWorldMap();
                ShutterManager.getManager().open();
            }
        } else if (o instanceof LoungeInfo) {
            int doeventid = -1;
            WorldMapData wmdata = GameSetting.getSetting().worldmap;
            WorldMapData.Link link = wmdata.getLink
                (((LoungeInfo)o).loungeid, userdata);

            // イベントへのリンクならイベントへ接続する
            if (link != null && link.linktype == 1 &&
                link.linkid != 0) {
                doeventid = link.linkid;
            }
            try {
                if (doeventid != -1) {
                    this.connectEvent(doeventid);
                } else {
                    this.connectLounge((LoungeInfo)o, -1);
                }
                this.getStageConnector().getContainer().addActionListener
                    (new WorldMapScene.ExitRoomListener());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showWorldMap();
                ShutterManager.getManager().open();
            }
        }
    }

    /**
     * volatile because it is read from handler threads as well as the caller's.
     */
    protected volatile int entryid;
    protected volatile int constate;
    protected UserData userdata;
    protected GuildData guilddata;
    protected GuildData.Member guildmember;
    PartyInfo myparty;           // 自分がはいっているパーティ

    /**
     * Nonzero makes incoming game invites and party calls be declined as not replyable.
     */
    protected int condition;

    volatile PlayerList playerlist = new PlayerList();
    volatile ChatMessageList chatlist = new ChatMessageList();

    public void changePartyInfo(PartyInfo newPI) {

        // Without a stage connector or stage this returns before myparty is assigned.
        if ( stagecon == null )
            return;

        StageClient stage = stagecon.getStage();

        if ( stage == null )
            return;

        // Old and new members are merged so marks are refreshed both for players who left and for
        // those who joined. For example, old {5,7} and new {7,9} give eid {5,7,9} with num 3 in an
        // array of length 4.
        int maxnum = 0;
        if (myparty != null) maxnum += myparty.num;
        if (newPI != null) maxnum += newPI.num;
        int [] eid = new int [maxnum];
        int num = 0;

        if (myparty != null) {
            for (int i=0;i<myparty.num;i++) {
                eid[num++] = myparty.memberAt(i);
            }
        }

        if (newPI != null) {
            int prevnum = num;
            for (int i=0;i<newPI.num;i++) {
                int j=0;
                // Only the first prevnum entries (the old party) are searched, so duplicates are
                // dropped only between old and new, not within newPI itself.
                for (;j<prevnum;j++) {
                    if ( eid[j] == newPI.memberAt(i))
                        break;
                }
                if (j == prevnum)
                    eid[num++] = newPI.memberAt(i);
            }
        }

        // myparty must be replaced before setMark runs, so the marks are drawn from the new party.
        myparty = newPI;

        for (int i=0;i<num;i++) {
            PlayerModel pm = stage.getPlayerForEntryID(eid[i]);
            if ( pm instanceof PlayerViewModel)
                ((PlayerViewModel)pm).setMark();
        }
    }

    protected final RadioPlayer radio = new RadioPlayer();

    public void invokeGetRadioList() {
        synchronized(chlock) {
        // Requests are sent only once constate is at least 1, and the check and send happen under
        // chlock together.
        if (constate < 1) return;
        onewayCommand(new RadioUpdateHandler(), "get_radiolist", null);
        }
    }

    private class RadioUpdateHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            // A null reply is passed on to radio.set as well as an array, and any other type is
            // ignored.
            if (o == null || o instanceof RadioInfo[])
                radio.set((RadioInfo[]) o);
        }
    }

    protected final BonusBoard bonus = new BonusBoard();
    public boolean anotherChannelJump;

    public void invokeGetBonusInfo() {
        synchronized(chlock) {
        if (constate < 1) return;
        onewayCommand(new BonusInfoHandler(), "get_bonusinfo", null);
        }
    }

    private class BonusInfoHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            if (o instanceof BonusInfo)
                bonus.set((BonusInfo)o);
        }
    }

    CalendarInfo calendarinfo = new CalendarInfo();

    public void invokeGetCalendarMessage() {
        synchronized(chlock) {
            if (constate < 1) return;
            onewayCommand(new CalendarMessageHandler(),
                          "get_calendar_adminmessage", null);
        }
    }
    private class CalendarMessageHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            if (o instanceof String)
                calendarinfo.setAdminMessage((String)o);
        }
    }

    public static class NoticeInfo {
        String message;
        String method = "start";

        public NoticeInfo(String message) {
            this.message = message;
        }
        public NoticeInfo(String message, String mthod) {
            this.message = message;
            this.method = mthod;
        }
    }

    public void notice(Object o) {
        notice(o, false);
    }
    public void notice(Object o, boolean usepopup) {
        notice(o, usepopup, false);
    }

    /**
     * 告知内容を処理します
     */
    public void notice(Object o, boolean usepopup , boolean chatmesonly) {

        if (o instanceof String) {
            // Re-dispatched through the one-argument overload, so the usepopup and chatmesonly
            // values of this call do not apply to plain strings.
            notice(new NoticeInfo((String)o));
        } else
        if (o instanceof String []) {
            String [] cmd = (String[])o;
            for (int i=0;i<cmd.length;i++)
                System.out.println("cmd["+i+"]:"+cmd[i]);

            // Arguments are name, channel id, then "on" or anything else. Only the current channel
            // is updated. Turning automatch off also turns guildbattle off, and turning
            // guildbattle on also turns automatch on, so guildbattle is never left on without
            // automatch.
            if ("automatch".equals(cmd[0]) ||
                "guildbattle".equals(cmd[0])) {
                int chid = Integer.parseInt(cmd[1]);
                boolean on = "on".equals(cmd[2]);
                ChannelInfo info = getCurrentChannel();
                if (info.chid == chid) {
                    if ("automatch".equals(cmd[0])) {
                        info.automatch_enable = on;
                        if (!on) info.guildbattle_enable = on;
                    } else
                    if ("guildbattle".equals(cmd[0])) {
                        info.guildbattle_enable = on;
                        if (on) info.automatch_enable = on;
                    }
                }
            } else
            if ("process".equals(cmd[0])) {
                // Rebuilt from scratch on every "process" notice. Each number after the name is
                // merged in through RaldelinUtil.f until a -1 ends the list early.
                process = 0;
                for (int i=1; i<cmd.length; i++) {
                    int no = Integer.parseInt(cmd[i]);
                    if (no == -1) break;
                    process |= RaldelinUtil.f(true, no);
                }
                System.out.println("process:"+process);
            }
        } else
        if (o instanceof RadioInfo) {
            radio.set((RadioInfo)o);
        } else
        if (o instanceof BonusInfo) {
            bonus.set((BonusInfo)o);
        } else
        if (o instanceof NoticeGachaInfo[]) {
            if (stagecon != null) {
                TopPanel t = stagecon.getTopPanel();
                if (t != null)
                    t.showNoticeGacha((NoticeGachaInfo[]) o);
            }
        } else
        if (o instanceof NoticeInfo) {
            NoticeInfo ni = (NoticeInfo)o;
            // chatmesonly suppresses only the popup or notice. The chat echo below still happens
            // whenever a top panel exists.
            if (!chatmesonly) {
                if (!usepopup)
                    root.showNotice(ni.message, ni.method);
                else
                    root.showConfiemPopup(ni.message);
            }
            if (stagecon != null) {
                TopPanel top = stagecon.getTopPanel();
                if (top != null) {
                    ChatMessage chatmsg = ChatMessage.info(ni.message);
                    top.chat.receiveChat(chatmsg);
                }
            }
        } else
        if (o instanceof FluidSetting) {
            FluidSetting diff = (FluidSetting)o;
            FluidSetting.getSetting().setDiff(diff);
        }

        return;
    }

    protected GameRoomInfo gameroom;

    public void gotoPlayer(UserInfo targetPlayerInfo) {
        Integer res = null;
        try {
            // Cleared before the request so the flag reflects only this jump.
            anotherChannelJump = false;
            res = (Integer)command("invite_goto",
                new Integer(targetPlayerInfo.entryid));
        } catch (Exception e) {}
        // Only a reply of 0 counts as success. A null, other value, or an exception from command
        // shows the rejected message.
        if (! ((res != null) && (res.intValue() == 0) ) ) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.goto_rejected",
                    targetPlayerInfo.name));
            chatlist.addMessage(msg);
        }
    }
}
