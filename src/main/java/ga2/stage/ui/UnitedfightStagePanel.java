/*
 * Runs the in-stage screen of a united-fight lounge. It keeps per-player small tabs, the technique
 * panel and the live player and NPC counts up to date each frame, and reacts to stage-panel events
 * by opening an entry dialog that lists every participant. That dialog runs on an event-queue
 * timer callback and ends in one of three ways: the player enters, re-enters with changed
 * equipment, or leaves. Leaving exits the room and shows the reward, treasure, drop-item and NPC
 * panels before an "exit" action is posted. Holding Tab shows a record window with the same list.
 * Both lists sort through one comparator whose key weights come from static click-recency tables
 * that SortTab updates.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.EquipDialog;
import ga2.client.ui.RankupEpisodePanel;
import ga2.client.ui.TalkScript;
import ga2.data.PlayTimeLimit;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.GetPracticeNpcPanel;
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

/**
 * Stage panel for UNITED FIGHT(united)
 */
public class UnitedfightStagePanel extends StagePanel{
	/**
	 * Ranks rewards on up to three keys: more kill points first, fewer die points first, and
	 * higher score plus bonus first. A key counts only if its entry in score is 1, that is,
	 * sorttypetable[i][1]. Each active key adds its weight times the sign of the difference,
	 * scaled by the recency weight of that column.
	 */
	class StreetfightPlayerComparator implements Comparator<StreetfightReward>{
		/**
		 * Filled once in the constructor, so a change of sort type needs a new comparator; both
		 * setPlayers methods build one per sort.
		 */
		int score[]=new int[tabnum];
		StreetfightPlayerComparator(int type[]){
			for(int i=0;i<tabnum;i++){
				score[i]=sorttypetable[i][type[i]];
			}
		}
		@Override
		public int compare(StreetfightReward a,StreetfightReward b) {
			int sc=0;
			if(score[0]>0) sc+=getScore(0,Math.abs(score[0]),b.killpt-a.killpt);
			if(score[1]>0) sc+=getScore(1,Math.abs(score[1]),a.diept-b.diept);
			if(score[2]>0) sc+=getScore(2,Math.abs(score[2]),(b.getscore+b.bonus)-(a.getscore+a.bonus));
			return sc;
		}
		/**
		 * Reduces the difference to its sign so only the order matters. Example: a has 3 kills, b
		 * has 5, and the kill column was clicked last (sorthistory[0]=0). The difference is 2, its
		 * sign is 1, so the result is 1*1*0x100000 and a sorts after b.
		 */
		private int getScore(int id,int _score,long i){
			int diff=(i<0?-1:i>0?1:0);
			return _score*diff*(sorthistory[id]==-1?1:sortscore[sorthistory[id]]);
		}
	}
	
	ContainerData tabcd;
	TechStatePanel techstate;
	ArrayList<SmallTab> smalltabs=new ArrayList<SmallTab>();
	Container exitmenu;
	TextFigure mfnum;
	TextFigure npcnum;
	/**
	 * Starts at -1 so the first counted frame always writes the player count.
	 */
	int lastnum=-1;
	EnterPanel enterpanel;
	boolean exiting;
	RecordPanel recordpanel;
	ListHandler list;
	/**
	 * The last array sorted by EnterPanel.setPlayers; SortTab re-sorts it when a column is
	 * clicked.
	 */
	StreetfightReward reward[];
	int maxplayers;
	
	/**
	 * The items reference taken at construction; the drop-item code checks it with isGetable. It
	 * stays null when no client instance exists.
	 */
	UserItems olditems=null;
	
