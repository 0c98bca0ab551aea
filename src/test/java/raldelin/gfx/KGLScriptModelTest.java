package raldelin.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import raldelin.data.ModelData;

public class KGLScriptModelTest {
	@Test
	public void explodeOfType3AddsTheFragmentsToTheScene() {
		Scene scene = new Scene();
		KGLScriptModel m = new KGLScriptModel();
		m.setModel(new StaticModel(new ModelData()));
		scene.add(m);

		m.explode(3);

		assertEquals(2, scene.size());
		assertTrue(scene.getModelAt(1).getModel() instanceof ExplosionModel);
	}
}
