package ga2.client.ui;

import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The shop's own tabs switch its page: in lounge 0 the menu's buy button opens the buy page, whose
 * Sell tab opens the sell page, whose Buy tab opens the buy page again.
 */
public class ShopTabsTest extends LoungeTestBase {
	@Test
	public void buyAndSellSwitchThePageByClicks() throws Exception {
		final LoungeStagePanel lobby = enterLounge("shoptabtester");
		click(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });

		click(Container.findNamedComponent("menu_sell", (Container)find(lobby, ShopBuyPanel.class)));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopSellPanel.class) != null && find(lobby, ShopBuyPanel.class) == null; } });

		click(Container.findNamedComponent("menu_buy", (Container)find(lobby, ShopSellPanel.class)));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null && find(lobby, ShopSellPanel.class) == null; } });
	}
}
