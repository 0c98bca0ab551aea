/*
 * Authenticates logins whose user id is the literal "cookie" through a remote web-auth service and
 * maps each cookie to a bcust id, which is then loaded through the parent MySQL code like any
 * other user; all other logins go straight to the parent. prelogin must succeed first: it fills
 * cookietable, bcusttable and sdowntable, which loginUserData and getLoginUser read and
 * logoutUserData clears. Without that entry they throw AmpedException(48). Web-auth steps that ask
 * the client to retry are kept as WAGUser objects in wagusertable until the next prelogin with the
 * same cookie. When wpgenabled, the real-money methods replace the stored balance with real plus
 * event cash fetched from ItemProcess, and useRM charges purchases there.
 */
package ga2.server.db;

import ga2.data.GachaData;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.WindyAuthCommand;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

import kr.com.windysoft.game.getamped2.decipher.service.DecipherGetamped2Game;
import kr.com.windysoft.game.getamped2.decipher.service.DecipherGetamped2GameResult;
import kr.com.windysoft.wpg.clt.ga2.ItemProcess;
import kr.com.windysoft.wpg.clt.ga2.vo.ItemProcessVO;
import kr.com.windysoft.wpg.clt.ga2.vo.ItemVO;

public class UserDatabaseWindy extends UserDatabaseMySQL {
    
    static final boolean DEBUG = false;
    static final boolean IGNOREWINDYCASHERROR = true;
    
    static final boolean IGNOREWINDYCASH = false;
    
    /**
     * Returns at most one row. loginUserData uses it only to test whether any avatar row exists
     * for a user id hash, to decide whether this is a first login.
     */
    static final String SQL_CHECKFIRST = "SELECT userid from avatars where useridhash=? limit 1";
    static final int SQL_CHECKFIRST_ID = 2001;
    
    /**
     * A uidhash equal to this value marks a cookie session in getLoginUser and logoutUserData,
     * because the real bcust hash can only be found through cookietable.
     */
    static final int COOKIE_UIDHASH = RaldelinUtil.getNameHash("cookie");
    static final String COOKIE_MD5;
    static {
        String md5;
        // Computed once at class load. If hashing throws, it falls back to an empty string so
        // class initialisation still completes.
        try {
            md5 = RaldelinUtil.getMD5("cookie");
        } catch(Exception ex) {
            md5 = "";
        }
        COOKIE_MD5 = md5;
    }
    
    static final String DECIPHERMODE_DEV = "DEV";
    static final String DECIPHERMODE_WAG = "WAG";
    /**
     * These three values are copied from GameSetting once in the constructor, so later changes to
     * the settings do not affect this instance.
     */
    final String deciphermode;
    final boolean wpgenabled;
    final String wpgmode;
    
    /**
     * cookietable maps cookie (the pwsalt argument) to bcust. bcusttable is the reverse map, so a
     * logout that knows only the user id can find the cookie. sdowntable maps bcust to the
     * shutdown flag. All three are written together under cookielock.
     */
    Hashtable cookietable = new Hashtable();
    Hashtable/*<String,String>*/ bcusttable = new Hashtable();
    Hashtable/*<String,Boolean>*/ sdowntable = new Hashtable();
    private final Object cookielock = new Object();
    
    public UserDatabaseWindy(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
        super(set, dbs, p, bind);
        GameSetting gs = GameSetting.getSetting();
        this.deciphermode = gs.deciphermode;
        this.wpgenabled = gs.wpgenabled;
        this.wpgmode = gs.wpgitemprocess;
    }
    
    /**
     * Holds a WAGUser whose last request threw 208, keyed by cookie, so the next prelogin with
     * that cookie keeps its current command and retry count instead of starting again at "ST".
     */
    Hashtable/*<String,WAGUser>*/ wagusertable = new Hashtable();
    
