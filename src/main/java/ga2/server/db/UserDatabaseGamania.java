/*
 * Certifies logins with a GASH server and stores accounts in the MySQL-backed parent. uidpwmap
 * remembers the password of each certified uid: a repeat login with the same password skips
 * certification, and a different one is refused with 48. A first certification also creates the
 * avatar row when none exists. Logout reports to the GASH connector and forgets the password, and
 * finish flushes before shutting the connector down.
 */
package ga2.server.db;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabaseGamania extends UserDatabaseMySQL {
	
	static final String SQL_CHECKFIRST = "SELECT userid from avatars where useridhash=? limit 1";
	static final int SQL_CHECKFIRST_ID = 2101;
	
	GASHServerConnector gashcon;
	/**
	 * All accesses lock uidpwmap itself.
	 */
	HashMap uidpwmap = new HashMap();

	public UserDatabaseGamania(ServerSetting set,DatabaseSetting dbs,ThreadPool p,boolean bind) throws Exception {
		super(set,dbs,p,bind);
		gashcon = new GASHServerConnector(3, dbs.option1);
	}

	static String addrstr(InetSocketAddress addr) {
		return addr==null?"0.0.0.0:0":addr.getAddress().getHostAddress();
	}
	
	synchronized LoginUserInfo getLoginUser(int uid,String pw,String pwsalt) throws Exception {
		LoginUserInfo lui = super.getLoginUser(uid,pw,pwsalt);
		if ( lui!=null ) {
			// The cached-password check applies only when a non-empty pw is given; an empty pw
			// skips it.
			if ( pw!=null && pw.length()>0 ) {
				synchronized( uidpwmap ) {
					Object s = uidpwmap.get(lui.ud.userid);
					if ( s!=null && !s.equals(pw) ) throw new AmpedException(48);
				}
			}
		}
		return lui;
	}

	LoginUserInfo loginUserData(String uid, String pw,String pwsalt,InetSocketAddress addr,int csid,String db_password)
			throws Exception {
		String _pw;
		boolean logined;
		synchronized( uidpwmap ) {
			_pw = (String)uidpwmap.get(uid);
			logined = _pw!=null;
			// Example: a first login stores pw "x". A later "y" fails with 48, while "x" sets
			// logined and skips certification and the row check.
			if ( _pw!=null && !_pw.equals(pw) ) throw new AmpedException(48);
		}
		if ( logined ) {
			System.out.println("GAMANIA GASH+ LOGIN PASS uid:"+uid);
		} else {
			String ip = addrstr(addr);
			System.out.println("GAMANIA GASH+ LOGIN uid:"+uid+" ip:"+ip);
			// The pw is cached only after certify returns.
			gashcon.certify(uid,pw,ip);
			synchronized( uidpwmap ) {
				uidpwmap.put(uid,pw);
			}
			JDBCConnector.ConnectionWrapper c = null;
			try {
				int uidhash = RaldelinUtil.getNameHash(uid);
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c.getPreparedStatement(
						SQL_CHECKFIRST,SQL_CHECKFIRST_ID);
				p.setInt(1,uidhash);
				ResultSet rs = c.executeQuery(p);
				if ( !rs.next() ) {
					System.out.println("First login... uid:"+uid);
					newUser(uid,"",0,"");
				}
				rs.close();
			} catch( Exception ex ) {
				synchronized( uidpwmap ) {
					// If the row check or row creation fails, the cache entry is dropped so the
					// next attempt certifies again.
					uidpwmap.remove(uid);
				}
				throw ex;
			} finally {
				if ( c!=null ) c.release();
			}
		}
		try {
			return super.loginUserData(uid,pw,pwsalt,addr,csid,db_password);
		} catch( Exception ex ) {
			// Only an entry added by this call is removed; a password cached by an earlier login
			// stays.
			if ( !logined ) {
				synchronized( uidpwmap ) {
					uidpwmap.remove(uid);
				}
			}
			throw ex;
		}
	}
	

	void logoutUserData(int uidhash, UserData ud,int sec,String pwsalt) throws Exception {
		LoginUserInfo lui = null;
		try {
			lui = getLoginUser(uidhash);
			if ( lui!=null ) gashcon.loggedout(lui.ud.userid,addrstr(lui.addr));
		} catch( Exception ex ) {
			// Connector errors are printed and not rethrown, so the cache entry and parent logout
			// still go ahead.
			ex.printStackTrace();
		}
		synchronized( uidpwmap ) {
			if ( lui!=null ) uidpwmap.remove(lui.ud.userid);
		}
		super.logoutUserData(uidhash,ud,sec,pwsalt);
	}
	
	public void finish() {
		// Data is flushed before the connector is shut down.
		super.flush(-1);
		gashcon.shutdown();
	}
	
}
