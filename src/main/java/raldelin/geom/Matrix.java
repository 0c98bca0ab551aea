/*
 * Represents a 4x4 float matrix stored column-major in one 16-element array, with translation in
 * elements 12 to 14. Most methods treat it as an affine transform whose bottom row is (0, 0, 0,
 * 1). Most methods change the receiver and return it so calls can chain. The two-argument multiply
 * and invert forms write into a destination instead, and they hold every result in locals before
 * storing, so the destination may be the receiver or the source. translate, scale and rotate
 * multiply on the right, in local axes, while their l-prefixed counterparts multiply on the left,
 * in parent axes. Static helpers build rotation, orthographic and perspective matrices and blend
 * two transforms, and serialization stores only the elements that differ from the identity.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Matrix implements Externalizable {
	
	public static final long serialVersionUID = 1L;
	/**
	 * Shared identity instance built by the no-arg constructor; any mutator called on it, such as
	 * init or mult44, changes it for every reader.
	 */
	public static final Matrix E = new Matrix();
	/**
	 * Element (row r, column c) is at index c*4 + r, so columns 0 to 2 are the transformed x, y
	 * and z axes, and 3, 7, 11 and 15 form the bottom row.
	 */
	public final float e[] = new float[16];
	
	public Matrix() {
		// The other twelve elements keep the array's default zero, giving the identity.
		e[0] = e[5] = e[10] = e[15] = 1;
	}
	
	public Matrix(final Matrix m) {
		for (int l = 0; l < 16; l++) e[l] = m.e[l];
	}
	
	public Matrix(final float[] f) {
		// Reads the first 16 values of f; a shorter array throws ArrayIndexOutOfBoundsException
		// partway through the copy.
		for (int l = 0; l < 16; l++) e[l] = f[l];
	}
	
	public final Matrix init() {
		e[0] = e[5] = e[10] = e[15] = 1;
		e[1] = e[2] = e[3] = e[4] = e[6] = e[7] = e[8] = e[9] = e[11] = 
		e[12] = e[13] = e[14] = 0;
		return this;
	}
	
	public final Matrix load(final Matrix m) {
		for (int l = 0; l < 16; l++) e[l] = m.e[l];
		return this;
	}
	
	/**
	 * Same copy as load.
	 */
	public final Matrix set(final Matrix m) {
		for (int l = 0; l < 16; l++) e[l] = m.e[l];
		return this;
	}
	
	public final Matrix setTranslate(final float x, final float y, final float z) {
		// Overwrites the translation in parent space and leaves the 3x3 alone, unlike translate,
		// which adds an offset measured along the current axes.
		e[12] = x; e[13] = y; e[14] = z; 
		return this;
	}
	
	/**
	 * Computes this matrix times the one in _src and writes it to _dst, both raw column-major
	 * arrays; _rc is row r, column c of the product, and all sixteen are held in locals first so
	 * _dst may be _src or e.
	 */
	public final void fmult44(final float[] _src, final float[] _dst) {
		final float _00, _01, _02, _03;
		final float _10, _11, _12, _13;
		final float _20, _21, _22, _23;
		final float _30, _31, _32, _33;
		_00 = e[0]*_src[0] + e[4]*_src[1] + e[ 8]*_src[ 2] + e[12]*_src[ 3];
		_01 = e[0]*_src[4] + e[4]*_src[5] + e[ 8]*_src[ 6] + e[12]*_src[ 7];
		_02 = e[0]*_src[8] + e[4]*_src[9] + e[ 8]*_src[10] + e[12]*_src[11];
		_03 = e[0]*_src[12] + e[4]*_src[13] + e[ 8]*_src[14] + e[12]*_src[15];
		_10 = e[1]*_src[0] + e[5]*_src[1] + e[ 9]*_src[ 2] + e[13]*_src[ 3];
		_11 = e[1]*_src[4] + e[5]*_src[5] + e[ 9]*_src[ 6] + e[13]*_src[ 7];
		_12 = e[1]*_src[8] + e[5]*_src[9] + e[ 9]*_src[10] + e[13]*_src[11];
		_13 = e[1]*_src[12] + e[5]*_src[13] + e[ 9]*_src[14] + e[13]*_src[15];
		_20 = e[2]*_src[0] + e[6]*_src[1] + e[10]*_src[ 2] + e[14]*_src[ 3];
		_21 = e[2]*_src[4] + e[6]*_src[5] + e[10]*_src[ 6] + e[14]*_src[ 7];
		_22 = e[2]*_src[8] + e[6]*_src[9] + e[10]*_src[10] + e[14]*_src[11];
		_23 = e[2]*_src[12] + e[6]*_src[13] + e[10]*_src[14] + e[14]*_src[15];
		_30 = e[3]*_src[0] + e[7]*_src[1] + e[11]*_src[ 2] + e[15]*_src[ 3];
		_31 = e[3]*_src[4] + e[7]*_src[5] + e[11]*_src[ 6] + e[15]*_src[ 7];
		_32 = e[3]*_src[8] + e[7]*_src[9] + e[11]*_src[10] + e[15]*_src[11];
		_33 = e[3]*_src[12] + e[7]*_src[13] + e[11]*_src[14] + e[15]*_src[15];
		_dst[0] = _00; _dst[4] = _01; _dst[ 8] = _02; _dst[12] = _03;
		_dst[1] = _10; _dst[5] = _11; _dst[ 9] = _12; _dst[13] = _13;
		_dst[2] = _20; _dst[6] = _21; _dst[10] = _22; _dst[14] = _23;
		_dst[3] = _30; _dst[7] = _31; _dst[11] = _32; _dst[15] = _33;
	}

	public final Matrix mult44(final Matrix _src) {
		// this = this * _src, so _src's transform acts on points first and this one after.
		return mult44(_src, this);
	}
	
	public final Matrix mult44(final Matrix _src, final Matrix _dst) {
		final float[] src = _src.e;
		final float[] dst = _dst.e;
		final float _00, _01, _02, _03;
		final float _10, _11, _12, _13;
		final float _20, _21, _22, _23;
		final float _30, _31, _32, _33;
		_00 = e[0]*src[0] + e[4]*src[1] + e[ 8]*src[ 2] + e[12]*src[ 3];
		_01 = e[0]*src[4] + e[4]*src[5] + e[ 8]*src[ 6] + e[12]*src[ 7];
		_02 = e[0]*src[8] + e[4]*src[9] + e[ 8]*src[10] + e[12]*src[11];
		_03 = e[0]*src[12] + e[4]*src[13] + e[ 8]*src[14] + e[12]*src[15];
		_10 = e[1]*src[0] + e[5]*src[1] + e[ 9]*src[ 2] + e[13]*src[ 3];
		_11 = e[1]*src[4] + e[5]*src[5] + e[ 9]*src[ 6] + e[13]*src[ 7];
		_12 = e[1]*src[8] + e[5]*src[9] + e[ 9]*src[10] + e[13]*src[11];
		_13 = e[1]*src[12] + e[5]*src[13] + e[ 9]*src[14] + e[13]*src[15];
		_20 = e[2]*src[0] + e[6]*src[1] + e[10]*src[ 2] + e[14]*src[ 3];
		_21 = e[2]*src[4] + e[6]*src[5] + e[10]*src[ 6] + e[14]*src[ 7];
		_22 = e[2]*src[8] + e[6]*src[9] + e[10]*src[10] + e[14]*src[11];
		_23 = e[2]*src[12] + e[6]*src[13] + e[10]*src[14] + e[14]*src[15];
		_30 = e[3]*src[0] + e[7]*src[1] + e[11]*src[ 2] + e[15]*src[ 3];
		_31 = e[3]*src[4] + e[7]*src[5] + e[11]*src[ 6] + e[15]*src[ 7];
		_32 = e[3]*src[8] + e[7]*src[9] + e[11]*src[10] + e[15]*src[11];
		_33 = e[3]*src[12] + e[7]*src[13] + e[11]*src[14] + e[15]*src[15];
		dst[0] = _00; dst[4] = _01; dst[ 8] = _02; dst[12] = _03;
		dst[1] = _10; dst[5] = _11; dst[ 9] = _12; dst[13] = _13;
		dst[2] = _20; dst[6] = _21; dst[10] = _22; dst[14] = _23;
		dst[3] = _30; dst[7] = _31; dst[11] = _32; dst[15] = _33;
		return _dst;
	}
	
	public final Matrix mult34(final Matrix _src) {
		return mult34(_src, this);
	}
	
	/**
	 * Treats both matrices as affine: row 3 of either is never read and dst's row 3 is never
	 * written, so it keeps whatever dst held.
	 */
	public final Matrix mult34(final Matrix _src, final Matrix _dst) {
		final float[] src = _src.e;
		final float[] dst = _dst.e;
		final float _00, _01, _02, _03;
		final float _10, _11, _12, _13;
		final float _20, _21, _22, _23;
		_00 = e[0]*src[0] + e[4]*src[1] + e[ 8]*src[ 2];
		_01 = e[0]*src[4] + e[4]*src[5] + e[ 8]*src[ 6];
		_02 = e[0]*src[8] + e[4]*src[9] + e[ 8]*src[10];
		// Adds this matrix's own translation once, the term an implicit 1 in src[15] gives; e.g.
		// unrotated this translating by (5, 0, 0) times src translating by (1, 0, 0) gives 6.
		_03 = e[0]*src[12] + e[4]*src[13] + e[ 8]*src[14] + e[12];
		_10 = e[1]*src[0] + e[5]*src[1] + e[ 9]*src[ 2];
		_11 = e[1]*src[4] + e[5]*src[5] + e[ 9]*src[ 6];
		_12 = e[1]*src[8] + e[5]*src[9] + e[ 9]*src[10];
		_13 = e[1]*src[12] + e[5]*src[13] + e[ 9]*src[14] + e[13];
		_20 = e[2]*src[0] + e[6]*src[1] + e[10]*src[ 2];
		_21 = e[2]*src[4] + e[6]*src[5] + e[10]*src[ 6];
		_22 = e[2]*src[8] + e[6]*src[9] + e[10]*src[10];
		_23 = e[2]*src[12] + e[6]*src[13] + e[10]*src[14] + e[14];
		dst[0] = _00; dst[4] = _01; dst[ 8] = _02; dst[12] = _03;
		dst[1] = _10; dst[5] = _11; dst[ 9] = _12; dst[13] = _13;
		dst[2] = _20; dst[6] = _21; dst[10] = _22; dst[14] = _23;
		return _dst;
	}
	
	public final Matrix mult33(final Matrix _src) {
		return mult33(_src, this);
	}
	
	/**
	 * Multiplies only the upper-left 3x3 blocks; dst's translation and bottom row are left as they
	 * were.
	 */
	public final Matrix mult33(final Matrix _src, final Matrix _dst) {
		final float[] src = _src.e;
		final float[] dst = _dst.e;
		final float _00, _01, _02;
		final float _10, _11, _12;
		final float _20, _21, _22;
		_00 = e[0]*src[0] + e[4]*src[1] + e[ 8]*src[ 2];
		_01 = e[0]*src[4] + e[4]*src[5] + e[ 8]*src[ 6];
		_02 = e[0]*src[8] + e[4]*src[9] + e[ 8]*src[10];
		_10 = e[1]*src[0] + e[5]*src[1] + e[ 9]*src[ 2];
		_11 = e[1]*src[4] + e[5]*src[5] + e[ 9]*src[ 6];
		_12 = e[1]*src[8] + e[5]*src[9] + e[ 9]*src[10];
		_20 = e[2]*src[0] + e[6]*src[1] + e[10]*src[ 2];
		_21 = e[2]*src[4] + e[6]*src[5] + e[10]*src[ 6];
		_22 = e[2]*src[8] + e[6]*src[9] + e[10]*src[10];
		dst[0] = _00; dst[4] = _01; dst[ 8] = _02;
		dst[1] = _10; dst[5] = _11; dst[ 9] = _12;
		dst[2] = _20; dst[6] = _21; dst[10] = _22;
		return _dst;
	}
	
	public final Matrix mult(
		final float _00, final float _01, final float _02,
		final float _10, final float _11, final float _12,
		final float _20, final float _21, final float _22, final Matrix _dst) {
		// The nine arguments form a 3x3 matrix M whose column i is (_i0, _i1, _i2); dst gets this
		// 3x3 times M, plus this matrix's translation, and dst's bottom row is not written.
		final float[] dst = _dst.e;
		final float dst_00, dst_01, dst_02;
		final float dst_10, dst_11, dst_12;
		final float dst_20, dst_21, dst_22;
		dst_00 = e[0]*_00 + e[4]*_01 + e[ 8]*_02;
		dst_10 = e[1]*_00 + e[5]*_01 + e[ 9]*_02;
		dst_20 = e[2]*_00 + e[6]*_01 + e[10]*_02;
		dst_01 = e[0]*_10 + e[4]*_11 + e[ 8]*_12;
		dst_11 = e[1]*_10 + e[5]*_11 + e[ 9]*_12;
		dst_21 = e[2]*_10 + e[6]*_11 + e[10]*_12;
		dst_02 = e[0]*_20 + e[4]*_21 + e[ 8]*_22;
		dst_12 = e[1]*_20 + e[5]*_21 + e[ 9]*_22;
		dst_22 = e[2]*_20 + e[6]*_21 + e[10]*_22;
		dst[0] = dst_00; dst[4] = dst_01; dst[ 8] = dst_02;
		dst[1] = dst_10; dst[5] = dst_11; dst[ 9] = dst_12;
		dst[2] = dst_20; dst[6] = dst_21; dst[10] = dst_22;
		dst[12] = e[12];
		dst[13] = e[13];
		dst[14] = e[14];
		return _dst;
	}
	
	public final Matrix lmult(
		final float _00, final float _01, final float _02,
		final float _10, final float _11, final float _12,
		final float _20, final float _21, final float _22, final Matrix _dst) {
		// Same argument layout as mult, but computes M times this 3x3, so M acts after this
		// transform; dst's translation is not written, unlike in mult.
		final float[] dst = _dst.e;
		final float dst_00, dst_01, dst_02;
		final float dst_10, dst_11, dst_12;
		final float dst_20, dst_21, dst_22;
		dst_00 = _00*e[0] + _10*e[1] + _20*e[2];
		dst_10 = _01*e[0] + _11*e[1] + _21*e[2];
		dst_20 = _02*e[0] + _12*e[1] + _22*e[2];
		dst_01 = _00*e[4] + _10*e[5] + _20*e[6];
		dst_11 = _01*e[4] + _11*e[5] + _21*e[6];
		dst_21 = _02*e[4] + _12*e[5] + _22*e[6];
		dst_02 = _00*e[8] + _10*e[9] + _20*e[10];
		dst_12 = _01*e[8] + _11*e[9] + _21*e[10];
		dst_22 = _02*e[8] + _12*e[9] + _22*e[10];
		dst[0] = dst_00; dst[4] = dst_01; dst[ 8] = dst_02;
		dst[1] = dst_10; dst[5] = dst_11; dst[ 9] = dst_12;
		dst[2] = dst_20; dst[6] = dst_21; dst[10] = dst_22;
		return _dst;
	}
	
	public final Matrix translate(final Vector3D v) { 
		return translate(v.x, v.y, v.z); 
	}
	
	public final Matrix translate(float x, float y, float z) {
		// The offset is first mapped through the current 3x3, so it moves along the local axes;
		// e.g. after scale(2), translate(1, 0, 0) adds 2 to e[12].
		e[12] += e[0]*x + e[4]*y + e[8]*z; 
		e[13] += e[1]*x + e[5]*y + e[9]*z;
		e[14] += e[2]*x + e[6]*y + e[10]*z;
		return this;
	}
	
	public final Matrix scale(final Vector3D v) {
		return scale(v.x, v.y, v.z); 
	}
	
	public final Matrix scale(final float x, final float y, final float z) {
		// Scales the axis columns, so the scale is applied in local space; translation is
		// unchanged.
		e[0] *= x; e[1] *= x; e[2] *= x; 
		e[4] *= y; e[5] *= y; e[6] *= y;
		e[8] *= z; e[9] *= z; e[10] *= z;
		return this;
	}
	
	public final Matrix scale(final float s) {
		e[0] *= s; e[1] *= s; e[2] *= s; 
		e[4] *= s; e[5] *= s; e[6] *= s;
		e[8] *= s; e[9] *= s; e[10] *= s;
		return this;
	}
	
	public final Matrix rotate(final Quaternion q) {
		// Delegates to Quaternion.rotate with this matrix as both input and output.
		return q.rotate(this, this);
	}
	
	public final Matrix rotate(float angle, final Vector3D v) {
		return rotate(angle, v.x, v.y, v.z);
	}
	
	public final Matrix rotate(float angle, float x, float y, float z) {
		// The new Matrix keeps an identity bottom row, since rotateMatrix writes only the 3x3 and
		// translation, which mult34 needs; the result is this times the rotation.
		return mult34(rotateMatrix(angle, x, y, z, new Matrix()));
	}
	
	// angles in degrees
	public final Matrix hpb(float h, float p, float b) {
		// 0.017453292 is π/180, converting each angle to the radians passed to
		// Quaternion.getHPBQuaternion.
		return rotate(Quaternion.getHPBQuaternion(
			h*0.017453292f, p*0.017453292f, b*0.017453292f,
			new Quaternion()));
	}
	
	public final Matrix ltranslate(final Vector3D v) { 
		return ltranslate(v.x, v.y, v.z); 
	}
	
	public final Matrix ltranslate(float x, float y, float z) {
		// Adds the offset in parent space, scaled by e[15], which is 1 for an affine matrix; after
		// scale(2), ltranslate(1, 0, 0) adds just 1.
		e[12] += e[15]*x; 
		e[13] += e[15]*y;
		e[14] += e[15]*z;
		return this;
	}
	
	public final Matrix lscale(final Vector3D v) {
		return lscale(v.x, v.y, v.z); 
	}
	
	public final Matrix lscale(final float x, final float y, final float z) {
		// Scales rows, translation included, which equals multiplying by the scale matrix on the
		// left; e.g. translation (1, 1, 1) with lscale(2, 3, 4) becomes (2, 3, 4).
		e[0] *= x; e[4] *= x; e[ 8] *= x; e[12] *= x; 
		e[1] *= y; e[5] *= y; e[ 9] *= y; e[13] *= y;
		e[2] *= z; e[6] *= z; e[10] *= z; e[14] *= z;
		return this;
	}
	
	public final Matrix lrotate(float a, final Vector3D v) { 
		return lrotate(a, v.x, v.y, v.z);
	}
	
	public final Matrix lrotate(float a, float x, float y, float z) {
		// The fresh rotation is the receiver of mult34, so the product is rotation times this,
		// stored back into this.
		return rotateMatrix(a, x, y, z, new Matrix()).mult34(this, this);
	}
	
	public final Matrix lookAt(final Vector3D n, final Vector3D up) {
		final Vector3D crs = Vector3D.cross(n, up, new Vector3D());
		// Because column i of mult's argument is (_i0, _i1, _i2), the rows of the applied 3x3 are
		// crs, up and -n; it multiplies this on the right and the translation is kept.
		return mult(
			crs.x, up.x, -n.x, 
			crs.y, up.y, -n.y, 
			crs.z, up.z, -n.z, this);
	}
	
	public final Matrix aimTo(
		final float nx, final float ny, final float nz,
		final float ux, final float uy, final float uz) {
		// r is u cross n, in that order.
		float rx = uy*nz - uz*ny;
		float ry = uz*nx - ux*nz;
		float rz = ux*ny - uy*nx;
		// Writes r, u and n as rows of the 3x3, not columns, leaving translation and bottom row;
		// it is orthonormal only if u and n are perpendicular unit vectors.
		e[0] = rx; e[4] = ry; e[ 8] = rz;
		e[1] = ux; e[5] = uy; e[ 9] = uz;
		e[2] = nx; e[6] = ny; e[10] = nz;
		return this;
	}
	
	// determinant of the 3x3 rotation part
	public final float abs() {
		// Zero for a flattened basis, negative for a mirrored one.
		return 
			e[0]*e[5]*e[10] +
			e[1]*e[6]*e[ 8] +
			e[2]*e[4]*e[ 9] -
			e[0]*e[9]*e[6] -
			e[1]*e[10]*e[4] -
			e[2]*e[8]*e[5];
	}
	
	public final Matrix invert() { return invert(this); }
	public final Matrix invert(final Matrix m) {
		// With a zero determinant w is infinite, so the entries come out infinite or NaN.
		float w = 1.0f / abs();
		float[] f = m.e;
		final float A1, A2, A3;
		final float B1, B2, B3;
		final float C1, C2, C3;
		final float D1, D2, D3;
		// A1 to C3 are cofactors times 1/det, the inverse 3x3; this matrix's bottom row is never
		// read, so it is taken as (0, 0, 0, 1).
		A1 =  (e[5]*e[10] - e[9]*e[6])*w;
		A2 = -(e[4]*e[10] - e[8]*e[6])*w;
		A3 =  (e[4]*e[9] - e[8]*e[5])*w;
		B1 = -(e[1]*e[10] - e[9]*e[2])*w;
		B2 =  (e[0]*e[10] - e[8]*e[2])*w;
		B3 = -(e[0]*e[9] - e[8]*e[1])*w;
		C1 =  (e[1]*e[6] - e[5]*e[2])*w;
		C2 = -(e[0]*e[6] - e[4]*e[2])*w;
		C3 =  (e[0]*e[5] - e[4]*e[1])*w;
		// New translation is minus the inverse 3x3 applied to the old translation, so a
		// transformed point is sent back to its start.
		D1 = -(A1*e[12] + A2*e[13] + A3*e[14]);
		D2 = -(B1*e[12] + B2*e[13] + B3*e[14]);
		D3 = -(C1*e[12] + C2*e[13] + C3*e[14]);
		// Every read of e finishes before these writes, so m may be this.
		f[0] = A1; f[4] = A2; f[ 8] = A3; f[12] = D1;
		f[1] = B1; f[5] = B2; f[ 9] = B3; f[13] = D2;
		f[2] = C1; f[6] = C2; f[10] = C3; f[14] = D3;
		f[3] = 0; f[7] = 0; f[11] = 0; f[15] = 1;
		return m;
	}
	
	public final Matrix invertUnit() { return invertUnit(this); }
	public final Matrix invertUnit(final Matrix m) {
		float[] f = m.e;
		final float A1, A2, A3;
		final float B1, B2, B3;
		final float C1, C2, C3;
		final float D1, D2, D3;
		// Uses the transposed 3x3 as its inverse, which holds only for a pure rotation with unit
		// axes.
		A1 = e[0]; A2 = e[1]; A3 = e[2];
		B1 = e[4]; B2 = e[5]; B3 = e[6];
		C1 = e[8]; C2 = e[9]; C3 = e[10];
		// E.g. no rotation and translation (1, 2, 3) gives translation (-1, -2, -3).
		D1 = -(A1*e[12] + A2*e[13] + A3*e[14]);
		D2 = -(B1*e[12] + B2*e[13] + B3*e[14]);
		D3 = -(C1*e[12] + C2*e[13] + C3*e[14]);
		f[0] = A1; f[4] = A2; f[ 8] = A3; f[12] = D1;
		f[1] = B1; f[5] = B2; f[ 9] = B3; f[13] = D2;
		f[2] = C1; f[6] = C2; f[10] = C3; f[14] = D3;
		f[3] = 0; f[7] = 0; f[11] = 0; f[15] = 1;
		return m;
	}
	
	public final Matrix normalize() {
		// A negative determinant (a mirrored basis) gives a negative factor that flips every axis.
		float w = 1.0f / (float)Math.cbrt(abs());
		// Scaling nine elements by w multiplies the determinant by w cubed, making it 1; e.g.
		// uniform scale 2 gives determinant 8 and w = 0.5. A zero determinant makes w infinite.
		e[0] *= w; e[1] *= w; e[2] *= w;
		e[4] *= w; e[5] *= w; e[6] *= w;
		e[8] *= w; e[9] *= w; e[10] *= w;
		return this;
	}
	
	public Matrix transpose() {
		float tmp;
		// Swaps only the 3x3 off-diagonal pairs; translation and bottom row stay, so for a pure
		// rotation the rotation is inverted but the translation is not.
		tmp = e[1]; e[1] = e[4]; e[4] = tmp; 
		tmp = e[2]; e[2] = e[8]; e[8] = tmp;
		tmp = e[6]; e[6] = e[9]; e[9] = tmp;
		return this;
	}
	
	public Matrix transpose(final Matrix m) {
		float tmp;
		// The diagonal is copied too, and tmp holds e[1], e[2] and e[6] before m's writes, so m
		// may be this; m's translation and bottom row are not written.
		m.e[0] = e[0]; m.e[ 5] = e[5]; m.e[10] = e[10]; 
		tmp = e[1]; m.e[1] = e[4]; m.e[4] = tmp; 
		tmp = e[2]; m.e[2] = e[8]; m.e[8] = tmp;
		tmp = e[6]; m.e[6] = e[9]; m.e[9] = tmp;
		return m;
	}
	
	public Matrix transposeAll() {
		float tmp;
		// Swaps all six off-diagonal pairs of the full 4x4, moving the translation into the bottom
		// row.
		tmp = e[1]; e[1] = e[4]; e[4] = tmp;
		tmp = e[2]; e[2] = e[8]; e[8] = tmp;
		tmp = e[3]; e[3] = e[12]; e[12] = tmp;
		
		tmp = e[6]; e[6] = e[9]; e[9] = tmp;
		tmp = e[7]; e[7] = e[13]; e[13] = tmp;
		
		tmp = e[11]; e[11] = e[14]; e[14] = tmp;
		return this;
	}
			
	public Vector3D getHPB(final Vector3D v) {
		// Reads the local z axis from column 2 and returns heading, pitch and bank in radians in
		// v.x, v.y and v.z.
		float zx = e[8];
		float zy = e[9];
		float zz = e[10];
		v.y = -(float)Math.asin(zy);
		float cosb = (float)Math.cos(v.y);
		// Near ±90 degrees of pitch, heading and bank turn about the same axis, so heading is
		// fixed at 0 and the whole turn goes to bank, read from column 0.
		if (Math.abs(cosb) <= 0.00001f) {
			v.x = 0;
			v.z = (float)Math.atan2(-e[2], e[0]);
		} else {
			v.x = -(float)Math.atan2(zx, zz);
			// The ratio goes through KMath.clamp with bounds -1 and 1, the domain of asin.
			v.z = (float)Math.asin(KMath.clamp(e[1] / cosb, -1, 1));
			// asin gives only -π/2 to π/2; a negative e[5] puts bank in the other half, so it
			// becomes π - z. E.g. asin -0.5 gives π + 0.5, which the next check wraps to about
			// -2.64.
			if (e[5] < 0) v.z = 3.1415927f - v.z;
			if (v.z > 3.1415927f) {
				v.z -= 6.2831855f;
			}
		}
		// Both are negated at the end, so v.y ends as asin of the z axis's y component.
		v.y = -v.y;
		v.z = -v.z;
		return v;
	}
	
	public float size() {
		float xs;
		// Returns the reciprocal of the x axis's length, not the length; e.g. axis (2, 0, 0) gives
		// 0.5, and a zero axis gives Infinity.
		xs = (float)(
			1 / 
				Math.sqrt(e[0]*e[0] + e[1]*e[1] + e[ 2]*e[ 2])
		);
		return xs;
	}
	
	public Matrix unit() {
		float xs, ys, zs;
		// Divides each axis column by its own length, keeping translation; a zero-length axis
		// turns its column into NaN.
		xs = (float)(
			1 / 
				Math.sqrt(e[0]*e[0] + e[1]*e[1] + e[ 2]*e[ 2])
		);
		ys = (float)(
			1 / 
				Math.sqrt(e[4]*e[4] + e[5]*e[5] + e[ 6]*e[ 6])
		);
		zs = (float)(
			1 / 
				Math.sqrt(e[8]*e[8] + e[9]*e[9] + e[10]*e[10])
		);
		e[0] *= xs; e[4] *= ys; e[ 8] *= zs; 
		e[1] *= xs; e[5] *= ys; e[ 9] *= zs;
		e[2] *= xs; e[6] *= ys; e[10] *= zs;
		return this;
	}
	
	public static final Matrix rotateMatrix(final Vector3D v, final float angle, final Matrix m) {
		return rotateMatrix(angle, v.x, v.y, v.z, m);
	}
	
	public static final Matrix rotateMatrix(
		float angle,
		float x, float y, float z,
		Matrix m) {
		// The angle is in radians; the formula gives a pure rotation only for a unit-length axis.
		// E.g. π/2 about (0, 0, 1) gives e[1] = 1 and e[4] = -1, turning x into y.
		final float c = (float)Math.cos(angle);
		final float s = (float)Math.sin(angle);
		final float l_c = 1 - c;
		final float[] e = m.e;
		e[0] = (x*x)*l_c + c;
		e[4] = (x*y)*l_c - z*s;
		e[8] = (x*z)*l_c + y*s;
		
		e[1] = (y*x)*l_c + z*s;
		e[5] = (y*y)*l_c + c;
		e[9] = (y*z)*l_c - x*s;
		
		e[2] = (z*x)*l_c - y*s;
		e[6] = (y*z)*l_c + x*s;
		e[10] = (z*z)*l_c + c;
		
		// Translation is zeroed but m's bottom row is never written, so callers pass a matrix
		// whose row 3 is already (0, 0, 0, 1).
		e[14] = 0;
		e[13] = 0;
		e[12] = 0;
		return m;
	}
	
	public static final Matrix ortho(double left, double right, double bottom, double top, double znear, double zfar, Matrix m) {
		// init supplies the bottom row and zero off-diagonals. The box maps to -1..1, with z
		// negated so -znear goes to -1; e.g. left 0 and right 800 give e[0] = 0.0025 and e[12] =
		// -1.
		m.init();
		m.e[0] = (float)(2 / (right - left));
		m.e[5] = (float)(2 / (top - bottom));
		m.e[10] = (float)(-2 / (zfar - znear));
		m.e[12] = (float)(-(right + left) / (right - left));
		m.e[13] = (float)(-(top + bottom) / (top - bottom));
		m.e[14] = (float)(-(zfar + znear) / (zfar - znear));
		return m;
	}
	
	public static final Matrix perspective(float fovy, float a, float zn, float zf, Matrix m) {
		// fovy is the full vertical angle in degrees and f is the cotangent of half of it, so fovy
		// 90 gives f = 1; a divides f for the x scale.
		float f = (float) (1.0 / Math.tan(fovy*0.5 / 180.0 * Math.PI));
		m.init();
		// e[11] = -1 with e[15] = 0 makes the output w equal -z for the projective divide, which
		// maps depth -zn to -1 and -zf to +1.
		m.e[0] = f/a; m.e[5] = f; m.e[10] = (zf + zn) / (zn - zf); m.e[11] = -1; 
		m.e[14] = 2 * zf * zn / (zn - zf);
		m.e[15] = 0;
		return m;
	}

	public static final Matrix interpolate34(final Matrix a, final Matrix b, final float t, final Matrix dst) {
		// Blends the 3x3 and translation element by element, with t = 0 giving a and t = 1 giving
		// b; dst's bottom row is not written, and the blended axes are generally neither unit
		// length nor perpendicular.
		float it = 1 - t;
		dst.e[ 0] = a.e[ 0]*it + b.e[ 0]*t;
		dst.e[ 1] = a.e[ 1]*it + b.e[ 1]*t;
		dst.e[ 2] = a.e[ 2]*it + b.e[ 2]*t;
		dst.e[ 4] = a.e[ 4]*it + b.e[ 4]*t;
		dst.e[ 5] = a.e[ 5]*it + b.e[ 5]*t;
		dst.e[ 6] = a.e[ 6]*it + b.e[ 6]*t;
		dst.e[ 8] = a.e[ 8]*it + b.e[ 8]*t;
		dst.e[ 9] = a.e[ 9]*it + b.e[ 9]*t;
		dst.e[10] = a.e[10]*it + b.e[10]*t;
		dst.e[12] = a.e[12]*it + b.e[12]*t;
		dst.e[13] = a.e[13]*it + b.e[13]*t;
		dst.e[14] = a.e[14]*it + b.e[14]*t;
		return dst;
	}
	
	public static final Matrix interpolate(final Matrix a, final Matrix b, final float t, final Matrix dst) {
		float it = 1 - t;
		float xx, xy, xz, sx;
		float yx, yy, yz, sy;
		float zx, zy, zz, sz;
		float aa, ba, s;
		// aa and ba are the x-axis lengths of a and b, since size returns a reciprocal; every axis
		// of dst is rescaled to their blend s, so lengths 1 and 3 at t = 0.5 give s = 2.
		aa = 1 / a.size();
		ba = 1 / b.size();
		s = aa*it + ba*t;
		dst.e[12] = a.e[12]*it + b.e[12]*t;
		dst.e[13] = a.e[13]*it + b.e[13]*t;
		dst.e[14] = a.e[14]*it + b.e[14]*t;
		xx = a.e[0]*it + b.e[0]*t;
		xy = a.e[1]*it + b.e[1]*t;
		xz = a.e[2]*it + b.e[2]*t;
		sx = (float)Math.sqrt(xx*xx + xy*xy + xz*xz);
		yx = a.e[4]*it + b.e[4]*t;
		yy = a.e[5]*it + b.e[5]*t;
		yz = a.e[6]*it + b.e[6]*t;
		sy = (float)Math.sqrt(yx*yx + yy*yy + yz*yz);
		zx = a.e[8]*it + b.e[8]*t;
		zy = a.e[9]*it + b.e[9]*t;
		zz = a.e[10]*it + b.e[10]*t;
		sz = (float)Math.sqrt(zx*zx + zy*zy + zz*zz);
		// Each blended axis is divided by its own length; opposite axes at t = 0.5 cancel to zero
		// and give NaN. The axes are not made perpendicular again, and dst's bottom row is not
		// written.
		xx = xx / sx*s; xy = xy / sx*s; xz = xz / sx*s;
		yx = yx / sy*s; yy = yy / sy*s; yz = yz / sy*s;
		zx = zx / sz*s; zy = zy / sz*s; zz = zz / sz*s;
		dst.e[ 0] = xx;
		dst.e[ 1] = xy;
		dst.e[ 2] = xz;
		dst.e[ 4] = yx;
		dst.e[ 5] = yy;
		dst.e[ 6] = yz;
		dst.e[ 8] = zx;
		dst.e[ 9] = zy;
		dst.e[10] = zz;
		return dst;
	}
	
	@Override
	public final String toString() {
		String s = "";
		// Prints one matrix row per line, so the translation is the last value of the first three
		// lines.
		s = e[ 0] + " " + e[ 4] + " " + e[ 8] + " " + e[12] + "\n";
		s += e[ 1] + " " + e[ 5] + " " + e[ 9] + " " + e[13] + "\n";
		s += e[ 2] + " " + e[ 6] + " " + e[10] + " " + e[14] + "\n";
		s += e[ 3] + " " + e[ 7] + " " + e[11] + " " + e[15] + "\n";
		return s;
	}

	// writes a bitmask of the elements differing from identity, then only those elements
	public void writeExternal(ObjectOutput out) throws IOException {
		// Bit l is set when element l differs from the identity; a pure translation sets bits 12
		// to 14, mask 0x7000, then writes three floats. -0.0f equals 0 here, so it is skipped and
		// reads back as 0.
		int mask = 0;
		for (int l = 0; l < 16; l++) {
			if (e[l] != _gete(l)) mask |= (1 << l);
		}
		out.writeShort(mask);
		for (int l = 0; l < 16; l++) {
			if ((mask & (1 << l)) != 0) {
				out.writeFloat(e[l]);
			}
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Resets first so every element the mask skips takes its identity value.
		init();
		// readShort sign-extends when bit 15 is set; & 0xFFFF keeps only the 16 mask bits.
		int mask = in.readShort()&0xFFFF;
		for (int l = 0; l < 16; l++) {
			if ((mask & (1 << l)) != 0) {
				e[l] = in.readFloat();
			}
		}
	}
	
	// identity matrix element at index i
	private static float _gete(int i) {
		switch (i) {
		case 0:
		case 5:
		case 10:
		case 15:
			return 1.0f;
		}
		return 0f;
	}
	
	/**
	 * Element-wise ==, so 0.0f matches -0.0f, and a matrix holding NaN is unequal to its copy. Any
	 * argument that is not a Matrix goes to Object.equals, which is false because o is not this.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof Matrix) {
			Matrix m = (Matrix)o;
			for (int l = 0; l < 16; l++) {
				if (e[l] != m.e[l]) return false;
			}
			return true;
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		// Mixes elements with factor 31 in the style of Arrays.hashCode, so matrices equal under
		// equals hash alike.
		int h = 1;
		for (int l = 0; l < 16; l++) {
			// 0.0f and -0.0f compare equal in equals, so both hash as 0
			h = 31 * h + (e[l] == 0 ? 0 : Float.floatToIntBits(e[l]));
		}
		return h;
	}
	
	/**
	 * An overload chosen at compile time when the argument's static type is Matrix; collections
	 * call equals(Object) instead. It has no identity shortcut, and a null m throws
	 * NullPointerException.
	 */
	public boolean equals(Matrix m) {
		for (int l = 0; l < 16; l++) {
			if (e[l] != m.e[l]) return false;
		}
		return true;
	}
}
