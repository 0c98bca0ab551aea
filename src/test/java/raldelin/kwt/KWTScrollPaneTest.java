package raldelin.kwt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.basic.BasicScrollbar;

/**
 * A KWTScrollPane put together in code rather than from a layout.
 */
public class KWTScrollPaneTest {
	@Test
	public void barsAddedOneByOneToANewPaneAreLaidOutInsideIt() {
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		// the font the scrollbar's buttons label with
		info.font("C21wide").set("Sans", 12, 0, 1, 0);
		KWTManager.initKWT(info);
		KWTScrollPane pane = new KWTScrollPane();
		Scrollbar v = new BasicScrollbar(0);

		pane.add(v);
		pane.add(new BasicScrollbar(1));
		pane.setRect(0, 0, 200, 100);

		// along the right edge, inside the pane's border of 1
		assertEquals(200 - v.getBarWidth() - 1, v.bnd.x, 0);
	}
}
