/*
 * Defines a duel: name, description and stages reached through a table of stage indexes, with
 * banner and label paths built from the duel's ID in the global settings. getStage maps a display
 * index to a stage, skipping null and private stages unless the settings version is negative. Each
 * Stage holds its assets and either random-stage data or treasure and bonus data, and its stream
 * format depends on which one it carries.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DuelData implements Externalizable, Cloneable {
	public String name;
	public String desc;

	public Stage[] stage;
	public int[] stageTbl;

	/**
	 * Shared defaults for new objects: an empty stage array and a one-element table holding 0.
	 */
	private static final Stage[] s0 = new Stage[0];
	private static final int[] st0 = new int[1];

	public DuelData() {
		stage = s0;
		stageTbl = st0;
	}

	public int getID() {
		return StyleData._getID(this, GameSetting.getSetting().duel);
	}

	public String getBannerPath() {
		return "$duel/" + getID() + "b.agi";
	}

	public String getLabelPath() {
		return "$tour/" + getID() + "l.agi";
	}

	public static final int
		TYPE_FIRST_FREE = 0,
		TYPE_FREE = 1,
		TYPE_FORMUL = 2;
	/**
	 * With a negative version, the table entry is wrapped by the stage count. Otherwise idx counts
	 * only non-null public stages in table order; with table {0,1,2} and stage 1 private, idx 1
	 * returns stage 2. If idx passes the public count, stage[stageTbl[idx]] is returned directly.
	 */
	public Stage getStage(int idx) {
		if (GameSetting.getSetting().version < 0) {
			return stage[stageTbl[idx] % stage.length];
		} else {
			int num = 0;
			for (int i = 0; i < stageTbl.length; i++) {
				if (stage[stageTbl[i]] == null || stage[stageTbl[i]].isPrivately())
					continue;
				if(num == idx)
					return stage[ stageTbl[i] ];
				num++;
			}
			return stage[stageTbl[idx]];
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(desc);

		// Stage count is one byte and each slot has a presence flag, so null slots round-trip as
		// null.
		out.writeByte(stage.length);
		for (int i=0; i<stage.length; i++) {
			if (stage[i] != null) {
				out.writeBoolean(true);
				stage[i].writeExternal(out);
			} else {
				out.writeBoolean(false);
			}
		}

		out.writeObject(stageTbl);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.name = (String) in.readObject();
		this.desc = (String) in.readObject();

		// readByte is signed; a count of 0 keeps the shared empty default array.
		int count = in.readByte();
		if (count > 0) {
			this.stage = new Stage[count];
			for (int i=0; i<count; i++) {
				if (in.readBoolean()) {
					this.stage[i] = new Stage();
					this.stage[i].readExternal(in);
				}
			}
		}

		this.stageTbl = (int[]) in.readObject();
	}

	public static class Stage implements Externalizable, Cloneable {
		public int bannerid;

		public boolean privately;

		public String name;
		public String desc;
		public String[] sd2;
		public String bgm1, bgm2;

		public int timelimit;

		public int type;
		public static final int
			TYPE_SET_DIFFERENTLY = 0,
			TYPE_SET_DUPLICATION = 1,
			TYPE_MATCH_FIXED = 2;
		public int[] randomstage;

		public int treasureid;
		public float bonusratio;
		public boolean addbonusitem;

		/**
		 * These defaults remain when a stage is read with randomstage present, since that branch
		 * skips them.
		 */
		public Stage() {
			this.bonusratio = 1.0f;
			this.addbonusitem = false;
		}

		public void sd2(String s) {
			this.sd2 = new String[] {s, s, s};
		}

		public void sd2(String s1, String s2, String s3) {
			this.sd2 = new String[] {s1, s2, s3};
		}

		public String getBannerPath() {
			return "$stage/" + bannerid + "b.agi";
		}

		public String getPreviewPath() {
			return "$stage/" + bannerid + "p.agi";
		}

		public boolean isPrivately() {
			// Private when the flag is set or a fixed marker string appears in name or desc; a
			// null name or desc throws.
			if (privately || name.indexOf("公開禁止")>=0 || desc.indexOf("公開禁止")>=0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * sd2 is copied so the clone can change it independently; randomstage and the other
		 * references stay shared.
		 */
		public Stage clone() {
			try {
				Stage s = (Stage) super.clone();
				if (this.sd2 != null)
					s.sd2 = (String[])this.sd2.clone();
				return s;
			} catch (Exception e) {
			}
			return null;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(this.privately);

			out.writeObject(this.name);
			out.writeObject(this.desc);

			out.writeShort(this.bannerid);
			out.writeObject(this.sd2);
			out.writeObject(this.bgm1);
			out.writeObject(this.bgm2);

			out.writeShort(this.timelimit);

			// Whether randomstage is null selects the tail: type for random stages, otherwise
			// treasureid, bonusratio and addbonusitem. readExternal mirrors this branch.
			out.writeObject(this.randomstage);
			if (randomstage != null) {
				out.writeByte(this.type);
			} else {
				out.writeShort(this.treasureid);
				out.writeFloat(this.bonusratio);
				out.writeBoolean(this.addbonusitem);
			}
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.privately = in.readBoolean();

			this.name = (String)in.readObject();
			this.desc = (String)in.readObject();

			this.bannerid = in.readShort();
			this.sd2 = (String[])in.readObject();
			this.bgm1 = (String) in.readObject();
			this.bgm2 = (String) in.readObject();

			this.timelimit = in.readShort();

			this.randomstage = (int[])in.readObject();
			if (randomstage != null) {
				this.type = in.readByte();
			} else {
				this.treasureid = in.readShort();
				this.bonusratio = in.readFloat();
				this.addbonusitem = in.readBoolean();
			}
		}
	}
}
