/*
 * Decides whether a drop boost applies to an item by matching its kind and id against a list of
 * pairs, and reads and writes that list.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DropBoostData implements Externalizable {
	public static final int ITEMDROPBOOST = 0;
	public static final int EVENTDROPBOOST = 1;

	public boolean baseticketenable = true;
	public int[][] arg; //[kind, id]; id -1 matches any

	public boolean isBoostEnable(UserItems.Item item) {
		int id = item.id;
		int kind = item.kind;
		boolean hit = false;
		for (int i = 0; i < arg.length; i++) {
			if (arg[i][0] == kind && (arg[i][1] == id || arg[i][1] == -1)) {
				hit = true;
				break;
			}
		}
		// baseticketenable flips the list's meaning: true makes it an exclusion list, false an
		// inclusion list. With arg {{3,-1}} and an item of kind 3, true gives false and false
		// gives true.
		return baseticketenable ? !hit : hit;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(baseticketenable);
		// The pair count is one byte, read back unsigned, so at most 255 pairs survive.
		out.writeByte(arg.length);
		for (int i = 0; i < arg.length; i++) {
			out.writeInt(arg[i][0]);
			out.writeInt(arg[i][1]);
		}
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		baseticketenable = in.readBoolean();
		int len = in.readByte() & 0xff;
		arg = new int[len][2];
		for (int i = 0; i < len; i++) {
			arg[i][0] = in.readInt();
			arg[i][1] = in.readInt();
		}
	}
}
