package raldelin.kwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.GLImage;
import raldelin.kwt.cursor.ImageCursor;

/**
 * The KWT base library on the class path, as every program's initKWT reads it.
 */
public class KWTBasicLibraryTest {
	@Test
	public void initKWTFindsTheDefaultCursorAndItsImage() {
		KWTManager.initKWT(new KWTInfo());

		// a .cur whose image does not decode still makes a cursor, so check the image itself
		assertTrue(KWTCursor.DEFAULT_CURSOR instanceof ImageCursor);
		Object img = KWTManager.getLibrary().getResource("cursors/defcursor.agi").getContent();
		assertTrue(img instanceof GLImage);
	}

	/** A 200x100 rich text figure in a 12 px gothic font, holding the given text. */
	private static RichTextFigure richText(String text) {
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("gothic", 12, 0, 256, 0);
		KWTManager.initKWT(info);
		RichTextFigure f = new RichTextFigure();
		f.setRect(0, 0, 200, 100);
		f.setText(text);
		return f;
	}

	@Test
	public void aColourCodeRightAfterALineBreakIsNotShown() {
		RichTextFigure f = richText("a\n#rb");

		// the shown characters are "a" and "b"
		assertEquals(2, f.getTextLength());
	}

	@Test
	public void oneLineOfTextIsOneLineHigh() {
		RichTextFigure f = richText("a");

		float h = KWTManager.getLibrary().getFont("gothic").getHeight();
		assertTrue(h > 0);
		assertEquals(h, f.getTextBounds(new Vector2D()).y, 0);
	}
}
