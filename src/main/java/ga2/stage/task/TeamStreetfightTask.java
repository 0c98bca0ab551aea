/*
 * Runs a team street fight tournament stage as a phase machine that updateTask advances. It waits
 * until the stage timer is loaded, spends one tick switching music, plays while stepping up
 * progress, then spends a gameset tick reporting the stage state before ending. Logins are
 * balanced between teams 1 and 2, while the rule's per-player record keeps a returning player's
 * team when there is room. gameset writes back every entry and broadcasts the final record
 * together with all rewards.
 */
package ga2.stage.task;

import ga2.data.PlayTimeLimit;
import ga2.data.TournamentData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.TeamStreetfightRecord;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TeamStreetfightRule;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

public class TeamStreetfightTask extends StageServerTask {
	public static final int PHASE_WAITING = 0;
	public static final int PHASE_STARTING = 1;
	public static final int PHASE_PLAYING = 2;
	public static final int PHASE_GAMESET = 3;
	/**
	 * updateTask has no case for PHASE_END, so nothing more happens once it is reached.
	 */
	public static final int PHASE_END = 5;

	TeamStreetfightRule rule;
	/**
	 * Tournament 2 from the settings; the constructor picks stageData from it by stage id.
	 */
	public TournamentData data = GameSetting.getSetting().getTournament(2);
	public TournamentData.Stage stageData;
	int phase;
	int progress;

	public TeamStreetfightTask(int stageid) {
		stageData = data.getStage(stageid);
		rule = new TeamStreetfightRule();
	}

	@Override
	public void startTask() {
		server.resetStage();
		server.getStage().setStageMode(20);
		server.setData(stageData.sd2[0]);
		server.getStage().bgmid = stageData.bgm1;
		server.repopPlayers();
		server.getStage().setStageRule(rule);
		server.getStage().startStage();
		server.getStage().setPhase(0);
		server.getStage().setControllable(true);
		rule.start(stageData);
		phase = PHASE_WAITING;
		progress = 0;
	}

	@Override
	public void endTask() {
	}

	@Override
	public void gameset() {
		AmpedModel[] am = server.getStage().getPlayers();
		// Stops at the first empty slot, so the player array is expected to be packed from index
		// 0.
		for (int i = 0; i < am.length && am[i] != null; i++) {
			PlayerModel pm = (PlayerModel) am[i];
			pm.sendBattleOff(true);
		}
		phase = PHASE_GAMESET;
		calcAndSendRecord(rule.timeout);
	}

	@Override
	public void playerDown(StageServerPlayerEntry e) {
	}

	@Override
	public void playerGameReady(StageServerPlayerEntry e) {
		e.sendBasicToClient(104);
		TeamStreetfightRecord record = rule.getRecord();
		e.sendToClient(StagePanelEvent.create_4(-1, 28, record));
	}

	@Override
	public void playerLoginTest(int uid) throws AmpedException {
		if (server.getPlayerEntryNum() >= data.maxplayers) {
			// Code 113 when the stage is full, and 114 once the game has reached gameset.
			throw new AmpedException(113, "full players : " + server.getPlayerEntryNum());
		}
		if (phase >= PHASE_GAMESET) {
			throw new AmpedException(114);
		}
	}

	@Override
	public void playerLogined(StageServerPlayerEntry e) {
		PlayerModel tpm = e.getPlayerModel();
		StageServerPlayerEntry te;
		// If the same model already has an entry, that entry is logged out first, so the model is
		// not registered twice.
		if ((te = server.getPlayerEntry(tpm)) != null) {
			playerLogouted(te);
		}
		int team1Num = server.getStage().getRealPlayerNum(1);
		int team2Num = server.getStage().getRealPlayerNum(2);
		// The smaller team gets the player, with team 1 on a tie: 4 against 5 puts the player in
		// team 1, and 5 against 4 puts it in team 2.
		if (team1Num <= team2Num) {
			e.group = 1;
		} else {
			e.group = 2;
		}
		PlayerModel pm = e.getPlayerModel();
		TeamStreetfightRule.Record rec = rule.getRecord(pm);
		// A record from an earlier stint wins back its team if that team has fewer than 10 real
		// players; either way, the record takes the final group.
		if (e.group != rec.group) {
			if ((rec.group == 1 && team1Num < 10)
					|| (rec.group == 2 && team2Num < 10)) {
				e.group = rec.group;
			}
			rec.setGroup(e.group);
		}
		rec.setReStartTime();
		pm.setGroup(e.group);
		server.getStage().placePlayer(pm);
		// Battle is off until the game starts and again after gameset.
		if (phase == PHASE_WAITING || phase >= PHASE_GAMESET) {
			pm.sendBattleOff(true);
		}
		BasicAmpedEvent event = BasicAmpedEvent.create(pm.getID(), 34, pm.HP / 2);
		server.getStage().sendEvent(event);

		TeamStreetfightReward tr = new TeamStreetfightReward();
		tr.entryid = e.getEntryID();
		tr.score = e.getUserInfo().score;
		e.reward = tr;
	}

