/*
 * Builds the buy side of a shop screen: filtering shop items into a lineup, grouping colour or
 * style variations, and paging them into item tabs or a free layout. A subclass supplies the
 * destination user's items and info; when either is null, display code falls back to the panel's
 * own user data. Category changes flow from changeCategory through ItemList.setCategory into
 * PageBase.setCategoryPage and setPage, which fill ItemListTabBase tabs. Tab and page updates that
 * touch drawing run under KWTManager.PAINT_LOCK. The user's current skin is loaded in setUserData
 * and handed to every free-layout ShopItemTab.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.client.SkinEditorCache;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.ETCItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopData;
import ga2.data.ShoppingData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserPracticeData;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.ShopItemPreview;
import ga2.laf.amped2.ShopItemTab;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public abstract class ShopBuyPanelBase extends ShopPanelBase
{
	/**
	 * Set once in the constructor; told about lineup changes in updatedShopLineupData.
	 */
	final ShoppingData shopping;
	/**
	 * Null until setUserData loads a skin, and stays null if loading finds none or fails.
	 */
	PlayerSkinCipherData upskindata;	// ユーザースキンデータ


	/**
	 * Lineup that decides which shop items are listed and how variations and packs are linked.
	 */
	protected class ShopItemLineup extends ShopItemLineupBase
	{
		/**
		 * Every shop entry is offered to addItem; filtering happens in enableShopItem.
		 */
		protected void buildData(UserData ud, ShopData.Item[] shop)
		{
			for(int l = 0; l < shop.length; ++l) addItem(shop[l], false);
		}

		/**
		 * An item is listed only if it is non-null, not flag 10, in stock or of a kind without
		 * counts, wearable by a non-private style, not private and priced above zero. Kind 10
		 * items must also pass enableETCItem, fed with the destination's count stored under param
		 * 1000 + id (0 when no destination or no value).
		 */
		protected boolean enableShopItem(ShopData.Item si, UserData ud)
		{
			boolean ret = si != null
						&& si.flag != 10	// 非表示アイテムは外す
						&& (si.num > 0 || !UserItems.hasNumber(si.kind))
						&& existsWearable(si)
						&& !checkPrivately(si)
						&& si.getPrice() > 0	// 価格0円
						;
			if(ret && si.kind == 10){
				ETCItem etc = GameSetting.getSetting().getETCItem(si.id);
				Number num = null;
				UserItems dest = getDestUserItems();
				if(dest != null) num = (Number)dest.getParam(1000 + si.id);
				ret = enableETCItem(etc, (num != null ? num.intValue() : 0), getDestUserInfo(), dest);
			}
			return ret;
		}

		/**
		 * Returns false, so kind 10 items stay hidden unless a subclass overrides this.
		 */
		protected boolean enableETCItem(ETCItem etc, int count, UserInfo destinfo, UserItems destitems)
		{
			return false;
		}

		/**
		 * True as soon as any non-null, non-private style slot can wear the item's kind and id.
		 */
		protected boolean existsWearable(ShopData.Item si)
		{
			boolean ret = false;
			StyleData[] s = GameSetting.getSetting().style;
			for(int l = 0; l < s.length; ++l){
				if(s[l] != null && !s[l].isPrivately() && StyleData.isWearable(l, si.kind, si.id)){
					ret = true;
					break;
				}
			}
			return ret;
		}

		/**
		 * Private items are rejected, and each one is logged so misregistered entries show up.
		 */
		private boolean checkPrivately(ShopData.Item si)
		{
			boolean ret = si.isPrivately();
			if(ret){
				System.out.println("caution! registered privately item. category:" + si.category
									+ ", kind:" + si.kind + ", id:" + si.id);
			}
			return ret;
		}

		protected ItemDataBase[] createItemDataArray(int size)
		{
			return new ItemData[size];
		}

		protected ItemDataBase createItemData(int cat, int subcat, ShopData.Item si)
		{
			return new ItemData(cat, subcat, si);
		}

		/**
		 * Scans only category 12, subcategory 0, for entries that contain the given item as part
		 * of a pack; returns null rather than an empty array when none match.
		 */
		ItemDataBase[] searchPackItems(ShopData.Item si)
		{
			ArrayList found = new ArrayList();
			ItemDataBase[] items = getItems(12, 0);
			if(items != null){
				for(int l = 0; l < items.length; ++l){
					if(items[l].containsPack(si)) found.add(items[l]);
				}
			}
			return (found.size() > 0 ? (ItemDataBase[])found.toArray(new ItemDataBase[found.size()]) : null);
		}


		/**
		 * Lineup entry that also holds the amped item of its top item and a linked pack entry.
		 */
		protected class ItemData extends ItemDataBase
		{
			AmpedItem	ai;
			ItemDataBase	pack;

			ItemData(int cat, int subcat, ShopData.Item si)
			{
				super(cat, subcat, si);
				ai = GameSetting.getSetting().getAmpedItem(si.kind, si.id);
			}

			/**
			 * Only category 4 entries can group variations, and only with items of the same kind,
			 * money type and price; kinds other than 1 to 4 never match.
			 */
			boolean isVariation(ShopData.Item si)
			{
				boolean ret = false;
				if(catid == 4 && top.kind == si.kind
											&& top.getMoneyType() == si.getMoneyType()
											&& top.getPrice() == si.getPrice()){
					AmpedItem other = GameSetting.getSetting().getAmpedItem(si.kind, si.id);
					switch(si.kind){
						case 1 :
							ret = headVariation((StyleData.Head)ai, (StyleData.Head)other);
							break;
						case 2 :
							ret = faceVariation((StyleData.Face)ai, (StyleData.Face)other);
							break;
						case 3 :
							ret = bodyVariation((StyleData.Body)ai, (StyleData.Body)other);
							break;
						case 4 :
							ret = decoVariation((StyleData.Decoration)ai, (StyleData.Decoration)other);
							break;
					}
				}
				return ret;
			}

			/**
			 * Heads match when sex, style array and path are all equal.
			 */
			private boolean headVariation(StyleData.Head mine, StyleData.Head other)
			{
				if(mine.sex == other.sex
							&& eqarray(mine.style, other.style)
							&& mine.path.equals(other.path)) return true;
				return false;
			}

			/**
			 * Faces match by name with a trailing colour letter removed; when sex is 2 the colours
			 * must also be equal.
			 */
			private boolean faceVariation(StyleData.Face mine, StyleData.Face other)
			{
				String aname = facename(mine.name);
				if(mine.sex == other.sex
							&& (mine.sex != 2 || mine.color == other.color)
							&& aname != null && aname.equals(facename(other.name))) return true;
				return false;
			}

			/**
			 * Strips one trailing Y, W or B, so "MaskY" and "MaskB" both become "Mask"; null stays
			 * null.
			 */
			private String facename(String name)
			{
				if(name != null){
					int c = name.codePointAt(name.length()-1);
					if(c == 'Y' || c == 'W' || c == 'B') name = name.substring(0, name.length()-1);
				}
				return name;
			}

			private boolean bodyVariation(StyleData.Body mine, StyleData.Body other)
			{
				if(mine.sex == other.sex
							&& mine.color == other.color
							&& eqarray(mine.style, other.style)
							&& mine.path.equals(other.path)) return true;
				return false;
			}

			/**
			 * With both paths null, accessory parts are compared pairwise; otherwise paths must be
			 * equal and IDs must share the same tens group. A name match overrides any failed
			 * comparison.
			 */
			private boolean decoVariation(StyleData.Decoration mine, StyleData.Decoration other)
			{
				boolean ret = false;
				if(mine.sex == other.sex && eqarray(mine.style, other.style)){
					if(mine.path == null && other.path == null){
						if(mine.accsparts != null && other.accsparts != null &&
											mine.accsparts.length == other.accsparts.length){
							int l;
							for(l = 0; l < mine.accsparts.length; ++l){
								AccessoryData.Parts ap = mine.accsparts[l];
								AccessoryData.Parts bp = other.accsparts[l];
								// A part path matches when the other path ends with this path's
								// last segment from its final slash, e.g. "a/b/x.kwt" needs other
								// to end in "/x.kwt".
								if(ap.parts != bp.parts
											|| ap.visibleswitch != bp.visibleswitch
											|| ap.visiblemask != bp.visiblemask
											|| ap.bodyparts != bp.bodyparts
											|| ( ap.path == null && bp.path != null)
											|| ( ap.path != null && bp.path == null)
											|| ( ap.path != null && !bp.path.endsWith(ap.path.substring(ap.path.lastIndexOf('/'), ap.path.length())))
											) break;
							}
							// Reaching the end of the loop means no pair broke the match.
							ret = (l == mine.accsparts.length);
						}
					}else{
						// IDs are compared after integer division by 10, so 123 and 129 match but
						// 129 and 130 do not; a null path with a non-null other path fails.
						ret = (mine.path != null ? mine.path.equals(other.path) && mine.getID()/10 == other.getID()/10 : false);
					}
					if(!ret && mine.name.equals(other.name)) ret = true;
				}
				return ret;
			}

			/**
			 * Same reference, including both null, is equal; otherwise equal length and
			 * element-by-element equality are required.
			 */
			private boolean eqarray(int[] first, int[] second)
			{
				boolean ret = (first == second);
				if(!ret && first != null && second != null && first.length == second.length){
					int i;
					for(i = 0; i < first.length && first[i] == second[i]; ++i);
					ret = (i == first.length);
				}
				return ret;
			}

			/**
			 * After the base setup, links this entry to the first pack entry, in order of its
			 * items, whose state is 0, 3 or 4.
			 */
			protected void finish()
			{
				super.finish();

				pack = null;
				for(int l = 0; l < sa.length; ++l){
					ItemDataBase[] p = searchPackItems(sa[l]);
					if(p != null){
						for(int k = 0; k < p.length; ++k){
							switch(p[k].getState()){
								case 0 :
								case 3 :
								case 4 :
									pack = p[k];
							}
							// The switch has no break, so this check is what stops the search at
							// the first qualifying pack.
							if(pack != null) break;
						}
						if(pack != null) break;
					}
				}
			}

		}
	}


	/**
	 * Only stores the shopping data; user data arrives later through setUserData.
	 */
	protected ShopBuyPanelBase(String kwtname, ShoppingData s)
	{
		super(kwtname);

		shopping = s;

	}

	/**
	 * May return null; display code then falls back to the panel's own user items.
	 */
	public abstract UserItems getDestUserItems();
	public abstract UserInfo getDestUserInfo();


	public ShoppingData getShoppingData()
	{
		return shopping;
	}


	/**
	 * Loads the user's current skin from the editor cache and calls optimize on it when the
	 * reported size exceeds 24000. Load errors are only printed, and the cache is closed in every
	 * case.
	 */
	public void setUserData(UserData d)
	{
		super.setUserData(d);

		SkinEditorCache	cache = new SkinEditorCache(d.userid);
		try{
			int size = cache.getCurrentSkinSize();
			upskindata = cache.getCurrentSkin();	// スキンのロード
			if(upskindata != null){
				if(size > 24000){
					upskindata.optimize();	// 圧縮する
				}
			}
		}catch(Exception e){ e.printStackTrace(); }
		finally { cache.close(); }
	}


	/**
	 * The base lineup updates first, then the shopping data gets the new item array, then the
	 * free-layout tabs refresh.
	 */
	void updatedShopLineupData()
	{
		super.updatedShopLineupData();

		shopping.updatedShopLineupData(getShopItemArray());
		((ItemList)itemlist).updatedShopLineupData();
	}

	public void updateState()
	{
		((ItemList)itemlist).updateState();
	}


	/**
	 * State comes from the destination's items and the user's current rank index; checkcart is not
	 * read here.
	 */
	int getItemState(ShopData.Item i, boolean checkcart)
	{
		return i.getState(getDestUserItems(), ud.info.getRank(true).idx, null, false);
	}

	/**
	 * The list switch is framed by the "pageoff" and "pageon" methods, each awaited, so the old
	 * page is hidden before contents change.
	 */
	public void changeCategory(int cat, int sub, int p)
	{
		playSound(1019);
		performMethodAndWait("pageoff");
		synchronized(KWTManager.PAINT_LOCK){
			((ItemList)itemlist).setCategory(cat, sub, p);
		}
		performMethodAndWait("pageon");
		playSound(1036);
	}

	/**
	 * Finds the entry's position in its category and opens the page holding it: index 13 with 6
	 * tabs per page gives page 2. Another category goes through the animated changeCategory; the
	 * current one switches in place.
	 */
	void changeCategoryToItemVisible(ShopItemLineupBase.ItemDataBase i)
	{
		if(i == null) return;

		ItemList list = (ItemList)itemlist;
		ShopItemLineupBase.ItemDataBase[] items = lineup.getItems(i.catid, i.subid);
		int idx = -1;
		for(int l = 0; l < items.length; ++l){
			if(items[l] == i){
				idx = l;
				break;
			}
		}
		if(idx >= 0){
			int p = idx / list.getPageItemNum(i.catid);
			if(i.catid != list.selcat) changeCategory(i.catid, i.subid, p);
			else{
				synchronized(KWTManager.PAINT_LOCK){
					list.setCategory(i.catid, i.subid, p);
				}
			}
		}
	}


	/**
	 * Searches the selected category for the entry containing the item and returns the one before
	 * it, wrapping: found at 0 in 5 entries gives (-1 + 5) % 5 = 4.
	 */
	public ShopItemLineupBase.ItemDataBase getPrevItems(ShopData.Item si)
	{
		ShopItemLineupBase.ItemDataBase ret = null;
		if(si != null){
			ShopItemLineupBase.ItemDataBase[] i = lineup.getItems(itemlist.selcat, itemlist.selsub);
			if(i != null){
				for(int l = 0; l < i.length; ++l){
					if(i[l].containsItem(si)){
						l--;	// prev
						ret = i[(l + i.length) % i.length];	// 限りなくwrapする(途中IOOBEを起こさないことは担保される)
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the entry after the one containing the item, wrapping from the last back to index 0;
	 * null when nothing contains it.
	 */
	public ShopItemLineupBase.ItemDataBase getNextItems(ShopData.Item si)
	{
		ShopItemLineupBase.ItemDataBase ret = null;
		if(si != null){
			ShopItemLineupBase.ItemDataBase[] i = lineup.getItems(itemlist.selcat, itemlist.selsub);
			if(i != null){
				for(int l = 0; l < i.length; ++l){
					if(i[l].containsItem(si)){
						l++;	// next
						ret = i[l % i.length];
						break;
					}
				}
			}
		}
		return ret;
	}




	/**
	 * Item list bound to the "itemlist" container; the page object does the tab layout.
	 */
	protected abstract class ItemList extends ItemListBase
	{
		Container listcnt;
		PageBase page;

		ItemList()
		{
			super();
		}

		ItemList(Container c)
		{
			super(c);

			listcnt = (Container)findNamedComponent("itemlist", c);
			page = createPage(listcnt, c);
		}

		void updatedShopLineupData()
		{
			page.freelayout.updateShopItemTab();
		}

		protected abstract PageBase createPage(Container listcontainer, Container c);


		/**
		 * Opens the category on its first page.
		 */
		void setCategory(int cat, int sub)
		{
			setCategory(cat, sub, 0);
		}

		void setCategory(int cat, int sub, int p)
		{
			super.setCategory(cat, sub);

			page.setCategoryPage(selcat, selsub, p);
		}

		/**
		 * Last page set by setPage, reused by resetCategory to redraw the same page.
		 */
		int selpage;

		void resetCategory()
		{
			page.setCategoryPage(selcat, selsub, selpage);
		}

		void updateState()
		{
			page.updateState();
		}

		/**
		 * Items per page: 0 for free-layout categories 0 and 7, the small tab count for 4 and 11,
		 * the large tab count otherwise.
		 */
		int getPageItemNum(int cat)
		{
			int ret;
			switch(cat){
				case 0 :
				case 7 :
					ret = 0;
					break;
				case 4 :
				case 11 :
					ret = page.stab.length;
					break;
				default :
					ret = page.ltab.length;
			}
			return ret;
		}


		abstract class PageBase implements ActionListener
		{
			final int	TYPE_LARGETAB = 0;
			final int	TYPE_SMALLTAB = 1;
			final int	TYPE_FREELAYOUT = 2;

			Container ltcnt;
			Container stcnt;

			ItemListTabBase[] tab;

				ItemListTabBase[] ltab;
				ItemListTabBase[] stab;

			FreeLayoutBase freelayout;
			Figure listback;

			PageSelect2 pageselect;
			TextFigure pagenum;
			int pages;


			abstract ItemListTabBase createItemListTab();

			abstract FreeLayoutBase createFreeLayout(Container freecontainer);


			/**
			 * Collects up to 20 tab containers named "i0", "i1", ... under "items", stopping at
			 * the first missing name, then does the same with "si" names under "sitems". The
			 * shared buffer is copied into trimmed arrays after each pass.
			 */
			PageBase(Container c, Container fc)
			{
				pageselect = (PageSelect2)findNamedComponent("page", c);
				pageselect.addActionListener(this);
				pagenum = (TextFigure)findNamedFigure("pagenum", c);

				ItemListTabBase[] buf = new ItemListTabBase[20];
				int count = 0;
				ltcnt = (Container)findNamedComponent("items", c);
				for(count = 0; count < buf.length; ++count){
					Container t = (Container)findNamedComponent("i" + count, ltcnt);
					if(t == null) break;
					buf[count] = createItemListTab();
					buf[count].setContainer(t);
				}
				ltab = new ItemListTabBase[count];
				System.arraycopy(buf, 0, ltab, 0, count);

				stcnt = (Container)findNamedComponent("sitems", c);
				for(count = 0; count < buf.length; ++count){
					Container t = (Container)findNamedComponent("si" + count, stcnt);
					if(t == null) break;
					buf[count] = createItemListTab();
					buf[count].setContainer(t);
				}
				stab = new ItemListTabBase[count];
				System.arraycopy(buf, 0, stab, 0, count);


				freelayout = createFreeLayout((Container)findNamedComponent("freelayout", fc));

				listback = findNamedFigure("itemlistback", fc);

			}

			/**
			 * Categories 0 and 7 hide the list and load a free layout; others pick small or large
			 * tabs and show the matching container. Pages are rounded up: 13 items on 6 tabs give
			 * 3 pages.
			 */
			void setCategoryPage(int cat, int sub, int p)
			{
				boolean free = (cat == 0 || cat == 7);
				boolean small = (cat == 4 || cat == 11);
				freelayout.setVisible(free);
				listback.setVisible(!free);
				listcnt.setVisible(!free);

				if(free){
					tab = null;
					freelayout.setLayout(cat);
				}
				else{
					tab = (small ? stab : ltab);
					ltcnt.setVisible(!small);
					stcnt.setVisible(small);
					freelayout.clear();

					int n = lineup.getItemsNum(cat, sub);
					pages = (n + tab.length - 1) / tab.length;

					pageselect.setPageNum(pages);
					setPage(p);
				}
			}

			/**
			 * Clamps the page to the last one, then fills tabs with the slice starting at p times
			 * the tab count (page 2 of 6 tabs starts at item 12) and clears tabs past the slice.
			 */
			void setPage(int p)
			{
				if(p >= pages) p = pages-1;

				if(tab != null){
					ShopItemLineup.ItemData[] i = (ShopItemLineup.ItemData[])lineup.getItems(selcat, selsub, p * tab.length, tab.length);
					int n = (i != null ? i.length : 0);
					for(int l = 0; l < n; ++l){
						synchronized(KWTManager.PAINT_LOCK){
							tab[l].setItem(i[l]);
						}
					}
					for(int l = n; l < tab.length; ++l) tab[l].setItem(null);
				}

				setCurrentPage(p);
				selpage = p;
			}

			/**
			 * Shown page number is one-based: index 0 of 3 pages reads "1/3".
			 */
			void setCurrentPage(int p)
			{
				pagenum.setText(String.format("%d/%d", new Integer(p+1), new Integer(pages)));
				pageselect.setCurrentPage(p);
			}

			/**
			 * List pages refresh each tab; a free layout only refreshes its VIP point text.
			 */
			void updateState()
			{
				if(tab != null){
					for(int l = 0; l < tab.length; ++l){
						synchronized(KWTManager.PAINT_LOCK){
							tab[l].updateState();
						}
					}
				}else{
					freelayout.updateVipPoint();
				}
			}

			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if(src == pageselect) setPage(pageselect.getCurrentPage());
			}


			/**
			 * One listed tab: tracks the lineup entry, its last state and the item actually shown.
			 */
			class ItemListTabBase extends MouseAdaptor
			{
				ShopItemLineup.ItemData item;
				int state;
				ShopData.Item show;

				Container cnt;
				TextFigure name;
				ShopItemPreview preview;
				Container itemstate;
				Container itemflag;
				Figure gmback, gmicon, gmicong, rmback, rmicon, rmicong;
				TextFigure price;
				TextFigure num;
				TextFigure pack;
				Container packcnt;
				Container packicon;

				Container c_dayprice;	// 今ならお得！のプライスを表示するコンテナ

				/**
				 * Must be called before any other method, since every figure and container field
				 * is looked up here and listeners are attached.
				 */
				void setContainer(Container c)
				{
					cnt = c;
					name = (TextFigure)findNamedFigure("name", c);
					gmback = findNamedFigure("gmback", c);
					gmicon = findNamedFigure("gmicon", c);
					gmicong = findNamedFigure("gmicong", c);
					rmback = findNamedFigure("rmback", c);
					rmicon = findNamedFigure("rmicon", c);
					rmicong = findNamedFigure("rmicong", c);
					price = (TextFigure)findNamedFigure("price", c);
					num = (TextFigure)findNamedFigure("num", c);
					pack = (TextFigure)findNamedFigure("pack", c);
					preview = (ShopItemPreview)findNamedComponent("preview", c);
					itemstate = (Container)findNamedComponent("state", c);
					itemflag = (Container)findNamedComponent("flag", c);
					packcnt = (Container)findNamedComponent("itempack", c);
					packicon = (Container)findNamedComponent("packicon", c);
					packicon.addMouseListener(this);
					packicon.setHelpValue(GameSetting.getSetting().getLocalText("$shop.help.existitempack"));
					cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
					cnt.addMouseListener(this);

					// 「今ならお得」のダイアログをセット
					c_dayprice = (Container)findNamedComponent("c_dayprice", c);
				}

				void setVisible(boolean b)
				{
					cnt.setVisible(b);
				}


				/**
				 * If the shown item still has the same kind, id, count and usable days, only the
				 * state is refreshed; otherwise the whole tab is rebuilt.
				 */
				void updateState()
				{
					if(item != null){
						ShopData.Item si = item.getShowItem(getDestUserItems());
						if(show.kind == si.kind && show.id == si.id && show.num == si.num
								&& show.usableDays == si.usableDays){
							setState(item.getState());
						}else{
							setItem(item);
						}
					}
				}


				/**
				 * The state number selects the state frame. Pack display appears only for states
				 * 0, 3 and 4 with a linked pack; states 5 and 6 hide the price and show a rank
				 * icon, required rank for 5 and present rank for 6.
				 */
				void setState(int s)
				{
					state = s;
					itemstate.skipFrameTo(s);

					packcnt.setVisible(false);
					switch(s){
						case 0 :
						case 3 :
						case 4 :
							if(item != null && item.pack != null){
								packcnt.setVisible(true);
								packcnt.performMethod("start");
							}
							break;
						case 5 :
						case 6 :
							cnt.skipFrameTo(2.0F);	// price非表示
							Texture tex = null;
							if(show != null){
								int rank = (s == 5 ? show.reqrank : show.presentrank);
								tex = GameSetting.getSetting().getRank(rank).getSmallIconTex();
							}
							itemstate.setTexture("rank", tex);
							break;
					}
				}

				void setFlag(int f)
				{
					itemflag.skipFrameTo(f);
				}

				/**
				 * A null entry shows frame 3 and disables the tab; otherwise frame 0 with the
				 * shown item and the entry's first item as the base.
				 */
				void setItem(ShopItemLineup.ItemData i)
				{
					item = i;
					if(i == null){
						cnt.skipFrameTo(3.0F);
						cnt.setEnabled(false);
						setShowItem(null, null);
						setState(0);
					}else{
						cnt.skipFrameTo(0.0F);
						cnt.setEnabled(true);
						ShopData.Item basesi = item.getItem(0);	//大本の商品の取得
						setShowItem(i.getShowItem(getDestUserItems()),basesi);
						setState(i.getState());
					}
				}

				/**
				 * Fills name, price, preview, flag, count and pack labels. The destination items
				 * and info fall back to the panel's user data when null.
				 */
				private void setShowItem(ShopData.Item si,ShopData.Item basesi)
				{
					show = si;
					if(si == null){
						preview.setShopItem(null);
						setFlag(0);
						num.setText("");
						pack.setText("");

						setConcurrent(si, basesi);	// 今ならお得バナー設定
					}else{
						GameSetting set = GameSetting.getSetting();
						UserItems di = getDestUserItems();
						if(di == null) di = ud.items;

						boolean rm = (si.getMoneyType() == 1);
						setMoneyType(rm);

						// 値段の設定
						int p = -1;
						// Kind 10 items whose ETC function is 9 and whose money type is 0 use a
						// VIP-level price; every other item uses its plain price.
						if(!rm && si.kind == 10){
							ETCItem etc = set.getETCItem(si.id);
							if(etc.func == 9 && si.getMoneyType() == 0){
								p = si.getMedalGMPrice(di.getVIPLevel());	// メダルは優遇価格があって、それは値段の欄に出す
							}
						}
						if(p == -1) p = si.getPrice();
						name.setText(si.getName());
						name.reduceStrWidth();
						price.setText(RaldelinUtil.getScoreString(p));

						UserInfo ui = getDestUserInfo();
						if(ui == null) ui = ud.info;
						preview.setUserInfo(ui);
						preview.setShopItem(si);
						setFlag(si.flag);

						// Count text depends on the item: skin stock, equip slots, medal count,
						// practice NPC count, owned count for counted kinds, or a use limit for
						// kind 25.
						String ns = "";
						if(si.kind == 10){
							if(si.id == 4){
								ns = set.getLocalText("$shop.label.skinstock", new Integer(di.getSkinStock()));
							}else if(si.id == 48){
								ns = set.getLocalText("$shop.label.equipslot", new Integer(di.getEquipSlot()));
							}else if(si.id >= 13 && si.id <= 21){
								UserItems.Item medal = di.getItem(15, 1);	// もっぴーが持っているメダルの数をチェックする
								ns = set.getLocalText("$shop.label.num", new Short(medal == null ? 0 : medal.num));
							}else if(si.id == 145){
								ns = set.getLocalText("$shop.label.practicenpc", new Short(di.getPracticeNpc()));
							}
						}else if(UserItems.hasNumber(si.kind)){
							UserItems.Item uii = di.getItem(si.kind, si.id);
							ns = set.getLocalText("$shop.label.num", new Short(uii == null ? 0 : uii.num));
						}else if(si.kind == 25){
							// Practice data is read from the panel's own user items, not the
							// destination's.
							UserPracticeData upd = (UserPracticeData)ud.items.getParam(12);
							if(upd != null){
								int npcid = set.getNPCItem(si.id).npcid;
								int idx = upd.getNpcidIndex(npcid);
								if(idx == -1){
									ns = set.getLocalText("$training.limit.day", new Integer(0));
								}else{
									ns = upd.getUseLimitText(upd.getShopUseLimitTime(npcid));
								}
							}
							// Missing practice data or an unknown NPC falls back to the zero-day
							// limit text.
							if(ns.equals("")) {
								ns = set.getLocalText("$training.limit.day", new Integer(0));
							}
						}
						num.setText(ns);
						num.reduceStrWidth();

						String ps = "";
						// Pack text appears only for counted kinds sold more than one per
						// purchase.
						if(si.num > 1 && UserItems.hasNumber(si.kind)){
							ps = set.getLocalText("$shop.label.pack", new Short(si.num));
						}
						pack.setText(ps);

						setConcurrent(si, basesi);	// 今ならお得バナー設定
					}
				}

				/**
				 * For a concurrent item the clock frame marks limited or unlimited use, and a
				 * second price box may show an alternative offer from the base item's entries.
				 */
				private void setConcurrent(ShopData.Item si, ShopData.Item basesi){
					// 今ならお得のダイアログに切り替え
					if(si != null && si.isConcurrentItem()) {
						// 「今ならお得」かつ期間ものか制限なしか判別
						Container c_clock = (Container) findNamedComponent("c_clock", cnt);
						c_clock.skipFrameTo((si.usableDays >= 1) ? 1 : 0);

						ShopData.Item[] list=basesi.getItems();	//期間・数・金額が連結されている商品からアイテムを取得

						// 商品が
						// 今なら
						// お得の期間後も含めて
						// 1個だったら早期返答
						if(basesi.getPriceNum() <= 1){
							c_dayprice.setVisible(false);
							return;
						}

						// A limited selection picks the first unlimited entry; an unlimited
						// selection picks the shortest limited one. Usable days {0, 30, 7} with 0
						// selected picks 7.
						ShopData.Item _si=null;
						for(int i=0;i<list.length;i++){
							if(! si.equals(list[i])){
								if(si.usableDays != 0){		// 期間ものが選択されてる場合
									// 期間無制限を選択範囲にいれる
									if(list[i].usableDays == 0){
										_si=list[i];
										break;
									}
								}else{							// 期間なし選択の場合
									// 無制限以外で最も期間の短いものを選択範囲にいれる
									if(list[i].usableDays != 0){
										if(_si == null || _si.usableDays > list[i].usableDays){
											_si=list[i];
										}
									}
								}
							}
						}

						// _siの中身が入っている＝通常商品とお得商品の両立
						if(_si != null){
							Container c_clock2 = (Container) findNamedComponent("c_clock2", c_dayprice);
							c_clock2.skipFrameTo((_si.usableDays >= 1) ? 1 : 0);

							TextFigure p = (TextFigure)findNamedFigure("price", c_dayprice);
							p.setText(_si.getPrice()+"");
							p.reduceStrWidth();

							// Money type 1 uses frame 1 of the price box, every other type frame
							// 2.
							c_dayprice.skipFrameTo((_si.getMoneyType() == 1) ? 1 : 2);
							c_dayprice.setVisible(true);
						}else{
							c_dayprice.setVisible(false);
						}
					}else{
						c_dayprice.setVisible(false);
						Container c_clock = (Container) findNamedComponent("c_clock", cnt);
						c_clock.skipFrameTo(0.0F);
					}
				}

				/**
				 * Shows exactly one of the two money icon sets.
				 */
				private void setMoneyType(boolean rm)
				{
					gmback.setVisible(!rm);
					gmicon.setVisible(!rm);
					gmicong.setVisible(!rm);
					rmback.setVisible(rm);
					rmicon.setVisible(rm);
					rmicong.setVisible(rm);
				}


				/**
				 * Hovering the pack icon restarts its animation at "entered". Hovering the tab
				 * uses frame 1 except in states 5 and 6, which keep the price hidden.
				 */
				public void mouseEntered(MouseEvent e)
				{
					Object o = e.getSource();
					if(o == packicon){
						e.consume();
						if(packcnt.isVisible()){
							packcnt.cancelMethod();
							packcnt.performMethod("entered");
						}
					}else if(o == cnt){
						e.consume();
						if(state != 6 && state != 5){
							cnt.skipFrameTo(1.0F);
						}
						playSound(1002);
						preview.roll(true);
					}
				}

				public void mouseExited(MouseEvent e)
				{
					Object o = e.getSource();
					if(o == packicon){
						e.consume();
						if(packcnt.isVisible()) packcnt.performMethod("start");
					}else if(o == cnt){
						e.consume();
						if(state != 6 && state != 5){
							cnt.skipFrameTo(0.0F);
						}
						preview.roll(false);
					}
				}

				/**
				 * Awaits the "selected" animation before passing the linked pack to the hook.
				 */
				public void mousePressed(MouseEvent e)
				{
					Object o = e.getSource();
					if(o == packicon){
						e.consume();
						if(packcnt.isVisible()) packcnt.performMethodAndWait("selected");
						performedPack(item.pack);
					}
				}

				/**
				 * Empty hook for subclasses to react to a pack click.
				 */
				protected void performedPack(ShopItemLineupBase.ItemDataBase pack)
				{
				}


			}


			/**
			 * Free layout for categories 0 and 7, loaded from a layout file into the given
			 * container.
			 */
			abstract class FreeLayoutBase implements ActionListener
			{
				Container cnt;
				Container layoutcnt;
				int tabnum;
				String lafsuf = "";

				FreeLayoutBase(Container c)
				{
					cnt = c;
					cnt.addActionListener(this);

					// Look-and-feel sizes 1 and 2 load the "_xga" variant of each layout file.
					switch(LookAndFeel.getLAF().getSize()){
						case 1 :
						case 2 :
							lafsuf = "_xga";
							break;
					}
				}

				void setVisible(boolean b)
				{
					cnt.setVisible(b);
				}

				void clear()
				{
					layoutcnt = null;
					tabnum = 0;
					cnt.clear();
				}

				protected abstract String getLayoutName(int cat);
				/**
				 * Clears first, so a failed load leaves the layout empty. The file name is
				 * "panel/<name><suffix>.kwt".
				 */
				void setLayout(int cat)
				{
					clear();

					try{
						String cntname = String.format("panel/%s%s.kwt", getLayoutName(cat), lafsuf);
						KWTStruct srt = ((KWTStructHolder)GameSetting.getSetting().getLocalContent(cntname)).getKWTStruct();
						Container c = srt.createContainer(srt.getLibrary());

						UserInfo ui = getDestUserInfo();
						if(ui == null) ui = ud.info;

						// Only direct children that are ShopItemTab are set up and renamed
						// "fltab0", "fltab1", ...; tabnum counts them for later lookup.
						for(int i = 0; i < c.getComponentCount(); ++i){
							Component cmp = c.componentAt(i);
							if(cmp instanceof ShopItemTab){
								setupShopItemTab((ShopItemTab)cmp, ui);
								cmp.getEntry().setName("fltab" + tabnum);
								++tabnum;
							}
						}

						cnt.add(c);
						layoutcnt = c;
						updateVipPoint();
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				/**
				 * Param 54 is passed back through setParam with its current value. The tab gets
				 * the destination info and the loaded skin before updateTab draws it.
				 */
				protected void setupShopItemTab(ShopItemTab t, UserInfo ui)
				{
					t.setParam(54, t.getParam(54));	// defaultでセットされた物をセット
					t.setUserInfo(ui);
					t.setSkinData(upskindata);
					t.updateTab();
				}

				/**
				 * Finds tabs by the names given in setLayout; tabs that can no longer be found are
				 * skipped.
				 */
				void updateShopItemTab()
				{
					if(layoutcnt != null){
						for(int l = 0; l < tabnum; ++l){
							ShopItemTab t = (ShopItemTab)layoutcnt.findComponent("fltab" + l);
							if(t != null) t.updateTab();
						}
					}
				}

				/**
				 * VIP points come from the destination's items, or from the panel's own user items
				 * when there is none.
				 */
				public void updateVipPoint()
				{
					final UserItems di = getDestUserItems();
					if(di != null){
						cnt.setText("vippoint", GameSetting.getSetting().getLocalText("$shop.label.vippoint",
												new Integer(di.getVIPPoint())));
					}else cnt.setText("vippoint", GameSetting.getSetting().getLocalText("$shop.label.vippoint", new Integer(ud.items.getVIPPoint())));
				}

				protected abstract boolean isEnableTab(ShopItemTab tab);

				protected void performedShopItemTab(ShopData.Item[] sa, int idx)
				{
				}

				/**
				 * Clicks on enabled tabs are resolved to the lineup entry and the clicked item's
				 * index in it. A missing item, entry or index stops before the hook.
				 */
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					if(src instanceof ShopItemTab && isEnableTab((ShopItemTab)src)){
						ShopData.Item si = ((ShopItemTab)src).getShopItem();
						if(si == null) return;

						ShopItemLineupBase.ItemDataBase li = lineup.searchItem(si);
						if(li == null) return;
						int idx = li.indexOf(si);
						if(idx >= 0) performedShopItemTab(li.getItems(), idx);
					}
				}

			}

		}

	}



}
