package ga2.stage;

import ga2.client.GetAmped2;
import ga2.client.VoiceChatManager;
import ga2.client.ui.TalkPanel;
import ga2.client.ui.TopPanel;
import ga2.data.ChallengeData;
import ga2.data.EventSceneData;
import ga2.data.PlaybackRecord;
import ga2.data.SkillData;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.VoiceChatPlayerInfo;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ShutterManager;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ClockSyncEvent;
import ga2.stage.event.FragmentEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.RecordEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.task.StageServerTask;
import ga2.stage.task.TestPlayServerTask;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.CaptureTool;
import ga2.stage.ui.DogfightStagePanel;
import ga2.stage.ui.EventBattleStagePanel;
import ga2.stage.ui.EventStagePanel;
import ga2.stage.ui.GuardianRoomStagePanel;
import ga2.stage.ui.GuildRoomStagePanel;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MatchingRoomStagePanel;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.NewPracticeStagePanel;
import ga2.stage.ui.PlaybackControlPanel;
import ga2.stage.ui.PracticeStagePanel;
import ga2.stage.ui.StageCanvas;
import ga2.stage.ui.StagePanel;
import ga2.stage.ui.StreetfightStagePanel;
import ga2.stage.ui.TeamStreetfightStagePanel;
import ga2.stage.ui.TestPlayStagePanel;
import ga2.stage.ui.TournamentStagePanel;
import ga2.stage.ui.TrainingStagePanel;
import ga2.stage.ui.UnitedfightStagePanel;
import ga2.stage.ui.ViewerControlPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TimerEvent;
import raldelin.net.ByteBufferInputStream;
import raldelin.net.ByteBufferOutputStream;
import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionEvent;
import raldelin.net.ConnectionListener;
import raldelin.net.NetConnection;
import raldelin.net.TCPConnection;
import raldelin.net.Transeiver;
import raldelin.net.UDPConnection;
import raldelin.util.AdjustableClock;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

/**
 * Client side of one stage: owns the client stage, the root container with the stage panel,
 * the camera and the controller, receives the server's events and sends the player's input.
 * The stage panel, the canvas and the controller are made only once a container rect is set,
 * so a connector without one (stress clients, previews) runs without UI.
 */
public abstract class StageConnector {
	public StageClient stage;
	public UserData userdata;
	public Container panel;
	public Camera camera;
	public Object gamereward;
	Container cnt;
	PlayerController ctr;
	PlayerViewModel player;
	int entryid;

	StageCanvas canvas;
	Camerawork camerawork;
	Camerawork defaultcamerawork;
	ChatCommand chatcommand;
	boolean sized;
	int panelmode = -1;
	volatile int gamestate;
	Object errobj;
	boolean storenavigation = true;
	boolean voicechat;

	public StageConnector() {
		cnt = new Container();
		camera = new Camera();
		camera.set(0.5f, 100, 30, 4f/3f);
	}

	public Container getContainer() {
		return cnt;
	}

	public StageClient getStage() {
		return stage;
	}

	public PlayerViewModel getPlayer() {
		return player;
	}

	/**
	 * Viewers and playbacks only follow the model; it is not bound to this connector.
	 */
	public void setPlayer(PlayerViewModel p) {
		player = p;
		if (p != null && !isObserver()) {
			p.con = this;
			if (ctr != null) p.setController(ctr);
		}
		if (camerawork != null) camerawork.setTarget(p);
	}

	boolean isObserver() {
		return false;
	}

	public int getPlayerID() {
		return player != null ? player.getID() : -1;
	}

	public UserData getUserData() {
		return userdata;
	}

	public Container getStagePanel() {
		return panel;
	}

	public Controller getController() {
		return ctr;
	}

	public StageCanvas getStageCanvas() {
		if (canvas == null) canvas = new StageCanvas(this);
		return canvas;
	}

	public TopPanel getTopPanel() {
		return panel instanceof StagePanel ? ((StagePanel)panel).getTopPanel() : null;
	}

	public Camera getCamera() {
		return camera;
	}

	public Camerawork getCamerawork() {
		return camerawork;
	}

	public void setCamerawork(Camerawork c) {
		camerawork = c;
		if (stage != null) c.setStage(stage);
		c.setTarget(player);
		c.start(camera);
	}

	/**
	 * Back to the stage mode's own camerawork.
	 */
	public void unsetCamera() {
		if (defaultcamerawork != null) setCamerawork(defaultcamerawork);
	}

	public ChatCommand getChatCommand() {
		if (chatcommand == null) chatcommand = new ChatCommand(this);
		return chatcommand;
	}

	public Object getErrobj() {
		return errobj;
	}

	public GameRoomInfo getGameRoomInfo() {
		return stage != null ? stage.roominfo : null;
	}

	/**
	 * -2 error (see getErrobj), -1 logged out, 0 not logged in, 1 logged in and waiting for the
	 * game, 2 running.
	 */
	public int getGameState() {
		return gamestate;
	}

	public void setGameState(int s) {
		gamestate = s;
	}

	void setError(Object o) {
		errobj = o;
		gamestate = -2;
	}

	public boolean isStoreNavigationEnabled() {
		return storenavigation;
	}

	public void setStoreNavigationEnable(boolean b) {
		storenavigation = b;
	}

	public boolean isTalkpanelshowing() {
		Component r = cnt.getRootContainer();
		if (!(r instanceof Container)) return false;
		Container root = (Container)r;
		for (int l = 0; l < root.getComponentCount(); l++) {
			Component c = root.componentAt(l);
			if (c instanceof TalkPanel && c.isVisible()) return true;
		}
		return false;
	}

	public boolean isVoiceChatEnabled() {
		if (stage == null || !stage.isVoiceChatEnabled()) return false;
		if (!GameSetting.getSetting().voicechatenabled || !VoiceChatManager.isSettingEnabled()) return false;
		if (userdata != null && (userdata.restrict & 0x800) != 0) return false;
		return true;
	}

