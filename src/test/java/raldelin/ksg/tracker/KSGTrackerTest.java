package raldelin.ksg.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.ShortMessage;

import org.junit.Test;

import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.event.InputEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.ResourceManager;

/**
 * The tracker's window content built from the shipped resource tree, as KSGTracker.main joins it.
 */
public class KSGTrackerTest {
	static GLFont startKWT() throws Exception {
		ResourceManager.addPath("resource");
		KWTManager.initKWT(new KWTInfo());
		GLFont ft = ((BitmapFontData)ResourceManager.getContent("/test/ga01/ksg.bmpf")).getFont();
		((ResourceLibrary)KWTManager.getLibrary()).addFont("ksg", ft);
		return ft;
	}

	/** a key pressed and released on the tracker window */
	static void key(TrackerCanvas tc, int modif, int code) {
		tc.processKeyEvent(new KeyEvent(KeyEvent.KEY_PRESSED, modif, code, (char)code));
		tc.processKeyEvent(new KeyEvent(KeyEvent.KEY_RELEASED, modif, code, (char)code));
	}

	static int row0(TrackerCanvas tc) {
		return tc.seltrack.data == null ? 0 : tc.seltrack.data[0];
	}

	@Test
	public void trackerCanvasBuildsFromTheResourceTree() throws Exception {
		GLFont ft = startKWT();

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

	@Test
	public void redoInPatternModeBringsBackTheUndoneNote() throws Exception {
		startKWT();
		TrackerCanvas tc = new TrackerCanvas();
		// Space starts recording; Z plays a note and writes it into row 0 of track 1
		key(tc, 0, KeyEvent.VK_SPACE);
		key(tc, 0, KeyEvent.VK_Z);
		int note = row0(tc);
		assertTrue(note != 0);
		key(tc, InputEvent.CTRL_MASK, KeyEvent.VK_Z);
		assertEquals(0, row0(tc));
		key(tc, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, KeyEvent.VK_Z);
		assertEquals(note, row0(tc));
		tc.finish();
	}

	@Test
	public void aMidiNoteOnTheDrumTrackPlaysAndRecordsADrumPad() throws Exception {
		startKWT();
		TrackerCanvas tc = new TrackerCanvas();
		// a new song's fifth track is the drum track
		for (int l = 0; l < 4; l++) key(tc, 0, KeyEvent.VK_TAB);
		assertEquals(1, tc.trtype);
		key(tc, 0, KeyEvent.VK_SPACE);
		// note 49 is the second pad, struck at the default level f (2)
		tc.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 49, 100), -1);
		assertEquals(2 << 2, tc.softdm.reg[62]);
		assertEquals(2 << 2, row0(tc));
		tc.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, 49, 0), -1);
		assertEquals(0, tc.softdm.reg[62]);
		tc.finish();
	}
}
