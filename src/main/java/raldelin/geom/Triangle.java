/*
 * Stores a triangle as nine vertex coordinates and derives from them, in prepare, a unit normal
 * (vx, vy, vz) with plane offset d, three edge vectors and three side planes that point toward the
 * inside of the triangle. Every constructor taking points, both set methods, transform on its
 * destination and readExternal end by calling prepare, so the derived fields must be rebuilt after
 * any direct write to p1x..p3z. The check overloads test a moving segment, a radius volume or a
 * two-disc volume against the triangle. Each returns -1 when there is no contact, otherwise a
 * distance or time ratio, and may write a push vector into result. Only the vertices are
 * serialized.
 */
package raldelin.geom;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A triangle with 3 points and their specific planes.
 */

public class Triangle extends Polygon implements Externalizable {

	static public final long serialVersionUID = 1L;

	/**
	 * Passes each printed coordinate through KMath.quantize with a factor of 100; it is private
	 * and used only by toString.
	 */
	static private float qq(float f) { return KMath.quantize(f, 100); }

	public String toString() {
		return new StringBuilder()
		.append("[" + qq(p1x) + "," + qq(p1y) + "," + qq(p1z) + "]").append("[" + qq(p2x) + "," + qq(p2y) + "," + qq(p2z) + "]")
		.append("[" + qq(p3x) + "," + qq(p3y) + "," + qq(p3z) + "]").append(" v[" + qq(vx) + "," + qq(vy) + "," + qq(vz) + "]")
		.toString();
	}

	/** The 3 points of a triangle. */
	public float
	p1x,
	p1y,
	p1z,
	p2x,
	p2y,
	p2z,
	p3x,
	p3y,
	p3z;

	/**
	 * The proper planar configuration of each side of a triangle.
	 */
	transient float
	p12a, p12b, p12c, p12d,
	p23a, p23b, p23c, p23d,
	p31a, p31b, p31c, p31d;

	// edge vectors (p2 - p1) (p3 - p2) (p1 - p3)

	private transient float
	p12x, p12y, p12z, p23x, p23y, p23z, p31x, p31y, p31z,
	xzlen;

	/** Default constructor. */
	public Triangle() { }

	/** Copies the points of another triangle. */
	public Triangle(Triangle q) {
		set(q.p1x, q.p1y, q.p1z, q.p2x, q.p2y, q.p2z, q.p3x, q.p3y, q.p3z);
	}

	public Triangle(Vector3D newp1, Vector3D newp2, Vector3D newp3) {
		p1x = newp1.x;
		p1y = newp1.y;
		p1z = newp1.z;
		p2x = newp2.x;
		p2y = newp2.y;
		p2z = newp2.z;
		p3x = newp3.x;
		p3y = newp3.y;
		p3z = newp3.z;
		prepare();
	}

	public Triangle(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
		p1x = x1;
		p1y = y1;
		p1z = z1;
		p2x = x2;
		p2y = y2;
		p2z = z2;
		p3x = x3;
		p3y = y3;
		p3z = z3;
		prepare();
	}

	/**
	 * Returns this so calls can chain; prepare runs on every call, so the planes always match the
	 * new points.
	 */
	public Triangle set(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
		p1x = x1;
		p1y = y1;
		p1z = z1;
		p2x = x2;
		p2y = y2;
		p2z = z2;
		p3x = x3;
		p3y = y3;
		p3z = z3;
		prepare();
		return this;
	}

	/** Note: Not cloning. */
	public Triangle set(Triangle t) {
		// Copies only the nine coordinates from t and recomputes the derived fields rather than
		// copying them.
		p1x = t.p1x;
		p1y = t.p1y;
		p1z = t.p1z;
		p2x = t.p2x;
		p2y = t.p2y;
		p2z = t.p2z;
		p3x = t.p3x;
		p3y = t.p3y;
		p3z = t.p3z;
		prepare();
		return this;
	}

