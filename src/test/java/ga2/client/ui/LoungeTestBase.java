package ga2.client.ui;

import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.FreePorts;
import ga2.server.data.ServerSetting;
import ga2.server.db.FileDatabase;
import ga2.setting.FluidSetting;
import ga2.stage.ui.LoungeStagePanel;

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
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * The channel server started from server/server.conf on free ports with file databases in a temp
 * folder, and a client that a test logs in and walks to lounge 0, as ShopBuyPanelTest does.
 */
public abstract class LoungeTestBase {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static int port;
	static File bbsdir = new File("server/bbs/1");
	static boolean bbsexisted = bbsdir.isDirectory();
	static String user;
	/** the server setting the channel server starts from; a subclass's static initializer may change it */
	static String conf = "server/server.conf";
	/** changes to the settings once they are loaded, before the channel server starts; a subclass may set it */
	static Runnable settings;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		if(settings != null) settings.run();
		for(String d : new String[]{"accs", "efx", "myroom", "special"}) tmp.newFolder("res", d);
		ResourceManager.addPath(new File(tmp.getRoot(), "res").getPath());

		port = FreePorts.portBase();
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream(conf), "UTF-8");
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
	}

	@AfterClass
	public static void stop() throws Exception {
		if(server == null) return;
		if(user != null) client.logout();
		Field hook = ChannelServerProcess.class.getDeclaredField("shutdownthread");
		hook.setAccessible(true);
		Runtime.getRuntime().removeShutdownHook((Thread)hook.get(server));
		server.processLanShutdown();
		if(!bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
		File[] cache = new File("bin/cache").listFiles();
		for(int i = 0; user != null && cache != null && i < cache.length; i++) {
			if(cache[i].getName().startsWith(user)) cache[i].delete();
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

	/** runs r as the event thread would while the window loop goes on */
	static void run(Runnable r) throws Exception {
		final Thread t = new Thread(r);
		t.start();
		loop(new Until(){ public boolean done(){ return !t.isAlive(); } });
	}

	/** starts r on its own thread (a modal screen blocks it) and runs the loop until cls shows */
	static Thread open(Runnable r, final Class<?> cls) throws Exception {
		Thread t = new Thread(r);
		t.start();
		loop(new Until(){ public boolean done(){ return find(client.getKWTManager().getRootContainer(), cls) != null; } });
		return t;
	}

	/** the window loop runs until t ends */
	static void join(final Thread t) throws Exception {
		loop(new Until(){ public boolean done(){ return !t.isAlive(); } });
	}

	static Component find(Class<?> cls) {
		return find(client.getKWTManager().getRootContainer(), cls);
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

	/** queues the action a click on button c posts */
	static void click(Component c) {
		KWTManager.getEventQueue().postEvent(action(c));
	}

	/** clicks the named button of the shown popup of exactly class cls */
	static void answer(final Class<?> cls, String button) throws Exception {
		loop(new Until(){ public boolean done(){ return exact(client.getKWTManager().getRootContainer(), cls) != null; } });
		final Container p = (Container)exact(client.getKWTManager().getRootContainer(), cls);
		final Component b = Container.findNamedComponent(button, p);
		click(b);
		loop(new Until(){ public boolean done(){ return p.getParent() == null; } });
	}

	static Component exact(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o != null && o.getClass() == cls) return o;
			if(o instanceof Container) {
				Component f = exact((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}

	static ActionEvent action(Object src) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(src);
		return e;
	}

	/** the buy page's tab of a shop item: its category's items of conf/fluid.conf, in order */
	static Container tab(ShopBuyPanel panel, int kind, int id) {
		ShopData.Item[] items = FluidSetting.getSetting().shop.item;
		int cat = -1, n = 0;
		for(int i = 0; i < items.length; i++) if(items[i].kind == kind && items[i].id == id) cat = items[i].category;
		for(int i = 0; i < items.length && !(items[i].kind == kind && items[i].id == id); i++) if(items[i].category == cat) n++;
		return (Container)Container.findNamedComponent("i"+n, panel);
	}

	/** stores the player in the file user database */
	static void store(UserData ud) throws Exception {
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		ud.password = "";
		new FileDatabase(new File(tmp.getRoot(), "db/user").getPath(), "u", ".ud", 10, true).writeData(ud.info.useridhash, ud);
	}

	/** logs the stored player in, enters the channel and goes from the world map to lounge 0 */
	static LoungeStagePanel enterLounge(String id) throws Exception {
		return enterLounge(id, 0);
	}

	/** the same, through the world map's link with that index */
	static LoungeStagePanel enterLounge(String id, int link) throws Exception {
		user = id;
		client.setUserID(id, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		if(client.getUserData().info.name == null || client.getUserData().info.name.length() == 0) {
			// a new account of the MySQL user database makes its character first
			UserInfo ui = (UserInfo)client.getUserData().info.clone();
			ui.name = id;
			client.command("charamake", ui);
		}
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		final WorldMapScene.Link lounge = map.link[link];
		Thread press = new Thread(){ public void run(){ lounge.move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null
				// the game ready opens the shutter, which takes every window away: a player clicks after it
				&& client.getStageConnector().getGameState() == 2;
		} });
		press.join(20000);
		return (LoungeStagePanel)client.getStageConnector().getStagePanel();
	}
}
