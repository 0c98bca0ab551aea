/*
 * Keeps an NPC moving around its target. After a search it picks a spot 3 from the target, rotated
 * off the line between them, then walks (mode 84) or jumps (mode 86) there, depending on
 * moveInfo.jump read once in mode 0. Mode 80 then waits until the sequence ends or the NPC is at
 * least 5 away before repeating. A lost or dead target sends it back to search in mode 81.
 */
package ga2.stage.ai;

import ga2.stage.AmpedModel;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class AiMoveAbout extends AiManagerSequential
{
	public AiMoveAbout()
	{
		super(AiConstants.AI_ABOUT);
	}

	private Vector3D pos = new Vector3D();
	private boolean jump;

	@Override
	protected void sequenceManager()
	{
		float next = ai.getThinktime(1.0f);

		// Without a target the switch always starts from the search mode.
		if ( ai.target() == null ) {
			mode(81);
		}

		switch( mode() )
		{
		case 0:
			jump = ((CtrManager)ai).moveInfo.jump;
			next = 0;
			mode(81);
			break;
		case 81:
			next = sequenceSearch(next);
			if ( mode() == 81 && ai.targetModel != null ) {
				mode(jump ? 86 : 84);
			}
			break;
		case 80:// 移動後の待機
			{
				if ( ai.targetModel == null ) {
					mode(81);
					break;
				}
				AmpedModel searchModel = ((CtrManager)ai).getAreaTargetModel();
				// エラー対策
				if ( searchModel != ai.targetModel || ai.targetModel.isDead() ) {
					ai.setDir(0, false);
					mode(81);
					break;
				}
				Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
				// 特定距離・シーケンス終了？
				if ( isEnd() || v.length() >= 5 ) {
					// 移動終わりだ…何する？
					mode(jump ? 86 : 84);
				}
			}
			break;
		case 82:// エリア移動
			next = sequenceMoveArea(next);
			break;
		case 84:
			AmpedModel searchModel = ((CtrManager)ai).getAreaTargetModel();
			if ( searchModel != null && searchModel == ai.targetModel && !ai.targetModel.isDead() ) {
				// 移動終わりだ★
				if ( phase == 0 && isEnd() ) {
					addSequence(ai.move);
					float dir = KMath.rndc(120);
					// Pushes the angle 20 further from zero, so 10 becomes 30 and -5 becomes -25,
					// and the spot never lies on the line; angles under 45 either way, or
					// moveInfo.dash, make it a dash.
					dir += dir>=0 ? 20:-20;
					if ( Math.abs(dir) < 45 || ((CtrManager)ai).moveInfo.dash ) {
						ai.move.dash = true;
					}
					else {
						ai.move.dash = false;
					}
					Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, pos);
					pos.normalize().scale(3).y = 0;
					pos.slopeY(dir);
					pos.add(ai.targetModel.pos);
					ai.move.setPosi(pos);

					addSequence(ai.lookat);
					ai.lookat.setPos(ai.targetModel.pos);
					phase = 1;
				}
				if ( isEnd() ) {
					addSequence(ai.lookat);
					ai.lookat.setPos(ai.targetModel.pos, 1+ai.getThinktime(1));
					mode(80);
				}
			}
			else {
				// ターゲットを見失った
				mode(81);
			}

			break;
		case 86:// ジャンプ移動
			if ( ((CtrManager)ai).getAreaTargetModel() != ai.targetModel || ai.targetModel.isDead() ) {
				mode(81);
				break;
			}
			if ( phase == 0 ) {
				// 移動先を決定
				Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, pos);
				pos.normalize().scale(3).y = 0;
				float dir = KMath.rndc(120);
				dir += dir>=0 ? 20:-20;
				pos.slopeY(dir);
				pos.add(ai.targetModel.pos);
				phase = 1;
			}
			if ( isEnd() ) {
				// ジャンプ！…移動終わりだ★
				addSequence(ai.jump);
				ai.jump.setPos(pos);
				ai.jump.abs = true;
				pos.set(ai.jump.relayPos);
				// The jump's relayPos replaces the goal. Mode 80 follows only once the NPC is
				// within 3 of it; otherwise each finished jump starts another toward it.
				if ( Vector3D.length(ai.attach().pos, pos) < 3 ) {
					phase = 0;
					addSequence(ai.lookat);
					ai.lookat.setPos(ai.target().pos, 1+ai.getThinktime(1));
					mode(80);
				}
			}
			break;
		}
		setWait(next);
	}
}
