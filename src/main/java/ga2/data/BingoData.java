/*
 * Holds a bingo game's prize tiers and picks prizes and card draw sequences from them. Each
 * PrizeData tier ends at its own number and starts one past the previous tier's number, found by
 * searching the global GameSetting bingo list. getBingo makes a weighted random pick of a tier and
 * item for a bingo type. BingoCardData builds a 25-cell card's list of drawn numbers so that
 * exactly one chosen line completes, on the final draw. The map helpers count won items as level,
 * then item index, then count, and turn those counts into items or flat arrays.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import raldelin.geom.KMath;
import raldelin.io.Externalizer;

public class BingoData implements Externalizable
{

	public static final int FREE_NONE = 0;
	public static final int FREE_RANDOM1 = 1;
	public static final int FREE_CENTER1 = 2;
	public static final int FREE_RANDOM3 = 3;
	public static final int FREE_CENTER3 = 4;
	public static final int FREE_CENTERLINE = 5;

	public static final int TYPE_OVER_2 = 0;
	public static final int TYPE_OVER_3 = 1;
	public static final int TYPE_OVER_4 = 2;
	public static final int TYPE_OVER_5 = 3;
	
	public PrizeData[] prize;

	public BingoData() {
	}

	public PrizeData prize() {
		return new PrizeData();
	}

	/**
	 * A tier counts for a bingo type only when its end reaches that type's threshold: 2, 3, 4 or 5
	 * for types 0 to 3. Any other type matches no tier.
	 */
	private boolean isValid(int bingotype, PrizeData pd) {
		int end = pd.getEnd();
		switch (bingotype) {
		case TYPE_OVER_2:
			if (end >= 2) {
				return true;
			}
			return false;
		case TYPE_OVER_3:
			if (end >= 3) {
				return true;
			}
			return false;
		case TYPE_OVER_4:
			if (end >= 4) {
				return true;
			}
			return false;
		case TYPE_OVER_5:
			if (end >= 5) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Returns {tier index, item index}. The first pass sums rate[bingotype] over all valid tiers.
	 * The second pass subtracts each rate from the random value until it goes below zero. For
	 * example, with rates 3, 5 and 2 and c = 4, the steps are 4-3=1 and then 1-5=-4, so the second
	 * item is picked. If the picked item is neither getable nor numbered, c stays negative, so the
	 * next valid item that passes the check is taken instead.
	 */
	public int[] getBingo(int bingotype, UserItems items) {
		int sumrate = 0;
		int prizelength = prize.length;
		int[] ret = new int[2];

		for (int i = 0; i < prizelength; i++) {
			if (isValid(bingotype, prize[i])) {
				int itemlength = prize[i].item.length;
				for (int l = 0; l < itemlength; l++) {
					sumrate += prize[i].item[l].rate[bingotype];
				}
			}
		}
		// When sumrate is 0, c is 0 and no subtraction goes negative, so control always reaches
		// the fallback. The fallback needs at least two tiers.
		int c = (int) (Math.random() * sumrate);
		for (int i = 0; i < prizelength; i++) {
			if (isValid(bingotype, prize[i])) {
				int itemlength = prize[i].item.length;
				for (int l = 0; l < itemlength; l++) {
					if ((c -= prize[i].item[l].rate[bingotype]) < 0) {
						UserItems.Item item = getBingoItem(i, l);
						if (items.isGetable(item) || item.hasNumber()) {
							ret[0] = i;
							ret[1] = l;
							return ret;
						}
					}
				}
			}
		}
		// nothing drawn: fall back to the last item of the second-to-last prize
		int itemlength = prize[prizelength - 2].item.length;
		ret[0] = prizelength - 2;
		ret[1] = itemlength - 1;
		return ret;
	}

	public UserItems.Item getBingoItem(int level, int no) {
		if (level < 0 || level >= prize.length || no < 0
				|| no >= prize[level].item.length) {
			return null;
		}
		return prize[level].item[no];
	}

	public PrizeData getPrize(int idx) {
		return (idx < 0 || idx >= prize.length) ? null : prize[idx];
	}

	/**
	 * Uses the first tier whose [start, end] range contains hit. Returns null when no tier's range
	 * contains it.
	 */
	public PrizeData.Item getPrizeItem(int hit, int pid) {
		for (int l = 0; l < prize.length; l++) {
			if (prize[l].getStart() <= hit && prize[l].getEnd() >= hit) {
				return prize[l].getItem(pid);
			}
		}
		return null;
	}

	public boolean sendMail(UserItems items, UserItems.Item item) {
		return !items.isGetable(item);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		prize = (PrizeData[]) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(prize);
	}

	/**
	 * Finds the BingoData that holds d by identity. The first tier starts at its own number, and
	 * each later tier starts one past the previous tier's number. For example, numbers 2, 3 and 5
	 * give the ranges [2,2], [3,3] and [4,5]. Returns -1 when d is in no setting.
	 */
	private static int _start(PrizeData d) {
		BingoData[] bg = GameSetting.getSetting().bingo;
		int l;
		for (l = 0; l < bg.length; l++) {
			PrizeData[] pd = bg[l].prize;
			int k;
			for (k = 0; k < pd.length; k++) {
				if (d == pd[k]) {
					break;
				}
			}
			if (k != pd.length) {
				if (k == 0) {
					return d.number;
				}
				return pd[k - 1].number + 1;
			}
		}
		return -1;
	}

	public static class PrizeData implements Externalizable {

		public static class Item extends UserItems.TerminableItem {

			/**
			 * Holds one weight per bingo type, indexed by the TYPE_OVER_* value in getBingo.
			 */
			public int[] rate;

			public void readExternal(ObjectInput in) throws IOException,
					ClassNotFoundException {
				super.readExternal(in);
				rate = (int[])in.readObject();
			}

			public void writeExternal(ObjectOutput out) throws IOException {
				super.writeExternal(out);
				out.writeObject(rate);
			}
		}
		private final static int PRIZE_MAX = 5;

		public int number;
		public Item[] item;

		public Item item() {
			return new Item();
		}

		public int getStart() {
			return _start(this);
		}

		public int getEnd() {
			return number;
		}

		/**
		 * True only when the range covers more than one hit count, as in the [4,5] tier above.
		 */
		public boolean isRange() {
			return getStart() < number ? true : false;
		}

		public Item getItem(int pid) {
			return (pid < 0 || pid >= item.length) ? null : item[pid];
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// number and the item count are each stored as one unsigned byte, so they read back as
			// 0 to 255.
			this.number = in.readByte() & 0xff;
			int len = in.readByte() & 0xff;
			item = new Item[len];
			for (int l = 0; l < len; l++) {
				item[l] = (Item)in.readObject();
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(number);
			// Only the first PRIZE_MAX items are written, so any extra items are not restored on
			// read.
			int len = Math.min(item.length, PRIZE_MAX);
			out.writeByte(len);
			for (int l = 0; l < len; l++) {
				out.writeObject(item[l]);
			}

		}

	}

	/**
	 * Cells are stored row-major in numbers, so cell l is in row l/5 and column l%5. A value of 0
	 * marks a free cell. Lines are indexed 0-4 for rows, 5-9 for columns, 10 for the main diagonal
	 * and 11 for the anti-diagonal.
	 */
	public static class BingoCardData {

		public int[] numbers;
		public int prizeid;
		public int itemid;
		public int hitnum;
		private int[] electdata;
		private static final int NG = 1;
		private static final int HIT = 2;
		private static final int LAST = 3;
		private static int[][] pattern;

		public BingoCardData(int[] _numbers, int _pid, int _iid) {

			this.numbers = _numbers;
			this.prizeid = _pid;
			this.itemid = _iid;
			// hitnum is the tier start plus a random offset from KMath.rndi(amp + 1). When start
			// equals end, hitnum is exactly that value.
			PrizeData pd = GameSetting.getSetting().getBingo(TYPE_OVER_2)
					.getPrize(_pid);
			int amp = pd.getEnd() - pd.getStart();
			this.hitnum = pd.getStart() + (amp > 0 ? KMath.rndi(amp + 1) : 0);
		}

		/**
		 * Counts free cells in each of the 12 lines and returns the fewest numbered cells left in
		 * any line, capped at 5. For example, with only the centre cell free, row 2 needs 4 draws.
		 */
		public int getMinHit() {
			int[] line = new int[12];
			for (int l = 0; l < numbers.length; l++) {
				if (numbers[l] <= 0) {
					line[l / 5]++;
					line[l % 5 + 5]++;
					if (l % 6 == 0) {
						line[10]++;
					}
					if (l > 0 && l <= 20 && l % 4 == 0) {
						line[11]++;
					}
				}
			}
			int min = 5;
			for (int l = 0; l < line.length; l++) {
				min = Math.min(min, 5 - line[l]);
			}
			return min;
		}

		public int[] getElectData() {
			if (electdata == null) {
				electdata = generateElectData();
			}
			return electdata;
		}

		/**
		 * Each of the 10 patterns has exactly one cell in every row, every column and both
		 * diagonals. So every line crosses the chosen pattern in exactly one cell, and no line
		 * other than the selected one can be completed.
		 */
		private int[][] getPattern() {
			if (pattern == null) {
				int[][] _pattern = new int[10][];
				_pattern[0] = new int[] { 1, 9, 12, 15, 23 };
				_pattern[1] = new int[] { 3, 5, 12, 19, 21 };
				_pattern[2] = new int[] { 2, 9, 11, 18, 20 };
				_pattern[3] = new int[] { 0, 8, 11, 19, 22 };
				_pattern[4] = new int[] { 1, 8, 10, 17, 24 };
				_pattern[5] = new int[] { 4, 7, 10, 18, 21 };
				_pattern[6] = new int[] { 4, 6, 13, 15, 22 };
				_pattern[7] = new int[] { 2, 5, 13, 16, 24 };
				_pattern[8] = new int[] { 0, 7, 14, 16, 23 };
				_pattern[9] = new int[] { 3, 6, 14, 17, 20 };
				pattern = _pattern;
			}
			return pattern;
		}

		private int[] selectPattern() {
			int[][] pat = getPattern();
			ArrayList candidates = new ArrayList();
			for (int l = 0; l < pat.length; l++) {
				int k;
				for (k = 0; k < pat[l].length; k++) {
					if (numbers[pat[l][k]] == 0) {
						break;
					}
				}
				// The pattern's cells are the ones never drawn, so a pattern qualifies only when
				// none of its five cells is a free cell (0). If none qualifies, an exception is
				// thrown.
				if (k == pat[l].length) {
					candidates.add(l);
				}
			}
			if (candidates.size() > 0) {
				int idx = ((Integer)candidates.get(KMath.rndi(candidates.size())))
						.intValue();
				int[] ret = new int[25];
				for (int l = 0; l < pat[idx].length; l++) {
					ret[pat[idx][l]] = NG;
				}
				return ret;
			}
			throw new IllegalStateException("pattern not found.....");
		}

		/**
		 * A line can be picked only if its numbered cells fit within hitnum draws. It is added 6
		 * minus its numbered-cell count times, so lines with more free cells are weighted more
		 * heavily. For example, 4 numbered cells give 2 entries and 5 give 1. The first counter
		 * walks row l and the second walks column l.
		 */
		private int selectLine() {
			ArrayList candidates = new ArrayList();
			for (int l = 0; l < 5; l++) {
				int col = 0;
				int row = 0;
				for (int k = 0; k < 5; k++) {
					if (numbers[l * 5 + k] > 0) {
						col++;
					}
					if (numbers[k * 5 + l] > 0) {
						row++;
					}
				}
				if (col <= hitnum) {
					for (int k = 0; k < 6 - col; k++) {
						candidates.add(l);
					}
				}
				if (row <= hitnum) {
					for (int k = 0; k < 6 - row; k++) {
						candidates.add(5 + l);
					}
				}
			}
			// left to right down
			int ltrd = 0;
			int ldrt = 0;
			for (int l = 0; l < 5; l++) {
				if (numbers[l * 6] > 0) {
					ltrd++;
				}
				if (numbers[4 + l * 4] > 0) {
					ldrt++;
				}
			}
			if (ltrd <= hitnum) {
				for (int k = 0; k < 6 - ltrd; k++) {
					candidates.add(10);
				}
			}
			if (ldrt <= hitnum) {
				for (int k = 0; k < 6 - ldrt; k++) {
					candidates.add(11);
				}
			}
			if (candidates.size() > 0) {
				return ((Integer)candidates.get(KMath.rndi(candidates.size())))
						.intValue();
			}
			throw new IllegalStateException("line not found.....");
		}

		private int[] getLineData(int line) {
			int[] ret = new int[5];
			for (int l = 0; l < ret.length; l++) {
				ret[l] = line < 5 ? line * 5 + l
						: line < 10 ? l * 5 + (line - 5) : line == 10 ? l * 6
								: 4 + l * 4;
			}
			return ret;
		}

		/**
		 * Cells of the line become HIT, except the one cell it shares with the pattern, which
		 * becomes LAST. Given the pattern layout, each merge makes exactly one LAST cell.
		 */
		private void merge(int[] pat, int line) {
			int[] ld = getLineData(line);
			for (int l = 0; l < ld.length; l++) {
				pat[ld[l]] = pat[ld[l]] == NG ? LAST : HIT;
			}
		}

		/**
		 * A Fisher-Yates shuffle of the first len entries only.
		 */
		private void shuffle(int[] data, int len) {
			for (int l = len - 1; l > 0; l--) {
				int p = KMath.rndi(l + 1);
				int t = data[p];
				data[p] = data[l];
				data[l] = t;
			}
		}

		/**
		 * Removes pattern and line numbers from the pool of 1 to 75, so card numbers must be in
		 * that range. HIT numbers fill elect from index hitnum-2 downward, and the LAST number
		 * goes at hitnum-1. The front slots are filled from the shuffled pool. For example, with
		 * hitnum 5 and a line of 4 numbered cells, there are 3 HITs at indices 3, 2 and 1, one
		 * filler at index 0, and LAST at index 4. Shuffling only the first hitnum-1 entries keeps
		 * LAST as the final draw.
		 */
		private int[] generateElectData() {
			int[] pat = selectPattern();
			merge(pat, selectLine());
			int[] d = new int[75];
			for (int l = 0; l < d.length; l++) {
				d[l] = l + 1;
			}
			int[] elect = new int[hitnum];
			int hit = 0;
			for (int l = 0; l < pat.length; l++) {
				switch (pat[l]) {
				case NG:
					if (numbers[l] > 0) {
						d[numbers[l] - 1] = -1;
					}
					break;
				case HIT:
					if (numbers[l] > 0) {
						hit++;
						d[numbers[l] - 1] = -1;
						elect[hitnum - (hit + 1)] = numbers[l];
					}
					break;
				case LAST:
					d[numbers[l] - 1] = -1;
					elect[hitnum - 1] = numbers[l];
					break;
				}
			}
			shuffle(d, d.length);
			for (int l = 0, cnt = 0; cnt < hitnum - (hit + 1) && l < d.length; l++) {
				if (d[l] > 0) {
					elect[cnt++] = d[l];
				}
			}
			shuffle(elect, hitnum - 1);
			return elect;
		}

	}

	/**
	 * Returns every r-element sub-list, keeping list order. For example, [a,b,c] with r = 2 gives
	 * [a,b], [a,c] and [b,c]: a is prepended to each 1-combination of [b,c], then the
	 * 2-combinations of [b,c] are appended. When r is 0 or larger than the list, the result is a
	 * single empty list.
	 */
	private static ArrayList combination(ArrayList list, int r) {
		if (r == 0 || r > list.size()) {
			ArrayList tmp = new ArrayList();
			tmp.add(new ArrayList());
			return tmp;
		}
		if (r == 1) {
			ArrayList a = new ArrayList();
			for (int l = 0; l < list.size(); l++) {
				ArrayList tmp = new ArrayList();
				tmp.add(list.get(l));
				a.add(tmp);
			}
			return a;
		}
		if (r == list.size()) {
			ArrayList tmp = new ArrayList();
			tmp.add(list);
			return tmp;
		}
		ArrayList tmp = new ArrayList(list);
		Object o = tmp.remove(0);
		ArrayList ret = new ArrayList(combination(tmp, r - 1));
		for (int l = 0; l < ret.size(); l++) {
			((ArrayList)ret.get(l)).add(0, o);
		}
		ret.addAll(combination(tmp, r));
		return ret;
	}

	/**
	 * Increments the count at map[item[0]][item[1]], starting at 1 for a new pair.
	 */
	public HashMap addMap(HashMap map, int[] item) {
		Object o = map.get(item[0]);
		if (o == null) {
			HashMap m = new HashMap();
			m.put(item[1], 1);
			map.put(item[0], m);
		} else {
			HashMap m = (HashMap)o;
			if (m.get(item[1]) == null) {
				m.put(item[1], 1);
			} else {
				m.put(item[1], ((Integer)m.get(item[1])).intValue() + 1);
			}
			map.put(item[0], m);
		}
		return map;
	}

	/**
	 * Makes one item per (level, item index) pair, copied from the prize item, with num multiplied
	 * by the pair's count. Order follows HashMap iteration.
	 */
	public UserItems.Item[] getItem(HashMap m) {
		ArrayList a = new ArrayList();
		Iterator ite = m.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry e = (Map.Entry)ite.next();
			int[] list = getList((HashMap)e.getValue());
			for (int i = 0; i < list.length; i += 2) {
				UserItems.Item item = new UserItems.Item(getBingoItem(
						((Integer)e.getKey()).intValue(), list[i]));
				item.num *= list[i + 1];
				a.add(item);
			}
		}
		return (UserItems.Item[])a.toArray(new UserItems.Item[a.size()]);
	}

	/**
	 * Flattens the map into alternating key, count entries.
	 */
	int[] getList(HashMap m) {
		Iterator ite = m.entrySet().iterator();
		ArrayList a = new ArrayList();
		while (ite.hasNext()) {
			Map.Entry e = (Map.Entry)ite.next();
			a.add((Integer)e.getKey());
			a.add((Integer)e.getValue());
		}
		Integer[] boxed = (Integer[])a.toArray(new Integer[a.size()]);
		int[] values = new int[boxed.length];
		for (int n = 0; n < boxed.length; n++) {
			values[n] = boxed[n];
		}
		return values;
	}

	/**
	 * Produces triples of level, item index and count for each stored pair.
	 */
	public int[] getItemList(HashMap m) {
		ArrayList a = new ArrayList();
		Iterator ite = m.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry e = (Map.Entry)ite.next();
			int[] list = getList((HashMap)e.getValue());
			for (int i = 0; i < list.length; i += 2) {
				a.add((Integer)e.getKey());
				a.add(list[i]);
				a.add(list[i + 1]);
			}
		}
		Integer[] boxed = (Integer[])a.toArray(new Integer[a.size()]);
		int[] values = new int[boxed.length];
		for (int n = 0; n < boxed.length; n++) {
			values[n] = boxed[n];
		}
		return values;
	}

	public static void main(String[] args) {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		GameSetting.initSetting(new File("bin/gs.kxr"));
		BingoData data = GameSetting.getSetting().bingo[TYPE_OVER_2];
		UserItems items = new UserItems();
		for (int t = 0; t < 4; t++) {
			// The table is 10 rows by 5 columns, so it holds up to 10 tiers and up to PRIZE_MAX
			// items per tier.
			int[][] ret = { new int[5], new int[5], new int[5], new int[5],
					new int[5], new int[5], new int[5], new int[5],
					new int[5], new int[5], };
			for (int l = 0; l < 100000; l++) {
				int[] g = data.getBingo(t, items);
				ret[g[0]][g[1]]++;
			}
			System.out.println("--- TYPE " + t + " -------------");
			for (int l = 0; l < ret.length; l++) {
				System.out.print("line" + l + " : ");
				for (int k = 0; k < ret[l].length; k++) {
					System.out.print(String.format("%4d ", ret[l][k]));
				}
				System.out.println();
			}
		}

	}
}
