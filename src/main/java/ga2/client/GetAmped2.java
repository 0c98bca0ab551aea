package ga2.client;
import ga2.client.ui.AmpedRootPanel;
import ga2.data.EntranceInfo;
import ga2.data.GuildData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChannelList;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomList;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.ganl.DebugClientTracker;
import ga2.laf.amped2.AmpedHelpFactory;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JOptionPane;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.data.ScriptModelData;
import raldelin.gfx.PixelFormat;
import raldelin.gfx.StaticModel;
import raldelin.ksg.tracker.KSGTracker;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.scp.CPValue;
import raldelin.scp.KScript;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;
import raldelin.util.SoundManager;
import raldelin.util.ThreadPool;

public class GetAmped2 {

	private GameGuardInterface ggInterface;

	protected static GetAmped2 ga2_2;
	/**
	 * デバッグ用ユーザーデータ.
	 */
	public static UserData testuserdata;

	public static int screensize = 0;
	
	public static int screenw = 800;
	public static int screenh = 600;
	
	public static int bindport = 11111;

	/**
	 * 接続先エントランスID.
	 */
	public int entranceid;

	/**
	 * エントランス情報.
	 */
	public EntranceInfo entrance;

	/**
	 * エントランスIPアドレス.
	 */
	public volatile String[] entranceip = null;

	/**
	 * メンテナンス情報.
	 */
	public Object mainteinfo;
	/**
	 * ゲーム内報酬情報.
	 */
	public Object gamereward;
	/**
	 * STUNサーバーIPアドレス文字列.
	 */
	public String stunserveraddr;

	/**
	 * STUNサーバーUDPポート番号.
	 */
	public int stunserverport;

	//--------------------------------------------------
	// UI

	/**
	 * コンソール.
	 */
	Console cons;
	/**
	 * KWTマネージャー.
	 */
	KWTManager kwt;

	/**
	 * ルートパネル.
	 */
	AmpedRootPanel root;

	/**
	 * ステージコネクター.
	 */
	protected StageConnector stagecon;

	/**
	 * リモートステージコネクター.
	 */
	protected StageConnector.Remote orgstagecon;
	
	/**
	 * モーダルコンテナ.
	 */
	Container modalcnt;


	/**
	 * 接続しているコネクション.
	 */
	protected volatile TCPConnection con;
	/**
	 * 接続しているターミナル.
	 */
	protected volatile Terminal term;
	private int conid = -1;
	public int getConnectID() {
		return conid;
	}

	/**
	 * チャンネルロック.
	 */
	protected final Object chlock = new Object();

	/**
	 * 参加オブザーバーID.
	 */
	protected volatile int entryid;

	/**
	 *有効な処理. 
	 */
	public int process;

	public static boolean enableProcess(int no) {
		return RaldelinUtil.f(getAmped2().process, no);
	}

	/**
	 * チャンネル情報.
	 */
	protected volatile ChannelInfo chinfo;

	/**
	 * ユーザー接続状態.
	 */
	protected volatile int constate;

	protected volatile String userid;
	protected volatile String password;
	protected volatile String realuserid;

	/**
	 *セキュリィティのためのパスワードのSALT値. 
	 */
	protected String pwsalt = Integer.toString((int)System.currentTimeMillis() & 0xffff,36);

	/**
	 * ユーザーデータロックオブジェクト.
	 */
	public final Object udlock = new Object();
	/**
	 *ユーザーデータ.
	 */
	protected UserData userdata;

	/**
	 *ギルドデータ.
	 */
	protected GuildData guilddata;

	/**
	 *ギルドメンバーデータ.
	 */
	protected GuildData.Member guildmember;

	protected boolean firstlogin;

	/**
	 * パーティ情報.
	 */
	PartyInfo myparty;

	/**
	 * フレンドリスト.
	 */
	ArrayList friends = new ArrayList();

	ArrayList blacklists = new ArrayList();
	ArrayList guilds = new ArrayList();
	

	/**
	 *ユーザーの状態. 
	 */
	protected int condition;

	/**
	 * サーバーサイドユーザー情報.
	 */
	protected UserInfo ssinfo;

	/**
	 * プレイヤーリスト.
	 */
	volatile PlayerList playerlist = new PlayerList();

	/**
	 * チャンネルリスト.
	 */
	protected volatile ChannelList chlist = new ChannelList();

	/**
	 * ゲームルームリスト.
	 */
	volatile GameRoomList[] roomlist = { 
			new GameRoomList(),
			new GameRoomList(),
			new GameRoomList(),
			new GameRoomList()
	};

