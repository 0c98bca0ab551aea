/*
 * Runs a configurable number of simulated game clients against one server from an AWT window, so
 * that the server's load and traffic can be watched. The GUI turns its fields into a ten-string
 * array for setArgs, and login then starts one DummyClientThread per client. Each thread waits a
 * random delay, signs its DummyClient into the configured channel and lounge, and polls it about
 * every 16 ms until exit is requested. All client connections share one ConnectionEngine, and the
 * static test and gui fields let the inner classes and the window reach each other. Traffic
 * figures are summed from every client's stage connector event logs and printed on demand or when
 * the run ends.
 */
package test;

import ga2.client.GetAmped2;
import ga2.client.MailCache;
import ga2.client.RankingCache;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserNavigation;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.LoungeInfo;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEventLog;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.BoxLayout;

import raldelin.geom.Vector3D;
import raldelin.kwt.KWTManager;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.Clock;
import raldelin.util.PropertyManager;
import raldelin.util.RaldelinUtil;

public class StressTestClient {

	/**
	 * Reads leading -kxrres and -kxrgs flags and passes them to initKWT; test is assigned before
	 * the window is shown because its button handlers call into test.
	 */
	public static void main(String[] args)
	{
		boolean kxrres=false, kxrgs=false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-kxrres")) {
				kxrres = true;
			} else if (args[i].equals("-kxrgs")) {
				kxrgs = true;
			} else {
				// Scanning stops at the first unrecognised argument, so flags placed after it have
				// no effect.
				break;
			}
		}
		GetAmped2.initKWT(kxrres, kxrgs);
		GetAmped2.initLAF();
		test = new StressTestClient();
		gui = new GUI();
		gui.show();
	}

	/**
	 * The single runner and its window, reached through these statics by the client threads and
	 * the GUI handlers.
	 */
	static StressTestClient test;
	static GUI gui;


	/**
	 * Run parameters set by setArgs; delayWidth, moveInterval and chatInterval are in
	 * milliseconds.
	 */
	String serverIP;
	int port;
	int chID;
	int clientNum;
	int delayWidth;
	int moveInterval;
	int chatInterval;
	int minMsgLen;
	int maxMsgLen;
	int loungeid;
	String baseUserID;

	/**
	 * One thread per client, indexed 0..clientNum-1; null until the first Start.
	 */
	DummyClientThread[] dcThread;

	/**
	 * Count of clients that finished startDC and have not yet left their loop; the Start handler
	 * resets it to 0, and otherwise it changes only through the synchronized methods below.
	 */
	int loginedClientNum;
	
	/**
	 * Per-event-id totals for ids 0 to 255, summed over all clients by calcAmpedEventLog; the
	 * output divides sizes by 8 when printing bytes.
	 */
	int[] recvEventNum = new int[256];
	int[] sendEventNum = new int[256];
	int[] recvEventSize = new int[256];
	int[] sendEventSize = new int[256];

	/**
	 * These are sums: each client's own average rate is added, so they give total rates across
	 * clients.
	 */
	double recvAvePackets, sendAvePackets, recvAveBps, sendAveBps;
	
	/**
	 * Shared by every DummyClient's TCP connections through login, _enterAnotherChannel and
	 * getConnectionEngine.
	 */
	ConnectionEngine conengine = new ConnectionEngine("StressTestClient");
	
	/**
	 * Expects the ten strings built by GUI.actionPerformed, in order: address, channel id, client
	 * count, login delay width in seconds, move interval, chat interval, min and max message
	 * length, lounge id and base user id. For example, "host:7100" gives port 7100, while a bare
	 * "host" gives port 7000. Any parse failure, negative value or min greater than max throws,
	 * and fields assigned before the failure keep their new values.
	 */
	void setArgs(String[] args) throws Exception
	{
		// An address with more than one colon does not split into exactly two parts, so it is used
		// whole with port 7000.
		String[] addr = args[0].split(":");
		if (addr.length == 2) {
			serverIP = addr[0];
			port = Integer.parseInt(addr[1]);
		} else {
			serverIP = args[0];
			port = 7000;
		}
		chID = Integer.parseInt( args[1] );
		clientNum = Integer.parseInt( args[2] );
		// Seconds become milliseconds by truncation: "2.5" gives 2500 and "0.0005" gives 0.
		delayWidth = (int)( Double.parseDouble(args[3]) * 1000);
		moveInterval = (int)( Double.parseDouble(args[4]) * 1000 );
		chatInterval = (int)( Double.parseDouble(args[5]) * 1000 );
		minMsgLen = Integer.parseInt(args[6]);
		maxMsgLen = Integer.parseInt(args[7]);
		loungeid = Integer.parseInt(args[8]);
		baseUserID = args[9];

		// chID and loungeid are not range-checked here; a missing channel is detected in startDC.
		if(clientNum<0 || delayWidth<0 || moveInterval<0 || chatInterval<0
		|| minMsgLen<0 || maxMsgLen<0 || minMsgLen>maxMsgLen) {
			throw new Exception();
		}
	}

	/**
	 * Creates and starts clientNum threads whose user ids are baseUserID plus the index, so a base
	 * of "test" with 3 clients gives test0, test1 and test2. The login delay and the logout delay
	 * are drawn separately, each in the range 10 to delayWidth+9 ms; with delayWidth 0 both are
	 * 10.
	 */
	void login(String[] args)
	{
		dcThread = new DummyClientThread[clientNum];
		for(int i=0;i<clientNum;i++)
		{
			String userid = baseUserID+i;
			gui.outputText(userid);
			dcThread[i] = new DummyClientThread
				( userid, "i", (int)(Math.random()*delayWidth)+10, (int)(Math.random()*delayWidth)+10 );
			dcThread[i].start();
		}
	}

	/**
	 * Only signals each thread, then blocks the caller (the AWT event thread when End is pressed)
	 * for delayWidth+1000 ms. That is longer than the largest logout delay of delayWidth+9, which
	 * gives every thread time to begin logging out; it does not join the threads.
	 */
	void logout()
	{
		for(int i=0;i<clientNum;i++)
		{
			dcThread[i].exit();
		}
		try {
		    Thread.sleep( delayWidth + 1000 );
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Synchronized so that client threads finishing login at the same time do not lose updates;
	 * the label is refreshed from the calling client thread.
	 */
	synchronized void IncLoginedClientNum()
	{
		loginedClientNum++;
		gui.UpdateState();
	}
	synchronized void DecLoginedClientNum()
	{
		loginedClientNum--;
		gui.UpdateState();
	}
	
	/**
	 * Clears every total first, so repeated GetTraffic presses do not count twice. It then adds
	 * each client's receive and send averages and its per-id counts and sizes. With no run started
	 * it leaves everything at zero. The cast holds because _connect creates only
	 * StageConnector.Dummy instances.
	 */
	private void calcAmpedEventLog(){
		recvAvePackets = 0;
		sendAvePackets = 0;
		recvAveBps = 0;
		sendAveBps = 0;
		Arrays.fill(recvEventNum, 0);
		Arrays.fill(sendEventNum, 0);
		Arrays.fill(recvEventSize, 0);
		Arrays.fill(sendEventSize, 0);
		if(dcThread==null) return;
		StageConnector.Dummy dc;
		for(int i=0; i<dcThread.length; i++){
			dc = (StageConnector.Dummy)dcThread[i].getDummyClient().getStageConnector();
			// Clients still in their login delay, or without a stage connection, add nothing.
			if(dc==null) continue;
			AmpedEventLog recvLog = dc.getRecvEventLog();
			AmpedEventLog sendLog = dc.getSendEventLog();
			recvAvePackets += recvLog.getAvePackets();
			recvAveBps += recvLog.getAveBps();
			sendAvePackets += sendLog.getAvePackets();
			sendAveBps += sendLog.getAveBps();
			int[] EventNum = recvLog.getEventIDCount();
			int[] EventSize = recvLog.getEventIDSize();
			int j;
			// The event id arrays of both logs are read at indexes 0 to 255, the same range as the
			// totals.
			for (j=0; j<256; j++){
				recvEventNum[j] += EventNum[j];
				recvEventSize[j] += EventSize[j];
			}
			EventNum = sendLog.getEventIDCount();
			EventSize = sendLog.getEventIDSize();
			for (j=0; j<256; j++){
				sendEventNum[j] += EventNum[j];
				sendEventSize[j] += EventSize[j];
			}
		}
	}
	
	/**
	 * Prints a send section and then a receive section, listing only ids with a nonzero count and
	 * ending each with the summed count. Sizes are divided by 8 with integer division and grouped
	 * in the default locale, so 8193 prints as 1,024 in an English locale. calcAmpedEventLog must
	 * run first, or the previous figures are printed.
	 */
	private void outputAmpedEventLog( PrintStream ps ){
		NumberFormat nf = NumberFormat.getInstance();
		ps.println("----------------------------------------------------------------------");
		ps.println("Statistical Results of AmpedEvent");
		ps.println(" Sent AmpedEvent");
		ps.printf("   Average Packets %4.2f /sec,  Datasize %s%n", sendAvePackets, formatBps(sendAveBps));
		int totalNum = 0;
		ps.println("   Sent AmpedEvent Num");
		for (int i=0; i<256; i++){
			if(sendEventNum[i] > 0){
				ps.printf("     ID[%3d] : %5d  (%s byte)%n", i, sendEventNum[i], nf.format(sendEventSize[i]/8));
				totalNum += sendEventNum[i];
			}
		}
		ps.printf("     total   : %5d%n", totalNum);
		ps.println(" Received AmpedEvent");
		ps.printf("   Average Packets %4.2f /sec,  Datasize %s%n", recvAvePackets, formatBps(recvAveBps));
		totalNum = 0;
		ps.println("   Received AmpedEvent Num");
		for (int i=0; i<256; i++){
			if(recvEventNum[i] > 0){
				ps.printf("     ID[%3d] : %5d  (%s byte)%n", i, recvEventNum[i], nf.format(recvEventSize[i]/8));
				totalNum += recvEventNum[i];
			}
		}
		ps.printf("     total   : %5d%n", totalNum);
		ps.println("----------------------------------------------------------------------");
		
	}
	
	/**
	 * Scales by powers of 1000: 1500000 gives "1.50 Mbps", 2500 gives "2.50 kbps" and 999 gives
	 * "999.00 bps"; negative values take the bps branch.
	 */
	private String formatBps(double bps){
		String str;
		if (bps>=1000000){
			str = String.format("%4.2f Mbps", bps/1000000);
		}else if (bps>=1000){
			str = String.format("%4.2f kbps", bps/1000);
		}else{
			str = String.format("%4.2f bps", bps);
		}
		return str;
	}

	// ダミークライアント１台に対応するクラス
	public class DummyClientThread extends Thread
	{
		/**
		 * Created in the constructor, so getDummyClient works even before the thread starts.
		 */
		DummyClient dc;

		/**
		 * Deadline on Clock.time() after which logout begins; 0 means no exit has been requested
		 * yet.
		 */
		int exitTime;
		int loginDelay;
		int logoutDelay;
		/**
		 * Stays 0 until logoutStage has been sent, then is 1 while the thread waits for the stage
		 * to close.
		 */
		int logoutPhase;

		public DummyClientThread(String uid, String pw, int _loginDelay, int _logoutDelay)
		{
			this.dc = new DummyClient(uid, pw);
			this.loginDelay = _loginDelay;
			this.logoutDelay = _logoutDelay;
		}

		/**
		 * Stops movement and chat at once through preExit, then sets the logout deadline
		 * logoutDelay ahead, so that clients leave at staggered times.
		 */
		public void exit()
		{
			this.dc.preExit();
			this.exitTime = Clock.time() + this.logoutDelay;
		}

		/**
		 * Sleeps loginDelay, returns early if exit was already requested, signs in and counts the
		 * client, then loops: logout phases, exit check, a 16 ms sleep and process. The decrement
		 * is reached only after a successful login, so the count stays balanced.
		 */
		public void run()
		{
			System.out.println( "Start DummyClient (userid:"+this.dc.getUserID()+")" );
			try{
				this.sleep(this.loginDelay);
			}catch(InterruptedException e){
				e.printStackTrace();
				System.out.println( "Thread Sleep Err (userid:"+this.dc.getUserID()+")" );
				System.out.println( "End DummyClient (userid:"+this.dc.getUserID()+")" );
				gui.outputText( "Thread Sleep Err (userid:"+this.dc.getUserID()+")" );
				return;
			}

			// Exit was requested during the login delay, so the client never connects and is never
			// counted.
			if(this.exitTime!=0){
				System.out.println( "End DummyClient (userid:"+this.dc.getUserID()+")" );
				return;
			}

			// ログイン
			try {
				this.dc.startDC();
				test.IncLoginedClientNum();
			}catch(AmpedException ae){
				String err = String.format("Login Err : 0x%x (%s)", ae.getErrorID(), this.dc.getUserID());
				System.out.println(err);
				gui.outputText(err);
				ae.printStackTrace();
				this.dc.exit();
				return;
			}catch(Exception ae) {
				System.out.println( "Login Err (" + this.dc.getUserID() + ")" );
				gui.outputText( "Login Err (" + this.dc.getUserID() + ")" );
				ae.printStackTrace();
				this.dc.exit();
				return;
			}

			while( true ) {
				// Logout is spread over iterations: the first pass sends the stage logout, and
				// later passes do the full exit once the stage connector is gone or its game state
				// is 0 or below.
				if (this.exitTime!=0 && Clock.time() > this.exitTime) {
					if (logoutPhase==0) {
						this.dc.logoutStage();
						this.logoutPhase = 1;
					}
					else if (logoutPhase==1) {
						if(this.dc.getStageConnector()==null || this.dc.getStageConnector().getGameState() <= 0){
							this.dc.exit();
							break;
						}
					}
				}
				// Also catches exits started inside process, such as errorExitStage.
				if( this.dc.isExited() )
					break;

				try {
					// Each iteration sleeps 16 ms before processing, giving roughly 60 polls a
					// second at most.
					this.sleep(16);
				}catch(InterruptedException e){
					e.printStackTrace();
					System.out.println( "Thread Sleep Err (userid:"+this.dc.getUserID()+")" );
					gui.outputText( "Thread Sleep Err (userid:"+this.dc.getUserID()+")" );
					break;
				}

				this.dc.process();
				this.yield();
			}

			test.DecLoginedClientNum();

			System.out.println( "End DummyClient (userid:"+this.dc.getUserID()+")" );
		}

		public DummyClient getDummyClient(){
			return this.dc;
		}
	}

	// ガ２クライアント１台の起動、登録に利用されるクラス
	public class DummyClient extends GetAmped2
	{
		/**
		 * Set only at the end of startDC; process returns early until it is set.
		 */
		boolean succeededLogin;
		/**
		 * Set by exit and read by both the run loop and process.
		 */
		boolean exited;

		/**
		 * The entrance list holds only the configured server address, read here, so setArgs must
		 * run before any client is built.
		 */
		public DummyClient(String uid, String pw)
		{
			entranceip = new String[]{StressTestClient.this.serverIP};
			setUserID(uid, pw);
		}

		/**
		 * Resets the ranking cache and user data, then logs in to the entrance. On a first login
		 * it creates a character. It then fetches the channel list, enters the configured channel,
		 * sets the update mask and connects to the lounge. Any failure propagates to run, which
		 * reports it and exits the client.
		 */
		public void startDC() throws Exception
		{
			rankingcache = new RankingCache(this);
			userdata = UserData.getEmpty();
			login();

			// 初回ログイン時処理
			if( firstlogin ) {

				// ダミークライアントでは、新規キャラクタを作成する
				// ランダムにセット
				System.out.println("firstlogin: make newuser!!");
				gui.outputText("("+userid+") : make newuser!!");
				// Picks an NPC template index from 0 to 18, since Math.random()*19 is truncated.
				UserInfo ui = GameSetting.getSetting().getNPCInfo((int)(Math.random()*19));
				// The name is the last 10 characters of the user id at most: "stress12345" gives
				// "tress12345", and shorter ids stay whole.
				ui.name = userid.substring(Math.max(userid.length()-10,0));
				updateUserData( command("get_mydata", new Integer(0)) );

				// キャラクター作成
				command("charamake", ui);

				// 初回ログインフラグをＯＦＦにする
				this.setFirstLogin(false);
				command("update_first_logintime", getUserInfo().useridhash);

			}

			ChannelInfo[] list = (ChannelInfo[])command("get_channels", null);
			setChannels(list);

			// The lookup uses the list just stored; a missing channel throws a plain Exception,
			// which run reports as a login error.
			ChannelInfo ci = chlist.getChannelInfo(StressTestClient.this.chID);
			if (ci==null) {
				System.out.println("Channel "+StressTestClient.this.chID+"doesn't exist.");
				throw new Exception();
			}
			enterChannel(ci);

			setChannelUpdateMask(1);

			LoungeInfo loungeInfo = getLounge(StressTestClient.this.loungeid);
			connectLounge(loungeInfo, -1);

			// Only once every step above has succeeded does process begin updating the stage.
			succeededLogin = true;
		}

		public String getUserID(){
			return userid;
		}
		public boolean isExited(){
			return exited;
		}
		/**
		 * Overridden so that every client uses the runner's shared engine.
		 */
		public ConnectionEngine getConnectionEngine(){
			return StressTestClient.this.conengine;
		}

		// ログイン処理
		void login() throws Exception
		{
			// Connects to the entrance with chid -1 at serverIP and port; on any failure it calls
			// logout to undo partial state and rethrows, so startDC aborts.
			ChannelInfo ci = new ChannelInfo();
			ci.chid = -1;
			ci.addr = new InetSocketAddress(entranceip[0], StressTestClient.this.port);
			try{
				System.out.println("login to "+ci.addr);
				login(ci);
				System.out.println("channel connected : "+ci.chid+" "+ci.addr);
				ChannelInfo[] list = (ChannelInfo[])command("get_channels", null);
				setChannels(list);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("channel connection failed......");
				logout();
				throw e;
			}
		}


		/**
		 * Refuses unless constate is 0. It then opens a connection through the shared engine and
		 * sends login and weekid through a new Terminal. Only after both succeed does it publish
		 * the connection, terminal, channel, state 1 and the first-login flag under chlock. If
		 * either command fails, the socket is closed before the exception is rethrown.
		 */
		public void login( ChannelInfo ci ) throws AmpedException
		{
			if(constate!=0){
				throw new AmpedException(35);
			}
			if(userid==null || password==null){
				throw new NullPointerException("No UserID | Password");
			}
			TCPConnection c = TCPConnection.openNewConnection(ci.addr, StressTestClient.this.conengine);
			try {
				c.connect();
			}catch(IOException e){
				e.printStackTrace();
				throw new AmpedException(32, e);
			}
			Terminal t = new Terminal();
			t.setConnection(c);
			boolean _firstlogin;
			try{
				// The channel server reads a flag byte and a hardware id after the try count, and
				// answers the flags (bit 1: first login) first in an array.
				_firstlogin = (RaldelinUtil.argi( _command( t, "login", new Object[] {userid, password, pwsalt, new Integer(-1), new Integer(0), new Byte((byte)0), null} ), 0) & 1) != 0;
				weekid = ((Number)_command( t, "weekid", null )).intValue();
			}catch(AmpedException ae){
				c.close();
				throw ae;
			}

			// Assigned together under chlock, so other threads reading under that lock never see a
			// connection without its terminal or state.
			synchronized(chlock){
				userdata.userid = userid;
				userdata.password = password;
				con = c;
				term = t;
				chinfo = ci;
				constate = 1;
				firstlogin = _firstlogin;
			}
			// The mail cache is replaced for this user, and any earlier cache is closed first.
			if(mailcache!=null)mailcache.close();
			mailcache = new MailCache(userid);
		}

		/**
		 * Requires a logged-in state. If the target shares the current address, enter is sent on
		 * the existing connection. Otherwise a new connection is opened and enter is sent there;
		 * then the old channel is told channelswitch and logout is called before the new
		 * connection, terminal and channel are installed. Both paths set constate to 2 and return
		 * the enter reply.
		 */
		protected Object[] _enterAnotherChannel(ChannelInfo ci) throws AmpedException
		{
			if(constate==0){
				// ログアウト状態
				throw new AmpedException(35);
			}
			if(userid==null || password==null){
				throw new NullPointerException("No UserID | Password");
			}
			System.out.println("_enterAnotherChannel : "+ci.addr);
			Object[] ret;
			if(chinfo.addr.equals(ci.addr)){
				System.out.println("SAME CHANNEL IP/PORT : "+con.getRemoteSocketAddress());
				try{
					ret = (Object[])command("enter", new Object[]{userid, password, pwsalt, new Integer(-1), Boolean.FALSE});
					synchronized(chlock){
						chinfo = ci;
						constate = 2;
					}
				}catch(AmpedException ae){
					throw ae;
				}catch(Exception e){
					throw new AmpedException(-1, e);
				}
			}else{
				// 異なるアドレス→再接続
				TCPConnection c = TCPConnection.openNewConnection(ci.addr, StressTestClient.this.conengine);
				try {
					c.connect();
				}catch(IOException e){
					throw new AmpedException(32, e);
				}
				Terminal t = new Terminal();
				t.setConnection(c);
				try{
					ret = (Object[])_command( t, "enter", new Object[] {userid, password, pwsalt, new Integer(-1), Boolean.FALSE} );
				}catch(AmpedException ae){
					// A failure here closes only the new socket; the existing session is left
					// untouched.
					c.close();
					throw ae;
				}catch(Exception e){
					c.close();
					throw new AmpedException(-1, e);
				}
				try{
					// A failing channelswitch is ignored, so an unresponsive old channel does not
					// stop the switch.
					command( "channelswitch",  new Integer(ci.chid));
				}catch(AmpedException ae){
				}
				logout();
				synchronized(chlock){
					con = c;
					term = t;
					chinfo = ci;
					constate = 2;
				}
			}
			return ret;
		}

		/**
		 * Builds a dummy stage connector that uses the run's move and chat settings, logs it in,
		 * and then publishes it and the stage address and ssid. Intervals of 0 reach this point
		 * when the GUI boxes are unchecked.
		 */
		protected void _connect(String addr, int ssid){
			if( addr!=null )
				System.out.println("_connect addr : "+addr);

			StageConnector.Dummy c = new StageConnector.Dummy(this);
			c.setupMove(StressTestClient.this.moveInterval);
			c.setupChat(StressTestClient.this.chatInterval, StressTestClient.this.minMsgLen, StressTestClient.this.maxMsgLen);
			c.updateUserData(userdata);
			c.setLoginInfo(entryid, userdata.info.useridhash, addr, ssid, "");
			c.login();

			// Same lock that process holds while updating, so the connector is never swapped in
			// the middle of an update.
			synchronized(KWTManager.PAINT_LOCK){
				this.stagecon = c;
			}
			this.stageaddr = addr;
			this.stagessid = ssid;
		}

		/**
		 * Runs on the client thread every loop: it updates the stage under PAINT_LOCK, exits the
		 * client when the game state is -2, then checks for channel updates. Exceptions are
		 * printed and swallowed, so one failing pass does not end the thread.
		 */
		protected void process()
		{
			if (!succeededLogin) return;

			try{
				synchronized( KWTManager.PAINT_LOCK )
				{
					if( stagecon!=null && !exited)
					{
						stagecon.updateStage();

						if( stagecon.getGameState()==-2 ) {
							errorExitStage(null);
						}
					}
				}

				checkChannelUpdate();
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("An exception occured at GetAmped2.process().......");
			}
		}

		/**
		 * Sends change_condition one-way only when the value actually changes, so repeated
		 * identical calls produce no traffic.
		 */
		public void changeCondition(int newCondition)
		{
			if( this.condition==newCondition ) return;
			this.condition = newCondition;
			onewayCommand( null, "change_condition", new Integer(newCondition) );
		}

		/**
		 * Sets move and chat to 0, the same values the GUI passes when those boxes are unchecked;
		 * nothing happens if no stage connector exists yet.
		 */
		public void preExit()
		{
			if (this.stagecon!=null) {
				((StageConnector.Dummy)this.stagecon).setupMove(0);
				((StageConnector.Dummy)this.stagecon).setupChat(0, 0, 0);
			}
		}

		/**
		 * Does nothing without a stage connector; run then waits for the game state to drop before
		 * the full exit.
		 */
		public void logoutStage()
		{
			if (this.stagecon!=null) {
				this.stagecon.sendBasicToServer( 105 );
			}
		}

		/**
		 * Marks the client exited after logout, which ends the run loop at its next check.
		 */
		public void exit()
		{
			logout();
			this.exited = true;
		}



		/**
		 * Overridden with an empty body, so dummy clients take no snapshot.
		 */
		protected void createSnapShot(UserInfo ui)
		{
		}

		/**
		 * Records only the current lounge id with an origin position; does nothing without a
		 * lounge or a stage connector.
		 */
		public void storeNavigation()
		{
			if( lounge==null || stagecon==null) return;
			UserNavigation n = new UserNavigation();
			n.loungeid = lounge.loungeid;
			n.pos.set( new Vector3D(0,0,0) );
			userdata.navi = n;
		}

		/**
		 * Any stage error ends the whole client, and the exception itself is ignored.
		 */
		public void errorExitStage(Exception ex)
		{
			exit();
		}

		/**
		 * Sends 105 on the stage connector, closes it, clears the stage fields and sets stagessid
		 * to -1, then delegates to the no-argument errorLogout.
		 */
		public void errorLogout(Exception ex)
		{
			if (stagecon!=null) {
				stagecon.sendBasicToServer( 105 );
				stagecon.close();
				stagecon = null;
				stagessid = -1;
				orgstagecon = null;
			}
			errorLogout();
		}

	}


	/**
	 * Parameter form at the top, log area in the middle, and Start, GetTraffic and End buttons at
	 * the bottom; field values persist in the "stresstest" property store between runs.
	 */
	static class GUI extends Frame implements WindowListener, ActionListener, ItemListener
	{
		Label labelMoveInterval;
		Label labelChatInterval;
		Label labelMinMsgLen;
		Label labelMaxMsgLen;
		TextField tfIP;
		TextField tfChID;
		TextField tfClientNum;
		TextField tfLoginInterval;
		TextField tfMoveInterval;
		TextField tfChatInterval;
		TextField tfMinMsgLen;
		TextField tfMaxMsgLen;
		TextField tfLoungeid;
		TextField tfBaseUserID;
		Checkbox checkMove;
		Checkbox checkChat;
		Label labelLoginedNum;
		TextArea output;
		/**
		 * Built with autoflush on a TextAreaStream, so each println refreshes the text area.
		 */
		PrintStream ps;
		Button start;
		Button end;
		Button traffic;

		// プロパティ
		PropertyManager prop = PropertyManager.create("stresstest");

		GUI()
		{
			setTitle("GA2 NetworkStressTest");
			setSize(400, 500);
			setLayout(new BorderLayout());

			//引数入力部
			Container container1 = new Container();
			container1.setLayout(new GridLayout(0,2));

			Label label = new Label("Server's IP adress");
			container1.add(label);
			tfIP = new TextField();
			// Each field starts from the value saved by the last Start, or from the default shown.
			tfIP.setText( (String)prop.get("nettest.serverIP", "localhost") );
			container1.add(tfIP);

			label = new Label("Channel ID");
			container1.add(label);
			tfChID = new TextField();
			tfChID.setText( (String)prop.get("nettest.channelID", "0") );
			container1.add(tfChID);

			label = new Label("Number of DummyClients");
			container1.add(label);
			tfClientNum = new TextField();
			tfClientNum.setText( (String)prop.get("nettest.clientNum", "10") );
			container1.add(tfClientNum);

			label = new Label("Login TimeDelay (sec)");
			container1.add(label);
			tfLoginInterval = new TextField();
			tfLoginInterval.setText( (String)prop.get("nettest.loginInterval", "5") );
			container1.add(tfLoginInterval);

			// Blank labels fill the second column of the two-column grid, so each checkbox begins
			// a new row.
			Label dummyLabel = new Label();
			container1.add(dummyLabel);
			dummyLabel = new Label();
			container1.add(dummyLabel);

			checkMove = new Checkbox("Move Character", true);
			checkMove.addItemListener(this);
			container1.add(checkMove);
			dummyLabel = new Label();
			container1.add(dummyLabel);

			labelMoveInterval = new Label("Move Time Interval (sec)");
			container1.add(labelMoveInterval);
			tfMoveInterval = new TextField();
			tfMoveInterval.setText( (String)prop.get("nettest.moveInterval", "1") );
			container1.add(tfMoveInterval);

			checkChat = new Checkbox("Chat", true);
			checkChat.addItemListener(this);
			container1.add(checkChat);
			dummyLabel = new Label();
			container1.add(dummyLabel);

			labelChatInterval = new Label("Chat Time Interval (sec)");
			container1.add(labelChatInterval);
			tfChatInterval = new TextField();
			tfChatInterval.setText( (String)prop.get("nettest.chatInterval", "5") );
			container1.add(tfChatInterval);

			labelMinMsgLen = new Label("Min MessageLength");
			container1.add(labelMinMsgLen);
			tfMinMsgLen = new TextField();
			tfMinMsgLen.setText( (String)prop.get("nettest.minMsgLen", "5") );
			container1.add(tfMinMsgLen);

			labelMaxMsgLen = new Label("Max MessageLength");
			container1.add(labelMaxMsgLen);
			tfMaxMsgLen = new TextField();
			tfMaxMsgLen.setText( (String)prop.get("nettest.maxMsgLen", "20") );
			container1.add(tfMaxMsgLen);

			label = new Label("Lounge ID");
			container1.add(label);
			tfLoungeid = new TextField();
			tfLoungeid.setText( (String)prop.get("nettest.loungeid", "0") );
			container1.add(tfLoungeid);

			label = new Label("BaseUserID");
			container1.add(label);
			tfBaseUserID = new TextField();
			tfBaseUserID.setText( (String)prop.get("nettest.baseUserID", "test") );
			container1.add(tfBaseUserID);

			dummyLabel = new Label();
			container1.add(dummyLabel);
			dummyLabel = new Label();
			container1.add(dummyLabel);

			// 起動中のログインクライアント数
			labelLoginedNum = new Label("Number of Logined Clients ... 0");
			container1.add(labelLoginedNum);

			add(container1, BorderLayout.NORTH);

			//出力部
			output = new TextArea("",0,0,TextArea.SCROLLBARS_BOTH);
			add(output, BorderLayout.CENTER);

			TextAreaStream tas = new TextAreaStream();
			ps = new PrintStream(tas, true);

			//ボタン部
			Container container2 = new Container();
			container2.setLayout(new BoxLayout(container2, BoxLayout.X_AXIS));
			start = new Button("Start");
			start.addActionListener(this);
			container2.add(start);

			traffic = new Button("GetTraffic");
			traffic.addActionListener(this);
			container2.add(traffic);

			end = new Button("End");
			end.addActionListener(this);
			// End stays disabled until Start has launched clients.
			end.setEnabled(false);
			container2.add(end);

			add(container2, BorderLayout.SOUTH);

			addWindowListener(this);
		}

		public void windowOpened(WindowEvent e) {}
		/**
		 * Closing the window ends the JVM immediately, without logging out any clients.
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

		/**
		 * Only enables or disables controls; when a box is unchecked, actionPerformed sends "0" in
		 * place of whatever the disabled fields hold.
		 */
		public void itemStateChanged(ItemEvent e){
			Object src = e.getSource();
			if (src == checkMove) {
				if( checkMove.getState() ){
					labelMoveInterval.setEnabled(true);
					tfMoveInterval.setEnabled(true);
				}else{
					labelMoveInterval.setEnabled(false);
					tfMoveInterval.setEnabled(false);
				}
			}
			else if (src == checkChat) {
				if( checkChat.getState() ){
					labelChatInterval.setEnabled(true);
					labelMinMsgLen.setEnabled(true);
					labelMaxMsgLen.setEnabled(true);
					tfChatInterval.setEnabled(true);
					tfMinMsgLen.setEnabled(true);
					tfMaxMsgLen.setEnabled(true);
				}else{
					labelChatInterval.setEnabled(false);
					labelMinMsgLen.setEnabled(false);
					labelMaxMsgLen.setEnabled(false);
					tfChatInterval.setEnabled(false);
					tfMinMsgLen.setEnabled(false);
					tfMaxMsgLen.setEnabled(false);
				}
			}
		}

		/**
		 * Every branch runs on the AWT event thread, so the window cannot repaint during the sleep
		 * in logout.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();

			if (src == start) {
				// Fields are saved before validation, so even invalid input is stored.
				saveParam();
				String[] args = new String[10];
				args[0] = tfIP.getText();
				args[1] = tfChID.getText();
				args[2] = tfClientNum.getText();
				args[3] = tfLoginInterval.getText();
				if( checkMove.getState() ){
					args[4] = tfMoveInterval.getText();
				}else{
					args[4] = "0";
				}
				if( checkChat.getState() ){
					args[5] = tfChatInterval.getText();
					args[6] = tfMinMsgLen.getText();
					args[7] = tfMaxMsgLen.getText();
				}else{
					args[5] = "0";
					args[6] = "0";
					args[7] = "0";
				}
				args[8] = tfLoungeid.getText();
				args[9] = tfBaseUserID.getText();

				try
				{
					test.setArgs(args);
				}
				catch(Exception ex) {
					// On a parameter error, Start stays enabled and no client is launched.
					ps.println("Parameter Err ...");
					return;
				}

				start.setEnabled(false);
				ps.println("Start ...");
				test.loginedClientNum = 0;
				UpdateState();

				test.login(args);

				end.setEnabled(true);

			}
			else if (src == end) {
				end.setEnabled(false);

				// Statistics are gathered before logout, so they cover the traffic up to the
				// moment End was pressed.
				test.calcAmpedEventLog();
				test.logout();
				test.outputAmpedEventLog(ps);

				start.setEnabled(true);
			}
			else if (src == traffic) {
				test.calcAmpedEventLog();
				test.outputAmpedEventLog(ps);
			}

		}

		/**
		 * Also called from client threads through IncLoginedClientNum and DecLoginedClientNum.
		 */
		void UpdateState()
		{
			labelLoginedNum.setText("Number of Logined Clients ... "+test.loginedClientNum );
		}

		/**
		 * Called both from client threads and from the event thread.
		 */
		void outputText(String text)
		{
			ps.println(text);
		}

		// 入力パラメータを保存
		void saveParam()
		{
			// The raw text is stored even from disabled fields, so unchecked move and chat values
			// carry over to the next run.
			prop.put("nettest.serverIP", tfIP.getText());
			prop.put("nettest.channelID", tfChID.getText());
			prop.put("nettest.clientNum", tfClientNum.getText());
			prop.put("nettest.loginInterval", tfLoginInterval.getText());
			prop.put("nettest.moveInterval", tfMoveInterval.getText());
			prop.put("nettest.chatInterval", tfChatInterval.getText());
			prop.put("nettest.minMsgLen", tfMinMsgLen.getText());
			prop.put("nettest.maxMsgLen", tfMaxMsgLen.getText());
			prop.put("nettest.loungeid", tfLoungeid.getText());
			prop.put("nettest.baseUserID", tfBaseUserID.getText());
			prop.save();
		}

		class TextAreaStream extends java.io.ByteArrayOutputStream
		{
			/**
			 * Everything written so far is kept, so each flush replaces the whole area with it and
			 * moves the caret to the end.
			 */
			public void flush() throws java.io.IOException
			{
				super.flush();
				// The bytes are decoded with the platform default charset.
				String s = new String( toByteArray() );
				output.setText(s);
				output.select(s.length(), s.length());
			}

		}
	}

}
