/*
 * Keeps an AI idle in repeated 10-unit waits until its mode is set to 96 from outside this class.
 * It then runs one SeqFirstConduct sequence and, once that ends, hands over to mode 80 by way of
 * 97.
 */
package ga2.stage.ai;

public class AiOnStandby
	extends AiController.AiSequential {

	public AiOnStandby() {
		super(1);
	}

	protected void sequenceManager() {
		switch (mode()) {
			case 0:
				// No break here, so the first tick also sets the 10-unit wait in case 95.
				mode(95);

			case 95:
				setWait(10f);
				break;

			case 96:
				if (phase == 0) {
					addSequence(new SeqFirstConduct());
					phase = 1;
				}
				if (isEnd()) {
					mode(97);
				}
				break;

			case 97:
				mode(80);
				break;
		}
	}
}
