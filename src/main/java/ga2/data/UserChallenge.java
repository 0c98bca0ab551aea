/*
 * Keeps a player's challenge records in an Inttable keyed by challenge id and compares each best
 * score with GameSetting's challenge data to give a clear state. Records are stored as packed
 * ints.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.util.Inttable;

public class UserChallenge implements Externalizable {

	public Inttable records;

	public UserChallenge() {
		records = new Inttable();
	}

	/**
	 * deepClone gives the copy its own records.
	 */
	public UserChallenge clone() {
		UserChallenge c = new UserChallenge();
		c.records = records.deepClone();
		return c;
	}

	public Record getRecord(int cid) {
		return (Record) records.get(cid);
	}

	public void putRecord(Record record) {
		// Keyed by record.id, so a record with the same id replaces the old one.
		records.put(record.id, record);
	}

	/**
	 * Returns 0 for no or nonpositive score, 1 for a positive score, and 2 at or above
	 * getscore_perfect. With a perfect score of 1000, a best of 1000 gives 2 and a best of 400
	 * gives 1. cid must lie within the challenge array.
	 */
	public int getClearState(int cid) {
		Record record = (Record) records.get(cid);
		ChallengeData challengeData = GameSetting.getSetting().challenge[cid];
		if (challengeData == null || record == null || record.bestscore == 0) {
			return 0;
		} else {
			return record.bestscore >= challengeData.getscore_perfect ? 2 : record.bestscore > 0 ? 1 : 0;
		}
	}

	public static class Record implements Externalizable, Cloneable {
		public int id;
		public int challenged;
		public int bestscore;

		public Object clone() {
			try {
				return super.clone();
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Writes id, challenged and bestscore in the order readExternal reads them.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			StreamTool.writePackedInt(id, out);
			StreamTool.writePackedInt(challenged, out);
			StreamTool.writePackedInt(bestscore, out);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			id = StreamTool.readPackedInt(in);
			challenged = StreamTool.readPackedInt(in);
			bestscore = StreamTool.readPackedInt(in);
		}

	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(records);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		records = (Inttable) in.readObject();
	}

}
