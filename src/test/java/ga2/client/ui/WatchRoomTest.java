package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.StageConnector;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * The other player makes a room open to viewers; in the stadium (lounge 1) a click on its row in
 * the room list opens the room's enter popup with its watch button (dlg/tourroomenter3,
 * observerenabled in conf/game.conf), which takes the player into the room as a viewer; the room
 * opens to the viewer, and its exit takes a click and leads back to the lounge.
 */
public class WatchRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("roomwatcher", "watchedmaker", 1);
	}

	@Test
	public void aListedRoomIsWatchedFromItsPopup() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "watched room";
		made.flags |= 1;
		other.command("make_room", made);

		final Container root = client.getKWTManager().getRootContainer();
		Component gatmenu = Container.findNamedComponent("gatmenu", lobby);
		assertSame(gatmenu, client.click(gatmenu));
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", root) != null; } });
		// the list is rebuilt on its refreshes, so the row under the pointer is looked up again until
		// a press reaches it
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(find(root, RoomEnterPopup.TournamentEnter.class) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(Container.findNamedComponent("room0", root));
			other.step();
		}
		assertNotNull(Container.findNamedComponent("viewer", (Container)find(root, RoomEnterPopup.TournamentEnter.class)));
		final Container popup = (Container)find(root, RoomEnterPopup.TournamentEnter.class);
		Component viewer = Container.findNamedComponent("viewer", popup);
		client.clickAtRest(viewer);

		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector() instanceof StageConnector.Viewer
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel;
		} });
		assertEquals("watched room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);

		// the shutter that closed on the way in opens, and the room's controls take clicks: the
		// room's exit leads back to the lounge
		loop(new Until(){ public boolean done(){ return !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing(); } });
		client.clickAtRest(Container.findNamedComponent("exit", (Container)client.getStageConnector().getStagePanel()));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
	}
}
