/*
 * Runs one game channel: it accepts client TCP connections, takes each through login and
 * certification, and moves it into a table of entered users, publishing player, chat and room
 * changes as channel events that clients poll through getEvents. It owns four stage-server runners
 * on consecutive ports (game, lounge, my-room, guild). A background thread's tick counter decides
 * which runner or manager is updated on each pass. User data is read and saved through database
 * connectors from the owning process, with a local-file fallback when a save at channel exit fails
 * and a reload of that file on the next certification. userlock guards the two user tables
 * together, gachalock guards the gacha cache and playbacklist guards the playback ring;
 * setChannelInfo and then setup must run before any other call, because setup creates the lists
 * and runners.
 */
package ga2.server;

import ga2.client.GetAmped2;
import ga2.data.BBSData;
import ga2.data.BBSSetting;
import ga2.data.GachaData;
import ga2.data.GuildBattleSetting;
import ga2.data.LoungeData;
import ga2.data.MyRoomData;
import ga2.data.PlayTimeLimit;
import ga2.data.PlaybackRecord;
import ga2.data.StreetfightData;
import ga2.data.TournamentData;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRelations;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.AutoMatchInfo;
import ga2.data.net.BroadcastMessage;
import ga2.data.net.ChannelCommand;
import ga2.data.net.ChannelEvent;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.ChatMessageList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.GameRoomList;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.PlayerList;
import ga2.data.net.UserLog;
import ga2.server.data.ChannelServerInfo;
import ga2.server.data.GameRegisterData;
import ga2.server.data.IPNetmaskData;
import ga2.server.data.ServerSetting;
import ga2.server.db.BBSDatabase;
import ga2.server.db.BBSDatabaseFS;
import ga2.server.db.UserDatabaseShanda;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.Stage;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;
import ga2.stage.StreetfightReward;
import ga2.stage.event.LoungeEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.task.MyRoomServerTask;
import ga2.stage.task.StreetfightTask;
import ga2.stage.task.UnitedfightTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import raldelin.geom.KMath;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionServerEvent;
import raldelin.net.ConnectionServerListener;
import raldelin.net.TCPConnection;
import raldelin.net.TCPConnectionServer;
import raldelin.net.UDPConnectionServer;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;
import raldelin.util.StressCheckLogger;

public class ChannelServer
{
	public static final int GAMEROOM_TOURNAMENT=0;
	public static final int GAMEROOM_GUARDIAN=1;
	
	/**
	 * Owning process; supplies the thread pool, connection engines, database connectors, storages
	 * and the broadcast socket that nearly every method here goes through.
	 */
	final ChannelServerProcess proc;
	int chid;
	int chgroup;
	String chname="";
	int chrate;
	boolean chenabled=true;
	int maxplayers;
	/**
	 * Position of this channel inside its process; setChannelInfo derives the listen port and the
	 * runner port offset from it in blocks of five ports.
	 */
	int chidx;
	int lowranklimit;
	int highranklimit;
	boolean automatch_enable;
	boolean guildbattle_enable;
	/**
	 * Offset from the channel port to the game runner's port; setup puts the lounge, my-room and
	 * guild runners at one, two and three ports beyond it.
	 */
	int gameportoffs;
	/**
	 * Lower 24 bits of each entry id; only nextEntryID advances it, under the lock of this object.
	 */
	private int nexteid;
	
	SocketAddress serveraddr;
	SocketAddress globaladdr;
	SocketAddress stunaddr;
	
	TCPConnectionServer server;
	UDPConnectionServer stunserver;
	UserConnector userconnector;
	StunConnector stunconnector;
	/**
	 * Guards notentered, entered and the player-list events that go with changes to them, so
	 * pollers never see a player list that disagrees with the tables; in the login paths it is
	 * taken inside an entry's loginlock.
	 */
	final Object userlock=new Object();
	/**
	 * Connections not in the channel: fresh connections, entries that have logged in but not
	 * entered, and entries that left through channelExit.
	 */
	ArrayList notentered;
	/**
	 * Entered users keyed by entry id; updateChannelRate, getEvents callers and maintain all read
	 * it.
	 */
	Inttable entered;
	PlayerList plist;
	ChatMessageList clist;
	GameRoomList[] rlist;
	LoungeInfo[] lounges;
	
	/**
	 * Ring of the 30 newest playback records, newest at index 0; the array is also the lock for
	 * playbackdata and nextplaybackid.
	 */
	GameRoomInfo[] playbacklist=new GameRoomInfo[30];
	/**
	 * Compressed playback bytes keyed by the playback id stored in each ring entry's ssid.
	 */
	Inttable playbackdata=new Inttable();
	int nextplaybackid;
	
	StageServerRunner loungerunner;
	StageServerRunner gamerunner;
	StageServerRunner roomrunner;
	StageServerRunner guildrunner;
	
	BBSDatabase channelbbs;

	PartyManager partymanager;
	RotenItemManager rotenmanager;
	DuelBattleManager duelmanager;
	AutoMatchManager automatchmanager;
	GuildBattleManager guildbattlemanager;
	
	private final Object gachalock=new Object();
	private int gacha_update_time;
	private int[][] gacha_items;
	private GachaData[] gacha_data;
	
	Thread chthread;
	ConnectionEngine stageengine;
	
	/**
	 * Source of request ids for channelCommand; atomic because many threads can send commands at
	 * once.
	 */
	AtomicInteger chcmdid=new AtomicInteger();
	/**
	 * Requests sent to other channels and still waiting for a reply, keyed by request id;
	 * channelCommandReceived looks replies up here.
	 */
	Inttable cmdhandles=new Inttable();
	private static final boolean check_login_flag=false;

	/**
	 * DEVIDE_SIZE and INDEX_SIZE are the moduli getFileName uses to spread local user-data files
	 * over two levels of directories.
	 */
	private static final int DEVIDE_SIZE =23;
	private static final int INDEX_SIZE = 15013;

	/**
	 * Only the owning process builds channels; the player cap comes from the server setting, not
	 * from the channel info.
	 */
	ChannelServer(ChannelServerProcess p)
	{
		proc=p;
		maxplayers=ServerSetting.getSetting().maxplayers;
	}
	
	public void setChannelInfo(int idx,ChannelInfo i)
	{
		chidx=idx;
		chid=i.chid;
		chgroup=i.chgroup;
		chname=i.chname;
		chenabled=i.enabled;
		lowranklimit=i.lowranklimit;
		highranklimit=i.highranklimit;
		automatch_enable=i.automatch_enable;
		guildbattle_enable=i.guildbattle_enable;
		// Each channel takes five ports from portbase: the channel port and four runner ports.
		// Example: idx 2 gives a channel port of portbase+10, a game runner at portbase+11 and the
		// lounge, my-room and guild runners at portbase+12 to portbase+14.
		gameportoffs=idx*5+1;
		serveraddr=new InetSocketAddress(ServerSetting.getSetting().portbase+idx*5);
		StressCheckLogger.createInstance(ServerSetting.getSetting().stresschecklogdir);
	}
	
	public ChannelServerProcess getProc() {return proc;}
	
	public void setup() throws IOException
	{
		// The advertised address is the configured global address, or else this host's address; it
		// keeps the listen port, and the runner addresses are built from it so clients reach the
		// runners on the same host.
		String gaddr=(proc.csi.globaladdr!=null)?proc.csi.globaladdr:InetAddress.getLocalHost().getHostAddress();
		globaladdr=new InetSocketAddress(gaddr,((InetSocketAddress)serveraddr).getPort());
		notentered=new ArrayList();
		entered=new Inttable();
		plist=new PlayerList();
		clist=new ChatMessageList();
		// Three room lists; getEvents serves indices 0 and 1, and createGameRoom posts to the
		// index equal to the room's game type.
		rlist=new GameRoomList[3];
		
		for(int l=0;l<rlist.length;l++)
		{
			rlist[l]=new GameRoomList();
		}
		
		InetSocketAddress a=(InetSocketAddress)globaladdr;
		stageengine=new ConnectionEngine("GameUDP["+chid+"]");
		
		boolean tcpstageserver=ServerSetting.getSetting().tcpstageserver;
		// The game runner gets its own connection engine, while the lounge, my-room and guild
		// runners share the process's lobby engine; game stage ids are capped at 999.
		gamerunner=new StageServerRunner.Basic(new InetSocketAddress(a.getAddress(),a.getPort()+gameportoffs),tcpstageserver,stageengine);
		gamerunner.setMaxStageID(999);
		gamerunner.setChannelServer(this);
		gamerunner.setThreadPool(proc.pool);
		
		loungerunner=new StageServerRunner.Basic(new InetSocketAddress(a.getAddress(),a.getPort()+gameportoffs+1),tcpstageserver,proc.lobbyengine);
		loungerunner.setChannelServer(this);
		loungerunner.setThreadPool(proc.pool);
		
		roomrunner=new StageServerRunner.MyRoom(new InetSocketAddress(a.getAddress(),a.getPort()+gameportoffs+2),tcpstageserver,proc.lobbyengine);
		roomrunner.setChannelServer(this);
		roomrunner.setThreadPool(proc.pool);
		
		guildrunner=new StageServerRunner.GuildRoom(new InetSocketAddress(a.getAddress(),a.getPort()+gameportoffs+3),tcpstageserver,proc.lobbyengine);
		guildrunner.setChannelServer(this);
		guildrunner.setThreadPool(proc.pool);

		// Lounges need loungerunner and gamerunner, so they start after the runners; the duel,
		// automatch and guild-battle managers are created before startThread because updateThread
		// calls into them on its scheduled ticks.
		startLounges();
		duelmanager=new DuelBattleManager(this);
		automatchmanager=new AutoMatchManager(this);
		guildbattlemanager=new GuildBattleManager(this);
		startThread();

		// The channel board keeps its files under server/bbs/<chid>; maintain saves it.
		channelbbs=new BBSDatabaseFS(new File("server/bbs/"+chid),new BBSSetting());
		server=new TCPConnectionServer(proc.commonengine);
		server.bind(serveraddr);
		
		// Connection events reach userConnected and userClosed only through this listener, and
		// setOpened(false) on it is how stopChannel refuses new clients.
		userconnector=new UserConnector();
		server.addConnectionServerListener(userconnector);
		
		partymanager=new PartyManager(this);
		rotenmanager=new RotenItemManager(this);
	}
	
	/**
	 * Builds the lounges array from the lounge slots in the game setting; the slot index becomes
	 * loungeid. A LoungeData slot yields one entry on the lounge runner. StreetfightData, and
	 * UnitedfightData when unitedfight is enabled, yield one entry per subroom on the game runner.
	 * Example: slot 3 holding Streetfight data with two subrooms adds entries (3, subroom 0) and
	 * (3, subroom 1).
	 */
	void startLounges()
	{
		ArrayList a=new ArrayList();
		Object[] d=GameSetting.getSetting().lounge;
		for(int l=0;l<d.length;l++)
		{
			if(d[l]==null) continue;
			if(d[l] instanceof LoungeData)
			{
				StageServer ss=new StageServer(new Stage());
				ss.setupLounge(l);
				ss.bindServer(loungerunner);
				
				LoungeInfo i=new LoungeInfo();
				i.loungeid=l;
				i.addr=loungerunner.getAddressString();
				i.server=ss;
				i.ssid=ss.getStageServerID();
				
				a.add(i);
			}
			else if(d[l] instanceof StreetfightData)
			{
				StreetfightData sf=(StreetfightData) d[l];
				for(int j=0;j<sf.subrooms;j++)
				{
					StageServer ss=new StageServer(new Stage());
					ss.setupStreetfight(l,j);
					ss.bindServer(gamerunner);
				
					LoungeInfo i=new LoungeInfo();
					i.loungeid=l;
					i.addr=gamerunner.getAddressString();
					i.subroom=j;
					i.server=ss;
					i.ssid=ss.getStageServerID();
				
					a.add(i);
				}
			}
			else if(d[l] instanceof UnitedfightData && GameSetting.getSetting().unitedfightenabled)
			{
				UnitedfightData uf=(UnitedfightData) d[l];
				for(int j=0;j<uf.subrooms;j++)
				{
					StageServer ss=new StageServer(new Stage());
					ss.setupUnitedfight(l,j);
					ss.bindServer(gamerunner);
				
					LoungeInfo i=new LoungeInfo();
					i.loungeid=l;
					i.addr=gamerunner.getAddressString();
					i.subroom=j;
					i.server=ss;
					i.ssid=ss.getStageServerID();
				
					a.add(i);
				}
			}
		}
		
		lounges=(LoungeInfo[]) a.toArray(new LoungeInfo[a.size()]);
	}
	
	/**
	 * Rebuilds a lost stage server in place on the same LoungeInfo, so the lounges array keeps its
	 * length and order; the runner is picked the same way as at start-up, lounge data on the
	 * lounge runner and all others on the game runner.
	 */
	void restartLounge(LoungeInfo li)
	{
		StageServer ss=new StageServer(new Stage());
		Object d=GameSetting.getSetting().lounge[li.loungeid];
		if(d instanceof LoungeData)
			ss.setupLounge(li.loungeid);
		else if(d instanceof StreetfightData)
			ss.setupStreetfight(li.loungeid,li.subroom);
		else if(d instanceof UnitedfightData)
			ss.setupUnitedfight(li.loungeid,li.subroom);
		
		StageServerRunner runner=(d instanceof LoungeData)?loungerunner:gamerunner;
		ss.bindServer(runner);
		li.addr=runner.getAddressString();
		li.server=ss;
		li.ssid=ss.getStageServerID();
	}

	/**
	 * Returns clones made under the lounges lock, so callers get a snapshot while updateThread
	 * rewrites membernum and restarts servers under the same lock.
	 */
	public LoungeInfo[] getLoungeList()
	{
		synchronized(lounges)
		{
			LoungeInfo[] li=new LoungeInfo[lounges.length];
			for(int l=0;l<li.length;l++) li[l]=(LoungeInfo) lounges[l].clone();
			return li;
		}
	}
	
