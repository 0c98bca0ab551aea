package ga2.data;

import ga2.data.net.AmpedException;
import ga2.data.net.TalkResult;
import ga2.data.net.UseItemInfo;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Everything stored for one account. Written whole to the user database and sent whole to the
 * client at login, so readExternal reads back exactly what writeExternal writes.
 */
public class UserData implements Externalizable, Cloneable {
	/**
	 * Bits of restrict, by the labels operators use.
	 */
	public static final int RESTRICT_LOGIN = 1, RESTRICT_CHAT = 2, RESTRICT_VOICECHAT = 4,
		RESTRICT_TRADE = 8, RESTRICT_SHOP = 16;
	static final String[] RESTRICT_LABELS = { "login", "chat", "voicechat", "trade", "shop" };

	public String userid;
	public String password;
	public UserInfo info;
	public UserItems items;
	public UserShortcuts shortcuts;
	public UserQuest quest;
	public UserRecords rec;
	public UserRelations relations;
	public UserTalkFlags talkflags;
	public UserChallenge challenge;
	public UserDuelData duel;
	public UserGuardianData guardian;
	public UserNavigation navi;
	public VoteRecords voteskin;
	public short restrict;
	public boolean firstlogin;
	public boolean savereq;
	public boolean applingAdult;
	public int areahash;
	public int logintimes;
	public int version;
	public int sex;
	String hwid;
	int[] specialranks;

	public UserData() {
	}

	/**
	 * A user with every part present and empty. The guardian part needs the game data loaded.
	 */
	private static UserData create() {
		UserData ud = new UserData();
		ud.info = new UserInfo();
		ud.items = new UserItems();
		ud.shortcuts = new UserShortcuts();
		ud.quest = new UserQuest();
		ud.rec = new UserRecords();
		ud.relations = new UserRelations();
		ud.talkflags = new UserTalkFlags();
		ud.challenge = new UserChallenge();
		ud.duel = new UserDuelData();
		ud.guardian = new UserGuardianData();
		ud.navi = new UserNavigation();
		ud.voteskin = new VoteRecords();
		return ud;
	}

	/**
	 * Before login: nothing owned yet.
	 */
	public static UserData getEmpty() {
		UserData ud = create();
		ud.userid = "";
		ud.password = "";
		return ud;
	}

	public static UserData getTest() {
		UserData ud = getEmpty();
		ud.info = UserInfo.getTest();
		ud.userid = ud.info.name;
		return ud;
	}

	/**
	 * An account the server makes at a first login: it starts with the game data's initial items.
	 */
	public static UserData getTest(String name) {
		UserData ud = getTest();
		ud.info.name = name;
		ud.userid = name;
		ud.items = GameSetting.getSetting().getInitialItems();
		return ud;
	}

	/**
	 * A new account: the initial items of the game data and the default character. params is a
	 * comma list of key=value, e.g. "name=xxx,area=jp".
	 */
	public static UserData getInitial(String userid, String password, int sex, String params) throws AmpedException {
		GameSetting set = GameSetting.getSetting();
		UserData ud = create();
		ud.userid = userid;
		ud.password = password;
		ud.sex = sex;
		ud.firstlogin = true;
		ud.info.useridhash = RaldelinUtil.getNameHash(userid);
		ud.items = set.getInitialItems();
		if(params != null) {
			String[] p = params.split(",");
			for(int i = 0; i < p.length; i++) {
				int eq = p[i].indexOf('=');
				if(eq < 0)continue;
				String k = p[i].substring(0, eq).trim(), v = p[i].substring(eq + 1).trim();
				if(k.equals("name"))ud.info.name = v;
				else if(k.equals("area"))ud.areahash = RaldelinUtil.getNameHash(v);
			}
		}
		return ud;
	}

	/**
	 * Restriction bit of a label ("login", "chat", "voicechat", "trade", "shop"); 0 for an
	 * unknown label.
	 */
	public static int getRestrictFlag(String label) {
		for(int i = 0; i < RESTRICT_LABELS.length; i++)
			if(RESTRICT_LABELS[i].equalsIgnoreCase(label))return 1 << i;
		return 0;
	}

