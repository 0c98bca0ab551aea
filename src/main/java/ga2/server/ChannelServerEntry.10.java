package ga2.server;
import ga2.data.BingoData;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.QuestData;
import ga2.data.ShopData;
import ga2.data.ShopLineupData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.util.ArrayList;
import java.util.HashMap;
import raldelin.util.RaldelinUtil;

public class ChannelServerEntry
{
	ChannelServer ch;

	private UserData userdata;
	
	private ShopLineupData shoplineup = null;
	
	/**
	 * @param arg Object[] {引数1,引数2,引数3...}<br>
	 * 引数:<br>
	 * Integer 引数1:ビンゴ台号<br>
	 * Integer 引数2:カードの種類<br>
	 * Integer 引数3:プレイする枚数<br>
	 * 
	 * @return ゲットするアイテムIDリスト<br>
	 * (今のところビンゴ台号は配列の0番目を使う、すなわち0~)
	 * 
	 * @throws AmpedException 
	 */
	Object buyMultipleBingoS(Object arg) throws AmpedException
	{
		GameSetting set = GameSetting.getSetting();
		
		int bingotype = RaldelinUtil.argi(arg, 0);
		int cardtype = RaldelinUtil.argi(arg, 1);
		int times = RaldelinUtil.argi(arg, 2);
		
		UserItems.Item req = new UserItems.Item( set.npctrade[101].item[cardtype].req[0] );
		req.num *= times;
		int medalprice = req.num;
		int oldfrm = userdata.items.getFreeRealMoney();
		
		BingoData bd = set.bingo[0];

		UserItems items = null;
		UserItems.Item item = null;
		
		HashMap mailitem = new HashMap();
		HashMap getitem = new HashMap();
		HashMap itemlist = new HashMap();
		
		synchronized(this)
		{
			//--------------------------------------------------------
			//メダル(枚数)のチェック
			items = userdata.items.clone();
			UserItems.Item tradeitem = items.getItem( 15, set.new_medal ? 42 : 1 );
			
			
			if( medalprice <= 0 )
				throw new AmpedException(111,"Bingo Illegal Number : "+medalprice+" "+userdata.info.useridhash);
			
			//Illegal Check!
			if(medalprice < times)
				throw new AmpedException(111,"Bingo Illegal Size : "+medalprice+" "+times+" "+userdata.info.useridhash);
			
			if( items.hasItems(tradeitem.kind,tradeitem.id) < medalprice )
				throw new AmpedException(97);
			
			tradeitem.num -= medalprice;
			
			//--------------------------------------------------------
			//ゲット処理
			for(int i=0; i<times; i++)
			{
				int[] r = bd.getBingo(bingotype, items);
				item = bd.getBingoItem(r[0],r[1]);
				itemlist = bd.addMap(itemlist,r);
				
				if(!bd.sendMail(items,item))
				{
					items.addItem(item);
					getitem = bd.addMap(getitem,r);
				}
				else
					mailitem = bd.addMap(mailitem,r);
			}
		}

		UserItems.Item[] maillist = bd.getItem(mailitem);
		for(int i = 0; i < maillist.length; i++)
		{
		    MailMessage mail = new MailMessage();
	        mail.from = userdata.info.useridhash;
	        mail.to = userdata.info.useridhash;
	        mail.time = System.currentTimeMillis();
	        String message = set.getLocalText("$bingo.mail.message",maillist[i].getAmpedItem().getName());
	        message += "\n"+set.getLocalText("$bingo.mail.message1");
	        mail.message = message;
	        mail.setItemPresent(maillist[i],0,0);
	        
	        try{
	        	sendMail(mail,true);
	        }catch ( Exception ex ){ ex.printStackTrace(); }
		}
		
		synchronized(this)
		{
			//ユーザーデータ更新
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "bingoS", "")
			.setRecord(userdata, 0, 0, 0, oldfrm)
			.setItems( new UserItems.Item[]{req}, 0, 1, true, userdata ) );
		
		UserItems.Item[] getitems = bd.getItem(getitem);
		if(getitems != null)
			writeDividedItemsLog(getitems,0,"bingoS","",false);
		
