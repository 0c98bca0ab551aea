package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.server.ChannelServer;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.PlaybackControlPanel;
import ga2.stage.ui.TournamentStagePanel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.util.AdjustableClock;

/**
 * A duel between two players of the recorded duel class (conf/game.conf) is recorded by its stage
 * server; back in the stadium, the replays menu lists it, and a row loads it (dlg/progressinfo) and
 * plays it back; its control panel (playbackpanel2) speeds it up, and its exit returns to the lounge.
 */
public class PlaybackTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("pbviewer", "pbother", 1);
	}

	@Test
	public void aRecordedDuelIsListedPlayedBackAndLeft() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		// both players enter the duel list, the other challenges and the player accepts (as DuelTest)
		client.clickAtRest(Container.findNamedComponent("duelmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, DuelBattlePanel.class) != null; } });
		assertTrue(((Boolean)other.command("duel_enter", new Object[]{new Integer(0), new Integer(0), new Integer(0)})).booleanValue());
		assertEquals(0, ((Integer)other.command("duel_challengereq", new Object[]{new Integer(client.getUserInfo().entryid)})).intValue());
		client.clickAtRest(Container.findNamedComponent("yes", popup(root)));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof TournamentStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		final GameRoomInfo room = (GameRoomInfo)client.getCurrentRoomInfo();
		Thread join = new Thread(){ public void run(){
			try {
				other.connectGameRoom(room, true);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} };
		join.start();
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		StageServer ss = ((StageServerRunner)gr.get(server.getChannel(0))).getStageServer(room.ssid);

		// the rounds cut to a second each; the duel's end hands its record to the channel server,
		// and the result screen takes the player back to the stadium (here twice: the other
		// player's result screen runs in this client too, as the client's instance is one)
		Set<Object> stadiums = new HashSet<Object>();
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(server.getChannel(0).getPlaybackList()[0] == null || stadiums.size() < 2 || client.getStageConnector() == null
			|| !(client.getStageConnector().getStagePanel() instanceof LoungeStagePanel) || client.getStageConnector().getPlayer() == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if(ss.getStage().getTimeLimit() > 1000) ss.getStage().setTimeLimit(1000);
			client.step();
			other.step();
			Thread.sleep(10);
			if(client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel) stadiums.add(client.getStageConnector());
		}
		final LoungeStagePanel stadium = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		GameRoomInfo recorded = server.getChannel(0).getPlaybackList()[0];
		assertEquals(8, recorded.gametype);
		assertTrue(recorded.name.contains("pbother"));

		client.clickAtRest(Container.findNamedComponent("playbackmenu", stadium));
		loop(new Until(){ public boolean done(){ return find(root, TournamentPlaybackPanel.class) != null; } });
		final Container rows = ((TournamentPlaybackPanel)find(root, TournamentPlaybackPanel.class)).list.listc;
		loop(new Until(){ public boolean done(){ return rows.getComponentCount() > 0; } });
		assertEquals(recorded.name, ((RichTextFigure)Container.findNamedFigure("roomname", (Container)rows.componentAt(0))).getText());
		client.clickAtRest(rows.componentAt(0));
		client.clickAtRest(Container.findNamedComponent("yes", popup(root)));
		// the control panel comes with the record's first stage, before the client takes the playback
		// as its stage connector
		loop(new Until(){ public boolean done(){
			return find(root, PlaybackControlPanel.class) != null && client.getStageConnector() instanceof StageConnector.Playback;
		} });
		final StageConnector.Playback playback = (StageConnector.Playback)client.getStageConnector();

		PlaybackControlPanel panel = (PlaybackControlPanel)find(root, PlaybackControlPanel.class);
		// a record that is not a favorite yet can be added to the favorites
		assertNotNull(Container.findNamedComponent("favorites", panel));
		client.clickAtRest(Container.findNamedComponent("faster", panel));
		final TextFigure speed = (TextFigure)Container.findNamedFigure("speed", panel);
		loop(new Until(){ public boolean done(){ return "x2.0".equals(speed.getText()); } });
		assertEquals(2, ((AdjustableClock)playback.getStage().getOriginalClock()).getTimeScale(), 0);

		client.clickAtRest(Container.findNamedComponent("exit", panel));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != playback && client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel;
		} });
	}

	/** the shown popup */
	static Container popup(final Container root) throws Exception {
		loop(new Until(){ public boolean done(){ Component c = find(root, AmpedPopupWindow.class); return c != null && c.isVisible(); } });
		return (Container)find(root, AmpedPopupWindow.class);
	}
}
