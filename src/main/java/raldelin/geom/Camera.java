/*
 * Keeps a perspective camera. set(zn, zf, fovy, aspect) fixes the projection constants and matrix,
 * and set(eye, to) builds the camera axes, the view rotation and six world-space frustum planes
 * from those constants, so the first must be called before the second. Culling, distance and
 * intersection queries test points and boxes against those planes, and getBoundsRect boxes the
 * frustum's eight corners. project, unproject and getEyeVector move between world and view space.
 * Many methods share the tmp vectors and matrix, so values held in them are overwritten by the
 * next call that uses them.
 */
package raldelin.geom;

import raldelin.gfx.Displacer;

public class Camera{
    
    //射影変換に使う定数値ばかりなのは予めコンバートしておく。
    //コンストラクタは特に何もしないので、setメソッドは必ず手動で呼ぶ。

    public final Vector3D eye = new Vector3D();
    public final Vector3D to = new Vector3D();
    
    /**
     * Unit vector from to toward eye, opposite to the view direction, once set(eye, to) has
     * finished.
     */
    public final Vector3D foward = new Vector3D();
    public final Vector3D ri = new Vector3D();
    public final Vector3D up = new Vector3D();

    public float fovy;

    public float znear;
    public float zfar;

    /**
     * Horizontal over vertical ratio: horizontal frustum extents use tan*aspect.
     */
    public float aspect=1.5f;
    
    public Plane pn = new Plane(),pf = new Plane();
    public Plane pl = new Plane(),pr = new Plane();
    public Plane pu = new Plane(),pd = new Plane();
    
    public Plane pn2 = new Plane(),pf2 = new Plane();
    
    /**
     * Shared result of the no-argument getBoundsRect, overwritten on every call.
     */
    Rect3D bounds = new Rect3D();

    Quaternion tmpq = new Quaternion();
    final Vector3D tmpn = new Vector3D();
    
    final Vector3D tmpv1 = new Vector3D();
    final Vector3D tmpv2 = new Vector3D();
    final Vector3D tmpv3 = new Vector3D();
    final Vector3D tmpv4 = new Vector3D();
    
    final Vector3D tmpv5 = new Vector3D();
    final Vector3D tmpv6 = new Vector3D();
    final Vector3D tmpv7 = new Vector3D();
    final Vector3D tmpv8 = new Vector3D();

    final Matrix tmpm1 = new Matrix();

    /**
     * e is the cotangent of half fovy. ie21 and ie2a are 1/sqrt(e²+1) and 1/sqrt(e²+aspect²),
     * which make the side-plane normals unit length. With fovy 90 and aspect 1.5 this gives e=1,
     * ie21≈0.707 and ie2a≈0.555.
     */
    float e,ie21,ie2a;

    /**
     * Tangent of half fovy: at depth d the frustum spans ±d*tan vertically and ±d*tan*aspect
     * horizontally.
     */
    public float tan;
    final Matrix matrix = new Matrix();
    final Matrix prjmat = new Matrix();

    /**
     * fovy is in degrees. This must be called before set(eye, to), since the frustum planes use e,
     * ie21 and ie2a.
     */
    public final void set(float zn, float zf, float f, float asp){
        aspect=asp;
        znear=zn;
        zfar=zf;
        fovy=f;

        double fr = fovy/180.0*Math.PI;
        double fw = Math.tan(fr);

        tan = (float)Math.tan(fr*0.5);

        double eDouble = 1/Math.tan(fr*0.5);
        e = (float)eDouble;
        ie21 = (float)(1/Math.sqrt(eDouble*eDouble+1));
        ie2a = (float)(1/Math.sqrt(eDouble*eDouble+aspect*aspect));

        makePrjMatrix();
    }

