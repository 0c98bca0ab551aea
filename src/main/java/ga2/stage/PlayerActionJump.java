/*
 * Swaps in a jump-aware fall and a charged super jump for a battle player action. Events 32 and 38
 * both start SuperJumpAction, which crouches briefly, launches and hands control to JumpFallAction
 * once its rise speed reaches zero. The fall either recovers at once on landing or holds a landing
 * phase from which event 32 can chain another super jump. The superjumped and doublejumped
 * counters, limited by player.jumpcount, gate those chains.
 */
package ga2.stage;

import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Vector3D;

public class PlayerActionJump extends PlayerActionBattle {
	SuperJumpAction superjumpaction = new SuperJumpAction();
	
	public PlayerActionJump(){
		// The inherited fall action is replaced, so each setAction(fallaction) in this class lands
		// through JumpFallAction.
		fallaction = new JumpFallAction();
	}
	
	@Override
	public boolean processPlayerActionEvent(PlayerActionEvent e){
		switch(e.id){
		case 32:
		case 38:
			// Event 38 comes from steering during a super jump and restarts SuperJumpAction
			// directly in its airborne phase.
			setAction(superjumpaction,e);
			return false;
		default:
			return super.processPlayerActionEvent(e);
		}
	}
	
	class JumpFallAction extends FallAction {
		@Override
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			case 1:
				if(e.state!=0){
				if(phase==0){
					e.state = moveStateCheck(e.state);
					return PlayerActionEvent.create2(player,18,e.state,fv.y);
				}
				}
				break;
			case 2:
				e.inputdir = moveStateCheck(e.inputdir);
				// A second jump needs state 272, which SuperJumpAction sets while rising, and a
				// jump left below player.jumpcount.
				if(player.state==272 && e.state!=0 && doublejumped < player.jumpcount){
					return PlayerActionEvent.create1(player,25,e.inputdir);
				}
				// During the landing phase the same input chains a super jump instead.
				if(phase==1 && e.state!=0 && superjumped < player.jumpcount) return PlayerActionEvent.create1(player,32,e.inputdir);
				break;
			case 15:
				if(e.state!=0){
					e.inputdir = moveStateCheck(e.inputdir,true);
					// without input, aim along the current facing converted to a 32-step direction index
					return aiming(e.inputdir!=0?e.inputdir :(int)(player.getToDir()/6.2831855f*32f+0.5f)+1 ,30);
				}
				break;
			}
			
			return null;
		}
		
		@Override
		public void update(float dt){
			switch(phase){
			case 0:
				float prevy= player.pos.y;
				// Gravity is applied in two half steps around the move, so the position uses the
				// average speed; speed is floored at -14.
				fv.y = Math.max(-14,fv.y + G * dt*.5f);
				Polygon p[] = getStage().getStagePolygons(player.envbox, fv, dt, player.getID());
				player.move(fv,dt,p);
				fv.y = Math.max(-14,fv.y + G * dt*.5f);
				boolean b = player.groundCheck(0,prevy,p);
				if(b){
					// A soft landing above -5 recovers at once; a harder one enters phase 1, which
					// ends in recovery at ptime+200 or in a fall if ground is lost.
					if(fv.y>-5){
						player.recoverPlayer();
					}else{
						player.v.y = 0;
						pvset(120);
						phase = 1;
						player.landtime = player.time+250;
						player.setViewAction(jmpview==4?7:11);
						player.state = 32;
					}
				}
				break;
			case 1:
				pvmodify(fv.set(0,0,0));
				p = getStage().getStagePolygons(player.envbox, fv, dt, player.getID());
				player.move(fv,dt,p);
				if(!player.groundCheck(.3f,p)){
					player.setViewAction(14);
					setAction(fallaction,null);
				}
				if(player.time>=ptime+200){
					player.state = 1;
					player.recoverPlayer();
				}
				break;
			}
			
		}
	}
	
	class SuperJumpAction extends Action {
		/**
		 * Phase 0 is the crouch before take-off and phase 1 the ascent.
		 */
		int phase=0;
		int jmptime;
		final Vector3D v3_1 = new Vector3D();
		final Vector3D jv = new Vector3D();
		float jspd;
		int jmpview;
		boolean jumpingup;
		@Override
		public void start(PlayerActionEvent e){
			jumpingup = true;
			switch(e.id){
			case 32:
				superjumped++;
				phase=0;
				player.movestate = e.option1;
				// Index 1 maps to angle 0 and each step adds 1/32 of a turn; index 0 means no
				// input and gives zero horizontal speed.
				float todir = (e.option1-1) * 6.2831855f / 32f;
				KMath.getVec(todir,0,jv).scale(e.option1==0?0:(e.id==13?player.wspd:player.dspd*.75f));
				player.lockAction(300);
				player.lockAttack(300);
				jmptime = player.time+60;
				player.setViewAction(jmpview=e.option1==0? 4: 8);
				player.state = 1;
        		jspd = e.id==13?player.jspd:player.jspd*1.1f;
				break;
			case 38:
				phase=1;
				// Entered mid-air, so the vertical speed carried by event 38 is kept and only the
				// facing changes.
				jv.y = e.vy;
				player.lockAction(50);
				player.movestate = e.option1;
				if(e.option1!=0) player.setToDir((e.option1-1)*6.2831855f/32f);
				player.state = 272;
				break;
			}
		}

		@Override
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			case 1:
				if(e.state!=0){
					e.state = moveStateCheck(e.state);
					return PlayerActionEvent.create2(player,38,e.state,jv.y);
				}
				break;
			case 2:
				if(e.state == 0 && phase==1)
					return PlayerActionEvent.create2(player,15,e.state,jv.y*.7f);
				break;
			}
			return null;
		}

		@Override
		public void update(float dt){
			Polygon p[];
			switch(phase){
			case 0:
				float prevy= player.pos.y;
				// v3_1 stays zero, so the player is held in place until jmptime.
				v3_1.set(0f,0f,0f).scale(player.movtune);
				p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
				player.move(v3_1, dt, p);
				player.groundCheck(0,prevy,p);

				if(player.time>=jmptime){
					player.state = 272;
					phase=1;
					// Launch speed grows with jspd and movtune; e.g. jspd 5 and movtune 1 give
					// 6.8+0.8*5*1 = 10.8.
					jv.y=6.8f+.8f*jspd*(player.movtune+1)*.5f;
					player.setViewAction(29);
				}
				break;
			case 1:
				// jvy keeps the full-step speed while the move uses the half-step speed capped at
				// 14; jv.y then takes the full-step value.
				float jvy = jv.y + G * dt;
				jv.y = Math.min(14,jv.y + G * dt*.5f);
				p = getStage().getStagePolygons(player.envbox, jv, dt, player.getID());
				player.move(jv, dt, p);
				jv.y=jvy;
				// At 2.5 or below, jumptoptime is pushed 50 ahead on each update.
				if(jumpingup && jv.y <= 2.5){
					player.jumptoptime = player.time + 50;
				}
				if(jv.y<=0){
					player.setViewAction(jmpview==4? 6: 10);
					setAction(fallaction,null);
				}
				break;
			}
		}
	}
}
