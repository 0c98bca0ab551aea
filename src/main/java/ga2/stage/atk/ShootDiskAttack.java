/*
 * Describes a disk-shaped projectile by its radius and height, and moves it each tick with
 * collision checks. The nested context advances along the path, then sweeps a box of width r,
 * height h and depth r against stage polygons and then against models. The nearest hit decides the
 * result. When finishUpdate reports 4 and bounces remain, the velocity is reflected about the
 * surface normal and the path timing restarts from the current position. The context reads r, h,
 * time and the velocity fields directly from the enclosing parameters.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

/**
 * 円盤形状の飛び道具
 */
public class ShootDiskAttack extends ShootAttack {
	/**
	 * Disk radius and height, used as box extents (r, h, r) and to choose between the sweep test
	 * and the volume test in checkStage.
	 */
	public float r, h;
	public ShootDiskAttack() {
		super();
	}
	public ShootDiskAttack(float _r, float _h, float t, float _vx, float _vy, float _vz) {
		super();
		this.r = _r;
		this.h = _h;
		time = t;
		vx = _vx; vy = _vy; vz = _vz;
	}
	public ShootDiskAttack(float _r, float _h, float t, int bAnchorNum) {
		this(_r, _h, t, 0, 0, 0);
		if(bAnchorNum > 0) {
			// Anchor count n yields (n-1)*10 floats; for example, 3 anchors give 20 floats. A
			// count of 0 or less leaves b as the superclass set it.
			b = new float[(bAnchorNum-1)*10];
		}
	}
	public AttackContext getContext() { return new ShootDiskAttackContext(); }
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Stored as thousandths in a short and truncated on write. For example, 0.25 is written as
		// 250 and read back as 0.25, while 0.0015 comes back as 0.001. Only values within about
		// ±32.767 survive the round trip.
		r = in.readShort() * 0.001f;
		h = in.readShort() * 0.001f;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The write order must match readExternal: the superclass data first, then r, then h.
		out.writeShort((int) (r * 1000));
		out.writeShort((int) (h * 1000));
	}
	public class ShootDiskAttackContext extends ShootAttack.Context {
		final Vector3D v_1 = new Vector3D(), v_2 = new Vector3D(), v_3 = new Vector3D();
		final Rect3D r_1 = new Rect3D();

		public int updateAttack(int dt) {
			float t;
			float rx = 0, ry = 0, rz = 0;
			Vector3D v = v_1;
			// Clamps the step so that cdt never passes time. For example, with time 500, cdt 450
			// and dt 100, the step is 50.
			float fdt = Math.min(dt, time - cdt);
			cdt += fdt;
			getPos(cdt*0.001f, fdt*0.001f, v);
			// v becomes this tick's displacement rather than the new position.
			v.sub(pos);
			r_1.set(pos.x, pos.y, pos.z, r, h, r);
			// 100000 stands for no stage hit; with piercemap set, the stage test is skipped and t
			// keeps this value.
			t = 100000.0f;
			if(!piercemap) {
				v_3.set(pos);
				if(checkpos_middle_enabled) {
					v_3.add(0, 0.5f*h, 0);
				}
				t = checkStage(r_1, v_3, v, v_2, 100000.0f);
				// The normal is copied out because checkModels overwrites v_2 before the bounce
				// uses it.
				rx = v_2.x; ry = v_2.y; rz = v_2.z;
			}
			boolean hitobj = false;
			float r;
			// Models are not tested on the first tick. A model hit replaces t only when
			// checkModels finds one nearer than the stage hit.
			if(!first && 0 <= (r = checkModels(r_1, v, v_2, t))) {
				t = r;
				hitobj = true;
				guard = checkGuard();
			}
			int i = finishUpdate(t, hitobj, v, v_2);
			if(i == 4 && bnd < bndnum) {
				bnd++;
				x0 = pos.x;
				y0 = pos.y;
				z0 = pos.z;
				float spd;
				// On the first tick the speed comes from the initial velocity. Afterwards it is
				// displacement over seconds: 0.3 units in 30 ms gives 10, which is then scaled by
				// bndk.
				if(first) {
					spd = Vector3D.length(vx, vy, vz) * bndk;
				} else {
					spd = v.length() / (fdt * 0.001f) * bndk;
				}
				// 衝突面の法線で反射させる
				vec.set(v).normalize();
				v_2.set(rx, ry, rz).normalize();
				// Reflection is d - 2(d·n)n. With d=(0,-1,0) and n=(0,1,0), the dot product is -1,
				// n becomes (0,2,0), and the sum is (0,1,0).
				v_2.scale(-2*vec.dot(v_2));
				vec.add(v_2).scale(spd);
				vec.y += bndy;
				cdt = 0;
				// After the bndy lift, a bounce steeper than 0.5 upward changes the result to 6.
				if(vec.y > 0.5f) {
					i = 6;
				}
			}
			if(i == 4 && rottype == 3) {
				v.y = 0;
				v.normalize().scale(-1);
				KMath.aimQuaternion(v, rot);
			}
			// Aims rot along the reversed displacement; normalize alters v, so this comes after
			// every use of v as a displacement.
			if(rottype == 1) {
				KMath.aimQuaternion(v.normalize().scale(-1), rot);
			}
			first = false;
			return i;
		}
		/**
		 * The attacker ID comes from source, or from parent when there is no source; an ItemModel
		 * contributes its parent's ID. If the move is longer than the larger of r and h, each
		 * polygon is ray-tested and the nearest t is kept. Otherwise a volume test accepts only
		 * polygons whose normal opposes w, and t becomes 0. The polygon array must end with a
		 * null.
		 */
		float checkStage(Rect3D reg, Vector3D q, Vector3D w, Vector3D ret, float t) {
			int attacker = -1;
			if(source != null) {
				if(source instanceof ItemModel) {
					attacker = ((ItemModel)source).getParentID();
				} else {
					attacker = source.getID();
				}
			} else if(parent != null) {
				if(parent instanceof ItemModel) {
					attacker = ((ItemModel)parent).getParentID();
				} else {
					attacker = parent.getID();
				}
			}
			Polygon[] p = parent.getStage().getStagePolygons(reg, w, true, attacker);
			float r;
			float wsize = w.lengthSq();
			float rx=0, ry=0, rz=0;
			float _size = (ShootDiskAttack.this.r > h) ? ShootDiskAttack.this.r : h;
			if(_size*_size < wsize) {
				for(int l=0; p[l] != null; l++) {
					if(0 <= (r = p[l].check(q, w, ret)) && r < t) {
						t = r;
						rx = ret.x; ry = ret.y; rz = ret.z;
					}
				}
			} else {
				for(int l=0; p[l] != null; l++) {
					if(0 <= (r = p[l].check(q, reg.r, h, ret)) && ret.dot(w) < 0) {
						t = 0;
						rx = ret.x; ry = ret.y; rz = ret.z;
					}
				}
			}
			// ret gets the normal of the nearest hit, or zero if nothing was hit.
			ret.set(rx, ry, rz);
			return t;
		}
		/**
		 * Returns -1 when noattack is set. Skips the attacker and the source. Each candidate
		 * within the current t is refined and offered damage, and the scan stops at the first
		 * damaged model unless pierceobj is set. The distance is returned only if it is below t0.
		 */
		float checkModels(Rect3D q, Vector3D w, Vector3D ret, float t0) {
			if(noattack) return -1;
			hitmdl = null;
			AmpedModel[] m = parent.getStage().getModels(q, w);
			float r;
			float t = t0;
			for(int l=0; l<m.length && m[l] != null; l++) {
				if(!isAttacker(m[l]) && !isSource(m[l])) {
					if(0 <= (r = check(m[l], q, w, ret)) && r <= t) {
						refineAttackVec(m[l], w, ret);
						if(giveDamage(m[l], getAttackParam(), pos, ret, getAttackSource()) && !pierceobj) {
							t = r;
							hitmdl = m[l];
							break;
						}
					}
				}
			}
			return t < t0 ? t : -1;
		}
		float check(AmpedModel m, Rect3D q, Vector3D w, Vector3D ret) {
			float t;
			if((t = m.check(q, w, ret, 2)) < 0) return -1;
			// Rejects a swept hit when the model box's front-most distance, measured at the query
			// x and z, exceeds the disk radius.
			float d = m.envbox.getFrontMostDistance(q.x, m.envbox.y, q.z);
			if(d > q.r) {
				return -1;
			} else {
				return t;
			}
		}
		public AttackParam getAttackParam() {
			return ShootDiskAttack.this;
		}
	}
}
