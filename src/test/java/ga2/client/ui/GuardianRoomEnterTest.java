package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.ui.GuardianRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * The other player makes a guardian room (episode 1 of guardian 0) and invites the player, whose
 * accept menu shows the invitation; a click on it opens the guardian room's enter popup
 * (dlg/guardianroomenter2) with the room's mission, and its enter button takes the player into the
 * guardian room.
 */
public class GuardianRoomEnterTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("guardenterer", "guardmaker");
	}

	@Test
	public void anInvitationOpensTheGuardianRoomsEnterPopup() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.gametype = 1;
		made.gameid = 1;
		made.maxnum = 4;
		made.name = "their mission";
		made = (GameRoomInfo)other.command("make_room", made);
		assertEquals(0, ((Integer)other.command("invite_game", new int[]{client.getUserInfo().entryid, made.ssid})).intValue());

		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		Component menu = find(root, AcceptMenuPanel.UserMenu.class);
		assertSame(menu, client.click(menu));
		// the popup flies in; its button is clicked once it stands still
		loop(new Until(){ public boolean done(){ Component c = find(root, RoomEnterPopup.GuardianEnter.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning(); } });
		Container popup = (Container)find(root, RoomEnterPopup.GuardianEnter.class);
		assertEquals(GameSetting.getSetting().getLocalText("$episode.1.name"), ((TextFigure)Container.findNamedFigure("missionname", popup)).getText());

		// the enter button takes the player into the room (stage_guardianroom2)
		Component ok = Container.findNamedComponent("ok", popup);
		assertSame(ok, client.click(ok));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof GuardianRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals("their mission", ((GameRoomInfo)client.getCurrentRoomInfo()).name);
	}
}
