/*
 * Holds a dungeon shop's venders in an array indexed by vender id, and turns one vender's items
 * into a RotenInfo.Dungeon listing for a party. Each vender item carries a purchase type byte that
 * decides whether it becomes one listing or one listing per member. createRotenInfo looks up the
 * vender, builds parallel arrays of listings, group numbers and buyer ids, trims them to the
 * filled length, and passes them to setup along with the vender id. DungeonVender and its Item
 * extend the VenderMaster types and narrow the return types of the lookups to the dungeon
 * subclasses.
 */
package ga2.data;

import ga2.data.net.AmpedException;
import ga2.data.net.RotenInfo;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class DungeonShopData extends VenderMaster implements Externalizable, Cloneable{
	/**
	 * Values stored in DungeonVender.Item.type and switched on in createRotenInfo; any other value
	 * is handled the same way as SINGLE.
	 */
	public static final byte
		SINGLE	= 0,	// 単一販売
		MASTER	= 1,	// 隊長購入限定
		NUMBER	= 2,	// 指定人数分購入
		MEMBER	= 3;	// 隊員数分購入（人数制限なし）
	
	/**
	 * Indexed directly by vender id; it starts empty, so getVender returns null for every id until
	 * readExternal fills it.
	 */
	public DungeonVender[] vender = new DungeonVender[0];
	
	public DungeonShopData(){
	}
	
	/* (非 Javadoc)
	 * @see ga2.data.VenderMaster#newVender()
	 */
	@Override
	public DungeonVender newVender() {
		return new DungeonVender();
	}

	/* (非 Javadoc)
	 * @see ga2.data.VenderMaster#overrideVender(int)
	 */
	@Override
	public DungeonVender overrideVender(int vid) {
		// Returns the stored vender rather than a fresh one, and likewise gives null for an
		// out-of-range id.
		return getVender(vid);
	}

	/* (非 Javadoc)
	 * @see ga2.data.VenderMaster#getVender(int)
	 */
	@Override
	public DungeonVender getVender(int vid) {
		// A negative or too-large id yields null instead of throwing; with 3 venders, id 3 gives
		// null.
		return vid >= 0 && vid < vender.length ? vender[vid] : null;
	}
	
	public DungeonShopData clone(){
		try{
			return (DungeonShopData)super.clone();
		}catch(Exception ex){
			// Any failure yields null, so callers must check the result.
			return null;
		}
	}
	
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(vender);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// Replaces the whole array with the one that writeExternal wrote as a single object.
		vender = (DungeonVender[])in.readObject();
	}
	
	public static class DungeonVender extends VenderMaster.Vender implements Cloneable{
		public static class Item extends VenderMaster.Vender.Item{
			/**
			 * Holds one of the outer SINGLE..MEMBER codes.
			 */
			public byte type;
			public Item(){
			}
			public Item(ShopData.Item i){
				super(i);
			}
			
			protected void set(ShopData.Item i){
				super.set(i);
				// type is copied only when the source is a dungeon Item; a plain ShopData.Item
				// leaves type as it was.
				if(i instanceof Item) type = ((Item)i).type;
			}
			
			public Item clone(){
				try{
					return (Item)super.clone();
				}catch(Exception ex){
					return null;
				}
			}
			
			public void writeExternal(ObjectOutput out) throws IOException{
				out.writeByte(type);
				out.writeByte(kind);
				out.writeShort(id);
				// num is present only for kinds accepted by UserItems.hasNumber, and readExternal
				// makes the same test at the same position, or the stream falls out of step.
				if(UserItems.hasNumber(kind)) out.writeShort(num);
				StreamTool.writePackedInt(gmprice, out);
				StreamTool.writePackedInt(rmprice, out);
				out.writeByte(flag);
			}
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
				type = in.readByte();
				kind = in.readByte();
				id = in.readShort();
				if(UserItems.hasNumber(kind)) num = in.readShort();
				gmprice = StreamTool.readPackedInt(in);
				rmprice = StreamTool.readPackedInt(in);
				flag = in.readByte();
			}
		}
		
		public Item cleanitem(){
			return new Item();
		}
		
		public Item item(){
			// Wraps the superclass item in a dungeon Item through the copy constructor.
			return new Item(super.item());
		}
		
		public Item getItem(int l){
			// These casts rely on the item array holding dungeon Items, which readExternal
			// requests by passing Item.class.
			return (Item)super.getItem(l);
		}
		
		public Item getItem(int kind, int id){
			return (Item)super.getItem(kind, id);
		}
		
		public Item getItem(int kind, int id, int num){
			return (Item)super.getItem(kind, id, num);
		}
		
		public DungeonVender clone(){
			try{
				return (DungeonVender)super.clone();
			}catch(Exception ex){
				return null;
			}
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			// Items follow the base vender fields; readExternal reads them in the same order.
			GameSetting.writeArray(item, out);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			super.readExternal(in);
			item = (ShopData.Item[])GameSetting.readArray(Item.class, in);
		}
	}
	
	/**
	 * Returns null when the vender is missing, when it yields no listings, or when setup throws.
	 * member[0] is taken as the buyer for MASTER items, so member must be non-empty whenever the
	 * vender has items.
	 */
	public RotenInfo createRotenInfo(int vid, int host, int[] member){
		RotenInfo ri = null;
		DungeonVender v = getVender(vid);
		if(v != null){
			int vnum = v.getItemsNum();
			// Upper bound reached only if every item is expanded per member; for example, 2 items
			// and 3 members give max 6.
			int max = vnum * member.length;
			UserItems.Item[] items = new UserItems.Item[max];
			byte[] group = new byte[max];
			int[] buyer = new int[max];
			int c = 0;
			// Group numbers let all listings expanded from one vender item share a value, while
			// each other item gets its own.
			byte g = 0;
			for(int l = 0; l < vnum; l++){
				DungeonShopData.DungeonVender.Item vi = v.getItem(l);
				UserItems.Item uii = new UserItems.Item(vi.kind, vi.id);
				uii.num = vi.num;
				// Money type 0 maps to gettype 6, and any other money type maps to 7.
				uii.gettype = vi.getMoneyType() == 0 ? (byte)6 : (byte)7;
				uii.price = vi.getPrice();
				switch(vi.type){
					case DungeonShopData.SINGLE:
						items[c] = uii;
						// One listing in its own group, with buyer left at the array default of 0.
						group[c++] = g++;
						break;
					case DungeonShopData.MASTER:
						items[c] = uii;
						// The buyer is fixed to the first member.
						buyer[c] = member[0];
						group[c++] = g++;
						break;
					case DungeonShopData.NUMBER:
					case DungeonShopData.MEMBER:
						// Makes one entry per member, all sharing the same uii object and group g,
						// with no fixed buyer. With 3 members this fills 3 slots and then advances
						// g once.
						for(int k = 0; k < member.length; k++){
							items[c] = uii;
							group[c++] = g;
						}
						g++;
						break;
					default:
						items[c] = uii;
						group[c++] = g++;
						break;
				}
			}
			if(c > 0){
				// Trims the arrays when some items were not expanded; for example, one SINGLE item
				// and one MEMBER item with 3 members give c = 4 against max 6, so the arrays are
				// cut to 4.
				if(c < max){
					UserItems.Item[] ti = items;
					items = new UserItems.Item[c];
					System.arraycopy(ti, 0, items, 0, c);
					byte[] tg = group;
					group = new byte[c];
					System.arraycopy(tg, 0, group, 0, c);
					int[] tb = buyer;
					buyer = new int[c];
					System.arraycopy(tb, 0, buyer, 0, c);
				}
				ri = new RotenInfo.Dungeon();
				try{
					// The extra arguments are the boxed vender id, then the group and buyer
					// arrays, all index-aligned with items.
					ri.setup(host, v.ticketid, items, new Object[]{ Integer.valueOf(vid), group, buyer });
				}catch(AmpedException ex){
					ex.printStackTrace();
					// On failure the trace is logged and no listing is returned.
					ri = null;
				}
			}
		}
		return ri;
	}
}
