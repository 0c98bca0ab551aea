/*
 * Holds one curve sample: position x,y, a u coordinate and an edge flag that defaults to false.
 */
package raldelin.data;

public class CurvePoint{
	public float x;
	public float y;
	public float u;
	public boolean edge;
	public CurvePoint(float _x,float _y,float _u){
		this(_x,_y,_u,false);
	}
	public CurvePoint(float _x,float _y,float _u,boolean b){
		x=_x; y=_y;
		u=_u;
		edge=b;
	}
}
