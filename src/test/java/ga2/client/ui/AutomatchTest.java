package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;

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
 * makes for them.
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
	public void threeEnteredPlayersAreMatchedIntoARoom() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		Component menu = Container.findNamedComponent("automatch_ready", lobby);
		assertSame(menu, client.click(menu));
		// the dialog flies in; its OK is clicked once it stands still
		loop(new Until(){ public boolean done(){ Component c = find(root, AutoMatchEntryDialog.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning() && !c.getParent().isMethodRunning(); } });
		AutoMatchEntryDialog dialog = (AutoMatchEntryDialog)find(root, AutoMatchEntryDialog.class);
		Component ok = Container.findNamedComponent("ok", dialog);
		assertSame(ok, client.click(ok));
		loop(new Until(){ public boolean done(){ return lobby.ameiw != null && lobby.ameiw.getParent() != null; } });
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
	}
}
