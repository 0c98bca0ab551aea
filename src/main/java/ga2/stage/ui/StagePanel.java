/*
 * Base panel for a live stage: each frame it runs play-time and time-zone limit checks and
 * advances the countdown, speech balloons, chat mark, camera key, voice-chat speaker marks, the
 * quest popup and the auto-match hook. Stage events reach it through setParam with ids 500 or 501
 * and are routed by event id in processAmpedEvent. It also owns the stage menu (selectMenu builds
 * a new panel for each id), per-menu help popups, gacha and furniture clicks, NPC talk and the
 * combo pop-ups. Most of this state hangs off con, the connector that supplies the stage, own
 * player, controller, camera and canvas. Several protected hooks (enableMenu(boolean),
 * switchCamera, processLoungeEvent, talking, setViewerNum, getPlayerTab) have empty or null bodies
 * here, so their behavior comes from subclasses.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.VoiceChatManager;
import ga2.client.ui.BBSPanel;
import ga2.client.ui.ContainerUtil;
import ga2.client.ui.DuelBattlePanel;
import ga2.client.ui.DynamicGachaDialog;
import ga2.client.ui.GachaDialog;
import ga2.client.ui.GachaDialogBase;
import ga2.client.ui.GuardianInfoPanel;
import ga2.client.ui.GuardianListPanel;
import ga2.client.ui.GuildInfoPanel;
import ga2.client.ui.GuildRoomLayoutPanel;
import ga2.client.ui.ImageViewPopup;
import ga2.client.ui.MegaGachaDialog;
import ga2.client.ui.ModelViewPopup;
import ga2.client.ui.PlayerChatPanel;
import ga2.client.ui.PlayerEquipPanel;
import ga2.client.ui.PlayerItemPanel;
import ga2.client.ui.PlayerQuestPanel;
import ga2.client.ui.PlayerRecordPanel;
import ga2.client.ui.QuestRankingDialog;
import ga2.client.ui.RMChargeDialog;
import ga2.client.ui.SkinBBSPanel;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.SynthPanel;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TitleScene;
import ga2.client.ui.TopPanel;
import ga2.client.ui.TournamentListPanel;
import ga2.client.ui.TournamentPlaybackPanel;
import ga2.client.ui.VideoPlayDialog;
import ga2.data.AmpedStageData;
import ga2.data.GachaData;
import ga2.data.GuildData;
import ga2.data.ItemAdditionalData;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.data.NPCInfo;
import ga2.data.PlayTimeLimit;
import ga2.data.StageConstants;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserShortcuts;
import ga2.data.UserTalkFlags;
import ga2.data.net.ChatMessage;
import ga2.data.net.VoiceChatPlayerInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.PlayerTab;
import ga2.laf.amped2.QuestPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.TournamentRecord;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.LoungeEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import raldelin.app.Sound;
import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.UpdatableUtil;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.AdjustableClock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;
import raldelin.util.SoundManager;

/**
 * Implements StageConstants so the shared stage constants can be used without a prefix. Subclass
 * checks in isQuestPopupEnable, talkNPC and itemClick switch behavior depending on which room
 * panel this instance is.
 */
public class StagePanel extends Container implements StageConstants{
	
	/**
	 * Menu ids for selectMenu and getMenuPanel. updateStageMenuTab treats any id of
	 * MENU_GAMETOURNAMENT (10) or more as a non-player menu with no tabs, and ids 0 to 9 as player
	 * menus that share one tab strip.
	 */
	public static final int MENU_PLAYEREQUIP = 0;
	public static final int MENU_PLAYERRECORD = 1;
	public static final int MENU_PLAYERLEAGUE = 2;
	public static final int MENU_PLAYERCHAT = 3;
	public static final int MENU_PLAYERITEM = 4;
	public static final int MENU_PLAYERGUILD = 5;
	public static final int MENU_PLAYERQUEST = 6;

	public static final int MENU_GAMETOURNAMENT = 10;
	public static final int MENU_GAMETOURNAMENT_ROOMLIST = 11;
	public static final int MENU_TOURNAMENTPLAYBACK = 15;
	public static final int MENU_GAMETOURNAMENT_NAVI = 16;

	public static final int MENU_GAMEGUARDIAN = 20;
	public static final int MENU_GAMEGUARDIAN_ROOMLIST = 21;
	public static final int MENU_GAMEGUARDIAN_NAVI = 22;

	public static final int MENU_SHOPBUY = 30;
	public static final int MENU_SHOPSELL = 31;
	
	public static final int MENU_MYROOMCOMMENTS = 40;
	public static final int MENU_MYROOMSETTING = 41;
	
	public static final int MENU_GUILDINFO = 50;
	public static final int MENU_GUILDLAYOUT = 51;
	public static final int MENU_GUILDBBS = 52;
	public static final int MENU_CHANNELBBS = 60;
	
	public static final int MENU_SKINBBS = 61;
	
	/**
	 * Connector for this panel. Most methods reach the stage, own player, controller, camera and
	 * canvas through it instead of through the stage field.
	 */
	public StageConnector con;
	StageClient stage;
	
	/**
	 * Ready/fight animation. Panel event subid 1 creates it, and subid 2 plays "fight" and then
	 * drops the reference, so the next round builds a new one.
	 */
	Container readyfight;

	/**
	 * Set by startCountdown only when a "timer" component exists. While it stays null, updateFrame
	 * skips updateCountdown.
	 */
	Container timercnt;
	TextFigure timefig;
	/**
	 * Last whole second shown, already clamped to 999. updateCountdown redraws only when the count
	 * falls below it.
	 */
	int currenttime;
	
	/**
	 * BalloonChatContext entries. Each one is updated every frame and removed once its update
	 * returns false.
	 */
	ArrayList chats = new ArrayList();

	public TopPanel toppanel;
	StageMenuHandler stagemenu;
	/**
	 * -1 means no stage menu is open. _selectMenu uses it to tell opening, switching and closing
	 * apart.
	 */
	public int currentmenuid = -1;
	
	KWTStruct combosrt;
	/**
	 * Six combo slots. The integer division in showCombo places slots 0 to 2 in the right column
	 * (x = bnd.w-256) and slots 3 to 5 in the left column (x = 0).
	 */
	Container[] comboc = new Container[6];
	
	/**
	 * Sorted names of the stage objects that start with "gacha". A machine id is the index of its
	 * name in this array. Built once by setMachineidList.
	 */
	private String[] gachaMachineNameList;
	StageChatLog stagechat;
	
	public DuelBattlePanel dbp;
	
	boolean enableEnterSelect = true;
	
	/**
	 * Parallel lists: helpcnt entry i is the help popup for menucntlist entry i. findMenu always
	 * adds to both together, so the indices stay aligned.
	 */
	ArrayList helpcnt = new ArrayList();
	ArrayList menucntlist = new ArrayList();
	/**
	 * Indexed like menucntlist. A false entry keeps that menu's help popup hidden in showHelp and
	 * lets showHelp(b, cnt) hide it on mouse exit.
	 */
	boolean[] alwaysHelpList;
	private ContainerUtil.EffectSet menuefx = ContainerUtil.createEffectSet();

	/**
	 * Measured in the same units as ga.getPlayTime, because nextcheck is compared with that value
	 * in the non-sdoa branch.
	 */
	private static final int CHECK_INTERVAL = 10;
	/**
	 * One minute in milliseconds between background updateFCMLevel calls in the sdoa branch.
	 */
	private static final long CHECK_INTERVAL_SDOA = 1000l*60;
	
	/**
	 * One minute of server time between time-zone and login-time limit checks.
	 */
	private static final long CHECK_INTERVAL_WINDY = 1000l*60;
	private boolean checkplaytime = false;
	/**
	 * Holds wall-clock milliseconds in the sdoa branch and a play-time value otherwise. gameready
	 * picks which one at the same time it picks the branch.
	 */
	private long nextcheck;
	public static boolean checktimezone = false;
	/**
	 * Set once a time-zone login restriction has been found. After that the time-zone block in
	 * updateFrame never runs again for this panel.
	 */
	private boolean checktimezonedisable = false;
	private long nextchecktimezone;
	
	boolean checkingExpiredEquip;
	
	boolean only3dview = false;
	
	boolean gameset;

	/**
	 * Becomes true when panel event subid 3 builds the game-set panel, and nothing here sets it
	 * back.
	 */
	public boolean isGameset() {
		return gameset;
	}

	/**
	 * Loads the combo template once for showCombo. The quest popup starts enabled only for the
	 * room subclasses listed in isQuestPopupEnable.
	 */
	public StagePanel(StageConnector c){
		con = c;
		stage = c.getStage();

		combosrt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/combo2.kwt");
		
		questPopupEnabled(isQuestPopupEnable());

	}
	

	@Override
	protected void finishContainerData(){
		new QuestPanel(this);

		vcswitch = (Container)findNamedComponent("vcswitch", this);
		if(vcswitch!=null){
			vcswitch.setVisible(false);
			vcon = (Container)vcswitch.findComponent("switchon");
			vcon.addActionListener(this);
			vcoff = (Container)vcswitch.findComponent("switchoff");
			vcoff.addActionListener(this);
		}
	}
	public void setStage(StageClient sc){
		stage = sc;
	}
	
	public boolean isTutorial(){
		return false;
	}
	
	/**
	 * Forwards the first flag to the top panel and the second to the stage menu, then passes the
	 * stage flag to the protected hook.
	 */
	public void enableMenu(boolean top, boolean stage){
		if(toppanel!=null)
			toppanel.enableMenu(top);
		if(stagemenu!=null)
			stagemenu.enableMenu(stage);
		
		enableMenu(stage);
	}
	protected void enableMenu(boolean b){
	}
	
	protected void startMenuEffect(){
		menuefx.start();
	}
	
	protected void stopMenuEffect(){
		menuefx.stop();
	}
	
	/**
	 * Ends the session, resets the root panel and restarts the title scene in place of this stage.
	 */
	private void logout(){
		GetAmped2 ga = GetAmped2.getAmped2();
		ga.logout();
		ga.getRootPanel().initPanel();
		System.out.println("channel disconnected");
		TitleScene ts = new TitleScene();
		ts.start(ga, true);
	}

