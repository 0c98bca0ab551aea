/*
 * Bundles up to five events from one player, filled in order into seq1..seq5, into a single event
 * with id 57; all of them share its srcid. The first event is encoded in full, with a byte id and
 * its position block. Each later event carries only a packed id, a packed time and its subclass
 * body, so decoded later events keep their default position, direction and vertical velocity.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import raldelin.io.StreamTool;

/** 用于将较少的事件合并，构成序列 */
public class PlayerSequenceEvent extends AmpedEvent {
	/**
	 * Number of filled slots, which the wire format expects to be 1..5; encoding needs seq1 set.
	 */
	public int seqnum;

	public PlayerEvent seq1;
	public PlayerEvent seq2;
	public PlayerEvent seq3;
	public PlayerEvent seq4;
	public PlayerEvent seq5;

	public static PlayerSequenceEvent create(PlayerModel p) {
		PlayerSequenceEvent e = new PlayerSequenceEvent();
		e.srcid = p.getID();
		e.id = 57;
		return e;
	}

	/**
	 * 获取第#i个事件对象
	 */
	public PlayerEvent eventAt(int i) {
		// Index 0..4 maps to seq1..seq5; any other index, or an unfilled slot, yields null.
		switch(i) {
		case 0: return seq1;
		case 1: return seq2;
		case 2: return seq3;
		case 3: return seq4;
		case 4: return seq5;
		default: return null;
		}
	}

	public PlayerSequenceEvent addSequence(PlayerEvent e, int time) {
		// Shifts the passed event's own time by the offset before storing it; a sixth call throws
		// ArrayIndexOutOfBoundsException.
		e.time += time;
		switch(++seqnum) {
		case 1: seq1 = e; break;
		case 2: seq2 = e; break;
		case 3: seq3 = e; break;
		case 4: seq4 = e; break;
		case 5: seq5 = e; break;
		default: throw new ArrayIndexOutOfBoundsException(seqnum - 1);
		}
		return this;
	}

	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		seqnum = in.readByte();

		// The first id is a single unsigned byte, so only ids 0..255 round-trip.
		int eventId = in.readByte() & 0xFF;
		seq1 = (PlayerEvent)AmpedEvent.createEvent(eventId);
		seq1.id = eventId;
		seq1.srcid = srcid;
		seq1.decodeBody(in);

		if (seqnum > 1) seq2 = sdecode(in);
		if (seqnum > 2) seq3 = sdecode(in);
		if (seqnum > 3) seq4 = sdecode(in);
		if (seqnum > 4) seq5 = sdecode(in);
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeByte(seqnum);

		out.writeByte(seq1.id);
		seq1.encodeBody(out);

		if (seqnum > 1) sencode(seq2, out);
		if (seqnum > 2) sencode(seq3, out);
		if (seqnum > 3) sencode(seq4, out);
		if (seqnum > 4) sencode(seq5, out);
	}

	PlayerEvent sdecode(ObjectInput in) throws IOException, ClassNotFoundException {
		int id = StreamTool.readPackedInt(in);
		PlayerEvent ev = (PlayerEvent)createEvent(id);
		ev.id = id;
		ev.srcid = srcid;
		ev.time = StreamTool.readPackedInt((InputStream)in);
		ev.decodeBody2(in);
		return ev;
	}
	void sencode(PlayerEvent e, ObjectOutput out) throws IOException {
		StreamTool.writePackedInt(e.id, out);
		StreamTool.writePackedInt(e.time, (OutputStream)out);
		e.encodeBody2(out);
	}
}
