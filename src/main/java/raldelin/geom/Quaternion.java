/*
 * Stores a quaternion as four public floats (w the scalar part, x/y/z the vector part) and offers
 * in-place operations that return this for chaining, plus overloads that write into a
 * caller-supplied dst or out object so callers can avoid allocating. Static factories build
 * rotation quaternions from an axis and angle, heading/pitch/bank angles, a rotation matrix or two
 * directions. toMatrix, rotate, transform and the getXV family turn the rotation back into matrix
 * terms or rotated vectors. The slerp overloads interpolate between rotations, and
 * writeExternal/readExternal persist the four components in w,x,y,z order.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Quaternion implements Externalizable 
{
	public static final long serialVersionUID = 1L;
	/**
	 * The no-argument constructor sets the identity (1,0,0,0); Externalizable needs that public
	 * constructor before readExternal overwrites the fields.
	 */
	public float w,x,y,z;
	
	public Quaternion()	{ this(1,0,0,0); }
	public Quaternion(Quaternion q)	{ set(q); }
	public Quaternion(float s,float i,float j,float k){ set(s,i,j,k); }
	
	/** this = s+i*i+j*j+k*k*/
	public final Quaternion set(float s,float i,float j,float k)
	{
		w = s; x = i; y = j; z = k;
		return this;
	}
	
	public final Quaternion set(Quaternion q)
	{
		w = q.w; x = q.x; y = q.y; z = q.z;
		return this;
	}

	/**引数のクォータニオンを単に各要素について加算*/
	public final Quaternion add(Quaternion q){
		w += q.w;
		x += q.x;
		y += q.y;
		z += q.z;
		return this;
	}
	/**各要素をs倍*/
	public final Quaternion scale(float s){
		w *= s;
		x *= s;
		y *= s;
		z *= s;
		return this;
	}
	
	/**引数のクォータニオンを単に各要素について乗算*/
	public final Quaternion mult(Quaternion q){
		w *= q.w;
		x *= q.x;
		y *= q.y;
		z *= q.z;
		return this;
	}

	/**クォータニオンが(1,0,0,0)か?*/
	public final boolean isInit() {
	    // The comparison is exact, so an identity carrying rounding error such as w=0.9999999 is
	    // not reported as initial.
	    return !(w!=1 || x!=0 || y!=0 || z!=0) ;
	}
	/**内積*/
	public final float dot(Quaternion q){
		return w*q.w + x*q.x + y*q.y + z*q.z;
	}
	
	/**
	 * Copies the components through the copy constructor.
	 */
	public final Object clone()
	{
		return new Quaternion(this);
	}
	
	public final Quaternion conjugate()
	{
		// The one-argument overload leaves w untouched, so passing this yields the in-place
		// conjugate.
		return conjugate(this);
	}
	
	/**x,y,zの符号を反転してdstに格納する(wはdstに書き込まない)*/
	public final Quaternion conjugate(Quaternion dst)
	{
		dst.x = -x;
		dst.y = -y;
		dst.z = -z;
		return dst;
	}	
	
	/**
	 * Returns the squared length with no square root; dot(this) gives the same value, and it is 1
	 * for a unit quaternion.
	 */
	public final float norm(){ return w*w+x*x+y*y+z*z; }
	
	public final Quaternion normalize()
	{ 
		// Divides every component by the length; a zero quaternion gives 1/0 = infinity times 0,
		// so all components become NaN.
		scale(1F/(float)Math.sqrt(w*w+x*x+y*y+z*z));
		return this;
	}

	/**回転行列に変換する*/
	public final Matrix toMatrix(){		return toMatrix(new Matrix());}

	/**回転行列に変換してmに格納する*/
	public final Matrix toMatrix(Matrix m)
	{
		// Slots 3, 7, 11 and 12-14 are cleared and 15 is set to 1, so any translation already in m
		// is discarded; Rect2D.transform reads slots 12 and 13 as translation. The formulas assume
		// a unit quaternion: the identity gives 1 in slots 0, 5 and 10 and 0 elsewhere.
		float []f = m.e;
		f[14] = 0;
		f[13] = 0;
		f[12] = 0;
		f[11] = 0;
		f[7] = 0;
		f[3] = 0;
		f[15]=1;
		f[0] = 1 - 2*(y*y + z*z);
		f[1] = 2*(x*y + w*z);
		f[2] = 2*(x*z - w*y);
		f[4] = 2*(x*y - w*z);
		f[5] = 1 - 2*(x*x + z*z);
		f[6] = 2*(y*z + w*x);
		f[8] = 2*(x*z + w*y);
		f[9] = 2*(y*z - w*x);
		f[10] = 1 - 2*(x*x + y*y);
		return m;
	}
	
	public final Matrix rotate(Matrix src,Matrix dst)
	{
		// Passes the nine rotation terms to src.mult with dst, in the order toMatrix stores them
		// in slots 0-2, 4-6 and 8-10.
		return rotate(w,x,y,z,src,dst);
	}
	
	public static final Matrix rotate(float w,float x,float y,float z,Matrix src,Matrix dst)
	{
		return src.mult(
		1 - 2*(y*y + z*z),2*(x*y + w*z),  2*(x*z - w*y),
		2*(x*y - w*z),    1 - 2*(x*x + z*z),2*(y*z + w*x),
		2*(x*z + w*y),    2*(y*z - w*x),  1 - 2*(x*x + y*y),dst);
	}

	public final Matrix lrotate(Matrix src,Matrix dst)
	{
		// Same nine terms as rotate, handed to src.lmult instead of src.mult.
		return lrotate(w,x,y,z,src,dst);
	}
	
	public static final Matrix lrotate(float w,float x,float y,float z,Matrix src,Matrix dst)
	{
		return src.lmult(
		1 - 2*(y*y + z*z),2*(x*y + w*z),  2*(x*z - w*y),
		2*(x*y - w*z),    1 - 2*(x*x + z*z),2*(y*z + w*x),
		2*(x*z + w*y),    2*(y*z - w*x),  1 - 2*(x*x + y*y),dst);
	}	
	
	
	/**ベクトルvを回転し、vに格納して返します。*/
	public final Vector3D transform(Vector3D v)
	{
	// Uses toMatrix's slots 0,4,8 for the new x, 1,5,9 for y and 2,6,10 for z, since 2*(0.5F - s)
	// equals 1-2*s. All three arguments are evaluated before v.set, so v's old components are read
	// consistently.
	return v.set(
		2*((0.5F - (y*y + z*z)) * v.x + (x*y - w*z) * v.y + (x*z + w*y) * v.z),
		2*((0.5F - (x*x + z*z)) * v.y + (x*y + w*z) * v.x + (y*z - w*x) * v.z),
		2*((0.5F - (x*x + y*y)) * v.z + (x*z - w*y) * v.x + (y*z + w*x) * v.y)
		);
	}

	public Vector3D getXV(){
		return getXV(new Vector3D());
	}
	public Vector3D getXV(Vector3D v){
		// Returns slots 0,4,8 of the toMatrix layout, the coefficients transform uses for the new
		// x. transform applied to (1,0,0) gives slots 0,1,2 instead.
		return v.set(
		1 - 2*(y*y + z*z),2*(x*y - w*z),2*(x*z + w*y)
		);
	}
	
	public Vector3D getYV(){
		return getYV(new Vector3D());
	}
	public Vector3D getYV(Vector3D v){
		// Slots 1,5,9 of the toMatrix layout, the coefficients transform uses for the new y.
		return v.set(
		2*(x*y + w*z),1 - 2*(x*x + z*z),2*(y*z - w*x)
		);
	}
	
	public Vector3D getZV(){
		return getZV(new Vector3D());
	}
	public Vector3D getZV(Vector3D v){
		// Slots 2,6,10 of the toMatrix layout, the coefficients transform uses for the new z.
		return v.set(
		2*(x*z - w*y),2*(y*z + w*x),1 - 2*(x*x + y*y)
		);
	}
	
	/**クォータニオンの単位化(I化)*/
	public static final void init(Quaternion q)
	{
		q.set(1,0,0,0);
	}
	
	/**クォータニオンの合成演算(this←this * Q)*/
	public final Quaternion synthesize(Quaternion q)
	{
		return synthesize(q,this);
	}
	
	/**クォータニオンの合成演算(dst←this * Q)*/
	public final Quaternion synthesize(Quaternion q,Quaternion dst)
	{
		// Computes the Hamilton product this*q: the scalar is w1w2 - v1·v2 and the vector is w1v2
		// + w2v1 + v1×v2. Results go to locals first, so dst may be this or q. Example: i*j with
		// this=(0,1,0,0) and q=(0,0,1,0) gives fpz = 1*1 - 0 = 1, so the result is (0,0,0,1),
		// which is k.
		float W = w*q.w - (x*q.x + y*q.y + z*q.z);
		float fpx = y*q.z - z*q.y + w*q.x + q.w*x;
		float fpy = z*q.x - x*q.z + w*q.y + q.w*y;
		float fpz = x*q.y - y*q.x + w*q.z + q.w*z;
		dst.w = W;
		dst.x = fpx;
		dst.y = fpy;
		dst.z = fpz;
		return dst;
	}

	/**クォータニオンの合成演算(this←this * (_w,_x,_y,_z))*/
	public final Quaternion synthesize(float _w,float _x,float _y,float _z)
	{
		return synthesize(_w,_x,_y,_z,this);
	}
	
	/**クォータニオンの合成演算(dst←this * (_w,_x,_y,_z))*/
	public final Quaternion synthesize(float _w,float _x,float _y,float _z,Quaternion dst)
	{
		// Same product with the right operand given as loose components; the locals again let dst
		// be this.
		float W = w*_w - (x*_x + y*_y + z*_z);
		float fpx = y*_z - z*_y + w*_x + _w*x;
		float fpy = z*_x - x*_z + w*_y + _w*y;
		float fpz = x*_y - y*_x + w*_z + _w*z;
		dst.w = W;
		dst.x = fpx;
		dst.y = fpy;
		dst.z = fpz;
		return dst;
	}
	
	/**クォータニオン同士の合成演算(dst←(w1,x1,y1,z1) * (w2,x2,y2,z2))*/
	public static final Quaternion synthesize(float w1,float x1,float y1,float z1,float w2,float x2,float y2,float z2,Quaternion dst)
	{
		float W = w1*w2 - (x1*x2 + y1*y2 + z1*z2);
		float fpx = y1*z2 - z1*y2 + w1*x2 + w2*x1;
		float fpy = z1*x2 - x1*z2 + w1*y2 + w2*y1;
		float fpz = x1*y2 - y1*x2 + w1*z2 + w2*z1;
		dst.w = W;
		dst.x = fpx;
		dst.y = fpy;
		dst.z = fpz;
		return dst;
	}
	/**NaNを含むか否か*/
	public boolean hasNaN()
	{
		return !(!Float.isNaN(w) && !Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(z));
	}
	
	
	/**等価か否か*/
    public final boolean equals(Quaternion q) {
        // This overloads rather than overrides Object.equals, so code calling equals(Object) still
        // compares references. The test is exact, so NaN components are never equal and 0.0 equals
        // -0.0.
        return !(w!=q.w || x!=q.x || y!=q.y || z!=q.z) ;
    }
	
	
	//---------------------------------------------------------------------------
	//	クォータニオン生成
	//---------------------------------------------------------------------------
	
	/**軸axis周りにth回転するクォータニオンを生成
	 * @param th 回転角(ラジアン)
	 * @param axis 回転軸
	 * @return 生成したクォータニオン
	 */
	public final static Quaternion getRotateQuaternion(float th , Vector3D axis )
	{
		return getRotateQuaternion(th,axis.x , axis.y , axis.z,new Quaternion());
	}
	public final static Quaternion getRotateQuaternion(float th , Vector3D axis ,Quaternion q)
	{
		return getRotateQuaternion(th,axis.x , axis.y , axis.z,q);
	}
	
	/**軸(_x,_y,_z)周りにth回転するクォータニオンを生成
	 * 
	 * @param th 回転角(ラジアン)
	 * @param _x 回転軸X成分
	 * @param _y 回転軸Y成分
	 * @param _z 回転軸Z成分
	 * @return 生成したクォータニオン
	 */
	public final static Quaternion getRotateQuaternion(float th , float _x , float _y , float _z,Quaternion q)
    {
        // Uses the half angle, q = (cos(th/2), axis*sin(th/2)). The axis is scaled but not
        // normalized, so only a unit axis yields a unit quaternion. Example: th = π about (0,0,1)
        // gives d = π/2 and sind = 1, so q ≈ (0,0,0,1).
        double d = th * 0.5;
        float sind = (float)Math.sin( d );
        return q.set((float)Math.cos(d),_x*sind,_y*sind,_z*sind);
    }


	
	/**ヘディング・ピッチ・バンク(度)からクォータニオンを生成*/
	public final static Quaternion getHPBQuaternionD(float head , float pitch , float bank,Quaternion q ){
		// Converts degrees to radians with a float π; 90 degrees becomes about 1.5707964.
		return getHPBQuaternion(
		head /180f * 3.1415927F,
		pitch/180f * 3.1415927F,
		bank /180f * 3.1415927F,
		q);
	}
	/**ヘディング・ピッチ・バンク(ラジアン)からクォータニオンを生成*/
	public final static Quaternion getHPBQuaternion(float h , float p , float b){
		return getHPBQuaternion(h,p,b,new Quaternion());
	}

	/**ヘディング・ピッチ・バンク(ラジアン)からクォータニオンを生成*/
	public final static Quaternion getHPBQuaternion(float h , float p , float b,Quaternion q ){
        // Builds three single-axis half-angle quaternions: heading about Y, pitch about X, bank
        // about Z. They are multiplied in the order H*P*B, and each synthesize writes back into q.
        float y = (float) Math.sin(h*.5);
        float hw= (float) Math.cos(h*.5);
        float x = (float) Math.sin(p*.5);
        float pw= (float) Math.cos(p*.5);
        float z = (float) Math.sin(b*.5);
        float bw= (float) Math.cos(b*.5);
        return
            q.set(hw, 0,y,0).
            synthesize(pw, x,0,0).
            synthesize(bw, 0,0,z);
	}

	/**回転行列からクォータニオンを生成*/
	public final static Quaternion fromMatrix(Matrix m,Quaternion out)
	{
		float []e =m.e;
		// With a non-negative trace, w is at least 0.5, so the division by 4w is well conditioned.
		// Identity example: trace 3 gives t = 2 and w = 1; t then becomes 0.25 and x = y = z = 0.
		if (e[0] + e[5] + e[10] >= 0.0F)
		{
			float t = (float)Math.sqrt(e[0] + e[5] + e[10] + 1.0F);
			out.w = t * 0.5F;
			t = 0.5F / t;
			out.x = (e[6] - e[9]) * t;
			out.y = (e[8] - e[2]) * t;
			out.z = (e[1] - e[4]) * t;
		}
		else
		{
			// 対角成分のうち最大のものを基準にする
			int i = 0;
			// i tracks the largest diagonal entry. The component of that axis is taken from the
			// square root first, which keeps the later division by s away from zero.
			float finalele = e[0];
			if (e[5] > finalele)
			{
				i = 1;
				finalele = e[5];
			}
			if (e[10] > finalele)
			{
				i = 2;
			}
			if (i==0)
			{
				float s =(float)Math.sqrt(e[0] - (e[5] + e[10]) + 1.0F);
				out.x = s * .5F;
				s = .5F / s;
				out.y = (e[4] + e[1]) * s;
				out.z = (e[2] + e[8]) * s;
				out.w = (e[6] - e[9]) * s;
			}
			else if (i==1)
			{
				float s =(float)Math.sqrt(e[5] - (e[10] + e[0]) + 1.0F);
				out.y = s * .5F;
				s = .5F / s;
				out.z = (e[9] + e[6]) * s;
				out.x = (e[4] + e[1]) * s;
				out.w = (e[8] - e[2]) * s;
			}
			else
			{
				float s = (float)Math.sqrt(e[10] - (e[0] + e[5]) + 1.0F);
				out.z = s * .5F;
				s = .5F / s;
				out.x = (e[2] + e[8]) * s;
				out.y = (e[9] + e[6]) * s;
				out.w = (e[1] - e[4]) * s;
			}
		}
		return out;
	}
	

	
	/**fromの向きをtoの向きに変える回転クォータニオンを生成*/
	public final static Quaternion getAimQuaternion(Vector3D from,Vector3D to)
	{
		return getAimQuaternion(from,to,new Quaternion());
	}

	/**fromの向きをtoの向きに変える回転クォータニオンを生成(from,toは単位ベクトル)*/
	public final static Quaternion getAimQuaternion(Vector3D from,Vector3D to,Quaternion q)
	{
		return getAimQuaternion(from.x,from.y,from.z,to.x,to.y,to.z,q);
	}
	
	/**fromの向きをtoの向きに変える回転クォータニオンを生成*/
	public final static Quaternion getAimQuaternion(
	float fx,float fy,float fz	//from
	,float tx,float ty,float tz	//to 
	,Quaternion q				//result
	)
	{
		// Assumes unit inputs, so dot is the cosine of the angle between them; the 0.99999 bound
		// treats nearly equal directions as no rotation.
		float dot = fx*tx+fy*ty+fz*tz;
		//fromとtoがほぼ同じ向きの場合
		if (dot>0.99999f) return q.set(1,0,0,0);

		//fromとtoがほぼ逆向きの場合はfromに垂直な軸(Y軸をfromに垂直に射影したもの)周りに半回転
		if (dot<-0.99999f){
			// The axis is Y minus its part along from (Y - fy*from), which is perpendicular to
			// from. Its y component 1-fy² drops below 0.5 when from is near ±Y, and then X is
			// projected instead. The axis is normalized before the half turn.
			float ax=-fy*fx, ay=1-fy*fy, az=-fy*fz;
			//fromがほぼY軸方向ならX軸を射影して使う
			if (ay<0.5f){ ax=1-fx*fx; ay=-fx*fy; az=-fx*fz; }
			float len=(float)Math.sqrt(ax*ax+ay*ay+az*az);
			return getRotateQuaternion(3.1415927F,ax/len,ay/len,az/len,q);
		}
		
		float crx = fy*tz-fz*ty;
		float cry = fz*tx-fx*tz;
		float crz = fx*ty-fy*tx;
		
		//外積が0なら回転軸が決まらない
		if (crx==0&&cry==0&&crz==0){
			return q.set(1,0,0,0);
		}
		// 半角公式: cos(θ/2)^2 = (1+cosθ)/2, sin(θ/2)^2 = (1-cosθ)/2
		dot *= 0.5f;
		// For unit inputs the cross product's length is sinθ, so sin holds sin(θ/2)/|c| and
		// scaling c by it gives the unit axis times sin(θ/2). Example: from (1,0,0) to (0,1,0)
		// gives dot 0, c = (0,0,1) and sin = √0.5, so the result is (0.707,0,0,0.707), a 90 degree
		// turn about Z.
		float sin = (float)Math.sqrt((0.5f-dot)/(crx*crx+cry*cry+crz*crz));
		return q.set(
		(float)Math.sqrt(0.5f+dot),
		crx*sin,cry*sin,crz*sin);

	}

	
	/**単位クォータニオンからqへの球面線形補間*/
	public final static Quaternion slerp(Quaternion q,float t,Quaternion dst)
	{
		// acos would return NaN for w above 1, which rounding can produce on a unit quaternion, so
		// that case snaps to the identity.
		if(q.w>1) return dst.set(1,0,0,0);
		double th=Math.acos(q.w);
		double sinth=Math.sin(th);
		//ほぼ同じとみなします...
		if(sinth<1E-12) return dst.set(1,0,0,0);
		sinth=1.0/sinth; 
		double tht=th*t;
		float a=(float)(Math.sin(th-tht)*sinth); //1-tのかわり
		float b=(float)(Math.sin(tht)*sinth); //tのかわり
		// With the identity as the start, a*start + b*q adds a only to w. Example: q = (0,0,0,1)
		// and t = 0.5 give th = π/2 and a = b = sin(π/4) ≈ 0.707, so the result is
		// (0.707,0,0,0.707).
		return dst.set(
			a+ b*q.w,
			b*q.x,
			b*q.y,
			b*q.z
		);
	}
	/**q1からq2への球面線形補間*/
	public final static Quaternion slerp(Quaternion q1,Quaternion q2,float t,Quaternion dst)
	{
		return slerp(q1.w,q1.x,q1.y,q1.z,q2.w,q2.x,q2.y,q2.z,t,dst);
	}
	
	/**aからbへの球面線形補間*/
	public final static Quaternion slerp(
	   float aw,float ax,float ay,float az,	//始点
	   float bw,float bx,float by,float bz,	//終点
	   float t,
	   Quaternion dst)
	{
		// costh is the 4D dot product; a value above 1 from rounding would make acos NaN, so the
		// start is returned instead.
		float costh=aw*bw+ax*bx+ay*by+az*bz;
		
		//ほぼ同じとみなします。
		if(costh>1) return dst.set(aw,ax,ay,az);

		double th=Math.acos(costh);
		double sinth=Math.sin(th);

		//ほぼ同じとみなします
		if(sinth<1E-12){ 		
			// A tiny sinth means the angle is near 0 or π, so the endpoint nearer by t is returned
			// instead of dividing by sinth.
			if(t<0.5f){
				return dst.set(aw,ax,ay,az);
			}
			else{
				return dst.set(bw,bx,by,bz);
			}
		}
		
		// The weights are a = sin((1-t)θ)/sinθ and b = sin(tθ)/sinθ. t = 0 gives a = 1 and b = 0;
		// t = 1 gives a = 0 and b = 1.
		sinth=1.0/sinth; 
		double tht=th*t;
		float a=(float)(Math.sin(th-tht)*sinth); //1-tのかわり
		float b=(float)(Math.sin(tht)*sinth); //tのかわり
		return dst.set(
			aw*a + bw*b,
			ax*a + bx*b,
			ay*a + by*b,
			az*a + bz*b
		);
	}

	
	/**角度thと係数sinthを呼び出し側で与える球面線形補間*/
	public final static Quaternion slerp(
	   float aw,float ax,float ay,float az,	//始点
	   float bw,float bx,float by,float bz,	//終点
	   float th,float sinth,float t,
	   Quaternion dst){
		// sinth is multiplied, not divided, so callers pass the reciprocal 1/sin(th), as the
		// general overload computes with sinth=1.0/sinth.
		double tht=(double)th*t;
		float a=(float)Math.sin(th-tht)*sinth; //1-tのかわり
		float b=(float)Math.sin(tht)*sinth; //tのかわり
		return dst.set(
			aw*a + bw*b,
			ax*a + bx*b,
			ay*a + by*b,
			az*a + bz*b
		);
	}

	public String toString()
	{
		return new String("["+w +","+x+","+y+","+z+"]");
	}
	public String toString(int q)
	{
		return new String("["+KMath.quantize(w,q)+","+KMath.quantize(x,q)+","+KMath.quantize(y,q)+","+KMath.quantize(z,q)+"]");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
			// The order w,x,y,z must match readExternal, which reads the four floats back in the
			// same order.
			out.writeFloat(w);out.writeFloat(x);
			out.writeFloat(y);out.writeFloat(z);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			w = in.readFloat();x = in.readFloat();
			y = in.readFloat();z = in.readFloat();
	}
	public static void main(String [] arg)
	{
	}
	
}
