/*
 * Gives a player battle actions in which falling can be slowed. The fall, jump, aimed jump and
 * double jump actions are replaced by variants that carry a floating flag in bit 7 (0x80) of an
 * event's option1. The low seven bits of option1 hold a 1-based direction out of 32, or 0 for
 * none. While floating, downward gravity is multiplied by gravityrate. Controller input is turned
 * into events 17, 18, 25 and 30 that use the same bit layout, and jumps pass into the fall action
 * through event 17. In the fall and aimed-jump actions, a hard landing holds the player in a
 * second phase before recovering.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.Polygon;
import raldelin.geom.Vector3D;

public class PlayerActionFallingFloat extends PlayerActionBattle implements StageConstants {
			
	
	
	/**
	 * The fall action reads whether it is floating when it starts and keeps that value for the
	 * whole fall.
	 */
	class FallingFloatAction extends FallAction {
		boolean floating;
		@Override
		public void start(PlayerActionEvent e) {
			// bit 7 of option1 carries the floating flag, the low bits the move direction
			floating = e!=null ? (e.option1&0x80)!=0 : false;
			// Events other than 17 redirect the fall. With a movestate of m the facing becomes
			// (m-1)·2π/32, so m=9 faces π/2, and 0 keeps the current facing.
			if(e!=null && e.id!=17) {
				player.movestate = e.option1&0x7f;
				if(floating) player.setViewAction(37);
				if(player.movestate!=0) player.setToDir( (player.movestate-1)*6.2831855f/32f );
				phase = 0;
				fv.set(player.v);
				player.lockAction(80);
			}
			else {
				// An option2 of 1 marks an event 17 raised locally by a jump at its peak. Only a
				// non-local event locks actions for 100 and forces jmpview 4. Otherwise the jump's
				// view style carries over.
				boolean local = e!=null ? e.option2==1 : false;
				phase = 0;
				player.setViewAction(floating ? 37 : 14);
				fv.set(player.v);
				if(e!=null && !local) player.lockAction(100); 
				jmpview = (e!=null&&(!local)) ? 4 : jumpaction.jmpview; 
			}
			player.state = 272;
		}

		@Override
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
				// Movement input during the airborne phase becomes event 18. e.state is
				// overwritten with the checked direction inside the expression, and fv.y is sent
				// as the event's vertical speed.
				case 0:     
				case 1: {					
					return (e.state!=0 && phase==0)
						? PlayerActionEvent.create2(player, 18, (floating?0x80:0)|(e.state=moveStateCheck(e.state)), fv.y)
						: null;
				}
				case 2: {					
					// A pressed jump with jumps left becomes a double jump (event 25), and bit 7
					// marks the last allowed one. For example, jumpcount 2 with doublejumped 1
					// gives lastjump.
					if(player.state==272 && e.state!=0 && doublejumped<player.jumpcount) { //ダブルジャンプ
						e.inputdir = moveStateCheck(e.inputdir);
						boolean lastjump = doublejumped==player.jumpcount-1;
						return PlayerActionEvent.create1(player, 25, e.inputdir|(lastjump?1:0)<<7);
					}
					else if(player.state==272) {
						// Otherwise the jump button switches floating: event 17 carries 0x80 while
						// the button is pressed and drops it on release.
						return PlayerActionEvent.create1(player, 17, e.state!=0?0x80:0x0);
					}
					else {
						return null;
					}					
				}		
				case 15: {
					if(e.state!=0) {
						e.inputdir = moveStateCheck(e.inputdir, true);
						// With no input direction, the facing is rounded to the nearest of 32
						// sectors, 1-based. A facing of π/2 gives (int)(8+0.5)+1 = 9.
						int dir = e.inputdir!=0 ? e.inputdir : (int)(player.getToDir()/6.2831855f*32f+0.5f)+1;
						PlayerActionEvent pae = aiming(dir, 30); 
						pae.option1 |= floating ? 0x80 : 0;
						return pae;
					}
					else {
						return null;
					}
				}
				default: {
					return super.controll(e);
				}				
			}						
		}
		@Override
		public void update(float dt) {
			switch(phase) {
				case 0: {
					// Only a floating fall scales gravity, so with the default gravityrate of 1.0
					// both kinds of fall match.
					float _G = floating ? gravityrate*G : G;
					float prevy = player.pos.y;
					// Gravity is applied in two half steps, before and after the move, so the move
					// uses the mid-step speed. Falling speed is capped at 14 downward.
					fv.y = Math.max(-14f, fv.y+_G*dt*0.5f);
					v3_1.set(fv);
					// Item and suction vectors push only this frame's move and never add into fv.
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());					
					player.move(v3_1, dt, p);										
					fv.y = Math.max(-14f, fv.y+_G*dt*0.5f);
					boolean b = player.groundCheck(0, prevy, p); //着地判定に判定スフィア半径分余裕を持たせない
					if( b ) {						
						// Touching down faster than 5 downward is a hard landing: vertical
						// velocity is zeroed, phase 1 starts with state 32, and landtime is set
						// 250 ahead. Slower touchdowns recover at once.
						if(fv.y>-5) {
							player.recoverPlayer();
						}
						else {
							player.v.y = 0;
							pvset(120);
							phase = 1;
							player.landtime = player.time + 250;
							player.setViewAction(jmpview==4 ? 7 : 11);
							player.state = 32;
						}						
					}
					break;
				}
				case 1: {
					// Phase 1 keeps the player still apart from outside pushes. Losing ground
					// within 0.3 drops back into a plain fall, and 200 after ptime the player
					// recovers with state 1.
					v3_1.set(fv.set(0f, 0f, 0f));
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					pvmodify(v3_1);
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, p);
					if(!player.groundCheck(0.3f, p)) { 
						player.setViewAction(14);						
						setAction(fallaction, null);
					}
					if(player.time>=ptime+200) { 
						player.state = 1;
						player.recoverPlayer(); 
					}
					break;
				}
			}
		}		
		
	}	
	
	
	/**
	 * The floating flag of this jump is set by event id: 13 and 14 float, 15 does not, and any
	 * other id keeps the last value.
	 */
	class FloatJumpAction extends JumpAction {
		@Override
		public void start(PlayerActionEvent e) {
			switch(e.id) {
				case 13:
				case 14:
					floating = true;
					break;
				case 15:
					floating = false;
					break;
			}
			super.start(e);
		}	
		boolean floating;
		@Override
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
				default: {
					return super.controll(e);
				}
				case 15: {
					if(e.state!=0) {						
						e.inputdir = moveStateCheck(e.inputdir, true);
						int dir = e.inputdir!=0 ? e.inputdir : (int)(player.getToDir()/6.2831855f*32f+0.5f)+1;
						PlayerActionEvent pae = aiming(dir, 30); 
						pae.option1 |= floating ? 0x80 : 0;
						return pae;
					}
					else {
						return null;
					}					
				}
			}
		}
		@Override
		public void update(float dt) {
			float prevy = player.pos.y;
			switch(phase) {
				case 0: {
					// In the takeoff phase the jump vector is scaled by movtune until jmptime.
					v3_1.set(jv).scale(player.movtune);
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, p);					
					player.groundCheck(0, prevy, p); //着地判定に半径分余裕を持たせない
					if(player.time>=jmptime) {
						player.state = 272;
						phase = 1;
						// The rise speed averages jspd and its movtune-scaled value, so a movtune
						// of 0.5 gives 0.75·jspd.
						jv.y = jspd * (player.movtune+1f) * 0.5f;
						player.setViewAction(jmpview==4 ? 5 : 9);
					}
					break;
				}
				case 1: {			
					// jvy keeps the full-step speed, while the move uses the half-step value
					// capped at 12 upward. jv.y then takes the uncapped full step.
					float jvy = jv.y+G*dt;
					jv.y = Math.min(12, jv.y+G*dt*0.5f);
					v3_1.set(jv);
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, p);					
					player.groundCheck(0, prevy, p); //着地判定に半径分余裕を持たせない
					jv.y = jvy;
					if(jumpingup&&jv.y<=2.5f) player.jumptoptime = player.time+50;
					// At the apex the fall starts with event 17. Its option2 of 1 stops
					// FallingFloatAction from locking and lets it reuse this jump's jmpview.
					if(jv.y<=0) {
						player.setViewAction(jmpview==4 ? 6 : 10);
						PlayerActionEvent pae = PlayerActionEvent.create1(player, 17, floating ? 0x80 : 0x0);
						pae.option2 = 1;
						setAction(fallaction, pae);
					}
					break;
				}
			}			
		}		
	}
	
	
	/**
	 * The aimed jump holds a lock on targetid while the player falls with the same floating rules.
	 */
	class FloatJumpAimAction extends JumpAimAction {
		boolean floating;
		@Override
		public void start(PlayerActionEvent e) {
			// The floating bit and the vertical speed e.vy are taken from the starting event.
			floating = (e.option1&0x80)!=0;
			phase = 0;
			player.setViewAction(floating ? 37 : 14);
			fv.set(player.v);
			fv.y = e.vy;
			player.lockAction(100); 	

			player.movestate = moveOffCheck(e.option1&0x7f);
			if(player.movestate!=0) {
				float todir = (player.movestate-1)*6.2831855f/32f;
				player.setToDir(todir);
			}	
				
			jmpview = 4;
			targetid = e.option2;
			player.state = 256;
		}
		@Override
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
				default: {
					return super.controll(e);
				}
				case 15: {
					e.inputdir = moveStateCheck(e.inputdir, true);
					// Releasing aim sends event 17. It keeps the floating bit, the input or
					// current direction, and fv.y.
					if(e.state==0) return PlayerActionEvent.create2(player, 17, (floating?0x80:0x0)|(e.inputdir==0 ? player.movestate : e.inputdir), fv.y);
					else return null;
				}
				case 1:
				case 0: {
					e.state = moveStateCheck(e.state, true);
					if(e.state!=0) {
						PlayerActionEvent ae = aiming(e.state, 30);
						ae.option1 |= floating ? 0x80 : 0;
						// an unchanged target produces no new event
						return (ae.option2!=-1 && ae.option2==targetid) ? null : ae; 
					}
					else {
						return null;
					}					
				}
				case 2: {
					// Jump input re-sends event 30 with the press in bit 7, along with the current
					// target and the vertical speed.
					PlayerActionEvent pae = PlayerActionEvent.create1(player, 30, (e.state!=0?0x80:0x0)|player.movestate);
					pae.option2 = targetid;
					pae.vy = player.v.y;
					return pae;
				}
			}
		}
		@Override
		public void update(float dt) {
			switch(phase) {
				case 0: {
					float _G = G;
					// Gravity is scaled only while descending, so floating never shortens a rise.
					if(fv.y<=0) {
						_G = floating ? gravityrate*G : G;						
					}
					float prevy = player.pos.y;
					fv.y = Math.max(-14f, fv.y+_G*dt*0.5f);
					v3_1.set(fv);
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, p);					
					fv.y = Math.max(-14f, fv.y+_G*dt*0.5f);					
					boolean b = player.groundCheck(0, prevy, p); //着地判定に半径分余裕を持たせない
					if( b ) {						
						if(fv.y>-5) {
							player.recoverPlayer();
						}
						else {
							player.v.y = 0;
							pvset(120);
							phase = 1;
							player.landtime = player.time + 250;
							player.setViewAction(jmpview==4 ? 7 : 11);
							// Landings in this action use state 4, both on a hard landing and on
							// recovery.
							player.state = 4;
						}						
					}
					else {
						// drop the lock when the target is out of range, dead or vanished
						AmpedModel t = getStage().getModel(targetid);
						if(t instanceof PlayerModel) {
							PlayerModel pt = (PlayerModel)t;
							// AI-controlled players and players without a controller keep their
							// target. For the rest, a squared distance above (aimrange+1)²
							// releases the target, for example 121 for an aimrange of 10. The
							// release is event 30 with option2 -1 in the cursor direction.
							if(player.ctr==null||player.ctr instanceof AiController) break;							
							float lensq = Vector3D.hypotSq(player.envbox.x,  player.envbox.y, player.envbox.z, t.envbox.x, t.envbox.y, t.envbox.z);
							if(lensq > (player.aimrange+1)*(player.aimrange+1) || pt.isDead() || pt.isVanished()) {
								PlayerActionEvent e = PlayerActionEvent.create2(player, 30, player.ctr.getCursorDir(), player.v.y);
								e.option2 = -1;
								player.sendEvent(e);
							}
						}
					}
					break;
				}
				case 1: {
					v3_1.set(fv.set(0, 0, 0));
					Vector3D ev = player.getItemEfxVec();
					if(ev!=null) v3_1.add(ev); 
					ev = player.getPlayerSuctionVec();
					if(ev!=null) v3_1.add(ev); 
					pvmodify(v3_1);
					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, p);
					if(!player.groundCheck(0.3f, p)) { 
						player.setViewAction(14);						
						setAction(fallaction, null);
					}
					// The hard-landing hold here lasts 140, against the 200 used in the plain
					// fall.
					if(player.time>=ptime+140) {
						player.state = 4;
						player.recoverPlayer();
					}
					break;
				}
			}			
		}		
	}
	
	
	
	/**
	 * The double jump and the last jump both use this class. It always hands over to a floating
	 * fall (0x80), once jv.y drops to 1 rather than 0.
	 */
	class FloatDoubleJumpAction extends DoubleJumpAction {
		@Override
		public void update(float dt) {
			float jvy = jv.y+G*dt;
			jv.y = Math.min(12, jv.y+G*dt*0.5f);
			v3_1.set(jv);
			Vector3D ev = player.getItemEfxVec();
			if(ev!=null) v3_1.add(ev); 
			ev = player.getPlayerSuctionVec();
			if(ev!=null) v3_1.add(ev); 
			Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
			player.move(v3_1, dt, p);
			jv.y = jvy;
			if(jumpingup&&jv.y<=2.5f) player.jumptoptime = player.time+50;
			if(jv.y<=1) {
				player.setViewAction(lastjump ? 30 : 17);
				PlayerActionEvent pae = PlayerActionEvent.create1(player, 17, 0x80);
				pae.option2 = 1;
				setAction(fallaction, pae);
			}
		}
	}
	
	
	/**
	 * This multiplies G during floating falls and is set only by the constructor.
	 */
	private float gravityrate = 1.0f;
	
	
	/**
	 * Every air action is replaced. doublejumpaction and lastjumpaction get separate instances of
	 * the same class.
	 */
	public PlayerActionFallingFloat() {
		super();
		fallaction = new FallingFloatAction();
		jumpaction = new FloatJumpAction();
		jumpaimaction = new FloatJumpAimAction();
		doublejumpaction = new FloatDoubleJumpAction();
		lastjumpaction = new FloatDoubleJumpAction();
	}

	public PlayerActionFallingFloat(float grate) {
		this();
		gravityrate = grate;
	}
}
