/*
 * Stores a flat four-cornered face in 3D and runs collision queries against it: a moving-point
 * segment test, a sphere test with an optional horizontal-only mode, and a test for a vertical
 * shape of radius r and half-height h. Every mutator except the no-arg constructor writes the
 * twelve corner coordinates and then calls prepare. prepare rebuilds the transient edge vectors,
 * the unit normal and offset in the inherited vx, vy, vz and d, and four edge planes. All queries
 * read that cached state, so corners written directly through the public fields need a prepare
 * call before any query.
 */
package raldelin.geom;

import static java.lang.Math.sqrt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Quadrangle extends Polygon implements Externalizable {
	public static final long serialVersionUID = 1L;

	public float p1x, p1y, p1z;
	public float p2x, p2y, p2z;
	public float p3x, p3y, p3z;
	public float p4x, p4y, p4z;
	
	/**
	 * Planes through each edge, whose normals are the edge vector crossed with the face normal;
	 * contains and the check methods test a point against all four.
	 */
	public final transient Plane p12 = new Plane();
	public final transient Plane p23 = new Plane();
	public final transient Plane p34 = new Plane();
	public final transient Plane p41 = new Plane();
	/**
	 * Edge vectors from each corner to the next, cached by prepare for the edge fallbacks in the
	 * sphere and disc checks.
	 */
	private transient float p12x, p12y, p12z;
	private transient float p23x, p23y, p23z;
	private transient float p34x, p34y, p34z;
	private transient float p41x, p41y, p41z;
	/**
	 * Length of the normal's x-z part, used to turn a signed plane distance into a horizontal
	 * distance; it stays zero until prepare runs.
	 */
	private transient float xzlen;
	
	/**
	 * Externalizable deserialization builds objects through this public no-arg constructor;
	 * corners and derived state stay zero until set or readExternal runs.
	 */
	public Quadrangle ( ) {}
	
	public Quadrangle ( Quadrangle q ) {
		set ( q.p1x, q.p1y, q.p1z,
			  q.p2x, q.p2y, q.p2z,
			  q.p3x, q.p3y, q.p3z,
			  q.p4x, q.p4y, q.p4z );
	}
	
	public Quadrangle ( Vector3D newp1, Vector3D newp2, Vector3D newp3, Vector3D newp4 ) {
		p1x = newp1.x; p1y = newp1.y; p1z = newp1.z;
		p2x = newp2.x; p2y = newp2.y; p2z = newp2.z;
		p3x = newp3.x; p3y = newp3.y; p3z = newp3.z;
		p4x = newp4.x; p4y = newp4.y; p4z = newp4.z;
		prepare ( );
	}
	
	public Quadrangle (
		float x1, float y1, float z1,
		float x2, float y2, float z2,
		float x3, float y3, float z3,
		float x4, float y4, float z4 ) {
		
		p1x = x1; p1y = y1; p1z = z1;
		p2x = x2; p2y = y2; p2z = z2;
		p3x = x3; p3y = y3; p3z = z3;
		p4x = x4; p4y = y4; p4z = z4;
		prepare ( );
	}
	
	public Quadrangle set (
		float x1, float y1, float z1,
		float x2, float y2, float z2,
		float x3, float y3, float z3,
		float x4, float y4, float z4 ) {
		
		p1x = x1; p1y = y1; p1z = z1;
		p2x = x2; p2y = y2; p2z = z2;
		p3x = x3; p3y = y3; p3z = z3;
		p4x = x4; p4y = y4; p4z = z4;
		prepare ( );
		return this;
	}
	
	public Quadrangle set ( Quadrangle t ) {
		p1x = t.p1x; p1y = t.p1y; p1z = t.p1z;
		p2x = t.p2x; p2y = t.p2y; p2z = t.p2z;
		p3x = t.p3x; p3y = t.p3y; p3z = t.p3z;
		p4x = t.p4x; p4y = t.p4y; p4z = t.p4z;
		prepare ( );
		return this;
	}
	
	/**
	 * Must run after any change to the corners. The normal comes from the first two edges, so p1,
	 * p2 and p3 must not be collinear: if they are, the cross product is zero, v is infinite and
	 * the normal becomes NaN.
	 */
	public final void prepare ( ) {
		p12x = p2x - p1x; p12y = p2y - p1y; p12z = p2z - p1z;
		p23x = p3x - p2x; p23y = p3y - p2y; p23z = p3z - p2z;
		p34x = p4x - p3x; p34y = p4y - p3y; p34z = p4z - p3z;
		p41x = p1x - p4x; p41y = p1y - p4y; p41z = p1z - p4z;
		// p23 crossed with p12, still unnormalized; the corner winding decides which side it
		// faces.
		vx = p12z * p23y - p12y * p23z;
		vy = p12x * p23z - p12z * p23x;
		vz = p12y * p23x - p12x * p23y;
		double v = 1 / sqrt ( vx * vx + vy * vy + vz * vz );
		// Each edge crossed with the normal gives an in-plane vector for that edge's plane;
		// callers compare only the sign of signedHeight.
		float t1x = p12y * vz - p12z * vy, t1y = p12z * vx - p12x * vz, t1z = p12x * vy - p12y * vx;
		float t2x = p23y * vz - p23z * vy, t2y = p23z * vx - p23x * vz, t2z = p23x * vy - p23y * vx;
		float t3x = p34y * vz - p34z * vy, t3y = p34z * vx - p34x * vz, t3z = p34x * vy - p34y * vx;
		float t4x = p41y * vz - p41z * vy, t4y = p41z * vx - p41x * vz, t4z = p41x * vy - p41y * vx;
		p12.setParam ( t1x, t1y, t1z, p1x, p1y, p1z );
		p23.setParam ( t2x, t2y, t2z, p2x, p2y, p2z );
		p34.setParam ( t3x, t3y, t3z, p3x, p3y, p3z );
		p41.setParam ( t4x, t4y, t4z, p4x, p4y, p4z );
		// Normalized only after the edge planes are built, so d and xzlen below use the unit
		// normal.
		vx *= v; vy *= v; vz *= v;
		// Chosen so p1 gives zero; vx*x + vy*y + vz*z + d is then the signed distance of any point
		// from the face.
		d = -( vx * p1x + vy * p1y + vz * p1z );
		xzlen = (float) sqrt ( vx * vx + vz * vz );
	}

	/**
	 * Returns the t at which q + t*w meets the plane, ignoring the edges; a w parallel to the
	 * plane divides by zero.
	 */
	public float getIntersectTime ( Vector3D q, Vector3D w ) {
		return -( vx * q.x + vy * q.y + vz * q.z + d ) / ( vx * w.x + vy * w.y + vz * w.z );
	}
	
	/**
	 * Tests the segment from q to q + w. Only motion against the normal counts (r < 0), and only
	 * hits strictly between the ends and strictly inside all edges; any miss returns -1.
	 */
	public final float check ( Vector3D q, Vector3D w ) {
		float Ix, Iy, Iz, t;
		float r = w.x * vx + w.y * vy + w.z * vz;
		if ( r >= 0 )
			return -1;
		t = -( vx * q.x + vy * q.y + vz * q.z + d ) / r;
		if ( t >= 1 || t <= 0 )
			return -1;

		Ix = w.x * t + q.x;
		Iy = w.y * t + q.y;
		Iz = w.z * t + q.z;
		
		if (	p12.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p23.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p34.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p41.signedHeight ( Ix, Iy, Iz ) <= 0 )
			return -1;
		return t;
	}
	
	/**
	 * Same test as check(q, w), and on a hit also writes the normal scaled by the motion along it
	 * left after the hit. Example: normal (0, 1, 0), d = 0, q at height 1 and w = (0, -2, 0) give
	 * r = -2 and t = 0.5, and result becomes (0, 1, 0) * 2 * 0.5 = (0, 1, 0).
	 */
	public final float check ( Vector3D q, Vector3D w, Vector3D result ) {
		float Ix, Iy, Iz, t;
		float r = w.x * vx + w.y * vy + w.z * vz;
		if ( r >= 0 )
			return -1;
		t = -( vx * q.x + vy * q.y + vz * q.z + d ) / r;
		if ( t >= 1 || t <= 0 )
			return -1;

		Ix = w.x * t + q.x;
		Iy = w.y * t + q.y;
		Iz = w.z * t + q.z;
		
		if (	p12.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p23.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p34.signedHeight ( Ix, Iy, Iz ) <= 0 ||
				p41.signedHeight ( Ix, Iy, Iz ) <= 0 )
			return -1;
		result.set ( vx, vy, vz ).scale ( -( vx * w.x + vy * w.y + vz * w.z ) * ( 1 - t ) );
		return t;
	}
	
	/**
	 * Tests a sphere of radius r at q against the front of the face. On contact it writes a push
	 * scaled by the overlap r - t into result and returns t / r; on a miss it returns -1. The
	 * interior is tried first, then the nearest edge, then the nearest corner.
	 */
	public float check ( Vector3D q, float r, boolean hemi, Vector3D result ) {
		float t, Ix, Iy, Iz;
		// Horizontal mode applies only to faces whose normal does not point down; it measures and
		// pushes only in the x-z plane.
		if ( hemi && vy >= 0 ) {
			// Faces whose normal is almost straight up are rejected in this mode.
			if ( vy > 0.999f )	return -1;
			float vvx = vx / xzlen;
			float vvz = vz / xzlen;
			float d = q.x * vx + q.y * vy + q.z * vz + this.d;
			// vvx*vx + vvz*vz equals xzlen, so t is the horizontal distance to the plane at q's
			// height. Example: normal (0.6, 0.8, 0) and signed distance 0.3 give xzlen 0.6 and t
			// 0.5.
			t = d / ( vvx * vx + vvz * vz );
			if ( t <= 0 || t >= r )
				return -1;
			Ix = q.x - vvx * t;
			Iz = q.z - vvz * t;
			if ( contains ( Ix, q.y, Iz ) ) {
				result.set ( vvx, 0, vvz ).scale ( r - t );
				return t / r;
			} else {
				// The interior was missed, so the nearest edge within reach is taken. A candidate
				// needs 0 < squared distance <= r*r and must beat rmin, so the 1e6f sentinel also
				// rejects anything 1000 units or more away.
				float rr = r * r;
				float _r, rmin = 1e6f;
				_r = lineXZHeightSq ( p1x, p1y, p1z, p12x, p12y, p12z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iz = result.z;
				}
				_r = lineXZHeightSq ( p2x, p2y, p2z, p23x, p23y, p23z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iz = result.z;
				}
				_r = lineXZHeightSq ( p3x, p3y, p3z, p34x, p34y, p34z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iz = result.z;
				}
				_r = lineXZHeightSq ( p4x, p4y, p4z, p41x, p41y, p41z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iz = result.z;
				}
				if ( rmin != 1e6f ) {
					t = (float) sqrt ( rmin );
					result.set ( Ix, 0, Iz ).scale ( r - t );
					return t / r;
				} else {
					rmin = 1e6f;
					// Only corners above q's height count here; -1 makes the _r > 0 test reject
					// the others.
					_r = p1y > q.y ? hypotSq ( p1x, p1y, p1z, q, result ) : -1;
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iz = result.z;
					}
					_r = p2y > q.y ? hypotSq ( p2x, p2y, p2z, q, result ) : -1;
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iz = result.z;
					}
					_r = p3y > q.y ? hypotSq ( p3x, p3y, p3z, q, result ) : -1;
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iz = result.z;
					}
					_r = p4y > q.y ? hypotSq ( p4x, p4y, p4z, q, result ) : -1;
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iz = result.z;
					}
					// Corners need a squared distance strictly under r*r, while edges accept
					// equality. Here the push keeps the face's horizontal normal.
					if ( rmin != 1e6f && rmin < rr ) {
						t = (float) sqrt ( rmin );
						result.set ( vvx, 0, vvz ).scale ( r - t );
						return t / r;
					}
				}
			}
		} else {
			// General mode: t is the signed distance from q to the plane, and the sphere must be
			// in front and closer than r.
			if ( ( t = q.x * vx + q.y * vy + q.z * vz + this.d ) <= 0 || t >= r )
				return -1;
			// The point for the containment test is q offset by t along the normal.
			Ix = q.x + vx * t;
			Iy = q.y + vy * t;
			Iz = q.z + vz * t;
			if ( contains ( Ix, Iy, Iz ) ) {
				result.set ( vx, vy, vz ).scale ( r - t );
				return t / r;
			} else {
				float rr = r * r;
				float _r, rmin = 1e6f;
				_r = lineHeightSq ( p1x, p1y, p1z, p12x, p12y, p12z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iy = result.y; Iz = result.z;
				}
				_r = lineHeightSq ( p2x, p2y, p2z, p23x, p23y, p23z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iy = result.y; Iz = result.z;
				}
				_r = lineHeightSq ( p3x, p3y, p3z, p34x, p34y, p34z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iy = result.y; Iz = result.z;
				}
				_r = lineHeightSq ( p4x, p4y, p4z, p41x, p41y, p41z, q, result );
				if ( _r > 0 && _r <= rr && _r < rmin ) {
					rmin = _r;
					Ix = result.x; Iy = result.y; Iz = result.z;
				}
				if ( rmin != 1e6f ) {
					t = (float) sqrt ( rmin );
					// The vector read back from the edge helper sets the push direction and is
					// scaled by the overlap.
					result.set ( Ix, Iy, Iz ).scale ( r - t );
					return t / r;
				} else {
					rmin = 1e6f;
					_r = hypotSq ( p1x, p1y, p1z, q, result );
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iy = result.y; Iz = result.z;
					}
					_r = hypotSq ( p2x, p2y, p2z, q, result );
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iy = result.y; Iz = result.z;
					}
					_r = hypotSq ( p3x, p3y, p3z, q, result );
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iy = result.y; Iz = result.z;
					}
					_r = hypotSq ( p4x, p4y, p4z, q, result );
					if ( _r > 0 && _r < rmin ) {
						rmin = _r;
						Ix = result.x; Iy = result.y; Iz = result.z;
					}
					if ( rmin != 1e6f && rmin < rr ) {
						t = (float) sqrt ( rmin );
						result.set ( Ix, Iy, Iz ).scale ( r - t );
						return t / r;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tests a vertical shape of radius r reaching h above and below q. Faces with |vy| > 0.9999
	 * are skipped. The sides are tried at the bottom and top heights, then the edges, then the
	 * corners, with the same return and result conventions as the sphere check.
	 */
	public float check ( Vector3D q, float r, float h, Vector3D result ) {
		if ( vy > 0.9999f || vy < -0.9999f )
			return -1;
		float t, Ix, Iy, Iz;
		t = q.x * vx + q.y * vy + q.z * vz + this.d;
		// Early out on the bounding distance. Example: r = 3 and h = 4 reject a signed distance of
		// 5 or more.
		if ( t <= 0 || t * t >= r * r + h * h )
			return -1;
		float vvx = vx / xzlen;
		float vvz = vz / xzlen;
		// Horizontal distance to the plane at height q.y - h, as in the hemisphere case.
		t = ( q.x * vx + ( q.y - h ) * vy + q.z * vz + this.d ) / ( vvx * vx + vvz * vz );
		if ( t < r && contains ( q.x - vvx * t, q.y - h, q.z - vvz * t ) ) {
			result.set ( vvx, 0, vvz ).scale ( r - t );
			return t / r;	
		}
		t = ( q.x * vx + ( q.y + h ) * vy + q.z * vz + this.d ) / ( vvx * vx + vvz * vz );
		if ( t < r && contains ( q.x - vvx * t, q.y + h, q.z - vvz * t ) ) {
			result.set ( vvx, 0, vvz ).scale ( r - t );
			return t / r;	
		}
		float _r, rmin = 1e6f;
		// Java's definite-assignment rule needs these values, because each is set only inside
		// conditional branches.
		Ix = 0; Iy = 0; Iz = 0;
		float rr = r * r;
		_r = lineDiscXZHeightSq ( p1x, p1y, p1z, p12x, p12y, p12z, q, h, result );
		if ( _r > 0 && _r <= rr && _r < rmin ) {
			rmin = _r;
			Ix = result.x; Iz = result.z;
		}
		_r = lineDiscXZHeightSq ( p2x, p2y, p2z, p23x, p23y, p23z, q, h, result );
		if ( _r > 0 && _r <= rr && _r < rmin ) {
			rmin = _r;
			Ix = result.x; Iz = result.z;
		}
		_r = lineDiscXZHeightSq ( p3x, p3y, p3z, p34x, p34y, p34z, q, h, result );
		if ( _r > 0 && _r <= rr && _r < rmin ) {
			rmin = _r;
			Ix = result.x; Iz = result.z;
		}
		_r = lineDiscXZHeightSq ( p4x, p4y, p4z, p41x, p41y, p41z, q, h, result );
		if ( _r > 0 && _r <= rr && _r < rmin ) {
			rmin = _r;
			Ix = result.x; Iz = result.z;
		}
		if ( rmin != 1e6f ) {
			t = (float) sqrt ( rmin );
			result.set ( Ix, 0, Iz ).scale ( r - t );
			return t / r;
		} else {
			rmin = 1e6f;
			_r = hypotDiscSq ( p1x, p1y, p1z, q, h, result );
			if ( _r > 0 && _r < rmin ) {
				rmin = _r;
				Ix = result.x; Iy = result.y; Iz = result.z;
			}
			_r = hypotDiscSq ( p2x, p2y, p2z, q, h, result );
			if ( _r > 0 && _r < rmin ) {
				rmin = _r;
				Ix = result.x; Iy = result.y; Iz = result.z;
			}
			_r = hypotDiscSq ( p3x, p3y, p3z, q, h, result );
			if ( _r > 0 && _r < rmin ) {
				rmin = _r;
				Ix = result.x; Iy = result.y; Iz = result.z;
			}
			_r = hypotDiscSq ( p4x, p4y, p4z, q, h, result );
			if ( _r > 0 && _r < rmin ) {
				rmin = _r;
				Ix = result.x; Iy = result.y; Iz = result.z;
			}
			if ( rmin != 1e6f && rmin < rr ) {
				t = (float) sqrt ( rmin );
				result.set ( Ix, Iy, Iz ).scale ( r - t );
				return t / r;
			}
		}
		
		return -1;
	}
	
	/**
	 * Points exactly on an edge count as inside here, while check rejects zero heights.
	 */
	public boolean contains ( float x, float y, float z ) {
		if ( p12.signedHeight ( x, y, z ) >= 0 &&
			 p23.signedHeight ( x, y, z ) >= 0 &&
			 p34.signedHeight ( x, y, z ) >= 0 &&
			 p41.signedHeight ( x, y, z ) >= 0 )
			return true;
		return false;
	}
	
	/**
	 * Same test with every edge plane moved outward by m; a negative m shrinks the accepted area.
	 */
	public boolean contains ( float x, float y, float z, float m ) {
		if ( p12.signedHeight ( x, y, z ) >= -m &&
			 p23.signedHeight ( x, y, z ) >= -m &&
			 p34.signedHeight ( x, y, z ) >= -m &&
			 p41.signedHeight ( x, y, z ) >= -m )
			return true;
		return false;
	}
	
	public float getHeight(float x, float z) {
		// Solves the plane equation for y at (x, z); a face with vy = 0 divides by zero.
		float y = -(vx * x + vz * z + this.d) / vy;
		if (this.contains(x, y, z)) {
			return y;
		} else {
			// -1e6f is the sentinel for a column that misses the face.
			return -1e6f;
		}
	}
	
	public final int numPoints ( ) {
		return 4;
	}
	
	/**
	 * Indexes 0 to 3 fill and return v; any other index returns null and leaves v unchanged.
	 */
	public Vector3D getPoint ( int i, Vector3D v ) {
		switch ( i ) {
			case 0: return v.set ( p1x, p1y, p1z );
			case 1: return v.set ( p2x, p2y, p2z );
			case 2: return v.set ( p3x, p3y, p3z );
			case 3: return v.set ( p4x, p4y, p4z );
		}
		return null;
	}
	
	/**
	 * Returns the index of the first corner inside the closed axis-aligned cube of half-width w
	 * around (x, y, z), checking from corner 0 upward, or -1 if none is inside. Example: w = 0.5
	 * around the origin matches a corner at (0.5, -0.2, 0). A negative w matches nothing.
	 */
	public final int hasPoint ( float x, float y, float z, float w ) {
		float wx = w + x, iwx = -w + x;
		float wy = w + y, iwy = -w + y;
		float wz = w + z, iwz = -w + z;
		if ( p1x <= wx && p1x >= iwx &&
			 p1y <= wy && p1y >= iwy &&
			 p1z <= wz && p1z >= iwz )
			return 0;
		if ( p2x <= wx && p2x >= iwx &&
			 p2y <= wy && p2y >= iwy &&
			 p2z <= wz && p2z >= iwz )
			return 1;
		if ( p3x <= wx && p3x >= iwx &&
			 p3y <= wy && p3y >= iwy &&
			 p3z <= wz && p3z >= iwz )
			return 2;
		if ( p4x <= wx && p4x >= iwx &&
			 p4y <= wy && p4y >= iwy &&
			 p4z <= wz && p4z >= iwz )
			return 3;
		return -1;
	}
	
	/**
	 * True unless all four corners give a strictly negative value in p's equation, so a face
	 * touching or crossing p counts.
	 */
	public boolean inside ( Plane p ) {
		float a = p.a, b = p.b, c = p.c, d = p.d;
		if ( a * p1x + b * p1y + c * p1z + d >= 0 ||
			 a * p2x + b * p2y + c * p2z + d >= 0 ||
			 a * p3x + b * p3y + c * p3z + d >= 0 ||
			 a * p4x + b * p4y + c * p4z + d >= 0 )
			return true;
		return false;
	}
	
	public final Rect3D getRect ( ) {
		return getRect ( new Rect3D ( ) );
	}
	
	/**
	 * Fills r as center plus half-extents: x, y, z become the box center, and r, s, t are half its
	 * sizes. Example: x values 2, 6, 3, 5 give r.x = 4 and r.r = 2.
	 */
	public final Rect3D getRect ( Rect3D r ) {
		r.x = KMath.min ( p1x, p2x, p3x, p4x );
		r.y = KMath.min ( p1y, p2y, p3y, p4y );
		r.z = KMath.min ( p1z, p2z, p3z, p4z );
		r.r = ( KMath.max ( p1x, p2x, p3x, p4x ) - r.x ) * .5f;
		r.s = ( KMath.max ( p1y, p2y, p3y, p4y ) - r.y ) * .5f;
		r.t = ( KMath.max ( p1z, p2z, p3z, p4z ) - r.z ) * .5f;
		r.x += r.r;
		r.y += r.s;
		r.z += r.t;
		return r;
	}
	
	/**
	 * Unlike getRect, x, y, z hold minimums and r, s, t hold maximums. It only widens the box r
	 * already holds, so r must be seeded before the first call.
	 */
	public final Rect3D getMinMax ( Rect3D r ) {
		r.x = KMath.min ( r.x, p1x, p2x, p3x, p4x );
		r.y = KMath.min ( r.y, p1y, p2y, p3y, p4y );
		r.z = KMath.min ( r.z, p1z, p2z, p3z, p4z );
		r.r = KMath.max ( r.r, p1x, p2x, p3x, p4x );
		r.s = KMath.max ( r.s, p1y, p2y, p3y, p4y );
		r.t = KMath.max ( r.t, p1z, p2z, p3z, p4z );
		return r;
	}
	
	/**
	 * Applies m as a column-major 4x4 matrix with translation in e[12..14], ignoring the last row.
	 * _dst must be a Quadrangle, or the cast throws ClassCastException.
	 */
	public void transform ( Matrix m, Polygon _dst ) {
		Quadrangle dst = (Quadrangle) _dst;
		float[] f = m.e;
		float x1 = f[0] * p1x + f[4] * p1y + f[8]  * p1z + f[12];
		float y1 = f[1] * p1x + f[5] * p1y + f[9]  * p1z + f[13];
		float z1 = f[2] * p1x + f[6] * p1y + f[10] * p1z + f[14];
		float x2 = f[0] * p2x + f[4] * p2y + f[8]  * p2z + f[12];
		float y2 = f[1] * p2x + f[5] * p2y + f[9]  * p2z + f[13];
		float z2 = f[2] * p2x + f[6] * p2y + f[10] * p2z + f[14];
		float x3 = f[0] * p3x + f[4] * p3y + f[8]  * p3z + f[12];
		float y3 = f[1] * p3x + f[5] * p3y + f[9]  * p3z + f[13];
		float z3 = f[2] * p3x + f[6] * p3y + f[10] * p3z + f[14];
		float x4 = f[0] * p4x + f[4] * p4y + f[8]  * p4z + f[12];
		float y4 = f[1] * p4x + f[5] * p4y + f[9]  * p4z + f[13];
		float z4 = f[2] * p4x + f[6] * p4y + f[10] * p4z + f[14];
		// work "dst" safe
		dst.p1x = x1; dst.p1y = y1; dst.p1z = z1;
		dst.p2x = x2; dst.p2y = y2; dst.p2z = z2;
		dst.p3x = x3; dst.p3y = y3; dst.p3z = z3;
		dst.p4x = x4; dst.p4y = y4; dst.p4z = z4;
		dst.prepare ( );
	}
	
	/**
	 * Writes only the twelve corner floats, in p1 to p4 order with x, y, z each; readExternal
	 * reads them back in the same order.
	 */
	public void writeExternal ( ObjectOutput out ) throws IOException {
		out.writeFloat ( p1x );
		out.writeFloat ( p1y );
		out.writeFloat ( p1z );
		out.writeFloat ( p2x );
		out.writeFloat ( p2y );
		out.writeFloat ( p2z );
		out.writeFloat ( p3x );
		out.writeFloat ( p3y );
		out.writeFloat ( p3z );
		out.writeFloat ( p4x );
		out.writeFloat ( p4y );
		out.writeFloat ( p4z );
	}

	public void readExternal ( ObjectInput in ) throws IOException, ClassNotFoundException {
		p1x = in.readFloat ( );
		p1y = in.readFloat ( );
		p1z = in.readFloat ( );
		p2x = in.readFloat ( );
		p2y = in.readFloat ( );
		p2z = in.readFloat ( );
		p3x = in.readFloat ( );
		p3y = in.readFloat ( );
		p3z = in.readFloat ( );
		p4x = in.readFloat ( );
		p4y = in.readFloat ( );
		p4z = in.readFloat ( );
		// The edge planes, normal and xzlen are transient, so they are rebuilt from the corners
		// just read.
		prepare ( );
	}

}
