package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The older load test's dummy client against a channel server started from server/server.conf
 * (free ports, file databases in a temp folder).
 */
public class StressTestClientTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		int port = LocalChannelServer.port;

		// What the window's Start button sets: server, channel 1, one client, lounge 1, user "stress".
		StressTestClient.test = new StressTestClient();
		StressTestClient.gui = new StressTestClient.GUI();
		StressTestClient.test.setArgs(new String[]{"127.0.0.1:"+port, "1", "1", "0", "0", "0", "0", "0", "1", "stress"});
	}

	@AfterClass
	public static void stop() throws Exception {
		StressTestClient.gui.dispose();
		LocalChannelServer.stop(server);
	}

	@Test
	public void dummyClientMakesItsCharacterAndEntersTheLounge() throws Exception {
		StressTestClient.DummyClient dc = StressTestClient.test.new DummyClient("stress0", "i");
		try {
			dc.startDC();
			assertEquals("stress0", dc.getUserInfo().name);
			assertEquals(dc.getLounge(1).ssid, dc.getStageServerID());
		} finally {
			dc.exit();
		}
		assertTrue(dc.isExited());
	}
}
