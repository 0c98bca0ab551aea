package ga2.data.net;

import ga2.data.GuardianData;
import ga2.data.RankData;
import ga2.data.TournamentData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * A game room of a channel. gametype 0 is a tournament room (gameid the tournament), 1 a
 * guardian room (gameid the episode), 8 a duel. members holds user ids, the master first.
 * flags: 1 watchers allowed, 2 kept open by the server, 4 automatch room, 8 first automatch
 * room, 0x10 automatch room in use.
 */
public class GameRoomInfo implements Externalizable, Cloneable {
	public String name;
	public String addr;
	public int ssid;
	public int gameid;
	public int subid;
	public int gametype;
	public int grade;
	public int state;
	public int maxnum;
	public int pwdhash;
	public int flags;
	public int scorerate;
	public int emptytime;
	public long gametime;
	public int members[] = new int[0];
	public int guilds[];
	public Inttable teaminfo;

	public GameRoomInfo() {
	}

	/**
	 * Rooms of a training tournament, which are not listed.
	 */
	public static boolean isTrainingRoom(int gametype, int gameid) {
		if(gametype != 0)return false;
		TournamentData t = GameSetting.getSetting().getTournament(gameid);
		return t != null && t.trainingmode;
	}

	/**
	 * A one-player room of the first training tournament.
	 */
	public static GameRoomInfo getTrainingGAT(UserInfo ui) {
		GameSetting set = GameSetting.getSetting();
		GameRoomInfo r = new GameRoomInfo();
		r.gametype = 0;
		for(int i = 0; i < set.tour.length; i++) {
			if(set.tour[i] != null && set.tour[i].trainingmode) {
				r.gameid = i;
				break;
			}
		}
		r.name = ui.name;
		r.maxnum = 1;
		r.members = new int[] { ui.useridhash };
		r.setGrade(ui, false, true);
		return r;
	}

	/**
	 * A one-player guardian room of the user's story episode.
	 */
	public static GameRoomInfo getTutorialGuardian(UserInfo ui, UserGuardianData gd) {
		GameRoomInfo r = new GameRoomInfo();
		r.gametype = 1;
		r.gameid = gd == null ? 0 : Math.max(0, gd.getStoryEpisode());
		r.name = ui.name;
		r.maxnum = 1;
		r.members = new int[] { ui.useridhash };
		r.setGrade(ui, false);
		return r;
	}

	public void set(GameRoomInfo r) {
		name = r.name;
		addr = r.addr;
		ssid = r.ssid;
		gameid = r.gameid;
		subid = r.subid;
		gametype = r.gametype;
		grade = r.grade;
		state = r.state;
		maxnum = r.maxnum;
		pwdhash = r.pwdhash;
		flags = r.flags;
		scorerate = r.scorerate;
		emptytime = r.emptytime;
		gametime = r.gametime;
		members = r.members == null ? null : r.members.clone();
		guilds = r.guilds == null ? null : r.guilds.clone();
		teaminfo = r.teaminfo == null ? null : (Inttable)r.teaminfo.clone();
	}

	/**
	 * A room list update: the room keeps its server and address, and its members when the change
	 * comes from the room itself (no address, as the stage's copy and the room dialog give it).
	 */
	public void changeInfo(GameRoomInfo r) {
		String a = addr;
		int s = ssid;
		int[] m = members;
		set(r);
		if(r.addr == null) {
			addr = a;
			ssid = s;
			members = m;
		}
	}

	public void addMember(int uid) {
		if(isMember(uid))return;
		members = members == null ? new int[] { uid } : RaldelinUtil.addArray(members, uid);
	}

	public void removeMember(int uid) {
		if(members == null)return;
		for(int i = 0; i < members.length; i++) {
			if(members[i] == uid) {
				int[] n = new int[members.length - 1];
				System.arraycopy(members, 0, n, 0, i);
				System.arraycopy(members, i + 1, n, i, n.length - i);
				members = n;
				return;
			}
		}
	}

	/**
	 * Moves uid to the head of the members.
	 */
	public void changeMaster(int uid) {
		removeMember(uid);
		int[] n = new int[members == null ? 1 : members.length + 1];
		n[0] = uid;
		if(members != null)System.arraycopy(members, 0, n, 1, members.length);
		members = n;
	}

	public boolean isMember(int uid) {
		if(members == null)return false;
		for(int i = 0; i < members.length; i++)
			if(members[i] == uid)return true;
		return false;
	}

	public int getMembersNum() {
		return members == null ? 0 : members.length;
	}

	public void setGrade(UserInfo master) {
		setGrade(master, false);
	}

