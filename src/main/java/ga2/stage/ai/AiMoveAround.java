/*
 * Circles the target to get behind it. Without jump (84), it picks a side, queues dashing
 * waypoints 3 units out at 45, 90, 135 and 170 degrees from the target's facing, and then looks at
 * the target and ends in mode 98. Phase 0 chooses the starting waypoint. With jump (86), it heads
 * for a point 2 units behind the target and jumps once that point is in reach.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * AIオブジェクトmove指定
 * 敵の周囲を回り込んで背後へ移動します。
 */
public class AiMoveAround extends AiManagerSequential {
	/**
	 * コンストラクタ
	 */
	public AiMoveAround(){
		super(21);
	}

	@Override
	protected void sequenceManager(){
		float wait = ai.getThinktime(1F);
		AmpedModel t;
		if (ai.target() == null){
			mode(81);
		}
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
				clearSequence();
			}
			break;
		case 84 : 	// 周回
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				ai.setDir(0,false);
				mode(81);
				break;
			}
			switch (phase){
			case 0 :
				if (!isEnd()) break;	// 移動中
				tpos.set(ai.target().pos);
				tr = ai.target().getToDir();
				float r = KMath.getDir(ai.attach().pos.x-tpos.x, ai.attach().pos.z-tpos.z)
						- tr;
				// left is true when the AI's angle off the target's facing, normalised by unitdir,
				// exceeds 180 degrees.
				if (KMath.R2D(KMath.unitdir(r)) > 180){
					left = true;
				}else{
					left = false;
				}
				float d1 = KMath.R2D(tr) + (left ? -135 : 135);
				v.getVec(0,d1).scale(3).add(tpos);
				Vector3D.velocity(v, ai.attach().pos, vt);
				r = KMath.getDir(vt.x, vt.z);
				r = KMath.unitdir(r-tr);
				d1 = KMath.R2D(r);
				if (left) d1 = Math.abs(d1-360);
				// 現在の角度に応じて周回の開始位置を決める
				if (d1 <= 45F){
					phase = 2;
				}else if (d1 <= 135F){
					phase = 3;
				}else if (d1 <= 250F){
					phase = 4;
				}else if (d1 <= 315F){
					mode(98);
				}else {
					// Otherwise the start comes from the AI's angle off the facing and, under 45
					// degrees, from its distance: under 3 starts at the 90-degree waypoint,
					// farther away at the 45-degree one.
					Vector3D.velocity(tpos, ai.attach().pos, vt);
					r = KMath.getDir(vt.x, vt.z);
					r = KMath.unitdir(r-tr);
					d1 = KMath.R2D(r);
					if (d1 >= 45F){
						phase = 3;
					}else{
						float l = vt.length();
						if (l < 3F){
							phase = 2;
						}else{
							phase = 1;
						}
					}
				}
				break;
			case 5 : // ターゲットの方を向く
				wait = 0.1F;
				if (isEnd()){
					addSequence(ai.lookat);
					ai.lookat.setPos(tpos);
					phase = 6;
				}
				break;
			case 6 : // 向き調整待ち
				wait = 0.1F;
				if (isEnd()){
					mode(98);
				}
				break;
			default :
				float d = 45F*phase;
				addSequence(ai.move);
				// The last waypoint sits at 170 rather than 180 degrees; e.g. phase 2 on the left
				// gives the facing minus 90.
				if (phase == 4) d-= 10;
				if (left) d = -d;
				d+= KMath.R2D(tr);
				pos.getVec(0,d).scale(3).add(tpos);
				ai.move.setPosi(pos);
				ai.move.dash = ((CtrManager)ai).moveInfo.dash;
				// This overrides the line above, so circling always dashes.
				ai.move.dash = true; // ダッシュ
				// After phase 4 this reaches 5, which waits for the moves to finish.
				phase++;
				break;
			}
			break;
		case 86 :	// ジャンプで回り込み
			t = ((CtrManager)ai).getAreaTargetModel();
			if (t != ai.targetModel || ai.targetModel.isDead()){
				mode(81);
				break;
			}
			switch (phase){
			case 0 :
				float r = KMath.getDir(ai.attach().pos.x-ai.target().pos.x, ai.attach().pos.z-ai.target().pos.z)
						- ai.target().getToDir();
				float d = KMath.R2D(r);
				if (d > 180) d = d - 360;
				if (Math.abs(d)> 120F){	 // 回り込めない
					mode(98);
					break;
				}
				tpos.getVec(0,KMath.R2D(ai.target().getToDir())).scale(-2).add(ai.target().pos);
				Vector3D.velocity(ai.attach().pos, tpos, v);
				v.y = 0F;
				float length = v.length();
				float spd = (ai.attach().state & 8) == 0 ? ai.attach().wspd :
					ai.attach().dspd;
				// This is the move time in ms. E.g. length 10 at speed 4 gives 2500; with a 1000
				// ms jump that exceeds 1250, so the AI first moves to a point jumpLength (4) short
				// of tpos and retries on the next call.
				int time = (int)(length / spd*1000);
				int timej = ai.getJumpTime();
				jumpLength = spd * timej * 0.001F;
				if (time < timej + 250){ // ジャンプで到達できる距離
					setSequence(ai.jump);
					ai.jump.setPos(tpos);
					ai.jump.abs = true;
					wait = ai.getJumpTime() * 0.001F;
					phase = 1;
					break;
				}
				setSequence(ai.move);
				Vector3D.velocity(ai.attach().pos, tpos, pos).normalize().scale(-jumpLength).add(tpos);
				ai.move.setPosi(pos);
				wait = ai.getThinktime(0.2F, 0.5F);
				break;
			case 1 :
				wait = 0;
				if (!isEnd()) break;	// 移動中
				mode(98);
				break;
			}
			break;
		}
		setWait(wait);
	}
	/** ターゲット座標 */
	private Vector3D tpos = new Vector3D();
	/**
	 * The target's facing, captured together with tpos and read by the waypoint phases.
	 */
	private float tr;
	private Vector3D pos = new Vector3D();
	/**
	 * The side to circle on; when true, it negates the waypoint angles.
	 */
	private boolean left;
	/**
	 * The distance covered during one jump at the current speed.
	 */
	private float jumpLength;
}
