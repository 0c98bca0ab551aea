package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.client.LookAndFeel;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.MatchingRoomStagePanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Checkbox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;

/**
 * In the stadium (lounge 1), with no room open, the room list's quick join button tells so in a
 * popup on the screen. The other player, a friend, makes a room and a third player another; the
 * quick join settings (dlg/tourquickjoin2) are confirmed with the friend preference (f0) checked,
 * and the quick join button takes the player into the friend's room.
 */
public class QuickJoinTest extends TwoPlayerLounge {
	static LobbyClient third;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		// made before the lounge's two, so that MAIN's static client stays the one in the lounge
		third = new LobbyClient();
		start("quickjoiner", "quickmaker", 1);
		// named so that the lounge's clean-up takes its cache files too
		enterChannel(third, "quickjoiner3");
	}

	@AfterClass
	public static void logoutThird() throws Exception {
		if(third != null) third.logout();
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
		final GameRoomInfo room = (GameRoomInfo)other.command("make_room", made);
		run(new Runnable(){ public void run(){
			try {
				other.connectGameRoom(room);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }, true);
		GameRoomInfo made3 = new GameRoomInfo();
		made3.maxnum = 8;
		made3.name = "third's room";
		third.command("make_room", made3);
		other.command("accept_friend", new Object[]{new Integer(client.getUserInfo().entryid)});
		// the list shows both rooms, the friend in theirs, once the shutter of the friend's way in has opened
		loop(new Until(){ public boolean done(){
			boolean in = false;
			for(Object o : client.getGameRoomList(0).rooms.toArray()) in |= ((GameRoomInfo)o).members.length == 1 && ((GameRoomInfo)o).members[0] == other.getUserInfo().entryid;
			return in && Container.findNamedComponent("room1", root) != null && client.getUserData().relations.isFriend(other.getUserInfo().useridhash)
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		assertSame(list.quickSetting, client.click(list.quickSetting));
		loop(new Until(){ public boolean done(){ Component c = find(root, TournamentListPanel.QuickJoinPopup.class); return c != null && c.isVisible() && !((Container)c).isMethodRunning(); } });
		final Container popup = (Container)find(root, TournamentListPanel.QuickJoinPopup.class);
		final Checkbox f0 = (Checkbox)Container.findNamedComponent("f0", popup);
		assertSame(f0, client.click(f0));
		loop(new Until(){ public boolean done(){ return f0.isSelected(); } });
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
