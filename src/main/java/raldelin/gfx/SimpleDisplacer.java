/*
 * An identity Displacer that leaves geometry where it is. Every displace method returns its input
 * argument unchanged, update does nothing, and the up vector is always the constant +Y.
 */
package raldelin.gfx;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class SimpleDisplacer extends Displacer {
    /**
     * Shared singleton. The class keeps no state, so one instance can serve every caller.
     */
    public static final SimpleDisplacer obj=new SimpleDisplacer();

    @Override
    public final void update (Scene s) {}

    @Override
    public final Vector3D displaceVec (Vector3D v) { return v; }
    @Override
    public final Matrix displaceMat (Matrix m) { return m; }
    @Override
    public final Rect3D displaceRect (Rect3D r) { return r; }
    @Override
    public final Vector3D getUpVec (Vector3D v,Vector3D out) { return out.set(0,1,0); }

    @Override
    public final Vector3D[] displaceAll (Vector3D[] v,int num) { return v; }
    @Override
    public final float[] displaceAll (float[] f,int num) { return f; }
    @Override
    public final float[] displaceBlock (float[] f,int num) { return f; }
    @Override
    public final float[] displaceCentered (float[] f,int num) { return f; }
    @Override
    public final Vector3D displaceCentered (Vector3D v) { return v; }
}