	@Override
	public void updateFrame() {
		if(checkplaytime){
			final GetAmped2 ga = GetAmped2.getAmped2();
			if(ga!=null){
				if(GameSetting.getSetting().sdoa){
					final long time = System.currentTimeMillis();
					// Runs when the scheduled time has passed. It also runs when nextcheck lies
					// more than two intervals ahead, which happens after the wall clock is set
					// back: with an interval of 60000, a nextcheck 150000 ms in the future
					// triggers an immediate check.
					if(nextcheck<time || nextcheck>time+CHECK_INTERVAL_SDOA*2){
						ga.getThreadPool().start(new Runnable(){ public void run(){
							// Runs on the pool thread. A successful update schedules the next
							// check one interval later; a failure stops play-time checks until
							// gameready turns them on again.
							if(ga.updateFCMLevel()){
								nextcheck = time+CHECK_INTERVAL_SDOA;
							}
							else
								checkplaytime = false;
						}});
					}
				}
				else{
					// Fetched every frame so the top panel's play-time display (flag 1) stays
					// current even between limit checks.
					int play = ga.getPlayTime(ga.getUserData().talkflags);
					PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitData(play);
					if(getTopPanel()!=null && PlayTimeLimit.getFlag(1))
						getTopPanel().setPlayTime(play, ld);
					
					// Example with CHECK_INTERVAL 10: play 25 and nextcheck 20 runs the check and
					// moves nextcheck to 35. A nextcheck of 50 (more than 25+20) is also reset, so
					// a value left over from an earlier session cannot block the check.
					if(nextcheck<=play || nextcheck>play+CHECK_INTERVAL*2){
						nextcheck = play + CHECK_INTERVAL;
						if(ld!=null && !ld.logintimeenabled && ld.starttime==0 && ld.endtime==0)
							ga.updatePlayTimeData(ld);
						
						// checkplaytime is cleared before logout so that later frames do not log
						// out a second time.
						if(ld!=null && ld.loginrestrict && PlayTimeLimit.getFlag(16)){
							checkplaytime = false;
							logout();
						}
					}
				}
			}
		}
		
		// Runs at most once per CHECK_INTERVAL_WINDY of server time. checktimezonedisable stops
		// the whole block after a restriction has been found.
		if(GameSetting.getSetting().playtimelimitenabled && !checktimezonedisable && GetAmped2.getAmped2()!=null && nextchecktimezone<=ServerTime.getTime()){
			if(PlayTimeLimit.getFlag(32) && GetAmped2.getAmped2().checktimezone){
				int hour = 0, minute = 0;
				boolean gottime = false;
				try{
					// server time is packed as hour in the second byte, minute in the low byte
					int time = RaldelinUtil.argi(GetAmped2.getAmped2().command("get_servertime", null), 0);
					// Example: 0x0E1E gives hour 14 and minute 30. If the command fails, the limit
					// is not looked up this time.
					hour = (time>>>8)&0xff;
					minute = time&0xff;
					gottime = true;
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				
				// ld stays null when fetching the time failed, so neither the data update nor the
				// restriction check runs on that pass.
				PlayTimeLimit.LimitData ld = gottime ? PlayTimeLimit.getLimitData(hour, minute) : null;
				if(gottime)
					GetAmped2.getAmped2().updatePlayTimeData(ld, true);
						
				// Later frames skip this block. The exit-and-logout is posted to the event queue
				// with a 200 delay, while closeGameGuard and System.exit run right away on this
				// thread.
				if(ld!=null && ld.loginrestrict){
					checktimezonedisable = true;
					KWTManager.getEventQueue().postEvent(new TimerEvent(200,null){
						public void timerInvoked(TimerEvent e) {
							GetAmped2 ga = GetAmped2.getAmped2();
							try{
								ga.exitGameRoom();
								ga.logout();
								ShutterManager.getManager().open();
								System.out.println("channel disconnected");
							} catch(Exception ee) {
								ee.printStackTrace();
								ga.errorLogout(ee);
							}
						}
					});
					GetAmped2.getAmped2().closeGameGuard();
					System.exit(0);
				}
			}
			// Login time limit: elapsed server milliseconds since login become seconds. Example:
			// 7,250,000 ms gives time 7250, and time/60/60 passes 2 whole hours when the limit
			// uses login time.
			if(PlayTimeLimit.getFlag(64)){
				int time = (int)(ServerTime.getTime()-GetAmped2.getAmped2().logintime)/1000;
				PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitData(time);
				if(ld!=null){
					if(ld.logintimeenabled)
						GetAmped2.getAmped2().updatePlayTimeData(ld, false, time/60/60);
					else
						GetAmped2.getAmped2().updatePlayTimeData(ld);
				}
			}
			// Rescheduled after every pass, whether or not the time fetch succeeded.
			nextchecktimezone = ServerTime.getTime()+CHECK_INTERVAL_WINDY*1;
		}
		
		// Con and its stage are checked because updateCountdown reads the stage's countdown.
		if(timercnt!=null && con!=null && con.getStage()!=null)
			updateCountdown();
		if(chats.size()>0)
			updateBalloonChats();

		if(toppanel!=null)
			updatePlayerChatMark();
		
		// These run every frame without a guard here; each helper does its own early return.
		updateCameraKey();
		updateVoiceChat();
		updateQuestPopup();
		updateAutoMatch();
		
		super.updateFrame();
	}
	

	public TopPanel getTopPanel() {
		return toppanel;
	}
	
	public TechStatePanel getTechStatePanel() {
		return null;
	}
	
	public StageMenuHandler getStageMenuHandler() {
		return stagemenu;
	}
	
	@Override
	public void paint(KWTGraphics g) {
		// Ctrl+F12 toggles this mode. In it, only the stage canvas is drawn and the panel's other
		// children are skipped.
		if(only3dview){
			con.getStageCanvas().paintComponent(g);
		}
		else{
			super.paint(g);
		}
	}

	/**
	 * Returns null when no component has that name. A help key adds the menu and a new HelpPopup
	 * to the two parallel lists, always in the same order.
	 */
	Container findMenu(String name, String help){
		Container c = (Container)findNamedComponent(name, this);
		if(c!=null){
			c.addActionListener(this);
			if(help!=null){
				c.setHelpValue(GameSetting.getSetting().getLocalText(help));
				menucntlist.add(c);
				HelpPopup hp = new HelpPopup(name, (String)c.getHelpValue(0,0), "", false, true);
				hp.setBGColor(getColor(name));
				helpcnt.add(hp);
			}
			c.addMouseListener(this);
		}
		return c;
	}
	
	Container findMenu(String name, String help, String hk, String img){
		return findMenu(name, help, hk, img, false);
	}
	
	/**
	 * With help display off and Korean language, the hotkey text hk is appended to the tooltip. An
	 * empty img makes the popup show the tooltip text; otherwise img is passed as the popup text.
	 * When menu effects are on, the sibling named name+"_efx" joins the effect set.
	 */
	Container findMenu(String name, String help, String hk, String img, boolean subtxt){
		Container c = (Container)findNamedComponent(name, this);
		if(c!=null){
			GameSetting set = GameSetting.getSetting();
			c.addActionListener(this);
			if(help!=null){
				if(!ClientSetting.getSetting().disp.help && set.isLanguage("kr"))
					c.setHelpValue(set.getLocalText(help)+hk);
				else
					c.setHelpValue(set.getLocalText(help));
				menucntlist.add(c);
				String text = img;
				if(img.equals(""))
					text = (String)c.getHelpValue(0,0);
				HelpPopup hp = new HelpPopup(name, text, hk, subtxt, img.equals(""));
				hp.setBGColor(getColor(name));
				helpcnt.add(hp);
			}
			
			c.addMouseListener(this);
			if(set.isMenuEffectEnabled())
				menuefx.add((Container)findNamedComponent(name+"_efx", this));
		}
		return c;
	}
	
	/**
	 * Background colors for help popups, chosen by menu name. Any name not listed keeps opaque
	 * white.
	 */
	public KWTColor getColor(String name){
		KWTColor c = new KWTColor(0xffffffff);
		if(name.equals("commentsmenu") || name.equals("guildbbsmenu") || name.equals("skinbbsmenu") || name.equals("chbbsmenu"))
			c.set(190,190,190,255);
		else if(name.equals("skintryonmenu"))
			c.set(150,238,31,255);
		else if(name.equals("settingmenu") || name.equals("playbackmenu") || name.equals("stagesel") || name.equals("automatch_reject"))
			c.set(40,40,40,255);
		else if(name.equals("layoutmenu"))
			c.set(233,209,95,255);
		else if(name.equals("playermenu"))
			c.set(192,177,31,255);
		else if(name.equals("exit") || name.equals("destboard") || name.equals("viewerexit"))
			c.set(51,158,0,255);
		else if(name.equals("gatmenu") || name.equals("presentmenu") || name.equals("rmchargemenu") || name.equals("episodemenu") || name.equals("rotenmenu"))
			c.set(255,143,0,255);
		else if(name.equals("duelmenu") || name.equals("buymenu"))
			c.set(0,206,255,255);
		else if(name.equals("rankingmenu"))
			c.set(255,220,65,255);
		else if(name.equals("sellmenu"))
			c.set(227,53,0,255);
		else if(name.equals("roomlist") || name.equals("mfmenu") || name.equals("infomenu"))
			c.set(0,166,255,255);
		else if(name.equals("calendar"))
			c.set(29,76,115,255);
		else if(name.equals("ready") || name.equals("reject") || name.equals("viewerenter") || name.equals("automatch_ready"))
			c.set(255,120,0,255);
		else if(name.equals("teamrnd") || name.equals("team1") || name.equals("team2"))
			c.set(120,230,31,255);
		return c;
	}
	
	/**
	 * Does nothing unless the language is cn or help display is on. Each popup is added as a child
	 * of its menu and centered on the menu's width: a 100-wide menu with a 160-wide popup gives x
	 * = 50-80 = -30.
	 */
	void showHelp(){
		if(!GameSetting.getSetting().isLanguage("cn") && !ClientSetting.getSetting().disp.help)
			return;
		for(int i=0; i<helpcnt.size(); i++){
			Container c = (Container)menucntlist.get(i);
			HelpPopup h = (HelpPopup)helpcnt.get(i);
			c.updateMatrix();
			c.setSelfCreateHelp(true);

			Vector2D v = c.getGlobalPosition(0,0);
			float x = c.bnd.w/2-h.bnd.w/2;
			v.x = x;
			h.p.setPosition(v.x,v.y+35);
			h.setMouseAccessible(false);
			c.add(h);
			if(!c.isVisible())
				h.setVisible(false);
			
			// Popups excluded by alwaysHelpList are still added and shown, but start hidden.
			if(alwaysHelpList!=null && !alwaysHelpList[i])
				h.setVisible(false);
			h.performMethod("show");
			// With help display off (reachable only under cn), every popup is hidden again right
			// after being shown.
			if(!ClientSetting.getSetting().disp.help)
				showHelp(false);
		}
	}
	
	/**
	 * Replaces the popup list with one template instance per registered menu, added to this panel
	 * rather than to the menu. Menus wider than 120 shift their popup 30 to the right.
	 */
	void showHelp(ContainerData helpcd, Library lib){
		if(!GameSetting.getSetting().isLanguage("cn") && !ClientSetting.getSetting().disp.help)
			return;
		helpcnt.clear();
		for(int i=0; i<menucntlist.size(); i++){
			Container c = (Container)menucntlist.get(i);
			c.updateMatrix();
			c.setSelfCreateHelp(true);
			Container helpdisplay = new Container();
			helpdisplay.setContainerData(helpcd, lib);
			// Assumes the template contains a text figure named "helptxt".
			TextFigure helptxt = (TextFigure)findNamedFigure("helptxt", helpdisplay);
			helptxt.setText((String)c.getHelpValue(0,0));
			helptxt.setWrapText(true);
			Vector2D v = c.getGlobalPosition(0,0);
			if(c.bnd.w>120 )
				v.x +=30;
			helpdisplay.p.setPosition(v.x,v.y+35);
			helpdisplay.setMouseAccessible(false);
			add(helpdisplay);
			if(!c.isVisible())
				helpdisplay.setVisible(false);
			helpcnt.add(helpdisplay);
		}
	}
	
	/**
	 * Stacks help popups that overlap horizontally into rows 30 apart. The hovered menu's popup
	 * takes row 0. Each earlier offset is undone first, so repeated calls do not add up.
	 */
	void adjustHelpPositions(Container entered){
		if(!GameSetting.getSetting().isLanguage("cn") && !ClientSetting.getSetting().disp.help)
			return;
		int[] count = new int[menucntlist.size()];
		int index = menucntlist.indexOf(entered);
		// Every entry starts at -1, meaning no row yet; the hovered entry starts at row 0. When
		// entered is not registered, index is -1 and all rows start unset.
		for(int i=0; i<count.length; i++)
			count[i] = (i==index ? 0 : -1);
		
		for(int i=0; i<menucntlist.size(); i++){
			int max = -1;
			Container help = (Container)helpcnt.get(i);
			Container target = (Container)menucntlist.get(i);
			help.p.y -= target.getHelpAdjustY();
			target.setHelpAdjustY(0);
			if(i==index)
				continue;
			
			// Two popups overlap when their x positions are closer than this popup's width. The
			// row becomes one more than the highest row among overlapping neighbors: entered 0 at
			// row 0, popup 1 overlapping it gets row 1, and popup 2 overlapping both gets row 2.
			// Neighbors not placed yet count as -1.
			for(int j=0; j<menucntlist.size(); j++){
				if(j!=i){
					Container h = (Container)helpcnt.get(j);
					float dist = Math.abs(help.p.x - h.p.x);
					if(dist<help.bnd.w){
						count[i]++;
						max = Math.max(count[j], max);
					}
				}
			}
			count[i] = max+1;
		}
		
		// Rows of 3 or more wrap back up by 3 when some overlapping neighbor sits in rows 0 to 2,
		// so row 3 becomes row 0.
		for(int i=0; i<menucntlist.size(); i++){
			if(count[i]>=3){
				int min = 10;
				Container help = (Container)helpcnt.get(i);
				for(int j=0; j<menucntlist.size(); j++){
					if(j!=i){
						Container h = (Container)helpcnt.get(j);
						float dist = Math.abs(help.p.x - h.p.x);
						if(dist<help.bnd.w)
							min = Math.min(count[j], min);
					}
				}
				if(count[i]>=3 && min<=2)
					count[i] -= 3;
			}
		}
		
		for(int i=0; i<menucntlist.size(); i++){
			Container help = (Container)helpcnt.get(i);
			Container target = (Container)menucntlist.get(i);
			target.setHelpAdjustY(count[i]*30);
			help.p.y += target.getHelpAdjustY();
			help.updateMatrix();
		}
	}
	
	/**
	 * Runs under the paint lock because it changes popup visibility while painting may be in
	 * progress. Showing copies each menu's own visibility; under cn with help off, existing
	 * visibility is left alone.
	 */
	void showHelp(boolean b){
		synchronized(KWTManager.PAINT_LOCK){
			for(int i=0; i<helpcnt.size(); i++){
				Container h = (Container)helpcnt.get(i);
				if(b){
					if(alwaysHelpList!=null && !alwaysHelpList[i])
						h.setVisible(false);
					else if(ClientSetting.getSetting().disp.help || !GameSetting.getSetting().isLanguage("cn")){
						Container c = (Container)menucntlist.get(i);
						h.setVisible(c.isVisible());
					}
				}
				else
					h.setVisible(b);
			}
			if(toppanel!=null && (!b || ClientSetting.getSetting().disp.help || !GameSetting.getSetting().isLanguage("cn")))
				toppanel.setHelpVisible(b);
		}
	}
	
	/**
	 * Hover handler for a single menu. Showing always works. Hiding happens only when a menu is
	 * open, or, for kr/cn, when cn runs with help off, or, elsewhere, when alwaysHelpList excludes
	 * the popup; otherwise the popup stays as always-on help. Does nothing for an unregistered
	 * container.
	 */
	public void showHelp(boolean b, Container cnt){
		for(int i=0; i<menucntlist.size(); i++){
			Container c = (Container)menucntlist.get(i);
			if(cnt.equals(c)){
				GameSetting set = GameSetting.getSetting();
				boolean allhelp = (set.isLanguage("kr")|| set.isLanguage("cn"));
				synchronized(KWTManager.PAINT_LOCK){
					Container h = (Container)helpcnt.get(i);
					if(allhelp){
						if(b)
							h.setVisible(b);
						else if(currentmenuid!=-1)
							h.setVisible(b);
						else if (!ClientSetting.getSetting().disp.help && GameSetting.getSetting().isLanguage("cn"))
							h.setVisible(b);
					}
					else{
						if(b)
							h.setVisible(b);
						else if(currentmenuid!=-1 || (alwaysHelpList!=null && !alwaysHelpList[i]))
							h.setVisible(b);
					}
				}
				return;
			}
		}
	}
	public void setAlwaysHelpList(boolean[] list){ alwaysHelpList = list; }
	

	public void updateUserData(UserData ud) {
	}
	
	/**
	 * Entry id 0 means no player. The stage's own player model is tried before the client-wide
	 * lookup; null is returned when neither knows the id.
	 */
	public UserInfo getUserInfo(int eid){
		if(eid==0)
			return null;
		
		if(con!=null && con.getStage()!=null){
			PlayerModel pm = con.getStage().getPlayerForEntryID(eid);
			if(pm!=null)
				return pm.getUserInfo();
		}
		
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga!=null){
			UserInfo ui = ga.getUserInfoByEntryID(eid);
			if(ui!=null)
				return ui;
		}
		return null;
	}

