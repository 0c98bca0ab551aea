/*
 * Battle control mode in which the player stays in one roll action: side input turns the heading,
 * vertical input tilts a pitch angle, and the player keeps facing a locked target. Controller ids
 * 0 and 1 run aiming, which sweeps three rotated view cones for an eligible player. The resulting
 * id-11 event goes through processPlayerActionEvent and restarts the roll action. Its start then
 * applies the turn, the pitch and the new target id. Each update re-aims at that target and, for
 * non-AI controllers, sends a target-clearing event once the target is out of range or cannot be
 * aimed at.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;

/**
 * アングルスナイプモーション.
 * ロールを操作車が10°（MAX30°）上下60°まで
 * lvの概念なし
 */
public class PlayerActionAngleSnipe extends PlayerActionBattle implements StageConstants {
	/** １回のロールで回転する角度（角度） */
	static final int ROLL_VALUE = 10;
	
	/** ロール限界角度（角度） */
	static final int ROLL_MAX = 30;
	
	/** １回のピッチング上下で回転する角度（角度） */
	static final int PITCH_VALUE = 10;
	
	/** ピッチング限界角度（上下）（角度） */
	static final int PITCH_MAX = 60, PITCH_MIN = -PITCH_MAX;
	
	// スナイプ
	public float pitch; // ピッチ角 ロール角は100%モデルで制御
	/**
	 * Countdown that throttles how often update re-sends the pitched view pose; it is reset to
	 * 0.05 after each send and reduced by dt otherwise.
	 */
	float animeupdatetime;
	
	RollAction rollaction;
	/**
	 * Set by recover just before it replays the roll start, so that start keeps the current
	 * targetid instead of taking the event's option2; start clears it again.
	 */
	boolean recover;
	
	/** 水平方向の距離計算用 */
	Vector2D planarVec = new Vector2D();
	
	public PlayerActionAngleSnipe() {
		rollaction = new RollAction();
		action = rollaction;
	}
	
	/**
	 * On ground (probe 0.05) this resets charge and jump counters and forces the roll action
	 * without calling start; otherwise it falls. A pending controller event is then replayed, or,
	 * if landed with none, the roll is restarted with the recover flag set so the lock survives.
	 */
	public void recover() {
		
		Polygon[] p = getStage().getStagePolygons(player.envbox);
		boolean land = player.groundCheck(0.05f, p);
		if(land) {
			chargeatk = -1;
			action = rollaction; // 強制変更
			doublejumped = 0;
			superjumped = 0;
		}
		else { setAction(fallaction, null); }
		
		Controller.Event e = player.recoverController();
		if(e != null) controll(e);
		else if(land) {
			recover = true;
			processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
		} 
		
	}
	
	class RollAction extends Action {
		
		Vector3D vec = new Vector3D(), scratch = new Vector3D();

		public void start(PlayerActionEvent e) {
			// 方向変更
			int d = getSideDir(e.option1);
			if(d != 0) {
				// Side input turns the goal heading by a fixed ROLL_MAX step (30°), normalized by
				// unitdir.
				float dir = KMath.unitdir(KMath.D2R(d * ROLL_MAX));
				player.setToDir(player.todir + dir);
			}
			d = getVerticalDir(e.option1);
			if(d != 0) {
				float dir = KMath.D2R(d * PITCH_VALUE);
				// Pitch moves in PITCH_VALUE steps clamped to ±60°, e.g. from 50° another up input
				// gives 60°, not 70°.
				pitch = KMath.clamp(pitch + dir, KMath.D2R(-PITCH_MAX), KMath.D2R(PITCH_MAX));
			}
			// The last argument is the pitch as a fraction of the limit, so it runs from -1 to 1.
			player.setViewAction(36, 0, 1.0f, pitch/KMath.D2R(PITCH_MAX));
			player.state = 4;
			
			player.lockAction(120);
			
			// 照準
			if(!recover) targetid = e.option2;
			recover = false;
			
			// ダッシュモーション
			if(e.option1 != 0) player.applyStatusModifier(153, 1, null);
		}
		
