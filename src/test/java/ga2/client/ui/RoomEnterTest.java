package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * The other player makes a room; in the stadium (lounge 1) the room list shows it, a click on its
 * row opens the room's enter popup (dlg/tourroomenter2), and its enter button takes the player into
 * the room.
 */
public class RoomEnterTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("roomenterer", "roommaker", 1);
	}

	@Test
	public void aListedRoomIsEnteredFromItsPopup() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "their room";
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
		final Container popup = (Container)find(root, RoomEnterPopup.TournamentEnter.class);
		Component ok = Container.findNamedComponent("ok", popup);
		client.clickAtRest(ok);

		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals("their room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);
	}
}