	/**
	 * Computes the edge vectors, the unit normal with its plane offset
	 * and the three side planes of the triangle.
	 */
	public final void prepare() {
		// The edge vectors run p1 to p2, p2 to p3 and p3 to p1; the side planes and the edge
		// helpers in the check methods use them.
		p12x = p2x - p1x;
		p12y = p2y - p1y;
		p12z = p2z - p1z;
		p23x = p3x - p2x;
		p23y = p3y - p2y;
		p23z = p3z - p2z;
		p31x = p1x - p3x;
		p31y = p1y - p3y;
		p31z = p1z - p3z;

		// The normal is the cross product p23 × p12, the negation of p12 × p23, and is not yet
		// normalized; for p1=(0,0,0), p2=(1,0,0), p3=(0,0,1) it gives (0,1,0).
		vx = p12z * p23y - p12y * p23z;
		vy = p12x * p23z - p12z * p23x;
		vz = p12y * p23x - p12x * p23y;

		// The reciprocal length is applied only after the side planes, which need only directions;
		// collinear or coincident points give zero length, so this is infinite and the normal
		// becomes NaN.
		double v = 1/Math.sqrt(vx*vx + vy*vy + vz*vz);

		// Each edge crossed with the normal lies in the triangle's plane, at right angles to that
		// edge and pointing toward the opposite vertex. In the example above, p12 gives (0,0,1),
		// toward p3.
		float // cross p1 to p2
		t1x = p12y * vz - p12z * vy,
		t1y = p12z * vx - p12x * vz,
		t1z = p12x * vy - p12y * vx,
		// cross p2 to p3
		t2x = p23y * vz - p23z * vy,
		t2y = p23z * vx - p23x * vz,
		t2z = p23x * vy - p23y * vx,
		// cross p3 to p1
		t3x = p31y * vz - p31z * vy,
		t3y = p31z * vx - p31x * vz,
		t3z = p31x * vy - p31y * vx;

		// Each side plane is normalized so that its value at a point is a signed distance,
		// positive inside. Its offset puts the plane through the edge's start vertex.
		double n = 1/Math.sqrt(t1x*t1x + t1y*t1y + t1z*t1z);
		p12a = (float)(t1x * n);
		p12b = (float)(t1y * n);
		p12c = (float)(t1z * n);
		p12d = -(p12a * p1x + p12b * p1y + p12c * p1z);
		n = 1/Math.sqrt(t2x*t2x + t2y*t2y + t2z*t2z);
		p23a = (float)(t2x * n);
		p23b = (float)(t2y * n);
		p23c = (float)(t2z * n);
		p23d = -(p23a * p2x + p23b * p2y + p23c * p2z);
		n = 1/Math.sqrt(t3x*t3x + t3y*t3y + t3z*t3z);
		p31a = (float)(t3x * n);
		p31b = (float)(t3y * n);
		p31c = (float)(t3z * n);
		p31d = -(p31a * p3x + p31b * p3y + p31c * p3z);

		// With d, vx*x+vy*y+vz*z+d is the signed distance to the triangle's plane: zero at p1 and
		// positive on the side the normal points to.
		vx *= v;
		vy *= v;
		vz *= v;
		d = -(vx * p1x + vy * p1y + vz * p1z);

		// used for cosine projection
		xzlen = (float)Math.sqrt(vx*vx + vz*vz);
	}

	/**
	 * Solves n·(q + t·w) + d = 0 for t with no side, range or containment test; a w parallel to
	 * the plane divides by zero.
	 */
	public float getIntersectTime(Vector3D q, Vector3D w) {
		return -(vx*q.x + vy*q.y + vz*q.z + d)
				/ (vx * w.x + vy * w.y + vz * w.z);
	}

	/** Testing intersection with this geometry and returns resistance time. **/
	public final float check(Vector3D q, Vector3D w) {
		// r is the normal component of the motion; zero or positive means moving along the plane
		// or away from its front, so only approaches from the side the normal faces can hit.
		float r = w.x * vx + w.y * vy + w.z * vz;

		if (r >= 0) return -1;
		float t = -(vx * q.x + vy * q.y + vz * q.z + d) / r;

		// t is the fraction of w travelled before reaching the plane; a start on the plane or a
		// hit at or past the end of w is rejected.
		if (t >= 1 || t <= 0) return -1;

		float Ix = w.x*t + q.x,
		Iy = w.y*t + q.y,
		Iz = w.z*t + q.z;

		// The crossing point must be on the inner side of all three side planes, which means
		// within the triangle.
		if (p12a*Ix + p12b*Iy + p12c*Iz + p12d < 0) return -1;
		if (p23a*Ix + p23b*Iy + p23c*Iz + p23d < 0) return -1;
		if (p31a*Ix + p31b*Iy + p31c*Iz + p31d < 0) return -1;

		return t;
	}

