package ga2.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.PackageManager;
import ga2.data.UserInfo;
import ga2.data.net.GA2CommandRegistry;
import ga2.server.data.ServerSetting;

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
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

/**
 * The operators' console against a channel server started in this process from server/server.conf,
 * its ports moved to free ones and its file databases to a temp folder.
 */
public class AdminMasterProcessTest {
	@ClassRule
	public static TemporaryFolder restmp = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ConnectionEngine clientengine;

	ChannelServerProcess p;
	TCPConnection client;
	File bbsdir;
	boolean bbsexisted;
	InetAddress oldaddr;
	ByteArrayOutputStream console = new ByteArrayOutputStream();

	@BeforeClass
	public static void setUpClass() throws Exception {
		ChannelServerProcessTest.initSettings(restmp);
	}

	@Before
	public void setUp() throws Exception {
		oldaddr = ChannelServerProcess.myaddr;
		ChannelServerProcess.myaddr = InetAddress.getByName("127.0.0.1");
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) client.close();
		if (p != null) {
			Runtime.getRuntime().removeShutdownHook(p.shutdownthread);
			p.processLanShutdown();
		}
		ChannelServerProcess.myaddr = oldaddr;
		if (bbsdir != null && !bbsexisted) {
			bbsdir.delete();
			bbsdir.getParentFile().delete();
		}
	}

	/** Starts the channel server from server/server.conf with its operators' port on a free port. */
	ServerSetting startServer() throws Exception {
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(new FileInputStream("server/server.conf"), "UTF-8");
		char[] buf = new char[4096];
		for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
		r.close();
		String dir = tmp.getRoot().getPath().replace('\\', '/') + "/";
		// one base for all, so the operators' and STUN ports can't fall among the channel's
		int base = FreePorts.portBase();
		String text = sb.toString().replace("portbase = 7000;", "portbase = " + base + ";")
			.replace("adminslaveport = 7400;", "adminslaveport = " + (base + 15) + ";")
			.replace("\"server/", "\"" + dir);
		File f = new File(tmp.getRoot(), "server.conf");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
		ObjectReader or = new ObjectReader();
		or.readFile(null, f);
		ServerSetting sset = (ServerSetting)or.getReadObject();
		sset.stunserver.port = base + 16;
		ServerSetting.setSetting(sset);
		p = new ChannelServerProcess();
		bbsdir = new File("server/bbs/" + sset.ch[0].ch[0].chid);
		bbsexisted = bbsdir.isDirectory();
		p.init();
		return sset;
	}

	/**
	 * The console as init sets it up, minus the files it reads: the same setting as the server,
	 * one ChannelConnection per channel server, output kept for the test.
	 */
	AdminMasterProcess startConsole(ServerSetting sset) throws Exception {
		AdminMasterProcess amp = new AdminMasterProcess();
		amp.sset = sset;
		amp.out = new PrintStream(console, true, "UTF-8");
		amp.conengine = new ConnectionEngine("AdminMaster");
		amp.channels = new ArrayList();
		for (int l = 0; l < sset.ch.length; l++) {
			AdminMasterProcess.ChannelConnection cc = amp.new ChannelConnection();
			cc.csc = sset.ch[l];
			amp.channels.add(cc);
		}
		amp.sync();
		return amp;
	}

	/** Types one console line. */
	String type(AdminMasterProcess amp, String line) throws Exception {
		console.reset();
		amp.command(amp.split(line));
		return console.toString("UTF-8");
	}

	/** A client that logs in and makes its character as MAIN does, staying at the channel list; pushes land in pushes. */
	Terminal loginClient(String uid, final BlockingQueue pushes) throws Exception {
		if (clientengine == null) {
			clientengine = new ConnectionEngine("AdminMasterProcessTest client");
		}
		client = TCPConnection.openNewConnection(
			new InetSocketAddress("127.0.0.1", ServerSetting.getSetting().portbase), clientengine);
		client.connect();
		Terminal t = new Terminal();
		t.setCommandHandlerThreadPool(new ThreadPool("AdminMasterProcessTest client", 1));
		t.addCommandHandler(new Terminal.CommandHandler() {
			public int handleCommand(Terminal term, boolean onReceiveThread, int cmd, Object arg, Object[] ret) {
				pushes.add(new Object[] { Integer.valueOf(cmd), arg });
				return 1;
			}
		});
		t.setConnection(client);
		String salt = "s1";
		String md5pw = RaldelinUtil.getMD5(RaldelinUtil.getMD5("pw") + salt + "~");
		t.command("login", new Object[] { uid, md5pw.getBytes(), salt, Integer.valueOf(PackageManager.getVersion()),
			Integer.valueOf(0), Byte.valueOf((byte)0), "0" }, 30000);
		UserInfo ui = ((UserInfo)((Object[])t.command("get_mydata", Integer.valueOf(0)))[0]).clone();
		ui.name = "Tester";
		t.command("charamake", ui);
		return t;
	}

	/** A client that logs in, makes its character and enters the channel as MAIN does. */
	Terminal enterClient(String uid, BlockingQueue pushes) throws Exception {
		Terminal t = loginClient(uid, pushes);
		String salt = "s1";
		String md5pw = RaldelinUtil.getMD5(RaldelinUtil.getMD5("pw") + salt + "~");
		t.command("enter", new Object[] { uid, md5pw.getBytes(), salt, Integer.valueOf(PackageManager.getVersion()),
			Boolean.FALSE }, 30000);
		return t;
	}

	/** The next push of the named command, skipping others (pings, user data updates). */
	static Object nextPush(BlockingQueue pushes, String cmd) throws Exception {
		int id = GA2CommandRegistry.getID(cmd);
		long end = System.currentTimeMillis() + 10000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			Object[] o = (Object[])pushes.poll(left, TimeUnit.MILLISECONDS);
			if (o != null && ((Integer)o[0]).intValue() == id) return o[1];
		}
		throw new AssertionError("no " + cmd + " push");
	}

	@Test
	public void noticeTypedAtTheConsoleReachesAPlayerInTheChannel() throws Exception {
		ServerSetting sset = startServer();
		BlockingQueue pushes = new ArrayBlockingQueue(100);
		enterClient("tester", pushes);

		AdminMasterProcess amp = startConsole(sset);
		assertTrue(amp.commandch != null);
		String out = type(amp, "noticeall \"server  restart\" at 5");
		assertTrue(out, out.contains("# noticeall ok"));
		assertEquals("server restart at 5", nextPush(pushes, "notice"));
	}

	/** A blank line or a word where a number belongs prints a fault; nothing escapes to end the console's loop. */
	@Test
	public void aMistypedLinePrintsAFaultAndTheConsoleGoesOn() throws Exception {
		AdminMasterProcess amp = new AdminMasterProcess();
		amp.out = new PrintStream(console, true, "UTF-8");
		assertEquals("", type(amp, " "));
		for (String line : new String[] { "automatch one on", "collection_ping fast", "queryranking 1 a 10", "setipnetmask" }) {
			String out = type(amp, line);
			assertTrue(out, out.contains("fault"));
		}
	}

	/** The per-channel count is indexed by chid; server.conf numbers its channel 1, past the channel count. */
	@Test
	public void loginPlayersPerChannelCountsByChid() throws Exception {
		ServerSetting sset = startServer();
		enterClient("tester", new ArrayBlockingQueue(100));
		AdminMasterProcess amp = startConsole(sset);

		// The counts go to System.out, not to the console's output stream.
		PrintStream sysout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		String out;
		try {
			out = type(amp, "loginplayers -ch");
		} finally {
			System.setOut(sysout);
		}
		assertEquals("", out);
		assertTrue(bo.toString("UTF-8"), bo.toString("UTF-8").contains("#total players : 0/0/0;0/1/1;"));
	}

	/** The per-channel counts that loginplayers -ch prints to System.out. */
	String loginPlayers(AdminMasterProcess amp) throws Exception {
		PrintStream sysout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			type(amp, "loginplayers -ch");
		} finally {
			System.setOut(sysout);
		}
		return bo.toString("UTF-8");
	}

	@Test
	public void logoutAtTheConsoleLogsOutAUserAtTheChannelList() throws Exception {
		ServerSetting sset = startServer();
		loginClient("tester", new ArrayBlockingQueue(100));
		AdminMasterProcess amp = startConsole(sset);
		assertTrue(loginPlayers(amp).contains("0/1/1;"));

		String out = type(amp, "logout tester");
		assertTrue(out, out.contains("# logout ok"));
		String players = null;
		for (int i = 0; i < 50 && !(players = loginPlayers(amp)).contains("0/1/0;"); i++) {
			Thread.sleep(100);
		}
		assertTrue(players, players.contains("0/1/0;"));
	}
}
