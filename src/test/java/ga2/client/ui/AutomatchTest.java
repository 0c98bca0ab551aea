package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.client.LookAndFeel;
import ga2.data.TournamentData;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.GameSetPanel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In the stadium (lounge 1) the automatch menu opens the entry dialog (dlg/automatchentry), whose OK
 * enters the player; the entry info window (dlg/automatchentryinfo) shows. Two more players enter
 * (the channel server matches no fewer than three), and the server puts the player into the room it
 * makes for them. The round is played there to its results, and back in the stadium the player's
 * reward shows.
 */
public class AutomatchTest extends TwoPlayerLounge {
	static LobbyClient third;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		// made before the lounge's two, so that MAIN's static client stays the one in the lounge
		third = new LobbyClient();
		start("amtester", "amother", 1);
		// named so that the lounge's clean-up takes its cache files too
		enterChannel(third, "amtester3");
	}

	@AfterClass
	public static void logoutThird() throws Exception {
		if(third != null) third.logout();
	}

	@Test
	public void threeEnteredPlayersAreMatchedIntoARoomAndRewarded() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		enterAndGoIn();

		// the round starts by itself; its result pages' next buttons are clicked, and back in the
		// stadium the client's frames go on while its reward shows, whose close button takes a click
		final StageConnector roomcon = client.getStageConnector();
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(find(root, TournamentRewardPanel.class) == null || client.getStageConnector() == null
				|| !(client.getStageConnector().getStagePanel() instanceof LoungeStagePanel)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameSetPanel gs = (GameSetPanel)find(roomcon.getStagePanel(), GameSetPanel.class);
			Component next = gs == null ? null : (Component)BattleTest.get(gs, "next");
			if(next != null && next.isVisible()) client.click(next);
			client.step();
			other.step();
			third.step();
			Thread.sleep(10);
		}
		client.clickAtRest(find((Container)find(root, TournamentRewardPanel.class), AmpedButton2.class));
		loop(new Until(){ public boolean done(){ return find(root, TournamentRewardPanel.class) == null; } });
	}

	/**
	 * The three enter the automatch from the stadium and are matched into a room, which they go into
	 * (the round lasts a second); returns the room.
	 */
	static GameRoomInfo enterAndGoIn() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		for(TournamentData.Stage st : GameSetting.getSetting().getTournament(0).stage) st.timelimit = 1;
		Component menu = Container.findNamedComponent("automatch_ready", lobby);
		assertSame(menu, client.click(menu));
		// the dialog flies in; its OK is clicked once it stands still
		loop(new Until(){ public boolean done(){ Component c = find(root, AutoMatchEntryDialog.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning() && !c.getParent().isMethodRunning(); } });
		AutoMatchEntryDialog dialog = (AutoMatchEntryDialog)find(root, AutoMatchEntryDialog.class);
		Component ok = Container.findNamedComponent("ok", dialog);
		assertSame(ok, client.click(ok));
		loop(new Until(){ public boolean done(){ return lobby.ameiw != null && lobby.ameiw.getParent() != null; } });
		// the entry info slides in to the screen's right edge, inside its window
		client.atRest(lobby.ameiw.c_info);
		float right = LookAndFeel.getLAF().getSizeDimension().x;
		assertEquals(right, lobby.ameiw.getGlobalPosition(lobby.ameiw.bnd.w, 0).x, 1);
		assertEquals(right, lobby.ameiw.c_info.getGlobalPosition(lobby.ameiw.c_info.bnd.w, 0).x, 1);
		assertTrue(GetAmped2.getAmped2().reentryautomatch);

		// the other two enter as their entry dialogs' OK does (a default condition goes as null)
		assertTrue(((Boolean)other.command("automatch_entry", null)).booleanValue());
		assertTrue(((Boolean)third.command("automatch_entry", null)).booleanValue());
		assertEquals(3, ((int[])client.command("automatch_num", null))[0]);

		// the server waits 30 s after the third entry and makes the room: the match info window
		// (automatchinfo) shows it, and 10 s later the player goes in
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		boolean info = false;
		while(!(client.getCurrentRoomInfo() instanceof GameRoomInfo && client.getStageConnector() != null
				&& client.getStageConnector().getPlayer() != null)) {
			info |= find(root, AutoMatchInfoWindow.class) != null;
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			other.step();
			third.step();
			Thread.sleep(10);
		}
		assertTrue(info);
		GameRoomInfo room = (GameRoomInfo)client.getCurrentRoomInfo();
		assertTrue(room.isAutoMatchRoom());
		assertEquals(3, room.members.length);

		// the other two go in as their own lounge's frame takes them (in one process that frame
		// reaches the first client)
		goIn(other, room);
		goIn(third, room);
		return room;
	}
}
