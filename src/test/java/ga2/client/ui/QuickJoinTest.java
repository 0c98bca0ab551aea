package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LookAndFeel;
import ga2.data.net.GameRoomInfo;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;

/**
 * In the stadium (lounge 1), with no room open, the room list's quick join button tells so in a
 * popup on the screen. The other player makes a room; the quick join settings (dlg/tourquickjoin2)
 * are confirmed, and the quick join button takes the player into that room.
 */
public class QuickJoinTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("quickjoiner", "quickmaker", 1);
	}

	@Test
	public void quickJoinEntersAnOpenRoom() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		Component gatmenu = Container.findNamedComponent("gatmenu", lobby);
		assertSame(gatmenu, client.click(gatmenu));
		loop(new Until(){ public boolean done(){ return find(root, TournamentListPanel.class) != null; } });
		final TournamentListPanel list = (TournamentListPanel)find(root, TournamentListPanel.class);

		// with no room open, quick join's popup (dlg/smallinfo2) stands on the screen, and a click closes it
		client.clickAtRest(list.quick);
		loop(new Until(){ public boolean done(){ Component c = LoungeTestBase.exact(root, PopupWindow.class); return c != null && c.isVisible(); } });
		final Component info = LoungeTestBase.exact(root, PopupWindow.class);
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		Vector2D lt = info.getGlobalPosition(info.bnd.x, info.bnd.y), rb = info.getGlobalPosition(info.bnd.x+info.bnd.w, info.bnd.y+info.bnd.h);
		assertTrue(lt.x >= 0 && lt.y >= 0 && rb.x <= size.x && rb.y <= size.y);
		client.clickAtRest(info);
		loop(new Until(){ public boolean done(){ return info.getParent() == null; } });

		GameRoomInfo made = new GameRoomInfo();
		made.maxnum = 8;
		made.name = "open room";
		other.command("make_room", made);
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("room0", root) != null; } });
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
