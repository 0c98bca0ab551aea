package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In lounge 0 the menu's sell button opens the shop's sell page; on the weapon tab the row of an
 * owned item takes a click and opens the sell popup, whose OK sells it on the channel server for
 * the game money conf/fluid.conf and conf/fs.conf give back (10 for weapon 1).
 */
public class ShopSellPanelTest extends LoungeTestBase {
	@Test
	public void anOwnedItemIsSoldByClicks() throws Exception {
		// an existing player who owns three of weapon 1
		UserData ud = UserData.getTest("shoptester");
		ud.items.addItem(new UserItems.Item((byte)7, 1, 3));
		store(ud);
		final LoungeStagePanel lobby = enterLounge("shoptester");
		int gm = client.getUserData().items.getGameMoney();

		press(Container.findNamedComponent("sellmenu", lobby), new Until(){ public boolean done(){ return find(ShopSellPanel.class) != null; } });
		ShopSellPanel panel = (ShopSellPanel)find(ShopSellPanel.class);
		// the weapon tab
		final Container rows = ((ShopSellPanel.ItemList)panel.itemlist).listpanel;
		press(Container.findNamedComponent("c3", panel), new Until(){ public boolean done(){ return rows.getComponentCount() == 1; } });

		final Class<?> pc = ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup.class;
		press(rows.componentAt(0), new Until(){ public boolean done(){ return find(pc) != null; } });
		ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup popup = (ShopSellPanel.ItemList.ItemListPanel.ListItem.Popup)find(pc);
		press(popup.ok, new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == 2; } });

		UserItems items = server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().items;
		assertEquals(2, items.hasItems(7, 1));
		assertEquals(gm+10, items.getGameMoney());
		assertEquals(gm+10, client.getUserData().items.getGameMoney());
	}

	/** clicks c once it stands still, until what the click does shows (a help balloon takes the first clicks) */
	static void press(Component c, Until shown) throws Exception {
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!shown.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// a press that closed c waits for its answer; a panel still sliding into place would
			// take the click to what lies under it
			if(c.getKWTManager() != null) {
				client.atRest(c);
				client.click(c);
			}
			for(int i = 0; i < 20 && !shown.done(); i++) { client.step(); Thread.sleep(10); }
		}
	}
}