    /**
     * cookieの有効期間はなし＝削除予約を行わない
     */
    Object prelogin(final String uid, final String pw, final String pwsalt, final InetSocketAddress addr, final int csid) throws Exception {
        // Non-cookie logins pass through unchanged, with shutdown always false.
        if(!uid.equals("cookie")) { return new Object[]{ uid, false }; }
        
        // A cookie that was already authenticated is answered from the cache without calling the
        // service. A missing shutdown entry is reported as false.
        String cached = (String)cookietable.get(pwsalt);
        if(cached!=null) {
            String bcust = cached;
            Boolean shutdown = (Boolean)sdowntable.get(bcust);
            return new Object[]{bcust, (shutdown!=null?shutdown:false) };
        }
        Boolean shutdown = false;

        DecipherGetamped2Game auth = DecipherGetamped2Game.getInstance(deciphermode);
        {
            // A pending WAGUser is reused only when pw differs from its checker, and then pw is
            // sent as min. Otherwise a fresh WAGUser starts at "ST" with an empty min. For
            // example, the first call creates a new WAGUser. If the service replies "WP", 208 is
            // thrown and the WAGUser is stored. The client's next call with a new pw then reuses
            // it and sends that pw under command "WP".
            WAGUser param = (WAGUser)wagusertable.remove(pwsalt); 
            final String min;
            if(param!=null && !(param.checker.equals(pw))) {
                min = pw;
            } else {
                param = new WAGUser(pwsalt);
                min = "";
            }
            
            final String bcust;
            try {
                Object[] result = (Object[])param.requestWebAuth(auth, min);
                bcust = (String)result[0];
                shutdown = (Boolean)result[1];
            } catch(AmpedException ex) {
                // Only 208 puts the WAGUser back. Any other error leaves it out of the table,
                // because it was already removed above, so the next attempt starts fresh.
                if(ex.getErrorID()==208) {
                    wagusertable.put(pwsalt, param);
                }
                throw ex;
            }
            
            // The three maps are updated in one block so logoutUserData, which clears them under
            // the same lock, never sees a half-written mapping.
            synchronized (cookielock) {
                cookietable.put(pwsalt, bcust);
                bcusttable.put(bcust, pwsalt);
                sdowntable.put(bcust, shutdown);
            }
            return new Object[]{bcust, shutdown};
        }
    }
    
    /**
     * A null result counts as zero cash. Otherwise the balance is real cash plus event cash, for
     * example 300 plus 50 gives 350.
     */
    private int getRemainCash(ItemProcessVO itemvo){
    	if(itemvo != null){
    		return itemvo.getRealCash() + itemvo.getEventCash();
    	}else{
    		return 0;
    	}
    }

    /**
     * ログイン時認証（１つはＣｏｏｋｉｅ）、ＤＢにデータがなければデータ作成、ＤＢからデータ取得
     */
    LoginUserInfo loginUserData(final String uid, final String pw, final String pwsalt, final InetSocketAddress addr, final int csid, final String db_password) throws Exception {
        if(uid.equals("cookie")) {
            String bcust;
            bcust = (String)cookietable.get(pwsalt);
            // prelogin must already have mapped this pwsalt. If it has not, the login is refused
            // with 48.
            if(bcust==null) {
                throw new AmpedException(48);
            }
            
            // The bcust hash both selects the avatar connection shard and is matched against the
            // useridhash column.
            int uidhash = RaldelinUtil.getNameHash(bcust);
            JDBCConnector.ConnectionWrapper conn = null;
            try {
                conn = getAvatarConnection(uidhash);
                PreparedStatement stmt = conn.getPreparedStatement(SQL_CHECKFIRST, SQL_CHECKFIRST_ID);
                stmt.setInt(1, uidhash);
                ResultSet rs = conn.executeQuery(stmt);                
                // No avatar row means a first login, so a user is created with bcust as its id and
                // empty or zero values for the other fields.
                if(!rs.next()) {
                    System.out.println("First login... bcustno:"+bcust);
                    newUser(bcust, "", 0, "");
                }
                rs.close();
            } finally {
                // Released in finally so the connection returns even when the query or newUser
                // throws.
                if(conn!=null) conn.release();
            }
            
            // The parent loads the user by bcust with an empty password. The cookie check done in
            // prelogin stands in for password checking.
            LoginUserInfo lui = super.loginUserData(bcust, "", pwsalt, addr, csid, db_password);
            
            // The stored real-money balance is overwritten with the remote balance. On result code
            // 0199 the error is logged and the balance becomes 0.
            if(wpgenabled) {
                ItemProcess item = new ItemProcess(wpgmode);
                ItemProcessVO ipvo = item.getCashInfo(bcust, null);
                int wc = 0;
                if("0199".equals(ipvo.getResultCode())) {
                    System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+bcust+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
                } else {
                    wc = getRemainCash(ipvo);
                }
                
                lui.ud.items.setRealMoney(wc, true);
            }
            
            return lui;
        } else {
            return super.loginUserData(uid, pw, pwsalt, addr, csid, db_password);
        }
    }
    
