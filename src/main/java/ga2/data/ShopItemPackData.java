/*
 * Holds a bundle of shop items that is shown and sold as one item, with a name, a description, an
 * effect icon number and a private flag. equals compares every field, including the item arrays.
 * clone deep-copies the items, and readExternal reads the fields back in the same order
 * writeExternal writes them.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.RaldelinUtil;

public class ShopItemPackData implements Externalizable,AmpedItem,Cloneable {

	/**
	 * A shared zero-length default keeps itemlist non-null until it is assigned, and nothing can
	 * be stored in it.
	 */
	private static final ShopData.Item[] EMPTY_ITEMS = new ShopData.Item[0];
	
	public boolean privately;
	public String name = "";
	public String desc = "";
	public ShopData.Item[] itemlist = EMPTY_ITEMS;
	public int efxicon;
	
	public static ShopData.Item shopitem() {
		return new ShopData.Item();
	}
	
	public boolean equals( Object o ) {
		if( !(o instanceof ShopItemPackData)) return false;
		ShopItemPackData sd = (ShopItemPackData)o;
		if( sd.privately != this.privately ) return false;
		if( sd.efxicon != this.efxicon ) return false;
		if( !sd.name.equals(this.name) ) return false;
		if( !sd.desc.equals(this.desc) ) return false;
		if( !RaldelinUtil.equals(sd.itemlist,this.itemlist) ) return false;
		return true;
	}

	public ShopItemPackData clone() {
		try {
			ShopItemPackData data = (ShopItemPackData)super.clone();
			// super.clone() leaves both objects holding one array, so a fresh array of item clones
			// keeps edits to the copy from reaching the original.
			if( itemlist != null ) {
				data.itemlist = new ShopData.Item[itemlist.length];
				for( int i=0;i<itemlist.length;++i )
					data.itemlist[i] = itemlist[i].clone();
			}
			return data;
		}
		catch( Exception e ) {
			return null;
		}
	}
	
	public boolean isPrivately() {
		boolean ret = privately;
		// Stops at the first private item: with privately false and items [false, true, false],
		// the loop ends after index 1.
		for( int l=0;!ret&&l<itemlist.length;++l)
			ret |= itemlist[l].isPrivately();
		return ret;
	}
	
	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return "icon/etc/itempack.agi";
	}
	
	public int getIconEffect() {
		return efxicon;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		out.writeObject(itemlist);
		// Only the low 8 bits are written, and the read masks with 0xff, so 300 comes back as 44.
		out.writeByte(efxicon);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		itemlist = (ShopData.Item[])in.readObject();
		efxicon = in.readByte() & 0xff;
	}
		
}
