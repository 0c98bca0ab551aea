package raldelin.util;

import raldelin.geom.Cylinder;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.gfx.GLGraphics;

/**
 * Debug wireframes drawn as GL lines in the current colour.
 */
public class KGLUtil {
	public static void drawBounds(Rect3D r, GLGraphics g) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static void drawBounds(float x, float y, float z, float r, float s, float t, GLGraphics g) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static void drawCylinder(Cylinder c, GLGraphics g) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static void drawRegion3D(Region3D r, GLGraphics g) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static void drawArrow(GLGraphics g) {
		throw new UnsupportedOperationException("not written yet");
	}
}
