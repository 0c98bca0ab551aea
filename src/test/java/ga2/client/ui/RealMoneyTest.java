package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;

/**
 * The market's (lounge 2) charge menu opens the top-up screen (dlg/rmchargecheck2), which checks
 * the charge when the window comes back; the file user database stands in for the billing host
 * and reports no charge, so no result dialog opens and the balance stays 0. The skin slot, priced
 * in real money, is then refused.
 */
public class RealMoneyTest extends LoungeTestBase {
	@Test
	public void nothingIsPaidAndARealMoneyItemIsRefused() throws Exception {
		UserData ud = UserData.getTest("rmtester");
		ud.talkflags.setFlag(11, true);
		store(ud);
		final LoungeStagePanel lobby = enterLounge("rmtester", 2);

		// the market's charge menu opens the top-up screen
		final Container chargemenu = (Container)Container.findNamedComponent("rmchargemenu", lobby);
		assertTrue(chargemenu.isVisible());
		click(chargemenu);
		loop(new Until(){ public boolean done(){ return find(LoungeStagePanel.RMChargeProc.class) != null; } });
		final LoungeStagePanel.RMChargeProc proc = (LoungeStagePanel.RMChargeProc)find(LoungeStagePanel.RMChargeProc.class);
		// back from the web page, the window is activated again and the charge is asked for
		run(new Runnable(){ public void run(){ proc.performApplicationEvent(new ApplicationEvent(ApplicationEvent.ACTIVATED)); } });
		Thread.sleep(500);
		loop(new Until(){ public boolean done(){ return !RMChargeDialog.isChecking(); } });
		assertNull(find(RMChargeDialog.class));
		assertEquals(0, client.getUserData().items.getRealMoney());
		click(Container.findNamedComponent("close", proc));
		loop(new Until(){ public boolean done(){ return find(LoungeStagePanel.RMChargeProc.class) == null; } });

		// the skin slot costs 100 coins, which the player does not have
		click(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		click(panel.itemlist.category[6].cnt);
		click(tab(panel, 10, 8));
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) != null; } });
		final ShopItemPopup popup = (ShopItemPopup)find(ShopItemPopup.class);
		assertEquals("Skin slot", popup.name.getText());
		click(popup.ok);
		loop(new Until(){ public boolean done(){ return withText(client.getKWTManager().getRootContainer(), "Not enough money.") != null; } });
		final PopupWindow info = (PopupWindow)withText(client.getKWTManager().getRootContainer(), "Not enough money.");
		click(info);
		loop(new Until(){ public boolean done(){ return info.getParent() == null && find(ShopItemPopup.class) == null; } });
		assertEquals(0, client.getUserData().items.hasItems(10, 8));
	}

	static Container withText(Container c, String s) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			if(!(c.componentAt(i) instanceof Container)) continue;
			Container o = (Container)c.componentAt(i);
			if(s.equals(o.getText("text"))) return o;
			Container f = withText(o, s);
			if(f != null) return f;
		}
		return null;
	}
}
