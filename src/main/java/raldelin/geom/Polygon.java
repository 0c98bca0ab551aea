/*
 * Provides the abstract base for collision shapes, which subclasses implement with ray, sphere and
 * height checks. It also holds static helpers that measure from a query point q to a segment p+v*w
 * (0≤w≤1) or to a point. Each helper writes an offset vector into r and returns a squared
 * distance, or -1 when the case does not apply. contains(Polygon,…) builds on the subclasses'
 * point test by checking every vertex of another polygon.
 */
package raldelin.geom;

public abstract class Polygon {
	public   float vx,vy,vz;
	public   transient float d;
	public   int id=0;
	public abstract float check(Vector3D q, Vector3D w);
	/**	@return q+w*t 以上が自分にぶつかると判断された時は t 厳密な判定はcheckwの中で行う */
	public abstract float check(Vector3D q, Vector3D w, Vector3D n);
	/**	@return q+w*t 以上が自分にぶつかると判断された時は t 厳密な判定はcheckwの中で行う */
	public abstract float check(Vector3D q, float R, boolean ontop , Vector3D h);
	public abstract float check(Vector3D q, float R, float maxhight , Vector3D h);
	public abstract boolean contains(float x,float y,float z);
	/**	@param maxhight 多角形がこの高さ以下存在すると判断された場合trueを返す */
	public abstract boolean contains(float x,float y,float z, float maxhight);
	public abstract int hasPoint(float x,float y,float z, float d);
	public abstract float getIntersectTime(Vector3D q, Vector3D w);
	public abstract float getHeight(float x,float z);
	public abstract void  transform(Matrix m2, Polygon r);
	public abstract int numPoints();
	public abstract Vector3D getPoint(int i,Vector3D buf);

	/**
	 * buf is reused as scratch and is left holding the last vertex read. A polygon with no points
	 * is always contained.
	 */
	public boolean contains(Polygon p,Vector3D buf,float maxhight) {
		int size=p.numPoints();
		for(int l=0;l<size;l++) {
			p.getPoint(l,buf);
			if (!contains(buf.x,buf.y,buf.z,maxhight)) {
				return false;
			}
		}
		return true;
	}
	public abstract boolean inside(Plane pl);
	public abstract Rect3D getRect(Rect3D ret);
	public abstract Rect3D getMinMax(Rect3D rect);

