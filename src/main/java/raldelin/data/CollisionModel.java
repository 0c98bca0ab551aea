/*
 * Declares the collision queries a model must answer: a test from start toward to, two tests
 * around a centre c with radius r (one taking an allpoly flag, one a height h), and a height
 * lookup at x,y,z. Each returns a float and also receives a Vector3D and an int array.
 */
package raldelin.data;

import raldelin.geom.Vector3D;

public abstract class CollisionModel{
	public abstract float check(Vector3D start,Vector3D to,Vector3D v,int[] absnormal);
	
	public abstract float check(Vector3D c,float r,boolean allpoly,Vector3D i,int[] absnormal);
	
	public abstract float check(Vector3D c,float r,float h,Vector3D i,int[] absnormal);

	public abstract float getHeight(float x,float y,float z,float prevy,float speed,Vector3D len,int[] absnormal);

}
