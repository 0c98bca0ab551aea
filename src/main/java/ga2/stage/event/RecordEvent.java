/*
 * Recording event with id 161 that stores complete events, each paired with a relative time in the
 * parallel time array.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

/**
 * 记录事件
 */
public class RecordEvent extends AmpedEvent {
	/** 存储的事件 */
	public AmpedEvent[] events;
	/** 事件相对时间 */
	public int[] time;

	public static RecordEvent create() {
		RecordEvent e = new RecordEvent();
		e.id = 161;
		return e;
	}

	public void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
		// The wire format is the count, then for each entry the self-describing event followed by
		// its packed time; encoding requires time to be at least as long as events.
		events = new AmpedEvent[StreamTool.readPackedInt(in)];
		time = new int[events.length];
		for (int l = 0; l < events.length; l++) {
			events[l] = AmpedEvent.decode(in);
			time[l] = StreamTool.readPackedInt(in);
		}
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		StreamTool.writePackedInt(events.length, out);
		for (int l = 0; l < events.length; l++) {
			events[l].encode(out);
			StreamTool.writePackedInt(time[l], out);
		}
	}
}
