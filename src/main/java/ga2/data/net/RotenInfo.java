/*
 * Models a player-run stall: a host, a ticket, an item list with per-item sold flags and a
 * fixed-size customer list, with three kinds of stall as nested subclasses. setup must run first,
 * because it allocates sold from the item count and cust from getMaxCust. Each subclass sets its
 * own rules for entry, buying and selling, and reads its per-item data from the argv given to
 * setup. The base fields are serialized first and each subclass appends its own fields, so each
 * readExternal must mirror its writeExternal.
 */
package ga2.data.net;

import ga2.data.DungeonShopData;
import ga2.data.GlobalShopData;
import ga2.data.ItemAdditionalData;
import ga2.data.UserItems;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.util.RaldelinUtil;

public abstract class RotenInfo implements Externalizable,Cloneable{
	
	public static final int UPDATE_CUSTOMERS = 0;
	public static final int UPDATE_SOLDOUT = 1;
	public static final int ENTER_ROTEN = 2;
	public static final int CLOSE_ROTEN = 3;
	
	public int host;					//publicer's id
	public int ticket;					//ticket id
	public UserItems.Item[] items;		//sold items
	public boolean[] sold;				//soldout flag
	public int[] cust;					//customer's id
	
	public abstract boolean existsEntry(int cid);
	public abstract boolean isBuyable(int cid,int idx,int num);
	public final boolean isBuyable(int cid,int idx){
		return isBuyable(cid,idx,1);
	}
	public abstract void soldout(int cid,int idx,int num);
	public final void soldout(int cid,int idx){
		soldout(cid,idx,1);
	}
	public Object getInfo(int idx){
		return null;
	}
	public Object getInfo(int idx,int elem){
		return null;
	}
	
	/**
	 * Stores the given item array itself and sizes sold to it, so i must be non-null; argv is
	 * ignored here and read only by subclasses.
	 */
	public void setup(int hid,int tid,UserItems.Item[] i,Object argv) throws AmpedException{
		host = hid;
		ticket = tid;
		items = i;
		sold = new boolean[items.length];
		// getMaxCust is a virtual call, so the Global override gives an empty customer list.
		cust = new int[getMaxCust()];
	}
	protected int getMaxCust(){
		return Math.max(0,FluidSetting.getSetting().rotenmaxcust);
	}
	
	public int getItemsNum(){
		return items.length;
	}
	public UserItems.Item getItem(int idx){
		// An index out of range yields null instead of throwing, and the other index-based checks
		// rely on that.
		return (idx >= 0 && idx < items.length)?items[idx]:null;
	}
	
	public boolean isSoldOut(int idx){
		if(getItem(idx) != null && sold[idx])return true;
		return false;
	}
	
