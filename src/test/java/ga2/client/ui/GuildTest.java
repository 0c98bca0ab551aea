package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.GuildData;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.stage.ui.StagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.MouseEvent;

/**
 * In lounge 0 a guild is made from the shop's ETC page for game money; the player menu invites the
 * other player, who joins; a guild tell reaches them; the guild menu saves the master's notes.
 */
public class GuildTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("guildtester", "guildother");
	}

	@Test
	public void aGuildIsMadeJoinedTalkedToAndNoted() throws Exception {
		// the lounge menu's buy button, the ETC page, the guild making popup
		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(click(buymenu)); } }, true);
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		run(new Runnable(){ public void run(){ panel.changeCategory(6); } }, true);
		Container guildtab = null;
		for(ShopBuyPanelBase.ItemList.PageBase.ItemListTabBase t : ((ShopBuyPanelBase.ItemList)panel.itemlist).page.tab) {
			if(t.show != null && t.show.kind == 10 && t.show.id == 1) guildtab = t.cnt;
		}
		final Container tab = guildtab;
		final Container root = client.getKWTManager().getRootContainer();
		final Thread presstab = run(new Runnable(){ public void run(){ tab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, false);
		loop(new Until(){ public boolean done(){ return find(root, ShopItemPopup.class) != null; } });
		final ShopItemPopup popup = (ShopItemPopup)find(root, ShopItemPopup.class);
		((TextInput)Container.findNamedComponent("input", popup)).setText("Guild1");
		run(new Runnable(){ public void run(){ popup.actionPerformed(click(popup.ok)); } }, true);
		loop(new Until(){ public boolean done(){ return !presstab.isAlive(); } });
		assertTrue(client.getUserInfo().guild != 0);
		assertEquals(200, client.getUserData().items.getGameMoney());
		GuildData gd = client.getGuildData();
		assertEquals("Guild1", gd.name);
		run(new Runnable(){ public void run(){ lobby.selectMenu(-1); } }, true);

		// the player menu's guild entry; the other player accepts
		final UserInfo target = client.getPlayerList().getByEntryID(other.getUserInfo().entryid);
		run(new Runnable(){ public void run(){ lobby.toppanel.processPlayerMenu(target, 6); } }, true);
		loop(new Until(){ public boolean done(){ return find(other.getRootPanel(), AcceptMenuPanel.UserMenu.class) != null; } });
		other.updateUserData(other.command("accept_guild", new Object[]{new Integer(client.getUserInfo().entryid)}));
		assertEquals(gd.id, other.getUserInfo().guild);
		loop(new Until(){ public boolean done(){ return client.getGuildData().members.length == 2; } });

		// a guild tell reaches the other member
		run(new Runnable(){ public void run(){
			lobby.toppanel.chat.input.setText("hello guild");
			lobby.toppanel.chat.guildTell("hello guild");
		} }, true);
		loop(new Until(){ public boolean done(){
			synchronized(other.getChatMessageList()) {
				for(Object o : other.getChatMessageList().msgs) if("hello guild".equals(((ChatMessage)o).msg)) return true;
			}
			return false;
		} });

		// the guild menu: the master's notes are saved when it closes
		run(new Runnable(){ public void run(){ lobby.selectMenu(StagePanel.MENU_GUILDINFO); } }, true);
		final GuildInfoPanel info = (GuildInfoPanel)lobby.getStageMenuHandler().getContent();
		info.memoinput.setText("our notes");
		run(new Runnable(){ public void run(){ lobby.selectMenu(-1); } }, true);
		assertEquals("our notes", client.getGuildData().comment);
	}
}
