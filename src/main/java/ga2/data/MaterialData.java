/*
 * Holds one material's definition: its stats, rarity, an optional card skill and an optional
 * alchemy recipe. getName and getDesc build localized display text from the card skill fields.
 * writeExternal and readExternal use a fixed field order and widths, and the nested alchemy data
 * is written into the same stream, so any change to one method must be mirrored in the other.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MaterialData implements Externalizable,AmpedItem
{
	public static final int MIX_POWER = 0;
	public static final int MIX_TRICK = 1;
	public static final int MIX_LIFE = 2;
	
	/**
	 * Groups three outcome lists with a success rate and three requirement values; MaterialData
	 * reads and writes it in its own stream rather than through Java serialization.
	 */
	public static class AlchemyData
	{
		public static class Item extends UserItems.TerminableItem
		{
			/**
			 * Written as a full int after the parent item's fields.
			 */
			public int rate;
			
			public Item clone()
			{
				return (Item)super.clone();
			}
			
			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
			{
				super.readExternal(in);
				rate = in.readInt();
			}
			
			public void writeExternal(ObjectOutput out) throws IOException
			{
				super.writeExternal(out);
				out.writeInt(rate);
			}
		}
		
		public Item[] success, subsuccess, failure;
		public int successrate, reqpower, reqtrick, reqlife;
		
		/**
		 * Returns a new item with only the kind set; every other field keeps its default until the
		 * caller fills it in.
		 */
		public Item item(byte kind)
		{
			Item i = new Item();
			i.kind = kind;
			return i;
		}
		
		public UserItems.Item accs(int id, int rate)
		{
			// Passes 0 as the usable days.
			return accs(id, 0, rate);
		}
		
		public UserItems.Item accs(int id, int usable, int rate)
		{
			AlchemyData.Item i = item((byte)5);
			i.id = id;
			i.usableDays = usable;
			i.rate = rate;
			return i;
		}
		
		/**
		 * num is cast to short, so values above 32767 wrap.
		 */
		public AlchemyData.Item material(int id, int num, int rate)
		{
			AlchemyData.Item i = item((byte)12);
			i.id = id;
			i.num = (short)num;
			i.rate = rate;
			return i;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(success);
			out.writeObject(subsuccess);
			out.writeObject(failure);
			
			// The four values are stored as shorts and read back sign-extended, so values outside
			// -32768..32767 do not survive a round trip.
			out.writeShort(successrate);
			out.writeShort(reqpower);
			out.writeShort(reqtrick);
			out.writeShort(reqlife);
		}
		
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
		{
			success = (AlchemyData.Item[])in.readObject();
			subsuccess = (AlchemyData.Item[])in.readObject();
			failure = (AlchemyData.Item[])in.readObject();
			
			successrate = in.readShort();
			reqpower = in.readShort();
			reqtrick = in.readShort();
			reqlife = in.readShort();
		}
	}
	
	public boolean privately;
	public String name = "";
	public String desc = "";
	
	public int rare = 1;
	public int power;
	public int trick;
	public int life;
	
	public int random = 100;
	public int irregularrate;
	
	public int alchemyrate = -1;
	public int alchemycap = 0;
	
	public int cardskilltype;
	public int cardskill;
	public int cardskill_bustrate;
	public AlchemyData alchemy;
	
	public int efxicon;
	
	public int getID()
	{
		return StyleData._getID(this, GameSetting.getSetting().mat);
	}
	
	public boolean isCard()
	{
		// A material with a nonzero bust rate is not a card, and getName then shows 100 minus that
		// rate, for example 70 for a bust rate of 30.
		return (cardskill > 0 && cardskill_bustrate == 0);
	}
	
	public boolean isPrivately()
	{
		return privately;
	}
	
	public String getName()
	{
		if (cardskill > 0 && cardskill_bustrate > 0)
		{
			return GameSetting.getSetting().getLocalText("$useritem.skillmat.name", name, 100 - cardskill_bustrate);
		}
		return name;
	}
	
	public String getDesc()
	{
		String ds = desc;
		if (cardskill > 0)
		{
			GameSetting set = GameSetting.getSetting();
			SkillData sd = set.getSkill(cardskill);
			if (sd != null)
			{
				// The key is built by appending the type number, so type 2 looks up
				// "$useritem.skillmat.type2"; if the skill is not found, the plain description is
				// returned.
				String t = set.getLocalText("$useritem.skillmat.type"+cardskilltype);
				String s;
				if (cardskill_bustrate > 0) s = set.getLocalText("$useritem.skillmat.desc.rate", t, sd.getName(), 100-cardskill_bustrate);
				else s = set.getLocalText("$useritem.skillmat.desc", t, sd.getName());
				ds += s;
			}
		}
		return ds;
	}
	
	public String getIcon()
	{
		return "icon/mat/"+getID()+".agi";
	}
	
	public int getIconEffect()
	{
		return efxicon;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		
		// Each of these fields is one signed byte, so 200 is read back as -56.
		out.writeByte(rare);
		out.writeByte(power);
		out.writeByte(trick);
		out.writeByte(life);
		
		out.writeByte(random);
		out.writeByte(cardskilltype);
		
		out.writeShort(cardskill);
		// Clamps the field itself to 99 before writing, which keeps 100 minus the rate at least 1.
		if(cardskill_bustrate >= 100) cardskill_bustrate = 99;
		out.writeByte(cardskill_bustrate);
		
		out.writeByte(irregularrate);
		
		out.writeShort(alchemyrate);
		out.writeShort(alchemycap);
		
		// The flag tells readExternal whether alchemy data follows in the stream.
		if (alchemy != null)
		{
			out.writeBoolean(true);
			alchemy.writeExternal(out);
		}
		else out.writeBoolean(false);
		
		out.writeByte(efxicon);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		
		rare = in.readByte();
		power = in.readByte();
		trick = in.readByte();
		life = in.readByte();
		
		random = in.readByte();
		cardskilltype = in.readByte();
		
		cardskill = in.readShort();
		cardskill_bustrate = in.readByte();
		
		irregularrate = in.readByte();
		
		alchemyrate = in.readShort();
		alchemycap = in.readShort();
		
		// When the flag is false, alchemy keeps whatever value it already had.
		if (in.readBoolean())
		{
			alchemy = new AlchemyData();
			alchemy.readExternal(in);
		}
		
		// Masking with 0xff reads the icon effect back as 0..255, unlike the other byte fields.
		efxicon = in.readByte()&0xff;
	}
}
