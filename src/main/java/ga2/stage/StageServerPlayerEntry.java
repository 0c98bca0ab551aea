/*
 * Keeps one player's session on a stage server: it receives decoded events, routes them by numeric
 * id to handlers, keeps the cached user info, items, quests and guardian data in step with client
 * requests, and builds end-of-match rewards for tournament, guardian and team streetfight play.
 * The subclasses choose the transport. Local passes events straight to a local connector. Remote
 * queues them in sendlist and writes the whole batch through its Transeiver when flushEvents runs.
 * Debug and StressTest answer for a missing client. User-data changes lock on the StageServer
 * instance and outgoing sends lock on the server's clients lock; setEntry and setPlayer must run
 * before any handler that reads userdata or player.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.GuildData;
import ga2.data.NPCInfo;
import ga2.data.PlayTimeLimit;
import ga2.data.QuestData;
import ga2.data.RandomGuardianTreasure;
import ga2.data.RandomTreasure;
import ga2.data.StyleData;
import ga2.data.TournamentData;
import ga2.data.TreasureTable;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserNavigation;
import ga2.data.UserQuest;
import ga2.data.UserRank;
import ga2.data.UserRelations;
import ga2.data.UserTalkFlags;
import ga2.data.net.UseItemInfo;
import ga2.server.ChannelServerEntry;
import ga2.server.ChannelingServerConnector;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ClockSyncEvent;
import ga2.stage.event.FragmentEvent;
import ga2.stage.event.GameSettingModifierEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.quest.QuestOrderCompleter;
import ga2.stage.task.GuardianTaskChain;
import ga2.stage.task.InvokedEpisodeTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

import raldelin.geom.KMath;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.net.ByteBufferInputStream;
import raldelin.net.ByteBufferOutputStream;
import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionEvent;
import raldelin.net.ConnectionListener;
import raldelin.net.EmptyTranseiver;
import raldelin.net.NetConnection;
import raldelin.net.Transeiver;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Base for every per-player entry; subclasses supply sendToClientWithoutLock, flushEvents and
 * processDefault, and may override the empty hooks for lock ids, clock sync, event logs and
 * timeouts.
 */
public abstract class StageServerPlayerEntry {
    /**
     * Connection states kept in state; isConnected counts only PRESTART and OK as connected, and
     * Remote.flushEvents discards queued events once the state is LOGOUTED or ERROR.
     */
    public static final int STATE_NONE      = 0;
    public static final int STATE_PRESTART  = 1;
    public static final int STATE_OK        = 2;
    public static final int STATE_LOGOUTED  = 3;
    public static final int STATE_ENFORCE   = 4;
    public static final int STATE_ERROR     = -1;
    /**
     * Owning stage server; many handlers below synchronize on this object, so it also acts as the
     * lock that keeps changes to one stage's user data serialized.
     */
    final StageServer server;
    int entryid;
    /**
     * Id of the attached PlayerModel, or -1 after setPlayer(null); Remote.checkEventID treats -1
     * as "no own player" and rejects every event.
     */
    int pid;
    PlayerModel player;
    public int group;
    /**
     * Mirror of player.guardmode, written together with it in processChangeGuardMode.
     */
    public int guardmode;
    public int areahash;
    UserData userdata;
    UserInfo userinfo;
    UserItems useritems;
    UserQuest userquest;
    /**
     * Copy of userquest taken at the start of completeQuest, before any progress is applied, so
     * the reward can carry both the before and after quest state.
     */
    UserQuest oldquest;
    UserGuardianData userguardian;
    /**
     * Scratch list shared by the reward builders: each fills it, copies it into the reward's
     * winitems array, and clears it again, so two reward builds must not overlap on one entry.
     */
    ArrayList winitems = new ArrayList();
    /**
     * Last reward object built by completeQuest, completeGuardian or completeTeamStreetfight.
     */
    public Object reward;
    public Object sumreward;
    public UserNavigation loginnavi;
    /**
     * Read and written only through the synchronized getState and setState, so timeout checks on
     * another thread see the latest value.
     */
    private int state;
    private boolean enforce;
    volatile int autoclosetime;
    StageServerPlayerEntry(StageServer ss) {
        server = ss;
    }
    /**
     * Builds a short tag such as "Remote[ eid:3, pid:7, uid:-, name:- ] ssid:... stagemode:-1";
     * dashes and -1 stand in for absent user data, server or stage, so it can be called at any
     * point of setup or teardown.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String classname = getClass().getName();
        sb.append(classname.substring(classname.lastIndexOf('.')+1));
        sb.append("[ eid:");
        sb.append(entryid);
        sb.append(", pid:");
        sb.append(pid);
        sb.append(", uid:");
        if (userdata != null) {
            sb.append(userdata.userid);
        } else {
            sb.append("-");
        }
        sb.append(", name:");
        if (userinfo != null) {
            sb.append(userinfo.name);
        } else {
            sb.append("-");
        }
        sb.append(" ] ssid:");
        sb.append((server != null) ? server.getStageServerID() : -1);
        sb.append(" stagemode:");
        sb.append(((server != null && server.stage != null) ? server.stage.getStageMode() : -1));
        return sb.toString();
    }
    /**
     * Caches info, items, quest and guardian from the given UserData; these fields are separate
     * references, so replacing a part of userdata later leaves the cached copy stale unless it is
     * reassigned too, as processSyncUserDataRequest does.
     */
    public void setEntry(int eid, UserData ud) {
        entryid = eid;
        userdata = ud;
        userinfo = ud.info;
        useritems = ud.items;
        userquest = ud.quest;
        userguardian = ud.guardian;
    }
    /**
     * Links player and entry in both directions and copies the entry id into the player; passing
     * null only resets pid to -1 and leaves the old player's back reference untouched.
     */
    public void setPlayer(PlayerModel p) {
        player = p;
        if (p != null) {
            pid = p.getID();
            p.entry = this;
            p.setEntryID(entryid);
        } else {
            pid = -1;
        }
    }
    /**
     * Looks the player up in the channel server by userinfo.entryid, not by this entry's own
     * entryid; returns null when the runner or its channel is absent, and needs userinfo to be
     * set.
     */
    protected ChannelServerEntry getChannelServerEntry() {
        if (server.getStageServerRunner() != null && server.getStageServerRunner().ch != null) {
            ChannelServerEntry e = server.getStageServerRunner().ch.getEntry(userinfo.entryid);
            return e;
        }
        return null;
    }
    /**
     * Seconds spent since the channel entry was entered, e.g. entered 90,500 ms ago gives past =
     * 90, turned into a limited play time by PlayTimeLimit; without a channel entry it asks the
     * running client, and returns 0 when neither exists.
     */
    public int getPlayTime(UserTalkFlags flags) {
        ChannelServerEntry e = getChannelServerEntry();
        if (e != null) {
            int past = (int)((ServerTime.getTime() - e.getEnterdTime()) / 1000);
            return PlayTimeLimit.getPlayTime(flags, past);
        } else if (GetAmped2.getAmped2() != null) {
            return GetAmped2.getAmped2().getPlayTime(flags);
        } else {
            return 0;
        }
    }
    public PlayerModel getPlayerModel() {
        return player;
    }
    public int getEntryID() {
        return entryid;
    }
    public UserGuardianData getUserGuardian() {
        return userguardian;
    }
    public UserInfo getUserInfo() {
        return userinfo;
    }
    public UserData getUserData() {
        return userdata;
    }
    public void dispose() { }
    public synchronized int getState() {
        return state;
    }
    public synchronized void setState(int s) {
        state = s;
    }
    /**
     * Base entries never time out; Remote overrides this with its receive-time checks.
     */
    boolean isConnectionTimeOuted(int time) {
        return false;
    }
    public synchronized boolean isConnected() {
        if (state == STATE_PRESTART || state == STATE_OK) {
            return true;
        }
        return false;
    }
    public void setEnforce(boolean b) {
        enforce = b;
    }
    public boolean isEnforce() {
        return enforce;
    }
    /**
     * Every incoming event first marks activity on the channel entry, then is dispatched by id;
     * ids without a case reach processDefault only while the state is OK, so gameplay events sent
     * before the ready event are dropped.
     */
    public void processAmpedEvent(AmpedEvent e) {
        ChannelServerEntry cse = getChannelServerEntry();
        if (cse != null) {
            cse.receiveCommand();
        }
        switch (e.id) {
            case 2:
                break;
            case 59:
                processUnlock((BasicAmpedEvent)e);
                break;
            case 103:
                // Debug entries fake the ready event themselves, so they skip this log line.
                if (!(this instanceof Debug)) {
                    System.out.println("player[" + player.getName() + " eid:" + String.format("%04x", entryid) + " PLAYER_READY. time:" + Clock.time());
                }
                // The state becomes OK before playerGameReady runs, so events handled during or
                // after that call already pass the default-case state check.
                setState(STATE_OK);
                server.playerGameReady(this, e);
                break;

            case 105:
                // A non-zero argi is passed on as the boolean argument of server.logout.
                server.logout(this, ((BasicAmpedEvent)e).argi != 0);
                break;

            case 108:
            case 109:
                server.stage.processGuardian((BasicAmpedEvent)e);
                break;

            case 90:
                server.sayChat((BasicAmpedEvent)e);
                break;
            case 81:
                processClockSyncReq(e);
                break;
            case 85:
                server.invoke(e, 0);
                break;

            case 110:
                processUpdateUserDataRequest((BasicAmpedEvent)e);
                break;
            case 139:
                processSyncUserDataRequest((BasicAmpedEvent)e);
                break;
            case 112:
                processTryonUserDataRequest((BasicAmpedEvent)e);
                break;
            case 124:
                processAddUserItemsRequest((BasicAmpedEvent)e);
                break;
            case 126:
                processUseItemRequest((BasicAmpedEvent)e);
                break;
            case 129:
                processUpdateUserRelationsRequest((BasicAmpedEvent)e);
                break;

            case 135:
                processModifyGameSetting((GameSettingModifierEvent)e);
                break;

            case 79:
                processChangeGuardMode((BasicAmpedEvent)e);
                break;

            // These three ids only touch the event-log counters, which only Remote overrides.
            case 130 :
            case 131 :
            case 132 :
                processEventLog(e);
                break;

            case 162 :
                server.invoke(e, 0);
                break;

            // Unlisted ids while the state is PRESTART or NONE fall through silently.
            default :
                if (getState() == STATE_OK) {
                    processDefault(e);
                }
                break;
        }
    }

    /**
     * Hook for lock/unlock handshakes; only Remote sends a lock id.
     */
    public void sendLock() {}

    void processEventLog(AmpedEvent e) { }

    void processClockSyncReq(AmpedEvent e) { }

    void processUnlock(BasicAmpedEvent e) { }

    /**
     * Handles gameplay events once the entry is ready; each subclass decides whether to
     * rebroadcast, filter or drop them.
     */
    abstract void processDefault(AmpedEvent e);
    /**
     * Unwraps the first event argument and hands it to the public overload, which decides by its
     * runtime type.
     */
    void processUpdateUserDataRequest(BasicAmpedEvent e) {
        Object o = e.args[0];
        processUpdateUserDataRequest(o);
    }
    /**
     * Applies a client-sent user object under the server lock, and only while the stage allows
     * user-data requests; each type is handled differently and unknown types are ignored.
     */
    public void processUpdateUserDataRequest(Object o) {
        synchronized (server) {
            if (!server.stage.isUserdataReqEnabled()) {
                return;
            }
            // A UserInfo update is accepted only if its identity matches the cached one, its style
            // is valid for this user and the update is valid without item changes; rejected
            // updates return silently with no reply to the client.
            if (o instanceof UserInfo) {
                UserInfo ui = (UserInfo)o;
                if (!(ui instanceof NPCInfo)) {
                    ui.useItem(userdata.items);
                }
                if (ui.useridhash != userinfo.useridhash || !ui.name.equals(userinfo.name)) {
                    return;
                }
                if (!ui.checkStyle(userdata.userid)) {
                    return;
                }
                if (!ui.checkValidUpdateNoItem(userinfo, userdata.userid)) {
                    return;
                }
                // Expired parts are corrected against the cached items before diffing, so the diff
                // and the stored info reflect the corrected values.
                ui.checkExpiredAndCorrect(useritems);
                UserInfo diff = userinfo.getDiff(ui);
                // A diff with an empty mask means nothing changed, so no event 111 is sent and the
                // cached info stays as it is.
                if (diff.diffmask == 0) {
                    return;
                }
                // The stored info is ui.clone() rather than ui itself, and userdata.info is
                // pointed at it so both references agree.
                userinfo = ui.clone();
                userdata.info = userinfo;
                // Only the diff goes back to the player as event 111, not the whole info.
                player.sendEvent(BasicAmpedEvent.create(player.getID(), 111, diff));
            } else if (o instanceof UserQuest) {
                UserQuest uq = (UserQuest)o;
                userquest = (UserQuest)uq.clone();
                userdata.quest = userquest;
            } else if(o instanceof UserGuardianData){
                 // From a client guardian object only selectMission is taken; the rest of the
                 // server's guardian data is kept.
                 userguardian.selectMission = ((UserGuardianData)o).selectMission;
            } else if (o instanceof UserTalkFlags) {
                userdata.talkflags = (UserTalkFlags)o;
            } else if (o instanceof UserItems) {
                GameSetting.getSetting().println("processUpdateUserDataRequest.UserItems userid:" + userdata.userid);
                // The client's list is not taken: the items come from the server's copy, which
                // already holds what the client changed.
                Object items = server.getUserObject(1, entryid);
                if (items != null) userdata.items = (UserItems)items;
            }
        }
    }
    /**
     * argi picks which server-side object replaces the cached one: 0 reloads the whole entry
     * through setEntry, 1 replaces items and refreshes useritems too; other types are fetched and
     * logged but change nothing. A null lookup logs and returns. No server lock is taken here.
     */
    void processSyncUserDataRequest(BasicAmpedEvent e) {
        int type = e.argi;
        Object o = server.getUserObject(type, entryid);
        if (o == null) {
            System.out.println("SyncUserData null... type" + type + " eid" + entryid + " uidhash:" + userinfo.useridhash + " name:" + userinfo.name);
            return;
        }
        System.out.println("SyncUserData " + o + " type" + type + " eid" + entryid + " uidhash:" + userinfo.useridhash + " name:" + userinfo.name);
        switch (type) {
            case 0:
                setEntry(entryid, (UserData)o);
                break;
            case 1:
                userdata.items = (UserItems)o;
                useritems = userdata.items;
                break;
            default:
                break;
        }
    }
    /**
     * Previews an info change without storing it: userinfo is only diffed against the sent
     * UserInfo, and the diff goes back as event 113. Null args send event 113 with no diff; an
     * unchanged preview sends nothing.
     */
    void processTryonUserDataRequest(BasicAmpedEvent e) {
        synchronized (server) {
            if (!server.stage.isTryonEnabled()) {
                return;
            }
            if (e.args == null) {
                player.sendEvent(BasicAmpedEvent.create(player.getID(), 113));
            } else if (e.args[0] instanceof UserInfo) {
                UserInfo ui = (UserInfo)e.args[0];
                UserInfo diff = userinfo.getDiff(ui);
                if (diff.diffmask == 0) {
                    return;
                }
                player.sendEvent(BasicAmpedEvent.create(player.getID(), 113, diff));
            }
        }
    }

