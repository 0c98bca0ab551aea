package ga2.server;

import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.RandomGuardianTreasure;
import ga2.data.RandomTreasure;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.DungeonItemManager;
import ga2.stage.GuardianReward;
import ga2.stage.StreetfightReward;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;
import java.io.IOException;
import java.util.ArrayList;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class ChannelServerEntry{
	
ChannelServer ch;
Terminal term;

private int entryid;

private UserData userdata;
private int uidhash;

/**
 * Returns null, not ui, when the settings or the drop info are missing, or there are more drop
 * entries than treasures. Each randiteminfo row must hold at least four values, and values 1 to 3
 * are stored per treasure slot.
 */
private UserItems updateRandomDropInfo(UserItems ui,int[][] randiteminfo){
		RandomTreasure[] rt = GameSetting.getSetting().getRandomTreasure();
		if(randiteminfo == null || rt==null || rt.length<=0 || randiteminfo.length<=0 || randiteminfo.length>rt.length)
				return null;
		
		Object o = ui.getParam(14);
		
		int[][] prm = new int[rt.length][3];
		
		// Param 14 may be stored as a single row, which goes into slot 0, or as a table, which is
		// cut to the current treasure count.
		if(o!=null)
			if(o instanceof int [][]){
				int[][] iaa = (int[][])o;
				int len = prm.length>iaa.length ? iaa.length : prm.length;
				System.arraycopy(iaa,0,prm,0,len);
			}else if(o instanceof int[]){
				prm[0] = (int[])o;
			}
		
		boolean pi = false;
		for(int i=0;i<randiteminfo.length;i++){
				if(rt[i] == null|| randiteminfo[i]==null)
					continue;
				
					pi = true;
					ui = rt[i].updateDropInfo( ui , randiteminfo[i] );
					prm[i] = new int[]{randiteminfo[i][1],randiteminfo[i][2],randiteminfo[i][3] };
				}
		
				// The param is only rewritten when at least one entry was applied.
				if(pi)	
					ui.putParam(14, prm);
				
	
		return ui;
}

/**
 * Same rules as updateRandomDropInfo, but it uses guardian treasures and param 16.
 */
private UserItems updateRandomGuardianDropInfo(UserItems ui,int[][] randiteminfo){
	RandomGuardianTreasure[] rt = GameSetting.getSetting().getRandomGuardianTreasure();
	if(randiteminfo == null || rt==null || rt.length<=0 || randiteminfo.length<=0 || randiteminfo.length>rt.length)
			return null;
	
	Object o = ui.getParam(16);
	
	int[][] prm = new int[rt.length][3];
	
	if(o!=null)
		if(o instanceof int [][]){
			int[][] iaa = (int[][])o;
			int len = prm.length>iaa.length ? iaa.length : prm.length;
			System.arraycopy(iaa,0,prm,0,len);
		}else if(o instanceof int[]){
			prm[0] = (int[])o;
		}
	
	boolean pi = false;
	for(int i=0;i<randiteminfo.length;i++){
			if(rt[i] == null|| randiteminfo[i]==null)
				continue;
			
				pi = true;
				ui = rt[i].updateDropInfo( ui , randiteminfo[i] );
				prm[i] = new int[]{randiteminfo[i][1],randiteminfo[i][2],randiteminfo[i][3] };
			}
	
			if(pi)	
				ui.putParam(16, prm);
			

	return ui;
}

private void writeGuardianLog(GuardianReward r){
	// The free money is captured before any log is built, so the dungeon purchase log records the
	// balance from before this reward.
	int oldfrm = userdata.items.getFreeRealMoney();
	UserLog ulog = new UserLog(ch.chid,userdata.userid,"guardian",Integer.toString(r.playepisodeid));
	ulog.setRecord(userdata,r.getscore +r.bonus,r.gamemoney,0,0);
	
	GameSetting set = GameSetting.getSetting();
	GuardianData gd = set.getGuardian();

	// For these episodes the log records the room and how many enemies this user defeated, as
	// M(room,count).
	if(gd.getEpisode(r.playepisodeid).kind==6 || gd.getEpisode(r.playepisodeid).isDungeonTimeAttack()){
		int my=0;
		for(int i=0;i<r.enemynum;i++)
			if(r.busteruid[i]==userdata.info.useridhash){
				my++;
			}
				StringBuffer sb = new StringBuffer();
				sb.append('M').append('(').append(r.roomid).append(',').append(my).append(')');
				
				ulog.setItemsString(sb.toString());
	}
	
	if(r.wpused > 0)
		ulog.decWeapon(userdata.info.weapon,r.wpused,userdata);
	
	// Continue tickets and the escape item are logged only for the room master.
	if(r.masterid == entryid){//マスタへの処理
		//continueの処理
		if(!r.realtimeuseticket && r.continueCount > 0){
			UserItems.Item ticket = new UserItems.Item((byte)15,23);
        	ticket.num = (short)r.continueCount;
			ulog.setItems(new UserItems.Item[]{ticket},0,1,true,userdata);
		}
		
		//クリア
		if(r.clear){
				DungeonData dd = gd.getDungeonData(r.playepisodeid);

				// The escape item is logged when the floor's 0x80 bit is clear, except on or past
				// the last floor of episode 231.
				if(dd!=null && dd.floor!=null && (dd.floor[r.floor].info & 0x80)==0 && (r.playepisodeid!=231 || r.floor<dd.getLastFloor()) ){
					ulog.setItems(new UserItems.Item[]{DungeonData.getEscapeItem()},0,1,true,userdata);
        		}
		}
	}
	
	if(r.startLvTix > 0){
		UserItems.Item ticket = new UserItems.Item((byte)15,r.startLvTix);
		ulog.setItems(new UserItems.Item[]{ticket},0,1,true,userdata);
	}
	
	if(r.winitems != null)
		ulog.setItems(r.winitems,0,4,false,userdata);
	
	if(r.getitems != null) 
		ulog.setItems(r.getitems,0,4,false,userdata);
		
	ch.proc.getLogStorage().writeUserLog(ulog);
	
	writeDividedItemsLog(r.winitems, 4, "guardian", Integer.toString(r.playepisodeid), false);
	writeDividedItemsLog(r.getitems, 4, "guardian", Integer.toString(r.playepisodeid), false);
	
	//ダンジョン内アイテム
if(r.dungeonItems != null){
	
	DungeonItemManager dim = r.dungeonItems;
	writeDividedItemsLog(dim.getUsedWeapon(), 0, "guardian", Integer.toString(r.playepisodeid), true);
	
	ArrayList buy = dim.getBuyItems();
	if(buy!=null && buy.size() > 0){
		ulog = new UserLog(ch.chid,userdata.userid,"buy","d").setRecord(userdata,0,dim.getChangedGM(),dim.getChangedRM(),oldfrm);
		ulog.setItems(buy,0,4,false,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		
		//書き出し
		writeDividedItemsLog(buy, 4, "buy", "d", false);
		
		//購入ログ
		PurchaseLog[] plog = new PurchaseLog[buy.size()];
		for(int l=0;l<plog.length;l++){
			UserItems.Item si = (UserItems.Item)buy.get(l);
			int gm=0,rm=0;
				
			// Type 6 is priced in game money and type 7 in real money. Any other type logs both as
			// 0.
			switch(si.gettype){
				case 6:
					gm = si.price;
					break;
				case 7:
					rm = si.price;
					break;
			}
			
			plog[l] = new PurchaseLog(ch.chid,userdata.userid, userdata.items
					, 11
					, si, si.num, gm, rm, 0,oldfrm);
		}
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
	}
}


UserItems.TerminableItem[] grt = RandomGuardianTreasure.getRandomTreasureItems(r.randiteminfo);
if(grt != null){//ランダムドロップ
	UserLog ul = new UserLog(ch.chid,userdata.userid,"guardian","rndt").setRecord(userdata,0,0,0,0).setItems(grt,0,4,false,userdata);
	ch.proc.getLogStorage().writeUserLog(ul);
	writeDividedItemsLog(grt, 4, "guardian", "rndt", false);
}

if(r.randiteminfo2 != null){
	if(r.randiteminfo2[0] == 1){
		// The index in value 1 is stored 1-based and becomes 0-based here.
		UserItems.TerminableItem[] t = set.getRandomTreasure2().getGuardianTreasure(r.randiteminfo2[5],r.randiteminfo2[1]-1);
		UserLog ul = new UserLog(ch.chid,userdata.userid,"guardian","rndt2").setRecord(userdata,0,0,0,0).setItems(t,0,4,false,userdata);
		ch.proc.getLogStorage().writeUserLog(ul);
		writeDividedItemsLog(t, 4, "guardian", "rndt2", false);
	}
}

}

private void updateCalendarFlag(Object rec){
	 
	try{
	// Each reward kind sets its own calendar bit. Unitedfight lounges set none.
	if (rec instanceof TournamentReward || rec instanceof TeamStreetfightReward) {
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(2)});
	}else if(rec instanceof DuelReward)
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(4)});
	else if(rec instanceof GuardianReward)
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(8)});
	else if(rec instanceof StreetfightReward){
		StreetfightReward sr = (StreetfightReward)rec;
		
		if(!(GameSetting.getSetting().getLounge(sr.loungeid) instanceof UnitedfightData))
		term.onewayCommand(null,"update_calendarflag", new Object[]{new Integer(uidhash),new Integer(16)});
	}
	
	}catch(java.io.IOException ioe){
		System.out.println("updateCalenderFlag:"+ioe);
	}

}

