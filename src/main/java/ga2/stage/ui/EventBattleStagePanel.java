/*
 * Builds and drives the overlay for event and tutorial battle stages on top of the arcade stage
 * panel. The constructor picks one helper set from the scene: an accessory skill list for
 * challenge 110, target counters with an on-screen keyboard and action panel for tutorials, or a
 * UFO counter; a challenge timer is always added. Stage events then feed these helpers: amped
 * events update counters and skill highlights, stage panel events set the timer and swap help
 * screens, and Escape asks before leaving. The inner containers refresh their highlights each
 * frame from the player's controller and current action.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.ui.ChallengeTimerPanel;
import ga2.client.ui.TutorialExitPanel;
import ga2.client.ui.TutorialTargetCountPanel;
import ga2.client.ui.TutorialTargetCountPanel2;
import ga2.client.ui.UFOTargetCountPanel;
import ga2.data.AccessoryData;
import ga2.data.InitialKeyConfig;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ChallengeRecord;
import ga2.stage.PlayerAction;
import ga2.stage.PlayerActionBattle;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.StagePlayerData;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;

public class EventBattleStagePanel extends ArcadeStagePanel{
		
	private TutorialTargetCountPanel targetCountPanel;
	public TutorialTargetCountPanel2 targetCountPanel2;
	private UFOTargetCountPanel ufoCountPanel;
	private ChallengeTimerPanel timerPanel;
	
	/**
	 * Hides the inherited enemy gauge before building the event-specific panels, so the parent
	 * constructor must already have created it.
	 */
	public EventBattleStagePanel(StageConnector c, float cw, float ch)
	{
		super(c, cw, ch); //Panelを生成する
		findNamedComponent("enemygauge", this).setVisible(false);
		initActionPanel();
	}

	/**
	 * Only the first matching branch runs, so a scene gets either accessory skills, tutorial
	 * target counters or a UFO counter, never two. The timer is created on every path, which lets
	 * processStagePanelEvent use it without a null check.
	 */
	private void initActionPanel() {
		Vector2D dim = LookAndFeel.getLAF().getSizeDimension();
		GameSetting set = GameSetting.getSetting();
		// The accessory list needs a nonzero accessory id because AccsAction looks up that
		// accessory's skills.
		if(((StageConnector.EventScene)con).challengeid == 110 && con.getUserData().info.accs != 0){
			accsaction = new AccsAction(con.getUserData().info);
			((AccsAction)accsaction).p.setPosition(dim.x, dim.y*0.5f-20);
			accsaction.updateMatrix();
			add(accsaction);
		}else if (TutorialTargetCountPanel.existTarget(con)){
			// In navigation mode the second counter starts with -1, -1 and gets real values from
			// stage panel event 21. The plain counter reads its targets from the connector
			// straight away.
			if(set.navigation == true){
				targetCountPanel2 = new TutorialTargetCountPanel2();
				((TutorialTargetCountPanel2)targetCountPanel2).p.setPosition(dim.x*0.5f, 30);
				targetCountPanel2.init(-1, -1);
				add(targetCountPanel2);
			}else{
				targetCountPanel = new TutorialTargetCountPanel();
				targetCountPanel.init(con);
				add(targetCountPanel);
			}
			LookAndFeel.getLAF().getSizeDimension();
			keyboard = new KeyBoard();
			((KeyBoard)keyboard).p.setPosition(dim.x*0.5f, dim.y);
			keyboard.updateMatrix();
			add(keyboard);
			// The action panel is shown only outside navigation mode; there the keyboard panel
			// carries the key help instead.
			if(set.navigation == false){
				action = new Action();
				((Action)action).p.setPosition(dim.x, dim.y*0.5f-35);
				action.updateMatrix();
				add(action);
			}
		}else if (UFOTargetCountPanel.existTarget(con)){
			ufoCountPanel = new UFOTargetCountPanel();
			ufoCountPanel.init(con);
			add(ufoCountPanel);
		}
		timerPanel = new ChallengeTimerPanel();
		timerPanel.setPosition(dim.x*0.5f, dim.y);
		add(timerPanel);
	}
	
	@Override 
	public void updateFrame(){
		if(accsaction != null){
			((AccsAction)accsaction).endSkill();
		}
		super.updateFrame();
	}
	
	@Override
	protected void processAmpedEvent(int pid, AmpedEvent e) {
		int actionNo = -1;
		switch(e.id){
		case 11:
			actionNo = WALK;
			break;
		case 12:
			actionNo = DASH;
			break;
		case 13:
		case 14:
			actionNo = JUMP;
			break;
		case 25:
			actionNo = DOUBLEJUMP;
			break;
		// The target counter and the UFO counter are mutually exclusive, so at most one of them
		// counts the source model.
		case 68:
			if(targetCountPanel != null){
				targetCountPanel.countTarget(con.getStage().getModel(e.srcid));
			}else if(ufoCountPanel != null){
				ufoCountPanel.decreaseUFO(con.getStage().getStageData(), con.getStage().getModel(e.srcid));
			}
			// go through
		case 52:
		case 76:
			if(ufoCountPanel != null){
				ufoCountPanel.countRocket(con.getStage());
			}
			break;
		case 40:
		// Without a current tech or its data there is nothing to show, so these cases stop early
		// and actionNo stays -1.
		case 176:
				PlayerModel model = con.getPlayer();
				if(model.getCurrentTech() == null)
					break;
				TechData techData = model.getCurrentTech().data;
				if(techData == null){
					break;
				}
				if(accsaction != null){
					((AccsAction)accsaction).showSkill(techData.states, techData.requires, techData.button);
				}
				// Any of the 0x110 state bits makes this a jump attack before the button is
				// checked. For example, states 0x100 with button 1 gives ATTACK_JUMP, not
				// ATTACK_WEEK.
				if((techData.states&0x110) != 0){
					actionNo = ATTACK_JUMP;
					break;
				}
				// Buttons other than 1, 2 and 5 leave actionNo at -1.
				switch(techData.button){
				case 1:
						actionNo = ATTACK_WEEK;
					break;
				case 2:
						actionNo = ATTACK_STRONG;
					break;
				case 5:
					if((techData.requires&0x8000) != 0){
						actionNo = ATTACK_SPFINISH;
					}else{
						actionNo = ATTACK_FINISH;
					}
					break;
				}
			break;
		case 47:
			HighlightActionPanel(e.srcid);
			break;
		}
		if(con.getPlayer().getID() == e.srcid && actionNo != -1){
			PerformAction(actionNo);
		}
		super.processAmpedEvent(pid, e);
	}
	
	/**
	 * Indices for the nine actions chosen in processAmpedEvent.
	 */
	static final int ACTION_NUM = 9;
	static final int WALK = 0;
	static final int DASH = 1;
	static final int JUMP = 2;
	static final int DOUBLEJUMP = 3;
	static final int ATTACK_WEEK = 4;
	static final int ATTACK_STRONG = 5;
	static final int ATTACK_JUMP = 6;
	static final int ATTACK_FINISH = 7;
	static final int ATTACK_SPFINISH = 8;
	
	private void PerformAction(int No) {
	}

	private void HighlightActionPanel(int No) {
	}
	
	@Override
	protected void processStagePanelEvent(StagePanelEvent e) {
		switch(e.subid){
		case 3:
			if(targetCountPanel != null){
				targetCountPanel.setVisible(false);
			}
			if(ufoCountPanel != null){
				ufoCountPanel.setVisible(false);
			}
			break;
		case 18:
			timerPanel.setTime(e.argi);
			break;
		case 21:
			if(GameSetting.getSetting().navigation == true){
				// In navigation mode args[0] must be an int array of at least three entries:
				// lesson, then the two counter values. A five-entry array adds two key ids for the
				// keyboard help. For example, {4, 1, 3, 7, 9} shows lesson 4, sets the counter to
				// 1 and 3, and passes keys 7 and 9.
				int[] a = ((int[])e.args[0]);
				if(targetCountPanel2 != null){
					targetCountPanel2.init(a[1], a[2]);
				}
				if(a.length != 5){
					showHelp(a[0]);
				}else{
					showHelp(a[0], a[3], a[4]);
				}
			}else{
				showHelp(e.argi);
			}
			break;
		case 1:
			con.getPlayer().rideAccsVehicle();
			con.getPlayer().stopScript();//スクリプト完全に終わったん？
			break;
		}
		super.processStagePanelEvent(e);
	}
	
	/**
	 * The help container on screen now, kept so the next showHelp can end it first.
	 */
	Container helpcnt;
	void showHelp(int lesson){
		showHelp(lesson, -1, -1);
	}
	
	/**
	 * Records the lesson for showLesson, ends any earlier help container, then loads a fresh one
	 * from the navigation or plain help document. Outside navigation mode it plays the "lessonN"
	 * method if the document has one. In navigation mode a lesson of -1 hides the keyboard, -2
	 * plays its "start" method, and other values play "showN". Key help uses the lesson text
	 * unless a key id is given.
	 */
	void showHelp(int lesson, int key1, int key2){
		this.helpindex = lesson;
		GameSetting set = GameSetting.getSetting();
		if(helpcnt != null){
			helpcnt.performMethod("end");
			helpcnt = null;
		}
		KWTStruct srt;
		if(set.navigation == true){
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/help2.kwt");
		}else{	
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/help.kwt");
		}
		Container cnt = (Container)srt.createContainer(srt.getLibrary());
		String s = "lesson" + lesson;
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		cnt.p.setPosition(v.x*0.5f, 0);
		cnt.updateMatrix();
		add(cnt);
		if(set.navigation == false){
			if(cnt.getMethod(s) != null){
				cnt.performMethod(s);
			}
		}
		helpcnt = cnt;
		if(set.navigation == true && keyboard != null){
			if(lesson == -1){
				keyboard.setVisible(false);
			}else{
				keyboard.setVisible(true);
				if(key1 == -1 && key2 == -1){
					((KeyBoard)keyboard).setKeyhelp(lesson);
				}else{
					((KeyBoard)keyboard).setKeyhelp(key1, key2);

				}
				if(lesson == -2){
					keyboard.performMethod("start");
				}else{
					keyboard.performMethod("show" + lesson);
				}
			}
		}
		
	}
	
	/**
	 * Built on first use and reused afterwards. helpindex stays -1 until showHelp runs, and
	 * showLesson does nothing in that state.
	 */
	Container lessoncnt = null;
	int helpindex = -1;
	public void showLesson(){
		if(helpindex == -1){
			return;
		}
		GameSetting set = GameSetting.getSetting();
		if(set.navigation == false){
			return;
		}
		if(lessoncnt == null){
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/lesson2.kwt");
			Container cnt = (Container)srt.createContainer(srt.getLibrary());
			lessoncnt = cnt;
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			((Container)lessoncnt).p.setPosition(v.x*0.5f, v.y*0.5f);
			lessoncnt.updateMatrix();
			add(lessoncnt);
		}
		Container c_lesson = (Container) findNamedComponent("c_lesson", lessoncnt);
		// A new lesson text is set only when c_lesson is at frame 0 or earlier and has a "lesson"
		// method, so a lesson already playing is not restarted.
		if(c_lesson.getFrame() <= 0 && c_lesson.getMethod("lesson") != null ){
			RichTextFigure desc = (RichTextFigure) findNamedFigure("desc", c_lesson);
			int index = helpindex;
			// Lessons 18 and 19 reuse the texts of 12 and 13. For example, helpindex 19 reads
			// "$tutorial2.help.lesson13".
			if(helpindex == 18 || helpindex == 19) index = helpindex - 6;
			desc.setText(set.getLocalText("$tutorial2.help.lesson"+index));
			c_lesson.performMethod("lesson");
		}
	}
	
	@Override
	protected boolean processKeyEvent(KeyEvent e) {
		// Escape while a key is pressed asks whether to leave the event
		if(e.getID() == 401){
			// Returns true for Escape whether or not the player confirms, so the parent never sees
			// that key. A negative challenge id marks a tutorial and picks a tutorial message; a
			// positive one also stores a blank ChallengeRecord for that challenge before the event
			// ends. With id 0 neither happens.
			switch(e.getKeyCode()){
			case 27:
				StageConnector.EventScene econ = (StageConnector.EventScene)con;
				String key = econ.isTitleTutorial() ? "$challenge.confirm.titleback_tutorial"
						: "$challenge.confirm.giveup_tutorial";
				if("yes".equals(AmpedPopupWindow.confiemPopup(
						econ.challengeid < 0 ? key : "$challenge.confirm.giveup", getKWTManager()))){
					TutorialExitPanel.isExit = true;
					if(econ.challengeid > 0){
						ChallengeRecord crec = new ChallengeRecord();
						crec.challengeid = econ.challengeid;
						StageConnector.EventScene.challengerec = crec;
					}
					econ.setRetryable(false);
					econ.eventFinished();
				}
				return true;
			}
		}
		return super.processKeyEvent(e);
	}
	
	/**
	 * On-screen keyboard whose keys light up from live input. Its labels come from the initial key
	 * configuration.
	 */
	class KeyBoard extends Container{
		Container up, dn, le, ri, z, x, c, v,spc;
		TextFigure keyhelp, keyhelp_0, keyhelp_1, keyhelp_2;
		Container panel;
		KeyBoard(){
			GameSetting set = GameSetting.getSetting();
			KWTStruct srt;
			if(set.navigation == true){
				srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/keyboard2.kwt");
			}else{	
				srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/keyboard.kwt");
			}
			setStruct(srt);
			bnd.set(srt.bnd);
			
			up = (Container) findNamedComponent("key_up", this);
			dn = (Container) findNamedComponent("key_down", this);
			le = (Container) findNamedComponent("key_left", this);
			ri = (Container) findNamedComponent("key_right", this);

			z  = (Container) findNamedComponent("key_z", this);
			x = (Container) findNamedComponent("key_x", this);
			c  = (Container) findNamedComponent("key_c", this);
			v  = (Container) findNamedComponent("key_v", this);
			InitialKeyConfig initkeys = set.initkeyconf;
			TextFigure keytext;
			keytext = ((TextFigure)findNamedFigure("aim", z));
			if(keytext != null) keytext.setText(initkeys.keyString(0));

			keytext = (((TextFigure)findNamedFigure("atk2", x)));
			if(keytext != null) keytext.setText(initkeys.keyString(2));

			keytext = (((TextFigure)findNamedFigure("atk1", c)));
			if(keytext != null) keytext.setText(initkeys.keyString(1));

			keytext = (((TextFigure)findNamedFigure("jump", v)));
			if(keytext != null) keytext.setText(initkeys.keyString(3));

			keytext = (((TextFigure)findNamedFigure("hot4", this)));
			if(keytext != null) keytext.setText(initkeys.keyString(7));
			
			spc = (Container) findNamedComponent("key_space", this);
			// The text panel and its help figures exist only in the navigation layout, so
			// setKeyhelp depends on navigation mode.
			if(set.navigation == true){
				panel = (Container) findNamedComponent("textpanel", this);
				keyhelp = (TextFigure) findNamedFigure("keyhelp", panel);
				keyhelp_0 = (TextFigure) findNamedFigure("keyhelp_0", panel);
				keyhelp_1 = (TextFigure) findNamedFigure("keyhelp_1", panel);
				keyhelp_2 = (TextFigure) findNamedFigure("keyhelp_2", panel);
			}
		}
		
		@Override
		public void updateFrame(){
			if (con.getController() instanceof PlayerController) {
				PlayerController pc = (PlayerController)con.getController();
				PlayerController.Device dev = pc.getDevice();
				int p = dev.getPressed();
				// The cursor ranges overlap, so a diagonal lights two arrows. For example, dir 5
				// lights both up and right, while dir 0 lights none.
				int dir = pc.getCursorDir();
				
				btn(this.up, dir != 0 && (dir < 6 || dir > 28));
				btn(this.ri, dir > 4 && dir < 14);
				btn(this.dn, dir > 12 && dir < 22);
				btn(this.le, dir > 20 && dir < 30);

				btn(this.z, p&0x80);
				// Both x and c include bit 0x40, so that bit alone lights both keys.
				btn(this.x, p&0x48);
				btn(this.c, p&0x44);
				btn(this.v, p&1);
				btn(this.spc, p&2);
			}
			super.updateFrame();
		}
		
		void btn(Container cnt, int value){
			btn(cnt, value != 0);
		}
		
		/**
		 * In navigation mode the key frames are left unchanged, so only the non-navigation layout
		 * shows pressed keys.
		 */
		void btn(Container cnt, boolean b){
			GameSetting set = GameSetting.getSetting();
			if(set.navigation) return;
			
			cnt.skipFrameTo(b ? 1 : 0);
		}
		
		void setKeyhelp(int lesson){
			this.panel.skipFrameTo(0);
			this.keyhelp
				.setText(GameSetting.getSetting().getLocalText(
						"$tutorial2.help.key.lesson"+lesson));
			this.keyhelp.reduceStrWidth();
		}
		
		/**
		 * Switches the text panel to frame 10. If exactly one key id is -1, the other key's text
		 * goes in keyhelp_0 alone. Otherwise two narrower lines are shown and keyhelp_0 is
		 * cleared. showHelp sends the case where both are -1 to the one-argument version instead.
		 */
		void setKeyhelp(int key1, int key2){
			this.panel.skipFrameTo(10);
			int i = -1;
			if(key1 == -1 && key2 !=- 1){
				i = key2;
			}
			if(key2 == -1 && key1 !=- 1){
				i = key1;
			}
			if(i != -1){
				this.keyhelp_0
					.setText(GameSetting.getSetting().getLocalText(
							"$tutorial2.help.key.lesson"+i));
				this.keyhelp_0.reduceStrWidth();
				this.keyhelp_1.setText("");
				this.keyhelp_2.setText("");
			}else{
				this.keyhelp_1
					.setText(GameSetting.getSetting().getLocalText(
							"$tutorial2.help.key.lesson"+key1));
				this.keyhelp_1.reduceStrWidth(0.7f);
				this.keyhelp_2
					.setText(GameSetting.getSetting().getLocalText(
							"$tutorial2.help.key.lesson"+key2));
				this.keyhelp_2.reduceStrWidth(0.7f);
				this.keyhelp_0.setText("");
			}		
		}
	}
	
	KeyBoard keyboard;
	Action action;
	
	/**
	 * Highlights the movement and attack the player is performing; it is used only outside
	 * navigation mode.
	 */
	class Action extends Container{
		Container move, dash, jump, dbljump, aim, atk1, atk2, spatk, weapon;
		Action(){
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/action.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			
			move = (Container) findNamedComponent("act_move", this);
			dash = (Container) findNamedComponent("act_dash", this);
			jump = (Container) findNamedComponent("act_jump", this);
			dbljump = (Container) findNamedComponent("act_dbljump", this);
			
			aim = (Container) findNamedComponent("act_aim", this);
			atk1 = (Container) findNamedComponent("act_atk1", this);
			atk2 = (Container) findNamedComponent("act_atk2", this);
			{
				Container spatk1 = (Container) findNamedComponent("act_spatk", this);
				Container spatk2 = (Container) findNamedComponent("act_spatk_m", this);
				int mode = ClientSetting.getSetting().ctr.guardmode;
				if(mode == 1){
					spatk1.setVisible(false);
					spatk = spatk2;
				}else{
					spatk2.setVisible(false);
					spatk = spatk1;
				}
			}
			weapon = (Container) findNamedComponent("act_weapon", this);
			
		}
		
		@Override
		public void updateFrame(){
			if (con.getController() instanceof PlayerController) {
				PlayerViewModel p = con.getPlayer();
				if(p.getPlayerAction() instanceof PlayerActionBattle){
					PlayerActionBattle pa = (PlayerActionBattle)p.getPlayerAction();
					PlayerAction.Action a = pa.getAction();
					// While a keyframe animation is running, the movement highlights keep their
					// last frames. A walk does not light move when the player state is 1.
					if (p.getRunningKFrame() == null) {
						this.move.skipFrameTo(a == pa.walkaction && p.state != 1 ? 1 : 0);
						this.dash.skipFrameTo(a == pa.dashaction ? 1 : 0);
						this.jump.skipFrameTo(a == pa.jumpaction ? 1 : 0);
						this.dbljump.skipFrameTo(a == pa.doublejumpaction || a == pa.lastjumpaction ? 1 : 0);
						this.aim.skipFrameTo(a == pa.aimaction ? 1 : 0);
					}
				}
				// Each attack highlight follows the current tech's button: 1, 2, 5 or 10. With no
				// tech, all four are cleared.
				StagePlayerData.Tech t = p.getCurrentTech();
				if(t != null && t.data != null){
					this.atk1.skipFrameTo(t.data.button == 1 ? 1 : 0);
					this.atk2.skipFrameTo(t.data.button == 2 ? 1 : 0);
					this.spatk.skipFrameTo(t.data.button == 5 ? 1 : 0);
					this.weapon.skipFrameTo(t.data.button == 10 ? 1 : 0);
				}else{
					this.atk1.skipFrameTo(0);
					this.atk2.skipFrameTo(0);
					this.spatk.skipFrameTo(0);
					this.weapon.skipFrameTo(0);
				}
			}
			super.updateFrame();
		}
		
		
	}
	
	/**
	 * Lists the skills of the player's accessory for the active style and marks each one once it
	 * has been hit.
	 */
	class AccsAction extends Container{
		TextFigure accsname;
		ItemIconBoard2 accsicon;
		Container techcnt;
		Container ctrcnt;
		Container bar;
		TechData[] tec;
		SkillInfo[] info;
		AccsAction(UserInfo userInfo){
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/accsaction.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			
			UserItems.Item item = new UserItems.Item((byte)5, userInfo.accs);
			accsicon = (ItemIconBoard2)findNamedComponent("accsicon", this);
			if (accsicon != null)
				accsicon.setItems(new UserItems.Item[]{item});
			accsname= (TextFigure)findNamedFigure("accsname", this);
			if (accsname != null)
				accsname.setText(item.getName());
			
			AccessoryData data = GameSetting.getSetting().getAccs(userInfo.accs);
			tec = data.skill[data.getActiveSkillID(userInfo.style)].tec;
			// First counts the non-null techs, then builds one SkillInfo per tech in order. The
			// second loop stops once num entries are filled, so each slot n gets a row while
			// techid keeps the original tec index.
			int num = 0;for(int i=0;i<tec.length;i++){
				if(tec[i] != null)
					num++;
			}
			info = new SkillInfo[num];
			int n = 0;for(int i=0;n<num;i++){
				if(tec[i] != null){
					info[n] = new SkillInfo(srt, i);
					info[n].set(tec[i].name, tec[i].ctr, n);
					add(info[n]);
					n++;
				}
			}
			
			boolean technamedisabled = GameSetting.getSetting().technamedisabled;
			techcnt = (Container) findNamedComponent("techcnt", this);
			ctrcnt = (Container) findNamedComponent("ctrcnt", this);
			bar = (Container) findNamedComponent("bar", this);
			techcnt.skipFrameTo(technamedisabled ? 1 : 0);
			ctrcnt.setVisible(!technamedisabled);
			bar.setVisible(!technamedisabled);
			
			
		}
		
		/**
		 * Plays "show" on the row whose techid matches. Rows already at frame 10 were marked as
		 * hit and are skipped.
		 */
		public void showSkill(int stat, int req, int btn){
			int index = techIndexOf(stat, req, btn); 
			for(int i=0;i<info.length;i++){
				if(info[i].getFrame() != 10 && index == info[i].techid)
					info[i].performMethod("show");
			}
		}
		
		/**
		 * Searches from the end, so if two techs share the same states, requires and button, the
		 * higher index wins. Returns -1 when none match, which no row's techid equals.
		 */
		private int techIndexOf(int stat, int req, int btn){
			for(int i=tec.length-1;i>=0;i--){
				TechData t = tec[i];
				if(t != null && t.states == stat && t.requires == req && t.button == btn){
					return i;
				}
			}
			return -1;
		}

		/**
		 * Called every frame. Moves each row the event rule reports as hit to frame 10, which also
		 * stops showSkill from replaying it.
		 */
		public void endSkill() {
			if(stage != null && con.getStage().rule instanceof StageConnector.EventScene.EventRule){
				StageConnector.EventScene.EventRule rule = (StageConnector.EventScene.EventRule)con.getStage().rule;
				for(int i=0;i<info.length;i++){
					if(info[i].getFrame() != 10 && rule.isHitTech(info[i].techid))
						info[i].skipFrameTo(10);
				}
			}
		}
	}
	
	AccsAction accsaction;
	
	/**
	 * One row of the accessory skill list, loaded from the plain or "_l" panel depending on
	 * whether tech names are disabled.
	 */
	class SkillInfo extends Container{
		private TextFigure name;
		private TextFigure skill;
		public int techid;
		
		SkillInfo(KWTStruct srt, int tecid){
			ContainerData cd = srt.getLibrary()
			.getPanel("e:skillinfo"+(
					!GameSetting.getSetting().technamedisabled ? "" : "_l"));
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			techid = tecid;
			name = (TextFigure)findNamedFigure("name", this);
			skill = (TextFigure)findNamedFigure("skill", this);
			p.setPosition(5, 49);
		}

		/**
		 * Row i is shifted 16 units down from y 49. For example, row 2 sits at y 81. With names
		 * disabled only the control text s is shown, placed in the name figure.
		 */
		public void set(String n, String s, int i) {
			if(!GameSetting.getSetting().technamedisabled){
				this.name.setText(n);
				this.name.reduceStrWidth();
				this.skill.setText(s);
				this.skill.reduceStrWidth();
				p.y+=16*i;
			}else{
				this.name.setText(s);
				this.name.reduceStrWidth();
				this.skill.setVisible(false);
				p.y+=16*i;
			}
		}
	}


}
