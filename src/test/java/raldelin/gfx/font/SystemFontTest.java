package raldelin.gfx.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;

/**
 * A system font's glyph cache as KWT fills it while drawing text.
 */
public class SystemFontTest {
	@Test
	public void fullCacheEvictsTheOldestRowFirst() {
		GLGraphics g = Console.getConsole().getGLGraphics();
		// 128x256 cache; the host's 16 pixel font makes 15 rows of 14 glyphs, 8 pixels wide
		SystemFont f = new SystemFont("Sans", 16, 0, BufferedFont.BUFFER_SMALL, GLConstants.GL_ALPHA);
		StringBuilder sb = new StringBuilder();
		for (char ch = '!'; sb.length() < 15 * 14; ch++) sb.append(ch);
		String full = sb.toString();
		// KWTManager pre-caches every font it makes before anything is drawn
		f.preCache(full);
		f.draw(full, 0, full.length(), 0, 16, g);

		BufferedFont.BufferedCharacter first = (BufferedFont.BufferedCharacter) f.getCharacter('!');
		BufferedFont.BufferedCharacter second = (BufferedFont.BufferedCharacter) f.getCharacter('"');
		BufferedFont.BufferedCharacter last = (BufferedFont.BufferedCharacter) f.getCharacter(full.charAt(full.length() - 1));
		assertEquals(0, first.table.y);
		assertEquals(14 * 17, last.table.y);

		char more = (char) (full.charAt(full.length() - 1) + 1);
		f.draw(String.valueOf(more), 0, 1, 0, 16, g);

		// the whole first row goes, the new glyph takes its start, the other rows stay
		assertNull(first.table);
		assertNull(second.table);
		BufferedFont.BufferedCharacter c = (BufferedFont.BufferedCharacter) f.getCharacter(more);
		assertEquals(0, c.table.y);
		assertEquals(0, c.allocpos);
		assertNotNull(last.table);
	}
}
