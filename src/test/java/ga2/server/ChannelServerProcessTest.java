package ga2.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.PackageManager;
import ga2.data.AmpedExternalizer;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GA2CommandRegistry;
import ga2.server.data.ServerSetting;
import ga2.server.db.FileDatabase;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.io.Externalizer;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ThreadPool;

/**
 * Starts a channel server from the shipped server/server.conf, with its ports and file databases
 * moved to free ports and a temp folder, and logs a client in the way MAIN does.
 */
public class ChannelServerProcessTest {
	@ClassRule
	public static TemporaryFolder restmp = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The client side's engine, as MAIN has one of its own. */
	static ConnectionEngine clientengine;

	ChannelServerProcess p;
	ArrayList clients = new ArrayList();
	File bbsdir;
	boolean bbsexisted;
	boolean voicechat;
	InetAddress oldaddr;

	@BeforeClass
	public static void setUpClass() throws Exception {
		initSettings(restmp);
	}

	/** The settings and resources a channel server's test reads. */
	static void initSettings(TemporaryFolder restmp) throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		// The preload walks these folders; resource/ ships without them so far.
		for (String d : new String[] { "accs", "efx", "myroom", "special" }) {
			restmp.newFolder(d);
		}
		ResourceManager.addPath(restmp.getRoot().getPath());
		GameSetting.initSetting(new File("conf/game.conf"));
		FluidSetting.initSetting(new File("conf/fs.conf"));
	}

	@Before
	public void setUp() throws Exception {
		oldaddr = ChannelServerProcess.myaddr;
		ChannelServerProcess.myaddr = InetAddress.getByName("127.0.0.1");
		voicechat = GameSetting.getSetting().voicechatenabled;
	}

	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < clients.size(); i++) {
			((TCPConnection)clients.get(i)).close();
		}
		if (p != null) {
			Runtime.getRuntime().removeShutdownHook(p.shutdownthread);
			p.processLanShutdown();
		}
		GameSetting.getSetting().voicechatenabled = voicechat;
		ChannelServerProcess.myaddr = oldaddr;
		// The channel BBS folder is fixed at server/bbs/<chid> under the run directory.
		if (bbsdir != null && !bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
	}

	/** server/server.conf with its ports moved to base and its "server/..." paths into the temp folder. */
	ServerSetting readServerConf(int base) throws Exception {
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream("server/server.conf"), "UTF-8");
		char[] buf = new char[4096];
		for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/') + "/";
		String text = sb.toString().replace("portbase = 7000;", "portbase = " + base + ";")
			.replace("adminslaveport = 7400;", "adminslaveport = 0;")
			.replace("\"server/", "\"" + dir);
		File f = new File(tmp.getRoot(), "server.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting sset = (ServerSetting)or.getReadObject();
		assertEquals(base, sset.portbase);
		assertEquals(0, sset.adminslaveport);
		assertTrue(sset.userdb[0].path.startsWith(dir));
		assertTrue(sset.logbase.startsWith(dir));
		return sset;
	}

	ServerSetting start() throws Exception {
		int base = FreePorts.portBase();
		ServerSetting sset = readServerConf(base);
		sset.stunserver.port = base + 16;
		ServerSetting.setSetting(sset);
		p = new ChannelServerProcess();
		bbsdir = new File("server/bbs/" + sset.ch[0].ch[0].chid);
		bbsexisted = bbsdir.isDirectory();
		p.init();
		return sset;
	}

	/**
	 * A client connection to the channel server. open() would hand back an open connection to the
	 * same address, so each client gets a new one, as in StressTestClient.
	 */
	Terminal connect() throws Exception {
		if (clientengine == null) {
			clientengine = new ConnectionEngine("ChannelServerProcessTest client");
		}
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", ServerSetting.getSetting().portbase);
		TCPConnection c = TCPConnection.openNewConnection(addr, clientengine);
		c.connect();
		clients.add(c);
		Terminal t = new Terminal();
		t.setConnection(c);
		return t;
	}

	static String md5pw(String pw, String salt) throws Exception {
		return RaldelinUtil.getMD5(RaldelinUtil.getMD5(pw) + salt + "~");
	}

	/** MAIN's login: up to 11 tries, again after a duplicate login (49) kicked the other session. */
	static Object login(Terminal t, String uid, String salt) throws Exception {
		for (int i = 0;; i++) {
			try {
				return t.command("login", new Object[] { uid, md5pw("pw", salt).getBytes(), salt,
					Integer.valueOf(PackageManager.getVersion()), Integer.valueOf(i), Byte.valueOf((byte)0), "0" },
					30000);
			} catch (AmpedException ae) {
				if (ae.getErrorID() != AmpedException.ERR_DUPLICATE_LOGIN || i == 10) throw ae;
				Thread.sleep(100);
			}
		}
	}

	static Object[] enter(Terminal t, String uid, String salt) throws Exception {
		return (Object[])t.command("enter", new Object[] { uid, md5pw("pw", salt).getBytes(), salt,
			Integer.valueOf(PackageManager.getVersion()), Boolean.FALSE }, 30000);
	}

	/** First login: MAIN reads the user's info and makes the character before entering. */
	static void makeCharacter(Terminal t, String name) throws Exception {
		UserInfo ui = ((UserInfo)((Object[])t.command("get_mydata", Integer.valueOf(0)))[0]).clone();
		ui.name = name;
		t.command("charamake", ui);
	}

	static UserInfo myInfo(Terminal t) throws Exception {
		return (UserInfo)((Object[])t.command("get_mydata", Integer.valueOf(0)))[0];
	}

	/** The notices the server sends to the client, which MAIN takes on its own handler threads. */
	static List notices(Terminal t) {
		final List notices = Collections.synchronizedList(new ArrayList());
		t.setCommandHandlerThreadPool(new ThreadPool("ChannelServerProcessTest handler", 2));
		t.addCommandHandler(new Terminal.CommandHandler() {
			public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) {
				if (cmd == GA2CommandRegistry.getID("notice")) notices.add(arg);
				return 1;
			}
		});
		return notices;
	}

	@Test
	public void clientLogsInReadsUserDataAndLogsOut() throws Exception {
		GameSetting.getSetting().voicechatenabled = true;
		ServerSetting sset = start();

		// STUN answers a one-byte request with the sender's address and port.
		DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			ds.setSoTimeout(5000);
			ds.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName("127.0.0.1"), sset.stunserver.port));
			DatagramPacket dp = new DatagramPacket(new byte[16], 16);
			ds.receive(dp);
			assertEquals(7, dp.getLength());
			assertArrayEquals(new byte[] { 0, 127, 0, 0, 1, (byte)ds.getLocalPort(), (byte)(ds.getLocalPort() >> 8) },
				Arrays.copyOf(dp.getData(), 7));
		} finally {
			ds.close();
		}

		String uid = "tester";
		int uidhash = RaldelinUtil.getNameHash(uid);
		Terminal t = connect();
		Object o = login(t, uid, "s1");
		assertEquals(1, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1); // a new user: first login
		assertEquals(uid, RaldelinUtil.argv(o, 1));
		ChannelInfo[] chs = (ChannelInfo[])t.command("get_channels", null);
		assertEquals(2, chs.length);
		assertEquals(new InetSocketAddress("127.0.0.1", sset.portbase), chs[0].addr);

		makeCharacter(t, "Tester");
		assertEquals(uidhash, myInfo(t).useridhash);
		UserData entered = (UserData)enter(t, uid, "s1")[1];
		assertEquals(uid, entered.userid);
		assertEquals("Tester", entered.info.name);
		assertEquals(chs[0].chid, entered.info.entryid >>> 24);
		assertNotNull(p.getEntryByUserID(uidhash));
		assertTrue(((Object[])t.command("get_lounges", null)).length > 0);

		// MAIN's logout: exit the channel, then close the connection. The server logs the user out
		// at the user database, which writes the data to its folder.
		t.command("exit", null);
		((TCPConnection)clients.remove(0)).close();

		t = connect();
		o = login(t, uid, "s2");
		assertEquals(0, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals("Tester", myInfo(t).name);
	}

	@Test
	public void loginOverARunningSessionKicksItAndKeepsTheUsersData() throws Exception {
		start();
		Terminal first = connect();
		login(first, "tester", "s1");
		makeCharacter(first, "Tester");
		enter(first, "tester", "s1");

		Terminal second = connect();
		Object o = login(second, "tester", "s2");
		assertEquals(0, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals("Tester", myInfo(second).name);
	}

	/** The chat's /notice: a GM's text goes to every player; a player who is no GM is cut off and nothing is sent. */
	@Test
	public void onlyAGMsNoticeIsSent() throws Exception {
		ServerSetting sset = start();
		UserData gm = UserData.getTest("gm");
		gm.info.adminflag = UserInfo.ADMIN_GM;
		gm.info.useridhash = RaldelinUtil.getNameHash(gm.userid);
		gm.password = "";
		new FileDatabase(sset.userdb[0].path, "u", ".ud", 10, true).writeData(gm.info.useridhash, gm);
		Terminal player = connect();
		notices(player);
		login(player, "tester", "s1");
		makeCharacter(player, "Tester");
		enter(player, "tester", "s1");
		Terminal t = connect();
		List notices = notices(t);
		login(t, "gm", "s2");
		enter(t, "gm", "s2");

		player.onewayCommand(null, "gm_notice", "from a player");
		TCPConnection c = (TCPConnection)clients.get(0);
		for (int i = 0; i < 100 && c.isConnected(); i++) Thread.sleep(100);
		assertFalse(c.isConnected());
		t.command("gm_notice", "from the GM");
		for (int i = 0; i < 100 && notices.isEmpty(); i++) Thread.sleep(100);
		assertEquals(Arrays.asList(new Object[] { "from the GM" }), notices);
	}

	/** A skin with a part not yet public is handed out, though the server does not keep it. */
	@Test
	public void aPrivateSkinIsHandedOutButNotCached() throws Exception {
		start();
		PlayerSkinData skin = new PlayerSkinData();
		skin.createlanguage = "ja";
		skin.creatername = "Tester";
		skin.bodyid = 20;
		int sid = ((Number)p.getSkinDatabaseConnector().command("new", RaldelinUtil.compress(skin))).intValue();
		GameSetting set = GameSetting.getSetting();
		boolean disabled = set.privateavataruploaddisabled;
		set.privateavataruploaddisabled = true;
		set.body[20].privately = true;
		try {
			Terminal t = connect();
			login(t, "tester", "s1");
			byte[][] got = (byte[][])t.command("get_skin", new int[] { sid });
			assertEquals(1, got.length);
			assertEquals(20, ((PlayerSkinCipherData)RaldelinUtil.uncompress(got[0])).bodyid());
			assertEquals(0, p.getSkinStorage().getSkin(new int[] { sid }, true).length);
		} finally {
			set.privateavataruploaddisabled = disabled;
			set.body[20].privately = false;
		}
	}

	/** MAIN's -cookie C logs in as user "cookie" with C as the salt: each cookie is its own user. */
	@Test
	public void twoCookiesAreTwoUsers() throws Exception {
		start();
		Terminal t = connect();
		Object o = login(t, "cookie", "c1");
		assertEquals(1, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals("c1", RaldelinUtil.argv(o, 1));
		makeCharacter(t, "One");
		((TCPConnection)clients.remove(0)).close();

		o = login(connect(), "cookie", "c2");
		assertEquals(1, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals("c2", RaldelinUtil.argv(o, 1));

		t = connect();
		o = login(t, "cookie", "c1");
		assertEquals(0, ((Integer)RaldelinUtil.argv(o, 0)).intValue() & 1);
		assertEquals("One", myInfo(t).name);
	}
}
