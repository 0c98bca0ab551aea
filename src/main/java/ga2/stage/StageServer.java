package ga2.stage;

import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.net.GameRoomInfo;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.task.StageServerTask;

import raldelin.net.NetConnection;
import raldelin.util.Inttable;

/**
 * Server side of one stage: the stage simulation, its player and viewer entries and the task
 * (game mode) that runs it.
 */
public class StageServer {
	public static int BONUS_STAR;
	public static int BONUS_SCORE;
	public static int BONUS_GM;
	public static int BONUS_SKILL;
	public static int existing_count;

	Stage stage;
	public GameRoomInfo roominfo;
	public int roomlistid = -1;
	boolean alive;
	int autoshutdowntime;
	int emptyentrytime;
	boolean automatch;
	public int automatchphase;

	public StageServer(Stage s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int bindServer(StageServerRunner r) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int bindServer(StageServerRunner r, int ssid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getStageServerID() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerRunner getStageServerRunner() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Stage getStage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerTask getTask() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTask(StageServerTask t) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void update() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void close() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void kill() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean allDisconnect() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getPlayerEntryNum() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerPlayerEntry playerEntryAt(int i) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerPlayerEntry getPlayerEntry(int eid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerPlayerEntry getPlayerEntry(PlayerModel p) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removePlayerEntry(StageServerPlayerEntry e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getViewersNum() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getClientsLock() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void loginFromRemote(NetConnection c, RemoteLoginInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void testLogin(NetConnection c, RemoteLoginInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void loginViewer(NetConnection c, RemoteLoginInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void testViewerLogin(NetConnection c, RemoteLoginInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void loginNPC(int npcid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StageServerPlayerEntry.StressTest loginStressTestNPC(int npcid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void logout(StageServerPlayerEntry e, boolean force) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void logoutViewer(StageServerViewerEntry e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void remoteClosed(StageServerPlayerEntry e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void playerGameReady(StageServerPlayerEntry e, AmpedEvent ev) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void invoke(AmpedEvent e, int flags) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendEventToAll(AmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sayChat(BasicAmpedEvent e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void notifyModelAdded(AmpedModel m) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void notifyModelRemoved(PlayerModel p) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendStageSetup() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendStageSetup(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void resetStage() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setData(Object stagedata) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void repopPlayers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void repopPlayer(int idx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void initRepopPlayerInfo(int num) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveRepopPlayerInfo(int idx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveRepopPlayersInfo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveRepopPlayersInfo(boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendRepopStatusModifiers() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void makeNPCController() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void gameset() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void stageStateChanged(int s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void putUserData(int eid, UserData ud) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserData getUserData(int eid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getUserObject(int type, int eid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupVoiceChat() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void closeVoiceChat() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addVoiceChatPlayer(StageServerPlayerEntry e, int team, int[] info) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeVoiceChatPlayer(StageServerPlayerEntry e) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void ignoreVoiceChatPlayer(StageServerPlayerEntry e, Object o) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void chargeMegaForceMembers(int rank) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void chargeMegaForceMembers(int rank, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void chargeMegaForceMembers(int rank, int[] removenpc) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void chargeMegaForceMembers(int rank, int[] removenpc, boolean b1, boolean b2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean containsMegaForceMember(int[] eids) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getGurdNpcInfo(int no) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void savePlayersGetItem() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setPlaybackRecord(PlaybackRecord rec) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setAutoShutdown(int ms) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setConnectStateEnabled(boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AmpedEventLog getSentAmpedEventLog() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AmpedEventLog getRecvAmpedEventLog() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void outputAmpedEventLog() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupLounge(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupStreetfight(int sfid, int sub) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupStreetfightDemo(int sfid, int sub) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupUnitedfight(int sfid, int sub) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupTeamStreetfight(int stageid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupTournament(int gameid, int subid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupTournament(int gameid, int subid, int maxnum, boolean formula, boolean automatch, Inttable teaminfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupAutoMatch(int gameid, int subid, int maxnum, boolean formula, Inttable teaminfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupGuardian(int id, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupOldArcade(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupPractice(int idx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupDuel(int stageid, int bet, int challen, int[] rematch, int type, int[] randequip) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupMyRoom(MyRoomData.WithUserData d) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupGuildRoom(GuildData gd) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupTestPlay(Object stagedata) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setupCaptureTool(int id) {
		throw new UnsupportedOperationException("not written yet");
	}
}
