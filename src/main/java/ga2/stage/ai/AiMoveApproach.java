/*
 * Closes in on the current target by walking or dashing (84) or by jumping (86), as moveInfo.jump
 * selects, until it is within 2 units, then waits in mode 80 facing the target. If the gap grows
 * past 3, it resumes the approach. When the target is null, dead or no longer the area target, it
 * drops back to search (81). The destination field pos is shared with subclasses.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * AIオブジェクトmove指定
 * 敵に近づく（ダッシュ、飛ぶ、移動可）
 */
public class AiMoveApproach extends AiManagerSequential {

	/** 移動先座標 */
	protected Vector3D pos = new Vector3D();

	/**
	 * コンストラクタ
	 */
	public AiMoveApproach(){
		super(23);
	}

	@Override
	protected void sequenceManager(){
		float wait =  ai.getThinktime(1F);
		AmpedModel t;
		// A missing target forces the search before the switch reaches target().
		if (ai.target() == null){
			mode(81);
		}
		switch(mode()){
		case 0 : 	// 待機
			mode(81);
			break;
		case 80 :	// 敵切り替え
			if (ai.targetModel == null){
				mode(81);
				break;
			}
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				ai.setDir(0,false);
				mode(81);
				break;
			}
			Vector3D.velocity(ai.attach().pos, ai.target().pos, v);
			// Between 2 (arrival) and 3 the AI stays put, so small target moves don't restart the
			// approach.
			if (v.length() > 3F){
				mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
				break;
			}
			if (!isEnd()) break;
			addSequence(ai.lookat);
			ai.lookat.setPos(ai.target().pos, 2F);
			break;
		case 81 : 	// エネミーサーチ
			wait = sequenceSearch(wait);
			if (mode() == 81 && ai.targetModel != null){
				mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
			}
			break;
		case 82 :		// エリア移動
			wait = sequenceMoveArea(wait);
			break;
		case 84 : 	// 接近
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				mode(81);
				break;
			}
			switch (phase){
			case 0 :
				if (!isEnd()) break;	// 移動中
				if (Vector3D.length(ai.attach().pos, ai.target().pos) < 2F){
					// A zero wait makes mode 80 run on the very next call.
					wait = 0F;
					mode(80);
					break;
				}
				addSequence(ai.move);
				pos.set(ai.target().pos);
				ai.move.setPosi(pos);
				ai.move.dash = ((CtrManager)ai).moveInfo.dash;
				break;
			}
			break;
		case 86 :		// ジャンプ
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				mode(81);
				break;
			}
			switch (phase){
			case 0 :
				if (!isEnd()) break;	// ジャンプ動作中
				if (Vector3D.length(ai.attach().pos, ai.target().pos) < 2F){
					wait = 0F;
					mode(80);
					break;
				}
				addSequence(ai.jump);
				// v becomes the horizontal vector to the target, turned by a random yaw and added
				// to the own position, giving an absolute landing point as far away as the target;
				// hence abs = true.
				Vector3D.velocity(ai.attach().pos, ai.target().pos, v).y = 0F;
				v.slopeY(KMath.rndc(30F)).add(ai.attach().pos);
				ai.jump.setPos(v);
				ai.jump.abs = true;
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.target().pos, 1.5F+KMath.rndc(1F));
				wait = ai.getThinktime(0.5F,2F);
				break;
			}
			break;
		}
		setWait(wait);
	}
}
