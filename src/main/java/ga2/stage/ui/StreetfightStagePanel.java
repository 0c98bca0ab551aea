/*
 * Drives the streetfight stage screen. Each frame it updates the local player's tech state, the
 * live player count and the open entry and record lists. Stage events add one small tab per player
 * and feed the tech panel. Stage panel events open a modal entry dialog on the event queue. When
 * that dialog closes, the code either sends an enter or equipment request to the server, or leaves
 * the room and shows reward, treasure and drop-item dialogs. The entry dialog and record window
 * list up to 20 rewards each. Both lists are sorted by the shared sort tabs, `sorttype`, `reward`
 * and the static `sorthistory`, and each list change re-sorts both.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.EquipDialog;
import ga2.client.ui.RankupEpisodePanel;
import ga2.client.ui.TalkScript;
import ga2.data.PlayTimeLimit;
import ga2.data.StreetfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ShutterManager;
import ga2.laf.amped2.TechStatePanel;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.StreetfightReward;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.Clock;

public class StreetfightStagePanel extends StagePanel {
	TechStatePanel techstate;
	Container exitmenu;
	TextFigure num;
	/**
	 * Starts at -1 so the first frame with a stage always writes the count text, even when no one
	 * is counted.
	 */
	int lastnum = -1;
	EnterPanel enterpanel;
	boolean exiting;
	RecordPanel recordpanel;
	boolean demomode;
	ListHandler list;
	StreetfightReward[] reward;
	/**
	 * Stays 0 unless the current lounge setting is a StreetfightData.
	 */
	int maxplayers;
	/**
	 * Item list taken at construction; later used to decide which dropped items the user can still
	 * receive.
	 */
	UserItems olditems = null;

	public StreetfightStagePanel(StageConnector c, float cw, float ch) {
		this(c,cw,ch,false);
	}
	
	/**
	 * Number of sort tabs per row; must match the length of tabname, sorttypetable and
	 * sorthistory.
	 */
	static final int tabnum = 3; 
	/**
	 * Named parts are looked up before init(), because init() calls techstate.init and may start
	 * the countdown; recordpanel is also created first so that list events can reach it.
	 */
	public StreetfightStagePanel(StageConnector c, float cw, float ch,boolean demo) {
		super(c);
		setRect(0,0,cw,ch);
		setStruct(LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_streetfight2.kwt"));
		tabcd = KWTManager.getLibrary().getPanel("playertab_l2");
		placeStageCanvas(con.getStageCanvas());
		techstate = (TechStatePanel)findNamedComponent("tech",this);
		exitmenu = (Container)findNamedComponent("exit",this);
		exitmenu.addActionListener(this);
		num = (TextFigure)findNamedFigure("num",this);
		
		recordpanel = new RecordPanel();
		demomode = demo;
		init();
		// With no GetAmped2 instance, o is null, so maxplayers keeps 0 and olditems stays null.
		Object o = GetAmped2.getAmped2() != null ? GameSetting.getSetting().getLounge(GetAmped2.getAmped2().getLoungeID()) : null;
		if(o instanceof StreetfightData)maxplayers = ((StreetfightData)o).maxplayers;
		if(GetAmped2.getAmped2() != null) olditems = GetAmped2.getAmped2().getUserData().items;
	}
	/**
	 * Counts players whose hash is nonzero and rewrites the "n/max" text only when the count
	 * changes. For example, 3 of 8 slots with hashes gives "3/8".
	 */
	public void updateFrame(){
		if(con.getPlayer() != null)techstate.update(con.getPlayer());
		if(enterpanel != null) enterpanel.updateFrame();
		if(recordpanel != null) recordpanel.updateFrame();
		if(con.getStage() != null){
			int n = 0;
			AmpedModel[] am = con.getStage().getPlayers();
			// Counting stops at the first null slot of the player array.
			for (int l=0;l<am.length && am[l] != null;l++){
				PlayerModel pm = (PlayerModel)am[l];
				if(pm.getUserInfo().useridhash != 0)n++;
			}
			if(n != lastnum){
				lastnum = n;
				num.setText(n+"/"+maxplayers);
			}
		}

		super.updateFrame();
	}
	
	
	
	/**
	 * Creates tabs for player models already on the stage, since later arrivals only come in
	 * through event 70.
	 */
	void init(){
		int num = stage.getModelNum();
		for(int l = 0;l < num;l++){
			AmpedModel m = stage.modelAt(l);
			if(m instanceof PlayerViewModel)addPlayer((PlayerViewModel)m);
		}
		if(stage.getCountDown() >= 0)startCountdown();
		techstate.init(con.getPlayer());
	}
	/**
	 * A tab that fails to build is logged and skipped, so the other players still get tabs.
	 */
	void addPlayer(PlayerViewModel m){
		try{
			SmallTab tab = new SmallTab();
			tab.setPlayer(m,true);
			add(tab);
			smalltabs.add(tab);
		}
		catch(Exception e){
			e.printStackTrace();
			System.err.println("SmallTab initialization failed.... ignored...");
		}
	}
	/**
	 * Linear search by player id; returns null when no live tab has that id.
	 */
	SmallTab getSmallTab(int srcid){
		for(SmallTab t : smalltabs){
			if(t.player != null && t.player.getID() == srcid)return t;
		}
		return null;
	}
	public KGLModel getPlayerFacePreview(int srcid){
		SmallTab tab = getSmallTab(srcid);
		return tab != null ? tab.getFacePreview() : null;
	}
	public TechStatePanel getTechStatePanel(){return techstate;}
	/**
	 * Routes the event to the source player's tab, and also to the tech panel when the local
	 * player sent it. Event 70 adds a tab for a newly added player view model. Event 116 resets
	 * the tech panel, passing whether the local player is alive.
	 */
	protected void processAmpedEvent(int pid,AmpedEvent e) {
		if(e.srcid >= 0){
			SmallTab t = getSmallTab(e.srcid);
			if(t != null)t.processAmpedEvent(e);
		}
		if(e.srcid == con.getPlayer().getID())techstate.processAmpedEvent(e);
		
		switch(e.id){
		case 70:{
			AmpedModel m = stage.getModel(e.srcid);
			if(m instanceof PlayerViewModel){
				addPlayer((PlayerViewModel)m);
			}
		} break;
		case 116:
			if(e.srcid == con.getPlayer().getID()){
				techstate.reset(con.getPlayer(),!con.getPlayer().isDead());
			}
			break;
		}
		super.processAmpedEvent(pid,e);
	}
	/**
	 * Subids 9 and 11 open the entry dialog, and only 11 enables its equip button. Subid 10
	 * refreshes both lists. In each case args[0] must be a StreetfightReward array.
	 */
	protected void processStagePanelEvent(StagePanelEvent e){
		switch(e.subid){
		case 9:
		case 11:
			StreetfightStagePanel.this.showStreetfightEnter(e);
			if(recordpanel != null) recordpanel.setPlayers((StreetfightReward[])e.args[0]);
			break;
		case 10:{
			if(enterpanel != null) enterpanel.setPlayers((StreetfightReward[])e.args[0]);
			if(recordpanel != null) recordpanel.setPlayers((StreetfightReward[])e.args[0]);
			break;
		}
		default :
			super.processStagePanelEvent(e);
		}
	}

	/**
	 * On press, key 9 opens the record window if it is closed. Key 27, outside demo mode, locks
	 * the controller during a force-exit prompt of up to 5000 ms. If that prompt returns true, an
	 * exit action with modifiers -1 goes through actionPerformed.
	 */
	protected boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 401:
			switch(e.getKeyCode()){
			case 9:
				if(recordpanel != null) if(!recordpanel.isOpen) recordpanel.show(getKWTManager());
				return true;
			case 27:
				if(!demomode){
					con.getController().setEnabled(false);
					if(showForceExit(5000)){
						con.getController().setEnabled(true);
						ActionEvent ae = new ActionEvent(33024,-1,"exit");
						ae.setSource(con.getContainer());
						actionPerformed(ae);
					}
					// Reached on both prompt outcomes, so the controller is never left disabled.
					con.getController().setEnabled(true);
				}
				return true;
			default:
				return super.processKeyEvent(e);
			}
		case 402:
			switch(e.getKeyCode()){
			case 9:
				// There is no break here, so after hiding the window the release still falls
				// through to the parent's handling.
				if(recordpanel != null) if(recordpanel.isOpen) recordpanel.hide();
			default:
				return super.processKeyEvent(e);
			}
		default:
			return super.processKeyEvent(e);
		}
	}
	/**
	 * An "exit" command leaves the game room, passing true only for the -1 modifiers set by the
	 * key path, and then reposts the event to the stage container. If exitGameRoom throws, the
	 * event is not forwarded. A click on the exit menu sends request 51, locks the controller and
	 * sets exiting for the next entry dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if("exit".equals(e.getActionCommand())){
			try{
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if(ga2 != null) ga2.exitGameRoom((e.getModifiers() == -1));
			}catch(Exception nge){
				nge.printStackTrace();
				return;
			}
			con.getContainer().postEvent(e);
			return;
		}
		Object src = e.getSource();
		if(src == exitmenu){
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),51));
			playSound(1029);
			exitmenu.performMethod("blink");
			con.getController().setEnabled(false);
			exiting = true;
		}
	}
	/**
	 * Work is deferred to the event queue through a zero timer. A second request while the dialog
	 * is alive is dropped. enterpanel and the list wiring change under PAINT_LOCK so that frame
	 * updates see a complete panel. After showAmpedDialog returns, ep.state selects the outcome: 1
	 * sends request 50, 2 sends request 53 with the edited user info, and anything else leaves the
	 * room with rewards.
	 */
	void showStreetfightEnter(final AmpedEvent e){
		KWTManager.getEventQueue().postEvent(new TimerEvent(0,null) {
			public void timerInvoked(TimerEvent te) {
				if(enterpanel != null) return;        // panel is alive...
				boolean enableEquip = false;
				if(demomode)enableEquip = true;
				else if(e instanceof StagePanelEvent) enableEquip = (((StagePanelEvent)e).subid == 11);
				KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sfenter2.kwt");
				Container c = srt.createContainer(srt.getLibrary());
				
				EnterPanel ep = new EnterPanel(enableEquip,demomode);
				list = new ListHandler();
				StreetfightReward[] r = (StreetfightReward[])((BasicAmpedEvent)e).args[0];
				synchronized(KWTManager.PAINT_LOCK){
					enterpanel = ep;
					// When the exit menu was used, the dialog's exit button stays disabled for
					// 5000 ms. The flag is then cleared so that only one dialog is affected.
					ep.setContainer(c,exiting ? 5000 : 0);
					exiting = false;
					Container[] container = new Container[2];
					for(int i=0 ; i<container.length ; i++) container[i] = (Container)findNamedComponent("listtab"+i,ep.cnt);
					list.setContainer(container);
					ep.setPlayers(r);
				}
				try{Thread.sleep(500);}catch(Exception ex){}
				playSound(1029);
				AmpedDialog.showAmpedDialog(c,getKWTManager());
				synchronized(KWTManager.PAINT_LOCK){
					enterpanel = null;
				}
				if(ep.state == 1)con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),50));
				else if(ep.state == 2){
					UserInfo ui = ep.getNewUserInfo();
					if(ui != null){
						con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),53,ui));
						if(demomode) con.updateUserData(ui);
					}
				}
				else{
					GetAmped2 ga2 = GetAmped2.getAmped2();
					// Without a GetAmped2 instance this branch ends here and posts no exit action.
					if(ga2 == null) return;	
					int eid = con.getPlayer().getEntryID();
					try{
						ga2.exitGameRoom();
					}catch(Exception nge){
						nge.printStackTrace();
						return;
					}
					ShutterManager.getManager().open();
					UserData ud = ga2.getUserData();
					StreetfightReward myr = findReward(eid,r);
					GameSetting set = GameSetting.getSetting();
					StreetfightData stdata = myr != null ? (StreetfightData)set.getLounge(myr.loungeid) : null;
					// Rewards are scaled only when something was earned. For example, getscore 200
					// with a user bonus of 10 becomes 200*110/100 = 220, and a lounge ratio of 1.5
					// makes it 330; the compound float multiply truncates back to int. The bonus
					// is kept, and scaled the same way, only if isGetBonus accepts the new
					// getscore.
					if(myr != null && myr.getscore+myr.bonus > 0){
						myr.getscore = myr.getscore * (100+ud.getBonusScore()) / 100;
						if(stdata.bonusratio != 1.0f)myr.getscore *= stdata.bonusratio;
						myr.bonus = myr.isGetBonus(myr.getscore) ? myr.bonus * (100+ud.getBonusScore()) / 100 : 0;
						if(stdata.bonusratio != 1.0f)myr.bonus *= stdata.bonusratio;
						// Play-time limits are applied after the bonus scaling and before anything
						// is shown. The limit comes from FCM data when sdoa is set, and from
						// elapsed play seconds otherwise.
						if(set.playtimelimitenabled && PlayTimeLimit.getFlag(8)){
							if(set.sdoa){
								PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(ud.talkflags);
								PlayTimeLimit.calcReward(myr,ld);
							}else{
								if(PlayTimeLimit.getFlag(4)) ga2.updateServerTime();
								int sec = ga2.getPlayTime(ud.talkflags);
								PlayTimeLimit.calcReward(myr,sec);
							}
						}
						TournamentRewardPanel p = new TournamentRewardPanel();
						p.setup(myr.score,myr.getscore,myr.bonus);
						AmpedDialog.showAmpedDialog(p,getKWTManager());
						// A treasure roll happens only when the lounge's treasureid indexes a
						// non-null entry of streettreasures; the roll uses getscore plus bonus.
						if(stdata.treasureid != 0 && set.streettreasures != null
							&& set.streettreasures.length > stdata.treasureid
							&& set.streettreasures[stdata.treasureid] != null){
							ArrayList treasure = set.streettreasures[stdata.treasureid].getTreasure(myr.getscore+myr.bonus);
							if(!treasure.isEmpty()){
								UserItems.TerminableItem[] item = new UserItems.TerminableItem[treasure.size()];
								for(int i=0;i<item.length;i++) item[i]  = (UserItems.TerminableItem)treasure.get(i);
								TreasureGetPanel2 t = new TreasureGetPanel2();
								t.setup(0,0,item);
								AmpedDialog.showAmpedDialog(t,getKWTManager());
							}
						}
						// Compares the episode rank for the user's current rank with the one for
						// the rank matching myr.score, and shows the panel only when it rose.
						if(RankupEpisodePanel.isShow()){
							int eprank = ud.guardian.getEpisodeRank(ud.info.getRank(true).idx);
							int oldeprank = ud.guardian.getEpisodeRank(GameSetting.getSetting().rank.getRank(myr.score).idx);
							if(eprank > oldeprank){
								RankupEpisodePanel rep = new RankupEpisodePanel(eprank);
								AmpedDialog.showAmpedDialog(rep,getKWTManager());
							}
						}
					}
					
					// For money items, id is the amount: kind 23 adds to addrm and other kinds add
					// to addgm. Other items are kept only if the item list captured at
					// construction can still take them.
					if(myr != null && myr.busternpcdropitem != null){
						UserItems.TerminableItem addi[] = null;							
							ArrayList a = new ArrayList();
							int addgm = 0, addrm = 0;
							for(int i=0;i<myr.busternpcdropitem.size();i++){
								UserItems.TerminableItem item = (UserItems.TerminableItem)myr.busternpcdropitem.get(i);
								if(item.isMoney()){
									if (item.kind == 23)	addrm += item.id;
									else addgm += item.id;
								}
								else if(olditems.isGetable(item)) a.add(item);
							}
							if(a.size() > 0) addi = (UserItems.TerminableItem[]) a.toArray(new UserItems.TerminableItem[a.size()]);
	
							if(addi != null){
								// at most 9 items per panel; money is shown on the first one only
								if(addi.length > 9){
									// For example, 20 items give three panels starting at 0, 9 and
									// 18.
									for(int n=0;n<addi.length;n+=9){
										UserItems.Item lis[] = TalkScript.getArray(addi,n,n+9);
										TreasureGetPanel2 t = new TreasureGetPanel2();
										t.setup(n == 0 ? addgm : 0,n == 0 ? addrm : 0,lis);
										AmpedDialog.showAmpedDialog(t,getKWTManager());
									}
								}
								else{
									TreasureGetPanel2 t = new TreasureGetPanel2();
									t.setup(addgm,addrm,addi);
									AmpedDialog.showAmpedDialog(t,getKWTManager());
								}
							}
					}
					
					// Posted once every reward dialog has closed, with modifiers 0.
					ActionEvent ae = new ActionEvent(33024,0,"exit");
					ae.setSource(con.getContainer());
					con.getContainer().postEvent(ae);
				}
			}
		});
	}
	/**
	 * Linear search by entry id; returns null when the local entry is absent.
	 */
	private StreetfightReward findReward(int eid,StreetfightReward[] r){
		for(int l=0;l<r.length;l++) if(r[l].entryid == eid) return r[l];
		return null;
	}

	/**
	 * One entry dialog's controller. state stays 0 when the dialog ends through exit, becomes 1 on
	 * enter, and becomes 2 on enter with changed equipment. nextreq schedules a list refresh
	 * request 4000 ms after each list update. exittime forces an exit click 15000 ms after setup
	 * or after the equipment dialog closes.
	 */
	class EnterPanel implements KeyListener,ActionListener{
		Container cnt,enter,exit,equip;
		PlayerInfo[] p;
		int state;
		int nextreq = Integer.MAX_VALUE;
		int exittime = Integer.MAX_VALUE;
		EquipDialog equipPanel;
		boolean enableEquip,editingEquipment;
		long timer;
		boolean demomode;
		boolean frameUpdated;
		boolean exiting;
		EnterPanel(boolean enable,boolean demo){enableEquip = enable;demomode = demo;}
		
		/**
		 * t delays enabling the exit button, and demo mode hides that button. Slots p0 to p19 are
		 * bound here, so setPlayers can fill at most 20 rows.
		 */
		void setContainer(Container c,int t){
			cnt = c;
			enter = (Container)findNamedComponent("enter",c);
			exit = (Container)findNamedComponent("exit",c);
			equip = (Container)findNamedComponent("equip",c);
			enter.addActionListener(this);
			exit.addActionListener(this);
			equip.addActionListener(this);
			enter.addKeyListener(this);
			equip.setHelpValue(GameSetting.getSetting().getLocalText("$streetfight.help.equip"));
			if(!enableEquip) equip.setVisible(false);
			timer = System.currentTimeMillis() + t;
			if(t > 0) exit.setEnabled(false);
			if(demomode) exit.setVisible(false);
			p = new PlayerInfo[20];
			for (int l=0;l<p.length;l++){
				p[l] = new PlayerInfo();
				p[l].setContainer(l,(Container)findNamedComponent("p"+l,c));
			}
			exittime = Clock.time() + FORCED_EXITTIME;
		}
		/**
		 * Timers pause while equipment is being edited. In demo mode the first frame posts an
		 * equip action so the equipment dialog opens at once. The forced exit fires only once,
		 * because exittime is reset, and only while a KWTManager exists.
		 */
		public void updateFrame(){
			if(System.currentTimeMillis() > timer) exit.setEnabled(true);
			if(editingEquipment) return;
			if(!frameUpdated && demomode){
				ActionEvent ev = new ActionEvent(33024,0);
				ev.setSource(equip);
				KWTManager.getEventQueue().postEvent(ev);
			}
			if(Clock.time() >= nextreq){
				nextreq = Integer.MAX_VALUE;
				con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),52));
			}
			if(Clock.time() >= exittime && !demomode){
				KWTManager m = getKWTManager();
				if(m != null){
					ActionEvent ev = new ActionEvent(33024,0);
					ev.setSource(exit);
					KWTManager.getEventQueue().postEvent(ev);
					exittime = Integer.MAX_VALUE;
				}
			}
			frameUpdated = true;
		}
		static final int FORCED_EXITTIME = (15000);
		/**
		 * Waits for the blink before ending the dialog, and re-enables the controller that the
		 * exit menu may have locked. State 2 is chosen only if an equipment dialog was opened and
		 * it reports new user info.
		 */
		private void enter(){
			enter.playSound(1004);
			enter.performMethodAndWait("blink");
			con.getController().setEnabled(true);
			state = 1;
			if(enableEquip && equipPanel != null){
				equipPanel.applyAvatorShortcuts();
				if(getNewUserInfo() != null) state = 2;
			}
			((AmpedDialog)cnt.getParent()).end();
		}
		public void keyPressed(KeyEvent e){
			if(e.getID() == 401){
				switch(e.getKeyCode()){
				// Key 10 on press behaves like clicking enter.
				case 10 : enter();
				}
			}
		}
		public void keyReleased(KeyEvent e){}
		public void keyTyped   (KeyEvent e){}
	  
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == enter){enter();}
			else if(src == exit){
				// Set before ending so that an equip action still queued, such as the demo
				// auto-open, is ignored.
				exiting = true;
				exit.playSound(1004);
				exit.performMethodAndWait("blink");
				((AmpedDialog)cnt.getParent()).end();
			}
			else if(src == equip){
				if(exiting) return;
				equip.playSound(1004);
				equip.performMethodAndWait("blink");
				showEquip();
			}
		}
		/**
		 * Sorts r in place with the current sort keys and stores it in the outer reward so that
		 * sort tabs can re-sort it later. r may hold at most 20 entries; the rows beyond it are
		 * cleared.
		 */
		void setPlayers(StreetfightReward[] r){
			if(list != null) Arrays.sort(r,new StreetfightPlayerComparator(list.sorttype));
			reward = r;
			for(int l=0;l<r.length;l++) p[l].setRecord(r[l]);
			for(int l=r.length ; l<20 ; l++) p[l].setRecord(null);
			nextreq = Clock.time() + 4000;
		}
		/**
		 * editingEquipment pauses updateFrame's timers while the equipment dialog is shown.
		 * Afterwards, a timed-out dialog forces exit on the next frame; otherwise a fresh 15000 ms
		 * window starts.
		 */
		void showEquip(){    
			if(Clock.time() >= exittime) return;//forced exit maybe, too late to show equip panel
			editingEquipment = true;
			if(equipPanel == null) equipPanel = new EquipDialog(con,con.getUserData(),!demomode,demomode);
			equipPanel.show(cnt);
			editingEquipment = false;
			if(equipPanel.isTimeup())exittime = Clock.time();
			else exittime = Clock.time() + FORCED_EXITTIME;
		}
		/**
		 * Only valid once showEquip has created equipPanel, which enter() checks first.
		 */
		UserInfo getNewUserInfo(){return equipPanel.getNewUserInfo();}
	}
	/**
	 * Holds two rows of three sort tabs, one row per list. sorttype[i] indexes sorttypetable[i]: 0
	 * leaves key i off and 1 turns it on. Setup starts with kills selected and its sort on.
	 */
	class ListHandler{
		SortTab[][] sorttab;
		int selectsorttype = 0;
		int[] sorttype = new int[3]; 
		
		void setContainer(Container[] c){
			sorttab = new SortTab[2][];
			for(int i=0;i<sorttab.length;i++){
				sorttab[i] = new SortTab[tabnum];
				for(int l=0 ; l<tabnum ; l++) sorttab[i][l] = new SortTab(l,(Container)findNamedComponent(tabname[l],c[i]));
			}
			sorttab[0][0].cnt.performMethod("select");
			sorttype[0] = 1;
		}
	}
	/**
	 * Hovering highlights any tab that is not selected. A press deselects the current tab in both
	 * rows, records this key as most recent in sorthistory, sets its sort type and re-sorts both
	 * lists.
	 */
	class SortTab extends MouseAdaptor{
		int id;
		Container cnt;
		SortTab(int i,Container c){
			id = i;
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
	  
		public void mouseEntered(MouseEvent e){
			if(list.selectsorttype != id) cnt.performMethod("select");
		}
		public void mouseExited(MouseEvent e){
			if(list.selectsorttype != id) cnt.performMethod("deselect");
		}
		public void mousePressed(MouseEvent e){
			for(int i=0 ; i<list.sorttab.length ; i++) list.sorttab[i][list.selectsorttype].cnt.performMethod("deselect");
			boolean changesorttype = (list.selectsorttype != id);
			if(changesorttype){
				// Position 0 means most recent and -1 means never used. For example, {-1,-1,-1}
				// becomes {-1,0,-1} after pressing die, then {-1,1,0} after score. Pressing die
				// again bumps only entries at or below its old 1, giving {-1,0,1}.
				if(sorthistory[id] == -1){
					sorthistory[id] = 0;
					for(int i=0;i<sorthistory.length;i++) if(i != id && sorthistory[i] != -1) sorthistory[i]++;
				}
				else{
					for(int i=0;i<sorthistory.length;i++) if(i != id && sorthistory[i] != -1 && sorthistory[i] <= sorthistory[id]) sorthistory[i]++;
					sorthistory[id] = 0;
				}
			}
			// With every table length at 2, stepping from 1 wraps back to 1 in either direction. A
			// newly chosen tab is also forced to 1 below.
			if((e.getModifiers() & 0x40) != 0){
				list.sorttype[id]++;
				if(list.sorttype[id] >= sorttypetable[id].length) list.sorttype[id] = 1;
			}
			else if((e.getModifiers() & 0x80) != 0){
				list.sorttype[id]--;
				if(list.sorttype[id] <= 0) list.sorttype[id] = sorttypetable[id].length-1;
			}
			if(changesorttype) list.sorttype[id] = 1;
			list.selectsorttype = id;
			if(enterpanel != null) enterpanel.setPlayers(reward);
			if(recordpanel != null) recordpanel.setPlayers(reward);
		}
	}
	static String[] tabname = {"killsort","diesort","scoresort"};
	static int[][] sorttypetable = new int[][]{ new int[]{0,1},new int[]{0,1},new int[]{0,1} };
	/**
	 * Static, so the history is shared by every panel and lasts for the whole process.
	 */
	static int[] sorthistory = new int[]{-1,-1,-1};
	// weight of a sort key by its position in the sort history
	static final int[] sortscore = new int[]{1024*1024,128,1};
	/**
	 * Each key's weight is 0 or 1 from sorttypetable. compare adds the sign of each enabled key's
	 * difference times its history weight, so the most recent key dominates. Kills and score sort
	 * descending and deaths ascending. For example, with kills most recent and score next, a with
	 * 5 kills against b with 3 adds -1048576 and a higher score for b adds 128; the result is
	 * negative, so a sorts first.
	 */
	class StreetfightPlayerComparator implements Comparator<StreetfightReward>{
		int[] score = new int[3];
		
		StreetfightPlayerComparator(int[] type){
			for(int i=0;i<3;i++) score[i] = sorttypetable[i][type[i]];
		}
		public int compare(StreetfightReward a,StreetfightReward b){
			int sc = 0;
			if(score[0] > 0) sc += getScore(0,Math.abs(score[0]),b.killpt - a.killpt);
			if(score[1] > 0) sc += getScore(1,Math.abs(score[1]),a.diept - b.diept);
			if(score[2] > 0){ 
				// Score here counts the bonus only when it was earned, matching what each row
				// displays.
				int bonus1 = b.getscore + (b.isGetBonus(b.getscore) & true ? b.bonus : 0);
				int bonus2 = a.getscore + (a.isGetBonus(a.getscore) & true ? a.bonus : 0); 
				sc += getScore(2,Math.abs(score[2]),bonus1 - bonus2);
			}
			return sc;
		}
		/**
		 * Keys never selected get weight 1, and the others use sortscore at their history
		 * position.
		 */
		private int getScore(int index,int pts,long i){
			int diff = (i < 0) ? -1 : (i > 0) ? 1 : 0;
			return (pts * diff) * (sorthistory[index] == -1 ? 1 : sortscore[sorthistory[index]]);
		}
	}

	/**
	 * A record window shown while the key is held. It is centered on screen, has 20 rows and is
	 * sorted like the entry list. It requests a refresh 4000 ms after each update, but only when a
	 * local player exists.
	 */
	class RecordPanel extends Window{
		KWTStruct srt;
		PlayerInfo[] pi;
		boolean isOpen = false;
		int nextreq = Integer.MAX_VALUE;
		public RecordPanel(){
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sfrecord2.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			p.setPosition(v.x,v.y);
			updateMatrix();
			pi = new PlayerInfo[20];
			for(int l=0;l<20;l++){
				pi[l] = new PlayerInfo();
				pi[l].setContainer(l,(Container)findNamedComponent("p"+l,this));
			}        
		}
		void setPlayers(StreetfightReward[] r){
			if(list != null) Arrays.sort(r,new StreetfightPlayerComparator(list.sorttype));
			// Null entries leave their row unchanged.
			for(int l=0;l<r.length;l++) if(r[l] != null) pi[l].setRecord(r[l]);
			for(int l=r.length ; l<20 ; l++) pi[l].setRecord(null);
			nextreq = Clock.time() + 4000;
		}

		/**
		 * isOpen lets the key handler avoid showing the window twice or hiding it when closed.
		 */
		public void show(KWTManager m){ isOpen = true;super.show(m, false); }
		public void hide(){ isOpen = false; end(); }
		public void updateFrame(){
			if(Clock.time() >= nextreq){
				nextreq = Integer.MAX_VALUE;
				if(con.getPlayer() != null)con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),52));
			}
			super.updateFrame();
		}
	}
  
	/**
	 * One list row. Its rank text is fixed at slot+1, so the rank follows sort order. defNameRect
	 * keeps the original name box so it can be restored before each record.
	 */
	class PlayerInfo{
		Container cnt;
		TextFigure rank,name,uidhash;
		KGLCanvas face;
		FacePreview preview;
		TextFigure kill,die,score;
		ImageFigure clientMark;
		ImageFigure gtype;    // guard type
		Rect2D defNameRect = new Rect2D();
		
		void setContainer(int i,Container c){
			cnt = c;
			rank = (TextFigure)findNamedFigure("rank",c);
			name = (TextFigure)findNamedFigure("name",c);
			uidhash = (TextFigure)findNamedFigure("uidhash",c);
			face = (KGLCanvas)findNamedComponent("face",c);
			kill = (TextFigure)findNamedFigure("kill",c);
			die = (TextFigure)findNamedFigure("die",c);
			score = (TextFigure)findNamedFigure("score",c);
			clientMark = (ImageFigure)findNamedFigure("clientmark",c);
			rank.setText((i+1)+"");
			gtype = (ImageFigure)findNamedFigure("gtype",c);
			name.getRect(defNameRect);
		}
		void setRecord(StreetfightReward r){
			if(r != null){
				// The stage player is found by entry id; when no player matches, only the name is
				// replaced with "???".
				PlayerViewModel pvm = (PlayerViewModel)stage.getPlayerForEntryID(r.entryid);
				name.setRect(defNameRect.x,defNameRect.y,defNameRect.w,defNameRect.h);
				if(pvm != null){
					name.setText(pvm.getName());
					name.reduceStrWidth();
					preview = new FacePreview(pvm);
					face.setKGL(preview);
					setGuard(pvm.guardmode);
					if( uidhash != null ){
						// The hash appears only when the local user's settings allow it.
						if( con.getUserData().info.isShowHash() ){
							uidhash.setText( "(" + pvm.getUserInfo().useridhash + ")" );
						} else {
							uidhash.setText( "" );
						}
					}
				}
				else{
					name.setText("???");
				}
				kill.setText(Integer.toString(r.killpt));
				die.setText(Integer.toString(r.diept));
				int sc = r.getscore + (r.isGetBonus(r.getscore) & true ? r.bonus : 0);
				score.setText(sc+"");
				// "me" marks the local player's row, and other filled rows get "enable".
				cnt.performMethod(r.entryid == con.getPlayer().getEntryID() ? "me" : "enable");
				if(clientMark != null){
					// マッククライアントであることを表示.
					clientMark.setTexture( null );
					GetAmped2 ga2 = GetAmped2.getAmped2();
					if( ga2 != null ){
						UserInfo ui = ga2.getUserInfoByEntryID( r.entryid );
						if( ui != null && ui.mac ){
							clientMark.setTexture(KWTManager.getLibrary().getImage("icon_mac"));
							// The name box shrinks by 16 to make room for the mark.
							name.setRect(defNameRect.x,defNameRect.y,defNameRect.w-16,defNameRect.h);
							name.reduceStrWidth();
						}
					}
				}
			}
			else{
				face.setKGL((KGLModel)null);
				setGuard(-1);
				cnt.performMethod("disable");
			}
		}
		/**
		 * -1 clears the icon, 0 selects the "a" image and any other mode the "m" image.
		 */
		void setGuard(int guardmode){
			if(gtype == null)return;
			gtype.setImageName(guardmode != -1 ? "$kwtamped2/guard_s"+(guardmode == 0 ? "a" : "m")+".agi" : null);
		}
	}
	/**
	 * Removes itself from smalltabs on disappear so that event routing stops finding it.
	 */
	class SmallTab extends PlayerSmallTab{
		protected StageCanvas getStageCanvas(){ return con.getStageCanvas(); }
		public void disappear(){ 
			smalltabs.remove(this);
			super.disappear();
		}
	}
	ArrayList<SmallTab> smalltabs = new ArrayList<SmallTab>();
	ContainerData tabcd;
}
