/*
 * Keeps a fixed table of nine shared route shapes, indexed by an element's routeid. Each shape
 * maps progress t in 0..1 to a local point with x = 0, and the element's matrix then places and
 * scales it.
 */
package raldelin.data;

import raldelin.geom.Vector3D;

/*
 * 0 : line
 * 1 : point
 * 2 - 5 : qb curve
 * 6 : up down
 * 7, 8 : sin route
 */
public abstract class ParticleRoute {
	private static final ParticleRoute[] routes = new ParticleRoute[] { new LineRoute(), new PointRoute(),
			new QBRoute(0.75f, 0.25f), new QBRoute(1, 0), new QBRoute(0.25f, 0.75f), new QBRoute(0, 1),
			new UpDownRoute(), new SinRoute(0.0, 6.28318530717958), new SinRoute(0.0, 12.56637061435916) };
	
	public static ParticleRoute[] getAllRoutes(){
		return routes;
	}
	
	public static ParticleRoute routeAt(int i){
		return routes[i];
	}

	public abstract Vector3D getMotion(float t, final Vector3D v);

	static class LineRoute extends ParticleRoute {
		@Override
		public final Vector3D getMotion(final float t, final Vector3D v) {
			return v.set(0, 0, t);
		}
	}

	static class PointRoute extends ParticleRoute {
		@Override
		public final Vector3D getMotion(final float t, final Vector3D v) {
			return v.set(0, 0, 0);
		}
	}

	static class QBRoute extends ParticleRoute { // (tx,ty,1)
		float tx, ty;

		QBRoute(float x, float y) {
			tx = x;
			ty = y;
		}

		@Override
		public final Vector3D getMotion(final float t, final Vector3D v) {
			// Quadratic Bézier from the origin to (0, 0.5, 1) with the control point at (0, ty/2,
			// tx). Example: tx = 0.75 at t = 0.5 gives z = 0.25 + 0.5·0.75 = 0.625.
			final float t2 = t * t;
			final float B2 = 2 * (t - t2);
			return v.set(0, (t2 + B2 * ty) * 0.5f, (t2 + B2 * tx));
		}
	}

	static class UpDownRoute extends ParticleRoute {
		@Override
		public final Vector3D getMotion(final float t, final Vector3D v) {
			final float t2 = t * t;
			final float B2 = 2 * (t - t2);
			// Control point (0, 1, 0.5), so y rises to 0.5 at t = 0.5 and is back at 0 at t = 1.
			return v.set(0, B2, t2 + B2 * 0.5f);
		}
	}

	static class SinRoute extends ParticleRoute {
		double s, r;

		SinRoute(double _s, double _r) {
			s = _s;
			r = _r;
		}

		@Override
		public final Vector3D getMotion(final float t, final Vector3D v) {
			// r is the phase swept over t from 0 to 1 (one or two full sine periods in the table),
			// with amplitude 0.5.
			return v.set(0, (float) Math.sin(t * r + s) * 0.5f, t);
		}
	}
}