    void logoutUserData(final int uidhash, UserData ud, final int sec, final String pwsalt) throws Exception {
        // A pending web-auth retry for this cookie is dropped on any logout.
        wagusertable.remove(pwsalt);
        
        if(uidhash!=COOKIE_UIDHASH) {
            // The login entry is fetched before the parent logout runs. Its userid then keys the
            // reverse lookup that finds and removes the cookie mapping.
            LoginUserInfo lui = getLoginUser(uidhash);
            
            super.logoutUserData(uidhash, ud, sec, pwsalt);
            
            ud = (lui==null?null:lui.ud);
            if(ud!=null) {
                synchronized (cookielock) {
                    sdowntable.remove(ud.userid);
                    Object cookie = bcusttable.remove(ud.userid);
                    if(cookie!=null) cookietable.remove(cookie);
                }
            }
        } else {
            // In a cookie session the hash passed in is the fixed "cookie" hash, so the real hash
            // is recomputed from ud.userid before the parent logout. pwsalt is itself the cookie
            // key.
            int realuidhash = RaldelinUtil.getNameHash(ud.userid);
            super.logoutUserData(realuidhash, ud, sec, pwsalt);
            
            synchronized (cookielock) {
                sdowntable.remove(ud.userid);
                bcusttable.remove(ud.userid);
                cookietable.remove(pwsalt);
            }
        }
    }
    
    /**
     * データがログインユーザキャッシュに存在したら、ログインユーザキャッシュからデータを取得する。なければデータがＤＢからデータを取得
     */
    synchronized LoginUserInfo getLoginUser(int uid, final String pw, final String pwsalt) throws Exception {
        // Cookie sessions resolve the cookie to bcust and return the logincache entry for its
        // hash. That entry can be null if the user is not logged in. An unknown cookie throws 48,
        // and other hashes are delegated to the parent.
        if(uid!=COOKIE_UIDHASH) {
            return super.getLoginUser(uid, pw, pwsalt);
        }
        String bcust = (String)cookietable.get(pwsalt);
        if(bcust!=null) {
            uid = RaldelinUtil.getNameHash(bcust);
            return (LoginUserInfo)logincache.get(uid);
        } else {
            throw new AmpedException(48);
        }
    }
    
    public void finish() {
        flush(-1);
    }
    
    RMChargeInfo chargeRM(final int uidhash) throws Exception {
        // Fetches the remote balance and compares it with the stored one. When they differ, the
        // stored value is replaced and the difference is returned. Example: stored 100, remote 600
        // and restrictiongacharmchargeprice 500 give a difference of 500. Since 500 <= 500, param
        // 17 is set and RMChargeInfo(500, 600, …, true) is returned. A setting of 0 still yields
        // the flag for any non-negative difference but never sets param 17. The method returns
        // null when the user is not logged in or the balances match.
        if(!wpgenabled) return super.chargeRM(uidhash);
        
        LoginUserInfo lui = getLoginUser(uidhash);
        if(lui==null) return null;
        UserData ud = lui.ud;
        
        ItemProcess item = new ItemProcess(wpgmode);
        ItemProcessVO ipvo = item.getCashInfo(ud.userid, null);
        int wc = 0;
        if("0199".equals(ipvo.getResultCode())) {
            System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
        } else {
            wc = getRemainCash(ipvo);
        }
        
        int rm = ud.items.getRealMoney();
        if(wc!=rm) {
            ud.items.setRealMoney(wc, true);
            
            boolean restrictiongachaprice = GameSetting.getSetting().restrictiongacharmchargeprice<=(wc-rm);
            if(GameSetting.getSetting().restrictiongacharmchargeprice!=0 && restrictiongachaprice) {
                ud.items.putParam(17, true);
            }
            return new RMChargeInfo(wc-rm,wc,0,
                    ud.items.getVIPPoint(), ud.items.getVIPLevel(), 0,0,restrictiongachaprice);
        } else {
            return null;
        }
    }