	/**
	 * Joins the stage's voice chat; the server answers with the members (event 165). delay lets a
	 * caller wait for the settings to be applied first.
	 */
	public void enterVoiceChat(int delay) {
		if (voicechat || player == null || !isVoiceChatEnabled()) return;
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}
		VoiceChatManager vcm = VoiceChatManager.getInstance();
		vcm.loadSetting();
		if (!vcm.isSettingVoiceChat() || !vcm.isEnabled()) return;
		vcm.start(player.getEntryID());
		voicechat = true;
		sendToServer(MatchingEvent.create_4(player.getID(), 120, vcm.getInfo()));
		if (panel instanceof StagePanel) ((StagePanel)panel).setVoiceChatEnabled(true);
	}

	public void leaveVoiceChat() {
		if (!voicechat) return;
		voicechat = false;
		sendToServer(MatchingEvent.create_2(getPlayerID(), 121));
		VoiceChatManager.getInstance().reset();
		if (panel instanceof StagePanel) ((StagePanel)panel).setVoiceChatEnabled(false);
	}

	public abstract boolean login();

	public void close() {
		leaveVoiceChat();
		if (gamestate != -2) gamestate = -1;
	}

	public void conditionChange(int condition) {
		GetAmped2 ga = GetAmped2.getAmped2();
		if (ga != null) ga.changeCondition(condition);
		else if (userdata != null) userdata.info.condition = (byte)condition;
	}

	public void finishPlaybackRecord() {
	}

	public void addIgnore(int uidhash) {
		sendToServer(BasicAmpedEvent.create(getPlayerID(), 129, new Object[]{new Integer(1), new Integer(uidhash), Boolean.TRUE}));
	}

	public void removeIgnore(int uidhash) {
		sendToServer(BasicAmpedEvent.create(getPlayerID(), 129, new Object[]{new Integer(1), new Integer(uidhash), Boolean.FALSE}));
	}

	/**
	 * Events of this connector's own, then the stage (when it is not shared with a server of this
	 * process), the camera and the panel.
	 */
	public void processAmpedEvent(AmpedEvent e) {
		switch (e.id) {
		case 1:
			sendToServer(BasicAmpedEvent.create(getPlayerID(), 2));
			return;
		case 58:
			sendToServer(BasicAmpedEvent.create(getPlayerID(), 59, ((BasicAmpedEvent)e).argi));
			return;
		case 160:
			processFragment((FragmentEvent)e);
			return;
		case 101:
		case 102:
			{
			StageSetupEvent se = (StageSetupEvent)e;
			setupStage(se);
			setPlayer((PlayerViewModel)stage.getPlayerForEntryID(entryid));
			setupCamerawork(se.stagemode);
			if (sized && (e.id == 101 || se.stagemode != panelmode)) createStagePanel(se.stagemode);
			processStageSetup(se);
			}
			return;
		case 104:
			processGameReady((BasicAmpedEvent)e);
			break;
		case 106:
			processLogout((BasicAmpedEvent)e);
			return;
		case 70:
			if (!isSharedStage()) addModel((BasicAmpedEvent)e);
			break;
		case 111:
			if (!isSharedStage()) stage.processAmpedEvent(e);
			if (player != null && e.srcid == player.getID() && userdata != null) userdata.info.setDiff((UserInfo)((BasicAmpedEvent)e).args[0]);
			break;
		case 89:
			gamereward = ((BasicAmpedEvent)e).args[0];
			break;
		case 165:
			processVoiceChat((MatchingEvent)e);
			break;
		case 133:
		case 134:
		case 136:
		case 137:
		case 138:
		case 164:
			break;
		default:
			if (!isSharedStage()) stage.processAmpedEvent(e);
			break;
		}
		if (camerawork != null) camerawork.processAmpedEvent(e);
		if (panel != null) panel.setParam(500, e);
	}

	boolean isSharedStage() {
		return false;
	}

	/**
	 * A player or item that joined after the setup, from its properties.
	 */
	void addModel(BasicAmpedEvent e) {
		Object p = e.args[0];
		AmpedModel old = stage.getModel(e.srcid);
		if (old != null) stage.removeModel(old);
		if (p instanceof AmpedProperty.Player) {
			PlayerModel pm = stage.createPlayer();
			pm.setProperties((AmpedProperty.Player)p);
			stage.addModel(pm, e.srcid);
			if (pm.getEntryID() == entryid && pm instanceof PlayerViewModel) setPlayer((PlayerViewModel)pm);
		} else if (p instanceof AmpedProperty.Item) {
			ItemModel im = stage.createItem();
			im.setProperties((AmpedProperty.Item)p);
			stage.addModel(im, e.srcid);
		}
	}

	void setupStage(StageSetupEvent e) {
		((AdjustableClock)stage.getOriginalClock()).setTimeOffset(e.time);
		stage.setup(e);
	}

	FragmentEvent[] fragments;
	int fragseq;

	/**
	 * A fragment of another sequence drops the pieces collected so far.
	 */
	void processFragment(FragmentEvent e) {
		if (fragments == null || fragseq != e.seq || fragments.length != e.num) {
			fragments = new FragmentEvent[e.num];
			fragseq = e.seq;
		}
		fragments[e.idx] = e;
		for (int l = 0; l < fragments.length; l++) {
			if (fragments[l] == null) return;
		}
		FragmentEvent[] a = fragments;
		fragments = null;
		AmpedEvent m = FragmentEvent.mergeEvent(a);
		if (m != null) processAmpedEvent(m);
	}

	void setupCamerawork(int mode) {
		Camerawork c;
		switch (mode) {
		case 9:
			c = new Camerawork.Event();
			break;
		case 2:
		case 3:
		case 6:
		case 11:
		case 12:
		case 13:
		case 15:
		case 17:
			c = new Camerawork.Lobby();
			break;
		case 14:
			c = new Camerawork.Room();
			break;
		case 18:
			c = new Camerawork.BattleDuel();
			break;
		case 26:
			c = new Camerawork.BattleUnitedfight();
			break;
		default:
			c = new Camerawork.Battle();
			break;
		}
		stage.scene.camera = camera;
		if (stage.ceye != null && stage.cto != null) camera.set(stage.ceye, stage.cto);
		defaultcamerawork = c;
		setCamerawork(c);
	}

	/**
	 * Replaces the stage panel by the one for the stage mode, which takes the keys.
	 */
	void createStagePanel(int mode) {
		if (ctr == null) {
			ctr = new PlayerController(this);
			if (player != null && !isObserver()) player.setController(ctr);
		}
		if (panel != null) cnt.remove(panel);
		float w = cnt.bnd.w, h = cnt.bnd.h;
		Container p;
		switch (mode) {
		case 1:
			if (stage.isTournamentTrainingMode()) p = new TrainingStagePanel(this, w, h);
			else p = new TournamentStagePanel(this, w, h);
			break;
		case 2:
			p = new MatchingRoomStagePanel(this, w, h);
			break;
		case 3:
		case 11:
		case 12:
		case 13:
		case 17:
			p = new LoungeStagePanel(this, w, h);
			break;
		case 4:
			p = new StreetfightStagePanel(this, w, h);
			break;
		case 5:
		case 7:
			p = new ArcadeStagePanel(this, w, h);
			break;
		case 6:
			p = new GuardianRoomStagePanel(this, w, h);
			break;
		case 9:
			p = new EventStagePanel(this, w, h);
			break;
		case 10:
			p = new EventBattleStagePanel(this, w, h);
			break;
		case 14:
			p = new MyRoomStagePanel(this, w, h);
			break;
		case 15:
			p = new GuildRoomStagePanel(this, w, h);
			break;
		case 16:
			if (GameSetting.getSetting().practiceextensionenabled) p = new NewPracticeStagePanel(this, w, h, false);
			else p = new PracticeStagePanel(this, w, h, false);
			break;
		case 18:
			p = new TournamentStagePanel(this, w, h);
			break;
		case 19:
			p = new StreetfightStagePanel(this, w, h, true);
			break;
		case 20:
			p = new TeamStreetfightStagePanel(this, w, h, stage.demo);
			break;
		case 21:
			p = new PracticeStagePanel(this, w, h, true);
			break;
		case 26:
			p = new UnitedfightStagePanel(this, w, h);
			break;
		case 27:
			p = new DogfightStagePanel(this, w, h);
			break;
		default:
			p = new TestPlayStagePanel(this, w, h);
			break;
		}
		panel = p;
		panelmode = mode;
		cnt.insert(p, 0);
		p.requestFocus();
		if (mode == 21) cnt.add(new CaptureTool(this, (PracticeStagePanel)p));
		if (stage.bgmid != null) ga2.client.BGMManager.playBGM(stage.bgmid, true);
	}

	/**
	 * The own player, camera and panel are set up by now; this tells the server the client is
	 * ready (the game-ready answer is event 104).
	 */
	public void processStageSetup(StageSetupEvent e) {
		if (e == null) {
			setPlayer((PlayerViewModel)stage.getPlayerForEntryID(entryid));
			return;
		}
		if (e.stageevent != null) {
			for (int l = 0; l < e.stageevent.length; l++) processAmpedEvent(e.stageevent[l]);
		}
		if (gamestate >= 0) gamestate = 1;
		sendBasicToServer(103);
	}

	/**
	 * The shutter closed on the way in opens once the stage is ready, unless an event scene leaves
	 * that to its script. It opens on its own thread: this event may come with the stage server's
	 * lock held, which the window loop takes while it holds the paint lock that open() takes.
	 */
	public void processGameReady(BasicAmpedEvent e) {
		gamestate = 2;
		if (ctr != null) ctr.setEnabled(true);
		if (!(this instanceof EventScene) || ((EventScene)this).evdata == null || ((EventScene)this).evdata.autoshutteropen) new Thread() {
			public void run() { ShutterManager.getManager().open(); }
		}.start();
	}

	void processLogout(BasicAmpedEvent e) {
		if (e.argi != 0 && gamestate != -2) gamestate = -1;
	}

	void processVoiceChat(MatchingEvent e) {
		if (!voicechat) return;
		VoiceChatManager vcm = VoiceChatManager.getInstance();
		switch (e.subid) {
		case 120:
			vcm.addPlayer((VoiceChatPlayerInfo)e.args[0]);
			break;
		case 121:
			vcm.removePlayer(e.argi);
			break;
		case 122:
			{
			VoiceChatPlayerInfo[] a = (VoiceChatPlayerInfo[])e.args[0];
			for (int l = 0; l < a.length; l++) vcm.addPlayer(a[l]);
			}
			break;
		}
	}

	public void requestFocus() {
		if (panel != null) panel.requestFocus();
		else cnt.requestFocus();
	}

	public void sendBasicToServer(int id) {
		sendToServer(BasicAmpedEvent.create(getPlayerID(), id));
	}

	public abstract boolean sendToServer(AmpedEvent e);

	public void setContainerRect(float x, float y, float w, float h) {
		cnt.setRect(x, y, w, h);
		camera.aspect = w/h;
		if (panel != null) panel.setRect(0, 0, w, h);
		if (!sized) {
			sized = true;
			if (panel == null && stage != null && defaultcamerawork != null) createStagePanel(stage.getStageMode());
		}
	}

	public void showGameReward(Object o) {
		if (!(o instanceof TournamentReward) || cnt.getKWTManager() == null) return;
		TournamentReward r = (TournamentReward)o;
		final TournamentRewardPanel p = new TournamentRewardPanel();
		p.setup(r.oldscore, r.getscore, r.bonus);
		// the lounge calls this from its frame; the dialog waits on a thread of its own
		new Thread() {
			public void run() {
				AmpedDialog.showAmpedDialog(p, cnt.getKWTManager());
			}
		}.start();
	}

	public void syncUserData(int type) {
		sendToServer(BasicAmpedEvent.create(getPlayerID(), 139, type));
	}

	/**
	 * Runs the stage one frame and moves the camera.
	 */
	public void updateStage() {
		if (stage == null) return;
		stage.update();
		updateCamera();
	}

	void updateCamera() {
		if (camerawork != null && stage.getStageData() != null) camerawork.update(stage.lastdt*0.001f, camera);
	}

	/**
	 * Takes the same objects as MAIN.updateUserData. The parts the stage server keeps per player
	 * are passed on to it (event 110); the top panel shows them.
	 */
	public void updateUserData(Object o) {
		if (o instanceof Object[]) {
			Object[] a = (Object[])o;
			for (int l = 0; l < a.length; l++) updateUserData(a[l]);
			return;
		}
		if (o instanceof UserData) {
			userdata = (UserData)o;
		} else if (userdata == null) {
			return;
		} else if (o instanceof UserInfo) {
			userdata.info = (UserInfo)o;
			sendUserData(o);
		} else if (o instanceof UserItems) {
			userdata.items = (UserItems)o;
		} else if (o instanceof UserQuest) {
			userdata.quest = (UserQuest)o;
			sendUserData(o);
		} else if (o instanceof UserGuardianData) {
			userdata.guardian = (UserGuardianData)o;
			sendUserData(o);
		} else if (o instanceof UserTalkFlags) {
			userdata.talkflags = (UserTalkFlags)o;
			sendUserData(o);
		} else if (o instanceof UserChallenge.Record) {
			userdata.challenge.putRecord((UserChallenge.Record)o);
		}
		if (panel instanceof StagePanel) ((StagePanel)panel).updateUserData(userdata);
		if (getTopPanel() != null) getTopPanel().updateUserData(o);
	}

	void sendUserData(Object o) {
		if (player != null) sendToServer(BasicAmpedEvent.create(player.getID(), 110, o));
	}

	/**
	 * Runs the stage server in the same process; server and client share one StageClient. Events
	 * from the server arrive in receiveFromServer, on the thread that sent them.
	 */
	public static class Local extends StageConnector {
		StageServer server;
		public StageConnector.Remote orgstagecon;
		StageServerPlayerEntry.Local entry;
		Runnable finishhandler;

		public void setStageServer(StageServer s) {
			server = s;
			stage = (StageClient)s.getStage();
			stage.scene.camera = camera;
		}

		public StageServer getStageServer() {
			return server;
		}

		public void setLoginInfo(int eid) {
			entryid = eid;
		}

		public boolean login() {
			return login(false);
		}

		/**
		 * Logs in under the entry id set by setLoginInfo; a second login takes over the same
		 * entry with a new player on the server's current stage. The setup arrives before this
		 * returns. With test set (the tools), a connector without user data takes the server's,
		 * or a test user when the server has none for the entry.
		 */
		public boolean login(boolean test) {
			try {
				if (test && userdata == null) userdata = server.getUserData(entryid);
				if (test && userdata == null) userdata = UserData.getTest();
				if (gamestate != -2) gamestate = 0;
				entry = server.loginLocal(this, entryid);
				return gamestate != -2;
			} catch (Exception ex) {
				ex.printStackTrace();
				setError(ex);
				return false;
			}
		}

		boolean isSharedStage() {
			return true;
		}

		void setupStage(StageSetupEvent e) {
		}

		public void receiveFromServer(AmpedEvent e, boolean broadcast) {
			processAmpedEvent(e);
		}

		/**
		 * During login the entry is already in the server's list, before loginLocal returns it.
		 */
		public boolean sendToServer(AmpedEvent e) {
			StageServerPlayerEntry.Local en = entry;
			if (en == null && server != null && server.getPlayerEntry(entryid) instanceof StageServerPlayerEntry.Local) {
				en = entry = (StageServerPlayerEntry.Local)server.getPlayerEntry(entryid);
			}
			if (en == null) return false;
			e.entry = en;
			en.processAmpedEvent(e);
			return true;
		}

		public void updateStage() {
			if (server == null || stage == null) return;
			server.update();
			updateCamera();
		}

		/**
		 * The stage server lives and dies with this connector.
		 */
		public void close() {
			super.close();
			StageServerPlayerEntry.Local en = entry;
			entry = null;
			if (en != null) server.logout(en, true);
			server.close();
		}

		/**
		 * Runs the finish handler once; false when there is none.
		 */
		public boolean eventFinished() {
			Runnable r = finishhandler;
			finishhandler = null;
			if (r == null) return false;
			r.run();
			return true;
		}

		public void setEventScene(int eid) {
		}

		public void setEventFinishHandler(Runnable r) {
			finishhandler = r;
		}
	}

	/**
	 * Connects to a stage server over the network ("host:port", UDP, or "tcp:host:port"). The
	 * server answers the login with one object, the entry id or the refusal; every packet after
	 * it carries a count byte and that many events. Received events wait in a queue for the frame.
	 */
	public static class Remote extends StageConnector {
		public static boolean check_get_event;
		static final int CLOCKSYNC_INTERVAL = 3000;

		ConnectionEngine engine;
		NetConnection con;
		String addr;
		int uidhash;
		int ssid;
		String pass;
		volatile boolean closing;
		final ArrayList recvqueue = new ArrayList();
		final Transeiver trns = new RemoteTranseiver();
		final ConnectionListener listener = new RemoteListener();
		AmpedEventLog sendlog, recvlog;

		int nextclocksync;
		byte clocksender;
		final int[] clocksendtime = new int[256];
		int lasteventclock;

		public Remote(ConnectionEngine e) {
			engine = e;
			stage = new StageClient();
			stage.scene.camera = camera;
		}

		public void setLoginInfo(int eid, int uidhash, String addr, int ssid, String pass) {
			entryid = eid;
			this.uidhash = uidhash;
			this.addr = addr;
			this.ssid = ssid;
			this.pass = pass;
		}

		static RemoteLoginInfo createLoginInfo(int eid, int uidhash, int ssid, String pass, boolean test) {
			RemoteLoginInfo i = new RemoteLoginInfo();
			i.entryid = eid;
			i.uid = uidhash;
			GetAmped2 ga = GetAmped2.getAmped2();
			i.conid = ga != null ? ga.getConnectID() : -1;
			i.stageserverid = ssid;
			i.roompasswd = pass == null || pass.length() == 0 ? 0 : RaldelinUtil.getNameHash(pass);
			i.testlogin = test;
			return i;
		}

		static NetConnection connect(String addr, ConnectionEngine engine) throws IOException, InterruptedException {
			if (addr.startsWith("tcp:")) {
				String a = addr.substring(4);
				int colon = a.lastIndexOf(':');
				TCPConnection c = TCPConnection.openNewConnection(
					new InetSocketAddress(a.substring(0, colon), Integer.parseInt(a.substring(colon + 1))), engine);
				c.connect();
				return c;
			}
			UDPConnection c = new UDPConnection(engine);
			c.connect(addr, 6000);
			return c;
		}

		/**
		 * Sends the login and reads the answer, then hands the connection to t (null closes it).
		 */
		static NetConnection login(String addr, RemoteLoginInfo i, ConnectionEngine engine, Transeiver t, ConnectionListener l) throws Exception {
			NetConnection c = connect(addr, engine);
			try {
				if (t != null) c.setNextTranseiver(t);
				if (l != null) c.addConnectionListener(l);
				c.write(i, true);
				Object o = c.read(6000);
				if (o instanceof Exception) throw (Exception)o;
			} catch (Exception ex) {
				if (l != null) c.removeConnectionListener(l);
				c.close();
				throw ex;
			}
			if (t == null) c.close();
			return c;
		}

		public static void testLogin(int eid, int uidhash, String addr, int ssid, ConnectionEngine e) throws Exception {
			login(addr, createLoginInfo(eid, uidhash, ssid, "", true), e, null, null);
		}

		public static void testViewerLogin(int eid, String addr, int ssid, ConnectionEngine e) throws Exception {
			login(addr, createLoginInfo(eid, 0, ssid, "", true), e, null, null);
		}

		public boolean login() {
			try {
				closing = false;
				gamestate = 0;
				con = login(addr, createLoginInfo(entryid, isObserver() ? 0 : uidhash, ssid, pass, false), engine, trns, listener);
				gamestate = 1;
				nextclocksync = Clock.time() + CLOCKSYNC_INTERVAL;
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				con = null;
				setError(ex);
				return false;
			}
		}

		public void close() {
			super.close();
			closing = true;
			NetConnection c = con;
			if (c != null) {
				c.removeConnectionListener(listener);
				c.close();
			}
		}

		/**
		 * A said line that is a typed command (/...) runs here and is not sent.
		 */
		public boolean sendToServer(AmpedEvent e) {
			NetConnection c = con;
			if (c == null || closing) return false;
			if (getChatCommand().analysis(e)) return false;
			try {
				c.write(e, e.isEnsureEvent());
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		/**
		 * Handles what the connection received and asks for the server clock every few seconds;
		 * that request also keeps the connection alive while another connector is shown.
		 */
		public void updateClockSync() {
			if (con == null || closing) return;
			int t = Clock.time();
			if (t >= nextclocksync) {
				nextclocksync = t + CLOCKSYNC_INTERVAL;
				clocksender++;
				clocksendtime[clocksender & 0xff] = t;
				sendToServer(ClockSyncEvent.createRequest(clocksender));
			}
			processReceived();
		}

		void processReceived() {
			AmpedEvent[] a;
			synchronized (recvqueue) {
				if (recvqueue.size() == 0) return;
				a = (AmpedEvent[])recvqueue.toArray(new AmpedEvent[recvqueue.size()]);
				recvqueue.clear();
			}
			for (int l = 0; l < a.length; l++) processAmpedEvent(a[l]);
		}

		public void updateStage() {
			updateClockSync();
			if (gamestate >= 1 && stage.getStageData() != null) {
				stage.update();
				updateCamera();
			}
		}

		public void processAmpedEvent(AmpedEvent e) {
			if (e.id == 82) {
				processClockSync((ClockSyncEvent)e);
				return;
			}
			super.processAmpedEvent(e);
		}

		/**
		 * The server closes the connection after a logout; that is no error.
		 */
		void processLogout(BasicAmpedEvent e) {
			if (e.argi != 0) closing = true;
			super.processLogout(e);
		}

		/**
		 * The server clock plus half the round trip. A changed channel event clock tells MAIN
		 * to fetch the channel's lists.
		 */
		void processClockSync(ClockSyncEvent e) {
			int rtt = e.recvclock - clocksendtime[e.senderid & 0xff];
			((AdjustableClock)stage.getOriginalClock()).setTimeOffset(e.serverclock + rtt/2 + (Clock.time() - e.recvclock));
			if (e.lasteventclock != lasteventclock) {
				if (lasteventclock != 0) check_get_event = true;
				lasteventclock = e.lasteventclock;
			}
		}

		void received(AmpedEvent e) {
			// the server closes right after its logout answer, so the listener must know of it at once
			if (e.id == 106) processLogout((BasicAmpedEvent)e);
			synchronized (recvqueue) {
				recvqueue.add(e);
			}
		}

		class RemoteTranseiver implements Transeiver {
			public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
				ExternalizerInputStream eis = new ExternalizerInputStream(in, false);
				int n = eis.readByte() & 0xff;
				AmpedEventLog log = recvlog;
				for (int l = 0; l < n; l++) {
					AmpedEvent e = AmpedEvent.decode(eis);
					if (log != null) {
						synchronized (log) {
							log.countupEvent(e.id, 0);
						}
					}
					Remote.this.received(e);
				}
				if (log != null && in instanceof ByteBufferInputStream) {
					synchronized (log) {
						log.countupPacket(((ByteBufferInputStream)in).getByteBuffer().limit());
					}
				}
			}

			public void send(Object o, Object src, int ch, OutputStream out) throws IOException {
				ExternalizerOutputStream eos = new ExternalizerOutputStream(out, false);
				AmpedEvent e = (AmpedEvent)o;
				e.encode(eos);
				eos.flush();
				AmpedEventLog log = sendlog;
				if (log != null && out instanceof ByteBufferOutputStream) {
					int size = ((ByteBufferOutputStream)out).getByteBuffer().position();
					synchronized (log) {
						log.countupEvent(e.id, size);
						log.countupPacket(size);
					}
				}
			}
		}

		class RemoteListener implements ConnectionListener {
			public void connectionStateChanged(ConnectionEvent e) {
				if (closing) return;
				setError(new AmpedException(32, "stage connection lost"));
			}
		}
	}

	/**
	 * Watches a game: logs in without a user (uid 0) and gets the stage's events bundled in
	 * records, each played when the stage clock, kept behind the server's, reaches its time.
	 */
	public static class Viewer extends Remote {
		public ViewerControlPanel ctrpanel;
		final ArrayList pending = new ArrayList();
		boolean setupdone;

		public Viewer(ConnectionEngine e) {
			super(e);
		}

		boolean isObserver() {
			return true;
		}

		public void processAmpedEvent(AmpedEvent e) {
			if (e.id == 161) {
				RecordEvent r = (RecordEvent)e;
				for (int l = 0; l < r.events.length; l++) pending.add(new Object[]{r.events[l], new Integer(r.time[l])});
				return;
			}
			super.processAmpedEvent(e);
		}

		/**
		 * A viewer has no player of its own: a battle's panel and camera follow the first player
		 * on the stage.
		 */
		public void setPlayer(PlayerViewModel p) {
			for (int l = 0; p == null && !stage.isLoungeMode() && l < stage.getModelNum(); l++) {
				if (stage.modelAt(l) instanceof PlayerViewModel) p = (PlayerViewModel)stage.modelAt(l);
			}
			super.setPlayer(p);
		}

		public void updateStage() {
			updateClockSync();
			int t = stage.getOriginalClock().getTime();
			while (pending.size() > 0) {
				Object[] p = (Object[])pending.get(0);
				if (setupdone && ((Integer)p[1]).intValue() > t) break;
				pending.remove(0);
				processAmpedEvent((AmpedEvent)p[0]);
			}
			if (setupdone) {
				stage.update();
				updateCamera();
			}
		}

		public void processStageSetup(StageSetupEvent e) {
			setupdone = true;
			if (panel != null && ctrpanel == null) ctrpanel = new ViewerControlPanel(this);
			gamestate = 2;
			// a viewer gets no game ready: the shutter closed on the way in opens once it sees the stage
			new Thread() {
				public void run() { ShutterManager.getManager().open(); }
			}.start();
		}
	}

	/**
	 * Plays a recorded battle back without a server, on a stage clock that the control panel can
	 * speed up or slow down.
	 */
	public static class Playback extends StageConnector {
		public PlaybackRecord rec;
		int uidhash;
		PlaybackControlPanel ctrpanel;

		public Playback() {
			stage = new StageClient();
			stage.scene.camera = camera;
		}

		boolean isObserver() {
			return true;
		}

		public void setPlayback(PlaybackRecord r) {
			rec = r;
		}

		public void setUserID(int uid) {
			uidhash = uid;
		}

		public boolean login() {
			rec.reset();
			((AdjustableClock)stage.getOriginalClock()).setTimeOffset(rec.begintime);
			gamestate = 1;
			playRecords();
			return true;
		}

		public boolean sendToServer(AmpedEvent e) {
			return false;
		}

		/**
		 * The stage panel made next needs the player to follow: the viewer's own recorded
		 * player, else the first one recorded.
		 */
		void setupStage(StageSetupEvent e) {
			stage.setup(e);
			PlayerModel p = stage.getPlayerForUserID(uidhash);
			if (p == null && rec.players != null && rec.players.length > 0) p = stage.getPlayerForUserID(rec.players[0].useridhash);
			if (p != null) entryid = p.getEntryID();
		}

		public void processStageSetup(StageSetupEvent e) {
			if (e == null) return;
			PlayerModel p = stage.getPlayerForUserID(uidhash);
			if (p instanceof PlayerViewModel) setPlayer((PlayerViewModel)p);
			if (panel != null) {
				if (ctrpanel != null) cnt.remove(ctrpanel);
				ctrpanel = new PlaybackControlPanel(this);
				cnt.add(ctrpanel);
			}
			gamestate = 2;
		}

		void playRecords() {
			int t = stage.getOriginalClock().getTime();
			AmpedEvent e;
			while ((e = rec.nextEvent(t)) != null) processAmpedEvent(e);
		}

		public void updateStage() {
			if (rec == null) return;
			playRecords();
			if (stage.getStageData() != null) {
				stage.update();
				updateCamera();
			}
		}

		public void nextStage() {
			StageSetupEvent e = rec.moveStage(1);
			if (e == null) return;
			((AdjustableClock)stage.getOriginalClock()).setTimeOffset(e.time);
			playRecords();
		}
	}

	/**
	 * Stress-test client without UI: walks about and chats at set intervals, and counts its
	 * traffic.
	 */
	public static class Dummy extends Remote {
		static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
		int moveinterval, nextmove;
		int chatinterval, nextchat, minlen, maxlen;
		String[] chatlist;

		public Dummy(GetAmped2 main) {
			super(main.getConnectionEngine());
			sendlog = new AmpedEventLog();
			recvlog = new AmpedEventLog();
		}

		public void setupMove(int interval) {
			moveinterval = interval;
			nextmove = Clock.time() + interval;
		}

		public void setupChat(int interval, int minlen, int maxlen) {
			chatinterval = interval;
			nextchat = Clock.time() + interval;
			this.minlen = minlen;
			this.maxlen = maxlen;
		}

		public AmpedEventLog getSendEventLog() {
			return sendlog;
		}

		public AmpedEventLog getRecvEventLog() {
			return recvlog;
		}

		public void updateStage() {
			super.updateStage();
			if (gamestate != 2 || player == null) return;
			int t = Clock.time();
			if (moveinterval > 0 && t >= nextmove) {
				nextmove = t + moveinterval;
				Vector3D p = player.pos;
				player.sendEvent(PlayerActionEvent.create3(player, 22, 0,
					p.x + KMath.rndf()*4 - 2, p.y, p.z + KMath.rndf()*4 - 2));
			}
			if (chatinterval > 0 && t >= nextchat) {
				nextchat = t + chatinterval;
				String msg = nextMessage();
				if (msg != null) {
					ChatMessage m = new ChatMessage((byte)(stage.isLoungeMode() ? 0 : 1), player.getEntryID(), msg);
					sendToServer(BasicAmpedEvent.create(player.getID(), 90, m));
				}
			}
		}

		String nextMessage() {
			if (chatlist != null) {
				return chatlist.length == 0 ? null : chatlist[KMath.rndi(chatlist.length)];
			}
			int n = minlen + KMath.rndi(Math.max(1, maxlen - minlen + 1));
			if (n <= 0) return null;
			StringBuffer sb = new StringBuffer(n);
			for (int l = 0; l < n; l++) sb.append(LETTERS.charAt(KMath.rndi(LETTERS.length())));
			return sb.toString();
		}
	}

	/**
	 * The stress client that chats from a list.
	 */
	public static class Dummy2 extends Dummy {
		public Dummy2(GetAmped2 main) {
			super(main);
		}

		public void setupChat(int interval, String[] list) {
			chatinterval = interval;
			nextchat = Clock.time() + interval;
			chatlist = list;
		}
	}

	/**
	 * A local stage that plays one event scene, challenge, training or tutorial. The setXxx
	 * methods choose what comes next; login starts it on the connector's own stage server.
	 */
	public static class EventScene extends Local {
		public static volatile ChallengeRecord challengerec;
		public int challengeid = -1;
		EventSceneData evdata;
		int eventid = -1;
		boolean training;
		boolean retry;
		StageServerTask nexttask;
		ActionListener exitpractice;

		public EventScene() {
			setStageServer(new StageServer(new StageClient()));
		}

		public EventSceneData getEventScene() {
			return evdata;
		}

		public int getEventID() {
			return eventid;
		}

		public void setEventScene(int eid) {
			eventid = eid;
			evdata = GameSetting.getSetting().getEventScene(eid);
			challengeid = -1;
			training = false;
			nexttask = new EventTask(evdata.stage, evdata.stagemode, 0);
		}

		public void setChallenge(int id) {
			setChallenge(id, false);
		}

		/**
		 * retry tells the stage script the challenge is being tried again.
		 */
		public void setChallenge(int id, boolean b) {
			ChallengeData cd = GameSetting.getSetting().getChallenge(id);
			challengeid = id;
			retry = b;
			training = false;
			evdata = GameSetting.getSetting().getEventScene(cd.eventid);
			nexttask = new EventTask(evdata.stage, evdata.stagemode, cd.timelimit);
		}

		/**
		 * Training runs on the practice stage; its panel leaves with "exitPractice".
		 */
		public void setTraining() {
			training = true;
			challengeid = -1;
			nexttask = new ga2.stage.task.PracticeTask(0);
			if (exitpractice == null) {
				exitpractice = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (training && "exitPractice".equals(e.getActionCommand())) eventFinished();
					}
				};
				cnt.addActionListener(exitpractice);
			}
		}

		public boolean isTraining() {
			return training;
		}

		/**
		 * An event battle that is no challenge.
		 */
		public boolean isTutorial() {
			return !training && challengeid < 0 && stage.getStageMode() == 10;
		}

		/**
		 * The tutorial played from the title screen, without a channel (entry id -1).
		 */
		public boolean isTitleTutorial() {
			return isTutorial() && entryid == -1;
		}

		/**
		 * Moves the running scene to another stage; the players come along.
		 */
		public void setEventStage(String sd, int mode) {
			server.setTask(new EventTask(sd, mode, 0));
			server.sendStageSetup(102);
		}

		/**
		 * Shows a stage with nobody on it, for a canvas of the caller's.
		 */
		public void setPreviewStage(String sd) {
			TestPlayServerTask t = new TestPlayServerTask(sd, 9);
			t.setStageServer(server);
			t.startPreviewStageTask();
			setupCamerawork(9);
			gamestate = 2;
		}

		public void setRetryable(boolean b) {
			if (finishhandler instanceof TalkPanel.ChallengeFinishedHandler) {
				((TalkPanel.ChallengeFinishedHandler)finishhandler).setRetryable(b);
			}
		}

		public boolean login(boolean test) {
			// the window loop updates the stage under the paint lock: a login from a talk's thread
			// (a challenge's retry or return) takes it first too, or the two wait on each other
			synchronized (KWTManager.PAINT_LOCK) {
				if (nexttask != null) {
					server.setTask(nexttask);
					nexttask = null;
				}
				return super.login(test);
			}
		}

		public void processAmpedEvent(AmpedEvent e) {
			switch (e.id) {
			case 85:
				if (((MatchingEvent)e).subid == 0) {
					KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
						public void timerInvoked(TimerEvent te) {
							eventFinished();
						}
					});
					return;
				}
				break;
			case 86:
				{
				StagePanelEvent spe = (StagePanelEvent)e;
				if (spe.subid == 15 || spe.subid == 16 || spe.subid == 19) {
					challengerec = (ChallengeRecord)spe.args[0];
				} else if (spe.subid == 17 && evdata != null && evdata.talk != null) {
					startTalk((String)spe.args[0]);
				}
				}
				break;
			}
			super.processAmpedEvent(e);
		}

		/**
		 * The stage script's showTalkPanel: the event's talk from the given method, on top of the
		 * stage.
		 */
		void startTalk(String method) {
			TalkPanel tp = new TalkPanel(this);
			((Container)cnt.getRootContainer()).add(tp);
			tp.setMethod(method);
			tp.startTalk(evdata.talk, eventid);
		}

		/**
		 * An event or challenge stage for the one local player.
		 */
		class EventTask extends StageServerTask {
			Object stagedata;
			int mode;
			int timelimit;

			EventTask(Object sd, int m, int t) {
				stagedata = sd;
				mode = m;
				timelimit = t;
			}

			public void startTask() {
				Stage s = server.getStage();
				server.resetStage();
				s.setStageMode(mode);
				server.setData(stagedata);
				if (evdata != null) {
					s.bgmid = evdata.bgmid;
					s.unlimitedweapon = evdata.unlimitedweapon;
				}
				EventRule rule = new EventRule();
				rule.retryChallenge = retry;
				s.setStageRule(rule);
				if (s.script != null) s.script.challengeid = challengeid;
				server.repopPlayers();
				s.startStage();
				s.setControllable(true);
			}

			public void endTask() {
			}

			/**
			 * The challenge's time (seconds) counts down from the stage's clock, which runs once
			 * the stage has updated.
			 */
			public void updateTask() {
				if (timelimit > 0 && server.getStage().getTimeLimit() == 0) server.getStage().setTimeLimit(timelimit*1000);
			}

			public void playerLoginTest(int uid) throws AmpedException {
			}

			/**
			 * The player goes to the group of the stage's first player entry without data.
			 */
			public void playerLogined(StageServerPlayerEntry e) {
				Stage s = server.getStage();
				ga2.data.AmpedStageData sd = s.getStageData();
				for (int l = 0; sd != null && l < sd.players.size(); l++) {
					ga2.data.AmpedStageData.Entry en = (ga2.data.AmpedStageData.Entry)sd.players.get(l);
					if (en.data.length() == 0) {
						int g = s.getGroupIndex(en.group);
						if (g != -1) {
							e.group = g;
							break;
						}
					}
				}
				e.getPlayerModel().setGroup(e.group);
				s.placePlayer(e.getPlayerModel());
			}

			public void playerLogoutTest(StageServerPlayerEntry e) {
			}

			public void playerLogouted(StageServerPlayerEntry e) {
			}

			public void playerDown(StageServerPlayerEntry e) {
				server.getStage().removeModel(e.getPlayerModel());
				server.notifyModelRemoved(e.getPlayerModel());
				server.removePlayerEntry(e);
			}

			public void playerGameReady(StageServerPlayerEntry e) {
				e.sendBasicToClient(104);
			}

			public void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me) {
				if (me.subid == 0) {
					me.entry = null;
					server.sendEventToAll(me);
				}
			}

			public void gameset() {
			}
		}

		/**
		 * Counts what the tutorial and challenge scripts ask about: hits (script rule event 11,
		 * valid or not) and which of the accessory skill's techs (by index in its tec list) the
		 * player's attacks have landed.
		 */
		public static class EventRule extends StageRule {
			public boolean retryChallenge;
			int validhits, invalidhits;
			final ArrayList hittechs = new ArrayList();

			public boolean isHitTech(int id) {
				return hittechs.contains(new Integer(id));
			}

			public boolean isHitTech(int[] ids) {
				if (ids == null) return false;
				for (int l = 0; l < ids.length; l++) {
					if (!isHitTech(ids[l])) return false;
				}
				return true;
			}

			public int getHitCount(boolean valid) {
				return valid ? validhits : invalidhits;
			}

			public void clearHitCount() {
				validhits = 0;
				invalidhits = 0;
			}

			public void clearHitTechCount() {
				hittechs.clear();
			}

			public void processRuleEvent(int id, Object src, Object dst) {
				switch (id) {
				case 0:
				case 1:
					if (src instanceof PlayerModel) hitTech((PlayerModel)src);
					break;
				case 11:
					if (((Boolean)dst).booleanValue()) validhits++;
					else invalidhits++;
					break;
				}
			}

			void hitTech(PlayerModel pm) {
				if (pm.isNPC() || pm.currenttech == null || pm.currenttech.data == null) return;
				for (int i = 0; i < pm.psd.skills.size(); i++) {
					SkillData sd = (SkillData)pm.psd.skills.get(i);
					for (int l = 0; sd.tec != null && l < sd.tec.length; l++) {
						if (sd.tec[l] == pm.currenttech.data && !isHitTech(l)) hittechs.add(new Integer(l));
					}
				}
			}

			public void updateRule() {
				updateSpeach();
			}
		}
	}

	/**
	 * Registers what the new scene loaded on the GL thread, so the first frames do not stall.
	 */
	public static class SceneRegister implements GLRunnable {
		public void run(GLGraphics g) {
			GLRegistry.registerAll(g);
		}
	}
}
