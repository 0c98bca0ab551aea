/*
 * Defines the shared base for the user database servers: a factory picks a storage subclass from
 * the configured type, and handleCommand turns numbered commands into calls on abstract or
 * overridable methods. In-memory caches hold logged-in users (logincache), other loaded UserData
 * (udcache) and lighter UserInfo records (uicache), all keyed by the user id hash. The caches and
 * login locks are guarded by this object's monitor, while disk writes mostly run outside it. When
 * several user databases are configured, connectClusters links to the peers, and login, logout,
 * lock and data changes are then mirrored to them through ClusterSync.
 */
package ga2.server.db;

import ga2.data.GuildInfo;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.Present;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRecords;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.RMChargeInfo;
import ga2.server.AdminMasterProcess;
import ga2.server.DatabaseConnector;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.IPNetmaskData;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class UserDatabase extends DatabaseServer{

	/**
	 * Maps the configured storage type code to a concrete subclass (codes 0, 1 and 11 through 19);
	 * any other code returns null, so callers must check the result before use.
	 */
	public static UserDatabase create(ServerSetting sset, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
		switch (dbs.type){
		case 0:return new UserDatabaseFS(sset, dbs, p, bind);
		case 1:return new UserDatabaseMySQL(sset, dbs, p, bind);
		case 11:return new UserDatabaseGamania(sset,dbs,p,bind);
		case 12:return new UserDatabaseWindy(sset,dbs,p,bind);
		case 13:return new UserDatabaseShanda(sset,dbs,p,bind);
		case 14:return new UserDatabaseCSCI(sset,dbs,p,bind);
		case 15:		return new UserDatabasePortal(sset, dbs, p, bind);
		case 16:		return new UserDatabasePortal2(sset, dbs, p, bind);
		case 17:		return new UserDatabasePortal3(sset, dbs, p, bind);
		case 18:		return new UserDatabaseGPortal(sset, dbs, p, bind);
		case 19:		return new UserDatabaseKRPortal(sset, dbs, p, bind);
		}
		return null;
	}

	/**
	 * Command codes for handleCommand. Positive codes are client-facing and are never run on the
	 * immediate pass. Negative ICMD codes are internal cluster-sync messages and are handled on
	 * every pass.
	 */
	public static final int
	CMD_NEW					=	1,
	CMD_GET					=	2,
	CMD_WRITE				=	3,
	CMD_RESTRICT			=	4,

	CMD_CHECKNAME			=	6,

	CMD_GETMAIL				=	100,
	CMD_SENDMAIL			=	101,
	CMD_DELETEMAIL			=	102,
	CMD_OPENPRESENT			=	103,

	CMD_GET_USERINFOS		=	11,

	CMD_GETMYROOM			=	13,
	CMD_WRITEMYROOM			=	14,
	CMD_LOGINCANCEL			=	15,

	CMD_USERM				=	16,
    
	CMD_GET_USERITEMS		=	17,


	CMD_SERIALCHECK			=	20,
	CMD_SERIALUSE			=	21,

	CMD_BUYPRESENT			=	23,
	CMD_GETPRESENT			=	24,
	CMD_PRESENTOPENED		=	25,
	CMD_SOMEPRESENTOPENED	=	29,
	CMD_SOMEPRESENTSELL =   39,

	CMD_FLUSH				=	30,
	CMD_LOGOUTUSERS			=	31,
    
	CMD_SOLDSKINBBS			=	35,
	CMD_CHECKBUYSKINBBS		=	37,
	CMD_ISSKINBBSMAXREGISTER	=	38,

	CMD_GET_USERDUELDATALIST	=	40,

	CMD_GET_SPECIALRANKS		=	42,

	CMD_CLEAR_USERCACHE			=	43,

	CMD_GETMYROOM_WITHOUTUD		=	47,
	CMD_GET_LOGINLOCK			=	48,
	CMD_RELEASE_LOGINLOCK		=	49,

	CMD_PRELOGIN				=	53,

    CMD_GET_LOGIN_FLAG			=   70,
	
	CMD_UPDATE_GUILDID			=   72,
	CMD_GET_GUILDID				=   73,
	CMD_ADD_FRIEND				=	74,
	CMD_GET_NAMES				=	75,

	CMD_SENDGUILDMAIL			=	104,
	CMD_NEWMAIL					=	107,

	CMD_GET_USERRECLIST			=	160,

	CMD_UPDATE_CALENDARFLAG		=	175,
	CMD_LOGOUT					=	176,
	CMD_LOGIN 					=	177,

	CMD_GET_USERREC				=	178,

	CMD_RMCHARGE				=	179,
	CMD_RMCHARGE_CHARGE			=	180,
	CMD_RMCHARGE_CHECK			=	181,

	CMD_GETRM						=	182,

	CMD_GETSKINBBS				=	210,
	CMD_WRITESKINBBS			=	211,
	CMD_UPDATESKINBBS			=	212,
	CMD_DELETESKINBBS			=	213,

	CMD_GET_CQUESTVALUE			=	241,
	CMD_UPDATE_CQUEST			=	242,
	CMD_GET_QUESTRANKING		=	243,
	CMD_GET_CQUESTKEY			=	244,

	CMD_UPDATE_GACHAPRIZECOUNT	=	246,
	CMD_GET_GACHAPRIZECOUNT		=	247,
	
	CMD_UPDATE_FIRST_LOGINTIME	=	249,	
	
	CMD_GET_LOGINTIMEREWARD		=	251,
	CMD_GET_LOGINPRESENTREWARD	=	252,
	CMD_GET_CALENDARPOINT		=	254,
	CMD_GET_CALENDARPOINTREWARD	=	256,
	CMD_GET_CALENDARFLAG		=	257,	
	
	CMD_GET_LOGINTIMEREWARDTIMES=	258,

	CMD_GET_LOGINPRESENT		=	259,

	CMD_GET_CONTINUOUSLOGINDAY	=	261,
	CMD_CHECK_HWID				=	262,
	
	CMD_GET_CQUESTKEYLIST		=	263,
	CMD_GET_CQUESTENDDAY		=	264,
	CMD_GET_CONNECTIP			=	272,
	CMD_CREATE_CONNECTID		=	273,
	CMD_GET_CONNECTID			=	274,


	CMD_MERGENAME			=	281,

	CMD_ACCOUNT_REGISTRATION		=	285,
	CMD_ACCOUNT_REGISTRATION_IPCHECK=	286,
	
	CMD_VOTE_QUESTIONARY		=	290,



	ICMD_CLUSTER_START		=	-1000,
	ICMD_GET_ALLSYNC		=	-1001,
	ICMD_SYNC_LOGIN			=	-1002,
	ICMD_SYNC_LOGOUT		=	-1003,
	ICMD_SYNC_GET_LOGINLOCK	=	-1004,
	ICMD_SYNC_RELEASE_LOGINLOCK	=	-1005,
	ICMD_SYNC_DATA			=	-1006,




	//////////ShandaCommands

	CMD_SHANDA_GETFCMLEVEL		=	10001,
	CMD_SHANDA_BUILDORDERURL	=	10002,
	CMD_SHANDA_REALNAMECHECK	=   10004;



	/**
	 * udcache holds full UserData and uicache holds UserInfo for users who are not logged in, both
	 * keyed by useridhash. specialranks is not read or written anywhere in this class.
	 */
	Inttable udcache = new Inttable(), uicache = new Inttable(), specialranks = new Inttable();
	/**
	 * Logged-in users by useridhash. An entry here takes precedence over udcache and uicache in
	 * every cache lookup.
	 */
	Inttable logincache = new Inttable();
	/**
	 * Maps a login id (or the salt for "cookie" logins) to a Long expiry time in milliseconds,
	 * which keeps two logins for one account from running at once.
	 */
	HashMap loginlock = new HashMap();
	/**
	 * Connectors to the peer user databases. This stays null when only one user database is
	 * configured, and every cluster sync below is then skipped.
	 */
	DatabaseConnector[] clusters;

	IPNetmaskData[] countrynetmask,ipnetmask;

	/**
	 * Connect ids by useridhash, filled by createConnectID and dropped on CMD_LOGOUT.
	 */
	Inttable conids = new Inttable();

	private static final SecureRandom connectIdRandom = new SecureRandom();


	/**
	 * Connects to every configured user database except this one. Only connects when there are two
	 * or more; with fewer, clusters stays null.
	 */
	public void connectClusters(){
		ServerSetting set = ServerSetting.getSetting();
		if (set.userdb.length <= 1) return;
		ArrayList a = new ArrayList();
		for (int l=0; l<set.userdb.length; l++){
			// The comparison is by reference, so the entry skipped is exactly this server's own
			// setting object.
			if (set.userdb[l] != setting){
				DatabaseConnector c = new DatabaseConnector("USER-DB CLUSTER:"+l, set, set.userdb[l]);
				c.connect();
				a.add(c);
			}
		}
		clusters = (DatabaseConnector[])a.toArray(new DatabaseConnector[a.size()]);
	}

	/**
	 * Registers a fresh login. Any stale udcache or uicache entries for the same hash are removed,
	 * so later lookups see only the login copy.
	 */
	synchronized void putNewLoginUser(LoginUserInfo lui){
		int uidhash = lui.ud.info.useridhash;
		logincache.put(uidhash, lui);
		udcache.remove(uidhash);
		uicache.remove(uidhash);
	}

	/**
	 * Replaces the UserData of an existing login and discards stale cache entries. If the user is
	 * not logged in, only the caches are cleared and the data is not stored anywhere.
	 */
	synchronized void putLoginUser(UserData d){
		if (d == null) return;
		LoginUserInfo lui = (LoginUserInfo)logincache.get(d.info.useridhash);
		if (lui != null){
			lui.ud = d;
		}
		udcache.remove(d.info.useridhash);
		uicache.remove(d.info.useridhash);
	}

	synchronized LoginUserInfo getLoginUser(int uid){
		return (LoginUserInfo)logincache.get(uid);
	}

	/**
	 * dbpw is always salted and hashed. pw is hashed only when the portal database setting is on;
	 * otherwise the caller must already supply the hashed form for the strings to match.
	 */
	protected boolean checkPassWord(String pw, String dbpw, String pwsalt) throws Exception{
		String dbpwfinal = getPassWord(dbpw, pwsalt);
		if(GameSetting.getSetting().portaldbenabled){
			pw = getPassWord(pw, pwsalt);
		}
		
System.out.println("CheckPassWord");

		return pw.equals(dbpwfinal);
	}

	synchronized LoginUserInfo getLoginUser(int uid, String pw, String pwsalt) throws Exception{
		return getLoginUser(uid, pw, pwsalt, null);
	}

	/**
	 * Returns the cached login, or null if the user is not logged in. A password is checked only
	 * when the cached login has a stored password or db_password is given. A non-empty db_password
	 * takes priority over the stored one, and a mismatch throws instead of returning.
	 */
	synchronized LoginUserInfo getLoginUser(int uid, String pw, String pwsalt, String db_password) throws Exception{
		LoginUserInfo lui = (LoginUserInfo)logincache.get(uid);
		if (lui != null){
			if (RaldelinUtil.isNotEmpty(lui.ud.password) || RaldelinUtil.isNotEmpty(db_password)){ //manual password
				if (RaldelinUtil.isEmpty(db_password)) db_password = lui.ud.password;
System.out.println("getLoginUser uid"+lui.ud.userid);
				if (!checkPassWord(pw, db_password, pwsalt)) throw new AmpedException(48);
			}
		}
		return lui;
	}
	
	synchronized void removeLoginUser(int uidhash){
		logincache.remove(uidhash);
	}

	/**
	 * Stores full data and drops the separate UserInfo entry, because getUserInfoCache reads the
	 * info from the UserData first.
	 */
	synchronized void putUserDataCache(UserData d){
		if (d == null) return;
		udcache.put(d.info.useridhash, d);
		uicache.remove(d.info.useridhash);
	}

	synchronized void putUserInfoCache(UserInfo i){
		if (i == null) return;
		uicache.put(i.useridhash, i);
	}

	/**
	 * The login copy wins over udcache, so a user's data is the same object for as long as they
	 * stay logged in.
	 */
	synchronized UserData getUserDataCache(int uid){
		LoginUserInfo lui = (LoginUserInfo)logincache.get(uid);
		UserData ud;
		if (lui == null) ud = (UserData)udcache.get(uid);
		else ud = lui.ud;
		return ud;
	}

	synchronized UserInfo getUserInfoCache(int uid){
		UserData ud = getUserDataCache(uid);
		if (ud != null) return ud.info;
		return (UserInfo)uicache.get(uid);
	}

	synchronized void clearUserCache(){
		uicache.clear();
		udcache.clear();
	}


	/**
	 * Returns -1 for command 0 and 0 for a positive command on the immediate pass. Otherwise it
	 * clears ret[0], runs the command and returns 1, even for an unknown code, which leaves ret[0]
	 * null. Arguments come from RaldelinUtil.argv/argi by position.
	 */
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception{
		switch (cmd){
		case 0:return -1;
		}
		if (cmd > 0 && immediate) return 0;

		ret[0] = null;

		switch (cmd){
		case ICMD_SYNC_DATA:syncData(arg);break;
		case ICMD_SYNC_RELEASE_LOGINLOCK:releaseLoginLock(
				(String)RaldelinUtil.argv(arg, 0), (String)RaldelinUtil.argv(arg, 1), (String)RaldelinUtil.argv(arg, 2));break;
		case ICMD_SYNC_GET_LOGINLOCK:ret[0] = getLoginLock(arg);break;
		case ICMD_SYNC_LOGOUT:removeLoginUser(RaldelinUtil.argi(arg, 0));break;
		case ICMD_SYNC_LOGIN:putNewLoginUser((LoginUserInfo)arg);break;

		case CMD_NEW:ret[0] = newUserData(
				(UserData)RaldelinUtil.argv(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_GET:ret[0] = getUserData(RaldelinUtil.argi(arg, 0));break;
		case CMD_GETRM:ret[0] = getRM(arg);break;
		case CMD_GETSKINBBS:ret[0] = getSkinBBS();break;
		case CMD_WRITE:writeUserData(RaldelinUtil.argi(arg, 0), (UserData)RaldelinUtil.argv(arg, 1), RaldelinUtil.argi(arg, 2) != 0);break;
		case CMD_WRITESKINBBS:ret[0] = writeSkinBBS((SkinBBSData)RaldelinUtil.argv(arg, 0));break;
		// Takes the login id as a string and hashes it here, unlike most commands, which receive
		// the hash directly.
		case CMD_GET_LOGIN_FLAG:{
			String uid = (String)RaldelinUtil.argv(arg, 0);
			int uidhash = RaldelinUtil.getNameHash(uid);
			ret[0] = getLoginFlag(uidhash);
			break;
		}
		case CMD_GET_GUILDID:ret[0] = getGuildID(RaldelinUtil.argi(arg, 0));break;
		case CMD_UPDATE_GUILDID:updateGuildID(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_ADD_FRIEND:addFriend(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		
		case CMD_GET_USERINFOS:ret[0] = getUserInfoList((int[])arg);break;

		case CMD_GET_USERITEMS:ret[0] = getUserItems(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_USERREC:ret[0] = getUserRecords(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_USERRECLIST:ret[0] = getUserRecList((int[])arg);break;

		case CMD_GET_USERDUELDATALIST:ret[0] = getUserDuelDataList((int[])arg);break;

		case CMD_GET_SPECIALRANKS:ret[0] = getSpecialRanks((int[])arg);break;
		case CMD_CHECKNAME:ret[0] = checkName(RaldelinUtil.argi(arg, 0), (String)RaldelinUtil.argv(arg, 1));break;
		case CMD_GET_NAMES:ret[0] = getUserNames((int[])RaldelinUtil.argv(arg, 0));break;

		case CMD_MERGENAME:ret[0] = mergeName(RaldelinUtil.argi(arg, 0), (String)RaldelinUtil.argv(arg, 1));break;
		
		
		case CMD_SERIALCHECK:ret[0] = checkSerialCode(RaldelinUtil.argi(arg, 0), (String)RaldelinUtil.argv(arg, 1));break;
		case CMD_SERIALUSE:ret[0] = useSerialCode(RaldelinUtil.argi(arg, 0), (String)RaldelinUtil.argv(arg, 1), RaldelinUtil.argi(arg, 2));break;

		case CMD_FLUSH:flush(RaldelinUtil.argi(arg, 0));break;
		case CMD_LOGOUTUSERS:logoutUsers(RaldelinUtil.argi(arg, 0));break;

		case CMD_CLEAR_USERCACHE:clearUserCache();break;

		// Changes the restrict value on the shared UserData object (truncated to short) and then
		// calls the persistence hook. Nothing happens for an unknown user.
		case CMD_RESTRICT:{
			UserData ud = getUserData(RaldelinUtil.argi(arg, 0));
			if (ud != null){
				ud.restrict = (short)RaldelinUtil.argi(arg, 1);
				setRestrict(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			}
			break;
		}

		case CMD_CHECKBUYSKINBBS:ret[0] = checkbuySkinBBS(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_ISSKINBBSMAXREGISTER:ret[0] = isSkinBBSMaxRegister(RaldelinUtil.argi(arg, 0));break;

		case CMD_USERM:
			// The third argument is optional and is passed as null when the argument list has only
			// two entries.
			ret[0] = useRM(term, RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), RaldelinUtil.argc(arg) > 2 ? (Object[])RaldelinUtil.argv(arg, 2) : null);break;

		case CMD_LOGIN:{
			LoginUserInfo lui = loginUserData(
					(String)RaldelinUtil.argv(arg, 0), (String)RaldelinUtil.argv(arg, 1), (String)RaldelinUtil.argv(arg, 2),
					(InetSocketAddress)RaldelinUtil.argv(arg, 3), RaldelinUtil.argi(arg, 4), (String)RaldelinUtil.argv(arg, 5));
			// Returns just the UserData. The cluster peers still get the full LoginUserInfo, and
			// they get it even when it is null.
			ret[0] = (lui == null) ? null : lui.ud;
			if (clusters != null){
				ClusterSync sync = new ClusterSync(clusters);
				sync.sendOneway("sync_login", lui);
			}
			break;
		}
		// The peers are told first, waiting up to 10 seconds. A sync failure is only logged so the
		// local logout still happens. The fourth argument, the message, defaults to "" when
		// absent.
		case CMD_LOGOUT:
			if (clusters != null){
				ClusterSync sync = new ClusterSync(clusters);
				try{
					sync.sendAndWait("sync_logout", new Integer(RaldelinUtil.argi(arg, 0)), 10000);
				}catch (Exception ex){
					System.err.println("ClusterSync.sync_logout fault... keep going : "+ex);
				}
			}
			int uih = RaldelinUtil.argi(arg, 0);
			conids.remove(uih);
			
			logoutUserData(RaldelinUtil.argi(arg, 0), (UserData)RaldelinUtil.argv(arg, 1), RaldelinUtil.argi(arg, 2), (RaldelinUtil.argc(arg) < 4) ? "" : (String)RaldelinUtil.argv(arg, 3));
			break;
		case CMD_LOGINCANCEL:loginCancel(RaldelinUtil.argi(arg, 0));break;



		case CMD_GETMYROOM:ret[0] = getMyRoomWithUserData(RaldelinUtil.argi(arg, 0));break;
		case CMD_GETMYROOM_WITHOUTUD:ret[0] = getMyRoomWithoutUserData(RaldelinUtil.argi(arg, 0));break;
		case CMD_WRITEMYROOM:writeMyRoom(RaldelinUtil.argi(arg, 0), (MyRoomData)RaldelinUtil.argv(arg, 1));break;


		case CMD_GETMAIL:ret[0] = getMessages(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_SENDMAIL:ret[0] = new Integer(sendMessage((MailMessage)RaldelinUtil.argv(arg, 0)));break;
		case CMD_SENDGUILDMAIL:ret[0] = new Integer(sendGuildMessage((MailMessage)RaldelinUtil.argv(arg, 0), (GuildInfo)RaldelinUtil.argv(arg, 1)));break;
		case CMD_DELETEMAIL:ret[0] = new Integer(deleteMessages(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1)));break;
		case CMD_OPENPRESENT:ret[0] = openPresent(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_BUYPRESENT:ret[0] = new Integer(buyAndSendPresent(term, (MailMessage)RaldelinUtil.argv(arg, 0)));break;
		case CMD_GETPRESENT:ret[0] = getPresent(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_PRESENTOPENED:presentOpened(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_SOMEPRESENTOPENED:somePresentOpened(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), (int[])RaldelinUtil.argv(arg, 2));break;
		case CMD_SOMEPRESENTSELL:somePresentSell(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), (ArrayList)RaldelinUtil.argv(arg, 2));break;
		
		case CMD_NEWMAIL:ret[0] = newMessages(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;

		case CMD_SOLDSKINBBS:soldSkinBBS(RaldelinUtil.argv(arg, 0), RaldelinUtil.argi(arg, 1), (Boolean)RaldelinUtil.argv(arg, 2));break;
		case CMD_DELETESKINBBS:deleteSkinBBS(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_UPDATESKINBBS:updateSkinBBS(RaldelinUtil.argv(arg, 0));break;

		case CMD_GET_CQUESTVALUE:ret[0] = getCollaboQuestValue(RaldelinUtil.argi(arg, 0));break;
		case CMD_UPDATE_CQUEST:updateCollaboQuest(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), RaldelinUtil.argi(arg, 2)
				, RaldelinUtil.argi(arg, 3), RaldelinUtil.argi(arg, 4) );break;
		case CMD_GET_QUESTRANKING:ret[0] = getQuestRanking(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_CQUESTKEY:ret[0] = getCollaboQuestKey(RaldelinUtil.argi(arg, 0));break;

		case CMD_UPDATE_GACHAPRIZECOUNT:updateGachaPrizeCount(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1) , RaldelinUtil.argi(arg, 2) );break;
		case CMD_GET_GACHAPRIZECOUNT:ret[0] = getGachaPrizeCount(RaldelinUtil.argi(arg, 0));break;
		
		case CMD_UPDATE_FIRST_LOGINTIME:updateFirstLoginTime(RaldelinUtil.argi(arg, 0));break;
		
		case CMD_GET_LOGINTIMEREWARD:ret[0] = getLoginTimeReward(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_GET_LOGINPRESENTREWARD:ret[0] = getLoginPresentReward(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_CALENDARPOINT:ret[0] = getCalendarPoint(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_CALENDARPOINTREWARD:ret[0] = getCalendarPointReward(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_UPDATE_CALENDARFLAG:updateCalendarFlag(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;
		case CMD_GET_CALENDARFLAG:ret[0] = getCalendarAction(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), RaldelinUtil.argi(arg, 2));break;
		
		case CMD_GET_LOGINTIMEREWARDTIMES:ret[0] = getLoginTimeRewardTimes(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));break;

		case CMD_GET_LOGINPRESENT:ret[0] = getLoginPresent(RaldelinUtil.argi(arg, 0));break;
		
		case CMD_GET_CONTINUOUSLOGINDAY:ret[0] = getContinuousLoginday(RaldelinUtil.argi(arg, 0));break;
		case CMD_CHECK_HWID:ret[0] = checkHWID((String)RaldelinUtil.argv(arg, 0), (String)RaldelinUtil.argv(arg, 1));break;


		case CMD_RMCHARGE:ret[0] = chargeRM(RaldelinUtil.argi(arg, 0));break;
		case CMD_RMCHARGE_CHARGE:ret[0] = chargeRMCharge(RaldelinUtil.argi(arg, 0));break;
		case CMD_RMCHARGE_CHECK:ret[0] = checkRMCharge(RaldelinUtil.argi(arg, 0));break;
		

		case CMD_GET_CQUESTKEYLIST:ret[0] = getCollaboQuestKeyList(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_CQUESTENDDAY:ret[0] = getCollaboQuestEndDay(RaldelinUtil.argi(arg, 0));break;
		
		case CMD_GET_CONNECTIP:ret[0] =getConnectAddr(RaldelinUtil.argi(arg, 0));break;
		case CMD_CREATE_CONNECTID:ret[0] =createConnectID(RaldelinUtil.argi(arg, 0));break;
		case CMD_GET_CONNECTID:ret[0] =getConnectID(RaldelinUtil.argi(arg, 0));break;

		case ICMD_GET_ALLSYNC:
			break;
		
		case CMD_ACCOUNT_REGISTRATION:
			ret[0] = accountRegistration(arg);
			break;
		case CMD_ACCOUNT_REGISTRATION_IPCHECK:
			ret[0] = accountRegistrationCheck(arg);
			break;
			
			
		//---------------Shanda---------------
		case CMD_SHANDA_GETFCMLEVEL:
			ret[0] = getFCMLevel(arg);
			break;
		case CMD_SHANDA_BUILDORDERURL:
			ret[0] = buildOrderURL(arg);
			break;
		case CMD_SHANDA_REALNAMECHECK:
			ret[0] = realNameCheck(arg);
			break;
		case CMD_PRELOGIN:
			ret[0] = prelogin((String)RaldelinUtil.argv(arg, 0), (String)RaldelinUtil.argv(arg, 1),(String)RaldelinUtil.argv(arg, 2), (InetSocketAddress)RaldelinUtil.argv(arg, 3), RaldelinUtil.argi(arg, 4));
			break;
		case CMD_GET_LOGINLOCK:ret[0] = syncGetLoginLock(arg);break;
		case CMD_RELEASE_LOGINLOCK:syncReleaseLoginLock(arg);break;
			
		case CMD_VOTE_QUESTIONARY:voteQuestionary(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1), (ArrayList)RaldelinUtil.argv(arg, 2));break;
		}
		return 1;
	}

	/**
	 * Tries the local lock first. If none is set, it asks every peer for up to 4 seconds and
	 * returns the first non-null reply. A null result means the lock is now held by this server.
	 */
	Object syncGetLoginLock(Object arg) throws Exception {
		Object o = getLoginLock(arg);
		if (o != null){
			return o;
		}else if (clusters != null){
			ClusterSync sync = new ClusterSync(clusters);
			sync.sendAndWait("sync_get_loginlock", arg, 4000);
			for (int l=0; l<sync.retlist.size(); l++){
				if ((o = sync.retlist.get(l)) != null){
					return o;
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Always releases the local lock, then tells the peers one-way without waiting for them.
	 */
	void syncReleaseLoginLock(Object arg){
		String uid	= (String)RaldelinUtil.argv(arg, 0);
		String pw	= (String)RaldelinUtil.argv(arg, 1);
		String pwsalt=(String)RaldelinUtil.argv(arg, 2);

		releaseLoginLock(uid, pw,pwsalt);

		if (clusters != null){
			ClusterSync sync = new ClusterSync(clusters);
			sync.sendOneway("sync_release_loginlock", arg);
		}
	}

	/**
	 * Returns the logged-in user's data if already online; this can throw on a password mismatch.
	 * Returns the Long expiry if another login holds the lock. Otherwise it takes the lock for 15
	 * seconds (10000*1+5000 ms) and returns null. "cookie" logins are keyed by the salt instead of
	 * the id.
	 */
	synchronized Object getLoginLock(Object arg) throws Exception {
		String uid		 = (String)RaldelinUtil.argv(arg, 0);
		String pw		 = (String)RaldelinUtil.argv(arg, 1);
		String pwsalt	 = (String)RaldelinUtil.argv(arg, 2);
		String portal_password	= (String)RaldelinUtil.argv(arg, 3);
		
		
		int uidhash = RaldelinUtil.getNameHash(uid);
		LoginUserInfo lui = getLoginUser(uidhash, pw, pwsalt, portal_password);
		if (lui != null) return lui.ud;

		if (uid.equals("cookie")) uid = pwsalt;
		Long l = (Long)loginlock.get(uid);
		if (l != null && l > System.currentTimeMillis()) return l;
		loginlock.put(uid, new Long(System.currentTimeMillis()+10000*1+ 5000));
		return null;
	}

	/**
	 * Same locking as getLoginLock, but without a portal password argument.
	 */
	private synchronized Object _getLoginLock(String uid, String pw, String pwsalt) throws Exception {
		int uidhash = RaldelinUtil.getNameHash(uid);
		LoginUserInfo lui = getLoginUser(uidhash, pw, pwsalt);
		if (lui != null){
			return lui.ud;
		}
		if (uid.equals("cookie")) uid = pwsalt;
		Long l = (Long)loginlock.get(uid);
		if (l != null && l > System.currentTimeMillis()) return l;
		loginlock.put(uid, new Long(System.currentTimeMillis()+10000*1+ 5000));

		return null;
	}

	/**
	 * Uses the same "cookie"-to-salt key mapping as the lock methods, so it removes the entry they
	 * created.
	 */
	synchronized void releaseLoginLock(String uid, String pw,String pwsalt){
		if (uid.equals("cookie")) uid = pwsalt;
		loginlock.remove(uid);
	}

	/**
	 * Data received from a peer is marked as not needing a save, so this server's flush does not
	 * write it again. It then replaces the local login copy, if there is one.
	 */
	synchronized void syncData(Object o){
		if (o instanceof UserData){
			UserData ud = (UserData)o;
			ud.savereq = false;
			putLoginUser(ud);
		}
	}

	public abstract UserData newUserData(UserData ud, int extra) throws Exception;

	/**
	 * Read-through cache: on a miss it loads from disk and caches the result in udcache. A user
	 * missing on disk returns null and is not cached.
	 */
	UserData getUserData(int uidhash) throws Exception{
		UserData ud = getUserDataCache(uidhash);
		if (ud != null) return ud;
		ud = getUserDataFromDisk(uidhash);
		if (ud != null) putUserDataCache(ud);
		return ud;
	}
	
	
	/**
	 * Default hooks returning null, -1 or nothing. Subclasses with real storage override them.
	 */
	public ArrayList getAllUserIDFromDisk() throws Exception{
		return null;
	}
	
	public ArrayList getMergeAllUserIDFromDisk() throws Exception{
		return null;
	}

	public ArrayList getGuildIDFromDisk() throws Exception{
		return null;
	}
	
	public ArrayList getUserSkinID(ArrayList uidhash) throws Exception{
		return null;
	}
	public void updateGuildID(int uidhash, int guildid) throws Exception{
		return;
	}

	public int getGuildID(int uidhash) throws Exception{
		return -1;
	}
	
	public void addFriend(int uidhash, int fruidhash) throws Exception{
		return;
	}
	
	public abstract UserData getUserDataFromDisk(int uidhash) throws Exception;

	/**
	 * Clears condition and partyid before storing. For a logged-in user without flush, the data is
	 * only marked savereq for a later flush. A user who is no longer logged in is forced to a disk
	 * write and synced, and then the write is reported as an exception so the caller learns the
	 * session is gone.
	 */
	public void writeUserData(int uidhash, UserData ud, boolean flush) throws Exception{
		ud.info.condition = 0;
		ud.info.partyid = 0;

		boolean userlogouted = false;
		// The login check and the savereq mark are done under the monitor, so that flush() cannot
		// clear the mark between them.
		synchronized (this){
			if (getLoginUser(uidhash) == null){
				userlogouted = true;
				flush = true;
			}else{
				putLoginUser(ud);
			}
			if (!flush) ud.savereq = true;
		}
		if (flush){
			writeUserDataToDisk(uidhash, ud, flush);
		}
		if (clusters != null){
			ClusterSync sync = new ClusterSync(clusters);
			// Flushed writes wait up to 4 seconds for the peers; buffered writes are sent without
			// waiting.
			if (flush){
				sync.sendAndWait("sync_data", ud, 4000);
			}else{
				sync.sendOneway("sync_data", ud);
			}
		}
		if (userlogouted){
			System.err.println("WARNING .... WRITE LOGOUTED USERDATA  uid:"+ud.userid+" time:"+System.currentTimeMillis());
			throw new AmpedException(66);
		}
	}

	abstract void writeUserDataToDisk(int uidhash, UserData ud, boolean flush) throws Exception;
	
	public void getEditUserDataToDisk(UserData ud)  throws Exception{}
	public void getEditUserItemsToDisk(UserData ud)  throws Exception{}
	public void getEditUserRecordsToDisk(UserData ud)  throws Exception{}
	public void getEditUserQuestToDisk(UserData ud)  throws Exception{}
	public void getEditUserTalkFlagsToDisk(UserData ud)  throws Exception{}
	public void getEditUserInfoToDisk(UserData ud)  throws Exception{}
	
	/**
	 * Default edit hooks that do nothing and report success.
	 */
	public boolean writeEditUserDataToDisk(UserData ud)  throws Exception{return true;}
	public boolean writeEditUserItemsToDisk(UserData ud)  throws Exception{return true;}
	public boolean writeEditUserRecordsToDisk(UserData ud)  throws Exception{return true;}
	public boolean writeEditUserQuestToDisk(UserData ud)  throws Exception{return true;}
	public boolean writeEditUserTalkFlagsToDisk(UserData ud)  throws Exception{return true;}
	public boolean writeEditUserInfoToDisk(UserData ud)  throws Exception{return true;}

	public void deleteUserItem(int useridhash, Present present)  throws Exception{}

	public void deleteAllUserItem(Present present, String starttime, PrintStream out)  throws Exception{}

	public void addUserItem(int useridhash, Present present)  throws Exception{}
	
	public boolean resetUserDataFromDisk(int uidhash) throws Exception{
		return false;
	}

	/**
	 * By default it reports the id unchanged with a FALSE flag, as a two-element array.
	 */
	Object prelogin(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid) throws Exception{
		return new Object[]{uid, Boolean.FALSE};
	}

	protected String getPassWord(String pw, String pwsalt) throws Exception {
		return getPassWord(pw,pwsalt,false);
	}	
	
	/**
	 * The salted hash is MD5 of password, then salt, then "~". The idc flag does not change the
	 * result here.
	 */
	protected String getPassWord(String pw, String pwsalt, boolean idc) throws Exception {
		return RaldelinUtil.getMD5(pw+pwsalt+"~");
	}	
	
	protected String makePassWord(String pw, String dbpw, String pwsalt) throws Exception {
		return pw;
	}	
	
	abstract LoginUserInfo loginUserData(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid, String params) throws Exception;
	void setFiarloginUserData(int uidhash) throws Exception{}

	public int getLoginFlag(int uidhash) throws Exception{
		return -1;
	}
	
	abstract void logoutUserData(int uidhash, UserData ud, int type, String msg) throws Exception;
	abstract void loginCancel(int uidhash) throws Exception;


	/**
	 * Renaming to the current name returns 0 without any write. Otherwise the subclass check
	 * decides: 0 means accepted, and the new name is then stored with a buffered write.
	 */
	Integer checkName(int uidhash, String name) throws Exception {
		UserData ud = getUserData(uidhash);
		if (name.equals(ud.info.name)){
			return new Integer(0);
		}
		Integer i = new Integer(checkName(name, uidhash, ud.info.name));
		if (i.intValue() == 0){
			ud.info.name = name;
			writeUserData(uidhash, ud, false);
		}
		return i;
	}
	abstract int checkName(String name, int uidhash, String curname) throws Exception;

	abstract public String[] getUserNames(int[] uids) throws Exception;
	public void voteQuestionary(int uidhash, int vote, ArrayList text) throws Exception{}
	
	/**
	 * Follows the same flow as checkName, but uses the subclass merge rule to decide.
	 */
	Integer mergeName(int uidhash, String name) throws Exception {
		UserData ud = getUserData(uidhash);
		if (name.equals(ud.info.name)){
			return new Integer(0);
		}
		Integer i = new Integer(mergeName(name, uidhash, ud.info.name));
		if (i.intValue() == 0){
			ud.info.name = name;
			writeUserData(uidhash, ud, false);
		}
		return i;
	}
	abstract int mergeName(String name, int uidhash, String curname) throws Exception;

	
	abstract byte[][] getMessages(int uidhash, int offset) throws Exception;
	abstract boolean newMessages(int uidhash, int offset) throws Exception;
	public abstract int sendMessage(MailMessage msg) throws Exception;

	abstract Object[] getMergeMessages(int uidhash) throws Exception;
	public abstract int mergeMessage(Object[] data) throws Exception;


	abstract int deleteMessages(int uidhash, int msgid) throws Exception;
	abstract int buyAndSendPresent(Terminal term, MailMessage msg) throws Exception;
	abstract Object openPresent(int uidhash, int msgid) throws Exception;
	abstract Object getPresent(int uidhash, int presentid) throws Exception;
	abstract void presentOpened(int uidhash, int presentid) throws Exception;
	abstract void somePresentOpened(int uidhash, int topresentid, int[] mindex) throws Exception;

	abstract void somePresentSell(int uidhash, int topresentid, ArrayList plist) throws Exception;


	public abstract int sendGuildMessage(MailMessage msg, GuildInfo guild) throws Exception;

	abstract Object getSkinBBS() throws Exception;
	abstract Object writeSkinBBS(SkinBBSData skin) throws Exception;
	abstract void updateSkinBBS(Object data) throws Exception;
	abstract void deleteSkinBBS(int useridhash, int skinid) throws Exception;
	abstract boolean checkbuySkinBBS(int useridhash, int skinid) throws Exception;
	abstract void soldSkinBBS(Object skin, int reportuidhash, boolean buybyreport) throws Exception;
	abstract boolean isSkinBBSMaxRegister(int uidhash) throws Exception;
	
	public void updateFirstLoginTime(int uidhash)throws  Exception{}


	/**
	 * Cached entries come first in the result, followed by whatever the disk lookup returns for
	 * the misses. For example, with ids [a, b, c] and only b cached, the result starts with b. Ids
	 * found nowhere are dropped, and a disk failure is printed and returns only the cached part,
	 * so the output can be shorter than the input.
	 */
	UserInfo[] getUserInfoList(int[] uid){
		ArrayList a = new ArrayList(uid.length);
		int[] miss = new int[uid.length];
		int missnum = 0;
		UserInfo ui;
		synchronized (this){
			for (int l=0; l<uid.length; l++){
				ui = getUserInfoCache(uid[l]);
				// miss is sized for the worst case, and missnum says how many slots are used.
				if (ui == null ) miss[missnum++] = uid[l];
				else a.add(ui);
			}
		}
		if (missnum == 0) return (UserInfo[])a.toArray(new UserInfo[a.size()]);

		try{
			UserInfo[] dbui = getUserInfoListFromDisk(miss, missnum);
			synchronized (this){
				for (int l=0; l<dbui.length; l++){
					if (dbui[l] != null){
						a.add(dbui[l]);
						putUserInfoCache(dbui[l]);
					}
				}
			}
		}catch (Exception e){e.printStackTrace();}
		return (UserInfo[])a.toArray(new UserInfo[a.size()]);
	}

	abstract UserInfo[] getUserInfoListFromDisk(int[] uids, int num) throws Exception;
	
	UserRecords getUserRecords(int uid) throws Exception{
		UserData ud = getUserData(uid);
		return (ud != null) ? ud.rec : null;
	}
	

	/**
	 * A missing room is replaced by an empty one owned by this user instead of failing. The user
	 * data is attached as loaded and may be null.
	 */
	MyRoomData.WithUserData getMyRoomWithUserData(int uidhash) throws Exception{
		MyRoomData mrd = getMyRoomDataFromDisk(uidhash);
		UserData ud = getUserData(uidhash);

		MyRoomData.WithUserData d = new MyRoomData.WithUserData();
		if (mrd == null){
			System.out.println("Read MyRoomData failed.... recretate : "+uidhash);
			mrd = new MyRoomData();
			mrd.owneruid = uidhash;
		}
		d.myroomdata = mrd;
		d.userdata = ud;
		return d;
	}

	MyRoomData getMyRoomWithoutUserData(int uidhash) throws Exception{
		MyRoomData mrd = getMyRoomDataFromDisk(uidhash);
		if (mrd == null){
			System.out.println("Read MyRoomData failed.... recretate : "+uidhash);
			mrd = new MyRoomData();
			mrd.owneruid = uidhash;
		}
		return mrd;
	}

	abstract MyRoomData getMyRoomDataFromDisk(int uidhash) throws Exception;
	abstract void writeMyRoom(int uidhash, MyRoomData mrd) throws Exception;
	abstract int[] useRM(Terminal term, int uidhash, int itemid, Object[] params) throws Exception;
	abstract RMChargeInfo chargeRM(int uidhash) throws Exception;
	abstract Boolean checkRMCharge(int uidhash) throws Exception;
	abstract RMChargeInfo chargeRMCharge(int uidhash) throws Exception;
	abstract int getRM(Object arg) throws Exception;

	void setRestrict(int uidhash, int r) throws Exception{}
	public void addRestrict(int uidhash, int r) throws Exception{}
	public void liftRestrict(int uidhash, int r) throws Exception{}

	public void setFirstlogin(int uidhash, boolean b) throws Exception{}
	public boolean getGachaFlag(int uidhash) throws Exception{return false;}
	public void setGachaFlag(int uidhash, boolean b) throws Exception{}
	public ArrayList getQueryRanking(int vote, int[] condition) throws Exception{return null;}
	public void deleteQueryRanking(int vote) throws Exception{}


	/**
	 * Serial codes are unsupported by default, and both calls throw.
	 */
	Object checkSerialCode(int uidhash, String serialcode) throws Exception {throw new Exception();}
	Object useSerialCode(int uidhash, String serialcode, int chartype) throws Exception {throw new Exception();}

	
	
	UserItems getUserItems(int uid) throws Exception{
		UserData ud = getUserData(uid);
		return (ud != null) ? ud.items : null;
	}

	/**
	 * The result keeps the input positions, with null for unknown users. The monitor is held
	 * across any disk reads. An exception prints and returns the array filled so far, with later
	 * slots left null.
	 */
	UserDuelData[] getUserDuelDataList(int[] uid){
		UserDuelData[] list = new UserDuelData[uid.length];
		try{
			synchronized (this){
				for (int l=0; l<uid.length; l++){
					UserData ud = getUserData(uid[l]);
					if (ud == null){
						list[l] = null;
					}else{
						list[l] = ud.duel;
					}
				}
				return list;
			}
		}catch (Exception ex){ex.printStackTrace();}
		return list;
	}

	/**
	 * Uses the same position-preserving fill and the same exception handling as
	 * getUserDuelDataList, but returns records.
	 */
	UserRecords[] getUserRecList(int[] uid){
		UserRecords[] list = new UserRecords[uid.length];
		try{
			synchronized (this){
				for (int l=0; l<uid.length; l++){
					UserData ud = getUserData(uid[l]);
					if (ud == null){
						list[l] = null;
					}else{
						list[l] = ud.rec;
					}
				}
				return list;
			}
		}catch (Exception ex){ex.printStackTrace();}
		return list;
	}

	int[] getSpecialRanks(int[] uid) throws Exception{
		return new int[0];
	}


	void updateCollaboQuest(int useridhash, int questKey, int questID, int num, int addnum) throws Exception{}
	Object getCollaboQuestValue(int questKey) throws Exception{return null;}
	Object getQuestRanking(int questKey) throws Exception{return null;}
	Object getCollaboQuestKey(int questID) throws Exception{return null;}

	Object getCollaboQuestEndDay(int questkey) throws Exception{return null;}
	int[] getCollaboQuestKeyList(int questID) throws Exception{return null;}

	void updateGachaPrizeCount(int machineid, int rank, int num) throws Exception{}
	int[] getGachaPrizeCount(int machineid) throws Exception{return null;}
	public void clearGachaPrizeCount() throws Exception{}

	public UserItems.TerminableItem[] getLoginTimeReward(int uidhash, int nowloginsec) throws Exception{return null;}
	public int[] getLoginTimeRewardTimes(int uidhash, int sec) throws Exception{return null;}
	public Calendar getLoginPresent(int uidhash) throws Exception{return null;}
	public int getLoginPresentReward(int uidhash) throws Exception{return -1;}
	public void  updateCalendarFlag(int uidhash, int infoindex) throws Exception{return;}
	public int getCalendarPoint(int uidhash) throws Exception{return 0;}
	public boolean getCalendarPointReward(int uidhash, int infoindex) throws Exception{return false;}
	public int[] getCalendarAction(int uidhash, int year, int month) throws Exception{return null;}
	/**
	 * The default consecutive-login count is 1 rather than 0.
	 */
	public int getContinuousLoginday(int uidhash) throws Exception{return 1;}
	

	public String getConnectAddr(int uidhash) throws Exception{return null;}
	/**
	 * The id is drawn from 0 to Integer.MAX_VALUE - 2 and replaces any earlier id for the user, so
	 * only the latest one is returned by getConnectID.
	 */
	public int createConnectID(int uidhash) throws Exception{
		int cid = connectIdRandom.nextInt(Integer.MAX_VALUE - 1);
		conids.put(uidhash, cid);
		return cid;
	}

	/**
	 * Returns -1 when no connect id exists, for example after CMD_LOGOUT removed it.
	 */
	public int getConnectID(int uidhash) throws Exception{
		int cid = -1;
		if(conids.get(uidhash) != null){
			cid = (Integer)conids.get(uidhash);
		}
		return cid;
	}
	
	/**
	 * Writes logged-in users marked savereq. The key list is taken under the lock, but each disk
	 * write runs outside it, so logins are not blocked. num caps the number of successful writes,
	 * and a negative num means no cap. With num 2, the loop stops after the second successful
	 * write, and any failed writes do not count toward the cap.
	 */
	public void flush(int num){
		int[] lid;
		synchronized (this) {
			lid = new int[logincache.size()];
			logincache.keys(lid);
		}
		int c = 0;
		for (int l=0; l<lid.length; l++){
			UserData ud;
			synchronized (this) {
				LoginUserInfo lui = (LoginUserInfo)logincache.get(lid[l]);
				// The user may have logged out since the key snapshot, so a missing entry is
				// skipped.
				if (lui == null) continue;
				ud = lui.ud;
				if (ud == null) continue;
				if (!ud.savereq) continue;
				// The mark is cleared before the write, so a concurrent writeUserData that sets it
				// again will cause another save later.
				ud.savereq = false;
			}
			try{
				writeUserDataToDisk(lid[l], ud, true);
				c++;
			}catch (Exception ex){
				System.err.println("UserDatabase.flush() failed uid:"+ud.userid+" "+ex);
				synchronized (this) {
					// The mark is restored on failure so that the next flush retries this user.
					ud.savereq = true;
				}
			}
			if (num < 0 || c < num) continue;
			break;
		}
		if (c > 0) System.err.println("UserDatabase.flush() completed "+c);
	}

	/**
	 * Shutting down writes every pending user with no cap.
	 */
	public void finish(){
		flush(-1);
	}

	/**
	 * Logs out every user whose login came through the given csid. The matching users are
	 * collected under the lock and logged out after it is released, because each logout may wait
	 * on the peers. Each failure is logged and subtracted from the success count, and the loop
	 * continues.
	 */
	public void logoutUsers(int csid){
		ArrayList a = new ArrayList();
		synchronized (this){
			Inttable.Iterator i = logincache.iterator();
			while (i.next()){
				LoginUserInfo lui = (LoginUserInfo)i.value();
				if (lui.csid == csid){
					a.add(lui);
				}
			}
		}
		if (a.size() == 0){
			System.out.println("logoutUsers csid:"+csid+" empty.");
			return;
		}

		System.out.println("logoutUsers csid:"+csid+"  num:"+a.size());
		int oknum = a.size();
		for (int l=0; l<a.size(); l++){
			LoginUserInfo lui = (LoginUserInfo)a.get(l);
			if (clusters != null){
				ClusterSync sync = new ClusterSync(clusters);
				try{
					sync.sendAndWait("sync_logout", new Integer(lui.ud.info.useridhash), 10000);
				}catch (Exception ex){
					System.err.println("ClusterSync.sync_logout fault(at logoutUsers())... keep going : "+ex);
				}
			}
			try{
				logoutUserData(lui.ud.info.useridhash, lui.ud, 0, "");
			}catch (Exception ex){
				ex.printStackTrace();
				System.err.println("  logoutUser failed... uid:"+lui.ud.userid);
				oknum --;
			}
		}
		System.out.println("done : succedded "+oknum+" / "+a.size());
	}	
	
	/**
	 * By default it echoes the id and password back as a two-element array. The default check
	 * always accepts.
	 */
	public Object accountRegistration(Object arg) throws Exception{
		String userid	= (String)RaldelinUtil.argv(arg, 0);
		String password	= (String)RaldelinUtil.argv(arg, 1);
		
		return new Object[]{userid, password};
	}
	
	public boolean accountRegistrationCheck(Object arg) throws Exception{
		return true;
	}

	/**
	 * Builds initial data and rejects a non-empty name that the subclass name check does not
	 * accept (a non-zero result); the current name is passed as null. The data is then created
	 * with extra -1.
	 */
	public void newUser(String uid, String pw, int sex, String params) throws Exception{
		UserData ud = UserData.getInitial(uid, pw, sex, params);
		if (ud.info.name.length() > 0){
			int nuid = checkName(ud.info.name, ud.info.useridhash, null);
			if (nuid != 0){
				throw new Exception("duplicate name : "+ud.info.name);
			}
		}
		newUserData(ud, -1);
	}

	/**
	 * Maintenance operations that throw "not supported" unless a subclass overrides them;
	 * searchUser instead returns an empty array.
	 */
	public UserData getInitUserdata(String userid) throws Exception{
		throw new Exception("not supported..."+getClass());
	}

	public void writeInitUserdata(UserData data) throws Exception{
		throw new Exception("not supported..."+getClass());
	}

	public void changePassword(String uid, String pw) throws Exception{throw new Exception("not supported..."+getClass());}
	public AdminMasterProcess.UserDataPlus[] searchUser(String cond, int max) throws Exception{return new AdminMasterProcess.UserDataPlus[0];}

	public void setLoginMail(String time, String msg, String presents) throws Exception{throw new Exception("not supported..."+getClass());}
	public String[] getLoginMailList(int num) throws Exception{throw new Exception("not supported..."+getClass());}
	public void setAdminFlag(String uid, String flag) throws Exception{throw new Exception("not supported..."+getClass());}
	public Object[] getHWID(String uid) throws Exception{throw new Exception("not supported..."+getClass());}
	public void lockHW(String[] hwid, int locked) throws Exception{throw new Exception("not supported..."+getClass());}
	/**
	 * The three-argument form uses type 0.
	 */
	public void generateSerialCode(int num, String expire, String presents) throws Exception{
		generateSerialCode(0, num, expire, presents);
	}
	public void generateSerialCode(int type, int num, String expire, String presents) throws Exception{throw new Exception("not supported..."+getClass());}
	/**
	 * Builds 12 characters from one random long. Each step maps the low 8 bits modulo 36 to 0-9 or
	 * A-Z, then divides by 36. For example, low bits 36 give i 0, which is '0'; this is skipped to
	 * '1' and then to '2'. An i of 24 gives 'O', which is advanced to 'P'.
	 */
	String _generateSerialCode(Random r, String presents){
		long x = r.nextLong();
		StringBuffer sb = new StringBuffer(12);
		for (int l=0; l<12; l++){
			// Masking with 0xFF keeps the value in 0 to 255 even when x is negative, so i stays in
			// 0 to 35.
			int i = (int)(x&0xFFL)%36;
			char c = (char)(((i < 10) ? '0'+i : 'A'+i-10));
			// skip characters that are easily confused (0/O, 1/I)
			while (c == '0' || c == 'O' || c == '1' || c == 'I'){
				i = (i + 1) % 36;
				c = (char)(((i < 10) ? '0'+i : 'A'+i-10));
			}
			sb.append(c);
			x = x /36L;
		}
		return sb.toString();
	}

	public void chargeRM(String uid, String info, int pay, int rm, int vippt, int viplv) throws Exception{
		throw new Exception("not supported..."+getClass());
	}

	public void checkMoney(String uid) throws Exception{throw new Exception("not supported..."+getClass());}

	public int[][] searchSkinRoyaltyUser() throws Exception{throw new Exception("not supported..."+getClass());}
	public void setSkinRoyaltyPaid(int userid) throws Exception{throw new Exception("not supported..."+getClass());}
	public void deleteSkinBBSSkins(int minute) throws Exception{throw new Exception("not supported..."+getClass());}


	/**
	 * By default every hardware id check returns 0.
	 */
	public int checkHWID(String uid, String hwid) throws Exception{
		return 0;
	}

	///////////////////////////////////////////////
	//SHANDA

	public String buildOrderURL(Object arg) throws Exception{
		// The hooks for commands 10001 to 10004 return null by default.
		return null;
	}

	public Object getFCMLevel(Object arg) throws Exception{
		return null;
	}

	public Object realNameCheck(Object arg) throws Exception{
		return null;
	}

	/**
	 * Operations for merging servers and for IP netmask data, which every subclass must implement.
	 */
	public abstract boolean isMergeConnection();
	public abstract void releaseMergeConnection();
	public abstract void mergeTable(int servno, int[] oldd, int num, MyRoomData d, Object[] merges) throws Exception;
	public abstract int[] getMergeRankData(int servno) throws Exception;
	public abstract Object[] getMergeUserData(int servno) throws Exception;
	public abstract void mergeSkin(int servno, ArrayList u, ArrayList s) throws Exception;
	abstract MyRoomData getMyRoomMergeDataFromDisk(int uidhash) throws Exception;
	public int getMergeCalendarPoint(int useridhash) throws Exception{
		return 0;
	}

	public abstract IPNetmaskData[] getIPNetmask() throws Exception;
	public abstract void setIPNetmask(String ip, int netmask, int pt) throws Exception;
}
