/*
 * Keeps a table, keyed by player entry id, of players taking part in stage voice chat, and tells
 * their clients whose address info to use. When a player enters, the player and each other tracked
 * member of the same team receive each other's info, unless either blacklists the other. The local
 * info is chosen when both share the same global IP; otherwise the global info is used. Exits,
 * ignores and un-ignores send remove or add notices to the affected same-team players. Every
 * notice is a MatchingEvent with id 165, whose subcode means add (120), remove (121), full list
 * (122) or close (123).
 */
package ga2.stage;

import ga2.data.UserRelations;
import ga2.data.net.VoiceChatPlayerInfo;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;

import raldelin.util.Inttable;

public class StageVoiceChatManager {
    /**
     * Per-player voice chat record. globalinfo and localinfo both carry the entry id; they are
     * built from the info array given to playerEntered.
     */
    private static class Player {
        int eid;
        int useridhash;
        int team;
        VoiceChatPlayerInfo globalinfo;
        VoiceChatPlayerInfo localinfo;

        UserRelations relations;

        Player(int _eid, int _uid, int _team, VoiceChatPlayerInfo global, VoiceChatPlayerInfo local, UserRelations ur) {
            eid = _eid;
            team = _team;
            globalinfo = global;
            localinfo = local;
            useridhash = _uid;
            relations = ur;
        }

        boolean isBlackList(int uid) {
            return relations.isBlackList(uid);
        }
    }

    // playerentryidで取ることができる
    private final Inttable players = new Inttable();

    StageServer server;

    public void setStageServer(StageServer s) {
        server = s;
    }

    /**
     * Also drops the server reference, so setStageServer must be called again before any send
     * method, since they all look up entries through server.
     */
    public void clear() {
        server = null;
        players.clear();
    }

    /**
     * Sends the close notice to every tracked player before clear(), because clear() nulls server,
     * and the lookup depends on it.
     */
    public void close() {
        for (Inttable.Iterator itr = players.iterator(); itr.next();) {
            sendCloseTo(server.getPlayerEntry(itr.key()));
        }

        clear();
    }

    /**
     * Does nothing if no player entry exists for id; otherwise it sends subcode 120 with the
     * single info.
     */
    public void sendAddPlayerInfoTo(int id, VoiceChatPlayerInfo info) {
        StageServerPlayerEntry e = server.getPlayerEntry(id);
        if (e != null) {
            MatchingEvent me = MatchingEvent.create_4(-1, 120, info);
            me.id = 165;
            e.sendToClient(me);
        }
    }

    /**
     * Sends subcode 122 with the whole array, which may be empty when no peer qualifies.
     */
    public void sendAllPlayerInfoTo(StageServerPlayerEntry e, VoiceChatPlayerInfo[] infos) {
        if (e != null) {
            MatchingEvent me = MatchingEvent.create_4(-1, 122, infos);
            me.id = 165;
            e.sendToClient(me);
        }
    }

    public void sendRemovePlayerInfoTo(int id, int removedPlayerID) {
        StageServerPlayerEntry e = server.getPlayerEntry(id);
        if (e != null) {
            MatchingEvent me = MatchingEvent.create_3(-1, 121, removedPlayerID);
            me.id = 165;
            e.sendToClient(me);
        }
    }

    public void sendCloseTo(StageServerPlayerEntry e) {
        if (e != null) {
            MatchingEvent me = MatchingEvent.create_3(-1, 123, 0);
            me.id = 165;
            e.sendToClient(me);
        }
    }

