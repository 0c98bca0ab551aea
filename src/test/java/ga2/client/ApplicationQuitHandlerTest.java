package ga2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.ResourceManager;

/**
 * Closing the window in a channel asks with the logout menu; its title button logs the user out
 * on the channel server and goes back to the title.
 */
public class ApplicationQuitHandlerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static int port;
	static File bbsdir = new File("server/bbs/1");
	static boolean bbsexisted = bbsdir.isDirectory();

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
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

		client = new LobbyClient();
		// as appmain registers it
		client.getKWTManager().addApplicationListener(new ApplicationQuitHandler());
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
			if(cache[i].getName().startsWith("quittester")) cache[i].delete();
		}
	}

	interface Until {
		boolean done();
	}

	/** runs the window loop until the condition holds, for at most 20 s */
	static void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while(!u.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			Thread.sleep(10);
		}
	}

	static Component find(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(cls.isInstance(o)) return o;
			if(o instanceof Container) {
				Component f = find((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void closingTheWindowInAChannelAsksAndTheTitleButtonLogsOut() throws Exception {
		client.setUserID("quittester", "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		assertEquals(2, client.getConnectionState());
		final int uid = client.getUserInfo().useridhash;
		assertTrue(server.getUserEntryID(uid) != 0);

		// the console's window close
		client.getKWTManager().deliverEvent(new ApplicationEvent(ApplicationEvent.QUIT_REQUESTED), 0);
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, ApplicationQuitHandler.LogoutMenu.class) != null; } });
		final ApplicationQuitHandler.LogoutMenu menu = (ApplicationQuitHandler.LogoutMenu)find(root, ApplicationQuitHandler.LogoutMenu.class);
		assertNotNull(Container.findNamedComponent("quitgame", menu));

		final ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(menu.gotitle);
		new Thread(){ public void run(){ menu.gotitle.postEvent(e); } }.start();
		loop(new Until(){ public boolean done(){
			return client.getConnectionState() == 0 && find(root, ApplicationQuitHandler.LogoutMenu.class) == null;
		} });
		loop(new Until(){ public boolean done(){ return server.getUserEntryID(uid) == 0; } });
		// the title comes back
		loop(new Until(){ public boolean done(){ return client.getRootPanel().layerAt(1).getComponent() != null; } });
	}
}
