/*
 * Splits an encoded event into numbered pieces and joins them back. Each fragment carries a
 * sequence number, its index, the total count and a byte chunk. mergeEvent joins the chunks and
 * decodes the result as one event.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FragmentEvent extends AmpedEvent {
	
	public int seq;
	
	public int idx;
	
	public int num;
	
	public byte[] data;

	/**
	 * Joins the chunks in array order, not by idx, so the caller must sort the fragments first.
	 * Any failure is printed and gives null.
	 */
	public static AmpedEvent mergeEvent(FragmentEvent[] e) {
		try {
			byte[][] ab = new byte[e.length][];
			for(int l=0;l<e.length;l++) {
				ab[l] = e[l].data;
			}
			byte[] b = raldelin.util.RaldelinUtil.mergeBytes(ab);
			raldelin.io.ExternalizerInputStream eis =
				new raldelin.io.ExternalizerInputStream(new java.io.ByteArrayInputStream(b), false);
			return decode(eis);
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static FragmentEvent create(int seq,int idx,int num,byte[] data) {
		FragmentEvent e = new FragmentEvent();
		e.id = 160;
		e.seq = seq;
		e.idx = idx;
		e.num = num;
		e.data = data;
		return e;
	}

	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Read as an unsigned 16-bit value, so seq runs from 0 to 65535. Idx and num are read
		// signed.
		seq = in.readShort() & 0xffff;
		idx = in.readByte();
		num = in.readByte();
		// The length prefix is an unsigned short, so one chunk holds at most 65535 bytes.
		data = new byte[in.readShort() & 0xffff];
		in.readFully(data);
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeShort(seq);
		out.writeByte(idx);
		out.writeByte(num);
		out.writeShort(data.length);
		out.write(data, 0, data.length);
	}

}
