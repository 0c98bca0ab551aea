package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ga2.data.net.GameRoomInfo;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * The other player makes a room; in the stadium (lounge 1) the room list's quick join settings
 * (dlg/tourquickjoin2) are confirmed, and its quick join button takes the player into that room.
 */
public class QuickJoinTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("quickjoiner", "quickmaker", 1);
	}

	@Test
	public void quickJoinEntersAnOpenRoom() throws Exception {
		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "open room";
		other.command("make_room", made);

		final Container root = client.getKWTManager().getRootContainer();
		Component gatmenu = Container.findNamedComponent("gatmenu", lobby);
		assertSame(gatmenu, client.click(gatmenu));
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", root) != null; } });
		final TournamentListPanel list = (TournamentListPanel)find(root, TournamentListPanel.class);
		assertSame(list.quickSetting, client.click(list.quickSetting));
		loop(new Until(){ public boolean done(){ Component c = find(root, TournamentListPanel.QuickJoinPopup.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning(); } });
		final Container popup = (Container)find(root, TournamentListPanel.QuickJoinPopup.class);
		Component ok = Container.findNamedComponent("ok", popup);
		assertSame(ok, client.click(ok));
		loop(new Until(){ public boolean done(){ return popup.getParent() == null; } });

		assertSame(list.quick, client.click(list.quick));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof MatchingRoomStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
		assertEquals("open room", ((GameRoomInfo)client.getCurrentRoomInfo()).name);
	}
}
