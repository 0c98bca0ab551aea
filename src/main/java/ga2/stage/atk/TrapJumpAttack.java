/*
 * Implements a trap that launches players along a fixed heading and pitch. start takes the heading
 * from the owning item or stage part. updateAttack lets the same target be hit again after each
 * second of accumulated pierced time. checkObj builds the launch direction from pitchD and the
 * heading, and passes it to giveDamage as the hit vector.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.StagePartsModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

/**
 * 当たったプレイヤーを指定された方向にジャンプさせる
 */
public class TrapJumpAttack extends AttackParam {
	public float pitchD;
	public int linearlyTime;

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort(linearlyTime);
		out.writeFloat(pitchD);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// linearlyTime is masked after reading, so it reads back as 0 to 65535.
		linearlyTime = in.readShort() & 0xffff;
		pitchD = in.readFloat();
	}

	public AttackContext getContext() {
		return new Context();
	}

	public class Context extends AttackContext {
		private float head;
		private int hitInterval;

		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0;
			time = 0;
			// The hit size follows the owner's body box radius, and damage is 0, so a hit only
			// launches.
			size = m.envboxbody.r;
			damage = 0;
			maphitout = false;
			hitefx = -1;
			// For other parent types a message is printed and head keeps its prior value, which is
			// 0 on a new context.
			if (parent instanceof ItemModel) {
				head = ((ItemModel) parent).dir;
			} else if (parent instanceof StagePartsModel) {
				if (constraint) {
					Matrix pmat = ((StagePartsModel) parent).parts.mat;
					head = -KMath.getDir(Quaternion.fromMatrix(pmat,
							new Quaternion()).getZV());
				} else {
					head = KMath.getDir(((StagePartsModel) parent).rot.getZV());
				}
			} else {
				System.out.println("あっちゃいかんやろ parent = "
						+ parent.getClass());
			}
		}

		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			switch (mode()) {
			case 0:
				hitInterval = 0;
				setPierced();
				mode(1);
				break;
			case 1:
				// 1秒ごとに同じ相手へ再ヒットできるようにする
				if (isPierced()) {
					// dt is accumulated only while isPierced() holds. With dt 16, the re-arm
					// happens on the 63rd tick at 1008 ms.
					hitInterval += dt;
					if (hitInterval >= 1000) {
						setPierced();
						hitInterval = 0;
					}
				}
				break;
			default:
				break;
			}
			return updateAttackClose();
		}

		private Vector3D hvec = new Vector3D();

		// こっちはvecは絶対方向
		protected float checkObj(Vector3D point, Vector3D v) {
			float tobj = hitLen;
			AmpedModel[] m = parent.getStage().getModels(hitRect, v);
			for (int i = 0; i < m.length && m[i] != null; i++) {
				if (m[i] instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel) m[i];
					if (!getAttackParam().selfhit && pm == parent) {
						continue;
					}
					// The required state mask depends on whether the parent is a stage part.
					if (!isPierced(pm.getID())
							&& (((parent instanceof StagePartsModel) ? pm.state
									& 0x73a
									: pm.state & 0x2a)) != 0) {
						float r = pm.check(hitRect, v, hitResult, 2);
						if (r >= 0 && r <= hitLen) {
							// pitchD and the heading converted to degrees give the launch
							// direction.
							hvec.getVec(pitchD, KMath.R2D(head));
							if (giveDamage(pm, getAttackParam(), pos, hvec,
									parent)) {
								// Stops after the first player launched unless pierceobj is set.
								if (!getAttackParam().pierceobj) {
									return tobj;
								}
							}
						}
					}
				}
			}
			return tobj;
		}

		protected void updateHitRect() {
			// The hit area is the owner's body box moved to the attack position.
			hitRect.set(parent.envboxbody).offset(pos);
		}

		public AttackParam getAttackParam() {
			return TrapJumpAttack.this;
		}

		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}

	}
}
