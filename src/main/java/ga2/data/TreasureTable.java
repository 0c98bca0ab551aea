/*
 * Ranks play results and draws random reward items from per-rank lists. Static methods turn
 * scores, dogfight ratios, key counts, buster counts and clear times into either a RANK_ value or
 * an EP_ result code. A draw first filters one row of items through getList, which checks
 * GameSetting for private materials and an optional kind. getTreasure then makes a weighted random
 * pick, and the pick is copied into a UserItems.Item that is returned only when getAmpedItem
 * resolves it. The table and its entries persist through Externalizable, so the write order is the
 * stored format.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class TreasureTable implements Externalizable {

	/**
	 * RANK_ values index the rows of items, and RANK_NUM is the row count of a newly built table.
	 */
	public static final int RANK_C = 0;
	public static final int RANK_B = 1;
	public static final int RANK_A = 2;
	public static final int RANK_S = 3;
	public static final int RANK_NUM = 4;

	/**
	 * EP_CLEAR and EP_CLEAR_C share the value 1. EP_FAILED_C to EP_FAILED_S (5 to 8) also serve as
	 * row numbers in getAccsCoreTreasures.
	 */
	public static final int EP_FAILED = 0; // 失败
	public static final int EP_CLEAR = 1;
	public static final int EP_CLEAR_C = 1;
	public static final int EP_CLEAR_B = 2;
	public static final int EP_CLEAR_A = 3;
	public static final int EP_CLEAR_S = 4;
	public static final int EP_FAILED_C = 5; // 失败C
	public static final int EP_FAILED_B = 6; // 失败B
	public static final int EP_FAILED_A = 7; // 失败A
	public static final int EP_FAILED_S = 8; // 失败S

	  /**
	   * Inclusive lower bounds are checked from the top down: 1399 gives RANK_B, 1400 gives
	   * RANK_A, and any negative score gives RANK_C.
	   */
	  public static int getPlayRank(int score) {
		int rank = RANK_C;
		if (score >= 2000) {
			rank = RANK_S;
		} else if (score >= 1400) {
			rank = RANK_A;
		} else if (score >= 700) {
			rank = RANK_B;
		} else {
			rank = RANK_C;
		}
		return rank;
	}

	/**
	 * Returns a score inside each band of getPlayRank, so RANK_A gives 1700, which getPlayRank
	 * maps back to RANK_A. A rank outside 0 to 3 gives 0.
	 */
	public static int getReferenceScore(int rank) {
		int score = 0;
		switch (rank) {
		case RANK_C:
			score = 350;
			break;
		case RANK_B:
			score = 1050;
			break;
		case RANK_A:
			score = 1700;
			break;
		case RANK_S:
			score = 2500;
			break;
		}
		return score;
	}

	/**
	 * Converts a ratio to a rank and then to that rank's reference score, with lower cut-offs for
	 * team play. For per 0.5, team gives RANK_S and 2500, while solo gives RANK_B and 1050.
	 */
	public static int getDogfightRankScore(float per, boolean team) {
		int rankscore;
		
		int rank = RANK_C;
		if (team) {
			if (per >= 0.5)
				rank = RANK_S;
			else if (per >= 0.375)
				rank = RANK_A;
			else if (per >= 0.2)
				rank = RANK_B;
		} else {
			if (per >= 1)
				rank = RANK_S;
			else if (per >= .75)
				rank = RANK_A;
			else if (per >= .4)
				rank = RANK_B;
		}
		rankscore = getReferenceScore(rank);
		return rankscore;
	}

	/**
	 * Uses strict bounds and never returns EP_FAILED: 30 keys give EP_CLEAR_A, 31 give EP_CLEAR_S,
	 * and 5 or fewer give EP_CLEAR_C.
	 */
	public static int getKeyRank(int pickedKey) {
		int rank;
		if (pickedKey > 30) {
			rank = EP_CLEAR_S;
		} else if (pickedKey > 25) {
			rank = EP_CLEAR_A;
		} else if (pickedKey > 20) {
			rank = EP_CLEAR_A;
		} else if (pickedKey > 15) {
			rank = EP_CLEAR_B;
		} else if (pickedKey > 10) {
			rank = EP_CLEAR_B;
		} else if (pickedKey > 5) {
			rank = EP_CLEAR_C;
		} else {
			rank = EP_CLEAR_C;
		}
		return rank;
	}

	/**
	 * Rule type 0 grades the buster count with strict bounds and stays EP_FAILED at 20 or fewer,
	 * so 21 gives EP_CLEAR_C. Rule type 1 grades the score with inclusive bounds and never fails.
	 * Any other rule type returns EP_FAILED.
	 */
	public static int getBusterRank(int ruletype, int score, int buster) {
		int rank = EP_FAILED;
		switch (ruletype) {
		case 0:
			if (buster > 500) {
				rank = EP_CLEAR_S;
			} else if (buster > 100) {
				rank = EP_CLEAR_A;
			} else if (buster > 50) {
				rank = EP_CLEAR_B;
			} else if (buster > 20) {
				rank = EP_CLEAR_C;
			}
			break;
		case 1:
			if (score >= 5000) {
				rank = EP_CLEAR_S;
			} else if (score >= 3000) {
				rank = EP_CLEAR_A;
			} else if (score >= 1500) {
				rank = EP_CLEAR_B;
			} else {
				rank = EP_CLEAR_C;
			}
			break;
		}
		return rank;
	}

	/**
	 * Fewer seconds rank higher, and the bounds are inclusive: 240 gives S, 241 gives A, and
	 * anything over 600 gives C.
	 */
	public static int getTimeAttackRank(int sec, boolean cleared) {
		if (!cleared) {
			return EP_FAILED;
		} else if (sec <= 240) {
			return EP_CLEAR_S;
		} else if (sec <= 420) {
			return EP_CLEAR_A;
		} else if (sec <= 600) {
			return EP_CLEAR_B;
		} else {
			return EP_CLEAR_C;
		}
	}

	/**
	 * Never fails: 999 gives EP_CLEAR_C and 1000 gives EP_CLEAR_B.
	 */
	public static int getDefenseRank(int score) {
		int rank = EP_CLEAR_C;
		if (score >= 2200) {
			rank = EP_CLEAR_S;
		} else if (score >= 1800) {
			rank = EP_CLEAR_A;
		} else if (score >= 1000) {
			rank = EP_CLEAR_B;
		} else {
			rank = EP_CLEAR_C;
		}
		return rank;
	}

	/**
	 * A row may be null. readExternal replaces the whole array, so its length can differ from
	 * RANK_NUM.
	 */
	public Item[][] items = new Item[RANK_NUM][];

	/**
	 * A kind of -1 means no kind filter.
	 */
	public UserItems.Item getTreasureItem(int score) {
		return getTreasureItem_(getPlayRank(score), -1);
	}

	public UserItems.Item getTreasureItem(int score, int kind) {
		return getTreasureItem_(getPlayRank(score), kind);
	}

	public UserItems.Item getTreasureItem_(int rank, int kind) {
		Item i = getTreasure(getList(rank, kind));
		if (i == null)
			return null;
		UserItems.Item item = new UserItems.Item();
		item.kind = (byte) i.kind;
		item.id = i.id;
		item.num = (short) i.num;
		// Uses the same gettype as getRareItem; getAccsCoreTreasure leaves gettype unset.
		item.gettype = 2;
		item.gettime = System.currentTimeMillis();
		// A pick that getAmpedItem cannot resolve gives null, with no second draw.
		if (item.getAmpedItem() == null)
			return null;
		return item;
	}

	/**
	 * An out-of-range rank gives null. With a negative setting version and no kind filter, the
	 * stored row itself is returned, so it can be null or hold null slots and callers share it.
	 * Otherwise a new filtered array is built, which is empty when the row is null.
	 */
	public Item[] getList(int rank, int kind) {
		if (rank < 0 || rank >= items.length)
			return null;
		GameSetting setting = GameSetting.getSetting();
		if (setting.version < 0 && kind < 0) {
			return items[rank];
		} else {
			Item[] t = items[rank];
			// skip empty slots and private materials
			ArrayList list = new ArrayList();
			for (int j = 0; t != null && j < t.length; j++) {
				// Only kind 12 entries are looked up as materials.
				if (t[j] != null && t[j].kind == 12
						&& setting.getMaterial(t[j].id).isPrivately())
					continue;
				if (t[j] != null && (kind < 0 || t[j].kind == kind)) {
					list.add(t[j]);
				}
			}
			return (Item[]) list.toArray(new Item[list.size()]);
		}
	}

	/**
	 * In the private overload, Item.equals compares each entry's rate with itself, so rate never
	 * blocks a match.
	 */
	public static boolean contain(ArrayList items, UserItems.Item i) {
		return contain(items, i.kind, i.id, i.num);
	}

	/**
	 * Passes num -1, so any count matches.
	 */
	public static boolean contain(ArrayList items, int kind, int id) {
		return contain(items, kind, id, -1);
	}

	/**
	 * Scans from the end and returns false for a null list. Every element must be a
	 * TreasureTable.Item, or the cast throws.
	 */
	private static boolean contain(ArrayList items, int kind, int id, int num) {
		if (items == null)
			return false;
		for (int j = items.size() - 1; j >= 0; j--) {
			Item t = (Item) items.get(j);
			if (t.equals(kind, id, num)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A miss in every row is logged once per row by the four-argument isValid.
	 */
	public boolean isValid(UserItems.Item i) {
		for (int r = 0; r < items.length; r++) {
			if (isValid(r, i.kind, i.id, i.num)) {
				return true;
			}
		}
		return false;
	}

	public boolean isValid(int rank, UserItems.Item i) {
		return isValid(rank, i.kind, i.id, i.num);
	}

	/**
	 * A private kind and id is rejected before any search. A match needs the exact num, and a
	 * failed search is logged through setting.println.
	 */
	public boolean isValid(int rank, int kind, int id, int num) {
		GameSetting setting = GameSetting.getSetting();
		if (setting.isPrivately(kind, id))
			return false;
		Item[] list = getList(rank, -1);
		for (int i = 0; i < list.length; i++) {
			if (list[i].kind == kind && list[i].id == id && list[i].num == num)
				return true;
		}
		setting.println("!isValid rank:" + rank + ", kind:" + kind + ", id:"
				+ id + ", num:" + num);
		return false;
	}

	/**
	 * Rates are relative weights. With all rates zero the loop picks nothing and the last entry is
	 * returned; the last return covers a loop that ends without a pick.
	 */
	private Item getTreasure(Item[] list) {
		if (list == null || list.length == 0) {
			return null;
		}
		// With rates 3 and 1, sumrate is 4 and roll falls in 0 to 3. A roll of 2 gives 2 - 3 = -1
		// and picks the first entry. A roll of 3 gives 0, then -1, and picks the second. The odds
		// are 3 in 4 and 1 in 4.
		int sumrate = 0;
		for (int j = 0; j < list.length; j++) {
			sumrate += list[j].rate;
		}
		int roll = (int) (Math.random() * sumrate);
		for (int j = 0; j < list.length; j++) {
			if ((roll -= list[j].rate) < 0) {
				return list[j];
			}
		}
		return list[list.length - 1];
	}

	/**
	 * Returns the first entry with rate 5 or less that getAmpedItem resolves, skipping any that
	 * fail, or null if none qualifies.
	 */
	public UserItems.Item getRareItem(int rank) {
		Item[] list = getList(rank, -1);
		if (list == null || list.length == 0) {
			return null;
		}
		UserItems.Item rare = null;
		for (int i = 0; i < list.length; i++) {
			// A rate of 5 or less counts as rare, the same cut-off that isRare uses.
			if (list[i].rate <= 5) {
				rare = new UserItems.Item();
				rare.kind = (byte) list[i].kind;
				rare.id = list[i].id;
				rare.num = (short) list[i].num;
				rare.gettype = 2;
				rare.gettime = System.currentTimeMillis();
				if (rare.getAmpedItem() != null)
					break;
				else
					rare = null;
			}
		}
		return rare;
	}

	/**
	 * Filters by the item's kind; the first entry with the same id and num decides, and later
	 * duplicates are ignored.
	 */
	public boolean isRare(int rank, UserItems.Item item) {
		Item[] list = getList(rank, item.kind);
		if (list == null || list.length == 0) {
			return false;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].id == item.id && list[i].num == item.num) {
				return list[i].rate <= 5;
			}
		}
		return false;
	}

	/**
	 * Reweights copies of the row. Entries that are not alchemy materials get rate × 100, and kind
	 * 12 materials with alchemy get rate × corerate, doubled when lithograph is set. For two base
	 * rates of 10 and corerate 50, the result is 1000 against 500, or 1000 against 1000 with
	 * lithograph.
	 */
	private UserItems.Item getAccsCoreTreasure(int rank, int kind, boolean lithograph, int corerate) {
		Item[] list = getList(rank, kind);
		GameSetting setting = GameSetting.getSetting();
		Item[] tmp = new Item[list.length];
		for (int j = 0; j < tmp.length; j++) {
			// Cloning keeps the stored entries' rates unchanged.
			tmp[j] = (Item) list[j].clone();
			if (tmp[j].kind != 12 || setting.getMaterial(tmp[j].id).alchemy == null) {
				tmp[j].rate *= 100;
			} else {
				if (lithograph) tmp[j].rate *= 2;
				tmp[j].rate *= corerate;
			}
		}
		Item i = getTreasure(tmp);
		if (i == null)
			return null;
		UserItems.Item item = new UserItems.Item();
		item.kind = (byte) i.kind;
		item.id = i.id;
		// getAmpedItem is checked before num is copied, and gettype stays unset here.
		if (item.getAmpedItem() == null)
			return null;
		item.num = (short) i.num;
		item.gettime = System.currentTimeMillis();
		return item;
	}

	/**
	 * Cleared runs draw from rows 1 to 3 and failed runs from rows 5 to 8. The n-th draw of a
	 * group doubles core weights when pickedKey is at least n. For example, a clear with bossnum 5
	 * and pickedKey 3 makes four draws, the first three doubled. Null draws stay in the array, and
	 * null is returned when nothing is added, such as a clear with bossnum below 2.
	 */
	public UserItems.Item[] getAccsCoreTreasures(GuardianReward reward, int corerate) {
		ArrayList treasures = new ArrayList();
		if (reward.clear) {
			if (reward.bossnum >= 2) {
				treasures.add(getAccsCoreTreasure(1, -1, reward.pickedKey >= 1, corerate));
				treasures.add(getAccsCoreTreasure(1, -1, reward.pickedKey >= 2, corerate));
			}
			if (reward.bossnum >= 5) {
				treasures.add(getAccsCoreTreasure(2, -1, reward.pickedKey >= 3, corerate));
				treasures.add(getAccsCoreTreasure(2, -1, reward.pickedKey >= 4, corerate));
			}
			if (reward.bossnum == 6) {
				treasures.add(getAccsCoreTreasure(3, -1, reward.pickedKey >= 5, corerate));
			}
		} else {
			if (reward.bossnum >= 1) treasures.add(getAccsCoreTreasure(5, -1, reward.pickedKey >= 1, corerate));
			if (reward.bossnum >= 2) treasures.add(getAccsCoreTreasure(6, -1, reward.pickedKey >= 2, corerate));
			if (reward.bossnum >= 3) treasures.add(getAccsCoreTreasure(7, -1, reward.pickedKey >= 3, corerate));
			if (reward.bossnum >= 5) treasures.add(getAccsCoreTreasure(8, -1, reward.pickedKey >= 4, corerate));
		}
		if (treasures.size() > 0) {
			return (UserItems.Item[]) treasures.toArray(new UserItems.Item[treasures.size()]);
		}
		return null;
	}
	/**
	 * Counts the draws that getAccsCoreTreasures makes, without rolling: a clear with bossnum 6
	 * gives 5, and a failure with bossnum 4 gives 3.
	 */
	public static int getAccsCoreTreasuresNum(GuardianReward reward) {
		int num = 0;
		if (reward.clear) {
			if (reward.bossnum >= 2) {
				num += 2;
			}
			if (reward.bossnum >= 5) {
				num += 2;
			}
			if (reward.bossnum == 6) {
				num += 1;
			}
		} else {
			if (reward.bossnum >= 1) num ++;
			if (reward.bossnum >= 2) num ++;
			if (reward.bossnum >= 3) num ++;
			if (reward.bossnum >= 5) num ++;
		}
		return num;
	}
	/**
	 * Maps a draw index, in getAccsCoreTreasures order, to its row. For a clear, 0–1 give 1, 2–3
	 * give 2, and 4 gives 3; for a failure, 0–3 give 5–8. Other indexes give 0.
	 */
	public static int getAccsCoreTreasureRank(GuardianReward reward, int idx) {
		int rank = 0;
		if (reward.clear) {
			if (idx < 2) {
				rank = 1;
			} else if (idx < 4) {
				rank = 2;
			} else if (idx == 4) {
				rank = 3;
			}
		} else {
			if (idx == 0) {
				rank = EP_FAILED_C;
			} else if (idx == 1) {
				rank = EP_FAILED_B;
			} else if (idx == 2) {
				rank = EP_FAILED_A;
			} else if (idx == 3) {
				rank = EP_FAILED_S;
			}
		}
		return rank;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(items);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		items = (Item[][]) in.readObject();
	}


	public Item weapon() {
		return new Item(7);
	}

	public Item material() {
		return new Item(12);
	}

	public Item furniture() {
		return new Item(13);
	}

	public Item furniture(int id, int num, float rate) {
		Item i = new Item(13);
		return i;
	}

	public Item material(int id, int num, float rate) {
		Item i = new Item(12);
		return i;
	}

	public Item event() {
		return new Item(15);
	}

	public Item gamemoney() {
		return new Item(22);
	}

	/**
	 * kind and id identify the reward, num is the amount granted, and rate is its relative draw
	 * weight.
	 */
	public static class Item implements Externalizable, Cloneable {
		public int kind;
		public int id;
		public int num;
		public int rate;

		public Item() {
		}

		public Item(int k) {
			kind = k;
		}

		public Item(int k, int i) {
			this(k);
			id = i;
		}

		public Item(int k, int i, int n) {
			this(k, i);
			this.num = n;
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * An otherNum of -1 matches any num.
		 */
		boolean equals(int otherKind, int otherId, int otherNum, int otherRate) {
			if (kind != otherKind) {
				return false;
			}
			if (id != otherId) {
				return false;
			}
			if (otherNum != -1 && num != otherNum) {
				return false;
			}
			if (rate != otherRate) {
				return false;
			}
			return true;
		}

		public boolean equals(int otherKind, int otherId, int otherNum) {
			return equals(otherKind, otherId, otherNum, rate);
		}

		/**
		 * kind and num take one byte each and id two bytes, so on reading id comes back as 0 to
		 * 65535 while kind and num come back signed, in -128 to 127.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(kind);
			out.writeShort(id);
			out.writeByte(num);
			out.writeInt(rate);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			kind = in.readByte();
			id = in.readShort() & 0xFFFF;
			num = in.readByte();
			rate = in.readInt();
		}
	}

}
