/*
 * Stores an axis-aligned box as a center (x,y,z) and half-extents (r,s,t). It offers in-place
 * builders, transforms by a 4x4 matrix, overlap and plane tests, and swept collision queries. Most
 * mutators return this so calls can be chained, and the transform methods write into a
 * caller-given result that may be the box itself. The swept checks take a start point or box and a
 * displacement w, and report the fraction of w travelled before touching a face. The overlap check
 * instead yields a capped push-out vector. Serialization writes the six floats in a fixed order
 * that reading must mirror.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Rect3D implements Externalizable {

	public static final long	serialVersionUID	= 1L;
	
	public static final float MARGIN=.1f;
	
	/**
	 * x,y,z is the center and r,s,t the half-extents, so the box spans x-r..x+r, y-s..y+s and
	 * z-t..z+t.
	 */
	public float x, y, z, r, s, t;
	
	public Rect3D() {}
	public Rect3D(float _x, float _y, float _z, float _r, float _s, float _t) {
		set(_x, _y, _z, _r, _s, _t);
	}
	public Rect3D(Rect3D r) {
		set(r);
	}
	
	public Rect3D set(final Rect3D _r) {
		x=_r.x; y=_r.y; z=_r.z; r=_r.r; s=_r.s; t=_r.t;
		return this;
	}
	
	public Rect3D set(final float _x, final float _y, final float _z, final float _r, final float _s, final float _t) {
		x=_x; y=_y; z=_z; r=_r; s=_s; t=_t;
		return this;
	}
	
	/**
	 * Example: sp=(0,0,0), ep=(4,2,-6) gives center (2,1,-3) and half-extents (2,1,3); swapping
	 * the two corners gives the same box.
	 */
	public Rect3D setRegion(final Vector3D sp, final Vector3D ep) {
		x=(sp.x+ep.x)*.5f; y=(sp.y+ep.y)*.5f; z=(sp.z+ep.z)*.5f;
		r=Math.abs(sp.x-ep.x)*.5f; s=Math.abs(sp.y-ep.y)*.5f; t=Math.abs(sp.z-ep.z)*.5f;
		return this;
	}

	/**
	 * Bounds the first num entries of v. v[0] is always read, so v needs at least one element; a
	 * num of 0 or 1 gives a zero-size box at v[0].
	 */
	public Rect3D setVectors(final Vector3D[] v, final int num) {
		float minx=v[0].x, maxx=v[0].x;
		float miny=v[0].y, maxy=v[0].y;
		float minz=v[0].z, maxz=v[0].z;
		
		for(int l=1;l<num;l++) {
			// A value below the current min cannot also exceed the current max, because min never
			// exceeds max, so the else branch is enough to keep both bounds right.
			if(minx>v[l].x) {
				minx=v[l].x;
			}
			else {
				maxx=Math.max(maxx,v[l].x);
			}
			if(miny>v[l].y) {
				miny=v[l].y;
			}
			else {
				maxy=Math.max(maxy,v[l].y);
			}
			if(minz>v[l].z) {
				minz=v[l].z;
			}
			else {
				maxz=Math.max(maxz,v[l].z);
			}
		}
		x=(maxx+minx)*.5f; r=(maxx-minx)*.5f;
		y=(maxy+miny)*.5f; s=(maxy-miny)*.5f;
		z=(maxz+minz)*.5f; t=(maxz-minz)*.5f;
		return this;
	}
	
	/**
	 * v holds packed x,y,z triples and num counts floats, not points: a num of 6 covers two
	 * points.
	 */
	public Rect3D setVectors(final float[] v, final int num) {
		// An empty array leaves the box as it was. Any other array must hold at least three
		// floats, since v[0..2] are read.
		if(v.length==0) {
			return this;
		}
	
		float minx=v[0], maxx=v[0];
		float miny=v[1], maxy=v[1];
		float minz=v[2], maxz=v[2];
		
		for(int l=3;l<num;l+=3) {
			if(minx>v[l]) {
				minx=v[l];
			}
			else {
				maxx=Math.max(maxx,v[l]);
			}
			if(miny>v[l+1]) {
				miny=v[l+1];
			}
			else {
				maxy=Math.max(maxy,v[l+1]);
			}
			if(minz>v[l+2]) {
				minz=v[l+2];
			}
			else {
				maxz=Math.max(maxz,v[l+2]);
			}
		}
		x=(maxx+minx)*.5f; r=(maxx-minx)*.5f;
		y=(maxy+miny)*.5f; s=(maxy-miny)*.5f;
		z=(maxz+minz)*.5f; t=(maxz-minz)*.5f;
		
		return this;
	}
	
	/**
	 * Union of both boxes: converts each to min/max corners, takes the outer bounds, then converts
	 * back to center and half-extents.
	 */
	public Rect3D expand(final Rect3D r3d) {
		float minx=Math.min(x-r,r3d.x-r3d.r);
		float maxx=Math.max(x+r,r3d.x+r3d.r);
		float miny=Math.min(y-s,r3d.y-r3d.s);
		float maxy=Math.max(y+s,r3d.y+r3d.s);
		float minz=Math.min(z-t,r3d.z-r3d.t);
		float maxz=Math.max(z+t,r3d.z+r3d.t);
		x=(maxx+minx)*.5f; r=(maxx-minx)*.5f;
		y=(maxy+miny)*.5f; s=(maxy-miny)*.5f;
		z=(maxz+minz)*.5f; t=(maxz-minz)*.5f;
		return this;
	}
	
	public Rect3D expand(final Vector3D v) {
		return expand(v.x,v.y,v.z);
	}

	/**
	 * Grows the box just enough to include the point; a point already inside leaves it unchanged.
	 */
	public Rect3D expand(float _x, float _y, float _z) {
		float minx=Math.min(x-r,_x);
		float maxx=Math.max(x+r,_x);
		float miny=Math.min(y-s,_y);
		float maxy=Math.max(y+s,_y);
		float minz=Math.min(z-t,_z);
		float maxz=Math.max(z+t,_z);
		x=(maxx+minx)*.5f; r=(maxx-minx)*.5f;
		y=(maxy+miny)*.5f; s=(maxy-miny)*.5f;
		z=(maxz+minz)*.5f; t=(maxz-minz)*.5f;
		return this;
	}

	/**
	 * Adds w to every half-extent, so each full side grows by 2w; a negative w shrinks the box.
	 */
	public Rect3D expand(final float w) {
		r+=w; s+=w; t+=w;
		return this;
	}
	
	public Rect3D offset(final float _x, final float _y, final float _z) {
		x+=_x; y+=_y; z+=_z;
		return this;
	}
	
	public Rect3D offset(final Vector3D v) {
		x+=v.x; y+=v.y; z+=v.z;
		return this;
	}
	
	public Rect3D suboffset(final Vector3D v) {
		x-=v.x; y-=v.y; z-=v.z;
		return this;
	}
	
	/**
	 * Scales about the origin, so the center moves too; the parameter shadows field s, hence
	 * this.s.
	 */
	public Rect3D scale(final float s) {
		x*=s; y*=s; z*=s;
		r*=s; this.s*=s; t*=s;
		return this;
	}
	
	/**
	 * Moves the center to the origin and widens each half-extent by the old center's offset, so
	 * the old box stays inside: x=3, r=1 (span 2..4) becomes x=0, r=4 (span -4..4).
	 */
	public Rect3D centering() {
		r+=Math.abs(x); s+=Math.abs(y); t+=Math.abs(z);
		x=0; y=0; z=0;
		return this;
	}

	public final Rect3D transform(final Matrix m) {
		return transform(m,this);
	}
	
	/**
	 * m.e is read column-major, with translation in elements 12-14, and the center is transformed
	 * as a point. Each half-extent is scaled by the longest row length of the 3x3 part, so the box
	 * grows uniformly. Every field is read before it is overwritten, so result may be this.
	 */
	public final Rect3D transform(final Matrix m, final Rect3D result) {
		final float[] f=m.e;
		float newx=f[0]*x+f[4]*y+f[8]*z+f[12];
		float newy=f[1]*x+f[5]*y+f[9]*z+f[13];
		float newz=f[2]*x+f[6]*y+f[10]*z+f[14];
		float xs=f[0]*f[0]+f[4]*f[4]+f[8]*f[8];
		float ys=f[1]*f[1]+f[5]*f[5]+f[9]*f[9];
		float zs=f[2]*f[2]+f[6]*f[6]+f[10]*f[10];
		float size=(float)Math.sqrt(Math.max(xs,Math.max(ys,zs)));
		result.x=newx; result.y=newy; result.z=newz;
		result.r=r*size; result.s=s*size; result.t=t*size;
		return result;
	}
	
	/**
	 * Tight box around the transformed box: each new half-extent sums the absolute contributions
	 * of r, s and t along that output axis. For example, a 90-degree turn about z swaps r and s.
	 */
	public final Rect3D transform1(final Matrix m, final Rect3D result) {
		final float[] f=m.e;
		float newx=f[0]*x+f[4]*y+f[8]*z+f[12];
		float newy=f[1]*x+f[5]*y+f[9]*z+f[13];
		float newz=f[2]*x+f[6]*y+f[10]*z+f[14];
		float xs=Math.abs(r*f[0])+Math.abs(s*f[4])+Math.abs(t*f[8]);
		float ys=Math.abs(r*f[1])+Math.abs(s*f[5])+Math.abs(t*f[9]);
		float zs=Math.abs(r*f[2])+Math.abs(s*f[6])+Math.abs(t*f[10]);
		result.x=newx; result.y=newy; result.z=newz;
		result.r=xs; result.s=ys; result.t=zs;
		return result;
	}
	
	/**
	 * Uses the same extent rule as transform1 but with row and column indices swapped, i.e. the
	 * transposed 3x3, and copies the center unchanged.
	 */
	public final Rect3D transform10(final Matrix m, final Rect3D result) {
		final float[] f=m.e;
		float xs=Math.abs(r*f[0])+Math.abs(s*f[1])+Math.abs(t*f[2]);
		float ys=Math.abs(r*f[4])+Math.abs(s*f[5])+Math.abs(t*f[6]);
		float zs=Math.abs(r*f[8])+Math.abs(s*f[9])+Math.abs(t*f[10]);
		result.x=x; result.y=y; result.z=z;
		result.r=xs; result.s=ys; result.t=zs;
		return result;
	}

	public final Rect3D transform0(final Matrix m) {
		return transform0(m,this);
	}
	
	/**
	 * Like transform1 but skips elements 12-14, so only the 3x3 part acts on the center.
	 */
	public final Rect3D transform0(final Matrix m, final Rect3D result) {
		final float[] f=m.e;
		float newx=f[0]*x+f[4]*y+f[8]*z;
		float newy=f[1]*x+f[5]*y+f[9]*z;
		float newz=f[2]*x+f[6]*y+f[10]*z;
		float xs=Math.abs(r*f[0])+Math.abs(s*f[4])+Math.abs(t*f[8]);
		float ys=Math.abs(r*f[1])+Math.abs(s*f[5])+Math.abs(t*f[9]);
		float zs=Math.abs(r*f[2])+Math.abs(s*f[6])+Math.abs(t*f[10]);
		result.x=newx; result.y=newy; result.z=newz;
		result.r=xs; result.s=ys; result.t=zs;
		return result;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("[").append(x).append(",").append(y).append(",").append(z)
		.append("]-[").append(r).append(",").append(s).append(",").append(t)
		.append("]").toString();
	}
	
	/**
	 * Same layout as toString(), with each value passed through KMath.quantize with q.
	 */
	public String toString(final int q) {
		return new StringBuilder().append("[").append(KMath.quantize(x,q)).append(",").append(KMath.quantize(y,q)).append(",").append(KMath.quantize(z,q))
		.append("]-[").append(KMath.quantize(r,q)).append(",").append(KMath.quantize(s,q)).append(",").append(KMath.quantize(t,q))
		.append("]").toString();
	}
	
	/**
	 * The order x,y,z,r,s,t must match readExternal exactly, or values land in the wrong fields.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(x); out.writeFloat(y); out.writeFloat(z);
		out.writeFloat(r); out.writeFloat(s); out.writeFloat(t);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		x=in.readFloat(); y=in.readFloat(); z=in.readFloat();
		r=in.readFloat(); s=in.readFloat(); t=in.readFloat();
	}
	
	/**
	 * Closed test: a point on a face counts as inside.
	 */
	public final boolean contains(final Vector3D v) {
		float _x=x-v.x; float _y=y-v.y; float _z=z-v.z;
		if(_x<=r && _x>=-r && _y<=s && _y>=-s && _z<=t && _z>=-t) {
			return true;
		}
		return false;
	}
	
	public final boolean contains(float _x, float _y, float _z) {
		_x=x-_x; _y=y-_y; _z=z-_z;
		if(_x<=r && _x>=-r && _y<=s && _y>=-s && _z<=t && _z>=-t) {
			return true;
		}
		return false;
	}

	/**
	 * True whenever the boxes overlap or touch: on each axis the center distance is at most the
	 * sum of both half-extents. For example, centers 0 and 2 with half-extents 1 touch at x=1 and
	 * return true.
	 */
	public final boolean contains(final Rect3D rect) {
		float _x=x-rect.x; float _r=rect.r+r;
		float _y=y-rect.y; float _s=rect.s+s;
		float _z=z-rect.z; float _t=rect.t+t;
		if(_x<=_r && _x>=-_r && _y<=_s && _y>=-_s && _z<=_t && _z>=-_t) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same overlap test with margin added to each summed half-extent, so boxes up to margin apart
	 * still count.
	 */
	public final boolean contains(final Rect3D rect, final float margin) {
		float _x=x-rect.x; float _r=rect.r+r+margin;
		float _y=y-rect.y; float _s=rect.s+s+margin;
		float _z=z-rect.z; float _t=rect.t+t+margin;
		if(_x<=_r && _x>=-_r && _y<=_s && _y>=-_s && _z<=_t && _z>=-_t) {
			return true;
		}
		return false;
	}
	
	/**
	 * Strict form of contains(Rect3D): boxes that only touch on a face return false.
	 */
	public final boolean contains2(final Rect3D rect) {
		float _x=x-rect.x; float _r=rect.r+r;
		float _y=y-rect.y; float _s=rect.s+s;
		float _z=z-rect.z; float _t=rect.t+t;
		if(_x<_r && _x>-_r && _y<_s && _y>-_s && _z<_t && _z>-_t) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when every side of b lies within this box.
	 */
	public final boolean covers(final Rect3D b) {
		if(x-r<=b.x-b.r && x+r>=b.x+b.r &&
		   y-s<=b.y-b.s && y+s>=b.y+b.s &&
		   z-t<=b.z-b.t && z+t>=b.z+b.t) {
			return true;
		}
		return false;
	}
	
	public final boolean inside(final Plane p) {
		return inside(p.a,p.b,p.c,p.d);
	}
	
	/**
	 * Compares the plane value at the center with the box's projected radius r|a|+s|b|+t|c|. The
	 * result is true unless the whole box lies where the plane value is negative.
	 */
	public final boolean inside(final float a, final float b, final float c, final float d) {
		if(a*x+b*y+c*z+d>=-(((a>=0)?r*a:-r*a)+((b>=0)?s*b:-s*b)+((c>=0)?t*c:-t*c))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the center's signedHeight minus the projected radius along the plane's (a,b,c); the
	 * rear variant adds that radius instead.
	 */
	public float getFrontMostDistance(final Plane p) {
		float reff=Math.abs(r*p.a)+Math.abs(s*p.b)+Math.abs(t*p.c);
		return p.signedHeight(x,y,z)-reff;
	}
	
	public final float getRearMostDistance(final Plane p) {
		float reff=Math.abs(r*p.a)+Math.abs(s*p.b)+Math.abs(t*p.c);
		return p.signedHeight(x,y,z)+reff;
	}
	
	/**
	 * Distance from the center to the point minus the box's projected radius along that direction.
	 * When the point equals the center, len is 0 and the division gives NaN.
	 */
	public float getFrontMostDistance(final float _x, final float _y, final float _z) {
		final float dx=_x-x, dy=_y-y, dz=_z-z;
		float len=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
		float reff=(Math.abs(r*dx)+Math.abs(s*dy)+Math.abs(t*dz))/len;
		return len-reff;
	}
	
	public float getRearMostDistance(final float _x, final float _y, final float _z) {
		final float dx=_x-x, dy=_y-y, dz=_z-z;
		float len=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);
		float reff=(Math.abs(r*dx)+Math.abs(s*dy)+Math.abs(t*dz))/len;
		return len+reff;
	}
	
	/**
	 * The parameter r shadows the half-extent field. Overlapping boxes give 0. Otherwise this box
	 * is swept along the center-to-center vector against r, and check0's fraction times the vector
	 * length is the travel distance; a -1 from check0 yields minus that length.
	 */
	public float getFrontMostDistance(final Rect3D r) {
		if(r.contains(this)) {
			return 0;
		}
		Vector3D v=new Vector3D(r.x-x, r.y-y, r.z-z);
		return v.length()*r.check0(this, v);
	}
	
	/**
	 * Sweeps point q along w. For each axis it tests only the face that w moves toward; a zero
	 * component takes the else branch. The hit must fall within 0..w on that axis, and dividing by
	 * w gives the fraction _t, at which the other two coordinates are checked. Axes are tried in
	 * x, y, z order and the first hit wins; -1 means no hit.
	 */
	public final float check(final Vector3D q, final Vector3D w, final Vector3D result) {
		if(contains(q)) {
			result.set(0, 0, 0);
			return 0;
		}
		float _t;
		if(w.x>0) {
			if((_t=x-r-q.x)>=0 && _t<=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s, t)) {
				// The correction is (_t-1)*w on the hit axis. Example: unit box at the origin,
				// q=(-3,0,0), w=(4,0,0) gives _t=2/4=0.5 and result (-2,0,0), so q+w+result stops
				// at the face x=-1.
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		else {
			if((_t=x+r-q.x)<=0 && _t>=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s, t)) {
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		if(w.y>0) {
			if((_t=y-s-q.y)>=0 && _t<=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r, t)) {
				result.set(0, w.y*_t-w.y, 0);
				return _t;
			}
		}
		else {
			if((_t=y+s-q.y)<=0 && _t>=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r, t)) {
				result.set(0, w.y*_t-w.y, 0);
				return _t;
			}
		}
		if(w.z>0) {
			if((_t=z-t-q.z)>=0 && _t<=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r, s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		else {
			if((_t=z+t-q.z)<=0 && _t>=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r, s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		return -1;
	}
	
	/**
	 * Closed 2D test that the offset (wx,wy) lies within ±xs and ±ys.
	 */
	private boolean intersects(final float wx, final float wy, final float xs, final float ys) {
		if(wx<=xs && wx>=-xs && wy<=ys && wy>=-ys) {
			return true;
		}
		return false;
	}
	
	/**
	 * Box-against-box sweep: q's half-extents are added to this box's faces and to the side tests,
	 * so q's center is swept against the enlarged box. The early return uses the overlap test, so
	 * touching boxes also give 0.
	 */
	public final float check(final Rect3D q, final Vector3D w, final Vector3D result) {
		if(contains(q)) {
			result.set(0, 0, 0);
			return 0;
		}
		float _t;
		if(w.x>0) {
			if((_t=x-r-q.x-q.r)>=0 && _t<=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		else {
			if((_t=x+r-q.x+q.r)<=0 && _t>=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		if(w.y>0) {
			if((_t=y-s-q.y-q.s)>=0 && _t<=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r+q.r, t+q.t)) {
				result.set(0, w.y*_t-w.y, 0);
				return _t;
			}
		}
		else {
			if((_t=y+s-q.y+q.s)<=0 && _t>=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r+q.r, t+q.t)) {
				result.set(0, w.y*_t-w.y, 0);
				return _t;
			}
		}
		if(w.z>0) {
			if((_t=z-t-q.z-q.t)>=0 && _t<=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		else {
			if((_t=z+t-q.z+q.t)<=0 && _t>=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		return -1;
	}

	/**
	 * Same sweep as check(Vector3D,...) but returns only the fraction.
	 */
	public final float check0(final Vector3D q, final Vector3D w) {
		if(contains(q)) {
			return 0;
		}
		float _t;
		if(w.x>0) {
			if((_t=x-r-q.x)>=0 && _t<=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s, t)) {
				return _t;
			}
		}
		else {
			if((_t=x+r-q.x)<=0 && _t>=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s, t)) {
				return _t;
			}
		}
		if(w.y>0) {
			if((_t=y-s-q.y)>=0 && _t<=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r, t)) {
				return _t;
			}
		}
		else {
			if((_t=y+s-q.y)<=0 && _t>=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r, t)) {
				return _t;
			}
		}
		if(w.z>0) {
			if((_t=z-t-q.z)>=0 && _t<=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r, s)) {
				return _t;
			}
		}
		else {
			if((_t=z+t-q.z)<=0 && _t>=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r, s)) {
				return _t;
			}
		}
		return -1;
	}
	
	/**
	 * Fraction-only form of the box sweep.
	 */
	public final float check0(final Rect3D q, final Vector3D w) {
		if(contains(q)) {
			return 0;
		}
		float _t;
		if(w.x>0) {
			if((_t=x-r-q.x-q.r)>=0 && _t<=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				return _t;
			}
		}
		else {
			if((_t=x+r-q.x+q.r)<=0 && _t>=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				return _t;
			}
		}
		if(w.y>0) {
			if((_t=y-s-q.y-q.s)>=0 && _t<=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r+q.r, t+q.t)) {
				return _t;
			}
		}
		else {
			if((_t=y+s-q.y+q.s)<=0 && _t>=w.y &&
				intersects(q.x-x+w.x*(_t/=w.y), q.z-z+w.z*_t, r+q.r, t+q.t)) {
				return _t;
			}
		}
		if(w.z>0) {
			if((_t=z-t-q.z-q.t)>=0 && _t<=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				return _t;
			}
		}
		else {
			if((_t=z+t-q.z+q.t)<=0 && _t>=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				return _t;
			}
		}
		return -1;
	}
	
	/**
	 * When the boxes overlap, picks the axis with the smallest ratio of overlap depth to center
	 * offset and writes a signed push-out along it. Returns 0.5 in that case, or -1 with result
	 * untouched.
	 */
	public final float check(final Rect3D b, final Vector3D result) {
		if(contains(b)) {
			float rx=b.x-x; float ry=b.y-y; float rz=b.z-z; float vx, vy, vz;
			if(rx>0) {
				// The ratio is the overlap depth on this axis divided by |rx|. Negative ratios are
				// set to 1e9 below so that axis is not chosen.
				vx=(x+r-b.x+b.r)/rx;
			}
			else {
				vx=(b.x+b.r-x+r)/-rx;
			}
			if(ry>0) {
				vy=(y+s-b.y+b.s)/ry;
			}
			else {
				vy=(b.y+b.s-y+s)/-ry;
			}
			if(rz>0) {
				vz=(z+t-b.z+b.t)/rz;
			}
			else {
				vz=(b.z+b.t-z+t)/-rz;
			}
			if(vx<0) vx=1e9f;
			if(vy<0) vy=1e9f;
			if(vz<0) vz=1e9f;
			
			float len, _s;
			// The smallest ratio wins, and ties fall to y. rx*vx is the signed overlap depth.
			if(vx<vy && vx<vz) {
				len=rx*vx; _s=Math.min(r,b.r);
				result.set(len,0,0);
			}
			else
			if(vz<vx && vz<vy) {
				len=rz*vz; _s=Math.min(t,b.t);
				result.set(0,0,len);
			}
			else {
				len=ry*vy; _s=Math.min(s,b.s);
				result.set(0,len,0);
			}
			// Caps the push at 0.4 times the smaller half-extent on that axis. Example: r=b.r=1,
			// centers 0 and 1.5 on x, equal y and z: vx=1/3, len=0.5, cap 0.4, so result becomes
			// (0.4,0,0).
			if(len>=_s*.4f) {
				result.scale(1/len*_s*.4f);
			}
			return .5f;
		}
		return -1;
	}
	
	/**
	 * Tests overlap within margin and resolves it on x or z only. A zero offset sets that axis's
	 * ratio to 1e9, the smaller ratio wins, and ties go to z. result holds the signed depth, whose
	 * sign follows the offset of q's center from this center. Returns 0 on overlap and -1
	 * otherwise.
	 */
	public final float checkXZ(final Rect3D q, final float margin, final Vector3D result) {
		if(contains(q, margin)) {
			float rx=q.x-x; float rz=q.z-z; float vx, vz;
			if(rx!=0) {
				vx=Math.abs((r+q.r-Math.abs(rx))/rx);
			}
			else {
				vx=1e9f;
			}
			if(rz!=0) {
				vz=Math.abs((t+q.t-Math.abs(rz))/rz);
			}
			else {
				vz=1e9f;
			}
			if(vx<vz) {
				float len=rx*vx; float _s=Math.min(r,q.r);
				result.set(len,0,0);
			}
			else {
				float len=rz*vz; float _s=Math.min(t,q.t);
				result.set(0,0,len);
			}
			return 0f;
		}
		return -1;
	}
	
	/**
	 * Sweeps on the x and z faces only, skipping axes where w is zero, with no overlap pre-check.
	 * The face distance may be as low as -r (or -t), so q's leading side may start as far as this
	 * box's center plane, which gives a negative fraction. The y overlap is still checked at the
	 * hit.
	 */
	public final float checkXZ(final Rect3D q, final Vector3D w, final Vector3D result) {
		float _t;
		if(w.x>0) {
			if((_t=x-r-q.x-q.r)>=-r && _t<=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		else if(w.x<0) {
			if((_t=x+r-q.x+q.r)<=r && _t>=w.x &&
				intersects(q.y-y+w.y*(_t/=w.x), q.z-z+w.z*_t, s+q.s, t+q.t)) {
				result.set(w.x*_t-w.x, 0, 0);
				return _t;
			}
		}
		if(w.z>0) {
			if((_t=z-t-q.z-q.t)>=-t && _t<=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		else if(w.z<0) {
			if((_t=z+t-q.z+q.t)<=t && _t>=w.z &&
				intersects(q.x-x+w.x*(_t/=w.z), q.y-y+w.y*_t, r+q.r, s+q.s)) {
				result.set(0, 0, w.z*_t-w.z);
				return _t;
			}
		}
		return -1;
	}
}
