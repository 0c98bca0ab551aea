package ga2.data;

import ga2.data.net.AmpedException;
import ga2.data.net.TalkResult;
import ga2.data.net.UseItemInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Everything stored for one account.
 */
public class UserData
		implements Externalizable, Cloneable
{
	public String			userid;
	public String			password;
	public UserInfo			info;
	public UserItems		items;
	public UserShortcuts	shortcuts;
	public UserQuest		quest;
	public UserRecords		rec;
	public UserRelations	relations;
	public UserTalkFlags	talkflags;
	public UserChallenge	challenge;
	public UserDuelData		duel;
	public UserGuardianData	guardian;
	public UserNavigation	navi;
	public VoteRecords		voteskin;
	public short			restrict;
	public boolean			firstlogin;
	public boolean			savereq;
	public boolean			applingAdult;
	public int				areahash;
	public int				logintimes;
	public int				version;
	public int				sex;

	public UserData() {
	}

	public static UserData getEmpty() {
		throw new UnsupportedOperationException("not written yet");
	}
	public static UserData getTest() {
		throw new UnsupportedOperationException("not written yet");
	}
	public static UserData getTest(String name) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static UserData getInitial(String userid, String password, int sex, String params) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public static int getRestrictFlag(String label) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserData clone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean addScore(long s) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void decItems(int kind, int id, int num) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void decWeapon(int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getBonusScore() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getBonusSkill() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getBonusWin() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getEventItemBonus() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getItemBonus() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isVoiceChatRestrict() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isChatRestrict(Object con) {
		throw new UnsupportedOperationException("not written yet");
	}
	public ArrayList processTalkResult(TalkResult tr) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public ArrayList processTalkResult(TalkResult tr, MyRoomData mrd, UserTalkFlags oldflags) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public UseItemInfo processUseItem(UseItemInfo ui, boolean server) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setHWID(Object hwid) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setSpecialRanks(int[] ranks) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addEquipItems() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addInitialSkinItems(int[] ids) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void checkRankItemData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
