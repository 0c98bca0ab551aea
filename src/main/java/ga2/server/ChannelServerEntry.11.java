package ga2.server;

import ga2.data.FairyGachaList;
import ga2.data.ItemAdditionalData;
import ga2.data.MailMessage;
import ga2.data.QuestPresentList;
import ga2.data.ShopData;
import ga2.data.ShopLineupData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import raldelin.geom.KMath;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class ChannelServerEntry{
	ChannelServer ch;
	Terminal term;
	private UserData userdata;

	//ショップリストの一時保存
	private ShopLineupData shoplineup = null;

	public UserItems.Item[] fairyGacha(int tradeparam[])throws AmpedException{
		if(tradeparam==null)return null;

		FairyGachaList fgl = GameSetting.getSetting().fairygacha[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		UserItems.Item cost = fgl.req[tradeparam[1]].clone();
		cost.num *= tradeparam[2];
		int hasnum = userdata.items.hasItems(cost.kind,cost.id);
		if(cost.num < 1 || hasnum < cost.num ){
			System.out.println("FairyGachaErr ItemNumOver uid:"+userdata.userid+" kind:"+cost.kind+" id:"+cost.id
					+" num:"+cost.num+" hasnum:"+hasnum);
			return null;
		}

		lostitem.add(cost);
		userdata.items.removeItem(cost);

		//ベースアイテムの付加
		UserItems.Item r[] = fgl.getRandItem(userdata, tradeparam[2]);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				int npctype = (tradeparam[0] == 7)?1:0;
				if(sendmailFairygacha(r[i],npctype)){
					r[i]=null;
					continue;
				}continue;
			}
		}
		if(true){
			//所持量オーバー処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}

		//ボーナスアイテムの付加
		UserItems.Item bonus[] = fgl.getBonusItem(userdata, tradeparam[2]);
		if(bonus!=null && bonus.length>0){
			for(int i=0;i<bonus.length;i++){
				getitem.add(bonus[i]);

				//所持量オーバー処理
				hasnum = userdata.items.hasItems(bonus[i].kind,bonus[i].id);
				if(UserItems.getMaxItemNum(bonus[i].kind,bonus[i].id) < hasnum+bonus[i].num ){
					isover=true;
					int npctype = (tradeparam[0] == 7)?1:0;
					if(sendmailFairygacha(bonus[i],npctype)){
						bonus[i]=null;
						continue;
					}continue;
				}
			}
			//所持量オーバー処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int k=0;k<bonus.length;k++){if(bonus[k]!=null)a.add(bonus[k]);}
				if(a.size()>0){
					bonus = new UserItems.Item[a.size()];
					for(int k=0;k<bonus.length;k++){bonus[k] = (UserItems.Item)a.get(k);}
				}else{bonus = null;}
			}
			if(bonus!=null && bonus.length>0){
				for(int i=0;i<bonus.length;i++){
					userdata.items.addItem(bonus[i],false,false);
				}
			}
		}

		//自販機の抽選回数をカウント
		int gachacnt = userdata.talkflags.getValue(459);
		userdata.talkflags.setValue(459,gachacnt + tradeparam[2]);

		ch.writeUserData(getUserData(),true);

		//ログ保存

		String action = "talk";
		String subinfo =  tradeparam[3]+"-"+tradeparam[4];
		UserLog ulog = new UserLog(ch.chid, userdata.userid,action , subinfo);
		ulog.setRecord(userdata, 0, 0, 0, 0);
		ulog.setItems(lostitem,0,1,true,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);

		writeDividedItemsLog(getitem,0,action,subinfo,false);

		return r;
	}

	/**自販機ボーナスを賞品にしてメールを送信する
	 *
	 * @param item 賞品アイテム
	 * @param npctype メール文章の種類（0:妖精ガチャ,それ以外:NPCガチャ）
	 * @return メールの送信に成功した場合true、失敗した場合false
	 */
	private boolean sendmailFairygacha(UserItems.Item item,int npctype){
		boolean res = true;
		GameSetting set = GameSetting.getSetting();
		MailMessage mail = new MailMessage();
		//メール送信元表示名
		mail.from = userdata.info.useridhash;
		//メール内の表示名と送信先用の指定アドレス
		mail.to = userdata.info.useridhash;

		mail.time = System.currentTimeMillis();

		/*
		 * メール本文
		 * npctypeが0以外の場合は別の文章を選ぶ
		 * */
		String message = set.getLocalText(
				(npctype == 0)?"$fairygacha.mail.message1":"$npcgacha.mail.message1"
				,item.getAmpedItem().getName());
		message += "\n"+set.getLocalText("$fairygacha.mail.message2");
		mail.message = message;

		mail.setItemPresent(item, 0, 0);
		try {
			sendMail(mail,true);
			item =null;
		} catch (Exception ex) {
			System.out.println("FairyGachaMailErr uid:"+userdata.userid
					+" kind:"+item.kind+" id:"+item.id+" num:"+item.num);
			ex.printStackTrace();
			res=false;
		}
		return res;
	}

	/**クエストのカカオ崇拝ボーナスシステム
	 *
	 * @param tradeparam クエストIDと取り出したカカオポイント数等をクライアントから取得
	 * @return カカオポイントをアイテムに変換した後のボーナス待ち時間とボーナス数をクライアントへ返す
	 */
	public int[] setQuestGiveItems(int tradeparam[]){
		if(tradeparam==null || tradeparam.length < 7 )return null;
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		UserItems.Item remitem = qp.getReqItem().clone();

		//ボーナスの時間計算用
		int[] result = new int[2];

		//カカオポイント数が不正な場合return
		if( tradeparam[1] < 0 || tradeparam[1] > userdata.items.hasItems(remitem.kind,remitem.id) ){
			System.out.println("QuestPresentItemsErr illegalcacaoNum uid:"+userdata.userid+
					" serverNum:"+userdata.items.hasItems(remitem.kind,remitem.id)+
					" clientNum:"+tradeparam[1]);
			return null;
		}

		//ユーザーアイテムからカカオポイント分を差し引く
		userdata.items.removeItem(remitem.kind, remitem.id, tradeparam[1]);
		remitem.num = (short) tradeparam[1];

		//ボーナス数と待ち時間を計算
		System.out.println("cacaoNum:"+tradeparam[1]
				                                           +" underlinecacaoNum:"+qp.req.num);
		System.out.println("staticwaittime:"+qp.staticwaittime
				+" activewaittime:"+qp.activewaittime);
		if( (tradeparam[1] % qp.req.num) != 0 && KMath.rndi(10) < 1 ){
			result[0] = (tradeparam[1] / qp.req.num)+1;
		}else result[0] = tradeparam[1] / qp.req.num;

		result[1] = qp.staticwaittime+(( result[0] - 1 ) * qp.activewaittime);

		//チョコ数/終了時刻/カカオ数を記録
		userdata.talkflags.setValue(tradeparam[2], result[0]);
		userdata.talkflags.setValue(tradeparam[3], result[1] + (int)(ServerTime.getTime()/60000));
		userdata.talkflags.setValue(tradeparam[4], tradeparam[1]);

		//ユーザーデータの保存
		ch.writeUserData(getUserData(), true);

		ArrayList lostitem = new ArrayList();
		lostitem.add(remitem);
		String action = "talk";
		String subinfo = tradeparam[5]+"-"+tradeparam[6];
		UserLog ulog = new UserLog(ch.chid,userdata.userid,action,subinfo);
		ulog.setRecord(userdata,0,0,0,0);
		ulog.setItems(lostitem,0,1,true,userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);


		return result;
	}

	/**クエスト終了時の報酬アイテムを抽選して付与する
	 *
	 * @param tradeparam [0]クエストのID [1]結果抽選回数を保存したパラメータナンバー
	 * 					[2]クライアント側の結果抽選回数 [3][4]ログ用の情報
	 * @return 付与したアイテム
	 */
	public UserItems.Item[] getQuestEndPresentItems(int tradeparam[])throws AmpedException{
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		int hasnum;

		//カカオ交換時に記録した結果抽選回数
		int gachanum = userdata.talkflags.getValue(tradeparam[1]);

		//クライアントから送られたgachanumがサーバー送信値と異なる場合処理中断
		if( tradeparam[2] != gachanum  ){
			System.out.println("QuestEndPresentItemsErr illegalgachanum uid:"+userdata.userid+
					" servernum:"+gachanum+
					" clientnum:"+tradeparam[2]);
			return null;
		}

		System.out.println("changearraynum:"+qp.changearraynum);

		//アイテム抽選
		UserItems.Item[] r = qp.getRandItem(userdata, gachanum, (gachanum < qp.changearraynum ) ? 0:1);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();

		//アイテム袋に追加処理
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$questshop.mail.message1",r[i].getAmpedItem().getName());

				message += "\n"+set.getLocalText("$questshop.mail.message2");
				mail.message = message;

				mail.setItemPresent(r[i], 0, 0);
				try {
					sendMail(mail,true);
					r[i]=null;
				} catch (Exception ex) {
					System.out.println("QuestPresentItemErr uid:"+userdata.userid+
							" kind:"+r[i].kind+" id:"+r[i].id+" num:"+r[i].num);
					ex.printStackTrace();
				}
			}
		}
		if(true){
			//アイテムの足切り処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}


		//一時的にサーバーに記録したデータを初期化
		userdata.talkflags.setValue(tradeparam[1], (int)-1);
		//ユーザーデータ保存
		ch.writeUserData(getUserData(), true);

		String subinfo = tradeparam[3]+"-"+tradeparam[4];
		writeDividedItemsLog(getitem,0,"talk",subinfo,false);


		return r;
	}

	/**クエストの報酬アイテムを抽選して付与する
	 *
	 * @param tradeparam [0]クエストのID [1]クライアント側のチョコ数
	 * 					[2]チョコ数保存パラメータ [3]終了時刻保存パラメータ
	 * 					[4]カカオ交換数保存パラメータ [5]クライアント側の終了時刻
	 * 					[6][7]ログ用の情報
	 * @return 付与したアイテム
	 */
	public UserItems.Item[] getQuestPresentItems(int tradeparam[])throws AmpedException{
		QuestPresentList qp = GameSetting.getSetting().questpresent[tradeparam[0]];
		ArrayList getitem = new ArrayList();
		ArrayList lostitem = new ArrayList();
		int hasnum;

		//記録したチョコ/時間/カカオ数を取り出す
		int chocoNum = userdata.talkflags.getValue(tradeparam[2]);
		int time = userdata.talkflags.getValue(tradeparam[3]);
		int cacaoNum = userdata.talkflags.getValue(tradeparam[4]);

		//クライアントから送られたchocoNumがサーバー送信値と異なる場合処理中断
		if( tradeparam[1] != chocoNum ){
			System.out.println("QuestPresentItemsErr illegalchocoNum uid:"+userdata.userid+
					" serverNum:"+chocoNum+
					" clientNum:"+tradeparam[1]);
			return null;
		}
		//クライアントから送られたtimeがサーバー値と異なる場合処理中断
		int range = 5;
		System.out.println("serverNow:"+ (int)(ServerTime.getTime()/60000)+" serverFinishTime:"+time+" clientFinishTime:"+tradeparam[5]);
		if(!(tradeparam[5] <= (int)(ServerTime.getTime()/60000) && tradeparam[5] >= time-range && tradeparam[5] <= time+range )){
			System.out.println("QuestPresentItemsErr serverTimeDifferent uid:"+userdata.userid+
					" serverNow:"+(int)(ServerTime.getTime()/60000)+" serverFinishTime:"+time+" clientFinishTime:"+tradeparam[5]);
			return null;
		}
		System.out.println("changearraynum:"+qp.changearraynum);

		//アイテム抽選
		UserItems.Item[] r = qp.getRandItem(userdata, chocoNum, (chocoNum == 1 || cacaoNum < qp.changearraynum ) ? 0:1);
		boolean isover=false;
		GameSetting set = GameSetting.getSetting();

		//アイテム袋に追加処理
		for(int i=0;i<r.length;i++){

			getitem.add(r[i]);

			//種類22と23は所持量チェックの対象外
			if(r[i].kind==22 || r[i].kind==23 )continue;

			//所持量オーバー処理
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			if(UserItems.getMaxItemNum(r[i].kind,r[i].id) < hasnum+r[i].num ){
				isover=true;
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$questshop.mail.message1",r[i].getAmpedItem().getName());

				message += "\n"+set.getLocalText("$questshop.mail.message2");
				mail.message = message;

				mail.setItemPresent(r[i], 0, 0);
				try {
					sendMail(mail,true);
					r[i]=null;
				} catch (Exception ex) {
					System.out.println("QuestPresentItemErr uid:"+userdata.userid+
							" kind:"+r[i].kind+" id:"+r[i].id+" num:"+r[i].num);
					ex.printStackTrace();
				}
			}
		}
		if(true){
			//アイテムの足切り処理
			if(isover){
				ArrayList a = new ArrayList();
				for(int i=0;i<r.length;i++){if(r[i]!=null)a.add(r[i]);}
				r = new UserItems.Item[a.size()];
				for(int i=0;i<r.length;i++){r[i] = (UserItems.Item)a.get(i);}
			}
			for(int i=0;i<r.length;i++){
				userdata.items.addItem(r[i],false,true);
			}
		}


		//一時的にサーバーに記録したデータを初期化
		userdata.talkflags.setValue(tradeparam[2], (int)-1);
		userdata.talkflags.setValue(tradeparam[3], (int)-1);
		userdata.talkflags.setValue(tradeparam[4], (int)-1);
		//ユーザーデータ保存
		ch.writeUserData(getUserData(), true);

		String subinfo = tradeparam[6]+"-"+tradeparam[7];
		writeDividedItemsLog(getitem,0,"talk",subinfo,false);

		return r;
	}

	/**
	 * チュートリアルの終了をIDC仲介サーバーに通知する
	 * @param uid IDCのユーザネーム
	 */
	public void notifyEndTutorial(String uid){
		if(GameSetting.getSetting().isIDCUid(uid)){
			ChannelingServerConnector csc = new ChannelingServerConnector();
			csc.sendEvent(uid, 1);
		}
	}

	/**ガチャの等級ごとの当選数をDBに保存する。
	 *
	 * @param machineid ガチャのID
	 * @param rank 等級
	 * @param num 当選数
	 * @throws ga2.data.net.AmpedException
	 */
	public void updateGachaPrizeCount(int machineid,int rank,int num)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			c.command("update_gachaprizecount", new int[]{machineid,rank,num});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * ガチャの当選数をDBから読み込む。
	 * @param machineid ガチャのID
	 * @return 当選数、失敗した場合null
	 * @throws ga2.data.net.AmpedException
	 */
	public int[] getGachaPrizeCount(int machineid)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (int[])c.command("get_gachaprizecount",new Object[]{new Integer(machineid)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**クエストクリアランキングのランキング用の記録を読み込む。
	 *
	 * @param questKey クエストのキー
	 * @return DBから読み込んだランキングデータ、失敗した場合null
	 * @throws ga2.data.net.AmpedException
	 */
	public Object getQuestRnking(int questKey)throws AmpedException{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return c.command("get_questranking", new Object[]{new Integer(questKey)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}



	/***
	 * アイテム売却処理するメソッド
	 * 新宿ショップ/ギフトショップに対応している
	 * arg0 skinflag: 売却するアイテムが新宿ショップ商品(スキン)であるか否か
	 * arg1 sid: GameSetting内のショップ商品のID
	 * arg2 presentflag: ギフトショップ商品であるか否か、
	 * 			※つまりnewshop/presentshopの識別
	 * arg3 num: 売却するスキン以外の商品(主にアイテム)の売却数
	 * ありえないnumが指定された場合は111エラーを返す
	 * 売却処理が失敗した場合99エラーを返す
	 */
	public Object sellItem(Object arg)throws AmpedException{
		FluidSetting fs = FluidSetting.getSetting();

		//データの整合性チェック
		arg = checkVersion_shop(arg);

		//現在の無料リアルマネーを調べておく
		int oldfrm = userdata.items.getFreeRealMoney();

		boolean skin = (Boolean)RaldelinUtil.argv(arg, 0);
		int sid = RaldelinUtil.argi(arg, 1);
		ShopData.Item si;
		if(skin)si = fs.shop.getSellSkinItem(sid);
		else{
			boolean present = (Boolean)RaldelinUtil.argv(arg, 2);
			ShopData sd = present ? fs.presentshop : fs.shop;
			si = sd.getItem(sid);
		}
		if(si != null && shoplineup != null)
			si = shoplineup.getPresentShopItem(si.kind, si.id, si.num);
		if(si == null)
			throw new AmpedException(111);

		//現在のアイテムデータと照合
		int num = 0;
		if(UserItems.hasNumber(si.kind)){
			num = RaldelinUtil.argi(arg, 3);
			if(num < 1 || num > 999){
				System.out.println("Quantity sold Tampering userid:" + userdata.userid);
				throw new AmpedException(111);
			}
		}

		UserItems items;
		int sellprice;
		//アイテムの増減
		synchronized(this){
			items = userdata.items.clone();
			if(num > items.hasItems(si.kind, si.id))
				throw new AmpedException(99);

			ItemAdditionalData iaData = items.getItemAdditionalData();
			if(iaData!=null && iaData.hasExpireTime(si.kind, si.id))
				sellprice = 0;
			else sellprice = si.getSellPrice(num);

			if(!items.removeItem(si.kind, si.id, num))
				throw new AmpedException(99);

			items.addGameMoney(sellprice);
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), true);

		//ログ保存
		UserItems.Item[] uii = {new UserItems.Item(si.kind, si.id, num, 0, 0L, 0)};
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, userdata.userid, "sell", "-").setRecord(userdata, 0, sellprice, 0, 0).setItems(uii, true, userdata));
		ch.proc.getLogStorage().writePurchaseLogs(new PurchaseLog[]{new PurchaseLog(ch.chid, userdata.userid, items, 1, si, num, sellprice, 0, 0,oldfrm)});

		return items;
	}

	public void writeRotenBuyLog(int hostuid,UserItems.Item item,int price,int oldfrm){
		String buySubinfo = getUserInfo().getRank(true).getRankLable()+""+hostuid;
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, getUserID(), "sshopbuy", buySubinfo).setRecord(getUserData(), 0, -price, 0, 0).setItems(new UserItems.Item[]{item}, false, userdata));
		ch.proc.getLogStorage().writePurchaseLogs(
				new PurchaseLog[]{new PurchaseLog(ch.chid, getUserID(), getUserData().items, 7, item, item.num, price, 0, 0,oldfrm)});
	}

	public void writeRotenSellLog(int custuid,UserItems.Item item,int sales){
		String sellSubinfo = getUserInfo().getRank(true).getRankLable()+""+custuid;
		ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, getUserID(), "sshopsel", sellSubinfo).setRecord(getUserData(), 0, sales, 0, 0).setItems(new UserItems.Item[]{item}, true, userdata));
	}



	public void interruptOperations(){
		cancelTrade();
	}
	public void writeDividedItemsLog(UserItems.Item[] items,int headIndex,String action,String subinfo,boolean use){
		if(items != null && items.length > headIndex){
			UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo).setItems(items, headIndex, items.length, use, userdata);
			ulog.setRecord(userdata, 0, 0, 0, 0);
			ch.proc.getLogStorage().writeUserLog(ulog);
		}
	}
	public void writeDividedItemsLog(List items,int headIndex,String action,String subinfo,boolean use){
		if(items != null)
			writeDividedItemsLog((UserItems.Item[])items.toArray(new UserItems.Item[items.size()]), headIndex,action,subinfo,use);
	}


	/**
	 * 任意のプレイヤーのいるサーバーにログアウト命令を発行する
	 * @param eid ログアウト命令を出す対象プレイヤー
	 */
	public void enforcedLogout(int eid){
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return;
		synchronized(entry){
			try {
				entry.term.onewayCommand(null,"enforced_logout",null);
			} catch (IOException e) {}
		}
	}

	public Object getRestrict(int eid){
		Short restrict=null;
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return null;
		synchronized(entry){
			restrict = entry.getUserData().restrict;
		}
		return restrict;
	}

	public void restrict(Object arg)throws Exception{
		int eid = RaldelinUtil.argi(arg, 0);
		Short rst = (Short)RaldelinUtil.argv(arg, 1);
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null)return;
		ch.proc.getUserDatabaseConnector()
			.onewayCommand(null, "restrict", new int[]{entry.getUserInfo().useridhash, rst});
		synchronized(entry){
			entry.getUserData().restrict = rst;
			try {
				entry.term.onewayCommand(null,"restrict",rst);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

}
