package ga2.server;
import ga2.data.ETCItem;
import ga2.data.GuildData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopData;
import ga2.data.ShopLineupData;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserPracticeData;
import ga2.data.UserRecords;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.io.IOException;
import java.util.ArrayList;
import raldelin.gfx.img.GLImage;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

public class ChannelServerEntry {
	ChannelServer ch;
	Terminal term;
	private int entryid;
	private UserData userdata;

	private ShopLineupData shoplineup = null;

	public Object buySpecialItem(Object arg) throws AmpedException {
		GameSetting set = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		int etccountid;

		arg = checkVersion_shop(arg);

		// アイテムの種類はタイプがETCののみ
		ShopData.Item si = fs.shop.getItem(RaldelinUtil.argi(arg, 0));
		if (si != null && shoplineup != null) {
			si = shoplineup.getShopItem(si.kind, si.id, si.num);
		}
		ETCItem ei;
		if (si != null && si.kind == 10 && !si.isPrivately()) {
			ei = set.getETCItem(si.id);
			if (ei == null || si.getPrice() <= 0 || ei.func != 5 && ei.func != 20 && si.flag == 10) {
				throw new AmpedException(111);
			}
		} else {
			throw new AmpedException(111);
		}

		boolean useupskinticket = false;
		int useticketid = -1;
		int moneytype = si.getMoneyType();

		UserItems newitems;
		UserInfo newinfo;
		UserRecords newrec;
		int price, gettype; // gettype=購入理由
		synchronized (this) {
			newitems = (UserItems) userdata.items.clone();
			newinfo = (UserInfo) userdata.info.clone();
			newrec = (UserRecords) userdata.rec.clone();

			// スキン作成券を使用するか
			if ((ei.func == 3 || ei.func == 4)
				&& ((Boolean) RaldelinUtil.argv(arg, 2)).booleanValue()) {
				price = 0;
				gettype = 17;
				useupskinticket = true;
				useticketid = ei.func == 3 ? 34 : 35;
				if (newitems.hasItems(15, useticketid) <= 0) {
					throw new AmpedException(99);
				}
			} else {

				// アイテム購入の支払処理…
				price = si.getPrice();
				boolean f = false;
				switch (moneytype) {
				case 0:
					if (ei.func == 9) {
						price = si.getMedalGMPrice(newitems.getVIPLevel());
					}
					f = price > newitems.getGameMoney();
					gettype = 6;
					break;
				case 1:
					f = price > newitems.getRealMoney();
					gettype = 7;
					break;
				case 2:
					if (price == 0 && ei.func == 20) {
						// お金を取らない（変わりに星のかけら）
						gettype = 25;
						moneytype = 3;
						price = set.guild.nameedit_price;
						break;
					}
					f = price > newitems.getVIPPoint();
					gettype = 14;
					break;
				default:
					throw new AmpedException(111);
				}

				if (f) {
					throw new AmpedException(97);
				}
			}
		}

		int oldGM = newitems.getGameMoney();
		int oldRM = newitems.getRealMoney();
		int oldfRM = newitems.getFreeRealMoney();
		String oldname = null;

		ArrayList a = new ArrayList();
		UserItems.Item addedItem = null;
		// オプションで内容の処理が異なる
		switch (ei.func) {
		case 1:
			// 名前変更処理。
			try {
				// DBチェック
				oldname = newinfo.name;
				DatabaseConnector c = ch.proc.getUserDatabaseConnector();
				if (((Number) c.command("checkname", new Object[] { new Integer(getUserInfo().useridhash),
					RaldelinUtil.argv(arg, 1) })).intValue() != 0) {
					throw new AmpedException(38);
				}

				// userdataの書き換え
				synchronized (this) {
					newinfo.name = (String) RaldelinUtil.argv(arg, 1);
					ch.userInfoChanged(this, entryid, userdata.info.getDiff(newinfo));
				}
				// ユーザデータの書き込みは、要求したスレッドで行う
				c.command("write", new Object[] { new Integer(getUserInfo().useridhash), getUserData(), new Integer(1) },
					5 * 60 * 1000);
				a.add(newinfo);
			} catch (AmpedException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new AmpedException();
			}
			break;
		case 3:
		case 4:
		case 16:
			try {
				synchronized (this) {
					// ストック上限に達していれば購入不可
					if (newitems.getKindNum(9) >= newitems.getSkinStock()) {
						throw new AmpedException(103);
					}
				}

				Object s = RaldelinUtil.argv(arg, 1);
				PlayerSkinCipherData pscd = (PlayerSkinCipherData) RaldelinUtil.uncompress((byte[]) s);
				if (set.privateavataruploaddisabled) {
					int h = pscd.headid();
					int f = pscd.faceid();
					int b = pscd.bodyid();
					int d = pscd.decoid();
					// 非公開系かどうか
					if (set.isPrivately(1, h)) {
						throw new AmpedException(111, "is privately headid:" + h);
					}
					if (set.isPrivately(2, f)) {
						throw new AmpedException(111, "is privately faceid:" + f);
					}
					if (set.isPrivately(3, b)) {
						throw new AmpedException(111, "is privately bodyid:" + b);
					}
					if (d != 0 && set.isPrivately(4, d)) {
						throw new AmpedException(111, "is privately decoid:" + d);
					}
				}

				byte[] psd = PlayerSkinCipherData.convertPlayerSkinData(pscd);
				DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
				Integer skinid = (Integer) c.command("new", psd);

				addedItem = new UserItems.Item((byte) 9, skinid.intValue(), 0, gettype,
					System.currentTimeMillis(), price);
				synchronized (this) {
					newitems.addItem(addedItem);
				}

				a.add(skinid);
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 5:
			try {
				// ギルドの作成とスキンのアップロード
				// ギルドのエンブレムがIDならばそのまま、スキンデータならばアップロード

				Object gicon = RaldelinUtil.argv(arg, 2);
				int gskinid;
				if (gicon instanceof Number) {
					// 負のIDはプリセットのアイコン
					gskinid = ((Number) gicon).intValue();
					if (set.writepresetguildiconenabled && gskinid < 0) {
						final String name = "/chara/presetskin/" + (-gskinid) + ".p";
						Object o = ResourceManager.getContent(name);
						if (o instanceof GLImage) {
							DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
							gskinid = ((Number) c.command("new", RaldelinUtil.compress(o))).intValue();
						}
					}
				} else {
					DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
					gskinid = ((Number) c.command("new", gicon)).intValue();
				}

				GuildData _gd = new GuildData(getUserInfo().useridhash);
				_gd.name = (String) RaldelinUtil.argv(arg, 1);
				_gd.iconid = gskinid;
				GuildData gd;

				gd = (GuildData) ch.proc.getGuildDatabaseConnector().command("new", _gd);
				a.add(gd);

				// ユーザ情報も変更する
				synchronized (this) {
					newinfo.guild = gd.id;
					ch.userInfoChanged(this, entryid, userdata.info.getDiff(newinfo));
					a.add(newinfo);
				}
			} catch (AmpedException ex) {
				if (ex.getErrorID() != 38
					|| !"guildmake".equals(ex.getArgument())) {
					ex.printStackTrace();
				}
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 6:
			synchronized (this) {
				newitems.addGameMoney(RaldelinUtil.argi(ei.arg, 0));
			}
			break;
		case 7:
			synchronized (this) {
				// 品揃えでの月額制限を設定
				final int chargerm = RaldelinUtil.argi(ei.arg, 0);
				int[] i = (int[]) newitems.getParam(1);
				if (i == null) {
					i = new int[2];
					i[0] = ServerTime.getDateSince2000();
					i[1] = chargerm;
				} else {
					if ((ServerTime.getYearOfDateSince2000(i[0]) == ServerTime.getYear())
						&& (ServerTime.getMonthOfDateSince2000(i[0]) == ServerTime.getMonth())) {
						if (i[1] >= RaldelinUtil.argi(ei.arg, 1)) {
							throw new AmpedException(111);
						}
						i[1] += chargerm;
					} else {
						// 月を過ぎてるのでクリア
						i[0] = ServerTime.getDateSince2000();
						i[1] = chargerm;
					}
				}
				newitems.putParam(1, i);
				newitems.addRealMoney(chargerm);
			}
			break;
		case 8:
			synchronized (this) {
				Number n = (Number) newitems.getParam(2);
				if (newitems.isSkinStockLimit()) {
					throw new AmpedException(111);
				}
				newitems.putParam(2, n == null ? 1 : n.intValue() + 1);
			}
			break;
		case 21:
			synchronized (this) {
				Number n = (Number) newitems.getParam(19);
				if (newitems.isEquipSlotLimit()) {
					throw new AmpedException(111);
				}
				newitems.putParam(19, n == null ? 1 : n.intValue() + 1);
			}
			break;
		case 9:
			synchronized (this) {
				// メダルを追加
				UserItems.Item medal = new UserItems.Item((byte) 15, 1, RaldelinUtil.argi(ei.arg, 0),
					gettype, System.currentTimeMillis(), price);
				newitems.addItem(medal);
				addedItem = medal;
			}
			break;
		case 10:
			synchronized (this) {
				int nextlv = RaldelinUtil.argi(ei.arg, 0);
				if (newitems.getVIPLevel() != nextlv - 1) {
					throw new AmpedException(111);
				}
				newitems.setVIPLevel(nextlv);
			}
			break;
		case 11:
			synchronized (this) {
				if (RaldelinUtil.argc(ei.arg) != 1) {
					throw new AmpedException(111);
				}
				int nextLv = RaldelinUtil.argi(ei.arg, 0);
				Number nowLv = (Number) newitems.getParam(3);
				if (nowLv == null) {
					if (nextLv != 1) {
						throw new AmpedException(111);
					}
				} else {
					if (nowLv.intValue() + 1 != nextLv) {
						throw new AmpedException(111);
					}
				}
				newitems.putParam(3, nextLv);
			}
			break;
		case 19:
			synchronized (this) {
				UserPracticeData upd = (UserPracticeData) newitems.getParam(12);
				if (upd == null) {
					upd = new UserPracticeData();
				}

				if (newitems.isPracticeNpcLimit()) {
					throw new AmpedException(111);
				}
				upd.addNpcAppearNum((short) 1);

				newitems.putParam(12, upd);
			}
			break;
		case 18: {
			// group, lv
			if (RaldelinUtil.argc(ei.arg) != 2) {
				throw new AmpedException(111);
			}
			int group = RaldelinUtil.argi(ei.arg, 0);
			int stylelv = RaldelinUtil.argi(ei.arg, 1);
			synchronized (this) {
				newrec.getOrCreateStyle(group).exp = set.stylegroup[group].getLevelExp(stylelv);
				a.add(newrec);
			}
		}
			break;
		case 12:
			try {
				Object s = RaldelinUtil.argv(arg, 1);
				PlayerSkinCipherData pscd = (PlayerSkinCipherData) RaldelinUtil.uncompress((byte[]) s);

				if (set.privateavataruploaddisabled) {
					int h = pscd.headid();
					int f = pscd.faceid();
					int b = pscd.bodyid();
					int d = pscd.decoid();
					// 非公開系かどうか
					if (set.isPrivately(1, h)) {
						throw new AmpedException(111, "is privately headid:" + h);
					}
					if (set.isPrivately(2, f)) {
						throw new AmpedException(111, "is privately faceid:" + f);
					}
					if (set.isPrivately(3, b)) {
						throw new AmpedException(111, "is privately bodyid:" + b);
					}
					if (d != 0 && set.isPrivately(4, d)) {
						throw new AmpedException(111, "is privately decoid:" + d);
					}
				}

				if (set.skinbbs_maxregister_one != -1) {
					Object ret = ch.proc.getUserDatabaseConnector().command("ismaxregister_skinbbs",
						new Integer(userdata.info.useridhash));
					if (ret instanceof Boolean && ((Boolean) ret).booleanValue()) {
						// すでに登録しておりそれ以上できない
						throw new AmpedException(111, "skinbbs max register useridhash:"
							+ userdata.info.useridhash);
					}
				}

				byte[] psd = PlayerSkinCipherData.convertPlayerSkinData(pscd);
				DatabaseConnector c = ch.proc.getSkinDatabaseConnector();
				Integer skinid = (Integer) c.command("new", psd);

				UserItems.Item usi = new UserItems.Item((byte) 9, skinid.intValue(), 0, gettype,
					System.currentTimeMillis(), price);
				// アイテムは追加せずに、そのIDを返すのみ
				a.add(new Integer(usi.id));
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 13:
			try {
				if (!set.isUsableSkinBBS(userdata)) {
					throw new AmpedException(111,
						"buySkinBBS rank deficiency... userid:" + userdata.userid);
				}

				SkinBBSData data = (SkinBBSData) RaldelinUtil.argv(arg, 1);

				Boolean buyable = (Boolean) ch.proc.getUserDatabaseConnector().command("checkbuy_skinbbs",
					new int[] { data.skinID, data.index });
				if (buyable.booleanValue()) {
					gettype = 16;
					addedItem = new UserItems.Item((byte) 9, data.skinID, 0, gettype,
						System.currentTimeMillis(), price);
					synchronized (this) {
						newitems.addItem(addedItem);
					}

					UserInfo[] ui = ch.proc.getUserInfoStorage().getUserInfoListByUserID(
						new int[] { data.useridhash }, false);
					boolean isgm = ui != null && ui[0] != null && ui[0].isGM();

					boolean countrymatch = ((Boolean) RaldelinUtil.argv(arg, 3)).booleanValue();
					boolean moneyback = !isgm && countrymatch; // 出品者がGMの場合は還元しない

					ch.proc.getUserDatabaseConnector().command(
						"sold_skinbbs",
						new Object[] { RaldelinUtil.argv(arg, 1), RaldelinUtil.argi(arg, 2),
							new Boolean(moneyback) });
				} else {
					return Boolean.FALSE;
				}
			} catch (AmpedException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		case 14: // 使用期限のあるアイテム
			synchronized (this) {
				final int tid = RaldelinUtil.argi(ei.arg, 0);
				final int day = RaldelinUtil.argi(ei.arg, 1);

				UserItems.TerminableItem ticket = new UserItems.TerminableItem((byte) 15, tid);
				ticket.gettype = (byte) gettype;
				ticket.price = price;
				ticket.startTime = System.currentTimeMillis();
				ticket.usableDays = day;
				newitems.addItem(ticket);
				addedItem = ticket;

				try {
					term.onewayCommand(null, "update_userdata", userdata.items);
				} catch (IOException e) {}
			}

			break;
		case 17: {
			// イベント用　ランクを上げるだけのもの。もし上がらない場合は、例外を投げる
			final int nextrank = RaldelinUtil.argi(ei.arg, 0);
			if (nextrank - set.rank.rankIndexOf(userdata.info.score) <= 0) {
				throw new AmpedException(111);
			}
			final int nextscore = set.getRank(nextrank).score;
			final long addscore = nextscore - userdata.info.score;
			if (addscore <= 0) {
				throw new AmpedException(111);
			}
			synchronized (this) {
				UserData newuserdata = (UserData) userdata.clone();
				if (newuserdata.addScore(addscore)) {
					// IDCユーザの場合はランクアップを通知する
					GameSetting gs = GameSetting.getSetting();
					if (GameSetting.isIDCUid(userdata.userid)) {
						final ChannelingServerConnector csc = new ChannelingServerConnector();
						csc.sendEvent(userdata.userid, 3, gs.rank.rankIndexOf(newuserdata.info.score));
					}
				}
				newitems = newuserdata.items;
				newinfo = newuserdata.info;
				a.add(newitems);
				a.add(newinfo);
			}
		}
			break;
		case 20:
			// ギルド名の変更
			try {
				int guildid = userdata.info.guild;
				GuildData gd = (GuildData) getGuildData();
				if (gd == null) {
					throw new Exception("Can not get guild data : " + guildid);
				}
				int starpt = gd.starpt;
				if (gettype == 25) {
					if (starpt < price) {
						AmpedException ae = new AmpedException(97);
						ae.setArgument("changeGuildName fault starpt" + starpt + "/" + price);
						throw ae;
					}
					starpt -= price;
				}
				oldname = gd.name;
				String guildname = (String) RaldelinUtil.argv(arg, 2);
				Object o = ch.proc.getGuildDatabaseConnector().command("check_duplicate_name",
					new Object[] { guildname });
				if (o instanceof Boolean) {
					Boolean success = (Boolean) o;
					if (!success.booleanValue()) {
						AmpedException ae = new AmpedException(38);
						ae.setArgument("changeGuildName fault:" + guildname);
						throw ae;
					}
				}
				GuildData.Operation op = new GuildData.Operation(6, guildid, userdata.info.useridhash);
				op.arg = new Object[] { guildname, starpt };
				gd = ch.proc.getGuildDataStorage().operateNow(op);
				a.add(gd);
			} catch (AmpedException ae) {
				if (ae.getErrorID() != 38) {
					ae.printStackTrace();
				}
				throw ae;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AmpedException();
			}
			break;
		default:
			throw new AmpedException(111);
		}

		etccountid = 1000 + si.id;
		if (useupskinticket && useticketid >= 0) {
			synchronized (this) {
				Number n = (Number) newitems.getParam(etccountid);
				newitems.putParam(etccountid, n == null ? 1 : n.intValue() + 1);
				newitems.removeItem(15, useticketid, 1);
				a.add(newitems);
			}
		} else {
			// 購入回数を記録
			synchronized (this) {
				Number n = (Number) newitems.getParam(etccountid);
				newitems.putParam(etccountid, n == null ? 1 : n.intValue() + 1);

				switch (moneytype) {
				case 0:
					newitems.addGameMoney(-price);
					break;
				case 1:
					newitems.addRealMoney(-price);
					break;
				case 2:
					newitems.addVIPPoint(-price);
					break;
				}
				if (moneytype != 3) {
					a.add(newitems);
				}
			}

			int userm = 0;
			if (moneytype == 1) {
				userm = price;

				//newMedal
				//VP付与
				if (set.new_medal
					&& !set.disablegetnewmedal && (set.newmedalrate != 0)) {

					synchronized (this) {
						newitems.addVIPPoint(userm / set.newmedalrate * 20);

					}
				}
			}
			if (ei.func == 7) {
				userm = -RaldelinUtil.argi(ei.arg, 0);
			}

			int dbrm = -1;
			if (userm != 0) {
				try {
					Object list = new Object[] { new UseRMItemInfo(0, si.kind, si.id, 1, userm, si.wpgcode) };

					Object o = ch.proc.getUserDatabaseConnector().command("userm",
						new Object[] { new Integer(userdata.info.useridhash), new Integer(userm), list }, 1000000);
					if (o instanceof int[] && ((int[]) o).length > 0) {
						dbrm = ((int[]) o)[0];
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex instanceof AmpedException) {
						throw (AmpedException) ex;
					} else {
						throw new AmpedException(255, ex.getMessage());
					}
				}
			}
			
			synchronized (this) {
				if (set.isLanguage("kr")) {

					if (dbrm != -1) newitems.setRealMoney(dbrm);

				}
			}

		}

		synchronized (this) {
			userdata.items = newitems;
			userdata.info = newinfo;
			userdata.rec = newrec;
		}

		ch.writeUserData(getUserData(), true);

		if (addedItem == null) {
			addedItem = new UserItems.Item(si.kind, si.id, si.num, gettype, System.currentTimeMillis(), price);
		}

		if (useupskinticket && useticketid >= 0) {
			UserItems.Item[] i = new UserItems.Item[] { addedItem,
				new UserItems.Item((byte) 15, useticketid, 1, 0, 0L, 0) };

			ch.proc.getLogStorage().writeUserLog(
				new UserLog(ch.chid, userdata.userid, "buy", "useTicket=true").setRecord(userdata, 0, 0, 0, 0)
					.setItems(i, 0, 1, false, userdata).setItems(i, 1, 1, true, userdata));

			ch.proc.getLogStorage().writePurchaseLogs(
				new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
					8, si, si.num, 0, 0, 0, oldfRM) });

		} else {

			int gmprice = moneytype == 0 ? price : 0;
			int rmprice = moneytype == 1 ? price : 0;
			int vipprice = moneytype == 2 ? price : 0;

			if (gettype != 14) {
				if (ei.func == 12) {
					// スキン投稿BBSの処理は別処理
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "sbbsup", Integer
							.toString(((Integer) a.get(0)).intValue())).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 13) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "sbbsbuy", Integer
							.toString(addedItem.id)).setRecord(userdata, 0, userdata.items.getGameMoney() - oldGM,
							userdata.items.getRealMoney() - oldRM, oldfRM).setItems(
							new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 1) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", oldname).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else if (ei.func == 20) {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", oldname).setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				} else {
					ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", "-").setRecord(userdata, 0,
							userdata.items.getGameMoney() - oldGM, userdata.items.getRealMoney() - oldRM, oldfRM)
							.setItems(new UserItems.Item[] { addedItem }, 0, 1, false, userdata));
				}

				ch.proc.getLogStorage().writePurchaseLogs(
					new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
						0, si, si.num, gmprice, rmprice, vipprice, oldfRM) });

			} else {

				ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "vippoint", Integer
						.toString(userdata.items.getVIPPoint())).setRecord(userdata, 0, 0, 0, 0).setItems(
						new UserItems.Item[] { addedItem }, 0, 1, false, userdata));

				ch.proc.getLogStorage().writePurchaseLogs(
					new PurchaseLog[] { new PurchaseLog(ch.chid, userdata.userid, userdata.items,
						4, si, si.num, gmprice, rmprice, vipprice, oldfRM) });
			}
		}
		return a.size() == 0 ? null : a.toArray();
	}
}
