package ga2.server;
import ga2.data.BingoData;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.MailMessage;
import ga2.data.UserData;
import ga2.data.UserGacha;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.BuyGachaInfo;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;

/**
 * サーバーエントリ.
 */
public class ChannelServerEntry{

	ChannelServer ch;
	/** プレイヤーデータ */
	private UserData userdata;

	/**
	 * ガチャ回せるか
	 */
	public Object isFreeGacha(Object arg) throws AmpedException{
		final int gachaid = RaldelinUtil.argi(arg, 0);

		GachaData gd = ch.getGachaData(gachaid);
		if(gd == null) throw new AmpedException(107);
		return new Boolean(gd.isFree(userdata));
	}

	/**
	 * ガチャを引く。
	 */
	public Object buyGacha(Object arg) throws AmpedException{
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();

		BuyGachaInfo info = checkVersion_gacha(arg);

		int gachaid = info.gachaid, gachano = info.gachano;
		int machineid = info.machineid;

		if(gachaid < 0 || gachaid >= fs.gacha.length || fs.gacha[gachaid] == null){
			System.out.println("invalid gachaid:"+gachaid+", userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		if(fs.gacha[gachaid].variation()){ //バリアスガチャを引くとき
			set.println("chid:"+ch.chid + " buyGacha item_update_time:"+info.updatetime);
			Object o = ch.getGachaItems(info.updatetime);
			if(o != null) throw new AmpedException(107);
		}

		final GachaData gd = ch.getGachaData(gachaid);
		if(gd == null) throw new AmpedException(107);

		if((info.buytype == 3 || info.buytype == 4)
				&& (info.playnum <= 0 || (long)gd.price1 * info.playnum > Integer.MAX_VALUE)){
			System.out.println("invalid playnum userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		boolean useticket = false, usefree = false;
		int num, ticketid = info.ticketid;
		int bonus = 0;
		switch(info.buytype){
			case 0: num = 1; break;
			case 1: num = fs.gacha[gachaid].maxplaynum; break;
			case 5:{
				if(!gd.isFree(userdata)){
					if(gd.getError() == 240){
						System.out.println("invalid free userid:"+userdata.userid);
						throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
					else
						throw new AmpedException(gd.getError(),"Time is not match. Try again.");
				}
				num = 1;
				usefree = true;
			} break;
			case 2:
			case 4:
				if(set.version >= 0 && set.isPrivately(15,ticketid)){
					System.out.println("invalid ticket userid:"+userdata.userid);
					throw new AmpedException(240,"I want to make the game!Please let me make a game.");
				}
				if(info.buytype == 2){
					switch(ticketid){
						case  48: num = 1; break;
						default:
							System.out.println("invalid ticket userid:"+userdata.userid);
							throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
				}
				else{
					switch(ticketid){
						case  48:
							bonus = gd.getBonus(info.playnum);
							num = info.playnum + bonus;
							break;
						default:
							System.out.println("invalid ticket userid:"+userdata.userid);
							throw new AmpedException(240,"I want to make the game!Please let me make a game.");
					}
				}
				useticket = true;
				break;
			case 3:
				bonus = gd.getBonus(info.playnum);
				num = info.playnum + bonus;
				break;
			default:
				System.out.println("invalid buytype userid:"+userdata.userid);
				throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		if(num <= 0){
			System.out.println("invalid playnum userid:"+userdata.userid);
			throw new AmpedException(240,"I want to make the game!Please let me make a game.");
		}

		int useticketnum = 1;

		int price = 0;
		switch(info.buytype){
			case 0: price = gd.price1; break;
			case 1: price = gd.price5; break;
			case 3: price = gd.price1 * info.playnum; break;
			case 4: price = 1 * info.playnum; break;
		}

		// ショップクーポン
		if(set.shopcouponenabled && info.couponid > 0){
			if(!userdata.items.hasShopCoupon(info.couponid))
				throw new AmpedException(240,"I do not have a coupon."); 

			float couponrate = 1.0f;
			couponrate = ( 100 - ((int[])set.getEventItem(info.couponid).arg)[0] )/100.0f;
			price = (int)(price * couponrate);

			if(price <= 0) price = 1;
		}

		if(!useticket && gd.moneytype == 1){
			Integer ret = null;
			try{
				ret = (Integer)ch.proc.getUserDatabaseConnector().command("getrm",new Object[]{ new Integer(getUserIDHash()), new Boolean(false) }, 300000);
				set.println("getrm:"+ret);
			}catch(Exception ex){
				System.out.println("getrm failed .... uid:"+userdata.userid + "  price:"+price);
				ex.printStackTrace();

				if(ex instanceof AmpedException)
					throw (AmpedException)ex;
				throw new AmpedException(255,ex.getMessage());
			}

			if(ret instanceof Integer && ((int)ret) < price){
				GameSetting.printStackTrace("getrm failed .... uid:"+userdata.userid + "  lessmoney price:"+price + ", getrm:"+ret);
				throw new AmpedException(97);
			}
		}

		// メガガチャなら未交換アイテム保存用データを引っ張る。
		final boolean megagacha = gd.getItemLength() == 100 && !info.isDynamic();
		UserItems items = null;
		ArrayList<UserItems.Item> getitems = new ArrayList<UserItems.Item>(), sendMailItems = new ArrayList<UserItems.Item>();
		final PurchaseLog[] plog = new PurchaseLog[num];
		final int[][] prize = new int[num][2];

		ArrayList a = new ArrayList();
		a.add(prize);

		int priceOfOne = price / num;
		int rankcount[] = new int[5];

		UserGacha usergacha = null;
		long currenttime = System.currentTimeMillis();
		a.add(new Long(currenttime));
		int oldGM, oldRM, oldfRM, newGM, newRM;
		synchronized(this){
			items = userdata.items.clone();

			oldGM = items.getGameMoney();
			oldRM = items.getRealMoney();
			oldfRM = items.getFreeRealMoney();

			if(megagacha){
				usergacha = (UserGacha)items.getParam(6);
				if(usergacha == null) usergacha = new UserGacha();
			}

			if(!usefree){
				if(useticket){
					if(info.isDynamic()) useticketnum = 1 * info.playnum; //引いた回数*個数
					if(items.hasItems(15,ticketid) < useticketnum)
						throw new AmpedException(240);

					items.removeItem(15,ticketid,useticketnum);
				}else{
					switch(gd.moneytype){
						case 1:
							if(items.getRealMoney() < price) throw new AmpedException(97);

							items.addRealMoney(-price);
							if(set.new_medal && !set.disablegetnewmedal){
								//ダイナミックガチャ/バリアブルガチャ
								if(info.isDynamic()){
									items.addVIPPoint(gd.newmedal1 * info.playnum * 20);
								}
								//レギュラーガチャ
								else{
									items.addVIPPoint((info.buytype == 1 ? gd.newmedal5 : gd.newmedal1) * 20);
								}
							}
							break;
						case 0:
							if(items.getGameMoney() < price) throw new AmpedException(97);
							items.addGameMoney(-price);
							break;
						case 2:
							if(set.version >= 0 && set.isPrivately(15,51)){
								throw new AmpedException(240);
							}
							if(items.hasItems(15,51) < price) throw new AmpedException(97);
							items.removeItem(15,51,price);
					}
				}
			}

			// ショップクーポン
			if(set.shopcouponenabled && info.couponid > 0){
				items.removeItem(15,info.couponid,1);
			}

			for(int l=0;l<num;l++){
				int[] idx = gd.performGacha(items, currenttime);
				GachaData.Item item = (GachaData.Item)gd.getItem(idx[0],idx[1]).clone();
				item.gettime = currenttime;
				item.gettype = 21;
				if(item.isRotenTicket()){ //ローテチケットは取得時刻から開始
					item.startTime = currenttime;
				}

				if(!GachaData.isGachaGetable(items, item, currenttime, false) && GachaData.isMailGetable(items, item, false)){
					//ガチャ期間外だけど、メール配布対象
					prize[l] = idx; //ログ用取得アイテム
					sendMailItems.add(item);
				}else{
					prize[l] = idx; //ログ用取得アイテム
					getitems.add(item);

					items.addItem(item);
					if(item.kind == 0){
						try{
							items.addStyleDefItems(item.id);
						}catch(AmpedException ex){
						}
					}
				}
				rankcount[item.rank]++;

				if(megagacha) usergacha.setItem(item.kind, item.id);
				//購入ログ
				if(useticket){
					plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,0,0,oldfRM);
				}else{
					switch(gd.moneytype){
						case 1:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,priceOfOne,0,oldfRM);
							break;
						case 0:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,priceOfOne,0,0,oldfRM);
							break;
						case 2:
							plog[l] = new PurchaseLog(ch.chid,userdata.userid,items,3,item,item.num,0,0,0,oldfRM);
							break;
					}
				}
			}

			if(megagacha) items.putParam(6,usergacha);
			a.add(items); //UserItems

			//ログ用
			newGM = items.getGameMoney();
			newRM = items.getRealMoney();

			//ガチャプレゼント：回した回数に応じたおまけ抽選（最初に該当した設定のみ）
			if(fs.gacha_present != null){
				for(int i=0;i<fs.gacha_present.length;i++){
					GachaPresentData gpd = fs.gacha_present[i];

					int idx;
					if((idx = RaldelinUtil.indexOf(gpd.targetGachaID, gachaid)) >= 0){
						GachaPresentData.GachaPresentUserData gpud = gpd.getGachaPresentUserData(items);

						//(1)ガチャを回した回数を加算
						gpud.challenge_count += num;

						//(2)ガチャ当選数
						int get_count = gpud.challenge_count / gpd.challenge_count;
						//(3)上限が設定されていれば超えないようにする
						if(gpd.get_count > 0) get_count = Math.min(get_count,gpd.get_count);

						//(4)今回新たに当選した数
						int present_count = get_count - gpud.get_count;
						gpud.get_count = get_count;

						set.println("ガチャプレゼント　該当ガチャ台 challenge_count:"+gpud.challenge_count+", get_count:"+gpud.get_count+", present_count:"+present_count);

						if(present_count > 0){
							ArrayList gets = new ArrayList();
							for(int j=0;j<present_count;j++){
								int get[] = gpd.performGachaPresent();
								for(int k=0;k<get.length && get[k] >= 0;k++){
									GachaData.Item item = ((GachaData.Item)gpd.getItem(get[k]).clone());

									item.gettime = currenttime;
									item.gettype = 26;
									if(item.isRotenTicket()){ //ローテチケットは取得時刻から開始
										item.startTime = currenttime;
									}

									if(!GachaData.isGachaGetable(items, item, currenttime, false) && GachaData.isMailGetable(items, item, false)){
										//ガチャ期間外だけど、メール配布対象
										sendMailItems.add(item);
										set.println("index:"+i+", item index:"+get[k]+" ガチャプレゼント　メール送付");
									}else{
										items.addItem(item);
										set.println("index:"+i+", item index:"+get[k]+" ガチャプレゼント");
									}

									gets.add(new int[]{ i, get[k] });
								}
							}
							a.add(gets.toArray(new int[gets.size()][]));
						}
						break;
					}
				}
			}
		}

		int dbrm = -1;
		if(!useticket && gd.moneytype == 1){
			try{
				Object list = (new Object[]{(new UseRMItemInfo(3,gachaid,num,1,price))});
				Object o = ch.proc.getUserDatabaseConnector().command("userm",new Object[]{
					new Integer(userdata.info.useridhash),Integer.valueOf(price),list
				},10000000);
				if(o instanceof int[] && ((int[])o).length > 0) dbrm = ((int[])o)[0];
			}catch(Exception ex){
				System.out.println("userm failed .... uid:"+userdata.userid + "  price:"+price);
				ex.printStackTrace();

				if(ex instanceof AmpedException)
					throw (AmpedException)ex;
				throw new AmpedException(255,ex.getMessage());
			}
		}

		synchronized(this){
			if(set.isLanguage("kr") && dbrm != -1){
				items.setRealMoney(dbrm);
			}

			userdata.items = items;

			if(usefree){
				int now = gd.useFree(userdata);
				if(now >= 0) a.add(new Integer(now)); //次回時刻
			}
		}

		ch.writeUserData(getUserData(), true);

		if(set.announcegacha){
			try{ //当選数を更新
				for(int i=0;i<rankcount.length;i++){
					if(rankcount[i] > 0)
						ch.proc.getUserDatabaseConnector().command("update_gachaprizecount", new int[]{machineid,i,rankcount[i]});
				}
			}catch(Exception ex){
				ex.printStackTrace(); //なにがあっても無視する
			}
		}

		//メール送付
		if(sendMailItems.size() > 0){
			for(int i=0;i<sendMailItems.size();i++){
				GachaData.Item sendItem = (GachaData.Item)sendMailItems.get(i);

				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to   = userdata.info.useridhash;
				mail.time = currenttime;

				String message = set.getLocalText("$gacha.mail.message",sendItem.getAmpedItem().getName()) + "\n" + set.getLocalText("$gacha.mail.message1");
				mail.message = message;
				mail.setItemPresent(sendItem, 0,0);

				try{
					sendMail(mail,true);
				}catch(Exception ex){
					System.out.println("GachaMailErr uid:"+userdata.userid + " kind:"+sendItem.kind+" id:"+sendItem.id+" num:"+sendItem.num);
					ex.printStackTrace();
				}
			}
		}

		//ログ
		char gachaidLabel = 0;
		if(gachaid >= 36 && gachaid < 36 + 26)
			gachaidLabel = (char)('A' + (gachaid - 36));
		else
			gachaidLabel = Character.forDigit(gachaid,36);
		if(gachaidLabel == 0) gachaidLabel = '-';

		char gachanoLabel = 0;
		if(gachano >= 36 && gachano < 36 + 26)
			gachanoLabel = (char)('A' + (gachano - 36));
		else
			gachanoLabel = Character.forDigit(gachano,36);
		if(gachanoLabel == 0) gachanoLabel = '-';
		
		String subinfo = gachaidLabel + ""+gachanoLabel + num;

		UserLog userlog = new UserLog(ch.chid,userdata.userid,"gacha",subinfo)
			.setRecord(userdata,0,newGM - oldGM,newRM - oldRM,oldfRM)
			.setItems(getitems,0,5,false,userdata);

		// ショップクーポン
		if(set.shopcouponenabled && info.couponid > 0){
			userlog.setItems(new UserItems.Item[]{
				new UserItems.Item((byte)15, info.couponid, 1)
			}, 0,1,true,userdata);
		}

		if(num < 5){
			if(useticket){
				userlog.setItems(new UserItems.Item[]{
					new UserItems.Item((byte)15, ticketid,useticketnum)
				}, 0,1,true,userdata);
			}else{
				if(gd.moneytype == 2){
					userlog.setItems(new UserItems.Item[]{
						new UserItems.Item((byte)15,51,price,0,0L,0)
					}, 0,1,true,userdata);
				}
			}

			ch.proc.getLogStorage().writeUserLog(userlog);
		}else{
			ch.proc.getLogStorage().writeUserLog(userlog);

			if(num > 5)
				writeDividedItemsLog(getitems,5,"gacha",subinfo, false);

			if(useticket){
				writeDividedItemsLog(new UserItems.Item[]{
					new UserItems.Item((byte)15,ticketid,useticketnum)
				},0,"gacha",subinfo, true);
			}else{
				if(gd.moneytype == 2){
					writeDividedItemsLog(new UserItems.Item[]{
						new UserItems.Item((byte)15,51,price,0,0L,0)
					},0,"gacha",subinfo, true);
				}
			}
		}
		
		ch.proc.getLogStorage().writePurchaseLogs(plog);
		
		return a.toArray();
	}

	/**
	 * ビンゴを1回引く（2回以上は連続抽選へ）
	 */
	public Object buyBingoS(Object arg) throws AmpedException{
		int times = RaldelinUtil.argi(arg,2);
		if(times >= 2) return buyMultipleBingoS(arg);

		GameSetting set = GameSetting.getSetting();
		int bingotype = RaldelinUtil.argi(arg,0), cardtype = RaldelinUtil.argi(arg,1);

		UserItems.Item req = set.npctrade[101].item[cardtype].req[0];
		int medalprice = req.num;
		int oldfrm = userdata.items.getFreeRealMoney();

		BingoData bd = set.bingo[0];

		UserItems items = null;
		ArrayList getitems = new ArrayList();
		int[] ret = new int[2];
		UserItems.Item item;

		synchronized(this){
			items = userdata.items.clone();

			UserItems.Item tradeitem = items.getItem(15,set.new_medal ? 42 : 1);
			if(items.hasItems(15,set.new_medal ? 42 : 1) < medalprice)
				throw new AmpedException(97);

			tradeitem.num -= medalprice;

			ret = bd.getBingo(bingotype,items);
			item = bd.getBingoItem(ret[0],ret[1]);
			if(!bd.sendMail(items,item)){
				getitems.add(item);
				items.addItem(item);
			}else{
				MailMessage mail = new MailMessage();
				mail.from = userdata.info.useridhash;
				mail.to = userdata.info.useridhash;
				mail.time = System.currentTimeMillis();

				String message = set.getLocalText("$bingo.mail.message",item.getAmpedItem().getName()) + "\n" + set.getLocalText("$bingo.mail.message1");
				mail.message = message;

				mail.setItemPresent(item,0,0);
				try{
					sendMail(mail,true);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		synchronized(this){
			userdata.items = items;
		}

		ch.writeUserData(getUserData(), true);

		//ログ
		int addgm = item.kind == 22 ? item.id : 0;
		int addrm = item.kind == 23 ? item.id : 0;
		UserLog log = new UserLog(ch.chid,userdata.userid,"bingoS","").setRecord(userdata,0,addgm,addrm,oldfrm)
			.setItems(new UserItems.Item[]{ req }, 0,1,true,userdata);
		if(addgm == 0 && addrm == 0){
			log.setItems(getitems,0,1,false,userdata);
		}
		ch.proc.getLogStorage().writeUserLog(log);

		return ret;
	}
}
