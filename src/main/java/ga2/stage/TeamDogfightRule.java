/*
 * Runs a two-team brawl. Killed players respawn after a delay, and the match ends when a team's
 * summed record score reaches the tournament's required score, on timeout, or when enough entries
 * drop out. Each rule event calls isGameset, which rebuilds per-player ranks and team totals and
 * broadcasts them. Those ranks then scale attack points in getAttackPoint, which getAddScore and
 * getAddAttackPoint use. Combo counters are kept per team. setStageServer must run before any
 * event, since it fills pmbuf.
 */
package ga2.stage;

import ga2.data.TournamentData;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 團隊混戦
 */
public class TeamDogfightRule extends StageRule {

	TournamentData stageData;
	boolean gameset;
	/**
	 * Stays true until a player with a score above zero is seen; while true, isGameset sends no
	 * panel or rank events. Nothing sets it back to true.
	 */
	boolean allzero = true;
	/**
	 * scorept holds {useridhash, score} and dogrank holds {useridhash, 20+rank} per player; both
	 * are rebuilt by every isGameset call and stay null before the first one.
	 */
	int [][] scorept, dogrank;
	PlayersData playersData = new PlayersData();
	int playernum;
	/**
	 * Index 0 is group 1 and index 1 is any other group; comboresettime holds each team's
	 * millisecond deadline, with 0 meaning no deadline.
	 */
	int [] combonum;
	long[] comboresettime;
	int reqscore;
	
	public TeamDogfightRule(int playerNum){
		// Defaults to tournament setting 9.
		this(playerNum,9);
	}
	
	public TeamDogfightRule(int playerNum,int gameid){
		playernum = playerNum;
		combonum = new int[2];
		comboresettime = new long[2];
		stageData = GameSetting.getSetting().getTournament(gameid);
		reqscore = stageData.getReqScore(playernum);
	}
	
	public void setStageServer(StageServer stageServer) {
		super.setStageServer(stageServer);
		// Copies the first playernum players (the NPC list in tournament training mode, otherwise
		// the real players) into pmbuf; arraycopy throws if the source holds fewer than playernum
		// entries.
		pmbuf = new PlayerModel[playernum];
		AmpedModel [] a;
		if(stage.isTournamentTrainingMode())
			a = stage.getPlayersInNPC();
		else
			a = stage.getRealPlayers();
		System.arraycopy(a, 0, pmbuf, 0, playernum);
	}

	public void processRuleEvent(int id, Object src, Object dst) {
		if(gameset)
			return;
		// Runs before the switch, so a kill that reaches the target score still queues its respawn
		// through processPlayerKill.
		checkGameset();
		switch(id){
		case 0://KILL
			processPlayerKill(src, dst);
			break;
		case 15://TIMEOUT
			timeout = true;
			// Records are only updated here if the score target has not already ended the match
			// and updated them.
			if(!gameset)
				updatePlayerRecord(pmbuf, isGameset(pmbuf, playernum));
			server.gameset();
			gameset = true;
			break;
		}
	}
	
	PlayerModel [] pmbuf;

	public void updateRule() {
		if(!gameset && !timeout && checkConnectOutPlayer()){
			int dcn = getDisconnectNum();
			// Integer division: with 6 players, 3 or more dropped entries give 2 or less and end
			// the match, while 2 dropped give 3 and it continues.
			if(dcn > 0 && playernum / dcn <= 2){
				server.gameset();
				gameset = true;
			}
		}
		// Respawn timers keep running after gameset.
		playersData.update();
	}
	
	void checkGameset(){
		int [] score = isGameset(pmbuf, playernum);
		// Either team total reaching reqscore ends the match.
		if(score[0] >= reqscore || score[1] >= reqscore){
			updatePlayerRecord(pmbuf, score);
			server.gameset();
			gameset = true;
		}
	}
	
	private void updatePlayerRecord(AmpedModel [] models,int[] score){
		// tscore[0] sums every group other than 1 and tscore[1] sums group 1, so group 2 wins when
		// index 0 is higher and on a tie.
		int wingroup = score[0] >= score[1] ? 2 : 1;
		for(int i = 0; i < models.length && models[i] != null;i++ ){
			PlayerModel p = (PlayerModel)models[i];
			if(p.getGroup() == 1 ||
					p.getGroup() == 2)
				p.rec.winpt = wingroup == p.rec.group ? 2 : 0;
		}
	}
	
