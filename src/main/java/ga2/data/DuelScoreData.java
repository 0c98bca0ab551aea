/*
 * Holds an array of per-duel win and loss score records and streams it through GameSetting's array
 * helpers.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DuelScoreData implements Externalizable, Cloneable {
	public DuelScores[] scores;


	/**
	 * Shallow copy: the clone shares the same scores array and the same DuelScores objects.
	 */
	public Object clone() {
		try {
			DuelScoreData d = (DuelScoreData) super.clone();
			return d;
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Returns a new record with all four counters at 0 without adding it to scores.
	 */
	public DuelScores create() {
		return new DuelScores();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		GameSetting.writeArray(this.scores, out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.scores = (DuelScores[])GameSetting.readArray(DuelScores.class, in);
	}

	public static class DuelScores implements Externalizable, Cloneable {
		public int wscore;
		public int wwin;
		public int lscore;
		public int lwin;

		public Object clone() {
			try {
				DuelScores d = (DuelScores) super.clone();
				return d;
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Four ints in a fixed order, read back in the same order by readExternal.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(this.wscore);
			out.writeInt(this.wwin);
			out.writeInt(this.lscore);
			out.writeInt(this.lwin);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.wscore = in.readInt();
			this.wwin = in.readInt();
			this.lscore = in.readInt();
			this.lwin = in.readInt();
		}

	}
}
