/*
 * Builds the settings screen: a tab bar inside a supplied container picks one of five Setting
 * panels (graphics, key and controller control, sound and BGM, voice chat, info). Each panel is
 * laid out from the "kwtdocs/settings2.kwt" library and writes the user's choices straight into
 * the shared ClientSetting. setContainer must run before setPanel, because it looks up the scroll
 * pane and tab bar. setPanel turns a tab index into a panel number through the tab's item list,
 * finishes the previous panel and shows a fresh one. Key rows are Key objects that label
 * themselves from a static key-code table and light up while held; clicking one opens a ButtonSet
 * popup to capture a new code, which Control swaps among its rows and writes back to the key map.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.VoiceChatManager;
import ga2.data.BGMInfo;
import ga2.data.DuelData;
import ga2.data.DungeonData;
import ga2.data.EventSceneData;
import ga2.data.GuardianData;
import ga2.data.InitialKeyConfig;
import ga2.data.LoungeData;
import ga2.data.PracticeData;
import ga2.data.StreetfightData;
import ga2.data.TournamentData;
import ga2.data.UnitedfightData;
import ga2.data.VoiceChatConstants;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedTab2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.app.Sound;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.StaticModel;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Place;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Selectable;
import raldelin.kwt.Slider;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.FastList;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.SoundManager;
import raldelin.util.Vector2DPool;

public class SettingPanel implements ActionListener{
    /**
     * Kind codes passed to Key.setKey and kept in Key.type; ButtonSet uses them to choose which
     * input rules apply, and KEY_KIND_SHORTCUT gets the strictest checks.
     */
    public static final int KEY_KIND_BUTTON=0;
    public static final int KEY_KIND_HOTKEY=1;
    public static final int KEY_KIND_SHORTCUT=2;

    /**
     * Maps raw key codes to the label a Key row shows. Codes with no entry fall back to the single
     * character of the code, so 65 shows as "A" while 16 shows the shift label.
     */
    static final Inttable nmap=new Inttable();
    static{
        nmap.put(16,"$setting.ctrl.keyboard.shift");
        nmap.put(32,"$setting.ctrl.keyboard.space");
        nmap.put(10,"$setting.ctrl.keyboard.enter");
        nmap.put(17,"$setting.ctrl.keyboard.control");
        nmap.put(27,"$setting.ctrl.keyboard.escape");
        nmap.put(18,"$setting.ctrl.keyboard.alt");
        nmap.put(9,"$setting.ctrl.keyboard.tab");
        nmap.put(38,"$setting.ctrl.keyboard.up");
        nmap.put(40,"$setting.ctrl.keyboard.down");
        nmap.put(39,"$setting.ctrl.keyboard.right");
        nmap.put(37,"$setting.ctrl.keyboard.left");
        nmap.put(33,"$setting.ctrl.keyboard.page_up");
        nmap.put(34,"$setting.ctrl.keyboard.page_down");
        nmap.put(35,"$setting.ctrl.keyboard.end");
        nmap.put(36,"$setting.ctrl.keyboard.home");
        nmap.put(127,"$setting.ctrl.keyboard.delete");
        nmap.put(155,"$setting.ctrl.keyboard.insert");
        nmap.put(96,"Num0");
        nmap.put(97,"Num1");
        nmap.put(98,"Num2");
        nmap.put(99,"Num3");
        nmap.put(100,"Num4");
        nmap.put(101,"Num5");
        nmap.put(102,"Num6");
        nmap.put(103,"Num7");
        nmap.put(104,"Num8");
        nmap.put(105,"Num9");
        nmap.put(106,"*"); // テンキーの*
        nmap.put(107,"+");
        nmap.put(109,"-");
        nmap.put(110,".");
        nmap.put(111,"/");
        
        // Fills 112..123 as F1..F12 and 61440..61451 as F13..F24; e.g. l=11 gives 123 -> "F12" and
        // 61451 -> "F24".
        for(int l=0;l<12;l++){
            nmap.put(112+l,"F"+(l+1));
            nmap.put(61440+l,"F"+(l+13));
        }
        
        // コントローラーのボタン
        for(int l=0;l<16;l++){
            // Controller buttons use codes from 4096 upward, numbered from 1 for display: 4096 ->
            // "1", 4111 -> "16". This is the same range Key._ispressed treats as controller input.
            nmap.put(4096+l,String.valueOf(l+1));
        }
    }
    
    
    /**
     * Layout structure loaded once in the constructor; every panel below builds itself from lib
     * panels such as "e:ctr" or "e:gfx".
     */
    KWTStruct srt;
    Library lib;
    Container cnt;
    ScrollPane scroll;
    AmpedTab2 tab;
    /**
     * Panel now shown in the scroll pane; setPanel calls its finish before replacing it.
     */
    Setting current;
    GameSetting set;
    /**
     * Shared client settings; every panel writes user choices into it as soon as events arrive,
     * with no separate save step here.
     */
    ClientSetting cs;
    
    /**
     * Only loads settings and the layout. setContainer must follow before setPanel, since scroll
     * and tab stay null until then.
     */
    public SettingPanel(){
        set=GameSetting.getSetting();
        cs=ClientSetting.getSetting();
        srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/settings2.kwt");
        lib=srt.getLibrary();
        cons=Console.getConsole();
        audio=cons.getAudioManager();
    }
    
    /**
     * Looks up the named scroll pane and tab bar and registers for tab events. It then appends
     * optional tabs to the comma list held in tab parameter 50, which getNumber later reads back.
     */
    public void setContainer(Container c){
        this.cnt=c;
        scroll=(ScrollPane)Container.findNamedComponent("scroll",c);
        tab=(AmpedTab2)Container.findNamedComponent("tab",c);
        tab.addActionListener(this);
        // The "tab.5" item is added only off Mac and when voice chat is enabled; the "tab.6" item
        // is added for the kr and kr-2 languages.
        if(!Console.isMac() && GameSetting.getSetting().voicechatenabled){
            tab.setItemsString(tab.getParam(50)+",$setting.tab.5");
        }
        if(GameSetting.getSetting().isLanguage("kr","kr-2")){       
            tab.setItemsString(tab.getParam(50)+",$setting.tab.6");
        }
        
        // タブの数が多い場合はタブ幅を調整する
        int num=tab.getItemLength();
        // Shrinks each tab so all of them fit: e.g. 6 tabs of width 120 in a 600-wide scroll pane
        // need 720, so the width becomes round(600/6) = 100.
        int width=((int[])tab.getParam(49))[0];
        if(num*width > ((ScrollPane)scroll).bnd.w){
            tab.setTabWidth(Math.round((((ScrollPane)scroll).bnd.w/num)));
        }
    }
    public Container getContainer(){
        return cnt;
    }
    
    /**
     * Maps the tab index to a panel number through getNumber and builds a new panel each time.
     * Widget state is therefore rebuilt on each switch, and values carry over only through cs.
     */
    public void setPanel(int i){
        // Runs before the new panel is built so the outgoing panel can stop what it started, e.g.
        // the voice chat loopback test.
        if(current!=null) current.finish();
        Setting c;
        switch(getNumber(i)){
            case 0: // graphics
                c=new Graphics();
                break;
            case 1: // control
                c=new Control();
                break;
            case 2: // sound
                c=new Audio();
                break;
            case 3: // voicechat
                c=new VoiceChat();
                break;
            case 4: // info
                c=new Information();
                break;
            // Numbers outside 0..4, including -1 from an empty item list, leave the scroll pane
            // content unchanged.
            default: return;
        }
        scroll.setContent(c);
        this.current=c;
    }
    /**
     * Takes the i-th comma item of tab parameter 50 (or the last item when i is past the end) and
     * reads the text after its last dot as a number. It then shifts that to a panel number:
     * "$setting.tab.1" -> 0 graphics, "tab.2" -> 1 control, "tab.4" -> 2 sound, "tab.5" -> 3 voice
     * chat, "tab.6" -> 4 info.
     */
    int getNumber(int i){
        String str=(String)tab.getParam(50);
        if(RaldelinUtil.isEmpty(str)) return -1;
        int cnt=0;
        StringTokenizer token=new StringTokenizer(str,",");
        while(token.hasMoreTokens()){
            str=token.nextToken();
            if(cnt==i) break;
            cnt++;
        }
        
        token=new StringTokenizer(str,".");
        while(token.hasMoreTokens()) str=token.nextToken();
        
        // Items 4 and above drop one extra step, so both 3 and 4 end as 2. A non-numeric last
        // segment throws NumberFormatException here.
        int num=new Integer(str).intValue();
        if(num>=4) num--; // １つずれる
        num--;
        
        return num;
    }
    
    /**
     * Tab events are registered in setContainer but produce no action in this method.
     */
    public void actionPerformed(ActionEvent e){
    }
    
    /**
     * Base for all tab panels. It reroutes two controller codes and provides the finish hook that
     * setPanel calls on the panel being replaced.
     */
    public class Setting extends Container{
        @Override
        public Component getCurrentControlComponent(int check) {
            // 4100 and 4101 are controller buttons 5 and 6 in nmap; handing them to the tab bar
            // lets those buttons switch tabs whichever panel is shown.
            if(check == 4100 || check == 4101){
                return tab; // この2つの入力はタブに渡す
            }else{
                return super.getCurrentControlComponent(check);
            }
        }
        
        public void finish(){
        }
    }
    
    Console cons;
    AudioManager audio;
    
    /**
     * Both helpers delegate to the VoiceChatManager singleton. VoiceChat pairs them through
     * setTestMode and finish, so loopback stops when the tab is left.
     */
    protected void beginLoopBackMode() {
        VoiceChatManager.getInstance().beginLoopBackMode();
    }

    protected void endLoopBackMode() {
        VoiceChatManager.getInstance().endLoopBackMode();
    }
    
    /**
     * Key binding panel with rows for nine action buttons, four hotkeys and up to twelve
     * shortcuts. It also has a keyboard/gamepad switch and two two-way options, all read from and
     * written to cs.ctr.
     */
    public class Control extends Setting{
        Container dev0;
        Container dev1;
        TextFigure gamepad;
        Container guard0;
        Container guard1;
        Container teamaim0;
        Container teamaim1;
        Container initbtn;
        /**
         * btn indices follow setDevice: 0 jump, 1 aim, 2 atk1, 3 atk2, 4 weapon, 5..8 up, down,
         * right, left; hot 0..3 are hot1..hot4.
         */
        Key[] btn=new Key[9];
        Key[] hot=new Key[4];
        /**
         * sc slots stay null when the layout has no matching "sc<n>" component, so every sc loop
         * checks for null. The btn and hot arrays are used without such checks, so the layout must
         * supply all their rows.
         */
        Key[] sc=new Key[12];
        
        Control(){
            ContainerData cd=lib.getPanel("e:ctr");
            setContainerData(cd,lib);
            bnd.set(cd.bnd);
            
            // dev0 (keyboard) and dev1 (gamepad) share one group, so picking one clears the other.
            CheckboxGroup g=new CheckboxGroup();
            dev0=(Container)findNamedComponent("dev0",this);
            dev0.addActionListener(this);
            ((Selectable)dev0).setCheckboxGroup(g);

            dev1=(Container)findNamedComponent("dev1",this);
            dev1.addActionListener(this);
            ((Selectable)dev1).setCheckboxGroup(g);
            
            gamepad=(TextFigure)findNamedFigure("gamepad",this);
            
            findKeys(btn,"btn");
            findKeys(hot,"hot");
            findKeys(sc,"sc");

            initbtn=(Container)findNamedComponent("initbtn",this);
            initbtn.addActionListener(this);

            // The aim and both attack rows also light up while certain hotkeys are held, via
            // Key.updateFrame; e.g. btn[1] responds to hot2, hot3 and hot4 but not hot1.
            btn[1].link=new Key[]{hot[1],hot[2],hot[3]};
            btn[2].link=new Key[]{hot[0],hot[2],hot[3]};
            btn[3].link=new Key[]{hot[0],hot[1],hot[3]};
            
            // つながっているコントローラーの名前をセット
            int nc=cons.getNumControllers();
            if(nc > 0){
                Controller _c=cons.getController(0);
                if( _c != null ){
                    gamepad.setText(_c.getDeviceID());
                }else{
                    gamepad.setText("---");
                }
            }
            //================
            
            // 操作キーかゲームパッド
            if(cs.ctr.device!=0 && nc > 0){
                ((Selectable)dev1).setSelected(true);
                setVisibleMoveBtn(false);
                setDevice(1);
            }else{
                if(nc==0) dev1.setEnabled(false);
                ((Selectable)dev0).setSelected(true);
                setVisibleMoveBtn(true);
                setDevice(0);
            }
            
            // 誤爆防止
            set.isLanguage("kr");
            // A new group for each option pair keeps the guard and teamaim choices independent of
            // the device radios and of each other.
            g=new CheckboxGroup();
            guard0=(Container)findNamedComponent("guard0",this);
            guard0.addActionListener(this);
            ((Selectable)guard0).setCheckboxGroup(g);
            guard1=(Container)findNamedComponent("guard1",this);
            guard1.addActionListener(this);
            ((Selectable)guard1).setCheckboxGroup(g);
            
            // guardmode 0 selects guard0 and any other value selects guard1; teamaim true selects
            // teamaim1.
            if(cs.ctr.guardmode == 0){
                ((Selectable)guard0).setSelected(true);
            }else{
                ((Selectable)guard1).setSelected(true);
            }
            //================
            
            // チームに配慮する
            g=new CheckboxGroup();
            teamaim0=(Container)findNamedComponent("teamaim0",this);
            teamaim0.addActionListener(this);
            ((Selectable)teamaim0).setCheckboxGroup(g);
            teamaim1=(Container)findNamedComponent("teamaim1",this);
            teamaim1.addActionListener(this);
            ((Selectable)teamaim1).setCheckboxGroup(g);
            
            if(cs.ctr.teamaim){
                ((Selectable)teamaim1).setSelected(true);
            }else{
                ((Selectable)teamaim0).setSelected(true);
            }
            //================
        }

        /**
         * Fills k from components named n+index (e.g. "btn0".."btn8") and links each Key back to
         * this panel so it can call changeKey. Missing components leave null slots.
         */
        void findKeys(Key[] k,String n){
            for(int l=0;l<k.length;l++){
                Container c=(Container)findNamedComponent(n+l,this);
                if(c != null){
                    k[l]=new Key();
                    k[l].ctr=this;
                    k[l].setContainer(c);
                }
            }
        }

        /**
         * Hides the labels of the four move rows and disables their containers, so they neither
         * show nor accept clicks.
         */
        void setVisibleMoveBtn(boolean b){
            btn[5].btn.setVisible(b);
            btn[6].btn.setVisible(b);
            btn[7].btn.setVisible(b);
            btn[8].btn.setVisible(b);
            btn[5].cnt.setEnabled(b);
            btn[6].cnt.setEnabled(b);
            btn[7].cnt.setEnabled(b);
            btn[8].cnt.setEnabled(b);
        }
        
        /**
         * Switches the key map being edited: device 0 uses cs.ctr.kbmap, otherwise the gamepad map
         * for controller 0's device id. It then loads every row from that map and the shortcut
         * rows from cs.ctr.sckey.
         */
        void setDevice(int i){
            cs.ctr.device=i;

            ClientSetting.KeyMap m;
            if(i==0){
                m=cs.ctr.kbmap;
            }else{
                // とりあえず0番のコントローラーのIDを取得する
                Controller c=Console.getConsole().getController(0);
                // Needs a controller at index 0; the constructor selects gamepad mode only when at
                // least one is attached.
                m=cs.ctr.getGamePadMap(c.getDeviceID());
            }
            
            btn[0].setKey(m.jump,KEY_KIND_BUTTON);
            btn[1].setKey(m.aim,KEY_KIND_BUTTON);
            btn[2].setKey(m.atk1,KEY_KIND_BUTTON);
            btn[3].setKey(m.atk2,KEY_KIND_BUTTON);
            btn[4].setKey(m.weapon,KEY_KIND_BUTTON);
            btn[5].setKey(m.up,KEY_KIND_BUTTON);
            btn[6].setKey(m.down,KEY_KIND_BUTTON);
            btn[7].setKey(m.right,KEY_KIND_BUTTON);
            btn[8].setKey(m.left,KEY_KIND_BUTTON);
            hot[0].setKey(m.hot1,KEY_KIND_HOTKEY);
            hot[1].setKey(m.hot2,KEY_KIND_HOTKEY);
            hot[2].setKey(m.hot3,KEY_KIND_HOTKEY);
            hot[3].setKey(m.hot4,KEY_KIND_HOTKEY);

            // For the keyboard map only: a code shared by two buttons, by a button and a hotkey,
            // or equal to sckey[3] resets the map to defaults. E.g. jump=32 and atk1=32 triggers
            // initKey(m,true).
            if(i==0){
                // チェック： 同じキーが二つ以上有ったらリセットする
                for(int p=0;p<btn.length;p++){
                    for(int q=0;q<btn.length;q++){
                        if(p!=q && btn[p].key==btn[q].key ||
                                cs.ctr.sckey[3]==btn[q].key){
                            initKey(m,true);
                            break;
                        }
                    }
                    for(int q=0;q<hot.length;q++){
                        if(btn[p].key==hot[q].key ||
                                cs.ctr.sckey[3]==hot[q].key){
                            initKey(m,true);
                            break;
                        }
                    }
                }
            }

            // Copies only as many shortcuts as there are both sckey entries and non-null sc rows.
            for(int l=0;l<cs.ctr.sckey.length;l++){
                if(l<sc.length && sc[l]!=null) sc[l].setKey(cs.ctr.sckey[l],KEY_KIND_SHORTCUT);
            }
        }
        
        /**
         * Restores defaults into map m and refreshes the rows. With b true the defaults come from
         * set.initkeyconf (keyboard), with b false from fixed controller codes. Both branches
         * reset the shortcuts to 10, 9, 123, 17, which nmap shows as Enter, Tab, F12 and Control.
         */
        void initKey(ClientSetting.KeyMap m,boolean b){
            if(b){
                // 有効なキーは、この設定で初期化する
                InitialKeyConfig initkeys = set.initkeyconf;
                m.set(initkeys);
                btn[0].setKey(initkeys.jump,KEY_KIND_BUTTON);
                btn[1].setKey(initkeys.aim,KEY_KIND_BUTTON);
                btn[2].setKey(initkeys.atk1,KEY_KIND_BUTTON);
                btn[3].setKey(initkeys.atk2,KEY_KIND_BUTTON);
                btn[4].setKey(initkeys.weapon,KEY_KIND_BUTTON);
                btn[5].setKey(initkeys.up,KEY_KIND_BUTTON);
                btn[6].setKey(initkeys.down,KEY_KIND_BUTTON);
                btn[7].setKey(initkeys.right,KEY_KIND_BUTTON);
                btn[8].setKey(initkeys.left,KEY_KIND_BUTTON);
                hot[0].setKey(initkeys.hot1,KEY_KIND_HOTKEY);
                hot[1].setKey(initkeys.hot2,KEY_KIND_HOTKEY);
                hot[2].setKey(initkeys.hot3,KEY_KIND_HOTKEY);
                hot[3].setKey(initkeys.hot4,KEY_KIND_HOTKEY);
                cs.ctr.sckey[0]=10;
                cs.ctr.sckey[1]=9;
                cs.ctr.sckey[2]=123;
                cs.ctr.sckey[3]=17;
                sc[0].setKey(cs.ctr.sckey[0],KEY_KIND_SHORTCUT);
                sc[1].setKey(cs.ctr.sckey[1],KEY_KIND_SHORTCUT);
                sc[2].setKey(cs.ctr.sckey[2],KEY_KIND_SHORTCUT);
                sc[3].setKey(cs.ctr.sckey[3],KEY_KIND_SHORTCUT);
            }else{
                // Controller defaults in nmap numbering: jump button 4, aim 3, atk1 1, atk2 2,
                // weapon 10, hotkeys 5 to 8.
                m.set(4099,4096,4097,4098,4105);
                m.setHot(4100,4101,4102,4103);
                btn[0].setKey(4099,KEY_KIND_BUTTON);
                btn[1].setKey(4098,KEY_KIND_BUTTON);
                btn[2].setKey(4096,KEY_KIND_BUTTON);
                btn[3].setKey(4097,KEY_KIND_BUTTON);
                btn[4].setKey(4105,KEY_KIND_BUTTON);
                hot[0].setKey(4100,KEY_KIND_HOTKEY);
                hot[1].setKey(4101,KEY_KIND_HOTKEY);
                hot[2].setKey(4102,KEY_KIND_HOTKEY);
                hot[3].setKey(4103,KEY_KIND_HOTKEY);
                cs.ctr.sckey[0]=10;
                cs.ctr.sckey[1]=9;
                cs.ctr.sckey[2]=123;
                cs.ctr.sckey[3]=17;
                sc[0].setKey(cs.ctr.sckey[0],KEY_KIND_SHORTCUT);
                sc[1].setKey(cs.ctr.sckey[1],KEY_KIND_SHORTCUT);
                sc[2].setKey(cs.ctr.sckey[2],KEY_KIND_SHORTCUT);
                sc[3].setKey(cs.ctr.sckey[3],KEY_KIND_SHORTCUT);
            }
        }
        
        /**
         * Writes the codes shown in the rows back into the active device's map and into
         * cs.ctr.sckey. changeKey calls it after each swap, so the stored settings follow the
         * screen.
         */
        void applykeys(){
            int i=cs.ctr.device;

            ClientSetting.KeyMap m;
            if(i==0){
                m=cs.ctr.kbmap;
            }else{
                // とりあえず0番のコントローラーのIDを取得する
                Controller c=Console.getConsole().getController(0);
                m=cs.ctr.getGamePadMap(c.getDeviceID());
            }
            m.jump=btn[0].key;
            m.aim=btn[1].key;
            m.atk1=btn[2].key;
            m.atk2=btn[3].key;
            m.weapon=btn[4].key;
            m.up=btn[5].key;
            m.down=btn[6].key;
            m.right=btn[7].key;
            m.left=btn[8].key;
            m.hot1=hot[0].key;
            m.hot2=hot[1].key;
            m.hot3=hot[2].key;
            m.hot4=hot[3].key;
            
            for(int l=0;l<cs.ctr.sckey.length;l++){
                if(l<sc.length && sc[l]!=null) cs.ctr.sckey[l]=sc[l].key;
            }
        }
        
        @Override
        public void updateFrame(){
            Console cons=Console.getConsole();
            for(int l=0;l<btn.length;l++) btn[l].updateFrame(cons);
            for(int l=0;l<hot.length;l++) hot[l].updateFrame(cons);
            for(int l=0;l<sc.length;l++){
                if(sc[l]!=null) sc[l].updateFrame(cons);
            }
            
            // The reset button is enabled only while cs.ctr.checkInit() returns false.
            initbtn.setEnabled(!cs.ctr.checkInit());
            
            super.updateFrame();
            repaint();
        }
        
        /**
         * Swaps two codes across all rows: rows holding k0 get k1 and rows holding k1 get k0, so a
         * new binding never duplicates another row. E.g. setting jump (32) to 90 while atk1 holds
         * 90 leaves jump 90 and atk1 32.
         */
        void changeKey(int k0,int k1){
            for(int l=0;l<btn.length;l++) btn[l].changeKey(k0,k1);
            for(int l=0;l<hot.length;l++) hot[l].changeKey(k0,k1);
            for(int l=0;l<sc.length;l++){
                if(sc[l]!=null) sc[l].changeKey(k0,k1);
            }
            
            applykeys();
        }

        /**
         * Option radios write straight to cs.ctr and device radios reload the rows. The reset
         * button asks for confirmation, then resets the current device's map.
         */
        public void actionPerformed(ActionEvent e){
            Object src=e.getSource();
            
            if(src==guard0){
                cs.ctr.guardmode=0;
            }else if(src==guard1){
                cs.ctr.guardmode=1;
            }
            
            if(src==teamaim0){
                cs.ctr.teamaim=false;
            }else if(src==teamaim1){
                cs.ctr.teamaim=true;
            }
            
            if(src==dev0){
                setVisibleMoveBtn(true);
                setDevice(0);
            } else if(src==dev1){
                setVisibleMoveBtn(false);
                setDevice(1);
            }
            
            // 標準キーに戻す
            if(src==initbtn){
                // Only a "yes" answer resets; keyboard mode uses the initkeyconf defaults and
                // gamepad mode the fixed controller codes.
                if(AmpedPopupWindow.smallConfiemPopup("$setting.ctrl.initbtn.confirm",this,0).equals("yes")){
                    if(cs.ctr.device==0){
                        initKey(cs.ctr.kbmap,true);
                    }else{
                        Controller c=Console.getConsole().getController(0);
                        initKey(cs.ctr.getGamePadMap(c.getDeviceID()),false);
                    }
                }
            }
        }
        @Override
        protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm){
            for(int i = 0; i < btn.length; i++){
                addControlKey(btn[i], result, cclip, tmpm);
            }
            for(int i = 0; i < hot.length; i++){
                addControlKey(hot[i], result, cclip, tmpm);
            }
            for(int i = 0; i < sc.length; i++){
                addControlKey(sc[i], result, cclip, tmpm);
            }
            super.getControlComponents(result, cclip, tmpm);
        }

        /**
         * A key counts when it reports itself as a controller target, which Key always does. Its
         * point is kept only if it lies inside cclip; otherwise the vector goes back to
         * Vector2DPool.
         */
        private void addControlKey(Key key,ArrayList<Vector2D> result,Rect2D cclip,KWTMatrix tmpm){
            if(key==null) return;
            if(key.isControllerTarget() || isControllerTarget(key.cnt)){
                Vector2D v = key.cnt.getControlPos(Vector2DPool.get(),tmpm);
                if(cclip.contains(v.x, v.y)){
                    System.err.println("target!!! : "+v+", "+key.cnt);
                    result.add(v);
                }else{
                    Vector2DPool.put(v);
                }
            }
        }
    }
    
    // キー設定入力用ポップアップ
    class ButtonSet extends AmpedPopupWindow{
        /**
         * Code captured by the popup, which Key.mousePressed reads after show returns; -1 means
         * nothing was accepted.
         */
        int btn=-1;
        
        int keytype;
        Key key;
        /**
         * Set by Key.mouseReleased; updateFrame reads controller buttons only once it is true.
         */
        boolean released=false;
        
        /**
         * Builds the capture popup from the "e:btnset" panel, centred by using half the screen
         * size as both motion points. type selects the input rules and k is the row being edited.
         */
        ButtonSet(int type,Key k){
            super(srt.getLibrary().getPanel("e:btnset"),srt.getLibrary());
            Vector2D p=new Vector2D().set(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
            setMotion(p,p);
            opensid=1029;
            closesid=1023;
            keytype=type;
            key=k;
            released=false;
        }
        
        public void start(){
            requestFocus();
            super.start();
        }
        
        /**
         * Acts only on events whose ID is 401. Such a key closes the popup, and btn is set only
         * when the code passes the rules for the row's kind.
         */
        public boolean processKeyEvent(KeyEvent e){
            if(e.getID()==401){
                // With PS4_CONTROL on, Escape is passed on without closing the popup or capturing
                // a code.
                if(KWTManager.PS4_CONTROL && e.getKeyCode()==27)
                    return super.processKeyEvent(e);
                end();
                // Shortcut rules: sc[3] accepts only checkKey codes, and codes bound in the
                // keyboard map are refused. A code held by sc[3] is also refused if this row's
                // current code fails checkKey, because the swap would hand sc[3] that code.
                if(keytype==KEY_KIND_SHORTCUT){
                    // sc[3]にはcheckKeyで許可したキーのみ受け付ける
                    if(key.equals(key.ctr.sc[3]) && !checkKey(e.getKeyCode())){
                        AmpedPopupWindow.smallInfoPopup("$setting.ctrl.input.err",this,1);
                    }else if(cs.ctr.kbmap.usedKey(e.getKeyCode())){
                        AmpedPopupWindow.smallInfoPopup("$setting.ctrl.used.err",this,1);
                    }else{
                        btn=e.getKeyCode();
                        // Example: sc[3] holds 17 (Control) and row sc[0] holds 65. Pressing 17 on
                        // sc[0] would move 65 to sc[3], which checkKey refuses, so btn goes back
                        // to -1.
                        if(btn==key.ctr.sc[3].key && ! checkKey(key.key)){
                            btn=-1;
                            AmpedPopupWindow.smallInfoPopup("$setting.ctrl.change.err",this,1);
                        }
                    }
                }else{
                    // Enter (10) and Escape (27) are refused for buttons and hotkeys; every other
                    // code is accepted.
                    switch(e.getKeyCode()){
                    case 10:
                    case 27:
                        // これらはボタン設定には使用させない
                        AmpedPopupWindow.smallInfoPopup("$setting.ctrl.input.err",this,1);
                        break;
                    default: btn=e.getKeyCode();
                    }
                }
            }
            return super.processKeyEvent(e);
        }

        // Enter, Esc, Tab, Alt, Ctrl, Shift, Insert, Delete, Home, End, PageUp, PageDown, F9～F12
        boolean checkKey(int k){
            if(k==10 || k==27 || k==9 || k==18 || k==17 || k==16 || k==155 || k==127 || k==36 || k==35 || k==33 || k==34  || k==120 || k==121 || k==122 || k==123 ){
                return true;
            }
            return false;
        }
        
        /**
         * In gamepad mode, once the mouse is released, polls controller 0 each frame and takes a
         * pressed button as code 4096+index, e.g. index 2 gives 4098. Keyboard input still arrives
         * through processKeyEvent.
         */
        public void updateFrame(){
            super.updateFrame();
            if(btn==-1 && cs.ctr.device == 1 && released){
                Controller c=cons.getController(0);
                c.poll();
                for(int l=0;l<c.getNumButtons();l++){
                    if(c.isButtonPressed(l)){
                        btn=4096+l;
                        end();
                    }
                }
            }
            
            repaint();
        }
        
    }
    
    /**
     * One bindable row. It shows the code's label, lights while its key or a linked key is held,
     * and on click opens ButtonSet to pick a new code.
     */
    class Key extends MouseAdaptor{
        Control ctr;
        Container cnt;
        TextFigure btn;
        TextFigure btns;
        /**
         * Raw code: a keyboard key code, or 4096..4111 for controller buttons.
         */
        int key;
        int type;
        boolean keypressed;
        /**
         * Extra keys that also light this row; set only for the aim row and the two attack rows.
         */
        Key[] link;
        
        /**
         * Expects "btn" and "btns" figures in c for short and long labels, and registers for mouse
         * events on c.
         */
        void setContainer(Container c){
            cnt=c;
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
            btn=(TextFigure)Container.findNamedFigure("btn",cnt);
            btns=(TextFigure)Container.findNamedFigure("btns",cnt);
            c.addMouseListener(this);
        }
        
        /**
         * Keeps the row's kind unchanged, since the two-argument form updates the kind only when
         * it is 0 or more.
         */
        void setKey(int k){
            setKey(k,-1);
        }
        
        void setKey(int k,int _type){
            if(_type>=0) this.type=_type;
            String s=(String)nmap.get(k);
            if(s==null) s=String.valueOf((char)k);
            key=k;
            
            // Single-character labels go in btn and longer ones (key names, "F12", "Num0") in
            // btns; the other figure is cleared so only one shows.
            if(s.length()>1){
                btn.setText("");
                btns.setText(s);
            }else{
                btns.setText("");
                btn.setText(s);
            }
        }
        
        /**
         * Runs the layout's "change" method after updating, giving each swapped row a visible
         * reaction.
         */
        void changeKey(int k){
            setKey(k);
            cnt.performMethod("change");
        }
        
        /**
         * Does nothing when the row holds neither code.
         */
        void changeKey(int k0,int k1){
            if(key==k0){
                changeKey(k1);
            }else if(key==k1){
                changeKey(k0);
            }
        }
        
        /**
         * Edge-triggered: sound 1000 plays and the frame switches only when the combined pressed
         * state changes, not on every frame the key is held.
         */
        synchronized void updateFrame(Console cons){
            boolean b=_ispressed(cons,key);
            if(link!=null){
                for(int l=0;l<link.length;l++){
                    b|=_ispressed(cons,link[l].key);
                }
            }
            
            if(b != keypressed){
                if(b){
                    cnt.playSound(1000);
                }
                pressed(b);
            }
        }
        
        /**
         * Codes 4096..4111 read button k-4096 of controller 0 after polling it; any other code
         * asks the console's keyboard state.
         */
        boolean _ispressed(Console cons,int k){
            if(k>=4096 && k<=4111){
                // この場合はコントローラーのボタンなので、コンソールからコントローラーを取得する
                Controller c=cons.getController(0);
                c.poll();
                return c.isButtonPressed(k-4096);
            }else{
                return cons.isKeyPressed(k);
            }
        }
        
        /**
         * Frame 1 marks the pressed state and frame 0 the idle one; mouseEntered uses frame 2 for
         * hover.
         */
        void pressed(boolean b){
            keypressed=b;
            if(b){
                cnt.skipFrameTo(1);
            }else{
                cnt.skipFrameTo(0);
            }
        }
        
        /**
         * The hover frame is skipped while the key is held, so the pressed frame stays visible.
         */
        public synchronized void mouseEntered(MouseEvent e){
            cnt.playSound(1002);
            if(!keypressed){
                cnt.skipFrameTo(2);
            }
        }

        public synchronized void mouseExited(MouseEvent e){
            if(!keypressed) cnt.skipFrameTo(0);
        }
        
        private ButtonSet bs;
        
        /**
         * Opens the capture popup for this row and reads its result after show. On a new code it
         * plays sound 1004, swaps the code in across all rows and waits for the layout to react.
         */
        public void mousePressed(MouseEvent e){
            bs=new ButtonSet(type,this);
            bs.show(cnt.getKWTManager());
            if(bs.btn!=-1 && bs.btn!=key){
                cnt.playSound(1004);
                ctr.changeKey(key,bs.btn);
                // 反応を待つ
                cnt.performMethodAndWait(new KWTMethod().wait(0));
            }
        }
        
        /**
         * Lets a popup in gamepad mode start reading controller buttons once the click has ended.
         */
        public void mouseReleased(MouseEvent e){
            if(bs!=null){
                bs.released=true;
            }
        }
        
        /**
         * Always true, so addControlKey offers every key row to controller navigation.
         */
        public boolean isControllerTarget(){return true;}
    }
    
    /**
     * Display panel: resolution and window mode, a three-step quality preset and two-choice
     * options, all written into cs.disp as they change. Only the window mode waits for the apply
     * button.
     */
    public class Graphics extends Setting{
        Selectable[] reso=new Selectable[3];
        Selectable window;
        Selectable fullscreen;
        Container apply;
        Selectable[] spd=new Selectable[3];
        Selectable[] shadow;
        Selectable[] edge;
        Selectable[] efx;
        Selectable[] postefx;
        Selectable[] dcamera;
        Selectable[] helpdisp;
        Selectable[] finish_url;
        Selectable[] tourstyle;
        Selectable[] vertc;
        Selectable[] name_disp;
        Selectable[] skipmode;
        /**
         * Pending choices; _mode is compared with cs.disp.mode to decide whether apply is needed.
         */
        int _reso;
        int _mode;
        
        Graphics(){
            ContainerData cd=lib.getPanel("e:gfx");
            setContainerData(cd,lib);
            bnd.set(cd.bnd);
            
            CheckboxGroup g=new CheckboxGroup();
            // Each resolution radio gets a "WxH" label from the look-and-feel size list, e.g.
            // 1280x720; a size that is missing hides its radio.
            for(int l=0;l<3;l++){
                reso[l]=_checkbox("reso"+l,g);
                Vector2D v=LookAndFeel.getSizeDimension(l);
                if(v!=null){
                    ((Component)reso[l]).setParam(53,String.format("%dx%d",(int)v.x,(int)v.y));
                }else{
                    ((Component)reso[l]).setVisible(false);
                }
            }
            
            g=new CheckboxGroup();
            window=_checkbox("window",g);
            fullscreen=_checkbox("fullscreen",g);
            apply=(Container)findNamedComponent("apply",this);
            apply.addActionListener(this);

            g=new CheckboxGroup();
            for(int l=0;l<3;l++){
                spd[l]=_checkbox("spd"+l,g);
            }
            
            // 現在の状態に合わせる
            _reso=cs.disp.reso;
            _mode=cs.disp.mode;
            // Indexes the arrays by the stored values directly, so reso and quality must each be
            // 0..2.
            reso[cs.disp.reso].setSelected(true);
            if(cs.disp.mode==0){
                window.setSelected(true);
            }else{
                fullscreen.setSelected(true);
            }
            
            // DRAFTモノ
            spd[cs.disp.quality].setSelected(true);
            // Starts disabled because the shown mode matches the stored one.
            apply.setEnabled(false);
            GameSetting set=GameSetting.getSetting();
            shadow=_gcheckbox("shadow");
            edge=_gcheckbox("edge");
            efx=_gcheckbox("efx");
            
            postefx=_gcheckbox("postefx");
            
            // 動的視点
            dcamera=_gcheckbox("dcamera");
            
            // 初心者ヘルプ
            helpdisp=_gcheckbox("helpdisp");
            // When a feature is off in the game setting, its label and both radios are hidden and
            // the stored value is forced: help false, new_name true, finish_url false, tourstyle
            // false.
            if(!set.beginnerhelp){
                ((TextFigure)findNamedFigure("helplabel",this)).setVisible(false);
                ((Component)helpdisp[0]).setVisible(false);
                ((Component)helpdisp[1]).setVisible(false);
                cs.disp.help=false;
            }
            
            // ユーザーネーム表示
            name_disp=_gcheckbox("name_disp");
            if(!set.new_username){
                ((TextFigure)findNamedFigure("name_disp",this)).setVisible(false);
                ((Component)name_disp[0]).setVisible(false);
                ((Component)name_disp[1]).setVisible(false);
                cs.disp.new_name=true;
            }
            
            // 終了時のリンク先URL
            finish_url=_gcheckbox("finish_url");
            // The exit-link option is shown only when a localized exit URL text exists.
            String furl=set.getLocalText("$title.label.exit.url");
            if(RaldelinUtil.isEmpty(furl)){
                ((TextFigure)findNamedFigure("finish_url",this)).setVisible(false);
                ((Component)finish_url[0]).setVisible(false);
                ((Component)finish_url[1]).setVisible(false);
                cs.disp.finish_url=false;
            }
            
            // トーナメントスタイル
            tourstyle=_gcheckbox("tourstyle");
            if(!set.streetstyle){
                ((TextFigure)findNamedFigure("tourstylelabel",this)).setVisible(false);
                ((Component)tourstyle[0]).setVisible(false);
                ((Component)tourstyle[1]).setVisible(false);
                cs.disp.tourstyle=false;
            }
            
            vertc=_gcheckbox("vertc");
            // vertc is hidden under the same streetstyle flag as tourstyle, but its stored value
            // is left as is.
            if(!set.streetstyle){
                ((TextFigure)findNamedFigure("vertc",this)).setVisible(false);
                ((Component)vertc[0]).setVisible(false);
                ((Component)vertc[1]).setVisible(false);
            }
            
            skipmode=_gcheckbox("skipmode");
            
            // Index meaning differs per option: for shadow, edge and efx, index 0 means the "no"
            // or draft flag is true. For the rest, index 1 means the flag is true.
            shadow[cs.disp.noshadow ? 0 : 1].setSelected(true);
            edge[cs.disp.noedge ? 0 : 1].setSelected(true);
            efx[cs.disp.draftefx ? 0 : 1].setSelected(true);
            postefx[cs.disp.postefx ? 1 : 0].setSelected(true);
            dcamera[cs.disp.dynamiccamera ? 1 : 0].setSelected(true);
            helpdisp[cs.disp.help ? 1 : 0].setSelected(true);
            name_disp[cs.disp.new_name ? 1 : 0].setSelected(true);
            finish_url[cs.disp.finish_url ? 1 : 0].setSelected(true);
            tourstyle[cs.disp.tourstyle ? 1 : 0].setSelected(true);
            vertc[cs.disp.vertcompress ? 1 : 0].setSelected(true);
            skipmode[cs.disp.clickskipmode ? 1 : 0].setSelected(true);
            
            // On Mac, postefx is hidden and switched off after the radios have been set.
            if(Console.isMac()){
                // ひとまず、mac用postefx無効化
                ((Component)postefx[0]).setVisible(false);
                ((Component)postefx[1]).setVisible(false);
                ((TextFigure)findNamedFigure("postefx",this)).setVisible(false);
                cs.disp.postefx=false;
            }
        }
		
        /**
         * Joins the named radio to group g and routes its events to this panel's actionPerformed.
         */
        private Selectable _checkbox(String name,CheckboxGroup g){
            Selectable s=(Selectable)findNamedComponent(name,this);
            s.setCheckboxGroup(g);
            ((Component)s).addActionListener(this);
            return s;
        }
        
        /**
         * Builds a two-choice option from components name+"0" and name+"1" in their own group; the
         * index meaning per option is given where the radios are first selected.
         */
        private Selectable[] _gcheckbox(String name){
            CheckboxGroup g=new CheckboxGroup();
            Selectable[] s=new Selectable[2];
            s[0]=(Selectable)findNamedComponent(name+"0",this);
            s[0].setCheckboxGroup(g);
            ((Component)s[0]).addActionListener(this);
            s[1]=(Selectable)findNamedComponent(name+"1",this);
            s[1].setCheckboxGroup(g);
            ((Component)s[1]).addActionListener(this);
            return s;
        }
        
        /**
         * dcamera and apply are handled first. Any other event re-reads resolution and mode, then
         * the chain below updates the one option that fired.
         */
        public void actionPerformed(ActionEvent e){
            Object src=e.getSource();
            if(src==dcamera[0] || src==dcamera[1]){
                cs.disp.dynamiccamera=(src==dcamera[1]);
            }else if(src==apply){
                apply();
                apply.setEnabled(false);
                return;
            }else{
                // Resolution is stored at once in cs.disp.reso; the mode only enables apply when
                // it differs from cs.disp.mode.
                for(int l=0;l<3;l++){
                    if(reso[l].isSelected()){
                        cs.disp.reso=l;
                        _reso=l;
                        break;
                    }
                }
                _mode=window.isSelected() ? 0 : 1;
                System.out.println("reso?? "+_reso);
                apply.setEnabled(_mode != cs.disp.mode);
            }
            
            if(src==spd[0] || src==spd[1] || src==spd[2]){
                // A quality preset lets cs.disp.setQuality set the shadow, edge and draft flags.
                // The radios are then resynced under the paint lock so they never draw half
                // updated.
                cs.disp.setQuality(spd[0].isSelected() ? 0 : spd[1].isSelected() ? 1 : 2);
                synchronized(KWTManager.PAINT_LOCK){
                    shadow[cs.disp.noshadow ? 0 : 1].setSelected(true);
                    edge[cs.disp.noedge ? 0 : 1].setSelected(true);
                    efx[cs.disp.draftefx ? 0 : 1].setSelected(true);
                }
                // StaticModel.noedge is a static copy of the flag, so it is refreshed whenever
                // cs.disp.noedge changes.
                StaticModel.noedge=cs.disp.noedge;
            }else if(src==shadow[0] || src==shadow[1]){
                cs.disp.noshadow=(src==shadow[0]);
            }else if(src==edge[0] || src==edge[1]){
                cs.disp.noedge=(src==edge[0]);
                StaticModel.noedge=cs.disp.noedge;
            }else if(src==efx[0] || src==efx[1]){
                cs.disp.draftefx=(src==efx[0]);
            }else if(src==postefx[0] || src==postefx[1]){
                cs.disp.postefx=(src==postefx[1]);
            }else if(src==helpdisp[0] || src==helpdisp[1]){
                cs.disp.help=(src==helpdisp[1]);
            }else if(src==name_disp[0] || src==name_disp[1]){
                cs.disp.new_name=(src==name_disp[1]);
            }else if(src==finish_url[0] || src==finish_url[1]){
                cs.disp.finish_url=(src==finish_url[1]);
            }else if(src==tourstyle[0] || src==tourstyle[1]){
                cs.disp.tourstyle=(src==tourstyle[1]);
            }else if(src==vertc[0] || src==vertc[1]){
                cs.disp.vertcompress=(src==vertc[1]);
            }else if(src==skipmode[0] || src==skipmode[1]){
                cs.disp.clickskipmode=(src==skipmode[1]);
            }
        }
        public void updateFrame(){
            super.updateFrame();
            repaint();
        }
        
        /**
         * Switches full screen through the application and then records the mode; _mode 0 means
         * windowed.
         */
        void apply(){
            GetAmped2.getAmped2().invokeChangeFullScreen(_mode==0 ? false : true);
            cs.disp.mode=_mode;
        }

    }
    
    /**
     * Sound panel: BGM and effect volume sliders plus one BGMSelect row per BGM in use, stacked
     * below "bgmpos".
     */
    public class Audio extends Setting{
        Slider bgmvol;
        TextFigure bgmvolval;
        Slider sevol;
        TextFigure sevolval;
        TextFigure volset;
        ContainerData bcd;
        BGMSelect[] bgmsel;
        Figure rect;
        Place bgmpos;
        String[] bgmfiles;
        private ArrayList entryBGM;
        
        Audio(){
            ContainerData cd=lib.getPanel("e:bgm");
            setContainerData(cd,lib);
            bnd.set(cd.bnd);
            
            setFrame(0); 
            bgmvol=(Slider)findNamedComponent("bgmvol",this);
            bgmvol.addAdjustmentListener(this);        
            bgmvolval=(TextFigure)findNamedFigure("bgmvolval",this);
            
            sevol=(Slider)findNamedComponent("sevol",this);
            sevol.addAdjustmentListener(this);
            sevolval=(TextFigure)findNamedFigure("sevolval",this);
            
            volset=(TextFigure)findNamedFigure("volset",this);
            if(volset!=null) volset.reduceStrWidth();
            
            // Sliders and labels start from the stored volumes; a value of 0 shows the localized
            // "off" text.
            bgmvol.setValue(cs.audio.bgmvol);
            setVolVal(bgmvolval,cs.audio.bgmvol);
            sevol.setValue(cs.audio.sevol);
            setVolVal(sevolval,cs.audio.sevol);
            
            bcd=lib.getPanel("e:bgmselect");
            
            rect=findNamedFigure("rect",this);
            bgmpos=((Component)findNamedComponent("bgmpos",this)).p;
            
            /**
             * 選択可能なBGMリスト作成
             */
            bgmfiles=(new File("music")).list(new FilenameFilter(){
                // Only .ogg and .gam files from the "music" folder are offered as choices in every
                // row.
                public boolean accept(File dir, String name){
                    if(name.endsWith(".ogg") || name.endsWith(".gam")) return true;
                    return false;
                }
            });

            // Rows are placed one below another, each bcd.bnd.h tall; e.g. five used BGMs with a
            // row height of 30 give y = 150.
            FastList list=new FastList();
            int y=0;
            for(int l=0;l<set.bgm.length;l++){
                BGMInfo bi=usedBGM(l);
                if(bi!=null){
                    BGMSelect s=new BGMSelect(bcd,bi,bgmfiles);
                    s.p.setPosition(bgmpos.x,bgmpos.y+y);
                    add(s);
                    y+=(int)bcd.bnd.h;
                    
                    list.add(s);
                }
            }
            bgmsel=(BGMSelect[])list.toArray(new BGMSelect[list.size()]);
            
            // Grows the background rect and the panel bounds by the total row height so the scroll
            // pane can reach every row.
            Rect2D r=rect.getRect(new Rect2D());
            rect.setRect(r.x,r.y,r.w,r.h+y);
            bnd.h+=y;
        }
        /**
         * Returns gs.bgm[idx] only if its id is referenced somewhere. The set of referenced ids is
         * built on the first call and reused for every later index.
         */
        private BGMInfo usedBGM(int idx){
            GameSetting gs = GameSetting.getSetting();
            BGMInfo bi=gs.bgm[idx];
            if(bi==null) return bi;
            if(entryBGM==null){
                entryBGM=new ArrayList();
                // The first 12 BGM entries are always listed when their id is not empty, before
                // the content that refers to BGMs is scanned.
                for(int i=0;i < 12;i++){
                    BGMInfo _bi = gs.bgm[i];
                    if(_bi != null && !RaldelinUtil.isEmpty(_bi.id) && !entryBGM.contains(_bi.id)){
                        entryBGM.add(_bi.id);
                    }
                }
                for(int i=0;i < gs.tour.length;i++){
                    TournamentData td = gs.tour[i];
                    if(td != null){
                        for(int j=0;j < td.stage.length;j++){
                            TournamentData.Stage stage = td.stage[j];
                            // Private tournament and duel stages and private guardian episodes are
                            // skipped, so their BGM ids alone do not make a row appear.
                            if(stage != null && !stage.privately){
                                if(!RaldelinUtil.isEmpty(stage.bgm1) && !entryBGM.contains(stage.bgm1)){
                                    entryBGM.add(stage.bgm1);
                                }
                                if(!RaldelinUtil.isEmpty(stage.bgm2) && !entryBGM.contains(stage.bgm2)){
                                    entryBGM.add(stage.bgm2);
                                }
                            }
                        }
                    }
                }
                for(int i=0;i < gs.duel.length;i++){
                    DuelData dd = gs.duel[i];
                    if(dd != null){
                        for(int j=0;j < dd.stage.length;j++){
                            DuelData.Stage stage = dd.stage[j];
                            if(stage != null && !stage.privately){
                                if(!RaldelinUtil.isEmpty(stage.bgm1) && !entryBGM.contains(stage.bgm1)){
                                    entryBGM.add(stage.bgm1);
                                }
                                if(!RaldelinUtil.isEmpty(stage.bgm2) && !entryBGM.contains(stage.bgm2)){
                                    entryBGM.add(stage.bgm2);
                                }
                            }
                        }
                    }
                }
                for(int i=0;i < gs.guardian.length;i++){
                    GuardianData gd = gs.guardian[i];
                    if(gd != null){
                        for(int j=0;j < gd.episode.length;j++){
                            GuardianData.Episode ed = gd.episode[j];
                            if(ed != null && !ed.privately){
                                if(!RaldelinUtil.isEmpty(ed.bgm1) && !entryBGM.contains(ed.bgm1)){
                                    entryBGM.add(ed.bgm1);
                                }
                                if(!RaldelinUtil.isEmpty(ed.bgm2) && !entryBGM.contains(ed.bgm2)){
                                    entryBGM.add(ed.bgm2);
                                }
                            }
                        }
                        for(int j=0;j < gd.dungeon.length;j++){
                            DungeonData dd = gd.dungeon[j];
                            if(dd != null && dd.stage != null){
                                for(int k=0;k < dd.stage.length;k++){
                                    DungeonData.StageData sd = dd.stage[k];
                                    if(sd != null){
                                        for(int l=0;l < sd.room.length;l++){
                                            DungeonData.RoomData rd = sd.room[l];
                                            if(rd != null && !RaldelinUtil.isEmpty(rd.bgmid) && !entryBGM.contains(rd.bgmid)){
                                                entryBGM.add(rd.bgmid);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The event count comes from eventbytes when present, else from event, else 0;
                // getEventScene then reads each scene by index.
                int size = (gs.eventbytes != null) ? gs.eventbytes.length : gs.event != null ? gs.event.length : 0 ;
                for(int i=0;i < size;i++){
                    EventSceneData ed = gs.getEventScene(i);
                    if(ed != null && !RaldelinUtil.isEmpty(ed.bgmid) && !entryBGM.contains(ed.bgmid)){
                        entryBGM.add(ed.bgmid);
                    }
                }
                // Lounges of three classes carry a bgmid; any other non-null entry is only logged.
                for(int i=0;i < gs.lounge.length;i++){
                    if(gs.lounge[i] instanceof LoungeData){
                        LoungeData ld = (LoungeData)gs.lounge[i];
                        if(!RaldelinUtil.isEmpty(ld.bgmid) && !entryBGM.contains(ld.bgmid)){
                            entryBGM.add(ld.bgmid);
                        }
                    }else if(gs.lounge[i] instanceof StreetfightData){
                        StreetfightData sfd = (StreetfightData)gs.lounge[i];
                        if(!RaldelinUtil.isEmpty(sfd.bgmid) && !entryBGM.contains(sfd.bgmid)){
                            entryBGM.add(sfd.bgmid);
                        }
                    }else if(gs.lounge[i] instanceof UnitedfightData){
                        UnitedfightData ufd = (UnitedfightData)gs.lounge[i];
                        if(!RaldelinUtil.isEmpty(ufd.bgmid) && !entryBGM.contains(ufd.bgmid)){
                            entryBGM.add(ufd.bgmid);
                        }
                    }else if(gs.lounge[i] != null){
                        System.out.println("SettingPanel.usedBGM Lounge:"+gs.lounge[i]+" 要対応クラス判別");
                    }
                }
                for(int i=0;i < gs.practice.stageData.length;i++){
                    PracticeData.PracticeStageData psd = gs.practice.stageData[i];
                    if(psd != null && !RaldelinUtil.isEmpty(psd.bgmid) && !entryBGM.contains(psd.bgmid)){
                        entryBGM.add(psd.bgmid);
                    }
                }
            }
            // A BGM whose id appears in none of the collected lists gets no row.
            if(!entryBGM.contains(bi.id)){
                return null;
            }
            return bi;
        }
        
        /**
         * 0 shows the localized "off" text; other values show the number.
         */
        void setVolVal(TextFigure t,int v){
            t.setText(v==0 ? set.getLocalText("$setting.sound.off") : String.valueOf(v));
        }
        
        public void updateFrame(){
            super.updateFrame();
            repaint();
        }
        
        /**
         * BGM volume goes to the KDJ sound as param 1000 at 80% of the slider share, e.g. 50 ->
         * 0.4. Effect volume sets param 1000 of the audio manager, e.g. 50 -> 0.5, then plays
         * sound 1000 once as a sample.
         */
        public void adjustmentValueChanged(AdjustmentEvent e){
            Object src=e.getSource();
            if(src==bgmvol){
                cs.audio.bgmvol=bgmvol.getValue();
                setVolVal(bgmvolval,cs.audio.bgmvol);
        
                audio.getKDJSound().setParamf(1000,cs.audio.bgmvol*0.01f*0.8f);
            }else if(src==sevol){
                // The sample plays only when the value really changed, so repeated events at the
                // same value stay silent.
                if(sevol.getValue()!=cs.audio.sevol){
                    cs.audio.sevol=sevol.getValue();
                    setVolVal(sevolval,cs.audio.sevol);
                    audio.setParamf(1000,cs.audio.sevol*0.01f);
                    Sound s=SoundManager.getSound(1000);
                    s.setParamf(1000,1f);
                    s.play(false);
                }
            }
        }
    }
    
    /**
     * One row per used BGM, with a combo of music files and a play button; the choice is saved
     * into cs.audio under the BGM id.
     */
    class BGMSelect extends Container{
        BGMInfo bi;
        ComboBox bgm;
        Container play;

        BGMSelect(ContainerData cd,BGMInfo i,String[] list){
            setContainerData(cd,lib);
            bnd.set(cd.bnd);
            
            bi=i;
            setText("title",i.name);
            
            bgm=(ComboBox)findNamedComponent("bgm",this);
            bgm.addActionListener(this);
            bgm.addItems(list);
            
            // Selects the saved file for this id, or the BGM's preset file when none is saved.
            String f=(String)cs.audio.bgmmap.get(i.id);
            if(f==null) f=i.preset;
            bgm.setSelectedItem(f);
            
            play=(Container)findNamedComponent("play",this);
            play.addActionListener(this);
        }
        
        
        public void updateFrame(){
            super.updateFrame();
            repaint();
        }
        
        public void actionPerformed(ActionEvent e){
            Object src=e.getSource();
            if(src==play){
                // Plays the BGM by id through BGMManager, so the current mapping is heard.
                BGMManager.playBGM(bi.id,true);
            }else if(src==bgm){
                String s=(String)bgm.getSelectedItem();
                cs.audio.putBGMMap(bi.id,s);
            }
        }
    }
    /**
     * Information panel showing the "e:info" layout; only for kr and kr-2 is the image swapped,
     * according to ScriptModelData.changemodel.
     */
    public class Information extends Setting{
        ImageFigure info;
        
        Information(){
            ContainerData cd=lib.getPanel("e:info");
            setContainerData(cd,lib);
            bnd.set(cd.bnd);

            info=(ImageFigure)findNamedFigure("info",this);
            setInfo();
        }
        
        void setInfo(){
            GameSetting set=GameSetting.getSetting();
            if(set.isLanguage("kr","kr-2")){
                info.setImageName("$kwtamped2/singi_"+(ScriptModelData.changemodel ? "all" : "12")+".agi");
            }
        }
        public void updateFrame(){
            super.updateFrame();
            repaint();
        }
    }

    /**
     * Voice chat panel: a three-way mode choice, three sliders and a live input meter. Every
     * change is stored in vcs and pushed to VoiceChatManager at once.
     */
    class VoiceChat extends Setting implements VoiceChatConstants{
        ClientSetting.VoiceChat vcs;
        AmpedCheckbox2 disabled;
        AmpedCheckbox2 recvonly;
        AmpedCheckbox2 sendrecv;

        RichTextFigure caution;

        TextFigure thresholdlabel;
        TextFigure volumelabel;
        TextFigure vchangelabel;
        TextFigure vchatset;
        Slider threshold;
        Slider volume;
        Slider vchange;
        TextFigure thresholdval;
        TextFigure volumeval;
        TextFigure vchangeval;

        VoiceChatIcon testicon;
        Container testmeter;
        /**
         * True while the loopback test runs; setTestMode acts only when the value changes.
         */
        boolean testmode=false;
        
        VoiceChat(){
            // Settings live in cs.map under key 52 and are created on first use, then pushed to
            // the manager before the layout is built.
            vcs = (ClientSetting.VoiceChat)cs.map.get(52);
            if(vcs == null){
                cs.map.put(52, vcs = new ClientSetting.VoiceChat());
            }
            applySetting();

            ContainerData cd=lib.getPanel("e:voicechat");
            setContainerData(cd,lib);
            bnd.set(cd.bnd);
            
            setFrame(0); 
            disabled=(AmpedCheckbox2)findNamedComponent("disabled",this);
            disabled.addActionListener(this);
            
            recvonly=(AmpedCheckbox2)findNamedComponent("recvonly",this);
            recvonly.addActionListener(this);
            
            sendrecv=(AmpedCheckbox2)findNamedComponent("sendrecv",this);
            sendrecv.addActionListener(this);
            
            caution=(RichTextFigure)findNamedFigure("caution",this);
            
            // The labelled block only limits the group variable's scope; the three mode boxes
            // share one group.
            g: {
                CheckboxGroup g = new CheckboxGroup();
                disabled.setCheckboxGroup(g);
                recvonly.setCheckboxGroup(g);
                sendrecv.setCheckboxGroup(g);
            }
            
            threshold=(Slider)findNamedComponent("threshold",this);
            threshold.addAdjustmentListener(this);        
            // Threshold and volume run 0..1000 and voice change -1..1000, where -1 means off;
            // displayed values are divided by 10.
            threshold.setRange(0,1000);
            thresholdlabel=(TextFigure)findNamedFigure("thresholdlabel",this);
            thresholdval=(TextFigure)findNamedFigure("thresholdval",this);
            
	    volume=(Slider)findNamedComponent("volume",this);
            volume.addAdjustmentListener(this);
            volume.setRange(0,1000);
            volumelabel=(TextFigure)findNamedFigure("volumelabel",this);
            volumeval=(TextFigure)findNamedFigure("volumeval",this);
            
            vchange=(Slider)findNamedComponent("voicechange",this);
            vchange.addAdjustmentListener(this);
            vchange.setRange(-1,1000);
            vchangelabel=(TextFigure)findNamedFigure("voicechangelabel",this);
            vchangeval=(TextFigure)findNamedFigure("voicechangeval",this);
            
            vchatset=(TextFigure)findNamedFigure("vchatset",this);
            if(vchatset!=null) vchatset.reduceStrWidth();
            
            testmeter=(Container)findNamedComponent("testmeter",this);
            testicon=new VoiceChatIcon();
            testicon.setContainer((Container)findNamedComponent("teststate",this));
            
            // The setters run after the sliders exist, since they write into them; each pushes
            // settings only when its value differs from vcs.
            setType(vcs.type);
            setThreshold(vcs.threshold);
            setVolume(vcs.volume);
            setVoiceChange(vcs.changepitch);
            threshold.setControlUnit(10);
            volume.setControlUnit(10);
            vchange.setControlUnit(10);
            
            // Starts the loopback test as soon as the tab opens; finish stops it when setPanel
            // leaves the tab.
            setTestMode(true);
            
            
        }
        
        @Override
        public void finish() {
            endLoopBackMode();
        }

        /**
         * 0 hides all sliders and the test meter, 1 shows only volume, and 2 shows everything.
         * Other values change no visibility but are still stored.
         */
        public void setType(int type){
            switch(type){
            case 0: // 無効
                disabled.setSelected(true);
                setVisible(false, thresholdlabel, threshold, thresholdval);
                setVisible(false, volumelabel, volume, volumeval);
                setVisible(false, vchangelabel, vchange, vchangeval);
                testmeter.setVisible(false);
                testicon.setVisible(false);
                break;
            case 1: // 受信のみ
                recvonly.setSelected(true);
                setVisible(false, thresholdlabel, threshold, thresholdval);
                setVisible(true, volumelabel, volume, volumeval);
                setVisible(false, vchangelabel, vchange, vchangeval);
                testmeter.setVisible(false);
                testicon.setVisible(false);
                break;
            case 2: // 送受信
                sendrecv.setSelected(true);
                setVisible(true, thresholdlabel, threshold, thresholdval);
                setVisible(true, volumelabel, volume, volumeval);
                setVisible(true, vchangelabel, vchange, vchangeval);
                testmeter.setVisible(true);
                testicon.setVisible(true);
                break;
            }
            if(vcs.type != type){
                vcs.type = type;
                applySetting();
            }
        }
        private void setVisible(boolean b,TextFigure label,Slider slider,TextFigure val){
            label.setVisible(b);
            slider.setVisible(b);
            val.setVisible(b);
        }

        /**
         * Clamps to 0..1000, shows v/10 and moves the meter's "th" marker to frame v/10; e.g. 735
         * shows 73 and frame 73.5.
         */
        public void setThreshold(int v){
            v = KMath.clamp(v,0,1000);
            threshold.setValue(v);
            thresholdval.setText(String.valueOf(v/10));
            ((Container)testmeter.findComponent("th")).skipFrameTo((v/10f));
            if(vcs.threshold != v){
                vcs.threshold = v;
                applySetting();
            }
        }

        /**
         * Same clamping as the threshold; 0 shows the localized "off" text.
         */
        public void setVolume(int v){
            v = KMath.clamp(v,0,1000);
            volume.setValue(v);
            if(v==0){
                volumeval.setText(set.getLocalText("$setting.sound.off"));
            }else{
                volumeval.setText(String.valueOf(v/10));
            }
            if(vcs.volume != v){
                vcs.volume = v;
                applySetting();
            }
        }

        /**
         * Clamps to -1..1000; any negative value shows "off".
         */
        public void setVoiceChange(int v){
            v = KMath.clamp(v,-1,1000);
            vchange.setValue(v);
            if(v<0){
                vchangeval.setText(set.getLocalText("$setting.sound.off"));
            }else{
                vchangeval.setText(String.valueOf(v/10));
            }
            if(vcs.changepitch != v){
                vcs.changepitch = v;
                applySetting();
            }
        }

        /**
         * Turning on starts the manager's check and then loopback. If either throws, icon state 5
         * is shown, and testmode still becomes true, so updateFrame keeps reading the meter.
         */
        public void setTestMode(boolean b){
            if(testmode != b){
                if(b){
                    try{
                        VoiceChatManager.getInstance().startCheck();
                        beginLoopBackMode();
                        testicon.setState(1);
                    }catch(Exception ex){
                        testicon.setState(5);
                    }
                }else{
                    endLoopBackMode();
                    testicon.setState(0);
                }
                testmode = b;
            }
        }

        public void applySetting(){
            VoiceChatManager.getInstance().setSetting(vcs);
        }
        
        /**
         * While testing, compares the input level with vcs.threshold: above it gives icon state 3
         * and an orange bar, above 0 gives state 2 and grey, else state 1 and black. The meter
         * frame is level/10.
         */
        public void updateFrame(){
            super.updateFrame();
            if(testmode){
                int i=VoiceChatManager.getInstance().getInputLevel();
                ImageFigure r=(ImageFigure)((Container)testmeter.findComponent("meter")).findFigure("meterrec");
                if(i > vcs.threshold){
                    testicon.setState(3);
                    r.setColor(new KWTColor(255,153,0,255));
                }else if(i > 0){
                    testicon.setState(2);
                    r.setColor(new KWTColor(153,153,153,255));
                }else{
                    testicon.setState(1);
                    r.setColor(new KWTColor(0,0,0,255));
                }
                ((Container)testmeter.findComponent("meter")).skipFrameTo((i/10f));
            }
            repaint();
        }
        
        public void actionPerformed(ActionEvent e){
            Object o=e.getSource();
            if(o==disabled){
                setType(0);
            }else if(o==recvonly){
                setType(1);
            }else if(o==sendrecv){
                setType(2);
            }
        }
        
        /**
         * Calls a setter only when the slider value differs from the stored one, so moves made by
         * the setters themselves are not applied twice.
         */
        public void adjustmentValueChanged(AdjustmentEvent e){
            Object o=e.getSource();
            if(o==threshold){
                int v = threshold.getValue();
                if(v != vcs.threshold) setThreshold(v);
            }else if(o==volume){
                int v = volume.getValue();
                if(v != vcs.volume) setVolume(v);
            }else if(o==vchange){
                int v = vchange.getValue();
                if(v != vcs.changepitch) setVoiceChange(v);
            }
        }
        
    }
}
