/*
 * Runs the my-room stage screen. It builds furniture models and hidden floor and wall overlays
 * from the room's MyRoomData, wires the menu buttons, hotkeys and popups, and keeps the scene in
 * step with room events from the server. While the owner is in the room, updateFrame polls the
 * owner's profile, relations and furniture and sends any differences, then starts any queued event
 * talk. Layout mode runs from showLayout to hideLayout. In it the overlays are shown and mouse and
 * drag-and-drop input goes to LayoutDropTargetListener, which ray-casts onto floors, walls and
 * table tops and sends layout edits. fmodels is filled in data.layouts order, and each layout's
 * table field is an index into it.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinEditorCache;
import ga2.client.VoiceChatManager;
import ga2.client.ui.CalendarBoard;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.EventInfoPanel;
import ga2.client.ui.FCMCautionPopup;
import ga2.client.ui.MyRoomCommentsPanel;
import ga2.client.ui.MyRoomSettingPanel;
import ga2.client.ui.RMChargeDialog;
import ga2.client.ui.SettingDialog;
import ga2.client.ui.SkinEditScene;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TitleScene;
import ga2.client.ui.TopPanel;
import ga2.client.ui.WorldMapScene;
import ga2.data.EventSceneData;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.data.MyRoomStage;
import ga2.data.OfficialWebsiteData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRelations;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quadrangle;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Mixture;
import raldelin.gfx.Scene;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.dnd.DropTargetListener;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

/**
 * Fields such as con, stage, toppanel, stagemenu and currentmenuid are not declared here, so they
 * come from StagePanel. The local handlers in selectMenu, menuSelected, updateFrame,
 * processAmpedEvent, actionPerformed and processKeyEvent pass on to the superclass after their own
 * work, except where a tutorial or LAN guard returns early.
 */
public class MyRoomStagePanel extends StagePanel {
    KWTStruct srt;
    MyRoomData data;
    MyRoomStage roomstage;
    /**
     * Holds one ItemViewModel per placed furniture piece, appended in the order placeFurnitures
     * walks data.layouts. A layout's table value is an index into this list and is resolved with
     * getItemView. removeFurniture rewrites those indices whenever entries leave the list.
     */
    ArrayList fmodels = new ArrayList();
    /**
     * Holds one hidden KGLScriptModel overlay per roomstage.plane entry. placeGuidePlanes rebuilds
     * the list, and the overlays are made visible only while layout mode is active.
     */
    ArrayList guideplanes = new ArrayList();
    /**
     * Holds one hidden overlay per roomstage.wall entry. It is built, shown and hidden together
     * with guideplanes.
     */
    ArrayList wallplanes = new ArrayList();
    //上に乗せる家具用の平面を格納
    HashMap tableplanes = new HashMap();

    Container menucnt;
    Container commentsmenu;
    Container settingmenu;
    Container myroomsettingmenu;
    Container layoutmenu;
    Container playermenu;
    Container skineditmenu;
    Container showinfomenu;
    Container exit;
    Container destboard;
    Container calendar;
    Container snm;
    Container hide;
    Container chime;
    Container chime_b;

    /**
     * Shows the current room's name, capacity and preview image. It has no RoomList, so its
     * mousePressed does nothing. The constructor also disables it and fixes it on frame 3, so it
     * stays a plain label.
     */
    MyRoomTab currentroom;
    Intro intro;
    EventInfoPanel eventinfo;
    MyRoomSettingPanel msp;
    DrawingFigure background; // for BG Color hack
    Layout layout;
    /**
     * Owns all mouse, drag and drop handling on the stage canvas while laying out furniture. Its
     * droppingtable field is also read by TablePlaneModel.draw to pick the highlight colour.
     */
    LayoutDropTargetListener layoutdrop;
    /**
     * Set by showLayout and cleared only when hideLayout succeeds. New table planes take it as
     * their visibility, processAmpedEvent code 102 uses it to re-show rebuilt overlays, and
     * showKeyPressMenu uses it to route F-keys through hideLayout first.
     */
    boolean layouting;

    public boolean isLayouting() {
        return layouting;
    }

    MyRoomCommentsPanel myroomcomments;
    /**
     * Clock time at which updateFrame next compares the owner's data with the room copy. It starts
     * 3000 after construction, then advances by 5000 per check, or by only 100 when a furniture
     * removal was just sent.
     */
    int nextcheck;
    /**
     * Makes the help and intro setup in updateFrame run on the first frame only.
     */
    boolean first = true;
    SkinEditScene skinEdit;
    /**
     * Makes the skin-edit confirmation popup appear until the first time the editor actually
     * opens.
     */
    boolean firstSkinEdit = true;
    /**
     * Tracks whether the info area is expanded (frame 0) or collapsed (frame 1). hideLayout reads
     * it to choose which frame to return to.
     */
    boolean showingInfo = true;
    Container direction;
    /**
     * Static, so once showEventPopup has run it stays false for every later panel in the process.
     * updateFrame also reads it to queue talk 25.
     */
    static boolean autoeventpopup = true;
    /**
     * Static one-shot shared by all panels: rmChargeCheck clears it the first time its other
     * conditions hold.
     */
    static boolean rmChargeCheck = true;

    /**
     * Set once a talk scene has started. After that updateFrame stops re-queuing the automatic
     * talk 25 or 28.
     */
    boolean showtalkpanel = false;
    TalkPanel talkPanel = null;
    private SettingDialog settingdialog;

    /**
     * True when the connector is a StageConnector.Local. Local rooms skip the event popups, the
     * expired-item thread, the ownership-based menu hiding and every hotkey in hotKeyPressed.
     */
    final boolean localroom;
    boolean tutorial;
    /**
     * Holds the queued event scene id. updateFrame consumes it when it is positive and resets it
     * to 0 before looking the scene up.
     */
    int nexttalkeid;
    String nexttalkmethod;

    /**
     * Builds the panel from the kwt struct and places the furniture and overlays from the stage's
     * MyRoomData. Then it looks up and hides the menus according to ownership and settings. It
     * ends by drawing one frame at once and, for the owner, repairing an unowned room id.
     */
    public MyRoomStagePanel(StageConnector c, float cw, float ch) {
        super(c);

        setRect(0, 0, cw, ch);

        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_myroom2.kwt");
        setStruct(srt);

        // Every later use of localroom relies on this instanceof test on the connector. It is
        // final, so the answer is fixed for the panel's lifetime.
        localroom = c instanceof StageConnector.Local;
        UserData ud = c.getUserData();
        data = (MyRoomData) c.getStage().getStageDataSource();
        // roomstage is the room definition for data.myroomid. Its plane and wall arrays feed
        // placeGuidePlanes and the drop ray-casts, and code 102 re-reads it after a room change.
        roomstage = GameSetting.getSetting().getMyRoom(data.myroomid);

        toppanel = (TopPanel) findNamedComponent("toppanel", this);

        toppanel.setTopMenuType(2);
        toppanel.setGetAmped2(GetAmped2.getAmped2());
        toppanel.setStageConnector(c);

        toppanel.performMethod("showTop");
        toppanel.showMyInfo(false);
        toppanel.chat.setSelectAll();

        intro = new Intro();
        intro.setContainer((Container) findNamedComponent("intro", this));

        // Layout must have its container set before LayoutDropTargetListener is constructed,
        // because that constructor copies layout.iconboard.
        layout = new Layout();
        layout.setContainer(this);
        layoutdrop = new LayoutDropTargetListener();
        layoutdrop.setStageCanvas(c.getStageCanvas());

        background = (DrawingFigure) findNamedFigure("background", this);
        currentroom = new MyRoomTab();
        currentroom.setContainer((Container) findNamedComponent("currentroom", this));
        // Disabling the tab and fixing it on frame 3 keeps it from reacting to hover, since its
        // mouse handlers only move frames when it is not selected.
        currentroom.cnt.setEnabled(false);
        currentroom.cnt.skipFrameTo(3);

        updateCurrentRoom();
        placeStageCanvas(con.getStageCanvas());
        // placeFurnitures creates the furniture models and their table planes from data.layouts.
        // placeGuidePlanes then adds the hidden floor and wall overlays to the scene.
        placeFurnitures();
        placeGuidePlanes();

        con.getStage().sitDownPlayers();

        menucnt = (Container) findNamedComponent("menu", this);
        snm = (Container) findNamedComponent("stageandmenu", this);
        stagemenu = new StageMenuHandler(this, snm);

        // The third argument is the key label shown in help. The F3 to F7 and ESC labels match
        // cases in showKeyPressMenu, while F8 matches the hotkey passed to the settings dialog in
        // showSetting.
        commentsmenu = findMenu("commentsmenu", "$topmenu.help.comments", "[F3]", "bbsmyroom");
        layoutmenu = findMenu("layoutmenu", "$topmenu.help.layout", "[F5]", "myroom");
        playermenu = findMenu("playermenu", "$topmenu.help.chara", "[F7]", "chara");
        myroomsettingmenu = findMenu("myroomsettingmenu", "$topmenu.help.myroomsetting", "", "settingmyroom");
        settingmenu = findMenu("settingmenu", "$topmenu.help.setting", "[F8]", "setting");
        skineditmenu = findMenu("skintryonmenu", "$topmenu.help.skinedit", "[F4]", "skinedit");
        showinfomenu = findMenu("showinfomenu", "$topmenu.help.showinfo", "[F6]", "");
        exit = findMenu("exit", "$topmenu.help.exitmyroom", "[ESC]", "moveworldmap");
        // The destination board only carries the ESC label when the world map is off. That matches
        // the ESC case in showKeyPressMenu, which opens the board instead of exiting in that
        // situation.
        destboard = findMenu("destboard", "$topmenu.help.destboard", GameSetting.getSetting().worldmapenabled ? "" : "[ESC]", "move");
        calendar = findMenu("calendar", "$topmenu.help.calendar", "", "calendar");

        GameSetting set = GameSetting.getSetting();
        // Except for the kr and cn languages, only entry 7 of a ten-entry list is marked as
        // always-help.
        boolean allhelp = set.isLanguage("kr") || set.isLanguage("cn");
        if (!allhelp) {
            boolean[] helpList = new boolean[10];
            helpList[7] = true;
            setAlwaysHelpList(helpList);
        }

        direction = (Container) findNamedComponent("direction", this);
        hide = (Container) findNamedComponent("hide", this);
        hide.addActionListener(this);

        chime_b = (Container) findNamedComponent("chime_b", this);
        chime = (Container) findNamedComponent("chime", this);
        chime.addMouseListener(this);
        chime.setHelpValue(GameSetting.getSetting().getLocalText("$myroom.help.chime"));
        chime.setCursor(KWTManager.getLibrary().getCursor("finger"));
        chime.setControlPosOffset(12, 12);
        // The chime base is shown only when navigation is on, the room is a remote one owned by
        // this user, and isVisitNpc() holds. In every other case it is hidden.
        if (set.navigation && !localroom && data.owneruid == ud.info.useridhash) {
            if (isVisitNpc()) {
                chime_b.performMethod("show");
            } else {
                chime_b.setVisible(false);
            }
        } else {
            chime_b.setVisible(false);
        }

        // A visitor in someone else's remote room cannot lay out furniture, change room settings
        // or open the skin editor.
        if (!localroom && data.owneruid != ud.info.useridhash) {
            layoutmenu.setVisible(false);
            myroomsettingmenu.setVisible(false);
            skineditmenu.setVisible(false);
        }

        // Delays the first owner sync in updateFrame by 3000 clock units.
        nextcheck = Clock.time() + 3000;

        con.getStage().scene.setShadowParam(12, 14, 1);
        con.getStage().scene.enablePostEffect(false);

        // The destination board is hidden when destselection is off. Otherwise, in a remote room
        // where the player's rank index is below 6, the menu effect starts at once; selectMenu
        // uses the same rank test.
        if (!set.destselection) {
            destboard.setVisible(false);
        } else if (!localroom && set.rank.rankIndexOf(ud.info.score) < 6) {
            startMenuEffect();
        }

        if (!set.calendarenabled) {
            calendar.setVisible(false);
        }

        if (!set.worldmapenabled) {
            exit.setVisible(false);
        }

        GetAmped2 amped = GetAmped2.getAmped2();
        // The event link is hidden for local rooms, when myroomstart is off, when event info is
        // hidden, with no client instance, or while streaming. eventinfo is created only in the
        // other branch, so it stays null in these cases.
        if (localroom || !set.myroomstart || set.hideeventinfo || amped == null || amped.isStreaming) {
            findNamedComponent("eventlink", this).setVisible(false);
        } else {
            eventinfo = new EventInfoPanel();
            eventinfo.setContainer((Container) findNamedComponent("eventlink", this));
        }

        // For the cn language the link is also hidden when os.name contains the checked Windows
        // version string. showEventPopup repeats the same test before showing the popup.
        if (set.isLanguage("cn")) {
            String osname = System.getProperty("os.name");
            if (osname != null && osname.indexOf("Windows 7") != -1) {
                findNamedComponent("eventlink", this).setVisible(false);
            }
        }

        /* Update toppanel here at once */
        skipFrameTo(0.0f);
        // Calls super.updateFrame directly, so the top panel is drawn now without running this
        // class's owner sync or talk queue.
        super.updateFrame();

        // For remote rooms this starts the one-time RM charge check and a CheckExpiredItemThread
        // given the panel and 1500. It does so when event info is hidden, when the auto popup has
        // already run, or when a client instance exists and is not streaming.
        if (!localroom && (set.hideeventinfo || !autoeventpopup || (amped != null && !amped.isStreaming))) {
            rmChargeCheck();
            CheckExpiredItemThread thread = new CheckExpiredItemThread(MyRoomStagePanel.this, 1500);
            thread.start();
        }

        /* 自分の部屋のID が無効なら、所持している最初の部屋に変更する */
        if (!localroom && data.owneruid == ud.info.useridhash && data.myroomid != 0 && !ud.items.hasItem(14, data.myroomid)) {
            UserItems.Item[] rooms = ud.items.getList(14);
            sendChangeRoom(rooms != null && rooms.length > 0 ? rooms[0].id : 0);
        }
    }

