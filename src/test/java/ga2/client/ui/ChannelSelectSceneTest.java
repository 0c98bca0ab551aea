package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LoggedOutClient;
import ga2.data.net.ChannelInfo;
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
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.ResourceManager;

/**
 * The title's login against a channel server started from server/server.conf (free ports, file
 * databases in a temp folder), then the channel list, and the logout back to the title.
 */
public class ChannelSelectSceneTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static GetAmped2 client;
	static int port;
	/** the channel BBS folder is fixed at server/bbs/<chid> under the run directory */
	static File bbsdir = new File("server/bbs/1");
	static boolean bbsexisted = bbsdir.isDirectory();

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		// The server's preload walks these folders; resource/ ships without them so far.
		for(String d : new String[]{"accs", "efx", "myroom", "special"}) tmp.newFolder("res", d);
		ResourceManager.addPath(new File(tmp.getRoot(), "res").getPath());

		port = FreePorts.portBase();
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

		client = new LoggedOutClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		Field hook = ChannelServerProcess.class.getDeclaredField("shutdownthread");
		hook.setAccessible(true);
		Runtime.getRuntime().removeShutdownHook((Thread)hook.get(server));
		server.processLanShutdown();
		if(!bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
		File[] cache = new File("bin/cache").listFiles();
		for(int i = 0; cache != null && i < cache.length; i++) {
			if(cache[i].getName().startsWith("tester")) cache[i].delete();
		}
	}

	@Test
	public void loginListsTheChannelsAndLogoutStopsTheListUpdates() throws Exception {
		// TitleScene.loginproc, then TitleScene.login
		client.setUserID("tester", "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		assertTrue("a new user comes to character making", client.isFirstLogin());
		client.setChannels((ChannelInfo[])client.command("get_channels", null));
		ChannelSelectScene css = new ChannelSelectScene();
		css.start(client);
		assertSame(css.cnt, client.getRootPanel().layerAt(1).getComponent());

		assertEquals(1, css.ch[0].info.chid);
		assertEquals("1", css.ch[0].idx.getText());
		assertTrue(css.ch[0].cnt.isEnabled());
		assertEquals(2, css.ch[1].info.chid);
		assertNull(css.ch[2].info);
		assertFalse("empty slots take no clicks", css.ch[2].cnt.isEnabled());
		assertFalse(css.back.isVisible());

		css.logout();
		assertEquals(0, client.getConnectionState());
		assertTrue(client.getRootPanel().layerAt(1).getComponent() != css.cnt);
		// The scene stays in layer 0 under the title and keeps its frame updates; its poll for the
		// channel list must not go out on the closed connection.
		css.listupdator.nextlistupdate = 1;
		css.listupdator.updateFrame();
		assertEquals(1, css.listupdator.nextlistupdate);
	}
}