	/**
	 * A null or empty id list is ignored. Every entry whose loungeid is listed gets the event, so
	 * all subrooms of a listed lounge receive it, and an id listed twice delivers it twice.
	 */
	public void processLoungeEvent(LoungeEvent e)
	{
		if(e.loungeid==null || e.loungeid.length==0) return;
		LoungeInfo[] list=getLoungeList();
		
		for(int l=0;l<list.length;l++)
		{
			LoungeInfo li=list[l];
			for(int n=0;n<e.loungeid.length;n++)
			{
				if(li.loungeid==e.loungeid[n] && li.server!=null && li.server.getStage()!=null)
					li.server.getStage().sendEvent(e);
			}
		}
	}
	
	/**
	 * Builds a fresh snapshot each call, so callers may change it freely; the UDP address comes
	 * from the process, not from the channel.
	 */
	public ChannelInfo getChannelInfo()
	{
		ChannelInfo i=new ChannelInfo();
		i.chid=chid;
		i.chgroup=chgroup;
		i.chname=chname;
		i.addr=(InetSocketAddress) globaladdr;
		i.udpaddr=proc.udpaddr;
		i.chrate=chrate;
		i.enabled=chenabled;
		i.chidx=chidx;
		i.lowranklimit=lowranklimit;
		i.highranklimit=highranklimit;
		i.automatch_enable=automatch_enable;
		i.guildbattle_enable=guildbattle_enable;
		return i;
	}
	
	/**
	 * Fill rate as a percent of maxplayers, but at least 1 while anyone is entered. Example: 3 of
	 * 500 gives 300/500 = 0, raised to 1; 250 of 500 gives 50. Callers hold userlock.
	 */
	private void updateChannelRate()
	{
		int n=entered.size();
		chrate=(n==0)?0:Math.max(1,(n*100)/maxplayers);
	}
	
	/**
	 * Channel id in the top 8 bits, running counter in the lower 24. Example: chid 2 on the third
	 * call gives 0x02000003. A lower part of 0xffffff is the marker login sets for logged in but
	 * not entered.
	 */
	synchronized int nextEntryID(){return ++nexteid|(chid<<24);}

