/*
 * Runs the matching-room screen: eight player slots bound to containers named p0 to p7 in a KWT
 * layout, a room-info panel, and menu buttons for ready, reject, team change, room settings,
 * character, options, room list and exit. Player models from the stage fill slots through
 * addPlayer and removePlayer, and server events arriving in processAmpedEvent go to
 * processMatchingEvent, which updates each slot's Player and the shared menus. User actions send
 * MatchingEvent packets through the StageConnector, mostly while holding KWTManager.PAINT_LOCK.
 * The fields master, myteam, teambattle and autoready are shared between the panel and its inner
 * Player slots.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.VoiceChatManager;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.DogfightMakeDialog;
import ga2.client.ui.EpisodeList;
import ga2.client.ui.SettingDialog;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.TopPanel;
import ga2.client.ui.TournamentMakeDialog;
import ga2.client.ui.VoiceChatIcon;
import ga2.client.ui.WorldMapScene;
import ga2.data.GuardianData;
import ga2.data.RankData;
import ga2.data.TournamentData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserTalkFlags;
import ga2.data.WorldMapData;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class MatchingRoomStagePanel extends StagePanel{
	/**
	 * Fixed set of eight slots built in the constructor; a slot counts as empty when its pvm is
	 * null.
	 */
	Player players[];

	KWTStruct srt;
	Container stagesel;
	Container ready;
	Container reject;
	Container exit;
	Container team1;
	Container team2;
	Container teamrnd;
	RoomInfoPanel roominfo;
	Container playermenu;
	Container settingmenu;
	Container roomlistmenu;

	/**
	 * Slot marked as room master by a matching event with subid 12; null until one arrives, and
	 * isRoomMaster compares its pvm with the local player.
	 */
	Player master;

	boolean teambattle;
	/**
	 * Last value given to setMyTeam: 1 or 2 for a team, 100 for random (subid 5);
	 * readyCancel(false) uses it to restore the team button.
	 */
	int myteam;
	
	/**
	 * Set when a menu opens while the local player is ready, so that closing the menu sends READY
	 * again; Player.processMatchingEvent reads it on REJECT to keep the ready button hidden
	 * meanwhile.
	 */
	volatile boolean autoready;

	MatchingRoomStagePanel(StageConnector con) {
		super(con);
	}

	/**
	 * Makes the one-time setup in updateFrame run only on the first frame.
	 */
	boolean first=true;
	/**
	 * Order matters here: the struct is set before any findNamedComponent lookup, slots are built
	 * before init() fills them, and the menus are found before setTeamBattle and isRoomMaster read
	 * them.
	 */
	public MatchingRoomStagePanel(StageConnector con,float cw,float ch){
		super(con);
		setRect(0,0,cw,ch);

		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_matchingroom2.kwt");
		setStruct(srt);
		placeStageCanvas(con.getStageCanvas());

		players=new Player[8];

		for(int i=0;i<8;i++){
			players[i]=new Player((Container)findNamedComponent("p"+i,this));
		}

		setScriptArgument(0,4);

		toppanel=(TopPanel)findNamedComponent("toppanel",this);
		toppanel.setFeverShowType(1);
		toppanel.setTopMenuType(1);	//マッチング
		toppanel.setGetAmped2(GetAmped2.getAmped2());
		toppanel.setStageConnector(con);
		toppanel.performMethod("showTop");
		toppanel.chat.setSelectAll();

		roominfo=new RoomInfoPanel((Container)findNamedComponent("roominfo",this));
		roominfo.setGameRoomInfo(con.getStage().roominfo);

		Container stageandmenu=(Container)findNamedComponent("stageandmenu",this);
		stagemenu=new StageMenuHandler(this,stageandmenu);

		settingmenu=findMenu("settingmenu","$topmenu.help.setting","[F8]","setting");
		stagesel=findMenu("stagesel","$topmenu.help.toursetting","[F4]","settingstadiumm");
		playermenu=findMenu("playermenu","$topmenu.help.chara","[F7]","chara");
		roomlistmenu=findMenu("gatmenu","$topmenu.help.tourlist","[F3]","stadiumm");
		exit=findMenu("exit","$topmenu.help.exitroom","[ESC]","move");
		ready=findMenu("ready","$topmenu.help.ready","[F6]","ready");
		reject=findMenu("reject","$topmenu.help.ready","[F6]","ready");
		teamrnd=findMenu("teamrnd","$topmenu.help.teamchange","","teamchange");
		team1=findMenu("team1","$topmenu.help.teamchange","","teamchange");
		team2=findMenu("team2","$topmenu.help.teamchange","","teamchange");
		reject.setVisible(false);

		if(GetAmped2.getAmped2().isLanPlay())roomlistmenu.setVisible(false);

		GameSetting set=GameSetting.getSetting();
		// For Korean or Chinese no always-help list is set; for other languages only entries 5 and
		// 6 of a ten-entry list are flagged.
		boolean allhelp=set.isLanguage("kr")||set.isLanguage("cn");
		if(!allhelp){
			boolean list[]=new boolean[10];
			list[5]=true;
			list[6]=true;
			setAlwaysHelpList(list);
		}

		init();

		Container timer=(Container)findNamedComponent("timer",this);
		if(timer!=null)timer.setVisible(false);

		setTeamBattle(con.getStage().isTeamBattle());

		// At this point master is still null, so only a GM or GM assistant without a seat sees the
		// room-setting button.
		if(stagesel!=null){
			stagesel.setVisible(isRoomMaster());
		}

		con.getStage().scene.setShadowParam(10,14,1);
		new CheckExpiredItemThread(this,1500).start();

		if(isViewer())showHelp(false);
	}
	public boolean isViewer(){
		return con instanceof StageConnector.Viewer;
	}

	/**
	 * On the first frame only, help is shown and the players container is pushed 28 units taller
	 * when help is on (or the language is Chinese), all under the paint lock; then a pending
	 * tournament room-move error is shown.
	 */
	public void updateFrame(){
		super.updateFrame();
		if(first){
			synchronized(KWTManager.PAINT_LOCK){
				showHelp();
				toppanel.setParentStruct(srt);
				boolean showhelp=ClientSetting.getSetting().disp.help||GameSetting.getSetting().isLanguage("cn");
				if(showhelp){
					Container playersCnt=(Container)findNamedComponent("players",this);
					playersCnt.skipFrameTo(1f);
					playersCnt.bnd.h+=28;
					playersCnt.updateMatrix();
				}
				startMenuEffect();
			}
			if(GetAmped2.getAmped2().isTourMoveroom || GetAmped2.getAmped2().isTeamtourMoveroom){
				Component tempparent = this;
				if (tempparent != null && this.getKWTManager() != null) {
					this.showTourErrMoveRoomproc(tempparent, ((GetAmped2) GetAmped2.getAmped2()).isTeamtourMoveroom);
				}
			}
	
			first=false;
		}
	}
	
	/**
	 * Shows the error popup on a new thread so updateFrame is not held up; the thread checks both
	 * flags again and clears them after the popup, so the message appears once. If the component
	 * has no KWT manager by then, the flags stay set.
	 */
	Thread showTourErrMoveRoomproc(final Component component, boolean isTeam) {
		final boolean isTeam2 = isTeam;
		Thread t = new Thread() {
	        public void run() {
	        if (!GetAmped2.getAmped2().isTourMoveroom && !GetAmped2.getAmped2().isTeamtourMoveroom)
	            return;
        
	        if (component.getKWTManager() != null) {
	        	String errMsg = GameSetting.getSetting().getLocalText(
	                    (isTeam2) ? "$tour.info.err.moveroom.team" : "$tour.info.err.moveroom");
	            AmpedPopupWindow.smallInfoPopup(errMsg, component, 1);
	            GetAmped2.getAmped2().isTourMoveroom = false;
	            GetAmped2.getAmped2().isTeamtourMoveroom = false;
	        }
	        }
	    };

	    t.start();
	    return t;
	}


	/**
	 * Only hides the team buttons; showing one again happens through setMyTeam, which
	 * readyCancel(false) calls when team battle is on.
	 */
	void setTeamBattle(boolean b){
		teambattle=b;
		if(team1==null)return;
		if(!teambattle){
			team1.setVisible(false);
			team2.setVisible(false);
			teamrnd.setVisible(false);
		}
	}

	/**
	 * Walks models from last to first and addPlayer takes the first free slot, so the last
	 * PlayerViewModel ends up in slot 0.
	 */
	void init(){
		for(int i=stage.getModelNum()-1;i>=0;i--){
			AmpedModel model=stage.modelAt(i);
			if(model instanceof PlayerViewModel)addPlayer((PlayerViewModel)model);
		}
	}

	/**
	 * Plays the panel animation forward on open and backward on close over 30 frames, then adjusts
	 * the ready state before the base class handles the menu.
	 */
	protected void menuSelected(boolean select){
		if(select)play(0,1,30,1);
		else play(1,0,30,1);

		readyCancel(select);

		super.menuSelected(select);
	}
	
	/**
	 * Opening a menu hides ready, reject and team buttons; if the local player is ready
	 * (matchingflags 2) it sends REJECT (subid 1) and sets autoready. Closing restores the team
	 * button and either resends READY (subid 0) and shows reject, or shows ready. Example: ready
	 * player opens options, REJECT goes out and autoready is true; on close READY goes out and
	 * autoready goes back to false.
	 */
	public void readyCancel(boolean menuOpen){
		if(menuOpen){
			stopMenuEffect();
			ready.setVisible(false);
			reject.setVisible(false);
			if(team1!=null){
				team1.setVisible(false);
				team2.setVisible(false);
				teamrnd.setVisible(false);
			}
			
			PlayerModel pm=con.getPlayer();

			synchronized(KWTManager.PAINT_LOCK){
				if(pm.matchingflags==2){
					con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),1));
					autoready=true;
				}else{
					autoready=false;
				}
			}

		}else{
			if(teambattle)setMyTeam(myteam);
			
			if(autoready){
				autoready=false;
				synchronized(KWTManager.PAINT_LOCK){
					con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),0));
					stopMenuEffect();
					ready.setVisible(false);
					reject.setVisible(true);
				}
			}else{
				startMenuEffect();
				ready.setVisible(true);
				reject.setVisible(false);
			}
		}
	}

	/**
	 * Group 11 models never get a slot. A model already seated is never added twice, and when all
	 * eight slots are taken the model is dropped.
	 */
	void addPlayer(PlayerViewModel pvm){
		if(pvm==null)return;
		if(pvm.getGroup()==11)return;
		int index=getPlayerIndex(pvm);

		if(pvm.getGroup()!=10&&pvm.getGroup()!=0){
			if(index>=0)return;	//同じ ID を持つプレイヤーが入っている
		}


		if(index<0){
			Player player=getPlayer(null);
			if(player!=null)player.setPlayer(pvm);
		}
	}

	/**
	 * Empty slots hold id 0, so an id of 0 matches the first empty slot.
	 */
	void removePlayer(int id){
		Player player=getPlayer(id);
		if(player!=null)player.setPlayer(null);
	}

	/**
	 * Compares by reference; a null argument matches the first empty slot.
	 */
	int getPlayerIndex(PlayerViewModel pvm){
		for(int i=0;i<players.length;i++){
			if(players[i].pvm==pvm)return i;
		}
		return -1;
	}


	void removePlayerIndex(int index){
		Player player=players[index];
		if(player!=null)player.setPlayer(null);
	}


	/**
	 * With null this returns the first free slot, which addPlayer relies on; returns null when all
	 * slots are full.
	 */
	Player getPlayer(PlayerViewModel pvm){
		for(int i=0;i<players.length;i++){
			if(players[i].pvm==pvm)return players[i];
		}
		return null;
	}

	Player getPlayer(int id){
		for(int i=0;i<players.length;i++){
			if(players[i].id==id)return players[i];
		}
		return null;
	}
	/**
	 * Counts occupied slots wherever they sit in the array.
	 */
	int getPlayerNum(){
		int num=0;
		for(int i=0;i<players.length;i++){
			if(players[i].pvm!=null)num++;
		}
		return num;
	}

	/**
	 * Team 1 shows the team1 button, 2 shows team2, any value above 2 (such as 100) shows teamrnd,
	 * and 0 hides all three. Callers need the team buttons present in the layout.
	 */
	public void setMyTeam(int team){
		myteam=team;
		team1.setVisible(team==1);
		team2.setVisible(team==2);
		teamrnd.setVisible(team>2);
	}

	/**
	 * A GM or GM assistant who holds no slot counts as master; otherwise the master slot must hold
	 * the local player's model. A null local player gives false.
	 */
	public boolean isRoomMaster(){
		PlayerModel pm=con.getPlayer();
		if(pm==null)return false;
		if(pm.getUserInfo().isGM()||pm.getUserInfo().isGMAssistant()){	//視聴者はＧＭでルーム待機中だけＧＭ権限保持
			int i=0;
			for(;i<players.length;i++){
				if(players[i].pvm==pm)break;
			}
			if(i==players.length)return true;
		}

		if(master==null||master.pvm!=pm)return false;

		return true;
	}

	/**
	 * Returns the MatchingEvent subid for the next team: the visible button shows the current
	 * team, and team1 asks for 4 (team 2), team2 for 5 (random), teamrnd for 3 (team 1). A full
	 * side of four is skipped: with Red at 4 a move to team 2 becomes random, with Blue at 4 a
	 * move to team 1 becomes team 2. Example: Blue=4, teamrnd clicked gives 3, then 4.
	 */
	private int changeTeam(Object src){
		int Blue=0,Red=0;
		for (int i = 0; i < players.length; i++){
			Player player = players[i];
			if (player == null) continue;
			PlayerViewModel pvm = player.pvm;
			if (pvm == null) continue;

			int group = pvm.getGroup();
			switch (group){
			case 1: Blue++;break;
			case 2: Red++;break;
			}
		}

		int t=(src==team1)?4:(src==team2)?5:3;
		if (t==4 && Red >= 4) t = 5;
		if (t==3 && Blue >= 4) t = 4;
		return t;
	}

	
	/**
	 * Clicking any ready or team button first hides its help, then each button source is
	 * dispatched to its own handler.
	 */
	public void actionPerformed(ActionEvent e){
		super.actionPerformed(e);

		Object src=e.getSource();
		if(src==ready||src==reject||src==team1||src==team2||src==teamrnd){
			showHelp(false,(Container)src);
		}
		if(src==ready){
			// When the farming check applies, ready is sent only if the confirmation popup returns
			// "ok".
			if(pharmingCheck()){
				if("ok".equals(AmpedPopupWindow.infoPopup("$matching.confirm.pharming",this,1)))ready();
			}else{
				ready();
			}
		}else if(src==reject){
			reject();
		}else if(src==team1||src==team2||src==teamrnd){
			int t=changeTeam(src);
			team(t);
		}else if(src==exit){
			playSound(1029);
			// Waits for the blink to finish before closing the stage menu and leaving.
			exit.performMethodAndWait("blink");
			stagemenu.closeCheck();
			exitMatchingRoom(e);
		}else if(src==playermenu){
			playermenu();
		}else if(src==stagesel){
			stagesel();
		}else if(src==settingmenu){
			settingmenu();
		}else if(src==roomlistmenu){
			roomlistmenu();
		}
	}
	/**
	 * Hovering over any menu button shows its help; mouseExited hides it again.
	 */
	public void mouseEntered(MouseEvent e){
		Object src=e.getSource();
		if(src==ready||src==reject||src==team1||src==team2||src==teamrnd||src==exit||src==playermenu||src==stagesel||src==settingmenu||src==roomlistmenu){
			showHelp(true,(Container)src);
		}
	}

	public void mouseExited(MouseEvent e){
		Object src=e.getSource();
		if(src==ready||src==reject||src==team1||src==team2||src==teamrnd||src==exit||src==playermenu||src==stagesel||src==settingmenu||src==roomlistmenu){
			showHelp(false,(Container)src);
		}
	}
	
	/**
	 * True only when room info exists, stage mode is 2, at most two slots are filled, the
	 * tournament's pharmingpenalty is not 1 and it is not a training mode.
	 */
	private boolean pharmingCheck(){
		if(con.getStage().roominfo==null||con.getStage().getStageMode()!=2)return false;
		TournamentData td=GameSetting.getSetting().getTournament(con.getStage().roominfo.gameid);
		
		if(getPlayerNum()<=2 && td.pharmingpenalty!=1&&td.trainingmode==false)return true;
		return false;
	}
	
	/**
	 * The send happens under the paint lock; the 100 ms pause comes after the lock is released.
	 */
	private void team(int teamNo){
		synchronized(KWTManager.PAINT_LOCK){
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),teamNo));
		}
		try{Thread.sleep(100);}catch(Exception e){}
	}

	/**
	 * Also offers the local model to addPlayer, which does nothing if it is already seated.
	 */
	private void ready(){
		synchronized(KWTManager.PAINT_LOCK){
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),0));
			addPlayer(con.getPlayer());
		}
		playSound(1004);
	}
	private void reject(){
		synchronized(KWTManager.PAINT_LOCK){
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),1));
		}
	}
	
	
	private void roomlistmenu(){
		playSound(1029);
		roomlistmenu.performMethod("blink");
		showRoomList();
	}

	/**
	 * With dogfight enabled the dogfight dialog is used instead. The tournamentDialog field blocks
	 * a second open until it is cleared at the end.
	 */
	private void stagesel(){
		if(GameSetting.getSetting().dogfightenabled){
			dogtourstagesel();
			return;
		}
		if(tournamentDialog != null) return;    // 既に開いている場合は二重に開かない
		
		playSound(1029);
		if(stagesel!=null)stagesel.performMethod("blink");

		// Short-circuit order means master is read only when the player is neither GM nor GM
		// assistant.
		boolean changeable = (con.getPlayer().getUserInfo().isGM() 
        || con.getPlayer().getUserInfo().isGMAssistant() 
        || master.pvm==con.getPlayer() 
        || GetAmped2.getAmped2()==null 
        || GetAmped2.getAmped2().demo);
		tournamentDialog=new TournamentMakeDialog(con,changeable,true);
		GameRoomInfo gri=con.getStage().roominfo;
		if(gri!=null)tournamentDialog.setRoomInfo(gri);
		selectMenu(-1);
		showHelp(false);
		int time=100;
		try{ Thread.sleep(time); }catch(Exception e){}
		// The readyCancel(true) and readyCancel(false) pair around the dialog un-readies a ready
		// player while it is open and readies them again afterwards.
		readyCancel(true);
		AmpedDialog.showAmpedDialog(tournamentDialog,getKWTManager());

		// A ROOMINFO update (subid 31) goes out only when there was no room info or one of flags,
		// subid, gameid, name, pwdhash or maxnum differs from the current room.
		if(tournamentDialog.result!=null){
			if(gri==null || tournamentDialog.result.flags!=gri.flags || 
			tournamentDialog.result.subid!=gri.subid || 
			tournamentDialog.result.gameid!=gri.gameid || 
			!tournamentDialog.result.name.equals(gri.name) || 
			tournamentDialog.result.pwdhash!=gri.pwdhash || 
			tournamentDialog.result.maxnum!=gri.maxnum){
				synchronized(KWTManager.PAINT_LOCK){
					con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),31,tournamentDialog.result));
				}
			}
		}
		readyCancel(false);

		try{ Thread.sleep(time); }catch(Exception e){}
		showHelp(true);
		tournamentDialog=null;
	}

	/**
	 * Each of these three fields is non-null only while its dialog is open; the open methods use
	 * that to refuse re-entry.
	 */
	private TournamentMakeDialog tournamentDialog;
	private DogfightMakeDialog dogfightDialog;
	private SettingDialog settingDialog;
	
	/**
	 * Same flow as stagesel, with DogfightMakeDialog and the same six-field change check before
	 * sending subid 31.
	 */
	private void dogtourstagesel(){
		if(dogfightDialog != null) return;    // 既に開いている場合は二重に開かない
		
		playSound(1029);
		if(stagesel!=null)stagesel.performMethod("blink");

		boolean changeable = (con.getPlayer().getUserInfo().isGM() 
        || con.getPlayer().getUserInfo().isGMAssistant() 
        || master.pvm==con.getPlayer() 
        || GetAmped2.getAmped2()==null 
        || GetAmped2.getAmped2().demo);
		dogfightDialog=new DogfightMakeDialog(con,changeable,true);
		GameRoomInfo gri=con.getStage().roominfo;
		if(gri!=null)dogfightDialog.setRoomInfo(gri);
		selectMenu(-1);
		showHelp(false);
		int time=100;
		try{ Thread.sleep(time); }catch(Exception e){}
		readyCancel(true);
		AmpedDialog.showAmpedDialog(dogfightDialog,getKWTManager());

		if(dogfightDialog.result!=null){
			if(gri==null || dogfightDialog.result.flags!=gri.flags || 
			dogfightDialog.result.subid!=gri.subid || 
			dogfightDialog.result.gameid!=gri.gameid || 
			!dogfightDialog.result.name.equals(gri.name) || 
			dogfightDialog.result.pwdhash!=gri.pwdhash || 
			dogfightDialog.result.maxnum!=gri.maxnum){
				synchronized(KWTManager.PAINT_LOCK){
					con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),31,dogfightDialog.result));
				}
			}
		}
		readyCancel(false);

		try{ Thread.sleep(time); }catch(Exception e){}
		showHelp(true);
		dogfightDialog=null;
	}	
	
	/**
	 * Opens menu 3 when LAN play is both enabled and active, otherwise menu 0.
	 */
	private void playermenu(){
		playSound(1029);
		playermenu.performMethod("blink");

		if(GameSetting.getSetting().lanplayenabled)selectMenu(GetAmped2.getAmped2().isLanPlay()?3:0);
		else selectMenu(0);
	}
	/**
	 * Pauses 500 ms after closing the stage menu, then brackets showSetting with readyCancel so a
	 * ready player is un-readied during the dialog.
	 */
	private void settingmenu(){
		if(settingDialog != null) return;    // 既に開いている場合は二重に開かない
		playSound(1029);
		settingmenu.performMethod("blink");
		selectMenu(-1);
		try{ Thread.sleep(500); }catch(Exception e){}
		readyCancel(true);
		
		showSetting();
		readyCancel(false);
		settingDialog=null;
	}

	/**
	 * Only the Korean language gets function-key handling here; other languages go straight to the
	 * base class. Event id 401 is a key press.
	 */
	protected boolean processKeyEvent(KeyEvent e){

		GameSetting set=GameSetting.getSetting();
		if(!set.isLanguage("kr"))return super.processKeyEvent(e);

		if(e.getID()==401){	//キー押下
			switch(e.getKeyCode()){
			case 114:	//F3 ルームリスト
				if(executable(roomlistmenu))roomlistmenu();
				break;
			case 115:	//F4 ルーム設定
				if(stagesel!=null && executable(stagesel))stagesel();
				break;
			case 116:	//F5 チーム変更

				if(team1!=null&&team2!=null&&teamrnd!=null){
					// Uses the currently visible team button as the source, so F5 behaves like
					// clicking it.
					Object src=(team1.isVisible())?team1:(team2.isVisible())?team2:teamrnd;
					int t=changeTeam(src);
					team(t);
				}
				break;
			case 117:	//F6 レディ
				// Each of ready and reject runs only if its own button is executable.
				if(executable(ready))ready();
				if(executable(reject))reject();
				break;
			case 118:	//F7 キャラクター
				if(executable(playermenu))playermenu();
				break;
			case 119:	//F8 オプション
				if(executable(settingmenu))settingmenu();
				break;
			case 112:	//F1 ヘルプ
				if(executable(toppanel))toppanel.showHelp();
				break;
			case 113:	//F2 メイルＢＯＸ
				if(executable(toppanel))toppanel.showMail();
				break;
			}
		}

		return super.processKeyEvent(e);
	}

	/**
	 * Three exit paths: LAN play runs the world-map exit runnable; a story episode (talk flag 511)
	 * goes through exitMegaforce; otherwise an "exit" action event is posted to the stage
	 * container. If posting throws, the shutter is opened.
	 */
	void exitMatchingRoom(ActionEvent e){
		GetAmped2 amped=GetAmped2.getAmped2();
		if(GameSetting.getSetting().lanplayenabled
			&&amped.isLanPlay()){
			WorldMapScene.exitrunnable.run();
			return;
		}
		UserData ud=amped.getUserData();
		if(ud.guardian.isStoryEpisode(ud.talkflags.getValue(511))){
			exitMegaforce(e);
			return;
		}
		
		if(GameSetting.getSetting().newstoryepisodeenabled){
			processWorldMapLink();
		}
		
		try{
			ActionEvent ae=new ActionEvent(33024,e.getModifiers(),"exit");
			ae.setSource(con.getContainer());
			con.getContainer().postEvent(ae);
		}catch(Exception ex){
			ex.printStackTrace();
			ShutterManager.getManager().open();
		}
		
	}
	
	/**
	 * If the world-map link has an autoset flag not yet set, a cloned set of talk flags with it
	 * set is written via write_mydata. Then a null link or linktype 0 or -1 posts the exit action,
	 * linktype 1 connects to the linked event and attaches a home-lounge exit listener, and any
	 * other linktype does nothing further.
	 */
	void exitMegaforce(ActionEvent e){
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null)return;
		
		try{
		UserData ud=amped.getUserData();
		WorldMapData.Link link=GameSetting.getSetting().worldmap.getLink(2,ud);
		if(link!=null&&link.autoset!=0&&!ud.talkflags.getFlag(link.autoset)){
			UserTalkFlags flags=ud.talkflags.clone();
			flags.setFlag(link.autoset,true);
			amped.command("write_mydata",flags);
		}
		if(link==null||link.linktype==0||link.linktype==-1){
			ActionEvent ae=new ActionEvent(33024,e.getModifiers(),"exit");
			ae.setSource(con.getContainer());
			con.getContainer().postEvent(ae);
		}else if(link.linktype==1){
			amped.connectEvent(link.linkid);
			amped.getStageConnector().getContainer().addActionListener(new DestinationBoard.HomeLoungeExitRoomListener());
		}
		}catch(Exception ex){
			ex.printStackTrace();
			ShutterManager.getManager().open();
		}
	}
	
	void processWorldMapLink(){
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null)return;
		
		GameSetting.getSetting().worldmap.getLink(2,amped.getUserData());
	}

	/**
	 * Takes the guard mode and the voice chat type (-1 when voice chat is off) before the dialog;
	 * afterwards it sends event 79 only if the guard mode changed and calls voiceChatTypeChanged
	 * only if the type changed.
	 */
	void showSetting(){
		ClientSetting setting=ClientSetting.getSetting();

		int guardmode=setting.ctr.guardmode;
		int vcmode=-1;
		if(con.isVoiceChatEnabled()){
			vcmode=VoiceChatManager.getInstance().getType();
		}
		
		settingDialog=new SettingDialog();
		settingDialog.setStageConnector(con);
		selectMenu(-1);
		AmpedDialog.showAmpedDialog(settingDialog.getContainer(),getKWTManager());

		if(guardmode!=setting.ctr.guardmode){
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),79,setting.ctr.guardmode));
		}
		if(con.isVoiceChatEnabled()){
			int mode=VoiceChatManager.getInstance().getType();
			if(vcmode!=mode){
				voiceChatTypeChanged(mode);
			}
		}
	}

	protected void showRoomList(){
		selectMenu(11);	//ルームリスト
	}


	/**
	 * Model clicks are handled before the base class sees the event.
	 */
	protected boolean processActionEvent(ActionEvent e){
		modelClick(e);
		return super.processActionEvent(e);
	}

	/**
	 * model can be null for ids the stage does not know. Event 70 seats a player, 71 frees a slot
	 * by id, 79 updates the guard icon, 90 and 167 show balloon chat, 48 is an emotion event, 85 a
	 * matching event, and 111 a user-info update; the base class gets every event afterwards.
	 */
	protected void processAmpedEvent(int pid,AmpedEvent e){
		AmpedModel model=stage.getModel(e.srcid);
		switch(e.id){
		case 70:
			if(model instanceof PlayerViewModel)addPlayer((PlayerViewModel)model);
			break;
		case 71:
			removePlayer(e.srcid);
			break;
		case 79:	//ガーディアンモード変更
			{
				Player pl=getPlayer(e.srcid);
				if(pl!=null)pl.setGuard(((BasicAmpedEvent)e).argi);
			}
			break;
		case 90:
			showBalloonChat((BasicAmpedEvent)e);
			break;
		case 167:
			showBalloonChat((BasicAmpedEvent)e,true);
			break;
		case 48:
			processEmotionEvent((PlayerEmotionEvent)e);
			break;
		case 85:
			processMatchingEvent(pid,model,(MatchingEvent)e);
			break;
		case 111:
			if(model instanceof PlayerViewModel){
				Player player=getPlayer((PlayerViewModel)model);
				if(player!=null){
					player.updateFace();
					player.updateUserInfo((UserInfo)((BasicAmpedEvent)e).args[0]);


					// When the master's info changes and the local player is room master, the room
					// grade is recomputed on a copy check and resent (subid 31, or 35 in stage
					// mode 6) only if that changed the room info.
					if(master==player&&isRoomMaster()){
						GameRoomInfo gri=con.getStage().roominfo;
						if(gri!=null&&!gri.isTrainingRoom()){
							GameRoomInfo backup=new GameRoomInfo();
							backup.set(gri);
							gri.setGrade(master.info,gri.isFormulaGrade());
							if(!gri.equals(backup)){
								int subid=31;
								if(con.getStage().getStageMode()==6)subid=35;
								synchronized(KWTManager.PAINT_LOCK){
									con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),subid,gri));
								}
							}
						}
					}
				}
			}
			break;
		}
		super.processAmpedEvent(pid,e);
	}

	/**
	 * For player models, pid 501 ends processing at once; otherwise the slot replays the event
	 * first. For non-player models the switch still runs, and pid 501 only skips subids 30 and 31.
	 */
	protected void processMatchingEvent(int pid,AmpedModel model,MatchingEvent e){
		
		if(model instanceof PlayerViewModel){
			if(pid==501)return;
			Player player=getPlayer((PlayerViewModel)model);
			if(player!=null)player.processMatchingEvent(e);
		}
		switch(e.subid){
		case 0: //READY
			if(model!=null&&pid!=501)((PlayerViewModel)model).setMatchingFlags(2);	//Ready済み
			break;
		case 1: //REJECT
			if(model!=null&&pid!=501)((PlayerViewModel)model).setMatchingFlags(1);	//Ready待ち
			break;
		case 16:	//ゲームスタート
			System.out.println("MATCHING_GAMESTART!!!!!");
			// Shutter is prepared with -3 for stage mode 2, -4 for mode 6, and the default for any
			// other mode, then closed.
			switch(con.getStage().getStageMode()){
				case 2:
					ShutterManager.getManager().prepare(-3);
					break;
				case 6:
					ShutterManager.getManager().prepare(-4);
					break;
				default:
					ShutterManager.getManager().prepare();
			}
			ShutterManager.getManager().close();
			if(GameSetting.getSetting().openallmemenabled){
				Object o=e.args[0];
				// Preloading starts only when openallmemenabled is set and args[0] is Boolean
				// true; any other value counts as false.
				boolean isPreload=(o instanceof Boolean)?((Boolean)o).booleanValue():false;
				if(isPreload){
					preloadthread=new PreloadThread();
					preloadthread.start();
				}
			}
			break;
		case 20://Preload終了の通知
			// A notice that arrives while the preload thread is still running stops it after its
			// current slot.
			if(preloadthread!=null&&preloadthread.isAlive()){
				preloadthread.stopRunning();
				System.out.println("Stop preload");
			}else{
				System.out.println("Preload finished");
			}
			break;
		case 30:
			if(pid==501)return;
			ActionEvent ae=new ActionEvent(33024,0,"exit");
			ae.setSource(con.getContainer());
			KWTManager.getEventQueue().postEvent(ae);
			break;
		case 31:	//ROOMINFO
			if(pid==501)return;
			GameRoomInfo gri=(GameRoomInfo)e.args[0];
			// A viewer without GM or GM assistant rights is sent out through the viewer exit
			// button when bit 1 of the new flags is clear. Everyone else stores the new room info,
			// switches team mode when the tournament's teambattle differs, and gets a chat notice
			// unless the room is auto-match.
			if((gri.flags&1)==0&&((con instanceof StageConnector.Viewer)&&!((con.getUserData().info.isGM()||con.getUserData().info.isGMAssistant())))){
				ae=new ActionEvent(33024,0);
				ae.setSource(((StageConnector.Viewer)con).ctrpanel.viewerexit);
				KWTManager.getEventQueue().postEvent(ae);
			}else{
				con.getStage().roominfo=gri;
				roominfo.setGameRoomInfo(gri);
				
				TournamentData td=GameSetting.getSetting().getTournament(gri.gameid);
				if(td.teambattle!=teambattle){
					setTeamBattle(td.teambattle);
					if(!(con instanceof StageConnector.Viewer)){
						showHelp(true);
					}
				}
				
				if(!gri.isAutoMatchRoom()){
					ChatMessage msg=ChatMessage.info(GameSetting.getSetting().getLocalText("$matching.info.roominfo_changed"));
					toppanel.chat.receiveChat(msg);
				}
			}
			break;
		}
	}
	
	/**
	 * Set only by a game-start event that asks for preloading.
	 */
	PreloadThread preloadthread=null;
	/**
	 * start() runs this thread itself, so isAlive() follows the preload work. stopRunning() only
	 * sets the flag, which is checked once per slot.
	 */
	class PreloadThread extends Thread{
		private boolean running=true;
		public void start(){
			super.start();
		}
		public void run(){
			System.out.println("Start Preload");
			GameSetting gameSetting=GameSetting.getSetting();
			gameSetting.preloadTournament();
			
			// Walks slot indices 0 to count minus one, where count is the number of occupied
			// slots.
			int num=getPlayerNum();
			int i;
			for(i=0;i<num&&running;i++){
				if(players[i]!=null){
					UserInfo ui=players[i].info.clone();
					if(ui==null)System.out.println(i+"："+"N");
					else gameSetting.preloadUserInfo(ui);
				}
			}
			// Only an uninterrupted run reports completion to the server with subid 21; an
			// interrupted run logs the index it stopped at.
			if(running){
				System.out.println("Finish preload");
				con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),21));
			}else{
				System.out.println("Interrupt preload"+i);
			}
		}
		public void stopRunning(){running=false;}
	}

	/**
	 * Accepts only an argv of exactly one Integer, the player id; anything else is ignored. A
	 * rank-up line goes to chat and a rank-up effect is attached to that player's script model.
	 */
	protected void processEmotionEvent(PlayerEmotionEvent e){
		if(e.argv==null||!(e.argv instanceof Object[]))return;
		Object o[]=(Object[])e.argv;
		if(o.length!=1)return;
		if(o[0]==null||!(o[0] instanceof Integer))return;
		Player player=getPlayer(((Integer)o[0]).intValue());

		if(player==null||toppanel==null)return;
		ChatMessage mes=ChatMessage.info(GameSetting.getSetting().getLocalText("$score.label.rankup",player.pvm.getUserInfo().name));
		toppanel.chat.addChatMessage(mes);

		KGLScriptModel rankup=new KGLScriptModel();
		rankup.extmat=new Matrix();
		rankup.setData((ScriptModelData)GameSetting.getSetting().getSearchedContent("efx/mark/rankup/logo_rankup2_obj.scm"));
		rankup.lock=true;
		player.pvm.getScriptModel().addConnection(rankup);
		rankup.startScript("start");
		rankup.moveLayerPlane(1);
		Rect3D r=player.pvm.getModelBounds();
		// Places the effect 0.27 above the model bounds' y plus s, and divides the scale by the
		// model's x scale so the effect keeps its size. Example: y 0, s 1.5 gives 1.77; a model
		// scale of 2 gives effect scale 0.5.
		float offsy=r.y+(r.s)+0.27f;
		
		rankup.extmat.init().translate(0,offsy,0).scale(1f/player.pvm.getScriptModel().scale.x);
	}


	/**
	 * Shows the master mark on the new master's slot and hides it on every other slot.
	 */
	void changeMaster(Player newMaster){
		master=newMaster;
		for(int i=0;i<players.length;i++){
			if(players[i]!=null)players[i].master.setVisible(players[i]==newMaster);
		}
	}

	/**
	 * Does nothing when the layout has no timer; otherwise it caches the timer and its text figure
	 * and starts from the stage time limit.
	 */
	void startCountdown(){
		Container timer=(Container)findNamedComponent("timer",this);
		if(timer==null)return;
		timercnt=timer;
		timefig=(TextFigure)findNamedFigure("time",timer);
		currenttime=con.getStage().getTimeLimit();
		setCount(con.getStage().getCountDown());
	}
	/**
	 * Only a smaller value is applied, so the shown count never goes back up.
	 */
	void updateCountdown(){
		int remaining=con.getStage().getCountDown();
		if(remaining<currenttime)setCount(remaining);
	}
	/**
	 * Hidden at 0 or below, shown at 10000 or below; above 10000 visibility is left as it was. The
	 * text is count/1000 truncated, so 9500 shows 9.
	 */
	void setCount(int count){
		if(count<=0)timercnt.setVisible(false);
		else if(count<=10000)timercnt.setVisible(true);
		currenttime=count;
		timefig.setText(Integer.toString(count/1000));
	}
	
	/**
	 * Also passes the state to the slot holding that model, if there is one.
	 */
	protected void setVoiceChatState(PlayerViewModel pvm, int state) {
		super.setVoiceChatState(pvm, state);
		
		if(pvm != null) {
			Player player = getPlayer(pvm);
			if(player != null) {
				player.setVoiceChatState(state);
			}
		}
	}

	/**
	 * Supports two layouts: when a "tour" figure exists it is the tournament layout, otherwise the
	 * npc, rank and time-limit parts are looked up for the episode layout.
	 */
	class RoomInfoPanel{
		Container cnt;
		ImageFigure tour;
		ImageFigure stage;
		TextFigure roomname;
		Container timelimit;
		TextFigure limit;
		ImageFigure roomgrade;
		TextFigure roomgradetext;
		Container npc;
		EpisodeList.Episode.Rank rank;
		public RoomInfoPanel(Container container){
			cnt=container;
			tour=(ImageFigure)findNamedFigure("tour",cnt);
			stage=(ImageFigure)findNamedFigure("stage",cnt);
			roomname=(TextFigure)findNamedFigure("roomname",cnt);
			roomgrade=(ImageFigure)findNamedFigure("roomgrade",cnt);
			roomgradetext=(TextFigure)findNamedFigure("roomgradetext",cnt);
			
			if(tour==null){
				npc=(Container)findNamedComponent("npc",cnt);
				rank=new EpisodeList.Episode.Rank();
				rank.setContainer((Container)findNamedComponent("rank",cnt));
				
				timelimit=(Container)findNamedComponent("timelimit",cnt);
				limit=(TextFigure)findNamedFigure("limit",timelimit);
			}
		}
		/**
		 * Null room info hides the whole panel; the tournament label and stage banner are set only
		 * in the tournament layout.
		 */
		public void setGameRoomInfo(GameRoomInfo info){
			if(info==null){
				cnt.setVisible(false);
				return;
			}
			cnt.setVisible(true);

			if(tour!=null){
				tour.setImageName(info.getTournamentLabelPath());
				stage.setImageName(info.getStageBannerPath());
			}
			roomname.setText(info.name);
			RankData.RankGroup rankGroup = GameSetting.getSetting().rank.getRankGroup(info.grade);
			roomgrade.setTexture(rankGroup.getIconTex());

		}
		
		public void setEpisodeInfo(int rawEpid) {
			// Masks off the top two bits, so 0x40000005 gives episode 5. Nothing happens for the
			// tournament layout or for an id outside the episode table.
			int epid=rawEpid&0x3fffffff;
			if(tour!=null){
			}else{ 
				GuardianData gd=GameSetting.getSetting().getGuardian();
				if(epid>=gd.episode.length||gd.episode[epid]==null)return;
				ga2.data.GuardianData.Episode ep=gd.episode[epid];
				stage.setImageName(ep.getBannerPath());
				npc.skipFrameTo(ep.kind);
				// Episodes that are neither kind 6 nor dungeon time attack show their rank;
				// otherwise an episode with a time gauge shows its time limit, and the gauge
				// setting alone decides whether rank or time limit is visible.
				if(ep.kind!=6&&!ep.isDungeonTimeAttack()){
					rank.setEpisodeRank(ep.kind,ep.rank);
				}else if(ep.useTimeGauge()){
					limit.setText(""+ep.timelimit);
				}
				rank.setVisible(!ep.useTimeGauge());
				timelimit.setVisible(ep.useTimeGauge());
			}
		}
	}


	/**
	 * One player slot; it listens for mouse presses on its own container to open the player menu.
	 */
	class Player extends MouseAdaptor{
		Container cnt;
		ImageFigure rank;
		TextFigure name;
		ImageFigure clientMark;
		private KGLCanvas kglcanvas;
		private FacePreview face;
		Figure master;
		ImageFigure gtype;
		VoiceChatIcon vcicon;

		PlayerViewModel pvm;
		int id;
		int entryid;
		boolean isready;
		UserInfo info;

		Player(Container container){
			cnt=container;
			rank=(ImageFigure)findNamedFigure("rank",cnt);
			name=(TextFigure)findNamedFigure("name",cnt);
			clientMark=(ImageFigure)findNamedFigure("clientmark",cnt);
			kglcanvas=(KGLCanvas)findNamedComponent("face",cnt);
			master=findNamedFigure("master",cnt);
			master.setVisible(false);
			gtype=(ImageFigure)findNamedFigure("gtype",cnt);
			vcicon=new VoiceChatIcon();
			vcicon.setContainer((Container)findNamedComponent("vcicon",container));
			cnt.addMouseListener(this);
		}
		/**
		 * pvm is assigned first so that replayed events calling addPlayer find the model already
		 * seated. The app's UserInfo for the entry id is preferred and cloned, so later
		 * updateUserInfo diffs change only this copy. Stored ready state and group are replayed as
		 * matching events: flags 2 as READY, group 1 as subid 3, group 2 as subid 4, group 10 as
		 * subid 5; group 0 sends no team event.
		 */
		void setPlayer(PlayerViewModel newPvm){
			pvm=newPvm;

			if(newPvm!=null){
				UserInfo ui=newPvm.getUserInfo();
				if(GetAmped2.getAmped2()!=null){
					UserInfo found=GetAmped2.getAmped2().getUserInfoByEntryID(ui.entryid);
					if(found!=null)ui=found;
				}
				info=ui.clone();
				
				id=newPvm.getID();
				entryid=newPvm.getEntryID();
				name.setText(newPvm.getName());
				if(GameSetting.getSetting().isLanguage("cn")){
					name.setFontLayout(new GLFontLayout());
				}
				name.reduceStrWidth_Adv();
				cnt.performMethod("enter");
				face=new FacePreview(newPvm);
				kglcanvas.setKGL(face);
				rank.setImageName("res:"+info.getRank().getIcon());
				if(info.mac)clientMark.setTexture(KWTManager.getLibrary().getImage("icon_mac"));
				else clientMark.setTexture(null);
				if(newPvm.matchingflags==2){
					processMatchingEvent(MatchingEvent.create_2(newPvm.getID(),0));
				}
				switch(newPvm.getGroup()){
				case 1: processMatchingEvent(MatchingEvent.create_2(newPvm.getID(),3));break;
				case 2: processMatchingEvent(MatchingEvent.create_2(newPvm.getID(),4));break;
				case 10:
					processMatchingEvent(MatchingEvent.create_2(newPvm.getID(),5));
					break;
				}
				setGuard(newPvm.guardmode);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));

				vcicon.setMyIcon(newPvm.isMyPlayer());
				// Only the local player with voice chat enabled starts at state 1, and only when
				// the voice chat setting is on; every other slot starts at 0.
				if(newPvm.isMyPlayer()&&con.isVoiceChatEnabled()){
					VoiceChatManager.getInstance().loadSetting();
					if(VoiceChatManager.getInstance().isSettingVoiceChat()){
						setVoiceChatState(1);
					}else{
						setVoiceChatState(0);
					}
				}else{
					setVoiceChatState(0);
				}
			}else{
				id=0;
				entryid=0;
				rank.setImageName(null);
				name.setText("");
				clientMark.setTexture(null);
				kglcanvas.setKGL((KGLModel)null);
				setGuard(-1);
				cnt.performMethod("exit");
				cnt.setCursor(null);

				vcicon.setMyIcon(false);
				setVoiceChatState(0);
			}
		}
		boolean isMyPlayer(){
			if(pvm!=null&&pvm.isMyPlayer())return true;
			return false;
		}
		void setGuard(int guardmode){
			if(gtype==null)return;
			// -1 clears the icon, 0 picks the "a" image, and any other mode picks the "m" image.
			gtype.setImageName(guardmode!=-1?"$kwtamped2/guard_s"+(guardmode==0?"a":"m")+".agi":null);
		}

		void updateFace(){
			synchronized(KWTManager.PAINT_LOCK){
				face=new FacePreview(pvm);
				kglcanvas.setKGL(face);
			}
		}
		void updateUserInfo(UserInfo ui){
			info.setDiff(ui);
			rank.setImageName("res:"+info.getRank().getIcon());
		}
		
		void setVoiceChatState(int s){
			vcicon.setState(s);
			if(pvm != null){
				pvm.setVoiceChatState(s);
			}
		}
		int getVoiceChatState(){
			return vcicon.getState();
		}
		
		/**
		 * READY and REJECT for the local player also swap the ready and reject buttons and toggle
		 * the exit button. On REJECT, if autoready is set, the ready button stays hidden because a
		 * menu is open and READY will be resent.
		 */
		void processMatchingEvent(MatchingEvent e){
			switch(e.subid){
			case 0: //READY
				isready=true;
				cnt.performMethod("ready");
				if(con.getPlayer()==pvm){
					stopMenuEffect();
					reject.setVisible(true);
					ready.setVisible(false);
					exit.setEnabled(false);
					playSound(1004);
				}
				addPlayer(pvm);
				break;
			case 1: //REJECT
				isready=false;
				cnt.performMethod("reject");
				if(con.getPlayer()==pvm){
					reject.setVisible(false);
					if(!autoready){
						startMenuEffect();
						ready.setVisible(true);
						exit.setEnabled(true);
						playSound(1008);
					}
				}
				break;
			// Subids 2 to 4 map to group subid minus 2, so 3 gives team 1 and 4 gives team 2;
			// subid 5 sets group 10 and myteam 100.
			case 2:
			case 3:
			case 4:
				cnt.performMethod("team"+(e.subid-2));
				if(con.getPlayer()==pvm)setMyTeam(e.subid-2);
				pvm.setGroup(e.subid-2);
				if(isready)addPlayer(pvm);
				break;
			case 5:	//ランチャン
				cnt.performMethod("teamrnd");
				if(con.getPlayer()==pvm)setMyTeam(100);
				pvm.setGroup(10);
				break;
			// After a master change, the stage-select help is kept in step with its button only
			// when the help and menu lists are the same length. A local room master then
			// recomputes the room grade from this slot's info and resends it only if the info
			// changed.
			case 12:
				changeMaster(this);
				if(stagesel!=null){
					stagesel.setVisible(isRoomMaster());
					if(ClientSetting.getSetting().disp.help&&helpcnt.size()==menucntlist.size()){
						for(int i=0;i<menucntlist.size();i++){
							if(menucntlist.get(i)==stagesel){
								Container h=(Container)helpcnt.get(i);
								h.setVisible(stagesel.isVisible());
							}
						}
					}
				}

				if(isRoomMaster()){
					GameRoomInfo gri=con.getStage().roominfo;
					if(gri!=null&&!gri.isTrainingRoom()){
						GameRoomInfo backup=new GameRoomInfo();
						backup.set(gri);
						gri.setGrade(info,gri.isFormulaGrade());
						if(!gri.equals(backup)){
							int subid=31;
							if(con.getStage().getStageMode()==6)subid=35;
							synchronized(KWTManager.PAINT_LOCK){
								con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),subid,gri));
							}
						}
					}
				}
			}
		}


		//MouseListener
		public void mouseEntered(MouseEvent e){
		}
		/**
		 * Real players (NPC id -1) are looked up by entry id, first in the app and then in the
		 * panel, with mode -1; NPCs use the slot's cached info with mode 18. The menu opens at the
		 * current mouse position.
		 */
		public void mousePressed(MouseEvent e){

			if(pvm==null||toppanel==null)return;
			UserInfo ui=null;
			int mode=-1;
			if(pvm.getNPCID()==-1){
				GetAmped2 amped=GetAmped2.getAmped2();
				if(amped!=null)ui=amped.getUserInfoByEntryID(pvm.getEntryID());
				if(ui==null)ui=MatchingRoomStagePanel.this.getUserInfo(pvm.getEntryID());
			}else{
				ui=info;
				mode=18;
			}

			Vector2D v=MatchingRoomStagePanel.this.getKWTManager().getMousePosition(null,new Vector2D());
			MatchingRoomStagePanel.this.toppanel.showPlayerMenu(v.x,v.y,ui,mode);
		}
	}
}