	/** Testing intersection with this geometry and returns resistance time and sets result to residual momentum. **/
	public final float check(Vector3D q, Vector3D w, Vector3D result) {
		float r = w.x * vx + w.y * vy + w.z * vz;
		if (r >= 0) return -1;
		float t = -(vx * q.x + vy * q.y + vz * q.z + d) / r;
		if (t >= 1 || t <= 0) return -1;

		float Ix = w.x * t + q.x,
		Iy = w.y * t + q.y,
		Iz = w.z * t + q.z;

		if (p12a * Ix + p12b * Iy + p12c * Iz + p12d < 0) return -1;
		if (p23a * Ix + p23b * Iy + p23c * Iz + p23d < 0) return -1;
		if (p31a * Ix + p31b * Iy + p31c * Iz + p31d < 0) return -1;

		// The push is the normal scaled by the normal speed times the unused fraction; with
		// n=(0,1,0), w=(0,-2,0) and t=0.25 the result is (0,1.5,0).
		result.set(vx, vy, vz).scale(-(vx * w.x + vy * w.y + vz * w.z) * (1 - t));
		return t;
	}

	/**
	 * Checks a cylinder-like volume of radius r against this triangle.
	 * Note: Behaves a little differently aheadOnly.
	 */
	public float check(Vector3D q, float r, boolean aheadOnly, Vector3D result) {
		// The horizontal path runs only when aheadOnly is set and the normal does not point
		// downward; surfaces with vy above 0.999 are almost level and are rejected.
		if (aheadOnly && vy >= 0) {
			if (vy > 0.999f) return -1;

			// vvx, vvz is the normal's horizontal direction at unit length. Because vvx*vx+vvz*vz
			// equals xzlen, t below is the horizontal distance from q to the plane, and stepping q
			// back by t lands on the plane at q's height.
			float vvx = vx / xzlen;
			float vvz = vz / xzlen;

			float t = (q.x * vx + q.y * vy + q.z * vz + d) / (vvx*vx + vvz*vz);

			if (t <= 0 || t >= r) return -1;    // doesn't intersect the sphere in motion path

			float   Ix = q.x - vvx*t,
			Iz = q.z - vvz*t;
			// On a hit inside the triangle, the push runs horizontally along the normal by the
			// overlap r - t.
			if (contains(Ix, q.y, Iz)) {
				result.set(vvx, 0, vvz).scale(r - t);
				return t/r;
			}

			// Check edges -- sides of cylinder
			float rr = r*r;
			// 1e6f marks that no candidate has been accepted; each edge keeps the smallest
			// positive squared value no greater than r² that lineXZHeightSq returns, with the x
			// and z it left in result.
			float rmin = 1e6f;

			float _r = lineXZHeightSq(p1x, p1y, p1z, p12x, p12y, p12z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
			_r = lineXZHeightSq(p2x, p2y, p2z, p23x, p23y, p23z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
			_r = lineXZHeightSq(p3x, p3y, p3z, p31x, p31y, p31z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }

			// The nearest edge sets the return value to its distance over r and the push to the
			// saved x, z scaled by the overlap, with no vertical part.
			if (rmin != 1e6f) {
				t = (float)Math.sqrt(rmin);
				result.set(Ix, 0, Iz).scale(r - t);
				return t/r;
			}

			// Check vertices
			rmin = 1e6f;
			// Only vertices higher than q are measured; the others get -1 and fail the positive
			// check.
			_r = p1y > q.y ? hypotSq(p1x, p1y, p1z, q, result) : -1;
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
			_r = p2y > q.y ? hypotSq(p2x, p2y, p2z, q, result) : -1;
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
			_r = p3y > q.y ? hypotSq(p3x, p3y, p3z, q, result) : -1;
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }

			// Unlike the edges, a vertex must be strictly nearer than r, and the push uses the
			// plane's horizontal direction.
			if (rmin != 1e6f && rmin < rr) {
				t = (float)Math.sqrt(rmin);
				result.set(vvx, 0, vvz).scale(r - t);
				return t/r;
			}
			return -1;
		} else {
			// The normal has unit length, so t is q's signed distance to the plane; q must lie in
			// front of the plane and nearer than r.
			float t = q.x * vx + q.y * vy + q.z * vz + d;

			if (t <= 0 || t >= r) return -1;    // does not intersect at all

			// contains uses only side planes whose normals are at right angles to the triangle's
			// normal, so every point on the normal line through q gives the same answer as q's
			// projection.
			float   Ix = q.x + vx*t,
			Iy = q.y + vy*t,
			Iz = q.z + vz*t;
			if (contains(Ix, Iy, Iz)) {
				result.set(vx, vy, vz).scale(r - t);
				return t/r;
			}

			// Check edges
			float rr = r*r;
			float rmin = 1e6f;

			// The same nearest-edge selection as above, but lineHeightSq and the saved point keep
			// all three components, so the push can have a vertical part.
			float _r = lineHeightSq(p1x, p1y, p1z, p12x, p12y, p12z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
			_r = lineHeightSq(p2x, p2y, p2z, p23x, p23y, p23z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
			_r = lineHeightSq(p3x, p3y, p3z, p31x, p31y, p31z, q, result);
			if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }

			if (rmin != 1e6f) {
				t = (float)Math.sqrt(rmin);

				result.set(Ix, Iy, Iz).scale(r - t);
				return t / r;
			}

			// check points
			rmin = 1e6f;
			// Every vertex is measured here, with no height condition.
			_r = hypotSq(p1x, p1y, p1z, q, result);
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
			_r = hypotSq(p2x, p2y, p2z, q, result);
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
			_r = hypotSq(p3x, p3y, p3z, q, result);
			if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }

			if (rmin != 1e6f && rmin < rr) {
				t = (float)Math.sqrt(rmin);

				result.set(Ix, Iy, Iz).scale(r - t);
				return t / r;
			}
			return -1;
		}
	}

	/** Used for checking diamond-like surfaces. **/
	public float check(Vector3D q, float r, float h, Vector3D result) {
		// Near-level triangles are skipped because xzlen, which divides below, would approach
		// zero.
		if (vy > 0.9999f || vy < -0.9999f)  return -1;						// doesn't intersect flat planes.

		float t = q.x * vx + q.y * vy + q.z * vz + d;

		// With r=3 and h=4, the plane must lie in front of q and within 5 of it.
		if (t <= 0 || t * t >= r * r + h * h) return -1; 					// doesn't intersect at all
		float vvx = vx / xzlen, vvz = vz / xzlen;

		// discs intersect? (two)
		t = (q.x * vx + (q.y - h) * vy + q.z * vz + d) / (vvx * vx + vvz * vz);
		// The t just above is the horizontal distance to the plane from the disc centre h below q;
		// that disc hits if t is below r and the projection falls inside the triangle.
		if (t < r && contains(q.x - vvx * t, q.y - h, q.z - vvz * t)) {
			result.set(vvx, 0, vvz).scale(r - t);
			return t / r;
		}
		// The same test for the disc centred h above q.
		t = (q.x * vx + (q.y + h) * vy + q.z * vz + d) / (vvx * vx + vvz * vz);
		if (t < r && contains(q.x - vvx * t, q.y + h, q.z - vvz * t)) {
			result.set(vvx, 0, vvz).scale(r - t);
			return t / r;
		}

		// edges intersect? (three)
		float Ix = 0, Iy = 0, Iz = 0;
		float rr = r * r;
		float rmin = 1e6f;

		// The nearest edge, measured by lineDiscXZHeightSq with h, gives a purely horizontal push
		// of r minus its distance.
		float _r = lineDiscXZHeightSq(p1x, p1y, p1z, p12x, p12y, p12z, q, h, result);
		if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
		_r = lineDiscXZHeightSq(p2x, p2y, p2z, p23x, p23y, p23z, q, h, result);
		if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }
		_r = lineDiscXZHeightSq(p3x, p3y, p3z, p31x, p31y, p31z, q, h, result);
		if (_r > 0 && _r <= rr && _r < rmin) { rmin = _r; Ix = result.x; Iz = result.z; }

		if (rmin != 1e6f) {
			t = (float)Math.sqrt(rmin);
			result.set(Ix, 0, Iz).scale(r - t);
			return t / r;
		}

		// discs of points intersect?  (three)
		rmin = 1e6f;
		// Vertices use hypotDiscSq, and unlike the edges the saved y is kept in the push.
		_r = hypotDiscSq(p1x, p1y, p1z, q, h, result);
		if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
		_r = hypotDiscSq(p2x, p2y, p2z, q, h, result);
		if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
		_r = hypotDiscSq(p3x, p3y, p3z, q, h, result);
		if (_r > 0 && _r < rmin) { rmin = _r; Ix = result.x; Iy = result.y; Iz = result.z; }
		if (rmin != 1e6f && rmin < rr) {
			t = (float)Math.sqrt(rmin);
			result.set(Ix, Iy, Iz).scale(r - t);
			return t / r;
		}
		return -1;
	}

