/*
 * Reuses the approach cycle toward the fixed point pos instead of a target: it moves or jumps
 * there until within 2, waits in 80, and restarts if it is pushed more than 3 away. Leaving 81
 * still needs the search to find a target, but 80, 84 and 86 do not check it.
 */
package ga2.stage.ai;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * AIオブジェクトmove指定
 * 指定ポイントにの近づく（ダッシュ、ジャンプ、移動可）
 */
public class AiMoveApproachPosition extends AiMoveApproach {

	/**
	 * コンストラクタ
	 */
	public AiMoveApproachPosition(){
		super();
	}

	/**
	 * Only a Float[] sets the destination, read as x, y, z from its first three entries; any other
	 * data leaves pos at its initial value.
	 */
	public AiMoveApproachPosition(Object data){
		this();
		if (data instanceof Float[]) {
			Float[] param = (Float[])data;
			pos.set(param[0],param[1],param[2]);
		}
	}

	@Override
	protected void sequenceManager(){
		float wait =  ai.getThinktime(1.0F);
		switch(mode()){
		case 82 :		// エリア移動
			wait = sequenceMoveArea(wait);
			break;
		case 0 : 	// 待機
			mode(81);
			break;
		case 81 : 	// エネミーサーチ
			wait = sequenceSearch(wait);
			if (mode() == 81 && ai.targetModel != null){
				mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
			}
			break;
		case 80 :	// 到着
			Vector3D.velocity(ai.attach().pos, pos, v);
			if (v.length() > 3F){
				mode(((CtrManager)ai).moveInfo.jump ? 86 : 84);
				break;
			}
			if (!isEnd()) break;
			addSequence(ai.lookat);
			ai.lookat.setPos(pos, 2F);
			break;
		case 84 : 	// 接近
			switch (phase){
			case 0 :
				if (!isEnd()) break;	// 移動中
				if (Vector3D.length(ai.attach().pos, pos) < 2F){
					wait = 0F;
					mode(80);
					break;
				}
				addSequence(ai.move);
				ai.move.setPosi(pos);
				ai.move.dash = ((CtrManager)ai).moveInfo.dash;
				break;
			}
			break;
		case 86 :		// ジャンプ
			switch (phase){
			case 0 :
				if (!isEnd()) break;	// ジャンプ動作中
				if (Vector3D.length(ai.attach().pos, pos) < 2F){
					wait = 0F;
					mode(80);
					break;
				}
				addSequence(ai.jump);
				// The jump landing point is the horizontal gap to pos, randomly yawed and added to
				// the own position.
				Vector3D.velocity(ai.attach().pos, pos, v).y = 0F;
				v.slopeY(KMath.rndc(30F)).add(ai.attach().pos);
				ai.jump.setPos(v);
				ai.jump.abs = true;
				addSequence(ai.lookat);
				ai.lookat.setPos(pos, 1.5F+KMath.rndc(1F));
				wait = ai.getThinktime(0.5F,2F);
				break;
			}
			break;
		}
		setWait(wait);
	}
}