	/**
	 * Returns the parameter w of q's perpendicular foot on the infinite line, not a squared
	 * distance. r receives the foot point itself.
	 */
	final static public float linePosSq(
	  float  px,float  py,float  pz
	, float vx,float vy,float vz
	, Vector3D q, Vector3D r)
	{
		float vpx=q.x-px,vpy=q.y-py,vpz=q.z-pz;
		float w=(vpx*vx+vpy*vy+vpz*vz)/(vx*vx+vy*vy+vz*vz);
		r.set(px+vx*w, py+vy*w,pz+vz*w);
		return w;
	}
	final static public float lineHeightSq(
	  float  px,float  py,float  pz
	, float vx,float vy,float vz
	, Vector3D q, Vector3D r)
	{
		float vpx=q.x-px,vpy=q.y-py,vpz=q.z-pz;
		// The foot must fall within the segment. When it does, r is the vector from the foot to q.
		float w=(vpx*vx+vpy*vy+vpz*vz)/(vx*vx+vy*vy+vz*vz);
		if (w<0||w>1)
			return -1;
		// s=p+v*w q=vp-v*w になる q=[q.x-(px+vx*t),q.y-(py+vy*t),q.z-(pz+vz*t)] それの最小になるt
		r.set(vpx-vx*w,vpy-vy*w,vpz-vz*w);
		return r.x*r.x+r.y*r.y+r.z*r.z;
	}
	final static public float lineXZHeightSq(
	  float  px,float  py,float  pz
	, float vx,float vy,float vz
	, Vector3D q, Vector3D r)
	{
		// 線分全体がqより下にあるときは対象外
		if (py<q.y&&py+vy<q.y) {
			return -1;
		}
		// 線分全体がqの高さ以上にあるときは3次元での距離
		if (py>=q.y&&py+vy>=q.y) {
			float vpx=q.x-px,vpy=q.y-py,vpz=q.z-pz;
			float w=(vpx*vx+vpy*vy+vpz*vz)/(vx*vx+vy*vy+vz*vz);
			// 線分の範囲内だけをチェック
			if (w<0||w>1)
				return -1;
			r.set(vpx-vx*w,vpy-vy*w,vpz-vz*w);
			return r.x*r.x+r.y*r.y+r.z*r.z;
		}
		// y座標だけを考慮してwを計算
		float vpy=q.y-py,w=vpy/vy;
		// 線分の範囲外
		if (w<0||w>1)
			return -1;
		float vpx=q.x-px,vpz=q.z-pz;
		// qと同じ高さにある線分上の点とのXZ平面上の距離
		r.set(vpx-vx*w,0,vpz-vz*w);
		return r.x*r.x+r.z*r.z;
	}
	final static public float hypotSq(
	  float  px,float  py,float  pz
	, Vector3D q, Vector3D r)
	{
		r.set(q.x-px,q.y-py,q.z-pz);
		return r.x*r.x+r.y*r.y+r.z*r.z;
	}
	final static public float hypotDiscSq(
	  float  px,float  py,float  pz
	, Vector3D q, float h,  Vector3D r)
	{
		// qを中心とする高さ±hの範囲外なら対象外
		if(py<=q.y-h){
			return -1;
		}
		if(py>=q.y+h){
			return -1;
		}
		r.set(q.x-px,0,q.z-pz);
		return r.x*r.x+0+r.z*r.z;
	}
	final static public float lineDiscXZHeightSq(
			  float  px,float  py,float  pz
			, float vx,float vy,float vz
			, Vector3D q, float h,  Vector3D r)
	{
		// 線分全体が円盤より下
		if (py<q.y-h&&py+vy<q.y-h) {
			return -1;
		}
		// 線分全体が円盤より上
		if (py>=q.y+h&&py+vy>=q.y+h) {
			return -1;
		}
		float pqx=q.x-px,pqy=q.y-py,pqz=q.z-pz;
		// vが垂直になるときはその平面上の円の判定になる
		if(vx>=-0.00001f&&vx<=0.00001f&&vz>=-0.00001f&&vz<=0.00001f){
			r.set(q.x-px,0,q.z-pz);
			return r.x*r.x+r.z*r.z;
		}
		// XZ平面上でqに最も近い線分上の位置wを計算
		float w=(vx*pqx+vz*pqz)/(vx*vx+vz*vz);
		if(w>0&&w<1){
			float ny=py+vy*w;
			if(ny>q.y-h&&ny<q.y+h){
				// wが範囲内だったのでその距離を返す
				r.set(q.x-px-vx*w,0,q.z-pz-vz*w);
				return r.x*r.x+r.z*r.z;
			}
		}
		// wが範囲外だったので円盤の下面と上面で線分が交わる点を調べる
		float r1=100000,r2=100000;
		float vpx1=0,vpz1=0;
		float vpx2=0,vpz2=0;
		w=(q.y-h-py)/(vy);
		if(w>0&&w<1){
			vpx1=q.x-px-vx*w;
			vpz1=q.z-pz-vz*w;
			r1=vpx1*vpx1+vpz1*vpz1;
		}
		w=(q.y+h-py)/(vy);
		if(w>0&&w<1){
			vpx2=q.x-px-vx*w;
			vpz2=q.z-pz-vz*w;
			r2=vpx2*vpx2+vpz2*vpz2;
		}
		if(r1==100000&&r2==100000)
			return -1;
		// On a tie, the upper-face crossing is chosen.
		if(r1<r2){
			r.set(vpx1,0,vpz1);
			return r1;
		}else{
			r.set(vpx2,0,vpz2);
			return r2;
		}
		
	}

	public boolean hasError(){
		if(Float.isNaN(vx)||Float.isNaN(vy)||Float.isNaN(vz))
			return true;
		return false;
	}

}
