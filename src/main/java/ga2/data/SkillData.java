/*
 * Defines a skill: name, description, levels, preview techs and an optional chain of further
 * SkillData linked by weight. getActiveSkill walks that chain as far as the accessory whose
 * mixskill matches the skill id asks. writeExternal and readExternal use one fixed field order,
 * and openMem flushes every skill in the game settings under the paint lock.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.Animation;
import raldelin.kwt.KWTManager;

public class SkillData extends TechOwner
	implements AmpedItem
{
	public boolean privately;
	public String name = "";
	public String desc = "";
	public byte skilllevel = 0;
	public byte tunelevel = 10;
	public int attr;

	/**
	 * Next skill in the chain; it is written and read recursively with this one.
	 */
	public SkillData weight;

	/**
	 * A shared empty default; clone gives each copy its own array.
	 */
	private static final TechData[] pt0 = new TechData[0];
	public TechData[] previewTec = pt0;

	/**
	 * Id is taken from this skill's place in the settings' skill table.
	 */
	public int getID ()
		{ return StyleData._getID(this, GameSetting.getSetting().skill); }


	public Object clone ()
	{
		try
		{
			// Shallow clone; only the previewTec array is copied, and the TechData in it are
			// shared.
			SkillData sd = (SkillData)super.clone();
			if (previewTec != null)
				sd.previewTec = (TechData[])previewTec.clone();
			return sd;
		} catch (Exception e) { return null; }
	}

	/**
	 * Returns this when skillid is 0, there is no weight, or no accessory's mixskill has that id;
	 * otherwise follows weight act times, stopping at the chain's end. Example: act 2 with
	 * this→A→B gives B; with only this→A it gives A.
	 */
	public SkillData getActiveSkill(int skillid, int styleid){
		//weightがなければ処理不要
		if(skillid == 0 || weight == null) return this;

		GameSetting set = GameSetting.getSetting();
		//現在のスキルを検索

		AccessoryData ad = null;
		// The first matching accessory wins.
		for(int i = 0; i < set.accs.length; i++){
			AccessoryData a = set.getAccs(i);
			if(a == null || a.mixskill == null)continue;
			if(a.mixskill.skillid == skillid){
				ad = a;
				break;
			}
		}

		//装備アクセにmixデータなければ処理不要
		if(ad == null)return this;

		//アクティブレベルを取得 0=this,1=weight...
		int act = ad.getActiveSkillID(styleid);
		
		SkillData skill = this;
		for(int i = 0; i < act && skill.weight != null;i++){
			//次のレベルのスキルに設定
			skill = skill.weight;
		}
		
		set.println("SkillData.getActiveSkill weight:" + act + ", skill:" + skill);
		
		//アクティブにしたスキルを返す(その先のWeightは処理しない)
		return skill;
	}


	public boolean isPrivately ()
	{
		// Private when the flag is set or the name or description contains either marker string.
		return privately
			|| name.indexOf("（仮）") >= 0
			|| desc.indexOf("公開禁止") >= 0;
	}

	public String getName () { return name; }
	public String getDesc () { return desc; }
	public String getIcon () { return ""; }
	public int getIconEffect () { return 1; }

	private static final int[] slvcolor = new int[] {
		0xDDDDDDFF, 0x00CCFFFF, 0x77FF77FF, 0xFF5500FF,
	};

	/**
	 * -1 has its own colour, 0 to 3 index the table, and any other level gives 0.
	 */
	public static int getLevelColor (int slv)
	{
		if (slv == -1) return 0xFFFF00FF;
		if (slv >= 0 && slv < slvcolor.length) return slvcolor[slv];
		return 0;
	}

	public int getLevelColor () { return getLevelColor(skilllevel); }	

	public void flush ()
	{
		super.flush();
		for (int l = 0; l < previewTec.length; l++)
			if (previewTec[l] != null)
				previewTec[l].flush();
	}

	public static void openMem ()
	{
		try
		{
			// Holds the paint lock so painting does not use skill data while it is being flushed.
			synchronized (KWTManager.PAINT_LOCK)
			{
				SkillData[] s = GameSetting.getSetting().skill;
				for (int l = 0; l < s.length; l++)
					if (s[l] != null)
						s[l].flush();
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);

		out.writeObject(tec);
		out.writeObject(ability);
		out.writeByte(skilllevel);
		out.writeByte(tunelevel);
		out.writeByte(attr);

		// The count is written as one byte and read back unsigned, so at most 255 preview techs
		// round-trip.
		out.writeByte(previewTec.length);
		for (int l = 0; l < previewTec.length; l++) out.writeObject(previewTec[l]);

		out.writeObject(anime);
		out.writeObject(fightingpose);
		out.writeObject(face);
		// A presence flag comes before the optional weight; readExternal reads in the same order.
		if (weight != null) { out.writeBoolean(true); out.writeObject(weight); }
		else out.writeBoolean(false);
		out.writeObject(hand);
	}

	public void readExternal (ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();

		tec = (TechData[])in.readObject();
		ability = (AbilityData[])in.readObject();
		skilllevel = in.readByte();
		tunelevel = in.readByte();
		attr = in.readByte();
		// When the count is 0, previewTec keeps its current value.
		int num = in.readByte() & 0x00FF;
		if(num > 0){
			previewTec = new TechData[num];
			for (int l = 0; l < num; l++) previewTec[l] = (TechData)in.readObject();
		}
		anime = (Animation[])in.readObject();
		fightingpose = (FightingPose)in.readObject();
		face = (int[])in.readObject();
		if (in.readBoolean()) weight = (SkillData)in.readObject();
		hand = (int[])in.readObject();
	}
}
