/*
 * Keeps a list of room entries and a log of change events, each event tagged with a sequence
 * number, so that readers can catch up from the last sequence they saw. sendChannelEvent gives an
 * event the next sequence number, applies it to the list through processChannelEvent, then appends
 * it to the log. getDiff either copies the logged events that follow a caller's sequence number or
 * hands back one full-list event built from the current rooms. Every method except the constructor
 * is synchronized on the instance, so seq, rooms and events change together.
 */
package ga2.data.net;

import java.util.ArrayList;

public class GameRoomList {
    public static int LISTID_TOURNAMENT = 0;
    public static int LISTID_GUARDIAN = 1;
    public static int LISTID_STREETFIGHT = 2;
    public static int LISTID_GUILDBATTLE = 3;

    public ArrayList rooms;
    /**
     * Sequence number of the last event applied; clear resets it to 0.
     */
    public int seq;
    /**
     * Null until the first sendChannelEvent and again after clear; it then holds at most 100
     * events. getDiff assumes their seq values are consecutive, which holds when every change goes
     * through sendChannelEvent.
     */
    public ArrayList events;

    public GameRoomList() {
	rooms = new ArrayList(100);
    }
    public synchronized void clear() {
	seq = 0;
	rooms.clear();
	events = null;
    }
    public synchronized int getSeq() {return seq;}

    /**
     * Linear scan that returns the first room with a matching ssid, or -1 if none matches.
     */
    public synchronized int indexOf(int ssid) {
	int num = rooms.size();
	for (int i = 0; i < num; ++i)
	    if (((ga2.data.net.GameRoomInfo)rooms.get(i)).ssid == ssid) return i;
	return -1;
    }
    /**
     * Same scan as indexOf, but it matches on gameid.
     */
    public synchronized int indexOfType(int type) {
	int num = rooms.size();
	for (int i = 0; i < num; ++i)
	    if (((ga2.data.net.GameRoomInfo)rooms.get(i)).gameid == type) return i;
	return -1;
    }

    public synchronized ga2.data.net.GameRoomInfo get(int i) {
	return (ga2.data.net.GameRoomInfo)rooms.get(i);
    }
    public synchronized ga2.data.net.GameRoomInfo getRoomInfo(int ssid) {
	int i = indexOf(ssid);
	return (i < 0) ? null : (ga2.data.net.GameRoomInfo)rooms.get(i);
    }
    public synchronized ga2.data.net.GameRoomInfo getRoomInfoType(int type) {
	int i = indexOfType(type);
	return (i < 0) ? null : (ga2.data.net.GameRoomInfo)rooms.get(i);
    }

    /**
     * Returns the first room that reports isEmptyAutoMatchRoom, or null, including when the list
     * is empty.
     */
    public synchronized ga2.data.net.GameRoomInfo getAutomatchEmptyRoom() {
	int num = rooms.size();
	for (int i = 0; i < num; ++i) {
	    ga2.data.net.GameRoomInfo gri = (ga2.data.net.GameRoomInfo)rooms.get(i);
	    if (gri.isEmptyAutoMatchRoom()) return gri;
	}
	return null;
    }
    /**
     * True when no room is an auto-match room, which includes an empty list.
     */
    public synchronized boolean emptyAutomatchRoom() {
        for (int i=0; i<rooms.size(); i++)
            if (((ga2.data.net.GameRoomInfo)rooms.get(i)).isAutoMatchRoom()) return false;
        return true;
    }