    /**
     * Adds client-reported items to the cached items under the server lock; items whose AmpedItem
     * is private are skipped, kind 23 is logged but not added, kind 5 is logged and added, and
     * anything else is added plainly.
     */
    void processAddUserItemsRequest(BasicAmpedEvent e) {
        Object o = e.args[0];
		if (o instanceof UserItems.Item[]) {
            UserItems.Item[] a = (UserItems.Item[])o;
            synchronized (server) {
                for(int l = 0; l < a.length; l++) {
                    // The try sits inside the loop, so an exception on one array element is
                    // printed and the remaining elements are still processed.
                    try {
                        if (!a[l].getAmpedItem().isPrivately()) {
                            if (a[l].kind == 23) {
                                String log = "StageServerPlayerEntry processAddUserItemsRequest get RM!!:" + a[l].id;
                                if(userinfo != null ){
                                    log += ":"+userinfo.useridhash;
                                }
                                System.out.println(log);
                            } else if (a[l].kind == 5) {
                                String log = "StageServerPlayerEntry processAddUserItemsRequest get ACCS!!:" + a[l].id;
                                if(userinfo != null ){
                                    log += ":"+userinfo.useridhash;
                                }
                                System.out.println(log);
                                useritems.addItem(a[l]);
                            } else {
                                useritems.addItem(a[l]);
                            }
                        }
                    } catch(Exception e1) { e1.printStackTrace(); }
                }
			}
		} else if (o instanceof UserItems.Item) {
            // Single-item form of the same rule; here an exception is swallowed without a trace.
            UserItems.Item i = (UserItems.Item)o;
            synchronized (server) {
                try {
                    if (!i.getAmpedItem().isPrivately()) {
                        useritems.addItem(i);
                    }
                } catch(Exception e1) {}
            }
        }
    }

    /**
     * Applies one UseItemInfo to the user data under the server lock, passing false as the second
     * argument; any exception is swallowed.
     */
    void processUseItemRequest(BasicAmpedEvent e) {
        synchronized (server) {
            try{
                userdata.processUseItem((UseItemInfo)e.args[0], false);
            }catch(Exception e1){}
        }
    }
    /**
     * The argument is a tuple read by index: 0 is the list kind, 1 the user id, 2 a Boolean
     * choosing add (true) or remove (false). Kind 0 edits friends, kind 1 edits the black list and
     * also updates the voice-chat ignore state; other kinds are ignored.
     */
    void processUpdateUserRelationsRequest(BasicAmpedEvent e) {
        Object o = e.args[0];
        UserRelations ur = userdata.relations;
        int kind = RaldelinUtil.argi(o, 0);
        int uid = RaldelinUtil.argi(o, 1);
        boolean b = ((Boolean)RaldelinUtil.argv(o, 2)).booleanValue();
        switch (kind) {
            case 0:
                if (b) ur.addFriend(uid);
                else ur.removeFriend(uid);
                break;
            case 1:
                if (b) ur.addBlackList(uid);
                else ur.removeBlackList(uid);
                server.ignoreVoiceChatPlayer(this, o);
                break;
            default :
                break;
        }
    }
    /**
     * Rebroadcasts the request to every client as event 136 with the same subid; args.clone()
     * gives a new array but shares its elements.
     */
    void processModifyGameSetting(GameSettingModifierEvent e) {
        GameSettingModifierEvent ret = new GameSettingModifierEvent();
        ret.id = 136;
        ret.subid = e.subid;
        ret.args = (Object[])e.args.clone();
        server.sendEventToAll(ret);
    }
    /**
     * Keeps the entry's and the player's guard mode equal and echoes id 79 with the new value to
     * the player, using the event's own source id.
     */
    void processChangeGuardMode(BasicAmpedEvent e){
        player.guardmode = e.argi;
        guardmode = e.argi;
        player.sendEvent(BasicAmpedEvent.create(e.srcid , 79, e.argi));
    }
    /**
     * Takes the server's clients lock around the queueing call; code that already holds that lock,
     * such as sendFragment(e, limsize), calls sendToClientWithoutLock directly instead.
     */
    public void sendToClient(AmpedEvent e) {
        synchronized (server.getClientsLock()) {
            sendToClientWithoutLock(e);
        }
    }
    public abstract void sendToClientWithoutLock(AmpedEvent e);
    /**
     * Pushes queued events to the client; returns false when the entry can no longer send.
     */
    public abstract boolean flushEvents(int lv);
    public void sendBasicToClient(int id) {
        sendToClient(BasicAmpedEvent.create(pid, id));
    }
    /**
     * Only events that report themselves as fragment events are measured and split, with a
     * 1200-byte limit; any other event is queued without taking the clients lock.
     */
    public void sendFragment(AmpedEvent e) {

        int fragmentsize = 1200;
        boolean fragmentevent = e.isFragmentEvent();

        if (fragmentevent) {
            sendFragment(e, fragmentsize);
        } else {
            sendToClientWithoutLock(e);
        }
    }
    /**
     * Encodes the event once just to measure it: up to limsize bytes it goes out whole through
     * sendToClient; larger payloads are split and sent as numbered FragmentEvents. Exceptions are
     * printed and the event is dropped.
     */
    public void sendFragment(AmpedEvent e, int limsize) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
            e.encode(eos);
            byte[] b = baos.toByteArray();
            if (b.length <= limsize) {
                sendToClient(e);
                return;
            }

            byte[][] sb = RaldelinUtil.splitBytes(b, limsize);
            // A 16-bit sequence number shared by all pieces of this payload: the shift keeps the
            // top 19 random bits and the mask keeps the low 16 of those.
            int seq = (new Random().nextInt() >>> 13) & 0xffff;
            synchronized (server.getClientsLock()) {
                // Flushing before the first piece sends earlier queued events ahead of the
                // fragments, and the final flush after the loop sends the last pieces; each piece
                // carries seq, its index and the piece count.
                flushEvents(0);
                for (int l = 0; l < sb.length; ++l) {
                    FragmentEvent fe = FragmentEvent.create(seq, l, sb.length, sb[l]);
                    sendToClientWithoutLock(fe);
                    // For the "vn" and "cn" language settings every piece is flushed on its own
                    // instead of in one batch.
                    if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                        flushEvents(0);
                    }
                }
                flushEvents(0);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Rolls each ability of the given type: an ability whose KMath.rndi(1000) roll falls below its
     * val adds one item from the table at ps with that ability's flags. One of the collected items
     * is picked at random; null when the player has no stats or no roll passes.
     */
    private UserItems.Item getBonusTreasure(int ability, int ps, TreasureTable tt) {
        if (player == null || player.psd == null) {
            return null;
        }
        AbilityData[] ab = player.psd.getAbilities(ability);
        ArrayList a = new ArrayList();
        for (int l = 0; l < ab.length; ++l) {
            if (KMath.rndi(1000) < ab[l].val) {
                a.add(tt.getTreasureItem(ps, ab[l].flags));
            }
        }
        if (a.size() > 0) {
            return (UserItems.Item)a.get(KMath.rndi(a.size()));
        }
        return null;
    }
    /**
     * Reports whether all listed users connect from the same address as this entry's user. GMs or
     * GM assistants, an address of "0", or any differing address give false; users without a
     * channel entry are skipped, and missing channel lookups or any exception give true.
     */
    public boolean isAllSameAddr(UserInfo[] ui) {

        if (server.getStageServerRunner() != null && server.getStageServerRunner().ch != null) {
            ChannelServerEntry e = server.getStageServerRunner().ch.getEntryUserHash(userinfo.useridhash);
            if (e != null) {
                try {
                    if (ui[0].isGM() || ui[0].isGMAssistant()) {
                        return false;
                    }
                    String addr = e.getConnectAddr();
                    if (addr.equals("0")) {
                        return false;
                    }

                    for (int i = 1; i < ui.length; i++) {
                        if (ui[i].isGM() || ui[i].isGMAssistant()) {
                            return false;
                        }
                        ChannelServerEntry e2 = server.getStageServerRunner().ch.getEntryUserHash(ui[i].useridhash);
                        if (e2 != null) {
                            String caddr = e2.getConnectAddr();
                            if (caddr.equals("0")) {
                                return false;
                            }
                            if (!addr.equals(caddr)) {
                                return false;
                            }
                        }
                    }
                    return true;
                } catch(Exception e1) {
                    return true;
                }
            }
        }
        return true;
    }
    /**
     * Connect address found through the channel entry for this user's id hash; null without
     * userinfo, and "" when there is no entry or reading the address throws.
     */
    public String getAddrFromHash() {
        if(userinfo == null) return null;

        String addr = "";
        ChannelServerEntry e = server.getStageServerRunner().ch.getEntryUserHash(userinfo.useridhash);
        if (e != null) {
            try {
                addr = e.getConnectAddr();
            } catch(java.lang.Exception e1) {
            }
        }
        return addr;
    }
    /**
     * Same as getAddrFromHash but looked up by this entry's own entryid.
     */
    public String getAddrFromEntryID() {
        if(userinfo == null) return null;

        String addr = "";
        ChannelServerEntry e = server.getStageServerRunner().ch.getEntry(entryid);
        if (e != null) {
            try {
                addr = e.getConnectAddr();
            } catch(java.lang.Exception e1) {
            }
        }
        return addr;
    }

