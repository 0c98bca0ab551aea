/*
 * Describes how a player is drawn: part ids, the worn accessory with the part overrides it sets,
 * skin values, and a list of extra display accessories. set fills the part fields and looks up the
 * accessory in the game settings. The vaccs helpers manage a growable list in which zero marks a
 * free slot. clone and equals compare that list by content.
 */
package ga2.data;

import ga2.setting.GameSetting;

public class PlayerViewData implements Cloneable{

	public short head;
	public short face;
	public short body;
	public short deco;
	public short accs;
	public int skin;

	//装備中アクセ
	public short c_head=-1;
	public short c_face=-1;
	public short c_body=-1;
	public short c_deco=-1;

	/**
	 * 表示用アクセID一覧 (0は空き)
	 */
	public int[] vaccs;

	/**
	 * Filled by set but ignored by equals.
	 */
	public int skinoverflags;

	public PlayerViewData(){
	}

	public void set(short h,short f,short b,short d,short a,int s){
		set(h,f,b,d,a,s,0);
	}
	/**
	 * Copies the four part overrides from the settings entry for accessory a, or resets them all
	 * to -1 when no entry exists, so overrides from an earlier accessory never carry over.
	 */
	public void set(short h,short f,short b,short d,short a,int s,int overskin){
		head=h;
		face=f;
		body=b;
		deco=d;
		accs=a;
		skin=s;
		skinoverflags=overskin;
		AccessoryData ad=GameSetting.getSetting().getAccs(a);
		if(ad!=null){
			c_head=ad.c_head;
			c_face=ad.c_face;
			c_body=ad.c_body;
			c_deco=ad.c_deco;
		}else{
			c_head=(short)-1;
			c_face=(short)-1;
			c_body=(short)-1;
			c_deco=(short)-1;
		}
	}

	/**
	 * Sets body 20 and every other part 0; the c_ fields keep their -1 defaults because set is not
	 * called.
	 */
	public static PlayerViewData getTest(){
		PlayerViewData d=new PlayerViewData();
		d.head=0;
		d.face=0;
		d.body=20;
		d.deco=0;
		d.skin=0;
		return d;
	}

	@Override
	public Object clone(){
		try{
			PlayerViewData p=(PlayerViewData)super.clone();
			if(vaccs!=null){
				p.vaccs=new int[vaccs.length];
				System.arraycopy(vaccs,0,p.vaccs,0,vaccs.length);
			}
			return p;
		}catch(Exception ex){
			return null;
		}
	}

	@Override
	public boolean equals(Object o){
		if(this==o)return true;
		if(!(o instanceof PlayerViewData))return false;

		PlayerViewData d=(PlayerViewData)o;
		if(
		   head==d.head &&
		   face==d.face &&
		   body==d.body &&
		   deco==d.deco &&
		   accs==d.accs &&
		   skin==d.skin &&
		   c_head==d.c_head &&
		   c_face==d.c_face &&
		   c_body==d.c_body &&
		   c_deco==d.c_deco &&
		   equalsViewAccs(vaccs,d.vaccs)
		   ){
			return true;
		}else{
			return false;
		}
	}

	public boolean containsViewAccs(int id){
		if(vaccs==null)return false;
		for(int i=0;i<vaccs.length;++i)
			if(vaccs[i]==id)return true;
		return false;
	}
	/**
	 * Returns -2 when there is no list, -1 when every slot is taken, and otherwise the index of
	 * the first zero slot.
	 */
	public int getIndexViewAccs(){
		if(vaccs==null)return -2;
		for(int i=0;i<vaccs.length;++i)
			if(vaccs[i]==0)return i;
		return -1;
	}
	/**
	 * Creates a one-slot list first, so the index below is never -2. An id that is already present
	 * is skipped; otherwise the first free slot is reused, or the array grows by one. For example,
	 * [5,7] plus 9 becomes [5,7,9], and [5,0,7] plus 9 becomes [5,9,7].
	 */
	public void addViewAccs(int id){
		if(vaccs==null)vaccs=new int[1];
		if(containsViewAccs(id))return;
		int idx=getIndexViewAccs();
		if(idx>=0){ // insert
			vaccs[idx]=id;
		}else if(idx==-1){ // full -> increase
			int[]old=new int[vaccs.length];
			System.arraycopy(vaccs,0,old,0,vaccs.length);
			vaccs=new int[old.length+1];
			System.arraycopy(old,0,vaccs,0,old.length);
			vaccs[old.length]=id;
		}
	}
	/**
	 * Zeroes every matching slot without shrinking the array, so addViewAccs can reuse those
	 * slots.
	 */
	public void removeViewAccs(int id){
		if(vaccs==null)return;
		for(int i=0;i<vaccs.length;++i){
			if(vaccs[i]==id)vaccs[i]=0;
		}
	}
	public void clearViewAccs(){
		if(vaccs==null)return;
		for(int i=0;i<vaccs.length;++i)
			vaccs[i]=0;
	}
	public boolean equalsViewAccs(int[]va,int[]_va){
		if(va==null && _va==null)return true;
		if(va==null || _va==null)return false;
		if(va.length!=_va.length)return false;
		for(int i=0;i<va.length;++i)
			if(va[i]!=_va[i])return false;
		return true;
	}
}
