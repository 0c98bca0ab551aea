/*
 * Horizontal area attack over a box of radius r and height h around a point fixed in the parent
 * model's local frame, optionally cut to an angular sector between two vertical planes. getContext
 * builds the sector planes once on the shared parameter object. Each Context re-places the box
 * through the parent matrix on every update, so the area follows the model. An update damages at
 * most one model: the first listed one that passes check and whose giveDamage succeeds.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Plane;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

/**
 * 水平方向用の範囲攻撃.
 *
 */
public class DiskAttack extends AttackParam {

	/*
	 * 攻撃半径
	 */
	public float r;
	/*
	 * 攻撃高さ
	 */
	public float h;
	/*
	 * 攻撃範囲の角度(ラジアン)
	 */
	public float scopemin, scopemax;
	
	/*
	 * 攻撃持続時間
	 */
	public float time;
	
	public DiskAttack() {}
	
	public DiskAttack(float _r, float _h, float t) {
		r = _r;
		h = _h;
		time = Math.max(t, 1);
	}
	
	/**
	 * Takes a half-angle in degrees and makes a symmetric sector; 90 gives scopemin -1.5708 and
	 * scopemax 1.5708 radians.
	 */
	public void scope(float d) {
		// 度からラジアンへ変換
		scopemin = -d * 0.017453292f;
		scopemax = d * 0.017453292f;
	}
	
	/**
	 * Sector planes in local space, built only by the first getContext call that finds scopemin <
	 * scopemax; once minp is set, later scope() calls do not rebuild them.
	 */
	Plane minp, maxp;
	
	@Override
	public AttackContext getContext() {
		if ((scopemin < scopemax) && (minp == null)) {
			minp = new Plane();
			// minp's normal is the negated (cos, 0, sin) of scopemin and maxp's is (cos, 0, sin)
			// of scopemax, both through the local origin.
			minp.setParam(-(float)Math.cos(scopemin), 0, -(float)Math.sin(scopemin), 0, 0, 0);
			maxp = new Plane();
			maxp.setParam((float)Math.cos(scopemax), 0, (float)Math.sin(scopemax), 0, 0, 0);
		}
		return new Context();
	}
	
	public class Context extends AttackContext {
		Matrix pmat;
		float cdt;
		float lx,ly,lz;
		final Vector3D vec = new Vector3D();
		final Vector3D v_1 = new Vector3D();
		final Vector3D v_2 = new Vector3D();
		final Rect3D r_1 = new Rect3D();
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			attack = a;
			parent = m;
			pos.set(lpos);
			pmat = mat;
			pos.transform(mat);
			lx = lpos.x;
			ly = lpos.y;
			lz = lpos.z;
			cdt = 0;
			// Each context keeps its own p_1 and p_2, because updateAttack overwrites them with
			// the planes moved by the current parent matrix.
			if (DiskAttack.this.minp != null) {
				scope = true;
				p_1 = new Plane();
				p_2 = new Plane();
			}
		}

		@Override
		public int updateAttack(int dt) {
			// Clamps the step to the remaining time so cdt ends exactly at time: time 300, cdt 250
			// and dt 100 give fdt 50 and cdt 300.
			float fdt = (float)Math.min(dt, time - cdt);
			cdt += fdt;
			// モデルの移動
			pos.set(lx, ly, lz).transform(pmat);
			float tobj = 100000, tmap = 100000;
			boolean objhit = false;
			r_1.set(pos.x, pos.y, pos.z, r, h, r);
			if (scope) {
				p_1.set(minp).transform(pmat);
				p_2.set(maxp).transform(pmat);
			}
			AmpedModel[] m = parent.getStage().getModels(r_1);
			for (int l = 0; (l < m.length) && (m[l] != null); l++) {
				if ((m[l] == parent) || isSource(m[l])) continue;
				float r = check(m[l], r_1, v_2);
				if ((r >= 0) && (r <= tmap)) {
					// The hit point is pos itself if it lies inside the target's envbox; otherwise
					// it is pos moved toward the box's x,y,z by the factor envbox.check0 returns.
					if (m[l].envbox.contains(pos)) {
						v_1.set(pos);
					} else {
						v_1.set(m[l].envbox.x, m[l].envbox.y, m[l].envbox.z).sub(pos.x, pos.y, pos.z);
						float __r = m[l].envbox.check0(pos, v_1);
						v_1.scale(__r).add(pos);
					}
					// Knockback is horizontal, from the attack center toward the target's
					// position, with y zeroed before normalizing.
					if (giveDamage(m[l], DiskAttack.this, v_1, v_2.set(m[l].pos.x - pos.x, 0, m[l].pos.z - pos.z).normalize(), getAttackSource())) {
						objhit = true;
						tobj = r;
						break;
					}
				}
			}
			
			// Return codes: 2 after a damaging hit, 3 when the duration is used up, 0 otherwise.
			if (tobj < 100000) {
				if (tobj == tmap) {
					parent.attackHit(null, DiskAttack.this, 0, "hit_b0", 0);
				}
				// ここは攻撃停止状態
				return 2;
			}
			if (cdt >= time) {
				return 3;
			}
			if (objhit) return 1;
			return 0;
		}
		
		/**
		 * Returns the model's check result, or -1 in three cases. The box test fails. The target's
		 * front-most distance from the center, taken at the target's own y, exceeds the box's r.
		 * With a sector, the target's bounds are not inside both planes; players are tested with
		 * atkbnd instead of envbox.
		 */
		float check(AmpedModel m, Rect3D r, Vector3D v) {
			float t = m.check(r_1, v_2, 2);
			if (t < 0) return -1;
			float d = m.envbox.getFrontMostDistance(r.x, m.envbox.y, r.z);
			if (d > r.r) return -1;
			if (scope) {
				Rect3D b = (m instanceof PlayerModel) ? ((PlayerModel)m).atkbnd : m.envbox;
				if (!b.inside(p_1)) return -1;
				if (!b.inside(p_2)) return -1;
			}
			return t;
		}
		
		boolean scope;
		Plane p_1, p_2;

		@Override
		public AttackParam getAttackParam() {
			return DiskAttack.this;
		}

		@Override
		public Matrix getMatrix(Matrix m) {
			return m.init().translate(pos);
		}
		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}
		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Stored as thousandths in signed shorts, so r, h and the angles hold up to 32.767 and are
		// truncated: r 2.5 writes 2500. time is read back unsigned, up to 65535.
		out.writeShort((int)(r * 1000));
		out.writeShort((int)(h * 1000));
		out.writeShort((int)time);
		out.writeShort((int)(scopemin * 1000));
		out.writeShort((int)(scopemax * 1000));
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		r = in.readShort() * 0.001f;
		h = in.readShort() * 0.001f;
		time = in.readShort() & 0xffff;
		scopemin = in.readShort() * 0.001f;
		scopemax = in.readShort() * 0.001f;
	}

}
