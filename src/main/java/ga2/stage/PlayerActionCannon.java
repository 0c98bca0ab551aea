/*
 * Movement mode for a cannon: the player only turns left or right, within 45° of the heading taken
 * at setPlayer. StopAction idles and turns side input into event 29 with ±1. RollAction then adds
 * rolldir·dt radians to the goal heading on each update until the input changes. The mode's own
 * update fires the attack-off script once attack input is released, and controll handles item and
 * attack keys before passing the rest to the current action.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerScriptEvent;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class PlayerActionCannon extends PlayerAction implements StageConstants {
	
	// 大砲用移動モーション
	// 移動は左右移動
	
	// 角度制限機能あり
	// 大砲の向きから45°
	
	StopAction stopaction;
	RollAction rollaction;
	
	/**
	 * The current attack index is 1–5, from ids 4–8, and becomes 0 after id 9; the attack-off
	 * script runs only while it is 0.
	 */
	int atkon;
	
	/** 大砲の向き */
	float basedir;
	
	
	public PlayerActionCannon() {
		stopaction = new StopAction();
		rollaction = new RollAction();
	}
	
	
	public void setPlayer(PlayerModel p) {
		super.setPlayer(p);
		
		// basedir is the centre of the allowed arc.
		basedir = KMath.unitdir(p.getToDir());
		
		action = stopaction;
	}
	
	
	public void update(float dt) {
		action.update(dt);
		
		// 攻撃終了時の制御
		if(player.ctr != null && atkon == 0 && player.atkoffscp != null && player.currenttech != null && !player.scplocked) {
			// 通常攻撃終了スクリプト実行
			int scpid = player.getKMethodID(player.atkoffscp);
			player.sendEvent(PlayerScriptEvent.create(player, scpid, 0, null));
			// Clearing the script name makes it fire once per release.
			player.atkoffscp = null;
		}
		
		// keyedtime stays current while a keyframe runs.
		if(player.getRunningKFrame() != null) player.keyedtime = player.time;
	}
	
	
	public void recover() {
		setAction(stopaction, null);
		
		Controller.Event e = player.recoverController();
		if(e != null) controll(e);
		else processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
	}
	
	public void controll(Controller.Event e) {
		// Any input interrupts a running emotion script and forces the stop action.
		if(player.isEmotionRunning()) { player.stopScript(); action = stopaction; }
		
		switch(e.id) {
		case 3: player.controllItem(); break; // アイテムキーのアニメ再生制御
		
		case 4: case 5: case 6:
		case 7: case 8:
			atkon = e.id-4+1; // アニメ制御
			player.controllAttack(e.id-4+1);
			break;
			
		case 9: atkon = 0; break;
		
		default:
			// アクションが重なっている場合
			// 演技中の場合は描画優先
			if(player.getRunningKFrame() != null) break;
			AmpedEvent ae = action.controll(e);
			if(ae != null) player.sendEvent(ae);
		}
		
		// Releases of keys 0 and 2 leave keyedtime alone; every other event refreshes it.
		if(e.id == 2 && e.state == 0) return;
		if(e.id == 0 && e.state == 0) return;
		player.keyedtime = player.time;
	}
	
	
	public boolean processPlayerActionEvent(PlayerActionEvent e) {
		switch(e.id) {
		case 10: setAction(stopaction, e); break;
		case 29: setAction(rollaction, e); break;
		case 33: return processScriptActionEvent(e);
		}
		
		return false;
	}
	
	public boolean processScriptActionEvent(PlayerActionEvent e) {
		
		switch(e.option1) {
		// Option 33 falls through to the stop restart only when another action is active; options
		// 34–39 always restart the stop action.
		case 33:
			// ステータスへの展開方法をあとで考藩・・
			if(action == stopaction) break;
		case 34: case 35: case 36:
			setAction(stopaction, e); break;
			
		case 37: setAction(stopaction, e); break;
		
		case 38: setAction(stopaction, e); break;
		
		case 39: setAction(stopaction, e); break;
		}
		return false;
	}
	
	
	public void pushAction() {
	}
	
	public void popAction() {
	}
	
	
	/** 入力なし */
	class StopAction extends Action {
		public void start(PlayerActionEvent e) {
			player.state = 1;
			player.lockAction(200);
		}
		
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
			
			case 0:
			case 1:
				// State 4–14 rolls one way (+1) and state 20–28 the other (-1); anything else
				// stays stopped.
				if(e.state >= 4 && e.state <= 14) return PlayerActionEvent.create1(player, 29, 1);
				else if(e.state >= 20 && e.state <= 28) return PlayerActionEvent.create1(player, 29, -1);
				break;

				
			case 2: player.burnUpCarryItem(new Vector3D(0.0f, 0.0f, 0.0f)); break; // バーンアップ
			} return null;
		}
		
		public void update(float dt) {
		}
	}
	
	
	/** ロール操作 */
	class RollAction extends Action {
		int rolldir;
		public void start(PlayerActionEvent e) {
			player.state = 1;
			// An option of 255 is read as -1.
			rolldir = (e.option1 == 255) ? -1 : e.option1; // 255は-1として扱う
			player.lockAction(120);
		}
		
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
			case 0:
			case 1:
				// Repeating the current side gives no event, so the roll is not restarted. Neutral
				// input returns id 10 back to stop.
				if(e.state >= 4 && e.state <= 14) return (rolldir != 1) ? PlayerActionEvent.create1(player, 29, 1) : null;
				else if(e.state >= 20 && e.state <= 28) return (rolldir != -1) ? PlayerActionEvent.create1(player, 29, -1) : null;
				else {
					return PlayerActionEvent.create1(player, 10, 0);
				}
			case 2: player.burnUpCarryItem(new Vector3D(0.0f, 0.0f, 0.0f)); break;
			} return null;
		}
		
		public void update(float dt) {
			float tdir = KMath.unitdir(player.getToDir() + rolldir * dt);
			float ddir = KMath.getSubDir(basedir, tdir);
			// The offset from basedir is clamped to ±π/4, e.g. 0.9 rad becomes 0.785, so the
			// heading stays at basedir + 0.785.
			ddir = KMath.clamp(ddir, -0.7853982f, 0.7853982f);
			player.setToDir(basedir + ddir);
		}
	}
}