	// checks if it is above all plane-sides
	public boolean contains(float x, float y, float z) {
		// The test is against the infinite prism through the triangle, so distance along the
		// normal is ignored; points on an edge line count as contained.
		if (p12a*x+p12b*y+p12c*z+p12d >= 0 &&
				p23a*x+p23b*y+p23c*z+p23d >= 0 &&
				p31a*x+p31b*y+p31c*z+p31d >= 0) return true;
		return false;
	}

	/**
	 * m is a margin in distance units: a positive m shrinks each side inward by m, and a negative
	 * m enlarges it.
	 */
	public boolean contains(float x, float y, float z, float m) {
		if (p12a*x+p12b*y+p12c*z+p12d >= m &&
				p23a*x+p23b*y+p23c*z+p23d >= m &&
				p31a*x+p31b*y+p31c*z+p31d >= m) return true;
		return false;
	}

	/**
	 * Height of the triangle's plane at (x, z).
	 * Returns -1e6f if not contained.
	 */
	public float getHeight(float x, float z) {
		// Solves the plane equation for y, which divides by vy; a point outside the prism returns
		// the -1e6f marker.
		float y = -(vx * x + vz * z + d) / vy;
		return contains(x, y, z) ? y : -1e6f;
	}

	/** @return 3 points. */
	public final int numPoints() { return 3; }

