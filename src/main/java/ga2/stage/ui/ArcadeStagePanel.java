/*
 * Builds and runs the on-screen display for one arcade stage episode. The constructor reads the
 * episode's kind from the guardian settings and sets the mode flags from it. It then loads the
 * layout and creates the gauges and helper objects that each mode needs, and init adds the own
 * player's tab before the tabs of the other models. Each frame, updateFrame moves tabs, gauges and
 * popups forward in steps of 20 clock units. processAmpedEvent and processStagePanelEvent send
 * server and stage events on to tabs, gauges and result panels, and in the dungeon modes also to
 * the team info, floor display, speech scheduler and shop. The mode flags, the three tab lists and
 * the dungeon helpers are shared state that methods and inner classes throughout the class read.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.ui.EquipDialog;
import ga2.client.ui.FloorResultPopup;
import ga2.client.ui.GetItemInfoPopup;
import ga2.client.ui.RotenBuyPanel;
import ga2.client.ui.TalkPanel;
import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.Speach;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChatMessage;
import ga2.data.net.RotenInfo;
import ga2.gfx.Camerawork;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.HPGauge1;
import ga2.laf.amped2.HPGauge2;
import ga2.laf.amped2.PlayerTab;
import ga2.laf.amped2.TechStatePanel;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ArcadeScene;
import ga2.stage.ChallengeRecord;
import ga2.stage.DungeonItemManager;
import ga2.stage.DungeonRule;
import ga2.stage.DungeonTimeAttackRule;
import ga2.stage.GuardianRecord;
import ga2.stage.ItemModel;
import ga2.stage.MassBusterRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.StatusModifier;
import ga2.stage.TournamentRecord;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.ItemScriptEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StatusModifierEvent;
import ga2.stage.task.StageServerTask;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Place;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.scp.KClass;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * The class holds one panel per episode, and its layout depends on the mode flags. Full-size tabs
 * are kept in playerTabs and npcTabs and compact tabs in smallNpcTabs. Every tab is also added to
 * tabcnt so that it is drawn, and tabs leave both the list and the container together.
 */
public class ArcadeStagePanel extends StagePanel
{
	/**
	 * The three NPC values are added to TABTYPE_NPCSMALL to form the tab type. Their order also
	 * sorts npcTabs, because a tab of a larger type is inserted ahead of smaller ones. Each value
	 * here maps to one layout in getTabContainerData.
	 */
	public static final int TABTYPE_NPCSMALL = 0;
	public static final int TABTYPE_NPCMIDDLE = 1;
	public static final int TABTYPE_NPCLARGE = 2;
	public static final int TABTYPE_MYPLAYER = 10;
	public static final int TABTYPE_TEAMMEMBER = 11;
	
	/**
	 * PLAYER_POINTMAX sizes playerbound and teambound, and NPC_POINTMAX sizes npcbound. The
	 * POSITION_ values index those arrays, so POSITION_PLAYER and POSITION_BOSS are both 0 but
	 * point into different arrays.
	 */
	static final int PLAYER_POINTMAX = 4;
	static final int NPC_POINTMAX = 5;
	static final int POSITION_PLAYER = 0;
	static final int POSITION_MEMBER1 = 1;
	static final int POSITION_MEMBER2 = 2;
	static final int POSITION_MEMBER3 = 3;
	static final int POSITION_BOSS = 0;
	static final int POSITION_LOW = 1;
	static final int POSITION_MIDDLE = 2;
	static final int POSITION_HIGH = 3;
	static final int POSITION_HIGH2 = 4;
	
	TechStatePanel techstate;
	
	/**
	 * playerTabs holds the own tab, the team member tabs and the tab of a guarded NPC. npcTabs
	 * holds full NPC tabs with large tabs at the head, and smallNpcTabs holds compact tabs.
	 * getPlayerTab searches npcTabs before playerTabs.
	 */
	private ArrayList<ArcadePlayerTab> playerTabs = new ArrayList<ArcadePlayerTab>();
	private ArrayList<ArcadePlayerTab> npcTabs = new ArrayList<ArcadePlayerTab>();
	private ArrayList<SmallTab> smallNpcTabs = new ArrayList<SmallTab>();
	private ArcadePlayerTab guardNpcTab;
	
	protected KWTStruct stabsrt;
	protected KWTStruct mtabsrt;
	protected KWTStruct ltabsrt;
	protected ContainerData mytabsrt;
	protected ContainerData membertabsrt;

	/**
	 * nummember counts the team member tabs placed so far. It picks the next member slot in
	 * setTeamMemberTabPosition, and clearPlayers resets it to zero.
	 */
	private int nummember = 0;
	/**
	 * showPlayerNumber is set once the own player's HP reaches 0 in a live game. While it is set,
	 * showCameraNumber shows slot numbers on the tabs of living players so the number keys can aim
	 * the camera at them.
	 */
	private boolean showPlayerNumber = false;
	private boolean isPlayback = false;
	private boolean isViewer = false;
	/**
	 * These arrays are filled in finishContainerData from placeholder components in the layout.
	 * Tabs are positioned from them, and getPlayerTab(Place) matches a tab by exact equality with
	 * one of these positions.
	 */
	private Place[] playerbound = new Place[PLAYER_POINTMAX];
	private Place[] npcbound = new Place[NPC_POINTMAX];
	private Place[] teambound = new Place[PLAYER_POINTMAX];

	Container tabcnt;
	EnemyGauge enemygauge;
	SpellPowerGauge gauge_bar;
	TimeGauge timegauge;
	KillCount killcount;
	Container c_lindplaytime;
	TextFigure lindplaytime;
	
	/**
	 * Each flag except tadungeonmode is set from a distinct episode kind value, so at most one of
	 * them is true. tadungeonmode comes from isDungeonTimeAttack and stops dungeonmode from being
	 * set. All flags stay false when the episode entry is null.
	 */
	private boolean valsharkmode = false;
	private boolean dungeonmode = false;
	private boolean accscoremode = false;
	private boolean massbustermode = false;
	private boolean tadungeonmode = false;
	private boolean showlindplaytime = false;
	private boolean guardmode = false;
	private boolean defensemode = false;
	
	DungeonTeamInfo teaminfo;
	public DungeonFloor dunfloor;
	DungeonGameOver gameover;
	DungeonEquip dunequip;
	DungeonItemManager dunitem;
	private DungeonSpeak dunspeak;
	
	GetItemInfoPopup getiteminfo;
	AccsCoreMap coremap;
	
	/**
	 * showstate follows the floor title and the equip button in dungeon mode. It is 0 after init,
	 * 1 once both are shown, 2 after the equip button moves out, and 3 after the player enters a
	 * room layer. updateFrame and DungeonEquip.moveOut only go forward through these values.
	 */
	int showstate;
	/**
	 * addtime is set by event 144 and passed to getCountDown when the time gauge is refreshed, so
	 * the displayed remaining time includes the added time.
	 */
	int addtime = 0;
	/**
	 * limit is the episode's time limit, read only when the episode exists. getPlayTime multiplies
	 * it by 1000 to compare it with playtime in the time attack dungeon.
	 */
	int limit;
	KWTStruct srt;
	TalkPanel talkpanel = null;
	/**
	 * lasttime is the clock time up to which whole 20-unit frame steps have already been used. The
	 * remainder carries over into the next updateFrame call.
	 */
	int lasttime;
	
	public ArcadeStagePanel(StageConnector c, float cw, float ch)
	{
		super(c);
		
		setRect(0,0,cw,ch);

		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_arcade2.kwt");
		setStruct(srt);
		
		valsharkmode = false;
		dungeonmode = false;
		accscoremode = false;
		massbustermode = false;
		tadungeonmode = false;

		// The mask clears the top two bits of currentepisode before it indexes the episode table.
		// Every episode and dungeon lookup in this class uses the same mask.
		int epid = con.getStage().currentepisode&0x3fffffff;
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[epid];
		if(ep != null)
		{
			// If ep is null, every mode flag stays false and limit stays 0. Later steps then fall
			// back to hidden gauges and the non-dungeon layout.
			valsharkmode = ep.kind==0;
			tadungeonmode = ep.isDungeonTimeAttack();
			if(!tadungeonmode)
			{
				dungeonmode = ep.kind==3;
			}
			accscoremode = ep.kind==4;
			massbustermode = ep.kind==6;
			
			guardmode = ep.kind==7;
			defensemode = ep.kind==8;
			limit = ep.timelimit;
		}
		
		tabcnt = (Container)findNamedComponent("tabcontainer",this);
		
		stabsrt =  LookAndFeel.getLAF().getKWTStruct("kwtdocs/gtab_zako2.kwt");
		mtabsrt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/gtab_strong2.kwt");
		ltabsrt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/gtab_boss2.kwt");
		
		// Outside the dungeon modes, the own tab uses playertab_a for the core-score and
		// mass-buster kinds and playertab_l otherwise. Both dungeon modes use playertab_d. Member
		// tabs use playertab_l, or playertab_dm in the dungeon modes.
		mytabsrt = (!dungeonmode && ! tadungeonmode)?((accscoremode || massbustermode)?
				srt.getLibrary().getPanel("e:playertab_a"):srt.getLibrary().getPanel("e:playertab_l"))
				:srt.getLibrary().getPanel("e:playertab_d");
		membertabsrt = srt.getLibrary().getPanel((!dungeonmode && ! tadungeonmode)?"e:playertab_l":"e:playertab_dm");
		
		{
			techstate = (TechStatePanel)findNamedComponent("tech",this);
		}
		enemygauge = new EnemyGauge(this);
		if(ep != null) 
		{
			// The enemy gauge is shown only for episode kinds 0, 5 and 7. With a null episode it
			// keeps whatever visibility the layout gives it.
			enemygauge.cnt.setVisible(ep.kind == 0 
				|| ep.kind == 5
				|| ep.kind == 7); 
		}
		// The spell power gauge hides itself when it is built. In defense mode it is replaced by
		// an EnergyGauge, which binds to a different container and draws down each frame in
		// updateFrame.
		gauge_bar = new SpellPowerGauge(this);
		
		if(defensemode) 
		{
			gauge_bar = new EnergyGauge(this);
		}
		
		timegauge = new TimeGauge(this);
		timegauge.cnt.setVisible(ep!=null ? ep.useTimeGauge():false);
		killcount = new KillCount(this);
		killcount.cnt.setVisible(ep!=null ? ep.useKillCount(): false);
		c_lindplaytime = (Container)findNamedComponent("c_lindplaytime",this);
		// In the time attack dungeon the play-time box jumps to frame 1 and keeps its layout
		// visibility. Otherwise it shows only for kind 6 episodes that do not use the time gauge.
		// lindplaytime is set only when the box ends up visible, and it stays null otherwise,
		// which turns addPlaytime and updatePlaytime into no-ops.
		if(c_lindplaytime != null) 
		{
			if(tadungeonmode) 
			{
				c_lindplaytime.skipFrameTo(1.0f);
			}
			else c_lindplaytime.setVisible(ep!=null ? ep.kind==6?!ep.useTimeGauge():false :false);
			if(c_lindplaytime.isVisible())
			{
				showlindplaytime = true;
				lindplaytime = (TextFigure)findNamedFigure("time",c_lindplaytime);
				c_lindplaytime.setVisible(showlindplaytime);
				((KGLCanvas)findNamedComponent("clock",c_lindplaytime)).startScript("start");
			}
		}
		
		// The team info, floor, game-over and equip helpers exist only in the two dungeon modes
		// and stay null in all others.
		if(dungeonmode || tadungeonmode)
		{
			teaminfo = new DungeonTeamInfo(this);
			dunfloor = new DungeonFloor(this);
			gameover = new DungeonGameOver(this);
			dunequip = new DungeonEquip(this);
		}
		stagechat = new StageChatLog(this);
		dunspeak = new DungeonSpeak();
		
		// The core map is built in every mode but is only set to an episode and initialised in
		// core-score mode. Its own constructor hides it elsewhere.
		coremap = new AccsCoreMap(this);
		
		// The item popup is created with the value 80 for the core-score and valshark kinds and
		// with the default constructor in the dungeon modes. It stays null otherwise until
		// DefenseBusterKill creates one on demand.
		if(!dungeonmode && !tadungeonmode)
		{	
			if(accscoremode)
			{
				getiteminfo = new GetItemInfoPopup(con,80);
				coremap.setEpisode(epid);
				coremap.init();
			}
			else if(valsharkmode)
			{
				getiteminfo = new GetItemInfoPopup(con,80);
			}
		}
		else
		{
			dunitem = new DungeonItemManager();
			getiteminfo = new GetItemInfoPopup(con);
			
			((TechStatePanel)techstate).bnd.x -= 10;
			((TechStatePanel)techstate).bnd.y += 36;
			techstate.updateMatrix();
			((Container)stagechat.cnt).bnd.y += 25;
			stagechat.cnt.updateMatrix();
			
			// The dungeon data supplies the HP and attack level tables for the team display. Only
			// the normal dungeon also gives the floor display its starting floor and floor list.
			DungeonData dd = GameSetting.getSetting().getGuardian().getDungeonData(epid);
			teaminfo.setLevelInfo(dd.HPLvInfo,dd.attackPowerLvInfo);
			if(dungeonmode)
			{
				dunfloor.setFloorData(ep.getStartFloor(),dd.floor);
			}
		}
		
		placeStageCanvas(con.getStageCanvas());
		
		// init runs last because it needs the tab layouts, gauges and helpers created above.
		init();
	}
	/**
	 * The panel is moved to frame 0 and updated first, so the placeholder components sit at their
	 * first-frame places. The first motion parameter of each one is then read as the slot position
	 * for player, member, NPC and team tabs.
	 */
	protected void finishContainerData()
	{
		skipFrameTo(0);
		super.updateFrame();
		playerbound[0] = ((Place)findComponent("player").getEntry().motion.getParam(0));
		playerbound[1] = ((Place)findComponent("member1").getEntry().motion.getParam(0));
		playerbound[2] = ((Place)findComponent("member2").getEntry().motion.getParam(0));
		playerbound[3] = ((Place)findComponent("member3").getEntry().motion.getParam(0));
		npcbound[0] = ((Place)findComponent("boss").getEntry().motion.getParam(0));
		npcbound[1] = ((Place)findComponent("low").getEntry().motion.getParam(0));
		npcbound[2] = ((Place)findComponent("middle").getEntry().motion.getParam(0));
		npcbound[3] = ((Place)findComponent("high").getEntry().motion.getParam(0));
		npcbound[4] = ((Place)findComponent("high2").getEntry().motion.getParam(0));
		
		teambound[0] = ((Place)findComponent("tplayer").getEntry().motion.getParam(0));
		teambound[1] = ((Place)findComponent("tmember1").getEntry().motion.getParam(0));
		teambound[2] = ((Place)findComponent("tmember2").getEntry().motion.getParam(0));
		teambound[3] = ((Place)findComponent("tmember3").getEntry().motion.getParam(0));
		super.finishContainerData();
	}
	
	/**
	 * Returns true in the normal and time attack dungeons and in the mass-buster and defense
	 * modes. In those modes NPCs get compact SmallTabs, and updateFrame skips the full NPC tab
	 * layout.
	 */
	private boolean isSmalltab() {
		if(!dungeonmode && !tadungeonmode && !massbustermode && !defensemode) {
			return false;
		} else {
			return true;
		}
	}

