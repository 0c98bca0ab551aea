/*
 * Identifies an item by a type and a subtype, with a float that holds rare or, for type 0, a
 * count, and a flag streamed with them; motion is not streamed.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ItemInfo implements Externalizable {
	public byte typeid;
	public short subid;
	public float rare;
	public boolean newmedalcheck;
	public int motion;
	public static final int M_FRECKLE = 0;
	public static final int M_BOUND = 1;
	public ItemInfo() {}
	public ItemInfo(final int typeid, final int subid, final float rare) { this(typeid, subid, rare, false); }
	public ItemInfo(final int typeid, final int subid, final float rare, final boolean newmedalcheck) {
		this.typeid = (byte)typeid;
		// For type 0 the subid argument is stored in rare and subid is zeroed, so ItemInfo(0, 500)
		// keeps rare 500.0 and subid 0.
		if(typeid == (int)0) {this.subid = 0;this.rare = subid;}else {this.subid = (short)subid;this.rare = rare;}
		this.newmedalcheck = newmedalcheck;
	}
	public ItemInfo(final int typeid, final float rare) { this(typeid, 0, rare); }
	/**
	 * With two int arguments this overload is chosen over the float one, so ItemInfo(5, 3) stores
	 * subid 3 and rare 0.
	 */
	public ItemInfo(final int typeid, final int count) { this(typeid, count, 0); }
	public ItemInfo(final int typeid) { this(typeid, 0, 0); }
	public boolean isMedal() { return this.typeid == 15 && this.subid == 1; }
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(this.typeid);
		out.writeShort(this.subid);
		out.writeFloat(this.rare);
		out.writeBoolean(this.newmedalcheck);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.typeid	= in.readByte();
		this.subid	= in.readShort();
		this.rare	= in.readFloat();
		this.newmedalcheck	= in.readBoolean();
	}
}
