package raldelin.util;

import raldelin.geom.Cylinder;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;

/**
 * Debug wireframes drawn as GL lines in the current colour.
 */
public class KGLUtil {
	private static final int CIRCLE_DIV = 16;

	public static void drawBounds(Rect3D r, GLGraphics g) {
		drawBounds(r.x, r.y, r.z, r.r, r.s, r.t, g);
	}
	public static void drawBounds(float x, float y, float z, float r, float s, float t, GLGraphics g) {
		drawBox(x, y, z, r, 0, 0, 0, s, 0, 0, 0, t, g);
	}
	/**
	 * The cylinder stands on its base centre and rises along y by height (which may be negative).
	 * A positive inr adds the inner wall.
	 */
	public static void drawCylinder(Cylinder c, GLGraphics g) {
		drawTube(c.x, c.y, c.z, c.r, c.height, g);
		if(c.inr > 0) drawTube(c.x, c.y, c.z, c.inr, c.height, g);
	}
	/**
	 * The axes rx..tz are half-axis vectors already scaled to the region's size.
	 */
	public static void drawRegion3D(Region3D r, GLGraphics g) {
		drawBox(r.x, r.y, r.z, r.rx, r.ry, r.rz, r.sx, r.sy, r.sz, r.tx, r.ty, r.tz, g);
	}
	/**
	 * Unit x, y and z axes from the origin of the current matrix, each with an arrow head.
	 */
	public static void drawArrow(GLGraphics g) {
		final float h = 0.8f, w = 0.1f;
		g.kglBegin(GLConstants.GL_LINES);
		g.kglVertex3f(0, 0, 0); g.kglVertex3f(1, 0, 0);
		g.kglVertex3f(1, 0, 0); g.kglVertex3f(h, w, 0);
		g.kglVertex3f(1, 0, 0); g.kglVertex3f(h, -w, 0);
		g.kglVertex3f(0, 0, 0); g.kglVertex3f(0, 1, 0);
		g.kglVertex3f(0, 1, 0); g.kglVertex3f(w, h, 0);
		g.kglVertex3f(0, 1, 0); g.kglVertex3f(-w, h, 0);
		g.kglVertex3f(0, 0, 0); g.kglVertex3f(0, 0, 1);
		g.kglVertex3f(0, 0, 1); g.kglVertex3f(0, w, h);
		g.kglVertex3f(0, 0, 1); g.kglVertex3f(0, -w, h);
		g.kglEnd();
	}

	// Box around (x,y,z) spanned by the half-axis vectors a, b and c: 12 edges.
	private static void drawBox(float x, float y, float z,
			float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, GLGraphics g) {
		float[] p = new float[24];
		for(int i = 0; i < 8; i++) {
			float sa = (i & 1) != 0 ? 1 : -1;
			float sb = (i & 2) != 0 ? 1 : -1;
			float sc = (i & 4) != 0 ? 1 : -1;
			p[i*3] = x + sa*ax + sb*bx + sc*cx;
			p[i*3+1] = y + sa*ay + sb*by + sc*cy;
			p[i*3+2] = z + sa*az + sb*bz + sc*cz;
		}
		g.kglBegin(GLConstants.GL_LINES);
		for(int i = 0; i < 8; i++) {
			// each corner joins the corners that differ from it in one bit
			for(int bit = 1; bit < 8; bit <<= 1) {
				if((i & bit) != 0) continue;
				int j = i | bit;
				g.kglVertex3f(p[i*3], p[i*3+1], p[i*3+2]);
				g.kglVertex3f(p[j*3], p[j*3+1], p[j*3+2]);
			}
		}
		g.kglEnd();
	}

	private static void drawTube(float x, float y, float z, float r, float height, GLGraphics g) {
		g.kglBegin(GLConstants.GL_LINES);
		for(int i = 0; i < CIRCLE_DIV; i++) {
			double a0 = Math.PI * 2 * i / CIRCLE_DIV;
			double a1 = Math.PI * 2 * (i + 1) / CIRCLE_DIV;
			float x0 = x + (float)Math.cos(a0) * r, z0 = z + (float)Math.sin(a0) * r;
			float x1 = x + (float)Math.cos(a1) * r, z1 = z + (float)Math.sin(a1) * r;
			g.kglVertex3f(x0, y, z0); g.kglVertex3f(x1, y, z1);
			g.kglVertex3f(x0, y + height, z0); g.kglVertex3f(x1, y + height, z1);
			if((i & 3) == 0) {
				g.kglVertex3f(x0, y, z0); g.kglVertex3f(x0, y + height, z0);
			}
		}
		g.kglEnd();
	}
}