	/**
	 * Decides nothing by itself. It rebuilds scorept and dogrank from the first playernum models,
	 * sorts the scores in descending order with ids and hashes carried along, assigns ranks, and
	 * returns team totals {non-group-1, group 1}.
	 */
	private int [] isGameset(AmpedModel [] models,int playernum){
		scorept = new int[playernum][2];
		dogrank = new int[playernum][2];
		int [] mid = new int[playernum],
		score = new int[playernum],
		uidhash = new int[playernum];
		for(int i = 0; i < playernum; i++)
			mid[i] = score[i] = uidhash[i] = -1;
		for(int i = 0; i < playernum; i++){
			PlayerModel p = (PlayerModel)models[i];
			int s = p.rec.score;
			scorept[i][0] = p.userinfo.useridhash;
			scorept[i][1] = s;
			if(s > 0)
				allzero = false;
			mid[i] = p.getID();
			score[i] = s;
			uidhash[i] = p.userinfo.useridhash;
		}
		// Bubble sort that swaps only on a strictly greater score, so tied players keep their
		// original order.
		for(int i = 0; i < playernum-1; i++)
			for(int j = playernum-1; j > i; j--)
				if(score[j] > score[j-1]){
					int t = score[j];
					score[j] = score[j-1];
					score[j-1] = t;
					
					t = mid[j];
					mid[j] = mid[j-1];
					mid[j-1] = t;
					
					t = uidhash[j];
					uidhash[j] = uidhash[j-1];
					uidhash[j-1] = t;
				}
		int rank = 0;
		// Dense ranking offset by 20: scores 500, 500, 300 give 20, 20, 21.
		for(int i = 0; i < playernum; i++){
			if(i != 0 && score[i-1] != score[i])
				rank++;
			dogrank[i][0] = uidhash[i];
			dogrank[i][1] = 20+rank;
		}
		int [] tscore = new int[2];
		// Stops at the first null model.
		for(int l = 0; l < models.length && models[l] != null; l++){
			PlayerModel p = (PlayerModel)models[l];
			tscore[p.getGroup() == 1 ? 1 : 0] += p.rec.score;
		}
		if(allzero)
			return tscore;
		// Panel event 35 carries all three arrays to clients; it is skipped while allzero holds.
		StagePanelEvent event = StagePanelEvent.create_3(-1,35);
		event.args = new Object [] {scorept,dogrank,tscore};
		server.getStage().sendEvent(event);

		for(int i = 0; i < playernum; i++){
			// g is 0 only when the hash is absent from dogrank; when hashes repeat, the first
			// match is used.
			int g = getValue(dogrank,uidhash[i]);
			if(g != 0){
				BasicAmpedEvent bevent = BasicAmpedEvent.create(mid[i], 77, g);				
				server.getStage().sendEvent(bevent);
			}
		}
		return tscore;
	}

	public int getKillBonus() {
		return stageData.killbonus;
	}

	public int getDieBonus(int score,boolean killoneself,boolean sameteam) {
		int s = score;
		// Self-kills and team kills use killoneselfpt when it is nonzero, otherwise diebonus; the
		// result is floored at 0, so score 10 with -30 gives 0.
		if((killoneself || sameteam) && stageData.killoneselfpt != 0)
	        s += stageData.killoneselfpt;
	    else
	        s += stageData.diebonus;
		if(s < 0)
			s = 0;
		return s;
	}
	
	/**
	 * Adds one hit to the attacking team's combo and restarts the count if its 2*teamcombotime
	 * window has lapsed, then clears the other team's combo and deadline. Returns {bonus, count},
	 * where bonus is count*comborate, capped at maxcombo*comborate unless maxcombo is -1. With
	 * rate 5 and maxcombo 4, the 6th hit gives 20.
	 */
	public int [] getComboBonus(int hits,int group) {
		int idx = group == 1 ? 0 : 1;
        long time = System.currentTimeMillis();
        if(comboresettime[idx] != 0 && time > comboresettime[idx])
            combonum[idx] = 0;
        combonum[idx]++;
        comboresettime[idx] = time + 2 * stageData.teamcombotime;

        if(combonum[idx == 0 ? 1 : 0] > 0)
            combonum[idx == 0 ? 1 : 0] = 0;
        comboresettime[idx == 0 ? 1 : 0] = 0;

        int bonus;
        if(stageData.maxcombo == -1)
            bonus = (int)(combonum[idx] * stageData.comborate);
        else if(combonum[idx] >= stageData.maxcombo)
            bonus = (int)(stageData.maxcombo * stageData.comborate);
        else
            bonus = (int)(combonum[idx] * stageData.comborate);
        return new int[]{bonus,combonum[idx]};
	}
	
