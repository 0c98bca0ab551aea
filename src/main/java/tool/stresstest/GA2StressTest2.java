/*
 * Runs a load test against a game server by driving many simulated clients from an AWT window.
 * main initialises client settings, loads a config object and opens the GUI. The Start button
 * copies the field values into the shared test instance and calls login, which starts one
 * DummyClientThread per account with staggered delays. Each thread logs its DummyClient in and
 * then calls process() about every 16 ms until the client exits; process walks, chats, moves
 * lounges, creates and enters rooms, or repeats logout/login. Client threads report into shared
 * counters through synchronized inc methods that refresh the status fields. End (or the last
 * counted client in test-login mode) sums the per-client event logs, logs every client out and
 * prints the totals.
 */
package tool.stresstest;

import ga2.client.GetAmped2;
import ga2.client.MailCache;
import ga2.client.PackageManager;
import ga2.client.RankingCache;
import ga2.client.ui.LoginProgressDialog;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserNavigation;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.data.net.LoungeInfo;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.UnresolvedAddressException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;

import raldelin.app.Console;
import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.kwt.KWTManager;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.Clock;
import raldelin.util.PropertyManager;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;
import raldelin.util.ThreadPool;

public class GA2StressTest2 {
	/**
	 * Single instance shared by the GUI and every client thread. main assigns it before building
	 * the GUI, because the GUI constructor reads test.testSetting and calls test.setChatList.
	 */
	static GA2StressTest2	test;
	/**
	 * Assigned only after the GUI constructor returns, so client threads started later from the
	 * Start button always see it set.
	 */
	static GUI	gui;

	/**
	 * Default setting object that loadSetting replaces; if loading throws, main prints the error
	 * and this default stays in use, including its timeouts and list file names.
	 */
	GA2StressTest2Setting testSetting = new GA2StressTest2Setting();

	String serverIP;
	int		port;
	int		chID;
	int		clientNum;
	/**
	 * Gap in milliseconds between the start times of consecutive clients; the GUI supplies
	 * milliseconds directly, while setArgs converts seconds by multiplying by 1000.
	 */
	int		delayWidth;
	/**
	 * All interval fields are milliseconds compared against Clock.time(); the GUI multiplies the
	 * lounge and room fields by 1000 (60 becomes 60000), but takes walk and chat as entered.
	 */
	int		moveInterval;
	int		chatInterval;
	int		moveLoungeInterval;
	int		createRoomInterval;
	int		checkGameRoomInterval;
	int		minMsgLen, maxMsgLen;	// チャットのメッセージの最短、最長長

	/**
	 * Negative turns loop-login mode off (the GUI default is "-1"); zero or more replaces
	 * delayWidth as the start stagger and makes process alternate logout and login at this period.
	 */
	int		loopLoginInterval;

	/**
	 * Volatile because the GUI thread toggles these flags while client threads read them on every
	 * tick.
	 */
	volatile boolean walkEnabled = true;
	volatile boolean chatEnabled = true;
	volatile boolean moveLoungeEnabled = true;
	volatile boolean createRoomEnabled = true;
	volatile boolean enterRoomEnabled = true;
	volatile boolean testLoginEnabled = false;


	int		loungeid;
	
	String baseUserID;
	/**
	 * Null when no chat list file is configured; each client reads it when it builds its stage
	 * connector in _connect, so replacing it later affects only connectors built afterwards.
	 */
	volatile String[]	chatList;

	/**
	 * Rebuilt by each login call with one entry per selected account; logout and the enable
	 * toggles walk it with clientNum, which is 0 until the first login, so their loops do nothing
	 * before Start.
	 */
	DummyClientThread[] dcThread;

	/**
	 * These counters are written only through the synchronized inc/dec methods below; UpdateState
	 * reads them without the lock to show them.
	 */
	int connectionNum;		// 接続中ユーザ数
	int loginFailedNum;		// ログイン失敗数(connectionNumに加算されない)
	int connectionErrNum;	// 接続エラー数
	int timeOutNum;			// タイムアウト数
	int lockNum;			// フリーズ数
	int loginSuccessNum;	// 累計成功数
	int loginPerMin;		// 1分間のログイン数
	/**
	 * Both times are Clock.time() values in milliseconds, as incLoginSuccessNum divides their
	 * difference by 60000 to get minutes.
	 */
	int startLoginTime;		// ログイン開始時間
	int lastLoginTime;		// ログイン最終成功時間


	// AmpedEventLog用
	double recvAvePackets;		// 平均受信パケット数
	/**
	 * These are sums of each client's own average, filled by calcAmpedEventLog, so with 10 clients
	 * each sending 2 packets/sec the value is 20.
	 */
	double sendAvePackets;		// 平均送信パケット数
	double recvAveBps;			// 平均受信ビット量 (Bit per sec)
	double sendAveBps;	
	/**
	 * Indexed by event id 0 to 255; sizes are kept in bits and divided by 8 when printed as bytes.
	 */
	int[] recvEventNum = new int[256];	// イベントごとの受信数
	int[] sendEventNum = new int[256];	
	int[] recvEventSize = new int[256];	// イベントごとの受信量(bit)
	int[] sendEventSize = new int[256];


