/*
 * Holds the guardian-mode configuration: an episode table indexed by episode id, per-dungeon data,
 * and NPC id tables grouped by rank. The wanted and supporter tables are built one NPC at a time
 * through setArray, and finish() then turns wanted into cumulative per-level lists. Serialization
 * writes the fields in a fixed order, and readExternal calls finish() so that sumwanted is rebuilt
 * after loading. The query methods enumerate kind-0 episodes by rank and difficulty and combine
 * them with a UserGuardianData to total plays and clears. The nested Episode type draws enemies
 * through EnemyList.randomChoose and builds reward item lists from treasure tables and the user's
 * quests.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Random;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;
import raldelin.scp.KClass;
import raldelin.util.RaldelinUtil;

public class GuardianData implements Externalizable {
	public String matching;
	/**
	 * Indexed by episode index. Slots may be null, and every lookup in this class checks for that.
	 */
	public Episode[] episode = new Episode[0];
	public int[] demoeplist = null;
	public DungeonData[] dungeon = new DungeonData[0];
	/**
	 * One row per rank group, filled in by wanted(String). It stays null until the first call or a
	 * load, and finish() treats null as an empty table.
	 */
	public int[][] wanted;

	/**
	 * Appends the next NPC of this rank, opening a new row whenever the rank differs from the
	 * previous call.
	 */
	public void wanted(String rank) {
		wanted = setArray(rank, wanted);
	}
	/**
	 * Scans every row, including row 0, which finish() replaces with an empty array.
	 */
	public boolean isWanted(int npcid) {
    	for (int i = 0; i < wanted.length; i++) {
    		for (int j = 0; j < wanted[i].length; j++) {
    			if (npcid == wanted[i][j]) return true;
    		}
    	}
    	return false;
	}
	public int[][] supporter = new int[0][];
	public int[][] relief = new int[0][];
	/**
	 * Each row is a key NPC id at index 0, followed by the ids that go with it.
	 */
	public int[][] removenpc = new int[0][];
	/**
	 * The rank given to the most recent setArray call. wanted and supporter share it, so a call
	 * for either one compares against the last rank seen by both.
	 */
	private String cps;
	/**
	 * sumwanted[l] holds the wanted ids of rows 1 through l, in row order. It is built only by
	 * finish().
	 */
	int[][] sumwanted;

	public void supporter(String rank) {
		supporter = setArray(rank, supporter); 
	}

    /**
     * Returns a fresh copy of the ids after the key in the first row whose key is nid. For
     * example, a row {7, 11, 12} with nid 7 gives {11, 12}. A row holding only its key is skipped,
     * and no match gives null.
     */
    public int[] getRemoveNpcList(int nid) {
    	if (nid < 0 || removenpc == null || removenpc.length == 0) return null;
    	
    	for (int i = 0; i < removenpc.length; i++) {
        	if (removenpc[i][0] == nid && removenpc[i].length > 1) {
        		int[] rlist = new int[removenpc[i].length - 1];
        		System.arraycopy(removenpc[i], 1, rlist, 0, removenpc[i].length - 1);        		
        		return rlist;
        	}
    	}
    	return null;
    }
    
	/**
	 * Appends one id to the last row, widening the outer array first when it is null, empty, or
	 * the rank changed. Trace: a first call with "A" gives [[id(A,0)]], a second "A" gives
	 * [[id(A,0), id(A,1)]], and then "B" gives [[id(A,0), id(A,1)], [id(B,0)]].
	 */
	private int[][] setArray(String rank, int[][] array) {
		if (array == null) {
			cps = rank;
			array = new int[1][];
		} else if (array.length == 0 || !rank.equals(cps)) {
			int[][] widened = new int[array.length+1][];
			System.arraycopy(array, 0, widened, 0, array.length);
			array = widened;
			cps = rank;
		}
		int l = array.length-1;
		if (array[l] == null) {
			array[l] = new int[1];
		} else {
			int[] grown = new int[array[l].length+1];
			System.arraycopy(array[l], 0, grown, 0, array[l].length);
			array[l] = grown;
		}
		int n = array[l].length-1;
		// The second argument is the new entry's position within its row, so numbering restarts at
		// 0 for each rank row.
		array[l][n] = NPCInfo.id(rank, n);
		return array;
	}

	/**
	 * Must run after the wanted table is complete and before getWantedList is used.
	 */
	public void finish() {
		if (wanted == null) {
			wanted = new int[1][];
		}
		// Row 0 is always emptied, so sumwanted[0] is empty and the totals start from row 1. Rows
		// [x], [a,b], [c] give sumwanted [], [a,b], [a,b,c].
		wanted[0] = new int[0];
		sumwanted = new int[wanted.length][];
		for (int l = 0; l < this.wanted.length; l++) {
			int[] i;
			if (l > 0) {
				i = new int[wanted[l].length + sumwanted[l-1].length];
				System.arraycopy(sumwanted[l-1], 0, i, 0, sumwanted[l-1].length);
				System.arraycopy(wanted[l], 0, i, sumwanted[l-1].length, wanted[l].length);
			} else {
				i = new int[wanted[l].length];
				System.arraycopy(wanted[l], 0, i, 0, wanted[l].length);
			}
			sumwanted[l] = i;
		}
	}
	
	/**
	 * Uses |= rather than returning early, so every episode is checked and every missing NPC gets
	 * reported. The result is true if any was missing.
	 */
	public boolean check() {
		boolean b = false;
		for (int l = 0; l < episode.length; l++) {
			if (episode[l] != null) b |= episode[l].check(l);
		}
		return b;
	}
	/**
	 * The level is clamped into range. With three rows, lv -1 reads row 0 and lv 9 reads row 2.
	 */
	public int[] getWantedList(int lv) {
		return sumwanted[KMath.clamp(lv,0,sumwanted.length-1)];
	}

	/**
	 * readExternal must read the fields in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(matching);
		// Counts are written as shorts and read back as unsigned, so up to 65535 entries are
		// possible. Null episodes are written as a single false flag.
		out.writeShort(episode.length);
		for (int l = 0; l < episode.length; l++) {
			if (episode[l] != null) {
				out.writeBoolean(true);
				episode[l].writeExternal(out);
			} else {
				out.writeBoolean(false);
			}
		}
		out.writeObject(demoeplist);
		out.writeShort(dungeon.length);
		// Dungeon entries have no presence flag, so each one must be non-null here, and
		// readExternal creates an object for every slot.
		for (int i = 0; i < dungeon.length; i++) {
			dungeon[i].writeExternal(out);
		}
		out.writeObject(wanted);
		out.writeObject(supporter);
		out.writeObject(relief);
		out.writeObject(removenpc);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		matching = (String)in.readObject();
		episode = new Episode[in.readShort()&0xffff];
		for (int l = 0; l < episode.length; l++) {
			if (in.readBoolean()) {
				episode[l] = new Episode();
				episode[l].readExternal(in);
			}
		}
		demoeplist = (int[])in.readObject();
		dungeon = new DungeonData[in.readShort()&0xffff];
		for (int i = 0; i < dungeon.length; i++) {
			dungeon[i] = new DungeonData();
			dungeon[i].readExternal(in);
		}
		wanted = (int[][])in.readObject();
		supporter = (int[][])in.readObject();
		relief = (int[][])in.readObject();
		removenpc = (int[][])in.readObject();
		// Rebuilds sumwanted, which is not serialized.
		finish();
	}

	/**
	 * Negative ids and indexes past the table give null. For example, 0x40000005 resolves to index
	 * 5.
	 */
	public Episode getEpisode(int episodeid) {
		if (episodeid < 0) return null;
		// the lower 30 bits hold the episode index
		int eid = episodeid & 0x3fffffff;
		return eid < episode.length ? episode[eid] : null;
	}

	/**
	 * Takes a plain index without masking, unlike getEpisode(int), and returns -1 for an empty
	 * slot.
	 */
	public int getEpisoderank(int episodeid) {
		if (episode[episodeid] == null) return -1;
		return episode[episodeid].rank;
	}

	public int getEpisodeDifficulty(int episodeid) {
		if (episode[episodeid] == null) return -1;
		return episode[episodeid].difficulty;
	}

	/**
	 * Counts only kind-0 episodes. A rank of -1 matches any rank, and a negative difficulty
	 * matches nothing.
	 */
	public int getEpisodeCount(int rank, int difficulty) {
		int count = 0;
		for (int i = 0; i < episode.length; i++) {
			if (episode[i] != null && episode[i].kind == 0 && (episode[i].rank == rank || rank == -1) && difficulty >= 0
					&& episode[i].difficulty == difficulty) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the index of the episode_no-th match, in array order, under the same filter as
	 * getEpisodeCount. With matches at indexes 2, 5 and 9, episode_no 1 gives 5 and episode_no 3
	 * gives -1.
	 */
	public int getEpisode(int rank, int difficulty, int episode_no) {
		int no = 0;
		for (int epid = 0; epid < episode.length; epid++) {
			if (episode[epid] != null && episode[epid].kind == 0 && (episode[epid].rank == rank || rank == -1)
					&& episode[epid].difficulty == difficulty) {
				if (no == episode_no) return epid;
				no++;
			}
		}
		return -1;
	}

	/**
	 * True only when at least one episode matches and every matching one has a clear count above
	 * zero.
	 */
	public boolean clearEpisodeAll(UserGuardianData data, int rank, int difficulty) {
		int count = getEpisodeCount(rank, difficulty);
		if (count <= 0) return false;
		for (int epno = 0; epno < count; epno++) {
			if (!clearEpisode(data, getEpisode(rank, difficulty, epno))) return false;
		}
		return true;
	}

	public boolean clearEpisode(UserGuardianData data, int episode_no) {
		if (episode_no < 0) return false;
		if (data.getEpisodeInfo(episode_no).clear > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sums the user's play counts over the same episodes that getEpisodeCount counts.
	 */
	public int playEpisodeAllCount(UserGuardianData data, int rank, int difficulty) {
		int count = getEpisodeCount(rank, difficulty);
		if (count <= 0) return 0;
		int pcount = 0;
		for (int epno = 0; epno < count; epno++) {
			pcount += playEpisodeCount(data, getEpisode(rank, difficulty, epno));
		}
		return pcount;
	}

	public int playEpisodeCount(UserGuardianData data, int episode_no) {
		if (episode_no < 0) return 0;
		return data.getEpisodeInfo(episode_no).play;
	}

	/**
	 * Sums the user's clear counts over the same episodes that getEpisodeCount counts.
	 */
	public int clearEpisodeAllCount(UserGuardianData data, int rank, int difficulty) {
		int count = getEpisodeCount(rank, difficulty);
		if (count <= 0) return 0;
		int ccount = 0;
		for (int epno = 0; epno < count; epno++) {
			ccount += clearEpisodeCount(data, getEpisode(rank, difficulty, epno));
		}
		return ccount;
	}

	public int clearEpisodeCount(UserGuardianData data, int episode_no) {
		if (episode_no < 0) return 0;
		return data.getEpisodeInfo(episode_no).clear;
	}

	/**
	 * Priority order: a difficulty-5 episode, then the first episode from getRareEpisode, then the
	 * first entry whose kind matches, then the first entry that resolves to an episode. Otherwise
	 * eplist[0] is returned, so eplist must not be empty.
	 */
	public int getTopEpisode(int kind, int[] eplist) {
		int sid = getStoryEpisode(kind, eplist);
		if (sid != -1) return sid;
		int[] rid = getRareEpisode(kind, eplist);
		if (rid != null) return rid[0];
		for (int i = 0; i < eplist.length; i++) {
			Episode ep = getEpisode(eplist[i]);
			if (ep != null && ep.kind == kind) return eplist[i];
		}
		for (int i = 0; i < eplist.length; i++) {
			Episode ep = getEpisode(eplist[i]);
			if (ep != null) return eplist[i];
		}
		return eplist[0];
	}

	/**
	 * Returns the entry as given, high bits included. Any kind other than 0 gives -1.
	 */
	public int getStoryEpisode(int kind, int[] episodelist) {
		if (kind != 0) return -1;
		for (int i = 0; i < episodelist.length; i++) {
			if (episodelist[i] >= 0 && episode[episodelist[i] & 0x3fffffff] != null
					&& episode[episodelist[i] & 0x3fffffff].difficulty == 5) {
				return episodelist[i];
			}
		}
		return -1;
	}

	/**
	 * Collects, in list order, the entries whose difficulty is above 1 and not 5. Only kind 0 is
	 * handled, and an empty result gives null rather than an empty array.
	 */
	public int[] getRareEpisode(int kind, int[] episodelist) {
		ArrayList list = new ArrayList();
		if (kind != 0) return null;
		for (int i = 0; i < episodelist.length; i++) {
			// The bound is taken from the GuardianData held by GameSetting, not from this
			// instance.
			if (episodelist[i] >= 0
					&& (episodelist[i] & 0x3fffffff) < GameSetting.getSetting().getGuardian().episode.length
					&& episode[episodelist[i] & 0x3fffffff] != null) {
				int difficulty = episode[episodelist[i] & 0x3fffffff].difficulty;
				if (difficulty != 5 && difficulty > 1) {
					list.add(Integer.valueOf(episodelist[i]));
				}
			}
		}
		if (list.size() == 0) return null;
		int[] rarelist = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			rarelist[i] = (Integer)list.get(i);
		}
		return rarelist;
	}

	/**
	 * Kind 3 maps to 4 for a time-attack episode and otherwise to the number in its stage string.
	 * Kind 4 maps to 2 only for the full ids 211, 212 and 213. Everything else gives -1.
	 */
	public int getDungeonID(int epid) {
		Episode ep = getEpisode(epid);
		if (ep == null) return -1;
		int dungeonid = -1;
		switch (ep.kind) {
		case 3:
			if (ep.isDungeonTimeAttack()) {
				dungeonid = 4;
			} else {
				dungeonid = ep.getDungeonID();
			}
			break;
		case 4:
			switch (epid) {
			case 211:
			case 212:
			case 213:
				dungeonid = 2;
				break;
			default:
				break;
			}
			return dungeonid;
		default:
			break;
		}
		return dungeonid;
	}

	/**
	 * Ids outside the dungeon array give null.
	 */
	public DungeonData getDungeonData(int epid) {
		int id = getDungeonID(epid);
		return id >= 0 && id < dungeon.length ? dungeon[id] : null;
	}
	
	/**
	 * Holds one episode's rules, enemy lists, speech lines and reward sources.
	 */
	public static class Episode {
		public final static int MK_VALHARK = 0;
		public final static int MK_FABICRO = 1;
		public final static int MK_PONSE   = 2;
		public final static int MK_BAFABON = 3;
		public final static int MK_PAMPERS = 4;
		public final static int MK_ARCADE  = 5;
		public final static int MK_LINDA   = 6;
		public final static int MK_GUARD   = 7;
		public final static int MK_DEFENSE = 8;
		
		public int kind = 0;
		public int ruletype;
		public int rank = 1;
		public int difficulty = 1;
		public int mustEntry = 1;
		public int maxEntry  = 4;
		public boolean noescape;
		public boolean privately;
		public String name;
		public String code;
		public String desc;
		public int gm;
		public float bonusratio = 1;
		public String stage;
		public int bannerid;
		public int busteredmp = 3;
		public int powermax   = 25;
		public int fevertime  = 30;
		public int enemyturn;
		public String bgm1;
		public String bgm2;
		public ItemInfo[][] itemInfo;
		public ItemInfo[][] itemInfo_sp;
		public int[] compose;
		/**
		 * One count per enemy slot. An EnemyList breakdown equal to this length, or to this length
		 * plus one, marks the two special groups handled in getEnemyList.
		 */
		public int[] cpMaxCount = new int[3];
		public int timelimit;
		public TimeBonus[] timebonus;
		public EnemyList[] enemylist;
		public int eventboss = -1;
		public int guardnpc = -1;//guardnpc -1->none
		public int debugexp;
		
		public static final int EP_START   = 0;
		public static final int EP_MIDFIELD= 1;
		public static final int EP_CRIMAX  = 2;
		public static final int EP_BOSS    = 3;
		public static final int EP_CLEAR   = 4;
		public static final int EP_FAIL    = 5;
		public static final int EP_EKILL   = 6;
		public static final int EP_NICE    = 7;
		public static final int EP_BAD     = 8;
		public static final int EP_BESCAPE = 9;
		public static final int EP_ESCAPE  = 10;
		public static final int EP_DAMAGE  = 11;
		public static final int EP_LAST    = 12;
		public static final int EP_PRAISE  = 13;
		public static final int EP_CARE    = 14;
		public static final int EP_BEFORE  = 15;
		public static final int EP_COUNT   = 16;
		
		/**
		 * Indexed by the EP_ constants, with EP_COUNT slots. It is allocated lazily by setSpeach.
		 */
		public Speach[][] speach;
		public int treasureid;
		public TreasureTable treasures;
		public UserItems.Item[] present_first;
		public boolean timeattack;

		public KClass talk;
		
		/**
		 * Returns 0 when at least a third of all enemies appeared, otherwise 1 if cleared and 2 if
		 * not. With 10 enemies the threshold is 10/3 = 3, so 2 enemies with a clear gives 1.
		 */
		public int dupecheck(int enemynum, boolean clr) {
			int dupecheck = 0;
			if (enemynum < getTotalEnemyNum()/3) {
				dupecheck = clr ? 1 : 2;
			}
			return dupecheck;
		}
		
		/**
		 * In the mode where kind is 6 or a dungeon time attack with ruletype 1, each slot's
		 * appearnum total is multiplied by that slot's repeat count. With cpMaxCount {2,1,0}, and
		 * lists of 3 in slot 0 and 2 in slot 1, this gives 3*2 + 2*1 = 8. Lists whose breakdown is
		 * outside the slots are not counted in that mode.
		 */
		public int getEnemyNum() {
			int enemynum = 0;
			if (!((kind == 6 || isDungeonTimeAttack()) && ruletype == 1)) {
				for (int l = 0; l < enemylist.length; l++) {
					enemynum += enemylist[l].appearnum;
				}
			} else {
				for (int i = 0; i < cpMaxCount.length; i++) {
					int num = 0;
					for (int l = 0; l < enemylist.length; l++) {
						if (i == enemylist[l].breakdown) num += enemylist[l].appearnum;
					}
					num *= cpMaxCount[i];
					enemynum += num;
				}
			}
			return enemynum;
		}
		
		/**
		 * Fills list rows with {npc id, flag} and dropItemlist entries starting at row 0. Both
		 * must hold at least getEnemyNum() rows. compose is rebuilt on every call.
		 */
		public void getEnemyList(int[][] list, int[] secretEnemylist, ItemInfo[] dropItemlist, int[] secretCount, UserQuest masterquest) {
			if (!((kind == 6 || isDungeonTimeAttack()) && ruletype == 1)) {
				compose = new int[cpMaxCount.length];
				for (int i = 0; i < cpMaxCount.length; i++) {
					compose[i] = 0;
				}
				int c = 0; 
				for (int l = 0; l < enemylist.length; l++) {
					int bds = c;
					// c advances by appearnum, so the rows added by this list are the range bds up
					// to c.
					c = enemylist[l].randomChoose(list, dropItemlist, c);
					int breakdown = enemylist[l].breakdown;
					// Rows of this group get flag 1 and are then counted into compose under the
					// next list's slot, or under the last slot if this is the final list.
					if (breakdown == cpMaxCount.length) {
						if (l == enemylist.length-1) {
							breakdown = cpMaxCount.length-1;
						} else {
							breakdown = enemylist[l+1].breakdown;
						}
						for (int i = bds; i < c; i++) {
							if (masterquest != null) {		
								for (int n = 0; n < masterquest.challenging.size(); n++) {
									UserQuest.Challenging ch = (UserQuest.Challenging)masterquest.challenging.get(n);
									QuestData q = GameSetting.getSetting().getQuest(ch.quest);
									if (q.type == 9 && q.isQuestTerm() && q.isEpsodeRank(rank) && isNormalEpisode()) {
										Object arg = ((Object[])q.arg)[0];
										QuestData.QuestItem qi = ((QuestData.QuestItem[])arg)[0];
										// (int)(random*100) runs from 0 to 99, so a rate of 30
										// succeeds on 31 of the 100 values. Only the first
										// matching type-9 quest is tried for each row.
										if ((int)(Math.random()*100) <= qi.rate) list[i][0] = qi.npcid;
										break;
									}
								}
							}
							list[i][1] = 1;
						}
					} else if (breakdown == cpMaxCount.length+1) {
						for (int i = bds; i < c; i++) {
							list[i][1] = 0;
							secretCount[0]++;
						}
					}
					
					if (breakdown < cpMaxCount.length) {
						compose[breakdown] += enemylist[l].appearnum;
					}
				}				
			} else {
				getEnemyList2(list, secretEnemylist, dropItemlist, secretCount, masterquest);
			}
		}	
		/**
		 * For each slot k, draws cpMaxCount[k] times from every list in that slot. This writes
		 * exactly as many rows as getEnemyNum() reports in this mode.
		 */
		private void getEnemyList2(int[][] list, int[] secretEnemylist, ItemInfo[] dropItemlist, int[] secretCount, UserQuest masterquest) {
			compose = new int[cpMaxCount.length];
			for (int i = 0; i < cpMaxCount.length; i++) {
				compose[i] = 0;
			}
			int c = 0; 
			int old = 0;
			int[] select = new int[2];
			ArrayList secret = new ArrayList();
			for (int k = 0; k < cpMaxCount.length; k++) {
				for (int j = 0; j < cpMaxCount[k]; j++) {
					for (int l = 0; l < enemylist.length; l++) {
						int breakdown = enemylist[l].breakdown;
						if (k == breakdown) {
							c = enemylist[l].randomChoose(list, dropItemlist, c);
							if (breakdown < cpMaxCount.length) {
								compose[breakdown] += enemylist[l].appearnum;
							}
						}
					}
				}
			}
		}	
		public static int id(String s, int i) {
			return NPCInfo.id(s, i);
		}
		
		/**
		 * Uses the episode's own table when it has one, and otherwise the global table at
		 * treasureid.
		 */
		public TreasureTable getTreasureTable() {
			return treasures != null ? treasures : GameSetting.getSetting().treasures[treasureid] ;
		}
		private ArrayList addTreasureTable(ArrayList items, TreasureTable.Item[] added) {
			if (added == null) return items;
			for (int l = 0; l < added.length; l++) {
				items.add(added[l]);
			}
			return items;
		}
		/**
		 * Kinds 3 and 4 go to methods that return null here. Every other kind goes to the guardian
		 * path.
		 */
		public ArrayList getTreasureTable(GuardianReward r, UserData ud, boolean itemplus) {
			switch (kind) {
			case 3:
				return getTreasureTable_Dungeon(r, ud, itemplus);
			case 4:
				return getTreasureTable_Core(r, ud, itemplus);
			default:
				return getTreasureTable_Guardian(r, ud, itemplus);
			}
		}
		public ArrayList getTreasureTable_Dungeon(GuardianReward r, UserData ud, boolean itemplus) {
			return null;
		}
		public ArrayList getTreasureTable_Core(GuardianReward r, UserData ud, boolean itemplus) {
			return null;
		}
		/**
		 * Kinds 1, 2 and 8 yield null. A result with no clear gives clearLevel 0, and then the
		 * base list is returned without quest items.
		 */
		public ArrayList getTreasureTable_Guardian(GuardianReward r, UserData ud, boolean itemplus) {
			if (kind == 2 || kind == 1 || kind == 8) {
				return null;
			} else {
				int clearLevel = r.clear ? TreasureTable.getKeyRank(r.pickedKey) : 0;
				int dupecheck = dupecheck(r.enemynum, r.clear);
				ArrayList items = getTreasureTable(clearLevel, dupecheck, itemplus);
				if (clearLevel == 0) return items;
				GameSetting set = GameSetting.getSetting();
				//クエストの戦果によるItemを追加する
				for (int l = 0; l < ud.quest.challenging.size(); l++) {
					UserQuest.Challenging c = (UserQuest.Challenging)ud.quest.challenging.get(l);
					QuestData q = set.getQuest(c.quest);
					// For a type-9 quest, items are added only when the quest's NPC is among the
					// first r.enemynum defeated enemies.
					if (q.type == 9) {
						Object arg = ((Object[])q.arg)[0];
						int npcid = ((QuestData.QuestItem[])arg)[0].npcid;
						for (int j = 0; j < r.enemynum; j++) {
							if (r.enemy[j] == npcid) {
								ArrayList qitems = q.getQuestItemList(ud.items);
								for (int k = 0; k < qitems.size(); k++) {
									QuestData.QuestItem qi = (QuestData.QuestItem)qitems.get(k);
									// Only items the table does not hold yet are added, with
									// count -1.
									if (TreasureTable.contain(items, qi.kind, qi.id)) continue;
									items.add(new TreasureTable.Item(qi.kind, qi.id, -1));									
								}
								break;
							}
						}
					} else if (q.type == 4 || q.type == 7) {
						// Type 4 and 7 quests are skipped when failed or when date progress is -2.
						// Their items must also pass the game type (-1 or 1), episode and score
						// checks.
						if (c.checkFail(q.fail)) continue;
						if (q.getDateProgress() == -2) continue;
						int num = RaldelinUtil.argc(q.arg);
						for (int j = 0; j < num; j++) {
							if (!(RaldelinUtil.argv(q.arg,j) instanceof QuestData.QuestItem)) continue;
							QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(q.arg,j);
							if (qi.gametype != -1 && qi.gametype != 1) continue;
							if (!qi.episodeCheck(r.playepisodeid)) continue;
							if (r.getscore < qi.playscore) continue;
							if (TreasureTable.contain(items, qi.kind, qi.id)) continue;
							items.add(new TreasureTable.Item(qi.kind, qi.id, -1));
						}
					}
				}
				
				return items;
			}
		}
		/**
		 * A nonzero dupecheck drops the result to clearLevel 0.
		 */
		private ArrayList getTreasureTable(int clearLevel, int dupecheck,boolean itemplus) {
			GameSetting set = GameSetting.getSetting();
			if (dupecheck != 0) clearLevel = 0;			
			ArrayList items = new ArrayList();
			TreasureTable.Item[] found = getTreasureTable().getList(clearLevel, -1);
			addTreasureTable(items, found);
			
			// The extra lists are added only for dupecheck 0 or 1, and always come from the global
			// table at treasureid, even when the episode has its own treasures.
			if (itemplus && dupecheck < 2) {
				found = set.treasures[treasureid].getList(TreasureTable.getPlayRank(0), 12);
				addTreasureTable(items, found);
				found = set.treasures[treasureid].getList(TreasureTable.getPlayRank(0), 7);
				addTreasureTable(items, found);
				found = set.treasures[treasureid].getList(TreasureTable.getPlayRank(0), 13);
				addTreasureTable(items, found);
			}
			if (set.new_medal && !set.disablegetnewmedal) {
				items.add(new TreasureTable.Item(15, 42, 1));
			}
			return items;
		}
		/**
		 * Returns three slots, of which only slot 0 is ever filled. It stays null when dupecheck
		 * is 2.
		 */
		public UserItems.Item[] getTreasureItems(int clearLevel, int dupecheck) {
			if (dupecheck != 0) clearLevel = 0;
			
			UserItems.Item[] items = new UserItems.Item[3];
			items[0] = dupecheck == 2 ? null : getTreasureTable().getTreasureItem_(clearLevel, -1);
			items[1] = null;
			items[2] = null;
			
			return items;
		}
		

		
		public void clearSpeach() {
			speach = null;
		}
		public void setSpeach(int n, Speach entry) {
			setSpeach(n, entry, false);
		}
		/**
		 * By default each entry is appended to slot n. With setAbs the slot is replaced by a
		 * one-entry array. n must be below EP_COUNT.
		 */
		public void setSpeach(int n, Speach entry, boolean setAbs) {
			if (speach == null) {
				speach = new Speach[EP_COUNT][];
			}
			// A slot is never written in place: each call installs a new inner array. So a clone,
			// which shares inner arrays, can change its own slots without touching the original's.
			if (speach[n] == null || setAbs) {
				speach[n] = new Speach[1];
			} else {
				Speach[] grown = new Speach[speach[n].length + 1];
				System.arraycopy(speach[n], 0, grown, 0, speach[n].length);
				speach[n] = grown;
			}
			speach[n][speach[n].length-1] = entry;
		}
		/**
		 * cpMaxCount and the outer speach array are copied. The enemy lists, item info, treasures,
		 * time bonus, talk and present arrays are shared with the original. treasureid, eventboss,
		 * timeattack, debugexp and compose are not copied and keep their defaults.
		 */
		@Override
		public Object clone() {
			Episode c = new Episode();
			c.kind = kind;
			c.rank = rank;
			c.difficulty = difficulty;
			c.mustEntry = mustEntry;
			c.maxEntry  = maxEntry;
			c.noescape  = noescape;
			c.privately = privately;
			c.ruletype = ruletype;
			c.busteredmp = busteredmp;
			c.powermax   = powermax;
			c.fevertime  = fevertime;
			c.enemyturn = enemyturn;
			c.name = name;
			c.code = code;
			c.desc = desc;
			c.gm = gm;
			c.bonusratio = bonusratio;
			c.stage = stage;
			c.bgm1 = bgm1;
			c.bgm2 = bgm2;
			c.timelimit = timelimit;
			c.guardnpc = guardnpc;
			c.itemInfo = itemInfo;
			c.itemInfo_sp = itemInfo_sp;
			c.bannerid = bannerid;
			c.cpMaxCount = new int[this.cpMaxCount.length];
			for (int i = 0; i < this.cpMaxCount.length; i++) {
				c.cpMaxCount[i] = this.cpMaxCount[i];
			}
			c.enemylist = enemylist;
			
			if (speach != null) {
				c.speach = new Speach[speach.length][];
				for (int i = 0; i < speach.length; i++) {
					c.speach[i] = speach[i];
				}
			}
			
			c.treasures = treasures;
			c.timebonus = timebonus;
			c.talk = talk;
			c.present_first = present_first;
			
			return c;
		}

		/**
		 * Skips null lists and ignores the slot repeat counts, unlike getEnemyNum.
		 */
		public int getTotalEnemyNum() {
			int c = 0;
			for (int l = 0; l < enemylist.length; l++) {
				if (enemylist[l] == null) continue;
				c += enemylist[l].appearnum;
			}
			return c;
		}
		public String getBannerPath() {
			return "$stage/"+bannerid+"b.agi";
		}
		public boolean check(int epid) {
			boolean b = false;
			if (enemylist == null) return b;
			for (int l = 0; l < enemylist.length; l++) {
				if (enemylist[l] != null) {
					b |= enemylist[l].check(epid, l);
				}
			}
			return b;
		}
		
		/**
		 * stage holds "dungeon,floor". For "3,12" this returns 3 and getStartFloor returns 12.
		 * Without a comma, substring throws.
		 */
		public int getDungeonID() {
			String op = stage;
			int o1 = 0;
			int o2 = op.indexOf(",",o1);
			String sint = op.substring(o1,o2);
			int dungeonid = Integer.parseInt(sint);			
			return dungeonid;
		}
		
		public int getStartFloor() {
			String op = stage;
			int o1 = 0;
			int o2 = op.indexOf(",",o1);
			o1 = o2 + 1;
			o2 = op.length();
			String sint = op.substring(o1,o2);
			int floorid = Integer.parseInt(sint);			
			return floorid;
		}
		
		public boolean isNormalEpisode() {
			if (( kind == 0 && difficulty == 1 )) {
				return true;
			}
			return false;
		}
		
		/**
		 * Kind 8 uses the time gauge without the kill count. Kind 6 uses both, but only with
		 * ruletype 0.
		 */
		public boolean useTimeGauge() {
			if (( kind == 6 && ruletype == 0 ) || kind == 8) {
				return true;
			}
			return false;
		}

		public boolean useKillCount() {
			if (( kind == 6 && ruletype == 0 )) {
				return true;
			}
			return false;
		}
		
		public boolean isLimitlessEpisode() {
			if (( kind == 0 && ruletype == 1 )) {
				return true;
			}
			return false;
		}
		public boolean isDungeonTimeAttack() {
			if (( kind == 3 && timeattack )) {
				return true;
			}
			return false;
		}
		
		/**
		 * kind through maxEntry are written as single bytes and read back signed. code and desc go
		 * through writeUTF, so they must be non-null.
		 */
		public void writeExternal(ObjectOutput o) throws IOException {
			o.writeByte(kind);
			o.writeByte(ruletype);
			o.writeByte(rank);
			o.writeByte(difficulty);
			o.writeByte(mustEntry);
			o.writeByte(maxEntry);
			o.writeBoolean(noescape);
			o.writeBoolean(privately);
			o.writeObject(name);
			o.writeUTF(code);
			o.writeUTF(desc);
			o.writeShort(gm);
			o.writeFloat(bonusratio);
			o.writeObject(stage);
			o.writeObject(bgm1);
			o.writeObject(bgm2);
			o.writeObject(itemInfo);
			o.writeObject(itemInfo_sp);
			o.writeObject(enemylist);
			o.writeObject(cpMaxCount);
			o.writeObject(speach);
			o.writeShort(treasureid);
			o.writeObject(treasures);
			o.writeShort(bannerid);
			o.writeShort(busteredmp);
			o.writeShort(powermax);
			o.writeShort(fevertime);
			o.writeShort(enemyturn);
			o.writeInt(guardnpc);
			
			// The flag byte decides whether timelimit, timebonus and talk follow. readExternal
			// tests positions 0, 1 and 2 in the same order, so the two lists must stay in step.
			int i = 0;
			i |= RaldelinUtil.f(timelimit != 0, 0);
			i |= RaldelinUtil.f(timebonus != null, 1);
			i |= RaldelinUtil.f(talk != null, 2);
			o.writeByte(i);
			if (RaldelinUtil.f(i, 0)) {
				o.writeShort(timelimit);
			}
			if (RaldelinUtil.f(i, 1)) {
				o.writeObject(timebonus);
			}
			if (RaldelinUtil.f(i, 2)) {
				o.writeObject(talk);
			}
			StreamTool.writePackedInt(debugexp,o);
			o.writeObject(present_first);
			o.writeBoolean(timeattack);
		}
		
		/**
		 * Fields absent from the flag byte keep their current values.
		 */
		public void readExternal(ObjectInput o) throws IOException, ClassNotFoundException {
			kind = o.readByte();
			ruletype = o.readByte();
			rank = o.readByte();
			difficulty = o.readByte();
			mustEntry = o.readByte();
			maxEntry = o.readByte();
			noescape = o.readBoolean();
			privately = o.readBoolean();
			name = (String)o.readObject();
			code = o.readUTF();
			desc = o.readUTF();
			gm = o.readShort();
			bonusratio = o.readFloat();
			stage = (String)o.readObject();
			bgm1 = (String)o.readObject();
			bgm2 = (String)o.readObject();
			itemInfo = (ItemInfo[][])o.readObject();
			itemInfo_sp = (ItemInfo[][])o.readObject();
			enemylist = (EnemyList[])o.readObject();
			cpMaxCount = (int[])o.readObject();
			speach = (Speach[][])o.readObject();
			treasureid = o.readShort();
			treasures = (TreasureTable)o.readObject();
			// Only bannerid is read back unsigned. The other shorts keep their sign.
			bannerid = o.readShort()&0xffff;
			busteredmp = o.readShort();
			powermax = o.readShort();
			fevertime = o.readShort();
			enemyturn = o.readShort();
			guardnpc = o.readInt();
			
			int b = o.readByte();
			if (RaldelinUtil.f(b, 0)) {
				timelimit = o.readShort();
			}
			if (RaldelinUtil.f(b, 1)) {
				timebonus = (TimeBonus[])o.readObject();
			}
			if (RaldelinUtil.f(b, 2)) {
				talk = (KClass)o.readObject();				
			}
			debugexp = StreamTool.readPackedInt(o);
			present_first = (UserItems.Item[])o.readObject();
			timeattack = o.readBoolean();
		}
		
	}
	
	/**
	 * One group of candidate NPCs, of which appearnum are drawn. breakdown selects the enemy slot.
	 */
	public static class EnemyList implements Externalizable {
		public int appearnum;
		public int breakdown;
		public int[] npc;
		public ItemInfo[] dropItemInfo;

		/**
		 * Prints each NPC id that GameSetting cannot resolve, and returns true if any was missing.
		 */
		public boolean check(int epid, int listid) {
			boolean b = false;
			GameSetting set = GameSetting.getSetting();
			for (int l = 0; l < npc.length; l++) {
				if (set.getNPCInfo(npc[l]) == null) {
					System.err.println("ERROR!!!!!! NPC NOT FOUND ep:"+epid+" enemylist:"+listid+" idx:"+l+" npc:"+npc[l]);
					b = true;
				}
			}
			return b;
		}
		public static int id(String s, int i) {
			return NPCInfo.id(s, i);
		}
		/**
		 * Picks appearnum distinct npc indexes, writes them from row offs onward with flag 0, and
		 * returns the next free row. appearnum must not exceed npc.length.
		 */
		public int randomChoose(int[][] list, ItemInfo[] info, int offs) {
			int[] idx = new int[this.npc.length];
			for (int l = 0; l < idx.length; l++) {
				idx[l] = l;
			}
			// Adding offs to the seed gives different seeds to calls made within the same
			// millisecond.
			idx = GuardianData.randomChoose(idx, appearnum, offs + appearnum);
			int mark = 0;
			// Marking each pick with one bit of an int makes the rows follow ascending npc order,
			// not pick order. With npc {10,20,30,40} and picks 3 and 1, the mask is 0b1010 and the
			// rows get 20 then 40.
			for (int l = 0; l < appearnum; l++) {
				mark |= 1 << idx[l];
			}
			int c = 0;
			for (int l = 0; c < appearnum; l++) {
				if ((mark & (1 << l)) != 0) {
					list[offs + c][0] = npc[l];
					list[offs + c][1] = 0;
					// A missing or short dropItemInfo gives null drop info for that row.
					info[offs + c] = dropItemInfo == null ? null : l < dropItemInfo.length ? dropItemInfo[l] : null;
					c++;
				}
			}
			return offs + appearnum;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(appearnum);
			out.writeByte(breakdown);
			out.writeObject(npc);
			out.writeObject(dropItemInfo);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Both counts are read as unsigned bytes, from 0 to 255.
			appearnum = in.readByte()&0xff;
			breakdown = in.readByte()&0xff;
			npc = (int[])in.readObject();
			dropItemInfo = (ItemInfo[])in.readObject();
		}
	}
	
	/**
	 * Draws num distinct entries from a copy of source, so source is left unchanged. num must not
	 * exceed source.length.
	 */
	public static int[] randomChoose(int[] source, int num, int off) {
		int[] pool = (int[])source.clone();
		int[] chosen = new int[num];
		Random random = new Random(System.currentTimeMillis()+off);
		
		for (int l = 0; l < num; l++) {
			// The modulus shrinks by one each round because the chosen entry is removed. A pool of
			// 4 uses % 4, then % 3.
			int idx = (Math.abs(random.nextInt())/313) % (pool.length-l);
			chosen[l] = pool[idx];
			// Shifts the rest left over the chosen slot, so it cannot be picked again.
			System.arraycopy(pool, idx+1, pool, idx, pool.length-idx-1);
		}
		
		return chosen;
	}
	/**
	 * Same draw as above, seeded only by the current time.
	 */
	public static int[] randomChoose(int[] source, int num) {
		int[] pool = (int[])source.clone();
		int[] chosen = new int[num];
		Random random = new Random(System.currentTimeMillis());
		
		for (int l = 0; l < num; l++) {
			int idx = (Math.abs(random.nextInt())/313) % (pool.length-l);
			chosen[l] = pool[idx];
			System.arraycopy(pool, idx+1, pool, idx, pool.length-idx-1);
		}
		
		return chosen;
	}	
	public static class TimeBonus implements Externalizable {
		public int bonus;
		public int limit;

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(bonus);
			out.writeShort(limit);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Both values are read as unsigned shorts, from 0 to 65535.
			bonus = in.readShort()&0xffff;
			limit = in.readShort()&0xffff;
		}
	}
}