    /**
     * info[0] and info[2] build the global info, and info[1] and info[3] the local one; info[0]
     * alone is compared as the global IP. Users restricted from voice chat, and entry ids already
     * present, are ignored.
     */
    public void playerEntered(StageServerPlayerEntry e, int team, int[] info) {
        if (e == null || e.getUserData().isVoiceChatRestrict())
            return;

        int eid = e.getEntryID();

        if (players.containsKey(eid)) // 何故か既に居たので無視
            return;

        // すでにいるプレイヤーから新しくなるプレイヤーが含まれるものをかき集め、
        // ロビーから来たプレイヤーの情報と共に入場者へ送る
        ArrayList list = new ArrayList();

        int newPlayerGlobalIP = info[0];
        VoiceChatPlayerInfo globalInfo = new VoiceChatPlayerInfo(eid, info[0], info[2]);
        VoiceChatPlayerInfo localInfo = new VoiceChatPlayerInfo(eid, info[1], info[3]);

        int uid = e.getUserInfo().useridhash;
        UserRelations relations = e.getUserData().relations;

        for (Inttable.Iterator itr = players.iterator(); itr.next(); ) {
            Player player = (Player) itr.value();

            // A pair is skipped when the teams differ, or when either user's relations blacklist
            // the other's useridhash.
            if (player.team != team || relations.isBlackList(player.useridhash) || player.isBlackList(uid)) {
                continue;
            }

            // Example: newcomer and existing player both have global IP X. The newcomer's list
            // gets the existing player's localinfo, and the existing player is sent the newcomer's
            // localInfo. With different IPs, both sides get globalinfo.
            if (player.globalinfo.ip == newPlayerGlobalIP) {
                list.add(player.localinfo);
                sendAddPlayerInfoTo(player.eid, localInfo);
            } else {
                list.add(player.globalinfo);
                sendAddPlayerInfoTo(player.eid, globalInfo);
            }
        }

        // The newcomer is stored only after the loop, so it is never paired with itself.
        Player newPlayer = new Player(eid, uid, team, globalInfo, localInfo, relations);
        players.put(eid, newPlayer);

        VoiceChatPlayerInfo[] playerInfos = (VoiceChatPlayerInfo[]) list.toArray(new VoiceChatPlayerInfo[list.size()]);

        sendAllPlayerInfoTo(e, playerInfos);
    }

    /**
     * Untracked players leave team at -1 and return early. Otherwise only same-team players who do
     * not blacklist the leaver receive the remove notice, matching the pairs that playerEntered
     * formed.
     */
    public void playerExited(StageServerPlayerEntry e) {
        if (e == null)
            return;

        int eid = e.getEntryID();
        int uid = e.getUserInfo().useridhash;
        int team = -1;

        Player p = (Player) players.remove(eid);
        if (p != null) {
            team = p.team;
        }

        if (team == -1) {
            return;
        }

        for (Inttable.Iterator itr = players.iterator(); itr.next(); ) {
            Player player = (Player) itr.value();

            if (player.team != team) {
                continue;
            }

            if (player.isBlackList(uid)) {
                continue;
            }

            sendRemovePlayerInfoTo(player.eid, eid);
        }
    }

    /**
     * e's player now ignores uid. Only the first tracked player whose useridhash equals uid is
     * considered, and the loop stops there either way. That player is told to remove e's player
     * only if they are on the same team and that player does not already blacklist e's player.
     */
    public void playerIgnored(StageServerPlayerEntry e, int uid) {
        if (e == null)
            return;

        Player p = (Player) players.get(e.getEntryID());

        if (p == null) {
            return;
        }

        checkIgnore:
        for (Inttable.Iterator itr = players.iterator(); itr.next(); ) {
            Player player = (Player) itr.value();

            if (player.useridhash != uid) {
                continue;
            }

            else if (p.team == player.team) {
                if (player.isBlackList(p.useridhash)) {
                    break checkIgnore;
                }

                sendRemovePlayerInfoTo(player.eid, p.eid);
            }

            break checkIgnore;
        }
    }

    /**
     * Reverses playerIgnored for the first tracked player with useridhash uid. If they are on the
     * same team and that player does not blacklist e's player, both sides are re-sent each other's
     * info. Local info is used when their global IPs match, global info otherwise.
     */
    public void playerRemoveIgnored(StageServerPlayerEntry e, int uid) {
        if (e == null)
            return;

        Player p = (Player) players.get(e.getEntryID());

        if (p == null) {
            return;
        }

        checkIgnore:
        for (Inttable.Iterator itr = players.iterator(); itr.next(); ) {
            Player player = (Player) itr.value();

            if (player.useridhash != uid) {
                continue;
            }

            else if (p.team == player.team) {
                if (player.isBlackList(p.useridhash))
                    break checkIgnore;

                if (p.globalinfo.ip == player.globalinfo.ip) {
                    sendAddPlayerInfoTo(player.eid, p.localinfo);
                    sendAddPlayerInfoTo(p.eid, player.localinfo);
                } else {
                    sendAddPlayerInfoTo(player.eid, p.globalinfo);
                    sendAddPlayerInfoTo(p.eid, player.globalinfo);
                }
            }

            break checkIgnore;
        }
    }
}
