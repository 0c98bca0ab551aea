package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.MyRoomData;
import ga2.data.UserInfo;
import ga2.laf.amped2.PlayerProfile;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MyRoomStagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * In lounge 0 the other player's name opens the player menu, whose profile entry shows their
 * profile with the my room button; it and yes take the player into the other player's my room,
 * whose comments menu writes a comment and lists it. Then, in the player's own my room (the room's
 * exit, the lounge's world map button and the map's my room link), the settings menu closes the
 * room to all and opens it again: the room's enter level in the player's data follows, and the
 * other player sees the room open.
 */
public class MyRoomVisitTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("visittester", "visitother");
		otherInLounge();
	}

	@Test
	public void aVisitorEntersAnothersMyRoomAndTheRoomOpensAgain() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		assertSame(lobby.toppanel.chat.showlog, client.click(lobby.toppanel.chat.showlog));
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		assertSame(pl.tab.componentAt(0), client.click(pl.tab.componentAt(0)));
		clickName(pl.players, other.getUserInfo().useridhash);
		clickIn("$Popup", "i0");
		loop(new Until(){ public boolean done(){ return find(root, PlayerProfile.class) != null; } });
		Component myroom = Container.findNamedComponent("myroom", (Container)find(root, PlayerProfile.class));
		assertTrue(myroom.isVisible());
		client.clickAtRest(myroom);
		clickIn(".AmpedPopupWindow", "yes");
		MyRoomStagePanel room = inMyRoom();
		assertEquals(other.getUserInfo().useridhash, ((MyRoomData)client.getStageConnector().getStage().getStageDataSource()).owneruid);

		// the comments menu: a comment written, confirmed with yes, heads the list
		client.clickAtRest(Container.findNamedComponent("commentsmenu", room));
		loop(new Until(){ public boolean done(){ return find(root, MyRoomCommentsPanel.class) != null; } });
		MyRoomCommentsPanel comments = (MyRoomCommentsPanel)find(root, MyRoomCommentsPanel.class);
		comments.commentinput.setText("hello visitor");
		client.clickAtRest(comments.writecomment);
		clickIn(".AmpedPopupWindow", "yes");
		final TextFigure first = (TextFigure)Container.findNamedFigure("comment", (Container)Container.findNamedComponent("c0", comments));
		movingOn(new Until(){ public boolean done(){ return "hello visitor".equals(first.getText()); } });

		// the room's exit leads back to the lounge; its world map button, then the map's my room link
		client.clickAtRest(Container.findNamedComponent("exit", room));
		movingOn(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getGameState() == 2;
		} });
		viaWorldMap(Container.findNamedComponent("exit", client.getStageConnector().getStagePanel()), "myroom");
		room = inMyRoom();

		// the settings menu closes the room to all (a2), then opens it again (a0); each closing of
		// the menu writes the level into the player's data, which the other player gets
		setEnterLevel(room, "a2");
		loop(new Until(){ public boolean done(){ return server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserInfo().myroomenterlv == 2; } });
		setEnterLevel(room, "a0");
		loop(new Until(){ public boolean done(){
			UserInfo seen = other.getPlayerList().getByEntryID(client.getUserInfo().entryid);
			return server.getChannel(0).getEntry(client.getUserInfo().entryid).getUserInfo().myroomenterlv == 0
				&& seen != null && seen.myroomAvailable(other.getUserData());
		} });
	}

	/** waits for the my room the client is going into, shutter open */
	static MyRoomStagePanel inMyRoom() throws Exception {
		movingOn(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof MyRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		return (MyRoomStagePanel)client.getStageConnector().getStagePanel();
	}

	/** the settings menu, the enter level's box, the settings menu again to close it */
	static void setEnterLevel(MyRoomStagePanel room, String box) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		final Component menu = Container.findNamedComponent("myroomsettingmenu", room);
		client.clickAtRest(menu);
		loop(new Until(){ public boolean done(){ return find(root, MyRoomSettingPanel.class) != null; } });
		final MyRoomSettingPanel settings = (MyRoomSettingPanel)find(root, MyRoomSettingPanel.class);
		client.clickAtRest(Container.findNamedComponent(box, settings));
		client.clickAtRest(menu);
		loop(new Until(){ public boolean done(){ return find(root, MyRoomSettingPanel.class) == null; } });
	}
}
