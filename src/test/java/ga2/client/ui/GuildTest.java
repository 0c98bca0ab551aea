package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.GuildData;
import ga2.data.GuildInfo;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.StagePanel;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.MouseEvent;

/**
 * In lounge 0 a guild is made from the shop's ETC page for game money; the player menu invites the
 * other player, who joins; a guild tell reaches them; the guild's profile lists both; the guild
 * menu saves the master's notes and,
 * for star points, an icon drawn in its icon editor.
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

		// the guild's profile, as a guild ranking row opens it
		final GuildInfo gi = (GuildInfo)client.getGuildInfoTable(new int[]{gd.id}).get(gd.id);
		Thread profile = run(new Runnable(){ public void run(){ GuildProfile.showGuildProfile(client.getUserData(), gi, client.getKWTManager()); } }, false);
		loop(new Until(){ public boolean done(){ return find(root, GuildProfile.class) != null; } });
		GuildProfile gp = (GuildProfile)find(root, GuildProfile.class);
		assertEquals("Guild1", ((TextFigure)Container.findNamedFigure("name", gp)).getText());
		assertEquals(2, gp.members.getListSize());
		gp.end();
		final Thread pr = profile;
		loop(new Until(){ public boolean done(){ return !pr.isAlive(); } });

		// the guild menu: the master's notes are saved when it closes
		run(new Runnable(){ public void run(){ lobby.selectMenu(StagePanel.MENU_GUILDINFO); } }, true);
		final GuildInfoPanel info = (GuildInfoPanel)lobby.getStageMenuHandler().getContent();
		info.memoinput.setText("our notes");
		run(new Runnable(){ public void run(){ lobby.selectMenu(-1); } }, true);
		assertEquals("our notes", client.getGuildData().comment);

		// the icon: a dot drawn in the editor, saved for the icon price in star points
		run(new Runnable(){ public void run(){ lobby.selectMenu(StagePanel.MENU_GUILDINFO); } }, true);
		final GuildInfoPanel info2 = (GuildInfoPanel)lobby.getStageMenuHandler().getContent();
		final int iconid = client.getGuildData().iconid, starpt = client.getGuildData().starpt;
		Thread edit = run(new Runnable(){ public void run(){ info2.actionPerformed(click(info2.iconedit)); } }, false);
		loop(new Until(){ public boolean done(){ return find(root, ImageCanvas.class) != null; } });
		final ImageCanvas canvas = (ImageCanvas)find(root, ImageCanvas.class);
		run(new Runnable(){ public void run(){
			canvas.postEvent(new MouseEvent(501, 0x40, 20, 20, 1, false, 0));
			canvas.postEvent(new MouseEvent(502, 0x40, 20, 20, 1, false, 0));
		} }, true);
		final GuildInfoPanel.GuildIconEditor editor = (GuildInfoPanel.GuildIconEditor)find(root, GuildInfoPanel.GuildIconEditor.class);
		Thread ok = run(new Runnable(){ public void run(){ editor.actionPerformed(click(editor.ok)); } }, false);
		final AmpedPopupWindow[] cp = new AmpedPopupWindow[1];
		loop(new Until(){ public boolean done(){
			for(int i = 0; i < root.getComponentCount(); i++) {
				if(root.componentAt(i) != null && root.componentAt(i).getClass() == AmpedPopupWindow.class) cp[0] = (AmpedPopupWindow)root.componentAt(i);
			}
			return cp[0] != null && cp[0].isVisible();
		} });
		cp[0].postEvent(click(Container.findNamedComponent("yes", cp[0])));
		final Thread o = ok, e = edit;
		loop(new Until(){ public boolean done(){ return !o.isAlive() && !e.isAlive(); } });
		assertTrue(client.getGuildData().iconid != iconid);
		assertEquals(starpt-10, client.getGuildData().starpt);
		run(new Runnable(){ public void run(){ lobby.selectMenu(-1); } }, true);
	}
}
