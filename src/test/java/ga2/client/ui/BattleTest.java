package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.stage.StageConnector;
import ga2.stage.ui.GameSetPanel;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;

/**
 * In the stadium the player makes a room with clicks (the room list's create button, the making
 * dialog's create button); an NPC joins it on the room's stage server and gets ready; the player's
 * ready button starts the round, which is played on the battle screen to its results, whose next
 * buttons lead back to the room, and the server's score grows.
 */
public class BattleTest extends LoungeTestBase {
	/** a package field of the game-set panel */
	static Object get(GameSetPanel p, String name) {
		try {
			Field f = GameSetPanel.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(p);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aRoomRoundStartedByClicksIsPlayedToItsResults() throws Exception {
		store(UserData.getTest("battletester"));
		final LoungeStagePanel lobby = enterLounge("battletester", 1);
		long score = client.getUserInfo().score;

		press(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(TournamentListPanel.class) != null; } });
		press(Container.findNamedComponent("create", (Container)find(TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(TournamentMakeDialog.class) != null; } });
		Container dlg = (Container)find(TournamentMakeDialog.class);
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("battle");
		press(Container.findNamedComponent("create", dlg));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2;
		} });
		final StageConnector roomcon = client.getStageConnector();
		MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();

		// an NPC joins the room on its stage server and gets ready
		readyNPC(1);

		press(Container.findNamedComponent("ready", room));
		loop(new Until(){ public boolean done(){ return roomcon.getStagePanel() instanceof TournamentStagePanel; } });

		// each result page's next button is clicked as soon as the page shows; the last leads back
		final TournamentStagePanel battle = (TournamentStagePanel)roomcon.getStagePanel();
		final Container[] last = new Container[1];
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!(roomcon.getStagePanel() instanceof MatchingRoomStagePanel)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameSetPanel gs = (GameSetPanel)find(battle, GameSetPanel.class);
			Component next = gs == null ? null : (Component)get(gs, "next");
			if(gs != null && get(gs, "result") != null) last[0] = (Container)get(gs, "result");
			if(next != null && next.isVisible() && last[0] != null) {
				client.click(next);
			} else {
				client.step();
				Thread.sleep(10);
			}
		}
		// the final page ranks both, the player and the NPC, with their scores
		for(int l = 0; l < 2; l++) {
			Container row = (Container)Container.findNamedComponent("s"+l, last[0]);
			assertTrue(((TextFigure)Container.findNamedFigure("score", row)).getText().length() > 0);
		}
		assertEquals("", ((TextFigure)Container.findNamedFigure("score", (Container)Container.findNamedComponent("s2", last[0]))).getText());
		assertNull(roomcon.getErrobj());
		assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().info.score > score);
	}

	/**
	 * clicks c until a click reaches it (a panel still sliding into place takes the first ones) or
	 * it has gone (a press that found it in place closed it)
	 */
	static void press(Component c) throws Exception {
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(c.getKWTManager() != null && client.click(c) != c) assertTrue("timed out", System.currentTimeMillis() < end);
	}
}