    Boolean checkRMCharge(final int uidhash) throws Exception {
        // Same remote fetch as chargeRM, but it only reports whether the balances differ and
        // stores nothing. It returns null when the user is not logged in. A 0199 error counts as a
        // balance of 0, so it reports a change whenever the stored balance is non-zero.
        if(!wpgenabled) return super.checkRMCharge(uidhash);
        
        LoginUserInfo lui = getLoginUser(uidhash);
        if(lui==null) return null;
        UserData ud = lui.ud;
        
        ItemProcess item = new ItemProcess(wpgmode);
        ItemProcessVO ipvo = item.getCashInfo(ud.userid, null);
        int wc = 0;
        if("0199".equals(ipvo.getResultCode())) {
            System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
        } else {
            wc = getRemainCash(ipvo);
        }
        
        int rm = ud.items.getRealMoney();
        if(wc!=rm) {
            return true;
        } else {
            return false;
        }
    }
    
    RMChargeInfo chargeRMCharge(final int uidhash) throws Exception {
        // Same steps and results as chargeRM: it updates the stored balance, may set param 17, and
        // returns the difference or null.
        if(!wpgenabled) return super.chargeRMCharge(uidhash);
        
        LoginUserInfo lui = getLoginUser(uidhash);
        if(lui==null) return null;
        UserData ud = lui.ud;
        
        ItemProcess item = new ItemProcess(wpgmode);
        ItemProcessVO ipvo = item.getCashInfo(ud.userid, null);
        int wc = 0;
        if("0199".equals(ipvo.getResultCode())) {
            System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
        } else {
            wc = getRemainCash(ipvo);
        }
        
        int rm = ud.items.getRealMoney();
        if(wc!=rm) {
            ud.items.setRealMoney(wc, true);
            
            boolean restrictiongachaprice = GameSetting.getSetting().restrictiongacharmchargeprice<=(wc-rm);
            if(GameSetting.getSetting().restrictiongacharmchargeprice!=0 && restrictiongachaprice) {
                ud.items.putParam(17, true);
            }
            
            return new RMChargeInfo(wc-rm,wc,0,ud.items.getVIPPoint(), ud.items.getVIPLevel(), 0,0,restrictiongachaprice);
        } else {
            return null;
        }
    }
    
    int getRM(final int uidhash) throws Exception {
        // Returns the remote balance and syncs the stored value to it, or -1 when the user is not
        // logged in. On a 0199 error it returns 0 and stores 0.
        if(!wpgenabled) return super.getRM(uidhash);
        
        LoginUserInfo lui = getLoginUser(uidhash);
        if(lui==null) return -1;
        UserData ud = lui.ud;
        
        ItemProcess item = new ItemProcess(wpgmode);
        ItemProcessVO ipvo = item.getCashInfo(ud.userid, null);
        int wc = 0;
        if("0199".equals(ipvo.getResultCode())) {
            System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
        } else {
            wc = getRemainCash(ipvo);
        }
        
        int rm = ud.items.getRealMoney();
        if(wc!=rm) {
            ud.items.setRealMoney(wc, true);
        }
        return wc;
    }
    