    /**
     * Shorthand that passes scorerate -1 and automatch false.
     */
    public void completeQuest(TournamentData game, TournamentData.Stage stage, int stageidx, Object record, PlayerRecord prec, int playtime) {
        completeQuest(game, stage, stageidx, record, prec, playtime, -1, false);
    }
    /**
     * Shorthand that passes tourid -1, which matches no type-16 quest condition.
     */
    public void completeQuest(TournamentData game, TournamentData.Stage stage, int stageidx, Object record, PlayerRecord prec, int playtime, int scorerate, boolean automatch) {
        completeQuest(game, stage, stageidx, record, prec, playtime, scorerate, automatch, -1);
    }
    /**
     * Builds and grants the tournament result: advances quests, then, for a TournamentRecord with
     * a final record, derives a play score, rolls treasures, builds a TournamentReward with every
     * multiplier and penalty, applies random drops, and finally adds score, money and items to the
     * user. Without quest data nothing happens at all.
     */
    public void completeQuest(TournamentData game, TournamentData.Stage stage, int stageidx, Object record, PlayerRecord prec, int playtime, int scorerate, boolean automatch, int tourid) {
        if (userquest == null) {
            return;
        }
        GameSetting set = GameSetting.getSetting();
        // The snapshot must be taken before the loop below changes progress; it becomes
        // r.oldquest.
        oldquest = (UserQuest)userquest.clone();
        for (int l = 0; l < userquest.challenging.size(); ++l) {
            UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
            QuestData q = set.getQuest(c.quest);
            // Quest types that count this game: 1 always, 10 only in training, 17 only in
            // dogfight, 16 only for tourid 0 or 1, 18 only outside training with a matching style;
            // && binds tighter than ||, so each type line stands alone.
            if (
                q.type == 1 ||
                q.type == 10 && game.trainingmode ||
                q.type == 17 && game.isDogfight() ||
                q.type == 16 && (tourid == 0 || tourid == 1) ||
                q.type == 18 && !game.trainingmode && q.isSameStyle(userdata.info.style)
            ) {
                if (!c.checkFail(q.fail)) {
                    int p = c.progress;
                    // Progress is advanced by the quest's completer and clamped to ordernum;
                    // quests already at ordernum or failed are left alone.
                    if (p < q.ordernum) {
                        QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                        if (comp != null) {
                            p = Math.min(comp.completeOrder(game, stageidx, q, p, player, record) , q.ordernum);
                            c.setProgress(p);
                        }
                    }
                }
            }
        }
        // Weapons used this match are deducted whether or not a reward follows.
        userdata.decWeapon(player.rec == null ? 0 : player.rec.wpused);

        if(record instanceof TournamentRecord && ((TournamentRecord)record).finalrecord != null) {
            TournamentRecord rec = (TournamentRecord)record;
            TournamentRecord.Player p = rec.getFinalRecord(entryid);
            int playscore = 0;
            int rank = 0;

            // Score above 1800 counts half: 2400 gives (2400 - 1800) / 2 + 1800 = 2100, while 1500
            // stays 1500.
            playscore += p.score < 1800  ? p.score : (p.score - 1800) / 2 + 1800;
            if (rec.team) {
                // Team games add 40 per player for the winning side and 10 per player otherwise,
                // e.g. a winner among 4 players gets +160.
                playscore += (TournamentRecord.isTeamWinner(p, rec.finalrecord) ? 40 : 10) * rec.finalrecord.length;
            } else {
                // Solo games add 20 × players / rank, e.g. rank 2 of 4 gives 40; a player missing
                // from the final record gets rank 0 and no bonus.
                rank = rec.indexOf(p, rec.finalrecord) + 1;
                if (rank > 0) {
                    playscore += (20 * rec.finalrecord.length) / rank;
                }
            }
            // The stage's dupecheck level on death and damage points cuts the play score: 1 keeps
            // three quarters (2100 becomes 1575), 2 keeps half; other values leave it unchanged.
            int dupecheck = stage.dupecheck(prec.diept, prec.dmgpt);
            switch (dupecheck) {
                case 1:
                    playscore = playscore * 3 / 4;
                    break;
                case 2:
                    playscore /= 2;
                    break;
            }
            // Training keeps 10 percent, e.g. 1575 becomes 157 by integer division.
            if (game.trainingmode) {
                playscore = playscore * 10 / 100;
            }
            float getper = 0;
            boolean dogdupecheck = false;
            // Dogfight scoring goes through the stage rule, and getper is the raw score as a
            // fraction of the required score for this many players; when the rule's dupecheck is
            // set, half the score (integer-halved first) is used.
            if (game.isDogfight()) {
                dogdupecheck = server.stage.rule.dupecheck();
                playscore = server.stage.rule.getScore(dogdupecheck, playscore, scorerate);
                if (dogdupecheck) {
                    getper = ((float)(p.score / 2)) / game.getReqScore(rec.finalrecord.length);
                } else {
                    getper = ((float)p.score) / game.getReqScore(rec.finalrecord.length);
                }
            }

            // The stage returns three treasure slots; dogfight picks its level from getper, other
            // games from the play score, with dupecheck passed in both cases.
            UserItems.Item[] ti;
            if (game.isDogfight()) {
                ti = stage.getTreasureItems(TreasureTable.getDogfightRankScore(getper, game.teambattle), dupecheck);
            } else {
                ti = stage.getTreasureItems(playscore, dupecheck);
            }
            UserItems.Item ti1 = ti[0];
            UserItems.Item ti2 = ti[1];
            UserItems.Item ti3 = ti[2];

          	int qget = 0;

            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);

                // For a type-9 quest, the first of the three drops that the quest counts as a drop
                // item gets its count raised by the event item bonus, e.g. 4 with bonus 50 becomes
                // 6; only one drop per quest is boosted.
                if (q.type == 9) {

                    if(ti1 != null && q.isDropItem(ti1)){
                        float qinum = ti1.num;
                        int bonus = userdata.getEventItemBonus();
                        if (bonus != 0) {
                            qinum = qinum * (100+bonus) / 100;
                        }
                        ti1.num = (short)qinum;
                    }else if(ti2 != null && q.isDropItem(ti2)){
                        float qinum = ti2.num;
                        int bonus = userdata.getEventItemBonus();
                        if (bonus != 0) {
                            qinum = qinum * (100+bonus) / 100;
                        }
                        ti2.num = (short)qinum;
                    }else if(ti3 != null && q.isDropItem(ti3)){
                        float qinum = ti3.num;
                        int bonus = userdata.getEventItemBonus();
                        if (bonus != 0) {
                            qinum = qinum * (100+bonus) / 100;
                        }
                        ti3.num = (short)qinum;
                    }

                } else if (q.type == 4 || q.type == 7) {
                    // Type 4 and 7 quests that are not failed and whose date progress is not -2
                    // may add their own quest items.
                    if (!c.checkFail(q.fail) && q.getDateProgress() != -2) {
                        int num = RaldelinUtil.argc(q.arg);
                        for (int l2 = 0; l2 < num; l2++) {
                            if (RaldelinUtil.argv(q.arg, l2) instanceof QuestData.QuestItem) {
                                QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(q.arg, l2);
                                // An item is rolled only if its game type is -1 or 0, the stage
                                // matches, the play score reaches its threshold, a 0–99 random
                                // roll is at most qi.rate, and it does not repeat any of the three
                                // current drops.
                                if ((qi.gametype == -1
                                     || qi.gametype == 0)
                                    && qi.stageCheck(game.getID(), game.getID(stage))
                                    && playscore >= qi.playscore
                                    && (int)(Math.random() * 100) <= qi.rate
                                    && (ti1 == null || (ti1.kind != qi.kind || ti1.id != qi.id))
                                    && (ti2 == null || (ti2.kind != qi.kind || ti2.id != qi.id))
                                    && (ti3 == null || (ti3.kind != qi.kind || ti3.id != qi.id))
                                ) {
                                    int bonus = 0;
                                    if (set.isBoostEnable(1, qi)) {
                                        bonus = userdata.getEventItemBonus();
                                    }
                                    float qinum;
                                    // getRndNum returning -1 means one item; with an event bonus
                                    // the count is scaled by (100 + bonus) / 100, e.g. 3 with
                                    // bonus 20 gives 3.6, cast to 3 below, and -1 with bonus 20
                                    // gives 120 / 100 = 1.
                                    if (bonus == 0) {
                                        qinum = qi.getRndNum(0);
                                        if (qinum == -1.0f) {
                                            qinum = 1;
                                        }
                                    } else {
                                        qinum = qi.getRndNum(0, bonus);
                                        if (qinum != -1.0f) {
                                            qinum = qinum * (100+bonus) / 100;
                                        } else {
                                            qinum = (1 * (100+bonus))/100;
                                        }
                                    }

                                    UserItems.Item i = new UserItems.Item(qi.kind, qi.id, (int)qinum, qi.gettype, ServerTime.getTime(),0);
                                    // Quest items fill the slots from the last backward, ti3 then
                                    // ti2 then ti1, replacing the stage treasure there; from the
                                    // fourth item on the switch matches nothing, so further rolls
                                    // are discarded.
                                    switch (qget++) {
                                        case 0 :
                                            ti3 = i;
                                            break;
                                        case 1 :
                                            ti2 = i;
                                            break;
                                        case 2 :
                                            ti1 = i;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TournamentReward r = new TournamentReward();
            if (rec.team) {
                // Team games credit the whole team's score from the final record; solo games the
                // player's own score.
                r.getscore = TournamentRecord.getTeamScore(p.group, rec.finalrecord);
            } else {
                r.getscore = p.score;
            }
            if (game.isDogfight()) {
                r.getscore = server.stage.rule.getScore(dogdupecheck, r.getscore, scorerate);
            }
            r.tourid = game.getID();
            r.stageid = stage.getID(game);
            r.team = rec.team;
            r.automatch = automatch;
            r.oldscore = (int)userinfo.score;
            r.oldquest = oldquest;
            r.newquest = userquest;
            r.treasureid = stage.treasureid;
            // Base money is 40 plus one per 50 points, e.g. getscore 1000 gives 60; gmoney keeps
            // this base so the ability money bonus below is a percent of it alone, not of the
            // record money added next.
            r.gamemoney = 40 + (r.getscore / 50);
            int gmoney = r.gamemoney;

            // First stage gives 1 experience, later stages 2.
            r.exp = stageidx == 0 ? 1 : 2;
            r.roomgrade = server.roominfo == null ? -1 : server.roominfo.grade;
            r.bonus += prec.bonus;
            r.gamemoney += prec.gamemoney;
            // Win points are divided by stage index + 1, e.g. 90 on stage index 2 gives 30.
            r.winpt  = prec.winpt / (stageidx + 1);
            r.killpt = prec.killpt;
            r.diept  = prec.diept;
            // Attack and damage points are stored divided by 10; the random-treasure calls pass
            // r.atkpt * 10 to get back roughly the original scale, less the truncated remainder.
            r.atkpt  = prec.atkpt / 10;
            r.dmgpt  = prec.dmgpt / 10;
            r.wpused = prec.wpused;
            r.glidept = prec.glidept;
            r.deadtime = prec.deadtime;

            // Players whose rank index is below 3 get a flat 500 bonus.
            if (userinfo.getRank(true).idx < 3) {
                r.bonus += 500;
            }

            String clog = "GetAbnormalScore!!!! StageServerPlayerEntry completeQuest";
            int sbonus;
            // The ability score bonus is a percent of getscore, e.g. sbonus 10 on 1200 adds 120; a
            // status modifier can add to it through the one-element array. Any exception is
            // printed and the reward continues without the rest of the bonus.
            try {
                sbonus = player.psd.sumAbility(100);
                Integer[] ability_value = new Integer[1];
                if (player.applyStatusModifier(145, 0, ability_value)) {
                    // スコアボーナス付加が返ってきたら求めた値に足しこむ
                    sbonus += ability_value[0].intValue();
                }
                clog += " uih:"+userinfo.useridhash+" sbo:"+sbonus;
                if (sbonus > 0) {
                    r.bonus += sbonus * r.getscore / 100;
                }
                int mbonus;
                mbonus = player.psd.sumAbility(101);
                if (player.applyStatusModifier(146, 0, ability_value)) {
                    // ゲームマネーボーナス付加が返ってきたら求めた値に足しこむ
                    mbonus += ability_value[0].intValue();
                }
                if (mbonus>0) {
                    r.gamemoney += mbonus * gmoney / 100;
                }
            } catch (Exception e) {
                System.err.println("ABILITY_SCOREBONUS err? :" + e);
            }
            // Guild goods with index 20 scale both score and bonus by the guild rate, goods with
            // index 19 scale money; no channel entry or guild data means no change.
            if(userinfo.guild != 0){
                GuildData gd = getGuildData();
                if (gd != null) {
                    if(gd.hasGoods(gd.getIndex(20))){
                        r.getscore = (int)(r.getscore * gd.getRate(20));
                        r.bonus = (int)(r.bonus * gd.getRate(20));
                        clog += " ggoods:"+gd.getRate(20);
                    }
                    if(gd.hasGoods(gd.getIndex(19))){
                        r.gamemoney = (int)(r.gamemoney * gd.getRate(19));
                    }
                }
            }

            // User bonus percents apply next, e.g. getscore 1000 with bonus 20 becomes 1200; a
            // stage bonus ratio other than 1.0 then scales score and money.
            r.getscore = (r.getscore * (100 + userdata.getBonusScore())) / 100;
            r.gamemoney = (r.gamemoney * (100 + userdata.getBonusWin())) / 100;
            if(stage.bonusratio != 1.0f){
                r.getscore = (int)(r.getscore * stage.bonusratio);
                r.gamemoney = (int)(r.gamemoney * stage.bonusratio);
            }
            // Money is cut by dupecheck here too: level 2 or more halves it, level 1 keeps three
            // quarters.
            if (dupecheck >= 2) {
                r.gamemoney /= 2;
            } else if (dupecheck >= 1) {
                r.gamemoney = (r.gamemoney * 3) / 4;
            }
            // Training keeps 10 percent of score and bonus and pays no money.
            if (game.trainingmode) {
                r.getscore = r.getscore * 10 / 100;
                r.bonus = r.bonus * 10 / 100;
                r.gamemoney = 0;
            }
            // Games with at most two players outside training take the tournament's penalty factor
            // on score, bonus and money, unless that factor is exactly 1.0; the same flag also
            // withholds the three treasure drops below.
            boolean pharming = false;
            if (!game.trainingmode && rec.finalrecord.length <= 2 && game.pharmingpenalty != 1.0f) {
                pharming = true;
            }
            if (pharming) {
                r.getscore = (int)(r.getscore * game.pharmingpenalty);
                r.bonus = (int)(r.bonus * game.pharmingpenalty);
                r.gamemoney = (int)(r.gamemoney * game.pharmingpenalty);
            }

            // With play-time limiting on and its flag 8 set, the reward is recalculated either
            // from limit data or from the play time computed by getPlayTime.
            if (set.playtimelimitenabled) {
                if (PlayTimeLimit.getFlag(8)) {
                    if (set.sdoa) {
                        PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(userdata.talkflags);
                        PlayTimeLimit.calcReward(r, ld);
                    } else {
                    PlayTimeLimit.calcReward(r, getPlayTime(userdata.talkflags));
                    }
                }
            }

            // A medal item takes the extra slot when the score crosses a new medal threshold;
            // otherwise, below dupecheck 2 and outside training, a bonus treasure is rolled at
            // playscore × 2/5 plus −200 to +149, e.g. playscore 1000 gives 200 to 549, with the
            // table's item 0 as fallback when the stage allows.
            UserItems.Item ti4 = null;
            if (useritems.newMedalCheck(r.getscore + r.bonus)) {
                ti4 = new UserItems.Item((byte)15, 42, 1, 2, System.currentTimeMillis(),0);
            } else if (dupecheck < 2 && !game.trainingmode) {
                ti4 = getBonusTreasure(102, playscore * 2 / 5 + (int)(Math.random() * 350) - 200, stage.getTreasureTable());
                if (ti4 == null && stage.addbonusitem) {
                    ti4 = stage.getTreasureTable().getTreasureItem(0);
                }
            }
            // Training or penalty games drop the three treasure slots, while the extra slot ti4 is
            // still granted.
            if (!game.trainingmode && !pharming) {
                if(ti1 != null)
                  winitems.add(ti1);
                if(ti2 != null)
                  winitems.add(ti2);
                if(ti3 != null)
                  winitems.add(ti3);
            }
            if (ti4 != null) winitems.add(ti4);
			r.winitems = (UserItems.Item[])winitems.toArray(new UserItems.Item[winitems.size()]);
            r.rank = rank;
            r.playernum = rec.finalrecord.length;

            // Dogfight and ordinary tournaments feed different record totals, and the style level
            // is recomputed from the updated style experience right after.
            if (game.isDogfight()) {
                userdata.rec.addDogfihtReward(userdata, r);
            } else {
                userdata.rec.addTournamentReward(userdata, r);
            }
            StyleData sd = set.getStyle(userinfo.style);
            userinfo.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group));

            // Random drops run only for non-GM players. Each table in date range is tried in turn;
            // a table tied to a quest is tried only if the player is challenging that quest, the
            // quest is within its term, and the quest items are not yet held.
            if (!userinfo.isGM()) {
                RandomTreasure[] rt = set.getRandomTreasure();
                if (set.tourrnddropenabled && !game.trainingmode&& rt!=null) {
                    r.randiteminfo = new int[rt.length][];
                    for(int i=0; i<rt.length; i++){
                    	if(rt[i] != null && rt[i].isTargetDate()){
                    		if (rt[i].questid != -1) {
                    	        boolean quest = false;
                    	        int qid = rt[i].questid;
                    	        for (int l = 0; l < userquest.challenging.size(); ++l) {
                    	            UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                    	            if (c != null && qid == c.quest) {
                    	                QuestData qd = set.getQuest(c.quest);
                    	                if (qd.isQuestTerm() && !qd.hasQuestItems(userdata.items)) {
                    	                    quest = true;
                    	                }
                    	                break;
                    	            }
                    	        }
                    	        if (!quest) {
                    	            continue;
                    	        }
                    	    }
                            // getTreasure returns the updated items, a Boolean flag and an Integer
                            // index; the returned items replace useritems, and their parameter 14
                            // holds per-table data either as a 2-D array or as one row for table
                            // 0.
                            Object[] obj = rt[i].getTreasure(userdata.userid, userdata.items, playtime, userdata.info.getRank(true).idx, r.atkpt * 10, i);
                            useritems = (UserItems)obj[0];
                            Object prmobj = useritems.getParam(14);
                            int[][] prm = null;
                            if(prmobj instanceof int[][]){
                                prm = (int[][])prmobj;
                            }else if(prmobj instanceof int[]){
                                prm = new int[rt.length][3];
                                prm[0] = (int[])prmobj;
                            }
                            int ridx = ((Integer)obj[2]).intValue();
                            if(prm != null && prm.length>i){
                                if(prm[i] != null){
                                    // Client info row: flag as 1 or 0, the table's three
                                    // parameters, the rank index and the returned index.
                                    r.randiteminfo[i] = new int[]{
                                            ((Boolean)obj[1]).booleanValue() ? 1 : 0
                                            , prm[i][0]
                                            , prm[i][1]
                                            , prm[i][2]
                                            , userdata.info.getRank(true).idx
                                            , ridx
                                        };
                                }
                            }
                            r.playtime = playtime;
                    	}
                    }
                }
                // Second random-drop table; its data comes from parameter 20 as four values, and
                // it is skipped when getTreasure returns null.
                if (set.rnddropenabled && !game.trainingmode && set.getRandomTreasure2().isTargetDate()) {
                    Object[] obj = set.getRandomTreasure2().getTreasure(userdata.userid, userdata.items, playtime, userdata.info.getRank(true).idx, r.atkpt * 10);
                    if (obj != null) {
                        useritems = (UserItems)obj[0];
                        int[] prm = (int[])useritems.getParam(20);
                        if(prm != null){
                            r.randiteminfo2 = new int[]{
                                ((Boolean)obj[1]).booleanValue() ? 1 : 0
                                , prm[0]
                                , prm[1]
                                , prm[2]
                                , prm[3]
                                , userdata.info.getRank(true).idx
                            };
                        }
                        r.playtime = playtime;
                    }
                }
            }
            // The reward keeps its own array copy, so clearing winitems afterwards does not empty
            // r.winitems.
            reward = r;
            winitems.clear();

            if(!userinfo.isGM()){
                // Totals above 70000 are logged with the multipliers that produced them.
                if((r.getscore + r.bonus) > 70000){
                    clog += " stbo:"+stage.bonusratio+" usbo:"+userdata.getBonusScore()+" fscore:"+r.getscore+" fbo:"+r.bonus+" total:"+(r.getscore + r.bonus);
                    System.out.println(clog);
                }
                // When addScore returns true for a user that isIDCUid accepts, the new rank index
                // is sent to the channeling server as event 3.
                if (userdata.addScore(r.getscore + r.bonus) && GameSetting.isIDCUid(userdata.userid)) {
                    ChannelingServerConnector csc = new ChannelingServerConnector();
                    csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
                }
                useritems.addGameMoney(r.gamemoney);
                if (r.winitems!= null) {
                    // Item boosts are applied to the reward's items before they are added, so the
                    // reward shown to the client carries the boosted counts; each add has its own
                    // try, so one failure does not stop the rest.
                    itemDropBoost(r.winitems);
                    for (int l = 0; l < r.winitems.length; ++l) {
                        try{
                            if (r.winitems[l].kind == 23) {
                                String log = "StageServerPlayerEntry completeQuest winitems item!!:"+r.winitems[l].kind+":"+r.winitems[l].id;
                                if(userinfo != null ){
                                    log += ":"+userinfo.useridhash;
                                }
                                System.out.println(log);
                            }else if (r.winitems[l].kind == 5) {
                                String log = "StageServerPlayerEntry completeQuest winitems item!!:"+r.winitems[l].kind+":"+r.winitems[l].id;
                                if(userinfo != null ){
                                    log += ":"+userinfo.useridhash;
                                }
                                System.out.println(log);
                            }
                            useritems.addItem(r.winitems[l]);
                        }catch(Exception e){}
                    }
                }
                // Rank progress 4 is updated with the count of mastered styles, when the items
                // hold a rank.
                UserRank ur = useritems.getUserRank(false);
                if (ur != null) {
                    ur.progress(4, userdata.rec.getMasterStyleNum());
                }
            }
        }
    }
    /**
     * Builds and grants the guardian-episode result: decodes the episode id, picks the rule from
     * the current task, computes score, money and dupecheck, chooses items by rule type, advances
     * or removes quests, records the reward, updates episode lists and dungeon state, rolls random
     * drops, and finally grants score, money and items and consumes the master's tickets.
     */
    public void completeGuardian(int eid, GuardianRecord rec, boolean master) {
        GameSetting set = GameSetting.getSetting();
        // Bit 30 of eid is a flag stored as ones; the low 30 bits are the episode index, e.g.
        // 0x40000005 gives ones = true and episode 5.
        boolean ones = (eid & 0x40000000) != 0;
        eid = eid & 0x3fffffff;
        // rec.type 0 is a clear and 2 an absent master; other values count as not cleared.
        boolean clr = rec.type == 0;
        boolean absenteeMaster = rec.type == 2;
        GuardianData.Episode ep = set.getGuardian().episode[eid];
        GuardianReward r = new GuardianReward();

        ArrayList delep = new ArrayList();

        GuardianRule rule = null;
        // The rule comes only from an episode-stage task or an invoked episode task; for any other
        // task rule stays null.
        if(server.getTask() instanceof GuardianTaskChain.EpisodeStageTask) {
            rule = ((GuardianTaskChain.EpisodeStageTask)(server.getTask())).rule;
        } else if(server.getTask() instanceof InvokedEpisodeTask) {
            rule = ((InvokedEpisodeTask)(server.getTask())).rule;
        }
        if(rule != null) {
            r.masterid = rule.masterid;
            r.player_num = rule.server.getPlayerEntryNum();
        }
        r.clear = clr;
        r.oldscore = (int)userinfo.score;
        r.oldeprank = userguardian.getEpisodeRank(userinfo.getRank(true).idx);
        // Base money is 30 on clear or 15 otherwise plus one per 60 points, e.g. score 1200
        // cleared gives 50; each picked key adds 20 to the score below.
        r.gamemoney = (clr ? 30 : 15) + rec.score / 60;
        r.bonus = 0;
        r.playtime = rec.playtime;
        r.enemynum = rec.enemynum;
        r.enemy = rec.enemy;
        r.busteruid = rec.busteruid;
        r.myuid = player == null ? -1 : player.userinfo.useridhash;
        r.roomid = server.roominfo == null ? -1 : server.roominfo.ssid;

        r.getscore = rule.calc_getscore(rec, userinfo.useridhash);
        r.getscore += rec.pickedKey * 20;
        r.pickedKey = rec.pickedKey;
        r.continueCount = rec.continueCount;
        r.realtimeuseticket = rule.realtimeuseticket;
        int dupecheck = 0;
        // Mass-buster games count fewer than 20 enemies as a duplicate (1 on clear, 2 otherwise)
        // and pay one coin per non-zero busteruid on clear, none on failure; other rules flag a
        // duplicate below a third of the episode's enemies, e.g. 9 of 30.
        if(rule instanceof MassBusterRule){
            if(r.enemynum <20){
                dupecheck = clr ? 1 : 2;
            }
            if(clr) {
                int money = 0;
                for(int i = 0; i < rec.busteruid.length; i++) {
                    if(rec.busteruid[i] != 0) {
                        money++;
                    }
                }
                r.gamemoney = money;
            } else {
                r.gamemoney = 0;
            }
        }else if(r.enemynum < ep.getTotalEnemyNum() / 3){
            dupecheck = clr ? 1 : 2;
        }

        // ディフェンスには乗算しない
        if (!(rule instanceof DefenseRule)) {
            // User bonus percent, then the episode ratio, e.g. 1000 with bonus 10 and ratio 1.5
            // gives 1100 then 1650.
            r.getscore = (r.getscore * (100 + userdata.getBonusScore())) / 100;
            r.getscore = (int)(r.getscore * ep.bonusratio);
        }

        // The player's live record adds its bonus, money and combat stats; attack and damage are
        // stored divided by 10, and weapons used include those from the guardian record.
        if (player != null) {
            r.bonus += player.rec.bonus;
            r.gamemoney += player.rec.gamemoney;
            r.killpt = player.rec.killpt;
            r.diept = player.rec.diept;
            r.atkpt = player.rec.atkpt / 10;
            r.dmgpt = player.rec.dmgpt / 10;
            r.wpused = player.rec.wpused + rec.wpused;
        }

        if (set.playtimelimitenabled) {
            if (PlayTimeLimit.getFlag(8)) {
                if (set.sdoa) {
                    PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(userdata.talkflags);
                    PlayTimeLimit.calcReward(r, ld);
                } else {
                PlayTimeLimit.calcReward(r, getPlayTime(userdata.talkflags));
                }
            }
        }

        // playscore is fixed here, after multipliers and play-time limits, and is what quest items
        // compare against their threshold.
        int playscore = r.getscore;
        UserGuardianData.EpisodeInfo epinfo = userguardian.getEpisodeInfo(eid);
        int qget = 0;
        // A first clear of an episode that has a first-clear present gives exactly that present,
        // outside dungeon rules, and skips every other item source.
        if ((clr && !(rule instanceof DungeonRule)) && ep.present_first != null && epinfo != null && epinfo.clear == 0) {
            r.winitems = ep.present_first;
        } else if (rule instanceof DungeonRule) {
            // Dungeons pay per cleared floor, counting floor minus warped floors and including
            // index 0: floor 3 with no warps gives 10 + 15 + 20 + 25 = 70, halved on failure; from
            // index 9 each floor pays 55.
            DungeonRule dr = (DungeonRule)rule;
            int sum = 0;
            int clearFloorCount = (dr.floor - dr.warpFloorCount);
            for (int l = 0; l <= clearFloorCount ; l++) { // 0で始まるので注意
                sum += 10 + 5 * Math.min(l, 9); // 各フロア克服のゲームマネー
            }
            r.gamemoney += clr ? sum : (sum/2);
            r.winitems = dr.getPlayerGetItem(entryid);
            // On failure the picked-up items are kept but marked with gettype 19.
            if (!clr && r.winitems != null) {
                for (int l = 0; l < r.winitems.length; ++l) {
                    r.winitems[l].gettype = 19;
                }
            }
        } else if (rule instanceof DungeonTimeAttackRule) {
            // クリアランクを取得
            int clearLevel = TreasureTable.getTimeAttackRank(r.playtime / 1000, clr);
            // Time-attack rank comes from play time in seconds; the player's picked-up items are
            // kept and one rank item, if any, is appended at the end.
            DungeonTimeAttackRule dr = (DungeonTimeAttackRule)rule;
            UserItems.Item[] getitem = dr.getPlayerGetItem(entryid);
            // ランクアイテムは先頭の1つだけ使う
            UserItems.Item[] getitem2 = ep.getTreasureItems(clearLevel, dupecheck);
            int length = getitem2[0] != null ? getitem.length + 1 : getitem.length;
            UserItems.Item[] item = new UserItems.Item[length];
            for (int n = 0; n < getitem.length; n++) {
                item[n] = getitem[n];
            }
            // ランクアイテム
            if (getitem2[0] != null) {
                item[getitem.length] = getitem2[0];
            }
            r.winitems = item;
            if (!clr && r.winitems != null) {
                for (int l = 0; l < r.winitems.length; ++l) {
                    r.winitems[l].gettype = 19;
                }
            }
        } else if(rule instanceof CoreRule){
            // Core rule: on failure every picked-up item count drops to 30 percent, at least 1,
            // e.g. 10 becomes 3 and 5 becomes 1; ability 40 raises the core drop rate above 100,
            // and winitems is ordered cores, picked items, medal.
            CoreRule cr = (CoreRule)rule;
            r.bossnum = cr.busterdbosscount;
            UserItems.Item medal = null;
            if (useritems.newMedalCheck(r.getscore + r.bonus)) {
                medal = new UserItems.Item((byte)15, 42, 1, 2, System.currentTimeMillis(),0);
            }
            UserItems.Item[] get = cr.getPlayerGetItem(entryid);
            if (!clr && get != null) {
                for (int l = 0; l < get.length; ++l) {
                    get[l].num = (short)Math.max(1, (int)(get[l].num * 0.3));
                }
            }
            int corerate = 100;
            if(player != null && player.psd != null){
                corerate += player.psd.sumAbility(40);
            }
            UserItems.Item[] core = ep.treasures.getAccsCoreTreasures(r, corerate);
            int num = (core != null ? core.length : 0) + (get != null ? get.length : 0) + (medal != null ? 1 : 0);
            // With no cores, items or medal, winitems stays null.
            if (num > 0) {
                r.winitems = new UserItems.Item[num];
                int c = 0;
                if (core != null) {
                    System.arraycopy(core, 0, r.winitems, c, core.length);
                    c += core.length;
                }
                if (get != null) {
                    System.arraycopy(get, 0, r.winitems, c, get.length);
                    c += get.length;
                }
                if (medal != null) {
                    r.winitems[c++] = medal;
                }
            }
        } else {
            // MassBuster,KeyHunter,Defense
            // ルールによってトレジャーの判定を変える
            int lv;
            // Mass buster ranks by score and enemies, defense by score alone, and any other rule
            // by picked keys; a failed game always uses level 0.
            if(rule instanceof MassBusterRule){
                lv = TreasureTable.getBusterRank(ep.ruletype, r.getscore+r.bonus, rec.enemynum);
            }else if(rule instanceof DefenseRule){
                lv = TreasureTable.getDefenseRank(r.getscore+r.bonus);
            }else{
                // KeyHunter
                lv = TreasureTable.getKeyRank(rec.pickedKey);
            }
            int clearLevel = clr ? lv : 0; // クリアしてないときは0
            UserItems.Item[] ti = ep.getTreasureItems(clearLevel, dupecheck);
            // マスターが不在だったらトレジャーは無し
            if (absenteeMaster) {
                // An absent master gets no treasure slots, though quest and enemy bonus items may
                // still fill them.
                ti[2] = null;
                ti[1] = null;
                ti[0] = null;
            }
            UserItems.Item ti1 = ti[0];
            UserItems.Item ti2 = ti[1];
            UserItems.Item ti3 = ti[2];

            // clr is in the loop condition, so quest items are rolled only on a clear.
            for (int l = 0; clr && l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);
                if (q.type == 9) {
                    // Type-9 quests read their target NPC from the first QuestItem of the first
                    // argument; each defeated enemy with that id gives one roll of a random quest
                    // item.
                    Object arg = ((Object[])q.arg)[0];
                    int npcid = ((QuestData.QuestItem[])arg)[0].npcid;
                    for (int j = 0; j < r.enemynum; ++j) {
                        if (r.enemy[j] == npcid) {
                            QuestData.QuestItem qi = q.getRndQuestItem(useritems);
                            if (qi != null) {
                                int bonus = 0;
                                if (set.isBoostEnable(1, qi)) {
                                    bonus = userdata.getEventItemBonus();
                                }
                                float qinum;
                                if (bonus == 0) {
                                    qinum = qi.getRndNum(1);
                                    if (qinum == -1.0f) {
                                        qinum=1;
                                    }
                                } else {
                                    qinum = qi.getRndNum(1, bonus);
                                    if (qinum != -1.0f) {
                                        qinum = qinum * (100+bonus) / 100;
                                    } else {
                                        qinum = (1 * (100+bonus))/100;
                                    }
                                }
                                UserItems.Item i = new UserItems.Item(qi.kind, qi.id, (int)qinum, qi.gettype, ServerTime.getTime(),0);
                                switch (qget++) {
                                    case 0 :
                                        ti3 = i;
                                        break;
                                    case 1 :
                                        ti2 = i;
                                        break;
                                    case 2 :
                                        ti1 = i;
                                        break;
                                }
                            }
                        }
                    }
                } else if (q.type == 4 || q.type == 7) {
                    if (!c.checkFail(q.fail) && q.getDateProgress() != -2) {
                        int num = RaldelinUtil.argc(q.arg);
                        for (int l2 = 0; l2 < num; l2++) {
                            if (RaldelinUtil.argv(q.arg, l2) instanceof QuestData.QuestItem) {
                                QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(q.arg, l2);
                                // Reasons to skip a quest item: too few enemies in mass buster, a
                                // game type other than -1 or 1, an episode mismatch, playscore
                                // below the item's threshold, a failed 0–99 rate roll, or an item
                                // already in a slot.
                                if ((rule instanceof MassBusterRule && r.enemynum < qi.busterNpcNum) ||
                                    !(   qi.gametype == -1
                                         || qi.gametype == 1)
                                    || !qi.episodeCheck(eid)
                                    || playscore < qi.playscore
                                    || (int)(Math.random() * 100) > qi.rate
                                    || ((ti1 != null && ti1.kind == qi.kind && ti1.id == qi.id)
                                        || (ti2 != null && ti2.kind == qi.kind && ti2.id == qi.id)
                                        || (ti3 != null && ti3.kind == qi.kind && ti3.id == qi.id))
                                ) {
                                    continue;
                                }
                                int bonus = 0;
                                if (set.isBoostEnable(1, qi)) {
                                    bonus = userdata.getEventItemBonus();
                                }
                                float qinum;
                                if (bonus == 0) {
                                    qinum = qi.getRndNum(1);
                                    if (qinum == -1.0f) {
                                        qinum=1;
                                    }
                                } else {
                                    qinum = qi.getRndNum(1, bonus);
                                    if (qinum != -1.0f) {
                                        qinum = qinum * (100+bonus) / 100;
                                    } else {
                                        qinum = (1 * (100+bonus))/100;
                                    }
                                }
                                UserItems.Item i = new UserItems.Item(qi.kind, qi.id, (int)qinum, qi.gettype, ServerTime.getTime(),0);
                                // Same slot order as the tournament path: ti3, ti2, ti1; further
                                // items are discarded.
                                switch (qget++) {
                                    case 0 :
                                        ti3 = i;
                                        break;
                                    case 1 :
                                        ti2 = i;
                                        break;
                                    case 2 :
                                        ti1 = i;
                                        break;
                                    default :
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            // 自分が撃退した敵のボーナスアイテム（最大3つ）
            int get = 0;
            // Enemies this player defeated may give their NPC's bonus item, at most one per enemy
            // and three in total, skipping items already in a slot or not gettable; the counter
            // starts at 0, so these fill ti3, ti2, ti1 again and replace what those slots held.
            for(int j = 0; j < r.enemynum; j++) {
                if(r.busteruid[j] == getUserInfo().useridhash && set.getNPCInfo(r.enemy[j]).bonusitem != null) {
                    UserItems.Item[] item = (UserItems.Item[])set.getNPCInfo(r.enemy[j]).bonusitem;
                    for(int i = 0; i < item.length; i++) {
                        if(item[i].equals(ti3) || item[i].equals(ti2) || item[i].equals(ti1)) continue;
                        if(!useritems.isGetable(item[i])) continue;
                        switch(get ++) {
                        case 0: ti3 = item[i]; break;
                        case 1: ti2 = item[i]; break;
                        case 2: ti1 = item[i]; break;
                        }
                        break;
                    }
                    if(get == 3) {
                        break;
                    }
                }
            }
            // A new medal takes the fourth slot; otherwise a clear rolls a bonus treasure from
            // ability 103 at table position 0.
            UserItems.Item ti4 = null;
            if (useritems.newMedalCheck(r.getscore + r.bonus)) {
                ti4 = new UserItems.Item((byte)15, 42, 1, 2, System.currentTimeMillis(),0);
            } else if(clr) {
                ti4 = getBonusTreasure(103, 0, ep.getTreasureTable());
            }
            if(ti1 != null)
                winitems.add(ti1);
            if(ti2 != null)
                winitems.add(ti2);
            if(ti3 != null)
                winitems.add(ti3);
            if(ti4 != null)
                winitems.add(ti4);
            r.winitems = (UserItems.Item[])winitems.toArray(new UserItems.Item[winitems.size()]);
        }

        // On a clear the defeated enemies are recorded and the ones new to the player come back as
        // newface; only a rule whose class is exactly GuardianRule, not a subclass, fills
        // getitems.
        if (clr) {
            int[] nf = userguardian.addBustered(r.enemy, r.busteruid, r.enemynum, r.myuid);
            r.newfacenum = nf.length;
            r.newface = nf;

            if(set.practiceextensionenabled){
                useritems.addPracticeNpcDay(r.enemy, r.busteruid, r.enemynum, r.myuid);
            }
            if (rule.getClass() == GuardianRule.class) {
                r.getitems = rule.getPlayerGetItem(entryid);
            }
        }

        // Money gets the user win bonus and episode ratio; outside mass buster a duplicate then
        // halves it at level 2 or keeps four fifths at level 1.
        r.gamemoney = (r.gamemoney * (100 + userdata.getBonusWin())) / 100;

        r.gamemoney = (int)(r.gamemoney * ep.bonusratio);
        if(!(rule instanceof MassBusterRule)){
            if (dupecheck >= 2) {
                r.gamemoney /= 2;
            } else if (dupecheck >= 1) {
                r.gamemoney = (r.gamemoney * 4) / 5;
            }
        }

        // On a clear, type-6 quests gain 1 progress for each matching enemy this player defeated:
        // the NPC id in the argument, or any wanted NPC when there is no argument.
        if(clr && userquest != null) {
            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging uc = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = uc.getQuestData();
                if(q != null) {
                    if(uc.progress >= q.ordernum) {
                        continue;
                    }
                    if(q.type == 6){
                        if(q.arg != null)
                        {
                            int npcid = ((int[])q.arg)[0];
                            for(int j = 0; j < r.enemynum; j++) {
                                if(r.enemy[j] == npcid) {
                                    if(r.busteruid[j] != getUserInfo().useridhash) {
                                        continue;
                                    }
                                    uc.addProgress(1);
                                    r.newquest = userquest;
                                }
                            }
                        }
                        else
                        {
                            GuardianData gd = set.getGuardian();
                            for(int j = 0; j < r.enemynum; j++) {
                                if(gd.isWanted(r.enemy[j])) {
                                    if(r.busteruid[j] != getUserInfo().useridhash) {
                                        continue;
                                    }
                                    uc.addProgress(1);
                                    r.newquest = userquest;
                                }
                            }
                        }
                    }
                }
            }

            // Type-2 quests with completer algo 1 run when the argument is not an int array or the
            // server holds one of its mega-force members; progress starts from the higher of this
            // entry's quest and userdata.quest at the same index.
            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);
                if(q == null) continue;
                if(c.checkFail(q.fail)){
                    continue;
                }
                int progress = c.progress;
                if (progress < q.ordernum) {
                    if(q.type == 2) {
                        if(q.algo == 1){
                            QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                            if (comp != null) {
                                if(q.arg == null || !(q.arg instanceof int[]) || server.containsMegaForceMember((int[])q.arg)){
                                    int progress2 = ((UserQuest.Challenging)userdata.quest.challenging.get(l)).progress;
                                    if(progress2 > progress){
                                        progress = progress2;
                                    }
                                    progress= Math.min(comp.completeOrder(null, eid, q, progress, player, rec) , q.ordernum);
                                    c.setProgress(progress);
                                    r.newquest = userquest;
                                }
                            }
                        }
                    }
                }

            }

            // Algo 7 and 12 quests: with an episode list they advance only when this episode is
            // listed; algo 12 completes when the play time in seconds is at most ordernum, e.g.
            // 240000 ms against 300. Without a list the first advanced quest ends the whole loop.
            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);
                if(q == null) continue;
                if(c.checkFail(q.fail)){
                    continue;
                }
                int progress = c.progress;
                if (progress >= q.ordernum || q.type != 2 || (q.algo != 7 && q.algo != 12)) {
                    continue;
                }
                QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                // Algo 12 never calls the completer, so only algo 7 needs it to exist.
                if (q.algo == 7 && comp == null) {
                    continue;
                }
                int[] eplist = (int[])q.arg;
                if (eplist != null) {
                    for (int i = 0; i < eplist.length; i++) {
                        if (eid == eplist[i]) {
                            if (q.algo != 12) {
                                progress = Math.min(comp.completeOrder(null, 0, q, progress, player, rec), q.ordernum);
                                c.setProgress(progress);
                                r.newquest = userquest;
                                break;
                            }
                            if (rec.playtime / 1000 <= q.ordernum) {
                                progress = q.ordernum;
                                c.setProgress(progress);
                                r.newquest = userquest;
                                break;
                            }
                        }
                    }
                    continue;
                }
                if (q.algo != 12) {
                    progress = Math.min(comp.completeOrder(null, 0, q, progress, player, rec), q.ordernum);
                    c.setProgress(progress);
                    r.newquest = userquest;
                    break;
                }
                if (rec.playtime / 1000 <= q.ordernum) {
                    progress = q.ordernum;
                    c.setProgress(progress);
                    r.newquest = userquest;
                    break;
                }
            }

            // Algo 8 quests advance through their completer with this episode id.
            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);
                if(q == null) continue;
                if(c.checkFail(q.fail)){
                    continue;
                }
                int progress = c.progress;
                if (progress < q.ordernum && q.type == 2 && q.algo == 8) {
                    QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                    if (comp != null) {
                        progress = Math.min(comp.completeOrder(null, eid, q, progress, player, rec), q.ordernum);
                        c.setProgress(progress);
                        r.newquest = userquest;
                    }
                }
            }

            // Completer 9 is run for every challenged quest, but its result is written back only
            // for the master.
            for (int l = 0; l < userquest.challenging.size(); ++l) {
                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                int nowProgress = QuestOrderCompleter.getCompleter(9).completeOrder(null, eid, c, null, rec);
                if (master && nowProgress != c.progress) {
                    c.setProgress(nowProgress);
                    r.newquest = userquest;
                }
            }
        }else if(userquest != null && master) {
            for(int l = 0; l < userquest.challenging.size(); ++l) {
                int qid = ((UserQuest.Challenging)userquest.challenging.get(l)).quest;
                QuestData q = set.getQuest(qid);
                if(q == null) continue;
                if((q.algo == 10 || q.algo == 9) && q.arg != null && q.arg instanceof int[][]) {
                    if(q.algo == 10) {
                        int[][] info = (int[][])q.arg;
                        int unit = set.getUnitProgress(qid);
                        if(unit != 0) {
                            int prog = ((UserQuest.Challenging)userquest.challenging.get(l)).progress;
                            if(info.length > prog / unit && info[prog / unit].length > 0) {
                                int cid = info[prog / unit][0];
                                if(cid == eid) {
                                    int state = set.getStateProgress(qid, prog);
                                    if(state == 1) {
                                        userquest.removeChallenging(qid);  // クエスト完了
                                        r.newquest = userquest;
                                    }
                                }
                            }
                        }
                    } else if(q.algo == 9) {
                        // Algo 9 finds the first row longer than 7 whose range [column 1, column
                        // 2) holds the progress, collects held episodes from column 0 and columns
                        // 7 onward other than this one, and keeps that list only if this episode
                        // is among them.
                        int[][] info = (int[][])q.arg;
                        int prog = ((UserQuest.Challenging)userquest.challenging.get(l)).progress;
                        for(int i = 0; i < info.length; i++) {
                            if(info[i].length > 7 && info[i][1] <= prog && info[i][2] > prog) {
                                boolean del = false;
                                for(int j = 0; j < info[i].length; j++) {
                                    if((j == 0 || j >= 7) && userguardian.hasEpisode(info[i][j])) {
                                        if(eid != info[i][j]) {
                                            delep.add(new Integer(info[i][j]));
                                        } else if(!del) {
                                            del = true;
                                        }
                                    }
                                }
                                if(!del) {
                                    delep.clear();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The reward is recorded before the absent-master reset below, so the record sees the full
        // values while the grants later in this method see zeros.
        userdata.rec.addGuardianReward(userdata, r);
        StyleData sd = set.getStyle(userinfo.style);
        userinfo.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group));
        if (absenteeMaster) {
            r.getscore = 0;
            r.bonus = 0;
            r.gamemoney = 0;
            r.winitems = null;
            r.getitems = null;
        }
        r.playepisodeid = eid;
        r.ones = ones;
        // Every played episode is logged and counted as played, whatever the result.
        userguardian.addEpisodeLog(eid);
        userguardian.playEpisode(eid);

        if (clr) {
            GuardianData gd = GameSetting.getSetting().getGuardian();
            // Difficulty-5 episodes count as cleared only when they are in the player's current
            // episode list; other episodes are cleared directly.
            if(gd.getEpisodeDifficulty(r.playepisodeid) == 5) {
                for(int i=0;i<userguardian.episodelist.length;i++){
                    if(userguardian.episodelist[i]==r.playepisodeid){
                        userguardian.clearEpisode(eid, ones);
                        break;
                    }
                }
            }else{
                userguardian.clearEpisode(eid, ones);
            }
        }
        // When the master's use of this episode succeeds, the collected algo-9 episodes are used
        // as well and the updated list goes into the reward.
        if (master && userguardian.useEpisodeList(eid)) {
            if(delep == null || delep.size() == 0) {
                // 何もしない
            } else {
                for (int i=0;i<delep.size();i++) {
                    userguardian.useEpisodeList(((Integer)delep.get(i)).intValue());
                }
            }
            r.episodelist = userguardian.episodelist;
        }

        // A refilled episode list, when extraction changed anything, replaces any list set above.
        int[] episodelist_t = extractEpisodeList();
        if (episodelist_t != null) {
            r.episodelist = episodelist_t;
        }

        // Dungeon rules attach a copy of the user info with a fixed diff mask, the start-level
        // ticket, the item manager and the floor; a clear resets the episode's argb, a failure
        // stores the floor reached.
        boolean escapeitem = false;
        if (rule instanceof DungeonRule || rule instanceof DungeonTimeAttackRule) {
            r.dungeonui = (UserInfo)userinfo.clone();
            // ステータスの変動通知マスク
            r.dungeonui.diffmask = 14080;
            if(rule.getUsedStartLvTix(getEntryID()) != -1){
                r.startLvTix = rule.getUsedStartLvTix(getEntryID());
            }
            if(rule.getItemManager(getEntryID()) != null){
                r.dungeonItems = rule.getItemManager(getEntryID());
            }
            if(rule.getFloor() != -1){
                r.floor = rule.getFloor();
            }
            UserGuardianData.EpisodeInfo info = userguardian.getEpisodeInfo(eid);
            if (r.clear) {
                info.argb = 0;
                if(rule instanceof DungeonRule) {
                    DungeonData dd = GameSetting.getSetting().getGuardian().getDungeonData(r.playepisodeid);
                    if (dd != null && r.floor < dd.floor.length) {
                        // A cleared dungeon floor whose info lacks bit 0x80 marks that the
                        // master's escape item is consumed later.
                        if ((dd.floor[r.floor].info & 0x80) == 0) {
                            escapeitem = true;
                        }
                    }
                }
            } else {
                info.argb = r.floor;
            }
        }
        // rule is used here without a rule-type check.
        r.dungeonPlayerData = rule.getItemAdditionalData(getEntryID(), false);

        // Random guardian drops for non-GM players follow the same quest gating and info rows as
        // the tournament path, but read parameter 16 and also pass the reward's score.
        if (!userinfo.isGM()) {
            RandomGuardianTreasure[] rt = set.getRandomGuardianTreasure();
            if (set.guardianrnddropenabled && rt!=null) {
                r.randiteminfo = new int[rt.length][];
                for(int i=0; i<rt.length; i++){
                    if (rt[i] != null && rt[i].isTargetDate()) {
                        if (rt[i].questid != -1) {
                            boolean quest = false;
                            int qid = rt[i].questid;
                            for (int l = 0; l < userquest.challenging.size(); ++l) {
                                UserQuest.Challenging c = (UserQuest.Challenging)userquest.challenging.get(l);
                                if (c != null && qid == c.quest) {
                                    QuestData qd = set.getQuest(c.quest);
                                    if (qd.isQuestTerm() && !qd.hasQuestItems(userdata.items)) {
                                        quest = true;
                                    }
                                    break;
                                }
                            }
                            if (!quest) {
                                continue;
                            }
                        }
                        Object[] obj = rt[i].getTreasure(userdata.userid, userdata.items, r.playtime, userdata.info.getRank(true).idx, r.atkpt * 10, r.getscore, i);
                        useritems = (UserItems)obj[0];
                        Object prmobj = useritems.getParam(16);
                        int[][] prm = null;
                        if(prmobj instanceof int[][]){
                            prm = (int[][])prmobj;
                        }else if(prmobj instanceof int[]){
                            prm = new int[rt.length][3];
                            prm[0] = (int[])prmobj;
                        }
                        int ridx = ((Integer)obj[2]).intValue();
                        if(prm != null && prm.length>i){
                            if(prm[i] != null){
                                r.randiteminfo[i] = new int[]{
                                      ((Boolean)obj[1]).booleanValue() ? 1 : 0
                                    , prm[i][0]
                                    , prm[i][1]
                                    , prm[i][2]
                                    , userdata.info.getRank(true).idx
                                    , ridx
                                };
                            }
                        }
                    }
                }
            }

            if (set.rnddropenabled && set.getRandomTreasure2().isTargetDate()) {
                Object[] obj = set.getRandomTreasure2().getTreasure(userdata.userid, userdata.items, r.playtime, userdata.info.getRank(true).idx, r.atkpt * 10, r.getscore);
                if (obj != null) {
                    useritems = (UserItems)obj[0];
                    int[] prm = (int[])useritems.getParam(20);
                    if(prm != null){
                        r.randiteminfo2 = new int[]{
                            ((Boolean)obj[1]).booleanValue() ? 1 : 0
                            , prm[0]
                            , prm[1]
                            , prm[2]
                            , prm[3]
                            , userdata.info.getRank(true).idx
                        };
                    }
                }
            }
            // Items picked up under a plain GuardianRule are added here, each with its own try.
            if (r.getitems!= null) {
                for (int l = 0; l < r.getitems.length; ++l) {
                    try{
                        if (r.getitems[l].kind == 23) {
                            String log = "StageServerPlayerEntry completeGuardian getitems item!!:"+r.getitems[l].kind+":"+r.getitems[l].id;
                            if(userinfo != null ){
                                log += ":"+userinfo.useridhash;
                            }
                            System.out.println(log);
                        }else if (r.getitems[l].kind == 5) {
                            String log = "StageServerPlayerEntry completeGuardian getitems item!!:"+r.getitems[l].kind+":"+r.getitems[l].id;
                            if(userinfo != null ){
                                log += ":"+userinfo.useridhash;
                            }
                            System.out.println(log);
                        }
                        useritems.addItem(r.getitems[l]);
                    }catch(Exception e){}
                }
            }
        }
        reward = r;
        // With a dungeon item manager its changes are applied to the items; otherwise the player's
        // used weapons are deducted.
        if (r.dungeonItems != null) {
            r.dungeonItems.applyChangedItems(useritems);
        } else if (player != null) {
            userdata.decWeapon(player.rec.wpused);
        }
        if (!userinfo.isGM()) {
            if (userdata.addScore(r.getscore + r.bonus) && GameSetting.isIDCUid(userdata.userid)) {
                ChannelingServerConnector csc = new ChannelingServerConnector();
                csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
            }
            useritems.addGameMoney(r.gamemoney);
            if (r.winitems!= null) {
                itemDropBoost(r.winitems);
                for (int l = 0; l < r.winitems.length; ++l) {
                    try{
                        if (r.winitems[l].kind == 23) {
                            String log = "StageServerPlayerEntry completeGuardian winitems item!!:"+r.winitems[l].kind+":"+r.winitems[l].id;
                            if(userinfo != null ){
                                log += ":"+userinfo.useridhash;
                            }
                            System.out.println(log);
                        }else if (r.winitems[l].kind == 5) {
                            String log = "StageServerPlayerEntry completeGuardian winitems item!!:"+r.winitems[l].kind+":"+r.winitems[l].id;
                            if(userinfo != null ){
                                log += ":"+userinfo.useridhash;
                            }
                            System.out.println(log);
                        }
                        useritems.addItem(r.winitems[l]);
                    }catch(Exception e){}
                }
            }
            // Only the master entry consumes continue tickets (item 15/23, one per continue) when
            // they were not used during play, plus the dungeon escape item.
            if (r.masterid == getEntryID()) {
                // チケット消費
                if(!r.realtimeuseticket && r.continueCount > 0){
                    userdata.decItems(15, 23, r.continueCount);
                }
                if(escapeitem) {
                    UserItems.Item esc = DungeonData.getEscapeItem();
                    userdata.decItems(esc.kind, esc.id, esc.num);
                }
            }
            UserRank ur = useritems.getUserRank(false);
            if (ur != null) {
                ur.progress(4, userdata.rec.getMasterStyleNum());
            }
        }
        // Clears the scratch list that the last item branch may have filled.
        winitems.clear();
    }

    /**
     * Linear search: true when episodeid is already in the list.
     */
    private boolean stillExtract(int[] episodelist, int episodeid) {
        for (int l = 0; l < episodelist.length; ++l) {
            if (episodeid == episodelist[l]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps rank down one; when free slots (6 − epcount) remain and rank still exceeds them, a
     * further random drop up to rank − rest may follow, e.g. rank 5 with 4 episodes becomes 4,
     * then minus KMath.rndi(3). Rank 0 stays 0.
     */
    private int nextRank(int rank, int epcount){
        int rest=6-epcount;
        if(rank>0){
            rank--;
            if(rest>0){
                if(rank>rest){
                    int r=rank-rest;
                    rank = rank - KMath.rndi(r+1);
                }
            }
        }
        return rank;
    }

    /**
     * Refills the guardian episode list from the player's current rank index.
     */
    public int[] extractEpisodeList() {
        return extractEpisodeList(userinfo.getRank(true).idx);
    }


    /**
     * Returns the updated list, or null when nothing changed; the GM and "kr" branches return the
     * list in every case. Entries below 0 are empty slots.
     */
    private int[] extractEpisodeList(int rank) {
        boolean update = false;
        // translate rank to master rank
        rank = userguardian.getEpisodeRank(rank);
        // The master-rank copy stays fixed while rank walks downward during filling.
        int masterRank = rank;
        GuardianData gd = GameSetting.getSetting().getGuardian();
        UserGuardianData d = userguardian;
        int[] episodelist = d.episodelist;
        // GMs draw from the rank-0 pool at random into every empty slot after the filled prefix,
        // skipping episodes already listed.
        if (userinfo.isGM()) {
            int episodecount = gd.getEpisodeCount(0, 0);
            int[] extractEpisodeList = new int[episodecount];
            int listcount = 0;
            for (; listcount < episodecount; ++listcount) {
                int episodeid = gd.getEpisode(0 , 0 , listcount);
                extractEpisodeList[listcount] = episodeid;
            }
            for (listcount = 0; listcount < episodelist.length && episodelist[listcount] >= 0; ++listcount) {}

            while (listcount < episodelist.length && listcount < episodecount) {
                int episodeid = extractEpisodeList[KMath.rndi(episodecount)];
                if( !stillExtract(episodelist, episodeid) ) {
                    episodelist[listcount] = episodeid;
                    d.extractEpisode(episodeid);
                    ++listcount;
                }
            }
            return episodelist;
        }

        // The "kr" setting adds a fixed episode set for the master rank and reorders the list
        // instead of drawing.
        if (GameSetting.getSetting().isLanguage("kr") && masterRank <= UserGuardianData.rankeplist.length) {
            int[] el = UserGuardianData.rankeplist[masterRank - 1];
            for (int i = 0; i < el.length; i++) {
                int[] list = d.addEpisode(episodelist, el[i]);
                if (list != null) {
                    episodelist = list;
                }
            }
            d.orderEpisodeList(episodelist, masterRank);
            return episodelist;
        }

        boolean haveStory = false;
        boolean haveLear = false;
        int changeCount=0;
        int listcount = 0;
        int listofs = 0;
        // Counts the valid entries and the kind-0 ones among them, noting story (difficulty 5) and
        // rare (difficulty 10) episodes and how many kind-0 entries sit at the current rank.
        for (int i = 0; i < episodelist.length; i++) {
            if (episodelist[i] >= 0 && gd.episode[episodelist[i]] != null)
            {
                listofs++;
                if (gd.episode[episodelist[i]].kind == 0) {
                    listcount++;
                    if(gd.episode[episodelist[i]].difficulty == 10){
                        haveLear = true;
                    }else if( gd.episode[episodelist[i]].difficulty == 5 ){
                        haveStory = true;
                    }
                    if( gd.episode[episodelist[i]].rank==rank) {
                        changeCount++;
                    }
                }
            } else {
                // 無効なエピソードを詰める
                boolean b = false;
                // An invalid entry is removed by shifting the rest left and padding the end with
                // -1; i-- rechecks the shifted-in entry, and the scan stops when only empty slots
                // remain.
                for(int l=i;l<episodelist.length-1;l++){
                    episodelist[l] = episodelist[l+1];
                    if (episodelist[l] >= 0) {
                        b = true;
                    }
                }
                episodelist[episodelist.length - 1] = -1;
                update=true;
                i--;
                if (!b) {
                    break;
                }
            }
        }
        // With a story episode listed, every other kind-0 episode is removed and no new ones are
        // drawn.
        if (haveStory == true) {
            boolean edit = false;
            for (int i = 0; i < episodelist.length; i++) {
                if (episodelist[i] >= 0 && gd.episode[episodelist[i]].kind == 0 && gd.episode[episodelist[i]].difficulty != 5) {
                    episodelist[i] = -1;
                    edit = true;
                }
            }
            return edit ? episodelist : null;
        }

        // Three or more picks at this rank already move the draw to a lower rank.
        if( changeCount >= 3) rank = nextRank( rank , listcount );

        // Draws until six kind-0 episodes are listed, rank reaches 0, or the list has no free
        // slot.
        while (listcount < 6 && rank > 0 && listofs < episodelist.length) {

            if( changeCount >= 3 ){
                int episodecount = 0;
                for(int i = 0; i <episodelist.length; i++){
                    if (episodelist[i] >= 0 && gd.episode[episodelist[i]].kind == 0)
                    {
                        if (gd.episode[episodelist[i]].rank == rank ) {
                            break;
                        }
                        episodecount++;
                        if (episodecount == listcount) {
                            break;
                        }
                    }
                }
                // While the rank is saturated, the rank is stepped down when an entry of that rank
                // is found before the count is reached.
                if( episodecount<listcount ){
                    rank = nextRank( rank , listcount );
                    continue;
                }
            }

            int episodecount;
            // A rare episode is drawn with chance 0.001 when none is listed and the player has
            // cleared all of this rank's episodes per clearEpisodeAll.
            if (!haveLear && (episodecount = gd.getEpisodeCount(rank, 10)) > 0) { // 重み付け1/1000
                if (gd.clearEpisodeAll(d, rank, 1)) {
                    if (KMath.rndf() < 0.001f) {
                        episodelist[listofs] = gd.getEpisode(rank, 10, KMath.rndi(episodecount));
                        d.extractEpisode(episodelist[listofs]);
                        update = true;
                        listofs++;
                        listcount++;
                        haveLear = true;
                        rank = nextRank( rank , listcount );
                        continue;
                    }
                }
            }

            // Difficulty-1 candidates are tried in three tiers: never played, then not cleared,
            // then any not already listed; one is drawn at random from the first tier that is not
            // empty.
            if ((episodecount = gd.getEpisodeCount(rank, 1)) > 0) {
                int[] extractEpisodeList = new int[episodecount];
                int no = 0;
                for (int i = 0; i < episodecount; ++i) {
                    int episodeid = gd.getEpisode(rank, 1, i);
                    if (gd.playEpisodeCount(d, episodeid) == 0 && !stillExtract(episodelist, episodeid)) {
                        extractEpisodeList[no] = episodeid;
                        no++;
                    }
                }
                if (no == 0) {
                    for (int i = 0; i < episodecount; ++i) {
                        int episodeid = gd.getEpisode(rank, 1, i);
                        if (!gd.clearEpisode(d, episodeid) && !stillExtract(episodelist, episodeid)) {
                            extractEpisodeList[no] = episodeid;
                            no++;
                        }
                    }
                }
                if (no == 0) {
                    for (int i = 0; i < episodecount; ++i) {
                        int episodeid = gd.getEpisode(rank, 1, i);
                        if (!stillExtract(episodelist, episodeid)) {
                            extractEpisodeList[no] = episodeid;
                            no++;
                        }
                    }
                }
                if (no > 0) {
                    episodelist[listofs] = extractEpisodeList[KMath.rndi(no)];
                    d.extractEpisode(episodelist[listofs]);
                    update = true;
                    listofs++;
                    listcount++;
                }
                // Picks at the master rank count toward the limit of three, after which the rank
                // steps down.
                if( rank == masterRank) changeCount++;
                if( changeCount >= 3 ) rank = nextRank( rank , listcount );
                continue;
            }
            // 次のランクへ
            rank = nextRank( rank , listcount );
            // No difficulty-1 episodes at this rank: step down and treat the rank as saturated.
            changeCount = 3;
        }


        // A full list still short of six entries grows by one empty slot for the next call.
        if (listcount < 6) {
            if (listofs == episodelist.length) {
                int[] tlist = episodelist;
                episodelist = new int[episodelist.length + 1];
                for (int i = 0; i < tlist.length; ++i) {
                    episodelist[i] = tlist[i];
                }
                episodelist[tlist.length] = -1;
                update = true;
            }
        }

        // A list still holding no kind-0 episode once the rank reaches 0 gets one random rank-1,
        // difficulty-1 episode.
        if ( rank == 0 && listcount == 0 ) {
            episodelist[listofs] = gd.getEpisode(1, 1
                    , KMath.rndi(gd.getEpisodeCount(1, 1)));
            d.extractEpisode(episodelist[listofs]);
            listofs++;
            listcount++;
            update = true;
        }

        return update ? episodelist : null;
    }


    /**
     * A quest counts as in progress when its progress for this user is between 0 and 99.
     */
    boolean questChallenging(UserQuest.Challenging uc) {
        if (uc == null) {
            return false;
        }
        int c = uc.getQuestData().getProgress(userdata, uc);
        return c >= 0 && c < 100;
    }
    /**
     * Slot 0 comes from the stage table at playscore ±150 jitter, slot 1 from table 0 at the play
     * rank of playscore ±200, capped at 2 half of the time when it is 3 or more, and slot 2 from
     * table 0 at a random 0–2249. Dupecheck 2 removes slots 0 and 2, dupecheck 1 removes slot 2.
     */
    public static UserItems.Item[] getTournamentTreasureItems(TournamentData.Stage stage, int playscore, int dupecheck) {
        UserItems.Item[] items = new UserItems.Item[3];
        GameSetting set = GameSetting.getSetting();
        items[0] = set.treasures[stage.treasureid].getTreasureItem(playscore + (int)(Math.random() * 300) - 150);
        int trank = TreasureTable.getPlayRank(playscore + (int)(Math.random() * 400) - 200);
        if (trank >= 3 && Math.random() >= 0.5) {
            trank = 2;
        }
        items[1] = set.treasures[0].getTreasureItem_(trank, -1);
        items[2] = set.treasures[0].getTreasureItem((int)(Math.random() * 2250));
        if (dupecheck >= 2) {
            items[0] = null;
        }
        if (dupecheck >= 1) {
            items[2] = null;
        }
        return items;
    }
    /**
     * Any duplicate flag forces clear level 0, and dupecheck 2 removes the only slot, so only slot
     * 0 can hold an item.
     */
    public static UserItems.Item[] getGuardianTreasureItems(GuardianData.Episode ep, int clearLevel, int dupecheck) {
        UserItems.Item[] items = new UserItems.Item[3];
        TreasureTable tt = ep.getTreasureTable();
        if (dupecheck != 0) {
            clearLevel = 0;
        }
        items[0] = tt.getTreasureItem_(clearLevel, -1);
        items[1] = null;
        items[2] = null;
        if (dupecheck == 2) {
            items[0] = null;
        }
        return items;
    }
    /**
     * Team streetfight reward: money starts from the record plus 30, 100 or 300 for win points −1,
     * 0 or above, score is record score plus rank score, and the same ability, guild, user and
     * stage multipliers apply as in completeQuest.
     */
    public void completeTeamStreetfight(TournamentData.Stage stage) {

        GameSetting set = GameSetting.getSetting();
        userdata.decWeapon(player.rec == null ? 0 : player.rec.wpused);
        TeamStreetfightReward r = new TeamStreetfightReward();
        r.tourid = stage.getTournamentID();
        r.stageid = stage.getID();
        r.entryid = getEntryID();
        r.score = (int)userinfo.score;
        r.killpt = player.rec.killpt;
        r.diept = player.rec.diept;
        r.atkpt = player.rec.atkpt / 10;
        r.targetpt = player.rec.targetpt;
        r.dmgpt = player.rec.dmgpt / 10;
        r.gamemoney = player.rec.gamemoney;
        r.bonus = player.rec.bonus;
        r.winpt = player.rec.winpt;
        r.wpused = player.rec.wpused;
        r.treasureid = stage.treasureid;
        if (r.winpt == -1) {
            r.gamemoney += 30;
        } else if (r.winpt == 0) {
            r.gamemoney += 100;
        } else {
            r.gamemoney += 300;
        }
        if(userinfo.getRank(true).idx < 3) {
            r.bonus += 500;
        }

        // Unlike completeQuest, the ability money bonus below is a percent of all money collected
        // so far, including the win money.
        int score = player.rec.score + player.rec.rankscore;

        int sbonus;
        try {
            sbonus = player.psd.sumAbility(100);
            Integer[] ability_value = new Integer[1];
            if (player.applyStatusModifier(145, 0, ability_value)) {
                // スコアボーナス付加が返ってきたら求めた値に足しこむ
                sbonus += ability_value[0].intValue();
            }
            if (sbonus > 0) {
                r.bonus += sbonus * score / 100;
            }
            int mbonus;
            mbonus = player.psd.sumAbility(101);
            Integer[] ability_moneybonus = new Integer[1];
            if (player.applyStatusModifier(146, 0, ability_moneybonus)) {
                // ゲームマネーボーナス付加が返ってきたら求めた値に足しこむ
                mbonus += ability_moneybonus[0].intValue();
            }
            if (mbonus > 0) {
                r.gamemoney += r.gamemoney * mbonus / 100;
            }
        } catch (Exception e) {
            System.err.println("ABILITY_SCOREBONUS err? :" + e);
        }

        if(userinfo.guild != 0){
            GuildData gd = getGuildData();
            if (gd != null) {
                if(gd.hasGoods(gd.getIndex(20))){
                    score = (int)(score * gd.getRate(20));
                    r.bonus = (int)(r.bonus * gd.getRate(20));
                }
                if(gd.hasGoods(gd.getIndex(19))){
                    r.gamemoney = (int)(r.gamemoney * gd.getRate(19));
                }
            }
        }

        r.getscore = (score * (100 + userdata.getBonusScore())) / 100;
        r.gamemoney = (r.gamemoney * (100 + userdata.getBonusWin())) / 100;
        r.getscore = (int)(r.getscore * stage.bonusratio);
        r.bonus = (int)(r.bonus * stage.bonusratio);
        r.gamemoney = (int)(r.gamemoney * stage.bonusratio);
        // Here play-time limiting checks neither flag 8 nor the setting's sdoa flag.
        if (set.playtimelimitenabled) {
            PlayTimeLimit.calcReward(r, getPlayTime(userdata.talkflags));
        }

        UserItems.Item[] ti = stage.getTreasureItems(r.getscore, 0);
        UserItems.Item ti1;
        UserItems.Item ti2;
        UserItems.Item ti3;

        // Any win-points value other than 0, including −1, gets all three stage slots; 0 gets only
        // slot 2, moved into the first position.
        if(player.rec.winpt != 0) {
            ti1 = ti[0];
            ti2 = ti[1];
            ti3 = ti[2];
        } else {
            ti1 = ti[2];
            ti2 = null;
            ti3 = null;
        }

        UserItems.Item ti4 = null;

        if(ti1 != null) winitems.add(ti1);
        if(ti2 != null) winitems.add(ti2);
        if(ti3 != null) winitems.add(ti3);
        r.winitems = (UserItems.Item[])winitems.toArray(new UserItems.Item[winitems.size()]);

        userdata.rec.addTeamStreetfightReward(userdata, r);
        StyleData sd = set.getStyle(userinfo.style);
        userinfo.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group));

        reward = r;
        winitems.clear();

        if(!userinfo.isGM()){
            if (userdata.addScore(r.getscore + r.bonus) && GameSetting.isIDCUid(userdata.userid)) {
                ChannelingServerConnector csc = new ChannelingServerConnector();
                csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
            }
            useritems.addGameMoney(r.gamemoney);
            if (r.winitems!= null) {
                itemDropBoost(r.winitems);
                for(int l = 0; l < r.winitems.length; ++l) {
                    try{useritems.addItem(r.winitems[l]);}catch(Exception e){}
                }
            }
            UserRank ur = useritems.getUserRank(false);
            if(ur != null){ur.progress(4,userdata.rec.getMasterStyleNum());}
        }
    }
    /**
     * Multiplies boost-enabled item counts in place by the user's item bonus as a factor, capped
     * at 999, e.g. 400 × 3 gives 999; a bonus of 0 leaves all counts unchanged.
     */
    private void itemDropBoost(UserItems.Item[] win) {
        GameSetting set = GameSetting.getSetting();
        int itembonus = userdata.getItemBonus();
        if(itembonus == 0) return;
        for(int l = 0; l < win.length; ++l) {
            if(set.isBoostEnable(0, win[l])) {
                win[l].num = (short)Math.min(999, win[l].num * itembonus);
            }
        }
    }
    /**
     * Guild data from the channel entry; null when there is no entry, no data or the lookup
     * throws.
     */
    private GuildData getGuildData() {
        ChannelServerEntry e = getChannelServerEntry();
        if (e != null) {
            try {
                Object o = e.getGuildData();
                if (o == null) {
                    return null;
                }
                return (GuildData)o;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    public void outputDelayData() {
    }

    /**
     * Entry for a client in the same process: events go straight to the local connector, so
     * flushing has nothing to do.
     */
    public static class Local extends StageServerPlayerEntry {
        StageConnector.Local lconn;
        Local(StageServer ss, StageConnector.Local c) {
            super(ss);
            lconn = c;
        }
        public void sendToClientWithoutLock(AmpedEvent e) {
            sendToClientWithoutLock(e, false);
        }
        public void sendToClientWithoutLock(AmpedEvent e, boolean broadcast) {
            lconn.receiveFromServer(e, broadcast);
        }
        public boolean flushEvents(int lv) {
            return true;
        }
        /**
         * Every gameplay event is rebroadcast to all clients and then run on the server, with no
         * lock or death checks.
         */
        void processDefault(AmpedEvent e) {
            server.sendEventToAll(e);
            server.invoke(e, 0);
        }
    }
    /**
     * Entry for a networked client: events queue in sendlist and leave in batches on flushEvents,
     * incoming data is decoded by RemoteTranseiver, and the receive time drives timeouts.
     */
    public static class Remote extends StageServerPlayerEntry implements ConnectionListener {
        NetConnection con;
        ConnectionEngine engine;
        Transeiver trns;

        ArrayList sendlist = new ArrayList(); // must be same lock read-writes.
        /**
         * Stays true once any queued event asks for guaranteed delivery, until the batch is
         * written or dropped.
         */
        boolean ensuresend;
        /**
         * A 6-bit lock counter sent to the client and the last value it echoed back;
         * processDefault ignores gameplay events while they differ, e.g. lockid 63 wraps to 0.
         */
        int lockid;
        int unlockid;
        /**
         * Clock time of the last received message; countpassed holds the dt seen by the previous
         * timeout check and is reset to 0 on each receive.
         */
        volatile int lastrecvtime = 0;
        volatile int countpassed;
        AmpedEventLog coSendEventLog;
        AmpedEventLog coRecvEventLog;
        private ChannelServerEntry.DelayData ddata;

        /**
         * Attaches itself to the connection and installs its own transeiver, so incoming data is
         * decoded here and batch writes read this entry's sendlist.
         */
        Remote(StageServer ss, NetConnection c) {
            super(ss);
            trns = new RemoteTranseiver();
            con = c;
            con.setAttachment(this);
            con.setTranseiver(trns);
            con.addConnectionListener(this);
            engine = con.getConnectionEngine();
            lastrecvtime = Clock.time();
            ddata     = new ChannelServerEntry.DelayData(true);
        }
        /**
         * Event id 0 reports the connection as closed: the server is told, then the entry detaches
         * so later data goes to an empty transeiver.
         */
        public void connectionStateChanged(ConnectionEvent e) {
            switch (e.getID()) {
                case 0:
                    server.remoteClosed(this);
                    con.setTranseiver(new EmptyTranseiver());
                    con.removeConnectionListener(this);
                    con.setAttachment(null);
                    break;
            }
        }
        public void dispose() {
            try {
                con.removeConnectionListener(this);
                con.close();
                con.setTranseiver(new EmptyTranseiver());
                con.setAttachment(null);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        /**
         * Only queues; nothing is written until flushEvents, which callers run while holding the
         * clients lock.
         */
        public void sendToClientWithoutLock(AmpedEvent e) {
            sendlist.add(e);
            if (!ensuresend) {
                ensuresend = e.isEnsureEvent();
            }
        }
        /**
         * Passing null to con.write makes the transeiver's send write the whole queued batch; an
         * IOException drops the batch and sets the state to ERROR, and a logged-out or failed
         * entry discards its queue and returns false.
         */
        public boolean flushEvents(int lv) {
            int s = getState();
            if (s != STATE_LOGOUTED && s != STATE_ERROR) {
                if (sendlist.size() > 0) {
                    try {
                        con.write(null, ensuresend);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendlist.clear();
                        ensuresend = false;
                        setState(STATE_ERROR);
                        System.err.println("eid:" + getEntryID() + " name:" + getUserInfo().name + " flushEvents() error....");
                        return false;
                    }
                }
                return true;
            } else {
                sendlist.clear();
                ensuresend = false;
                return false;
            }
        }

        /**
         * Advances the lock id under this entry's monitor and sends it as event 58; gameplay
         * events are ignored until the client answers with the same value.
         */
        public void sendLock() {
            int _lock;
            synchronized (this) {
                lockid = (lockid + 1) & 0x3f;
                _lock = lockid;
            }
            sendToClient(BasicAmpedEvent.create(pid, 58, _lock));
        }

        /**
         * The clock reply is written directly with con.write instead of queued, so it does not
         * wait for the next flush; write errors are ignored.
         */
        void processClockSyncReq(AmpedEvent e) {
            int lasteventclock = server.getStageServerRunner().ch == null ? 0 : server.getStageServerRunner().ch.getLastEventClock();
            try {
                Object o = null;
                o = ClockSyncEvent.createResponse(server.stage.clock.getTime(), ((ClockSyncEvent)e).senderid, lasteventclock);
                con.write(o, false);
            } catch(IOException e1) {}
        }

        void processUnlock(BasicAmpedEvent e) {
            synchronized (this) {
                unlockid = e.argi;
            }
        }
        /**
         * 130 resets both counters, 131 returns the send log as event 133 and 132 the receive log
         * as event 134.
         */
        void processEventLog(AmpedEvent e) {

            switch (e.id) {
                case 130 :
                    if (coSendEventLog != null) {
                        synchronized (coSendEventLog) {
                            coSendEventLog.clear();
                        }
                    }
                    if (coRecvEventLog != null) {
                        synchronized (coRecvEventLog) {
                            coRecvEventLog.clear();
                        }
                    }
                    break;
                case 131 :
                    {
                    BasicAmpedEvent res = BasicAmpedEvent.create(pid, 133, coSendEventLog);
                    sendToClient(res);
                    break;
                    }
                case 132 :
                    {
                    BasicAmpedEvent res = BasicAmpedEvent.create(pid, 134, coRecvEventLog);
                    sendToClient(res);
                    break;
                    }

            }
        }

        /**
         * Event ids that count as the sender's own actions for the dead-player check; checkEventID
         * matches them only when the event comes from this entry's player.
         */
        private static final byte[] NGEventID = {
            34,35,37,65,57
        };
        private boolean checkEventID(AmpedEvent e) {
            if (pid == -1 || e.srcid != pid) {
                return false;
            }
            for (int i = 0; i < NGEventID.length; i++) {
                if (NGEventID[i] == e.id) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Drops gameplay events while a lock is pending and, except under a practice rule, drops
         * the own-player events of a dead player; delay values from action ids 11 and 12 are
         * recorded before the event is rebroadcast and run.
         */
        void processDefault(AmpedEvent e) {
            synchronized (this) {
                if (unlockid != lockid) {
                    return;
                }
            }
            synchronized (server) {
                boolean checkCheatEvent = true;
                if (server.stage != null) {
                    if (server.stage.rule instanceof PracticeRule) {
                        checkCheatEvent = false;
                    }
                }

                if (checkCheatEvent) {
                    if (e instanceof PlayerEvent || checkEventID(e)) {
                        if (player != null && player.isDead()) {
                            System.out.println("升？ e:id:" + e.id + ", pid:" + pid + ", e:" + e);
                            return;
                        }
                    }
                }
            }
            if (e instanceof PlayerActionEvent) {
                PlayerActionEvent pae = (PlayerActionEvent)e;

                if(pae.id == 11 ||
                        pae.id == 12     ){
                    if( pae.option2 != 0){
                        ddata.addDelay( pae.option2 );
                    }
                }
            }
            server.sendEventToAll(e);
            server.invoke(e, 0);
        }


        /**
         * Prints the recorded action delays for this user to stderr.
         */
        public void outputDelayData(){
            System.err.println("[DelayData] uid:"+userdata.userid+" "+ddata.toString());
        }
        /**
         * dt is the time since the last receive; a negative dt resets the base time. Past the
         * stage timeout the state becomes ERROR and true is returned; near it, event 1 is sent
         * once per threshold crossed.
         */
        boolean isConnectionTimeOuted(int time) {
            int s = getState();
            if (s != STATE_LOGOUTED && s != STATE_ERROR) {
                int dt = time - lastrecvtime;
                int passed = countpassed;
                countpassed = dt;
                if (dt < 0) {
                    lastrecvtime = time;
                }
                if (checkTimeout(dt)) {
                    System.out.println("remote-client timeout.... eid:" + entryid + "  time:"+time+"  lastrecvtime:"+lastrecvtime+", dt:"+(time-lastrecvtime));
                    setState(STATE_ERROR);
                    return true;
                }
                if (checkSendClient(dt, passed)) {
                    sendBasicToClient(1);
                    return false;
                }
                return false;
            }
            return false;
        }

        // チャンネルサーバ側の最終受信時刻が新しければ合わせ、その差分を返す
        private int synchronizeChannelserver_lastrecevetime() {
            // Needs the runner's channel set; every call is logged.
            ChannelServerEntry e = server.getStageServerRunner().ch.getEntry(userinfo.entryid);
            if (e != null) {
                int channel_lastrecivetime = e.lastrecivetime();
                int ofs = channel_lastrecivetime - lastrecvtime;
                System.out.println("synchronizeChannelserver_lastrecevetime ofs:"+ofs
                                        +", lastrecvtime:"+lastrecvtime
                                        +", channel_lastrecivetime:"+channel_lastrecivetime
                                        +", entryid:"+e.getEntryID()
                                        +", userid:"+e.getUserID());

                if (ofs > 0 ) {
                    lastrecvtime = channel_lastrecivetime;
                    return ofs;
                }
            }
            return 0;
        }
        /**
         * Before timing out, the channel server's newer receive time is adopted, e.g. contimeout
         * 30000 with dt 32000 and a channel offset of 5000 gives 27000, which does not time out.
         */
        private boolean checkTimeout(int dt) {
            final int contimeout = server.getStage().contimeout;
            if (dt > contimeout) {
                int ofs = synchronizeChannelserver_lastrecevetime();
                if (ofs<=0) {
                    return true;
                } else {
                    dt -= ofs;
                    if (dt > contimeout) {
                        return true;
                    } else {
                       return false;
                    }
                }
            }
            return false;
        }

        /**
         * Warning marks at 50, 70, 80 and 90 percent of the timeout fire when dt has reached a
         * mark that the previous dt had not, e.g. 30000 gives 15000/21000/24000/27000 and passed
         * 20000, dt 22000 crosses 21000. Below 15000 the 50 and 90 percent marks become 0, which
         * fire only when passed is negative.
         */
        private boolean checkSendClient(int dt, int passed) {
            final int contimeout = server.getStage().contimeout;
            int t1 = contimeout * 5 / 10;
            int t2 = contimeout * 7 / 10;
            int t3 = contimeout * 8 / 10;
            int t4 = contimeout * 9 / 10;
            if (contimeout < 15000) {
                t4 = t1 = 0;
            }
            if ((dt >= t4  && passed < t4)  || (dt >= t3 && passed < t3) || (dt >= t2 && passed < t2) || (dt >= t1 && passed < t1)) {
                int ofs = synchronizeChannelserver_lastrecevetime();
                if (ofs<=0) {
                    return true;
                } else {
                    dt -= ofs;
                    if ((dt >= t4  && passed < t4) || (dt >= t3 && passed < t3) || (dt >= t2 && passed < t2) || (dt >= t1 && passed < t1)) {
                       return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Either log may be null, which turns off counting in that direction.
         */
        public void setCoEventLog(AmpedEventLog sendLog, AmpedEventLog recvLog) {
            coSendEventLog = sendLog;
            coRecvEventLog = recvLog;
        }
        public class RemoteTranseiver implements Transeiver {
            /**
             * Decodes one event and resets the receive time before handling, so a slow handler is
             * not counted as silence; any exception sets ERROR and closes the connection.
             */
            public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
                try {
                    ExternalizerInputStream eis = new ExternalizerInputStream(in, false);
                    AmpedEvent e = AmpedEvent.decode(eis);
                    e.entry = Remote.this;
                    lastrecvtime = Clock.time();
                    countpassed = 0;
                    processAmpedEvent(e);

                    if (coRecvEventLog != null) {
                        synchronized (coRecvEventLog) {
                            int size = 0;
                            if (in instanceof ByteBufferInputStream) {
                                size = ((ByteBufferInputStream)in).getByteBuffer().limit();
                                coRecvEventLog.countupPacket(size);
                            }
                            coRecvEventLog.countupEvent(e.id, size);
                        }
                    }

                } catch(Exception ex) {
                    ex.printStackTrace();
                    System.err.println("StageServerPlayerEntry.Remote.received caused an exception .... eid:" + entryid
                                            + " uid:" + (userdata == null ? "???" : userdata.userid));
                    setState(StageServerPlayerEntry.STATE_ERROR);
                    if (con != null) {
                        System.out.println("caused ConnectionEngine : " + engine);
                        GameSetting.printStackTrace("!close! RemoteTranseiver.received: "+ex);
                        con.close();
                    }
                }
            }
            public ArrayList getSendList() {
                return sendlist;
            }
            /**
             * A given event is written alone after a count byte of 1; null writes the count and
             * every queued event, then clears the queue and the ensure flag.
             */
            public void send(Object o, Object src, int ch, OutputStream out) throws IOException {
                ExternalizerOutputStream eos = new ExternalizerOutputStream(out, false);
                if (o != null) {
                    eos.writeByte(1);
                    ((AmpedEvent)o).encode(eos);
                } else {
                    int size = sendlist.size();
                    // With a send log, each event's size is taken from the buffer position before
                    // and after encoding it; the packet size excludes 7 bytes ahead of the count
                    // byte.
                    if (coSendEventLog != null && (out instanceof ByteBufferOutputStream)) {
                        ByteBuffer buf = ((ByteBufferOutputStream)out).getByteBuffer();
                        eos.writeByte(size);
                        int evpos = buf.position();
                        synchronized (coSendEventLog) {
                            for (int l = 0; l < size; ++l) {
                                ((AmpedEvent)sendlist.get(l)).encode(eos);
                                int p = buf.position();
                                coSendEventLog.countupEvent(((AmpedEvent)sendlist.get(l)).id, p - evpos);
                                evpos = p;
                            }
                            coSendEventLog.countupPacket(evpos - 7);
                        }

                    } else {
                        eos.writeByte(size);
                        for (int l = 0; l < size; ++l) {
                            ((AmpedEvent)sendlist.get(l)).encode(eos);
                        }
                    }
                    sendlist.clear();
                    ensuresend = false;
                }
            }
        }
    }
    /**
     * Test entry without a client: when the server sends event 101, it answers at once with the
     * ready event 103; fragments and flushes are no-ops.
     */
    public static class Debug extends StageServerPlayerEntry {
        Debug(StageServer ss) {
            super(ss);
        }
        public void sendToClientWithoutLock(AmpedEvent e) {
            switch (e.id) {
                case 101:
                    processAmpedEvent(BasicAmpedEvent.create(player.getID(), 103));
                    break;
            }
        }
        public void sendFragment(AmpedEvent e, int limsize) {
            sendToClientWithoutLock(e);
        }
        public boolean flushEvents(int lv) {
            return true;
        }
        void processDefault(AmpedEvent e) {
            server.sendEventToAll(e);
            server.invoke(e, 0);
        }
        /**
         * Takes Object parameters, so it is a separate overload and does not replace the typed
         * completeQuest methods.
         */
        public void completeQuest(Object game, int stageidx, Object record) { }
    }
    /**
     * Load-test entry that fakes the ready reply like Debug and, for stage mode 2, gives the user
     * a random accs index; logout and matchingReady drive the server as a client would.
     */
    public static class StressTest extends StageServerPlayerEntry {
        StressTest(StageServer ss) {
            super(ss);
        }
        public void sendToClientWithoutLock(AmpedEvent e) {
            switch (e.id) {
                case 101:
                    processAmpedEvent(BasicAmpedEvent.create(player.getID(), 103));
                    StageSetupEvent sse = (StageSetupEvent)e;
                    if (sse.stagemode == 2) {
                        userinfo.accs = (short)(Math.random() * GameSetting.getSetting().accs.length);
                    }
                    break;
            }
        }
        public void sendFragment(AmpedEvent e, int limsize) {
            sendToClientWithoutLock(e);
        }
        public boolean flushEvents(int lv) {
            return true;
        }
        void processDefault(AmpedEvent e) {
            server.sendEventToAll(e);
            server.invoke(e, 0);
        }
        public void completeQuest(Object game, int stageidx, Object record) { }
        public void logout() {
            server.logout(this, true);
            server.remoteClosed(this);
        }
        public void matchingReady() {
            MatchingEvent me = MatchingEvent.create_2(pid, 0);
            me.entry = this;
            processAmpedEvent(me);
        }
        public StageServer getServer() {
            return server;
        }
    }
}
