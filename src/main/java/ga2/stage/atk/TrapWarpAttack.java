/*
 * Defines a trap attack parameter that carries a warp-out point, along with its serialisation and
 * copying. Its context stays at the start position, takes the model's body radius as size and
 * deals no damage. It uses the same per-second re-arm of hit tracking as the script trap. On the
 * server, it sends each newly touched player a player action event with the warp point's
 * coordinates and the player's current heading.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.event.PlayerActionEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class TrapWarpAttack extends AttackParam {

	public Vector3D pointWarpOut;
	
	public TrapWarpAttack() {
		pointWarpOut = new Vector3D();
	}
	
	public Vector3D getPointWarpOut() {
		return pointWarpOut;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The vector is written after the parent's fields, so readExternal must read them back in
		// that same order.
		out.writeObject(pointWarpOut);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		pointWarpOut = (Vector3D) in.readObject();
	}

	@Override
	public Object clone() {
		TrapWarpAttack c = (TrapWarpAttack) super.clone();
		// Gives the copy its own vector, so changing one trap's warp point does not move the
		// other's.
		c.pointWarpOut = new Vector3D();
		c.pointWarpOut.set(pointWarpOut);
		return c;
	}

	/**
	 * Returns super.clone() without the vector copy that clone makes, and returns null if that
	 * call throws.
	 */
	public Object cclone() {
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}
	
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
					// Unlike the script trap, this check lets any player group through; the parent
					// is skipped unless selfhit is set, and players already marked pierced are
					// skipped.
					if ((this.getAttackParam().selfhit || pm != parent)
							&& !isPierced(pm.getID())) {
						float r = pm.check(hitRect, v, hitResult, 2);
						
						if (r >= 0 && r <= hitLen) {
							hvec.set(pm.pos).sub(pos);
							if (!(this.parent instanceof ItemModel)) {
								System.out.println("あっちゃいかんやろ parent = " + parent.getClass());
								return tobj;
							}
							
							// The event is built and sent only on the server, so on a client a hit
							// here sends nothing.
							if (parent.getStage().isServer()) {
								PlayerActionEvent e = PlayerActionEvent.create1(pm, 24, 1);
								e.x = TrapWarpAttack.this.pointWarpOut.x;
								e.y = TrapWarpAttack.this.pointWarpOut.y;
								e.z = TrapWarpAttack.this.pointWarpOut.z;
								e.dir = pm.dir;
								pm.getStage().sendEvent(e);
							}

						}
					}
				}
			}
			return tobj;
		}

		@Override
		public AttackParam getAttackParam() {
			return (AttackParam)TrapWarpAttack.this;
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
	}
}
