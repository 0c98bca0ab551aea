package ga2.client;
import ga2.client.ui.CharaMakingPanel;
import ga2.client.ui.LoginProgressDialog;
import ga2.client.ui.RegistProgressDialog;
import ga2.client.ui.SDOARealNameCheckWindow;
import ga2.data.EntranceInfo;
import ga2.data.GuildBattleSetting;
import ga2.data.GuildData;
import ga2.data.NPCInfo;
import ga2.data.PlayTimeLimit;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import raldelin.app.Console;
import raldelin.kwt.KWTManager;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;
import raldelin.util.ThreadPool;

public class GetAmped2 {

    public EntranceInfo entrance;
    public Object mainteinfo;

    Console cons;
    KWTManager kwt;

    protected volatile TCPConnection con;
    protected volatile Terminal term;

    /**
     * Stays -1 until enterChannel stores the id from the enter reply.
     */
    private int conid = -1;

    protected final Object chlock = new Object();
    protected volatile int entryid;
    public int process;

    protected volatile ChannelInfo chinfo;
    /**
     * 0 means no connection, 1 means logged in but outside a channel, 2 means inside a channel;
     * transitions are made under chlock.
     */
    protected volatile int constate;
    protected volatile String userid;
    protected volatile String password;
    protected volatile String realuserid;

    /**
     * Placeholder salt used only when no salt URL is configured: the low 16 bits of the clock in
     * base 36, so 0 to 65535 and at most four characters (65535 gives "1ekf").
     */
    protected String pwsalt=
        Integer.toString(((int)System.currentTimeMillis()&0x0000ffff),36);

    protected UserData userdata;
    protected GuildData guilddata;
    protected GuildData.Member guildmember;

    protected boolean firstlogin;
    ArrayList friends = new ArrayList();
    ArrayList blacklists = new ArrayList();
    protected UserInfo ssinfo;

    volatile LoungeInfo[] loungelist;

    protected MailCache mailcache;
    boolean newmessage;
    protected int weekid=-1;

    ConnectionEngine tcpconengine;

    protected ThreadPool pool;

    ChatLogWriter chatlogWriter;

    protected boolean setclientlog;
    public boolean save_clientlog;
    protected byte[] clientlog;
    public int isDuelEntry=-1; //決闘用

    public boolean channelEventChecked;

    public ArrayList lanchinfo=new ArrayList();

    public Inttable lannpcdefname=null; // for LAN

    private boolean islanplay;

    //PlayTimeLimit
    public boolean checktimezone = false;
    public long logintime = 0;
    protected PlayTimeLimit.LimitData lastld = null;
    public int fcmlevel = -1;

    public boolean hasquestdisabled;



