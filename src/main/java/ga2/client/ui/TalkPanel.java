/*
 * Runs a scripted NPC or event conversation on its own thread and acts as the screen-side API that
 * the script calls to show text, wait for input, move stage characters, open trade, mix, gacha and
 * quest dialogs, and choose where to go next. A TalkScript is built from a KClass, stepped through
 * KFrame.exec every 20 ms, and calls back into this panel, which blocks the script thread on this
 * object's monitor until a click, key or skip releases it. The fields waiting, speed, tSkip and
 * noSkip are shared between that thread and the mouse and key handlers. resetSkip and updateSkip
 * are called in pairs around the blocking dialogs. When the script ends, the thread hides the
 * window, writes the script's TalkResult into user data, and then switches scene, runs a finish
 * handler, or follows the queued next* navigation flags.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.AlchemyMachine;
import ga2.data.AmpedStageData;
import ga2.data.BingoData;
import ga2.data.ChallengeData;
import ga2.data.FairyGachaList;
import ga2.data.GachaData;
import ga2.data.GuildData;
import ga2.data.MixMachine;
import ga2.data.MyRoomTutorialData;
import ga2.data.NPCInfo;
import ga2.data.NPCTradeList;
import ga2.data.QuestData;
import ga2.data.RankData;
import ga2.data.ShopData;
import ga2.data.TalkFlags;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserTalkFlags;
import ga2.data.VoiceSet;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.TalkResult;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.AmpedScript;
import ga2.stage.ArcadeScene;
import ga2.stage.DeathmatchRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.StageRule;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.ui.ArcadeResultPanel;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.data.ScriptModelData;
import raldelin.geom.Position;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.io.Resource;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.EventQueue;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTClock;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;
import raldelin.util.AdjustableClock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * A modal full-screen container whose layout comes from a KWT struct. The script thread and the
 * KWT event thread both touch it, so stage and figure changes are made under KWTManager.PAINT_LOCK
 * and wait state under this object's monitor.
 */
public class TalkPanel extends Container {
	// -----------------------------------------------------------
	StageConnector con;
	/**
	 * Loaded from kwtdocs/talkpanel2.kwt; its library also supplies the choice panels looked up as
	 * "e:choose" plus the option count.
	 */
	KWTStruct srt;
	
	TextFigure name;
	Container nameplate;
	RichTextFigure message;
	ImageFigure illust, illust2; 
	Container illustc, backefx, eventskip, textskip, c_message2;
	Money money;
	
	// ---------------------------------

	boolean waiting; 
	/**
	 * waiting is true while the script thread is parked in message, pagewait, mousewait or
	 * showwait; clicks, keys and stopTalk clear it under this monitor and notify. speed is 1
	 * normally and SPEED_FAST while event skip runs, and it is also fed to setTimeScale, so the
	 * stage clock runs ten times faster during a skip.
	 */
	int speed = 1;
	/**
	 * Read once from ClientSetting. When true, the skip buttons toggle and show their state frames
	 * on click; when false, releasing the mouse ends a skip, so skipping lasts only while the
	 * button is held.
	 */
	boolean clickskipmode;
	/**
	 * Nesting counter: resetSkip adds one, updateSkip takes one away and clamps at zero. While it
	 * is non-zero, the text-skip toggle and the start of an event skip are refused, and updateSkip
	 * keeps both buttons hidden.
	 */
	int noSkip = 0;
	public static final int SPEED_FAST = 10;
	public boolean tSkip;
	/**
	 * talkevent selects which skip button updateSkip shows: textskip when true, eventskip when
	 * false. shown records whether the message window is currently in its shown state, so show and
	 * hide animations run once each.
	 */
	boolean talkevent, shown;
	/**
	 * Set in the constructor to false in pad-control mode; when false, neither skip button is made
	 * visible.
	 */
	public boolean permitSkip;
	
	PlayerViewModel pm;
	int npcid = 0;
	NPCInfo ni;
	KClass scpklass;
	TalkScript scp;
	/**
	 * Entry method the talk thread starts in the script; setMethod must be called before a
	 * startTalk to change it.
	 */
	String methodname = "main";
	Runnable finishhandler;
	/**
	 * Once a handler is stored with fixed=true, later setFinishHandler calls are ignored;
	 * TalkExitButton relies on this so the script cannot replace its handler.
	 */
	boolean fixedfinishhandler;
	
	NPCTradePanel npctrade;
	NPCMedalTradePanel medaltrade;
	BingoTradePanel bingotrade;
	RankChallengePanel rankchallenge;
	FairyGachaPanel fgp;
	DiceGameDialog dgd;
	MixSelectPanel mixselect;
	BlacksmithSelectPanel bsselect;
	AlchemyPanel alchemy;
	TutorialExitPanel tutorialexitpanel;
	QuestItemCollectionPanel qicp;
	UserItems.Item[] rewardquestitem;
	DestinationBoard destinationBoard;
	ShopBuyPanel shopbuypanel;
	ShopItemPopup shoppopup;
	GachaDialogBase gachadialog;
	ShopNoticePanel notice;
	ArcadeCharaSelectScene arcadecharaselect;
	ArcadeResultPanel arcaderesultpanel;
	QuestBuyPanel buyquest;
	QuestBuySelectPanel selquest;
	QuestionaryPanel questionary;
	
	/**
	 * Navigation targets the script queues through moveMyRoom, moveWorldMap, exitRoom and similar
	 * calls. They do nothing on their own; _start's finally block and nextOperations read them
	 * after the script ends.
	 */
	boolean	nextMyRoom, nextLocalMyRoom, nextworldmap, nextTraining, nextExitRoom, nextGATTrainingRoom, nextGuardianRoom;
	/**
	 * -1 means no challenge is queued; _start treats any value of zero or more as a request to
	 * leave for that challenge.
	 */
	int nextchallenge=-1;
	public int nextevent = -1;
	int nextlounge=-1;
	int nextloungewmaplink = -1;
	
	/**
	 * Material ids kept between mix sessions: endMixSelect copies the panel's list back here, and
	 * the next startMixSelect passes them in when mix slots are enabled. endPotentialSelect stores
	 * the chosen accessory id in slot 0.
	 */
	int[] mixaccsid = new int[3];
	
	/**
	 * Score at construction time; writeFlags asks the server to check the score whenever the
	 * current score differs from this value.
	 */
	private long start_score;
	
	// -----------------------------------------------------------

	public TalkPanel(StageConnector c) {
		con = c;
		// The named lookups below assume these names exist in the struct; only backefx is checked
		// for null before use.
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/talkpanel2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		// Modal, so input goes to this panel while a talk is on screen.
		setModal(true);

		name = (TextFigure)findNamedFigure("name", this);
		nameplate = (Container)findNamedComponent("nameplate", this);
		message = (RichTextFigure)findNamedFigure("message", this);
		message.setText("");
		c_message2 = (Container)findNamedComponent("c_message2", this);

		money = new Money();
		money.setContainer((Container)findNamedComponent("money", this));
			
		backefx = (Container)findNamedComponent("backefx", this);
		// Background effect layer stays hidden until useBackefx plays it.
		if(backefx != null) backefx.setVisible(false);

		illust = (ImageFigure)findNamedFigure("illust", this);
		illust.setTexture(null);
		illust2 = (ImageFigure)findNamedFigure("illust2", this);
		illust2.setVisible(false);
		illustc = (Container)findNamedComponent("illustc", this);
		
		eventskip = (Container)findNamedComponent("eskip", this);
		eventskip.addMouseListener(this);
		textskip = (Container)findNamedComponent("tskip", this);
		textskip.addMouseListener(this);
		// Starts hidden; the talk thread decides at start whether the event-skip button appears.
		eventskip.setVisible(false);
		// PS4パッド操作の場合、スキップを禁止する
		permitSkip = !KWTManager.isPS4Control(); 

		ClientSetting cs = ClientSetting.getSetting();
		clickskipmode = cs.disp.clickskipmode;
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	
		// スコア不正防止
		GetAmped2 amped = GetAmped2.getAmped2();
		// Prefers the GetAmped2 singleton's user data and falls back to the connector's when no
		// singleton exists; if neither gives data, start_score stays 0.
		UserData ud = amped!=null?amped.getUserData():con.getUserData();
		if(ud != null) this.start_score = ud.info.score;
	}

	public void setMethod(String s) {
		methodname = s;
	}

	/**
	 * Starts an NPC conversation: looks up the NPCInfo for the model's NPC id, builds that NPC's
	 * talk script, binds it to this panel, the stage and the current user data, shows the NPC name
	 * and launches the talk thread.
	 */
	public void startTalk(PlayerViewModel p) {
		talkevent = true;
		pm = p;
		npcid = p.getNPCID();
		ni = GameSetting.getSetting().getNPCInfo(npcid);

		// Queues the NPC's lounge emotion as the default emotion for the end of the talk; it is
		// not fixed, so the script may replace it unless an earlier fixed call already locked it.
		nextLoungeEmotion(ni.loungeemotion, null);
		
		scpklass = ni.getTalk();
		scp = (TalkScript)scpklass.newInstance();
		scp.setData(npcid, con.getUserData());
		scp.panel = this;
		scp.stage = con.getStage();
	
		GetAmped2 amped = GetAmped2.getAmped2();
		// The lounge id goes into both the script and its result, because writeFlags rebuilds the
		// result from the script's ids after each write.
		if (amped!=null){
			scp.loungeid = amped.getLoungeID();
			scp.result.loungeid = scp.loungeid;
		}
		
		name.setText(ni.name);
		name.reduceStrWidth();
		_start();
	}

	/**
	 * Starts an event talk. The npcid field is left as it is, so it is 0 unless an earlier NPC
	 * talk on this panel set it.
	 */
	public void startTalk(KClass kc, int eventid) {
		scpklass = kc;
		scp = (TalkScript)kc.newInstance();
		scp.setData(npcid, con.getUserData());
		scp.panel = this;
		scp.stage = con.getStage();
		
		scp.eventid = eventid;
		scp.result.eventid = eventid;
		
		// Without a stage the talk counts as a talk event, which selects the text-skip button;
		// with a stage and no NPC talk, textskip is hidden so only the event-skip button can
		// appear.
		if(con.getStage() == null)	talkevent = true;
		else if(!talkevent)		textskip.setVisible(false);
		
		_start();
		
	}

	/**
	 * Starts a quest conversation with the quest's presenter as the script's NPC id; the panel's
	 * own npcid field is not changed.
	 */
	public void startTalk_quest(int questid) {
		QuestData qd = GameSetting.getSetting().getQuest(questid);
		
		scpklass = qd.getTalk();
		scp = (TalkScript)scpklass.newInstance();
		scp.setData(qd.presenter, con.getUserData());
		
		scp.panel = this;
		scp.stage = con.getStage();
		if(con.getStage() == null)	talkevent = true;
		else if(!talkevent)		textskip.setVisible(false);
		
		// initQuestTalk runs before the result gets the quest id and before the thread starts, so
		// the script sees its quest state from its first step.
		scp.initQuestTalk(questid);
		scp.result.questid = questid;
		_start();
	}
	
	public void setFinishHandler(Runnable r) {
		setFinishHandler(r,false);
	}
	
	public void setFinishHandler(Runnable r, boolean fixed) {
		if(!fixedfinishhandler){
			finishhandler = r;
			fixedfinishhandler = fixed;
		}
	}

	public void setTalkEvent(boolean b) {
		talkevent = b;
	}

	public final void stopTalk() {
		stopTalk(false);
	}

	/**
	 * Forces the script to finish. st_ selects stopAll_ instead of stopAll on the running frame.
	 */
	public void stopTalk(boolean st_) {
		// The frame and thread are read into locals first because the talk thread's finally block
		// sets both fields to null.
		KFrame f = talkkframe;
		Thread t = talkthread;
		
		// Setting fast speed and tSkip and clearing waiting makes any loop in message or the wait
		// helpers exit at its next check; notify wakes a thread parked in wait on this monitor.
		synchronized(this) {
			speed = SPEED_FAST;
			tSkip = true;
			waiting = false;

			notify();
		}
		
		if(f != null) {
			talkkframe = null;

			if(st_) f.stopAll_();
			else f.stopAll();
		}

		// If the thread is sleeping in the step loop, the interrupt reaches _start's catch, which
		// marks the run interrupted so writeFlags and scene switching are skipped.
		if(t != null && !t.isInterrupted()) {
			talkthread = null;
			t.interrupt();
		}
	}
		
	public void nextLoungeEmotion(int emo, Object arg) {
		nextLoungeEmotion(emo, arg, false);
	}
	
	/**
	 * The first call with fixed=true locks the value; every later call, fixed or not, is ignored
	 * for the life of this panel.
	 */
	public void nextLoungeEmotion(int emo, Object arg, boolean fixed) {
		if(!fixednextloungeemotion) {
			fixednextloungeemotion = fixed;
			nextloungeemotion = emo;
			nextloungeemoarg = arg;
		}
	}
	
	/**
	 * talkthread and talkkframe give stopTalk access to the running script; both are null whenever
	 * no talk thread is active.
	 */
	private Thread talkthread;
	private KFrame talkkframe;
	private boolean fixednextloungeemotion;
	private int nextloungeemotion;
	private Object nextloungeemoarg;
	
