/*
 * Battle control mode in which vertical input changes the stage battle camera's zoom instead of
 * pitching the player. RollAction turns the player by side input, resets the camera on id 2, and
 * on pressing id 15 runs aiming to produce id 27, which enters RollAimAction with a target id.
 * Releasing id 15 returns to the roll action with the current direction. cameralv persists between
 * calls, and every zoom change builds on it.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.gfx.Camerawork;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

/**
 * カメラモーションを実装した戦闘
 *  ステージのカメラワークを操作できる。
 */
public class PlayerActionCamera extends PlayerActionBattle implements StageConstants {
	/** １回のロールで回転する角度（角度） */
	static final int ROLL_VALUE = 10;
	
	/** ロール限界角度（角度） */
	static final int ROLL_MAX = 30;
	
	RollAction rollaction;
	RollAimAction rollaimaction;
	
	/**
	 * The zoom factor is 1 + 0.2·cameralv, so it spans 0.2 to 2.2.
	 */
	int cameralv; // カメラ変更用（-4~6まで） 
	
	public PlayerActionCamera() {
		rollaction = new RollAction();
		rollaimaction = new RollAimAction();
		action = rollaction;
	}

	/**
	 * Same landing and replay logic as the pitch mode, but with no flag to keep a lock, because
	 * the roll start here does not touch targetid.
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
			processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
		}
	}
	
	class RollAction extends Action {
		
		Vector3D vec = new Vector3D(), scratch = new Vector3D();

		public void start(PlayerActionEvent e) {
			player.setViewAction(0);
			player.state = 1;
			player.lockAction(120);
			
			// 方向変更
			int d = getSideDir(e.option1);
			if(d != 0) {
				float dir = KMath.unitdir(KMath.D2R(d * ROLL_MAX));
				player.setToDir(player.todir + dir);
			}
			
			// カメラ
			zoomCamera(e.option1);
			
			// ダッシュモーション
			if(e.option1 != 0) player.applyStatusModifier(153, 1, null);
		}
		
		public AmpedEvent controll(Controller.Event e) {
			
			switch(e.id) {
			case 0:
			case 1:
				// Every direction change restarts the roll action: neutral (state 0) gives id 10,
				// any other state gives id 11, and both route to rollaction.
				return PlayerActionEvent.create1(player, (e.state == 0 ? 10 : 11), e.state);
				
			// カメラ
			case 2: resetCamera(); break;
				
			// ロックオン
			case 15:
				// Pressing id 15 searches straight ahead (direction 0); a release falls out of the
				// switch and does nothing here.
				if(e.state != 0) return aiming(0, 27);
				
			} return null;
		}
		
		public void update(float dt) {
			
			// 地面判定
			Vector3D v = scratch.set(vec);
			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			
			if(!player.groundCheck(0.3f, p)) setAction(fallaction, null);
		}
	}
	
	class RollAimAction extends AimAction {
		RollAimAction() {
		}
		
		public void start(PlayerActionEvent e) {
			player.movestate = e.option1;
			// 方向変更
			int d = getSideDir(e.option1);
			if(d != 0) {
				float dir = KMath.unitdir(KMath.D2R(d * ROLL_MAX));
				player.setToDir(player.todir + dir);
			}
			
			// カメラ
			zoomCamera(e.option1);
			
			
			// 初期設定
			vec.set(0,0,0);
			player.state = 4;
			targetid = e.option2;
			time0 = player.time;
			
			// 照準したときのみ視線は相手へ
			if(e.option2 >= 0) player.setViewAction(16);
			else player.setViewAction(15);
			
			// RollAimAction.start also zooms the camera on vertical input, resets vec, and takes
			// option2 as the target id even when it is -1.
			pvset(60);
			player.lockAction(120);
			player.lockAttack(60);
		}
		
		public AmpedEvent controll(Controller.Event e) {
			
			switch(e.id) {
			case 0:
			case 1:
				if(e.state != 0) {
					PlayerActionEvent ae = aiming(e.state, 27);
					// As in the roll action, a search that only reselects the current target is
					// dropped.
					if(!(ae.option2 != -1 && ae.option2 == targetid)) {
						return ae;
					}
				} break;
				
			// Releasing id 15 leaves aim mode, restarting the roll with the stick direction: id 10
			// if neutral, otherwise 11.
			case 15: if(e.state == 0) return PlayerActionEvent.create1(player, (e.inputdir == 0 ? 10 : 11), e.inputdir); break;
				
			} return null;
		}
	}
	
	/**
	 * The cones are level, and the current target is not excluded. A hit in a later cone still
	 * replaces an earlier one, so with direction 0 the three identical cones simply repeat.
	 */
	PlayerActionEvent aiming(int dir, int aid) {
		
		PlayerActionEvent e = PlayerActionEvent.create1(player, aid, dir);
		e.option2 = -1;
		e.vy = player.v.y;
		
		int sdir = getSideDir(dir);
		
		// 3方向で照準対象を探す
		Matrix m = player.m_1.init().translate(player.envbox.x, player.envbox.y, player.envbox.z);
		for(int i = 1;i <= 3;i++) {
			Matrix copy = new Matrix(m);
			Quaternion.getHPBQuaternion(player.dir + KMath.D2R(sdir*ROLL_VALUE*i), 0.0f, 0.0f, player.q_1).rotate(copy, copy);
			AmpedModel[] am = player.stage.getAttackTargets(copy, player.aimsight, player.aimsight*2, player.aimrange);
			for(int l = 0;l < am.length && am[l] != null;l++) {
				if(am[l] != player && !am[l].isDead() && am[l] instanceof PlayerModel) {
					PlayerModel p = (PlayerModel)am[l];
					if(!p.isVanished() && !p.isBattleOff() && !p.isAimOff() && p.getGroup() != -1) {
						e.option2 = p.getID();
						break;
					}
				}
			}
		}
		return e;
	}

