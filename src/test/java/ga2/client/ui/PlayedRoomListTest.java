package ga2.client.ui;

import static org.junit.Assert.assertNotNull;

import ga2.data.net.GameRoomInfo;
import ga2.stage.StageConnector;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.TournamentStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextInput;

/**
 * In the stadium (lounge 1) the player makes a room with clicks and plays a round in it against an
 * NPC; back in the room, its room list keeps updating: the other player's new room shows beside
 * it, and both keep their members.
 */
public class PlayedRoomListTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("roundplayer", "roommaker", 1);
	}

	@Test
	public void theRoomListUpdatesAfterARound() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, TournamentListPanel.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("create", (Container)find(root, TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(root, TournamentMakeDialog.class) != null; } });
		Container dlg = (Container)find(root, TournamentMakeDialog.class);
		((TextInput)Container.findNamedComponent("roomname", dlg)).setText("played");
		client.clickAtRest(Container.findNamedComponent("create", dlg));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null && client.getStageConnector().getGameState() == 2;
		} });
		final StageConnector roomcon = client.getStageConnector();

		// a round against an NPC, back to the room
		LoungeTestBase.readyNPC(client, server, 1);
		client.clickAtRest(Container.findNamedComponent("ready", (Container)roomcon.getStagePanel()));
		loop(new Until(){ public boolean done(){ return roomcon.getStagePanel() instanceof TournamentStagePanel; } });
		loop(new Until(){ public boolean done(){ return roomcon.getStagePanel() instanceof MatchingRoomStagePanel && roomcon.getGameState() == 2; } });

		// the room's room list menu; the other player makes a room, which shows in it
		final MatchingRoomStagePanel room = (MatchingRoomStagePanel)roomcon.getStagePanel();
		client.clickAtRest(Container.findNamedComponent("gatmenu", room));
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", room) != null; } });
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "second";
		other.command("make_room", made);
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room1", room) != null; } });
		for(int i = 0; i < 2; i++) {
			GameRoomInfo r = (GameRoomInfo)client.getGameRoomList(0).rooms.get(i);
			assertNotNull(r.name, r.members);
		}
	}
}
