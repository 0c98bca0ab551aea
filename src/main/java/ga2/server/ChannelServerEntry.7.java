package ga2.server;
import ga2.data.GachaLineupData;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.ShopLineupData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.BuyGachaInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.io.IOException;
import java.util.ArrayList;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

@SuppressWarnings("unchecked")
public class ChannelServerEntry {
	ChannelServer ch;
	Terminal term;
	private UserData userdata;

	/**
	 * プレゼントを開封する。
	 * @param p
	 * @throws Exception
	 */
	Object openPresent(Present p) throws Exception {
		// Works on ud, a clone of userdata. The updated ud is returned as element 0 for the caller
		// to store.
		UserData ud = (UserData) userdata.clone();

		UserItems items = ud.items;
		items.addGameMoney(p.gm);
		items.addRealMoney(p.rm);
		ArrayList getItems = new ArrayList();
		int applyrm = 0;
		ArrayList alreadyOwnItems = new ArrayList();
		ArrayList alreadyOwnItemPrice = new ArrayList();
		if (p.item != null)
			for (int l = 0; l < p.item.length; l++) {
				try {
					if (p.item[l] != null) {
						Present.ItemPrice price = null;
						if (p.itemPrice != null && p.itemPrice[l] != null)
							price = p.itemPrice[l];

						UserItems.TerminableItem addItem = (UserItems.TerminableItem) p.item[l].clone();
						if (p.item[l].hasNumber()) {
							int margin = items.getMargin(p.item[l].kind, p.item[l].id);
							// A counted item is capped at the owner's free margin. The excess goes
							// to alreadyOwnItems, and the price is split by quantity. Example: num
							// 5, margin 3 and price 100 give 2 returned, worth 100*2/5 = 40, and
							// 60 kept. Integer division rounds the returned share down, so the two
							// shares still add up to the original.
							if (p.item[l].num > margin) {
								addItem.num = (short) margin;

								UserItems.TerminableItem remItem = (UserItems.TerminableItem) p.item[l].clone();
								remItem.num = (short) (p.item[l].num - margin);
								alreadyOwnItems.add(remItem);

								Present.ItemPrice retprice = null;
								if (price != null) {
									retprice = (Present.ItemPrice) price.clone();
									retprice.price = retprice.price * remItem.num / p.item[l].num;

									// The kept share is reduced on a clone rather than on the
									// p.itemPrice entry itself.
									price = (Present.ItemPrice) price.clone();
									price.price -= retprice.price;
								}

								alreadyOwnItemPrice.add(retprice);
							}
						}
						// Items without a count are always added; counted items are added only
						// when something is left after the cap.
						if (!UserItems.hasNumber(addItem.kind) || addItem.num != 0) {
							items.addItem(addItem);
							getItems.add(addItem.clone());

							// Only priceType 1 counts toward applyrm, and only the share that was
							// actually delivered.
							if (price != null && price.priceType == 1) {
								applyrm += price.price;
							}
							if (addItem.kind == 0) {
								// A failure to add the style's default items does not stop the
								// present from opening.
								try {
									items.addStyleDefItems(addItem.id);
								} catch (AmpedException mex) {
								}
							}
						}
					}
				} catch (ga2.data.net.AmpedException aex) {
					// Error 98 moves the whole entry to the already-owned lists, at its full price
					// or null. Any other error aborts the whole opening. alreadyOwnItems and
					// alreadyOwnItemPrice always grow together, so index i of one matches index i
					// of the other.
					if (aex.getErrorID() != 98)
						throw aex;

					alreadyOwnItems.add(p.item[l].clone());
					if (p.itemPrice != null && p.itemPrice[l] != null)
						alreadyOwnItemPrice.add((Present.ItemPrice) p.itemPrice[l].clone());
					else
						alreadyOwnItemPrice.add(null);
				} catch (Exception ex) {
					throw ex;
				}
			}
		ud.items = items;

		// The rank event is sent only when addScore returns true and only for IDC user ids. This
		// happens before the caller stores the returned copy.
		if (p.score > 0) {
			if (ud.addScore(p.score)) {
				GameSetting gs = GameSetting.getSetting();
				if (GameSetting.isIDCUid(ud.userid)) {
					ChannelingServerConnector csc = new ChannelingServerConnector();
					csc.sendEvent(ud.userid,
							3,
							gs.rank.rankIndexOf(ud.info.score));
				}
			}
		}

		// The result holds the updated user data, the items received, the delivered priceType 1
		// amount, the items not received, and their prices in the same order.
		return new Object[] { ud,
				getItems.toArray(new UserItems.TerminableItem[getItems.size()]),
				applyrm,
				alreadyOwnItems.toArray(new UserItems.TerminableItem[alreadyOwnItems.size()]),
				alreadyOwnItemPrice.toArray(new Present.ItemPrice[alreadyOwnItemPrice.size()]) };
	}

