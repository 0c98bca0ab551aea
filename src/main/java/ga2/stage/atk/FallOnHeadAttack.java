/*
 * Projectile dropped from 12 units above a landing point and accelerated downward by g. start puts
 * the point on the target player when its horizontal distance from the spawn lies in [minR, maxR];
 * otherwise it picks a random spot on that ring around the spawn. It also turns the configured
 * velocity into world space. Each update advances the fall, tests the map from the leading corner
 * of a size-wide box and then tests objects, and finishUpdate moves pos and picks the return code.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class FallOnHeadAttack extends AttackParam {

	public int targetId;
	public float vx, vy, vz;
	public float g;
	public float minR;
	public float maxR = 5.f;
	
	public FallOnHeadAttack() {}
	
	public FallOnHeadAttack(float _size, float _time, Vector3D v) {
		size = _size;
		time = _time;
		vx = v.x;
		vy = v.y;
		vz = v.z;
		constraint = false;
		autokill = false;
	}

	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// targetId is a full int. The other values are thousandths in signed shorts (up to
		// 32.767), while time is read back unsigned.
		out.writeInt(targetId);
		out.writeShort((int)(size * 1000));
		out.writeShort((int)(time));
		out.writeShort((int)(vx * 1000));
		out.writeShort((int)(vy * 1000));
		out.writeShort((int)(vz * 1000));
		out.writeShort((int)(g * 1000));
		out.writeShort((int)(minR * 1000));
		out.writeShort((int)(maxR * 1000));
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		targetId = in.readInt();
		size = in.readShort() * 0.001f;
		time = in.readShort() & 0xffff;
		vx = in.readShort() * 0.001f;
		vy = in.readShort() * 0.001f;
		vz = in.readShort() * 0.001f;
		g = in.readShort() * 0.001f;
		minR = in.readShort() * 0.001f;
		maxR = in.readShort() * 0.001f;
	}

	public class Context extends AttackContext {
		
		Quaternion rot = new Quaternion();
		private Vector3D velocity = new Vector3D(); // 絶対座標に変換済み
		private Vector3D v = new Vector3D();
		private Vector3D checkPoint = new Vector3D();
		
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			// rot aims along the reverse of (vx, vy, vz) in world space; the velocity itself is
			// transformed and divided by the square root of mat.abs().
			vec.set(-vx, -vy, -vz).transform0(mat);
			KMath.aimQuaternion(vec.normalize(), rot);
			velocity.set((float)vx, (float)vy, (float)vz).transform0(mat)
				.scale(1 / (float)Math.sqrt(mat.abs()));
			vec.set(velocity).normalize();
			speed = -g;

			AmpedModel am = parent.getStage().getModel(targetId);

			Vector3D vec1 = new Vector3D();
			boolean randomPos = true;
			if (am instanceof PlayerModel) {
				PlayerModel pm = (PlayerModel)am;
				vec1.set(lpos).transform(mat).sub(pm.pos);
				// Only horizontal distance counts: an offset of (3, 0, 4) gives length 5, which
				// lies inside the default maxR of 5, so the shot lands on the player.
				vec1.y = 0;
				float len = vec1.length();
				if (len >= minR && len <= maxR) {
					pos.set(pm.pos);
					randomPos = false;
				}
			}
			if (randomPos) { // ターゲットが見つからない場合ランダム座標に着弾させる
				// Random angle and radius: with minR 1, maxR 5 and a random value of 0.5, the
				// radius is 3.
				vec1.getVec(0.0f, parent.getEvRandom(360.0f)).scale(parent.getEvRandom() * (maxR - minR) + minR);	
				pos.set(lpos).transform(mat).add(vec1);
			}
			pos.y += 12; // ターゲットの12m上空から落とす。
		}
		
		@Override
		public int updateAttack(int dt) {
			float fdt = dt;
			// A time of 0 means no time limit: fdt stays dt and cdt never advances.
			if (((AttackParam)getAttackParam()).time != 0) {
				fdt = Math.min(dt, ((AttackParam)getAttackParam()).time - cdt);
				cdt += fdt;
			}
			objhit = false;
			maphit = false;
			hitLen = 100000;
			updateHitRect();
			// speed starts at -g and grows more negative each step, and velocity.y takes speed
			// times the step: g 10 and fdt 100 make speed -11 and lower velocity.y by 1.1.
			speed -= g * fdt * 0.001f;
			velocity.add(0, speed * fdt * 0.001f, 0);
			v.set(velocity).scale(fdt * 0.001f);
			vec.set(v).normalize();
			if (!getAttackParam().piercemap) {
				float size = ((AttackParam)getAttackParam()).size;
				// Each axis takes +size or -size by the sign of the travel direction, with zero
				// counting as negative, so the map test starts from the box corner that leads.
				checkPoint.x = vec.x <= 0 ? -size : size;
				checkPoint.y = vec.y <= 0 ? -size : size;
				checkPoint.z = vec.z <= 0 ? -size : size;
				checkPoint.add(pos);
				float r = checkPoly(checkPoint, v);
				if (r < 100000) {
					hitLen = r;
					maphit = true;
				}
			}
			if (!getAttackParam().noattack) {
				float r = checkObj(checkPoint, v);
				if (r < hitLen) {
					hitLen = r;
					objhit = true;
				}
			}
			return finishUpdate();
		}
		
		private int finishUpdate() {
			if (hitLen < 100000) {
				if (maphit && maphitout) {
					parent.attackHit(null, getAttackParam(), 0, "hit_b0", 0);
				}
				// hitLen scales the step vector, so pos stops at the contact point. Any hit
				// returns 4 except a map hit with maphitout false, which goes on to the time and
				// object checks.
				pos.add(v.scale(hitLen));
				if (!maphit || maphitout) return 4;
			} else {
				pos.add(v);
			}
			// A positive time ends the attack with 3 once it is used up. After that, an object hit
			// returns 1 when pierceobj is set and 2 when it is not.
			if (((AttackParam)getAttackParam()).time > 0) {
				if (cdt >= ((AttackParam)getAttackParam()).time) {
					return 3;
				}
			}
			if (objhit) {
				if (getAttackParam().pierceobj) {
					return 1;
				} else {
					return 2;
				}
			}
			return 0;
		}
		
		@Override
		public AttackParam getAttackParam() {
			return FallOnHeadAttack.this;
		}
		
		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
		@Override
		public Matrix getMatrix(Matrix mat) {
			return mat.init().translate(pos)
				.rotate(rot)
				;
		}

	}
	
}
