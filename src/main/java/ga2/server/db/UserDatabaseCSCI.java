/*
 * Checks logins against an external HTTP password-verification service and then hands them to the
 * MySQL-backed parent. prelogin sends the name and password as query parameters and reads the
 * first line of the reply. A reply of "0" or an empty reply is refused; any other reply is taken
 * as the account id, and it is recorded in two maps that loginUserData and logoutUserData later
 * use. loginUserData translates the name through those maps and creates an avatar row on first
 * login before delegating. logoutUserData drops both map entries.
 */
package ga2.server.db;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabaseCSCI extends UserDatabaseMySQL {
	
	/**
	 * Only the presence of a row for the hash matters, so one row is enough.
	 */
	static final String SQL_CHECKFIRST = "SELECT userid from avatars where useridhash=? limit 1";
	static final int SQL_CHECKFIRST_ID = 2101;
	
	String verifyurl;
	
	/**
	 * emailuid maps the name given to prelogin to the id the service returned. uidemail is the
	 * reverse, keyed by the name hash of that id, so logout, which only has the hash, can find and
	 * remove both entries.
	 */
	Hashtable emailuid = new Hashtable();
	Inttable uidemail = new Inttable();

	public UserDatabaseCSCI(ServerSetting set,DatabaseSetting dbs,ThreadPool p,boolean bind) throws Exception {
		super(set,dbs,p,bind);
		verifyurl = "http://secure.account-service.example/api/simple/account/verify_password_hash";
		// The first option1 entry, when present, replaces the default endpoint.
		if ( dbs.option1!=null && dbs.option1.length>=1 )
			verifyurl = dbs.option1[0];
	}
	
	Object prelogin(String uid, String pw,String pwsalt,InetSocketAddress addr,int csid) throws Exception {
		// The salt is forced empty, so the pwhash parameter is exactly the pw received.
		pwsalt = "";
		InputStream in = null;
		StringBuffer sb = (new StringBuffer(verifyurl)).append('?');
		sb.append("name=").append(URLEncoder.encode(String.valueOf(uid),"UTF-8")).append('&');
		sb.append("pwhash=").append(URLEncoder.encode(pwsalt+pw,"UTF-8")).append('&');
		sb.append("game_id=ga2");
		try {
			URL url = new URL(sb.toString());
			URLConnection connection = url.openConnection();
			// These headers ask caches not to answer, so each verification reaches the service.
			connection.setRequestProperty("Pragma","no-cache");
			connection.setRequestProperty("Cache-Control","no-cache");
			connection.setRequestProperty("If-None-Match","hogehoge");
			in = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String ret = br.readLine();
			// Only the first line is read. null (an empty body) or "0" means refused, with error
			// 48.
			if ( ret==null || ret.equals("0") ) {
				System.out.println("csci verify_password_hash denied ::: "+verifyurl+" name="+uid+"  ret:"+ret);
				throw new AmpedException(48);
			} else {
				br.close();
				// Example: prelogin("u1", …) with reply "a9" stores u1→a9 in emailuid and
				// hash("a9")→u1 in uidemail, then returns {"a9", false}.
				emailuid.put(uid,ret);
				synchronized( uidemail ) {
					uidemail.put(RaldelinUtil.getNameHash(ret),uid);
				}
				uid = ret;
				return new Object[]{ uid, false };
			}
		} catch (IOException ioe) {
			System.out.println("csci verify_password_hash caused an exception ::: "+verifyurl+" name="+uid+"  ex:"+ioe);
			ioe.printStackTrace();
			throw new AmpedException(255);
		} finally {
			// The stream is closed here on every path, including the refusal path, which never
			// reaches br.close().
			if ( in!=null ) try { in.close(); } catch (IOException e) {}
		}
	}

	LoginUserInfo loginUserData(String uid, String pw,String pwsalt,InetSocketAddress addr,int csid,String db_password)
			throws Exception {
		// A name with no entry from an earlier successful prelogin fails with 48.
		String _uid = (String)emailuid.get(uid);
		if ( _uid==null ) throw new AmpedException(48);
		uid = _uid;
		// The service has already checked the password, so the parent receives an empty one.
		pw = "";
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
				// The avatar row is created with an empty password before the parent login loads
				// it.
				newUser(uid,"",0,"");
			}
			rs.close();
		} catch( Exception ex ) {
			throw ex;
		} finally {
			// The connection is released on success and on failure before the parent login runs.
			if ( c!=null ) c.release();
		}
		return super.loginUserData(uid,pw,pwsalt,addr,csid,db_password);
	}
	

	void logoutUserData(int uidhash, UserData ud,int sec,String pwsalt) throws Exception {
		Object email;
		synchronized( uidemail ) {
			// The value removed here is the emailuid key, so both maps lose the entry together.
			email = uidemail.remove(uidhash);
		}
		if ( email!=null ) {
			emailuid.remove(email);
		}
		super.logoutUserData(uidhash,ud,sec,pwsalt);
	}
	
}
