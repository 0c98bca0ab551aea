package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ga2.data.TournamentData;
import ga2.data.net.GameRoomInfo;
import ga2.server.ChannelServer;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.event.MatchingEvent;
import ga2.stage.ui.GameSetPanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import java.lang.reflect.Field;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;

/**
 * The player makes a room from lounge 0, an NPC joins it on the room's stage server, both get
 * ready and the room's round is played on the battle screen to its results, back in the room.
 * The channel server is started from server/server.conf on free ports with file databases in a
 * temp folder.
 */
public class BattleTest extends LoungeTestBase {
	static TournamentMakeDialog find(Container c) {
		if(c instanceof TournamentMakeDialog) return (TournamentMakeDialog)c;
		for(int i = 0; i < c.getComponentCount(); i++) {
			if(!(c.componentAt(i) instanceof Container)) continue;
			TournamentMakeDialog d = find((Container)c.componentAt(i));
			if(d != null) return d;
		}
		return null;
	}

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

	static GameSetPanel gameSet(Container c) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			if(c.componentAt(i) instanceof GameSetPanel) return (GameSetPanel)c.componentAt(i);
		}
		return null;
	}

	@Test
	public void aRoomRoundIsPlayedToItsResults() throws Exception {
		enterLounge("battletester");

		Thread make = new Thread(){ public void run(){ client.showTourMakeDialog(false); } };
		make.start();
		loop(new Until(){ public boolean done(){ return find(client.getRootPanel()) != null; } });
		final TournamentMakeDialog dlg = find(client.getRootPanel());
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("battle");
		final ActionEvent create = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		create.setSource(Container.findNamedComponent("create", dlg));
		new Thread(){ public void run(){ dlg.actionPerformed(create); } }.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing()
				&& client.getStageConnector().getPlayer() != null;
		} });
		make.join(20000);
		final StageConnector roomcon = client.getStageConnector();
		final MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();

		// an NPC joins the room on its stage server and gets ready
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		StageServerRunner runner = (StageServerRunner)gr.get(server.getChannel(0));
		final StageServer ss = runner.getStageServer(((GameRoomInfo)client.getCurrentRoomInfo()).ssid);
		// a one second round
		for(TournamentData.Stage st : GameSetting.getSetting().getTournament(((GameRoomInfo)client.getCurrentRoomInfo()).gameid).stage) st.timelimit = 1;
		ss.loginNPC(GameSetting.getSetting().npc[0].getID());
		loop(new Until(){ public boolean done(){ return ss.getPlayerEntryNum() == 2; } });
		StageServerPlayerEntry npc = ss.playerEntryAt(1);
		npc.processAmpedEvent(MatchingEvent.create_2(npc.getPlayerModel().getID(), 0));

		// the player's ready button starts the round on the battle screen
		final ActionEvent ready = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		ready.setSource(Container.findNamedComponent("ready", room));
		new Thread(){ public void run(){ room.actionPerformed(ready); } }.start();
		loop(new Until(){ public boolean done(){ return roomcon.getStagePanel() instanceof TournamentStagePanel; } });

		// the round is played to its end; the result pages follow each other up to the final one,
		// whose next button takes the player back to the room
		final TournamentStagePanel battle = (TournamentStagePanel)roomcon.getStagePanel();
		loop(new Until(){ public boolean done(){ return gameSet(battle) != null && get(gameSet(battle), "result") != null; } });
		final GameSetPanel gs = gameSet(battle);
		// each page's next button is pressed as soon as the page shows
		final Object[] page = new Object[1];
		loop(new Until(){ public boolean done(){
			if(get(gs, "result") != page[0]) {
				page[0] = get(gs, "result");
				final ActionEvent next = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
				next.setSource(get(gs, "next"));
				new Thread(){ public void run(){ gs.actionPerformed(next); } }.start();
			}
			return roomcon.getStagePanel() instanceof MatchingRoomStagePanel;
		} });
		Container last = (Container)page[0];
		assertEquals(2, ss.getPlayerEntryNum());
		// the final page ranks both, the player and the NPC, with their scores
		for(int l = 0; l < 2; l++) {
			Container row = (Container)Container.findNamedComponent("s"+l, last);
			assertTrue(((TextFigure)Container.findNamedFigure("score", row)).getText().length() > 0);
		}
		assertEquals("", ((TextFigure)Container.findNamedFigure("score", (Container)Container.findNamedComponent("s2", last))).getText());
		assertNull(roomcon.getErrobj());
	}
}
