/*
 * Runs the gift shop, where items are bought for a friend rather than for oneself. The friend list
 * sets the recipient, whose items are fetched from the shopping data. Those items drive which
 * index a popup shows and which items are marked by rank. Item popups open without a cart and only
 * after a recipient is set. init rebuilds the friend list before the base initialisation runs.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.data.ShopData;
import ga2.data.ShoppingData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.ShopItemTab;
import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class ShopPresentPanel extends ShopBuyPanelBase {
	Container induction;
	PlayerList players;
	UserInfo destinfo;
	UserItems destitems;
	

	/**
	 * Lists the current friends and writes its status text into the outer panel's "to" figure.
	 */
	class PlayerList extends PlayerNameList {
		TextFigure labelDest;
		PlayerList() {
			labelDest = (TextFigure)findNamedFigure("to", ShopPresentPanel.this);
		}
		void update() {
			GetAmped2 ga21 = GetAmped2.getAmped2();
			if(ga21 == null) return;
			// The visible rect is saved before the list is cleared and restored afterwards, so a
			// rebuild keeps the scroll position.
			Rect2D r = getVisibleRect();
			removeAllPlayers();
			setMyUserInfo(ShopPresentPanel.this.ud.info);
			setUserRelations(ShopPresentPanel.this.ud.relations);
			UserInfo[] ui = ga21.getFriendList();
			for(int l  = 0; l < ui.length; l++)
				addPlayer(ui[l]);
			scrollRectToVisible(r);
			revalidate();
			// An empty friend list replaces the label with the no-friends text.
			if(ui.length == 0)
				setLabel(GameSetting.getSetting().getLocalText("$shop.label.nofriends"));
		}
		void setLabel(String label) {
			labelDest.setText(label);
			labelDest.reduceStrWidth();
		}
		protected boolean processMouseEvent(MouseEvent e) {
			switch(e.getID()) {
			case 501:
				{
					// Only a change of hit index does anything. A press on no row (index -1)
					// clears the selection and repaints but posts no action.
					int i = selectedIndexOf(e.getX(),e.getY());
					if(i != selected) {
						selected = i;
						if(i >= 0) {
							playSound(1003);
							postActionEvent("", e.getModifiers(), null);
						}
						repaint();
					}
				}
				break;
			case 506:
				repaint();
				break;
			}
			return super.processMouseEventSuper(e);
		}
		public KWTCursor getCursor() {
			return fingercurs;
		}
	}

	protected class PresentItemList extends ItemList {
		PresentItemList(Container c) {
			super(c);
		}
		protected Page createPage(Container lc, Container c) {
			return new Page(lc, c);
		}
		class Page extends PageBase {
			Page(Container c, Container fc) {
				super(c, fc);
			}
			@Override
			ItemListTab createItemListTab() {
				return new ItemListTab();
			}
			@Override
			FreeLayout createFreeLayout(Container c) {
				return new FreeLayout(c);
			}
			class ItemListTab extends PageBase.ItemListTabBase {
				@Override
				public void mousePressed(MouseEvent e) {
					super.mousePressed(e);
					if(e.isConsumed() || item == null) return;
					
					// Opens the detail popup only when modifier bit 0x80 is clear.
					if((e.getModifiers() & 0x80) == 0) {
						// The shown index is resolved against the recipient's items. A negative
						// index or a missing shop item stops here.
						int idx = item.showIndexOf(ShopPresentPanel.this.getDestUserItems());
						ShopData.Item si = item.getItem(idx);
						if(idx < 0 || si == null) return;
						ShopItemPopup p = ShopPresentPanel.this.createShopItemPopup(item.getItems(), idx, si.num, true, true);
						if(p != null) p.show2(ShopPresentPanel.this.getKWTManager());
					}
				}
				@Override
				protected void performedPack(ShopPanelBase.ShopItemLineupBase.ItemDataBase pack) {
					super.performedPack(pack);
					if(pack != null) {
						// A pack opens a popup at index 0 with a count of 0.
						ShopItemPopup p = ShopPresentPanel.this.createShopItemPopup(pack.getItems(), 0, 0, true, true);
						if(p != null) p.show2(ShopPresentPanel.this.getKWTManager());
					}
				}
			}
			class FreeLayout extends FreeLayoutBase {
				FreeLayout(Container c) {
					super(c);
				}
				@Override
				protected String getLayoutName(int cat) {
					return "presentshop_top";
				}
				@Override
				protected boolean isEnableTab(ShopItemTab t) {
					// Only tabs of shop type 1 are usable in the gift shop.
					if(t.getShopType() == 1) return true;
					return false;
				}
				@Override
				protected void performedShopItemTab(ShopData.Item[] sa, int idx) {
					ShopItemPopup p = ShopPresentPanel.this.createShopItemPopup(sa, idx, sa[idx].num, true, false);
					if(p != null) p.show2(ShopPresentPanel.this.getKWTManager());
				}
			}
		}
	}
	public ShopPresentPanel(ShoppingData s) {
		super("kwtdocs/shoppresent2.kwt", s);
		induction = (Container)findNamedComponent("induction", this);
		players = new PlayerList();
		players.addActionListener(this);
		((ScrollPane)findNamedComponent("playerlist", this)).setContent(players);
	}
	public void init() {
		players.update();
		super.init();
		
	}
	public UserItems getDestUserItems() { return destitems; }
	public UserInfo getDestUserInfo() { return destinfo; }

	int getItemState(ShopData.Item i, boolean checkcart) {
		int ret = super.getItemState(i, checkcart);
		// A base state of 0 becomes 6 when the item's present rank exceeds the recipient's rank
		// index. For example, presentrank 5 against index 3 gives 6. Without a recipient, the base
		// state is kept.
		if(ret == 0 && destinfo != null && i.presentrank > destinfo.getRank(true).idx)
			ret = 6;
		return ret;
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == players) {
			UserInfo sui = players.getSelectedUserInfo();
			// A null pick or a repeat of the current recipient is ignored.
			if(sui == null || (destinfo != null && sui.useridhash == destinfo.useridhash)) return;
			UserItems items = shopping.getUserItems(sui.useridhash);
			if(items != null) {
				destinfo = sui;
				destitems = items;
				// The label and item list are updated under the paint lock, so a repaint cannot
				// run between the two updates.
				synchronized(KWTManager.PAINT_LOCK) {
					players.setLabel(GameSetting.getSetting().getLocalText("$shop.label.dest", destinfo.name));
					updateItemList();
				}
				// Nulling induction after hiding it means this happens only on the first
				// successful pick.
				if(induction != null) {
					induction.disappear();
					induction = null;
				}
			} else {
				// With no items known for that user, the list selection reverts to the current
				// recipient, or to 0 if there is none.
				players.setSelectedByUID((destinfo != null) ? destinfo.useridhash : 0);
			}
		} else {
			super.actionPerformed(e);
		}
	}
	protected ShopData.Item[] createShopItemArray() {
		ShopData.Item[] list = GameSetting.getSetting().shoplineup.getPresentShopItemList();
		// Falls back to i0 when the lineup returns null.
		return (list != null) ? list : i0;
	}
	protected boolean closekey(int code) {
		// Key code 116 also closes this panel, in addition to the base panel's close keys.
		if(code == 116) return true;
		if(super.closekey(code)) return true;
		return false;
	}
	protected PresentItemList createItemList(Container c) {
		return new PresentItemList(c);
	}
	protected ShopItemPopup createShopItemPopup(ShopData.Item[] sa, int idx, int num, boolean list, boolean _switch) {		
		// Returns null until both recipient info and items are set; every caller checks for null
		// before calling show2.
		if(destinfo != null && destitems != null) {
			ShopItemPopup p = new ShopItemPopup.Builder(sa, idx, num)
				.list(list)
				.nocart(true)
				.build();
			if(p != null) p.setShopPanel(this, true, _switch);
			return p;
		}
		return null;
	}
	protected ShopItemLineup createShopItemLineup() {
		return new ShopBuyPanelBase.ShopItemLineup();
	}
}
