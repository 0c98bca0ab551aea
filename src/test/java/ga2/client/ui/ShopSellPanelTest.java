package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.setting.FluidSetting;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * In lounge 0 the menu's sell button opens the shop's sell page; an owned item's row opens the
 * sell popup, whose OK sells it on the channel server for game money. The channel server is
 * started from server/server.conf on free ports with file databases in a temp folder.
 */
public class ShopSellPanelTest extends LoungeTestBase {
	@Test
	public void anOwnedItemIsSoldForGameMoney() throws Exception {
		// an existing player who owns three of weapon 1, which the shop buys back at 10 each
		UserData ud = UserData.getTest("shoptester");
		ud.items.addItem(new UserItems.Item((byte)7, 1, 3));
		store(ud);
		ShopData.Item si = new ShopData.Item();
		si.category = 3;
		si.kind = 7;
		si.id = 1;
		si.num = 1;
		si.gmprice = 100;
		si.sellprice = 10;
		ShopData shop = new ShopData();
		shop.item = new ShopData.Item[]{si};
		shop.finish();
		FluidSetting.getSetting().shop = shop;

		final LoungeStagePanel lobby = enterLounge("shoptester");

		// the lounge menu's sell button opens the sell page on its default tab (8), where nothing is sold
		final Container sellmenu = (Container)Container.findNamedComponent("sellmenu", lobby);
		final ActionEvent ae = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ae.setSource(sellmenu);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(ae); } });
		final ShopSellPanel panel = (ShopSellPanel)find(lobby, ShopSellPanel.class);
		assertNotNull(panel);
		Container rows = ((ShopSellPanel.ItemList)panel.itemlist).listpanel;
		assertEquals(0, rows.getComponentCount());
		// the weapon tab
		run(new Runnable(){ public void run(){ panel.changeCategory(3); } });
		assertEquals(1, rows.getComponentCount());
		final ShopSellPanel.ItemList.ItemListPanel.ListItem row = (ShopSellPanel.ItemList.ItemListPanel.ListItem)rows.componentAt(0);
		assertEquals(3, row.data.uii.num);

		// pressing the row opens the modal sell popup; two of three are sold
		final Thread pressrow = new Thread(){ public void run(){ row.processMouseEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } };
		pressrow.start();
		final Container root = client.getKWTManager().getRootContainer();
		final Class<?> pc = ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup.class;
		loop(new Until(){ public boolean done(){ return find(root, pc) != null; } });
		final ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup popup = (ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup)find(root, pc);
		assertEquals(1, popup.num.val);
		final ActionEvent inc = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		inc.setSource(popup.num.inc);
		final ActionEvent ok = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ok.setSource(popup.ok);
		run(new Runnable(){ public void run(){ popup.actionPerformed(inc); popup.actionPerformed(ok); } });
		loop(new Until(){ public boolean done(){ return !pressrow.isAlive(); } });

		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		// the 1000 of a new account's initial items, and 2 sold at 10
		assertEquals(1020, client.getUserData().items.getGameMoney());
		assertEquals(1, ((ShopSellPanel.ItemList.ItemListPanel.ListItem)rows.componentAt(0)).data.uii.num);
	}
}