	/**
	 * Keeps cust packed, with ids filling from slot 0 and zeros marking the free tail. Returns
	 * true if cid is already listed or was put in the first zero slot, and false for a
	 * non-positive id or a full list; [5,7,0] plus 9 gives [5,7,9].
	 */
	public boolean addCustomer(int cid){
		if(cid <= 0)return false;
		int l = 0;
		while(l < cust.length){
			if(cust[l] == cid){				//already exists
				return true;
			}
			if(cust[l] == 0){				//blank found
				cust[l] = cid;
				return true;
			}
			l++;
		}
		return false;
	}
	/**
	 * Shifts every later id one slot left and zeroes the last slot it moved, which keeps the list
	 * packed. For [5,7,9,0] with 7 removed: l=1, cust[1]=9, k=2; cust[3] is 0, so the loop stops
	 * and cust[2]=0, giving [5,9,0,0]. An id that is not listed changes nothing.
	 */
	public void removeCustomer(int cid){
		int l = 0;
		while(l < cust.length){
			if(cust[l] == cid){				//cid found
				int k = l;
				while(k < cust.length - 1 && cust[k + 1] > 0){	//check there's any id
					cust[k] = cust[k + 1];
					k++;
				}
				cust[k] = 0;
				break;
			}
			l++;
		}
	}
	public int[] getCustomers(){
		int[] ret = new int[getCustomersNum()];
		System.arraycopy(cust,0,ret,0,ret.length);
		return ret;
	}
	/**
	 * Counts up to the first non-positive slot, relying on the packed layout.
	 */
	public int getCustomersNum(){
		int c = 0;
		while(c < cust.length && cust[c] > 0){
			c ++;
		}
		return c;
	}
	public void clearCustomer(){
		for(int l=0;l<cust.length;l++){
			cust[l] = 0;
		}
	}
	/**
	 * Object.clone copies fields shallowly, so the clone shares sold and cust with the original;
	 * items is replaced through deepClone, and any exception yields null.
	 */
	public RotenInfo clone(){
		try{
			RotenInfo ri = (RotenInfo)super.clone();
			ri.items = (UserItems.Item[])RaldelinUtil.deepClone(items);
			return ri;
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * ticket is sent as a short, so only values within -32768..32767 survive readShort.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(host);
		out.writeShort(ticket);
		out.writeObject(items);
		out.writeObject(cust);
		out.writeObject(sold);
	}
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		host = in.readInt();
		ticket = in.readShort();
		items = (UserItems.Item[])in.readObject();
		cust = (int[])in.readObject();
		sold = (boolean[])in.readObject();
	}
	
	
	/**
	 * Stall whose argv is a per-item array of Info lists; the host always counts as present and
	 * each item sells once.
	 */
	public static class Lounge extends RotenInfo{
		public ItemAdditionalData.Info[][] infos;
		
		
		public void setup(int hid,int tid,UserItems.Item[] i,Object argv) throws AmpedException{
			super.setup(hid, tid, i,argv);
			// An argv of any other type is rejected with AmpedException.
			if(argv instanceof ItemAdditionalData.Info[][]){
				infos = (ItemAdditionalData.Info[][])argv;
			}else{
				throw new AmpedException(129);
			}
		}
		
		public boolean existsEntry(int cid){
			if(cid <= 0)return false;
			if(host == cid)return true;		//host always exists
			
			int l = 0;
			while(l < cust.length){
				if(cust[l] == cid){			//already exists
					return true;
				}
				// The first empty slot ends the search, since the list is packed.
				if(cust[l] <= 0){		//reached at last customer
					return false;
				}
				l++;
			}
			return false;
		}
		public boolean isBuyable(int cid,int idx,int num){
			return (getItem(idx) != null && !sold[idx])?true:false;
		}
		public void soldout(int cid,int idx,int num){
			if(idx < 0 || idx >= sold.length){
				return;
			}
			sold[idx] = true;
		}
		