	/**
	 * Writes vertex i into v and returns v; an index outside 0 to 2 returns null and leaves v
	 * unchanged.
	 */
	public Vector3D getPoint(int i, Vector3D v) {
		switch(i) {
		case 0: return v.set(p1x, p1y, p1z);
		case 1: return v.set(p2x, p2y, p2z);
		case 2: return v.set(p3x, p3y, p3z);
		default: return null;
		}
	}

	/**
	 * Returns the first of p1, p2, p3 inside the cube of half-size w around (x, y, z). The bounds
	 * are inclusive, so with w=0.5 around the origin a vertex at (0.5, 0, -0.2) matches.
	 */
	public int hasPoint(float x, float y, float z, float w) {
		float wx = w + x, iwx = -w + x, wy = w + y, iwy = -w + y, wz = w + z, iwz = -w + z;
		if (p1x <= wx && p1x >= iwx && p1y <= wy && p1y >= iwy && p1z <= wz && p1z >= iwz) return 0;
		if (p2x <= wx && p2x >= iwx && p2y <= wy && p2y >= iwy && p2z <= wz && p2z >= iwz) return 1;
		if (p3x <= wx && p3x >= iwx && p3y <= wy && p3y >= iwy && p3z <= wz && p3z >= iwz) return 2;
		return -1;
	}

	/** Whether any point lies on the positive side of the plane. */
	public boolean inside(Plane p) {
		// The local d shadows the triangle's own plane offset.
		float
		a = p.a,
		b = p.b,
		c = p.c,
		d = p.d;
		if (a*p1x + b*p1y + c*p1z + d >= 0) return true;
		if (a*p2x + b*p2y + c*p2z + d >= 0) return true;
		if (a*p3x + b*p3y + c*p3z + d >= 0) return true;
		return false;
	}

