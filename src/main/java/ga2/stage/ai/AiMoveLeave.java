/*
 * Keeps distance from the target. Mode 84 moves to a point 4 plus gambleParam units out along the
 * line from the target, randomly turned, and then waits facing it in 80. Mode 86 instead heads 7
 * units opposite the target's facing, or jumps past the target when it faces the AI at close
 * range. Each loops back when the target comes inside 1.5 plus challengeParam, and each may switch
 * to an enemy clearly nearer than the current one.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * AIオブジェクトmove指定
 * 敵から距離を取るように移動する
 */
public class AiMoveLeave extends AiManagerSequential {

	/**
	 * コンストラクタ
	 */
	public AiMoveLeave(){
		super(22);
	}

	@Override
	protected void sequenceManager(){
		float wait = ai.getThinktime(0.75F);
		AmpedModel t;
		if (ai.target() == null){
			mode(81);
		}
		switch(mode()){
		case 0 : 	// 待機
			wait = 0F;
			mode(81);
			break;
		case 81 : 	// エネミーサーチ
			// The area target is read directly, with no sequenceSearch step.
			ai.targetModel = ((CtrManager)ai).getAreaTargetModel();
			if (ai.targetModel != null){
				ai.setDir(0,false);
				mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
				wait = 0F;
			}
			break;
		case 82 :		// エリア移動
			wait = sequenceMoveArea(wait);
			break;
		case 80 :		// 待機
			wait = ai.getThinktime(0.5F);
			// ターゲット死亡
			if (ai.target().isDead()){
				mode(81);
				break;
			}
			// より近い敵がいれば切り替える
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != null && t != ai.targetModel){
				// It switches only when the current target is over 1.25 times as far as the new
				// one, e.g. 5 against 3.9, and even then with a 90% chance.
				if (Vector3D.length(ai.attach().pos, ai.target().pos) >
					Vector3D.length(ai.attach().pos, t.pos) * 1.25F){
					if (KMath.rndf() < 0.90F) ai.targetModel = t;
				}
			}
			// phase keeps the look-at from being re-added on every call while waiting.
			if (phase == 0){
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.targetModel.pos, 3F + ai.getThinktime(2F));
				phase = 1;
			}
			float length = Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v).length();
			if (!isEnd() && !(length < 1.5F + ai.challengeParam(2F,ai.judgment))) break;
			mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
			break;
		case 84 :	// 迂回
			// ターゲット死亡
			if (ai.targetModel.isDead()){
				wait = ai.getThinktime(1F);
				mode(81);
				break;
			}
			wait = ai.getThinktime(0.5F);
			switch(phase){
			case 0 :
				// A running move is kept and only given a new destination.
				if (ai.sequential.sequenceID() != ai.move.id){
					setSequence(ai.move);
				}
				float dir = KMath.rndc(90F);
				float dis = 4F + ai.gambleParam(2F, ai.courage);
				// y is cleared after scaling, so a height difference shortens the horizontal step
				// below dis.
				Vector3D.velocity(ai.targetModel.pos, ai.attachModel.pos, pos).
					normalize().scale(dis).y = 0;
				pos.slopeY(dir);
				pos.add(ai.targetModel.pos);
				ai.move.setPosi(pos);
				ai.move.dash = ((CtrManager)ai).moveInfo.dash;
				phase = 1;
				break;
			case 1 :
				if (isEnd()){
					ai.setDir(0,false);
					mode(80);
					break;
				}
				t = ((CtrManager)ai).getAreaTargetModel();
				if (t != null && ai.targetModel != t){
					if (Vector3D.length(ai.attach().pos, ai.target().pos) >
						Vector3D.length(ai.attach().pos, t.pos) * 1.25F){
						wait = 0F;
						if (KMath.rndf() < 0.85F){
							ai.targetModel = t;
							phase = 0;
						}else{
							mode(86);
						}
					}
					// Any different area target skips the closeness check on this call, even when
					// it is not near enough to switch to.
					break;
				}
				// Squared lengths avoid a square root; being too close recomputes the retreat
				// point.
				float lengthsq = Vector3D.lengthSq(ai.attach().pos, ai.target().pos);
				length = 1.5F + ai.challengeParam(2F,ai.judgment);
				if (lengthsq < length*length){
					wait = 0F;
					phase = 0;
					break;
				}
				break;
			}
			break;
		case 86 :		// 離れて着地して待機
			wait = ai.getThinktime(0.5F);
			switch(phase){
			case 0 :
				// ターゲットの向きとの角度差を計算する
				Vector3D.velocity(ai.attach().pos, ai.target().pos, pos);
				float r = KMath.getDir(pos.x, pos.z)- ai.target().getToDir();
				float d1 = KMath.R2D(KMath.unitdir(r));
				if (d1 > 180) d1-= 360;
				if (Math.abs(d1) > 120F){	// 回り込めない
					pos.y = 0F;
					// When normalizef() gives under 2, the AI jumps 7 units from its own position
					// along pos and the later move heads to the jump's relayPos; otherwise it
					// stays where it is.
					if (pos.normalizef() < 2){ // 近くに居れば飛んで移動
						setSequence(ai.jump);
						pos.scale(7F).add(ai.attach().pos);
						ai.jump.setPos(pos);
						ai.jump.abs = true;
						pos.set(ai.jump.relayPos);
					}else{
						pos.set(ai.attach().pos);
					}
					phase++;
					wait = 0.5F ;
					break;
				}
				// This is a point 7 units from the AI, opposite the target's facing.
				pos.getVec(0,KMath.R2D(ai.target().getToDir())+180F).scale(7).
				add(ai.attach().pos);
				phase++;
				break;
			case 1 :
				if (!isEnd()){
					wait = ai.getThinktime(0.25F);
					break;
				}
				addSequence(ai.move);
				ai.move.setPosi(pos);
				ai.move.dash = true;
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.target().pos, 3F);
				phase++;
				break;
			case 2 :
				t = ((CtrManager)ai).getTargetModel();
				if (t != null && ai.targetModel != t){
					if (Vector3D.length(ai.attach().pos, ai.target().pos) >
						Vector3D.length(ai.attach().pos, t.pos) * 1.25F){
						ai.targetModel = t;
						wait = 0F;
						phase = 0;
						break;
					}
				}
				wait = ai.getThinktime(0.25F);
				length = Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v).length();
				if (!isEnd() && !(length < 1.5F + ai.challengeParam(2F,ai.judgment))) break;
				wait = 0F;
				phase = 0;
				break;
			}
			break;

		}
		setWait(wait);
	}
	private Vector3D pos = new Vector3D();
}