    int[] useRM(final Terminal t, final int uidhash, final int rm, final Object[] list) throws Exception {
        // Resolves each requested entry to a remote item code, count and unit price. It then
        // checks the remote balance, submits one itemBuys call for all entries, and stores the
        // balance returned by that purchase.
        if(!wpgenabled) return super.useRM(t, uidhash, rm, list);
        
        LoginUserInfo lui = getLoginUser(uidhash);
        if(lui==null) throw new AmpedException(66);
        
        GameSetting set = GameSetting.getSetting();
        FluidSetting fs = FluidSetting.getSetting();
        // These three arrays run parallel to list: index idx in each describes list[idx].
        String[] itm_cd = new String[list.length];
        int[] itm_num = new int[list.length];
        int[] itm_price = new int[list.length];
        {
            JDBCConnector.ConnectionWrapper c = null;
            try {
                // With this local false, item codes come from the shop, gacha and set settings,
                // and the wpgcodetable query branch below is not taken.
                boolean isWPGcodeDB = false;
                String[] ga2_cd = new String[list.length];
                StringBuffer sb = new StringBuffer();
                if(isWPGcodeDB) {
                    sb.append("SELECT GA2_CD, ITM_CD from wpgcodetable where GA2_CD in (");
                }
                // The shop lineup is locked while items are looked up, so the lineup is not read
                // while another holder of that lock changes it.
                synchronized (set.shoplineup) {
                    for(int idx=0; idx<list.length; idx++) {
                        UseRMItemInfo info = (UseRMItemInfo)list[idx];
                        itm_num[idx] = info.num;
                        switch(info.type) {
                            case 0: {
                                ga2_cd[idx] = "item:"+info.kind+","+info.id;
                                ShopData.Item item = set.shoplineup.getShopItem(info.kind, info.id, info.wpgcode);
                                if(item!=null) {
                                    // Bundle items (num other than 1) are charged at their whole
                                    // price with the count forced to 1. Single items use the
                                    // one-unit price and keep the requested count.
                                    if(item.num!=1) {
                                        itm_price[idx] = item.getPrice();
                                        itm_num[idx] = 1;
                                    } else {
                                        itm_price[idx] = item.getPrice(1);
                                    }
                                    if(!isWPGcodeDB) itm_cd[idx] = item.wpgcode;
                                } else {
                                    // An unknown item aborts the whole purchase before the balance
                                    // is checked or anything is charged.
                                    throw new IllegalArgumentException("don't exist buyitem... kind:"+info.kind+" id:"+info.id+" wpgcode:"+info.wpgcode);
                                }
                                break;
                            }
                            case 2: {
                                ga2_cd[idx] = "present:"+info.kind+","+info.id;
                                ShopData.Item item = set.shoplineup.getPresentShopItem(info.kind, info.id, info.wpgcode);
                                if(item!=null) {
                                    if(item.num!=1) {
                                        itm_price[idx] = item.getPrice();
                                        itm_num[idx] = 1;
                                    } else {
                                        itm_price[idx] = item.getPrice(1);
                                    }
                                    if(!isWPGcodeDB) itm_cd[idx] = item.wpgcode;
                                } else {
                                    throw new IllegalArgumentException("don't exist presentitem... kind:"+info.kind+" id:"+info.id+" wpgcode:"+info.wpgcode);
                                }
                                break;
                            }
                            case 3: {
                                ga2_cd[idx] = "gacha:"+info.kind+"x"+info.id;
                                GachaData gacha = fs.gacha[info.kind];
                                // Prize types 0 and 2 pick the five-pull price and code when id is
                                // above 1, otherwise the one-pull ones. Other prize types always
                                // use the one-pull price and code, with the count taken from
                                // getBasenum(id).
                                if(gacha.prizetype==0 || gacha.prizetype==2) {
                                    itm_price[idx] = (info.id>1 ? gacha.price5 : gacha.price1);
                                    if(!isWPGcodeDB) itm_cd[idx] = (info.id>1 ? gacha.wpgcode5 : gacha.wpgcode1);
                                } else {
                                    itm_price[idx] = gacha.price1;
                                    itm_num[idx] = gacha.getBasenum(info.id);
                                    if(!isWPGcodeDB) itm_cd[idx] = gacha.wpgcode1;
                                }
                                break;
                            }
                            case 6: {
                                ga2_cd[idx] = "set:"+info.id;
                                // kind indexes the happyset table. id appears only in the ga2_cd
                                // label.
                                itm_price[idx] = FluidSetting.getSetting().shop.happyset[info.kind].price;
                                if(!isWPGcodeDB) itm_cd[idx] = FluidSetting.getSetting().shop.happyset[info.kind].wpgcode;
                                break;
                            }
                            // Any other type rejects the whole request.
                            default: throw new IllegalArgumentException();
                        }
                        if(isWPGcodeDB) sb.append("'").append(ga2_cd[idx]).append("'");
                    }
                }
                if(isWPGcodeDB) {
                    sb.append(")");
                    c = etcjdbc.getConnection();
                    ResultSet rs = c.executeQuery(sb.toString());
                    HashMap itm_cdmap = new HashMap();
                    while(rs.next()) {
                        itm_cdmap.put(rs.getString(1), rs.getString(2));
                    }
                    for(int idx=0; idx<list.length; idx++) {
                        itm_cd[idx] = (String)itm_cdmap.get(ga2_cd[idx]);
                        if(itm_cd[idx]==null) {
                            throw new NullPointerException("GA2_CD => ITM_CD mapping not defined in wpgcodetable. GA2_CD="+ga2_cd[idx]);
                        }
                    }
                }
            } finally {
                if(c!=null) c.release();
            }
        }
        
        ItemProcess item = new ItemProcess(wpgmode);
        ItemProcessVO ipvo = item.getCashInfo(lui.ud.userid, null);
        int wc = 0;
        if("0199".equals(ipvo.getResultCode())) {
            System.out.println("WPG ERROR version:"+item.getVersion()+" bcustno:"+lui.ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage());
        } else {
            wc = getRemainCash(ipvo);
        }
        
        // rm is the total given by the caller, not a sum of itm_price. A remote balance below it
        // stops the purchase before itemBuys runs.
        if(wc<rm) {
            throw new Exception("WPG less cash:"+wc+" price:"+rm);
        }
        
        {
            StringBuffer sb = new StringBuffer();
            int res_accash = 0;
            int res_evcash = 0;
            ArrayList items = new ArrayList();
            
            sb.append("WPG Sale log bcustno:").append(lui.ud.userid).append(" items:");
            // Each entry adds "(entry=>code,count)" to the log line and one ItemVO to the
            // purchase.
            for(int idx=0; idx<list.length; idx++) {
                sb.append("(").append(list[idx]).append("=>").append(itm_cd[idx]).append(',').append(itm_num[idx]);
                ItemVO ivo = new ItemVO();
                ivo.setItemCode(itm_cd[idx]);
                ivo.setItemCnt(itm_num[idx]);
                ivo.setMoney(itm_price[idx]);
                items.add(ivo);
                sb.append(")");
            }
            
            ipvo = item.itemBuys(lui.ud.userid, null, items);
    
            // Any result code other than 0000 is logged and turned into AmpedException(111),
            // leaving the stored balance unchanged.
            if(!"0000".equals(ipvo.getResultCode())) {
                String s = "WPG Sale failure... bcustno:"+lui.ud.userid+" error:"+ipvo.getResultCode()+","+ipvo.getResultMessage();
                System.out.println(s);
                throw new AmpedException(111);
            }
            res_accash = ipvo.getRealCash();
            res_evcash = ipvo.getEventCash();
            sb.append(" remaining cash:").append(res_accash).append(",").append(res_evcash);
            
            System.out.println(sb);
            
            // The new balance is the real plus event cash reported by the purchase response. It is
            // stored and returned as a one-element array.
            int remaincash = res_accash+res_evcash;
            lui.ud.items.setRealMoney(remaincash, true);
            return new int[]{ remaincash };
        }
    }
    
