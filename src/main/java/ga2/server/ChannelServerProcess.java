/*
 * Starts one channel-server process and links it with its peer processes. main reads the
 * command-line options, loads resources and settings, and fixes this host's address; init then
 * picks the configured channel-server entry that matches that address and starts its channels, any
 * database servers set for this address, connectors to every database, and two maintenance
 * threads. Processes exchange ChannelInfo, BroadcastMessage and UserMessage objects over one UDP
 * socket, sent either to one broadcast address or to a list of per-process addresses. The receive
 * path drops messages tagged with one of this process's own channel ids, so each send method
 * applies its change locally itself. Shutdown runs from a JVM hook in phases: channels stop,
 * caches flush, then the database servers flush and finish.
 */
package ga2.server;

import ga2.client.GetAmped2;
import ga2.client.PackageManager;
import ga2.data.AmpedExternalizer;
import ga2.data.GachaLineupData;
import ga2.data.GuildBattleSetting;
import ga2.data.ShopLineupData;
import ga2.data.net.AmpedException;
import ga2.data.net.BonusInfo;
import ga2.data.net.BroadcastMessage;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChannelList;
import ga2.data.net.ChatMessage;
import ga2.data.net.NoticeGachaInfo;
import ga2.data.net.RadioInfo;
import ga2.data.net.UserLog;
import ga2.data.net.UserMessage;
import ga2.ganl.GA2Tracker;
import ga2.server.data.ChannelServerInfo;
import ga2.server.data.ServerSetting;
import ga2.server.db.DatabaseServer;
import ga2.server.db.GuildDatabase;
import ga2.server.db.LogDatabase;
import ga2.server.db.MyRoomPictureDatabase;
import ga2.server.db.RankingDatabase;
import ga2.server.db.SettingDatabase;
import ga2.server.db.SkinDatabase;
import ga2.server.db.UserDatabase;
import ga2.server.db.UserDatabaseShanda;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageServer;
import ga2.stage.event.LoungeEvent;
import ga2.vc.server.STUNServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.data.ScriptModelData;
import raldelin.io.Externalizer;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.io.Resource;
import raldelin.net.ConnectionEngine;
import raldelin.net.DefaultTranseiver;
import raldelin.net.TCPConnection;
import raldelin.net.TCPConnectionServer;
import raldelin.net.UDPConnection;
import raldelin.net.UDPConnectionServer;
import raldelin.scp.CPValue;
import raldelin.scp.KScript;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;
import raldelin.util.ThreadPool;

/***
 * サーバプロセスのクラス。
 * １サーバ１プロセスであることを想定しています。
 * 
 * 各種サーバーおよびデータベースサーバーの起動、および中継サーバーとの通信を担います。
 * 
 *
 */
public class ChannelServerProcess {
	
	/**
	 * Address this process treats as its own. main sets it from "-cmd start?<host>" or from the
	 * local host. It is compared with the configured addresses to choose the channel entry and the
	 * hosted databases.
	 */
	static InetAddress myaddr;

	/**
	 * The entry of ServerSetting.ch whose localaddr matches myaddr. It is null when none matches,
	 * and then no channels start.
	 */
	ChannelServerInfo csi;
	/**
	 * Index of csi in ServerSetting.ch. It selects the skin database (csid % skindb.length) and is
	 * sent with "logoutusers". Only process 0 updates the guild battle period and answers bulletin
	 * requests.
	 */
	int csid;
	/**
	 * Channels hosted here, one per csi.ch entry. It starts as an empty array, so loops over it do
	 * nothing before createChannel runs or when no entry matches.
	 */
	ChannelServer[] ch = new ChannelServer[0];
	/**
	 * Maps every configured chid, from every channel-server entry and not only this one, to the
	 * entry that hosts it.
	 */
	Inttable chinfotable = new Inttable();
	/**
	 * Users across all processes, looked up by id hash, name hash or entry id. Every access in
	 * this class locks on the list itself.
	 */
	final ConcurrentUserList userlist = new ConcurrentUserList();
	/**
	 * Latest ChannelInfo for each channel, from local channels and from peers' broadcasts.
	 * sendToPlayer reads a channel's udpaddr from it.
	 */
	final ChannelList chlist = new ChannelList();
	/**
	 * RadioInfo keyed by channel, filled by notices. Access locks on the table itself.
	 */
	final Inttable radiolist = new Inttable();
	String calendarAdminMessage = "";
	private final Object calendarAdminMessageLock = new Object();
	
	public float pickDelayRate = 0f;
	
	public int process;
	public static final int PROC_SURVEY_LOG = 0;
	
	public boolean enableProcess(int proc_no) {
		return RaldelinUtil.f(process, proc_no);
	}
	
	/**
	 * Creates the 16-thread pool and the storage objects, each given this process. No network or
	 * database work starts until init or initLanPlay.
	 */
	public ChannelServerProcess() {
		pool = new ThreadPool("ChannelServerProcess", 16);
		uistorage = new UserInfoStorage(this);
		skinstorage = new SkinStorage(this);
		myroomstorage = new MyRoomStorage(this);
		guildstorage = new GuildDataStorage(this);
		rankingstorage = new RankingStorage(this);
		logstorage = new LogStorage(this);
		uddstorage = new UserDuelDataStorage(this);
	}
	
	UserInfoStorage uistorage;
	SkinStorage skinstorage;
	MyRoomStorage myroomstorage;
	GuildDataStorage guildstorage;
	RankingStorage rankingstorage;
	LogStorage logstorage;
	UserDuelDataStorage uddstorage;
	/**
	 * Current week id, read from the ranking database by initDatabaseConnector.
	 */
	int weekid;
	ThreadPool pool;
	MaintainThread maintain;
	/**
	 * UDP socket shared with peer processes. It stays null when udpport is 0, and then
	 * sendBroadcast delivers to this process only.
	 */
	UDPConnection broadcast;
	InetSocketAddress udpaddr;
	/**
	 * Single destination used when disable_broadcast is off. v_broadcastaddr replaces it when
	 * disable_broadcast is on.
	 */
	InetSocketAddress broadcastaddr;

	/**
	 * One connector per configured user database, in configuration order, whether or not the
	 * database is hosted here.
	 */
	DatabaseConnector[] userdbcon;
	DatabaseConnector skindbcon;
	DatabaseConnector guilddbcon;
	DatabaseConnector rankdbcon;
	DatabaseConnector logdbcon;
	DatabaseConnector settingdbcon;
	DatabaseConnector myroompicdbcon;

	/**
	 * User database servers hosted on this address. It stays null when none match.
	 */
	UserDatabase[] userdb;
	SkinDatabase skindb;
	GuildDatabase guilddb;
	RankingDatabase rankingdb;
	LogDatabase logdb;
	SettingDatabase settingdb;
	MyRoomPictureDatabase myroompicdb;

	AdminSlave adminslave;
	DBMaintainThread dbmaintain;
	Thread shutdownthread;
	int pkgversion;
	/**
	 * Path given by -f. An empty file is created there once init has returned without error.
	 */
	static String sigfile;
	ConnectionEngine commonengine;
	ConnectionEngine lobbyengine;
	STUNServer stunserver;

	// file extensions skipped by preload
	static final String ngext = ".agi.kmd.skn.mop.snd";

