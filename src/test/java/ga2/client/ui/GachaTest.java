package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.Window;
import raldelin.kwt.event.MouseEvent;

/**
 * Gacha 0 of conf/fluid.conf and conf/fs.conf (shop/gacha2), opened as a gacha machine's click
 * opens it: one play for 100 game money draws weapon 1 or the voice set on the server; gacha 1
 * takes the gacha ticket the shop sells instead.
 */
public class GachaTest extends LoungeTestBase {
	@Test
	public void aPlayDrawsAnItemForGameMoney() throws Exception {
		UserData ud = UserData.getTest("gachatester");
		ud.items.setGameMoney(1000);
		store(ud);
		final LoungeStagePanel lobby = enterLounge("gachatester");

		Thread t = open(new Runnable(){ public void run(){ lobby.showGachaDialog(0, 0, 0); } }, GachaDialog.class);
		final GachaDialog gacha = (GachaDialog)find(GachaDialog.class);
		assertEquals("1,000", gacha.money.getText("price"));
		Thread play = new Thread(){ public void run(){ gacha.actionPerformed(action(gacha.try1)); } };
		play.start();
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		assertEquals(900, client.getUserData().items.getGameMoney());
		assertEquals(1, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		final TreasureGetPanel2 got = (TreasureGetPanel2)find(TreasureGetPanel2.class);
		run(new Runnable(){ public void run(){ ((Window)got.getParent()).end(); } });
		join(play);
		run(new Runnable(){ public void run(){ gacha.actionPerformed(action(gacha.exit)); } });
		join(t);

		// the shop sells the gacha ticket that gacha 1 takes
		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(action(buymenu)); } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		run(new Runnable(){ public void run(){ panel.changeCategory(6); } });
		final Container tickettab = (Container)Container.findNamedComponent("i3", panel);
		t = open(new Runnable(){ public void run(){ tickettab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, ShopItemPopup.class);
		final ShopItemPopup ticket = (ShopItemPopup)find(ShopItemPopup.class);
		run(new Runnable(){ public void run(){ ticket.actionPerformed(action(ticket.ok)); } });
		join(t);
		t = open(new Runnable(){ public void run(){ panel.infopanel.actionPerformed(action(panel.infopanel.buy)); } }, ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class);
		final ShopBuyPanel.InfoPanel.CartPanel.BuyPopup bp = (ShopBuyPanel.InfoPanel.CartPanel.BuyPopup)find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class);
		run(new Runnable(){ public void run(){ bp.actionPerformed(action(bp.ok)); } });
		join(t);
		assertEquals(1, client.getUserData().items.hasItems(15, 51));
		assertEquals(870, client.getUserData().items.getGameMoney());

		// gacha 1 takes the ticket for one play
		t = open(new Runnable(){ public void run(){ lobby.showGachaDialog(1, 0, 1); } }, GachaDialog.class);
		final GachaDialog ticketgacha = (GachaDialog)find(GachaDialog.class);
		assertEquals("1", ticketgacha.money.getText("price"));
		play = new Thread(){ public void run(){ ticketgacha.actionPerformed(action(ticketgacha.try1)); } };
		play.start();
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		assertEquals(0, client.getUserData().items.hasItems(15, 51));
		assertEquals(870, client.getUserData().items.getGameMoney());
		assertEquals(2, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		final TreasureGetPanel2 got2 = (TreasureGetPanel2)find(TreasureGetPanel2.class);
		run(new Runnable(){ public void run(){ ((Window)got2.getParent()).end(); } });
		join(play);
		run(new Runnable(){ public void run(){ ticketgacha.actionPerformed(action(ticketgacha.exit)); } });
		join(t);
	}
}
