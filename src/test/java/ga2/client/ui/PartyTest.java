package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.net.ChatMessage;
import ga2.data.net.PartyInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ChatTargetBox;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * In lounge 0 clicks on the player list's party tab, its make button and the make popup's OK make
 * a party, which the tab shows. The tab also lists the other player's party, whose leader invites
 * the player: the accept menu's invitation and yes join it, the open tab shows both members, a
 * line sent to the chat target popup's party row reaches the leader as a party line, and the tab's
 * leave button leaves the party.
 */
public class PartyTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("partytester", "partyother");
	}

	@Test
	public void aPartyIsJoinedTalkedToAndLeft() throws Exception {
		PartyInfo made = (PartyInfo)other.command("make_party", new Object[]{new Integer(other.getUserInfo().entryid), "otherparty", new Byte((byte)4)});
		other.changePartyInfo(made);

		// the chat log button shows the player list beside the log
		final TopPanel.ChatHandler chat = lobby.toppanel.chat;
		assertSame(chat.showlog, client.click(chat.showlog));
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		assertSame(pl.tab.componentAt(3), client.click(pl.tab.componentAt(3)));
		loop(new Until(){ public boolean done(){ return pl.partylist.list.getComponentCount() == 1; } });

		// the leader invites the player, whose accept menu shows the invitation: its click, then yes
		other.command("invite_party", new Integer(client.getUserInfo().entryid));
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		client.clickAtRest(find(root, AcceptMenuPanel.UserMenu.class));
		clickIn(".AmpedPopupWindow", "yes");
		// the open party tab shows both members as the player joins
		movingOn(new Until(){ public boolean done(){ return "2 / 4".equals(pl.partyinfo.membernum.getText()); } });
		assertEquals(2, pl.partyinfo.memberlist.getListSize());

		// the party row of the chat target popup sends the line to the party, away from the lounge
		chatTo(ChatTargetBox.ITEM_PARTY, "hello party");
		loop(new Until(){ public boolean done(){
			synchronized(other.getChatMessageList()) {
				for(Object o : other.getChatMessageList().msgs) if("hello party".equals(((ChatMessage)o).msg)) return ((ChatMessage)o).type == ChatMessage.MSG_PARTY;
			}
			return false;
		} });

		// leave, confirmed in the small popup
		assertSame(pl.partyinfo.partyexit, client.click(pl.partyinfo.partyexit));
		loop(new Until(){ public boolean done(){ Component c = find(root, AmpedPopupWindow.class); return c != null && ((Container)c).getFrame() == 3; } });
		AmpedPopupWindow confirm = (AmpedPopupWindow)find(root, AmpedPopupWindow.class);
		Component yes = Container.findNamedComponent("yes", confirm);
		assertSame(yes, client.click(yes));
		movingOn(new Until(){ public boolean done(){ return client.getUserInfo().partyid == 0; } });
		assertEquals(0, server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserInfo().partyid);
	}

	@Test
	public void aPartyIsMadeByClicks() throws Exception {
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		// the game ready opens the shutter, which takes every window away: a player clicks after it
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getGameState() == 2; } });
		Component tab = pl.tab.componentAt(3);
		assertEquals(tab, client.click(tab));
		assertEquals(3, pl.listtype);
		assertEquals(pl.partylist.partycreate, client.click(pl.partylist.partycreate));
		final Container root = client.getKWTManager().getRootContainer();
		// the popup flies in from the pointer; OK is clicked once it stands
		loop(new Until(){ public boolean done(){ Component c = find(root, TopPanel.PartyCreate.class); return c != null && ((Container)c).getFrame() == 3; } });
		TopPanel.PartyCreate make = (TopPanel.PartyCreate)find(root, TopPanel.PartyCreate.class);
		assertEquals(make.ok, client.click(make.ok));
		loop(new Until(){ public boolean done(){ return client.getPartyInfo() != null && pl.partyinfo.membernum.getText().length() > 0; } });
		assertEquals("1 / 4", pl.partyinfo.membernum.getText());
		assertEquals(client.getPartyInfo().name, pl.partyinfo.name.getText());
		assertTrue(server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserInfo().partyid != 0);

		client.command("leave_party", null);
		client.partyLeaved();
	}
}