	/**
	 * The room's grade is the master's rank, or the formula rank for formula rooms.
	 */
	public void setGrade(UserInfo master, boolean formula) {
		setGrade(master, formula, false);
	}

	public void setGrade(UserInfo master, boolean formula, boolean traininggat) {
		RankData.Rank r = formula ? GameSetting.getSetting().getFormulaRank() : null;
		if(r == null)r = master.getRank(traininggat);
		grade = r == null ? 0 : r.idx;
	}

	public boolean isFormulaGrade() {
		RankData.Rank r = GameSetting.getSetting().getFormulaRank();
		return r != null && grade == r.idx;
	}

	public boolean isTrainingRoom() {
		return isTrainingRoom(gametype, gameid);
	}

	public boolean isAutoMatchRoom() {
		return (flags & 4) != 0;
	}

	/**
	 * An automatch room left over and free to be used again.
	 */
	public boolean isEmptyAutoMatchRoom() {
		return isAutoMatchRoom() && (flags & 0x10) == 0;
	}

	public boolean isFirstAutoMatchRoom() {
		return (flags & 8) != 0;
	}

	/**
	 * The last round of a knockout of maxnum players.
	 */
	public boolean isFinalPhase(int phase) {
		int rounds = 0;
		for(int n = 1; n < maxnum; n <<= 1)rounds++;
		return phase >= rounds - 1;
	}

	public boolean useAutoMatchRoom() {
		return isAutoMatchRoom() && (flags & 0x10) != 0;
	}

	public boolean isDogfightRoom() {
		TournamentData t = gametype == 0 ? GameSetting.getSetting().getTournament(gameid) : null;
		return t != null && t.isDogfight() && !t.teambattle;
	}

	public boolean isTeamDogfightRoom() {
		TournamentData t = gametype == 0 ? GameSetting.getSetting().getTournament(gameid) : null;
		return t != null && t.isDogfight() && t.teambattle;
	}

	public String getStageBannerPath() {
		GameSetting set = GameSetting.getSetting();
		if(gametype == 0) {
			TournamentData t = set.getTournament(gameid);
			TournamentData.Stage s = t == null ? null : t.getStage(subid);
			return s == null ? null : s.getBannerPath();
		}
		if(gametype == 1) {
			GuardianData g = set.getGuardian();
			GuardianData.Episode e = g == null ? null : g.getEpisode(gameid);
			return e == null ? null : e.getBannerPath();
		}
		return null;
	}

	public String getTournamentLabelPath() {
		TournamentData t = gametype == 0 ? GameSetting.getSetting().getTournament(gameid) : null;
		return t == null ? null : t.getLabelPath();
	}

	public boolean equals(Object o) {
		if(o == this)return true;
		if(!(o instanceof GameRoomInfo))return false;
		GameRoomInfo r = (GameRoomInfo)o;
		return RaldelinUtil.equals(name, r.name) && RaldelinUtil.equals(addr, r.addr)
			&& ssid == r.ssid && gameid == r.gameid && subid == r.subid && gametype == r.gametype
			&& grade == r.grade && state == r.state && maxnum == r.maxnum && pwdhash == r.pwdhash
			&& flags == r.flags && scorerate == r.scorerate && emptytime == r.emptytime
			&& gametime == r.gametime && Arrays.equals(members, r.members)
			&& Arrays.equals(guilds, r.guilds);
	}

	public int hashCode() {
		return ssid * 31 + gameid;
	}

	public GameRoomInfo clone() {
		GameRoomInfo r = new GameRoomInfo();
		r.set(this);
		return r;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(addr);
		out.writeInt(ssid);
		out.writeInt(gameid);
		out.writeInt(subid);
		out.writeInt(gametype);
		out.writeInt(grade);
		out.writeInt(state);
		out.writeInt(maxnum);
		out.writeInt(pwdhash);
		out.writeInt(flags);
		out.writeInt(scorerate);
		out.writeInt(emptytime);
		out.writeLong(gametime);
		out.writeObject(members);
		out.writeObject(guilds);
		out.writeObject(teaminfo);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = (String)in.readObject();
		addr = (String)in.readObject();
		ssid = in.readInt();
		gameid = in.readInt();
		subid = in.readInt();
		gametype = in.readInt();
		grade = in.readInt();
		state = in.readInt();
		maxnum = in.readInt();
		pwdhash = in.readInt();
		flags = in.readInt();
		scorerate = in.readInt();
		emptytime = in.readInt();
		gametime = in.readLong();
		members = (int[])in.readObject();
		guilds = (int[])in.readObject();
		teaminfo = (Inttable)in.readObject();
	}
}
