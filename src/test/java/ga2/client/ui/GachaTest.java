package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.NoticeGachaPanel;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.stage.AmpedModel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.Component;

/**
 * Gacha 0 of conf/fluid.conf and conf/fs.conf (shop/gacha2), opened by a click on its machine in
 * the market (lounge 2): one play for 100 game money draws weapon 1 or the voice set on the server,
 * and the channel's gacha notice tells of the prize; gacha 1 takes the gacha ticket the shop sells
 * instead, and refuses a play without one, and gacha 3, with more than 20 prizes, plays as a mega
 * gacha. A prize of several items and a gacha's presents list their items.
 */
public class GachaTest extends LoungeTestBase {
	@Test
	public void aPlayDrawsAnItemForGameMoney() throws Exception {
		UserData ud = UserData.getTest("gachatester");
		ud.items.setGameMoney(1000);
		store(ud);
		final LoungeStagePanel lobby = enterLounge("gachatester", 2);

		final GachaDialog gacha = (GachaDialog)machine(0, GachaDialog.class);
		assertEquals("1,000", gacha.money.getText("price"));
		// the rank-1 prize that holds two items lists them (dlg/gachapluralitempopup)
		client.atRest(gacha);
		NPCServiceTest.clickIcon(gacha.prize[1], 7, 1);
		loop(new Until(){ public boolean done(){ return find(GachaPluralItemPopup.class) != null; } });
		final GachaPluralItemPopup plural = (GachaPluralItemPopup)find(GachaPluralItemPopup.class);
		assertEquals(2, plural.icon.getItemSize(false));
		closeOutside(plural);
		play(gacha.try1);
		assertEquals(900, client.getUserData().items.getGameMoney());
		assertEquals(1, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		// gacha 0 announces every prize: the channel's notice (notice_gacha) tells of it
		loop(new Until(){ public boolean done(){ return find(NoticeGachaPanel.class) != null
			&& ((RichTextFigure)Container.findNamedFigure("msg", (Container)find(NoticeGachaPanel.class))).getText().indexOf("gachatester got ") >= 0; } });
		press(gacha.exit);
		closed(gacha);

		// the shop sells the gacha ticket that gacha 1 takes: its ETC page's ticket, into the cart, bought
		click(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		click(panel.itemlist.category[6].cnt);
		final Container[] tickettab = new Container[1];
		loop(new Until(){ public boolean done(){
			for(ShopBuyPanelBase.ItemList.PageBase.ItemListTabBase it : ((ShopBuyPanelBase.ItemList)panel.itemlist).page.tab) {
				if(it.show != null && it.show.kind == 15 && it.show.id == 51) tickettab[0] = it.cnt;
			}
			return tickettab[0] != null;
		} });
		click(tickettab[0]);
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) != null; } });
		click(((ShopItemPopup)find(ShopItemPopup.class)).ok);
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) == null && panel.infopanel.buy.isEnabled(); } });
		click(panel.infopanel.buy);
		loop(new Until(){ public boolean done(){ return find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class) != null; } });
		click(((ShopBuyPanel.InfoPanel.CartPanel.BuyPopup)find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class)).ok);
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(15, 51) == 1; } });
		assertEquals(870, client.getUserData().items.getGameMoney());
		// the shop, which covers the market, is left
		click(panel.menu_close);
		loop(new Until(){ public boolean done(){ return !panel.isVisible(); } });

		// gacha 1 takes the ticket for one play
		final GachaDialog ticketgacha = (GachaDialog)machine(1, GachaDialog.class);
		assertEquals("1", ticketgacha.money.getText("price"));
		play(ticketgacha.try1);
		assertEquals(0, client.getUserData().items.hasItems(15, 51));
		assertEquals(870, client.getUserData().items.getGameMoney());
		assertEquals(2, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		// without a ticket a play is refused (dlg/smallinfo2), and a click on the refusal closes it
		press(ticketgacha.try1);
		loop(new Until(){ public boolean done(){ Component c = exact(client.getKWTManager().getRootContainer(), PopupWindow.class); return c != null && c.isVisible(); } });
		final Component refusal = exact(client.getKWTManager().getRootContainer(), PopupWindow.class);
		click(refusal);
		loop(new Until(){ public boolean done(){ return refusal.getParent() == null; } });
		assertEquals(2, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		press(ticketgacha.exit);
		closed(ticketgacha);

		// gacha 3 has more than 20 prizes, which makes it a mega gacha (shop/megagacha)
		final MegaGachaDialog mega = (MegaGachaDialog)machine(3, MegaGachaDialog.class);
		// its present's icon lists the presents every 10 plays give (dlg/chooseitempopup)
		click(Container.findNamedComponent("icon", (Container)Container.findNamedComponent("c_present", mega)));
		loop(new Until(){ public boolean done(){ return find(GachaDialogBase.GachaPresentItemPanel.class) != null; } });
		final GachaDialogBase.GachaPresentItemPanel presents = (GachaDialogBase.GachaPresentItemPanel)find(GachaDialogBase.GachaPresentItemPanel.class);
		assertEquals(2, presents.icon.getItemSize(false));
		closeOutside(presents);
		play(mega.try1);
		assertEquals(770, client.getUserData().items.getGameMoney());
		assertEquals(3, client.getUserData().items.hasItems(7, 1) + client.getUserData().items.hasItems(16, 0));
		press(mega.exit);
		closed(mega);
	}

	/** a click on gacha type's machine where the market's stage shows it, which opens the dialog cls */
	static Component machine(int type, final Class<?> cls) throws Exception {
		AmpedModel machine = null;
		for(int i = 0; i < client.getStageConnector().getStage().getModelNum(); i++) {
			AmpedModel m = client.getStageConnector().getStage().modelAt(i);
			if(("gacha"+type).equals(m.getParam("clickevent"))) machine = m;
		}
		NPCServiceTest.clickModel(machine);
		loop(new Until(){ public boolean done(){ return find(cls) != null; } });
		return find(cls);
	}

	/** the gacha's dialog has closed */
	static void closed(final Component dialog) throws Exception {
		loop(new Until(){ public boolean done(){ return dialog.getParent() == null; } });
	}

	/** a play button's click, yes to its confirmation, and the close of the prize's panel */
	static void play(Component button) throws Exception {
		press(button);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) != null; } });
		click(find((Container)find(TreasureGetPanel2.class), AmpedButton2.class));
		loop(new Until(){ public boolean done(){ return find(TreasureGetPanel2.class) == null; } });
	}

	/** a click on the gacha's button once it lights up (the server has told the gacha's state) */
	static void press(final Component button) throws Exception {
		loop(new Until(){ public boolean done(){ return button.isEnabled(); } });
		click(button);
	}

	/** a press outside the popup closes it, once it has come up */
	static void closeOutside(final Component popup) throws Exception {
		client.atRest(popup);
		client.click(2, 2);
		loop(new Until(){ public boolean done(){ return popup.getParent() == null; } });
	}
}