	/**
	 * Launches the talk thread. Before starting, it remembers the focused component so focus can
	 * be given back when the talk ends.
	 */
	private void _start() {
		final Component fc = getKWTManager()==null?null:getKWTManager().getFocusedComponent();
		
		requestFocus();

		talkthread = new Thread() {
			public void run() {
				// The class check runs on the talk thread before any script code is executed.
				scpklass.cheatcheck();
				
				boolean interrupted=false;
				// The event-skip button appears only for non-talk events when the skipevents
				// setting and permitSkip both allow it; textskip is only hidden here, never shown.
				eventskip.setVisible((!talkevent && GameSetting.getSetting().skipevents && permitSkip));
				if(!GameSetting.getSetting().skipevents||!permitSkip) textskip.setVisible(false);
				
 				if(!talkevent)
					eventskip.moveFrameTo(10, 15);
				
		try {
			// Publishing each frame to talkkframe lets stopTalk reach the frame that is running
			// right now.
			KFrame f = KFrame.start(scp, methodname);
			talkkframe = f;

			for(;;) {
				f = KFrame.exec(f);
				talkkframe = f;

				// The 20 ms pause paces script steps and is the point where an interrupt from
				// stopTalk is most likely to land.
				Thread.sleep(20);

				if(f == null || f == KFrame.STOPPED) {
					// If the script leaves the message window open, it is closed here, instantly
					// when skipping.
					if(shown) {
						boolean skip = speed == SPEED_FAST || tSkip;
						performMethodAndWait(skip?"hideNow":"hide");
					}

					if(pm != null && nextloungeemotion < 0)
					synchronized(KWTManager.PAINT_LOCK) {
						pm.processEmotion(PlayerEmotionEvent.create(pm, nextloungeemotion, nextloungeemoarg));
					}
					break;
				}
			}
		} catch(InterruptedException ie) {
			interrupted=true;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// Clearing the thread and frame first means a stopTalk arriving during the cleanup
			// finds nothing to stop. resetSkip here hides both skip buttons; this path does not
			// call updateSkip afterwards.
			talkthread = null;
			talkkframe = null;
			resetSkip();

			// An interrupted talk, for example one ended by stopTalk during a sleep, does not push
			// its result.
			if(!interrupted) {
				writeFlags();
			}
			
			if(fc!=null) fc.requestFocus();
			synchronized(KWTManager.PAINT_LOCK) {
				disappear();
			}

			// Queued events, challenges and training are followed only on EventScene or
			// ArcadeScene connectors; on any other connector those flags are left unused and the
			// else branch runs.
			boolean enableScene = con instanceof StageConnector.EventScene || con instanceof ArcadeScene;
			
			if(!interrupted && (nextevent >= 0 || nextchallenge >= 0 || nextTraining) && enableScene) {	
				if(nextevent >= 0 || nextchallenge >= 0 || nextTraining)
				{
					synchronized(KWTManager.PAINT_LOCK){
						// prepare runs under the paint lock, but closeAndWait runs outside it, so
						// rendering can continue while the shutter animation plays.
						ShutterManager.getManager().prepare();
					}
					ShutterManager.getManager().closeAndWait();
				}
				
				StageConnector.Local lcon = (StageConnector.Local)con;

				// If the local connector reports the event as finished, nothing further happens,
				// not even login.
				if(lcon.eventFinished()) return;
				
				synchronized(KWTManager.PAINT_LOCK) {
					 	// A queued event id takes priority. Otherwise an EventScene goes to the
					 	// challenge, or to training when no challenge is set, and remembers the
					 	// current event id so that ChallengeFinishedHandler can return there.
					 	// Example: from event 12, moveChallenge(3) starts challenge 3 and returns
					 	// to event 12 afterwards.
					 	if(nextevent >= 0)	lcon.setEventScene(nextevent);
					 	else if(con instanceof StageConnector.EventScene){
					 		StageConnector.EventScene econ = (StageConnector.EventScene)con;
					 		int return_eid = econ.getEventID();
					 		if(nextchallenge >= 0)	econ.setChallenge(nextchallenge);
					 		else	 econ.setTraining();
					 		
					 		if(return_eid >=0)	econ.setEventFinishHandler(new TalkPanel.ChallengeFinishedHandler(econ,return_eid,nextchallenge));
					 	}
						
					// login starts whichever scene was just configured.
					lcon.login();
				}
			} else 
			{
				// A finish handler replaces nextOperations entirely, so queued lounge, room or map
				// moves are not followed when one is set.
				if(finishhandler != null)       finishhandler.run();
				else {
					if(con instanceof StageConnector.Local)
					{
						 if(((StageConnector.Local)con).eventFinished()) return;
					}
							
					nextOperations();
				}
			}
		}
			}
		};
		
		talkthread.start();
	}

