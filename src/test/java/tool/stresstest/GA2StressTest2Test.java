package tool.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The load test's dummy clients against a channel server started from server/server.conf (free
 * ports, file databases in a temp folder), doing what their thread does on its timers.
 */
public class GA2StressTest2Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		int port = LocalChannelServer.port;

		// What the window's Start button sets.
		GA2StressTest2.test = new GA2StressTest2();
		GA2StressTest2.gui = new GA2StressTest2.GUI();
		GA2StressTest2.test.serverIP = "127.0.0.1";
		GA2StressTest2.test.port = port;
		GA2StressTest2.test.chID = 1;
		// No timed actions: the test takes each step itself.
		GA2StressTest2.test.loopLoginInterval = -1;
		GA2StressTest2.test.moveLoungeEnabled = false;
		GA2StressTest2.test.createRoomEnabled = false;
		GA2StressTest2.test.enterRoomEnabled = false;
	}

	@AfterClass
	public static void stop() throws Exception {
		GA2StressTest2.gui.dispose();
		LocalChannelServer.stop(server);
	}

	@Test
	public void dummyClientsLogInMoveLoungesMakeAndEnterARoom() throws Exception {
		GA2StressTest2.DummyClient a = GA2StressTest2.test.new DummyClient("stress1", "i");
		GA2StressTest2.DummyClient b = GA2StressTest2.test.new DummyClient("stress2", "i");
		try {
			// Login ends in the client's my room, whose stage server id is the user's id hash.
			a.startDC();
			assertEquals(a.getUserInfo().useridhash, a.getStageServerID());
			a.connectLounge(a.getLounge(1), -1);
			assertEquals(a.getLounge(1).ssid, a.getStageServerID());
			a.createGameRoom();
			int roomssid = a.getStageServerID();
			assertTrue(roomssid != a.getLounge(1).ssid);

			b.startDC();
			b.connectLounge(b.getLounge(1), -1);
			b.setChannelUpdateMask(7);
			b.invokeChannelUpdate(4);
			GameRoomList list = null;
			for (int i = 0; i < 50 && (list == null || list.rooms.isEmpty()); i++) {
				Thread.sleep(100);
				b.process();
				list = b.getGameRoomList(0);
			}
			GameRoomInfo room = (GameRoomInfo)list.rooms.get(0);
			assertEquals(roomssid, room.ssid);
			b.enterGameRoom(room);
			assertEquals(roomssid, b.getStageServerID());
		} finally {
			b.exit();
			a.exit();
		}
		assertTrue(a.isExited());
	}
}
