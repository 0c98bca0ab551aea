package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The shop's ETC page of conf/fluid.conf: the voice set's popup (shop/popup_voice) puts it in the
 * cart, and buying the cart with the coupon quest 0 gives (NPC 103's talk; dlg/shopcouponselect)
 * takes 30% off;
 * the stall ticket's popup (shop/popup_basic2) buys it at once, with another coupon also for 30%
 * off; the weapon popup's action button opens the action preview (shop/popup_action_preview2),
 * which plays the weapon's preview tech.
 */
public class ShopExtrasTest extends LoungeTestBase {
	@Test
	public void aVoiceSetWithACouponAndATicket() throws Exception {
		UserData ud = UserData.getTest("extratester");
		ud.items.setGameMoney(1000);
		// the two medals quest 0 asks for, and a coupon
		ud.items.addItem(new UserItems.Item((byte)15, 1, 2));
		ud.items.addItem(new UserItems.Item((byte)15, 91, 1));
		store(ud);
		final LoungeStagePanel lobby = enterLounge("extratester");

		// the quest giver's first talk takes quest 0, the next gives its reward: 200 game money, a
		// medal and the coupon
		final Until ended = new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } };
		loop(new Until(){ public boolean done(){ return NPCServiceTest.npc(103) != null; } });
		NPCServiceTest.clickModel(NPCServiceTest.npc(103));
		loop(new Until(){ public boolean done(){ return client.getUserData().quest.getChallenging(0) != null; } });
		loop(ended);
		TreasureGetPanel2 reward = (TreasureGetPanel2)NPCServiceTest.talk(103, TreasureGetPanel2.class);
		click(find(reward, AmpedButton2.class));
		loop(ended);
		assertEquals(2, client.getUserData().items.hasItems(15, 91));
		assertEquals(1200, client.getUserData().items.getGameMoney());

		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		click(buymenu);
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		click(panel.itemlist.category[6].cnt);

		// the voice set's tab opens the voice popup; its OK puts it in the cart
		final ShopItemPopup voice = popup(tab(panel, 16, 0));
		assertNotNull(Container.findNamedComponent("sample", voice));
		click(voice.ok);
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) == null; } });
		assertEquals(1, panel.getShoppingData().getCartItemsNum());

		// buying the cart asks for a coupon; coupon 91 takes 30% off the 50
		click(panel.infopanel.buy);
		loop(new Until(){ public boolean done(){ return find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class) != null; } });
		click(((ShopBuyPanel.InfoPanel.CartPanel.BuyPopup)find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class)).ok);
		loop(new Until(){ public boolean done(){ return find(ShopCouponSelectPanel.class) != null; } });
		final ShopCouponSelectPanel coupons = (ShopCouponSelectPanel)find(ShopCouponSelectPanel.class);
		client.atRest(coupons);
		NPCServiceTest.clickIcon(coupons.selecticon, 15, 91);
		assertEquals("35", coupons.gm.getText());
		click(coupons.ok);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(16, 0) == 1 && find(ShopBuyPanel.InfoPanel.CartPanel.BuyPopup.class) == null; } });
		assertEquals(1, client.getUserData().items.hasItems(15, 91));
		assertEquals(1165, client.getUserData().items.getGameMoney());

		// the ticket's tab opens the basic popup, whose OK asks for a coupon and buys it at once,
		// with the other coupon for 14 of the 20
		click(popup(tab(panel, 10, 14)).ok);
		loop(new Until(){ public boolean done(){ return find(ShopCouponSelectPanel.class) != null; } });
		final ShopCouponSelectPanel coupon = (ShopCouponSelectPanel)find(ShopCouponSelectPanel.class);
		client.atRest(coupon);
		NPCServiceTest.clickIcon(coupon.selecticon, 15, 91);
		assertEquals("14", coupon.gm.getText());
		click(coupon.ok);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(15, 23) == 1 && find(ShopItemPopup.class) == null; } });
		assertEquals(0, client.getUserData().items.hasItems(15, 91));
		assertEquals(1151, client.getUserData().items.getGameMoney());

		// the weapon popup's action button opens the action preview (shop/popup_action_preview2)
		click(panel.itemlist.category[3].cnt);
		final ShopItemPopup weapon = popup(tab(panel, 7, 1));
		final Container actions = (Container)Container.findNamedComponent("tech_preview", weapon);
		assertTrue(actions.isVisible());
		click(actions);
		loop(new Until(){ public boolean done(){ return find(ShopActPreviewPopup.class) != null; } });
		final ShopActPreviewPopup ap = (ShopActPreviewPopup)find(ShopActPreviewPopup.class);
		assertTrue(ap.button[0].isVisible());
		assertFalse(ap.button[1].isVisible());
		click(ap.button[0]);
		assertTrue(ap.previewing);
		// a press beside a popup closes it
		client.click(2, 2);
		loop(new Until(){ public boolean done(){ return find(ShopActPreviewPopup.class) == null; } });
		client.click(2, 2);
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) == null; } });
	}

	/** the item popup a click on the tab opens */
	static ShopItemPopup popup(Container tab) throws Exception {
		click(tab);
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) != null; } });
		return (ShopItemPopup)find(ShopItemPopup.class);
	}
}
