package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.setting.FluidSetting;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * In lounge 0 the menu's buy button opens the shop's buy page with the shop conf/fluid.conf and
 * conf/fs.conf ship; the weapon's tab opens its popup, whose OK puts it in the cart, and the cart's
 * buy button and the confirm popup's OK buy it on the channel server for game money. The channel
 * server is started from server/server.conf on free ports with file databases in a temp folder.
 */
public class ShopBuyPanelTest extends LoungeTestBase {
	@Test
	public void aShopItemIsBoughtForGameMoney() throws Exception {
		// an existing player with 500 game money; the shipped shop sells weapon 1 for 100
		UserData ud = UserData.getTest("buytester");
		ud.items.setGameMoney(500);
		store(ud);
		assertEquals(100, FluidSetting.getSetting().shop.item[0].gmprice);

		final LoungeStagePanel lobby = enterLounge("buytester");

		// the lounge menu's buy button opens the buy page; the weapon tab shows the one item
		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		click(buymenu);
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		assertNotNull(panel);
		click(panel.itemlist.category[3].cnt);
		final Container tab = (Container)Container.findNamedComponent("i0", panel);
		assertTrue(tab.isVisible());

		// pressing the tab opens the weapon's modal popup; its OK puts one in the cart
		final Container root = client.getKWTManager().getRootContainer();
		click(tab);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) != null; } });
		final ShopItemPopup popup = (ShopItemPopup)find(root, ShopItemPopup.class);
		click(popup.ok);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) == null; } });
		assertEquals(1, panel.getShoppingData().getCartItemsNum());

		// the cart's buy button opens the confirm popup, whose OK buys on the server
		click(panel.infopanel.buy);
		loop(new Until(){ public boolean done(){ return find(root, ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class) != null; } });
		final ShopBuyPanel.InfoPanel.CartPanel.BuyPopup bp = (ShopBuyPanel.InfoPanel.CartPanel.BuyPopup)find(root, ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class);
		click(bp.ok);
		loop(new Until(){ public boolean done(){ return find(root, ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class) == null && client.getUserData().items.hasItems(7, 1) == 1; } });

		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		assertEquals(400, client.getUserData().items.getGameMoney());
		assertEquals(0, panel.getShoppingData().getCartItemsNum());
	}
}
