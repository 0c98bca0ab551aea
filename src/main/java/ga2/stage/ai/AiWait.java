/*
 * Holds an AI in place. With no base position set, it keeps turning to look at whatever getEnemy
 * returns each think. With a base position set, it walks there exactly and then faces the look-at
 * point if one was given.
 */
package ga2.stage.ai;

import raldelin.geom.Vector3D;

public class AiWait
	extends AiController.AiSequential {

	private Vector3D basePosition;
	private Vector3D lookAtPoint;

	/**
	 * Lazily allocates its own vector and loads the given one into it via set.
	 */
	public void setBasePosition(Vector3D posi) {
		if (basePosition == null) {
			basePosition = new Vector3D();
		}
		basePosition.set(posi);
	}

	public void setLookAtPoint(Vector3D posi) {
		if (lookAtPoint == null) {
			lookAtPoint = new Vector3D();
		}
		lookAtPoint.set(posi);
	}

	public AiWait() {
		super(0);
	}

	protected void sequenceManager() {
		float next = ai.getThinktime(0.5f, 3f);

		switch (mode()) {
			case 0:
				if (basePosition == null) {
					mode(80);
					break;
				}
				mode(84);
				break;

			case 80:
				// Re-evaluated every tick, so the look target follows whichever enemy getEnemy
				// reports.
				ai.targetModel = getEnemy();
				if (ai.targetModel != null) {
					addSequence(ai.lookat);
					ai.lookat.setPos(ai.targetModel.pos);
				}
				break;

			case 84:
				if (phase == 0) {
					addSequence(ai.move);
					// A range of 0 asks the move to reach the base position itself rather than
					// stop short of it.
					ai.move.setSepaRange(basePosition, 0f);
					phase = 1;
				}
				// The look-at is queued again on every tick after the move ends, as long as a
				// point is set.
				if (isEnd() && lookAtPoint != null) {
					addSequence(ai.lookat);
					ai.lookat.setPos(lookAtPoint);
				}
				break;

		}

		setWait(next);
	}
}
