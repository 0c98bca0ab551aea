/*
 * Moves an AI to a nearby model and then signals completion. The think interval falls from 3 as
 * the challenge roll rises. Mode 81 picks the target with getNearModels, mode 84 moves to within 1
 * unit of it, and once the move ends the controller goes through 100 to mode 98.
 */
package ga2.stage.ai;

public class AiSearchItem
	extends AiController.AiSequential {

	public AiSearchItem() {
		super(10);
	}

	protected void sequenceManager() {
		float next = 3f - ai.challengeParam(2f, ai.judgment);

		switch (mode()) {
			case 0:
				mode(81);
				break;

			case 81:
				// The phase guard makes the lookup run once per entry into this mode.
				if (phase == 0) {
					phase = 1;
					ai.targetModel = ai.attachModel.getStage().getNearModels(7, ai.attachModel.pos);
					mode(84);
				}
				break;

			case 84:
				if (phase == 0) {
					phase = 1;
					addSequence(ai.move);
					ai.move.setSepaRange(ai.targetModel.pos, 1f);
				}
				if (isEnd()) {
					mode(100);
				}
				break;

			case 100:
				mode(98);
				break;
		}
		setWait(next);
	}
}
