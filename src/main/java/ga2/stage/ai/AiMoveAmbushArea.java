/*
 * Runs the same search-and-face loop without leaving the spot: a failed search or a lost target
 * returns to 81 with a fresh wait, and mode 82 is turned straight back into 81.
 */
package ga2.stage.ai;

/**
 * AIオブジェクトmove指定
 * 待ち伏せ（エリア移動なし）：その場で敵を探し、見つけたらその方向を向く
 */

public class AiMoveAmbushArea extends AiManagerSequential {

	/**
	 * コンストラクタ
	 */
	public AiMoveAmbushArea(){
		super(27);
	}

	@Override
	protected void sequenceManager(){
		float wait = ai.getThinktime(2F,1F);
		switch(mode()){
		case 0 :	// 待機中
			setSequence(ai.lookat);
			mode(81);
			break;
		case 80 :	// 敵切り替え
			ai.targetModel = ((CtrManager)ai).getAreaTargetModel();
			setSequence(ai.lookat);
			if (ai.targetModel == null){
				mode(81);
				wait = ai.getThinktime(2F,1F);
				break;
			}
			ai.lookat.setPos(ai.target().pos, wait*0.85F);
			break;
		case 81 : 	// エネミーサーチ
			wait = sequenceSearch(wait);
			if (mode() == 81 && ai.targetModel != null){
				mode(80);
			} else {
				// This overrides any mode the search set, including 82, so area movement is not
				// entered from here.
				mode(81);
				wait = ai.getThinktime(2F,1F);
			}
			break;
		case 82 :		// エリア移動は行わずサーチに戻す
			mode(81);
			break;
		}
		setWait(wait);
	}
}
