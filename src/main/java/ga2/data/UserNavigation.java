/*
 * Stores a user's lounge, link point and position, packing lounge and link into one short on the
 * stream.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Position;

public class UserNavigation implements Externalizable, Cloneable {

	/** 自室 */
	public static int MYROOM = 0xFF;

	public int loungeid;
	/** 連結位置 */
	public int linkid;
	/** 移動位置 */
	public Position pos = new Position();

	public UserNavigation() {
	}

	public Object clone() {
		UserNavigation n = new UserNavigation();
		n.loungeid = this.loungeid;
		n.linkid = this.linkid;
		// pos is copied into the new object's own Position rather than shared.
		n.pos.set(this.pos);
		return n;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		//下位バイトに loungeid、上位バイトに linkid+1 を詰め込む
		out.writeShort(loungeid | (linkid+1)<<8);
		pos.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int i = in.readShort() & 0xFFFF;
		loungeid = i & 0xFF;
		linkid = (i >>> 8) - 1;
		pos.readExternal(in);
	}

}