	public UserData clone() {
		try {
			UserData ud = (UserData)super.clone();
			ud.info = info == null ? null : info.clone();
			ud.items = items == null ? null : items.clone();
			ud.shortcuts = shortcuts == null ? null : shortcuts.clone();
			ud.quest = quest == null ? null : (UserQuest)quest.clone();
			ud.rec = rec == null ? null : (UserRecords)rec.clone();
			ud.relations = relations == null ? null : (UserRelations)relations.clone();
			ud.talkflags = talkflags == null ? null : talkflags.clone();
			ud.challenge = challenge == null ? null : challenge.clone();
			ud.duel = duel == null ? null : (UserDuelData)duel.clone();
			ud.guardian = guardian == null ? null : (UserGuardianData)guardian.clone();
			if(ud.guardian != null) ud.guardian.episodeInfo = guardian.episodeInfo.deepClone();
			ud.navi = navi == null ? null : (UserNavigation)navi.clone();
			ud.voteskin = voteskin == null ? null : (VoteRecords)voteskin.clone();
			if(specialranks != null)ud.specialranks = specialranks.clone();
			return ud;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * True when the score reaches a new rank.
	 */
	public boolean addScore(long s) {
		RankData rd = GameSetting.getSetting().rank;
		int old = rd.rankIndexOf(info.score);
		info.score = Math.max(0, info.score + s);
		return rd.rankIndexOf(info.score) > old;
	}

	public void decItems(int kind, int id, int num) {
		int has = items.hasItems(kind, id);
		if(has > 0)items.removeItem(kind, id, Math.min(has, num));
	}

	/**
	 * A weapon used in battle is spent; the worn one goes when none is left.
	 */
	public void decWeapon(int id) {
		if(id == 0)return;
		decItems(7, id, 1);
		if(info.weapon == id && items.hasItems(7, id) <= 0)info.weapon = 0;
	}

	/**
	 * Boosts run until the minute in one talk flag and give the value in the next: score 13/14,
	 * skill 15/16, win money 17/18, event items 31 or 33/32, dropped items 33/34.
	 */
	private int boost(int endflag, int valueflag) {
		if(talkflags.getValue(endflag) <= ServerTime.getTime() / 60000L)return 0;
		return talkflags.getValue(valueflag);
	}

	public int getBonusScore() {
		return boost(13, 14);
	}

	public int getBonusSkill() {
		return boost(15, 16);
	}

	public int getBonusWin() {
		return boost(17, 18);
	}

	public int getEventItemBonus() {
		return Math.max(boost(31, 32), boost(33, 32));
	}

	public int getItemBonus() {
		return boost(33, 34);
	}

	public boolean isVoiceChatRestrict() {
		return (restrict & RESTRICT_VOICECHAT) != 0;
	}

	public boolean isChatRestrict(Object con) {
		return (restrict & RESTRICT_CHAT) != 0;
	}

	public ArrayList processTalkResult(TalkResult tr) throws AmpedException {
		return processTalkResult(tr, null, null);
	}

	/**
	 * Applies what an NPC talk gave and took. Items that do not fit any more come back in the
	 * list (the server mails them).
	 */
	public ArrayList processTalkResult(TalkResult tr, MyRoomData mrd, UserTalkFlags oldflags) throws AmpedException {
		GameSetting set = GameSetting.getSetting();
		ArrayList over = new ArrayList();
		if(oldflags != null && tr.flags != null && !tr.flags.isValid(oldflags))
			throw new AmpedException(111);
		if(tr.getscore > 0)addScore(tr.getscore);
		items.addGameMoney(tr.getmoney - (tr.payAlchemyCost ? set.alchemycost : 0));
		if(tr.lostitems != null) {
			for(int i = 0; i < tr.lostitems.size(); i++) {
				UserItems.Item it = (UserItems.Item)tr.lostitems.get(i);
				if(!items.removeItem(it.kind, it.id, it.num))throw new AmpedException(111);
			}
		}
		if(tr.tredetitems != null) {
			for(int i = 0; i < tr.tredetitems.size(); i++) {
				NPCTradeList.TradeInfo ti = (NPCTradeList.TradeInfo)tr.tredetitems.get(i);
				// the required items came in lostitems, which the talk records with the trade
				NPCTradeList.TradeItem t = set.npctrade[ti.listid].item[ti.itemidx];
				UserItems.TerminableItem get = t.item.clone();
				get.num = ti.num;
				give(get, over);
			}
		}
		if(tr.getitems != null) {
			for(int i = 0; i < tr.getitems.size(); i++)give((UserItems.Item)tr.getitems.get(i), over);
		}
		giveAll(tr.eventtreasurelist, 0, tr.eventid, over);
		giveAll(tr.npctreasurelist, 1, tr.npcid, over);
		giveAll(tr.questtreasurelist, 2, tr.questid, over);
		giveAll(tr.questionarytreasurelist, 3, 0, over);
		if(tr.blacksmith != null && tr.blacksmith.length > 2)blacksmith(tr.blacksmith);
		if(tr.flags != null)tr.flags.setTo(talkflags);
		if(tr.paramflags != null)items.setParamValues(tr.paramflags);
		if(tr.getquest != null) {
			for(int i = 0; i < tr.getquest.length; i++)
				quest.addChallenging(tr.getquest[i], tr.getquestkey == null ? 0 : tr.getquestkey[i]);
		}
		if(tr.prgquest != null) {
			for(int i = 0; i + 1 < tr.prgquest.length; i += 2) {
				UserQuest.Challenging c = quest.getChallenging(tr.prgquest[i]);
				if(c != null)c.setProgress(tr.prgquest[i + 1]);
			}
		}
		if(tr.compquest != null) {
			for(int i = 0; i + 1 < tr.compquest.length; i += 2) {
				quest.removeChallenging(tr.compquest[i]);
				quest.addMaster(tr.compquest[i]);
				QuestData qd = set.getQuest(tr.compquest[i]);
				if(qd.score > 0)addScore(qd.score);
				if(qd.gm > 0)items.addGameMoney(qd.gm);
				UserItems.Item[] p = UserItems.convertTreasure(qd.present);
				for(int j = 0; p != null && j < p.length; j++)
					if(p[j] != null)give(p[j], over);
			}
		}
		if(tr.failquest != null) {
			for(int i = 0; i < tr.failquest.length; i++)quest.removeChallenging(tr.failquest[i]);
		}
		if(tr.challenged != null) {
			for(Inttable.Iterator i = tr.challenged.iterator(); i.next(); ) {
				UserChallenge.Record r = (UserChallenge.Record)i.value();
				// on the server (the side that passes the flags from before the talk) a clear pays the
				// challenge's reward against the record from before it; the client, whose record is the
				// new one already, takes the server's info and items with the answer
				if(tr.clearchallenge && oldflags != null) {
					Object[] reward = set.getChallenge(r.id).getReward(((Integer)tr.getchallengscore.get(i.key())).intValue(), challenge.getRecord(r.id));
					if(((Integer)reward[0]).intValue() > 0)addScore(((Integer)reward[0]).intValue());
					items.addGameMoney(((Integer)reward[1]).intValue());
					UserItems.Item[] p = UserItems.convertTreasure((UserItems.Item[])reward[2]);
					for(int j = 0; p != null && j < p.length; j++)
						if(p[j] != null)give(p[j], over);
				}
				challenge.putRecord(r);
			}
		}
		if(tr.wantedlevel >= 0)guardian.wantedlevel = tr.wantedlevel;
		if(tr.addepisodelist != null) {
			for(int i = 0; i < tr.addepisodelist.length; i++)guardian.addEpisode(tr.addepisodelist[i]);
		}
		if(tr.deleteepisodelist != null) {
			for(int i = 0; i < tr.deleteepisodelist.length; i++)guardian.useEpisode(tr.deleteepisodelist[i], true);
		}
		if(tr.getrank != null) {
			UserRank ur = items.getUserRank(true);
			for(int i = 0; i < tr.getrank.length; i++)ur.addRankInfo(tr.getrank[i], 0, 0);
		}
		if(tr.comprank != null) {
			UserRank ur = items.getUserRank(true);
			for(int i = 0; i < tr.comprank.length; i++) {
				ur.remove(tr.comprank[i]);
				give(new UserItems.Item((byte)17, tr.comprank[i]), over);
			}
		}
		return over;
	}

	/**
	 * The blacksmith's result (BlacksmithSelectPanel): {1, accessory, skills set} sets each dungeon
	 * skill into its type's slot for its materials; {2 or 3, accessory, skill, count} charges the
	 * skill's value or raises its limit for count times its value materials.
	 */
	private void blacksmith(int[] b) throws AmpedException {
		GameSetting set = GameSetting.getSetting();
		UserItems.Item accs = items.getItem(5, b[1]);
		if(accs == null)throw new AmpedException(111);
		ItemAdditionalData iad = items.getItemAdditionalData();
		if(b[0] == 1) {
			for(int i = 2; i < b.length; i++) {
				SkillData sd = set.getSkill(b[i]);
				if(!(sd instanceof DungeonSkillData))throw new AmpedException(111);
				DungeonSkillData dsd = (DungeonSkillData)sd;
				for(int j = 0; j < dsd.materials.length; j++) {
					if(!items.removeItem(dsd.materials[j].kind, dsd.materials[j].id, dsd.materials[j].num))
						throw new AmpedException(111);
				}
				accs.setTuneUp(dsd.type, b[i]);
			}
			iad.updateSkillInfo(accs);
		} else if(b.length > 3) {
			SkillData sd = set.getSkill(b[2]);
			ItemAdditionalData.Info info = iad.getSkillInfo_Skill(accs.id, b[2]);
			if(!(sd instanceof DungeonSkillData) || info == null)throw new AmpedException(111);
			DungeonSkillData dsd = (DungeonSkillData)sd;
			for(int j = 0; j < dsd.matvalue.length; j++) {
				if(!items.removeItem(dsd.matvalue[j].kind, dsd.matvalue[j].id, dsd.matvalue[j].num * b[3]))
					throw new AmpedException(111);
			}
			if(b[0] == 2)info.addValue(b[3]);
			else info.setValueMax(info.getValueMax() + dsd.value * b[3]);
		}
	}

	private void giveAll(int[] list, int type, int id, ArrayList over) throws AmpedException {
		if(list == null)return;
		GameSetting set = GameSetting.getSetting();
		for(int i = 0; i < list.length; i++) {
			UserItems.Item[] p;
			switch(type) {
			case 0: p = set.getEventPresent(id, list[i]); break;
			case 1: p = set.getNpcPresent(id, list[i]); break;
			case 2: p = set.getQuestPresent(id, list[i]); break;
			default: p = set.getQuestionaryPresent(list[i]); break;
			}
			p = UserItems.convertTreasure(p);
			for(int j = 0; p != null && j < p.length; j++)
				if(p[j] != null)give(p[j], over);
		}
	}

	private void give(UserItems.Item i, ArrayList over) throws AmpedException {
		if(!items.isGetable(i)) {
			over.add(i);
			return;
		}
		items.addItem(i, false, false);
		if(i.kind == 0)items.addStyleDefItems(i.id);
	}

	/**
	 * Uses an item: a boost ticket starts its boost; a money item turns into game money; other
	 * items are spent. Refused when the item is not owned.
	 */
	public UseItemInfo processUseItem(UseItemInfo ui, boolean server) throws AmpedException {
		int num = UserItems.hasNumber(ui.kind) ? Math.max(1, ui.num) : 1;
		if(items.hasItems(ui.kind, ui.id) < num)throw new AmpedException(AmpedException.ERR_SHOP_NOITEM);
		long now = server || ui.proctime == 0 ? ServerTime.getTime() : ui.proctime;
		ui.proctime = now;
		Object arg = null;
		if(ui.kind == 15) {
			EventItem ei = GameSetting.getSetting().getEventItem(ui.id);
			if(ei != null)arg = ei.arg;
		}
		switch(ui.type) {
		case UseItemInfo.TYPE_BOOST: {
			UserItems.Item it = items.getItem(ui.kind, ui.id);
			if(!it.isBoostTicket())throw new AmpedException(111);
			int minutes = RaldelinUtil.argi(arg, 0) * num;
			int value = RaldelinUtil.argi(arg, 1);
			int endflag, valueflag;
			if(it.isDropItemBoostTicket()) {
				endflag = 33;
				valueflag = 34;
			} else if(it.isEventItemBoostTicket()) {
				endflag = ui.id == 36 ? 31 : 33;
				valueflag = 32;
				if(boost(endflag, valueflag) != 0)value += talkflags.getValue(valueflag);
			} else {
				endflag = ui.id == 29 ? 13 : ui.id == 30 ? 15 : 17;
				valueflag = endflag + 1;
			}
			int nowmin = (int)(now / 60000L);
			int end = Math.max(nowmin, talkflags.getValue(endflag)) + minutes;
			talkflags.setValue(endflag, end);
			talkflags.setValue(valueflag, value);
			break;
		}
		case UseItemInfo.TYPE_MONEY:
			items.addGameMoney(RaldelinUtil.argi(arg, 0) * num);
			break;
		}
		items.removeItem(ui.kind, ui.id, UserItems.hasNumber(ui.kind) ? num : 0);
		return ui;
	}

	/**
	 * The machine id the client sent at login.
	 */
	public void setHWID(Object hwid) {
		this.hwid = hwid == null ? null : hwid.toString();
	}

	/**
	 * Ranks granted from outside (ranking prizes): owned as rank items, the best one worn.
	 */
	public void setSpecialRanks(int[] ranks) {
		specialranks = ranks;
		if(ranks == null)return;
		for(int i = 0; i < ranks.length; i++) {
			if(ranks[i] != 0 && !items.hasItem(17, ranks[i]))
				items.addEditItem(new UserItems.Item((byte)17, ranks[i]));
		}
		int best = GameSetting.getSetting().rank.getPriorSpecialRank(ranks);
		if(best != 0)info.overdrawSpecialRank(best);
	}

	/**
	 * What the new character wears becomes owned; head and decoration 0 are none.
	 */
	public void addEquipItems() {
		int[][] parts = { { 0, info.style }, { 1, info.head }, { 2, info.face }, { 3, info.body }, { 4, info.deco } };
		for(int i = 0; i < parts.length; i++) {
			int kind = parts[i][0], id = parts[i][1];
			if((id != 0 || kind != 1 && kind != 4) && !items.hasItem(kind, id))
				items.addEditItem(new UserItems.Item((byte)kind, id, 0, 0, System.currentTimeMillis(), 0));
		}
		try {
			items.addStyleDefItems(info.style);
		} catch(AmpedException e) {
		}
	}

	/**
	 * The official skins picked at character making.
	 */
	public void addInitialSkinItems(int[] ids) {
		if(ids == null)return;
		for(int i = 0; i < ids.length; i++) {
			try {
				if(!items.hasItem(9, ids[i]))items.addItem(new UserItems.Item((byte)9, ids[i]));
			} catch(AmpedException e) {
			}
		}
	}

	/**
	 * Drops rank items whose rank is gone and a worn special rank that is no longer owned.
	 */
	public void checkRankItemData() {
		GameSetting set = GameSetting.getSetting();
		UserItems.Item[] r = items.getList(17);
		for(int i = 0; i < r.length; i++)
			if(set.getRank(r[i].id) == null)items.removeItemFromList(r[i]);
		if(info.specialrank != 0 && set.enabledRankEquip() && !items.isEquipableRank(info.specialrank, info.isGM()))
			info.specialrank = 0;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(userid);
		out.writeObject(password);
		out.writeObject(info);
		out.writeObject(items);
		out.writeObject(shortcuts);
		out.writeObject(quest);
		out.writeObject(rec);
		out.writeObject(relations);
		out.writeObject(talkflags);
		out.writeObject(challenge);
		out.writeObject(duel);
		out.writeObject(guardian);
		out.writeObject(navi);
		out.writeObject(voteskin);
		out.writeShort(restrict);
		out.writeBoolean(firstlogin);
		out.writeBoolean(savereq);
		out.writeBoolean(applingAdult);
		out.writeInt(areahash);
		out.writeInt(logintimes);
		out.writeInt(version);
		out.writeInt(sex);
		out.writeObject(hwid);
		out.writeObject(specialranks);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		userid = (String)in.readObject();
		password = (String)in.readObject();
		info = (UserInfo)in.readObject();
		items = (UserItems)in.readObject();
		shortcuts = (UserShortcuts)in.readObject();
		quest = (UserQuest)in.readObject();
		rec = (UserRecords)in.readObject();
		relations = (UserRelations)in.readObject();
		talkflags = (UserTalkFlags)in.readObject();
		challenge = (UserChallenge)in.readObject();
		duel = (UserDuelData)in.readObject();
		guardian = (UserGuardianData)in.readObject();
		navi = (UserNavigation)in.readObject();
		voteskin = (VoteRecords)in.readObject();
		restrict = in.readShort();
		firstlogin = in.readBoolean();
		savereq = in.readBoolean();
		applingAdult = in.readBoolean();
		areahash = in.readInt();
		logintimes = in.readInt();
		version = in.readInt();
		sex = in.readInt();
		hwid = (String)in.readObject();
		specialranks = (int[])in.readObject();
	}
}
