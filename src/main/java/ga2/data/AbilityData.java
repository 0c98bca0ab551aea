package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import raldelin.gfx.Animation;
import raldelin.util.RaldelinUtil;

/**
 * A passive ability carried by equipment, ranks and techs.
 */
public class AbilityData implements Externalizable, Cloneable {
	public int type;
	public int val;
	public int flags;
	public int iflags;
	public int interval;
	public int dmgLv;
	public int maxhealval;
	public int recoverytime;
	public String script;
	public int style[];
	public Animation anime[];
	public FightingPose fightingpose;
	public TechData tec[];

	// Set by the stage for the owner's level; not part of the data.
	transient int level;

	public AbilityData() {
	}

	public AbilityData(int type, int val) {
		this.type = type;
		this.val = val;
	}

	public AbilityData(int type, int val, int flags) {
		this(type, val);
		this.flags = flags;
	}

	/**
	 * Looks through what the user wears: the accessory's own skill, the three chosen skills and
	 * the rank.
	 */
	public static boolean hasAbility(UserInfo ui, int type) {
		GameSetting set = GameSetting.getSetting();
		AccessoryData ad = set.getAccs(ui.accs);
		if(ad != null && ad.skill != null) {
			for(int i = 0; i < ad.skill.length; i++)
				if(ad.skill[i] != null && ad.skill[i].hasAbility(type))return true;
		}
		short[] skills = { ui.skill1, ui.skill2, ui.skill3 };
		for(int i = 0; i < skills.length; i++) {
			if(skills[i] == 0)continue;
			SkillData sd = set.getSkill(skills[i]);
			if(sd != null && sd.hasAbility(type))return true;
		}
		RankData.Rank r = ui.getRank();
		if(r != null && r.ability != null) {
			for(int i = 0; i < r.ability.length; i++)
				if(r.ability[i] != null && r.ability[i].type == type)return true;
		}
		return false;
	}

	/**
	 * Same modifier: type, value, conditions and style restriction alike.
	 */
	public boolean compare(AbilityData a) {
		if(a == null)return false;
		if(a == this)return true;
		return type == a.type && val == a.val && flags == a.flags && iflags == a.iflags
			&& interval == a.interval && dmgLv == a.dmgLv && maxhealval == a.maxhealval
			&& recoverytime == a.recoverytime && RaldelinUtil.equals(script, a.script)
			&& Arrays.equals(style, a.style);
	}

	public boolean isEnabledStyle(int style) {
		if(this.style == null)return true;
		for(int i = 0; i < this.style.length; i++)
			if(this.style[i] == style)return true;
		return false;
	}

	/**
	 * A part can go into a slot of the styles its ability names.
	 */
	public boolean isSlotEquipable(int style) {
		return this.style != null && isEnabledStyle(style);
	}

	public boolean isAllEquipable() {
		return style == null;
	}

	/**
	 * Pinch abilities (FLAG_PINCH, FLAG_PINCH2) work below 250 HP, the pinch line of
	 * PlayerModel.
	 */
	public boolean isPinchHP(int hp) {
		if((flags & (StageConstants.FLAG_PINCH | StageConstants.FLAG_PINCH2)) == 0)return false;
		return hp < 250;
	}

	public void setLevel(int lv) {
		level = lv;
	}

	public AbilityData clone() {
		try {
			AbilityData a = (AbilityData)super.clone();
			if(style != null)a.style = style.clone();
			return a;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(type);
		out.writeInt(val);
		out.writeInt(flags);
		out.writeByte(iflags);
		out.writeInt(interval);
		out.writeInt(dmgLv);
		out.writeInt(maxhealval);
		out.writeInt(recoverytime);
		out.writeObject(script);
		out.writeObject(style);
		out.writeObject(anime);
		out.writeObject(fightingpose);
		out.writeObject(tec);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		type = in.readInt();
		val = in.readInt();
		flags = in.readInt();
		iflags = in.readByte() & 0xff;
		interval = in.readInt();
		dmgLv = in.readInt();
		maxhealval = in.readInt();
		recoverytime = in.readInt();
		script = (String)in.readObject();
		style = (int[])in.readObject();
		anime = (Animation[])in.readObject();
		fightingpose = (FightingPose)in.readObject();
		tec = (TechData[])in.readObject();
	}
}
