/*
 * Holds an axis-aligned rectangle as origin x,y plus width w and height h, with in-place
 * operations that return this: union, intersection, point and rectangle containment, grid
 * snapping, affine transform by a Matrix and interpolation. The four floats are persisted in
 * x,y,w,h order.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Rect2D implements Externalizable  
{
	public static final long serialVersionUID = 1L;
	public float x,y,w,h;

	public Rect2D(){}

	public Rect2D(float _x,float _y,float _w,float _h) {
		x=_x;y=_y;w=_w;h=_h;
	}

	public Rect2D(Rect2D r) {
		x=r.x;y=r.y;w=r.w;h=r.h;
	}
	
	public Rect2D set(float _x,float _y,float _w,float _h){
		x=_x;y=_y;w=_w;h=_h;
		return this;
	}
	
	public Rect2D set(Rect2D r){
		x=r.x;y=r.y;w=r.w;h=r.h;
		return this;
	}

	/**自身と指定した矩形を包含する最小の矩形に膨張させる*/
	public Rect2D expand(Rect2D r) {
		// Works on corner coordinates. Example: (0,0,2,2) expanded by (1,1,3,3) spans (0,0)-(4,4),
		// so w = h = 4.
		float x0,y0,x1,y1;
		x0 = Math.min(x,r.x);
		y0 = Math.min(y,r.y);
		x1 = Math.max(x+w,r.x+r.w);
		y1 = Math.max(y+h,r.y+r.h);
		x=x0;y=y0;w=x1-x0;h=y1-y0;
		return this;
	}

	public Rect2D clip(Rect2D r) {
		return clip(r.x,r.y,r.w,r.h);
	}

	public Rect2D clip(float cx,float cy,float cw,float ch) {
		// 幅・高さを一旦右下座標に変換してから交差を求める
		w+=x;h+=y;cw+=cx;ch+=cy;
		x=x>cx?x:cx;
		y=y>cy?y:cy;
		w=(w<cw?w:cw)-x;
		h=(h<ch?h:ch)-y;
		if(w<0)w=0;
		if(h<0)h=0;
		return this;
	}

	public boolean contains(float _x,float _y) {
		// Edges are inclusive, so a point exactly at x+w or y+h counts as inside.
		if(_x>=x&&_x<=x+w&&_y>=y&&_y<=y+h) return true;
		return false;
	}

	public boolean contains(Rect2D r) {
		if(r.x>=x&&r.x+r.w<=x+w&&
		   r.y>=y&&r.y+r.h<=y+h) return true;
		return false;
	}
	public final Rect2D quantize(int p)
	{
		float fp=p;
		// Truncates toward zero onto a 1/p grid: p = 10 turns 1.27 into 1.2 and -1.27 into -1.2.
		x=(int)(x*fp)/fp;
		y=(int)(y*fp)/fp;
		w=(int)(w*fp)/fp;
		h=(int)(h*fp)/fp;
		return this;
	}
	
	public final Rect2D transform(Matrix m)
	{
		float []f =m.e;
		float newx,newy;
		float neww,newh;
		// Uses slots 0,1,4,5 as the 2D linear part and 12,13 as the translation. w and h are
		// mapped as a vector with no translation, so a rotation or negative scale can leave them
		// negative.
		newx = f[0]*x + f[4]*y + f[12];
		newy = f[1]*x + f[5]*y + f[13];
		neww = f[0]*w + f[4]*h;
		newh = f[1]*w + f[5]*h;
		x=newx;
		y=newy;
		w=neww;
		h=newh;
		return this;
	}
	
	public final Rect2D transform(Matrix m,Rect2D result)
	{
		float []f =m.e;
		float newx,newy;
		float neww,newh;
		// Same mapping, written into result; this stays unchanged unless result is this.
		newx = f[0]*x + f[4]*y + f[12];
		newy = f[1]*x + f[5]*y + f[13];
		neww = f[0]*w + f[4]*h;
		newh = f[1]*w + f[5]*h;
		result.x=newx;
		result.y=newy;
		result.w=neww;
		result.h=newh;
		return result;
	}	
	
	public final static Rect2D interpolate(Rect2D start,Rect2D end,float w,Rect2D dst){
		float rx,ry,rw,rh;
		// w is the blend factor. Position truncates toward zero, while size adds 0.5 first,
		// rounding non-negative values. Example: at w = 0.25, x from 0 to 10 gives 2.5 → 2, and
		// width from 0 to 10 gives 2.5+0.5 → 3.
		rx=(int)(start.x+(end.x-start.x)*w);
		ry=(int)(start.y+(end.y-start.y)*w);
		rw=(int)(start.w+(end.w-start.w)*w+0.5f);
		rh=(int)(start.h+(end.h-start.h)*w+0.5f);
		return dst.set(rx,ry,rw,rh);
	}
	
	
	public void writeExternal(ObjectOutput out) throws IOException {
		
			// The order x,y,w,h must match readExternal.
			out.writeFloat(x);out.writeFloat(y);
			out.writeFloat(w);out.writeFloat(h);
			
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
			x=in.readFloat();y=in.readFloat();
			w=in.readFloat();h=in.readFloat();
			
		
	}
	
	
	public String toString(){
		String s =
		new StringBuilder().append("[ x ").append(x).append(",y ").append(y).
		append(" ]-[ w ").append(w).append(",h ").append(h).append(" ]").
		toString();
		
		return s;
	}

}
