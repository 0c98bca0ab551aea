package tool.stresstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.server.ChannelServerProcess;
import ga2.server.FreePorts;
import ga2.server.data.ServerSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.ResourceManager;

/**
 * The load test's dummy clients against a channel server started from server/server.conf (free
 * ports, file databases in a temp folder), doing what their thread does on its timers.
 */
public class GA2StressTest2Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static File bbsdir = new File("server/bbs/1");
	static boolean bbsexisted = bbsdir.isDirectory();

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();
		for(String d : new String[]{"accs", "efx", "myroom", "special"}) tmp.newFolder("res", d);
		ResourceManager.addPath(new File(tmp.getRoot(), "res").getPath());

		int port = FreePorts.portBase();
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream("server/server.conf"), "UTF-8");
		char[] buf = new char[4096];
		for(int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/')+"/";
		File f = tmp.newFile("server.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(sb.toString().replace("portbase = 7000;", "portbase = "+port+";")
			.replace("adminslaveport = 7400;", "adminslaveport = 0;").replace("\"server/", "\""+dir));
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting.setSetting((ServerSetting)or.getReadObject());
		server = new ChannelServerProcess();
		server.init();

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
		Field hook = ChannelServerProcess.class.getDeclaredField("shutdownthread");
		hook.setAccessible(true);
		Runtime.getRuntime().removeShutdownHook((Thread)hook.get(server));
		server.processLanShutdown();
		if(!bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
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
