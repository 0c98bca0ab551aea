package ga2.client.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;

import org.junit.Test;

import raldelin.kwt.event.KeyEvent;

/**
 * Every NPC lounge 0's stage places answers a click and Enter beside it: with the arrow keys the
 * player walks along the floor in front of the NPC rows, where the pointer comes over the NPC on
 * the stage, then up beside it (a back row NPC through the gap before it), where it is the NPC
 * Enter selects. (The talks are NPCServiceTest's.)
 */
public class LoungeNPCTest extends LoungeTestBase {
	static PlayerModel pl;

	@Test
	public void everyNPCAnswersAClickAndEnterBesideIt() throws Exception {
		enterLounge("npcplacetester");
		loop(new Until(){ public boolean done(){ return NPCServiceTest.npc(116) != null; } });
		final PlayerController ctr = (PlayerController)client.getStageConnector().getController();
		pl = client.getStageConnector().getPlayer();
		// the stage's list of NPC models is refilled as the stage updates
		AmpedModel[] am = client.getStageConnector().getStage().getNPCModels();
		int[] ids = new int[am.length];
		int n = 0;
		while(n < am.length && am[n] != null) ids[n] = ((PlayerViewModel)am[n++]).getNPCID();
		hold(KeyEvent.VK_UP, 1);
		for(int i = 0; i < n; i++) {
			final AmpedModel m = NPCServiceTest.npc(ids[i]);
			String npc = "NPC "+ids[i];
			// its side nearer the player, walked to towards it; a back row NPC through the gap beside it
			float side = pl.pos.x > m.pos.x ? 1 : -1;
			boolean back = m.pos.z > 4;
			holdX(m.pos.x+side*(back ? 2 : .8f));
			NPCServiceTest.pointAt(m);
			if(back) {
				hold(KeyEvent.VK_UP, m.pos.z-1.5f);
				holdX(m.pos.x+side*.8f);
			}
			hold(KeyEvent.VK_UP, m.pos.z);
			assertTrue(npc, ctr.autolooking);
			assertSame(npc+" from "+pl.pos+" "+pl.dir, m, ctr.autolookingmodel);
			// back the way it came
			if(back) {
				holdX(m.pos.x+side*2);
				hold(KeyEvent.VK_DOWN, m.pos.z-1.5f);
			}
			hold(KeyEvent.VK_DOWN, 1);
		}
	}

	/** the up or down key held until the player reaches z */
	static void hold(final int key, final float z) throws Exception {
		if(key == KeyEvent.VK_UP ? pl.pos.z >= z : pl.pos.z <= z) return;
		client.key(key, true);
		loop(new Until(){ public boolean done(){ return key == KeyEvent.VK_UP ? pl.pos.z >= z : pl.pos.z <= z; } });
		client.key(key, false);
	}

	/** the left or right key held until the player reaches x */
	static void holdX(final float x) throws Exception {
		final int key = pl.pos.x < x ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT;
		client.key(key, true);
		loop(new Until(){ public boolean done(){ return key == KeyEvent.VK_RIGHT ? pl.pos.x >= x : pl.pos.x <= x; } });
		client.key(key, false);
	}
}
