package ga2.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.client.SkinManager;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.server.db.FileDatabase;
import ga2.server.db.LocalMariaDB;
import ga2.stage.ui.LoungeStagePanel;

import java.io.File;
import java.sql.Connection;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

/**
 * Two players on one channel server (server/server.conf on free ports, file databases in a temp
 * folder), each with 500 game money: MAIN's client "client" in lounge 0, and a second account
 * "other" that only talks to the channel server, as a second client window would.
 */
public abstract class TwoPlayerLounge {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ChannelServerProcess server;
	static LobbyClient client;
	static LobbyClient other;
	static LoungeStagePanel lobby;
	static String[] users;
	/** episodes the first player's account has cleared */
	static int[] cleared = {};

	static Connection db;

	static void start(String user, String otheruser) throws Exception {
		start(user, otheruser, false);
	}

	/**
	 * With mysql, the channel server runs from server/server_mysql.conf on the local MariaDB (the
	 * test is skipped without one), and the players are made at their first login; both hold 500 game
	 * money and 500 real money.
	 */
	static void start(String user, String otheruser, boolean mysql) throws Exception {
		start(user, otheruser, mysql, 0);
	}

	/** the same, with MAIN's client in the lounge of the world map's link with that index */
	static void start(String user, String otheruser, int link) throws Exception {
		start(user, otheruser, false, link);
	}

	static void start(String user, String otheruser, boolean mysql, final int link) throws Exception {
		users = new String[]{user, otheruser};
		if(mysql) {
			db = LocalMariaDB.connect();
			for(int i = 0; i < 2; i++) LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(users[i]));
		}
		server = LocalChannelServer.start(tmp, mysql ? "server/server_mysql.conf" : "server/server.conf");

		// existing players with 500 game money each
		for(int i = 0; !mysql && i < 2; i++) {
			UserData ud = UserData.getTest(users[i]);
			ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
			ud.password = "";
			ud.items.setGameMoney(500);
			for(int j = 0; i == 0 && j < cleared.length; j++) {
				ud.guardian.extractEpisode(cleared[j]);
				ud.guardian.clearEpisode(cleared[j], false);
			}
			new FileDatabase(new File(tmp.getRoot(), "db/user").getPath(), "u", ".ud", 10, true).writeData(ud.info.useridhash, ud);
		}
		// made first, so that MAIN's static client is the one in the lounge
		other = new LobbyClient();
		client = new LobbyClient();
		// as appmain does
		SkinManager.getManager().setGetAmped2(client);
		LobbyClient[] cs = {client, other};
		for(int i = 0; i < 2; i++) {
			enterChannel(cs[i], users[i]);
			if(mysql) {
				UserItems[] items = {server.getChannel(0).getEntry(cs[i].getUserInfo().entryid).getUserData().items, cs[i].getUserData().items};
				for(int j = 0; j < 2; j++) {
					items[j].setGameMoney(500);
					items[j].setRealMoney(500);
				}
			}
		}

		final WorldMapScene map = client.showWorldMap();
		loop(new Until(){ public boolean done(){ return map.autoexecdone; } });
		Thread press = new Thread(){ public void run(){ map.link[link].move(); } };
		press.start();
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null
				// the game ready opens the shutter, which takes every window away: a player clicks after it
				&& client.getStageConnector().getGameState() == 2;
		} });
		press.join(20000);
		lobby = (LoungeStagePanel)client.getStageConnector().getStagePanel();
		// the player list as the lounge's next refresh brings it
		client.invokeChannelUpdate(1, true);
		assertNotNull(client.getPlayerList().getByEntryID(other.getUserInfo().entryid));
	}

	/** logs the user in (a new one of the file databases is made at its first login) and enters channel 1 */
	static void enterChannel(LobbyClient c, String user) throws Exception {
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", LocalChannelServer.port);
		c.setUserID(user, "pw");
		c.login(entrance);
		ChannelInfo[] chs = (ChannelInfo[])c.command("get_channels", null);
		c.setChannels(chs);
		c.enterChannel(chs[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		// a start skipped for want of MariaDB made nothing to stop
		if(other == null) return;
		other.logout();
		client.logout();
		LocalChannelServer.stop(server, users);
		if(db != null) {
			for(int i = 0; i < 2; i++) LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(users[i]));
			db.close();
		}
	}

	interface Until {
		boolean done();
	}

	/** runs both window loops until the condition holds, for at most 20 s */
	static void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while(!u.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.step();
			other.step();
			Thread.sleep(10);
		}
	}

	/** runs r as the event thread would while the window loops go on */
	static Thread run(Runnable r, boolean wait) throws Exception {
		final Thread t = new Thread(r);
		t.start();
		if(wait) loop(new Until(){ public boolean done(){ return !t.isAlive(); } });
		return t;
	}

	static Component find(Container c, Class<?> cls) {
		return LoungeTestBase.find(c, cls);
	}

	static ActionEvent click(Object src) {
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(src);
		return e;
	}
}
