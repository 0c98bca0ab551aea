package tool.action.npc.position;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import raldelin.geom.Vector3D;

/**
 * The NPC panel's "surround the player" placement, as it takes it from the position methods.
 */
public class BesiegeTest {
	@Test
	public void anNPCStandsAtTheRadiusSetAsTheParameter() {
		PositionMethod m = new PositionMethodPack().getPositionMethod(PositionMethodPack.PLAYER_BESIEGE);
		m.setParam(new float[]{3});
		Vector3D at = m.getPosition(new Vector3D(1, 0, 2), 0, 4);
		assertEquals(1, at.x, 0.001f);
		assertEquals(5, at.z, 0.001f);
	}
}
