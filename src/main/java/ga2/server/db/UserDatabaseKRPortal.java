/*
 * Resolves a login name before the actual login by sending the email and password to a
 * GameRegisterServerConnector and returning the account it reports. Everything else comes from
 * UserDatabaseGPortal.
 */
package ga2.server.db;

import ga2.data.net.AmpedException;
import ga2.server.GameRegisterServerConnector;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.GameRegisterData;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabaseKRPortal extends UserDatabaseGPortal {

    public UserDatabaseKRPortal(ServerSetting set, DatabaseSetting dbs,
            ThreadPool p, boolean bind) throws Exception {
        super(set, dbs, p, bind);
    }

    @Override
    Object prelogin(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid) throws Exception
    {
        GameRegisterServerConnector grsc = new GameRegisterServerConnector();
        GameRegisterData grd = grsc.authByEmail(uid, pw);
        // A null result becomes AmpedException 16. It is thrown before the try block, so it is
        // never re-wrapped below.
        if(grd == null) throw new AmpedException(16);
        try {
            String realuserid = grd.getUserID();

            String password_hash = grd.getPassword();
            String email = grd.getEmailAddress();
            // Only a shutdown value of exactly 1 becomes true in the returned array; 0 or any
            // other number gives false.
            int shutdown = grd.getShutdown();

            GameSetting.getSetting().println("prelogin user for portal uid : " + uid + " : " + realuserid);

            // The array has four elements, or five when a non-empty cv url is present, so a reader
            // must check its length before using index 4.
            if(RaldelinUtil.isNotEmpty(grd.getCv_url()))
                return new Object[]{realuserid, shutdown == 1, password_hash, email, grd.getCv_url()};
            return new Object[]{realuserid, shutdown == 1, password_hash, email};
        } catch(AmpedException ae)
        {
            // AmpedExceptions pass through unchanged so their error ID survives. Any other failure
            // is wrapped with ID -1.
            throw ae;
        } catch(Exception ex)
        {
            throw new AmpedException(-1, ex);
        }
    }

}
