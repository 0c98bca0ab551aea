package ga2.stage;

import ga2.data.GuardianData;
import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.NPCInfo;
import ga2.data.OldArcadeData;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedEventLog;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.RelayEvent;
import ga2.stage.task.DuelServerTask;
import ga2.stage.task.GuardianTaskChain;
import ga2.stage.task.GuildRoomServerTask;
import ga2.stage.task.LoungeServerTask;
import ga2.stage.task.MyRoomServerTask;
import ga2.stage.task.OldArcadeTaskChain;
import ga2.stage.task.PracticeTask;
import ga2.stage.task.StageServerTask;
import ga2.stage.task.StreetfightTask;
import ga2.stage.task.TeamStreetfightTask;
import ga2.stage.task.TestPlayServerTask;
import ga2.stage.task.TournamentTaskChain;
import ga2.stage.task.UnitedfightTask;

import java.util.ArrayList;

import raldelin.net.NetConnection;
import raldelin.util.Clock;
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

	StageServerTask task;
	StageServerRunner runner;
	int ssid = -1;

	private final ArrayList entries = new ArrayList();
	private final ArrayList downed = new ArrayList();
	private final ArrayList viewers = new ArrayList();
	private final Object clientslock = new Object();
	private final Inttable userdatas = new Inttable();

	private StageVoiceChatManager voicechat;
	private PlaybackRecord playback;
	private boolean connectstate;
	private final AmpedEventLog sentlog = new AmpedEventLog();
	private final AmpedEventLog recvlog = new AmpedEventLog();

	// saved player state, by entry id (stage moves) and by slot (arcade characters)
	private final Inttable repopinfo = new Inttable();
	private RepopInfo[] repopslots;
	private int[] gurdnpcinfo;
	private int[] megaforce;

	private int lastupdate;
	private int nextviewerid;
	private int npcseq;
	private boolean closed;

	public StageServer(Stage s) {
		stage = s;
		s.server = this;
		alive = true;
		synchronized (StageServer.class) {
			existing_count++;
		}
	}

	public int bindServer(StageServerRunner r) {
		int id = r.addStageServer(this);
		if (id != -1) {
			runner = r;
			ssid = id;
		}
		return id;
	}

	public int bindServer(StageServerRunner r, int id) {
		int ret = r.addStageServer(this, id);
		if (ret != -1) {
			runner = r;
			ssid = ret;
		}
		return ret;
	}

	public int getStageServerID() {
		return ssid;
	}

	public StageServerRunner getStageServerRunner() {
		return runner;
	}

	public Stage getStage() {
		return stage;
	}

	public StageServerTask getTask() {
		return task;
	}

	public void setTask(StageServerTask t) {
		synchronized (this) {
			if (task != null) task.endTask();
			task = t;
			t.setStageServer(this);
			t.startTask();
		}
	}

	public void update() {
		synchronized (this) {
			int t = Clock.time();
			int dt = lastupdate == 0 ? 0 : t - lastupdate;
			lastupdate = t;
			stage.update();
			if (task != null) task.updateTask();

			StageServerPlayerEntry[] a = getEntries();
			int connected = 0;
			for (int l = 0; l < a.length; l++) {
				if (a[l].isConnectionTimeOuted(t)) entryDown(a[l]);
				else if (a[l].isConnected()) connected++;
			}
			StageServerViewerEntry[] v = getViewers();
			for (int l = 0; l < v.length; l++) {
				if (v[l].closed || v[l].isConnectionTimeOuted(t)) logoutViewer(v[l]);
			}
			if (connected == 0 && getViewersNum() == 0) emptyentrytime += dt;
			else emptyentrytime = 0;
		}
		flushAll();
	}

	void flushAll() {
		StageServerPlayerEntry[] a = getEntries();
		StageServerViewerEntry[] v = getViewers();
		synchronized (clientslock) {
			for (int l = 0; l < a.length; l++) a[l].flushEvents(0);
			for (int l = 0; l < v.length; l++) v[l].flushEvents();
		}
	}

	public void close() {
		synchronized (this) {
			if (closed) return;
			closed = true;
			alive = false;
			if (task != null) task.endTask();
			closeVoiceChat();
			StageServerPlayerEntry[] a = getEntries();
			for (int l = 0; l < a.length; l++) a[l].dispose();
			StageServerViewerEntry[] v = getViewers();
			for (int l = 0; l < v.length; l++) v[l].dispose();
			synchronized (entries) {
				entries.clear();
				downed.clear();
			}
			synchronized (viewers) {
				viewers.clear();
			}
		}
		synchronized (StageServer.class) {
			existing_count--;
		}
	}

	/**
	 * Sends everyone out; the runner closes the stage on its next pass.
	 */
	public void kill() {
		alive = false;
		sendEventToAll(BasicAmpedEvent.create(-1, 106, 1));
		flushAll();
	}

	public boolean allDisconnect() {
		StageServerPlayerEntry[] a = getEntries();
		// an automatch room the channel server has just made has no entries: its members are on their way
		if (a.length == 0) return false;
		for (int l = 0; l < a.length; l++) {
			if (a[l].isConnected()) return false;
		}
		return true;
	}

	StageServerPlayerEntry[] getEntries() {
		synchronized (entries) {
			return (StageServerPlayerEntry[])entries.toArray(new StageServerPlayerEntry[entries.size()]);
		}
	}

	StageServerViewerEntry[] getViewers() {
		synchronized (viewers) {
			return (StageServerViewerEntry[])viewers.toArray(new StageServerViewerEntry[viewers.size()]);
		}
	}

	public int getPlayerEntryNum() {
		synchronized (entries) {
			return entries.size();
		}
	}

	public StageServerPlayerEntry playerEntryAt(int i) {
		synchronized (entries) {
			return (StageServerPlayerEntry)entries.get(i);
		}
	}

	public StageServerPlayerEntry getPlayerEntry(int eid) {
		synchronized (entries) {
			for (int l = 0; l < entries.size(); l++) {
				StageServerPlayerEntry e = (StageServerPlayerEntry)entries.get(l);
				if (e.getEntryID() == eid) return e;
			}
		}
		return null;
	}

	/**
	 * The entry already logged in under the model's entry id, which is an older one when a player
	 * comes back.
	 */
	public StageServerPlayerEntry getPlayerEntry(PlayerModel p) {
		if (p == null) return null;
		return getPlayerEntry(p.getEntryID());
	}

	StageServerPlayerEntry getPlayerEntryForModelID(int pid) {
		synchronized (entries) {
			for (int l = 0; l < entries.size(); l++) {
				StageServerPlayerEntry e = (StageServerPlayerEntry)entries.get(l);
				if (e.player != null && e.player.getID() == pid) return e;
			}
		}
		return null;
	}

	public void removePlayerEntry(StageServerPlayerEntry e) {
		boolean removed;
		synchronized (entries) {
			removed = entries.remove(e);
			downed.remove(e);
		}
		if (!removed) return;
		repopinfo.remove(e.getEntryID());
		e.dispose();
		if (runner != null) runner.stageMemberRemoved(this, e.getEntryID());
	}

	public int getViewersNum() {
		synchronized (viewers) {
			return viewers.size();
		}
	}

	public Object getClientsLock() {
		return clientslock;
	}

	/**
	 * Common part of every login. The new entry joins the list after task.playerLogined, so the
	 * task sees only the players already there, and it gets the whole stage in the setup event.
	 */
	void login(StageServerPlayerEntry e, int eid, UserData ud) {
		synchronized (this) {
			PlayerModel old = e.getPlayerModel();
			if (old != null && stage.getModel(old.getID()) == old) {
				stage.removeModel(old);
				notifyModelRemoved(old);
			}
			e.setEntry(eid, ud);
			PlayerModel pm = stage.createPlayer(ud.info, null, -1, -1, false, null, e.group);
			e.setPlayer(pm);
			e.setState(StageServerPlayerEntry.STATE_PRESTART);
			boolean added;
			synchronized (entries) {
				added = !entries.contains(e);
			}
			if (task != null) task.playerLogined(e);
			if (added) {
				synchronized (entries) {
					entries.add(e);
					downed.remove(e);
				}
				if (runner != null) runner.stageMemberAdded(this, eid);
			}
			sendEventToOthers(e, BasicAmpedEvent.create(pm.getID(), 70, pm.getProperties()));
			e.sendFragment(stage.getStageSetupEvent(101));
		}
	}

	UserData getLoginUserData(RemoteLoginInfo info) throws AmpedException {
		if (runner != null) {
			int cid = runner.getConnectID(info.entryid);
			if (cid != -1 && cid != info.conid) throw new AmpedException(37, "connect id mismatch eid:" + info.entryid);
		}
		UserData ud = getUserData(info.entryid);
		if (ud == null) throw new AmpedException(37, "no user data eid:" + info.entryid);
		return ud;
	}

	/**
	 * The client reads one object before it switches to event packets: an exception when the
	 * login is refused, the entry id when it is accepted.
	 */
	public void loginFromRemote(NetConnection c, RemoteLoginInfo info) {
		UserData ud;
		try {
			if (!alive) throw new AmpedException(37, "stage closed");
			if (task != null) task.playerLoginTest(info.uid);
			ud = getLoginUserData(info);
		} catch (Exception ex) {
			refuse(c, ex);
			return;
		}
		try {
			c.write(new Integer(info.entryid), true);
		} catch (Exception ex) {
			c.close();
			return;
		}
		StageServerPlayerEntry.Remote e = new StageServerPlayerEntry.Remote(this, c);
		e.guardmode = info.guardmode;
		e.loginnavi = info.navi;
		e.setCoEventLog(sentlog, recvlog);
		login(e, info.entryid, ud);
	}

	public void testLogin(NetConnection c, RemoteLoginInfo info) {
		try {
			if (!alive) throw new AmpedException(37, "stage closed");
			if (task != null) task.playerLoginTest(info.uid);
			getLoginUserData(info);
			c.write(new Integer(info.entryid), true);
		} catch (Exception ex) {
			refuse(c, ex);
			return;
		}
		c.close();
	}

	public void loginViewer(NetConnection c, RemoteLoginInfo info) {
		int vid;
		try {
			if (!alive) throw new AmpedException(37, "stage closed");
			if (task != null) task.viewerLoginTest(info.entryid);
			c.write(new Integer(info.entryid), true);
		} catch (Exception ex) {
			refuse(c, ex);
			return;
		}
		synchronized (this) {
			vid = nextviewerid++;
			StageServerViewerEntry v = new StageServerViewerEntry(this, c, vid);
			synchronized (viewers) {
				viewers.add(v);
			}
			v.sendToClient(stage.getStageSetupEvent(101));
			if (task != null) task.relayStart(info.entryid);
		}
	}

	public void testViewerLogin(NetConnection c, RemoteLoginInfo info) {
		try {
			if (!alive) throw new AmpedException(37, "stage closed");
			if (task != null) task.viewerLoginTest(info.entryid);
			c.write(new Integer(info.entryid), true);
		} catch (Exception ex) {
			refuse(c, ex);
			return;
		}
		c.close();
	}

	void refuse(NetConnection c, Exception ex) {
		Object o = ex instanceof AmpedException ? ex : new AmpedException(37, ex.toString());
		try {
			c.write(o, true);
		} catch (Exception ex2) {}
		c.close();
	}

	/**
	 * Logs a client of this process in. An entry already there under eid is taken over and gets
	 * a new player on the current stage.
	 */
	public StageServerPlayerEntry.Local loginLocal(StageConnector.Local c, int eid) {
		StageServerPlayerEntry old = getPlayerEntry(eid);
		StageServerPlayerEntry.Local e;
		if (old instanceof StageServerPlayerEntry.Local) {
			e = (StageServerPlayerEntry.Local)old;
			e.lconn = c;
		} else {
			e = new StageServerPlayerEntry.Local(this, c);
		}
		UserData ud = getUserData(eid);
		if (ud == null) ud = c.getUserData();
		login(e, eid, ud);
		return e;
	}

	public void loginNPC(int npcid) {
		loginNPC(new StageServerPlayerEntry.Debug(this), npcid);
	}

	public StageServerPlayerEntry.StressTest loginStressTestNPC(int npcid) {
		StageServerPlayerEntry.StressTest e = new StageServerPlayerEntry.StressTest(this);
		loginNPC(e, npcid);
		return e;
	}

	void loginNPC(StageServerPlayerEntry e, int npcid) {
		NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid).clone();
		ni.copyConduct(GameSetting.getSetting().getNPCInfo(npcid));
		int eid;
		synchronized (this) {
			eid = 0xff000000 | ((npcseq++ << 15) & 0xff8000) | (npcid & 0x7fff);
		}
		ni.entryid = eid;
		UserData ud = new UserData();
		ud.info = ni;
		login(e, eid, ud);
	}

	/**
	 * A refused logout (the task throws) answers 106 with 0 unless it is forced. The task decides
	 * whether the entry leaves the list.
	 */
	public void logout(StageServerPlayerEntry e, boolean force) {
		synchronized (this) {
			synchronized (entries) {
				if (!entries.contains(e)) return;
			}
			if (task != null) {
				try {
					task.playerLogoutTest(e);
				} catch (RuntimeException ex) {
					if (!force) {
						e.sendToClient(BasicAmpedEvent.create(-1, 106, 0));
						return;
					}
					e.setEnforce(true);
				}
			}
			// the answer goes out first: a logged out entry sends nothing more
			synchronized (clientslock) {
				e.sendToClientWithoutLock(BasicAmpedEvent.create(-1, 106, 1));
				e.flushEvents(0);
			}
			e.setState(e.isEnforce() ? StageServerPlayerEntry.STATE_ENFORCE : StageServerPlayerEntry.STATE_LOGOUTED);
			if (task != null) task.playerLogouted(e);
		}
	}

	public void logoutViewer(StageServerViewerEntry e) {
		synchronized (viewers) {
			if (!viewers.remove(e)) return;
		}
		e.dispose();
	}

	public void remoteClosed(StageServerPlayerEntry e) {
		synchronized (this) {
			entryDown(e);
		}
	}

	void entryDown(StageServerPlayerEntry e) {
		synchronized (entries) {
			if (!entries.contains(e) || downed.contains(e)) return;
			downed.add(e);
		}
		if (e.getState() != StageServerPlayerEntry.STATE_LOGOUTED) {
			e.setState(StageServerPlayerEntry.STATE_ERROR);
		}
		e.dispose();
		if (task != null) task.playerDown(e);
	}

	public void playerGameReady(StageServerPlayerEntry e, AmpedEvent ev) {
		synchronized (this) {
			if (task != null) task.playerGameReady(e);
		}
	}

	/**
	 * Applies a client event on the server: matching events go to the task, relays to the viewers,
	 * the rest to the stage.
	 */
	public void invoke(AmpedEvent e, int flags) {
		synchronized (this) {
			switch (e.id) {
			case 85:
				StageServerPlayerEntry pe = e.entry != null ? e.entry : getPlayerEntryForModelID(e.srcid);
				if (task != null && pe != null) task.processMatchingEvent(pe, (MatchingEvent)e);
				break;
			case 162:
				sendEventToViewers(((RelayEvent)e).e);
				break;
			default:
				stage.processAmpedEvent(e);
				break;
			}
		}
	}

	/**
	 * Local entries get broadcasts flagged, since the stage they share with this server has
	 * already seen the event. The entry an event came from (e.entry) has applied it already and
	 * is skipped; tasks clear e.entry to echo an event to its sender too.
	 */
	public void sendEventToAll(AmpedEvent e) {
		sendEventToOthers(e.entry, e);
	}

	void sendEventToOthers(StageServerPlayerEntry except, AmpedEvent e) {
		StageServerPlayerEntry[] a = getEntries();
		synchronized (clientslock) {
			for (int l = 0; l < a.length; l++) {
				if (a[l] == except) continue;
				if (a[l] instanceof StageServerPlayerEntry.Local) {
					((StageServerPlayerEntry.Local)a[l]).sendToClientWithoutLock(e, true);
				} else {
					a[l].sendToClientWithoutLock(e);
				}
			}
		}
		sendEventToViewers(e);
		PlaybackRecord rec = playback;
		if (rec != null) rec.addRecord(e, stage.getOriginalClock().getTime());
	}

	void sendEventToViewers(AmpedEvent e) {
		StageServerViewerEntry[] v = getViewers();
		if (v.length == 0) return;
		synchronized (clientslock) {
			for (int l = 0; l < v.length; l++) v[l].sendToClient(e);
		}
	}

	/**
	 * Team chat reaches the speaker's group only, guild chat the speaker's guild.
	 */
	public void sayChat(BasicAmpedEvent e) {
		ChatMessage m = e.args != null && e.args.length > 0 && e.args[0] instanceof ChatMessage ? (ChatMessage)e.args[0] : null;
		StageServerPlayerEntry src = e.entry != null ? e.entry : getPlayerEntryForModelID(e.srcid);
		e.entry = null;
		boolean team = m != null && m.type == ChatMessage.MSG_TEAM;
		if (m == null || !team && m.type != ChatMessage.MSG_GUILD || src == null || src.player == null) {
			sendEventToAll(e);
			return;
		}
		int g = team ? src.player.getGroup() : src.userinfo.guild;
		StageServerPlayerEntry[] a = getEntries();
		synchronized (clientslock) {
			for (int l = 0; l < a.length; l++) {
				if (a[l].player != null && (team ? a[l].player.getGroup() : a[l].userinfo.guild) == g) a[l].sendToClientWithoutLock(e);
			}
		}
	}

	public void notifyModelAdded(AmpedModel m) {
		sendEventToAll(BasicAmpedEvent.create(m.getID(), 70, m.getProperties()));
	}

	public void notifyModelRemoved(PlayerModel p) {
		sendEventToAll(BasicAmpedEvent.create(p.getID(), 71));
	}

	public void sendStageSetup() {
		sendStageSetup(101);
	}

	public void sendStageSetup(int id) {
		AmpedEvent se = stage.getStageSetupEvent(id);
		StageServerPlayerEntry[] a = getEntries();
		for (int l = 0; l < a.length; l++) {
			if (a[l].getState() == StageServerPlayerEntry.STATE_OK) a[l].setState(StageServerPlayerEntry.STATE_PRESTART);
			a[l].sendFragment(se);
		}
		sendEventToViewers(se);
	}

	public void resetStage() {
		stage.clear();
		stage.rule = null;
	}

	public void setData(Object stagedata) {
		stage.setStageData(stagedata);
		stage.generateStagePartsModels();
	}

	/**
	 * Gives every entry a new player on the current stage, with the state saved before a stage
	 * move.
	 */
	public void repopPlayers() {
		StageServerPlayerEntry[] a = getEntries();
		for (int l = 0; l < a.length; l++) {
			repop(a[l], (RepopInfo)repopinfo.remove(a[l].getEntryID()));
		}
	}

	/**
	 * Repops the first entry as the character of slot idx (arcade), with the user data put for
	 * its entry id.
	 */
	public void repopPlayer(int idx) {
		if (getPlayerEntryNum() == 0) return;
		StageServerPlayerEntry e = playerEntryAt(0);
		UserData ud = getUserData(e.getEntryID());
		if (ud != null) e.setEntry(e.getEntryID(), ud);
		RepopInfo ri = repopslots != null && idx >= 0 && idx < repopslots.length ? repopslots[idx] : null;
		repop(e, ri);
	}

	void repop(StageServerPlayerEntry e, RepopInfo ri) {
		PlayerModel old = e.getPlayerModel();
		if (old != null && stage.getModel(old.getID()) == old) {
			stage.removeModel(old);
			notifyModelRemoved(old);
		}
		PlayerModel pm = stage.createPlayer(e.getUserInfo(), null, -1, -1, false, null, e.group);
		e.setPlayer(pm);
		stage.placePlayer(pm);
		if (ri != null) ri.restore(pm);
		if (old != null) notifyModelAdded(pm);
	}

	public void initRepopPlayerInfo(int num) {
		repopslots = new RepopInfo[num];
	}

	public void saveRepopPlayerInfo(int idx) {
		if (repopslots == null || idx < 0 || idx >= repopslots.length || getPlayerEntryNum() == 0) return;
		PlayerModel pm = playerEntryAt(0).getPlayerModel();
		if (pm != null) repopslots[idx] = new RepopInfo(pm);
	}

	public void saveRepopPlayersInfo() {
		saveRepopPlayersInfo(false);
	}

	/**
	 * With guard set, the HP of the megaforce players (the guarded NPC among them) is kept as well,
	 * for getGurdNpcInfo.
	 */
	public void saveRepopPlayersInfo(boolean guard) {
		repopinfo.clear();
		StageServerPlayerEntry[] a = getEntries();
		for (int l = 0; l < a.length; l++) {
			PlayerModel pm = a[l].getPlayerModel();
			if (pm != null) repopinfo.put(a[l].getEntryID(), new RepopInfo(pm));
		}
		gurdnpcinfo = null;
		if (guard) {
			AmpedModel[] m = stage.getMFPlayers();
			int n = 0;
			while (n < m.length && m[n] != null) n++;
			gurdnpcinfo = new int[n];
			for (int l = 0; l < n; l++) {
				PlayerModel pm = (PlayerModel)m[l];
				gurdnpcinfo[l] = pm.isNPC() ? pm.HP : -1;
			}
		}
	}

	/**
	 * The restored players already carry their modifiers in the setup event; this starts them on
	 * the clients.
	 */
	public void sendRepopStatusModifiers() {
		StageServerPlayerEntry[] a = getEntries();
		for (int l = 0; l < a.length; l++) {
			PlayerModel pm = a[l].getPlayerModel();
			if (pm == null || pm.modnum == 0) continue;
			sendEventToAll(BasicAmpedEvent.create(pm.getID(), 116, pm.getProperties()));
		}
	}

	public void makeNPCController() {
		int num = stage.getModelNum();
		for (int l = 0; l < num; l++) {
			AmpedModel m = stage.modelAt(l);
			if (m instanceof PlayerModel && ((PlayerModel)m).ctr instanceof AiController) {
				((AiController)((PlayerModel)m).ctr).startController();
			}
		}
	}

	public void gameset() {
		if (task != null) task.gameset();
	}

	public void stageStateChanged(int s) {
		if (roominfo != null) roominfo.state = s;
		if (runner != null) runner.stageStateChanged(this, s);
	}

	public void putUserData(int eid, UserData ud) {
		synchronized (userdatas) {
			userdatas.put(eid, ud);
		}
	}

	public UserData getUserData(int eid) {
		synchronized (userdatas) {
			UserData ud = (UserData)userdatas.get(eid);
			if (ud != null) return ud;
		}
		return runner != null ? runner.getUserData(eid) : null;
	}

	public Object getUserObject(int type, int eid) {
		if (runner != null) return runner.getUserObject(type, eid);
		UserData ud = getUserData(eid);
		if (ud == null) return null;
		switch (type) {
		case 0:
			return ud;
		case 1:
			return ud.items;
		}
		return null;
	}

	public void setupVoiceChat() {
		if (voicechat == null) voicechat = new StageVoiceChatManager();
		voicechat.setStageServer(this);
	}

	public void closeVoiceChat() {
		if (voicechat == null) return;
		voicechat.close();
		voicechat = null;
	}

	public void addVoiceChatPlayer(StageServerPlayerEntry e, int team, int[] info) {
		if (voicechat != null) voicechat.playerEntered(e, team, info);
	}

	public void removeVoiceChatPlayer(StageServerPlayerEntry e) {
		if (voicechat != null) voicechat.playerExited(e);
	}

	/**
	 * o is the relation request {kind, uidhash, Boolean added}.
	 */
	public void ignoreVoiceChatPlayer(StageServerPlayerEntry e, Object o) {
		if (voicechat == null) return;
		Object[] a = (Object[])o;
		int uid = ((Integer)a[1]).intValue();
		if (((Boolean)a[2]).booleanValue()) voicechat.playerIgnored(e, uid);
		else voicechat.playerRemoveIgnored(e, uid);
	}

	public void chargeMegaForceMembers(int rank) {
		chargeMegaForceMembers(rank, null, false, false);
	}

	public void chargeMegaForceMembers(int rank, boolean move) {
		chargeMegaForceMembers(rank, null, move, false);
	}

	public void chargeMegaForceMembers(int rank, int[] removenpc) {
		chargeMegaForceMembers(rank, removenpc, false, false);
	}

	/**
	 * Fills the party up to four with supporter NPCs of the episode rank, leaving out removenpc.
	 * On a stage move the same members come back; with guard they keep the HP saved by
	 * saveRepopPlayersInfo(true).
	 */
	public void chargeMegaForceMembers(int rank, int[] removenpc, boolean move, boolean guard) {
		int need = 4 - getPlayerEntryNum();
		if (!move || megaforce == null) {
			GuardianData gd = GameSetting.getSetting().getGuardian();
			if (need <= 0 || gd.supporter == null || gd.supporter.length == 0) {
				megaforce = new int[0];
				return;
			}
			int[] row = gd.supporter[Math.max(0, Math.min(rank, gd.supporter.length - 1))];
			ArrayList cand = new ArrayList();
			for (int l = 0; row != null && l < row.length; l++) {
				boolean removed = false;
				for (int j = 0; removenpc != null && j < removenpc.length; j++) {
					if (removenpc[j] == row[l]) removed = true;
				}
				if (!removed) cand.add(new Integer(row[l]));
			}
			int n = Math.min(need, cand.size());
			megaforce = new int[n];
			for (int l = 0; l < n; l++) {
				megaforce[l] = ((Integer)cand.remove((int)(Math.random() * cand.size()))).intValue();
			}
		}
		for (int l = 0; l < megaforce.length; l++) {
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(megaforce[l]);
			if (ni == null) continue;
			PlayerModel p = stage.createPlayer(ni, stage.getPlayersEntry());
			p.setGroup(Stage.GROUP_MEGAFORCE);
			stage.placePlayer(p);
			if (guard && gurdnpcinfo != null && l < gurdnpcinfo.length && gurdnpcinfo[l] > 0) p.HP = gurdnpcinfo[l];
			p.sendVanish(true);
			notifyModelAdded(p);
		}
	}

	public boolean containsMegaForceMember(int[] npcids) {
		if (megaforce == null || npcids == null) return false;
		for (int l = 0; l < megaforce.length; l++) {
			for (int j = 0; j < npcids.length; j++) {
				if (megaforce[l] == npcids[j]) return true;
			}
		}
		return false;
	}

	public int getGurdNpcInfo(int no) {
		if (gurdnpcinfo == null || no < 0 || no >= gurdnpcinfo.length) return -1;
		return gurdnpcinfo[no];
	}

	/**
	 * Hands the items each player picked up to the rule, which keeps them over stage moves.
	 */
	public void savePlayersGetItem() {
		if (stage.rule == null) return;
		StageServerPlayerEntry[] a = getEntries();
		for (int l = 0; l < a.length; l++) {
			PlayerModel pm = a[l].getPlayerModel();
			if (pm == null || pm.rec.getItem.size() == 0) continue;
			stage.rule.addPlayerGetItem(a[l].getEntryID(), new ArrayList(pm.rec.getItem));
			pm.rec.getItem.clear();
		}
	}

	public void setPlaybackRecord(PlaybackRecord rec) {
		playback = rec;
	}

	public void setAutoShutdown(int ms) {
		autoshutdowntime = ms;
	}

	public void setConnectStateEnabled(boolean b) {
		connectstate = b;
	}

	public AmpedEventLog getSentAmpedEventLog() {
		return sentlog;
	}

	public AmpedEventLog getRecvAmpedEventLog() {
		return recvlog;
	}

	public void outputAmpedEventLog() {
		System.out.println("StageServer ssid:" + ssid + " sent events");
		synchronized (sentlog) {
			sentlog.print(System.out, 1);
		}
		System.out.println("StageServer ssid:" + ssid + " received events");
		synchronized (recvlog) {
			recvlog.print(System.out, 1);
		}
	}

	public void setupLounge(int id) {
		setTask(new LoungeServerTask(id));
	}

	public void setupStreetfight(int sfid, int sub) {
		setTask(new StreetfightTask(sfid, sub));
	}

	public void setupStreetfightDemo(int sfid, int sub) {
		setTask(new StreetfightTask(sfid, sub, true));
	}

	public void setupUnitedfight(int sfid, int sub) {
		setTask(new UnitedfightTask(sfid, sub));
	}

	public void setupTeamStreetfight(int stageid) {
		setTask(new TeamStreetfightTask(stageid));
	}

	public void setupTournament(int gameid, int subid) {
		TournamentTaskChain t = new TournamentTaskChain(this, GameSetting.getSetting().getTournament(gameid));
		t.subid = subid;
		t.startMatchingRoom();
	}

	public void setupTournament(int gameid, int subid, int maxnum, boolean formula, boolean automatch, Inttable teaminfo) {
		this.automatch = automatch;
		TournamentTaskChain t = new TournamentTaskChain(this, GameSetting.getSetting().getTournament(gameid), maxnum, formula, automatch, teaminfo);
		t.subid = subid;
		t.startMatchingRoom();
	}

	public void setupAutoMatch(int gameid, int subid, int maxnum, boolean formula, Inttable teaminfo) {
		setupTournament(gameid, subid, maxnum, formula, true, teaminfo);
	}

	public void setupGuardian(int id, boolean invoke) {
		GuardianTaskChain t = new GuardianTaskChain(this, GameSetting.getSetting().getGuardian());
		t.invokeServer(invoke);
		t.startMatchingRoom(id);
	}

	public void setupOldArcade(int id) {
		new OldArcadeTaskChain(this, OldArcadeData.getTest()).startMatchingRoom();
	}

	public void setupPractice(int idx) {
		setTask(new PracticeTask(idx));
	}

	public void setupDuel(int stageid, int bet, int challen, int[] rematch, int type, int[] randequip) {
		setTask(new DuelServerTask(stageid, bet, challen, rematch, type, randequip));
	}

	/**
	 * A room left empty for 3 s is shut down, which hands its data (layout, pictures) back to the
	 * channel's my room storage to be saved.
	 */
	public void setupMyRoom(MyRoomData.WithUserData d) {
		setTask(new MyRoomServerTask(d));
		autoshutdowntime = 3000;
	}

	public void setupGuildRoom(GuildData gd) {
		setTask(new GuildRoomServerTask(gd));
	}

	public void setupTestPlay(Object stagedata) {
		setTask(new TestPlayServerTask(stagedata, 0));
	}

	/**
	 * The capture tool films on a practice stage.
	 */
	public void setupCaptureTool(int id) {
		setTask(new PracticeTask(id));
		stage.setStageMode(21);
	}

	/**
	 * What a player keeps over a stage move: HP, MP, weapons, status modifiers and the record.
	 */
	static class RepopInfo {
		int HP, MP, wpnum;
		boolean HPshare;
		int[] wpstock;
		StatusModifier[] mods;
		PlayerRecord rec;

		RepopInfo(PlayerModel pm) {
			HP = pm.HP;
			HPshare = pm.HPshare;
			MP = pm.MP;
			wpnum = pm.wpnum;
			wpstock = pm.wpstock.clone();
			mods = new StatusModifier[pm.modnum];
			System.arraycopy(pm.mods, 0, mods, 0, pm.modnum);
			rec = pm.rec;
		}

		void restore(PlayerModel pm) {
			pm.HP = HP;
			pm.HPshare = HPshare;
			pm.MP = MP;
			pm.wpnum = wpnum;
			pm.wpstock = wpstock;
			int g = pm.rec.group;
			pm.rec = rec;
			pm.rec.group = g;
			pm.rec.entryid = pm.getEntryID();
			for (int l = 0; l < mods.length; l++) {
				if (mods[l] == null) continue;
				if (pm.modnum >= pm.mods.length) {
					StatusModifier[] m = new StatusModifier[pm.mods.length + 10];
					System.arraycopy(pm.mods, 0, m, 0, pm.modnum);
					pm.mods = m;
				}
				pm.mods[pm.modnum++] = mods[l];
				mods[l].p = pm;
				mods[l].starttime = pm.getTime();
				mods[l].reset();
			}
		}
	}
}