	/**
	 * @return an AABB that encloses the triangle.
	 */
	public final Rect3D getRect() { return getRect(new Rect3D()); }

	@Override public final Rect3D getRect(Rect3D r) {
		// Fills r as a centre plus half-extents; for x values 1, 5 and 3, r.r is 2 and r.x ends at
		// 3.
		r.x = KMath.min(p1x, p2x, p3x);
		r.y = KMath.min(p1y, p2y, p3y);
		r.z = KMath.min(p1z, p2z, p3z);
		r.r = (KMath.max(p1x, p2x, p3x) - r.x) * 0.5f;
		r.s = (KMath.max(p1y, p2y, p3y) - r.y) * 0.5f;
		r.t = (KMath.max(p1z, p2z, p3z) - r.z) * 0.5f;
		r.x += r.r;
		r.y += r.s;
		r.z += r.t;
		return r;
	}

	/** @return props min or max with triangle point properties. */
	@Override public final Rect3D getMinMax(Rect3D r) {
		// Unlike getRect, r.x, r.y, r.z hold running minimums and r.r, r.s, r.t running maximums,
		// so repeated calls grow one box over many triangles.
		r.x = KMath.min(r.x, p1x, p2x, p3x);
		r.y = KMath.min(r.y, p1y, p2y, p3y);
		r.z = KMath.min(r.z, p1z, p2z, p3z);
		r.r = KMath.max(r.r, p1x, p2x, p3x);
		r.s = KMath.max(r.s, p1y, p2y, p3y);
		r.t = KMath.max(r.t, p1z, p2z, p3z);
		return r;
	}

	/** Transforms triangle into another triangle resource. */
	@Override public void transform(Matrix m, Polygon _dst) {
		Triangle dst = (Triangle)_dst;
		float[] f = m.e;
		// m.e is read with the translation at indices 12 to 14 and no perspective divide. All nine
		// results are computed before any write, so dst may be this triangle.
		float
		x1 = f[0]*p1x + f[4]*p1y + f[8]*p1z + f[12],
		y1 = f[1]*p1x + f[5]*p1y + f[9]*p1z + f[13],
		z1 = f[2]*p1x + f[6]*p1y + f[10]*p1z + f[14],
		x2 = f[0]*p2x + f[4]*p2y + f[8]*p2z + f[12],
		y2 = f[1]*p2x + f[5]*p2y + f[9]*p2z + f[13],
		z2 = f[2]*p2x + f[6]*p2y + f[10]*p2z + f[14],
		x3 = f[0]*p3x + f[4]*p3y + f[8]*p3z + f[12],
		y3 = f[1]*p3x + f[5]*p3y + f[9]*p3z + f[13],
		z3 = f[2]*p3x + f[6]*p3y + f[10]*p3z + f[14];
		dst.p1x = x1;
		dst.p1y = y1;
		dst.p1z = z1;
		dst.p2x = x2;
		dst.p2y = y2;
		dst.p2z = z2;
		dst.p3x = x3;
		dst.p3y = y3;
		dst.p3z = z3;
		dst.prepare();
	}

	/**
	 * Writes only the nine coordinates, in the same order that readExternal reads them back.
	 */
	@Override public void writeExternal(ObjectOutput out) throws IOException {
		out.writeFloat(p1x);
		out.writeFloat(p1y);
		out.writeFloat(p1z);
		out.writeFloat(p2x);
		out.writeFloat(p2y);
		out.writeFloat(p2z);
		out.writeFloat(p3x);
		out.writeFloat(p3y);
		out.writeFloat(p3z);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		p1x = in.readFloat();
		p1y = in.readFloat();
		p1z = in.readFloat();
		p2x = in.readFloat();
		p2y = in.readFloat();
		p2z = in.readFloat();
		p3x = in.readFloat();
		p3y = in.readFloat();
		p3z = in.readFloat();
		// The derived fields are transient and were not written, so they are recomputed here.
		prepare();
	}
}
