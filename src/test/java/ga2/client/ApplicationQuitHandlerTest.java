package ga2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.ui.WorldMapScene;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.ShutterManager;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.stage.ui.LoungeStagePanel;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.ApplicationEvent;

/**
 * Closing the window in a lounge asks with the logout menu; its title button logs the user out
 * on the channel server and goes back to the title, whose login takes the user in again.
 */
public class ApplicationQuitHandlerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		port = LocalChannelServer.port;

		client = new LobbyClient();
		// as appmain registers it
		client.getKWTManager().addApplicationListener(new ApplicationQuitHandler());
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		LocalChannelServer.stop(server, "quittester");
	}

	interface Until extends LobbyClient.Until {
	}

	/** runs the window loop until the condition holds */
	static void loop(Until u) throws Exception {
		client.loop(u);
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
	public void closingTheWindowInALoungeAsksAndTheTitleButtonLogsOutToATitleThatTakesALogin() throws Exception {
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

		// the world map's lounge 0 link, once the map's opening has run: the shutter closes on the
		// way into the lounge and opens when its stage is ready
		final WorldMapScene map = client.showWorldMap();
		final Field opened = WorldMapScene.class.getDeclaredField("autoexecdone");
		opened.setAccessible(true);
		loop(new Until(){ public boolean done(){ try{ return opened.getBoolean(map); }catch(IllegalAccessException e){ throw new RuntimeException(e); } } });
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(Container.findNamedComponent("lounge0", root));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getGameState() == 2
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });

		// the console's window close
		client.getKWTManager().deliverEvent(new ApplicationEvent(ApplicationEvent.QUIT_REQUESTED), 0);
		loop(new Until(){ public boolean done(){ return find(root, ApplicationQuitHandler.LogoutMenu.class) != null; } });
		final ApplicationQuitHandler.LogoutMenu menu = (ApplicationQuitHandler.LogoutMenu)find(root, ApplicationQuitHandler.LogoutMenu.class);
		assertNotNull(Container.findNamedComponent("quitgame", menu));

		client.clickAtRest(menu.gotitle);
		loop(new Until(){ public boolean done(){
			return client.getConnectionState() == 0 && find(root, ApplicationQuitHandler.LogoutMenu.class) == null;
		} });
		loop(new Until(){ public boolean done(){ return server.getUserEntryID(uid) == 0; } });
		// the title comes back and takes a login: ID, password and the login button, to the
		// channel server the client was started for (-host)
		loop(new Until(){ public boolean done(){ return Container.findNamedComponent("login", root) != null; } });
		client.entranceip = new String[]{"127.0.0.1:"+port};
		client.clickAtRest(Container.findNamedComponent("userid", root));
		client.type("quittester");
		client.clickAtRest(Container.findNamedComponent("password", root));
		client.type("pw");
		client.clickAtRest(Container.findNamedComponent("login", root));
		loop(new Until(){ public boolean done(){ return client.getConnectionState() == 1 && Container.findNamedComponent("ch0", root) != null; } });
	}
}
