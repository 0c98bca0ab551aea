/*
 * Runs the matching room screen for guardian episodes: it builds the layout, four player slots,
 * top panel, room info, episode widget and menu buttons, then keeps the chosen episode and room
 * settings in sync with the server. Only the room master sees the episode menu. When the master
 * picks from the episode list, the choice goes to the server as event 33 (episode) and event 35
 * (room info). Other clients apply these in processMatchingEvent and ignore their own echoes.
 * Event 19 delivers the available episode list, from which the master picks the top episode for
 * its selected mission.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.EpisodeList;
import ga2.client.ui.StageMenuHandler;
import ga2.client.ui.TopPanel;
import ga2.data.GuardianData;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.MatchingEvent;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class GuardianRoomStagePanel extends MatchingRoomStagePanel{
	GuardianData data;
	EpisodeList.Episode episode;
	Container  episodemenu;
	
	
	public GuardianRoomStagePanel(StageConnector c,float cw,float ch){
		super(c);
		setRect(0, 0, cw, ch);
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_guardianroom2.kwt");
		setStruct(srt);
		
		data = GameSetting.getSetting().getGuardian();
		
		placeStageCanvas(con.getStageCanvas());
		
		// Slots bind to layout containers p0 to p3.
		players = new Player[4];
		for(int l=0;l<4;l++){
			players[l]=new Player((Container)(Container)findNamedComponent("p"+l,this));
		}
		
		init();
		
		setScriptArgument(0, 4);
		
		toppanel = (TopPanel)findNamedComponent("toppanel",this);
		toppanel.setFeverShowType(1);
		toppanel.setTopMenuType(1);
		toppanel.setGetAmped2(GetAmped2.getAmped2());
		toppanel.setStageConnector(c);
		toppanel.performMethod("showTop");
		
		toppanel.chat.setSelectAll();
		
		roominfo = new RoomInfoPanel((Container)findNamedComponent("roominfo",this));
		roominfo.setGameRoomInfo(con.getStage().roominfo);
		episode  = new EpisodeList.Episode(con.getUserData().guardian,this);
		episode.setContainer((Container)findNamedComponent("episode",this));
		
		Container m = (Container)findNamedComponent("stageandmenu",this);
		stagemenu   = new StageMenuHandler(this,m);
		settingmenu  = findMenu("settingmenu","$topmenu.help.setting","[F8]","setting");
		episodemenu  = findMenu("episodemenu","$topmenu.help.episodelist","[F4]","episodelist");
		playermenu   = findMenu("playermenu","$topmenu.help.chara","[F7]","chara");
		roomlistmenu = findMenu("roomlist","$topmenu.help.tourlist","[F3]","megaforcem");
		exit 		 = findMenu("exit","$topmenu.help.exitroom","[ESC]","move");
		ready		 = findMenu("ready","$topmenu.help.ready","[F6]","ready");
		reject		 = findMenu("reject","$topmenu.help.ready","[F6]","ready");
		reject.setVisible(false);
		
		GameSetting set = GameSetting.getSetting();
		boolean allhelp = false;
		// Korean and Chinese keep every help bubble, but other languages mark only entries 5 and 6
		// of seven as always shown.
		allhelp = set.isLanguage("kr") || set.isLanguage("cn");
		
		if(!allhelp){
			boolean alwayshelp[] = new boolean[7];
			alwayshelp[5]=true;
			alwayshelp[6]=true;
			setAlwaysHelpList(alwayshelp);
		}

		// Only the room master may change the episode; event 12 re-applies this check.
		episodemenu.setVisible(isRoomMaster());
		episode.setEpisode(c.getStage().currentepisode);
		roominfo.setEpisodeInfo(c.getStage().currentepisode);
		
		final StagePanel.CheckExpiredItemThread thread = 
			new StagePanel.CheckExpiredItemThread(this, 1500);
		thread.start();
	}
	
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		
		// Handles the episode menu first, then still passes every action to the superclass.
		if(src == episodemenu){
			episodemenu();
		}
		
		super.actionPerformed(e);
	}
	
	private void episodemenu(){
		playSound(1029);
		episodemenu.performMethod("blink");
		showEpisodeList();
	}
	
	public void mouseEntered(MouseEvent e){
		Object src  = e.getSource();
		
		// Help bubbles appear only over the seven menu buttons found in the constructor.
		if(src == settingmenu || src == episodemenu ||
		   src==playermenu || src == roomlistmenu || src == exit ||
		   src==ready || src == reject	){
			
			showHelp(true, (Container)src);
		}
	}

	public void mouseExited(MouseEvent e){
		Object src = e.getSource();
		if(src == settingmenu || src == episodemenu ||
		   src==playermenu || src == roomlistmenu || src == exit ||
		   src==ready || src == reject	 ){
			showHelp(false, (Container)src);
		}
	}
	
	protected boolean processKeyEvent(KeyEvent e){
		GameSetting set = GameSetting.getSetting();
		// Only under the Korean language does F4 open the episode list here. Every key event then
		// goes on to the superclass.
		if(set.isLanguage("kr")){
			// key pressed
			if(e.getID()==401){
				switch(e.getKeyCode()){
					// F4
					case 115:{
						if(executable(episodemenu)) episodemenu();
					}break;
				}
			}
		}
		return super.processKeyEvent(e);
	}
	
	protected void showRoomList(){
		selectMenu(21);
	}

	protected void processAmpedEvent(int pid,AmpedEvent e){
		super.processAmpedEvent(pid,e);
		
		// Events 70 and 71 refresh the player count shown by the episode widget.
		switch(e.id){
			case 70:
			case 71:{
				episode.updatePlayerNum();
			}break;
		}
	}
	
	protected void processMatchingEvent(int pid,AmpedModel m,MatchingEvent e){
		super.processMatchingEvent(pid,m,e);
		
		switch(e.subid){
			case 12:{
				if(episodemenu!=null){
					episodemenu.setVisible(isRoomMaster());
					if(ClientSetting.getSetting().disp.help)
					if(helpcnt.size()==menucntlist.size()){
						for(int i=0;i<menucntlist.size();i++){
							if(menucntlist.get(i)==episodemenu){
								Container h = (Container)helpcnt.get(i);
								h.setVisible(episodemenu.isVisible());
							}
						}
					}
					// When this client is master and a previous episode is enabled, it re-sends
					// that episode and room info and stores the selected episode kind.
					if(isRoomMaster()){
						EpisodeList el = EpisodeList.getRoomPanel(episode.kind,this,master.pvm == con.getPlayer());
						if(el.enablePrevEpisode(stage.currentepisode)){
							GameRoomInfo r = el.result;							
							con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),33, r.gameid));
							con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),35,r));
							UserGuardianData ugd = (UserGuardianData)con.getUserData().guardian.clone();
							ugd.selectMission    = el.selectEpisodeKind;
							con.updateUserData(ugd);
						}
					}
				}
			}break;
			
			case 19:{
				// The episode id goes out only if positive, with 0x40000000 added when talk flag 0
				// is set; top episode 12 with the flag sends 0x4000000C.
				int list[] = (int[])e.args[0];
				con.getStage().episodelist= list;
				
				if(isRoomMaster()){
					UserData ud = con.getUserData();
					if(ud!=null && ud.talkflags!=null){
						int epid = this.data.getTopEpisode(ud.guardian.selectMission, (int[])e.args[0]);
						epid|=ud.talkflags.getFlag(0)?0x40000000:0;
						if(epid>0)
							con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),33, epid));
					}
				}
			}break;
			
			case 33:{
				// Skips the echo of this client's own change.
				if(e.srcid==con.getPlayerID()) break;
				// A chat notice is posted only when the episode actually differs, but both widgets
				// are refreshed either way.
				if(con.getStage().currentepisode!=e.argi){
					con.getStage().setCurrentEpisode(e.argi);
					ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$matching.info.episode_changed"));
					toppanel.chat.receiveChat(msg);
				}
				episode.setEpisode(con.getStage().currentepisode);
				roominfo.setEpisodeInfo(con.getStage().currentepisode);
			}break;
			
			case 35:{
				if(e.srcid==con.getPlayerID()) break;
				GameRoomInfo gri = (GameRoomInfo)e.args[0];
				// When bit 0 of the flags is clear, a non-GM viewer is sent out through the viewer
				// exit button and the new room info is not applied.
				if((gri.flags&1)==0){
					if((con instanceof StageConnector.Viewer) && !con.getUserData().info.isGM()){
						ActionEvent ae = new ActionEvent(33024, 0);
						ae.setSource(((StageConnector.Viewer)con).ctrpanel.viewerexit);
						KWTManager.getEventQueue().postEvent(ae);
						break;
					}
				}
				
				GameRoomInfo ri = con.getStage().roominfo;
				// Posts a notice only for a new name or password hash; other field changes apply
				// silently.
				if(!ri.name.equals(gri.name) || ri.pwdhash!=gri.pwdhash){
					ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$matching.info.mroominfo_changed"));
					toppanel.chat.receiveChat(msg);
				}
				con.getStage().roominfo = gri;
				roominfo.setGameRoomInfo(gri);
			}break;
		}
	}
	
	public void showEpisodeList(){
		selectMenu(-1);
		// Ready is cancelled while the list is shown and restored afterwards, whatever the result.
		readyCancel(true);
		
		EpisodeList el = EpisodeList.getRoomPanel(episode.kind,this,master.pvm == con.getPlayer()); 
		AmpedDialog.showAmpedDialog(el,getKWTManager());
		 
		GameRoomInfo r = el.result;
		
		if(r!=null){
			// Only the master broadcasts. Event 33 carries the id and max count and is sent only
			// for a new episode, and event 35 only when name, password hash or game id differ.
			if(master.pvm == con.getPlayer()){
				if(r.gameid!=con.getStage().currentepisode){
					con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),33,new int[]{r.gameid,r.maxnum}));
				}
				
				GameRoomInfo gri = con.getStage().roominfo;
				if(gri!=null){
					if(!r.name.equals(gri.name) || r.pwdhash !=gri.pwdhash || r.gameid != gri.gameid){
						con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),35,r));
					}
				}
			}
		// Any player with a result stores the chosen episode kind on a clone of its guardian data.
		UserGuardianData ugd = (UserGuardianData)con.getUserData().guardian.clone();
		ugd.selectMission    = el.selectEpisodeKind;
		con.updateUserData(ugd);
		}
		readyCancel(false);
		
	}
	
	/**
	 * Counts slots that are bound and hold a player model.
	 */
	public int getRoomPlayerNum(){
		int num	= 0;
		for(int l=0;l<players.length;l++){
			if(players[l]!=null){
				if(players[l].pvm!=null){
					num++;
				}
			}
		}
		return num;
	}
}
