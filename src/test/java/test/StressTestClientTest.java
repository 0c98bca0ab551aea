package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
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
 * The older load test's dummy client against a channel server started from server/server.conf
 * (free ports, file databases in a temp folder).
 */
public class StressTestClientTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static File bbsdir = new File("server/bbs/1");
	static boolean bbsexisted = bbsdir.isDirectory();

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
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

		// What the window's Start button sets: server, channel 1, one client, lounge 1, user "stress".
		StressTestClient.test = new StressTestClient();
		StressTestClient.gui = new StressTestClient.GUI();
		StressTestClient.test.setArgs(new String[]{"127.0.0.1:"+port, "1", "1", "0", "0", "0", "0", "0", "1", "stress"});
	}

	@AfterClass
	public static void stop() throws Exception {
		StressTestClient.gui.dispose();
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
