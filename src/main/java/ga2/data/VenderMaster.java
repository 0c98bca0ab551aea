/*
 * Abstract source of Vender shops, where subclasses create, replace and look up Venders by id. A
 * Vender holds a 100-slot item array and exposes only enabled items, so visible indexes skip
 * empty, flag 10 and private slots.
 */
package ga2.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class VenderMaster implements ShopConstants{
	public abstract static class Vender extends ShopData{
		public int ticketid;
		public int boardcolor;
		public String boardtext = "";

		public final void clearItems(){
			nextidx = 0;
			item = new ShopData.Item[100];
		}

		protected boolean isEnableItem(ShopData.Item i){
			if(i==null || i.flag==10 || i.isPrivately()) return false;
			return true;
		}
		public final int getItemsNum(){
			int c = 0;
			for(int l=0; l<item.length; l++) if(isEnableItem(item[l])) c++;
			return c;
		}
		public Vender.Item getItem(int i){
			int c = 0;
			int l = 0;
			if(i>=0 && i<item.length){
				// Counts i enabled slots, then skips to the next enabled one; e.g. slots A, empty,
				// B with flag 10, C give getItem(1) = slot 3. A negative or too-large i yields
				// null.
				for(; c<i && l<item.length; l++) if(isEnableItem(item[l])) c++;
				while(l<item.length && !isEnableItem(item[l])) l++;
			}
			return c==i && l<item.length ? (Vender.Item)super.getItem(l) : null;
		}

		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeShort(ticketid);
			out.writeInt(boardcolor);
			out.writeObject(boardtext);
			out.writeShort(nextidx);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			ticketid = in.readShort();
			boardcolor = in.readInt();
			boardtext = (String)in.readObject();
			// Reads in the write order; ticketid comes back signed, nextidx unsigned.
			nextidx = in.readShort()&0xFFFF;
		}

		public static abstract class Item extends ShopData.Item{
			public Item(){
			}
			public Item(ShopData.Item i){ set(i);
			}
			protected void set(ShopData.Item i){
				kind = i.kind;
				id = i.id;
				num = i.num;
				gmprice = i.gmprice;
				rmprice = i.rmprice;
				flag = i.flag;
			}
		}
	}

	public abstract Vender newVender();
	public abstract Vender overrideVender(int id);
	public abstract Vender getVender(int id);
}
