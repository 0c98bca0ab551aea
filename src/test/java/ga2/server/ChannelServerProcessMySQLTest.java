package ga2.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ga2.client.GetAmped2;
import ga2.client.LoggedOutClient;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.server.db.AdminDatabase;
import ga2.server.db.LocalMariaDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.app.Console;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;

/**
 * Starts channel servers from server/server_mysql.conf (ports and file paths moved to free ports
 * and a temp folder) with their MySQL databases on the local MariaDB, and logs a client in the way
 * MAIN does. Skipped when no MariaDB with server/mysql's schema answers.
 */
public class ChannelServerProcessMySQLTest {
	@ClassRule
	public static TemporaryFolder restmp = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ConnectionEngine clientengine;

	Connection db;
	ChannelServerProcess p;
	TCPConnection con;
	File bbsdir;
	boolean bbsexisted;
	InetAddress oldaddr;
	String uid = "mysqltest" + Long.toString(System.nanoTime() % 1000000000L, 36);
	int uidhash = RaldelinUtil.getNameHash(uid);

	@BeforeClass
	public static void setUpClass() throws Exception {
		ChannelServerProcessTest.initSettings(restmp);
	}

	@Before
	public void setUp() throws Exception {
		db = LocalMariaDB.connect();
		oldaddr = ChannelServerProcess.myaddr;
		ChannelServerProcess.myaddr = InetAddress.getByName("127.0.0.1");
	}

