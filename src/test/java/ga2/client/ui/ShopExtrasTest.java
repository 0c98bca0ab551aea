package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.MouseEvent;

/**
 * The shop's ETC page of conf/fluid.conf: the voice set's popup (shop/popup_voice) puts it in the
 * cart, and buying the cart with the coupon the player holds (dlg/shopcouponselect) takes 30% off;
 * the stall ticket's popup (shop/popup_basic2) buys it at once; the weapon popup's action button
 * opens the action preview (shop/popup_action_preview2), which plays the weapon's preview tech.
 */
public class ShopExtrasTest extends LoungeTestBase {
	@Test
	public void aVoiceSetWithACouponAndATicket() throws Exception {
		UserData ud = UserData.getTest("extratester");
		ud.items.setGameMoney(1000);
		ud.items.addItem(new UserItems.Item((byte)15, 91, 1));
		store(ud);
		final LoungeStagePanel lobby = enterLounge("extratester");

		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(action(buymenu)); } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		run(new Runnable(){ public void run(){ panel.changeCategory(6); } });

		// the voice set's tab opens the voice popup; its OK puts it in the cart
		final Container voicetab = tab(panel, 16, 0);
		Thread t = open(new Runnable(){ public void run(){ voicetab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, ShopItemPopup.class);
		final ShopItemPopup voice = (ShopItemPopup)find(ShopItemPopup.class);
		assertNotNull(Container.findNamedComponent("sample", voice));
		run(new Runnable(){ public void run(){ voice.actionPerformed(action(voice.ok)); } });
		join(t);
		assertEquals(1, panel.getShoppingData().getCartItemsNum());

		// buying the cart asks for a coupon; coupon 91 takes 30% off the 50
		t = open(new Runnable(){ public void run(){ panel.infopanel.actionPerformed(action(panel.infopanel.buy)); } }, ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class);
		final ShopBuyPanel.InfoPanel.CartPanel.BuyPopup bp = (ShopBuyPanel.InfoPanel.CartPanel.BuyPopup)find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class);
		Thread buy = open(new Runnable(){ public void run(){ bp.actionPerformed(action(bp.ok)); } }, ShopCouponSelectPanel.class);
		final ShopCouponSelectPanel coupons = (ShopCouponSelectPanel)find(ShopCouponSelectPanel.class);
		coupons.selecticon.setSelected(new UserItems.Item((byte)15, 91));
		final MouseEvent pick = new MouseEvent(501, 0, 0, 0, 1, false, 0);
		pick.setSource(coupons.selecticon);
		run(new Runnable(){ public void run(){ coupons.mousePressed(pick); } });
		assertEquals("35", coupons.gm.getText());
		Thread ok = new Thread(){ public void run(){ coupons.actionPerformed(action(coupons.ok)); } };
		ok.start();
		answer(AmpedPopupWindow.class, "yes");
		join(ok);
		join(buy);
		join(t);
		assertEquals(1, client.getUserData().items.hasItems(16, 0));
		assertEquals(0, client.getUserData().items.hasItems(15, 91));
		assertEquals(965, client.getUserData().items.getGameMoney());

		// the ticket's tab opens the basic popup, whose OK buys it for 20 (no coupon left to ask for)
		final Container tickettab = tab(panel, 10, 14);
		t = open(new Runnable(){ public void run(){ tickettab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, ShopItemPopup.class);
		final ShopItemPopup ticket = (ShopItemPopup)find(ShopItemPopup.class);
		run(new Runnable(){ public void run(){ ticket.actionPerformed(action(ticket.ok)); } });
		join(t);
		assertEquals(1, client.getUserData().items.hasItems(15, 23));
		assertEquals(945, client.getUserData().items.getGameMoney());

		// the weapon popup's action button opens the action preview (shop/popup_action_preview2)
		run(new Runnable(){ public void run(){ panel.changeCategory(3); } });
		final Container weapontab = tab(panel, 7, 1);
		t = open(new Runnable(){ public void run(){ weapontab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, ShopItemPopup.class);
		final ShopItemPopup weapon = (ShopItemPopup)find(ShopItemPopup.class);
		final Container actions = (Container)Container.findNamedComponent("tech_preview", weapon);
		assertTrue(actions.isVisible());
		Thread preview = open(new Runnable(){ public void run(){ weapon.actionPerformed(action(actions)); } }, ShopActPreviewPopup.class);
		final ShopActPreviewPopup ap = (ShopActPreviewPopup)find(ShopActPreviewPopup.class);
		assertTrue(ap.button[0].isVisible());
		assertFalse(ap.button[1].isVisible());
		run(new Runnable(){ public void run(){ ap.actionPerformed(action(ap.button[0])); } });
		assertTrue(ap.previewing);
		run(new Runnable(){ public void run(){ ap.end(); } });
		join(preview);
		run(new Runnable(){ public void run(){ weapon.end(); } });
		join(t);
	}
}
