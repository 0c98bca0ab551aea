/*
 * GachaData describes one lottery machine: its prices, money type, daily-free flag, candidate
 * items for each slot, banners and a versioned binary form. FluidSetting keeps one template per
 * machine in its gacha array. get(id) caches copies of these in the client setting map under key
 * 53 and rebuilds a copy from its template with make whenever the updateDay values differ. A made
 * copy keeps no items of its own; its item array holds one candidate index per slot, and getItem
 * resolves slots through the template. performGacha filters slot items by what the user can still
 * receive, draws one weighted by rate, and indexOf maps it to slot and member indices.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.SecureRandom;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class GachaData implements Cloneable,Externalizable{
	public static final int VERSION = 4;
	/**
	 * High bit of the first serialized byte; when set, a version byte follows, otherwise
	 * readExternal treats the stream as version 0.
	 */
	public static final int VALID_VERSION = 128;
	public static final int MONEYTYPE_GM = 0;
	public static final int MONEYTYPE_RM = 1;
	public static final int MONEYTYPE_TICKET = 2;
	
	public static final int PRIZETYPE_FIXING = 0;
	public static final int PRIZETYPE_DYNAMIC = 1;
	public static final int PRIZETYPE_PREMIUM = 2;
	
	public static final int TICKETID_SINGLE = 48;
	public static final int TICKETID_TICKETGACHA = 51;
	
	public static final int GACHA_UPDATA_GAP_MIN = 24 * 60;
	
	/**
	 * 24*60 minutes times 60000 ms gives 86,400,000 ms, one day, which still fits in an int.
	 */
	public static final int GACHA_UPDATA_GAP = 1000 * 60 * GACHA_UPDATA_GAP_MIN;

	public static final int UseFreeGachaID = 139;

	public int moneytype;
	public String updateDay;
	/**
	 * Server update time passed back to getGachaItems; make(gid) sets it to 0.
	 */
	public int items_update_time;
	
	private int gachaid;
	/**
	 * On a made copy, one entry per slot naming which candidate of the template's items[slot] is
	 * active.
	 */
	private int[] item;
	
	public int price1;
	public int price5;
	public Item[][] items;
	public int prizetype;
	public int bonusplay;
	public boolean dailyfree;
	
	public int newmedal1 = 1;
	public int newmedal5 = 5;
	public int maxplaynum = 5;
	
	public String[] enableDay;
	public BannerInfo[] banner;
	
	public String wpgcode1;
	public String wpgcode5;

	/**
	 * Only serialized from version 4 on; older streams keep this default.
	 */
	public byte announcerank = 4;
	
	public Item item(){return new Item();}
	public BannerInfo info(){return new BannerInfo();}
	
	/**
	 * Reads the template chosen by gachaid, not this object's items, so it works on copies whose
	 * items is null.
	 */
	public int getItemLength(){
		return FluidSetting.getSetting().gacha[gachaid].items.length;
	}
	/**
	 * id is the slot and id2 a plural member index; id2 below 0, or a slot item without
	 * pluralitem, returns the slot item itself. Example: item[2]=1 resolves to template
	 * items[2][1].
	 */
	public Item getItem(int id,int id2){
		Item i = FluidSetting.getSetting().gacha[gachaid].items[id][item[id]];
		if(id2 >= 0 && i.pluralitem != null) i = i.pluralitem[id2];
		return i;
	}
	
	public GachaData(){
		moneytype = MONEYTYPE_RM;
	}

	/**
	 * Compares scalar fields and arrays, then the slot lists pairwise over gd.items' length;
	 * updateDay and items must be non-null on both sides.
	 */
	public boolean equals(Object o){
		if(!(o instanceof GachaData)) return false;
		GachaData gd = (GachaData)o;
		if(!gd.updateDay.equals(updateDay)) return false;
		if(gd.price1 != price1) return false;
		if(gd.price5 != price5) return false;
		if(gd.moneytype != moneytype) return false;
		if(gd.prizetype != prizetype) return false;
		if(gd.bonusplay != bonusplay) return false;
		if(gd.newmedal1 != newmedal1) return false;
		if(gd.newmedal5 != newmedal5) return false;
		if(gd.maxplaynum != maxplaynum) return false;
		if(gd.dailyfree != dailyfree) return false;
		
		if(!RaldelinUtil.equals(gd.enableDay, enableDay)) return false;
		if(!RaldelinUtil.equals(gd.banner, banner)) return false;
		
		for(int i=0;i<gd.items.length;i++){
			if(!RaldelinUtil.equals(gd.items[i], items[i])) return false;
		}
		return true;
	}
	
	/**
	 * Shallow copy: items, item, enableDay and banner arrays stay shared with the source; only
	 * updateDay gets a new String. Returns null after logging if cloning fails.
	 */
	public Object clone(){
		try{
			GachaData gd = (GachaData)super.clone();
			if(updateDay != null) gd.updateDay = new String(updateDay);
			return gd;
		}catch(Exception e){
			GameSetting.getSetting().println("GachaData clone false");
			return null;
		}
	}
	
	public static GachaData get(int id){
		return get(id,true);
	}
	public static GachaData get(int id,boolean update){
		GachaData data = null;
		GachaData[] gd = (GachaData[])ClientSetting.getSetting().map.get(53);
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		if(gd != null){
			// A cached array whose length no longer matches the template count is dropped, so this
			// entry is rebuilt below.
			if(gd.length != fs.gacha.length){
				gd = null;
				set.println("gacha 設置台数変更");
			}else{
				data = gd[id];
				set.println("gacha data on client setting id:" + id + ", data:" + data);
			}
		}
		// A copy with the current updateDay is still discarded if it varies while its template no
		// longer does.
		if(data != null && data.updateDay.equals(fs.gacha[id].updateDay)){

			boolean faild = false;
			//ユーザがヴァリエーションできても設定がされていない...条件追加 ヴァリエーション 設定 ----> 未設定
			if(data.variation() && !fs.gacha[id].variation()) faild = true;
			if(faild){
				set.println("設定違反　no update updateDay gacha.conf gacha id:" + id);
				data = null;
			}
		}
		// The array is reallocated only when absent or resized, so other machines' cached copies
		// survive a rebuild of this one.
		if(data == null || !data.updateDay.equals(fs.gacha[id].updateDay)){

			if(gd == null || gd.length != fs.gacha.length){
				gd = new GachaData[fs.gacha.length];
			}
			data = gd[id] = fs.gacha[id].make(id);
			ClientSetting.getSetting().map.put(53,gd);
			
			set.println("gacha data maked id:" + id);
		}
		// Asks the server with the stored update time; the reply carries a time and an int[][]
		// whose non-null rows remake those machines with the listed candidate indices, after which
		// the whole array is stored again.
		if(update && fs.gacha[id].variation()){
			
			set.println("がちゃアイテムリスト取得:" + id);
			
			Object ret = GetAmped2.getAmped2().getGachaItems(data.items_update_time);
			if(ret != null){
				int update_time = RaldelinUtil.argi(ret, 0);
				int[][] list = (int[][])RaldelinUtil.argv(ret, 1);
				
				for(int i=0;i<list.length;i++){
					if(list[i] != null) gd[i] = fs.gacha[i].make(i,update_time,list[i]);
				}
				ClientSetting.getSetting().map.put(53,gd);
				data = gd[id];
				
				set.println("gacha data update id:" + id);
			}
		}
		return data;
	}
	
	/**
	 * True only with a non-empty updateDay and either a template slot with several candidates or a
	 * copy slot whose chosen index is above 0.
	 */
	public boolean variation(){
		if(updateDay == null || updateDay.length() == 0) return false;
		if(items != null){
			for(int i=0;i<items.length;i++){
				if(items[i].length > 1) return true;
			}
			return false;
		}else if(item != null){
			for(int i=0;i<item.length;i++){
				if(item[i] > 0) return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * swapcount counts slots with several candidates. Scanning slots from last to first, for each
	 * such slot with at most swapcount candidates it counts candidates also found in an earlier
	 * slot, fect being the first earlier slot matched. Example: slot 4 holds A and B, A found
	 * first in slot 0, B later: ect 2 < 4-0, so true.
	 */
	public boolean isBreach(){
		int swapcount=0;
		for(int i=0;i<items.length;i++){
			if(items[i].length == 1) continue;
			swapcount++;
		}
		
		for(int i=items.length-1;i>=0;i--){
			if(items[i].length > swapcount || items[i].length == 1) continue;

			int ect=0,fect=-1;
			for(int x=0;x<items[i].length;x++){
				boolean ext=false;
				for(int l=0;l<i && !ext;l++){
					for(int y=0;y<items[l].length;y++){
						if(!items[i][x].equals(items[l][y])) continue;

						if(fect == -1) fect = l;
						ect++;
						if(ect == items[i].length && ect < (i - fect)) return true;
						ext = true;
						break;
					}					
				}
			}
		}
		
		return false;
	}

	/**
	 * Picks each slot's candidate uniformly, with no check against other slots.
	 */
	public int[] makeGachaItemList_old(){
		int[] gachaItemList = new int[items.length];
		for(int i=0;i<items.length;i++){
			gachaItemList[i] = KMath.rndi(items[i].length);
		}
		return gachaItemList;
	}

	//swapアイテムをダブらないようにする処理
	public int[] makeGachaItemList(){
		// For each multi-candidate slot, redraws until the pick equals none of the items already
		// chosen for earlier slots; after 1000 draws the last pick is kept even if duplicated.
		// Single-candidate slots take index 0.
		int[] gachaItemList = new int[items.length];
		for(int i=0;i<items.length;i++){
			int no=0;
			if(items[i].length > 1){
				
				int rndc=0;
				l:while(true){
					no = KMath.rndi(items[i].length);
					
					rndc++;
					
					int isAllGacha=0;
					for(int l=0;l<i;l++){
						if(items[l][gachaItemList[l]].equals(items[i][no])){
							isAllGacha++;
						}
					}
					
					// Logs progress every 100 redraws and marks the forced stop at 1000.
					switch(rndc){
					case 100:
						System.out.println("再抽選100Count");
						break;
					case 200:
						System.out.println("再抽選200Count");
						break;
					case 300:
						System.out.println("再抽選300Count");
						break;
					case 400:
						System.out.println("再抽選400Count");
						break;
					case 500:
						System.out.println("再抽選500Count");
						break;
					case 600:
						System.out.println("再抽選600Count");
						break;
					case 700:
						System.out.println("再抽選700Count");
						break;
					case 800:
						System.out.println("再抽選800Count");
						break;
					case 900:
						System.out.println("再抽選900Count");
						break;
					case 1000:
						System.out.println("再抽選1000Count　強制セット");
						break;
					}
					
					if(isAllGacha == 0 || rndc >= 1000) break l;
				}

				if(rndc > 1) System.out.println("再抽選" + rndc + "Count idx:" + i);
			}
			gachaItemList[i] = no;
		}
		return gachaItemList;
	}
	
	/**
	 * Must be called on a template, since items.length sizes the index array; every slot starts at
	 * candidate 0.
	 */
	public GachaData make(int gid){
		GachaData data = (GachaData)clone();
		data.items_update_time = 0;
		data.gachaid = gid;
		data.item = new int[items.length];
		
		for(int i=0;i<items.length;i++){			
			data.item[i] = 0;
		}
		
		data.items = null;
		
		return data;
	}
	/**
	 * Same as make(gid), but slot indices come from list, which needs at least items.length
	 * entries.
	 */
	public GachaData make(int gid,int update_time,int[] list){
		GachaData data = (GachaData)clone();
		GameSetting.getSetting().println("make update data:" + data);
		
		data.gachaid = gid;
		
		data.item = new int[items.length];
		for(int i=0;i<items.length;i++){			
			data.item[i] = list[i];
		}
		data.items_update_time = update_time;
		data.items = null;
		
		return data;
	}
	
	/**
	 * A slot whose plural list equals i's member by member yields {slot, member}, the member drawn
	 * by weight among those the user can receive; a plain equal item yields {slot, 0}; no match
	 * yields {-1, -1}.
	 */
	public int[] indexOf(Item i,UserItems ui,long currenttime){
		int length = getItemLength();
		for(int l=0;l<length;l++){
			Item[] plural = getItem(l,-1).pluralitem;
			if(i.pluralitem != null && plural != null){
				boolean match = true;
				if(i.pluralitem.length == plural.length){
					for(int n=0;n<i.pluralitem.length;n++){
						if(!plural[n].equals(i.pluralitem[n])){
							match = false;
						}
					}
				}else{
					match = false;
				}
				
				if(match){
					
					// Receivable here means obtainable through the gacha or by mail.
					ArrayList a = new ArrayList();
					for(int n=0;n<plural.length;n++){
						if(isGachaGetable(ui, plural[n],currenttime,false) || (isMailGetable(ui,plural[n],false))){
							a.add(plural[n]);
						}
					}
					Item _i = getRandom(a);
					
					for(int n=0;n<plural.length;n++){
						if(plural[n].equals(_i)){
							return new int[]{l,n};
						}
					}
				}
			}else if(getItem(l,-1).equals(i)){
				return new int[]{ l, 0 };
			}
		}
		return new int[]{-1,-1};
	}

	/**
	 * Draws among members obtainable through the gacha, retries up to pluralitem.length times
	 * until a pick is gacha- or mail-getable, then returns its position found by reference, or -1.
	 */
	public int performGachaPluralItem(Item item,UserItems ui,long currenttime){
			ArrayList a = new ArrayList();
			for(int n=0;n<item.pluralitem.length;n++){
				if(isGachaGetable(ui, item.pluralitem[n],currenttime,false)){
					a.add(item.pluralitem[n]);
				}
			}
			Item _item = getRandom(a);
			
			int idx = -1;
			for(int i=0;i<item.pluralitem.length;i++){
				if(isGachaGetable(ui, _item, currenttime, false)){
					idx = i;
					break;
				}
				if(isMailGetable(ui,_item,false)){
					idx = i;
					break;
				}
				_item = getRandom(a);
			}
			if(idx >= 0){
				for(int i=0;i<item.pluralitem.length;i++){
					// Reference comparison works because the list holds the same objects as
					// item.pluralitem.
					if(item.pluralitem[i] == _item){
						idx = i;
						break;
					}
				}
			}
		return idx;
	}
	
	/**
	 * A plural slot item qualifies when any member is receivable. indexOf then draws again inside
	 * the chosen plural list.
	 */
	public int[] performGacha(UserItems ui,long currenttime){
		ArrayList a = new ArrayList();
		int length = getItemLength();
		for(int l=0;l<length;l++){
			Item i = getItem(l,-1);
			if(i.pluralitem != null){
				boolean get = false;
				for(int n=0;n<i.pluralitem.length;n++){
					if(isGachaGetable(ui, i.pluralitem[n],currenttime,false) || isMailGetable(ui, i.pluralitem[n],false)){
						get = true;
						break;
					}
				}
				if(get){
					a.add(i);
				}
			}else{
				if(isGachaGetable(ui,i,currenttime, false) || isMailGetable(ui,i,false)){
					a.add(i);
				}
			}
		}
		
		Item i = getRandom(a);
		
		return indexOf(i,ui,currenttime);
	}
	
	private boolean getLowRankPossible(UserItems ui,long currenttime){
		Item[] getitems = getRankItems(0);
		for(int i=0;i<getitems.length;i++){
			if(isGachaGetable(ui, getitems[i], currenttime, false)){
				return true;
			}
		}
		return false;
	}

	/**
	 * With checkplural, a plural item counts when any member is getable; otherwise the item itself
	 * is checked.
	 */
	public static boolean isGachaGetable(UserItems uitems,Item i,long currenttime,boolean checkplural){
		
		if(uitems == null || i == null){ return false; }
		
		if(checkplural && i.pluralitem != null){
			for(int n=0;n<i.pluralitem.length;n++){
				if(isGachaItemGetable(uitems, i.pluralitem[n], currenttime)){
					return true;
				}			
			}
			return false;
		}
		
		return isGachaItemGetable(uitems, i, currenttime);
	}
	
	/**
	 * isRotenTicket items: indefinite ones only when num is 1 and none is held; timed ones while
	 * remaining time plus usableDays stays below the configured limit. Example: limit 30,
	 * remaining 20 days, usableDays 7 gives 27 < 30, true; usableDays 10 gives 30, false.
	 */
	public static boolean isGachaItemGetable(UserItems uitems, UserItems.TerminableItem i, long currenttime){
		if(i.isRotenTicket()){
			GameSetting set=GameSetting.getSetting();
			EventItem ei = set.getEventItem(i.id);
			EventItem.RotenTicketData t = (EventItem.RotenTicketData)ei.arg;
			if(t.indefinite){
				if(i.num == 1){
					if(uitems.hasItems(i.kind, i.id) <= 0){
						return true;
					}
				}
				return false;
			}
			// The trailing L makes the day-to-millisecond product long.
			long add = i.usableDays*24*60*60*1000L;
			long remaining = uitems.getRotenTicketRemain(i.id, currenttime);
			if(remaining + add < set.gacha_roten_ticket_limit*24*60*60*1000L){
				return true;
			}
			return false;
		}
		return uitems.isGetable(i);
	}

	public static boolean isMailGetable(UserItems uitems,Item i,boolean checkplural){
		
		if(uitems == null || i == null){ return false; }
		
		if(checkplural && i.pluralitem != null){
			for(int n=0;n<i.pluralitem.length;n++){
				if(isMailGachaItemGetable(uitems, i.pluralitem[n])){
					return true;
				}			
			}
			return false;
		}
		
		return isMailGachaItemGetable(uitems, i);
	}

	/**
	 * Never for isRotenTicket or isLuckyCoin items, always for hasNumber items, else only when the
	 * user's additional data records an expire time.
	 */
	private static boolean isMailGachaItemGetable(UserItems uitems, Item i){
		if(i.isRotenTicket()){
			return false;
		}else if(i.isLuckyCoin()){
			return false;
		}else if(i.hasNumber()){
			return true;
		}
		
		ItemAdditionalData iaData = uitems.getItemAdditionalData();
		if(iaData != null && iaData.hasExpireTime(i)){
			return true;
		}
		return false;
	}
	
	/**
	 * Null enableDay means always enabled; any length but 2 means disabled.
	 */
	public boolean isEnableTerm(){
		if(enableDay == null) return true;
		if(enableDay.length != 2) return false;
		
		return ServerTime.isTargetDate(enableDay[0],enableDay[1]);
	}
	
	/**
	 * Day number: whole hours since the epoch, shifted by the server hour offset minus the
	 * configured free-gacha offset, then divided by 24. Example: h_hou 1000 gives day 41 with 16
	 * hours left.
	 */
	private int getNow(){
		int hou = (int)(ServerTime.getTime() / (1000L * 60L * 60L));
		GameSetting gs=GameSetting.getSetting();
		int h_hou = hou + ServerTime.getHourOffset() - gs.gacha_dailyfree_timeoffset;
		int now = h_hou / 24;
		gs.println(
				"hou:" + hou +
				", h_hou:" + h_hou + 
				", now:" + now + 
				", rest hour:" + (h_hou % 24) + 
				", HourOffset:" + ServerTime.getHourOffset());
				
		return now;
	}
	
	public boolean isFree(){
		return dailyfree;
	}
	
	/**
	 * Set by isFree(UserData): 240 when the machine has no daily free play, else 111, which stays
	 * set even when free play is granted.
	 */
	private int err;
	public boolean isFree(UserData ud){
		if(!isFree()){ err = 240; return false; }
		err = 80 + 31;
		
		if(ud == null) return false;
		
		int lastfreeGachatime = ud.talkflags.getValue(UseFreeGachaID);
		
		int now = getNow();
		
		GameSetting.getSetting().println("now:" + now + ", lastfreeGachatime:" + lastfreeGachatime);

		// Free once per day: the stored day must be earlier than today.
		if(lastfreeGachatime < now) return true;
		
		return false;
	}
	
	public int getError(){
		return err;
	}
	
	/**
	 * Records today's number in the talk flag and returns it, or -1 when not free; the day can
	 * then go to getUpDateTalkFlag.
	 */
	public int useFree(UserData ud){
		if(!isFree(ud)) return -1;
		int now = getNow();	
		ud.talkflags.setValue(UseFreeGachaID, now);
		return now;
	}
	public static GetAmped2.UpdateTalkFlag getUpDateTalkFlag(int now){
		return new GetAmped2.UpdateTalkFlag(UseFreeGachaID,now);
	}
	
	public static final int RARE = 1;
	public static final int NEW = 2;
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * c is uniform in [0, sumrate); rates are subtracted in order until c goes negative. Example:
	 * rates 10, 30, 60 with c=35 becomes 25 then -5, picking the second. The last element is the
	 * fallback.
	 */
	private Item getRandom(ArrayList a){
		int sumrate=0;
		for(int l=0;l<a.size();l++){
			sumrate += ((Item)a.get(l)).rate;
		}
		int c = (int)(RANDOM.nextDouble() * sumrate);
		for(int l=0;l<a.size();l++){
			Item i = (Item)a.get(l);
			c -= (int)i.rate;
			if(c < 0) return i;
		}
		return (Item)a.get(a.size()-1);
	}
	public Item[] getRankItems(int rank){
		ArrayList a = new ArrayList();
		int length = getItemLength();
		for(int l=0;l<length;l++){
			Item item = getItem(l,-1);
			if(item.rank == rank) a.add(item);
		}
		return (Item[])a.toArray(new Item[a.size()]);
	}
	
	/**
	 * Builds a bitmask of slot ranks and counts distinct ranks 0 to 4; true for exactly three.
	 */
	public boolean plemium(){
		int n=0,count=0;
		for(int i=0;i<getItemLength();i++){
			Item item = getItem(i,-1);
			if((n & (1 << item.rank)) == 0){
				n |= 1 << item.rank;
			}
		}
		for(int i=0;i<5;i++){
			if((n & (1 << i)) != 0) count++;
		}
		if(count == 3) return true;
		return false;
	}
	
	/**
	 * One bonus per bonusplay plays; 0 disables. Example: bonusplay 5, num 12 gives 2.
	 */
	public int getBonus(int num){
		if(bonusplay == 0) return 0;
		return num/bonusplay;
	}
	/**
	 * Recovers paid plays from a total that includes bonuses: all 12, bonusplay 5 gives 12-2=10.
	 */
	public int getBasenum(int all){
		if(bonusplay == 0) return 0;
		return all-(all/(bonusplay+1));
	}
	
	/**
	 * Adds a rank, a draw weight (rate), type, secret flag and optional plural members to the base
	 * item.
	 */
	public static class Item extends UserItems.TerminableItem{
		public int rank,rate,type;
		public boolean secret;
		public Item[] pluralitem;
		
		/**
		 * pluralitem is shared by reference, not copied.
		 */
		public void set(Item item){
			super.set((UserItems.TerminableItem)item);
			rank = item.rank;
			rate = item.rate;
			secret = item.secret;
			type = item.type;
			pluralitem = item.pluralitem;
		}
		public boolean equals(Object o){
			if(o == this) return true;
			if(!(o instanceof Item)) return false;
			if(!super.equals(o)) return false;
			Item i = (Item)o;
			if(rank != i.rank) return false;
			if(rate != i.rate) return false;
			if(secret != i.secret) return false;
			if(type != i.type) return false;
			if(!RaldelinUtil.equals(pluralitem,i.pluralitem)) return false;
			return true;
		}
		public Item item(){
			return new Item();
		}
		
		/**
		 * Counts members the user holds; pluralitem must be non-null.
		 */
		public int hasItemNum(UserItems items){
			int num=0;
			for(int i=0;i<pluralitem.length;i++){
				if(items.hasItems(pluralitem[i]) > 0){
					num++;
				}
			}
			return num;
		}
		/**
		 * Field order must match writeExternal; rank and type are read as signed bytes.
		 */
		public void readExternal(ObjectInput i)throws IOException,ClassNotFoundException{
			super.readExternal(i);
			rank = i.readByte();
			type = i.readByte();
			rate = i.readInt();
			secret = i.readBoolean();
			pluralitem = (Item[])i.readObject();
		}
		public void writeExternal(ObjectOutput o)throws IOException{
			super.writeExternal(o);
			o.writeByte(rank);
			o.writeByte(type);
			o.writeInt(rate);
			o.writeBoolean(secret);
			o.writeObject(pluralitem);
		}
	}
	public static class BannerInfo implements Externalizable{
		public String[] bannerurl,linkurl;
		public void readExternal(ObjectInput i)throws IOException,ClassNotFoundException{
			bannerurl = (String[])i.readObject();
			linkurl = (String[])i.readObject();
		}
		public void writeExternal(ObjectOutput o)throws IOException{
			o.writeObject(bannerurl);
			o.writeObject(linkurl);
		}
	}

	/**
	 * First byte: low 7 bits are moneytype, high bit announces a version byte. Bit 31 of the first
	 * int holds dailyfree and the rest price1. gachaid exists only after a non-null item array,
	 * and slot count 0 leaves items null.
	 */
	public void readExternal(ObjectInput i)throws IOException,ClassNotFoundException{
		int b = i.readByte() & 0xff;
		moneytype = b & 0x7f;
		int version = (b & 0x80) != 0 ? i.readByte() : 0;

		b = i.readInt();
		dailyfree = RaldelinUtil.f(b,31);
		price1 = RaldelinUtil.nmask(b,31);
		price5 = i.readInt();
		newmedal1 = i.readByte();
		newmedal5 = i.readByte();
		maxplaynum = i.readByte();
		
		item = (int[])i.readObject();
		if(item != null){
			gachaid = i.readByte();
		}

		int num = i.readByte() & 0xff;
		if(num > 0){
			items = new Item[num][];
			for(int l=0;l<num;l++){
				int ct = i.readByte() & 0xff;
				items[l] = new Item[ct];
				for(int i1=0;i1<ct;i1++){
					items[l][i1] = new Item();
					items[l][i1].readExternal(i);
				}
			}
		}
		
		enableDay = (String[])i.readObject();
		updateDay = (String)i.readObject();
		
		// Older versions stop here, leaving later fields at their defaults.
		if(version < 1) return;

		banner = (BannerInfo[])i.readObject();
		
		if(version < 2) return;

		wpgcode1 = (String)i.readObject();
		wpgcode5 = (String)i.readObject();
		
		if(version < 3) return;

		prizetype = i.readInt();
		bonusplay = i.readInt();
		
		if(version < 4) return;
		
		announcerank = i.readByte();
	}

	/**
	 * Always writes the version flag and VERSION, so every optional field is written.
	 */
	public void writeExternal(ObjectOutput o)throws IOException{

		o.writeByte(VALID_VERSION | (moneytype & 0x7f));
		o.writeByte(VERSION);

		// dailyfree is packed into bit 31, so price1 must fit in 31 bits.
		o.writeInt(price1 | RaldelinUtil.f(dailyfree, 31));
		o.writeInt(price5);
		o.writeByte(newmedal1);
		o.writeByte(newmedal5);
		o.writeByte(maxplaynum);
		
		o.writeObject(item);
		if(item != null){
			o.writeByte(gachaid);
		}
		
		if(items != null){
			isBreach();
			
			// Counts go out as bytes; the reader masks with 0xff, so values up to 255 round-trip.
			o.writeByte(items.length);
			for(int l=0;l<items.length;l++){
				o.writeByte(items[l].length);
				for(int i=0;i<items[l].length;i++){
					items[l][i].writeExternal(o);
				}
			}
		}else{
			o.writeByte(0);
		}
		
		o.writeObject(enableDay);
		o.writeObject(updateDay);
		
		o.writeObject(banner);
		
		o.writeObject(wpgcode1);
		o.writeObject(wpgcode5);

		o.writeInt(prizetype);
		o.writeInt(bonusplay);
		
		o.writeByte(announcerank);
	}
}