	/**
	 * プレゼントを開封する。（指定番号のプレゼントのみ）
	 * @param p
	 * @throws Exception
	 */
	Object openSomePresent(Present p) throws Exception {
		UserData ud = (UserData) userdata.clone();

		UserItems items = ud.items;
		items.addGameMoney(p.gm);
		items.addRealMoney(p.rm);

		ArrayList getItems = new ArrayList();
		int applyrm = 0;
		ArrayList alreadyOwnItems = new ArrayList();
		ArrayList alreadyOwnItemPrice = new ArrayList();
		int[] getpresentid = null;
		if (p.item != null) {
			ArrayList presentid = new ArrayList();
			for (int l = 0; l < p.item.length; l++) {
				try {
					if (p.item[l] != null) {
						Present.ItemPrice price = null;
						if (p.itemPrice != null && p.itemPrice[l] != null) {
							price = p.itemPrice[l];
						}

						UserItems.TerminableItem addItem = (UserItems.TerminableItem) p.item[l].clone();
						if (p.item[l].hasNumber()) {
							int margin = items.getMargin(p.item[l].kind, p.item[l].id);
							if (p.item[l].num > margin) {
								addItem.num = (short) margin;

								UserItems.TerminableItem remItem = (UserItems.TerminableItem) p.item[l].clone();
								remItem.num = (short) (p.item[l].num - margin);
								alreadyOwnItems.add(remItem);

								Present.ItemPrice retprice = null;
								if (price != null) {
									retprice = (Present.ItemPrice) price.clone();
									retprice.price = retprice.price * remItem.num / p.item[l].num;

									price = (Present.ItemPrice) price.clone();
									price.price -= retprice.price;
								}

								alreadyOwnItemPrice.add(retprice);
							}
						}

						// presentid is filled with flat pairs of item index and count. An item
						// that is neither getable nor mail-getable is listed with its full count
						// and is not added. A mail-getable one is listed with the count cut by the
						// cap, and its capped part is still added.
						if (!items.isGetable(p.item[l])) {
							if (!items.isMailGetable(p.item[l])) {
								presentid.add(new Integer(l));
								presentid.add(new Integer(p.item[l].num));
								continue;
							}

							presentid.add(new Integer(l));
							presentid.add(new Integer(p.item[l].num - addItem.num));
						}

						if (!UserItems.hasNumber(addItem.kind) || addItem.num != 0) {
							items.addItem(addItem);
							getItems.add(addItem.clone());

							if (price != null && price.priceType == 1) {
								applyrm += price.price;
							}
							if (addItem.kind == 0) {
								try {
									items.addStyleDefItems(addItem.id);
								} catch (AmpedException mex) {
								}
							}
						}
					}
				} catch (ga2.data.net.AmpedException aex) {
					if (aex.getErrorID() != 98)
						throw aex;

					alreadyOwnItems.add(p.item[l].clone());
					if (p.itemPrice != null && p.itemPrice[l] != null)
						alreadyOwnItemPrice.add((Present.ItemPrice) p.itemPrice[l].clone());
					else
						alreadyOwnItemPrice.add(null);
				} catch (Exception ex) {
					throw ex;
				}
			}
			// getpresentid stays null when the present has no items.
			getpresentid = new int[presentid.size()];
			for (int n = 0; n < presentid.size(); n++)
				getpresentid[n] = ((Integer) presentid.get(n)).intValue();
		}
		ud.items = items;

		if (p.score > 0) {
			if (ud.addScore(p.score)) {
				GameSetting gs = GameSetting.getSetting();
				if (GameSetting.isIDCUid(ud.userid)) {
					ChannelingServerConnector csc = new ChannelingServerConnector();
					csc.sendEvent(ud.userid,
							3,
							gs.rank.rankIndexOf(ud.info.score));
				}
			}
		}

		return new Object[] { ud,
				getItems.toArray(new UserItems.TerminableItem[getItems.size()]),
				applyrm,
				alreadyOwnItems.toArray(new UserItems.TerminableItem[alreadyOwnItems.size()]),
				alreadyOwnItemPrice.toArray(new Present.ItemPrice[alreadyOwnItemPrice.size()]),
				getpresentid };
	}

