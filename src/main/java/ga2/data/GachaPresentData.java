/*
 * Describes present campaigns tied to gacha ids and kept in FluidSetting.gacha_present. get finds
 * the campaign for a gacha, performGachaPresent rolls each item against its rate, and per-user
 * progress lives in GachaPresentUserData records listed under param 21 of UserItems. A record is
 * matched by the hash of updateDay plus the target ids. GachaPresentDiff records, per array slot,
 * which fields of one setting's campaigns differ from another's, serializes only those fields and
 * merges them back into a setting.
 */
package ga2.data;

import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;
import raldelin.util.RaldelinUtil;

public class GachaPresentData implements Cloneable, Externalizable {
	public int[] targetGachaID;
	public int challenge_count;
	public int get_count;
	public String updateDay;
	public String title;
	public GachaData.Item[] items;

	// アイテムを取得
	public GachaData.Item getItem(int idx) {
		return items[idx];
	}

	// データを返す
	public static GachaPresentData get(int gachaID) {
		FluidSetting fs = FluidSetting.getSetting();
		// Returns the first campaign whose targetGachaID contains gachaID, or null when there is
		// no campaign array or no match; an entry with an empty target list is never returned.
		for (int i = 0;fs.gacha_present != null && i < fs.gacha_present.length;i++){
			for (int j = 0;j < fs.gacha_present[i].targetGachaID.length;j++){
				GachaPresentData gpd = fs.gacha_present[i];
				if (RaldelinUtil.indexOf(gpd.targetGachaID, gachaID) >= 0){
					return gpd;
				}
			}
		}
		return null;
	}
	
	// 確率で抽選し、当選したアイテム番号を返す(残りは-1で終端)
	public int[] performGachaPresent() {
		int[] get = new int[this.items.length];
		int num = this.items.length;
		int count = 0;
		for (int i = 0 ; i < num; i++){
			// Each item is tested on its own, so several or none can win; winning indexes are
			// packed at the front in item order.
			if (this.items[i].rate >= KMath.rndf(100.0f)){
				get[count++] = i;
			}
		}
		// The -1 terminator is written only when not every item won. With three items where 0 and
		// 2 win, the result is {0, 2, -1}; if all three win it is {0, 1, 2} with no terminator, so
		// callers must also stop at the array length.
		if (count < num){
			get[count] = -1;
		}
		return get;
	}

	// ユーザー別データを取得
	public GachaPresentUserData getGachaPresentUserData(UserItems items) {
		ArrayList gps = (ArrayList) items.getParam(21);
		if (gps == null) {
			gps = new ArrayList();
		}

		// Keying on the updateDay hash means a changed updateDay finds no record and starts a
		// fresh one with zero counts.
		int hashKey = updateDay.hashCode();
		for (int i = 0, num = gps.size(); i < num; i++) {
			GachaPresentUserData gpud = (GachaPresentUserData) gps.get(i);
			if (gpud.hashKey == hashKey
					&& Arrays.equals(gpud.targetGachaID, targetGachaID)) {
				return gpud;
			}
		}

		// New records are appended and the list is stored back under param 21, so a list created
		// here persists in UserItems.
		GachaPresentUserData gpud = new GachaPresentUserData(hashKey,
				targetGachaID);
		gps.add(gpud);
		items.putParam(21, gps);
		return gpud;
	}