    /**
     * Writes only the six entries this projection uses, with -1 in e[11] feeding -z into w. With
     * znear 1 and zfar 100, e[10]≈-1.0202 and e[14]≈-2.0202, so project maps view depth 1 to -1
     * and depth 100 to 1.
     */
    private void makePrjMatrix(){
    	
    	//z=1の時、x=e/a,y=eを原点に持つxy平面を想定する
    	//この平面の変換とz値の変換行列
        prjmat.e[ 0] = e/aspect;
        prjmat.e[ 5] = e;
        prjmat.e[10] = (zfar+znear)/(znear-zfar);
        prjmat.e[11] = -1;
        prjmat.e[14] = 2*zfar*znear/(znear-zfar);
        prjmat.e[15] = 0;
    }

    public void follow(Vector3D targetEye, Vector3D targetTo, float spd, float k){
    	final Vector3D ev = tmpv1.set(targetEye).sub(eye);
    	final Vector3D tv = tmpv2.set(targetTo).sub(to);
    	
    	final float elen = ev.length();
    	final float tlen = tv.length();
    	
    	// The eye step grows with the remaining distance, and the target step is scaled so both
    	// arrive together. For example, spd 0.1, k 0.2, eye 10 away and target 5 away give steps
    	// 2.1 and 1.05. With elen 0, tspd equals tlen, so to jumps straight to targetTo.
    	final float espd = spd+k*elen;
    	final float tspd = elen!=0 ? espd*tlen/elen : tlen;
    	
    	// A step at least as long as the gap leaves the vector unscaled, so the camera lands
    	// exactly on the target.
    	if(espd<elen && elen!=0)ev.scale(espd/elen);
    	if(tspd<tlen && tlen!=0)tv.scale(tspd/tlen);
    	
        set(
            tmpv3.set(eye).add(ev),
            tmpv4.set(to).add(tv)
        );
    }

    int iii=0;

    /**
     * Rebuilds the axes, view rotation and all six planes; it reads e, ie21, ie2a, znear and zfar
     * from the projection set.
     */
    public final void set(Vector3D eyePos, Vector3D toPos){
        eye.set(eyePos);
        to.set(toPos);

        foward.set(eyePos).sub(toPos).normalize();
        // Crossing with world y gives a zero vector when looking straight up or down, so world x
        // is used there instead.
        if(foward.x==0 && foward.z==0){
            Vector3D.cross(
         		foward.x,foward.y,foward.z,
         		1,0,0,
         		ri
        	).normalize();
        }else{
            Vector3D.cross(
         		foward.x,foward.y,foward.z,
         		0,1,0,
         		ri
        	).normalize();
        }
        // ri and foward are unit length and perpendicular, so up comes out unit length without
        // normalizing.
        Vector3D.cross(
         	ri,
         	foward,
         	up
        );

        //視点の回転も含めた変換
        matrix.e[ 0] = ri.x ; matrix.e[ 1] = up.x ; matrix.e[ 2] = foward.x ; matrix.e[ 3] = 0;
        matrix.e[ 4] = ri.y ; matrix.e[ 5] = up.y ; matrix.e[ 6] = foward.y ; matrix.e[ 7] = 0;
        matrix.e[ 8] = ri.z ; matrix.e[ 9] = up.z ; matrix.e[10] = foward.z ; matrix.e[11] = 0;
                              matrix.e[12] = 0;     matrix.e[13] = 0;     matrix.e[14] = 0;
                              matrix.e[ 3] = 0;     matrix.e[ 7] = 0;     matrix.e[11] = 0;
                              matrix.e[15] = 1;

        // For this rotation the transpose is its inverse; it carries camera-space plane normals
        // into world space below.
        matrix.transpose(tmpm1);
        
        //----------------------------------------------------------------------
        // カメラ位置からの距離でクリップする各平面の定義
        tmpn.set(e*ie2a,0,-aspect*ie2a).transform0(tmpm1); pl.setParam(tmpn,eye);
        tmpn.set(-e*ie2a,0,-aspect*ie2a).transform0(tmpm1); pr.setParam(tmpn,eye);

        tmpn.set(0,e*ie21,-1*ie21).transform0(tmpm1); pd.setParam(tmpn,eye);
        tmpn.set(0,-e*ie21,-1*ie21).transform0(tmpm1); pu.setParam(tmpn,eye);
        
        // The far plane lies zfar ahead of eye with normal foward (toward the eye); the near plane
        // lies znear ahead with the normal negated to face away from the eye.
        tmpn.set(foward).scale(-zfar).add(eye); pf.setParam(foward,tmpn);
        tmpn.set(foward).scale(-znear).add(eye); pn.setParam(foward.scale(-1),tmpn);
        
        // foward.scale negates in place, so this undoes the flip made for pn and leaves foward
        // pointing from to toward eye again.
        foward.scale(-1);

    }

