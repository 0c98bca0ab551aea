package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.client.SkinManager;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.ChatTargetBox;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.ShutterManager;
import ga2.server.ChannelServer;
import ga2.server.ChannelServerProcess;
import ga2.server.LocalChannelServer;
import ga2.server.db.FileDatabase;
import ga2.server.db.LocalMariaDB;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.StagePanel;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.Clock;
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
		press.join(LobbyClient.WAIT);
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
		// a look changed in the channel sends a character snapshot at logout, which the window loops paint
		run(new Runnable(){ public void run(){ other.logout(); client.logout(); } }, true);
		LocalChannelServer.stop(server, users);
		if(db != null) {
			for(int i = 0; i < 2; i++) LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(users[i]));
			db.close();
		}
	}

	interface Until {
		boolean done();
	}

	/** the channel server's stage server of the room */
	static StageServer stageServer(GameRoomInfo room) throws Exception {
		Field gr = ChannelServer.class.getDeclaredField("gamerunner");
		gr.setAccessible(true);
		return ((StageServerRunner)gr.get(server.getChannel(0))).getStageServer(room.ssid);
	}

	/** runs both window loops until the condition holds, for at most LobbyClient.WAIT */
	static void loop(Until u) throws Exception {
		long end = System.currentTimeMillis()+LobbyClient.WAIT;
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

	/** the other player walks into the lounge too, where the lounge's player list shows them */
	static void otherInLounge() throws Exception {
		run(new Runnable(){ public void run(){
			try {
				other.connectLounge(other.getLounge(0), 0);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }, true);
		loop(new Until(){ public boolean done(){
			Stage s = client.getStageConnector().getStage();
			for(int i = 0; i < s.getModelNum(); i++) if(s.modelAt(i) instanceof PlayerModel && ((PlayerModel)s.modelAt(i)).getEntryID() == other.getUserInfo().entryid) return true;
			return false;
		} });
	}

	/**
	 * On the lounge's player list the pointer is moved down to the other player's name, which a
	 * click opens the player menu on; its invite entry (i2) opens the submenu whose entry m is
	 * clicked and confirmed with yes, and the pointer moves on until the menu has done its work.
	 */
	static void invite(String m) throws Exception {
		final TopPanel.PlayerListHandler pl = lobby.toppanel.playerlist;
		assertSame(pl.tab.componentAt(0), client.click(pl.tab.componentAt(0)));
		clickName(pl.players, other.getUserInfo().useridhash);
		clickIn("$Popup", "i2");
		clickIn("$SubMenuList", m);
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return !lobby.toppanel.playerMenuShowing; } });
	}

	/**
	 * In a room, the player list's All tab (its third) lists the channel's players: a click on the
	 * other player's name opens the player menu, whose game entry (i2) invites them into the room,
	 * confirmed with yes. The invitation in the other player's accept menu names the player's room,
	 * which the other player enters, as the invitation's enter popup does, until panel shows there.
	 */
	static void inviteIntoRoom(final Class<?> panel) throws Exception {
		final TopPanel tp = ((StagePanel)client.getStageConnector().getStagePanel()).toppanel;
		client.clickAtRest(tp.playerlist.tab.componentAt(2));
		clickName(tp.playerlist.players, other.getUserInfo().useridhash);
		clickIn("$Popup", "i2");
		clickIn(".AmpedPopupWindow", "yes");
		movingOn(new Until(){ public boolean done(){ return !tp.playerMenuShowing; } });
		final Container root = other.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, AcceptMenuPanel.UserMenu.class) != null; } });
		final GameRoomInfo room = (GameRoomInfo)((AcceptMenuPanel.UserMenu)find(root, AcceptMenuPanel.UserMenu.class)).info;
		assertEquals(((GameRoomInfo)client.getCurrentRoomInfo()).ssid, room.ssid);
		run(new Runnable(){ public void run(){
			try {
				other.enterGameRoom(room);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }, true);
		loop(new Until(){ public boolean done(){
			return other.getStageConnector() != null && panel.isInstance(other.getStageConnector().getStagePanel())
				&& other.getStageConnector().getPlayer() != null;
		} });
	}

	/**
	 * The exit to the world map, then the map's link of that name, which the map takes once its
	 * opening talk has run: the link is clicked until it leads on.
	 */
	static void viaWorldMap(Component exit, final String link) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(exit);
		loop(new Until(){ public boolean done(){
			Component c = Container.findNamedComponent(link, root);
			return c != null && c.isVisible() && client.getStageConnector() == null && !ShutterManager.getManager().isClosed();
		} });
		final Component l = Container.findNamedComponent(link, root);
		for(long end = System.currentTimeMillis()+LobbyClient.WAIT; client.getStageConnector() == null;) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			client.clickAtRest(l);
			for(int i = 0; i < 100 && client.getStageConnector() == null; i++) { client.step(); other.step(); Thread.sleep(20); }
		}
	}

	/** moves the pointer down the list to the player's name, which it then clicks */
	static void clickName(PlayerNameList list, int uid) throws Exception {
		client.atRest(list);
		for(float y = PlayerNameList.TOP_MARGIN+4; y < list.bnd.h; y += 4) {
			Vector2D v = list.getGlobalPosition(list.bnd.w/4, y);
			Console.getConsole().setMousePos((int)v.x, (int)v.y);
			for(int i = 0; i < 3; i++) { client.step(); Thread.sleep(20); }
			UserInfo ui = list.getSelectedUserInfo();
			if(ui != null && ui.useridhash == uid) {
				client.click((int)v.x, (int)v.y);
				return;
			}
		}
		throw new AssertionError("the name is not in the list");
	}

	/** clicks the named part of the shown window whose class name ends so */
	static void clickIn(final String kind, final String name) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		final Component[] c = new Component[1];
		loop(new Until(){ public boolean done(){
			for(int i = 0; i < root.getComponentCount(); i++) {
				Component o = root.componentAt(i);
				if(o != null && o.isVisible() && o.getClass().getName().endsWith(kind)) c[0] = Container.findNamedComponent(name, (Container)o);
			}
			return c[0] != null;
		} });
		client.clickAtRest(c[0]);
	}

	/**
	 * clicks the chat target box and, in its popup, the row of that type; then types the line into
	 * the chat input and sends it with Enter
	 */
	static void chatTo(final int type, String text) throws Exception {
		final Container root = client.getKWTManager().getRootContainer();
		client.clickAtRest(lobby.toppanel.chat.target);
		loop(new Until(){ public boolean done(){ return find(root, ChatTargetBox.Popup.class) != null; } });
		ChatTargetBox.Popup pop = (ChatTargetBox.Popup)find(root, ChatTargetBox.Popup.class);
		client.atRest(pop);
		// the rows the popup shows and where
		Field f = ChatTargetBox.Popup.class.getDeclaredField("pi");
		f.setAccessible(true);
		ChatTargetBox.Item[] pi = (ChatTargetBox.Item[])f.get(pop);
		f = ChatTargetBox.Popup.class.getDeclaredField("pr");
		f.setAccessible(true);
		Rect2D[] pr = (Rect2D[])f.get(pop);
		int row = -1;
		for(int i = 0; i < pi.length; i++) if(pi[i].type == type) row = i;
		assertTrue("no row of type "+type, row >= 0);
		Vector2D v = pop.getGlobalPosition(pr[row].x+pr[row].w/2, pr[row].y+pr[row].h/2);
		client.click((int)v.x, (int)v.y);
		loop(new Until(){ public boolean done(){ return find(root, ChatTargetBox.Popup.class) == null; } });
		assertEquals(type, lobby.toppanel.chat.getTargetType());
		// as a user waits while the chat holds back the next line
		loop(new Until(){ public boolean done(){ return lobby.toppanel.chat.chatlocktime <= Clock.time(); } });
		lobby.toppanel.chat.input.setText(text);
		lobby.toppanel.chat.input.postEvent(new KeyEvent(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/**
	 * runs the window loops until u holds while the pointer moves on, as a user's does: the event
	 * thread's wait for a closed window ends at the next event
	 */
	static void movingOn(final Until u) throws Exception {
		loop(new Until(){ int n; public boolean done(){
			Console.getConsole().setMousePos(10+n++%2, 10);
			return u.done();
		} });
	}

	/** c goes into the room as a match (automatch, duel, guild battle) takes a player there */
	static void goIn(final LobbyClient c, final GameRoomInfo room) {
		new Thread(){ public void run(){
			try {
				c.connectGameRoom(room, true);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} }.start();
	}
}
