/*
 * Wraps another event for forwarding under id 162, with srcid taken from the create argument
 * rather than from the wrapped event; the body is the wrapped event's full encoding.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 转发事件
 */
public class RelayEvent extends AmpedEvent {
	public AmpedEvent e;

	public static RelayEvent create(int s, AmpedEvent ae) {
		RelayEvent e = new RelayEvent();
		e.srcid = s;
		e.id = 162;
		e.e = ae;
		return e;
	}

	public void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
		e = AmpedEvent.decode(in);
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		e.encode(out);
	}
}