	/**
	 * プレゼントを売却する。
	 * @param p
	 * @param presentid
	 * @throws Exception
	 */
	Object sellMailPresent(Present p, ArrayList presentid) throws Exception {
		GameSetting.getSetting();

		UserData ud = (UserData) userdata.clone();

		int getgm = 0;
		if (p.item != null) {
			for (int i = 0; i < p.item.length; i++) {
				// presentid holds Integer indexes and indexOf compares by value. Items whose index
				// is absent are not sold.
				int index = presentid.indexOf(Integer.valueOf(i));
				if (index == -1) {
					continue;
				}
				ShopData sd = FluidSetting.getSetting().shop;
				ShopData.Item sellitem = sd.getItem(p.item[i].kind, p.item[i].id);
				// Items not found in the shop add nothing to the sale.
				if (sellitem != null) {
					sellitem.num = p.item[i].num;
					getgm += sellitem.getSellPrice(p.item[i].num);
				}
			}
			ud.items.addGameMoney(getgm);
		}
		return new Object[] { ud,
				new Integer(getgm) };
	}

	/**
	 * プレゼント返却メールを送信する
	 * @param to 送信先UID
	 * @param item 返却するアイテム
	 * @param price 元とした価格データ　nullの場合は自動設定
	 * @throws Exception
	 */
	private void sendPaybackMail(int to, UserItems.Item item, Present.ItemPrice price) throws Exception {
		// A zero recipient means no mail. So does an item missing from the shop, or a price of
		// zero.
		if (to == 0)
			return;

		GameSetting set = GameSetting.getSetting();
		if (price == null) {
			price = new Present.ItemPrice();
			ShopData.Item shopItem = null;
			if (set.shoplineupenabled) {
				ShopLineupData _shoplineup;
				synchronized (set.shoplineup) {
					_shoplineup = set.shoplineup;
				}
				shopItem = _shoplineup.getPresentShopItem(item.kind, item.id);
			} else {
				FluidSetting fs = FluidSetting.getSetting();
				ShopData sd = fs.presentshop;
				shopItem = sd.getItem(item.kind, item.id);
			}
			if (shopItem == null) {
				return;
			}

			price.priceType = shopItem.getMoneyType();
			price.price = shopItem.getPrice(item.num);
		}
		if (price.price == 0)
			return;

		MailMessage mail = new MailMessage();
		mail.from = 0;
		mail.to = to;
		mail.message = set.getLocalText("$mail.present.paybackmessage",
				new Object[] { getUserInfo().name, item.getAmpedItem().getName() });
		mail.setMoneyPresent(price, true);

		sendSystemMail(mail);
	}

	/**
	 * プレゼントに伴うNEWメダル取得メールを送信する。
	 * @param to 送信先UID
	 * @param applyrm rmが配達された数量
	 * @throws Exception
	 */
	private void sendPresentApllyMail(int to, int applyrm) throws Exception {
		GameSetting set = GameSetting.getSetting();
		if (to == 0 || !set.new_medal || set.disablegetnewmedal || set.newmedalrate == 0)
			return;

		// Example: applyrm 250 with newmedalrate 100 gives 2 medals, and anything below 100 sends
		// nothing. The zero-rate check above keeps this from dividing by zero.
		int num = applyrm / set.newmedalrate;
		if (num <= 0)
			return;

		MailMessage mail = new MailMessage();
		mail.from = 0;
		mail.to = to;
		mail.message = set.getLocalText("$mail.present.newmedal", new Object[] { getUserInfo().name });
		mail.setItemPresent(15, 42, num, 0, 0);
		sendSystemMail(mail);
	}

