package raldelin.kwt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import raldelin.app.Console;

/**
 * A DrawingPath stroked through KWTGraphics.
 */
public class DrawingPathTest {
	@Test
	public void aCurveSegmentReachesTheStrokeUpToItsEndPoint() {
		Console.getConsole();
		KWTGraphics g = new KWTGraphics();
		new DrawingPath().moveTo(0, 0).curveTo(5, 10, 10, 0).draw(g);

		assertEquals(2, g.srnum);
		assertEquals(10f, g.srx[1], 0f);
		assertEquals(0f, g.sry[1], 0f);
	}
}
