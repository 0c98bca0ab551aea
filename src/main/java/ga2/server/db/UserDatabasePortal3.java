/*
 * Extends Portal2 for login names that may or may not be emails. Non-email names skip the portal
 * lookup entirely. Portal and game ids are translated by swapping the first "cs-" and "@".
 * Game-side passwords are plain MD5 hashes compared without a salt.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabasePortal3 extends UserDatabasePortal2
{
    ServerSetting sset;

    public UserDatabasePortal3(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
        super(set, dbs, p, bind);
        sset = set;
    }
    
    @Override
    Object prelogin(String uid, String pw, String pwsalt, InetSocketAddress addr, int csid) throws Exception
    {
        // A non-email uid is returned as-is with false, and no portal query is made.
        if(!GameSetting.isEmail(uid)) return new Object[]{uid, false};
        
        Object ret = super.prelogin(uid, pw, pwsalt, addr, csid);
        if(ret instanceof Object[])
        {
            // portal ids use "cs-" where game ids use "@"
            Object[] oa = (Object[])ret;
            String base_uid = (String)oa[0];
            // Only the first occurrence is replaced: portal id "cs-123" becomes game id "@123".
            oa[0] = base_uid.replaceFirst("cs-", "@");
        }
        return ret;
    }

    @Override
    protected String makePassWord(String pw, String dbpw, String pwsalt) throws Exception {
        // MD5 of the plain password is passed through getPassWord with pwsalt.
        String _pw = RaldelinUtil.getMD5(pw);
        return getPassWord(_pw, pwsalt);
    }

    @Override
    protected boolean checkPassWord(String pw, String dbpw, String pwsalt) throws Exception {
        // The MD5 is compared directly with dbpw, so pwsalt is ignored here. This matches the MD5
        // that getGamePassword makes Portal2 store at account creation.
        String checkpw = RaldelinUtil.getMD5(pw);
        System.out.println("CheckPassWord");
        return (checkpw.equals(dbpw));
    }

    @Override
    protected String getPortalUserID(String uid)
    {
        // The inverse of the mapping in prelogin: "@123" becomes "cs-123" for the portal query.
        return uid.replaceFirst("@", "cs-");
    }
    @Override
    protected String getGamePassword(String pw)
    {
        try {
            // Because this result is non-null, Portal2 stores this MD5 as the new account's
            // password instead of the portal crypt hash.
            pw = RaldelinUtil.getMD5(pw);
        } catch(Exception e) {}

        return pw;
    }
}
