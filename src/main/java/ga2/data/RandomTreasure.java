/*
 * Holds one random-treasure configuration and decides, on each idle (pharming) check, whether a
 * user earns a drop and which items it is. Per-user counters live in UserItems param 14 as an
 * int[][] with one row {drops taken, day stamp, fights left} per treasure index tid. getParam
 * builds or repairs that table, and the userid form of getTreasure counts down fights; at zero,
 * the rank form of getTreasure picks items through getDropDataIndex and DropData.getDropNum.
 * getRandomTreasureItems merges the drops of several GameSetting configurations into one list, and
 * each readExternal reads fields in the order its writeExternal writes them.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.scp.KScript;
import raldelin.util.ServerTime;

public class RandomTreasure implements Externalizable{

	//その日にできる宝箱の最大数。-1だと無制限
	public byte getmaxnum;
	/** ドロップテーブル毎にリセットされる場合の、その時間 HH:mm形式、分はリセットを行う時間のキリの良い時間を設定する */
	public String resettime = "";
	/**
	 * sDay and eDay bound the active period checked by isTargetDate; a null or empty value in
	 * either makes the treasure always active.
	 */
	public String sDay = "";
	public String eDay = "";
	
	//放置ゲーム時の設定
	public PharmingData pharmingdata;
	
	//クエストドロップ時の設定
	public DropData[] dropdata;
	
	/**
	 * Fallback items, used when neither the matching DropNum nor the chosen random entry supplies
	 * items.
	 */
	public UserItems.TerminableItem[] dropitem;
	/** ランダムドロップアイテム[ランダムで選択できるように] */
	public RandomDropItems[] rnddropitem;

	/** ランダムドロップクエスト指定用Key [ランダムドロップクエストに飛ぶためのキー] */
	public int questid = -1;
	
	public PharmingData pharming(){
		return new PharmingData();
	}
	
	public DropData dropdata(){
		return new DropData();
	}
	
	public RandomDropItems rnddropitems(int _rate, UserItems.TerminableItem[] _items){
		return new RandomDropItems(_rate, _items);
	}
	
	/**
	 * Creates an empty TerminableItem with gettype preset to 24; DropData and RandomDropItems have
	 * the same helper.
	 */
	public UserItems.TerminableItem item(){
		UserItems.TerminableItem i = new UserItems.TerminableItem();
		i.gettype = 24;
		return i;
	}
	
	/**
	 * Returns null once getnum reaches getmaxnum (a negative getmaxnum disables the cap) or when
	 * no DropData matches the rank. Otherwise items come from the matching DropNum first, then
	 * from rnddropitem[ridx], then from the shared dropitem, which may itself be null. Example:
	 * with getmaxnum 3 and getnum 3 it returns null before any lookup.
	 */
	public UserItems.TerminableItem[] getTreasure(int rank,int getnum, int ridx){
		if(getmaxnum>=0 && getnum >= getmaxnum)return null;
		int idx = getDropDataIndex(rank);
		if(idx==-1)return null;
		RandomTreasure.DropNum data = dropdata[idx].getDropNum(getnum);
		if(data != null && data.dropitem!=null){
			return data.dropitem;
		}else{
			UserItems.TerminableItem[] ritems = getRandomDropItems(ridx);
			if (ritems!=null)
				return ritems;
		}
		return dropitem;
	}
	
	
	/** 指定インデックスのランダムドロップアイテムを返す。無ければnull */
	private UserItems.TerminableItem[] getRandomDropItems(int idx) {
		// A missing list, an out-of-range index (including -1 from getRandomDropItemsIdx) or an
		// entry without items gives null, so the caller falls back to dropitem.
		if (null == rnddropitem || 0>=rnddropitem.length)
			return null;
		if (0>idx || idx>=rnddropitem.length)
			return null;
		
		RandomDropItems items = rnddropitem[idx];
		if (null == items.getItems() || 0>=items.getItems().length)
			return null;
		return items.getItems();
	}
	
	/** ここでアイテムのインデックスを取得 */
	private int getRandomDropItemsIdx(){
		// Weighted pick over rnddropitem by rate. It returns the first index whose running rate
		// sum exceeds the drawn value, or -1 when there are no entries. Example: rates {30, 70}
		// sum to 100; a draw of 25 gives index 0 and a draw of 50 gives index 1.
		if (null == rnddropitem || 0>=rnddropitem.length)
			return -1;
		int ret = -1;
		int perSum = 0;
		for(int i=0;i<this.rnddropitem.length;++i){
			perSum += this.rnddropitem[i].rate;
		}
		
		int percent = (int)KScript.rndf(perSum);
		
		// The sum is reset so the second pass compares running totals against the draw, not the
		// grand total.
		perSum = 0;
		for(int i=0;i<this.rnddropitem.length;++i){
			perSum += this.rnddropitem[i].rate;
			if (perSum>percent){
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * The first entry whose inclusive range scorerank[0]..scorerank[1] contains rank wins at once.
	 * Entries with a null scorerank are catch-alls, and the last one seen before a match is kept
	 * only if no range matches. Example: entries {null, [1,10]} give 1 for rank 5 and 0 for rank
	 * 20. Returns -1 when nothing matches.
	 */
	public int getDropDataIndex(int rank){
		int idx = -1;
		for(int i=0;i<dropdata.length;i++){
			if(dropdata[i].scorerank==null){
				idx = i;
			}else{
				if(rank >= dropdata[i].scorerank[0]
				    && rank <= dropdata[i].scorerank[1]) {
					idx = i;
					break;
				}
			}
		}
		return idx;
	}	
	
	/**
	 * Drops the colon from resettime and parses the rest, so "05:30" becomes 530, which is
	 * compared with h*100+m; the reset is due from that minute on. resettime must contain a colon,
	 * or substring throws.
	 */
	private boolean isResetTime(int h,int m) {
		int time = Integer.parseInt(resettime.substring(0,resettime.indexOf(":"))+resettime.substring(resettime.indexOf(":")+1));
		int time2 = h*100+m;
		if(time <= time2){
			return true;
		}
		return false;
	}
	
	/**
	 * Sizes the table to the configured RandomTreasure count, grown to tid+1 if needed, and fills
	 * only row tid; the other rows stay {0,0,0}.
	 */
	private int[][] initParam(int tid,int id,int day,int time){
		int len = GameSetting.getSetting().getRandomTreasure().length;
		if((tid+1) > len ) len = tid+1;
		int[][] prm = new int[len][3];
		prm[tid][0] = id;
		prm[tid][1] = day;
		prm[tid][2] = time;// -> こいつを編集していく
		return prm;
	}
	
	/**
	 * Absent storage gives a fresh table, and a stored table too short for tid is copied into a
	 * larger fresh one. A row whose remaining fights exceed the rank's upper playnum bound gets a
	 * new countdown but keeps its drop count and day. A stored single int[] becomes row 0 of a new
	 * table.
	 */
	private int[][] getParam(UserItems items,int rank,int day, int tid){
		Object o = items.getParam(14);
		int[][] prm = null;
		if(o==null){
			prm = initParam(tid,0, day, getFightTimes(rank, 0));
		}else{
			
			if(o instanceof int[][]){
				int[][] iaa = (int[][])o;
				if(tid >= iaa.length){
					prm = initParam(tid,0, day, getFightTimes(rank, 0));
					// Stored rows overwrite the fresh ones; row tid survives because it lies past
					// the stored length.
					System.arraycopy(iaa,0,prm,0,iaa.length);
				}else{
					if(isOutOfRange(rank,iaa[tid][0],iaa[tid][2])){
						int dnum = iaa[tid][0];
						int d = iaa[tid][1];
						iaa[tid] = new int[]{dnum,d,getFightTimes(rank,dnum)};
					}
					// The stored array is reused, so the row repair above edits it in place.
					prm = iaa;
				}
			}else{ //入れ替わった直後なら旧Paramより
				prm = initParam(tid,0, day, getFightTimes(rank, 0));
				int[] ia = (int[])o;
				// The old single row replaces row 0, so when tid is 0 the fresh row is discarded
				// before the range check.
				prm[0] = ia;
				if(isOutOfRange(rank,prm[tid][0],prm[tid][2])){
					int dnum = prm[tid][0];
					int d = prm[tid][1];
					prm[tid] = new int[]{dnum,d,getFightTimes(rank,dnum)};
				}
			}
			
		}
		return prm;
	}
	
	/**
	 * True only when a DropNum exists for this rank and drop count and playnum is above its
	 * playnum[1]. With no matching data it returns false and the countdown is kept. Example:
	 * playnum {5,10} with a countdown of 12 gives true.
	 */
	private boolean isOutOfRange(int rank,int dropnum, int playnum) {
		int idx = getDropDataIndex(rank);
		if(idx==-1) return false;
		RandomTreasure.DropNum data = dropdata[idx].getDropNum(dropnum);
		if(data==null) return false;
		if(playnum > data.playnum[1]) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Draws the fights before the next drop as playnum[0] plus
	 * KScript.rndi(playnum[1]-playnum[0]), or 1000 when no DropData or DropNum matches. Example:
	 * playnum {5,10} gives 5 + rndi(5).
	 */
	public int getFightTimes(int rank,int dropnum){
		int[] num = getFightNum(rank,dropnum);
		if(num==null) return 1000;
		return num[0] + KScript.rndi(num[1] - num[0]);
	}
	
	private int[] getFightNum(int rank,int dropnum){
		int idx = getDropDataIndex(rank);
		if(idx==-1) return null;
		RandomTreasure.DropNum data = dropdata[idx].getDropNum(dropnum);
		if(data==null) return null;
		return data.playnum;
	}
	
	/**
	 * Only when both bounds are non-empty does ServerTime.isTargetDate decide.
	 */
	public boolean isTargetDate() {
		if(sDay==null || eDay==null) return true;
		if(sDay.equals("") || eDay.equals("")) return true;
		return ServerTime.isTargetDate(sDay, eDay);
	}
	
	/**
	 * 放置アイテムの確認をする
	 * @param userid
	 * @param items
	 * @param deadtime
	 * @param rank
	 * @param atkpt
	 * @param tid index
	 * @return idx 0..Items(Modify),idx 1..updated(boolean),idx 2..randomdropitem index
	 */
	public Object[] getTreasure(String userid,UserItems items,int deadtime,int rank,int atkpt,int tid){
		// deadtime arrives in milliseconds and is compared in seconds; failing either threshold
		// returns before any counters are read or stored.
		if(deadtime/1000 < pharmingdata.deadtime || atkpt < pharmingdata.atkpt){
			System.out.println("RandomTreasure:pharming userid="+userid+", deadtime="+deadtime/1000+", atkpt="+atkpt);
			return new Object[]{items,false,-1};
		}
		
		Calendar cal = ServerTime.getCalendarInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The day stamp is the unpadded decimal concatenation of year, month and day, and is only
		// compared for equality with the stored row's day.
		int day = Integer.parseInt(cal.get(Calendar.YEAR)+""+(cal.get(Calendar.MONTH)+1)+""+cal.get(Calendar.DAY_OF_MONTH));
		int[][] prm = getParam(items,rank,day,tid);
		
		// On a new day, row tid resets only once the clock has reached resettime; until then the
		// previous day's counters stay in force.
		if(day!=prm[tid][1] && isResetTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE))){
			prm[tid] = new int[]{0,day,getFightTimes(rank,0)};
		}

		// Reaching the cap returns before the putParam at the end.
		if(getmaxnum>=0 && prm[tid][0] >= getmaxnum){
			System.out.println("RandomTreasure:GetMaxOver userid="+userid+", prm[0]="+prm[0]);
			return new Object[]{items, false, -1};
		}
		
		
		//ランダムで取得された指名アイテム
		Integer ridx = Integer.valueOf(-1);
		boolean getranditem = false;
		// Each accepted check spends one fight. A countdown already at zero stays there, and the
		// drop is rolled whenever it is zero.
		if(prm[tid][2] > 0) prm[tid][2]--;
		if(prm[tid][2] <= 0){ 
			// The weighted index is drawn before the lookup and returned to the caller even when
			// the DropNum's own items take priority.
			ridx = getRandomDropItemsIdx();
			// -> ここで取得アイテムが変更される
			UserItems.TerminableItem[] t = getTreasure(rank,prm[tid][0], ridx.intValue());
			if(t!=null){
				for(int l=0;l<t.length;l++){
					// A failing addItem is logged and skipped; one successful add is enough to
					// count the drop.
					try {
						System.out.println("RandomTreasure:GetItem userid="+userid+", item="+t[l].toString());
						t[l].startTime = System.currentTimeMillis();
						items.addItem(t[l]);
						getranditem = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if(getranditem) {
					// If no item was added, the countdown stays at zero and the roll repeats on
					// the next check.
					prm[tid][0]++;
					prm[tid][2] = getFightTimes(rank,prm[tid][0]);
				}
			}
		}
		// Written back even without a drop, so the decremented countdown persists.
		items.putParam(14,prm);
		return new Object[]{items, getranditem, ridx};
	}
	
	/**
	 * 放置アイテムを追加
	 * @param items
	 * @param prm
	 * @return
	 */
	public UserItems updateDropInfo(UserItems items,int[] prm){//get random treasure.
		// prm holds the status in prm[0], a one-based drop number in prm[1], the rank in prm[4]
		// and the random index in prm[5]; the drop number is shifted down for the zero-based
		// lookup.
		if( prm[0]==1 ){//If getting status is true...
			UserItems.TerminableItem[] t = getTreasure(prm[4], prm[1]-1, prm[5]);
			for(int i=0;i<t.length;i++){
				try {
					t[i].startTime = System.currentTimeMillis();
					items.addItem(t[i]);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
	
	/**
	 * Row i of randiteminfo pairs with GameSetting entry i, uses updateDropInfo's prm layout and
	 * is skipped unless its status is 1. Returns null for missing or empty input or when there are
	 * more rows than configurations.
	 */
	public static UserItems.TerminableItem[] getRandomTreasureItems(int[][] randiteminfo){
		GameSetting gs = GameSetting.getSetting();
		RandomTreasure[] rt = gs.getRandomTreasure();
		if(randiteminfo==null || rt==null || rt.length < 1 || randiteminfo.length < 1 || (randiteminfo.length > rt.length) ) return null;
		UserItems.TerminableItem[] t = null;
		
		for(int i=0;i<randiteminfo.length;i++){
			if(randiteminfo[i]==null ||  (randiteminfo[i][0] != 1) ) continue;
			if(t==null){
				t = rt[i].getTreasure(randiteminfo[i][4], randiteminfo[i][1]-1, randiteminfo[i][5]);//rank(-1),dn(-1)
			}else{
				UserItems.TerminableItem[] tt = rt[i].getTreasure(randiteminfo[i][4], randiteminfo[i][1]-1, randiteminfo[i][5]);//rank(-1),dn(-1)
				if(tt!=null){
					// Only references are concatenated; the configured arrays are left as they
					// are.
					UserItems.TerminableItem[] newlist = new UserItems.TerminableItem[t.length + tt.length];
					System.arraycopy(t, 0, newlist, 0, t.length);
					System.arraycopy(tt, 0, newlist, t.length ,tt.length);
					t = newlist;
				}
			}
		}
		if(t!=null && t.length > 1){
			// Merging works on clones, so configured items are not changed. Kinds 22 and 23 add
			// their id values together per kind, other duplicates fold into the first copy, and
			// the rest are appended in order. Example: two kind-22 items with ids 100 and 50
			// become one with id 150.
			ArrayList al = new ArrayList();
			for(int i=0;i<t.length;i++){
				UserItems.TerminableItem itm = t[i].clone();
				if(al.size()>0){
					boolean additem = false;
					for(int j=0;j<al.size();j++){
						boolean addMoney;
						addMoney = (itm.kind == 22 || itm.kind == 23);
						UserItems.TerminableItem itm2 = (UserItems.TerminableItem)al.get(j);
						//Game money and ShopPoint
						if(addMoney && itm.kind == itm2.kind){
							itm2.id += itm.id;
							al.set(j,itm2);
							additem = true;
							break;
						}
						//Same item: merge the count
						else if(itm.kind == itm2.kind && itm.id == itm2.id){
							// Other duplicates add num only for kinds where UserItems.hasNumber is
							// true. Otherwise the duplicate is simply left out. Either way, the
							// merge changes the first item's copy.
							if (UserItems.hasNumber(itm.kind))
							{
								itm2.num += itm.num;
							}
							al.set(j,itm2);
							additem = true;
							break;
						}
					}
					if(!additem) al.add(itm);
				}else{
					al.add(itm);
				}
			}
			t = ((UserItems.TerminableItem[])al.toArray(new UserItems.TerminableItem[0]));
		}
		return t;
	}
	
	
	
	/**
	 * Thresholds checked before any idle drop; both must be met.
	 */
	public static class PharmingData implements Externalizable{
		/** 放置が開始されてからアイテムを獲得するまでの時間(秒) */
		public int deadtime;
		/** ランダム宝箱を獲得するのに必要なポイント */
		public int atkpt;

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(deadtime);
			out.writeInt(atkpt);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			deadtime = in.readInt();
			atkpt = in.readInt();
		}
	}
	
	
	/**
	 * Drop rules for one inclusive score-rank range, or for every rank when scorerank is null.
	 */
	public static class DropData implements Externalizable{
		public int[] scorerank; //null=ALL
		public DropNum[] dropnum;
		
		/**
		 * An exact dropnum match returns at once; otherwise the last entry with dropnum -1 is
		 * returned, or null. Example: entries {-1, 2} give the second for 2 and the first for 1.
		 */
		public DropNum getDropNum(int _dropnum){
			DropNum numdata = null;
			for(int i=0;i<dropnum.length;i++){ 
				if(dropnum[i].dropnum==-1){ //dropnum=-1 : all 指定
					numdata = dropnum[i];
				}else if(dropnum[i].dropnum == _dropnum) {
					numdata = dropnum[i];
					break;
				}
			}
			return numdata;
		}
		
		public DropNum dropnum(){
			return new DropNum();
		}
		
		public DropNum dropnum(int _dropnum,int[] _playnum){
			return new DropNum(_dropnum,_playnum);
		}
		
		public DropNum dropnum(int _dropnum,int[] _playnum,UserItems.TerminableItem[] _dropitem){
			return new DropNum(_dropnum,_playnum,_dropitem);
		}
		
		public UserItems.TerminableItem item(){
			UserItems.TerminableItem i = new UserItems.TerminableItem();
			i.gettype = 24;
			return i;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(scorerank);
			out.writeObject(dropnum);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			scorerank = (int[])in.readObject();
			dropnum = (DropNum[])in.readObject();
		}
	}

	/**
	 * It is the number of times that you can obtain treasure chests.
	 */
	public static class DropNum implements Externalizable{
		
		public DropNum(){
		}
		public DropNum(int _dropnum,int[] _playnum){
			this(_dropnum,_playnum,null);
		}
		public DropNum(int _dropnum,int[] _playnum,UserItems.TerminableItem[] _dropitem){
			this.dropnum = _dropnum;
			this.playnum = _playnum;
			this.dropitem = _dropitem;
		}
		
		/**
		 * Zero-based drop count this entry applies to, or -1 for any count.
		 */
		public int dropnum;
		
		/** ランダムで何回目で出現するか */
		public int[] playnum; 
		
		public UserItems.TerminableItem[] dropitem; //取得するアイテム
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(dropnum);
			out.writeObject(playnum);
			out.writeObject(dropitem);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			dropnum = in.readInt();
			playnum = (int[])in.readObject();
			dropitem = (UserItems.TerminableItem[])in.readObject();
		}
		
	}

	
	/**
	 * One weighted candidate for getRandomDropItemsIdx; rate is a relative weight summed with the
	 * other candidates' rates.
	 */
	public static class RandomDropItems implements Externalizable {
		/** 出現率 */
		public int rate;
		/** ドロップアイテム */
		public UserItems.TerminableItem[] dropitem;
		
		public RandomDropItems() {
		}

		public RandomDropItems(int _rate, UserItems.TerminableItem[] items) {
			this.rate = _rate;
			this.dropitem = items;
		}

		public UserItems.TerminableItem[] getItems(){
			return dropitem;
		}
		
		public UserItems.TerminableItem item(){
			UserItems.TerminableItem i = new UserItems.TerminableItem();
			i.gettype = 24;
			return i;
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.rate = in.readInt();
			this.dropitem = (UserItems.TerminableItem[])in.readObject();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(rate);
			out.writeObject(dropitem);
		}
	}


	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// getmaxnum goes out as a single byte, matching its field type; readExternal must read in
		// this same order.
		out.writeByte(getmaxnum);
		out.writeObject(resettime);
		out.writeObject(sDay);
		out.writeObject(eDay);
		out.writeObject(pharmingdata);
		out.writeObject(dropdata);
		out.writeObject(dropitem);
		out.writeObject(rnddropitem);
		out.writeInt(questid);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		getmaxnum = in.readByte();
		resettime = (String)in.readObject();
		sDay = (String)in.readObject();
		eDay = (String)in.readObject();
		pharmingdata = (PharmingData)in.readObject();
		dropdata = (DropData[])in.readObject();
		dropitem = (UserItems.TerminableItem[])in.readObject();
		rnddropitem = (RandomDropItems[])in.readObject();
		questid = in.readInt();
		
	}
}
