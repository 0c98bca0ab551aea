/*
 * Records item and money changes made during a dungeon run apart from the player's stored items,
 * then commits them together. Buying and weapon use write signed per-id count deltas into tables
 * indexed by item kind and update game and real money deltas; isBuyable judges against stored
 * items plus those deltas, and applyChangedItems adds them to a UserItems.
 */
package ga2.stage;

import ga2.data.ItemAdditionalData;
import ga2.data.UserItems;

import java.util.ArrayList;

import raldelin.util.Inttable;

public class DungeonItemManager {
	
	int gm,rm;			// GameMoney, RealMoney
	/**
	 * One table per item kind, mapping id to a signed pending count; kind must be below 20, and an
	 * emptied table is set back to null.
	 */
	Inttable[] table=new Inttable[20];
	Inttable usedweapon;
	ArrayList buyitems;

	/**
	 * A zero count returns false, so callers charge and record nothing; kind 10 reports success
	 * without storing anything.
	 */
	private boolean add(final int kind,final int id,final int num){
		if(num==0) return false;
		if(kind==10) return true;
		if(table[kind]==null) table[kind]=new Inttable();
		Inttable t=table[kind];
		Number n=(Number)t.get(id);
		if(n==null) n=Integer.valueOf(num); else
			n=Integer.valueOf(n.intValue()+num);
		if(n.intValue()!=0) t.put(id,n); else t.remove(id);
		if(t.size()==0) table[kind]=null;
		return true;
	}
	public boolean isBuyable(UserItems.Item i,UserItems items,PlayerModel pm){
		if(i==null||items==null||pm==null) return false;
		int cash=-1;
		switch(i.gettype){
		case 6:cash=items.getGameMoney()+gm;break;
		case 7:cash=items.getRealMoney()+rm;break;
		}
		if(cash<i.price) return false;
		UserItems.Item has=items.getItem(i.kind,i.id);
		int ch=getChanged(i.kind,i.id);
		if(i.hasNumber()){
			// Example: 3 held, 2 pending and 1 used of the equipped weapon give 4, so buying 5
			// needs a maximum of at least 9.
			int num=(has!=null?has.num:(short)0)+ch;
			if(i.kind==7&&i.id==pm.wpid) num-=pm.rec.wpused;
			if(num+i.num<=UserItems.getMaxItemNum(i.kind,i.id)) return true;
		}else{
			if(has==null&&ch<=0) return true;
			ItemAdditionalData iad=items.getItemAdditionalData();
			if(iad!=null&&iad.hasExpireTime(i)) return true;
		}
		return false;
	}
	public void buyItem(UserItems.Item i){
		if(i==null) return;
		if(add(i.kind,i.id,i.hasNumber()?i.num:1)){
			switch(i.gettype){
			case 6:gm-=i.price;break;
			case 7:rm-=i.price;break;
			}
			if(buyitems==null) buyitems=new ArrayList();
			buyitems.add(i);
		}
	}
	public void useWeapon(int wpid){useWeapon(wpid,1);}
	/**
	 * Weapons used are subtracted from the kind 7 deltas and also totalled in usedweapon for
	 * getUsedWeapon.
	 */
	public void useWeapon(int wpid,int num){
		if(add(7,wpid,-num)){
			Number used;
			if(usedweapon==null){
				usedweapon=new Inttable();
				used=num;
			}else{
				used=(Number)usedweapon.get(wpid);
				used=(used!=null?used.intValue():0)+num;
			}
			usedweapon.put(wpid,used);
		}
	}

	public int getChanged(int kind,int id){
		int ret=0;
		if(table[kind]!=null){
			Number n=(Number)table[kind].get(id);
			if(n!=null) ret=n.intValue();
		}
		return ret;
	}
	public ArrayList getUsedWeapon(){
		ArrayList a=null;
		if(usedweapon!=null){
			a=new ArrayList();
			Inttable.Iterator itr=usedweapon.iterator();
			while(itr.next()){
				int id=itr.key();
				int num=((Number)itr.value()).intValue();
				a.add(new UserItems.Item((byte)7,id,num,0,0L,0));
			}
			return a;
		}
		return a;
	}
	public int getChangedGM(){return gm;}
	public int getChangedRM(){return rm;}
	public ArrayList getBuyItems(){return buyitems;}

	/**
	 * Deltas are not cleared, so each call applies them again; positive counts are added stamped
	 * with the current time.
	 */
	public void applyChangedItems(UserItems items){
		items.addGameMoney(gm);
		items.addRealMoney(rm);
		long time=System.currentTimeMillis();
		for(int l=0;l<table.length;l++){
			if(table[l]!=null){
				Inttable.Iterator itr=table[l].iterator();
				while(itr.next()){
					int id=itr.key();
					int num=((Number)itr.value()).intValue();
					if(num<0) items.removeItem(l,id,-num);
					else try{items.addItem(new UserItems.Item((byte)l,id,num,0,time,0));}catch(Exception e){}
				}
			}
		}
	}
}
