/*
 * Describes one lounge: its ids, member count, address and ssid. It is written in a compact field
 * order that readExternal mirrors exactly.
 */
package ga2.data.net;

import ga2.stage.StageServer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LoungeInfo implements Externalizable, Cloneable {
    public int loungeid;
    public int stageid;
    public int subroom;
    public int membernum;
    public String addr;
    public int ssid;
    /**
     * Not written by writeExternal, so it is null on any deserialized copy.
     */
    public transient StageServer server;

    public Object clone() {
	try { return super.clone(); } catch(Exception e) {return null;}
    }
    public void writeExternal(ObjectOutput out) throws IOException {
	// The write order differs from the declaration order; readExternal must read in this same
	// order.
	out.writeShort(loungeid);
	out.writeByte(subroom);
	out.writeShort(membernum);
	out.writeObject(addr);
	out.writeInt(ssid);
	out.writeShort(stageid);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	// The short fields are read unsigned and so cover 0–65535. subroom is read as a signed byte,
	// so it round-trips only within -128..127.
	loungeid = in.readShort() & 0xffff;
	subroom = in.readByte();
	membernum = in.readShort() & 0xffff;
	addr = (String)in.readObject();
	ssid = in.readInt();
	stageid = in.readShort() & 0xffff;
    }
}
