package raldelin.gfx.img;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds a width, a height and a fillin flag, serialized as two shorts and a boolean.
 */
public class StretchInfo implements Externalizable {
	public static final long serialVersionUID = 1;
	public int w,h;
	public boolean fillin;
	/**
	 * Externalizable deserialization needs this public no-argument constructor.
	 */
	public StretchInfo() {
	}
	public StretchInfo(int _w,int _h,boolean _f) {
		w=_w;
		h=_h;
		fillin=_f;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(w);
		out.writeShort(h);
		out.writeBoolean(fillin);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// readShort sign-extends, so only values from -32768 to 32767 survive a round trip.
		w = in.readShort();
		h = in.readShort();
		fillin = in.readBoolean();
	}
	public String toString() {
		return new StringBuilder().append("StretchInfo[").append(w).append(",").append(h).append("]").toString();
	}
}
