package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.server.ChannelServer;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.DuelRule;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.TournamentStagePanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.RichTextFigure;

/**
 * A won duel ends in the treasure roulette (dlg/treasureroulet) with the prize the stage server
 * drew from treasure table 13 of conf/game.conf, weapon 1, which the channel server puts into the
 * winner's items. Both players enter the stadium's duel list and the duel starts on the player's
 * acceptance (a click on yes); the other player's connection to the duel room drops once the round
 * runs, so the player wins. The player's client runs with -lang kr and their account has cleared
 * the episodes of episode ranks 1 and 2, so the won duel's score first shows the episode rank-up
 * notice (dlg/rankupep).
 */
public class TreasureRouletTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		// the client's -lang kr, and an account that has cleared the episodes of episode ranks 1 and 2
		GameSetting.setDefaultLanguage("kr");
		cleared = new int[]{1, 2, 3, 5, 10, 6, 7, 9, 11};
		start("roulettetester", "rouletteother", 1);
	}

	@Test
	public void aWonDuelsPrizeLandsInTheItems() throws Exception {
		final int eid = client.getUserInfo().entryid;
		final int before = server.getChannel(0).getEntry(eid).getUserData().items.hasItems(7, 1);
		// both players enter the duel list, the other challenges and the player accepts (as PlaybackTest)
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("duelmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, DuelBattlePanel.class) != null; } });
		assertTrue(((Boolean)other.command("duel_enter", new Object[]{new Integer(0), new Integer(0), new Integer(0)})).booleanValue());
		assertEquals(0, ((Integer)other.command("duel_challengereq", new Object[]{new Integer(eid)})).intValue());
		loop(new Until(){ public boolean done(){ Component c = find(root, AmpedPopupWindow.class); return c != null && c.isVisible(); } });
		client.clickAtRest(Container.findNamedComponent("yes", (Container)find(root, AmpedPopupWindow.class)));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof TournamentStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });

		// the other player comes into the duel room (a stage entry of their account stands in for
		// their client), and their connection drops once the round runs
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		StageServerRunner runner = (StageServerRunner)gr.get(server.getChannel(0));
		final StageServer ss = runner.getStageServer(((GameRoomInfo)client.getCurrentRoomInfo()).ssid);
		Constructor<StageServerPlayerEntry.Debug> debug = StageServerPlayerEntry.Debug.class.getDeclaredConstructor(StageServer.class);
		debug.setAccessible(true);
		final StageServerPlayerEntry otherentry = debug.newInstance(ss);
		Method login = StageServer.class.getDeclaredMethod("login", StageServerPlayerEntry.class, int.class, UserData.class);
		login.setAccessible(true);
		int oid = other.getUserInfo().entryid;
		login.invoke(ss, otherentry, new Integer(oid), server.getChannel(0).getEntry(oid).getUserData());
		loop(new Until(){ public boolean done(){ return ss.getPlayerEntryNum() == 2; } });
		loop(new Until(){ public boolean done(){ return ss.getStage().rule instanceof DuelRule; } });
		ss.remoteClosed(otherentry);

		// the won duel's score 10 reaches rank 9, episode rank 4: the notice shows, and its close closes it
		// once it has come up (its first frame places its parts)
		loop(new Until(){ public boolean done(){
			RankupEpisodePanel r = (RankupEpisodePanel)find(root, RankupEpisodePanel.class);
			return r != null && r.getPassTime() > 0;
		} });
		RankupEpisodePanel rankup = (RankupEpisodePanel)find(root, RankupEpisodePanel.class);
		assertEquals("Episode rank 4", ((RichTextFigure)Container.findNamedFigure("desc0", rankup)).getText());
		Container rankupclose = (Container)Container.findNamedComponent("close", rankup);
		assertSame(rankupclose, client.click(rankupclose));
		loop(new Until(){ public boolean done(){ return find(root, RankupEpisodePanel.class) == null; } });
		// before its 3 s were up
		assertTrue(rankup.getPassTime() < 3000);
		loop(new Until(){ public boolean done(){ return find(root, TreasureRouletPanel.class) != null; } });
		final TreasureRouletPanel roulette = (TreasureRouletPanel)find(root, TreasureRouletPanel.class);
		// one row, spinning towards the prize the stage server drew
		assertTrue(roulette.isShowRoulet());
		assertTrue(roulette.roulets[0].roulet.rouletspeed > 0);
		assertTrue(!roulette.roulets[1].cnt.isVisible());
		UserItems.Item won = ((DuelReward)client.getStageConnector().gamereward).treasure;
		assertEquals(7, won.kind);
		assertEquals(1, won.id);
		// the first press stops the spin, the next closes the roulette
		final Container close = (Container)Container.findNamedComponent("close", roulette);
		client.clickAtRest(close);
		loop(new Until(){ public boolean done(){ return roulette.roulets[0].roulet.rouletspeed == 0; } });
		client.clickAtRest(close);
		loop(new Until(){ public boolean done(){ return find(root, TreasureRouletPanel.class) == null; } });

		// the channel server has put the prize into the player's items
		loop(new Until(){ public boolean done(){ return client.getUserData().items.hasItems(7, 1) == before+1; } });
		assertEquals(before+1, server.getChannel(0).getEntry(eid).getUserData().items.hasItems(7, 1));
	}
}
