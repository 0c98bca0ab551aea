package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.NoticeGachaPanel;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.MouseEvent;

/**
 * Gacha 0 of conf/fluid.conf and conf/fs.conf (shop/gacha2), opened as a gacha machine's click
 * opens it: one play for 100 game money draws weapon 1 or the voice set on the server, and the
 * channel's gacha notice tells of the prize; gacha 1
 * takes the gacha ticket the shop sells instead, and gacha 3, with more than 20 prizes, plays as
 * a mega gacha. A prize of several items and a gacha's presents list their items.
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
		// the rank-1 prize that holds two items lists them (dlg/gachapluralitempopup)
		gacha.prize[1].setSelected(new UserItems.Item((byte)7, 1));
		final MouseEvent pick = new MouseEvent(501, 0, 0, 0, 1, false, 0);
		pick.setSource(gacha.prize[1]);
		Thread list = open(new Runnable(){ public void run(){ gacha.processMouseEvent(pick); } }, GachaPluralItemPopup.class);
		final GachaPluralItemPopup plural = (GachaPluralItemPopup)find(GachaPluralItemPopup.class);
		assertEquals(2, plural.icon.getItemSize(false));
		run(new Runnable(){ public void run(){ plural.end(); } });
		join(list);
		Thread play = new Thread(){ public void run(){ gacha.actionPerformed(action(gacha.try1)); } };
		play.start();
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		assertEquals(900, client.getUserData().items.getGameMoney());
		assertEquals(1, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		final TreasureGetPanel2 got = (TreasureGetPanel2)find(TreasureGetPanel2.class);
		run(new Runnable(){ public void run(){ ((Window)got.getParent()).end(); } });
		join(play);
		// gacha 0 announces every prize: the channel's notice (notice_gacha) tells of it
		loop(new Until(){ public boolean done(){ return find(NoticeGachaPanel.class) != null
			&& ((RichTextFigure)Container.findNamedFigure("msg", (Container)find(NoticeGachaPanel.class))).getText().indexOf("gachatester got ") >= 0; } });
		run(new Runnable(){ public void run(){ gacha.actionPerformed(action(gacha.exit)); } });
		join(t);

		// the shop sells the gacha ticket that gacha 1 takes
		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(action(buymenu)); } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		run(new Runnable(){ public void run(){ panel.changeCategory(6); } });
		final Container tickettab = tab(panel, 15, 51);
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

		// gacha 3 has more than 20 prizes, which makes it a mega gacha (shop/megagacha)
		t = open(new Runnable(){ public void run(){ lobby.showGachaDialog(3, 0, 3); } }, MegaGachaDialog.class);
		final MegaGachaDialog mega = (MegaGachaDialog)find(MegaGachaDialog.class);
		// its present's icon lists the presents every 10 plays give (dlg/chooseitempopup)
		final MouseEvent present = new MouseEvent(501, 0, 0, 0, 1, false, 0);
		present.setSource(Container.findNamedComponent("icon", (Container)Container.findNamedComponent("c_present", mega)));
		list = open(new Runnable(){ public void run(){ mega.processMouseEvent(present); } }, GachaDialogBase.GachaPresentItemPanel.class);
		final GachaDialogBase.GachaPresentItemPanel presents = (GachaDialogBase.GachaPresentItemPanel)find(GachaDialogBase.GachaPresentItemPanel.class);
		assertEquals(2, presents.icon.getItemSize(false));
		run(new Runnable(){ public void run(){ presents.end(); } });
		join(list);
		play = new Thread(){ public void run(){ mega.actionPerformed(action(mega.try1)); } };
		play.start();
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		assertEquals(770, client.getUserData().items.getGameMoney());
		assertEquals(3, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		final TreasureGetPanel2 got3 = (TreasureGetPanel2)find(TreasureGetPanel2.class);
		run(new Runnable(){ public void run(){ ((Window)got3.getParent()).end(); } });
		join(play);
		run(new Runnable(){ public void run(){ mega.actionPerformed(action(mega.exit)); } });
		join(t);
	}
}
