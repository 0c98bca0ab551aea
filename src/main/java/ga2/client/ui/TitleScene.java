/*
 * Builds and runs the title and login screen. The constructor loads a layout, looks up its named
 * parts, registers itself as their listener, and shows or hides controls according to GameSetting
 * flags, the preset user id and maintenance state. It uses the local panel for the current display
 * size when one exists, otherwise the bundled one. start() puts the container into the root panel,
 * fills in saved credentials and starts the SDOA or LAN flow. Login and registration run their
 * network calls on a worker thread while a progress dialog shows, then read the shared fields ci,
 * lastex and ret_regist. The finished flag blocks further actions once a scene change begins, and
 * mode records which login or registration layout is showing.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SDOAClient;
import ga2.client.SkinManager;
import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.server.data.GameRegisterData;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.net.InetSocketAddress;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.CustomButton;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.RaldelinUtil;

/**
 * Serves as mouse, action and key listener for its own components. Every handler compares the
 * event source with the stored fields, so a field left null, such as lanplay when LAN play is off,
 * never matches.
 */
public class TitleScene extends MouseAdaptor
implements ActionListener, KeyListener{
    /**
     * Root container built from the layout. Every named lookup searches beneath it, and it is the
     * panel that start() hands to the root panel.
     */
    Container cnt;
    TextField userid;
    TextField password;
    /**
     * Confirmation field used only when registering. Pressing enter in it leads to new_account().
     */
    TextField password_cf;
    Container login;
    Container skinedit;
    Container new_account;
    Container change_login;
    Container oneplay;
    Container arcadeplay;
    Container setting;
    Container setting2;
    Container exit;
    Container c_gotoweb;
    Container gotoweb;
    Container reissuepass;
    TextFigure version;
    Container keyboard;
    TextFigure kblabel;
    SoftwareKeyboard kbpanel;
    /**
     * The whole wrapper is a click target toggled by mousePressed, and savelogin is the checkbox
     * inside it. When savelogintype is 0 the wrapper is removed from cnt and savelogin is never
     * looked up, so it stays null.
     */
    Container c_savelogin;
    Container savelogin;
    Container lanplay;
    /**
     * Set to true just before leaving for another scene. After that, actionPerformed returns at
     * once, so a second click cannot start another transition.
     */
    boolean finished;
    /** 0: 普通に入る(登録ON) 1: 登録画面 2: 登録後画面*/
    int mode = 0;
    /**
     * True from the moment the SDOA dialog opens until SDOAChecker receives a result. While it is
     * false in SDOA mode, the login and skinedit buttons open the dialog instead of acting
     * directly.
     */
    boolean sdoaloginshowing;
    Container input;

    /**
     * Passes false for both flags. They are used only when set.sdoa is on, where they are
     * forwarded to setEntrance.
     */
    public TitleScene(){
        this(false, false);
    }
    public TitleScene(boolean quit, boolean errorlogout){
        GameSetting set = GameSetting.getSetting();
        GetAmped2 ga2 = GetAmped2.getAmped2();
        // The bundled layout is the fallback. It is replaced below when a local panel exists for
        // the current size.
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/title2.kwt");
        try{
            Object o;
            // Size 1 selects the xga panel, size 2 the fwxga panel, and any other value the plain
            // panel.
            switch(LookAndFeel.getLAF().getSize()){
            case 1:
                o = set.getLocalContent("panel/title2_xga.kwt");
                break;
            case 2:
                o = set.getLocalContent("panel/title2_fwxga.kwt");
                break;
            default:
                o = set.getLocalContent("panel/title2.kwt");
            }
            // A null result keeps the bundled layout. A non-null result must be a KWTStructHolder,
            // otherwise the cast throws and the catch below keeps the bundled layout.
            if(o!=null){
                srt = ((KWTStructHolder)o).getKWTStruct();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        cnt = srt.createContainer(srt.getLibrary());
        // Computes positions before the named lookups and the bounds edits that follow.
        cnt.updateMatrix();
        userid = (TextField)Container.findNamedComponent("userid", cnt);
        userid.addActionListener(this);
        userid.setTextFilter(new TextFilter.ID());
        c_savelogin = (Container)Container.findNamedComponent("c_savelogin", cnt);
        // With savelogintype 0, nothing is kept. saveLogin(null, null) erases any stored id and
        // password (keys 27 and 28), and the checkbox wrapper is taken off the screen.
        if(set.savelogintype==0){
            saveLogin(null, null);
            if(c_savelogin!=null){
                c_savelogin.disappear();
                c_savelogin.setEnabled(false);
                cnt.remove(c_savelogin);
            }
        }else{
            if(c_savelogin!=null){
                // A click on the wrapper is handled by mousePressed, while the checkbox itself
                // reports through actionPerformed.
                c_savelogin.setCursor(KWTManager.getLibrary().getCursor("finger"));
                c_savelogin.addMouseListener(this);
                String s = set.getLocalText("$title.label.savelogin");
                TextFigure desc = (TextFigure)Container.findNamedFigure("desc", c_savelogin);
                desc.setText(s);
                desc.reduceStrWidth();
                savelogin = (Container)Container.findNamedComponent("savelogin", c_savelogin);
                savelogin.addActionListener(this);
            }
        }
        
        // The maximum id length depends on settings: 127 characters with the ID2 filter for email
        // ids, 20 for tw and vn, and 12 otherwise.
        if(set.userid_email){
            userid.setMaxLen(127);
            userid.setTextFilter(new TextFilter.ID2());
        }else if(set.isLanguage("tw")){
            userid.setMaxLen(20);
        }else if(set.isLanguage("vn")){
            userid.setMaxLen(20);
        }else{
            userid.setMaxLen(12);
        }
        password = (TextField)Container.findNamedComponent("password", cnt);
        password.addActionListener(this);
        password.setSecret(true);
        password.setTextFilter(new TextFilter.ID());
        password_cf = (TextField)Container.findNamedComponent("password_cf", cnt);
        password_cf.addActionListener(this);
        password_cf.setSecret(true);
        password_cf.setTextFilter(new TextFilter.ID());
        login = (Container)Container.findNamedComponent("login", cnt);
        login.addActionListener(this);
        skinedit = (Container)Container.findNamedComponent("skinedit", cnt);
        skinedit.addActionListener(this);
        new_account = (Container)Container.findNamedComponent("new_account", cnt);
        // new_account and change_login get listeners only later, when onRegistAccount() is true.
        // Otherwise their clicks never reach this scene.
        change_login = (Container)Container.findNamedComponent("change_login", cnt);
        
        oneplay = (Container)Container.findNamedComponent("oneplay", cnt);
        oneplay.addActionListener(this);
        arcadeplay = (Container)Container.findNamedComponent("arcadeplay", cnt);
        arcadeplay.addActionListener(this);
        
        setting = (Container)Container.findNamedComponent("setting", cnt);
        setting.addActionListener(this);
        setting2 = (Container)Container.findNamedComponent("btn_setting2", cnt);
        setting2.addActionListener(this);
        Container c_lanplay = (Container)Container.findNamedComponent("c_lanplay", cnt);
        // The LAN button exists only when both arcade mode and LAN play are enabled.
        // skipFrameTo(1) switches the holder to the frame that contains the button before looking
        // it up.
        if(set.arcademodeenabled && set.lanplayenabled){
            c_lanplay.skipFrameTo(1);
            lanplay = (Container)Container.findNamedComponent("lanplay", c_lanplay);
            lanplay.addActionListener(this);
        }else{
            c_lanplay.setVisible(false);
        }
        // Arcade mode swaps the setting and play buttons for their arcade counterparts, so exactly
        // one of each pair is visible.
        setting.setVisible(!set.arcademodeenabled);
        setting2.setVisible(set.arcademodeenabled);
        oneplay.setVisible(!set.arcademodeenabled);
        arcadeplay.setVisible(set.arcademodeenabled);
        ((ImageFigure)Container.findNamedFigure("arcademessage", cnt)).setVisible(set.arcademodeenabled);
        ((ImageFigure)Container.findNamedFigure("arcade_loginback", cnt)).setVisible(set.arcademodeenabled);
        c_gotoweb = (Container)Container.findNamedComponent("c_gotoweb", cnt);
        exit = (Container)Container.findNamedComponent("btn_exit", cnt);
        exit.addActionListener(this);
        // The web link is offered only outside the MSN entrance and when no user id was preset. In
        // that case gotoweb is the same container as c_gotoweb; otherwise gotoweb stays null.
        if(!ga2.isEntranceMSN() && ga2.preset_uid==null){
            c_gotoweb.setVisible(true);
            gotoweb = c_gotoweb;
            gotoweb.addActionListener(this);
        }else{
            c_gotoweb.setVisible(false);
        }
        String url = GameSetting.getSetting().getLocalTextOrNull("$title.gotoweb.url");
        // Registration is off when the setting is disabled and the URL text is null or empty. Then
        // change_login is hidden and disabled along with the link.
        if(!GameSetting.getSetting().titleaccountregistrationenabled
            && (url==null || url.equals(""))){
            //最初から登録サイトをOFFにしていた場合は、サイトのリンクを一切ださない。
            c_gotoweb.setVisible(false);
            c_gotoweb.setEnabled(false);
            change_login.setVisible(false);
            change_login.setEnabled(false);
            if(gotoweb!=null){
                gotoweb.setVisible(false);
                gotoweb.setEnabled(false);
            }
        }
        reissuepass = (Container)Container.findNamedComponent("btn_reissuepass", cnt);
        // The reissue button is shown only when the entrance provides a non-empty reissue URL and
        // the server is not in maintenance. actionPerformed opens that URL.
        if(ga2.entrance!=null && ga2.entrance.reissuepass!=null
                && !ga2.entrance.reissuepass.equals("") && !ga2.maintenance){
            reissuepass.addActionListener(this);
            ((TextFigure)Container.findNamedFigure("l_reissuepass", cnt)).reduceStrWidth();
        }else{
            reissuepass.setVisible(false);
            ((TextFigure)Container.findNamedFigure("l_reissuepass", cnt)).setVisible(false);
        }
        
        // In SDOA mode the entrance is chosen here, before any login, from the saved entrance id.
        if(set.sdoa){
            setSdoaipInfo(quit, errorlogout);
        }
        
        version = (TextFigure)Container.findNamedFigure("version", cnt);
        ImageFigure formac = (ImageFigure)Container.findNamedFigure("title_formac", cnt);
        // The Mac-only figure is removed on every other platform.
        if(formac!=null && !Console.isMac()){
            cnt.removeFigure(formac);
        }
        keyboard = (Container)Container.findNamedComponent("keyboard", cnt);
        if(keyboard!=null){
            if(set.softwarekeyboard){
                keyboard.addActionListener(this);
                keyboard.setVisible(true);
                TextFigure lbl = (TextFigure)Container.findNamedFigure("kblabel", cnt);
                lbl.reduceStrWidth();
                lbl.setVisible(true);
                // The software keyboard sends its keys to this scene, which passes them to
                // whichever of userid or password has focus. Its host, kbcnt, is resized to the
                // keyboard's bounds before the keyboard is added.
                kbpanel = new SoftwareKeyboard(new TextFilter.ID());
                kbpanel.addKeyListener(this);
                Container kbc = (Container)Container.findNamedComponent("kbcnt", cnt);
                kbc.bnd.w = kbpanel.bnd.w;
                kbc.bnd.h = kbpanel.bnd.h;
                kbc.updateMatrix();
                kbc.add(kbpanel);
            }else{
                // With the feature off, the toggle is hidden and disabled, so kbpanel stays null.
                keyboard.disappear();
                keyboard.setEnabled(false);
                keyboard.setVisible(false);
                kblabel = (TextFigure)Container.findNamedFigure("kblabel", cnt);
                kblabel.setVisible(false);
            }
        }
        Container c_playwarning = (Container)Container.findNamedComponent("c_playwarning", cnt);
        if(c_playwarning!=null){
            // The play warning is shown only for the cn language.
            if(set.isLanguage("cn")){
                c_playwarning.setVisible(true);
            }else{
                c_playwarning.setVisible(false);
            }
        }
        // Registration sets the starting mode. It begins at 1 (the registration form) but becomes
        // 2 when flag 0 is set or a saved user id exists. In the second case flag 0 is set in
        // memory, so later starts go straight to mode 2.
        if(onRegistAccount()){
            mode = 1;
            ClientSetting cs = ClientSetting.getSetting();
            if(cs.isFlag(0)){
                mode = 2;
            }else if(cs.loaded){
                String userid = (String)cs.map.get(27);
                if(userid!=null && userid.length()>0){
                    cs.setFlag(0);
                    mode = 2;
                }
            }
            new_account.addActionListener(this);
            ((CustomButton)new_account).setMethod(4, null);
            change_login.addActionListener(this);
        }
        
        //メンテナンス中チェック
        if(ga2.maintenance){
            if(mode==1){
                if(gotoweb!=null){
                    gotoweb.setEnabled(false);
                    gotoweb.disappear();
                }
                mode = 2;
            }
            login.setEnabled(false);
            new_account.setEnabled(false);
            change_login.setEnabled(false);
            skinedit.setEnabled(false);
            userid.setEnabled(false);
            password.setEnabled(false);
            password_cf.setEnabled(false);
            login.disappear();
            new_account.disappear();
            change_login.disappear();
            skinedit.disappear();
            userid.disappear();
            password.disappear();
            password_cf.disappear();
            ((TextFigure)Container.findNamedFigure("uidlabel", cnt)).setText("");
            ((TextFigure)Container.findNamedFigure("pwlabel", cnt)).setText("");
            ((TextFigure)Container.findNamedFigure("pwcf_label", cnt)).setText("");
            if(c_savelogin!=null){
                c_savelogin.disappear();
            }
        }else{
            ((Container)Container.findNamedComponent("c_maintenance", cnt)).setVisible(false);
            ((Container)Container.findNamedComponent("c_maintenance", cnt)).disappear();
        }
    }
    /**
     * Registration controls are used only when the setting enables them and preset_uid is null.
     */
    private boolean onRegistAccount(){
        if(GameSetting.getSetting().titleaccountregistrationenabled
            && GetAmped2.getAmped2().preset_uid==null){
            return true;
        }
        return false;
    }
    /**
     * entranceIDに対応した接続先を設定する
     * ClientSettingのキー54を読む
     */
    private void setSdoaipInfo(boolean quit, boolean errorlogout){
        int entranceid = 0;          // ga2.setEntrance()を行うID 0～
        Object o = ClientSetting.getSetting().map.get(54);
        if(o!=null){
            entranceid = ((Integer)o).intValue();
        }
        GetAmped2.getAmped2().setEntrance(entranceid, quit, errorlogout);
    }
    /**
     * With exitgame set and language kr, the game guard is closed and the process exits instead of
     * showing the scene. A preset id or password is written into its field, which is then hidden
     * together with its label. A preset password puts one character into both password fields, so
     * the non-empty checks in login() and new_account() pass.
     */
    public void start(GetAmped2 ga2, boolean exitgame){
        GameSetting set = GameSetting.getSetting();
        if(exitgame && set.isLanguage("kr")){
            ga2.closeGameGuard();
            System.exit(0);
            return;
        }
        if(ga2.preset_uid!=null){
            userid.setText(ga2.preset_uid);
            userid.disappear();
            userid.setEnabled(false);
            cnt.removeFigure(Container.findNamedFigure("uidlabel", cnt));
            if(c_savelogin!=null){
                c_savelogin.disappear();
            }
        }
        if(ga2.preset_passwd!=null){
            password.setText("?");
            password.disappear();
            password.setEnabled(false);
            cnt.removeFigure(Container.findNamedFigure("pwlabel", cnt));
            if(c_savelogin!=null){
                c_savelogin.disappear();
            }
            password_cf.setText("?");
            password_cf.disappear();
            password_cf.setEnabled(false);
            cnt.removeFigure(Container.findNamedFigure("pwcf_label", cnt));
        }
        // The container is swapped into the root panel before focus is requested, so userid
        // receives the focus.
        ga2.getRootPanel().exchangePanel(cnt,1);
        ga2.getRootPanel().setUpdateRepaint(true);
        userid.requestFocus();
        // Saved credentials are restored only when savelogintype is nonzero. inputSaveLogin skips
        // a non-empty userid, so a preset id takes precedence.
        if(set.savelogintype!=0){
            inputSaveLogin();
        }
        int ver = ga2.getPackageVersion();
        if(ver==-1){
            version.setText("-.-");
        }else{
            // The upper 16 bits go before the dot and the lower 16 bits after it. For example,
            // 0x00020005 shows "2.5", and -1 shows "-.-".
            version.setText((ver>>>16)+"."+(ver&0xffff));
        }
        BGMManager.playBGM("title",false);
        if(ga2.isshowfcmcaution){
            ga2.isshowfcmcaution = false;
        }
        // SDOA mode hides id and password entry, moves login 150 to the left and clears the login
        // background texture. The SDOA dialog then opens after 3000 ms.
        if(set.sdoa){
            userid.disappear();
            password.disappear();
            ((TextFigure)Container.findNamedFigure("uidlabel", cnt)).setText("");
            ((TextFigure)Container.findNamedFigure("pwlabel", cnt)).setText("");
            if(c_savelogin!=null){
                c_savelogin.disappear();
            }
            login.bnd.x -= 150;
            ((ImageFigure)Container.findNamedFigure("loginback", cnt)).setTexture(null);
            // This thread only waits. showSDOALoginDialog queues the actual UI work through
            // GLRegistry, so it does not run on this thread.
            new Thread(){
                public void run(){
                    try{Thread.sleep(3000);}catch(Exception e){}
                    showSDOALoginDialog();
                }
            }.start();
        }
        // When isLanPlay() reports true, the LAN window opens right away. The flag and the LAN NPC
        // names are reset in every case while LAN play is enabled.
        if(set.lanplayenabled){
            if(ga2.isLanPlay()){
                lanplay();
            }
            ga2.setLanPlay(false);
            ga2.resetLanNpcName();
        }
    }
    /**
     * The work is registered with GLRegistry rather than run immediately. That work marks the
     * dialog as showing, sets the input method to passive mode and enables input methods, then
     * opens the SDOA dialog. Finally it adds a 1x1 SDOAChecker to cnt, which polls for the result
     * every frame.
     */
    void showSDOALoginDialog(){
        GLRegistry.registerProc(new GLRunnable(){
            public void run(GLGraphics g){
                sdoaloginshowing = true;
                Console c = Console.getConsole();
                c.setInputMethodPassiveMode(true);
                cnt.getKWTManager().enableInputMethods(true);
                SDOAClient.showLoginDialog();
                SDOAChecker c2 = new SDOAChecker();
                c2.setRect(0,0,1,1);
                cnt.add(c2);
            }
        });
    }
    /**
     * Fills fields only when userid is empty. Type 1 restores the id from key 27, and type 2
     * restores both the id and the password from key 28. If either value was found, the checkbox
     * is ticked. For example, type 1 with a stored id "abc" sets userid to "abc" and leaves
     * password alone.
     */
    void inputSaveLogin(){
        ClientSetting cl = ClientSetting.getSetting();
        GameSetting set = GameSetting.getSetting();
        String _uid = null;
        String _pass = null;
        if(userid.getText().equals("")){
            if(set.savelogintype==1 || set.savelogintype==2){
                _uid = (String)cl.map.get(27);
            }
            if(set.savelogintype==2){
                _pass = (String)cl.map.get(28);
            }
            if(_uid!=null || _pass!=null){
                if(savelogin!=null){
                    ((AmpedCheckbox2)savelogin).setSelected(true);
                }
                if(_uid!=null){
                    userid.setText(_uid);
                }
                if(_pass!=null){
                    password.setText(_pass);
                }
            }
        }
    }
    //	イベントを関連づける
    public void actionPerformed(ActionEvent e){
        if(finished){
            return;
        }
        Object src = e.getSource();
        // Enter in userid moves focus to password. Enter in password moves to the confirmation
        // field only in mode 1 with both fields filled; otherwise it tries login().
        if(src==userid){
            password.requestFocus();
            password.playSound(1035);
        }else if(src==password){
            if(userid.getText().length()>0 && password.getText().length()>0 && mode==1){
                password_cf.requestFocus();
                password_cf.playSound(1035);
            }else{
                login();
            }
        }else if(src==login){
            // In SDOA mode the first press opens the SDOA dialog instead. isskinedit set to false
            // tells SDOAChecker to call login() once a session arrives.
            if(GameSetting.getSetting().sdoa && !sdoaloginshowing){
                isskinedit = false;
                showSDOALoginDialog();
            }else{
                login();
            }
        }else if(src==password_cf){
            new_account();
        }else if(src==new_account){
            new_account();
        }else if(src==change_login){
            // Acts only in mode 1. It plays the title2 "login" method and switches to mode 2, the
            // login layout.
            if(mode==1){
                ((Container)Container.findNamedComponent("title2", cnt)).performMethodAndWait("login");
                userid.requestFocus();
                userid.playSound(1035);
                mode = 2;
            }
        }else if(src==skinedit){
            cnt.playSound(1004);
            skinedit.performMethodAndWait("blink");
            if(GameSetting.getSetting().sdoa && !sdoaloginshowing){
                isskinedit = true;
                showSDOALoginDialog();
            }else{
                skinedit();
            }
        }else if(src==setting || src==setting2){
            cnt.playSound(1004);
            setting.performMethodAndWait("blink");
            setting();
        }else if(src==oneplay){
            cnt.playSound(1029);
            oneplay.performMethod("blink");
            oneplay();
        }else if(src==exit){
            cnt.playSound(1004);
            exit.performMethodAndWait("blink");
            exit();
        }else if(src==keyboard){
            keyboard();
        }else if(src==savelogin){
            // The checkbox's new state goes to saveLogin(boolean), which may ask for confirmation.
            saveLogin(((AmpedCheckbox2)savelogin).isSelected());
        }else if(src==arcadeplay){
            cnt.playSound(1029);
            arcadeplay.performMethod("blink");
            arcadeplay();
        }else if(src==gotoweb){
            // In mode 2 this switches back to the registration form (mode 1). In any other mode it
            // opens the configured URL when the text exists.
            if(mode==2){
                ((Container)Container.findNamedComponent("title2", cnt)).performMethodAndWait("entryRegist");
                mode = 1;
            }else{
                GetAmped2 ga2 = GetAmped2.getAmped2();
                if(ga2!=null){
                    //getLocalText()のMissingResourceExceptionを回避する
                    String url = GameSetting.getSetting().getLocalTextOrNull("$title.gotoweb.url");
                    if(url!=null){
                        ga2.gotoWeb(url);
                    }
                }
            }
        }else if(src==lanplay){
            cnt.playSound(1029);
            lanplay.performMethod("blink");
            lanplay();
        }else if(src==reissuepass){
            if(GetAmped2.getAmped2()!=null){
                GetAmped2.getAmped2().gotoWeb(GetAmped2.getAmped2().entrance.reissuepass);
            }
        }
    }

    /**
     * A click on the wrapper passes the opposite of the checkbox's current state. Only the branch
     * that looks up savelogin adds this listener.
     */
    public void mousePressed(MouseEvent e){
        Object src = e.getSource();
        if(src==c_savelogin){
            saveLogin(!((AmpedCheckbox2)savelogin).isSelected());        
        }
    }

    /**
     * Keys from the software keyboard go to the focused field. If neither userid nor password has
     * focus the key is dropped, and password_cf never receives one.
     */
    public void keyPressed(KeyEvent e){
        if(userid.isFocused()){
            userid.postEvent(e);
        }else if(password.isFocused()){
            password.postEvent(e);
        }
    }
    public void keyReleased(KeyEvent e){}
    public void keyTyped(KeyEvent e){
        if(userid.isFocused()){
            userid.postEvent(e);
        }else if(password.isFocused()){
            password.postEvent(e);
        }
    }
    
    /**
     * ログインする。
     * 終了後チャンネル選択へ移行します。
     */
    ChannelInfo ci;
    /**
     * Holds the last AmpedException from the worker's attempts. It is null when the final attempt
     * succeeded or no address was tried, and login() reads it to build its error dialog.
     */
    AmpedException lastex;
    /**
     * Returns false without sound when either field is empty. The worker is started before the
     * progress dialog is shown, and it closes the dialog as its last step. After showAmpedDialog
     * returns, the method handles a cancel, runs the SDOA real-name check, waits for the worker,
     * and then checks whether a connection exists.
     */
    boolean login(){
        if(userid.getText().length()==0){
            return false;
        }
        if(password.getText().length()==0){
            return false;
        }
        cnt.playSound(1004);
        login.performMethodAndWait("blink");
        LoginProgressDialog d = new LoginProgressDialog();
        Thread t = loginproc(d);
        AmpedDialog.showAmpedDialog(d,cnt.getKWTManager());
        
        GetAmped2 ga2 = GetAmped2.getAmped2();
        GameSetting gs = GameSetting.getSetting();
        // On cancel the worker is interrupted and the session is ended with errorLogout.
        if(d.canceled){
            t.interrupt();
            ga2.errorLogout();
            return false;
        }
        if(gs.sdoa){
            try{
                ga2.SDOARealNameCheck();
            }catch(Exception ex){
                AmpedDialog.showErrorDialog(null, ex, cnt.getKWTManager());
                ex.printStackTrace();
                ga2.errorLogout();
                return false;
            }
        }
        try{
            // The worker closes d as its last step, so by this point it has usually finished. The
            // join waits at most 10000 ms more.
            t.join(10000);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(ga2.getConnectionState()==0){
            //ゲームサーバーログイン失敗の場合
            String mes = lastex!=null ? lastex.getMessage() : null;
            // A colon at index 0 to 3 means the exception message is used as the dialog text;
            // otherwise the default text is used. For example, "12:bad" has its colon at 2 and is
            // shown, while "Connection refused" gives -1 and passes null.
            int index = mes!=null ? mes.indexOf(':') : -1;
            if(index>=0 && index<=3){
                AmpedDialog.showErrorDialog(lastex.getMessage(), lastex, cnt.getKWTManager());
            }else{
                AmpedDialog.showErrorDialog(null, lastex, cnt.getKWTManager());
            }
            return false;
        }
        //ここまで正常に動作した場合ログインさせる。
        ClientSetting clientSetting = ClientSetting.getSetting();
        // If nothing is stored yet but flag 0 is already set, storage stays empty. Otherwise the
        // current id and password are written according to savelogintype, and type 1 keeps only
        // the id.
        if(gs.savelogintype!=0){
            String _uid = (String)clientSetting.map.get(27);
            String _pass = (String)clientSetting.map.get(28);
            if(_uid==null && _pass==null && clientSetting.isFlag(0)){
            
            }else{
                saveLogin(getLoginUserID(), password.getText());
            }
        }
        // Flag 0 is set and saved once, after the first successful login. The constructor uses it
        // to start in mode 2.
        if(!clientSetting.isFlag(0)){
            clientSetting.setFlag(0);
            clientSetting.save();
        }
        mode = 2;

        // For cn only: requests field 13 of get_mydata. If its first value is true,
        // ChangeNamePopup is shown again and again until isChange is true. Any exception shows an
        // error, logs out and fails the login.
        if(gs.isLanguage("cn")){
            try{
                //ユーザー名の実名登録チェック
                Object o = ga2.command("get_mydata",new int[]{13});
                if(o!=null){
                    Object[] arg = (Object[])RaldelinUtil.argv(o,0);
                    if(arg!=null){
                        if(((Boolean)RaldelinUtil.argv(arg,0)).booleanValue()){
                            ChangeNamePopup cnp;
                            do{
                                cnp = new ChangeNamePopup((String)RaldelinUtil.argv(arg,1));
                                // The popup moves from its own centre to the centre of the screen.
                                Vector2D v0 = cnp.getGlobalPosition(cnp.bnd.w*0.5f,cnp.bnd.h*0.5f);
                                Vector2D v = LookAndFeel.getLAF().getSizeDimension();
                                cnp.setMotion(v0,new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)),0);
                                cnp.show(cnt.getKWTManager());
                            }while(!cnp.isChange);
                        }
                    }
                }
            }catch(Exception ex){
                AmpedDialog.showErrorDialog(null, ex, cnt.getKWTManager());
                ex.printStackTrace();
                ga2.logout();
                return false;
            }
        }
        try{
            //チャンネル情報を取って、チャンネル選択へ
            ChannelInfo[] list = (ChannelInfo[])ga2.command("get_channels",null);
            ga2.setChannels(list);
            finished = true;
            cnt.performMethodAndWait("logined");
            if(gs.autochannelselect){
                ChannelInfo chinfo = ga2.autoSelectChannel(GameSetting.getSetting().ranklimitenabled);
                if(chinfo!=null){
                    ga2.enter(chinfo);
                }else{
                    ChannelSelectScene css = new ChannelSelectScene();
                    css.start(ga2);
                }
            }else{
                ChannelSelectScene css = new ChannelSelectScene();
                css.start(ga2);
            }
            return true;
        }catch(Exception ex){
            AmpedDialog.showErrorDialog(null, ex, cnt.getKWTManager());
            ex.printStackTrace();
            System.out.println("channel connection failed......");
            ga2.logout();
            return false;
        }
    }
    /**
     * The worker sleeps 700 ms, sets the credentials, then tries entrance addresses from a random
     * start, wrapping around. For example, with 3 addresses and i = 1 it tries 1, 2, 0. Null
     * entries are skipped, error 32 moves on to the next address, and any other error stops. d is
     * closed at the end in every case.
     */
    Thread loginproc(final LoginProgressDialog d){
        Thread t = new Thread(){
            public void run(){
                GetAmped2 ga2 = GetAmped2.getAmped2();
                try{Thread.sleep(700);}catch(Exception e){}
                ga2.setUserID(getLoginUserID(), password.getText());
                ci = new ChannelInfo();
                ci.chid = -1;
                String[] ip = ga2.entranceip;
                int i = (int)(Math.random()*ip.length);
                lastex = null;
                for(int l=0;l<ip.length;l++){
                    int port = 7000;
                    String ipstr = ip[(i+l)%ip.length];
                    if(ipstr==null){
                        continue;
                    }
                    // Splits "host:7100" into host "host" and port 7100. Without a colon, port
                    // 7000 is used.
                    if(ipstr.indexOf(':')>=0){
                        int c = ipstr.indexOf(':');
                        port = Integer.parseInt(ipstr.substring(c+1));
                        ipstr = ipstr.substring(0,c);
                    }
                    ci.addr = new InetSocketAddress(ipstr, port);
                    try{
                        ga2.login(ci, d);
                        break;
                    }catch(AmpedException e){
                        if(e.getErrorID() != 32){
                            lastex = e;
                            System.out.println("login failed... "+e+"  no retry.");
                            break;
                        }else{
                            lastex = e;
                            // The printed attempt number is l+2, the next try, out of ip.length in
                            // total.
                            System.out.println("login failed... "+e+"  retry:"+(l+2)+"/"+ip.length);
                        }
                    }
                }
                d.close();
            }
        };
        t.start();
        return t;
    }
    /**
     * Result of accountRegistration, set by the registproc worker. It is reset to null before each
     * registration and stays null if every attempt failed.
     */
    private Object ret_regist = null;
    /**
     * アカウント登録する。
     */
    boolean new_account(){
        if(mode==2){
            ((Container)Container.findNamedComponent("title2", cnt)).performMethodAndWait("entryRegist");
            mode = 1;
            return false;
        }
        if(userid.getText().length()==0){
            //"登録するIDを入力してください。"
            AmpedPopupWindow.smallInfoPopup("$error.account.registration.empty.id", password_cf, 1);
            userid.requestFocus();
            return false;
        }
        if(password.getText().length()==0){
            //"登録するPassを入力してください。"
            AmpedPopupWindow.smallInfoPopup("$error.account.registration.empty.pass", password, 1);
            password.requestFocus();
            return false;
        }
        if(password_cf.getText().length()==0){
            //"同じパスワードを入力してください。"
            AmpedPopupWindow.smallInfoPopup("$error.account.registration.empty.passcheck", password_cf, 1);
            password_cf.requestFocus();
            return false;
        }
        if(!password.getText().equals(password_cf.getText())){
            //"同じパスワードを入力してください。"
            AmpedPopupWindow.smallInfoPopup("$error.account.registration.notequal.passcheck", password_cf, 1);
            password_cf.requestFocus();
            return false;
        }
        cnt.playSound(1004);
        // Stops any method running on the button so that blink can play.
        new_account.cancelMethod();
        new_account.performMethodAndWait("blink");
        RegistProgressDialog d = new RegistProgressDialog();
        ret_regist = null;
        Thread t = registproc(d);
        AmpedDialog.showAmpedDialog(d,cnt.getKWTManager());
        try{
            t.join(10000);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // A null result after waiting means no registration reply arrived, and a generic error is
        // shown.
        if(ret_regist==null){
            AmpedPopupWindow.smallInfoPopup("$error.amped.10", password_cf, 1);
            return false;
        }
        try{
            //登録結果にURLがあればブラウザを開く
            if(ret_regist instanceof GameRegisterData){
                GameRegisterData grd = (GameRegisterData)ret_regist;
                grd.getUserID();
                //先にlogin()で入室させるので、一旦文字列を編集禁止にする
                userid.setEditable(false);
                password.setEditable(false);
                password_cf.setEditable(false);
                String url = grd.getCv_url();
                // A non-empty cv_url from the registration result is opened in the browser before
                // logging in.
                if(RaldelinUtil.isNotEmpty(url)){
                    GetAmped2.getAmped2().gotoWeb(url);
                }
            }
            login();
        }catch(AmpedException ae){
            // Error 57 shows the fixed message for an id that is already registered. Any other
            // error shows the message carried by the registration result when that result is a
            // GameRegisterData.
            switch(ae.getErrorID()){
            case 57:
                //"すでに登録されているIDです。"
                AmpedPopupWindow.smallInfoPopup("$error.amped.39", password_cf, 1);
                break;
            default:
                if(ret_regist instanceof GameRegisterData){
                    GameRegisterData grd = (GameRegisterData)ret_regist;
                    AmpedPopupWindow.smallInfoPopup(grd.getMessage(), password_cf, 1);
                }
                break;
            }
        }
        // Returns true even when the catch ran.
        return true;
    }
    /**
     * Uses the same address rotation as loginproc but calls accountRegistration and stores its
     * result in ret_regist. It also overwrites ci and lastex, which the login path shares.
     */
    Thread registproc(final RegistProgressDialog d){
        Thread t = new Thread(){
            public void run(){
                GetAmped2 ga2 = GetAmped2.getAmped2();
                try{Thread.sleep(700);}catch(Exception e){}
                ga2.setUserID(getLoginUserID(), password.getText());
                ci = new ChannelInfo();
                ci.chid = -1;
                String[] ip = ga2.entranceip;
                int i = (int)(Math.random()*ip.length);
                lastex = null;
                for(int l=0;l<ip.length;l++){
                    int port = 7000;
                    String ipstr = ip[(i+l)%ip.length];
                    if(ipstr==null){
                        continue;
                    }
                    if(ipstr.indexOf(':')>=0){
                        int c = ipstr.indexOf(':');
                        port = Integer.parseInt(ipstr.substring(c+1));
                        ipstr = ipstr.substring(0,c);
                    }
                    ci.addr = new InetSocketAddress(ipstr, port);
                    try{
                        ret_regist = ga2.accountRegistration(ci, d);
                        break;
                    }catch(AmpedException e){
                        if(e.getErrorID() != 32){
                            lastex = e;
                            System.out.println("regist failed... "+e+"  no retry.");
                            break;
                        }else{
                            lastex = e;
                            System.out.println("regist failed... "+e+"  retry:"+(l+2)+"/"+ip.length);
                        }
                    }
                }
                d.close();
            }
        };
        t.start();
        return t;
    }
    /**
     * アバター設定へ移行する。
     */
    void skinedit(){
        GetAmped2 ga2 = GetAmped2.getAmped2();
        GameSetting set = GameSetting.getSetting();
        String uid = getLoginUserID();
        String pw = password.getText();
        if(uid.length()==0){
            return;
        }
        if(pw.length()==0){
            return;
        }
        ga2.setUserID(uid, pw);
        ChannelInfo ci = new ChannelInfo();
        ci.chid = 0;
        String[] ip = ga2.entranceip;
        int i = (int)(Math.random()*ip.length);
        String ipstr = null;
        // The loop stops at the first non-null entry. If every entry is null, ipstr stays null.
        for(int l=0;l<ip.length && ipstr==null;l++){
            ipstr = ip[(i+l)%ip.length];
        }
        int port = 7000;
        if(ipstr!=null && ipstr.indexOf(':')>=0){
            int c = ipstr.indexOf(':');
            port = Integer.parseInt(ipstr.substring(c+1));
            ipstr = ipstr.substring(0,c);
        }
        ci.addr = new InetSocketAddress(ipstr, port);
        try{
            ga2.login(ci);
            if(ga2.isFirstLogin()){
                AmpedPopupWindow.smallInfoPopup("$skin.error.firstlogin", skinedit, 1);
                ga2.logout();
                return;
            }
            Object o = ga2.command("get_mydata",new int[]{0, 1});
            ga2.updateUserData(o);
            UserData ud = ga2.getUserData();
            MyRoomData.Setting mrs = (MyRoomData.Setting)ga2.command("get_myroomsetting",null);
            if(set.sdoa){
                try{
                    ga2.SDOARealNameCheck();
                }catch(Exception ex){
                    AmpedDialog.showErrorDialog(null, ex, cnt.getKWTManager());
                    ex.printStackTrace();
                    ga2.errorLogout();
                    return;
                }
            }
            // The connection is closed before the scene change, since the data was already
            // fetched.
            ga2.logout();
            if(GameSetting.getSetting().savelogintype!=0){
                ClientSetting clientSetting = ClientSetting.getSetting();
                String _uid = (String)clientSetting.map.get(27);
                String _pass = (String)clientSetting.map.get(28);
                if(_uid!=null || _pass!=null){
                    saveLogin(uid, pw);
                }
            }
            finished = true;
            cnt.performMethodAndWait("logined");
            SkinEditScene ses = new SkinEditScene();
            ses.setUserData(ud);
            ses.setBackGround(mrs.bgcolor);
            ses.getContainer().addActionListener(ga2.new ExitSkinEditListener());
            ses.start(ga2);
        }catch(AmpedException ae){
            if(set.sdoa){
                AmpedDialog.showErrorDialog(null, ae, cnt.getKWTManager());
            }
            ae.printStackTrace();
            System.out.println("channel connection failed......");
            if(ga2.getConnectionState()!=0){
                ga2.logout();
            }
        }
    }
    /**
     * Login, registration, the workers and skin edit all take the id through here, unchanged from
     * the field.
     */
    String getLoginUserID(){
        String _userid = userid.getText();
    	return _userid;
    }
    /**
     * 設定画面に遷移する。
     */
    void setting(){
        // Plays the "logined" method before handing over to SettingScene.
        GetAmped2 ga2 = GetAmped2.getAmped2();
        cnt.performMethodAndWait("logined");
        SettingScene ss = new SettingScene();
        ss.start(ga2);
    }
    /**
     * 終了する
     */
    void exit(){
        // Opens the finish URL, plays the "logined" method, saves the skin cache and closes the
        // game guard before ending the process.
        GetAmped2.getAmped2().gotoFinishURL();
        cnt.performMethodAndWait("logined");
        SkinManager.getManager().saveSkinToCache();
        GetAmped2.getAmped2().closeGameGuard();
        System.exit(0);
    }
    /**
     * ワンプレイ
     */
    void oneplay(){
        // Shown through AmpedDialog on this scene's manager.
        OnePlayDialog c = new OnePlayDialog();
        AmpedDialog.showAmpedDialog(c,cnt.getKWTManager());
    }
    /**
     * アーケードモードメニューに遷移する。
     */
    void arcadeplay(){
        GetAmped2 ga2 = GetAmped2.getAmped2();
        cnt.performMethodAndWait("logined");
        ArcadeModeSelectScene ss = new ArcadeModeSelectScene();
        ss.start(ga2);
    }
    /**
     * LAN対戦に遷移する
     */
    void lanplay(){
        // Shown on this scene's KWT manager.
        LanPlayWindow lanplay = new LanPlayWindow();
        lanplay.show(cnt.getKWTManager());
    }
    /**
     * IDとパスを入力してから「登録完了」をおされた場合
     * ログインフォームに設定する。
     */
    public void finishAccountRegistration(String id, String pass){
        userid.setText(id);
        password.setText(pass);
        c_gotoweb.setVisible(false);
    }
    /**
     * Enabling opens SaveLoginConfirmPopup, and the checkbox follows the answer. Confirming stores
     * "" and declining stores null. Real credentials are written only after the next successful
     * login. For example, with type 2 a confirmation stores "" in keys 27 and 28, and login() then
     * sees a non-null id and saves the real values.
     */
    private void saveLogin(boolean issavelogin){
        if(issavelogin){
            //ログイン情報の保存を有効にする場合は確認ポップアップを表示する
            SaveLoginConfirmPopup slcp = new SaveLoginConfirmPopup();
            Vector2D v0 = cnt.getKWTManager().getCursorPos(new Vector2D());
            Vector2D v = LookAndFeel.getLAF().getSizeDimension();
            // The popup moves from the cursor to the centre of the screen, clipped to the screen
            // size.
            slcp.setMotion(v0, slcp.clipPosition(new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)), v));
            slcp.show(cnt.getKWTManager());
            ((AmpedCheckbox2)savelogin).setSelected(slcp.isSave());
            String s = slcp.isSave() ? "":null;
            saveLogin(s, s);
        }else{
            ((AmpedCheckbox2)savelogin).setSelected(false);
            saveLogin(null, null);
        }
    }
    /**
     * Type 0 clears both keys, saving only if something was stored. Type 1 stores the id and
     * clears the password, and type 2 stores both. Any other type writes nothing. The file goes to
     * bin/cache/clientsetting, with bin/cache created when missing; failures are only logged.
     */
    void saveLogin(String _uid, String _pass){
        GameSetting set = GameSetting.getSetting();
        ClientSetting clientSetting = ClientSetting.getSetting();
        boolean save = false;
        switch(set.savelogintype){
        case 0:
            String __uid = (String)clientSetting.map.get(27);
            String __pass = (String)clientSetting.map.get(28);
            if(__uid==null && __pass==null){
                break;
            }
            clientSetting.map.put(27, null);
            clientSetting.map.put(28, null);
            save = true;
            break;
        case 1:
            clientSetting.map.put(27, _uid);
            clientSetting.map.put(28, null);
            save = true;
            break;
        case 2:
            clientSetting.map.put(27, _uid);
            clientSetting.map.put(28, _pass);
            save = true;
            break;
        }
        if(save){
            try{
                File current = new File("bin/cache");
                if(!current.isDirectory()){
                    current.mkdir();
                }
                clientSetting.save("bin/cache/clientsetting");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * Tracks the toggled state. keyboard() flips it and plays "hide" or "show" on kbpanel.
     */
    private boolean showkeyboard = false;
    void keyboard(){
        if(showkeyboard){
            showkeyboard = false;
            kbpanel.performMethodAndWait("hide");
        }else{
            showkeyboard = true;
            kbpanel.performMethodAndWait("show");
        }
    }
    /**
     * Records which button opened the SDOA dialog, so SDOAChecker resumes the right action.
     */
    boolean isskinedit = false;
    /**
     * SDOAのログイン結果を監視してログイン処理へつなぐ
     */
    class SDOAChecker extends Component{
        public void updateFrame(){
            SDOAClient.LoginResult res = SDOAClient.getLoginResult();
            if(res!=null){
                System.out.println("SDOAClient.LoginResult....");
                System.out.println(res.nErrorCode);
                System.out.println(res.szSndaid);
                System.out.println(res.pbstrTitle);
                userid.setText(res.szSndaid);
                password.setText(res.szSessionId);
                if(res.szSessionId!=null && res.szSessionId.length()>0){
                    // A zero-delay timer event on the event queue runs the action outside
                    // updateFrame.
                    KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
                        public void timerInvoked(TimerEvent e){
                            if(isskinedit){
                                skinedit();
                            }else{
                                login();
                            }
                        }
                    });
                }
                disappear();
                sdoaloginshowing = false;
                Console c = Console.getConsole();
                c.setInputMethodActiveMode();
            }
        }
    }
    /**
     * ok sets save and closes the popup; cancel just closes it, so isSave stays false.
     */
    static class SaveLoginConfirmPopup extends AmpedPopupWindow{
        private Container ok;
        private Container cancel;
        private boolean save = false;
        SaveLoginConfirmPopup(){
            super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/savelogin.kwt"));
        }
        /**
         * Hook that wires the buttons once the layout exists. The text key ends with
         * savelogintype, so type 2 reads "$title.confirm.savelogin.type2".
         */
        protected void finishContainerData(){
            ok = (Container)findNamedComponent("ok", this);
            ok.addActionListener(this);
            cancel = (Container)findNamedComponent("cancel", this);
            cancel.addActionListener(this);
            RichTextFigure desc = (RichTextFigure)findNamedFigure("desc", this);
            GameSetting set = GameSetting.getSetting();
            desc.setText(
                    set.getLocalText("$title.confirm.savelogin.type"+set.savelogintype));
        }
        public void actionPerformed(ActionEvent e){
            Object src = e.getSource();
            if(src==ok){
                save = true;
                end();
            }else if(src==cancel){
                end();
            }
        }
        public boolean isSave(){
            return save;
        }
    }
}