	/**
	 * Device state from the previous frame, used for edge detection.
	 */
	boolean pressedkey;
	protected void updateCameraKey(){
		if(con==null || con.getController()==null)
			return;
		PlayerController ctr = (PlayerController)con.getController();
		PlayerController.Device dev = ctr.getDevice();
		// Any nonzero pressed state counts, so holding a key switches the camera only once, on the
		// frame it goes down.
		boolean b = dev.getPressed()!=0;
		if(b && !pressedkey)
			switchCamera();
		pressedkey = b;
	}
	
	protected boolean processKeyEvent(KeyEvent e){
		ClientSetting cs = ClientSetting.getSetting();
		GameSetting set = GameSetting.getSetting();

		// 401: key pressed
		if(e.getID()==401){
			int c = e.getKeyCode();
			// Queued key events are flushed before modelSelect so that keys typed ahead do not act
			// on the menu it opens. The chat input opens whether or not a top panel exists.
			if(c==cs.ctr.sckey[0]){
				if(toppanel!=null){
					KWTManager.getEventQueue().flushEvents(new Class[]{KeyEvent.class});
					modelSelect();
				}
				showChatInput();
			}
			else if(set.isLanguage("kr")){
				// Ctrl + 1..8
				if(e.isControlDown()){
					if(c>=49 && c<=56){
						sayShortcut(c-49);
					}
				}
			}
			// F1..F8
			else if(c>=112 && c<=119 && !e.isAltDown() && !e.isControlDown()){
				// F3 (114) gives shortcut index 2.
				sayShortcut(c-112);
			}
			else if(c==cs.ctr.sckey[3]){
				if(con!=null && con.getPlayer().ctr instanceof PlayerController){
					TopPanel top = getTopPanel();
					PlayerController ctr = (PlayerController)con.getPlayer().ctr;
					if(top!=null && !ctr.isApplyKey())
						top.chat.setInputFocus(top.chat.isInputFocused());
				}
			}
			// Ctrl + F12
			else if(c==123 && e.isControlDown() && set.version<=0){
				only3dview = !only3dview;
				repaint();
			}
		}

		return super.processKeyEvent(e);
	}
	
	protected void switchCamera(){
	}
	
	public void resetCamera(){
	}
	
	/**
	 * The stage chat log opens only outside lounge mode.
	 */
	public void showChatInput(){
		if(con.getStage()!=null && !con.getStage().isLoungeMode()){
			if(stagechat!=null)
				stagechat.show();
		}
		else
			return;
	}

	/**
	 * Clock time before which shortcuts are ignored.
	 */
	int sctime;
	
	protected void sayShortcut(int i){
		int t = getClock().getTime();
		if(t<sctime)
			return;
		// The two-second cooldown starts even when a check below returns early. A press at 5000
		// blocks every press until 7000.
		sctime = t + 2000;
		if(con.getUserData()==null)
			return;
		if(con.getUserData().isChatRestrict(con) )
			return;
		if(con.getUserData().info.condition==4)
			return;
		
		UserShortcuts s = con.getUserData().shortcuts;
		// Builds eight default chat shortcuts from the user's items the first time. An index past
		// the array end is caught below and only printed.
		if(s.chatsc==null)
			s.getDefaultChatShortcut(8, con.getUserData().items);
		
		try{
			if(s.chatsc[i]==null)
				return;
			
			UserShortcuts.ChatShortcut cs = s.chatsc[i];
			// Emotion shortcuts play only in lounge mode; the text part is still sent in any mode.
			if(cs.getEmoID()!=0 && con.getStage().isLoungeMode()){
				TopPanel top = getTopPanel();
				if(top!=null)
					top.chat.emotion(cs.getEmoKind(), cs.getEmoID());
			}
			
			if(cs.msg!=null && cs.msg.length()>0){
				PlayerModel p = con.getPlayer();
				// The chat type byte is 0 in the lounge, 3 in team street fight and 1 otherwise.
				// Event 90 goes to the server, and the echoed event 90 is shown through
				// processAmpedEvent.
				ChatMessage m = new ChatMessage(
					(byte)(stage.isLoungeMode() ? 
						0 :
						stage.isTeamStreetfightMode() ? 3 : 1), 
					p.getEntryID(), 
					cs.msg);
				BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(), 90, m);
				con.sendToServer(e);
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		// Clicking the "switchon" half passes true to switchVoiceChat, and clicking "switchoff"
		// passes false.
		if(src==vcon || src==vcoff){
			switchVoiceChat(src==vcon);
		}
	}
	
	/**
	 * Ids 500 and 501 carry an AmpedEvent. The superclass sees every parameter first.
	 */
	public void setParam(int id, Object o){
		super.setParam(id, o);
		
		switch(id){
		case 500:
		case 501:
			processAmpedEvent(id, (AmpedEvent)o);
			break;
		}
	}
	
	/**
	 * Routes a stage event by its id. Ids not listed are ignored.
	 */
	protected void processAmpedEvent(int pid, AmpedEvent e){
		switch(e.id){
		case 7:
			startCountdown();
			break;
			
		case 86:
			processStagePanelEvent((StagePanelEvent)e);
			break;
					
		case 90:
			// A chat message goes to both the top panel chat and the stage chat log, whichever of
			// them exist.
			if(toppanel!=null)
				toppanel.chat.addChatMessage((ChatMessage)((BasicAmpedEvent)e).args[0]);
			if(stagechat!=null)
				stagechat.addMessage((ChatMessage)((BasicAmpedEvent)e).args[0]);
			break;
		
		case 165:
			processVoiceChatEvent((MatchingEvent)e);
			break;
			
		case 168:
			processLoungeEvent((LoungeEvent)e);
			break;
			
		case 70:
			if(toppanel!=null){
				AmpedModel m = stage.getModel(e.srcid);
				if(m instanceof PlayerModel){
					toppanel.playerlist.stagePlayerUpdated();
					toppanel.chat.userInfoChanged(((PlayerModel)m).getUserInfo());
				}
			}
			break;
			
		case 111:
			if(toppanel!=null){
				AmpedModel m = stage.getModel(e.srcid);
				if(m instanceof PlayerModel){
					UserInfo ui = ((PlayerModel)m).getUserInfo();
					toppanel.playerlist.userInfoChanged(ui);
					toppanel.chat.userInfoChanged(ui);
				}
			}
			break;
			
		case 71:
			if(toppanel!=null)
				toppanel.playerlist.stagePlayerUpdated();
			break;
			
		case 76:
			// Rewrapped as event 76 with a zero argument, so showCombo uses sound 1106 for it.
			showCombo(BasicAmpedEvent.create(e.srcid, 76, 0));
			break;
		case 87:
			showCombo((BasicAmpedEvent)e);
			break;
			
		case 89:
			GetAmped2.getAmped2().gamereward = ((BasicAmpedEvent)e).args[0];
			break;
			
		case 138:
			if(toppanel!=null){
				toppanel.chat.clearMessage((byte)0);
				toppanel.chat.clearMessage((byte)1);
			}
			break;
		
		case 164:
			// A viewer connector with a control panel receives the viewer count there. The break
			// inside skips the panel's own setViewerNum.
			if(con instanceof StageConnector.Viewer){
				StageConnector.Viewer sconv = (StageConnector.Viewer) con;
				if(sconv.ctrpanel!=null){
					sconv.ctrpanel.setViewerNum(((BasicAmpedEvent)e).argi);
					break;
				}
			}
			setViewerNum(((BasicAmpedEvent)e).argi);
			break;
			
		case 104:
			gameready();
			break;

		case 133:
		case 134:
			outputAmpedEventLog(e);
			break;
		}
	}
	
	/**
	 * Called on event 104. Play-time checking is turned off first and on again only when limits
	 * apply to this stage.
	 */
	protected void gameready(){
		checkplaytime = false;
		boolean showtime = false;
		GameSetting set = GameSetting.getSetting();
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga!=null && set.playtimelimitenabled && PlayTimeLimit.isEnabled(stage)){
			if(set.sdoa){
				// The sdoa path checks only when fcmlevel is nonzero. Its first check comes two
				// seconds of wall-clock time later.
				checkplaytime = ga.fcmlevel!=0;
				if(checkplaytime)
					nextcheck = System.currentTimeMillis() + 2000;
			}
			else{
				if(PlayTimeLimit.getFlag(4))
					ga.updateServerTime();
				checkplaytime = true;
				showtime = PlayTimeLimit.getFlag(1);
				// The non-sdoa path first checks two play-time units from now.
				nextcheck = ga.getPlayTime(ga.getUserData().talkflags) + 2;
			}
		}
		if(getTopPanel()!=null){
			TopPanel tp = getTopPanel();
			tp.showPlayTime(showtime);
			// Server time shows only in a lounge that is not a matching room. The top menu offset
			// is 0 while server time is shown and 1 otherwise.
			boolean servertimeenabled = set.showservertime && stage.isLoungeMode() && !stage.isMachingRoomMode();
			tp.showServerTime(servertimeenabled);
			tp.showChannelInfo(set.showchannelinfo);
			tp.setTopMenuTypeOffset(servertimeenabled ? 0 : 1);
		}
	}

	protected void processLoungeEvent(LoungeEvent e){
	}

