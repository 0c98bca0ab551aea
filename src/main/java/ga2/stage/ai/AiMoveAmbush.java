/*
 * Holds the AI in place: it searches (81), switches to 80 on a find to face the area target, and
 * may be sent to area movement (82) by the search.
 */
package ga2.stage.ai;

/**
 * AIオブジェクトmove指定
 * 待ち伏せ：その場で敵を探し、見つけたらその方向を向く
 */

public class AiMoveAmbush extends AiManagerSequential {

	/**
	 * コンストラクタ
	 */
	public AiMoveAmbush(){
		super(26);
	}

	@Override
	protected void sequenceManager(){
		float wait = ai.getThinktime(1.5F,2.0F);
		switch(mode()){
		case 0 :	// 待機中
			mode(81);
			break;
		case 80 :	// 敵切り替え
			ai.targetModel = ((CtrManager)ai).getAreaTargetModel();
			setSequence(ai.lookat);
			if (ai.targetModel == null){
				wait = ai.getThinktime(1.0F,2.0F);
				break;
			}
			// The turn is given 85% of the wait, e.g. 1.7 for a wait of 2.0.
			ai.lookat.setPos(ai.target().pos, wait*0.85F);
			break;
		case 81 : 	// エネミーサーチ
			wait = sequenceSearch(wait);
			if (mode() == 81 && ai.targetModel != null){
				mode(80);
			}
			if (mode() == 82){
				wait = ai.getThinktime(1.0F,2.0F);
			}
			break;
		case 82 :		// エリア移動
			wait = sequenceMoveArea(wait);
			break;
		}
		setWait(wait);
	}
}
