package ga2.client.ui;

import ga2.stage.PlayerModel;
import ga2.stage.ui.UnitedfightStagePanel;

import org.junit.Test;

/**
 * The world map's united fight link: the room popup lists united fight 5's room from the channel
 * server, the room's stage opens with its entry panel, and the entered player is fought by the
 * computer player the room sends in.
 */
public class UnitedfightTest extends LoungeTestBase {
	@Test
	public void theUnitedFightLinkLeadsIntoAFightWithTheRoomsComputerPlayers() throws Exception {
		final PlayerModel me = StreetfightTest.enterFight("uftester", 5, WorldMapScene.UnitedfightEnter.class, UnitedfightStagePanel.class);

		// the room's computer player comes at the player and hits it
		final int hp = me.HP;
		loop(new Until(){ public boolean done(){ return me.HP < hp; } });
	}
}
