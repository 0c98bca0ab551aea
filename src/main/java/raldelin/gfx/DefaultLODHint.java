/*
 * Chooses a level of detail from 0 to 4 using the camera-eye distance to the model's bounds
 * centre, minus the largest of the bounds' r, s and t.
 */
package raldelin.gfx;

import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class DefaultLODHint extends LODHint
{
	final Vector3D tmpVec = new Vector3D();
	
	public int getLOD(KGLScriptModel m, Scene s)
	{
		if(s!=null && s.camera!=null)
		{
			Rect3D r = m.bounds;
			return getLOD(Vector3D.hypot(
				s.camera.eye,tmpVec.set(r.x,r.y,r.z))-
				KMath.max(r.r,r.s,r.t));
		}
		return 0;
	}
	
	/**
	 * For example, 20 gives 2, and 40 or more gives 4.
	 */
	protected int getLOD(float f)
	{
		if(f<12) return 0;
		if(f<18) return 1;
		if(f<26) return 2;
		if(f<40) return 3;
		return 4;
	}
}
