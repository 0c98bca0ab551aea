package ga2.client;

import ga2.client.ui.AcceptMenuPanel;
import ga2.client.ui.AmpedRootPanel;
import ga2.client.ui.AutoMatchEntryDialog;
import ga2.client.ui.DestinationBoard;
import ga2.client.ui.RoomEnterPopup;
import ga2.client.ui.TitleScene;
import ga2.client.ui.WorldMapScene;
import ga2.data.UserData;
import ga2.data.UserNavigation;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.ChannelList;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ShutterManager;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.task.InvokedEpisodeTask;
import ga2.stage.ui.MatchingRoomStagePanel;
import java.security.Key;
import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TimerEvent;
import raldelin.net.ConnectionEngine;

public class GetAmped2 {
	protected static GetAmped2 ga2_2;
	
	Console cons;
	
	KWTManager kwt;
	AmpedRootPanel root;

	
	protected StageConnector stagecon;
	protected StageConnector.Remote orgstagecon; // used by invoked task
	
	/**
	 * Lock for reading constate in the posted exit handlers.
	 */
	protected final Object chlock=new Object();
	protected volatile int entryid;
	protected volatile ChannelInfo chinfo;
	
	protected volatile int constate;
	protected UserData userdata;
	
	
	protected volatile ChannelList chlist=new ChannelList();
	
	protected PartyInfo[] partylist;
	
	protected final RadioPlayer radio=new RadioPlayer();
	protected final BonusBoard bonus=new BonusBoard();

	
	ConnectionEngine conengine;
	public boolean anotherChannelJump;
	
	boolean ismatchroom=false;
	
	public boolean reentryautomatch=false;
		
	int wmaplinkid;
	protected LoungeInfo lounge;
	protected String stageaddr;
	protected int stagessid=-1;
	
	protected GameRoomInfo gameroom;
	
	/**
	 * An "exit" action with modifiers -1 forces the exit. If leaving fails, no lounge connection
	 * is tried. If the lounge connection fails, the world map is shown instead.
	 */
	public class ExitRoomListener implements ActionListener
	{
		
		public void actionPerformed(ActionEvent e) {
			if("exit".equals(e.getActionCommand())){
				
				try{
					GetAmped2.this.exitGameRoom(e.getModifiers()==-1);
				}catch(Exception ex){
					ex.printStackTrace();
					return;
				}
				
				GetAmped2.this.setChannelUpdateMask(3);
				
				try{
					GetAmped2.this.connectHomeLounge();
					StageConnector sc= GetAmped2.ga2_2.getStageConnector();
					if(sc != null){
						sc.getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					}
				}catch(Exception ex){
					
					
					ex.printStackTrace();

					System.err.println("YABA- "+this);
					GetAmped2.this.showWorldMap();
				}
				
			}
		}		
	}
	
	/**
	 * Order matters: login runs before the container is swapped into layer 1. stagecon is set in
	 * the same PAINT_LOCK block, so painting never sees a new container with the old connector.
	 */
	protected void _connect(String addr,int ssid){
		_connect(addr,ssid,false);
	}
	
