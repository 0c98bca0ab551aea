/*
 * Runs the game client as one process. main does the startup checks, builds the single instance
 * kept in ga2_2 and hands over to appmain, which loads settings, opens the display, creates the
 * network engines and then calls process forever; each call advances the stage connector, runs the
 * UI manager and polls channel lists. login opens a TCP terminal to a channel server and sets
 * constate to 1, enterChannel loads user data, friends and lounges and sets it to 2, and logout or
 * errorLogout return it to 0, with chlock guarding these changes. Server data arrives through
 * blocking command calls or one-way handlers that feed processChannelEvent, updateUserData and the
 * id-keyed caches. Stage moves go through exitGameRoom and _connect, which swap stagecon (and
 * orgstagecon for nested local or viewer stages) under KWTManager.PAINT_LOCK, while handlers such
 * as friendInvited, tradeStart and partyMemberJoined turn their arguments into accept menus, chat
 * messages or stage changes.
 */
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
import ga2.client.ui.CompanyLogoScene;
import ga2.client.ui.SkinEditScene;
import ga2.client.ui.TitleScene;
import ga2.data.AccessoryData;
import ga2.data.AmpedExternalizer;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.WeaponData;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.AmpedScene;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.FluidSetting;
import raldelin.app.DisplayMode;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.io.Externalizer;
import raldelin.io.KxrFile;
import raldelin.io.KxrResource;
import raldelin.io.Resource;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.ResourceManager;
import ga2.client.ui.CharaMakingPanel;
import ga2.client.ui.LoginProgressDialog;
import ga2.client.ui.RegistProgressDialog;
import ga2.client.ui.SDOARealNameCheckWindow;
import ga2.data.GuildBattleSetting;
import ga2.data.NPCInfo;
import ga2.data.PlayTimeLimit;
import ga2.laf.amped2.AmpedDialog;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.UnresolvedAddressException;
import ga2.data.GuildInfo;
import ga2.data.UserChallenge;
import ga2.data.UserDuelData;
import ga2.data.UserGuardianData;
import ga2.data.UserQuest;
import ga2.data.UserRank;
import ga2.data.UserRecords;
import ga2.data.UserRelations;
import ga2.data.UserShortcuts;
import ga2.data.UserTalkFlags;
import ga2.data.net.TalkResult;
import ga2.data.net.UseItemInfo;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.StagePanel;
import java.util.Arrays;
import java.util.Formatter;
import ga2.client.ui.GuardianListPanel;
import ga2.client.ui.TopPanel;
import ga2.client.ui.TournamentListPanel;
import ga2.data.ChatFilter;
import ga2.data.MailMessage;
import ga2.data.net.ChannelEvent;
import ga2.data.net.ChatMessage;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.NewPracticeStagePanel;
import ga2.stage.ui.PracticeStagePanel;
import java.util.Hashtable;
import raldelin.util.Clock;
import ga2.client.ui.AcceptMenuPanel;
import ga2.client.ui.AutoMatchInfoWindow;
import ga2.client.ui.DuelBattlePanel;
import ga2.client.ui.TradeWindow;
import ga2.client.ui.WorldMapScene;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.RotenChatLog;
import raldelin.kwt.Component;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.TimerEvent;
import ga2.data.WorldMapData;
import ga2.data.net.BonusInfo;
import ga2.data.net.NoticeGachaInfo;
import ga2.data.net.RadioInfo;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.data.MyRoomData;
import ga2.data.MyRoomTutorialData;
import ga2.data.PlaybackRecord;
import ga2.data.UserNavigation;
import ga2.stage.ArcadeScene;
import ga2.stage.StageServer;
import ga2.client.ui.AutoMatchEntryDialog;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.RoomEnterPopup;
import ga2.stage.event.MatchingEvent;
import ga2.stage.task.InvokedEpisodeTask;
import ga2.stage.ui.MatchingRoomStagePanel;
import java.security.Key;
import raldelin.geom.Vector2D;
import raldelin.kwt.Window;
import ga2.client.ui.DogfightMakeDialog;
import ga2.client.ui.EpisodeList;
import ga2.client.ui.TournamentMakeDialog;
import ga2.data.GachaLineupData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopLineupData;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.PenaltyDialog;

public class GetAmped2 {

	/**
	 * Starts as a GameGuardImplForDisable. initGameGuard replaces it during appmain, choosing
	 * GameGuardImpl only when the game setting or the -gameguard argument enables it and the
	 * client is not in demo mode, and then calls init on it. The login, logout, check and close
	 * delegates at the end of the class all forward to whichever object it holds at the time.
	 */
	private GameGuardInterface ggInterface = new GameGuardImplForDisable();

	/**
	 * The one client instance. main assigns it just before appmain runs, and getAmped2 returns it.
	 * Static helpers such as clientCacheClear and enableProcess, the inner handlers and many
	 * instance methods reach the client through it, so it must be set before any of them run.
	 * Until main assigns it, it is null.
	 */
	protected static GetAmped2 ga2_2 = null;
	/**
	 * デバッグ用ユーザーデータ.
	 */
	public static UserData testuserdata = null;

	/**
	 * Index into LookAndFeel.sizedim. initClientSetting copies it from the saved resolution,
	 * clamped to 1 when wide screens are not supported, and initLAF passes it to the look and
	 * feel.
	 */
	public static int screensize = 0;
	
	/**
	 * Pixel size of the display or window. initClientSetting replaces the 800 by 600 defaults with
	 * the sizedim entry for screensize, and changeFullScreen, connectArcade and connectEvent size
	 * their surfaces from these values.
	 */
	public static int screenw = 800;
	public static int screenh = 600;
	
	/**
	 * main opens a ServerSocket on this port unless the first argument is -developer. When another
	 * process already holds the port, the constructor throws, and main's catch prints the trace
	 * and exits with status 1.
	 */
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
	// 最新のIPリストを保持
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

	// network
	/**
	 * ステージコネクター.
	 */
	//現在のステージコネクタ
	// current stage
	protected StageConnector stagecon;

	/**
	 * リモートステージコネクター.
	 */
	// used by invoked task
	// master remote
	protected StageConnector.Remote orgstagecon;
	
	/**
	 * モーダルコンテナ.
	 */
	//表示中のモーダルウィンドウ
	Container modalcnt;


	/**
	 * 接続しているコネクション.
	 */
	protected volatile TCPConnection con;
	/**
	 * 接続しているターミナル.
	 */
	protected volatile Terminal term;
	/**
	 * Connection id taken from element 0 of the enter reply in enterChannel. It stays -1 until the
	 * first channel entry.
	 */
	private int conid = -1;
	public int getConnectID() {
		return conid;
	}

	// chat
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

	/**
	 * Passes the process value to RaldelinUtil.f together with no and returns its answer. The
	 * value comes from login reply element 4 or is rebuilt by a "process" notice. The call goes
	 * through getAmped2, so it needs the instance created by main.
	 */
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
	/**
	 * 0 means no connection, 1 means logged in but outside a channel, 2 means inside a channel;
	 * transitions are made under chlock.
	 */
	//0:通信御断 1:指定待ち 2:チャネル参加中
	protected volatile int constate;

	/**
	 * Set by setUserID and lowercased when the language is vn. It is sent as the first login
	 * argument and escaped by encode for the salt URL. login and _enterAnotherChannel refuse to
	 * run while it or password is null.
	 */
	protected volatile String userid;
	/**
	 * Kept as typed; _getpwmd5 turns it into the value that is actually sent. The single character
	 * "?" makes _getpwmd5 use preset_passwd instead when one was given on the command line.
	 */
	protected volatile String password;
	/**
	 * Starts as userid at each login and is replaced by login reply element 1. enterArg sends it,
	 * and MailCache and the background 20481 console command are keyed by it.
	 */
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
	//ユーザステータスデータ
	protected UserData userdata;

	/**
	 *ギルドデータ.
	 */
	protected GuildData guilddata;

	/**
	 *ギルドメンバーデータ.
	 */
	protected GuildData.Member guildmember;

	/**
	 * Bit 0 of the login reply flags. enter reads it through isFirstLogin to choose between
	 * character making and a normal channel entry.
	 */
	protected boolean firstlogin;

	/**
	 * パーティ情報.
	 */
	// 自分がはいっているパーティ
	PartyInfo myparty;

	/**
	 * フレンドリスト.
	 */
	//友達リストに入ってるUserInfo
	ArrayList friends = new ArrayList();

	//ブラックリストに入っているUserInfo
	ArrayList blacklists = new ArrayList();
	/**
	 * Read by getGuildMemberList and by the last search in getUserInfoByEntryID; this class only
	 * reads it.
	 */
	ArrayList guilds = new ArrayList();
	

	/**
	 *ユーザーの状態. 
	 */
	/**
	 * Nonzero makes incoming game invites and party calls be declined as not replyable.
	 */
	//user current condition. see UserInfo class
	protected int condition;

	/**
	 * サーバーサイドユーザー情報.
	 */
	protected UserInfo ssinfo;

	/**
	 * プレイヤーリスト.
	 */
	//プレイヤーリスト参照
	volatile PlayerList playerlist = new PlayerList();

	/**
	 * チャンネルリスト.
	 */
	protected volatile ChannelList chlist = new ChannelList();

	/**
	 * ゲームルームリスト.
	 */
	//ロビー
	volatile GameRoomList[] roomlist = { 
			new GameRoomList(),
			new GameRoomList(),
			new GameRoomList(),
			new GameRoomList()
	};

	/**
	 * チャットメッセージリスト.
	 */
	//チャットログ参照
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
	/**
	 * Keyed by useridhash and filled for friends and blacklisted players.
	 */
	//useridhashごとのentryid
	Inttable checkedeid = new Inttable();
	/**
	 * GuildData by guild id. It is written only through putGuildData and read by getGuildData,
	 * invokeGetGuildData and getGuildInfoList, which converts entries into GuildInfo.
	 */
	Inttable gdcache = new Inttable();
	/**
	 * GuildInfo by guild id, filled by getGuildInfoList either from converted gdcache entries or
	 * from get_guildinfos replies.
	 */
	Inttable gicache = new Inttable();
	/**
	 * UserDuelData by user id hash, filled by getDuelDataTable. Nothing in this class removes
	 * entries, so they stay for the rest of the run.
	 */
	Inttable dueldatacache = new Inttable();
	/**
	 * UserRecords by user id hash, filled by getUserRecTable in the same way as the duel cache.
	 */
	Inttable userreccache = new Inttable();
	/**
	 * For each user id hash, a Hashtable of ItemInfo objects keyed by themselves; getItemInfo
	 * fills and reads it.
	 */
	Inttable iteminfocache = new Inttable();

//	******************************************************************
	// リスト更新リクエスト
	
	int listmask = 0;

	/**
	 * Player-list poll period in seconds for checkChannelUpdate: bit 0 is due when the seconds
	 * counter divides by it. It starts at 6 and becomes 9 once a player-list poll falls due.
	 */
	int pintv = 6;

	/**
	 * Chat-list poll period in seconds. It starts at 2 and becomes 6 once a chat poll falls due.
	 */
	int cintv = 2;
	
	/**
	 * Poll period in seconds for the two room-list bits; nothing in this class changes it.
	 */
	int rintv = 4;

	/**
	 * Last value of the seconds counter (seconds modulo 1000) that checkChannelUpdate handled, so
	 * that method does its work at most once per counter value.
	 */
	public int listsec;

	/**
	 * radio and bonus are shared with the UI through their getters. exitChannel clears them, and
	 * each connect method pauses or resumes the radio and shows or hides the bonus board for the
	 * kind of stage being entered.
	 */
	protected final RadioPlayer radio = new RadioPlayer();
	protected final BonusBoard bonus = new BonusBoard();

	/**
	 * デモバージョン.
	 */
	public boolean demo;

	/**
	 * Set by -skin. startUp then opens the skin editor with test data instead of the logo scene,
	 * and appmain installs no quit handler.
	 */
	boolean skintest;
	
	public boolean maintenance = false;
	public boolean firstcharamake = true;
	/**
	 * Set by -kxrres; initKWT then loads resources from the numbered .kxr archives before the
	 * resource directory.
	 */
	boolean kxrres;
	/**
	 * Set by -kxrgs; initKWT then reads the game and fluid settings from bin/gs.kxr and bin/fs.kxr
	 * instead of the conf files.
	 */
	boolean kxrgs;
	/**
	 * Set only when -admin is followed by the word command; the word after -admin is consumed
	 * either way.
	 */
	boolean admincommand;
	
	public boolean isStreaming = false;

	/**
	 * Replaced on every successful login, after the previous one is closed, and keyed by
	 * realuserid. enterChannel calls checkNewMail on it, so it relies on login having run first.
	 */
	protected MailCache mailcache;
	
	/**
	 * Set by newMessagesReceived, which enterChannel also calls when new mail waits, and cleared
	 * by newMessagesWasRead.
	 */
	boolean newmessage;

	/**
	 * Created on first use by getRankincCache.
	 */
	protected RankingCache rankingcache;
	/**
	 * Taken from login reply element 2; -1 before the first login.
	 */
	protected int weekid = -1;
	
	/**
	 * Set by -disver; appmain then leaves pkgversion at -1 instead of asking PackageManager.
	 */
	protected boolean disable_version = false;

	/**
	 * -1 when disabled or unreadable. Otherwise the high 16 bits are the major number and the low
	 * 16 bits the minor one, as appmain formats them. It is sent in the login and enter arguments,
	 * and a value of -1 also starts debug tracking.
	 */
	protected int pkgversion = -1;

	private static final int maxsize_send = 1024*1024;
	
	//	----------------------------------------------------------------------------
	//						NETWORK Class Field Manager
	//	----------------------------------------------------------------------------
	ConnectionEngine conengine;
	/**
	 * tcpconengine serves the channel TCP connections of login, accountRegistration,
	 * lanconnecttest and channel switching. conengine serves stage connectors and room tests, and
	 * lanconengine is only handed out through its getter here.
	 */
	ConnectionEngine tcpconengine;
	ConnectionEngine lanconengine;
	/**
	 * Created in appmain with the arguments "GA2Client" and 1. It runs the entrance IP lookup, the
	 * command handlers of every Terminal made in this class, and background jobs such as the login
	 * report and the balance check.
	 */
	protected ThreadPool pool;
	
	/** チャットログライター */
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

	/**
	 * Set by -clientlog. It enables setupClientLog and, together with save_clientlog and a kept
	 * log, the send_clientlog upload during login.
	 */
	protected boolean setclientlog;
	/**
	 * Bit 2 of the login reply flags; login uploads a kept crash log only when it is set.
	 */
	public boolean save_clientlog;
	/**
	 * At most the last 1 MiB of the previous run's log, kept by setupClientLog only when that log
	 * mentioned "Exception". login uploads it once when allowed and then clears it in either case.
	 */
	protected byte[] clientlog;

	/**
	 *ルームに本当に入る条件が整っているかの判定フラグ.
	 */
	//決闘用
	public int 	isDuelEntry=-1;

	//	----------------------------------------------------------------------------
	//						GAME ROOM Class Field Manager
	//	----------------------------------------------------------------------------
	//ROOM FLAG
	public boolean	anotherChannelJump;		//  チャンネルイベントで他チャンネルへイベントチェック済
	/**
	 * Cleared by enterChannel and set by processChannelEvent after each batch. While it is false,
	 * chat messages delivered in a batch are cleared, so the chat history that arrives first after
	 * entering a channel is dropped.
	 */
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
	// for LAN
	public Inttable lannpcdefname = null;

	/**
	 * Read by showWorldMap, which returns to the title scene instead of the map during LAN play,
	 * and by errorLogout when it picks its message.
	 */
	private boolean islanplay;

	/**
	 * Set by errorLogout(Exception) from the stage panel type before the connector is cleared.
	 */
	boolean ismatchroom = false;

	//PlayTimeLimit
	public boolean checktimezone = false;

	/**
	 * isTourMoveroom and isTeamtourMoveroom are only reset in this class, by resetBattleFlag.
	 */
	public boolean isTourMoveroom;
	public boolean isTeamtourMoveroom;

	public boolean isAutomatchMovelobby;

	/**
	 * Server time in ms just after login, set only when play time limits are enabled.
	 */
	public long logintime = 0;

	/** gameguard use flag */
	public boolean gg_enable;

	/**
	 * Set by -preversion. clientCacheClear clears the caches when the game setting marks this
	 * previous version as needing it.
	 */
	public int preversion= -1;

	/**
	 * Opened lazily by writeKDJCache and writeLogCache. After a write error each is reset to null
	 * so the next call creates the file and writers again.
	 */
	File kdjcache = null;
	FileWriter kdjcachefw = null;
	File logcache = null;
	FileWriter logcachefw = null;
	BufferedWriter logcachebw = null;
	PrintWriter logcachepw = null;

		/**
		 * System.out and System.err as they were before setupClientLog pointed both at the log
		 * file.
		 */
		PrintStream orgout;
		PrintStream orgerr;
	
	/**
	 * Counts the openMem calls that get past the lounge check; its value modulo 3 decides which
	 * cleanup tier may run on that call.
	 */
	private int openMemTimer;
	public static final boolean encryption_password = true;

