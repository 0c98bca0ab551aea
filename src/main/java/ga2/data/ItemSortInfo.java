/*
 * Keeps view settings for 19 item kinds, each made of two flags and a selected index, and creates
 * each one on first access. Serialization writes the slot count and then each Info as an object.
 * Reading copies back at most 19 entries, so a longer stream is cut short and a shorter one leaves
 * the later slots as they were.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ItemSortInfo implements Externalizable
{
	Info[] info = new Info[19];

	/**
	 * Returns null for kinds outside the array. For a kind inside it, a default Info is created on
	 * demand, so a valid kind never gives null.
	 */
	public Info getInfo(byte kind)
	{
		if(kind >= info.length || kind < 0)
			return null;
		if(info[kind] == null)
			info[kind] = new Info();
		return info[kind];
	}
	
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		Info[] i = new Info[in.readShort() & 0xFFFF];
		for(int l = 0; l < i.length; l++)
		{
			i[l] = new Info();
			// readObject replaces the Info that was just built, and gives null where a slot was
			// written empty.
			i[l] = (Info)in.readObject();
		}
		
		System.arraycopy(i, 0, info, 0, Math.min(i.length,  info.length));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeShort(info.length);
		for(int l = 0; l < info.length; l++)
			out.writeObject(info[l]);
	}
	
	public static class Info implements Externalizable
	{
		public boolean widestate = false;
		public boolean scstate = false;
		public int selected = 0;
	
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			byte state = in.readByte();
			widestate = (state & 0x01) != 0;
			scstate = (state & 0x02) != 0;
			selected = in.readInt();
		}
	
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// Packs widestate into bit 0 and scstate into bit 1. For example, both flags true give
			// 0x03, which matches the masks in readExternal.
			byte state = 0;
			state = flag(state, widestate, 0);
			state = flag(state, scstate, 1);
			out.writeByte(state);
			out.writeInt(selected);
		}
		/**
		 * Sets or clears bit no. For no = 1 the mask is 0x02, and clearing ANDs the state with its
		 * complement 0xFD.
		 */
		public byte flag(byte state, boolean flg, int no)
		{
				byte msk = 0;
				msk |= 1 << no;
				if (flg)
						state |= msk;
				else {
						msk ^= 255;
						state &= msk;
				}
			return state;
		}
		
	}
}
