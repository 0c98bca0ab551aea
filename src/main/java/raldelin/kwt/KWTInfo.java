/*
 * Holds font setup: a list of font names to install and a list of named Font settings. font(name)
 * searches the list in order and appends a new blank Font when none matches, so repeated calls
 * with one name return the same object. Both lists are written as whole objects. Font writes its
 * own fields in a fixed order that readExternal must match.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class KWTInfo implements Externalizable
{
	public ArrayList ifonts=new ArrayList();
	public ArrayList fonts=new ArrayList();
	
	public void installFont (String s) { ifonts.add(s); }
	
	public Font font (String s)
	{
		for(int l=0; l < fonts.size(); l++) {
			Font f = (Font) fonts.get(l);
			if(f.name.equals(s)) return f;
		}
		Font f = new Font(); f.name=s; fonts.add(f);
		return f;
	}
	
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject(ifonts);
		out.writeObject(fonts);
	}
	
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		ifonts = (ArrayList)in.readObject();
		fonts = (ArrayList) in.readObject();
	}
	
	public static class Font implements Externalizable
	{
		String name, font, alt;
		int size, flags, bufsize, texformat;
		float leadingoffs, hoffset, ascoffset, dscoffset, advoffset;
		
		public Font set (String fn, int s, int f, int b, int t)
		{
			font=fn; size=s; flags=f; bufsize=b; texformat=t;
			return this;
		}
		
		public Font set (String fn, int s, int f, int b, int t, int oa)
		{
			// The int oa is stored as the float leadingoffs.
			font=fn; size=s; flags=f; bufsize=b; texformat=t; leadingoffs=oa;
			return this;
		}
		
		public Font altFont (String s) { alt=s; return this; }
		
		public void offset (float h, float asc, float dsc, float adv)
		{
			hoffset=h;
			ascoffset=asc;
			dscoffset=dsc;
			advoffset=adv;
		}
		
		public void writeExternal (ObjectOutput out) throws IOException
		{
			out.writeObject(name);
			out.writeObject(font);
			// size, flags and bufsize are written as single bytes and read back masked to 0 to
			// 255, so larger values keep only their low 8 bits.
			out.writeByte(size);
			out.writeByte(flags);
			out.writeByte(bufsize);
			out.writeInt(texformat);
			out.writeObject(alt);
			out.writeFloat(leadingoffs);
			out.writeFloat(hoffset);
			out.writeFloat(ascoffset);
			out.writeFloat(dscoffset);
			out.writeFloat(advoffset);
		}
		
		public void readExternal (ObjectInput oi) throws IOException, ClassNotFoundException
		{
			name = (String) oi.readObject();
			font = (String) oi.readObject();
			size = oi.readByte() & 0xff;
			flags = oi.readByte() & 0xff;
			bufsize = oi.readByte() & 0xff;
			texformat = oi.readInt();
			alt = (String) oi.readObject();
			leadingoffs = oi.readFloat();
			hoffset = oi.readFloat();
			ascoffset = oi.readFloat();
			dscoffset = oi.readFloat();
			advoffset = oi.readFloat();
		}
	}
	
}
