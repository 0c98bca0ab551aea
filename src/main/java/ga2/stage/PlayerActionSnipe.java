/*
 * Keeps a battle player in place and aimed at an opponent. Directional input goes through aiming,
 * which sweeps up to three narrow cones for a valid enemy and wraps the result in event 29. That
 * event restarts RollAction, which turns the player toward the target each update or, without one,
 * steps the facing by 30 degrees measured from basedir. Attack, item and script events go to the
 * player, and a pending attack-off script fires once atkon is back to 0.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerScriptEvent;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

/**
 * Aiming action: the player stays in place and turns toward targets.
 */
public class PlayerActionSnipe extends PlayerActionBattle implements StageConstants {
	static final int ROLL_VALUE=10;
	static final int ROLL_MAX = 30;
	RollAction rollaction = new RollAction();
	public int targetid;
	float basedir;

	int atkon;
	public PlayerActionSnipe(){
	}
	
	@Override
	public void setPlayer(PlayerModel p){
		super.setPlayer(p);
		// basedir is the facing at attach time, and later rolls are measured from it; aiming(-1)
		// picks a first target straight ahead.
		basedir = KMath.unitdir(p.getToDir());
		processPlayerActionEvent(aiming(-1));
	}
	
	@Override
	public void update(float dt){
		action.update(dt);

		// atkon is 0 before any attack or after event 9; the script is sent once and then cleared
		// so it is not resent.
		if(player.ctr!=null && atkon==0 && player.atkoffscp!=null &&
				player.currenttech!=null && ! player.scplocked){
			int scpid = player.getKMethodID(player.atkoffscp);
			player.sendEvent(PlayerScriptEvent.create(player, scpid,0,null));
			player.atkoffscp = null;
		}
		if(player.getRunningKFrame()!=null){
			player.keyedtime = player.time;
		}
	}
	
	@Override
	public void recover(){
		setAction(rollaction,null);
		// A stored controller event is replayed; otherwise the aim is refreshed straight ahead.
		Controller.Event e = player.recoverController();
		if(e!=null){
			controll(e);
		}else processPlayerActionEvent(aiming(-1));
	}

	@Override
	public void controll(Controller.Event e){
		if(player.isEmotionRunning()) {
			player.stopScript();
			action = rollaction;
		}
		switch(e.id){
		case 3:
			player.controllItem();
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// Ids 4 to 8 become attack numbers 1 to 5.
			atkon = e.id - 4+1;
			player.controllAttack(e.id - 4+1);
			break;
		case 9:
			atkon = 0;
			break;
		default:
			if(player.getRunningKFrame()!=null) break;
			AmpedEvent ae = action.controll(e);
			if(ae!=null) player.sendEvent(ae);
			break;
		}
		// keyedtime is refreshed for every event except a zero-state event 0 or 2.
		if((e.id != 2 || e.state!=0) && 
				(e.id != 0 || e.state!=0))
			player.keyedtime = player.time;
	}
	
	@Override
	public boolean processPlayerActionEvent(PlayerActionEvent e){
		switch(e.id){
		case 29:
			setAction(rollaction,e);
			break;
		case 33:
			return processScriptActionEvent(e);
		default:
			break;
		}
		return false;
	}
	
	@Override
	public boolean processScriptActionEvent(PlayerActionEvent e){
		switch(e.option1){
		case 33:
			// Falls through to 34 unless a script action is already running.
			if(action==scpaction1 || action==scpaction2) return false;
		case 34:
		case 35:
		case 36:setAction(scpaction1,e);return false;
		case 37: 
		case 38:setAction(scpaction2,e);return false;
		case 39: setAction(holdaction,e);return false;
		}
		return false;
	}

	@Override
	public void pushAction(){
	}
	@Override
	public void popAction(){
	}

