/*
 * Bends flat world coordinates onto a sphere. A point's horizontal distance from the center
 * becomes an arc angle, and its height above the sphere's center becomes the length along the
 * rotated up direction. update copies the tracked center and recomputes R, so the sphere's center
 * sits at y = -realR and its top at center.y. Single-point methods build a quaternion from a sine
 * table. setupRect instead precomputes a 3x3 grid of up vectors that ytransform2 and displaceBlock
 * interpolate. The array methods write into internal buffers that the next call overwrites.
 */
package raldelin.gfx;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

// 球体変形用のディスプレイスメント
public class RoundDisplacer extends Displacer{
	// サインテーブル
	static float[] sintable = new float[0xC000]; // 3/4周期だけ保持
	static{
		// 0x10000 entries make one full period, so index+0x4000 reads the cosine; with only 0xC000
		// entries, that sum must stay below 0xC000.
		for (int l=0; l<0xC000; l++) sintable[l] = (float)Math.sin(((double)l/0x10000)*2*Math.PI);
	}
	
	// 関係する変数の初期化
	Vector3D center; // 関係する球の中心点のVector3Dを与えること
	public float realR; // 球の半径
	public float R; // 球の半径
	public float iR; // 球の半径の逆数
	public float hiR;
	public float ctx, ctz, cty;
	Vector3D[] bufv; float[] buff;
	public RoundDisplacer(Vector3D ref, float r){
		center = ref;
		setRadius(r);
		bufv = new Vector3D[50];
		for (int l=0; l<bufv.length; l++) bufv[l] = new Vector3D();
		buff = new float[50*18];
	}
	public void setPosition(Vector3D v){ center = v; }
	public void setRadius(float r){
		realR = r;
		// hiR maps a horizontal distance d to the table index of half the arc angle d/R: with
		// R=100 and d≈157.08, th=8192=0x2000, which reads sin(π/4), half a quarter turn.
		R = r; iR = 1/R; hiR = iR*(float)(16384/Math.PI);
	}
	
	// 矩形領域の設定
	public float rctx, rctz;
	public float rx, rz, rw, rd, irw, ird;
	/**
	 * r.r and r.t are half-widths around r.x and r.z. The nine up vectors sample the corners, edge
	 * midpoints and center, and v12..v89 store each row segment's start and delta. Call after
	 * update, since ctx and ctz are subtracted here.
	 */
	public void setupRect(Rect3D r){
		rw = r.r; rd = r.t;float x2 = r.x-ctx, z2 = r.z-ctz;
		float x1 = x2-rw, z1 = z2-rd; float x3 = x2+rw, z3 = z2+rd;
		irw = 1f/rw; ird = 1f/rd;
		getUpVec(x1, z1, v1);
		getUpVec(x2, z1, v2);
		getUpVec(x3, z1, v3);
		getUpVec(x1, z2, v4);
		getUpVec(x2, z2, v5);
		getUpVec(x3, z2, v6);
		getUpVec(x1, z3, v7);
		getUpVec(x2, z3, v8);
		getUpVec(x3, z3, v9);
		v12.set(v1.x, v1.y, v1.z, v2.x-v1.x, v2.y-v1.y, v2.z-v1.z);
		v23.set(v2.x, v2.y, v2.z, v3.x-v2.x, v3.y-v2.y, v3.z-v2.z);
		v45.set(v4.x, v4.y, v4.z, v5.x-v4.x, v5.y-v4.y, v5.z-v4.z);
		v56.set(v5.x, v5.y, v5.z, v6.x-v5.x, v6.y-v5.y, v6.z-v5.z);
		v78.set(v7.x, v7.y, v7.z, v8.x-v7.x, v8.y-v7.y, v8.z-v7.z);
		v89.set(v8.x, v8.y, v8.z, v9.x-v8.x, v9.y-v8.y, v9.z-v8.z);
		rx = x1; rz = z1;
		rctx = rx+rw; rctz = rz+rd;
		
		
	}
	
	final Vector3D v1 = new Vector3D(), v2 = new Vector3D(), v3 = new Vector3D();
	final Vector3D v4 = new Vector3D(), v5 = new Vector3D(), v6 = new Vector3D();
	final Vector3D v7 = new Vector3D(), v8 = new Vector3D(), v9 = new Vector3D();
	public final Rect3D v12 = new Rect3D(), v23 = new Rect3D(), v45 = new Rect3D();
	public final Rect3D v56 = new Rect3D(), v78 = new Rect3D(), v89 = new Rect3D();
	
	/**
	 * Rotates (0,1,0) by the quaternion for a center-relative (x,z). th must stay below 0x8000,
	 * because th+0x4000 is not masked.
	 */
	final Vector3D getUpVec(float x, float z, Vector3D v){
		float d = (float)Math.sqrt(x*x+z*z); if (d==0) return v.set(0, 1, 0);
		int th = (int)(d*hiR);
		float sind = sintable[th]/d;
		float qw = sintable[th+0x4000]*2;
		x *= sind; z *= -sind;
		return v.set(qw*x, 1-(x*x+z*z)*2, -qw*z);
	}
	
