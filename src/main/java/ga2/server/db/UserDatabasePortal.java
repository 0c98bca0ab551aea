/*
 * Logs users in against the game MySQL database, with a separate portal database as a fallback.
 * The base login first receives a double MD5 of the password. If the base login fails with error
 * 65, the account is looked up in the portal database and its crypt hash is checked. A game
 * account is then created with an MD5 of the password, and a user_games row is written to the
 * portal database. dbs.option1 holds the portal JDBC path at [0], the base language at [1], the
 * game id at [2], and an optional country at [3].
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

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabasePortal extends UserDatabaseMySQL
{

    /**
     * Reads only the portal hash and nationality, keyed by the same uid the player typed.
     */
    static final String SQL_GETINFO = "SELECT password,nationality from users where user_id=? limit 1";

    static final String SQL_CREATE_SUCCESS = "INSERT into user_games (insert_date, user_id, game_id, active) values (now(), ?, ?, 1)";

    /**
     * These numeric keys are passed together with their SQL to
     * ConnectionWrapper.getPreparedStatement.
     */
    static final int SQL_GETINFO_ID = 2201;
    static final int SQL_CREATE_SUCCESS_ID = 2202;

    /**
     * This connector is separate from the game database used by the superclass, and every portal
     * query goes through it.
     */
    final JDBCConnector portaljdbc;

    public UserDatabasePortal(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
        super(set, dbs, p, bind);
        
        // The path stays empty when option1 has fewer than three entries or entry [0] is empty.
        String path = "";
        if(dbs.option1 != null && dbs.option1.length >= 3)
        {
            if(RaldelinUtil.isNotEmpty(dbs.option1[0]))
                path = dbs.option1[0];
            // With fewer than three options, baselang and gameid stay null, and the user_games
            // insert in loginUserData is skipped.
            baselang = dbs.option1[1];
            gameid = dbs.option1[2];
            if(dbs.option1.length >= 4)
            {
                country = dbs.option1[3];
            }
        }
        portaljdbc = new JDBCConnector(path);
    }

    private String baselang;
    private String gameid;
    private String country;

    @Override
    protected boolean checkPassWord(String pw, String dbpw, String pwsalt) throws Exception {
        // Both sides pass through getPassWord with the same salt. The typed password is MD5-hashed
        // first, so dbpw must hold the MD5 of the plain password, which is what account creation
        // below stores.
        String dbpwfinal = getPassWord(dbpw, pwsalt);
        pw = RaldelinUtil.getMD5(pw);
        pw = getPassWord(pw, pwsalt);
        System.out.println("CheckPassWord");
        return (pw.equals(dbpwfinal));
    }

    @Override
    LoginUserInfo loginUserData(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid, String db_password) throws Exception
    {
        try {
            // The superclass receives MD5(MD5(pw) + pwsalt + "~"). For example, with pwsalt "ab"
            // the inner hash is followed by "ab~" before the second hash.
            String _pw = RaldelinUtil.getMD5(pw);
            _pw = RaldelinUtil.getMD5(_pw + pwsalt + "~");
            
            // On success the portal database is never touched. Only an AmpedException with ID 65
            // leads into the creation path.
            LoginUserInfo lui = super.loginUserData(uid, _pw, pwsalt, addr, csid, db_password);
            return lui;
        } catch(Exception ex){
            // unknown in the game database: create the user from the portal account
            if(ex instanceof AmpedException && ((AmpedException)ex).getErrorID() == 65)
            {
                // The connection is released in finally, so every exit releases it, including a
                // failed password check, a duplicate name, or a creation error.
                JDBCConnector.ConnectionWrapper c = null;
                try {
                    c = portaljdbc.getConnection();
                    PreparedStatement _p = c.getPreparedStatement(SQL_GETINFO, SQL_GETINFO_ID);
                    _p.setString(1, uid);
                    ResultSet rs = c.executeQuery(_p);
                    // A missing portal row is reported with the same ID 65, so the caller cannot
                    // tell "not in the game" from "not in the portal" by ID alone.
                    if(!rs.next()){
                        rs.close();
                        throw new AmpedException(65, "portaldb'"
                                + uid + "'notfound");
                    }
                    String portalpassword = rs.getString("password");
                    String area = rs.getString("nationality");
                    rs.close();

                    if(RaldelinUtil.isEmpty(portalpassword))
                    {
                        throw new AmpedException(65, "portaldb pass empty");
                    }

                    // The plain password is crypted with the salt taken from the stored portal
                    // hash. The account matches only if the result equals the stored hash exactly.
                    String cryptpw = RaldelinUtil.crypt(pw, RaldelinUtil.getSalt(portalpassword));

                    if(!(portalpassword.equals(cryptpw)))
                    {
                        // Thrown on a hash mismatch, before any game account is created.
                        throw new AmpedException(48);
                    }

                    System.out.println("create user for portalid : " + uid);

                    String params = "";

                    // Gives "area=" plus the nationality in lower case, for example "KR" becomes
                    // "area=kr". It stays empty when nationality is null or empty.
                    if(RaldelinUtil.isNotEmpty(area)) params += "area=" + area.toLowerCase();
                    
                    // The new game account stores MD5 of the plain password, which is the form
                    // checkPassWord expects as dbpw.
                    pw = RaldelinUtil.getMD5(pw);

                    UserData ud = UserData.getInitial(uid, pw, 0, params);

                    // The duplicate-name check runs only when getInitial produced a non-empty
                    // name. A nonzero checkName result aborts with a plain Exception, not an
                    // AmpedException.
                    if(ud.info.name.length() > 0)
                    {
                        int nuid = checkName(ud.info.name, ud.info.useridhash, null);
                        if(nuid != 0) throw new Exception("duplicate name : " + ud.info.name);
                    }
                    newUserData(ud, -1);

                    if(RaldelinUtil.isNotEmpty(baselang) && RaldelinUtil.isNotEmpty(gameid))
                    {
                        // With baselang "en" and gameid "g1", gid is "en_g1". A configured country
                        // "us" gives "us_g1" instead. With no country and a server language of
                        // "ja", gid becomes "en_g1_ja".
                        String gid = baselang + "_" + gameid;

                        if(country != null)
                            gid = country + "_" + gameid;
                        else
                        if(!GameSetting.getSetting().language.equals(baselang))
                            gid += "_" + GameSetting.getSetting().language;

                        // The insert reuses the same portal connection, so it is covered by the
                        // release in finally.
                        _p = c.getPreparedStatement(SQL_CREATE_SUCCESS, SQL_CREATE_SUCCESS_ID);
                        _p.setString(1, uid);
                        _p.setString(2, gid);
                        int i = 0;
                        // A failed or zero-row insert is only logged. The game account already
                        // exists and login still succeeds.
                        try {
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

                    LoginUserInfo lui = new LoginUserInfo(ud, csid, addr);
                    // The freshly created user is registered as logged in before being returned,
                    // just as a normal login would be.
                    putNewLoginUser(lui);
                    return lui;
                } finally {
                    if(c != null) c.release();
                }
            }
            else
            {
                throw ex;
            }
        }
    }
}
