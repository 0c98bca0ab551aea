/*
 * Serializable command passed between channels. It holds a cid kind (request, return or one-way),
 * an id, target and sender channel numbers, a command name and an argument object. ret is not
 * written or read here, so it stays local to each side.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChannelCommand implements Externalizable {

    public static final int CID_REQUEST = 1;
    public static final int CID_RETURN = 2;
    public static final int CID_ONEWAY = 3;

    public int cid;
    public int id;
    public int ch;
    public int senderch;
    public String cmd;
    public Object arg;
    public transient Object ret;

    public ChannelCommand() {
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	cid = in.readByte();
	id = in.readInt();
	// Channels are read as unsigned bytes, 0 to 255.
	ch = in.readByte() & 0xff;
	senderch = in.readByte() & 0xff;
	cmd = in.readUTF();
	arg = in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	out.writeByte(cid);
	out.writeInt(id);
	out.writeByte(ch);
	out.writeByte(senderch);
	out.writeUTF(cmd);
	out.writeObject(arg);
    }

}
