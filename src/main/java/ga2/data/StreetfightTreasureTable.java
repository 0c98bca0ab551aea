/*
 * Maps score thresholds to reward item lists and, for a given score, collects copies of the items
 * from every tier that score reaches.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class StreetfightTreasureTable implements Externalizable {

	public StreetTreasureTable[] table;

	/**
	 * Tiers add up: with thresholds 100 and 500, a score of 300 gets the first tier's items only,
	 * and 600 gets both. Null tiers, null present arrays and null items are skipped, but table
	 * itself must be set.
	 */
	public ArrayList getTreasure(int score) {

		ArrayList treasure = new ArrayList();

		for (int i=0;i<table.length;i++) {
			if (table[i]!=null) {
				if (table[i].present!=null) {
					if (score>=table[i].score) {
						for (int j=0;j<table[i].present.length;j++) {
							UserItems.TerminableItem item = table[i].present[j];
							// Cloned so that callers can change the returned items without
							// altering the table.
							if (item!=null) treasure.add(item.clone());
						}
					}
				}
			}
		}

		return treasure;

	}


	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(table);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		table = (StreetTreasureTable[])in.readObject();
	}


	public static class StreetTreasureTable implements Externalizable {
		public int score;
		public UserItems.TerminableItem[] present;

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(score);
			out.writeObject(present);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			score = in.readInt();
			present = (UserItems.TerminableItem[])in.readObject();
		}

		/**
		 * Returns a new item with gettype preset to 22.
		 */
		public UserItems.TerminableItem item() {
			UserItems.TerminableItem ti = new UserItems.TerminableItem();
			ti.gettype = 22;
			return ti;
		}
	}

	public StreetTreasureTable treasure() {
		return new StreetTreasureTable();
	}


}
