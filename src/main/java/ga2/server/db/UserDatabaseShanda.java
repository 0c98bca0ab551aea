/*
 * Extends the MySQL user database so that login, logout, real-name checks and item purchases go
 * through native methods from the jni_sdoa library. prelogin trades a client session token for a
 * user info array by calling getSDOAUserInfo, then records it in two maps: uid hash to token, and
 * token to info. loginUserData uses that info to pick the real uid and to create an avatar row on
 * first login. Logout and cancel clear both maps and report the user offline. useRM registers a
 * pending OrderInfo, sends an order URL to the client and blocks until the static handleOrder sets
 * its status; handleOrder and handleFCM reach the instance through dbobj.
 */
package ga2.server.db;

import ga2.data.PlayTimeLimit;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.UseRMItemInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

////////////////////////////////////////////////////////////////////////////
/**
 * ユーザデータベースクラス(MySQL)(上達仕様)
 */
////////////////////////////////////////////////////////////////////////////
public class UserDatabaseShanda extends UserDatabaseMySQL
{
	static{
		// The library loads when the class is loaded. On failure the code prints the system
		// properties and exits the JVM with status 1, so no instance ever exists without the
		// native methods.
		try{
			System.out.println("UserDatabaseShanda JNI loading...");
			System.loadLibrary("jni_sdoa");
			System.out.println("UserDatabaseShanda JNI loading...completed");
		}catch(UnsatisfiedLinkError error){
			error.printStackTrace();
			System.out.println("UserDatabaseShanda JNI loading...error");
			System.err.println(String.valueOf(System.getProperties()));
			System.exit(1);
		}
	}
	/**
	 * The flag is set before anything is opened, so any later initSDOA call on this instance
	 * returns at once.
	 */
	boolean sdoainitiarized = false;
	public void initSDOA()
	{
		if(sdoainitiarized) return;
		sdoainitiarized = true;

		///////////////////////////
		if(usesnda)
		{
			// The order handle is opened only under usesnda; finish closes it under the same flag.
			openOrderHandle();
		}
		System.out.println("UserDatabaseShanda fcm open...");
		if(usefcm)
		{
			fcmOpen();
		}
		System.out.println("UserDatabaseShanda fcm open...completed");
	}
	///////////////////////////
	static final String SQL_CHECKFIRST    = "SELECT userid from avatars where useridhash=? limit 1";
	/**
	 * Passed together with SQL_CHECKFIRST to getPreparedStatement as that statement's id.
	 */
	static final int SQL_CHECKFIRST_ID   = 2101;
	/**
	 * Maps a session token (the passwd given to prelogin) to the six-slot info array. Slot 1 holds
	 * the service uid, slot 3 is read by realNameCheck as the ptId, and slot 5 is compared with
	 * "Y" for applingAdult.
	 */
	Hashtable sessionuidmap = new Hashtable();
	///////////////
	static boolean usesnda = true;
	/**
	 * Both flags gate every native branch in this class; when usesnda is false, prelogin defers to
	 * the parent.
	 */
	static boolean usefcm = true;
	///////////////
	volatile static UserDatabaseShanda dbobj = null;
	////////////////////////////////////////////////////////////////////////////
	/**
	 * コンストラクタ
	 */
	////////////////////////////////////////////////////////////////////////////
	public UserDatabaseShanda(ServerSetting serverSetting, DatabaseSetting dbSetting, ThreadPool pool, boolean procdel)throws Exception
	{
		super(serverSetting, dbSetting, pool, procdel);
		dbobj = this;
	}
	
	/**
	 * The reverse of sessionuidmap: uid hash to session token, always accessed inside a block
	 * synchronized on this map.
	 */
	Inttable uidsessionmap = new Inttable();

	/**
	 * Holds the FCMState written by handleFCM, keyed by uid hash.
	 */
	Inttable fcmmap = new Inttable();
	/**
	 * Holds the host address saved by realNameCheck, which is later passed to fcmOffline.
	 */
	Inttable ipmap = new Inttable();
	/**
	 * Holds the OrderInfo that useRM is waiting on, keyed by uid hash.
	 */
	Inttable orderings = new Inttable();
	///////////////////////////
	final Object loginlock = new Object();
	/**
	 * Counts getSDOAUserInfo calls in progress and is guarded by loginlock.
	 */
	int loginprocnum = 0;

