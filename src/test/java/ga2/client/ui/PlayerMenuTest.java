package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserInfo;
import ga2.data.UserShortcuts;
import ga2.laf.amped2.PlayerPopupMenu;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.StagePanel;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * In lounge 0 the player menu opens on the equipment tab and walks through the records, guardian
 * list, quests, items and chat shortcuts; a shortcut typed in the chat tab is written to the
 * channel server when the menu closes and comes back in the user data. The records tab's records
 * button shows the player's records, its style's row with the level name.
 */
public class PlayerMenuTest extends LoungeTestBase {
	static LoungeStagePanel lobby;

	@BeforeClass
	public static void enter() throws Exception {
		final WorldMapScene map = worldMap("pmtester");
		client.click(map.link[0].cnt);
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
	}

	/** a field of the screens' packages */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** clicks c and runs the window loop until the stage menu shows a panel of the class */
	static void clickFor(Component c, final Class<?> panel) throws Exception {
		assertSame(c, client.click(c));
		loop(new Until(){ public boolean done(){ return panel.isInstance(lobby.getStageMenuHandler().getContent()); } });
	}

	@Test
	public void thePlayerMenuTabsOpenAndTheChatShortcutsAreSaved() throws Exception {
		// the lounge's player button opens the equipment tab, the tabs the other pages
		clickFor(Container.findNamedComponent("playermenu", lobby), PlayerEquipPanel.class);
		Object[] items = (Object[])get(Container.findNamedComponent("tab", lobby), "items");
		int[] tabs = {StagePanel.MENU_PLAYERRECORD, StagePanel.MENU_PLAYERLEAGUE, StagePanel.MENU_PLAYERITEM, StagePanel.MENU_PLAYERCHAT};
		Class[] panels = {PlayerRecordPanel.class, GuardianInfoPanel.class, PlayerItemPanel.class, PlayerChatPanel.class};
		for(int i = 0; i < tabs.length; i++) clickFor((Component)items[tabs[i]], panels[i]);
		PlayerChatPanel chat = (PlayerChatPanel)lobby.getStageMenuHandler().getContent();
		chat.getMsg(0).setText("good game");
		// back closes the menu, which writes the changes
		assertSame(Container.findNamedComponent("back", lobby), client.click(Container.findNamedComponent("back", lobby)));
		loop(new Until(){ public boolean done(){ return lobby.getStageMenuHandler().getContent() == null; } });
		UserShortcuts.ChatShortcut sc = client.getUserData().shortcuts.chatsc[0];
		assertEquals("good game", sc.msg);
	}

	@Test
	public void theRecordsButtonShowsThePlayersRecords() throws Exception {
		clickFor(Container.findNamedComponent("playermenu", lobby), PlayerEquipPanel.class);
		Object[] items = (Object[])get(Container.findNamedComponent("tab", lobby), "items");
		clickFor((Component)items[StagePanel.MENU_PLAYERRECORD], PlayerRecordPanel.class);
		click(Container.findNamedComponent("rec", (Container)lobby.getStageMenuHandler().getContent()));
		loop(new Until(){ public boolean done(){ return find(UserRecordsDialog.class) != null; } });
		// the row of the player's style names its level (conf/game.conf's style group lvname)
		UserRecordsDialog d = (UserRecordsDialog)find(UserRecordsDialog.class);
		Container row = (Container)find((Container)d.scroll.getContent(), UserRecordsDialog.StyleRecord.class);
		assertEquals("Lv.1", ((TextFigure)Container.findNamedFigure("lvname", row)).getText());
		click(Container.findNamedComponent("close", d));
		loop(new Until(){ public boolean done(){ return find(UserRecordsDialog.class) == null; } });
		assertSame(Container.findNamedComponent("back", lobby), client.click(Container.findNamedComponent("back", lobby)));
		loop(new Until(){ public boolean done(){ return lobby.getStageMenuHandler().getContent() == null; } });
	}

	@Test
	public void aPlayerBlacklistedFromThePlayerMenuIsIgnoredUntilRemoved() throws Exception {
		UserInfo rival = new UserInfo();
		rival.name = "rival";
		rival.useridhash = "rival".hashCode();
		rival.entryid = 99;
		TopPanel top = lobby.toppanel;
		top.processPlayerMenu(rival, PlayerPopupMenu.ID_BLACKLIST);
		assertTrue(client.getUserData().relations.isBlackList(rival.useridhash));
		// the black button shows the blacklist in the player board
		assertSame(top.playerlist.fblist.black, client.click(top.playerlist.fblist.black));
		assertTrue(top.showblacklist);
		assertEquals("rival", client.getBlackList()[0].name);
		top.processPlayerMenu(rival, PlayerPopupMenu.ID_BLACKLIST_REMOVE);
		assertTrue(!client.getUserData().relations.isBlackList(rival.useridhash));
	}
}
