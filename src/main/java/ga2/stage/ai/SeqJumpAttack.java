/*
 * Sequence step that issues one jump attack toward the current target. start clears both flags,
 * the first update sends the event with state 272 and the stored times, and later calls return
 * false.
 */
package ga2.stage.ai;

import raldelin.geom.Vector3D;

/**
 * ジャンプ攻撃イベントをつくるシーケンスです。
 *
 */
public class SeqJumpAttack extends AiController.AiSequential.Sequence {
	private int atkid;

	private int jumpTime, attackTime;

	private boolean jumped, attacked;

	public SeqJumpAttack() {
		super(12);
		setAtkid(0);
		jumpTime = 500;
		attackTime = 500;
	}

	public void setAtkid(int atkid) {
		this.atkid = atkid;
	}

	public void setTime(int jumpTime, int attackTime) {
		this.jumpTime = jumpTime;
		this.attackTime = attackTime;
	}

	@Override
	protected void start() {
		jumped = false;
		attacked = false;
	}

	@Override
	protected boolean updateSequence() {
		if (attacked && jumped) return false;

		// With no target, the direction stays 0 and the target id stays -1.
		int dir = 0, targetid = -1;
		if (ai.targetModel != null) {
			Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
			dir = ai.getDir(v);
			targetid = ai.targetModel.getID();
		}

		setEventAttack(atkid, 272, 0, 0, dir, targetid);
		// The attack time is passed before the jump time, and both default to 500.
		ai.setEventTime(attackTime, jumpTime);

		attacked = true;
		jumped = true;
		ai.setStandbyFlush();

		setWait(0.5f);

		return true;
	}
}
