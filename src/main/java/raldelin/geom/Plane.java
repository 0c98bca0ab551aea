/*
 * Represents a plane as a*x+b*y+c*z+d=0 with a unit normal (a,b,c), built from a normal and a
 * point or from three triangle corners. Most other methods evaluate a*x+b*y+c*z+d to give signed
 * or absolute distances, side tests and ray or line crossing parameters. For these to be true
 * distances, the normal must stay unit length. setParamE and transform do not rescale it.
 */
package raldelin.geom;

public class Plane {
	public float a;
	public float b;
	public float c;
	public float d;

	public Plane() {
		setParam( 0f, 0f, 1f , 0f,0f,0f);
	}
	public Plane set(Plane p) {
		a=p.a;b=p.b;c=p.c;d=p.d;return this;
	}
	public Plane(Vector3D n, Vector3D p) {
		setParam( n, p);
	}
	final public void setParam(Vector3D n, Vector3D p) {		setParam(n.x,n.y,n.z,p.x,p.y,p.z);	}
	final public void setParam(float nx, float ny, float nz, float px, float py, float pz) {
		// Dividing by the length makes the normal unit length. A zero normal gives an infinite
		// scale, so the fields become NaN.
		double n=1.0/Math.sqrt(nx*nx+ny*ny+nz*nz);
		a=(float)(nx *n);b=(float)( ny*n);c=(float)( nz*n); d=-( a*px+b*py+c*pz);
	}
	/** 平面上の1点から平面を定義(法線ベクトルは正規化済みとみなす) */
	final public void setParamE(float nx, float ny, float nz, float px, float py, float pz) {
		a=nx;b=ny;c=nz;d=-(a*px+b*py+c*pz);
	}

	/** 三角形から平面を定義（1点目から2点目への外積が法線ベクトル） */
	final public void setTriangle(float p1x,float p1y,float p1z,float p2x,float p2y,float p2z,float p3x,float p3y,float p3z) {
		float   v12x=p2x-p1x;
		float   v12y=p2y-p1y;
		float   v12z=p2z-p1z;
		float   v23x=p3x-p2x;
		float   v23y=p3y-p2y;
		float   v23z=p3z-p2z;
		// The normal here is v23 × v12. For example, p1=(0,0,0), p2=(1,0,0) and p3=(1,0,1) give
		// v12=(1,0,0), v23=(0,0,1) and a normal of (0,1,0) with d=0.
		float nx=v12z*v23y-v12y*v23z;
		float ny=v12x*v23z-v12z*v23x;
		float nz=v12y*v23x-v12x*v23y;
		setParam(nx,ny,nz,p1x,p1y,p1z);
	}

	final public void normalize() {
		double n=1.0/Math.sqrt(a*a+b*b+c*c);
		// Scaling d by the same factor keeps the same set of points on the plane.
		a=(float)(a *n); b=(float)(b*n);c=(float)(c*n);d=(float)(d*n);
	}
	final public float height(Vector3D v) {
		return Math.abs( a*v.x+b*v.y+c*v.z+d);
	}
	final public float height(float x, float y ,float z) {
		return Math.abs( a*x+b*y+c*z+d  );
	}
	final public float signedHeight(Vector3D v) {
		return ( a*v.x+b*v.y+c*v.z+d);
	}
	final public float signedHeight(float x, float y ,float z) {
		return ( a*x+b*y+c*z+d  );
	}
	final public Vector3D project(Vector3D q, Vector3D w, Vector3D transformed) {
		// t solves a plane equation of zero along q+w*t. If w is parallel to the plane the
		// denominator is 0, so t and the result are infinite or NaN.
		float t=-(a*q.x+b*q.y+c*q.z+d)/(a*w.x+b*w.y+c*w.z);
		transformed.x=q.x+w.x*t;
		transformed.y=q.y+w.y*t;
		transformed.z=q.z+w.z*t;
		return transformed;
	}
	final public float getIntersectTime(Vector3D q, Vector3D w) {
		return -(a*q.x+b*q.y+c*q.z+d)/(a*w.x+b*w.y+c*w.z);
	}
	final public float getIntersectTime(Vector3D q, float x,float y,float z) {
		return -(a*q.x+b*q.y+c*q.z+d)/(a*x+b*y+c*z);
	}
	final public float getIntersectTime(float qx,float qy, float qz, float x,float y,float z) {
		return -(a*qx+b*qy+c*qz+d)/(a*x+b*y+c*z);
	}

	/**
	* 平面と線分を延長した直線との交点を算出する
	* @param s 線分の端点１
	* @param e 線分の端点２
	* @param result 交点が入る
	* @return result
	*/
	final public Vector3D getIntersection(Vector3D s, Vector3D e,Vector3D result) {
		float vx=e.x-s.x;
		float vy=e.y-s.y;
		float vz=e.z-s.z;
		// t is not limited to 0..1, so the point may lie beyond s or e.
		float t=-(a*s.x+b*s.y+c*s.z+d)/(a*vx+b*vy+c*vz);
		result.x=s.x+vx*t;
		result.y=s.y+vy*t;
		result.z=s.z+vz*t;
		return result;
	}

	@Override
	public String toString() { return "[a:"+a+" b:"+b+" c:"+c+" d:"+d+"]"; }
	final public boolean inside(Vector3D center, float R, float S, float T) {
		// Passes unless the whole box with extents R,S,T lies behind the plane. With normal
		// (0,1,0), d=0, center y=-1 and S=4, -1 >= -2 gives true.
		if (signedHeight(center)>=-0.5f*( Math.abs(R*a)+Math.abs(S*b)+Math.abs(T*c) ) ) { return true; }
		return false;
	}
	final public boolean inside(float x, float y, float z) {
		if (a*x+b*y+c*z+d>0) { return true; }
		return false;
	}
	final public Plane transform( Matrix m2 ) {
		float a=this.a;
		float b=this.b;
		float c=this.c;
		float d=this.d;
		float []e=m2.e;

		// Treats e as a 4x4 matrix with its translation in e[12..14]. The normal is rotated by the
		// 3x3 part. The point -d*(a,b,c), which is the point of the plane closest to the origin,
		// is rotated and then translated.
		setParamE(
			 (e[0]*a+e[4]*b+e[ 8]*c)
			,(e[1]*a+e[5]*b+e[ 9]*c)
			,(e[2]*a+e[6]*b+e[10]*c)
			,(-e[0]*a*d+-e[4]*b*d+-e[ 8]*c*d+e[12])
			,(-e[1]*a*d+-e[5]*b*d+-e[ 9]*c*d+e[13])
			,(-e[2]*a*d+-e[6]*b*d+-e[10]*c*d+e[14])
		);
		return this;
	}

	/**
	 * Overloads rather than overrides Object.equals. Two planes match when their normals are
	 * nearly parallel in the same direction and their d values differ by less than 0.001.
	 */
	final public boolean equals(Plane p) {
		float val=p.a*a+p.b*b+p.c*c;
		if ((val>0.999f)&&(Math.abs(p.d-d)<0.001f)) { return true; } return false;
	}

}
