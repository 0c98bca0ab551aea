/*
 * Logs users in through a portal database keyed by email. prelogin maps an email to the portal's
 * user_id. On a game-side error 65, the portal password is checked against its crypt hash, and a
 * game account is created with the portal nickname and nationality. The hooks getPortalUserID and
 * getGamePassword let subclasses change which portal row is read and which password the new game
 * account stores.
 */
package ga2.server.db;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabasePortal2 extends UserDatabaseMySQL
{
    /**
     * Used only by prelogin, to turn an email into the portal user_id.
     */
    static final String SQL_CHECKFIRST = "SELECT user_id from users where email=? limit 1";
    static final int SQL_CHECKFIRST_ID = 2101;
    /**
     * Also reads nickname, which seeds the new game account's name.
     */
    static final String SQL_GETINFO = "SELECT password, nickname, nationality from users where user_id=? limit 1";
    static final int SQL_GETINFO_ID = 2201;

    static final String SQL_CREATE_SUCCESS = "INSERT into user_games (insert_date, user_id, game_id, active) values (now(), ?, ?, 1)";

    static final int SQL_CREATE_SUCCESS_ID = 2202;

    private final JDBCConnector portaljdbc;
    private String baselang;
    private String gameid;
    private String country;

    /**
     * Replaced by option1[0] whenever at least one option is configured. That same entry doubles
     * as the portal JDBC path below.
     */
    String verifyurl = "http://secure.portal.example/api/simple/account/verify_password_hash";

    Hashtable emailuid = new Hashtable();
    Inttable uidemail = new Inttable();

    public UserDatabasePortal2(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
        super(set, dbs, p, bind);

        // With only one or two options, verifyurl is set but path stays empty and baselang, gameid
        // and country stay null.
        if(dbs.option1 != null && dbs.option1.length >= 1)
        {
            verifyurl = dbs.option1[0];
        }

        String path = "";
        if(dbs.option1 != null && dbs.option1.length >= 3)
        {
            if(RaldelinUtil.isNotEmpty(dbs.option1[0]))
                path = dbs.option1[0];
            baselang = dbs.option1[1];
            gameid = dbs.option1[2];
            if(dbs.option1.length >= 4)
            {
                country = dbs.option1[3];
            }
        }
        portaljdbc = new JDBCConnector(path);
    }

    @Override
    Object prelogin(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid) throws Exception
    {
        // The incoming salt is discarded, and the email lookup uses uid alone.
        pwsalt = "";
        JDBCConnector.ConnectionWrapper c = null;
        try {
            c = portaljdbc.getConnection();
            PreparedStatement _p = c.getPreparedStatement(SQL_CHECKFIRST, SQL_CHECKFIRST_ID);
            _p.setString(1, uid);
            ResultSet rs = c.executeQuery(_p);
            // A missing row throws here, but the catch below wraps it again under ID 65.
            if(!rs.next()){
                rs.close();
                throw new AmpedException(65, "prelogin portaldb user notfound:" + uid);
            }
            String user_id = rs.getString("user_id");
            rs.close();

            if(RaldelinUtil.isEmpty(user_id))
            {
                throw new AmpedException(65, "portaldb pass empty");
            }

            System.out.println("prelogin user for portal uid : " + uid + " : " + user_id);
            // Returns a two-element array: the portal user_id and false.
            return new Object[]{user_id, false};
        } catch(Exception e){
            // Every failure, including the AmpedExceptions above and SQL errors, is rethrown as ID
            // 65 with the original error text in the message.
            throw new AmpedException(65, "prelogin portaldb e:" + e);
        } finally {
            if(c != null) c.release();
        }
    }

    @Override
    protected String makePassWord(String pw, String dbpw, String pwsalt) throws Exception {
        // The password is crypted with the salt embedded in dbpw, then passed through getPassWord
        // with pwsalt.
        String _pw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(dbpw));
        return getPassWord(_pw, pwsalt);
    }
    
    @Override
    protected boolean checkPassWord(String pw, String dbpw, String pwsalt) throws Exception {
        // The crypt result is compared directly with dbpw, with no getPassWord step, so pwsalt
        // plays no part in this check.
        String checkpw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(dbpw));
        System.out.println("CheckPassWord");
        return (checkpw.equals(dbpw));
    }

    /**
     * By default the portal user_id is the game uid itself. Portal3 overrides this to rewrite the
     * id.
     */
    protected String getPortalUserID(String uid)
    {
        return uid;
    }
    /**
     * Returning null means the new game account keeps the portal crypt hash as its password.
     */
    protected String getGamePassword(String pw)
    {
        return null;
    }

    @Override
    LoginUserInfo loginUserData(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid, String db_password) throws Exception
    {
        LoginUserInfo lui = null;
        System.out.println("loginUserData uid:" + uid + ", pwsalt:" + pwsalt);
        try {
            // Unlike UserDatabasePortal, the password reaches the superclass untransformed.
            lui = super.loginUserData(uid, pw, pwsalt, addr, csid, db_password);
            System.out.println("lui:" + lui);
            return lui;
        } catch(Exception e){
            // unknown in the game database: create the user from the portal account
            if(e instanceof AmpedException && ((AmpedException)e).getErrorID() == 65)
            {
                JDBCConnector.ConnectionWrapper c = null;
                try {
                    c = portaljdbc.getConnection();
                    PreparedStatement _p = c.getPreparedStatement(SQL_GETINFO, SQL_GETINFO_ID);
                    // Portal queries use puid, while the created game account and the user_games
                    // row both use the original uid.
                    String puid = getPortalUserID(uid);
                    _p.setString(1, puid);
                    ResultSet rs = c.executeQuery(_p);
                    if(!rs.next()){
                        rs.close();
                        // Reuses ID 65 so the caller sees the same code as when the user is not in
                        // the game database.
                        throw new AmpedException(65, "logunUserData portaldb user notfound");
                    }
                    String portalpassword = rs.getString("password");
                    String nickname = rs.getString("nickname");
                    String area = rs.getString("nationality");
                    rs.close();
                    System.out.println("user_id:" + puid
                        + ", nickname:" + nickname
                        + ", area:" + area);

                    if(RaldelinUtil.isEmpty(portalpassword))
                    {
                        throw new AmpedException(65, "portaldb pass empty");
                    }

                    String cryptpw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(portalpassword));

                    // A mismatch throws 48 before any game account is written.
                    if(!(portalpassword.equals(cryptpw)))
                    {
                        throw new AmpedException(48);
                    }

                    System.out.println("create user for portalid : " + puid + ", uid:" + uid);

                    String params = "";

                    // With nickname "Bob" and nationality "KR", params becomes "name=Bob,area=kr".
                    // The comma appears only when both parts are present.
                    if(RaldelinUtil.isNotEmpty(nickname))
                        params += "name=" + nickname;
                    if(RaldelinUtil.isNotEmpty(area))
                    {
                        if(params.length() > 0) params += ",";
                        params += "area=" + area.toLowerCase();
                    }

                    // The default game password is the portal crypt hash that was just verified. A
                    // non-null hook result replaces it.
                    String gpw = cryptpw;
                    String _gpw = getGamePassword(pw);
                    if(_gpw != null)
                        gpw = _gpw;

                    UserData ud = UserData.getInitial(uid, gpw, 0, params);

                    if(ud.info.name.length() > 0)
                    {
                        // A nonzero checkName result means the name is already in use, so creation
                        // stops before newUserData runs.
                        int nuid = checkName(ud.info.name, ud.info.useridhash, null);
                        if(nuid != 0) throw new Exception("duplicate name : " + ud.info.name);
                    }
                    newUserData(ud, -1);

                    if(RaldelinUtil.isNotEmpty(baselang) && RaldelinUtil.isNotEmpty(gameid))
                    {
                        String gid = baselang + "_" + gameid;

                        // A configured country replaces the language prefix, and the
                        // server-language suffix is added only when there is no country.
                        if(country != null)
                            gid = country + "_" + gameid;
                        else
                        if(!GameSetting.getSetting().language.equals(baselang))
                            gid += "_" + GameSetting.getSetting().language;

                        _p = c.getPreparedStatement(SQL_CREATE_SUCCESS, SQL_CREATE_SUCCESS_ID);
                        _p.setString(1, uid);
                        _p.setString(2, gid);
                        int i = 0;
                        try {
                            // Insert failures, whether no rows or an SQLException, are logged only
                            // and do not block the login.
                            i = c.executeUpdate(_p);
                            if(i <= 0)
                                System.out.println("portal insert failed... uid:" + uid
                                             + " gid:" + gid + " idx:" + i);
                        } catch(SQLException se)
                        {
                            System.out.println("portal insert failed... uid:" + uid
                                             + " gid:" + gid);
                        }
                    }

                    lui = new LoginUserInfo(ud, csid, addr);
                    putNewLoginUser(lui);
                    return lui;
                } finally {
                    if(c != null) c.release();
                }
            }
            else
            {
                throw e;
            }
        }
    }
}
