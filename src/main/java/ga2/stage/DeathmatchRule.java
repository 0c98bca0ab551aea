/*
 * Runs a last-player-standing match for group 0. The match ends either when damage or any rule
 * event finds at most one living player, or when timeout event 15 arrives. At the end every player
 * gets a bonus based on how many players there were, records are sorted by deadtime, and each rank
 * gets fixed points and win points from tables indexed by player count. The gameset flag stops any
 * further checks or events once the match has ended.
 */
package ga2.stage;

import java.util.Arrays;
import java.util.Comparator;

public class DeathmatchRule extends StageRule{

	boolean gameset;
	
	/**
	 * Every incoming event re-checks the end condition first, so event 15 is acted on only while
	 * two or more players are still alive.
	 */
	public void processRuleEvent(int id, Object src, Object dst){
		if(gameset)
			return;
		checkGameset();
		if(gameset)
			return;
		switch(id){
		case 15:
			timeout = true;
			server.gameset();
			gameset = true;
			break;
		}
	}
	
	//HP0でゲームセットチェック
	protected void playerModelDamage(PlayerModel pm, int dam){
		super.playerModelDamage(pm, dam);
		if(pm.HP == 0 && !gameset)
			checkGameset();
	}

	public void updateRule(){
		// Disconnected players are checked only while the match is still running.
		if(!gameset && !timeout)
			checkConnectOutPlayer();
		updateSpeach();
	}
	/**
	 * Row n-1 holds the points for each rank when n players took part. With 4 players, first place
	 * gets 160 and last gets 30.
	 */
	public static final int[][] rankscores = {	
		//points                                                                           
		/* 1*/ {100}                                                                      ,
		/* 2*/ {100,                        50}                                           ,   
		/* 3*/ {120,                        70,                        20}                ,      
		/* 4*/ {160,                       120,                        70,           30}   ,      
		/* 5*/ {200,                       140,                       100,           60,             40},      
		/* 6*/ {250,                       200,                       160,          120,             80,             50},      
		/* 7*/ {280,                       220,                       180,          140,            110,             80,             60},      
		/* 8*/ {300,                       260,                       220,          180,            140,            120,             90,             70}      
	};
	
	public static final int[][] rankwinpt = {
		//Vwins                                                                           
		/* 1*/ {1}                                                                       ,      
		/* 2*/ {2,                         0}                                            ,      
		/* 3*/ {2,                         1,                         0}                 ,      
		/* 4*/ {2,                         2,                         1,            0}   ,     
		/* 5*/ {2,                         2,                         1,            1,                         0},     
		/* 6*/ {2,                         2,                         1,            1,                         0,                         0},     
		/* 7*/ {2,                         2,                         2,            1,                         1,                         0,                         0},     
		/* 8*/ {2,                         2,                         2,            1,                         1,                         1,                         0,                         0}     
	};
	
	/**
	 * Indexed by player count minus 1, so 1 or 2 players get 0 and 3 players get 60. The value is
	 * added to every player's score, not just the winner's.
	 */
	public static final int numbonus[] = {	
		        0,                        0,                       60,           70,            80,            90,           100,           110,           120
	};
	
	public void checkGameset(){
		AmpedModel[] a = stage.getGroupPlayers(0);
		//ゲーム終了のチェックをする
		int alives = 0;	//生き残ってるプレイヤー
		int num = 0;	//全員
		
		// num ends as the number of players before the first null, and it is also used as the size
		// of the result arrays.
		for(num = 0; num < a.length; num++){
			if(a[num] == null)
				break;
			PlayerModel p = (PlayerModel)a[num];
			if(!p.isDead())
				alives++;
		}
		if(alives > 1)
			return;
		PlayerRecord[] r = new PlayerRecord[num];
		int bo = numbonus[Math.min(num, numbonus.length) - 1];
		for(int l = 0; l < num; l++){
			r[l] = ((PlayerModel)a[l]).rec;
			r[l].score += bo;
		}
		// Records with a larger deadtime sort first. With 3 players, their records are in deadtime
		// order 900, 500, 200 and all get the 60 bonus. Ranks then receive 120/70/20 points and
		// 2/1/0 win points.
		Arrays.sort(r, new DeadtimeComparator());
		int[] scores = rankscores[Math.min(num, rankscores.length) - 1];
		int[] winpt = rankwinpt[Math.min(num, rankwinpt.length) - 1];
		for(int l = 0; l < num; l++){
			r[l].rankscore = scores[l];
			r[l].winpt = winpt[l];
		}
		server.gameset();
		gameset = true;
	}
	public void setGameSet(boolean b){
		gameset = b;
	}
	public void setGameResult(int result){}
	public void showGameover(boolean show){}
	public void stageClear(int result){}
	public int getGameResult(){return 0;}
	
	static class DeadtimeComparator implements Comparator{
		public int compare(Object o1, Object o2){
			PlayerRecord r1 = (PlayerRecord)o1;
			PlayerRecord r2 = (PlayerRecord)o2;
			// Subtraction of the two deadtimes, in descending order.
			return r2.deadtime - r1.deadtime;
		}
	}
}
