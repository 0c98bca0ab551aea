/*
 * Abstract hook that maps points, matrices, bounds and vertex arrays before drawing. CurveModel
 * routes every position and sub-model matrix through one, using SimpleDisplacer.obj when no scene
 * supplies one.
 */
package raldelin.gfx;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public abstract class Displacer implements GLConstants 
{ 
	public abstract void update( Scene s );
	public abstract Vector3D displaceVec( Vector3D v );
	public abstract Matrix displaceMat( Matrix mat );
	public abstract Rect3D displaceRect( Rect3D rect );
	public abstract Vector3D getUpVec( Vector3D pos, Vector3D vec );
	public abstract Vector3D[] displaceAll( Vector3D[] vs, int num ); 
	public abstract float[] displaceAll( float[] vs, int num ); 
	public abstract float[] displaceBlock( float[] vs, int num ); 
	public abstract float[] displaceCentered( float[] v3fs, int num );
	public abstract Vector3D displaceCentered( Vector3D v );
}
