package ga2.stage.task;

import ga2.data.TournamentData;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.DeathmatchRule;
import ga2.stage.DogfightRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerRecord;
import ga2.stage.StageRule;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.TeamDeathmatchRule;
import ga2.stage.TeamDogfightRule;
import ga2.stage.TournamentRecord;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.Arrays;
import java.util.Comparator;

import raldelin.util.Inttable;

/**
 * A tournament room: the matching room, then one round on each stage data of the chosen
 * tournament stage, then back to the matching room.
 */
public class TournamentTaskChain {
	TournamentData data;
	StageServer server;
	public int subid;
	int maxnum;
	boolean formula;
	boolean automatch;
	Inttable teaminfo;

	int mode;
	int stageidx;
	TournamentData.Stage stage;
	int playernum;
	PlayerRecord[] record;
	StageServerPlayerEntry[] entry;
	Inttable backuppos;
	int lastmaster = -1;
	boolean movelobby;
	int starttime;

	public TournamentTaskChain(StageServer s, TournamentData d)
	{
		this(s, d, d.maxplayers, false, false, null);
	}

	public TournamentTaskChain(StageServer s, TournamentData d, int maxnum, boolean formula, boolean automatch, Inttable teaminfo)
	{
		server = s;
		data = d;
		this.maxnum = maxnum;
		this.formula = formula;
		this.automatch = automatch;
		this.teaminfo = teaminfo;
	}

	public void startMatchingRoom() {
		mode = 0;
		TournamentMatchingTask t = new TournamentMatchingTask();
		server.setTask(t);
		server.sendStageSetup();
	}

	public void startStage(int i) {
		mode = 1;
		stageidx = i;
		server.automatchphase = i;
		TournamentStageTask t = new TournamentStageTask(stage.sd2[i], playernum);
		server.setTask(t);
		server.sendStageSetup();
	}

	int getSubID() {
		return server.roominfo != null ? server.roominfo.subid : subid;
	}

