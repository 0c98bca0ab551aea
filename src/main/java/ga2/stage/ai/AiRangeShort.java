/*
 * Runs a close-range fighter that searches for an enemy, closes to attackRange, and queues
 * attacks. The mode switch in sequenceManager goes from search (81) or area move (82) through
 * approach (83, 84) to attack selection (50). It then waits in 80 for the queued sequences to end
 * before re-engaging or repositioning. setAttack picks attacks by distance bands scaled by a
 * judgment-based gamble. getDamageAction separately decides the reaction to being hit.
 */
package ga2.stage.ai;

import ga2.data.NPCInfo;
import ga2.stage.AmpedModel;

import java.util.ArrayList;

import raldelin.geom.Vector3D;

public class AiRangeShort
	extends AiController.AiSequential {

	public AiRangeShort() {
		super(11);
	}

	/**
	 * Returns 0, 1 or 2. Nothing happens unless state bit 0 or 1 is set. The probGuard roll is
	 * 0.75 of its base when only bit 0 is set and 0.5 when bit 1 is set, and a successful roll can
	 * then upgrade to 2 with probability probCounter * 0.1.
	 */
	protected int getDamageAction(AmpedModel model) {
		int action = 0;
		if ( (ai.attach().state & 3) != 0) {
			if ( (ai.attach().state & 2) == 0) {
				if (ai.getParam(1f) < ai.probGuard * 0.75f) {
					action = 1;
				}
			}
			else {
				if (ai.getParam(1f) < ai.probGuard * 0.5f) {
					action = 1;
				}
			}
			if (action == 1) {
				if (ai.getParam(1f) < ai.probCounter * 0.1f) {
					action = 2;
				}
			}
		}
		return action;
	}

	/**
	 * Base engagement distance used for approach, attack bands and retargeting.
	 */
	float attackRange = 1.5f;

	protected void sequenceManager() {
		float next = ai.getThinktime(3f);

		switch (mode()) {
			case 0:
				mode(81);
				break;

				case 50:
					Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
					float length = v.length();
					if (setAttack(length)) {
						// A long wait is set after queuing attacks, so mode 80 mainly advances
						// through isEnd.
						next = 10f;
					}
					else {
						next = 0.5f + ai.gambleParam(1f, ai.judgment);
					}
					mode(80);
					break;

				case 80:
					if (ai.targetModel == null || ai.targetModel.isDead()) {
						mode(81);
						break;
					}
					if (isEnd()) {
						Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
						length = v.length();
						float gamble = ai.getParam(1f);
						// About a 90% roll, provided getParam spreads over [0, 1), to attack again
						// straight away when the target is standing and within a judgment-widened
						// range.
						if (gamble > 0.1f && ai.target().isDown() == false) {
							if (length < attackRange + ai.gambleParam(attackRange, ai.judgment)) {
								next = ai.getThinktime(0.5f);
								mode(50);
								break;
							}
						}
						next = ai.getThinktime(1f);
	
						addSequence(ai.lookat);
						ai.lookat.setPos(ai.targetModel.pos, next * 0.01f);
						// The pose sequence is added only when the target is out of range; it
						// shortens the wait to 1.
						if (length > attackRange) {
							addSequence(ai.pose);
							next = 1f;
						}
						mode(83);
					}
					break;

			case 81:
				next = sequenceSearch(next);
				// Extra pose sequences are queued only when the search asked for a long wait and
				// nothing is animating.
				if (next >= 2.5f) {
					if (ai.attachModel.getRunningKFrame() == null) {
						if (isEnd()) {
							addSequence(ai.pose);
							next = 1f;
						}
					}
				}
				break;

			case 82:
				next = sequenceMoveArea(next);
				if (isEnd() && next >= 2.5f) {
					addSequence(ai.pose);
					next = 1f;
				}
				break;

			case 83:
				if (phase == 0) {
					addSequence(ai.move);
					ai.move.setSepaShift(ai.targetModel.pos);
					addSequence(ai.lookat);
					if (isEnd() && next >= 2.5f) {
						addSequence(ai.pose);
						next = 1f;
					}
					phase = 1;
				}
				mode(84);
				break;

			case 84:
				AmpedModel searchModel = getAreaEnemy();
				if (searchModel == null || ai.targetModel.isDead()) {
					mode(81);
					break;
				}
				if (phase == 0 && isEnd()) {
					addSequence(ai.move);
					ai.move.setSepaRange(ai.targetModel.pos, attackRange);
					phase = 1;
				}
				Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
				length = v.length();

				Vector3D.velocity(ai.attachModel.pos, searchModel.pos, v);

				// Switches to the area enemy when the current target is much farther away; with
				// the area enemy at 2, the threshold is max(3, 3.5) = 3.5, so a target at 4 is
				// replaced.
				if (length > Math.max(v.length() * 1.5f, 3.5f)) {
					ai.targetModel = searchModel;
					setSequence(ai.move);
					ai.move.setSepaRange(ai.targetModel.pos, attackRange);
				}

				Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
				length = v.length();

				if (isEnd()) {
					next = ai.getThinktime(0.75f);
					mode(50);
				}
				else if (length < attackRange) {
					next = ai.getThinktime(0.25f);
					mode(50);
				}
				break;
		}

		setWait(next);
	}

	/**
	 * Shared filter; states is overwritten before each filtered lookup.
	 */
	private NPCInfo.TecFilter tec = new NPCInfo.TecFilter();

	/**
	 * Clears the queue and returns true only if at least one attack was queued. Distance bands use
	 * the gamble value; with gamble 0.4, under 1.8 queues a combo, under 2.1 queues a single
	 * state-8 attack, and beyond that three unfiltered attacks are queued when gamble < 0.5, or
	 * one state-272 attack otherwise.
	 */
	boolean setAttack(float length) {
		clearSequence();

		float gamble = ai.gambleParam(1f, ai.judgment);
		float chal = ai.challengeParam(1f, ai.judgment);
		// Combo count comes from a courage-scaled roll; only the closest band uses it.
		int comb = (int) (4.5f * ai.getParam(ai.courage));
		ArrayList attack;
		int no;
		if (chal < 0.75f) {//探知のみ
			return false;
		}
		attack = getAttackList();
		if (attack.size() == 0) {
			System.out.println("getAttackList faled:" + ai.npcInfo.getID());
			setNoGuardTime(3f);
			return false;
		}

		if (length < attackRange + attackRange * 0.5f * gamble) { //乱舞
			attack = getAttackList(null);
			if (attack.size() == 0) {
				return false;
			}
			// The index is the truncation of getParam(min(size, 2.5)), so it stays within the
			// first three entries as long as getParam stays below its argument.
			no = (int) ai.getParam(Math.min(attack.size(), 2.5f));
			( (SeqAttack) attack.get(no)).setComboCount(comb);
			addSequence( (SeqAttack) attack.get(no));
		}
		else if (length < attackRange + attackRange * gamble) {
			tec.states = 8;
			attack = getAttackList(tec);
			if (attack.size() == 0) {
				return false;
			}
			no = (int) ai.getParam(Math.min(attack.size(), 2.5f));
			( (SeqAttack) attack.get(no)).setComboCount(0);
			addSequence( (SeqAttack) attack.get(no));
		}
		else if (gamble < 0.5f) {
			attack = getAttackList();
			if (attack.size() == 0) {
				return false;
			}
			no = (int) ai.getParam(Math.min(attack.size(), 2.5f));
			( (SeqAttack) attack.get(no)).setComboCount(0);
			addSequence( (SeqAttack) attack.get(no));
			attack = getAttackList();
			if (attack.size() == 0) {
				return false;
			}
			no = (int) ai.getParam(Math.min(attack.size(), 2.5f));
			( (SeqAttack) attack.get(no)).setComboCount(0);
			addSequence( (SeqAttack) attack.get(no));
			attack = getAttackList();
			if (attack.size() == 0) {
				return false;
			}
			no = (int) ai.getParam(Math.min(attack.size(), 2.5f));
			( (SeqAttack) attack.get(no)).setComboCount(0);
			addSequence( (SeqAttack) attack.get(no));
		}
		else {
			tec.states = 272;
			attack = getAttackList(tec);
			if (attack.size() == 0) {
				return false;
			}
			addSequence( (SeqAttack) attack.get( (int) ai.getParam(Math.min(attack.size(), 5f))));
			// Only the farthest band sets an event time.
			ai.setEventTime(250);
		}
		setNoGuardTime(3f);
		return true;
	}

	private ArrayList getAttackList() {
		return getAttackList(null);
	}
}
