package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.KWTManager;

/**
 * The fairy gacha a talk opens (fairygacha, list 0 of conf/game.conf): the player gives one set
 * of two gacha tickets (dlg/giveitempopup2) and the server draws weapon 1 for it.
 */
public class FairyGachaTest extends LoungeTestBase {
	@Test
	public void aSetOfTicketsIsTradedForAPrize() throws Exception {
		UserData ud = UserData.getTest("fairytester");
		ud.items.addItem(new UserItems.Item((byte)15, 51, 4));
		store(ud);
		final LoungeStagePanel lobby = enterLounge("fairytester");
		final TalkPanel panel = new TalkPanel(client.getStageConnector());
		run(new Runnable(){ public void run(){ synchronized(KWTManager.PAINT_LOCK){ lobby.add(panel); } } });
		final TalkScript talk = new TalkScript();
		talk.setData(-1, client.getUserData(), panel);

		// the talk opens the fairy gacha and waits for the player's choice
		final int[] ret = {0};
		Thread t = open(new Runnable(){ public void run(){ talk.startFairyGacha(0, 4); ret[0] = talk.selectFairyGacha(); } }, FairyGachaPanel.class);
		final FairyGachaPanel fairy = (FairyGachaPanel)find(FairyGachaPanel.class);
		// a click on the tickets' icon among the presents asks how many sets
		client.atRest(fairy);
		NPCServiceTest.clickIcon(fairy.present, 15, 51);
		loop(new Until(){ public boolean done(){ return find(FairyGachaPanel.ItemGiveNumPanel.class) != null; } });
		final FairyGachaPanel.ItemGiveNumPanel num = (FairyGachaPanel.ItemGiveNumPanel)find(FairyGachaPanel.ItemGiveNumPanel.class);
		assertEquals(1, num.num.val);
		click(num.ok);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return num.getParent() == null; } });
		join(t);
		assertEquals(1, ret[0]);
		assertEquals(2, client.getUserData().items.hasItems(15, 51));
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		run(new Runnable(){ public void run(){ talk.closeFairyGacha(); } });
	}
}