    /**
     * Returns at once for local rooms. It may show the FCM caution, then the event popup together
     * with the RM charge check and the expired-item thread. It always clears the static
     * autoeventpopup, which later lets updateFrame queue talk 25.
     */
    public void showEventPopup() {
        if (localroom) {
            return;
        }

        GameSetting set = GameSetting.getSetting();
        GetAmped2 amped = GetAmped2.getAmped2();
        if (set.sdoa && amped != null && !amped.isshowfcmcaution) {
            try {
                // Reloads the user data first so the adult flags tested next are current. An
                // exception is only printed, and the check then runs on the data already held.
                amped.updateUserData(amped.command("get_mydata", new int[]{-1}));
            }catch(Exception ex){ex.printStackTrace();}
            if (!amped.isFCMAgultUser() && !amped.getUserData().applingAdult) {
                showFCMCautionPopup();
                // isshowfcmcaution is set only after the popup is shown, so a user who passes the
                // adult check is checked again on the next call.
                amped.isshowfcmcaution = true;
            }
        }
        // These conditions imply the constructor's test created eventinfo, since localroom
        // returned above, so eventinfo is not null here.
        if (!set.hideeventinfo && set.myroomstart && autoeventpopup && amped != null && !amped.isLanPlay() && !amped.isStreaming) {
            if (set.isLanguage("cn")) {
                String osname = System.getProperty("os.name");
                if (osname == null || osname.indexOf("Windows 7") == -1) {
                    eventinfo.showEventPopup();
                }
            } else {
                eventinfo.showEventPopup();
            }
            rmChargeCheck();
            CheckExpiredItemThread thread = new CheckExpiredItemThread(MyRoomStagePanel.this, 1500);
            thread.start();
        }
        // Cleared whether or not anything was shown, so the automatic popup logic runs at most
        // once per process.
        autoeventpopup = false;
    }

    /**
     * The popup is animated from the panel's centre, in global coordinates, to the centre of the
     * screen. The screen centre is truncated to whole pixels.
     */
    public void showFCMCautionPopup() {

        FCMCautionPopup popup = new FCMCautionPopup();

        KWTManager mgr = getKWTManager();
        Vector2D center = getGlobalPosition(bnd.w * 0.5f, bnd.h * 0.5f);
        Vector2D screen = LookAndFeel.getLAF().getSizeDimension();


        popup.setMotion(
                center,
                new Vector2D((int) (screen.x * 0.5f), (int) (screen.y * 0.5f)),
                0.0f
        );

        popup.show(mgr);
    }

    /**
     * The static flag limits RMChargeDialog.check(1000) to one run across all panels. The check
     * needs both myroomstart and autochannelselect, and the flag stays set until they hold.
     */
    public void rmChargeCheck() {
        GameSetting set = GameSetting.getSetting();
        if (rmChargeCheck && set.myroomstart && set.autochannelselect) {
            RMChargeDialog.check(1000);
            rmChargeCheck = false;
        }
    }

