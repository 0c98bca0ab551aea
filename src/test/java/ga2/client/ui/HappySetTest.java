package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.PopupWindow;

/**
 * Happy set 0 of conf/fluid.conf (shop/happyset2), which a talk's showHappySet opens, costs 300
 * coins of real money; the billing stand-in never funds any, so a bag is refused for want of money
 * and the dialog's back button returns nothing bought.
 */
public class HappySetTest extends LoungeTestBase {
	@Test
	public void aBagIsRefusedWithoutRealMoney() throws Exception {
		store(UserData.getTest("happytester"));
		final LoungeStagePanel lobby = enterLounge("happytester");
		final TalkPanel panel = new TalkPanel(client.getStageConnector());
		run(new Runnable(){ public void run(){ synchronized(KWTManager.PAINT_LOCK){ lobby.add(panel); } } });
		final TalkScript talk = new TalkScript();
		talk.setData(-1, client.getUserData(), panel);

		final int[] ret = {-1};
		Thread t = open(new Runnable(){ public void run(){ ret[0] = talk.showHappySet(0); } }, HappySetDialog.class);
		final HappySetDialog d = (HappySetDialog)find(HappySetDialog.class);
		assertEquals("300", ((Container)Container.findNamedComponent("price", d)).getText("rmprice"));
		final Container bag = (Container)Container.findNamedComponent("bag0", d);
		click(bag);
		loop(new Until(){ public boolean done(){ return RealMoneyTest.withText(client.getKWTManager().getRootContainer(), "Not enough money.") != null; } });
		final PopupWindow info = (PopupWindow)RealMoneyTest.withText(client.getKWTManager().getRootContainer(), "Not enough money.");
		click(info);
		loop(new Until(){ public boolean done(){ return info.getParent() == null; } });
		click(d.back);
		join(t);
		assertEquals(0, ret[0]);
		assertEquals(0, client.getUserData().items.hasItems(7, 1));
	}
}
