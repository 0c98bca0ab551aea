/*
 * Offers a set of skins to pick from. skinids lists official skin ids, getRandIDs hands out
 * shuffled indices into it, and the cash array records up to presentnum picked indices. cheatCheck
 * validates a submitted pick, and encodeIDs turns indices back into skin ids. Only presentnum and
 * skinids are streamed; the shuffle and the picks stay local.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InitialSkinData implements Externalizable {
	public int presentnum;
	public int[] skinids;
	private int[] randids;
	int[] cash;
	/**
	 * The shuffle runs once and is cached, so every call sees the same order. Slot i swaps with an
	 * index r drawn from 0..i, and slot 0 swaps with itself.
	 */
	public int[] getRandIDs(int num) {
		if(this.randids == null) {
			this.randids = new int[skinids.length];
			for(int i = 0; i < this.randids.length; i++) this.randids[i] = i;
			for(int i = this.randids.length - 1; i >= 0; i--) {
				int r = (int)(Math.random() * (i + 1));
				int id = this.randids[i];
				this.randids[i] = this.randids[r];
				this.randids[r] = id;
			}
		}
		// Each of the num slots is -1 unless it falls within skinids and its skin exists and is
		// not private; with 3 skins and num 5, slots 3 and 4 are always -1.
		int[] ids = new int[num];
		for(int i = 0; i < ids.length; i++) {
			ids[i] = -1;
			if(i < skinids.length) {
				int id = this.randids[i];
				OfficialSkinData s = getSkinData(id);
				if(s != null && !s.privately) {
					ids[i] = id;
				}
			}
		}
		return ids;
	}
	public OfficialSkinData getSkinData(int id) {
		if(id >= 0 && id < this.skinids.length) {
			return GameSetting.getSetting().getOfficialSkin(this.skinids[id]);
		}
		return null;
	}
	public void resetCash() { this.cash = null; }
	/**
	 * Empty slots hold -1, and the id goes into the first one; the result is false once all
	 * presentnum slots are full. The same id can be added twice.
	 */
	public boolean addSelectID(int id) {
		if(cash == null) {
			cash = new int[presentnum];
			for(int i = 0; i < presentnum; i++) cash[i] = -1;
		}
		for(int i = 0; i < presentnum; i++) {
			if(cash[i] == -1) {
				cash[i] = id;
				return true;
			}
		}
		return false;
	}
	public boolean removeSelectID(int id) {
		if(cash == null) return false;
		for(int i = 0; i < cash.length; i++) {
			if(cash[i] == id) {
				cash[i] = -1;
				return true;
			}
		}
		return false;
	}
	public int getSelectedNum() {
		if(cash == null) return 0;
		int num = 0;
		for(int i = 0; i < presentnum; i++) if(cash[i] != -1) num++;
		return num;
	}
	public boolean getSelected(int id) {
		if(cash == null) return false;
		for(int i = 0; i < cash.length; i++) if(cash[i] == id) return true;
		return false;
	}
	/**
	 * Returns the live array, which is null before any add and holds -1 for empty slots.
	 */
	public int[] getSelectIDs() { return cash; }
	/**
	 * Passes only when present skins are enabled, exactly presentnum indices are given and all lie
	 * within skinids. An equipskin of 0 needs nothing more; otherwise some picked skin id must
	 * equal -equipskin, e.g. equipskin -7 matches a skinids entry of 7.
	 */
	public boolean cheatCheck(int equipskin, int[] selects){
		GameSetting gs = GameSetting.getSetting();
		if(gs.presentskinenabled){
			if(selects.length == presentnum){
				boolean equiped = equipskin == 0;
				for(int i = 0; i < presentnum; i++) {
					int id = selects[i];
					if(id < 0 || id >= skinids.length) return false;
					if(!equiped && skinids[id] == -equipskin) equiped = true;
				}
				return equiped;
			}
		}
		return false;
	}
	public int[] encodeIDs(int[] ids) {
		if(ids == null || ids.length == 0) return null;
		int[] result = new int[ids.length];
		// Indices are not range-checked, so one outside skinids throws.
		for(int i = 0; i < result.length; i++) result[i] = skinids[ids[i]];
		return result;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(this.presentnum);
		out.writeShort(this.skinids.length);
		for (int i=0; i<this.skinids.length; i++) out.writeShort(this.skinids[i]);
	}
	public void readExternal(ObjectInput in) throws IOException {
		// presentnum and the skin ids are read back unsigned, giving 0..255 and 0..65535.
		this.presentnum = in.readByte() & 0xff;
		int len = in.readShort() & 0xffff;
		this.skinids = new int[len];
		for (int i=0; i<this.skinids.length; i++) this.skinids[i] = in.readShort() & 0xffff;
	}
}
