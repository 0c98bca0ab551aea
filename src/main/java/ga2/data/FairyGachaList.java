/*
 * Runs a weighted random draw over prize tiers for a user. getRandItem flattens every tier's items
 * into one pool and keeps only those the user may still receive. It then draws repeatedly by rate,
 * merges repeats into earlier results and takes one-off items out of the pool once won.
 * getBonusItem adds the fixed extras, scaled by the draw count. The requirement and bonus lists
 * are serialized with explicit short counts after the prize tiers.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.scp.KScript;

public class FairyGachaList 
implements Externalizable {
	public PrizeData[] prize;
	public UserItems.Item[] req;
	public UserItems.Item[] bonus;
	
	public PrizeData prize(){
		return new PrizeData();
	}
	
	public UserItems.Item item(){
		return new UserItems.Item();
	}
	
	/**
	 * An item enters the pool if its kind has counts, if its kind is 22 or 23, or if the user
	 * lacks it. A terminable item the user already holds as terminable also enters. The && binds
	 * tighter than ||, so only that last test needs both conditions. Returns up to num items;
	 * merged draws yield fewer.
	 */
	public UserItems.Item[] getRandItem(UserData ud,int num){
		PrizeData.Item[] items=getPrizeItems();
		int perSum=0;
		ArrayList itemlist=new ArrayList();
		ArrayList perlist=new ArrayList();
		for(int i=0;i<items.length;i++){
			if(UserItems.hasNumber(items[i].kind)
					|| items[i].kind==22
					|| items[i].kind==23
					|| !hasItem(ud,items[i].kind,items[i].id)
					|| hasTarminableItem(ud,items[i].kind,items[i].id)
						&&items[i].isTerminable()){
				itemlist.add(items[i]);
				perlist.add(items[i].rate);
				perSum+=items[i].rate;
			}
		}
		
		int id=0;
		
		UserItems.Item[] item=new UserItems.Item[num];
		for(int i=0;i<item.length;i++){
			// Once the pool's weight reaches zero, the remaining slots stay null and are dropped
			// by the compaction at the end.
			if(perSum<=0) break;
			int rnd=(int)KScript.rndf(perSum);
			int sum=0;
			for(int j=0;j<perlist.size();j++){
				sum+=((Integer)perlist.get(j)).intValue();
				// Picks the first entry whose running sum exceeds rnd. With rates 10 and 30, rnd 5
				// picks entry 0 and rnd 25 picks entry 1. If nothing matches, id keeps the
				// previous draw's value.
				if(sum>rnd){
					id=j;
					break;
				}
			}
			UserItems.Item item_=(PrizeData.Item)itemlist.get(id);
			boolean addItem=false;
			// Kinds 22 and 23 merge by adding the id, not the count. Drawing id 100 and then id 50
			// of kind 22 gives one entry with id 150.
			boolean addMoney=item_.kind==22
					|| item_.kind==23;
			for(int j=0;j<item.length;j++){
				// merged draws leave empty slots, so skip them rather than stop
				if(item[j]==null) continue;
				if(addMoney && item[j].kind==item_.kind){
					item[j].id+=item_.id;
					addItem=true;
					break;
				}
				// For a repeat of the same kind and id, terminable items add their usable days and
				// all other items add their counts.
				if(item[j].kind==item_.kind && item[j].id==item_.id){
					if(item_ instanceof PrizeData.Item 
					&& item[j] instanceof PrizeData.Item
					&& ((PrizeData.Item)item_).isTerminable()
					&& ((PrizeData.Item)item[j]).isTerminable()){
						((PrizeData.Item)item[j]).usableDays+=((PrizeData.Item)item_).usableDays;
					}else{
						item[j].num+=item_.num;
					}
					addItem=true;
					break;
				}
			}
			if(!addItem){
				// The result goes into slot i, so a slot is filled only when its draw did not
				// merge into an earlier slot.
				item[i]=new PrizeData.Item();
				((PrizeData.Item)item[i]).set((PrizeData.Item)item_);
				// A non-count, non-money, non-terminable item is removed together with its weight,
				// so it can be won only once per call. With rates 10 and 30, removing the second
				// entry leaves a total of 10.
				if(!addMoney && !UserItems.hasNumber(item_.kind)
				&& (!(item_ instanceof PrizeData.Item)
						|| !((PrizeData.Item)item_).isTerminable())){
					int par=((Integer)perlist.get(id)).intValue();
					perSum-=par;
					itemlist.remove(id);
					perlist.remove(id);
				}
			}
		}
		// Packs the non-null slots into an array of exact length, keeping the draw order.
		ArrayList _item=new ArrayList();
		for(int i=0;i<item.length;i++){
			if(item[i]!=null) _item.add(item[i]);
		}
		item=new UserItems.Item[_item.size()];
		for(int i=0;i<item.length;i++) item[i]=(PrizeData.Item)_item.get(i);
		return item;
	}
	
	/**
	 * Returns null when no bonus is defined. Otherwise it returns the bonus entries the user may
	 * receive, with counts multiplied by num, so a bonus of 2 with num 3 gives 6.
	 */
	public UserItems.Item[] getBonusItem(UserData ud,int num){
		if(bonus==null || bonus.length==0) return null;
		
		ArrayList _item=new ArrayList();
		for(int i=0;i<bonus.length;i++){
			if(UserItems.hasNumber(bonus[i].kind)
			|| !hasItem(ud,bonus[i].kind,bonus[i].id)){
				_item.add(new UserItems.Item(
					bonus[i].kind,bonus[i].id,bonus[i].num*num));
			}
		}
		UserItems.Item[] item=new UserItems.Item[_item.size()];
		for(int i=0;i<item.length;i++) item[i]=(UserItems.Item)_item.get(i);
		return item;
	}
	
	private PrizeData.Item[] getPrizeItems(){
		if(prize==null) return null;
		ArrayList items=new ArrayList();
		for(int i=0;i<prize.length;i++){
			if(prize[i].item==null) continue;
			for(int j=0;j<prize[i].item.length;j++){
				if(prize[i].item[j]!=null) items.add(prize[i].item[j]);
			}
		}
		return (PrizeData.Item[])items.toArray(new PrizeData.Item[0]);
	}
	
	private boolean hasItem(UserData ud,int kind,int id){
		if(ud==null || ud.items==null) return false;
		UserItems.Item item=ud.items.getItem(kind,id);
		// A held item counts as owned if its kind has no counts, or if its count is nonzero.
		return item!=null && (!item.hasNumber() || item.num!=0);
	}
	
	private boolean hasTarminableItem(UserData ud,int kind,int id){
		if(ud==null || ud.items==null) return false;
		UserItems.Item item=ud.items.getTerminableItem(kind,id);
		return item==null?false:true;
	}
	
	/**
	 * Linear search that returns the first requirement matching kind and id.
	 */
	public UserItems.Item getReqItem(byte _kind,int _id){
		for(int i=0;i<req.length;i++){
			if(req[i]!=null && req[i].kind==_kind && req[i].id==_id) return req[i];
		}
		return null;
	}
	
	public int getReqItemIdx(byte _kind,int _id){
		for(int i=0;i<req.length;i++){
			if(req[i]!=null && req[i].kind==_kind && req[i].id==_id) return i;
		}
		return -1;
	}

	public int getRank(UserItems.Item[] _items){
		return -1;
	}
	
	/**
	 * Returns the index of the first prize tier that lists an item with the same kind and id, or
	 * -1.
	 */
	public int getRank(UserItems.Item _item){
		if(prize==null) return -1;
		for(int i=0;i<prize.length;i++){
			if(prize[i].item==null) continue;
			for(int j=0;j<prize[i].item.length;j++){
				if(prize[i].item[j]!=null
				&& prize[i].item[j].kind==_item.kind
				&& prize[i].item[j].id==_item.id) return i;
			}
		}
		return -1;
	}
	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		this.prize=(PrizeData[])in.readObject();
		// The count is read as an unsigned 16-bit value, matching writeShort.
		req=new UserItems.Item[in.readShort()&0xffff];
		for(int i=0;i<req.length;i++) req[i]=(UserItems.Item)in.readObject();
		int tmp;
		// A zero count leaves bonus unchanged, so on a fresh object it stays null. This matches
		// the 0 that writeExternal writes for a null bonus.
		if((tmp=in.readShort())>0){
			bonus=new UserItems.Item[tmp&0xffff];
			for(int i=0;i<bonus.length;i++) bonus[i]=(UserItems.Item)in.readObject();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.prize);
		out.writeShort(req.length);
		for(int i=0;i<req.length;i++) out.writeObject(req[i]);
		if(bonus!=null){
			out.writeShort(bonus.length);
			for(int i=0;i<bonus.length;i++) out.writeObject(bonus[i]);
		}else{
			out.writeShort(0);
		}
	}
	
	public static class PrizeData implements Externalizable {
		public Item[] item;
		
		public Item item(){
			return new Item();
		}
		
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			item=(Item[])in.readObject();
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(item);
		}
		
		/**
		 * A prize entry: rate is its weight in the draw, and rank is written after the parent's
		 * fields in the same order that they are read.
		 */
		public static class Item extends UserItems.TerminableItem{
			public int rate;
			public int rank;
			
			public Item(){
				super();
			}
			
			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
				super.readExternal(in);
				rate=in.readInt();
				rank=in.readInt();
			}

			public void writeExternal(ObjectOutput out) throws IOException {
				super.writeExternal(out);
				out.writeInt(rate);
				out.writeInt(rank);
			}
		}
	}

}