	//---------------------------------------------------------------
	// メイン関数
	//---------------------------------------------------------------
	public static void main(String[] args) {
		// Only these two flags are recognised; any other argument is ignored and both are passed
		// to initKWT.
		boolean kxrres=false;
		boolean kxrgs=false;
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-kxrres")) {
				kxrres = true;
			} else if (args[i].equals("-kxrgs")) {
				kxrgs = true;
			}
		}
		// Client settings must be initialised here before loadSetting, which reads the charset
		// from GameSetting.getSetting().
		GetAmped2.initKWT(kxrres,kxrgs);
		GetAmped2.initClientSetting();
		GetAmped2.initLAF();

		test = new GA2StressTest2();
		// A missing or unreadable config only prints a stack trace; the GUI still opens with the
		// default setting.
		try {
			test.loadSetting();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		gui = new GUI();
		gui.show();
	}


	//---------------------------------------------------------------
	// 設定ファイルのロード
	//---------------------------------------------------------------
	void loadSetting() throws Exception {
		// ObjectReader.charset is static, so it is set before the reader is created to decode the
		// config file with the game's charset.
		ObjectReader.charset = GameSetting.getSetting().charset;
		ObjectReader r = new ObjectReader();
		// The path is relative, so it is resolved against the working directory the tool is
		// started from.
		r.readFile(null, new File("tool/stresstest2.conf"));
		// The file must describe a GA2StressTest2Setting; any other object raises
		// ClassCastException, which main catches and prints.
		testSetting = (GA2StressTest2Setting)r.getReadObject();
	}


	//---------------------------------------------------------------
	//  コマンド引数のロード
	//---------------------------------------------------------------
	void setArgs(String[] args) throws Exception {
		String[] addr = args[0].split(":");

		if (addr.length == 2) {
			serverIP = addr[0];
			port = Integer.parseInt(addr[1]);
		} else {
			serverIP = args[0];
			port = 7000;
		}
		chID = Integer.parseInt(args[1]);
		clientNum = Integer.parseInt(args[2]);
		// Arguments are seconds and may be fractional: "1.5" becomes 1500 ms.
		delayWidth = (int)(Double.parseDouble(args[3])*1000);
		moveInterval = (int)(Double.parseDouble(args[4])*1000);
		chatInterval = (int)(Double.parseDouble(args[5])*1000);
		minMsgLen = Integer.parseInt(args[6]);
		maxMsgLen = Integer.parseInt(args[7]);

		loungeid = Integer.parseInt(args[8]);
		baseUserID = args[9];
		// Checked only after every field has been assigned, so the fields keep the rejected values
		// when this throws; too few arguments or non-numeric text fail earlier with the parse or
		// index exception.
		if (clientNum<0 || delayWidth<0 || moveInterval<0 || chatInterval<0 || minMsgLen<0 || maxMsgLen<0 || minMsgLen>maxMsgLen) {
			throw new Exception();
		}
	}


	//---------------------------------------------------------------
	// ログイン処理
	//---------------------------------------------------------------
	void login(ArrayList accountList) {
		// Counters are reset so each run's statistics start at zero.
		connectionNum = 0;
		loginFailedNum = 0;
		connectionErrNum = 0;
		timeOutNum = 0;
		lockNum = 0;
		loginSuccessNum = 0;
		loginPerMin = 0;
		startLoginTime = Clock.time();
		lastLoginTime = 0;
		// clientNum is overwritten by the account count, so logout and the toggles cover exactly
		// the threads created here.
		clientNum = accountList.size();
		dcThread = new DummyClientThread[clientNum];
		for (int i = 0; i < clientNum; i++) {
			AccountData account = (AccountData)accountList.get(i);
			if (!test.isTestLoginEnabled()) {
				gui.outputText("start " + account.id);
			}
			// Client i waits i times the step before logging in; the step is loopLoginInterval
			// when it is 0 or more, otherwise delayWidth, so with delayWidth 1000 and three
			// accounts the delays are 0, 1000 and 2000 ms. Both delay arguments get the same
			// value.
			dcThread[i] = new DummyClientThread(account.id, account.pw, (loopLoginInterval>=0 ? loopLoginInterval : delayWidth)*i, (loopLoginInterval>=0 ? loopLoginInterval : delayWidth)*i);
			dcThread[i].start();
		}
	}


	//---------------------------------------------------------------
	// アカウントデータ
	//---------------------------------------------------------------
	public static class  AccountData {
		public String id;
		public String pw;
		public AccountData(String _id, String _pw) {
			id = _id;
			pw = _pw;
		}
	}
	
	
	//---------------------------------------------------------------
	// ログアウト処理
	//---------------------------------------------------------------
	void logout() {
		// Each exit call stops the client's walking and chat and sets its deadline to now plus its
		// login delay, so clients leave in the same staggered order they joined.
		for (int i = 0; i < clientNum; i++) {
			dcThread[i].exit();
		}
		try {
			// Waits step × clientNum + 1000 ms to pass the latest exit deadline plus one second,
			// e.g. 1000 × 10 + 1000 = 11000 ms; the wait runs on the caller's thread.
			Thread.sleep((loopLoginInterval>=0 ? loopLoginInterval : delayWidth) * clientNum + 1000);
		} catch (InterruptedException e) {}
	}


	//---------------------------------------------------------------
	// 接続確認処理
	//---------------------------------------------------------------
	synchronized void incConnectionNum() {
		// Synchronized because many client threads call these at once; the status fields are
		// refreshed from the calling client thread.
		this.connectionNum++;
		gui.UpdateState();
	}

	synchronized void decConnectionNum() {
		this.connectionNum--;
		gui.UpdateState();
	}

	synchronized void incLoginSuccessNum() {
		loginSuccessNum++;
		lastLoginTime = Clock.time();
		// Elapsed minutes are floored at 1, so the first minute shows the raw count: 30 successes
		// after 90000 ms gives 30 / 1.5 = 20, and 30 after 20000 ms gives 30 / 1 = 30.
		loginPerMin = (int)(loginSuccessNum/Math.max(((lastLoginTime-startLoginTime)/60000.0f),1));
		gui.UpdateState();
	}

	synchronized void incLoginFailedNum() {
		loginFailedNum++;
		gui.UpdateState();
	}

	synchronized void incConnectionErrNum() {
		connectionErrNum++;
		gui.UpdateState();
	}

	synchronized void incTimeOutNum() {
		this.timeOutNum++;
		gui.UpdateState();
	}
	
	synchronized void incLockNum() {
		this.lockNum++;
		gui.UpdateState();
	}
	
	/**
	 * Stores the array reference; clients pick it up when they next build a stage connector.
	 */
	void setChatList(String[] chat) {
		this.chatList = chat;
	}

	//---------------------------------------------------------------
	// AmpedEventを集計、表示
	//---------------------------------------------------------------
	private void calcAmpedEventLog() {
		// Totals are cleared first so pressing End twice does not add the same logs again.
		this.recvAvePackets = 0;
		this.sendAvePackets = 0;
		this.recvAveBps = 0;
		this.sendAveBps = 0;
		Arrays.fill(this.recvEventNum, 0);
		Arrays.fill(this.sendEventNum, 0);
		Arrays.fill(this.recvEventSize, 0);
		Arrays.fill(this.sendEventSize, 0);


		for (int i=0; i<dcThread.length; i++) {
			// Clients without a stage connector are skipped, so the totals cover only clients that
			// reached a stage.
			StageConnector.Dummy2 dc = (StageConnector.Dummy2)dcThread[i].getDummyClient().getStageConnector();
			if (dc == null) continue;
			AmpedEventLog recvLog = dc.getRecvEventLog();
			AmpedEventLog sendLog = dc.getSendEventLog();

			// ログを集計
			this.recvAvePackets += recvLog.getAvePackets();
			this.recvAveBps += recvLog.getAveBps();
			this.sendAvePackets += sendLog.getAvePackets();
			this.sendAveBps += sendLog.getAveBps();
			int[] EventNum = recvLog.getEventIDCount();
			int[] EventSize = recvLog.getEventIDSize();
			int j;
			// Both loops read 256 entries from each log's arrays, matching the size of the totals
			// arrays.
			for (j=0; j<256; j++) {
				this.recvEventNum[j] += EventNum[j];
				this.recvEventSize[j] += EventSize[j];
			}
			EventNum = sendLog.getEventIDCount();
			EventSize = sendLog.getEventIDSize();
			for (j=0; j<256; j++) {
				this.sendEventNum[j] += EventNum[j];
				this.sendEventSize[j] += EventSize[j];
			}
		}
	}


	//---------------------------------------------------------------
	// ログ出力
	//---------------------------------------------------------------
	private void outputAmpedEventLog(PrintStream ps) {
		// Default-locale grouping is used for the byte counts, e.g. 1234567 prints with
		// separators.
		NumberFormat nf = NumberFormat.getInstance();
		ps.println("----------------------------------------------------------------------");
		ps.println("Statistical Results of AmpedEvent");
		ps.println(" Sent AmpedEvent");
		ps.printf("   Average Packets %4.2f /sec,  Datasize %s%n",
			new Object[]{Double.valueOf(sendAvePackets), formatBps(sendAveBps)});
		int totalNum = 0;
		ps.println("   Sent AmpedEvent Num");
		// Only event ids with a non-zero count are listed, and the total line sums those counts.
		for (int i=0; i<256; i++) {
			if (sendEventNum[i]>0) {
				ps.printf("     ID[%3d] : %5d  (%s byte)%n",
					new Object[]{Integer.valueOf(i), Integer.valueOf(sendEventNum[i]), nf.format(sendEventSize[i]/8)});
				totalNum += sendEventNum[i];
			}
		}
		ps.printf("     total   : %5d%n", new Object[]{Integer.valueOf(totalNum)});
		ps.println(" Received AmpedEvent");
		ps.printf("   Average Packets %4.2f /sec,  Datasize %s%n",
			new Object[]{Double.valueOf(recvAvePackets),formatBps(recvAveBps)});
		totalNum = 0;
		ps.println("   Received AmpedEvent Num");
		for (int i=0; i<256; i++) {
			if (recvEventNum[i]>0) {
				ps.printf("     ID[%3d] : %5d  (%s byte)%n",
					new Object[]{Integer.valueOf(i), Integer.valueOf(recvEventNum[i]), nf.format(recvEventSize[i]/8)});
				totalNum += recvEventNum[i];
			}
		}
		ps.printf("     total   : %5d%n", new Object[]{Integer.valueOf(totalNum)});
		ps.println("----------------------------------------------------------------------");
	}


	/**
	 * Uses decimal thresholds: 2500000 gives "2.50 Mbps", 1500 gives "1.50 kbps" and 999 gives
	 * "999.00 bps".
	 */
	private String formatBps(double bps) {
		String str;
		if (bps>=1000000) str = String.format("%4.2f Mbps", new Object[]{Double.valueOf(bps/1000000)});
		else if (bps>=1000) str = String.format("%4.2f kbps", new Object[]{Double.valueOf(bps/1000)});
		else str = String.format("%4.2f bps", new Object[]{Double.valueOf(bps)});
		return str;
	}


	//---------------------------------------------------------------
	// 各動作の有効/無効
	//---------------------------------------------------------------
	public void walkEnabled(boolean enabled) {
		walkEnabled = enabled;
	}

	public boolean isWalkEnabled() {
		return walkEnabled;
	}

	public void chatEnabled(boolean enabled) {
		chatEnabled = enabled;
	}

	public boolean isChatEnabled() {
		return chatEnabled;
	}

	/**
	 * On re-enabling, each client's timer is re-randomised so the clients do not all move lounges
	 * on the same tick after a pause.
	 */
	public void moveLoungeEnabled(boolean enabled) {
		moveLoungeEnabled = enabled;
		if (moveLoungeEnabled) {
			for (int i = 0; i < clientNum; i++) {
				dcThread[i].dc.resetMoveLounge();
			}
		}
	}

	public boolean isMoveLoungeEnabled() {
		return moveLoungeEnabled;
	}

	public void createRoomEnabled(boolean enabled) {
		createRoomEnabled = enabled;
		if (createRoomEnabled) {
			for (int i = 0; i < clientNum; i++) {
				dcThread[i].dc.resetCreateRoom();
			}
		}
	}

	public boolean isCreateRoomEnabled() {
		return createRoomEnabled;
	}

	/**
	 * Only re-enabling touches the clients; each client's enterRoomEnabled ignores its argument
	 * and re-randomises its room-check timer.
	 */
	public void enterRoomEnabled(boolean enabled) {
		enterRoomEnabled = enabled;
		if (enterRoomEnabled) {
			for (int i = 0; i < clientNum; i++) {
				dcThread[i].dc.enterRoomEnabled(enabled);
			}
		}
	}

	public boolean isEnterRoomEnabled() {
		return enterRoomEnabled;
	}

	/**
	 * Read by client threads to choose a login-only run and to silence most GUI output; changing
	 * it mid-run affects threads that have not logged in yet.
	 */
	public void testLoginEnabled(boolean enabled) {
		testLoginEnabled = enabled;
	}

	public boolean isTestLoginEnabled() {
		return testLoginEnabled;
	}


	//---------------------------------------------------------------
	// Dummy Client Thread
	//---------------------------------------------------------------
	public class DummyClientThread extends Thread {
		DummyClient dc;
		/**
		 * Zero means no exit has been requested; exit sets it to a Clock.time() deadline.
		 */
		int exitTime;
		int loginDelay;
		int logoutDelay;
		int logoutPhase;

		public DummyClientThread(String uid, String pw, int _loginDelay, int _logoutDelay) {
			this.dc = new DummyClient(uid, pw);
			this.loginDelay = _loginDelay;
			this.logoutDelay = _logoutDelay;
		}

		/**
		 * Traffic generation is stopped at once, but the logout itself waits until the deadline so
		 * exits stay staggered.
		 */
		public void exit() {
			dc.preExit();
			exitTime = Clock.time() + loginDelay;
		}

		/**
		 * In test-login mode, once every client has been counted as a success, a failed login or a
		 * connection error, this client thread runs endFanc, which prints statistics and logs
		 * everyone out; with 5 clients it fires when 3 + 1 + 1 reaches 5.
		 */
		private void endTestLoginWhenAllCounted() {
			if (test.isTestLoginEnabled() &&
				test.clientNum == test.loginSuccessNum+ test.loginFailedNum + test.connectionErrNum) {
				gui.endFanc();
			}
		}

		@Override
		public void run() {
			System.out.println("(" + dc.getUserID() + ") Start DummyClient");
			try {
				// The staggered start delay from login; an interrupt here ends the thread without
				// logging in or touching any counter.
				sleep(loginDelay);
			} catch (InterruptedException ex) {
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + dc.getUserID() + ") ThreadSleepErr");
				}
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(dc.getUserID(), ex);
				}
				return;
			}

			// An exit requested during the start delay makes the thread end without logging in.
			if (exitTime != 0) {
				System.out.println("(" + dc.getUserID() + ") End DummyClient");
				return;
			}


			// logintry
			try{
				// startDC performs the full sequence up to the player's own room and stage, while
				// testLogin only logs in and creates a character if needed.
				if(!test.isTestLoginEnabled()) {
					dc.startDC();
				} else {
					dc.testLogin();
				}
			} catch (Exception ex) {
				// Any failure counts as a failed login and never reaches connectionNum; exit still
				// runs to log out whatever part of the session was opened.
				test.incLoginFailedNum();
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + dc.getUserID() + ") LoginErr");
				}
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(dc.getUserID(), ex);
				}
				dc.exit();
				endTestLoginWhenAllCounted();
				return;
			}

			if (!test.isTestLoginEnabled()) {
				gui.outputText("(" + dc.getUserID() + ") Login");
			}

			//ログインカウント追加
			test.incConnectionNum();

			//歴代ログイン数追加
			test.incLoginSuccessNum();

			endTestLoginWhenAllCounted();

			// メインループ
			for(;;) {
				// The deadline is checked on every tick of about 16 ms; the loop also ends when
				// process itself makes the client exit, e.g. after a failed lounge recovery or
				// channel update.
				if (exitTime != 0 && Clock.time() > exitTime) {
					//DummyClientをおとす
					dc.exit();
				}
				if (dc.isExited()) {
					break;
				}
				try {
					Thread.sleep(16);
				} catch (InterruptedException ex) {
					if (!test.isTestLoginEnabled()) {
						gui.outputText("#[ERR](" + dc.getUserID() + ") ThreadSleepErr");
					}
					if (!test.isTestLoginEnabled()) {
						gui.outputStackTrace(dc.getUserID(), ex);
					}
					// An interrupt leaves the loop without calling dc.exit, so the client is
					// counted down without being logged out here.
					break;
				}
				dc.process();
				yield();
			}

			test.decConnectionNum();

			System.out.println("(" + dc.getUserID() + ") End DummyClient");
		}

		public DummyClient getDummyClient() {
			return dc;
		}
	}


	//---------------------------------------------------------------
	// Dummy Client
	//---------------------------------------------------------------
	public class DummyClient extends GetAmped2 {
		/**
		 * Set only after login finishes, so process does nothing while a login is still in
		 * progress.
		 */
		boolean		succeededLogin;
		boolean		exited;
		/**
		 * Tracks which half of the loop-login cycle the client is in: true after a logout, so the
		 * next period logs back in.
		 */
		boolean logouted = false;

		/**
		 * Each client owns its own connection engine, returned by getConnectionEngine and used for
		 * every TCP and stage connection it opens.
		 */
		ConnectionEngine conengine = new ConnectionEngine("StressTestClient");


		/**
		 * Each prev time is a Clock.time() value; its action fires once time reaches prev plus the
		 * matching interval.
		 */
		int prevMoveLoungeTime;
		int prevCreateRoomTime;
		/**
		 * Zero means no exit is scheduled; otherwise the client leaves its room once Clock.time()
		 * reaches this value.
		 */
		int exitGameRoomTime;

		int prevCheckGameRoomTime;
		/**
		 * Zero means no room-list wait is pending; otherwise the time after which process picks a
		 * room from the list it asked for.
		 */
		int enterGameRoomTime;
		int prevLoopLoginTime;
		int prevTestLoginTime;

		//---------------------------------------------------------------
		// コンストラクタ
		//---------------------------------------------------------------
		public DummyClient(String uid, String pw) {
			// The entrance address list is preset to the configured server, which is why startDC
			// and testLogin skip the entrance lookup; serverIP is read here, after Start has
			// copied the fields.
			entranceip = new String[]{ serverIP };
			setUserID(uid, pw);
		}

		/**
		 * Order matters: login needs the entrance address and package version, channel entry needs
		 * the channel list, and the room connection needs the user info filled in by login or
		 * character creation.
		 */
		public void startDC() throws Exception {
			pool = new ThreadPool("GA2Client", 1);
			entrance = GameSetting.getSetting().entrance[entranceid];
			// The lookup runs only when no address is preset, on the single-thread pool, and falls
			// back to localhost on failure.
			if(entranceip == null) {
				pool.start(new Runnable() {
					public void run() {
						try {
							entranceip = entrance.getEntranceIPList();
						} catch (Exception ex) {
							if (!test.isTestLoginEnabled()) {
								gui.outputStackTrace(userid, ex);
							}
							entranceip = new String[] {"localhost"};
						}
					}
				});
			}
			rankingcache = new RankingCache(DummyClient.this);
			userdata = UserData.getEmpty();
			try {
				// When the version cannot be read the error is logged and pkgversion keeps its
				// previous value.
				pkgversion = disable_version ? -1 : PackageManager.getVersion();
			} catch (IOException ex) {
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(userid, ex);
				}
			}

			login();
			ChannelInfo[] list = (ChannelInfo[])command("get_channels", null);
			setChannels(list);

			// A first login creates a character from a random NPC template with index 0 to 18 and
			// names it with the last ten characters of the user id, e.g. "stress_user_0042"
			// becomes "_user_0042", while "_test5" is kept whole.
			if (firstlogin) {
				System.out.println("firstlogin");
				UserInfo ui = GameSetting.getSetting().getNPCInfo((int)(Math.random()*19));
				ui.name = userid.substring(Math.max(userid.length()-10, 0));
				updateUserData(command("get_mydata", new Integer(0)));
				command("charamake", ui);
				setFirstLogin(false);

				command("update_first_logintime",
						Integer.valueOf(getUserInfo().useridhash));
			}
			// An unknown channel id throws, so the thread counts this client as a failed login.
			ChannelInfo ci = chlist.getChannelInfo(chID);
			if (ci == null) {
				System.out.println("Channel " + chID + "doesn't exist.");
				throw new Exception();
			}
			enterChannel(ci, true);
			setChannelUpdateMask(1);

			connectMyRoom(getUserInfo().useridhash);
			succeededLogin = true;


			int time = Clock.time();
			// Each timer starts in the past by a random offset from KMath.rndi, so clients fire
			// their first action at different times; if rndi returns 45000 for a 60000 ms
			// interval, the first lounge move comes 15000 ms after login.
			prevMoveLoungeTime = time - KMath.rndi(moveLoungeInterval);
			prevCreateRoomTime = time - KMath.rndi(createRoomInterval);
			prevCheckGameRoomTime = time - KMath.rndi(checkGameRoomInterval);
			prevLoopLoginTime = time - KMath.rndi(loopLoginInterval);

		}

		/**
		 * Login-only variant of startDC: it skips the ranking cache, the package version, channel
		 * entry and the room connection, so pkgversion keeps its default.
		 */
		public void testLogin() throws Exception {
			pool = new ThreadPool("GA2Client", 1);

			entrance = GameSetting.getSetting().entrance[entranceid];
			if(entranceip == null) {
				pool.start(new Runnable() {
					public void run() {
						try {
							entranceip = entrance.getEntranceIPList();
						} catch (Exception ex) {
							if (!test.isTestLoginEnabled()) {
								gui.outputStackTrace(userid, ex);
							}
							entranceip = new String[] {"localhost"};
						}
					}
				});
			}
			userdata = UserData.getEmpty();
			login();

			if (firstlogin) {
				System.out.println("firstlogin: make newuser!!");
				gui.outputText("(" + userid + ") : make newuser!!");
				UserInfo ui = GameSetting.getSetting().getNPCInfo((int)(Math.random()*19));
				ui.name = userid.substring(Math.max(userid.length()-10, 0));
				updateUserData(command("get_mydata", Integer.valueOf(0)));
				command("charamake", ui);
				setFirstLogin(false);

				command("update_first_logintime",
						Integer.valueOf(getUserInfo().useridhash));
			}
			succeededLogin = true;
		}


		@Override
		public String getUserID() {
			return userid;
		}

		public boolean isExited() {
			return exited;
		}


		@Override
		public ConnectionEngine getConnectionEngine() {
			return conengine;
		}

		//---------------------------------------------------------------
		// ログイン処理
		//---------------------------------------------------------------
		void login() throws Exception {

			// The entrance is addressed as a channel with id -1 on the first entrance address and
			// the configured port.
			ChannelInfo ci = new ChannelInfo();
			ci.chid = -1;	// Entrance
			ci.addr = new InetSocketAddress(entranceip[0], port);

			try {
				System.out.println("login to "+ci.addr);
				login(ci);
				System.out.println("channel connected : "+ci.chid+" "+ci.addr);

				ChannelInfo[] list = (ChannelInfo[])command("get_channels", null);
				setChannels(list);
			} catch (Exception ex) {
				// Logs out before rethrowing so a half-finished login does not leave a connection
				// open.
				logout();
				throw ex;
			}
		}
		
	
		@Override
		public void login(ChannelInfo ci, LoginProgressDialog dialog) throws AmpedException {
			// A login is only allowed from the unconnected state 0; this method sets state 1 once
			// it succeeds.
			if (constate != 0) throw new AmpedException(35);
			if (userid == null || password == null) throw new NullPointerException("No UserID | Password");

			GameSetting set = GameSetting.getSetting();
			// When a salt URL is configured, the salt is the first line of the reply to url +
			// "name=" + userid; an empty reply or "0" is rejected with its own error id, which is
			// not an IOException and so passes through this catch.
			if(set.pwsaltgeturl != null) {
				pwsalt = "";
				InputStream in = null;
				try {

					URL url = new URL(set.pwsaltgeturl + "name=" + userid);

					URLConnection connection = url.openConnection();
					// disable caching
					connection.setRequestProperty("Pragma", "no-cache");
					connection.setRequestProperty("Cache-Control", "no-cache");
					connection.setRequestProperty("If-None-Match","hogehoge");

					in = connection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					pwsalt = br.readLine();
					if (pwsalt == null || pwsalt.equals("0")) {
						if (!test.isTestLoginEnabled()) {
							gui.outputText("#[ERR] CSCI pwsalt error url:" + url + "(userid:" + userid + ")");
						}
						throw new AmpedException(65);
					}
					br.close();
				} catch (IOException ioe) {
					if (!test.isTestLoginEnabled()) {
						gui.outputStackTrace(userid, ioe);
					}
					// Network failures while fetching the salt are reported as a single
					// AmpedException id, with the cause only in the log.
					throw new AmpedException(255);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {}
					}
				}
			}

			TCPConnection c = TCPConnection.openNewConnection(ci.addr, conengine);
			try {
				// Only an unresolved address is retried: three attempts 400 ms apart, with the
				// third rethrown; any other exception goes straight to the outer catch, which
				// closes the connection and wraps it.
				for (int l = 0; l < 3; l++) {
					try {
						c.connect();
						break;
					} catch (UnresolvedAddressException ue) {
						System.err.println("UnresolvedAddressException --- retry : " + ue);
						if (l == 2) {
							throw ue;
						}
						Thread.sleep(400);
						continue;
					}
				}
			} catch (Exception ex) {
				c.close();
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(userid, ex);
				}
				throw new AmpedException(32, ex);
			}

			Terminal t = new Terminal();
			t.setConnection(c);

			boolean _firstlogin = false;
			try {
				// 二重ログインエラーの間はリトライする
				for (int l = 0; l < 11; l++) {
					try {
						if (Console.isMac()) {
							// The channel server reads a flag byte (1: Mac) and a hardware id after the
							// try count, and answers the flags (bit 1: first login) first in an array.
							_firstlogin = (RaldelinUtil.argi(_command(t, "login",
								new Object[]{userid, getpwmd5(), pwsalt, new Integer(pkgversion), new Integer(l), new Byte((byte)1), null}), 0) & 1) != 0;
						} else {
							_firstlogin = (RaldelinUtil.argi(_command(t, "login",
								new Object[]{userid, getpwmd5(), pwsalt, new Integer(pkgversion), new Integer(l), new Byte((byte)0), null}), 0) & 1) != 0;
						}
						if(dialog != null) {
							dialog.completed(GameSetting.getSetting().getLocalText("$title.info.logined"));
						}
						break;
					} catch (AmpedException ae) {
						if (ae.getErrorID() == 49 && l != 10) {
							if (!test.isTestLoginEnabled()) {
								gui.outputText("#[WARING](" + userid + ") make sure ERR_DUPLICATE_LOGIN " + (l+1) + "/" + 10);
							}
							Thread.sleep(2000);
						} else {
							throw ae;
						}
					}
				}
				// weekid is requested on the same new terminal, before it is published as the
				// client's connection.
				weekid = ((Number)_command(t, "weekid", null)).intValue();
				if (setclientlog && clientlog != null && save_clientlog) {
					_command(t, "send_clientlog", clientlog);
				}
				clientlog = null;
			} catch (AmpedException ae) {
				c.close();
				throw ae;
			} catch (Exception ex) {
				// 例外クラスを統一する
				c.close();
				throw new AmpedException(-1, ex);
			}
			if (dialog != null) {
				dialog.close();
			}

			// Connection, terminal, channel and state are published together under chlock, so
			// readers never see state 1 with the old connection.
			synchronized (chlock) {
				userdata.userid   = userid;
				userdata.password = password;
				con = c;
				term = t;
				chinfo = ci;
				constate = 1;
				firstlogin = _firstlogin;

				ssinfo = null;
				guilddata = null;
				guildmember = null;

			}
			// A new mail cache replaces the previous one on each login.
			if (mailcache != null) {
				mailcache.close();
			}
			mailcache = new MailCache(userid);
			invokeGetRadioList();
			invokeGetBonusInfo();
			lastld = null;
			fcmlevel = -1;
		}

		@Override
		protected Object[] _enterAnotherChannel(ChannelInfo ci)
				throws AmpedException {
			// Requires an existing channel connection; both branches finish in state 2, which
			// invokeChannelUpdate needs before it sends anything.
			if (constate == 0) throw new AmpedException(35);
			if (userid == null || password == null) throw new NullPointerException("No UserID | Password");

			System.out.println("_enterAnotherChannel : " + ci.addr);

			Object[] _o;
			// Same address and port: the channel is switched with an "enter" command over the
			// current connection. Otherwise a new connection is opened and entered first, and the
			// old connection is dropped only after that succeeds.
			if (chinfo.addr.equals(ci.addr)) {
				System.out.println("SAME CHANNEL IP/PORT : " + con.getRemoteSocketAddress());
				try {
					if (Console.isMac()) {
						_o =
								(Object[])command("enter", new Object[]{userid,
									getpwmd5(), pwsalt, new Integer(pkgversion), new Boolean(true)});
					} else {
						_o =
								(Object[])command("enter", new Object[]{userid, getpwmd5(), pwsalt, new Integer(pkgversion), new Boolean(false)});
					}
					synchronized (chlock) {
						chinfo = ci;
						constate = 2;
					}
				} catch (AmpedException ae) {
					throw ae;
				} catch (Exception ex) {
					throw new AmpedException(-1, ex);
				}
			} else {
				TCPConnection c = TCPConnection.openNewConnection(ci.addr, conengine);
				try {
					c.connect();
				} catch (IOException ex) {
					c.close();
					throw new AmpedException(32, ex);
				}
				Terminal t = new Terminal();
				t.setConnection(c);
				try {
					if (Console.isMac()) {
						_o = (Object[])_command(t, "enter",
							new Object[]{userid, getpwmd5(), pwsalt, new Integer(pkgversion), new Boolean(true)});
					} else {
						_o = (Object[])_command(t, "enter",
							new Object[]{userid, getpwmd5(), pwsalt, new Integer(pkgversion), new Boolean(false)});
					}
					updateEnteredTime();
				} catch (AmpedException ae) {
					c.close();
					throw ae;
				} catch (Exception ex) {
					c.close();
					throw new AmpedException(-1, ex);
				}
				// 旧channelに切替を通知してから切断する
				try {
					command("channelswitch", new Integer(ci.chid));
				} catch (AmpedException ae) {}
				logout();
				synchronized (chlock) {
					con = c;
					term = t;
					chinfo = ci;
					constate = 2;
				}
			}
			return _o;
		}

		@Override
		protected void _connect(String addr, int ssid, boolean viewer) {
			// コネクタをセットして接続
			if (viewer) {return;}

			if (addr != null) {System.out.println("_connect addr : " + addr);}

			// Each stage connection is a Dummy2 that generates walking and chat on its own using
			// the configured intervals and the shared chat list.
			StageConnector.Dummy2 c = new StageConnector.Dummy2(this);
			c.setupMove(moveInterval);
			c.setupChat(chatInterval, test.chatList);
			c.updateUserData(userdata);
			c.setLoginInfo(entryid, userdata.info.useridhash, addr, ssid, "");

			partylist = null;
			c.login();
			// ステージ接続コネクタとしてセット
			synchronized (KWTManager.PAINT_LOCK) {
				stagecon = c;
			}
			stageaddr = addr;
			stagessid = ssid;
		}

		//---------------------------------------------------------------
		// ステージの接続テスト
		//---------------------------------------------------------------
		protected void _test(String addr, int ssid, boolean showerr)
				throws Exception {
			// Probes a stage login with this client's own connection engine; both catch clauses
			// rethrow unchanged, so any failure reaches the caller before it leaves its current
			// stage.
			try {
				StageConnector.Remote.testLogin(entryid, userdata.info.useridhash,
					addr, ssid, conengine);
			} catch (AmpedException ae) {
				throw ae;
			} catch (Exception ex) {
				throw ex;
			}
		}


		@Override
		public void connectMyRoom(int uid) throws Exception {
			// The probe runs before the current room is left, so a failed probe leaves the client
			// where it was.
			GameRoomInfo i = (GameRoomInfo)command("get_myroom", new Integer(uid));
			// 入れるかどうかテスト

			_test(i.addr, i.ssid, false);
			// 仕切り直し
			exitGameRoom();
			checkEquip();
			setChannelUpdateMask(3);
			_connect(i.addr, i.ssid);
			lounge = null;
			gameroom = i;
			radio.setPause(false);
			bonus.setDisp(true);
		}

		@Override
		public void enterGameRoom(GameRoomInfo i, boolean showerr) throws Exception {
			// A failed probe propagates to the caller; after it, the exit argument is chosen from
			// the room's game type, and errors are only printed.
			_test(i.addr, i.ssid, showerr);

			try {
				if (i.gametype == 0) {
					exitGameRoom(-4);
				} else if (i.gametype == 1) {
					exitGameRoom(-5);
				} else {
					exitGameRoom();
				}
				connectGameRoom(i);
				setChannelUpdateMask(3);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}


		//---------------------------------------------------------------
		// GameRoom の接続解除
		//---------------------------------------------------------------
		public boolean exitGameRoom(boolean enforce, int link, boolean automatch) {
			// Returns false when there is no stage to leave. The link and automatch arguments do
			// not change what this method does.
			if (stagecon == null) {
				return false;
			}
			stagessid = -1;

			storeNavigation();

			StageConnector c1;
			StageConnector c2;

			// Both connectors are copied under the lock so they can be used and closed outside it
			// while process keeps running.
			synchronized (KWTManager.PAINT_LOCK) {
				if ((c1 = stagecon) == null) {
					return false;
				}
				c2 = orgstagecon;
			};

			c1.sendToServer(BasicAmpedEvent.create(-1,
				105, enforce ? 1 : 0));
			if (c2 != null) {
				c2.sendToServer(BasicAmpedEvent.create(-1,
					105, enforce ? 1 : 0));
			}
			try {
				// The 500 ms pause gives the leave event time to be sent before the connections
				// close; it also pauses this client's process loop.
				Thread.sleep(500);
			} catch (Exception ex) {}

			c1.close();
			if (c2 != null) {
				c2.close();
			}

			synchronized (KWTManager.PAINT_LOCK) {
				stagecon = null;
				orgstagecon = null;
			}
			return true;
		}


		//---------------------------------------------------------------
		// 処理
		//---------------------------------------------------------------
		@Override
		protected void process() {

			// Nothing runs before a login has finished, so a thread that is still logging in
			// cannot act on half-set state.
			if (!succeededLogin) {return;}
			try {
				synchronized (KWTManager.PAINT_LOCK) {
					if (stagecon != null && ! exited) {
						stagecon.updateStage();
						// A game state of -2 is treated as a stage failure; the connector's error
						// object is passed on only when it is an Exception.
						if (stagecon.getGameState() == -2) {
							errorExitStage((stagecon.getErrobj() instanceof Exception) ?
								(Exception)stagecon.getErrobj() : null);
						}
					}
					if (orgstagecon != null) {
						orgstagecon.updateClockSync();
						if (stagecon.getGameState() == -2) {
							errorExitStage((stagecon.getErrobj() instanceof Exception) ?
								(Exception)stagecon.getErrobj() : null);
						}
					}
				}
				if (exited) {return;}
				int time = Clock.time();

				// In test-login mode only the stage update above runs.
				if(testLoginEnabled) return;

				// Loop-login mode alternates logout and startDC once per period and returns, so no
				// other action runs. startDC re-randomises prevLoopLoginTime, so the next logout
				// can come sooner than a full period. A step that takes at least the configured
				// timeout is counted as a timeout but not aborted.
				if(loopLoginInterval >= 0) {
					if (time >= prevLoopLoginTime + loopLoginInterval) {
						prevLoopLoginTime = time;
						int startTime = Clock.time();
						if(logouted) {
							logouted = false;
							startDC();
							gui.outputText("(" + userid + ") Login");
						} else {
							logouted = true;
							logout();
							gui.outputText("(" + userid + ") Logout");
						}

						if(test.testSetting.loopLoginTimeOut <= Clock.time() - startTime) {
							gui.outputText("#[WARNING](" + userid + ") LoopLoginTimeOut : " + (Clock.time() - startTime));
							test.incTimeOutNum();
						}
					}
					return;
				}

				// ロビー移動 ?
				if (moveLoungeEnabled && time >= prevMoveLoungeTime + moveLoungeInterval) {
					prevMoveLoungeTime = time;
					if ((lounge != null && gameroom == null) ||
							gameroom != null && gameroom.gametype == 5) {
						int startTime = Clock.time();

						LoungeInfo i = getLounge(KMath.rndi(4));
						connectLounge(i, -1);

						if (test.testSetting.moveLoungeTimeOut <=  Clock.time() - startTime) {
							gui.outputText("#[WARNING](" + userid + ") MoveLoungeTimeOut : " + (Clock.time() - startTime));
							test.incTimeOutNum();
						}
					}
				}

				// 部屋を建てる ?
				if (createRoomEnabled && time >= prevCreateRoomTime + createRoomInterval) {
					prevCreateRoomTime = time;
					// Uses the same location condition as the lounge move, so a client in any
					// other room type does not create a room.
					if ((lounge != null && gameroom == null) ||
						gameroom != null && gameroom.gametype == 5) {

						int startTime = Clock.time();
						createGameRoom();
						if ( test.testSetting.createGameRoomTimeOut <= Clock.time() - startTime) {
							gui.outputText("#[WARNING](" + userid + ") CreateRoomTimeOut : " + (Clock.time() - startTime));
							test.incTimeOutNum();
						}
					}
				}


				// 部屋に入る ?
				if (enterRoomEnabled) {

					// Entering a room takes two ticks: first move to lounge 1 if needed, request
					// the room list and wait 5000 ms; then choose a room once that wait is over.
					// enterGameRoomTime being non-zero blocks a second request while one is
					// pending.
					if (time >= prevCheckGameRoomTime + checkGameRoomInterval) {
						prevCheckGameRoomTime = time;
						if (((lounge != null && gameroom == null) ||
							gameroom != null && gameroom.gametype == 5) &&
							enterGameRoomTime == 0) { // 入ることが確定してたら抜ける

							if (lounge == null ||  lounge.loungeid != 1) {
								int startTime = Clock.time();

								LoungeInfo i = getLounge(1);
								connectLounge(i, -1);

								if (test.testSetting.moveLoungeTimeOut <=  Clock.time() - startTime) {
									gui.outputText("#[WARNING](" + userid + ") MoveLoungeTimeOut : " + (Clock.time() - startTime));
									test.incTimeOutNum();
								}
							}
							setChannelUpdateMask(7);

							// Mask 4 requests the room list, which invokeChannelUpdate throttles
							// to once per 2 s.
							invokeChannelUpdate(4);
							enterGameRoomTime = time + 5000;	// 取得された部屋リストが来るのを待つ

						}
					}
					if (enterGameRoomTime > 0 && enterGameRoomTime <= time) {
						// 部屋リストから入れる部屋を探して入る
						enterGameRoomTime = 0;
						if ((lounge != null && gameroom == null) ||
							gameroom != null && gameroom.gametype == 5) {
							GameRoomList list = getGameRoomList(0);	// 部屋リスト取得
							GameRoomInfo info = null;
							// info is reset to null for each rejected room, so it is non-null only
							// for the first room with state 0 and a free slot; with rooms [full,
							// state 1, open] the third is chosen.
							for (int i = 0; i < list.rooms.size(); i++) {
								info = (GameRoomInfo)list.rooms.get(i);
								if (info != null && info.state == 0 && info.members.length < info.maxnum) {
									break;
								}
								info = null;
							}
							if (info != null) {
								try {
									int startTime = Clock.time();
									enterGameRoom(info);
									if ( test.testSetting.enterGameRoomTimeOut <= Clock.time() - startTime) {
										gui.outputText("#[WARNING](" + userid + ") EnterRoomTimeOut : " + (Clock.time() - startTime));
										test.incTimeOutNum();
									}
								} catch (Exception ex) {
								}
							}
						}
					}
				}

				// 部屋を出る ?
				if ((createRoomEnabled || enterRoomEnabled) && exitGameRoomTime > 0 && exitGameRoomTime <= time) {
					exitGameRoomTime = 0;
					if (lounge == null && gameroom != null && gameroom.gametype != 5) {

						exitGameRoom(true);
						setChannelUpdateMask(3);
						LoungeInfo i = getLounge(1);
						connectLounge(i, -1);
					}
				}

				checkChannelUpdate();

			} catch (Exception ex) {
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + userid + ")");
				}
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(userid, ex);
				}
			}
		}

		public void setExitGameRoomTime(int time) {
			exitGameRoomTime = time;
		}


		//---------------------------------------------------------------
		// 状態異常変更
		//---------------------------------------------------------------
		@Override
		public void changeCondition(int c) {
			// Unchanged conditions are skipped so no command is sent; otherwise the local copy and
			// the user info are updated before the one-way notice.
			if (condition == c) {return;}
			condition = c;
			getUserInfo().condition = (byte)c;
			onewayCommand(null, "change_condition", new Integer(c));
		}


		//---------------------------------------------------------------
		// ログアウト準備
		//---------------------------------------------------------------
		public void preExit() {
			// Zero intervals stop the connector's walking and chat before the deferred logout.
			if (stagecon != null) {
				((StageConnector.Dummy2)stagecon).setupMove(0);
				((StageConnector.Dummy2)stagecon).setupChat(0,0,0);
				((StageConnector.Dummy2)stagecon).setupChat(0,null);
			}
		}

		//---------------------------------------------------------------
		// ステージからログアウト
		//---------------------------------------------------------------
		public void logoutStage() {
			if (stagecon != null) {
				// Sends the leave event but keeps the connector open and installed.
				stagecon.sendBasicToServer(105);
			}
		}

		//---------------------------------------------------------------
		// ログアウト
		//---------------------------------------------------------------
		public void exit() {
			try {
				// A failure leaving the room is logged but logout still runs, and exited is set
				// last so the thread loop ends only after logout.
				exitGameRoom(true);
			} catch (Exception ex) {
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + userid + ") ExitGameRoomErr");
				}
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(userid, ex);
				}
			}
			logout();
			if (!test.isTestLoginEnabled()) {
				gui.outputText("(" + userid + ") Logout");
			}
			exited = true;
		}


		/**
		 * Overridden with an empty body, so no snapshot is made for simulated users.
		 */
		@Override
		protected void createSnapShot(UserInfo ui) {
		}

		//---------------------------------------------------------------
		// 現在のナビゲーション情報(位置・向き)を保存
		//---------------------------------------------------------------
		@Override
		public void storeNavigation() {
			// Returns early when the connector disallows storing; otherwise the lounge id, or the
			// own-room marker for a game type 5 room whose ssid is the user's own hash, is saved
			// with a zero position.
			if (stagecon != null && ! stagecon.isStoreNavigationEnabled()) {return;}
			if (lounge != null && stagecon != null) {
				UserNavigation n = new UserNavigation();
				n.loungeid = lounge.loungeid;
				n.pos.set(new Vector3D(0, 0, 0));
				userdata.navi = n;
			} else if (gameroom != null && gameroom.gametype == 5 &&
				gameroom.ssid == userdata.info.useridhash && stagecon != null) {
				UserNavigation n = new UserNavigation();
				n.loungeid = UserNavigation.MYROOM;
				n.linkid = -1;
				n.pos.set(new Vector3D(0, 0, 0));
				userdata.navi = n;
			}

		}

		//---------------------------------------------------------------
		// ステージの通信エラー
		//---------------------------------------------------------------
		@Override
		public void errorExitStage(Exception ex)
		{
			//StageConnectorが例外で死んだ時にやること
			//例えば、ロビー移動だとかGUIを更新するとか
			String msg = ex.getMessage();
			// Sorts the failure into counters: I/O or interrupt errors count as connection errors,
			// the two exact messages count as timeouts, anything else is only logged.
			if(ex instanceof java.io.IOException ||
				ex instanceof InterruptedException) {
				test.incConnectionErrNum();
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + userid + ") ConnectionErr");
				}
			} else if(msg != null && msg.equals("No response from StageServer....")) {
				test.incTimeOutNum();
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + userid + ") NoResponseFromStageServer");
				}
			} else if(msg != null && msg.equals("StageConnecor StageSetup Timeout.....")) {
				test.incTimeOutNum();
				if (!test.isTestLoginEnabled()) {
					gui.outputText("#[ERR](" + userid + " StageSetupTimeout");
				}
			}

			// Every error except id 113 gets its stack trace printed.
			if (!(ex instanceof AmpedException && (((AmpedException)ex).getErrorID() == 113))) {
				if (!test.isTestLoginEnabled()) {
					gui.outputStackTrace(userid, ex);
				}
			}
			// Recovery moves the client to a random lounge; if that fails the client exits, which
			// ends its thread loop.
			try {
				LoungeInfo i = getLounge(KMath.rndi(4));
				connectLounge(i, -1);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				exit();
			}

		}

		//---------------------------------------------------------------
		// ステージからログアウトされる
		//---------------------------------------------------------------
		@Override
		public void errorLogout(Exception ex) {
			// The connector is closed and cleared directly before the base class handles the
			// logout.
			if (stagecon != null) {
				stagecon.sendBasicToServer(105);
				stagecon.close();
				stagecon = null;
				stagessid = -1;
				orgstagecon = null;
			}
			errorLogout();
		}

		/**
		 * Builds an 8-player room without a password, graded for the current user, and clears bit
		 * 0 of its flags before asking the server to create it.
		 */
		void createGameRoom() {
			GameRoomInfo roomInfo = new GameRoomInfo();;
			roomInfo.maxnum = 8;

			roomInfo.gameid = 0;
			roomInfo.subid = 0;
			roomInfo.name = "テストルーム";
			roomInfo.pwdhash = 0;
			roomInfo.setGrade(getUserInfo(), false);
			roomInfo.flags &= ~1;

			createRoom(roomInfo);
		}

		//---------------------------------------------------------------
		// 部屋の建設
		//---------------------------------------------------------------
		@Override
		public void createRoom(GameRoomInfo i) {
			try {
				// The server's returned room info, not the request, is used to connect; the
				// current room is left only after make_room succeeds.
				GameRoomInfo gri = (GameRoomInfo)command("make_room", i);
				exitGameRoom();
				connectGameRoom(gri);
				setChannelUpdateMask(3);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}


		//---------------------------------------------------------------
		// 部屋リストの更新
		//---------------------------------------------------------------
			@Override
			public boolean invokeChannelUpdate(int mask) {
				// Mask 0 needs no request and counts as success.
				if (mask == 0) {return true;}
				if ((mask & 4) != 0) {
					// refreshTime_roomlist is the earliest time the room list may be fetched
					// again, 2 s after the last request; a value more than 30 s ahead of server
					// time is reset to 0 so the next call can pass.
					if (ServerTime.getTime() < refreshTime_roomlist) {
						if (refreshTime_roomlist > ServerTime.getTime() + 30000) {
							refreshTime_roomlist = 0;
						}
						return false;
					}
					refreshTime_roomlist = ServerTime.getTime() + 2000; // 2sec cache
				}
				synchronized (chlock) {
					// Only a client inside a channel, state 2, sends the request.
					if (constate != 2) {
						return false;
					}
					// マスクの立っているビットごとに (種別, シーケンス) の組を作る
					int num = Integer.bitCount(mask);
					int[] i = new int[num * 2];
					int c = 0;
					for (int l = 0; l < 6; l++) {
						if ((mask & (1 << l)) != 0) {
							i[c] = l;
							i[c + 1] = seqOf(l);
							c += 2;
						}
					}
					try {
						onewayCommande(new ChannelEventHandler(),"get_events", i);
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failed request counts as a connection error and makes the client exit.
						test.incConnectionErrNum();
						if (!test.isTestLoginEnabled()) {
							gui.outputText("#[ERR](" + userid + ") ConnectionErr");
						}
						if (!test.isTestLoginEnabled()) {
							gui.outputStackTrace(userid, ex);
						}
						exit();
						return false;
					}
					listsec = 0;
				}
				return true;
			}

		public boolean isWalkEnabled() {
			return walkEnabled;
		}

		public boolean isChatEnabled() {
			return chatEnabled;
		}

		public void resetMoveLounge() {
			// Same randomised start as in startDC, used when the lounge-move toggle is turned back
			// on.
			prevMoveLoungeTime = Clock.time() - KMath.rndi(moveLoungeInterval);
		}

		public void resetCreateRoom() {
			prevCreateRoomTime = Clock.time() - KMath.rndi(createRoomInterval);
		}

		public void enterRoomEnabled(boolean enabled) {
			prevCheckGameRoomTime = Clock.time() - KMath.rndi(checkGameRoomInterval);
		}
	}



	//---------------------------------------------------------------
	// GUIコンポーネント
	//---------------------------------------------------------------
	static class GUI extends Frame implements WindowListener,ActionListener {
		TextField tfLoopLogin;
		TextField tfIP;	// サーバアドレス
		TextField tfPort;
		TextField tfChID;
		TextField tfAccountStartIdx;
		TextField tfAccountEndIdx;
		TextField tfLoginInterval;
		TextField tfWalkInterval;
		TextField tfChatInterval;

		TextField tfMoveLoungeInterval;
		TextField tfCreateGameRoomInterval;
		TextField tfEnterGameRoomInterval;

		TextArea output;
		PrintStream ps;

		Button btnStart;
		Button btnEnd;
		Button btnWalk;
		Button btnChat;
		Button btnMoveLounge;
		Button btnCreateRoom;
		Button btnEnterRoom;
		Button btnTestLogin;

		TextField tfInfoAccountNum;
		TextField tfInfoConnectionNum;
		TextField tfInfoLoginFailedNum;
		TextField tfInfoConnectionErrNum;
		TextField tfInfoTimeOutNum;
		TextField tfInfoLockNum;
		TextField tfInfoLoginSuccessNum;
		TextField tfInfoLoginPerMin;
	
		/**
		 * Persisted field values under "stresstest"; they fill the fields at startup and are saved
		 * on Start.
		 */
		PropertyManager prop;
		
		/**
		 * Loaded once in the constructor; when empty, Start makes up synthetic accounts instead.
		 */
		ArrayList accountList = new ArrayList();


		//-----------------------------------------------------------
		// コンストラクタ
		//-----------------------------------------------------------
		GUI() {
			GameSetting set = GameSetting.getSetting();
			this.prop = PropertyManager.create("stresstest");
			setTitle("GA2 StressTest");
			setSize(900, 700);
			setLayout(new BorderLayout(0, 20));
			output = new TextArea("", 0, 0, TextArea.SCROLLBARS_BOTH);
			add(output, BorderLayout.CENTER);
			TextAreaStream tas = new TextAreaStream();
			// Autoflush makes every println flush, and each flush copies the whole accumulated
			// buffer into the text area.
			ps = new PrintStream(tas, true);
			Container root = new Container();
			root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

			Container panel = new Container();
			// Six columns hold three label-and-field pairs per row; the blank labels pad rows so
			// the lounge and room interval fields each start a new row.
			panel.setLayout(new GridLayout(0, 6));
			tfIP = addSettingItem(panel, set.getLocalText("$tool.stress.label.ip"), (String)prop.get("nettest.serverIP", "localhost"));
			tfPort = addSettingItem(panel, set.getLocalText("$tool.stress.label.port"), (String)prop.get("nettest.serverPort", "7000"));
			tfLoginInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.logininterval"), (String)prop.get("nettest.loginInterval", "1000"));
			panel.add(new Label());
			panel.add(new Label());
			tfChID = addSettingItem(panel, set.getLocalText("$tool.stress.label.channel"), (String)prop.get("nettest.channelID", "0"));
			tfWalkInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.walkinterval"), (String)prop.get("nettest.moveInterval", "1000"));
			tfAccountStartIdx = addSettingItem(panel, set.getLocalText("$tool.stress.label.startaccount"), (String)prop.get("nettest.startAccount", "1"));
			tfAccountEndIdx = addSettingItem(panel, set.getLocalText("$tool.stress.label.endaccount"), (String)prop.get("nettest.endAccount", "10"));
			tfChatInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.chatinterval"), (String)prop.get("nettest.chatInterval", "5000"));
			tfLoopLogin = addSettingItem(panel, set.getLocalText("$tool.stress.label.looplogininterval"), (String)prop.get("nettest.loopLogin", "-1"));


			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			// These three defaults are in seconds, because Start multiplies them by 1000, while
			// the other intervals are in milliseconds.
			tfMoveLoungeInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.moveloungeinterval"), (String)prop.get("nettest.moveLoungeInterval", "60"));
			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			tfCreateGameRoomInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.createroominterval"), (String)prop.get("nettest.createRoomInterval", "600"));
			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			panel.add(new Label());
			tfEnterGameRoomInterval = addSettingItem(panel, set.getLocalText("$tool.stress.label.enterroominterval"), (String)prop.get("nettest.enterRoomInterval", "120"));

			root.add(panel);

			// Button
			root.add(Box.createRigidArea(new Dimension(0, 20)));
			panel = new Container();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

			btnStart = new Button(set.getLocalText("$tool.stress.btn.start"));
			btnStart.addActionListener(this);
			panel.add(btnStart);
			btnEnd = new Button(set.getLocalText("$tool.stress.btn.end"));
			btnEnd.addActionListener(this);
			panel.add(btnEnd);
			root.add(panel);

			panel = new Container();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

			btnWalk = new Button(set.getLocalText("$tool.stress.btn.walkon"));
			btnWalk.addActionListener(this);
			panel.add(btnWalk);
			btnChat = new Button(set.getLocalText("$tool.stress.btn.chaton"));
			btnChat.addActionListener(this);
			panel.add(btnChat);
			btnMoveLounge = new Button(set.getLocalText("$tool.stress.btn.moveloungeon"));
			btnMoveLounge.addActionListener(this);
			panel.add(btnMoveLounge);
			btnCreateRoom = new Button(set.getLocalText("$tool.stress.btn.createroomon"));
			btnCreateRoom.addActionListener(this);
			panel.add(btnCreateRoom);
			btnEnterRoom = new Button(set.getLocalText("$tool.stress.btn.enterroomon"));
			btnEnterRoom.addActionListener(this);
			panel.add(btnEnterRoom);
			btnTestLogin = new Button(set.getLocalText("$tool.stress.btn.testloginoff"));
			btnTestLogin.addActionListener(this);
			panel.add(btnTestLogin);
			root.add(panel);


			panel = new Container();
			// Eight columns give four read-only status pairs per row, refreshed by UpdateState.
			panel.setLayout(new GridLayout(0, 8));
			tfInfoAccountNum			= addSettingItem(panel, set.getLocalText("$tool.stress.label.accountnum"), "0");
			tfInfoAccountNum.setEditable(false);
			tfInfoConnectionNum		= addSettingItem(panel, set.getLocalText("$tool.stress.label.connectonnum"), "0");
			tfInfoConnectionNum.setEditable(false);
			tfInfoConnectionErrNum	= addSettingItem(panel, set.getLocalText("$tool.stress.label.connectionerrnum"), "0");
			tfInfoConnectionErrNum.setEditable(false);
			tfInfoLockNum			= addSettingItem(panel, set.getLocalText("$tool.stress.label.locknum"), "0");
			tfInfoLockNum.setEditable(false);
			tfInfoLoginSuccessNum	= addSettingItem(panel, set.getLocalText("$tool.stress.label.loginsuccessnum"), "0");
			tfInfoLoginSuccessNum.setEditable(false);
			tfInfoLoginFailedNum		= addSettingItem(panel, set.getLocalText("$tool.stress.label.loginfailednum"), "0");
			tfInfoLoginFailedNum.setEditable(false);
			tfInfoLoginPerMin			= addSettingItem(panel, set.getLocalText("$tool.stress.label.loginpermin"), "0");
			tfInfoLoginPerMin.setEditable(false);
			tfInfoTimeOutNum			= addSettingItem(panel, set.getLocalText("$tool.stress.label.timeoutnum"), "0");
			tfInfoTimeOutNum.setEditable(false);

			root.add(Box.createRigidArea(new Dimension(0, 20)));
			root.add(panel);
			root.add(Box.createRigidArea(new Dimension(0, 20)));


			add(root, BorderLayout.SOUTH);
			// The account and chat lists below are loaded after ps exists, so load errors can
			// already be written to the window.
			addWindowListener(this);

			// アカウントリストファイルのロード
			loadAccountList();
			
			// チャットリストの読み込み
			test.setChatList(loadChatList());

		}


		//---------------------------------------------------------------
		// アカウントリストファイルのロード
		//---------------------------------------------------------------
		private void loadAccountList() {
			// Each line holds an id and a password separated by the literal "^$^": "user01^$^pw1"
			// gives id user01. Lines without exactly two parts, including empty lines, are
			// reported and skipped. A read error stops loading but keeps the accounts read so far.
			if (test.testSetting.accountListFile==null) return;

			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(test.testSetting.accountListFile)));
				while (true) {
					String buff;
					if ((buff=br.readLine()) == null) break;
					String[] substrs = buff.split("\\^\\$\\^");
					if (substrs.length != 2) {
						outputText("#[ERR] LoadAccountErr : " + buff);
						continue;
					}
					System.out.println("account loaded : " + substrs[0] + ", " + substrs[1]);
					AccountData account = new AccountData(substrs[0], substrs[1]);
					accountList.add(account);
				}
				br.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		
		//---------------------------------------------------------------
		// チャットリストのロード
		//---------------------------------------------------------------
		private String[] loadChatList() {
			// Returns null when no file is configured; each line becomes one chat message, and a
			// read error returns the lines read so far.
			if (test.testSetting.chatListFile==null) return null;

			ArrayList<String>	chatList = new ArrayList<String>();

			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(test.testSetting.chatListFile)));
				while (true) {
					String buff;
					if ((buff=br.readLine()) == null) break;
					chatList.add(buff);
				}
				br.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return chatList.toArray(new String[chatList.size()]);
		}


		/**
		 * Adds a right-aligned label and a field, taking two grid cells.
		 */
		private TextField addSettingItem(Container container, String label, String defVal) {
			Label lbl = new Label(label);
			lbl.setAlignment(Label.RIGHT);
			container.add(lbl);
			TextField tf = new TextField();
			tf.setText(defVal);
			container.add(tf);
			return tf;
		}


		//-----------------------------------------------------------
		// 以下 WindowListenerインタフェース定義
		//-----------------------------------------------------------
		public void windowOpened(WindowEvent e) {}
		/**
		 * Ends the JVM at once, without logging the clients out.
		 */
		public void windowClosing(WindowEvent e) {
			setVisible(false);
			System.exit(0);
		}
		public void windowClosed(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowActivated(WindowEvent e) {}
		public void windowDeactivated(WindowEvent e) {}



		//-----------------------------------------------------------
		// 以下 ActionListenerインタフェース定義
		//-----------------------------------------------------------
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == btnStart) {

				// Field text is saved before parsing, so invalid values are stored too; a parse
				// error then aborts Start before any client is created.
				saveParam();

				// test変数の更新
				test.serverIP = tfIP.getText();
				test.port = Integer.parseInt(tfPort.getText());
				test.chID = Integer.parseInt(tfChID.getText());
				test.delayWidth = Integer.parseInt(tfLoginInterval.getText());
				test.moveInterval = Integer.parseInt(tfWalkInterval.getText());
				test.chatInterval = Integer.parseInt(tfChatInterval.getText());
				test.moveLoungeInterval = Integer.parseInt(tfMoveLoungeInterval.getText())*1000;
				test.createRoomInterval = Integer.parseInt(tfCreateGameRoomInterval.getText())*1000;
				test.checkGameRoomInterval = Integer.parseInt(tfEnterGameRoomInterval.getText())*1000;
				test.loopLoginInterval = Integer.parseInt(tfLoopLogin.getText());
				// Message length and base id are fixed here rather than taken from the window.
				test.minMsgLen = 5;
				test.maxMsgLen = 20;
				test.baseUserID = "test";

				// The fields are 1-based and inclusive: 1 to 10 gives indices 0 to 9. With a
				// loaded list the range is clamped to it, so with 5 accounts and end 10 only
				// indices 0 to 4 run. Without a list, accounts "_test0" to "_test9" are made, all
				// with password "i".
				int startIdx = Integer.parseInt(tfAccountStartIdx.getText())-1;
				int endIdx = Integer.parseInt(tfAccountEndIdx.getText())-1;
				ArrayList accounts = new ArrayList();
				if (!accountList.isEmpty()) {
					startIdx = Math.max(startIdx, 0);
					endIdx = Math.min(endIdx, accountList.size()-1);
					for (int i=startIdx; i<=endIdx; i++) {
						accounts.add(accountList.get(i));
					}
				} else {
					for (int i=startIdx; i<=endIdx; i++) {
						AccountData account = new AccountData("_test" + i, "i");
						accounts.add(account);
					}
				}

				// Start stays disabled until endFanc re-enables it.
				btnStart.setEnabled(false);
				ps.println("Start ...");
				test.login(accounts);
				UpdateState();
				btnEnd.setEnabled(true);
			} else if (src == btnEnd) {
				endFanc();
			} else if (src == btnWalk) {
				// Each toggle flips the flag and relabels the button with the matching "on" or
				// "off" text key.
				if (test.isWalkEnabled()) {
					test.walkEnabled(false);
					btnWalk.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.walkoff"));
				} else {
					test.walkEnabled(true);
					btnWalk.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.walkon"));
				}
			} else if (src == btnChat) {
				if (test.isChatEnabled()) {
					test.chatEnabled(false);
					btnChat.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.chatoff"));
				} else {
					test.chatEnabled(true);
					btnChat.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.chaton"));
				}
			} else if (src == btnMoveLounge) {
				if (test.isMoveLoungeEnabled()) {
					test.moveLoungeEnabled(false);
					btnMoveLounge.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.moveloungeoff"));
				} else {
					test.moveLoungeEnabled(true);
					btnMoveLounge.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.moveloungeon"));
				}
			} else if (src == btnCreateRoom) {
				if (test.isCreateRoomEnabled()) {
					test.createRoomEnabled(false);
					btnCreateRoom.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.createroomoff"));
				} else {
					test.createRoomEnabled(true);
					btnCreateRoom.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.createroomon"));
				}
			} else if (src == btnEnterRoom) {
				if (test.isEnterRoomEnabled()) {
					test.enterRoomEnabled(false);
					btnEnterRoom.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.enterroomoff"));
				} else {
					test.enterRoomEnabled(true);
					btnEnterRoom.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.enterroomon"));
				}
			} else if (src == btnTestLogin) {
				if (test.isTestLoginEnabled()) {
					test.testLoginEnabled(false);
					btnTestLogin.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.testloginoff"));
				} else {
					test.testLoginEnabled(true);
					btnTestLogin.setLabel(GameSetting.getSetting().getLocalText("$tool.stress.btn.testloginon"));
				}
			}
		}

		/**
		 * Statistics are gathered before logout, because exiting clears each client's stage
		 * connector and its logs would be skipped. Runs on the GUI thread for End, or on a client
		 * thread in test-login mode.
		 */
		void endFanc() {
			btnEnd.setEnabled(false);
			test.calcAmpedEventLog();
			test.logout();
			test.outputAmpedEventLog(ps);
			btnStart.setEnabled(true);
		}


		//---------------------------------------------------------------
		// 状態表示更新
		//---------------------------------------------------------------
		void UpdateState() {
			// Called from client threads through the synchronized counters as well as from the GUI
			// thread.
			tfInfoAccountNum.setText(test.clientNum+"");
			tfInfoConnectionNum.setText(test.connectionNum+"");
			tfInfoLoginSuccessNum.setText(test.loginSuccessNum+"");
			tfInfoLoginFailedNum.setText(test.loginFailedNum+"");
			tfInfoConnectionErrNum.setText(test.connectionErrNum+"");
			tfInfoTimeOutNum.setText(test.timeOutNum+"");
			tfInfoLockNum.setText(test.lockNum+"");
			tfInfoLoginPerMin.setText(test.loginPerMin+"");
		}


		/**
		 * Text goes both to the window and to standard output.
		 */
		void outputText(String text) {
			ps.println(text);
			System.out.println(text);
		}


		/**
		 * The window copy is tagged with the user id; the console copy is not.
		 */
		void outputStackTrace(String uid, Exception ex) {
			ps.println("#[STACKTRACE](userid:" + uid + ")");
			ex.printStackTrace(ps);
			System.out.println("#[STACKTRACE]");
			ex.printStackTrace();
		}


		//---------------------------------------------------------------
		// 表示内容を設定ファイルに保存
		//---------------------------------------------------------------
		void saveParam() {
			prop.put("nettest.serverIP", tfIP.getText());
			prop.put("nettest.serverPort", tfPort.getText());
			prop.put("nettest.channelID", tfChID.getText());
			prop.put("nettest.loginInterval", tfLoginInterval.getText());
			prop.put("nettest.moveInterval", tfWalkInterval.getText());
			prop.put("nettest.chatInterval", tfChatInterval.getText());
			prop.put("nettest.moveLoungeInterval", tfMoveLoungeInterval.getText());
			prop.put("nettest.createRoomInterval", tfCreateGameRoomInterval.getText());
			prop.put("nettest.enterRoomInterval", tfEnterGameRoomInterval.getText());
			prop.put("nettest.startAccount", tfAccountStartIdx.getText());
			prop.put("nettest.endAccount", tfAccountEndIdx.getText());
			prop.put("nettest.loopLogin", tfLoopLogin.getText());
			// Writes the stored values so the next start shows the same fields.
			prop.save();
		}


		//---------------------------------------------------------------
		// 出力先テキストエリア
		//---------------------------------------------------------------
		class TextAreaStream extends ByteArrayOutputStream {
			/**
			 * Every flush re-renders the whole buffer with the default charset and puts the caret
			 * at the end so the view scrolls to the latest line.
			 */
			@Override
			public void flush() throws IOException {
				super.flush();
				String s = new String(toByteArray());
				output.setText(s);
				output.select(s.length(), s.length());
			}
		}
	}
}
