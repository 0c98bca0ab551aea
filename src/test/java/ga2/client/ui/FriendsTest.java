package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserInfo;
import ga2.laf.amped2.PlayerNameList;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In lounge 0 the player menu's friend entry invites the other player; once they accept, the
 * friend list shows them online, and the menu's remove entry drops them on the server.
 */
public class FriendsTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("friendtester", "friendother");
		otherInLounge();
	}

	/** the other player walks into the lounge too, where the lounge's player list shows them */
	static void otherInLounge() throws Exception {
		run(new Runnable(){ public void run(){
			try {
				other.connectLounge(other.getLounge(0), 0);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }, true);
		loop(new Until(){ public boolean done(){
			Stage s = client.getStageConnector().getStage();
			for(int i = 0; i < s.getModelNum(); i++) if(s.modelAt(i) instanceof PlayerModel && ((PlayerModel)s.modelAt(i)).getEntryID() == other.getUserInfo().entryid) return true;
			return false;
		} });
	}

	@Test
	public void aFriendIsAddedShownOnlineAndRemoved() throws Exception {
		final int uid = other.getUserInfo().useridhash;
		// the chat log button shows the player list; the other player's name opens the player
		// menu, whose invite entry offers friend; the other player's client accepts
		assertSame(lobby.toppanel.chat.showlog, client.click(lobby.toppanel.chat.showlog));
		invite("m0");
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.command("accept_friend", new Object[]{new Integer(client.getUserInfo().entryid)});
		loop(new Until(){ public boolean done(){ return client.getUserData().relations.isFriend(uid); } });
		assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().relations.isFriend(uid));

		// the list's friend tab: one friend, on this channel
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		assertSame(pl.tab.componentAt(1), client.click(pl.tab.componentAt(1)));
		assertEquals(1, pl.players.getListSize());
		// listed under their live entry id: online
		assertNotNull(pl.players.getPlayer(other.getUserInfo().entryid));

		// the same entry of the lounge's list now removes the friend
		invite("m0");
		loop(new Until(){ public boolean done(){ return !client.getUserData().relations.isFriend(uid); } });
		assertFalse(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().relations.isFriend(uid));
	}

	/**
	 * On the lounge's player list the pointer is moved down to the other player's name, which a
	 * click opens the player menu on; its invite entry (i2) opens the submenu whose entry m is
	 * clicked and confirmed with yes, and the pointer moves on until the menu has done its work.
	 */
	static void invite(String m) throws Exception {
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		assertSame(pl.tab.componentAt(0), client.click(pl.tab.componentAt(0)));
		clickName(pl.players, other.getUserInfo().useridhash);
		clickIn("$Popup", "i2");
		clickIn("$SubMenuList", m);
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return !lobby.toppanel.playerMenuShowing; } });
	}

	/** moves the pointer down the list to the player's name, which it then clicks */
	static void clickName(PlayerNameList list, int uid) throws Exception {
		client.atRest(list);
		for(float y = PlayerNameList.TOP_MARGIN+4; y < list.bnd.h; y += 4) {
			Vector2D v = list.getGlobalPosition(list.bnd.w/4, y);
			Console.getConsole().setMousePos((int)v.x, (int)v.y);
			for(int i = 0; i < 3; i++) { client.step(); Thread.sleep(20); }
			UserInfo ui = list.getSelectedUserInfo();
			if(ui != null && ui.useridhash == uid) {
				client.click((int)v.x, (int)v.y);
				return;
			}
		}
		throw new AssertionError("the name is not in the list");
	}

	/** clicks the named part of the shown window whose class name ends so */
	static void clickIn(final String kind, final String name) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		final Component[] c = new Component[1];
		loop(new Until(){ public boolean done(){
			for(int i = 0; i < root.getComponentCount(); i++) {
				Component o = root.componentAt(i);
				if(o != null && o.isVisible() && o.getClass().getName().endsWith(kind)) c[0] = Container.findNamedComponent(name, (Container)o);
			}
			return c[0] != null;
		} });
		client.clickAtRest(c[0]);
	}

	/**
	 * runs the window loops until u holds while the pointer moves on, as a user's does: the event
	 * thread's wait for a closed window ends at the next event
	 */
	static void movingOn(final Until u) throws Exception {
		loop(new Until(){ int n; public boolean done(){
			Console.getConsole().setMousePos(10+n++%2, 10);
			return u.done();
		} });
	}

	@Test
	public void anInvitationTakesThePointerWhereItShows() throws Exception {
		other.onewayCommand(null, "invite_trade", new Integer(client.getUserInfo().entryid));
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		Component menu = find(root, AcceptMenuPanel.UserMenu.class);
		Vector2D v = menu.getGlobalPosition(menu.bnd.w/2, menu.bnd.h/2);
		Console.getConsole().setMousePos((int)v.x, (int)v.y);
		for(int i = 0; i < 3; i++) { client.step(); Thread.sleep(20); }
		assertSame(menu, client.getKWTManager().getMouseTarget());
	}
}