	/**
	 * Highest score first.
	 */
	static final Comparator SCORE_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			return ((TournamentRecord.Player)o2).score - ((TournamentRecord.Player)o1).score;
		}
	};

	public class TournamentMatchingTask extends MatchingRoomServerTask {
		public boolean movelobbyautomatch;

		public TournamentMatchingTask() {
			super(TournamentTaskChain.this.data.matching, TournamentTaskChain.this.data.teambattle,
				TournamentTaskChain.this.data.minplayers, TournamentTaskChain.this.maxnum, null);
			setStartPlayerCondition(data.minplayers, TournamentTaskChain.this.maxnum);
			setFormulaMode(formula);
			setLastPosTable(backuppos);
			defaultmaster = lastmaster;
			movelobbyautomatch = movelobby;
		}

		public void playerLogined(StageServerPlayerEntry e) {
			super.playerLogined(e);
			Object t = teaminfo == null ? null : teaminfo.get(e.getEntryID());
			if (isteam && t instanceof Integer && e.group != 11) {
				e.group = ((Integer)t).intValue();
				e.getPlayerModel().setGroup(e.group);
				server.getStage().placePlayer(e.getPlayerModel(), 0.5f);
			}
		}

		/**
		 * Nobody presses ready in an automatch room: members are ready once in, and the room
		 * starts when every member the channel matched is there. A member who arrives after the
		 * room's last round is sent to the lobby instead.
		 */
		public void playerGameReady(StageServerPlayerEntry e) {
			if (movelobbyautomatch) {
				e.sendToClient(StagePanelEvent.create_3(-1, 37));
				return;
			}
			super.playerGameReady(e);
			if (!automatch) return;
			Member m = getMember(e);
			if (m == null || m.state != 1) return;
			m.state = 2;
			e.getPlayerModel().setMatchingFlags(2);
			server.sendEventToAll(MatchingEvent.create_2(e.getPlayerModel().getID(), 0));
			int expected = server.roominfo != null && server.roominfo.members != null ? server.roominfo.members.length : minnum;
			if (num >= expected) updateRoomState();
		}

		/**
		 * Subid 31 changes the room (tournament, stage, size, teams); it comes from the master, a
		 * GM, or the channel server (no entry) when it fills an automatch room.
		 */
		public void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me) {
			if (me.subid != 31) {
				super.processMatchingEvent(e, me);
				return;
			}
			if (state >= ROOM_STARTING) return;
			if (e != null && (master == null || master.entry != e) && !e.getUserInfo().isGM()) return;
			GameRoomInfo gri = (GameRoomInfo)me.args[0];
			if (server.roominfo != null) server.roominfo.changeInfo(gri);
			else server.roominfo = gri;
			data = GameSetting.getSetting().getTournament(gri.gameid);
			if (gri.teaminfo != null) teaminfo = gri.teaminfo;
			TournamentTaskChain.this.maxnum = gri.maxnum;
			setStartPlayerCondition(data.minplayers, gri.maxnum);
			setTeamBattle(data.teambattle);
			server.getStage().setGameRoomInfo(server.roominfo);
			StageServerRunner runner = server.getStageServerRunner();
			if (runner != null) runner.stageInfoChanged(server, server.roominfo);
			me.entry = null;
			me.srcid = -1;
			me.args[0] = server.getStage().roominfo;
			server.sendEventToAll(me);
			updateRoomState();
		}

		@Override
		void startGame() {
			server.stageStateChanged(3);
			backuppos = getLastPosTable();
			lastmaster = master != null ? master.entry.getEntryID() : -1;
			movelobby = false;
			playernum = server.getPlayerEntryNum();
			entry = new StageServerPlayerEntry[playernum];
			record = new PlayerRecord[playernum];
			for (int l = 0; l < playernum; l++) {
				entry[l] = server.playerEntryAt(l);
				record[l] = new PlayerRecord();
				record[l].clear();
				record[l].entryid = entry[l].getEntryID();
				record[l].group = entry[l].group;
			}
			stage = data.getPlayStage(getSubID());
			starttime = server.getStage().getTime();
			super.startGame();
			startStage(0);
		}
	}

	public class TournamentStageTask extends GameServerTask {
		StageRule rule;

		public TournamentStageTask(Object o, int num) {
			super(o, num);
			bgmid = stage.bgm1;
			if (data.isDogfight()) {
				rule = data.teambattle ? new TeamDogfightRule(num, data.getID()) : new DogfightRule(num);
			} else {
				rule = data.teambattle ? new TeamDeathmatchRule() : new DeathmatchRule();
			}
		}

		@Override
		public void startTask() {
			super.startTask(data.isDogfight() ? 27 : 1);
			server.getStage().roundidx = stageidx;
			server.getStage().setTeamBattle(data.teambattle);
			rule.setItemInfo(stage.itemInfo, stage.itemInfo_sp);
			server.getStage().setStageRule(rule);
		}

		@Override
		int getTimeLimit() {
			return stage.timelimit > 0 ? stage.timelimit * 1000 : super.getTimeLimit();
		}

		/**
		 * Sends the round and running totals; after the last round the final record with the
		 * special prizes, and every player's reward.
		 */
		@Override
		public void gameset() {
			super.gameset();
			boolean last = stageidx >= stage.sd2.length - 1;
			TournamentRecord r = new TournamentRecord();
			r.type = automatch ? 1 : 0;
			r.tourid = data.getID();
			r.stageid = stage.getID(data);
			r.team = data.teambattle;
			r.automatch = automatch;
			r.stagerecord = new TournamentRecord.Player[playernum];
			r.progressrecord = new TournamentRecord.Player[playernum];
			for (int l = 0; l < playernum; l++) {
				StageServerPlayerEntry e = entry[l];
				PlayerModel pm = e.getPlayerModel();
				PlayerRecord pr = pm != null ? pm.rec : new PlayerRecord();
				pr.entryid = e.getEntryID();
				pr.disconnected = !e.isConnected();
				record[l].add(pr);
				r.stagerecord[l] = new TournamentRecord.Player(e.getEntryID(), pr.group, pr.score + pr.rankscore, pr.killpt, pr.diept);
				PlayerRecord t = record[l];
				r.progressrecord[l] = new TournamentRecord.Player(e.getEntryID(), t.group, t.score + t.rankscore, t.killpt, t.diept);
			}
			if (!r.team) {
				Arrays.sort(r.stagerecord, SCORE_ORDER);
				Arrays.sort(r.progressrecord, SCORE_ORDER);
			}
			if (last) {
				new PrizeApplyer().applyPrizes(record, data, stage.prize, r);
				if (!r.team) Arrays.sort(r.finalrecord, SCORE_ORDER);
				server.automatchphase = stage.sd2.length;
			}
			server.sendEventToAll(StagePanelEvent.create_4(-1, 3, r));

			int playtime = (server.getStage().getTime() - starttime) / 1000;
			int scorerate = server.roominfo != null ? server.roominfo.scorerate : -1;
			StageServerRunner runner = server.getStageServerRunner();
			for (int l = 0; l < playernum; l++) {
				StageServerPlayerEntry e = entry[l];
				int s = e.getState();
				if (s == StageServerPlayerEntry.STATE_ERROR || s == StageServerPlayerEntry.STATE_LOGOUTED || s == StageServerPlayerEntry.STATE_ENFORCE) continue;
				try {
					e.completeQuest(data, stage, stageidx, r, record[l], playtime, scorerate, automatch, data.getID());
					if (last && e.reward != null) {
						if (runner != null) runner.writeBackPlayerEntry(e);
						e.sendToClient(BasicAmpedEvent.create(-1, 89, e.reward));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void nextStage() {
			super.nextStage();
			if (stageidx < stage.sd2.length - 1) {
				startStage(stageidx + 1);
			} else {
				server.stageStateChanged(0);
				movelobby = automatch;
				startMatchingRoom();
			}
		}
	}
}
