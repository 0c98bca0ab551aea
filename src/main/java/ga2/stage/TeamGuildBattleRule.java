/*
 * Guild-battle variant of the team dogfight, using tournament setting 5 and a team-attack value of
 * 3.
 */
package ga2.stage;

public class TeamGuildBattleRule extends TeamDogfightRule {
	
	public TeamGuildBattleRule(int playerNum) {
		super(playerNum,5);
	}

	public int getTeamAttack() {
		return 3;
	}
}
