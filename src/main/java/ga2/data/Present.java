/*
 * Records a gift: a payback flag, a score, two amounts gm and rm, and an array of terminable
 * items, with ItemPrice pairing a price type and a price. Externalization writes only payback,
 * score, gm, rm and item, in that order; itemPrice is not written.
 */
package ga2.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Present implements java.io.Externalizable {
	public static class ItemPrice implements Cloneable {
		public int priceType, price;
	   
		public ItemPrice() {}
		public ItemPrice(int _idx,int _priceType, int _price) {
			priceType = _priceType;
			price = _price;
		}
		public Object clone() {
			try {
				return super.clone();
			} catch(Exception ex) {}
			return null;
		}
	}

	public boolean payback;
	public int score;
	public int gm, rm;
	public UserItems.TerminableItem[] item;

	public ItemPrice[] itemPrice;

	public Present() { }

	public void set( int g, int r, UserItems.TerminableItem i[] ){
		gm = g; rm = r;
		item = i;
	}

  public void writeExternal(ObjectOutput oo) throws IOException {
    // The flag travels as one byte, and any nonzero byte reads back as true.
    oo.writeByte(payback ? 1 : 0);
    // Integers go through StreamTool's packed form, so readExternal must use readPackedInt in the
    // same order.
    raldelin.io.StreamTool.writePackedInt(score, oo);
    raldelin.io.StreamTool.writePackedInt(gm, oo);
    raldelin.io.StreamTool.writePackedInt(rm, oo);
    oo.writeObject(item);
  }
  public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
    byte b = in.readByte();
    payback = (b != 0);
    score = raldelin.io.StreamTool.readPackedInt(in);
    gm = raldelin.io.StreamTool.readPackedInt(in);
    rm = raldelin.io.StreamTool.readPackedInt(in);
    item = (UserItems.TerminableItem[])in.readObject();
  }
}
