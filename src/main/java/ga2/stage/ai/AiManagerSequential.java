/*
 * Adds area tracking to target search. sequenceSearch refreshes the NPC's area, fetches the target
 * through CtrManager, and switches to mode 82 for area movement when no area is found for the NPC
 * or its area differs from the target's.
 */
package ga2.stage.ai;

public class AiManagerSequential extends AiController.AiSequential
{
	public AiManagerSequential(int type)
	{
		super(type);
	}

	@Override
	protected float sequenceSearch(float next)
	{
		// 自分のエリアが不明なら直前のターゲットエリアを控えておく
		int lastAreaNo = ai.areaNo;
		if ( lastAreaNo < 0 ) {
			lastAreaNo = ai.targetAreaNo;
		}
		ai.areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.areaNo);
		if ( ai.areaNo < 0 ) {
			// エリア外ならエリア移動へ
			ai.targetAreaNo = lastAreaNo;
			mode(82);
			return next;
		}
		ai.targetModel = ((CtrManager)ai).getTargetModel();
		if ( ai.targetModel != null ) {
			ai.targetAreaNo = getRootInfo().getAreaNo(ai.targetModel.envbox, ai.areaNo);
			if ( ai.areaNo != ai.targetAreaNo ) {
				ai.areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.targetAreaNo);
			}
			// ターゲットと別エリアならエリア移動へ
			if ( ai.areaNo >= 0 && ai.areaNo != ai.targetAreaNo ) {
				mode(82);
			}
			next = 0;
		}
		return next;
	}
}
