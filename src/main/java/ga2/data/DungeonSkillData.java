/*
 * Describes a dungeon skill: which of the three type slots it fills, its category and ability
 * level, the materials it needs, and an optional value counter. Its stream format extends
 * SkillData's. Two skills count as the same when their first abilities match in type and flags,
 * and levels of one skill are linked when abilitylevel differs by exactly one. findNextLevel
 * searches GameSetting's skill table for that link. grantable decides whether a skill may go on an
 * accessory, given the skills already read from the accessory's three tune-up slots.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DungeonSkillData extends SkillData{
	/**
	 * The POWER..LIFE values of type index the three tune-up slots in grantable; the VALUE_ codes
	 * are the values of valueType.
	 */
	public static final int POWER = 0, TRICK = 1, LIFE = 2,
		DAMAGEUP = 0, INVALIDATE = 1, SEETHROUGH = 2,
		VALUE_NOTUSE = 0, VALUE_CHARGE = 1, VALUE_EXPACCUMU = 2;
	
	public int type, category, abilitylevel;
	public UserItems.Item[] materials = new UserItems.Item[0], matvalue = new UserItems.Item[0];
	public int valueType, value, valueMax;
	
	public DungeonSkillData(){
	}
	
	public UserItems.Item material(int id, int num){
		// Materials are always built as items of kind 12.
		return item(12, id, num);
	}
	
	public UserItems.Item item(int kind, int id, int num){
		// The remaining item fields are zeroed.
		return new UserItems.Item((byte)kind, id, num, 0, 0L, 0);
	}
	
	public boolean useValue(){
		if(valueType != VALUE_NOTUSE) return true;
		return false;
	}
	
	public boolean isSameSkill(DungeonSkillData dsd){
		// Only ability[0] is compared; a null argument or a null ability array on either side
		// counts as not the same.
		if(dsd != null && this.ability != null && dsd.ability != null){
			//本来ならすべてのabilityを調べるべきだが今のところAbilityが一つなので
			AbilityData a = dsd.ability[0];
			if(a.type == this.ability[0].type && a.flags == this.ability[0].flags)
				return true;
		}
		return false;
	}
	
	public boolean isFirstLevel(){
		if(abilitylevel == 0) return true;
		return false;
	}
	
	public boolean isNextLevel(DungeonSkillData dsd){
		// True when both are the same skill and this one is exactly one level higher; for example,
		// level 2 against level 1 is true, and level 3 against level 1 is false.
		if(dsd != null && isSameSkill(dsd) && abilitylevel == dsd.abilitylevel+1)
			return true;
		return false;
	}
	
	public DungeonSkillData findNextLevel(){
		GameSetting set = GameSetting.getSetting();
		// Returns the first match in table order, or null when there is no higher level.
		for(int l = 0; l < set.skill.length; l++){
			SkillData sd = set.skill[l];
			if(sd instanceof DungeonSkillData){
				DungeonSkillData dsd = (DungeonSkillData)sd;
				if(dsd.isNextLevel(this))
					return dsd;
			}
		}
		return null;
	}
	
	public static boolean grantable(UserItems.Item accs, DungeonSkillData dsd){
		if(accs != null && dsd != null){
			// A slot stays null when its tune-up id does not resolve to a DungeonSkillData.
			DungeonSkillData[] asd = new DungeonSkillData[3];
			for(int l = 0; l < 3; l++){
				SkillData sd = GameSetting.getSetting().getSkill(accs.getTuneUp(l));
				if(sd instanceof DungeonSkillData) asd[l] = (DungeonSkillData)sd;
			}
			if(dsd.isFirstLevel()){
				//すでに入っているスキルと同じじゃないか
				return !dsd.isSameSkill(asd[dsd.type]);
			}else{
				boolean flg = false;
				// A higher level passes only if some slot holds the level just below it, and a
				// same-type slot at an equal or higher level rejects it at once. For example, a
				// slot at level 1 with dsd at level 2 gives true, and a slot at level 2 gives
				// false.
				for(int l = 0; l < asd.length; l++){
					if(dsd.isSameSkill(asd[l])){
						if(dsd.isNextLevel(asd[l]))
							flg = true;
						else if(dsd.type == asd[l].type && dsd.abilitylevel <= asd[l].abilitylevel)
							return false;
					}
				}
				return flg;
			}
			
		}
		return false;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		super.readExternal(in);
		
		// Bytes are masked, so these fields read back as 0..255.
		type = in.readByte() & 0xff;
		category = in.readByte() & 0xff;
		abilitylevel = in.readByte() & 0xff;
		materials = readMaterials(in);
		valueType = in.readByte() & 0xff;
		// value, valueMax and matvalue are in the stream only when valueType is nonzero, so
		// valueType must be read before them, just as writeExternal writes it first.
		if(useValue()){
			value = in.readInt();
			valueMax = in.readInt();
			matvalue = readMaterials(in);
		}	
	}
	
	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		
		out.writeByte(type);
		out.writeByte(category);
		out.writeByte(abilitylevel);
		writeMaterials(out, materials);
		out.writeByte(valueType);
		if(useValue()){
			out.writeInt(value);
			out.writeInt(valueMax);
			writeMaterials(out, matvalue);
		}
	}
	
	private UserItems.Item[] readMaterials(ObjectInput in) throws IOException, ClassNotFoundException{
		// The count is one unsigned byte, so at most 255 entries are stored.
		int len = in.readByte() & 0xff;
		UserItems.Item[] m = new UserItems.Item[len];
		for(int l = 0; l < len; l++){
			// Each record is id, num and kind; id and num are unsigned 0..65535.
			int id = in.readShort() & 0xffff;
			int num = in.readShort() & 0xffff;
			byte kind = in.readByte();
			m[l] = item(kind, id, num);
		}
		return m;
	}
	
	private void writeMaterials(ObjectOutput out, UserItems.Item[] m) throws IOException{
		// A null array is written with a count of 0, so it reads back as an empty array, not null.
		int len = m != null ? m.length : 0;
		out.writeByte(len);
		for(int l = 0; l < len; l++){
			out.writeShort(m[l].id);
			out.writeShort(m[l].num);
			out.writeByte(m[l].kind);
		}
	}
}