	/**
	 * チャットメッセージリスト.
	 */
	volatile ChatMessageList chatlist = new ChatMessageList();


	/**
	 * ロビーリスト.
	 */
	volatile LoungeInfo[] loungelist;

	/**
	 * チャットメッセージログ.
	 */
	public ArrayList msglog = new ArrayList();

	/**
	 * パーティリスト.
	 */
	protected PartyInfo[] partylist;

//	******************************************************************
	// キャッシュ

	Inttable uicache = new Inttable();
	Inttable checkedeid = new Inttable();
	Inttable gdcache = new Inttable();
	Inttable gicache = new Inttable();
	Inttable dueldatacache = new Inttable();
	Inttable userreccache = new Inttable();
	Inttable iteminfocache = new Inttable();

//	******************************************************************
	// リスト更新リクエスト
	
	int listmask = 0;

	int pintv = 6;

	int cintv = 2;
	
	int rintv = 4;

	public int listsec;

	protected final RadioPlayer radio = new RadioPlayer();
	protected final BonusBoard bonus = new BonusBoard();

	/**
	 * デモバージョン.
	 */
	public boolean demo;

	boolean skintest;
	
	public boolean maintenance = false;
	public boolean firstcharamake = true;
	boolean kxrres;
	boolean kxrgs;
	boolean admincommand;
	
	public boolean isStreaming = false;

	protected MailCache mailcache;
	
	boolean newmessage;

	protected RankingCache rankingcache;
	protected int weekid = -1;
	
	protected boolean disable_version = false;

	protected int pkgversion = -1;

	private static final int maxsize_send = 1024*1024;
	
	ConnectionEngine conengine;
	ConnectionEngine tcpconengine;
	ConnectionEngine lanconengine;
	protected ThreadPool pool;
	
	ChatLogWriter chatlogWriter;

	/**
	 * プリセットされたユーザーID.
	 */
	public String preset_uid;
	/**
	 * プリセットされたユーザーパスワード.
	 */
	public String preset_passwd;
	/**
	 *可能であれば自動ログインする. 
	 */
	public boolean autologin;

	protected boolean setclientlog;
	public boolean save_clientlog;
	protected byte[] clientlog;

	/**
	 *ルームに本当に入る条件が整っているかの判定フラグ.
	 */
	public int 	isDuelEntry=-1;

	public boolean	anotherChannelJump;		//  チャンネルイベントで他チャンネルへイベントチェック済
	public boolean 	channelEventChecked;	//	チャンネルイベントチェック済み

	public boolean isshowfcmcaution;

	/**
	 * ビンゴ報酬.
	 */
	public UserItems.Item bingoreward;

	/**
	 *メインメニューのイベントカレンダー.
	 */
	CalendarInfo calendarinfo = new CalendarInfo();

	/**
	 * LANテクノロジーを利用した同一マシンでのチャンネル情報のリスト.
	 */
	public ArrayList lanchinfo = new ArrayList();

	/**
	 * LANテクノロジーを利用したNGチャンネル情報のリスト.
	 */
	public ArrayList nglanchinfo = new ArrayList();

	/**
	 * LANテクノロジーで使う接続したNPCの名前.
	 */
	public Inttable lannpcdefname = null;

	private boolean islanplay;

	boolean ismatchroom = false;

	public boolean checktimezone = false;

	public boolean isTourMoveroom;
	public boolean isTeamtourMoveroom;

	public boolean isAutomatchMovelobby;

	public long logintime = 0;

	public boolean gg_enable;

	public int preversion= -1;

	File kdjcache = null;
	FileWriter kdjcachefw = null;
	File logcache = null;
	FileWriter logcachefw = null;
	BufferedWriter logcachebw = null;
	PrintWriter logcachepw = null;

		PrintStream orgout;
		PrintStream orgerr;
	
	private int openMemTimer;
	public static final boolean encryption_password = true;

	public static GetAmped2 getAmped2() {
		return ga2_2;
	}
	
	public AmpedRootPanel getRootPanel() {
		return root;
	}
	
	public KWTManager getKWTManager() {
		return kwt;
	}

	public StageConnector getStageConnector() {
		return stagecon;
	}

	public int getPackageVersion() {
		return pkgversion;
	}
	public ConnectionEngine getConnectionEngine() {
		return conengine;
	}
	public ConnectionEngine getLanConnectionEngine() {
		return lanconengine;
	}

