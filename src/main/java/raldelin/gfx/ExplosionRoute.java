/*
 * Moves one explosion fragment. updateRoute holds it until wait runs out, then advances time and
 * lets updateRouteBody rebuild m and trns. Radio flies outward from the centre with decaying
 * speed, gravity, bounces, spin and fading.
 */
package raldelin.gfx;

import raldelin.data.DividedModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public abstract class ExplosionRoute {

	public int wait;
	public int time;
	public final Matrix m = new Matrix();
	public float trns; /* 0 = opaque, 1 = transparent */

	public void updateRoute(int dt) {
		if (wait > 0) {
			wait -= dt;
			if (wait >= 0)
				return;
			// Only dt past the wait counts: wait 30 and dt 50 leave 20.
			dt = -wait;
		}
		time += dt;
		updateRouteBody(dt);
	}

	public abstract void updateRouteBody(int dt);

	public static class Radio extends ExplosionRoute {
		float x, y, z;
		float vx, vy, vz;
		float vyg;
		float g;
		float attn;
		float rot;
		float delta;
		float rx, ry, rz;
		public Radio(int x) {
		}
		float trnsa = 0.5f;
		public Radio(ExplosionModel e, ExplosionModel.DividedModel dm, DividedModelData.Fragment f, float spd, float a, float g, float vy0, float rotspd) {
			Vector3D v = e.tmpVec;
			v.set(f.cx, f.cy, f.cz);
			v.transform(dm.basemat);
			x = v.x; y = v.y; z = v.z;
			v.set(f.cx - e.center.x, f.cy - e.center.y, f.cz - e.center.z).transform0(dm.basemat);
			v.normalize().scale(spd);
			vx = v.x; vy = v.y; vz = v.z;
			vyg = -vy0;
			v.set((float)Math.random(), (float)Math.random(), (float)Math.random()).normalize();
			rx = v.x; ry = v.y; rz = v.z;
			this.delta = rotspd;
			this.attn = a;
			this.g = g;
		}
		@Override
		public void updateRouteBody(int dt) {
			float fdt = dt * ExplosionModel.ms;
			// Outward speed falls linearly to zero at time 1/attn. vyg is subtracted from y, so
			// positive g pulls down. Below ground, vyg under 0.2 settles and fades faster;
			// otherwise it bounces with vertical speed and spin cut to 20%.
			float sdt = Math.max(0, 1 - time * attn);
			x += vx * sdt * fdt;
			y += vy * sdt * fdt - vyg * fdt;
			z += vz * sdt * fdt;
			rot += delta * fdt;
			vyg += g * fdt;
			if (g != 0 && y < 0) {
				if (vyg < 0.2f) {
					y = 0;
					vyg = g = delta = 0;
					trnsa = 2;
					vx *= 0.5f;
					vy = 0;
					vz *= 0.5f;
				} else {
					y = -y;
					vyg = -vyg * 0.2f;
					delta *= 0.2f;
					trnsa = 1;
				}
			}
			m.init();
			m.translate(x, y, z);
			Quaternion q = Quaternion.getRotateQuaternion(rot, rx, ry, rz, new Quaternion());
			m.rotate(q);
			trns = Math.min(1, trns + trnsa * fdt);
		}
	}

}
