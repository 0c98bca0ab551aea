package ga2.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.FragmentEvent;
import ga2.stage.event.StageSetupEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.io.ExternalizerOutputStream;
import raldelin.net.ConnectionEngine;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ThreadPool;

/**
 * Connectors logged into stage servers of the shipped game data: in the same process and over
 * 127.0.0.1. A test-play stage on the first lounge's stage data holds one NPC entry before the
 * connector's player comes in.
 */
public class StageConnectorTest {
	static String stagedata;
	static int npc0, npc1;
	static ConnectionEngine serverengine, clientengine;

	@BeforeClass
	public static void loadGameData() throws Exception {
		raldelin.io.Externalizer.setDefault(ga2.data.AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		GameSetting.initSetting(new File("conf/game.conf"));
		GameSetting set = GameSetting.getSetting();
		stagedata = "/stage/lounge0/lounge0.sd2";
		npc0 = set.npc[0].getID();
		npc1 = set.npc[set.npc.length > 1 ? 1 : 0].getID();
		serverengine = new ConnectionEngine("StageConnectorTest server");
		clientengine = new ConnectionEngine("StageConnectorTest client");
	}

	static UserData userData(int eid) {
		UserData ud = new UserData();
		ud.info = GameSetting.getSetting().getNPCInfo(npc1).clone();
		ud.info.entryid = eid;
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.info.name);
		return ud;
	}

	static StageServer testPlayWithOneNPC(Stage s) {
		StageServer ss = new StageServer(s);
		ss.setupTestPlay(stagedata);
		ss.loginNPC(npc0);
		return ss;
	}

	static TreeSet players(Stage s) {
		TreeSet ids = new TreeSet();
		AmpedModel[] a = s.getPlayers();
		for (int l = 0; l < a.length && a[l] != null; l++) ids.add(a[l].getID() + ":" + ((PlayerModel)a[l]).getName());
		return ids;
	}

	static int freePort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	static StageServerRunner runner(int port) {
		StageServerRunner r = new StageServerRunner.Basic(new InetSocketAddress("127.0.0.1", port), false, serverengine);
		r.setThreadPool(new ThreadPool("StageConnectorTest", 2));
		return r;
	}

	@Test
	public void localConnectorGetsItsSetupAndTheServersPlayers() {
		StageServer ss = testPlayWithOneNPC(new StageClient());
		int eid = 0x1234;
		StageConnector.Local con = new StageConnector.Local();
		con.updateUserData(userData(eid));
		con.setStageServer(ss);
		con.setLoginInfo(eid);
		assertTrue(con.login());

		assertEquals(2, con.getGameState());
		assertSame(ss.getStage(), con.getStage());
		PlayerViewModel p = con.getPlayer();
		assertNotNull(p);
		assertSame(ss.getPlayerEntry(eid).getPlayerModel(), p);
		assertEquals(StageServerPlayerEntry.STATE_OK, ss.getPlayerEntry(eid).getState());
		assertEquals(2, players(con.getStage()).size());
		con.updateStage();

		// a second login (a new task on the same server) takes over the entry with a new player
		assertTrue(con.login());
		assertEquals(2, ss.getPlayerEntryNum());
		assertSame(ss.getPlayerEntry(eid).getPlayerModel(), con.getPlayer());
		assertTrue(con.getPlayer() != p);

		con.sendBasicToServer(AmpedEvent.LOGOUT_REQUEST);
		assertEquals(-1, con.getGameState());
		con.close();
	}

	@Test
	public void testPlayLogsInAsATestUserWhereNobodySuppliesUserData() {
		// as the stage editor's TestPlayPanel joins them: no runner, no user data for entry 10
		StageServer ss = new StageServer(new StageClient());
		ss.setupTestPlay(ResourceManager.getContent(stagedata));
		StageConnector.Local con = new StageConnector.Local();
		con.setStageServer(ss);
		con.setLoginInfo(10);
		assertTrue(con.login(true));
		con.getStage().startStage();
		con.updateStage();

		assertEquals(2, con.getGameState());
		assertNotNull(con.getUserData());
		assertSame(con.getUserData(), ss.getPlayerEntry(10).getUserData());
		assertSame(ss.getPlayerEntry(10).getPlayerModel(), con.getPlayer());
		con.close();
	}

