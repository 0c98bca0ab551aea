/*
 * Implements a trap that damages only the model that owns it. start zeroes speed and time, sets
 * size 0.15, and turns off hit effects. On the first update in mode 0, updateAttack calls
 * setPierced and switches to mode 1, so that call happens once. checkObj scans models near
 * hitRect, damages only the parent with a zero direction vector, and always returns hitLen.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public class TrapAttack extends AttackParam {
	public TrapAttack() {
		super();
	}
	
	public class Context extends AttackContext {
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			speed = 0;
			time = 0;
			size = 0.15f;
			maphitout = false;
			hitefx = -1;
		}
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			if(mode() == 0) {
				setPierced();
				mode(1);
			}
			return updateAttackClose();
		}
		private Vector3D hvec = new Vector3D(0, 0, 0);
		protected float checkObj(Vector3D point, Vector3D v) {
			float tobj = hitLen;
			AmpedModel[] m = parent.getStage().getModels(hitRect, v);
			for(int i=0; i<m.length && m[i] != null; i++) {
				//自身との当たり判定だけ取る
				if(m[i] == parent) {
					giveDamage(m[i], getAttackParam(), pos, hvec, parent);
					break;
				}
			}
			// Returns hitLen unchanged whether or not damage was dealt.
			return tobj;
		} 
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) { }
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) { }
		public AttackParam getAttackParam() { return TrapAttack.this; }
	}
	public AttackContext getContext() { return new Context(); }
	/**
	 * Serialization adds no fields beyond the superclass.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}

}
