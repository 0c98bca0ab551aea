/*
 * Mutable 3D float vector: most instance methods rewrite x, y and z in place and return this for
 * chaining, while static overloads write into a caller-supplied out, dst or result vector. It
 * covers arithmetic, distances, normalization, cross products, triangle normals, rotation about
 * single axes by angles passed through KMath.D2R into Math.sin and Math.cos, mapping through a
 * Matrix float array, and raw-float Externalizable streaming. The main method prints a cosine
 * computed two ways for random vector pairs.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Random;

public class Vector3D implements Externalizable {

	public static final long serialVersionUID = 1L;

	public float x;

	public float y;

	public float z;

	/**
	 * Public and empty so Externalizable deserialization can create the object before readExternal
	 * fills it.
	 */
	public Vector3D() {
	}

	public Vector3D(Vector3D v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public Vector3D(float X, float Y, float Z) {
		x = X;
		y = Y;
		z = Z;
	}

	public final Vector3D clear() {
		z = y = x = 0.0f;
		return this;
	}
	public final boolean isZero() {
		if(x == 0.0f && y == 0.0f && z == 0.0f) return true;
		return false;
	}
	public final Vector3D set(Vector3D v) {
		x = v.x;
		y = v.y;
		z = v.z;
		return this;
	}
	public final Vector3D set(float X, float Y, float Z) {
		x = X;
		y = Y;
		z = Z;
		return this;
	}
	public final Vector3D negative() {
		x = -x;
		y = -y;
		z = -z;
		return this;
	}
	public Vector3D add(Vector3D v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}
	public Vector3D add(float _x, float _y, float _z) {
		x += _x;
		y += _y;
		z += _z;
		return this;
	}
	public Vector3D sub(Vector3D v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}
	public Vector3D sub(float _x, float _y, float _z) {
		x -= _x;
		y -= _y;
		z -= _z;
		return this;
	}
	public Vector3D scale(float f) {
		x *= f;
		y *= f;
		z *= f;
		return this;
	}
	public Vector3D mult(Vector3D v) {
		x *= v.x;
		y *= v.y;
		z *= v.z;
		return this;
	}
	public Vector3D mult(float _x, float _y, float _z) {
		x *= _x;
		y *= _y;
		z *= _z;
		return this;
	}
	/**
	 * Y軸回りに _dir 回転したオフセットを現在位置に加える
	 */
	public void offset(float _x, float _y, float _z, float _dir) {
		// The current position is saved first because set overwrites it with the offset; the
		// Quaternion built for angle _dir about axis (0,1,0) is then applied to the offset, and
		// the saved coordinates are added to what transform returns.
		float __x=x, __y=y, __z=z;
		Quaternion q = Quaternion.getRotateQuaternion(_dir, 0.0f, 1.0f, 0.0f, new Quaternion());
		q.transform(set(_x, _y, _z)).add(__x, __y, __z);
	}
	public final float length() {
		return (float)Math.sqrt(lengthSq());
	}
	public final float length(Vector3D v) {
		return length(v.x - x, v.y - y, v.z - z);
	}
	public final float lengthSq() {
		return lengthSq(x, y, z);
	}
	public final float lengthSq(Vector3D v) {
		return lengthSq(v.x - x, v.y - y, v.z - z);
	}
	
	public static final float hypot(Vector3D v1, Vector3D v2) {
		float x = v1.x - v2.x;
		float y = v1.y - v2.y;
		float z = v1.z - v2.z;
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	public static final float hypot(float x1, float y1, float z1, float x2, float y2, float z2) {
		float x = x2 - x1;
		float y = y2 - y1;
		float z = z2 - z1;
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	public static final float hypotSq(Vector3D v1, Vector3D v2) {
		float x = v1.x - v2.x;
		float y = v1.y - v2.y;
		float z = v1.z - v2.z;
		return x * x + y * y + z * z;
	}
	
	public static final float hypotSq(float x1, float y1, float z1, float x2, float y2, float z2) {
		float x = x2 - x1;
		float y = y2 - y1;
		float z = z2 - z1;
		return x * x + y * y + z * z;
	}
	
	public final float dot(Vector3D v) {
		return x * v.x + y * v.y + z * v.z;
	}
	public final float dot(float _x, float _y, float _z) {
		return x * _x + y * _y + z * _z;
	}
	/**
	 * Gives the cosine of the angle between the two vectors; if either is zero the divisor is 0
	 * and the result is NaN.
	 */
	public final float normdot(Vector3D v) {
		return dot(v) / (float)Math.sqrt(this.lengthSq() * v.lengthSq());
	}
	public final Vector3D normalize() {
		return normalize(this);
	}
	/**
	 * Writes the unit vector into f and leaves this unchanged unless f is this; a zero vector sets
	 * f to zero rather than dividing by 0.
	 */
	public final Vector3D normalize(Vector3D f) {
		if(x == 0.0f && y == 0.0f && z == 0.0f) {
			return f.set(0.0f, 0.0f, 0.0f);
		}
		else {
			float sq = (float)(1.0/Math.sqrt(x * x + y * y + z * z));
			f.set(x * sq, y * sq, z * sq);
			return f;
		}
	}
	/**
	 * Normalizes in place and returns the length it had before, e.g. (3,0,4) becomes (0.6,0,0.8)
	 * and returns 5; a zero vector is left alone and 0 is returned.
	 */
	public final float normalizef() {
		if(x == 0.0f && y == 0.0f && z == 0.0f) {
			return 0.0f;
		}
		else {
			float n = (float)Math.sqrt(x * x + y * y + z * z);
			float sq = 1.0f / n;
			x *= sq; y *= sq; z *= sq;
			return n;
		}
	}
	public final Vector3D unit() {
		return normalize(this);
	}
	public final Vector3D quantize(float p) {
		// Rounds half away from zero at 1/p steps: x = 2.7 with p = 1 gives 3.2, cast to 3; x =
		// -2.7 gives -3.2, cast to -3.
		x = (int)(x * p + (x > 0.0f ? 0.5f : -0.5f)) / p;
		y = (int)(y * p + (y > 0.0f ? 0.5f : -0.5f)) / p;
		z = (int)(z * p + (z > 0.0f ? 0.5f : -0.5f)) / p;
		return this;
	}
	@Override
    public int hashCode() {
		// Components are scaled by 1000 and truncated, so equal vectors hash alike while values
		// differing by less than 0.001 can collide; (1,2,3) gives (1000 << 21) ^ (2000 << 11) ^
		// 3000.
		return ((int)(x * 1000.0f) << 21) ^ ((int)(y * 1000.0f) << 11) ^ (int)(z * 1000.0f);
	}
	@Override
	public boolean equals(Object o) {
		return o == this ? true : o instanceof Vector3D ? equals((Vector3D)o) : false;
	}
	public final boolean equals(Vector3D v) {
		if(x == v.x && y == v.y && z == v.z) return true;
		return false;
	}
	public final boolean equals(Vector3D v, float w) {
		// Per-axis tolerance with an inclusive bound: (1,1,1) and (1.1,1,1) match for w = 0.1 but
		// not for w = 0.05.
		if(Math.abs(v.x - x) <= w && Math.abs(v.y - y) <= w && Math.abs(v.z - z) <= w) return true;
		return false;
	}
	public final boolean equals(float _x, float _y, float _z) {
		if(x == _x && y == _y && z == _z) return true;
		return false;
	}
	public final boolean equals(float _x, float _y, float _z, float w) {
		if(Math.abs(_x - x) <= w && Math.abs(_y - y) <= w && Math.abs(_z - z) <= w) return true;
		return false;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("V[ ").append(x).append(", ").append(y).append(", ").append(z).append(" ]");
		return sb.toString();
	}
	public String toString(int q) {
		StringBuilder sb = new StringBuilder();
		sb.append("V[ ").append(KMath.quantize(x, q)).append(", ").append(KMath.quantize(y, q)).append(", ").append(KMath.quantize(z, q)).append(" ]");
		return sb.toString();
	}
	/**
	 * 変換行列適用
	 */
	public final Vector3D transform(Matrix m) {
		final float[] f = m.e;
		// Elements 0-2, 4-6 and 8-10 form the linear part and 12-14 are added as translation;
		// every argument is computed before set runs, so each row reads the old x, y and z.
		return set(f[0] * x + f[4] * y + f[8] * z + f[12], f[1] * x + f[5] * y + f[9] * z + f[13], f[2] * x + f[6] * y + f[10] * z + f[14]);
	}
	public final Vector3D transform0(Matrix m) {
		final float[] f = m.e;
		// Same as transform but without elements 12-14, so only the linear part is applied.
		return set(f[0] * x + f[4] * y + f[8] * z, f[1] * x + f[5] * y + f[9] * z, f[2] * x + f[6] * y + f[10] * z);
	}
	// static
	public static final float length(float x, float y, float z) {
		return (float)Math.sqrt(lengthSq(x, y, z));
	}
	public static final float lengthSq(float x, float y, float z) {
		return x * x + y * y + z * z;
	}
	public static final float length(Vector3D a, Vector3D b) {
		return length(b.x - a.x, b.y - a.y, b.z - a.z);
	}
	public static final float lengthSq(Vector3D a, Vector3D b) {
		return lengthSq(b.x - a.x, b.y - a.y, b.z - a.z);
	}
	public static final Vector3D velocity(Vector3D a, Vector3D b, Vector3D out) {
		// Each line reads only its own component, so out may be the same object as a or b.
		out.x = b.x - a.x;
		out.y = b.y - a.y;
		out.z = b.z - a.z;
		return out;
	}
    public Vector3D interpolate(Vector3D target, float ratio) {
    	x += (target.x - x) * ratio;
    	y += (target.y - y) * ratio;
    	z += (target.z - z) * ratio;
    	return this;
    }
    public static final Vector3D interpolate(Vector3D a, Vector3D b, float t, Vector3D dst) {
    	// t is not clamped: a (0,0,0), b (10,0,0), t 0.25 gives (2.5,0,0); t 1.5 gives (15,0,0).
    	dst.x = a.x + (b.x - a.x) * t;
    	dst.y = a.y + (b.y - a.y) * t;
    	dst.z = a.z + (b.z - a.z) * t;
    	return dst;
    }
    public static final Vector3D interpolate(float x1, float y1, float z1, float x2, float y2, float z2, float t, Vector3D dst) {
    	dst.x = x1 + (x2 - x1) * t;
    	dst.y = y1 + (y2 - y1) * t;
    	dst.z = z1 + (z2 - z1) * t;
    	return dst;
    }
    // cross product
	public static final Vector3D cross(Vector3D a, Vector3D b, Vector3D out) {
        // All three components are computed before out.set writes, so out may alias a or b;
        // cross(Vector3D) uses this to store this × a in this.
        return out.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
	public static final Vector3D cross(float ax, float ay, float az, float bx, float by, float bz, Vector3D out) {
        return out.set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }
    public Vector3D cross(Vector3D a) {
    	return cross(x, y, z, a.x, a.y, a.z, this);
    }
	public static final Vector3D getNormal(Vector3D p0, Vector3D p1, Vector3D p2, Vector3D result) {
		// The result equals (p2 - p1) × (p1 - p0) and is not normalized: p0 (0,0,0), p1 (1,0,0),
		// p2 (1,1,0) give (0,0,-1).
		float newx = (p1.z - p0.z) * (p2.y-p1.y) - (p1.y-p0.y) * (p2.z - p1.z);
		float newy = (p1.x - p0.x) * (p2.z - p1.z) - (p1.z-p0.z) * (p2.x-p1.x);
		float newz = (p1.y - p0.y) * (p2.x - p1.x) - (p1.x-p0.x) * (p2.y-p1.y);
		return result.set(newx, newy, newz);
	}
	public static final Vector3D getNormal(float p0x, float p0y, float p0z, float p1x, float p1y, float p1z, float p2x, float p2y, float p2z, Vector3D result) {
		float newx = (p1z - p0z) * (p2y-p1y) - (p1y-p0y) * (p2z - p1z);
		float newy = (p1x - p0x) * (p2z - p1z) - (p1z-p0z) * (p2x-p1x);
		float newz = (p1y - p0y) * (p2x - p1x) - (p1x-p0x) * (p2y-p1y);
		return result.set(newx, newy, newz);
	}
	/**
	 * ピッチ・ヘディングの角度からベクター取得
	 */
	public Vector3D getVec(float pitchD, float headD){
		// The squares of the three components sum to cos²(pitch) + sin²(pitch), so the result
		// always has unit length whatever angles are given.
		return set((float)(Math.sin(KMath.D2R(headD)) * Math.cos(KMath.D2R(pitchD))), (float)Math.sin(KMath.D2R(pitchD)), (float)(Math.cos(KMath.D2R(pitchD)) * Math.cos(KMath.D2R(headD))));
	}
	/**
	 * ベクター回転(Y軸)
	 * @param headD
	 */
	public Vector3D slopeY(float headD) {
		// A zero angle returns before any trig is computed; x_ and z_ hold the old values because
		// x is overwritten before z is computed.
		if(headD == 0.0f) return this;
		float sin = (float)Math.sin(KMath.D2R(headD));
        float cos = (float)Math.cos(KMath.D2R(headD));
        float x_ = x, z_ = z;
        x = x_ * cos + z_ * sin;
        z = z_ * cos - x_ * sin;
		return this;
	}
	 /**
	  * ベクター回転(Y軸)
	  * @param headD
	  */
	public Vector3D slopeY2(float headD) {
		if(headD == 0.0f) return this;
		float sin = (float)Math.sin(KMath.D2R(headD));
		float cos = (float)Math.cos(KMath.D2R(headD));
		float x_ = x, z_ = z;
		// The sin terms have the opposite signs to slopeY, so the same angle turns the vector the
		// other way.
		x = x_ * cos - z_ * sin;
		z = z_ * cos + x_ * sin;
		return this;
	}
	/**
	 * ベクター回転(X軸)
	 * @param pitchD
	 */
	public Vector3D slopeX(float pitchD) {
		if(pitchD == 0.0f) return this;
		float sin = (float)Math.sin(KMath.D2R(pitchD));
		float cos = (float)Math.cos(KMath.D2R(pitchD));
		float y_ = y, z_ = z;
		y = y_ * cos - z_ * sin;
		z = z_ * cos + y_ * sin;
		return this;
	}
	/**
	 * ベクター回転(Z軸)
	 * @param bankD
	 */
	public Vector3D slopeZ(float bankD) {
		if(bankD == 0.0f) return this;
		float sin = (float)Math.sin(KMath.D2R(bankD));
		float cos = (float)Math.cos(KMath.D2R(bankD));
		float x_ = x, y_ = y;
		x = x_ * cos - y_ * sin;
		y = y_ * cos + x_ * sin;
		return this;
	}
	/**
	 * ベクター回転(Z->Y->X軸)
	 * @param pitch
	 * @param head
	 * @param bank
	 */
	public Vector3D slope(float pitch, float head, float bank) {
		// The order matters: bank about Z is applied first, then head about Y, then pitch about X.
		slopeZ(bank);
		slopeY(head);
		slopeX(pitch);
		return this;
	}
	public Vector3D slope2(float pitch, float head, float bank) {
		slopeZ(bank);
		slopeY2(head);
		slopeX(pitch);
		return this;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		x = in.readFloat();
		y = in.readFloat();
		z = in.readFloat();
	}
	
	
	/**
	 * Each pair is printed with the cosine from the raw vectors, then again as the dot product
	 * after both are normalized, so the two printed values can be compared.
	 */
	public static void main(String[] args){
		Random r = new Random();
		Vector3D v1 = new Vector3D();
		Vector3D v2 = new Vector3D();
		for(int l=0; l<100; l++){
			v1.set(r.nextFloat() * 2.0f - 1.0f, r.nextFloat() * 2.0f - 1.0f, r.nextFloat() * 2.0f - 1.0f).scale(r.nextFloat() * 100.0f);
			v2.set(r.nextFloat() * 2.0f - 1.0f, r.nextFloat() * 2.0f - 1.0f, r.nextFloat() * 2.0f - 1.0f).scale(r.nextFloat() * 100.0f);
			System.out.println(v1 + " " + v2);
			System.out.println("-- " + (v1.dot(v2) / (float)Math.sqrt(v1.lengthSq() * v2.lengthSq())));
			v1.normalize();
			v2.normalize();
			System.out.println("-- " + v1.dot(v2));
		}
	}
	
}