	/**
	 * Full startup. initChannelMap must run before createChannel because it sets csi and csid. The
	 * connectors must exist before the global-shop and lineup setup, which query settingdbcon.
	 */
	public void init() throws Exception {
		ServerSetting sset = ServerSetting.getSetting();
		KScript.writelog = false;
		
		pkgversion = PackageManager.getVersion();
		System.out.println("Package Version : " + getVersionString(pkgversion));

		// commonengine becomes the default engine for DatabaseServer and DatabaseConnector, so the
		// database objects created later use it. The broadcast socket is built on it too.
		commonengine = new ConnectionEngine("ChannelCommon");
		lobbyengine = new ConnectionEngine("LobbyUDP");

		DatabaseServer.setDefaultConnectionEngine(commonengine);
		DatabaseConnector.setDefaultConnectionEngine(commonengine);

		csi = initChannelMap();
		createChannel();
		System.out.println("ChannelServer ID : " + csid);

		// Preloading needs a matched channel entry. It is skipped when an in-process client
		// instance exists and is in demo mode.
		if (csi != null && (GetAmped2.getAmped2() == null || GetAmped2.getAmped2().demo == false)) {
			// pre-loading for performance ...
			long t = System.currentTimeMillis();
			System.out.println("Resource preloading... ");
			// With depth 5, preload loads files up to three directory levels below the root. The
			// depth of 4 used for /efx reaches two levels.
			preload(ResourceManager.getResource("/action"), 5);
			preload(ResourceManager.getResource("/accs"), 5);
			preload(ResourceManager.getResource("/item"), 5);
			preload(ResourceManager.getResource("/efx"), 4);
			preload(ResourceManager.getResource("/myroom"), 5);
			preload(ResourceManager.getResource("/special"), 5);
			preload(ResourceManager.getResource("/stage"), 5);
			System.out.println("Resource preloading done in " + (System.currentTimeMillis() - t) + " msec.");
		}

		if (sset.udpport != 0) {
			broadcast = new UDPConnection(commonengine);
			try {
				String addr = "255.255.255.255";
				// Unicast mode: one address per ServerSetting.ch entry, at the same index and null
				// where the entry is null. The host comes from getEnableAdress for this process's
				// server group, or group 0 without csi.
				if (sset.disable_broadcast) {
					v_broadcastaddr = new InetSocketAddress[sset.ch.length];
					for (int i = 0; i < sset.ch.length; i++) {
						if (sset.ch[i] != null) {
							int servergrp = csi!=null?csi.servergroup:0;
							v_broadcastaddr[i] = new InetSocketAddress(sset.ch[i].getEnableAdress(servergrp), sset.udpport);
						}
					}
				} else {
					// Broadcast mode: the entry's broadcastaddr if set, else the limited broadcast
					// address.
					if (csi != null && csi.broadcastaddr != null) {
						addr = csi.broadcastaddr;
					}
					broadcastaddr = new InetSocketAddress(addr, sset.udpport);
				}
				udpaddr = new InetSocketAddress(myaddr, sset.udpport);
				// The socket binds to udpport on every local interface. The transceiver set next
				// routes everything it receives.
				broadcast.openBroadcast(new InetSocketAddress(sset.udpport));
				broadcast.setTranseiver(new BroadcastTranseiver());
			} catch (InterruptedException ie) {
				throw new IOException(ie.getMessage());
			}
		}

		// Database servers for this address are created before the connectors that connect to
		// every configured database, these ones included.
		initDatabaseServer();
		initDatabaseConnector();

		GameSetting set = GameSetting.getSetting();

		// Needs settingdbcon from the step above. Without it setupGlobalShop only logs and
		// returns.
		if (set.globalshopenabled) {
			setupGlobalShop();
		}

		// A STUN failure is printed and startup continues without a local STUN server.
		if (set.voicechatenabled) {
			try {
				startSTUNServer();
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("STUN SERVER SETUP FAILED...");
			}
		}

		// Maintenance ticks start before the lineups are fetched. A failed fetch throws out of
		// init and so ends main.
		maintain = new MaintainThread();
		maintain.start();
		setupShopLineup();
		setupGachaLineup();

		// Only the first channel-server entry updates the guild battle period.
		if (csid == 0) {
			GuildBattleSetting.updateGuildBattlePeriod(this);
		}
		
		// Announces this process's channels to the peers and records them in chlist.
		sendChannelInfo();

		adminslave = new AdminSlave(sset, this);
		
		LogKPI.init();
		
		GameGuardCSAuthManager.init(myaddr);
		
		GA2Tracker.startTracking();

		// The hook runs processShutdown when the JVM exits. Its failures are printed only.
		shutdownthread = new Thread() {
			public void run() {
				try {
					processShutdown();
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("SHUTDOWN PROCESS FAILED...");
				}
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownthread);
	}
	
	/**
	 * Reduced startup with the same order as init up to the UDP setup. In unicast mode it uses
	 * each entry's localaddr directly. It skips preloading, the global shop, STUN, both lineups,
	 * the admin slave and tracking, and starts no MaintainThread, so nothing re-sends channel info
	 * periodically.
	 */
	public void initLanPlay() throws Exception{
			ServerSetting sset = ServerSetting.getSetting();
		KScript.writelog = false;
		
		pkgversion = PackageManager.getVersion();
		System.out.println("Package Version : " + getVersionString(pkgversion));

		commonengine = new ConnectionEngine("ChannelCommon");
		lobbyengine = new ConnectionEngine("LobbyUDP");

		DatabaseServer.setDefaultConnectionEngine(commonengine);
		DatabaseConnector.setDefaultConnectionEngine(commonengine);

		csi = initChannelMap();
		createChannel();
		System.out.println("ChannelServer ID : " + csid);

		if (sset.udpport != 0) {
			broadcast = new UDPConnection(commonengine);
			try {
				String addr = "255.255.255.255";
				if (sset.disable_broadcast) {
					v_broadcastaddr = new InetSocketAddress[sset.ch.length];
					for (int i = 0; i < sset.ch.length; i++) {
						if (sset.ch[i] != null) {
							v_broadcastaddr[i] = new InetSocketAddress(sset.ch[i].localaddr, sset.udpport);
						}
					}
				} else {
					if (csi != null && csi.broadcastaddr != null) {
						addr = csi.broadcastaddr;
					}
					broadcastaddr = new InetSocketAddress(addr, sset.udpport);
				}
				udpaddr = new InetSocketAddress(myaddr, sset.udpport);
				broadcast.openBroadcast(new InetSocketAddress(sset.udpport));
				broadcast.setTranseiver(new BroadcastTranseiver());
			} catch (InterruptedException ie) {
				throw new IOException(ie.getMessage());
			}
		}

		initDatabaseServer();
		initDatabaseConnector();

		sendChannelInfo();

		shutdownthread = new Thread() {
			public void run() {
				try {
					processShutdown();
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("SHUTDOWN PROCESS FAILED...");
				}
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownthread);
	}

	/**
	 * Starts a STUN server only when the configured STUN host resolves to myaddr. Otherwise it
	 * only logs that an external one is used. A missing setting logs and returns.
	 */
	void startSTUNServer() throws Exception {
		ServerSetting sset = ServerSetting.getSetting();
		if (sset.stunserver == null) {
			System.out.println("STUN SERVER SETTING IS NULL...");
			return;
		}
		if (sset.stunserver.isSameAddress(myaddr)) {
			System.out.println("STUN SERVER SETUP... host:" + sset.stunserver.host + " port:" + sset.stunserver.port);
			stunserver = new STUNServer();
			stunserver.setup(sset.stunserver.port);
			stunserver.start();
		} else {
			System.out.println("USE EXTERNAL STUN SERVER...");
		}
	}

	public ThreadPool getThreadPool() {
		return pool;
	}

	public static void main(String[] args) {
		try {
			ScriptModelData.ignorecompressedsource = true;
			CPValue.usestaticconsts = true;
			boolean kxrres = false;
			boolean kxrgs = false;
			String _myaddr = null;
			String logbase, kpilogdir, stresschecklogdir;
			logbase = kpilogdir = stresschecklogdir = null;
			// Flags that take a value read the next argument. The loop does not skip that value,
			// so it is also checked as a flag. A value flag in last position throws, and the outer
			// catch then exits with status 1.
			for (int l = 0; l < args.length; l++) {
				if (args[l].equals("-kxrgs")) {
					kxrgs = true;
				} else if (args[l].equals("-kxrres")) {
					kxrres = true;
				} else if (args[l].equals("-set")) {
					ServerSetting.setOption(args[l + 1]);
				} else if (args[l].equals("-f")) {
					sigfile = args[l + 1];
				} else if (args[l].equals("-cmd")) {
					String cmd = args[l + 1];
					// Only "start?" commands are handled. For "start? host1 " the address becomes
					// "host1" after trimming.
					if (cmd.startsWith("start?")) {
						_myaddr = cmd.substring(6).trim();
					}
				} else if (args[l].equals("-logbase")) {
					logbase = args[l + 1];
				} else if (args[l].equals("-kpilogdir")) {
					kpilogdir = args[l + 1];
				} else if (args[l].equals("-stresschecklogdir")) {
					stresschecklogdir = args[l + 1];
				}
			}
			
			Calendar cal = ServerTime.getCalendarInstance();
			// Each %t conversion takes one calendar argument, which is why cal is passed five
			// times.
			String s = String.format("--[%tm/%td %tH:%tM:%tS]--", cal, cal, cal, cal, cal);
			System.out.println("ChannelServerProcess starting ... " + s);
			
			System.out.println("ServerSetting Option String = " + ServerSetting.getOption());

			// myaddr must be set before init, since initChannelMap and initDatabaseServer compare
			// against it. The "*" in the log marks an address given on the command line.
			myaddr = _myaddr == null ? InetAddress.getLocalHost() : InetAddress.getByName(_myaddr);
			System.out.println("LocalHost Address : " + myaddr + (_myaddr != null ? " *" : ""));
			Externalizer.setDefault(AmpedExternalizer.getExternalizer());
			// -kxrres reads resources from five archives under bin, opened read-only. Otherwise
			// the plain "resource" directory is used.
			if (kxrres) {
				ResourceManager
					.addResource(new KxrResource(KxrFile.open("bin/1.kxr", "aoao", "r").getRoot()));
				ResourceManager
					.addResource(new KxrResource(KxrFile.open("bin/2.kxr", "aoao", "r").getRoot()));
				ResourceManager
					.addResource(new KxrResource(KxrFile.open("bin/3.kxr", "aoao", "r").getRoot()));
				ResourceManager
					.addResource(new KxrResource(KxrFile.open("bin/4.kxr", "aoao", "r").getRoot()));
				ResourceManager
					.addResource(new KxrResource(KxrFile.open("bin/5.kxr", "aoao", "r").getRoot()));
			} else {
				ResourceManager.addPath("resource");
			}
			// -kxrgs reads the game and fluid settings from bin archives instead of the conf
			// files.
			if (kxrgs) {
				GameSetting.initSetting(new File("bin/gs.kxr"));
				FluidSetting.initSetting(new File("bin/fs.kxr"));
			} else {
				GameSetting.initSetting(new File("conf/game.conf"));
				FluidSetting.initSetting(new File("conf/fs.conf"));
			}
			ServerSetting.initSetting();
			
			// These overrides are applied after ServerSetting.initSetting, so they replace
			// whatever the loaded setting held.
			if (logbase != null) {
				ServerSetting.getSetting().logbase = logbase;
			}
			if (kpilogdir != null) {
				ServerSetting.getSetting().kpilogdir = kpilogdir;
			}
			if (stresschecklogdir != null) {
				ServerSetting.getSetting().stresschecklogdir = stresschecklogdir;
			}
			
			// When sdoa is set, the GPK is opened before init, so it is ready before any user
			// database server is created.
			if (GameSetting.getSetting().sdoa) {
				System.out.println("Shanda GPK starting....");
				UserDatabaseShanda.openGPK();
				System.out.println("*Shanda GPK enabled.");
			}

			ChannelServerProcess p = new ChannelServerProcess();
			p.init();

			// The signal file is created only after init has finished without throwing.
			if (sigfile != null) {
				File f = new File(sigfile);
				f.createNewFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("CHANNEL SERVER LAUNCHING ERROR....");
			System.exit(1);
		}
	}

	/**
	 * Each call spends one unit of the depth budget c and returns once c reaches 0. Directories
	 * recurse over their children. Files are loaded with load(0) unless their extension is in
	 * ngext, and names shorter than four characters are always loaded.
	 */
	static void preload(Resource r, int c) {
		if (--c <= 0) return;
		if (r.isDirectory()) {
			Resource[] list = r.getList();
			if (list == null) return;
			for (int l = 0; l < list.length; l++) {
				preload(list[l], c);
			}
		} else {
			String n = r.getName();
			if (n.length() >= 4) {
				String ext = n.substring(n.length() - 4).toLowerCase();
				if (ngext.indexOf(ext) >= 0) {
					return;
				}
			}
			r.load(0);
		}
	}

	/**
	 * Packs major and minor into one int, high 16 bits and low 16 bits. For example 0x00020005
	 * gives "2.5", and -1 gives an empty string.
	 */
	public static String getVersionString(int ver) throws Exception {
		if (ver == -1) return "";
		return (ver >>> 16) + "." + (ver & 0xffff);
	}

	/**
	 * Compares the current server time with a fixed limit. Once past it, waits three seconds,
	 * prints a message and exits with status 0.
	 */
	static void validate() {
		Calendar limit = ServerTime.getCalendarInstance();
		limit.clear();
		limit.set(2014, 11, 30);

		Calendar today = ServerTime.getCalendarInstance();
		if (today.after(limit)) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {}
			System.out.println("ChannelServerProcess validation failed... out of date : " + limit);
			System.out.println("Please contact to Example Games Inc., Thank you!");
			System.exit(0);
		}
	}

	/**
	 * Creates only the database servers whose configured address equals myaddr. Several user
	 * databases may be hosted here. If several skin entries match, the last one kept wins. guilddb
	 * and rankingdb must be configured, since they are not null-checked.
	 */
	public void initDatabaseServer() throws Exception {
		ServerSetting sset = ServerSetting.getSetting();

		ArrayList userdbList = new ArrayList();
		for (int l = 0; l < sset.userdb.length; l++) {
			if (sset.userdb[l].isSameAddress(myaddr)) {
				UserDatabase u = UserDatabase.create(sset, sset.userdb[l], pool, true);
				userdbList.add(u);
				if(u instanceof UserDatabaseShanda) {
					((UserDatabaseShanda)u).initSDOA();
				}
			}
		}
		
		// Clusters are connected only after every hosted user database has been created.
		if (userdbList.size() > 0) {
			userdb = (UserDatabase[]) userdbList.toArray(new UserDatabase[userdbList.size()]);
			userdbList.clear();
			
			for (int l = 0; l < userdb.length; l++) {
				userdb[l].connectClusters();
			}
		}
		
		for (int l = 0; l < sset.skindb.length; l++) {
			if (sset.skindb[l].isSameAddress(myaddr)) {
				skindb = SkinDatabase.create(sset, sset.skindb[l], pool);
			}
		}
		if (sset.guilddb.isSameAddress(myaddr)) {
			guilddb = GuildDatabase.create(sset, sset.guilddb, pool);
		}
		if (sset.rankingdb.isSameAddress(myaddr)) {
			rankingdb = RankingDatabase.create(sset, sset.rankingdb, pool, true);
		}
		if (sset.logdb != null && sset.logdb.isSameAddress(myaddr)) {
			logdb = LogDatabase.create(sset, sset.logdb, pool, true);
		}
		if (sset.myroompicdb != null && sset.myroompicdb.isSameAddress(myaddr)) {
			myroompicdb = MyRoomPictureDatabase.create(sset, sset.myroompicdb, pool, true);
		}
		if (sset.settingdb != null && sset.settingdb.isSameAddress(myaddr)) {
			settingdb = SettingDatabase.create(sset, sset.settingdb, pool, true);
		}
		// A hosted log or setting database alone does not start the maintenance thread, because
		// that thread never touches them.
		if (userdb != null || skindb != null || guilddb != null || rankingdb != null
			|| myroompicdb != null) {
			dbmaintain = new DBMaintainThread();
			dbmaintain.start();
		}
	}

	/**
	 * Connects to every configured database, wherever it runs. All user connectors share one
	 * command handler that points back to this process. The log connector may fail without
	 * stopping startup, and it is then left null.
	 */
	public void initDatabaseConnector() throws Exception {
		ServerSetting sset = ServerSetting.getSetting();

		UserDBCommandHandler h = new UserDBCommandHandler();
		h.proc = this;

		userdbcon = new DatabaseConnector[sset.userdb.length];
		for (int l = 0; l < sset.userdb.length; l++) {
			userdbcon[l]
				= new DatabaseConnector("USER-DB[" + l + "]", sset, sset.userdb[l]);
			userdbcon[l].setCommandHandler(h, pool);
			userdbcon[l].connect();
		}

		// The skin database is chosen by process index. For example, csid 3 with two skin
		// databases uses index 1.
		skindbcon = new DatabaseConnector("SKIN-DB", sset, sset.skindb[csid % sset.skindb.length]);
		skindbcon.connect();
		guilddbcon = new DatabaseConnector("GUILD-DB", sset, sset.guilddb);
		guilddbcon.connect();
		rankdbcon = new DatabaseConnector("RANKING-DB", sset, sset.rankingdb);
		rankdbcon.connect();
		myroompicdbcon = new DatabaseConnector("PICTURE-DB", sset, sset.myroompicdb);
		myroompicdbcon.connect();
		if (sset.settingdb != null) {
			settingdbcon = new DatabaseConnector("SETTING-DB", sset, sset.settingdb);
			settingdbcon.connect();
		}
		if (sset.logdb != null) {
			try {
				logdbcon = new DatabaseConnector("LOG-DB", sset, sset.logdb);
				logdbcon.connect();
			} catch (Exception ex) {
				System.out.println("There is no LogDatabase : " + ex);
				logdbcon = null;
			}
		}
		// Both commands are blocking round trips. The second needs at least one user database to
		// be configured, because it uses index 0.
		weekid = ((Number) rankdbcon.command("getweek", null)).intValue();
		userdbcon[0].command("logoutusers", new Integer(csid));
	}

	/**
	 * Fills chinfotable for every entry and returns the entry matching myaddr, setting csid to its
	 * index. Entries that are null or have no channels are skipped. An entry with no localaddr
	 * matches any host, and when several match the last one wins. A name that cannot be resolved
	 * throws UnknownHostException.
	 */
	public ChannelServerInfo initChannelMap() throws IOException {
		ServerSetting sset = ServerSetting.getSetting();

		ChannelServerInfo myi = null;

		ChannelServerInfo[] chi = sset.ch;
		if (chi == null) return null;
		for (int l = 0; l < chi.length; l++) {
			if (chi[l] == null || chi[l].ch == null) continue;
			ChannelInfo[] infos = chi[l].ch;
			for (int j = 0; j < infos.length; j++) {
				chinfotable.put(infos[j].chid, chi[l]);
			}
			if (chi[l].localaddr == null
				|| myaddr.equals(InetAddress.getByName(chi[l].localaddr))) {
				myi = chi[l];
				csid = l; // チャンネルサーバID登録
			}
		}
		return myi;
	}

	// 自分のアドレスに一致するChannelServerInfoを返す
	public static ChannelServerInfo getMyChannelServerInfo() {
		ChannelServerInfo[] chi = ServerSetting.getSetting().ch;
		for (int l = 0; l < chi.length; l++) {
			if (chi[l] == null || chi[l].localaddr == null) continue;
			try {
				InetAddress chiaddr = InetAddress.getByName(chi[l].localaddr);
				if (myaddr.equals(chiaddr)) {
					return chi[l];
				}
			} catch (UnknownHostException e) {
				System.out.println("getMyChannelServerInfo Error!!! chid:"+l);
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Each channel gets its index within csi.ch and its ChannelInfo, is set up, and is then stored
	 * in ch.
	 */
	public void createChannel() throws IOException {
		if (csi == null) {
			System.out.println("No channel to launch..");
			return;
		}

		ch = new ChannelServer[csi.ch.length];
		for (int l = 0; l < csi.ch.length; l++) {
			ChannelServer cs = new ChannelServer(this);
			cs.setChannelInfo(l, csi.ch[l]);
			cs.setup(); // start new channel ...
			ch[l] = cs;
		}
	}

	public ChannelServer getChannel(int i) {
		return (ch == null || i < 0 || i >= ch.length) ? null : ch[i];
	}

	/**
	 * Linear search by channel id, not by array index as in getChannel.
	 */
	public ChannelServer findChannel(int chid) {
		if (ch == null || ch.length == 0) return null;
		for (int l = 0; l < ch.length; l++) {
			if (ch[l].chid == chid) {
				return ch[l];
			}
		}
		return null;
	}

	/**
	 * Counter behind the round-robin connector choice. Shifting ++udbi right by 4 keeps one start
	 * index for 16 calls: calls 1 to 15 start at 0, calls 16 to 31 at 1.
	 */
	int udbi = 0;

	public DatabaseConnector getUserDatabaseConnector() {
		return getUserDatabaseConnector(++udbi >>> 4);
	}

	/**
	 * Masking to 24 bits makes the hash non-negative. Probing then starts at hash % n and takes
	 * the first connected connector. For example, with 3 connectors and hash 7 it tries 1, 2, then
	 * 0. It returns null when none is connected.
	 */
	public DatabaseConnector getUserDatabaseConnector(int hash) {
		hash &= 0xffffff;
		for (int l = 0; l < userdbcon.length; l++) {
			int idx = (hash + l) % userdbcon.length;
			if (userdbcon[idx].connected) {
				return userdbcon[idx];
			}
		}
		return null;
	}

	public DatabaseConnector getSkinDatabaseConnector() {
		return skindbcon;
	}

	public DatabaseConnector getGuildDatabaseConnector() {
		return guilddbcon;
	}

	public DatabaseConnector getRankingDatabaseConnector() {
		return rankdbcon;
	}

	public DatabaseConnector getSettingDatabaseConnector() {
		return settingdbcon;
	}

	public DatabaseConnector getMyRoomPictureDatabaseConnector() {
		return myroompicdbcon;
	}

	/**
	 * Slow loop for the hosted database servers. After 100 seconds it repeats: save guilds, flush
	 * up to 50 from one user database, maintain skins, with a 10-second sleep after each step. A
	 * failed step adds another 10 seconds.
	 */
	class DBMaintainThread extends Thread {
		/**
		 * Volatile so that finish, called on another thread, stops the loop.
		 */
		volatile boolean running;

		DBMaintainThread() {
			super("Database Maintenance Thread");
			setPriority(Thread.NORM_PRIORITY - 2);
		}

		public void run() {
			try {
				running = true;
				Thread.sleep(100000);
				int ii = 0;
				while (running) {
					if (guilddb != null) {
						try {
							guilddb.saveAll();
						} catch (Exception e) {
							System.err.println("guilddb.saveAll() caused exception :");
							e.printStackTrace();
							Thread.sleep(10000);
						}
					}
					Thread.sleep(10000);
					if (userdb != null) {
						try {
							// ii cycles from 0 to 9. With three user databases the indices used
							// over ten cycles are 0,1,2,0,1,2,0,1,2,0.
							userdb[ii % userdb.length].flush(50);
						} catch (Exception e) {
							System.err.println("userdb.flush(50) caused exception :");
							e.printStackTrace();
							Thread.sleep(10000);
						}
					}
					Thread.sleep(10000);
					if (skindb != null) {
						try {
							skindb.maintain();
						} catch (Exception e) {
							System.err.println("skindb.maintain() caused exception :");
							e.printStackTrace();
							Thread.sleep(10000);
						}
					}
					Thread.sleep(10000);
					ii = (ii + 1) % 10;
					// A full GC is requested once every ten cycles, which is at least about five
					// minutes.
					if (ii == 0) {
						System.out.println("performing GC...");
						System.gc();
					}
				}
			} catch (InterruptedException e) {
				System.err.println("Database Maintenance Thread interrupted.");
			}
		}

		/**
		 * Clears the flag and interrupts the sleep, then joins, so the final flush never overlaps
		 * a running cycle. If the join is interrupted, the fallback block repeats the user finish
		 * and guild save, each guarded on its own.
		 */
		void finish() {
			boolean joined = false;
			try {
				running = false;
				interrupt();
				join();
				joined = true;
				if (userdb != null) {
					for (int l = 0; l < userdb.length; l++) {
						userdb[l].finish();
					}
				}
				if (guilddb != null) {
					guilddb.saveAll();
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			if (!joined) {
				try {
					if (userdb != null) {
						for (int l = 0; l < userdb.length; l++) {
							userdb[l].finish();
						}
					}
				} catch (Exception e) {
					System.err.println("userdb.finish() caused exception :");
					e.printStackTrace();
				}
				try {
					if (guilddb != null) {
						guilddb.saveAll();
					}
				} catch (Exception e) {
					System.err.println("guilddb.saveAll() caused exception :");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 0 when the id hash is not in the shared list.
	 */
	public int getUserEntryID(int uidhash) {
		synchronized (userlist) {
			ConcurrentUserList.User u = userlist.getUserByID(uidhash);
			return u == null ? 0 : u.entryid;
		}
	}

	public int getUserUserID(int eid) {
		synchronized (userlist) {
			ConcurrentUserList.User u = userlist.getUserByEntryID(eid);
			return u == null ? 0 : u.idhash;
		}
	}

	/**
	 * The name is reduced to its name hash first, so lookups use the same hash that sendSetPlayer
	 * stored.
	 */
	public int getNameEntryID(String name) {
		int nhash = RaldelinUtil.getNameHash(name);
		synchronized (userlist) {
			ConcurrentUserList.User u = userlist.getUserByName(nhash);
			return u == null ? 0 : u.entryid;
		}
	}

	/**
	 * Refreshes chlist with each local channel's current info before returning the whole list,
	 * peers' channels included.
	 */
	ChannelInfo[] getChannels() {
		ChannelServer[] s = ch;
		if (s == null || s.length == 0) return new ChannelInfo[0];
		for (int l = 0; l < s.length; l++) {
			chlist.setInfo(s[l].getChannelInfo());
		}
		return chlist.getList();
	}

	public ChannelServerEntry getEntry(int eid) {
		if (ch == null || ch.length == 0) return null;
		for (int l = 0; l < ch.length; l++) {
			ChannelServerEntry e;
			if ((e = ch[l].getEntry(eid)) != null) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Checks every channel's entered users first. Only if none matches does it check each
	 * channel's getNoEntryUserHash.
	 */
	public ChannelServerEntry getEntryByUserID(int uid) {
		if (ch == null || ch.length == 0) return null;
		for (int l = 0; l < ch.length; l++) {
			ChannelServerEntry e = ch[l].getEntryUserHash(uid);
			if (e != null) return e;
		}
		for (int l = 0; l < ch.length; l++) {
			ChannelServerEntry e = ch[l].getNoEntryUserHash(uid);
			if (e != null) return e;
		}
		return null;
	}

	public UserInfoStorage getUserInfoStorage() {
		return uistorage;
	}

	public SkinStorage getSkinStorage() {
		return skinstorage;
	}

	public MyRoomStorage getMyRoomStorage() {
		return myroomstorage;
	}

	public GuildDataStorage getGuildDataStorage() {
		return guildstorage;
	}

	public RankingStorage getRankingStorage() {
		return rankingstorage;
	}

	public LogStorage getLogStorage() {
		return logstorage;
	}

	public UserDuelDataStorage getUserDuelDataStorage() {
		return uddstorage;
	}

	/**
	 * Returns null rather than an empty array when no radio is listed. The array is filled under
	 * the lock, so later table changes do not alter it.
	 */
	public RadioInfo[] getRadioList() {
		synchronized (radiolist) {
			if (radiolist.size() == 0) return null;
			RadioInfo[] ri = new RadioInfo[radiolist.size()];
			radiolist.values(ri);
			return ri;
		}
	}

	public String getCalendarAdminMessage() {
		synchronized (calendarAdminMessageLock) {
			return calendarAdminMessage;
		}
	}
	
	/**
	 * msg must be a String or null, otherwise the cast throws ClassCastException.
	 */
	public void setCalendarAdminMessage(Object msg) {
		synchronized (calendarAdminMessageLock) {
			calendarAdminMessage = (String) msg;
		}
	}
	
	/**
	 * Returns null when all four static bonus values are 0. Otherwise it returns a new BonusInfo
	 * holding their current values.
	 */
	public synchronized BonusInfo getBonusInfo() {
		if (StageServer.BONUS_STAR == 0
			&& StageServer.BONUS_SCORE == 0
			&& StageServer.BONUS_GM == 0
			&& StageServer.BONUS_SKILL == 0) {
				return null;
		}
		BonusInfo bi = new BonusInfo();
		bi.bonusStar = StageServer.BONUS_STAR;
		bi.bonusScore = StageServer.BONUS_SCORE;
		bi.bonusWin = StageServer.BONUS_GM;
		bi.bonusSkill = StageServer.BONUS_SKILL;
		return bi;
	}

	/**
	 * Does nothing unless lineups are enabled and a setting connector exists. The first element of
	 * the "getshoplineup" reply replaces the shared lineup.
	 */
	private void setupShopLineup() throws Exception {
		GameSetting set = GameSetting.getSetting();
		if (!set.shoplineupenabled) return;

		if (settingdbcon == null) return;

		// fetch shop lineup from SettingServer
		Object res = settingdbcon.command("getshoplineup", null);
		ShopLineupData lineup = (ShopLineupData) RaldelinUtil.argv(res, 0);
		synchronized (set.shoplineup) {
			set.shoplineup = lineup;
		}
	}

	private void setupGachaLineup() throws Exception {
		GameSetting set = GameSetting.getSetting();
		if (!set.gachalineupenabled) return;

		if (settingdbcon == null) return;

		// fetch gacha lineup from SettingServer
		Object res = settingdbcon.command("getgachalineup", null);
		GachaLineupData lineup = (GachaLineupData) RaldelinUtil.argv(res, 0);
		synchronized (set.gachalineup) {
			set.gachalineup = lineup;
		}
	}

	/**
	 * Loads global-shop info from the setting database. It then decides whether this process is
	 * the maintainer by comparing myaddr with the maintainer host. Every failure is logged and
	 * leaves glshopmanager null, which turns processGlobalShop into a no-op.
	 */
	private void setupGlobalShop() {
		if (settingdbcon == null) {
			if (myaddr != null) {
				System.out.println("SKIP: setupGlobalShop at " + myaddr.toString());
			}
			return;
		} else {
			Object o;
			try {
				o = settingdbcon.command("glsloadinfo", null);
			} catch (AmpedException ex) {
				System.out
					.println("FAILED: setupGlobalShop \"loadinfo\" at " + myaddr.toString()
						+ " AmpedException:" + ex.getErrorID());
				return;
			} catch (Exception ex) {
				System.out
					.println("FAILED: setupGlobalShop \"loadinfo\" at " + myaddr.toString() + " "
						+ ex.getMessage());
				return;
			}
			InetAddress manaddr = getGlobalShopMaintainHostAddress();
			if (manaddr == null) {
				System.out
					.println("FAILED: setupGlobalShop at " + myaddr.toString()
						+ " not found maintain host.");
				return;
			}
			boolean isMaintain = manaddr.equals(myaddr);
			GlobalShopManager gsm;
			try {
				gsm = new GlobalShopManager(this, isMaintain, o);
			} catch (AmpedException ex) {
				System.out
					.println("FAILED: setupGlobalShop at " + myaddr.toString()
						+ " AmpedException:" + ex.getErrorID());
				return;
			}
			glshopmanager = gsm;
			System.out.println("SUCCESS: setupGlobalShop at " + myaddr.toString()
				+ ", maintain at " + manaddr.toString() + " " + isMaintain);
		}
	}

	/**
	 * The maintainer is the first configured entry that has channels, with the local host used
	 * when its localaddr is null. If that name cannot be resolved it returns null and tries no
	 * further entries.
	 */
	private InetAddress getGlobalShopMaintainHostAddress() {
		ServerSetting sset = ServerSetting.getSetting();
		for (ChannelServerInfo _csi : sset.ch) {
			if (_csi == null) continue;
			if (_csi.ch == null || _csi.ch.length == 0) continue;
			try {
				return (_csi.localaddr != null) ? InetAddress.getByName(_csi.localaddr)
					: InetAddress.getLocalHost();
			} catch (UnknownHostException ex) {
				return null;
			}
		}
		return null;
	}

	GlobalShopManager glshopmanager;

	/**
	 * arg must be a byte[]. With a snapshot setting, the path comes from it and parent directories
	 * are created when dirautomake is set. Otherwise files go to a fixed directory split into 20
	 * buckets by abs(id hash) % 20; for example, hash -43 is written as 3/-43.jpg.
	 */
	void writeCharaShot(ChannelServerEntry entry, Object arg) throws Exception {
		ServerSetting sset = ServerSetting.getSetting();
		String path;
		if (sset.snapshot != null) {
			path = sset.snapshot.getPath(entry.getUserID(), ".jpg");
			if (sset.snapshot.dirautomake) {
				File d = new File(path).getParentFile();
				if (!d.isDirectory()) {
					d.mkdirs();
				}
			}
		} else {
			int uid = entry.getUserIDHash();
			int dirid = Math.abs(uid) % 20;
			path = "/usr/local/charashot/" + dirid + "/" + uid + ".jpg";
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write((byte[]) arg);
		} finally {
			// The stream is closed even when the write throws.
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * One tick per second after a 10-second delay. The tick counter starts at 1. An exception in a
	 * tick is printed and the loop goes on.
	 */
	class MaintainThread extends Thread {
		volatile boolean running;

		MaintainThread() {
			super("ChannelServerProcess Maintenance Thread");
			setPriority(Thread.NORM_PRIORITY - 2);
		}

		public void run() {
			try {
				running = true;
				Thread.sleep(10000);
				int c = 0;
				while (running) {
					try {
						c++;
						maintain(c);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
			}
			System.out.println(getName() + " stopped.");
		}

		/**
		 * Tasks are spread over ticks by modulo. Guild operations flush on ticks 10, 20 and so on,
		 * rankings on 5 and 15, logs on 7 and 17, my-room data on 11 and 31, skins on 37 and 157,
		 * user info on 73 and 193.
		 */
		void maintain(int i) throws Exception {
			if (i % 10 == 0) guildstorage.flushOperations();
			if (i % 10 == 5) rankingstorage.flushAccumulations();
			if (i % 10 == 7) logstorage.flush();
			if (i % 20 == 11) myroomstorage.flush();
			if (i % 120 == 37) skinstorage.maintain();
			if (i % 120 == 73) uistorage.maintain();

			if (ch != null) {
				// Channels are maintained in turn over a cycle of at least 5 ticks. With 2
				// channels, ticks 5k and 5k+1 maintain channels 0 and 1 and the other three ticks
				// do nothing. With 8 channels, one channel is maintained every tick.
				int ci = Math.max(5, ch.length);
				if (ch.length > 0 && i % ci < ch.length) {
					ch[i % ci].maintain();
				}
				// Every third tick each local channel's info is broadcast to the peers without
				// updating chlist. sendChannelInfo, run on ticks 2, 13, 24 and so on, updates
				// chlist too.
				if (ch.length > 0 && i % 3 == 2) {
					for (int l = 0; l < ch.length; l++) {
						sendBroadcast(ch[l].getChannelInfo());
					}
				}
			}
			
			GameSetting gs = GameSetting.getSetting();
			
			//GuildBattle定期更新
			if (GuildBattleSetting.requestBulletinInfo())
			{
				GameSetting.getSetting().println("send TYPE_REQUEST_GUILDBATTLE_BULLETININFO csid:" + csid +
						", period:" + GuildBattleSetting.nowPeriod());
				// Type 18 is tagged -1, so no receiver drops it. Only the first channel-server
				// process replies, with type 17.
				sendBroadcast(new BroadcastMessage(18, -1, 0));
			}
			
			if (i % 30 == 0) {
				Calendar cal = ServerTime.getCalendarInstance();
				String s = String.format("--[%tm/%td %tH:%tM:%tS clk:%d]--", cal, cal, cal, cal, cal,
					Clock.time());

				System.out.println(s);
			}
			if (i % 60 == 15) {
				LogKPI.maintain();
			}
			if (i % 120 == 1) {
				System.out.println(getProfile());
			}
			if ((i % 11 == 2)) {
				sendChannelInfo();
			}

			// Connector l gets true on ticks where i % 20 equals 4*l, so indices 0 to 4 each get
			// one true tick per 20.
			if (gs.isLanguage("us")) {
				for (int l = 0; l < userdbcon.length; l++)
					userdbcon[l].checkConnection(i % 20 == l * 4);
			}
			
			// The database connectors get true once per 300 ticks, or per 20 in the "vn" and "cn"
			// languages. The offsets 5, 10, 15, 18 and 19 keep them on different ticks.
			int refresh_nterval = 300;
			if(GameSetting.getSetting().isLanguage("vn", "cn")){
				refresh_nterval = 20;
			}
			guilddbcon.checkConnection(i % refresh_nterval == 5);
			rankdbcon.checkConnection(i % refresh_nterval == 10);
			skindbcon.checkConnection(i % refresh_nterval == 15);
			myroompicdbcon.checkConnection(i % refresh_nterval == 18);
			if(settingdbcon != null) settingdbcon.checkConnection(i % refresh_nterval == 19);
			
			if (glshopmanager != null) {
				glshopmanager.maintain();
			}
			
			if (i % 60 == 0) {
				GameGuardCSAuthManager.update();
			}
		}

		String getProfile() {
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			String s;
			// Memory is reported in millions of bytes.
			s = String.format("Memory total:%.1f free:%.1f \n", total / 1000.0 / 1000.0, free / 1e6);
			s += String
				.format(
					"StageServer num:%d UserInfoStorage %s SkinStorage %s\n",
					StageServer.existing_count,
					uistorage.getCacheInfo(),
					skinstorage.getCacheInfo());
			s += String.format("UDP num:%d TCP num:%d", UDPConnectionServer.total_clients, TCPConnectionServer.total_clients);
			
			return s;
		}

		/**
		 * Joins the loop before the last flushes, so no tick runs during them. The global shop
		 * finishes first, then the four storages flush, then KPI logging finishes.
		 */
		void finish() {
			try {
				running = false;
				this.interrupt();
				this.join();
				if (glshopmanager != null) {
					glshopmanager.finish();
				}
				guildstorage.flushOperations();
				rankingstorage.flushAccumulations();
				myroomstorage.flush();
				logstorage.flush();
				LogKPI.finish();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Tagged with the first local chid, so this process's receive path drops the message and
	 * processNoticeAll here handles it instead. Peer processes process it. With no local channels
	 * the tag is -1.
	 */
	public void sendNoticeAll(Object o) {
		sendBroadcast(new BroadcastMessage(
			9, 
			ch == null || ch.length == 0 ? -1 : ch[0].chid, o));
		processNoticeAll(o);
	}
	
	public void sendNoticeChannel(int ch, String s) {
	}

	/**
	 * Returns early when this process has no channels, so radio and bonus notices are not recorded
	 * there. A RadioInfo whose name is null removes that channel's radio. The notice is handed to
	 * every channel on a pool thread, with NoticeGachaInfo arrays sent through the gacha path.
	 */
	void processNoticeAll(Object o) {
		if (ch == null || ch.length == 0) return;
		if (o instanceof RadioInfo) {
			RadioInfo ri = (RadioInfo) o;
			synchronized (radiolist) {
				if (ri.name == null) {
					radiolist.remove(ri.ch);
				} else {
					radiolist.put(ri.ch, ri);
				}
			}
		} else if(o instanceof BonusInfo) {
		    BonusInfo bi = (BonusInfo)o;
		    StageServer.BONUS_STAR = bi.bonusStar;
		    StageServer.BONUS_SCORE = bi.bonusScore;
		    StageServer.BONUS_GM = bi.bonusWin;
		    StageServer.BONUS_SKILL = bi.bonusSkill;
		}
		pool.start(new Runnable() {
			public void run() {
				for (int l = 0; l < ch.length; l++) {
					if(o instanceof NoticeGachaInfo[]) {
						ch[l].processNoticeGacha(o);
					} else {
						ch[l].processNotice(o);
					}
				}
			}
		});
	}

	/**
	 * The channel whose id is chid gets myChMsg and every other local channel gets otherChMsg. A
	 * null message skips its side. Received type 14 passes chid -1 and null, so every local
	 * channel gets the other-channel message.
	 */
	void processAllChChat(final int chid, final ChatMessage myChMsg, final ChatMessage otherChMsg) {
		if (ch == null || ch.length == 0) return;
		final boolean sendmych   = myChMsg!=null;
		final boolean sendotherch= otherChMsg!=null;
		pool.start(new Runnable() {
			public void run() {
				for (int l = 0; l < ch.length; l++) {
					if (chid == ch[l].chid) {
						if(sendmych)
							ch[l].broadcastChatMessage(myChMsg);
					} else {
						if(sendotherch)
							ch[l].broadcastChatMessage(otherChMsg);
					}
				}
			}
		});
	}
	
	void processNoticeChannel(int ch, String s) {
	}

	/**
	 * Type 11 enables and type 12 disables. The chid to change travels as the message argument.
	 */
	void sendChannelEnable(int chid, boolean b) {
		sendBroadcast(new BroadcastMessage(
			b ? 11 : 12,
			ch == null || ch.length == 0 ? -1 : ch[0].chid,
			 chid));
		processChannelEnable(chid, b);
	}
	
	void processChannelEnable(int chid, boolean b) {
		if (ch == null || ch.length == 0) return;
		for (int l = 0; l < ch.length; l++) {
			if (ch[l].chid == chid) {
				ch[l].chenabled = b;
			}
		}
	}

	/**
	 * The argument array travels in msg.arg. This process handles the call locally only when it
	 * has channels. Without channels the tag is -1, and with no UDP socket sendBroadcast passes
	 * the message to the receive path.
	 */
	void sendGlobalShop(int venderid, Object... arg) {
		int chid = ch != null && ch.length > 0 ? ch[0].chid : -1;
		BroadcastMessage msg = new BroadcastMessage(
			15, 
			chid, venderid);
		msg.arg = arg;
		sendBroadcast(msg); // send to other processes
		if (chid != -1) {
			processGlobalShop(venderid, arg); // handle in this process
		}
	}
	
	void processGlobalShop(int venderid, Object arg) {
		boolean valid = glshopmanager != null && glshopmanager.isValid();
		if (valid) {
			glshopmanager.processGlobalShop(venderid, arg);
		}
	}
	
	/**
	 * Tagged -1, so no receiver drops it. Without a UDP socket, sendBroadcast hands it directly to
	 * processLoungeEvent through broadcastReceived.
	 */
	void sendLoungeEvent(LoungeEvent e) {
		sendBroadcast(new BroadcastMessage(16, -1, e));
	}
	
	void processLoungeEvent(LoungeEvent e) {
		if (ch == null || ch.length == 0) return;
		for (int l = 0; l < ch.length; l++) {
			ch[l].processLoungeEvent(e);
		}
	}
	
	void processReloadFluidSetting() {
		if (ch == null || ch.length == 0) return;
		for (int i = 0; i < ch.length; i++) {
			ch[i].reloadFluidSetting();
		}
	}
	
	public void sendChannelInfo() {
		ChannelServer[] s = ch;
		if (s == null || s.length == 0) return;
		for (int l = 0; l < s.length; l++) {
			ChannelInfo ci;
			chlist.setInfo(ci = s[l].getChannelInfo());
			sendBroadcast(ci);
		}
	}

	/**
	 * Updates the local list first, then sends type 0 with idhash, namehash and entryid. Peers
	 * hosting chid drop it, and this is expected because the message is tagged with a local chid.
	 */
	void sendSetPlayer(int chid, int idhash, int namehash, int entryid) {
		synchronized (userlist) {
			userlist.setUser(idhash, namehash, entryid, chid);
		}
		sendBroadcast(new BroadcastMessage(0, chid,
			new int[] { idhash, namehash, entryid }));
	}

	void sendRemovePlayer(int chid, int idhash, int entryid) {
		synchronized (userlist) {
			userlist.removeUser(idhash, entryid);
		}
		sendBroadcast(new BroadcastMessage(1, chid, new int[] {
			idhash, entryid }));
	}

	// 他のプロセスにある、対象のServerEntryを探してメッセージを投げる
	void sendToPlayer(int eid, int from, Object o) {
		// A local entry gets the object directly. Otherwise the channel id is taken from the top 8
		// bits of eid; for example, 0x05000123 gives chid 5. A UserMessage is then sent to that
		// channel's udpaddr. An unknown channel, a missing socket or a write error drops the
		// message, and only type 10 chats are logged.
		ChannelServerEntry e = getEntry(eid);
		if (e != null) {
			e.userMessageReceived(o);
		} else {
			boolean log = false;
			if (o instanceof ChatMessage && ((ChatMessage) o).type == 10) {
				log = true;
			}
			int chid = eid >>> 24;
			ChannelInfo ci = chlist.getChannelInfo(chid);
			if (log) System.out.println("sendToPlay chid:" + chid + ", ci" + ci + ", broadcast:"
				+ broadcast);
			if (ci == null) return;

			UserMessage m = new UserMessage();
			m.eid = eid;
			m.from = from;
			m.o = o;

			if (broadcast != null) {
				if (log) {
					System.out.println("udpaddr:" + ci.udpaddr);
				}
				try {
					broadcast.write(m, ci.udpaddr);
				} catch (IOException ioe) {
					if (log) System.out.println("sendToPlayer:" + ioe);
				}
			}
		}
	}

	/**
	 * Unicast mode writes to every non-null address in v_broadcastaddr. An IOException stops the
	 * loop, so the remaining addresses are not sent. Without a socket, the object goes straight to
	 * this process's own receive path.
	 */
	void sendBroadcast(Object o) {
		if (broadcast != null) {
			try {
				if(ServerSetting.getSetting().disable_broadcast) {
					for (int i = 0; i < v_broadcastaddr.length; i++) {
						if(v_broadcastaddr[i] != null) {
							broadcast.write(o, v_broadcastaddr[i]);
						}
					}
				} else {
					broadcast.write(o, broadcastaddr);
				}
			} catch (IOException ioe) {
				System.out.println("sendBroadCast:" + ioe);
			}
		} else {
			if (o instanceof UserMessage) {
				UserMessage m = (UserMessage) o;
				userMessageReceived(m.eid, m.from, m.o);
			} else {
				broadcastReceived(null, o);
			}
		}
	}

	public void broadcastReceived(Object src, Object o) {
		// 本プロセスからは、src==nullで来る

		if (o instanceof ChannelInfo) {
			ChannelInfo ci = (ChannelInfo) o;
			// Messages tagged with a local chid are this process's own and are already applied.
			// Tag -1 always passes.
			if (_checkchid(ci.chid)) return;
			chlist.setInfo(ci);
		} else if (o instanceof BroadcastMessage) {
			BroadcastMessage m = (BroadcastMessage) o;
			if (_checkchid(m.chid)) return;
			// Types: 0 and 1 set and remove players, 4 checks for duplicates, 9 is a notice, 10
			// refreshes ranking, 11 and 12 enable and disable a channel, 13 is logout, 14 is
			// all-channel chat, 15 is the global shop, 16 is a lounge event, 17 and 18 carry guild
			// battle bulletins.
			switch (m.type) {
				case 0: { // set player
					synchronized (userlist) {
						int[] i = (int[]) m.arg;
						userlist.setUser(i[0], i[1], i[2], m.chid);
					}
				}
					break;
				case 1: { // remove player
					synchronized (userlist) {
						int[] i = (int[]) m.arg;
						userlist.removeUser(i[0], i[1]);
					}
				}
					break;
				case 4: { // duplicate user check
					checkUser(m.argi);
				}
					break;
				case 9: // notice
				{
					processNoticeAll(m.arg);
				}
					break;
				case 10: { // ranking refresh
					refleshRanking(m.argi);
				}
					break;
				case 11:
				case 12: { // channel enable / disable
					processChannelEnable(m.argi, m.type == 11);
				}
					break;
				case 13: { // logout request
					// arg[0] is the user id string and arg[1] the logout type. Type 1 sends a
					// duplicated-login notice first.
					logoutUser((String) RaldelinUtil.argv(m.arg, 0), RaldelinUtil.argi(m.arg, 1));
				}
					break;
				case 14: { // all channel chat
					processAllChChat(-1, null, (ChatMessage) m.arg);
				}
					break;
				case 15: { // global shop
					processGlobalShop(m.argi, m.arg);
				}
					break;
				case 16: // lounge event
					processLoungeEvent((LoungeEvent)m.arg);
					break;
				case 17: // guild battle bulletin info
					GameSetting.getSetting().println("broadcastReceived.TYPE_GUILDBATTLE_BULLETININFO o:"+m);
					if (m.arg instanceof Object[]) {
						GuildBattleSetting.setPeriod(RaldelinUtil.argi(m.arg, 0));
						GuildBattleSetting.setInfo((GuildBattleSetting.BulletinInfo)RaldelinUtil.argv(m.arg, 1));
					}
					break;
				case 18: // request guild battle bulletin info
					GameSetting.getSetting().println("broadcastReceived.TYPE_REQUEST_GUILDBATTLE_BULLETININFO o:"+m+", csid:"+csid);
					// Only the first channel-server process answers, and only when
					// sendBulletinInfo allows it.
					if (csid == 0) {
						if (GuildBattleSetting.sendBulletinInfo()) {
							GameSetting.getSetting().println("send TYPE_GUILDBATTLE_BULLETININFO csid:" + csid +
									", period:" + GuildBattleSetting.nowPeriod());
							sendBroadcast(new BroadcastMessage(17, -1,
									new Object[] { GuildBattleSetting.nowPeriod(), GuildBattleSetting.info }));
						}
					}
					break;
				}
		}
	}

	/**
	 * True means "drop": the chid is local, or this process has no channels and the chid is not
	 * -1.
	 */
	private boolean _checkchid(int chid) {
		if (chid == -1) return false;
		if (ch == null || ch.length == 0) return true;
		for (int l = 0; l < ch.length; l++) {
			if (chid == ch[l].chid) return true;
		}
		return false;
	}

	/**
	 * Does nothing for users that are not hosted here. Otherwise the connection check runs on a
	 * pool thread.
	 */
	void checkUser(int uid) {
		final ChannelServerEntry e = getEntryByUserID(uid);
		if (e == null) return;
		System.out.println("Duplicate user check.. uid:" + e.getUserID() + " " + e.getEntryID());
		pool.start(new Runnable() {
			public void run() {
				e.checkConnection();
			}
		});
	}

	/**
	 * Finds the entry by the name hash of uid. On a pool thread it exits the channel and closes
	 * the connection.
	 */
	void logoutUser(String uid, final int type) {
		final int uidhash = RaldelinUtil.getNameHash(uid);
		final ChannelServerEntry e = getEntryByUserID(uidhash);
		if (e == null) return;
		pool.start(new Runnable() {
			public void run() {
				try {
					if (type == 1) {
						e.term.onewayCommand(null, "duplicated_logout", null);
					}
					e.ch.channelExit(e);
					TCPConnection c;
					// The connection is detached under the entry's lock, so only one thread gets a
					// non-null reference and closes it.
					synchronized (e) {
						c = e.con;
						e.con = null;
					}
					if (c != null) c.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("User logout command ERROR!! ... uid:" + e.getUserID() + " " + e.getEntryID());
					return;
				}
				System.out.println("User logout command done ... uid:" + e.getUserID());
				// The logout log line is written only when every step above succeeded.
				ChannelServerProcess.this.getLogStorage().writeUserLog(
					new UserLog(e.ch.chid, e.getUserID(), "logout", ""));
			}
		});
	}

	// 他プロセスからのレポートを受ける。処理するEntryが存在する場合のみ処理する
	public void userMessageReceived(int eid, int from, Object o) {
		ChannelServerEntry e = getEntry(eid);
		boolean log = false;
		if (o instanceof ChatMessage && ((ChatMessage) o).type == 10) {
			log = true;
		}
		// Type 10 chat messages are logged on their way in.
		if (log) System.out.println("userMessageReceived e:" + e);
		if (e == null) {
			return;
		}
		if (log) System.out.println("userMessageReceived o:" + o);
		e.userMessageReceived(o);
	}

	/**
	 * Only rid 0 does anything: it clears the cached user info and refreshes each channel's
	 * special ranks.
	 */
	public void refleshRanking(int rid) { // 0：全ランキングを更新 
		if (rid == 0) {
			uistorage.clearUserInfo();
			if (ch != null) {
				for (int l = 0; l < ch.length; l++) {
					ch[l].refleshSpecialRanks();
				}
			}
		}
	}

	/**
	 * UserMessages go straight to userMessageReceived without the guard. All other objects pass
	 * through broadcastReceived inside a Throwable catch, so one bad message does not stop
	 * receiving.
	 */
	class BroadcastTranseiver extends DefaultTranseiver {
		public void received(Object src, int _ch, Object o) {
			if (o instanceof UserMessage) {
				UserMessage m = (UserMessage) o;
				userMessageReceived(m.eid, m.from, m.o);
			} else {
				try {
					broadcastReceived(src, o);
				} catch (Throwable t) {
					t.printStackTrace();
					System.err.println("BroadcastTranseiver caused an Exception... keep running...");
				}
			}
		}
	}

	/**
	 * Phases run in order: close the auth manager and STUN server, stop the channels, flush the
	 * storages through MaintainThread.finish, then flush and finish the databases through
	 * DBMaintainThread.finish. Hosted database servers are not shut down here.
	 */
	void processShutdown() throws Exception {
		System.out.println("----------------------------------------------------------------------");
		System.out.println("ChannelServerProcess Shotdown...");
		System.out.println("Shutdown phase 1 : prepare ");
		GameGuardCSAuthManager.close();
		if (stunserver != null) {
			stunserver.close();
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 2 : channel shutdown ");
		if (ch != null) {
			for (int l = 0; l < ch.length; l++) {
				System.out.print(ch[l].chid + " ");
				ch[l].stopChannel();
			}
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 3 : writeback onmemory caches ");
		if (maintain != null) {
			maintain.finish();
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 4 : flush out all database ");
		if (dbmaintain != null) {
			dbmaintain.finish();
		}
		System.out.println(" done.");
		System.out.println("Shutdown Completed.");
	}
	
	/**
	 * Same phases as processShutdown without the auth-manager close. Phase 5 also shuts down every
	 * hosted database server and the admin slave.
	 */
	public void processLanShutdown() throws Exception{
		System.out.println("----------------------------------------------------------------------");
		System.out.println("ChannelServerProcess Shotdown...");
		System.out.print("Shutdown phase 1 : prepare ");
		if (stunserver != null) {
			stunserver.close();
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 2 : channel shutdown ");
		if (ch != null) {
			for (int l = 0; l < ch.length; l++) {
				System.out.print(ch[l].chid + " ");
				ch[l].stopChannel();
			}
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 3 : writeback onmemory caches ");
		if (maintain != null) {
			maintain.finish();
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 4 : flush out all database ");
		if (dbmaintain != null) {
			dbmaintain.finish();
		}
		System.out.println(" done.");
		System.out.print("Shutdown phase 5 : close all ports ");
		if (userdb != null) {
			for (int l = 0; l < userdb.length; l++) {
				userdb[l].shutdown();
			}
		}
		if (skindb != null) {
			skindb.shutdown();
			System.out.print("sdb ");
		}
		if (guilddb != null) {
			guilddb.shutdown();
			System.out.print("gdb ");
		}
		if (rankingdb != null) {
			rankingdb.shutdown();
			System.out.print("rdb ");
		}
		if (logdb != null) {
			logdb.shutdown();
			System.out.print("ldb ");
		}
		if (myroompicdb != null) {
			myroompicdb.shutdown();
			System.out.print("mpdb ");
		}
		if (adminslave != null) {
			adminslave.shutdown();
			System.out.print("admin ");
		}
		
		System.out.println(" done.");
		System.out.println("Shutdown Completed.");
	}

	/**
	 * Unicast destinations, indexed like ServerSetting.ch. It is only built when disable_broadcast
	 * is set, and stays null otherwise.
	 */
	private InetSocketAddress[] v_broadcastaddr;

}
