/*
 * Holds one configured guardian treasure rule and tracks each user's progress toward its drops.
 * The instance getTreasure reads a per-user row from UserItems param slot 16 with the layout drop
 * count, day stamp, remaining score. It subtracts the earned score and, once the remaining score
 * reaches zero, grants items. Items are picked first from the DropData tier matching the rank and
 * drop count, then from a weighted RandomDropItems group, then from the default dropitem. The
 * nested types and fields are serialized through Externalizable, so write and read order must stay
 * identical.
 */
package ga2.data;

import ga2.data.UserItems.TerminableItem;
import ga2.setting.GameSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.scp.KScript;
import raldelin.util.ServerTime;

public class RandomGuardianTreasure implements java.io.Externalizable
{
	/**
	 * A negative value disables the cap; otherwise drops stop once the stored drop count reaches
	 * this value.
	 */
	public byte getmaxnum;
	/**
	 * resettime is parsed as "H:MM"-style text, so it must contain a colon; empty sDay or eDay
	 * means no date limit.
	 */
	public String resettime="",sDay="",eDay="";
	public PharmingData pharmingdata;
	public DropData[] dropdata;
	public TerminableItem[] dropitem;
	public RandomDropItems[] rnddropitem;
	public int questid = -1;

	/**
	 * Returns null when the cap is reached or no tier matches the rank. Otherwise tier-specific
	 * items for this drop count win, then the random group at ridx, then the default items.
	 */
	public TerminableItem[] getTreasure(int rank, int getnum, int ridx) {
		if (getmaxnum >= 0 && getnum >= getmaxnum) return null;
		int idx = getDropDataIndex(rank);
		if (idx == -1) return null;
		DropNum data = dropdata[idx].getDropNum(getnum);
		if (data!=null && data.dropitem != null) return data.dropitem;

		TerminableItem[] ritems = getRandomDropItems(ridx);
		if(ritems != null)return ritems;
		return dropitem;
	}

