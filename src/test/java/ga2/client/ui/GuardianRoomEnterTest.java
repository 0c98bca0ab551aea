package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.client.LobbyClient;
import ga2.stage.ui.GuardianRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The player makes a guardian room (episode 2, from lounge 3's guardian menu) and invites the
 * other player from the room's player list; the invitation shows in the other player's accept
 * menu, and the room it names takes them in. In the room each of the player list's tabs is
 * picked by a click at its middle, for the maker and for the player who entered.
 */
public class GuardianRoomEnterTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("guardmaker", "guardenterer", 3);
	}

	@Test
	public void aPlayerInAGuardianRoomInvitesAnother() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("mfmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, GuardianListPanel.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("create", (Container)find(root, GuardianListPanel.class)));
		loop(new Until(){ public boolean done(){ return find(root, EpisodeList.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("ok", (Container)find(root, EpisodeList.class)));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof GuardianRoomStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getGameState() == 2;
		} });

		inviteIntoRoom(GuardianRoomStagePanel.class);
		clickTabs(client);
		clickTabs(other);
	}

	/** Friends, All, Party, then Stage: each click picks another tab than the one shown */
	static void clickTabs(LobbyClient c) throws Exception {
		TopPanel.PlayerListHandler pl = ((GuardianRoomStagePanel)c.getStageConnector().getStagePanel()).toppanel.playerlist;
		for(int i = 1; i <= 4; i++) {
			c.clickAtRest(pl.tab.componentAt(i%4));
			assertEquals(i%4, pl.tab.getSelectedIndex());
		}
	}
}