	int tabtime = -1;
	public static final int updateFrameCount = 20;
	/**
	 * time is read from the KWT clock. Whole 20-unit steps give frameCount, and each animated
	 * element advances 0.02 per step. For example, with lasttime 1000 and time 1055, frameCount is
	 * 2 and lasttime becomes 1040, so 15 units carry over.
	 */
	public void updateFrame()
	{
		int time = KWTManager.getClock().getTime();
		
		int frameCount = (time-lasttime)/updateFrameCount;
		lasttime += frameCount*updateFrameCount;
		
		// The defense energy gauge drains by frameCount steps. The 0 passed as the fraction is
		// replaced inside EnergyGauge.moveGauge.
		if(defensemode) 
		{
			gauge_bar.moveGauge(frameCount,0.0f);
		}
		
		if(!isSmalltab())
		{	
			// boss tabs sit at the head of npcTabs
			int bc = 0;
			// bc counts the large tabs at the head of npcTabs. The loop stops at the first tab of
			// another type, which addNPCPlayer's sorted insertion keeps behind them.
			for(ArcadePlayerTab npcTab:npcTabs)
			{
				if(npcTab.type!=TABTYPE_NPCLARGE)
					break;
				bc++;
			}
			int pno;
			float x,y;
						
			// Without bosses, layout starts at the low slot. With bosses, the first boss starts
			// left of the boss slot by half a tab width per boss plus 20 per gap. For example,
			// with bc 2 and width 100, x is 120 left of the slot, and the second boss then sits
			// 120 further right.
			if (bc==0)
			{
				pno = POSITION_LOW;
				x = npcbound[pno].x;
				y = npcbound[pno].y;
			}
			else
			{
				ArcadePlayerTab t = npcTabs.get(0);
				pno = POSITION_BOSS;
				x = npcbound[pno].x - t.bnd.w/2*bc - 20*(bc-1);
				y = npcbound[pno].y;
			}
			
			// tabtime records when the stage became controllable and returns to -1 whenever it is
			// not. Tabs stay hidden until 800 clock units after that moment.
			if(stage.isControllable(false) && tabtime==-1) {
				tabtime = time; 	
			} else if(!stage.isControllable(false))
				tabtime = -1;			
			
			boolean tabv = true;
			if(tabtime==-1 || time - tabtime < 800) tabv = false;
	
			
			int tno = 0;
			
			Iterator<ArcadePlayerTab> itr = npcTabs.iterator();
			while(itr.hasNext())
			{
				ArcadePlayerTab t = itr.next();
				// After the bosses, the first smaller tab jumps to the low slot, and later tabs
				// are placed right to left. When the next tab's left edge would reach the middle
				// of the panel, x restarts at the low slot shifted by pno times the low-to-middle
				// gap, and y drops one row. For example, with low.x 900 and middle.x 950, pno 1
				// restarts at 950.
				if (pno == POSITION_BOSS)
				{
					if(t.type!=TABTYPE_NPCLARGE)
					{
						pno = POSITION_LOW;
						x = npcbound[pno].x;
						y = npcbound[pno].y;
						x -= t.bnd.w;
					}
					else
					{
						if(tno>0)
						{
							x += t.bnd.w+20;
						}
					}
				}
				else
				{
					if(x-t.bnd.w<=bnd.w/2)
					{	
						x = npcbound[POSITION_LOW].x+(npcbound[POSITION_MIDDLE].x-npcbound[POSITION_LOW].x)*pno;
						y += npcbound[POSITION_MIDDLE].y-npcbound[POSITION_LOW].y;
						pno++;
					}
					x -= t.bnd.w;
				}
				
				// Tabs of models that are gone, ungrouped, or dead and not yet initialised are
				// sent out with slot -1. A living tab is repositioned only when isChange reports a
				// new slot or x. It is added to tabcnt once it is moving in.
				if(!t.player.isAlive())
				{
					t.changePosition(-1,x,y);
				}
				else if(t.player.getGroup()==-1)
				{
					t.changePosition(-1,x,y);
				}
				else if(t.isDead())
				{
					if(!t.isInit())
						t.changePosition(-1,x,y);
				}
				else if(t.isChange(tno,x))
				{
					t.changePosition(tno,x,y);
					if(t.isIn())
					{
						tabcnt.add(t);
					}
					
				}
				// While a talk panel is up or during the 800-unit delay, only tabs of NPCs with HP
				// at or below 0 stay visible and keep animating. All other tabs are hidden and
				// frozen.
				if(con.isTalkpanelshowing() || !tabv) 
				{
					if(t.player.HP <= 0) 
					{
						t.setVisible(true);
						for(int f=0;f<frameCount;f++)
						{
							t.updateMove(0.02f);
						}						
					} else 	t.setVisible(false);

				}
				else
				{
					t.setVisible(true);
					for(int f=0;f<frameCount;f++)
					{
						t.updateMove(0.02f);
					}
				}
				// A tab that has finished moving out is taken off the container and removed
				// through the iterator, so the loop can go on to the next tab.
				if(t.isOut() && t.isEnd())
				{
					tabcnt.remove(t);
					itr.remove();
				}
				tno++;
			}
		}
		else if(dungeonmode)
		{
			// In dungeon mode on layer 0, the title and equip button appear once per floor, but
			// not on the first floor played. Entering a layer above 0 whose stage data has
			// layerswitch set to room hides them and moves showstate to 3.
			if(showstate==0 && stage.getLayerIndexAt()==0)
			{
				if(dunfloor.getPlayFloorCount()>1)
				{
					dunfloor.showTitle();
					dunequip.moveIn();
					showstate = 1;
				}
			}
			else if(showstate<3 && stage.getLayerIndexAt()>0)
			{
				String layerswitch = stage.getStageData().getParam("layerswitch");
				if(layerswitch != null && layerswitch.equals("room"))
				{
					dunequip.moveOut();
					dunfloor.hideTitle();
					showstate = 3;
				}
			}
			dunspeak.updateSpeak();
		}
		
		if(getiteminfo!=null && getiteminfo.isShowing())
		{
			for(int f=0;f<frameCount;f++)
			{
				getiteminfo.updateMove(0.02f);
			}
		}
		
		{
			if(!isViewer && con.getPlayer()!=null)
				techstate.update(con.getPlayer());
		}

		if(lindplaytime != null) addPlaytime();
		super.updateFrame();
	}
	
	/**
	 * The panel can be rebuilt after event 102. Any talk panel and open dungeon shop are dropped
	 * first. The own player is added in a separate pass that stops at the first match, so its tab
	 * exists before member tabs are placed. The other models are then added by addModelNotPlayer.
	 */
	void init()
	{
		if(talkpanel!=null)
		{
			remove(talkpanel);
			talkpanel = null;
			enableEnterSelect(true);
			if(dungeonshop!=null)
				dungeonshop.exit();
		}
		
		isPlayback = con instanceof StageConnector.Playback;
		isViewer = con instanceof StageConnector.Viewer;
		
		
		int num = stage.getModelNum();
		for(int l=0;l<num;l++)
		{
			if(addModelOnlyPlayer(stage.modelAt(l))) 
				break;
		}
		for(int l=0;l<num;l++)
		{
			addModelNotPlayer(stage.modelAt(l));
		}
		lasttime = KWTManager.getClock().getTime();
		Stage s = con.getStage();
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];

		if(enemygauge.cnt.isVisible())
		{
			// The enemy gauge is filled from the sum of the normal and secret counts over the
			// maximum. For example, 30 plus 10 of 80 gives 0.5, which sets frame 5. Without an
			// enemy gauge, a visible time gauge starts full at the episode limit.
			float g = (float)(s.enemygauge+s.secretEnemygauge)/s.maxenemygauge;
			enemygauge.setGauge(s.enemygauge + s.secretEnemygauge,g);
		} 
		else if(ep != null)
		{
			if(timegauge.cnt.isVisible()) {
				float g = 1.0f;
				timegauge.setGauge(ep.timelimit,g);
			}
		}
		{
			techstate.setVisible(!isViewer);
			if(!isViewer)
				techstate.init(con.getPlayer());
		}
		
		// Resetting showstate and hiding both floor popups lets a rebuilt panel show the title and
		// popups again.
		showstate = 0;
		hideGoalPopup();
		hideReturnPopup();
		
