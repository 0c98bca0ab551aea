/*
 * Sends clock-sync messages in two forms: a request (id 81) that holds only the sender id, and a
 * response (id 82) that also holds the server clock and the last event clock. The receiver stamps
 * its own time into recvclock while it decodes the body.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class ClockSyncEvent extends AmpedEvent {

	public int serverclock;
	
	public int lasteventclock;

	public byte senderid;
	
	public int recvclock;

	public static ClockSyncEvent createRequest(byte senderid) {
		ClockSyncEvent e = new ClockSyncEvent();
		e.id = 81;
		e.senderid = senderid;
		return e;
	}
	
	public static ClockSyncEvent createResponse(int c,byte senderid,int _lasteventclock) {
		ClockSyncEvent e = new ClockSyncEvent();
		e.id = 82;
		e.serverclock = c;
		e.lasteventclock = _lasteventclock;
		e.senderid = senderid;
		return e;
	}

	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Set from the local clock when the body is decoded, before any field is read; encodeBody
		// never writes it.
		recvclock = raldelin.util.Clock.time();
		senderid = in.readByte();
		// The id has to be set before the body is read, and encodeBody uses the same test, so a
		// request carries only the sender byte.
		if(id == 82) {
			serverclock = raldelin.io.StreamTool.readPackedInt(in);
			lasteventclock = raldelin.io.StreamTool.readPackedInt(in);
		}
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeByte(senderid);
		if(id == 82) {
			raldelin.io.StreamTool.writePackedInt(serverclock, (OutputStream) out);
			raldelin.io.StreamTool.writePackedInt(lasteventclock, (OutputStream) out);
		}
	}

}
