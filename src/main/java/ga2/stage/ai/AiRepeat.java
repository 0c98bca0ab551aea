/*
 * Queues the given sequence three times, waits for all three to finish, and then queues three
 * more, repeating for as long as the controller runs. The first tick uses a zero wait, so the
 * first batch starts at once.
 */
package ga2.stage.ai;

public class AiRepeat
	extends AiController.AiSequential {

	public AiRepeat(Sequence seq) {
		super(99);
		this.seq = seq;
	}

	Sequence seq = null;

	protected void sequenceManager() {
		float next = 3f;

		switch (mode()) {
			case 0:
				next = 0f;
				mode(101);
				break;

			case 80:
				if (isEnd()) {
					mode(101);
				}
				break;

			case 101:
				addSequence(seq);
				addSequence(seq);
				addSequence(seq);
				// The long wait leaves isEnd in mode 80 to restart the batch.
				next = 100f;
				mode(80);
				break;
		}
		setWait(next);
	}
}