	public static void main(String[] args) {
		Console.getConsole();
		boolean issdoa = false;
		try {
			SDOAClient.openGPK();
			issdoa = true;
		} catch(Throwable t) {
			System.out.println("no GPK : "+t);
		}
		try {
			Class mbeanKlass = Class.forName("javax.management.MBeanServerPermission");
			Class manageKlass = Class.forName("java.lang.management.ManagementPermission");
			// Installs a security manager that ends the process with status 1 on any
			// MBeanServerPermission or ManagementPermission check. Every other check returns
			// without throwing, so all other permissions are granted. If either class cannot be
			// loaded, the catch leaves no manager installed.
			System.setSecurityManager(new SecurityManager() {	public void checkPermission(Permission p)
			{
				if(p!=null) {
					if(p.getClass()==mbeanKlass || p.getClass()==manageKlass) {
						System.exit(1);
					}
				}
			}
			});
		}catch(Throwable e) {}
		try {
			ServerSocket duplock = null;
			if(!args[0].equals("-developer")) {
				// Binding bindport acts as a single-instance lock: a second client's bind throws,
				// and the outer catch exits with status 1. "-developer" skips the lock so several
				// instances can run.
				duplock = new ServerSocket(bindport);
			}
			System.out.println((duplock!=null ? "bind port" : "not bind port"));
			// The presence of doc/start.txt marks a broken install. The user is told to reinstall,
			// and the process exits with status 0 before anything else starts.
			File errfile = new File("doc/start.txt");
			if(errfile.exists()) {
				JOptionPane.showMessageDialog(null,
						"不具合の存在するパッケージです。大変お手数ですが、もう一度最新のインストーラーをダウンロードし、再インストールしていただけますようお願いいたします。",
						"Launcher Error",
						JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			// The SDO directories are created only when openGPK succeeded.
			if(issdoa) {
				makeDirectory(new String[]{"SDO/sdologin/config","SDO/sdologin/logs","SDO/sdologin/gplus","SDO/sdologin/setup","SDO/sdologin/skin"});
			}
			moveFiles();
			ScriptModelData.ignorecompressedsource = true;
			CPValue.usestaticconsts = true;
			GetAmped2 app = new GetAmped2();
			ga2_2 = app;
			app.appmain(Console.getConsole(),args);
		} catch(Throwable t) {
			t.printStackTrace();
			System.err.println("GetAmped2 shotdown....");
			System.exit(1);
		}
	}
	
	static void makeDirectory(String[] s) {
		for(int i=0;i<s.length;i++) {
			File dir = new File(s[i]);
			if(!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	// bin内の「@add@」で始まるファイルを、'^'を'/'に置き換えたパスへ移動する
	static void moveFiles() {
		File[] list = new File("bin").listFiles();
		for(int l=0;l<list.length;l++) {
			File f = list[l];
			// For example, "@add@lib^x.jar" moves to "lib/x.jar". An existing target is first
			// renamed to ".old". That backup is deleted only if the move succeeds; otherwise it
			// stays beside the missing target.
			if(f.getName().startsWith("@add@")) {
				String n = f.getName().substring(5).replace('^','/');
				File newpath = new File(n);
				if(newpath.exists()) {
					File oldfile = new File(newpath.getPath()+".old");
					newpath.renameTo(oldfile);
					boolean b = f.renameTo(newpath);
					if(b) {
						oldfile.delete();
					}
				} else {
					f.renameTo(newpath);
				}
				System.out.println("File "+f.getName()+" moved to : "+n);
			}
		}
	}

	void appmain(Console c,String[] args) {
		cons = c;

		arguments(args);

		cons.scanControllers();
		System.out.println("CONTROLLERS : "+cons.getNumControllers());
		for(int l=0;l<cons.getNumControllers();l++) {
			System.out.println(l+" : "+cons.getController(l));
		}

		// KWT
		initKWT(kxrres,kxrgs);
		initClientSetting();
		clientCacheClear();
		initLAF();

		initScreen();

		initGameGuard();

		testuserdata = UserData.getEmpty();
		try {
			pkgversion = disable_version ? -1 : PackageManager.getVersion();
		} catch(IOException e) {	e.printStackTrace();	}

		if(GameSetting.getSetting().sdoa) {
			String verstr;
			if(pkgversion==-1) {
				verstr = "-.-";
			} else {
				// pkgversion holds the major number in the upper 16 bits and the minor in the
				// lower 16. For example, 0x00020005 gives "2.5". The unsigned shift keeps a set
				// top bit from turning the major negative.
				verstr = (pkgversion>>>16)+"."+(pkgversion&0xffff);
			}
			// Uses the "-host" address if given, otherwise the first configured address. The async
			// lookup below has not run yet here.
			SDOAClient.open(entranceip!=null ? entranceip[0] : GameSetting.getSetting().entrance[entranceid].entranceip[0],verstr);
		}
		pool = new ThreadPool("GA2Client",1);

		entrance = GameSetting.getSetting().entrance[entranceid];
		// Values from "-stunaddr" and "-stunport" take precedence over the entrance defaults.
		if(stunserveraddr==null) {
			stunserveraddr = entrance.stunserveraddr;
		}
		if(stunserverport==0) {
			stunserverport = entrance.stunserverport;
		}

		// Developer runs never receive entrance maintenance info.
		if(!args[0].equals("-developer")) {
			mainteinfo = entrance.mainteinfo;
		}

		// Tracking runs for developers and whenever the package version could not be determined.
		if(args[0].equals("-developer")|| pkgversion==-1) {
			DebugClientTracker.startTracking();
		}

		// With no "-host", addresses are resolved on the pool thread. entranceip is volatile so
		// other threads see the result, and a failure falls back to "localhost".
		if(entranceip==null) {
			pool.start(new Runnable() {
				public void run() {
					try {
						entranceip = entrance.getEntranceIPList();
					} catch(Exception ex) {
						ex.printStackTrace();
						entranceip = new String[]{"localhost"};
					}
					// The STUN address falls back to the first entrance IP only when neither
					// "-stunaddr" nor the entrance setting gave one.
					if(stunserveraddr==null) {
						stunserveraddr = entranceip[0];
					}
				}
			});
		}
		SoundManager.init();

		conengine = new ConnectionEngine("GA2");
		tcpconengine = new ConnectionEngine("GA2.TCP");
		lanconengine = new ConnectionEngine("GA2.LAN");

		kwt = new KWTManager();

		if(Console.isMac()) {
			int[] size = new int[2];
			cons.getScreenSize(size);
			kwt.setCanvasSize(size[0],size[1]);
		}

		KWTManager.addHelpFactory(new AmpedHelpFactory());

		root = new AmpedRootPanel();
		kwt.setRootContainer(root);

		ShutterManager.getManager().setKWTManager(kwt);

		// Demo and skin-test runs get no quit handler.
		if(!demo && !skintest) {
			kwt.addApplicationListener(new ApplicationQuitHandler());
		}
		KWTManager.getEventQueue().addEventMonitor(new GA2EventMonitor(this));

		SkinManager.getManager().setGetAmped2(this);

		ggInterface.setHWND();

		startUp();
		// appmain never returns; the client runs process() until the process exits.
		for(;;) {
			process();
		}
	}
	
	

	protected void arguments(String[] args) {
		String[] s = ArgumentFilter.sieving(args);
		for(int l=0;l<s.length;l++) {
			if(s[l].equals("-ksg")) {
				// start KSG Client
				try {
					System.out.println("START KSG");
					// KSGTracker gets the whole filtered argument list. The process then exits
					// with status 0 whether or not it threw.
					KSGTracker.main(s);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				System.exit(0);
			} else if(s[l].equals("-demo")) {
				demo = true;
			} else if(s[l].equals("-skin")) {
				skintest = true;
			} else if(s[l].equals("-host")) {
				entranceip = new String[]{s[++l]};
				System.out.println("ENTRANCE IP = "+entranceip[0]);
			} else if(s[l].equals("-kxrres")) {
				kxrres = true;
			} else if(s[l].equals("-kxrgs")) {
				kxrgs = true;
			} else if(s[l].equals("-lang")) {
				GameSetting.setDefaultLanguage(s[l+1]);
			} else if(s[l].equals("-id")) {
				preset_uid = s[++l];
			} else if(s[l].equals("-password")) {
				preset_passwd = s[++l];
			} else if(s[l].equals("-clientlog")) {
				setclientlog = true;
			} else if(s[l].equals("-entrance")) {
				entranceid = Integer.parseInt(s[++l]);
			} else if(s[l].equals("-cookie")) {
				// Cookie login: the cookie value becomes pwsalt, and uid and password are both the
				// literal "cookie" with autologin on.
				pwsalt = s[++l];
				preset_uid = "cookie";
				preset_passwd = "cookie";
				autologin = true;
			} else if(s[l].equals("-under12")) {
				ScriptModelData.changemodel = true;
			} else if(s[l].equals("-disver")) {
				disable_version = true;
			} else if(s[l].equals("-stunaddr")) {
				stunserveraddr = s[++l];
			} else if(s[l].equals("-stunport")) {
				stunserverport = Integer.parseInt(s[++l]);
			}	else if(s[l].equals("-maintenance")) {
				maintenance = true;
			} else if(s[l].equals("-gameguard")) {
				gg_enable = true;
			} else if(s[l].equals("-preversion")) {
				preversion= Integer.parseInt(s[++l]);
				System.out.println("PREVERSION = "+preversion);
			} else if(s[l].equals("-ps4control")) {
				KWTManager.PS4_CONTROL = true;
			} else if(s[l].equals("-ga2control")) {
				// "-ga2control" implies PS4_CONTROL as well.
				KWTManager.PS4_CONTROL = true;
				KWTManager.GA2_CONTROL = true;
			} else if(s[l].equals("-admin")) {
				// Consumes the next argument; admin commands are enabled only when it is
				// "command".
				if("command".equals(s[++l]))  admincommand = true;
			} else if(s[l].equals("-streaming")) {
				isStreaming = true;               /// 配信モードを有効にする
			}
		}
		// Script logging stays on only in demo mode.
		if(!demo) {
			KScript.writelog = false;
		}
	}

	void setupClientLog() {
		if(!setclientlog) return;
		int maxsize = 1024*1024;
		File f = new File("bin/cache/logcache");
		DataInputStream dis = null;
		BufferedReader br = null;

		try {
			int size;
			if(f.exists() && (size=(int)f.length())>0) {
				dis = new DataInputStream(new FileInputStream(f));
				br = new BufferedReader(new InputStreamReader(dis));
				String text;
				boolean save = false;
				// 前回のログに例外が含まれていれば末尾を送信用に保持する
				while((text=br.readLine())!=null) {
					int index = text.indexOf("Exception");
					if(index<0) continue;
					save = true;
					break;
				}

				// The previous log is kept for sending only if some line contains "Exception".
				// Otherwise clientlog stays null.
				if(save) {
					dis.close();
					dis = new DataInputStream(new FileInputStream(f));
					// Keeps only the last maxsize bytes. For a 1.5 MiB log, skip is 512 KiB and 1
					// MiB is read. skipBytes may skip less, so size is reduced by the amount
					// actually skipped and then capped at maxsize.
					int skip = size-maxsize;
					if(skip>0) {
						skip = dis.skipBytes(skip);
						size -= skip;
						size = Math.min(size,maxsize);
					}
					clientlog = new byte[size];
					dis.readFully(clientlog);
				}
			}

		} catch(Exception ex) {
			System.err.println("clientlog reading error : "+ex);
			clientlog = null;
		} finally {
			try {
				if(br != null)	br.close();
				if(dis != null)	dis.close();
				// The old log is deleted whether or not reading succeeded. The same path is then
				// reopened below as the new log.
				f.delete();
			} catch(Exception ex) {	ex.printStackTrace();	}
		}

		try {
				orgout = System.out;
				orgerr = System.err;
				// From here on, stdout and stderr both go to the log file with autoflush on. The
				// original streams are kept in orgout and orgerr.
				PrintStream ps = new PrintStream(new FileOutputStream(f),true);
				System.setOut(ps);
				System.setErr(ps);
				Calendar cal = ServerTime.getCalendarInstance();
				System.out.println(String.format(("-- ClientLog start [%tm/%td %tH:%tM:%tS] -- "),cal,cal,cal,cal,cal));
		} catch(Exception ex) {
			System.err.println("clientlog startup error : "+ex);
		}
	}

	void initScreen() {
		changeFullScreen(ClientSetting.getSetting().disp.mode==1,null);

		cons.disableEvents(new int[]{
			503,
			501,
			502,
			504,
		});
	}

	private static PixelFormat getDefaultPixelFormat(Console c) {
		PixelFormat[] pixelFormats = c.getPixelFormatList();
		if(pixelFormats.length==0) {
			return null;
		}
		
		int pix = c.getDisplayMode().colordepth;
		
		// スコアを見て対応するピクセルフォーマットを決定する
		int index = 0;
		int maxPoint = 0;
		// Formats without a depth buffer score 0 and are never chosen while any format has one.
		// One with depth, matching pixel bits, 8+ stencil and no alpha scores 180; the lowest
		// score with depth is 50. If every format scores 0, index 0 is returned.
		for(int i = 0; i < pixelFormats.length; i++) {
			int point = 0;
			if(pixelFormats[i].getDepthBits() > 0) {
				point = 100;
				// 現状の色深度と一致すればポイントを追加する
				if(pixelFormats[i].getPixelBits() == pix) {
					point += 80;
				}
				// ステンシルが8ビット未満なら減点
				if(pixelFormats[i].getStencilBits() < 8) {
					point -= 30;
				}
				// アルファを持つフォーマットは減点
				if(pixelFormats[i].getAlphaBits() > 0) {
					point -= 20;
				}
			}
			// The strict comparison keeps the earliest format among equal scores.
			if(point > maxPoint) {
				maxPoint = point;
				index = i;
			}
		}
		return pixelFormats[index];
	}

	public static void initClientSetting() {

		//初期設定
		File current = new File("bin/cache"); 
		if(!current.isDirectory()) current.mkdir();

		ClientSetting cs = ClientSetting.load("bin/cache/clientsetting");
		localizeClientSetting(cs);
		ClientSetting.setSetting(cs);

		Console cons = Console.getConsole();
		AudioManager audio = cons.getAudioManager();
		// sevol is a percentage scaled to 0..1, so 80 becomes 0.8.
		audio.setParamf(1000,cs.audio.sevol*0.01f);

		StaticModel.noedge = cs.disp.noedge;

		// reso indexes LookAndFeel.sizedim below. Without widescreen it is capped at 1, which also
		// overrides a larger value loaded from file.
		if(!GameSetting.getSetting().usewidescreen && 1<cs.disp.reso) {
			cs.disp.reso = 1;
		}
		screensize = cs.disp.reso;
		screenw = (int)LookAndFeel.sizedim[screensize].x;
		screenh = (int)LookAndFeel.sizedim[screensize].y;
	}
	

	private static void localizeClientSetting(ClientSetting cs) {
		// Defaults are applied only to a setting that was not loaded from file, so user choices
		// are never overwritten.
		if (cs == null || cs.loaded) return;
		
		GameSetting set = GameSetting.getSetting();
		// 韓国
		if (set.isLanguage("kr")) {
			cs.ctr.guardmode = 1;
			cs.disp.clickskipmode = true;
			cs.audio.bgmvol = 60;
			cs.disp.help = false;
		// 欧米
		} else if (set.isLanguage("us")
		|| 	set.isLanguage("eu")
		||	set.isLanguage("fr")) {
			cs.disp.mode = 1;
			cs.disp.reso = 1;
			cs.disp.dynamiccamera = false;
		}
		// 日本・韓国
		if (set.isLanguage("ja") || set.isLanguage("kr")) {
			cs.disp.reso = 1;
		// インドネシア
		} else if(set.isLanguage("id")) {
			cs.disp.mode = 1;
			if(set.usewidescreen) {
				cs.disp.reso = 2;
			}
		}
	}

	public static void clientCacheClear() {
		// preversion is set by arguments(), so this must run after arguments(). appmain calls it
		// after initClientSetting.
		int pver = getAmped2().preversion;
		// キャッシュクリア対象の更新時のみ実行
		if(pver != -1) {
			if(GameSetting.getSetting().isCacheClearUpdate(pver)) {
				ClientSetting.getSetting().refreshMap();
				// キャッシュフォルダ削除
				System.out.println("cache dir clear...");
				File cdir = new File("bin/cache");
				if(cdir.exists() && cdir.isDirectory()) {
					File[] cf = cdir.listFiles();
					for(int l=0; l<cf.length; l++) {
						// clientsetting and logcache survive the clear. Only direct entries are
						// deleted, and File.delete fails on a non-empty directory, so such
						// directories remain.
						if(!cf[l].getName().equals("clientsetting") && !cf[l].getName().equals("logcache")) {
							if(cf[l].delete()) {
								System.out.println("delete : " + cf[l].getName());
							}
						}
					}
				}
				System.out.println("end");
				// スキンフォルダ削除
				System.out.println("skin dir clear...");
				cdir = new File("bin/skin");
				if(cdir.exists() && cdir.isDirectory()) {
					File[] cf = cdir.listFiles();
					for(int l=0; l<cf.length; l++) {
						if(cf[l].delete()) {
							System.out.println("delete : " + cf[l].getName());
						}
					}
				}
				System.out.println("end");
			}
		}
	}


}