	protected void processStagePanelEvent(StagePanelEvent e){
		switch(e.subid){
		case 0:{
			// Stage modes 1 and 27 prepare the shutter with -3, mode 7 with -4, and any other mode
			// with the default, before it closes.
			switch(con.getStage().getStageMode()){
			case 1 :
			case 27 :
				ShutterManager.getManager().prepare(-3);
				break;
			case 7 :
				ShutterManager.getManager().prepare(-4);
				break;
			default:
				ShutterManager.getManager().prepare();
				break;
			}
			ShutterManager.getManager().close();
			break;
		}
		case 1:{
			// No ready animation while the client is moving to the lobby for auto-match.
			if(GetAmped2.getAmped2()!=null && GetAmped2.getAmped2().isAutomatchMovelobby)
				return;
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/readyfight.kwt");
			readyfight = (Container)srt.createContainer(srt.getLibrary());
			readyfight.setMouseAccessible(false);
			add(readyfight);
			readyfight.performMethod("ready");
			break;
		}
		case 2:{
			// Creates the container here when subid 1 was skipped or never arrived, so "fight"
			// always has something to play on.
			if(readyfight==null){
				KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/readyfight.kwt");
				readyfight = (Container)srt.createContainer(srt.getLibrary());
				readyfight.setMouseAccessible(false);
				add(readyfight);
			}
			
			readyfight.performMethod("fight");
			readyfight = null;
			break;
		}
			
		case 3:{
			// The stage clock is backed up and slowed to 0.3 speed for the game-set scene. A
			// tournament id of 5 selects the guild battle variant.
			gameset = true;
			con.getStage().backupClock();
			KWTClock clock = (KWTClock)con.getStage().getClock();
			((AdjustableClock)clock.getOriginal()).setTimeScale(0.3f);

			TournamentRecord record = (TournamentRecord)e.args[0];
			GameSetPanel gsp;
			if(record.tourid == 5)
				gsp = new GameSetGuildbattlePanel(con, record);
			else
				gsp = new GameSetPanel(con, record);
			gsp.setRect(0,0,bnd.w,bnd.h);
			add(gsp);
			gsp.show();
			playSound(33);
			
			// The game-set panel's top panel replaces this one, so chat and player updates from
			// now on go to it.
			toppanel = gsp.toppanel;
			break;
		}
			
		case 22:{
			synchronized (KWTManager.PAINT_LOCK) {
				ShutterManager.getManager().prepare(e.argi);
				ShutterManager.getManager().close();
			}
			break;
		}
		case 23:{
			synchronized (KWTManager.PAINT_LOCK) {
				ShutterManager.getManager().open();
			}
			break;
		}
		case 31 :
			if(GetAmped2.getAmped2()!=null)
				GetAmped2.getAmped2().isTeamtourMoveroom = true;
			break;
			
		case 32 :
			if(GetAmped2.getAmped2()!=null)
				GetAmped2.getAmped2().isTourMoveroom = true;
			break;
			
		case 37 :
			if(GetAmped2.getAmped2()!=null){
				GetAmped2.getAmped2().isAutomatchMovelobby = true;
				GetAmped2.getAmped2().errorExitStageToLounge(null, false);
			}
			break;
		}
	}

	
	/**
	 * An existing "stage" entry gets the canvas swapped in, along with that entry's stored params.
	 * Otherwise the canvas is inserted at index 0, sized to the whole panel and named "stage".
	 */
	protected Container.ComponentEntry placeStageCanvas(StageCanvas v){
		Container.Entry e = findNamedEntry("stage", this);
		if(e instanceof Container.ComponentEntry){
			Container.ComponentEntry ce = (Container.ComponentEntry)e;
			if(e.params!=null)
				UpdatableUtil.setParams(v, e.params);
			ce.changeComponent(v);
			return ce;
		}
		v.setRect(0,0,bnd.w,bnd.h);
		e = insert(v, 0);
		e.setName("stage");
		return (Container.ComponentEntry)e;
	}
	
	/**
	 * Returns null here, so getPlayerFacePreview is null and the combo face stays empty unless a
	 * subclass supplies tabs.
	 */
	public PlayerTab getPlayerTab(int srcid){
		return null;
	}
	public KGLModel getPlayerFacePreview(int srcid){
		PlayerTab tab = getPlayerTab(srcid);
		return tab!=null ? tab.getFacePreview() : null;
	}
	public void setViewerNum(int n){
	}
	
	/**
	 * vctype is the value last given to VoiceChatManager.setVoiceChatType, vcswitched is the own
	 * switch position, and enabledvcswitch decides whether the switch is shown.
	 */
	private boolean enabledvoicechat, enabledvcswitch;
	private int vctype;
	private boolean vcswitched;
	Container vcswitch, vcon, vcoff;
	/**
	 * A player already in voice chat gets state 2, or 4 when it is the own player and the switch
	 * is set. Otherwise the own player gets 1 when voice chat is on in the settings, and everyone
	 * else gets 0. Entry id 0 or a connector without voice chat leaves the state alone.
	 */
	public void initVoiceChatState(PlayerViewModel p){
		if(p.getEntryID()==0 || !con.isVoiceChatEnabled())
			return;
		
		VoiceChatManager vcm = VoiceChatManager.getInstance();
		if(vcm.containsPlayer(p.getEntryID())){
			if(vcswitched && p.isMyPlayer())
				setVoiceChatState(p, 4);
			else
				setVoiceChatState(p, 2);
		}
		else{
			vcm.loadSetting();
			if(p.isMyPlayer() && vcm.isSettingVoiceChat())
				setVoiceChatState(p, 1);
			else
				setVoiceChatState(p, 0);
		}
	}
	/**
	 * Looks up the own player first, then the stage. Entry ids not found are ignored.
	 */
	private void setVoiceChatState(int eid, int state){
		PlayerViewModel pvm = null;
		if(con.getPlayer()!=null && con.getPlayer().getEntryID()==eid){
			pvm = con.getPlayer();
		}
		else if(con.getStage()!=null){
			PlayerModel pm = con.getStage().getPlayerForEntryID(eid);
			if(pm instanceof PlayerViewModel)
				pvm = (PlayerViewModel)pm;
		}
		
		if(pvm!=null)
			setVoiceChatState(pvm, state);
	}
	protected void setVoiceChatState(PlayerViewModel pvm, int state){
		if(pvm!=null)
			pvm.setVoiceChatState(state);
	}
	
	protected void processVoiceChatEvent(MatchingEvent e){
		switch(e.subid){
		case 120:
			processVoiceChatEnter((VoiceChatPlayerInfo)e.args[0]);
			break;
		case 121:
			processVoiceChatLeave(e.argi);
			break;
		case 122:
			processVoiceChatAllInfo((VoiceChatPlayerInfo[])e.args[0]);
			break;
		}
	}
	/**
	 * The player array ends at the first null. The own player is set to 2. Others get 2 when a
	 * linear search finds their entry id among the infos and 0 when it runs past the end.
	 */
	protected void processVoiceChatAllInfo(VoiceChatPlayerInfo[] infos){
		if(con.getStage()!=null){
			AmpedModel[] am = con.getStage().getPlayers();
			for(int l=0; l<am.length && am[l]!=null; l++){
				if(am[l]==con.getPlayer())
					setVoiceChatState(con.getPlayer(), 2);
				else if(am[l] instanceof PlayerViewModel){
					PlayerViewModel pvm = (PlayerViewModel)am[l];
					int k=0, eid = pvm.getEntryID();
					for(; k<infos.length && eid!=infos[k].id; k++);
					setVoiceChatState(pvm, k<infos.length ? 2 : 0);
				}
			}
		}
	}
	protected void processVoiceChatEnter(VoiceChatPlayerInfo info){
		setVoiceChatState(info.id, 2);
	}
	protected void processVoiceChatLeave(int id){
		setVoiceChatState(id, 0);
	}
	/**
	 * The own player shows state 4 while switched and 2 otherwise.
	 */
	protected void voiceChatSwitched(boolean b){
		vcswitched = b;
		if(con.getPlayer()!=null)
			setVoiceChatState(con.getPlayer(), b ? 4 : 2);
	}
	
	/**
	 * Enabling sets vctype to 1 while switched or 2 otherwise, but only when voice sending is on
	 * in the settings; without sending, vctype is 1 with no switch. Disabling sets 0 and clears
	 * the switch. The switch frame is 1 for switched and 0 for not.
	 */
	public void setVoiceChatEnabled(boolean b){
		if(b){
			if(VoiceChatManager.getInstance().isSettingVoiceSending()){
				if(vcswitched)
					vctype = 1;
				else
					vctype = 2;
				enabledvcswitch = true;
			}
			else{
				vctype = 1;
				enabledvcswitch = false;
				vcswitched = false;
			}
		}
		else{
			vctype = 0;
			enabledvcswitch = false;
			vcswitched = false;
		}
		VoiceChatManager.getInstance().setVoiceChatType(vctype);
		
		if(vcswitch!=null){
			vcswitch.skipFrameTo(vcswitched ? 1 : 0);
			vcswitch.setVisible(enabledvcswitch);
		}
		
		enabledvoicechat = b;
		// On disable, an own player in state 1 moves to 5 and any other state drops to 0. On
		// enable, the own state is refreshed from the switch.
		if(!b && con.getPlayer()!=null){
			if(con.getPlayer().getVoiceChatState()==1)
				setVoiceChatState(con.getPlayer(), 5);
			else
				setVoiceChatState(con.getPlayer(), 0);
		}
		else
			voiceChatSwitched(vcswitched);
	}
	/**
	 * Does nothing while the switch is hidden. true moves to frame 1 with type 1 and the switched
	 * state; false moves to frame 0 with type 2.
	 */
	private void switchVoiceChat(boolean off){
		if(enabledvcswitch){
			if(off){
				if(vcswitch!=null)
					vcswitch.skipFrameTo(1.0f);
				vctype = 1;
				VoiceChatManager.getInstance().setVoiceChatType(vctype);
				voiceChatSwitched(true);
			}
			else{
				if(vcswitch!=null)
					vcswitch.skipFrameTo(0.0f);
				vctype = 2;
				VoiceChatManager.getInstance().setVoiceChatType(vctype);
				voiceChatSwitched(false);
			}
		}
	}

	/**
	 * Reused buffer for up to eight speaking player ids. The poll runs at most every 100 clock
	 * units and stops after VoiceChatManager is released.
	 */
	private final int[] vcids = new int[8];
	private int updatevctime;
	protected void updateVoiceChat(){
		if(!enabledvoicechat)
			return;
		
		int t = getClock().getTime();
		if(t>updatevctime && !VoiceChatManager.isReleased()){
			updatevctime = t + 100;
			VoiceChatManager vcm = VoiceChatManager.getInstance();
			int num = vcm.getSpeakingPlayerIDs(vcids);
			// Own speech is ignored in loop-back mode, so local echo does not mark the player as
			// speaking.
			voiceChatSpeakersChanged(vcids, num, !vcm.isLoopBackMode() && vcm.isSelfSpeaking());
		}
	}
	/**
	 * Only players in state 2 or 3 toggle between speaking (3) and silent (2); players in any
	 * other state are left as they are. Others count as speaking when their entry id is among the
	 * first num ids.
	 */
	protected void voiceChatSpeakersChanged(int[] ids, int num, boolean selfspeaking){
		if(con.getStage()!=null){
			AmpedModel[] am = con.getStage().getPlayers();
			for(int l=0; l<am.length && am[l]!=null; l++){
				if(am[l] instanceof PlayerViewModel){
					PlayerViewModel pvm = (PlayerViewModel)am[l];
					switch(pvm.getVoiceChatState()){
					case 2:
					case 3:
						if(pvm==con.getPlayer())
							setVoiceChatState(con.getPlayer(), selfspeaking ? 3 : 2);
						else{
							int k=0, eid = pvm.getEntryID();
							for(; k<num && eid!=ids[k]; k++);
							setVoiceChatState(pvm, k<num ? 3 : 2);
						}
						break;
					}
				}
			}
		}
	}
	/**
	 * Compares the current vctype, before it is updated, with the new type: from 0 it enters voice
	 * chat, to 0 it leaves, and any other change refreshes the enabled state.
	 */
	protected void voiceChatTypeChanged(int type){
		boolean enter = vctype==0, leave = type==0;
		if(enter)
			con.enterVoiceChat(0);
		else
		if(leave)
			con.leaveVoiceChat();
		else
			setVoiceChatEnabled(true);
	}


	/**
	 * 0 means the popup delay is not armed yet.
	 */
	private int quest_starttime;
	private boolean quest_enable;
	
