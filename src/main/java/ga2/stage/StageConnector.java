package ga2.stage;

import ga2.client.ui.TopPanel;
import ga2.data.EventSceneData;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.net.GameRoomInfo;
import ga2.gfx.Camerawork;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.ui.StageCanvas;
import ga2.stage.ui.ViewerControlPanel;

import raldelin.geom.Camera;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Container;
import raldelin.net.ConnectionEngine;

/**
 * Client side of one stage: owns the client stage, the root container with the stage panel,
 * the camera and the controller, receives the server's events and sends the player's input.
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

	public Container getContainer() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageClient getStage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public PlayerViewModel getPlayer() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setPlayer(PlayerViewModel p) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getPlayerID() {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserData getUserData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Container getStagePanel() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Controller getController() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageCanvas getStageCanvas() {
		throw new UnsupportedOperationException("not written yet");
	}

	public TopPanel getTopPanel() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Camera getCamera() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Camerawork getCamerawork() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setCamerawork(Camerawork c) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void unsetCamera() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ChatCommand getChatCommand() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getErrobj() {
		throw new UnsupportedOperationException("not written yet");
	}

	public GameRoomInfo getGameRoomInfo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getGameState() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setGameState(int s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isStoreNavigationEnabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setStoreNavigationEnable(boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isTalkpanelshowing() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isVoiceChatEnabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void enterVoiceChat(int team) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void leaveVoiceChat() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean login() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void close() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void conditionChange(int condition) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void finishPlaybackRecord() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addIgnore(int uidhash) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeIgnore(int uidhash) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void processAmpedEvent(AmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void processStageSetup(StageSetupEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void processGameReady(BasicAmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	void processLogout(BasicAmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void requestFocus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendBasicToServer(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean sendToServer(AmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setContainerRect(float x, float y, float w, float h) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void showGameReward(Object o) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void syncUserData(int type) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateStage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateUserData(Object o) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Runs the stage server in the same process; server and client share one StageClient.
	 */
	public static class Local extends StageConnector {
		StageServer server;
		public StageConnector.Remote orgstagecon;

		public void setStageServer(StageServer s) {
			throw new UnsupportedOperationException("not written yet");
		}

		public StageServer getStageServer() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setLoginInfo(int eid) {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean login(boolean b) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void receiveFromServer(AmpedEvent e, boolean broadcast) {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean eventFinished() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setEventScene(int eid) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setEventFinishHandler(Runnable r) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * Connects to a stage server over the network.
	 */
	public static class Remote extends StageConnector {
		public static boolean check_get_event;

		public Remote(ConnectionEngine e) {
		}

		public void setLoginInfo(int eid, int uidhash, String addr, int ssid, String pass) {
			throw new UnsupportedOperationException("not written yet");
		}

		public static void testLogin(int eid, int uidhash, String addr, int ssid, ConnectionEngine e) throws Exception {
			throw new UnsupportedOperationException("not written yet");
		}

		public static void testViewerLogin(int eid, String addr, int ssid, ConnectionEngine e) throws Exception {
			throw new UnsupportedOperationException("not written yet");
		}

		public void updateClockSync() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Viewer extends Remote {
		public ViewerControlPanel ctrpanel;

		public Viewer(ConnectionEngine e) {
			super(e);
		}
	}

	/**
	 * Plays a recorded battle back without a server.
	 */
	public static class Playback extends StageConnector {
		public PlaybackRecord rec;

		public void setPlayback(PlaybackRecord r) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setUserID(int uid) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void nextStage() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * Stress-test client without UI; main is the client's main object.
	 */
	public static class Dummy extends Remote {
		public Dummy(Object main) {
			super(null);
		}

		public void setupMove(int interval) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setupChat(int interval, int minlen, int maxlen) {
			throw new UnsupportedOperationException("not written yet");
		}

		public AmpedEventLog getSendEventLog() {
			throw new UnsupportedOperationException("not written yet");
		}

		public AmpedEventLog getRecvEventLog() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Dummy2 extends Remote {
		public Dummy2(Object main) {
			super(null);
		}

		public void setupMove(int interval) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setupChat(int interval, int minlen, int maxlen) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setupChat(int interval, String[] list) {
			throw new UnsupportedOperationException("not written yet");
		}

		public AmpedEventLog getSendEventLog() {
			throw new UnsupportedOperationException("not written yet");
		}

		public AmpedEventLog getRecvEventLog() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * A local stage that plays one event scene, challenge, training or tutorial.
	 */
	public static class EventScene extends Local {
		public static volatile ChallengeRecord challengerec;
		public int challengeid;

		public EventSceneData getEventScene() {
			throw new UnsupportedOperationException("not written yet");
		}

		public int getEventID() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setEventScene(int eid) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setChallenge(int id) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setChallenge(int id, boolean b) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setTraining() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isTraining() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isTutorial() {
			throw new UnsupportedOperationException("not written yet");
		}

		public boolean isTitleTutorial() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setEventStage(String sd, int id) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setPreviewStage(String sd) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void setRetryable(boolean b) {
			throw new UnsupportedOperationException("not written yet");
		}

		public static class EventRule extends StageRule {
			public boolean retryChallenge;

			public boolean isHitTech(int id) {
				throw new UnsupportedOperationException("not written yet");
			}

			public boolean isHitTech(int[] ids) {
				throw new UnsupportedOperationException("not written yet");
			}

			public int getHitCount(boolean valid) {
				throw new UnsupportedOperationException("not written yet");
			}

			public void clearHitCount() {
				throw new UnsupportedOperationException("not written yet");
			}

			public void clearHitTechCount() {
				throw new UnsupportedOperationException("not written yet");
			}

			public void processRuleEvent(int id, Object src, Object dst) {
				throw new UnsupportedOperationException("not written yet");
			}

			public void updateRule() {
				throw new UnsupportedOperationException("not written yet");
			}
		}
	}

	/**
	 * Registers the scene's models and textures on the GL thread.
	 */
	public static class SceneRegister implements GLRunnable {
		public void run(GLGraphics g) {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