		public AmpedEvent controll(Controller.Event e) {
			
			switch(e.id) {
			case 0:
			case 1:
				if(e.state != 0) {
					PlayerActionEvent ae = aiming(e.state, 11);
					// A result that only reselects the current target is dropped. A search that
					// finds nothing (option2 -1) is still returned and restarts the roll without a
					// target.
					if(!(ae.option2 != -1 && ae.option2 == targetid)) {
						return ae;
					}
				} break;
				
			} return null;
		}
		
		public void update(float dt) {
			
			// 地面判定
			Vector3D v = scratch.set(vec);
			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			
			// This probe allows 0.3, against recover's 0.05, before switching to falling.
			if(!player.groundCheck(0.3f, p)) setAction(fallaction, null);
			
			// 照準
			if(targetid != -1) {
				AmpedModel t = getStage().getModel(targetid);
				if(t instanceof PlayerModel) {
					PlayerModel pt = (PlayerModel) t;
					// 方向
					float d = KMath.getDir(t.pos.x - player.pos.x, t.pos.z - player.pos.z);
					player.setToDir(d);
					
						planarVec.set(t.pos.x - player.pos.x, t.pos.z - player.pos.z);
						// Elevation is taken from the height difference over the horizontal
						// distance. getDir values above π are folded below zero, so a target
						// underneath gives a negative pitch before the clamp.
						d = KMath.getDir(t.pos.y - player.pos.y, planarVec.length());
						if(d > 3.1415927f) d -= 6.2831855f;
						d = KMath.clamp(d, KMath.D2R(PITCH_MIN), KMath.D2R(PITCH_MAX));
						pitch = d;
						if(animeupdatetime <= 0.0f) {
							player.setViewAction(36, 0, 1.0f, pitch/KMath.D2R(PITCH_MAX));
							animeupdatetime = 0.05f;
						} else animeupdatetime -= dt;
					
					
					// 対象が遠い、または死亡などで狙えない場合はロックオンを解除する
					// AI以外のみ
					if(player.ctr != null && !(player.ctr instanceof AiController)) {
						float lensq = Vector3D.hypotSq(
								player.envbox.x, player.envbox.y, player.envbox.z,
								t.envbox.x, t.envbox.y, t.envbox.z);
						// Squared distances are compared, and the lock holds up to one unit beyond
						// aimrange, the radius aiming searches in.
						if(lensq > (player.aimrange+1.0f)*(player.aimrange+1.0f) || pt.isDead() || pt.isVanished() || pt.isBattleOff() || pt.isAimOff()) {
							// ロックオンキャンセルイベント送信
							PlayerActionEvent e = PlayerActionEvent.create1(player, 11, 0);
							e.option2 = -1;
							player.sendEvent(e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each of the three cones is turned i·ROLL_VALUE degrees toward the side input (all coincide
	 * without side input) and pitched one vertical step, clamped. The first eligible player in a
	 * cone is taken, but a hit in a later cone replaces an earlier one.
	 */
	PlayerActionEvent aiming(int dir, int aid) {
		
		PlayerActionEvent e = PlayerActionEvent.create1(player, aid, dir);
		e.option2 = -1;
		e.vy = player.v.y;
		
		int sdir = getSideDir(dir);
		int vdir = getVerticalDir(dir);
		
		// 3方向で照準対象を探す
		Matrix m = player.m_1.init().translate(player.envbox.x, player.envbox.y, player.envbox.z);
		for(int i = 1;i <= 3;i++) {
			Matrix copy = new Matrix(m);
			Quaternion.getHPBQuaternion(player.dir + KMath.D2R(sdir*ROLL_VALUE*i), -KMath.clamp(pitch+KMath.D2R(vdir*PITCH_VALUE), KMath.D2R(PITCH_MIN), KMath.D2R(PITCH_MAX)), 0, player.q_1).rotate(copy, copy);
			AmpedModel[] am = player.stage.getAttackTargets(copy, player.aimsight, player.aimsight*2, player.aimrange);
			for(int l = 0;l < am.length && am[l] != null;l++) {
				if(am[l] != player && !am[l].isDead() && am[l] instanceof PlayerModel) {
					PlayerModel p = (PlayerModel)am[l];
					
					// 主なＯＦＦ条件
					if(p.isVanished() || p.isBattleOff() || p.isAimOff()) continue;
					
					// 最低限の判定(暫定)
					if(p.getGroup() == -1) continue;
					// 一定角度ならOFF...
					if(!isEnableAim(p, sdir) || !isEnablePitchAim(p, vdir)) continue;
					// ロックオン優先判定: 方向入力時は現在の攻撃対象を除外
					if(sdir != 0 && p == player.getAimTarget()) continue;
					// With any direction input, the current aim target is skipped, so the input
					// moves the lock to another player.
					if(vdir != 0 && p == player.getAimTarget()) continue;
					e.option2 = p.getID();
					break;
				}
			}
		}
		return e;
	}

	public void setPlayer(PlayerModel p) {
		super.setPlayer(p);
		// Direction -1 yields no side or vertical component, so the first lock is searched
		// straight ahead at the current pitch.
		processPlayerActionEvent(aiming(-1, 11));
	}

	public boolean processPlayerActionEvent(PlayerActionEvent e) {
		switch(e.id) {
		case 10: case 11:
			setAction(rollaction, e);
			break;
		default: return super.processPlayerActionEvent(e);
		} return false;
	}
	
	/**
	 * 方向（5~13で+1、21~29で-1）から左右方向を得る。
	 * @param dir 方向
	 * @return +-1 or 0
	 */
	int getSideDir(int dir) {
		// For example, 9 gives 1, 25 gives -1, and 0 or 17 gives 0.
		return (dir >= 5 && dir <= 13 ? 1 : (dir >= 21 && dir <= 29 ? -1 : 0));
	}
	
	
	/**
	 * 方向（1~4と30以上で+1、14~20で-1）から上下方向を得る。
	 * @param dir 方向
	 * @return +-1 or 0
	 */
	int getVerticalDir(int dir) {
		// For example, 2 or 31 gives 1, 16 gives -1, and 0 or 9 gives 0.
		return (dir >= 1 && dir <= 4) || dir >= 30 ? 1 : (dir >= 14 && dir <= 20 ? -1 : 0);
	}
	
	/** 左右方向の角度制限 */
	boolean isEnableAim(PlayerModel target, int dir) {
		
		float d = KMath.getDir(target.pos.x - player.pos.x, target.pos.z - player.pos.z);
		// sub is the target's heading offset. For positive input only offsets of zero or more
		// pass, with values past ±π counted as wrapped, so sub = -3.5 passes as positive.
		float sub = d - player.dir;
		if(dir > 0) {
			if(sub <= -3.1415927f) return true;
			if(sub >= 3.1415927f) return false;
			if(sub < 0.0f) return false;
		}
		else if(dir < 0) {
			if(sub >= 3.1415927f) return true;
			if(sub <= -3.1415927f) return false;
			if(sub > 0.0f) return false;
		}
		
		return true;
	}
	
	
	/** ピッチング上下方向の角度制限 */
	boolean isEnablePitchAim(PlayerModel target, int dir) {
		
		planarVec.set(
				target.pos.x - player.pos.x,
				target.pos.z - player.pos.z);
		float d1 = KMath.getDir(target.pos.y - player.pos.y, planarVec.length());
		if(d1 > 3.1415927f) d1 -= 6.2831855f;
		// Same test for pitch without wrapping: up input needs the target at or above the current
		// pitch, down input at or below it.
		float sub = d1 - pitch;
		if(dir > 0) {
			if(sub < 0.0f) return false;
		}
		else if(dir < 0) {
			if(sub > 0.0f) return false;
		}
		return true;
	}
}