		requestFocus();
		if(stagechat.isShowing())
			stagechat.requestFocus();
	}
	
	/**
	 * Clearing tabcnt together with the three lists keeps them in step. clearPlayers is called
	 * right before init on event 102.
	 */
	void clearPlayers()
	{
		tabcnt.clear();
		
		playerTabs.clear();
		npcTabs.clear();
		smallNpcTabs.clear();
		nummember = 0;
	}
	
	/**
	 * Handles a model that appears mid-stage through event 70. Models with a parent id get compact
	 * tabs. Group 4 players become team members, and the guarded NPC of a kind 7 episode gets both
	 * a compact tab and a member-type tab 70 above the player slot. Other NPCs are routed by the
	 * guagetype in their NPC info, where 1 means a compact tab.
	 */
	void addModel(AmpedModel m)
	{
		PlayerViewModel pm;

		if(m instanceof PlayerViewModel)
		{
			pm = (PlayerViewModel)m; 
		}  else return;
		
		if(m==con.getPlayer()) return;
		
		if(pm.parentid != -1) {
			addGenerateNPC(pm);
		} else if(m.getGroup()==4) {
			if(!pm.isNPC()) {
				addTeamMember(pm);
			} else {
				GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];
				if(ep != null && ep.kind == 7 && ep.guardnpc==((PlayerViewModel)pm).getNPCID()) {
					int py = 0;
					if(playerbound!=null && playerbound.length>0) py = (int)playerbound[0].y-70;
					addGenerateNPC(pm);
					guardNpcTab = createPlayerTab(pm,TABTYPE_TEAMMEMBER);
					guardNpcTab.setPosition(5,py);
					guardNpcTab.updateMatrix();
					playerTabs.add(guardNpcTab);
					tabcnt.add(guardNpcTab);
				} else {
					int type = GameSetting.getSetting().getNPCInfo(pm.getNPCID())!=null?
							(int)GameSetting.getSetting().getNPCInfo(pm.getNPCID()).guagetype:0;
						switch(type)
						{
						case 0:
							addTeamMember(pm);
							break;
						case 1:
							addGenerateNPC(pm);
							break;
						default:
							addTeamMember(pm);
							break;
						}
					}
			}
		} else {
			// a player who is no NPC, as the next scene's player repopped before this panel is
			// replaced, counts as type 0 like the team's members above
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(pm.getNPCID());
			int type = ni!=null?ni.guagetype:0;
			{
				switch(type)
				{
				case 0:
					addNPCPlayer(pm);
					break;
				case 1:
					addGenerateNPC(pm);
					break;
				default:
					addNPCPlayer(pm);
					break;
				}
			}
		}
	}

	/**
	 * Returns true only for the connector's own player, which lets init end its first pass as soon
	 * as the own tab exists.
	 */
	boolean addModelOnlyPlayer(AmpedModel m)
	{
		if(m instanceof PlayerViewModel)
		{
			PlayerViewModel pm = (PlayerViewModel)m; 
			if(m==con.getPlayer())
			{
				addPlayer(pm);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Covers only group 4 models, using the same routing as addModel's group 4 branch. Other NPCs
	 * are not given tabs here and appear later through event 70 or event 55.
	 */
	void addModelNotPlayer(AmpedModel m)
	{
		PlayerViewModel pm;

		if(m instanceof PlayerViewModel)
		{
			pm = (PlayerViewModel)m; 
		}  else 	return;
		
		if(m==con.getPlayer()) return;
		
		if(m.getGroup()==4)
		{
			if(!pm.isNPC())
			{
				addTeamMember(pm);
			}
			else 
			{
				GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];
				if(ep != null && ep.kind == 7 && ep.guardnpc==((PlayerViewModel)pm).getNPCID()) {
					int py = 0;
					if(playerbound!=null && playerbound.length>0) py = (int)playerbound[0].y-70;
					addGenerateNPC(pm);
					guardNpcTab = createPlayerTab(pm,TABTYPE_TEAMMEMBER);
					guardNpcTab.setPosition(5,py);
					guardNpcTab.updateMatrix();
					playerTabs.add(guardNpcTab);
					tabcnt.add(guardNpcTab);
				} else {
					int type = GameSetting.getSetting().getNPCInfo(pm.getNPCID())!=null?
							(int)GameSetting.getSetting().getNPCInfo(pm.getNPCID()).guagetype:0;
						switch(type)
						{
						case 0:
							addTeamMember(pm);
							break;
						case 1:
							addGenerateNPC(pm);
							break;
						default:
							addTeamMember(pm);
							break;
						}
					}
			}
		}
	}
	
	private void addPlayer(PlayerViewModel m)
	{
		ArcadePlayerTab tab = createPlayerTab(m,TABTYPE_MYPLAYER);
		if(tab!=null)
		{
			setPlayerTabPosition(tab);
			tabcnt.add(tab);
			playerTabs.add(tab);
		}
		
		
		// In the dungeon modes, the own PlayerDataInfo takes its level and experience from the
		// model, and is linked to the tab so goal and return scripts play on it.
		if(dungeonmode || tadungeonmode)
		{
			DungeonTeamInfo.PlayerData pd = teaminfo.getPlayerInfo();
			if(pd!=null)
			{
				pd.setData(m);
				pd.setPlayerTab(tab);
			}
		}
		initVoiceChatState(m);
	}
	private void addTeamMember(PlayerViewModel m)
	{
		ArcadePlayerTab tab = createPlayerTab(m,TABTYPE_TEAMMEMBER);
		if(tab!=null)
		{
			setTeamMemberTabPosition(tab);
			tabcnt.add(tab);
			playerTabs.add(tab);
		}
		
		// Team member data is created on demand by entry id. In the time attack dungeon, the
		// play-time box moves to frame 2 once a member with data is added.
		if(dungeonmode || tadungeonmode)
		{
			DungeonTeamInfo.PlayerData pd = teaminfo.getPlayerData(m.getEntryID());
			if(pd!=null)
			{
				pd.setData(m);
				pd.setPlayerTab(tab);
				if(tadungeonmode) 
				{
					c_lindplaytime.skipFrameTo(2.0f);
				}
			}
		}
		initVoiceChatState(m);
	}
	/**
	 * Models with a negative group get no tab. An NPC with 50 HP or less gets a small tab and one
	 * with more a middle tab, while a boss always gets a large tab. Models without an NPC id get
	 * level 0.
	 */
	private void addNPCPlayer(PlayerViewModel pvm)
	{
		if(pvm.getGroup() < 0) return;
		
		int level = 0;
		if(pvm.getNPCID()>=0)
		{
			level = GameSetting.getSetting().getNPCInfo(pvm.getNPCID()).HP<=50?TABTYPE_NPCSMALL:TABTYPE_NPCMIDDLE;
			if(pvm.boss) level = TABTYPE_NPCLARGE;
		}
		if(!isSmalltab()) {
			ArcadePlayerTab tab = createPlayerTab(pvm,TABTYPE_NPCSMALL+level);
			if(tab!=null)
			{
				setNPCTabPosition(tab);
				playSound(1009);
				// A middle or large tab goes in front of the first tab of a smaller type. For
				// example, types [2,1,0,0] receiving a 1 give [2,1,1,0,0]. Small tabs are
				// appended. The tab joins tabcnt later, in updateFrame, when it starts moving in.
				if(level!=0)
				{
					int i;
					for(i=0;i<npcTabs.size();i++)
					{
						int type = ((ArcadePlayerTab)npcTabs.get(i)).type;
						if(type<level)
							break;
					}
					npcTabs.add(i, tab);
				}
				else
					npcTabs.add(tab);
			}
		} else {
			SmallTab tab = new SmallTab();
			tab.setPlayer(pvm);
			tabcnt.add(tab);
			smallNpcTabs.add(tab);
		}
	}
	
	public TechStatePanel getTechStatePanel()
	{
		return techstate;
	}
	
	private void addGenerateNPC(PlayerViewModel m)
	{
		SmallTab tab = new SmallTab();
		tab.setPlayer(m);
		tabcnt.add(tab);
		smallNpcTabs.add(tab);
	}
	
	/**
	 * Returns 1000 when there is no team info, which is the case outside the dungeon modes.
	 */
	public int getSharedHP()
	{
		if(teaminfo==null) return 1000;
		return teaminfo.getSharedHP();
	}

	protected void switchCamera()
	{
		PlayerViewModel p = con.getPlayer();
		if(p==null) return;
		Camerawork c = con.getCamerawork();
		if(!(c instanceof Camerawork.Battle))
			return;
			
		Camerawork.Battle bc = (Camerawork.Battle)c;
		
		// While the own player is alive, live, not vanished and not in group 11, the camera simply
		// follows them. Otherwise it cycles through other models, but not while the chat log is
		// open.
		if(!p.isDead() && !(con instanceof StageConnector.Playback) && !(con instanceof StageConnector.Viewer) && !p.isVanished() && p.getGroup()!=11) 
		{
			bc.switchCamera(p);
			return;
		}
		
		if(stagechat!=null && stagechat.isShowing())
			return;

		// small tabs come first, then player tabs; move on to the next living one after the current target
		int tsize = playerTabs.size();
		int stsize = smallNpcTabs.size();
		int target = -1;
		PlayerModel pm = (PlayerModel) bc.getCameraTarget();
		if(pm==null) return;
		int id = pm.getID();
		
		// Small tabs and player tabs form one index range, small tabs first, and the current
		// camera target's index is looked up in it. If the target has no tab, the index stays -1
		// and the search below starts at 0.
		for(int m=0;m<stsize;m++) 
		{
			SmallTab t = smallNpcTabs.get(m);
			if(t.player!=null && t.player.getID()==id)
			{
				target = m;
				break;
			}
		}
		
		if (target==-1)
		{
			for(int l=0;l<tsize;l++)
			{
				PlayerTab tab = playerTabs.get(l);
				if(tab.getID()==id)
				{
					target = stsize+l;
					break;
				}
			}
		}
	
		// The search starts after the current target and wraps around. For example, with 2 small
		// and 3 player tabs and the target at index 3, it checks 4, 0, 1, 2 and 3. Small tabs are
		// skipped unless their model has a parent id, and dead models are skipped.
		for(int l=0;l<stsize+tsize;l++)
		{
			int i = ((target+1+l)%(stsize+tsize));
			if(i<stsize)
			{
				SmallTab t = smallNpcTabs.get(i);	
				if(t.player!=null && !t.player.isDead())
				{
					if(t.player.parentid==-1) continue;
					bc.switchCamera(t.player);
					return;
				}
			} else 
			{
				int n = i-stsize;				
				PlayerTab tab = playerTabs.get(n);
				if(tab.player!=null && !tab.player.isDead())
				{
					bc.switchCamera(tab.player);
					return;
				}
			}
		}
	}
	
	/**
	 * Number keys select a camera slot only outside the dungeon modes and only while the own
	 * player is dead. The slot is resolved to the tab standing on playerbound[switchto], and
	 * switchto must be less than the number of player tabs.
	 */
	protected void switchCamera(int switchto)
	{
		if(dungeonmode || tadungeonmode) return;
		
		PlayerViewModel p = con.getPlayer();	
		Camerawork c = con.getCamerawork();
		
		if(p.isDead() && c instanceof Camerawork.Battle)
		{
			Camerawork.Battle bc = (Camerawork.Battle)c;
			
			
			if(switchto<playerTabs.size())
			{
				PlayerTab tab = getPlayerTab(playerbound[switchto]);
				if(tab!=null && tab.player!=null && !tab.player.isDead())
					bc.switchCamera(tab.player);
			}
		}
	}
	
	protected void processAmpedEvent(int pid,AmpedEvent e)
	{
		// For events with a source, a full tab handles them when it exists. Event 55 from an NPC
		// without a full tab either reaches its compact tab or creates a full NPC tab through
		// addNPCTab, depending on guagetype and isSmalltab.
		if(e.srcid>=0)
		{
			PlayerTab t = getPlayerTab(e.srcid);
			PlayerModel pm = (PlayerModel)stage.getPlayerForModelID(e.srcid);
			if(t == null && e.id == 55 && pm.isNPC()) {
				GameSetting set = GameSetting.getSetting();
				short gt = 0;
				if(pm!=null && set.getNPCInfo(pm.getNPCID())!=null) {
					gt = set.getNPCInfo(pm.getNPCID()).guagetype;
				}
				if(gt == 1 || isSmalltab()) {
					SmallTab st = getSmallTab(e.srcid);
					if(st!=null) {
						st.processAmpedEvent(e);
					}
				} else {
					addNPCTab(pm);
				}
			} else {
				if(t!=null)
				{
					t.processAmpedEvent(e);
					// The guarded NPC has both a member-type tab and a compact tab, so events for
					// it are also passed to the compact one.
					if(guardNpcTab!=null) {
						if(e.srcid==guardNpcTab.getID()) {
							SmallTab st = getSmallTab(e.srcid);
							if(st!=null) {
								st.processAmpedEvent(e);
							}
						}	
					}
				}
				else
				{
					GameSetting set = GameSetting.getSetting();
					short gt = 0;
					if(pm!=null && set.getNPCInfo(pm.getNPCID())!=null) {
						gt = set.getNPCInfo(pm.getNPCID()).guagetype;
					}
					// Without a full tab, the event goes to a compact tab in compact-tab modes,
					// for models with a parent id, or for NPCs whose guagetype is 1.
					if (isSmalltab() || (pm!=null && pm.parentid !=-1) || gt == 1) {
						SmallTab st = getSmallTab(e.srcid);
						if(st!=null) {
							st.processAmpedEvent(e);
						}
					}
				}
			}
		}
		if(!isViewer && e.srcid==con.getPlayer().getID())
		{
			techstate.processAmpedEvent(e);
		}
		
		switch(e.id)
		{
		// The weapon id is the attack id shifted right by 8, so attack id 0x0305 gives weapon 3.
		// It is counted by the dungeon item manager only when it equals the weapon in the own
		// player's user info.
		case 41:
			if(dungeonmode || tadungeonmode)
			{
				PlayerModel pm = con.getPlayer();
				if(pm!=null && e.srcid==pm.getID())
				{
					int weapon = ((PlayerAttackEvent)e).atkid>>>8;
					if(weapon>0 && weapon==pm.getUserInfo().weapon)
					{
						dunitem.useWeapon(weapon);
					}
				}
			}
			break;
		case 42:
		case 166:
			int i = ((PlayerAttackedEvent)e).HP;

			break;
		case 47:
			processSpeak((BasicAmpedEvent)e);
			break;
		// Event 66 is handled only in dungeon mode and then continues into the 95 handling. Since
		// 95 has no break, both go on into the enemy gauge refresh of 93, 96 and 99.
		case 66:	
			if(!dungeonmode) break;
		case 95:	
			BasicAmpedEvent be = (BasicAmpedEvent)e;
			
			// A two-element array in the first argument marks a mass-buster kill. Four arguments
			// in the dungeon modes carry an item drop, counted only when the attacker is -1 or the
			// own player. Remaining cases in defense mode add score.
			if(massbustermode && 
					be.args!=null && be.args[0] instanceof Object[] && ((Object[])be.args[0]).length == 2) {
					getMassBusterKill(be);
			} else if((dungeonmode || tadungeonmode) && getiteminfo!=null && be.args!=null && be.args.length==4)
			{
				int atker = RaldelinUtil.argi(be.args,1);
				if(atker==-1 || atker==con.getPlayerID())
				{
					int busterd = RaldelinUtil.argi(be.args,2);
					ItemInfo itinfo = (ItemInfo)RaldelinUtil.argv(be.args,3);
					if(itinfo!=null)
					{
						UserItems.Item item = new UserItems.Item(itinfo.typeid,itinfo.subid,1,0,0,0);
						getiteminfo.addDropItem(busterd,item);
						goalPopupAddItem(item);
					}
				}
			} else {
				if(defensemode) {
					DefenseBusterKill(be);
				}
			}
		case 93:
		case 96:
		case 99:
			Stage s = con.getStage();	
			float g = (float)(s.enemygauge + s.secretEnemygauge)/s.maxenemygauge;

			enemygauge.moveGauge(s.enemygauge+s.secretEnemygauge,g);
			break;
		case 70:			
			addModel(stage.getModel(e.srcid));
			break;
		case 102:
			clearPlayers();
			init();
			break;
		// A type 71 modifier carries level and experience in its flags and val. The dungeon modes
		// send it to the team data by entry id, and core-score mode sends it to the source's tab.
		case 114:
			if(e instanceof StatusModifierEvent)
			{
				StatusModifierEvent me = ((StatusModifierEvent)e);
				if(me.a!=null && me.a.type==71)
				{
					if(dungeonmode || tadungeonmode)
					{
						PlayerModel pm = (PlayerModel)con.getStage().getModel(e.srcid);
						if(pm!=null)
						{
							teaminfo.setPlayersExp(pm.getEntryID(),me.a.flags,me.a.val);
						}
					} else if(accscoremode) {
						ArcadePlayerTab tab = getPlayerTab(e.srcid);
						if(tab!=null)
						{
							tab.setExp(me.a.val,false);
						}
					}

				}
			}
			break;
		// Chat from other players in the dungeon modes reaches the shop's buy panel. Own messages
		// and messages outside the dungeon modes are dropped.
		case 90:
		case 119:
			if(!(dungeonmode||tadungeonmode)) break;
			if(e.srcid==con.getPlayerID()) break;
			ChatMessage msg = (ChatMessage)((BasicAmpedEvent)e).args[0];
			processDungeonChat(msg);
			break;
		case 116:
			if(!isViewer && e.srcid==con.getPlayerID())
				techstate.reset(con.getPlayer(),true);
			break;
		case 143:
			if(getiteminfo!=null)
			{
				be = (BasicAmpedEvent)e;
				// In core-score mode the arguments are the bustered value and the item. In
				// valshark mode a third argument names the attacker, and only the own player's
				// drops are added.
				if(accscoremode && be.args!=null && be.args.length==2)
				{			
					ItemInfo itinfo = (ItemInfo)RaldelinUtil.argv(be.args,1);
					if(itinfo!=null)
					{			
						int busterd = RaldelinUtil.argi(be.args,0);
		
						UserItems.Item item = new UserItems.Item(itinfo.typeid,itinfo.subid,1,0,0,0);
						getiteminfo.addDropItem(busterd,item);
					}
				}
	
				if(valsharkmode)
				{			
					if(be.args!=null && be.args.length==3){
						int attacker = RaldelinUtil.argi(be.args,2);
						if (attacker == con.getPlayerID()) {
							ItemInfo itinfo = (ItemInfo)RaldelinUtil.argv(be.args,1);
							if(itinfo!=null)
							{			
								int busterd = RaldelinUtil.argi(be.args,0);
		
								UserItems.Item item = new UserItems.Item(itinfo.typeid,itinfo.subid,1,0,0,0);
								getiteminfo.addDropItem(busterd,item);
							}
						}
					}
				}
			}
			break;
		case 144:
			addtime = ((BasicAmpedEvent)e).argi;
			break;
		default:
		}
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];
		// For kind 2 the spell gauge shows elapsed percent. For example, 30 left of 120 gives a
		// fraction of 0.25 and a value of 75. Otherwise a visible time gauge shows the episode
		// limit scaled by the remaining fraction, including addtime, and it is skipped when the
		// stage's limit is 0 or less.
		if(ep != null && ep.kind == 2) {
			if(gauge_bar!=null && gauge_bar.cnt.isVisible() && con.getStage().getCountDown()>=0) {
				float g = (float)con.getStage().getCountDown()/con.getStage().getTimeLimit();
				gauge_bar.moveGauge((int)(100*(1-g)),g);
			}
		} 
		else if(ep != null && timegauge.cnt.isVisible()) {
			if(con.getStage().getTimeLimit()>0) {
				float g = (float)con.getStage().getCountDown(addtime)/con.getStage().getTimeLimit();
				timegauge.moveGauge(Math.round(ep.timelimit*g),g);
			}			
		}		
		// For kind 6 and time attack dungeons, a tab in fever mode shows the percent left on its
		// first type 48 modifier with flags 1. For example, 450 left of 900 shows 50. When no such
		// modifier is found, or its limit is 0, the gauge empties, changes colour and fever mode
		// ends.
		if(ep != null && (ep.kind == 6 ||ep.isDungeonTimeAttack())) {
			for(ArcadePlayerTab tab:playerTabs) {
				if(!tab.getFeverMode()) continue;
				
				int limit = -1;
				StatusModifier[] mods = tab.player.getStatusModifiers(48);
				
				if(mods!=null) {
					for(int j=0;j<mods.length;j++) {
						StatusModifier mod = mods[j];
						if(mod.getAbilityData().flags==1) {						
							if(mod.getTimeLimit()==0) break;
							limit = (mod.getTimeLeft()*100/mod.getTimeLimit());
							break;
						}
					}
				}

				if(limit != -1) {
					tab.setPower(limit);
				}
				else {
					tab.setPower(0);
					tab.setPowerColor(6);
					tab.setFeverMode(false);
				}
			}
		}

		GameSetting set = GameSetting.getSetting();
		// Slot numbers on tabs are handled only when the language check for kr and ja passes and
		// an episode exists.
		if(set.isLanguage("kr","ja") && ep!=null) showCameraNumber(e);
		if(dungeonmode||tadungeonmode) dunspeak.setSpeakEvent(e);
		super.processAmpedEvent(pid,e);
	}

	/**
	 * getHP returns 0 for a death and -2 for event 55. In playback, each tab's number follows its
	 * own source. In a live game, the own death turns numbers on for living tabs and event 55 for
	 * the own player turns them all off. While they are on, other players' events toggle their own
	 * tab.
	 */
	private void showCameraNumber(AmpedEvent e) {
		int hp = getHP(e);
		if(isPlayback) {
			if(hp==0) {
				PlayerTab pt = getPlayerTab(e.srcid);
				if(pt!=null) pt.setVisibleNo(false);
			} else if(hp==-2) {
				PlayerTab pt = getPlayerTab(e.srcid);
				if(pt!=null) pt.setVisibleNo(true);
			}
		} else {
			if(e.srcid == con.getPlayer().getID()) {
				if(hp == 0 && !showPlayerNumber) {
					showPlayerNumber = true;
					for(ArcadePlayerTab pt:playerTabs) {
						if(pt.player!=null) {
							pt.setVisibleNo(pt.player.HP==0?false:true);
						}
					}
					return;
				} else if(showPlayerNumber && hp == -2) {
					showPlayerNumber = false;
					for(ArcadePlayerTab pt:playerTabs) {
						pt.setVisibleNo(false);
					}
					return;
				}
			} else {
				if(showPlayerNumber) {
					if(hp==0) {
						PlayerTab pt = getPlayerTab(e.srcid);
						if(pt!=null) pt.setVisibleNo(false);
						} else if(hp==-2) {
							PlayerTab pt = getPlayerTab(e.srcid);
							if(pt!=null) pt.setVisibleNo(true);
						}
				}
			}
		}
	}
	
	/**
	 * Returns -1 for events that carry no HP value. For event 51 the value is the first element of
	 * an int array in the first argument, or the event's argi. For event 76 it is the HP the tab's
	 * model currently has.
	 */
	private int getHP(AmpedEvent e) {
		int hp = -1;
		switch(e.id)
		{
		case 42 :
		case 166 :
			hp = ((PlayerAttackedEvent)e).HP;
			break;
		case 51:
			BasicAmpedEvent bae = (BasicAmpedEvent)e;
			if(bae.args!=null && bae.args[0] instanceof int[]) {
				int[] i = (int[]) bae.args[0];
				hp = i[0];
			} else hp = ((BasicAmpedEvent)e).argi;
			break;
		case 55:
			hp = -2;
			break;
		case 76:
			PlayerTab playertab = getPlayerTab(e.srcid);
			hp = playertab==null?-1:playertab.player==null? -1:playertab.player.HP;
			break;
		}
		return hp;
	}

	/**
	 * The first argument holds the bustered value, the bonus and the rate. The item popup is
	 * created on first use, because defense mode does not build one in the constructor.
	 */
	private void DefenseBusterKill(BasicAmpedEvent e) {
		Object o = e.args[0];
		
		int busterd = RaldelinUtil.argi(o,0);
		int bonus = RaldelinUtil.argi(o,1);
		int srate = RaldelinUtil.argi(o,2);
		
		if(getiteminfo==null) getiteminfo = new GetItemInfoPopup(con,80); 
		getiteminfo.addScore(busterd,bonus,srate);
	}
	
	/**
	 * The payload is the second element of the first argument, and the tab is matched by user id
	 * hash. The tab and model receive an event 35 with the payload's mp, and the buster count is
	 * updated. The kill count rises on every accepted payload, even when no tab matches.
	 */
	private void getMassBusterKill(BasicAmpedEvent e) { 		
		Object o = RaldelinUtil.argv(e.args[0],1);
	
		if(!(o instanceof MassBusterRule.BusteredSendData)) return;
		MassBusterRule.BusteredSendData data = (MassBusterRule.BusteredSendData)o;
		for(ArcadePlayerTab tab:playerTabs) {
			if(tab.player!=null && tab.player.getUserInfo().useridhash==data.uid) {					
				BasicAmpedEvent ae = BasicAmpedEvent.create(-1, 35, data.mp);
				tab.player.processAmpedEvent(ae);
				tab.processAmpedEvent(ae);

				tab.setBusterNum(data.buster);
				// Fever starts only when the tab is not already in fever, the payload has a
				// nonzero fid and its power is 100. Four modifiers for the episode's fever time
				// are applied to the model. The type 48 one is later read back in
				// processAmpedEvent to drive the power gauge.
				if(!tab.getFeverMode() && data.fid!=0 && data.power==100) {
					tab.setFeverMode(true);
					tab.setPowerColor(7);	
					PlayerModel pm = tab.player;
					int time = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff].fevertime;
					AbilityData a = new AbilityData(48,300,1);
					a.iflags = 12;
					a.script = "fever_mode";
					a.interval  = 900;
					pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
					
					a = new AbilityData(47,3);
					pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
					
					a = new AbilityData(11,100);
					a.iflags = 16;
					a.recoverytime = 1;
					pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
					
					a = new AbilityData(4,100);
					a.iflags = 16;
					a.recoverytime = 1;
					pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));									
				} else if(!tab.getFeverMode()) {
					tab.setPower(data.power);
				}
				break;
			}
		}
		if(killcount.cnt.isVisible()) {
			killcount.addCount();
		}
	}
	
	/**
	 * Builds a full NPC tab for event 55 with the same sizing and sorted insertion as
	 * addNPCPlayer. The boss test comes first, so a boss's NPC info is not read. Unlike
	 * addNPCPlayer, this method does not check the model's group.
	 */
	void addNPCTab(PlayerModel pm) {        
        int level = (pm.boss)?TABTYPE_NPCLARGE:GameSetting.getSetting().getNPCInfo(pm.getNPCID()).HP<=50?TABTYPE_NPCSMALL:TABTYPE_NPCMIDDLE;
        ArcadePlayerTab tab = createPlayerTab((PlayerViewModel)pm,TABTYPE_NPCSMALL+level);
        if(tab!=null) {
            setNPCTabPosition(tab);
            playSound(1009);
            
            if(level!=0)
            {
                int i;
                for(i=0;i<npcTabs.size();i++)
                {
                    int type = ((ArcadePlayerTab)npcTabs.get(i)).type;
                    if(type<level)
                        break;
                }
                npcTabs.add(i, tab);
            } else npcTabs.add(tab);
        } 
    }
	
	/**
	 * Schedules one pending speech in dungeon mode. setSpeakEvent turns events into a speech kind
	 * and entry plus a due time, and updateSpeak plays it once the stage clock reaches that time.
	 * Bits in eventflag stop some kinds from repeating. ST_DUN, SET_MOB and SET_MOB_EXGOAL also
	 * serve as speech kind numbers.
	 */
	class DungeonSpeak {
		static final int ST_DUN = 1;
		static final int SET_MOB = 2;
		static final int SET_MOB_EXGOAL = 4;
		static final int SET_MODEL = 8;
		static final int WARP_OUT = 16;
		
		private int speakKind =-1;
		private int speakNo = 0;
		private int speakTime;
		
		/**
		 * When no entry exists for the pending kind, the method returns without clearing it, so
		 * the check repeats each frame. Otherwise a random page from the entry's linked chain is
		 * spoken with a face of -1 mapped to a default NPC. It then waits 1000 units and clears
		 * the pending kind.
		 */
		private void updateSpeak() {
			if(!isSpeakTime())
				return;
			Speach s = getSpeach(speakKind,speakNo);
			if(s == null)
				return;
			Speach spc = getSpeachLink(s,KMath.rndi(getPageCount(s)));
			
			// The argument layout matches what processSpeak reads: npc id, panel selector 4 (which
			// picks the speak1 panel) and face, followed by the message.
			processSpeak(BasicAmpedEvent.create(-1,0, new Object[]{
				new int[]{spc.getNpcID()!=-1?spc.getNpcID():NPCInfo.id("MFS",5),4 ,spc.getFace()},spc.getMes()}));
			setSpeakTime(1000);
			setKind(-1,0);
		}
		
		private void setSpeakTime(int i) {
			speakTime = stage.getClock().getTime()+i;
		}
		private boolean isSpeakTime() {
			if(stage.getClock().getTime()>=speakTime)
				return true;
			else
				return false;
		}
		private void setKind(int k,int n) {
			speakKind = k;
			speakNo = n;
		}
		
		/**
		 * Returns null for a negative kind or entry, for a missing speak table, or for an index
		 * beyond either array. A kind of -1 therefore never produces a speech.
		 */
		private Speach getSpeach(int kind,int no) {
			DungeonData.SpeakData sd = GameSetting.getSetting().getGuardian().getDungeonData(con.getStage().currentepisode&0x3fffffff).speak;
			
			if(kind<0||no<0||sd==null) return null;
			if(sd.speach==null) return null;
			if(sd.speach.length<=kind) return null;
			if(sd.speach[kind]==null) return null;
			
			Speach spc = null;
			if(sd.speach[kind].length>no) {
				spc = sd.speach[kind][no];
			}
			return spc;
		}
		/**
		 * Steps the entry down until one exists or 0 is reached. For example, 5 traps with entries
		 * only up to 2 give 2. The result is 0 when nothing exists, which the caller treats as no
		 * speech.
		 */
		private int getSpeachDec(int kind,int no) {
			Speach spc = getSpeach(kind,no);
			while (spc ==null) {
				if(no<=0) break;
				no--;
				spc = getSpeach(kind,no);
			}
			return no;
		}
		/**
		 * getSpeachLink follows the link chain num times and returns null if the chain is shorter.
		 * getPageCount returns the chain length, or 0 for null.
		 */
		private Speach getSpeachLink(Speach spc,int num) {
			if(spc==null || num<0) return null;
			for(int i=0;i<num;i++) {
				spc = spc.link;
				if(spc==null) return null;
			}
			return spc;
		}
		private int getPageCount(Speach spc) {
			int count =0;
			if(spc==null) return count;
			while (spc!=null) {
				spc = spc.link;
				count++;
			}
			return count;
		}
		
		/**
		 * Clears every bit except ST_DUN, so the opening speech plays once per dungeon while the
		 * other kinds are allowed again after event 108.
		 */
		private void resetFlag() {
			eventflag &= ST_DUN;
		}
		
		private DungeonData getDungeonData() 	{
			return GameSetting.getSetting().getGuardian().getDungeonData(con.getStage().currentepisode&0x3fffffff);
		}
		
		/**
		 * floordata is taken from getFloorData on the first item action event and cleared on event
		 * 108. It gives the room list and enemy list of the floor being played.
		 */
		DungeonData.FloorData floordata;
		/**
		 * As the server's moveFloor: changeFloor 2 takes the floor's changeFloor data; the next
		 * floor with a changeFloor, sent as 1, takes its changeFloor data too and ends the switch.
		 * altFloor keeps the floor so that every call on it returns the same data.
		 */
		private DungeonData.FloorData getFloorData() {
			DungeonData data = getDungeonData();
			DungeonData.FloorData fd = data.floor[dunfloor.getFloor()];
			if(!changed && changeFloor == 2 && fd.changeFloor >= 0) {
				changed = true;
				altFloor = dunfloor.getFloor();
			} else if(changed && changeFloor == 1 && fd.changeFloor >= 0) {
				changed = false;
				altFloor = dunfloor.getFloor();
			} 
			if(altFloor == dunfloor.getFloor()) {
				fd = data.floor[fd.changeFloor];
			}
			return fd;
		}
		
		boolean changed;
		int changeFloor;
		int altFloor = -1;
		/**
		 * True only on the dungeon's last floor while the own player stands in the last room of
		 * that floor's room list.
		 */
		private boolean isLastRoom() {
			if(con.getPlayer()==null||con.getPlayer().getStage()==null) return false;
			if(dunfloor.getFloor() != getDungeonData().getLastFloor()) return false;
			int[] room = getDungeonData().floor[dunfloor.getFloor()].roomlist;
			if(room[room.length-1] == con.getPlayer().getStage().getLayerIndexAt()) return true;
			return false;
		}
		
		/**
		 * The own player's layer is matched against the floor's room list, and the trap count at
		 * the same index is returned. The result is 0 when no room matches or nothing has been
		 * counted.
		 */
		private int getTrapNum() {
			if(roomtrap == null) return 0;
			if(con.getPlayer()==null||con.getPlayer().getStage()==null) return 0;
			int[] room = getFloorData().roomlist;
			for (int i=0;i<room.length;i++) {
				if(room[i] == con.getPlayer().getStage().getLayerIndexAt()) {
				if(i>=0&&i<roomtrap.length) return roomtrap[i];
				}
			}
			return 0;
		}
		
		/**
		 * Works only in normal dungeon mode, and does nothing when the dungeon data exists but has
		 * no speak table. Each branch picks a kind, an entry and a delay. The delay is sometimes
		 * left out, in which case the earlier due time still applies.
		 */
		private void setSpeakEvent(AmpedEvent e) {
			if(!dungeonmode) return;
			if(getDungeonData()!=null && getDungeonData().speak == null) return;
			
			int kind =-1; 
			int no = 0;
			
			if(e instanceof StagePanelEvent) {
				StagePanelEvent pe = (StagePanelEvent)e;
				switch(pe.subid) {
				// Subid 4 with argi 1 speaks only in the goal room, as kind 8. With argi 2 it
				// speaks only on layer 0, as kind 9.
				case 4 :
					switch(pe.argi) {
					case 1:
						if(con.getPlayer()!=null && con.getPlayer().getStage()!=null) {
							if(con.getPlayer().getStage().getLayerIndexAt() != goalid) return;
						} else return;
						kind = 8;
						setSpeakTime(500);
						setKind(kind,no);
						break;
					case 2:
						if(con.getPlayer()!=null && con.getPlayer().getStage()!=null) {
							if(con.getPlayer().getStage().getLayerIndexAt() != 0) return;
						} else return;
						kind = 9;
						setSpeakTime(500);
						setKind(kind,no);
						break;
					}	
					break;
				case 17:
					// The opening speech needs floor 0 and plays once. Its entry is the player
					// count minus one, so 3 players use entry 2.
					if(dunfloor.getFloor()==0 && (eventflag&ST_DUN)==0)
					{
						kind = ST_DUN;
						no = teaminfo.getPlayersNum()-1;
						setSpeakTime(2000);
						setKind(kind,no);
						eventflag |= ST_DUN;
					}

					break;
				case 24:
					if(tadungeonmode) {
						teaminfo.setSharedHP(RaldelinUtil.argi(((StagePanelEvent)e).args,1)); 
						break;
					} else if(((StagePanelEvent)e).args.length>=6 && RaldelinUtil.argv(((StagePanelEvent)e).args,5) instanceof DungeonRule.AdditionalSendData){
						DungeonRule.AdditionalSendData add = (DungeonRule.AdditionalSendData)RaldelinUtil.argv(((StagePanelEvent)e).args,5);
						changeFloor = add.changefloor;
					}
					if(getSpeach(15,dunfloor.getFloor())!=null)
					{
						kind = 15;
						no = dunfloor.getFloor();
						setSpeakTime(2000);
						setKind(kind,no);
						eventflag |= WARP_OUT;
					} 
					break;
				case 25:
					// Shared HP is bucketed into tenths, rounded up. For example, 450 of 1000
					// gives 5. Each fall to a lower bucket than the last queues kind 2 with the
					// bucket as its entry, without a new delay.
					int hp = (int)Math.ceil(teaminfo.getSharedHP()*10.0/teaminfo.getMaxSharedHP());
					if(hp<oldHP) {
						kind = SET_MOB;
						no = hp;
						setKind(kind,no);
						oldHP = hp;
					}
					break;
				}
			} else if(e instanceof ItemActionEvent) {
				// An item whose option is scp=-1001; that lies on a different layer from the own
				// player marks the goal layer, once per floor. Trap items are counted per room
				// index of the cached floor.
				if(floordata == null) floordata = getFloorData();
				if(goalid == -1) {
				ItemActionEvent ie = (ItemActionEvent)e;
				AmpedModel am = (AmpedModel)con.getStage().getModel(ie.srcid);
				if(am!=null && am instanceof ItemModel && con.getPlayer() != null) {
					ItemModel im = (ItemModel)am;
					int start = con.getPlayer().getStage().getLayerIndexAt();
					int goal = con.getStage().getLayerIndexAt(im.pos);
					if(im.option!=null && im.option.equals("scp=-1001;") && start != goal) {
						goalid = goal;
					}
				}}
				if(stage.getModel(e.srcid)!=null && stage.getModel(e.srcid) instanceof ItemModel)
				{
					ItemModel im = (ItemModel)stage.getModel(((ItemActionEvent)e).srcid);
					String s = ((AmpedProperty.Item)im.getProperties()).path;
					if(floordata == null) return;
					int[] roomlist = floordata.roomlist ;
					if(roomtrap == null) roomtrap = new int[roomlist.length];
					if(s!=null && s.contains("/item/kirai/trapkirai") && roomtrap != null) {
						for (int i=0;i<roomlist.length;i++) {
							if(roomlist[i] == con.getStage().getLayerIndexAt(im.pos)) {
								roomtrap[i]++;
							}
						}
						return;
					}
				}
			} else if(e instanceof PlayerScriptEvent) {
				// An NPC script event in the goal room queues kind 4 once per floor, but only when
				// an entry exists for the current floor.
				if((eventflag&SET_MOB_EXGOAL)!=0) return;
				if(!isNPC(stage.getModel(e.srcid))) return;
				if(getSpeach(4,dunfloor.getFloor())==null) return;
				PlayerViewModel pvm = con.getPlayer();
				if(!(pvm != null && pvm.getStage().getLayerIndexAt()==goalid)) return;
				kind = SET_MOB_EXGOAL;
				no = dunfloor.getFloor();
				setSpeakTime(2000);
				setKind(kind,no);
				eventflag |= SET_MOB_EXGOAL;
			} else if(e instanceof PlayerAttackedEvent) {
				switch(e.id) {
				case 42:
				case 166:
					PlayerAttackedEvent pe = (PlayerAttackedEvent)e;
					SmallTab npctab = getSmallTab(pe.srcid);
					if(npctab!=null) {
						// When the own player's hit would raise their attack level, kind 5 is
						// queued. The check adds the experience from this damage to the player's
						// current total and compares the resulting level with the stored one.
						if(teaminfo!=null && pe.attacker==con.getPlayer().getID()) {
							int dmg = npctab.hp.getHP()-pe.HP;
							int exp = NPCInfo.getDungeonExp(npctab.player,dmg);
							DungeonTeamInfo.PlayerData p = teaminfo.getPlayerData(con.getPlayer().getEntryID());
							
							if(p!=null) {
								int newlv = teaminfo.atklvinfo.getLevel(p.getExp() + exp);
								if(newlv>p.lv) {
									kind = 5;
									setSpeakTime(1000);
									setKind(kind,no);
								}
							}
						}
					}

					break;
				}
			} else if(e instanceof StatusModifierEvent) {
				StatusModifierEvent me = (StatusModifierEvent)e;
				if(me.a==null) return;
				if(isNPC(stage.getModel(me.srcid))) return;
				switch(me.a.type) {
				case 60:
				case 63:
					kind = 10;
					setSpeakTime(500);
					setKind(kind,no);
					break;
				}
			} else if(e instanceof ItemScriptEvent) { 
				ItemScriptEvent ie = (ItemScriptEvent)e;
				if(ie.argv==null || !(ie.argv instanceof String)) return;
				if(ie.argv.equals("goal") && ie.scpid==1) {
					if(getSpeach(6,dunfloor.getFloor())==null) return;
					PlayerViewModel pvm = con.getPlayer();
					if(!(pvm != null && pvm.getStage().getLayerIndexAt()==goalid)) return;
					
					kind = 6;
					no = dunfloor.getFloor();
					setSpeakTime(500);
					setKind(kind,no);
				} else if(ie.argv.equals("warp") && ie.scpid==3){
					kind = 7;
					setSpeakTime(500);
					setKind(kind,no);
				} else if(ie.argv.equals("door") && ie.scpid==2){
					if(isLastRoom()) {
						kind = 13;
						setSpeakTime(500);
						setKind(kind,no);
					}
					eventflag &= ~SET_MODEL;
				}
			} else if(e instanceof BasicAmpedEvent) {
				switch(e.id) {
				case 70:
					// The first NPC to appear on a floor queues kind 3 for that floor, or kind 12
					// in the last room. Later appearances, once per SET_MODEL cycle, pick a trap
					// speech or an enemy count speech.
					if((eventflag&SET_MOB)!=0) return;
					if(!isNPC(stage.getModel(e.srcid))) return;
					if(getSpeach(3,dunfloor.getFloor())!=null) {
						kind = 3;
						no = dunfloor.getFloor();
						setSpeakTime(1800);
						setKind(kind,no);
						eventflag |= SET_MOB;
					} else if (isLastRoom()){
						kind = 12;
						setSpeakTime(1800);
						setKind(kind,no);
						eventflag |= SET_MOB;
					} else {
						if((eventflag&SET_MODEL)!=0) return;
						
						if(getTrapNum()>0 && getSpeachDec(14,getTrapNum())>0) {
							kind = 14;
							no = getSpeachDec(14,getTrapNum());
							setSpeakTime(1500);
							setKind(kind,no);
							eventflag |= SET_MODEL;
							break;
						}					
						if(floordata == null) return;
						if(floordata.roomlist==null) return;
						int [] room = floordata.roomlist ;
						int cnt=0;
						for(cnt=0;cnt<room.length;cnt++)
						{
							if(room[cnt]== con.getPlayer().getStage().getLayerIndexAt()) {
								break;
							}
						}						
						// Enemies in the player's room are counted when their data type is not 3,
						// and the count minus one is the entry. For example, 3 such enemies use
						// entry 2. Nothing is queued when the room has no enemy entry or the count
						// is 0.
						DungeonData.EnemyInfo[] enemy = floordata.enemylist;
						
						if (enemy.length <= cnt) return;
						if(enemy[cnt].enemyid==null) return;
						DungeonData.EnemyData[] edata =	getDungeonData().enemy;
						int count = 0;
							for(int i=0;i<enemy[cnt].enemyid.length;i++) {
								if(edata[enemy[cnt].enemyid[i]].type != 3) {
									count++;
								}
							}
						if(count <= 0) return;
						count--;
						if(getSpeach(11,count)!=null){
							kind = 11;
							no = count;
							setSpeakTime(1500);
							setKind(kind,no);
							eventflag |= SET_MODEL;
						}
					}
					break;
				// Event 108 resets the per-floor state: flags except ST_DUN, the goal layer, the
				// cached floor data and the trap counts.
				case 108:
					resetFlag();
					goalid = -1;
					floordata = null;
					roomtrap = null;
					break;
				}
			}
		}
		
		int[] roomtrap = null;
		int eventflag = 0;
		/**
		 * oldHP starts at 10, the full-HP tenth, so the first drop below it triggers the HP
		 * speech.
		 */
		int oldHP = 10;
		int goalid = -1;
		
		/**
		 * True only for group 5 models that have an NPC id. The own player and group 4 models
		 * never count.
		 */
		private boolean isNPC(AmpedModel am) {
			int npcid = -1;
			if(am instanceof PlayerViewModel) {
				PlayerViewModel pvm = (PlayerViewModel)am;
				if(am==con.getPlayer()) return false;
				if(am.getGroup()==4) return false;
				if(am.getGroup()== 5) {
					npcid = pvm.getNPCID();
				}
			}
			if(npcid != -1) return true;
			return false;
		}
	}
	
	protected void processStagePanelEvent(StagePanelEvent e)
	{
		int id = e.subid;
		GuardianData.Episode _ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];

		switch(id)
		{
		case 4:
			transfereePopup(e);
			break;
		// The continue prompt is shown only when the event's source is the own player's entry id.
		case 6:
			if(con.getPlayer().getUserInfo().entryid == e.srcid)
			{
				showGuardianContinue(e);
			}
			break;
		// The result panel is chosen by episode kind. Kind 3 closes the dungeon shop, equip button
		// and title before the game-over animation. The default case shows a limitless result or a
		// clear panel.
		case 7:
			GuardianRecord gr = (GuardianRecord)e.args[0];
			switch(_ep.kind)
			{
			case 1:
				GuardianFabicroResultPanel gfcp = new GuardianFabicroResultPanel(con,gr);
				add(gfcp);
				gfcp.show();
				break;
			case 2:
			case 4:
				GuardianPonseResultPanel gprp = new GuardianPonseResultPanel(con,gr);
				add(gprp);
				gprp.show();
				break;
			case 3:
				if(dungeonmode)
				{
					forceCloseRoten();
					dunequip.moveOut();
					dunfloor.hideTitle();
				}
				gameover.show(true);
				break;
			case 6:
				GuardianLindaResultPanel gjrp = new GuardianLindaResultPanel(con,gr);
				add(gjrp);
				gjrp.show();
				break;
			case 8:
				GuardianPonseResultPanel gfp = new GuardianPonseResultPanel(con,gr,true,true);
				add(gfp);
				gfp.show();
				break;
			default:
				if(_ep.isLimitlessEpisode())
				{
					GuardianPonseResultPanel gp = new GuardianPonseResultPanel(con,gr,false);
					add(gp);
					gp.show();
					break;
				}
				GuardianClearPanel gcp = new GuardianClearPanel(con,gr);
				add(gcp);
				gcp.show();
				break;
			}
			break;
		case 8:
			gr = (GuardianRecord)e.args[0];
			switch(_ep.kind)
			{
			case 1:
				GuardianFabicroResultPanel gfcp = new GuardianFabicroResultPanel(con,gr);
				add(gfcp);
				gfcp.show();
				break;
			case 2:
			case 4:
				GuardianPonseResultPanel gprp = new GuardianPonseResultPanel(con,gr);
				add(gprp);
				gprp.show();
				break;
			case 3:
				if(dungeonmode)
				{
					forceCloseRoten();
					dunequip.moveOut();
					dunfloor.hideTitle();
				}
				gameover.show(false);
				break;
			case 8:
				GuardianPonseResultPanel gfp = new GuardianPonseResultPanel(con,gr,true,true);
				add(gfp);
				gfp.show();
				break;
			default:
				ArcadeGameoverPanel gameoverpanel = new ArcadeGameoverPanel(con);
				add(gameoverpanel);
				gameoverpanel.show();
				break;
			}
			break;				
		case 12:
			GuardianWarningPanel gwp = new GuardianWarningPanel(con,e.argi);
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			gwp.setPosition(v.x,v.y);
			add(gwp);
			gwp.show();
			break;		
		case 13:
			if(_ep != null){
				
				if (e.args[0] instanceof Boolean) {
					Boolean show = (Boolean)e.args[0];
					gauge_bar.cnt.setVisible(show.booleanValue());
				} else if (e.args[0] instanceof Integer) {
					Integer val = (Integer)e.args[0];
					// A Boolean argument sets the spell gauge's visibility. An Integer sets
					// defense energy, and setGauge returns the old energy minus the new, so a drop
					// of 100 or more also plays the damage animation.
					if(defensemode) {
						int ofs = gauge_bar.setGauge(val.intValue());
						if(ofs>=100)
							gauge_bar.cnt.performMethod("damage");
					}
				}
			}
			break;
		case 15:
			ChallengeClearPanel ccp = new ChallengeClearPanel(con,(ChallengeRecord)e.args[0]);
			v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			ccp.setPosition(v.x,v.y);
			add(ccp);
			ccp.show();
			break;
		case 16:
			ArcadeGameoverPanel agameoverpanel = new ArcadeGameoverPanel(con);
			add(agameoverpanel);
			agameoverpanel.show();
			break;			
		case 17:
			if(_ep != null)
			{
				String method = (String)e.args[0];

				talkpanel = new TalkPanel(con);
				talkpanel.permitSkip = false;
				talkpanel.setMethod(method);
				enableControll(false);
				// Outside the dungeon modes, and for talk methods other than clear, gameover and
				// timeup, the talk starts at once with control restored afterwards. Dungeon ending
				// talks are handed to the game-over display, which starts them when its animation
				// sends the matching action. A gameover talk also forces shared HP to 0.
				if(!dungeonmode && !tadungeonmode || (!"clear".equals(method)&&!"gameover".equals(method)&&!"timeup".equals(method)))
				{
					talkpanel.setFinishHandler(new TalkFinishHandler().setTalkMethod(method));
					synchronized(KWTManager.PAINT_LOCK)
					{
						add(talkpanel);
						talkpanel.startTalk(_ep.talk,-1);
					}
				}
				else
				{
					if("gameover".equals(method) && teaminfo.getSharedHP()>0)
					{
						teaminfo.setSharedHP(0);
					}
					gameover.setTalk(talkpanel,_ep.talk,method);
				}
			}
			break;
		case 19:
			TournamentRecord tr = new TournamentRecord();
			tr.type = 3;
			GameSetPanel gsp = new GameSetPanel(con,tr);
			add(gsp);
			gsp.show();
			break;
		case 22:
			if(!dungeonmode && !tadungeonmode) break;
			forceCloseRoten();
			dunequip.moveOut();
			dunfloor.hideTitle();
			break;
		case 23:
			if(accscoremode)
			{
				coremap.next();
			}	
			break;
		case 24:
			// Six arguments carry extra data in the last one: a guts payload for either dungeon
			// rule, or otherwise a table of experience limits. The first four arguments set level,
			// experience, HP and max HP, and the fifth sets the floor in normal dungeon mode.
			if(e.args.length==6)
			{
				Object o = RaldelinUtil.argv(e.args,5);
				if(o instanceof DungeonRule.AdditionalSendData || o instanceof DungeonTimeAttackRule.AdditionalSendData)
				{
					AdditionalData adddata = new AdditionalData();
					adddata.processData(RaldelinUtil.argv(e.args,5));
				} else
					teaminfo.setExpAccumu((Inttable)RaldelinUtil.argv(e.args,5));
			}
			
			teaminfo.setData(RaldelinUtil.argi(e.args,0), RaldelinUtil.argi(e.args,1), RaldelinUtil.argi(e.args,2), RaldelinUtil.argi(e.args,3));
			if(dungeonmode) dunfloor.setFloor(RaldelinUtil.argi(e.args,4));
			break;
		case 25:
			if(e.args!=null)
			{
				// The server sends its HP and the damage it applied. If local HP minus damage,
				// floored at 0, matches the server HP, the damage is applied locally. Otherwise
				// the server HP is copied. For example, local 500 with damage 120 and server 380
				// applies the damage, but a server value of 300 sets 300.
				int hp,dmg;
				int[] i = (int[])RaldelinUtil.argv(e.args,0);
				hp = i[0];
				dmg = i[1];
				if(hp!=Math.max(teaminfo.getSharedHP()-dmg,0))
				{
					teaminfo.setSharedHP(hp);
				}
				else
				{
					teaminfo.damage(dmg);
				}				
			}
			else
			{
				teaminfo.damage(e.argi);
			}

			break;
		case 30:
			if(!dungeonmode && !tadungeonmode) break;
			processDungeonShop(e);
			break;
		case 33:
			Object[] args = (Object[])e.args[0];
			updatePlaytime(RaldelinUtil.argi(args,0),(Boolean)RaldelinUtil.argv(args,1));
			break;
		// argi 1 shows the play time and any other value hides it. The change applies only while
		// the box is currently visible.
		case 34:
			if(c_lindplaytime!=null && c_lindplaytime.isVisible()) {
				showlindplaytime = e.argi==1?true:false;
				c_lindplaytime.setVisible(showlindplaytime);
			}
			break;
		case 38:	
			// The first key is t to show or anything else to hide, and the remaining keys name the
			// parts to change. For mark, each group 4 model gets event 77 with 10 to show or 9 to
			// hide.
			String [] key = (String[])e.args[0];
			boolean vi = key[0].equals("t")?true:false;
			for(int l=1;l<key.length;l++)
			{
				if(key[l].equals("enemygauge")) {
					if(enemygauge!=null) {enemygauge.cnt.setVisible(vi);}
				}else if (key[l].equals("playertabs")) {
					if(playerTabs!=null) {for(int i=0;i<playerTabs.size();i++)	playerTabs.get(i).setVisible(vi);}
				}else if (key[l].equals("weapon")) {
					if(techstate!=null) {techstate.setVisible(vi);}
				} else if (key[l].equals("mark")) {
					int size = con.getStage().getGroupCount(4);
					for(int i=0;i<size;i++) {				
						PlayerModel pm=con.getStage().getMegaForceModel(i);
						if(pm != null) 
							pm.processAmpedEvent(BasicAmpedEvent.create(-1, 77, vi?10:9));
					}
				}
			}
			break;
		default:
		}
		if(dungeonmode||tadungeonmode) dunspeak.setSpeakEvent(e);
		super.processStagePanelEvent(e);
	}
	
	private long beforeUpdatePlaytime = -1;
	/**
	 * Play time grows from server time in steps of at least 30. The first call only sets the
	 * baseline. For example, a baseline of 1000 and a current time of 1045 add 45. Nothing happens
	 * before the first update or after the last.
	 */
	private void addPlaytime() { 
		if(startUpdatePlaytime == false || stopUpdatePlaytime == true) return;
		long cur = ServerTime.getTime();
		if(beforeUpdatePlaytime == -1) beforeUpdatePlaytime = cur;
		int diff = (int)(cur - beforeUpdatePlaytime);
		if(diff < 30) return;
		
		beforeUpdatePlaytime = cur;
		updatePlaytime(playtime+diff,false);
	}
	/**
	 * isUpdatePlaytime blocks re-entry. The first call starts frame-driven counting, and a call
	 * with last set to true freezes the value for good.
	 */
	private void updatePlaytime(int time,boolean last) {
		if(lindplaytime == null || stopUpdatePlaytime || isUpdatePlaytime) return;
		
		isUpdatePlaytime = true;
		
		startUpdatePlaytime= true;
		stopUpdatePlaytime = last;
		
		playtime = time;
		lindplaytime.setText(getPlayTime());
		isUpdatePlaytime = false;
	}
	private boolean startUpdatePlaytime;
	private boolean stopUpdatePlaytime;
	private boolean isUpdatePlaytime;
	private int playtime;
	String getPlayTime() {
		if(tadungeonmode) {
			// In the time attack dungeon the clock counts down from the limit and stops at 0.
			// Elsewhere it shows the time played.
			int t = Math.max(limit*1000 - playtime,0);
			return RaldelinUtil.getTimeString(t<=0?0:t);
		} else {
			return RaldelinUtil.getTimeString(playtime);
		}
	}
	
	/**
	 * Runs when a talk ends, under the paint lock. After a dungeon start talk it shows the floor
	 * title and equip button and sets showstate to 1. In every case it restores focus and control.
	 */
	private class TalkFinishHandler implements Runnable
	{
		String method;
		TalkFinishHandler setTalkMethod(String m)
		{
			method = m;
			return this;
		}
		public void run()
		{
			synchronized(KWTManager.PAINT_LOCK){
				if(dungeonmode && "start".equals(method))
				{
					dunfloor.showTitle();
					dunequip.moveIn();
					showstate = 1;
				}
				requestFocus();
				enableControll(true);
			}
		}
	}
	
	/**
	 * The popup ends on the first action event once an action component is set. Key events are
	 * reported only as their consumed state.
	 */
	private class ContinuePopupWindow extends AmpedPopupWindow
	{
		ContinuePopupWindow(KWTStruct srt)
		{
			super(srt);
		}
		protected boolean processKeyEvent(KeyEvent e)
		{
			return e.isConsumed();
		}
		protected boolean checkEnd(Event e)
		{
			if(e instanceof ActionEvent && getActionComponent()!=null)
				return true;
			return false;
		}
	}
	
	/**
	 * The popup moves from the mouse position to the centre of the screen and counts down from
	 * time through its startcount script. show blocks until it closes, and the name of the chosen
	 * action is returned.
	 */
	private String confiemPopupCountdown(String t, int time ,KWTManager m)
	{
		AmpedPopupWindow p = new ContinuePopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/countdownconfirmpopup2.kwt"));
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setMotion(m.getMousePosition(null,new Vector2D()),new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
		p.setText("text", t);
		p.setScriptArgument(0, time);
		Hashtable methods = p.getMethods();
		KWTMethod showMethod = (KWTMethod)methods.get("show");
		showMethod.performMethod("startcount");
		p.show(m);
		return p.getActionName();
	}
	
	/**
	 * Posting a timer event runs the blocking popup from the event queue. The server receives
	 * event 109 with 0 when yes was chosen and -1 otherwise, including when the 9-second countdown
	 * ends.
	 */
	void showGuardianContinue(final StagePanelEvent e)
	{
		TimerEvent te = new TimerEvent(0,null)
		{
			public void timerInvoked(TimerEvent te)
			{
				String s = GameSetting.getSetting().getLocalText("$menu.guardian.continue",e.argi);
				String c = confiemPopupCountdown(s,9,getKWTManager());
				con.sendToServer
					(BasicAmpedEvent.create(con.getPlayer().getID(), 109, "yes".equals(c)?0:-1));
			}
		};
		KWTManager.getEventQueue().postEvent(te);
	}

	private FloorResultPopup frpg;
	private FloorResultPopup frpr;
	private DungeonShop dungeonshop;
	/**
	 * Shown once per goal visit in normal dungeon mode with the own player's collected items. It
	 * sits 5 in from the bottom-right corner and moves up above the return popup when both would
	 * go past the panel's height.
	 */
	private void goalPopup(int time)
	{
		PlayerModel pm = con.getPlayer();
		
		if(dungeonmode && pm!=null && frpg==null)
		{
			UserItems.Item[] getItems = (UserItems.Item[])pm.rec.getItem.toArray(new UserItems.Item[pm.rec.getItem.size()]);
			frpg = new FloorResultPopup(0,getItems,this,con,dunfloor.getFloor(),time);
			float x = -frpg.bnd.x-frpg.bnd.w-5;
			float y = -frpg.bnd.y-frpg.bnd.h-5;
			if(frpr!=null && frpr.p.y+frpr.bnd.y+frpr.bnd.h+frpg.bnd.h+10>bnd.h)
			{
				y -= frpr.bnd.h+5;
			}
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).add(x,y);
			frpg.setMotion(v,v);
			frpg.show(getKWTManager());
		}
	}
	
	private void goalPopupAddItem(UserItems.Item item)
	{
		if(frpg!=null)
		{
			frpg.addItem(item);
		}
	}
	
	private void hideGoalPopup()
	{
		if(frpg!=null)
		{
			frpg.setEnabled(false);
			frpg.end();
		}

		frpg = null;
	}
	
	/**
	 * Follows the same placement rule as goalPopup, moving up above the goal popup when needed. It
	 * appears only in normal dungeon mode and only once until it is hidden.
	 */
	private void returnPopup()
	{		
		if(dungeonmode && frpr==null)
		{
			frpr = new FloorResultPopup(1,null,this,con,dunfloor.getFloor(),0);
			float x = -frpr.bnd.x-frpr.bnd.w-5;
			float y = -frpr.bnd.y-frpr.bnd.h-5;
			if(frpg!=null && frpg.p.y+frpg.bnd.y+frpg.bnd.h+frpr.bnd.h+10>bnd.h)
			{
				y -= frpg.bnd.h+5;
			}
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).add(x,y);
			frpr.setMotion(v,v);
			frpr.show(getKWTManager());
		}
	}
	
	private void hideReturnPopup()
	{
		if(frpr!=null)
		{
			frpr.setEnabled(false);
			frpr.end();
		}

		frpr = null;
	}
	
	void transfereePopup(StagePanelEvent e)
	{
		// A source of -1 closes both popups and sends event 108 for the own player. Otherwise argi
		// -2 and 2 leave and enter the return point, and -1 and 1 leave and enter the goal. The
		// return cases end early.
		if(e.srcid == -1)
		{
			hideGoalPopup();
			hideReturnPopup();
			con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 108,0));
		}
		else
		{
			switch (e.argi)
			{
			case -2:
				teaminfo.exitReturn(e.srcid);				
				
				if(con.getPlayer().getEntryID() == e.srcid)
					hideReturnPopup();
				return;
			case -1:
				teaminfo.exitGoal(e.srcid);
				break;
			case 1:
				teaminfo.enterGoal(e.srcid);
				break;
			case 2:
				teaminfo.enterReturn(e.srcid);
				
				if(con.getPlayer().getEntryID() == e.srcid)
					returnPopup();
				else
					playSound(1037);
				return;
			}
			// While anyone stands on the goal, the goal popup shows with a value of 5 for a solo
			// team and 10 otherwise. It closes when nobody is left on the goal.
			int num = teaminfo.getOnGoalNum();

			if(num==0)
			{
				hideGoalPopup();
			}
			else
			{
				goalPopup(teaminfo.getPlayersNum()==1?5:10);
			}


		}
	}
	
	protected boolean processKeyEvent(KeyEvent e)
	{
		// Only key events with id 401 are handled here. Key 27 asks to force exit, and if
		// confirmed it ends the arcade task with a game over or posts an exit action, and the key
		// counts as handled either way. Keys 49 to 52 pick camera slots 0 to 3.
		if(e.getID()==401)
		{
			int key = e.getKeyCode();
			
			switch(key)
			{
			case 27:
				if(showForceExit())
				{

					if(con instanceof ArcadeScene)
					{
						StageServerTask task = ((ArcadeScene)con).getStageServer().getTask();
						if(task instanceof ArcadeScene.ArcadeTaskChain.ArcadeStageTask)
						{
							((ArcadeScene.ArcadeTaskChain.ArcadeStageTask)task).gameover();
						}						
					}
					else
					{
						ActionEvent ae = new ActionEvent(33024,-1,"exit");
						ae.setSource(con.getContainer());
						con.getContainer().postEvent(ae);
					}
				}
				return true;
			case 49:
					switchCamera(0);
				break;
			case 50:
					switchCamera(1);
				break;
			case 51:
					switchCamera(2);
				break;
			case 52:
					switchCamera(3);
				break;
			default:
			}		
		}
		manualZoom(e);
		return super.processKeyEvent(e);
	}
	
	protected boolean processActionEvent(ActionEvent e)
	{
		modelClick(e);
		return super.processActionEvent(e);
	}

	public void charaClick(PlayerViewModel p, Vector2D v, boolean byKey)
	{
		PlayerViewModel pm = con.getPlayer();
		// Starts an NPC talk only while enter-select is enabled, for an NPC model in group -1 with
		// talk data, and only when the own player is not running a keyframe.
		if(enableEnterSelect && p!=null && p.getNPCID()>=0 && p.getGroup()==-1 && pm.getRunningKFrame()==null)
		{
			
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(p.getNPCID());
			if(ni!=null && ni.hasTalk())
			{
				enableControll(false);
				talkpanel = new TalkPanel(con);
				talkpanel.setFinishHandler(new TalkFinishHandler());
				synchronized(KWTManager.PAINT_LOCK){
					add(talkpanel);
					talkpanel.startTalk(p);
				}
			}
		}
	}
	
	/**
	 * Manual zoom works only when the setting is on, the camera is a battle camera and the own
	 * player is inactive. Key 33 zooms with 0.8 and key 34 with 1.8 while pressed, and releasing
	 * either one stops the zoom.
	 */
	void manualZoom(KeyEvent e)
	{
		GameSetting set = GameSetting.getSetting();
		PlayerViewModel p = con.getPlayer();
		Camerawork c = con.getCamerawork();
		if(!set.manualzoom) return;
		if(!(c instanceof Camerawork.Battle))
			return;
		
		if(!p.isDead() && !(con instanceof StageConnector.Playback) && !p.isVanished() && p.getGroup()!=11) 
			return;
		
		Camerawork.Battle bc = (Camerawork.Battle)c;
		
		int key = e.getKeyCode();
		
		if(e.getID()==401)
		{
			if(key==33)
			{
				bc.manualZoom(0.8f);
			}
			else if(key==34)
			{
				bc.manualZoom(1.8f);
			}
		}
		else if(e.getID()==402 && (key==33 || key==34))
		{
			bc.stopManualZoom();
		}
	}

	/**
	 * The first argument holds an int array of npc id, panel selector, face and an optional sound,
	 * followed by the text. Selector 4 picks the speak1 panel. The bubble sits 240 in from the
	 * right edge at the top, and the sound defaults to 1034.
	 */
	void processSpeak(BasicAmpedEvent e)
	{
		Object[] a = (Object[])e.args[0];
		int[] i = (int[])a[0];
		String txt = (String)a[1];
				
		ContainerData cd = srt.getLibrary().getPanel(i[1]==4?"e:speak1":"e:speak2");
		Container c = cd.createContainer(srt.getLibrary());
		
		c.p.setPosition(LookAndFeel.getLAF().getSizeDimension().x-240,0);
		c.updateMatrix();
		
		Serif s = new Serif();
		s.setContainer(c);
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(i[0]);
		s.setSerif(ni,i[2],txt);
		
		add(c);
		c.performMethod("show");
		playSound(i.length>3?i[3]:1034);
	}
	
	public UserInfo getUserInfoByEntryID(int eid)
	{
		for(ArcadePlayerTab tab: playerTabs)
		{
			if(tab.player.getEntryID()==eid)
				return tab.player.getUserInfo();
		}
		return null;
	}
	
	protected void setVoiceChatState(PlayerViewModel pvm,int state)
	{
		super.setVoiceChatState(pvm,state);
		if(pvm!=null)
		{
			PlayerTab tab = getPlayerTabEID(pvm.getEntryID());
			if(tab!=null)
				tab.setVoiceChatState(state);
		}
	}
	
	public ArcadePlayerTab getPlayerTab(int srcid)
	{
		for(ArcadePlayerTab tab: npcTabs)
		{
			if(tab.getID()==srcid)
				return tab;
		}
		
		for(ArcadePlayerTab tab: playerTabs)
		{
			if(tab.getID()==srcid)
				return tab;
		}
		return null;
	}

	
	/**
	 * Matches only a tab whose position is exactly equal to the given place, which holds after
	 * setPlayerTabPosition or setTeamMemberTabPosition.
	 */
	public ArcadePlayerTab getPlayerTab(Place pos)
	{

		for(ArcadePlayerTab tab: playerTabs)
		{
			if(tab.p.x==pos.x && tab.p.y==pos.y)
				return tab;
		}
		
		return null;
	}
	
	public ArcadePlayerTab getPlayerTabEID(int eid)
	{
		for(ArcadePlayerTab tab: playerTabs)
		{
			if(tab.getEntryID()==eid)
				return tab;
		}
		return null;
	}
	
	public SmallTab getSmallTab(int srcid)
	{
			for(SmallTab tab: smallNpcTabs)
			{
				if(tab.getID()==srcid)
					return tab;
			}
			return null;
	}
	
	/**
	 * In the dungeon modes, NPCs have only compact tabs, so the face preview falls back to the
	 * compact tab's preview.
	 */
	public KGLModel getPlayerFacePreview(int srcid)
	{
		PlayerTab tab = getPlayerTab(srcid);
		if(tab==null && (dungeonmode||tadungeonmode))
		{
			SmallTab stab = getSmallTab(srcid);
			return (stab!=null)?stab.getFacePreview():null;
		}
		return (tab!=null)?tab.getFacePreview():null;
	}
	
	private ContainerData getTabContainerData(int type)
	{
		switch(type)
		{
		case TABTYPE_NPCSMALL:
			return stabsrt;
		case TABTYPE_NPCMIDDLE:
			return mtabsrt;
		case TABTYPE_NPCLARGE:
			return ltabsrt;
		case TABTYPE_MYPLAYER:
			return mytabsrt;
		case TABTYPE_TEAMMEMBER:
			return membertabsrt;
		}
		return null;
	}
	
	/**
	 * Returns null for a type with no layout. The library comes from the struct when there is one,
	 * otherwise from the panel's own struct. Slot numbers start visible in playback and viewer
	 * mode, and core-score player and member tabs get the attack level table.
	 */
	public ArcadePlayerTab createPlayerTab(PlayerViewModel m, int type)
	{
		ContainerData tabsrt = getTabContainerData(type);
		if(tabsrt==null) return null;
		Library lib = (tabsrt instanceof KWTStruct)?((KWTStruct)tabsrt).getLibrary():srt.getLibrary();
		
		ArcadePlayerTab pt = new ArcadePlayerTab();
		if(accscoremode && (type==TABTYPE_MYPLAYER || type==TABTYPE_TEAMMEMBER))
		{
			DungeonData dd = GameSetting.getSetting().getGuardian().getDungeonData(con.getStage().currentepisode&0x3fffffff);
			if(dd!=null)
				pt.setLevelInfo(dd.attackPowerLvInfo);
		}
		pt.setContainerData(tabsrt,lib);
		pt.setMouseAccessible(false);
		pt.setRect(0,0,tabsrt.bnd.w,tabsrt.bnd.h);
		pt.type = type;
		pt.setVisibleNo(isPlayback || isViewer);
		pt.setPlayerViewModel(stage.getStageMode(),m);
		pt.updateMatrix();
		return pt;
	}
	private void setPlayerTabPosition(PlayerTab t)
	{
		Place[] b = (dungeonmode||tadungeonmode)?teambound:playerbound;
		t.setPosition(b[POSITION_PLAYER].x,b[POSITION_PLAYER].y);
		t.setTextNo(1);
	}
	private void setTeamMemberTabPosition(PlayerTab t)
	{
		Place[] b = (dungeonmode||tadungeonmode)?teambound:playerbound;
		// Members fill slots 1 to 3 with labels 2 to 4, so the first member gets slot 1 and label
		// 2. A fourth member is counted but keeps its default position.
		if(nummember<3)
		{
			t.setPosition(b[POSITION_MEMBER1+nummember].x,b[POSITION_MEMBER1+nummember].y);
			t.setTextNo(1+POSITION_MEMBER1 + nummember -1+1);
		}
		nummember++;
	}
	/**
	 * This is a start point for the move-in animation. Large tabs start at the bottom-right
	 * corner, 30 up. Others start at a random x between the high slot and the right edge, just
	 * below the panel.
	 */
	private void setNPCTabPosition(PlayerTab t)
	{
		if(t.type==TABTYPE_NPCLARGE)
		{
			t.setPosition(bnd.w,bnd.h-30);
		}
		else
		{
			t.setPosition(bnd.w-(bnd.w-npcbound[POSITION_HIGH].x)*KMath.rndf(),bnd.h+0);
		}
	}

	/**
	 * The gauge frame is ten times the emptied fraction. For example, a remaining fraction of 0.3
	 * gives frame 7. Once empty, moveGauge goes to frame 12, plays the damage method and shows the
	 * remaining count.
	 */
	class EnemyGauge
	{
		Container cnt;
		TextFigure val;
		public EnemyGauge(Container base)
		{
			setContainer((Container)findNamedComponent("enemygauge",base));
		}	
		void setContainer(Container c)
		{
			cnt = c;
			val = (TextFigure)findNamedFigure("val",c);
		}
		void setGauge(int v, float g)
		{
			cnt.moveFrameTo((1f-g)*10,2);
			val.setText(Integer.toString(v));
		}
		void moveGauge(int v, float g)
		{
			if(g>0) {
				cnt.moveFrameTo((1f-g)*10,2);
			} else {
				cnt.moveFrameTo(12,2);
			}
			cnt.performMethod("damage");
			val.setText(Integer.toString(v));
		}
	}
	
	/**
	 * The value only starts moving from its first frame. A fraction of 0 triggers the max method
	 * once and then blocks further zero updates. The first move after the start frame jumps, and
	 * later ones animate, with the frame set to ten times the fraction.
	 */
	class SpellPowerGauge
	{
		Container cnt;
		TextFigure val;
		protected boolean isMaxGauge;
		final int FIRST_FRAME = 17;
		
		
		public SpellPowerGauge() {
			
		}
		public SpellPowerGauge(Container base)
		{
			setContainer((Container)findNamedComponent("spellpowergauge",base));
			cnt.setVisible(false); 
		}	
		void setContainer(Container c)
		{
			cnt = c;
			val = (TextFigure)findNamedFigure("val",c);
			cnt.skipFrameTo(FIRST_FRAME);
		}
		int setGauge(int value) {
			return 0;
		}
		void moveGauge(int v, float g)
		{
			if(g==0.0f&&isMaxGauge) return;
			val.setText(Integer.toString(v));
			
			if(g==0.0f) {
				isMaxGauge = true;
				cnt.performMethod("max");
				return;
			}

			if(cnt.getFrame()==FIRST_FRAME) {
				if(g>0) {
				cnt.skipFrameTo((g)*10);
				}
				else cnt.skipFrameTo(11);
				return;
			}
			
			if(g>0) {
				System.out.println("g:"+(g)*10);
				cnt.moveFrameTo((g)*10,2);
			}
			else cnt.moveFrameTo(11,2);
		}
	}
	
	/**
	 * The no-argument super constructor skips the spell gauge container lookup, and setContainer
	 * then moves to frame 0 after the parent's frame. setGauge stores new energy, clears the empty
	 * state when energy is positive, and returns old minus new.
	 */
	public class EnergyGauge extends SpellPowerGauge {
		final int FIRST_FRAME = 0;
		public static final int ENERGY_MAX = 50000;
		public static final int ENERGY_DISP_MAX = 100000;
		int energy = ENERGY_MAX;
		int old_energy;
		
		public EnergyGauge(Container base) {
			super();
			setContainer((Container)findNamedComponent("mf_energy",base));
			cnt.setVisible(true);
		}
		
		void setContainer(Container c) {
			super.setContainer(c);
			cnt.skipFrameTo(FIRST_FRAME);
		}
		public int setGauge(int _energy) {
			int ofs = energy - _energy;
			energy = _energy;
			if(isMaxGauge && energy>0) {
				isMaxGauge = false;
			}
			return ofs;
		}

		public void moveGauge(int frameCount, float g) {
			if(isMaxGauge) return;
			
			// energy drains by one per frame for each NPC that is acting
			if(frameCount>0) {
				// The count covers group 5 models up to the first null entry whose checkConduct is
				// true. Energy falls by frameCount times that count and is floored at 0.
				AmpedModel[] ams = stage.getGroupPlayers(5);
				int npc_count = 0;
				for(int i = 0;i<ams.length && ams[i] != null;i++) {
					PlayerModel pm = (PlayerModel)ams[i]; 
					if(pm.checkConduct()) npc_count++;
				}
				if(old_energy/1000%10!=energy/1000%10)
					System.out.println("energy:"+energy+", npc_count:"+npc_count);
				old_energy = energy;
				if(npc_count> 0)
					energy = Math.max(0, energy - frameCount * npc_count);
			}
			
				// The fraction is energy over 50000, the frame is ten times the spent fraction,
				// and the display doubles the energy. For example, 25000 gives frame 5 and a
				// display of 50000. At 0 the gauge goes to frame 11 and stops draining until
				// setGauge restores energy.
				g = (float)energy / ENERGY_MAX;
				if(g>0) {
					float f = 10*(1.0f-g);
					cnt.skipFrameTo(f);
				}
				else {
					cnt.moveFrameTo(11,2);
					isMaxGauge = true;
				}
			val.setText(Integer.toString((int)(ENERGY_DISP_MAX*g)));
		}
	}

	
	class TimeGauge
	{
		Container cnt;
		Container light;
		TextFigure val;
		public TimeGauge(Container base)
		{
			setContainer((Container)findNamedComponent("timegauge",base));
		}	
		void setContainer(Container c)
		{
			cnt = c;
			val = (TextFigure)findNamedFigure("val",c);
			light = (Container)findNamedComponent("light",c);
			light.setVisible(true);
		}
		void setGauge(int v, float g)
		{
			cnt.skipFrameTo((1f-g)*10);
			val.setText(Integer.toString(v));
		}
		void moveGauge(int v, float g)
		{
			cnt.performMethod("damage");
			val.setText(Integer.toString(v));
			// The warning light plays frames 21 to 30 below 0.1, 11 to 20 below 0.2 and 1 to 10
			// below 0.4, and otherwise rests on frame 0. Each band restarts only when the current
			// frame lies outside it, and defense mode skips the light. An empty gauge stops the
			// light and goes to frame 12.
			if(g>0) {
				cnt.moveFrameTo((1f-g)*10,2);
				if(defensemode) return;
				if(g<0.1f) {
					if(light.getFrame()<=20)
						light.play(21,30,40,0);
				} else if(g<0.2f) {
					if(light.getFrame()<=10 || light.getFrame()>20)
						light.play(11,20,20,0);
				} else if(g<0.4f) {
					if(light.getFrame()==0 || light.getFrame()>10) 
						light.play(1,10,5,0);
				} else {
					if(light.getFrame()!=0) light.moveFrameTo(0);
				}
			} else {
				light.play(0,0,0,0);
				cnt.moveFrameTo(12,2);
			}
		}
	}
	
	class KillCount
	{
		Container cnt;
		ImageFigure num0;
		ImageFigure num1;
		ImageFigure num2;
		ImageFigure num3;
		ImageFigure num4;
		
		int count;
		
		public KillCount(Container base)
		{
			setContainer((Container)findNamedComponent("killcount",base));
		}	
		void setContainer(Container c)
		{
			cnt = c;
			num0 = (ImageFigure)findNamedFigure("num_0",c);
			num1 = (ImageFigure)findNamedFigure("num_1",c);
			num2 = (ImageFigure)findNamedFigure("num_2",c);
			num3 = (ImageFigure)findNamedFigure("num_3",c);
			num4 = (ImageFigure)findNamedFigure("num_4",c);
			count = 0;
			setCount(0);
		}
		
		void addCount()
		{
			setCount(++count);
		}
		
		/**
		 * Each digit shows once it or any higher digit is nonzero, tracked as bits in b, and the
		 * units digit always shows. For example, 305 hides the top two digits and shows 3, 0 and
		 * 5.
		 */
		void setCount(int num)
		{
			int i = (num / 10000) % 10;
			byte b = (byte)(i!=0?16:0);
			num4.setVisible(b!=0);
			num4.setImageName("res:/kwtamped2/common/images/dfn_"+i+".agi");
			num4.setBlend(1);
			i = (num / 1000) % 10;
			b |= (i!=0?8:0);
			num3.setVisible(b!=0);
			num3.setImageName("res:/kwtamped2/common/images/dfn_"+i+".agi");
			num3.setBlend(1);
			i = (num / 100) % 10;
			b |= (i!=0?4:0);
			num2.setVisible(b!=0);
			num2.setImageName("res:/kwtamped2/common/images/dfn_"+i+".agi");
			num2.setBlend(1);
			i = (num / 10) % 10;
			b |= (i!=0?2:0);
			num1.setVisible(b!=0);
			num1.setImageName("res:/kwtamped2/common/images/dfn_"+i+".agi");
			num1.setBlend(1);
			
			i = num % 10;
			b |= (i!=0?1:0);
			num0.setImageName("res:/kwtamped2/common/images/dfn_"+i+".agi");
			num0.setBlend(1);
		}
	}
	
	class DungeonEquip implements ActionListener
	{
		Container cnt;
		Container btn;
		public DungeonEquip(Container base)
		{
			setContainer((Container)findNamedComponent("c_equip",base));
			setVisible(dungeonmode);
		}
		void setContainer(Container c)
		{
			cnt = c;
			cnt.addActionListener(this);
			btn = (Container)findNamedComponent("equip",c);
		}
		void setVisible(boolean b)
		{
			if(cnt!=null)
				cnt.setVisible(b);
		}
		/**
		 * The equip button moves in and the container runs a countdown of 30. Its timeup action
		 * moves the button out without closing an open dialog, and moveOut acts only when
		 * showstate is 1.
		 */
		void moveIn()
		{
			btn.performMethod("movein");
			cnt.skipFrameTo(1);
			cnt.setScriptArgument(0,30);
			cnt.performMethod("startcount");
			cnt.setEnabled(true);
		}
		void moveOut()
		{
			moveOut(true);
		}
		void moveOut(boolean closeequip)
		{
			if(closeequip) closeEquip();
			if(showstate==1)
			{
				cnt.cancelMethod();
				btn.performMethod("moveout");
				showstate = 2;
				cnt.setEnabled(false);
			}
		}
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			if(src==cnt && "timeup".equals(e.getActionCommand()))
			{
				moveOut(false);
			}
			else if(src == btn)
			{
				playSound(1004);
				btn.performMethodAndWait("blink");
				con.getPlayer().ignoreRevive = true;
				showEquip();
			}
		}
		
		final private Object eqlock = new Object();
		EquipDialog eqdlg;
		
		/**
		 * The dialog is modal, with the controller disabled until it returns. closeEquip can clear
		 * eqdlg meanwhile under eqlock, which leaves eq null and skips applying changes. A valid
		 * new user info is sent with event 110 only when its masked difference from the old info
		 * is nonzero.
		 */
		private void showEquip()
		{
			UserData ud = con.getUserData();
			EquipDialog eq = new EquipDialog(con,ud,false,true);
			eq.setOriginal(ud.info,ud.shortcuts);
			UserItems items = eq.getViewUserItems();
			dunitem.applyChangedItems(items);
			
			synchronized(eqlock)
			{
				eqdlg = eq;
			}
			
			con.getController().setEnabled(false);
			eq.show(ArcadeStagePanel.this);
			con.getController().setEnabled(true);

			synchronized(eqlock)
			{
				eq = eqdlg;
				eqdlg = null;
			}
			
			if(eq!=null)
			{
				eq.applyAvatorShortcuts();
				
				UserInfo newUserInfo = eq.getNewUserInfo();
				if(newUserInfo!=null && newUserInfo.checkValidUpdate(ud.info,ud.userid,items))
				{
					int diff = UserInfo.getDiffMask(ud.info,newUserInfo);
					diff &= 0x3700;
					if(diff!=0)
					{
						try
						{
							con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(), 110, newUserInfo));
							con.updateUserData(newUserInfo);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		private void closeEquip()
		{
			synchronized(eqlock)
			{
				if(eqdlg!=null)
				{
					eqdlg.closeDialog(false);
					eqdlg = null;
				}
			}
		}
	}
	
	/**
	 * Team HP and experience are kept at ten times the displayed values. For example, hp 1234
	 * shows as 124 because of the rounding up in setHpGauge. The players table maps entry ids to
	 * per-player level data and is filled on demand.
	 */
	class DungeonTeamInfo
	{
		Container cnt;
		TextFigure level;
		HPGauge1 hpgauge;
		HPGauge2 expgauge;
		TextFigure hpdisp;
		KGLCanvas canvas;

		int lv,hp,maxhpBase,maxhpAdd,expBase;
		boolean dead;
	
		DungeonData.PlayerLvInfo hplvinfo,atklvinfo;

		Inttable players = new Inttable();
		
		public DungeonTeamInfo(Container base)
		{
			setContainer((Container)base.findComponent("teamgauge"));
			setVisible(dungeonmode||tadungeonmode);
		}	
		void setContainer(Container c)
		{
			cnt = c;
			hpdisp = (TextFigure)findNamedFigure("hp",c);
			level = (TextFigure)findNamedFigure("lv",c);
			hpgauge = (HPGauge1)findNamedComponent("teamhp",c);
			expgauge = (HPGauge2)findNamedComponent("exp",c);
			expgauge.setNoDanger(true);
			canvas = (KGLCanvas)findNamedComponent("canvas",c);
			canvas.setVisible(false);
			hpgauge.setParam(401, new int[]{4000});
		}
		void setVisible(boolean b)
		{
			if(cnt!=null)
				cnt.setVisible(b);
			if(getPlayerInfo()!=null)
			{
				getPlayerInfo().setVisible(b);
			}
		}
		void setLevelInfo(DungeonData.PlayerLvInfo hp,DungeonData.PlayerLvInfo atk)
		{
			hplvinfo = hp;
			atklvinfo = atk;
		}		
		
		/**
		 * HP is clamped to 0 to max, and dead follows HP 0. If experience lies below the level's
		 * base, the base becomes 0 so the gauge never goes negative.
		 */
		void setData(int _lv, int _exp, int _hp, int _maxhp)
		{
			lv = _lv;
			maxhpBase = Math.max(0,_maxhp);
			maxhpAdd = 0;
			hp = Math.min(_maxhp,Math.max(_hp,0));
			dead = (hp==0);
			expBase = hplvinfo.getExp(lv);
			if(_exp<expBase)
				expBase = 0;
			
			level.setText(String.valueOf(lv));
			hpgauge.setParam(400, new int[1]);
			setHpGauge();
			setExpGauge(_exp-expBase);
		}
		
		void resetExpAccumu()
		{
			Inttable.Iterator itr = players.iterator();
			while(itr.next())
			{
				((PlayerData)itr.value()).setAccumu(false,0);
			}
		}
		
		void setExpAccumu(Inttable list)
		{
			resetExpAccumu();
			Inttable.Iterator itr = list.iterator();
			while(itr.next())
			{
				int eid = itr.key();
				int limit = ((Integer)itr.value()).intValue();
				PlayerData pd = getPlayerData(eid);
				if(pd!=null)
				{
					pd.setAccumu(true,limit);
				}
			}
		}
		void setPlayersExp(int _eid, int _lv, int _exp)
		{
			PlayerData pd = getPlayerData(_eid);
			if(pd!=null)
			{
				pd.setData(_lv,_exp);
			}
			setHpExp(getExp(),true);
		}
		int getSharedHP()
		{ 
			return hp;
		}
		void setSharedHP(int _hp)
		{
			hp = Math.min(getMaxSharedHP(),Math.max(_hp,0));
			dead = (hp==0);
			setHpGauge();
		}
		void damage(int _dmg)
		{
			if(!dead)
			{
				setSharedHP(hp-_dmg);
			}
		}
		
		int getMaxSharedHP()
		{ 
			return maxhpBase+maxhpAdd;
		}
		void setHpGauge()
		{
			hpgauge.setParam(400, new int[]{hp});
			hpdisp.setText(String.format("%4d/%4d",(hp+9)/10,(getMaxSharedHP()+9)/10));
		}
		void setExpGauge(int _exp)
		{
			expgauge.setParam(401, new int[]{hplvinfo.getExp(lv+1)-expBase});
			expgauge.setParam(399, new int[]{_exp*10});	
		}
		
		void addExp(int _eid,int addexp)
		{
			if(!dead)
			{
				PlayerData pd = getPlayerData(_eid);
				if(pd!=null)
				{
					pd.addExp(addexp);
				}
				setHpExp(getExp(),false);
			}
		}
		
		int getExp()
		{
			Inttable.Iterator itr = players.iterator();
			int _exp = 0;
			while(itr.next())
			{
				_exp += ((PlayerData)itr.value()).getExp();
			}

			return _exp;
		}
		
		int getPlayersNum()
		{
			return players.size();
		}
		
		/**
		 * For each level gained, the increase is scaled by players over 4, and outside the time
		 * attack dungeon 1000 is also healed. For example, 2 players and an increase of 400 add
		 * 200 to max and 1200 to HP before the cap. reset set to true skips the level-up
		 * animation.
		 */
		void setHpExp(int _exp, boolean reset)
		{
			int newlv = hplvinfo.getLevel(_exp);
			
			if(lv<newlv)
			{
				int cure = 1000;
				int pnum = getPlayersNum();
				for(int l=lv+1;l<=newlv;l++)
				{
					int inc = hplvinfo.getIncrease(l);
					inc = inc*pnum/4;
					hp+=inc;
					if(!tadungeonmode)
						hp+=cure;
					maxhpAdd+=inc;
				}
				hp = Math.min(hp,getMaxSharedHP());
				
				lv = newlv;
				expBase = hplvinfo.getExp(newlv);
				
				level.setText(String.valueOf(lv));
				setHpGauge();
				setExpGauge(0);
				if(!reset)
				{
					canvas.setVisible(true);
					canvas.startScript("hplvup");
				}
			}
			expgauge.setParam(400, new int[]{(_exp-expBase)*10});
		}
		
		PlayerDataInfo getPlayerInfo()
		{
			return (PlayerDataInfo)getPlayerData(con.getPlayer().getEntryID());
		}
		PlayerData getPlayerData(int _eid)
		{
			return getPlayerData(_eid,true);
		}
		/**
		 * Entry id 0 never has data. With automake, the own entry gets a PlayerDataInfo that also
		 * drives the attack level panel, and any other entry gets a plain PlayerData.
		 */
		PlayerData getPlayerData(int _eid, boolean automake)
		{
			if(_eid==0) return null;
			
			PlayerData pd = (PlayerData)players.get(_eid);
			
			if(pd==null && automake)
			{
				pd = (con.getPlayer().getEntryID()==_eid)?new PlayerDataInfo(_eid):new PlayerData(_eid);
				players.put(_eid,pd);
			}
			
			return pd;
		}
		void setPlayerTab(int _eid, ArcadePlayerTab tab)
		{
			PlayerData pd = getPlayerData(_eid);
			
			if(pd!=null)
			{
				pd.setPlayerTab(tab);
			}
		}
		
		void enterGoal(int _eid)
		{
			PlayerData d = getPlayerData(_eid,false);
			if(d!=null)
			{
				d.enterGoal();
			}
		}
		
		void exitGoal(int _eid)
		{
			PlayerData d = getPlayerData(_eid,false);
			if(d!=null)
			{
				d.exitGoal();
			}
		}
		
		int getOnGoalNum()
		{
			Inttable.Iterator itr = players.iterator();
			int num = 0;
			while(itr.next())
			{
				if(((PlayerData)itr.value()).ongoal)
					num++;
			}
			
			return num;
		}
		
		void enterReturn(int _master)
		{			

			PlayerData d = getPlayerData(_master,false);
			
			if(d!=null)
			{
				d.enterReturn();
			}
		}
		
		void exitReturn(int _master)
		{
			PlayerData d = getPlayerData(_master,false);
			
			if(d!=null)
			{
				d.exitReturn();
			}
		}
		
		class PlayerData
		{
			int eid;
			ArcadePlayerTab tab;
			int lv,exp,addExp;
			boolean accumu;
			int limit;
			
			boolean ongoal;
			boolean onreturn;
			
			PlayerData()
			{
				
			}
			PlayerData(int _eid)
			{
				eid = _eid;
			}
			
			void setPlayerTab(ArcadePlayerTab _tab)
			{
				tab = _tab;
				ongoal = false;
			}
			
			/**
			 * The goal and return scripts play only on a real change of state, so repeated enter
			 * or exit events do not replay them.
			 */
			void enterGoal()
			{
		
				if(!ongoal && tab!=null)
				{
					tab.canvasScript("ongoal");
				}
				ongoal = true;
			}
			
			void exitGoal()
			{
				if(ongoal && tab!=null)
				{
					tab.canvasScript("exit");
				}
				ongoal = false;
			}
			
			void enterReturn()
			{

				if(!onreturn && tab!=null)
				{
					tab.canvasScript("onreturn");
				}
				onreturn = true;
			}
			
			void exitReturn()
			{
				if(onreturn && tab!=null)
				{
					tab.canvasScript("exit");
				}
				onreturn = false;
			}

			void gutsEfx(int i)
			{
				if(tab==null) return;
				switch(i) {
				case 0:
					tab.frontCanvasScript("gutsDmg");
					break;
				case 1:
					tab.frontCanvasScript("gutsUse");
					break;
				}
			}
			

			void setData(PlayerModel m)
			{
				int _lv = 0;
				int _exp = 0;
				StatusModifier[] mods = m.getStatusModifiers(71);
				if(mods!=null && mods[0] instanceof StatusModifier.AttackPowerExp)
				{
					StatusModifier.AttackPowerExp sue = (StatusModifier.AttackPowerExp)mods[0];
					_lv = sue.lv;
					_exp = sue.exp;
				}
				
				setData(_lv,_exp);
			}
			
			void setData(int _lv,int _exp)
			{
				lv = _lv;
				exp = _exp;
				addExp = 0;
			}
			
			void addExp(int addexp)
			{
				addExp += addexp;
			}
			
			/**
			 * In accumulate mode experience is capped at the limit. For example, exp 50, addExp 35
			 * and limit 520 give min(535, 520) divided by 10, which is 52. Otherwise exp and
			 * addExp are added.
			 */
			int getExp()
			{
				int _exp;
				if(accumu)
				{
					_exp = Math.min(exp*10+addExp, limit)/10;
				}
				else _exp = exp + addExp;
				return _exp;
			}
			
			void setAccumu(boolean _accumu, int _limit)
			{
				accumu = _accumu;
				limit = _limit;
			}
		}
		
		class PlayerDataInfo extends PlayerData
		{
			int dmgup,expBase;
			Container cnt;
			TextFigure level;
			TextFigure damage;
			HPGauge2 nextgauge;
			KGLCanvas canvas;

			PlayerDataInfo(int _eid)
			{
				super(_eid);
				setContainer((Container)findNamedComponent("lvinfo",ArcadeStagePanel.this));
			}
			
			void setContainer(Container c)
			{
				cnt = c;
				level = (TextFigure)findNamedFigure("level",c);
				damage = (TextFigure)findNamedFigure("damage",c);
				nextgauge = (HPGauge2)findNamedComponent("nextgauge",c);
				nextgauge.setNoDanger(true);
				canvas = (KGLCanvas)findNamedComponent("canvas",c);
				canvas.setVisible(false);
			}
			void setVisible(boolean b)
			{
				if(cnt!=null)
					cnt.setVisible(b);
			}
			
			/**
			 * The damage bonus is the sum of the attack increases for levels 2 up to the current
			 * level, shown as 100 plus the sum. For example, increases of 5 at levels 2 and 3 show
			 * 110% at level 3.
			 */
			public void setData(int _lv,int _exp)
			{
				super.setData(_lv,_exp);
				
				dmgup = 0;
				for(int l=2;l<=lv;l++)
				{
					dmgup += atklvinfo.getIncrease(l);
				}
				expBase = atklvinfo.getExp(lv);
				if(exp<expBase)
					expBase = 0;
				
				level.setText(String.valueOf(lv));
				damage.setText(String.valueOf(dmgup+100)+"%");
				nextgauge.setParam(401, new int[]{atklvinfo.getExp(lv+1)-expBase});
				nextgauge.setParam(399, new int[1]);
				nextgauge.setParam(399, new int[]{(exp-expBase)*10});
			}
			
			/**
			 * The level is recomputed from total experience. Each gained level adds its increase
			 * to the bonus, resets the next-level gauge and plays the level-up script on the
			 * panel's canvas.
			 */
			void addExp(int addexp)
			{
				super.addExp(addexp);
				int _exp = getExp();
				int newlv = atklvinfo.getLevel(_exp);
				if(lv<newlv)
				{
					level.setText(String.valueOf(newlv));
					for(int l=lv+1;l<=newlv;l++)
					{
						dmgup += atklvinfo.getIncrease(l);
					}
					damage.setText(String.valueOf(dmgup+100)+"%");
					expBase = atklvinfo.getExp(newlv);
					nextgauge.setParam(401, new int[]{atklvinfo.getExp(newlv+1)-expBase});
					nextgauge.setParam(399, new int[1]);
					lv = newlv;
					canvas.setVisible(true);
					canvas.startScript("strlvup");
				}
				nextgauge.setParam(400, new int[]{(_exp-expBase)*10});
			}
			

		}
		
	}

	public class DungeonFloor
	{
		Info info;
		Title title;
		DungeonData.FloorData[] data;
		int floorid;
		int start;
		
		public DungeonFloor(Container base)
		{
			setContainer();
			setVisible(dungeonmode);
		}
		
		void setContainer()
		{
			info = new Info();
			info.setContainer((Container)findNamedComponent("floorinfo",ArcadeStagePanel.this));
			title = new Title();
			title.setContainer((Container)findNamedComponent("floortitle",ArcadeStagePanel.this));
		}
		void setVisible(boolean b)
		{
			info.setVisible(b);
			title.setVisible(b);
		}
		
		void setFloorData(int _start, DungeonData.FloorData[] _data)
		{
			start = _start;
			data = _data;
		}
		
		DungeonData.FloorData getFloorData()
		{
			return data!=null?data[floorid]:null;
		}
		
		void setFloor(int n)
		{
			floorid = n;
			
			info.setFloor();
			title.setFloor();
		}

		public int getFloor()
		{
			return floorid;
		}
		
		/**
		 * Counts floors played from the start floor. For example, a start of 2 and a current floor
		 * of 4 give 3, so the title is skipped on the first floor.
		 */
		public int getPlayFloorCount()
		{
			return floorid-start+1;
		}
		
		void showTitle() { title.show(); }
		void hideTitle() { title.hide(); }
		
		class Info
		{
			Container cnt;
			TextFigure floor;

			void setContainer(Container c)
			{
				cnt = c;
				floor = (TextFigure)findNamedFigure("floor",c);
			}
			
			void setVisible(boolean b)
			{
				if(cnt!=null)
					cnt.setVisible(b);
			}
			
			void setFloor()
			{
				floor.setText(String.format(GameSetting.getSetting().getLocalText("$menu.guardian.dungeon.floor"),floorid+1));
			}
		}
		
		class Title implements ActionListener
		{			
			Container cnt;
			TextFigure floor;
			TextFigure title;
			private boolean showing;
			void setContainer(Container c)
			{
				cnt = c;
				floor = (TextFigure)findNamedFigure("floor",c);
				title = (TextFigure)findNamedFigure("title",c);
				c.addActionListener(this);
			}
			
			void setVisible(boolean b)
			{
				if(cnt!=null)
					cnt.setVisible(b);
			}
			
			void setFloor()
			{
				floor.setText(String.format(GameSetting.getSetting().getLocalText("$menu.guardian.dungeon.floor"),floorid+1));
				DungeonData.FloorData d = getFloorData();
				title.setText((d!=null)?d.stagetitle:"");
			}
			
			/**
			 * showing prevents overlapping show and hide methods. A hide action sent by the
			 * container runs hide, which cancels any running method first.
			 */
			void show()
			{
				if(!showing && cnt!=null)
				{
					showing = true;
					toTop(cnt.getEntry());
					setVisible(true);
					cnt.performMethod("show");
				}
			}
			
			void hide()
			{
				if(showing && cnt!=null)
				{
					if (cnt.isMethodRunning())
					{
						cnt.cancelMethod();
					}
					showing = false;
					cnt.performMethod("hide");
				}
			}
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource()==cnt && e.getActionCommand().equals("hide"))
				{
					hide();
				}
			}
		}
	}
	
	class DungeonGameOver implements ActionListener
	{
		Container cnt;
		TalkPanel talk;
		KClass kc;
		String method;
		
		public DungeonGameOver(Container base)
		{
			setContainer((Container)findNamedComponent("gameover",base));
			setVisible(dungeonmode||tadungeonmode);
		}
		void setContainer(Container c)
		{
			cnt = c;
			cnt.addActionListener(this);
		}
		void setVisible(boolean b)
		{
			if(cnt!=null)
				cnt.setVisible(b);
		}
		/**
		 * A thread waits in 500 steps, up to 5000, for setTalk to supply a talk, and then plays
		 * clear or fail. The animation's action named after the talk method then starts that talk
		 * once.
		 */
		void show(boolean clear)
		{
			if(cnt!=null)
				new TalkWaitThread(clear).start();
		}
		void setTalk(TalkPanel _talk,KClass _kc,String _method)
		{
			talk = _talk;
			kc = _kc;
			method = _method;
		}
		void reset()
		{
			setTalk(null,null,null);
		}
		boolean talkEnable()
		{
			if(talk!=null && kc!=null && method!=null)
				return true;
			return false;
		}
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == cnt)
			{
				String cmd = e.getActionCommand();
				if(talkEnable() && method.equals(cmd))
				{
					talk.setFinishHandler(new TalkFinishHandler().setTalkMethod(method));	
					synchronized(KWTManager.PAINT_LOCK){
						add(talk);
						talk.startTalk(kc,-1);					
					}
					reset();
				}
			}
		}
		private class TalkWaitThread extends Thread
		{
			boolean clear;
			TalkWaitThread(boolean clr)
			{
				clear = clr;
			}
			public void run()
			{
				try
				{
					for(int w=0;!talkEnable() && w<5000;w+=500)
						Thread.sleep(500);
					toTop(cnt.getEntry());
					cnt.performMethod(clear?"clear":"fail");
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * Only one shop can be open at a time. Every shop update synchronizes on the shop object, and
	 * open asks the server with event 111 for the host's stall information.
	 */
	public void openDungeonShop(TalkPanel tp,PlayerViewModel pm, UserInfo ui)
	{
		if(dungeonshop==null)
		{
			DungeonShop t = new DungeonShop(pm,ui);
			synchronized(t)
			{
				t.open(tp);
				dungeonshop = t;
			}
		}
	}
	
	void processDungeonShop(StagePanelEvent e)
	{
		if(dungeonshop!=null)
			{
			DungeonShop ds = dungeonshop;
			synchronized(ds)
			{
				int cmd = RaldelinUtil.argi(e.args[0],0);
				
				switch(cmd)
				{
				case 0:
					ds.updateRotenCustomers((int[])RaldelinUtil.argv(e.args[0],1));
					break;
				case 1:
					ds.updateRotenSoldOut(RaldelinUtil.argi(e.args[0],1),RaldelinUtil.argi(e.args[0],2));
					break;
				case 2:
					ds.setRotenInfo((RotenInfo)RaldelinUtil.argv(e.args[0],1));
					break;
				case 3:
					ds.forceCloseRoten();
					break;
				}
			}
		}
	}
	
	void processDungeonChat(ChatMessage msg)
	{
		if(dungeonshop!=null) 
		{
			DungeonShop ds = dungeonshop;
			synchronized(ds)
			{
				ds.addMessage(msg);
			}
		}
	}
	
	public void closeRotenBuy()
	{
		if(dungeonshop!=null)
		{
			DungeonShop ds = dungeonshop;
			synchronized(ds)
			{
				ds.closeRoten();	
			}
		}
	}
	
	private void forceCloseRoten()
	{
		if(dungeonshop!=null)
		{
			DungeonShop ds = dungeonshop;
			synchronized(ds)
			{
				ds.forceCloseRoten();
			}
		}
	}
	
	class DungeonShop
	{
		final PlayerViewModel host;
		final UserInfo hostui;
		RotenInfo rinfo;
		RotenBuyPanel rbp;
		int buynum = 0;
		TalkPanel talk;
		
		DungeonShop(PlayerViewModel pm, UserInfo ui)
		{
			host = pm;
			hostui = ui;
		}
		void open(TalkPanel tp)
		{
			talk = tp;
			tp.setFinishHandler(new OpenShopHandler());
			con.sendToServer(MatchingEvent.create_4(con.getPlayerID(),111,new Object[]{0,host.getID()}));
		}
		/**
		 * Only the first stall information is kept. Later updates are ignored while this shop
		 * exists.
		 */
		void setRotenInfo(RotenInfo ri)
		{
			if(rinfo==null)
			{
				rinfo = ri;
				
			}
		}
		void showBuyPanel()
		{
			if(rinfo!=null)
			{
				setPlayerMark(2);
				RotenBuyPanel p = new RotenBuyPanel.Dungeon();
				
				UserItems items = con.getUserData().items.clone();
				dunitem.applyChangedItems(items);
				
				p.setData(con,items,hostui, rinfo);
				rbp = p;
				p.show( ArcadeStagePanel.this, getEntry());
			}
		}
		void updateRotenCustomers(int[] cus)
		{
			if(rbp!=null)
			{
				rbp.updateCustomers(cus);
			}
		}
		/**
		 * A sale to the own entry plays a sound, records the item with the dungeon item manager
		 * and counts it for the closing talk.
		 */
		void updateRotenSoldOut(int eid, int idx)
		{
			if(rbp!=null)
			{				
				if(eid==con.getUserData().info.entryid)
				{
					playSound(1015);
					dunitem.buyItem(rbp.getItem(idx));
					buynum++;
				}
				rbp.updateSoldOut(eid,idx,1);
			}
		}
		void addMessage(ChatMessage msg)
		{
			if(rbp!=null)
			{
				rbp.getRotenChat().addMessage(msg);		
			}
		}
		void forceCloseRoten()
		{
			enableControll(false);
			if(talk!=null)
			{
				TalkPanel t = talk;
				talk = null;
				t.setFinishHandler(null);
				t.stopTalk();
			}
			if(rbp!=null)
			{
				RotenBuyPanel p = rbp;
				rbp = null;
				p.forceClose();
			}
		}
		/**
		 * With the buy panel open, closing plays a talk that depends on whether anything was
		 * bought, and then exits. Without the panel, the shop exits at once.
		 */
		void closeRoten()
		{
			setPlayerMark(0);
			if(rbp!=null)
			{
				rbp = null;
				TalkPanel tp = new TalkPanel(con);
				talk = tp;
				tp.setMethod(buynum>0?"close_buy":"close_notbuy");
				tp.setFinishHandler(new CloseShopHandler());
				synchronized(KWTManager.PAINT_LOCK){
					add(tp);
					tp.startTalk(host);
				}
			}
			else
			{
				exit();
			}
		}
		
		void exit()
		{
			enableControll(true);	

			dungeonshop = null;
		}
		/**
		 * After the opening talk, the handler waits in 500 steps, up to 5000, for stall
		 * information and then shows the buy panel. If the shop closed or the information never
		 * came, it exits.
		 */
		private class OpenShopHandler implements Runnable
		{
			public void run()
			{
				talk = null;
					int w = 0;
					try
					{
						for(;dungeonshop!=null && rinfo==null && w<5000;w+=500)
							Thread.sleep(500);
						if(dungeonshop!=null && rinfo!=null)
						{
							synchronized(dungeonshop)
							{
								showBuyPanel();
							}
							return;
						}
					}
					catch(Exception e){}
					exit();
				}
		}
		private class CloseShopHandler implements Runnable
		{
			public void run()
			{
				talk = null;
				exit();
			}
		}
	}
	
	class AccsCoreMap
	{
		Container cnt;
		Container[] maps;
		int mid;
		int idx;
		public AccsCoreMap(Container base)
		{
			setContainer((Container)findNamedComponent("coremap",base));
			setVisible(accscoremode);
		}
		void setContainer(Container c)
		{
			cnt = c;
			maps = new Container[3];
			for(int l=0;l<maps.length;l++)
			{
				maps[l] = (Container)findNamedComponent("map"+l,c);
			}
		}
		void setVisible(boolean b)
		{
			if(cnt!=null)
				cnt.setVisible(b);
		}
		/**
		 * Episode 211 maps to map 0, and anything from 213 on maps to 2. next starts from an idx
		 * of -1, so its first call shows frame 0.
		 */
		private int ep2mid(int ep)
		{
			return KMath.clamp(ep-211,0,2);
		}
		void setEpisode(int ep)
		{
			mid = ep2mid(ep);
			if(cnt!=null)
			{
				cnt.skipFrameTo(mid);
			}
		}
		void init()
		{
			idx = -1;
		}
		void next()
		{
			maps[mid].skipFrameTo(++idx);
		}
	}
	
	class Serif
	{
		Container cnt;
		KGLCanvas face;
		TextFigure name;
		RichTextFigure serif;
		
		FacePreview preview;
		
		void setContainer(Container c)
		{
			cnt = c;
			face = (KGLCanvas)findNamedComponent("face",cnt);
			name = (TextFigure)findNamedFigure("name",cnt);
			serif = (RichTextFigure)findNamedFigure("serif",cnt);
			
		}
		
		void setSerif(NPCInfo ni,int f,String s)
		{
			preview = new FacePreview(ni);
			preview.getPlayerView().changeFace(f);
			
			name.setText(ni.name);
			serif.setText(s);
			face.setKGL(preview);
		}
	}
	
	class ArcadePlayerTab extends PlayerTab
	{
		private KGLCanvas scpcanvas;
		private KGLCanvas frontcanvas;
		private Container level;
		private HPGauge2 expgauge;
		private HPGauge2 powergauge;
		private TextFigure busternum;
		
		DungeonData.PlayerLvInfo atklvinfo;
		int lv;
		int expbase;
		int exp;
		boolean fevermode;
		
		@Override
		protected void finishContainerData()
		{
			super.finishContainerData();
			
			scpcanvas = (KGLCanvas)findComponent("canvas");
			frontcanvas = (KGLCanvas)findComponent("front");
			level = (Container)findNamedComponent("level",this);
			setVisibleLevel(accscoremode);
			expgauge = (HPGauge2)findNamedComponent("exp",this);
			if(expgauge!=null)
			{
				expgauge.setNoDanger(true);
			}
			setVisibleExp(accscoremode);
			powergauge = (HPGauge2)findNamedComponent("power",this);
			if(powergauge!=null)
			{
				powergauge.setNoDanger(true);
			}
			setVisiblePower(massbustermode);
			
			busternum = (TextFigure)findNamedFigure("buster",this);
			if(busternum!=null)
			{
				busternum.setVisible(massbustermode);
				busternum.setText("0");
			}
			setVisibleCanvas(dungeonmode||tadungeonmode);
			setVisibleFrontCanvas(dungeonmode||tadungeonmode);
			if(type==TABTYPE_TEAMMEMBER)
				setVisibleMPGauge(false);
		}
		public void setPlayerViewModel(int mode,PlayerViewModel p)
		{	
			super.setPlayerViewModel(mode,p);
			
			// In core-score mode, boss tabs for the three listed NPC ids show the item popup's
			// entry 0, and other bosses stop here. Tabs for groups 0 and 4 take their starting
			// experience from the first type 71 modifier, or 0.
			if(accscoremode)
			{
				if(p.boss)
				{
					int [] boss = new int[]{NPCInfo.id("DM0",15),NPCInfo.id("DM0",16),NPCInfo.id("DM0",19)};
					for (int l=0;l<boss.length;l++) {				
						if(boss[l] == p.getNPCID()) {
							getiteminfo.showLithograph(0);
							return;
						}
					}
					return;
				}
				
				if(p.getGroup()==0 || p.getGroup()==4)
				{
					lv = 0;
					StatusModifier[] mods = p.getStatusModifiers(71);
					if(mods!=null && mods[0] instanceof StatusModifier.AttackPowerExp)
					{
						StatusModifier.AttackPowerExp sue = (StatusModifier.AttackPowerExp)mods[0];
						setExp(sue.exp,false);
					} 
					else 
					{
						setExp(0,false);
					}
				}
			}
			
			
		}
		
		public void setVisibleCanvas(boolean b)
		{
			if(scpcanvas!=null)
			{
				scpcanvas.setVisible(b);
			}
		}
		public void canvasScript(String s)
		{
			if(scpcanvas!=null)
			{
				scpcanvas.startScript(s);
			}
		}
		public void setVisibleFrontCanvas(boolean b)
		{
			if(frontcanvas!=null)
			{
				frontcanvas.setVisible(b);
			}
		}
		public void frontCanvasScript(String s)
		{
			if(frontcanvas!=null)
			{
				frontcanvas.startScript(s);
			}
		}
		
		void setLevelInfo(DungeonData.PlayerLvInfo atk)
		{
			atklvinfo = atk;
		}
		
		public void setVisibleLevel(boolean visible)
		{
			if(level!=null)
			{
				level.setVisible(visible);
			}
		}
		
		public void setTextLevel(String lv)
		{
			if(level!=null)
			{
				level.setText("num",lv);
			}
		}
		
		public void setVisibleExp(boolean visible)
		{
			if(expgauge!=null)
			{
				expgauge.setVisible(visible);
			}
		}
		
		/**
		 * Any model's tab updates its level text, but only the own player's tab drives the
		 * experience gauge. Nothing happens without the attack level table, and lvupefx plays the
		 * level-up script.
		 */
		private void setExp(int _exp,boolean lvupefx)
		{
			exp = _exp;
			if(atklvinfo==null) return;
			int newlv = atklvinfo.getLevel(exp);
			boolean pl = expgauge!=null && player.getID()==con.getPlayerID();
			if(lv<newlv)
			{
				setTextLevel(String.valueOf(newlv));
				expbase = atklvinfo.getExp(newlv);
				if(pl)
				{
					expgauge.setParam(401, new int[]{atklvinfo.getExp(newlv+1)-expbase});
					expgauge.setParam(399, new int[1]);
				}
				lv = newlv;
				if(lvupefx)
				{
					setVisibleCanvas(true);
					canvasScript("strlvup");
				}
			}
			if(pl) expgauge.setParam(400, new int[]{(exp-expbase)*10});
								
		}
		
		private void addExp(int _exp)
		{
			setExp(exp+_exp,true);
		}
		
		public void setVisiblePower(boolean visible)
		{
			if(powergauge!=null)
			{
				powergauge.setVisible(visible);
				powergauge.setParam(402,new int[]{6});
				powergauge.setParam(401, new int[]{10});
			}
		}
		
		public void setPower(int pw)
		{
			powergauge.setParam(400, new int[]{pw});	
		}
		
		public void setPowerColor(int col)
		{
			powergauge.setParam(402,new int[]{col});		
		}
		public void setFeverMode(boolean b)
		{
			fevermode = b;
		}
		public boolean getFeverMode()
		{
			return fevermode;
		}
		
		public void limitGauge() {
			powergauge.setParam(399, new int[]{100});
			powergauge.setParam(399, new int[1]);
		}
		public void setBusterNum(int buster) {
			busternum.setText(Integer.toString(buster));
		}

		@Override
		public void processAmpedEvent(AmpedEvent e) {
			
			// In core-score mode, damage to an NPC from a group 0 or 4 attacker gives experience.
			// Killing a boss gives every living non-NPC player tab experience for the boss's full
			// max HP, and otherwise the attacker's tab gets experience for the damage dealt.
			if(accscoremode) {
				switch(e.id) {
				case 42 :
				case 166 :
					if(player.isNPC()) {
					PlayerAttackedEvent pe = (PlayerAttackedEvent)e;
					AmpedModel m = con.getStage().getModel(pe.attacker);
					int dmg = getHP()-pe.HP;
					if(dmg >0 && m instanceof PlayerModel && (((PlayerModel)m).getGroup()==0 || ((PlayerModel)m).getGroup()==4)) {
						if(player.boss && pe.HP<=0) {
							for(ArcadePlayerTab tab:playerTabs) {
								if(tab!=null && tab.player!=null && !tab.player.isNPC() && !tab.player.isDead()) {
									tab.addExp(NPCInfo.getDungeonExp(player,player.getStagePlayData().MAXHP));
								}
							}
						} else {
							ArcadePlayerTab tab = getPlayerTab(((PlayerModel)m).getID());
							if(tab!=null && tab.player!=null && !tab.player.isNPC() && !tab.player.isDead()) 
								tab.addExp(NPCInfo.getDungeonExp(player,dmg));
						}
					}
					}
					break;
				}
			}
			super.processAmpedEvent(e);
		}
	}
	
	class SmallTab extends PlayerSmallTab
	{
		boolean dungeonnpc;
		SmallTab() {
			mp.setVisible(false);
		}
		@Override
		void setPlayer(PlayerViewModel _p) {
			// dungeonnpc is true for dungeon NPCs without a parent. In the time attack dungeon,
			// max HP is set to current HP whenever they differ, so the gauge starts full.
			dungeonnpc = (dungeonmode || tadungeonmode) && _p.getNPCID()>=0 && _p.parentid==-1;
			hp.setIncreaseMotion(dungeonnpc);
			if(tadungeonmode && _p.HP!=_p.getStagePlayData().MAXHP) _p.getStagePlayData().MAXHP = _p.HP;
			super.setPlayer(_p);
		}
		
		protected StageCanvas getStageCanvas()
		{		
			return con.getStageCanvas();
		}
		
		@Override
		public String getName() {
			String n = player.getName();
			if (dungeonnpc)
				if (!tadungeonmode) {
					n = String.format(GameSetting.getSetting().getLocalText("$menu.guardian.dungeon.npcname",n,player.level+1));
				}
			return n;
		}
		int stabtime = -1;
		/**
		 * Uses the same 800-unit delay after control starts as the full NPC tabs, and also hides
		 * tabs of models that are battle-off or muted by the scene.
		 */
		@Override
			protected boolean updateVisible() {
			int time = KWTManager.getClock().getTime();
			if(stage.isControllable(false) && stabtime==-1) {
				stabtime = time; 	
			} else if(!stage.isControllable(false))
				stabtime = -1;			
			
			boolean tabv = true;
			if(stabtime==-1 || time - stabtime < 800) tabv = false;		
			
			if(super.updateVisible()) {
				if(player.isBattleOff() || con.getStage().scene.mute(kgl)) return false;
				if (tabv) {
					return true;
				} else	{
					return false;
				}
			} else return false;
		}
		
		protected void processAmpedEvent(AmpedEvent e)
		{
			// Every event to a compact tab also reaches the speech scheduler. Damage to a dungeon
			// NPC from a group 0 or 4 attacker adds team experience to the attacker's entry.
			dunspeak.setSpeakEvent(e);
			switch(e.id)
			{
			case 42 :
			case 166 :
				PlayerAttackedEvent pe = (PlayerAttackedEvent)e;
				if(dungeonnpc)
				{
					AmpedModel m = con.getStage().getModel(pe.attacker);
					int dmg = hp.getHP()-pe.HP;
					if(dmg >0 && m instanceof PlayerModel && (((PlayerModel)m).getGroup()==0 || ((PlayerModel)m).getGroup()==4))
					{
						teaminfo.addExp(((PlayerModel)m).getEntryID(),NPCInfo.getDungeonExp(player,dmg));
					}
				}
				changeGauge(hp,pe.HP);
				break;
			default:
				super.processAmpedEvent(e);
			}
		}
		public void disappear()
		{
				smallNpcTabs.remove(this);
			super.disappear();
		}
	}
	
	public class AdditionalData{
    	public static final int DAMAGE_PLAYER = 0;
    	public static final int USESKILL_PLAYER = 1;
    	
		void processData(Object o)
		{
			int[] i = null;
			if(o instanceof DungeonRule.AdditionalSendData)
			{
				DungeonRule.AdditionalSendData data = (DungeonRule.AdditionalSendData)o;
				i = new int[] {data.damage,data.useskill};
			} 
			else if(o instanceof DungeonTimeAttackRule.AdditionalSendData)
			{
				DungeonTimeAttackRule.AdditionalSendData data = (DungeonTimeAttackRule.AdditionalSendData)o;
				i = new int[] {data.damage,data.useskill};
			}
			if(i!=null)
			gutsEffect(i[DAMAGE_PLAYER],i[USESKILL_PLAYER]);
		}
		
		/**
		 * When the damaged player exists and the skill user does not, the damaged player gets the
		 * use effect. Otherwise each player found gets its own effect, 0 for damage and 1 for use,
		 * on the model and in the team data.
		 */
		void gutsEffect(int dmg,int use)
		{
			PlayerModel dpl = (PlayerModel)con.getStage().getPlayerForEntryID(dmg);
			PlayerModel upl = (PlayerModel)con.getStage().getPlayerForEntryID(use);
			if(dpl!=null && upl==null && dpl instanceof PlayerViewModel)
			{
				PlayerViewModel useplayer = (PlayerViewModel)dpl;
				useplayer.gutsEfx(1);
				teaminfo.getPlayerData(dmg).gutsEfx(1);
			}
			else
			{
				if(dpl!=null && dpl instanceof PlayerViewModel)
				{
					PlayerViewModel dmgplayer = (PlayerViewModel)dpl;
					dmgplayer.gutsEfx(0);
					teaminfo.getPlayerData(dmg).gutsEfx(0);
				}
				if(upl!=null && upl instanceof PlayerViewModel)
				{
					PlayerViewModel useplayer = (PlayerViewModel)upl;
					useplayer.gutsEfx(1);
					teaminfo.getPlayerData(use).gutsEfx(1);
				}
			}
		}
	}
}
