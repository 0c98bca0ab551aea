package ga2.client.ui;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The same as TeamRoomTest for a team dogfight room, the dogfight making dialog's fourth choice
 * (tournament 9).
 */
public class TeamDogfightRoomTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("teamdftester", "teamdfother", 1);
	}

	@Test
	public void aTeamDogfightRoomIsPlayedToItsResults() throws Exception {
		TeamRoomTest.playRoom("tour3", 9);
	}
}
