package ga2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ApplicationEvent;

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
