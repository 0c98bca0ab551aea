package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.stage.StageServer;
import ga2.stage.StageConnector;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * Challenge 110, the accessory tutorial, picked in the challenge room's list by a player wearing
 * accessory 2: its event battle lists the accessory and its technique, and cleared, the clear
 * reaches the server.
 */
public class AccsTutorialTest extends LoungeTestBase {
	@Test
	public void theAccessoryTutorialListsTheWornAccessorysTechniques() throws Exception {
		UserData ud = UserData.getTest("actester");
		ud.items.addItem(new UserItems.Item((byte)5, 2, 1));
		ud.info.accs = 2;
		store(ud);
		WorldMapScene map = worldMap("actester");

		// the list's second row is challenge 110
		ChallengeTest.play(map, 1);
		Container panel = (Container)client.getStageConnector().getStagePanel();
		assertEquals("Bracelet", ((TextFigure)Container.findNamedFigure("accsname", panel)).getText());
		assertEquals("C", ((TextFigure)Container.findNamedFigure("skill", panel)).getText());

		StageServer ss = ((StageConnector.Local)client.getStageConnector()).getStageServer();
		synchronized(ss) {
			PracticeTest.npc(ss.getStage(), 1).kill(true);
		}
		// back in the room the list shows again; cancelled, and the rank challenge declined, the room
		// leaves and the clear reaches the server
		loop(new Until(){ public boolean done(){ return find(ChallengeListPanel.class) != null && find(ChallengeListPanel.class).isVisible(); } });
		ChallengeTest.clickOn(Container.findNamedComponent("cancel", (Container)find(ChallengeListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(RankChallengePanel.class) != null && find(RankChallengePanel.class).isVisible(); } });
		ChallengeTest.clickOn(Container.findNamedComponent("cancel", (Container)find(RankChallengePanel.class)));
		loop(new Until(){ public boolean done(){
			UserData s = ChallengeTest.server(client);
			return s.challenge.getRecord(110) != null && s.challenge.getRecord(110).bestscore > 0;
		} });
	}
}