    public void login(ChannelInfo ci, LoginProgressDialog dialog) throws AmpedException {
        synchronized (chlock) {
            // Login is only allowed from state 0; a second login without logout fails with error
            // 35.
            if (constate != 0) {
                throw new AmpedException(35);
            }
            if (userid == null || password == null) {
                throw new NullPointerException("No UserID | Password");
            }
            if (mainteinfo != null) {
                boolean maintenancetime = false;
                // The maintenance URL is only probed: if it opens, maintenance is assumed and the
                // client shuts down. Any failure, including a non-String mainteinfo, counts as no
                // maintenance.
                try {
                    URL mainteurl = new URL((String)mainteinfo);
                    InputStream in = mainteurl.openConnection().getInputStream();
                    in.close();
                    maintenancetime=true;
                } catch(Exception e) {
                }
                if(maintenancetime) {
                    shutdownClient();
                }
            }

            // pwsalt取得
            GameSetting set = ga2.setting.GameSetting.getSetting();
            if( set.pwsaltgeturl != null ){
                // Cleared first, so a failed fetch never falls back to the placeholder salt; login
                // is aborted instead.
                pwsalt = "";
                InputStream in = null;
                try{
                    // The configured URL must already end in "?" or "&", since "name=" is appended
                    // directly.
                    URL url = new URL(set.pwsaltgeturl + "name="+encode(userid));
                    URLConnection connection = url.openConnection();
                    // These headers keep caches from returning an old salt; an If-None-Match value
                    // that matches no ETag forces a full response.
                    connection.setRequestProperty("Pragma",        "no-cache");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("If-None-Match", "hogehoge");

                    in = connection.getInputStream();
                    BufferedReader br = 
                        new BufferedReader(
                                new InputStreamReader(in));

                    pwsalt = br.readLine();
                    // No line or "0" from the salt service is a failure (error 65); I/O errors,
                    // including a malformed URL, become error 255.
                    if (pwsalt == null || pwsalt.equals("0")) {
                        System.out.println("CSCI pwsalt error url:" + url);
                        throw new AmpedException(65);
                    }
                    br.close();
                }catch(IOException ioe){
                    ioe.printStackTrace();
                    throw new AmpedException(255);
                }
            }

            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            try {
                // Only an unresolved address is retried, at most 3 attempts with 400 ms pauses.
                // Any other failure, or the third miss, becomes error 32.
                loop:
                    for (int i = 0; i < 3; i++) {
                        try {
                            c.connect();
                            break loop;
                        } catch (UnresolvedAddressException ue) {
                            System.err.println("UnresolvedAddressException --- retry : " + ue);
                            if (i == 2) {
                                throw ue;
                            }
                            Thread.sleep(400);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);
            boolean _firstlogin = false;
            // Default until the server's reply supplies the real id.
            realuserid = userid;
            try {
                // Up to 11 attempts. Errors 49 and 55 are retried every 2 s unless this is the
                // last attempt or the dialog was canceled, so the retries wait about 20 s at most.
                // Each attempt may wait up to 300000 ms for a reply.
                loop:
                    for (int i = 0; i < 11; i++) {
                        try {
                            Object arg = loginArg(i);
                            Object o = _command(t, "login", arg, 300000);
                            // Flag bits: 1 first login, 2 time-zone check, 4 upload client log.
                            // For example, 5 sets first login and log upload but not the time-zone
                            // check.
                            int flags = (Integer)RaldelinUtil.argv(o, 0);
                            _firstlogin = (flags & 1) != 0;
                            checktimezone = (flags & 2) != 0;
                            save_clientlog = (flags & 4) != 0;
                            realuserid = (String)RaldelinUtil.argv(o, 1);
                            weekid = RaldelinUtil.argi(o, 2);

                            //攻城戦のピリオド設定
                            GuildBattleSetting.setPeriod(RaldelinUtil.argi(o, 3));

                            process = RaldelinUtil.argi(o, 4);
                            System.out.println("process:"+process);
                            //clientをWebサイトに誘導
                            String url = (String)RaldelinUtil.argv(o, 5);
                            // The server may send a web page for the client to open.
                            if(RaldelinUtil.isNotEmpty(url)){
                                GetAmped2.getAmped2().gotoWeb(url);
                            }

                            if (dialog != null) {
                                dialog.completed(GameSetting.getSetting().
                                        getLocalText("$title.info.logined"));
                            }
                            break loop;
                        } catch (AmpedException ae) {
                            if ((ae.getErrorID() == 49 || ae.
                                    getErrorID() == 55)
                                    && i != 10 && !(dialog != null && dialog.
                                    canceled)) {
                                System.out.println("make sure ERR_DUPLICATE_LOGIN " + (i+1) + "/10");
                                if (dialog != null) {
                                    dialog.setVisible(true);
                                    String mes = ae.getErrorID() == 49 ?
                                        "$title.info.checkduplicate" :
                                        "$title.info.abnormal_logout";
                                    dialog.setText(GameSetting.getSetting().
                                            getLocalText(mes) + (i+1) + "/10");
                                }

                                Thread.sleep(2000);
                            } else {
                                throw ae;
                            }
                        }
                    }
                    // The client log is sent only if it is enabled locally, exists and the server
                    // set bit 4. It is dropped after a successful login whether or not it was
                    // sent.
                    if(setclientlog && clientlog!=null && save_clientlog)
                        _command(t,"send_clientlog",clientlog);
                    clientlog=null;
            } catch (AmpedException ae) {
                // On any failure the new connection is closed and no state field has changed yet,
                // so constate stays 0.
                c.close();
                throw ae;
            } catch (Exception e) {
                c.close();
                throw new AmpedException(-1, e);
            }

            if (dialog != null) {
                dialog.close();
            } 

            // State is published only after the server accepted the login, and still under chlock.
            userdata.userid = realuserid;
            userdata.password = password;

            con = c;
            term = t;
            chinfo = ci;
            constate = 1;
            firstlogin = _firstlogin;
            // Cleared so the next enterChannel takes a new appearance baseline for createSnapShot.
            ssinfo = null;
            guilddata = null;
            guildmember = null;

            // The previous user's mail cache is closed before one is opened for the new id.
            if (mailcache != null) {
                mailcache.close();
            }
            mailcache = new MailCache(realuserid);
            newmessage = false;

            // The id is copied because the field is volatile and may change before the pooled task
            // runs; chinfo and userdata are still read when it runs.
            final String frealuserid = realuserid;
            pool.start(new Runnable() {
                    public void run() {
                        cons.command(20481, 
                                     frealuserid + ";" + 
                                     chinfo.addr.getHostName() + ";" + 
                                     userdata.info.name + ";" + 
                                     userdata.info.getRank()
                                     ); 
                    }
                });

            invokeGetDiff_FluidSetting(FluidSetting.MASK_GET_DIFF_BASIC);
            if(set.calendarenabled){
                invokeGetCalendarMessage();
                updateCalendarFlag(RaldelinUtil.getNameHash(realuserid), 1);
            }

            //サーバと時間を合わせる
            if (ga2.setting.GameSetting.getSetting().playtimelimitenabled){
                this.updateServerTime();
                logintime = ServerTime.getTime();
            }

            //PlayTimeLimit
            lastld = null;
            fcmlevel = -1;
        }
    }

    // アカウント登録用メソッド
    public Object accountRegistration(ChannelInfo ci, RegistProgressDialog dialog) throws AmpedException {
        // Registration never changes con, term or constate; its connection is always closed in the
        // finally block.
        if (userid == null || password == null) {
            throw new NullPointerException("No UserID | Password");
        }
        Object ret = null;

        synchronized (chlock) {
            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            try {
                loop:
                    for (int i = 0; i < 3; i++) {
                        try {
                            c.connect();
                            break loop;
                        } catch (UnresolvedAddressException ue) {
                            System.err.println("UnresolvedAddressException --- retry : " + ue);
                            if (i == 2) {
                                throw ue ;
                            }
                            Thread.sleep(400);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);

            realuserid = userid;

            try {
                // The value from getpwmd5 is sent, not the raw password.
                Object[] account = new Object[]{userid, getpwmd5()};
                ret = _command(t, "account_registration", account);
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception ex) {
                throw new AmpedException(-1, ex);
            } finally {
                c.close();
            }
        }
        if (dialog != null) {
            dialog.close();
        } 
        return ret;
    }

    /**
     * No-op when fluid settings are disabled or nobody is logged in. The state check and the send
     * share chlock so a logout cannot slip in between.
     */
    public void invokeGetDiff_FluidSetting(int diffmask){
        if(!GameSetting.getSetting().fluidsetting_enabled)
            return;
        System.out.println("invokeGetDiff_FluidSetting!!!!!!!!!!!!!!!!!");
        Object[] params = FluidSetting.getSetting().getDiffMask(diffmask);
        synchronized(chlock){
            if(constate < 1)
                return;
            onewayCommand(new FluidSetting.FluidSetting_DiffHandler(),"getdiff_fs_i",params);
        }
    }

    /**
     * Blocking variant; any failure is printed and yields null.
     */
    public Object getDiff_FluidSetting(int diffmask){
        Object[] params = FluidSetting.getSetting().getDiffMask(diffmask);
        try{
            return command("getdiff_fs", params);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    public void lanconnecttest(ChannelInfo ci) throws Exception {
        // A "host:port" key is added only after the test passes, so a failed host is tested again
        // next time.
        synchronized(lanchinfo){
            if (lanchinfo.contains(ci.addr.getHostName()+":"+ci.addr.getPort())){
                return;
            }
            TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);

            c.lanconnecttest();
            lanchinfo.add(ci.addr.getHostName()+":"+ci.addr.getPort());
        }
    }

    /**
     * SDOA builds use their own transceiver; everything else uses the default one.
     */
    void setTerminalConnection(Terminal t, TCPConnection c){
        if(GameSetting.getSetting().sdoa){
            t.setConnection(c, new TerminalTranseiverSDOAClient(t));
        }else{
            t.setConnection(c);
        }
    }


    /**
     * Repeats the query until the reply is null, an unknown code arrives or 13001 comes with "0".
     * The code and string arrays are read in parallel. Declining registration aborts with error
     * 54.
     */
    public void SDOARealNameCheck()
            throws AmpedException {
        LOOP: while(true){
            Object o = _command(term, "realnamecheck", null);
            if(o == null){
                break LOOP;
            }
            int i[] = (int[])((Object[])o)[0];
            String s[] = (String[])((Object[])o)[1];
            for(int l=0; l<i.length; ++l){
                switch(i[l]){
                    case 0:
                        break;

                    case 13001:
                        if(s[l].equals("0")){
                            return;
                        }
                        break;

                    case 13003:
                        break;

                    case 13002:
                        if(s[l].equals("")){
                            break;
                        }

                        // 登録用ウインドウを出す
                        String ret = AmpedPopupWindow.confiemPopup(GameSetting.getSetting().
                                getLocalText("$fcm.confiem.realname"),kwt);
                        if ("yes".equals(ret)){
                            String osname = System.getProperty("os.name");
                            boolean webs = false;
                            // On Windows 7 the page opens in the web browser; elsewhere it opens
                            // in an in-client window.
                            if(osname != null && (osname.indexOf("Windows 7") != -1) ){
                                webs = true;
                            }
                            if( webs ){
                                gotoWeb( s[l] );
                            }else{
                                SDOARealNameCheckWindow frame = new SDOARealNameCheckWindow(s[l]);
                                AmpedDialog.showAmpedDialog(frame,getKWTManager());
                            }
                        }else{
                            throw new AmpedException(54);
                        }
                        break;

                    default:
                        break LOOP;
                }
            }
        }
    }

    public boolean isFirstLogin() {
        synchronized (chlock) {
            return firstlogin;
        }
    }

    public void setFirstLogin(boolean b) {
        synchronized (chlock) {
            firstlogin = b;
        }
    }

    /**
     * Only "+" is escaped, so "a+b" becomes "a%2Bb"; every other character passes through
     * unchanged.
     */
    String encode(String s){
        String _s = s;

        _s = _s.replace("+", "%2B");

        return _s;
    }

    public boolean isLanPlay() {
        return islanplay;
    }

    public void setLanPlay(boolean b) {
        islanplay = b;
    }

    /**
     * Restores the saved NPC names, clears their admin flag, then drops the table, so a second
     * call does nothing.
     */
    public void resetLanNpcName(){
        if(lannpcdefname == null){
            return;
        }
        Inttable.Iterator ite = lannpcdefname.iterator();
        while(ite.next()){
            String name = (String)ite.value();
            int npcid = ite.key();
            NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
            ni.name = name;
            ni.adminflag = 0;
        }

        lannpcdefname = null;
    }

    /**
     * Only states 1 and 2 log out; from state 2 the channel is left first and failures there are
     * ignored. The snapshot is sent before the connection closes.
     */
    public void logout() {
        switch(constate){
            case 1:
                break;
            case 2:
                try{
                    exitChannel();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }
        createSnapShot(getUserInfo());

        con.close();

        synchronized (chlock) {
            con = null;
            term = null;
            constate = 0;
        }
        // Nulled so the next enterChannel fetches both lists again.
        friends = null;
        blacklists = null;
        setChannelUpdateMask(0);
    }


    /**
     * Sends a snapshot only when entrance enables it and an appearance field differs from the
     * baseline in ssinfo. Errors are printed, never thrown.
     */
    protected void createSnapShot(UserInfo ui){
        try{
            if(entrance != null && entrance.charashot != 0
                    && ssinfo != null && ui != null && 
                    (ssinfo.style != ui.style
                     || ssinfo.head != ui.head || ssinfo.face != ui.face 
                     || ssinfo.body != ui.body || ssinfo.deco != ui.deco 
                     || ssinfo.skin != ui.skin 
                     || ssinfo.accs != ui.accs
                     )){
                System.out.println("snapshot making....");
                CharacterSnapshot css = new CharacterSnapshot(entrance.charashot, ui);
                css.perform(kwt);
                css.sendToServer(this);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            System.err.println("snapshot error....");
        }
    }

    /**
     * Same as logout but entirely under chlock, with no snapshot, and it also resets the duel
     * entry.
     */
    public void errorLogout() {
        synchronized (chlock) {
            System.out.println("errorLogout constate:" + constate);
            switch (constate) {
                case 1:
                    break;
                case 2:
                    try {
                        exitChannel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    return;
            }

            con.close();

            con = null;
            term = null;
            constate = 0;
            isDuelEntry = -1;

            friends = null;
            blacklists = null;
            setChannelUpdateMask(0);
        }
    }

    public void enter(ChannelInfo ci) throws Exception {
        enter(ci,null);
    }

    public void enter(ChannelInfo ci,String playbgm) throws Exception {

        GameSetting setting = GameSetting.getSetting();

        Object o;
        boolean firstlogin = isFirstLogin();
        boolean created = false;
        // Without first login the reply is a pair of user data and a created flag. First login or
        // an uncreated character goes to character making instead of the channel.
        if(firstlogin){
            o = command("get_mydata", Integer.valueOf(0));
        }else{
            o = command("get_mydata", new int[] { 0, 11 });
            created = (Boolean)RaldelinUtil.argv(o,1);
            o = RaldelinUtil.argv(o,0);
        }
        if (firstlogin || !created) {
            updateUserData(o);
            // キャラメイクへ
            ShutterManager.getManager().prepare();
            // The shutter is fully closed before the scene is switched.
            ShutterManager.getManager().closeAndWait();
            CharaMakingPanel.connectch = ci;
            connectEvent(setting.charamakingscene2?23:0);

        } else {
            enterChannel(ci);
            setChannelUpdateMask(1);
            if(setting.myroomstart){
                startFromMyroom();
            }else{
                showWorldMap();
            }
            if(playbgm!=null)
                BGMManager.playBGM(playbgm,false);
        }
    }

    public void enterChannel(ChannelInfo ci) throws AmpedException {
        enterChannel(ci, false);
    }
    public void enterChannel(ChannelInfo ci, boolean stresstest) throws AmpedException {

        Object[] _o=(Object[])null;
        // State 0 fails with error 33; state 1 syncs server time first; state 2 is a channel
        // change.
        switch(constate){
            case 0:
                throw new AmpedException(33);
            case 1:
                updateServerTime();
                break;
            case 2:
                break;
            default:
                throw new RuntimeException("invalid constate : " + constate);
        }

        //自分の今の接続先と同じ所ならenter!
        if(ci.chid == chinfo.chid){
            try {
                _o=(Object[])command("enter",enterArg());
                updateEnteredTime();
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception e) {
                throw new AmpedException(-1, e);
            }
        }else{ //ちがっかった場合
            _o=_enterAnotherChannel(ci);
        }

        synchronized (chlock) {
            // The first element is the connection id and the rest is user data; [7, a, b] gives
            // conid 7 and data [a, b]. A one-element reply is passed whole.
            int cid = ((Integer)_o[0]).intValue();
            conid = cid;

            Object[] o;
            if (_o.length >= 2) {
                o = new Object[_o.length - 1];
                for (int i = 0; i < o.length; i++) {
                    o[i] = _o[i + 1];
                }
            } else {
                o = _o;
            }

            updateUserData(o);

            entryid = userdata.info.entryid;
            System.out.println("enterChannel eid : "+entryid+", "+realuserid);

            constate = 2;

            // Set only on the first entry after login, which cleared it, so channel changes keep
            // the original baseline.
            if (ssinfo == null) {
                ssinfo = userdata.info.clone();
            }

            UserInfo ui = userdata.info;
            System.out.println("userdata.info style:"+ui.style+", accs:"+ui.accs+", weapon"+ui.weapon);
            System.out.println(""+userdata.talkflags.dump());
        }

        if (userdata.relations != null) {
            int[] fuid = null;
            int[] bluid = null;
            // Lists are fetched only when null or empty. Friends come first in the status query: 3
            // friends and 2 blocked give a 5-element list. If neither list was fetched, no query
            // is made.
            if (friends == null || friends.size()==0) {
                fuid = userdata.relations.getFriendUIDs();
                friends = getUserInfoList(fuid);
            }

            if (blacklists == null || blacklists.size()==0) {
                bluid = userdata.relations.getBlackListUIDs();
                blacklists = getUserInfoList(bluid);
            }

            if (fuid != null || bluid != null) {
                int size = (fuid == null ? 0 : fuid.length) + 
                    (bluid == null ? 0 : bluid.length);
                int[] list = new int[size];
                int n = 0;
                if (fuid != null) {
                    for (int l = 0; l < fuid.length; l++) {
                        list[n++] = fuid[l];
                    }
                }
                if (bluid != null) {
                    for (int l = 0; l < bluid.length; l++) {
                        list[n++] = bluid[l];
                    }
                }

                int[] eid = (int[])command("get_status_uid", list);
                processEntryIDUpdate(eid);
            }
        }

        fetchLoungeList(true);

        if (mailcache.checkNewMail()) {
            newMessagesReceived();
        }

        if(ga2.setting.GameSetting.getSetting().sdoa && !stresstest){
            pool.start(new Runnable(){
                public void run(){
                    SDOAClient.checkBalance();                    
                }
            });
        }

        checkShopLineup();
        checkGachaLineup();

        // The chat log is kept only for privileged users and closed once the user no longer is.
        if (userdata.info.isPrivilege()) {
            if (chatlogWriter == null) { //特権ユーザならチャットログを有効化
                chatlogWriter = new ChatLogWriter();
            }
        } else {
            if (chatlogWriter != null) {
                chatlogWriter.close();
                chatlogWriter = null;
            }
        }

        loginGameGuard(userdata.userid);

        channelEventChecked = false;

        this.hasquestdisabled = false;

        invokeChannelUpdate(3);
        invokeGetRadioList();
        invokeGetBonusInfo();
    }

    public void fetchLoungeList(boolean reflesh) throws AmpedException {
        if (reflesh || loungelist == null) {
            setLoungeList((LoungeInfo[])command("get_lounges", null));
        }
    }


    //チャンネルを切り替えるときに使うメソッド
    protected Object[] _enterAnotherChannel(ChannelInfo ci) throws AmpedException {
        if (constate == 0) {
            throw new AmpedException(35);
        }

        if (userid == null || password == null) {
            throw new NullPointerException("No UserID | Password");
        }

        System.out.println("_enterAnotherChannel : " + ci.addr);

        // Open may return the current connection when IP and port match; then only "enter" is sent
        // over it.
        TCPConnection c = TCPConnection.open(ci.addr, tcpconengine);
        Object[] _o;
        if (c == con) {
            System.out.println("SAME CHANNEL IP/PORT : " + 
                    c.getRemoteSocketAddress());
            try {
                _o = (Object[])command("enter", enterArg());
                updateEnteredTime();
                synchronized (chlock) {
                    chinfo = ci;
                    constate = 2;
                }
            } catch (AmpedException ae) {
                throw ae;
            } catch (Exception e) {
                throw new AmpedException(-1, e);
            }
        } else {

            try {
                c.connect();
            } catch (IOException e) {
                throw new AmpedException(32, e);
            }

            Terminal t = new Terminal();
            t.setCommandHandlerThreadPool(pool);

            t.addCommandHandler(new ClientCommandHandler(this));

            setTerminalConnection(t, c);
            try {
                // The new server must accept the entry before the old connection is given up; on
                // failure only the new connection is closed.
                _o = (Object[])_command(t, "enter", enterArg());
                updateEnteredTime();

            } catch (AmpedException ae) {
                c.close();
                throw ae;
            } catch (Exception e) {
                c.close();
                throw new AmpedException(-1, e);
            }

            try {
                // Goes over the old connection, since con and term are not yet replaced; failures
                // are ignored.
                command("channelswitch", new Integer(ci.chid));
            } catch (AmpedException e) {
            }

            // Closes the old connection and resets state to 0 and the friend lists; state 2 and
            // the new connection are installed right after.
            logout();

            synchronized (chlock) {
                con = c;
                term = t;
                chinfo = ci;
                constate = 2;
            }
        }
        return _o;
    }
}
