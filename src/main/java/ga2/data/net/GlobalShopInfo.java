/*
 * Serializable record that pairs a vender id with a shop status and a shop info object. It writes
 * them in a fixed order, and readExternal reads them back in the same order.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GlobalShopInfo implements Externalizable, Cloneable {
    public int venderid;
    public ga2.data.GlobalShopData.Status status;
    public RotenInfo.Global info;
    public GlobalShopInfo() {}
    public GlobalShopInfo(int venderid, ga2.data.GlobalShopData.Status status, RotenInfo.Global info) {
	this.venderid = venderid;
	this.status = status;
	this.info = info;
    }
    public GlobalShopInfo clone() {
	// Object.clone gives a shallow copy, so status and info stay shared; if cloning fails it
	// returns null.
	try {return (GlobalShopInfo)super.clone();} catch(Exception ex) {return null;}
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	// Written as one byte and read back unsigned, so only 0–255 round-trips.
	venderid = in.readByte() & 0xff;
	status = (ga2.data.GlobalShopData.Status)in.readObject();
	info = (RotenInfo.Global)in.readObject();
    }
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeByte(venderid);
	out.writeObject(status);
	out.writeObject(info);
    }
}