		public ItemAdditionalData.Info[] getInfo(int idx){
			return (idx >= 0 && idx < infos.length)?infos[idx]:null;
		}
		/**
		 * Returns the first Info in item idx's list that has type 0 and an id equal to elem, else
		 * null.
		 */
		public ItemAdditionalData.Info getInfo(int idx,int elem){
			ItemAdditionalData.Info[] infos = getInfo(idx);
			if(infos != null){
				for(int i=0;i<infos.length;i++){
					if(infos[i].type == 0 && infos[i].id == elem){
						return infos[i];
					}
				}
				return null;
			}else{
				return null;
			}
		}
		public Lounge clone(){
			try{
				Lounge ri = (Lounge)super.clone();
				ri.infos = (ItemAdditionalData.Info[][])RaldelinUtil.deepClone(infos);
				return ri;
			}catch(Exception ex){
				return null;
			}
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(infos);
		}
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			super.readExternal(in);
			infos = (ItemAdditionalData.Info[][])in.readObject();
		}
	}
	
	
	/**
	 * Stall bound to a vender from the game settings; argv gives the vender id, a per-item group
	 * byte array and a per-item buyer id array.
	 */
	public static class Dungeon extends RotenInfo{
		public static final int DSHOP_ENTER = 0;
		public static final int DSHOP_BUY = 1;
		public static final int DSHOP_LEAVE = 2;
		public static final int DSHOP_CHAT = 3;
		
		public static final int ELEM_VENDER = 0;
		public static final int ELEM_GROUP = 1;
		public static final int ELEM_BUYER = 2;
		
		/**
		 * This field is not serialized, so readExternal looks it up again from vid.
		 */
		private DungeonShopData.DungeonVender vender;
		public int vid;					//vender id
		public int continueFloor;
		public byte[] group;				//specified with 'vender.getItem(i.kind,i.id,i.num).type'
		public int[] buyer;				//who purchased item[i]
		
		
		public void setup(int hid,int tid,UserItems.Item[] i,Object argv) throws AmpedException{
			super.setup(hid, tid, i,argv);
			// Any failure while reading argv, or a vender that cannot be found, becomes
			// AmpedException.
			try{
				vid = RaldelinUtil.argi(argv,0);
				group = (byte[])RaldelinUtil.argv(argv,1);
				buyer = (int[])RaldelinUtil.argv(argv,2);
				vender = GameSetting.getSetting().dungeonshop.getVender(vid);
				if(vender == null)throw new Exception();
			}catch(Exception ex){
				throw new AmpedException(129);
			}
		}
		
		public boolean existsEntry(int cid){
			if(cid <= 0)return false;
			int l = 0;
			while(l < cust.length){
				if(cust[l] == cid){			//already exists
					return true;
				}
				if(cust[l] <= 0){	//cid never found
					return false;
				}
				l++;
			}
			return false;
		}
		public boolean isBuyable(int cid,int idx,int num){
			boolean ret = false;
			
			UserItems.Item i = getItem(idx);
			if(i != null && !sold[idx]){
				DungeonShopData.DungeonVender.Item vi = vender.getItem(i.kind,i.id,i.num);
				// Items that the vender does not list are never buyable; otherwise the vender's
				// type for the item decides.
				if(vi != null){
					switch(vi.type){
						case 1:						//prem. only buyer[idx] can buy
							if(cid == buyer[idx])ret = true;
							break;
						// cid may buy only if no item in the same group has cid as its buyer. With
						// group [2,2,5], buyer [0,42,0] and cid 42 asking for index 0, the loop
						// breaks at l=1, so l is not items.length and the result is false.
						case 3:						//one item per group and buyer
							byte g = group[idx];
							int l = 0;
							while(l < items.length){
								if(g == group[l] && cid == buyer[l])break;
								l++;
							}
							ret = (l == items.length);
							break;
						default:					//anyone can buy
							ret = true;
							break;
					}
				}
			}
			
			return ret;
		}
		public void soldout(int cid,int idx,int num){
			if(idx < 0 || idx >= sold.length){
				return;
			}
			
			sold[idx] = true;
			// The recorded buyer is what the type 1 and type 3 checks in isBuyable compare
			// against.
			buyer[idx] = cid;
		}
		
		public Number[] getInfo(int idx){
			Number[] ret = null;
			UserItems.Item i = getItem(idx);
			if(i != null){
				ret = new Number[]{getInfo(idx,ELEM_VENDER),getInfo(idx,ELEM_GROUP),getInfo(idx,ELEM_BUYER)};
			}
			return ret;
		}
		public Number getInfo(int idx,int elem){
			Number ret = null;
			switch(elem){
				case ELEM_VENDER:
					ret = vid;
					break;
				case ELEM_GROUP:
					ret = group[idx];
					break;
				case ELEM_BUYER:
					ret = (int)buyer[idx];
					break;
			}
			return ret;
		}
		
		
		/**
		 * Writes continueFloor into the stored item's tuneup on each read, so every caller of
		 * getItem, isBuyable included, sees the current floor.
		 */
		public UserItems.Item getItem(int idx){
			UserItems.Item item = super.getItem(idx);
			if(item != null){
				if(item.kind == 10 && item.id == 35){		//item 10/35 carries the continue floor
					item.tuneup = continueFloor;
				}
			}
			return item;
		}
		
		public Dungeon clone(){
			try{
				Dungeon ri = (Dungeon)super.clone();
				return ri;
			}catch(Exception ex){
				return null;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// vid and continueFloor travel as single signed bytes, so they survive only within
			// -128..127.
			out.writeByte(vid);
			out.writeByte(continueFloor);
			out.writeObject(group);
			out.writeObject(buyer);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			super.readExternal(in);
			vid = in.readByte();
			continueFloor = in.readByte();
			group = (byte[])in.readObject();
			buyer = (int[])in.readObject();
			vender = GameSetting.getSetting().dungeonshop.getVender(vid);
		}
	}
	
	
	
	/**
	 * Stall sold from counted stock, with no customer list; argv must be an ItemProp array as long
	 * as items, and a sale adds to soldnum instead of closing the item at once.
	 */
	public static class Global extends RotenInfo{
		public static final int ELEM_SOLDNUM = 0;
		public static final int ELEM_OPENSTOCK = 1;
		
		public int openid;
		public GlobalShopData.ItemProp[] prop;		//item props
		
		public void setup(int vid,int tid,UserItems.Item[] i,Object argv) throws AmpedException{
			super.setup(vid, tid, i,argv);
			if(argv instanceof GlobalShopData.ItemProp[] && i.length == ((GlobalShopData.ItemProp[])argv).length){
				prop = (GlobalShopData.ItemProp[])argv;
			}else{
				throw new AmpedException(129);
			}
		}
		
		public boolean existsEntry(int cid){
			return false;
		}
		public boolean isBuyable(int cid,int idx,int num){
			boolean res = false;
			if(!sold[idx]){
				UserItems.Item i = getItem(idx);
				GlobalShopData.ItemProp p = getInfo(idx);
				// Needs a positive quantity and enough stock for num lots of i.num each; with
				// i.num 3, num 2 and 5 in stock, 6 is more than 5, so the purchase is refused and
				// logged.
				res = (i != null && p != null && p.currentStock() >= i.num * num && num > 0);
				if(!res){
					if(p != null){
						System.out.println("Global Shop illegal. currentStock:" + p.currentStock() + " idx:" + idx + " num:" + num);
					}else{
						System.out.println("Global Shop illegal. idx:" + idx + " num:" + num);
					}
				}
			}else{
				res = false;
			}
			
			return res;
		}
		
		/**
		 * An item counts as sold out when it is flagged or when the stock left cannot cover one
		 * lot of i.num.
		 */
		public boolean isSoldOut(int idx){
			if(sold == null || sold[idx]){
				return true;
			}else{
				UserItems.Item i = getItem(idx);
				GlobalShopData.ItemProp p = getInfo(idx);
				if(i != null && p != null){
					if(p.currentStock() < i.num){
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
		}
		
		public void soldout(int cid,int idx,int num){
			if(idx < 0 || idx >= sold.length){
				return;
			}
			
			UserItems.Item i = getItem(idx);
			GlobalShopData.ItemProp p = getInfo(idx);
			// Adds the units sold, then flags the item once less than one lot is left; with i.num
			// 3 and 2 left after the sale, sold becomes true.
			p.soldnum += i.num * num;
			sold[idx] = p.currentStock() < i.num;
		}
		
		protected int getMaxCust(){
			return 0;		//no customers
		}
		public GlobalShopData.ItemProp getInfo(int idx){
			return (idx >= 0 && idx < prop.length)?prop[idx]:null;
		}
		public Number getInfo(int idx,int elem){
			Number ret = null;
			if(idx >= 0 && idx < prop.length){
				switch(elem){
					case ELEM_SOLDNUM:
						ret = prop[idx].soldnum;
						break;
					case ELEM_OPENSTOCK:
						ret = prop[idx].openstock;
						break;
				}
			}
			return ret;
		}
		
		public Global clone(){
			try{
				Global g = (Global)super.clone();
				// Each ItemProp gets its own clone, so the clone does not share the prop array
				// with the original.
				g.prop = new GlobalShopData.ItemProp[prop.length];
				for(int l=0;l<prop.length;l++){
					g.prop[l] = prop[l].clone();
				}
				return g;
			}catch(Exception ex){
				return null;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// openid uses StreamTool's packed int form, and readExternal reads it back the same
			// way.
			StreamTool.writePackedInt(openid,out);
			out.writeObject(prop);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			super.readExternal(in);
			openid = StreamTool.readPackedInt(in);
			prop = (GlobalShopData.ItemProp[])in.readObject();
		}
	}
}
