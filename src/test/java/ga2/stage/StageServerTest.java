package ga2.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.PlaybackRecord;
import ga2.data.QuestData;
import ga2.data.StageConstants;
import ga2.data.TournamentData;
import ga2.data.TreasureTable;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.setting.GameSetting;
import ga2.stage.ai.RootInfo;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.quest.ClearSetProgressCompleter;
import ga2.stage.task.StageServerTask;
import ga2.stage.task.TournamentTaskChain;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.ResourceManager;

/**
 * Runs stage servers headless on the shipped game data, with NPC entries standing in for
 * players. The tournament is made here: one round on lounge 0's plain stage, one second long.
 */
public class StageServerTest {
	static int tourid;
	static int npc0, npc1;

	@BeforeClass
	public static void loadGameData() throws Exception {
		raldelin.io.Externalizer.setDefault(ga2.data.AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		GameSetting.initSetting(new File("conf/game.conf"));
		GameSetting set = GameSetting.getSetting();
		String sd = "/stage/lounge0/lounge0.sd2";
		TournamentData td = new TournamentData();
		td.name = "test";
		td.matching = sd;
		td.minplayers = 2;
		td.maxplayers = 8;
		TournamentData.Stage st = new TournamentData.Stage(sd);
		st.name = "test";
		st.desc = "";
		st.timelimit = 1;
		td.stage = new TournamentData.Stage[] { st };
		TournamentData[] tour = new TournamentData[set.tour.length + 1];
		System.arraycopy(set.tour, 0, tour, 0, set.tour.length);
		tourid = set.tour.length;
		tour[tourid] = td;
		set.tour = tour;
		npc0 = set.npc[0].getID();
		npc1 = set.npc[set.npc.length > 1 ? 1 : 0].getID();
	}

	static StageServer tournamentWithTwoNPCs() {
		StageServer ss = new StageServer(new Stage());
		ss.setupTournament(tourid, 0);
		ss.loginNPC(npc0);
		ss.loginNPC(npc1);
		return ss;
	}

	static void ready(StageServerPlayerEntry e) {
		e.processAmpedEvent(MatchingEvent.create_2(e.getPlayerModel().getID(), 0));
	}

	/**
	 * Updates the stage, each entry asking to skip ahead as the game-set panel does, until the
	 * task is no longer t.
	 */
	static StageServerTask runWhile(StageServer ss, StageServerTask t, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (ss.getTask() == t) {
			assertTrue("task " + t + " did not end in " + ms + " ms", System.currentTimeMillis() < end);
			ss.update();
			for (int l = 0; l < ss.getPlayerEntryNum(); l++) ready(ss.playerEntryAt(l));
			Thread.sleep(20);
		}
		return ss.getTask();
	}

	@Test
	public void twoNPCsPlayATournamentRoundToTheEnd() throws Exception {
		StageServer ss = tournamentWithTwoNPCs();
		PlaybackRecord rec = new PlaybackRecord();
		ss.setPlaybackRecord(rec);
		StageServerTask room = ss.getTask();
		assertTrue(room instanceof TournamentTaskChain.TournamentMatchingTask);
		assertEquals(2, ss.getPlayerEntryNum());

		StageServerTask round = runWhile(ss, room, 10000);
		assertTrue(round instanceof TournamentTaskChain.TournamentStageTask);
		assertEquals(StageConstants.STAGEMODE_TOURNAMENT, ss.getStage().getStageMode());
		assertTrue(ss.getStage().rule instanceof DeathmatchRule);
		for (int l = 0; l < 2; l++) {
			PlayerModel pm = ss.playerEntryAt(l).getPlayerModel();
			assertSame(pm, ss.getStage().getModel(pm.getID()));
		}

		StageServerTask back = runWhile(ss, round, 30000);
		assertTrue(back instanceof TournamentTaskChain.TournamentMatchingTask);
		assertEquals(2, ss.getPlayerEntryNum());

		TournamentRecord result = null;
		for (AmpedEvent e; (e = rec.nextEvent(Integer.MAX_VALUE)) != null;) {
			if (e instanceof StagePanelEvent && ((StagePanelEvent)e).subid == StagePanelEvent.STAGEPANEL_GAMESET) result = (TournamentRecord)((StagePanelEvent)e).args[0];
		}
		assertNotNull(result);
		assertEquals(tourid, result.tourid);
		assertEquals(2, result.finalrecord.length);
		assertTrue(result.finalrecord[0].score >= result.finalrecord[1].score);
		ss.close();
	}

	@Test
	public void aComputerPlayerWalksUpToAPlayerAndHitsIt() throws Exception {
		StageServer ss = new StageServer(new Stage());
		ss.setupTournament(tourid, 0);
		ss.loginNPC(npc0);
		UserData ud = new UserData();
		ud.info = new UserInfo();
		ud.info.name = "player";
		ud.info.entryid = 1;
		ss.login(new StageServerPlayerEntry.Debug(ss), 1, ud);
		StageServerTask room = ss.getTask();
		for (int l = 0; l < 2; l++) ready(ss.playerEntryAt(l));
		long end = System.currentTimeMillis() + 10000;
		while (ss.getTask() == room) {
			assertTrue(System.currentTimeMillis() < end);
			ss.update();
			Thread.sleep(20);
		}
		PlayerModel npc = ss.playerEntryAt(0).getPlayerModel(), player = ss.playerEntryAt(1).getPlayerModel();
		assertTrue(npc.isNPC() && !player.isNPC());
		player.pos.set(npc.pos.x + 6, npc.pos.y, npc.pos.z);
		int hp = player.HP;
		float closest = 6;
		end = System.currentTimeMillis() + LobbyClient.WAIT;
		while (player.HP == hp) {
			assertTrue("the player was not hit; closest " + closest, System.currentTimeMillis() < end);
			ss.update();
			closest = Math.min(closest, Vector3D.length(npc.pos, player.pos));
			Thread.sleep(20);
		}
		assertTrue(closest < 2);
		ss.close();
	}

	@Test
	public void logoutInARoundNeedsForceAndKeepsTheEntry() throws Exception {
		StageServer ss = tournamentWithTwoNPCs();
		ready(ss.playerEntryAt(0));
		long end = System.currentTimeMillis() + 10000;
		while (!(ss.getTask() instanceof TournamentTaskChain.TournamentStageTask)) {
			assertTrue(System.currentTimeMillis() < end);
			ss.update();
			Thread.sleep(20);
		}
		StageServerPlayerEntry e = ss.playerEntryAt(1);
		e.processAmpedEvent(BasicAmpedEvent.create(e.getPlayerModel().getID(), AmpedEvent.LOGOUT_REQUEST, 0));
		assertEquals(StageServerPlayerEntry.STATE_OK, e.getState());
		e.processAmpedEvent(BasicAmpedEvent.create(e.getPlayerModel().getID(), AmpedEvent.LOGOUT_REQUEST, 1));
		assertEquals(StageServerPlayerEntry.STATE_ENFORCE, e.getState());
		assertEquals(2, ss.getPlayerEntryNum());
		ss.close();
	}

	/** An item list a client sends to the lounge is not taken as the player's items there. */
	@Test
	public void aClientsItemListDoesNotReplaceThePlayersItems() throws Exception {
		StageServer ss = new StageServer(new Stage());
		ss.setupLounge(0);
		UserData ud = new UserData();
		ud.info = new UserInfo();
		ud.info.name = "player";
		ud.info.entryid = 1;
		ud.items = new UserItems();
		ss.putUserData(1, ud);
		StageServerPlayerEntry e = new StageServerPlayerEntry.Debug(ss);
		ss.login(e, 1, ud);
		UserItems sent = new UserItems();
		sent.addItem(new UserItems.Item((byte)7, 1, 1));
		e.processAmpedEvent(BasicAmpedEvent.create(e.getPlayerModel().getID(), AmpedEvent.UPDATE_USERDATA_REQ, sent));
		assertFalse(e.getUserData().items.hasItem(7, 1));
		ss.close();
	}

	/** In a time attack dungeon with one player, 3 keys count as 4 (x1.4). */
	@Test
	public void aKeyInATimeAttackDungeonCountsForTheParty() {
		GuardianData gd = GameSetting.getSetting().getGuardian();
		GuardianData.Episode[] oldep = gd.episode;
		DungeonData[] olddg = gd.dungeon;
		GuardianData.Episode ep = new GuardianData.Episode();
		ep.kind = 3;
		ep.timeattack = true;
		gd.episode = new GuardianData.Episode[oldep.length + 1];
		System.arraycopy(oldep, 0, gd.episode, 0, oldep.length);
		gd.episode[oldep.length] = ep;
		gd.dungeon = new DungeonData[] { null, null, null, null, new DungeonData() };
		StageServer ss = new StageServer(new Stage());
		try {
			ss.setupTournament(tourid, 0);
			ss.loginNPC(npc0);
			DungeonTimeAttackRule rule = new DungeonTimeAttackRule(oldep.length, ep);
			ss.getStage().setStageRule(rule);
			rule.setup();
			rule.pickedKey(3);
			assertEquals(4, rule.pickedKey());
		} finally {
			gd.episode = oldep;
			gd.dungeon = olddg;
			ss.close();
		}
	}

	/** A hit on a player already down after the game is set must not pay the bonus again. */
	@Test
	public void aHitAfterTheGameSetLeavesTheScoresAlone() throws Exception {
		StageServer ss = tournamentWithTwoNPCs();
		ss.loginNPC(npc0);
		StageServerTask round = runWhile(ss, ss.getTask(), 10000);
		assertTrue(round instanceof TournamentTaskChain.TournamentStageTask);
		DeathmatchRule rule = (DeathmatchRule)ss.getStage().rule;
		PlayerModel p0 = ss.playerEntryAt(0).getPlayerModel(), p1 = ss.playerEntryAt(1).getPlayerModel();
		rule.playerModelDamage(p1, p1.HP);
		rule.playerModelDamage(ss.playerEntryAt(2).getPlayerModel(), 10000);
		int score = p0.rec.score;
		rule.playerModelDamage(p1, 10);
		assertEquals(score, p0.rec.score);
		ss.close();
	}

	@Test
	public void aPlayersEventReachesTheOthersButIsNotEchoedToItsSender() {
		StageServer ss = new StageServer(new Stage());
		ss.setupTournament(tourid, 0);
		final ArrayList[] sent = { new ArrayList(), new ArrayList() };
		for (int l = 0; l < 2; l++) {
			final ArrayList s = sent[l];
			ss.loginNPC(new StageServerPlayerEntry.Debug(ss) {
				public void sendToClientWithoutLock(AmpedEvent e) {
					s.add(e);
					super.sendToClientWithoutLock(e);
				}
			}, l == 0 ? npc0 : npc1);
		}
		// as a remote entry receives it: the sender has applied it before sending
		StageServerPlayerEntry from = ss.playerEntryAt(0);
		AmpedEvent e = BasicAmpedEvent.create(from.getPlayerModel().getID(), AmpedEvent.PLAYER_MARK, 4);
		e.entry = from;
		from.processAmpedEvent(e);
		assertFalse(sent[0].contains(e));
		assertTrue(sent[1].contains(e));
		ss.close();
	}

	@Test
	public void aDisconnectInTheMatchingRoomRemovesTheEntryOnce() {
		StageServer ss = tournamentWithTwoNPCs();
		StageServerPlayerEntry e = ss.playerEntryAt(1);
		PlayerModel pm = e.getPlayerModel();
		ss.remoteClosed(e);
		ss.remoteClosed(e);
		assertEquals(1, ss.getPlayerEntryNum());
		assertEquals(null, ss.getStage().getModel(pm.getID()));
		assertEquals(null, ss.getPlayerEntry(e.getEntryID()));
		ss.close();
	}

	/** The prize roll follows the rates: an entry of rate 0 is never drawn. */
	@Test
	public void aPrizeOfRateZeroIsNeverDrawn() {
		TreasureTable tt = new TreasureTable();
		TreasureTable.Item never = new TreasureTable.Item(22, 100, 1);
		TreasureTable.Item always = new TreasureTable.Item(22, 100, 2);
		always.rate = 1;
		tt.items[0] = new TreasureTable.Item[] { never, always };
		assertEquals(2, tt.getTreasureItem_(0, -1).num);
	}

	/**
	 * The channel server checks a tournament reward against this list: the item of a collection
	 * quest the player challenges (quest 2 of the shipped data) is in it though the table lacks it.
	 */
	@Test
	public void aQuestItemIsAValidTournamentReward() {
		GameSetting set = GameSetting.getSetting();
		TournamentData td = new TournamentData();
		TournamentData.Stage st = new TournamentData.Stage("/stage/lounge0/lounge0.sd2");
		td.stage = new TournamentData.Stage[] { st };
		TournamentData old = set.tour[3];
		set.tour[3] = td;
		try {
			UserQuest quest = new UserQuest();
			quest.addChallenging(2);
			TournamentReward r = new TournamentReward();
			r.tourid = 3;
			assertTrue(TreasureTable.contain(st.getTreasureTable(quest, r, false), 12, 1));
		} finally {
			set.tour[3] = old;
		}
	}

	/**
	 * A set quest (stages 10 and 11 from progress 0 to 100): clearing stage 10 twice marks it once,
	 * so the set is done only when stage 11 is cleared too.
	 */
	@Test
	public void aSetQuestCountsAStageClearedTwiceOnce() {
		GameSetting set = GameSetting.getSetting();
		QuestData q = new QuestData();
		q.type = QuestData.QUEST_EVENT;
		q.algo = 9;
		q.ordernum = 1000;
		q.arg = new int[][] { { 10, 0, 100, 0, 0, 0, 0, 11 } };
		QuestData[] old = set.quest;
		boolean oldep2 = set.newstoryepisode2enabled;
		set.quest = new QuestData[old.length + 1];
		System.arraycopy(old, 0, set.quest, 0, old.length);
		set.quest[old.length] = q;
		set.newstoryepisode2enabled = true;
		try {
			UserQuest.Challenging c = new UserQuest.Challenging(old.length);
			ClearSetProgressCompleter qc = new ClearSetProgressCompleter();
			c.progress = qc.completeOrder(null, 10, c, null, null);
			c.progress = qc.completeOrder(null, 10, c, null, null);
			assertEquals(4, c.progress);
			assertEquals(100, qc.completeOrder(null, 11, c, null, null));
		} finally {
			set.quest = old;
			set.newstoryepisode2enabled = oldep2;
		}
	}

	/** A stage script's removeAreaJoin(0, 1) drops area 0's route to area 1 only. */
	@Test
	public void removingOneRouteKeepsTheAreasOtherRoutes() {
		RootInfo ri = new RootInfo(new Stage());
		for (int l = 0; l < 3; l++) ri.setArea(l, new Rect3D(l * 10, 0, 0, 4, 4, 4));
		Vector3D p = new Vector3D();
		ri.area(0).addJoin(1, p, p);
		ri.area(0).addJoin(2, p, p);
		ri.area(0).removeJoin(1);
		assertFalse(ri.area(0).isReachable(1));
		assertTrue(ri.area(0).isReachable(2));
		assertTrue(ri.area(2).isReachable(0));
	}

	/** A continue taken after the room's master, entry 2, has left goes on with the player still there. */
	@Test
	public void aContinueWithoutTheMasterResumesTheMission() throws Exception {
		StageServer ss = new StageServer(new Stage());
		try {
			ss.setupTournament(tourid, 0);
			UserData ud = new UserData();
			ud.info = new UserInfo();
			ud.info.name = "player";
			ud.info.entryid = 1;
			ss.login(new StageServerPlayerEntry.Debug(ss), 1, ud);
			GuardianRule rule = new GuardianRule(2, GameSetting.getSetting().getGuardian().episode[2]);
			ss.getStage().setStageRule(rule);
			rule.setup();
			UserItems items = new UserItems();
			items.addItem(new UserItems.Item((byte)15, 23, 1));
			rule.setMasterItemInfo(2, items);
			rule.updateRule();
			rule.episodeGameOver();
			assertEquals(GuardianRule.URM_CONTINUE_CHECK, rule.mode);
			rule.processRuleEvent(GuardianRule.CONTINUE, null, null);
			rule.updateRule();
			assertEquals(GuardianRule.URM_MAIN, rule.mode);
		} finally {
			ss.close();
		}
	}
}
