package ga2.client.ui;

import ga2.client.LobbyClient;
import ga2.data.ShopData;
import ga2.data.TournamentData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.server.ChannelServer;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.server.db.FileDatabase;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.event.MatchingEvent;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.util.RaldelinUtil;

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
	static String user;
	/** the server setting the channel server starts from; a subclass's static initializer may change it */
	static String conf = "server/server.conf";
	/** changes to the settings once they are loaded, before the channel server starts; a subclass may set it */
	static Runnable settings;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, conf, settings);
		port = LocalChannelServer.port;

		client = new LobbyClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		if(server == null) return;
		// a look changed in the channel sends a character snapshot at logout, which the window loop paints
		if(user != null) run(new Runnable(){ public void run(){ client.logout(); } });
		LocalChannelServer.stop(server, user);
	}

	interface Until extends LobbyClient.Until {
	}

	/** runs the window loop until the condition holds */
	static void loop(Until u) throws Exception {
		client.loop(u);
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

	/** an NPC joins the client's room on its stage server (returned) and gets ready; each stage lasts timelimit s */
	static StageServer readyNPC(int timelimit) throws Exception {
		return readyNPC(client, server, timelimit);
	}

	/** the same in the room of client c of that channel server */
	static StageServer readyNPC(LobbyClient c, ChannelServerProcess server, int timelimit) throws Exception {
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		GameRoomInfo room = (GameRoomInfo)c.getCurrentRoomInfo();
		final StageServer ss = ((StageServerRunner)gr.get(server.getChannel(0))).getStageServer(room.ssid);
		for(TournamentData.Stage st : GameSetting.getSetting().getTournament(room.gameid).stage) st.timelimit = timelimit;
		ss.loginNPC(GameSetting.getSetting().npc[0].getID());
		c.loop(new Until(){ public boolean done(){ return ss.getPlayerEntryNum() == 2; } });
		StageServerPlayerEntry npc = ss.playerEntryAt(1);
		npc.processAmpedEvent(MatchingEvent.create_2(npc.getPlayerModel().getID(), 0));
		return ss;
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

	/** a user's click on button c, once it stands still */
	static void click(Component c) throws Exception {
		client.clickAtRest(c);
	}

	/** clicks the named button of the shown popup of exactly class cls */
	static void answer(final Class<?> cls, String button) throws Exception {
		// a window is in the tree, hidden, until its start shows it; a hidden one takes no press
		loop(new Until(){ public boolean done(){ Component c = exact(client.getKWTManager().getRootContainer(), cls); return c != null && c.isVisible(); } });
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
		final WorldMapScene map = worldMap(id);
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
		press.join(LobbyClient.WAIT);
		return (LoungeStagePanel)client.getStageConnector().getStagePanel();
	}

	/** logs the stored player in (a new one makes its character), enters channel 1 and opens the world map */
	static WorldMapScene worldMap(String id) throws Exception {
		user = id;
		client.setUserID(id, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		if(client.isFirstLogin()) {
			// a new account (of the MySQL user database) makes its character first
			UserInfo ui = (UserInfo)client.getUserData().info.clone();
			ui.name = id;
			client.command("charamake", ui);
		}
		ChannelInfo[] chs = (ChannelInfo[])client.command("get_channels", null);
		client.setChannels(chs);
		client.enterChannel(chs[0]);
		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		return map;
	}
}
