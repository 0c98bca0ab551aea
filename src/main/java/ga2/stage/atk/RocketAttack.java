/*
 * Simulates a rocket that is first thrown outward and pulled down by gravity, then flies along a
 * configured velocity with acceleration while curving downward. RocketAttack stores the parameters
 * and serializes them as fixed-point shorts. On each update, the Context computes this frame's
 * displacement, sweeps a size-sized box along it, and takes the nearest stage-polygon hit. It then
 * checks models closer than that hit, and finishUpdate moves the rocket and returns a status code.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class RocketAttack extends AttackParam {

	public float vx;

	public float vy;

	public float vz;

	public float a;

	public float h;

	public float p;

	public float time;


	public RocketAttack() {
		constraint = false;
		piercemap = false;
		pierceobj = false;
	}

	public RocketAttack(float s, int t, float rx, float ry, float rz) {
		constraint = false;
		piercemap = false;
		pierceobj = false;
		size = s;
		time = t;
		vx = rx;
		vy = ry;
		vz = rz;
	}

	@Override
	public AttackContext getContext() {
		return new Context();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// Values go out as shorts scaled by 1000 (h and p by 100), so a is limited to about
		// ±32.767.
		out.writeShort((int) (size * 1000));
		out.writeShort((int) (vx * 1000));
		out.writeShort((int) (vy * 1000));
		out.writeShort((int) (vz * 1000));
		out.writeShort((int) (a * 1000));
		out.writeShort((int) (h * 100));
		out.writeShort((int) (p * 100));
		out.writeShort((int) time);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);

		size = in.readShort() * 0.001f;
		vx = in.readShort() * 0.001f;
		vy = in.readShort() * 0.001f;
		vz = in.readShort() * 0.001f;
		a = in.readShort() * 0.001f;
		h = in.readShort() * 0.01f;
		p = in.readShort() * 0.01f;
		time = in.readShort() & 0xFFFF;
	}

	public class Context extends AttackContext {
		Matrix pmat;

		Quaternion rot = new Quaternion();

		float cdt;

		float vx0, vy0, vz0; /* 外向きの初速 */

		final Vector3D vec = new Vector3D(), dirBuf = new Vector3D(), hitVec = new Vector3D();

		final Rect3D bounds = new Rect3D();

		@Override
		public void start(Attack atk, AmpedModel m, Matrix mat, Vector3D lpos) {
			attack = atk;
			parent = m;
			pos.set(lpos);
			
			// The launch velocity is (0, 6.5, 4) rotated into the world frame and rescaled to
			// length 4, so it is always 4 units per second whatever the matrix.
			vec.set(0, 6.5f, 4).transform0(mat).normalize().scale(4);
			
			vx0 = vec.x;
			vy0 = vec.y;
			vz0 = vec.z;
			// The facing comes from the reversed configured velocity flattened onto the horizontal
			// plane, so the model yaws but never pitches.
			vec.set(-vx, -vy, -vz).transform0(mat);
			pos.transform(mat);

			vec.y = 0;
			KMath.aimQuaternion(vec.normalize(), rot);
			vec.set(vx, vy, vz).transform0(mat);
			cdt = 0;
		}

		void getVector(float cdt, float fdt, Vector3D out) {
			// The result is a displacement for this step, not a velocity: cdt and fdt are in
			// seconds.
			if (cdt < .65f) { // 0.65s spread
				out.set(vx0, vy0, vz0).scale(fdt);
				out.y -= 10 * cdt * fdt;
			} else {
				cdt -= .65f;
				// After the spread, the step grows by a times the elapsed flight time; with t=1 s,
				// the step is vec·fdt·(1+a).
				out.set(vec).scale(fdt + a * cdt * fdt);
				float len = out.length();
				out.y -= 6 * cdt * fdt;
				// The downward bend of 6·t·fdt changes only direction, because the length before
				// bending is restored.
				out.normalize().scale(len);
			}
		}

		public int updateAttack(int dt) {
			// The step is clipped so that cdt lands exactly on time and never past it.
			float fdt = Math.min(dt, time - cdt);
			cdt += fdt;
			Vector3D v = dirBuf;
			float sz = size;
			getVector(cdt * 0.001f, fdt * 0.001f, v);
			bounds.set(pos.x, pos.y, pos.z, sz, sz, sz);
			float t, r;
			boolean hitobj = false;
			t = 100000;
			if (!piercemap) {
				t = checkStage(bounds, pos, v, hitVec, t);
			}
			if ((r = checkModels(bounds, v, hitVec, t)) >= 0) {
				t = r;
				hitobj = true;
			}

			return finishUpdate(t, hitobj, v, hitVec);
		}

		float checkStage(Rect3D reg, Vector3D origin, Vector3D dir,
				Vector3D ret, float t) {
			float rx, ry, rz;
			rx = ry = rz = 0;
			Polygon[] p;
			float r;

			int attacker = -1;
			if (source != null) {
				if (source instanceof ItemModel) {
					attacker = ((ItemModel) source).getParentID();
				} else {
					attacker = source.getID();
				}
			} else if (parent != null) {
				if (parent instanceof ItemModel) {
					attacker = ((ItemModel) parent).getParentID();
				} else {
					attacker = parent.getID();
				}
			}

			// Stage polygons come back as a null-terminated array for the box swept along dir.
			p = parent.getStage().getStagePolygons(reg, dir,
					true, attacker);

			for (int l = 0; p[l] != null; l++) {
				// Only the nearest hit below t is kept; if no polygon hits, ret is set to the zero
				// vector and t is returned unchanged.
				if ((r = p[l].check(origin, dir, ret)) >= 0 && r < t) {
					t = r;
					rx = ret.x;
					ry = ret.y;
					rz = ret.z;
				}
			}
			ret.set(rx, ry, rz);
			return t;
		}

		float checkModels(Rect3D reg, Vector3D dir, Vector3D ret, float t0) {
			if (noattack)
				return -1;
			float t = t0;
			AmpedModel[] models;

			models = parent.getStage().getModels(reg, dir);
			
			float r;
			for (int l = 0; l < models.length; l++) {
				if (models[l] == null)
					break;
				// Models are skipped if they are the firer or were already pierced.
				if (isAttacker(models[l]) || isPierced(models[l].getID())) {
					continue;
				}
				if ((r = models[l].check(reg, dir, ret, 2)) >= 0) {
					if (r > t)
						continue;

					refineAttackVec(models[l], dir, ret);
					// The loop stops at the first model that takes damage, unless pierceobj is
					// set; a piercing rocket keeps t unchanged and so reports no object hit.
					if (giveDamage(models[l], getAttackParam(), pos, ret,
							getAttacker())
							&& !pierceobj) {
						t = r;
						break;
					}
				}
			}
			// A result of -1 means no damaging hit nearer than the stage hit.
			return (t < t0) ? t : -1;
		}

		void refineAttackVec(AmpedModel target, Vector3D dir, Vector3D out) {
			if (noadjustdir) {
				out.set(vec).normalize();
			} else {
				// The hit direction is nudged horizontally toward the target's envbox centre.
				// Dividing by five times the distance makes the nudge length 0.2 before the final
				// normalize.
				float f = hitVec.set(target.envbox.x, 0, target.envbox.z)
						.sub(pos.x, 0, pos.z).length() * 5;
				if (f != 0) {
					hitVec.set(vec).normalize().add(
							(target.envbox.x - pos.x) / f, 0,
							(target.envbox.z - pos.z) / f).normalize();
				} else {
					hitVec.set(vec).normalize();
				}
			}
		}

		int finishUpdate(float t, boolean hitobj, Vector3D dir, Vector3D hitVec) {
			// Return codes: 4 for a ground hit after calling attackHit with hit_b0, 2 for a model
			// hit, 3 when flight time runs out, and 0 to keep flying.
			if (t < 100000) { // 何かにヒット
				if (!hitobj) { // call on ground
					parent.attackHit(null, getAttackParam(), 0, "hit_b0", 0);
					// On a hit the rocket advances by t times dir, so t is a fraction of this
					// frame's step.
					pos.add(dir.scale(t));
					return 4;
				}
				pos.add(dir.scale(t));
				return 2;
			} else { // ヒットなし
				pos.add(dir);
				if (cdt >= time) {
					return 3;
				}
				if (hitobj) {
					return 1;
				}
				return 0;
			}
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hitSpot,
				int hitFlag) {

		}

		@Override
		public void attackHit(AmpedModel model, int damage, String hitSpot,
				int hitFlag) {

		}

		public AttackParam getAttackParam() {
			return RocketAttack.this;
		}

		public Matrix getMatrix(Matrix matrix) {
			// The render matrix is the current position with the horizontal facing fixed at start.
			return matrix.init().translate(pos).rotate(rot);
		}

	}

}