	/**
	 * Returns null for an out-of-range index, including -1, or an empty group, so the caller falls
	 * back to the default items.
	 */
	private TerminableItem[] getRandomDropItems(int idx) {
		if(rnddropitem == null || rnddropitem.length <= 0)return null;
		if(idx < 0 || idx >= rnddropitem.length)return null;
		if(rnddropitem[idx].getItems() == null || rnddropitem[idx].getItems().length <= 0)return null;
		return rnddropitem[idx].getItems();
	}
	/**
	 * Weighted pick: with rates 30 and 70, perSum is 100. A draw of 45 passes index 0, whose
	 * running sum of 30 is not above 45, and selects index 1 at 100. Returns -1 when no groups
	 * exist or no running sum exceeds the draw.
	 */
	private int getRandomDropItemsIdx() {
		if(rnddropitem == null || rnddropitem.length <= 0)return -1;
		int ret = -1;
		int perSum = 0;
		for (int i=0; i<rnddropitem.length; i++) {
			perSum += rnddropitem[i].rate;
		}
		int rnd = (int)KScript.rndf(perSum);
		int sum = 0;
		for (int i=0; i<rnddropitem.length; i++) {
			sum += rnddropitem[i].rate;
			if (sum > rnd) {
				ret = i;
				break;
			}
		}
		return ret;

	}
	/**
	 * Entries with a null scorerank act as a fallback, and the last such entry is kept. An entry
	 * whose inclusive [min,max] range holds the rank wins immediately. Rank 5 against [1,10]
	 * selects that entry.
	 */
	public int getDropDataIndex(int rank) {
		int idx = -1;
		for (int i=0; i<dropdata.length; i++) {
			if (dropdata[i].scorerank == null) {
				idx = i;
			} else if (rank >= dropdata[i].scorerank[0] && rank <= dropdata[i].scorerank[1]) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	/**
	 * Reset text such as "05:30" becomes 530 and is compared with h*100+m. At 6:15, 615 >= 530, so
	 * the reset has passed.
	 */
	private boolean isResetTime(int h, int m) {
		int time = Integer.parseInt(resettime.substring(0,resettime.indexOf(":"))+resettime.substring(resettime.indexOf(":")+1));
		int time2 = h*100+m;
		if (time <= time2)
		{
			return true;
		}
		return false;
	}
    /**
     * The array is sized to cover every configured treasure, or at least tid+1 rows. Only row tid
     * is filled, and every other row is left as zeros.
     */
    private int[][] initParam(int tid, int id, int day, int score) {
		int len = GameSetting.getSetting().getRandomGuardianTreasure().length;
		if (tid+1 > len) len = tid+1;
		int[][] prm = new int[len][3];
		prm[tid][0] = id;
		prm[tid][1] = day;
		prm[tid][2] = score;
		return prm;
    }
	/**
	 * Slot 16 may hold nothing, an int[][] with one row per treasure, or a single int[] that is
	 * treated as row 0.
	 */
	private int[][] getParam(UserItems items, int rank, int day, int tid) {
		Object o = items.getParam(16);
		int[][] prm = null;
		if (o == null) {
			prm = initParam(tid,0,day,getScore(rank, 0));
		} else {
			if (o instanceof int[][]) {
				int[][] iaa = (int[][])o;
				// Existing rows are copied over the fresh array; row tid lies beyond them, so it
				// keeps its new initial values.
				if (tid >= iaa.length) {
					prm = initParam(tid,0,day,getScore(rank, 0));
					System.arraycopy(iaa, 0, prm, 0, iaa.length);
				} else {
					// When the remaining score exceeds the current tier's maximum, for example
					// after a rank change, only the score is redrawn. The count and day are kept.
					if (isOutOfRange(rank, iaa[tid][0], iaa[tid][2])) {
						int dnum = iaa[tid][0];
						int d = iaa[tid][1];
						iaa[tid] = new int[]{dnum, d, getScore(rank, dnum)};
					}
					prm = iaa;
				}
			} else {
				prm = initParam(tid,0,day,getScore(rank, 0));
				int[] ia = (int[])o;
				prm[0] = ia;
				if (isOutOfRange(rank, prm[tid][0], prm[tid][2])) {
					int dnum = prm[tid][0];
					int d = prm[tid][1];
					prm[tid] = new int[]{dnum, d, getScore(rank, dnum)};
				}
			}
		}
		return prm;
	}
	/**
	 * Returns false when no tier or DropNum applies, so a missing config never forces a redraw.
	 */
	private boolean isOutOfRange(int rank, int dropnum, int playnum) {
		int idx = getDropDataIndex(rank);
		if (idx == -1) return false;
		DropNum data = dropdata[idx].getDropNum(dropnum);
		if (data == null) return false;
		if (playnum > data.playnum[1]) return true;
		return false;
	}
	/**
	 * Draws a play score from the tier's playnum pair as num[0] plus KScript.rndi of the span.
	 * With no matching tier, the score is fixed at 1000.
	 */
	public int getScore(int rank, int dropnum) {
		int[] num = getFightNum(rank, dropnum);
		if (num == null) return 1000;
		return num[0]+KScript.rndi(num[1]-num[0]);
	}
	private int[] getFightNum(int rank, int dropnum) {
		int idx = getDropDataIndex(rank);
		if (idx == -1) return null;
		DropNum data = dropdata[idx].getDropNum(dropnum);
		if (data == null) return null;
		return data.playnum;
	}


	/**
	 * Missing or empty bounds make the rule always active; otherwise ServerTime decides.
	 */
	public boolean isTargetDate() {
		if (sDay == null || eDay == null) return true;
		if (sDay.equals("") || eDay.equals("")) return true;
		return ServerTime.isTargetDate(sDay,eDay);
	}

	/**
	 * Returns {items, granted flag, random group index}, where the index is -1 when no drop was
	 * attempted. Both the deadtime threshold (compared in seconds) and the attack-point threshold
	 * must be met.
	 */
	public Object[] getTreasure(String userid, UserItems items, int deadtime, int rank, int atkpt, int getscore, int tid) {
		if ((deadtime/1000) >= pharmingdata.deadtime
		&& atkpt >= pharmingdata.atkpt) {
			Calendar cal = ServerTime.getCalendarInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// The day stamp is the concatenated digits of year, 1-based month and day-of-month,
			// with no padding.
			int day = Integer.parseInt(""+cal.get(Calendar.YEAR)+(cal.get(Calendar.MONTH)+1)+cal.get(Calendar.DATE));
			int[][] prm = getParam(items, rank, day, tid);

			// A new day resets the row only after the configured reset time has passed.
			if (day != prm[tid][1] && isResetTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))) {
				prm[tid] = new int[]{0,day,getScore(rank, 0)};
			}

			// This path returns before putParam, so a reset made just above is not stored.
			if (getmaxnum >= 0 && prm[tid][0] >= getmaxnum) {
				System.out.println("RandomGuardianTreasure:GetMaxOver userid="+userid+", prm[0]="+prm[0]);
				return new Object[]{items,false,-1};
			}

			boolean getranditem = false;
			Integer ridx = -1;

			// The score is reduced only while positive, so a row left at zero or below triggers a
			// drop on the next call.
			if (prm[tid][2] > 0) {
				prm[tid][2] = prm[tid][2]-getscore;
			}
			if (prm[tid][2] <= 0) {
				// The random group is drawn before the lookup, so the index returned to the caller
				// matches the items granted.
				ridx = getRandomDropItemsIdx();
				TerminableItem[] t = getTreasure(rank, prm[tid][0], ridx);
				if (t != null) {
					for (int l=0; l<t.length; l++) {
						try {
							System.out.println("RandomGuardianTreasure:GetItem userid="+userid+", item="+t[l].toString());
							t[l].startTime = System.currentTimeMillis();
							items.addItem(t[l]);
							getranditem = true;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// Count and new target advance only if at least one item was added, so a
					// failed addItem lets the drop retry.
					if (getranditem) {
						prm[tid][0]++;
						prm[tid][2] = getScore(rank, prm[tid][0]);
					}
				}
			}
			items.putParam(16, prm);
			return new Object[]{items, getranditem, ridx};
		} else {
			System.out.println("RandomGuardianTreasure:pharming userid="+userid+", deadtime="+(deadtime/1000)+", atkpt="+atkpt);
		}
		return new Object[]{items, false, -1};
	}
	
	/**
	 * Replays a drop already decided elsewhere. prm[1] holds the count after increment, so 1 is
	 * subtracted to reach the tier that produced it. prm[5] reuses the same random group.
	 */
	public UserItems updateDropInfo(UserItems items, int[] prm) {
		// 0:result 1:drop count+1 4:rank 5:random item index

		if (prm[0] == 1) {
			TerminableItem[] t = getTreasure(prm[4], prm[1]-1, prm[5]);
			if (t != null) {
				for (int i = 0; i < t.length; i++) {
					try
					{
						t[i].startTime = System.currentTimeMillis();
						items.addItem(t[i]);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return items;
	}
	/**
	 * Row i of randiteminfo maps to configured treasure i, using the same layout as
	 * updateDropInfo. Returns null when either side is empty or there are more rows than
	 * treasures.
	 */
	public static TerminableItem[] getRandomTreasureItems(int[][] randiteminfo) {
		RandomGuardianTreasure[] rt = GameSetting.getSetting().getRandomGuardianTreasure();
		if (randiteminfo != null && rt != null && rt.length > 0 && randiteminfo.length > 0 && randiteminfo.length <= rt.length) {
			TerminableItem[] t = null;
			for (int i=0; i<randiteminfo.length; i++) {
				if (randiteminfo[i] != null && randiteminfo[i][0] == 1) {
					if (t == null) {
						t = rt[i].getTreasure(randiteminfo[i][4], randiteminfo[i][1]-1, randiteminfo[i][5]);
					} else {
						TerminableItem[] tt = rt[i].getTreasure(randiteminfo[i][4], randiteminfo[i][1]-1, randiteminfo[i][5]);
						if (tt != null) {
							TerminableItem[] newlist = new TerminableItem[t.length+tt.length];
							System.arraycopy(t, 0, newlist, 0, t.length);
							System.arraycopy(tt, 0, newlist, t.length, tt.length);
							t = newlist;
						}
					}
				}
			}
			// Merging runs only for two or more items. A single result is returned as is, without
			// cloning.
			if (t != null && t.length > 1)
			{
				ArrayList al = new ArrayList();
				for (int i=0; i<t.length; i++)
				{
					TerminableItem itm = t[i].clone();
					if (al.size() > 0)
					{
						boolean additem = false;
						for (int j=0; j<al.size(); j++)
						{
							// Kinds 22 and 23 combine by adding id values whenever the kinds
							// match.
							boolean addMoney = (itm.kind == 22 || itm.kind == 23);
							TerminableItem itm2 = (TerminableItem)al.get(j);
							if (addMoney && itm.kind == itm2.kind)
							{
								itm2.id += itm.id;
								al.set(j,itm2);
								additem = true;
								break;
							}
							else if (itm.kind == itm2.kind && itm.id == itm2.id)
							{
								// Other duplicates merge only on equal kind and id, and num is
								// summed only for kinds UserItems.hasNumber accepts.
								if (UserItems.hasNumber(itm.kind)) itm2.num += itm.num;
								al.set(j,itm2);
								additem = true;
								break;
							}
						}
						if (!additem)
						{
							al.add(itm);
						}
					}
					else
					{
						al.add(itm);
					}
				}
				t = (TerminableItem[])al.toArray(new TerminableItem[0]);
				return t;
			}
			else
			{
				return t;
			}
		}
		return null;
	}

	/**
	 * Factory helpers create nested config objects. The item() helpers set gettype to 24.
	 */
	public PharmingData pharming() {
		return new PharmingData();
	}
	public DropData dropdata() {
		return new DropData();
	}
	public RandomDropItems rnddropitems(int _rate,TerminableItem[] _items) {
		return new RandomDropItems(_rate,_items);
	}
	public TerminableItem item() {
		TerminableItem i = new TerminableItem();
		i.gettype = 24;
		return i;
	}
	
	/**
	 * The field order here must match readExternal exactly.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(getmaxnum);
		out.writeObject(resettime);
		out.writeObject(sDay);
		out.writeObject(eDay);
		out.writeObject(pharmingdata);
		out.writeObject(dropdata);
		out.writeObject(dropitem);
		out.writeObject(rnddropitem);
		out.writeInt(questid);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		getmaxnum = in.readByte();
		resettime = (String)in.readObject();
		sDay = (String)in.readObject();
		eDay = (String)in.readObject();
		pharmingdata = (PharmingData)in.readObject();
		dropdata = (DropData[])in.readObject();
		dropitem = (TerminableItem[])in.readObject();
		rnddropitem = (RandomDropItems[])in.readObject();
		questid = in.readInt();
	}


	public static class DropData implements java.io.Externalizable {
		public int[] scorerank;
		public DropNum[] dropnum;

		/**
		 * An entry with dropnum -1 is the fallback and the last one found is kept; an exact match
		 * returns at once. With entries {0, -1}, count 3 gets the -1 entry.
		 */
		public DropNum getDropNum(int _dropnum) {
			DropNum numdata = null;
			for (int i=0; i<dropnum.length; i++) {
				if (dropnum[i].dropnum == -1) {
					numdata = dropnum[i];
				} else if (dropnum[i].dropnum == _dropnum) {
					numdata = dropnum[i];
					break;
				}
			}
			return numdata;
		}

		public DropNum dropnum() {
			return new DropNum();
		}
		public DropNum dropnum(int _dropnum, int[] _playnum) {
			return new DropNum(_dropnum,_playnum);
		}
		public DropNum dropnum(int _dropnum, int[] _playnum, TerminableItem[] _dropitem) {
			return new DropNum(_dropnum,_playnum,_dropitem);
		}
		public TerminableItem item() {
			TerminableItem i = new TerminableItem();
			i.gettype = 24;
			return i;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(scorerank);
			out.writeObject(dropnum);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			scorerank = (int[])in.readObject();
			dropnum = (DropNum[])in.readObject();
		}
	}
	public static class DropNum implements java.io.Externalizable {
		public int dropnum;
		/**
		 * A [min,max] pair used by getScore and isOutOfRange.
		 */
		public int[] playnum;
		/**
		 * May be null, in which case getTreasure falls back to the random or default items.
		 */
		public TerminableItem[] dropitem;

		public DropNum() {}
		public DropNum(int _dropnum, int[] _playnum) {
			this(_dropnum,_playnum,null);
		}
		public DropNum(int _dropnum, int[] _playnum, TerminableItem[] _dropitem) {
			dropnum = _dropnum;
			playnum = _playnum;
			dropitem = _dropitem;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(dropnum);
			out.writeObject(playnum);
			out.writeObject(dropitem);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			dropnum = in.readInt();
			playnum = (int[])in.readObject();
			dropitem = (TerminableItem[])in.readObject();
		}
	}
	public static class RandomDropItems implements java.io.Externalizable {
		/**
		 * A relative weight; group chances are rate divided by the sum of all rates.
		 */
		public int rate;
		public TerminableItem[] dropitem;
		public RandomDropItems() {}
		public RandomDropItems(int _rate, TerminableItem[] _dropitem) {
 			this.rate = _rate;
			this.dropitem = _dropitem;
		}
		public TerminableItem[] getItems() {
			return dropitem;
		}
		public TerminableItem item() {
			TerminableItem i = new TerminableItem();
			i.gettype = 24;
			return i;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.rate = in.readInt();
			this.dropitem = (TerminableItem[])in.readObject();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(rate);
			out.writeObject(dropitem);
		}
	}
	public static class PharmingData implements java.io.Externalizable {
		/**
		 * Minimum value, in seconds, that getTreasure compares against its millisecond argument
		 * divided by 1000.
		 */
		public int deadtime;
		public int atkpt;
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(deadtime);
			out.writeInt(atkpt);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			deadtime = in.readInt();
			atkpt = in.readInt();
		}
	}
}
