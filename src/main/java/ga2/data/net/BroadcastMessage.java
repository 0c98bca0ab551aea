/*
 * Serializable message made of a type code, a channel id and either an int or an object argument.
 * Each argument constructor fills only one of the two, and writeExternal always sends both, with
 * the unset one as 0 or null. toString prints all four fields for logging.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BroadcastMessage implements Externalizable {
    public static final int TYPE_SETUSER = 0;
    public static final int TYPE_RESETUSER = 1;
    public static final int TYPE_CHECK_USER = 4;

    public static final int TYPE_NOTICEALL = 9;
    public static final int TYPE_REFLESHRANKING = 10;
    public static final int TYPE_CHANNELENABLE = 11;
    public static final int TYPE_CHANNELDISABLE = 12;
    public static final int TYPE_LOGOUT_USER = 13;
    public static final int TYPE_CHAT = 14;
    public static final int TYPE_GLOBALSHOP = 15;
    public static final int TYPE_LOUNGEEVENT = 16;
    public static final int TYPE_GUILDBATTLE_BULLETININFO = 17;
    public static final int TYPE_REQUEST_GUILDBATTLE_BULLETININFO = 18;

    public int type;
    public int chid;
    public int argi;

    public Object arg;

    public BroadcastMessage() {
    }

    public BroadcastMessage(final int t, final int ch, final int i) {
	type = t;
	chid = ch;
	argi = i;
    }

    public BroadcastMessage(final int t, final int ch, final Object o) {
	type = t;
	chid = ch;
	arg = o;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	out.writeByte(type);
	// The channel is shifted by one into an unsigned byte, so -1 travels as 0 and the read below
	// restores it. Channels from -1 to 254 survive the round trip.
	out.writeByte(chid + 1);
	out.writeInt(argi);
	out.writeObject(arg);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	// type is read back signed, and the TYPE constants, which all lie in 0–18, return unchanged.
	type = in.readByte();
	chid = (in.readByte() & 0xff) - 1;
	argi = in.readInt();
	arg = in.readObject();
    }

    @Override
    public String toString() {
	return super.getClass().getSimpleName() + "[type=" + type + ",chid=" + chid + ",argi=" + argi + "arg=" + arg
		+ "]";
    }

}
