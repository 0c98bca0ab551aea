package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.net.ChatMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.KeyEvent;

/**
 * In lounge 0 the player menu's friend entry invites the other player; once they accept, the
 * friend list shows them online, and the menu's remove entry drops them on the server. A line
 * typed as "/name text" is told to that player.
 */
public class FriendsTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("friendtester", "friendother");
		otherInLounge();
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

	@Test
	public void aLineTypedAsSlashNameIsToldToThatPlayer() throws Exception {
		lobby.toppanel.chat.input.setText("/friendother hello you");
		lobby.toppanel.chat.input.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
		loop(new Until(){ public boolean done(){
			synchronized(other.getChatMessageList()) {
				for(Object o : other.getChatMessageList().msgs) if("hello you".equals(((ChatMessage)o).msg)) return ((ChatMessage)o).type == ChatMessage.MSG_TELL;
			}
			return false;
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
