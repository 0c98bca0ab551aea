/*
 * Arcade rule that ends the match once, either when every entered player is dead or when the stage
 * is cleared. It stores the outcome type in rec and tells the server task to finish, and the
 * gameset flag blocks any second ending.
 */
package ga2.stage;

public class ArcadeRule extends StageRule{
	boolean gameset;

	public ArcadeRecord rec = new ArcadeRecord();

	boolean arearunning;
	int areastarttime;
	
	public void processRuleEvent(int id, Object src, Object dst) {
		// Once gameset is true, events are ignored, so the game-over check and the task's gameset
		// call happen only once.
		if(gameset) return;		
		checkGameover();
	}	
	public void updateRule() {
		updateSpeach();
	}
		
	/**
	 * Returns at the first living player, so reaching the end means every entry is dead; with zero
	 * entries the loop is skipped and the game ends at once.
	 */
	void checkGameover(){
		int num = server.getPlayerEntryNum();
		for(int l = 0; l < num; l++){
			PlayerModel m = server.playerEntryAt(l).player;
			if(!m.isDead()) return;
		}

		System.out.println("GAME OVER............");
		rec.type = ArcadeRecord.TYPE_GAMEOVER;
		gameset = true;
		server.getTask().gameset();		
	}
	
	public void areaStart(){
		arearunning = true;
		areastarttime = server.getStage().getTime();
	}
	
	public void areaClear(){
		arearunning = false;
		ArcadeRecord arec = new ArcadeRecord();
		arec.type = ArcadeRecord.TYPE_AREACLEAR;
	}
	
	public void stageClear(){
		if(gameset) return;

		rec.type = ArcadeRecord.TYPE_STAGECLEAR;
		gameset = true;
		server.getTask().gameset();		
	}
}