    /**
     * State of one cookie's web-auth attempt: the command to send next, how many retries that
     * command has had, and the checker used to tell a fresh pw from a replayed one.
     */
    private static class WAGUser {
        final String cookie;
        final String checker;
        String reqestcmd;
        int retry;
        WAGUser(String cookie) {
            this.cookie = cookie;
            String chk;
            // With plainpassword the checker is the literal "cookie". Otherwise it is the MD5 of
            // COOKIE_MD5, the cookie and "~". prelogin compares it with pw to decide whether pw is
            // a new value to send as min.
            if(GameSetting.getSetting().plainpassword) {
                chk = "cookie";
            } else {
                try {
                    chk = RaldelinUtil.getMD5(COOKIE_MD5+cookie+"~");
                } catch(Exception ex) {
                    chk = COOKIE_MD5;
                }
            }
            this.checker = chk;
            
            setCommand("ST");
        }
        
        /**
         * Switching to a new command restarts its retry count at zero.
         */
        private void setCommand(String cmd) {
            reqestcmd = cmd;
            retry = 0;
        }
        
        /**
         * Never returns normally. The first three calls throw 208 carrying WindyAuthCommand(cmd,
         * attempt 0, 1, 2) and raise retry by one each time. Every later call throws 209 until
         * setCommand resets the count.
         */
        private void sendRequest(int cmd) throws AmpedException {
            if(retry<3) {
                int r = retry++;
                throw new AmpedException(208).setArgument(new WindyAuthCommand(cmd,r));
            } else {
                throw new AmpedException(209);
            }
        }
        