	public void questPopupEnabled(boolean b){
		quest_enable = b;
	}
	/**
	 * True only for the five room panel subclasses listed below.
	 */
	public boolean isQuestPopupEnable(){
		boolean b = this instanceof MatchingRoomStagePanel 
		|| this instanceof GuardianRoomStagePanel 
		|| this instanceof LoungeStagePanel 
		|| this instanceof MyRoomStagePanel
		|| this instanceof GuildRoomStagePanel;
		return b;
	}
	
	
	/**
	 * Re-arms the one-second delay and lets the popup appear once more.
	 */
	public void resetQuestPopup(){
		quest_starttime = 0;
		quest_enable = true;
	}
	private void updateQuestPopup() {
		if(!GameSetting.getSetting().questpopupenabled){
			return;
		}
		// The first frame only arms the timer. Example: at clock 3000 the popup becomes due at
		// 4000.
		if(quest_starttime==0){
			quest_starttime = getClock().getTime()+1000;
			return;
		}
		// Fires once. Unchecked quests open the quest window; otherwise pending quests show the
		// reminder unless it was disabled. quest_enable is cleared either way.
		if(quest_enable && getClock().getTime()>=quest_starttime){
			GetAmped2 ga = GetAmped2.getAmped2();
			if(ga!=null && !ga.getUserQuest().isAllChecked()){
				ga.showQuest();
			}else if(ga!=null && ga.getUserQuest().hasQuest()&&!ga.hasquestdisabled){
				ga.showHasQuest();
			}
			quest_enable = false;
		}
	}

	/**
	 * Sends the command only while some quest is unchecked. A failure is printed and leaves the
	 * user data unchanged.
	 */
	public void checkAllQuest(){
		if(!GameSetting.getSetting().questpopupenabled){
			return;
		}
	    GetAmped2 ga = GetAmped2.getAmped2();
		if(ga!=null && !ga.getUserQuest().isAllChecked()){
			try {
 				ga.updateUserData(ga.command("check_allquest", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Calls startStage on the client every frame.
	 */
	private  void updateAutoMatch(){
		if(GetAmped2.getAmped2()!=null )
			GetAmped2.getAmped2().startStage();
	}

	/**
	 * Only "click" actions are handled. Models that are not clickable are ignored.
	 */
	public void modelClick(ActionEvent e){
		if(!"click".equals(e.getActionCommand()))
			return;
		if(e.getArgument() instanceof PlayerViewModel){
			PlayerViewModel pvm = (PlayerViewModel)e.getArgument();
			if(pvm.isClickable()){
				charaClick(pvm, getKWTManager().getMousePosition(null, new Vector2D()), false);
			}
		}
		else if(e.getArgument() instanceof ItemViewModel){
			ItemViewModel ivm = (ItemViewModel)e.getArgument();
			if(ivm.isClickable()){
				itemClick(e);
			}
		}
	}
	
	/**
	 * Keyboard selection of a character, allowed only in the lounge or a matching room and not
	 * while something is being dragged. An auto-look target wins over the model under the mouse.
	 */
	public void modelSelect(){
		if(!enableEnterSelect)
			return;
		
		if(con==null || con.getStage()==null)
			return;
		if(!con.getStage().isLoungeMode() && !con.getStage().isMachingRoomMode())
			return;
		
		if(getKWTManager().getDraggingComponent()!=null)
			return;
		
		PlayerController ctr = (PlayerController)con.getController();
		PlayerViewModel pvm = null;
		if(ctr.autolooking && ctr.autolookingmodel instanceof PlayerViewModel)
			pvm = (PlayerViewModel)ctr.autolookingmodel;
		else if(ctr.mousemodel instanceof PlayerViewModel)
			pvm = (PlayerViewModel)ctr.mousemodel;
			
		if(pvm!=null && pvm.isClickable() && con.getStageCanvas()!=null){
			// The model is projected to the screen so the player menu opens at the character, as
			// if it had been clicked there.
			Vector3D pos3d = con.getStageCanvas().project(pvm, new Vector3D());
			charaClick(pvm, new Vector2D(pos3d.x,pos3d.y), true);
		}
	}
	
	public boolean enableEnterSelect(){
		return enableEnterSelect;
	}
	
	public void enableEnterSelect(boolean b){
		enableEnterSelect = b;
	}

	
	public void enableControll(boolean b){
		enableControll(b, b, b);
	}
	/**
	 * The enter flag always applies. Mouse and control flags apply only when the controller is a
	 * PlayerController.
	 */
	public void enableControll(boolean enter, boolean mouse, boolean control){
		enableEnterSelect(enter);
		if(con!=null && con.getController() instanceof PlayerController){
			PlayerController controller = (PlayerController)con.getController();
			controller.setMouseEnabled(mouse);
			controller.setEnabled(control);
		}
	}
	
	public void charaClick(final PlayerViewModel p, final Vector2D v, boolean byKey){
		GetAmped2 ga = GetAmped2.getAmped2();
		boolean islanplay = ga==null ? false : ga.isLanPlay();
		
		// An NPC id of 0 or more starts a talk, except in LAN play, where NPCs fall through to the
		// player menu.
		if(!islanplay && p.getNPCID()>=0)
			talkNPC(p);
		else if(toppanel!=null){
			
			UserInfo ui = null;
			if(ga!=null)
				ui = ga.getUserInfoByEntryID(p.getEntryID());
			UserInfo _ui = getUserInfo(p.getEntryID());
	
			if(ui==null)
				ui = _ui;
			else if(_ui!=null){
				// The cached info is cloned and given the stage copy's appearance fields, so the
				// menu shows the current outfit without changing the cached object.
				ui = (UserInfo)ui.clone();
				ui.style = _ui.style;
				ui.head = _ui.head;
				ui.face = _ui.face;
				ui.body = _ui.body;
				ui.deco = _ui.deco;
				ui.accs = _ui.accs;
				ui.weapon = _ui.weapon;
				ui.skin = _ui.skin;
			}
			
			if(ui!=null){
				// Controls are disabled around showPlayerMenu and turned back on after it returns.
				enableControll(false);
				toppanel.showPlayerMenu(v.x, v.y, ui, -1, byKey);
				enableControll(true);
			}
		}
	}
	
    protected final void talkNPC(int npcid){
    	// Default talk sound 1034 and script method "main".
    	talkNPC(npcid, 1034, "main");
    }
    protected final void talkNPC(int npcid, int sound, String method){
    	if(npcid<0)
    		return;
    	// The NPC array ends at the first null. Only the first model with that NPC id talks.
    	AmpedModel[] am = con.getStage().getNPCModels();
    	for(int l=0; l<am.length && am[l]!=null; l++){
    		if(am[l] instanceof PlayerViewModel && ((PlayerViewModel)am[l]).getNPCID()==npcid){
    			talkNPC((PlayerViewModel)am[l], sound, method);
    			break;
    		}
    	}
    }
    protected final void talkNPC(PlayerViewModel p){
    	talkNPC(p, 1034);
    }
    protected final void talkNPC(PlayerViewModel p, int sound){
    	talkNPC(p, sound, "main");
    }
    /**
     * Skips negative NPC ids, a lounge NPC talk already in progress, and NPCs without talk data.
     * Any open menu closes first, and a negative sound plays nothing.
     */
    protected void talkNPC(final PlayerViewModel p, int sound, String method){
    	if(p==null || p.getNPCID()<0)
    		return;
    	
    	if(this instanceof LoungeStagePanel && ((LoungeStagePanel)this).isNpcTalking())
    		return;
    	
    	NPCInfo ni = GameSetting.getSetting().getNPCInfo(p.getNPCID());
    	if(ni==null || !ni.hasTalk())
    		return;
    	
    	selectMenu(-1);
    			
    	final TalkPanel tp;
    	tp = new TalkPanel(con);
    	tp.setMethod(method);
    	// The talk panel is added under the paint lock. The talking hook runs before startTalk.
    	synchronized(KWTManager.PAINT_LOCK){
    		add(tp);
    	}

    	if(sound>=0)
    		playSound(sound);
    	talking(ni, p, tp);
    	tp.startTalk(p);
    }
    protected void talking(NPCInfo ni, PlayerViewModel pm, TalkPanel panel){
    	
    }

	public void itemClick(ActionEvent e){
		final ItemViewModel p = (ItemViewModel)e.getArgument();
		Object o = p.getParam("clickevent");
		// A click event that is not a string means furniture, which is handled only in a my-room
		// panel and only for layouts the panel knows.
		if(!(o instanceof String)){
			final int cn;
			boolean showsynth = false, showvideo = false;
			
			synchronized(KWTManager.PAINT_LOCK){
				if(!(this instanceof MyRoomStagePanel))
					return;
				
				final MyRoomStagePanel sp  = ((MyRoomStagePanel)this);
				int lid = sp.getLayoutIndex(p.getMyRoomLayout());
				if(lid<0)
					return;

				final MyRoomFurniture f = GameSetting.getSetting().getFurniture(p.getMyRoomLayout().fid);
				if(f!=null){
					switch(f.func){
					case 1 :
					case 2 :
					case 3 :
					case 4 :
					case 5 :
					case 6 :
						// Functions 1 to 6: the room owner edits the image in a dialog started on
						// a new thread. A visitor gets a view popup posted to the event queue.
						if(sp.data.owneruid==con.getUserData().info.useridhash){
							new Thread(){ public void run(){
								MyRoomImageEditor editor = new MyRoomImageEditor(sp, p, f);
								AmpedDialog.showAmpedDialog(editor, getKWTManager());
							}}.start();
						}
						else{
							KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
								public void timerInvoked(TimerEvent e) {
									ImageViewPopup iv = ImageViewPopup.viewFurniture(sp.data, p, f);
									if(iv!=null)
										iv.show2(getKWTManager());
								}
							});
						}
						break;

					case 50 : 
						showvideo = true;
						break;
					case 51 :
						if(sp.data.owneruid==con.getUserData().info.useridhash){
							showsynth = true;
						}
						else{
							// A visitor clicking function 51 hears the room's stored music, read
							// from UCC slot 3 of the room data.
							MyRoomData mrd = (MyRoomData) stage.getStageDataSource();
							byte[] b = (byte[]) mrd.getUCC(3);
							BGMManager.playBGM(b);
						}
						break;
						
					case 52 :
						KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
							public void timerInvoked(TimerEvent e) {
								if(sp.data.owneruid==con.getUserData().info.useridhash){
									MannequinPopup mp = new MannequinPopup(con.getUserData(), con, sp.data, p);
									mp.show2(getKWTManager());
								}
								else{
									MannequinViewPopup mp = new MannequinViewPopup(p);
									mp.show2(getKWTManager());
								}
							}
						});
						break;
					case 100 :
						KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
							public void timerInvoked(TimerEvent e) {
								ImageViewPopup iv = ImageViewPopup.viewFurniture(sp.data, p, f);
								if(iv!=null)
									iv.show2(getKWTManager());
							}
						});
						break;
					case 101 :
						KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
							public void timerInvoked(TimerEvent e) {
								ModelViewPopup mv = ModelViewPopup.viewFurniture(f);
								if(mv!=null)
									mv.show2(getKWTManager());
							}
						});
						break;
					}
				}
				
