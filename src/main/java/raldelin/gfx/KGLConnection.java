/*
 * Chains script models through their source connections, turning a local matrix into a global one
 * by applying each source joint's matrix and then each source model's matrix in turn.
 */
package raldelin.gfx;

import raldelin.geom.Matrix;

public class KGLConnection {
	public KGLScriptModel dst;
	public KGLScriptModel src;
	public JointModelBase.Joint srcj;
	
	public Matrix globalTransform(Matrix m) {
		KGLConnection c = this;
		do {
			c.jointTransform(m);
			c.src.mat.mult34(m, m);
			c = c.src.srcconn;
		} while (c != null);
		
		return m;
	}
	final Matrix tmpm = new Matrix();
	
	public Matrix jointTransform(Matrix m) {
		if (srcj != null) {
			// The pivot offset is removed before the joint matrix is applied.
			m.ltranslate(-srcj.parts.pivot.x, -srcj.parts.pivot.y, -srcj.parts.pivot.z);
			srcj.matrix.mult34(m, m);
		}
		
		return m;
	}
}
