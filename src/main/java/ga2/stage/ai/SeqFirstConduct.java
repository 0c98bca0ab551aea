/*
 * One-shot step: if the NPC info has a nonzero first emotion, it queues that emotion event at 0,
 * sets it and flushes standby, and it always returns false.
 */
package ga2.stage.ai;

import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;

public class SeqFirstConduct extends AiController.AiSequential.Sequence {
	public SeqFirstConduct() {
		super(1);
	}

	/**
	 * 最初のエモーションが設定されていればそのイベントを発行する
	 */
	@Override
	protected boolean updateSequence() {
		PlayerEvent pe = null;
		if (ai.npcInfo.firstemotion != 0) {
			pe = PlayerEmotionEvent.create(ai.attach(), ai.npcInfo.firstemotion);
		}

		if (pe != null) {
			addSequenceEvent(pe, 0);
			setSequenceEvent();
			ai.setStandbyFlush();
		}

		return false;
	}
}