	@Override
	public void playerLogoutTest(StageServerPlayerEntry e) {
	}

	@Override
	public void playerLogouted(StageServerPlayerEntry e) {
		PlayerModel pm = e.getPlayerModel();
		TeamStreetfightRule.Record rec = rule.getRecord(pm);
		rec.updatePlayTime();
		server.getStage().removeModel(pm);
		server.notifyModelRemoved(pm);
		server.removePlayerEntry(e);
		// At gameset, calcAndSendRecord has already written every entry back, so logout writes
		// only before it.
		if (phase < PHASE_GAMESET && server.getStageServerRunner() != null) {
			if (e.reward instanceof TeamStreetfightReward) {
				TeamStreetfightReward r = (TeamStreetfightReward) e.reward;
				if (r.getscore > 0) {
					r.winpt = -1;
					GameSetting set = GameSetting.getSetting();
					if (set.playtimelimitenabled && PlayTimeLimit.getFlag(8)) {
						if (set.sdoa) {
							PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(e.getUserData().talkflags);
							PlayTimeLimit.calcReward(r, ld);
						} else {
							int sec = e.getPlayTime(e.getUserData().talkflags);
							PlayTimeLimit.calcReward(r, sec);
						}
					}
					try {
						server.getStageServerRunner().writeBackPlayerEntry(e);
					} catch (AmpedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void processMatchingEvent(StageServerPlayerEntry e, MatchingEvent me) {
		switch (me.subid) {
		case 52:
			e.sendToClient(StagePanelEvent.create_4(-1, 10, rule.getReword(e.getEntryID())));
			break;
		}
	}

	@Override
	public void updateTask() {
		switch (phase) {
		case PHASE_WAITING: {
			// Waits until the stage time limit equals the configured seconds in milliseconds;
			// timelimit 300 means 300000.
			if (server.getStage().getTimeLimit() == stageData.timelimit * 1000) {
				rule.startRecord();
				server.setAutoShutdown(3000);
				phase = PHASE_STARTING;
			}
			break;
		}
		case PHASE_STARTING: {
			server.getStage().bgmid = stageData.bgm2;
			server.getStage().partsScript("pl1_stage", "playBGM", stageData.bgm2);
			phase = PHASE_PLAYING;
			break;
		}
		case PHASE_PLAYING: {
			// rate is the remaining share of time, so 150000 left of 600000 gives 0.25.
			float rate = (float) server.getStage().getCountDown() / server.getStage().getTimeLimit();
			int p = rule.isFinalStage();
			// Progress rises to 1 below half time and to 2 below a quarter, and is raised to the
			// rule's isFinalStage value if that is higher; it is never lowered.
			switch (progress) {
			case 0:
				if (rate < 0.5f)
					progress = 1;
				if (progress < p)
					progress = p;
				break;
			case 1:
				if (rate < 0.25f)
					progress = 2;
				if (progress < p)
					progress = p;
				break;
			}
			server.getPlayerEntryNum();
			break;
		}
		case PHASE_GAMESET:
			server.stageStateChanged(4);
			phase = PHASE_END;
			break;
		}
	}

	void calcAndSendRecord(boolean timeout) {
		int num = server.getPlayerEntryNum();
		TeamStreetfightReward[] rewards = new TeamStreetfightReward[num];
		// A failed write-back is printed and the loop goes on, so one entry cannot block the
		// others; rewards keeps entry order for the broadcast.
		for (int l = 0; l < num; l++) {
			StageServerPlayerEntry e = server.playerEntryAt(l);
			e.completeTeamStreetfight(stageData);
			rewards[l] = (TeamStreetfightReward) e.reward;
			try {
				StageServerRunner runner = server.getStageServerRunner();
				if (runner != null) {
					runner.writeBackPlayerEntry(e);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		TeamStreetfightRecord record = rule.getRecord();
		StagePanelEvent event = StagePanelEvent.create_3(-1, 27);
		event.args = new Object[] { record, rewards };
		server.sendEventToAll(event);
	}

	public int getPhase() {
		return phase;
	}
}
