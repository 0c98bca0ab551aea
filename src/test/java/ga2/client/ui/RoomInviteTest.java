package ga2.client.ui;

import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The player makes a room in the stadium (lounge 1) and invites the other player from the room's
 * player list; the invitation shows in the other player's accept menu, and the room it names
 * takes them in.
 */
public class RoomInviteTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("roominviter", "roominvitee", 1);
	}

	@Test
	public void aPlayerInARoomInvitesAnother() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("gatmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, TournamentListPanel.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("create", (Container)find(root, TournamentListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(root, TournamentMakeDialog.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("create", (Container)find(root, TournamentMakeDialog.class)));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });

		inviteIntoRoom(MatchingRoomStagePanel.class);
	}
}