	// ユーザー別のデータ
	public static class GachaPresentUserData implements Cloneable,
			Externalizable {
		public int[] targetGachaID;
		public int hashKey;
		public int challenge_count;
		public int get_count;
		public byte version;

		public GachaPresentUserData() {

		}

		public GachaPresentUserData(int _hashKey, int[] _targetGachaID) {
			this.hashKey = _hashKey;
			this.targetGachaID = _targetGachaID;
		}

		// UserItemsから取得
		public static GachaPresentUserData get(UserItems items, int gachaID) {
			// Returns null when the user has no record list yet; otherwise it delegates to
			// getGachaPresentUserData, which creates a record when none matches.
			ArrayList gps = ((ArrayList) items.getParam(21));
			if (gps == null) {
				return null;
			}

			GachaPresentData gpd = GachaPresentData.get(gachaID);
			if (gpd != null) {
				return gpd.getGachaPresentUserData(items);
			}
			return null;
		}

		// 残り回数を取得
		public static int getRestCount(UserItems items, int gachaID) {
			// Returns -1 when no campaign covers the gacha; otherwise the campaign limit minus the
			// user's gets, and the lookup creates the user record if it is missing.
			GachaPresentData gpd = GachaPresentData.get(gachaID);
			if (gpd == null){
				return -1;
			}else{
				GachaPresentUserData gpud = gpd.getGachaPresentUserData(items);
				return gpd.get_count - gpud.get_count;
			}
		}
		
		// ガチャを後GET回数を取得する
		public static int getReachCount(UserItems items, int gachaID){
			int get;

			GachaPresentData gpd = GachaPresentData.get(gachaID);
			if (gpd == null){
				return -1;
			}else{
				GachaPresentUserData gpud = gpd.getGachaPresentUserData(items);
				// Completed rounds so far; the campaign challenge_count must be nonzero, or this
				// division throws ArithmeticException.
				get = gpud.challenge_count / gpd.challenge_count;
				// A campaign get_count of 0 means no cap. With challenge_count 10 and get_count 3,
				// a user at 25 challenges has 2 rounds, so 10 - 5 = 5 remain; at 30 the cap of 3
				// is reached and 0 is returned.
				if (gpd.get_count > 0 && get >= gpd.get_count){
					// 獲得上限に到達済み
					return 0;
				}else{
					return gpd.challenge_count - (gpud.challenge_count % gpd.challenge_count);
				}
			}
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(0); // version
			int num = this.targetGachaID.length;
			// The count and each id take one byte, and readExternal masks ids to 0..255, so ids
			// must fit in that range to round-trip.
			out.writeByte(num);
			for (int i = 0; i < num; i++) {
				out.writeByte(this.targetGachaID[i]);
			}
			out.writeInt(hashKey);
			StreamTool.writePackedInt(challenge_count, out);
			StreamTool.writePackedInt(get_count, out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			in.readByte(); // version
			byte num = in.readByte();
			this.targetGachaID = new int[num];
			for (int i = 0; i < num; i++) {
				this.targetGachaID[i] = in.readByte() & 0xff;
			}
			hashKey = in.readInt();
			challenge_count = StreamTool.readPackedInt(in);
			get_count = StreamTool.readPackedInt(in);
		}
	}

	// clone
	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly, so targetGachaID and items stay shared with the
			// original; only updateDay gets a new String.
			GachaPresentData gpd = (GachaPresentData) super.clone();
			if (this.updateDay != null) {
				gpd.updateDay = new String(updateDay);
			}
			return gpd;
		} catch (Exception e) {
			GameSetting.getSetting().println("GachaPresentData clone false");
			return null;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Target ids and both counts take one byte each; the strings go through writeObject, so
		// null is allowed for them.
		int len = this.targetGachaID.length;
		out.writeByte(len);
		for (int i = 0; i < len; i++){
			out.writeByte(this.targetGachaID[i]);
		}
		out.writeByte(this.challenge_count);
		out.writeByte(this.get_count);
		out.writeObject(this.updateDay);
		out.writeObject(this.title);
		// A null items array is written as count 0, and readExternal then leaves items unassigned.
		int num = items == null ? 0 : items.length;
		out.writeByte(num);
		for (int i = 0; i < num; i++){
			this.items[i].writeExternal(out);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		int len = in.readByte() & 0xff;
		this.targetGachaID = new int[len];
		for (int i = 0; i < len; i++){
			this.targetGachaID[i] = in.readByte() & 0xff ;
		}
		
		// Counts are read as signed bytes here, so they round-trip only in 0..127; the diff reader
		// masks to 0..255.
		this.challenge_count = in.readByte();
		this.get_count = in.readByte();
		this.updateDay = (String)in.readObject();
		this.title = (String)in.readObject();
		int num = in.readByte() & 0xff;
		if (num > 0){
			this.items = new GachaData.Item[num];
			for (int i = 0; i < num; i++){
				this.items[i]  =new GachaData.Item();
				this.items[i].readExternal(in);
				// On load, a rate of 0 is replaced with 100; the diff reader does not do this.
				if (this.items[i].rate == 0){
					this.items[i].rate = 100;
				}
			}
		}
	}

	public GachaData.Item item() {
		return new GachaData.Item();
	}

	/**
	 * Holds one diff per slot of the newer setting's campaign array; a null slot means that
	 * campaign is unchanged.
	 */
	public static class GachaPresentDiff extends FluidSetting.DiffData {
		public GachaPresentDataDiff[] gachapresentdiff;

		public static class GachaPresentDataDiff implements Externalizable,
				Cloneable {
			public GachaPresentData gpd;
			public int diffmask;

			@Override
			public void writeExternal(ObjectOutput out) throws IOException {
				// The mask byte comes first, then only the flagged fields in bit order: 0 target
				// ids, 1 challenge_count, 2 get_count, 3 updateDay, 4 title, 5 items. readExternal
				// must follow the same order.
				out.writeByte(diffmask);
				int len;
				if (RaldelinUtil.f(diffmask, 0)) {
					len = this.gpd.targetGachaID.length;
					out.writeByte(len);
					for (int i = 0; i < len; i++) {
						out.writeByte(this.gpd.targetGachaID[i]);
					}
				}
				if (RaldelinUtil.f(diffmask, 1)) {
					out.writeByte(this.gpd.challenge_count);
				}
				if (RaldelinUtil.f(diffmask, 2)) {
					out.writeByte(this.gpd.get_count);
				}
				if (RaldelinUtil.f(diffmask, 3)) {
					out.writeObject(this.gpd.updateDay);
				}
				if (RaldelinUtil.f(diffmask, 4)) {
					out.writeObject(this.gpd.title);
				}
				if (RaldelinUtil.f(diffmask, 5)) {
					int num = this.gpd.items.length;
					out.writeByte(num);
					for (int i = 0; i < num; i++) {
						this.gpd.items[i].writeExternal(out);
					}
				}
			}

			@Override
			public void readExternal(ObjectInput in) throws IOException,
					ClassNotFoundException {
				// A fresh instance leaves every unflagged field at its default, and a mask of -1
				// written as one byte reads back as 255, with all bits set.
				gpd = new GachaPresentData();
				diffmask = in.readByte() & 0xff;
				if (RaldelinUtil.f(diffmask, 0)) {
					int len = in.readByte();
					this.gpd.targetGachaID = new int[len];
					for (int i = 0; i < len; i++) {
						this.gpd.targetGachaID[i] = in.readByte() & 0xff;
					}
				}
				if (RaldelinUtil.f(diffmask, 1)) {
					this.gpd.challenge_count = in.readByte() & 0xff;
				}
				if (RaldelinUtil.f(diffmask, 2)) {
					this.gpd.get_count = in.readByte() & 0xff;
				}
				if (RaldelinUtil.f(diffmask, 3)) {
					this.gpd.updateDay = (String) in.readObject();
				}
				if (RaldelinUtil.f(diffmask, 4)) {
					this.gpd.title = (String) in.readObject();
				}
				if (RaldelinUtil.f(diffmask, 5)) {
					int len = in.readByte() & 0xff;
					this.gpd.items = new GachaData.Item[len];
					for (int i = 0; i < len; i++) {
						this.gpd.items[i] = new GachaData.Item();
						this.gpd.items[i].readExternal(in);
					}
				}
			}
		}

		@Override
		public boolean isExist() {
			// True as soon as any slot holds a diff.
			for (int i = 0; i < this.gachapresentdiff.length; i++) {
				if (this.gachapresentdiff[i] != null) {
					return true;
				}
			}
			return false;
		}

		public static FluidSetting.DiffData makeDiff(FluidSetting dest, FluidSetting src) {
			GachaPresentDiff gpdiff = new GachaPresentDiff();
			int _size = dest.gacha_present == null ? 0
					: dest.gacha_present.length;
			int size = src.gacha_present == null ? 0 : src.gacha_present.length;
			size = _size;
			// marge rebuilds the setting with exactly this many slots, so entries of src beyond
			// dest's length are dropped.
			gpdiff.gachapresentdiff = new GachaPresentDataDiff[size];
			if (size == 0) {
				return gpdiff;
			}
			// Indexes past either array yield null on that side, which the per-entry makeDiff
			// treats as a whole-entry change.
			for (int i = 0; i < size; i++) {
				GachaPresentData dgpd = dest.gacha_present == null ? null
						: dest.gacha_present.length <= i ? null
								: dest.gacha_present[i];
				GachaPresentData sgpd = src.gacha_present == null ? null
						: src.gacha_present.length <= i ? null
								: src.gacha_present[i];
				gpdiff.gachapresentdiff[i] = makeDiff(dgpd, sgpd);
			}
			// Returns null when every slot is null and no src entry was dropped, meaning nothing
			// changed.
			return gpdiff.isExist() || src.gacha_present != null
					&& src.gacha_present.length > size ? gpdiff : null;
		}

		private static GachaPresentDataDiff makeDiff(GachaPresentData dest,
				GachaPresentData src) {
			// No diff object is produced when RaldelinUtil.equals reports the two entries equal.
			if (RaldelinUtil.equals(dest, src)) {
				return null;
			}

			GachaPresentDataDiff diff = new GachaPresentDataDiff();
			int diffmask = diff.diffmask;
			// When one side is missing, every bit is set so all fields count as changed.
			if (dest == null || src == null) {
				diffmask = -1;
			} else {
				diffmask |= RaldelinUtil.f(0, !Arrays.equals(src.targetGachaID,
						dest.targetGachaID));
				diffmask |= RaldelinUtil.f(1, src.challenge_count != dest.challenge_count);
				diffmask |= RaldelinUtil.f(2, src.get_count != dest.get_count);
				// updateDay and title are compared by calling equals on src's values, so these
				// must be non-null whenever both entries exist.
				diffmask |= RaldelinUtil.f(3, !src.updateDay.equals(dest.updateDay));
				diffmask |= RaldelinUtil.f(4, !src.title.equals(dest.title));
				// Items are compared element by element only when the lengths match; any length
				// change flags bit 5 directly.
				if (src.items.length == dest.items.length) {
					for (int i = 0; i < src.items.length; i++) {
						if (!RaldelinUtil.equals(src.items[i], dest.items[i])) {
							diffmask |= RaldelinUtil.f(5, true);
							break;
						}
					}
				} else {
					diffmask |= RaldelinUtil.f(5, true);
				}
			}

			// Flagged values are taken from dest by reference, so the diff carries dest's state;
			// with dest null no values are copied and only the mask is kept.
			if (dest != null) {
				if (diffmask != 0) {
					diff.gpd = new GachaPresentData();
				}
				if (RaldelinUtil.f(diffmask, 0)) {
					diff.gpd.targetGachaID = dest.targetGachaID;
				}
				if (RaldelinUtil.f(diffmask, 1)) {
					diff.gpd.challenge_count = dest.challenge_count;
				}
				if (RaldelinUtil.f(diffmask, 2)) {
					diff.gpd.get_count = dest.get_count;
				}
				if (RaldelinUtil.f(diffmask, 3)) {
					diff.gpd.updateDay = dest.updateDay;
				}
				if (RaldelinUtil.f(diffmask, 4)) {
					diff.gpd.title = dest.title;
				}
				if (RaldelinUtil.f(diffmask, 5)) {
					diff.gpd.items = dest.items;
				}
			}
			diff.diffmask = diffmask;
			return diff;
		}

		private GachaPresentData marge(GachaPresentData gpd,
				GachaPresentDataDiff gpdiff) {
			// A null diff keeps the existing entry as is.
			if (gpdiff == null) {
				return gpd;
			}
			// A missing entry is built fresh with an items array sized from the diff, which bit 5
			// then replaces.
			if (gpd == null) {
				gpd = new GachaPresentData();
				gpd.items = new GachaData.Item[gpdiff.gpd.items.length];
			}
			// Flagged fields are assigned by reference, so the merged entry shares arrays and
			// strings with the diff.
			if (RaldelinUtil.f(gpdiff.diffmask, 0)) {
				gpd.targetGachaID = gpdiff.gpd.targetGachaID;
			}
			if (RaldelinUtil.f(gpdiff.diffmask, 1)) {
				gpd.challenge_count = gpdiff.gpd.challenge_count;
			}
			if (RaldelinUtil.f(gpdiff.diffmask, 2)) {
				gpd.get_count = gpdiff.gpd.get_count;
			}
			if (RaldelinUtil.f(gpdiff.diffmask, 3)) {
				gpd.updateDay = gpdiff.gpd.updateDay;
			}
			if (RaldelinUtil.f(gpdiff.diffmask, 4)) {
				gpd.title = gpdiff.gpd.title;
			}
			if (RaldelinUtil.f(gpdiff.diffmask, 5)) {
				gpd.items = gpdiff.gpd.items;
			}
			return gpd;
		}

		@Override
		public void marge(FluidSetting dest) {
			// The result always has one slot per diff; existing entries are copied up to that
			// length, and slots past dest's array start as null before merging.
			GachaPresentData gpd[] = new GachaPresentData[this.gachapresentdiff.length];
			for (int i = 0; dest.gacha_present != null
					&& i < dest.gacha_present.length && i < gpd.length; i++) {
				gpd[i] = dest.gacha_present[i];
			}
			for (int i = 0; i < this.gachapresentdiff.length; i++) {
				gpd[i] = marge(gpd[i], this.gachapresentdiff[i]);
			}
			// The whole array is replaced, so earlier references to dest.gacha_present still see
			// the old array.
			dest.gacha_present = gpd;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The array goes through writeObject, so null slots are kept and each element is
			// written with its own writeExternal.
			out.writeObject(this.gachapresentdiff);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			this.gachapresentdiff = (GachaPresentDataDiff[]) in.readObject();
		}

	}
}
