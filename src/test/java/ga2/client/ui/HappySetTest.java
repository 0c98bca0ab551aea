package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;

/**
 * Happy set 0 of conf/fluid.conf (shop/happyset2), which the talk of lounge 0's happy set clerk
 * (NPC 130) opens, costs 300 coins of real money; the billing stand-in never funds any, so a bag
 * is refused for want of money and the dialog's back button ends the talk with nothing bought.
 */
public class HappySetTest extends LoungeTestBase {
	@Test
	public void aBagIsRefusedWithoutRealMoney() throws Exception {
		store(UserData.getTest("happytester"));
		final LoungeStagePanel lobby = enterLounge("happytester");
		loop(new Until(){ public boolean done(){ return NPCServiceTest.npc(130) != null; } });
		final HappySetDialog d = (HappySetDialog)NPCServiceTest.talk(130, HappySetDialog.class);
		assertEquals("300", ((Container)Container.findNamedComponent("price", d)).getText("rmprice"));
		final Container bag = (Container)Container.findNamedComponent("bag0", d);
		click(bag);
		loop(new Until(){ public boolean done(){ return RealMoneyTest.withText(client.getKWTManager().getRootContainer(), "Not enough money.") != null; } });
		final PopupWindow info = (PopupWindow)RealMoneyTest.withText(client.getKWTManager().getRootContainer(), "Not enough money.");
		click(info);
		loop(new Until(){ public boolean done(){ return info.getParent() == null; } });
		click(d.back);
		loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } });
		assertEquals(0, client.getUserData().items.hasItems(7, 1));
	}
}
