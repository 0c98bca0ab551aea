package ga2.data.net;

import ga2.data.UserGuardianData;
import ga2.data.UserInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Inttable;

/**
 * A game room of a channel.
 */
public class GameRoomInfo
		implements Externalizable, Cloneable
{
	public String	name;
	public String	addr;
	public int		ssid;
	public int		gameid;
	public int		subid;
	public int		gametype;
	public int		grade;
	public int		state;
	public int		maxnum;
	public int		pwdhash;
	public int		flags;
	public int		scorerate;
	public int		emptytime;
	public long		gametime;
	public int		members[];
	public int		guilds[];
	public Inttable	teaminfo;

	public GameRoomInfo() {
	}

	public static boolean isTrainingRoom(int gametype, int gameid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static GameRoomInfo getTrainingGAT(UserInfo ui) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static GameRoomInfo getTutorialGuardian(UserInfo ui, UserGuardianData gd) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void set(GameRoomInfo r) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void changeInfo(GameRoomInfo r) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addMember(int uid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void removeMember(int uid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void changeMaster(int uid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isMember(int uid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getMembersNum() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setGrade(UserInfo master) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setGrade(UserInfo master, boolean formula) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setGrade(UserInfo master, boolean formula, boolean traininggat) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isFormulaGrade() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isTrainingRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isAutoMatchRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isEmptyAutoMatchRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isFirstAutoMatchRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isFinalPhase(int phase) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean useAutoMatchRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isDogfightRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isTeamDogfightRoom() {
		throw new UnsupportedOperationException("not written yet");
	}
	public String getStageBannerPath() {
		throw new UnsupportedOperationException("not written yet");
	}
	public String getTournamentLabelPath() {
		throw new UnsupportedOperationException("not written yet");
	}
	public GameRoomInfo clone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
