package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.KWTManager;
import raldelin.kwt.event.MouseEvent;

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
		run(new Runnable(){ public void run(){ fairy.present.postEvent(new MouseEvent(503, 0, 10, 10, 0, false, 0)); } });
		final MouseEvent press = new MouseEvent(501, 0, 10, 10, 1, false, 0);
		press.setSource(fairy.present);
		Thread give = open(new Runnable(){ public void run(){ fairy.processMouseEvent(press); } }, FairyGachaPanel.ItemGiveNumPanel.class);
		final FairyGachaPanel.ItemGiveNumPanel num = (FairyGachaPanel.ItemGiveNumPanel)find(FairyGachaPanel.ItemGiveNumPanel.class);
		assertEquals(1, num.num.val);
		Thread ok = new Thread(){ public void run(){ num.actionPerformed(action(num.ok)); } };
		ok.start();
		answer(AmpedPopupWindow.class, "yes");
		join(ok);
		run(new Runnable(){ public void run(){ num.end(); } });
		join(give);
		join(t);
		assertEquals(1, ret[0]);
		assertEquals(2, client.getUserData().items.hasItems(15, 51));
		assertEquals(1, client.getUserData().items.hasItems(7, 1));
		run(new Runnable(){ public void run(){ talk.closeFairyGacha(); } });
	}
}
