/*
 * Holds one configuration record with stage, music, player and room limits, item info tables and
 * NPC settings, and stores it field by field. Its two helpers read NPC buster rewards from
 * GameSetting's UnitedfightNPCData: one lists every possible reward for matching, and one rolls a
 * single NPC's drop.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class UnitedfightData implements Externalizable{
	
	public String name;
	public String stage;// stageimage名
	public String bgmid;// BGM
	public int maxplayers;// 最大人数
	public String desc;
	public String banner;//バナー
	public int subrooms;// 部屋数
	public int wincount;//先取点
	public ItemInfo[][] itemInfo;
	public ItemInfo[][] itemInfo_sp;
	public float bonusratio = 1;//ボーナス配合率
	public int npcset;
	public int treasureid;

	/**
	 * Adds every NPC's buster reward without the drop roll, as entries with num -1, so
	 * TreasureTable.contain matches them on kind and id only. Duplicates are kept, and the list is
	 * empty when there is no NPC data.
	 */
	public ArrayList getNPCTreasureTable() {	
		ArrayList treasures = new ArrayList();
		UnitedfightNPCData npcData = GameSetting.getSetting().getUnitedfightNPCData();
		if (npcData == null) {
			return treasures;
		}
		UnitedfightNPCData.NPCInfo[] presets = npcData.npcinfo;
			
		for (int i = 0; i < presets.length; i++) {
			UserItems.TerminableItem[] rewards = presets[i].getBusterReward(false);
			if (rewards != null) {
				for (int j = 0; j < rewards.length; j++) {
					treasures.add(new TreasureTable.Item(rewards[j].kind, rewards[j].id, -1));
				}
			}
		}
		return treasures;
	}
	/**
	 * The first NPC with a matching id decides, and its reward passes the drop-rate roll. The
	 * result is null when there is no NPC data, no match, or a missed roll.
	 */
	public UserItems.TerminableItem[] getNPCPresent(int npcid) {
		UserItems.TerminableItem[] present = null;
		UnitedfightNPCData npcData = GameSetting.getSetting().getUnitedfightNPCData();
		if (npcData == null) {
			return present;
		}
		UnitedfightNPCData.NPCInfo[] presets = npcData.npcinfo;
			
		for (int i = 0; i < presets.length; i++) {
			if(presets[i].id == npcid){
				present = presets[i].getBusterReward(true);
				break;
			}
		}
		return present;
	}
	
	/**
	 * The order must match readExternal. maxplayers, npcset and treasureid take two bytes each,
	 * and subrooms and wincount one byte each.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(stage);
		out.writeObject(bgmid);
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
	}
	
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		name = (String) in.readObject();
		stage = (String) in.readObject();
		bgmid = (String) in.readObject();
		// Short and byte values are masked, so maxplayers reads as 0 to 65535 and subrooms and
		// wincount as 0 to 255. npcset and treasureid are read signed.
		maxplayers = in.readShort() & 0xFFFF;
		desc = (String) in.readObject();
		banner  = (String) in.readObject();
		subrooms  = in.readByte() & 0xFF;
		wincount  = in.readByte() & 0xFF;
		itemInfo = (ItemInfo[][]) in.readObject();
		itemInfo_sp = (ItemInfo[][]) in.readObject();
		bonusratio = in.readFloat();
		npcset = in.readShort();
		treasureid = in.readShort();
	}
}
