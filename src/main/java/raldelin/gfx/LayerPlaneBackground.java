/*
 * Draws a flat colored quad across the whole view, with both matrices set to identity, inside a
 * begin2D/end2D pair. end2D pops the matrices in the reverse order they were pushed, so the two
 * calls must always be paired. draw returns true until Clock.time() reaches the construction time
 * plus 5000.
 */
package raldelin.gfx;

import raldelin.util.Clock;

public class LayerPlaneBackground {
	int start = Clock.time();
	float cr, cg, cb;

	public LayerPlaneBackground() {
		cr = 0.4f;
		cg = 0.4f;
		cb = 0.5f;
	}

	public LayerPlaneBackground(float _r, float _g, float _b) {
		cr = _r;
		cg = _g;
		cb = _b;
	}

	public boolean draw(Scene s, GLGraphics g) {
		begin2D(s, g);
		drawBody(s, g);
		end2D(s, g);
		if (Clock.time() < start + 5000)
			return true;
		return false;
	}

	protected void drawBody(Scene s, GLGraphics g) {
		g.kglBindTexture(0);
		g.kglSetEnable(3042, true); // GL_BLEND
		g.kglSetBlend(3);
		g.kglColor3f(cr, cg, cb);
		g.kglBegin(7); // GL_QUADS
		g.kglVertex2f(-1, -1);
		g.kglVertex2f(-1, 1);
		g.kglVertex2f(1, 1);
		g.kglVertex2f(1, -1);
		g.kglEnd();
	}

	protected void begin2D(Scene s, GLGraphics g) {
		g.kglPushMatrix();
		g.kglLoadIdentity();
		g.kglMatrixMode(5889); // GL_PROJECTION
		g.kglPushMatrix();
		g.kglLoadIdentity();
		g.kglSetEnable(2884, false); // GL_CULL_FACE
		g.kglSetEnable(2929, false); // GL_DEPTH_TEST
	}

	protected void end2D(Scene s, GLGraphics g) {
		g.kglPopMatrix();
		g.kglMatrixMode(5888); // GL_MODELVIEW
		g.kglPopMatrix();
		g.kglSetEnable(2929, true);
		g.kglSetEnable(3042, false);
	}

}
