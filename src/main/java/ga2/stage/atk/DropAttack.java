/*
 * Dropped weapon thrown along head and pitch, with its launch speed carried in size, then pulled
 * down until it lands, bounces once and starts its destroy script. start computes the world-space
 * velocity mv and resets shared flags on the parameter object. updateAttack steps a small mode
 * machine around the inherited open/close update.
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

/**
 * 武器を落とした際に使います.
 *
 */
public class DropAttack extends AttackParam {
	/*
	 * 発射角度です(度)
	 */
	public float head;
	/*
	 * 発射角度です(度)
	 */
	public float pitch;
	/*
	 * 武器の種類
	 */
	public int type;
	
	public DropAttack() {
		super();
	}

	public DropAttack(float head_, float pitch_, float speed_) {
		this.head = head_;
		this.pitch = pitch_;
		this.size = speed_;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Angles are stored as hundredths and size as thousandths in shorts; head 90.5 writes
		// 9050. The trailing zero byte is padding that readExternal reads and drops, so both sides
		// must stay in step.
		out.writeShort((int)(head * 100));
		out.writeShort((int)(pitch * 100));
		out.writeShort((int)(size * 1000));
		out.writeByte(type);
		out.writeByte(0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		head = in.readShort() * 0.01f;
		pitch = in.readShort() * 0.01f;
		size = in.readShort() * 0.001f;
		type = in.readByte();
		in.readByte();
	}
	
	@Override
	public AttackContext getContext() {
		return new Context();
	}
	
	public class Context extends AttackContext {

		@Override
		public DropAttack getAttackParam() {
			return DropAttack.this;
		}
		
		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			// size is read here as the launch speed before being overwritten with 0.2 below, so
			// another start on the same object launches at 0.2.
			mv.getVec(
					DropAttack.this.pitch,
					DropAttack.this.head).scale(DropAttack.this.size).transform0(mat).scale(1 / (float)Math.sqrt(mat.abs()));
			DropAttack.this.time = 0;
			DropAttack.this.autokill = false;
			DropAttack.this.pierceobj = true;
			DropAttack.this.piercemap = false;
			maphitout = false;
			DropAttack.this.size = 0.2f;
		}
		
		protected Vector3D mv = new Vector3D();

		@Override
		public int updateAttack(int dt) {
			speed = vec.set(mv).normalizef();
			float fdt = updateAttackOpen(dt);
			speed *= fdt * 0.001f;
			// Mode 0 returns before gravity, so the first step flies straight. Mode 1 waits for a
			// hit, then reflects mv.y at about 0.4 of its size, damps x and z, and moves to mode
			// 2, where the piece keeps falling.
			switch (mode()) {
			case 0:
				mode(1);
				return updateAttackClose();
			case 1:
				// 着地したら跳ね返る
				if (objhit || maphit) {
					mv.y = -mv.y * (0.4f + KMath.rndc(0.1f));
					mv.x *= 0.6f + KMath.rndc(0.2f);
					mv.z *= 0.6f + KMath.rndc(0.2f);
					attack.startScript("destroy");
					clearPierced();
					DropAttack.this.time = 300;
					mode(2);
				}
				break;
			case 2:
				break;
			default:
				return updateAttackClose();
			}
			// mv.y drops by 8 times fdt/1000: fdt 16 lowers it by 0.128, and the drop is capped at
			// -8.
			mv.y -= (fdt * 0.001f) * 8;
			if (mv.y < -8) mv.y = -8;
			return updateAttackClose();
		}

		@Override
		public void attackHit(AmpedModel m, int damage, String hs, int hsflag) {
		}

		@Override
		public void attacked(AmpedModel m, int damage, String hs, int hsflag) {
		}
		
	}

}