				// Event 54 with the layout index is sent for every furniture click that reaches
				// here, including unknown functions and furniture not found.
				cn = con.getPlayer().getID();
				BasicAmpedEvent ae = BasicAmpedEvent.create(cn, 54, new int[]{lid, 0});
				con.getPlayer().sendEvent(ae);
			}
			// These run after the synchronized block, so the paint lock is not held while the
			// synth or video screens run.
			if(showsynth)
				showSynth();
			if(showvideo)
				showVideo();
		}
		else{
			String s = (String)o;
			if(s.startsWith("gacha")){
				setMachineidList();
				// "gacha<type>" with the item option as the gacha id. Example: "gacha3" with
				// option "7" gives type 3, id 7 and key "gacha3_7". A number that does not parse
				// throws NumberFormatException.
				int type = Integer.parseInt(s.substring("gacha".length()));
				int gachaId = Integer.parseInt((String)p.option);
				int machineid = getMachineid("gacha"+type+"_"+gachaId);
				showGachaDialog(type, gachaId, machineid);
			}
			else if(s.startsWith("questevent")){
				showQuestRankingDialog(Integer.parseInt(s.substring("questevent".length())));
			}
		}
	}
	
	/**
	 * Runs once per panel. The machine id is the position in string-sorted order, so "gacha10_4"
	 * sorts before "gacha2_1" and gets id 0.
	 */
	private void setMachineidList(){
		if(gachaMachineNameList!=null)
			return;
		
		ArrayList _machineidList = new ArrayList();
		for(int i=0; i<stage.getStageData().objs.size(); i++){
			AmpedStageData.Entry e = (AmpedStageData.Entry)stage.getStageData().objs.get(i);
			if(e.name.startsWith("gacha"))
				_machineidList.add(e.name);
		}
			
		gachaMachineNameList = new String[_machineidList.size()];
		for(int i=0; i<gachaMachineNameList.length; i++){
			gachaMachineNameList[i] = (String)_machineidList.get(i);
		}
		Arrays.sort(gachaMachineNameList);
	}
	/**
	 * Returns 0 both for unknown keys and for a missing list, the same as the first sorted
	 * machine.
	 */
	private int getMachineid(String key){
		if(gachaMachineNameList==null)
			return 0;
		
		for(int i=0; i<gachaMachineNameList.length; i++){
			if(gachaMachineNameList[i].equals(key))
				return i;
		}
		return 0;
	}

	private boolean showgacha;
    Sound combosnd;
	/**
	 * showgacha blocks a second dialog until gd.show returns. Tracking event 169 is sent with the
	 * machine label before the dialog and with null after it.
	 */
	public void showGachaDialog(final int type, final int id, int machineid){
		if(showgacha)
			return;
		showgacha = true;
		selectMenu(-1);

		if(GameSetting.getSetting().ganlclienttracking)
			con.sendToServer(BasicAmpedEvent.create(-1, 169, "gacha["+type+"]"));
		
		if(GameSetting.getSetting().isLanguage("kr"))
			RMChargeDialog.getRM();
		
		GachaData gachadata = GachaData.get(type);
		
		GachaDialogBase gd;
		// Prize type 1 uses the dynamic dialog. Other types use the normal dialog for up to 20
		// items and the mega dialog above that.
		if(gachadata.prizetype == 1){
			gd = new DynamicGachaDialog(gachadata, type, id, machineid);
		}
		else{
			if(gachadata.getItemLength()<=20)
				gd = new GachaDialog(gachadata, type, id, machineid);
			else
				gd = new MegaGachaDialog(gachadata, type, id, machineid);
		}
		gd.setStageConnector(con);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		gd.p.setPosition(v.x*0.5f, v.y*0.5f);
		gd.updateMatrix();
		gd.show(getKWTManager());
		showgacha = false;
		
		if(GameSetting.getSetting().ganlclienttracking)
			con.sendToServer(BasicAmpedEvent.create(-1, 169, null));
	}

	public boolean showGacha(){ return showgacha; }

	private int gachamachineselect;
	private ArrayList gachamachineinfo;
	public void initGachaInfo(){
		gachamachineselect = 0;
		gachamachineinfo = null;
	}
	/**
	 * Cycles through the machines, wrapping at both ends: with 3 machines, next from 2 goes to 0
	 * and previous from 0 goes to 2. Returns {type, id, machineid}.
	 */
	public int[] getGachaInfo(boolean next, int gid, int gno){
		loadGachaInfo(gid, gno);
		showgacha = false;
		
		if(next){
			gachamachineselect++;
			if(gachamachineselect>=gachamachineinfo.size())
				gachamachineselect = 0;
		}
		else{
			gachamachineselect--;
			if(gachamachineselect<0)
				gachamachineselect = gachamachineinfo.size()-1;
		}

		int[] i = (int[])gachamachineinfo.get(gachamachineselect);
		return i;
	}
	/**
	 * Runs once until initGachaInfo clears the list. It collects every gacha item model whose
	 * gacha is alive, keyed by its x position.
	 */
	private void loadGachaInfo(int gid, int gno){
		if(gachamachineinfo!=null || stage==null)
			return;
		
		setMachineidList();
		
		ArrayList xpos = new ArrayList();
		ArrayList list = new ArrayList();
		for(int i=0; i<stage.getModelNum(); i++){
			AmpedModel a = stage.modelAt(i);
			if(a instanceof ItemModel){
				Object o = ((ItemModel)a).getParam("clickevent");
				if(o instanceof String){
					String s = (String)o;
					if(s.startsWith("gacha")){
						int type = Integer.parseInt(s.substring("gacha".length()));
						int id = Integer.parseInt((String)((ItemModel)a).option);
						int machineid = getMachineid("gacha"+type+"_"+id);
						if(isAliveGacha(type)){
							list.add(new Object[]{type, id, machineid, a.pos.x});
							if(xpos.indexOf(a.pos.x)==-1)
								xpos.add(a.pos.x);
						}
					}
				}
			}
		}
		
		// order machines by their x position on the stage
		Collections.sort(xpos);
		gachamachineinfo = new ArrayList();
		// Machines sharing an x keep model order. The entry matching gid and gno becomes the
		// starting selection.
		for(int i=0; i<xpos.size(); i++){
			for(int k=0; k<list.size(); k++){
				Object[] o = (Object[])list.get(k);
				float x = ((Float)o[3]).floatValue();
				if(x==((Float)xpos.get(i)).floatValue()){
					gachamachineinfo.add(
						new int[]{((Integer)o[0]).intValue(),((Integer)o[1]).intValue(),((Integer)o[2]).intValue()});
					if(gid==((Integer)o[0]).intValue() && gno==((Integer)o[1]).intValue()){
						gachamachineselect = gachamachineinfo.size()-1;
					}
				}
			}
		}
	}
	
	/**
	 * A gacha is alive only when its settings entry exists within range, it is placed in the
	 * lineup and its term is enabled.
	 */
	private boolean isAliveGacha(int type){
		FluidSetting fs = FluidSetting.getSetting();
		GameSetting gs = GameSetting.getSetting();
		if(fs.gacha!=null && fs.gacha.length>type
		&& gs.gachalineup.isGachaPlaced(type) && fs.gacha[type]!=null  
		&& fs.gacha[type].isEnableTerm())
			return true;
		return false;
	}

	
	public void showQuestRankingDialog(int type){
		selectMenu(-1);
		QuestRankingDialog d = new QuestRankingDialog(type);
		AmpedDialog.showAmpedDialog(d, getKWTManager());
	}
	/**
	 * Hides the stage and menus and waits for the "showSynth" script. SynthPanel.show runs before
	 * "hideSynth" plays and the view returns. Afterwards music comes from the synth panel's data
	 * when the room uses its own music, else from the stage BGM id.
	 */
	public void showSynth(){
		BGMManager.stopBGM();
		selectMenu(-1);
		setVisible(false);
		toppanel.performMethod("hideTop");
		Container menucnt = (Container)findNamedComponent("menu", this);
		if(menucnt!=null)
			menucnt.setVisible(false);
		performMethodAndWait("showSynth");
		
		MyRoomData mrd = (MyRoomData) stage.getStageDataSource();
		SynthPanel sp = new SynthPanel(con, mrd);
		sp.show(getKWTManager());
		
		performMethodAndWait("hideSynth");
		
		toppanel.performMethod("showTop");
		if(menucnt!=null)
			menucnt.setVisible(true);
		setVisible(true);
		if(mrd.setting.mybgm)
			BGMManager.playBGM(sp.tc.getData());
		else
			BGMManager.playBGM(stage.bgmid, true);
	}
	
	public void showVideo(){
		selectMenu(-1);
		VideoPlayDialog gd = new VideoPlayDialog();
		AmpedDialog.showAmpedDialog(gd, getKWTManager());
	}
	
	/**
	 * Korean returns false at once. Otherwise true as soon as any one of the talk-flag
	 * combinations below holds, checked in order.
	 */
	protected boolean isVisitNpc() {
		GameSetting set = GameSetting.getSetting();
		boolean iskr = set.isLanguage("kr");
		boolean iskr2 = set.isLanguage("kr-2");
		if(iskr)
			return false;
		
		UserTalkFlags flag = con.getUserData().talkflags;
		if(!flag.getFlag(50, 0) && !flag.getFlag(21) 
		 && flag.getFlag(11) && flag.getFlag(10))
			return true;
		 
		if(!iskr){
			if(!flag.getFlag(50, 1) && !flag.getFlag(20) 
			 && flag.getFlag(10))
				return true;
		}
		else{
			if(!flag.getFlag(50, 1) && !flag.getFlag(20) 
			 && flag.getFlag(21) && flag.getFlag(23)
			 && flag.getFlag(10))
				return true;
		}
		
		if(!flag.getFlag(50, 2) && !flag.getFlag(22) 
		 && flag.getFlag(20))
		 	return true;
		 	
		if(!flag.getFlag(50, 3) && !flag.getFlag(23) 
		 && flag.getFlag(10))
				return true;
				
		if(iskr){
			if(!flag.getFlag(50, 4) && !flag.getFlag(26) 
			 && flag.getFlag(22) && flag.getFlag(500) && !flag.getFlag(300))
					return true;
		}
		
		if(!flag.getFlag(50, 5) && getGuildAuth()!=0 && !flag.getFlag(420, 0))
			flag.getFlag(420, 1);
		
		if(iskr){
			if(!flag.getFlag(50, 6) && !flag.getFlag(27) 
			 && flag.getFlag(26) && !flag.getFlag(400))
					return true;
		}
		else{
			int rank = con.getUserData().info.getRank(true).idx;
			// The rank threshold is 1 when the every-rank-up event is on and 3 otherwise.
			int targetrank = GameSetting.getSetting().everyrankupeventenabled ? 1 : 3;
			if(!flag.getFlag(50, 7) && !flag.getFlag(25) 
			 && !flag.getFlag(200) && rank>=targetrank)
					return true;
			
			if(!iskr2){
				// Needs at least five of the kind-15 item with id 42 under new_medal, or id 1
				// otherwise.
				int num = getHasItemNum(15, set.new_medal ? 42 : 1);
				if(!flag.getFlag(50, 8) && !flag.getFlag(28) 
				 && !flag.getFlag(700) && num>=5)
					 return true;
			}
		}

		boolean b = flag.getFlag(iskr ? 27 : 23)
		 && getGuildAuth()==0 && !flag.getFlag(420, 0) && !flag.getFlag(420, 1);
		
		if(iskr)
			b = b && flag.getFlag(27) && flag.getFlag(50, 6);
		else{
			b = b && flag.getFlag(21) && flag.getFlag(23)
			 && flag.getFlag(22) && flag.getFlag(500)
			 && flag.getFlag(50, 0)
			&& flag.getFlag(50, 2)
			&& flag.getFlag(50, 3);
		}

		if(!flag.getFlag(50, 9) && b){
		 	return true;
		}
		return false;
	}
	
	/**
	 * A stackable item returns its count, any other owned item 1, and a missing item or missing
	 * data 0.
	 */
	protected int getHasItemNum(int kind, int id) {
		if(con.getUserData()!=null && con.getUserData().items!=null) {
			UserItems.Item item = con.getUserData().items.getItem(kind, id);
			return item==null ? 0 : (item.hasNumber() ? (int)item.num : 1);
		}
		return 0;
	}
	
	/**
	 * 0 when the client, guild data or this user's membership is missing.
	 */
	protected int getGuildAuth(){
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga==null)
			return 0;
		GuildData gd = ga.getGuildData();
		if(gd==null)
			return 0;
		GuildData.Member m = gd.getMember(con.getUserData().info.useridhash);
		return m==null ? 0 : m.auth;
	}

	void startCountdown(){
		Container c = (Container)findNamedComponent("timer", this);
		if(c==null)
			return;
		timercnt = c;
		timefig = (TextFigure)findNamedFigure("time", c);
		// Milliseconds are rounded up to whole seconds: 1001 gives 2, 1000 gives 1 and 0 gives 0.
		setCount((con.getStage().getCountDown()+999)/1000);
		animationTimer();
	}
	
	void animationTimer(){
		
		moveFrameTo(2.0f, 4.0f);
	}
	
	void updateCountdown(){
		int t = (con.getStage().getCountDown()+999)/1000;
		if(t<currenttime)
			setCount(t);
	}
	
	void setCount(int t){
		// Plays one frame step on a 60-frame dial. For t=75, 75%60 is 15, so frames 44 to 45 play.
		timercnt.play(60-t%60-1, 60-t%60, 20.0f, 1);
		
		// Shown as three digits after clamping to 999: 7 becomes "007" and 42 becomes "042".
		t = Math.min(t, 999);
		currenttime = t;
		StringBuffer sb = new StringBuffer(3).append(t);
		if(sb.length()==1)
			sb.insert(0, "00");
		else
		if(sb.length()==2)
			sb.insert(0, "0");
		timefig.setText(sb.toString());
	}
	
	void showCombo(BasicAmpedEvent e){
		int place = 0;
		AmpedModel am = con.getStage().getModel(e.srcid);
		if(!(am instanceof PlayerViewModel))
			return;
		
		PlayerViewModel p = (PlayerViewModel)am;
		// A dead player shows a combo only when the argument is 0 and the player has vanished.
		if(p.isDead() && e.argi!=0)
			return;
		if(p.isDead() && !p.isVanished())
			return;
		
		// The own player's side comes from the facing angle, with (0, π] as place 0. Another
		// player is at place 0 when to the right of the own player.
		if(con.getPlayer()==p)
			place = (p.dir>0 && p.dir<=3.1415927f ? 0 : 1);
		else
			place = (p.pos.x > con.getPlayer().pos.x ? 0 : 1);
		int i = findComboPlace(e.srcid, place);
		
		// Rows sit at y 96, 160 and 224 within each column.
		float y = 96+(i%3)*64;
		float x = (bnd.w-256)*((5-i)/3);
		Container c = (Container)combosrt.createContainer(combosrt.getLibrary());
		c.p.setPosition(x, y);
		c.updateMatrix();
		
		KGLCanvas kc = (KGLCanvas)findNamedComponent("face", c);
		if(kc!=null)
			kc.setKGL(getPlayerFacePreview(e.srcid));
		
		TextFigure f = (TextFigure)findNamedFigure("name", c);
		if(f!=null)
			f.setText(p.getName());
			
		add(c);
		comboc[i] = c;
		c.setScriptArgument(0, new Integer(e.argi));
		c.setScriptArgument(1, new Integer(0));
		c.setScriptArgument(2, new Integer(i/3));
		c.setScriptArgument(3, new Integer(e.srcid));
		
		c.performMethod("show");
		
		if(combosnd!=null){
			combosnd.stop();
			combosnd = null;
		}
		// Argument 0 plays sound 1106, and n plays 1099+n, so 3 gives 1102. Any combo sound still
		// playing is stopped first.
		int sndi = e.argi==0 ? 1106 : 1100+e.argi-1;
		Sound s = SoundManager.getSound(sndi);
		if(s!=null)
			s.play(false);
		combosnd = s;
	}
	/**
	 * A source that still has a combo on screen reuses its slot after the old one disappears.
	 * Otherwise the first free slot in the preferred column is taken, then any free slot, and when
	 * all six are busy a random one is evicted. A slot is free when it is empty or detached.
	 */
	int findComboPlace(int srcid, int place){
		for(int l=0; l<6; l++){
			Container c = comboc[l];
			if(c!=null && ((Integer)c.getScriptArgument(3)).intValue()==srcid && c.getEntry()!=null){
				c.disappear();
				return l;
			}
		}
		
		for(int l=place*3; l<place*3+3; l++){
			Container c = comboc[l];
			if(c==null || c.getEntry()==null)
				return l;
		}
		
		for(int l=0; l<6; l++){
			Container c = comboc[l];
			if(c==null || c.getEntry()==null)
				return l;
		}
		
		int i = (int)(Math.random()*6);
		comboc[i].disappear();
		return i;
	}
	
	int lastchattype = -1;
	/**
	 * The mark is sent only when the chat type changes. lastchattype starts at -1, so the first
	 * frame always sends.
	 */
	void updatePlayerChatMark(){
		int t = toppanel.getInputChatMessageType();
		if(t!=lastchattype){
			lastchattype = t;
			setPlayerChatMark(t);
		}
	}

	public void showBalloonChat(BasicAmpedEvent e){
		showBalloonChat(e, false);
	}
	/**
	 * Only player view models get balloons, and each keeps at most one, since a newer one replaces
	 * the older. Non-NPC speakers who have no user info or are blacklisted get none.
	 */
	public void showBalloonChat(BasicAmpedEvent e, boolean shopads){
		ChatMessage msg = (ChatMessage)e.args[0];
		Object  getmodel = con.getStage().getModel(e.srcid);
		if(!(getmodel instanceof PlayerViewModel))
			return;
		PlayerViewModel m = (PlayerViewModel)getmodel;
		
		if(shopads && m == null && toppanel != null && toppanel.shopAds != null) {
		}

		BalloonChatContext oldc = getPlayerBalloon(m);
		if(oldc!=null)
			removeBalloonChat(oldc);
		
		if(!m.isNPC()){
			PlayerModel mm = stage.getPlayerForEntryID(msg.speaker);
			if(mm!=null){
				UserInfo ui = mm.getUserInfo();
				if(ui==null)
					return;
				if(con.getUserData().relations.isBlackList(ui.useridhash))
					return;
			}
		}
	
		BalloonChat c = new BalloonChat("balloon1");
		c.setMessage(m.getName(), msg.msg, msg.type);
		BalloonChatContext bcc = new BalloonChatContext(m, c, shopads);
		// Shop-ad balloons sit 80 right and 35 down from the shop ad panel. The others are
		// projected 1.5 units above the model and kept on screen.
		if(shopads) {
			if(toppanel != null && toppanel.shopAds != null)
				c.p.setPosition((int)((CharaPreviewPanel)toppanel.shopAds).p.x + 80, (int)((CharaPreviewPanel)toppanel.shopAds).p.y + 35);
		} else {
			Vector3D p = project(new Vector3D(m.pos).add(0,1.5f,0));
			c.p.setPosition((int)p.x, (int)p.y);
			adjustLocation(bcc);
		}
		con.getStageCanvas().add(c);
		c.performMethod("show");
		chats.add(bcc);
	}
	
	/**
	 * The index steps back after a removal so that the next entry is not skipped.
	 */
	void updateBalloonChats(){
		for(int l=0; l<chats.size(); l++){
			if(!((BalloonChatContext)chats.get(l)).update()){
				chats.remove(l);
				l--;
			}
		}
	}
	
	BalloonChatContext getPlayerBalloon(PlayerModel m){
		for(int l=0; l<chats.size(); l++){
			BalloonChatContext c = (BalloonChatContext)chats.get(l);
			if(c.m==m)
				return c;
		}
		return null;
	}
	void removeBalloonChat(BalloonChatContext bcc){
		bcc.c.disappear();
		chats.remove(bcc);
	}
		
	/**
	 * Keeps the balloon within the canvas. Horizontally, half its width is the margin: on an
	 * 800-wide canvas a 200-wide balloon is clamped to x 100 to 700. Vertically it stays between
	 * its scaled height and the canvas bottom.
	 */
	void adjustLocation(BalloonChatContext bcc){
		BalloonChat c = (BalloonChat)bcc.c;
		StageCanvas sc = (StageCanvas)con.getStageCanvas();
		float x = c.p.x;
		float y = c.p.y;
		
		float w = c.bnd.w*0.5f;
		x = KMath.clamp(x, w, sc.bnd.w-w);
		y = KMath.clamp(y, (c.bnd.h-c.bnd.y)*c.p.sy, sc.bnd.h);
		
		c.adjustPosition(x, y);
	}
	
	/**
	 * Scratch vectors reused across calls. project always returns prjv, so its result is
	 * overwritten by the next call and must be read before then.
	 */
	private final Vector3D prjsrc = new Vector3D();
	private final Vector3D prjv = new Vector3D();
	Vector3D project(Vector3D v){
		Vector3D out = prjv;
		Camera c = con.getCamera();
		if(c==null)
			return out;
		Rect2D r = ((StageCanvas)con.getStageCanvas()).bnd;
		c.project(v, out);
		// Maps camera output from -1..1 to pixels with y flipped: on an 800x600 canvas, (0.5, 0.5)
		// becomes (600, 150). Without a camera, the previous result is returned unchanged.
		out.x = ( out.x+1 ) * r.w*0.5f;
		out.y = (-out.y+1 ) * r.h*0.5f;
		return out;
	}
	
	class BalloonChatContext{
		PlayerViewModel m;
		BalloonChat c;
		KGLScriptModel kgl;
		JointModelBase.Joint facej;
		Vector3D pos = new Vector3D();
		boolean shopads;
		
		/**
		 * Riding players use the vehicle view model. The offset is the head joint's origin moved
		 * by the joint and model matrices and raised 0.65; in LAN play without a head, the first
		 * named part found is used. Without any joint the offset stays zero.
		 */
		BalloonChatContext(PlayerViewModel _m, BalloonChat _c, boolean ads){
			m = _m;
			c = _c;
			shopads = ads;
			if(m.ridingVehicle())
				kgl = m.getPlayerViewKGL();
			else
				kgl = m.getScriptModel();
			facej = kgl.findJoint("head");
			if(facej==null && GameSetting.getSetting().lanplayenabled && GetAmped2.getAmped2().isLanPlay()){
				for(int i=0; i<StageConstants.partsname.length; i++){
					facej = kgl.findJoint(StageConstants.partsname[i]);
					if(facej!=null)
						break;
				}
			}
			if(facej!=null){
				pos = new Vector3D(0,0,0).transform(facej.matrix).transform0(kgl.mat).add(0,0.65f,0);
			}
		}
		
		/**
		 * Shop-ad balloons never move or expire here. Other balloons end once detached, and beyond
		 * eye distance -13 they shrink: -14 gives scale 0.8, and -17 or beyond gives 0.5.
		 */
		boolean update(){
			if(shopads) {
				return true;
			}
			if(c.getEntry()==null)
				return false;
			
			Vector3D p = project(prjsrc.set(pos).add(m.pos));
			((BalloonChat)c).p.setPosition((int)p.x, (int)p.y);
			
			float d = con.getCamera().getEyeDistance(m.pos);
			if(d < -13f){
				c.setScale(KMath.clamp(1f-(-d - 12f)*0.1f, 0.5f, 1));
			}
			
			adjustLocation(this);
			return true;
		}
	}
	


	public void selectMenu(int menuid){ _selectMenu(menuid); }
	public void selectMenu(int menuid, boolean ctab){ _selectMenu(menuid, ctab); }
	private void _selectMenu(int menuid){ _selectMenu(menuid, false); }
	/**
	 * -1 with nothing open does nothing. The same id or -1 closes the menu and restores help,
	 * radio and fever. Any other id swaps in a new panel; the mark, help and menu visibility
	 * change only when opening from closed.
	 */
	private void _selectMenu(int menuid, boolean ctab){
		if(menuid==-1 && currentmenuid==-1)
			return;
		if(menuid==currentmenuid || menuid==-1){
			stagemenu.hide();
			menuSelected(false);
			showHelp(true);
			currentmenuid = -1;
			if(toppanel!=null){
				toppanel.showRadio(true);
				toppanel.showFever(true);
			}
		}
		else{
			stagemenu.setContent(getMenuPanel(menuid));
			updateStageMenuTab(currentmenuid, menuid);
			
			// When ctab is set, the tab index is set to the menu id itself.
			if(ctab)
				stagemenu.setSelectedIndex(menuid);
			
			if(currentmenuid==-1){
				menuSelected(true);
				currentmenuid = menuid;
				showHelp(false);
				stagemenu.show();
				if(toppanel!=null){
					toppanel.showRadio(false);
					toppanel.showFever(false);
				}
			}
			currentmenuid = menuid;
		}
	}
	
	protected void menuSelected(boolean b){
		setPlayerMark(b ? 1 : 0);
	}
	
	public void setPlayerMark(int mark){
		// 6 and 12 are the automatch marks
		if(mark != 6 && mark != 12){
			setPlayerMark(mark, false);
		}else{
			setPlayerMark(mark, true);
		}
	}
	/**
	 * Sends event 77 with the mark. While the own player is in auto-match, only the auto-match
	 * marks 6 and 12 get through.
	 */
	public void setPlayerMark(int mark, boolean automatch){
		if(con!=null && con.getPlayer()!=null){
			PlayerModel pm = con.getPlayer();
			if(pm.isPlayAutomatch() && !automatch)
				return;
	
			synchronized(KWTManager.PAINT_LOCK){
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 77, mark));
			}
		}
	}
	/**
	 * Sends event 80 with the chat type plus one, so type 0 is sent as 1.
	 */
	protected void setPlayerChatMark(int chatmark){
		if(con!=null && con.getPlayer()!=null){
			PlayerModel pm = con.getPlayer();
			synchronized(KWTManager.PAINT_LOCK){
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 80, chatmark+1));
			}
		}
	}
	
	/**
	 * Ids of 10 or more clear the tabs. LAN play shows only the chat tab. Entering the player
	 * menus from closed or from a non-player menu loads the full tab list; moving between player
	 * menus keeps it.
	 */
	void updateStageMenuTab(int oldm, int m){
		if(m>=MENU_GAMETOURNAMENT){
			stagemenu.setTabs("");
		}
		else if (GetAmped2.getAmped2().isLanPlay()){
			stagemenu.setTabs("$menu.playertab.chat");
		}
		else if((oldm<0 || oldm>=MENU_GAMETOURNAMENT) && m>=0 && m<MENU_GAMETOURNAMENT){
			if(GameSetting.getSetting().questmenutabenabled)
				stagemenu.setTabs("$menu.playertab.equip,$menu.playertab.game,$menu.playertab.quest,$menu.playertab.guardian,$menu.playertab.chat,$menu.playertab.item");
			else
				stagemenu.setTabs("$menu.playertab.equip,$menu.playertab.game,$menu.playertab.guardian,$menu.playertab.chat,$menu.playertab.item");
		}
	}
	
	boolean isStadiumRoomList(int m){
		if(m!=MENU_GAMETOURNAMENT && m!=MENU_GAMETOURNAMENT_ROOMLIST)
			return false;
		return true;
	}
	
	/**
	 * Builds a new panel on every call and returns null for unknown ids. Opening records (when
	 * quests have no tab) or quests (when they do) marks all quests checked and turns the quest
	 * reminder off.
	 */
	Container getMenuPanel(int m){
		GetAmped2 ga = GetAmped2.getAmped2();
		GameSetting set = GameSetting.getSetting();
		
		switch(m){
		case MENU_PLAYEREQUIP:{
			PlayerEquipPanel pep = new PlayerEquipPanel();
			pep.setStageConnector(con);
			pep.setUserData(con.getUserData());
			return pep;
		}
		
		case MENU_PLAYERRECORD:{
			PlayerRecordPanel prp = new PlayerRecordPanel();
			prp.setStageConnector(con);
			prp.setUserData(con.getUserData());
			if(set.questpopupenabled && !set.questmenutabenabled){
				checkAllQuest();
				if(ga!=null){
					ga.closeQuest();
					ga.hasquestdisabled = true;
				}
			}
			return prp;
		}
		
		case MENU_PLAYERLEAGUE:{
			GuardianInfoPanel gip = new GuardianInfoPanel();
			gip.setStageConnector(con);
			gip.setUserData(con.getUserData());
			return gip;
		}
		
		case MENU_PLAYERQUEST:{
			PlayerQuestPanel pqp = new PlayerQuestPanel();
			pqp.setStageConnector(con);
			pqp.setUserData(con.getUserData());
			if(set.questpopupenabled && set.questmenutabenabled){
				checkAllQuest();
				if(ga!=null){
					ga.closeQuest();
					ga.hasquestdisabled = true;
				}
			}
			return pqp;
		}
		
		case MENU_PLAYERITEM:{
			if(GameSetting.getSetting().isLanguage("kr")){
				RMChargeDialog.getRM();
			}
			PlayerItemPanel pip = new PlayerItemPanel();
			pip.setStageConnector(con);
			pip.setUserData(con.getUserData());
			return pip;
		}
		
		case MENU_PLAYERCHAT:{
			PlayerChatPanel pcp = new PlayerChatPanel();
			pcp.setStageConnector(con);
			pcp.setUserData(con.getUserData());
			return pcp;
		}
		
		case MENU_GAMEGUARDIAN:
		case MENU_GAMEGUARDIAN_ROOMLIST:
		case MENU_GAMEGUARDIAN_NAVI:{
			GuardianListPanel glp = new GuardianListPanel(con, m);
			glp.setUserData(con.getUserData());
			return glp;
		}
		
		case MENU_GAMETOURNAMENT:
		case MENU_GAMETOURNAMENT_ROOMLIST:
		case MENU_GAMETOURNAMENT_NAVI:{
			TournamentListPanel tlp = new TournamentListPanel(con, m);
			tlp.setStageConnector(con);
			tlp.setUserData(con.getUserData());
			return tlp;
		}
		
		case MENU_TOURNAMENTPLAYBACK:{
			TournamentPlaybackPanel tpp = new TournamentPlaybackPanel();
			tpp.setStageConnector(con);
			tpp.setUserData(con.getUserData());
			return tpp;
		}
		
		case MENU_GUILDINFO:{
			GuildInfoPanel guip = new GuildInfoPanel();
			guip.setStageConnector(con);
			guip.setUserData(con.getUserData());
			return guip;
		}
		
		case MENU_GUILDLAYOUT:{
			GuildRoomLayoutPanel gulp = new GuildRoomLayoutPanel();
			gulp.setStageConnector(con);
			gulp.setUserData(con.getUserData());
			return gulp;
		}	
		case MENU_GUILDBBS:{
			BBSPanel gbbsp = new BBSPanel(1);
			gbbsp.start();
			return gbbsp;
		}	
		case MENU_CHANNELBBS:{
			BBSPanel bbsp = new BBSPanel(0);
			bbsp.start();
			return bbsp;
		}
		case MENU_SKINBBS:{
			SkinBBSPanel bbss = new SkinBBSPanel(con.getUserData());
			bbss.start();
			return bbss;
		}
		}
		return null;
	}
	/**
	 * Player menus pass the tab index straight to _selectMenu. In the tournament menus only tab 0
	 * acts, and since currentmenuid already holds that id, the call goes through the close branch.
	 */
	public void stageMenuTabSelected(int i){
		switch(currentmenuid){
		case MENU_PLAYEREQUIP:
		case MENU_PLAYERRECORD:
		case MENU_PLAYERLEAGUE:
		case MENU_PLAYERQUEST:
		case MENU_PLAYERITEM:
		case MENU_PLAYERCHAT:
			_selectMenu(i);
			break;
			
		case MENU_GAMETOURNAMENT:
			if(i==0)
				_selectMenu(MENU_GAMETOURNAMENT);
			break;
			
		case MENU_GAMETOURNAMENT_ROOMLIST:
			if(i==0)
				_selectMenu(MENU_GAMETOURNAMENT_ROOMLIST);
			break;
		}
	}
	
	public boolean showForceExit(){ return showForceExit(0); }
	/**
	 * Mode 18 never offers exit. In modes 1 and 27, outside tournament training, a player who is
	 * not an observer gets only a notice and false when exit is disabled. Otherwise the popup is
	 * centered, and ok is read after show returns.
	 */
	public boolean showForceExit(int timer){
		if(con.getStage()==null || con.getStage().getStageMode()==18)
			return false;
		boolean noexitmode = con.getStage().getStageMode()==1 || con.getStage().getStageMode()==27;
		boolean observer = con instanceof StageConnector.Viewer || con instanceof StageConnector.Playback;
		GameSetting set = GameSetting.getSetting();
		
		if(noexitmode && !con.getStage().isTournamentTrainingMode() && !observer && set.gatroomexitdisable){
			AmpedPopupWindow.smallInfoPopup(set.getLocalText("$forceexit.fail.exit"), con.getContainer(), 1);
			return false;
		}
		ForceExitPopup p = new ForceExitPopup(timer, observer);
		Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
		p.setMotion(v, v);
		p.show(getKWTManager());
		return p.ok;
	}

	/**
	 * The yes button stays disabled until the given milliseconds pass. ok is set only when the
	 * follow-up confirm returns "yes", and the popup ends whichever answer is given.
	 */
	static class ForceExitPopup extends AmpedPopupWindow{
		boolean ok;
		Container yes;
		long timer;
		
		ForceExitPopup(int t, boolean observer){
			super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/forceexitpopup2.kwt"));
			
			yes = (Container)findNamedComponent("yes", this);
			yes.addActionListener(this);
			yes.setEnabled(false);
			
			timer = System.currentTimeMillis()+t;
			
			if(observer)
				((RichTextFigure)findNamedFigure("text", this)).setVisible(false);
		}
		public void updateFrame(){
			if(System.currentTimeMillis()>timer)
				yes.setEnabled(true);
			super.updateFrame();
		}
		public void actionPerformed(ActionEvent e){
			if(e.getSource()==yes){
				e.consume();
				if("yes".equals(AmpedPopupWindow.smallConfiemPopup(GameSetting.getSetting().getLocalText("$forceexit.confirm.exit2"), yes, 1)))
					ok = true;
				end();
			}
		}
	}
	
	/**
	 * Sleeps for the delay, then polls every 500 ms, at most 21 times across 10 s, for the charge
	 * dialog to finish checking. If it never finishes, no check is made.
	 */
	class CheckExpiredItemThread extends Thread{
		static final int TIMEOUT = 10*1000;
		
		StagePanel panel;
		int delay;
		CheckExpiredItemThread(StagePanel _panel, int _delay){
			panel = _panel;
			delay = _delay;
		}
		public void run(){
			try{
				Thread.sleep(delay);
				for(int time=0; time<=TIMEOUT; time+=500){
					if(!RMChargeDialog.isChecking()){
						panel.checkExpiredItem();
						return;
					}
					Thread.sleep(500);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The schedule is static, so all panels share it. It starts at 0, which makes the first call
	 * true.
	 */
	static public boolean isCheckExpiredItem(){
		long time = ServerTime.getTime();
		if(checkExpiredItem_nexttime < time){
			return true;
		}
		return false;
	}
	
	static private long checkExpiredItem_nexttime;
	
	/**
	 * Expired equipment is checked on every call: a changed style is written to the server and
	 * broadcast as event 110. The expiry notices below run only when the shared schedule is due.
	 */
	private void checkExpiredItem(){
		final GetAmped2 ga = GetAmped2.getAmped2();
		if( ga==null 
		|| ga.getUserData()==null
		|| ga.getUserData().items==null)
			return;
		
		boolean checkExpiredItem = isCheckExpiredItem();
		
		if(checkExpiredItem)
			ga.updateServerTime();
		
		UserData ud = ga.getUserData();
		ItemAdditionalData iaData = ud.items.getItemAdditionalData();
		if(iaData!=null && iaData.checkExpiredEquip(ud.info)){
			UserInfo ui = (UserInfo)ud.info.clone();
			ui.changeStyle(ui.style, ud.items);
			try{
				ga.updateUserData(ga.command("write_mydata", ui));
				
				if(con!=null)
					con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 110, ui));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		if(!checkExpiredItem){
			return;
		}
		
		UserItems.Item[] itemList;
		synchronized(ga.udlock) {
			itemList = ga.getUserData().items.getInformExpiredItemList();
		}
		
		// The next notice time comes from the item data's own interval, added to the current
		// server time.
		checkExpiredItem_nexttime = ServerTime.getTime() + ga.getUserData().items.getInformExpiredItem_nexttime();
		
		if(itemList!=null && itemList.length>0){
			try{
				// The server records the notice time before the per-item popups are shown. On
				// failure the popups are skipped and the error is printed.
				Object ret = ga.command("set_informexpireditemtime", null);
				int time = RaldelinUtil.argi(ret, 0);
				synchronized (ga.udlock) {
					ItemAdditionalData aiData = ga.getUserData().items.getItemAdditionalData();
					if(aiData!=null){
						aiData.setInformExpiredItemTime(time);
						ga.updateUserData(ga.getUserData().items);
					}
				}
				
				GameSetting set = GameSetting.getSetting();
				for(int i=0; i<itemList.length; i++){
					String msg = String.format(set.getLocalText("$useritem.info.expired"), itemList[i].getName());
					AmpedPopupWindow.smallInfoPopup(msg, this, 1);
				}
				return;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Ids 133 and 134 label sent and received statistics. The same message object has its text
	 * replaced for each line it is added with.
	 */
	private void outputAmpedEventLog(AmpedEvent e){
		AmpedEventLog log = (AmpedEventLog)((BasicAmpedEvent)e).args[0];
		if(toppanel==null || log==null)
			return;
		
		ChatMessage msg;
		if(e.id==133){
			msg = ChatMessage.info("Sent AmpedEventLog Statics");
		}
		else if(e.id==134){
			msg = ChatMessage.info("Received AmpedEventLog Statics");
		}
		else
			return;
		
		toppanel.chat.addChatMessage(msg);
		msg.msg = String.format("Average Packets %4.2f /sec,  Datasize %s", log.getAvePackets(), AmpedEventLog.formatBps(log.getAveBps()));
		toppanel.chat.addChatMessage(msg);
		msg.msg = String.format("Maximum Packets %4.2f /sec,  Datasize %s", log.getMaxPackets(), AmpedEventLog.formatBps(log.getMaxBps()));
		toppanel.chat.addChatMessage(msg);
		
		int[] idcnt = log.getEventIDCount();
		int[] idsize = log.getEventIDSize();
		NumberFormat nf = NumberFormat.getInstance();
		for(int i=0; i<256; i++){
			if(idcnt[i]>0){
				// Sizes are divided by Byte.SIZE (8), so they are counted in bits: 4096 shows as
				// 512 bytes. Only ids 0 to 255 with a nonzero count are listed.
				msg.msg = String.format("ID[%3d] : %6d  (%s byte)", i, idcnt[i], nf.format(idsize[i]/Byte.SIZE));
				toppanel.chat.addChatMessage(msg);
			}
		}
	}

}
