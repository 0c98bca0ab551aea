/*
 * Defines a homing missile and its per-flight state. MissileAttack holds the tuning values and
 * reads and writes them as fixed-point shorts, while each Context flies one missile through a mode
 * machine: wait, turn toward the target and ramp up, chase, fly straight, then burst. modelId is
 * written by each Context's start into the shared outer object.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class MissileAttack extends AttackParam {

	/** 追尾効率 */
	public float chase;

	/** 最高速度 */
	public float maxSpeed;

	/** 追尾目標となったモデルのID */
	public int modelId;

	public MissileAttack() {
	}

	public MissileAttack(float size_, float speed_, float chase_) {
		size = size_;
		maxSpeed = speed_;
		chase = chase_;
	}

	public AttackContext getContext() {
		return new Context();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// Fixed-point encoding: size 0.25 becomes 250 and chase 0.05 becomes 500; readExternal
		// divides by the same scales.
		out.writeShort((int) time);
		out.writeShort((int) (size * 1000));
		out.writeShort((int) (maxSpeed * 100));
		out.writeShort((int) (chase * 10000));
		out.writeByte(0); // dummy
		out.writeByte(0); // dummy
		out.writeByte(0);
		out.writeByte(0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);

		// Masking keeps time unsigned (0 to 65535), while the other fields stay signed (size from
		// -32.768 to 32.767).
		time = in.readShort() & 0xFFFF;
		size = in.readShort() * 0.001f;
		maxSpeed = in.readShort() * 0.01f;
		chase = in.readShort() * 0.0001f;

		int dummy = in.readByte();
		dummy = in.readByte();
		dummy = in.readByte();
		dummy = in.readByte();
	}

	public class Context extends AttackContext {
		AmpedModel target;

		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			// The first heading is the matrix's local +Z axis; transform0 presumably rotates it
			// without translating.
			vec.set(0, 0, 1).transform0(mat);
			// The target is picked once at launch; a null target sends mode 0 straight to mode 3.
			modelId = parent.getTargetModelID();
			target = parent.getStage().getModel(modelId);
			damage = 15;
			piercemap = false;
			maphitout = false;
			time = 10000;
		}

		private Vector3D v = new Vector3D();

		public int updateAttack(int dt) {
			float fdt = updateAttackOpen(dt);

			switch (mode()) {
			case 0:
				speed = 0;
				if (target != null) {
					mode(1);
				} else {
					mode(3);
				}
				break;
			case 1: // 準備
				if (target != null) {
					vec.set(target.envbox.x - pos.x, target.envbox.y - pos.y,
							target.envbox.z - pos.z).normalize();
				}
				// During the first 2000 ms, speed grows by 20% of maxSpeed per second and is
				// capped at 20% of maxSpeed, so it reaches that cap after one second.
				speed = Math.min(maxSpeed * 0.2f, speed + maxSpeed * 0.2f * fdt
						* .001f);
				if (cdt >= 2000) {
					mode(2);
				}
				break;
			case 2: // 追尾
				// The heading is blended toward the line to the target by the chase factor on each
				// update, so a larger chase turns more sharply.
				Vector3D.velocity(pos, target.pos, v).normalizef();
				Vector3D.interpolate(vec, v, chase, vec).normalize();
				// When the turned heading and the direction to the target diverge so that their
				// dot product is below KMath.D2IP(30), homing stops and the missile flies on in
				// mode 3.
				if (v.dot(vec) < KMath.D2IP(30)) {
					mode(3);
				}
			// Mode 2 has no break, so a chasing missile also runs this acceleration and map-hit
			// check.
			case 3: // 前進
				// Speed rises by maxSpeed/3 per second, so it reaches full speed about three
				// seconds from rest.
				speed = Math.min(maxSpeed, speed + maxSpeed * fdt * .001f
						* (1.0f / 3));
				if (maphit) {
					attack.startScript("destroy");
					mode(4);
				}
				break;
			case 4: // 炸裂
				// Setting time 50 ms past the current clock ends the attack shortly after the
				// destroy script starts.
				time = cdt + 50;
				speed = 0;
				mode(5);
				break;
			}
			return updateAttackClose();
		}

		@Override
		public AttackParam getAttackParam() {
			return MissileAttack.this;
		}

		@Override
		public void attacked(AmpedModel model, int damage, String hitSpot,
				int hitFlag) {
		}

		@Override
		public void attackHit(AmpedModel model, int damage, String hitSpot,
				int hitFlag) {
		}

	}

}
