package raldelin.gfx.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Palette reduction as IconMaker and TextureOptimizer run it on RGBA images.
 */
public class ColorReducerTest {
	static int rgba(int r, int g, int b, int a) {
		return r << 24 | g << 16 | b << 8 | a;
	}

	@Test
	public void manyColoursBecomeAPaletteImageCloseToTheSource() {
		ArrayGLImage src = new ArrayGLImage(64, 64, PixelFormat.GL_RGBA, PixelFormat.GL_UNSIGNED_INT_8_8_8_8);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				src.setPixel(x, y, rgba(x * 4, y * 4, (x + y) * 2, 0xff));

		CLUGLImage ci = new ColorReducer().convert(src, 128);

		assertEquals(64, ci.getWidth());
		assertEquals(64, ci.getHeight());
		byte[] pix = ci.getPixels();
		for (int l = 0; l < pix.length; l++)
			assertTrue("index " + (pix[l] & 0xff), (pix[l] & 0xff) < 128);
		// all opaque, so the texture needs no alpha
		assertEquals(PixelFormat.GL_RGB8, ci.getPreferedInternalFormat());

		ArrayGLImage back = ci.toArrayGLImage();
		long err = 0;
		int maxerr = 0;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				int a = src.getPixel(x, y), b = back.getPixel(x, y);
				for (int s = 0; s < 32; s += 8) {
					int e = Math.abs((a >>> s & 0xff) - (b >>> s & 0xff));
					err += e;
					maxerr = Math.max(maxerr, e);
				}
			}
		assertTrue("mean error " + err / (64.0 * 64 * 4), err / (64.0 * 64 * 4) < 6);
		assertTrue("max error " + maxerr, maxerr < 32);
	}

	@Test
	public void fewColoursAreKeptExactlyWithTheirAlpha() {
		int[] colours = { rgba(255, 0, 0, 255), rgba(0, 255, 0, 128), rgba(0, 0, 0, 0), rgba(10, 20, 30, 255) };
		ArrayGLImage src = new ArrayGLImage(5, 3, PixelFormat.GL_RGBA, PixelFormat.GL_UNSIGNED_INT_8_8_8_8);
		for (int l = 0; l < 15; l++)
			src.setPixel(l % 5, l / 5, colours[l * 7 % 4]);

		CLUGLImage ci = new ColorReducer().convert(src, 256);

		ArrayGLImage back = ci.toArrayGLImage();
		for (int l = 0; l < 15; l++)
			assertEquals(Integer.toHexString(src.getPixel(l)), src.getPixel(l), back.getPixel(l));
		assertEquals(PixelFormat.GL_RGBA8, ci.getPreferedInternalFormat());
	}

	@Test
	public void oneBitImageWiderThanWholeBytesKeepsItsRows() {
		// 12 wide, as the shipped test/ga01/playtime.agi
		int[] clut = { rgba(0, 0, 0, 255), rgba(255, 255, 255, 255) };
		CLUGLImage ci = new CLUGLImage(12, 2, 1);
		ci.setCLUT(clut);
		ci.setPix(1, 11, 0);
		ci.setPix(1, 0, 1);

		ArrayGLImage back = ci.toArrayGLImage();
		for (int l = 0; l < 24; l++)
			assertEquals("pixel " + l, clut[ci.getPix(l % 12, l / 12)], back.getPixel(l % 12, l / 12));
	}
}