    /**
     * Passes eye and the point zfar ahead of it through the displacer, then rebuilds the camera
     * from the results.
     */
    public final void correct(Displacer d){
    	set(
            d.displaceVec(eye),
            d.displaceVec(tmpn.set(foward).scale(-zfar).add(eye))
        );
    }

    public final Rect3D getBoundsRect(){
        return getBoundsRect(znear,zfar,bounds);
    }

    /**
     * Boxes the frustum slice between depths n and f by taking per-axis min and max over its eight
     * corners. With n 1, f 100, fovy 90 and aspect 1.5, the far corners sit at ±150 along ri and
     * ±100 along up.
     */
    public final Rect3D getBoundsRect(float n, float f, Rect3D r){

    	final Vector3D xf = tmpv1;
    	final Vector3D yf = tmpv2;
    	final Vector3D xn = tmpv3;
    	final Vector3D yn = tmpv4;

    	final Vector3D zf = tmpv5;
    	final Vector3D zn = tmpv6;
    	
    	final Vector3D min = tmpv7;
    	final Vector3D max = tmpv8;
    	
    	xf.set(ri).scale(f*tan*aspect);
    	yf.set(up).scale(f*tan);
    	xn.set(ri).scale(n*tan*aspect);
    	yn.set(up).scale(n*tan);

    	zf.set(foward).scale(-f).add(eye);
    	zn.set(foward).scale(-n).add(eye);

    	// The first near corner seeds both min and max, and tmpn is reused for each corner in
    	// turn.
    	min.set(tmpn.set(zn).add(xn).add(yn)); max.set(tmpn);
    	vecmin(min, tmpn.set(zn).sub(xn).add(yn), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zn).add(xn).sub(yn), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zn).sub(xn).sub(yn), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zf).add(xf).add(yf), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zf).sub(xf).add(yf), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zf).add(xf).sub(yf), min); vecmax(max, tmpn, max);
    	vecmin(min, tmpn.set(zf).sub(xf).sub(yf), min); vecmax(max, tmpn, max);

    	r.setRegion(min,max);
    	
        return r;
    }

    private static void vecmin(Vector3D m0, Vector3D m1, Vector3D out){
    	out.set(
    		Math.min(m0.x, m1.x),
    		Math.min(m0.y, m1.y),
    		Math.min(m0.z, m1.z)
    	);
    }
    private static void vecmax(Vector3D m0, Vector3D m1, Vector3D out){
    	out.set(
    		Math.max(m0.x, m1.x),
    		Math.max(m0.y, m1.y),
    		Math.max(m0.z, m1.z)
    	);
    }

    /**
     * pn lies znear in front of eye, so adding znear turns its plane offset into depth from the
     * eye; getDistance(x, y, z) uses the same step.
     */
    public final float getFrontMostDistance(Rect3D r){
    	return r.getFrontMostDistance(pn)+znear;
    }

    public final float getRearMostDistance(Rect3D r){
    	return r.getRearMostDistance(pn)+znear;
    }

    public final float getDistance(float x,float y,float z){
        return pn.signedHeight(x,y,z)+znear;
    }

    /**
     * Intersects the ray from q with the left and right planes for all four sign flips of w.x and
     * w.y. Absolute times are taken, 0 is treated as 10000, the nearest is kept per plane and the
     * larger of the two is returned. For example, left times 2, 0, 5, 3 give 2.
     */
    public float getHIntersectTime(Vector3D q, Vector3D w){
    	
        final float tl1=Math.abs(pl.getIntersectTime(q,w.x,w.y,w.z));
        final float tl2=Math.abs(pl.getIntersectTime(q,-w.x,w.y,w.z));
        final float tl3=Math.abs(pl.getIntersectTime(q,w.x,-w.y,w.z));
        final float tl4=Math.abs(pl.getIntersectTime(q,-w.x,-w.y,w.z));

        final float tl=KMath.min(
        	tl1>0?tl1:10000,
        	tl2>0?tl2:10000,
        	tl3>0?tl3:10000,
        	tl4>0?tl4:10000
        );

        final float tr1=Math.abs(pr.getIntersectTime(q,w.x,w.y,w.z));
        final float tr2=Math.abs(pr.getIntersectTime(q,-w.x,w.y,w.z));
        final float tr3=Math.abs(pr.getIntersectTime(q,w.x,-w.y,w.z));
        final float tr4=Math.abs(pr.getIntersectTime(q,-w.x,-w.y,w.z));
        
        final float tr=KMath.min(
        	tr1>0?tr1:10000,
        	tr2>0?tr2:10000,
        	tr3>0?tr3:10000,
        	tr4>0?tr4:10000
        );

        return Math.max(tl,tr);
    }

    /**
     * Same scheme as getHIntersectTime, using the up and down planes.
     */
    public float getVIntersectTime(Vector3D q, Vector3D w){
        
        final float tu1=Math.abs(pu.getIntersectTime(q,w.x,w.y,w.z));
        final float tu2=Math.abs(pu.getIntersectTime(q,-w.x,w.y,w.z));
        final float tu3=Math.abs(pu.getIntersectTime(q,w.x,-w.y,w.z));
        final float tu4=Math.abs(pu.getIntersectTime(q,-w.x,-w.y,w.z));

        final float tu=KMath.min(
        	tu1>0?tu1:10000,
        	tu2>0?tu2:10000,
        	tu3>0?tu3:10000,
        	tu4>0?tu4:10000
        );

        final float td1=Math.abs(pd.getIntersectTime(q,w.x,w.y,w.z));
        final float td2=Math.abs(pd.getIntersectTime(q,-w.x,w.y,w.z));
        final float td3=Math.abs(pd.getIntersectTime(q,w.x,-w.y,w.z));
        final float td4=Math.abs(pd.getIntersectTime(q,-w.x,-w.y,w.z));
        
        final float td=KMath.min(
        	td1>0?td1:10000,
        	td2>0?td2:10000,
        	td3>0?td3:10000,
        	td4>0?td4:10000
        );

        return Math.max(tu,td);
    }

    //----------------------------------------------------------------------

    public final Matrix getMatrix(){
    	return matrix;
    }

    public final Matrix getPrjMatrix(){
    	return prjmat;
    }

    /**
     * The point counts as inside only if all six planes accept it; the && chain stops at the first
     * plane that rejects it.
     */
    public final boolean inside(Vector3D p){
        final float x = p.x;
        final float y = p.y;
        final float z = p.z;

        if(	pf.inside(x,y,z) &&
            pl.inside(x,y,z) &&
            pr.inside(x,y,z) &&
            pu.inside(x,y,z) &&
            pd.inside(x,y,z) &&
            pn.inside(x,y,z)
        ){
            return true;
        }

        return false;
    }

    /**
     * The caller's near and far planes replace pn and pf, testing the box against another depth
     * range with the same side planes.
     */
    public final boolean inside(Rect3D r, Plane n, Plane f){
    	if(	r.inside(f) &&
            r.inside(pl) &&
            r.inside(pr) &&
            r.inside(pu) &&
            r.inside(pd) &&
            r.inside(n)
        ){
            return true;
        }

        return false;
    }

    public final boolean inside(Rect3D r){
        if( r.inside(pf) &&
            r.inside(pl) &&
            r.inside(pr) &&
            r.inside(pu) &&
            r.inside(pd) &&
            r.inside(pn)
        ){
            return true;
        }

        return false;
    }

    /**
     * Takes the largest negated signed height over the six planes, so the plane with the most
     * negative signed height decides the result.
     */
    public final float getDistance(Vector3D v){
        
        float r;
        r = -pf.signedHeight(v);
        r=Math.max(r,-pl.signedHeight(v));
        r=Math.max(r,-pr.signedHeight(v));
        r=Math.max(r,-pu.signedHeight(v));

        r=Math.max(r,-pd.signedHeight(v));
        r=Math.max(r,-pn.signedHeight(v));

        return r;
    }

    /**
     * Only the near plane is used here.
     */
    public final float getEyeDistance(Vector3D v){
    	float r = -pn.signedHeight(v);
    	return r;
    }

    /**
     * Starts at 0 and keeps the largest value from the four side planes; the near and far planes
     * play no part.
     */
    public final float getDistance(Rect3D b, Vector3D v){
        float r = 0;

        r=Math.max(r,getDistance(b,v,pl));
        r=Math.max(r,getDistance(b,v,pr));
        r=Math.max(r,getDistance(b,v,pu));
        r=Math.max(r,getDistance(b,v,pd));

        return r;
    }

    private float getDistance(Rect3D b, Vector3D v, Plane p){
        // Intersect time from the box's x, y, z along v, padded by twice b.r plus 0.5 and clamped
        // to 0..zfar. For example, time 3 and r 1 give 5.5.
        float r = p.getIntersectTime(b.x,b.y,b.z, v.x,v.y,v.z);

        r+=b.r*2+0.5f;

        return KMath.clamp(r,0,zfar);
    }

    //----------------------------------------------------------------------

    public Vector3D transform(Vector3D v){
    	// Works in place: v itself is shifted by -eye and rotated into camera axes.
    	return v.sub(eye).transform(matrix);
    }

    public final Vector3D project(Vector3D v, Vector3D out){
        // World to camera space, then division by -z, since points in front of the camera have
        // negative view z.
        out.set(v).transform(tmpm1.set(matrix).translate(-eye.x,-eye.y,-eye.z));
        float neww = -1/out.z;

        float newx = out.x*prjmat.e[0]*neww;
        float newy = out.y*prjmat.e[5]*neww;
        float newz = (out.z*prjmat.e[10] + prjmat.e[14])*neww;

        return out.set(newx,newy,newz);
    }

    public final Vector3D unproject(Vector3D v, Vector3D out){
        tmpm1.set(matrix).translate(-eye.x,-eye.y,-eye.z).invertUnit();

        float neww = v.z;
        
        float newx = v.x/prjmat.e[0]*neww;
        float newy = v.y/prjmat.e[5]*neww;
        float newz = v.z/prjmat.e[10];

        out.set(newx,newy,newz).transform(tmpm1);
        return out;
    }

    /**
     * x and y scale the frustum half-extents at depth 1. For example, (1, 0) gives (tan*aspect, 0,
     * -1) in camera space, which is (1.5, 0, -1) for fovy 90 and aspect 1.5. The inverted rotation
     * written into tmpm then carries it to world space without normalizing.
     */
    public final Vector3D getEyeVector(float x, float y, Vector3D out, Matrix tmpm){
        matrix.invertUnit(tmpm);
        out.set(x*tan*aspect,y*tan,-1).transform(tmpm);

        return out;
    }

}
