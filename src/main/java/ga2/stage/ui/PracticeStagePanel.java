/*
 * Runs the practice-mode stage screen. It loads its layout from a KWT document, wires the exit,
 * reset, max-volume and checkbox controls, and works on a cloned copy of the user's data, so
 * equipment changes during practice can be tried and then undone from a saved snapshot on exit.
 * Stage events feed two paths. Per-player small tabs and the tech panel get them at once. The same
 * events are also queued and replayed each frame into up to four input-history panels, which show
 * recent button presses, the tech names they triggered and the damage dealt. Parts selection edits
 * the working user info, pushes it to the connector and sends it to the server.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PracticeData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.WeaponData;
import ga2.data.net.ChatMessage;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class PracticeStagePanel extends StagePanel{
	TechStatePanel techstate;
	ContainerData tabcd;
	/**
	 * One tab per player view model added through addPlayer. A tab leaves the list in
	 * SmallTab.disappear, and getSmallTab scans it in order.
	 */
	ArrayList<SmallTab> smalltabs=new ArrayList<SmallTab>();
	KWTStruct srt;
	Container exitmenu;
	Container resetBtn;
	Container maxVolBtn;
	Component historyChk;
	Component accsSkillChk;
	NPCSetList npcSetList;
	AccsSkillPanel accsSkillPanel;
	/**
	 * Maps a skin item id to the PlayerSkinCipherData that init loaded and locked. setSkinedID
	 * reads it when a style or skin changes.
	 */
	Inttable skinmap=new Inttable();
	PartsSelectHandler partsSelector;
	/**
	 * ud is a clone of the connector's user data. ui is its info object and is the working copy
	 * that parts selection edits. backupUserInfo is a separate clone, applied back to the player
	 * on exit.
	 */
	UserData ud;
	UserInfo ui;
	UserInfo backupUserInfo;
	/**
	 * Set when event 111 arrives for the local player. updateFrame consumes it once to force a
	 * full tech panel reset, then clears it.
	 */
	boolean userInfoUpdated;
	/**
	 * When true, addPlayer creates no small tabs at all.
	 */
	boolean captool;
	
	/**
	 * Number of history panel slots. Each index N needs a matching "input_history_N" component in
	 * the layout, because addHistoryPanel reads its position from there.
	 */
	static final int MAX_HIS_PANEL_NUM=4;

	
	/**
	 * Order matters here. init and InitHistoryPanel both use accsSkillPanel, which is only created
	 * in finishContainerData, and the component lookups need the struct set by setStruct first.
	 */
	public PracticeStagePanel(StageConnector c,float cw,float ch,boolean _captool){
		super(c);
		this.srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_practice2.kwt");
		this.setStruct(srt);
		this.setRect(0,0,cw,ch);
		this.captool=_captool;
		this.tabcd=KWTManager.getLibrary().getPanel("playertab_l2");
		this.placeStageCanvas(con.getStageCanvas());
		this.techstate=(TechStatePanel)findNamedComponent("tech",this);
		
		this.exitmenu=(Container)findNamedComponent("exit",this);
		exitmenu.addActionListener(this);
		
		this.resetBtn=(Container)findNamedComponent("reset",this);
		resetBtn.addActionListener(this);
		
		this.maxVolBtn=(Container)findNamedComponent("maxvol",this);
		maxVolBtn.addActionListener(this);
		
		historyChk=findNamedComponent("historyChk",this);
		historyChk.addActionListener(this);
		
		accsSkillChk=findNamedComponent("accsskillChk",this);
		accsSkillChk.addActionListener(this);
		// The accessory skill checkbox stays hidden unless the training_skilllist setting is on.
		// The panel it toggles starts hidden either way.
		if(!GameSetting.getSetting().training_skilllist){
			accsSkillChk.setVisible(false);
		}
		
		partsSelector=new PartsSelectHandler();
		partsSelector.setContainer(this);
		
		this.stagechat=new StageChatLog(this);
		InitHistoryPanel();
		this.init();
	}
	
	/**
	 * Moves to frame 0 and runs one frame update before building NPCSetList and AccsSkillPanel, so
	 * the named components they look up are in place.
	 */
	protected void finishContainerData(){
		this.skipFrameTo(0);
		super.updateFrame();
		this.npcSetList=new NPCSetList(this);
		this.accsSkillPanel=new AccsSkillPanel(this);
		super.finishContainerData();
	}

	/**
	 * Tech panel refresh runs only while a local player exists. The queued events are replayed
	 * into the history panels on every frame, whether or not a player exists.
	 */
	public void updateFrame(){
		PlayerViewModel player=con.getPlayer();
		if(player!=null){
			if(this.userInfoUpdated){
				techstate.reset(player,true);
			}
			techstate.update(player);
		}
		updateHistoryPanels();
		// Cleared after use, so one flagged update causes exactly one reset.
		this.userInfoUpdated=false;
		super.updateFrame();
	}
	
	public UserInfo getUserInfo(){
		return ui;
	}
	
	/**
	 * Done under KWTManager.PAINT_LOCK, so ud, ui, the backup and the dependent panels are
	 * replaced together with respect to any code that takes that lock. The player is given the
	 * backup copy, not the working ui.
	 */
	public void updateUserData(UserData ud){
		super.updateUserData(ud);
		synchronized(KWTManager.PAINT_LOCK){
			this.ud=(UserData)ud.clone();
			this.ui=this.ud.info;
			this.backupUserInfo=ui.clone();
			this.partsSelector.setUserData(this.ud);
			this.partsSelector.updateItems();
			techstate.init(con.getPlayer());
			this.accsSkillPanel.setSkill();
			con.getPlayer().setUserInfo(backupUserInfo,this.ud.items,false);
		}
	}
	
	
	/**
	 * Clones the connector's user data into ud, ui and backupUserInfo. It then caches the owned
	 * skins, refreshes the parts panels, adds tabs for players already on stage and fills the tech
	 * and skill panels.
	 */
	void init(){
		this.ud=(UserData)con.getUserData().clone();
		this.ui=ud.info;
		this.backupUserInfo=ui.clone();
		// Item list kind 9 is the same kind that _partsChange treats as skin. Only results that
		// are PlayerSkinCipherData are kept, so any other load result leaves no entry in skinmap.
		UserItems.Item[] si=ud.items.getList(9);
		SkinManager sm=SkinManager.getManager();
		for(int l=0;l<si.length;l++){
			Object o=sm.loadAndLock(si[l].id);
			if(o instanceof PlayerSkinCipherData){
				skinmap.put(si[l].id,o);
			}
		}
		
		partsSelector.setUserData(ud);//refresh parts panels
		partsSelector.updateItems();

		// Players already present when the panel is built get tabs here. Later arrivals come
		// through event 70 in processAmpedEvent.
		int num=stage.getModelNum();
		for(int l=0;l<num;l++){
			AmpedModel m=stage.modelAt(l);
			if(m instanceof PlayerViewModel){
				addPlayer((PlayerViewModel)m);
			}
		}
		techstate.init(con.getPlayer());
		this.accsSkillPanel.setSkill();
	}
	
	void addPlayer(PlayerViewModel m){
		if(this.captool){
			return;
		}
		SmallTab tab=new SmallTab();
		tab.setPlayer(m);
		add(tab);
		smalltabs.add(tab);
	}
	
	
	/**
	 * Linear search by player id. Returns null when no tab matches, so callers must check before
	 * use.
	 */
	SmallTab getSmallTab(int srcid){
		Iterator iterator=smalltabs.iterator();
		while(iterator.hasNext()){
			SmallTab t=(SmallTab)iterator.next();
			if(t.player!=null && t.player.getID()==srcid){
				return t;
			}	
		}
		return null;
	}
	
	public TechStatePanel getTechStatePanel(){
		return techstate;
	}

	@Override
	protected void processAmpedEvent(int pid,final AmpedEvent e){
		events.add(e);
		if(e.srcid>=0){
			SmallTab t=getSmallTab(e.srcid);
			if(t!=null){
				t.processAmpedEvent(e);
			}
		}
		if(e.srcid==con.getPlayer().getID() && e.id!=111){//NPCの場合は含まれてしまう
			techstate.processAmpedEvent(e);
		}
		
		switch(e.id){
		// A model that appears mid-session gets a small tab here. Its history panel is added
		// separately, when the queued copy of this event is replayed.
		case 70:
			AmpedModel m=stage.getModel(e.srcid);
			if(m instanceof PlayerViewModel){
				addPlayer((PlayerViewModel)m);
			}
			break;
		case 111:
			if(e.srcid==con.getPlayer().getID()){
				this.userInfoUpdated=true;
			}
			break;
		}
		super.processAmpedEvent(pid, e);
	}

	
	/**
	 * Dispatches by event source to the exit, reset, max-volume and two checkbox handlers. Sources
	 * that match none of them are ignored.
	 */
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if(src==exitmenu){
			playSound(1029);
			exitmenu.performMethodAndWait("blink");
			// Restores the snapshot taken in init or updateUserData. Any parts tried during
			// practice are discarded on both the connector and the local player.
			con.updateUserData(backupUserInfo);
			con.getPlayer().setUserInfo(backupUserInfo,con.getUserData().items,false);
			ActionEvent ae;
			// The exit command posted to the container is "exitPractice" when the connector is an
			// EventScene and "exit" in every other case.
			if(con instanceof StageConnector.EventScene){
				ae=new ActionEvent(33024,e.getModifiers(),"exitPractice");
			}else{
				ae=new ActionEvent(33024,e.getModifiers(),"exit");
			}
			ae.setSource(this.con.getContainer());
			con.getContainer().postEvent(ae);
		}else if(src==resetBtn){
			// Reset sends script event 55 to the local player. Max volume instead sends event 150
			// to the server.
			con.getPlayer().sendEvent(PlayerScriptEvent.create(con.getPlayer(),55));
		}else if(src==maxVolBtn){
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),150));
		}else if(src==historyChk){
			if(((Selectable)historyChk).isSelected()){
				showHistoryPanel();
			}else{
				hideHistoryPanel();
			}
		}else if(src==accsSkillChk){
			if(((Selectable)accsSkillChk).isSelected()){
				this.accsSkillPanel.setVisible(true);
			}else{
				this.accsSkillPanel.setVisible(false);
			}
		}	
		
	}

	/**
	 * Acts only for a Remote connector. The message goes to the first history panel whose entry id
	 * matches the speaker and is always added to the stage chat log.
	 */
	public void receivedPartyTell(ChatMessage msg){
		if(con instanceof StageConnector.Remote){
			for(int i=0;i<historyPanel.length;i++){
				if(historyPanel[i]!=null && historyPanel[i].playerEID==msg.speaker){
					historyPanel[i].showChat(msg);
					break;
				}
			}
			this.stagechat.addMessage(msg);
		}
	}
	
	/**
	 * Weapon 0 means the style's default weapon, so the count is that weapon's maxstock. Otherwise
	 * it is the owned quantity of item kind 7 with that id. A missing item gives 0, so an
	 * unequipped or unowned weapon reads as zero rather than failing.
	 */
	int getWeaponNum(){
		int wpnum;
		if(ui.weapon==0){
			int wpid=GameSetting.getSetting().getStyle(ui.style).defweapon;
			WeaponData wd=GameSetting.getSetting().getWeapon(wpid);
			wpnum=((WeaponData)wd).maxstock;
		}else{
			UserItems.Item uii=ud.items.getItem(7,ui.weapon);
			wpnum=uii==null?0:(int)uii.num;
		}
		return wpnum;
	}
	
	
	/**
	 * Four icon-and-label rows showing the accessory's active skill and the three tuned skills.
	 * The rows fill from the top.
	 */
	class AccsSkillPanel{
		Container cnt;
		IconLabel[] skills;
		
		AccsSkillPanel(Container parentCnt){
			cnt=(Container)findNamedComponent("accsskill",parentCnt);
			cnt.setVisible(false);
			skills=new IconLabel[4];
			for(int l=0;l<4;l++){
				skills[l]=new IconLabel();
				skills[l].setContainer((Container)findNamedComponent("skill"+l,cnt));
			}
		}
		
		/**
		 * Example: accs 0, with only skill1 and skill3 defined, gives the list [skill1, skill3].
		 * Rows 0 and 1 are set without the accessory flag, and rows 2 and 3 are reset. With an
		 * accessory, its skill always lands in row 0, and only row 0 gets the accessory styling.
		 */
		void setSkill(){
			GameSetting set=GameSetting.getSetting();
			ArrayList a=new ArrayList();
			if(ui.accs!=0){
				a.add(set.getAccs(ui.accs).getActiveSkill(ui.style));
			}
			if(set.getSkill(ui.skill1)!=null){
				a.add(set.getSkill(ui.skill1));
			}
			if(set.getSkill(ui.skill2)!=null){
				a.add(set.getSkill(ui.skill2));
			}
			if(set.getSkill(ui.skill3)!=null){
				a.add(set.getSkill(ui.skill3));
			}
			int num=Math.min(4,a.size());
			for(int l=0;l<num;l++){
				skills[l].set(ui.style,(SkillData)a.get(l),l==0&&ui.accs!=0);
			}
			for(int l=num;l<4;l++){
				skills[l].reset();
			}
		}
		
		void setVisible(boolean visible){
			cnt.setVisible(visible);
		}
		
		Container getContainer(){
			return cnt;
		}
		
		
		/**
		 * Binds one "skillN" container. A new ImageFigure is inserted at figure index 0 as the
		 * icon, and the existing "label" text figure is used as the label.
		 */
		class IconLabel{
			Container cnt;
			TextFigure label;
			ImageFigure icon;
			
			void setContainer(Container c){
				this.cnt=c;
				label=(TextFigure)findNamedFigure("label",c);
				icon=new ImageFigure();
				icon.setBlend(1);
				((Container)cnt).insertFigure(icon,0);
			}
			
			/**
			 * The style level comes from the player's experience in the style's group. A skill
			 * whose level is above it is shown on frame 1, with the shortage help text in place of
			 * the skill details.
			 */
			public void set(int sid,SkillData sd,boolean accs){
				StyleData style=GameSetting.getSetting().getStyle(sid);
				int stylelv=style.getLevel(ud.rec.getStyleExp(style.group));
				if(sd!=null){
					KWTColor c=new KWTColor(accs?0xff6600ff:0x99ffffff);
					label.setText(sd.name);
					label.setColor(c);
					if(accs){
						icon.setImageName("e:skill_accs");
						icon.setColor(new KWTColor(0xffffffff));
						icon.setRect(0,-1,20,18);
					}else{
						icon.setImageName("skilllv"+(sd.skilllevel+1));
						icon.setColor(new KWTColor(0x99ffffff));
						icon.setRect(0,0,16,16);
						// Only skill levels 0 to 3 get a tier color for both label and icon. Any
						// other level keeps the color set just above.
						switch(sd.skilllevel){
						case 0:
							label.setColor(new KWTColor(0xddddddff));
							icon.setColor(new KWTColor(0xddddddff));
							break;
						case 1:
							label.setColor(new KWTColor(0x00ccffff));
							icon.setColor(new KWTColor(0x00ccffff));
							break;
						case 2:
							label.setColor(new KWTColor(0x77ff77ff));
							icon.setColor(new KWTColor(0x77ff77ff));
							break;
						case 3:
							label.setColor(new KWTColor(0xff5500ff));
							icon.setColor(new KWTColor(0xff5500ff));
							break;	
						}
					}
					icon.setup(srt.getLibrary());
					if(sd.skilllevel>stylelv){
						cnt.skipFrameTo(1);
						cnt.setHelpValue(GameSetting.getSetting().
							getLocalText("$menu.playerequip.help.stylelvshortages"));
					}else{
						cnt.skipFrameTo(0);
						cnt.setHelpValue(sd);
					}
					cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
					cnt.repaint();
				}else{
					reset();
				}
			}
			
			/**
			 * Clears text, texture, help and cursor and returns to frame 0, so an empty row shows
			 * nothing and gives no tooltip.
			 */
			void reset(){
				label.setText("");
				icon.setTexture(null);
				cnt.setHelpValue(null);
				cnt.setCursor(null);
				cnt.skipFrameTo(0);
			}
			
		}
		
	}

	
	/**
	 * A player tab that reads the connector's canvas and drops itself from smalltabs when it
	 * disappears. After that, events are no longer routed to it.
	 */
	class SmallTab extends PlayerSmallTab{
		
		protected StageCanvas getStageCanvas(){
			return con.getStageCanvas();	
		}
		
		public void disappear(){
			smalltabs.remove(this);
			super.disappear();
		}
		
	}
	
	/**
	 * Previous style and accessory are recorded so the skill panel is rebuilt only when one of
	 * them changed. A style change also recomputes stylelv from the player's experience. A null
	 * item still republishes the current ui, and the new info is sent to the server as event 110.
	 */
	void partsSelect(UserItems.Item i){
		final int prevStyle=ui.style;
		final int prevAccs=ui.accs;
		if(i!=null){
			_partsChange(i,ui);
		}
		if(prevStyle!=ui.style){
			StyleData sd=GameSetting.getSetting().getStyle(ui.style);
			if(sd!=null){
				ui.stylelv=sd.getLevel(ud.rec.getStyleExp(sd.group));
			}
			this.accsSkillPanel.setSkill();
		}else if(prevAccs!=ui.accs){
			this.accsSkillPanel.setSkill();
		}
		con.updateUserData(ui);
		// From here on, ui is a separate clone, so later edits stay local until the next call
		// pushes them again.
		ui=con.getUserData().info.clone();//auto-changed parts are reflected. but items are not shared.
		con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),110,ui));
	}
	
	/**
	 * A nonzero skin id applies the cached skin data from skinmap. Skin id 0 sets build to 0
	 * instead.
	 */
	private void setSkinedID(UserInfo ui,int sid){
		if(sid!=0){
			ui.setPlayerSkinData((PlayerSkinCipherData)skinmap.get(sid));
		}else{
			ui.build=0;
		}		
	}
	
	/**
	 * Item id -1 is stored as 0. Style (kind 0) and skin (kind 9) changes also re-run changeStyle
	 * after resetNotHavingEquip has dropped any equipment not in ud.items.
	 */
	private void _partsChange(UserItems.Item i,UserInfo ui){
		int iid=(i.id==-1)?0:i.id;
		boolean changestyle=false;
		switch(i.kind){
		case 0:
			ui.style=(short)iid;
			setSkinedID(ui,ui.skin);
			changestyle=true;
			break;
		case 1:
			ui.head=(short)iid;
			break;
		case 2:
			ui.face=(short)iid;
			break;
		case 3:
			ui.body=(short)iid;
			break;
		case 4:
			ui.deco=(short)iid;
			break;
		case 5:
			ui.accs=(short)iid;
			// Choosing an accessory (kind 5) also replaces all three skill slots with the item's
			// tune-up values 0 to 2.
			ui.skill1=(short)i.getTuneUp(0);
			ui.skill2=(short)i.getTuneUp(1);
			ui.skill3=(short)i.getTuneUp(2);
			break;
		case 7:
			ui.weapon=(short)iid;
			break;
		case 9:
			ui.skin=iid;
			this.setSkinedID(ui,iid);
			changestyle=true;
			break;
		}
		ui.resetNotHavingEquip(ud.items);
		if(changestyle){
			ui.changeStyle(ui.style,ud.items);
		}
	}
	
	/**
	 * Links the shared parts selector to this panel. Only "select" commands are handled, and each
	 * is applied under the paint lock, like updateUserData.
	 */
	class PartsSelectHandler extends ga2.client.ui.PartsSelectHandler{
		final void setContainer(Container c){
			setContainer(c,false,1020);
		}

		public void actionPerformed(ActionEvent e){
			String cmd=e.getActionCommand();
			if("select".equals(cmd)){
				synchronized(KWTManager.PAINT_LOCK){
					partsSelect((UserItems.Item)e.getArgument());
				}
			}
		}
	}
	
	
	/**
	 * Buttons "npc_0" to "npc_3" pick an NPC set. Only as many as the practice data defines, at
	 * most four, are wired up, and the rest are hidden.
	 */
	class NPCSetList implements ActionListener{
		static final int MAX_SETNUM=4;
		Container[] set;
		long blockTime;
		
		public NPCSetList(Container cnt){
			PracticeData data=GameSetting.getSetting().getPractice();
			set=new Container[Math.min(data.npcSet.length,MAX_SETNUM)];
			for(int i=0;i<set.length;i++){
				set[i]=(Container)findNamedComponent("npc_"+i,cnt);
				set[i].addActionListener(this);
				// Per-button help text is set only when the language is "cn".
				if(GameSetting.getSetting().isLanguage("cn")){
					set[i].setHelpValue(GameSetting.getSetting().getLocalText("$practice.npc_"+i));
				}
			}
			for(int i=set.length;i<MAX_SETNUM;i++){
				Container unUseSet=(Container)findNamedComponent("npc_"+i,cnt);
				unUseSet.setVisible(false);
			}
		}
		
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			// Clicks within 1000 ms of the last send are ignored. This applies to every button in
			// the list, not only the one just pressed.
			if(System.currentTimeMillis()<=blockTime)return;
			for(int i=0;i<set.length;i++){
				if(src==set[i]){
					playSound(1029);
					set[i].performMethod("blink");
					changeNPCSet(i);
					break;
				}
			}
		}
		
		private void changeNPCSet(int index){
			// Sends event 90 with the chosen set index and starts the one-second block.
			con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),90,index));
			blockTime=System.currentTimeMillis()+1000;
		}
	}
	
	/**
	 * Fixed slots for history panels. Slots 0 and 2 are left-aligned and slots 1 and 3
	 * right-aligned.
	 */
	private InputHistoryPanel[] historyPanel=new InputHistoryPanel[MAX_HIS_PANEL_NUM];
	/**
	 * Maps a player id to its slot index in historyPanel. Case 71 removes entries.
	 */
	private HashMap<Integer,Integer> hisPanelMap=new HashMap<Integer,Integer>(5,1);
	/**
	 * Last known HP per player id. Damage is computed as the stored value minus the new HP, so
	 * each entry must be updated only after the damage it measures has been applied.
	 */
	private HashMap<Integer,Integer> hp=new HashMap<Integer,Integer>(5,1);
	/**
	 * Filled by processAmpedEvent and drained once per frame by updateHistoryPanels.
	 */
	ArrayList<AmpedEvent> events=new ArrayList<AmpedEvent>();
    
    private boolean hisVisible=true;

	/**
	 * Only models with NPC id -1 get a history panel, but HP is recorded for every player model,
	 * so damage against NPCs can still be measured.
	 */
	private void InitHistoryPanel(){
		int num=stage.getModelNum();
		for(int l=0;l<num;l++){
			AmpedModel m=stage.modelAt(l);
			if(m instanceof PlayerViewModel){
				PlayerModel playerModel=(PlayerModel)m;
				if(playerModel.getNPCID()==-1){
					addHistoryPanel((PlayerViewModel)m);
				}
				hp.put(playerModel.getID(),playerModel.HP);
			}
		}
	}
	
	/**
	 * Skips a player who already has a panel and takes the first free slot. When all four are
	 * used, the player gets no panel. New panels start hidden if the history checkbox is off.
	 */
	private void addHistoryPanel(PlayerViewModel model){
		for(int i=0;i<MAX_HIS_PANEL_NUM;i++){
			if((historyPanel[i]!=null) && (historyPanel[i].playerID==model.getID())){
				return;
			}
		}
		int index;
		for(index=0;(index<MAX_HIS_PANEL_NUM)&&(historyPanel[index]!=null);index++);
		if(index==MAX_HIS_PANEL_NUM)return;
		
		if(index==0 || index==2){
			historyPanel[index]=new InputHistoryPanel(model,6,InputHistoryPanel.LEFT);
		}else{
			historyPanel[index]=new InputHistoryPanel(model,6,InputHistoryPanel.RIGHT);	
		}
		Container panel=historyPanel[index].getContainer();
		// Inserted at the accessory skill panel's entry position in the parent container.
		insert(panel,accsSkillPanel.getContainer().getEntry());
		Place pos=(Place)findComponent("input_history_"+index).getEntry().motion.getParam(0);
		panel.setPosition(pos.x,pos.y);
		if(!hisVisible){//hide
			historyPanel[index].hide();
		}
		hisPanelMap.put(model.getID(),index);
	}
	
	/**
	 * Frees the slot so addHistoryPanel can reuse it. Clearing the id mapping is left to the
	 * caller.
	 */
	private void removeHistoryPanel(int	id){
		Integer index=hisPanelMap.get(id);
		if(index!=null){
			remove(historyPanel[index].getContainer());
			historyPanel[index]=null;
		}
	}
	
	/**
	 * Queued events are replayed in arrival order before every panel advances its frame. This
	 * keeps names and damage attached to the right history rows.
	 */
	private void updateHistoryPanels(){
		for(AmpedEvent event:events){
			processAmpedEventHisPane(event);
		}
		events.clear();
		for(int i=0;i<MAX_HIS_PANEL_NUM;i++){
			if(historyPanel[i]!=null){
				historyPanel[i].updateFrame();
			}
		}
	}
	
	/**
	 * Routes replayed events by id. 40, 41 and 176 set tech names. 42 and 166 set attack damage.
	 * 51 sets hold damage. 70 and 71 add and remove panels. 55, 76 and 111 refresh HP, and 111
	 * also refreshes the face.
	 */
	protected void processAmpedEventHisPane(AmpedEvent e){
		switch(e.id){
		case 40:
		case 41:
		case 176:
			{
				Integer index=hisPanelMap.get(e.srcid);
				if(index!=null){
					historyPanel[index.intValue()].setTechName(e);
				}
			}
			return;
		case 42:
		case 166:
			// Damage is credited to the attacker's panel. When the attacker has no panel but is an
			// item model, the panel of the item's parent is used instead.
			Integer index=hisPanelMap.get(((PlayerAttackedEvent)e).attacker);
			if(index==null){//floor
				AmpedModel attacker = stage.getModel(((PlayerAttackedEvent)e).attacker);
				if(attacker instanceof ItemViewModel){
					index=hisPanelMap.get(((ItemViewModel)attacker).parentid);
				}
			}
			if(index!=null){
				historyPanel[index.intValue()].setDamage(e);
			}
			{
				AmpedModel model=stage.getModel(e.srcid);
				if(model instanceof PlayerViewModel){
					hp.put(e.srcid,((PlayerViewModel)model).HP);
				}
			}
			return;
		case 51:
			{
				AmpedModel model=stage.getModel(e.srcid);
				if(model instanceof PlayerViewModel){
					// For this case the attacker is taken from the damaged model's attackedModel,
					// and only player attackers are credited.
					AmpedModel attacker=((PlayerViewModel)model).attackedModel;
					if(attacker instanceof PlayerViewModel){
						index=hisPanelMap.get(((PlayerViewModel)attacker).getID());
						if(index!=null){
							historyPanel[index.intValue()].setHoldDamage(e);
						}	
					}
					hp.put(e.srcid,((PlayerViewModel)model).HP);
				}
			}
			return;
		case 70:
			{
				AmpedModel m=stage.getModel(e.srcid);
				if(m instanceof PlayerViewModel){
					PlayerModel playerModel=(PlayerModel)m;
					if(playerModel.getNPCID()==-1){
						addHistoryPanel((PlayerViewModel)m);
					}
					hp.put(playerModel.getID(),playerModel.HP);
				}
			}
			return;
		case 71:
			removeHistoryPanel(e.srcid);
			hp.remove(e.srcid);
			hisPanelMap.remove(e.srcid);
			return;
		case 55:
		case 76:
			{
				AmpedModel model=stage.getModel(e.srcid);
				if(model instanceof PlayerViewModel){
					hp.put(e.srcid,((PlayerViewModel)model).HP);
				}
			}
			return;
		case 111:
			{
				index=hisPanelMap.get(e.srcid);
				if(index!=null){
					AmpedModel model=stage.getModel(e.srcid);
					if(model instanceof PlayerViewModel){
						historyPanel[index.intValue()].setFace((PlayerViewModel)model);
					}
				}
			}
			{
				AmpedModel model=stage.getModel(e.srcid);
				if(model instanceof PlayerViewModel){
					hp.put(e.srcid,((PlayerViewModel)model).HP);
				}
			}
			return;
		}
	}
	
	public void hideHistoryPanel(){
		for(int i=0;i<MAX_HIS_PANEL_NUM;i++){
			if(historyPanel[i]!=null){
				historyPanel[i].hide();
			}
		}
		hisVisible=false;				
	}
	
	public void showHistoryPanel(){
		for(int i=0;i<MAX_HIS_PANEL_NUM;i++){
			if(historyPanel[i]!=null){
				historyPanel[i].show();
			}
		}
		hisVisible=true;
	}


	
	/**
	 * Shows one player's name, face and last historyLen button inputs as sliding rows, a chat
	 * bubble, and tech names and damage attached to the rows.
	 */
	class InputHistoryPanel{
		static final int LEFT=0;
		static final int RIGHT=1;
		public int alignment;
		public int playerID;
		public int playerEID;
		private KWTStruct inputHistorySrt;
		private Container historyPanel;
		private TextFigure playerName;
		private KGLCanvas faceCanvas;
		private FacePreview face;
		private Container chat;
		
		private InputHistory[] history;
		private int historyLen;
		private int nextHistory;
		private int prevHistory;
		private int pressedButton;
		
		/**
		 * Each panel loads its own copy of the history layout. Every InputHistory row is created
		 * in the constructor and added to that panel's container.
		 */
		public InputHistoryPanel(PlayerViewModel model, int _historyLen,int _alignment){
			playerID=model.getID();
			playerEID=model.getEntryID();
			alignment=_alignment;
			
			inputHistorySrt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/training_action_history2.kwt");
			historyPanel=(Container)inputHistorySrt.createContainer(inputHistorySrt.getLibrary());
			historyPanel.skipFrameTo(0);
			historyPanel.updateFrame();
			
			playerName=(TextFigure)findNamedFigure("player_name", historyPanel);
			playerName.setText(model.getName());
			
			face=new FacePreview(model);
			faceCanvas=(KGLCanvas)findNamedComponent("face", historyPanel);
			faceCanvas.setKGL(face);
			
			chat=(Container)findNamedComponent("chat",historyPanel);
			
			historyLen=_historyLen;
			history=new InputHistory[historyLen];
			for(int i=0;i<historyLen;i++){
				history[i]=new InputHistory();
			}

		}
		
		/**
		 * Only the local player's panel samples the controller. All panels still advance their row
		 * animations every frame.
		 */
		public void updateFrame(){
			PlayerViewModel viewModel=con.getPlayer();
			if(viewModel!=null && con.getPlayer().getID()==playerID){
				
				PlayerModel model=(PlayerModel)stage.getModel(playerID);
				//PlayerModel→PlayerController→Controller(Device)
				if(model!=null && model.ctr instanceof PlayerController){
					PlayerController controller=(PlayerController)model.ctr;
					PlayerController.Device dev=(controller.getDevice());
					if(controller.isEnabled()){
						// Bits 0x80 and 1 are masked off. A history row is added only when the
						// remaining pressed set changes to a nonzero value, so holding a button
						// records it once.
						int button=(dev.getPressed())&(~0x80)&(~1);
						if(button!=pressedButton){
							pressedButton=button;
							if(pressedButton!=0){
								addHistory(pressedButton);
							}
						}
					}	
				}
			}
			for(int i=0;i<historyLen;i++){
				history[i].update();
			}
			
		}
		
		/**
		 * nextHistory is a ring index. Example with historyLen 6 and nextHistory 5: slot 5 takes
		 * the input, every other slot slides one step, prevHistory becomes 5 and nextHistory wraps
		 * to 0. When setHistory rejects the input, nothing moves.
		 */
		private void addHistory(int button){
			boolean added=history[nextHistory].setHistory(button);
			if(added){
				for(int i=0;i<historyLen;i++){
					if(i!=nextHistory){
						history[i].slide();
					}
				}
		
				prevHistory=nextHistory;
				nextHistory=(nextHistory+1)%historyLen;
			}
		}
		
		/**
		 * Returns early when the model has no current tech. For the local player, the name is
		 * attached to an existing row. For other players, a new row is created, because their
		 * inputs are not sampled.
		 */
		private void setTechName(AmpedEvent e){
			PlayerModel model=(PlayerModel)stage.getModel(e.srcid);
			if(model.getCurrentTech()==null){
				return;
			}
			TechData techData=model.getCurrentTech().data;
			int button;
			// Maps the tech's button value to the pressed-button bit used by the rows: 1 gives 4,
			// 2 gives 8, 5 gives 64 and 10 gives 2. Any other value gives 0.
			switch(techData.button){
			case 1:
				button=4;
				break;
			case 2:
				button=8;
				break;
			case 5:
				button=64;
				break;
			case 10:
				button=2;
				break;
			default:
				button=0;
				break;
			}
			// A named tech with button 0 is treated as a counter, and it matches the newest row
			// regardless of that row's button.
			boolean iscounter;
			if( (techData.name!=null) && (techData.button==0) ){
				iscounter=true;
			}else{
				iscounter=false;
			}
			GameSetting set=GameSetting.getSetting();
			
			if(con.getPlayer().getID()==playerID){
				// Walks back from the newest row to the oldest, checking all historyLen slots. The
				// loop stops at the first match, and nothing is named when no row matches.
				for(int i=nextHistory;;){
					i=(i-1+historyLen)%historyLen;
					if(iscounter||(history[i].getButton()==button)){
						if(history[i].isTechNameSet()){
							addHistory(button);
							// The slot just written by addHistory. Example: nextHistory 0 gives
							// idx historyLen-1, which is 5 for six rows. This is only right when
							// addHistory added a row; if setHistory rejected button 0, idx points
							// at the previous row.
							int idx=((nextHistory==0)?historyLen:nextHistory)-1;
							// Uses the controller name when technamedisabled is set and that name
							// is non-empty. Otherwise it uses the tech's normal name.
							history[idx].setTechName(set.technamedisabled&&RaldelinUtil.isNotEmpty(techData.getCtrName())?techData.getCtrName():techData.name);
						}else{
							history[i].setTechName(set.technamedisabled&&RaldelinUtil.isNotEmpty(techData.getCtrName())?techData.getCtrName():techData.name);
						}
						break;
					}
					if(i==nextHistory)break;
				}
			}else{
				if(button!=0){//ボタン入力が無くても技名が表示されてしまうのを防ぐ
					addHistory(button);
					history[prevHistory].setTechName(set.technamedisabled&&RaldelinUtil.isNotEmpty(techData.getCtrName())?techData.getCtrName():techData.name);
				}
			}
		}
		
		/**
		 * Example: stored HP 1000 and event HP 850 give 150. That amount is added to the newest
		 * row that already shows a tech name. Zero or negative differences, or players with no
		 * stored HP, change nothing.
		 */
		private void setDamage(AmpedEvent e){
			PlayerAttackedEvent eve=(PlayerAttackedEvent)e;
			Integer prevHP=hp.get(eve.srcid);
			if(prevHP!=null){
				int damage=(prevHP.intValue()-eve.HP);
				if( damage> 0){
					for(int i=nextHistory;;){
						i=(i-1+historyLen)%historyLen;
						if(history[i].isTechNameSet()){
							history[i].setDamage(damage);
							break;
						}
						if(i==nextHistory)break;
					}
				}
			}
		}
		
		/**
		 * The new HP comes from the first element of args[0] when that argument is an int[], and
		 * from argi otherwise. The rest matches setDamage.
		 */
		private void setHoldDamage(AmpedEvent e){
			BasicAmpedEvent eve=(BasicAmpedEvent)e;
			Integer prevHP=hp.get(eve.srcid);
			if(prevHP!=null){
				int hitpoint=0;
				if(eve.args!=null && eve.args[0] instanceof int[]){
					int[] i=(int[])eve.args[0];
					hitpoint=i[0];
				}else{
					hitpoint=((BasicAmpedEvent)e).argi;
				}
				int damage=(prevHP.intValue()-hitpoint);
				if(damage>0){
					for(int i=nextHistory;;){
						i=(i-1+historyLen)%historyLen;
						if(history[i].isTechNameSet()){
							history[i].setDamage(damage);
							break;
						}
						if(i==nextHistory) break;
					}
				}
			}
		}
		
		/**
		 * Brings the chat container to the top, replaces its "msg" text and restarts its "show"
		 * method, cancelling any running one. A layout without "chat" shows nothing.
		 */
		public void showChat(ChatMessage msg){
			if(chat!=null){
				historyPanel.toTop(chat.getEntry());
				chat.setText("msg",msg.msg);
				chat.cancelMethod();
				chat.performMethod("show");
			}
		}
			
		public void hide(){
			historyPanel.setVisible(false);
		}
		
		public void show(){
			historyPanel.setVisible(true);
		}
		
		public Container getContainer(){
			return this.historyPanel;
		}
		
		/**
		 * Builds a new FacePreview, so a changed appearance shows on the canvas.
		 */
		public void setFace(PlayerViewModel model){
			face=new FacePreview(model);
			faceCanvas.setKGL(face);
		}
		
		/**
		 * One history row. It slides from startPos toward endPos in historyLen steps, MOVE_TIME
		 * frames per step, and fades out on reaching the last step.
		 */
		class InputHistory{
			static final int MOVE_TIME=20;
			private Container history;
			private Container tech;
			private TextFigure techName;
			private DrawingFigure techRect;
			
			private TextFigure damage;
			
			private Place startPos, endPos;
			private float moveSpeedX, moveSpeedY;
			private int moveTimer;
			private boolean moving;
			
			private int order;
			
			private int button;
			
			private Place techNamePos;
			private boolean techNameSet;
			private int damageVal;
			
			public InputHistory(){
				ContainerData hisCntData=inputHistorySrt.getLibrary().getPanel("e:history");
				history=(Container)hisCntData.createContainer(inputHistorySrt.getLibrary());
				historyPanel.add(history);
				history.skipFrameTo(0);
				history.updateFrame();
				history.setVisible(false);
				
				ContainerData techCntData=inputHistorySrt.getLibrary().getPanel("e:tech");
				tech=(Container)techCntData.createContainer(inputHistorySrt.getLibrary());
				history.add(tech);
				techName=(TextFigure)findNamedFigure("name",tech);
				techRect=(DrawingFigure)findNamedFigure("back",tech);
				damage=(TextFigure)findNamedFigure("damage",tech);
				
				if(alignment==LEFT){//左側
					techNamePos=(Place)findNamedComponent("tech_name_R",history).getEntry().motion.getParam(0);
				}else{//alignment==RIGHT
					techNamePos=(Place)findNamedComponent("tech_name_L",history).getEntry().motion.getParam(0);
				}
				
				startPos=(Place)findNamedComponent("start_pos",historyPanel).getEntry().motion.getParam(0);
				endPos=(Place)findNamedComponent("end_pos",historyPanel).getEntry().motion.getParam(0);
				// Per-frame step for one slot. Example: an x distance of 240 over 6 slots and 20
				// frames gives 2 per frame, so one slot (40) is covered in 20 frames.
				moveSpeedX=(endPos.x-startPos.x)/historyLen/MOVE_TIME;
				moveSpeedY=(endPos.y-startPos.y)/historyLen/MOVE_TIME;
			}
			
			/**
			 * Adds the per-frame step while moving. After MOVE_TIME frames, it snaps to the exact
			 * position for its order, so rounding never builds up.
			 */
			public void update(){
				if(moving){
					history.setPosition(history.p.x+moveSpeedX,history.p.y+moveSpeedY);
					moveTimer++;
					if(moveTimer>=MOVE_TIME){
						history.setPosition(startPos.x+((endPos.x-startPos.x)/historyLen*order),
								startPos.y+((endPos.y-startPos.y)/historyLen*order));
						moveTimer=0;
						moving=false;
					}
				}
			}
			
			/**
			 * The mask 0b01001110 is the union of bits 2, 4, 8 and 64. When several are set, 4
			 * wins over 8, 8 over 64, and 64 over 2 in choosing the animation. An accepted input
			 * resets the row to the start with no name or damage.
			 */
			public boolean setHistory(int _button){
				if((_button&0b01001110)!=0){
					if((_button&4)!=0){
						history.performMethod("weak");
					}else if((_button&8)!=0){
						history.performMethod("strong");
					}else if((_button&0x40)!=0){
						history.performMethod("weak_strong");
					}else if((_button&2)!=0){
						history.performMethod("item");
					}
					history.setPosition(startPos.x,startPos.y);
					history.setVisible(true);
					tech.setVisible(false);
					//時間がたった場合のために戻しておく
					damage.setVisible(false);
					damage.setText("");
					historyPanel.toTop(history.getEntry());
					button=_button;
					order=0;
					moveTimer=0;
					moving=false;
					techNameSet=false;
					damageVal=0;
					return true;
				}
				return false;
			}
			
			/**
			 * Sizes the background to the text width plus 20. A left panel places the name at the
			 * marker, and a right panel ends it at the marker. Setting a name also clears the
			 * accumulated damage.
			 */
			public void setTechName(String name){
				techName.setText(name);
				Rect2D rect=new Rect2D();
				techRect.getRect(rect);
				rect.w=techName.strwidth()+20;
				techRect.setRect(rect.x, rect.y, rect.w, rect.h);
				
				if(alignment==LEFT){
					tech.setPosition(techNamePos.x,techNamePos.y);
				}else{//alignment==RIGHT
					tech.setPosition(techNamePos.x-rect.w, techNamePos.y);			
				}
				
				tech.setVisible(true);
				techNameSet=true;
				damageVal=0;
			}
			
			/**
			 * Damage adds up on the row, for example 150 then 80 shows "230!!". The text sits just
			 * past the background's right edge on left panels and before its left edge on right
			 * panels.
			 */
			public void setDamage(int _damage){
				damageVal+=_damage;
				damage.setText(damageVal+"!!");
				Rect2D techRec=new Rect2D();
				Rect2D damageRec=new Rect2D();
				techRect.getRect(techRec);
				damage.getRect(damageRec);
				if(alignment==LEFT){
					damage.setRect(techRec.x+techRec.w-10,damageRec.y,damageRec.w,damageRec.h);
				}else{
					damage.setRect(techRec.x-damage.strwidth()+10,damageRec.y,damageRec.w,damageRec.h);
				}
				damage.setVisible(true);
			}
			
			/**
			 * A row still moving first snaps to its current target, so overlapping slides never
			 * skip a step. Reaching order historyLen-1 plays the fade-out that matches the row's
			 * button and hides the tech name.
			 */
			public void slide(){
				if(moving){
					history.setPosition(startPos.x+((endPos.x-startPos.x)/historyLen*order),
							startPos.y+((endPos.y-startPos.y)/historyLen*order));
				}
				order++;
				moveTimer=0;
				moving=true;
				//消える時
				if(order==historyLen-1){
					if((button&4)!=0){
						history.performMethod("weakFadeout");
					}else if((button&8)!=0){
						history.performMethod("strongFadeout");
					}else if((button&0x40)!=0){
						history.performMethod("weak_strongFadeout");
					}else if((button&2)!=0){
						history.performMethod("itemFadeout");
					}
					tech.setVisible(false);
				}
			}
			
			public boolean isTechNameSet(){
				return techNameSet;
			}
			
			public int getButton(){
				return button;
			}
		}
	}

}
