/*
 * Sequence step that issues one attack event per run. start clears the attacked flag and the
 * team-hit flag. While the attack lock is held, updateSequence waits. Once the lock is released,
 * it sends the event with the stored state, count and requires values, aimed at the target if one
 * exists. nextAttack then supplies the combo button until the combo ends.
 */
package ga2.stage.ai;

import ga2.stage.PlayerModel;

import raldelin.geom.Vector3D;

/**
 * 攻撃イベントをつくるシーケンスです。
 *
 */
public class SeqAttack extends AiController.AiSequential.Sequence {
	/** 攻撃のID */
	int atkid;

	/** ステート条件のパラメーター */
	private int state;

	/** ステート条件のカウントパラメーター */
	private int count;

	/** ステート条件の変更要求パラメーター */
	private int requires;

	/** 連続コンボで出すボタン */
	private int comboButton;

	/** 基本コンボの回数 */
	private int comboCount;

	/**
	 * Set once the event is sent. After that, updateSequence returns false.
	 */
	private boolean attacked;

	public float length;

	public SeqAttack() {
		super(11);
		// The defaults are state, count and requires 0 and comboButton 1. comboCount stays 0, so
		// no follow-up presses happen unless setComboCount is called.
		setAtkid(0);
		comboCount = 0;
	}

	@Override
	protected void start() {
		attacked = false;
		ai.hitTeamAttack = false;
	}

	/**
	 * コンボの回数（引数によらず100に設定される）
	 * @param comboCount
	 */
	public void setComboCount(int comboCount) {
		this.comboCount = 100;
	}

	public void setAtkid(int atkid) {
		setAtkid(atkid, 0, 0, 0, 1);
	}

	public void setAtkid(int atkid, int state, int count, int requires, int comboButton) {
		this.atkid = atkid;
		this.state = state;
		this.count = count;
		this.requires = requires;
		this.comboButton = comboButton;
	}

	/**
	 * ステート条件を満たしているかを判定する。
	 * @param mask
	 * @return
	 */
	public boolean isState(int mask) {
		// True when state shares any bit with mask.
		if ((state & mask) != 0) {
			return true;
		}
		return false;
	}

	public boolean isRequires(int req) {
		if (requires == req) {
			return true;
		}
		return false;
	}

	public int getButton(){
		return comboButton;
	}

	public int getState(){
		return state;
	}

	public int getRequires(){
		return requires;
	}

	/**
	 * 攻撃できるなら攻撃イベントを一度だけ発行し、ロック中なら解除まで待つ
	 */
	@Override
	protected boolean updateSequence() {
		if (attacked) return false;

		// When the lock is held, the wait is atklock - getTime() + 100. For example, atklock 1500
		// at time 1200 waits 400.
		if (ai.unlockAttack) { // 攻撃ロック中じゃない
			int dir = 0, targetid = -1;

			if (ai.targetModel != null) {
				// Aims at the target when direction correction is on or the attached model is not
				// a player. Otherwise, it uses the player's current facing.
				if (ai.atkDirCorrection || !(ai.attachModel instanceof PlayerModel)) {
					// ターゲットの方向へ向ける
					Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
					dir = ai.getDir(v);
				} else {
					dir = ai.getDir(((PlayerModel)ai.attachModel).dir);
				}
				targetid = ai.targetModel.getID();
			}

			setEventAttack(atkid, state, count, requires, dir, targetid);

			attacked = true;
			ai.setStandbyFlush();

			setDir(0, false);
		} else {
			// ロック中
			setWait(ai.attach().atklock-getTime()+100);
		}

		return true;
	}

	@Override
	protected int nextAttack(int comboIdx) {
		if (ai.hitTeamAttack) return 0;
		// 0 ends the combo. This happens once a team-hit flag is set or comboIdx reaches
		// comboCount; with comboCount 100, index 3 returns comboButton.
		return comboIdx < comboCount ? comboButton : 0;
	}

	@Override
	public String toString() {
		return getClass().getName()+"@"+"button = "+comboButton
		+", state = "+state+", requires = "+requires;
	}
}
