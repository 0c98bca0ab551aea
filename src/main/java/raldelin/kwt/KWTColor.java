/*
 * Holds an RGBA color as four bytes built from packed ints, ints from 0 to 255 or floats from 0 to
 * 1, and blends colors channel by channel. Java bytes are signed, so every read that treats a
 * channel as a number masks it with 0xff. Serialization writes the four raw bytes in r, g, b, a
 * order, and readExternal reads them back in that same order.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KWTColor implements Externalizable {
	public static final int serialVersionUID = 1;
	
	public static KWTColor 
		clear=new KWTColor(0,0,0),
		white=new KWTColor(1,1,1),
		red2=new KWTColor(1,0,0),
		green2=new KWTColor(0,1,0),
		blue2=new KWTColor(0,0,1),
		bgray2=new KWTColor(0.5f,0.5f,0.5f),
		bgray3=new KWTColor(0.8f,0.8f,0.8f),
		gray5=new KWTColor(0.2f,0.2f,0.2f);
	
	public static final KWTColor
		orange1=new KWTColor(191,89,0),
		orange2=new KWTColor(255,102,0),
		yellow1=new KWTColor(165,132,0),
		yellow2=new KWTColor(255,204,0),
		gray6=new KWTColor(204,204,204);
	
	public byte r,g,b,a;

	public KWTColor () { }
	
	public KWTColor (KWTColor c)
	{
		set(c);
	}
	
	public KWTColor (KWTColor c, float _a)
	{
		set(c);
		// An alpha from 0 to 1 overrides the copied alpha; 0.5 truncates to 127.
		a=(byte) (_a*255);
	}
	
	/**
	 * Packed with r in the top byte down to a in the low byte; 0xff8000ff gives r 255, g 128, b 0
	 * and a 255.
	 */
	public KWTColor (int rgba) { set(rgba >>> 24,(rgba >>> 16) & 0xff,(rgba >>> 8) & 0xff,rgba&0xff); }
	public KWTColor (int _r, int _g, int _b) { set(_r,_g,_b,0xff); }
	public KWTColor (int _r, int _g, int _b, int _a) { set(_r,_g,_b,_a); }
	public KWTColor (float _r, float _g, float _b) { set(_r,_g,_b,1); }
	public KWTColor (float _r, float _g, float _b, float _a) { set(_r,_g,_b,_a); }

	public KWTColor set (KWTColor c)
	{
		r=c.r;
		g=c.g;
		b=c.b;
		a=c.a;
		return this;
	}
	
	public KWTColor set (int rgba) { return set(rgba >>> 24,(rgba >>> 16) & 0xff,(rgba >>> 8) & 0xff,rgba&0xff); }
	
	/**
	 * Values wrap through the byte cast, so 256 stores 0.
	 */
	public KWTColor set (int _r, int _g, int _b, int _a)
	{
		r=(byte)_r;
		g=(byte)_g;
		b=(byte)_b;
		a=(byte)_a;
		return this;
	}
	
	public KWTColor set (float _r, float _g, float _b, float _a)
	{
		// Scaled by 255 and truncated; 1 gives 255 and 0.5 gives 127.
		r=(byte)(_r * 0xff);
		g=(byte)(_g * 0xff);
		b=(byte)(_b * 0xff);
		a=(byte)(_a * 0xff);
		return this;
	}
	
	public int getInt () { return ((r & 0xff) << 24) | ((g & 0xff) << 16) | ((b & 0xff) << 8) | (a & 0xff); }
	
	public final static KWTColor interpolate (KWTColor a, KWTColor b, float w) { return interpolate(a,b,w,new KWTColor()); }
	
	public final static KWTColor interpolate (KWTColor a, KWTColor b, float w, KWTColor dst)
	{
		// Masking reads each channel as 0 to 255 before blending; w 0.5 between 0 and 255 gives
		// 127.
		dst.r=(byte) ((a.r&0xff) + ((b.r&0xff) - (a.r&0xff)) * w);
		dst.g=(byte) ((a.g&0xff) + ((b.g&0xff) - (a.g&0xff)) * w);
		dst.b=(byte) ((a.b&0xff) + ((b.b&0xff) - (a.b&0xff)) * w);
		dst.a=(byte) ((a.a&0xff) + ((b.a&0xff) - (a.a&0xff)) * w);
		return dst;
	}
	
	public final static int interpolate (int a, int b, float w)
	{
		// The same per-channel blend on packed RGBA ints, with each result shifted back into its
		// own byte.
		return (((int) ((a >>> 24 & 0xff) + ((b >>> 24 & 0xff) - (a >>> 24 & 0xff)) * w)) << 24) |
			(((int) ((a >>> 16 & 0xff) + ((b >>> 16 & 0xff) - (a >>> 16 & 0xff)) * w)) << 16) |
			(((int) ((a >>> 8 & 0xff) + ((b >>> 8 & 0xff) - (a >>> 8 & 0xff)) * w)) << 8) |
			((int) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * w));
	}
	
	public String toString () {
		// Prints the signed bytes, so 255 shows as -1.
		return getClass().getName()+"[r="+r+",g="+g+",b="+b+",a="+a+"]";
	}
	
	public void writeExternal (ObjectOutput out) throws IOException {
		out.writeByte(r);
		out.writeByte(g);
		out.writeByte(b);
		out.writeByte(a);
	}
	
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		r = in.readByte();
		g = in.readByte();
		b = in.readByte();
		a = in.readByte();
	}
	
}