	class RollAction extends Action {
		Vector3D v3_1=new Vector3D();
		@Override
		public void start(PlayerActionEvent e){
			player.state = 4;
			player.setViewAction(0);
			player.lockAction(120);
			int rolldir=0;
			if(e!=null){
				// 0xff in the low byte means a roll to the other side
				rolldir = (e.option1&0xff)!=0xff?e.option1&0xff:-1;
				targetid = e.option2;
			}
			
			// With no target, the facing turns rolldir*30 degrees and is stored as basedir plus
			// the difference from basedir.
			if(targetid==-1 && rolldir!=0){
				float tdir = KMath.unitdir(player.getToDir()+KMath.D2R(rolldir*30));
				float ddir = KMath.getSubDir(basedir, tdir);
				player.setToDir(basedir+ddir);
			}
			if(e!=null && e.option1!=0)player.applyStatusModifier(153, 1, null);
		}

		@Override
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			case 1:
				return aiming(e.state);
			}
			return null;
		}

		@Override
		public void update(float dt){
			Vector3D v = v3_1.set(0.0f,0.0f,0.0f);
			pvmodify(v);
			Polygon p[] = getStage().getStagePolygons(player.envbox, v, dt,player.getID());
			player.move(v, dt, p);

			if(! player.groundCheck(.3f,p)) setAction(fallaction,null);
			if(targetid!=-1){
				AmpedModel t = getStage().getModel(targetid);
				if(t instanceof PlayerModel){
					PlayerModel pt = (PlayerModel) t;
					float d1 = KMath.getDir(t.pos.x-player.pos.x,t.pos.z-player.pos.z);
					player.setToDir(d1);
					if(player.ctr!=null && ! (player.ctr instanceof AiController)){
						// Squared distances avoid a square root; for a non-AI controller, going
						// past aimrange+1 or an invalid target sends event 29 with side 0 and
						// target -1, which clears the target without turning.
						float lensq = Vector3D.hypotSq(player.envbox.x, player.envbox.y, player.envbox.z, t.envbox.x,t.envbox.y,t.envbox.z);
						if(lensq>(player.aimrange+1)*(player.aimrange+1) || pt.isDead() || pt.isVanished() || pt.isBattleOff() || pt.isAimOff()){
							PlayerActionEvent e = PlayerActionEvent.create1(player,29, 0);
							e.option2 = -1;
							player.sendEvent(e);
						}
					}
				}
			}
		}
	}

	PlayerActionEvent aiming(int dir){
		PlayerActionEvent e=PlayerActionEvent.create1(player,29,0);
		boolean sametarget = false;
		// Inputs 5-13 scan to one side and 21-29 to the other, 0 keeps the current target, and
		// anything else scans straight ahead and may pick the same target again.
		if(dir>=5 && dir<=13) e.option1 = 1;
		else if(dir>=21 && dir<=29) e.option1 = -1;
		else if(dir==0){
			e.option2 = targetid;
			return e;
		}else sametarget=true;
		e.option2 = -1;
		Matrix m = player.m_1.init().translate(player.envbox.x, player.envbox.y, player.envbox.z);
		// Each pass turns the aim by option1*10*i degrees, so a side scan checks 10, 20 and 30
		// degrees inside a 5-degree cone; a straight scan repeats one direction.
		for(int i=1;i<=3;i++){
			int tid=-1;
			Matrix _m = new Matrix(m);
			Quaternion.getHPBQuaternion(player.dir+KMath.D2R(e.option1*ROLL_VALUE*i), 0, 0, player.q_1)
				.rotate(_m,_m);
			AmpedModel am[] = player.stage.getAttackTargets(_m, KMath.D2R(5), KMath.D2R(5), player.aimrange);
			// The list ends at the first null, and the first candidate passing every filter ends
			// this pass.
			for(int l=0;l<am.length&&am[l]!=null ;l++){
				if(am[l]==player) continue;
				if(am[l].isDead()) continue;
				if(! (am[l] instanceof PlayerModel)) continue;
				PlayerModel p=(PlayerModel)am[l];
				if(p.getTeamAttack(player)!=0) continue;
				if (p.isVanished()) continue;
				if(p.isBattleOff()) continue;
				if(p.isAimOff()) continue;
				if(p.getGroup()==-1) continue;
				tid = p.getID();
				break;
			}
			// A side scan must find someone other than the current target; if all three passes
			// fail, option2 stays -1.
			if(tid!=-1 && (tid!=targetid || sametarget) ){
				e.option2 = tid;
				return e;
			}
		}
		return e;
	}
}