	/**
	 * Number of sort columns; it must match the lengths of tabname, sorttypetable, sorthistory and
	 * sortscore.
	 */
	static final int tabnum=3;
	/**
	 * constructor
	 */
	public UnitedfightStagePanel(StageConnector c,float cw,float ch){
		super(c);
		setRect(0,0,cw,ch);
		
		setStruct(LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_unitedfight2.kwt"));
		
		tabcd=KWTManager.getLibrary().getPanel("playertab_l2");
		
		placeStageCanvas(con.getStageCanvas());
		
		techstate=(TechStatePanel)findNamedComponent("tech",this);
		
		exitmenu=(Container)findNamedComponent("exit",this);
		exitmenu.addActionListener(this);
		
		mfnum=(TextFigure)findNamedFigure("mfnum",this);
		npcnum=(TextFigure)findNamedFigure("npcnum",this);
		TextFigure vs=(TextFigure)findNamedFigure("vstext",this);
		vs.reduceStrWidth();
		
		recordpanel=new RecordPanel();
		
		init();
		
		Object o=GameSetting.getSetting().getLounge(GetAmped2.getAmped2().getLoungeID());
		if(o instanceof UnitedfightData){
			maxplayers=((UnitedfightData)o).maxplayers;
		}
		if(GetAmped2.getAmped2()!=null) olditems=GetAmped2.getAmped2().getUserData().items;
	}
	
	@Override
	public void updateFrame(){
		if(con.getPlayer()!=null) techstate.update(con.getPlayer());
		if(enterpanel!=null) enterpanel.updateFrame();
		if(recordpanel!=null) recordpanel.updateFrame();
		
		if(con.getStage()!=null){
			int n=0;
			AmpedModel am[]=con.getStage().getPlayers();
			for(int l=0;l<am.length&&am[l]!=null;l++){
				PlayerModel pm=(PlayerModel)am[l];
				if(pm.getUserInfo().useridhash!=0) n++;
			}
			if(n!=lastnum){
				lastnum=n;
				mfnum.setText(""+n);
			}
		}
		super.updateFrame();
	}
	
	/**
	 * Adds a tab for every PlayerViewModel already on the stage, and starts the countdown only
	 * when the stage countdown is zero or more.
	 */
	void init(){
		int num=stage.getModelNum();
		for(int l=0;l<num;l++){
			AmpedModel m=stage.modelAt(l);
			if(m instanceof PlayerViewModel){
				addPlayer((PlayerViewModel)m);
			}
		}
		
		if(stage.getCountDown()>=0) startCountdown();
		
		techstate.init(con.getPlayer());
	}
	
	/**
	 * After adding, it walks the list backwards to remove NPC tabs at zero HP.
	 * SmallTab.disappear() removes the tab from smalltabs, so a forward walk would skip the entry
	 * after each removal. Any failure is logged and the tab is dropped.
	 */
	void addPlayer(PlayerViewModel m){
		try{
			SmallTab tab=new SmallTab();
			tab.setPlayer(m,!m.isNPC());
			add(tab);
			smalltabs.add(tab);
			
			for(int i=smalltabs.size()-1;i>=0;i--){
				if(smalltabs.get(i).player.isNPC()&&smalltabs.get(i).hp.getHP()==0){
					smalltabs.get(i).disappear();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("SmallTab initialization failed.... ignored...");
		}
	}
	
	/**
	 * Linear search by model ID; returns null when no tab matches or a tab has no player.
	 */
	SmallTab getSmallTab(int srcid){
		for(SmallTab t:smalltabs){
			if(t.player!=null&&t.player.getID()==srcid) return t;
		}
		return null;
	}
	
	@Override
	public KGLModel getPlayerFacePreview(int srcid){
		SmallTab tab=getSmallTab(srcid);
		return tab!=null?tab.getFacePreview():null;
	}
	
	@Override
	public TechStatePanel getTechStatePanel(){
		return techstate;
	}
	
	@Override
	protected void processAmpedEvent(int pid,AmpedEvent e){
		npcnum.setText(""+stage.getNpcNum());
		
		if(e.srcid>=0){
			SmallTab t=getSmallTab(e.srcid);
			if(t!=null) t.processAmpedEvent(e);
		}
		if(e.srcid==con.getPlayer().getID()) techstate.processAmpedEvent(e);
		
		switch(e.id){
		case 70:
			AmpedModel m=stage.getModel(e.srcid);
			// A newly reported model gets a tab only when it is a PlayerViewModel.
			if(m instanceof PlayerViewModel) addPlayer((PlayerViewModel)m);
			break;
		case 116:
			if(e.srcid==con.getPlayer().getID()) techstate.reset(con.getPlayer(),!con.getPlayer().isDead());
			break;
		}
		super.processAmpedEvent(pid,e);
	}
	
	@Override
	protected void processStagePanelEvent(StagePanelEvent e){
		switch(e.subid){
		case 9:
		case 11:
			showStreetfightEnter(e);
			if(recordpanel!=null) recordpanel.setPlayers((StreetfightReward[])e.args[0]);
			break;
		case 10:
			if(enterpanel!=null) enterpanel.setPlayers((StreetfightReward[])e.args[0]);
			if(recordpanel!=null) recordpanel.setPlayers((StreetfightReward[])e.args[0]);
			break;
		default:
			super.processStagePanelEvent(e);
		}
	}
	
	@Override
	protected boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 401: // key pressed
			switch(e.getKeyCode()){
			case 27: // escape
				// The controller stays off while the force-exit prompt is up and is turned back on
				// whichever way it ends. A confirmed exit sends a synthetic action with modifiers
				// -1.
				con.getController().setEnabled(false);
				if(showForceExit(0)){
					con.getController().setEnabled(true);
					ActionEvent ae=new ActionEvent(33024,-1,"exit");
					ae.setSource(con.getContainer());
					actionPerformed(ae);
				}
				con.getController().setEnabled(true);
				return true;
			case 9: // tab
				// The record window stays open only while Tab is held; the key-released branch
				// closes it.
				if(recordpanel!=null&&!recordpanel.isOpen){
					recordpanel.show(getKWTManager());
				}
				return true;
			default:
				return super.processKeyEvent(e);
			}
		case 402: // key released
			switch(e.getKeyCode()){
			case 9: // tab
				if(recordpanel!=null&&recordpanel.isOpen){
					recordpanel.hide();
				}
				return super.processKeyEvent(e);
			default:
				return super.processKeyEvent(e);
			}
		default:
			return super.processKeyEvent(e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e){
		if("exit".equals(e.getActionCommand())){
			//End
			try{
				GetAmped2 amped=GetAmped2.getAmped2();
				if(amped!=null) amped.exitGameRoom(e.getModifiers()==-1);
			}catch(Exception ex){
				ex.printStackTrace();
				return;
			}
			
			con.getContainer().postEvent(e);
			return;
		}
		
		Object src=e.getSource();
		if(src==exitmenu){
			// The exit menu only sends request 51 to the server and locks input; it does not leave
			// the room itself.
			con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),51));
			playSound(1029);
			exitmenu.performMethod("blink");
			con.getController().setEnabled(false);
			exiting=true;
		}
	}
	