	private int getDisconnectNum(){
		int num = 0;
		// Counts entries in state -1 or 4 among all server entries.
		for(int l = 0; l < server.getPlayerEntryNum(); l++ ){
			StageServerPlayerEntry e = server.playerEntryAt(l);
			if(e.getState() == -1 ||
					e.getState() == 4)
				num++;
		}
		return num;
	}

	private void processPlayerKill(Object src, Object dst) {
		// Only a killed player is queued for respawn.
		if(!(dst instanceof PlayerModel))
			return;
		PlayerModel dpm = (PlayerModel)dst;
		playersData.dead(dpm);
	}

	/**
	 * Guts is disabled, and the HP hooks below halve their input, so 301 gives 150.
	 */
	public int getGutsNum(int gutsnum) {return 0;}

	public int getGutsHP(int hp) {return hp/2;}

	public int getPinchHP(int hp) {return hp/2;}

	public int getGuardHealHP(int hp) {return hp/2;}

	public int getVictoryHealingHP(int hp) {return hp/2;}

	public int getRingoutDamage(int dmg, int HP) {
		// With deathringout set, a ring-out costs the victim's full HP.
		if(stageData.deathringout)
			return HP;
		return dmg;
	}

	public int getAddHP(int t,int g) {return t/2;}

	public boolean countGiveDamageKill(boolean isnpc,
			AmpedModel attacker, int group) {
		if(isnpc)
			return false;
        // Counts only items whose parent is in a different group from the group argument; direct
        // player attacks never count.
        if(attacker instanceof ItemModel && ((ItemModel)attacker).getParent() != null &&
        		group != ((ItemModel)attacker).getParent().getGroup())
        	return true;
		return false;
	}

	public boolean countRingoutKill(PlayerModel rap, PlayerModel mypm) {
		// Counts only between two distinct non-NPC players of opposite groups.
		if(rap != mypm && !mypm.isNPC() && !rap.isNPC() && mypm.getGroup() != rap.getGroup())
			return true;
		return false;
	}

	public double [] getAttackPoint(PlayerModel mypm, PlayerModel m, int damage) {
		return getAttackPoint(mypm, m, damage, true, false);
	}

	/**
	 * Returns {attacker useridhash, damage, rate, attacker group} for a non-NPC hitting another
	 * non-NPC of a different group, otherwise null. The rate stays 1 until dogrank exists; after
	 * that, getRate_rank receives zero-based ranks (codes 21 and 20 become 1 and 0), and a player
	 * missing from dogrank becomes -20.
	 */
	public double [] getAttackPoint(PlayerModel mypm, PlayerModel target, int damage,
			boolean rankrate, boolean ringout) {
		if(!mypm.isNPC() && (target instanceof PlayerModel) && target != mypm && !target.isNPC() &&
				mypm.getGroup() != target.getGroup()){
			float rate = 1;
			if(rankrate && dogrank != null){
				int[] group = new int[2];
				group[0] = getValue(dogrank, mypm.getUserInfo().useridhash) - 20;
				group[1] = getValue(dogrank, target.getUserInfo().useridhash) - 20;
				rate = stageData.getRate_rank(playernum,group[0],group[1],4);
			}
			return new double []{mypm.getUserInfo().useridhash, damage,rate,mypm.getGroup()};
		}
		return null;
	}

	/**
	 * Linear lookup of column 1 by the hash in column 0; returns 0 when the hash is absent.
	 */
	private int getValue(int [][] values, int useridhash) {
		for(int i = 0; i < values.length; i++){
			if(values[i][0] == useridhash)
				return values[i][1];
		}
		return 0;
	}
	
	public int getAttackHitPoint(PlayerModel mypm, PlayerModel m) {
		if(!mypm.isNPC() && (m instanceof PlayerModel) && m != mypm && !m.isNPC() &&
				mypm.getGroup() != m.getGroup())
			return 1;
		return 0;
	}

