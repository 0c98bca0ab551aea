package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.MouseEvent;

/**
 * In lounge 0 the player menu's friend entry invites the other player; once they accept, the
 * friend list shows them online, and the menu's remove entry drops them on the server.
 */
public class FriendsTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("friendtester", "friendother");
	}

	@Test
	public void aFriendIsAddedShownOnlineAndRemoved() throws Exception {
		final UserInfo target = client.getPlayerList().getByEntryID(other.getUserInfo().entryid);
		final int uid = target.useridhash;
		run(new Runnable(){ public void run(){ lobby.toppanel.processPlayerMenu(target, 4); } }, true);
		// the other player's client gets the invitation and accepts it
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.command("accept_friend", new Object[]{new Integer(client.getUserInfo().entryid)});
		loop(new Until(){ public boolean done(){ return client.getUserData().relations.isFriend(uid); } });
		assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().relations.isFriend(uid));

		// the list's friend tab: one friend, on this channel
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		run(new Runnable(){ public void run(){
			pl.tab.setSelectedIndex(1);
			pl.actionPerformed(click(pl.tab));
		} }, true);
		assertEquals(1, pl.players.getListSize());
		// listed under their live entry id: online
		assertNotNull(pl.players.getPlayer(other.getUserInfo().entryid));

		run(new Runnable(){ public void run(){ lobby.toppanel.processPlayerMenu(target, 5); } }, true);
		assertFalse(client.getUserData().relations.isFriend(uid));
		assertFalse(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserData().relations.isFriend(uid));
	}

	@Test
	public void anInvitationTakesThePointerWhereItShows() throws Exception {
		other.onewayCommand(null, "invite_trade", new Integer(client.getUserInfo().entryid));
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		Component menu = find(root, AcceptMenuPanel.UserMenu.class);
		Vector2D v = menu.getGlobalPosition(menu.bnd.w/2, menu.bnd.h/2);
		MouseEvent move = new MouseEvent(503, 0, (int)v.x, (int)v.y, 0, false, 0);
		client.getKWTManager().deliverEvent(move, 0);
		assertSame(menu, move.getSource());
	}
}