	////////////////////////////////////////////////////////////////////////////
	/**
	 * プリログイン
	 */
	////////////////////////////////////////////////////////////////////////////
	Object prelogin(final String uid,final String passwd,final String passwdsalt,final InetSocketAddress socketIP,final int clientID) throws Exception
	{
		if(!usesnda)
			return super.prelogin(uid, passwd, passwdsalt, socketIP, clientID);
		
		{
			///////////////////////////
			String smap;
			//上達ログイン
			synchronized(uidsessionmap){
				int uidhash = RaldelinUtil.getNameHash(uid);
				smap = (String)uidsessionmap.get(uidhash);
			}
			// A stale token with no logged-in user is only logged here; it is replaced further
			// down once the service returns the uid.
			if( smap!=null )
			{
				int uidhash = RaldelinUtil.getNameHash(uid);
				LoginUserInfo lui = getLoginUser(uidhash);
				if(lui!=null) throw new AmpedException(49,"user already logined uid:"+uid);

				System.out.println("NOTICE : conflict uidsessionmap... uid:"+uid);
			}
			if(getLoginUser(RaldelinUtil.getNameHash(uid))!=null)
			{
				throw new AmpedException(49,"user already logined uid:"+uid+" session:--- ?");
			}

			///////////////////////////
			String[] info = new String[6];
			info[0] = passwd;
			int ret;
			synchronized(loginlock){
				while(loginprocnum>=16){
					loginlock.wait();//同時に16件しか処理してはいけない
				}
				loginprocnum++;
				ret = getSDOAUserInfo(passwd,socketIP.getAddress().getHostAddress(),info);
				loginprocnum--;
				loginlock.notify();
			}
			// Any non-zero result from the service is rejected with code 48.
			if(ret!=0) throw new AmpedException(48,"getSDOAUserInfo ret:"+ret);

			///
			if(info[1]==null) throw new AmpedException(48,"getSDOAUserInfo no uid");
			// The check is repeated with the uid the service returned, because it can differ from
			// the uid the client sent.
			int uidhash = RaldelinUtil.getNameHash(info[1]);
			if(getLoginUser(uidhash)!=null)
			{
				throw new AmpedException(49,"user already logined uid:"+info[1]);
			}
			String oldsession;
			synchronized(uidsessionmap){
				oldsession = (String)uidsessionmap.remove(uidhash);
			}
			// The older token's info is dropped before the new one is stored, so sessionuidmap
			// keeps only the latest token for each uid.
			if(oldsession!=null){
				sessionuidmap.remove(oldsession);
			}
			sessionuidmap.put(passwd, info);
			synchronized(uidsessionmap){
				uidsessionmap.put(uidhash, passwd);
			}
			// Returns the service uid, not the uid the client sent.
			return new Object[]{info[1], false};
			///////////////////////////
		}
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * ユーザデータを取得(ログイン)(ユーザDBを使わない設計の場合はオーバーライドして適宜処理を書き換える)
	 */
	////////////////////////////////////////////////////////////////////////////
	LoginUserInfo loginUserData(String uid,String passwd,String passwdsalt,InetSocketAddress socketIP,int clientID,String sessionkey) throws Exception
	{
		String[] s = null;
		if(usesnda){
			///////////////////////////
			s = (String[])sessionuidmap.get(passwd);
			if(s==null){
				throw new AmpedException(48);
			}
			uid = s[1];
			// From here the parent receives the service uid and an empty password instead of the
			// token.
			passwd = "";
		}
	
		{
			JDBCConnector.ConnectionWrapper c = null;
			try{
				//////////////////////////////////////////////
				int uidhash = RaldelinUtil.getNameHash(uid);
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c.getPreparedStatement(SQL_CHECKFIRST, SQL_CHECKFIRST_ID);
				p.setInt(1, uidhash);
				ResultSet rs = c.executeQuery(p);
				// No avatar row matches this uid hash, so newUser creates one before the parent
				// login reads it.
				if(!rs.next()){
					System.out.println("First login... uid:"+uid);
					newUser(uid, "", 0, "");
				}
				rs.close();
			}catch(Exception ex)
			{
				throw ex;
			}finally{
				// The connection is released on success and on failure alike.
				if(c!=null) c.release();
			}
		}

		//////////////////////////////////////////////
		try{
			LoginUserInfo lui = super.loginUserData(uid, passwd, passwdsalt, socketIP, clientID, sessionkey);
			// applingAdult is true only when slot 5 is exactly "Y".
			lui.ud.applingAdult = "Y".equals(s[5]);
			return lui;
		}catch(Exception ex)
		{
			throw ex;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * ログアウトデータを設定(ログアウト)(ユーザDBを使わない設計の場合はオーバーライドして適宜処理を書き換える)
	 */
	////////////////////////////////////////////////////////////////////////////
	void logoutUserData(int uidhash,UserData ud, int periodlevel, String passwdsalt) throws Exception
	{
		if(usesnda){
			String sid;
			synchronized(uidsessionmap){
				sid = (String)uidsessionmap.remove(uidhash);
			}
			if(sid!=null)
			{
				///////////////////////////
				//上達ログアウト
				sessionuidmap.remove(sid);
				///////////////////////////
			}
		}
		if(usefcm){
			// This needs getLoginUser to still find the user, which is why the step runs before
			// super.logoutUserData.
			LoginUserInfo lui = getLoginUser(uidhash);
			if(lui!=null){
				String addr;
				synchronized(ipmap){
					addr = (String)ipmap.remove(uidhash);
				}
				// The userid is passed as both ptId and uid. The address falls back to "a" when
				// realNameCheck never stored one.
				fcmOffline(lui.ud.userid, lui.ud.userid, addr!=null?addr:"a");
				///////////////////////////
				synchronized(fcmmap){
					fcmmap.remove(uidhash);
				}
			}
		}
		super.logoutUserData(uidhash, ud, periodlevel, passwdsalt);
	}
	////////////////////////////////////////////////////////////////////////////
	/**
	 * ログインキャンセル
	 */
	////////////////////////////////////////////////////////////////////////////
	void loginCancel(int uidhash) throws Exception
	{
		// Follows the same cleanup as logoutUserData before the parent cancel.
		if(usesnda){
			String sid;
			synchronized(uidsessionmap){
				sid = (String)uidsessionmap.remove(uidhash);
			}
			if(sid!=null)
			{
				///////////////////////////
				//上達ログアウト
				sessionuidmap.remove(sid);
				///////////////////////////
			}
		}
		if(usefcm){
			LoginUserInfo lui = getLoginUser(uidhash);
			if(lui!=null){
				String addr;
				synchronized(ipmap){
					addr = (String)ipmap.remove(uidhash);
				}
				fcmOffline(lui.ud.userid, lui.ud.userid, addr!=null?addr:"a");
				///////////////////////////
				synchronized(fcmmap){
					fcmmap.remove(uidhash);
				}
			}
		}
		super.loginCancel(uidhash);
	}
	
	///////////////
	public String buildOrderURL(Object se) throws Exception
	{
		// Argument 0 of se is the uid hash and argument 1 is the item id.
		int uidhash  = RaldelinUtil.argi(se,0);
		int itemid   = RaldelinUtil.argi(se,1);
	
		// The amount and item count are fixed, so the items string takes the form "itemid,1,1000";
		// with item id 7 it is "7,1,1000".
		int amount   = 1000;
		int itemnum  = 1000;
		LoginUserInfo lui = getLoginUser(uidhash);
		if(lui==null)throw new AmpedException(66);

		String sessionid = null, orderurl;
		synchronized(uidsessionmap){
			sessionid = (String)uidsessionmap.get(uidhash);
		}
		/////////////////////////
		orderurl = buildOrderString(lui.ud.userid,"0",amount,3,1,(itemid+","+1+","+itemnum),"0");
		StringBuffer sb = new StringBuffer(orderurl);
		return sb.toString();
	}

	public Object getFCMLevel(Object se) throws Exception
	{
		int uidhash  = RaldelinUtil.argi(se,0);
		LoginUserInfo lui = getLoginUser(uidhash);
		if(lui==null)throw new AmpedException(66);

		// The level reads 0 when handleFCM has stored no state for this user.
		synchronized(fcmmap){
			FCMState s = (FCMState)fcmmap.get(uidhash);
			return s==null ? 0 : s.getLevel();
		}
	}


	////////////////////////////////////////////////////////////////////////////
	/**
	 * クローズ処理
	 */
	////////////////////////////////////////////////////////////////////////////
	public void finish()
	{
		// Data is flushed before the native handles are closed.
		flush(-1);
		///////////////////////////
		//上達クローズ
		if(usesnda) closeOrderHandle();
		if(usefcm) fcmClose();
		///////////////////////////
	}

	public Object realNameCheck(Object se) throws Exception
	{
		int uidhash  = RaldelinUtil.argi(se,0);
		
		LoginUserInfo lui = getLoginUser(uidhash);
		if(lui==null)throw new AmpedException(66);

		String uid = lui.ud.userid;
		String[] s = null;
		if(usesnda){
			String sid;
			synchronized(uidsessionmap){
				sid = (String)uidsessionmap.get(uidhash);
			}
			if(sid!=null){
				s = (String[])sessionuidmap.get(sid);
			}
		}
		
		// Two key ids are requested and the output arrays have four slots; the loop below reads
		// only outnum entries.
		int[] keyid = new int[]{13001, 13002};
		int[] id = new int[4];
		String[] values = new String[4];
		int outnum = getAuthBusinessUserInfo(0,uid,keyid,id,values);
System.out.println("DEBUG : realNameCheck uid:"+uid+" num:"+outnum);
		// Returns null when the service reports no values.
		if(outnum==0)return null;
		
		boolean needsfull = false;
		for(int i=0;i<outnum;i++)
		{
System.out.println("DEBUG KeyValue["+i+"] "+id[i]+" "+values[i]);
			switch(id[i])
			{
			case 13001:
				// any value other than "0" for key 13001 skips the fcm registration
				needsfull |= !"0".equals(values[i]);
				break;
			default:
				break;
			}
		}
		
		// fcmOnline is called only when no 13001 value differs from "0", usefcm is on and the
		// session info was found. Slot 3 is used as the ptId when present, otherwise the uid is
		// used.
		if(!needsfull && usefcm && s != null)
		{
			if(s[3] != null)
			{
				int ret = fcmOnline(s[3], uid, lui.addr.getAddress().getHostAddress());
System.out.println("fcmOnline ptid:"+s[3]+" ret:"+ret);
			}else{
				int ret = fcmOnline(uid, uid, lui.addr.getAddress().getHostAddress());
System.out.println("fcmOnline uid:"+uid+" ret:"+ret);
			}
			synchronized(ipmap){
				// The address is saved so that logout and cancel can pass it to fcmOffline.
				ipmap.put(RaldelinUtil.getNameHash(uid), lui.addr.getAddress().getHostAddress());
			}
		}

		// Returns the parallel id and value arrays; slots at or past outnum keep 0 or null.
		return new Object[]{id, values};
	}

	

	///////////////////////////
	//上達ログイン
	public static native int getSDOAUserInfo(String session,String ip,String[] info);
	public static native int fcmOpen();
	public static native void fcmClose();
	public static native int fcmOnline(String ptId,String uid,String ip);
	public static native void fcmOffline(String ptId,String uid,String ip);
	public static native void fcmQuery(String ptId,String uid,String ip);
	/**
	 * Creates or updates this uid's FCMState under the fcmmap lock, the same lock getFCMLevel
	 * reads under.
	 */
	public static void handleFCM(String uid,int iState,int iOnlineMinutes,int iOfflineMinutes){
		int uidhash = RaldelinUtil.getNameHash(uid);
		synchronized(dbobj.fcmmap)
		{
			System.out.println("handleFCM uid:"+uid+","+uidhash+", iState:"+iState+", iOnlineMinutes"+iOnlineMinutes+", iOfflineMinutes"+iOfflineMinutes);
			FCMState state = (FCMState)dbobj.fcmmap.get(uidhash);
			if(state==null){
				state = new FCMState();
				dbobj.fcmmap.put(uidhash, state);
			}
			state.iState = iState;
			state.iOnlineMinutes = iOnlineMinutes;
			state.iOfflineMinutes = iOfflineMinutes;
		}
	}

	//上達
	public static native int getAuthBusinessUserInfo(int searchType,String searchKey,int[] keyIds,int[] keyIdResults,String[] keyValues);
	public static native synchronized void openOrderHandle();
	public static native synchronized String buildOrderString(String uid,String sessionId,int amount,int currency,int itemnum,String items,String extdata);
	public static native synchronized void closeOrderHandle();

	static int[] goods_pay = new int[]{1000,2000,5000,10000};
	static int[] goods_rm  = new int[]{1000,2000,5500,12000};
	
	static class GoodsInfo
	{
		int type;
		int num;
		String attr;
	}
	
	/**
	 * Splits on ',' or '#' and reads three tokens per good: type, num and attr. For example
	 * "5,2,x#7,1,y" gives two entries. A token count that is not a multiple of three throws
	 * NoSuchElementException, and a non-numeric type or num throws NumberFormatException.
	 */
	static GoodsInfo[] parseGoodsInfo(String goodsinfo)
	{
		StringTokenizer st = new StringTokenizer(goodsinfo, ",#");
		ArrayList goods = new ArrayList();
		while(st.hasMoreTokens())
		{
			GoodsInfo gi = new GoodsInfo();
			gi.type = Integer.parseInt(st.nextToken());
			gi.num = Integer.parseInt(st.nextToken());
			gi.attr = st.nextToken();
			goods.add(gi);
		}
		return (GoodsInfo[])goods.toArray(new GoodsInfo[goods.size()]);
	}
	
	/**
	 * status is 0 while waiting, 1 on success and -1 on failure; the object's own monitor carries
	 * wait and notify.
	 */
	static class OrderInfo
	{
		Object list;
		String url;
		int status;
		OrderInfo(Object[] l, String u)
		{
			list = l;
			url = u;
			status = 0;
		}
	}
	/**
	 * Finds the waiting order by uid hash and returns -1 if there is none. A null goodsinfo sets
	 * status -1; any other value sets 1 and is only logged.
	 */
	public static int handleOrder(String uid,String info,String goodsinfo)
	{
		try{
			OrderInfo oi;
			synchronized(dbobj.orderings){
				oi = (OrderInfo)dbobj.orderings.get(RaldelinUtil.getNameHash(uid));
			}
			if(oi==null)
			{
				System.out.println("QuanQuan no waiting OrderInfo. uid:"+uid);
				return -1;
			}
			
			if(goodsinfo==null)
			{
				System.out.println("QuanQuan itemCharge failed. uid:"+uid+" info:"+info);
				synchronized(oi){
					oi.status=-1;
					oi.notify();
					return -1; 
				}
			}

			System.out.println("QuanQuan handleOrder uid:"+uid+" info:"+info+" goods:"+goodsinfo);

			synchronized(oi){
				oi.status=1;
				oi.notify();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	  
	static class FCMState
	{
		int iState;
		int iOnlineMinutes;
		int iOfflineMinutes;
		int getLevel()
		{
			// A non-zero level needs iState 104. The online minutes are turned into seconds, so 90
			// minutes looks up 5400.
			if(iState != 104)
				return 0;
			PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitData(60*iOnlineMinutes);
			return (ld!=null) ? ld.level : 0;
		}
	}
	
	
	/**
	 * While true, useRM rejects every purchase with code 108.
	 */
	public static boolean isstopserver = false;
	  
	/**
	 * アイテム購入
	 */
	int[] useRM(Terminal terminal, int uidhash, final int rm , Object[] list) throws Exception
	{
		if(UserDatabaseShanda.isstopserver)
			throw new AmpedException(108);
		
		LoginUserInfo lui = getLoginUser(uidhash);
		if(lui==null)throw new AmpedException(66);

		String sessionid = null, orderurl;
		int goodsnum = 0;
		StringBuffer sb = new StringBuffer();
		for(int index=0;index<list.length;index++)
		{
			// The goods code is type×100000000 + kind×1000000 + id. For type 2, kind 3, id 45 with
			// num 1 and price 500, this appends "203000045,1,500"; '#' goes between items but not
			// after the last one.
			UseRMItemInfo item = (UseRMItemInfo)list[index];
			// type, kind and id packed into one goods code, followed by count and price
			sb.append(item.type*100000000+item.kind*1000000+(item.id&0x7fffffff)).append(',').append(item.num).append(',').append(item.price);
			if(index<(list.length-1)) sb.append('#');
			goodsnum++;
		}
		
		synchronized(uidsessionmap){
			sessionid = (String)uidsessionmap.get(uidhash);
		}
		/////////////////////////
		orderurl = buildOrderString(lui.ud.userid,"0",rm,3,goodsnum,sb.toString(),"0");
		/////////////////////////
	
		OrderInfo oi = new OrderInfo(list, orderurl);
		// The order is registered before the URL is sent, so a handleOrder that arrives quickly
		// still finds it.
		synchronized(orderings){
			orderings.put(uidhash, oi);
		}
		try{
			terminal.command("sdoaurltoclient", new Object[]{lui.ud.userid,orderurl});
	
			//注文待ち
System.out.println("OrderInfo waiting uid:"+lui.ud.userid);
			synchronized(oi){
				// There is no timeout, so the caller stays blocked until handleOrder sets a
				// non-zero status.
				while(oi.status==0){
					oi.wait();
				}
System.out.println("OrderInfo status : "+oi.status);
				// A failed order throws an AmpedException with no code.
				if(oi.status<0){
					throw new AmpedException();
				}
			}
		}finally{
			// The entry is always removed, so a later handleOrder for this uid returns -1.
			synchronized(orderings){
				orderings.remove(uidhash);
			}
		}
		
		
		// Returns the requested rm amount as a one-element array.
		return new int[]{rm};
	}

	
	
	
	
	
	/////////////////////////////
	public static native void openGPK();
	public static native int getGPKIndex();
	public static native byte[] getGPKDynamicCode(int type);
	public static native void decodeGPK(int type, byte[] data,int offset,int len);
	public static native void encodeGPK(int type, byte[] data,int offset,int len);
	public static native void closeGPK();
	public static native void reloadGPK();
}
