package ga2.client.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.net.GameRoomInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * The channel server makes a team street fight room (tournament 2, conf/game.conf's teamsfenabled);
 * in the stadium (lounge 1) a click on its row in the room list opens the team street fight enter
 * popup (dlg/tsfroomenter), whose enter button joins the room.
 */
public class TeamStreetfightRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("tsfenterer", "tsfmaker", 1);
	}

	@Test
	public void aTeamStreetfightRoomIsEnteredFromItsPopup() throws Exception {
		TeamStreetfightTest.makeRoomNow(server.getChannel(0));

		final Container root = client.getKWTManager().getRootContainer();
		Component gatmenu = Container.findNamedComponent("gatmenu", lobby);
		assertSame(gatmenu, client.click(gatmenu));
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", root) != null; } });
		// the list is rebuilt on its refreshes, so the row under the pointer is looked up again until
		// a press reaches it
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(find(root, RoomEnterPopup.TeamStreetfightEnter.class) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.click(Container.findNamedComponent("room0", root));
			other.step();
		}
		final Container popup = (Container)find(root, RoomEnterPopup.TeamStreetfightEnter.class);
		// the popup flies in; its button is clicked once it stands still
		loop(new Until(){ public boolean done(){ return popup.isVisible() && !popup.isMethodRunning(); } });
		Component ok = Container.findNamedComponent("ok", popup);
		assertSame(ok, client.click(ok));

		// the client joins the room on its stage server (its screen, stage_teamstreetfight2, is TeamStreetfightTest's)
		loop(new Until(){ public boolean done(){
			return client.getCurrentRoomInfo() instanceof GameRoomInfo && ((GameRoomInfo)client.getCurrentRoomInfo()).gameid == 2;
		} });
	}
}