        Object requestWebAuth(final DecipherGetamped2Game auth, final String min) throws AmpedException {
            DecipherGetamped2GameResult res;
            try {
                // Any exception from the service is printed, logged with the cookie masked, and
                // wrapped as 210. retry is left as it was.
                res = auth.requestWebAuth(cookie, min, reqestcmd);
            } catch(Exception ex) {
                ex.printStackTrace();
                // the session cookie is not written to the log
                String msg = String.format("AUTH ERROR requestWebAuth throws Exception. cookie:%s,min:%s,cmd:%s version:%s error:%s,%s",
                        "****", min, reqestcmd, DecipherGetamped2Game.getVersion(), auth.getErrorCode(), auth.getErrorMessage());
                System.out.println(msg);
                throw new AmpedException(210, ex);
            }
            if(res==null) {
                String errcode = auth.getErrorCode();
                // An empty error code means the service asked for another step. For "WP" or "WO"
                // the command is switched and sendRequest throws. The log line and the 210 below
                // are reached only for other commands.
                if("".equals(errcode)) {
                    String rescmd = auth.getResultCmd();
                    if("WP".equals(rescmd)) {
                        setCommand(rescmd);
                        sendRequest(0);
                    } else if("WO".equals(rescmd)) {
                        setCommand(rescmd);
                        sendRequest(1);
                    }
                    System.out.println("AUTH ERROR unknown command. version:"+DecipherGetamped2Game.getVersion()+" cmd:"+rescmd);
                    
                    throw new AmpedException(210, rescmd);
                } else {                
                    // Error codes 2005 and 3300 request a retry without changing the command, so
                    // retry keeps growing and the fourth such reply throws 209. Any other error
                    // code is logged and thrown as 210.
                    if(errorCodeIs(errcode, 2005)) {
                        sendRequest(0);
                    } else if(errorCodeIs(errcode, 3300)) {
                        sendRequest(1);
                    }
                    System.out.println("AUTH ERROR version:"+DecipherGetamped2Game.getVersion()+" error:"+errcode+","+auth.getErrorMessage());
                    
                    throw new AmpedException(210, errcode);
                }
            } else {
                // user status 2 means the account is shut down
                return new Object[]{
                        res.getBcustno(),
                        Integer.valueOf(res.getUserStatus()).intValue()==2 };
            }
        }
        /**
         * Matches the service's exact error text. %02d pads only values below 10, so 2005 becomes
         * "Error Code is --- 2005".
         */
        private boolean errorCodeIs(String errstr, int errcode) {
            return String.format("Error Code is --- %02d", errcode).equals(errstr);
        }
    }
}
