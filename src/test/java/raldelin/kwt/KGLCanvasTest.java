package raldelin.kwt;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A KGLCanvas fitting its model to its bounds.
 */
public class KGLCanvasTest {
	@Test
	public void aFitWhileTheCanvasHasEmptyBoundsLeavesAUsableModelMatrix() {
		KGLCanvas c = new KGLCanvas();
		c.setRect(0, 0, 0, 0);
		c.fit(4, 1);
		c.setRect(0, 0, 200, 100);

		for(int i = 0; i < 16; i++) assertFalse("mdlmat[" + i + "]", Float.isNaN(c.mdlmat.e[i]));
	}
}
