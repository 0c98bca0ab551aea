/*
 * Plays one random pose from the NPC's poseList as an emotion event, unless an emotion is already
 * running. It returns false in every case, so it runs a single step.
 */
package ga2.stage.ai;

import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;

import raldelin.geom.KMath;

public class SeqPose extends AiController.AiSequential.Sequence{
	public SeqPose(){
		super(2);
	}
	@Override
	protected boolean updateSequence(){
		if(ai.attach().isEmotionRunning()){
			return false;
		}
		if(ai.npcInfo!=null&&ai.npcInfo.poseList!=null){
			int count = ai.npcInfo.poseList.length;
			if(count>0){
				int no = KMath.rndi(count);
				PlayerEvent pe = 
					PlayerEmotionEvent.create(ai.attach(),ai.npcInfo.poseList[no]);
				addSequenceEvent(pe, 0);
				setSequenceEvent();
			}
		}
			
		
		return false;
	}
}
