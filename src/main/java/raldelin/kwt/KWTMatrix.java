/*
 * Holds a 2D affine transform as six floats in two rows, [e1 e3 e5] and [e2 e4 e6], the order
 * toString prints, and applies it to points and rectangles. Methods without the l prefix multiply
 * the new operation on the right, so it acts in local space before the existing transform. The
 * l-prefixed methods multiply on the left, so they act after it. Most mutators return this for
 * chaining.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;

public class KWTMatrix implements Externalizable {

	public static final int serialVersionUID=1;

	/**
	 * Shared identity instance; its fields are public, so changing them changes it for every user.
	 */
	public static final KWTMatrix E = new KWTMatrix();
	
	public float e1,e2,e3,e4;
	public float e5,e6;
	public KWTMatrix(){
		e4=1.0f;
		e1=1.0f;
	}
	public KWTMatrix(KWTMatrix m){
		e1=m.e1;
		e2=m.e2;
		e3=m.e3;
		e4=m.e4;
		e5=m.e5;
		e6=m.e6;
	}
	public final KWTMatrix init(){
		e4=1.0f;
		e1=1.0f;
		e5=e6=e2=e3=0;
		return this;
	}
	public final KWTMatrix set(KWTMatrix m){
		e1=m.e1;
		e2=m.e2;
		e3=m.e3;
		e4=m.e4;
		e5=m.e5;
		e6=m.e6;
		return this;
	}
	/**
	 * Copies elements 0, 1, 4, 5, 12 and 13 of the other matrix's array; setInto writes back those
	 * same six and leaves the rest as they were.
	 */
	public final KWTMatrix set(Matrix m){
		e1=m.e[0];
		e2=m.e[1];
		e3=m.e[4];
		e4=m.e[5];
		e5=m.e[12];
		e6=m.e[13];
		return this;
	}
	public final Matrix setInto(Matrix m){
		m.e[0]=e1;
		m.e[1]=e2;
		m.e[4]=e3;
		m.e[5]=e4;
		m.e[12]=e5;
		m.e[13]=e6;
		return m;
	}
	public final Vector2D transform(Vector2D v){
		float x=e1*v.x+e3*v.y+e5;
		float y=e2*v.x+e4*v.y+e6;
		return v.set(x,y);
	}
	/**
	 * Applies only the linear part and skips e5/e6, which suits direction vectors.
	 */
	public final Vector2D transform0(Vector2D v){
		float x=e1*v.x+e3*v.y;
		float y=e2*v.x+e4*v.y;
		return v.set(x,y);
	}
	/**
	 * The corner gets the full transform, but w and h are treated as a vector without translation,
	 * e.g. scale(2,2) maps (1,1,3,4) to (2,2,6,8).
	 */
	public final Rect2D transform(Rect2D r){
		float x=e1*r.x+e3*r.y+e5;
		float y=e2*r.x+e4*r.y+e6;
		float w=e1*r.w+e3*r.h;
		float h=e2*r.w+e4*r.h;
		return r.set(x,y,w,h);
	}
	public final KWTMatrix mult(KWTMatrix _src){
		return mult(_src,this);
	}
	/**
	 * Stores this × s into d; all six results go to locals first, so d may be this or s.
	 */
	public final KWTMatrix mult(KWTMatrix s,KWTMatrix d){
		float ne1=e1*s.e1+e3*s.e2;
		float ne2=e2*s.e1+e4*s.e2;
		float ne3=e1*s.e3+e3*s.e4;
		float ne4=e2*s.e3+e4*s.e4;
		float ne5=e1*s.e5+e3*s.e6+e5;
		float ne6=e2*s.e5+e4*s.e6+e6;
		d.e1=ne1;
		d.e2=ne2;
		d.e3=ne3;
		d.e4=ne4;
		d.e5=ne5;
		d.e6=ne6;
		return d;
	}
	public final KWTMatrix translate(Vector2D v){
		return translate(v.x,v.y);
	}
	/**
	 * Passes the offset through the linear part, e.g. after scale(2,2) a translate(1,0) adds 2 to
	 * e5.
	 */
	public final KWTMatrix translate(float x,float y){
		e5+=e1*x+e3*y;
		e6+=e2*x+e4*y;
		return this;
	}
	public final KWTMatrix scale(Vector2D v){
		return scale(v.x,v.y);
	}
	public final KWTMatrix scale(float x,float y){
		e1*=x;e2*=x;
		e3*=y;e4*=y;
		return this;
	}
	public final KWTMatrix rotate(float rot){
		float sint=(float)java.lang.Math.sin(rot);
		float cost=(float)java.lang.Math.cos(rot);
		float _e1=e1*cost+e3*sint;
		float _e2=e2*cost+e4*sint;
		e3=e1*-sint+e3*cost;
		e4=e2*-sint+e4*cost;
		e1=_e1;
		e2=_e2;
		return this;
	}
	public final KWTMatrix ltranslate(Vector2D v){
		return ltranslate(v.x,v.y);
	}
	public final KWTMatrix ltranslate(float x,float y){
		e5+=x;
		e6+=y;
		return this;
	}
	public final KWTMatrix lscale(Vector2D v){
		return lscale(v.x,v.y);
	}
	/**
	 * Left multiplication scales the translation column too, which scale leaves alone.
	 */
	public final KWTMatrix lscale(float x,float y){
		e1*=x;e3*=x;e5*=x;
		e2*=y;e4*=y;e6*=y;
		return this;
	}
	public final KWTMatrix lrotate(float rot){
		float sint=(float)java.lang.Math.sin(rot);
		float cost=(float)java.lang.Math.cos(rot);
		float _e1=e1*cost+e2*-sint;
		float _e3=e3*cost+e4*-sint;
		e2=e1*sint+e2*cost;
		e4=e3*sint+e4*cost;
		e1=_e1;
		e3=_e3;
		// Unlike rotate, this also turns the translation column.
		float _e5=e5*cost+e6*-sint;
		e6=e5*sint+e6*cost;
		e5=_e5;
		return this;
	}
	/**
	 * Returns the determinant of the 2x2 part, which is negative for a mirrored transform.
	 */
	public final float abs(){
		float val=e1*e4-e3*e2;
		return val;
	}
	public final KWTMatrix invert(){
		return invert(this);
	}
	public final KWTMatrix invert(KWTMatrix m){
		// A zero determinant makes w infinite. Example: identity with e5=3, e6=4 inverts to e5=-3,
		// e6=-4.
		float w=1.0f/this.abs();
		float A1= e4 * w;
		float A2=-e3 * w;
		
		float B1=-e2 * w;
		float B2= e1 * w;
		float C1=-(A1*e5+A2*e6);
		float C2=-(B1*e5+B2*e6);
		
		m.e1=A1;
		m.e3=A2;
		m.e5=C1;
		m.e2=B1;
		m.e4=B2;
		m.e6=C2;
		return m;
	}
	public KWTMatrix transpose(){
		float tmp = e2;
		e2 = e3;
		e3 = tmp;
		return this;
	}
	public KWTMatrix transpose(KWTMatrix m){
		m.e1 = e1;
		m.e4 = e4;

		float tmp = e2;
		m.e2 = e3;
		m.e3 = tmp;
		return m;
	}
	public boolean isE(){
		if(e1!=1) return false;
		if(e2!=0) return false;
		if(e3!=0) return false;
		if(e4!=1) return false;
		if(e5!=0) return false;
		if(e6!=0) return false;
		return true;
	}
	/**
	 * Blends element by element: w=0 gives a, w=1 gives b, w=0.5 the average.
	 */
	public static final KWTMatrix interpolate(KWTMatrix a,KWTMatrix b,float w,KWTMatrix dst){
		float iw=1-w;
		dst.e1=a.e1*iw+b.e1*w;
		dst.e2=a.e2*iw+b.e2*w;
		dst.e3=a.e3*iw+b.e3*w;
		dst.e4=a.e4*iw+b.e4*w;
		dst.e5=a.e5*iw+b.e5*w;
		dst.e6=a.e6*iw+b.e6*w;
		return dst;
	}
	public final String toString(){
		String s="";
		s+=e1+" "+e3+" "+e5+"\n";
		s+=e2+" "+e4+" "+e6+"\n";
		return s;
	}
	/**
	 * Maps the unit square onto the rectangle: (0,0) goes to (x,y) and (1,1) to (x+w,y+h).
	 */
	public KWTMatrix setRect(float x,float y,float w,float h){
		e1=w;
		e3=0;
		e5=x;
		e2=0;
		e4=h;
		e6=y;
		return this;
	}
	/**
	 * Maps (1,0) to the direction from point 1 to point 2 and (0,1) to that direction turned a
	 * quarter turn, e.g. (0,0)→(2,0) gives (1,0)→(2,0) and (0,1)→(0,2).
	 */
	public KWTMatrix setGradation(float x1,float y1,float x2,float y2){
		e1=x2-x1;
		e2=y2-y1;
		e3=y1-y2;
		e4=x2-x1;
		e5=x1;
		e6=y1;
		return this;
	}
	/**
	 * The field order must match readExternal.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(e1);
		out.writeFloat(e2);
		out.writeFloat(e3);
		out.writeFloat(e4);
		out.writeFloat(e5);
		out.writeFloat(e6);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		e1=in.readFloat();
		e2=in.readFloat();
		e3=in.readFloat();
		e4=in.readFloat();
		e5=in.readFloat();
		e6=in.readFloat();
	}
}