public UserInfo streetfightChangeEquipment(final StreetfightReward reward,final UserInfo newui){
	ArrayList ret = new ArrayList();
	
	UserData towrite = null;
	
	// Changes happen under the lock. Network sends and database writes come afterwards and use a
	// clone, so they do not hold the lock.
	synchronized(this){
		
		if(reward != null){
			// A style change writes the full reward. A weapon change with usage only uses up the
			// old weapon before the switch.
			if(newui.style != userdata.info.style)
				writeGameReward(reward);
			else if(userdata.info.weapon!=0 && newui.weapon != userdata.info.weapon && reward.wpused > 0){
				userdata.decWeapon(reward.wpused);
				ret.add(userdata.items);
				
					String act;
					if(GameSetting.getSetting().getLounge(reward.loungeid) instanceof UnitedfightData)act = "unitedf";
					else act = "street";
					UserLog ulog = new UserLog(ch.chid,userdata.userid,act,Integer.toString(reward.loungeid))
						.decWeapon(userdata.info.weapon,reward.wpused,userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
		}
		
		// The score is always kept from the server copy, never from the client.
		newui.score = userdata.info.score;//スコアはそのまま
		
		if(writeUserDataElementFromUser(newui)!=null){//更新ありの場合
			ret.add(userdata.info);
			towrite = (UserData)userdata.clone();
		}
		
	}
	
	if(ret.size() > 0){
		try{	
			term.onewayCommand(null,"update_userdata",ret.toArray());
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	if(towrite != null){
		try{	
			ch.writeUserData_Oneway(towrite,false);
		}catch(Exception ex){
			ex.printStackTrace();//DB error
		}
		return towrite.info;
	}
	// Null means nothing in the user info changed.
	return null;
}


public void updateFirstLoginTime(int uidhash) throws AmpedException{
	DatabaseConnector c = ch.proc.getUserDatabaseConnector();
	try{
		// Database failures are printed and not passed on.
		c.command("update_first_logintime",new int[]{uidhash} );
	}catch(Exception ex){
		ex.printStackTrace();
	}
}

/**
 * argがInttable or UserInfo
 */
public Object makeCharacter(Object arg)throws Exception{

	GameSetting gs = GameSetting.getSetting();
	
	int[] skins = (int[])null;
	int areahash = 0;
	UserInfo _ui;
	
	if(arg instanceof Inttable){
		Inttable arglist = (Inttable)arg;
		_ui = (UserInfo)arglist.get(0);
		
		if(arglist.get(1)!=null){
			int[] skinids = (int[])arglist.get(1);
			
			//check
			if(!gs.initskin.cheatCheck(_ui.skin,skinids)){
				throw new AmpedException(240);
			}
			skins = gs.initskin.encodeIDs(skinids);
		}
		
		if(arglist.get(2) != null){
			areahash = (Integer)arglist.get(2);
			String area = gs.getFlag(areahash);
			// An unknown or empty area flag falls back to the hash of "etc".
			if(area==null || area.isEmpty())
				areahash = "etc".hashCode();
		}
	}else{
		_ui = (UserInfo)arg;
	}
	
	UserInfo ui;

	int uid = RaldelinUtil.getNameHash(userdata.userid);

	// A nonzero result means the name is taken, which is rejected with 38. This runs before the
	// lock is taken.
	if( ((Number)( ch.proc.getUserDatabaseConnector().command("checkname",new Object[]{new Integer(uid),_ui.name}) )).intValue() != 0 ){
		throw new AmpedException(38);
	}
	
	synchronized(this){
		ui = userdata.info = new UserInfo();
	
		ui.useridhash = uid;
		ui.name = _ui.name;
		ui.style = _ui.style;
		ui.head = _ui.head;
		ui.face = _ui.face;
		ui.body = _ui.body;
		// The skin is copied only when skin ids were sent and checked.
		if(skins!=null)
			ui.skin = _ui.skin;
		
		userdata.addEquipItems();
		userdata.firstlogin = false;
		
		if(skins!=null)
			userdata.addInitialSkinItems(skins);
		
		if(areahash != 0){
			userdata.areahash = areahash;
		}
		
	}
	
	UserData d = getUserData();
	DatabaseConnector udb = ch.proc.getUserDatabaseConnector();
		//ユーザーデータ保存.
		udb.command("write",new Object[]{new Integer(ui.useridhash) , d,new Integer(1) } );
	
	return ui;
	
}

public Object remakeCharacter(Object arg)throws Exception{
	
	GameSetting gs = GameSetting.getSetting();
	
	int[] skins = (int[])null;
	int areahash = 0;
	UserInfo _ui;
	boolean fullupdate = false;
	
	if(arg instanceof Inttable){
		Inttable arglist = (Inttable)arg;
		_ui = (UserInfo)arglist.get(0);
		
		if(arglist.get(1)!=null){
			int[] skinids = (int[])arglist.get(1);
			
			//check
			if(!gs.initskin.cheatCheck(_ui.skin,skinids)){
				throw new AmpedException(240);
			}
			skins = gs.initskin.encodeIDs(skinids);
		}
		
		if(arglist.get(2) != null){
			areahash = (Integer)arglist.get(2);
			String area = gs.getFlag(areahash);
			if(area==null || area.isEmpty())
				areahash = "etc".hashCode();
		}
	}else{
		_ui = (UserInfo)arg;
	}

	int uid = RaldelinUtil.getNameHash(userdata.userid);

	if( ((Number)( ch.proc.getUserDatabaseConnector().command("checkname",new Object[]{new Integer(uid),_ui.name}) )).intValue() != 0 ){
		throw new AmpedException(38);
	}

	UserInfo ui = new UserInfo();
	
	synchronized(this){
		userdata.info.name = _ui.name;
		userdata.info.style = _ui.style;
		userdata.info.head = _ui.head;
		userdata.info.face = _ui.face;
		userdata.info.body = _ui.body;
		if(skins !=null) userdata.info.skin = _ui.skin;
		
		userdata.info.accs = 0;

		// The info is copied before the items are reset. The copy is what gets returned, and its
		// id hash is used for the write below.
		ui.set(userdata.info);
		
		userdata.items = gs.getInitialItems();
		userdata.addEquipItems();
		
		if(skins!=null)//スキンがある場合
			userdata.addInitialSkinItems(skins);
		
		// The whole user data is written only when the area actually changes. This also decides
		// whether the client gets one full update or separate info and item updates.
		if(areahash != 0 && userdata.areahash != areahash){
			userdata.areahash = areahash;
			//ユーザーデータを書き込み、フルアップデートする.
			DatabaseConnector udb = ch.proc.getUserDatabaseConnector();
			udb.command("write",new Object[]{new Integer(ui.useridhash) , getUserData(),new Integer(1) } );
			fullupdate = true;
		}
		
	}
	
	//アイテム情報を更新.
	synchronized(this){
		try{
			
			if(fullupdate){
				term.onewayCommand(null,"update_userdata",userdata);
			}else{
				term.onewayCommand(null,"update_userdata",userdata.info);
				term.onewayCommand(null,"update_userdata",userdata.items);
			}
			
		}catch(IOException ioe){}
	}
	
	return ui;
}	

public Object chargeRM(Object arg)throws Exception{
	
	int oldrm,oldfrm;
	// Balances are taken before the charge so the log can record the gained amount as rm-oldrm.
	synchronized(this){
		oldrm = userdata.items.getRealMoney();
		oldfrm = userdata.items.getFreeRealMoney();
	}
	
	RMChargeInfo ret=null;
	
	// The charge is only queried when no argument is given or the first argument is 0.
	if(RaldelinUtil.argc(arg)<1 || RaldelinUtil.argi(arg,0)==0){;
		try{
			DatabaseConnector con = ch.proc.getUserDatabaseConnector();
			
			ret = (RMChargeInfo)con.command("rmcharge"
				, new Integer(getUserIDHash())
				, 300000);
			
			if(ret != null){
				int rm,vippt;//ログ用
				//更新
				synchronized(this){
					UserItems items = userdata.items;
					items.setRealMoney(ret.rm,true);
					items.setVIPPoint(ret.vippoint);
					items.setVIPLevel(ret.viplv);

					//ガチャ価格制限フラグ
					if(GameSetting.getSetting().restrictiongacharmchargeprice !=0 && ret.restrictiongachaprice)
						items.putParam(17, Boolean.TRUE);  
					
					rm = userdata.items.getRealMoney();
					vippt = userdata.items.getVIPPoint();
				}
				ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid,userdata.userid,"rmgain",rm+","+vippt)
					.setRecord(userdata,0,0,rm-oldrm,oldfrm) );
			}
			
		}catch(Exception ex){
			System.out.println("RM Charge Check failed ... (uid:"+userdata.userid+", eid:"+entryid+", name:"+userdata.info.name+")");
			ex.printStackTrace();
			// The failure is printed with the user's identity and then rethrown, so the caller
			// still sees it.
			throw ex;
		}
	}
	
	GameSetting set = GameSetting.getSetting();
	
	if(set.new_medal && !set.disablegetnewmedal){
		
		synchronized(this){
			
			UserItems items = userdata.items;
			UserItems.Item oldmedal = items.getItem(15,1);
			int vippt = items.getVIPPoint();

			if(vippt >= 20 || (oldmedal!=null && oldmedal.num>0) ){
			
				UserItems.Item newmedal = items.getItem(15,42);
				if(newmedal==null){
					UserItems.Item i = new UserItems.Item((byte)15,42);
					i.gettype = 1;
					i.num = 0;
					items.addItem(i);
					newmedal = items.getItem(15,42);
				}
				
				int limit = 999-newmedal.num;//999-現在数
				
				int num,getnum=0;
				// Every 20 VIP points become one new medal, and the total never goes past 999.
				// Worked example: 990 medals and 50 points give limit 9, num min(9,2) = 2, leaving
				// 992 medals and 10 points.
				if(limit>0 && vippt>=20){
					num = Math.min(limit, vippt / 20);
					newmedal.num += num;
					limit -= num;
					getnum += num;
					vippt -= num*20;
					userdata.items.setVIPPoint(vippt);
				}
				
				if(limit>4 && (oldmedal!=null && oldmedal.num>0)){
					num = Math.min(limit/5, oldmedal.num)*5;
					newmedal.num += num;
					limit -= num;
					getnum +=num;
					oldmedal.num -= num / 5;
					if(oldmedal.num<=0)items.removeItemFromList(oldmedal);
				}

				//返す情報
				if(ret == null)ret = new RMChargeInfo(0,items.getRealMoney(),0,vippt,items.getVIPLevel(),0,0,false);
				ret.coinget = getnum;
				// Stock counts what could still be converted. Worked example: 2 old medals and 10
				// points give 2*5 + 0 = 10.
				ret.coinstock = (oldmedal==null? 0 : oldmedal.num*5) + vippt/20;
				
				//保存
				ch.writeUserData_Oneway(userdata,true);
				try{	
					term.onewayCommand(null,"update_userdata",new Object[]{items});
				}catch(IOException ioe){ ioe.printStackTrace(); }
				
				UserLog ulog = new UserLog(ch.chid,userdata.userid,"coinget",ret.coinstock+"").setRecord(userdata,0,0,0,0);
				ulog.setItems(new UserItems.Item[]{new UserItems.Item((byte)15,42,ret.coinget,0,0L,0)},0,1,false,userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
		}
	}
	
	return ret;
}

public Object checkRMCharge(Object arg)throws Exception{
	Boolean ret=false;
	
	if(RaldelinUtil.argc(arg)<1 || RaldelinUtil.argi(arg,0)==0){;
		try{
			DatabaseConnector con = ch.proc.getUserDatabaseConnector();
			
			ret = (Boolean)con.command("rmcharge_check"
				, new Integer(getUserIDHash())
				, 300000);
			
		}catch(Exception ex){
			System.out.println("RM Charge Check failed ... (uid:"+userdata.userid+", eid:"+entryid+", name:"+userdata.info.name+")");
			ex.printStackTrace();
			throw ex;
		}
	}
	return ret;
}

}
