/*
 * Drives an AI that searches for a target, then weaves toward it along diagonal waypoints. The
 * mode switch in sequenceManager moves from search (81) to zigzag approach (84), and drops back to
 * search when the area target changes or dies. Inside mode 84, phase 0 picks the starting side,
 * phase 1 advances the waypoint and watches the target's offset, and phases 2 and 3 flip the
 * lateral or forward side. changeCourse turns the current side flags into a new waypoint in pos
 * and hands it to ai.move.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.Vector3D;

public class AiMoveZigzag
	extends AiManagerSequential {

	public AiMoveZigzag() {
		super(24);
	}

	/**
	 * Current waypoint, reused in place by changeCourse and advanced in phase 1.
	 */
	private Vector3D pos = new Vector3D();
	/**
	 * Distance threshold used both for nudging the waypoint and for deciding that the target has
	 * crossed to the other side.
	 */
	private float switchLength = 1f;
	private boolean right;
	private boolean front;

	protected void sequenceManager() {
		float next = ai.getThinktime(1f);
		switch (mode()) {
			case 0:
				mode(81);
				break;
			case 81:
				next = sequenceSearch(next);
				// Only promotes to the zigzag mode if sequenceSearch left the mode unchanged and
				// found a target.
				if (mode() == 81 && ai.targetModel != null) {
					mode(84);
				}
				break;
			case 82:
				next = sequenceMoveArea(next);
				break;
			case 84:
				AmpedModel searchModel = ( (CtrManager) ai).getAreaTargetModel();
				// Zigzagging continues only while the area target is still the one being chased
				// and is alive; otherwise control falls through to the reset below.
				if (searchModel == ai.targetModel && ai.targetModel.isDead() == false) {
					switch (phase) {
						case 0:
							if (isEnd() == false) {
								break;
							}
							Vector3D.velocity(ai.attach().pos, ai.target().pos, v);
							// Initial sides come from the target's offset; for example v = (-2, 0,
							// 3) gives right false and front false.
							right = (v.x >= 0);
							front = (v.z <= 0);
							changeCourse();
							phase = 1;
							break;
						case 1:
							next = ai.getThinktime(0.3f);
							Vector3D.velocity(ai.attach().pos, pos, vt);
							float length = vt.normalizef();
							// When the AI is within switchLength of the waypoint, the waypoint is
							// pushed one unit further along the same direction so movement does
							// not stall.
							if (length < switchLength) {
								vt.scale(1f);
								pos.add(vt);
								ai.move.setPosi(pos);
							}

							Vector3D.velocity(ai.attach().pos, ai.target().pos, v);
							if (right) {
								// The target has passed more than switchLength to the opposite
								// side, so the lateral direction flips in phase 2.
								if (v.x < -switchLength) {
									phase = 2;
								}
							}
							else {
								if (v.x > switchLength) {
									phase = 2;
								}
							}
							if (phase == 1) {
								if (front) {
									if (v.z > 2f) {
										phase = 3;
									}
								}
								else {
									if (v.z < -2f) {
										phase = 3;
									}
								}
								// With no side crossing, the lateral direction also flips once the
								// current move sequence ends.
								if (phase == 1) {
									if (isEnd()) {
										phase = 2;
									}
								}
								else {
									// A forward crossing is pending here; the isRevitionH check
									// can still override it with a lateral flip.
									if (ai.move.isRevitionH()) {
										phase = 2;
									}
								}
							}
							else {
								if (ai.move.isRevitionV()) {
									phase = 3;
								}
							}
							break;
						case 2:
							right = !right;
							changeCourse();
							phase = 1;
							break;
						case 3:
							front = !front;
							changeCourse();
							phase = 1;
							break;
					}
					break;
				}
				// Reached when the target was lost or switched.
				ai.setDir(0, false);
				mode(81);
				break;
		}
		setWait(next);
	}

	private void changeCourse() {
		Vector3D.velocity(ai.attach().pos, ai.target().pos, v);
		// Leg length grows with the target's lateral offset; with v.x = 2, right true and
		// switchLength 1, it is |2 + 1| * 1.25 = 3.75.
		float length = Math.abs(v.x + (right ? switchLength : -switchLength)) * 1.25f;
		float head = front ? 105f : 75f;
		// next waypoint lies diagonally toward the current side
		pos.getVec(0f, right ? head : 360 - head).scale(length).add(ai.attach().pos);
		// Replaces the queued sequence with the move before the new waypoint is set.
		setSequence(ai.move);
		ai.move.setPosi(pos);
	}
}
