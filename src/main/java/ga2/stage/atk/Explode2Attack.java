/*
 * ExplodeAttack variant whose knockback direction can drop its x or z part. It adds one flag byte,
 * dlimit, after the parent's serialized fields. Its Context runs the same fixed-position blast
 * loop with two differences: it does not skip the attack source, and it passes getAttacker as the
 * source.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class Explode2Attack extends ExplodeAttack {
	
	public Explode2Attack() {}

	public Explode2Attack(float s, float t) {
		super(s, t);
	}
	/*
	 * 除外する要素<br/>
	 * 1: x軸<br/>
	 * 2: z軸<br/>
	 */
	public Explode2Attack(float s, float t, int dlimit_) {
		super(s, t);
		dlimit = dlimit_;
	}
	
	int dlimit;
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(dlimit);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Read unsigned, so values 0..255 round-trip.
		dlimit = in.readByte() & 0xff;
	}

	@Override
	public AttackContext getContext() {
		return new Context();
	}

	public class Context extends AttackContext {
		Matrix pmat;
		float cdt;
		float lx,ly,lz;
		final Vector3D v_2 = new Vector3D();
		final Rect3D r_1 = new Rect3D();
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			attack = a;
			parent = m;
			pos.set(lpos);
			pos.transform(mat);
			cdt = 0;
		}

		@Override
		public int updateAttack(int dt) {
			// time here resolves to ExplodeAttack's field, since this class declares none of its
			// own.
			float fdt = Math.min(dt, Explode2Attack.this.time - cdt);
			cdt += fdt;
			float s = Explode2Attack.this.size;
			AmpedModel[] m = parent.getStage().getModels(r_1.set(pos.x, pos.y, pos.z, s, s, s));
			for (int l = 0; (l < m.length) && (m[l] != null); l++) {
				if (isPierced(m[l].getID())) continue;
				if (!Explode2Attack.this.selfhit && (m[l] == getAttacker())) continue;
				float r = m[l].check(r_1, v_2, 2);
				// The direction is built before the hit test: with dlimit 3 both x and z are
				// cleared, leaving only the vertical offset to normalize.
				v_2.set(m[l].envbox.x, m[l].envbox.y, m[l].envbox.z).sub(pos);
				if ((Explode2Attack.this.dlimit & 1) != 0) v_2.x = 0;
				if ((Explode2Attack.this.dlimit & 2) != 0) v_2.z = 0;
				if (r >= 0) {
					// Without pierceobj the loop stops at the first model actually damaged; failed
					// giveDamage calls move on to the next model.
					if (giveDamage(m[l], getAttackParam(), pos, v_2.normalize(), getAttacker())) {
						if (!getAttackParam().pierceobj) break;
					}
				}
			}
			if (cdt >= Explode2Attack.this.time) return 3;
			return 0;
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public AttackParam getAttackParam() {
			return Explode2Attack.this;
		}

		@Override
		public Matrix getMatrix(Matrix m) {
			return m.init().translate(pos);
		}
		
	}

}
