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
import ga2.server.LocalChannelServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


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

	@BeforeClass
	public static void start() throws Exception {
		server = LocalChannelServer.start(tmp, "server/server.conf");
		port = LocalChannelServer.port;

		client = new LoggedOutClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.logout();
		LocalChannelServer.stop(server, "tester");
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
