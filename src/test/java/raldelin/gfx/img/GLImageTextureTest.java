package raldelin.gfx.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.gfx.GLGraphics;

/**
 * Registering an image texture with the console's graphics, as GLRegistry does for the programs.
 */
public class GLImageTextureTest {
	@Test
	public void oddSizedImageIsPaddedToPowersOfTwoWithoutRectangleTextures() {
		Console c = Console.getConsole();
		c.createGraphics(c.getBestPixelFormat());
		GLGraphics g = c.getGLGraphics();
		GLImageTexture t = new GLImageTexture(new ArrayGLImage(300, 100, PixelFormat.GL_RGBA, PixelFormat.GL_UNSIGNED_BYTE));

		assertTrue(t.register(g));

		// the Linux console's context has no rectangle textures, so 300x100 goes into 512x128
		assertEquals(512, t.getWidth());
		assertEquals(128, t.getHeight());
		assertEquals(300f / 512, t.getU(), 1e-6f);
		assertEquals(100f / 128, t.getV(), 1e-6f);
		assertEquals(512 * 128 * 4, t.getUsingVRAM());
	}
}
