/*
 * Records which (kind, id) pairs a user owns as two parallel Inttables keyed by insertion
 * position, so entry i of kind belongs with entry i of id.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Inttable;

public class UserGacha implements Externalizable, Cloneable {

	Inttable kind;
	Inttable id;

	public boolean getItem(int _kind, int _id) {
		if (kind == null || id == null) return false;
		for (int i=0; i< kind.size(); i++) {
			if (((Integer)kind.get(i)).intValue() == _kind && ((Integer)id.get(i)).intValue() == _id) {
				return true;
			}
		}
		return false;
	}

	public void setItem(int _kind, int _id) {

		// Duplicates are ignored, and each new pair goes under the next index of both tables.
		if (getItem(_kind, _id)) return;
		
		if (kind == null) {
			kind = new Inttable();
		}
		if (id == null) {
			id = new Inttable();
		}

		kind.put(kind.size(), new Integer(_kind));
		id.put(id.size(), new Integer(_id));
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(kind);
		out.writeObject(id);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		kind = (Inttable)in.readObject();
		id = (Inttable)in.readObject();

		// A stream whose first kind entry is not -1 has both tables emptied and seeded with -1 at
		// index 0.
		if (kind != null && ((Integer)kind.get(0)).intValue() != -1) {
			kind.clear();
			id.clear();
			int ver = -1;
			kind.put(0, new Integer(ver));
			id.put(0, new Integer(ver));
		}
	}
}
