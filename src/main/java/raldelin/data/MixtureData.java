/*
 * Holds a material layer's settings: mode, blend, texture name, an RGBA color in 0..1 and a
 * priority. writeExternal and readExternal store them in a compact, fixed order.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Vector3D;

public class MixtureData implements Externalizable {
	public int mode = 1;
	
	public int blend = 1;
	
	public String tex = "";
	
	public float R = 1f;
	
	public float G = 1f;
	
	public float B = 1f;
	
	public float A = 1f;
	
	public int prio = 3;
	
	/**
	 * scale is not serialized and keeps its default after reading.
	 */
	public Vector3D scale = new Vector3D(1f, 1f, 1f);
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(mode);
		out.writeByte(blend);
		out.writeObject(tex);
		// Each channel is truncated to one byte and read back masked and divided by 255; 0.5
		// becomes 127, which reads back as about 0.498.
		out.writeByte((byte)(R * 255f));
		out.writeByte((byte)(G * 255f));
		out.writeByte((byte)(B * 255f));
		out.writeByte((byte)(A * 255f));
		out.writeByte(prio);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		mode = in.readByte();
		blend = in.readByte();
		tex = (String)in.readObject();
		R = (in.readByte() & 0xFF) / 255f;
		G = (in.readByte() & 0xFF) / 255f;
		B = (in.readByte() & 0xFF) / 255f;
		A = (in.readByte() & 0xFF) / 255f;
		prio = in.readByte();
	}
}