	/**
	 * Posting a zero-delay timer moves the dialog onto the event queue. A second request while a
	 * dialog is open is ignored. A new ListHandler is created each time, so the kill column is
	 * selected again, while sorthistory keeps its static state.
	 */
	void showStreetfightEnter(AmpedEvent e){
		KWTManager.getEventQueue().postEvent(new TimerEvent(0,null){
			@Override
			public void timerInvoked(TimerEvent te){
				if(enterpanel!=null) return;
				
				boolean enableEquip=false;
				if(e instanceof StagePanelEvent){
					enableEquip=((StagePanelEvent)e).subid==11;
				}
				
				KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/ufenter2.kwt");
				Container c=(Container)srt.createContainer(srt.getLibrary());
				
				EnterPanel ep=new EnterPanel(enableEquip);
				list=new ListHandler();
				
				StreetfightReward r[]=(StreetfightReward[])((BasicAmpedEvent)e).args[0];
				
				// enterpanel and its rows are published under the paint lock, so updateFrame on
				// another thread never sees a half-built panel.
				synchronized(KWTManager.PAINT_LOCK){
					enterpanel=ep;
					ep.setContainer(c,0);
					exiting=false;
					Container container[]=new Container[2];
					for(int i=0;i<container.length;i++){
						container[i]=(Container)findNamedComponent("listtab"+i,ep.cnt);
					}
					list.setContainer(container);
					ep.setPlayers(r);
				}
				try{Thread.sleep(500);}catch(Exception ie){}
				playSound(1029);
				
				AmpedDialog.showAmpedDialog(c,getKWTManager());
				
				// Once the dialog has ended, the state set by its buttons picks the next step: 1
				// sends request 50, 2 sends request 53 with the edited UserInfo, and anything else
				// (exit or forced timeout) leaves the room.
				synchronized(KWTManager.PAINT_LOCK){
					enterpanel=null;
				}
				
				if(ep.state==1){
					con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),50));
				}
				else if(ep.state==2){
					UserInfo ui=ep.getNewUserInfo();
					if(ui!=null) con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),53,ui));
				}
				else{
					GetAmped2 amped=GetAmped2.getAmped2();
					if(amped==null) return;
					int eid=con.getPlayer().getEntryID();
					
					try{
						amped.exitGameRoom();
					}catch(Exception ex){
						ex.printStackTrace();
						return;
					}
					
					ShutterManager.getManager().open();
					
					UserData ud=amped.getUserData();
					StreetfightReward myr=findReward(eid,r);
					GameSetting set=GameSetting.getSetting();
					UnitedfightData utdata=myr!=null?(UnitedfightData)set.getLounge(myr.loungeid):null;
					// Rewards are shown only when the gained total is positive. Example: getscore
					// 200 with a bonus score of 10 becomes 200*110/100 = 220, and a lounge
					// bonusratio of 1.5 makes that 330; bonus is scaled the same way.
					if(myr!=null&&myr.getscore+myr.bonus>0){
						myr.getscore=myr.getscore*(100+ud.getBonusScore())/100;
						if(utdata.bonusratio!=1.0f){
							myr.getscore=(int)(myr.getscore*utdata.bonusratio);
						}
						myr.bonus=myr.bonus*(100+ud.getBonusScore())/100;
						if(utdata.bonusratio!=1.0f){
							myr.bonus=(int)(myr.bonus*utdata.bonusratio);
						}
						// With the play-time limit on, calcReward adjusts the reward either from
						// the limit data (sdoa) or from the played seconds. The server time is
						// refreshed first when flag 4 is set.
						if(set.playtimelimitenabled&&PlayTimeLimit.getFlag(8)){
							if(set.sdoa){
								PlayTimeLimit.LimitData ld=PlayTimeLimit.getLimitDataFCM(ud.talkflags);
								PlayTimeLimit.calcReward(myr,ld);
							}
							else{
								if(PlayTimeLimit.getFlag(4)) amped.updateServerTime();
								int sec=amped.getPlayTime(ud.talkflags);
								
								PlayTimeLimit.calcReward(myr,sec);
							}
						}
						
						TournamentRewardPanel p=new TournamentRewardPanel();
						p.setup(myr.score,myr.getscore+myr.bonus,0);
						
						AmpedDialog.showAmpedDialog(p,getKWTManager());
						
						// A treasure roll runs only when treasureid is nonzero, within the
						// streettreasures array and has an entry there; it is drawn from the
						// gained total.
						if(utdata.treasureid!=0&&set.streettreasures!=null&&set.streettreasures.length>utdata.treasureid&&set.streettreasures[utdata.treasureid]!=null){
							ArrayList treasure=set.streettreasures[utdata.treasureid].getTreasure(myr.getscore+myr.bonus);
							
							if(!treasure.isEmpty()){
								UserItems.TerminableItem item[]=new UserItems.TerminableItem[treasure.size()];
								for(int i=0;i<item.length;i++) item[i]=(UserItems.TerminableItem)treasure.get(i);
								TreasureGetPanel2 t=new TreasureGetPanel2();
								t.setup(0,0,item);
								AmpedDialog.showAmpedDialog(t,getKWTManager());
							}
						}
						// Compares the episode rank for the user's current rank with the one for
						// the rank that myr.score maps to, and shows the panel only when it rose.
						if(RankupEpisodePanel.isShow()){
							int eprank=ud.guardian.getEpisodeRank(ud.info.getRank(true).idx);
							int oldeprank=ud.guardian.getEpisodeRank(GameSetting.getSetting().rank.getRank(myr.score).idx);
							if(eprank>oldeprank){
								RankupEpisodePanel rep=new RankupEpisodePanel(eprank);
								AmpedDialog.showAmpedDialog(rep,getKWTManager());
							}
						}
					}
					
					// Money drops are summed instead of listed, using item.id as the amount: kind
					// 23 goes to addrm, other money to addgm. Other items are kept only if
					// olditems says they can be received. Repeats with the same kind and id are
					// merged into the first copy, capped at the item maximum; for example, stacks
					// of 3 and 4 with a maximum of 5 give 5.
					if(myr!=null&&myr.busternpcdropitem!=null){
						UserItems.TerminableItem addi[]=null;
						ArrayList added=new ArrayList();
						int addgm=0,addrm=0;
						for(int i=0;i<myr.busternpcdropitem.size();i++){
							UserItems.TerminableItem item=(UserItems.TerminableItem)myr.busternpcdropitem.get(i);
							if(item.isMoney()){
								if(item.kind==23){
									addrm+=item.id;
								}
								else{
									addgm+=item.id;
								}
							}
							else if(olditems.isGetable(item)){
								if(!added.isEmpty()){
									boolean isset=false;
									for(int j=0;j<added.size();j++){
										UserItems.TerminableItem it=(UserItems.TerminableItem)added.get(j);
										if(it.kind==item.kind&&it.id==item.id){
											short max=(short)UserItems.getMaxItemNum(it.kind,it.id);
											it.num=(max<it.num+item.num?max:(short)(it.num+item.num));
											added.set(j,it);
											isset=true;
											break;
										}
									}
									if(!isset) added.add(item);
								}
								else{
									added.add(item);
								}
							}
						}
						
						if(added.size()>0){
							addi=(UserItems.TerminableItem[])added.toArray(new UserItems.TerminableItem[added.size()]);
						}
						
						// Items are shown in pages of 9, and the money totals appear only on the
						// first page; 20 items give pages starting at 0, 9 and 18.
						if(addi!=null){
							if(addi.length>9){
								for(int n=0;n<addi.length;n+=9){
									UserItems.Item lis[]=TalkScript.getArray(addi,n,n+9);
									TreasureGetPanel2 t=new TreasureGetPanel2();
									t.setup(n==0?addgm:0,n==0?addrm:0,lis);
									
									AmpedDialog.showAmpedDialog(t,getKWTManager());
								}
							}
							else{
								TreasureGetPanel2 t=new TreasureGetPanel2();
								t.setup(addgm,addrm,addi);
								
								AmpedDialog.showAmpedDialog(t,getKWTManager());
							}
						}
					}
					// Beaten NPCs are shown in pages of 8. The first page reuses the panel that
					// built the id and count lists, and each later page gets a new panel.
					if(myr!=null&&myr.busterednpc!=null&&set.practiceextensionenabled){
						GetPracticeNpcPanel gpnp=new GetPracticeNpcPanel();
						int npcs[]=new int[myr.busterednpc.size()];
						for(int i=0;i<npcs.length;i++){
							npcs[i]=(Integer)myr.busterednpc.get(i);
						}
						int _id[]=gpnp.getNpcidList(npcs);
						int _num[]=gpnp.getNpcnumList(npcs);
						if(_id!=null){
							for(int n=0;n<myr.busterednpc.size();n+=8){
								int id[]=gpnp.getArray(_id,n,n+8);
								int num[]=gpnp.getArray(_num,n,n+8);
								if(n!=0) gpnp=new GetPracticeNpcPanel();
								if(id!=null&&gpnp.setup(id,num)){
									AmpedDialog.showAmpedDialog(gpnp,getKWTManager());
								}
							}
						}
					}
					// Posted with modifiers 0, which actionPerformed handles as a normal exit.
					ActionEvent ae=new ActionEvent(33024,0,"exit");
					ae.setSource(con.getContainer());
					con.getContainer().postEvent(ae);
				}
			}
		});
	}private StreetfightReward findReward(int eid,StreetfightReward r[]){
		for(int l=0;l<r.length;l++){
			if(r[l].entryid==eid) return r[l];
		}
		return null;
	}
	/**
	 * Backs the entry dialog. state stays 0 unless enter() sets 1 (enter) or 2 (enter with changed
	 * equipment). nextreq and exittime use Integer.MAX_VALUE to mean off. FORCED_EXITTIME is
	 * 10*60*1000 = 600000 on the Clock.time() scale.
	 */
	class EnterPanel implements KeyListener,ActionListener{
		static final int FORCED_EXITTIME=10*60*1000;
		PlayerInfo p[];
		Container cnt;
		Container enter;
		Container exit;
		Container equip;
		UnitedfightEquipDialog equipPanel;
		int state;
		int nextreq=Integer.MAX_VALUE;
		int exittime=Integer.MAX_VALUE;
		long timer;
		boolean frameUpdated;
		boolean exiting;
		boolean enableEquip;
		boolean editingEquipment;
		EnterPanel(boolean _enableEquip){
			enableEquip=_enableEquip;
		}
		/**
		 * t delays the exit button in wall-clock milliseconds; the only caller passes 0, so exit
		 * is enabled at once. It binds 20 rows named p0 to p19 and starts the forced-exit
		 * deadline.
		 */
		void setContainer(Container c,int t){
			cnt=c;
			
			enter=(Container)findNamedComponent("enter",c);
			enter.addActionListener(this);
			
			exit=(Container)findNamedComponent("exit",c);
			exit.addActionListener(this);
			
			equip=(Container)findNamedComponent("equip",c);
			equip.addActionListener(this);
			
			enter.addKeyListener(this);
			
			equip.setHelpValue(GameSetting.getSetting().getLocalText("$streetfight.help.equip"));
			if(!enableEquip){
				equip.setVisible(false);
			}
			
			timer=System.currentTimeMillis()+t;
			if(t>0) exit.setEnabled(false);
			
			p=new PlayerInfo[20];
			for(int l=0;l<20;l++){
				p[l]=new PlayerInfo();
				p[l].setContainer(l,(Container)findNamedComponent("p"+l,c));
			}
			exittime=Clock.time()+FORCED_EXITTIME;
		}
		/**
		 * While the equipment editor is open, the refresh request and the forced exit are both
		 * paused. The forced exit posts an action whose source is the exit button, so it goes
		 * through the same path as a click, and is then disarmed so it fires once.
		 */
		public void updateFrame(){
			if(System.currentTimeMillis()>timer){
				exit.setEnabled(true);
			}
			if(editingEquipment) return;
			
			// The refresh request fires once and then waits until setPlayers schedules the next
			// one.
			if(Clock.time()>=nextreq){
				nextreq=Integer.MAX_VALUE;
				con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),52));
			}
			if(Clock.time()>=exittime){
				KWTManager m=getKWTManager();
				if(m!=null){
					ActionEvent e=new ActionEvent(33024,0);
					e.setSource(exit);
					KWTManager.getEventQueue().postEvent(e);
					exittime=Integer.MAX_VALUE;
				}
			}
			frameUpdated=true;
		}
		
		/**
		 * The equipment panel's shortcuts are applied before the check, so state becomes 2 only
		 * when it reports a new UserInfo. Ending the dialog hands control back to
		 * showStreetfightEnter.
		 */
		private void enter(){
			enter.playSound(1004);
			enter.performMethodAndWait("blink");
			con.getController().setEnabled(true);
			
			state=1;
			if(equipPanel!=null){
				equipPanel.applyAvatorShortcuts();
				if(getNewUserInfo()!=null) state=2;
			}
			((AmpedDialog)cnt.getParent()).end();
		}
		
		@Override
		public void keyPressed(KeyEvent e){
			// key pressed, enter key
			if(e.getID()==401){
				if(e.getKeyCode()==10) enter();
			}
		}
		@Override
		public void keyReleased(KeyEvent e){
		}
		@Override
		public void keyTyped(KeyEvent e){
		}
		@Override
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			if(src==enter){
				enter();
			}
			else if(src==exit){
				// exiting blocks the equip button from then on; state stays 0, so the caller
				// leaves the room.
				exiting=true;
				exit.playSound(1004);
				exit.performMethodAndWait("blink");
				((AmpedDialog)cnt.getParent()).end();
			}
			else if(src==equip&&!exiting){
				equip.playSound(1004);
				equip.performMethodAndWait("blink");
				showEquip();
			}
		}
		/**
		 * Sorts r in place with the current column settings when a list exists, then keeps it for
		 * later re-sorts. r must hold at most 20 entries; leftover rows are cleared. The next
		 * refresh request is due 5*800 = 4000 on the Clock.time() scale later.
		 */
		void setPlayers(StreetfightReward r[]){
			if(list!=null) Arrays.sort(r,new StreetfightPlayerComparator(list.sorttype));
			reward=r;
			for(int l=0;l<r.length;l++){
				p[l].setRecord(r[l]);
			}
			for(int l=r.length;l<20;l++){
				p[l].setRecord(null);
			}
			nextreq=Clock.time()+5*800;
		}
		/**
		 * Refuses once the forced-exit time has passed. The editor is created once and reused, so
		 * its edits carry over between openings. A timed-out editor forces the exit on the next
		 * frame; otherwise the 10-minute window starts again.
		 */
		void showEquip(){
			if(Clock.time()>=exittime) return;
			
			editingEquipment=true;
			if(equipPanel==null){
				equipPanel=new UnitedfightEquipDialog(con,con.getUserData(),true,false);
			}
			equipPanel.show(cnt);
			editingEquipment=false;
			
			if(equipPanel.isTimeup()) exittime=Clock.time();
			else exittime=Clock.time()+FORCED_EXITTIME;
		}
		
		/**
		 * Requires equipPanel to exist; enter() checks this before calling.
		 */
		UserInfo getNewUserInfo(){
			return equipPanel.getNewUserInfo();
		}
	}
	/**
	 * A record window centred at half the look-and-feel size, with the same 20 rows as the entry
	 * dialog. Unlike EnterPanel, it skips null entries and does not store the sorted array.
	 */
	class RecordPanel extends Window{
		KWTStruct srt;
		PlayerInfo pi[];
		boolean isOpen=false;
		int nextreq=Integer.MAX_VALUE;
		public RecordPanel(){
			srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/ufrecord2.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			Vector2D v=new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			p.setPosition(v.x,v.y);
			updateMatrix();
			pi=new PlayerInfo[20];
			for(int l=0;l<20;l++){
				pi[l]=new PlayerInfo();
				pi[l].setContainer(l,(Container)findNamedComponent("p"+l,this));
			}
		}
		void setPlayers(StreetfightReward r[]){
			if(list!=null) Arrays.sort(r,new StreetfightPlayerComparator(list.sorttype));
			for(int l=0;l<r.length;l++){
				if(r[l]!=null) pi[l].setRecord(r[l]);
			}
			for(int l=r.length;l<20;l++){
				pi[l].setRecord(null);
			}
			nextreq=Clock.time()+5*800;
		}
		/**
		 * isOpen is what the Tab handler checks to decide between show and hide.
		 */
		@Override
		public void show(KWTManager m){
			isOpen=true;
			super.show(m,false);
		}
		public void hide(){
			isOpen=false;
			end();
		}
		@Override
		public void updateFrame(){
			if(Clock.time()>=nextreq){
				nextreq=Integer.MAX_VALUE;
				if(con.getPlayer()!=null){
					con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(),52));
				}
			}
			super.updateFrame();
		}
	}
	/**
	 * An EquipDialog with its own layout file; showEquip creates it with countdown true and
	 * disableautodec false.
	 */
	class UnitedfightEquipDialog extends EquipDialog{
		public UnitedfightEquipDialog(StageConnector _con,UserData _ud,boolean _countdown,boolean _disableautodec){
			super(_con,_ud,_countdown,_disableautodec,"kwtdocs/dlg/ufequippanel2.kwt");
		}
	}
	
	/**
	 * One list row. Its rank label is fixed to the row position, so sorting only changes which
	 * record each row shows.
	 */
	class PlayerInfo{
		Container cnt;
		TextFigure rank;
		TextFigure name;
		TextFigure uidhash;
		KGLCanvas face;
		FacePreview preview;
		TextFigure kill;
		TextFigure die;
		TextFigure score;
		ImageFigure clientMark;
		ImageFigure gtype;
		Rect2D defNameRect=new Rect2D();
		
		/**
		 * The name's original rect is saved so the Mac-icon case can shrink it by 16 from a known
		 * width.
		 */
		void setContainer(int i,Container c){
			cnt=c;
			rank=(TextFigure)findNamedFigure("rank",c);
			name=(TextFigure)findNamedFigure("name",c);
			uidhash=(TextFigure)findNamedFigure("uidhash",c);
			face=(KGLCanvas)findNamedComponent("face",c);
			kill=(TextFigure)findNamedFigure("kill",c);
			die=(TextFigure)findNamedFigure("die",c);
			score=(TextFigure)findNamedFigure("score",c);
			clientMark=(ImageFigure)findNamedFigure("clientmark",c);
			
			rank.setText(""+(i+1));
			gtype=(ImageFigure)findNamedFigure("gtype",c);
			name.getRect(defNameRect);
		}
		
		/**
		 * A record whose player is no longer on the stage shows "???" but keeps its points. The
		 * local player's row gets the "me" method and other filled rows get "enable". The Mac icon
		 * is cleared first, then set only when that user's info has the mac flag.
		 */
		void setRecord(StreetfightReward r){
			if(r!=null){
				PlayerViewModel pvm=(PlayerViewModel)stage.getPlayerForEntryID(r.entryid);
				if(pvm!=null){
					name.setText(pvm.getName());
					name.reduceStrWidth();
					preview=new FacePreview(pvm);
					face.setKGL(preview);
					setGuard(pvm.guardmode);
					if(uidhash!=null){
						if(con.getUserData().info.isShowHash()) uidhash.setText("("+pvm.getUserInfo().useridhash+")");
						else uidhash.setText("");
					}
				}
				else{
					name.setText("???");
				}
				kill.setText(Integer.toString(r.killpt));
				die.setText(Integer.toString(r.diept));
				score.setText(Integer.toString(r.getscore+r.bonus));
				cnt.performMethod(r.entryid==con.getPlayer().getEntryID()?"me":"enable");
				
				if(clientMark!=null){
					clientMark.setTexture(null);
					GetAmped2 amped=GetAmped2.getAmped2();
					if(amped!=null){
						UserInfo ui=amped.getUserInfoByEntryID(r.entryid);
						if(ui!=null&&ui.mac){
							clientMark.setTexture(KWTManager.getLibrary().getImage("icon_mac"));
							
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
		 * -1 clears the icon; 0 picks the "a" image and any other mode picks "m".
		 */
		void setGuard(int guardmode){
			if(gtype==null) return;
			gtype.setImageName(guardmode!=-1?"$kwtamped2/guard_s"+(guardmode==0?"a":"m")+".agi":null);
		}
	}
	class SmallTab extends PlayerSmallTab{
		@Override
		protected StageCanvas getStageCanvas(){
			return con.getStageCanvas();
		}
		@Override
		public void disappear(){
			smalltabs.remove(this);
			super.disappear();
		}
	}
	
	/**
	 * Column index to component name inside each list container.
	 */
	static String tabname[]={"killsort","diesort","scoresort"};
	/**
	 * Index 0 turns a key off and 1 turns it on; sorttype values index into it.
	 */
	static int sorttypetable[][]={
		{0 ,1},
		{0 ,1},
		{0 ,1},
	};
	/**
	 * Recency rank of each column: 0 is the most recent click and -1 means never clicked. It is
	 * static, so it persists across dialogs and panels.
	 */
	static int sorthistory[]={
		-1,-1,-1
	};
	/**
	 * Weights by recency rank. Each is larger than the sum of the smaller ones under ±1 signs
	 * (0x80 > 1, 0x100000 > 0x80+1), so the most recent column decides unless tied. A
	 * never-clicked column weighs 1.
	 */
	static final int sortscore[]={
		0x100000,0x80,0x01
	};
	
	/**
	 * Holds the two sort-tab rows (listtab0 and listtab1) and the per-column sort types. Only the
	 * kill column starts on; other columns stay 0 (off) until clicked, and once set to 1 they stay
	 * active.
	 */
	class ListHandler{
		SortTab sorttab[][];
		int selectsorttype = 0;
		int[] sorttype = new int[tabnum];
		
		void setContainer(Container c[]){
			sorttab=new SortTab[2][];
			for(int i=0;i<sorttab.length;i++){
				sorttab[i]=new SortTab[tabnum];
				for(int l=0;l<tabnum;l++){
					sorttab[i][l]=new SortTab(l,(Container)findNamedComponent(tabname[l],c[i]));
				}
			}
			sorttab[0][0].cnt.performMethod("select");
			sorttype[0]=1;
		}
	}
	/**
	 * Highlights on hover unless it is the selected column.
	 */
	class SortTab extends MouseAdaptor{
		int id;
		Container cnt;
		SortTab(int i,Container c){
			id=i;
			cnt=c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		@Override
		public void mouseEntered(MouseEvent e){
			if(list.selectsorttype != id) cnt.performMethod("select");
		}
		@Override
		public void mouseExited(MouseEvent e){
			if(list.selectsorttype != id) cnt.performMethod("deselect");
		}
		@Override
		public void mousePressed(MouseEvent e){
			// Deselects the current column in both rows before the new choice is recorded.
			for(int i=0;i<list.sorttab.length;i++)
				list.sorttab[i][list.selectsorttype].cnt.performMethod("deselect");
			boolean changesorttype=list.selectsorttype != id;
			
			// A new column goes to rank 0 and each ranked column is pushed back one. Example:
			// {0,1,-1} with a press on score gives {1,2,0}. A column clicked before moves to 0 and
			// only columns ranked at or before it shift: {1,2,0} with a press on die gives
			// {2,0,1}.
			if(changesorttype){
				if(sorthistory[id]==-1){
					sorthistory[id]=0;
					for(int i=0;i<sorthistory.length;i++){
						if(i!=id&&(sorthistory[i]!=-1)){
							sorthistory[i]++;
						}
					}
				}
				else{
					for(int i=0;i<sorthistory.length;i++){
						if(i!=id&&(sorthistory[i]!=-1)&&sorthistory[i]<=sorthistory[id]){
							sorthistory[i]++;
						}
					}
					sorthistory[id]=0;
				}
			}
			
			// Modifier bits 0x40 and 0x80 cycle the type through 1 to length-1. With tables of
			// length 2 it stays 1, and a column change forces 1 anyway.
			if((e.getModifiers()&0x40)!=0){
				list.sorttype[id]++;
				if(list.sorttype[id]>=sorttypetable[id].length) list.sorttype[id]=1;
			}
			else if((e.getModifiers()&0x80)!=0){
				list.sorttype[id]--;
				if(list.sorttype[id]<=0) list.sorttype[id]=sorttypetable[id].length-1;
			}
			
			if(changesorttype) list.sorttype[id]=1;
			list.selectsorttype=id;
			// Re-sorts both lists from the stored reward array so the new ordering shows at once.
			if(enterpanel!=null) enterpanel.setPlayers(reward);
			if(recordpanel!=null) recordpanel.setPlayers(reward);
		}
	}
}
