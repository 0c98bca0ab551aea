package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.TournamentData;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.ScoreProgressPanel2;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.server.ChannelServer;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.TeamStreetfightStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;

/**
 * A team street fight room (tournament 2), entered from the stadium's room list, puts the player
 * on its battle screen; Tab shows the teams' record, the match runs to its time limit and its
 * result shows; its OK, the score dialog
 * (with the rank-up the match brings, closed by a click on its button) and the treasure roulette
 * take the player back to the lounge with the match's game money on the server.
 */
public class TeamStreetfightTest extends LoungeTestBase {
	@Test
	public void aTeamStreetFightIsPlayedToItsResult() throws Exception {
		enterLounge("tsftester", 1);
		TournamentData.Stage st = GameSetting.getSetting().getTournament(2).stage[0];
		int limit = st.timelimit;
		// a two second match
		st.timelimit = 2;
		try {
			final long money = server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().items.getGameMoney();
			// the channel server's team street fight room (a player makes none); the room list's row
			// opens its enter popup, whose button joins it
			makeRoomNow(server.getChannel(0));
			final Container root = client.getKWTManager().getRootContainer();
			click(Container.findNamedComponent("gatmenu", (Container)client.getStageConnector().getStagePanel()));
			loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", root) != null; } });
			// the list is rebuilt on its refreshes: the row is looked up again until a press reaches it
			long end = System.currentTimeMillis()+LobbyClient.WAIT;
			while(find(RoomEnterPopup.TeamStreetfightEnter.class) == null) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				client.click(Container.findNamedComponent("room0", root));
			}
			answer(RoomEnterPopup.TeamStreetfightEnter.class, "ok");
			loop(new Until(){ public boolean done(){
				return client.getStageConnector() != null
					&& client.getStageConnector().getStagePanel() instanceof TeamStreetfightStagePanel
					&& client.getStageConnector().getPlayer() != null
					&& client.getStageConnector().getGameState() == 2;
			} });
			final StageConnector con = client.getStageConnector();
			final TeamStreetfightStagePanel battle = (TeamStreetfightStagePanel)con.getStagePanel();

			// Tab held shows the teams' record with the player in the first team
			run(new Runnable(){ public void run(){ battle.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_TAB, '\t')); } });
			loop(new Until(){ public boolean done(){ return Container.findNamedComponent("team1_p0", root) != null; } });
			assertTrue(client.getUserInfo().name.equals(((TextFigure)Container.findNamedFigure("team1_p0/name", root)).getText()));
			run(new Runnable(){ public void run(){ battle.postEvent(new KeyEvent(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_TAB, '\t')); } });

			// the time runs out; the result's OK leaves for the lounge, and the server paid the match
			loop(new Until(){ public boolean done(){ return Container.findNamedComponent("t1list", battle) != null; } });
			final Container result = (Container)Container.findNamedComponent("t1list", battle).getParent();
			// the result stands on the screen (dlg/tsfresult is added at the battle screen's top-left)
			Vector2D at = result.getGlobalPosition(0, 0);
			assertTrue(at.x >= 0 && at.y >= 0);
			click(Container.findNamedComponent("exit", result));
			// the match raised the player's rank: the score dialog's bar fills and shows the rank-up
			// (rankup2); once its sound ends, a click on its close button closes it
			loop(new Until(){ public boolean done(){ return find(TournamentRewardPanel.class) != null; } });
			final Container reward = (Container)find(TournamentRewardPanel.class);
			loop(new Until(){ public boolean done(){
				return Boolean.TRUE.equals(field(find(reward, ScoreProgressPanel2.class), "rankupshown")) && field(reward, "playthread") == null;
			} });
			Component close = find(reward, AmpedButton2.class);
			assertEquals(close, client.click(close));
			loop(new Until(){ public boolean done(){ return find(TournamentRewardPanel.class) == null; } });
			// the treasure roulette follows; a first press on its button stops it, the next closes it
			loop(new Until(){ public boolean done(){ return find(TreasureRouletPanel.class) != null; } });
			final TreasureRouletPanel roulette = (TreasureRouletPanel)find(TreasureRouletPanel.class);
			click(Container.findNamedComponent("close", roulette));
			loop(new Until(){ public boolean done(){ return roulette.roulets[0].roulet.rouletspeed == 0; } });
			click(Container.findNamedComponent("close", roulette));
			loop(new Until(){ public boolean done(){
				return client.getStageConnector() != null
					&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
					&& client.getStageConnector().getGameState() == 2;
			} });
			assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().items.getGameMoney() > money);
		} finally {
			st.timelimit = limit;
		}
	}

	/**
	 * The channel server makes its team street fight room on its game thread once three minutes
	 * have passed since it started; this brings that time forward.
	 */
	static void makeRoomNow(ChannelServer ch) throws Exception {
		Field f = ChannelServer.class.getDeclaredField("TSFCreatCheckTime");
		f.setAccessible(true);
		f.setLong(ch, 0);
	}

	/** a package field of a panel of ga2.laf.amped2 */
	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