    public void setTutorial(boolean b) {
        tutorial = b;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    /**
     * Queues an event talk for the next updateFrame. An eid of 0 clears the queue, and a non-empty
     * method string is passed on to TalkPanel.setMethod.
     */
    public void setNextEventTalk(int eid, String method) {
        nexttalkeid = eid;
        nexttalkmethod = method;
    }

    /**
     * Enables or disables every menu button except showinfomenu. Each button is null-checked, so a
     * call before it has been looked up is skipped.
     */
    protected void enableMenu(boolean b) {
        if (commentsmenu != null) {
            commentsmenu.setEnabled(b);
        }
        if (skineditmenu != null) {
            skineditmenu.setEnabled(b);
        }
        if (myroomsettingmenu != null) {
            myroomsettingmenu.setEnabled(b);
        }
        if (layoutmenu != null) {
            layoutmenu.setEnabled(b);
        }
        if (calendar != null) {
            calendar.setEnabled(b);
        }
        if (playermenu != null) {
            playermenu.setEnabled(b);
        }
        if (settingmenu != null) {
            settingmenu.setEnabled(b);
        }
        if (destboard != null) {
            destboard.setEnabled(b);
        }
        if (exit != null) {
            exit.setEnabled(b);
        }
    }

    /**
     * The owner sync runs only when the local player's id hash equals the room owner's, so
     * visitors never send these events. super.updateFrame then runs for everyone, followed by
     * one-time setup, background colour and the talk queue.
     */
    public void updateFrame() {
        if (con.getPlayer() != null &&
                con.getPlayer().getUserInfo().useridhash == data.owneruid) {
            // Only one comparison pass runs per interval. The interval is 5000 unless a furniture
            // removal was sent during the pass.
            if (Clock.time() > nextcheck) {
                nextcheck = Clock.time() + 5000;


                UserData ud = con.getUserData();

                // When the owner's current relations differ from the room's stored ownerfriends,
                // they are sent with code 72.
                if (!ud.relations.equals(data.ownerfriends)) {
                    con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),
                            72, ud.relations));
                }

                UserInfo info = ud.info;
                UserInfo owner = data.ownerinfo;

                // Compares every appearance field and the name. Any difference sends the whole
                // UserInfo with code 72 so the room's ownerinfo can catch up.
                if (info.style != owner.style ||
                        info.head != owner.head ||
                        info.face != owner.face ||
                        info.body != owner.body ||
                        info.deco != owner.deco ||
                        info.accs != owner.accs ||
                        !info.name.equals(owner.name) ||
                        info.skin != owner.skin
                        ) {
                    con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),
                            72, info));
                }

                // _removeNotHavingFurniture returns one layout index, or a negative value when
                // there is none. Each index found is sent with code 63, and the 100 interval makes
                // several such layouts go out one per quick pass.
                int idx = data._removeNotHavingFurniture(ud.items);
                if (idx >= 0) {
                    con.sendToServer(MatchingEvent.create_3(
                            con.getPlayer().getID(),
                            63, idx));
                    nextcheck = Clock.time() + 100;
                }

            }
        }

        super.updateFrame();

        GameSetting set = GameSetting.getSetting();

        // On the first frame, under the paint lock, this shows help and gives the top panel the
        // panel's struct. For kr or cn with help display on, it moves the intro to frame 2, which
        // makes Intro.skipFrameTo enlarge it.
        if (first) {
            first = false;

            synchronized (KWTManager.PAINT_LOCK) {
                showHelp();
                toppanel.setParentStruct(srt);
                if ((set.isLanguage("kr") || set.isLanguage("cn")) &&
                        ClientSetting.getSetting().disp.help) {
                    intro.skipFrameTo(2);
                }
            }
        }

        // The room's bgcolor is applied every frame. The exception is while a MyRoomSettingPanel
        // exists and shownbg is set, so its own colour choice is not overwritten.
        if (data.setting.bgcolor != null) {
            if (msp != null && !msp.shownbg) {
                background.getFill().setColor(data.setting.bgcolor);
            } else if (msp == null) {
                background.getFill().setColor(data.setting.bgcolor);
            }
        }

        // Queues talk 28 in a local room with navigation, or talk 25 once the auto popup has run.
        // This repeats until showtalkpanel is set, and that happens only when the scene exists, so
        // a missing scene is looked up again every frame.
        if ((localroom && set.navigation) || !autoeventpopup) {
            if (!showtalkpanel) {
                int eventid = localroom ? 28 : 25;
                setNextEventTalk(eventid, null);
            }
        }

        // The queue is cleared before the scene lookup, so an unknown eid is dropped rather than
        // retried.
        if (nexttalkeid > 0) {
            int eid = nexttalkeid;
            String method = nexttalkmethod;
            setNextEventTalk(0, null);
            EventSceneData scene = set.getEventScene(eid);
            if (scene != null) {
                showtalkpanel = true;
                setTalkPanel();
                if (RaldelinUtil.isNotEmpty(method)) {
                    talkPanel.setMethod(method);
                }
                talkPanel.startTalk(scene.talk, eid);
            }
        }
    }

    /**
     * Swaps in a fresh TalkPanel. Any old one is told to disappear, and the new one is added and
     * focused under the paint lock. Nothing happens without a connector.
     */
    void setTalkPanel() {
        if (con == null) {
            return;
        }

        if (talkPanel != null) {
            talkPanel.disappear();
        }

        talkPanel = new TalkPanel(con);
        talkPanel.setTalkEvent(true);

        synchronized (KWTManager.PAINT_LOCK) {
            add(talkPanel);
            talkPanel.requestFocus();
        }
    }

    /**
     * Sends code 70 with the room id under the paint lock. The scene itself is not rebuilt here.
     */
    public void sendChangeRoom(int roomid) {
        synchronized (KWTManager.PAINT_LOCK) {
            con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),
                    70, roomid));
        }
    }

    /**
     * Sends code 61 with the new layout. No local model is added here; the subid 61 handler in
     * processMyRoomEvent is what adds one.
     */
    public void sendAddLayout(MyRoomData.Layout lo) {
        synchronized (KWTManager.PAINT_LOCK) {
            con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),
                    61, lo));
        }
    }

    void updateCurrentRoom() {
        currentroom.setStage(data.getStage());
    }

    /**
     * Performs a full rebuild. It removes every current furniture model from the stage, clears
     * fmodels and tableplanes, and creates one model per layout.
     */
    void placeFurnitures() {
        StageClient sc = con.getStage();

        for (int i = 0; i < fmodels.size(); i++) {
            sc.removeModel((AmpedModel) fmodels.get(i));
        }
        fmodels.clear();
        tableplanes.clear();

        // An exception while adding one layout is printed with its furniture id, and the loop
        // continues with the next layout.
        for (int i = 0; i < data.layouts.size(); i++) {
            MyRoomData.Layout lo = (MyRoomData.Layout) data.layouts.get(i);
            try {
                addFurniture(lo);
            }catch(Exception ex) {
                ex.printStackTrace();
                System.out.println("addFurniture failed....  id:" + lo.fid);
            }
        }

        // Table parents are resolved only after every model exists, because a layout may refer to
        // a table index that appears later in the list.
        for (int i = 0; i < fmodels.size(); i++) {
            adjustForTable((ItemViewModel) fmodels.get(i));
        }
    }

    /**
     * Creates the furniture model, moves it to layer plane 0, adds it to the stage and appends it
     * to fmodels. Each table surface found on it gets a TablePlaneModel, and the resulting list is
     * stored in tableplanes under the model.
     */
    ItemViewModel addFurniture(MyRoomData.Layout lo) {
        ItemViewModel im = new ItemViewModel();
        im.setStage(con.getStage());
        im.setMyRoomLayout(lo);
        im.getScriptModel().moveLayerPlane(0);
        con.getStage().addModel(im, -1);
        fmodels.add(im);

        ArrayList objlist = new ArrayList();
        //上に乗るアイテムがある場合、家具部分に平面を入れる
        if (im.tablebnd != null) {
            // The plane is locked, bound to tablebnd and attached as a connection of the
            // furniture's script model, so it follows the furniture. It starts visible only if
            // layout mode is already on.
            KGLScriptModel kgl = new KGLScriptModel ();
            TablePlaneModel m = new TablePlaneModel();
            m.im = im;
            m.r = im.tablebnd;
            m.attr.blend = 1;
            kgl.lock = true;
            kgl.setModel(m);
            kgl.setBoundBody(m.r);
            kgl.updateMatrix();
            kgl.updateBounds();
            kgl.setVisible(layouting);
            kgl.setConnectVisible(layouting);
            objlist.add(kgl);
            im.getScriptModel().addConnection(kgl);
        }
        //上に乗るアイテムがもうひとつある場合
        if (im.tablebnd2 != null) {
            // A second surface follows exactly the same steps using tablebnd2. Both planes share
            // the same list entry in tableplanes.
            KGLScriptModel kgl = new KGLScriptModel ();
            TablePlaneModel m = new TablePlaneModel();
            m.im = im;
            m.r = im.tablebnd2;
            m.attr.blend = 1;
            kgl.lock = true;
            kgl.setModel(m);
            kgl.setBoundBody(m.r);
            kgl.updateMatrix();
            kgl.updateBounds();
            kgl.setVisible(layouting);
            kgl.setConnectVisible(layouting);
            objlist.add(kgl);
            im.getScriptModel().addConnection(kgl);
        }

        // Furniture with no table surface gets no tableplanes entry.
        if (objlist != null && objlist.size() > 0) {
            tableplanes.put(im, objlist);
        }

        return im;
    }

    /**
     * When the layout's table is 0 or more and that index has a model, the piece is drawn relative
     * to the table's matrix through extmat. A negative table or a missing model clears extmat.
     * Matrix and bounds are refreshed only in the parented case.
     */
    void adjustForTable(ItemViewModel im) {
        MyRoomData.Layout lo = im.getMyRoomLayout();
        if (lo == null || lo.table < 0) {
            im.extmat = null;
            return;
        }

        ItemViewModel tm = getItemView(lo.table);
        if (tm == null) {
            im.extmat = null;
        } else {
            im.extmat = tm.mat;
            im.updateMatrix();
            im.updateBounds();
        }
    }

    /**
     * Marks removeIndex with -2, then recursively marks every entry whose table is that index, so
     * removing a table also removes everything stacked on it. Example: t = {-1, 0, 1}, removing 0
     * marks 0, then 1, which sits on 0, then 2, which sits on 1, giving {-2, -2, -2}. Marked
     * entries hold -2, so no index is entered twice.
     */
    private void getRemoveFurnitures(int[] t, int removeIndex) {
        t[removeIndex] = -2;
        for (int i = 0; i < t.length; i++) {
            if (t[i] == removeIndex) {
                getRemoveFurnitures(t, i);
            }
        }
    }

    /**
     * Starts from a snapshot of every model's table index. Marked entries are removed from the
     * live list with idx tracking the shrinking fmodels position, and the surviving table
     * references are shifted down.
     */
    void removeFurniture(int removeIndex) {
        int[] t = new int[fmodels.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = getItemView(i).getMyRoomLayout().table;
        }
        getRemoveFurnitures(t, removeIndex);
        // ofs[i] counts the removed entries before position i, which is how far a table index i
        // moves down. Example: tables {-1, -1, -1, 2} with index 1 removed give t = {-1, -2, -1,
        // 2} and ofs = {0, 0, 1, 1}, so the last piece, now at position 2, has its table changed
        // from 2 to 2 - ofs[2] = 1.
        int[] ofs = new int[t.length];
        ofs[0] = 0;
        for (int i = 1; i < ofs.length; i++) {
            ofs[i] = ofs[i - 1] + (t[i - 1] == -2 ? 1 : 0);
        }
        // idx is not advanced after a removal, because fmodels has just shifted left.
        int idx = 0;
        for (int i = 0; i < t.length; i++) {
            if (t[i] == -2) {
                _removeFurniture(idx);
            } else {
                if (t[i] != -1) {
                    getItemView(idx).getMyRoomLayout().table -= ofs[t[i]];
                }
                idx++;
            }
        }
    }

    /**
     * Kills the model, drops its table planes and its fmodels entry, then refreshes the icon
     * counts. Callers must handle the index shift that follows.
     */
    private void _removeFurniture(int i) {
        ItemViewModel m = getItemView(i);
        m.kill();
        tableplanes.remove(m);
        fmodels.remove(i);
        layout.updateIcons();
    }

    /**
     * An out-of-range index is ignored. Otherwise the model takes the new layout and has its table
     * parent resolved again.
     */
    void setFurniture(int i, MyRoomData.Layout lo) {
        ItemViewModel m = getItemView(i);
        if (m != null) {
            m.editMyRoomLayout(lo);
            adjustForTable(m);
        }
    }

    /**
     * Returns null instead of throwing for negative or out-of-range indices. adjustForTable and
     * setFurniture rely on this.
     */
    public ItemViewModel getItemView(int i) {
        return i >= 0 && i < fmodels.size() ? (ItemViewModel) fmodels.get(i) : null;
    }

    /**
     * Compares layouts by identity and returns -1 when no model holds that exact Layout object.
     */
    int getLayoutIndex(MyRoomData.Layout lo) {
        for (int i = 0; i < fmodels.size(); i++) {
            if (((ItemViewModel) fmodels.get(i)).getMyRoomLayout() == lo) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the previous overlays before adding new ones, so a room change through code 102 does
     * not leave the old room's planes in the scene. Every new overlay starts hidden.
     */
    void placeGuidePlanes() {
        for (int i = 0; i < guideplanes.size(); i++) {
            stage.scene.remove((KGLScriptModel) guideplanes.get(i));
        }
        guideplanes.clear();
        for (int i = 0; i < roomstage.plane.length; i++) {
            KGLScriptModel kgl = createGuidePlaneKGL(roomstage.plane[i]);
            stage.scene.add(kgl);
            guideplanes.add(kgl);
        }

        for (int i = 0; i < wallplanes.size(); i++) {
            stage.scene.remove((KGLScriptModel) wallplanes.get(i));
        }
        wallplanes.clear();
        for (int i = 0; i < roomstage.wall.length; i++) {
            KGLScriptModel kgl = createWallPlaneKGL(roomstage.wall[i]);
            stage.scene.add(kgl);
            wallplanes.add(kgl);
        }
    }

    /**
     * The bound body is a fixed 100-unit box, not the plane's own size. The overlay is drawn with
     * blend 1, no depth test, on layer plane -1, and starts hidden.
     */
    KGLScriptModel createGuidePlaneKGL(MyRoomStage.GuidePlane p) {
        GulidePlaneModel m = new GulidePlaneModel();
        m.p = p;
        KGLScriptModel kgl = new KGLScriptModel();
        kgl.setModel(m);
        kgl.setBoundBody(new Rect3D(0, 0, 0, 100, 100, 100));
        kgl.updateBounds();
        kgl.setBlend(1);
        kgl.depthTest(false);
        kgl.moveLayerPlane(-1);
        kgl.setVisible(false);
        return kgl;
    }

    /**
     * Built exactly like the floor overlay; only the model class and the shape it draws differ.
     */
    KGLScriptModel createWallPlaneKGL(MyRoomStage.WallPlane p) {
        WallPlaneModel m = new WallPlaneModel();
        m.p = p;
        KGLScriptModel kgl = new KGLScriptModel();
        kgl.setModel(m);
        kgl.setBoundBody(new Rect3D(0, 0, 0, 100, 100, 100));
        kgl.updateBounds();
        kgl.setBlend(1);
        kgl.depthTest(false);
        kgl.moveLayerPlane(-1);
        kgl.setVisible(false);
        return kgl;
    }

    /**
     * Toggles the chime button and its base together and plays show2 or hide2 on the base.
     */
    void enableChime(boolean b) {
        chime.setEnabled(b);
        chime_b.setEnabled(b);
        chime_b.performMethod(b ? "show2" : "hide2");
    }

    /**
     * Closing a menu, or picking the open one again, re-enables the chime and restarts the menu
     * effect when the rank index is below 6. Opening a menu when none is open disables the chime
     * and stops the effect. A -1 with no menu open changes nothing here.
     */
    public void selectMenu(int menuid) {
        if (menuid == -1 && currentmenuid == -1) {
        } else if (menuid == currentmenuid || menuid == -1) {
            enableChime(true);
            if (GameSetting.getSetting().rank.rankIndexOf(con.getUserData().info.score) < 6) {
                startMenuEffect();
            }
        } else if (currentmenuid == -1) {
            enableChime(false);
            stopMenuEffect();
        }

        // In the tutorial, closing menu 0 queues talk 28 with method tutorial0.
        if (tutorial && currentmenuid == 0 && menuid == -1) {
            setNextEventTalk(28, "tutorial0");
        }
        super.selectMenu(menuid);
    }

    /**
     * Plays the panel animation forward on open and backward on close. Closing also drops
     * myroomcomments, so comment events stop being forwarded.
     */
    protected void menuSelected(boolean b) {
        if (b) {
            play(0, 1, 30, 1);
        } else {
            play(1, 0, 30, 1);
            myroomcomments = null;
        }
        super.menuSelected(b);
    }

    /**
     * Menu 40 builds the comments panel and keeps it for the subid 60 and 73 handlers. Menu 41
     * builds the room settings panel, which shares the background figure. Every other id goes to
     * the superclass. myroomcomments is cleared first, so it only ever points at a panel built
     * here.
     */
    Container getMenuPanel(int m) {
        myroomcomments = null;
        switch (m) {
            case 40: {
                MyRoomCommentsPanel mcp = new MyRoomCommentsPanel();
                mcp.setStageConnector(con);
                myroomcomments = mcp;
                return mcp;
            }
            case 41:
                msp = new MyRoomSettingPanel(background);
                msp.setStageConnector(con);
                return msp;
            default:
                return super.getMenuPanel(m);
        }
    }

    /**
     * Looks up the source model, then dispatches on the event id. 70 records a visit, 90 and 167
     * show balloon chat, 102 reloads the room, 111 refreshes the owner preview and 120 is passed
     * to processMyRoomEvent. Every event then goes on to the superclass.
     */
    protected void processAmpedEvent(int pid, AmpedEvent e) {
        AmpedModel m = stage.getModel(e.srcid);
        switch (e.id) {
            case 70:
                if (m instanceof PlayerModel) {
                    data.visit(((PlayerModel) m).getUserInfo());
                    intro.updateVisitors();
                }
                break;
            case 90:
                showBalloonChat((BasicAmpedEvent) e);
                break;
            case 102:
                // Reloads after the stage data source changes. data and roomstage are read again
                // and the room tab, furniture, overlays and icons are rebuilt.
                data = (MyRoomData) con.getStage().getStageDataSource();
                roomstage = GameSetting.getSetting().getMyRoom(data.myroomid);
                updateCurrentRoom();
                placeFurnitures();
                placeGuidePlanes();
                layout.updateIcons();
                // The rebuilt overlays start hidden, so while layout mode is on they are shown
                // again here.
                if (layouting) {
                    for (int i = 0; i < guideplanes.size(); i++) {
                        ((KGLScriptModel) guideplanes.get(i)).setVisible(true);
                    }
                    for (int i = 0; i < wallplanes.size(); i++) {
                        ((KGLScriptModel) wallplanes.get(i)).setVisible(true);
                    }
                }
                break;
            case 111:
                // Only the owner's player model updates the intro preview.
                if (m instanceof PlayerViewModel && ((PlayerViewModel) m).getUserInfo().useridhash == data.owneruid) {
                    intro.setPreview(((PlayerViewModel) m).getUserInfo());
                }
                break;
            case 120:
                processMyRoomEvent((MatchingEvent) e);
                break;
            case 167:
                showBalloonChat((BasicAmpedEvent) e, true);
                break;
        }

        super.processAmpedEvent(pid, e);
    }

    /**
     * Applies room changes sent by the server. Subid 30 exits, 60 and 73 update open comments, 61
     * to 64 edit furniture, 66 fills comments, 67 replaces settings, 71 updates the owner and 74
     * stores UCC data.
     */
    void processMyRoomEvent(MatchingEvent e) {
        switch (e.subid) {
            case 30:
                // Posts the same exit action that the exit button posts, with no modifiers.
                ActionEvent ae = new ActionEvent(33024, 0, "exit");
                ae.setSource(con.getContainer());
                KWTManager.getEventQueue().postEvent(ae);
                break;
            case 60:
                if (myroomcomments != null) {
                    myroomcomments.commentAdded((MyRoomData.Comment) e.args[0]);
                }
                break;
            case 73:
                if (myroomcomments != null) {
                    myroomcomments.commentRemoved(e.argi);
                }
                break;
            // The new model gets its table parent right away, and the icon counts drop by one.
            case 61:
                adjustForTable(addFurniture((MyRoomData.Layout) e.args[0]));
                layout.updateIcons();
                break;

            case 62: {
                // a[0] is the fmodels index as a Number and a[1] is the new layout.
                Object[] a = (Object[]) e.args[0];
                setFurniture(((Number) a[0]).intValue(), (MyRoomData.Layout) a[1]);
            }
            break;
            case 63:
                removeFurniture(e.argi);
                break;
            // Subid 64 rebuilds every furniture model from data.layouts.
            case 64:
                placeFurnitures();
                layout.updateIcons();
                break;
            // lack[i] is the slot for ca[i]. The list is padded with nulls up to that slot, and a
            // null comment is stored as MyRoomData.ERROR. Example: with two comments and lack =
            // {5}, the list grows to six entries and slot 5 is set.
            case 66: {
                Object[] a = (Object[]) e.args[0];
                int[] lack = (int[]) a[0];
                MyRoomData.Comment[] ca = (MyRoomData.Comment[]) a[1];
                for (int i = 0; i < ca.length; i++) {
                    _ensureSize(data.comments, lack[i] + 1);
                    data.comments.set(lack[i], ca[i] == null ? MyRoomData.ERROR : ca[i]);
                }
            }
            break;
            case 67: {
                // Replaces the settings and the owner comment. Dropping msp lets updateFrame apply
                // the new bgcolor again.
                MyRoomData.Setting s = (MyRoomData.Setting) e.args[0];
                intro.ownercomment.setText(s.mycomment);
                data.setting = s;
                msp = null;
            }
            break;

            case 71:
                // args[0] is either the owner's UserInfo, which also refreshes the preview, or
                // their UserRelations. Any other type is ignored.
                if (e.args[0] instanceof UserInfo) {
                    UserInfo ui = (UserInfo) e.args[0];
                    data.ownerinfo = ui;
                    intro.setPreview(ui);
                } else if (e.args[0] instanceof UserRelations) {
                    UserRelations ur = (UserRelations) e.args[0];
                    data.ownerfriends = ur;
                }
                break;
            case 74: {
                // Subid 4 stores a picture keyed by args[2]. Every other subid is stored with
                // putUCC.
                int subid = ((Number) e.args[0]).intValue();
                if (subid == 4) {
                    data.putPicture(((Number) e.args[2]).intValue(), e.args[1]);
                } else {
                    data.putUCC(subid, e.args[1]);
                }
                // For subid 3 with a third argument, the flag chooses between playing the stored
                // UCC bytes as BGM and going back to the stage's own BGM.
                if (subid == 3 && e.args.length > 2) {
                    boolean mybgm = ((Boolean) e.args[2]).booleanValue();
                    data.setting.mybgm = mybgm;
                    //BGM再生
                    if (mybgm) {
                        byte[] b = (byte[]) data.getUCC(3);
                        BGMManager.playBGM(b);
                    } else {
                        BGMManager.playBGM(stage.bgmid, false);
                    }
                }

                // Every furniture model that defines a uccupdate method reruns it, so pieces
                // showing UCC content pick up the new data.
                for (int i = 0; i < fmodels.size(); i++) {
                    ItemViewModel v = (ItemViewModel) fmodels.get(i);
                    if (v.getKMethod("uccupdate") != null) {
                        v.startScript("uccupdate");
                    }
                }
            }
            break;
        }
    }

    /**
     * Pads the list with nulls until it holds at least i entries.
     */
    private void _ensureSize(ArrayList a, int i) {
        while (a.size() < i) {
            a.add(null);
        }
    }

    /**
     * In LAN play any action shows the connection error popup and returns to the title screen.
     * Otherwise a pending RM charge is completed, the tutorial filter and the superclass run, and
     * the source button picks the menu action.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        GameSetting set = GameSetting.getSetting();

        /*
         * LAN接続ではタイトル画面へ戻る
         */
        if (set.lanplayenabled && GetAmped2.getAmped2().isLanPlay()) {
            // The runnable is stored on WorldMapScene and also run at once. It runs returntitle.
            WorldMapScene.exitrunnable = new Runnable() {
                public void run() {
                    returntitle();
                }
            };
            AmpedPopupWindow.smallInfoPopup("$lanplay.error.connect.room", (Component) src, 2);
            WorldMapScene.exitrunnable.run();
            return;
        } else if (RMChargeDialog.isRMCharge()) {
            RMChargeDialog.charge();
        }

        // During the tutorial only the navi command reaches the superclass and the menu dispatch.
        if (tutorial && !"navi".equals(e.getActionCommand())) {
            return;
        }
        super.actionPerformed(e);


        // Waits for the blink to finish and runs the stage menu's closeCheck. It then posts an
        // exit action carrying the original modifiers to the root container.
        if (src == exit) {
            playSound(1029);
            exit.performMethodAndWait("blink");
            stagemenu.closeCheck();

            ActionEvent ae = new ActionEvent(33024, e.getModifiers(), "exit");
            ae.setSource(con.getContainer());
            con.getContainer().postEvent(ae);
        } else if (src == playermenu) {
            playermenu();
        } else if (src == commentsmenu) {
            commentsmenu();
        } else if (src == layoutmenu) {
            layoutmenu();
        } else if (src == settingmenu) {
            settingmenu();
        } else if (src == myroomsettingmenu) {
            roomsettingmenu();
        } else if (src == skineditmenu) {
            skineditmenu();
        } else if (src == hide) {
            // Collapses the info area to frame 1, the same state showInfoMenu produces.
            moveFrameTo(1, 30);
            showingInfo = false;
        } else if (src == showinfomenu && currentmenuid == -1) {
            showInfoMenu();
        } else if (src == destboard) {
            showDestBoard();
        } else if (src == calendar) {
            showCalendar();
        }
    }

    /**
     * Hovering any menu button except showinfomenu shows its help; mouseExited hides it.
     */
    public void mouseEntered(MouseEvent e) {
        if (RMChargeDialog.isRMCharge()) {
            RMChargeDialog.charge();
        }
        Object src = e.getSource();
        if (src == playermenu ||
                src == commentsmenu ||
                src == layoutmenu ||
                src == settingmenu ||
                src == myroomsettingmenu ||
                src == skineditmenu ||
                src == destboard ||
                src == calendar ||
                src == exit) {
            showHelp(true, (Container) src);
        }
    }

    public void mouseExited(MouseEvent e) {
        if (RMChargeDialog.isRMCharge()) {
            RMChargeDialog.charge();
        }
        Object src = e.getSource();
        if (src == playermenu ||
                src == commentsmenu ||
                src == layoutmenu ||
                src == settingmenu ||
                src == myroomsettingmenu ||
                src == skineditmenu ||
                src == destboard ||
                src == calendar ||
                src == exit) {
            showHelp(false, (Container) src);
        }
    }

    /**
     * A press on the chime starts the NPC visit talk.
     */
    public void mousePressed(MouseEvent e) {
        if (RMChargeDialog.isRMCharge()) {
            RMChargeDialog.charge();
        }
        Object src = e.getSource();
        if (src == chime) {
            visitNpc();
        }
    }

    /**
     * Toggles between the expanded frame 0 and the collapsed frame 1. It does nothing in other
     * frames, such as layout frame 2, or while a menu is open.
     */
    public void showInfoMenu() {
        if (currentmenuid == -1) {
            if (getFrame() == 0) {
                moveFrameTo(1, 30);
                showingInfo = false;
            } else if (getFrame() == 1) {
                moveFrameTo(0, 30);
                showingInfo = true;
            }
        }
    }

    /**
     * commentsmenu, roomsettingmenu and playermenu open menus 40, 41 and 0, then toggle the info
     * area, which collapses it from frame 0.
     */
    private void commentsmenu() {
        playSound(1029);
        commentsmenu.performMethod("blink");
        selectMenu(40);
        showInfoMenu();
    }

    /**
     * Does nothing while an editor is open, so the sound and blink are not repeated.
     */
    private void skineditmenu() {
        if (isSkinEdit()) {
            return;
        }
        playSound(1029);
        skineditmenu.performMethod("blink");
        showSkinEditor();
    }

    /**
     * settingdialog is non-null only while showSetting is waiting on the dialog, so a second open
     * is refused.
     */
    private void settingmenu() {
        if (settingdialog != null) {
            return;
        }
        playSound(1029);
        settingmenu.performMethod("blink");
        showSetting();
    }

    private void roomsettingmenu() {
        playSound(1029);
        myroomsettingmenu.performMethod("blink");
        selectMenu(41);
        showInfoMenu();
    }

    private void layoutmenu() {
        playSound(1029);
        layoutmenu.performMethod("blink");
        showLayout();
    }

    private void playermenu() {
        playSound(1029);
        playermenu.performMethod("blink");
        selectMenu(0);
        showInfoMenu();
    }

    /**
     * During the tutorial keys return false without reaching the superclass. The hotkey handling
     * below runs only when the modifier bits in 0xc0 are all clear.
     */
    protected boolean processKeyEvent(KeyEvent e) {
        if (RMChargeDialog.isRMCharge()) {
            RMChargeDialog.charge();
        }
        if (tutorial) {
            return false;
        }

        // For kr, event 401 of a hotkey opens the menu directly here.
        if ((getKWTManager().getModifires() & 0xc0) == 0) {

            GameSetting set = GameSetting.getSetting();
            if (set.isLanguage("kr") &&
                    e.getID() == 401 && hotKeyPressed(e.getKeyCode())) {
                showKeyPressMenu(e.getKeyCode());
            }

            // For any language, a hotkey flushes the queued KeyEvents before the superclass sees
            // this one.
            if (hotKeyPressed(e.getKeyCode())) {
                KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});
            }
        }

        return super.processKeyEvent(e);
    }

    /**
     * Only remote rooms have hotkeys: F1 to F8 (112 to 119) and ESC (27).
     */
    public boolean hotKeyPressed(int id) {
        if (!localroom) {
            // F1～F8
            if (id >= 112 && id <= 119) {
                return true;
            } else if (id == 27) { // ESC
                return true;
            }
        }
        return false;
    }

    /**
     * A negative key does nothing, which ends the F1 and F2 recursion. Otherwise queued key events
     * are flushed and the menu for the key runs if its button is executable. In layout mode most
     * keys first need hideLayout(true), which refuses while a piece is picked, dropping or
     * selected.
     */
    public void showKeyPressMenu(int key) {
        if (key < 0) {
            return;
        }

        KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});

        // F1 and F2 feed the key that closed the help or mail dialog back into this method, so a
        // key pressed in that dialog opens the next menu.
        switch (key) {
            case 112: // F1
                if (executable(toppanel)) {
                    if (layouting) {
                        if (hideLayout(true)) {
                            showKeyPressMenu(toppanel.showHelp());
                        }
                    } else {
                        showKeyPressMenu(toppanel.showHelp());
                    }
                }
                break;
            case 113: // F2
                if (executable(toppanel)) {
                    if (layouting) {
                        if (hideLayout(true)) {
                            showKeyPressMenu(toppanel.showMail());
                        }
                    } else {
                        showKeyPressMenu(toppanel.showMail());
                    }
                }
                break;
            case 114: // F3
                if (executable(commentsmenu)) {
                    if (layouting) {
                        if (hideLayout(true)) {
                            commentsmenu();
                        }
                    } else {
                        commentsmenu();
                    }
                }
                break;
            case 115: // F4
                if (executable(skineditmenu)) {
                    if (layouting) {
                        if (hideLayout(true)) {
                            skineditmenu();
                        }
                    } else {
                        skineditmenu();
                    }
                }
                break;
            case 116: // F5
                if (executable(layoutmenu)) {
                    if (layouting) {
                        hideLayout(true);
                    } else {
                        layoutmenu();
                    }
                }
                break;
            case 117: // F6
                if (executable(showinfomenu)) {
                    if (!layouting) {
                        showInfoMenu();
                    }
                }
                break;
            case 118: // F7
                if (executable(playermenu)) {
                    if (layouting) {
                        if (hideLayout(true)) {
                            playermenu();
                        }
                    } else {
                        playermenu();
                    }
                }
                break;
            // With no menu open and no layout, ESC exits to the world map when it is enabled, else
            // opens the destination board. Otherwise it leaves layout mode or closes the open
            // menu.
            case 27: // ESC
                if (currentmenuid == -1 && !layouting) {
                    if (GameSetting.getSetting().worldmapenabled) {
                        playSound(1029);
                        exit.performMethodAndWait("blink");
                        stagemenu.closeCheck();

                        ActionEvent ae = new ActionEvent(33024, 0, "exit");
                        ae.setSource(con.getContainer());
                        con.getContainer().postEvent(ae);
                    } else if (executable(destboard)) {
                        if (layouting) {
                            if (hideLayout(true)) {
                                playermenu();
                            }
                        } else {
                            showDestBoard();
                        }
                    }
                } else if (layouting) {
                    hideLayout(true);
                } else if (currentmenuid != -1) {
                    selectMenu(-1);
                }
                break;
        }
    }

    /**
     * Gives model clicks a chance to run before normal action handling.
     */
    protected boolean processActionEvent(ActionEvent e) {
        modelClick(e);
        return super.processActionEvent(e);
    }

    /**
     * Enters layout mode. The chime and menu effect are handled here because the menu is then
     * closed through super.selectMenu, which skips this class's version. The top panel, menus and
     * help are hidden, frame 2 is shown and the icon board is refreshed before drag handling
     * starts.
     */
    void showLayout() {
        if (currentmenuid == -1) {
            enableChime(false);
            stopMenuEffect();
        }
        super.selectMenu(-1);
        toppanel.performMethod("hideTop");
        menucnt.setVisible(false);
        showHelp(false);
        moveFrameTo(2, 30);
        layouting = true;
        layout.updateIcons();
        layoutdrop.startLayout();
    }

    /**
     * Returns false and changes nothing when endLayout refuses. Otherwise it restores the info
     * frame chosen by showingInfo, the menus, help, chime, menu effect and top panel.
     */
    boolean hideLayout(boolean isHotKey) {
        if (!layoutdrop.endLayout(isHotKey)) {
            return false;
        }
        if (!showingInfo) {
            moveFrameTo(1, 30);
        } else {
            moveFrameTo(0, 30);
        }
        menucnt.setVisible(true);
        showHelp(true);
        enableChime(true);
        startMenuEffect();
        layouting = false;
        toppanel.performMethod("showTop");

        // In the tutorial with navigation on, leaving layout mode queues talk 28 with method
        // tutorial1.
        if (tutorial && GameSetting.getSetting().navigation) {
            setNextEventTalk(28, "tutorial1");
        }

        return true;
    }

    /**
     * Marks the player, starts the destination board and closes any menu before showing the dialog
     * with ESC (27) as its hotkey. The menu effect and mark are restored afterwards.
     */
    void showDestBoard() {
        setPlayerMark(1);
        stopMenuEffect();
        DestinationBoard board = new DestinationBoard();
        board.setStageConnector(con);
        board.setMarkMyroom(isVisitNpc());
        board.start();
        selectMenu(-1);
        // The returned key is replayed through showKeyPressMenu, but only if the player still
        // exists.
        int key = AmpedDialog.showAmpedDialogHotKeyEnabled(board, getKWTManager(), 27);

        startMenuEffect();
        setPlayerMark(0);

        if (con.getPlayer() != null) {
            showKeyPressMenu(key);
        }
    }

    /**
     * Refreshes the calendar's point and login data before showing it, with the player marked
     * while it is open.
     */
    void showCalendar() {
        setPlayerMark(1);
        CalendarBoard calendarboard = new CalendarBoard(con);
        calendarboard.updateCalendarPoint();
        calendarboard.updateLoginTime();
        selectMenu(-1);
        calendarboard.show(getKWTManager());
        setPlayerMark(0);
    }

    /**
     * Hides the chime base and queues event talk 29.
     */
    void visitNpc() {
        chime_b.performMethod("hide");
        setNextEventTalk(29, null);
    }

    /**
     * Records the voice chat type before the dialog and reports any change afterwards. F8 (119) is
     * the dialog's hotkey, and the key that closed it is replayed through showKeyPressMenu.
     */
    void showSetting() {
        int vcmode = -1;
        if (con.isVoiceChatEnabled()) {
            vcmode = VoiceChatManager.getInstance().getType();
        }

        setPlayerMark(1);
        settingdialog = new SettingDialog();
        settingdialog.setStageConnector(con);
        selectMenu(-1);
        int key = AmpedDialog.showAmpedDialogHotKeyEnabled(settingdialog.getContainer(), getKWTManager(), 119);
        setPlayerMark(0);
        settingdialog = null;
        showKeyPressMenu(key);

        if (con.isVoiceChatEnabled()) {
            int mode = VoiceChatManager.getInstance().getType();
            if (vcmode != mode) {
                voiceChatTypeChanged(mode);
            }
        }
    }

    public boolean isSkinEdit() {
        return skinEdit != null;
    }

    public SkinEditScene getSkinEdit() {
        return skinEdit;
    }

    /**
     * Opens the skin editor once at a time. Until the first successful open, a confirmation popup
     * at the screen centre must be accepted. The editor gets a clone of the user data, the room
     * background, an exit listener and the top panel and menu container.
     */
    void showSkinEditor() {
        boolean show = true;
        if (skinEdit != null) {
            return;
        }

        if (firstSkinEdit) {
            SkinEditConfirmPopup popup = new SkinEditConfirmPopup();
            Vector2D origin = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
            popup.setMotion(origin, origin);
            popup.show(getKWTManager());
            if (!popup.ok) {
                show = false;
            }
        }

        if (show) {

            firstSkinEdit = false;
            showHelp(false);
            toppanel.gachaVisible(false);
            skinEdit = new SkinEditScene();
            skinEdit.setUserData((UserData) con.getUserData().clone());
            skinEdit.setBackGround(data.setting.bgcolor);

            skinEdit.getContainer().addActionListener(new ExitSkinEditListener());
            skinEdit.start(con.getContainer(), toppanel, menucnt);
            setPlayerMark(1);
        }


        // The tracking event 169 with skinedit is sent whenever ganlclienttracking is on, whether
        // or not the editor opened.
        GameSetting set = GameSetting.getSetting();
        if (set.ganlclienttracking)
            con.sendToServer(BasicAmpedEvent.create(-1, 169, "skinedit"));
    }

    /**
     * Leaves the game room, logs out, opens the shutter and waits 300 ms before starting a
     * TitleScene. Failures are only printed, and the title scene still starts.
     */
    void returntitle() {
        GetAmped2 amped = GetAmped2.getAmped2();

        try {
            amped.exitGameRoom();
            amped.logout();
            ShutterManager.getManager().open();
            Thread.sleep(300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TitleScene scene = new TitleScene();
        scene.start(amped, true);
    }


    /**
     * Yes/no popup for the first skin edit. ok becomes true only through yes, and either button
     * consumes the event and ends the popup.
     */
    class SkinEditConfirmPopup extends AmpedPopupWindow {
        boolean ok;
        Container yes;
        Container no;

        SkinEditConfirmPopup() {
            super(LookAndFeel.getLAF().getKWTStruct(
                    "kwtdocs/dlg/skineditconfirm2.kwt"));

            yes = (Container) findNamedComponent("yes", this);
            yes.addActionListener(this);
            no = (Container) findNamedComponent("no", this);
            no.addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if (e.getSource() == yes) {
                e.consume();
                ok = true;
                end();
            } else if (e.getSource() == no) {
                e.consume();
                end();
            }
        }
    }

    /**
     * On the skinexit command it detaches itself and removes the editor container, then clears
     * skinEdit. It applies the cached try-on skin if one can be read and restores the mark, focus,
     * help and gacha.
     */
    class ExitSkinEditListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if ("skinexit".equals(e.getActionCommand())) {
                Container rootCnt = con.getContainer();
                Container skinEditCnt = skinEdit.getContainer();
                skinEditCnt.removeActionListener(this);

                // The editor container is removed from the top panel when skinchatenabled is set,
                // otherwise from the root container.
                boolean useToppanel = GameSetting.getSetting().skinchatenabled;
                if (useToppanel) {
                    toppanel.remove(skinEditCnt);
                    toppanel.performMethod("showTop");
                } else {
                    rootCnt.remove(skinEditCnt);
                }

                skinEdit = null;

                // The cache is opened for this user id and closed in finally. A read error leaves
                // no try-on skin, and a skin larger than 24000 is optimized before use.
                SkinEditorCache cache = new SkinEditorCache(con.getUserData().userid);
                PlayerSkinCipherData tryonSkin;
                try {
                    int size = cache.getCurrentSkinSize();
                    tryonSkin = cache.getCurrentSkin();
                    if (tryonSkin != null && size > 24000) {
                        tryonSkin.optimize();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tryonSkin = null;
                } finally {
                    cache.close();
                }

                if (tryonSkin != null) {
                    con.getPlayer().tryonSkin(tryonSkin);
                }

                setPlayerMark(0);
                toppanel.requestFocus();
                showHelp(true);
                toppanel.gachaVisible(true);

                if (GameSetting.getSetting().ganlclienttracking) {
                    con.sendToServer(BasicAmpedEvent.create(-1, 169, null));
                }
            }
        }
    }

    /**
     * Info area showing the room name, owner comment, today and total visitor counts, the owner
     * preview, the official banner and the optional SNS link.
     */
    class Intro extends Container {
        Container cnt;
        TextFigure roomname;
        TextFigure ownercomment;
        TextFigure todaynum;
        TextFigure totalnum;
        CharaPreviewPanel preview;
        OfficialBanner banner;
        Container c_sns;
        Container sns;
        String snsurl;

        /**
         * Looks up the figures in the given container, builds the banner and SNS link, and fills
         * in the texts and preview from the current data.
         */
        void setContainer(Container c) {
            cnt = c;
            roomname = (TextFigure) findNamedFigure("roomname", c);
            ownercomment = (TextFigure) findNamedFigure("ownercomment", c);
            todaynum = (TextFigure) findNamedFigure("todaynum", c);
            totalnum = (TextFigure) findNamedFigure("totalnum", c);
            preview = (CharaPreviewPanel) findNamedComponent("preview", c);
            preview.setShowInfo(true, toppanel);
            preview.setCursor(KWTManager.getLibrary().getCursor("finger"));

            banner = new OfficialBanner();
            banner.setContainer((Container) findNamedComponent("banner", c));

            c_sns = (Container) findNamedComponent("c_sns", c);
            c_sns.performMethod("show");
            sns = (Container) findNamedComponent("sns", c_sns);
            // The SNS link is hidden when the localized URL is missing or empty, or when the
            // client came in through the MSN entrance. Otherwise the owner's uid is appended to
            // the URL.
            snsurl = GameSetting.getSetting().getLocalTextOrNull("$myroom.sns.url");
            GetAmped2 amped = GetAmped2.getAmped2();
            if (snsurl == null || snsurl.equals("") || amped.isEntranceMSN()) {
                sns.setVisible(false);
            } else {
                sns.addMouseListener(this);
                sns.setCursor(KWTManager.getLibrary().getCursor("finger"));
                snsurl += data.owneruid;
            }

            // Frame 1 is used when an official website entry exists for the owner, frame 0 when it
            // does not.
            cnt.skipFrameTo(banner.owd == null ? 0 : 1);

            roomname.setText(GameSetting.getSetting().getLocalText("$myroom.label.name", data.ownerinfo.name));
            roomname.reduceStrWidth();
            ownercomment.setText(data.setting.mycomment);
            preview.setUserInfo(data.ownerinfo);
            updateVisitors();
        }

        void setPreview(UserInfo ui) {
            preview.setUserInfo(ui);
        }

        /**
         * Both visitor counts are formatted with the same localized pattern.
         */
        void updateVisitors() {
            todaynum.setText(String.format(GameSetting.getSetting().getLocalText("$invite.confirm.guild.membernum"), data.todayvisitor));
            totalnum.setText(String.format(GameSetting.getSetting().getLocalText("$invite.confirm.guild.membernum"), data.totalvisitor));
        }

        /**
         * Frame 2 also adds 46 to the container's height. This happens on every call with frame 2,
         * so repeated calls keep growing it.
         */
        public void skipFrameTo(float frame) {
            cnt.skipFrameTo(frame);
            if (frame == 2) {
                ((Container) cnt).bnd.h += 46;
                cnt.updateMatrix();
            }
        }

        public void mouseEntered(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            Object src = e.getSource();
            if (src == sns) {
                sns.skipFrameTo(1);
            }
        }

        public void mouseExited(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            Object src = e.getSource();
            if (src == sns) {
                sns.skipFrameTo(0);
            }
        }

        /**
         * After the user confirms, the client opens the SNS URL built in setContainer.
         */
        public void mousePressed(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            Object src = e.getSource();
            if (src == sns) {
                String s = GameSetting.getSetting().getLocalText("$myroom.confirm.sns", data.ownerinfo.name);
                if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(s, sns, 3))) {
                    GetAmped2 amped = GetAmped2.getAmped2();
                    if (amped != null) {
                        amped.gotoWeb(snsurl);
                    }
                }
            }
        }
    }

    /**
     * Controls of the layout screen: back, change room, clear all, and a scrolling icon board
     * listing owned kind-13 furniture that can be dragged.
     */
    class Layout implements ActionListener {
        Container cnt;
        Container back;
        Container changeroom;
        ScrollPane scroll;
        Container full;
        Container clear;

        ItemIconBoard2 iconboard;

        /**
         * The board is built here, before LayoutDropTargetListener is constructed, because that
         * constructor reads iconboard.
         */
        void setContainer(Container c) {
            back = (Container) findNamedComponent("layoutback", c);
            back.addActionListener(this);

            changeroom = (Container) findNamedComponent("changeroom", c);
            changeroom.addActionListener(this);

            clear = (Container) findNamedComponent("clear", c);
            clear.addActionListener(this);

            scroll = (ScrollPane) findNamedComponent("scroll", c);
            full = (Container) findNamedComponent("full", c);

            iconboard = new ItemIconBoard2();
            iconboard.setCapacity(4, 1);
            iconboard.setItems(con.getUserData().items.getList(13));
            scroll.setContent(iconboard);
            iconboard.setBalloonHelp(true);
            iconboard.setDnD(true, false);
        }

        /**
         * Resets the board to the owned kind-13 items, then reduces it by one per placed layout.
         * The room is marked full, with the board disabled, once the layout count reaches the
         * room's maximum for the owner's room level.
         */
        void updateIcons() {
            UserItems.Item[] icons = con.getUserData().items.getList(13);
            iconboard.setItems(icons);

            // A single probe item is reused for every reduction, with only its id changed for each
            // layout.
            UserItems.Item probe = new UserItems.Item();
            probe.kind = 13;
            probe.num = 1;
            //現在の家具のレイアウトの数だけアイコン減らす
            for (int i = 0; i < data.layouts.size(); i++) {
                MyRoomData.Layout lo = (MyRoomData.Layout) data.layouts.get(i);
                probe.id = lo.fid;
                // While a piece is being picked or dropped, its own layout is not subtracted, so
                // its icon shows it as available during the drag. With neither set, every layout
                // is subtracted.
                if ((layoutdrop.picking != null && lo != layoutdrop.picking.getMyRoomLayout()) ||
                        (layoutdrop.dropping != null && lo != layoutdrop.dropping.getMyRoomLayout())) {
                    iconboard.reduce(probe);
                } else if (layoutdrop.picking == null && layoutdrop.dropping == null) {
                    iconboard.reduce(probe);
                }
            }

            if (data.layouts.size() >= data.getStage().getMyRoomMaxFurnitures(con.getUserData().items.getMyRoomLv())) {
                scroll.setEnabled(false);
                full.setVisible(true);
            } else {
                scroll.setEnabled(true);
                full.setVisible(false);
            }
        }

        /**
         * Prints the current layouts in a preset script syntax, one entry per layout with commas
         * between them.
         */
        void dumpLayout() {
            System.out.println("------------------------------------------------------------------------------");
            System.out.println("roomid = " + data.myroomid + ";");
            if (data.layouts.size() > 0) {
                System.out.println("preset = #(");
                int size = data.layouts.size();

                for (int i = 0; i < size; i++) {
                    MyRoomData.Layout lo = (MyRoomData.Layout) data.layouts.get(i);

                    String fmt;
                    // In the form without table, String.format ignores the extra table argument.
                    if (lo.table >= 0) {
                        fmt = "#MyRoomData$Layout(){fid=%d; x=%4.2ff; y=%4.2ff; z=%4.2ff; dir=%d; table=%d;}";
                    } else {
                        fmt = "#MyRoomData$Layout(){fid=%d; x=%4.2ff; y=%4.2ff; z=%4.2ff; dir=%d;}";
                    }
                    if (i < size - 1) {
                        fmt = fmt + ",";
                    }
                    System.out.println(String.format(fmt, lo.fid, lo.x, lo.y, lo.z, lo.dir, lo.table));
                }
                System.out.println(");");
            }
            System.out.println("------------------------------------------------------------------------------");
        }

        public void actionPerformed(ActionEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            Object src = e.getSource();

            // Back leaves layout mode with isHotKey false, so the picking and selection guard in
            // endLayout does not apply. The layout is dumped when the version is negative or in
            // demo mode.
            if (src == back) {
                //sound
                playSound(1029);
                back.performMethod("blink");
                hideLayout(false);

                GetAmped2 amped = GetAmped2.getAmped2();
                if (GameSetting.getSetting().version < 0 || (amped != null && amped.demo)) {
                    dumpLayout();
                }
            } else if (src == clear) {
                // Clearing needs at least one layout and a yes in the confirmation popup before
                // code 64 is sent.
                if (data.layouts.size() > 0 && "yes".equals(AmpedPopupWindow.confiemPopup("$myroom.confirm.clearfurnitures", getKWTManager()))) {
                    synchronized (KWTManager.PAINT_LOCK) {
                        con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(), 64));
                    }
                    playSound(1039);
                }
            } else if (src == changeroom && !tutorial) {
                RoomChangePanel crp = new RoomChangePanel();
                //sound
                playSound(1029);
                AmpedDialog.showAmpedDialog(crp, getKWTManager());
                if (crp.ret != null && crp.ret.getID() != data.myroomid) {
                    sendChangeRoom(crp.ret.getID());
                }
            }
        }
    }

    /**
     * Handles layout input on the stage canvas. It is the permanent drop target; startLayout adds
     * it as drag source and mouse listener, and endLayout removes it. picking is the model
     * pressed, dropping is the model being placed, shadowobj is its flattened marker and
     * droppingtable is the table currently under the drop point.
     */
    class LayoutDropTargetListener extends MouseAdaptor
            implements DropTarget, DropTargetListener, DragSource, DragSourceDrawable {
        StageCanvas sc;
        public ItemViewModel dropping;
        MyRoomFurniture droppingf;
        ItemViewModel droppingtable;
        ItemViewModel shadowobj;
        Vector2D dropoffs = new Vector2D();

        /**
         * These scratch objects are reused by every ray-cast. tmpLayout is the object dropPosition
         * returns, so each call overwrites the previous result.
         */
        final Vector3D tmpV1 = new Vector3D();
        final Vector3D tmpV2 = new Vector3D();
        final Vector3D tmpV3 = new Vector3D();
        final Matrix tmpMat = new Matrix();
        ItemIconBoard2 iib;
        /**
         * Distance of the shadow marker below the dropping model: 0.19 over the floor, 0.07 over a
         * table. dropPosition resets it to 0.19 on every call.
         */
        float shadowdrop = 0.19f;
        /**
         * The y scale that flattens the shadow copy into a marker.
         */
        float shrink = 0.00001f;
        /**
         * While the 3D model is visible, paintDragSource draws nothing. It draws the icon only
         * when no surface is under the cursor.
         */
        boolean showmodel = true;

        /**
         * Spin mode is entered by pressing with modifier 0x80 on floor furniture. spinx and spiny
         * hold the dial origin in canvas coordinates.
         */
        boolean spincontrol = false;
        long spinx, spiny;
        private int lastangle;
        /**
         * Set by mousePressed and cleared on release. updateIcons compares against its layout.
         */
        public ItemViewModel picking;
        /**
         * Offset from the cursor to the picked model's projected origin; dragEnter copies it into
         * dropoffs.
         */
        Vector2D pickoffs = new Vector2D();
        Rect3D tmpRect = new Rect3D();
        Vector3D tmpV4 = new Vector3D();
        Vector3D tmpV5 = new Vector3D();
        MyRoomData.Layout tmpLayout = new MyRoomData.Layout();
        /**
         * The model currently showing the hover highlight, a mixture with prio 3.
         */
        ItemViewModel mouseover = null;

        /**
         * Reads layout.iconboard, so Layout.setContainer must already have run.
         */
        LayoutDropTargetListener() {
            iib = MyRoomStagePanel.this.layout.iconboard;
        }

        /**
         * Registers as drop target and drop listener once. The drag source and mouse listener are
         * added only in startLayout.
         */
        void setStageCanvas(StageCanvas c) {
            sc = c;
            c.setDropTarget(this);
            c.addDropTargetListener(this);
        }

        /**
         * Shows every guide and wall overlay and turns on the connected table planes under the
         * paint lock.
         */
        void startLayout() {
            sc.setDragSource(this);
            sc.addMouseListener(this);

            //家具のレイアウトの表示
            synchronized (KWTManager.PAINT_LOCK) {
                for (int i = 0; i < guideplanes.size(); i++) {
                    ((KGLScriptModel) guideplanes.get(i)).setVisible(true);
                }
                for (int i = 0; i < wallplanes.size(); i++) {
                    ((KGLScriptModel) wallplanes.get(i)).setVisible(true);
                }

                //上に乗る家具の表示
                Iterator it = tableplanes.values().iterator();
                // tableplanes values are lists of table plane models. Non-list values and null
                // entries are skipped.
                while (it.hasNext()) {
                    Object objlist = it.next();
                    if (objlist != null && objlist instanceof ArrayList) {
                        ArrayList tablelist = (ArrayList) objlist;
                        for (int j = 0; j < tablelist.size(); j++) {
                            Object obj = tablelist.get(j);
                            if (obj != null && obj instanceof KGLScriptModel) {
                                ((KGLScriptModel) obj).setConnectVisible(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Refuses to end when called from a hotkey while a piece is picked, dropping or selected
         * on the board. Otherwise it clears the hover highlight and shadow, gives mouse control
         * back to the player, detaches the input hooks and hides every overlay and table plane.
         */
        boolean endLayout(boolean isHotKey) {
            // The back button passes false, so it ends layout mode even in the middle of a drag.
            if (isHotKey && (picking != null || dropping != null || iib.getSelectedIndex() != -1)) {
                return false;
            }

            if (mouseover != null) {
                mouseover.getScriptModel().removeMixture(3);
            }
            if (shadowobj != null) {
                stage.removeModel(shadowobj);
                shadowobj = null;
            }
            ((PlayerController) con.getController()).setMouseEnabled(true);
            sc.setDragSource(null);
            sc.removeMouseListener(this);

            //家具のレイアウトの非表示
            synchronized (KWTManager.PAINT_LOCK) {
                for (int i = 0; i < guideplanes.size(); i++) {
                    ((KGLScriptModel) guideplanes.get(i)).setVisible(false);
                }
                for (int i = 0; i < wallplanes.size(); i++) {
                    ((KGLScriptModel) wallplanes.get(i)).setVisible(false);
                }

                //上に乗る家具の非表示
                Iterator it = tableplanes.values().iterator();
                while (it.hasNext()) {
                    Object objlist = it.next();
                    if (objlist != null && objlist instanceof ArrayList) {
                        ArrayList tablelist = (ArrayList) objlist;
                        for (int j = 0; j < tablelist.size(); j++) {
                            Object obj = tablelist.get(j);
                            if (obj != null && obj instanceof KGLScriptModel) {
                                KGLScriptModel scm = (KGLScriptModel) obj;
                                scm.setConnectVisible(false);
                                scm.setVisible(false);
                            }
                        }
                    }
                }
            }

            return true;
        }

        /**
         * Returns true for any drag data.
         */
        public boolean acceptDrop(DropTargetEvent e) {
            if (e.getData() instanceof ItemIconBoard2) {
                return true;
            } else if (e.getData() instanceof ItemViewModel) {
                return true;
            }
            return true;
        }

        /**
         * A drag from the icon board needs a positive count on the selected icon. It then creates
         * a temporary model with a new layout and a shadow, and shows the icon only when no
         * surface is under the cursor. A drag of an existing model reuses it and keeps the pick
         * offset; a new shadow starts hidden until the next setDrop.
         */
        public void dragEnter(DropTargetEvent e) {
            if (e.getData() instanceof ItemIconBoard2) {
                if (iib.iconAt(iib.getSelectedIndex()).getNum() <= 0) {
                    return;
                }
                UserItems.Item i = iib.getSelectedItem();
                droppingf = GameSetting.getSetting().getFurniture(i.id);
                synchronized (KWTManager.PAINT_LOCK) {
                    checkUccPictureData(droppingf);
                    ItemViewModel im = new ItemViewModel();
                    im.setStage(stage);
                    MyRoomData.Layout lo = new MyRoomData.Layout();
                    lo.fid = i.id;
                    im.setMyRoomLayout(lo);
                    stage.addModel(im, -1);
                    dropping = im;
                    createShadowObj();
                    // setDrop returns true when a surface was hit, and the icon is then hidden
                    // because the 3D model shows the position.
                    iib.setDnDDrawIcon(!setDrop(e.getX(), e.getY()));
                }
                dropoffs.set(0, 0);
            } else if (e.getData() instanceof ItemViewModel) {
                dropping = (ItemViewModel) e.getData();
                droppingf = GameSetting.getSetting().getFurniture(dropping.getMyRoomLayout().fid);
                dropping.getScriptModel().moveLayerPlane(0);
                dropoffs.set(pickoffs);
                if (shadowobj == null) {
                    createShadowObj();
                    shadowobj.getScriptModel().setVisible(false);
                }
            }
        }

        /**
         * Requests the UCC picture with code 75 only for furniture marked ext UCC whose picture is
         * not already in data.uccpictures.
         */
        void checkUccPictureData(MyRoomFurniture f) {
            if (f == null || !f.isExtUcc()) {
                return;
            }
            if (data.uccpictures.get(f.getID()) != null) {
                return;
            }

            con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),
                    75, f.getID()));
        }

        /**
         * Needs dropping to be set. The shadow is a copy flattened to a y scale of 0.00001, placed
         * shadowdrop below the model, tinted with a prio-3 mixture, added under a fresh stage id
         * and sent an ItemActionEvent.
         */
        public void createShadowObj() {
            shadowobj = new ItemViewModel();
            shadowobj.setStage(stage);
            shadowobj.setMyRoomLayout(dropping.getMyRoomLayout());
            shadowobj.pos.set(dropping.pos);
            shadowobj.pos.y = dropping.pos.y - shadowdrop;
            shadowobj.scale.y = shrink;
            shadowobj.updateMatrix();
            shadowobj.updateBounds();
            shadowobj.getScriptModel().attr.rendertype = 131135;
            Mixture mix = new Mixture();
            mix.setOwner(shadowobj.getScriptModel());
            mix.setColor(0xffaa00cc);
            mix.setMotion(10, 1, 0.8f, 0, 0, 30000, 800, 0);
            mix.prio = 3;
            shadowobj.getScriptModel().setMixture(mix);
            stage.addModel(shadowobj, stage.nextID());
            stage.sendEvent(ItemActionEvent.create(shadowobj, 0, 0, 0, 0));
        }

        /**
         * Moves the model to the cursor plus the drop offset. For icon drags the icon is drawn
         * only while no surface is hit.
         */
        public void dragOver(DropTargetEvent e) {
            synchronized (KWTManager.PAINT_LOCK) {
                if (dropping != null) {
                    boolean b = setDrop(e.getX() + dropoffs.x, e.getY() + dropoffs.y);
                    if (e.getData() instanceof ItemIconBoard2) {
                        ((ItemIconBoard2) e.getData()).setDnDDrawIcon(!b);
                        iib.setSpecialDraw(false, 0, 0);
                    }
                }
            }
        }

        /**
         * A temporary model from the icon board is removed from the stage. An existing piece is
         * only hidden, along with anything stacked on it. In both cases the shadow is removed and
         * dropping is cleared.
         */
        public void dragExit(DropTargetEvent e) {
            synchronized (KWTManager.PAINT_LOCK) {
                if (dropping != null) {
                    if (e.getData() instanceof ItemIconBoard2) {
                        ((ItemIconBoard2) e.getData()).setDnDDrawIcon(true);
                        stage.removeModel(dropping);
                        if (shadowobj != null) {
                            stage.removeModel(shadowobj);
                            shadowobj = null;
                        }
                    } else {
                        // An existing piece keeps its place in fmodels; only its visibility
                        // changes.
                        setDroppingVisible(false);
                        if (shadowobj != null) {
                            stage.removeModel(shadowobj);
                            shadowobj = null;
                        }
                    }
                    dropping = null;
                }
            }
        }

        /**
         * Runs the ray-cast again at the drop point. With no surface, the dropping model is
         * removed from the stage and the drop ends. An icon drop replaces the temporary model with
         * a new layout sent by sendAddLayout. A moved piece sends code 62 with its index and an
         * updated clone of its layout.
         */
        public void drop(DropTargetEvent e) {
            synchronized (KWTManager.PAINT_LOCK) {
                if (dropping != null) {
                    // The index is taken from data.layouts before dropPosition runs. A temporary
                    // icon model has no entry there and gets -1.
                    int idx = data.layouts.indexOf(dropping.getMyRoomLayout());
                    MyRoomData.Layout p = dropPosition(e.getX() + dropoffs.x, e.getY() + dropoffs.y);
                    if (shadowobj != null) {
                        stage.removeModel(shadowobj);
                        shadowobj = null;
                    }
                    if (p == null) {
                        stage.removeModel(dropping);
                        dropping = null;
                        return;
                    }
                    //新しいアイテム
                    if (e.getData() instanceof ItemIconBoard2) {
                        // The temporary preview model is killed; the real model arrives when the
                        // subid 61 event is handled.
                        dropping.kill();
                        dropping = null;
                        ItemIconBoard2 b = (ItemIconBoard2) e.getData();
                        if (b.iconAt(b.getSelectedIndex()).getNum() > 0) {
                            b.reduce(b.getSelectedItem());
                            MyRoomData.Layout lo = new MyRoomData.Layout();
                            lo.fid = droppingf.getID();
                            placeLayout(lo, p);
                            sendAddLayout(lo);
                            ((ItemIconBoard2) e.getData()).setDnDDrawIcon(true);
                            //sound
                            playSound(1036);
                        }
                    } else {
                        dropping.getScriptModel().moveLayerPlane(0);
                        // Pieces without an entry in data.layouts send nothing.
                        if (idx >= 0) {
                            MyRoomData.Layout lo = dropping.getMyRoomLayout().clone();
                            placeLayout(lo, p);
                            con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(), 62,
                                    new Object[]{new Integer(idx), lo}));
                            //sound
                            playSound(1036);
                        }
                    }
                    // Clears the board selection and the table highlight once the drop is
                    // finished.
                    iib.setSelected(null);
                    droppingtable = null;
                }
            }
        }

        /**
         * On a table, the drop point is taken into the table's local space with the inverse of its
         * matrix, the direction is made relative to the table's direction modulo 8, and the table
         * index is stored. Example: piece dir 1 on a table with dir 3 gives (8 + 1 - 3) & 7 = 6.
         */
        void placeLayout(MyRoomData.Layout lo, MyRoomData.Layout p) {
            if (droppingtable != null && droppingtable.getMyRoomLayout() != null) {
                MyRoomData.Layout tlo = droppingtable.getMyRoomLayout();
                droppingtable.mat.invert(tmpMat);
                tmpV5.set(p.x, p.y, p.z).transform(tmpMat);
                lo.x = tmpV5.x;
                lo.y = tmpV5.y;
                lo.z = tmpV5.z;
                lo.dir = (8 + lo.dir - tlo.dir) & 7;
                lo.table = getLayoutIndex(tlo);
            } else {
                lo.x = p.x;
                lo.y = p.y;
                lo.z = p.z;
                lo.table = -1;
                // Off a table, the position is in world space and the table is -1. The direction
                // changes only when the hit supplied one, which only walls do; floor and table
                // hits carry -1.
                if (p.dir >= 0) {
                    lo.dir = p.dir;
                }
            }
        }

        public void dropActionChanged(DropTargetEvent e) {
        }

        /**
         * Places the dropping model and its shadow at the ray-cast hit and returns whether there
         * was one. The model is lifted 0.1 on tables and 0.2 elsewhere. Each direction step is a
         * quarter of pi, so dir 2 turns it by pi/2.
         */
        boolean setDrop(float x, float y) {
            MyRoomData.Layout lo = dropPosition(x, y);
            if (lo != null) {
                setDroppingVisible(true);
                dropping.pos.set(lo.x, lo.y, lo.z);
                if (droppingtable != null) {
                    dropping.pos.y += 0.1f;
                } else {
                    dropping.pos.y += 0.2f;
                }
                if (lo.dir >= 0) {
                    dropping.dir = lo.dir * 3.1415927f * 0.25f;
                }
                dropping.updateMatrix();
                dropping.updateBounds();

                if (shadowobj != null) {
                    shadowobj.pos.set(lo.x, lo.y, lo.z);
                    shadowobj.pos.y = dropping.pos.y - shadowdrop;
                    shadowobj.updateMatrix();
                    shadowobj.updateBounds();
                }
                return true;
            }
            setDroppingVisible(false);
            return false;
        }

        /**
         * Also shows or hides the shadow. The recursive helper includes every piece stacked on the
         * model.
         */
        void setDroppingVisible(boolean b) {
            showmodel = b;
            if (shadowobj != null) {
                shadowobj.getScriptModel().setVisible(b);
            }

            _setDroppingVisible(dropping, b);
        }

        /**
         * Recurses into every furniture whose table is this model's fmodels index. A model not in
         * fmodels has index -1, and children with table -1 are skipped, so only the model itself
         * changes.
         */
        private void _setDroppingVisible(ItemViewModel im, boolean b) {
            im.getScriptModel().setVisible(b);

            int idx = fmodels.indexOf(im);
            for (int i = 0; i < fmodels.size(); i++) {
                ItemViewModel v = (ItemViewModel) fmodels.get(i);
                int t = v.getMyRoomLayout().table;
                if (t == -1 || t != idx) continue;

                _setDroppingVisible(v, b);
            }
        }

        /**
         * Turns a canvas point into a ray from the camera eye: x maps to -1..1, y maps to 1..-1,
         * and the ray is scaled by 5. It returns tmpLayout for the first wall, table top or floor
         * hit, or null. droppingtable and shadowdrop are reset on every call.
         */
        MyRoomData.Layout dropPosition(float x, float y) {
            Camera ca = con.getCamera();
            Vector3D ray = ca.getEyeVector(x / sc.bnd.w * 2 - 1, y / sc.bnd.h * -2 + 1, tmpV2, tmpMat).scale(5);
            Vector3D eye = tmpV1.set(ca.eye);
            droppingtable = null;
            shadowdrop = 0.19f;
            if (dropping != null) {

                // Gives the model's bounds in world space; r.r and r.t are used below as
                // half-widths.
                Rect3D r = dropping.getScriptModel().getBoundBody().transform1(dropping.getScriptModel().mat, tmpRect);
                //壁掛け家具
                if (droppingf != null && droppingf.place == 1) {
                    // Wall furniture (place 1) tests only the walls. The direction is taken from
                    // the wall quad's direction so the piece faces out of the wall.
                    for (int i = 0; i < roomstage.wall.length; i++) {
                        MyRoomStage.WallPlane p = roomstage.wall[i];
                        // This scale runs inside the loop, so it compounds: the first wall sees
                        // the ray scaled 5 times 20, the second 5 times 400.
                        ray.scale(20);//XXX: wallarray use larger raysize
                        if (p.check(eye, ray, tmpV3) >= 0) {
                            tmpLayout.clear();
                            tmpLayout.x = tmpV3.x;
                            tmpLayout.y = tmpV3.y;
                            tmpLayout.z = tmpV3.z;
                            tmpLayout.dir = (int) ((KMath.getDir(p.quad.vx, p.quad.vz) + 90.0f) / 3.1415927f * 4);
                            return tmpLayout;
                        }
                    }
                    return null;
                } else {
                    // Other furniture tests floor planes in order and uses the first hit.
                    for (int i = 0; i < roomstage.plane.length; i++) {
                        MyRoomStage.GuidePlane p = roomstage.plane[i];
                        if (p.check(eye, ray, tmpV3) >= 0) {
                            tmpLayout.clear();
                            tmpLayout.dir = -1;

                            if (dropping != null) {
                                // Clamps the hit so the piece's half-extents stay inside the
                                // plane, and keeps y at or above the plane. Example: a plane from
                                // x 0 with w 10 and a half-width of 1 limits x to 1..9.
                                tmpV3.x = KMath.clamp(tmpV3.x, p.x + r.r, p.x + p.w - r.r);
                                tmpV3.y = KMath.clamp(tmpV3.y, p.y, tmpV3.y);
                                tmpV3.z = KMath.clamp(tmpV3.z, p.z + r.t, p.z + p.d - r.t);
                            }

                            // Pieces with no table surface of their own, or those with a
                            // table_stack parameter, may be stacked. Every other furniture's
                            // surfaces are tested before the floor point is used.
                            if (dropping.tablebnd == null || dropping.data.params.get("table_stack") != null) {
                                for (int j = 0; j < fmodels.size(); j++) {
                                    ItemViewModel m = (ItemViewModel) fmodels.get(j);
                                    if (m == dropping) {
                                        continue;
                                    }

                                    // The eye and ray are taken into the other model's local
                                    // space, and the ray is scaled by 10 there.
                                    float t = -1;
                                    m.mat.invert(tmpMat);
                                    tmpV4.set(eye).transform(tmpMat);
                                    tmpV5.set(ray).transform0(tmpMat).scale(10);

                                    // The surface box is lowered by its half-height s and
                                    // flattened, so the test hits the top face. The world point is
                                    // then raised by 2·s back to the surface before being
                                    // transformed out of local space.
                                    if (m.tablebnd != null) {
                                        tmpRect.set(m.tablebnd);
                                        tmpRect.y -= m.tablebnd.s;
                                        tmpRect.s = 0;
                                        t = tmpRect.check0(tmpV4, tmpV5);
                                        if (t >= 0) {
                                            droppingtable = m;
                                            shadowdrop = 0.07f;
                                            tmpV5.scale(t).add(tmpV4).add(0, m.tablebnd.s * 2, 0).transform(m.mat);
                                            tmpLayout.x = tmpV5.x;
                                            tmpLayout.y = tmpV5.y;
                                            tmpLayout.z = tmpV5.z;
                                            return tmpLayout;
                                        }
                                    }
                                    if (m.tablebnd2 != null) {
                                        tmpRect.set(m.tablebnd2);
                                        tmpRect.y -= m.tablebnd2.s;
                                        tmpRect.s = 0;
                                        t = tmpRect.check0(tmpV4, tmpV5);
                                        if (t >= 0) {
                                            droppingtable = m;
                                            shadowdrop = 0.07f;
                                            tmpV5.scale(t).add(tmpV4).add(0, m.tablebnd2.s * 2, 0).transform(m.mat);
                                            tmpLayout.x = tmpV5.x;
                                            tmpLayout.y = tmpV5.y;
                                            tmpLayout.z = tmpV5.z;
                                            return tmpLayout;
                                        }
                                    }
                                }
                            }

                            // When no table surface was hit, the clamped floor point is used.
                            tmpLayout.x = tmpV3.x;
                            tmpLayout.y = tmpV3.y;
                            tmpLayout.z = tmpV3.z;
                            return tmpLayout;
                        }
                    }
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Under the paint lock this finds the furniture under the cursor, except on event 507, and
         * gives mouse control back to the player only when none is hovered. The highlight moves
         * when the hovered piece changes.
         */
        public void mouseMoved(MouseEvent e) {
            synchronized (KWTManager.PAINT_LOCK) {
                ItemViewModel p = null;
                if (e.getID() != 507) {
                    p = findFurniture(e.getX(), e.getY());
                }
                ((PlayerController) con.getController()).setMouseEnabled(p == null);
                if (p != mouseover) {
                    if (mouseover != null) {
                        mouseover.getScriptModel().removeMixture(3);
                    }
                    if (p != null) {
                        Mixture mix = new Mixture();
                        mix.setOwner(p.getScriptModel());
                        mix.setColor(0xffcc00cc);
                        mix.setMotion(10, 1, 0.8f, 0, 0, 30000, 800, 0);
                        mix.prio = 3;
                        p.getScriptModel().setMixture(mix);
                    }
                    mouseover = p;
                }
            }
        }

        /**
         * Drops any shadow, then handles the event as a move so the hover highlight is updated.
         */
        public void mouseExited(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if (shadowobj != null) {
                stage.removeModel(shadowobj);
                shadowobj = null;
            }
            mouseMoved(e);
        }

        public void mouseEntered(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            mouseMoved(e);
        }

        /**
         * Picks the furniture under the cursor, and picking and dropping then point at the same
         * model. With modifier 0x80 it enters spin mode for floor furniture only. Otherwise it
         * records the pick offset and has the icon board draw the icon centred on the cursor.
         */
        public void mousePressed(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            synchronized (KWTManager.PAINT_LOCK) {
                picking = findFurniture(e.getX(), e.getY());
                if (picking != null) {
                    picking.getScriptModel().removeMixture(3);
                }
                dropping = picking;
                ((PlayerController) con.getController()).setMouseEnabled(picking == null);
                if (picking != null) {
                    if ((e.getModifiers() & 0x80) != 0) {
                        int idx = data.layouts.indexOf(picking.getMyRoomLayout());
                        if (idx < 0) {
                            return;
                        }
                        //床置き以外はスピン不可
                        MyRoomFurniture f = GameSetting.getSetting().getFurniture(picking.getMyRoomLayout().fid);
                        // Only furniture with place 0 can be spun. A missing layout index also
                        // returns before spin mode.
                        if (f.place != 0) {
                            return;
                        }
                        spincontrol = true;
                        lastangle = picking.getMyRoomLayout().dir;
                        direction.skipFrameTo(picking.getMyRoomLayout().dir + 1);
                        // The piece's origin is projected to the canvas, and spiny is shifted by
                        // half the dial's height.
                        Vector3D vp = tmpV1.set(0, 0, 0).transform(picking.mat);
                        Vector3D p = project(vp);
                        spinx = (long) p.x;
                        spiny = (long) (p.y - direction.bnd.h / 2);
                        // Converts the canvas point into the coordinates of the stage-and-menu
                        // container so the direction dial can be placed over the piece.
                        p.add(snm.bnd.x, snm.bnd.y, 0)
                                .mult(snm.p.sx, snm.p.sy, 1)
                                .add(snm.p.x, snm.p.y, 0)
                        ;
                        direction.setPosition(p.x, p.y);
                    } else {
                        Vector3D vp = tmpV1.set(0, 0, 0).transform(picking.mat);
                        Vector3D p = project(vp);
                        // pickoffs keeps the model where it is relative to the cursor once the
                        // drag begins.
                        pickoffs.set(p.x - e.getX(), p.y - e.getY());
                        iib.setSpecialDraw(true, -e.getX() - iib.iconw / 2.0f, -e.getY() - iib.iconh / 2.0f);
                        layout.updateIcons();
                    }
                }
            }
        }

        /**
         * Ends spin mode and tests the release point. Releasing where no surface is hit deletes
         * the piece with code 63, unless the modifiers equal 128, which is the 0x80 spin modifier.
         * In every case picking, dropping, the shadow, the board selection and the special draw
         * are reset.
         */
        public void mouseReleased(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            synchronized (KWTManager.PAINT_LOCK) {
                if (spincontrol && picking != null) {
                    picking.getScriptModel().removeMixture(3);
                }
                spincontrol = false;
                direction.skipFrameTo(0);
                MyRoomData.Layout lo = dropPosition(e.getX() + dropoffs.x, e.getY() + dropoffs.y);
                ItemViewModel p = findFurniture(e.getX(), e.getY());
                ((PlayerController) con.getController()).setMouseEnabled(p == null);
                // Deleting needs the piece in data.layouts. Otherwise it is only killed locally.
                if ((lo == null) && (e.getModifiers() != 128)) {
                    if (picking != null && dropping == null) {
                        //移動中にゴミ箱へ
                        int idx = data.layouts.indexOf(picking.getMyRoomLayout());
                        // This branch is taken when dragExit cleared dropping while picking was
                        // still set.
                        picking.kill();
                        if (idx >= 0) {
                            con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),
                                    63, idx));
                            //sound
                            playSound(1039);
                        }
                    } else if (dropping != null) {
                        int idx = data.layouts.indexOf(dropping.getMyRoomLayout());
                        dropping.kill();
                        if (idx >= 0) {
                            con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),
                                    63, idx));
                            //sound
                            playSound(1039);
                        }
                    }
                } else {
                    // These assignments come before the unconditional reset below so that
                    // updateIcons counts every layout again.
                    picking = null;
                    dropping = null;
                    layout.updateIcons();
                }
                if (shadowobj != null) {
                    stage.removeModel(shadowobj);
                    shadowobj = null;
                }
                picking = null;
                dropping = null;
                iib.setSelected(null);
                iib.setSpecialDraw(false, 0, 0);
                mouseMoved(e);
            }
        }

        /**
         * In spin mode, each change of the eight-way angle from the dial origin moves the dial
         * frame and sends code 62 with the fmodels index and a layout clone holding the new
         * direction.
         */
        public void mouseDragged(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            synchronized (KWTManager.PAINT_LOCK) {
                if (spincontrol && picking != null) {
                    long x = e.getX() - spinx;
                    long y = e.getY() - spiny;
                    // y is negated so that up on the canvas gives a positive y for getAngle.
                    int angle = getAngle(x, -y);
                    if (lastangle != angle) {
                        lastangle = angle;
                        int idx = fmodels.indexOf(picking);
                        MyRoomData.Layout lo = picking.getMyRoomLayout().clone();
                        lo.dir = angle;
                        direction.skipFrameTo(angle + 1);
                        con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),
                                62,
                                new Object[]{new Integer(idx), lo}));
                    }
                }
            }
        }

        /**
         * Maps a vector to one of eight directions using 45-degree sectors around 0, 45, 90
         * degrees and so on. Example: (1, 1) gives 45 degrees and returns 4, and (-1, 0) gives 180
         * and returns 1. For x = 0, a positive y gives 3, the same as 90 degrees, and anything
         * else gives 7, the same as 270.
         */
        public int getAngle(long x, long y) {
            if (x == 0) {
                if (y > 0) {
                    return 3;
                } else {
                    return 7;
                }
            }
            // The angle is truncated to whole degrees, so 21.9 becomes 21 and still falls in the
            // sector that returns 5.
            double rad = Math.atan(Math.abs((double) y / x));
            int deg = (int) (rad * (180 / Math.PI));

            // Moves the first-quadrant angle from atan into the right quadrant by the signs of x
            // and y.
            if ((x < 0) && (y >= 0)) {
                deg = 180 - deg;
            } else if ((x < 0) && (y < 0)) {
                deg = 180 + deg;
            } else if ((x > 0) && (y < 0)) {
                deg = 360 - deg;
            }
            if (deg >= 338 || deg < 22) {
                return 5;
            } else if (deg >= 22 && deg < 67) {
                return 4;
            } else if (deg >= 67 && deg < 112) {
                return 3;
            } else if (deg >= 112 && deg < 157) {
                return 2;
            } else if (deg >= 157 && deg < 202) {
                return 1;
            } else if (deg >= 202 && deg < 247) {
                return 0;
            } else if (deg >= 247 && deg < 292) {
                return 7;
            } else if (deg >= 292 && deg < 338) {
                return 6;
            }
            return 0;
        }

        /**
         * A drag starts only with modifier 0x40 and a picked piece. A table-parented piece has its
         * position taken into world space through extmat and is detached, so it then moves freely.
         */
        public boolean acceptDrag(DragSourceEvent e) {
            synchronized (KWTManager.PAINT_LOCK) {
                if ((e.getModifiers() & 0x40) != 0 && picking != null) {
                    if (picking.extmat != null) {
                        picking.pos.transform(picking.extmat);
                        picking.extmat = null;
                    }
                    //sound
                    playSound(1010);
                    return true;
                }
                return false;
            }
        }

        public DragSourceDrawable getDragSourceDrawable() {
            return this;
        }

        /**
         * Removes the hover highlight from the picked piece before handing it over as the drag
         * data.
         */
        public Object getDragSourceData() {
            synchronized (KWTManager.PAINT_LOCK) {
                if (picking != null) {
                    picking.getScriptModel().removeMixture(3);
                }
                return picking;
            }
        }

        /**
         * Reports a 2 by 2 box centred on the cursor as the drag image bounds.
         */
        public Rect2D getDragSourceBounds(float x, float y, Rect2D r) {
            return r.set(x - 1, y - 1, 2, 2);
        }

        /**
         * Draws nothing while the 3D model shows the position. Otherwise it selects droppingf's
         * icon from the full kind-13 item list and paints it.
         */
        public void paintDragSource(KWTGraphics g) {
            synchronized (KWTManager.PAINT_LOCK) {
                if (showmodel) {
                } else if (iib != null && droppingf != null) {
                    UserItems.Item item = UserItems.getFullItems().getItem(13, droppingf.getID());
                    iib.setSelected(item);
                    iib.paintDragSource(g);
                }
            }
        }

        /**
         * Ray-casts from the camera through the point against the stage models within the ray
         * scaled by 8. Only models with a layout count, each tested against its envboxbody in
         * world space. The nearest hit wins, with 100000 as the no-hit distance.
         */
        ItemViewModel findFurniture(float x, float y) {
            Camera ca = con.getCamera();
            Vector3D ray = ca.getEyeVector(x / sc.bnd.w * 2 - 1, y / sc.bnd.h * -2 + 1, tmpV2, tmpMat).scale(5);
            Vector3D eye = tmpV1.set(ca.eye);
            ItemViewModel f = null;
            float t = 100000;

            AmpedModel[] ma = stage.getModels(eye, tmpV3.set(ray).scale(8));
            // The loop stops at the first null entry of the returned array.
            for (int i = 0; i < ma.length && ma[i] != null; i++) {
                if (!(ma[i] instanceof ItemViewModel) ||
                        ((ItemViewModel) ma[i]).getMyRoomLayout() == null) {
                    continue;
                }

                ItemViewModel m = (ItemViewModel) ma[i];
                float r;
                m.updateMatrix();
                tmpRect.set(m.envboxbody).transform(m.mat);
                // Layouts with a negative table value get 0.5 added to their hit distance.
                // Within that margin, a model with a table index of 0 or more wins the nearest-hit
                // comparison.
                if ((r = tmpRect.check0(eye, tmpV3) + (m.getMyRoomLayout().table < 0 ? 0.5f : 0)) >= 0 && r < t) {
                    f = m;
                    t = r;
                }
            }
            return f;
        }
    }

    /**
     * Draws a guide floor plane as a filled quad with a line grid spaced about 2 units apart.
     */
    class GulidePlaneModel extends KGLModel {
        MyRoomStage.GuidePlane p;

        GulidePlaneModel() {
            initAttrib();
        }

        public void draw(Scene s, GLGraphics g) {
            g.kglBindTexture(0);
            g.kglColor1ui(0x66ccff99);
            g.kglBegin(7);
            g.kglVertex3f(p.x, p.y, p.z);
            g.kglVertex3f(p.x + p.w, p.y, p.z);
            g.kglVertex3f(p.x + p.w, p.y, p.z + p.d);
            g.kglVertex3f(p.x, p.y, p.z + p.d);
            g.kglEnd();

            g.kglColor1ui(0x00336680);
            g.kglBegin(1);
            int num = (int) (p.w / 2) + 1;
            float incx = p.w / num;
            for (int i = 0; i < num; i++) {
                g.kglVertex3f(p.x + i * incx, p.y, p.z);
                g.kglVertex3f(p.x + i * incx, p.y, p.z + p.d);
            }
            num = (int) (p.d / 2) + 1;
            float incz = p.d / num;
            for (int i = 0; i < num; i++) {
                g.kglVertex3f(p.x, p.y, p.z + i * incz);
                g.kglVertex3f(p.x + p.w, p.y, p.z + i * incz);
            }
            g.kglEnd();
        }
    }

    /**
     * Draws a table surface as a quad 0.02 above the top of its box, spanning ±r.r in x and ±r.t
     * in z in the furniture's space.
     */
    class TablePlaneModel extends KGLModel {
        ItemViewModel im;
        Rect3D r;

        TablePlaneModel() {
            initAttrib();
        }

        @Override
        public void draw(Scene s, GLGraphics g) {
            g.kglBindTexture(0);
            // A different colour marks the table that the current drop would land on.
            if(im == layoutdrop.droppingtable) {
                g.kglColor1ui(0x77ff9988);
            }else {
                g.kglColor1ui(0x77ff9944);
            }
            g.kglBegin(7);
            g.kglVertex3f(r.x - r.r, r.y + r.s + 0.02f, r.z - r.t);
            g.kglVertex3f(r.x + r.r, r.y + r.s + 0.02f, r.z - r.t);
            g.kglVertex3f(r.x + r.r, r.y + r.s + 0.02f, r.z + r.t);
            g.kglVertex3f(r.x - r.r, r.y + r.s + 0.02f, r.z + r.t);
            g.kglEnd();
        }
    }

    /**
     * Draws a wall plane from its four quad corners and adds a grid about 2 units apart.
     */
    class WallPlaneModel extends KGLModel {
        MyRoomStage.WallPlane p;

        WallPlaneModel() {
            initAttrib();
        }

        public void draw(Scene s, GLGraphics g) {
            g.kglBindTexture(0);
            Quadrangle q = p.quad;
            g.kglColor1ui(0xff330099);
            g.kglBegin(7);
            g.kglVertex3f(q.p1x, q.p1y, q.p1z);
            g.kglVertex3f(q.p2x, q.p2y, q.p2z);
            g.kglVertex3f(q.p3x, q.p3y, q.p3z);
            g.kglVertex3f(q.p4x, q.p4y, q.p4z);
            g.kglEnd();

            g.kglColor1ui(0xcc000080);
            g.kglBegin(1);
            float dx = (q.p3x - q.p1x);
            float dy = (q.p3y - q.p1y);
            float dz = (q.p3z - q.p1z);
            float w = (float) Math.sqrt(dx * dx + dz * dz);

            int num = (int) (w / 2) + 1;
            float incx = dx / num;
            float incz = dz / num;
            for (int i = 0; i < num; i++) {
                g.kglVertex3f(q.p1x + i * incx, q.p1y, q.p1z + i * incz);
                g.kglVertex3f(q.p1x + i * incx, q.p3y, q.p1z + i * incz);
            }
            num = (int) (Math.abs(dy) / 2) + 1;
            float incy = dy / num;
            for (int i = 0; i < num; i++) {
                g.kglVertex3f(q.p1x, q.p1y + i * incy, q.p1z);
                g.kglVertex3f(q.p3x, q.p1y + i * incy, q.p3z);
            }
            g.kglEnd();
        }
    }

    /**
     * Room tab used both for the current room label and for each entry of a RoomList. Frame 0 is
     * normal, 1 is hover and 2 is selected, and hover changes frames only while the tab is not
     * selected.
     */
    class MyRoomTab extends MouseAdaptor {
        Container cnt;
        TextFigure name;
        TextFigure param;
        ImageFigure img;

        MyRoomStage mrs;
        boolean isselected;
        int idx;
        RoomList list;

        public void setContainer(Container c) {
            cnt = c;
            name = (TextFigure) findNamedFigure("name", c);
            param = (TextFigure) findNamedFigure("param", c);
            img = (ImageFigure) findNamedFigure("img", c);
            cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
            cnt.addMouseListener(this);
        }

        /**
         * Fills in the room name, the image and a parameter text holding the furniture limit for
         * the owner's room level and the maximum number of players.
         */
        public void setStage(MyRoomStage s) {
            mrs = s;
            name.setText(mrs.name);
            param.setText(String.format(GameSetting.getSetting().getLocalText("$myroom.label.roomparam"),
                    mrs.getMyRoomMaxFurnitures(con.getUserData().items.getMyRoomLv()), mrs.maxplayers));
            img.setImageName("res:" + s.getPreview());
        }

        public void mouseEntered(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            synchronized (KWTManager.PAINT_LOCK) {
                if (!isselected) {
                    cnt.moveFrameTo(1, 20);
                }
            }
        }

        public void mouseExited(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            synchronized (KWTManager.PAINT_LOCK) {
                if (!isselected) {
                    cnt.moveFrameTo(0, 20);
                }
            }
        }

        /**
         * Clicking forwards the tab's index to its RoomList. A tab without a list ignores the
         * click.
         */
        public void mousePressed(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if (list != null) {
                synchronized (KWTManager.PAINT_LOCK) {
                    list.select(idx);
                }
            }
        }

        /**
         * Selecting moves the tab to frame 2, deselecting moves it back to frame 0.
         */
        void select(boolean b) {
            isselected = b;
            if (b) {
                cnt.moveFrameTo(2, 20);
            } else {
                cnt.moveFrameTo(0, 20);
            }
        }
    }

    /**
     * Banner linking to an official website entry for the room owner. It is hidden when there is
     * no entry, and a click opens the link after confirmation.
     */
    class OfficialBanner extends MouseAdaptor {
        Container cnt;
        OfficialWebsiteData owd;

        void setContainer(Container c) {
            cnt = c;

            cnt.setHelpValue(GameSetting.getSetting().getLocalText("$myroom.desc.officialwebsite"));
            // Looks up the entry whose userid name-hash equals the owner uid. With no entry, the
            // banner is hidden and gets no mouse listener.
            owd = getOfficialWebsiteData(data.owneruid);
            if (owd == null) {
                cnt.setVisible(false);
                return;
            }

            // The banner figure is built at 140 by 32, then stretched to the container and
            // inserted as its first figure.
            WorldMapScene.EventBanner eventBanner = new WorldMapScene.EventBanner();
            eventBanner.setEventInfo(new WorldMapScene.EventInfo(owd.banner, owd.link), 140, 32);
            Figure f = eventBanner.getFigure();
            if (f != null) {
                f.setRect(0, 0, ((Container) cnt).bnd.w, ((Container) cnt).bnd.h);
                cnt.insertFigure(f, 0);
            }

            c.addMouseListener(this);
            c.setCursor(KWTManager.getLibrary().getCursor("finger"));
        }

        /**
         * Returns the first official website entry whose name-hash matches, or null when none
         * matches or no list is configured.
         */
        private OfficialWebsiteData getOfficialWebsiteData(int uidhash) {
            GameSetting set = GameSetting.getSetting();
            if (set.officialwebsite != null) {
                for (int i = 0; i < set.officialwebsite.length; i++) {
                    if (uidhash == RaldelinUtil.getNameHash(set.officialwebsite[i].userid)) {
                        return set.officialwebsite[i];
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        public void mousePressed(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            // The pressed frame is set before the entry is checked.
            cnt.skipFrameTo(2);

            if (owd != null) {
                cnt.skipFrameTo(2);
                if ("yes".equals(AmpedPopupWindow.smallConfiemPopup("$myroom.confirm.officialwebsite", cnt, 1))) {
                    GetAmped2 amped = GetAmped2.getAmped2();
                    if (amped != null) {
                        amped.gotoWeb(owd.link);
                    }
                }
            }
        }

        public void mouseEntered(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if (owd != null)
                cnt.skipFrameTo(1);
        }

        public void mouseExited(MouseEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            if (owd != null)
                cnt.skipFrameTo(0);
        }
    }

    /**
     * Lists rooms in a two-column grid of tabs and keeps a single selection.
     */
    class RoomList extends Container {
        int curs;
        ContainerData itemcd;
        int def;
        int sel = -1;
        ArrayList stages = new ArrayList();

        RoomList() {
            itemcd = srt.getLibrary().getPanel("e:room");
        }

        /**
         * Tab i goes in column i & 1 and row i / 2, one unit in from the edge. Example: the fourth
         * tab, curs 3, lands at x = 1 + w and y = 1 + h.
         */
        void addStage(MyRoomStage mrs) {
            Container c = itemcd.createContainer(srt.getLibrary(), new RoomContainer());
            MyRoomTab t = new MyRoomTab();
            t.setContainer(c);
            t.setStage(mrs);
            t.idx = curs;
            t.list = this;
            c.setRect(1 + (curs & 1) * itemcd.bnd.w, 1 + (curs / 2) * itemcd.bnd.h, itemcd.bnd.w, itemcd.bnd.h);
            curs++;
            add(c);
            stages.add(t);
        }

        public Vector2D getPreferredSize(Vector2D buf) {
            buf.x = bnd.w;
            // The height covers ceil(curs / 2) rows plus 2. Example: 3 tabs give 2 + 2·h.
            buf.y = 2 + ((curs + 1) / 2) * itemcd.bnd.h;
            return buf;
        }

        /**
         * Deselects the previous tab, if any, before selecting tab i.
         */
        void select(int i) {
            if (sel >= 0) {
                ((MyRoomTab) stages.get(sel)).select(false);
            }
            ((MyRoomTab) stages.get(i)).select(true);
            sel = i;
        }

        /**
         * Returns null when nothing is selected.
         */
        MyRoomStage getSelected() {
            return sel < 0 ? null : ((MyRoomTab) stages.get(sel)).mrs;
        }

        /**
         * Tab container that counts as a controller target only while enabled and visible. Its
         * control point is local (1, 1) in global coordinates.
         */
        class RoomContainer extends Container {
            public boolean isControllerTarget() {
                return isEnabled() && isVisible();
            }

            public Vector2D getControlPos(Vector2D result, KWTMatrix tmpm) {
                return result.set(1, 1).transform(getGlobalMatrix(tmpm.init()));
            }
        }
    }

    /**
     * Modal room picker listing the owned kind-14 rooms, with the current room selected. ret is
     * set only when ok is pressed.
     */
    class RoomChangePanel extends Container {
        ScrollPane scroll;
        Container ok;
        Container cancel;
        RoomList list;
        MyRoomStage ret;

        RoomChangePanel() {
            ContainerData cd = srt.getLibrary().getPanel("e:changeroom");
            setContainerData(cd, srt.getLibrary());
            bnd.set(cd.bnd);

            scroll = (ScrollPane) findNamedComponent("scroll", this);

            list = new RoomList();

            GetAmped2 amped = GetAmped2.getAmped2();
            UserItems items;
            // Uses the client's item list when a client exists, otherwise the connector's user
            // data.
            if (amped != null) {
                items = amped.getUserItems();
            } else {
                items = con.getUserData().items;
            }

            UserItems.Item[] ownrooms = items.getList(14);
            // Room 0 is put first in the list when it is not owned, so it can always be chosen.
            if (!items.hasItem(14, 0)) {
                UserItems.Item[] old = ownrooms;
                ownrooms = new UserItems.Item[old.length + 1];
                System.arraycopy(old, 0, ownrooms, 1, old.length);
                ownrooms[0] = new UserItems.Item((byte) 14, 0);
            }
            for (int i = 0; i < ownrooms.length; i++) {
                MyRoomStage s = (MyRoomStage) ownrooms[i].getAmpedItem();
                list.addStage(s);
                if (s.getID() == data.myroomid) {
                    list.select(i);
                }
            }

            scroll.setContent(list);

            ok = (Container) findNamedComponent("ok", this);
            ok.addActionListener(this);

            cancel = (Container) findNamedComponent("cancel", this);
            cancel.addActionListener(this);
        }

        /**
         * Assumes the parent is the AmpedDialog that showAmpedDialog created for this panel.
         */
        void close() {
            ((AmpedDialog) getParent()).end();
        }

        public void actionPerformed(ActionEvent e) {
            if (RMChargeDialog.isRMCharge()) {
                RMChargeDialog.charge();
            }
            Object src = e.getSource();
            // ret is set from the list even when the same room is chosen. The sound and blink play
            // only for a different room, and the caller checks the id again before sending.
            if (src == ok) {
                ret = list.getSelected();
                //ルームが前と違う場合は音が鳴る
                if (ret != null && ret.getID() != data.myroomid) {
                    //sound
                    playSound(1004);
                    ok.performMethodAndWait("blink");
                }
                close();
            } else if (src == cancel) {
                close();
            }
        }
    }

    /**
     * The event link counts as a controller target only while the top panel's log is hidden, and
     * the chime only while enabled. Every other child returns false.
     */
    public boolean isControllerTarget(Component child) {
        if (eventinfo != null && child == eventinfo.getCnt() && !toppanel.isLogVisible()) {
            return true;
        }
        if (child == chime && chime.isEnabled()) {
            return true;
        }
        return false;
    }
}
