/*
 * Moves to an offset from the target, taken from the current move info and rotated by the target's
 * facing, then turns to that facing plus ofs.dir and checks the position again. A changed or dead
 * area target sends it back to search.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;

/**
 * AIオブジェクトmove指定
 * ターゲットの向きを基準にしたオフセット位置へ移動する
 */

public class AiMoveTargetOfs extends AiManagerSequential {

	/**
	 * コンストラクタ
	 */
	public AiMoveTargetOfs(){
		super(25);
	}

	@Override
	protected void sequenceManager(){
		float wait = ai.getThinktime(1F);
		switch(mode()){
		case 0 :	// 待機中
			mode(81);
			break;
		case 80 :	// 向き調整
			AmpedModel t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				ai.setDir(0,false);
				mode(81);
				break;
			}
			if (!isEnd()) break;
			wait = ai.getThinktime(2.0F,1F);
			addSequence(ai.lookat);
			ai.lookat.setToDir(KMath.R2D(ai.target().getToDir()) + ofs.dir);
			// Returning to 84 derives the point again, so the AI follows a moving target.
			mode(84);
			break;
		case 81 : 	// エネミーサーチ
			wait = sequenceSearch(wait);
			if (mode() == 81 && ai.targetModel != null){
				mode(84);
				if (((CtrManager)ai).moveInfo.jump) mode(86);
			}
			break;
		case 82 :		// エリア移動
			wait = sequenceMoveArea(wait);
			break;
		case 84 : 	// オフセット位置へ移動
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				mode(81);
				break;
			}
			if (!isEnd()) break;
			// move() must be a CtrManager.MoveTargetOfs here, or the cast throws.
			ofs.set(((CtrManager.MoveTargetOfs)((CtrManager)ai).move()).getOfs());
			ofs.slopeY(KMath.R2D(ai.target().getToDir())).add(ai.target().pos);
			// The AI has arrived when within 1 unit, or once a move was issued (phase 1) and
			// isRevition reports true.
			if (Vector3D.length(ofs, ai.attach().pos) <= 1 ||
					(phase == 1 && ai.move.isRevition())){
				mode(80);
				break;
			}
			addSequence(ai.move);
			ai.move.setPosi(ofs);
			phase = 1;
			break;
		}
		setWait(wait);
	}
	Position ofs = new Position();
}
