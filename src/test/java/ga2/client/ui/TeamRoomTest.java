package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.TournamentData;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.ui.GameSetPanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextInput;

/**
 * In the stadium the player makes a team deathmatch room (the dogfight making dialog's second
 * choice, tournament 1), where entering players stand in group 10 (the random team) with its mark;
 * the other player comes in by the player's invitation, both get ready, and the round is played to
 * its results.
 */
public class TeamRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("teamtester", "teamother", 1);
	}

	@Test
	public void aTeamDeathmatchRoomIsPlayedToItsResults() throws Exception {
		playRoom("tour1", 1);
	}

	/** the room of that choice in the dogfight making dialog is made, entered by both and played */
	static void playRoom(String tour, int gameid) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		for(TournamentData.Stage st : GameSetting.getSetting().getTournament(gameid).stage) st.timelimit = 1;
		client.clickAtRest(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, TournamentListPanel.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("create", (Container)find(root, TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(root, DogfightMakeDialog.class) != null; } });
		DogfightMakeDialog dlg = (DogfightMakeDialog)find(root, DogfightMakeDialog.class);
		client.clickAtRest(Container.findNamedComponent(tour, dlg));
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText(tour);
		client.clickAtRest(Container.findNamedComponent("create", dlg));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null && !ShutterManager.getManager().isClosed();
		} });
		final StageConnector roomcon = client.getStageConnector();
		assertEquals(gameid, ((GameRoomInfo)client.getCurrentRoomInfo()).gameid);
		assertEquals(Stage.GROUP_TEAM_RANDOM, roomcon.getPlayer().getGroup());
		inviteIntoRoom(MatchingRoomStagePanel.class);

		// both get ready; the maker's ready starts the round, whose result pages' next buttons lead back
		other.clickAtRest(Container.findNamedComponent("ready", (Container)other.getStageConnector().getStagePanel()));
		final Component ready = Container.findNamedComponent("ready", (Container)roomcon.getStagePanel());
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!(roomcon.getStagePanel() instanceof TournamentStagePanel)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if(ready.isVisible()) client.click(ready);
			client.step();
			other.step();
			Thread.sleep(10);
		}
		final TournamentStagePanel battle = (TournamentStagePanel)roomcon.getStagePanel();
		boolean result = false;
		while(!(roomcon.getStagePanel() instanceof MatchingRoomStagePanel)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameSetPanel gs = (GameSetPanel)find(battle, GameSetPanel.class);
			Component next = gs == null ? null : (Component)BattleTest.get(gs, "next");
			result |= gs != null && BattleTest.get(gs, "result") != null;
			if(next != null && next.isVisible() && result) client.click(next);
			client.step();
			other.step();
			Thread.sleep(10);
		}
		assertTrue(result);
	}
}
