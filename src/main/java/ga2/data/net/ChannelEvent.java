/*
 * Serializable channel event made of an event id, source id, sequence number, object and int
 * arguments, plus a room list id for some room events. srcid, seq and argi go through StreamTool's
 * packed encodings, with the signed variant for srcid and argi. readExternal must consume the
 * fields in exactly the order writeExternal emits them.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class ChannelEvent implements Externalizable {

    public static final int PLAYER_ADDED = 0x0a;
    public static final int PLAYER_REMOVED = 0x0b;
    public static final int PLAYER_LIST = 0x0c;
    public static final int PLAYER_CONDITION = 0x0d;
    public static final int PLAYER_NAMECHANGED = 0x0e;
    public static final int PLAYER_INFOCHANGED = 0x0f;
    public static final int PLAYER_PARTYID = 0x10;

    public static final int ROOM_ADDED = 0x14;
    public static final int ROOM_REMOVED = 0x15;
    public static final int ROOM_LIST = 0x16;
    public static final int ROOM_INFOCHANGE = 0x17;
    public static final int ROOM_MEMBERADDED = 0x18;
    public static final int ROOM_MEMBERREMOVED = 0x19;
    public static final int ROOM_STATE = 0x1a;
    public static final int ROOM_MASTERCHANGE = 0x1b;

    public static final int CHAT_MESSAGE = 0x1e;
    public static final int CHAT_LIST = 0x1f;

    public static final int SERVER_TIME_UPDATE = 0x24;
    public static final int SERVER_PING_INTERVAL = 0x25;
    public static final int SERVER_EVENT_END = 0x27;

    public static final int PARTY_ADDED = 0x28;
    public static final int PARTY_REMOVED = 0x29;
    public static final int PARTY_LIST = 0x2a;
    public static final int PARTY_ADDED_MENBER = 0x2b;
    public static final int PARTY_REMOVED_MENBER = 0x2c;

    public int id;
    public int srcid;
    public int seq;

    public Object argv;
    public int argi;

    /** ROOM_ADDED〜ROOM_STATEのイベントで対象となるRoomList */
    public int roomlistid;

    public ChannelEvent() {
    }

    public ChannelEvent(final int _id) {
	id = _id;
    }

    @Override
    public String toString() {
	return "ChannelEvent[" + id + "] src:" + srcid + " seq:" + seq + " argi:" + argi + " argv:" + argv;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	out.writeByte(id);
	StreamTool.writeSignedPackedInt(srcid, out);
	StreamTool.writePackedInt(seq, out);
	out.writeObject(argv);
	StreamTool.writeSignedPackedInt(argi, out);
	// The check covers 0x14–0x1a, so ROOM_MASTERCHANGE (0x1b) and non-room events carry no
	// roomlistid byte; the reader applies the same check to stay aligned.
	if (id >= ROOM_ADDED && id <= ROOM_STATE) {
	    out.writeByte(roomlistid);
	}
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	// id is read unsigned, so codes up to 255 round-trip; roomlistid below is read signed.
	id = in.readByte() & 0xff;
	srcid = StreamTool.readSignedPackedInt(in);
	seq = StreamTool.readPackedInt(in);
	argv = in.readObject();
	argi = StreamTool.readSignedPackedInt(in);
	if (id >= ROOM_ADDED && id <= ROOM_STATE) {
	    roomlistid = in.readByte();
	}
    }

}