	public final Vector3D ytransform2(float wx, float y, float wz, Vector3D v){
		float x = wx-ctx, z = wz-ctz;
		Vector3D v1, v2, v3, v4; float px, pz;
		// Picks the grid quadrant and 0..1 offsets; points outside the rectangle get offsets
		// beyond that range and are extrapolated.
		if (z<rctz){ if (x<rctx){
			v1 = this.v1; v2 = this.v2; v3 = this.v4; v4 = this.v5; px = (x-rx)*irw; pz = (z-rz)*ird;
		} else {
			v1 = this.v2; v2 = this.v3; v3 = this.v5; v4 = this.v6; px = (x-rctx)*irw; pz = (z-rz)*ird;
		}} else { if (x<rctx){
			v1 = this.v4; v2 = this.v5; v3 = this.v7; v4 = this.v8; px = (x-rx)*irw; pz = (z-rctz)*ird;
		} else {
			v1 = this.v5; v2 = this.v6; v3 = this.v8; v4 = this.v9; px = (x-rctx)*irw; pz = (z-rctz)*ird;
		}} float ipx = 1-px, ipz = 1-pz;
		v.x = (v1.x*ipx+v2.x*px)*ipz+(v3.x*ipx+v4.x*px)*pz;
		v.y = (v1.y*ipx+v2.y*px)*ipz+(v3.y*ipx+v4.y*px)*pz;
		v.z = (v1.z*ipx+v2.z*px)*ipz+(v3.z*ipx+v4.z*px)*pz;
		// The blended up vector is scaled by R+y and then lowered by R.
		v.scale(R+y).add(ctx, -R, ctz); return v;
	}
	
	public final void update(Scene s){
		ctx = center.x; ctz = center.z; cty = center.y;
		// Growing R with the center's height keeps cty-R, the sphere center's height, fixed at
		// -realR.
		R = realR+cty; iR = 1/R;
		hiR = iR*(float)(16384/Math.PI);
	}
	/**
	 * Returns the shared tmpq1, which the next getRot overwrites; displaceMat reads it immediately
	 * afterwards.
	 */
	public final Quaternion getRot(float x, float z){
		x-=ctx; z-=ctz;
		float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
		float sind = sintable[th]/d;
		return tmpq1.set(sintable[(th+0x4000)&0xFFFF], -z*sind, 0, x*sind); 
	}
	public final Vector3D ytransform(Quaternion q, Vector3D v, float y){
		return v.set(2*(q.w*q.z)*y+ctx, 2*(0.5f-(q.x*q.x+q.z*q.z))*y-R+cty, 2*(-q.w*q.x)*y+ctz);
	}
	/**
	 * y is the height above the sphere's center, as displaceVec passes v.y+R-cty; doubling it
	 * folds in the rotation formula's factor 2. At d=0 this divides by zero, so callers skip that
	 * point.
	 */
	public final Vector3D ytransform(float x, float y, float z, Vector3D v){
		x-=ctx; y*=2; z-=ctz;
		float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
		float sind = sintable[th]/d;
		float qw = sintable[(th+0x4000)&0xFFFF]*y, qx = -z*sind, qz = x*sind;
		return v.set(qw*qz+ctx, (0.5f-(qx*qx+qz*qz))*y-R+cty, -qw*qx+ctz);
	}
	public final Vector3D displaceVec(Vector3D v){
		if (v.x==ctx&&v.z==ctz) return v;
		return ytransform(v.x, v.y+R-cty, v.z, v); }
	public final Matrix displaceMat(Matrix m){
		// The rotation for the matrix position is combined with m's 3x3 part, and the translation
		// is replaced by the displaced position.
		if (m.e[12]==ctx&&m.e[14]==ctz) return m;
		getRot(m.e[12], m.e[14]).toMatrix(tmpm1);
		Vector3D v = ytransform(tmpq1, tmpv1, m.e[13]+R-cty);
		tmpm1.mult33(m, m); m.e[12] = v.x; m.e[13] = v.y; m.e[14] = v.z; return m;
	}
	public final Rect3D displaceRect(Rect3D r){
		if (r.x==ctx&&r.z==ctz) return r;
		ytransform(r.x, r.y+R-cty, r.z, tmpv1); r.x = tmpv1.x; r.y = tmpv1.y; r.z = tmpv1.z; return r;
	}
	public final Vector3D getUpVec(Vector3D v, Vector3D out){ return getUpVec(v.x-ctx, v.z-ctz, out); }
	private final Vector3D tmpv1 = new Vector3D(), tmpv2 = new Vector3D();
	private final Quaternion tmpq1 = new Quaternion(), tmpq2 = new Quaternion();
	private final Matrix tmpm1 = new Matrix();
	/**
	 * Returns the internal buffer, not v; it grows to num entries, keeping its existing vectors.
	 */
	public final Vector3D[] displaceAll(Vector3D[] v, int num){
		if (bufv.length<num){
			Vector3D[] old = bufv; bufv = new Vector3D[num];
			int l; for (l=0; l<old.length; l++) bufv[l] = old[l];
			for (; l<num; l++) bufv[l] = new Vector3D();
		}
		for (int l=0; l<num; l++){
			if (v[l].x==ctx&&v[l].z==ctz) bufv[l].set(v[l]);
			else {
				float x = v[l].x-ctx;
				float y = (v[l].y+R-cty)*2;
				float z = v[l].z-ctz;
				float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
				float sind = sintable[th]/d;
				float qw = sintable[(th+0x4000)&0xFFFF], qx = -z*sind, qz = x*sind;
				bufv[l].set(qw*qz*y+ctx, (0.5f-(qx*qx+qz*qz))*y-R+cty, -qw*qx*y+ctz);
			}
		} return bufv;
	}
	public final float[] displaceAll(float[] f, int num){
		// f holds num packed x,y,z triples; buff is enlarged when too short.
		num *= 3;
		if (buff.length<num) buff = new float[num];
		for (int l=num-3; l>=0; l-=3){
			if (f[l]==ctx&&f[l+2]==ctz){
				buff[l] = f[l]; buff[l+1] = f[l+1]; buff[l+2] = f[l+ 2];
			} else {
				float x = f[l]-ctx;
				float y = (f[l+1]+R-cty)*2;
				float z = f[l+2]-ctz;
				float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
				float sind = sintable[th]/d;
				float qw = sintable[(th+0x4000)&0xFFFF], qx = -z*sind, qz = x*sind;
				buff[l] = qw*qz*y+ctx;
				buff[l+1] = (0.5f-(qx*qx+qz*qz))*y-R+cty;
				buff[l+2] = -qw*qx*y+ctz;
			}
		} return buff;
	}
	