	@After
	public void tearDown() throws Exception {
		stop();
		ChannelServerProcess.myaddr = oldaddr;
		if (bbsdir != null && !bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
		if (db != null) {
			LocalMariaDB.deleteUser(db, uidhash);
			db.close();
		}
	}

	void start() throws Exception {
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream("server/server_mysql.conf"), "UTF-8");
		char[] buf = new char[4096];
		for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/') + "/";
		int base = FreePorts.portBase();
		String text = sb.toString().replace("portbase = 7000;", "portbase = " + base + ";")
			.replace("adminslaveport = 7400;", "adminslaveport = 0;")
			.replace("\"server/", "\"" + dir);
		File f = new File(tmp.getRoot(), "server_mysql.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting sset = (ServerSetting)or.getReadObject();
		assertEquals(DatabaseSetting.TYPE_MYSQL, sset.userdb[0].type);
		assertTrue(sset.skindb[0].path.startsWith(dir));
		sset.stunserver.port = base + 16;
		ServerSetting.setSetting(sset);
		p = new ChannelServerProcess();
		if (bbsdir == null) {
			bbsdir = new File("server/bbs/" + sset.ch[0].ch[0].chid);
			bbsexisted = bbsdir.isDirectory();
		}
		p.init();
	}

	/** As at Ctrl-C: users are logged out and the databases flushed. */
	void stop() throws Exception {
		if (con != null) con.close();
		con = null;
		if (p != null) {
			if (p.shutdownthread != null) Runtime.getRuntime().removeShutdownHook(p.shutdownthread);
			p.processLanShutdown();
		}
		p = null;
	}

	Terminal connect() throws Exception {
		if (clientengine == null) {
			clientengine = new ConnectionEngine("ChannelServerProcessMySQLTest client");
		}
		con = TCPConnection.openNewConnection(new InetSocketAddress("127.0.0.1", ServerSetting.getSetting().portbase),
			clientengine);
		con.connect();
		Terminal t = new Terminal();
		t.setConnection(con);
		return t;
	}

	/** MAIN's logout, then waits until the user database and the log database have it. */
	void logout(Terminal t, int sessions) throws Exception {
		t.command("exit", null);
		con.close();
		for (int i = 0; i < 100 && avatar().getInt("login_flag") != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, avatar().getInt("login_flag"));
		// The maintenance thread sends the logs every 10 seconds; done here at once.
		p.getLogStorage().flush();
		PreparedStatement ps = db.prepareStatement("SELECT count(*) from userlog where useridhash=? && action='ch_out'");
		ps.setInt(1, uidhash);
		int n = 0;
		for (int i = 0; i < 100; i++) {
			ResultSet rs = ps.executeQuery();
			rs.next();
			n = rs.getInt(1);
			if (n >= sessions) break;
			Thread.sleep(100);
		}
		assertEquals(sessions, n);
	}

	ResultSet avatar() throws Exception {
		PreparedStatement ps = db.prepareStatement("SELECT * from avatars where useridhash=?");
		ps.setInt(1, uidhash);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		return rs;
	}

	@Test
	public void newUserIsMadeAndItsDataIsReadBackFromMariaDBByTheNextServer() throws Exception {
		start();
		Terminal t = connect();
		Object o = ChannelServerProcessTest.login(t, uid, "s1");
		assertEquals(1, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals(uid, RaldelinUtil.argv(o, 1));
		String name = "N" + uid.substring(9);
		ChannelServerProcessTest.makeCharacter(t, name);
		UserData entered = (UserData)ChannelServerProcessTest.enter(t, uid, "s1")[1];
		assertEquals(name, entered.info.name);
		// The emotion shortcuts, as MAIN's settings write them.
		int[] emotions = new int[] { 3, 1, 4, 1, 5 };
		t.command("write_mydata", new Object[] { emotions });

		// MAIN's logout; the server writes the user to MariaDB and clears its login flag, and the
		// log database gets the channel exit.
		logout(t, 1);
		ResultSet rs = avatar();
		assertEquals(name, rs.getString("username"));
		PreparedStatement ps = db.prepareStatement("SELECT useridhash from usernames where username=?");
		ps.setString(1, name);
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(uidhash, rs.getInt(1));

		// A new server process has nothing cached: the user comes from MariaDB.
		stop();
		start();
		t = connect();
		o = ChannelServerProcessTest.login(t, uid, "s2");
		assertEquals(0, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals(name, ChannelServerProcessTest.myInfo(t).name);
		UserData again = (UserData)ChannelServerProcessTest.enter(t, uid, "s2")[1];
		assertEquals(name, again.info.name);
		assertArrayEquals(emotions, again.shortcuts.emotionsc);
		assertEquals(2, avatar().getInt("login_times"));
		logout(t, 2);
	}

	/** The operators' console, writing to console, once the user has logged in and out of a started server. */
	AdminMasterProcess consoleAfterALogin(ByteArrayOutputStream console) throws Exception {
		start();
		Terminal t = connect();
		ChannelServerProcessTest.login(t, uid, "s1");
		logout(t, 0);
		AdminMasterProcess amp = new AdminMasterProcess();
		amp.sset = ServerSetting.getSetting();
		amp.out = new PrintStream(console, true, "UTF-8");
		amp.admindb = new AdminDatabase();
		return amp;
	}

	/** The console's penalty_item_gm on a found user takes the user's money and items in the database. */
	@Test
	public void penaltyAtTheConsoleTakesTheUsersMoneyAndItems() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		AdminMasterProcess amp = consoleAfterALogin(console);
		// money and a ring, then the user found again with them
		amp.command(amp.split("searchuserid " + uid));
		amp.command(amp.split("adduseritem (GM,500)(5,1,1)"));
		amp.command(amp.split("searchuserid " + uid));
		assertTrue(avatar().getInt("gamemoney") >= 500);
		assertEquals(1, amp.getUserData(uidhash).items.getList(5).length);

		amp.command(amp.split("penalty_item_gm"));
		assertFalse(console.toString("UTF-8"), console.toString("UTF-8").contains("fault"));
		assertEquals(0, amp.getUserData(uidhash).items.size());
		assertEquals(0, avatar().getInt("gamemoney"));
	}

	/** MAIN started with -id and -password, its title showing "?" in both fields, logs in. */
	void loginFromTheCommandLine(final String pw) throws Exception {
		GetAmped2 client = new LoggedOutClient() {
			{
				arguments(new String[] { "-id", uid, "-password", pw });
			}
		};
		client.setUserID(client.preset_uid, "?");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", ServerSetting.getSetting().portbase);
		try {
			client.login(entrance);
		} finally {
			client.logout();
		}
	}

	@Test
	public void commandLinePasswordSetAtTheConsoleLogsIn() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		AdminMasterProcess amp = consoleAfterALogin(console);
		amp.command(amp.split("passwd " + uid + " secret"));
		assertTrue(console.toString("UTF-8"), console.toString("UTF-8").contains("# passwd ok"));

		Console.getConsole();
		GetAmped2.initKWT(false, false);
		loginFromTheCommandLine("secret");
		try {
			loginFromTheCommandLine("wrong");
			fail("a wrong password logs in");
		} catch (AmpedException ae) {
			assertEquals(AmpedException.ERR_CERTIFICATION, ae.getErrorID());
		}
	}
}