	/**
	 * Returns the instance set by main, or null before main assigns it.
	 */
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
			// issdoa becomes true only when openGPK returns normally. Any Throwable, including a
			// missing class or native library, is printed and startup goes on without it.
			SDOAClient.openGPK();
			issdoa = true;
		} catch(Throwable t) {
			System.out.println("no GPK : "+t);
		}
		// The installed manager allows every check, because its override never throws, except that
		// a check for exactly MBeanServerPermission or ManagementPermission ends the process with
		// status 1. Classes are compared by identity, so subclasses do not match. If either class
		// is missing or the runtime refuses to install a security manager, the empty catch leaves
		// things as they were.
		try {
			Class mbeanKlass = Class.forName("javax.management.MBeanServerPermission");
			Class manageKlass = Class.forName("java.lang.management.ManagementPermission");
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
			// args[0] is read without a length check: with no arguments at all the access throws
			// and the catch below exits with status 1. The same argument decides whether the port
			// is bound.
			if(!args[0].equals("-developer")) {
				duplock = new ServerSocket(bindport);
			}
			System.out.println((duplock!=null ? "bind port" : "not bind port"));
			// The mere presence of doc/start.txt shows the reinstall message and exits with status
			// 0 before any other setup.
			File errfile = new File("doc/start.txt");
			if(errfile.exists()) {
				JOptionPane.showMessageDialog(null,
						"不具合の存在するパッケージです。大変お手数ですが、もう一度最新のインストーラーをダウンロードし、再インストールしていただけますようお願いいたします。",
						"Launcher Error",
						JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			if(issdoa) {
				// These directories are created only when openGPK succeeded above; directories
				// that already exist are left alone.
				makeDirectory(new String[]{"SDO/sdologin/config","SDO/sdologin/logs","SDO/sdologin/gplus","SDO/sdologin/setup","SDO/sdologin/skin"});
			}
			// Files staged in bin are moved into place before any settings or resources are read,
			// so the first reads already see the replaced files.
			moveFiles();
			// Both static switches are set before the instance exists, so every script and model
			// loaded later sees them.
			ScriptModelData.ignorecompressedsource = true;
			CPValue.usestaticconsts = true;
			GetAmped2 app = new GetAmped2();
			// Assigned before appmain because appmain reaches code that calls getAmped2, such as
			// clientCacheClear. appmain ends in an endless loop and does not return.
			ga2_2 = app;
			app.appmain(Console.getConsole(),args);
		} catch(Throwable t) {
			t.printStackTrace();
			System.err.println("GetAmped2 shotdown....");
			System.exit(1);
		}
	}
	
	/**
	 * Creates each listed directory with its parents when it is missing; a failed mkdirs is not
	 * reported.
	 */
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
		// Without a bin directory listFiles returns null and the loop throws, which main turns
		// into exit status 1. The name after the five-character prefix becomes a path, so
		// "@add@conf^game.conf" moves to conf/game.conf.
		File[] list = new File("bin").listFiles();
		for(int l=0;l<list.length;l++) {
			File f = list[l];
			if(f.getName().startsWith("@add@")) {
				String n = f.getName().substring(5).replace('^','/');
				File newpath = new File(n);
				// An existing target is first renamed to its .old name. The .old copy is deleted
				// only when the new file's rename succeeds; otherwise it stays beside the missing
				// target.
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
				// Printed for every staged file, whether or not its rename succeeded.
				System.out.println("File "+f.getName()+" moved to : "+n);
			}
		}
	}

	void appmain(Console c,String[] args) {
		cons = c;

		// Arguments are parsed first, so -lang, -kxrres, -kxrgs, -host, -entrance and the STUN
		// options are in place before the settings load and the entrance is chosen below.
		arguments(args);

		// Controllers are scanned once here and only listed on the console.
		cons.scanControllers();
		System.out.println("CONTROLLERS : "+cons.getNumControllers());
		for(int l=0;l<cons.getNumControllers();l++) {
			System.out.println(l+" : "+cons.getController(l));
		}

		// KWT
		initKWT(kxrres,kxrgs);
		// initClientSetting reads the game setting loaded by initKWT (language and wide-screen
		// support) and sets screensize, which initLAF and initScreen then use.
		initClientSetting();
		// Needs ga2_2 from main, since it reads preversion through getAmped2, and the client
		// setting loaded just above, since it calls refreshMap.
		clientCacheClear();
		initLAF();

		// Opens the display or window at the size initClientSetting chose.
		initScreen();

		// Chooses the real or disabled guard object before setHWND and any login use it.
		initGameGuard();

		// Offline scenes such as connectArcade and connectEvent use this empty data while nobody
		// is logged in.
		testuserdata = UserData.getEmpty();
		try {
			pkgversion = disable_version ? -1 : PackageManager.getVersion();
		} catch(IOException e) {	e.printStackTrace();	}

		if(GameSetting.getSetting().sdoa) {
			String verstr;
			if(pkgversion==-1) {
				verstr = "-.-";
			} else {
				// Example: pkgversion 0x00030010 gives "3.16"; the unsigned shift keeps the major
				// part non-negative.
				verstr = (pkgversion>>>16)+"."+(pkgversion&0xffff);
			}
			// Uses the -host address when one was given, otherwise the first configured IP of the
			// chosen entrance, because the lookup started below has not run yet.
			SDOAClient.open(entranceip!=null ? entranceip[0] : GameSetting.getSetting().entrance[entranceid].entranceip[0],verstr);
		}
		pool = new ThreadPool("GA2Client",1);

		// entranceid is 0 unless -entrance changed it; an id outside the configured entrance array
		// throws here.
		entrance = GameSetting.getSetting().entrance[entranceid];
		// Values given by -stunaddr and -stunport are kept; only unset ones fall back to the
		// entrance defaults.
		if(stunserveraddr==null) {
			stunserveraddr = entrance.stunserveraddr;
		}
		if(stunserverport==0) {
			stunserverport = entrance.stunserverport;
		}

		// Developer runs skip the maintenance URL, so login never checks it for them.
		if(!args[0].equals("-developer")) {
			mainteinfo = entrance.mainteinfo;
		}

		// Tracking starts for developer runs and whenever the package version is unknown.
		if(args[0].equals("-developer")|| pkgversion==-1) {
			DebugClientTracker.startTracking();
		}

		// Without -host the entrance IP list is resolved on the pool thread. A failure falls back
		// to "localhost", and the first address also becomes the STUN server when none was set.
		if(entranceip==null) {
			pool.start(new Runnable() {
				public void run() {
					try {
						entranceip = entrance.getEntranceIPList();
					} catch(Exception ex) {
						ex.printStackTrace();
						entranceip = new String[]{"localhost"};
					}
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

		// On Mac the KWT canvas is sized to the screen size the console reports.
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

		// Runs after initScreen, so a window already exists.
		ggInterface.setHWND();

		// startUp shows the first scene; the loop then drives one frame per process call for the
		// rest of the run.
		startUp();
		for(;;) {
			process();
		}
	}
	
	

	protected void arguments(String[] args) {
		// Only the arguments kept by ArgumentFilter.sieving are examined. Options that take a
		// value read it with ++l, so the value is not tested as an option; such an option given
		// last with no value throws, and main exits. -lang reads s[l+1] without advancing, so its
		// value is then tested as an option and matches none.
		String[] s = ArgumentFilter.sieving(args);
		for(int l=0;l<s.length;l++) {
			if(s[l].equals("-ksg")) {
				// start KSG Client
				try {
					System.out.println("START KSG");
					// -ksg hands the filtered arguments to KSGTracker.main and then exits with
					// status 0 whether or not that threw.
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
				// -cookie stores its value as pwsalt and presets both user id and password to
				// "cookie" with autologin on; _getpwmd5 then mixes that salt into the sent value.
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
				// -ga2control turns on both control flags, -ps4control only the first.
				KWTManager.PS4_CONTROL = true;
				KWTManager.GA2_CONTROL = true;
			} else if(s[l].equals("-admin")) {
				if("command".equals(s[++l]))  admincommand = true;
			} else if(s[l].equals("-streaming")) {
				isStreaming = true;               /// 配信モードを有効にする
			}
		}
		// Script logging stays on only in demo runs.
		if(!demo) {
			KScript.writelog = false;
		}
	}

	/**
	 * Keeps evidence of a crash in the previous run and then starts a new log. Reading and writing
	 * both use bin/cache/logcache, the same file writeLogCache appends to.
	 */
	void setupClientLog() {
		if(!setclientlog) return;
		int maxsize = 1024*1024;
		File f = new File("bin/cache/logcache");
		DataInputStream dis = null;
		BufferedReader br = null;

		try {
			int size;
			// A missing or empty file leaves clientlog null.
			if(f.exists() && (size=(int)f.length())>0) {
				dis = new DataInputStream(new FileInputStream(f));
				br = new BufferedReader(new InputStreamReader(dis));
				String text;
				boolean save = false;
				// 前回のログに例外が含まれていれば末尾を送信用に保持する
				while((text=br.readLine())!=null) {
					// The scan stops at the first line containing "Exception"; a log without one
					// is simply discarded.
					int index = text.indexOf("Exception");
					if(index<0) continue;
					save = true;
					break;
				}

				if(save) {
					// The stream is reopened because the line scan consumed it. For a 3 MiB log,
					// skip is 3,145,728 - 1,048,576 = 2,097,152 bytes, leaving the last 1,048,576;
					// a log of 1 MiB or less is read whole. If readFully reaches the end early,
					// the catch drops clientlog.
					dis.close();
					dis = new DataInputStream(new FileInputStream(f));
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
				// The file is deleted in every case, so the new log below starts empty.
				f.delete();
			} catch(Exception ex) {	ex.printStackTrace();	}
		}

		try {
				orgout = System.out;
				orgerr = System.err;
				// Both standard streams go to one autoflushing PrintStream over the same file; the
				// original streams are kept in orgout and orgerr.
				PrintStream ps = new PrintStream(new FileOutputStream(f),true);
				System.setOut(ps);
				System.setErr(ps);
				Calendar cal = ServerTime.getCalendarInstance();
				// The header stamps month, day and time taken from ServerTime; every format field
				// reads the same calendar.
				System.out.println(String.format(("-- ClientLog start [%tm/%td %tH:%tM:%tS] -- "),cal,cal,cal,cal,cal));
		} catch(Exception ex) {
			System.err.println("clientlog startup error : "+ex);
		}
	}

	void initScreen() {
		// Display mode 1 starts full screen and any other value a window. No GL context is passed
		// because nothing has been registered yet.
		changeFullScreen(ClientSetting.getSetting().disp.mode==1,null);

		// Turns off the listed console event ids for the whole run.
		cons.disableEvents(new int[]{
			503,
			501,
			502,
			504,
		});
	}

	/**
	 * Scores every format: 0 when it has no depth buffer, else 100, plus 80 when its pixel bits
	 * equal the current display color depth, minus 30 when it has fewer than 8 stencil bits, minus
	 * 20 when it has alpha. Example on a 32-bit display: depth 24, 32 pixel bits, 8 stencil and 8
	 * alpha score 160, while the same format without alpha scores 180 and wins.
	 */
	private static PixelFormat getDefaultPixelFormat(Console c) {
		PixelFormat[] pixelFormats = c.getPixelFormatList();
		// null is returned only for an empty list; changeFullScreen passes that on to
		// createGraphics.
		if(pixelFormats.length==0) {
			return null;
		}
		
		int pix = c.getDisplayMode().colordepth;
		
		// スコアを見て対応するピクセルフォーマットを決定する
		int index = 0;
		int maxPoint = 0;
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
			// Strictly greater keeps the earliest of equal scores, and when no format has a depth
			// buffer all score 0 and the first format is returned.
			if(point > maxPoint) {
				maxPoint = point;
				index = i;
			}
		}
		return pixelFormats[index];
	}

	/**
	 * Loads the saved client setting and applies its display and audio parts. It is static and
	 * needs the GameSetting loaded by initKWT.
	 */
	public static void initClientSetting() {

		//初期設定
		File current = new File("bin/cache"); 
		// Only bin/cache itself is created, so bin must already exist.
		if(!current.isDirectory()) current.mkdir();

		// The loaded object is localized before it is installed; localizeClientSetting changes
		// only a setting that was not read from disk.
		ClientSetting cs = ClientSetting.load("bin/cache/clientsetting");
		localizeClientSetting(cs);
		ClientSetting.setSetting(cs);

		Console cons = Console.getConsole();
		AudioManager audio = cons.getAudioManager();
		// sevol is a percentage: a value of 80 becomes 0.8 for parameter 1000.
		audio.setParamf(1000,cs.audio.sevol*0.01f);

		StaticModel.noedge = cs.disp.noedge;

		// Without wide-screen support any resolution above 1 is forced back to 1, and the change
		// stays in the setting object.
		if(!GameSetting.getSetting().usewidescreen && 1<cs.disp.reso) {
			cs.disp.reso = 1;
		}
		screensize = cs.disp.reso;
		screenw = (int)LookAndFeel.sizedim[screensize].x;
		screenh = (int)LookAndFeel.sizedim[screensize].y;
	}
	

	/**
	 * Applies language defaults only to a setting that was not loaded (cs.loaded false), so
	 * choices saved earlier are never overridden. Korean gets reso 1 from both blocks; us, eu and
	 * fr start in mode 1 (full screen in initScreen) at reso 1 without the dynamic camera; id
	 * starts in mode 1 and uses reso 2 when wide screens are supported.
	 */
	private static void localizeClientSetting(ClientSetting cs) {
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

	/**
	 * Runs only when -preversion was given and the game setting says an update from that version
	 * needs a cache clear; refreshMap runs first.
	 */
	public static void clientCacheClear() {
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
						// clientsetting and logcache survive: the first holds the saved settings
						// and lineups, the second the log setupClientLog may have just opened.
						// File.delete does not remove non-empty directories, so those stay; only
						// successful deletions are printed.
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
						// Every entry of bin/skin is deleted in the same way, again printing only
						// successes.
						if(cf[l].delete()) {
							System.out.println("delete : " + cf[l].getName());
						}
					}
				}
				System.out.println("end");
			}
		}
	}

	/**
	 * The room the player is in. connectGameRoom, connectMyRoom, connectGuildRoom and
	 * enterGameRoomAsViewer set it; lounge, event, arcade and playback connections clear it.
	 * process, gotoInvited, guildRemoved and storeNavigation read its gametype.
	 */
	protected GameRoomInfo gameroom;
	
	
	
	/**
	 * Installed by startUp in skin-test runs; the "exit" command opens a new TitleScene with the
	 * shared instance.
	 */
	public class ExitSkinEditListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("exit".equals(e.getActionCommand())) {
				TitleScene ts = new TitleScene();
				ts.start(ga2_2, true);
			}
		}
	}
	
	/**
	 * Static so it can run without an instance. With kxrres, archives 2, 4 and 5 are required: if
	 * one fails to open, the outer catch prints it and the renderer factory, settings and KWT
	 * initialization below are all skipped. Archives 1 and 3 and the resource directory are
	 * optional.
	 */
	public static void initKWT(boolean kxrres, boolean kxrgs){

		try{

				Externalizer.setDefault(AmpedExternalizer.getExternalizer());

				if(kxrres){
					try{
						ResourceManager.addResource(new KxrResource(KxrFile.open("bin/1.kxr", "aoao", "r").getRoot()));
					}catch(Exception er){
						System.err.println("1.kxr not found..");
					}
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/2.kxr", "aoao", "r").getRoot()));
					try{
						ResourceManager.addResource(new KxrResource(KxrFile.open("bin/3.kxr", "aoao", "r").getRoot()));
					}catch(Exception er){
						System.err.println("3.kxr not found..");
					}
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/4.kxr", "aoao", "r").getRoot()));
					ResourceManager.addResource(new KxrResource(KxrFile.open("bin/5.kxr", "aoao", "r").getRoot()));
					try{
						ResourceManager.addPath("resource");
					}catch(Exception er){
						System.err.println("resource not found..");
					}
				}else{
					ResourceManager.addPath("resource");
				}
		
				
				StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
				
				// システム設定
				if(kxrgs){
					// Settings come from the .kxr files with -kxrgs and from conf otherwise; they
					// load before KWTManager.initKWT because it reads platform data from them.
					GameSetting.initSetting(new File("bin/gs.kxr"));
					FluidSetting.initSetting(new File("bin/fs.kxr"));
				}else{
					GameSetting.initSetting(new File("conf/game.conf"));
					FluidSetting.initSetting(new File("conf/fluid.conf"));
				}
				
				// KWT初期化
				// The console loads the native library the KWT fonts need (no window is opened), for
				// the programs that come here before they have one.
				Console.getConsole();
				KWTManager.initKWT(GameSetting.getSetting().getPlatformKWTInfo());
				

			}catch(Exception ex){
				ex.printStackTrace();
			}

		
	}

	/**
	 * Any failure of the look and feel is only printed.
	 */
	public static void initLAF()
	{
		try
		{
			LookAndFeel laf = LookAndFeel.getLAF();
			laf.initLookAndFeel("kwtamped2",screensize);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void startUp()
	{
		// The client log is opened first, so everything the first scene prints goes into it.
		setupClientLog();
		
		// An empty user record exists before login, so code that reads userdata does not meet
		// null.
		userdata = UserData.getEmpty();
		
		if(demo)
		{
			try
			{
				DemoTitle d = new DemoTitle();
				d.start();
			}
			catch(Exception e)
			{
				// In each of the three branches a failing first scene closes the guard object and
				// exits with status 1.
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
		else if(skintest)
		{
			try
			{
				SkinEditScene d = new SkinEditScene();
				d.setUserData(UserData.getTest());
				d.getContainer().addActionListener(new ExitSkinEditListener());
				d.start(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
		else
		{
			try
			{
				CompanyLogoScene logo = new CompanyLogoScene();
				logo.start(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				closeGameGuard();
				System.exit(1);
			}
		}
	}

	/**
	 * Runs one frame. Stage updates happen under KWTManager.PAINT_LOCK so they do not interleave
	 * with painting or with connector swaps; the UI step, channel polling and yield follow outside
	 * that lock. Any exception is printed and the loop continues with the next frame.
	 */
	protected void process()
	{
		try
		{
			synchronized(raldelin.kwt.KWTManager.PAINT_LOCK)
			{
				if(stagecon != null)
				{
					stagecon.updateStage();
					
					// A game state of -2 makes the frame tear the stage down. A gametype 5 room
					// without a world map ends the whole session through errorLogout; a viewer
					// returns to the lounge without a dialog and a player with one; outside any
					// room errorExitStage runs.
					if(stagecon.getGameState() == -2)
					{
						if(gameroom != null)
						{
							if(gameroom.gametype==5 && !GameSetting.getSetting().worldmapenabled)
							{
								// The stage's error object is passed on only when it is an
								// Exception; anything else becomes null.
								errorLogout(stagecon.getErrobj() instanceof Exception ? (Exception)stagecon.getErrobj() : null);
							}
							else
							{
								if(stagecon instanceof StageConnector.Viewer)
									errorExitStageToLounge(stagecon.getErrobj(),false);
								else
									errorExitStageToLounge(stagecon.getErrobj(),true);
							}
						}
						else
						{
							errorExitStage(null);
						}
					}
				}
				// orgstagecon is the remote stage kept while a local or viewer stage is in front.
				// It keeps its clock synced, and when it reaches state -2 the front stage is torn
				// down too through errorExitStage.
				if(orgstagecon != null)
				{
					orgstagecon.updateClockSync();
					if(orgstagecon.getGameState() == -2)
					{
						errorExitStage(null);
					}
				}
			}
			cons.makeCurrent();
			kwt.process();
			cons.free();
			// Polling is checked every frame but acts at most once per value of the seconds
			// counter.
			checkChannelUpdate();
			cons.yield();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println("An exception occured at GetAmped2.process().......");
		}
	}
	
	/**
	 * Frees caches when memory is tight, unless the setting routes every call to openMemEx. Calls
	 * made while a non-lounge stage is running return at once without counting.
	 */
	public void openMem(boolean abs)
	{
		if(GameSetting.getSetting().openallmemenabled)
		{
			openMemEx(abs);
			return;
		}
		
		if(stagecon != null && stagecon.getStage() != null && !stagecon.getStage().isLoungeMode())
			return;
		
		// Example: on the fourth counted call 4 % 3 is 1, so the full cleanup runs when use is
		// above 80 percent; on the fifth, 5 % 3 is 2, so the skin cleanup runs when use is above
		// 60 percent. abs runs both tiers.
		openMemTimer++;
		System.out.println("OPEN MEM");
		float rate = memCheck();
		
		if(abs || (openMemTimer % 3 == 1 && rate > 0.8))
		{
			Resource r = ResourceManager.getResource("stage");
			if(r != null)
				r.flush(4);
			SkinManager.getManager().clearCache();		
			
			StyleData.Decoration.openMem();
			StyleData.Head.openMem();
			StyleData.Face.openMem();
			StyleData.Body.openMem();
			
			System.gc();
			System.out.println("OPTIMIZE MEMORY full after");
			// rate is measured again so the skin tier sees the level left after the full cleanup.
			rate = memCheck();
		}
		
		if(abs || (openMemTimer % 3 == 2 && rate > 0.6))
		{
			SkinManager.getManager().clearCache(175);
			System.gc();
			System.out.println("OPTIMIZE MEMORY skin after");
			rate = memCheck();
		}
	}
	
	public boolean isLoungeMode()
	{
		if(stagecon != null && stagecon.getStage() != null)
			return stagecon.getStage().isLoungeMode();
		return false;
	}
	
	/**
	 * Returns used heap over maximum heap. Both are divided by 1000 first, which changes the ratio
	 * only by rounding: 600,000,000 bytes used of 1,000,000,000 gives 0.6.
	 */
	public static float memCheck()
	{
		Runtime runtime = Runtime.getRuntime();
		double max = runtime.maxMemory()/1000;
		double used = (runtime.totalMemory() - runtime.freeMemory())/1000;
		float rate = (float)(used/max);
		System.out.println("Mem usage:"+rate*100+ ",% used:" + used + " / " + max);
		return rate;
	}
	
	/**
	 * The tiers add up: above 0.9 all three run, above 0.8 the last two, above 0.6 only the last;
	 * abs runs all three. Example: 0.85 resets the icon group and the style caches, then the room
	 * group and the skin cache, with one gc at the end.
	 */
	public void openMemEx(boolean abs)
	{
		System.out.println("OPEN MEM EX:" + abs);
		double par = memCheck();
		if(abs || par > 0.9)
		{
			ResourceManager.reset(new String[]{"accs", "action", "efx"});
			SkinManager.getManager().clearCache(25);
			
			AccessoryData.openMem();
			WeaponData.openMem();
			SkillData.openMem();
			
			GLRegistry.clearReleasePool();
		}
		if(abs || par > 0.8)
		{
			ResourceManager.reset(new String[]{"icon", "illust", "item", "snd", "special"});
			
			StyleData.Build.openMem();
			StyleData.Decoration.openMem();
			StyleData.Head.openMem();
			StyleData.Face.openMem();
			StyleData.Body.openMem();
		}
		if(abs || par > 0.6)
		{
			ResourceManager.reset(new String[]{"myroom", "kwttool", "stage", "test"});
			SkinManager.getManager().clearCache(175);
			System.gc();
			System.out.println("OPTIMIZE MEMORY after");
			memCheck();
		}
	}
	
	public void invokeChangeFullScreen(final boolean b)
	{
		invokeChangeFullScreen(b, false);
	}
	/**
	 * Rebuilds the display on the GL thread and waits for it. When mini is set, the switch goes to
	 * a window and minimizing is not allowed, the notice is shown on a new thread, so this method
	 * returns without waiting for the popup.
	 */
	public void invokeChangeFullScreen(final boolean b, boolean mini)
	{
		GLRegistry.registerProc(new GLRunnable() {
			@Override
			public void run(GLGraphics g)
			{
				changeFullScreen(b, g);
			}
		});
		GLRegistry.waitForProc();
		if(mini && !b && !GameSetting.getSetting().fullscreenminimizationenabled)
		{
			new Thread(){
				@Override
				public void run(){
					AmpedPopupWindow.fullscreenInfoPopup("$fullscreen.minimization.confirm", getRootPanel(), 1);
				}
			}.start();
		}
	}
	
	/**
	 * Tears down and recreates the window or full-screen display under KWTManager.PAINT_LOCK. When
	 * g is given, which is not the case at startup, GL resources are unregistered before disposal
	 * and registered again afterwards, and the current stage scene is registered with g as well.
	 */
	void changeFullScreen(boolean b, GLGraphics g)
	{
		synchronized(KWTManager.PAINT_LOCK)
		{
			if(g != null)
				GLRegistry.unregisterAll(g);
			cons.free();
			cons.disposeGraphics();
			cons.disposeDisplay();
			
			if(b)
				cons.createDisplay(new DisplayMode(screenw, screenh, -1, -1));
			else
				cons.createWindow("GETAMPED 2", screenw, screenh, false);
			
			// Chosen again on every rebuild because the new display may offer other formats.
			PixelFormat pf = getDefaultPixelFormat(cons);
			System.out.println(pf);
			cons.createGraphics(pf);
			cons.setCursorVisible(false);
			
			if(g != null)
				GLRegistry.registerAll(g);
			if(stagecon != null && stagecon.getStage() != null){
				stagecon.getStage().scene.register(g);
			}
		}
	}
	
	/**
	 * Runs on the GL thread, freeing the context before minimizing, and waits until that is done.
	 */
	public void invokeMinimize(boolean b)
	{
		final boolean b_ = b;
		GLRegistry.registerProc(new GLRunnable() {
			@Override
			public void run(GLGraphics g)
			{
				cons.free();
				cons.minimize(b_);
			}
		});
		GLRegistry.waitForProc();
	}

	public void gotoFinishURL()
	{
		// Opens the finish URL from the display setting only when it is not empty.
		String furl = ClientSetting.getSetting().disp.goFinishURL();
		if(RaldelinUtil.isNotEmpty(furl))
			gotoWeb(furl);
	}
	
	/**
	 * Leaves full screen before opening a browser: it drops to a window with the notice when
	 * minimizing is not allowed and minimizes otherwise. Errors are only printed.
	 */
	public void gotoWeb(String url)
	{
		try
		{
			if(ClientSetting.getSetting().disp.mode != 0)
			{
				if(!GameSetting.getSetting().fullscreenminimizationenabled)
					invokeChangeFullScreen(false, true);
				else
					invokeMinimize(true);
			}
			PlatformInfo.launchBrowser(url);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * For the cn language on Windows 7 it opens the entrance web site and reports true even when
	 * none is set. Otherwise it returns false only when no help URL text exists.
	 */
	public boolean gotoHelpWeb()
	{
		if(GameSetting.getSetting().isLanguage("cn"))
		{
			String osname = System.getProperty("os.name");
			if(osname != null && osname.indexOf("Windows 7")!=-1 )
			{
				if(entrance != null && entrance.website != null)
					gotoWeb(entrance.website);
				return true;
			}
		}
		String url = GameSetting.getSetting().getLocalTextOrNull("$topmenu.help.url");
		if(url != null)
		{
			gotoWeb(url);
			return true;
		}
		else
			return false;
	}
	
	public ThreadPool getThreadPool()
	{
		return pool;
	}
	public RadioPlayer getRadioPlayer(){
		return radio;
	}
	public BonusBoard getBonusBoard(){
		return bonus;
	}
	public CalendarInfo getCalendarInfo(){
		return calendarinfo;
	}


	/**
	 * Blocks on "servertime" and measures the round trip in ms, though the offset does not use it.
	 * A non-Long reply fails the cast and is reported as a miss; a null reply, as from a missing
	 * terminal, changes nothing.
	 */
	public void updateServerTime()
	{
		try
		{
			long now = System.nanoTime();
			Long time = (Long)ga2_2.command("servertime", null);
			long cmd_time = System.nanoTime() - now;
			cmd_time /= 1000000; //ms
			updateServerTime(time, cmd_time);
		}
		catch(Exception ex)
		{
			System.out.println("miss getServerTime...");
		}
	}
	/**
	 * Sends the same request without blocking; the reply reaches updateServerTime through a
	 * GetServerTimeHandler.
	 */
	public void updateServerTime_oneway()
	{
		try
		{
			onewayCommand(new GetServerTimeHandler(), "servertime", null);
		}
		catch(Exception ex)
		{
			System.out.println("miss getServerTime...");
		}
	}
	/**
	 * Only a Long reply sets the ServerTime offset; any other object is ignored.
	 */
	private void updateServerTime(Object o, long ping_time)
	{
		if(o instanceof Long)
		{
			Long stime = (Long)o;
			// the measured ping time is not used for the offset
			ping_time = 0;
			ServerTime.setOffset(stime + ping_time/2);
		}
	}
	
	/**
	 * The start time is taken when the handler is created, just before the request goes out.
	 */
	private class GetServerTimeHandler implements Terminal.OnewayHandler
	{
		private long start_time = System.nanoTime(); 

		public GetServerTimeHandler() {}

		@Override
		public void handleOnewayReturn(int cmd, Object o)
		{
			long ptime = System.nanoTime() - start_time;
			ptime /= 1000000; //ms
			updateServerTime(o, ptime);
		}
	}
	
	/**
	 * For vn both values are lowercased, and a null uid or pw throws there; other languages keep
	 * them as given.
	 */
	public void setUserID(String uid, String pw)
	{
		if(GameSetting.getSetting().isLanguage("vn"))
		{
			userid = uid.toLowerCase();
			password = pw.toLowerCase();
		}
		else
		{
			userid = uid;
			password = pw;
		}
	}
	public String getUserID()
	{
		return userid;
	}
	public String getRealUserID()
	{
		return realuserid;
	}
	/**
	 * True only when the portal database and e-mail user ids are both enabled and the current user
	 * id is an e-mail address.
	 */
	public boolean isPortslUser(){
		if(GameSetting.getSetting().portaldbenabled && GameSetting.getSetting().userid_email &&
				GameSetting.isEmail(getUserID())){
			return true;
		}
		return false;
	}
	public int getConnectionState()
	{
		return constate;
	}
	public TCPConnection getConnection()
	{
		return con;
	}
	
	/**
	 * Builds the password value for login and enter. The "?" password with a preset uses
	 * preset_passwd: IDC user ids get getMD5(preset + salt + "~"), others follow the typed rules.
	 * A typed password, with plain passwords and the portal database both off, becomes salt +
	 * getHexMD5(salt + password) when a salt URL is set, else getMD5(getMD5(password) + salt +
	 * "~"); otherwise it is sent as typed. The default salt is the low 16 bits of the start time
	 * in base 36: 4660 gives "3lg".
	 */
	public String _getpwmd5() throws Exception{
		GameSetting set = GameSetting.getSetting();
		String _pw;
		if(password.equals("?") && preset_passwd != null){
			if(preset_uid != null && GameSetting.isIDCUid(preset_uid)){
				_pw = RaldelinUtil.getMD5(preset_passwd + pwsalt + "~");
			}
			else if(!set.plainpassword && !set.portaldbenabled){
				if(set.pwsaltgeturl != null){
					_pw = RaldelinUtil.getHexMD5(pwsalt + preset_passwd);
					_pw = pwsalt + _pw;
				}
				else{
					_pw = RaldelinUtil.getMD5(RaldelinUtil.getMD5(preset_passwd) + pwsalt + "~");
				}
			}
			else{
				_pw = preset_passwd;
			}
		}
		else if(!set.plainpassword && !set.portaldbenabled){
			if(set.pwsaltgeturl != null){
				_pw = RaldelinUtil.getHexMD5(pwsalt + password);
				_pw = pwsalt + _pw;
			}
			else{
				_pw = RaldelinUtil.getMD5(password);
				_pw = RaldelinUtil.getMD5(_pw + pwsalt + "~");
			}
		}
		else{
			_pw = password;
		}
		return _pw;
	}
	
	/**
	 * Converts the string with the platform default charset.
	 */
	public Object getpwmd5() throws Exception{
		String pw = _getpwmd5();
		return pw.getBytes();
	}
	
	/**
	 * Accepts the String or byte[] form that getpwmd5 produces and returns it as a String; any
	 * other object gives null.
	 */
	public static String getmd5pw(Object md5){
		String pw = null;
		if(md5 instanceof String){
			pw = (String)md5;
		}
		else if(md5 instanceof byte[]){
			pw = new String((byte[])md5);
		}
		return pw;
	}
	
	/**
	 * Elements in order: user id, password value, salt, package version, attempt number n, flag
	 * byte, HWIdentifier.getHWID(). flag is still 0 when the second element is chosen, so getpwmd5
	 * supplies it; bit 0x01 is set afterwards on Mac.
	 */
	private Object loginArg(int n) throws Exception
	{
		ArrayList a = new ArrayList();
		byte flag = 0;
		
		a.add(userid);
		a.add(((flag&0x80)!=0) ? (Object)password : getpwmd5());
		a.add(pwsalt);
		a.add(Integer.valueOf(pkgversion));
		a.add(Integer.valueOf(n));
		if(Console.isMac()){
			flag |= 0x01;
		}
		a.add(Byte.valueOf(flag));
		a.add(HWIdentifier.getHWID());

		return a.toArray(new Object[a.size()]);
	}
	
	/**
	 * Sent with "enter": real user id, password value, salt, package version and whether the
	 * client runs on Mac.
	 */
	private Object enterArg() throws Exception
	{
		ArrayList a = new ArrayList();
		
		a.add(realuserid);
		a.add(getpwmd5());
		a.add(pwsalt);
		a.add(Integer.valueOf(pkgversion));
		a.add(Console.isMac() ? Boolean.TRUE : Boolean.FALSE);

		return a.toArray(new Object[a.size()]);
	}

	public void login(ChannelInfo ci) throws AmpedException{
		login(ci, null);
	}
    /**
     * Last play-time limit data shown by updatePlayTimeData, compared by identity to notice a
     * change; login resets it to null.
     */
    protected PlayTimeLimit.LimitData lastld = null;
    /**
     * -1 until updateFCMLevel stores a level; login resets it.
     */
    public int fcmlevel = -1;

    public boolean hasquestdisabled;



    /**
     * Opens and authenticates a channel connection and moves the state from 0 to 1. Everything
     * runs under chlock, so other holders of that lock wait through the network round trips,
     * including up to 20 seconds of retry pauses.
     */
    public void login(ChannelInfo ci, LoginProgressDialog dialog) throws AmpedException {
        synchronized (chlock) {
            // Only a disconnected client may log in; any other state gives error 35.
            if (constate != 0) {
                throw new AmpedException(35);
            }
            if (userid == null || password == null) {
                throw new NullPointerException("No UserID | Password");
            }
            // If the maintenance URL can be opened at all, shutdownClient is called. It only posts
            // the exit to the UI queue, so this login continues until that event runs.
            if (mainteinfo != null) {
                boolean maintenancetime = false;
                try {
                    URL mainteurl = new URL((String)mainteinfo);
                    InputStream in = mainteurl.openConnection().getInputStream();
                    in.close();
                    maintenancetime=true;
                } catch(Exception e) {
                }
                if(maintenancetime) {
                    shutdownClient();
                }
            }

            // pwsalt取得
            GameSetting set = ga2.setting.GameSetting.getSetting();
            // With a salt URL the salt is fetched per user. A missing first line or "0" raises
            // error 65 and an I/O failure error 255, both before any connection exists.
            if( set.pwsaltgeturl != null ){
                pwsalt = "";
                InputStream in = null;
                try{
                    // encode escapes only "+", so "a+b" is sent as "a%2Bb".
                    URL url = new URL(set.pwsaltgeturl + "name="+encode(userid));
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("Pragma",        "no-cache");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("If-None-Match", "hogehoge");

                    in = connection.getInputStream();
                    BufferedReader br = 
                        new BufferedReader(
                                new InputStreamReader(in));

                    pwsalt = br.readLine();
                    if (pwsalt == null || pwsalt.equals("0")) {
                        System.out.println("CSCI pwsalt error url:" + url);
                        throw new AmpedException(65);
                    }
                    br.close();
                }catch(IOException ioe){
                    ioe.printStackTrace();
                    throw new AmpedException(255);
                }finally{
                    if(in != null){
                        try{ in.close(); }catch(IOException e){}
                    }
                }
            }

            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            try {
                // Connecting is tried up to three times, 400 ms apart, only for an unresolved
                // address; any other failure, or a third unresolved one, becomes error 32.
                loop:
                    for (int i = 0; i < 3; i++) {
                        try {
                            c.connect();
                            break loop;
                        } catch (UnresolvedAddressException ue) {
                            System.err.println("UnresolvedAddressException --- retry : " + ue);
                            if (i == 2) {
                                throw ue;
                            }
                            Thread.sleep(400);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            // Commands the server sends on this terminal are handled by a ClientCommandHandler on
            // the shared pool.
            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);
            boolean _firstlogin = false;
            realuserid = userid;
            try {
                // Up to 11 attempts, each passing its index to loginArg and waiting up to 300,000
                // ms. Errors 49 and 55 are retried after 2 s unless this was the last attempt or
                // the dialog was canceled; the dialog counts them from 1/10 to 10/10. Any other
                // error closes the connection and is thrown.
                loop:
                    for (int i = 0; i < 11; i++) {
                        try {
                            Object arg = loginArg(i);
                            Object o = _command(t, "login", arg, 300000);
                            // Reply layout: element 0 flags (bit 0 first login, bit 1
                            // checktimezone, bit 2 log upload allowed), 1 real user id, 2 week id,
                            // 3 guild battle period, 4 process value, 5 an optional URL to open.
                            int flags = (Integer)RaldelinUtil.argv(o, 0);
                            _firstlogin = (flags & 1) != 0;
                            checktimezone = (flags & 2) != 0;
                            save_clientlog = (flags & 4) != 0;
                            realuserid = (String)RaldelinUtil.argv(o, 1);
                            weekid = RaldelinUtil.argi(o, 2);

                            //攻城戦のピリオド設定
                            GuildBattleSetting.setPeriod(RaldelinUtil.argi(o, 3));

                            process = RaldelinUtil.argi(o, 4);
                            System.out.println("process:"+process);
                            //clientをWebサイトに誘導
                            String url = (String)RaldelinUtil.argv(o, 5);
                            if(RaldelinUtil.isNotEmpty(url)){
                                GetAmped2.getAmped2().gotoWeb(url);
                            }

                            if (dialog != null) {
                                dialog.completed(GameSetting.getSetting().
                                        getLocalText("$title.info.logined"));
                            }
                            break loop;
                        } catch (AmpedException ae) {
                            if ((ae.getErrorID() == 49 || ae.
                                    getErrorID() == 55)
                                    && i != 10 && !(dialog != null && dialog.
                                    canceled)) {
                                System.out.println("make sure ERR_DUPLICATE_LOGIN " + (i+1) + "/10");
                                if (dialog != null) {
                                    dialog.setVisible(true);
                                    String mes = ae.getErrorID() == 49 ?
                                        "$title.info.checkduplicate" :
                                        "$title.info.abnormal_logout";
                                    dialog.setText(GameSetting.getSetting().
                                            getLocalText(mes) + (i+1) + "/10");
                                }

                                Thread.sleep(2000);
                            } else {
                                throw ae;
                            }
                        }
                    }
                    // The previous crash log is sent only when -clientlog was given, a log was
                    // kept and the server allows it; it is dropped either way.
                    if(setclientlog && clientlog!=null && save_clientlog)
                        _command(t,"send_clientlog",clientlog);
                    clientlog=null;
            } catch (AmpedException ae) {
                c.close();
                throw ae;
            } catch (Exception e) {
                c.close();
                throw new AmpedException(-1, e);
            }

            if (dialog != null) {
                dialog.close();
            } 

            userdata.userid = realuserid;
            userdata.password = password;

            // State is committed only after full success, so a failure leaves constate at 0 and
            // con and term unchanged.
            con = c;
            term = t;
            chinfo = ci;
            constate = 1;
            firstlogin = _firstlogin;
            // Clearing ssinfo lets the next enterChannel take a fresh appearance snapshot; guild
            // data is loaded again later.
            ssinfo = null;
            guilddata = null;
            guildmember = null;

            // The old mail cache is closed and a new one opened for the real user id.
            if (mailcache != null) {
                mailcache.close();
            }
            mailcache = new MailCache(realuserid);
            newmessage = false;

            final String frealuserid = realuserid;
            pool.start(new Runnable() {
                    public void run() {
                        // The console command text is built on the pool thread from user id,
                        // channel host name, character name and rank joined with ";".
                        cons.command(20481, 
                                     frealuserid + ";" + 
                                     chinfo.addr.getHostName() + ";" + 
                                     userdata.info.name + ";" + 
                                     userdata.info.getRank()
                                     ); 
                    }
                });

            // Basic fluid-setting differences, the calendar message and flag, and the server clock
            // are refreshed now that constate is 1.
            invokeGetDiff_FluidSetting(FluidSetting.MASK_GET_DIFF_BASIC);
            if(set.calendarenabled){
                invokeGetCalendarMessage();
                updateCalendarFlag(RaldelinUtil.getNameHash(realuserid), 1);
            }

            //サーバと時間を合わせる
            if (ga2.setting.GameSetting.getSetting().playtimelimitenabled){
                this.updateServerTime();
                logintime = ServerTime.getTime();
            }

            //PlayTimeLimit
            lastld = null;
            // Play-time limit state starts over: lastld is cleared just above and the level
            // becomes unknown.
            fcmlevel = -1;
        }
    }

    // アカウント登録用メソッド
    public Object accountRegistration(ChannelInfo ci, RegistProgressDialog dialog) throws AmpedException {
        // Registers an account over a short-lived connection. The null check runs before chlock is
        // taken, the connect retry matches login, and the connection is closed in every case, so
        // constate never changes. The server reply is returned.
        if (userid == null || password == null) {
            throw new NullPointerException("No UserID | Password");
        }
        Object ret = null;

        synchronized (chlock) {
            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            try {
                loop:
                    for (int i = 0; i < 3; i++) {
                        try {
                            c.connect();
                            break loop;
                        } catch (UnresolvedAddressException ue) {
                            System.err.println("UnresolvedAddressException --- retry : " + ue);
                            if (i == 2) {
                                throw ue ;
                            }
                            Thread.sleep(400);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);

            // realuserid is set to the typed id here as well.
            realuserid = userid;

            try {
                Object[] account = new Object[]{userid, getpwmd5()};
                ret = _command(t, "account_registration", account);
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception ex) {
                throw new AmpedException(-1, ex);
            } finally {
                c.close();
            }
        }
        if (dialog != null) {
            dialog.close();
        } 
        return ret;
    }

    /**
     * Skipped when fluid settings are disabled or nobody is logged in; the reply goes to
     * FluidSetting_DiffHandler.
     */
    public void invokeGetDiff_FluidSetting(int diffmask){
        if(!GameSetting.getSetting().fluidsetting_enabled)
            return;
        System.out.println("invokeGetDiff_FluidSetting!!!!!!!!!!!!!!!!!");
        Object[] params = FluidSetting.getSetting().getDiffMask(diffmask);
        synchronized(chlock){
            if(constate < 1)
                return;
            onewayCommand(new FluidSetting.FluidSetting_DiffHandler(),"getdiff_fs_i",params);
        }
    }

    /**
     * Blocking form; it prints the trace and returns null on any failure.
     */
    public Object getDiff_FluidSetting(int diffmask){
        Object[] params = FluidSetting.getSetting().getDiffMask(diffmask);
        try{
            return command("getdiff_fs", params);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Tests each channel address once per "host:port" key under lanchinfo's monitor. The key is
     * added only after lanconnecttest returns, so an address whose test throws is tested again on
     * the next call.
     */
    public void lanconnecttest(ChannelInfo ci) throws Exception {
        synchronized(lanchinfo){
            if (lanchinfo.contains(ci.addr.getHostName()+":"+ci.addr.getPort())){
                return;
            }
            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            c.lanconnecttest();
            lanchinfo.add(ci.addr.getHostName()+":"+ci.addr.getPort());
        }
    }

    /**
     * With the sdoa setting the terminal gets a TerminalTranseiverSDOAClient as transceiver;
     * otherwise it is given the connection alone.
     */
    void setTerminalConnection(Terminal t, TCPConnection c){
        if(GameSetting.getSetting().sdoa){
            t.setConnection(c, new TerminalTranseiverSDOAClient(t));
        }else{
            t.setConnection(c);
        }
    }


    /**
     * Repeats "realnamecheck" until the reply is null, a code returns, or an unknown code ends the
     * loop. Each reply holds parallel arrays of int codes and String values. Code 13001 with value
     * "0" returns at once; 13002 with a non-empty value asks for confirmation and opens the value
     * as a page, in the browser on Windows 7 and in an in-game window elsewhere; declining throws
     * error 54. Codes 0 and 13003 are skipped.
     */
    public void SDOARealNameCheck()
            throws AmpedException {
        LOOP: while(true){
            Object o = _command(term, "realnamecheck", null);
            if(o == null){
                break LOOP;
            }
            int i[] = (int[])((Object[])o)[0];
            String s[] = (String[])((Object[])o)[1];
            for(int l=0; l<i.length; ++l){
                switch(i[l]){
                    case 0:
                        break;

                    case 13001:
                        if(s[l].equals("0")){
                            return;
                        }
                        break;

                    case 13003:
                        break;

                    case 13002:
                        if(s[l].equals("")){
                            break;
                        }

                        // 登録用ウインドウを出す
                        String ret = AmpedPopupWindow.confiemPopup(GameSetting.getSetting().
                                getLocalText("$fcm.confiem.realname"),kwt);
                        if ("yes".equals(ret)){
                            String osname = System.getProperty("os.name");
                            boolean webs = false;
                            if(osname != null && (osname.indexOf("Windows 7") != -1) ){
                                webs = true;
                            }
                            if( webs ){
                                gotoWeb( s[l] );
                            }else{
                                SDOARealNameCheckWindow frame = new SDOARealNameCheckWindow(s[l]);
                                AmpedDialog.showAmpedDialog(frame,getKWTManager());
                            }
                        }else{
                            throw new AmpedException(54);
                        }
                        break;

                    default:
                        break LOOP;
                }
            }
        }
    }

    public boolean isFirstLogin() {
        synchronized (chlock) {
            return firstlogin;
        }
    }

    public void setFirstLogin(boolean b) {
        synchronized (chlock) {
            firstlogin = b;
        }
    }

    /**
     * Escapes only "+" as "%2B"; every other character is left unchanged.
     */
    String encode(String s){
        String _s = s;

        _s = _s.replace("+", "%2B");

        return _s;
    }

    public boolean isLanPlay() {
        return islanplay;
    }

    public void setLanPlay(boolean b) {
        islanplay = b;
    }

    /**
     * Restores each NPC name saved in lannpcdefname, keyed by NPC id, clears its admin flag, and
     * then drops the table; nothing happens when no names were saved.
     */
    public void resetLanNpcName(){
        if(lannpcdefname == null){
            return;
        }
        Inttable.Iterator ite = lannpcdefname.iterator();
        while(ite.next()){
            String name = (String)ite.value();
            int npcid = ite.key();
            NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
            ni.name = name;
            ni.adminflag = 0;
        }

        lannpcdefname = null;
    }

    /**
     * Leaves the channel when in one, sends an appearance snapshot if needed, closes the
     * connection and returns to state 0; state 0 itself returns at once. friends and blacklists
     * become null, and enterChannel treats null as empty and fetches them again.
     */
    public void logout() {
        switch(constate){
            case 1:
                break;
            case 2:
                try{
                    exitChannel();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }
        // Runs before the connection closes because sending the snapshot needs it.
        createSnapShot(getUserInfo());

        con.close();

        synchronized (chlock) {
            con = null;
            term = null;
            constate = 0;
        }
        friends = null;
        blacklists = null;
        // Mask 0 stops checkChannelUpdate from polling.
        setChannelUpdateMask(0);
    }


    /**
     * Sends a character snapshot only when the entrance asks for one (charashot nonzero) and any
     * compared appearance field differs from ssinfo, the copy taken at the first channel entry
     * after login. Failures are printed and ignored.
     */
    protected void createSnapShot(UserInfo ui){
        try{
            if(entrance != null && entrance.charashot != 0
                    && ssinfo != null && ui != null && 
                    (ssinfo.style != ui.style
                     || ssinfo.head != ui.head || ssinfo.face != ui.face 
                     || ssinfo.body != ui.body || ssinfo.deco != ui.deco 
                     || ssinfo.skin != ui.skin 
                     || ssinfo.accs != ui.accs
                     )){
                System.out.println("snapshot making....");
                CharacterSnapshot css = new CharacterSnapshot(entrance.charashot, ui);
                css.perform(kwt);
                css.sendToServer(this);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            System.err.println("snapshot error....");
        }
    }

    /**
     * Works like logout but entirely under chlock, without a snapshot, and also resets
     * isDuelEntry.
     */
    public void errorLogout() {
        synchronized (chlock) {
            System.out.println("errorLogout constate:" + constate);
            switch (constate) {
                case 1:
                    break;
                case 2:
                    try {
                        exitChannel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    return;
            }

            con.close();

            con = null;
            term = null;
            constate = 0;
            isDuelEntry = -1;

            friends = null;
            blacklists = null;
            setChannelUpdateMask(0);
        }
    }

    public void enter(ChannelInfo ci) throws Exception {
        enter(ci,null);
    }

    /**
     * Chooses between character making and a normal entry. A first login asks get_mydata for part
     * 0 only; otherwise it asks for parts 0 and 11, reads element 1 as a created flag and unwraps
     * element 0 as the data.
     */
    public void enter(ChannelInfo ci,String playbgm) throws Exception {

        GameSetting setting = GameSetting.getSetting();

        Object o;
        boolean firstlogin = isFirstLogin();
        boolean created = false;
        if(firstlogin){
            o = command("get_mydata", Integer.valueOf(0));
        }else{
            o = command("get_mydata", new int[] { 0, 11 });
            created = (Boolean)RaldelinUtil.argv(o,1);
            o = RaldelinUtil.argv(o,0);
        }
        // Character making runs for a first login or when no character was created; the received
        // user data is applied before it starts.
        if (firstlogin || !created) {
            updateUserData(o);
            // キャラメイクへ
            ShutterManager.getManager().prepare();
            ShutterManager.getManager().closeAndWait();
            CharaMakingPanel.connectch = ci;
            // A made account remakes its character (chararemake), which enters no channel itself.
            if(!firstlogin) enterChannel(ci);
            connectEvent(setting.charamakingscene2?23:0);

        } else {
            // Normal path: enter the channel, poll the player list (mask 1), then open the my room
            // or the world map and optionally start the BGM.
            enterChannel(ci);
            setChannelUpdateMask(1);
            if(setting.myroomstart){
                startFromMyroom();
            }else{
                showWorldMap();
            }
            if(playbgm!=null)
                BGMManager.playBGM(playbgm,false);
        }
    }

    public void enterChannel(ChannelInfo ci) throws AmpedException {
        enterChannel(ci, false);
    }
    /**
     * Enters ci and moves to state 2. In state 1 the server clock is synced first, and state 0
     * gives error 33. The same channel id reuses the current connection; another channel goes
     * through _enterAnotherChannel.
     */
    public void enterChannel(ChannelInfo ci, boolean stresstest) throws AmpedException {

        Object[] _o=null;
        switch(constate){
            case 0:
                throw new AmpedException(33);
            case 1:
                updateServerTime();
                break;
            case 2:
                break;
            default:
                throw new RuntimeException("invalid constate : " + constate);
        }

        //自分の今の接続先と同じ所ならenter!
        if(ci.chid == chinfo.chid){
            try {
                _o=(Object[])command("enter",enterArg());
                updateEnteredTime();
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception e) {
                throw new AmpedException(-1, e);
            }
        }else{ //ちがっかった場合
            _o=_enterAnotherChannel(ci);
        }

        synchronized (chlock) {
            // Element 0 of the reply is the connection id and the rest is user data. Example: [7,
            // UserData, UserItems] sets conid to 7 and applies the other two; a one-element reply
            // is applied whole, and updateUserData ignores the Integer in it.
            int cid = ((Integer)_o[0]).intValue();
            conid = cid;

            Object[] o;
            if (_o.length >= 2) {
                o = new Object[_o.length - 1];
                for (int i = 0; i < o.length; i++) {
                    o[i] = _o[i + 1];
                }
            } else {
                o = _o;
            }

            updateUserData(o);

            entryid = userdata.info.entryid;
            System.out.println("enterChannel eid : "+entryid+", "+realuserid);

            constate = 2;

            // The appearance snapshot is taken only on the first entry after login, since login
            // resets ssinfo to null.
            if (ssinfo == null) {
                ssinfo = userdata.info.clone();
            }

            UserInfo ui = userdata.info;
            System.out.println("userdata.info style:"+ui.style+", accs:"+ui.accs+", weapon"+ui.weapon);
            System.out.println(""+userdata.talkflags.dump());
        }

        if (userdata.relations != null) {
            int[] fuid = null;
            int[] bluid = null;
            // Lists are fetched only when null or empty, as after a login or after a channel
            // switch that went through logout.
            if (friends == null || friends.size()==0) {
                fuid = userdata.relations.getFriendUIDs();
                friends = getUserInfoList(fuid);
            }

            if (blacklists == null || blacklists.size()==0) {
                bluid = userdata.relations.getBlackListUIDs();
                blacklists = getUserInfoList(bluid);
            }

            if (fuid != null || bluid != null) {
                int size = (fuid == null ? 0 : fuid.length) + 
                    (bluid == null ? 0 : bluid.length);
                int[] list = new int[size];
                int n = 0;
                if (fuid != null) {
                    for (int l = 0; l < fuid.length; l++) {
                        list[n++] = fuid[l];
                    }
                }
                if (bluid != null) {
                    for (int l = 0; l < bluid.length; l++) {
                        list[n++] = bluid[l];
                    }
                }

                // The request lists friends, then blacklisted users: friends [11, 12] and
                // blacklist [20] send [11, 12, 20]. The reply holds pairs of user id hash and
                // entry id for processEntryIDUpdate.
                int[] eid = (int[])command("get_status_uid", list);
                processEntryIDUpdate(eid);
            }
        }

        // The lounge list is always reloaded on entry.
        fetchLoungeList(true);

        if (mailcache.checkNewMail()) {
            newMessagesReceived();
        }

        // The balance check runs in the background except in stress tests.
        if(ga2.setting.GameSetting.getSetting().sdoa && !stresstest){
            pool.start(new Runnable(){
                public void run(){
                    SDOAClient.checkBalance();                    
                }
            });
        }

        checkShopLineup();
        checkGachaLineup();

        // Only privileged users get a chat log writer, and losing the privilege closes an existing
        // one.
        if (userdata.info.isPrivilege()) {
            if (chatlogWriter == null) { //特権ユーザならチャットログを有効化
                chatlogWriter = new ChatLogWriter();
            }
        } else {
            if (chatlogWriter != null) {
                chatlogWriter.close();
                chatlogWriter = null;
            }
        }

        loginGameGuard(userdata.userid);

        // The first event batch after this will have its chat messages cleared.
        channelEventChecked = false;

        this.hasquestdisabled = false;

        // Mask 3 asks for player and chat events together without waiting.
        invokeChannelUpdate(3);
        invokeGetRadioList();
        invokeGetBonusInfo();
    }

    /**
     * Asks for lounges when forced or when none are known yet.
     */
    public void fetchLoungeList(boolean reflesh) throws AmpedException {
        if (reflesh || loungelist == null) {
            setLoungeList((LoungeInfo[])command("get_lounges", null));
        }
    }


    //チャンネルを切り替えるときに使うメソッド
    protected Object[] _enterAnotherChannel(ChannelInfo ci) throws AmpedException {
        // State 0 gives error 35 and missing credentials a NullPointerException.
        if (constate == 0) {
            throw new AmpedException(35);
        }

        if (userid == null || password == null) {
            throw new NullPointerException("No UserID | Password");
        }

        System.out.println("_enterAnotherChannel : " + ci.addr);

        TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);
        Object[] _o;
        // When open hands back the connection already in use, the current terminal sends "enter"
        // and only chinfo and the state change.
        if (c == con) {
            System.out.println("SAME CHANNEL IP/PORT : " + 
                    c.getRemoteSocketAddress());
            try {
                _o = (Object[])command("enter", enterArg());
                updateEnteredTime();
                synchronized (chlock) {
                    chinfo = ci;
                    constate = 2;
                }
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception e) {
                throw new AmpedException(-1, e);
            }
        } else {

            // Otherwise a new terminal is set up as in login; on failure only the new connection
            // is closed, so the old session stays.
            try {
                c.connect();
            } catch (IOException e) {
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);
            try {
                _o = (Object[])_command(t, "enter", enterArg());
                updateEnteredTime();

            } catch (AmpedException ae) {
                c.close();
                throw ae;
            } catch (Exception e) {
                c.close();
                throw new AmpedException(-1, e);
            }

            try {
                // The old channel is told about the switch; a failure there is ignored.
                command("channelswitch", new Integer(ci.chid));
            } catch (AmpedException e) {
            }

            // logout exits and closes the old connection while con still points to it; the new
            // connection is installed afterwards. logout also clears the friend lists and the
            // update mask.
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

	/**
	 * Carries notice text and the name of the method root.showNotice runs, "start" unless another
	 * one is given.
	 */
	public static class NoticeInfo
	{
		String message;
		String method = "start";
		public NoticeInfo(String m)
		{
			message = m;
		}
		public NoticeInfo(String m, String mthod)
		{
			message = m;
			method = mthod;
		}
	}

	/**
	 * Only in state 2. Navigation is stored and sent one-way before the blocking "exit";
	 * afterwards the state drops to 1 and the room, chat, player, message, radio and bonus lists
	 * are emptied.
	 */
	public void exitChannel() throws AmpedException
	{
		if (constate != 2) return;
		storeNavigation();
		onewayCommand(null, "write_mydata", userdata.navi);
		command("exit", null);
		synchronized (chlock)
		{
			constate = 1;
		}
		int l = 0;
		for (; l < roomlist.length; l++) roomlist[l].clear();
		chatlist.clear();
		playerlist.clear();
		msglog.clear();
		radio.clear();
		bonus.clear();
		logoutGameGuard();
	}

	/**
	 * チャンネルを自動選択する
	 * @return ない場合はnullが返る
	 */

	public ChannelInfo autoSelectChannel() {
		return autoSelectChannel(false);
	}
	/**
	 * Picks a channel from a sorted copy of the list. With ranklimit the user data is refreshed
	 * first; privileged users, or a failed refresh, turn the limit off.
	 */
	public ChannelInfo autoSelectChannel(boolean ranklimit)
	{
		GameSetting setting = GameSetting.getSetting();
		ArrayList candidates = new ArrayList();
		ChannelInfo[] chInfo = (ChannelInfo[]) getChannels().clone();
		Arrays.sort(chInfo);

		if (ranklimit) {
			try {
				updateUserData(command("get_mydata", new int[1]));
				if(getUserInfo()!=null && getUserInfo().isPrivilege()) ranklimit = false;
			}
			catch (AmpedException ae) {
				System.out.println("autoSelectChannel get UserInfo fault!!!");
				ae.printStackTrace();
				ranklimit = false;
			}
		}

		for (int i = 0; i < chInfo.length; i++) {
			if (chInfo[i] == null) continue;
			// Candidates are enabled, below rate 100 and, when limited, open to the user's rank.
			// The first one in sorted order below autochselthreshold is returned at once;
			// otherwise the lowest rate wins, ties going to the earlier one. Example: with
			// threshold 50 and rates 80, 65 and 90, the 65 channel is chosen; null when no
			// candidate exists.
			if (chInfo[i].enabled && chInfo[i].chrate < 100 && (!ranklimit || ranklimit && chInfo[i].enableEnterRank(getUserInfo()))) {
				if (chInfo[i].chrate < setting.autochselthreshold) return chInfo[i];
				else candidates.add(chInfo[i]);
			}
		}
		if (candidates.size() > 0) {
			ChannelInfo minCh = (ChannelInfo) candidates.get(0);
			for (int i = 1; i < candidates.size(); i++) {
				ChannelInfo ci = (ChannelInfo) candidates.get(i);
				if (minCh.chrate > ci.chrate) {
					minCh = ci;
				}
			}
			return minCh;
		}
		else return null;
	}

	/**
	 * Sends on the current terminal with its default timeout.
	 */
	public Object command(String cmd, Object arg) throws AmpedException
	{
		return _command(term, cmd, arg);
	}
	public Object command(String cmd, Object arg, int timeout)
	throws AmpedException
	{
		return _command(term, cmd, arg, timeout);
	}

	/**
	 * A null terminal returns null without sending anything.
	 */
	public static Object _command(Terminal t, String cmd, Object arg) throws AmpedException
	{
		if (t == null) return null;
		return _command(t, cmd, arg, t.getTimeOut());
	}
	/**
	 * Maps failures to AmpedException ids: I/O 16, interrupt 51, anything else 255;
	 * AmpedExceptions pass through unchanged.
	 */
	public static Object _command(Terminal t, String cmd, Object arg, int timeout) throws AmpedException
	{
		try
		{
			Object ret = t.command(cmd, arg, timeout);
			return ret;
		}
		catch (IOException e)
		{
			throw new AmpedException(16, e);
		}
		catch (InterruptedException ie)
		{
			throw new AmpedException(51, ie);
		}
		catch (AmpedException ae)
		{
			throw ae;
		}
		catch (Exception e)
		{
			throw new AmpedException(255, e);
		}
	}

	/**
	 * Connect addresses by user id hash. The request itself carries no argument, so the key only
	 * decides when to ask again; failed requests are not cached.
	 */
	Inttable connectaddrtable = new Inttable();
	public String getConnectAddr(int uidhash) {
		String addr = (String)connectaddrtable.get(uidhash);
		if(addr!=null) return addr;
		try {
			addr = (String)GetAmped2.this.command("get_connectip", null);
			connectaddrtable.put(uidhash, addr);
		}
		catch(AmpedException ex) {
			ex.printStackTrace();
		}

		return addr;
	}


	/**
	 * An IOException is dropped silently; a null terminal is not checked here.
	 */
	public void onewayCommand(Terminal.OnewayHandler h, String cmd, Object arg)
	{
		try
		{
			term.onewayCommand(h, cmd, arg);
		}
		catch (IOException e)
		{}
	}

	/**
	 * Same send, but every failure reaches the caller; invokeChannelUpdate relies on that to log
	 * out.
	 */
	public void onewayCommande(Terminal.OnewayHandler h, String cmd, Object arg) throws Exception
	{
		term.onewayCommand(h, cmd, arg);
	}

	/**
	 * Server time in ms of the last successful enter, set only when play time limits are enabled;
	 * -1 before that.
	 */
	private long enteredtime = -1;
	/**
	 * Last time-zone limit data, kept apart from lastld so the two kinds of messages change
	 * independently.
	 */
	protected PlayTimeLimit.LimitData lasttimezoneld = null;

	/**
	 * Wall-clock ms of the last play-time message, used to space out pastmessage repeats.
	 */
	private long lastmsgtime = -1;

	protected void updateEnteredTime()
	{
		if (!GameSetting.getSetting().playtimelimitenabled) return;
		enteredtime = ServerTime.getTime();
	}

	/**
	 * Seconds since the last enter, or 0 before any; PlayTimeLimit combines it with the flags.
	 * Example: 90,500 ms since entry gives 90.
	 */
	public int getPlayTime(UserTalkFlags flags)
	{
		int past = enteredtime > 0 ? (int) ((ServerTime.getTime() - enteredtime) / 1000) : 0;
		return PlayTimeLimit.getPlayTime(flags, past);
	}

	/**
	 * With sdoa, adults always get 100 and others the rate for their stored level; otherwise the
	 * rate follows play time. No limit data gives 0.
	 */
	public int getPlayTimeRate()
	{
		PlayTimeLimit.LimitData ld;
		if (GameSetting.getSetting().sdoa)
		{
			if (isFCMAgultUser())
			{
				return 100;
			}
			else
			{
				ld = PlayTimeLimit.getLimitDataFCM(userdata.talkflags);
			}
		}
		else
		{
			ld = PlayTimeLimit.getLimitData(getPlayTime(userdata.talkflags));
		}
		return ld == null ? 0 : ld.rate;
	}

	/**
	 * Level 0 counts as adult.
	 */
	public boolean isFCMAgultUser()
	{
		if (PlayTimeLimit.getFCMLevel(userdata.talkflags) == 0) return true;
		return false;
	}

	public void updatePlayTimeData(PlayTimeLimit.LimitData ld)
	{
		updatePlayTimeData(ld, false);
	}
	public void updatePlayTimeData(PlayTimeLimit.LimitData ld, boolean istimezone)
	{
		updatePlayTimeData(ld, istimezone, -1);
	}

	/**
	 * Shows ld's message when ld is a different object from the last one of its kind (play time or
	 * time zone). With time given outside cn, the message is formatted with it and sent to chat
	 * only; cn uses the "start2" method. With the same ld, pastmessage repeats every pasttime
	 * minutes: pasttime 30 waits 1,800,000 ms after the last message. The last ld is stored even
	 * when null.
	 */
	public void updatePlayTimeData(PlayTimeLimit.LimitData ld, boolean istimezone, int time)
	{

		if (ld != null)
		{
			boolean showmsg = PlayTimeLimit.getFlag(2);
			if ((!istimezone && lastld != ld) || (istimezone && lasttimezoneld != ld))
			{
				if (showmsg && RaldelinUtil.isNotEmpty(ld.message))
				{
					if (GameSetting.getSetting().isLanguage("cn"))
						notice(new NoticeInfo(ld.message, "start2"));
					else
					{
						if (time != -1)
						{
							String s = new Formatter().format(ld.message, time).toString();
							notice(new NoticeInfo(s), false, true);

						}
						else notice(istimezone ? new NoticeInfo(ld.message) : ld.message, ld.usepopup);
					}
					lastmsgtime = System.currentTimeMillis();
				}
				else
				{
					lastmsgtime = System.currentTimeMillis();
				}
			}
			else if (showmsg && ld.pasttime > 0 && RaldelinUtil.isNotEmpty(ld.pastmessage))
			{
				// pasttime is in minutes
				if (lastmsgtime + 60000 * ld.pasttime <= System.currentTimeMillis())
				{
					if (GameSetting.getSetting().isLanguage("cn"))
						notice(new NoticeInfo(ld.pastmessage, "start2"));
					else
					{
						if (time != -1)
						{
							String s = new Formatter().format(ld.pastmessage, time).toString();
							notice(new NoticeInfo(s), false, true);
						}
						else notice(ld.pastmessage);
					}
					lastmsgtime = System.currentTimeMillis();
				}
			}
		}

		if (!istimezone)
		{
			lastld = ld;
		}
		else
		{
			lasttimezoneld = ld;
		}
	}

	/**
	 * Returns false without sdoa and true when the request fails. Level 0 is stored and returns
	 * false. Other levels update the flags when changed and refresh the message; on a change the
	 * stage also gets event 110 with the flags. This part runs under KWTManager.PAINT_LOCK.
	 */
	public boolean updateFCMLevel()
	{
		if (!GameSetting.getSetting().sdoa) return false;
		int level;
		try
		{
			level = (Integer) command("getfcmlevel", Integer.valueOf(userdata.info.useridhash));
		}
		catch (AmpedException ex)
		{
			ex.printStackTrace();
			return true;
		}
		synchronized (KWTManager.PAINT_LOCK)
		{
			UserTalkFlags flags = userdata.talkflags;
			if (level == 0)
			{
				fcmlevel = 0;
				PlayTimeLimit.setFCMLevel(flags, level);
				return false;
			}
			boolean change = (fcmlevel != level);
			if (change)
			{
				fcmlevel = level;
				PlayTimeLimit.setFCMLevel(flags, level);
			}

			PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(flags);
			updatePlayTimeData(ld);

			if (change && ld != null && stagecon != null)
			{
				stagecon.sendToServer(BasicAmpedEvent.create(stagecon.getPlayer().getID(), 110, flags));
			}

			return true;
		}

	}

	public UserInfo getUserInfo()
	{
		return userdata.info;
	}

	/**
	 * Creates an empty item list on first access, so callers never get null.
	 */
	public UserItems getUserItems()
	{
		if (userdata.items == null) userdata.items = new UserItems();
		return userdata.items;
	}

	public UserShortcuts getUserShortcuts()
	{
		return userdata.shortcuts;
	}

	public UserQuest getUserQuest()
	{
		return userdata.quest;
	}

	public UserRelations getUserRelations() {
		return userdata.relations;
	}

	public UserData getUserData()
	{
		return userdata;
	}

	public GuildData getGuildData() {
		return guilddata;
	}

	public GuildData.Member getGuildMember() {
		return guildmember;
	}

	public PartyInfo getPartyInfo() {
		return myparty;
	}
	public void setPartyInfo(PartyInfo pi) {
		myparty = pi;
	}

	/**
	 * With flag set, value holds 1 or 0 and updateUserData calls setFlag; otherwise setValue
	 * stores value as given.
	 */
	public static class UpdateTalkFlag
	{
		public int id, value;
		public boolean flag;

		public UpdateTalkFlag(int _id, int _value)
		{
			id = _id;
			value = _value;
		}

		public UpdateTalkFlag(int _id, boolean _b)
		{
			id = _id;
			value = _b ? 1 : 0;
			flag = true;
		}
	}

	/**
	 * Routes one server object into userdata by type. Arrays are applied element by element
	 * through recursion and return early, so the stage connector receives each element and not the
	 * array. Every non-array object, including unknown types and null, is then forwarded to the
	 * stage connector, and items also trigger syncUserData(1).
	 */
	public void updateUserData(Object o)
	{
		if (o instanceof Object[])
		{
			Object[] a = (Object[]) o;
			for (int idx = 0; idx < a.length; idx++)
			{
				updateUserData(a[idx]);
			}
			return;
		}
		if (o instanceof UserData)
		{
			userdata = (UserData) o;
			// condition follows the new data, so changeCondition and the reply checks see the
			// server's value.
			condition = userdata.info.condition;
		}
		else if (o instanceof UserInfo)
		{
			userdata.info = (UserInfo) o;
			// The own info is cached and put into the player list like any other player's.
			addUserInfoCache(userdata.info);
			playerlist.set(userdata.info);

			condition = userdata.info.condition;
		}
		else if (o instanceof UserItems)
		{
			userdata.items = (UserItems) o;

		}
		else if (o instanceof UseItemInfo)
		{
			try
			{
				// A failure while applying an item use is swallowed.
				userdata.processUseItem((UseItemInfo) o, false);
			}
			catch (Exception e)
			{}
		}
		else if (o instanceof UserQuest)
		{
			userdata.quest = (UserQuest) o;
		}
		else if (o instanceof UserShortcuts)
		{
			userdata.shortcuts = (UserShortcuts) o;
		}
		else if (o instanceof UserRelations)
		{
			userdata.relations = (UserRelations) o;
		}

		else if (o instanceof TalkResult)
		{
			try
			{
				userdata.processTalkResult((TalkResult) o);
				// A new quest resets the quest popup only when some quests are unchecked and the
				// stage panel allows the popup.
				if (isNewQuest((TalkResult) o))
					if (!getUserQuest().isAllChecked() && stagecon != null)
					{
						Container c = stagecon.getStagePanel();
						if (c instanceof StagePanel && ((StagePanel) c).isQuestPopupEnable())
						{
							((StagePanel) stagecon.getStagePanel()).resetQuestPopup();
						}
					}
			}
			catch (Exception e)
			{}
		}
		else if (o instanceof UserGuardianData)
		{
			userdata.guardian = (UserGuardianData) o;
		}
		else if (o instanceof UserTalkFlags)
		{
			userdata.talkflags = (UserTalkFlags) o;
		}
		else if (o instanceof UpdateTalkFlag)
		{
			UpdateTalkFlag utf = (UpdateTalkFlag) o;
			if (utf.flag)
			{
				userdata.talkflags.setFlag(utf.id, utf.value == 1);
			}
			else
			{
				userdata.talkflags.setValue(utf.id, utf.value);
			}
		}
		else if (o instanceof GuildData)
		{
			guilddata = (GuildData) o;
			// guildmember is looked up for this user and the guild is cached.
			guildmember = guilddata.getMember(userdata.info.useridhash);
			putGuildData(guilddata);
		}
		else if (o instanceof UserChallenge)
		{
			userdata.challenge = (UserChallenge) o;
		}
		else if (o instanceof UserChallenge.Record)
		{
			UserChallenge.Record r = (UserChallenge.Record) o;
			userdata.challenge.records.put(r.id, r);
		}
		else if (o instanceof UserRecords)
		{
			userdata.rec = (UserRecords) o;
		}
		else if (o instanceof UserDuelData)
		{
			userdata.duel = (UserDuelData) o;
		}
		else if (o instanceof UserRank.RankProgress)
		{
			// only passed on to the stage connector below
		}

		if (stagecon != null) {
			stagecon.updateUserData(o);
			if(o instanceof UserItems) {
				stagecon.syncUserData(1);
			}

		}
	}

	private boolean isNewQuest(TalkResult tr)
	{
		if (tr.getquest != null) return true;
		return false;
	}

	/**
	 * Does nothing when the condition is unchanged. The info is cloned so userdata.info is
	 * replaced rather than edited, which lets updateUserData cache and forward the new copy before
	 * the server is told one-way.
	 */
	public void changeCondition(int c)
	{
		if (condition == c) return;

		UserInfo ui = (UserInfo) getUserInfo().clone();
		ui.condition = (byte) c;
		updateUserData(ui);

		ga2_2.onewayCommand(null, "change_condition", new Integer(c));
	}

	public int getUserCondition()
	{
		return condition;
	}


	public MailCache getMailCache() { return mailcache; }
	public boolean isNewMessagesReceived() {
		return newmessage;
	}
	public void newMessagesReceived() {
		newmessage = true;
	}
	public void newMessagesWasRead() {
		newmessage = false;
	}
	public RankingCache getRankincCache() {
		// Created on first use.
		if(rankingcache==null) rankingcache = new RankingCache(this);
		return rankingcache;
	}

	/**
	 * Cache lookup only; null when the id has not been seen.
	 */
	public UserInfo getUserInfo(int uid) {
		UserInfo ui = (UserInfo)uicache.get(uid);
		return ui;
	}

	/**
	 * Returns cached entries first, in input order, then fetches the rest with one get_users_uid
	 * call and appends them in reply order. Example: ids [5, 9, 7] with only 9 cached give [9, 5,
	 * 7] if the reply keeps order. A failed fetch returns only the cached ones; null or empty
	 * input gives an empty list.
	 */
	public ArrayList getUserInfoList(int[] uid) {
		ArrayList a = new ArrayList();
		if(uid==null || uid.length==0) return a;
		int[] miss = new int[uid.length];
		int missnum = 0;
		synchronized(uicache) {
			UserInfo ui;
			for(int idx=0; idx<uid.length; idx++) {
				ui = (UserInfo)uicache.get(uid[idx]);
				if(ui!=null) a.add(ui);
				else miss[missnum++] = uid[idx];
			}
		}

		if(missnum>0) {
			{
				int[] old = miss;
				miss = new int[missnum];
				System.arraycopy(old, 0, miss, 0, missnum);
			}
			try {
				UserInfo[] uia = (UserInfo[])GetAmped2.this.command("get_users_uid", miss);
				synchronized(uicache) {
					for(int idx=0; idx<uia.length; idx++) {
						a.add(uia[idx]);
						uicache.put(uia[idx].useridhash, uia[idx]);
					}
				}
			}
			catch(Exception e) {}
		}

		return a;
	}

	/**
	 * Drops zeros and duplicates first, so each id is asked for at most once, then keys the result
	 * by useridhash.
	 */
	public Inttable getUserInfoTable(int[] uid) {
		uid = _uniqueuid(uid);
		Inttable t = new Inttable();
		ArrayList a = getUserInfoList(uid);
		for(int idx=0; idx<a.size(); idx++) {
			UserInfo ui = (UserInfo)a.get(idx);
			t.put(ui.useridhash, ui);
		}
		return t;
	}

	/**
	 * Keeps the first occurrence of each nonzero id in order: [3, 0, 5, 3, 7, 5] becomes [3, 5,
	 * 7]. Each element is compared with all earlier ones.
	 */
	private int[] _uniqueuid(int[]ids) {
		int[] o = new int[ids.length];
		int c = 0;

		for(int idx=0; idx<ids.length; idx++) {
			boolean b = true;
			int x = ids[idx];
			if(x==0) continue;
			for(int j=idx-1; j>=0; j--) {
				if(x==ids[j]) {
					b = false;
					break;
				}
			}
			if(b) o[c++] = x;
		}

		int[] ret = new int[c];
		System.arraycopy(o, 0, ret, 0, c);
		return ret;
	}

	/**
	 * Takes a UserInfo or an ArrayList of them; anything else is ignored.
	 */
	void addUserInfoCache(Object o) {
		synchronized(uicache) {
			if(o instanceof UserInfo) uicache.put(((UserInfo)o).useridhash, o);
			else if(o instanceof ArrayList) {
				ArrayList a = (ArrayList)o;
				for(int idx=0; idx<a.size(); idx++) {
					UserInfo ui = (UserInfo)a.get(idx);
					uicache.put(ui.useridhash, ui);
				}
			}
		}
	}

	/**
	 * Resolves each id from gicache, then by converting a cached GuildData, and fetches the rest
	 * in one get_guildinfos call. Results follow that order, and a failed fetch leaves the misses
	 * out.
	 */
	public ArrayList getGuildInfoList(int[] gid) {
		ArrayList a = new ArrayList();
		if(gid==null || gid.length==0) return a;
		int[] miss = new int[gid.length];
		int missnum = 0;
		synchronized(uicache) {
			GuildInfo gi;
			for(int idx=0; idx<gid.length; idx++) {
				gi = (GuildInfo)gicache.get(gid[idx]);
				if(gi!=null) a.add(gi);
				else {
					GuildData gd = (GuildData)gdcache.get(gid[idx]);
					if(gd!=null) {
						gi = gd.toGuildInfo();
						gicache.put(gi.id, gi);
						a.add(gi);
					}
					else {
						miss[missnum++] = gid[idx];
					}
				}
			}
		}

		if(missnum>0) {
			{
				int[] old = miss;
				miss = new int[missnum];
				System.arraycopy(old, 0, miss, 0, missnum);
			}
			try {
				GuildInfo[] gia = (GuildInfo[])GetAmped2.this.command("get_guildinfos", miss);
				synchronized(uicache) {
					for(int idx=0; idx<gia.length; idx++) {
						a.add(gia[idx]);
						gicache.put(gia[idx].id, gia[idx]);
					}
				}
			}
			catch(Exception e) {}
		}

		return a;
	}

	/**
	 * Same unique filtering as getUserInfoTable, keyed by guild id.
	 */
	public Inttable getGuildInfoTable(int[] gid) {
		gid = _uniqueuid(gid);
		Inttable t = new Inttable();
		ArrayList a = getGuildInfoList(gid);
		for(int idx=0; idx<a.size(); idx++) {
			GuildInfo gi = (GuildInfo)a.get(idx);
			t.put(gi.id, gi);
		}
		return t;
	}

	public void putGuildData(GuildData gd) {
		synchronized(gdcache) {
			gdcache.put(gd.id, gd);
		}
	}

	/**
	 * Server time in seconds until which getGuildData may answer from cache; -1 before the first
	 * fetch.
	 */
	int getguilddatatime = -1;
	/**
	 * Clock.time values of the last processed player and chat events, which checkChannelUpdate
	 * compares against.
	 */
	private int lastupdate_playerlist;
	private int lastupdate_chatlist;
	/**
	 * Server time in ms before which room-list polling is held back; static, so one value for the
	 * whole process.
	 */
	public static long refreshTime_roomlist;

	/**
	 * The 30-second window is shared by all guild ids: after any fetch, lookups within 30 s may
	 * use the own guild or gdcache, and after that every call fetches again and restarts the
	 * window. Example: a fetch at 1,000 s allows cached answers until 1,030 s.
	 */
	public GuildData getGuildData(int gid) {

		if(getguilddatatime != -1 && (getguilddatatime > (ServerTime.getTime()/1000))) {
			if(guilddata != null && guilddata.id == gid) return guilddata;
			GuildData gd;
			synchronized(gdcache) {
				gd = (GuildData)gdcache.get(gid);
				if(gd != null) return gd;
			}
		}

		getguilddatatime = (int)(ServerTime.getTime()/1000) + 30; //30sec
		try {
			GuildData[] gd = (GuildData[])GetAmped2.this.command("get_guilds", new int[] {gid});
			// An empty reply yields a placeholder named "???", which is cached like a real result.
			if(RaldelinUtil.isEmpty(gd)) {
				System.out.println("GuildData not found gid:" + gid);
				gd = new GuildData[] { new GuildData() };
				gd[0].name = "???";
			}

			if(guilddata!=null && guilddata.id==gd[0].id) guilddata = gd[0];
			putGuildData(gd[0]);
			return gd[0];
		}
		catch(Exception e) {
			System.out.println("getGuildData id:" + gid + ", " + e);
			// A failed request returns a placeholder named "?????" that is not cached.
			GuildData gd = new GuildData();
			gd.name = "?????";
			return gd;
		}
	}

	/**
	 * Never blocks: returns the own guild or a cached one, and otherwise caches and returns a
	 * "loading..." placeholder with the id set. The one-way reply later replaces that cache entry
	 * through GetGuildHandler, so callers must ask again to see the loaded data.
	 */
	public GuildData invokeGetGuildData(int gid) {
		if(guilddata!=null && guilddata.id==gid) return guilddata;
		synchronized(gdcache) {
			GuildData gd = (GuildData)gdcache.get(gid);
			if(gd!=null) return gd;
		}

		GuildData gd = new GuildData();
		gd.id = gid;
		gd.name = "loading...";

		try {
			onewayCommand(new GetGuildHandler(), "get_guilds", new int[] {gid});
			putGuildData(gd);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return gd;
	}

	/**
	 * Caches only the first guild of a non-empty array.
	 */
	private class GetGuildHandler implements Terminal.OnewayHandler {
		public void handleOnewayReturn(int cmd, Object o) {
			synchronized(chlock) {
				if(o instanceof GuildData[] && ((GuildData[])o).length>0) putGuildData(((GuildData[])o)[0]);
			}
		}
	}

	/**
	 * The server reply is applied first; the guild is then updated locally and cached without this
	 * member before the own guild fields are cleared.
	 */
	public void resignGuild() throws Exception {
		updateUserData(ga2_2.command("remove_guildmember", new Integer(userdata.info.useridhash)));
		guilddata.removeMember(userdata.info.useridhash);
		putGuildData(guilddata);
		guilddata = null;
		guildmember = null;
	}

	/**
	 * Uses cached entries and fetches all misses in one call. The reply is used only when its
	 * length equals the number of misses, pairing by index; otherwise, or on an error, only cached
	 * entries come back. The do-while(false) lets break skip the merge.
	 */
	public Inttable getDuelDataTable(int uid[])
	{
		Inttable table=new Inttable();
		if(uid==null||uid.length==0)return table;
		int miss[]=new int[uid.length];
		int missnum=0;
		synchronized(dueldatacache){
			for(int l=0;l<uid.length;l++){
				UserDuelData dd=(UserDuelData)dueldatacache.get(uid[l]);
				if(dd!=null){
					table.put(uid[l],dd);
				}else{
					miss[missnum++]=uid[l];
				}
			}
		}
		do{
			if(missnum>0){
				int old[]=miss;
				miss=new int[missnum];
				System.arraycopy(old,0,miss,0,missnum);
			}else return table;
			try{
				UserDuelData list[]=(UserDuelData[])command("get_dueldata_allentry",miss);
				if(list==null||list.length!=missnum)
					break;
				synchronized(dueldatacache){
					for(int l=0;l<list.length;l++){
						table.put(miss[l],list[l]);
						dueldatacache.put(miss[l],list[l]);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}while(false);
		return table;
	}

	/**
	 * Same scheme for records, with errors dropped silently.
	 */
	public Inttable getUserRecTable(int uid[])
	{
		Inttable table=new Inttable();
		if(uid==null||uid.length==0)return table;
		int miss[]=new int[uid.length];
		int missnum=0;
		synchronized(userreccache){
			for(int l=0;l<uid.length;l++){
				UserRecords rec=(UserRecords)userreccache.get(uid[l]);
				if(rec!=null){
					table.put(uid[l],rec);
				}else{
					miss[missnum++]=uid[l];
				}
			}
		}
		do{
			if(missnum>0){
				int old[]=miss;
				miss=new int[missnum];
				System.arraycopy(old,0,miss,0,missnum);
			}else return table;
			try{
				UserRecords list[]=(UserRecords[])command("get_userreclist",miss);
				if(list==null||list.length!=missnum)
					break;
				synchronized(userreccache){
					for(int l=0;l<list.length;l++){
						table.put(miss[l],list[l]);
						userreccache.put(miss[l],list[l]);
					}
				}
			}catch(Exception e){
			}
		}while(false);
		return table;
	}

	/**
	 * Holds item info for one kind and id. hashCode puts kind in the top 8 bits and the low 24
	 * bits of id below it, so kind 3 with id 0x12345 gives 0x03012345; equals compares kind and id
	 * only.
	 */
	private static class ItemInfo{
		final int kind;
		final int id;
		Inttable element;
		ItemInfo(int _kind,int _id){
			kind=_kind;
			id=_id;
		}
		boolean isCached(int elem){
			if(element!=null
			&&element.get(elem)!=null)
				return true;
			return false;
		}
		/**
		 * Marks an element that was requested or answered with null, so isCached can tell it from
		 * an element never asked for.
		 */
		private static final Object nullobj=new Object();
		Object putElement(int elem,Object o){
			if(element==null)
				element=new Inttable();
			return element.put(elem,(o!=null)?o:nullobj);
		}
		/**
		 * Returns null both for the marker and for an element never stored.
		 */
		Object getElement(int elem){
			if(element!=null){
				Object o=element.get(elem);
				return (o!=nullobj)?o:null;
			}else
				return null;
		}
		public int hashCode(){
			return (kind<<24)|(id&0xffffff);
		}
		public boolean equals(Object o){
			if(!(o instanceof ItemInfo))return false;
			if(this.kind==((ItemInfo)o).kind
			&& this.id==((ItemInfo)o).id)return true;
			return false;
		}
		ElementHandler getElementHandler(int elem,Terminal.OnewayHandler relay){
			return new ElementHandler(elem,relay);
		}
		/**
		 * Stores the reply for its element and then passes it on to the relay handler, if one was
		 * given.
		 */
		class ElementHandler implements Terminal.OnewayHandler{
			final int elem;
			final Terminal.OnewayHandler relay;
			ElementHandler(int _elem,Terminal.OnewayHandler _relay){
				elem=_elem;
				relay=_relay;
			}
			public void handleOnewayReturn(int cmd,Object o){
				ItemInfo.this.putElement(elem,o);
				if(relay!=null)
					relay.handleOnewayReturn(cmd,o);
			}
		}
	}
	/**
	 * The first call for an element stores the marker, sends get_iteminfo one-way and returns
	 * null; h then receives the reply. Later calls return the stored value, still null while the
	 * request is open, and do not call h. Storing the marker before sending keeps later calls from
	 * sending the same request again.
	 */
	public Object getItemInfo(Terminal.OnewayHandler h,
		int uid,int kind,int id,int elem){
		Hashtable uc=(Hashtable)iteminfocache.get(uid);
		ItemInfo ii=new ItemInfo(kind,id);
		if(uc!=null){
			ItemInfo t=(ItemInfo)uc.get(ii);
			if(t!=null)ii=t;
		}
		Object o=null;
		if(!ii.isCached(elem)){
			ii.putElement(elem,null);
			onewayCommand(ii.getElementHandler(elem,h),
				"get_iteminfo",new Object[]{uid,kind,id,elem});
		}else{
			o=ii.getElement(elem);
		}
		if(uc==null){
			uc=new Hashtable();
			iteminfocache.put(uid,uc);
		}
		// Put on every call so a newly created ItemInfo enters the per-user table.
		uc.put(ii,ii);
		return o;
	}

	// chat api
	public UserInfo[] getFriendList(){return (UserInfo[])friends.toArray(new UserInfo[friends.size()]);}
	public int getFriendListSize(){return friends.size();}
	public UserInfo[] getBlackList(){return (UserInfo[])blacklists.toArray(new UserInfo[blacklists.size()]);}
	public int getBlackListSize(){return blacklists.size();}
	public UserInfo[] getGuildMemberList(){return (UserInfo[])guilds.toArray(new UserInfo[guilds.size()]);}
	/**
	 * Entry id stored by processEntryIDUpdate or the friend and blacklist changes; 0 when unknown.
	 */
	public int getFriendEntryID(int uid){
		Integer i=(Integer)checkedeid.get(uid);
		return (i==null)?0:i.intValue();
	}
	/**
	 * Reverse search of checkedeid; 0 for entry id 0 or when no entry matches.
	 */
	public int getFriendUserID(int eid){
		if(eid==0)return 0;
		for(Inttable.Iterator ite=checkedeid.iterator();ite.next();){
			if(((Integer)ite.value()).intValue()==eid)
				return ite.key();
		}
		return 0;
	}
	/**
	 * Searches the player list, then friends through their stored entry ids, then guild members;
	 * null when none matches.
	 */
	public UserInfo getUserInfoByEntryID(int eid){
		if(eid==0)return null;
		UserInfo ui=playerlist.getByEntryID(eid);
		if(ui!=null)
			return ui;
		{
			int uid=getFriendUserID(eid);
			if(uid!=0){
				for(int l=0;l<friends.size();l++){
					ui=(UserInfo)friends.get(l);
					if(ui.useridhash==uid)
						return ui;
				}
			}
		}
		for(int l=0;l<guilds.size();l++){
			ui=(UserInfo)guilds.get(l);
			if(ui.entryid==eid)
				return ui;
		}
		return null;
	}
	/**
	 * On a miss it polls the player list synchronously (mask 1 with wait) and looks once more.
	 */
	public UserInfo getUserInfo_playerlist(int entryid) {
		if(entryid==0)return null;
		UserInfo ui=playerlist.getByEntryID(entryid);
		if(ui==null){
			invokeChannelUpdate(1,true);
			ui=playerlist.getByEntryID(entryid);
			GameSetting.getSetting().println("getUserInfo_playerlist ui:"+ui);
		}
		return ui;
	}
	public ChannelInfo[] getChannels(){return chlist.getList();}
	public ChannelInfo[] getChannels(int group){return chlist.getList(group);}
	public void setChannels(ChannelInfo i[]){chlist.setAll(i);}
	public ChannelInfo getCurrentChannel(){return chinfo;}
	/**
	 * The channel id is the top byte of the entry id: 0x05001234 resolves channel 5.
	 */
	public ChannelInfo getChannelInfo(int eid){return chlist.getChannelInfo(eid>>>24);}
	public PlayerList getPlayerList(){ return playerlist; }
	public GameRoomList getGameRoomList(int i){ return roomlist[i]; }
	public ChatMessageList getChatMessageList(){ return chatlist; }
	public int getWeekID(){ return weekid; }
	public PartyInfo[] getPartyList(){ return partylist; }
	public void setPartyList(PartyInfo[] p){ partylist=p; }

	/**
	 * Routes each event by id range: 10 to 16 to the player list, 20 to 26 to the room list the
	 * event names, 30 and 31 to the chat list, 36 to the server clock; other ids are ignored.
	 * ChannelEventHandler calls it under chlock.
	 */
	private void processChannelEvent(ChannelEvent ce[])
	{
		boolean cup=false;
		boolean rup=false;
		int time=Clock.time();
		for(int l=0;l<ce.length;l++){
			ChannelEvent e=ce[l];
			if(e.id>=10 && e.id<=16){
				lastupdate_playerlist=time;
				Object pup=playerlist.processChannelEvent(e);
				if(pup!=null) addUserInfoCache(pup);
			}else if(e.id>=20 && e.id<=26){
				rup=roomlist[e.roomlistid].processChannelEvent(e);
			}else if(e.id>=30 && e.id<=31){
				// In a batch that arrives while channelEventChecked is false, chat messages are
				// cleared; the chat update time is set either way.
				cup=chatlist.processChannelEvent(e);
				if(!channelEventChecked){
					chatlist.msgs.clear();
				}else if(cup){
					lastupdate_chatlist=time;
				}
				lastupdate_chatlist=time;
			}else if(e.id>=36 && e.id<=39){
				switch(e.id){
				case 36:
					updateServerTime(e.argv,0L);
					break;
				}
			}
		}
		// Every later batch keeps its chat messages.
		channelEventChecked=true;
	}

	/**
	 * Sequence numbers sent with get_events: 0 player list, 1 chat list, 2 to 5 room lists 0 to 3,
	 * and for 6 and 7 the server time since 2000 modulo 1,296,000,000 ms (15 days), which fits an
	 * int; any other id gives -1.
	 */
	public int seqOf(int i){
		switch(i){
		case 0: return playerlist.getSeq();
		case 1: return chatlist.getSeq();
		case 2: case 3: case 4: case 5:
			return roomlist[i-2].getSeq();
		case 6: case 7:
			long time=ServerTime.getTimeSince2000()%1296000000L;
			return (int)time;
		default: return -1;
		}
	}

	public boolean invokeChannelUpdate(int mask){
		return invokeChannelUpdate(mask,false);
	}
	/**
	 * Requests list events for the bits of mask. Bits 2 and 3 pass at most once per 2000 ms; when
	 * the hold time lies more than 30 s ahead, as after the clock going back, it is reset so the
	 * next call passes.
	 */
	public boolean invokeChannelUpdate(int mask,boolean wait){
		// -- room list updates (bits 2 and 3) at most every 2 sec
		if((mask&((1<<2)|(1<<3))) != 0) {
			if(ServerTime.getTime() >= refreshTime_roomlist) {
				refreshTime_roomlist = ServerTime.getTime()+2000L;
			}
			else {
				if(refreshTime_roomlist > ServerTime.getTime()+30000L) { // -- for fail safe
					refreshTime_roomlist = 0L; // -- clear
				}
				mask &= ~((1<<2)|(1<<3)); // -- remove update check
			}
		}
		// --
		if(mask==0) return true;
		// Each set bit from 0 to 7 adds a list id and its sequence: mask 3 sends [0, player seq,
		// 1, chat seq].
		int num=Integer.bitCount(mask);
		int i[]=new int[num*2];
		int c=0;
		for(int l=0;l<=7;l++){
			if( (mask&(1<<l))!=0 ){
				i[c]=l;
				i[c+1]=seqOf(l);
		GameSetting.getSetting().println("checking list update["+i[c]+"] seq:"+i[c+1]);
				c+=2;
			}
		}
		synchronized(chlock){
			// Outside a channel nothing is sent and false is returned.
			if(constate!=2)
				return false;
			try{
				// With wait the events are fetched and processed on this thread while chlock is
				// held; otherwise the handler processes the reply later. Any failure ends the
				// session through errorLogout.
				if(wait){
					Object o=command("get_events",i);
					new ChannelEventHandler().handleOnewayReturn(0,o);
				}else{
					onewayCommande(new ChannelEventHandler(),"get_events",i);
				}
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
				errorLogout(ex);
				return false;
			}
		}
	}

	public void invokeUserState(int i[]){
		onewayCommand(new EntryUpdateHandler(),"get_status_uid",i);
	}
	/**
	 * Pairs of user id hash and entry id: [101, 0x05000010, 202, 0] stores both, and
	 * getFriendEntryID then gives 0 for 202, as for an unknown id. The top panel's player list is
	 * told; errors there are ignored.
	 */
	void processEntryIDUpdate(int i[]){
		for(int l=0;l<i.length;l+=2)
			checkedeid.put(i[l],new Integer(i[l+1]));
		try{
			if(stagecon!=null&&stagecon.getStagePanel()!=null){
				StagePanel sp=(StagePanel)stagecon.getStagePanel();
				if(sp.getTopPanel()!=null)
					sp.getTopPanel().playerlist.friendStateChanged(i);
			}
		}catch(Exception e){}
	}
	public void setChannelUpdateMask(int m){ listmask=m; }
	public int getChannelUpdateMask(){ return listmask; }
	/**
	 * lastclock_get_event records the latest player or chat update seen; checkMask holds list bits
	 * that must be polled once after StageConnector.Remote.check_get_event is raised; ping_timer
	 * counts idle checks; do_update asks for a full friend-state query.
	 */
	private int lastclock_get_event=0;
	private int checkMask=0;
	private int ping_timer=0; // for a situation where get_event is frozen.
	private boolean do_update=false;

	// mask bits: 0 player list, 1 chat list, 2-3 room lists, 7 ping
	protected void checkChannelUpdate()
	{
		// A zero mask, set on logout and for local stages, disables polling.
		if(listmask==0) return;
		int time=Clock.time();
		// Seconds of Clock.time modulo 1000: 12,345,678 ms gives 345, and the method acts once per
		// value. The wrap at 1000 can shorten one interval.
		int sec=time/1000%1000;
		if(sec==listsec) return;
		int mask=0;
		int[] invokefriends = null;
		synchronized(chlock){
			if(constate!=2)
				return;
			listsec=sec;
			// Condition 2 skips list polling; only the idle ping below can still be sent.
			if(condition!=2){
				boolean enable_custom_get_event = true;
				// A list is due when its bit is in listmask and the second divides by its
				// interval: with pintv 9, second 342 is due.
				if((listmask&(1<<0)) != 0 && sec%pintv==0) mask|=(1<<0);
				if((listmask&(1<<1)) != 0 && sec%cintv==0) mask|=(1<<1);
				if((listmask&(1<<2)) != 0 && sec%rintv==0) mask|=(1<<2);
				if((listmask&(1<<3)) != 0 && sec%rintv==0) mask|=(1<<3);
				// Room lists are polled only while the stage menu shows a tournament or guardian
				// list.
				if((mask&((1<<2)|(1<<3))) != 0
				&& stagecon!=null && (stagecon.getStagePanel() instanceof StagePanel)){
					Container c=((StagePanel)stagecon.getStagePanel()).getStageMenuHandler().getContent();
					if( !((c instanceof TournamentListPanel) || (c instanceof GuardianListPanel)) ){
						mask &=~((1<<2)|(1<<3)); // remove room update check
					}
				}
				if( enable_custom_get_event ){
					boolean enable_playerlist=false;
					// A raised static flag forces one player poll and one chat poll; it is cleared
					// here.
					if(StageConnector.Remote.check_get_event){
						checkMask=(1<<0)|(1<<1);
						StageConnector.Remote.check_get_event = false;
					}
					boolean need_get_event = false;
					// For a remote stage the top panel decides whether the player list is shown
					// and may ask for one event fetch; that request is consumed.
					if(stagecon instanceof StageConnector.Remote){
						TopPanel tp=stagecon.getTopPanel();
						if(tp!=null){
							enable_playerlist = tp.isEnablePlayerList();
							if((mask & (1<<0))!=0){
								need_get_event = tp.need_get_event;
								tp.need_get_event = false;
							}
						}
					}
					if( (mask & (1<<0))!=0 ){
						if(lastclock_get_event<lastupdate_playerlist)
							lastclock_get_event=lastupdate_playerlist;
						// A due player poll is kept only when forced or asked for by the top
						// panel.
						if( (checkMask & (1<<0))!=0 ){
							checkMask &=~(1<<0);
						}else if(!need_get_event){
							mask &=~(1<<0);
						}
						pintv=9;
					}
					if( (mask & (1<<1))!=0 ){
						if(lastclock_get_event<lastupdate_chatlist) 
							lastclock_get_event=lastupdate_chatlist;
						// A due chat poll is dropped when not forced and the last chat event is 15
						// s old or older.
						if((checkMask & (1<<1))==0 && time>=lastupdate_chatlist+15000){
							mask &=~(1<<1); // get_event interval 15sec.
						} else checkMask &=~(1<<1);
						cintv=6;
					}
				// -- friend state
					if( sec % pintv==1 && userdata.relations!=null && userdata.relations.getFriendsSize() > 0 ){
						// Friend states are checked one second after each player slot, and seq
						// cycles 0 to 3: with pintv 9 and second 19, 19 % 9 is 1 and 19 / 9 % 4 is
						// 2. On seq 1 to 3, with a player update under 15 s old and the list
						// shown, only friends seen in the player list are asked; seq 0 schedules a
						// full query.
						int seq=sec / pintv % 4; // 0,1,2,3
						if( (lastupdate_playerlist+15000) > time && seq!=0 && enable_playerlist && !do_update ){
			// -- It is possible to see the other party in the player list by get_event.
			// -- there is no need get_status for this friend.
							int friendUIDs[] = userdata.relations.getFriendUIDs();
							int pnum = playerlist.players.size();
							int on_uihs[]=new int[pnum];
							int num=0;
							for(int i=0;i<pnum;i++){
								UserInfo ui = (UserInfo)playerlist.players.get(i);
								if( RaldelinUtil.indexOf( friendUIDs,ui.useridhash ) >= 0 ){ 
									on_uihs[num++]=ui.useridhash;
								}
							}
							if( num > 0 ){
								invokefriends = new int[num];
								System.arraycopy(on_uihs,0, invokefriends,0,num);
							}
						}else if( seq==0  ){
			// -- request the state of all friends on the next check.
							do_update = true;
						}
					}
					// The full query goes out once the player list is shown.
					if( do_update && enable_playerlist ){
						invokefriends = userdata.relations.getFriendUIDs();
						do_update = false;
					}
				}else{
					pintv=13;
					cintv=6;
					if( sec % pintv==1 && userdata.relations!=null && userdata.relations.getFriendsSize() > 0 ){ 
						int friendUIDs[] = userdata.relations.getFriendUIDs();
						invokefriends = friendUIDs;
					}
				}
			}
			// After 20 checks with nothing to send, bit 7 is sent as a ping.
			if(mask == 0 && invokefriends == null){ // ping for a situation where get_event is frozen.
				ping_timer++;
				if(ping_timer >= 20){
					mask|=(1<<7);
					ping_timer=0;
				}
			}else{
				GameSetting.getSetting().println("checkMask:"+checkMask+", mask:"+mask+", pintv:"+(sec % pintv)+", cintv:"+(sec % cintv)+", lastclock_get_event:"+lastclock_get_event+", lastupdate_playerlist:"+lastupdate_playerlist+", lastupdate_chatlist:"+lastupdate_chatlist+", invokefriends:"+invokefriends);
				ping_timer=0;
			}
		}
		// Requests are sent after chlock is released.
		if(invokefriends!=null){
			invokeUserState(invokefriends);
		}
		invokeChannelUpdate(mask);
	}

	/**
	 * Remembers the channel and terminal of the request; a reply arriving after a channel switch
	 * or reconnect is dropped.
	 */
	public class ChannelEventHandler implements Terminal.OnewayHandler {
		final int chid;
		final Terminal t;
		public ChannelEventHandler(){
			chid=chinfo.chid;
			t=term;
		}
		public void handleOnewayReturn(int cmd,Object o){
			synchronized(chlock){
				if(chinfo==null||chid!=chinfo.chid||t!=term) return;
				if(o instanceof ChannelEvent[])
					processChannelEvent((ChannelEvent[])o);
			}
		}
	}
	/**
	 * Applies int[] replies under chlock.
	 */
	private class EntryUpdateHandler implements Terminal.OnewayHandler {
		public void handleOnewayReturn(int cmd,Object o){
			synchronized(chlock){
				if(o instanceof int[])
					processEntryIDUpdate((int[])o);
			}
		}
	}
	/**
	 * Decides whether a request from eid may be answered. Outside a channel or for an unknown
	 * sender it returns false without telling the server; every other refusal sends non_replyable
	 * with a reason: 3 for a blacklisted sender, 1 for an open modal, event scene, tutorial or
	 * skin edit, 2 for condition 2.
	 */
	public boolean replyAbleCheck(int eid)
	{
		if(constate!=2)
			return false;
		UserInfo ui=getPlayerList().getByEntryID(eid);
		if(ui==null)return false;
		if(userdata.relations.isBlackList(ui.useridhash)){
			onewayCommand(null,"non_replyable",new int[]{eid,3});
			return false;
		}
		if(modalcnt!=null){
			onewayCommand(null,"non_replyable",new int[]{eid,1});
			return false;
		}
		if(condition==2){
			onewayCommand(null,"non_replyable",new int[]{eid,2});
			return false;
		}
		if( (stagecon instanceof StageConnector.EventScene) ){
			onewayCommand(null,"non_replyable",new int[]{eid,1});
			return false;
		}
		if(stagecon instanceof StageConnector.Remote){
			Container sp=stagecon.getStagePanel();
			if(sp instanceof StagePanel && ((StagePanel)sp).isTutorial()){
				onewayCommand(null,"non_replyable",new int[]{eid,1});
				return false;
			}
			if(sp instanceof MyRoomStagePanel && ((MyRoomStagePanel)sp).isSkinEdit()){
				onewayCommand(null,"non_replyable",new int[]{eid,1});
				return false;
			}
		}
		return true;
	}
	public void tellMessageReceived(ChatMessage m){
		chatlist.addMessage(m);
	}
	public void partyTellMessageReceived(ChatMessage m){
		// In practice stages a party message goes to the stage panel instead of the chat list.
		boolean ispractice = stagecon!=null && ((stagecon.getStagePanel() instanceof PracticeStagePanel) || (stagecon.getStagePanel() instanceof NewPracticeStagePanel));
		if(ispractice){
			if(stagecon.getStagePanel() instanceof PracticeStagePanel)
				((PracticeStagePanel)stagecon.getStagePanel()).receivedPartyTell(m);
			else if(stagecon.getStagePanel() instanceof NewPracticeStagePanel)
				((NewPracticeStagePanel)stagecon.getStagePanel()).receivedPartyTell(m);
		}else{
			chatlist.addMessage(m);
		}
	}
	/**
	 * The text is filtered before the top panel sees it.
	 */
	public void newMessageReceived(MailMessage m){
		m.message=ChatFilter.throughFilter(m.message);
		newMessagesReceived();
		if(stagecon==null)return;
		TopPanel t=stagecon.getTopPanel();
		if(t!=null) t.newMessage(m);
	}
	/**
	 * The message key ends with the reason in element 1: reason 3 uses
	 * "$chatinfo.info.non_replyable3".
	 */
	public void nonReplyableReceived(Object arg){
		int eid = RaldelinUtil.argi(arg,0);
		String name = getPlayerList().getByEntryID(eid).name;
		ChatMessage msg=ChatMessage.attend(
		GameSetting.getSetting().getLocalText(
		"$chatinfo.info.non_replyable"+RaldelinUtil.argi(arg,1),name));
		chatlist.addMessage(msg);
	}

    /**
     * ssid of the connected stage server, -1 without one; getStageServerID returns it.
     */
    protected int stagessid = -1;
    
    //	----------------------------------------------------------------------------
    //							GAME ROOM Class Manager
    //	----------------------------------------------------------------------------
    public class ExitRoomListener implements ActionListener
    {
        /**
         * @see raldelin.kwt.event.ActionListener#actionPerformed(raldelin.kwt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent e )
        {
            // Only "exit" is handled, and modifiers -1 force the exit. If leaving fails it stops
            // there; otherwise player and chat polling resume and the home lounge is entered,
            // falling back to the world map on failure.
            if ("exit".equals(e.getActionCommand()) )
            { 
            	try
            	{ 
            		
            		exitGameRoom( (e.getModifiers() == -1)? true: false); 
            		}
            	catch (Exception ex)
            	{ 
            		ex.printStackTrace();
            		return;
            		}
            	

            	setChannelUpdateMask(3);

                try
                {
                    connectHomeLounge();
                    StageConnector sc = GetAmped2.ga2_2.getStageConnector();
                    
                    if ( sc != null)
                    	sc.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
                    
                    
                } catch (Exception ex) 
                {
                
                
                    ex.printStackTrace();
                    System.err.println("YABA- "+this);
                    showWorldMap();
                    
                }
                
            }
                
        }
    }

    /**
     * Adds menu kind -10 to the accept panel on layer 7 after replyAbleCheck passes.
     */
    public void friendInvited(Object arg){
        if(!replyAbleCheck(RaldelinUtil.argi(arg,0)))return;
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-10, arg);
        }
    }

    /**
     * With a UserRelations, the new friend is the first index where the same id becomes enabled,
     * and failing that the last friend of the new list. A Number gives the id directly. Either way
     * the friend list and relations are updated, and rank progress of kind 2 with the friend count
     * may change the items, which are then applied.
     */
    public void friendAccepted(Object arg){
        UserData ud = getUserData();
        if(arg instanceof UserRelations){
            UserRelations newRelations = (UserRelations)arg;
            UserRelations relations = ud.relations;
            int fuid = 0;
            for(int i=0; i<relations.getFriendsSize(); i++){
                UserRelations.Friend f1 = relations.friendAt(i);
                UserRelations.Friend f2 = newRelations.friendAt(i);
                if(f1.uidhash == f2.uidhash && !f1.enabled && f2.enabled){
                    fuid = f1.uidhash;
                    break;
                }
            }
            if(fuid == 0){
                fuid = newRelations.friendUIDAt(newRelations.getFriendsSize()-1);
            }
            _addFriendList(fuid);
            updateUserData(arg);
            UserRank ur = ud.items.getUserRank(false);
            if(ur!=null && ur.progress(2,
                newRelations.getFriendsNum())){
                updateUserData(ud.items);
            }
        } else
        if(arg instanceof Number){
            int fuid = ((Number)arg).intValue();
            _addFriendList(fuid);
            ud.relations.addFriend(fuid);
            updateUserData(ud.relations);
            UserRank ur = ud.items.getUserRank(false);
            if(ur!=null && ur.progress(2,
                ud.relations.getFriendsNum())){
                updateUserData(ud.items);
            }
        }
    }

    /**
     * Does nothing when the id is already listed or the player is not in the player list;
     * otherwise it announces the friend, lists it and stores its entry id.
     */
    private void _addFriendList(int uid){
        for(int l=0;l<friends.size();l++){
	    UserInfo fui = (UserInfo)friends.get(l);
	    if(fui.useridhash == uid)return;
        }
        UserInfo ui = getPlayerList().getByHash(uid);
        if(ui != null){
	    ChatMessage msg = ChatMessage.info(GameSetting
					 .getSetting().getLocalText(
			   "$chatinfo.info.friend_added",ui.name));
	    chatlist.addMessage(msg);
            friends.add(ui);
	    checkedeid.put(ui.useridhash,new Integer(ui.entryid));
	}
    }

    /**
     * Local removal and rank progress happen under this object's monitor. The server is told only
     * when the relations really held the friend, and the chat notice appears only when master is
     * set. Failures are swallowed.
     */
    public void removeFriend(UserInfo ui, boolean master){
        try {
            boolean removed;
            synchronized(this) {
                removed = userdata.relations.removeFriend(
                    ui.useridhash);
                for(int l=0;l<friends.size();l++){
                    UserInfo fui = (UserInfo)friends.get(l);
                    if(fui.useridhash == ui.useridhash){
                        friends.remove(l);
                        break;
                    }
                }
                checkedeid.remove(ui.useridhash);
                if(removed) {
                    UserRank ur = userdata.items.getUserRank(false);
                    if(ur != null)ur.progress(
                        2,
                        userdata.relations.getFriendsNum() );
                }
            }
            if(removed) {
                if(master) {
                    ChatMessage msg = ChatMessage.info(GameSetting
                        .getSetting().getLocalText(
                        "$chatinfo.info.friend_removed",ui.name));
                    chatlist.addMessage(msg);
                }
                ga2_2.command("remove_friend",new Object[] {
                    new Integer(ui.useridhash), Boolean.valueOf(master)
                });
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Posts a type 11 message naming the player who declined.
     */
    public void friendRejected(Object arg){
        if(arg instanceof Number){
            int eid = ((Number)arg).intValue();
            String name = getPlayerList().getByEntryID(eid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText(
                "$chatinfo.info.friend_rejected",name);
            chatlist.addMessage(m);
        }
    }

    /**
     * Returns false once blacklistmax entries exist. The server change and the stage ignore happen
     * first; an id already listed returns true without a message, and a failure returns true as
     * well.
     */
    public boolean addBlackList(UserInfo ui){
        if(blacklists.size() >= GameSetting.getSetting().blacklistmax)
            return false;
        try {
            Object obj = ga2_2.command("add_ignore",
                new Integer(ui.useridhash) );
            ga2_2.updateUserData(obj);
            if(stagecon != null)
                stagecon.addIgnore(ui.useridhash);
            for(int l=0;l<blacklists.size();l++){
	        UserInfo fui = (UserInfo)blacklists.get(l);
	        if(fui.useridhash == ui.useridhash)return true;
            }
            ChatMessage msg = ChatMessage.info(GameSetting
				      .getSetting().getLocalText(
                "$chatinfo.info.black_added",ui.name));
            chatlist.addMessage(msg);
            blacklists.add(ui);
	    checkedeid.put(ui.useridhash,new Integer(ui.entryid));
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The entry id stays stored for the removed user.
     */
    public void removeBlackList(UserInfo ui){
        try {
            Object obj = ga2_2.command("remove_ignore",
                new Integer(ui.useridhash) );
            ga2_2.updateUserData(obj);
            if(stagecon != null)
                stagecon.removeIgnore(ui.useridhash);
            for(int l=0;l<blacklists.size();l++){
	        UserInfo blui = (UserInfo)blacklists.get(l);
	        if(blui.useridhash == ui.useridhash){
                    blacklists.remove(l);
                    break;
                }
            }
            checkedeid.put(ui.useridhash,new Integer(ui.entryid));
            ChatMessage msg = ChatMessage.info(GameSetting
				      .getSetting().getLocalText(
                "$chatinfo.info.black_removed",ui.name));
            chatlist.addMessage(msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -30 is the quest menu; closeQuest removes it together with -31.
     */
    public void showQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-30, null);
        }
    }

    public void closeQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.clearMenus(-30);
            panel.clearMenus(-31);
        }
    }

    public void showHasQuest(){
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-31, null);
        }
    }

    /**
     * Arguments: [command, host entry id, ...]. For the own stall, command 0 updates customers
     * from element 2 and command 1 applies user data from element 4 and marks elements 2 and 3 as
     * sold. For the stall being browsed the same commands update that view. Fewer than three
     * elements, no stage or no lounge panel do nothing.
     */
    public void rotenUpdate(Object arg){
        if(arg instanceof Object[] && ((Object[])arg).length>=3
            && stagecon != null){
            Container sp = stagecon.getStagePanel();
            if(sp instanceof LoungeStagePanel){
                LoungeStagePanel lsp = (LoungeStagePanel)sp;
                int cmd = RaldelinUtil.argi(arg, 0);
                int host = RaldelinUtil.argi(arg, 1);
                if(host == entryid){
                    switch(cmd){
                    case 0:
                        if(lsp.rsp != null)
                            lsp.rsp.updateCustomers(
                                (int[])RaldelinUtil.argv(arg,2) );
                        break;
                    case 1:
                        updateUserData(RaldelinUtil.argv(arg,4));
                        stagecon.updateUserData(getUserData());
                        if(lsp.rsp != null)
                            lsp.rsp.updateSoldOut(
                                RaldelinUtil.argi(arg,2),
                                RaldelinUtil.argi(arg,3),
                                getUserData() );
                        break;
                    }
                } else if(lsp.rbp != null && lsp.rbp.getHostID() == host){
                    switch(cmd){
                    case 0:
                        lsp.rbp.updateCustomers(
                            (int[])RaldelinUtil.argv(arg,2) );
                        break;
                    case 1:
                        lsp.rbp.updateSoldOut(
                            RaldelinUtil.argi(arg,2),
                            RaldelinUtil.argi(arg,3), 1 );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Closes the browsed stall only when its host matches element 0.
     */
    public void rotenClose(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp =
                (LoungeStagePanel)stagecon.getStagePanel();
            int host = RaldelinUtil.argi(arg,0);
            if(lsp.rbp != null && lsp.rbp.getHostID() == host){
                lsp.rbp.forceClose();
            }
        }
    }

    public void rotenTell(Object arg){
        ChatMessage m = (ChatMessage)arg;
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            RotenChatLog rcl =
                ((LoungeStagePanel)stagecon.getStagePanel()).
                getRotenChat();
            if(rcl != null)rcl.addMessage(m);
        }
    }
    
    public void globalShopUpdate(Object arg) {
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp =
                (LoungeStagePanel)stagecon.getStagePanel();
            lsp.updateGlobalShop(arg);
        }
    }

    /**
     * With automatch, mark 8 is shown. An open duel panel takes the room and element 1; otherwise,
     * when element 2 is 0, the room is entered directly behind shutter 2, falling back to the
     * world map.
     */
    public void startDuel(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof StagePanel){
            if(GameSetting.getSetting().automatchenabled) {
                ((StagePanel)stagecon.getStagePanel()).setPlayerMark(8);
            }
            DuelBattlePanel dbp =
                ((StagePanel)stagecon.getStagePanel()).dbp;
            if(dbp != null) {
                dbp.startDuel((GameRoomInfo)RaldelinUtil.argv(arg,0),
                    RaldelinUtil.argi(arg,1));
            } else {
                if(RaldelinUtil.argi(arg,2) == 0) {
                    ShutterManager.getManager().prepare(2);
                    ShutterManager.getManager().closeAndWait();
                    try {
                        ga2_2.connectGameRoom(
                            (GameRoomInfo)RaldelinUtil.argv(arg,0), true );
                        ga2_2.getStageConnector().getContainer().
                            addActionListener(
                                new WorldMapScene.ExitRoomListener() );
                    } catch (Exception ex){
                        ex.printStackTrace();
                        ga2_2.showWorldMap();
                        ShutterManager.getManager().open();
                    }
                }
            }
        }
    }

    /**
     * Pending automatch argument: element 0 the room, element 1 the start time in server ms. It is
     * cleared after the connect attempt.
     */
    private Object automatcharg = null;
	public boolean reentryautomatch=false;

    public Object getAutomatchArg() {
        return automatcharg;
    }

    /**
     * Passed to setMark, which reads element 0: 12 for rooms with gameid 5, 6 otherwise.
     */
    private static final int[] automatchMarkID = {6};
    private static final int[] automatchGuildMarkID = {12};

    public void matchStage(Object arg) {
        automatcharg = arg;
        GameRoomInfo gri = (GameRoomInfo)RaldelinUtil.argv(automatcharg, 0);
        setMark(gri.gameid == 5 ?
                automatchGuildMarkID : automatchMarkID);
        AutoMatchInfoWindow.show(automatcharg,stagecon.getTopPanel());
    }

    /**
     * Guards against starting the same automatch twice.
     */
    boolean isStartStage = false;
    // world map link id used for the last lounge connection
    int wmaplinkid;
    /**
     * Current lounge, null inside rooms; storeNavigation, getLoungeID and gotoInvited read it.
     */
    protected LoungeInfo lounge;
    protected String stageaddr;

    /**
     * Acts only when automatch is on for the setting and the channel, an argument is pending, no
     * start is running and the start time has passed; it then waits at most 1 s for the connect
     * thread.
     */
    public void startStage() {
        if(getCurrentChannel() == null)return;
        if(GameSetting.getSetting().automatchenabled
            && getCurrentChannel().automatch_enable) {
            if(getAutomatchArg() == null)return;
            if(isStartStage)return;
            //開始時刻前なら何もしない
            if(ServerTime.getTime() < (Long)RaldelinUtil.argv(automatcharg, 1))return;
            isStartStage = true;
            if(stagecon != null && stagecon.getStagePanel() instanceof StagePanel) {
                Thread t = connectgameroomproc();
                try {
                    t.join(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The thread waits 700 ms, closes the shutter and connects; the pending argument and the guard
     * are cleared whatever happens.
     */
    Thread connectgameroomproc() {
        Thread t = new Thread() {
            public void run() {
                GetAmped2 ga21 = GetAmped2.getAmped2();
                try {
                    Thread.sleep(700L);
                } catch (Exception e) {
                }
                ShutterManager.getManager().prepare(2);
                ShutterManager.getManager().closeAndWait();
                try {
                    ga21.connectGameRoom(
                        (GameRoomInfo)RaldelinUtil.argv(automatcharg, 0), true );
                    ga21.getStageConnector().getContainer().
                        addActionListener(
                            new WorldMapScene.ExitRoomListener() );
                } catch (Exception ex){
                    ex.printStackTrace();
                    ga21.showWorldMap();
                    ShutterManager.getManager().open();
                } finally {
                    automatcharg = null;
                    isStartStage = false;
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Returns false when the lounge automatch exit is declined, or when a match is already
     * pending, after telling the user.
     */
    public boolean confirmRejectAutomatch(Container c, int layout) {
        if(getStageConnector().getStagePanel() instanceof LoungeStagePanel
            && getStageConnector().getPlayer().isPlayAutomatch()) {
            if(!((LoungeStagePanel)getStageConnector().getStagePanel())
                .confiemAutoMatchExit(c, layout))return false;
            if(getAutomatchArg() != null) {
                AmpedPopupWindow.smallInfoPopup(GameSetting.getSetting()
                    .getLocalText("$automatch.confirm.matching"), c, layout);
                return false;
            }
        }
        return true;
    }

    public void setMark(Object arg) {
        if(stagecon != null && stagecon.getStagePanel() instanceof StagePanel) {
            int mark = RaldelinUtil.argi(arg, 0);
            ((StagePanel)stagecon.getStagePanel()).setPlayerMark(mark);
        }
    }
    
    /**
     * With an open duel panel and a yes within the 5-second countdown, rematch is set to 1 and a
     * challenge is sent; every other case sets rematch -1 and the own condition to 5.
     */
    public void acceptDuel(Object arg){
        if(stagecon == null)return;
        if(stagecon.getStagePanel() instanceof StagePanel){
            DuelBattlePanel dbp =
                ((StagePanel)stagecon.getStagePanel()).dbp;
            if(dbp != null){
                UserInfo info = dbp.getUserInfo((Integer)arg);
                if(info != null &&
                    "yes".equals(
                    dbp.confiemPopupCountdown(
                        GameSetting.getSetting().getLocalText(
                            "$duel.request.accept", info.name
                        ), 5,
                        dbp.getKWTManager() )
                    ) ) {
                    try {
                        onewayCommand(null, "duel_setrematch", new int[]
                            {info.entryid, 1});
                        onewayCommand(null, "duel_challenge", new Object[]
                            {info.entryid, new Integer(0), new int[]{-1, -1},
                            new Integer(0)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            try {
                onewayCommand(null, "duel_setrematch", new int[]
                    {((Integer)arg).intValue(), -1});
                onewayCommand(null, "duel_setcondition", new int[]
                    {getUserInfo().entryid, 5});
            } catch (Exception e) {
            }
        }
    }

    /**
     * The state drops to 0 and the stage is let go at once; the UI thread later resets the panels,
     * shows the stop notice, closes the guard object and exits with status 0.
     */
    public void shutdownClient() {
        synchronized(chlock){
            constate = 0;
        }
        if(stagecon != null) {
            stagecon = null;
            stagessid = -1;
            orgstagecon = null;
        }
        KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
            public void timerInvoked(TimerEvent e){
                synchronized(KWTManager.PAINT_LOCK){
                    root.initPanel();
                }
                logout();
                String msg = GameSetting.getSetting().getLocalText("$error.stopserver");
                AmpedDialog.showInfoDialog(msg, kwt);
                closeGameGuard();
                System.exit(0);
            }
        });
    }

    /**
     * Same as shutdownClient but with the invalid-equipment error and exit status 1.
     */
    public void enforceShutdownClient() {
        synchronized(chlock){
            constate = 0;
        }
        if(stagecon != null) {
            stagecon = null;
            stagessid = -1;
            orgstagecon = null;
        }
        KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
            public void timerInvoked(TimerEvent e){
                synchronized(KWTManager.PAINT_LOCK){
                    root.initPanel();
                }
                logout();
                String msg = GameSetting.getSetting().getLocalText("$error.equip.invalid");
                AmpedDialog.showErrorDialog(msg, null, kwt);
                closeGameGuard();
                System.exit(1);
            }
        });
    }
    
    private void startMatchingBattle(Object arg) {
        if(!(arg instanceof GameRoomInfo))return;
        GameRoomInfo gri = (GameRoomInfo)arg;
        if(!(getCurrentRoomInfo() instanceof GameRoomInfo))return;
        try {
            connectGameRoom(gri, true);
            getStageConnector().getContainer().
                addActionListener(new ExitRoomListener());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void endMatchingBattle(Object arg) {
        if(!(arg instanceof GameRoomInfo))return;
        GameRoomInfo gri = (GameRoomInfo)arg;
        if(!(getCurrentRoomInfo() instanceof GameRoomInfo))return;
        try {
            connectGameRoom(gri, true);
            getStageConnector().getContainer().
                addActionListener(new ExitRoomListener());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restriction bit 0x40 refuses trades with reason 3; otherwise menu kind -11 is added.
     */
    public void tradeInvited(Object arg){
        int eid = RaldelinUtil.argi(arg,0);
        if(!replyAbleCheck(eid))return;
        if((userdata.restrict & 0x40) != 0) {
            onewayCommand(null, "non_replyable", new int[]
                {eid, 3});
            return;
        }
        Component c = root.layerAt(7).getComponent();
        if(c instanceof AcceptMenuPanel){
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-11, arg);
        }
    }

    public void tradeRejected(Object arg){
        if(arg instanceof Integer){
            int entryid = ((Integer)arg).intValue();
            String name = getPlayerList().getByEntryID(entryid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText(
                "$chatinfo.info.trade_rejected",name);
            chatlist.addMessage(m);
        }
    }

    /**
     * The animation and the modal window run on a new thread. modalcnt holds the window while it
     * is open, so replyAbleCheck refuses other requests and tradeUpdate reaches it.
     */
    public void tradeStart(Object arg){
        Object[] args = (Object[])arg;
	ChatMessage msg = ChatMessage.attend(GameSetting
				.getSetting().getLocalText(
        "$chatinfo.info.trade_start",((UserInfo)args[0]).name));
	chatlist.addMessage(msg);
        new Thread() {
            public void run() {
                KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tradestart.kwt");
                Container c = srt.createContainer(srt.getLibrary());
                c.bnd.set(srt.bnd);
                c.p.setPosition(400,300);
                c.updateMatrix();
                synchronized(KWTManager.PAINT_LOCK) {
                    root.add(c);
                }
                c.playSound(1004);
                c.performMethodAndWait("start");
                TradeWindow w = new TradeWindow();
                w.setMyData(userdata);
                w.setPartnerInfo((UserInfo)args[0]);
                modalcnt = w;
                AmpedDialog.showAmpedDialog( w, kwt );
                modalcnt = null;
            }
        }.start();
    }
    
    public void tradeUpdate(Object arg) {
        boolean isTradeWindow = (modalcnt instanceof TradeWindow);
        if(isTradeWindow)
            ((TradeWindow)modalcnt).tradeUpdate(arg);
    }

    public void tradeCancel(){
        if(modalcnt instanceof TradeWindow)
            ((TradeWindow)modalcnt).close();
        ChatMessage msg = ChatMessage.attend(GameSetting
            .getSetting().getLocalText("$chatinfo.info.trade_canceled"));
        chatlist.addMessage(msg);
    }

    /**
     * Only with an open trade window: plays the success animation, closes the window and notes it
     * in chat.
     */
    public void tradeFinish() {
        if (modalcnt instanceof TradeWindow) {
            KWTStruct srt =
                LookAndFeel.getLAF().getKWTStruct("kwtdocs/tradeok.kwt");
            Container c = srt.createContainer(srt.getLibrary());
            c.bnd.set(srt.bnd);
            c.p.setPosition(400, 300);
            c.updateMatrix();
            synchronized(KWTManager.PAINT_LOCK) {
                root.add(c);
            }
            c.playSound(1108);
            c.performMethodAndWait("start");
            ((TradeWindow) modalcnt).close();
            ChatMessage msg = ChatMessage.info
                ( GameSetting.getSetting().getLocalText
                  ("$chatinfo.info.trade_finished"));
                chatlist.addMessage(msg);
        }
    }

    /**
     * A nonzero condition refuses with reason 1; otherwise menu kind -20 is added.
     */
    public void gameInvited(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        if (condition != 0) {
            onewayCommand(null, "non_replyable",
                          new int [] {RaldelinUtil.argi(arg,0),1});
            return;
        }

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-20, arg);
        }
    }

    /**
     * Ignored when the condition is nonzero or any room member is blacklisted. Element 3 equal to
     * 1 uses NPC 604 and a fixed text, otherwise NPC 700 and a text keyed by element 2; the NPC's
     * chat event 90 goes to stage parameter 501 and the menu kind is -21 or -22.
     */
    public void gameDraftInvited(Object arg) {
        if (condition != 0) return;

        Object o = RaldelinUtil.argv(arg,1);
        if (userdata != null && o instanceof GameRoomInfo) {
            GameRoomInfo info = (GameRoomInfo) o;
            for (int i=0;
                    info.members != null && i < info.members.length; i++) {
                UserInfo ui = playerlist.getByEntryID(info.members[i]);
                if (ui != null &&
                    userdata.relations.isBlackList(ui.useridhash))
                    return;
            }
        }

        if (stagecon == null) return;

        StagePanel sp = (StagePanel)stagecon.getStagePanel();
        if (sp == null || sp.con == null) return;
        if (sp.con.getStage() == null) return;

        boolean gat = RaldelinUtil.argi(arg,3) == 1;

        PlayerModel p;
        String mes;
        if (gat) {
            p = (PlayerModel)sp.con.getStage().getNPCModel(604);
            mes = "$menu.gat.announce";
        } else {
            p = (PlayerModel)sp.con.getStage().getNPCModel(700);
            mes = "$menu.megaforce.announce"+RaldelinUtil.argi(arg,2);
        }
        if (p == null) return;

        ChatMessage m = new ChatMessage
            ((byte)0,0,
            GameSetting.getSetting().getLocalText(mes));

        BasicAmpedEvent e = BasicAmpedEvent.create
            (p.getID(), 90, m);

        sp.setParam(501, e);

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu
                (gat ? -21 : -22, arg);
        }
    }


    public void guildInvited(Object arg) {

        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-12, arg);
        }
    }

    /**
     * Element 0 is the joining entry id and element 1 the guild data, applied through
     * updateUserData.
     */
    public void guildAccepted(Object arg) {
        int eid = RaldelinUtil.argi(arg, 0);
        GuildData gd = (GuildData)RaldelinUtil.argv(arg, 1);

        UserInfo ui = playerlist.getByEntryID(eid);
        String name = ui.name;
        ChatMessage msg = ChatMessage.info
            ( GameSetting.getSetting().getLocalText
              ("$chatinfo.info.guild_joined" ,  name));
        chatlist.addMessage(msg);

        updateUserData(gd);

        if (stagecon != null && stagecon.getStagePanel() != null) {
            StagePanel sp = (StagePanel) stagecon.getStagePanel();
            if (sp.getTopPanel() != null)
                sp.getTopPanel().playerlist.updateList();
        }
    }

    /**
     * Clears the guild locally and returns to the world map when in a gametype 6 room.
     */
    public void guildRemoved() {
        try {
            userdata.info.guild = 0;
            updateUserData(userdata.info);
            if (guilddata != null) {
                guilddata.removeMember(userdata.info.useridhash);
                putGuildData(guilddata);
                guilddata = null;
            }
            guildmember = null;
        } catch (Exception ex) {ex.printStackTrace();}
        // ギルド用ルームにいるならワールドマップへ戻る
        if (gameroom != null && gameroom.gametype == 6) {
            showWorldMap();
        }
        ChatMessage msg = ChatMessage.info
            (GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.guild_removed"));
        chatlist.addMessage(msg);
    }

    public void partyApply(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        Component c = root.layerAt(7).getComponent();
        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-14, arg);
        }
    }

    /**
     * A full own party is refused locally. Reply element 0 as a Short: -2 means the applicant is
     * in another party, -3 that the party is full.
     */
    public void partyAcceptApply(int eid, Object info) {
        PartyInfo partyInfo = getPartyInfo();
        if (partyInfo != null && partyInfo.num >= partyInfo.limit) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_fullmember"));
            chatlist.addMessage(msg);
        } else
        try {
            Object obj = command
                ("accept_party_apply", new Object[]{ new Integer(eid) });
            if (obj instanceof Object[]) {
                Object partyid = ((Object[]) obj)[0];
                if (partyid instanceof Short) {
                    short val = ((Short)partyid).shortValue();
                    if (val == -2) {
                        String name = info instanceof UserInfo ?
                                ((UserInfo) info).name : "";
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.otherparty_member", name));
                        chatlist.addMessage(msg);
                    } else if (val == -3) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_fullmember"));
                        chatlist.addMessage(msg);
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void partyRejectedApply(Object arg) {
        if (arg instanceof Number) {
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText
                    ("$chatinfo.info.party_rejected_apply");
            chatlist.addMessage(m);
        }
    }

    /**
     * Ignored when already in a party; otherwise menu kind -13 is added.
     */
    public void partyInvited(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) return;

        if ( getUserInfo().partyid != 0) return;

        Component c = root.layerAt(7).getComponent();

        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel) c;
            panel.addAcceptMenu(-13, arg);
        }
    }

    /**
     * Reply element 0 as a Short: -3 full, -2 already joined; a null reply reports a failed apply.
     */
    public void partyAccept(int eid) {
        if (getUserInfo().partyid > 0) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_alreadyjoined"));
            chatlist.addMessage(msg);
        } else
        try {
            Object obj = command
                ("accept_party", new Object[]{ new Integer(eid) });
            if (obj instanceof Object[]) {
                Object partyid = ((Object[]) obj)[0];
                if (partyid instanceof Short) {
                    short val = ((Short)partyid).shortValue();
                    if (val == -3) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_fullmember"));
                        chatlist.addMessage(msg);
                    } else if (val == -2) {
                        ChatMessage msg = ChatMessage.info(
                            GameSetting.getSetting().getLocalText(
                                "$chatinfo.info.party_alreadyjoined"));
                        chatlist.addMessage(msg);
                    }
                }
            } else if (obj == null) {
                ChatMessage msg = ChatMessage.info(
                    GameSetting.getSetting().getLocalText(
                        "$chatinfo.info.party_apply_miss"));
                chatlist.addMessage(msg);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    public void partyRejected(Object arg) {
        if (arg instanceof Number) {
            int eid = ((Number) arg).intValue();
            String name = getPlayerList().getByEntryID(eid).name;
            ChatMessage m = new ChatMessage();
            m.type = 11;
            m.msg = GameSetting.getSetting().getLocalText
                    ("$chatinfo.info.party_rejected", name);
            chatlist.addMessage(m);
        }
    }

    /**
     * The newest member is the last one, at index num - 1.
     */
    public void partyMemberJoined(Object arg) {
        if (arg instanceof PartyInfo) {
            PartyInfo pi = (PartyInfo)arg;

            int eid = pi.memberAt(pi.num - 1);
            if (eid == entryid) {// 自分がパーティーに入ったばあい
                ChatMessage msg = ChatMessage.info(
                    GameSetting.getSetting().getLocalText(
                        "$chatinfo.info.party_entry_me", pi.name));
                chatlist.addMessage(msg);
            } else {
                UserInfo ui = playerlist.getByEntryID(eid);
                if (ui != null) {
                    ui.partyid = (short)pi.id;
                    ChatMessage msg = ChatMessage.info(
                        GameSetting.getSetting().getLocalText(
                            "$chatinfo.info.party_entry",
                            ((ui== null) ? "" : ui.name)));
                    chatlist.addMessage(msg);
                }
            }
            changePartyInfo(pi);
            updateUserData(getUserInfo());
        } else
            System.out.println("failed to join in the party");
    }

    /**
     * Arguments: [party, removed entry id].
     */
    public void partyMemberRemoved(Object arg) {
        Object [] o = (Object[])arg;
        PartyInfo pi = (PartyInfo)o[0];
        int eid = ((Number)o[1]).intValue();

        if (eid == entryid) {
            getUserInfo().partyid = 0;
            changePartyInfo(null);
            updateUserData(getUserInfo());
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_removed_me" , pi.name));
            chatlist.addMessage(msg);
        } else {
            UserInfo ui = playerlist.getByEntryID(eid);
            if (ui != null)
                ui.partyid = (short)pi.id;
            changePartyInfo(pi);
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.party_removed" ,
                    ((ui== null) ? "" : ui.name) ));
            chatlist.addMessage(msg);
        }
        updateUserData(getUserInfo());
    }

    public void partyRemoved() {
        ChatMessage msg = ChatMessage.info(
            GameSetting.getSetting().getLocalText(
                "$chatinfo.info.party_removed_me" ,
                (myparty == null ? "---" : myparty.name)));
        chatlist.addMessage(msg);
        getUserInfo().partyid = 0;
        changePartyInfo(null);
        updateUserData(getUserInfo());
    }

    public void partyLeaved() {
        ChatMessage msg = ChatMessage.info(
            GameSetting.getSetting().getLocalText(
                "$chatinfo.info.party_leaved" ,
                (myparty == null ? "---" : myparty.name)));
        chatlist.addMessage(msg);
        getUserInfo().partyid = 0;
        changePartyInfo(null);
        updateUserData(getUserInfo());
    }

    /**
     * Refusals also leave a chat note; otherwise menu kind -15 is added.
     */
    public void partyCalled(Object arg) {
        if (!replyAbleCheck(RaldelinUtil.argi(arg,0))) {
            ChatMessage m = new ChatMessage
                ((byte)11,0, GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.notreply_partycall"));
            chatlist.addMessage(m);
            return;
        }
        if (condition != 0) {
            onewayCommand(null, "non_replyable",
                          new int [] {RaldelinUtil.argi(arg,0),1});
            ChatMessage m = new ChatMessage
                ((byte)11,0, GameSetting.getSetting().getLocalText
                 ("$chatinfo.info.notreply_partycall"));
            chatlist.addMessage(m);
            return;
        }

        Component c = root.layerAt(7).getComponent();
        if (c instanceof AcceptMenuPanel) {
            AcceptMenuPanel panel = (AcceptMenuPanel)c;
            panel.addAcceptMenu(-15, arg);
        }
    }

    /**
     * A gametype 6 room of another guild is refused. After 300 ms and the shutter, rooms are
     * entered directly, and lounges either directly or, when their world map link is an event,
     * through that event.
     */
    public void partyAcceptCall(Object o) {
        if (o instanceof GameRoomInfo) {
            GameRoomInfo roominfo = (GameRoomInfo) o;
            if (roominfo.gametype == 6) {
                if (userdata.info.guild != roominfo.ssid) {
                    ChatMessage m = new ChatMessage
                        ((byte)11,0, GameSetting.getSetting().getLocalText
                         ("$chatinfo.info.goto_otherguild"));
                    chatlist.addMessage(m);
                    return;
                }
            }
        }

        try { Thread.sleep(300); } catch (Exception e) {}

        ShutterManager.getManager().prepare();
        ShutterManager.getManager().closeAndWait();

        if (o instanceof GameRoomInfo) {
            try {
            this.connectGameRoom((GameRoomInfo)o, true);
            getStageConnector().getContainer().addActionListener
                (new WorldMapScene.ExitRoomListener());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showWorldMap();
                ShutterManager.getManager().open();
            }
        } else if (o instanceof LoungeInfo) {
            int doeventid = -1;
            WorldMapData wmdata = GameSetting.getSetting().worldmap;
            WorldMapData.Link link = wmdata.getLink
                (((LoungeInfo)o).loungeid, userdata);

            // イベントへのリンクならイベントへ接続する
            if (link != null && link.linktype == 1 &&
                link.linkid != 0) {
                doeventid = link.linkid;
            }
            try {
                if (doeventid != -1) {
                    this.connectEvent(doeventid);
                } else {
                    this.connectLounge((LoungeInfo)o, -1);
                }
                this.getStageConnector().getContainer().addActionListener
                    (new WorldMapScene.ExitRoomListener());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showWorldMap();
                ShutterManager.getManager().open();
            }
        }
    }

    /**
     * Refreshes marks for the union of old and new members, adding new ones only when not already
     * listed. Without a stage it returns before myparty changes.
     */
    public void changePartyInfo(PartyInfo newPI) {

        if ( stagecon == null )
            return;

        StageClient stage = stagecon.getStage();

        if ( stage == null )
            return;

        int maxnum = 0;
        if (myparty != null) maxnum += myparty.num;
        if (newPI != null) maxnum += newPI.num;
        int [] eid = new int [maxnum];
        int num = 0;

        if (myparty != null) {
            for (int i=0;i<myparty.num;i++) {
                eid[num++] = myparty.memberAt(i);
            }
        }

        if (newPI != null) {
            int prevnum = num;
            for (int i=0;i<newPI.num;i++) {
                int j=0;
                for (;j<prevnum;j++) {
                    if ( eid[j] == newPI.memberAt(i))
                        break;
                }
                if (j == prevnum)
                    eid[num++] = newPI.memberAt(i);
            }
        }

        myparty = newPI;

        for (int i=0;i<num;i++) {
            PlayerModel pm = stage.getPlayerForEntryID(eid[i]);
            if ( pm instanceof PlayerViewModel)
                ((PlayerViewModel)pm).setMark();
        }
    }

    /**
     * Sent only when logged in; the handler also accepts a null list.
     */
    public void invokeGetRadioList() {
        synchronized(chlock) {
        if (constate < 1) return;
        onewayCommand(new RadioUpdateHandler(), "get_radiolist", null);
        }
    }

    private class RadioUpdateHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            if (o == null || o instanceof RadioInfo[])
                radio.set((RadioInfo[]) o);
        }
    }

    public void invokeGetBonusInfo() {
        synchronized(chlock) {
        if (constate < 1) return;
        onewayCommand(new BonusInfoHandler(), "get_bonusinfo", null);
        }
    }

    private class BonusInfoHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            if (o instanceof BonusInfo)
                bonus.set((BonusInfo)o);
        }
    }

    public void invokeGetCalendarMessage() {
        synchronized(chlock) {
            if (constate < 1) return;
            onewayCommand(new CalendarMessageHandler(),
                          "get_calendar_adminmessage", null);
        }
    }
    private class CalendarMessageHandler implements Terminal.OnewayHandler {
        public void handleOnewayReturn(int cmd, Object o) {
            if (o instanceof String)
                calendarinfo.setAdminMessage((String)o);
        }
    }

    public void notice(Object o) {
        notice(o, false);
    }
    public void notice(Object o, boolean usepopup) {
        notice(o, usepopup, false);
    }

    /**
     * 告知内容を処理します
     */
    public void notice(Object o, boolean usepopup , boolean chatmesonly) {

        // Handles each type separately: strings, String[] commands, radio and bonus info, gacha
        // notices, NoticeInfo and fluid-setting differences; any other object is ignored.
        if (o instanceof String) {
            // Re-dispatched as a NoticeInfo with the same usepopup value; the chatmesonly value
            // of this call does not apply to plain strings.
            notice(new NoticeInfo((String)o), usepopup);
        } else
        if (o instanceof String []) {
            String [] cmd = (String[])o;
            for (int i=0;i<cmd.length;i++)
                System.out.println("cmd["+i+"]:"+cmd[i]);

            // The two switches are coupled for the current channel only: automatch off also turns
            // guild battles off, and guild battles on also turns automatch on. Example:
            // ["automatch", "3", "off"] on channel 3 clears both.
            if ("automatch".equals(cmd[0]) ||
                "guildbattle".equals(cmd[0])) {
                int chid = Integer.parseInt(cmd[1]);
                boolean on = "on".equals(cmd[2]);
                ChannelInfo info = getCurrentChannel();
                if (info.chid == chid) {
                    if ("automatch".equals(cmd[0])) {
                        info.automatch_enable = on;
                        if (!on) info.guildbattle_enable = on;
                    } else
                    if ("guildbattle".equals(cmd[0])) {
                        info.guildbattle_enable = on;
                        if (on) info.automatch_enable = on;
                    }
                }
            } else
            if ("process".equals(cmd[0])) {
                // Rebuilt from scratch on every "process" notice. Each number after the name is
                // merged in through RaldelinUtil.f until a -1 ends the list early.
                process = 0;
                for (int i=1; i<cmd.length; i++) {
                    int no = Integer.parseInt(cmd[i]);
                    if (no == -1) break;
                    process |= RaldelinUtil.f(true, no);
                }
                System.out.println("process:"+process);
            }
        } else
        if (o instanceof RadioInfo) {
            radio.set((RadioInfo)o);
        } else
        if (o instanceof BonusInfo) {
            bonus.set((BonusInfo)o);
        } else
        if (o instanceof NoticeGachaInfo[]) {
            if (stagecon != null) {
                TopPanel t = stagecon.getTopPanel();
                if (t != null)
                    t.showNoticeGacha((NoticeGachaInfo[]) o);
            }
        } else
        if (o instanceof NoticeInfo) {
            NoticeInfo ni = (NoticeInfo)o;
            // chatmesonly skips the on-screen notice; the top panel chat still receives the text.
            if (!chatmesonly) {
                if (!usepopup)
                    root.showNotice(ni.message, ni.method);
                else
                    root.showConfiemPopup(ni.message);
            }
            if (stagecon != null) {
                TopPanel top = stagecon.getTopPanel();
                if (top != null) {
                    ChatMessage chatmsg = ChatMessage.info(ni.message);
                    top.chat.receiveChat(chatmsg);
                }
            }
        } else
        if (o instanceof FluidSetting) {
            // The differences are merged into the shared fluid setting.
            FluidSetting diff = (FluidSetting)o;
            FluidSetting.getSetting().setDiff(diff);
        }

        return;
    }

    /**
     * A reply of 0 means accepted; anything else, including no reply, shows the rejection.
     * anotherChannelJump is cleared because this is a same-channel request.
     */
    public void gotoPlayer(UserInfo targetPlayerInfo) {
        Integer res = null;
        try {
            anotherChannelJump = false;
            res = (Integer)command("invite_goto",
                new Integer(targetPlayerInfo.entryid));
        } catch (Exception e) {}
        if (! ((res != null) && (res.intValue() == 0) ) ) {
            ChatMessage msg = ChatMessage.info(
                GameSetting.getSetting().getLocalText(
                    "$chatinfo.info.goto_rejected",
                    targetPlayerInfo.name));
            chatlist.addMessage(msg);
        }
    }
    
    
   

    
    // called when another player asks to go to this player's location
    public void gotoInvited( Object arg )
    {

		// Refuses outside a channel, for blacklisted senders, in condition 2, in event scenes,
		// without a stage, and in training or automatch rooms. Otherwise it answers with a place
		// code: 2 with the ssid for gametype 5 rooms, 3 with the own guild for gametype 6, 0 with
		// the room for other rooms, 1 with the lounge in lounges.
		int eid = RaldelinUtil.argi(arg,0);
		
		if ( constate != 2 ) return;

		UserInfo ui = getPlayerList().getByEntryID( eid );
		if (ui != null && userdata.relations.isBlackList(ui.useridhash))
		{
			// 相手をブラックリストで拒否しているため
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}
		
		
		
		
		if ( condition == 2 ) {
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( stagecon instanceof StageConnector.EventScene )
		{
			// イベントシーン中はダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( stagecon == null )
		{
			// まだ何も接続がないのでダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( gameroom != null && gameroom.isTrainingRoom() )
		{
			// 練習部屋ダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		if ( gameroom != null && gameroom.isAutoMatchRoom() )
		{
			// オートマッチ部屋ダメ
			onewayCommand(null, "reject_goto", new Object[]{ eid });
			return;
		}

		Object	sendarg = null;
		if ( gameroom != null )
		{
			if ( gameroom.gametype == 5 )
			{
				sendarg = new Object[]{eid, 2, gameroom.ssid};
			}else
			if ( gameroom.gametype == 6 )
			{
				sendarg = new Object[]{eid, 3, userdata.info.guild};
			}else
			{
				sendarg = new Object[]{eid, 0, gameroom};
			}
		}else
		if ( lounge != null )
		{
			sendarg = new Object[]{eid, 1, lounge};
		}

		if ( sendarg != null )
		{
			onewayCommand(	null,"accept_goto",sendarg );
		}else
		{
			onewayCommand(	null, "reject_goto", new Object[]{ eid });
		}

    }
    
    
    
    //myroom gotoメインルーチン
    public void gotoAccepted( Object arg )
    {
		// Runs the jump; after a channel change that fails, it goes back to the my room or the
		// world map. Exceptions end the session only after a channel change, and the flag is
		// cleared in every case.
		try
		{
			boolean res = _gotoAccepted(arg);
			if ( anotherChannelJump == true && res == false )
			{
				// gotoしたが入れなかったのですぐ帰る
				if(GameSetting.getSetting().myroomstart)
				{
					try
					{
						startFromMyroom();
					}
					catch(Exception ex)
					{
					
						
						 ex.printStackTrace();
						 errorLogout( ex);
					
					}
					
				}
				else
				{
				
					ShutterManager.getManager().open();
					
				 	showWorldMap();
				 	
				
				}
				
			}
			
		}catch ( Exception ex ) 
		{
			if ( anotherChannelJump == true )
			{
				ex.printStackTrace();			   		
		 		errorLogout( ex ); 
			 	}
		}
	
		anotherChannelJump = false;
        
    }
    
    
	
	//myroom gotoメイン関連ルーチン
	public boolean _gotoAccepted( Object arg ) throws Exception
	{
		// Place codes match gotoInvited: 0 room (only the entry popup is shown here), 1 lounge, 2
		// my room by user id, 3 guild room. It returns false when blocked by a modal, condition 2,
		// an event scene, a tutorial or skin editing.
		WorldMapData wmdata = GameSetting.getSetting().worldmap;
		int 
			place = RaldelinUtil.argi(arg,0);
		Object 
			info = RaldelinUtil.argv(arg,1);
		
		if ( modalcnt != null ) return false;
		

		if ( condition == 2 ) return false;
		
		if ( stagecon instanceof StageConnector.EventScene )
		{
			return false;
		}

		// no jump during the tutorial or while editing the my room skin
		if ( stagecon instanceof StageConnector.Remote )
		{
			Container sp = stagecon.getStagePanel();
			if ( sp instanceof ga2.stage.ui.StagePanel )
			{
				
				if ( ((ga2.stage.ui.StagePanel)sp).isTutorial() )
				{
					return false;
				}

			}
			if ( sp instanceof ga2.stage.ui.MyRoomStagePanel )
			{
				
				if ( ((ga2.stage.ui.MyRoomStagePanel)sp).isSkinEdit() )
				{
					return false;
				}

			}		
			
		}
		
		if ( place == 0 && info instanceof GameRoomInfo )
		{
			int res = showRoomEnterPopup( (GameRoomInfo)info, false );
			if ( res < 0 ) return false;

		}else
		if ( place == 1 && info instanceof LoungeInfo )
		{						
			LoungeInfo loungeInfo = (LoungeInfo)info;
			// The shutter comes from the first world map link whose stageid equals the lounge's
			// ssid; a link to an event is entered as that event.
			int shutterid = 0;            
            
			int linkid = -1;
            {
	            //로비에 따른 셔터 
	            for ( int i = 0 ; i < wmdata.link.length ; i++ )
				{
				    WorldMapData.Link link = (WorldMapData.Link)wmdata.link[i].newInstance();
					
					if ( link.stageid == loungeInfo.ssid )
					{
						shutterid = link.shutterid;
						break;
					}
				}				
            
	            //해당 링크의 처리
				WorldMapData.Link link = wmdata.getLink(loungeInfo.loungeid, userdata);
				if ( link != null && link.linktype == 1 && link.linkid != 0 )
				{
					linkid = link.linkid;
				}
                
            }
			
			ShutterManager.getManager().prepare(shutterid);
			ShutterManager.getManager().closeAndWait();

			if ( linkid != -1 )
			{
				connectEvent(linkid);
			}else
			{
				connectLounge((LoungeInfo)info, -1 );

			}
			
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
			
		}else
		if ( place == 2 && info instanceof Number )
		{
			connectMyRoom( ((Number)info).intValue() );
			
			
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
			// A visited my room is not stored as navigation.
			stagecon.setStoreNavigationEnable(false);
		}else
		if ( place == 3 && info instanceof Number )
		{
			int guildID = ((Number)info).intValue();
			if (userdata.info.guild != guildID)
			{
				// 違うギルドなので失敗
				ChatMessage msg = ChatMessage.info( GameSetting.getSetting().getLocalText("$chatinfo.info.goto_otherguild") );
				chatlist.addMessage( msg );
				return false;
			}
			connectGuildRoom(guildID);
			// gotoの場合は終わったらワールドマップに戻る
			stagecon.getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );			
		}
		
		return true;
	
	}

    
    //myroom通信関連ルーチン
    public void gotoRejected( Object arg )
    {
		// Same-channel rejections name the player in chat; after a channel change the client
		// returns home and ends the session if that fails.
		if ( anotherChannelJump == false )
		{
			if ( arg instanceof Number )
			{
				int eid = ((Number)arg).intValue();
				String name = getPlayerList().getByEntryID( eid ).name;
			
				ChatMessage m = new ChatMessage();
				m.type = 11;
				m.msg = GameSetting.getSetting().getLocalText("$chatinfo.info.goto_rejected",name);
				chatlist.addMessage( m );
			}
        
		}else
		{
			try
			{
				anotherChannelJump = false;
				if(GameSetting.getSetting().myroomstart)
				{
					startFromMyroom();
				}
				else
				{

					ShutterManager.getManager().open();
					showWorldMap();
			
				}
				
			}
			catch(Exception ex)
			{
                ex.printStackTrace();
				errorLogout( ex );
			}
			
		}
		
 	}
    
    
    
     
    
    //ワールドマップ関連ルーチン
    public WorldMapScene showWorldMap()
    {
		// LAN play returns to the title, and without a world map the own my room is entered
		// instead.
		GameSetting set = GameSetting.getSetting();

		if (set.lanplayenabled && isLanPlay() )
		{
			TitleScene ts = new TitleScene(false,true);
			ts.start(ga2_2,true);
			return null;
		}

		
		storeNavigation();
		if ( set.worldmapenabled == false )
        {
			backToTheMyRoom()
			;
			return null;
		}
        // The map starts first; the old stage is then told to leave (105 with 1) and dropped under
        // KWTManager.PAINT_LOCK, with a 500 ms pause on either path before poststart.
        WorldMapScene s = new WorldMapScene();
        s.start(this);
        changeCondition(0);
        
        setChannelUpdateMask(1);
        
        if ( stagecon != null )
        {
	        try
			{
		        Thread.sleep(500);
				stagecon.sendToServer(
				BasicAmpedEvent.create(-1,
				105, 1));
				try{Thread.sleep(500);}catch(Exception ex){};
				
				synchronized(KWTManager.PAINT_LOCK)
				{ 
					stagecon = null; 
					
					stagessid = -1;
			
				}
	
			}catch (Exception e) 
			{
				e.printStackTrace();
				
			}
        }else
        {
        	try{Thread.sleep(500);}catch(Exception ex){};	
        }
        
        
        
		s.poststart();
        
        radio.setPause( false );
        bonus.setDisp( true );
        return s;
    }


	public int getLoungeID()
	{
	
		// 99 when not in a lounge.
		return (lounge == null) ? 99 : lounge.loungeid;
	}
	
	public Object getCurrentRoomInfo()
	{
		// The lounge when in one, otherwise the room, which may be null.
		return (lounge == null) ? (Object)gameroom : lounge;
	}


	/**
	 * Connects without testing and without leaving the current stage first; the bonus board stays
	 * visible only for kr.
	 */
	public void connectGameRoom( GameRoomInfo i ) throws AmpedException
	{
		checkEquip();
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( true );
		bonus.setDisp( GameSetting.getSetting().isLanguage("kr") );
	}
	
	// 本当にサーバー上にroom待機状態で存在しているか調べてから接続する
	// 前いたstageから出る
	public void connectGameRoom( GameRoomInfo i, boolean testlogin ) throws AmpedException {
		// testlogin checks the room first, with errors shown by _test; the current stage is then
		// left before connecting.
		if ( testlogin ) {
			try {
				_test(i.addr, i.ssid);
			} catch ( AmpedException ae ) {
				throw ae;
			} catch ( Exception e ) {
				throw new AmpedException(-1, e);
			}
		}
		exitGameRoom();

		checkEquip();
		
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( true );
		bonus.setDisp( false );
	}

    
    /**
     * Room type 0 uses shutter 2, type 1 shutter 3, every other type shutter 0.
     */
    void setShutter(int type)
    {
		if(type == 0)
			ShutterManager.getManager().prepare(2);
		else if(type == 1)
			ShutterManager.getManager().prepare(3);
		else
			ShutterManager.getManager().prepare(0);
    }

	public void connectLounge( LoungeInfo i,int link ) throws AmpedException {
		connectLounge(i,link,false);
	}
    
	/**
	 * The market button or link -2 leaves with that link's shutter. wmaplinkid remembers the link
	 * for storeNavigation.
	 */
	public void connectLounge( LoungeInfo i,int link,boolean isMarketButton ) throws AmpedException
	{
		storeNavigation();
		
		if ( isMarketButton == true || link == -2 ) {
			exitGameRoom(link);
		} else {
			exitGameRoom();
		}

		updateServerTime();
        
		checkEquip();
		
        setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		wmaplinkid = link;
		lounge = i;
		gameroom = null;
		radio.setPause( false );
		bonus.setDisp( true );
	}
	
	public int connectHomeLounge() throws Exception
	{
		return connectHomeLounge(false);
	}

	/**
	 * Goes where the saved navigation points. It returns the linked lounge id only for a lounge
	 * link and -1 otherwise; without navigation the world map is shown.
	 */
	public int connectHomeLounge(boolean automatch) throws Exception
	{
		
		if ( automatch == true && stagecon != null)
		{	
			stagecon.sendToServer(
			BasicAmpedEvent.create(-1,
			105, 1));
		}
		if ( userdata.navi == null )
		{
			showWorldMap();
			ShutterManager.getManager().open();
			return -1;
		}
		
		if ( userdata.navi.linkid >= 0 )
		{
			// A link of type 0 leads to a lounge and type 1 to an event.
			WorldMapData.Link link = GameSetting.getSetting().worldmap.getLink(userdata.navi.linkid, userdata);
			if ( link != null)
			{
				if ( link.linktype == 0 )
				{
					connectLounge(getLounge(link.linkid),userdata.navi.linkid);
					return link.linkid;
				}else
				if ( link.linktype == 1 )
				{
					connectEvent(link.linkid);
					return -1;
				}
					
			}

		}
		
		// Otherwise the saved lounge is entered, or the own my room unless already there.
		if ( userdata.navi.loungeid != UserNavigation.MYROOM )
		{
			LoungeInfo i = getLounge((userdata.navi==null)?0:userdata.navi.loungeid);
			System.out.println( "connectHomeLounge... "+i +" "+i.addr+" "+i.ssid+" navi : "+userdata.navi);
						
			exitGameRoom();
			
			checkEquip();
			
			_connect( i.addr, i.ssid );
			lounge = i;
			gameroom = null;
			radio.setPause( false );
			bonus.setDisp( true );
		}else
		{
			if ( gameroom != null && gameroom.ssid == userdata.info.useridhash )
			{
				showWorldMap();
				ShutterManager.getManager().open();
				
			}else
			{
				connectMyRoom( userdata.info.useridhash );
				
			}
		}
		return -1;
	}

	/**
	 * Tested first, then shutter 8, player polling only and the radio paused.
	 */
	public void connectStreetFight( LoungeInfo i ) throws Exception
	{
		_test(i.addr, i.ssid);
		ShutterManager.getManager().prepare(8);
		ShutterManager.getManager().closeAndWait();
        
		exitGameRoom();
		checkEquip();
		setChannelUpdateMask(1);
		_connect( i.addr, i.ssid );
		lounge = i;
		gameroom = null;
		radio.setPause( true );
		bonus.setDisp( true );
	}
	public void connectUnitedFight( LoungeInfo i ) throws Exception
	{
		_test(i.addr, i.ssid);
		ShutterManager.getManager().prepare(3);
		ShutterManager.getManager().closeAndWait();
        
		exitGameRoom();
		checkEquip();
		setChannelUpdateMask(1);
		_connect( i.addr, i.ssid );
		lounge = i;
		gameroom = null;
		radio.setPause( true );
		bonus.setDisp( true );
		
		
	}
	
	public void connectMyRoom( int uid ) throws Exception
	{
		// The room address comes from the server. When there is no stage to leave, the shutter is
		// closed here because exitGameRoom did not close it.
		GameRoomInfo i = (GameRoomInfo)command("get_myroom",new Integer(uid));
		_test(i.addr, i.ssid);
		
		if ( !exitGameRoom() )
		{
		    ShutterManager.getManager().prepare(0);
			ShutterManager.getManager().closeAndWait();
		}
		
		checkEquip();
		
		setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( false );
		bonus.setDisp( true );
	}
    
    //== Local server MyRoom 접속
	public void connectLocalMyRoom()
	{
		
        // Runs the my room on a local stage server. With navigation a clone of the data receives
        // the tutorial items. Polling stops, and a remote stage in front is kept as orgstagecon
        // and given to the local connector as well.
        ShutterManager.getManager().prepare(0);
		ShutterManager.getManager().closeAndWait();
		
		setChannelUpdateMask(0); 					
		
		UserData ud = userdata;
		GameSetting set = GameSetting.getSetting();
		
		
		if ( set.navigation )
		{
			ud = (UserData)userdata.clone();
			
			MyRoomTutorialData mrtd = set.getMyRoomTutorialData(0);
		
			if ( mrtd != null )
			{
				mrtd.addItemsTo( ud.items, 500, (byte)15, 0L);
			}
		}
		
		MyRoomData.WithUserData mrd = new MyRoomData.WithUserData();
		mrd.myroomdata = new MyRoomData();
		mrd.myroomdata.owneruid = ud.info.useridhash;
		mrd.userdata = ud;

		StageServer ss	= new StageServer( new StageClient() );
		ss.putUserData(ud.info.entryid,(UserData)ud.clone());
		ss.setupMyRoom(mrd);

		StageConnector.Local lcon	= new StageConnector.Local();
		lcon.updateUserData(ud);
		lcon.setContainerRect( 0,0, ((AmpedRootPanel)root).bnd.w,((AmpedRootPanel)root).bnd.h );
		lcon.setStageServer(ss);
		lcon.setLoginInfo(ud.info.entryid);
    	lcon.login();
        
		lounge = null;
		gameroom = null;
		synchronized(KWTManager.PAINT_LOCK)
		{
				 
			((AmpedRootPanel)getRootPanel()).exchangePanel(lcon.getContainer(),1);

			
			if ( stagecon instanceof StageConnector.Remote )
			{
				StageConnector.Remote rc = (StageConnector.Remote)stagecon;
				orgstagecon = rc;
				lcon.orgstagecon = rc;
			}
			stagecon = lcon;

			
		}
	}
	
	
	
	
	
	public void connectGuildRoom( int gid) throws Exception
	{
		// Same steps as connectMyRoom, plus loading the guild data afterwards.
		GameRoomInfo i = (GameRoomInfo)command("get_guildroom",new Integer(gid));
		_test(i.addr, i.ssid);
		
		exitGameRoom();
		checkEquip();
		ShutterManager.getManager().prepare(0);
		ShutterManager.getManager().closeAndWait();
		
		setChannelUpdateMask(3);
		_connect( i.addr, i.ssid );
		lounge = null;
		gameroom = i;
		radio.setPause( false );
		bonus.setDisp( true );
		updateUserData(command("get_guilddata",null));
	}
	
	/**
	 * Offline only: state 1 or lower uses the test data, any other state throws
	 * IllegalStateException. The new panel is put in before login and the old one removed
	 * afterwards.
	 */
	public void connectArcade(int mode) throws AmpedException
	{
		lounge = null;
		gameroom = null;

		ArcadeScene c = new ArcadeScene();
		c.setContainerRect( 0,0, screenw, screenh );
	

		if ( getConnectionState() <= 1 )
		{
			c.updateUserData(testuserdata);
			c.setArcadeScene(mode);
	        
	        synchronized(KWTManager.PAINT_LOCK)
			{
		        root.exchangePanel( c.getContainer(), 1 );
			}
	        c.login();
	        synchronized(KWTManager.PAINT_LOCK)
			{
		        root.removePanel(0);
	        	stagecon = c;                
			}   
			radio.setPause( false );
			bonus.setDisp( false );			
		}else
		{
			System.out.println("オフラインモードだから無いはず");
			throw new IllegalStateException( "offline only" );
			
		}
		
	}

	public void setArcadeCahra(int idx)
	{
		if ( stagecon instanceof ArcadeScene )
		{
			((ArcadeScene)stagecon).setPlayerindex(idx);
		}
	
	}

	
	public int getPlayerindex()
	{

		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getPlayerindex();
		}

		return 0;
	}

	
	public int[] getArcadeCahra()
	{
		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getPlayerList();
		}

		return null;
	}

	public int getArcadeMode()
	{
		if ( stagecon instanceof ArcadeScene )
		{
			return ((ArcadeScene)stagecon).getMode();
		}
		return 0;
	}


		
	public void connectEvent( int eid )
	{
		connectEvent(eid,false);
	}
	
	
	/**
	 * Challenges leave with link -3 and run ChallengeFinishedHandler when done. Offline the test
	 * data and entry id -1 are used; online the real data and entry id, after an equipment check,
	 * with player polling.
	 */
	public void connectEvent( int eid ,boolean isChallenge )
	{
		storeNavigation();
		
		if( isChallenge == true )
			exitGameRoom(-3);
		else
			exitGameRoom( );
		lounge = null;
		gameroom = null;
        
		StageConnector.EventScene c = new StageConnector.EventScene();
		c.setContainerRect( 0,0, screenw, screenh );
		
		if ( getConnectionState() <= 1 )
		{
			c.updateUserData(testuserdata);
	    	c.setEventScene(eid);
	    	c.setLoginInfo(-1);
	    	
		}else
		{
			checkEquip();
			
			c.updateUserData(userdata);
	        c.setEventScene(eid);
	        c.setLoginInfo(entryid);
	        if( isChallenge == true )
	        	c.setEventFinishHandler( new ChallengeFinishedHandler() );
			setChannelUpdateMask(1);
				

		}
		synchronized(KWTManager.PAINT_LOCK)
		{
			root.exchangePanel( c.getContainer(), 1 );

		}
		c.login();
		synchronized(KWTManager.PAINT_LOCK)
		{
	        root.removePanel(0);
	    	stagecon = c;                
		}   
		
        radio.setPause( false );
        bonus.setDisp( true );

	}

	
	/**
	 * After a challenge, enters lounge nextlounge (0 unless changed) and returns to the map on
	 * failure; -1 disables it.
	 */
	static class ChallengeFinishedHandler implements Runnable
	{
		int nextlounge = 0;
		public void run()
		{
			GetAmped2 ga = GetAmped2.getAmped2();
			if ( ga != null && nextlounge != -1 )
			{
				try
				{
					LoungeInfo i = ga.getLounge(nextlounge);
					ga.connectLounge(i,0);
					ga.getStageConnector().getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
					
				}catch (Exception ex)
				{
					ga.showWorldMap();
					
				}
				
				
			}
			
		}
	}
	
	//手動リプレイ
	public void connectPlayback( PlaybackRecord rec ) throws AmpedException
	{
		// Shows a replay on a playback stage, leaving any room first.
		storeNavigation();
		ShutterManager.getManager().prepare(2);
		exitGameRoom();
		lounge = null;
		gameroom = null;
        
		StageConnector.Playback c = new StageConnector.Playback();
		c.setContainerRect( 0,0, ((AmpedRootPanel)root).bnd.w,((AmpedRootPanel)root).bnd.h );
		
	    c.setPlayback(rec);
		c.setUserID(getUserInfo().useridhash);
		c.updateUserData(userdata);
	
		synchronized(KWTManager.PAINT_LOCK)
		{
			root.exchangePanel( c.getContainer(), 1 );
		}
		c.getContainer().addActionListener( new ExitRoomListener() );        
		c.login();
		
		synchronized(KWTManager.PAINT_LOCK)
		{
	        root.removePanel(0);
			stagecon = c;                
		}
	
		radio.setPause( false );
		bonus.setDisp( true );

	}	
			
	

	/**
	 * First lounge with the id; null without a list or a match.
	 */
	public LoungeInfo getLounge( int id )
	{
		if ( loungelist == null ) return null;
	
		for ( int l = 0 ; l < loungelist.length ; l++ )
		{
			if ( loungelist[l].loungeid == id )
			{
				return loungelist[l];	
			}
		}
		return null;
	}
	
	/**
	 * All lounges that share the id, in list order.
	 */
	public LoungeInfo[] getStreetfight( int id )
	{
		ArrayList matches = new ArrayList();
		
		for ( int l = 0 ; l < loungelist.length ; l++ )
		{
			if ( loungelist[l].loungeid == id )
			{
				matches.add(loungelist[l]);	
			}
		}

		return (LoungeInfo[]) matches.toArray(new LoungeInfo[matches.size()]);
	}
	
	public void setLoungeList( LoungeInfo[] li )
	{
		loungelist = li;
	}
	
	
	
	void _test( String addr, int ssid ) throws Exception
	{
		_test( addr,ssid,true );
	
	}
	
	
	/**
	 * Tests a stage login. With showerr an AmpedException shows an error dialog and other failures
	 * a caution dialog; the failure is rethrown either way.
	 */
	void _test( String addr, int ssid, boolean showerr ) throws Exception
	{
		try
		{
			StageConnector.Remote.testLogin( entryid, userdata.info.useridhash, addr, ssid, conengine);
		}catch ( AmpedException ae )
		{
			if ( showerr )
			{
				AmpedDialog.showErrorDialog(null, ae, kwt); 
			}
			throw ae;
			
		}catch ( Exception e )
		{
			if ( showerr )
			{
				String s = "$error.roomenter.etc";
				if ( e instanceof AmpedException )
				{
					switch ( ((AmpedException)e).getErrorID() )
					{
					case 113:
						s = "$error.roomenter.fullmember";
						break;
					case 116:
						s = "$error.roomenter.gamerunning";
						break;
					}
				}
				AmpedDialog.showCautionDialog( s, e, kwt );
			}

			throw e;
			
		}
	}
	
	protected void _connect(String addr,int ssid){
		_connect(addr,ssid,false);
	}
	
	/**
	 * Replaces the front stage with a new remote or viewer connector: finishes the current scene,
	 * clears the party list, logs in and swaps the layer 1 component under KWTManager.PAINT_LOCK.
	 * The old connector is not closed here, so callers leave it first.
	 */
	protected void _connect(String addr,int ssid,boolean viewer){
		if(addr!=null)System.out.println("_connect addr : "+addr);
		root.finishCurrentScene();
		
		StageConnector c;
		
		if(viewer){
			c=new StageConnector.Viewer(conengine);
			c.updateUserData(userdata);
			((StageConnector.Viewer)c).setLoginInfo(entryid,userdata.info.useridhash,addr,ssid,"");
		}else{
			c=new StageConnector.Remote(conengine);
			c.updateUserData(userdata);
			((StageConnector.Remote)c).setLoginInfo(entryid,userdata.info.useridhash,addr,ssid,"");
		}
		
		c.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		
		partylist=null;
		c.login();
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(c.getContainer());
			stagecon=c;
		}
		stageaddr=addr;
		stagessid=ssid;
	}
	
	public boolean exitGameRoom(){
		return exitGameRoom(false);
	}
	
	public boolean exitGameRoom(boolean enforce){
		return exitGameRoom(enforce,-1,false);
	}
	
	public boolean exitGameRoom(int link){
		return exitGameRoom(false,link,false);
	}
	
	/**
	 * Returns false without a stage. Windows are hidden and accept menus cleared, then the shutter
	 * chosen by link closes (3 gives 4, -2 gives -1, -3 gives -2, -4 gives -3, -5 gives -4, others
	 * the default). The stage and orgstagecon both get event 105 (1 when enforced), and after 500
	 * ms both close; with automatch the references stay.
	 */
	public boolean exitGameRoom(boolean enforce, int link, boolean automatch){
		StageConnector c,mainc;
		
		if(stagecon==null)return false;
		
		stagessid=-1;
		
		stagecon.leaveVoiceChat();;
		
		storeNavigation();
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		synchronized(KWTManager.PAINT_LOCK){
			for(int l=0;l<root.getComponentCount();l++){
				try{
					Component w=root.componentAt(l);
					if(w instanceof Window){
						w.disappear();
					}
				}catch(Exception ex){}
			}
		}
		
		//may lock
		if(link == 3)
			ShutterManager.getManager().prepare(4);
		else if (link == -2)
			ShutterManager.getManager().prepare(-1);
		else if (link == -3)
			ShutterManager.getManager().prepare(-2);
		else if (link == -4)
			ShutterManager.getManager().prepare(-3);
		else if (link == -5)
			ShutterManager.getManager().prepare(-4);
		else
			ShutterManager.getManager().prepare();
		ShutterManager.getManager().closeAndWait();
		
		synchronized(KWTManager.PAINT_LOCK){
			mainc=stagecon;
			// The stage may have been cleared while the shutter was closing, hence this second
			// check.
			if(mainc == null) return false;
			c=orgstagecon;
		}
		
		mainc.sendToServer(BasicAmpedEvent.create(-1,105,enforce ? 1 : 0));
		
		if(c != null){
			c.sendToServer(BasicAmpedEvent.create(-1,105,enforce ? 1 : 0));
		}
		
		try{Thread.sleep(500);}catch(Exception ex){}
		
		mainc.close();
		if(c != null)c.close();
		
		if(!automatch) {
			synchronized(KWTManager.PAINT_LOCK){
				stagecon=null;
				orgstagecon=null;
			}
		}
		
		return true;
	}
	
	/**
	 * Closes the stage now; the UI thread then, if still in a channel, collects the finish reward,
	 * shows the error (none for error 121), opens the world map and drops the automatch entry when
	 * the channel has automatch off.
	 */
	public void errorExitStage(final Exception ex){
		if(stagecon != null){
			stagecon.sendBasicToServer(105);
			stagecon.close();
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
		}
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				synchronized(chlock){
					if(constate != 2){
						return;
					}
				}				
				try{
					Object o=command("finish_reward",null);
					synchronized(this){
						updateUserData(o);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}

				String msg=GameSetting.getSetting().getLocalText("$error.stageclosed");
				if(ex instanceof AmpedException && 
						((AmpedException)ex).getErrorID() == 121){
					msg=null;
				}
				
				AmpedDialog.showErrorDialog(msg,ex,kwt);
				
				showWorldMap();
				ShutterManager.getManager().open();
				if(!getCurrentChannel().automatch_enable)
				{
					AutoMatchEntryDialog.rejectEntry();
				}
			}
		});
		
		
	}
	
	/**
	 * The reward is collected here on the caller's thread; the UI thread then, if still in a
	 * channel, shows the error when asked and returns to the home lounge. A result of 1 from
	 * connectHomeLounge keeps the automatch entry.
	 */
	public void errorExitStageToLounge(final Object ex, final boolean showdialog){
		if(stagecon != null){
			stagecon.sendBasicToServer(105);
			stagecon.close();
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
		}
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		
		try{
			Object o=command("finish_reward",null);
			synchronized(this){
				updateUserData(o);
			}
		}catch(Exception e){e.printStackTrace();}
		
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				
				synchronized(chlock){
					if(constate != 2){						
						return;
					}
				}
				
				try{
					if(showdialog)
						AmpedDialog.showErrorDialog(null,ex,kwt);
					else
						System.out.println("errorExitStageToLounge - Not to show error dialog : " + ex);
					
					int revid=connectHomeLounge();
						
					if(!getCurrentChannel().automatch_enable && revid != 1)
					{
						AutoMatchEntryDialog.rejectEntry();
					}
					
					StageConnector sc= GetAmped2.ga2_2.getStageConnector();
					if(sc != null){
						sc.getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					}
				}catch(Exception ex){
					ex.printStackTrace();
					showWorldMap();
				}
			}
		});
		
		
	}
	
	
	/**
	 * Ends the session after an error: closes the stage, hides the inline web view and logs out.
	 * Unless a duplicate login was reported, the UI thread then shows the error and opens the
	 * title scene.
	 */
	public void errorLogout(final Exception ex){
		if(stagecon != null){
			// Read before stagecon is cleared. It picks the LAN room-closed message. The connector
			// is sent 105 and then closed.
			ismatchroom = stagecon.getStagePanel() instanceof MatchingRoomStagePanel;
			stagecon.sendBasicToServer(105);
			stagecon.close();
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
			reentryautomatch=false;
		}
		
		cons.hideInlineWeb();
		
		errorLogout();
		
		if(!duplicated){
			KWTManager.getEventQueue().postEvent(
					new TimerEvent(0,null){
				public void timerInvoked(TimerEvent e){
					
					synchronized(KWTManager.PAINT_LOCK){
						root.initPanel();
					}
					String msg=GameSetting.getSetting().getLocalText("$error.channelclosed");
					if(isLanPlay() && ismatchroom)
						msg=GameSetting.getSetting().getLocalText("$error.lan.roomclosed");
					
					AmpedDialog.showErrorDialog(msg,ex,kwt);
					
					// the world map has no data at this point, so return to the title
					System.out.println("error channel disconnected");
					
					synchronized(KWTManager.PAINT_LOCK){
						root.initPanel();
						TitleScene ts=new TitleScene(false,true);
						ts.start(ga2_2,true);
					}

				}
			});
		}
	}
	
	/**
	 * Once duplicatedExit sets it, errorLogout shows no dialog.
	 */
	private boolean duplicated=false;
	private InvokedEpisodeTask.RewardProc invrewardproc;
	/**
	 * Minutes of time-zone time before which getGachaItems does not ask again.
	 */
	private int checkGachaItemTime;
	
	/**
	 * The UI thread shows the message, closes the guard object and exits with status 1.
	 */
	public void duplicatedExit(final String message){
		duplicated=true;
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				
				synchronized(KWTManager.PAINT_LOCK){
					root.initPanel();
				}
				String msg=GameSetting.getSetting().getLocalText(message);
				AmpedDialog.showErrorDialog(msg,null,kwt);
				closeGameGuard();
				System.out.println("duplicated exit");
				
				System.exit(1);

			}
		});
	}
	
	public void setLocalStageConnector(StageConnector.Local c){
		synchronized(KWTManager.PAINT_LOCK){
			stagecon=c;
		}
	}
	
	
	/**
	 * Saves position only when the stage allows it and has a player. Lounges store lounge, link
	 * and position; the own my room (gametype 5 with the own ssid) stores MYROOM with link -1;
	 * anywhere else the old navigation stays.
	 */
	public void storeNavigation(){
		PlayerViewModel p;
		if(stagecon == null)
			return;
		
		if(!stagecon.isStoreNavigationEnabled())
			return;
			
		if((p=stagecon.getPlayer()) == null)
			return;


		if(lounge != null){
			UserNavigation n=new UserNavigation();
			n.loungeid=lounge.loungeid;
			n.linkid=wmaplinkid;
			n.pos.set(p.pos,p.dir);
			userdata.navi=n;
		}else if(gameroom != null && gameroom.gametype == 5 &&
				gameroom.ssid == userdata.info.useridhash){
			UserNavigation n=new UserNavigation();
			n.loungeid=UserNavigation.MYROOM;
			n.linkid=-1;
			n.pos.set(p.pos,p.dir);
			userdata.navi=n;
		}
	}
	
	public int getStageServerID(){
		return stagessid;
	} 
	
	/**
	 * With navigation on: kr with getFlag(36, 1) runs event 28, and an unset flag 11, or kr with
	 * getFlag(36, 0), uses the local my room. Otherwise the server my room is entered; if that
	 * fails while in a channel with no stage and destination selection is on, the error and a
	 * destination board are shown, else the error is thrown.
	 */
	public void startFromMyroom() throws Exception{
		GameSetting set=GameSetting.getSetting();
		UserTalkFlags t=this.getUserData().talkflags;
		if(set.navigation && set.isLanguage("kr")
				&& t.getFlag(36, 1)){
			ShutterManager.getManager().prepare();
			ShutterManager.getManager().closeAndWait();
			this.connectEvent(28);	
		}
		else if(set.navigation &&
				(!t.getFlag(11)
						||(set.isLanguage("kr")
								&&t.getFlag(36
										, 0)
										))){
			this.connectLocalMyRoom();
		}else{
			try{
				this.connectMyRoom(this.getUserInfo().useridhash);
				this.getStageConnector().getContainer().addActionListener(
						new WorldMapScene.ExitRoomListener());
			}catch(Exception ex){
				// fall back to the destination board when still connected without a stage
				if(stagecon == null){
					if(this.constate != 2)
						throw ex;
					if(GameSetting.getSetting().destselection){
						AmpedDialog.showErrorDialog(null,ex,this.getKWTManager());
						DestinationBoard d=new DestinationBoard();
						d.disableCloseButton();
						d.start();
						AmpedDialog.showAmpedDialog(d,this.getKWTManager());
					}else{
						throw ex;
					}
				}else{
					throw ex;
				}
			}
		}
	}
	/**
	 * Any failure ends the session through errorLogout.
	 */
	public void backToTheMyRoom(){
		try{
			this.connectMyRoom(this.getUserInfo().useridhash);
			this.getStageConnector().getContainer().
			addActionListener(new WorldMapScene.ExitRoomListener());
		}catch(Exception ex){
			errorLogout(ex);
		}
	}
	
	/**
	 * Leaves room and channel, reloads the channels, enters the one in the top byte of entryid and
	 * asks to join the player. anotherChannelJump makes the goto replies take their channel-change
	 * paths; without an accepted reply the client returns home.
	 */
	public void gotoAnotherChannelPlayer(int entryid){
		try{
			anotherChannelJump=true;
			
			exitGameRoom();
			exitChannel();
			ChannelInfo[] list=(ChannelInfo[])GetAmped2.ga2_2.command(
					"get_channels",null);
			
			setChannels(list);

			// the channel id is held in the top byte of the entry id
			ChannelInfo chinfo=chlist.getChannelInfo(entryid >>> 24);
			if(chinfo == null) throw new Exception();
			enterChannel(chinfo);
					
			setChannelUpdateMask(1);
			
			Integer res=null;
			try{ res=(Integer)command("invite_goto",new Integer(entryid)); }
			catch(Exception ex) {}
			
			if(res == null || res.intValue() != 0){
				if(GameSetting.getSetting().myroomstart){
					this.startFromMyroom();
				}else{
					ShutterManager.getManager().open();
					showWorldMap();
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			errorLogout(ex);
		}
	}
	
	/**
	 * Only for the front stage: it switches to condition 7, and a local stage runs episode ep with
	 * a copy of the user data and the remote stage's clock. The remote stays as orgstagecon.
	 */
	public void invokeEpisode(StageConnector c, int ep, String serverid){
		invrewardproc=null;
		if(stagecon != c){
			return;
		}
		
 		c.conditionChange(7);
		StageConnector.Local lcon=new StageConnector.Local();

		InvokedEpisodeTask t=new InvokedEpisodeTask(ep, 1);
		t.rule.setMasterItemInfo(userdata.info.entryid,userdata.items);

		StageServer ss=new StageServer(new StageClient(stagecon.getStage().getOriginalClock()));
		ss.setTask(t);
		ss.putUserData(userdata.info.entryid,(UserData)userdata.clone());
		
		lcon.updateUserData(userdata);
		lcon.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		lcon.setStageServer(ss);
		lcon.setLoginInfo(userdata.info.entryid);
		lcon.login();
		lcon.getContainer().addActionListener(new ExitRoomListener());
		
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(lcon.getContainer());
			
 			if(c instanceof StageConnector.Remote){
				StageConnector.Remote rc=(StageConnector.Remote)c;
				orgstagecon=rc;
				lcon.orgstagecon=rc;
			}
 			
			stagecon=lcon;
		}
	}
	
	/**
	 * Sends event 102 with the reward hash through the saved remote and keeps proc for the key.
	 */
	public void invokeEpisodeRequestRewardKey(InvokedEpisodeTask.RewardProc proc){
		if(orgstagecon != null){
			MatchingEvent e=MatchingEvent.create_3(
					orgstagecon.getPlayer().getID(),
					102,
					proc.getRewardHash());
			orgstagecon.sendToServer(e);
			invrewardproc = proc;
		}
		
	}
	public void invokeEpisodeRecievedRewardKey(Key key){
		if(invrewardproc != null)
			invrewardproc.calcAndSendRecord(key);
	}
	
	/**
	 * Waits for the reward process, then sends event 101 with its hash and table; nothing happens
	 * without both.
	 */
	public void invokeEpisodeFinish(){
		InvokedEpisodeTask.RewardProc proc = invrewardproc;
		invrewardproc=null;
		if(orgstagecon != null && proc != null){
			if(!proc.isFinished()){
				proc.waitFinish();
			}
			MatchingEvent e=MatchingEvent.create_2(
					orgstagecon.getPlayer().getID(),
					101);
			e.args=new Object[]{proc.getRewardHash(),proc.getRewardTable()};
			orgstagecon.sendToServer(e);
		}
	}
	
	/**
	 * Only for the saved remote: the local stage's playback and reward pass to it, the local one
	 * gets event 105 and the remote comes back in front.
	 */
	public void switchbackStageConnector(StageConnector c){
		if(orgstagecon == null || orgstagecon != c) return;
		stagecon.finishPlaybackRecord();
		orgstagecon = null;
		stagecon.sendBasicToServer(105);
		
		synchronized(KWTManager.PAINT_LOCK){
			c.gamereward=stagecon.gamereward;
			c.updateUserData(this.getUserData());
			root.layerAt(1).changeComponent(c.getContainer());
			stagecon=c;
		}
		return;
	}
	
	
	/**
	 * Shows a viewer for the address in the event's first argument, keeping the remote as
	 * orgstagecon.
	 */
	public void viewerGameInvoked(StageConnector c, BasicAmpedEvent e){
		if(stagecon != c)
			return;
		
		c.conditionChange(7);
		String addr=(String)e.args[0];
		
		StageConnector.Viewer vcon=new StageConnector.Viewer(conengine);
		vcon.updateUserData(userdata);
		vcon.setLoginInfo(entryid,userdata.info.useridhash,addr,0,"");

		vcon.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		vcon.login();
		vcon.getContainer().addActionListener(new ExitRoomListener());
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(vcon.getContainer());
			if(c instanceof StageConnector.Remote){
				StageConnector.Remote rc=(StageConnector.Remote)c;
				orgstagecon=rc;
			}
			stagecon=vcon;
		}
	}
	
	public int showRoomEnterPopup(GameRoomInfo i,boolean enableBooking,boolean invited){
		return RoomEnterPopup.showRoomEnterPopup(i, enableBooking, invited);
	}
	
	public int showRoomEnterPopup(GameRoomInfo i,boolean enableBooking){
		return RoomEnterPopup.showRoomEnterPopup(i, enableBooking, false);
	}
	
	
	public int showRoomEnterPopup(GameRoomInfo i){
		return showRoomEnterPopup(i,true,false);
	}
	
	
	boolean passwordinput(Component c,int pwdhash){
		
		AmpedPopupWindow p=new AmpedPopupWindow(
				LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/passwordpopup2.kwt")
		);
		
		
		Vector2D v0=getKWTManager().getCursorPos(new Vector2D());
		Vector2D v=LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(v0,p.clipPosition(new Vector2D(v0).add(
				(int)(p.bnd.w*0.5f),(int)(p.bnd.h*0.25f)
		),v));
		p.show(kwt);
		
		AmpedPopupWindow.smallInfoPopup("$charamake.error.noname",c,1);
		
		
		return false;
	}
	
	public void enterGameRoom(GameRoomInfo i) throws Exception{
		enterGameRoom(i, true);
	}
	
	/**
	 * Tests the room, optionally without dialogs, then closes the shutter for its type, leaves the
	 * current stage and connects. Errors after the test are only printed.
	 */
	public void enterGameRoom(GameRoomInfo i, boolean showerr) throws Exception{
		
		_test(i.addr,i.ssid,showerr);
		try{
			
			this.setShutter(i.gametype);
			
			exitGameRoom();
	
			connectGameRoom(i);
			
			setChannelUpdateMask(3);
			
			Component mc=root.layerAt(7).getComponent();
			if(mc instanceof AcceptMenuPanel){
				if(((AcceptMenuPanel)mc).gameRoomType != -1){
					((AcceptMenuPanel)mc).gameRoomType = -1;
				}
			}
			
			getStageConnector().getContainer().addActionListener(new ExitRoomListener());
				
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}
	
	
	/**
	 * Same as enterGameRoom but tests a viewer login and connects as a viewer.
	 */
	public void enterGameRoomAsViewer(GameRoomInfo i) throws Exception{
		boolean showerr=true;
		try{
			StageConnector.Remote.testViewerLogin(
					entryid, i.addr, i.ssid, conengine);
		}catch(AmpedException ae){
			if(showerr)AmpedDialog.showErrorDialog(null,ae,kwt);
			throw ae;
		}catch(Exception e){
			
			if(showerr){
				String s="$error.roomenter.etc";
				if(e instanceof AmpedException){
					switch(((AmpedException)e).getErrorID()){
					case 113 :
						s="$error.roomenter.fullmember";break;
					case 116:
						s="$error.roomenter.gamerunning";break;
					}
				}
				AmpedDialog.showCautionDialog(s, e, kwt);
			}
			throw e;
		}
		
		try{
			
			this.setShutter(i.gametype);
			
			exitGameRoom();
			checkEquip();
	
			_connect(i.addr,i.ssid,true);
			lounge=null;
			gameroom=i;
			
			radio.setPause(true);
			bonus.setDisp(false);
			
			setChannelUpdateMask(3);
			
			getStageConnector().getContainer().addActionListener(new ExitRoomListener());
				
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Logs in as a player while the viewer is still shown, waiting up to 20 steps of 100 ms for
	 * state 2, swaps the new stage in, then tells the old connectors to leave and closes them
	 * after 500 ms.
	 */
	public void enterGameRoomFromViewer() throws Exception {
		String a = gameroom.addr;
		int ssid = gameroom.ssid;
		_test(a, ssid, true);
		StageConnector oldStage = null;
		StageConnector oldOrgStage = null;
		synchronized (KWTManager.PAINT_LOCK) {
			oldStage = stagecon;
			oldOrgStage = orgstagecon;
		}
		StageConnector.Remote remote = new StageConnector.Remote(conengine);
		remote.updateUserData(userdata);
		remote.setLoginInfo(entryid, userdata.info.useridhash, a, ssid, "");
		remote.setContainerRect(0, 0, root.bnd.w, root.bnd.h);
		partylist = null;
		remote.login();
		try {
			int waited = 0;
			while(waited < 20 && remote.getGameState() != 2) {
				Thread.sleep(100);
				waited++;
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		synchronized(KWTManager.PAINT_LOCK) {
			root.layerAt(1).changeComponent(remote.getContainer());
			stagecon = remote;
		}

		getStageConnector().getContainer().addActionListener(new ExitRoomListener());

		// 接続先を記録
		stageaddr = a;
		stagessid = ssid;
		// 接続を閉じる
		oldStage.sendToServer(BasicAmpedEvent.create(-1, 105, 1));
		if (oldOrgStage != null) {
			oldOrgStage.sendToServer(BasicAmpedEvent.create(-1, 105, 1));
		}
		try{Thread.sleep(500);}catch(Exception ex){}
		oldStage.close();
		if (oldOrgStage != null) {
			oldOrgStage.close();
		}
	}

	/** トーナメント設定画面を表示する */
	public void showTourMakeDialog(boolean navi) {
		// A room is created only when the dialog returns a result.
		TournamentMakeDialog c = new TournamentMakeDialog(stagecon, true, false, navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}
	
	/** ドッグファイト設定画面を表示する */
    public void showDogfightMakeDialog(boolean navi) {
    	DogfightMakeDialog c = new DogfightMakeDialog(stagecon, true, false, navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}

	/** ガーディアン設定画面を表示する */
	public void showGuardianMakeDialog(boolean navi) {
		EpisodeList c = EpisodeList.getMakePanel(stagecon.getStage(), getUserData(),navi);
		root.playSound(1029);
		AmpedDialog.showAmpedDialog(c, kwt);
		if (c.result != null) {
			createRoom(c.result);
		}
	}

	/**
	 * The server returns the created room; error 122 shows a popup.
	 */
	public void createRoom(GameRoomInfo i) {
		GetAmped2 ga2 = getAmped2();
		if (ga2 == null) {
			return;
		}
		try {
			GameRoomInfo gri = (GameRoomInfo) ga2.command("make_room", i);
			setShutter(i.gametype);
			ga2.exitGameRoom();
			ga2.connectGameRoom(gri);
			setChannelUpdateMask(0x1 | 0x2);
			ga2.getStageConnector().getContainer()
					.addActionListener(new ExitRoomListener());
		} catch (AmpedException e) {
			if (root != null) {
				if (e.getErrorID() == 122) {
					AmpedPopupWindow.smallInfoPopup("$error.amped.7a", root,
							1);
				}
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * A null reply leaves the stage as it is.
	 */
	public void createPartyTrainingRoom() {
		GetAmped2 ga2 = getAmped2();
		if (ga2 == null) {
			return;
		}
		try {
			GameRoomInfo gri = (GameRoomInfo) ga2.command("traning_party", null);
			System.out.println("GameRoomInfo : " + gri);
			if(gri != null){
				ga2.exitGameRoom();
				ga2.connectGameRoom(gri);
				setChannelUpdateMask(0x1 | 0x2);
				ga2.getStageConnector().getContainer()
						.addActionListener(new ExitRoomListener());
			}
		} catch (AmpedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks skin and style against the inventory: restriction bit 0x80 drops the skin, and a skin
	 * must be owned as item kind 9 and load as cipher data. Only a real change is written to the
	 * server and sent to the stage as event 110.
	 */
	protected void checkEquip() {
		UserInfo ui = userdata.info.clone();
		if ((userdata.restrict & 0x80) != 0
				&& ui.skin != 0) {
			ui.skin = 0;
		}
		if (ui.skin != 0) {
			UserItems.Item skin = userdata.items.getItem(9,
					ui.skin);
			if (skin != null) {
				Object loaded = SkinManager.getManager().loadAndLock(ui.skin);
				if (loaded instanceof PlayerSkinCipherData) {
					ui.setPlayerSkinData((PlayerSkinCipherData) loaded);
				} else {
					ui.skin = 0;
				}
			} else {
				ui.skin = 0;
			}
		}
		ui.changeStyle(ui.style, userdata.items, false);
		if (UserInfo.getDiffMask(userdata.info, ui) != 0) {
			try {
				ga2_2.updateUserData(ga2_2.command("write_mydata", ui));
				if (stagecon != null) {
					stagecon.sendToServer(BasicAmpedEvent.create(stagecon
							.getPlayer().getID(), 110, ui));
				}
			} catch (AmpedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * ショップ列強制更新とかチェックする
	 */
	public boolean checkShopLineup() {
		// When disabled, returns whether the lineup had been enabled. Otherwise the lineup cached
		// under client setting key 50 is checked by version: reply flag 1 means current, 2 brings
		// a new lineup that is saved, 3 disables it with a new version. Returns true for 2 and 3.
		GameSetting gs = GameSetting.getSetting();
		ClientSetting cs = ClientSetting.getSetting();
		if (!gs.shoplineupenabled) {
			boolean old = gs.shoplineup.isEnabled();
			gs.shoplineup.setEnabled(false);
			return old;
		}
		ShopLineupData temp = (ShopLineupData) cs.map
				.get(Integer.valueOf(50));
		if (temp != null) {
			gs.shoplineup = temp;
			gs.shoplineup.checkGameSetting();
		}
		boolean update = false;
		try {
			Object ret = command("get_shoplineup", new Long(gs.shoplineup
					.getVersion()));
			int flag = RaldelinUtil.argi(ret, 0);
			if (flag == 1) {
				// 最新データを保有 最新です
			} else if (flag == 2) {
				// データ更新
				temp = (ShopLineupData) RaldelinUtil.argv(ret, 1);
				if (temp != null) {
					gs.shoplineup = temp;
					cs.map.put(Integer.valueOf(50),
							temp);
					cs.save("bin/cache/clientsetting");
				}
				update = true;
			} else if (flag == 3) {
				// 更新無効化
				gs.shoplineup.setEnabled(false);
				gs.shoplineup.setVersion(((Long) RaldelinUtil.argv(ret, 1))
						.longValue());
				update = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return update;
	}
	
	/**
	 * ガチャ列更新とかチェックする
	 */
	public void checkGachaLineup(){
		// Same version check as checkShopLineup using key 51, without a result.
		GachaLineupData temp;
		GameSetting gs = GameSetting.getSetting();
		if (!gs.gachalineupenabled){
			gs.gachalineup.setEnabled(false);
			return;
		}
		ClientSetting cs = ClientSetting.getSetting();
		temp = (GachaLineupData) cs.map
		.get(Integer.valueOf(51));
		if (temp != null){
			gs.gachalineup = temp;
		}
		
		try{
			Object ret = command("get_gachalineup",new Long(gs.gachalineup.getVersion()));
			int flag = RaldelinUtil.argi(ret,0);
			if (flag == 1){
				// 最新のデータを保有 最新です
			}
			else if (flag == 2){
				temp = (GachaLineupData)RaldelinUtil.argv(ret,1);
				if (temp != null){
					gs.gachalineup = temp;
					cs.map.put(Integer.valueOf(51),temp);
					cs.save("bin/cache/clientsetting");
				}
			}
			else if (flag == 3){
				gs.gachalineup.setEnabled(false);
				gs.gachalineup.setVersion(((Long)RaldelinUtil.argv(ret,1)).longValue());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Asks at most once per day. Example: at 1,000,000 minutes with a result, 1,000,000 % 1440 is
	 * 640, so the next check is 800 minutes later at 1,000,800; no result retries after one
	 * minute. A stored time inside the update day moves to the next day.
	 */
	public Object getGachaItems(int items_update_time) {
		GameSetting set = GameSetting.getSetting();
		long stime = set.getTimeZoneTime() / 1000L / 60;
		if(checkGachaItemTime > stime) {
			set.println("getGachaItems next check time:" + (checkGachaItemTime - stime) + "min");
			return null;
		}
		
		if((checkGachaItemTime != 0) && (checkGachaItemTime <= (items_update_time*60*24))) {
			checkGachaItemTime = (items_update_time + 1) * (24 * 60);
			set.println("getGachaItems client時間の遅延対策 checkGachaItemTime:" + checkGachaItemTime + ", serverTime:" + stime + ", items_update_time:" + items_update_time);
			return null;
		}
		
		Object ret = null;
		try {
			ret = command("getgachaitems", new Integer(items_update_time));
			/* 検索実行/不実行時間の決定。1日に1度検索して無かったら次の日に行う。 */
			checkGachaItemTime = (int)stime;
			if(ret != null) {
				int hour = (checkGachaItemTime % (24 * 60));
				int rest = (24 * 60) - hour;
				checkGachaItemTime += rest;
			} else {
				checkGachaItemTime += 1;
			}
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		set.println("getGachaItems checkGachaItemTime:" + checkGachaItemTime + ", serverTime:" + stime + ", items_update_time:" + items_update_time);
		return ret;
	}

	public void enforceLogout(String message) {
		enforceLogout(message, -1);
	}

	/**
	 * The penalty dialog exits with status 1 when acted on; if it cannot be shown, the client logs
	 * out and exits at once.
	 */
	public void enforceLogout(String message, int cmd) {
		PenaltyDialog pd = new PenaltyDialog();
		try {
			pd.show(message, cmd, 3000, kwt, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					logout();
					closeGameGuard();
					System.exit(1);
				}
			});
		} catch (Exception e) {
			logout();
			closeGameGuard();
			System.exit(1);
			return;
		}
	}

	/**
	 * After 300 ms, moves the player to the given room or lounge unless outside a channel, a modal
	 * is open, the stage state is -2, -1 or 0, or the stage mode is 1, 27, 7, 9 or 10.
	 */
	public void enforcedTransfer(Object arg) {
		try {
			Thread.sleep(300);
		} catch (Exception ex) {
		}
		if (constate != 2) {
			return;
		}
		if (modalcnt != null) {
			return;
		}
		if (stagecon != null) {
			int gameState = stagecon.getGameState();
			if (gameState == -2 || gameState == -1 || gameState == 0) {
				return;
			}
			int stagemode = stagecon.getStage().getStageMode();
			if (stagemode == 1 ||
					stagemode == 27 ||
					stagemode == 7 ||
					stagemode == 9 ||
					stagemode == 10) {
				return;
			}
		}
		Object roomInfo = RaldelinUtil.argv(arg, 0);
		////////// ここだけ例外であるのでShutter操作
		ShutterManager.getManager().prepare();
		ShutterManager.getManager().closeAndWait();
		if (roomInfo instanceof GameRoomInfo) {
			try {
				connectGameRoom((GameRoomInfo) roomInfo,true);
				getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
			} catch (Exception ex) {
				ex.printStackTrace();
				showWorldMap();
				ShutterManager.getManager().open();
			}
		} else if (roomInfo instanceof LoungeInfo) {
			try {
				LoungeInfo li = (LoungeInfo) roomInfo;
				connectLounge(li, -1);
				getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
			} catch (Exception ex) {
				ex.printStackTrace();
				showWorldMap();
				ShutterManager.getManager().open();
			}
		}
	}

	/**
	 * UserDataに拘束状態をセットする
	 */
	public void setUserRestrict(Object arg) {
		// onrst holds newly set bits and offrst newly cleared ones: old 0x0002 and new 0x0802 give
		// onrst 0x0800 and offrst 0. Each of the 12 low bits that changed posts a chat message.
		short newR = ((Short) arg).shortValue();
		short oldR = userdata.restrict;
		int onrst = (newR ^ oldR) & newR; // 新しくON
		int offrst = (newR ^ oldR) & oldR; // 新しくOFF
		for (int i = 0; i < 12; i++) {
			int mask = 1 << i;
			if ((oldR & mask) != (newR & mask)) {
				ChatMessage msg = getRestrictMessage(i,newR);
				if (msg != null) {
					chatlist.addMessage(msg);
				}
			}
		}
		// ボイスチャット座っていた場合は立ち上がらせる
		if ((onrst & 0x800) != 0) {
			if (stagecon != null) {
				stagecon.leaveVoiceChat();
			}
		}
		
		// Stored in both the client copy and the stage copy.
		userdata.restrict = newR;
		if (stagecon != null) {
			stagecon.getUserData().restrict = newR;
		}
		// ログイン制限の場合は即時ログアウトである
		if ((newR & 1) != 0) {
			enforceLogout("$penalty.confirm.restrict_login");
		}
		// オリジナルスキンが制限された場合は即時スキン変更
		if ((newR & 0x80) != 0 && stagecon != null) {
			if (stagecon.getStage().isLoungeMode()) {
				checkEquip();
			}
		}
		// ボイスチャット制限解除の場合は入りなおす
		if ((offrst & 0x800) != 0) {
			if (stagecon != null) {
				stagecon.enterVoiceChat(500);
			}
		}
	}
	
	/**
	 * Maps one bit to a message key, "restrict_" when set and "derestrict_" when cleared; masks
	 * beyond the listed twelve give null.
	 */
	private ChatMessage getRestrictMessage(int flagPos,short newRestrict) {
		int mask = 1 << flagPos;
		boolean flag = ((newRestrict & mask) != 0);
		String key;
		if (flag) {
			key = "$chatinfo.info.restrict_";
		}
		else {
			key = "$chatinfo.info.derestrict_";
		}
		switch (mask) {
			case 1:{
				key += "login";
			}break;
			
			case 2:{
				key += "loungechat";
			}break;
			
			case 4:{
				key += "matchchat";
			}break;
			
			case 8:{
				key += "gamechat";
			}break;
			
			case 16:{
				key += "myroomchat";
			}break;
			
			case 32:{
				key += "roomentry";
			}break;
			
			case 64:{
				key += "trade";
			}break;
			
			case 128:{
				key += "oriskin";
			}break;
			
			case 256:{
				key += "skinbbs";
			}break;
			
			case 512:{
				key += "writingtobbs";
			}break;

			case 1024:{ // メール
				key += "mail";
			}break;
			
			case 2048:{ // ボイスチャット
				key += "voicechat";
			}break;
				
			default:{
				key = null;
			}break;
		}
		if (key != null) {
			ChatMessage msg = ChatMessage.attend(
					GameSetting.getSetting().getLocalText(key));
			return msg;
		}
		return null;
	}

	/**
	 * チャットログに書き込む
	 */
	public void outputChatLog(ChatMessage msg, ChatLog.UserInfoMapper uiMapper) {
		// Written only for privileged users with a writer, under the writer's monitor.
		if (userdata.info.isPrivilege()) {
			if (chatlogWriter != null) {
				synchronized (chatlogWriter) {
					chatlogWriter.outputChatLog(msg, uiMapper);
				}
			}
		}
	}

	public void outputChatLog(ChatMessage msg, int targetPlayer, ChatLog.UserInfoMapper uiMapper) {
		if (userdata.info.isPrivilege()) {
			if (chatlogWriter != null) {
				synchronized (chatlogWriter) {
					chatlogWriter.outputChatLog(msg, targetPlayer, uiMapper);
				}
			}
		}
	}

	/** カレンダーフラグを更新する */
	public void updateCalendarFlag(int uidhash, int action) {
		// Sent one-way.
		onewayCommand(null, "update_calendarflag", new Object[] {
				new Integer(uidhash), new Integer(action) });
	}

	/**
	 * 接続先入口と入口に対応する名前を設定する 入口選択可の場合ログインページで変更する
	 * 
	 * @param _entranceid
	 *            入口IDもしくは選択インデックス
	 * @param quit
	 *            選択可画面の場合、キャンセル時にquit=trueにする
	 * @param errorlogout
	 *            フラグ
	 */
	public void setEntrance(int _entranceid, boolean quit, boolean errorlogout) {
		// entranceid must index the entrance array. STUN values are reset from the entrance, the
		// IP list reloaded (localhost on failure), and the app info updated on the GL thread,
		// waited for unless logging out or quitting.
		entranceid = _entranceid;
		entrance = GameSetting.getSetting().entrance[entranceid];

		stunserveraddr = entrance.stunserveraddr;
		stunserverport = entrance.stunserverport;

		try {
			entranceip = entrance.getEntranceIPList();
		} catch (Exception ex) {
			ex.printStackTrace();
			entranceip = new String[] { "localhost" }; // デフォルトだと 127.0.0.1
		}

		if (stunserveraddr == null) {
			stunserveraddr = entranceip[0]; // STUNとかのサーバもIP取得不能の場合もあるかも
		}

		GLRegistry.registerProc(new GLRunnable() {
			public void run(GLGraphics g) {
				SDOAClient.modifyAppInfo(entranceip[0]);
			}
		});
		
		if (!errorlogout && !quit) {
			GLRegistry.waitForProc();
		}
	}
	
	/**
	 * エントランスがMSNか調べる
	 * @return trueの場合MSN
	 */
	public boolean isEntranceMSN() {
		// True only for the ja language with entrance id 4.
		GetAmped2 ga2 = getAmped2();
		GameSetting gs = GameSetting.getSetting();
		if(gs.isLanguage("ja")) {
			int _id = ga2.entranceid;
			if(_id == 4) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * アカウント記録の使用
	 * @return trueの場合ログイン使用(テスト用)
	 */
	public boolean useSaveAccount() {
		// Saved logins are used when the setting allows them and key 27 or 28 holds a value.
		GameSetting gs = GameSetting.getSetting();
		
		if (gs.savelogintype == 0){
			return false;
		}
		
		ClientSetting cs = ClientSetting.getSetting();
		String _uid = (String)cs.map.get(27);
		String _pass = (String)cs.map.get(28);
		if(_uid == null && _pass == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * FlagをFalseに無条件で変更する
	 */
	public void resetBattleFlag() {
		isTeamtourMoveroom = false;
		isTourMoveroom = false;
	}

	/**
	 * KdjのCacheファイルに記入する
	 */
	public void writeKDJCache(String s) {
		// The writer opens once per run; FileWriter without append empties the file on that first
		// open. After an error the file is deleted and the next call starts over.
		if (kdjcache == null) {
			kdjcache = new File("bin/cache/kdjlogcache");
		}
		try {
			if (!kdjcache.exists()) {
				kdjcache.createNewFile();
			}
			if (kdjcachefw == null) {
				kdjcachefw = new FileWriter(kdjcache);
			}
			kdjcachefw.write(s);
			kdjcachefw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (kdjcache.exists()) {
				kdjcache.delete();
			}
			kdjcache = null;
			kdjcachefw = null;
		}
	}

	/**
	 * ログ取得用のCacheファイルに記入する
	 */
	public void writeLogCache(String s) {
		// Shares bin/cache/logcache with setupClientLog.
		if (logcache == null) {
			logcache = new File("bin/cache/logcache");
		}
		try {
			if (!logcache.exists()) {
				logcache.createNewFile();
			}
			if (logcachefw == null) {
				logcachefw = new FileWriter(logcache);
				logcachebw = new BufferedWriter(logcachefw);
				logcachepw = new PrintWriter(logcachebw);
			}
			logcachepw.println(s);
			logcachepw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (logcache.exists()) {
				logcache.delete();
			}
			logcache = null;
			logcachefw = null;
			logcachebw = null;
		}
	}
	
	// =================================================
	// GAMEGUARD
	// =================================================
	private void initGameGuard() {
		// Chosen once at startup from the game setting, the -gameguard flag and demo mode.
		System.out.println(""+gg_enable);
		if((GameSetting.getSetting().gg_enable || gg_enable) && !demo) {
			ggInterface = new GameGuardImpl();
		} else {
			ggInterface = new GameGuardImplForDisable();
		}
		
		ggInterface.init();
	}
	
	public void loginGameGuard(String userid) {
		ggInterface.login(userid);
	}
	
	public void logoutGameGuard() {
		ggInterface.logout();
	}
	
	public void callGameGuardDataFunc(byte[] data) {
		ggInterface.check(data);
	}
	
	public void closeGameGuard() {
		ggInterface.close();
	}


}
