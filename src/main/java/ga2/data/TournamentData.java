/*
 * Holds one tournament's settings (stages, player limits, scoring rules and training parameters)
 * and works out which stage a sub-id plays, hiding private stages unless the settings version is
 * negative. Nested Stage builds treasure candidate lists and drop items from a play score and a
 * dupecheck level. SubCoreData picks timing values by elapsed time, and TrainingNPCData picks a
 * random subset of NPC ids. Each class writes its fields in a fixed order through writeExternal,
 * and its readExternal must read them back in exactly that order. Many methods read the shared
 * object returned by GameSetting.getSetting() for its tour list, treasure tables and version.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.scp.KClass;
import raldelin.util.RaldelinUtil;

public class TournamentData implements Externalizable, Cloneable {
	/**
	 * Not Externalizable itself, so Stage writes and reads each prize inline by calling these
	 * methods directly instead of through writeObject.
	 */
	public static class SpecialPrize implements Cloneable {
		public int id;
		public int[] score;
		public int color = 0x990000FF;

		/**
		 * super.clone is shallow, so the copy shares the score array with the original.
		 */
		public SpecialPrize clone() {
			try {
				return (SpecialPrize)super.clone();
			} catch(Exception ex) {
				return null;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			// id travels as one byte and is read back masked with 0xFF, so only ids 0..255 survive
			// a round trip; 300 would come back as 44.
			out.writeByte(id);
			out.writeObject(score);
			out.writeInt(color);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			id = (int)in.readByte() & 0xFF;
			score = (int[])in.readObject();
			color = (int)in.readInt();
		}
	}
	public static class Stage implements Externalizable, Cloneable {
		public boolean privately;
		public String		name;				//ステージ名
		public String		desc;				//詳細
		public int			bannerid;			//バナーのID
		public String[]		sd2;				//ステージデータ2
		public String		bgm1;				//バトルMusicファイル名
		public String		bgm2;				//ボスMusicファイル名
		public ItemInfo[][]	itemInfo;			//持ち込みアイテム情報
		public ItemInfo[][]	itemInfo_sp;		//持ち込みアイテム情報
		public int			treasureid;			//獲得できる宝の種類
		public int			timelimit;			//制限時間（秒）
		/**
		 * Defaults to the shared empty array so that clone and writeExternal can read prize.length
		 * without a null check.
		 */
		public SpecialPrize[] prize = emptyPrizes;//特別賞
		public int[]		randomstage;		//ランダムにプレイするステージ
		public Object		option;
		public float		bonusratio = 1;		//ボーナスレート
		public boolean		addbonusitem = false;//ボーナスアイテムを追加
		public KClass		talk;				//トークスクリプト

		public Stage() {}
		public Stage(String sd2_) { this.sd2 = new String[]{sd2_}; }

		/**
		 * This overload fills three slots with the same string, while sd2_ and the String
		 * constructor store a single-slot array.
		 */
		public void sd2(String sd2_) { this.sd2 = new String[]{sd2_, sd2_, sd2_}; }
		public void sd2(String sd2_1, String sd2_2, String sd2_3) { this.sd2 = new String[]{sd2_1, sd2_2, sd2_3}; }
		public void sd2_(String sd2_1) { this.sd2 = new String[]{sd2_1}; }

		public String getBannerPath() { return getBannerPath(bannerid); }
		/**
		 * Example: id 12 gives "$stage/12b.agi"; the preview path differs only by the "p" suffix.
		 */
		public String getBannerPath(int id) { return "$stage/"+id+"b.agi"; }
		public String getPreviewPath() { return getPreviewPath(bannerid); }
		public String getPreviewPath(int id) { return "$stage/"+id+"p.agi"; }
		/**
		 * Matches by identity (==), so only the exact instance held in t.stage is found; returns
		 * -1 otherwise.
		 */
		public int getID(TournamentData t) {
			for (int l = 0; l < t.stage.length; l++) {
				if (this == t.stage[l]) return l;
			}
			return -1;
		}
		/**
		 * Scans every tournament in the settings, skipping null ones or ones with no stage array,
		 * and returns the first tournament index whose stages hold this very instance, or -1.
		 */
		public int getTournamentID() {
			TournamentData[] tour = GameSetting.getSetting().tour;
			for (int i = 0; i < tour.length; i++) {
				TournamentData td = tour[i];
				if (td == null || td.stage == null) continue;
				for (int l = 0; l < td.stage.length; l++) {
					if (td.stage[l] == this) return i;
				}
			}
			return -1;
		}
		/**
		 * Finds the owning tournament first, then this stage's position inside it; -1 from either
		 * step is returned as is.
		 */
		public int getID() {
			int tid = getTournamentID();
			if (tid < 0) return tid;
			Stage[] stage = GameSetting.getSetting().tour[tid].stage;
			for (int l = 0; l < stage.length; l++) { if (this == stage[l]) return l; }
			return -1;
		}

		/**
		 * treasureid indexes the settings' treasure array directly, with no bounds check.
		 */
		public TreasureTable getTreasureTable() { return GameSetting.getSetting().treasures[treasureid]; }
		private ArrayList addTreasureTable(ArrayList items, TreasureTable.Item[] i) {
			// a rank the table leaves empty comes back as null under a negative settings version
			for (int l = 0; i != null && l < i.length; l++) items.add(i[l]);
			return items;
		}
		/**
		 * Only rewards whose tourid is 3 or 4 get a list; any other tourid returns null. The base
		 * list from score and dupecheck is extended with items from the player's active quests.
		 */
		public ArrayList getTreasureTable(UserQuest quest, TournamentReward r, boolean itemplus) {
			if (r.tourid != 3 && r.tourid != 4) return null;
			GameSetting set = GameSetting.getSetting();
			ArrayList items = getTreasureTable(r, itemplus);
			for (int l = 0; l < quest.challenging.size(); l++) {
				UserQuest.Challenging c = (UserQuest.Challenging)quest.challenging.get(l);
				QuestData q = set.getQuest(c.quest);
				// Only quests of type 4 or 7 count; a quest is skipped when checkFail reports
				// failure or its date progress is -2.
				if ((q.type != 4 && q.type != 7) || c.checkFail(q.fail) || q.getDateProgress() == -2) continue;
				for (int num = RaldelinUtil.argc(q.arg), j = 0; j < num; j++) {
					if (!(RaldelinUtil.argv(q.arg, j) instanceof QuestData.QuestItem)) continue;
					QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(q.arg, j);
					// (int)(Math.random()*100) yields 0..99 and passes when it is <= rate, so a
					// rate of 0 still passes 1 time in 100 and a rate of 99 or more always passes.
					if ((qi.gametype == -1 || qi.gametype == 0) && r.getscore >= qi.playscore && (int)(Math.random()*100) <= qi.rate) {
						int tid = getTournamentID();
						if (qi.stageCheck(tid, getID(set.tour[tid]))) {
							// TreasureTable.contain stops a quest item from being added twice,
							// even when several quests offer it.
							if (!TreasureTable.contain(items, qi.kind, qi.id)) items.add(new TreasureTable.Item(qi.kind, qi.id, -1));
						}
					}
				}
			}
			return items;
		}
		/**
		 * Turns the reward's die and damage points into a dupecheck level before building the
		 * score-based list.
		 */
		private ArrayList getTreasureTable(TournamentReward r, boolean itemplus) {
			return getTreasureTable(r.getscore, dupecheck(r.diept, r.dmgpt), itemplus);
		}

		/**
		 * Gathers treasure lists from rank windows around the score: ±150 only when dupecheck is
		 * below 2, ±200 always, and the common table treasures[0] for ranks 0..3 only when
		 * dupecheck is 0. Items are appended with no duplicate check, so one item can appear more
		 * than once.
		 */
		public ArrayList getTreasureTable(int getscore, int dupecheck, boolean itemplus) {
			GameSetting set = GameSetting.getSetting();
			ArrayList items = new ArrayList();

			int rank;
			TreasureTable.Item[] i;
				if (dupecheck < 2) {
					rank = TreasureTable.getPlayRank(getscore + 150);
					i = set.treasures[treasureid].getList(rank, -1);
					addTreasureTable(items, i);
					// The lower end's rank is added only when it differs from the upper end's, so
					// a score lying well inside one rank adds that list once.
					if (rank != TreasureTable.getPlayRank(getscore - 150)) {
						i = set.treasures[treasureid].getList(
								TreasureTable.getPlayRank(getscore - 150), -1);
						addTreasureTable(items, i);
					}
				}
				rank = TreasureTable.getPlayRank(getscore + 200);
				i = set.treasures[treasureid].getList(rank, -1);
				addTreasureTable(items, i);
				if (rank != TreasureTable.getPlayRank(getscore - 200)) {
					i = set.treasures[treasureid].getList(
							TreasureTable.getPlayRank(getscore - 200), -1);
					addTreasureTable(items, i);
				}
				else if (rank == 3) {
					// When both ends of the ±200 window fall in rank 3, rank 2's list is added as
					// well.
					rank = 2;
					i = set.treasures[treasureid].getList(rank, -1);
					addTreasureTable(items, i);
				}
				if (dupecheck < 1) {
					for (rank = 0; rank < 4; rank++) {
						i = set.treasures[0].getList(rank, -1);
						addTreasureTable(items, i);
					}
				}

			// The extra window uses two fifths of the score, with integer division, and the second
			// getList argument 12, 7 or 13 instead of -1. Example: getscore 1000 gives ps 400, so
			// the ranks of 200 and 550 are used.
			if (itemplus && dupecheck < 2) {
				int ps = getscore*2/5;
				rank = TreasureTable.getPlayRank(ps - 200);
				i = set.treasures[treasureid].getList(rank, 12);
				addTreasureTable(items, i);
				i = set.treasures[treasureid].getList(rank, 7);
				addTreasureTable(items, i);
				i = set.treasures[treasureid].getList(rank, 13);
				addTreasureTable(items, i);
				if (rank != TreasureTable.getPlayRank(ps + 150)) {
					i = set.treasures[treasureid].getList( TreasureTable.getPlayRank(ps + 150), 12);
					addTreasureTable(items, i);
					i = set.treasures[treasureid].getList( TreasureTable.getPlayRank(ps + 150), 7);
					addTreasureTable(items, i);
					i = set.treasures[treasureid].getList( TreasureTable.getPlayRank(ps + 150), 13);
					addTreasureTable(items, i);
				}
			}

			// The fixed item is added only when new_medal is set and disablegetnewmedal is not.
			if (set.new_medal && !set.disablegetnewmedal) {
				items.add(new TreasureTable.Item(15, 42, 1));
			}
			return items;
		}

		public ArrayList getTreasureTable(UserQuest quest, TeamStreetfightReward r, boolean itemplus) {
			return null;
		}

		/**
		 * Grades damage per death into levels 0..2, where a higher level removes treasure sources.
		 * Example with diept 2: dmgpt below 360 gives 2, 360..639 gives 1, and 640 or more gives
		 * 0. A diept of 0 or less always gives 0.
		 */
		public int dupecheck(int diept, int dmgpt) {
			int dupecheck = 0;
			if (diept > 0) {
				if (dmgpt < 180*diept) {
					dupecheck = 2;
				} else if (dmgpt < 320*diept) {
					dupecheck = 1;
				}
			}
			return dupecheck;
		}

		/**
		 * Returns three slots. Slot 0 comes from this stage's table with the score shifted by
		 * -150..149 and is null at dupecheck 2 or more. Slot 1 comes from the common table at a
		 * rank shifted by -200..199. Slot 2 is a common-table roll on 0..2249 and is null at
		 * dupecheck 1 or more.
		 */
		public UserItems.Item[] getTreasureItems(int playscore, int dupecheck) {
			UserItems.Item[] items = new UserItems.Item[3];
			GameSetting set = GameSetting.getSetting();
			items[0] = (dupecheck >= 2) ? null : set.treasures[treasureid].
						getTreasureItem(playscore + (int)(Math.random()*300.0) - 150);
			int trank = TreasureTable.getPlayRank(playscore + (int)(Math.random()*400.0) - 200);
			// A rank of 3 or higher drops to 2 on about half of the calls.
			if (trank >= 3 && Math.random() >= 0.5) trank = 2;
			items[1] = set.treasures[0].getTreasureItem_(trank, -1);
			items[2] = (dupecheck >= 1) ? null : set.treasures[0].getTreasureItem((int)(Math.random()*2250.0));

			return items;
		}
		public boolean isPrivately() {
			// name and desc must be non-null, since indexOf is called on both; the marker text in
			// either one hides the stage just as the flag does.
			if (privately || name.indexOf("公開禁止") >= 0 || desc.indexOf("公開禁止") >= 0) return true;
			return false;
		}

		/**
		 * The sd2 and prize arrays are copied, but the SpecialPrize objects, itemInfo,
		 * randomstage, option and talk stay shared with the original.
		 */
		public Stage clone() {
			try {
				Stage s = (Stage)super.clone();
				if (sd2 != null) s.sd2 = (String[])sd2.clone();
				s.prize = (SpecialPrize[])prize.clone();
				return s;
			} catch(Exception e) { return null; }
		}
		/**
		 * bannerid, treasureid and timelimit are written as shorts, so each must fit in
		 * -32768..32767. The write order must match readExternal field for field.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(privately);
			out.writeObject(name);	//ステージ名
			out.writeObject(desc);	//詳細
			out.writeShort(bannerid);//バナーのID
			out.writeObject(sd2); //ステージデータ
			out.writeObject(bgm1); //バトルMusicファイル名
			out.writeObject(bgm2); //ボスMusicファイル名
			out.writeObject(itemInfo); //持ち込みアイテム情報
			out.writeObject(itemInfo_sp); //持ち込みアイテム情報
			out.writeShort(treasureid);//獲得できる宝の種類
			out.writeShort(timelimit);//制限時間（秒）

			// Count as one byte, then each prize's fields inline; every entry must be non-null
			// because writeExternal is called on each.
			out.writeByte(prize.length);
			for (int l = 0; l < prize.length; l++) prize[l].writeExternal(out);
			out.writeObject(randomstage);
			out.writeObject(option);
			out.writeFloat(bonusratio);
			out.writeBoolean(addbonusitem);
			out.writeObject(talk);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			privately = in.readBoolean();
			name = (String)in.readObject();
			desc = (String)in.readObject();
			bannerid = (int)in.readShort();
			sd2 = (String[])in.readObject();
			bgm1 = (String)in.readObject();
			bgm2 = (String)in.readObject();
			itemInfo = (ItemInfo[][])in.readObject();
			itemInfo_sp = (ItemInfo[][])in.readObject();
			treasureid = (int)in.readShort();
			timelimit = (int)in.readShort();

			// The count is read as a signed byte, so only counts 1..127 rebuild the array; 0
			// leaves prize as it was, which is the shared empty array on a fresh Stage.
			int b = (int)in.readByte();
			if (b > 0) {
				prize = new SpecialPrize[b];
				for (int l = 0; l < b; l++) {
					prize[l] = new SpecialPrize();
					prize[l].readExternal(in);
				}
			}
			randomstage = (int[])in.readObject();
			option = in.readObject();
			bonusratio = in.readFloat();
			addbonusitem = (boolean)in.readBoolean();
			talk = (KClass)in.readObject();
		}
	}
	/**
	 * Not Externalizable; TeamStreetfightData writes each entry inline behind a presence flag.
	 */
	public static class SubCoreData implements Cloneable {
		public static class PopupPlace implements Externalizable {
			public String name;
			public float rate;
			public PopupPlace() {}
			public PopupPlace(String name_, float rate_) { name = name_; rate = rate_; }
			public void writeExternal(ObjectOutput out) throws IOException {
				out.writeObject(name); out.writeFloat(rate);
			}
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
				name = (String)in.readObject(); rate = in.readFloat();
			}
		}
		public static class TimeData implements Externalizable {
			public int applyTime;	//適用する時間（秒）
			public int repopInterval;	//再スポーン間隔（秒）
			public int lifeTime;	//生存時間
			public TimeData() {}
			public TimeData(int apply, int repop, int life) { applyTime = apply; repopInterval = repop; lifeTime = life; }

			public void writeExternal(ObjectOutput out) throws IOException {
				out.writeInt(applyTime); out.writeInt(repopInterval); out.writeInt(lifeTime);
			}
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
				applyTime = in.readInt(); repopInterval = in.readInt(); lifeTime = in.readInt();
			}
		}
		public String[] scm;
		public PopupPlace[] place;
		public ItemInfo[] item;
		public TimeData[] time;

		/**
		 * TimeData holds seconds, so the result is in milliseconds; 0 when no entry applies.
		 */
		public int getRepopInterval(int nowTime) {
			TimeData data = getTimeData(nowTime);
			return (data != null) ? data.repopInterval*1000 : 0;
		}
		public int getLifeTime(int nowTime) {
			TimeData data = getTimeData(nowTime);
			return (data != null) ? data.lifeTime*1000 : 0;
		}
		/**
		 * Takes milliseconds and picks the entry with the largest applyTime not above the elapsed
		 * seconds, whatever the array order. Example: entries at 0, 60 and 30 with _time 45000
		 * select the 30 entry. On equal applyTime the earlier entry stays. Since the search starts
		 * at -1, entries with a negative applyTime are never chosen. Returns null when time is
		 * null or every entry starts later.
		 */
		private TimeData getTimeData(int _time) {
			float time_s = _time/1000.0f;
			TimeData data = null;
			if (time != null) {
				int applyTime = -1;
				for (int i = 0; i < time.length; i++) {
					if (time_s >= time[i].applyTime && applyTime < time[i].applyTime) {
						data = time[i];
						applyTime = time[i].applyTime;
					}
				}
			}
			return data;
		}

		/**
		 * Shallow: the copy shares all four arrays with the original.
		 */
		public SubCoreData clone() {
			try {
				return (SubCoreData)super.clone();
			} catch(Exception ex) {
				return null;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(scm); out.writeObject(place); out.writeObject(item);
			out.writeObject(time);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			scm = (String[])in.readObject(); place = (PopupPlace[])in.readObject();
			item = (ItemInfo[])in.readObject();
			time = (TimeData[])in.readObject();
		}
	}
	public static class TrainingData implements Externalizable, Cloneable {
		public TrainingNPCData[] npcdata;

		/**
		 * rank goes through KMath.clamp with bounds 0 and npcdata.length-1 before indexing, so
		 * npcdata must be non-empty.
		 */
		public int[] getNpcID(int rank) {
			rank = KMath.clamp(rank, 0, npcdata.length-1);
			return npcdata[rank].getRandomID();
		}
		/**
		 * Returns the first id in pool order that is not in ids, comparing boxed Integers via
		 * equals. Returns -1 when ids is null or every id is already taken.
		 */
		public int getNotContainsNpcID(int rank, ArrayList ids) {
			if (ids != null) {
				rank = KMath.clamp(rank, 0, npcdata.length-1);
				for (int l = 0; l < npcdata[rank].npcid.length; l++) {
					if (!ids.contains(Integer.valueOf(npcdata[rank].npcid[l]))) return npcdata[rank].npcid[l];
				}
			}
			return -1;
		}
		/**
		 * The npcdata array and each element are copied, but each element's clone is shallow, so
		 * the npcid arrays stay shared.
		 */
		public TrainingData clone() {
			try {
				TrainingData td = (TrainingData)super.clone();
				if (npcdata == null) return td;
				td.npcdata = new TrainingNPCData[npcdata.length];
				for (int l = 0; l < npcdata.length; l++) {
					td.npcdata[l] = npcdata[l].clone();
				}
				return td;
			} catch(Exception ex) {
				return null;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(npcdata);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			npcdata = (TrainingNPCData[])in.readObject();
		}
	}
	public static class TrainingNPCData implements Externalizable, Cloneable {
		public int minnum;
		public int maxnum;
		public int[] npcid;

		/**
		 * Shuffles a copy, leaving npcid untouched, by swapping from the end with KMath.rndi(l+1).
		 * It then keeps the first n ids, where n is KMath.rndi(maxnum-minnum+1)+minnum capped at
		 * the pool size. Example: with 5 ids, a drawn n of 7 returns all 5.
		 */
		public int[] getRandomID() {
			int[] id = new int[npcid.length];
			System.arraycopy(npcid, 0, id, 0, id.length);
			// シャッフル
			for (int l = id.length-1; l > 0; l--) {
				int p = (int)KMath.rndi(l+1);
				int t = id[p];
				id[p] = id[l];
				id[l] = t;
			}
			// 要素数決定
			int n = (int)KMath.rndi(maxnum-minnum+1) + minnum;
			n = Math.min(n, id.length);

			int[] ret = new int[n];
			System.arraycopy(id, 0, ret, 0, n);
			return ret;
		}
		public TrainingNPCData clone() {
			try {
				return (TrainingNPCData)super.clone();
			} catch(Exception ex) {
				return null;
			}
		}

		/**
		 * minnum and maxnum share one byte at four bits each, so both must be 0..15; min 2 and max
		 * 5 are written as 0x25. The byte is masked on read before being split into its two
		 * nibbles.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte((minnum << 4) | maxnum);
			out.writeObject(npcid);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int i = (int)in.readByte() & 0xFF;
			minnum = i >>> 4;
			maxnum = i & 0x0F;
			npcid = (int[])in.readObject();
		}
	}
	public static class TeamStreetfightData implements Externalizable, Cloneable {
		static private final SubCoreData[] emptySubcore = {};
		/**
		 * Defaults to a shared empty array so that writeExternal can read its length without a
		 * null check.
		 */
		public SubCoreData[]	subcore = emptySubcore;
		public String			miniMapImage;
		public float			miniMapScale = 1.0f;
		public int				matchpoint = 200;

		/**
		 * Shallow: the subcore array and its entries are shared with the original.
		 */
		public TeamStreetfightData clone() {
			try {
				TeamStreetfightData d = (TeamStreetfightData)super.clone();
				return d;
			} catch(Exception e) { return null; }
		}

		/**
		 * Each slot gets a presence boolean, so null entries keep their positions when read back.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(subcore.length);
			for (int l = 0; l < subcore.length; l++) {
				if (subcore[l] != null) {
					out.writeBoolean(true);
					subcore[l].writeExternal(out);
				} else out.writeBoolean(false);
			}
			out.writeObject(miniMapImage); out.writeFloat(miniMapScale);
			out.writeShort(matchpoint);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// A signed count byte; 0 keeps the current array, and slots whose flag is false stay
			// null.
			int b = (int)in.readByte();
			if (b > 0) {
				subcore = new SubCoreData[b];
				for (int l = 0; l < b; l++) {
					if (in.readBoolean()) {
						subcore[l] = new SubCoreData();
						subcore[l].readExternal(in);
					}
				}
			}
			miniMapImage = (String)in.readObject(); miniMapScale = in.readFloat();
			matchpoint = (int)in.readShort();
		}
	}
	/**
	 * Shared by every instance. defaultStageTbl holds a single 0, mapping the only slot to stage
	 * 0, so writing into it would change the default for all instances.
	 */
	static private final Stage[] emptyStages = {};
	static private final SpecialPrize[] emptyPrizes = {};
	static private final int[] defaultStageTbl = new int[1];
	static public final int PRIZE_KILL = 0;
	static public final int PRIZE_BASH = 1;
	static public final int PRIZE_MAD = 2;
	static public final int PRIZE_TECH = 3;
	static public final int PRIZE_FASTDIE = 4;
	static public final int PRIZE_PIECE = 5;
	public String			name;			//大会名
	public int				group;			//大会グループ
	public boolean			teambattle;		//チーム戦
	public String			matching;		//対戦の形式
	public Stage[]			stage = emptyStages;			//ステージ情報
	public int				minplayers;		//最小参加人数
	public int				maxplayers;		//最大参加人数
	public float			pharmingpenalty = 1.0f;//コマンダー装着時のスコアペナルティ
	public String			desc;			//大会概要
	/**
	 * Maps slot order to indexes in stage; the lookup methods below walk this table, not stage
	 * itself.
	 */
	public int[]			stageTbl = defaultStageTbl;
	public boolean			trainingmode;	//練習
	public TrainingData		trainingdata;	//練習用パラメータ
	public boolean			dogfight;		//ドッグファイトモード
	public boolean			deathringout;	//リングアウトで死亡する
	public boolean			fixationmprecovery;//MP回復レートを固定化する
	public float			mprecoveryper;	//MP回復レートの割合
	public float			comborate;		//終了時ボーナスにコンボを掛け合わせるレート
	public int				maxcombo = -1;		//表示可能な最大コンボ回数
	public int[]			reqscore;		//対戦に必要なポイント
	public int				teamcombotime;	//コンボ持続時間
	public int				killbonus;		//キルボーナス
	public int				diebonus;		//死亡時ボーナス
	public int				killoneselfpt;	//キル時の自爆減点

	public int getID() { return StyleData._getID(this, GameSetting.getSetting().tour); }

	/**
	 * Example: a tournament at position 3 gets "$tour/3b.agi", and its label path differs only by
	 * the "l" suffix.
	 */
	public String getBannerPath() { return "$tour/"+getID()+"b.agi"; }
	public String getLabelPath() { return "$tour/"+getID()+"l.agi"; }

	//公開されているステージの数（バージョン差異）
	public int numStage() {
		// Under a negative version every slot counts. Otherwise only slots whose stage exists and
		// is not private count; stageTbl {0,1,2} with stage 1 private gives 2.
		if (GameSetting.getSetting().version < 0) return stageTbl.length;
		int num = 0;
		for (int i = 0; i < stageTbl.length; i++) {
			if (stage[stageTbl[i]] != null && !stage[stageTbl[i]].isPrivately()) num++;
		}
		return num++;
	}
	public int getID(Stage s) { for (int l = 0; l < stage.length; l++) { if (stage[l] == s) return l; }; return -1; }
	public int getStageIndex(int id) {	///////////////バージョン差異
		// Turns a stage index into its position among visible slots, or -1. Example: stageTbl
		// {0,1,2} with stage 1 private maps id 2 to 1 and id 1 to -1.
		if (GameSetting.getSetting().version < 0) return RaldelinUtil.indexOf(stageTbl, id);
		int index = 0;
		for (int i = 0; i < stageTbl.length; i++) {
			if (stage[stageTbl[i]] != null && !stage[stageTbl[i]].isPrivately()) {
				if (stageTbl[i] == id) return index;
				index++;
			}
		}
		return -1;
	}
	//負のsubidはstage[0].optionに入っているステージを指す
	private Stage getOptionStage(int subid) {
		// Nonnegative subids return null at once. Otherwise a single Stage in option is returned
		// for any negative subid, and an Object[] starting with a Stage is indexed by |subid|-1,
		// so -2 picks os[1]. stage[0] must be non-null.
		if (subid >= 0) return null;
		if (stage[0].option instanceof Stage) return (Stage)stage[0].option;
		if (stage[0].option instanceof Object[]) {
			Object[] os = (Object[])stage[0].option;
			if (os[0] instanceof Stage) return (Stage)os[Math.abs(subid)-1];
		}
		return null;
	}
	public Stage getStage(int subid) {	///////////////バージョン差異
		// An option stage wins first; any other negative subid is treated as 0.
		Stage ret = getOptionStage(subid);
		if (ret != null) return ret;
		if (subid < 0) subid = 0;

		// A negative version indexes stageTbl directly and wraps the result modulo the stage
		// count.
		if (GameSetting.getSetting().version < 0) return stage[stageTbl[subid]%stage.length];
		int num=0;
		for (int i = 0; i < stageTbl.length; i++) {
			if (stage[stageTbl[i]] != null && !stage[stageTbl[i]].isPrivately()) {
				if (num == subid) return stage[stageTbl[i]];
				num++;
			}
			
		}
		// When subid goes past the visible slots, the raw table entry is returned even if that
		// stage is private.
		return stage[stageTbl[subid]];
	}
	//IDからステージを直接取得する（プレイできないステージは次のIDへ飛ばす）
	public Stage getStageDirect(int id) {
		// Walks forward from id and wraps around stage, skipping null entries, entries without sd2
		// and random-selector entries; under a nonnegative version it also skips those with the
		// privately flag set. At least one entry must qualify, because the loop exits only by
		// finding one.
		Stage ret = getOptionStage(id);
		if (ret != null) return ret;
		if (id < 0) id = 0;
		do {
			ret = stage[id%stage.length];
			id++;
			if (ret == null || ret.sd2 == null || ret.randomstage != null) continue;
			if (GameSetting.getSetting().version < 0 || !ret.privately) break;
		} while(true);
		return ret;
	}
	//プレイするステージのIDを取得
	public int getPlayStageSubid(int subid) {
		Stage _stage = getStage(subid);
		// A random-selector stage draws one of its randomstage entries, and the result is that
		// entry's position in stageTbl, found with RaldelinUtil.indexOf.
		if (_stage.randomstage != null) {
			int index = _stage.randomstage[KMath.rndi(_stage.randomstage.length)];
			subid = RaldelinUtil.indexOf(stageTbl, index);
		}
		return subid;
	}
	public Stage getPlayStage(int stageid) {
		Stage playstage = getStage(stageid);
		if (playstage.randomstage != null) {
			Stage _stage = playstage;
			// The drawn entry is a raw stage index, passed to getStageDirect so that unplayable
			// entries are skipped.
			playstage = getStageDirect(_stage.randomstage[KMath.rndi(_stage.randomstage.length)]);
		}
		return playstage;
	}
	//ステージのバナーIDを取得（バージョン差異）
	public ArrayList getStageBannerID(ArrayList list) {
		// Appends each distinct banner id to the caller's list and returns that same list; ids
		// already present, null stages and, under a nonnegative version, privately-flagged stages
		// are skipped.
		for (int l = 0; l < stage.length; l++) {
			if (stage[l] == null || list.indexOf(Integer.valueOf(stage[l].bannerid)) != -1) continue;
			if (GameSetting.getSetting().version >= 0 && stage[l].privately) continue;
			list.add(Integer.valueOf(stage[l].bannerid));
		}
		return list;
	}
	public int numStageDirect() { return stageTbl.length; }
	public boolean isDogfight() { return dogfight; }

	public int getReqScore(int playernum) {
		// When minplayers equals maxplayers, one of these two returns always fires, so the
		// division below never sees zero.
		if (playernum <= minplayers) return reqscore[0];
		if (playernum >= maxplayers) return reqscore[1];
		// Interpolates per player, rounded down to hundreds, then rounds the total up to a
		// multiple of 500. Example: reqscore {1000,4000}, players 2..9 and 5 players: 3000/7=428
		// becomes 400, times 3 is 1200, plus 1000 is 2200, rounded up to 2500.
		int score = (reqscore[1] - reqscore[0])/(maxplayers - minplayers);
		score-=score % 100;
		score*=playernum - minplayers;
		score+=reqscore[0];
		if (score%500 != 0) score+=500 - score%500;
		return score;
	}

	/**
	 * trainingdata and stageTbl get their own copies; the stage array is new, but its Stage
	 * objects are shared with the original.
	 */
	public TournamentData clone() {
		try {
			TournamentData td = (TournamentData)super.clone();
			if (trainingdata != null) td.trainingdata = trainingdata.clone();
			if (stageTbl != null) {
				td.stageTbl = new int[stageTbl.length];
				for (int i = 0; i < stageTbl.length; i++) {
					td.stageTbl[i] = stageTbl[i];
				}
			}
			td.stage = new Stage[stage.length];
			for (int i = 0; i < stage.length; i++) {
				td.stage[i] = stage[i];
			}
			return td;
		} catch(Exception ex) {
			return null;
		}
	}
	/**
	 * Returns 1.0 when rate_handicap is at most 1 or the ranks differ by at most 1. Example: rank
	 * 3, target 0, rate 4, 4 players, maxplayers 8: magna=0.1+0.9*2/6=0.4 and
	 * max_handicap=1+3*0.4=2.2, both before KMath.quantize; ofs_magna=2/2=1, so c=1.2.
	 */
	public float getRate_rank(int player_num, int rank, int rank_target, int rate_handicap) {
		float handicap = 1.0f;
		if (rate_handicap <= 1) return handicap;
		int ofs = rank_target - rank;
		if (Math.abs(ofs) > 1) {
			float max_handicap = rate_handicap;
			int ofs_handicap = maxplayers-2;

			// When rank_target is above rank, the rate is forced to 2 and the result falls below
			// 1; 4 players at rank 0 against target 3 give 1-(1-1/2)*1=0.5 before quantizing.
			if (ofs > 0) rate_handicap = 2;
			if (rate_handicap >= 3 && player_num < maxplayers) {
				float tuning = 0.9f;
				float magna = 1.0f - tuning + tuning*(player_num-2)/ofs_handicap;
				max_handicap = 1.0f + (max_handicap - 1.0f)*magna;
				max_handicap = KMath.quantize(max_handicap, 2.0f);
			}

			float aofs = Math.abs(ofs) - 1;
			float ofs_magna = aofs / (player_num-2);

			if (ofs > 0) {
				handicap = handicap -(1.0f - (1.0f / (handicap*rate_handicap)))*ofs_magna;
				handicap = KMath.quantize(handicap, 10.0f);
			}
			else {
				float c = (max_handicap - handicap)*ofs_magna;
				handicap += KMath.quantize(c, 10.0f);
			}
		}
		return handicap;
	}
	/**
	 * Prints the rates for 2..20 players at rate 4 to standard output, using this instance's
	 * maxplayers; ranks are offset by 20 in the loops and printed from 1.
	 */
	public void check() {
		for (int pnum = 2; pnum <= 20; pnum++) {
			for (int rank = 20; rank < 20+pnum; rank++) {
				for (int rank_target = 20; rank_target < 20+pnum; rank_target++) {
					float rate = getRate_rank(pnum, rank, rank_target, 4);
					System.out.println("pnum"+pnum+", rank:"+(rank-20+1)+", rank_target:"+(rank_target-20+1)+", rate:"+rate);
				}
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		// trainingmode is folded into group's top bit, so group must be 0..127; group 5 with
		// training is written as 0x85.
		out.writeByte((trainingmode) ? group|0x80 : group);
		out.writeBoolean(teambattle);
		out.writeObject(matching); //対戦の形式
		// One count byte, then a presence flag per stage slot so that null slots keep their
		// positions.
		out.writeByte(stage.length);
		for (int l = 0; l < stage.length; l++) {
			if (stage[l] != null) {
				out.writeBoolean(true);
				stage[l].writeExternal(out);
			} else out.writeBoolean(false);
		}
		out.writeByte(minplayers);
		out.writeByte(maxplayers);
		out.writeFloat(pharmingpenalty);
		out.writeObject(desc);
		out.writeObject(stageTbl);
		// trainingdata appears in the stream only in training mode, and readExternal relies on the
		// flag decoded from the group byte to decide whether to read it.
		if (trainingmode) {
			out.writeObject(trainingdata);
		}
		out.writeBoolean(deathringout);
		out.writeBoolean(fixationmprecovery);
		out.writeFloat(mprecoveryper);
		out.writeFloat(comborate);
		out.writeInt(maxcombo);
		// dogfight is written after maxcombo, not in declaration order, and readExternal reads it
		// at the same point.
		out.writeBoolean(dogfight);
		out.writeObject(reqscore);
		out.writeInt(teamcombotime);
		out.writeInt(killbonus);
		out.writeInt(diebonus);
		out.writeInt(killoneselfpt);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = (String)in.readObject();
		// The byte is masked to 0..255 before the top bit is split off as trainingmode.
		int i = (int)in.readByte() & 0xFF;
		group = i & 0x7F;
		trainingmode = (i & 0x80) != 0;
		teambattle = in.readBoolean();
		matching = (String)in.readObject(); //対戦の形式

		// A signed count byte; 0 keeps the current stage array, which is the shared empty default
		// on a fresh instance.
		int b = (int)in.readByte();
		if (b > 0) {
			stage = new Stage[b];
			for (int l = 0; l < b; l++) {
				if (in.readBoolean()) {
					stage[l] = new Stage();
					stage[l].readExternal(in);
				}
			}
		}
		minplayers = (int)in.readByte() & 0xFF;
		maxplayers = (int)in.readByte() & 0xFF;
		pharmingpenalty = in.readFloat();
		desc = (String)in.readObject();
		stageTbl = (int[])in.readObject();
		// Without the training bit, trainingdata keeps whatever value the object already had.
		if (trainingmode) {
			trainingdata = (TrainingData)in.readObject();
		}
		deathringout = in.readBoolean();
		fixationmprecovery = in.readBoolean();
		mprecoveryper = in.readFloat();
		comborate = in.readFloat();
		maxcombo = in.readInt();
		dogfight = (boolean)in.readBoolean();
		reqscore = (int[])in.readObject();
		teamcombotime = in.readInt();
		killbonus = in.readInt();
		diebonus = in.readInt();
		killoneselfpt = in.readInt();
	}
}