	/**
	 * ユーザー宛てのメッセージ（チャット、メール、ギルド削除通知）を処理する。
	 */
	public void userMessageReceived(Object o) {
		if (o instanceof ChatMessage) {
			ChatMessage msg = (ChatMessage) o;
			try {
				// A failed tell is dropped and not retried.
				term.onewayCommand(null, "tell", msg);
			} catch (java.io.IOException e) {
			}
		} else if (o instanceof MailMessage) {
			newmessage((MailMessage) o);
		} else if (o instanceof String) {
			String str = (String) o;
			// Any other string is ignored.
			if (str.equals("guild_removed")) {
				removedGuild();
			}
		}
	}

	private ShopLineupData shoplineup = null;

	/**
	 * 引数のショップバージョンをチェックし、一致しない場合は例外を投げる。
	 * @param arg
	 * @throws AmpedException
	 * @return 引数の引数チェック部分を除いた引数を返却する。
	 */
	private Object checkVersion_shop(Object arg) throws AmpedException {
		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		if (gs.shoplineupenabled) {
			synchronized (gs.shoplineup) {
				// buyItems reads this field right after the check to resolve items through the
				// lineup.
				shoplineup = gs.shoplineup;
			}

			// When lineups are on, the first argument is the client's lineup version as a Long;
			// otherwise it is the shop update time as an Integer. A mismatch raises 105, and the
			// second argument is returned as the payload.
			long clientLineupVersion = ((Long) RaldelinUtil.argv(arg, 0)).longValue();
			if (clientLineupVersion != shoplineup.getVersion()) {
				throw new AmpedException(105);
			}

			arg = RaldelinUtil.argv(arg, 1);
		} else {
			int updateTime = ((Integer) RaldelinUtil.argv(arg, 0)).intValue();
			if (updateTime != fs.updateTime_shop) {
				throw new AmpedException(105);
			}
			arg = RaldelinUtil.argv(arg, 1);
		}
		return arg;
	}

	/**
	 * A null index list is accepted. Any index outside pool is rejected, and so is any index at
	 * all when pool is null.
	 */
	private static boolean isValidPackIndexes(int[] indexes, Object[] pool) {
		if (indexes == null)
			return true;
		for (int i = 0; i < indexes.length; i++) {
			if (pool == null || indexes[i] < 0 || indexes[i] >= pool.length)
				return false;
		}
		return true;
	}

	private BuyGachaInfo checkVersion_gacha(Object arg) throws AmpedException {
		// The info object sits in argument 1 in both modes, and argument 0 is only checked when
		// lineups are off. A mismatch raises 106.
		BuyGachaInfo info = (BuyGachaInfo) RaldelinUtil.argv(arg, 1);

		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();

		if (gs.gachalineupenabled) {
			GachaLineupData gachalineup = null;
			synchronized (gs.gachalineup) {
				gachalineup = gs.gachalineup;
			}

			if (info.lineupversion != gachalineup.getVersion()) {
				throw new AmpedException(106);
			}
		} else {
			int updateTime = ((Integer) RaldelinUtil.argv(arg, 0)).intValue();
			System.out.println("updateTIme:" + updateTime + ", fs.updateTime_gacha:" + fs.updateTime_gacha);
			if (updateTime != fs.updateTime_gacha) {
				throw new AmpedException(106);
			}
		}
		return info;
	}