    /**
     * Adopts e.seq without checking it, then dispatches on e.id. It returns true for ids 20, 21
     * and 22 even when nothing was removed, and false for every other id; an unknown id changes
     * only seq.
     */
    public synchronized boolean processChannelEvent(ga2.data.net.ChannelEvent e) {
	seq = e.seq;
	switch (e.id) {
	case 20: // room added
	    if(e.argv instanceof ga2.data.net.GameRoomInfo){
		ga2.data.net.GameRoomInfo info = (ga2.data.net.GameRoomInfo)e.argv;
		((ga2.data.net.GameRoomInfo)e.argv).grade = info.grade;
	    }
	    rooms.add(e.argv);
	    return true;
	case 21: // room removed
	    {
		// An ssid that is not in the list is ignored.
		int i; if ((i=indexOf(e.srcid)) >= 0) rooms.remove(i);
		return true;
	    }
	case 22: // full room list
	    // Replaces the whole list; argv must be an ArrayList of room entries.
	    rooms.clear(); rooms.addAll((ArrayList)e.argv);
	    return true;
	case 23: // room info changed
	    { int i; if ((i=indexOf(e.srcid)) >= 0) get(i).changeInfo((ga2.data.net.GameRoomInfo)e.argv); }
	    break;
	case 24: // member joined
	    { int i; if ((i=indexOf(e.srcid)) >= 0) get(i).addMember(e.argi); }
	    break;
	case 25: // member left
	    { int i; if ((i=indexOf(e.srcid)) >= 0) get(i).removeMember(e.argi); }
	    break;
	case 26: // room state changed
	    { int i; if ((i=indexOf(e.srcid)) >= 0) get(i).state = e.argi; }
	    break;
	case 27: // master, grade and score rate changed
	    {
		int i;
		if ((i=indexOf(e.srcid)) >= 0) {
		    ga2.data.net.GameRoomInfo gri = get(i);
		    // The array is read as master id, grade, score rate, so it needs at least three
		    // entries.
		    int[] vals = (int[])e.argv;
		    gri.changeMaster(vals[0]);
		    gri.grade = vals[1];
		    gri.scorerate = vals[2];
		}
		break;
	    }
	}
	return false;
    }
    public synchronized void sendChannelEvent(ga2.data.net.ChannelEvent e) {
	// Setting seq + 1 keeps the log's sequence numbers consecutive.
	e.seq = seq + 1;
	processChannelEvent(e);
	// Both branches cap the log at 100 entries. One trims after adding and the other before
	// adding; they differ only in the list's initial capacity.
	if (ga2.setting.GameSetting.getSetting().isLanguage("vn", "cn")) {
	    if (events == null) events = new ArrayList(500);
	    events.add(e); int _size = 100;
	    if (events.size() > _size) events.remove(0);
	} else {
	    if (events == null) events = new ArrayList(110);
	    if (events.size() >= 100) events.remove(0);
	    events.add(e);
	}
    }

    /**
     * Writes events into e starting at offs and returns the next free offset, so the caller's
     * array must have room for the whole gap.
     */
    public synchronized int getDiff(int _seq, ga2.data.net.ChannelEvent[] e, int offs) {
	if (events == null) return offs;
	int num = events.size();
	// A non-null log is never empty here, because events is created only by sendChannelEvent,
	// which adds an event right away.
	int minseq = ((ga2.data.net.ChannelEvent)events.get(0)).seq;
	int maxseq = minseq + num - 1;
	if (_seq == maxseq) {
	    return offs;
	} else if (_seq < minseq || _seq > maxseq) {
	    ga2.data.net.ChannelEvent ce = new ga2.data.net.ChannelEvent(22);
	    ce.seq = maxseq; ce.argv = rooms.clone();
	    ce.roomlistid = ((ga2.data.net.ChannelEvent)events.get(0)).roomlistid;
	    e[offs] = ce;
	    return offs + 1;
	} else {
	    // Example: minseq 40 with 10 events gives maxseq 49; for _seq 45, diffnum is 4 and the
	    // loop copies log indices 6 to 9, which hold seqs 46 to 49.
	    int diffnum = maxseq - _seq;
	    for (int i = 0; i < diffnum; ++i)
		e[i+offs] = (ga2.data.net.ChannelEvent)events.get(i + _seq - minseq + 1);
	    return offs + diffnum;
	}
    }
}
