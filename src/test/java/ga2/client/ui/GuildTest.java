package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ga2.data.GuildData;
import ga2.data.GuildInfo;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.ChatTargetBox;
import ga2.laf.amped2.ShutterManager;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.GuildRoomStagePanel;
import ga2.stage.ui.StagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.util.RaldelinUtil;

/**
 * In lounge 0 a guild is made from the shop's ETC page for game money; the player menu invites the
 * other player, who joins; a line sent to the guild reaches them, in the lounge and away from it,
 * and no one outside the guild; the guild's profile lists both; the guild room's guild menu saves
 * the master's notes and, for star points, an icon drawn in its icon editor, and shows the star
 * points left.
 */
public class GuildTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("guildtester", "guildother");
		otherInLounge();
	}

	@Test
	public void aGuildIsMadeJoinedTalkedToAndNoted() throws Exception {
		// the lounge menu's buy button, the ETC page, the guild making popup
		client.clickAtRest(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		client.clickAtRest(panel.itemlist.category[6].cnt);
		final Container[] guildtab = new Container[1];
		loop(new Until(){ public boolean done(){
			for(ShopBuyPanelBase.ItemList.PageBase.ItemListTabBase t : ((ShopBuyPanelBase.ItemList)panel.itemlist).page.tab) {
				if(t.show != null && t.show.kind == 10 && t.show.id == 1) guildtab[0] = t.cnt;
			}
			return guildtab[0] != null;
		} });
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(guildtab[0]);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) != null; } });
		final ShopItemPopup popup = (ShopItemPopup)find(root, ShopItemPopup.class);
		((TextInput)Container.findNamedComponent("input", popup)).setText("Guild1");
		client.clickAtRest(popup.ok);
		movingOn(new Until(){ public boolean done(){ return client.getUserInfo().guild != 0 && find(root, ShopItemPopup.class) == null; } });
		assertEquals(200, client.getUserData().items.getGameMoney());
		GuildData gd = client.getGuildData();
		assertEquals("Guild1", gd.name);
		client.clickAtRest(panel.menu_close);
		loop(new Until(){ public boolean done(){ return !panel.isVisible(); } });
		// a guild line in the lounge, where the other player stands in no guild yet
		chatTo(ChatTargetBox.ITEM_GUILD, "not for you");

		// the other player's name in the lounge's list opens the player menu: invite, guild, yes;
		// the other player accepts
		assertSame(lobby.toppanel.chat.showlog, client.click(lobby.toppanel.chat.showlog));
		invite("m2");
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.updateUserData(other.command("accept_guild", new Object[]{new Integer(client.getUserInfo().entryid)}));
		assertEquals(gd.id, other.getUserInfo().guild);
		loop(new Until(){ public boolean done(){ return client.getGuildData().members.length == 2; } });

		// in the lounge the member gets the next guild line as a guild line, and not the one before
		chatTo(ChatTargetBox.ITEM_GUILD, "hello member");
		final ChatLog log = ((StagePanel)other.getStageConnector().getStagePanel()).toppanel.chat.chatlog;
		loop(new Until(){ public boolean done(){ return LoungeChatTest.logged(log, "hello member") != null; } });
		assertEquals(ChatMessage.MSG_GUILD, LoungeChatTest.logged(log, "hello member").type);
		assertNull(LoungeChatTest.logged(log, "not for you"));

		// the other player leaves the lounge, as its exit does; a line sent to the chat target
		// popup's guild row, there since the guild was made, reaches them
		other.getStageConnector().sendToServer(BasicAmpedEvent.create(-1, AmpedEvent.LOGOUT_REQUEST, 0));
		other.getStageConnector().close();
		loop(new Until(){ public boolean done(){ return client.getStageConnector().getStage().getPlayerForUserID(other.getUserInfo().useridhash) == null; } });
		chatTo(ChatTargetBox.ITEM_GUILD, "hello guild");
		loop(new Until(){ public boolean done(){
			synchronized(other.getChatMessageList()) {
				for(Object o : other.getChatMessageList().msgs) if("hello guild".equals(((ChatMessage)o).msg)) return true;
			}
			return false;
		} });

		// the guild's profile, as a guild ranking row opens it (a new guild has no ranking yet);
		// a click beside it closes it
		final GuildInfo gi = (GuildInfo)client.getGuildInfoTable(new int[]{gd.id}).get(gd.id);
		run(new Runnable(){ public void run(){ GuildProfile.showGuildProfile(client.getUserData(), gi, client.getKWTManager()); } }, false);
		loop(new Until(){ public boolean done(){ return find(root, GuildProfile.class) != null; } });
		GuildProfile gp = (GuildProfile)find(root, GuildProfile.class);
		assertEquals("Guild1", ((TextFigure)Container.findNamedFigure("name", gp)).getText());
		assertEquals(2, gp.members.getListSize());
		client.atRest(gp);
		client.click(10, 10);
		loop(new Until(){ public boolean done(){ return find(root, GuildProfile.class) == null; } });

		// the guild menu is the guild room's: the lounge's exit, the world map's guild room link
		viaWorldMap(Container.findNamedComponent("exit", lobby), "guildroom");
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof GuildRoomStagePanel
				&& client.getStageConnector().getPlayer() != null
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		final GuildRoomStagePanel room = (GuildRoomStagePanel)client.getStageConnector().getStagePanel();

		// the master's notes are saved when the menu closes
		client.clickAtRest(Container.findNamedComponent("infomenu", room));
		loop(new Until(){ public boolean done(){ return room.getStageMenuHandler().getContent() instanceof GuildInfoPanel; } });
		final GuildInfoPanel info = (GuildInfoPanel)room.getStageMenuHandler().getContent();
		info.memoinput.setText("our notes");
		client.clickAtRest(Container.findNamedComponent("back", room));
		loop(new Until(){ public boolean done(){ return "our notes".equals(client.getGuildData().comment); } });

		// the icon: a dot drawn in the editor, saved for the icon price in star points
		client.clickAtRest(Container.findNamedComponent("infomenu", room));
		loop(new Until(){ public boolean done(){ return room.getStageMenuHandler().getContent() instanceof GuildInfoPanel; } });
		final GuildInfoPanel infoagain = (GuildInfoPanel)room.getStageMenuHandler().getContent();
		final int iconid = client.getGuildData().iconid, starpt = client.getGuildData().starpt;
		client.clickAtRest(infoagain.iconedit);
		loop(new Until(){ public boolean done(){ return find(root, ImageCanvas.class) != null; } });
		final ImageCanvas canvas = (ImageCanvas)find(root, ImageCanvas.class);
		client.atRest(canvas);
		Vector2D v = canvas.getGlobalPosition(20, 20);
		client.click((int)v.x, (int)v.y);
		final GuildInfoPanel.GuildIconEditor editor = (GuildInfoPanel.GuildIconEditor)find(root, GuildInfoPanel.GuildIconEditor.class);
		client.clickAtRest(editor.ok);
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return client.getGuildData().iconid != iconid && find(root, ImageCanvas.class) == null; } });
		assertEquals(starpt-10, client.getGuildData().starpt);
		assertEquals(RaldelinUtil.getScoreString(starpt-10), infoagain.starpt.getText());
		client.clickAtRest(Container.findNamedComponent("back", room));
	}
}