	/**
	 * Follows the first navigation flag that is set, in this order: lounge, online my room, local
	 * my room, world map, exit room, GAT training room, guardian room. It does nothing without a
	 * GetAmped2 instance.
	 */
	private void nextOperations(){
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped != null) {
			if(nextlounge!=-1){
				try{
					// The lounge list is fetched again before looking up the target. A failed
					// connection falls back to the world map, and a successful one gets the
					// world-map exit listener on the new connector's container.
					amped.fetchLoungeList(false);
					LoungeInfo i = amped.getLounge(nextlounge);
					amped.connectLounge(i, nextloungewmaplink);
					amped.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
				}catch (AmpedException ex){
					amped.showWorldMap();
				}
			}else if(nextMyRoom){
				try{
					amped.connectMyRoom(con.getUserData().info.useridhash);
					amped.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
				}catch (Exception ex){
					amped.showWorldMap();
				}
			}else if(nextLocalMyRoom){
				amped.connectLocalMyRoom();
			}else if(nextworldmap){
				// Connection state 0 rebuilds the root panel and goes back to the title scene
				// instead of the map; nextExitRoom below handles state 0 the same way.
				if(amped.getConnectionState()==0){
					amped.getRootPanel().initPanel();
					TitleScene ts = new TitleScene();
					ts.start(amped, false);
				}else
					amped.showWorldMap();
			}else if(nextExitRoom){
				if(amped.getConnectionState()==0){
					amped.getRootPanel().initPanel();
					TitleScene ts = new TitleScene();
					ts.start(amped, false);
				}else{
					// Leaving the room is done by posting an "exit" action event with the
					// connector's container as its source, so the container's own listeners handle
					// it.
					ActionEvent ae = new ActionEvent(33024, 0, "exit");
					ae.setSource(con.getContainer());
					con.getContainer().postEvent(ae);
				}
			}else if(nextGATTrainingRoom){
				amped.createRoom(GameRoomInfo.getTrainingGAT(con.getUserData().info));
			}else if(nextGuardianRoom){
				amped.createRoom(GameRoomInfo.getTutorialGuardian(con.getUserData().info, con.getUserData().guardian));
			}
		}
	}	
			
	/**
	 * Script of a nested talk started by startTalk(KClass, String); curscp returns it while it
	 * runs, so trade and quest helpers act on the nested script's data and result.
	 */
	private TalkScript talk_scp;
	
	private TalkScript curscp(){
		return talk_scp!=null?talk_scp:scp;
	}
	
	/**
	 * Runs a nested talk synchronously on the caller's thread, with no new thread, stepping every
	 * 20 ms until the frame is null or STOPPED. It copies the main script's quest id, writes the
	 * nested script's result, then refreshes the main script's user data. talk_scp is cleared even
	 * when the start frame is null.
	 */
	public void startTalk(KClass talk, String method) {
		final TalkScript _scp = (TalkScript)talk.newInstance();
		_scp.setData(npcid, con.getUserData());
		_scp.panel = this;
		
		if(scp.questid != -1){
			_scp.questid = scp.questid;
			_scp.result.questid = scp.questid;
		}
		
		talk_scp = _scp;
		
		try {
			KFrame f = KFrame.start(_scp, method);
			if(f == null) return;

			while((f = KFrame.exec(f)) != null && f != KFrame.STOPPED) {
				Thread.sleep(20);
			}
			
			writeFlags(_scp);
			updateUserData();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			talk_scp = null;
		}
	}
	
	/**
	 * Always refreshes the main script, even while a nested talk is active.
	 */
	public void updateUserData(){
		scp.updateUserData();
	}

	/**
	 * Finish handler installed on an EventScene after a challenge is started from an event. It
	 * closes the shutter, offers a retry with a three-second countdown when the challenge was not
	 * cleared and can be retried, otherwise returns to returneid, then logs in and reopens the
	 * shutter.
	 */
	public static class ChallengeFinishedHandler implements Runnable {
		StageConnector.EventScene econ;
		int returneid;
		int challengeid;
		boolean retryable;


		ChallengeFinishedHandler(StageConnector.EventScene c, int i, int challenge) {
			econ = c;
			returneid = i;
			challengeid=challenge;
			// Retry is allowed by default; setRetryable(false) sends run straight back to the
			// event.
			retryable = true;
		}

		public void run() {
			synchronized(KWTManager.PAINT_LOCK){
			ShutterManager.getManager().prepare();
			}
			 ShutterManager.getManager().closeAndWait();
				// Short-circuit order matters: the countdown popup is only shown after the earlier
				// checks pass, so a cleared or locked challenge never prompts.
				if(retryable && challengeid >= 0 && !econ.getStage().challengeClear() && canRetry(challengeid) && 
					"yes".equals(confiemPopupCountdown("$challenge.label.retry",3,econ.getStagePanel().getKWTManager())))
				{
					// A retry installs a fresh handler with the same return event, so retries can
					// chain until the player declines or clears the challenge.
					econ.setChallenge(challengeid,true);
					econ.setEventFinishHandler(new ChallengeFinishedHandler(econ,returneid,challengeid));
				}else
				{
					econ.setEventScene(returneid);
				}
			
				econ.login();
			synchronized(KWTManager.PAINT_LOCK){
				ShutterManager.getManager().open();
			}
		}
		
		public void setRetryable(boolean r) {
			retryable = r;
		}
		// 自動開放されているかどうかのチェック
		public boolean canRetry(int challengeid){
			// Returns true only when the challenge's getChallengeable result for this user and
			// record is 2; a null challenge entry returns false.
			ChallengeData[] d = GameSetting.getSetting().challenge;
			if(d[challengeid]==null) return false;
			UserData ud = econ.getUserData();
			UserChallenge uc = ud.challenge;
			UserChallenge.Record r = uc.getRecord(challengeid);
			int s = d[challengeid].getChallengeable(ud,r);
			if(s==2) return true;
			return false;
		}
		
		private class  RematchPopupWindow extends AmpedPopupWindow {
			/**
			 * Popup used for the retry question. Its key handler returns the event's consumed
			 * state without calling the base handler, and it ends on any action event once an
			 * action component has been set.
			 */
			RematchPopupWindow(KWTStruct srt) {
				super(srt);
			}
		
			protected boolean processKeyEvent(KeyEvent e)
			{
				return e.isConsumed();
			}
		
			protected boolean checkEnd(Event e) {
				if(e instanceof ActionEvent && getActionComponent() != null) return true;
		
				return false;
			}
		}	
		
		/**
		 * Shows the countdown popup and blocks in p.show until it ends, then returns the name of
		 * the action that closed it; the caller compares that name with "yes". The time value is
		 * passed to the popup script as argument 0, and the "startcount" method of its "show"
		 * method is run before the popup is shown.
		 */
		public String confiemPopupCountdown(String str,int time,KWTManager m) {
			GameSetting setting = GameSetting.getSetting();
			String s = setting.getLocalText(str);
			AmpedPopupWindow p = new RematchPopupWindow(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/countdownconfirmpopup2.kwt"));
			
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			p.setMotion(m.getMousePosition(null, new Vector2D()), new Vector2D((int)(v.x * 0.5f), (int)(v.y * 0.5f)));
			p.setText("text", s);
			p.setScriptArgument(0, time);
			// Fixed offsets for the popup position after the motion set above.
			p.bnd.x = -170; p.bnd.y = -140;
			
			Hashtable methods = p.getMethods();
			KWTMethod showMethod = (KWTMethod)methods.get("show");
			showMethod.performMethod("startcount");
			
			p.show(m);
			
			return p.getActionName();
		}
	}
	
	/**
	 * Writes the active script's result, which is the nested script during a nested talk.
	 */
	UserData writeFlags() {
		return writeFlags(curscp());
	}
	
	/**
	 * Pushes the script's TalkResult into user data and returns the updated UserData. It returns
	 * null when the score check fails or when there is nothing to write.
	 */
	UserData writeFlags(TalkScript script) {
		
		if(scpklass != null) scpklass.cheatcheck();
		// スコア不正防止
		GetAmped2 amped = GetAmped2.getAmped2();
		UserData ud = amped!=null?amped.getUserData():con.getUserData();
		boolean checkscore = true;
		int _npcid = npcid;
		if(amped != null) try{
			// The NPC id falls back from the panel field to the script's npc id, then to the main
			// result's npc id, so quest and event talks with npcid 0 still send an id.
			if(_npcid==0&&script.npcid!=0) _npcid = script.npcid;
			if(_npcid==0&&scp.result.npcid!=0) _npcid = scp.result.npcid;
			long score = ud.info.score;
			// The server check is asked for only for NPC 504 or when the score has changed since
			// construction; any exception leaves checkscore true.
			if(_npcid == 504||score!=start_score){
				checkscore = (Boolean)amped.command("get_checkscore",new Object[]{score,scp.getValue(408),_npcid});
				System.out.println("get_checkscore!!: _npcid="+_npcid);
			}
		}catch(Exception ex){}
		if(!checkscore){
			// On a failed check, NPC 504 reloads user data from the server and pushes its talk
			// flags to the connector; other NPCs show an error popup. Neither case writes the
			// result.
			if(_npcid == 504){
				if(amped != null) try{
					amped.updateUserData(amped.command("get_mydata", new Integer(12)));
					con.updateUserData(amped.getUserData().talkflags);
				}catch(Exception ex){}
			}else{
				AmpedPopupWindow.smallInfoPopup("$talk.info.score.err", this, 1);
			}
			return null;
		}
		
		// With an empty result, the script only gets its user data refreshed and a fresh
		// TalkResult carrying the same lounge, npc, event and quest ids.
		if(script.result.isEmpty()){
			if(amped!=null)
				script.setData(npcid, amped.getUserData());
			else
				script.setData(npcid, con.getUserData());
			script.result = new TalkResult(script.loungeid, script.npcid, script.eventid, script.questid);
			return null;
		}

		if(amped != null) {
			try {
				
				// The server applies the result and returns new data. Gained items also trigger a
				// connector sync. An exception skips the refresh and the reset below, so the
				// result stays in place for a later call.
				amped.updateUserData(amped.command("write_mydata", script.result ));
				if(!script.result.isGetItemsEmpty())
					con.syncUserData(1);
				script.setData(npcid, amped.getUserData());
				script.result = new TalkResult(script.loungeid,script.npcid, script.eventid, script.questid);
				
			} catch(Exception ex) {
			}
			return amped.getUserData();
			
		} else {
			// Without a GetAmped2 instance, the connector applies the result locally.
			con.updateUserData(script.result);
			script.setData(npcid, con.getUserData());
			
			script.result = new TalkResult(script.loungeid, script.npcid, script.eventid, script.questid);
			return con.getUserData();
		}
			
	}
	
	// -----------------------------------------------------------
	
	void message(String text) {
		// Typewriter output. The first call in a talk shows the window, instantly when skipping,
		// with the nameplate only if a speaker name is set. Characters are then revealed one per
		// wait of about 10 ms, so a 40-character line takes about 0.4 s, and the method returns
		// without waiting for the player to page on.
		if(!shown) {
			boolean skip = speed == SPEED_FAST || tSkip; 
			nameplate.setVisible(name.getText().length() != 0);

			performMethodAndWait(skip?"showNow":"show");
			shown = true;
		}
		
		synchronized(KWTManager.PAINT_LOCK) {
			message.setText(text);
			message.setDrawLength(0);
		}
		
		// waiting must be set before the loop so a click during the reveal clears it and ends the
		// reveal early.
		synchronized(this) {
			waiting = true;
		}
						
		int len = text.length();
		for(int l = 1; l <= len; l++) {
			synchronized(KWTManager.PAINT_LOCK) {
				message.setDrawLength(l);
			}
			try {
				// wait(10) releases this monitor, which lets the event thread clear waiting; once
				// cleared or skipping, the click sound plays and the loop breaks.
				synchronized(this) {
					if(speed == SPEED_FAST || tSkip) waiting = false;
					if(!waiting){
						playSound(1000);
						break;
					}
					else wait(10);
				}
			} catch(Exception e) {
			}
		}

		// The whole text is drawn whether the loop finished or broke early.
		synchronized(KWTManager.PAINT_LOCK) {
			message.setDrawLength(len);
		}
	}

	/**
	 * Hides the window only if shown, then empties the text so the next message starts fresh.
	 */
	void hideMessage() {
		if(shown) {		
			boolean skip = speed == SPEED_FAST || tSkip; 
			performMethodAndWait(skip?"hideNow":"hide");
			shown = false;
		}
		
		synchronized(KWTManager.PAINT_LOCK) {
			message.setText("");
		}
	}
	
	void pagewait() {
		pagewait(-1);
	}
	
	/**
	 * Blocks the script until the player pages on. It shows the waiting indicator, then polls
	 * every 100 ms until a click or key clears waiting, a skip becomes active, or time ms have
	 * passed. Example: time 250 ends after the third poll at t=300; -1 waits until input.
	 */
	void pagewait(int time) {
		synchronized(this) {
			int t = 0;

			waiting = true;
			performMethod("showWaiting");

			try {
				if(speed == SPEED_FAST || tSkip) waiting = false;
				while(waiting) {
					wait(100);
					
					if(speed == SPEED_FAST || tSkip) waiting = false;
					else if(time != -1 && (t += 100) >= time) waiting = false;
				}
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}

			performMethod("hideWaiting");
			
		}
		// The page sound plays however the wait ended, including an early return from a skip.
		playSound(1019);
	}
	
	/**
	 * Like pagewait but without the indicator. The first 300 ms are a plain sleep that input
	 * cannot cut short, and they are taken off time. Example: mousewait(1000) sleeps 300 ms, then
	 * waits up to 7 more polls of 100 ms.
	 */
	void mousewait(int time) {
		try{Thread.sleep(300);}catch(Exception ex){}
		time -= 300;
		
		synchronized(this) {
			int t = 0;
			waiting = true;
			try {
				if(speed == SPEED_FAST || tSkip) waiting = false;
				while(waiting) {
					wait(100);
					if(speed == SPEED_FAST || tSkip) waiting = false;
					else if(time != -1 && (t += 100) >= time) waiting = false;
				}
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
		playSound(1019);
	}
	
	/**
	 * True while either event fast-forward or text skip is active; scripts use it to shorten their
	 * own steps.
	 */
	public boolean isSkipping() {
		if(speed == SPEED_FAST || tSkip) return true;
		return false;
	}
	
	/**
	 * Sets the speaker name. When the window is visible and the name changes between empty and
	 * non-empty, the nameplate animates in or out; otherwise the text is simply replaced. A null
	 * name counts as empty.
	 */
	void speaker(String s) {
		boolean l0 = name.getText().length() != 0;
		boolean l1 = s == null ? false : s.length() != 0;

		if(shown && l0 != l1) {
			boolean skip = speed == SPEED_FAST || tSkip; 

			if(l1) {
				synchronized(KWTManager.PAINT_LOCK) {
					name.setText(s);
					name.reduceStrWidth();
				}
				nameplate.setVisible(true);
				nameplate.performMethod(skip?"showNow":"show");
			} else {
				nameplate.performMethod(skip?"hideNow":"hide");
				synchronized(KWTManager.PAINT_LOCK) {
					name.setText("");
					name.reduceStrWidth();
				}
			}
		} else {
			synchronized(KWTManager.PAINT_LOCK) {
				name.setText(s);
				name.reduceStrWidth();
			}
		}
	}
	
	// -----------------------------------------------------------
	
	String illuststr = "";
	
	/**
	 * Swaps the portrait. While the window is shown, the old portrait is hidden first and the new
	 * one is shown only if it loaded a texture.
	 */
	void illust(String s) {
		if(illuststr.equals(s)) return;
		illuststr = s;

		if(shown) {
			boolean skip = speed == SPEED_FAST || tSkip;

			if(illust.hasTexture()) illustc.performMethodAndWait(skip?"hideNow":"hide");
			synchronized(KWTManager.PAINT_LOCK) {
				setIllust(s);
			}
			if(illust.hasTexture()) illustc.performMethodAndWait(skip?"showNow":"show");
		} else {
			setIllust(s);
		}
	}

	/**
	 * Tries a localized image first when ScriptModelData.changemodel is set and falls back to the
	 * plain resource if no texture loaded. Example: "guide" tries "$illust/guide_kr.agi", then
	 * "res:/illust/guide.agi".
	 */
	private void setIllust(String name) {
		String sub = localizeIllust(name);
		if(sub != null) {
			illust.setImageName("$illust/" + sub + ".agi");
			if(!illust.hasTexture())
				illust.setImageName("res:/illust/" + name + ".agi");
		} else {
			illust.setImageName("res:/illust/" + name + ".agi");
		}
	}

	private String localizeIllust(String name) {
		if(ScriptModelData.changemodel) {
			return name + "_kr";
		}
		return null;
	}
	
	/**
	 * Shows the second, overlay illustration. It calls resetSkip, which hideIllust's updateSkip
	 * balances. With sizefit, the overlay takes the screen size for the current resolution index,
	 * and for index 2 its sub-bounds are cropped to a vertically centred 16:9 band. Example:
	 * sub-bounds 1024×1024 become height 576 starting at y 224.
	 */
	public void showIllust(String name, boolean sizefit) {
		resetSkip();
		
		String sub = localizeIllust(name);
		if(sub != null) {
			illust2.setImageName("$illust/" + sub + ".agi");
			if(!illust2.hasTexture()) {
				illust2.setImageName("res:/illust/" + name + ".agi");
			}
		} else {
			illust2.setImageName("res:/illust/" + name + ".agi");
		}
		if(sizefit) {
			ClientSetting cs = ClientSetting.getSetting();
			illust2.w = (int)LookAndFeel.sizedim[cs.disp.reso].x;
			illust2.h = (int)LookAndFeel.sizedim[cs.disp.reso].y;
			if(cs.disp.reso == 2) {
				Rect2D ir = new Rect2D();
				illust2.getSubBounds(ir);
				float ih = ir.w/16f*9f;
				illust2.setSubBounds(0f, (ir.h-ih)/2f, ir.w, ih);
			}
		}
		illust2.setVisible(true);
	}
	/**
	 * Centre message in c_message2; a null message is ignored.
	 */
	public void showCenterMessage(String msg)
	{
		if (msg == null	) return;
		TextFigure message2 = (TextFigure)findNamedFigure("message2",c_message2);
		message2.setText(msg);
		c_message2.performMethod("show");
	}

	public void hideIllust() {
		updateSkip();
		illust2.setVisible(false);
	}
	
	/**
	 * Unlike pagewait, this wait ignores skip state and has no timeout; only a click, key or
	 * stopTalk releases it.
	 */
	public void showwait() {
		synchronized(this) {
			try {
				performMethod("showWaiting2");
				waiting = true;
				while(waiting) wait(100);
				
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}

			performMethod("hideWaiting2");
		}
		playSound(1019);
	}
	
	// -----------------------------------------------------------
	
	int choose(Object[] c) {
		// Picks the panel named after the option count, for example "e:choose3" for three options;
		// cho.show blocks until the dialog ends. Skip is suspended during the choice, and the
		// result is the highlighted index, 0 by default.
		int num = c.length;
		ContainerData cd = srt.getLibrary().getPanel("e:choose"+num);
		ChooseDialog cho = new ChooseDialog();

		resetSkip();
		cho.show(c, cd);
		updateSkip();

		return cho.choosed;
	}

	// -----------------------------------------------------------

	public PlayerViewModel getChara(String pid) {
		// A null id means this talk's NPC model and "p" means the local player; any other id is
		// looked up among stage entries, and a model that is not a PlayerViewModel gives null.
		if(pid == null) return pm;
		if(pid.equals("p")) return con.getPlayer();

		AmpedModel m = con.getStage().getEntryAmpedModel(pid);
		return m instanceof PlayerViewModel ? (PlayerViewModel)m : null;
	}
	
	public void voice(int vid) {
		synchronized(KWTManager.PAINT_LOCK) {
			if(pm != null) pm.getScriptModel().playVoice(vid);
		}
	}

	public void voice(String pid, int vid) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) m.getScriptModel().playVoice(vid);
		}
	}
	
	/**
	 * Plays a line from a voice set directly, without a character model. Only this overload checks
	 * the voiceenabled setting.
	 */
	public void voice(int idx, int vid) {
		if(!GameSetting.getSetting().voiceenabled) return;
		
		synchronized(KWTManager.PAINT_LOCK) {
			VoiceSet voiceset = GameSetting.getSetting().getVoiceSet(idx);
			SoundSource ss = voiceset.getVoiceSound(vid);
			
			if(ss != null) {
				Sound s = ss.createSound();
				s.play(false);
			}
		}
	}
	
	public void stopVoice() {
		synchronized(KWTManager.PAINT_LOCK) {
			if(pm != null) pm.getScriptModel().stopVoice();
		}
	}
	public void stopVoice(String pid) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) m.getScriptModel().stopVoice();
		}
	}
	
	/**
	 * Adds a centred container built from a KWT file and runs one of its methods. The resetSkip
	 * and updateSkip around it leave noSkip unchanged but cancel any running text skip or fast
	 * speed.
	 */
	public void showPanel(String kwt, String method) {
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(kwt);
		if(srt == null) return;

		Container c = srt.createContainer(srt.getLibrary());

		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		c.p.setPosition(v.x * 0.5F, v.y * 0.5F);
		c.updateMatrix();

		synchronized(KWTManager.PAINT_LOCK) {
			resetSkip();
			add(c);
			c.performMethod(method);
			updateSkip();
		}
	}
	
	/**
	 * Puts this panel and c in reverse order within their shared parent, doing nothing if they do
	 * not share one. The later of the two is removed and reinserted at the earlier index, its
	 * entry name is reapplied, and focus goes to the one that did not move. Example: this at 2 and
	 * c at 5 leaves c at 2, this at 3, with focus on this.
	 */
	public void swapFront(Container c) {
		Container p = getParent();
		if(p == null || c == null || p != c.getParent()) return;
		
		synchronized(KWTManager.PAINT_LOCK) {
			int ti = p.indexOf(getEntry());
			int si = p.indexOf(c.getEntry());
			Container t = ti>si ? this : c;
			int s = ti>si ? si : ti;
			String n = t.getEntry().getName();
			p.remove(t);
			p.insert(t, s);
			t.getEntry().setName(n);
			(ti<si ? this:c).requestFocus();
		}
	}

	/**
	 * Locks stage controls and clears the stage menu before opening the tutorial shop, then keeps
	 * the panel for the tooltip and popup helpers.
	 */
	public void showShopPanel() {
		StagePanel panel= (StagePanel)con.getStagePanel();
		panel.enableControll(false);
		panel.selectMenu(-1);

		ShopBuyPanel sp = new ShopBuyPanel.Tutorial();
		sp.setUserData(con.getUserData());
		sp.init();
		sp.show(this.getKWTManager());
		shopbuypanel = sp;
	}
	
	public void showShopBuyTooltip(){
		if(shopbuypanel instanceof ShopBuyPanel.Tutorial){
			ShopBuyPanel.Tutorial tutorialpanel = (ShopBuyPanel.Tutorial)shopbuypanel;
			tutorialpanel.showToolTip();
		}
	}
	
	/**
	 * Shows the first item of tutorial shop category 2 as a non-modal popup centred on the shop
	 * list, 20 units above its middle and rounded to whole units. It does nothing if the shop, the
	 * list or the item is missing.
	 */
	public void showShopItemPopup() {
		if(shopbuypanel == null || shopbuypanel.getListContainer() == null) return;

		FluidSetting set = FluidSetting.getSetting();
		ShopData.Item[] si = new ShopData.Item[1];
		
		si[0] = set.shoptutorial.getItemFromCategory(2, 0);
		if(si[0] == null) return;
		ShopItemPopup p = shopbuypanel.createShopItemPopup(si, 0, 0, false, true, true);
		if(p == null) return;
	
		Container list = shopbuypanel.getListContainer();
		Vector2D v = new Vector2D(list.p.x+list.bnd.w/2f, list.p.y+list.bnd.h/2f-20).quantize(1);
		p.setMotion(v, v);
		p.setModal(false);
	
		p.show(this.getKWTManager());
		shoppopup = p;	
	}
	public void closeShopItemPopup(){
		if(shoppopup == null)return;
		shoppopup.end();
	}
	
	public void closeBuyPopup() {
		if(shopbuypanel != null)
			shopbuypanel.closeBuyPopup();
	}
	
	public boolean isBuyed(){
		if(shopbuypanel != null){
			return shopbuypanel.buyed;
		}else{
			return false;
		}
	}
	
	/**
	 * Opens at most one gacha navigation dialog per panel, using the first row of _info as gacha
	 * id and second value. Prize type 1 gives the dynamic dialog, up to 20 items the normal one,
	 * and more the mega one; for example 35 items opens MegaGachaDialog.
	 */
	public void showGachaNavigate(int[][] _info, int machineid) {
		if(gachadialog != null) return;
		
		int[] info = _info[0];

		GachaData gachadata = GachaData.get(info[0]);
		if(gachadata.prizetype == 1) {
			gachadialog = new DynamicGachaDialog(null, info[0], info[1], machineid);
		} else if(gachadata.getItemLength() <= 20) {
			gachadialog = new GachaDialog(null, info[0], info[1], machineid);
		} else {
			gachadialog = new MegaGachaDialog(null, info[0], info[1], machineid);
		}
		gachadialog.setStageConnector(con);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		((GachaDialogBase)gachadialog).p.setPosition(v.x * 0.5F, v.y * 0.5F);
		((GachaDialogBase)gachadialog).updateMatrix();

		gachadialog.setModal(false);
		gachadialog.setNavimode(true);

		gachadialog.show(this.getKWTManager());
	}
	/**
	 * Returns 1 when gacha slot 0 exists and 2 when slot 4 exists, preferring 1. Under the "kr"
	 * language only slot 4 is considered, so both slots present gives 2 there and 1 elsewhere; 0
	 * means neither.
	 */
	public int getGachaNavigationType(){
		GachaData[] gacha = FluidSetting.getSetting().gacha;
		
		if(gacha == null) return 0;
		
		boolean normal = gacha.length>0&&gacha[0]!=null;
		boolean mega = gacha.length>4&&gacha[4]!=null;
		
		if(GameSetting.getSetting().isLanguage("kr")){
			if(mega) return 2;
		}else{
			if(normal) return 1;
			if(mega) return 2;
		}
		return 0;
	}
	public void showGachaToolTip(){
		if(gachadialog != null){
			gachadialog.showToolTip();
		}
	}
	public boolean playedGacha(){
		return gachadialog!=null?gachadialog.playgacha:false;
	}
	public void showShopNoticePanel(String s, int emo, Container c)
	{
		// A null host container shows nothing; the notice is attached to c's entry.
		if(c == null) return;

		notice = new ShopNoticePanel();
		notice.msg.setText(s);
		notice.preview.performEmotion(emo);

 		notice.show(c,c.getEntry());
	}
	public void closeShopNoticePanel(){
		if(notice == null)return;
		notice.end();
	}

	public class ShopNoticePanel extends Window {
		RichTextFigure msg;
		Container c_preview;
		CharaPreviewPanel preview;
		/**
		 * Builds the notice from notice_gacha.kwt with a character preview set to stage mode 3.
		 */
		public ShopNoticePanel() {
			LookAndFeel laf = LookAndFeel.getLAF();
			KWTStruct srt = laf.getKWTStruct("kwtdocs/notice_gacha.kwt");
			add(srt.createContainer(srt.getLibrary()));
			msg = (RichTextFigure)findNamedFigure("msg", this);
			c_preview = (Container)findNamedComponent("c_preview", this);
			c_preview.skipFrameTo(0);
			preview = (CharaPreviewPanel)findNamedComponent("preview", this);
			preview.getStage().setStageMode(3);
			preview.getPlayer();
			opensid = 1037;
		}
	}
	/**
	 * One-way notice to the server with the user id; any failure is ignored.
	 */
	public void notifyEndTutorial(){
		if(con!=null&&con.getUserData()!=null){
			try{
				GetAmped2.getAmped2().onewayCommand(null, "notifyendyutorial", con.getUserData().userid);
			}catch(Exception ex){}
		}
	}
	// -----------------------------------------------------------

	void emotion(int eid) {
		// Emotion calls change stage models that are rendered on another thread, so each runs
		// under PAINT_LOCK.
		if(pm != null) synchronized(KWTManager.PAINT_LOCK) {
			pm.processEmotion(PlayerEmotionEvent.create(pm, eid));
		}
	}

	void emotion(String pid, int eid) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null)	m.processEmotion(PlayerEmotionEvent.create(m, eid));
		}
	}

	void emotion(String pid, int eid, int argi) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) {
				PlayerEmotionEvent e = PlayerEmotionEvent.create(m, eid);
				// The extra script argument travels in the event's argb field.
				e.argb = argi;
				m.processEmotion(e);
			}
		}
	}
	
	void script(String pid, int sid){
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) {
				PlayerScriptEvent e = PlayerScriptEvent.create(m,sid,0,null);
				m.processPlayerScript(e);
			}
		}
	}

	/**
	 * Plays each NPC model's configured lounge emotion, stopping at the first null slot in the
	 * model array.
	 */
	void loungeemotion() {
		synchronized(KWTManager.PAINT_LOCK) {
			AmpedModel[] models = con.getStage().getNPCModels();
			for(int i = 0; i < models.length && models[i]!=null; i++) {
				PlayerViewModel m = (PlayerViewModel)models[i];
				m.processEmotion(PlayerEmotionEvent.create(m, GameSetting.getSetting().npc[m.getNPCID()].loungeemotion));
			}
		}
	}
	
	/**
	 * Plays the default emotion of the character's style; an unknown character does nothing.
	 */
	void playerStyleEmotion(String pid) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m == null) return;
			
			int eid = GameSetting.getSetting().getStyle(m.getUserInfo().style).defemotion;
			m.processEmotion(PlayerEmotionEvent.create(m, eid));
		}
	}
	
	// -----------------------------------------------------------
	
	void show(String pid) {
		// Creates the stage entry only if no model exists for the id yet.
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) return;
			
			con.getStage().generateEntry(pid);
		}
	}
	
	/**
	 * Creates a hidden player for an existing stage entry, placed at the entry's location. The
	 * entry direction is converted from degrees to radians (0.017453292 is π/180), so 90 becomes
	 * about 1.5708.
	 */
	void createPlayer(String pid, UserInfo ui) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) return;

			AmpedStageData.Entry e = con.getStage().getStageData().getEntry(pid);
			if(e != null) {
				PlayerModel p = con.getStage().createPlayer(ui, e);
				p.pos.set(e.loc);
				p.dir = e.dir*0.017453292F;
				p.setToDir(p.dir);
				p.updateMatrix();
				p.updateBounds();
				p.setVisible(false);
			}
		}
	}
	
	/**
	 * Non-player models are not found by getChara, so the stage's own model lookup is used as a
	 * fallback.
	 */
	void removeModel(String pid) {
		synchronized(KWTManager.PAINT_LOCK) {
			AmpedModel m = getChara(pid);
			if(m == null) {
				if(con.getStage() == null) return;
				m = con.getStage().getModel(pid);
				if(m == null) return;
			}

			con.getStage().removeModel(m);
		}
	}
	
	/**
	 * Relative move: the target is the current position plus ofs. All movement helpers send action
	 * 22 with 1 for dash and 0 for walk.
	 */
	void move(String pid, Vector3D ofs, boolean dash) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) m.processAmpedEvent(PlayerActionEvent.create3(m, 22, dash?1:0, m.pos.x+ofs.x, m.pos.y+ofs.y, m.pos.z+ofs.z));
		}
	}

	void moveTo(String pid, Vector3D pos, boolean dash) {		
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) m.processAmpedEvent(PlayerActionEvent.create3(m, 22, dash?1:0, pos.x, pos.y, pos.z));
		}
	}

	/**
	 * Turns the first character toward the second. Action 24 carries the character's current
	 * position and the facing from AmpedScript.getDir, and goes through the stage rather than
	 * straight to the model.
	 */
	void turn(String from_id, String to_id) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel from = getChara(from_id);
			PlayerViewModel to = getChara(to_id);
			if(from!=null && to!=null){
				PlayerActionEvent pe = PlayerActionEvent.create1(from, 24, 1);
				pe.x = from.pos.x;
				pe.y = from.pos.y;
				pe.z = from.pos.z;
				pe.dir = AmpedScript.getDir(from.pos, to.pos);
				con.getStage().sendEvent(pe);
			}
		}
	}
	
	/**
	 * Rotates the horizontal vector from one character to the other by dir with slopeY and applies
	 * it directly with turnTo.
	 */
	void turn(String from_id, String to_id, float dir) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel from = getChara(from_id);
			PlayerViewModel to = getChara(to_id);
			if(from!=null && to!=null){
				Vector3D tovec = new Vector3D(to.pos.x - from.pos.x, 0, to.pos.z - from.pos.z);
				tovec.slopeY(dir);
				from.turnTo(tovec.x, tovec.z, false);
			}
		}
	}
	
	void setPosition(String pid, Position posi) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) {
				PlayerActionEvent pe = PlayerActionEvent.create1(m, 24, 1);
				pe.x = posi.x;
				pe.y = posi.y;
				pe.z = posi.z;
				pe.dir = posi.dir;
				con.getStage().sendEvent(pe);
			}
		}
	}
	
	/**
	 * Returns null when the character is missing, so callers must check.
	 */
	Position getPosition(String pid) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) {
				return new Position(m.pos, m.dir);
			}
		}
		return null;
	}

	/**
	 * Moves a fraction of the way toward another character; scale 0.5 stops halfway and 1 ends at
	 * its position.
	 */
	void move(String from_id, String to_id, float scale, boolean dash) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel from = getChara(from_id);
			PlayerViewModel to = getChara(to_id);
			if(from!=null && to!=null){
				Vector3D pos = new Vector3D((to.pos.x - from.pos.x) * scale, (to.pos.y - from.pos.y) * scale, (to.pos.z - from.pos.z) * scale);
				from.processAmpedEvent(PlayerActionEvent.create3(from, 22, dash?1:0, from.pos.x + pos.x, from.pos.y + pos.y, from.pos.z + pos.z));	
			}
		}
	}

	/**
	 * Target = position + (sin(dir)·scale, 0, cos(dir)·scale); dir 0 with scale 2 lands 2 units
	 * along +z. The target is returned even when move is false, and a missing character gives a
	 * zero vector.
	 */
	Vector3D moveDir(String pid, float scale, float dir, boolean move, boolean dash) {		
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel p = getChara(pid);
		
			if(p != null) {
				Vector3D vec = new Vector3D(KScript.sin(dir)*scale, 0, KScript.cos(dir)*scale);
				vec.add(p.pos);

				if(move) p.processAmpedEvent(PlayerActionEvent.create3(p, 22, dash?1:0, vec.x, vec.y, vec.z));

				return vec;
			}

			return new Vector3D();
		}
	}
	
	/**
	 * Returns the distance still to travel, computed as the length of pos minus the model's
	 * position at the moment of the call; 0 when the character is missing.
	 */
	float moveDirect(String pid, Vector3D pos, boolean dash) {
		synchronized(KWTManager.PAINT_LOCK) {
			PlayerViewModel m = getChara(pid);
			if(m != null) {
				m.processAmpedEvent(PlayerActionEvent.create3(m, 22, dash?1:0, pos.x, pos.y, pos.z));
				return pos.sub(m.pos).length();
			}
		}
		return 0;
	}

	/**
	 * Reuses the active event camerawork so camera state set by earlier script steps is kept;
	 * otherwise a new one is installed.
	 */
	public Camerawork.Event getEventCamerawork() {
		Camerawork w = con.getCamerawork();
		// 現在のCameraworkがEventだったら、そのまま返す
		if (w instanceof Camerawork.Event) {
			return (Camerawork.Event)w;
		}
		
		Camerawork.Event cw = new Camerawork.Event();
		con.setCamerawork(cw);
		
		return cw;
	}
	
	public void unsetCamera() {
		con.unsetCamera();		
	}
	
	/**
	 * "p" means the local player; other ids go to stage entries, and a missing model is ignored.
	 */
	void setVisibleAmpedModel(String pid,boolean b){
		synchronized(KWTManager.PAINT_LOCK){
			if(pid == null) return;
			if(pid.equals("p")){
				if(con.getPlayer() != null)
					con.getPlayer().setVisible(b);
			}else{
				if(con.getStage().getEntryAmpedModel(pid) != null){
					con.getStage().getEntryAmpedModel(pid).setVisible(b);
				}
			}
		}
	}
	
	/**
	 * Needs an EventScene connector; the stage switch uses mode 9.
	 */
	public void changeStage(String stage){
		StageConnector.EventScene econ = (StageConnector.EventScene)con;
		econ.setEventStage(stage,9);
	}
	
	/**
	 * These setters only queue intent; the scene changes after the talk ends.
	 */
	public void moveEventScene(int eid) {
		nextevent = eid;
	}
	public void moveChallenge(int cid){
		nextchallenge = cid;
	}
	public void moveTraining(){
		nextTraining = true;
	}

	public void moveWorldMap(){
		nextworldmap = true;
	}
	
	public void moveMyRoom(){
		nextMyRoom=true;
	}
	public void moveLocalMyRoom(){
		nextLocalMyRoom=true;
	}
	
	public void enterTrainingRoom(){
		nextGATTrainingRoom=true;
	}
	public void enterGuardianRoom(){
		nextGuardianRoom = true;
	}
	
	public void exitRoom(){
		nextExitRoom=true;
	}
	public void moveLounge(int lid,int wmaplink){
		nextlounge = lid;
		nextloungewmaplink = wmaplink;		
	}
	
	/**
	 * Refreshes the amount from the client's items before changing visibility; without a client
	 * the last value stays.
	 */
	public void showMoney(boolean b) {
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped != null) {
			UserItems i = amped.getUserItems();
			money.set(i.getGameMoney());
		}
		money.setVisible(b);
	}
	public void updateMoney(int m) {
		money.set(m);
	}
		

	/**
	 * Shows the score reward. When the rank-up episode panel is enabled, it also compares the
	 * episode rank of the rank reached by oldscore+getscore with that of the user's current rank
	 * and shows the episode panel if it rose.
	 */
	public void getScore(int oldscore, int getscore) {
		TournamentRewardPanel p = new TournamentRewardPanel();
		p.setup(oldscore, getscore, 0);
		resetSkip();
		AmpedDialog.showAmpedDialog(p, getKWTManager());
		if(RankupEpisodePanel.isShow()){
			UserData ud = con.getUserData();
			int eprank = ud.guardian.getEpisodeRank(GameSetting.getSetting().rank.getRank(oldscore+getscore).idx);
			int oldeprank = ud.guardian.getEpisodeRank(ud.info.getRank(true).idx);
			if(eprank > oldeprank) {
				RankupEpisodePanel r = new RankupEpisodePanel(eprank);
				AmpedDialog.showAmpedDialog(r, getKWTManager());
			}
		}
		updateSkip();
	}

	/**
	 * Folds kind 22 items into addgm and kind 23 items into addrm as id times count, with a count
	 * of 0 or 1 counted once. Example: kind 22, id 500, num 3 adds 1500. The remaining items are
	 * shown in panels of nine.
	 */
	public void getTreasure(int gm, UserItems.Item[] i) {
		if(gm > 0 || (i != null && i.length > 0)) {
			int addgm = gm;
			int addrm = 0;
			UserItems.Item[] addi = null;
			if(i != null) {
				ArrayList rest = new ArrayList();
				for(int l = 0; l < i.length;l++) {
					if(i[l] != null) {
						switch(i[l].kind) {
							case 22:
								addgm += i[l].id*(i[l].num>1? i[l].num:1);
								break;
							case 23:
								addrm += i[l].id*(i[l].num>1? i[l].num:1);
								break;
							default:
								rest.add(i[l]);
								break;
						}
					}
				}
				if(rest.size()>0) addi = (UserItems.Item[])rest.toArray(new UserItems.Item[rest.size()]);
			}
			// More than nine items are split into panels of nine, with both amounts on the first
			// panel only. Example: 20 items give panels of 9, 9 and 2; exactly nine stays on the
			// single-panel path.
			if(addi != null && addi.length > 9) {
				resetSkip();
				for(int n = 0; n < addi.length; n += 9) {
					UserItems.Item[] lis = TalkScript.getArray(addi, n ,n + 9);
					TreasureGetPanel2 t = new TreasureGetPanel2();
					t.setup((n == 0 ? addgm : 0),(n == 0 ? addrm : 0),lis);
					AmpedDialog.showAmpedDialog(t, getKWTManager());
				}
				updateSkip();
			} else {
				TreasureGetPanel2 t = new TreasureGetPanel2();
				t.setup(addgm,addrm,addi);
				resetSkip();
				AmpedDialog.showAmpedDialog(t, getKWTManager());
				updateSkip();
			}
		}
	}
	
	public void getQuestProgress(int from, int get, int max) {
		TournamentRewardPanel p = new TournamentRewardPanel();
		p.setupQuestProgress(from, get, max);
		resetSkip();
		AmpedDialog.showAmpedDialog(p, getKWTManager());
		updateSkip();
	}
	
	public void getRank(RankData.Rank r) {
		RankGetPanel p = new RankGetPanel();
		p.setData(r);
		AmpedDialog.showAmpedDialog(p, getKWTManager());
	}
	
	/**
	 * 0 when there is no client, no guild, or the user is not a member.
	 */
	public int getGuildAuth(){
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return 0;
		
		GuildData gd = amped.getGuildData();
		if(gd == null) return 0;
		
		GuildData.Member m = gd.getMember(amped.getUserInfo().useridhash);
		return m==null ? 0 : m.auth;
	}
	
	public String getGuildName(){
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return "";
		
		GuildData gd = amped.getGuildData();
		if(gd == null) return "";
		
		return gd.name;
	}
	
	public int getMixselectRare() {
		if(mixselect == null) return 0;
		
		return mixselect.getRare();
	}
	
	public int getAccsPotentialSkillPow() {
		return mixselect==null ? 0 : mixselect.getAccsPotentialSkillPow();
	}
	public int getAccsPotentialExp() {
		return mixselect==null ? 0 : mixselect.getAccsPotentialExp();
	}
	
	/**
	 * Rule helpers act only under DeathmatchRule; other rules give 0 or do nothing.
	 */
	public int getGameResult() {
		StageRule rule = con.getStage().rule;
		if(rule instanceof DeathmatchRule)
			return ((DeathmatchRule)rule).getGameResult();
		return 0;
	}
	
	public void showGameover() {
		StageRule rule = con.getStage().rule;
		if(rule instanceof DeathmatchRule)
			((DeathmatchRule)rule).showGameover(true);
	}

	public void checkGameset() {
		StageRule rule = con.getStage().rule;
		if(rule instanceof DeathmatchRule)
			((DeathmatchRule)rule).checkGameset();
	}
	
	/**
	 * The shutter is opened first so the making panel is visible; show blocks until the panel
	 * closes.
	 */
	public void showCharacterMaking() {
		CharaMakingPanel cmp = new CharaMakingPanel();
		cmp.setTalkPanel(this);
		cmp.setStageConnector(con);

		synchronized(KWTManager.PAINT_LOCK){
			ShutterManager.getManager().open();
		}
		resetSkip();
		cmp.show(this,null);
		updateSkip();
	}

	public void showCharacterMaking2() {
		CharaMakingPanel2 cmp2 = new CharaMakingPanel2(scp.eventid);
		cmp2.setTalkPanel(this);
		cmp2.setStageConnector(con);

		synchronized(KWTManager.PAINT_LOCK){
			ShutterManager.getManager().open();
		}
		resetSkip();
		cmp2.show(this,null);
		updateSkip();
	}
	
	/**
	 * Plays the title pop-in, holds 1 s, plays it out, waits 0.5 s, then removes the container.
	 */
	public void popupTitle() {
		Container c = new Container();
		resetSkip();
		LookAndFeel laf = LookAndFeel.getLAF();
		KWTStruct srt = laf.getKWTStruct("kwtdocs/poptitle.kwt");
		c.setStruct(srt);
		c.bnd.set(srt.bnd);
		add(c);
		try {
			c.play(0, 5, 15, 1);
			while(c.isAnimating()) Thread.sleep(50);
			Thread.sleep(1000);
			c.play(10, 15, 20, 1);
			while(c.isAnimating()) Thread.sleep(50);
			Thread.sleep(500);
		} catch(Exception e) {
			return;
		}
		remove(c);
		updateSkip();
	}
	
	/**
	 * Clears and hides the current effect; a null or empty source leaves it empty, otherwise the
	 * named KWT becomes the new struct.
	 */
	public void setBackefx(String src) {
		if(backefx == null) return;

		backefx.setVisible(false);
		backefx.clear();
		if(backefx == null) return;
		if(src == null || src.equals("")) {
			return;
		}

		LookAndFeel laf = LookAndFeel.getLAF();
		KWTStruct srt = laf.getKWTStruct("kwtdocs/" + src + ".kwt");
		if(srt != null) backefx.setStruct(srt);
	}
	/**
	 * Blocks until the effect animation finishes.
	 */
	public void useBackefx(int sf, int ef, int spd, int lpc) {
		if(backefx == null) return;
		resetSkip();
		backefx.setVisible(true);
		try {
			backefx.play(sf, ef, spd, lpc);
			while(backefx.isAnimating()) Thread.sleep(50);
		} catch(Exception e) {
			return;
		}
		updateSkip();
	}
	/**
	 * Adds the fairy gacha board and plays its opening. Its resetSkip is balanced by
	 * closeFairyGacha's updateSkip.
	 */
	public void startFairyGacha(int list, int ill) {
		fgp = new FairyGachaPanel(getKWTManager(),list,ill);
		resetSkip();
		add(fgp);
		try {
			fgp.play(0, 10, 25, 1);
			while(fgp.isAnimating()) Thread.sleep(50);
			fgp.setBoard(); 
		} catch(Exception e) {
			return;
		}
	}
	public void resetFairyGacha() {
		fgp.resetPreview();
	}
	/**
	 * Polls the panel's static selection every 100 ms. -1 closes the preview, plays the board out
	 * and returns -1; 1 runs the trade and returns 1; any exception returns -1.
	 */
	public int selectFairyGacha() {
	try {
		TalkScript scp = curscp(); 
		for(;;) {
			if(FairyGachaPanel.selected == -1) {
				fgp.closePreview();
				fgp.play(10, 0, 25, 1);
				Thread.sleep(400);
				return -1;
			} else if(FairyGachaPanel.selected == 1) {
				FairyGachaList fgl = GameSetting.getSetting().fairygacha[fgp.list];
				GetAmped2 amped = GetAmped2.getAmped2();
				UserItems items = amped.getUserItems().clone();
				UserItems.Item give = fgp.getGiveItem();
				items.removeItem(give);
				// A trade needs a give item and at least one set. The server receives list,
				// required-item index, set count, lounge id and NPC id, and returns the rewards,
				// which are added to a cloned item list.
				if(give != null && FairyGachaPanel.tradesetnum >= 1) {
					int l = 4;
					int[] tradeparam = new int[l+1];
					tradeparam[0] = fgp.list;
					tradeparam[1] = fgl.getReqItemIdx(give.kind, give.id);
					tradeparam[2] = FairyGachaPanel.tradesetnum;
					tradeparam[3] = scp.loungeid;
					tradeparam[4] = npcid;
					rewardquestitem = (UserItems.Item[])amped.command("fairygacha", tradeparam);
					if(rewardquestitem == null) return -1;

					for(int n = 0; n < rewardquestitem.length; n++) {
						items.addItem(rewardquestitem[n], false, true);
					}
					UserData ud = con.getUserData();
					UserItems.Item[] bi = fgl.getBonusItem(ud,FairyGachaPanel.tradesetnum);
					if(bi != null){
						ArrayList bil = new ArrayList();
						for(int i = 0; i < bi.length; i++){
							int hasnum = ud.items.hasItems(bi[i].kind,bi[i].id);
							// A bonus item is kept only if it fits under the item cap. Example:
							// cap 99, 98 owned and a bonus of 2 is dropped.
							if(UserItems.getMaxItemNum(bi[i].kind,bi[i].id) >= hasnum + bi[i].num){
								bil.add(bi[i]);
							}
						}
						if(bil != null && bil.size() > 0){
							bi = new UserItems.Item[bil.size()];
							bi = (UserItems.Item[])bil.toArray(new UserItems.Item[bil.size()]);
							fgp.addBonusItems(bi);
							for(int n = 0; n < bi.length; n++) {
								items.addItem(bi[n], false, false);
							}
						}
					}
					
					TalkFlags tf = amped.getUserData().talkflags.clone();
					if(tf != null) {
						// Talk flag 459 is raised by the number of sets traded before the new
						// flags and items are pushed.
						tf.setValue(459, tf.getValue(459) + FairyGachaPanel.tradesetnum);
						amped.updateUserData(tf);
					}				
					amped.updateUserData(items);
					scp.updateUserData();
					Thread.sleep(300);
					fgp.setIcons();
					fgp.presentAnime();
					// The waits cover the present animation, 9.5 s for type 4 and 10 s otherwise;
					// the selection is then reset to 0 for the next round.
					if(fgp.type == 4) Thread.sleep(9500);
					else Thread.sleep(10000);
					FairyGachaPanel.selected = 0;
					fgp.setGiveHistory();
					return 1;
				} else {
					return -1;
				}
			} else {
				Thread.sleep(100);
			}
		}			
	} catch(Exception e) {
		return -1;
	}
	}
	/**
	 * Returns the give history and replaces rewardquestitem with the bonus items, so
	 * getRewardQuestItem reports them afterwards.
	 */
	public int closeFairyGacha() {
		int gh = fgp.getGiveHistory();
		rewardquestitem = fgp.getBonusItems();
		fgp.clear();
		updateSkip();
		return gh;
	}
	public int getFairyGachaTradeNum() {		
		return FairyGachaPanel.tradesetnum;
	}
	
	/**
	 * The dice dialog is centred and wrapped in a container from sugoroku.kwt that plays frames 0
	 * to 10; closeDiceGame plays them back.
	 */
	public void startDiceGame(int id, int position) {
		resetSkip();
		dgd = new DiceGameDialog(id, position);
		dgd.setStageConnector(con);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		((DiceGameDialog)dgd).p.setPosition(v.x * 0.5F, v.y * 0.5F);
		((DiceGameDialog)dgd).updateMatrix();

		dicecnt = new Container();
		KWTStruct dicestr = LookAndFeel.getLAF().getKWTStruct("kwtdocs/sugoroku.kwt");
		dicecnt.setStruct(dicestr);
		((Container)dicecnt).bnd.set(dicestr.bnd);
		dicecnt.add(dgd);
		dicecnt.play(0, 10, 25, 1);

		add(dicecnt);
	}
	Container dicecnt;
	public void closeDiceGame() {
		dicecnt.play(10, 0, 25, 1);
		dgd.close();
		updateSkip();
	}
	/**
	 * The dice accessors below pass straight through to dgd and need startDiceGame to have run
	 * first.
	 */
	public void setUpDice() {
		dgd.setUpDice();
	}
	public boolean diceRolled() {
		return dgd.diceRolled();
	}
	public boolean cardClicked() {
		return dgd.cardClicked();
	}
	public int getCardPick() {
		return dgd.cardPick;
	}
	public int dicePosition() {
		return dgd.position;
	}
	public int rollDice() {
		return dgd.rollDice();
	}
	public boolean endRollDice() {
		return dgd.endRollDice();
	}
	public void runAnimation() {
		dgd.runAnimation();
	}
	public int rollDice(int set) {
		return dgd.rollDice(set);
	}
	public void spaceEffectText() {
		dgd.spaceEffectText();
	}
	public int getSpaceEffect() {
		return dgd.getSpaceEffect();
	}
	public int getRate() {
		return dgd.getRate();
	}
	public int getCardMax() {
		return dgd.cardMax;
	}
	public String getCardType(int choice) {
		return dgd.getCardType(choice);
	}
	public int getCardEffect() {
		return dgd.getCardEffect();
	}
	public String getCardDummy(int choice) {
		return dgd.getCardDummy(choice);
	}
	public void boredEmo() {
		dgd.boredEmo();
	}
	
	/**
	 * Uses curscp's user data so a nested talk trades against its own view of items.
	 */
	public void startNPCTrade(int tradetype, int listid) {
		npctrade = new NPCTradePanel(tradetype);
		npctrade.setData((int)listid, curscp().ud);
		resetSkip();
		
		AmpedDialog.showNonModalAmpedDialog(npctrade, 0, -48, getKWTManager());
		
		
	}
	public void endNPCTrade() {
		npctrade.close();
		npctrade = null;
		updateSkip();
		requestFocus();
	}
	
	public void refreshNPCTrade() {
		npctrade.refresh(curscp().ud);
	}
	
	/**
	 * Re-enables the dialog's parent, then polls every 100 ms until the panel reports a non-zero
	 * event; an exception, for example an interrupt, returns -1.
	 */
	public int npcTradeEvent() {
		try {
			npctrade.getParent().setEnabled(true);
			for(;;) {
				int e = npctrade.getEvent();
				if(e != 0) return e;
				Thread.sleep(100);
			}
 		} catch(Exception ex) {
			return -1;
 		}
	}

	public int[] getNPCTradeResult(){
		return npctrade.getResult();
	}
	
	/**
	 * Medal trade category remembered between sessions: endNPCMedalTrade saves it and
	 * startNPCMedalTrade reopens on it.
	 */
	int category;
	
	public void startNPCMedalTrade(int listid) {
		medaltrade = new NPCMedalTradePanel();
		medaltrade.setData(scp.ud, category,listid);
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(medaltrade, 0, -105, getKWTManager());
	}
	
	public void endNPCMedalTrade() {
		category = medaltrade.category;
		medaltrade.close();
		updateSkip();
		requestFocus();
	}
	
	/**
	 * Takes the selection and resets it to -1 so the next call waits for a new one.
	 */
	public int selectTradeMedal(int listid){
		try {
			medaltrade.getParent().setEnabled(true);
			for(;;) {
				if(medaltrade.selected!=-1){
					int e = medaltrade.selected;
					medaltrade.selected=-1;
					return e;
				}
				Thread.sleep(100);
			}
 		} catch(Exception e) {
			return -1;
		}
	}
	public boolean isInfoPanelTradeMedal(){
		return medaltrade.infopaneltrade;
	}
	
	public void startNPCBingoTrade(int listid) {
		bingotrade = new BingoTradePanel();
		bingotrade.setData(scp.ud, listid);
		resetSkip();
		// In pad-control mode the dialog is built by hand and centred; otherwise the shared
		// non-modal helper places it.
		if ( KWTManager.PS4_CONTROL ) {
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			AmpedDialog d = new AmpedDialog();
			d.setModal( false );
			d.setContainer( bingotrade );
			d.setPosition( new Vector2D( v.x * 0.5f, v.y * 0.5f ), v );
			d.updateMatrix();
			d.show( this, null );
		} else {
			AmpedDialog.showNonModalAmpedDialog(bingotrade, 0, 0, getKWTManager());
		}
	}
	
	public void endNPCBingoTrade(){
		bingotrade.close();
		updateSkip();
		requestFocus();
	}
	
	/**
	 * Event 1 returns -2 and event 2 returns the selected entry; other events keep polling.
	 */
	public int selectTradeBingo(int listid){
		try {
			bingotrade.getParent().setEnabled(true);
			for(;;) {
				switch(bingotrade.getEvent()) {
					case 1: return -2;
					case 2: return bingotrade.getSelected();
				}
				Thread.sleep(100);
			}
 		} catch(Exception e) {
			return -1;
		}
	}
	
	/**
	 * If the bingo panel throws, any pending bingo reward is shown once and then cleared.
	 */
	public void startBingoGame(){
		if(bingotrade != null){
			BingoData.BingoCardData card = bingotrade.getResult();
			if(card != null){
				try {
					resetSkip();
					BingoGamePanel bgp = new BingoGamePanel();
					bgp.setData(0, card);
					bgp.show(getKWTManager());
					updateSkip();
				} catch(Exception ex) {
					ex.printStackTrace();
					if(GetAmped2.getAmped2().bingoreward != null){
						TreasureGetPanel2 t = new TreasureGetPanel2();
						t.setup(0,0,new UserItems.Item[]{GetAmped2.getAmped2().bingoreward});
						AmpedDialog.showAmpedDialog(t, getKWTManager());
						GetAmped2.getAmped2().bingoreward = null;
					}
				}
			}
		}
	}
	
	/**
	 * Clones the trade entry so the shared list is untouched, records the trade in the active
	 * script's result, and removes the requirements times num. Example: item count 2 and 5 of a
	 * requirement with num 3 records 6 and removes 15. A negative index returns null.
	 */
	public UserItems.TerminableItem[] getNPCTradeItem(int listid, int idx, int num) {
		if(idx < 0) return null;
		
		NPCTradeList tradelist = GameSetting.getSetting().npctrade[listid];
		tradelist.cheatcheck();
		NPCTradeList.TradeItem ti = (NPCTradeList.TradeItem)tradelist.item[idx].clone();		
		
		TalkScript scp = curscp();
		scp.result.getNpcTradeItem(listid, idx, (short)(ti.item.num * num));
		
		for(int l = 0; l < ti.req.length; l++) {
			UserItems.Item r = ti.req[l];
			scp.removeItem(r.kind, r.id, r.num*num);
		}
		
		ti.item.num *= num;
		return new UserItems.TerminableItem[]{ti.item};
	}

	/**
	 * Required medals = first requirement × bingo play count, or × 1 with no bingo panel; for
	 * example 10 × 3 = 30.
	 */
	public int getNPCTradeReqMedal(int listid, int idx) {
		if(idx < 0) return -1;
		int times = 1;
		if(bingotrade != null) times = bingotrade.playnum;
		NPCTradeList.TradeItem ti = ((NPCTradeList.TradeItem)GameSetting.getSetting().npctrade[listid].item[idx].clone());
		return ti.req[0].num*times;
	}
	
	public int getPlayBingoNum(){
		return bingotrade==null ? 1 : bingotrade.playnum;
	}

	public UserItems.Item[] getMultipleBingoPrize(){
		return bingotrade==null ? null : bingotrade.multipleprize;
	}
	
	/**
	 * With newwindow a new panel is built and shown only if its list is non-empty; otherwise the
	 * existing panel's data is refreshed. Returns the list length.
	 */
	public int startRankChallenge(boolean newwindow) {
		if(newwindow) {
			rankchallenge = new RankChallengePanel();
		}
		rankchallenge.setData(scp.ud.items);
		if(newwindow && rankchallenge.list.length > 0) {
			AmpedDialog.showNonModalAmpedDialog(rankchallenge, 0, -48, getKWTManager());
		}
		return rankchallenge.list.length;
	}
	
	public void endRankChallenge(){
		rankchallenge.close();
		requestFocus();
	}
	
	/**
	 * -2 means still pending and -1 means cancelled. A pick is reset to -2 for the next call and
	 * turned into -2 if the price cannot be paid, using real money for money type 1 and game money
	 * otherwise. Example: price 5000 with 3000 available returns -2.
	 */
	public int selectChallengeRank() {
		try {
			while(rankchallenge.selected < -1) Thread.sleep(100);
			if(rankchallenge.selected == -1) {
				return -1;
			} else {
				int s = rankchallenge.selected;
				rankchallenge.selected = -2;
				RankData.Rank rank = rankchallenge.list[s];
				if(rank.moneytype == 1) {
					if(scp.ud.items.getRealMoney() < rank.price) s = -2;
				} else {
					if(scp.ud.items.getGameMoney() < rank.price) s = -2;
				}
				if(s >= 0) playSound(1015);
				return s;
			}
		} catch(Exception e) {
			return -1;
		}
	}
	
	public void applyRankChallenge(int s) {
		RankData.Rank r = rankchallenge.list[s];
		scp.result.challengeRank(r.idx);
	}
	
	public void showNPCIntro() {
		NPCIntroPanel nip = new NPCIntroPanel(this);
		nip.setStageConnector(con);
		resetSkip();
		AmpedDialog.showAmpedDialog(nip, 0, -64, getKWTManager());
		updateSkip();
	}
	
	public void showTutorialExit(){
		tutorialexitpanel = new TutorialExitPanel();
		KWTManager m = this.getKWTManager();
		tutorialexitpanel.setStageConnector(con);
		resetSkip();
		tutorialexitpanel.show(m);	
	}
	public void closeTutorialExit() {
		tutorialexitpanel.close();
		updateSkip();
		requestFocus();
	}
	public boolean isTutorialExit(){
		return TutorialExitPanel.isExit;
	}
	public boolean isTutorialSkip(){
		return tutorialexitpanel.isSkip;
	}
	
	public void startBlacksmithSelect() {
		bsselect = new BlacksmithSelectPanel();
		refreshBlacksmith();
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(bsselect, 0, -24, getKWTManager());
	}
	public void endBlacksmithSelect() {
		bsselect.close();
		bsselect = null;
		updateSkip();
		requestFocus();
	}
	public void refreshBlacksmith() {
		bsselect.setData(con.getUserData().info, scp.ud.items);
	}
	public int blacksmithEvent() {
		try {
			bsselect.getParent().setEnabled(true);
			for(;;) {
				int e = bsselect.getEvent();
				if(e != 0) return e;
				Thread.sleep(100);
			}
		} catch(Exception e) {
			return -1;
		}
	}
	public int[] getBlacksmithResult() {
		return bsselect.getResult();
	}
	
	/**
	 * The panel sits 48 units above centre, 38 when mix slots are enabled, and only then receives
	 * the remembered material ids.
	 */
	public void startMixSelect() {
		GameSetting set = GameSetting.getSetting();
		int y = -48;
		if(set.mixslotenabled) y += 10;
		mixselect = new MixSelectPanel(scp.getFlag(304));
		mixselect.setData(con.getUserData().info, scp.ud.items, set.mixslotenabled ? mixaccsid : null);
		((MixSelectPanel)mixselect).p.setPosition(0, y);
		resetSkip();
		if ( KWTManager.PS4_CONTROL ) {
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			AmpedDialog d = new AmpedDialog();
			d.setModal( false );
			d.setContainer( mixselect );
			d.setPosition( new Vector2D( v.x * 0.5f, v.y * 0.5f + y), v );
			d.updateMatrix();
			d.show( this, null );
		} else {
			AmpedDialog.showNonModalAmpedDialog(mixselect, 0, y, getKWTManager());
		}
	}
	/**
	 * With mix slots enabled, the chosen materials are copied back into mixaccsid, which has three
	 * slots. Stock data in item param 18 is put into the result and written at once.
	 */
	public void endMixSelect() {
		mixselect.close();
		if(GameSetting.getSetting().mixslotenabled) {
			int[] id = mixselect.getMatList();
			for(int n = 0; n < id.length; n++) {
				mixaccsid[n] = id[n];
			}
			Object o = mixselect.items.getParam(18);
			if(o instanceof HashMap) {
				scp.result.mixstock = (HashMap)o;
				writeFlags();
			}
		}
		updateSkip();
		requestFocus();
	}
	/**
	 * Unlike the other pollers, an exception here returns 1.
	 */
	public int mixevent() {
		try {
			mixselect.getParent().setEnabled(true);
			for(;;) {
				if(mixselect.event >= 0) {
					int e = mixselect.event;
					mixselect.event = -1;
					return e;
				}
				Thread.sleep(100);
			}
		} catch(Exception e) {
			return 1;
		}
	}
	
	/**
	 * Mixes on the server and replays the mix on the client. Ticket mixes send {1, useticket},
	 * with ticket 11 when ticketNum is 1 and 13 otherwise for the first mix. Material mixes cost
	 * the materials' rare value × basemixcost, so rare 3 at 100 costs 300. The server returns a
	 * seed, and MixMachine.mix with the same seed rebuilds the results on cloned info, items and
	 * flags before they are pushed.
	 */
	public int showMixResult(final String c1, final String c2, final String c3, final String c4, final String c5, final String c6, final int mixNum, final int ticketNum) {
		if(mixselect == null) return -1;
		final GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return -1;
		Object mixres = mixselect.getResult();
		if(mixres == null) return -1;
		
		int cost = 0;
		int[] usemat = null;
		int useticket = -1;
		Object o;
		try {
			if(mixNum>0){
				if(mixNum==1) useticket = ticketNum==1?11:13;
				o = amped.command("mix_skill", new Object[]{1,useticket});
			}else{
				usemat = (int[])RaldelinUtil.argv(mixres, 3);
				cost =  MixSelectPanel.getRare(usemat)*GameSetting.getSetting().basemixcost;
				o = amped.command("mix_skill", mixres);
			}
		} catch(Exception ex) {
			return -1;
		}
		long seed = (Long)o;
		
		UserData ud = amped.getUserData();
		UserInfo info = ud.info.clone();
		UserItems items = ud.items.clone();
		UserTalkFlags talk = ud.talkflags.clone();
		final UserItems.Item a = items.getItem(5, RaldelinUtil.argi(mixres, 1));
		if(a == null) return -1;
		
		MixMachine mix = GameSetting.getSetting().mixmachine;
		final MixMachine.MixResult[] mr = mix.mix((int[])RaldelinUtil.argv(mixres, 3), RaldelinUtil.argi(mixres, 2), seed, info);
		MixMachine.apply(mr, cost, usemat, useticket, a, info, items, talk);
		amped.updateUserData(new Object[]{info, items, talk});
		scp.updateUserData();
		updateMoney(amped.getUserItems().getGameMoney());

		final int[] ticket = new int[]{scp.getHasItemNum(15,11),scp.getHasItemNum(15,13)};
		final  MixResultPanel mrp = new MixResultPanel(mixNum,ticketNum,ticket);
		mrp.setResults(mr);
		
		// The result line is typed one second later while the result dialog is open. 0 irregular
		// results pick c1, 1 picks c2, 2 picks c3 and more pick c4. c6 is appended when mixNum <
		// ticketNum, or else c5 on a first mix when either ticket is held.
		KWTManager.getEventQueue().postEvent(new TimerEvent(1000, null) {
			public void timerInvoked(TimerEvent e) {
				int num = 0;
				for(int l = 0; l < mr.length; l++) {
					if(mr[l] != null && mr[l].irregular) num++;
				}

				String msg = num==0?c1:num==1?c2:num==2?c3:c4;
			

				if(mixNum < ticketNum){
					msg = msg+c6;
				}else{
					if(mixNum==0&&(ticket[0]!=0||ticket[1]!=0)) msg = msg+c5;
				}				
				TalkPanel.this.message(msg);
			}
		});

		resetSkip();
		playSound(1108);
		AmpedDialog.showAmpedDialog(mrp, getKWTManager());
		updateSkip();
	
		// When no retry tickets are left, the server is told that the mix session ended.
		int retrynum = mrp.getRetryTicketNum();
		if(retrynum <= 0) {
			amped.onewayCommand(null, "mix_skill", 2);
		}
		return retrynum;
	}
	
	/**
	 * Reuses mixselect as a PotentialSelectPanel placed 96 units above centre, with the remembered
	 * accessory ids.
	 */
	public void startPotentialSelect() {
		int y = -96;
		mixselect = new PotentialSelectPanel();
		mixselect.setData(con.getUserData().info, scp.ud.items, mixaccsid);
		((MixSelectPanel)mixselect).p.setPosition(0, y);
		resetSkip();
		if ( KWTManager.PS4_CONTROL ) {
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			AmpedDialog d = new AmpedDialog();
			d.setModal( false );
			d.setContainer( mixselect );
			d.setPosition( new Vector2D( v.x * 0.5f, v.y * 0.5f + y), v );
			d.updateMatrix();
			d.show( this, null );
		} else {
			AmpedDialog.showNonModalAmpedDialog(mixselect, 0, y, getKWTManager());
		}
	}
	
	public void endPotentialSelect() {
		mixselect.close();
		if(mixselect.ai != null) {
			mixaccsid[0] = mixselect.ai.id;
		}
		updateSkip();
		requestFocus();
	}
	
	public int potentialevent() {
		try {
			mixselect.getParent().setEnabled(true);
			((PotentialSelectPanel)mixselect).updateButton();
			for(;;) {
				if(mixselect.event >= 0) {
					int e = mixselect.event;
					mixselect.event = -1;
					return e;
				}
				Thread.sleep(100);
			}
		} catch(Exception e) {
			return 1;
		}
	}
	
	/**
	 * Opens an accessory's potential: requires a selected accessory with maximum potential
	 * experience and skill power below 20. The server returns a seed that MixMachine.openPotential
	 * replays; ret[0] is the new power. A gain of 0 or less picks c[0], 1 picks c[1], 2 or more
	 * picks c[2]; for example power 5 to 7 picks c[2].
	 */
	public int showOpenPotentialResult(final boolean useTicket, final String ... c) {
		if(mixselect == null) return -1;
		final GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return -1;
		UserItems.Item accs = mixselect.getAccs();	
		if(accs == null) return -1;
		if(!mixselect.items.getItemAdditionalData().isMaxPotentialExp(accs.id)) return -1;
		if(accs.getPotentialSkillPow() >= 20) return -1;
		Object[] arg = {accs.id, useTicket};
		Object o;
		try {
			o = amped.command("open_potential", arg);
		} catch(Exception ex) {
			return -1;
		}
		long seed= ((Long)RaldelinUtil.argv(o, 0)).longValue();
		UserData ud = amped.getUserData();
		UserInfo info = ud.info.clone();
		UserItems items = ud.items.clone();
		MixMachine mix = GameSetting.getSetting().mixmachine;
		final int pow = accs.getPotentialSkillPow();
		final int[] ret = mix.openPotential(accs.id, seed, info, items, useTicket);
		amped.updateUserData(new Object[]{info, items});
		scp.updateUserData();
		updateMoney(amped.getUserItems().getGameMoney());
		
		KWTManager.getEventQueue().postEvent(new TimerEvent(1000, null) {
			public void timerInvoked(TimerEvent e) {
				int num = ret[0] - pow;
				int no = 0;
				if(num <= 0){
					no = 0;
				}else if(num < 2){
					no = 1;
				}else{ 
					no = 2;
				}
				String msg = c[no];
				TalkPanel.this.message(msg);
			}
		});

		resetSkip();
		playSound(1108);
		
		int y = -96;
		PotentialResultPanel prp = new PotentialResultPanel();
		prp.p.setPosition(0, y);
		MixMachine.MixResult r = new MixMachine.MixResult();
		r.force = pow;
		// The result is shown as irregular when the power did not rise.
		r.irregular = (ret[0] <= pow);
		final UserItems.Item iaccs = items.getItem(5, accs.id);
		r.skill = iaccs.getPotentialSkill();
		prp.setResults(new Object[]{r, ret[0]-pow,iaccs});		
		if ( KWTManager.PS4_CONTROL ) {
			Vector2D v = LookAndFeel.getLAF().getSizeDimension();
			AmpedDialog d = new AmpedDialog();
			d.setModal( false );
			d.setContainer( prp );
			d.setPosition( new Vector2D( v.x * 0.5f, v.y * 0.5f + y), v );
			d.updateMatrix();
			d.show( this, null );

		} else {
			AmpedDialog.showAmpedDialog(prp, 0, y, getKWTManager());
		}
		updateSkip();
		return 0;
	}
	
	/**
	 * Removes a potential skill; the server call must succeed before the local closePotential is
	 * applied, and an accessory without a skill returns -1.
	 */
	public int showClosePotentialResult(final String ... c) {
		if(mixselect == null) return -1;
		final GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return -1;
		Object mixres = mixselect.getResult();
		if(mixres == null) return -1;
		final UserItems.Item accs = mixselect.getAccs();		
		if(accs == null) return -1;
		if(accs.getPotentialSkill() == 0) {
			System.out.println("no have skill");
			return -1;
		}

		Object[] arg = {accs.id};
		try {
			amped.command("close_potential", arg);
		} catch(Exception ex) {
			System.out.println("showClosePotentialResult ex:" +ex);
			return -1;
		}
		UserData ud = amped.getUserData();
		UserInfo info = ud.info.clone();
		UserItems items = ud.items.clone();
		MixMachine mix = GameSetting.getSetting().mixmachine;
		mix.closePotential(accs.id,info, items);
		amped.updateUserData(new Object[]{info, items});
		scp.updateUserData();
		updateMoney(amped.getUserItems().getGameMoney());
		
		KWTManager.getEventQueue().postEvent(new TimerEvent(1000, null) {
			public void timerInvoked(TimerEvent e) {
			}
		});

		resetSkip();
		playSound(1108);
		updateSkip();
		return 0;
	}
	
	public void startAlchemy() {
		alchemy = new AlchemyPanel();
		alchemy.setData(con.getUserData());
		((AlchemyPanel)alchemy).p.setPosition(0, -80);
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(alchemy, 0, -80, getKWTManager());
	}
	public void endAlchemy() {
		alchemy.close();
		updateSkip();
		requestFocus();
	}
	public int alchemyevent() {
		try {
			alchemy.getParent().setEnabled(true);
			for(;;) {
				if(alchemy.event >= 0) {
					int e = alchemy.event;
					alchemy.event = -1;
					return e;
				}
				Thread.sleep(100);
			}
		} catch(Exception e) {
			return 1;
		}
	}	
	public int showAlchemyResult(final String c0, final String c1, final String c2) {
		final GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return -1;
		final AlchemyMachine.Info ai = alchemy.getResult();
		if(ai == null) return -1;
		UserData ud = amped.getUserData();
		if(!AlchemyMachine.checkValid(ai, ud.items)) return -1;
		long time;
		try {
			Object o = amped.command("alchemy", ai);
			time = ((Number)o).longValue();
		} catch(AmpedException ex) {
			return -1;
		}
		UserItems items = ud.items.clone();
		Object o = AlchemyMachine.alchemy(ud.info.name, items, ai, time);
		UserItems.Item result = (UserItems.Item)RaldelinUtil.argv(o, 0); 
		final int serifid = RaldelinUtil.argi(o, 1);
		if(result == null) return -1;
		try {
			AlchemyMachine.apply(items, result, ai);
		} catch(AmpedException ex) {
			return -1;
		}
		amped.updateUserData(items);
		scp.updateUserData();
		updateMoney(amped.getUserItems().getGameMoney());
		
		final String mes = serifid == 0 ? c0 : serifid == 1 ? c1 : c2;
		KWTManager.getEventQueue().postEvent(new TimerEvent(800, null) {
			public void timerInvoked(TimerEvent e) {
				TalkPanel.this.message(mes);
			}
		});
		
		alchemy.showResult(serifid == 0 || serifid == 1, result, getKWTManager());
		resetSkip();
		updateSkip();
		return 0;
	}

	public int showGuildGoodsList() {
		GuildGoodsListPanel gg = new GuildGoodsListPanel();
		resetSkip();
		playSound(1029);
		AmpedDialog.showAmpedDialog(gg, getKWTManager());
		updateSkip();
		return gg.buyed;
	}
	
	/**
	 * Pending talk results are written first so the donation works on current data; returns 1 on
	 * success and 0 on any error.
	 */
	public int donateGuild(int gm) {
		writeFlags();
		GetAmped2 amped = GetAmped2.getAmped2();
		try{ 
			amped.updateUserData(amped.command("donate_guild", new Integer(gm)));	
			
			money.set(amped.getUserItems().getGameMoney());					
			return 1;
		}catch(Exception e) 
		{
			e.printStackTrace();
		
		}
		return 0; 
	}
	
	public int showChallengePanel(int type) {
		ChallengeListPanel clp = new ChallengeListPanel();
		clp.setStageConnector(con);
		clp.setType(type);
		resetSkip();
		playSound(1029);
		AmpedDialog.showAmpedDialog(clp, getKWTManager());
		updateSkip();
		return clp.selected; 
	}
	
	/**
	 * If the client opens web help, no popup is shown.
	 */
	public void showHelpPopup(String key) {
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped != null && amped.gotoHelpWeb()) return;
		
		Vector2D v0 = getKWTManager().getCursorPos(new Vector2D());
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		HelpPanel mp = new HelpPanel(key);
		mp.setMotion(v0, new Vector2D((int)(v.x * 0.5f), (int)(v.y * 0.5f)), 0f);
		resetSkip();
		mp.showHelpPopup(getKWTManager());
		updateSkip();
	}
	
	/**
	 * Only one board at a time; a second call returns early.
	 */
	void showDestBoard(boolean notdisable) {
		if(destinationBoard != null) return;

		destinationBoard = new DestinationBoard(notdisable);
		destinationBoard.setStageConnector(con);
		destinationBoard.start(true);

		synchronized(KWTManager.PAINT_LOCK) {
			AmpedDialog.showNonModalAmpedDialog(destinationBoard, -10, -10, getKWTManager());
		}
	}

	void hideDestBoard() {
		if(destinationBoard == null) return;

		synchronized(KWTManager.PAINT_LOCK) {
			destinationBoard.close();
			requestFocus();
			remove(destinationBoard);
			destinationBoard = null;
		}
	}
	
	void showDestBoardPlace(int[] index) {
		if(destinationBoard == null) return;
		destinationBoard.showPlace(index);
	}
	/**
	 * Opens the destination board after the talk: as the event finish handler on an EventScene,
	 * otherwise as the panel's non-fixed finish handler.
	 */
	public void nextOpenDestinationBoard(){
		OpenDestinationBoardHandler handler = new OpenDestinationBoardHandler();
		if(con instanceof StageConnector.EventScene){
			StageConnector.EventScene econ = (StageConnector.EventScene)con;
			econ.setEventFinishHandler(handler);
		}else
		{
			setFinishHandler(handler);
		}
	}	
	
	private static class OpenDestinationBoardHandler implements Runnable {	
		public void run() {
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped != null){
				DestinationBoard d =  new DestinationBoard();
				d.setStageConnector(amped.getStageConnector());
				d.disableCloseButton();
				d.start();
				AmpedDialog.showAmpedDialog(d,amped.getKWTManager());
			}
		}
	}

	public void showQuestionaryPanel() {
		questionary = new QuestionaryPanel();
		AmpedDialog.showAmpedDialog(questionary, 0, 0, getKWTManager());
	}
	
	public boolean isVoteQuestionary(){
		return questionary==null ? false : questionary.isvote;
	}
	
	/**
	 * Style sex 0 counts as male; a missing character returns false.
	 */
	public boolean isMale(String pid) {
		PlayerViewModel m = getChara(pid);
		if(m != null) {
			if(m.getStyleSex() == 0) return true;
			else return false;
		}else{
			return false;
		}
	}
	
	public String getPlayerName(String pid){
		PlayerViewModel m = getChara(pid);
		if(m != null){
			return m.getName();
		}else{
			return "";
		}
	}
	
	// 対象のMAPファイル内に存在するNPCのフラグを調べる
	public boolean searchStageNPC(String path, int npcid) {
		// Scans a stage file for an "npc:" entry whose number after the first colon matches npcid
		// and whose flags equal 1. Example: data "npc:42" with flags 1 matches npcid 42. A missing
		// or non-stage resource returns false.
		Resource r = ResourceManager.getResource("/stage/"+path);
		if(r == null || !(r.getContent() instanceof AmpedStageData)) return false;
		
		AmpedStageData stage = (AmpedStageData)r.getContent();			
		for(int i = 0; i < stage.objs.size(); i++){
			if(stage.objs.size() > i && stage.objs.get(i) != null){
				int index;
				AmpedStageData.Entry entry = (AmpedStageData.Entry)stage.objs.get(i);
				if(entry.data.indexOf("npc:") != -1){
					index = entry.data.indexOf(":");
					if(index != -1){
						int id = new Integer(entry.data.substring(index+1)).intValue();
						if(id == npcid && entry.flags == 1) return true;
					}
				}
			}
		}
		return false;
	}

	public int isVisibleNPC(int npcid){
		AmpedModel am = con.getStage().getNPCModel(npcid);
		if(am == null){
			return 0;
		}
		return am.isVisible()?1:0;
	}
	
	/**
	 * With a stage, the stage clock's scale is changed. With no stage, a request for SPEED_FAST
	 * sets speed back to 1 instead, so event fast-forward needs a stage.
	 */
	public void setTimeScale(float scale){
		if(con.getStage() != null){
			KWTClock clock = (KWTClock)con.getStage().getClock();
			if(clock != null){
				((AdjustableClock)clock.getOriginal()).setTimeScale(scale);
			}
		}else{
			if(scale==SPEED_FAST) speed = 1;
		}
	}
	
	public double getTimeScale(){
		if(con.getStage() != null){
			KWTClock clock = (KWTClock)con.getStage().getClock();
			if(clock != null){
				return ((AdjustableClock)clock.getOriginal()).getTimeScale();
			}
		}
		return 1.0;
	}
	
	// -----------------------------------------------------------
	
	public boolean processMouseEvent(MouseEvent e) {
		// Event ids here come from raldelin.kwt. Presses on the skip buttons toggle skipping, and
		// presses anywhere else release the current wait.
		Object src = e.getSource(); 

		switch(e.getID()) {
		case 501:
		case 16384:
			if(src == eventskip)
			{
				startEventSkip();
			}else
			if(src == textskip&&noSkip == 0) {
				// Text skip toggles only while noSkip is 0; in click mode the button frame shows
				// the new state.
				tSkip = !tSkip;
				if(clickskipmode) textskip.skipFrameTo(tSkip?1:0);
			
			}else
			{
			// Any other press releases the current wait.
			synchronized(this) {
				waiting = false;
				notify();
			}
			}
			
			break;
		case 502:
			// Outside click mode, release ends fast speed first, or text skip if that is on.
			if(!clickskipmode) {
				if(speed == SPEED_FAST)
				{
					speed = 1;
					setTimeScale(speed);
				}else
				if(tSkip) tSkip = false;
			}
			break;
		case 506:
			// Outside click mode, these two events only switch the skip buttons between frames.
			if(!clickskipmode) {
				if(src == eventskip) {
					eventskip.skipFrameTo(11);
				} else
				if(src == textskip) {
					textskip.skipFrameTo(1);
				}
			}
			break;
		case 507:
			if(!clickskipmode) {
				if(src == eventskip) {
					eventskip.skipFrameTo(10);
				} else
				if(src == textskip) {
					textskip.skipFrameTo(0);
				}
			}
			break;
			
		}
		return super.processMouseEvent(e);
	}

	/**
	 * Toggles between normal and fast speed. Starting needs a stage and noSkip at 0; stopping is
	 * always allowed.
	 */
	private void startEventSkip()
	{
		if(speed == 1 && con.getStage() != null && noSkip == 0) {
			speed = SPEED_FAST;
			setTimeScale(speed);
			if(clickskipmode) eventskip.skipFrameTo(11);
		} else if(speed == SPEED_FAST){
			speed = 1;
			setTimeScale(speed);
			if(clickskipmode) eventskip.skipFrameTo(10);
		}
	}
	
	protected boolean processKeyEvent(KeyEvent e) {
		if(e.getID() == 401) switch(e.getKeyCode()) {	// キー押下
		case 32:	// Space
		case 27:	// Escape
		case 10:	// Enter
			// Space, Escape and Enter release the current wait, like a click.
			synchronized(this) {
				waiting = false;
				notify();
			}

			// In pad-control mode the same keys also toggle event skip for non-talk events when
			// skipping is allowed.
			if(KWTManager.PS4_CONTROL && !talkevent && noSkip ==0 && GameSetting.getSetting().skipevents){
				startEventSkip();
			}
			break;
		}
		return super.processKeyEvent(e);
	}
	
	/**
	 * Suspends skipping around an interactive step: hides both buttons, clears text skip and drops
	 * fast speed back to 1. Nested calls stack; for example showIllust then choose takes noSkip
	 * from 0 to 2, and the buttons come back only when it returns to 0.
	 */
	public void resetSkip() {
		noSkip++;
		eventskip.setVisible(false);
		textskip.setVisible(false);
		tSkip = false;

		if(clickskipmode) {
			textskip.skipFrameTo(0);
			eventskip.skipFrameTo(10);
		}
		
		if(speed > 1) {
			speed = 1;
			setTimeScale(speed);
		}
	}

	/**
	 * Clamped so an extra call cannot go negative. Only at 0, with skipping allowed, does the
	 * right button for the talk type reappear.
	 */
	public void updateSkip() {
		noSkip--;
		if(noSkip < 0) noSkip = 0;
		if(noSkip == 0 && GameSetting.getSetting().skipevents && permitSkip){
			if(!talkevent)
				eventskip.setVisible(true);
			else
				textskip.setVisible(true);
		}
	}
	
	// -----------------------------------------------------------

	class ChooseDialog extends Window {
		/**
		 * Finds up to ten option slots named c0 to c9. num is one past the last slot found, and
		 * each found slot l reads c[l], so the panel must not have more slots than options.
		 */
		Container[] choose = new Container[10];
		int choosed = 0;
		int num;
		
		void show(Object[] c, ContainerData cd) {
			setContainerData(cd, TalkPanel.this.srt.getLibrary());
			Vector2D size = LookAndFeel.getLAF().getSizeDimension();
			setRect((size.x - cd.bnd.w)*0.5f, (size.y - cd.bnd.h)*0.5f, cd.bnd.w, cd.bnd.h);

			for(int l = 0; l < choose.length; l++) {
				choose[l] = (Container)findNamedComponent("c" + String.valueOf(l), this);

				if(choose[l] != null) {
					TextFigure label = (TextFigure)findNamedFigure("label", choose[l]);
					label.setText(String.valueOf(c[l]));
					label.reduceStrWidth();
					choose[l].setCursor(KWTManager.getLibrary().getCursor("finger"));
					num = l+1;
				}
			}
			
			setModal(true);
			// The first option starts highlighted, matching choosed = 0.
			choose[0].play(1, 2, 10, 1);
			
			opensid = 1029;
			show(TalkPanel.this.getKWTManager());
		}

		public void start() {
			requestFocus();
			super.start();
		}

		protected boolean processMouseEvent(MouseEvent e) {
			int ch = getChoose(e.getSource());

			switch(e.getID()) {
			case 501:
				// A press confirms only the currently highlighted option; event 506 on a slot
				// moves the highlight to it.
				if(ch == choosed && ch >= 0) {
					playSound(1005);
					choose[choosed].performMethodAndWait(new KWTMethod().play(1, 2, 20, 5, true));
					end();
				}
				break;
			case 506:
				if(ch >= 0) setChoose(ch);
				break;
			}

			return super.processMouseEvent(e);
		}

		protected boolean processKeyEvent(KeyEvent e) {
			if(e.getID() == 401) switch(e.getKeyCode()) {	// キー押下
			case 38:	// Up
				// Up and Down wrap around; with 3 options, Up from 0 goes to 2 and Down from 2
				// goes to 0.
				setChoose(choosed == 0 ? num-1 : choosed-1);
				break;
			case 40:	// Down
				setChoose((choosed + 1)%num);
				break;
			case 27:	// Escape
				if(!KWTManager.PS4_CONTROL){
					// Escape selects the last option, the usual cancel entry; pad mode ignores
					// Escape.
					setChoose(num-1);
					choose[choosed].performMethodAndWait(new KWTMethod().play(1, 2, 20, 5, true));
					end();
				}
				break;
			case 10:	// Enter
				choose[choosed].performMethodAndWait(new KWTMethod().play(1, 2, 20, 5, true));
				end();
				break;
			}

			return super.processKeyEvent(e);
		}

		int getChoose(Object src) {
			for(int l = 0; l < choose.length; l++) {
				if(src == choose[l]) return l;
			}
			return -1;
		}

		void setChoose(int ch) {
			choose[choosed].play(2, 1, 10, 1);
			choose[ch].play(1, 2, 10, 1);
			choosed = ch;
		}
		
		public boolean isControllerTarget(Component child) {
			if(getChoose(child) != -1) return true;
			return false;
		}
	}
	// -----------------------------------------------------------
	
	class Money {
		/**
		 * Wraps the money container; it starts hidden and set formats values with getScoreString.
		 */
		Container cnt;
		TextFigure money;

		void setContainer(Container c) {
			cnt = c;
			money = (TextFigure)findNamedFigure("gm", c);
			c.setVisible(false);
		}

		void set(int v) {
			money.setText(RaldelinUtil.getScoreString(v));
			cnt.repaint();
		}

		void setVisible(boolean b) {
			cnt.setVisible(b);
		}
	}
	
	public void startGiveQuestItem(int[] qid, int fixeditems) {
		qicp = new QuestItemCollectionPanel(qid, getKWTManager(), fixeditems);
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(qicp, 0, -70, getKWTManager());
	}
	
	public void endGiveQuestItem() {
		qicp.close();
		updateSkip();
		requestFocus();
	}
	public UserItems.Item getGiveQuestItem() {
		return qicp.getGiveItem();
	}
	public boolean usedQuestFixedItems(){
		return qicp.usedfixeditems;
	}
	public UserItems.Item[] getRewardQuestItem() {
	return rewardquestitem;
	}
	/**
	 * Polls the panel's static selection every 100 ms: -1 returns -1, 1 hands in the item and
	 * returns 1, and any exception returns -1.
	 */
	public int selectGiveQuestItem() {
	try {
		TalkScript scp = curscp(); 
		for(;;) {
			if(QuestItemCollectionPanel.selected == -1) {
				return -1;
			} else if(QuestItemCollectionPanel.selected == 1) {
				UserItems.Item i = qicp.getGiveItem();
				QuestData qdata = GameSetting.getSetting().getQuest(QuestItemCollectionPanel.selectQuestid);
				int addnum = qdata.getScore(i,QuestItemCollectionPanel.selecttradetype,0);
				// Quest type 14 trades through the server. The third-to-last parameter is set to 1
				// for fixed-item flag 1, or flag 2 with a count above 1; the last two carry lounge
				// and NPC ids. The quest item × count is removed from a cloned item list and the
				// rewards added.
				if(qdata.type == 14) {
					int[] tradeparam = QuestItemCollectionPanel.getTradeParam();
					if(qicp.fixeditemsflag == 1 || (qicp.fixeditemsflag == 2 && tradeparam[3] > 1))
						tradeparam[tradeparam.length - 3] = 1;	
					tradeparam[tradeparam.length - 2] = scp.loungeid;
					tradeparam[tradeparam.length - 1] = npcid;
					addnum = qdata.getScore(i,QuestItemCollectionPanel.selecttradetype,tradeparam[3]);
					 GetAmped2 amped = GetAmped2.getAmped2();
					 rewardquestitem = (UserItems.Item[])amped.command("cquesttrade", tradeparam);
					if(rewardquestitem == null) return -1;
					QuestData qd = GameSetting.getSetting().getQuest(tradeparam[0]); 
					Object arg1 = ((Object[][])qd.arg)[tradeparam[1]][0];
					QuestData.QuestItem qi = (QuestData.QuestItem)RaldelinUtil.argv(arg1, tradeparam[2]); 
					 UserItems.Item questItem = new UserItems.Item(qi.kind, qi.id);
					 questItem.num = (short)(qi.num * tradeparam[3]);
					 UserItems items = amped.getUserItems().clone(); 
					
					items.removeItem(questItem);
					for(int n = 0; n < rewardquestitem.length; n++) {
						items.addItem(rewardquestitem[n], false, false);
					}
					amped.updateUserData(items);
					scp.updateUserData();
					if(!qicp.usedfixeditems){
						if(tradeparam[tradeparam.length - 3] != 0 && ((Object[][])qd.arg)[tradeparam[1]].length > 2)
						qicp.usedfixeditems = true;
					}
				} else {
					// Other quests just remove the given item through the script.
					scp.removeItem(i);
				}
				scp.flushResult();
				ArrayList challenging = GetAmped2.getAmped2().getUserData().quest.challenging;
				int questKey = 0;
				for(int n = 0; n < challenging.size(); n++) {
					if(((UserQuest.Challenging)challenging.get(n)).quest == QuestItemCollectionPanel.selectQuestid) {
						questKey = ((UserQuest.Challenging)challenging.get(n)).key;
						break;
					}
				}
				// Non-GM users add the score to the panel's flag if one is set, otherwise to the
				// quest's param value; for example 40 + 5 = 45. The total then goes to
				// updateCollaboQuest.
				if(!scp.ud.info.isGM()){
					if(qicp.flagid != -1)
					{
						scp.setValue(qicp.flagid, scp.getValue(qicp.flagid)+addnum);
					} else
					{
					scp.setParamValue(questKey, scp.getParamValue(questKey) + addnum);
					}
				}
				int val = 0;
				if(qicp.flagid !=-1)
				{
					val = scp.getValue(qicp.flagid);
				}else
				{
					val = scp.getParamValue(questKey);
				}
				scp.updateCollaboQuest(con.getUserData().info.useridhash,questKey,QuestItemCollectionPanel.selectQuestid,val,addnum);
				QuestItemCollectionPanel.selected = 0;
				return 1;
			} else {
				Thread.sleep(100);
			}
		}		
	} catch(Exception e) {
		return -1;
	}
	}
	public void openDungeonShop(){
		if(con.getStagePanel() instanceof ArcadeStagePanel){
			ArcadeStagePanel asp = (ArcadeStagePanel)con.getStagePanel();
			asp.openDungeonShop(this, pm, ni);
		}
	}
	public void openGlobalShop(int venderid) {
		if(con.getStagePanel() instanceof LoungeStagePanel) {
			LoungeStagePanel lsp = (LoungeStagePanel)con.getStagePanel();
			lsp.openGlobalShop(this, pm, venderid);
		}		
	}
	private ItemSelectPanel itemselect;
	/**
	 * getItemSelectEvent polls every 100 ms and returns 0 on an exception.
	 */
	public void startItemSelect(UserItems.Item[] items) {
		startItemSelect(items, 0);
	}
	public void startItemSelect(UserItems.Item[] items, int type) {
		itemselect = new ItemSelectPanel(con.getUserData(), items, type);
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(itemselect, 0, 0, getKWTManager());
		itemselect.setParentRect();
	}
	public void endItemSelect() {
		itemselect.close();
		itemselect = null;
		updateSkip();
		requestFocus();
	}
	public int getItemSelectEvent() {
		try {
			for(;;) {
				int e = itemselect.getEvent();
				if(e != 0) return e;
				Thread.sleep(100);
			}
 		} catch(Exception e) {
			return 0;
 		}
	}
	public int getItemSelected() {
		return itemselect.getSelected();
	}
	
	public void startMyRoomTutorial() {
		if(con instanceof StageConnector.Local && con.getStagePanel() instanceof MyRoomStagePanel) {
			((MyRoomStagePanel)con.getStagePanel()).setTutorial(true);
		}
	}
	
	/**
	 * Switches the local tutorial room, then adds clones of its preset layouts; a missing data set
	 * or room set does nothing.
	 */
	public void changeLocalMyRoom(int d, int i) {
		if(con instanceof StageConnector.Local && con.getStagePanel() instanceof MyRoomStagePanel) {
			MyRoomTutorialData data = GameSetting.getSetting().getMyRoomTutorialData(d);
			if(data == null) return;
			MyRoomTutorialData.MyRoomSet rs = data.getRoomSet(i);
			if(rs == null) return;
			MyRoomStagePanel sp = (MyRoomStagePanel)con.getStagePanel();
			sp.sendChangeRoom(rs.roomid);
			if(rs.preset != null) {
				for(int l = 0; l < rs.preset.length; l++) sp.sendAddLayout(rs.preset[l].clone());
			}
		}
	}
	public void resetLocalMyRoom() {
		if(con instanceof StageConnector.Local && con.getStagePanel() instanceof MyRoomStagePanel) {
			((MyRoomStagePanel)con.getStagePanel()).sendChangeRoom(0);
		}
	}
	
	/**
	 * Adds a script-driven canvas with the given bounds and scale to c and starts the named script
	 * method.
	 */
	public void generateEffect(Container c, String scm, String method, Rect2D r, float s) {
		if(c == null) return;
		
		KGLCanvas canvas = new KGLCanvas();
		canvas.setKGL(scm);
		canvas.bnd.set(r.x, r.y, r.w, r.h);
		canvas.scale = s;
		c.add(canvas);
		canvas.startScript(method);
	}
	
	public void showArcadeCharaSelect(){
		arcadecharaselect = new ArcadeCharaSelectScene();
		arcadecharaselect.show(getKWTManager());	
	}
	public boolean isEndArcadeCharaSelect(){
		return arcadecharaselect!=null?arcadecharaselect.isEnd:false;
	}
	public void showArcadeResult(){
		arcaderesultpanel = new ArcadeResultPanel();
		if(con instanceof ArcadeScene){
			ArcadeScene acon = (ArcadeScene)con;
			arcaderesultpanel.setup(acon.getRecord());
		}
		arcaderesultpanel.show(getKWTManager());	
	}
	public boolean isEndArcadeResult(){
		return arcaderesultpanel!=null?arcaderesultpanel.isEnd:false;
	}
	
	public void startBuyQuest(int type, UserData ud) {
		buyquest = new QuestBuyPanel();
		buyquest.setData(type, ud);
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(buyquest, -10, -7.5f, getKWTManager());
	}
	public int buyQuestEvent() {
		try {
			buyquest.getParent().setEnabled(true);
			for(;;) {
				int e = buyquest.getEvent();
				if(e != 0) return e;
				Thread.sleep(100);
			}
 		} catch(Exception ex) {
			return 0;
 		}
	}
	public int[] getBuyQuestResult() {
		return buyquest.getResult();
	}
	public void endBuyQuest() {
		buyquest.close();
		buyquest = null;
		updateSkip();
		requestFocus();
	}
	
	public void startSelectQuest() {
		selquest = new QuestBuySelectPanel();
		resetSkip();
		AmpedDialog.showNonModalAmpedDialog(selquest, 0, 0, getKWTManager());
	}
	public int selectQuestEvent() {
		try {
			selquest.getParent().setEnabled(true);
			for(;;) {
				int e = selquest.getEvent();
				if(e != 0) return e;
				Thread.sleep(100);
			}
 		} catch(Exception ex) {
			return 0;
 		}
	}
	public void endSelectQuest() {
		selquest.close();
		selquest = null;
		updateSkip();
		requestFocus();
	}
	
	public void enableControll(boolean b){
		if(con.getStagePanel() instanceof StagePanel) {
			StagePanel panel = (StagePanel)con.getStagePanel();
			panel.enableControll(b);
		}
	}
	
	/**
	 * While set, the KWT manager treats this panel as the front of any dialog.
	 */
	public void beginNavigation() {
		if(getKWTManager() != null) 
			getKWTManager().frontofdialog = this;
	}
	
	public void endNavigation() {
		if(getKWTManager() != null) 
			getKWTManager().frontofdialog = null;
	}
	
	public void setNavigationExitButton(TalkScript tsc, String exitmethod) {
		// The navigation exit button is added only when the manager reports front enabled.
		if(getKWTManager().isFrontEnabled()) setExitButton(new NaviExitHandler(tsc.getKClass(), exitmethod));
	}
	
	public void setEventExitButton(TalkScript tsc, String exitmethod) {
		if(con instanceof StageConnector.EventScene) {
			setExitButton(new ExitButtonHandler(tsc.getKClass(), exitmethod));
		}
	}
	
	/**
	 * The "eventexit" panel is placed 16 units from the right edge and 64 from the top.
	 */
	private void setExitButton(Runnable handler) {
		Library lib = KWTManager.getLibrary();
		ContainerData cd = lib.getPanel("eventexit");
	
		if(cd != null) {
			TalkExitButton te = new TalkExitButton((Container)cd.createContainer(lib), -16, 64, con, handler);
			add(te.getContainer());
		}		
	}
	
	/**
	 * Runs the exit method as a nested talk on the calling thread, then follows any navigation the
	 * nested script queued.
	 */
	private class ExitButtonHandler implements Runnable {
    	
    	private final KClass kclass;
    	private final String method;
    	
    	ExitButtonHandler(KClass kclass, String method) {
    		this.kclass = kclass;
    		this.method = method;
    	}
    	
    	public void run() {
    		startTalk(kclass, method);
    		nextOperations();
    	}
    }
    
    /**
     * Before the exit talk it closes the destination board, named popups and the dialog, sends
     * "back", ends navigation and re-enables stage control.
     */
    private class NaviExitHandler extends ExitButtonHandler {

		final Container root;
		
		public NaviExitHandler(KClass kclass, String method) {
			super(kclass, method);	
			root = (Container)((TalkPanel.this).getRootContainer());
		}

		@Override
		public void run() {
			hideDestBoard();
			endPopup("popup");
			endPopup("spinsquareimg");
			endDialog("dialog");
			postActionEvent("back", "", null);

			TalkPanel.this.endNavigation();
			TalkPanel.this.enableControll(true);
			
			super.run();
		}
		
		private Component getComponent(String name) {
			return TalkPanel.findNamedComponent(name, this.root);
		}
		
		/**
		 * Posts the action and then polls every 100 ms until the queue is empty and no dispatch is
		 * running, so the event has been handled before run continues.
		 */
		private void postActionEvent(String name, String cmd, Object arg) {
			Component c = getComponent(name);
			if(c != null) {
				ActionEvent e = new ActionEvent(33024, 0, cmd);
				e.setArgument(arg);
				e.setSource(c);
				EventQueue q = KWTManager.getEventQueue();
				q.postEvent(e);
				while(q.peekEvent() != null || q.dispatchRunning()) {
					try {
						Thread.sleep(100);
					} catch(Exception e1) {}
				}
			}
		}
		
		private void endPopup(String name) {
			Component p = getComponent(name);
			if(p instanceof PopupWindow) {
				((PopupWindow)p).end();
			}
		}
		
		private void endDialog(String name) {
			Component c = getComponent(name);
			if(c != null && c.getParent() instanceof Window) {
				((Window)c.getParent()).end();
			}
		}
    }
	
	/**
	 * Exit button that fires once, thanks to the volatile done flag. It installs the handler as
	 * the event finish handler or as a fixed finish handler, then stops the talk with stopAll_.
	 */
	private class TalkExitButton implements ActionListener {
    	
	    private final Container cnt;
	    private final Component button;
	    private final StageConnector con;
	    private final Runnable handler;
	    
	    private volatile boolean done = false;
	    
	    TalkExitButton(Container cnt, int x, int y, StageConnector con, Runnable handler) {
	    	this.cnt = cnt;
	    	this.con = con;
	    	this.handler = handler;
	    	
	    	this.button = cnt.findComponent("button");
	    	button.addActionListener(this);
	    	button.setCursor(KWTManager.getLibrary().getCursor("finger"));
	    	
	    	// 負の座標は、スクリーンの右端・下端からの位置になる
	    	Vector2D dim = LookAndFeel.getLAF().getSizeDimension();
	    	Vector2D v = new Vector2D(x, y);
	    	// Negative coordinates count from the right or bottom edge; with x -16, screen width
	    	// 1280 and container width 100, x becomes 1164.
	    	if(x < 0) v.x += (dim.x - cnt.bnd.w);
	    	if(y < 0) v.y += (dim.y - cnt.bnd.h);
	    	cnt.setPosition(v, dim);
	    }
	    
	    public Container getContainer() {
	    	return cnt;
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    	if(e.getSource() == button && !done) {
	    		done = true;
	    		if(con instanceof StageConnector.EventScene) {
	    			StageConnector.EventScene econ = (StageConnector.EventScene)con;
	    			econ.setEventFinishHandler(handler);
	    		} else {
	    			TalkPanel.this.setFinishHandler(handler, true);
	    		}
	    		TalkPanel.this.stopTalk(true);
	    	}
	    }
	    
    }
	
}