	@Test
	public void remoteConnectorGetsItsSetupAndTheServersPlayersOverLoopback() throws Exception {
		int port = freePort();
		StageServerRunner r = runner(port);
		StageServer ss = testPlayWithOneNPC(new Stage());
		int ssid = ss.bindServer(r);
		int eid = 0x2345;
		UserData ud = userData(eid);
		ss.putUserData(eid, ud);

		StageConnector.Remote con = new StageConnector.Remote(clientengine);
		con.updateUserData(ud);
		con.setLoginInfo(eid, ud.info.useridhash, "127.0.0.1:" + port, ssid, "");
		StageConnector.Remote.testLogin(eid, ud.info.useridhash, "127.0.0.1:" + port, ssid, clientengine);
		assertTrue(con.login());
		long end = System.currentTimeMillis() + 10000;
		while (con.getGameState() != 2) {
			assertTrue("no game ready, state " + con.getGameState(), System.currentTimeMillis() < end);
			r.updateAllStage();
			con.updateStage();
			Thread.sleep(10);
		}
		assertEquals(ss.getStage().getStageMode(), con.getStage().getStageMode());
		assertEquals(players(ss.getStage()), players(con.getStage()));
		assertEquals(ss.getPlayerEntry(eid).getPlayerModel().getID(), con.getPlayerID());

		// a clock sync to a runner without a channel server is answered too; then a lock from the
		// server is answered, so the entry takes gameplay events again
		con.nextclocksync = 0;
		con.updateStage();
		StageServerPlayerEntry.Remote e = (StageServerPlayerEntry.Remote)ss.getPlayerEntry(eid);
		e.sendLock();
		while (e.unlockid != e.lockid) {
			assertTrue("lock not answered", System.currentTimeMillis() < end);
			r.updateAllStage();
			con.updateStage();
			Thread.sleep(10);
		}

		con.close();
		r.close();
		ss.close();
	}

	@Test
	public void refusedLoginsReportTheServersError() throws Exception {
		int port = freePort();
		StageServerRunner r = runner(port);
		StageServer ss = testPlayWithOneNPC(new Stage());
		int ssid = ss.bindServer(r);
		int eid = 0x3456;
		UserData ud = userData(eid);

		// no user data for the entry: the server refuses with an AmpedException
		try {
			StageConnector.Remote.testLogin(eid, ud.info.useridhash, "127.0.0.1:" + port, ssid, clientengine);
			fail("test login accepted without user data");
		} catch (AmpedException ex) {
		}

		// unknown stage id: the runner answers with its NullPointerException
		StageConnector.Remote con = new StageConnector.Remote(clientengine);
		con.updateUserData(ud);
		con.setLoginInfo(eid, ud.info.useridhash, "127.0.0.1:" + port, ssid + 1, "");
		assertFalse(con.login());
		assertEquals(-2, con.getGameState());
		assertTrue(con.getErrobj() instanceof NullPointerException);
		assertFalse(con.sendToServer(new StageSetupEvent()));

		r.close();
		ss.close();
	}

	@Test
	public void aSetupSplitIntoFragmentsIsMergedWhateverTheirOrder() throws Exception {
		StageServer ss = testPlayWithOneNPC(new Stage());
		StageSetupEvent se = ss.getStage().getStageSetupEvent(AmpedEvent.STAGE_SETUP);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
		se.encode(eos);
		eos.flush();
		byte[][] parts = RaldelinUtil.splitBytes(baos.toByteArray(), 100);
		assertTrue(parts.length > 2);

		StageConnector.Remote con = new StageConnector.Remote(clientengine);
		con.setLoginInfo(-1, 1, "127.0.0.1:1", 0, "");
		// a stale fragment of another event must not end up in the merge
		con.processAmpedEvent(FragmentEvent.create(7, 0, parts.length, new byte[]{1, 2, 3}));
		for (int l = parts.length - 1; l >= 0; l--) {
			assertEquals(null, con.getStage().getStageData());
			con.processAmpedEvent(FragmentEvent.create(8, l, parts.length, parts[l]));
		}
		assertNotNull(con.getStage().getStageData());
		assertEquals(players(ss.getStage()), players(con.getStage()));
		ss.close();
	}
}
