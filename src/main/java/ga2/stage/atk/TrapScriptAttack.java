/*
 * Defines a trap attack parameter whose context sits on the spawning model's body box, deals no
 * damage of its own, and re-arms its hit tracking every second once something has been hit. On
 * each tick, updateAttack wraps a two-step mode switch in the open/close update. checkObj looks up
 * models in hitRect and passes each qualifying player hit to giveDamage with this parameter.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class TrapScriptAttack extends AttackParam {
	public String scp;
	public int argi;
	public Object argv;

	@Override
	public AttackContext getContext() {
		return new Context();
	}

	public class Context extends AttackContext {
		private int hitInterval;

		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0;
			time = 0;
			// Shifts the start position by the body box centre offset and uses the box radius as
			// size, so the hit area covers the spawning model's body.
			pos.add(m.envboxbody.x, m.envboxbody.y, m.envboxbody.z);
			size = m.envboxbody.r;
			damage = 0;
			maphitout = false;
			hitefx = -1;
		}

		@Override
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			switch (mode()) {
			case 0:
				hitInterval = 0;
				setPierced();
				mode(1);
				break;
			case 1:

				// Once anything is marked, dt is summed; when the sum reaches 1000, setPierced
				// runs again and the count restarts. For example, with dt 16 the trap re-arms
				// after 63 ticks (1008).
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

		@Override
		protected float checkObj(Vector3D point, Vector3D v) {
			float tobj = hitLen;
			AmpedModel[] m = parent.getStage().getModels(hitRect, v);
			for (int i = 0; i < m.length && m[i] != null; i++) {

				if (m[i] instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel) m[i];
					// Only players in groups 0, 1, 2 or 4 are tested, and only if they are not yet
					// marked pierced; the parent itself is tested only when selfhit is set.
					if (
					(pm.getGroup() == 0
							|| pm.getGroup() == 4 || pm.getGroup() == 1 || pm.getGroup() == 2)
							&& (this.getAttackParam().selfhit || pm != parent)
							&& !isPierced(pm.getID())) {
						float r = pm.check(hitRect, v, hitResult, 2);

						if (r >= 0 && r <= hitLen) {
							hvec.set(pm.pos).sub(pos);
							if (!(this.parent instanceof ItemModel)) {
								System.out.println("あっちゃいかんやろ parent = " + parent.getClass());
								return tobj;
							}
							float head = ((ItemModel) parent).dir;
							if ((pm.state & 8) != 0) {
								float ofs = KMath.getSubDir(head, pm.dir);
								float magna = 1 - Math.abs((Math.abs(ofs) - KMath.D2R(90)) / KMath.D2R(90));
								magna = (ofs >= 0 ? magna : -magna);
								head += KMath.rndf(KMath.D2R(22.5f)) * magna;
								head = KMath.unitdir(head);
							}
							giveDamage(pm, this.getAttackParam(), pos, hvec, parent);

						}
					}
				}
			}
			return tobj;
		}

		@Override
		public AttackParam getAttackParam() {
			return (AttackParam) TrapScriptAttack.this;
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}
	}
}