		return bd.getItemList(itemlist);
	}
	/**
	 * @param arg int[2]{セットID,購入パターン}
	 */
	public Object buyHappySet(Object arg) throws AmpedException
	{
		int hsetid = RaldelinUtil.argi(arg,0);
		int bid = RaldelinUtil.argi(arg,1);
		int oldfrm = userdata.items.getFreeRealMoney();
		
		GameSetting set = GameSetting.getSetting();
		ShopData.HappySet hset = FluidSetting.getSetting().shop.happyset[hsetid];
		UserItems.Item[] bag = hset.bag[bid];
		int price = hset.price;
		UserItems items = null;
		
		ArrayList result = new ArrayList();
		ArrayList getitems = new ArrayList();
		PurchaseLog[] plog = new PurchaseLog[bag.length];
		
		synchronized(this)
		{
			items = userdata.items.clone();
			
			//--------------------------------------------------------
			//RM不足チェック
			if(items.getRealMoney() < price)
				throw new AmpedException(97);
			
			items.addRealMoney(-price);
			
			//--------------------------------------------------------
			//アイテム大量所持チェック
			for(int l=0;l<bag.length;l++)
			{
				if(!items.isGetable(bag[l]))
					throw new AmpedException(98);
			}
			
			//--------------------------------------------------------
			//アイテム入手
			for(int l=0;l<bag.length;l++)
			{
				items.addItem( bag[l] );
				getitems.add( bag[l] );
				plog[l] = new PurchaseLog( ch.chid, userdata.userid, items, 6, bag[l], bag[l].num, 0, price/bag.length, 0, oldfrm );
			}
			
			result.add(items);
		}
		
		try {
			Object list = new Object[]{new UseRMItemInfo(6,hsetid,0,1,price)};
			ch.proc.getUserDatabaseConnector().command("userm", new Object[]{new Integer(userdata.info.useridhash), new Integer(price), list}, 10000000);
		}catch(Exception ex){
			ex.printStackTrace();
			if( ex instanceof AmpedException )
				throw (AmpedException)ex;
			throw new AmpedException(255,ex.getMessage());
		}
		
		synchronized(this)
		{
			if(set.new_medal && !set.disablegetnewmedal && set.newmedalrate != 0)
				items.addVIPPoint(price/set.newmedalrate*20);
			
			//ユーザーデータ更新
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "happyset", hsetid+":"+bid)
			.setRecord(userdata, 0, 0, -price, oldfrm)
			.setItems(getitems, false, userdata) );
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
		return result.toArray();
	}
	
	
	/**
	 * プレゼント
	 */
	public Object buyPresent(Object arg) throws Exception
	{
		FluidSetting fs = FluidSetting.getSetting();
		
		ShopData sd = fs.presentshop;
		int oldfrm = userdata.items.getFreeRealMoney();
		
		arg = checkVersion_shop(arg);
		
		MailMessage mail = (MailMessage)RaldelinUtil.argv(arg,0);
		ShopData.Item si = sd.getItem( RaldelinUtil.argi(arg,1) );
		
		//ラインナップ設定があればそちらの商品に差し替える
		if( si != null && shoplineup != null )
			si = shoplineup.getPresentShopItem(si.kind, si.id, si.num);
				
		if(mail == null || si == null)
			throw new AmpedException(111);
		
		if(mail.from != getUserInfo().useridhash)
			throw new Exception("Mail sender missmatch : "+mail.from+" != "+getUserInfo().useridhash+"(you)");
		
		int arg2 = RaldelinUtil.argi(arg,2);
		int n = 0;
		
		//カタログギフト
		if( si.kind == 5 )
		{
			if( (si = si.getItem(arg2)) == null )
				throw new AmpedException(111);
		}
		//個数可変アイテム
		else if( UserItems.hasNumber(si.kind) )
		{
			n = arg2;
			if(n < 1 || n > 999)
			{
				System.out.println("Qty Present Tampering userid:"+userdata.userid);
				throw new AmpedException(111);
			}
		}
		
		int gmprice = 0;
		int rmprice = 0;
		int vipprice = 0;
		
		switch( si.getMoneyType() )
		{
			case 0:	gmprice = si.getPrice(n); break;
			case 1:	rmprice = si.getPrice(n); break;
			case 2:	vipprice = si.getPrice(n); break;
		}
		
		synchronized( this )
		{
			if( gmprice > userdata.items.getGameMoney() ||
				rmprice > userdata.items.getRealMoney() ||
				vipprice > userdata.items.getVIPPoint() )
				throw new AmpedException(97);
		}
		
		UserItems items;
		synchronized(this)
		{
			items = userdata.items.clone();
			items.addGameMoney(-gmprice);
			items.addRealMoney(-rmprice);
			items.addVIPPoint(-vipprice);
		}
		
		mail.setItemPresent(si,n,gmprice,rmprice);
		
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		Object ret = c.command("buypresent",mail);
		if(ret==null || RaldelinUtil.argi(ret,0) != 0)
			throw new AmpedException(111);
		synchronized(this)
		{
			userdata.items = items;
		}
		ch.writeUserData( getUserData(), true );
		
		//プレゼントを受け取る人に通知
		int toeid = ch.proc.getUserEntryID(mail.to);
		if((toeid & 0x00ffffff) != 0)			//online
			ch.proc.sendToPlayer( toeid, mail.from, mail );
		
		ch.proc.getLogStorage().writeUserLog( new UserLog(ch.chid, userdata.userid, "present",
			Integer.toString(mail.to)).setRecord(userdata,0,-gmprice,-rmprice,oldfrm) );
		
		ch.proc.getLogStorage().writePurchaseLogs( new PurchaseLog[]{
			new PurchaseLog( ch.chid, userdata.userid, items, 2, si, n, gmprice, rmprice, vipprice, oldfrm ) } );
		
		return items;
	}

	/**
	 * シリアルコードを入力する
	 * @param arg シリアルコード
	 * @throws AmpedException 
	 */
	public Object applySerialCode(Object arg)throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		UserData ud = null;
		Present[] getitems = new Present[2];
		
		int oldfrm = userdata.items.getFreeRealMoney();
		
		Present p;
		int type;
		int[] grouphash;
		
	// まずサーバチェック
		try {
			Object[] res = (Object[])c.command("serialcheck",
			new Object[]{new Integer( getUserInfo().useridhash ),(String)arg});
			
			p = (Present)res[0];
			type = ((Integer)res[1]).intValue();
			grouphash = (int[])res[2];
			
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException(-1, ex);
		}
		
	// グループチェック
		int[] serialGroup = (int[]) null;	
		synchronized(this)
		{
			serialGroup = (int[]) userdata.items.getParam(4);
			
			if ((type == 1 || type == 2) && serialGroup != null)
			{
				for (int i=0; i<serialGroup.length; i+=2) 
				{
					if (serialGroup[i] == grouphash[0] 
				    && serialGroup[i+1] == grouphash[1])
					
					throw new AmpedException(104);
				}
			}
		}
		
	// 配布
		try {
			UserItems.TerminableItem[] getItems, alreadyOwnItems;
			
			synchronized(this)
			{
				Object o = openPresent(p); 
				ud = (UserData)RaldelinUtil.argv(o,0);
				getItems = (UserItems.TerminableItem[])RaldelinUtil.argv(o,1);
				alreadyOwnItems = (UserItems.TerminableItem[])RaldelinUtil.argv(o,3);
				userdata = ud;
			}
			
			// ＲＭの手動処理
			if ( p.rm > 0 )	
				ch.proc.getUserDatabaseConnector().command
				("userm", new int[]{userdata.info.useridhash,-p.rm},10000000);
			
			getitems[0] = new Present();
			getitems[0].item = getItems;
			
			if (p.gm  > 0) getitems[0].gm  = p.gm;
			if (p.rm  > 0) getitems[0].rm  = p.rm;
			
			// 被りアイテム
			getitems[1] = new Present();
			getitems[1].item = alreadyOwnItems;
			
			if ( alreadyOwnItems != null && alreadyOwnItems.length > 0 )
			{
				// 被りアイテムをメールで贈る（５アイテム）
				MailMessage mail = new MailMessage();
				mail.from = ud.info.useridhash;
		        mail.to = ud.info.useridhash;
		        mail.time = System.currentTimeMillis();
		        
		        int idx = 0; // アイテム位置調整用
		        int mailnum = (alreadyOwnItems.length/5);
		        if (alreadyOwnItems.length%5 != 0)
		        	mailnum+=1;
		        
		        for (int i=0;i<mailnum;i++)
	            {
					String message = GameSetting.getSetting().getLocalText("$serial.mail.message1");
					message += "\n" + GameSetting.getSetting().getLocalText("$serial.mail.message2");
					
					if(mailnum >= 2)
						message = message+(i+1) + "/" + mailnum;

					mail.message = message;
					
					mail.setItemPresent(getitems[1].item[idx*5],0,0);
					for(int j=(idx*5)+1; j<getitems[1].item.length && j<(idx+1)*5; j++)
						mail.addItemPresent(getitems[1].item[j]);
			        
			        // メール送信（５アイテムごとに次のメールへ）
					sendMail(mail, true);
					idx++;
		        }
			}

		synchronized(this)
		{
			// アイテムグループの更新
			if (type == 1 || type == 2)
			{
				if (serialGroup == null)
				{
					serialGroup = new int[]{grouphash[0], grouphash[1]};
				} else
				{
					int _serialGroup[] = new int[serialGroup.length + 2];
					System.arraycopy(serialGroup, 0,
									_serialGroup, 0, serialGroup.length);
					
					_serialGroup[serialGroup.length]   = grouphash[0];
					_serialGroup[serialGroup.length+1] = grouphash[1];
					serialGroup = _serialGroup;
				}
				
				userdata.items.putParam(4,
                        serialGroup);
			}
			
				ud = (UserData)userdata.clone();
		}
			ch.writeUserData( getUserData(), true );
			
		// 使用済み情報の更新
			c.command("serialuse",
						new Object[]{new Integer( getUserInfo().useridhash),(String)arg,new Integer(type)});
			
		} catch (Exception ex) {
			System.out.println("applySerialCode error!!! uid:"+userdata.info.useridhash+" serial:"+(String)arg);
			ex.printStackTrace();
		}
		
		// ログ
		UserLog ulog = new UserLog( ch.chid, userdata.userid, "serial",
									(String)arg)
			.setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		if (p.item != null)
			ulog.setItems(p.item,0,5, false, userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		
		writeDividedItemsLog(p.item,5,"serial",(String) arg,false);
		
		return new Object[]{getitems,ud};
	}
	
	
	
	/**
	 *コラボレーションクエストの現在値を取得
	 */
	public int getCollaboQuestValue(int questKey) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestvalue", new Object[]{new Integer(questKey)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 *コラボレーションクエスト現在値の更新
	 */
	public void updateCollaboQuest(int useridhash,int questKey,int questID,int num,int addnum) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			c.command("update_cquest", new Object[]{
				 new Integer(useridhash)
				,new Integer(questKey)
				,new Integer(questID)
				,new Integer(num)
				,new Integer(addnum)
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * コラボレーションクエストのkey取得
	 */
	public int getCollaboQuestKey(int questID) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestkey", new Object[]{new Integer(questID)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * コラボレーションクエスト終了日時取得
	 */
	public int getCollaboQuestEndDay(int questkey) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (Integer)c.command("get_cquestendday", new Object[]{new Integer(questkey)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 *コラボレーションクエストのquestkeyリストを取得
	 */
	public int[] getCollaboQuestKeyList(int questID) throws AmpedException
	{
		DatabaseConnector c = ch.proc.getUserDatabaseConnector();
		try {
			return (int[])c.command("get_cquestkeylist", new Object[]{new Integer(questID)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * コラボレーションクエスト交換処理
	 * 
	 * tradeparam:[0]クエストID,[1]requIndex,[2]itemIndex,[3]num,[4]areaid,[5]shopid
	 */
	public UserItems.Item[] collaboQuestTrade(int[] tradeparam) throws AmpedException
	{
		QuestData qd = GameSetting.getSetting().getQuest(tradeparam[0]);
		
		Object arg1 = ((Object[][])qd.arg)[tradeparam[1]][0];
		Object arg2 = ((Object[][])qd.arg)[tradeparam[1]][1];
		
		Object arg3 = null;
		
		if(tradeparam[4] != 0 && ((Object[][])qd.arg)[tradeparam[1]].length > 2)
			arg3 = ((Object[][])qd.arg)[tradeparam[1]][2];
		
		ArrayList	getitem = new ArrayList();
		ArrayList	lostitem = new ArrayList();
		
		QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(arg1,tradeparam[2]);
		UserItems.Item tradeItem = new UserItems.Item(qi.kind,qi.id);
		long tradenum = (long)qi.num * tradeparam[3];
		if(tradeparam[3] < 1 || tradenum < 1 || tradenum > Short.MAX_VALUE)
		{
			System.out.println("CollaboQuestTradeErr IllegalNum" +
					" uid:"+userdata.userid +
					" kind:"+tradeItem.kind +
					" id:"+tradeItem.id +
					" times:"+tradeparam[3]);
			return null;
		}
		tradeItem.num = (short)tradenum;
		
		//所有アイテム数の確認
		int hasnum = userdata.items.hasItems(tradeItem.kind,tradeItem.id);
		
		if(tradeItem.num < 1 || hasnum < tradeItem.num)
		{
			System.out.println("CollaboQuestTradeErr ItemNumOver" +
					" uid:"+userdata.userid +
					" kind:"+tradeItem.kind +
					" id:"+tradeItem.id +
					" num:"+tradeItem.num +
					" hasnum:"+hasnum);
			return null;
		}
		
		lostitem.add(tradeItem);
		userdata.items.removeItem(tradeItem);
		
		int[] per = new int[RaldelinUtil.argc(arg2)];
		UserItems.TerminableItem[] items = new UserItems.TerminableItem[RaldelinUtil.argc(arg2)];
		
		for(int i=0; i<RaldelinUtil.argc(arg2); i++)
		{
			QuestData.QuestItem _qi = (QuestData.QuestItem)RaldelinUtil.argv(arg2,i);
			per[i] = _qi.rate;
			items[i] = _qi;
		}
		// 固定抽選アイテム
		UserItems.Item[] fixeditems = (UserItems.Item[])null;
		
		if(arg3 != null)
		{
			fixeditems = new UserItems.Item[RaldelinUtil.argc(arg3)];
			for(int i=0; i<RaldelinUtil.argc(arg3); i++)
				fixeditems[i] = (QuestData.QuestItem)RaldelinUtil.argv(arg3, i);
		}
		
		UserItems.Item[] r = qd.getRandItem(userdata,tradeparam[3],per,items,qi,fixeditems);
		boolean isover = false;
		
		GameSetting set = GameSetting.getSetting();
		
		for(int i=0; i<r.length; i++)
		{
			getitem.add( r[i] );
			
			hasnum = userdata.items.hasItems(r[i].kind,r[i].id);
			
			//所有アイテム数が最大値を超えないかチェック
			if( UserItems.getMaxItemNum(r[i].kind, r[i].id) < hasnum + r[i].num )
			{
				isover = true;
				
				MailMessage mail = new MailMessage();
		        mail.from = userdata.info.useridhash;
		        mail.to = userdata.info.useridhash;
		        mail.time = System.currentTimeMillis();
		        
				String message = set.getLocalText( "$quest.itemcollect.mail.message1",
						qd.name, r[i].getAmpedItem().getName() );
				
				message += "\n" + set.getLocalText( "$quest.itemcollect.mail.message2" );
		        mail.message = message;
				
				mail.setItemPresent(r[i],0,0);
				
				try{
					sendMail( mail, true );
					r[i] = null;
					
				}catch( Exception ex ){
					System.out.println("CollaboQuestTradeErr uid:"+userdata.userid
							+" kind:"+r[i].kind +" id:"+r[i].id +" num:"+r[i].num);
					
					ex.printStackTrace();
				}
			}
			
		}
		
		if(isover)
		{
			ArrayList nonNull = new ArrayList();
			
			for(int i=0; i<r.length; i++) if(r[i]!=null) nonNull.add(r[i]);
			r = new UserItems.TerminableItem[nonNull.size()];
			for(int i=0; i<r.length; i++) r[i] = (UserItems.TerminableItem)nonNull.get(i);
		}
		
		for(int i=0; i<r.length; i++) userdata.items.addItem( r[i], false, false );
		
		String action = "talk";
		String subinfo = tradeparam[4]+"-"+tradeparam[5];
		
		UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo);
		ulog.setRecord(userdata, 0, 0, 0, 0);
		
		ulog.setItems( lostitem, 0, 1 ,true, userdata );
		ch.proc.getLogStorage().writeUserLog( ulog );
		writeDividedItemsLog(getitem,0,action,subinfo,false);
		
		return r;
	}
}
