/*
 * Mutable 2D float vector: most methods change x and y in place and return this, so calls chain,
 * e.g. v.set(a).sub(b).unit(). Static helpers compute distances, dot products and turn direction
 * without touching any instance. Points are mapped through a Matrix float array or a KWTMatrix,
 * and the two fields are streamed as raw floats through Externalizable.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.kwt.KWTMatrix;

/**
 * 2Dベクター
 *
 */
public class Vector2D implements Externalizable {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every caller, and its fields are public and changed in place by set, add, sub,
	 * scale, unit, quantize and transform, so it must only be read.
	 */
	public static final Vector2D zero = new Vector2D(0f, 0f); 
	
	public float x;

	public float y;

	/**
	 * Externalizable deserialization needs a public no-argument constructor; readExternal then
	 * fills x and y.
	 */
	public Vector2D() {
	}

	public Vector2D(float _x, float _y) {
		x = _x;
		y = _y;
	}
	public Vector2D(Vector2D v) {
		x = v.x;
		y = v.y;
	}

	public Vector2D set(float _x, float _y) {
		x = _x;
		y = _y;
		return this;
	}

	public Vector2D set(Vector2D v) {
		x = v.x;
		y = v.y;
		return this;
	}

	public Vector2D add(Vector2D v) {
		x += v.x;
		y += v.y;
		return this;
	}

	public Vector2D add(float _x, float _y) {
		this.x += _x;
		this.y += _y;
		return this;
	}

	public Vector2D sub(Vector2D v) {
		x -= v.x;
		y -= v.y;
		return this;
	}


	public Vector2D scale(float s) {
		x *= s;
		y *= s;
		return this;
	}
	public float dot(Vector2D v) {
		return x * v.x + y * v.y;
	}
	public static final float dot(float x1, float y1, float x2, float y2) {
		return x1 * x2 + y1 * y2;
	}
	public float length() {
		return (float)Math.sqrt(x * x + y * y);
	}
	public float lengthSq(float _x, float _y) {
		return _x * _x + _y * _y;
	}
	public float lengthsq(Vector2D v) {
		return lengthSq(v.x - x, v.y - y);
	}

	public float lengthSq() {
		return x * x + y * y;
	}
	/**
	 * Divides by the current length, so a zero vector gets 1/0f, which is infinity, and 0 times
	 * infinity leaves both components NaN.
	 */
	public Vector2D unit() {
		return scale(1.0f/length());
	}

	/**
	 * Truncates toward zero at 1/p steps: x = 1.237 with p = 100 gives 123.7, cast to 123, then
	 * 1.23; -1.237 gives -1.23.
	 */
	public final Vector2D quantize(int p) {
		float fp = p;
		x = (int)(x * fp) / fp;
		y = (int)(y * fp) / fp;
		return this;
	}


	public static final float hypot(Vector2D v1, Vector2D v2) {
		float _x = v1.x - v2.x;
		float _y = v1.y - v2.y;
		return (float)Math.sqrt(_x * _x + _y * _y);
	}
	public static final float hypotSq(Vector2D v1, Vector2D v2) {
		float x = v1.x - v2.x;
		float y = v1.y - v2.y;
		return (x * x + y * y);
	}
	public static final float hypotSq(float x1, float y1, float x2, float y2) {
		float x = x2 - x1;
		float y = y2 - y1;
		return (x * x + y * y);
	}

	/**
	 * 時計回りかどうか
	 */
	public static final boolean isClockwise(Vector2D v1, Vector2D v2, Vector2D v3) {
		// Takes the z part of the cross product of (v2 - v1) and (v3 - v2): v1 (0,0), v2 (1,0), v3
		// (1,1) give 1*1 - 0*0 = 1, so true. Collinear points give 0 and return false.
		if((v2.x - v1.x) * (v3.y - v2.y) - (v2.y - v1.y) * (v3.x - v2.x) > 0) return true;
		return false;
	}


	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2D ? equals((Vector2D)o) : false;
	}
	@Override
	public int hashCode() {
		// 0.0f and -0.0f compare equal, so both hash alike.
		int hx = x == 0f ? 0 : Float.floatToIntBits(x);
		int hy = y == 0f ? 0 : Float.floatToIntBits(y);
		return 31 * hx + hy;
	}
	public boolean equals(Vector2D v) {
		if(x == v.x && y == v.y) return true;
		return false;
	}
	public boolean equals(float _x, float _y) {
		if(x == _x && y == _y) return true;
		return false;
	}

	/**
	 * 変換行列適用
	 */
	public final Vector2D transform(Matrix m) {
		final float[] f = m.e;
		// newx is kept in a local because newy still needs the old x.
		float newx = f[0] * x + f[4] * y + f[12];
		float newy = f[1] * x + f[5] * y + f[13];
		x = newx;
		y = newy;
		return this;
	}
	/**
	 * Uses only elements 0, 1, 4 and 5: with f[12] = 5 and an identity 2x2 part, (1,0) becomes
	 * (6,0) in transform but stays (1,0) here.
	 */
	public final Vector2D transform0(Matrix m) {
		final float[] f = m.e;
		float newx = f[0] * x + f[4] * y;
		float newy = f[1] * x + f[5] * y;
		x = newx;
		y = newy;
		return this;
	}
	/**
	 * 変換行列適用
	 */
	public final Vector2D transform(Matrix m, Vector2D result) {
		final float[] f = m.e;
		float newx = f[0] * x + f[4] * y + f[12];
		float newy = f[1] * x + f[5] * y + f[13];
		result.x = newx;
		result.y = newy;
		return result;
	}
	public final Vector2D transform0(Matrix m, Vector2D result) {
		final float[] f = m.e;
		float newx = f[0] * x + f[4] * y;
		float newy = f[1] * x + f[5] * y;
		result.x = newx;
		result.y = newy;
		return result;
	}

	/**
	 * KWT行列適用
	 */
	public final Vector2D transform(KWTMatrix m) {
		// e5 and e6 are added as offsets; transform0 below omits them.
		float newx = m.e1 * x + m.e3 * y + m.e5;
		float newy = m.e2 * x + m.e4 * y + m.e6;
		x = newx;
		y = newy;
		return this;
	}
	public final Vector2D transform0(KWTMatrix m) {
		float newx = m.e1 * x + m.e3 * y;
		float newy = m.e2 * x + m.e4 * y;
		x = newx;
		y = newy;
		return this;
	}
	/**
	 * The write order must match readExternal, x first and then y.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(x);
		out.writeFloat(y);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		x = in.readFloat();
		y = in.readFloat();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ x ").append(x).append(",y ").append(y).append(" ]");
		return sb.toString();
	}
}
