/*
 * Drives a strike that first flies straight up, then reappears 12 units above its target and
 * falls. Only targetId is serialized. The Context advances through its modes using its own timer,
 * which accumulates every dt and is reset to zero at each phase change. noattack stays true until
 * the fall begins, so the rise and the hover cannot deal damage.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

/**
 * 上昇した後、目標の上空から降下してくる攻撃。
 */
public class OmMissileAttack extends AttackParam {

	public int targetId;

	@Override
	public AttackContext getContext() {
		return new Context();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(targetId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		targetId = in.readInt();
	}

	public class Context extends AttackContext {
		protected int timer;

		protected Vector3D mv = new Vector3D();

		@Override
		public void start(Attack a, AmpedModel m, Matrix mat, Vector3D lpos) {
			super.start(a, m, mat, lpos);
			size = .25f;
			pierceobj = true;
			time = 0;
			timer = 0;
			noattack = true;
		}

		@Override
		public int updateAttack(int dt) {
			updateAttackOpen(dt);
			timer += dt;
			switch (mode()) {
			case 0:
				vec.set(0, 1, 0);
				speed = 7.5f;
				mode(1);
				break;
			case 1: // 上昇
				// After 1.5 s of rising at 7.5 (about 11 units), the missile is moved rather than
				// flown to its drop point.
				if (timer >= 1500) {
					AmpedModel am = parent.getStage()
							.getModel(targetId);
					if (am instanceof PlayerModel) {
						PlayerModel pm = (PlayerModel) am;
						pos.set(pm.pos);
					} else {
						// A target that is not a player picks one of five slots around the parent,
						// for example targetId -7 gives slot 2 and the argument 216.
						int no = (targetId < 0 ? -targetId : targetId) % 5;
						pos.getVec(0, no * 72 + 72).scale(2);
						pos.add(parent.pos);
					}
					pos.y += 12;
					speed = 1f;
					timer = 0;
					mode(2);
				}
				break;
			case 2: // 落下開始
				attack.startScript("drop");
				mode(3);
				break;
			case 3: // 待機
				// It hovers 1500 ms after the drop script before it becomes harmful.
				if (timer >= 1500) {
					noattack = false;
					vec.set(0, -1, 0);
					speed = 15;
					timer = 0;
					mode(4);
				}
				break;
			case 4: // 降下中
				// If nothing stops it within 5 s of falling, time=1 makes updateAttackClose end
				// the attack.
				if (timer >= 5000) {
					time = 1;
				}
				break;
			}
			return updateAttackClose();
		}

		@Override
		public AttackParam getAttackParam() {
			return OmMissileAttack.this;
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
