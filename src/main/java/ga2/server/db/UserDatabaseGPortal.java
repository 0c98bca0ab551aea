/*
 * Authenticates logins by email against a game registration server and keeps accounts in the
 * MySQL-backed parent. prelogin turns an email and password into the real user id, stored password
 * hash and email, plus an optional cv url. loginUserData delegates to the parent and, when the
 * parent fails with error 65, creates the account on the spot unless the uid is an IDC uid or the
 * client IP fails the registration check. Passwords are compared through crypt, using the salt
 * taken from the stored hash.
 */
package ga2.server.db;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.server.GameRegisterServerConnector;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.GameRegisterData;
import ga2.server.data.IPNetmaskData;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabaseGPortal extends UserDatabaseMySQL {
	static final String SQL_GET_USERID_PASSWORD = "SELECT userid, password from avatars where useridhash=?";
	static final int SQL_GET_USERID_PASSWORD_ID = 2101;

	public UserDatabaseGPortal(ServerSetting set, DatabaseSetting dbs,
			ThreadPool p, boolean bind) throws Exception {
		super(set, dbs, p, bind);
	}

	Object prelogin(String uid, String pw,String pwsalt,InetSocketAddress addr,int csid) throws Exception {
				GameRegisterServerConnector grsc = new GameRegisterServerConnector();

				GameRegisterData grd = grsc.authByEmail(uid,pw);
				// A failed email lookup is refused with error 16.
				if(grd == null){
					throw new AmpedException(16);
				}
				try {
					String realuserid = grd.getUserID();
					String password_hash = grd.getPassword();
					String email = grd.getEmailAddress();
					GameSetting.getSetting().println("prelogin user for portal uid : "+uid+" : "+realuserid);
					// The cv url is added as a fifth element only when it is non-empty, so callers
					// must accept four or five elements.
					if (RaldelinUtil.isNotEmpty(grd.getCv_url())) {
						return new Object[] { realuserid, Boolean.FALSE, password_hash, email, grd.getCv_url()};
					}
					return new Object[] { realuserid, Boolean.FALSE, password_hash, email};
				} catch (AmpedException ae) {
					throw ae;
				} catch (Exception ex) {
					// AmpedExceptions pass through unchanged; anything else is wrapped as error -1
					// with its cause kept.
					throw new AmpedException(-1, ex);
				}
	}

	protected String getPassWord(String pw,String pwsalt) throws Exception {
		return getPassWord(pw, pwsalt, false);
	}

	protected String getPassWord(String pw,String pwsalt,boolean idc) throws Exception {
		// The IDC form is the MD5 of pw+pwsalt+"~". The non-IDC form, which the two-argument
		// overload always uses, returns pw unchanged.
		if (idc) {
			return RaldelinUtil.getMD5(pw+pwsalt+"~");
		} else {
			return pw;
		}
	}

	protected String makePassWord(String pw, String dbpw, String pwsalt) throws Exception {
		// The pw is crypted with the salt taken from the stored hash; the non-IDC getPassWord then
		// returns that result as-is.
		String _pw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(dbpw));
		return getPassWord(_pw, pwsalt);
	}

	protected boolean checkPassWord(String pw, String dbpw, String pwsalt) throws Exception {
		// The password is re-crypted with the stored salt and compared with the stored value;
		// pwsalt plays no part.
		String checkpw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(dbpw));
		return checkpw.equals(dbpw);
	}

	LoginUserInfo loginUserData(String uid,String pw,String pwsalt,
			InetSocketAddress addr,int csid,String db_password) throws Exception {
		LoginUserInfo lui = null;
		GameSetting.getSetting().println("GPortal loginUserData uid:" + uid + ", pwsalt:" + pwsalt);
		try {
			lui = super.loginUserData(uid, pw, pwsalt, addr, csid, db_password);
			GameSetting.getSetting().println("lui:"+lui);
		} catch (Exception e) {
			// Only error 65 from the parent leads to account creation; every other exception is
			// rethrown.
			if (e instanceof AmpedException && ((AmpedException) e).getErrorID() == 65) {
				if (GameSetting.isIDCUid(uid)) {
					throw e;
				}
				if (GameSetting.getSetting().registrationipcheck) { // IPアドレスのチェック
					if (addr != null) {
						String ip = addr.getAddress().getHostAddress();
						if (ip != null && ip.length() > 0) {
							// The check is skipped when the address is null or its host string is
							// empty; a rejected address gives error 36.
							long laddr = IPNetmaskData.convert(ip);
							if (!accountRegistrationCheck(laddr)) {
								throw new AmpedException(36);
							}
						}
					}
				}

				// nickname and area are empty, so both isNotEmpty tests fail and params stays "".
				String nickname = "";
				String area = "";
				String params = "";
				if (RaldelinUtil.isNotEmpty(nickname)) {
					params += "name=" + nickname;
				}
				if (RaldelinUtil.isNotEmpty(area)) {
					if (params.length() > 0) {
						params += ",";
					}
					params += "area=" + area.toLowerCase();
				}
				UserData ud = UserData.getInitial(uid,"",0,params);
				// The duplicate-name check runs only if getInitial produced a non-empty name.
				if ( ud.info.name.length()>0 ) {
					int nuid = checkName(ud.info.name,ud.info.useridhash,null);
					if ( nuid!=0 ) throw new Exception("duplicate name : "+ud.info.name);
				}
				// The record is created with csid -1, then registered with the caller's real csid
				// and address.
				newUserData(ud,-1);
				lui = new LoginUserInfo(ud,csid,addr);
				putNewLoginUser(lui);
			} else {
				throw e;
			}
		}
		return lui;
	}
}
