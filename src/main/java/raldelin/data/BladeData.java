/*
 * Describes a blade trail: its placement (x,y,z and angles h,p,b), top and end size, cap settings,
 * a parts id and a type. toCurveData copies the size fields into a new CurveData and adds fixed
 * speed, tension and colour settings chosen by bladetype, then caches the result. The fields
 * travel through Externalizable as scaled shorts plus raw bytes.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;

public class BladeData implements Externalizable{
	public static final long serialVersionUID = 4773937785094815602L;
	
	public byte TYPE_SWORD = 0;
	public byte TYPE_PUNCH = 1;

	public float x,y,z,h,p,b;
	public float topw = 0.1f;
	public float toph = 0.1f;
	public float endw = 0.1f;
	public float endh = 0.1f;
	public float length = 1f;
	public float tcaplen = 0.5f;
	public float tcaph = 0.5f;
	public byte partsid = -1;
	public byte midtype = 3;
	public byte bladetype = 0;			// 0:sword 1:punch
	public byte blend = 2;
	
	/**
	 * Filled by the first toCurveData call; later changes to the fields are not seen while this
	 * cache is set.
	 */
	CurveData cd;

	public CurveData toCurveData(){
		if ( cd == null ){
			CurveData c = new CurveData();
			c.length = length;
			c.topw = topw;
			c.toph = toph;
			c.endw = endw;
			c.endh = endh;
			c.midtype = midtype;
			c.midspace = 4f;
			c.tcapw = 0;
			c.tcaph = tcaph;
			c.tcaplen = tcaplen;
			c.blend = blend;
			c.spd0 = 1;
			c.spd1 = 25.5f;
			c.growspd = 25;
			c.tension = 1.4f;

			// bladetype 0 and 1 differ only in motiontype and in ecap, which only type 1 sets; any
			// other bladetype keeps CurveData's own defaults for colour, caps, ipow and
			// motiontype.
			if ( bladetype == 0 ){					// sword type
				c.topr = 1.4f; c.topg = 0.6f; c.topb = 0.2f;
				c.endr = 0.6f; c.endg = 0.2f; c.endb = 0;

				c.tcap = true;
				c.topc = true;
				c.endc = true;
				c.ipow = 6;
				c.motiontype = 1;
			}else if ( bladetype == 1 ){			// punch type
				c.topr = 1.4f; c.topg = 0.6f; c.topb = 0.2f;
				c.endr = 0.6f; c.endg = 0.2f; c.endb = 0;

				c.tcap = true;
				c.topc = true;
				c.endc = true;
				c.ecap = true;
				c.ipow = 6;
				c.motiontype = 2;
			}

			// Runs only after every field is set, so both steps see the final values before the
			// curve is cached.
			c.updateParams();
			c.updateResource();
			cd = c;
		}
		return cd;
	}


	public void writeExternal(ObjectOutput out) throws IOException {
		// Positions and sizes use KMath with factor 100, and the angles h,p,b use factor 10.
		// readExternal must use the same factors in the same order, with blend written before
		// bladetype.
		out.writeShort(KMath.asInt(x,100f));
		out.writeShort(KMath.asInt(y,100f));
		out.writeShort(KMath.asInt(z,100f));
		out.writeShort(KMath.asInt(h,10f));
		out.writeShort(KMath.asInt(p,10f));
		out.writeShort(KMath.asInt(b,10f));
		out.writeShort(KMath.asInt(topw,100f));
		out.writeShort(KMath.asInt(toph,100f));
		out.writeShort(KMath.asInt(endw,100f));
		out.writeShort(KMath.asInt(endh,100f));
		out.writeShort(KMath.asInt(length,100f));
		out.writeShort(KMath.asInt(tcaplen,100f));
		out.writeShort(KMath.asInt(tcaph,100f));
		out.writeByte(partsid);
		out.writeByte(midtype);
		out.writeByte(blend);
		out.writeByte(bladetype);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		x = KMath.asFloat(in.readShort(), 100f);
		y = KMath.asFloat(in.readShort(), 100f);
		z = KMath.asFloat(in.readShort(), 100f);
		h = KMath.asFloat(in.readShort(), 10f);
		p = KMath.asFloat(in.readShort(), 10f);
		b = KMath.asFloat(in.readShort(), 10f);
		topw = KMath.asFloat(in.readShort(), 100f);
		toph = KMath.asFloat(in.readShort(), 100f);
		endw = KMath.asFloat(in.readShort(), 100f);
		endh = KMath.asFloat(in.readShort(), 100f);
		length = KMath.asFloat(in.readShort(), 100f);
		tcaplen = KMath.asFloat(in.readShort(), 100f);
		tcaph = KMath.asFloat(in.readShort(), 100f);
		partsid = in.readByte();
		midtype = in.readByte();
		blend = in.readByte();
		bladetype = in.readByte();
	}
	
}
