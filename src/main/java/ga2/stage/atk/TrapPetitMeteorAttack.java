/*
 * Implements a falling-meteor trap whose parameters include a drop-range cylinder, serialized as
 * an object after the superclass fields. Like the jump trap, the context arms once and then lets
 * each target be hit again after every second of accumulated pierced time. checkObj damages every
 * matching player it finds, pushing them from the attack position toward the player. Only an
 * ItemModel parent deals damage; any other parent prints a message and ends the scan.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Cylinder;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

/**
 * 与えた点の範囲のスカイからメテオ隕石落下
 */
public class TrapPetitMeteorAttack extends AttackParam {
	
	public Cylinder pointDropRange;

	
	public TrapPetitMeteorAttack(){
		// Created up front so that writeExternal writes a non-null cylinder.
		pointDropRange = new Cylinder();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(pointDropRange);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// The cylinder is replaced by the one read from the stream.
		pointDropRange = (Cylinder) in.readObject();
	}

	public AttackContext getContext() {
		return new Context();
	}

	public class Context extends AttackContext {
		private int hitInterval;

		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0;
			time = 0;
			size = m.envboxbody.r;
			damage = 0;
			maphitout = false;
			hitefx = -1;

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
					// Skips the owner unless selfhit is set.
					if (!getAttackParam().selfhit && pm == parent) {
						continue;
					}
					if (!isPierced(pm.getID())
							&& (pm.state & 0x2a) != 0) {
						float r = pm.check(hitRect, v, hitResult, 2);
						if (r >= 0 && r <= hitLen) {
							// The hit vector points from the attack position to the player.
							hvec.set(pm.pos).sub(pos);
							if (parent instanceof ItemModel) {
								float head = ((ItemModel) parent).dir;
								if ((pm.state & 8) != 0) {
									float ofs = KMath
											.getSubDir(head, pm.dir);
									//横向きが+1 後方or前方向きが０になるように
									float magna = 1 - Math.abs((Math.abs(ofs) - KMath
											.D2R(90))
											/ KMath.D2R(90));
									magna = (ofs >= 0) ? magna : -magna;
									head += KMath.rndf(KMath.D2R(22.5f))
											* magna;
									head = KMath.unitdir(head);
								}
								//TODO とりあえずさし当たりガードはしないよ
								giveDamage(pm, getAttackParam(), pos,
										hvec,
										parent);
							} else {
								System.out.println("あっちゃいかんやろ parent = "
										+ parent.getClass());
								return tobj;
							}
						}
					}
				}
			}
			return tobj;
		}

		public AttackParam getAttackParam() {
			return TrapPetitMeteorAttack.this;
		}

		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}

	}
}
