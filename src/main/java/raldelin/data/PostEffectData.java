/*
 * Stores five post-processing settings with their defaults and writes and reads them in one fixed
 * order: three floats, then two ints.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PostEffectData  implements Externalizable {
	public float focusdepth = 5;
	public float hazepow = 0.3f;
	public float hazespeed = 1;
	public int bloomcolor = 0xffffffff;
	public int bloomfb = 0;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(focusdepth);
		out.writeFloat(hazepow);
		out.writeFloat(hazespeed);
		out.writeInt(bloomcolor);
		out.writeInt(bloomfb);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		focusdepth = in.readFloat();
		hazepow = in.readFloat();
		hazespeed = in.readFloat();
		bloomcolor = in.readInt();
		bloomfb = in.readInt();
	}

}