	/**
	 * アイテムの購入を行う。
	 * @param arg
	 * @throws AmpedException
	 */
	public Object buyItems(Object arg) throws AmpedException {
		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		ShopData sd = fs.shop;
		// 引数チェック
		arg = checkVersion_shop(arg);
		int oldfrm = userdata.items.getFreeRealMoney();

		UserTalkFlags flags;
		synchronized (this) {
			flags = (UserTalkFlags) userdata.talkflags.clone();
		}
		boolean tutorial = false;
		if (arg instanceof int[]) {
			int[] tmp = (int[]) arg;
			// A tutorial purchase is an odd-length int array ending in -1, from a user whose flag
			// 30 bit 3 is still clear. Example: length 5 holds 2 item pairs, which are checked
			// against tutorialshopbuynum.
			if (tmp.length % 2 == 1 && tmp[tmp.length - 1] == -1 && flags != null
					&& !flags.getFlag(30, 3)) {
				if ((tmp.length - 1) / 2 > gs.tutorialshopbuynum) {
					throw new AmpedException(111);
				}
				sd = fs.shoptutorial;
				tutorial = true;
			}
		}

		int num = 0;
		// The arguments are pairs of item id and quantity. Integer division drops a trailing
		// coupon id or tutorial marker, so 5 arguments give 2 items.
		num = RaldelinUtil.argc(arg) / 2;

		ArrayList log = new ArrayList();

		UserItems.Item[] buyitems = new UserItems.Item[num];
		int[] addgm = new int[num];
		int[] addrm = new int[num];

		long time = System.currentTimeMillis();
		int gettype = 0; //どこで購入したか

		int userm = 0;
		ArrayList rmlist = new ArrayList();

		float couponrate = 1;
		int couponid = 0;
		if (gs.shopcouponenabled && RaldelinUtil.argc(arg) % 2 == 1) {
			//引数が奇数の場合はクーポンIDを指定する
			if (arg instanceof int[]) {
				// In a tutorial call this reads the -1 marker, which is not above zero, so no
				// coupon applies.
				couponid = ((int[]) arg)[((int[]) arg).length - 1];
			} else if (arg instanceof Object[]) {
				couponid = RaldelinUtil.argi(arg, 2);
			}

			if (couponid > 0) {
				//クーポンを持っているかチェックする
				if (!userdata.items.hasShopCoupon(couponid)) {
					//持っていない
					throw new AmpedException(111);
				}
				// The coupon's first argument is a percent off. Example: 20 gives a rate of 0.8.
				couponrate = (100 - ((int[]) gs.getEventItem(couponid).arg)[0]) / 100f;
			}
		}

		// Purchases are applied to a clone of the items. userdata.items is replaced only at the
		// end, after the DB charge, and a rejected item or a failed charge throws before that.
		UserItems items;
		synchronized (this) {
			items = (UserItems) userdata.items.clone();
			for (int l = 0; l < num; l++) {
				/* 更新前の所持金を記録する。 */
				int oldgm = items.getGameMoney();
				int oldrm = items.getRealMoney();

				// アイテム取得
				ShopData.Item si = sd.getItem(RaldelinUtil.argi(arg, l * 2));
				if (si != null && shoplineup != null) {
					if (tutorial) {
						si = shoplineup.getTutorialShopItem(si.kind, si.id, si.num);
					} else {
						si = shoplineup.getShopItem(si.kind, si.id, si.num);
					}
				}

				if (si == null || si.flag == 10 || si.isPrivately()
						|| si.getPrice() <= 0) {
					throw new AmpedException(111);
				}

				// A self-select pack needs argument 1 as an Object array of main indexes and bonus
				// indexes. The bonus list must match selectbonusnum exactly, and every index must
				// fall inside the pack.
				if (si.kind == 26) {
					//自選パックの購入
					if (!(RaldelinUtil.argv(arg, 1) instanceof Object[])
							|| fs.getAutoSetItemPack(si.id) == null) {
						//系列ミス
						throw new AmpedException(111);
					}
					int[] list = (int[]) RaldelinUtil.argv((Object[]) RaldelinUtil.argv(arg, 1), 1);
					if (fs.getAutoSetItemPack(si.id).selectbonusnum != 0) {
						if (list == null || fs.getAutoSetItemPack(si.id).selectbonusnum != list.length) {
							//選択できるのに選択されていない場合
							throw new AmpedException(111);
						}
					}
					ShopAutoSetItemPackData packdata = fs.getAutoSetItemPack(si.id);
					int[] mainlist = (int[]) RaldelinUtil.argv((Object[]) RaldelinUtil.argv(arg, 1), 0);
					if (!isValidPackIndexes(mainlist, packdata.itemlist)
							|| (packdata.selectbonusnum != 0 && !isValidPackIndexes(list, packdata.bonusitem))) {
						throw new AmpedException(111);
					}
				}

				int arg1 = 0;
				// For packs, n stays 0 and arg1 is unused.
				if (si.kind != 26) {
					//自選パック以外は引数１に購入数が入っている
					arg1 = RaldelinUtil.argi(arg, l * 2 + 1);
				}

				int n = 0;
				if (si.isAddPriceItem()) { // 課金発生アイテム
					si = si.getItem(arg1);
					if (si == null) {
						throw new AmpedException(111);
					}
				} else if (UserItems.hasNumber(si.kind)) {
					n = arg1;
					// The quantity must be between 1 and the free margin for this item.
					if (n < 1 || n > items.getMargin(si.kind, si.id)) {
						System.out.println("Qty Buy Tampering:" + n + ", userid:" + userdata.userid);
						throw new AmpedException(111);
					}
				}
				if (si.kind == 26) {
					//自選パック
					Object[] o = (Object[]) RaldelinUtil.argv(arg, 1);
					items.addShopItem(si, n, false, (int[]) RaldelinUtil.argv(o, 0),
							couponrate);

					if (fs.getAutoSetItemPack(si.id).selectbonusnum != 0) {
						//選択できる場合は選択された分も
						items.addShopItem(si, n, false, (int[]) RaldelinUtil.argv(o, 1), true,
								couponrate);
					}
				} else {
					items.addShopItem(si, n, false, null, couponrate);
				}

				if (si.getMoneyType() == 1) {
					userm += si.getPrice(n, couponrate);
					// A purchase with no count is recorded as a quantity of 1.
					rmlist.add(new UseRMItemInfo(
							0, si.kind, si.id, n == 0 ? 1 : n,
							si.getPrice(n, couponrate), si.wpgcode));
				}
				addgm[l] = items.getGameMoney() - oldgm;
				addrm[l] = items.getRealMoney() - oldrm;

				switch (si.getMoneyType()) {
				case 0:
					gettype = 6;
					break;
				case 1:
					gettype = 7;
					break;
				case 2:
					gettype = 14;
					break;
				}

				buyitems[l] = new UserItems.Item(si.kind, si.id, n, gettype, time, si.getPrice());
				switch (si.getMoneyType()) {
				case 0:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
							si, n, si.getPrice(n, couponrate), 0, 0, oldfrm));
					break;
				case 1:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
							si, n, 0, si.getPrice(n, couponrate), 0, oldfrm));
					break;
				case 2:
					log.add(new PurchaseLog(ch.chid, userdata.userid, items, 4,
							si, n, 0, 0, si.getPrice(n, couponrate), oldfrm));
					break;
				}

				if (si.kind == 21) {
					//セット商品だった場合はログを個別で取得
					ShopItemPackData ip = fs.getItemPack(si.id);
					// Each item of a set pack is logged separately with zero prices.
					for (int j = 0; j < ip.itemlist.length; j++) {
						ShopData.Item sitem = (ShopData.Item) ip.itemlist[j];
						log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
								sitem, sitem.num, 0, 0, 0, oldfrm));
					}
				}
				if (si.kind == 26) {
					//自選パックだった場合はログを個別で取得
					ShopAutoSetItemPackData aip = fs.getAutoSetItemPack(si.id);

					Object[] list = (Object[]) RaldelinUtil.argv(arg, 1);
					int[] idlist = (int[]) RaldelinUtil.argv(list, 0);
					for (int j = 0; j < idlist.length; j++) {
						ShopData.Item sitem = (ShopData.Item) aip.itemlist[idlist[j]];
						log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
								sitem, sitem.num, 0, 0, 0, oldfrm));
					}

					if (aip.selectbonusnum != 0 && RaldelinUtil.argv(list, 1) != null) {
						idlist = (int[]) RaldelinUtil.argv(list, 1);
						for (int j = 0; j < idlist.length; j++) {
							ShopData.Item sitem = (ShopData.Item) aip.bonusitem[idlist[j]];
							log.add(new PurchaseLog(ch.chid, userdata.userid, items, 0,
									sitem, sitem.num, 0, 0, 0, oldfrm));
						}
					}

				}
			}

			if (gs.new_medal && !gs.disablegetnewmedal && gs.newmedalrate != 0) {
				// The division happens before the multiply. Example: userm 250 with rate 100 gives
				// 2 * 20 = 40 VIP points.
				items.addVIPPoint((userm / gs.newmedalrate * 20));
			}
			// Only one coupon is used per call, however many items were bought.
			if (gs.shopcouponenabled && couponid > 0) {
				//クーポンを使用したときはクーポンを削除する
				items.removeItem(15, couponid, 1);
			}
		}

		PurchaseLog[] plog = new PurchaseLog[log.size()];
		for (int i = 0; i < plog.length; i++) {
			plog[i] = (PurchaseLog) log.get(i);
		}

		int dbrm = -1;
		// Only priceType 1 purchases are charged through the database. An error there is rethrown
		// as AmpedException, using 255 for other exception types, before anything is committed.
		if (userm > 0) {
			try {
				Object list = rmlist.toArray();
				Object o = ch.proc.getUserDatabaseConnector().command(
						"userm",
						new Object[] { new Integer(userdata.info.useridhash), new Integer(userm),
								list }, 10000000);
				if (o instanceof int[] && ((int[]) o).length > 0) {
					dbrm = ((int[]) o)[0];
				}
			} catch (Exception ex) {
				System.out.println("userm failed .... uid:" + userdata.userid + "  price:" + userm);
				ex.printStackTrace();
				if (ex instanceof ga2.data.net.AmpedException) {
					throw (ga2.data.net.AmpedException) ex;
				}
				throw new ga2.data.net.AmpedException(255,
						ex.getMessage());
			}
		}

		if (tutorial) {
			// Marks the tutorial shop as done, so later calls use the normal shop.
			flags.setValue(30, flags.getValue(30) | (1 << 3));
		}
		synchronized (this) {
			// For kr the balance returned by the DB replaces the locally computed real money.
			if (gs.isLanguage("kr") && dbrm != -1) {
				items.setRealMoney(dbrm);
			}
			userdata.items = items;
			userdata.talkflags = flags;
		}
		// UserDataを更新。
		ch.writeUserData(getUserData(), true);

		// A single purchase paid with money type 2 is logged as "vippoint" with the VIP point
		// balance. Everything else is logged as one "buy" entry with the money changes summed.
		if (buyitems.length != 1 || buyitems[0].gettype != 14) {
			int totalAddgm = 0;
			int totalAddrm = 0;
			for (int i = 0; i < buyitems.length; i++) {
				totalAddgm += addgm[i];
				totalAddrm += addrm[i];
			}
			ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "buy", "-").setRecord(
							userdata, 0, totalAddgm, totalAddrm, oldfrm).setItems(buyitems, false, userdata));
			if (gs.shopcouponenabled && couponid > 0) {
				ch.proc.getLogStorage().writeUserLog(
						new UserLog(ch.chid, userdata.userid, "buy", "-").setItems(
								new UserItems.Item[] { new UserItems.Item((byte) 15, couponid, 1) },
								true, userdata));
			}
		} else {
			ch.proc.getLogStorage().writeUserLog(
					new UserLog(ch.chid, userdata.userid, "vippoint",
							Integer.toString(items.getVIPPoint())).setRecord(userdata, 0,
							addgm[0], addrm[0], oldfrm).setItems(buyitems, false, userdata));
		}
		ch.proc.getLogStorage().writePurchaseLogs(plog);

		if (tutorial) {
			// Tutorial callers also get the updated flags.
			return new Object[] { items, flags };
		}
		return items;
	}
}
