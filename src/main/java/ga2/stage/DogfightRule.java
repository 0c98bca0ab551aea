/*
 * Runs a free-for-all match under one tournament setting: rule events record deaths and timeouts,
 * and each event first re-ranks every player by score to see whether anyone has reached the
 * required score. isGameset fills the shared scorept and dogrank tables, and those tables then
 * drive the attack rate, damage scoring and the duplicate check. Dead players wait in PlayersData
 * until updateRule respawns them. Once gameset is set, processRuleEvent ignores further events,
 * but respawns still continue.
 */
package ga2.stage;

import ga2.data.TournamentData;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StagePanelEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class DogfightRule extends StageRule {
	
	TournamentData		stageData;
	
	boolean				gameset;
	/**
	 * Set false as soon as any player's score is above zero, and never set back, so the ranking
	 * broadcasts continue from then on.
	 */
	boolean				allzero	= true;		// 全員のスコアが0のまま
	
	/**
	 * Rows of [useridhash, score] in group order, rebuilt on each isGameset call and null before
	 * the first one.
	 */
	int[][]				scorept;
	/**
	 * Rows of [useridhash, 20 + dense rank] in descending score order, so the top score is 20.
	 */
	int[][]				dogrank;
	
	public void setGameSet(boolean b) {
		gameset = b;
	}
	
	PlayersData			playersData	= new PlayersData();
	
	private class PlayersData {
		/**
		 * Holds Player entries, each pairing a model with the stage time at which it comes back.
		 */
		ArrayList	deadPlayers	= new ArrayList();	// リスポーン待ち
		
		private class Player {
			PlayerModel	pm;
			int			respawnTime;
		}
		
		/** 経過 */
		void update() {
			int time = server.getStage().getTime();
			// Removing through the iterator lets entries leave the list during the loop without a
			// ConcurrentModificationException.
			for(Iterator i = deadPlayers.iterator(); i.hasNext();) {
				Player data = (Player) i.next();
				if(data.respawnTime <= time) {
					respawn(data);
					i.remove();
				}
			}
		}
		
		/** プレイヤーが倒れた */
		public void dead(PlayerModel pm) {
			Player data = new Player();
			data.pm = pm;
			//4秒後リスポーン
			data.respawnTime = server.getStage().getTime() + 4000;
			deadPlayers.add(data);
		}
		
		/** リスポーン */
		private void respawn(Player data) {
			//回復・配置
			stage.placePlayer(data.pm);
			data.pm.sendEvent(PlayerScriptEvent.create(data.pm, 55));
			BasicAmpedEvent event = BasicAmpedEvent.create(data.pm.getID(), 34, data.pm.HP);
			server.getStage().sendEvent(event);
			//エフェクト
			server.getStage().sendEvent(PlayerEmotionEvent.create(data.pm, -724));
		}
	}
	
	int	playernum;
	
	public DogfightRule(int p) {
		playernum = p;
		// Tournament entry 8 supplies the required score, bonuses, combo limits and rank rates
		// used below.
		stageData = GameSetting.getSetting().getTournament(8);
	}
	
	public int getGameResult() {
		return 0;
	}
	
	public void showGameover(boolean show) {
	}
	
	public void processRuleEvent(int id, Object src, Object dst) {
		if(gameset)		//すでにゲームは終了している
			return;
		
		// This runs before the switch, so any rule event, a kill included, can end the match here.
		checkGameset();
		
		switch(id) {
		case 0:
			processPlayerKill(src, dst);
			break;
		case 15:
			timeout = true;
			// Skipped when checkGameset above has just ended the game, so winpt is not assigned a
			// second time.
			if(!gameset){
			AmpedModel[] players = stage.getGroupPlayers(0);
			int num;
			// The group array may hold trailing nulls, so num counts only the leading non-null
			// players.
			for(num = 0; num < players.length; num++)
				if(players[num] == null)
					break;
			updatePlayerRecord(players, num);
			}
			server.gameset();
			gameset = true;
			break;
		}
	}
	
	public void updateRule() {
		if(!gameset && !timeout) {
			checkConnectOutPlayer();
			int dcn = getDisconnectNum();
			// For example, with playernum 3 and 2 entries disconnected, 3 - 2 = 1 < 2, so the
			// match ends.
			if(dcn > 0 && playernum - dcn < 2) {
				server.gameset();
				gameset = true;
			}
		}
		updateSpeach();
		
		playersData.update();
	}
	
	public void checkGameset() {
		//終了していないか
		AmpedModel[] players = stage.getGroupPlayers(0);
		int num;
		for(num = 0; num < players.length; num++)
			if(players[num] == null)
				break;
		if(!isGameset(players, num))
			return;
		
		updatePlayerRecord(players, num);
		
		server.gameset();
		gameset = true;
	}
	
	private void updatePlayerRecord(AmpedModel[] players, int num) {
		// 順位を決める
		PlayerRecord[] records = new PlayerRecord[num];
		for(int i = 0; i < num; i++)
			records[i] = ((PlayerModel) players[i]).rec;
		
		// Arrays.sort on objects is stable, so tied scores keep their group order and get winpt in
		// that order.
		Arrays.sort(records, new ScoreComparator());
		
		// 順位点を入れる
		int[] winpt = rankwinpt[Math.min(num, rankwinpt.length) - 1];
		
		for(int i = 0; i < num; i++)
			records[i].winpt = winpt[i];
	}
	
	private boolean isGameset(AmpedModel[] players, int num) {
		scorept = new int[num][2];
		dogrank = new int[num][2];
		
		// The required score depends on the current player count, not on playernum.
		int reqscore = stageData.getReqScore(num);
		
		int[] mid = new int[num];
		int[] score = new int[num];
		int[] uidhash = new int[num];
		for(int i = 0; i < num; i++)
			mid[i] = score[i] = uidhash[i] = -1;
		
		boolean gameset = false;
		
		for(int i = 0; i < num; i++) {
			PlayerModel p = (PlayerModel) players[i];
			int s = p.rec.score;// スコア
			scorept[i][0] = p.userinfo.useridhash;
			scorept[i][1] = s;
			if(s > 0)
				allzero = false;
			
			// ランキングに使う準備
			mid[i] = p.getID();
			score[i] = s;
			uidhash[i] = p.userinfo.useridhash;
			
			if(s >= reqscore)	// スコア到達してたらゲーム終了
				gameset = true;
		}
		// スコア順にソート
		for(int i = 0; i < score.length - 1; i++) {
			for(int j = score.length - 1; j > i; j--) {
				if(score[j] > score[j - 1]) {
					int t = score[j];
					score[j] = score[j - 1];
					score[j - 1] = t;
					
					t = mid[j];
					mid[j] = mid[j - 1];
					mid[j - 1] = t;
					
					t = uidhash[j];
					uidhash[j] = uidhash[j - 1];
					uidhash[j - 1] = t;
				}
			}
		}
		int rank = 0;
		for(int i = 0; i < score.length; i++) {
			// Dense ranking: scores 500, 500, 300 give ranks 20, 20, 21.
			if(i != 0 && score[i - 1] != score[i])
				rank++;
			dogrank[i][0] = uidhash[i];
			dogrank[i][1] = 20 + rank;
		}
		
		if(!allzero) {
			StagePanelEvent event = StagePanelEvent.create_3(-1, 35);
			event.args = new Object[] { scorept, dogrank };
			server.getStage().sendEvent(event);
			for(int i = 0; i < score.length; i++) {
				// dogrank values start at 20, so g is 0 only when the hash is missing from the
				// table.
				int g = getValue(dogrank, uidhash[i]);
				if(g == 0)
					continue;
				BasicAmpedEvent bevent = BasicAmpedEvent.create(mid[i], 77, g);
				server.getStage().sendEvent(bevent);
			}
			return gameset;
		}
		return gameset;
	}
	
	static class ScoreComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			PlayerRecord r1 = (PlayerRecord) o1;
			PlayerRecord r2 = (PlayerRecord) o2;
			// Larger score first, because r2 is compared before r1.
			return r2.score - r1.score;
		}
	}
	
	// 参加人数ごとの順位点
	static public final int[][] rankwinpt = { { 1 }, 
		{ 2,0 },
		{ 2,1,0 }, 
		{ 2,2,1,0 }, 
		{ 2,2,1,1,0 }, 
		{ 2,2,1,1,0,0 },
		{ 2,2,2,1,1,0,0 },
		{ 2,2,2,1,1,1,0,0 } };
	
	public void setGameResult(int result) {
	}
	
	public void stageClear(int result) {
	}
	
	public int getKillBonus() {
		return stageData.killbonus;
	}
	
	/**
	 * The self-kill points replace diebonus only when they are non-zero. For example, a score of
	 * 100 with diebonus -200 gives -100, which is clamped to 0.
	 */
	public int getDieBonus(int score, boolean killoneself, boolean sameteam) {
		int s = score;
		if(killoneself && stageData.killoneselfpt != 0)
			s += stageData.killoneselfpt;
		else
			s += stageData.diebonus;
		if(s < 0)
			s = 0;
		return s;
	}
	
	public int[] getComboBonus(int hits, int group) {
		int bonus;
		// A maxcombo of -1 means there is no cap. For example, maxcombo 5, comborate 10 and hits 6
		// give 7 >= 5, so the bonus is 50, and 7 is returned as the count.
		if(stageData.maxcombo == -1)
			bonus = (int) ((hits + 1) * stageData.comborate);
		else {
			if(hits + 1 >= stageData.maxcombo)
				bonus = (int) (stageData.maxcombo * stageData.comborate);
			else
				bonus = (int) ((hits + 1) * stageData.comborate);
		}
		return new int[] { bonus, hits + 1 };
	}
	
	private void processPlayerKill(Object src, Object dst) {
		if(!(dst instanceof PlayerModel))
			return;
		
		PlayerModel dpm = (PlayerModel) dst;
		
		playersData.dead(dpm);
	}
	
	private int getDisconnectNum() {
		int num = 0;
		for(int i = 0; i < server.getPlayerEntryNum(); i++) {
			StageServerPlayerEntry e = server.playerEntryAt(i);
			// Entries in state -1 or 4 are counted as gone.
			if(e.getState() == -1
					|| e.getState() == 4)
				num++;
		}
		return num;
	}
	
	public int getGutsNum(int gutsnum) {
		return 0;
	}
	
	public int getGutsHP(int hp) {
		return hp / 2;
	}
	
	public int getPinchHP(int hp) {
		return hp / 2;
	}
	
	public int getGuardHealHP(int hp) {
		return hp / 2;
	}
	
	public int getVictoryHealingHP(int hp) {
		return hp / 2;
	}
	
	public int getRingoutDamage(int dmg, int HP) {
		if(stageData.deathringout)
			return HP;
		else
			return dmg;
	}
	
	public int getAddHP(int t, int g) {
		return t / 2;
	}
	
	public boolean countGiveDamageKill(boolean isnpc, AmpedModel attacker, int group) {
		// Only a non-NPC hit from an item that has a parent counts as a kill.
		if(!isnpc && (attacker instanceof ItemModel) && ((ItemModel) attacker).getParent() != null)
			return true;
		else
			return false;
	}
	
	public boolean countRingoutKill(PlayerModel rap, PlayerModel mypm) {
		if(rap == mypm || mypm.isNPC() || rap.isNPC())
			return false;
		else
			return true;
	}
	
	public double[] getAttackPoint(PlayerModel mypm, PlayerModel m, int damage) {
		return getAttackPoint(mypm, m, damage, true, false);
	}
	
	public double[] getAttackPoint(PlayerModel mypm, PlayerModel m, int damage, boolean rankrate, boolean ringout) {
		// Returns null for NPCs on either side and for self-hits, and callers treat that null as
		// "no points".
		if(mypm.isNPC() || !(m instanceof PlayerModel) || m == mypm || m.isNPC())
			return null;
		float rate = 1;
		// The ranks are rebased to 0 for the top player, and the rate depends on both players'
		// ranks. Before the first isGameset call, dogrank is null and the rate stays 1.
		if(rankrate && dogrank != null) {
			int[] group = new int[2];
			group[0] = getValue(dogrank, mypm.getUserInfo().useridhash) - 20;
			group[1] = getValue(dogrank, m.getUserInfo().useridhash) - 20;
			rate = stageData.getRate_rank(playernum, group[0], group[1], 4);
		}
		// Layout is [hash, damage, rate, attacker group]. On a ring-out, the hash is the victim's
		// instead of the attacker's.
		return new double[] { ringout ? m.getUserInfo().useridhash : mypm.getUserInfo().useridhash, damage, rate,
				mypm.getGroup() };
	}
	
	private int getValue(int[][] values, int useridhash) {
		for(int i = 0; i < values.length; i++) {
			if(values[i][0] == useridhash)
				return values[i][1];
		}
		// 0 is returned when the hash is absent.
		return 0;
	}
	
	public int getAttackHitPoint(PlayerModel mypm, PlayerModel m) {
		if(mypm.isNPC() || !(m instanceof PlayerModel) || m == mypm || m.isNPC())
			return 0;
		return 1;
	}
	
	// スコアと必要スコアから得点を求める（最低300）
	public int getScore(boolean dupecheck, int score, int scorerate) {
		// At or below a score of 3000, the base stays 300. scorerate is applied after the 300
		// floor, so a score of 2500 with scorerate 150 gives 450, and scorerate 50 gives 150.
		int s = 300;
		if(score > 3000) {
			float p = stageData.getReqScore(playernum) / 1000;
			s = (int) (((score / p) - 300) / 2 + 300);
			if(dupecheck)
				s /= 2;
			if(s < 300)
				s = 300;
		}
		if(scorerate > 0)
			s = (s * scorerate) / 100;
		return s;
	}
	
	// スコア3000未満の参加者が半数以上なら重複とみなす
	public boolean dupecheck() {
		int n = 0;
		AmpedModel[] players = stage.getGroupPlayers(0);
		// Stops at the first null slot, so only the leading players are checked against scorept.
		for(int i = 0; i < playernum; i++) {
			PlayerModel p = (PlayerModel) players[i];
			if(p == null)
				break;
			int score = getValue(scorept, p.userinfo.useridhash);
			if(score < 3000)
				n++;
		}
		// Integer division: with playernum 5, two players under 3000 already count as a duplicate.
		if(n >= playernum / 2)
			return true;
		return false;
	}
	
	// 与ダメージに順位倍率とコンボボーナスを加えてスコアを求める
	public int getAddScore(StageConnector con, AmpedModel am, PlayerModel pm, int damage, int hits, int group,
			boolean scorewarranty, int diffHP) {
		
		int score = 0;
		if(!(am instanceof PlayerModel))
			return score;
		
		double[] d = getAttackPoint(pm, (PlayerModel) am, damage);
		if(d == null)
			return score;
		// For example, damage 100 at rate 1.5 adds 300.
		score += d[1] * 2 * d[2];	// 倍率は２倍にする
		
		int[] combo = stage.rule.getComboBonus(hits, group);
		if(combo != null) {
			// The combo bonus is added only beyond the first hit, but it is still announced
			// whenever it is non-zero.
			if(hits > 1)
				score += combo[0];
			if(combo[0] != 0) {
				stage.sendDogfightEvent(new Object[] { (int) d[0], (float) combo[0], (float) (-combo[1]), (int) d[3] });
			}
		}
		
		if(d[0] != 0) { // ユーザーIDハッシュが0でなければ通知
			stage.sendDogfightEvent(new Object[] { (int) d[0], (float) (d[1] * 2), (float) d[2], (int) d[3] });
		}
		return score;
	}
	
	// ダメージボーナスつけずに、相手へのダメージとして攻撃バトルポイント
	public int getAddAttackPoint(AmpedModel am, PlayerModel pm, int damage) {
		
		int atkpt = 0;
		if(!(am instanceof PlayerModel))
			return atkpt;
		
		double[] d = getAttackPoint(pm, (PlayerModel) am, damage);
		if(d == null)
			return atkpt;
		// Raw damage is returned without the rank rate. getAttackPoint only decides whether it
		// counts.
		atkpt = atkpt + damage;
		return atkpt;
	}
	
	// NPC以外が相手ならグライドポイントを加算する
	public boolean addGlidePoint(PlayerModel mypm, PlayerModel pm) {
		// Only pm's NPC flag matters here, and mypm is not consulted.
		if(pm.isNPC())
			return false;
		else
			return true;
	}
}