	public final float[] displaceBlock(float[] f, int num){
		num *= 3;
		if (buff.length<num) buff = new float[num];
		// cy is the sphere center's height; each point's height above it scales the interpolated
		// up vector.
		float cy = cty-R;
		for (int l=num-3; l>=0; l-=3){
			float x = f[l]-ctx; float y = f[l+1]-cy; float z = f[l+2]-ctz;
			Rect3D v1, v2; float px, pz;
			if (z<rctz){ if (x<rctx){
				v1 = this.v12; v2 = this.v45; px = (x-rx)*irw; pz = (z-rz)*ird;
			} else {
				v1 = this.v23; v2 = this.v56; px = (x-rctx)*irw; pz = (z-rz)*ird;
			}} else { if (x<rctx){
				v1 = this.v45; v2 = this.v78; px = (x-rx)*irw; pz = (z-rctz)*ird;
			} else {
				v1 = this.v56; v2 = this.v89; px = (x-rctx)*irw; pz = (z-rctz)*ird;
			}} float ipz = 1-pz;
			// Each row value is start + delta*px, and the two rows are then blended by pz;
			// setupRect must run first.
			buff[l] = ((v1.x+v1.r*px)*ipz+(v2.x+v2.r*px)*pz)*y+ctx;
			buff[l+1] = ((v1.y+v1.s*px)*ipz+(v2.y+v2.s*px)*pz)*y+cy;
			buff[l+2] = ((v1.z+v1.t*px)*ipz+(v2.z+v2.t*px)*pz)*y+ctz;
		} return buff;
	}
	
	/**
	 * Inputs are already center-relative in x and z, and outputs are not shifted back by ctx and
	 * ctz; points at the origin column are copied unchanged.
	 */
	public final float[] displaceCentered(float[] f, int num){
		num*=3; if (buff.length<num) buff = new float[num];
		float cy = cty-R;
		for (int l=num-3; l>=0; l-=3){
			if (f[l]==0&&f[l+2]==0){
				buff[l] = f[l]; buff[l+1] = f[l+1]; buff[l+2] = f[l+ 2];
			} else {
				float x = f[l];
				float y = (f[l+1]-cy)*2;
				float z = f[l+2];
				float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
				float sind = sintable[th]/d;
				float qw = sintable[(th+0x4000)&0xFFFF]*y, qx = -z*sind, qz = x*sind;
				buff[l] = qw*qz;
				buff[l+1] = (0.5f-(qx*qx+qz*qz))*y+cy;
				buff[l+2] = -qw*qx;
			}
		} return buff;
	}
	
	/**
	 * In-place version for one vector.
	 */
	public final Vector3D displaceCentered(Vector3D v){
		float cy = cty-R;
		if (v.x!=0||v.z!=0){
			float x = v.x;
			float y = (v.y-cy)*2;
			float z = v.z;
			float d = (float)Math.sqrt(x*x+z*z); int th = (int)(d*hiR);
			float sind = sintable[th]/d;
			float qw = sintable[(th+0x4000)&0xFFFF]*y, qx = -z*sind, qz = x*sind;
			v.x = qw*qz;
			v.y = (0.5f-(qx*qx+qz*qz))*y+cy;
			v.z = -qw*qx;
		} return v;
	}
}
