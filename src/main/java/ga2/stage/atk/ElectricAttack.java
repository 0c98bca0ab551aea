/*
 * Stationary electric area attack that lasts 300 and deals 10 damage, both set on the shared
 * parameter object at start. Each update runs the inherited open/close step with its own thin hit
 * box and an object check that damages every eligible model without stopping the attack.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.StagePartsModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

/**
 * 電気用範囲攻撃.
 *
 */
public class ElectricAttack extends AttackParam {
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}

	public class Context extends AttackContext {
		@Override
		public ElectricAttack getAttackParam() {
			return ElectricAttack.this;
		}

		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0;
			ElectricAttack.this.time = 300;
			ElectricAttack.this.damage = 10;
			ElectricAttack.this.pierceobj = true;
			ElectricAttack.this.piercemap = false;
			maphitout = false;
		}

		@Override
		protected void updateHitRect() {
			// Flat box just under pos, given 6, 0.05 and 4 for its x, y and z sizes.
			hitRect.set(pos.x, pos.y - 0.25f, pos.z, 6, 0.05f, 4);
		}

		@Override
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			// The mode changes to 1 right after, so setPierced runs on the first update only.
			if (mode() == 0) {
				setPierced();
				mode(1);
			}
			return updateAttackClose();
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
		private Vector3D hvec = new Vector3D();
		@Override
		protected float checkObj(Vector3D point, Vector3D v) {
			float tobj = hitLen;
			AmpedModel[] m = parent.getStage().getModels(hitRect, v);
			for (int i = 0; (i < m.length) && (m[i] != null); i++) {
				if (m[i] instanceof StagePartsModel) continue;
				if (isPierced(m[i].getID())) continue;
				float r = m[i].check(hitRect, v, hitResult, 2);
				if ((r >= 0) && (r <= hitLen)) {
					hvec.getVec(10.0f, getEvRandom(180.0f));
					giveDamage(m[i], getAttackParam(), pos, hvec, parent);
				}
			}
			return tobj;
		}
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
	}

}