	/**
	 * Adds the new entry to notentered once. When the sdoa setting is on, an index and its dynamic
	 * code are fetched and the code is sent to the client; the index is also stored on the
	 * connection's transceiver. A failure there is only logged and the connection stays.
	 */
	void userConnected(ChannelServerEntry e)
	{
		synchronized(userlock)
		{
			if(!notentered.contains(e)) notentered.add(e);
		}
		if(GameSetting.getSetting().sdoa)
		{
			try
			{
				e.gpkindex=UserDatabaseShanda.getGPKIndex();
				e.term.onewayCommand(null,"gpkcode",UserDatabaseShanda.getGPKDynamicCode(e.gpkindex));
				((TerminalTranseiverSDOAServer)e.term.getTranseiver()).gpkindex=e.gpkindex;
			}
			catch(Exception ex)
			{
				System.out.println("gpkcode I/O error.");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads a user's data with the database "login" command (300 s timeout), applies a leftover
	 * local file if one exists, then runs the login restrictions and data corrections and finally
	 * stores the result on the entry. Any refusal is an AmpedException that is logged and
	 * rethrown; the entry gets data only when every check passes.
	 */
	void _certify(ChannelServerEntry e,String uid,String passwd,String pwsalt,boolean shutdown,boolean mac,String portal_password) throws AmpedException
	{
		GameSetting set=GameSetting.getSetting();
		try
		{
			// Hash used for logincancel and ranking activation; for a cookie login it is
			// recomputed below from the real user id.
			int uidhash= RaldelinUtil.getNameHash(uid);
			DatabaseConnector udb=proc.getUserDatabaseConnector();
			UserData ud;
			try
			{
				ud=(UserData) udb.command("login",new Object[]{uid,passwd,pwsalt,e.con.getRemoteSocketAddress(),new Integer(proc.csid),portal_password},300000);

				// Same path that writeUserDataLocalFile writes, so data whose database save failed
				// at channel exit is recovered here on the next login.
				String path = getFileName("userdata",uid)+ URLEncoder.encode(uid);
				File file = new File(path);
				if(file.exists()){
					Calendar cal = ServerTime.getCalendarInstance();
					ExternalizerInputStream eis=null;
					boolean written=false;
					try
					{
						eis=new ExternalizerInputStream(new FileInputStream(path));
						// The file's contents replace the data just loaded, are written back with
						// flush 0 and pushed into the info, record and item storages.
						ud.readExternal(eis);
						System.err.println("UserData read from "+path+" : uid:"+uid);
						int wuid=ud.info.useridhash;
						proc.getUserDatabaseConnector(wuid).command("write",new Object[]{new Integer(wuid),ud,new Integer(0)},300000);
						proc.getUserInfoStorage().putUserInfo(ud.info);
						proc.getUserInfoStorage().putUserRecords(wuid,ud.rec);
						proc.getUserInfoStorage().putUserItems(wuid,ud.items);
						// Set only after every write-back succeeds; the finally block deletes the
						// file only then, so a failed recovery keeps the file for another try.
						written=true;
					}
					catch(Exception e1)
					{
						System.err.println("UserData reading error from chennel server!!!! : uid:"+uid);
						e1.printStackTrace();
						throw new AmpedException(-1,e1);
					}
					finally
					{
						try{
							eis.close();
							// Timestamp used only in the log lines below.
							String s = String.format("%ty_%<tm_%<td_%<tk_%<tM", cal);
							if(!written){
								System.out.println("_certify file kept:"+path+", "+s);
							}
							else if(file.delete()){
								System.out.println("_certify file delete:"+path+", "+s);
							}
							else{
								System.out.println("_certify file delete faild:"+path+", "+s);
							}
						}
						catch(Exception ex){
						}
					}
				}
			}
			catch(Exception ex)
			{
				// An AmpedException passes through unless it is error 65 with userautomake on. A
				// timeout interrupt cancels the login lock and refuses with 53. Any other failure
				// refuses with -1 unless userautomake is on, in which case a test user is created
				// with the "new" command.
				if(ex instanceof AmpedException)
				{
					AmpedException a=(AmpedException)ex;
					if(a.getErrorID()!= 65 || !ServerSetting.getSetting().userautomake)
						throw a;
				}

				if(ex instanceof InterruptedException){
					System.err.println("UserDatabase.login command timeout.... uid:"+uid+" err:"+ex);
					udb.onewayCommand(null,"logincancel",new Integer(uidhash));
					throw new AmpedException(53);
				}

				if(!ServerSetting.getSetting().userautomake)
					throw new AmpedException(-1,ex);
				
				ex.printStackTrace();
				System.err.println("UserData loading error... create test data : "+ex);
				// For the "cookie" uid the salt stands in as the id of the test user.
				ud=UserData.getTest("cookie".equals(uid)?pwsalt:uid);
				ud.password="";
				
				try
				{
					ud=(UserData) udb.command("new",new Object[]{ud,new Integer(proc.csid)});
				}
				catch(Exception ex2)
				{
					ex2.printStackTrace();
					System.err.println("NewUser error... aborted : "+uid);
					throw new AmpedException(16);
				}
			}
			
			// Parameter 19 is given the value 1 for these languages only when it is absent, so a
			// stored value is never overwritten.
			if(set.isLanguage("ja","tw","us","eu","fr","pt-br") )
			{
				Number n=(Number) ud.items.getParam(19);
				if(n==null)
					ud.items.putParam(19,1);
			}

			// check_login_flag is the constant false, so this always runs: a cookie login takes
			// its hash from the loaded user id, which later logincancel and ranking calls use.
			if(!check_login_flag || set.isLanguage("jp")){
				if("cookie".equals(uid))
					uidhash= RaldelinUtil.getNameHash(ud.userid);
			}
			
			// Play-time limits: flag 16 checks the user's own limit stored in talk flags, and flag
			// 32 (only when prelogin reported shutdown) checks the limit for the current time of
			// day. Either refusal releases the lock with logincancel and throws 40.
			if(set.playtimelimitenabled && !set.sdoa)
			{
				if(PlayTimeLimit.getFlag(16))
				{
					PlayTimeLimit.LimitData ld=PlayTimeLimit.getLimitData(ud.talkflags,0);
					if(ld!=null && ld.loginrestrict)
					{
						udb.onewayCommand(null,"logincancel",new Integer(uidhash));
						throw new AmpedException(40);
					}
				}
				
				if(shutdown && PlayTimeLimit.getFlag(32))
				{
					PlayTimeLimit.LimitData ld=PlayTimeLimit.getLimitData(ServerTime.getHour(),ServerTime.getMinute());
					if(ld!=null && ld.loginrestrict)
					{
						udb.onewayCommand(null,"logincancel",new Integer(uidhash));
						throw new AmpedException(40);
					}
				}
			}
			
			// Bit 0 of restrict bars login with error 36, again after cancelling the lock.
			if((ud.restrict&1)!=0)
			{
				udb.onewayCommand(null,"logincancel",new Integer(uidhash));
				throw new AmpedException(36);
			}

			// Ranking activation must succeed; if it fails the whole login is refused with -1.
			try{
				proc.getRankingDatabaseConnector().command("acrivateuser",new int[]{uidhash,ud.info.guild});
			}catch(Exception ex){
				ex.printStackTrace();
				System.err.println("ranking activation failed...????? uid : "+uid+"("+uidhash+") gid : "+ud.info.guild);
				throw new AmpedException(-1);
			}
			
			ud.info.condition=0;

			ud.checkRankItemData();
			
			// Runs only for a non-negative setting version and non-privileged users. Items that no
			// longer exist are removed. For each listed skill, its three tune-up slots are scanned
			// and any positive id that isPrivately(6, id) marks is cleared, and the result is
			// logged.
			if(	set.version>=0 && !ud.info.isPrivilege() )
			{
				UserItems.Item[][] ex=ud.items.getNonexistentItems();
				UserItems.Item[] items=ex[0];
				
				for(int l=0;l<items.length;l++){
					System.out.println("nonexistent item  uid:"+uid+" item(kind:"+items[l].kind+",id:"+items[l].id+")");
					ud.items.removeItemFromList(items[l]);
				}

				UserItems.Item[] skill=ex[1];
				
				for(int l=0;l<skill.length;l++)
				{
					String s="nonexistent skill  uid:"+uid+" item(kind:"+skill[l].kind+",id:"+skill[l].id+")";
					
					for(int j=0;j<3;j++)
					{
						int sid=skill[l].getTuneUp(j);
						if(sid>0 && set.isPrivately(6,sid))
						{
							skill[l].setTuneUp(j,0);
							s+=" del["+sid+"]";
						}
						else
						{
							s+=" ["+sid+"]";
						}
					}
					
					System.out.println(s);
				}
			}
			
			// Skipped for LAN players while LAN play is enabled. A style or update check failure
			// strips all equipment to 0 and reapplies the style from the user's items; expired
			// items are then corrected.
			if(!set.lanplayenabled || !ud.info.isLanPlayer())
			{
				if(!ud.info.checkStyle(ud.userid) || !ud.info.checkValidUpdate(ud.info,ud))
				{
					ud.info.accs=0;
					ud.info.skill1=0;
					ud.info.skill2=0;
					ud.info.skill3=0;
					ud.info.weapon=0;
					ud.info.head=0;
					ud.info.deco=0;
					ud.info.changeStyle(ud.info.style,ud.items);
				}
				
				ud.info.checkExpiredAndCorrect(ud.items);
			}
			
			ud.info.mac=mac;
			// diffmask must be -1 on a freshly certified user; any other value is logged and
			// reset.
			if(ud.info.diffmask!=-1){
				System.out.println("_certify diffmask != -1 userid:"+ud.userid+", diffmask:"+ud.info.diffmask);
				ud.info.diffmask=-1;
			}
			e.setUserData(ud);
		}
		catch(AmpedException ae)
		{
			System.out.println("USER CERTIFICATION ERROR  uid:"+uid+" error:"+ae);
			throw ae;
		}
	}

	/**
	 * Logs a user in without entering the channel and returns a six-element reply for the client.
	 * Under the entry's loginlock, the steps are: map a portal uid to a real uid, run prelogin,
	 * and take the database login lock. Then the data is certified, the lock is released, the data
	 * is published to the storages and the entry is marked logged in with a marker id.
	 */
	Object login(ChannelServerEntry e,String uid,String passwd,String pwsalt,int cver,int trycnt,boolean mac) throws AmpedException
	{
		// A version mismatch is refused only when both the client and the package report a version
		// other than -1.
		if(cver!=-1 && proc.pkgversion!=-1 && cver!=proc.pkgversion)
			throw new AmpedException(39);

		if(GameSetting.isEmail(uid))
			uid=uid.toLowerCase(Locale.ENGLISH);

		GameSetting gs=GameSetting.getSetting();
		Object[] os;
		synchronized(e.loginlock)
		{
			DatabaseConnector udb=proc.getUserDatabaseConnector();
			Object lockud=null;
			String realuid=null;
			String portal_password=null;

			boolean shutdown=false;
			int login_flag=0;
			ServerSetting sset=ServerSetting.getSetting();
			// Portal modes are user-database types 16, 18 and 19, plus 17 when the uid is an
			// email; in them the uid is first mapped to a real uid through the setting database.
			boolean portal3=(sset.userdb[0].type==17 && GameSetting.isEmail(uid));
			boolean uid4portal=(sset.userdb[0].type==16 || portal3 
			 	|| sset.userdb[0].type==18 || sset.userdb[0].type==19);
			boolean idcuser=GameSetting.isIDCUid(uid);
			DatabaseConnector settingdb=null;
			if(uid4portal)
 				settingdb=proc.getSettingDatabaseConnector();

			String Cv_url=null;
			try
			{
				if(uid4portal){
					Object o=settingdb.command("getuserid",uid);
					realuid=(String)RaldelinUtil.argv(o,0);
					portal_password = (String)RaldelinUtil.argv(o,1);
					gs.println("getuserid:"+realuid+", uid:"+uid);
					// An empty portal password discards the mapping, so the prelogin path below
					// runs and creates a new one.
					if (RaldelinUtil.isEmpty(portal_password)) realuid = null;
				}
				if(!idcuser){
					// With no mapping, prelogin returns the real uid and a shutdown flag. In
					// portal modes the new mapping is stored with setemail, taking password and
					// email from results 2 and 3 when more than two are returned, unless
					// newusernotregisterfromportal refuses with 87. Result 4, when present, is a
					// URL that the reply keeps only for a first login.
					if(realuid==null){
						Object o=udb.command("prelogin",new Object[]{uid,passwd,pwsalt,e.con.getRemoteSocketAddress(),new Integer(proc.csid)});
						realuid=(String)RaldelinUtil.argv(o,0);
						shutdown=((Boolean)RaldelinUtil.argv(o,1)).booleanValue();
						String email;
						if(uid4portal && realuid!=null){
							if(GameSetting.getSetting().newusernotregisterfromportal)
								throw new AmpedException(87);
							if(RaldelinUtil.argc(o)>2){
								portal_password = (String)RaldelinUtil.argv(o,2);
								email = (String)RaldelinUtil.argv(o,3);
							}else{
								portal_password = "";
								email = uid;
							}
							settingdb.command("setemail",new Object[]{realuid,email,portal_password});
						}
						if(RaldelinUtil.argc(o)>4){
							Cv_url=(String)RaldelinUtil.argv(o,4);
						}
					}
					else if(sset.userdb[0].type==19){
						Object o=udb.command("prelogin",new Object[]{uid,passwd,pwsalt,e.con.getRemoteSocketAddress(),new Integer(proc.csid)});
						shutdown=((Boolean)RaldelinUtil.argv(o,1)).booleanValue();
					}
				}
				if((uid4portal && realuid!=null)){
					gs.println("uid:"+uid+", realuid:"+realuid);
					uid = realuid;
				}
				// A non-null result means another session holds this account's login lock; when it
				// is UserData its user id names the holder.
				lockud=udb.command("get_loginlock",new Object[]{realuid,passwd,pwsalt,portal_password});
				gs.println("get_loginlock:"+lockud);
			}
			catch(AmpedException aex)
			{
				aex.printStackTrace();
				if(aex.getErrorID()==49)
				{
					String luid=uid;
					if(aex.getArgument() instanceof String)
						luid=(String) aex.getArgument();
					
					if(trycnt%3==2){
						try
						{
							udb.command("logout",new Object[]{new Integer(RaldelinUtil.getNameHash(luid)),null,new Integer(0),pwsalt});
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							System.out.println("logout duplicate failed..... "+uid);
						}
					}else{
						proc.sendBroadcast(new BroadcastMessage(13,-1,new Object[]{luid,Integer.valueOf(1)}));
					}
				}
				throw aex;
			}
			catch(Exception ex)
			{
				System.out.println("login unknown error : uid:"+uid+" salt:"+pwsalt);
				ex.printStackTrace();
				throw new AmpedException(255,ex.getMessage());
			}

			// A held lock refuses with 49 after the same every-third-try rule: the forced logout,
			// or else the broadcast. If that logout fails with error 66, logincancel is sent for
			// the holder.
			if(lockud!=null || login_flag==1) 
			{
				String lockuid=realuid;
				AmpedException ae;
				if(lockud!=null)
				{
					if(lockud instanceof UserData)
						lockuid=((UserData)lockud).userid;
					ae=new AmpedException(49);
				}
				else
				{
					ae=new AmpedException(55);
				}

				if(trycnt%3==2){
					try
					{
						System.out.println("logout");
						Object[] os1 = new Object[4];
						os1[0] = new Integer(RaldelinUtil.getNameHash(lockuid));
						os1[2] = 0;
						os1[3] = pwsalt;
						udb.command("logout",os1);
					}
					catch(Exception ex)
					{
						System.out.println("logout exeption:");
						ex.printStackTrace();
						if(ex instanceof AmpedException)
						{
							AmpedException cae=(AmpedException)ex;
							System.out.println("loginca cel:"+cae.getErrorID());
							if(cae.getErrorID() == 66){
								try{
									udb.command("logincancel",new Object[]{new Integer(RaldelinUtil.getNameHash(lockuid))});									
								}catch(Exception ex2){
									System.out.println("login logincancel...why come?");
								}
							}
						}
						System.out.println("logout duplicate failed..... "+uid);

					}
				}else{
					proc.sendBroadcast(new BroadcastMessage(13,-1,new Object[]{lockuid,Integer.valueOf(1)}));
				}

				if(login_flag==1 && lockud==null){
					try
					{
						udb.onewayCommand(null,"release_loginlock",new Object[]{realuid,passwd,pwsalt});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						System.out.println("release_loginlock failed..... "+uid);
					}
				}

				throw ae;
			}
			
			// The finally block releases the login lock whether certification passes or throws;
			// unexpected runtime exceptions are turned into error -1.
			try
			{
				_certify(e,uid,passwd,pwsalt,shutdown,mac,portal_password);
			}
			catch(RuntimeException re)
			{
				re.printStackTrace();
				throw new AmpedException(-1,re);
			}
			finally
			{
				udb.onewayCommand(null,"release_loginlock",new Object[]{realuid,passwd,pwsalt});
			}

			// The uid is re-read from the entry because certification may have loaded a different
			// id, as in a cookie or portal login.
			uid=e.getUserID();
			int uidhash= RaldelinUtil.getNameHash(uid);
			proc.getUserInfoStorage().putUserInfo(e.getUserInfo());
			proc.getUserInfoStorage().putUserRecords(uidhash,e.getUserData().rec);
			proc.getUserInfoStorage().putUserItems(uidhash,e.getUserData().items);
			if(e.getUserData().duel!=null && e.getUserData().duel.ranking!=-1)
				proc.getUserDuelDataStorage().putUserDuelData(uidhash,e.getUserData().duel);
			// The lower 24 bits all set mark logged in but not entered. The entry stays in
			// notentered, and channelExit and userClosed test for this pattern.
			int eid=(chid<<24)|0xffffff;
			e.setEntryID(eid,-1);
			proc.sendSetPlayer(chid,uidhash, RaldelinUtil.getNameHash(e.getUserInfo().name),eid);
			System.out.println("ch["+chid+"] login ok. uid:"+uid+" eid:"+eid+" addr:"+e.addr);
			
			String client=(mac)?"(MAC)":"(WIN)";
			proc.getLogStorage().writeUserLog(new UserLog(chid,e.getUserID(),"login",Integer.toString(e.getUserData().logintimes)).setRecord(e.getUserData(),0,0,0,0).setIP(e.con.getRemoteSocketAddress()).setClient(client));

			boolean save_clientlog=sset.enablelog_client;

			if(!e.getUserData().firstlogin) Cv_url=null;
			if(idcuser){
				ChannelingServerConnector csc=new ChannelingServerConnector();
				csc.sendEvent(uid,2);
			}

			os=new Object[6];
			// Bit 1 marks a first login, bit 2 shutdown and bit 4 client-log saving. Example: a
			// first login with client logs enabled sends 5.
			os[0]=new Integer((e.getUserData().firstlogin?1:0)|((shutdown)?2:0)|((save_clientlog)?4:0));
			os[1]=e.getUserDataElement(10);
			os[2]=proc.weekid;
			os[3]=new Short((short) GuildBattleSetting.nowPeriod());
			os[4]=new Byte((byte) proc.process);
			os[5]=Cv_url;
		}
		
		return os;
	}
	
	/**
	 * Enters the channel. An entry with id 0 has not logged in here (a fresh connection, or one
	 * reset by channelSwitch), so it is certified directly with no shutdown check; otherwise it
	 * was logged in by login. A uid already among entered users is forced out process-wide and
	 * refused with 49. The entry then gets a new id, moves to entered, and event 10 announces it.
	 */
	void channelEnter(ChannelServerEntry e,String uid,String passwd,String pwsalt,int cver,boolean mac) throws AmpedException
	{
		if(cver!=-1 && proc.pkgversion!=-1 && cver!=proc.pkgversion)
			throw new AmpedException(39);

		if(GameSetting.isEmail(uid))
			uid=uid.toLowerCase(Locale.ENGLISH);

		synchronized(e.loginlock)
		{
			int eid=e.getEntryID();
			if(eid==0) {
				ServerSetting sset=ServerSetting.getSetting();
				boolean portal3=(sset.userdb[0].type==17 && GameSetting.isEmail(uid));
				boolean uid4portal=(sset.userdb[0].type==16 || portal3 
					|| sset.userdb[0].type==18 || sset.userdb[0].type==19);
				String portal_password=null;
				if(uid4portal){
					try
					{
						DatabaseConnector settingdb=proc.getSettingDatabaseConnector();
						Object o=settingdb.command("getuserid",uid);
						String realuid=(String)RaldelinUtil.argv(o,0);
						portal_password = (String)RaldelinUtil.argv(o,1);
					}
					catch(Exception ex)
					{
						GameSetting.printStackTrace("channelEnter ex:"+ex);
					}
				}
				_certify(e,uid,passwd,pwsalt,false,mac,portal_password);
			}
			else
			{
				// In this branch the data came from the earlier login, so a leftover local file
				// for this uid is deleted rather than applied again.
				String path= getFileName("userdata",uid)+URLEncoder.encode(uid);
			
				File file = new File(path);
				if(file.exists()){
					System.out.println("ChannelEnter local file exists:"+path);
					if(!file.delete()){
						System.err.println("file delete faild:"+path+uid);
					}
				}

				synchronized(userlock)
				{
					// An id that is already a key in entered means this entry entered twice;
					// refused with 35.
					if(entered.get(eid)!=null) throw new AmpedException(35);
				}
			}

			synchronized(userlock)
			{
				int uidhash= RaldelinUtil.getNameHash(uid);
				// Compared by uid hash across entered users; a match logs that user out of the
				// whole process with reason 1 before refusing.
				for(Inttable.Iterator i=entered.iterator();i.next();)
				{
					ChannelServerEntry _e=(ChannelServerEntry) i.value();
					if(_e.getUserIDHash()==uidhash)
					{
						System.err.println("entered dupplicated..... uid:"+uid+" eid:"+eid+"   entered eid:"+_e.getEntryID());
						proc.logoutUser(uid,1);
						throw new AmpedException(49);
					}
				}
			}
			// Talk flag 209 tracks rank-ups: when the event is enabled and the flag is 0, it is
			// set to the current rank index, except for kr, and written back. The flags are cloned
			// first so the stored value changes only through writeUserDataElementFromUser.
			if(e.getUserData()!=null){
				UserTalkFlags tf=null;
				if(e.getUserDataElement(12)!=null && e.getUserDataElement(12) instanceof UserTalkFlags)
					tf=((UserTalkFlags)e.getUserDataElement(12)).clone();
				int v=(tf!=null)?tf.getValue(209):-1;
				if(GameSetting.getSetting().everyrankupeventenabled && v==0){
					if(!GameSetting.getSetting().isLanguage("kr")){
						Object o_tmp=e.getUserDataElement(0);
						if(o_tmp!=null && o_tmp instanceof UserInfo)
							v=((UserInfo)o_tmp).getRank(true).idx;
						if(tf!=null){
							tf.setValue(209,v);
							e.writeUserDataElementFromUser(tf);
						}
					}
					if(tf!=null) System.out.println("ChannelServer 209 value:"+tf.getValue(209)+" userid:"+e.getUserData().userid);
				}
			}
			// The fresh id replaces login's marker id. With concheckenabled a connect id is also
			// fetched (300 s timeout), and failing to get one refuses with 16.
			eid=nextEntryID();
			if(GameSetting.getSetting().concheckenabled)
			{
				DatabaseConnector udb=proc.getUserDatabaseConnector();
				int cid=-1;
				try
				{
					int uidhash= RaldelinUtil.getNameHash(uid);
					cid=((Integer)udb.command("create_connectid",new Integer(uidhash),300000)).intValue();
				}
				catch(Exception ex)
				{
					System.err.println("ChannelServer channelEnter getConIDError:"+uid);
					ex.printStackTrace();
					throw new AmpedException(16);
				}
				
				e.setEntryID(eid,cid);
			}
			else
			{
				e.setEntryID(eid);
			}

			// Cloned so event 10 carries a snapshot that later changes to the entry do not alter.
			UserInfo ui=e.getUserInfo().clone();

			e.enteredtime=System.currentTimeMillis();
			
			// When rewards are blocked for the same address, the user's connect IP is fetched; a
			// failure is only logged and entry goes on.
			if(GameSetting.getSetting().noreward_sameaddr){
				try
				{
					int uidhash= RaldelinUtil.getNameHash(uid);
					DatabaseConnector udb=proc.getUserDatabaseConnector(uidhash);
					e.setConnectAddr((String)udb.command("get_connectip",new Object[]{Integer.valueOf(uidhash)}));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// Moving the entry and posting event 10 under one lock keeps entered and the player
			// list consistent for pollers; the fill rate is recomputed here.
			synchronized(userlock)
			{
				notentered.remove(e);
				entered.put(e.getEntryID(),e);
				ChannelEvent ce=new ChannelEvent(10);
				ce.srcid=eid;
				ce.argv=ui;
				plist.sendChannelEvent(ce);
				updateChannelRate();
			}

			GameGuardCSAuthManager.login(e.getUserID(),e);
			proc.sendSetPlayer(chid,ui.useridhash, RaldelinUtil.getNameHash(ui.name),eid);
			System.out.println("ch["+chid+"] enter ok.  uid:"+e.getUserData().userid+" eid:"+eid+" name:"+ui.name);
			
			String client=(mac)?"(MAC)":"(WIN)";
			proc.getLogStorage().writeUserLog(new UserLog(chid,e.getUserID(),"ch_in",Integer.toString(e.getUserData().logintimes)).setRecord(e.getUserData(),0,0,0,0).setIP(e.con.getRemoteSocketAddress()).setClient(client));
		}
	}

	/**
	 * Leaves the channel but stays logged in. It leaves the party, counts play time into the limit
	 * flags, resets the entry to the marker id, moves it back to notentered with event 11, and
	 * saves a clone synchronously with the local-file fallback. An entry that was never entered
	 * (id 0 or marker) returns early and nothing is saved.
	 */
	void channelExit(ChannelServerEntry e)
	{
		synchronized(e.loginlock)
		{
			final int eid;
			final int partyid;
			synchronized(e)
			{
				eid=e.getEntryID();
				partyid=e.getUserData().info.partyid;
			}
			if(partyid>0) partymanager.leave(eid);
			
			UserData ud;
			int playtime;
			synchronized(e)
			{
				ud=e.getUserData();
				playtime=(int)((System.currentTimeMillis()-e.enteredtime)/1000);
				GameSetting set=GameSetting.getSetting();
				if(set.playtimelimitenabled && !set.sdoa && ud.talkflags!=null)
					PlayTimeLimit.updatePlayTime(ud.talkflags,playtime);
				ud=(UserData) e.getUserData().clone();
				if(eid==0 || (eid&0xffffff)==0xffffff){
					System.out.println("channelExit not-entered... ok : "+ud.userid+" "+eid+" "+ud.info.name);
					return;
				}
				e.setEntryID(((chid)<<24)|0xffffff,-1);
			}
			synchronized(userlock)
			{
				ChannelEvent ce=new ChannelEvent(11);
				ce.srcid=eid;
				plist.sendChannelEvent(ce);
				entered.remove(eid);
				if(!notentered.contains(e)) notentered.add(e);
				updateChannelRate();
			}
			
			chatlog(eid,ud.info);
			// writefile true: if the database write fails, the data goes to a local file that
			// _certify applies on the next login.
			writeUserData(ud,true,true);

			GameGuardCSAuthManager.logout(e.getUserID());
			UserInfo ui=ud.info;
			proc.sendSetPlayer(chid,ui.useridhash, RaldelinUtil.getNameHash(ui.name),(chid)<<24|0xffffff);
			System.out.println("channelExit ok : "+ud.userid+" "+eid+" "+ud.info.name);

			proc.getLogStorage().writeUserLog(new UserLog(chid,ud.userid,"ch_out",Integer.toString(playtime)).setRecord(ud,0,0,0,0));
		}
	}

	void chatlog(int eid,UserInfo ui)
	{}

	/**
	 * Drops the entry from both tables with no event and no save, and sets its id to 0, so a later
	 * userClosed takes the not-entered branch and channelEnter certifies again.
	 */
	void channelSwitch(ChannelServerEntry e,int neweid)
	{
		synchronized(e.loginlock)
		{
			if(e.getEntryID()==0)
				return;
			
			synchronized(userlock)
			{
				notentered.remove(e);
				entered.remove(e.getEntryID());
			}
			e.setEntryID(0,-1);
		}
	}
	
	/**
	 * Runs on a pool thread after a connection closes. Operations in progress are interrupted
	 * first, then a cloned snapshot of id and data is taken under the entry lock. An id of 0 just
	 * leaves notentered. An entered user leaves party and tables with event 11, and a
	 * logged-in-only user leaves the tables silently; both are then logged out one-way and removed
	 * from the process.
	 */
	void userClosed(ChannelServerEntry e)
	{
		synchronized(e.loginlock)
		{
			e.interruptOperations(); //各処理をキャンセル
			int eid;
			UserData ud;
			UserInfo ui;
			String uid;
			synchronized(e)
			{
				eid=e.getEntryID();
				ud=e.getUserData();
				ud=(ud==null)?null:(UserData)ud.clone();
				ui=(ud==null)?null:ud.info;
				uid=e.getUserID();
			}
			
			if(eid==0)
			{
				synchronized(userlock)
				{
					notentered.remove(e);
				}
				return;
			}

			if(ui==null)
			{
				System.out.println("error closed .. uid:"+uid+"  eid:"+eid);
				return;
			}

			{
				// A pending game reward is settled first; when that yields UserData it replaces
				// the snapshot as the data to save.
				Object o=e.finishGameReward();
				if(o instanceof UserData)
					ud=(UserData) o;
			}
			
			int playsec=(int)((System.currentTimeMillis()-e.enteredtime)/1000);
			if((eid&0xffffff)!=0xffffff)
			{
				if(ui.partyid>0)
				{
					partymanager.leave(eid); ui.partyid=0;
				}
				
				GameSetting set=GameSetting.getSetting();
				if(set.playtimelimitenabled && !set.sdoa && ud.talkflags!=null)
					PlayTimeLimit.updatePlayTime(ud.talkflags,playsec);
				
				synchronized(userlock)
				{
					ChannelEvent ce=new ChannelEvent(11);
					ce.srcid=eid;
					plist.sendChannelEvent(ce);
					entered.remove(eid);
					notentered.remove(e);
					updateChannelRate();
				}
				e.setEntryID(0,-1);
				
				chatlog(eid,ui);
				logoutUserData_Oneway(ud,playsec);
				proc.sendRemovePlayer(chid,ui.useridhash,eid);
				System.out.println("entered user closed .. uid:"+uid+"  eid:"+Integer.toHexString(eid));

				GameGuardCSAuthManager.logout(e.getUserID());

				proc.getLogStorage().writeUserLog(new UserLog(chid,ud.userid,"errout",Integer.toString(playsec)).setRecord(ud,0,0,0,0));
			}
			else
			{
				synchronized(userlock)
				{
					entered.remove(eid);
					notentered.remove(e);
				}
				logoutUserData_Oneway(ud,playsec);
				proc.sendRemovePlayer(chid,ui.useridhash,eid);
				System.out.println("user closed .. uid:"+uid+"  eid:"+Integer.toHexString(eid));
				e.setEntryID(0);
			}
		}
	}
	
	/**
	 * Synchronous logout: writes the data with its play seconds and deactivates the user in the
	 * ranking database; failures are only logged.
	 */
	public void logoutUserData(UserData d, int loginsec)
	{
		try
		{
			int uid=d.info.useridhash;
			DatabaseConnector udb=proc.getUserDatabaseConnector(uid);
			udb.command("logout",new Object[]{new Integer(uid),d,new Integer(loginsec)});
			proc.getRankingDatabaseConnector().command("deacrivateuser",new int[]{d.info.useridhash,d.info.guild});
		}
		catch(Exception ex)
		{
			System.err.println("UserData writing error!!!!!! : uid:"+d.userid+" , name:"+d.info.name);
			ex.printStackTrace();
		}
	}
	/**
	 * Same as logoutUserData but neither command waits for a reply, so only send failures are
	 * caught.
	 */
	public void logoutUserData_Oneway(UserData d, int loginsec)
	{
		try
		{
			int uid=d.info.useridhash;
			DatabaseConnector udb=proc.getUserDatabaseConnector(uid);
			udb.onewayCommand(null,"logout",new Object[]{new Integer(uid),d,loginsec});
			proc.getRankingDatabaseConnector().onewayCommand(null,"deacrivateuser",new int[]{d.info.useridhash,d.info.guild});
		}
		catch(Exception ex)
		{
			System.err.println("UserData writing error!!!!!! : uid:"+d.userid+" , name:"+d.info.name);
			ex.printStackTrace();
		}
	}
	
	public void writeUserData(UserData d,boolean flush)
		{writeUserData(d,flush,false);}
	
	/**
	 * Writes synchronously (300 s timeout) with flush sent as 1 or 0, then refreshes the info,
	 * record and item storages. On failure, and only when writefile is set, the data goes to a
	 * local file instead.
	 */
	public void writeUserData(UserData d,boolean flush,boolean writefile)
	{
		try
		{
			int uid=d.info.useridhash;
			DatabaseConnector udb=proc.getUserDatabaseConnector(uid);
			udb.command("write",new Object[]{new Integer(uid),d,new Integer((flush)?1:0)},300000);
			proc.getUserInfoStorage().putUserInfo(d.info);
			proc.getUserInfoStorage().putUserRecords(uid,d.rec);
			proc.getUserInfoStorage().putUserItems(uid,d.items);
		}
		catch(Exception ex)
		{
			System.err.println("UserData writing error!!!!!! : uid:"+d.userid+" , name:"+d.info.name);
			ex.printStackTrace();
			if(writefile)
				writeUserDataLocalFile(d);
		}
	}
	
	public void writeUserData_Oneway(UserData d,boolean flush)
	{
		try
		{
			int uid=d.info.useridhash;
			DatabaseConnector udb=proc.getUserDatabaseConnector(uid);
			udb.onewayCommand(null,"write",new Object[]{new Integer(uid),d,new Integer((flush)?1:0)});
			proc.getUserInfoStorage().putUserInfo(d.info);
			proc.getUserInfoStorage().putUserRecords(uid,d.rec);
			proc.getUserInfoStorage().putUserItems(uid,d.items);
		}
		catch(Exception ex)
		{
			System.err.println("UserData writing error!!!!!! : uid:"+d.userid+" , name:"+d.info.name);
			ex.printStackTrace();
		}
	}

	/**
	 * The directory comes from getFileName on the user id and is created with mkdirs; the file
	 * name is the URL-encoded user id, the same path _certify and channelEnter check.
	 */
	private void writeUserDataLocalFile(UserData d)
	{
		String path= getFileName("userdata",d.userid);
		ExternalizerOutputStream eos = null;
		try
		{
			File file = new File(path);
			file.mkdirs();
			path += URLEncoder.encode(d.userid);
			file = new File(path);
			eos = new ExternalizerOutputStream(new FileOutputStream(path));
			d.writeExternal(eos);
			eos.close();
			System.err.println("UserData written to "+path+" : uid:"+d.userid);
		}
		catch(Exception e)
		{
			System.err.println("UserData writing error to chennel server!!!!!! : uid:"+d.userid);
			e.printStackTrace();
			if(eos!=null){
				try{
					eos.close();
				}catch(Exception e1){
				}
			}
		}
	}

	/**
	 * Two directory levels from the absolute String.hashCode: modulo 23, then modulo 15013.
	 * Example: "abc" has hash 96354, so 96354 % 23 = 7 and 96354 % 15013 = 6276, giving
	 * "userdata/7/6276/".
	 */
	public static String getFileName(String basedir,String name){
		int hashCode = name.hashCode();
		if(hashCode<0){
			hashCode=-hashCode;
		}

		int index1 = hashCode % DEVIDE_SIZE;
		int index2 = hashCode % INDEX_SIZE;

		String fileName = basedir+"/"+index1+"/"+index2+"/";
		return fileName;
	}

	/**
	 * Event 15 is posted only when the diff has at least one changed field bit.
	 */
	public void userInfoChanged(ChannelServerEntry e,int eid,UserInfo uidiff)
	{
		if(uidiff.diffmask!=0)
		{
			ChannelEvent ce=new ChannelEvent(15);
			ce.srcid=eid;
			ce.argv=uidiff;
			plist.sendChannelEvent(ce);
		}
	}

	public void userInfo_partyidChanged(ChannelServerEntry e,int eid,int partyid)
	{
		ChannelEvent ce=new ChannelEvent(16);
		ce.srcid=eid;
		ce.argi=partyid;
		plist.sendChannelEvent(ce);
	}
	
	public void userConditionChanged(ChannelServerEntry e,int eid,int cond)
	{
		ChannelEvent ce=new ChannelEvent(13);
		ce.srcid=eid;
		ce.argi=cond;
		plist.sendChannelEvent(ce);
	}
	
	/**
	 * Finds only entered users; logged-in-only and new connections are not in this table.
	 */
	public ChannelServerEntry getEntry(int eid)
	{
		synchronized(userlock)
		{
			return (ChannelServerEntry) entered.get(eid);
		}
	}
	
	/**
	 * Linear scan of entered users by uid hash; the first match wins.
	 */
	public ChannelServerEntry getEntryUserHash(int uidhash)
	{
		synchronized(userlock)
		{
			for(Inttable.Iterator i=entered.iterator();i.next();)
			{
				ChannelServerEntry entry=(ChannelServerEntry) i.value();
				if(entry.getUserIDHash()==uidhash) return entry;
			}
			return null;
		}
	}

	public ChannelServerEntry getNoEntryUserHash(int uidhash)
	{
		synchronized(userlock)
		{
			int size=notentered.size();
			for(int l=0;l<size;l++){
				ChannelServerEntry entry=(ChannelServerEntry) notentered.get(l);
				if(entry.getUserIDHash()==uidhash) return entry;
			}
			return null;
		}
	}

	/**
	 * Searches entered users first, then notentered, so an entered entry is preferred when both
	 * hold the same hash.
	 */
	public ChannelServerEntry getEntryByUserID(int uidhash) //入室済みと未入室の両方から検索
	{
		synchronized(userlock)
		{
			for(Inttable.Iterator i=entered.iterator();i.next();)
			{
				ChannelServerEntry entry=(ChannelServerEntry) i.value();
				if(entry.getUserIDHash()==uidhash) return entry;
			}
			int size=notentered.size();
			for(int l=0;l<size;l++){
				ChannelServerEntry entry=(ChannelServerEntry) notentered.get(l);
				if(entry.getUserIDHash()==uidhash) return entry;
			}
			return null;
		}
	}

	/**
	 * Registers a portal account. The email is lowercased and the password converted with the
	 * client helper; empty values are refused. An existing mapping returns its real uid string.
	 * Otherwise the register server certifies email and password; on success the account and
	 * mapping are stored, and the register data, or null when certification gives nothing, is
	 * returned.
	 */
	public Object accountRegistration(Object arg,ChannelServerEntry cse) throws Exception
	{
		String email=((String)RaldelinUtil.argv(arg,0)).toLowerCase(Locale.ENGLISH);
		String password=GetAmped2.getmd5pw(RaldelinUtil.argv(arg,1));

		DatabaseConnector udb=proc.getUserDatabaseConnector();
		DatabaseConnector sdb=proc.getSettingDatabaseConnector();

		if(RaldelinUtil.isEmpty(email))
			throw new AmpedException(255, "empty_userid");
		if(RaldelinUtil.isEmpty(password))
			throw new AmpedException(255, "empty_password");

		// When the IP check is on, the client address is converted to a long and the user database
		// decides; any exception during the check leaves the address allowed.
		if(GameSetting.getSetting().registrationipcheck && cse!=null && cse.con!=null){
			boolean isAllowAddr=true;
			String ip="";
			try
			{
				InetSocketAddress iaddr=(InetSocketAddress) cse.con.getRemoteSocketAddress();
				ip=iaddr.getAddress().getHostAddress();
				if(ip.length()>0){
					long addr=IPNetmaskData.convert(ip);
					isAllowAddr=(Boolean)udb.command("account_registration_ipcheck",new Long(addr));
				}
			}
			catch(Exception ex)
			{
				System.out.println("accountRegistration ip check ex:"+ex);
			}
			
			if(!isAllowAddr){
				System.out.println("accountRegistration NG addr... email:"+email+" addr:"+ip);
				throw new AmpedException(255, "error_add");
			}
		}

		DatabaseConnector settingdb=proc.getSettingDatabaseConnector();
		Object o=settingdb.command("getuserid",email);
		System.out.println("getuserid:"+RaldelinUtil.argv(o,0)+", uid:"+email);
		String realuid=(String)RaldelinUtil.argv(o,0);
		if(!RaldelinUtil.isEmpty(realuid)){
			return realuid;
		}
		
		GameRegisterServerConnector grsc=new GameRegisterServerConnector();
		GameRegisterData grd=grsc.certifyByEmail(email,password);
		if(grd!=null){
			String realuserid=null;
			try
			{
				realuserid=grd.getUserID();
				String portalpassword =grd.getPassword();
				email=grd.getEmailAddress();
				udb.command("account_registration",new Object[]{realuserid,password});
				System.out.println("setemail realuserid:"+realuserid+", email:"+email);
				sdb.command("setemail",new Object[]{realuserid,email,portalpassword});
			}
			catch(Exception ex)
			{
				System.out.println("accountRegistration ex:"+ex);
				// a refusal's data goes back to the client, which shows its message
				if(realuserid!=null) throw ex;
			}
		}

		return grd;
	}

	/**
	 * Reward calls work only for entered users; an unknown id is refused with 66.
	 */
	public Object writeGameReward(int eid,Object data) throws AmpedException //ゲーム終了報酬処理
	{
		ChannelServerEntry e=getEntry(eid);
		if(e==null) throw new AmpedException(66);
		return e.writeGameReward(data);
	}
	
	public Object saveGameReward(int eid,Object data) throws AmpedException //ゲーム終了報酬の保存
	{
		ChannelServerEntry e=getEntry(eid);
		if(e==null) throw new AmpedException(66);
		return e.saveGameReward(data);
	}

	/**
	 * A supplied reward is saved before the equipment changes, so the change starts from the
	 * rewarded data.
	 */
	public UserInfo streetfightChangeEquipment(int eid,StreetfightReward reward,UserInfo ui) throws AmpedException //キャラ装備変更
	{
		ChannelServerEntry e=getEntry(eid);
		if(e==null) throw new AmpedException(66);
		if(reward!=null) e.saveGameReward(reward);
		return e.streetfightChangeEquipment(reward,ui);
	}

	public UserInfo[] getUserInfoList(Object arg) //uidからUserInfoを呼び出す
	{
		if(arg==null) return null;
		UserInfoStorage uic=proc.getUserInfoStorage();
		UserInfo[] ui=uic.getUserInfoListByUserID((int[])arg,false);
		return ui;
	}
	
	public GameRoomInfo createGameRoom(GameRoomInfo _i) throws AmpedException //マッチ作成
		{return createGameRoom(_i,false);}
	
	/**
	 * Validates the room size (tournament bounds from its setting, guardian 1 to 4) and copies the
	 * info. It creates the stage by type: gameid 2 team streetfight, 5 automatch, other
	 * tournaments, and any nonzero type guardian. Then it binds to the game runner, undoing the
	 * stage if binding returns -1. Non-training rooms are announced with event 20.
	 */
	public GameRoomInfo createGameRoom(GameRoomInfo _i,boolean automatch) throws AmpedException
	{
		if(_i.gametype==0)
		{
			TournamentData td=GameSetting.getSetting().getTournament(_i.gameid);
			if(_i.maxnum>td.maxplayers || _i.maxnum<td.minplayers)
				throw new AmpedException(122,"createGameRoom setting error maxplayer:"+_i.maxnum);
		}
		else if(_i.gametype==1)
		{
			if(_i.maxnum>4 || _i.maxnum<1)
				throw new AmpedException(122,"createGameRoom setting error maxplayer:"+_i.maxnum);
		}

		GameRoomInfo i=new GameRoomInfo();
		i.set(_i);
		
		GameSetting set=GameSetting.getSetting();
		StageServer ss=new StageServer(new Stage());
		ss.roominfo=i;
		
		int gametype=i.gametype;
		int gameid=i.gameid;
		int subid=i.subid;
		if(gametype==0)
		{
			if(gameid==2){
				ss.setupTeamStreetfight(subid);
			}
			else{
				// Training rooms are refused unless navigation is enabled.
				if(!set.navigation && GameRoomInfo.isTrainingRoom(gametype,gameid))
				throw new AmpedException();
				if(gameid==5){
					// Formula grading applies only to rooms players create; automatch rooms always
					// pass false.
					ss.setupAutoMatch(gameid,subid,i.maxnum,!automatch?i.isFormulaGrade():false,i.teaminfo);
					ss.setConnectStateEnabled(set.disconnectinfoenabled);
				}
				else{
					ss.setupTournament(gameid,subid,i.maxnum,!automatch?i.isFormulaGrade():false,automatch,i.teaminfo);
					ss.setConnectStateEnabled(set.disconnectinfoenabled);
				}
			}
		}
		else
		{
			// Low 30 bits of gameid, plus bit 30 when subid is odd. Example: gameid 5 with subid 3
			// gives 5 | 0x40000000.
			ss.setupGuardian(gameid&0x3fffffff | ((subid&1)==1?1073741824:0),true);
			ss.setConnectStateEnabled(set.disconnectinfoenabled);
		}
		
		int ret=ss.bindServer(gamerunner);
		if(ret==-1)
		{
			gamerunner.removeStageServer(ss);
			ss.close();
			throw new AmpedException();
		}
			
		i.ssid=ss.getStageServerID();
		i.addr=gamerunner.getAddressString();
		// The room list index is the game type, so updateGameRoom posts to rlist at that index.
		ss.roomlistid=gametype;
		ss.getStage().setGameRoomInfo(i);
		
		if(!GameRoomInfo.isTrainingRoom(gametype,gameid))
		{
			ChannelEvent ce=new ChannelEvent(20);
			ce.argv=i;
			ce.roomlistid=ss.roomlistid;
			updateGameRoom(ce);
		}
		return i;
	}
	
	public void updateGameRoom(ChannelEvent e) //マッチ情報の伝達
	{
		rlist[e.roomlistid].sendChannelEvent(e);
	}

	public GameRoomList getGameRoomList(int type) //typeからマッチ情報取得
	{
		if(type<0 || type>=rlist.length)
			return null;
		return rlist[type];
	}

	public GameRoomInfo getGameRoomInfo(int ssid) //ssidからマッチ情報取得
	{
		for(int l=0;l<rlist.length;l++)
		{
			GameRoomInfo gri=rlist[l].getRoomInfo(ssid);
			if(gri!=null) return gri;
		}
		return null;
	}

	public GameRoomInfo getGameRoomInfoType(int type) //typeからマッチ情報取得
	{
		for(int l=0;l<rlist.length;l++){
			GameRoomInfo gri=rlist[l].getRoomInfoType(type);
			if(gri!=null) return gri;
		}
		return null;
	}

	/**
	 * Finds the channel that hosts a user's room from the uid alone: the bits above the low 8 pick
	 * a non-empty server and the low 8 pick its channel. The port matches the my-room runner that
	 * setup places for that channel. Example: uid 0x0305 with two servers picks server 3 % 2 = 1
	 * and channel 5 modulo its channel count.
	 */
	public GameRoomInfo getMyRoomInfo(Object arg) throws AmpedException
	{
		int uid=RaldelinUtil.argi(arg,0);
		ServerSetting sset=ServerSetting.getSetting();
		ChannelServerInfo[] a=sset.getChannelServerInfoAvoidEmpty();
		ChannelServerInfo csi=a[(uid>>>8)%a.length];
		int _chid=csi.ch[(uid&255)%csi.ch.length].chid;
		ChannelInfo ci=proc.chlist.getChannelInfo(_chid);
		if(ci==null)
			throw new AmpedException(67, "_chid:"+_chid);
		
		GameRoomInfo gri=new GameRoomInfo();
		boolean tcp=ServerSetting.getSetting().tcpstageserver;
		InetSocketAddress addr=ci.addr;
		int roomserverport = addr.getPort()+ci.chidx*5+1+2;
		gri.addr=(tcp?"tcp:":"")+addr.getAddress().getHostAddress()+":"+roomserverport;
		gri.ssid=uid;
		gri.gametype=5;
		return gri;
	}

	/**
	 * An online user's room is built from the live data on the entry; otherwise the storage loads
	 * room and user data together.
	 */
	public MyRoomData.WithUserData getMyRoomDataWithUserData(int uid)
	{
		ChannelServerEntry entry=getEntryByUserID(uid);
		MyRoomData.WithUserData d;
		if(entry==null)
			d=proc.getMyRoomStorage().getMyRoomDataWithUserData(uid);
		else
			d=proc.getMyRoomStorage().getMyRoomDataWithoutUserData(entry.getUserData());
		return d;
	}

	public byte[] getMyRoomUccPictureData(int uid,int fid)
	{
		return proc.getMyRoomStorage().getMyRoomUccPictureData(uid,fid);
	}
	
	/**
	 * A room hosted here gets the new relations at once; the storage is updated either way.
	 */
	public void setMyRoomOwnerRelations(int uid,UserRelations relations)
	{
		StageServer ss=roomrunner.getStageServer(uid);
		if(ss!=null && ss.getTask() instanceof MyRoomServerTask)
			((MyRoomServerTask)(ss.getTask())).setOwnerRelations(relations);
		proc.getMyRoomStorage().setOwnerRelations(uid,relations);
	}

	/**
	 * Acts on the first lounge whose loungeid and subroom match and whose task is streetfight or
	 * unitedfight, then stops.
	 */
	public void removeBusteredStreetNPC(int uid,int loungeid,int room){
		for(int i=0;i<lounges.length;i++){
			if(lounges[i].server.getTask() instanceof StreetfightTask){
				if(lounges[i].loungeid==loungeid && lounges[i].subroom==room){
					((StreetfightTask)lounges[i].server.getTask()).removeBusteredStreetNPC(uid);
					break;
				}
			}else if(lounges[i].server.getTask() instanceof UnitedfightTask){
				if(lounges[i].loungeid==loungeid && lounges[i].subroom==room){
					((UnitedfightTask)lounges[i].server.getTask()).removeBusteredStreetNPC(uid);
					break;
				}
			}
		}
	}
	
	/**
	 * Same routing as getMyRoomInfo, keyed by guild id, pointing at the guild runner three ports
	 * past the game port.
	 */
	public GameRoomInfo getGuildRoomInfo(Object arg) throws AmpedException
	{
		int gid=RaldelinUtil.argi(arg,0);
		ServerSetting sset=ServerSetting.getSetting();
		ChannelServerInfo[] a=sset.getChannelServerInfoAvoidEmpty();
		ChannelServerInfo csi=a[(gid>>>8)%a.length];
		int chid=csi.ch[(gid&255)%csi.ch.length].chid;
		ChannelInfo ci=proc.chlist.getChannelInfo(chid);
		if(ci==null)
			throw new AmpedException(67);
		GameRoomInfo gri=new GameRoomInfo();
		
		boolean tcp=ServerSetting.getSetting().tcpstageserver;
		InetSocketAddress addr=ci.addr;
		int guildserverport = addr.getPort()+ci.chidx*5+1+3;
		gri.addr=(tcp?"tcp:":"")+addr.getAddress().getHostAddress()+":"+guildserverport;
		gri.ssid=gid;
		gri.gametype=6;
		return gri;
	}

	/**
	 * Under the party manager lock, reuses the party's recorded training stage while it still
	 * exists as a type-7 room for the same party; otherwise it creates a practice stage. The stage
	 * id is then recorded on the party. Returns null for a non-positive id or an unknown party.
	 */
	public GameRoomInfo createPartyTrainingRoom(int partyid) throws AmpedException
	{
		if(partyid<=0) return null;
		StageServer ss=null;
		synchronized(partymanager){
			PartyInfo partyinfo=partymanager.getPartyInfo(partyid);
			if(partyinfo==null) return null;
			if(partyinfo.trainingSSID>=0){
				ss=gamerunner.getStageServer(partyinfo.trainingSSID);
				if(ss==null || ss.roominfo==null || ss.roominfo.gametype!=7 || ss.roominfo.subid!=partyid)
					ss=null; 
			}

			if(ss==null){
				ss=new StageServer(new Stage());
				ss.setupPractice(0);
				int ret=ss.bindServer(gamerunner);
			
				if(ret==-1)
				{
					gamerunner.removeStageServer(ss);
					ss.close();
					throw new AmpedException();
				}
				GameRoomInfo i=new GameRoomInfo();
				i.gametype=7;
				i.state=1;
				i.addr=gamerunner.getAddressString();
				i.subid=partyid;
				i.ssid=ss.getStageServerID();
				ss.roominfo=i;
				ss.getStage().setGameRoomInfo(i);
			}
			partyinfo.trainingSSID=ss.getStageServerID();
		}
		return (GameRoomInfo)ss.roominfo;
	}
	
	/**
	 * Duel type 2 uses duel setting 0 and any other type setting 1; the room's subid is the first
	 * entry of that setting's stage table. Returns null when binding fails.
	 */
	public GameRoomInfo createDuelGame(int bet,int challen,int[] rematchid,int type,int[] randequip)
	{
		StageServer ss=new StageServer(new Stage());
		ss.setupDuel(0,bet,challen,rematchid,type,randequip);
		if(ss.bindServer(gamerunner)==-1){
			GameSetting.printStackTrace("createDuelGame bindServer:-1");
			return null;
		}

		GameSetting set=GameSetting.getSetting();
		GameRoomInfo i=new GameRoomInfo();
		i.gametype=8;
		i.gameid=(type==2)?0:1;
		i.subid=(set.duel[i.gameid].stageTbl[0]);
		i.state=1;
		i.ssid=ss.getStageServerID();
		i.addr=gamerunner.getAddressString();
		ss.roominfo=i;
		ss.getStage().setGameRoomInfo(i);
		return i;
	}
	
	/**
	 * Builds an automatch tournament room sized to the member list, with flags 4 and 0x10 and flag
	 * 8 for the first room; members are recorded by entry id. Any failure in createGameRoom gives
	 * null.
	 */
	public GameRoomInfo createAutoMatchGame(int gameid,int subid,int grade,String name,
		List members,Inttable teaminfo,boolean firstroom)
	{
		GameRoomInfo gri=new GameRoomInfo();
		gri.flags|=4;
		gri.flags|=0x10;
		if(firstroom)
			gri.flags|=8;
		
		gri.gametype=0;
		gri.gameid=gameid;
		gri.subid=subid;
		gri.state=0;
		gri.maxnum=members.size();
		gri.grade=grade;
		gri.name=name;
		gri.teaminfo=teaminfo;
		
		gri.members=new int[gri.maxnum];
		for(int i=0;i<gri.members.length;i++)
			gri.members[i]=((AutoMatchInfo)members.get(i)).eid;
		
		try
		{
			return createGameRoom(gri,true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean emptyAutomatchRoom()
	{
		return rlist[GameRoomList.LISTID_TOURNAMENT].emptyAutomatchRoom();
	}
	
	/**
	 * Reuses an empty automatch room from the tournament list instead of creating one. Its info is
	 * rewritten in place (flag 8 is not set here), and matching event 31 resets its task to the
	 * new members. Event 23 updates the list; null if no room is free or its stage is gone.
	 */
	public GameRoomInfo getAutomatchEmptyRoom(
		int gameid,int subid,int grade,String name,
		List members,Inttable teaminfo)
	{
		GameRoomInfo gri=rlist[GameRoomList.LISTID_TOURNAMENT].getAutomatchEmptyRoom();
		if(gri==null) return null;
		
		gri.gameid=gameid;
		gri.subid=subid;
		gri.state=0;
		gri.maxnum=members.size();
		gri.grade=grade;
		gri.name=name;
		gri.flags|=4;
		gri.flags|=0x10;
		gri.teaminfo=teaminfo;
		
		gri.members=new int[gri.maxnum];
		for(int i=0;i<gri.members.length;i++)
			gri.members[i]=((AutoMatchInfo)members.get(i)).eid;
	
		StageServer ss=gamerunner.getStageServer(gri.ssid);
		if(ss==null) return null;
		ss.automatchphase=0;
		MatchingEvent me=MatchingEvent.create_4(-1,31,gri);
		ss.getTask().processMatchingEvent(null,me);
		
		ChannelEvent ce=new ChannelEvent(23);
		ce.srcid=gri.ssid;
		ce.roomlistid=GameRoomList.LISTID_TOURNAMENT;
		ce.argv=gri;
		updateGameRoom(ce);
		
		return gri;
	}

	/**
	 * No team streetfight room is made in the first 180 s, and after each successful creation the
	 * next check waits 60 s.
	 */
	private long TSFCreatCheckTime = System.currentTimeMillis()+180000;
	public static final int	CEM_PLAYER_LIST=0x01;
	public static final int	CEM_CHAT_LIST=0x02;
	public static final int	CEM_GATROOM_LIST=0x04;
	public static final int	CEM_MFROOM_LIST=0x08;
	
	public static final int	CEM_LOBBY_LIST=0x10;
	public static final int	CEM_GUILDROOM_LIST=0x20;

	public static final int	CEM_PING=0x80;
	
	/**
	 * Skipped when team streetfight is off, inside the wait, or while a gameid 2 room below state
	 * 3 still has members at or under 80% of its capacity. Example: capacity 10 with 8 members
	 * blocks a new room, while 9 allows one. The new room takes its size and name from the
	 * tournament setting.
	 */
	public void createTeamStreetFightRoom(int room)
	{
		GameSetting set=GameSetting.getSetting();
		if(!set.teamsfenabled){
			return;
		}

		long nowTime=System.currentTimeMillis();
		if(TSFCreatCheckTime>nowTime){
			return;
		}

		ArrayList rooms=getGameRoomList(GameRoomList.LISTID_TOURNAMENT).rooms;
		for(int i=0;i<rooms.size();i++){
			GameRoomInfo roomInfo=(GameRoomInfo)rooms.get(i);
			if(roomInfo.gameid==2 && (roomInfo.state < 4) && (roomInfo.members.length<=(roomInfo.maxnum*0.8)) && (roomInfo.state < 3)){
				return;
			}
		}

		GameRoomInfo roomInfo=new GameRoomInfo();
		roomInfo.gametype=0;
		roomInfo.gameid=2;
		roomInfo.maxnum=set.tour[roomInfo.gameid].maxplayers;
		roomInfo.subid=room;
		roomInfo.name=set.tour[roomInfo.gameid].stage[room].name;
		roomInfo.grade=50;
		roomInfo.emptytime=5000;
		roomInfo.emptytime=-1;
		roomInfo.flags&=~0x01;
		roomInfo.flags|=0x02;

		try
		{
			createGameRoom(roomInfo);
			TSFCreatCheckTime=nowTime+60000;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Compression can take time, so it runs on a pool thread; a record without room info is
	 * dropped.
	 */
	public void invokePutPlayback(PlaybackRecord rec)
	{
		if(rec.roominfo==null)
			return;
		proc.pool.start(new Runnable()
			{public void run(){putPlayback(rec);}});
	}
	
	/**
	 * Stores a compressed record under the next playback id and pushes it onto the front of the
	 * ring. When the last slot is occupied, its data is dropped before the shift, so at most 30
	 * records stay; the 31st record evicts the oldest.
	 */
	public void putPlayback(PlaybackRecord rec)
	{
		System.out.println("PLAYBACK RECORD.... ssid:"+rec.roominfo.ssid+",master:"+rec.roominfo.members[0]+",events:"+rec.records.size());
		GameRoomInfo ri=(GameRoomInfo) rec.roominfo.clone();
		byte[] b=RaldelinUtil.compress(rec);
		System.out.println("PLAYBACK RECORD.... ssid:"+rec.roominfo.ssid+",master:"+rec.roominfo.members[0]+",size:"+b.length);
		synchronized(playbacklist)
		{
			ri.ssid=nextplaybackid++;
			playbackdata.put(ri.ssid,b);
			if(playbacklist[playbacklist.length-1]!=null)
				playbackdata.remove(playbacklist[playbacklist.length-1].ssid);
			System.arraycopy(playbacklist,0,playbacklist,1,playbacklist.length-1);
			playbacklist[0]=ri;
		}
	}
	
	/**
	 * Copies the 20 newest ring entries; slots not yet filled are null.
	 */
	public GameRoomInfo[] getPlaybackList()
	{
		GameRoomInfo[] ri;
		synchronized(playbacklist)
		{
			ri=new GameRoomInfo[20];
			System.arraycopy(playbacklist,0,ri,0,20);
		}
		return ri;
	}
	
	public byte[] getPlaybackData(int pid)
	{
		synchronized(playbacklist)
		{
			return (byte[])playbackdata.get(pid);
		}
	}

	/**
	 * i holds pairs of list kind and the client's last seen value. Kind 0 is players, 1 is chat
	 * filtered by the user's guild, 2 and 3 are room lists 0 and 1, and 7 is only logged. Each
	 * getDiff appends to ev and returns the new count. The buffer holds 300 plus 100 per extra
	 * element; example: two pairs give length 4 and room for 600. Null when nothing changed.
	 */
	public ChannelEvent[] getEvents(ChannelServerEntry e,int[] i)
	{
		ChannelEvent[] ev=new ChannelEvent[300+(i.length-1)*100];
		int c=0;
		for(int l=0;l<i.length;l+=2)
		{
			int v=i[l+1];
			switch(i[l])
			{
			case 0:
				c=plist.getDiff(v,ev,c);break;
			case 1:
				c=clist.getDiff(v,ev,c,e.getUserInfo().guild);break;
			case 2:
				c=rlist[0].getDiff(v,ev,c);break;
			case 3:
				c=rlist[1].getDiff(v,ev,c);break;
			case 7:
				GameSetting.getSetting().println("[ChannelServer#getEvents] NEVER CALLED : 7(PING) uid:"+e.getUserID()+", uidh:"+e.getUserIDHash());break;
			}
		}
		
		if(c>0){
			ChannelEvent[] ret=new ChannelEvent[c];
			System.arraycopy(ev,0,ret,0,c);
			return ret;
		}
		else
			return null;
	}
	
	/**
	 * The later of the player-list and chat-list sequence clocks, both static and so shared by all
	 * channels.
	 */
	public int getLastEventClock()
	{
		int time=PlayerList.seq_clock;
		if(time<ChatMessageList.seq_clock)
			time=ChatMessageList.seq_clock;
		return time;
	}
	
	/**
	 * Board type 0 is this channel's file board; any other type is the guild board of the user's
	 * guild, and a user with no guild gets null.
	 */
	public BBSData getBBSList(ChannelServerEntry e,int bbstype,int idx,int len) throws Exception
	{
		BBSData d;
		if(bbstype==0)
		{
			d=channelbbs.getSubList(idx,len);
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return null;
			d=(BBSData)proc.getGuildDatabaseConnector().command("get_bbslist",new int[]{gid,idx,len});
		}
		return d;
	}
	
	public BBSData.Thread getBBSThread(ChannelServerEntry e,int bbstype,int tid,int sid) throws Exception
	{
		BBSData.Thread t;
		if(bbstype==0)
		{
			t=channelbbs.getThread(tid);
			// A channel thread is returned only when its sid exceeds the client's, i.e. it changed
			// since the client last saw it.
			return (t.sid<=sid)?null:t;
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return null;
			t=(BBSData.Thread) proc.getGuildDatabaseConnector().command("get_bbsthread",new int[]{gid,tid,sid});
		}
		return t;
	}
	
	public BBSData.Thread writeBBS(ChannelServerEntry e,int bbstype,int tid,String msg) throws Exception
	{
		BBSData.Comment c=new BBSData.Comment();
		c.uid=e.getUserInfo().useridhash;
		c.time=System.currentTimeMillis();
		c.msg=msg;

		BBSData.Thread t;
		if(bbstype==0)
		{
			t=channelbbs.writeComment(tid,c);
			return t;
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return null;
			t=(BBSData.Thread) proc.getGuildDatabaseConnector().command("write_bbs",new Object[]{new Integer(gid),new Integer(tid),c});
		}
		return t;
	}
	
	public void newBBSThread(ChannelServerEntry e,int bbstype,BBSData.Thread t) throws Exception
	{
		if(bbstype==0)
		{
			channelbbs.newThread(t);
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return;
			proc.getGuildDatabaseConnector().command("new_bbsthread",new Object[]{new Integer(gid),t});
		}
	}
	
	public void deleteBBSThread(ChannelServerEntry e,int bbstype,int tid) throws Exception
	{
		if(bbstype==0)
		{
			channelbbs.removeThreadFromIndexList(tid);
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return;
			proc.getGuildDatabaseConnector().command("delete_bbsthread",new int[]{gid,tid});
		}
	}
	
	public void deleteBBSComment(ChannelServerEntry e,int bbstype,int tid,int commentidx) throws Exception
	{
		if(bbstype==0)
		{
			channelbbs.removeThreadComment(tid,commentidx);
		}
		else
		{
			int gid=e.getUserInfo().guild;
			if(gid<=0) return;
			proc.getGuildDatabaseConnector().command("delete_bbscomment",new int[]{gid,tid,commentidx});
		}
	}
	
	/**
	 * Chat goes out as event 30 stamped with the current clock.
	 */
	public void broadcastChatMessage(ChatMessage msg)
	{
		ChannelEvent e=new ChannelEvent();
		e.id=30;
		e.argi=Clock.time();
		e.argv=msg;
		clist.sendChannelEvent(e);
	}
	
	/**
	 * Snapshots both tables under userlock, then sends outside it so slow clients do not hold the
	 * lock. Each send takes the entry lock, ignores failures and yields between users.
	 */
	public void processNotice(Object o) //コマンド受信１
	{
		ChannelServerEntry[] e1;
		ChannelServerEntry[] e2;
		synchronized(userlock)
		{
			e1=new ChannelServerEntry[entered.size()];
			entered.values(e1);
			e2=(ChannelServerEntry[]) notentered.toArray(
				new ChannelServerEntry[notentered.size()]);
		}
		for(int l=0;l<e1.length;l++)
		{
			synchronized(e1[l])
			{
				try
				{
					e1[l].term.onewayCommand(null,"notice",o);
				}
				catch(Exception e)
				{
				}
			}
			Thread.yield();
		}
		for(int l=0;l<e2.length;l++)
		{
			synchronized(e2[l])
			{
				try
				{
					e2[l].term.onewayCommand(null,"notice",o);
				}
				catch(Exception e)
				{
				}
			}
			Thread.yield();
		}
	}
	
	/**
	 * Only entered users receive gacha notices, and users in conditions 2, 5, 6, 7 or 100 are
	 * skipped.
	 */
	public void processNoticeGacha(Object o) //コマンド受信１
	{
		ChannelServerEntry[] e1;
		synchronized(userlock)
		{
			e1=new ChannelServerEntry[entered.size()];
			entered.values(e1);
		}
		for(int l=0;l<e1.length;l++)
		{
			int condition=e1[l].getUserInfo().condition;
			if(condition == 2 ||
				condition == 5 ||
				condition == 6 ||
				condition == 7 ||
				condition == 100)
				continue;

			synchronized(e1[l])
			{
				try
				{
					e1[l].term.onewayCommand(null,"notice_gacha",o);
				}
				catch(Exception e)
				{
				}
			}
			Thread.yield();
		}
	}
	
	/**
	 * The day number is the time-zone time divided by 86,400,000 ms (example: 1.5 days gives day
	 * 1). If it equals the cached update time, a caller already holding that time gets null and
	 * others get the cached items. Otherwise the setting database is asked and the gacha data is
	 * rebuilt from the answer. A failure returns null and leaves the cache, so the next call tries
	 * again.
	 */
	public Object getGachaItems(int check_update_time)
	{
		GameSetting set=GameSetting.getSetting();
		FluidSetting fs=FluidSetting.getSetting();
		int time=(int)(set.getTimeZoneTime()/(long)(24*3600000));
		synchronized(gachalock)
		{
			if(time==gacha_update_time)
			{
				if(gacha_update_time==check_update_time){
					set.println("chid:"+chid+" getGachaItems 更新なし time:"+time+", gacha_update_time:"+gacha_update_time);
					return null;
				}
				set.println("chid:"+chid+" getGachaItems 取得済み time:"+time+", gacha_update_time:"+gacha_update_time);
				return new Object[]{new Integer(gacha_update_time),gacha_items};
			}
			else
			{
				DatabaseConnector sdb=proc.getSettingDatabaseConnector();
				try
				{
					set.println("chid:"+chid+" command getGachaItems time:"+time);
					Object res=sdb.command("getgachaitems",new Integer(time));
					if(res!=null){
						gacha_update_time = RaldelinUtil.argi(res,0);
						gacha_items = (int[][])RaldelinUtil.argv(res,1);
						gacha_data = new GachaData[fs.gacha.length];
						for(int i=0;i<fs.gacha.length;i++){
							if(fs.gacha[i]!=null){
								// A gacha with no item list for this update gets its default
								// build; one with a list is built from those items and the update
								// time.
								if(gacha_items[i]==null){
									if(gacha_data[i]==null)
										gacha_data[i] = fs.gacha[i].make(i);
								}
								else{
									gacha_data[i] = fs.gacha[i].make(i,gacha_update_time,gacha_items[i]);
								}
							}
						}
						set.println("chid:"+chid+" getGachaItems 取得!!! time:"+time+", gacha_update_time:"+gacha_update_time);
						return res;
					}
					System.err.println("chid:"+chid+"!!!!!!!!!get error!!!!!!!!!!!! getGachaItems time:"+time);
					return res;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					System.err.println("chid:"+chid+"faild Get Gacha items ....");
				}
				return null;
			}
		}
	}

	/**
	 * Builds the default gacha data lazily on first use. Variation gachas are never built here,
	 * only by getGachaItems, so such an id returns null until that has run.
	 */
	public GachaData getGachaData(int id)
	{
		GameSetting set=GameSetting.getSetting();
		FluidSetting fs=FluidSetting.getSetting();
		GachaData ret;
		synchronized(gachalock)
		{
			if(gacha_data == null){
				gacha_data = new GachaData[fs.gacha.length];
				for(int i=0;i<fs.gacha.length;i++){
					if(fs.gacha[i]!=null){
						if(fs.gacha[i].variation()){
							if(i==id)
								continue;
						}
						else{
							gacha_data[i] = fs.gacha[i].make(i);
							set.println("chid:"+chid+" getGachaData id:"+id+", make:"+i);
						}
					}
				}
			}
			ret = gacha_data[id];
		}
		set.println("chid:"+chid+" getGachaData id:"+id+", gacha_data:"+id);
		return ret;
	}
	
	/**
	 * Clearing both fields forces getGachaItems to fetch again and getGachaData to rebuild after a
	 * fluid setting reload.
	 */
	public void reloadFluidSetting()
	{
		synchronized(gachalock)
		{
			gacha_update_time = 0;
			gacha_data = null;
		}
	}
	
	/**
	 * A channel in this process is served by a direct call. Otherwise the request is registered
	 * under a new id, sent by UDP to the channel's address, and awaited up to 4000 ms;
	 * channelCommandReceived fills ret and notifies. A null ret, whether from timeout or a null
	 * reply, throws InterruptedException; a remote exception comes back as the value, not thrown.
	 */
	public Object channelCommand(int ch,String cmd,Object arg) throws Exception //チャンネルサーバ間コマンド応答付き
	{
		ChannelCommand cc=new ChannelCommand();
		cc.cid=1;
		cc.ch=ch;
		cc.senderch=chid;
		cc.cmd=cmd;
		cc.arg=arg;
		
		ChannelServer cs=proc.getChannel(ch);
		if(cs!=null) return (processChannelCommand(cc));
		
		ChannelInfo ci=proc.chlist.getChannelInfo(ch);
		
		cc.id=chcmdid.getAndIncrement();
		synchronized(cmdhandles)
			{cmdhandles.put(cc.id,cc);}
				
		Object ret;
		// The lock on cc is held from before the send until wait releases it, so the reply thread,
		// which must lock cc to notify, cannot notify before this thread waits.
		synchronized(cc)
		{
			try
				{proc.broadcast.write(cc,ci.udpaddr);}
			catch(IOException e)
				{}
			
			cc.wait(4000);
			synchronized(cmdhandles)
				{cmdhandles.remove(cc.id);}
			
			if((ret=cc.ret)==null)
				throw new InterruptedException("ChannelCommand timeout.. "+cc);
		}
		
		return ret;
	}
	
	/**
	 * Same routing as channelCommand but with command id 3 and nothing awaited; send errors are
	 * ignored.
	 */
	public void onewayChannelCommand(int ch,String cmd,Object arg) throws Exception //チャンネルサーバ間コマンド応答なし
	{
		ChannelCommand cc=new ChannelCommand();
		cc.cid=3;
		cc.ch=ch;
		cc.senderch=chid;
		cc.cmd=cmd;
		cc.arg=arg;
		
		ChannelServer cs=proc.getChannel(ch);
		if(cs!=null) processChannelCommand(cc);
		else
		{
			ChannelInfo ci=proc.chlist.getChannelInfo(ch);
			try
				{proc.broadcast.write(cc,ci.udpaddr);}
			catch(IOException e)
				{}
		}
	}

	/**
	 * Command id 1 is a request: it is run and answered with id 2 to the sender's address, the
	 * channels swapped and any exception sent as the answer. Id 2 is a reply, matched to its
	 * waiting request by id. Id 3 is one-way and only run.
	 */
	public void channelCommandReceived(Object src,ChannelCommand cc) //チャンネルサーバ間コマンド受信
	{
		switch(cc.cid)
		{
		case 1:
			ChannelCommand retcc=new ChannelCommand();
			retcc.cid=2;
			retcc.id=cc.id;
			retcc.ch=cc.senderch;
			retcc.senderch=cc.ch;
			retcc.cmd=cc.cmd;
			try
				{retcc.arg=processChannelCommand(cc);}
			catch(Exception ex)
				{ex.printStackTrace();retcc.arg=ex;}
			
			try
				{proc.broadcast.write(retcc,(SocketAddress)src);}
			catch(IOException e)
				{}
			break;
			
		case 2:
			synchronized(cmdhandles)
				{retcc=(ChannelCommand)cmdhandles.get(cc.id);}
			
			if(retcc!=null)
			{
				synchronized(retcc)
					{retcc.ret=cc.arg;retcc.notifyAll();}
			}
			else
			{
				System.err.println("ChannelCommand no command waiting : "+cc);
			}
			break;
			
		case 3:
			try
				{processChannelCommand(cc);}
			catch(Exception ex)
				{ex.printStackTrace();}
			break;
		}
	}
	
	public Object processChannelCommand(ChannelCommand cc) throws Exception
	{
		return null;
	}
	
	private StressTestThread stthread;
	/**
	 * Only one stress test per channel; a second start throws until endTournamentStressTest clears
	 * the thread.
	 */
	public synchronized void startTournamentStressTest(
		int maxRoomsNum, int roomMakeInterval, float roomCloseRatio, int roomMembersNum, int changeMemberNum
		) throws Exception
	{
		if(stthread==null)
		{
			stthread=new StressTestThread("ServerStressTest Thread [chid:"+chid+"]",
				new ServerStressTester(this,gamerunner,
					maxRoomsNum,roomMakeInterval,roomCloseRatio,roomMembersNum,changeMemberNum));
			stthread.start();
		}
		else
		{
			throw new Exception("The stress test has already started.");
		}
	}
	
	/**
	 * The field is cleared under the lock, and the thread is interrupted and joined outside it, so
	 * a new test can start once this returns.
	 */
	public void endTournamentStressTest() throws Exception
	{
		StressTestThread t;
		synchronized(this)
		{
			if(stthread==null)
			{
				throw new Exception("The stress test has already stopped.");
			}
			
			t=this.stthread;
			stthread=null;
		}
		
		t.interrupt();
		if(t.isAlive())
		{
			try
				{t.join();}
			catch(Exception e)
				{}
		}
	}
	
	static class StressTestThread extends Thread
	{
		ServerStressTester tester;
		
		StressTestThread(String name,ServerStressTester t)
		{
			super(name);
			this.tester=t;
		}
		
		/**
		 * Each round sleeps 5 s, updates the tester and sleeps 5 s again. Interruption or any
		 * exception ends the tester, while update returning false just ends the loop.
		 */
		public void run()
		{		
			try
			{
				for(;;)
				{
					Thread.sleep(5000);
					if(Thread.interrupted()) throw new InterruptedException();
					if(!tester.update()) break;
					Thread.sleep(5000);
					if(Thread.interrupted()) throw new InterruptedException();
				}
			}
			catch(InterruptedException ex)
			{
				tester.end();
			}
			catch(Exception ex)
			{
				tester.end();
			}
		}
	}

	/**
	 * param[1] picks a streetfight stage by its order among streetfight lounges and param[2] a
	 * subroom, with -1 matching any; matches get rule event 13. The stage counter moves on when
	 * the next entry has a different loungeid. Example: streetfight ids 4, 4, 6 make entries 0 and
	 * 1 stage 0 and entry 2 stage 1.
	 */
	public void invasion(int[] param)
	{
		int stageID = -1;
		int beforeStageID = -1;
		int stage=0;
		for(int i=0;i<lounges.length;i++){
			if(lounges[i].server.getTask() instanceof StreetfightTask){
				System.out.println("invasion loungeid["+i+"]:"+lounges[i].loungeid+", stageID:"+stageID);
				if(stageID<0) stageID = lounges[i].loungeid;
				if((param[1]==-1 || stage==param[1]) && (param[2]==-1 || lounges[i].subroom==param[2]))
					lounges[i].server.getStage().rule.processRuleEvent(13,param,null);

				if(lounges[i].loungeid!=beforeStageID && i+1<lounges.length){
					if(lounges[i].loungeid!=lounges[i+1].loungeid){
						beforeStageID=lounges[i].loungeid;
						stage++;
					}
				}
			}else if(lounges[i].server.getTask() instanceof UnitedfightTask){ //ユナイテッドフォースでインベントは未処理
			}
		}
	}
	
	/**
	 * Does nothing when a channel thread is already set, so a second call cannot start a second
	 * thread.
	 */
	public synchronized void startThread()
	{
		if(chthread!=null) return;
		
		chthread=new ChannelThread("ChannelServer Game-thread["+chid+"]");
		chthread.start();
	}
	
	/**
	 * Interrupts the current thread and waits at most 1 s, then starts a replacement whatever the
	 * old thread's state; the replacement's name ends in "*".
	 */
	public void restartGameThread()
	{
		Thread t;
		synchronized(this)
		{
			if(chthread==null) return;
			t=chthread;
		}
		t.interrupt();
		try
		{
			t.join(1000);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();	
		}
		
		synchronized(this)
		{
			chthread=new ChannelThread("ChannelServer Game-thread["+chid+"]*");
			chthread.start();
		}
	}

	class ChannelThread extends Thread
	{
		public ChannelThread(String str)
		{
			super(str);
		}
		
		/**
		 * Each pass runs one updateThread tick; an interrupt ends the thread, and any other
		 * exception is logged and the loop goes on.
		 */
		public void run()
		{
			threadStarted();
			
			for(;;)
			{
				try
				{
					updateThread();
				}
				catch(InterruptedException ie)
				{
					System.err.println("ChannelServer Thread interrupted... "+this);
					return;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.err.println("ChannelServer Thread error ... keep going");
				}
			}
		}
	}
	
	/**
	 * Clears the field under the lock first, so startThread may make a new thread, then interrupts
	 * and waits for the old one to finish.
	 */
	public void stopThread()
	{
		Thread t;
		synchronized(this)
		{
			if(chthread==null) return;
			
			t=this.chthread;
			chthread=null;
		}
		
		t.interrupt();
		if(t.isAlive())
		{
			try
			{
				t.join();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	void threadStarted()
	{}
	
	/**
	 * Milliseconds taken by each scheduled step in the current tick, reset every tick and printed
	 * in the periodic log line.
	 */
	private final int[] proctime=new int[8];
	
	volatile int gameseq;
	int lastthreadtime;
	int writelogtime_game;
	int writelogtime_game2;	
	int mcnt;
	/**
	 * One tick. Even gameseq updates only the game runner; odd gameseq updates it too unless the
	 * language is vn or cn, and runs the step whose residue matches. Lounges run at 1 mod 10,
	 * rooms 3 mod 10, guilds 5 mod 20, duels 9 mod 50, automatch 19 mod 200, guild battle 17 mod
	 * 200 and team streetfight 29 mod 1000. Example: gameseq 29 runs team streetfight and, after
	 * the steps, the lounge member refresh for 9 mod 10.
	 */
	void updateThread() throws InterruptedException
	{
		if(Thread.interrupted()) throw new InterruptedException();

		for(int i=0;i<proctime.length;i++) proctime[i]=0;
		int runtime=Clock.time();

		int cputime_game=runtime;
		if((gameseq&1)==0)
		{
			gamerunner.updateAllStage();
			proctime[0]=Clock.time()-cputime_game;
			cputime_game=Clock.time();
		}
		else
		{
			if(!GameSetting.getSetting().isLanguage("vn","cn"))
			{
				gamerunner.updateAllStage();
				proctime[0]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%10==1)
			{
				loungerunner.updateAllStage();
				proctime[1]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%10==3)
			{
				roomrunner.updateAllStage();
				proctime[2]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%20==5)
			{
				guildrunner.updateAllStage();
				proctime[3]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%50==9)
			{
				duelmanager.updateManager();
				proctime[4]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%200==19 && automatch_enable)
			{
				automatchmanager.updateManager();
				proctime[5]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
			
			if(gameseq%200==17 && guildbattle_enable)
			{
				int t=Clock.time();
				guildbattlemanager.updateManager();
				t=Clock.time()-t;
				if(t>=20) GameSetting.getSetting().println("guildbattlemanager.updateManager time over take:"+t);
				proctime[6]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}

			if(gameseq%1000==29)
			{
				createTeamStreetFightRoom(0);
				proctime[7]=Clock.time()-cputime_game;
				cputime_game=Clock.time();
			}
		}

		int t=Clock.time();
		
		if(Thread.interrupted()) throw new InterruptedException();

		// Every tenth tick refreshes lounge member counts and restarts any lounge whose server or
		// runner is gone.
		if(gameseq%10==9)
		{
			synchronized(lounges)
			{
				for(int l=0;l<lounges.length;l++)
				{
					if(lounges[l].server!=null && lounges[l].server.getStageServerRunner()!=null)
						lounges[l].membernum=lounges[l].server.getPlayerEntryNum();
					else
						restartLounge(lounges[l]); // トラブル対応の保険
				}
			}
		}
		
		// Sleep is 20 ms minus the time since the previous tick's end of work, kept within 1 to 10
		// ms. Example: 15 ms ago gives 5, 2 ms ago gives 18 and then 10, 40 ms ago gives -20 and
		// then 1.
		int dt=KMath.clamp(20-(t-lastthreadtime),1,10);
		// The timing line is printed every 1 s for vn and cn and every 5 s otherwise.
		if(writelogtime_game2<t)
		{
			System.out.println("cputime_game id "+chid+" : "+entered.size()+" gseq "+gameseq+" slp "+dt+" proc "+(t-runtime)+" "+proctime[0]+" "+proctime[1]+" "+proctime[2]+" "+proctime[3]+" "+proctime[4]+" "+proctime[5]+" "+proctime[6]+" "+proctime[7]);
			if(GameSetting.getSetting().isLanguage("vn","cn")){
				writelogtime_game2=t+1000;
			}
			else{
				writelogtime_game2=t+5000;
			}
		}
		
		// gameseq wraps at 10000, a multiple of every modulus above, so the schedule stays aligned
		// across the wrap; maintain reads it to detect a stalled thread.
		gameseq=Math.abs((gameseq+1)%10000);
		Thread.sleep(dt);
		lastthreadtime=t;
		
		if(gameseq==0)
		{
			System.out.println("Game-Thread ["+Thread.currentThread().getName()+"] is working correct...");
		}
	}

	/**
	 * gameseq as seen by the previous maintain call, or -1 after a restart; the same value on two
	 * calls means the game thread made no progress.
	 */
	int chkgameseq=-1;
	
	/**
	 * Saves the channel board and sends up to 10 due entries from each table to a pool thread for
	 * connection checks. Every fourth call it removes player-list entries whose id is no longer
	 * entered, via event 11. When gameseq has not moved since the last call, all thread stacks are
	 * dumped and the game thread is restarted.
	 */
	public void maintain()
	{
		channelbbs.saveAll();
		mcnt++;
		
		ArrayList a=new ArrayList();
		int checktime=Clock.time();
		synchronized(userlock)
		{
			int cnt=0;
			for(int l=0;l<notentered.size();l++)
			{
				ChannelServerEntry e=(ChannelServerEntry)notentered.get(l);
				if(e.nextconcheck<checktime)
				{
					a.add(e);
					if(++cnt>=10) break;
				}
			}
			
			cnt=0;
			for(Inttable.Iterator i=entered.iterator();i.next();)
			{
				ChannelServerEntry e=(ChannelServerEntry)i.value();
				if(e.nextconcheck<checktime)
				{
					a.add(e);
					if(++cnt>=10) break;
				}
			}
		}
		
		if(a.size()>0) checkConnections(a);
		
		if((mcnt&3)==0)
		{
			// userlock is taken before the plist lock, and the list is walked backwards while
			// events are posted to it.
			synchronized(userlock)
			{
				synchronized(plist)
				{
					ArrayList pa=plist.players;
					for(int l=pa.size()-1;l>=0;l--)
					{
						UserInfo ui=(UserInfo)pa.get(l);
						if(entered.get(ui.entryid)==null)
						{
							ChannelEvent ce=new ChannelEvent(11);
							ce.srcid=ui.entryid;
							plist.sendChannelEvent(ce);
						}
					}
				}
			}
		}
		
		if(chkgameseq>=0 && chkgameseq==gameseq)
		{
			System.out.println("Game-Thread ["+Thread.currentThread().getName()+"] is hanging... restart another thread.");
			Map m=Thread.getAllStackTraces();
			for(Iterator i=m.entrySet().iterator();i.hasNext();)
			{
				Map.Entry e=(Map.Entry)i.next();
				System.out.println(e.getKey());
				StackTraceElement[] se=(StackTraceElement[])e.getValue();
				for(int l=0;l<se.length;l++)
				{
					System.out.println("\t"+se[l]);
				}
			}
			
			restartGameThread();
			chkgameseq=-1;
		}
		else
			chkgameseq=gameseq;
	}
	
	void checkConnections(ArrayList a)
	{
		proc.pool.start(new CheckConnection(a));
	}
	
	/**
	 * Checks each entry's connection in turn on a pool thread, so maintain never blocks on slow
	 * clients.
	 */
	class CheckConnection implements Runnable
	{
		ArrayList entryList;
		public CheckConnection(){}
		public CheckConnection(ArrayList _entryList){entryList=_entryList;}
		
		public void run()
		{
			for(int l=0;l<entryList.size();l++)
			{
				ChannelServerEntry e=(ChannelServerEntry)entryList.get(l);
				e.checkConnection();
			}
		}
	}
	
	/**
	 * Refuses new connections first, so no entry can arrive during shutdown. It logs out and
	 * clears all users, then closes the server, stress test, runners, managers and thread. Each
	 * remaining user is then logged and logged out one-way with ranking deactivation; failed users
	 * are retried once with zero play time.
	 */
	public void stopChannel() //各ゲームサーバ終了
	{
		userconnector.setOpened(false);
		ChannelServerEntry[] users;
		synchronized(userlock)
		{
			users=new ChannelServerEntry[entered.size()];
			try
			{
				entered.values(users);
				for(int l=0;l<users.length;l++)
					users[l].userLogout();
			}
			catch(Exception e) {}
			entered.clear();
			notentered.clear();
		}
		
		server.close();
		try
			{endTournamentStressTest();}
		catch(Exception e)
			{}
		
		loungerunner.close();
		gamerunner.close();
		roomrunner.close();
		guildrunner.close();
		automatchmanager.stop();
		guildbattlemanager.stop();
		stopThread();
		
		DatabaseConnector udb=proc.getUserDatabaseConnector();
		ArrayList err=new ArrayList();
		for(int l=0;l<users.length;l++)
		{
			UserData d=users[l].getUserData();
			try
			{
				int playsec=(int)(System.currentTimeMillis()-users[l].enteredtime)/1000;
				System.err.println("logout remaining user : uid:"+d.userid);
				proc.getLogStorage().writeUserLog(new UserLog(chid,d.userid,"logout",Integer.toString(playsec)).setRecord(d,0,0,0,0));
				udb.onewayCommand(null,"logout",new Object[]{new Integer(d.info.useridhash),d,new Integer(playsec)});
				proc.getRankingDatabaseConnector().onewayCommand(null,"deacrivateuser",new int[]{d.info.useridhash,d.info.guild});
			}
			catch(Exception ex)
			{
				System.err.println("UserData writing error.. : uid:"+d.userid+" , name:"+d.info.name+"   err:"+ex);
				err.add(d);
			}
		}
		
		if(err.size()>0)
		{
			System.out.println("retrying UserData writing ... "+err.size());
			for(int l=0;l<err.size();l++)
			{
				UserData d=(UserData)err.get(l);
				try
				{
					udb.onewayCommand(null,"logout",new Object[]{new Integer(d.info.useridhash),d,new Integer(0)});
					proc.getRankingDatabaseConnector().onewayCommand(null,"deacrivateuser",new int[]{d.info.useridhash,d.info.guild});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					System.err.println("UserData writing error!!!!!! : uid:"+d.userid+" , name:"+d.info.name);
				}
			}
		}
	}
	
	/**
	 * Collects the uid hashes of entered users and asks the user database for their special ranks
	 * as flat pairs of hash and rank, grouped per user. Example: {7,3,7,5,9,2} becomes 7 with
	 * {3,5} and 9 with {2}. Each online user's info is overdrawn with its ranks, and the diff is
	 * broadcast.
	 */
	public void refleshSpecialRanks() //ランキング更新通知処理
	{
		try
		{
			int[] uid;
			synchronized(userlock)
			{
				uid=new int[entered.size()];
				int l=0;
				for(Inttable.Iterator i=entered.iterator();i.next();)
				{
					ChannelServerEntry e=(ChannelServerEntry)i.value();
					uid[l]=e.getUserIDHash();
					l++;
				}
			}
			
			int c=0;
			DatabaseConnector udb=proc.getUserDatabaseConnector();
			int[] getsp=(int[])udb.command("get_specialranks",uid);
			
			Inttable sptable=new Inttable();
			for(int l=0;l<getsp.length;l+=2)
			{
				int uidhash=getsp[l+0];
				int sp=getsp[l+1];
				int[] spranks=(int[])sptable.get(uidhash);
				if(spranks==null)
				{
					spranks=new int[]{sp};
				}
				else
				{
					int[] old=spranks;
					spranks=new int[old.length+1];
					System.arraycopy(old,0,spranks,0,old.length);
					spranks[old.length]=sp;
				}
				sptable.put(uidhash,spranks);
			}
			
			for(Inttable.Iterator itr=sptable.iterator();itr.next();)
			{
				int uidhash=itr.key();
				int[] spranks=(int[])itr.value();
				
				ChannelServerEntry e=getEntryByUserID(uidhash);
				if(e!=null)
				{
					UserInfo ui;
					UserInfo old;
					synchronized(e)
					{
						UserData ud=e.getUserData();
						ui=ud.info;
						old=e.getUserInfo().clone();
						
						for(int l=0;l<spranks.length;l++)
							ui.overdrawSpecialRank(spranks[l]);
					}
					userInfoChanged(e,e.getEntryID(),old.getDiff(ui));
					c++;
				}
			}
			System.out.println("refleshSpecialRanks["+chid+"] .... "+c+" users changed.");
		}
		catch(Exception ex)
			{ex.printStackTrace();}
	}
		
	/**
	 * Event 0 is a new connection: it is closed while the listener is not open, otherwise wrapped
	 * in an entry and passed to userConnected. Event 1 is a close: userClosed runs on a pool
	 * thread with the entry read back from the connection's attachment; it is skipped once closed.
	 */
	class UserConnector implements ConnectionServerListener
	{
		volatile boolean open=true;
		public void setOpened(boolean b){open=b;}
		
		public void connectionStateChanged(ConnectionServerEvent e)
		{
			switch(e.getID())
			{			
				case 0:
					if(!open)
					{
						GameSetting.printStackTrace("!close! ChannelServer.connectionStateChanged");
						((TCPConnection)(e.getConnection())).close();
						return;
					}
					
					ChannelServerEntry entry=new ChannelServerEntry(ChannelServer.this,(TCPConnection)e.getConnection());
					userConnected(entry);
					break;
					
				case 1:
					if(!open) return;
					
					proc.pool.start(new Runnable()
					{
						public void run(){userClosed((ChannelServerEntry)((TCPConnection)(e.getConnection())).getAttachment());}
					});
					break;
			}
		}
	}

	/**
	 * Ignores every connection event.
	 */
	class StunConnector implements ConnectionServerListener
	{
		public void connectionStateChanged(ConnectionServerEvent e)
		{
			switch(e.getID())
			{
			default:
				return;
			}
		}
	}
}
