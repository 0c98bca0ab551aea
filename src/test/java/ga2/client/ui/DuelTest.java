package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ga2.client.LobbyClient;
import ga2.data.UserData;
import ga2.data.net.DuelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.StageServer;
import ga2.stage.ui.DuelGameSetPanel;
import ga2.stage.ui.TournamentStagePanel;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;

/**
 * In the stadium (lounge 1) the duel menu opens the duel player list, which enters the player in
 * the channel's duel list; the other player enters too, and their row shows their profile and
 * challenge button (dlg/duelrequest2). They challenge the player, who accepts in the countdown
 * popup, and the channel server starts the duel: both players' clients go into the duel room,
 * its three rounds are fought to the duel's result (duelgameset2, with the reward), and the
 * channel server keeps the duel in both players' records.
 */
public class DuelTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("dueltester", "duelother", 1);
	}

	@Test
	public void anAcceptedChallengeStartsTheDuel() throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("duelmenu", lobby));
		loop(new Until(){ public boolean done(){ return find(root, DuelBattlePanel.class) != null; } });
		final DuelBattlePanel list = (DuelBattlePanel)find(root, DuelBattlePanel.class);
		assertEquals(5, ((DuelInfo)other.command("duel_getentry", new Integer(client.getUserInfo().entryid))).getCondition());

		// the other player enters and shows in the list
		assertTrue(((Boolean)other.command("duel_enter", new Object[]{new Integer(0), new Integer(0), new Integer(0)})).booleanValue());
		// the list's refresh button asks the server again, until their row shows
		Container row;
		for(int tries = 0; (row = row(list, "duelother")) == null; tries++) {
			assertTrue("their row never showed", tries < 20);
			client.clickAtRest(Container.findNamedComponent("refresh", list));
			for(int i = 0; i < 50 && row(list, "duelother") == null; i++) { client.step(); other.step(); Thread.sleep(20); }
		}

		// a click on their row shows their profile and challenge button; cancel closes it
		client.clickAtRest(row);
		loop(new Until(){ public boolean done(){ return find(root, DuelRequestPanel.class) != null; } });
		final DuelRequestPanel request = (DuelRequestPanel)find(root, DuelRequestPanel.class);
		assertEquals("duelother", ((TextFigure)Container.findNamedFigure("name", request)).getText());
		client.clickAtRest(Container.findNamedComponent("cancel", request));
		loop(new Until(){ public boolean done(){ return find(root, DuelRequestPanel.class) == null; } });

		// their challenge asks the player, who accepts
		assertEquals(0, ((Integer)other.command("duel_challengereq", new Object[]{new Integer(client.getUserInfo().entryid)})).intValue());
		loop(new Until(){ public boolean done(){ Component c = find(root, AmpedPopupWindow.class); return c != null && c.isVisible(); } });
		client.clickAtRest(Container.findNamedComponent("yes", (Container)find(root, AmpedPopupWindow.class)));

		// the server starts the duel and the player enters its room
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
		while(!(client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof TournamentStagePanel && client.getStageConnector().getPlayer() != null)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			other.step();
			Thread.sleep(10);
		}
		assertEquals(8, ((GameRoomInfo)client.getCurrentRoomInfo()).gametype);

		// the challenger's client goes into the duel room as the duel's start takes a player there
		final GameRoomInfo room = (GameRoomInfo)client.getCurrentRoomInfo();
		goIn(other, room);
		final StageServer ss = stageServer(room);

		// the player walks up to the other player, who stands still, across and (as the first round
		// places both players a little apart at random) up or down, and punches (C) until the
		// duel is won (the lead shows on both screens once a player is down to half HP): the result
		// of the duel (duelgameset2) with its reward shows on both screens, then the roulette on the
		// player's; keys are let go before the other's window takes its turn
		client.click(client.getStageConnector().getStageCanvas());
		end = System.currentTimeMillis()+2*LobbyClient.WAIT;
		boolean[] shown = new boolean[3];
		while(!(shown[0] && shown[1] && shown[2])) {
			shown[0] |= result(client);
			shown[1] |= result(other);
			shown[2] |= find(root, TreasureRouletPanel.class) != null;
			PlayerModel me = client.getStageConnector().getPlayer();
			AmpedModel them = client.getStageConnector().getStage().getPlayerForEntryID(other.getUserInfo().entryid);
			if(System.currentTimeMillis() >= end) fail("timed out: "+seen(shown, me, them, ss));
			if(me != null && them != null && !shown[0]) {
				int x = them.pos.x > me.pos.x ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT;
				int z = Math.abs(them.pos.z - me.pos.z) < 0.2f ? 0 : them.pos.z > me.pos.z ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
				client.key(x, true);
				if(z != 0) client.key(z, true);
				client.key(x, false);
				if(z != 0) client.key(z, false);
				client.key(KeyEvent.VK_C, true);
				client.key(KeyEvent.VK_C, false);
			}
			client.step();
			other.step();
			Thread.sleep(10);
		}
		assertEquals(2, ss.getPlayerEntryNum());
		for(LobbyClient c : new LobbyClient[]{client, other}) {
			UserData ud = server.getChannel(0).getEntry(c.getUserInfo().entryid).getUserData();
			assertEquals(1, ud.rec.totalrec.gamecount);
		}
	}

	/**
	 * what the fight loop sees, for its time-out message: the results shown, the player (whether
	 * it takes the keys) and the other on the client's stage, both on the stage server, and where
	 * the keyboard focus is
	 */
	static String seen(boolean[] shown, PlayerModel me, AmpedModel them, StageServer ss) {
		String s = "shown "+Arrays.toString(shown)+"; me "+(me == null ? "null" : me.pos+" HP "+me.HP+(me.isControllable() ? "" : " not")+" controllable")
			+"; them "+(them == null ? "null" : them.pos+" HP "+((PlayerModel)them).HP)+"; on the server";
		for(int i = 0; i < ss.getPlayerEntryNum(); i++) s += " "+ss.playerEntryAt(i).getPlayerModel().pos+" HP "+ss.playerEntryAt(i).getPlayerModel().HP;
		Component f = client.getKWTManager().getFocusedComponent();
		return s+"; controller "+(((PlayerController)client.getStageConnector().getController()).isEnabled() ? "on" : "off")+", focus "+(f == null ? null : f.getClass().getSimpleName());
	}

	/** whether the duel's result with its reward shows on c's screen */
	static boolean result(LobbyClient c) {
		Object panel = c.getStageConnector() == null ? null : c.getStageConnector().getStagePanel();
		DuelGameSetPanel result = panel instanceof TournamentStagePanel ? (DuelGameSetPanel)find((Container)panel, DuelGameSetPanel.class) : null;
		return result != null && ((TextFigure)Container.findNamedFigure("getscore", (Container)Container.findNamedComponent("reward", result))).getText().length() > 0;
	}

	/** the row of the duel list that shows the named player, or null */
	static Container row(DuelBattlePanel list, String name) {
		synchronized(KWTManager.PAINT_LOCK) {
			Container rows = (Container)((ScrollPane)Container.findNamedComponent("scroll", list)).getContent();
			for(int i = 0; i < rows.getComponentCount(); i++) {
				Container r = (Container)rows.componentAt(i);
				if(name.equals(((TextFigure)Container.findNamedFigure("listname", r)).getText())) return r;
			}
		}
		return null;
	}
}
