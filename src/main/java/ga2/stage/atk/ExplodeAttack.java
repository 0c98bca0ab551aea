/*
 * Fixed-position blast: start places pos once through the spawn matrix, and every update until
 * time runs out damages models in a cube of size on each axis around it. Models already pierced,
 * the attacker unless selfhit, and the source are skipped. Knockback points from pos toward the
 * target box's x,y,z.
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

public class ExplodeAttack extends AttackParam {
	
	/**
	 * This hides AttackParam's time. Code holding an AttackParam reference sees the inherited
	 * field, not this.
	 */
	public float time;
	
	public ExplodeAttack() {}

	public ExplodeAttack(float s, float t) {
		size = s;
		time = t;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeShort((int)(size * 1000));
		// size is stored in thousandths. time is read back unsigned, so values up to 65535
		// round-trip and 70000 comes back as 4464.
		out.writeShort((int)(time));
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		size = in.readShort() * 0.001f;
		time = in.readShort() & 0xffff;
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
			// Clamped so cdt stops exactly at time; returning 3 then ends the attack.
			float fdt = Math.min(dt, ExplodeAttack.this.time - cdt);
			cdt += fdt;
			float s = ExplodeAttack.this.size;
			AmpedModel[] m = parent.getStage().getModels(r_1.set(pos.x, pos.y, pos.z, s, s, s));
			for (int l = 0; (l < m.length) && (m[l] != null); l++) {
				if (isPierced(m[l].getID())) continue;
				if (!ExplodeAttack.this.selfhit && (m[l] == getAttacker())) continue;
				if (isSource(m[l])) continue;
				float r = m[l].check(r_1, v_2, 2);
				if (r >= 0) {
					if (giveDamage(m[l], getAttackParam(), pos, v_2.set(m[l].envbox.x, m[l].envbox.y, m[l].envbox.z).sub(pos).normalize(), getAttackSource())) {
						// With pierceobj every model in range can be hit in one update; otherwise
						// the first successful hit ends the loop.
						if (!getAttackParam().pierceobj) break;
					}
				}
			}
			if (cdt >= ExplodeAttack.this.time) return 3;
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
			return ExplodeAttack.this;
		}

		@Override
		public Matrix getMatrix(Matrix m) {
			return m.init().translate(pos);
		}
		
	}

}
