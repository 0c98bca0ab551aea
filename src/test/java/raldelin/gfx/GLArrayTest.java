package raldelin.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import ga2.gfx.PlayerView;

public class GLArrayTest {
	@Test
	public void skinColourArrayIsReadBackAndRebuilt() {
		byte[] c = { 100, 0, (byte)255, 7, 10, 20, 30, 40 };
		GLArray src = new GLArray(GLConstants.GL_COLOR_ARRAY, c.length, c);
		GLArray a = PlayerView.getNewColorArray(src, 40, 0);
		byte[] b = new byte[a.getSize()];
		a.getArray(b, 0, 0, b.length, null);
		assertArrayEquals(new byte[] { (byte)193, (byte)153, (byte)255, 7, (byte)157, (byte)161, (byte)165, 40 }, b);
	}

	@Test
	public void floatsUpdateAtAByteOffsetInNativeOrder() {
		GLArray a = new GLArray(GLConstants.GL_VERTEX_ARRAY, 4 * 4, new float[] { 1, 2, 3, 4 });
		// as ExplosionModel moves one fragment: source from 0, destination at a byte offset
		a.update(new float[] { 7, 8 }, 0, 8, 8, null);
		byte[] b = new byte[16];
		a.getArray(b, 0, 0, 16, null);
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
		assertEquals(1f, bb.getFloat(0), 0);
		assertEquals(2f, bb.getFloat(4), 0);
		assertEquals(7f, bb.getFloat(8), 0);
		assertEquals(8f, bb.getFloat(12), 0);
	}
}