	protected void _connect(String addr,int ssid,boolean viewer){
		if(addr!=null)System.out.println("_connect addr : "+addr);
		root.finishCurrentScene();
		
		StageConnector c;
		
		if(viewer){
			c=new StageConnector.Viewer(conengine);
			c.updateUserData(userdata);
			((StageConnector.Viewer)c).setLoginInfo(entryid,userdata.info.useridhash,addr,ssid,"");
		}else{
			c=new StageConnector.Remote(conengine);
			c.updateUserData(userdata);
			((StageConnector.Remote)c).setLoginInfo(entryid,userdata.info.useridhash,addr,ssid,"");
		}
		
		c.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		
		partylist=null;
		c.login();
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(c.getContainer());
			stagecon=c;
		}
		stageaddr=addr;
		stagessid=ssid;
	}
	
	public boolean exitGameRoom(){
		return exitGameRoom(false);
	}
	
	public boolean exitGameRoom(boolean enforce){
		return exitGameRoom(enforce,-1,false);
	}
	
	public boolean exitGameRoom(int link){
		return exitGameRoom(false,link,false);
	}
	
	/**
	 * Leaves the current stage: stores navigation, closes open windows, closes the shutter, sends
	 * event 105 to the stage and to any original connector, then closes both. Returns false if
	 * there is no stage. With automatch set, stagecon and orgstagecon are kept and not cleared.
	 */
	public boolean exitGameRoom(boolean enforce, int link, boolean automatch){
		StageConnector c,mainc;
		
		if(stagecon==null)return false;
		
		// Cleared first, so getStageServerID reports no server even if the exit stops early.
		stagessid=-1;
		
		stagecon.leaveVoiceChat();;
		
		storeNavigation();
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		synchronized(KWTManager.PAINT_LOCK){
			for(int l=0;l<root.getComponentCount();l++){
				try{
					Component w=root.componentAt(l);
					if(w instanceof Window){
						w.disappear();
					}
				}catch(Exception ex){}
			}
		}
		
		//may lock
		if(link == 3)
			ShutterManager.getManager().prepare(4);
		else if (link == -2)
			ShutterManager.getManager().prepare(-1);
		else if (link == -3)
			ShutterManager.getManager().prepare(-2);
		else if (link == -4)
			ShutterManager.getManager().prepare(-3);
		else if (link == -5)
			ShutterManager.getManager().prepare(-4);
		else
			ShutterManager.getManager().prepare();
		// This waits for the shutter to close and may block, so stagecon is read again under
		// PAINT_LOCK below: another path may have cleared or swapped it during the wait.
		ShutterManager.getManager().closeAndWait();
		
		synchronized(KWTManager.PAINT_LOCK){
			mainc=stagecon;
			if(mainc == null) return false;
			c=orgstagecon;
		}
		
		// Event 105 goes to both connectors, so the remote room behind an invoked episode or
		// viewer session is also left.
		mainc.sendToServer(BasicAmpedEvent.create(-1,105,enforce ? 1 : 0));
		
		if(c != null){
			c.sendToServer(BasicAmpedEvent.create(-1,105,enforce ? 1 : 0));
		}
		
		// The pause gives the 105 events time to go out before the connections are closed.
		try{Thread.sleep(500);}catch(Exception ex){}
		
		mainc.close();
		if(c != null)c.close();
		
		if(!automatch) {
			synchronized(KWTManager.PAINT_LOCK){
				stagecon=null;
				orgstagecon=null;
			}
		}
		
		return true;
	}
	
	public void errorExitStage(final Exception ex){
		if(stagecon != null){
			stagecon.sendBasicToServer(105);
			stagecon.close();
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
		}
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				synchronized(chlock){
					if(constate != 2){
						return;
					}
				}				
				try{
					Object o=command("finish_reward",null);
					synchronized(this){
						updateUserData(o);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}

				String msg=GameSetting.getSetting().getLocalText("$error.stageclosed");
				// Error 121 passes a null message, so only the exception itself is shown.
				if(ex instanceof AmpedException && 
						((AmpedException)ex).getErrorID() == 121){
					msg=null;
				}
				
				AmpedDialog.showErrorDialog(msg,ex,kwt);
				
				showWorldMap();
				ShutterManager.getManager().open();
				if(!getCurrentChannel().automatch_enable)
				{
					AutoMatchEntryDialog.rejectEntry();
				}
			}
		});
		
		
	}
	
	public void errorExitStageToLounge(final Object ex, final boolean showdialog){
		if(stagecon != null){
			stagecon.sendBasicToServer(105);
			stagecon.close();
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
		}
		
		Component mc=root.layerAt(7).getComponent();
		if(mc instanceof AcceptMenuPanel){
			((AcceptMenuPanel)mc).clearMenus();
		}
		
		// Unlike errorExitStage, the reward is fetched here on the calling thread, before the
		// event is posted.
		try{
			Object o=command("finish_reward",null);
			synchronized(this){
				updateUserData(o);
			}
		}catch(Exception e){e.printStackTrace();}
		
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				
				synchronized(chlock){
					if(constate != 2){						
						return;
					}
				}
				
				try{
					if(showdialog)
						AmpedDialog.showErrorDialog(null,ex,kwt);
					else
						System.out.println("errorExitStageToLounge - Not to show error dialog : " + ex);
					
					int revid=connectHomeLounge();
						
					// The automatch entry is kept when connectHomeLounge returns 1.
					if(!getCurrentChannel().automatch_enable && revid != 1)
					{
						AutoMatchEntryDialog.rejectEntry();
					}
					
					StageConnector sc= GetAmped2.ga2_2.getStageConnector();
					if(sc != null){
						sc.getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
					}
				}catch(Exception ex){
					ex.printStackTrace();
					showWorldMap();
				}
			}
		});
		
		
	}
	
	
	public void errorLogout(final Exception ex){
		if(stagecon != null){
			// Read before stagecon is cleared. It picks the LAN room-closed message. The connector
			// is sent 105 but is not closed here.
			ismatchroom = stagecon.getStagePanel() instanceof MatchingRoomStagePanel;
			stagecon.sendBasicToServer(105);
			stagecon=null;
			stagessid=-1;
			orgstagecon=null;
			reentryautomatch=false;
		}
		
		cons.hideInlineWeb();
		
		errorLogout();
		
		// After duplicatedExit the process is exiting, so the title scene is not restored.
		if(!duplicated){
			KWTManager.getEventQueue().postEvent(
					new TimerEvent(0,null){
				public void timerInvoked(TimerEvent e){
					
					synchronized(KWTManager.PAINT_LOCK){
						root.initPanel();
					}
					String msg=GameSetting.getSetting().getLocalText("$error.channelclosed");
					if(isLanPlay() && ismatchroom)
						msg=GameSetting.getSetting().getLocalText("$error.lan.roomclosed");
					
					AmpedDialog.showErrorDialog(msg,ex,kwt);
					
					// the world map has no data at this point, so return to the title
					System.out.println("error channel disconnected");
					
					synchronized(KWTManager.PAINT_LOCK){
						root.initPanel();
						TitleScene ts=new TitleScene(false,true);
						ts.start(ga2_2,true);
					}

				}
			});
		}
	}
	
	private boolean duplicated=false;
	private InvokedEpisodeTask.RewardProc invrewardproc;
	private int checkGachaItemTime;
	private GameGuardInterface ggInterface;
	
	public void duplicatedExit(final String message){
		// Set before posting, so a later errorLogout skips its own dialog and title scene.
		duplicated=true;
		KWTManager.getEventQueue().postEvent(
				new TimerEvent(0,null){
			public void timerInvoked(TimerEvent e){
				
				synchronized(KWTManager.PAINT_LOCK){
					root.initPanel();
				}
				String msg=GameSetting.getSetting().getLocalText(message);
				AmpedDialog.showErrorDialog(msg,null,kwt);
				closeGameGuard();
				System.out.println("duplicated exit");
				
				System.exit(1);

			}
		});
	}
	
	public void setLocalStageConnector(StageConnector.Local c){
		synchronized(KWTManager.PAINT_LOCK){
			stagecon=c;
		}
	}
	
	
	public void storeNavigation(){
		PlayerViewModel p;
		if(stagecon == null)
			return;
		
		if(!stagecon.isStoreNavigationEnabled())
			return;
			
		if((p=stagecon.getPlayer()) == null)
			return;


		// A lounge position is stored first. A room position is stored only for a type 5 room
		// whose ssid equals the user's own useridhash, and it is saved as MYROOM with no link.
		if(lounge != null){
			UserNavigation n=new UserNavigation();
			n.loungeid=lounge.loungeid;
			n.linkid=wmaplinkid;
			n.pos.set(p.pos,p.dir);
			userdata.navi=n;
		}else if(gameroom != null && gameroom.gametype == 5 &&
				gameroom.ssid == userdata.info.useridhash){
			UserNavigation n=new UserNavigation();
			n.loungeid=UserNavigation.MYROOM;
			n.linkid=-1;
			n.pos.set(p.pos,p.dir);
			userdata.navi=n;
		}
	}
	
	public int getStageServerID(){
		return stagessid;
	} 
	
	public void startFromMyroom() throws Exception{
		GameSetting set=GameSetting.getSetting();
		UserTalkFlags t=this.getUserData().talkflags;
		if(set.navigation && set.isLanguage("kr")
				&& t.getFlag(36, 1)){
			ShutterManager.getManager().prepare();
			ShutterManager.getManager().closeAndWait();
			this.connectEvent(28);	
		}
		else if(set.navigation &&
				(!t.getFlag(11)
						||(set.isLanguage("kr")
								&&t.getFlag(36
										, 0)
										))){
			this.connectLocalMyRoom();
		}else{
			try{
				this.connectMyRoom(this.getUserInfo().useridhash);
				this.getStageConnector().getContainer().addActionListener(
						new WorldMapScene.ExitRoomListener());
			}catch(Exception ex){
				// fall back to the destination board when still connected without a stage
				if(stagecon == null){
					if(this.constate != 2)
						throw ex;
					if(GameSetting.getSetting().destselection){
						AmpedDialog.showErrorDialog(null,ex,this.getKWTManager());
						DestinationBoard d=new DestinationBoard();
						d.disableCloseButton();
						d.start();
						AmpedDialog.showAmpedDialog(d,this.getKWTManager());
					}else{
						throw ex;
					}
				}else{
					throw ex;
				}
			}
		}
	}
	public void backToTheMyRoom(){
		try{
			this.connectMyRoom(this.getUserInfo().useridhash);
			this.getStageConnector().getContainer().
			addActionListener(new WorldMapScene.ExitRoomListener());
		}catch(Exception ex){
			errorLogout(ex);
		}
	}
	
	public void gotoAnotherChannelPlayer(int entryid){
		try{
			// Set before leaving, while the room and channel are being exited.
			anotherChannelJump=true;
			
			exitGameRoom();
			exitChannel();
			ChannelInfo[] list=(ChannelInfo[])GetAmped2.ga2_2.command(
					"get_channels",null);
			
			setChannels(list);

			// the channel id is held in the top byte of the entry id
			ChannelInfo chinfo=chlist.getChannelInfo(entryid >>> 24);
			if(chinfo == null) throw new Exception();
			enterChannel(chinfo);
					
			setChannelUpdateMask(1);
			
			Integer res=null;
			try{ res=(Integer)command("invite_goto",new Integer(entryid)); }
			catch(Exception ex) {}
			
			// Any result other than 0, including a failed call, falls back to the my-room or
			// world-map start.
			if(res == null || res.intValue() != 0){
				if(GameSetting.getSetting().myroomstart){
					this.startFromMyroom();
				}else{
					ShutterManager.getManager().open();
					showWorldMap();
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			errorLogout(ex);
		}
	}
	
	public void invokeEpisode(StageConnector c, int ep, String serverid){
		// Cleared at every call, so a reward key from an earlier episode cannot reach this one.
		invrewardproc=null;
		// Ignored unless c is the current connector, so a late call from a replaced connector does
		// nothing.
		if(stagecon != c){
			return;
		}
		
 		c.conditionChange(7);
		StageConnector.Local lcon=new StageConnector.Local();

		InvokedEpisodeTask t=new InvokedEpisodeTask(ep, 1);
		t.rule.setMasterItemInfo(userdata.info.entryid,userdata.items);

		StageServer ss=new StageServer(new StageClient(stagecon.getStage().getOriginalClock()));
		ss.setTask(t);
		// The stage server gets a clone, so the episode does not change the live userdata.
		ss.putUserData(userdata.info.entryid,(UserData)userdata.clone());
		
		lcon.updateUserData(userdata);
		lcon.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		lcon.setStageServer(ss);
		lcon.setLoginInfo(userdata.info.entryid);
		lcon.login();
		lcon.getContainer().addActionListener(new ExitRoomListener());
		
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(lcon.getContainer());
			
 			// The remote connector is kept in both places, so the reward exchange and
 			// switchbackStageConnector can return to it.
 			if(c instanceof StageConnector.Remote){
				StageConnector.Remote rc=(StageConnector.Remote)c;
				orgstagecon=rc;
				lcon.orgstagecon=rc;
			}
 			
			stagecon=lcon;
		}
	}
	
	public void invokeEpisodeRequestRewardKey(InvokedEpisodeTask.RewardProc proc){
		if(orgstagecon != null){
			MatchingEvent e=MatchingEvent.create_3(
					orgstagecon.getPlayer().getID(),
					102,
					proc.getRewardHash());
			orgstagecon.sendToServer(e);
			// The proc is kept only when the request was sent, so invokeEpisodeRecievedRewardKey
			// has a target only in that case.
			invrewardproc = proc;
		}
		
	}
	public void invokeEpisodeRecievedRewardKey(Key key){
		if(invrewardproc != null)
			invrewardproc.calcAndSendRecord(key);
	}
	
	public void invokeEpisodeFinish(){
		// The proc is taken and cleared first, so a second call sends nothing. This call blocks
		// until the reward calculation has finished.
		InvokedEpisodeTask.RewardProc proc = invrewardproc;
		invrewardproc=null;
		if(orgstagecon != null && proc != null){
			if(!proc.isFinished()){
				proc.waitFinish();
			}
			MatchingEvent e=MatchingEvent.create_2(
					orgstagecon.getPlayer().getID(),
					101);
			e.args=new Object[]{proc.getRewardHash(),proc.getRewardTable()};
			orgstagecon.sendToServer(e);
		}
	}
	
	public void switchbackStageConnector(StageConnector c){
		// Only the connector saved as original can be switched back to. The reward from the
		// episode connector is copied onto it before it is made current again.
		if(orgstagecon == null || orgstagecon != c) return;
		stagecon.finishPlaybackRecord();
		orgstagecon = null;
		stagecon.sendBasicToServer(105);
		
		synchronized(KWTManager.PAINT_LOCK){
			c.gamereward=stagecon.gamereward;
			c.updateUserData(this.getUserData());
			root.layerAt(1).changeComponent(c.getContainer());
			stagecon=c;
		}
		return;
	}
	
	
	/**
	 * The viewer logs in with ssid 0. The remote connector is kept as orgstagecon so exitGameRoom
	 * also sends 105 to it.
	 */
	public void viewerGameInvoked(StageConnector c, BasicAmpedEvent e){
		if(stagecon != c)
			return;
		
		c.conditionChange(7);
		String addr=(String)e.args[0];
		
		StageConnector.Viewer vcon=new StageConnector.Viewer(conengine);
		vcon.updateUserData(userdata);
		vcon.setLoginInfo(entryid,userdata.info.useridhash,addr,0,"");

		vcon.setContainerRect(0,0,root.bnd.w,root.bnd.h);
		vcon.login();
		vcon.getContainer().addActionListener(new ExitRoomListener());
		synchronized(KWTManager.PAINT_LOCK){
			root.layerAt(1).changeComponent(vcon.getContainer());
			if(c instanceof StageConnector.Remote){
				StageConnector.Remote rc=(StageConnector.Remote)c;
				orgstagecon=rc;
			}
			stagecon=vcon;
		}
	}
	
	public int showRoomEnterPopup(GameRoomInfo i,boolean enableBooking,boolean invited){
		return RoomEnterPopup.showRoomEnterPopup(i, enableBooking, invited);
	}
	
	public int showRoomEnterPopup(GameRoomInfo i,boolean enableBooking){
		return RoomEnterPopup.showRoomEnterPopup(i, enableBooking, false);
	}
	
	
	public int showRoomEnterPopup(GameRoomInfo i){
		return showRoomEnterPopup(i,true,false);
	}
	
	
	boolean passwordinput(Component c,int pwdhash){
		
		AmpedPopupWindow p=new AmpedPopupWindow(
				LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/passwordpopup2.kwt")
		);
		
		
		Vector2D v0=getKWTManager().getCursorPos(new Vector2D());
		Vector2D v=LookAndFeel.getLAF().getSizeDimension();
		// The popup slides from the cursor to a point offset by half its width and a quarter of
		// its height, clipped to the screen size. For example, a 200x80 popup ends 100 right and
		// 20 down.
		p.setMotion(v0,p.clipPosition(new Vector2D(v0).add(
				(int)(p.bnd.w*0.5f),(int)(p.bnd.h*0.25f)
		),v));
		p.show(kwt);
		
		AmpedPopupWindow.smallInfoPopup("$charamake.error.noname",c,1);
		
		
		return false;
	}
	
	public void enterGameRoom(GameRoomInfo i) throws Exception{
		enterGameRoom(i, true);
	}
	
	public void enterGameRoom(GameRoomInfo i, boolean showerr) throws Exception{
		
		// The room is checked before anything is left. If this throws, the caller stays where it
		// is. Failures after this point are only printed.
		_test(i.addr,i.ssid,showerr);
		try{
			
			this.setShutter(i.gametype);
			
			exitGameRoom();
	
			connectGameRoom(i);
			
			setChannelUpdateMask(3);
			
			Component mc=root.layerAt(7).getComponent();
			if(mc instanceof AcceptMenuPanel){
				if(((AcceptMenuPanel)mc).gameRoomType != -1){
					((AcceptMenuPanel)mc).gameRoomType = -1;
				}
			}
			
			getStageConnector().getContainer().addActionListener(new ExitRoomListener());
				
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}
	
	
	public void enterGameRoomAsViewer(GameRoomInfo i) throws Exception{
		boolean showerr=true;
		try{
			// This test login runs before the current room is left, so a failed entry leaves the
			// current stage as it was.
			StageConnector.Remote.testViewerLogin(
					entryid, i.addr, i.ssid, conengine);
		}catch(AmpedException ae){
			if(showerr)AmpedDialog.showErrorDialog(null,ae,kwt);
			throw ae;
		}catch(Exception e){
			
			if(showerr){
				String s="$error.roomenter.etc";
				if(e instanceof AmpedException){
					switch(((AmpedException)e).getErrorID()){
					case 113 :
						s="$error.roomenter.fullmember";break;
					case 116:
						s="$error.roomenter.gamerunning";break;
					}
				}
				AmpedDialog.showCautionDialog(s, e, kwt);
			}
			throw e;
		}
		
		try{
			
			this.setShutter(i.gametype);
			
			exitGameRoom();
			checkEquip();
	
			_connect(i.addr,i.ssid,true);
			// A viewer session is a room, not a lounge, so storeNavigation will not save a lounge
			// position for it.
			lounge=null;
			gameroom=i;
			
			radio.setPause(true);
			bonus.setDisp(false);
			
			setChannelUpdateMask(3);
			
			getStageConnector().getContainer().addActionListener(new ExitRoomListener());
				
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}
	
}
