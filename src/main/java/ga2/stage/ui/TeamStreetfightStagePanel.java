/*
 * Drives the in-match screen of the team street-fight mode: the score panels, a minimap, the
 * floating health tabs over players and scoring items, a team roster overlay and the end-of-match
 * result screen. The constructor binds the layout's named components, loads the stage's match
 * settings and calls init, which builds tabs and markers for every model already on the stage.
 * After that, amped events add or remove tabs and markers, stage panel events update scores and
 * end the match, and updateFrame advances the tech panel and the minimap each frame. The gameset
 * flag stops new tabs once the result screen is up, and leaving runs through event-queue callbacks
 * that exit the room before posting the exit action.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.RankupEpisodePanel;
import ga2.client.ui.TreasureRouletPanel;
import ga2.data.RankData;
import ga2.data.TournamentData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.TechStatePanel;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.TeamStreetfightRecord;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.VehicleContext;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemAttackedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.AdjustableClock;

public class TeamStreetfightStagePanel extends StagePanel{

	TechStatePanel techstate;
	Container exitmenu;

	Container coreReport;

	ArrayList<SmallTab> smalltabs = new ArrayList<SmallTab>();
	ArrayList<ItemSmallTab> itemSmalltabs = new ArrayList<ItemSmallTab>();

	MiniMap miniMap;

	Container timer;
	Container rule;
	TeamPanel team1panel;
	TeamPanel team2panel;
	/**
	 * Latches true the first time an opposing team's score reaches half the match point; until
	 * then, newly added enemy player markers start hidden on the minimap.
	 */
	boolean opponent100ptOver;

	/**
	 * Set by exit() once the leave request is sent and controls are disabled.
	 */
	boolean exiting;
	/**
	 * True once the countdown has started outside the waiting phase; key handling then moves the
	 * rule panel's frames when the roster opens and closes.
	 */
	boolean started;

	/**
	 * Match settings taken from the stage option in the constructor; supplies the match point, the
	 * minimap scale and the minimap image.
	 */
	TournamentData.TeamStreetfightData data;

	/**
	 * Room capacity across both teams; TeamPanel shows half of it as each team's capacity.
	 */
	int maxplayers;

	EntryPanel entrypanel;

	public TeamStreetfightStagePanel(StageConnector c, float cw, float ch) {
		this(c, cw, ch, false);
	}

	/**
	 * The minimap, team panels and chat log must exist before init runs, because init adds markers
	 * and player counts to them.
	 */
	public TeamStreetfightStagePanel(StageConnector c, float cw, float ch, boolean _demomode) {
		super(c);
		setRect(0, 0, cw, ch);
		setStruct(LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_teamstreetfight2.kwt"));

		placeStageCanvas(con.getStageCanvas());

		techstate = (TechStatePanel)findNamedComponent("tech", this);
		(exitmenu = (Container)findNamedComponent("exit", this)).addActionListener(this);

		coreReport = (Container)findNamedComponent("core_report", this);

		timer = (Container)findNamedComponent("tc", this);
		rule = (Container)findNamedComponent("rule", this);

		team1panel = new TeamPanel((Container)findNamedComponent("t1point", this));
		team2panel = new TeamPanel((Container)findNamedComponent("t2point", this));

		stagechat = new StageChatLog(this);

		miniMap = new MiniMap((Container)findNamedComponent("minimap", this));

		// The match settings come from tournament 2, picked by the room's sub id, and the stage
		// option must be a TeamStreetfightData or the cast fails.
		TournamentData tdata = GameSetting.getSetting().getTournament(2);
		maxplayers = tdata.maxplayers;
		TournamentData.Stage stageData = tdata.getStage(stage.roominfo.subid);
		data = (TournamentData.TeamStreetfightData)stageData.option;

		setText("condition0",
			GameSetting.getSetting().getLocalText("$teamstreetfight.rule.cond.line0", data.matchpoint));

		miniMap.setScale(data.miniMapScale);
		miniMap.setMapImage(data.miniMapImage);

		entrypanel = new EntryPanel();

		init();
	}

	@Override
	public void updateFrame(){
		// The tech panel is only updated while a local player exists, so the frame keeps running
		// before the player model arrives.
		if(con.getPlayer() != null)
			techstate.update(con.getPlayer());

		miniMap.update();

		super.updateFrame();
	}

	/**
	 * Rebuilds the team counts, tabs and markers from scratch by replaying every model on the
	 * stage through addPlayer or addItem, so the counts start at zero first.
	 */
	void init() {
		team1panel.clearPlayerNum();
		team2panel.clearPlayerNum();

		int num = stage.getModelNum();
		for(int i=0; i < num; i++){
			AmpedModel m = stage.modelAt(i);
			if(m instanceof PlayerViewModel)
				addPlayer((PlayerViewModel)m);
			else if(m instanceof ItemViewModel)
				addItem((ItemViewModel)m);
		}

		// Runs after all markers are added so the local player's marker is drawn above every
		// marker added in the loop.
		toTopPlayerMarker();

		// A negative countdown means no countdown is running, and the timer is left untouched.
		if(stage.getCountDown() >= 0)
			startCountdown();

		techstate.init(con.getPlayer());

		requestFocus();
	}

	//プレイヤー数を再計算する
	void resetPlayersNum() {
		// Counts by walking the real-player array up to its first null, so a removed player is
		// never subtracted by hand; models in groups other than 1 or 2 are not counted.
		int rnum = 0, bnum = 0;
		AmpedModel[] am = con.getStage().getRealPlayers();
		for(int i = 0; i < am.length && am[i] != null; i++) {
			switch(am[i].getGroup()) {
			case 1:
				rnum++;
				break;
			case 2:
				bnum++;
				break;
			}
		}

		team1panel.setPlayerNum(rnum);
		team2panel.setPlayerNum(bnum);
	}

	/**
	 * The local player's marker is the red2 or blue2 variant, matching the type addPlayer gives
	 * it; if the player's group has no marker of that type, nothing moves.
	 */
	private void toTopPlayerMarker() {
		int markerType = con.getPlayer().getGroup() == 1 ?
			MiniMap.MARKER_RED2 : MiniMap.MARKER_BLUE2;
		MiniMap.Marker marker = miniMap.getMarker(con.getPlayerID(), markerType);
		if(marker != null)
			marker.toTop();
	}

	/**
	 * Gives each player a floating tab, except once the match is decided; only top-level models
	 * (parentid -1) are counted in a team and get a minimap marker.
	 */
	void addPlayer(PlayerViewModel m) {
		if(!gameset){
			try{
				SmallTab tab = new SmallTab();
				tab.setPlayer(m, true);
				add(tab);
				smalltabs.add(tab);
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("SmallTab initialization failed.... ignored...");
			}
		}

		if(m.parentid != -1)
			return;

		// A group other than 1 or 2 leaves the type at -1, which addMarker rejects, so such a
		// model gets no marker.
		int type = -1;
		switch(m.getGroup()) {
		case 1:
			team1panel.addPlayerNum();
			type = con.getPlayerID() == m.getID() ? MiniMap.MARKER_RED2 : MiniMap.MARKER_RED;
			break;
		case 2:
			team2panel.addPlayerNum();
			type = con.getPlayerID() == m.getID() ? MiniMap.MARKER_BLUE2 : MiniMap.MARKER_BLUE;
			break;
		}
		MiniMap.Marker marker = miniMap.addMarker(m, type);
		if(marker != null) {
			marker.toTop();
            // Enemy markers start hidden until an opposing team reaches half the match point;
            // setGroupVisible only reaches markers that already exist, so this check covers
            // markers added later.
            if(!isSameGroup(m.getGroup()) && !opponent100ptOver){
                marker.setVisible(false);
            }
        }
	}

	/**
	 * Linear search by model id; returns null when no tab matches, which processAmpedEvent treats
	 * as nothing to update.
	 */
	SmallTab getSmallTab(int srcid){
		for(SmallTab t : smalltabs){
			if(t.player != null && t.player.getID() == srcid)
				return t;
		}
		return null;
	}

	public KGLModel getPlayerFacePreview(int srcid){
		SmallTab tab = getSmallTab(srcid);
		return tab != null ? tab.getFacePreview() : null;
	}

	void clearPlayers(){
		for(SmallTab st : smalltabs)
			remove(st);
		smalltabs.clear();
	}

	/**
	 * Only items whose option string is longer than five characters and begins with "point" get an
	 * HP tab: "point1" qualifies, a bare "point" does not.
	 */
	void addItem(ItemViewModel item){
		try{
			if(!gameset){
				if(item.option instanceof String){
					String str = (String)item.option;
					if(str.length() > 5 && str.substring(0, 5).equals("point")){
						ItemSmallTab tab = new ItemSmallTab();
						tab.setItem(item);
						add(tab);
						itemSmalltabs.add(tab);

                        Object coreType = item.getParam("coreType");
                        if(coreType instanceof Number){
                            MiniMap.Marker marker = null;
                            // coreType 1 marks the team's core with the red or blue core marker;
                            // coreType 2 adds no marker; a team other than 1 or 2 leaves the
                            // marker null.
                            switch(((Number)coreType).intValue()){
                            case 1:     //core
                                switch(item.team){
                                case 1:
                                    marker = miniMap.addMarker(item, MiniMap.MARKER_RCORE);
                                    break;
                                case 2:
                                    marker = miniMap.addMarker(item, MiniMap.MARKER_BCORE);
                                    break;
                                }
                                break;
                            case 2:     //switch
                                break;
                            }
                            if(marker != null)
                                marker.toBottom();
                        }
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("ItemSmallTab initialization failed.... ignored...");
		}
		// The rocket marker for vehicle id 38 is added outside the gameset check and outside the
		// try block, so it is added even after the match is decided or when tab creation failed.
		if(item.getVehicleContext() != null &&
		   item.getVehicleContext().vehicleid == 38){
			MiniMap.Marker marker = miniMap.addMarker(item, MiniMap.MARKER_ROCKET);
			if(marker != null)
				marker.toBottom();
		}
	}

	ItemSmallTab getItemSmallTab(int srcid){
		for(ItemSmallTab t : itemSmalltabs){
			if(t.item != null && t.item.getID() == srcid)
				return t;
		}
		return null;
	}

	void clearItemSmallTabs(){
		for(ItemSmallTab t : itemSmalltabs)
			remove(t);
		itemSmalltabs.clear();
	}

    public TechStatePanel getTechStatePanel(){
        return techstate;
    }

	/**
	 * Sends the event to the matching player tab, the matching item tab and, for the local
	 * player's own events, the tech panel, then handles the ids that change markers or counts
	 * before passing the event to the superclass.
	 */
	protected void processAmpedEvent(int pid, AmpedEvent e) {
		// Holds the item's HP from before its tab handles this event, so the id 68 branch can
		// compare the new HP with the old one.
		int prevItemHP = 0;
		if(e.srcid >= 0){
			SmallTab t = getSmallTab(e.srcid);
			if(t != null){
				t.processAmpedEvent(e);
			}

			ItemSmallTab itemTab = getItemSmallTab(e.srcid);
			if(itemTab != null){
				prevItemHP = itemTab.hpValue;
				itemTab.processAmpedEvent(e);
			}
		}
		if(e.srcid == con.getPlayer().getID())
			techstate.processAmpedEvent(e);

		// The variable m declared in case 70 stays in scope for the later cases of this switch,
		// which assign to it rather than redeclaring it.
		switch(e.id){
		case 70:
			AmpedModel m = stage.getModel(e.srcid);
			if(m instanceof PlayerViewModel)
				addPlayer((PlayerViewModel)m);
			else if(m instanceof ItemViewModel)
				addItem((ItemViewModel)m);
			toTopPlayerMarker();
			break;
		case 71:
			// The counts are rebuilt from the stage's real players rather than decremented, so a
			// model that was never counted cannot push a team below its true size.
			resetPlayersNum();
			miniMap.removeMarker(e.srcid);
			break;
		case 68: {
			m = stage.getModel(e.srcid);
			if(m instanceof ItemModel && e instanceof ItemAttackedEvent){
				ItemModel item = (ItemModel)m;
				ItemAttackedEvent atkEvent = (ItemAttackedEvent)e;
                // Only the local team's own items raise the core report, so damage to the enemy
                // core shows nothing here.
                if(item.team != -1 && item.team == con.getPlayer().getGroup()){
					Object coreType = item.getParam("coreType");
					if(coreType instanceof Number){
						switch(((Number)coreType).intValue()){
						case 1:     //core
                            if(atkEvent.HP > 0){
                                // The attacked animation is not restarted while one is running, so
                                // repeated hits do not restart it every time.
                                if(!coreReport.isMethodRunning())
                                    coreReport.performMethod("attacked");
                            }else{
                                // A core at zero HP cancels any running animation first so the
                                // broken animation always plays.
                                coreReport.cancelMethod();
                                coreReport.performMethod("broken");
                            }
							break;
						case 2:     //switch
                            int HP = atkEvent.HP;
                            if(HP > 0 && HP < prevItemHP){
                                // ダメージ
                            }else{
                                // 回復
                            }
							break;
						}
					}
                }
            }
            break;
        }
		case 116:
			if(e.srcid == con.getPlayer().getID())
				techstate.reset(con.getPlayer(), !con.getPlayer().isDead());
			break;
		case 66:
		case 73:
			miniMap.removeMarker(e.srcid);
			break;
		// A player model using vehicle 38 gets a rocket marker; id 52 below removes only that
		// marker type and leaves the player's own marker.
		case 50:{
			m = stage.getModel(e.srcid);
			if(m instanceof PlayerModel){
				PlayerModel pm = (PlayerModel)m;
				if(pm.getVehicleContext() != null && pm.getVehicleContext().vehicleid == 38){
					MiniMap.Marker marker = miniMap.addMarker(pm, MiniMap.MARKER_ROCKET);
					if(marker != null)
						marker.toBottom();
				}
			}
			break; }
		case 52:
			m = stage.getModel(e.srcid);
			if(m instanceof PlayerModel)
				miniMap.removeMarker(m.getID(), MiniMap.MARKER_ROCKET);
			break;
		}

		super.processAmpedEvent(pid, e);
	}

	protected void processStagePanelEvent(StagePanelEvent e){
		switch(e.subid){
        case 10:
			exit(e);
			break;
		case 26: {
			// Unpacks argi: the low 16 bits are the point as a signed short, bits 16-17 the kind
			// and bits 18-19 the group. For example (2<<18)|(1<<16)|150 = 589974 gives point 150,
			// kind 1, group 2.
			int point = (short)(e.argi & 0xffff);
			int kind = (e.argi >>> 16) & 0x03;
			int group = (e.argi >>> 18) & 0x03;

			switch(group) {
			case 1:
				team1panel.setPoint(kind, point);
				break;
			case 2:
				team2panel.setPoint(kind, point);
				break;
			}

			if(!opponent100ptOver && !isSameGroup(group)) {
				// The reveal threshold is half the match point, in integer division: a match point
				// of 200 reveals at 100 and 201 also at 100.
				if(point >= data.matchpoint/2) {
                       miniMap.setGroupVisible(group, true);
                       opponent100ptOver = true;
				}
			}
			break; }
		case 27: {
			// Setting gameset first stops addPlayer and addItem from creating new tabs while the
			// result is shown.
			gameset = true;

			// The clock is backed up before its time scale is cut to 0.3, so play continues at
			// under a third of normal speed behind the result screen.
			con.getStage().backupClock();
			KWTClock clock = (KWTClock)con.getStage().getClock();
			((AdjustableClock)clock.getOriginal()).setTimeScale(0.3f);

			// The rewards are sorted in their natural order before display, and ResultPanel
			// numbers each player by this sorted position.
			Arrays.sort((TeamStreetfightReward[])e.args[1]);
			showResult((TeamStreetfightRecord)e.args[0], (TeamStreetfightReward[])e.args[1]);
			break; }
		case 28: {
			TeamStreetfightRecord record = (TeamStreetfightRecord)e.args[0];
			// Overwrites both team panels with the record's totals, replacing the counts built up
			// one by one through setPoint.
			team1panel.set(record.team1.point, record.team1.kill, record.team1.coreBreak);
			team2panel.set(record.team2.point, record.team2.kill, record.team2.coreBreak);
			break; }
		default:
			super.processStagePanelEvent(e);
		}
	}

	protected boolean processKeyEvent(KeyEvent e){
		switch(e.getID()){
		case 401:
			switch(e.getKeyCode()){
			case 9:
				// A 401 event with key code 9 opens the roster, and a 402 event with the same code
				// closes it; the open flag keeps repeated 401 events from rebuilding an open
				// roster, and no roster opens once the match is decided.
				if(!entrypanel.isOpen && !gameset) {
					entrypanel.show(getKWTManager());
					if(started)
						rule.skipFrameTo(1.0f);
				}
				break;
			case 27:
				// Player input is disabled while the force-exit prompt is up and enabled again
				// whatever the answer, and the event is consumed so the superclass never sees it.
				con.getController().setEnabled(false);
				if(showForceExit(5000))
					exit();
				con.getController().setEnabled(true);
				return true;
			}
			break;
		case 402:
			switch(e.getKeyCode()){
			case 9:
				if(entrypanel.isOpen) {
					entrypanel.hide();
					if(started)
						rule.skipFrameTo(2.0f);
				}
				break;
			}
			break;
		}
		return super.processKeyEvent(e);
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == exitmenu){
			exit();
		}
	}

	/**
	 * The leave request goes to the server first; input is then disabled, and the room is left
	 * when the server answers with stage panel event 10, handled by exit(AmpedEvent).
	 */
	void exit(){
		con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(), 52));
		playSound(1029);
		exitmenu.performMethod("blink");
		con.getController().setEnabled(false);
		exiting = true;
	}

	/**
	 * The work is posted to the event queue rather than run inline, so it runs after the current
	 * event has been handled.
	 */
	void exit(AmpedEvent e){
		KWTManager.getEventQueue().postEvent(new TimerEvent(0, null){
			public void timerInvoked(TimerEvent te){
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if(ga2 == null)
					return;
				// If leaving the room throws, the method returns without showing rewards or
				// posting the exit action.
				try{
					ga2.exitGameRoom();
				}catch(Exception ex){
					ex.printStackTrace();
					return;
				}

				TeamStreetfightReward  myr = (TeamStreetfightReward)((BasicAmpedEvent)e).args[0];
				// The reward dialog only appears when the player gained a positive score in this
				// match.
				if(myr != null && myr.getscore > 0){
		    		TournamentRewardPanel p = new TournamentRewardPanel();
		    		p.setup(myr.score, myr.getscore, myr.bonus);
		    		AmpedDialog.showAmpedDialog(p, getKWTManager());

		    		if(RankupEpisodePanel.isShow()){
			    		UserData ud = ga2.getUserData();
			    		RankData rd = GameSetting.getSetting().rank;
						// Compares the episode rank for the old score with the rank after adding
						// this match's gain and bonus; for example, score 900, gain 80 and bonus
						// 40 compare the ranks for 900 and 1020, and the rank-up dialog shows only
						// when the new one is higher.
						int eprank = ud.guardian.getEpisodeRank(rd.getRank(myr.score + myr.getscore + myr.bonus).idx);
						int oldeprank = ud.guardian.getEpisodeRank(rd.getRank(myr.score).idx);
						if(eprank > oldeprank){
							RankupEpisodePanel rep = new RankupEpisodePanel(eprank);
							AmpedDialog.showAmpedDialog(rep, getKWTManager());
						}
		    		}
				}
				// The exit action is posted with the stage container as source whether or not a
				// reward was shown.
				ActionEvent ae = new ActionEvent(33024, 0, "exit");
				ae.setSource(con.getContainer());
				con.getContainer().postEvent(ae);
			}
		});
	}

	private void showResult(TeamStreetfightRecord record, TeamStreetfightReward[] rewards) {
		ResultPanel result = new ResultPanel();
		result.setRecord(record, rewards);
		add(result);
		result.show(getKWTManager());
	}

	/**
	 * Binds the shared countdown text to the waiting timer during phase 0 and to the match timer
	 * otherwise; if the layout lacks the chosen container, nothing is changed.
	 */
	void startCountdown(){
		boolean wait = stage.getPhase() == 0;
		Container c = (Container)findNamedComponent(wait ? "timer_wait" : "timer", this);
		if(c == null)
			return;
		((TextFigure)c.findFigure("text")).reduceStrWidth();
		timercnt = c;
		timefig = (TextFigure)findNamedFigure("time", c);

		// Rounds the remaining milliseconds up to whole seconds: 4001 ms shows 5, 4000 ms shows 4,
		// and 0 shows 0.
		setCount((con.getStage().getCountDown()+999)/1000);

		if(wait){
			timer.play(5.0f, 6.0f, 4.0f, 1);
			rule.skipFrameTo(2.0f);
		}else{
			started = true;
			timer.moveFrameTo(2.0f, 4.0f);
			rule.skipFrameTo(2.0f);
		}
	}

	/**
	 * Returns false when there is no connector or local player, so callers treat every group as an
	 * opponent in that case.
	 */
	private boolean isSameGroup(int group){
		if(con != null && con.getPlayer() != null) {
			if(con.getPlayer().getGroup() == group)
				return true;
		}
		return false;
	}

	/**
	 * Only traps whose last owner is on the local player's team get a marker; a trap with no
	 * vehicle context or an unknown owner gets none.
	 */
	public void addTrapToMiniMap(ItemModel trap) {
		if(trap == null || miniMap == null)
			return;

		AmpedModel trapOwner = null;
		VehicleContext ctx = trap.getVehicleContext();
		if(ctx != null) {
			if(con != null && con.getStage() != null)
				trapOwner = con.getStage().getModel(ctx.lastowner);
		}

		if(trapOwner != null && isSameGroup(trapOwner.getGroup())) {
			miniMap.addMarker(trap, MiniMap.MARKER_TRAP);
		}
	}

	class SmallTab extends PlayerSmallTab {
		protected StageCanvas getStageCanvas(){
			return con.getStageCanvas();
		}

		protected boolean updateVisible(){
			if(super.updateVisible()){
				// Beyond the base visibility, the tab shows only while the player stands inside
				// the stage layer currently in view.
				return stage.getStageData().layerContains(stage.getLayerIndexAt(),
						player.pos.x, player.pos.y, player.pos.z);
			}
			return false;
		}

		protected void resetGauge(Container c, int val, int max) {
			super.resetGauge(c,val,(c==hp?max/2:max));	// the hp gauge is scaled to half of its max
		}

		/**
		 * Removing itself from smalltabs keeps later event lookups from reaching a tab that has
		 * already disappeared.
		 */
		public void disappear(){
			super.disappear();
			smalltabs.remove(this);
		}
	}

	/**
	 * One scratch vector shared by every ItemSmallTab for projecting positions, so each call
	 * resets it to zero and then adds the item position.
	 */
	final Vector3D v3_1 = new Vector3D();

	private static int[] NPC_color = {
		3
	};
	/**
	 * A floating HP gauge for a scoring item, kept at the item's screen position and removed when
	 * the item dies.
	 */
	class ItemSmallTab extends Container{
		ItemViewModel item;
		KGLScriptModel kgl;
		Container hp;
		int hpValue;

		ItemSmallTab(){
			ContainerData cd = KWTManager.getLibrary().getPanel("itemhptab_s2");
			setContainerData(cd, KWTManager.getLibrary());
			bnd.set(cd.bnd);

			hp = (Container)findNamedComponent("hp", this);
		}

		/**
		 * The gauge receives the item's HP and ten times that value; processAmpedEvent later
		 * pushes ten times the new HP, so the same scaling must be kept on both paths.
		 */
		void setItem(ItemViewModel _item){
			item = _item;
			kgl = item.getScriptModel();

			hpValue = item.HP;

			hp.setParam(401, new int[]{item.HP});
			hp.setParam(399, new int[]{item.HP * 10});
			hp.setParam(402, NPC_color);
		}

		public void updateFrame(){
			StageCanvas sc = con.getStageCanvas();
			if(kgl != null && sc != null){
				if(!item.isAlive())
					disappear();
				else{
                    // The tab hides when its HP is zero or less, the model is hidden or off
                    // camera, or the item lies outside the stage layer in view.
                    setVisible(hpValue > 0 && kgl.isVisible() && kgl.inCamera() &&
						   stage.getStageData().layerContains(stage.getLayerIndexAt(),
								item.pos.x, item.pos.y, item.pos.z));
					Vector3D v = sc.project(v3_1.set(0, 0, 0).add(item.pos));
					// The projected point is pushed 22 pixels down so the gauge sits below the
					// item's origin.
					p.setPosition((int)v.x, (int)(v.y+22f));
					updateMatrix();
				}
			}
			super.updateFrame();
		}

		protected void processAmpedEvent(AmpedEvent e){
			switch(e.id){
			// Ids 34 and 68 both refresh the gauge from the model's current HP rather than from
			// any value carried in the event.
			case 34:
			case 68:
				hpValue = item.HP;
				hp.setParam(400, new int[]{item.HP * 10});
				break;
                        }
                    }

		/**
		 * Also drops the tab from itemSmalltabs so getItemSmallTab no longer finds it.
		 */
		public void disappear(){
			super.disappear();
			itemSmalltabs.remove(this);
		}
	}

	/**
	 * A roster overlay with ten fixed slots per team, filled from the stage's player list each
	 * time it opens.
	 */
	private class EntryPanel extends Window {

		KWTStruct srt;

		boolean isOpen = false;

		PlayerInfo[]    team1;
		PlayerInfo[]    team2;

		public EntryPanel() {
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/tsfrecord.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			updateMatrix();

			team1 = new PlayerInfo[10];
			team2 = new PlayerInfo[10];
			for(int i = 0; i < 10; i++){
				team1[i] = new PlayerInfo();
				team1[i].setContainer(i, (Container)findNamedComponent("team1_p" + i, this));
				team2[i] = new PlayerInfo();
				team2[i].setContainer(i, (Container)findNamedComponent("team2_p" + i, this));
			}
		}

		/**
		 * Fills each team's slots in the order the stage lists its players, stopping at the first
		 * null, and clears every slot left over so the previous opening's players do not remain.
		 */
		public void show(KWTManager m) {
			isOpen = true;

			AmpedModel[] am = con.getStage().getPlayers();
			int t1 = 0, t2 = 0;
			for(int i = 0; i < am.length && am[i] != null; i++){
				if(am[i] instanceof PlayerViewModel){
					PlayerViewModel pm = (PlayerViewModel)am[i];
					switch(pm.getGroup()){
					case 1:
						team1[t1++].setPlayer(pm);
						break;
					case 2:
						team2[t2++].setPlayer(pm);
						break;
					}
				}
			}
			for(int i = t1; i < team1.length; i++){
				team1[i].setPlayer(null);
			}
			for(int i = t2; i < team2.length; i++){
				team2[i].setPlayer(null);
			}

			// The overlay is shown with false as the second argument of Window.show.
			super.show(m,false);
		}

		/**
		 * Ends the window before clearing the flag; processKeyEvent relies on isOpen to decide
		 * whether to open or close.
		 */
		public void hide() {
			end();
			isOpen = false;
		}

		class PlayerInfo {
			int idx;
			Container cnt;
			TextFigure entry;
			TextFigure name;
			KGLCanvas face;
			FacePreview preview;
			ImageFigure rank, gtype;

			void setContainer(int i, Container c) {
				idx = i;
				cnt = c;
				entry = (TextFigure)findNamedFigure("entry", c);
				name = (TextFigure)findNamedFigure("name", c);
				face = (KGLCanvas)findNamedComponent("face", c);
				rank = (ImageFigure)findNamedFigure("rank", c);
				gtype = (ImageFigure)findNamedFigure("gtype", c);
			}
			/**
			 * A null player blanks the slot and disables it; otherwise the slot shows the name,
			 * face and rank icon, and uses "me" for the local player's entry.
			 */
			void setPlayer(PlayerViewModel pvm) {
				if(pvm != null) {
					entry.setText(String.valueOf(idx+1));
					name.setText(pvm.getName());
					name.reduceStrWidth();
					preview = new FacePreview(pvm);
					face.setKGL(preview);

					UserInfo ui = null;
					GetAmped2 ga2 = GetAmped2.getAmped2();
					if(ga2 != null)
						ui = ga2.getUserInfoByEntryID(pvm.getEntryID());
					// The rank icon is cleared when the client or the user info cannot be found.
					rank.setTexture(ui != null ? ui.getRank().getSmallIconTex() : null);

					cnt.performMethod(pvm.getEntryID() == con.getPlayer().getEntryID() ?
						"me" : "enable");
					setGuard(pvm.guardmode);
				} else {
					entry.setText("");
					name.setText("");
					face.setKGL((KGLModel)null);
					rank.setTexture(null);
					cnt.performMethod("disable");
					setGuard(-1);
				}
			}
			/**
			 * Guard mode 0 selects the "a" image, any other value except -1 the "m" image, and -1
			 * clears it; layouts without a gtype figure skip this.
			 */
			void setGuard(int guardmode){
				if(gtype == null)
					return;

				gtype.setImageName(guardmode != -1 ? "$kwtamped2/guard_s" + (guardmode == 0 ? "a" : "m") + ".agi" : null);
			}
		}

	}

	/**
	 * The end-of-match screen: team totals, a win, lose or draw banner, two character previews and
	 * a per-player list, closing on its exit button or after thirty seconds.
	 */
	private class ResultPanel extends Container{

		Container exit;
		PlayerInfo[] t1Players;
		PlayerInfo[] t2Players;
		TeamStreetfightReward[] rewards;

		Container result;
		CharaPreviewPanel t1preview;
		CharaPreviewPanel t2preview;
		int winner = -1;

		long closetime;

		public ResultPanel() {
			KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/tsfresult.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);

			result = (Container)findNamedComponent("result", this);

			(exit = (Container)findNamedComponent("exit", this)).addActionListener(this);
			t1preview = (CharaPreviewPanel)findNamedComponent("t1preview", this);
			t1preview.getStage().setStageMode(9);
			t2preview = (CharaPreviewPanel)findNamedComponent("t2preview", this);
			t2preview.getStage().setStageMode(9);

			addActionListener(this);
		}

		/**
		 * rf picks the banner frame from the viewer's side: 1 when the viewer's team won, 2 when
		 * it lost, 0 on equal points. cf is 1 for a red viewer and 2 for a blue one.
		 */
		public void setRecord(TeamStreetfightRecord record, TeamStreetfightReward[] _rewards) {
			setText("t1point/total", record.team1.point + "");
			setText("t1point/core", record.team1.coreBreak + "");
			setText("t1point/kill", record.team1.kill + "");

			setText("t2point/total", record.team2.point + "");
			setText("t2point/core", record.team2.coreBreak + "");
			setText("t2point/kill", record.team2.kill + "");

			boolean red = con.getPlayer().getGroup() == 1;
			float rf = 0, cf = red ? 1 : 2;
			if(record.team1.point > record.team2.point) {
				winner = 1;
				rf = red ? 1 : 2;
			} else if(record.team1.point < record.team2.point) {
				winner = 2;
				rf = red ? 2 : 1;
			}
			((Container)result.findComponent("resimg")).skipFrameTo(rf);

			((Container)result.findComponent("l_core")).skipFrameTo(cf);
			((Container)result.findComponent("r_core")).skipFrameTo(cf);

			rewards = _rewards;

			t1Players = new PlayerInfo[10];
			t2Players = new PlayerInfo[10];

			int t1Index = 0, t2Index = 0;
			// The number passed to setContainer is the player's index in the whole sorted reward
			// list, not within the team, so a team's first row can show rank 3. Entries with no
			// matching player are skipped.
			for(int i = 0; i < rewards.length; i++) {
				PlayerModel pm = stage.getPlayerForEntryID(rewards[i].entryid);
				if(pm == null)
					continue;
				switch(pm.getGroup()) {
				case 1:
					t1Players[t1Index] = new PlayerInfo();
					t1Players[t1Index].setContainer(i, (Container)findNamedComponent("t1list/p" + t1Index, this));
					t1Players[t1Index].setRecord(rewards[i]);
					// Each team's preview shows its first player in sorted order.
					if(t1Index == 0)
						t1preview.setUserInfo(pm.getUserInfo());
					t1Index++;
					break;
				case 2:
					t2Players[t2Index] = new PlayerInfo();
					t2Players[t2Index].setContainer(i, (Container)findNamedComponent("t2list/p" + t2Index, this));
					t2Players[t2Index].setRecord(rewards[i]);
					if(t2Index == 0)
						t2preview.setUserInfo(pm.getUserInfo());
					t2Index++;
					break;
				}
			}
		}

		/**
		 * The thirty-second close time starts when the queued event runs and the show animation
		 * begins, not when show is called.
		 */
		public void show(KWTManager m) {
			KWTManager.getEventQueue().postEvent(new TimerEvent(0, null){
				public void timerInvoked(TimerEvent e){
					closetime = System.currentTimeMillis() + 1000*30;	//30秒
					performMethod("show");
				}
			});
		}

		private boolean done = false;

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			String cmd = e.getActionCommand();
			if(src == exit) {
				// The done flag makes the first exit action the only one that leaves, whether it
				// comes from a click or from the timeout.
				if(!done) {
					done = true;
					exit.playSound(1004);
					exit.performMethodAndWait("blink");

					TeamStreetfightReward reward = null;
					int eid = con.getPlayer().getEntryID();
					// Finds the local player's reward by entry id; if none matches, reward stays
					// null and only the room exit happens.
					for(int i = 0; i < rewards.length; i++) {
						if(rewards[i].entryid == eid) {
							reward = rewards[i];
							break;
						}
					}

			    	KWTManager.getEventQueue().postEvent(new RewardEvent(reward, this, getKWTManager()));
				}
			} else if("setemotion".equals(cmd)) {
				// The emotions change under the paint lock so both previews switch within one lock
				// hold.
				synchronized(KWTManager.PAINT_LOCK){
					int win = -650, lose = -651, draw = -652;
					if(winner == 1) {
						t1preview.performEmotion(win);
						t2preview.performEmotion(lose);
					} else if(winner == 2) {
						t1preview.performEmotion(lose);
						t2preview.performEmotion(win);
					} else {
						t1preview.performEmotion(draw);
						t2preview.performEmotion(draw);
					}
				}
			} else if("setresult".equals(cmd)) {
				int g = con.getPlayer().getGroup();
				if(g == winner) {
					((KGLCanvas)result.findComponent("efx0")).startScript("start");
					((KGLCanvas)result.findComponent("efx1")).startScript("start");
					result.performMethod("win");
				}
				else if(winner != -1){
					result.performMethod("lose");
				}
				else{
					result.performMethod("draw");
				}
			}
		}

		public void updateFrame(){
			super.updateFrame();
			
			// Clearing closetime before posting makes the timeout fire only once.
			if(closetime > 0 && System.currentTimeMillis() > closetime){
				closetime = 0;
				ActionEvent e = new ActionEvent(33024, 0, "");
				e.setSource(exit);
				KWTManager.getEventQueue().postEvent(e);
			}
		}

		private class RewardEvent extends TimerEvent{

			KWTManager m;
			TeamStreetfightReward reward;

			/**
			 * Scales the reward in place by the stage's bonus ratio when the event is built,
			 * truncating toward zero: with ratio 1.5, a gain of 81 becomes 121. The result list
			 * has already shown the unscaled figures.
			 */
			public RewardEvent(TeamStreetfightReward _reward, Container _cnt, KWTManager _m){
				super(0, null);
				m = _m;
				this.reward = _reward;

				if(reward != null){
					TournamentData.Stage tourstage = GameSetting.getSetting().getTournament(reward.tourid).getStage(reward.stageid);
					reward.getscore = (int)(reward.getscore * tourstage.bonusratio);
					reward.bonus = (int)(reward.bonus * tourstage.bonusratio);
					reward.gamemoney = (int)(reward.gamemoney * tourstage.bonusratio);
				}
		  	}
			
			/**
			 * Leaves the room first and stops if that throws; otherwise it shows the reward
			 * dialog, the episode rank-up dialog when earned, and the roulette dialog, then posts
			 * the exit action.
			 */
			public void timerInvoked(TimerEvent te){
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if(ga2 == null)
					return;
				try{
					ga2.exitGameRoom();
				}catch(Exception ex){
					ex.printStackTrace();
					return;
				}

				if(reward != null){
		    		TournamentRewardPanel p = new TournamentRewardPanel();
		    		p.setup(reward.score, reward.getscore, reward.bonus);
		    		AmpedDialog.showAmpedDialog(p, m);

		    		if(RankupEpisodePanel.isShow()){
			    		UserData ud = ga2.getUserData();
			    		RankData rd = GameSetting.getSetting().rank;
						int eprank = ud.guardian.getEpisodeRank(rd.getRank(reward.score + reward.getscore + reward.bonus).idx);
						int oldeprank = ud.guardian.getEpisodeRank(rd.getRank(reward.score).idx);
						if(eprank > oldeprank){
							RankupEpisodePanel rep = new RankupEpisodePanel(eprank);
							AmpedDialog.showAmpedDialog(rep, getKWTManager());
						}
		    		}

		    		TreasureRouletPanel t = new TreasureRouletPanel();
		    		t.setup(reward);
		    		AmpedDialog.showAmpedDialog(t, m);
				}
				ActionEvent ae = new ActionEvent(33024, 0, "exit");
				ae.setSource(con.getContainer());
				con.getContainer().postEvent(ae);
			}
		}

		class PlayerInfo {
			Container cnt;
			TextFigure rank;
			TextFigure name;
			KGLCanvas face;
			FacePreview preview;
			TextFigure kill;
			TextFigure die;
			TextFigure core_score;
			TextFigure total_score;

			void setContainer(int _rank, Container c) {
				cnt = c;
				rank = (TextFigure)findNamedFigure("rank", c);
				name = (TextFigure)findNamedFigure("name", c);
				face = (KGLCanvas)findNamedComponent("face", c);
				kill = (TextFigure)findNamedFigure("kill", c);
				die = (TextFigure)findNamedFigure("die", c);
				core_score = (TextFigure)findNamedFigure("core_score", c);
				total_score = (TextFigure)findNamedFigure("total_score", c);

				rank.setText((_rank+1) + "");
			}

			/**
			 * The total column is the gain plus the bonus as they stood before RewardEvent scaled
			 * them. A reward whose player is no longer on the stage shows "???" but keeps its
			 * numbers.
			 */
			void setRecord(TeamStreetfightReward r) {
				if(r != null) {
					PlayerViewModel pvm = (PlayerViewModel)stage.getPlayerForEntryID(r.entryid);
					if(pvm != null) {
						name.setText(pvm.getName());
						name.reduceStrWidth();
						preview = new FacePreview(pvm);
						face.setKGL(preview);
					} else
						name.setText("???");
					kill.setText(Integer.toString(r.killpt));
					die.setText(Integer.toString(r.diept));
					core_score.setText(Integer.toString(r.targetpt));
					total_score.setText(Integer.toString(r.getscore + r.bonus));
					cnt.performMethod(r.entryid == con.getPlayer().getEntryID() ?
						"me" : "enable");
				} else {
					face.setKGL((KGLModel)null);
					cnt.performMethod("disable");
				}
			}
		}
	}

	/**
	 * Maps stage models onto a flat minimap: each Marker follows one model, and update drops
	 * markers whose model has died. Marker types index markercd, so a new type needs a constant
	 * below the array length and a loaded panel.
	 */
	public static class MiniMap {
		public static final int MARKER_RED = 1;
		public static final int MARKER_BLUE = 2;
		public static final int MARKER_RED2 = 3;
		public static final int MARKER_BLUE2 = 4;
		public static final int MARKER_ROCKET = 5;
		public static final int MARKER_TRAP = 6;
		public static final int MARKER_RCORE = 7;
		public static final int MARKER_BCORE = 8;
		public static final int MARKER_SCORE = 9;

		ContainerData[] markercd;
		Container cnt, markerLayer;
		ImageFigure mapImage;

		ArrayList<MiniMap.Marker> markers = new ArrayList<MiniMap.Marker>();

		float scale = 1.0f;

		MiniMap(Container _cnt) {
			cnt = _cnt;
			markerLayer = (Container)Container.findNamedComponent("markerLayer", _cnt);
			mapImage = (ImageFigure)Container.findNamedFigure("minimapImage", _cnt);
			Library lib = _cnt.getLibrary();

			// Ten slots hold types 1 to 9; slot 0 stays null, so addMarker rejects type 0 as well
			// as -1.
			markercd = new ContainerData[10];
			markercd[MARKER_RED] = lib.getPanel("e:marker_red");
			markercd[MARKER_BLUE] = lib.getPanel("e:marker_blue");
			markercd[MARKER_RED2] = lib.getPanel("e:marker_red2");
			markercd[MARKER_BLUE2] = lib.getPanel("e:marker_blue2");
			markercd[MARKER_ROCKET] = lib.getPanel("e:marker_rocket");
			markercd[MARKER_TRAP] = lib.getPanel("e:marker_trap");
			markercd[MARKER_RCORE] = lib.getPanel("e:marker_rcore");
			markercd[MARKER_BCORE] = lib.getPanel("e:marker_bcore");
			markercd[MARKER_SCORE] = lib.getPanel("e:marker_score");
		}

		/**
		 * Each call adds a new marker, even if the model already has one of the same type; returns
		 * null for an unknown type or a type whose panel failed to load.
		 */
		public Marker addMarker(AmpedModel model, int type) {
			if(cnt == null || type < 0 || type >= markercd.length || markercd[type] == null)
				return null;

			Library lib = cnt.getLibrary();
			Container markerCnt = markercd[type].createContainer(lib);

			Marker marker = new Marker(markerCnt, model, type);
			markers.add(marker);

			return marker;
		}

		/**
		 * Removes every marker of the model, whatever its type.
		 */
		public void removeMarker(int modelid) {
			Iterator<Marker> ite = markers.iterator();
			while(ite.hasNext()) {
				Marker marker = ite.next();
				if(marker.getModelID() == modelid) {
					marker.remove();
					ite.remove();
				}
			}
		}

        /**
         * Removes only the first marker matching both id and type, then stops.
         */
        public void removeMarker(int modelid, int markerType){
            for(int i = 0; i < markers.size(); i++){
                Marker marker = markers.get(i);
                if(marker.getModelID() == modelid && marker.getType() == markerType){
                    marker.remove();
                    markers.remove(i);
                    break;
                }
            }
        }

		public void clearMarker() {
			markerLayer.clear();
			markers.clear();
		}

		/**
		 * Markers report false once their model is gone or dead, and are then taken off the layer
		 * and out of the list.
		 */
		public void update() {
			Iterator itr = markers.iterator();
			while(itr.hasNext()) {
				Marker marker = (Marker)itr.next();
				if(!marker.update()) {
					marker.remove();
					itr.remove();
				}
			}
		}

		public void setScale(float _scale) {
			scale = _scale;
		}

		public void setMapImage(String name) {
			if(mapImage != null)
				mapImage.setImageName(name);
		}

        /**
         * Only touches markers that exist now; markers added later keep the visibility they were
         * created with.
         */
        public void setGroupVisible(int group, boolean visible) {
			for(Marker marker : markers) {
				if(marker.model.getGroup() == group)
					marker.setVisible(visible);
            }
        }

		/**
		 * Returns the first marker of that model and type, or null when there is none.
		 */
		public Marker getMarker(int modelid, int markerType) {
			for(Marker marker : markers) {
				if(marker.getModelID() == modelid && marker.getType() == markerType) {
					return marker;
            }
			}
			return null;
		}

		public class Marker {

			Container marker;
			AmpedModel model;
			int type;
			boolean visible = true;

			Marker(Container _marker, AmpedModel _model, int _type) {
				marker = _marker;
				model = _model;
				type = _type;

				if(marker != null && markerLayer != null)
					markerLayer.add(marker);
			}

			void remove() {
				if(marker != null && markerLayer != null)
					markerLayer.remove(marker);
			}

			/**
			 * Maps world x to map x and world -z to map y, then centers on the layer. With scale
			 * 0.1, x 200, z 100, a 200x200 layer and a 10x10 marker the position is (20+95,
			 * -10+95) = (115, 85).
			 */
			boolean update() {
				if(markerLayer == null || marker == null || model == null)
					return false;
				if(!model.isAlive())
					return false;
				boolean hide = false;
				if(model instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel)model;
					// A vanished or zero-HP player keeps its marker but hides it until it shows
					// again.
					hide = (pm.isVanished() || pm.HP <= 0);
				}
				marker.setVisible(visible && !hide);
				Vector2D pos = new Vector2D(model.pos.x*scale, -model.pos.z*scale);
				pos.x += markerLayer.bnd.w/2.0f - marker.bnd.w/2.0f;
				pos.y += markerLayer.bnd.h/2.0f - marker.bnd.h/2.0f;
				marker.setPosition(pos.x, pos.y);

				return true;
			}

			/**
			 * Only stores the flag; update combines it with the hide test each frame.
			 */
			public void setVisible(boolean _visible) {
				visible = _visible;
			}

			public void toTop() {
				if(marker != null && markerLayer != null)
					markerLayer.toTop(marker.getEntry());
			}

			public void toBottom() {
				if(marker != null && markerLayer != null)
					markerLayer.toBottom(marker.getEntry());
			}

			/**
			 * A marker without a model reports -1, which matches no real model id.
			 */
			public int getModelID() {
				return model != null ? model.getID() : -1;
			}

			public int getType() {
				return type;
			}
		}
	}

	/**
	 * Holds one team's totals next to the figures that display them, so the kill and core counts
	 * can be incremented one scoring event at a time.
	 */
	public class TeamPanel {

		public static final int DIRECT_KILL_POINT		= 1;
		public static final int KILL_POINT				= 2;
		public static final int CORE_POINT				= 3;

		TextFigure total;
		TextFigure kill;
		TextFigure core;
		TextFigure num;

		int totalpt;
		int killpt;
		int corept;
		int numval;

		TeamPanel(Container c) {
			total = (TextFigure)findNamedFigure("total", c);
			kill = (TextFigure)findNamedFigure("kill", c);
			core = (TextFigure)findNamedFigure("core", c);
			num = (TextFigure)findNamedFigure("num", c);
		}

		void set(int _point, int _killNum, int _coreBreakNum) {
			totalpt = _point;
			killpt = _killNum;
			corept = _coreBreakNum;

			total.setText(String.valueOf(totalpt));
			kill.setText(String.valueOf(killpt));
			core.setText(String.valueOf(corept));
		}

		/**
		 * The total is replaced by the packed value, while kills or cores go up by one per event;
		 * kinds 1 and 2 both count as kills, and other kinds change only the total.
		 */
		void setPoint(int kind, int point) {
			totalpt = point;
			total.setText(String.valueOf(totalpt));
			switch(kind) {
			case DIRECT_KILL_POINT:
			case KILL_POINT:
				killpt++;
				kill.setText(String.valueOf(killpt));
				break;
			case CORE_POINT:
				corept++;
				core.setText(String.valueOf(corept));
				break;
			}
		}

		void clearPlayerNum() {
			setPlayerNum(0);
		}

		void addPlayerNum() {
			setPlayerNum(numval + 1);
		}

		/**
		 * The text receives the count and half of maxplayers as each team's capacity: with
		 * maxplayers 10, a team of 3 shows 3 and 5.
		 */
		void setPlayerNum(int n) {
			numval = n;
			num.setText(GameSetting.getSetting().getLocalText("$teamstreetfight.label.number", numval, maxplayers/2));
		}
	}
}
