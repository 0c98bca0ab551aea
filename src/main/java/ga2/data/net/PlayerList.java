/*
 * Keeps a list of connected players' UserInfo plus a log of sequenced change events, along the
 * same lines as the room list. processChannelEvent drops events that are stale or skip ahead,
 * except a full-list event, which resynchronizes the list. sendChannelEvent stamps, applies and
 * logs an event, and getDiff returns either the missed events or a snapshot. Several branches
 * depend on whether the game language setting is "vn" or "cn".
 */
package ga2.data.net;

import ga2.data.UserInfo;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.util.Clock;

public class PlayerList {
    public ArrayList players;
    public int seq;
    /**
     * Static, so it is shared by all instances; it is set to Clock.time() on player events id
     * 10–16 when the language is neither "vn" nor "cn".
     */
    public static int seq_clock = 0;

    public ArrayList events;
    public PlayerList() { players = new ArrayList(100); }
    public synchronized void clear() {
        seq = 0; players.clear();
    }
    /**
     * Both branches return null for a missing id, because get returns null for a negative index.
     */
    public synchronized UserInfo getByEntryID(int eid) {
        if (GameSetting.getSetting().isLanguage("vn", "cn")) {
            int i = indexOf(eid); return (i<0) ? null : get(i);
        } else {
            return get(indexOf(eid));
        }
    }
    public synchronized int indexOf(int eid) {
        int num = players.size();
        for (int i=0; i<num; ++i) if (((UserInfo)players.get(i)).entryid == eid) return i;
        return -1;
    }
    public synchronized UserInfo getByHash(int hash) {
        if (GameSetting.getSetting().isLanguage("vn", "cn")) {
            int i = indexOfFromHash(hash); return (i<0) ? null : get(i);
        } else {
            return get(indexOfFromHash(hash));
        }
    }
    public synchronized int indexOfFromHash(int hash) {
        int num = players.size();
        for (int i=0; i<num; ++i) if (((UserInfo)players.get(i)).useridhash == hash) return i;
        return -1;
    }
    /**
     * Replaces the entry with the same entryid and does nothing if there is none; it always
     * returns -1.
     */
    public synchronized int set(UserInfo ui) {
        int i = indexOf(ui.entryid);
        if (i >= 0) players.set(i, ui);
        return -1;
    }
    public synchronized UserInfo get(int i) {
        return (i < 0) ? null : ((UserInfo)players.get(i));
    }
    public synchronized int getSeq() {
        return seq;
    }

    public synchronized UserInfo[] toArray() {
        return (UserInfo[])players.toArray(new UserInfo[players.size()]);
    }

    public synchronized Object processChannelEvent(ChannelEvent e) {
	// Example: with seq 7, an event with seq 7 or lower is dropped, and one with seq 9 is dropped
	// unless it is id 12; an accepted id 12 sets seq to 9.
	if (e.seq <= seq) {
            System.out.println("OLDER PlayerList???? "+e);
            return null;
        } else if (e.seq > seq + 1 && e.id != 12) {
            System.out.println("SKIP PlayerList???? "+e);
            return null;
        }
        seq = e.seq;
        UserInfo ui = null; int i;
	switch (e.id) {
	case 10: // user added
            // A new entry is added only if its entryid is absent. If an entry with the same
            // useridhash exists, it is replaced instead.
            if ((i=indexOf(e.srcid)) < 0) {
	        ui = (UserInfo)e.argv;
	        if ((i=indexOfFromHash(ui.useridhash)) >= 0) {
                    players.set(i, ui);
                } else if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                    players.add(e.argv);
                } else {
                    players.add(ui);
                }
            }
	    // Returns argv even when the entryid already existed and nothing changed.
	    return e.argv;
        case 11: // user removed
            if ((i=indexOf(e.srcid)) >= 0) players.remove(i);
	    return null;
        case 12: // full user list
	    players.clear(); players.addAll((ArrayList)e.argv);
	    return e.argv;
        case 13: // condition
            // Both branches for ids 13–16 update the same entry; they differ only in how it is
            // looked up.
            if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                if ((i=indexOf(e.srcid)) >= 0) (ui=get(i)).condition = (byte)e.argi;
            } else {
                if ((ui=getByEntryID(e.srcid)) != null) ui.condition = (byte)e.argi;
            }
	    return ui;
        case 14: // name
            if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                if ((i=indexOf(e.srcid)) >= 0) (ui=get(i)).name = (String)e.argv;
            } else {
                if ((ui=getByEntryID(e.srcid)) != null) ui.name = (String)e.argv;
            }
	    return ui;
        case 15: // diff update
            if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                if ((i=indexOf(e.srcid)) >= 0) (ui=get(i)).setDiff((UserInfo)e.argv);
            } else {
                if ((ui=getByEntryID(e.srcid)) != null) ui.setDiff((UserInfo)e.argv);
            }
	    return ui;
        case 16: // party
            if (GameSetting.getSetting().isLanguage("vn", "cn")) {
                if ((i=indexOf(e.srcid)) >= 0) (ui=get(i)).partyid = (short)e.argi;
            } else {
                if ((ui=getByEntryID(e.srcid)) != null) ui.partyid = (short)e.argi;
            }
	    return ui;
        }
	return null;
    }

    public synchronized void sendChannelEvent(ChannelEvent e) {
        // Using seq + 1 guarantees that processChannelEvent accepts the event.
        e.seq = seq + 1;
        if (!GameSetting.getSetting().isLanguage("vn", "cn")) {
            if (e.id >= 10 && e.id <= 16) seq_clock = Clock.time();
        }
        processChannelEvent(e);
        if (events == null) events = new ArrayList(500);
        events.add(e);
        // The log keeps at most twice the player count, capped at 250: 30 players keep 60 events,
        // and with no players the log is emptied.
        int _size = Math.min(players.size() * 2, 250);
        while (events.size() > _size) events.remove(0);
    }
    public synchronized int getDiff(int _seq, ChannelEvent[] e, int offs) {
        if (events == null) return offs;
        int num = events.size(); if (num == 0) return offs;
        int minseq = ((ChannelEvent)events.get(0)).seq;
        int maxseq = minseq + num - 1;
        // Under "vn"/"cn", a caller ahead of maxseq gets nothing; otherwise a caller ahead of the
        // log gets a full-list snapshot, as does one behind it.
        if (GameSetting.getSetting().isLanguage("vn", "cn")) {
            if (_seq >= maxseq) return offs;
            else if (_seq < minseq) {
                ChannelEvent ce = new ChannelEvent(12);
                // The snapshot uses a shallow copy of players, so the UserInfo objects are shared.
                ce.seq = maxseq; ce.argv = players.clone();
                e[offs] = ce; return offs + 1;
            }
        } else {
            if (_seq == maxseq) return offs;
            else if (_seq < minseq || _seq > maxseq) {
                ChannelEvent ce = new ChannelEvent(12);
                ce.seq = maxseq; ce.argv = players.clone();
                e[offs] = ce; return offs + 1;
            }
        }
        // Example: minseq 100 with 5 events gives maxseq 104; for _seq 102, it copies log indices
        // 3 and 4, which hold seqs 103 and 104.
        int diffnum = maxseq - _seq;
        for (int i = 0; i < diffnum; ++i)
            e[i+offs] = (ChannelEvent)events.get(i + _seq - minseq + 1);
        return offs + diffnum;
    }
}
