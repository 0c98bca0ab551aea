package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.Animation;

/**
 * A passive ability carried by equipment, ranks and techs.
 */
public class AbilityData
		implements Externalizable, Cloneable
{
	public int			type;
	public int			val;
	public int			flags;
	public int			iflags;
	public int			interval;
	public int			dmgLv;
	public int			maxhealval;
	public int			recoverytime;
	public String		script;
	public int			style[];
	public Animation	anime[];
	public FightingPose	fightingpose;
	public TechData		tec[];

	public AbilityData() {
	}

	public AbilityData(int type, int val) {
		throw new UnsupportedOperationException("not written yet");
	}
	public AbilityData(int type, int val, int flags) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean hasAbility(UserInfo ui, int type) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean compare(AbilityData a) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isEnabledStyle(int style) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isSlotEquipable(int style) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isAllEquipable() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isPinchHP(int hp) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setLevel(int lv) {
		throw new UnsupportedOperationException("not written yet");
	}
	public AbilityData clone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