	public int getScore(boolean dupecheck, int score,int scorerate) {
		// Scores up to 3000 earn a flat 300. Above that, unit is reqscore/1000 using integer
		// division, s = (score/unit-300)/2+300, halved on dupecheck and floored at 300. With
		// reqscore 10000 and score 6000, unit is 10 and s = 450; a positive scorerate then scales
		// s as a percent.
		int s = 300;
		if(score > 3000){
			float unit = stageData.getReqScore(playernum)/1000;
			s = (int)((score/unit-300)/2+300);
			if(dupecheck)
			    s /= 2;
			if(s < 300)
				s = 300;
		}
		if(scorerate > 0)
		    s = s*scorerate/100;
		return s;
	}
	
	/**
	 * True when at least playernum/2 of the group 0 players, read up to the first null, have a
	 * recorded score under 3000; players missing from scorept count as 0.
	 */
	public boolean dupecheck() {
		int n = 0;
		AmpedModel [] a = stage.getGroupPlayers(0);
		for(int i = 0; i < playernum; i++){
			PlayerModel p = (PlayerModel)a[i];
			if(p == null)
				break;
			if(getValue(scorept, p.userinfo.useridhash) < 3000)
				n++;
		}
		if(n >= playernum / 2)
			return true;
		return false;
	}

	public int getAddScore(StageConnector con,AmpedModel am,PlayerModel pm,
		int damage,int hits,int group,boolean scorewarranty,int diffHP) {
		int score = 0;
		if(!(am instanceof PlayerModel))
			return score;
		double [] point = getAttackPoint(pm, (PlayerModel)am, damage);
		if(point == null)
			return score;
		// The double product 2*damage*rate is truncated into score by the compound assignment.
		score += point[1]*2*point[2];
		// Called on every scored hit, so the team combo advances even when hits is 1, though the
		// bonus is only added for hits above 1.
		int[] bonus = stage.rule.getComboBonus(hits,group);
		if(bonus!= null){
			if(hits > 1)
				score += bonus[0];
			// The combo event sends the count negated; the base-points event below is skipped when
			// the attacker's hash is 0.
			if(bonus[0] != 0)
			    stage.sendDogfightEvent(new Object[]{(int)point[0],(float)bonus[0],(float)(-bonus[1]),(int)point[3]});
		}
		if(point[0] != 0)
		    stage.sendDogfightEvent(new Object[]{(int)point[0],(float)(point[1]*2),(float)point[2],(int)point[3]});
		return score;
	}

	/**
	 * Returns the raw damage only for hits that getAttackPoint counts, otherwise 0.
	 */
	public int getAddAttackPoint(AmpedModel am,
		PlayerModel pm, int damage) {
		int atkpt = 0;
		if(!(am instanceof PlayerModel))
			return atkpt;
		double [] point = getAttackPoint(pm, (PlayerModel)am, damage);
		if(point == null)
			return atkpt;
		atkpt += damage;
		return atkpt;
	}
	
	public boolean addGlidePoint(PlayerModel mypm,PlayerModel pm) {
		if(pm.isNPC() || mypm.getGroup() == pm.getGroup())
			return false;
		return true;
	}
	
	/**
	 * Queues killed players and respawns each one once the stage time reaches death time plus
	 * 4000; update is driven by updateRule on every tick.
	 */
	private class PlayersData {
		
		ArrayList deadPlayers = new ArrayList();
		
		void update(){
			int time = server.getStage().getTime();
			for (Iterator ite = deadPlayers.iterator(); ite.hasNext();) {
				Player data = (Player)ite.next();
				if(data.respawnTime <= time){
					respawn(data);
					// Removing through the iterator avoids ConcurrentModificationException during
					// the scan.
					ite.remove();
				}
			}
		}
		public void dead(PlayerModel pm) {
			Player data = new Player();
			data.pm = pm;
			data.respawnTime = server.getStage().getTime() + 4000;
			deadPlayers.add(data);
		}
		private void respawn(Player data) {
			stage.placePlayer(data.pm);
	        data.pm.sendEvent(PlayerScriptEvent.create(data.pm, 55));
	        server.getStage().sendEvent(PlayerEmotionEvent.create(data.pm, -724));
		}
		
		private class Player {
			PlayerModel pm;
			int respawnTime;
		}
	}
}