	public void setPlayer(PlayerModel player) {
		super.setPlayer(player );
	} 

	public boolean processPlayerActionEvent(PlayerActionEvent e) {
		switch(e.id) {
		case 10: case 11:
			setAction(rollaction, e);
			break;
			
		case 27: setAction(rollaimaction, e); break;
		default: return super.processPlayerActionEvent(e);
		} return false;
	}
	
	
	/**
	 * 方向（5~13で+1、21~29で-1）から左右方向を得る。
	 * @param dir 方向
	 * @return +-1 or 0
	 */
	int getSideDir(int dir) {
		return (dir >= 5 && dir <= 13 ? 1 : (dir >= 21 && dir <= 29 ? -1 : 0));
	}

	
	
	/**
	 * カメラの変更ヘルパー.
	 * 上下方向の入力でズームを変更する
	 */
	void zoomCamera(int dir) {
		// Without a connector or battle camerawork, cameralv stays unchanged.
		if(player.getStageConnector() == null) return;
		
		Camerawork c = player.getStageConnector().getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		// Up input (1–4 or 30 and above) lowers cameralv and down input (14–20) raises it, e.g. 2
		// plus down gives 3, so manualZoom(1.6).
		cameralv = KMath.clamp(cameralv
				+ ((dir >= 1 && dir <= 4 || dir >= 30) ? -1 :
					(dir >= 14 && dir <= 20 ? 1 : 0)), -4, 6);
		
	    // ステージにカメラワークを送る。
		((Camerawork.Battle) c).manualZoom(1.0f + cameralv*0.2f);
	}
	
	
	/**
	 * カメラの状態を元に戻す.
	 */
	void resetCamera() {
		if(player.getStageConnector() == null) return;
		
		Camerawork c = player.getStageConnector().getCamerawork();
		if(!(c instanceof Camerawork.Battle)) return;
		// Clearing the counter keeps later zoom steps relative to the default factor 1.0.
		cameralv = 0;
		((Camerawork.Battle) c).manualZoom(1.0f);
	}
}
