package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.stage.PlayerModel;
import ga2.stage.Stage;

import org.junit.Test;

import raldelin.kwt.event.KeyEvent;

/**
 * Lounge 0's ground ends at its stage's bounds: the player walking right with the arrow key stops
 * at the edge, still on the ground.
 */
public class LoungeEdgeTest extends LoungeTestBase {
	@Test
	public void thePlayerStopsAtTheEdgeOfTheGround() throws Exception {
		enterLounge("edgewalker");
		final PlayerModel pl = client.getStageConnector().getPlayer();
		final Stage st = client.getStageConnector().getStage();
		client.key(KeyEvent.VK_RIGHT, true);
		// until, once it walks, it has gone no further for a second of the stage's time, or falls
		loop(new Until(){
			float x = pl.pos.x;
			int since = -1;
			public boolean done(){
				if(pl.pos.x > x+.1f) {
					x = pl.pos.x;
					since = st.getTime();
				}
				return since >= 0 && st.getTime()-since > 1000 || pl.pos.y < -1;
			}
		});
		client.key(KeyEvent.VK_RIGHT, false);
		assertEquals(pl.pos.toString(), 0, pl.pos.y, .01f);
		assertTrue(pl.pos.toString(), pl.pos.x > 13);
	}
}
