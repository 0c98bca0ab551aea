/*
 * Tracks one participant's automatic matchmaking state and a short history of past opponents,
 * which is used to score how fresh a pairing would be. While gri holds an assigned room, addLog
 * records that room's opponents into a ring of up to ten MatchLog entries. setup then stamps the
 * newest entry's entry time, returns to ATIC_SEARCH and clears gri, and reject moves to
 * ATIC_REJECT. waitTime and both getFreshRate methods read that history. Only eid, guildid,
 * condition and gri are serialized; like and logs stay local.
 */
package ga2.data.net;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class AutoMatchInfo implements Externalizable {
    public int eid;
    public int guildid;
    private int condition;
    public static final int ATIC_FREE = 0;
    public static final int ATIC_SEARCH = 1;
    public static final int ATIC_BATTLE = 2;
    public static final int ATIC_REJECT = 127;
    public GameRoomInfo gri;
    public ConditionLike like;
    public ArrayList logs;

    public class MatchLog {
	public int guildid;
	public int[] id;
	public int starttime;
	public int entrytime;

	public MatchLog(final GameRoomInfo gri) {
	    set(gri);
	}

	/**
	 * Requires gri to be non-null and, when teaminfo is present, eid to be a key in it. It reads
	 * the owning entry's eid and guildid, which is why MatchLog is an inner class.
	 */
	public void set(final GameRoomInfo gri) {

	    int[] ids;
	    if (gri.teaminfo != null) {
		final int team = (Integer) gri.teaminfo.get(eid);
		// Assumes two equal teams: six entries give three slots. Fewer opponents leave trailing
		// slots at 0, and more stop the fill after the table is printed.
		ids = new int[gri.teaminfo.size() / 2];
		int n = 0;
		final Inttable.Iterator i = gri.teaminfo.iterator();
		while (i.next()) {
		    final int t = (Integer) i.value();
		    if (t != team) {
			if (n < ids.length) {
			    ids[n] = i.key();
			    n++;
			} else {
			    GameSetting
				    .printStackTrace("MatchLog.set OutOfBounds members:" + gri.members.length
					    + ", teaminfo.size:" + gri.teaminfo.size() + ", teaminfo:"
					    + gri.teaminfo.size());
			    final Inttable.Iterator it = gri.teaminfo.iterator();
			    while (it.next()) {
				System.out.println("teaminfo key:" + it.key() + ", val:" + it.value());
			    }
			    break;
			}
		    }
		}
		if (n == 0) {
		    System.out.println("MatchLog.set team:" + team + ", vs:" + n + ", guilds[0]:"
			    + (gri.guilds != null ? String.valueOf(gri.guilds[0]) : "null") + ", guilds[1]:"
			    + (gri.guilds != null ? String.valueOf(gri.guilds[1]) : "null") + ", teaminfo:"
			    + gri.teaminfo.size() + ", members:"
			    + gri.members.length);
		}
		final GameSetting gs = GameSetting.getSetting();
		gs.println("MatchLog.set eid:" + eid + ", guildid:" + guildid + ", gameid:" + gri.gameid + ", subid:"
			+ gri.subid + ", teaminfo");
		final Inttable.Iterator i1 = gri.teaminfo.iterator();
		while (i1.next()) {
		    gs.print(", eid:" + i1.key() + ", info:" + i1.value());
		}
		gs.println("");

	    } else {
		ids = gri.members.clone();
	    }

	    id = ids;
	    // Picks whichever of the two guild ids differs from the owner's; if both equal it,
	    // guilds[1] is recorded.
	    if (gri.gameid == 5 && gri.guilds != null) {
		// 相手側のギルドを記録
		guildid = gri.guilds[0] != AutoMatchInfo.this.guildid ? gri.guilds[0] : gri.guilds[1];
	    }
	    // The timestamp is the server clock divided by 1000, the same unit waitTime subtracts
	    // from.
	    starttime = (int) (ServerTime.getTimeSince2000() / 1000);
	}

	public void entry() {
	    entrytime = (int) (ServerTime.getTimeSince2000() / 1000);
	}

	public void reject() {
	}
    }

    public static class ConditionLike implements Externalizable {
	private static final int[] noStage = new int[0];
	public static final byte CLversion = 0;
	public static final ConditionLike def = new ConditionLike();
	public boolean hero = false;
	public boolean beginer = false;
	public boolean team = false;
	public int member_nums = 6;
	public int[] stage = noStage;

	/**
	 * Precondition: stages must be non-empty. A first element of -1 means no stage filter and
	 * selects the shared empty array; otherwise every element is copied in order.
	 */
	public void setStage(final ArrayList stages) {
	    if (((Integer) stages.get(0)).intValue() != -1) {
		stage = new int[stages.size()];
		for (int i = 0; i < stage.length; i++) {
		    stage[i] = (Integer) stages.get(i);
		}
	    } else {
		stage = noStage;
	    }
	}

	public boolean isDefault() {
	    return def.equals(this);
	}

	/**
	 * Compares every field and compares stage element by element in order, so {1,2} and {2,1}
	 * differ.
	 */
	public boolean equals(final ConditionLike s) {
	    if (s.hero != hero) {
		return false;
	    } else if (s.beginer != beginer) {
		return false;
	    } else if (s.team != team) {
		return false;
	    } else if (s.member_nums != member_nums) {
		return false;
	    } else if (s.stage.length != stage.length) {
		return false;
	    }
	    for (int i = 0; i < stage.length; i++) {
		if (s.stage[i] != stage[i]) {
		    return false;
		}
	    }
	    return true;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
	    out.writeByte(CLversion);
	    out.writeBoolean(hero);
	    out.writeBoolean(beginer);
	    out.writeBoolean(team);
	    out.writeByte(member_nums);
	    out.writeObject(stage);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	    // A version 0 stream is read exactly as writeExternal writes it. Any other version reads a
	    // bit field for hero and beginer and a short-length stage list, leaving team and
	    // member_nums at their defaults.
	    final int ver = in.readByte();
	    if (ver == 0) {
		hero = in.readBoolean();
		beginer = in.readBoolean();
		team = in.readBoolean();
		member_nums = in.readByte();
		stage = (int[]) in.readObject();
	    } else {
		final int bit = in.readInt();
		hero = RaldelinUtil.f(bit, 0);
		beginer = RaldelinUtil.f(bit, 1);
		final int length = in.readShort();
		stage = new int[length];
		for (int i = 0; i < length; i++) {
		    stage[i] = in.readShort();
		}
	    }
	}
    }

    public AutoMatchInfo() {

    }

    public AutoMatchInfo(final int _eid, final int _gid) {
	eid = _eid;
	guildid = _gid;
	setCondition(ATIC_SEARCH);
    }

    /**
     * Requires gri to hold a room, since MatchLog.set reads it. Once ten entries exist, the oldest
     * is removed and reused for the new room, so the list stays at ten.
     */
    public void addLog() {
	if (logs == null) {
	    logs = new ArrayList();

	}
	MatchLog log;
	if (logs.size() >= 10) {
	    log = (MatchLog) logs.remove(0);
	    log.set(gri);
	} else {
	    log = new MatchLog(gri);
	}
	logs.add(log);
    }

    /**
     * Returns 60 when there is no history; otherwise it returns the time since the newest log's
     * entry time, so now 1500 and entrytime 1440 give 60. Before setup stamps an entry, entrytime
     * is 0 and the result is the whole clock value.
     */
    public int waitTime() {
	if (RaldelinUtil.isEmpty(logs)) {
	    return 60;
	}
	final int size = logs.size();
	final MatchLog log = (MatchLog) logs.get(size - 1);
	final int wtime = (int) (ServerTime.getTimeSince2000() / 1000) - log.entrytime;
	return wtime;
    }

    /**
     * Returns -1 when both entries share a nonzero guild. Otherwise it starts at 1.0 and, for each
     * log naming ami.eid (and, for guild entries, ami's guild), subtracts 1/(size-i+1)/2, so newer
     * logs weigh more. With three logs, a hit in the newest (i=2) costs 0.25 and a hit in the
     * oldest costs 0.125.
     */
    public float getFreshRate(final AutoMatchInfo ami) {
	if (guildid != 0 && guildid == ami.guildid) {
	    return -1;
	}
	float trate = 1.0f;
	if (logs == null) {
	    return trate;
	}
	final int size = logs.size();
	for (int i = 0; i < size; i++) {
	    final MatchLog log = (MatchLog) logs.get(i);
	    int past = 0;
	    if (guildid != 0) {
		if (ami.guildid == log.guildid && RaldelinUtil.indexOf(log.id, ami.eid) >= 0) {
		    past++;
		}
	    } else {
		if (RaldelinUtil.indexOf(log.id, ami.eid) >= 0) {
		    past++;
		}
	    }
	    float r = 0;
	    if (past > 0) {
		r += past;
		r /= size - i + 1;
		trate -= r / 2;
	    }
	}
	return trate;
    }

    /**
     * Starts at 100 and, for each log, subtracts ten times the share of mid found there,
     * truncated; finding 2 of 3 ids costs (int)6.67 = 6. An empty mid gives 0/0 = NaN, which casts
     * to 0 and costs nothing.
     */
    public int getFreshRate(final int[] mid) {
	int trate = 100;
	if (logs == null) {
	    return trate;
	}
	for (int i = 0; i < logs.size(); i++) {
	    final MatchLog log = (MatchLog) logs.get(i);
	    float r = 0;
	    for (int j = 0; j < mid.length; j++) {
		if (RaldelinUtil.indexOf(log.id, mid[j]) >= 0) {
		    r += 1;
		}
	    }
	    r /= mid.length;
	    trate -= (int) (10 * r);
	}
	return trate;
    }

    /**
     * Any argument that is not a ConditionLike, null included, selects the shared default.
     */
    public void setup(final Object _like) {
	ConditionLike clike;
	if (_like instanceof ConditionLike) {
	    clike = (ConditionLike) _like;
	    like = clike;
	} else {
	    like = ConditionLike.def;
	}
	setCondition(ATIC_SEARCH);
	if (RaldelinUtil.isNotEmpty(logs)) {
	    final int size = logs.size();
	    final MatchLog log = (MatchLog) logs.get(size - 1);
	    log.entry();
	}
	gri = null;
    }

    /**
     * The state changes to ATIC_REJECT even without history; the newest log's reject is called
     * only when logs exist.
     */
    public void reject() {
	setCondition(ATIC_REJECT);

	if (RaldelinUtil.isEmpty(logs)) {
	    return;
	}
	final int size = logs.size();
	final MatchLog log = (MatchLog) logs.get(size - 1);
	log.reject();
    }

    public void setCondition(final int c) {
	condition = c;
    }

    public boolean isCondition(final int c) {
	if (condition == c) {
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	out.writeInt(eid);
	out.writeInt(guildid);
	// condition goes out as one byte; ATIC_REJECT (127) is the largest value that reads back
	// unchanged through the signed readByte.
	out.writeByte(condition);

	out.writeObject(gri);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {

	eid = in.readInt();
	guildid = in.readInt();
	condition = in.readByte();
	gri = (GameRoomInfo) in.readObject();
    }

}
