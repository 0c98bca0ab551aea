package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

/**
 * The fairy gacha NPC 900's talk opens in the market (fairygacha, list 0 of conf/game.conf): the
 * player gives one set of two gacha tickets (dlg/giveitempopup2) and the server draws weapon 1 for
 * it; the panel's close ends the talk.
 */
public class FairyGachaTest extends LoungeTestBase {
	@Test
	public void aSetOfTicketsIsTradedForAPrize() throws Exception {
		UserData ud = UserData.getTest("fairytester");
		ud.items.addItem(new UserItems.Item((byte)15, 51, 4));
		store(ud);
		final LoungeStagePanel lobby = enterLounge("fairytester", 2);

		// a click on NPC 900 where the market's stage shows it opens the fairy gacha
		final FairyGachaPanel fairy = (FairyGachaPanel)NPCServiceTest.talk(900, FairyGachaPanel.class);
		// a click on the tickets' icon among the presents asks how many sets
		client.atRest(fairy);
		NPCServiceTest.clickIcon(fairy.present, 15, 51);
		loop(new Until(){ public boolean done(){ return find(FairyGachaPanel.ItemGiveNumPanel.class) != null; } });
		final FairyGachaPanel.ItemGiveNumPanel num = (FairyGachaPanel.ItemGiveNumPanel)find(FairyGachaPanel.ItemGiveNumPanel.class);
		assertEquals(1, num.num.val);
		click(num.ok);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == 1; } });
		assertEquals(2, client.getUserData().items.hasItems(15, 51));

		// once the prize's show is over the panel takes a choice again, and its close ends the talk
		loop(new Until(){ public boolean done(){ return FairyGachaPanel.selected == 0; } });
		click(fairy.close);
		loop(new Until(){ public boolean done(){ return !lobby.isNpcTalking() && find(lobby, TalkPanel.class) == null; } });
	}
}
