/*
 * Describes a street fight room setup: stage, music, player and room limits, item tables, bonus
 * settings and the index of an NPC preset set. Both lookup methods resolve npcset through the
 * global GameSetting on each call. They return an empty or null result until that setting holds
 * the matching StreetNPCData. Serialization narrows several ints to shorts or bytes, which limits
 * their ranges.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class StreetfightData implements Externalizable {

	public String name;
	public String stage;
	public String bgmid;
	public int maxplayers;
	public String desc;
	public String banner;
	public int subrooms;
	public int wincount;
	public ItemInfo[][] itemInfo;
	public ItemInfo[][] itemInfo_sp;

	public float bonusratio=1.0f;

	/**
	 * Index passed to GameSetting.getStreetNPCData, not the data itself.
	 */
	public int npcset; // StreetNPCData

	public int treasureid;

	public int needgetbonus;
	public int needgetmoney;

	/**
	 * Lists every reward item of every NPC in every non-null preset row, ignoring drop rates, as
	 * TreasureTable.Item entries. The list is empty when the preset set is missing.
	 */
	public ArrayList getNPCTreasureTable() {
		ArrayList item = new ArrayList();
		StreetNPCData snd = GameSetting.getSetting().getStreetNPCData(npcset);
		if (snd==null) return item;
		StreetNPCData.NPCData[][] preset = snd.npcset;
		for (int n=0;n<preset.length;n++) {
			if (preset[n]==null) continue;
			for (int i=0;i<preset[n].length;i++) {
				UserItems.TerminableItem[] pi = preset[n][i].getBusterReward(false);
				if (pi!=null) {
					for (int j=0;j<pi.length;j++) {
						item.add(new TreasureTable.Item(pi[j].kind,pi[j].id,-1));
					}
				}
			}
		}
		return item;
	}

	/**
	 * Returns the reward of the first NPC in row presetid whose id matches, after a roll against
	 * its drop rate. It returns null when the set is missing, no id matches or the roll fails.
	 */
	public UserItems.TerminableItem[] getNPCPresent(int presetid, int npcid) {
		UserItems.TerminableItem[] present = null;
		StreetNPCData snd = GameSetting.getSetting().getStreetNPCData(npcset);
		if (snd==null) return present;
		// presetid must be a valid row index with a non-null row, or this throws.
		StreetNPCData.NPCData[] _preset = snd.npcset[presetid];
		for (int i=0;i<_preset.length;i++) {
			if (_preset[i].id==npcid) {
				present = _preset[i].getBusterReward(true);
				break;
			}
		}
		return present;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(stage);
		out.writeObject(bgmid);
		// maxplayers, subrooms and wincount are narrowed here and read back unsigned, so they must
		// fit 0..65535 and 0..255. A wincount of 300 comes back as 300 & 0xff = 44.
		out.writeShort(maxplayers);
		out.writeObject(desc);
		out.writeObject(banner);
		out.writeByte(subrooms);
		out.writeByte(wincount);
		out.writeObject(itemInfo);
		out.writeObject(itemInfo_sp);
		out.writeFloat(bonusratio);
		out.writeShort(npcset);
		out.writeShort(treasureid);
		out.writeInt(needgetbonus);
		out.writeInt(needgetmoney);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = (String)in.readObject();
		stage = (String)in.readObject();
		bgmid = (String)in.readObject();
		maxplayers = in.readShort() & 0xffff;
		desc = (String)in.readObject();
		banner = (String)in.readObject();
		subrooms = in.readByte() & 0xff;
		wincount = in.readByte() & 0xff;
		itemInfo = (ItemInfo[][])in.readObject();
		itemInfo_sp = (ItemInfo[][])in.readObject();
		bonusratio = in.readFloat();
		// npcset and treasureid are read back signed, covering -32768..32767.
		npcset = in.readShort();
		treasureid = in.readShort();
		needgetbonus = in.readInt();
		needgetmoney = in.readInt();
	}

}
