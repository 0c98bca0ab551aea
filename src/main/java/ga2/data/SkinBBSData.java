/*
 * Holds one skin board post: database fields filled by setDBData, plus a category bitmask that
 * setUpCategories turns into up to two category indices. Serialization writes the database fields
 * only; name, psd and the derived categories are not written.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SkinBBSData implements Externalizable
{

	public String name;

	// データベース
	public int index;
	public int time;
	public int popularity;
	public PlayerSkinCipherData psd;
	public String comment = "";
	/**
	 * Bits 0 to 4 each mark a category; -1 means unset.
	 */
	public byte categorybyte = -1;
	public int category1 = -1, category2 = -1;
	public int useridhash;

	public int skinID;
	/**
	 * Does not derive the categories; setUpCategories must be called after it.
	 */
	public void setDBData(int id,int t,int pop,String c,byte cate, int skinid, int userid)
	{
		index = id;
		time = t;
		popularity = pop;
		comment = c;
		skinID = skinid;
		categorybyte = cate;
		useridhash = userid;
	}

	/**
	 * The lowest set bit becomes category1 and the next becomes category2, and higher bits are
	 * ignored. Example: 6 gives 1 and 2; 4 alone gives 2 for both. Zero or a negative byte leaves
	 * both unchanged.
	 */
	public void setUpCategories() {
		boolean cat1set = false;
		if(categorybyte > 0) {
			if((categorybyte & 1) != 0) { category1 = 0; cat1set = true; }
			if((categorybyte & 2) != 0) {
				if(cat1set) { category2 = 1; return; }
				else { category1 = 1; cat1set = true; }
			}
			if((categorybyte & 4) != 0) {
				if(cat1set) { category2 = 2; return; }
				else { category1 = 2; cat1set = true; }
			}
			if((categorybyte & 8) != 0) {
				if(cat1set) { category2 = 3; return; }
				else { category1 = 3; cat1set = true; }
			}
			if((categorybyte & 0x10) != 0) {
				if(cat1set) { category2 = 4; return; }
				else { category1 = 4; cat1set = true; }
			}

			// With one bit set, both categories get the same value.
			if(cat1set && category2 == -1) category2 = category1;
		}
	}

	/////////////////////////////////////////

	public void writeExternal (ObjectOutput out) throws IOException
	{
		// Field order must match readExternal exactly.
		out.writeInt(index);
		out.writeInt(time);
		out.writeInt(popularity);
		GameSetting.writeText(comment, out);
		out.writeByte(categorybyte);
		out.writeInt(skinID);
		out.writeInt(useridhash);
	}

	public void readExternal (ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		index = in.readInt();
		time = in.readInt();
		popularity = in.readInt();
		// Comment text uses the GameSetting text helpers both ways.
		comment = GameSetting.readText(in);
		categorybyte = in.readByte();
		skinID = in.readInt();
		useridhash = in.readInt();
	}

}
