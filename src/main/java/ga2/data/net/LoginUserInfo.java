/*
 * Holds a logged-in user's data, socket address and an id. Only these three fields are serialized,
 * in the order ud, addr, csid.
 */
package ga2.data.net;

import ga2.data.UserData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetSocketAddress;

public class LoginUserInfo implements Externalizable {
    public UserData ud;
    public InetSocketAddress addr;
    public int csid;
    /**
     * Not written by writeExternal, so it is null after readExternal.
     */
    public Object ref;
    public LoginUserInfo() {}
    public LoginUserInfo(UserData d, int id, InetSocketAddress a) {ud=d; csid=id;addr=a;}
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	ud = (ga2.data.UserData)in.readObject();
	addr = (InetSocketAddress)in.readObject();
	// Read as an unsigned byte, so csid must be 0–255 to round-trip.
	csid = in.readByte() & 0xff;
    }
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeObject(ud);
	out.writeObject(addr);
	out.writeByte(csid);
    }        
}
