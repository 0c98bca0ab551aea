/*
 * Holds guild name and icon edit prices plus a catalogue of rooms and purchasable goods, and
 * writes it to and reads it from an object stream as one nested record. writeExternal walks the
 * tree top-down: prices, then rooms with each room's layouts, then goods. readExternal rebuilds it
 * in exactly that order, creating each Room, Layout and Goods before letting it read its own
 * fields. A change to any field's width or position must be made in both methods of the same
 * class, or every later field in the stream is misread.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GuildSetting implements Externalizable {

	public int nameedit_price;
	public int iconedit_price;
	public Room[] room;
	public Goods[] goods;

	/**
	 * Matches by reference, not equals, so a Goods copy with the same fields gives -1; a null
	 * argument also gives -1 instead of matching an empty slot.
	 */
	public int goodsIndexOf(Goods good) {
		if (good == null) return -1;
		for (int i = 0; i < goods.length; i++) { if (good == goods[i]) return i; }
		return -1;
	}
	/**
	 * Prices go out as shorts and are read back signed, so only -32768..32767 round-trips; 40000
	 * would come back as -25536. Every room slot must be non-null, while goods slots may be null.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(nameedit_price);
		out.writeShort(iconedit_price);
		// The room count is one byte read back signed, so up to 127 rooms round-trip; 128 reads
		// back as -128 and the array allocation fails.
		out.writeByte(room.length);
		for(int i = 0; i < room.length; i++) { room[i].writeExternal(out); }
		out.writeShort(goods.length);
		for (int i = 0; i < goods.length; i++) {
			// A presence flag comes before each goods entry so null slots keep their position;
			// readExternal leaves those slots null.
			if (goods[i] != null) {
				out.writeBoolean(true);
				goods[i].writeExternal(out);
			} else {
				out.writeBoolean(false);
			}
		}
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.nameedit_price = in.readShort();
		this.iconedit_price = in.readShort();
		this.room = new Room[in.readByte()];
		for(int i = 0; i < this.room.length; i++) {
			this.room[i] = new Room();
			this.room[i].readExternal(in);
		}
		this.goods = new Goods[in.readShort()];
		for (int i = 0; i < this.goods.length; i++) {
			if (in.readBoolean()) {
				this.goods[i] = new Goods();
				this.goods[i].readExternal(in);
			}
		}
	}

//goods
	public static final int GOODS_GRADE2			= 0x02;
	public static final int GOODS_GRADE3			= 0x03;
	public static final int GOODS_GRADE4			= 0x04;
	public static final int GOODS_GRADE5			= 0x05;
	public static final int GOODS_GRADE6			= 0x06;
	public static final int GOODS_GRADE7			= 0x07;
	public static final int GOODS_GRADE8			= 0x08;
	public static final int GOODS_GRADE9			= 0x09;
	public static final int GOODS_GRADE10			= 0x0A;
	public static final int GOODS_ROOMLEVEL2		= 0x0B;
	public static final int GOODS_ROOMLEVEL3		= 0x0C;
	public static final int GOODS_ROOMLEVEL4		= 0x0D;
	public static final int GOODS_ROOMLEVEL5		= 0x0E;
	public static final int GOODS_ROOMLEVEL6		= 0x0F;
	public static final int GOODS_STARBOOST1		= 0x10;
	public static final int GOODS_STARBOOST2		= 0x11;
	public static final int GOODS_STARBOOST3		= 0x12;
	public static final int GOODS_MONEYBOOST		= 0x13;
	public static final int GOODS_SCOREBOOST		= 0x14;
	public static final int GOODS_LAYOUT_SMALLMAT	= 0x1E;
	public static final int GOODS_LAYOUT_SMALLOBJ	= 0x1F;
	public static final int GOODS_LAYOUT_MEDIUMMAT	= 0x20;
	public static final int GOODS_LAYOUT_MEDIUMOBJ	= 0x21;
	public static final int GOODS_LAYOUT_BIGMAT		= 0x22;
	public static final int GOODS_LAYOUT_BIGOBJ		= 0x23;
	public static final int GOODS_LAYOUT_HUGEMAT	= 0x24;
	public static final int GOODS_LAYOUT_HUGEOBJ	= 0x25;

	/**
	 * Goods is a static nested class, so this instance method is only a factory and ties the new
	 * object to nothing here.
	 */
	public Goods goods() { return new Goods(); }
	public static class Goods {
		public String	name = "";
		public int		price;
		public String	desc = "";
		public int		type;
		public String	path;
		public float	rate = 1.0f;
		public int[]	require;
		public int[]	showrequire;
		public String toString() { return name; }
		/**
		 * name and desc go through writeUTF and so must be non-null, whereas path and both int
		 * arrays go through writeObject and may be null. type is kept to one byte and read back
		 * signed.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(this.name);
			out.writeInt(this.price);
			out.writeUTF(this.desc);
			out.writeByte(this.type);
			out.writeObject(this.path);
			out.writeFloat(this.rate);
			out.writeObject(this.require);
			out.writeObject(this.showrequire);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.name			= in.readUTF();
			this.price			= in.readInt();
			this.desc			= in.readUTF();
			this.type			= in.readByte();
			this.path			= (String)in.readObject();
			this.rate			= in.readFloat();
			this.require		= (int[])in.readObject();
			this.showrequire	= (int[])in.readObject();
		}
	}
//room
	public static class Room {
		public String	path;
		public Layout[]	layout;
		public Layout layout() { return new Layout(); }
		/**
		 * Same one-byte count rule as for rooms: at most 127 layouts, and each layout slot must be
		 * non-null.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(this.path);
			out.writeByte(this.layout.length);
			for(int i = 0; i < this.layout.length; i++) this.layout[i].writeExternal(out);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.path = (String)in.readObject();
			this.layout = new Layout[in.readByte()];
			for(int i = 0; i < this.layout.length; i++) {
				this.layout[i] = new Layout();
				this.layout[i].readExternal(in);
			}
		}
	}
//layout
	public static class Layout {
		public int level;
		public String name;
		public String parts;
		public int[] type;
		public String toString() { return name; }
		/**
		 * level is read back as a signed byte, and name and parts must be non-null for writeUTF;
		 * type may be null.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(level);
			out.writeUTF(name);
			out.writeUTF(parts);
			out.writeObject(type);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.level	= in.readByte();
			this.name	= in.readUTF();
			this.parts	= in.readUTF();
			this.type	= (int[])in.readObject();
		}
	}
}
