/*
 * Keeps a shopping cart as a list of inner Item entries, each holding a copy of a shop lineup
 * array, an index into it, a quantity and a try-on flag. The add, remove, replace, clear and
 * try-on methods change the list, then call updateTrying and/or updateCart to refresh the buy
 * panel, or the lounge panel while no buy panel is set. enableAddToCart, getMargin and checkCart
 * compare the cart against the user's UserItems, expanding kind 21 entries into their item pack
 * contents. getUserItems fetches UserItems once per user through a client command and caches them.
 * getTryOnUserInfo builds a copy of a UserInfo with the tried entries applied.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.client.ui.ShopBuyPanel;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.ui.LoungeStagePanel;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.util.Inttable;

public class ShoppingData implements ShopConstants
{

	/**
	 * Holds only ShoppingData.Item entries; replaceCartItems skips any other object.
	 */
	private final ArrayList list;
	private LoungeStagePanel loungepanel;
	private ShopBuyPanel buypanel;
	/**
	 * True exactly while no buy panel is set, so try-on changes reach the lounge panel only then.
	 */
	private boolean applylounge;

	/**
	 * Per-user cache of UserItems keyed by uid; nothing in this class removes an entry once
	 * stored.
	 */
	Inttable itemscache;
	
	public ShoppingData ()
	{
		list = new ArrayList();
		applylounge = true;

		itemscache = new Inttable();
	}

	public void setLoungeStagePanel (LoungeStagePanel lounge)
	{
		loungepanel = lounge;
	}

	public void setShopBuyPanel (ShopBuyPanel buy)
	{
		buypanel = buy;
		// Setting a buy panel turns lounge updates off; passing null turns them back on.
		applylounge = (buy == null);
	}

	/**
	 * ユーザーのアイテム所持内容を取得します。
	 */
	public UserItems getUserItems (int uid)
	{
		UserItems ret = (UserItems)this.itemscache.get(uid);
		if (ret != null) return ret;
		
		// On a cache miss with no client instance, null is returned and nothing is cached; if the
		// command throws, the trace is printed and null is returned.
		GetAmped2 amped2 = GetAmped2.getAmped2();
		if (amped2 == null) return null;
		try
		{
			ret = (UserItems)amped2.command(
					"get_useritems", Integer.valueOf(uid));
			this.itemscache.put(uid, ret);
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return ret;
	}

	/**
	 * カートの内容を基にして、ショップの今の取扱アイテム一覧と現在の
	 * カートの内容を同期します。
	 */
	public void updatedShopLineupData (ShopData.Item[] lineup)
	{
		// Keeps only entries that still match a lineup item by kind, id, num and usableDays; price
		// and money type are not compared, so a kept entry is rebound to the lineup's current
		// price. A null lineup empties the cart.
		ArrayList cart = new ArrayList();
		if (lineup != null)
		{
			Iterator itr = list.iterator();
			while (itr.hasNext())
			{
				Item ci = (Item)itr.next();
				ShopData.Item csi = ci.getShopItem();
				for (int l = 0; l < lineup.length; l++)
				{
					ShopData.Item si = lineup[l];
					if (si != null
						&& si.kind           == csi.kind
						&& si.id             == csi.id
						&& si.num            == csi.num
						&& si.usableDays     == csi.usableDays
					)
					{
						// Rebinds to a one-element array at index 0, keeping the quantity and
						// try-on flag.
						ci.set(new ShopData.Item[] { si }, 0, ci.num, ci.trying);
						cart.add(ci);
						break;
					}
				}
			}
		}

		replaceCartItems(cart);
	}

	/**
	 * Replaces the whole cart, and a null list just clears it; try-on views and the cart display
	 * are refreshed in every case.
	 */
	public void replaceCartItems (ArrayList newItems)
	{
		list.clear();

		if (newItems != null)
		{
			Iterator itr = newItems.iterator();
			while (itr.hasNext())
			{
				Object o = itr.next();
				if (!(o instanceof Item)) continue;
				list.add(o);
			}
		}
		updateTrying();
		updateCart(null);
	}

	/**
	 * 指定のアイテムをカートに追加可能か確認します。
	 */
	public boolean enableAddToCart (ShopData.Item[] sa, int idx, int addnum, UserItems items)
	{
		// idx must be a valid index into sa.
		return enableAddToCart(sa[idx], addnum, items);
	}

	/**
	 * 指定のアイテムをカートに追加可能か確認します。
	 */
	public boolean enableAddToCart (ShopData.Item si, int addnum, UserItems items)
	{
		// n counts how many of this item the cart would hold after adding, margin how many the
		// user may still take; the result is false once n exceeds margin. Example: numbered kind,
		// margin 5, adding 2 with 3 of the same id in the cart gives n=5 and passes; with 4
		// already there n=6 and it fails.
		boolean ret = true;
		int n = 1;
		int margin = 1;

		boolean hasnum = UserItems.hasNumber(si.kind);
		// For kind 9 the margin is skin stock minus skins held, and every kind 9 cart entry counts
		// one whatever its id.
		if (si.kind == 9) margin = items.getSkinStock()-items.getKindNum(9);
		else if (hasnum)
		{
			// Only numbered kinds count by quantity; for other kinds the item counts as one
			// against margin 1, so any cart entry of the same kind and id makes it fail.
			margin = items.getMargin(si.kind, si.id);
			n = addnum;
		}

		GameSetting.getSetting();
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			Item i = (Item)itr.next();
			ShopData.Item ci = i.getShopItem();
			if (ci.kind == 21)
			{
				// Pack entries are expanded, and each member of the pack is counted by the same
				// rules as a direct entry.
				ShopItemPackData p = FluidSetting.getSetting().getItemPack(ci.id);
				for (int l = 0; l < p.itemlist.length; l++)
				{
					ShopData.Item pi = p.itemlist[l];
					if (si.kind == pi.kind)
					{
						if (hasnum) { if (si.id == pi.id) n += pi.num; }
						else if (si.kind == 9 || si.id == pi.id) n ++;
					}
				}
			}
			else if (ci.kind != 26)
			{
				// Kind 26 entries are never counted.
				if (si.kind == ci.kind)
				{
					if (hasnum) { if (si.id == ci.id) n += i.num; }
					else if (si.kind == 9 || si.id == ci.id) n ++;
				}
			}

			if (n > margin) { ret = false; break; }
		}
		// Also covers an empty cart, where the loop never runs and n is just the item being added.
		if (n > margin) ret = false;

		return ret;
	}

	/**
	 * 指定のアイテムパックがカートに入っている場合、パックの中身に
	 * 重複があるとそれらをカートから削除します。
	 */
	public void checkCart (ShopData.Item si, UserItems items)
	{
		// パックから指定
		if (si != null && si.kind == 21)
		{
			// A snapshot array, because removeFromCart changes the list while these loops run.
			Item[] ca = getCartItems();
			ShopItemPackData p = FluidSetting.getSetting().getItemPack(si.id);
			// For each pack member, num totals the quantity accepted so far; other cart entries
			// holding the same item stay while isGetable allows the running total, otherwise they
			// are removed, and duplicates of non-numbered kinds are always removed.
			for (int j = 0; j < p.itemlist.length; j++)
			{
				ShopData.Item pi = p.itemlist[j];
				boolean hasnum = UserItems.hasNumber(pi.kind);
				int num = pi.num;
				for (int k = 0; k < ca.length; k++)
				{
					ShopData.Item ci = ca[k].getShopItem();
					if (ci.kind == 21)
					{
						ShopItemPackData cp = FluidSetting.getSetting().getItemPack(ci.id);
						int pn = 0;
						for (int l = 0; l < cp.itemlist.length; l++)
						{
							ShopData.Item cpi = cp.itemlist[l];
							if (pi.kind == cpi.kind && pi.id == cpi.id)
							{
								if (hasnum) pn += cpi.num;
								else
								{
									// The whole pack entry goes on its first non-numbered overlap;
									// break stops scanning that pack.
									removeFromCart(ci);
									break;
								}
							}
						}

						if (hasnum && pn > 0)
						{
							if (items.isGetable(pi.kind, pi.id, num+pn)) num += pn;
							else removeFromCart(ci);
						}
					}
					else if (pi.kind == ci.kind && pi.id == ci.id)
					{
						if (hasnum)
						{
							int n = ca[k].getNum();
							if (items.isGetable(pi.kind, pi.id, num+n)) num += n;
							else removeFromCart(ci);
						}
						else removeFromCart(ci);
					}
				}
			}

		}
	}

	/**
	 * Remaining quantity the user may add for a numbered item after subtracting what the cart
	 * already holds, packs included; non-numbered kinds give 0. Example: margin 10, 3 direct plus
	 * a pack with 4 gives 3; a negative result is clamped to 0.
	 */
	public int getMargin (ShopData.Item si, UserItems items)
	{
		int ret = 0;
		if (UserItems.hasNumber(si.kind))
		{
			ret = items.getMargin(si.kind, si.id);
			GameSetting.getSetting();

			// 現在のこの種目の所持してる数も考慮
			Iterator itr = list.iterator();
			while (itr.hasNext())
			{
				Item i = (Item)itr.next();
				ShopData.Item ci = i.getShopItem();
				if (ci.kind == 21)
				{
					ShopItemPackData p = FluidSetting.getSetting().getItemPack(ci.id);
					for (int l = 0; l < p.itemlist.length; l++)
					{
						ShopData.Item pi = p.itemlist[l];
						if (si.kind == pi.kind && si.id == pi.id) ret -= pi.num;
					}
				}
				else if (si.kind == ci.kind && si.id == ci.id) ret -= i.num;
			}
		}

		return Math.max(0, ret);
	}

	/**
	 * アイテムをカートに追加します。既に入っている場合は内容を更新します。
	 */
	public void addToCart (ShopData.Item[] si, int idx, int num, boolean tryon)
	{
		// The match ignores price, so re-adding the same item with a different price replaces the
		// entry's data; an existing entry keeps its try-on flag.
		Item i = find(si[idx], false);
		if (i == null)
		{
			i = new Item(si, idx, num, tryon);
			list.add(i);
		} else i.set(si, idx, num, i.trying);

		updateTrying();
		updateCart(i);
	}

	/**
	 * 指定のアイテムがカートに入っている場合はカートから除去します。
	 */
	public void removeFromCart (Item i)
	{
		removeFromCart(i.getShopItem());
	}
	
	/**
	 * 指定のアイテムがカートに入っている場合はカートから除去します。
	 */
	public void removeFromCart (ShopData.Item si)
	{
		// Removes the first price-insensitive match; try-on views are refreshed only if that entry
		// was being tried.
		Item i = find(si, false);
		if (i == null) return;
		list.remove(i);

		if (i.trying) updateTrying();
		updateCart(null);
	}

	/**
	 * カートの中身を空にします。
	 */
	public void clearCart ()
	{
		// Read before clearing, since the list is empty afterwards.
		boolean t = isTrying();
		list.clear();
		if (t) updateTrying();
		updateCart(null);
	}

	/**
	 * カート内のアイテムの総数を取得します。
	 */
	public int getCartItemsNum ()
	{
		// Counts entries, not quantities.
		return list.size();
	}

	/** カートに入っている指定アイテムの所有数を取得します。 */
	public int getCartItemsNum (ShopData.Item si)
	{
		// Matches with price, so an entry whose price differs gives 0.
		Item i = find(si, true);
		return i != null? i.num: 0;
	}

	/**
	 * カートに入っているアイテム群を配列で返します。
	 */
	public Item[] getCartItems ()
	{
		// A new array; changing it does not change the cart.
		return (Item[])list.toArray(new Item[list.size()]);
	}

	/** カートに入っている指定種別のアイテムの数を調べます。 */
	public int getCartKindNum (int kind)
	{
		int ret = 0;
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			// Counts entries of that kind, not their quantities.
			if (((Item)itr.next()).getShopItem().kind == kind) ret ++;
		}

		return ret;
	}

	/**
	 * カートに指定のアイテムが含まれているか調べます。
	 */
	public boolean containsCart (ShopData.Item si)
	{
		return containsCart(si, true);
	}

	/**
	 * カートに指定のアイテムが含まれているか調べます。
	 */
	public boolean containsCart (ShopData.Item si, boolean price)
	{
		// With price true, usableDays, money type and price must also match.
		return find(si, price) != null;
	}

	/**
	 * Only one entry per kind is tried at a time: an earlier tried entry of the same kind is
	 * untried if it was added normally, or dropped if it was added only for try-on.
	 */
	public void tryon (ShopData.Item[] si, int idx)
	{
		if (!tryable(si[idx].kind)) return;
		Item t = findTrying(si[idx].kind);
		if (t != null)
		{
			if (t.defcart) t.trying = false;
			else list.remove(t);
		}

		Item i = find(si[idx], false);
		// A new try-on entry uses the shop item's own num as its quantity.
		if (i == null) addToCart(si, idx, si[idx].num, true);
		else
		{
			i.set(si, idx, i.num, true);
			updateTrying();
		}
	}

	public void tryoff (ShopData.Item si)
	{
		if (!tryable(si.kind)) return;
		Item i = find(si, false);
		if (i == null || !i.trying) return;

		// Normal cart entries stay in the cart; entries added only for try-on leave it.
		if (i.defcart)
		{
			i.trying = false;
			updateTrying();
		}
		else
		{
			list.remove(i);
			updateTrying();
			updateCart(null);
		}
	}

	/**
	 * Kinds 1 to 5, the same kinds getTryOnUserInfo applies.
	 */
	private boolean tryable (int kind)
	{
		return kind == 5
			|| kind == 1
			|| kind == 2
			|| kind == 3
			|| kind == 4;
	}

	/**
	 * Removes through the iterator so the loop can continue safely.
	 */
	public void clearTrying ()
	{
		boolean update = false;
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			Item i = (Item)itr.next();
			if (i.trying)
			{
				if (i.defcart) i.trying = false;
				else itr.remove();
				
				update = true;
			}
		}

		if (update)
		{
			updateTrying();
			updateCart(null);
		}
	}

	public boolean isTrying ()
	{
		Iterator itr = list.iterator();
		while (itr.hasNext()) if (((Item)itr.next()).trying) return true;
		return false;
	}

	public boolean isTrying (ShopData.Item si)
	{
		Item i = find(si, true);
		if (i == null || !i.trying) return false;
		return true;
	}

	/**
	 * Applies every tried entry, in list order, onto one copy; returns null when nothing applies,
	 * so callers must then use ui itself.
	 */
	public UserInfo getTryOnUserInfo (UserInfo ui, boolean check)
	{
		UserInfo t = null;
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			Item i = (Item)itr.next();
			if (i.trying)
			{
				t = getTryOnUserInfo(t, ui, i.getShopItem(), check);
			}
		}

		return t;
	}

	public UserInfo getTryOnUserInfo (UserInfo out, UserInfo ui, ShopData.Item si, boolean check)
	{
		// isTrying matches with price, so a tried entry with a different price is not applied.
		if (!isTrying(si)) return out;
		if (check && !StyleData.isWearable(ui.style, si.kind, si.id)) return out;
		
		if (out == null)
		{
			// The copy is made once; later tried items change the same copy.
			out = new UserInfo();
			out.set(ui);
		}

		switch (si.kind)
		{
		// An accessory also zeroes the three skill fields; head, face, body and deco apply only
		// when ui.skin is 0.
		case 5: out.accs = (short)si.id; out.skill1 = out.skill2 = out.skill3 = 0; break;
		case 1: if (ui.skin == 0) out.head = (short)si.id; break;
		case 2: if (ui.skin == 0) out.face = (short)si.id; break;
		case 3: if (ui.skin == 0) out.body = (short)si.id; break;
		case 4: if (ui.skin == 0) out.deco = (short)si.id; break;
		}

		return out;
	}

	////////////////////////////////////////////////////////////////////////////////

	private void updateCart (Item i)
	{
		// Without a buy panel nothing is refreshed; the lounge is updated only through
		// updateTrying.
		if (buypanel == null) return;
		buypanel.updateCart(i);
		buypanel.updateState();
	}

	private void updateTrying ()
	{
		if (buypanel != null)
		{
			buypanel.updatePlayerPreview();
			buypanel.updateCart(null);
			buypanel.updateState();
		}
		if (applylounge && loungepanel != null) loungepanel.updateTrying();
	}

	/**
	 * 要素を返します。要素が無ければ null を返します。
	 */
	private Item find (ShopData.Item si, boolean price)
	{
		// Returns the first match in list order, or null for a null si.
		Item ret = null;
		if (si != null)
		{
			Iterator itr = list.iterator();
			while (itr.hasNext())
			{
				Item i = (Item)itr.next();
				if (same(i.getShopItem(), si, price))
				{
					ret = i;
					break;
				}
			}
		}

		return ret;
	}

	private Item findTrying (int kind)
	{
		Item ret = null;
		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			Item i = (Item)itr.next();
			if (i.getShopItem().kind == kind && i.trying)
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Kind, id and num are always compared; usableDays, money type and price only when price is
	 * true.
	 */
	private boolean same (ShopData.Item first, ShopData.Item second, boolean price)
	{
		return first.kind == second.kind
			   && first.id          == second.id
			   && first.num         == second.num
			   && (
			        !price
				    || (
			        	   first.usableDays    == second.usableDays
					    && first.getMoneyType() == second.getMoneyType()
					    && first.getPrice()     == second.getPrice()
			        )
		   );
	}

	//////////////////////////////////////////////////////////////////

	public class Item
	{
		private ShopData.Item[] si;
		private int idx;
		private int num;
		private boolean trying;

		/**
		 * True for entries added to the cart normally, false for those added only to try on; set
		 * does not change it.
		 */
		private boolean defcart;
		Item (ShopData.Item[] items, int index, int count, boolean tryon)
		{
			defcart = !tryon;
			set(items, index, count, tryon);
		}

		void set (ShopData.Item[] items, int index, int count, boolean tryon)
		{
			// Shallow copy: later changes to the caller's array don't affect the entry, but the
			// Item objects are shared.
			si = (ShopData.Item[])items.clone();
			num = count;
			idx = index;
			trying = tryon;
		}
		
		public ShopData.Item[] getShopItems () { return si; }
		public int getIdx () { return idx; }
		public ShopData.Item getShopItem () { return si[idx]; }
		public int getNum () { return num; }
		public int getShopID (boolean b) { return getShopItem().getID(false, b); }

		/**
		 * Returns the total for num units only for money type 0, else 0; getPriceRM does the same
		 * for type 1.
		 */
		public int getPriceGM ()
		{
			int ret = 0;
			ShopData.Item i = getShopItem();
			if (i != null && i.getMoneyType() == 0)
			{
				ret = i.getPrice(num);
			}
			return ret;
		}

		public int getPriceRM ()
		{
			int ret = 0;
			ShopData.Item i = getShopItem();
			if(i != null && i.getMoneyType() == 1)
			{
				ret = i.getPrice(num);
			}
			return ret;
		}
	}

}
