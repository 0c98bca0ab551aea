/*
 * Ends a two-group last-team-standing match. Each rule event and each hit that drops a player to 0
 * HP counts the living players per group. Once either group has nobody alive, it scales every
 * collected record's score to 85%, sets rank and win points, and ends the game once.
 */
package ga2.stage;

public class TeamDeathmatchRule extends StageRule {
	
	public static final int [][] rankscores = {{100,0},{100,0},{80,0},{50,0},{50,0},{50,0},{50,0},{50,0},};
	
	void checkGameset(){
		AmpedModel [] players;
		if(stage.isTournamentTrainingMode() || stage.demo)
			players = stage.getPlayersInNPC();
		else
			players = stage.getRealPlayers();
		int a1 = 0,a2 = 0;
		int num = 0;
		for(int l = 0; l < players.length && players[l] != null; l++){
			PlayerModel p = (PlayerModel)players[l];
			if(p.getGroup() == 1){
				if(!p.isDead())
					a1++;
				pmbuf[num++] = p;
			}else if(p.getGroup() == 2){
				if(!p.isDead())
					a2++;
				pmbuf[num++] = p;
			}
		}
		if(a1 > 0 && a2 > 0)
			return;
		// Reached only when at least one side has no survivors; if both sides are empty, group 2
		// is declared the winner.
		int wingroup = a1 > 0 ? 1 : 2;
		PlayerRecord [] r = new PlayerRecord[num];
		for(int l = 0; l < num; l++){
			r[l] = pmbuf[l].rec;
		}
		// Picks the rank-score row from the number of group 1 and 2 participants: 5 players gives
		// (5-1)/2 = 2, which is row {80,0}. The min keeps larger counts on the last row.
		int [] scores = rankscores[Math.min((num-1)/2,rankscores.length-1)];
		for(int l = 0; l < num; l++){
			r[l].score = r[l].score * 85/100;
			r[l].rankscore = wingroup == r[l].group ? scores[0] : scores[1];
			r[l].winpt = (wingroup == r[l].group ? 2 : 0);
		}
		server.gameset();
		gameset = true;
	}
	
	PlayerModel [] pmbuf = new PlayerModel[20];
	boolean gameset;

	public void processRuleEvent(int id, Object src, Object dst) {
		// The gameset check before and after checkGameset stops a finished match from being ended
		// twice.
		if(gameset)
			return;
		checkGameset();
		if(gameset)
			return;
		switch(id){
		case 15://timeout
			timeout = true;
			server.gameset();
			gameset = true;
			break;
		}
	}

	protected void playerModelDamage(PlayerModel pm, int damage) {
		super.playerModelDamage(pm, damage);
		if(pm.HP == 0 && !gameset)
			checkGameset();
	}

	public void updateRule() {
		if(gameset || timeout)
			return;
		checkConnectOutPlayer();
	}
}
