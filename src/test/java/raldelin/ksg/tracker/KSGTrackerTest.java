package raldelin.ksg.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.util.ResourceManager;

/**
 * The tracker's window content built from the shipped resource tree, as KSGTracker.main joins it.
 */
public class KSGTrackerTest {
	@Test
	public void trackerCanvasBuildsFromTheResourceTree() throws Exception {
		ResourceManager.addPath("resource");
		KWTManager.initKWT(new KWTInfo());
		GLFont ft = ((BitmapFontData)ResourceManager.getContent("/test/ga01/ksg.bmpf")).getFont();
		((ResourceLibrary)KWTManager.getLibrary()).addFont("ksg", ft);

		TrackerCanvas tc = new TrackerCanvas();
		tc.setRect(0, 0, KSGTracker.WIDTH, KSGTracker.HEIGHT);

		// the background is drawn at its own size and must cover the window
		assertEquals(KSGTracker.WIDTH, TrackerCanvas.back.getWidth(), 0);
		assertEquals(KSGTracker.HEIGHT, TrackerCanvas.back.getHeight(), 0);
		assertNotNull(TrackerCanvas.c08);
		assertNotNull(TrackerCanvas.whitekey);
		assertNotNull(TrackerCanvas.blackkey);
		assertNotNull(TrackerCanvas.blackbtn);
		assertNotNull(TrackerCanvas.yellowbtn);
		assertNotNull(TrackerCanvas.blackradio);
		assertNotNull(TrackerCanvas.yellowradio);
		assertNotNull(TrackerCanvas.greenradio);
		assertNotNull(TrackerCanvas.inputback);
		assertNotNull(TrackerCanvas.selectbtn);
		assertNotNull(TrackerCanvas.playtime);
		// panels measure their titles with the ksg font: 6 pixels a character, also for the
		// control characters the tracker draws as symbols
		assertEquals(18, KWTManager.getLibrary().getFont(ParamPanel.getFontName("C-4")).getStringWidth("C-4"), 0);
		assertEquals(6, ft.getStringWidth("\u0001"), 0);
	}
}
