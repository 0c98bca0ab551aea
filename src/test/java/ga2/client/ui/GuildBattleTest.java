package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.ShopData;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.server.ChannelServer;
import ga2.setting.FluidSetting;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.GameSetGuildbattlePanel;
import ga2.stage.ui.StagePanel;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;

/**
 * Two guilds of two: the player's (with the other player) and a second one. In the stadium the
 * automatch menu of a guild member asks which match (dlg/select_match); the guild battle's entry
 * dialog (dlg/guildbattleentry) enters the player. Once the other three have entered, the
 * channel server matches the two guilds into a guild battle (tournament 5), all four go in, and
 * the round's result shows in the guild battle's result (dlg/result_guildbattle).
 */
public class GuildBattleTest extends TwoPlayerLounge {
	static LobbyClient third, fourth;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		// made before the lounge's two, so that MAIN's static client stays the one in the lounge
		third = new LobbyClient();
		fourth = new LobbyClient();
		start("gbtester", "gbtester2", 1);
		// named so that the lounge's clean-up takes their cache files too
		enterChannel(third, "gbtester3");
		enterChannel(fourth, "gbtester4");
	}

	@AfterClass
	public static void logoutGuildB() throws Exception {
		if(third != null) third.logout();
		if(fourth != null) fourth.logout();
	}

	/** master makes a guild as the shop's guild making popup does, and member joins it */
	static void guild(LobbyClient master, LobbyClient member, String name) throws Exception {
		ShopData.Item[] items = FluidSetting.getSetting().shop.item;
		int id = -1;
		for(int i = 0; i < items.length; i++) if(items[i].kind == 10 && items[i].id == 1) id = items[i].getID();
		master.updateUserData(master.command("buy_special", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop),
			new Object[]{new Integer(id), name, new Integer(-1)}}));
		member.updateUserData(member.command("accept_guild", new Object[]{new Integer(master.getUserInfo().entryid)}));
		assertTrue(member.getUserInfo().guild != 0);
	}

	@Test
	public void twoEnteredGuildsAreMatchedIntoAGuildBattle() throws Exception {
		guild(client, other, "GuildA");
		guild(third, fourth, "GuildB");
		// the player list as the lounge's next refresh brings it
		client.invokeChannelUpdate(1, true);

		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("automatch_ready", lobby));
		loop(new Until(){ public boolean done(){ return find(root, AmpedPopupWindow.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("select1", (Container)find(root, AmpedPopupWindow.class)));
		loop(new Until(){ public boolean done(){ return find(root, GuildBattleEntryDialog.class) != null; } });
		client.clickAtRest(Container.findNamedComponent("ok", (Container)find(root, GuildBattleEntryDialog.class)));
		loop(new Until(){ public boolean done(){ return lobby.ameiw instanceof GuildBattleEntryInfoWindow && lobby.ameiw.getParent() != null; } });

		// the other three enter as their entry dialogs' OK does
		for(LobbyClient c : new LobbyClient[]{other, third, fourth}) {
			assertTrue(((Boolean)c.command("guildbattle_entry", null)).booleanValue());
		}

		// the server matches the guilds; 10 s later the player goes into the guild battle's room
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!(client.getCurrentRoomInfo() instanceof GameRoomInfo && client.getStageConnector() != null
				&& client.getStageConnector().getPlayer() != null)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for(LobbyClient c : new LobbyClient[]{client, other, third, fourth}) c.step();
			Thread.sleep(10);
		}
		final GameRoomInfo room = (GameRoomInfo)client.getCurrentRoomInfo();
		assertEquals(5, room.gameid);
		assertEquals(4, room.members.length);

		// the other three go in as the match takes each player there
		for(LobbyClient c : new LobbyClient[]{other, third, fourth})goIn(c, room);
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		final StageServer ss = ((StageServerRunner)gr.get(server.getChannel(0))).getStageServer(room.ssid);

		// a one second round; the result's pages follow each other (each page's next button is
		// pressed as it shows) up to the guild battle's result with both teams' guilds and points
		end = System.currentTimeMillis()+LobbyClient.WAIT;
		Object page = null;
		Container last = null;
		while(last == null || ((TextFigure)Container.findNamedFigure("guildname", (Container)Container.findNamedComponent("r_guild", last))).getText().length() == 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if(ss.getStage().getTimeLimit() > 1000) ss.getStage().setTimeLimit(1000);
			for(LobbyClient c : new LobbyClient[]{client, other, third, fourth}) c.step();
			Thread.sleep(10);
			Object panel = client.getStageConnector() == null ? null : client.getStageConnector().getStagePanel();
			final GameSetGuildbattlePanel gs = panel instanceof StagePanel ? (GameSetGuildbattlePanel)find((Container)panel, GameSetGuildbattlePanel.class) : null;
			if(gs == null || BattleTest.get(gs, "result") == page) continue;
			page = BattleTest.get(gs, "result");
			if(Container.findNamedComponent("t1point", (Container)page) != null) {
				last = (Container)page;
				continue;
			}
			client.clickAtRest((Component)BattleTest.get(gs, "next"));
		}
		assertEquals("GuildA", ((TextFigure)Container.findNamedFigure("guildname", (Container)Container.findNamedComponent("l_guild", last))).getText());
		assertEquals("GuildB", ((TextFigure)Container.findNamedFigure("guildname", (Container)Container.findNamedComponent("r_guild", last))).getText());
		assertTrue(((TextFigure)Container.findNamedFigure("total", (Container)Container.findNamedComponent("t1point", last))).getText().length() > 0);
	}
}
