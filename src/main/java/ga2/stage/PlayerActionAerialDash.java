/*
 * Aerial-dash movement for a player in battle. The constructor swaps the inherited dash, jump,
 * fall and two scripted-motion actions for variants that can chain into an airborne dash (event
 * 170) and back out of it. The ground dash hands off to the aerial dash when the ground drops
 * away, and the jump and fall actions start it from a move input. The aerial dash returns to the
 * ground dash on contact, or to the fall action once it can no longer continue. All of them drive
 * the shared player object: state 512 marks the aerial dash, and its 0x200 bit is read back so the
 * fall and script actions restore that state when airborne.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class PlayerActionAerialDash extends PlayerActionBattle
	implements StageConstants {
	
	/**
	 * A single instance is reused for every aerial dash, whether entered from event 170 or from
	 * FlowDashAction.
	 */
	AerialDashAction aerialdashaction = new AerialDashAction();
	
	/**
	 * When true, isUsable fails at MP of zero or below, so the dash stops being offered or
	 * continued.
	 */
	boolean mpcheck;
	
	PlayerActionAerialDash() {
		this(false);
	}
	
	PlayerActionAerialDash(boolean mpcheck) {
		// Replacing these slots makes the shared transitions (setAction(dashaction…), fallaction,
		// jumpaction.jmpview) reach the flow variants defined below.
		dashaction = new FlowDashAction();
		jumpaction = new FlowJumpAction();
		fallaction = new FlowFallAction();
		scpaction1 = new FlowScpAction1();
		scpaction2 = new FlowScpAction2();
		
		this.mpcheck = mpcheck;
	}
	
	public boolean processPlayerActionEvent(PlayerActionEvent e) {
		// The base handling runs first, and event 170 then replaces whatever action it chose. The
		// method always returns false.
		super.processPlayerActionEvent(e);
		switch(e.id) {
			case 170 :
				setAction(aerialdashaction, e);
				break;
		}
		return false;
	}
	
	boolean isUsable() {
		if(mpcheck && player.MP <= 0) return false;
		return true;
	}
	
	boolean checkTime() {
		return true;
	}
	
	class AerialDashAction extends DashAction {
		Polygon[] polygon;
	
		AerialDashAction() {
			super();
		}
	
		public void start(PlayerActionEvent e) {
			// option1 is a 32-step direction index plus one; 0 means no direction, which halts the
			// dash in place.
			player.movestate = e.option1;
			if(e.option1 == 0) {
				vec.set(0, 0, 0);
				player.setViewAction(0);
				player.state = 1;
				player.lockAction(60);
				moveoff = true;
			}
			else {
				// The end time and speed bonus are set only on entry, so steering again while
				// already in state 512 keeps the running bonus.
				if(player.state != 512) {
					player.dashontime = e.time + 400;
					addspd = 0;
					useaddspd = hasModifier(82);
					if(useaddspd) {
						// Phase 0 of modifier 82 receives the bonus and end time in an array and
						// may rewrite index 0, which is read back.
						int[] info = new int[] {addspd, player.dashontime};
						player.applyStatusModifier(82, 0, info);
						addspd = info[0];
					}
				}
				
				// This turns the index into an angle in 32 equal steps; e.g. option1 9 gives 8 ×
				// 2π/32 = π/2.
				final float todir = (e.option1 - 1) * 6.2831855f / 32;
				KMath.getVec(todir, 0, vec);
				player.setToDir(todir);
				player.setViewAction(32, 0, player.dspd);
				player.state = 512;
				player.lockAction(80);
				moveoff = false;
			}
			pvset(120.0f);
			player.lockAttack(60);
		}
	
		public AmpedEvent controll(Controller.Event e) {
			switch(e.id) {
			case 0 :
			case 1 :
				// The dash ends on a released stick or when status 123 flag 0x08 restricts it. It
				// then emits 20 if ground lies within 0.30, else 17, and any other direction
				// re-issues 170 to steer.
				e.state = moveStateCheck(e.state);
				final boolean restrict
					= player.applyStatusModifier(123, 0x08, null);
				if(e.state == 0 || restrict) {
					// polygon holds the set from the latest update, so this tests against the
					// previous frame's geometry.
					final int eid = player.groundCheck(0.30f, polygon)
						? 20
						: 17;
					return PlayerActionEvent.create1(player, eid, e.state);
				}
				return PlayerActionEvent.create1(player, 170, e.state);
			case 15 :
				// A nonzero state cancels the dash with the current movestate; a zero state
				// produces no event.
				if(e.state != 0) {
					final int eid = player.groundCheck(0.30f, polygon)
						? 20
						: 17;
					return PlayerActionEvent.create1(player, eid, player.movestate);
				}
			}
			return null;
		}
	
		public void update(final float dt) {
			if(useaddspd) {
				final int addspdt[] = new int[] {addspd};
				// Phase 1 of modifier 82 may adjust the bonus every frame.
				player.applyStatusModifier(82, 1, addspdt);
				addspd = addspdt[0];
			}
			
			final float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
			final Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);
			
			// Item and suction pushes are added after scaling, so movtune does not affect them.
			Vector3D ev = player.getItemEfxVec();
			if(ev != null) v.add(ev);
			ev = player.getPlayerSuctionVec();
			if(ev != null) v.add(ev);
			
			pvmodify(v);
			// The polygons are kept in the field for controll's ground tests.
			polygon = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, polygon);
			
			// While the dash may continue, only exact contact (tolerance 0) returns to the ground
			// dash. Once unusable, ground within 0.30 still lands in the dash, otherwise the
			// player falls.
			if(isUsable() && checkTime()) {
				if(player.groundCheck(0.00f, polygon)) {
					setAction(dashaction, PlayerActionEvent.create1(player, 12, player.movestate));
				}
			}
			else {
				if(player.groundCheck(0.30f, polygon)) {
					setAction(dashaction, PlayerActionEvent.create1(player, 12, player.movestate));
				}
				else {
					setAction(fallaction, null);
				}
			}
		}
	}
	
	class FlowDashAction extends DashAction {
		FlowDashAction() {
			super();
		}
		
		public void update(final float dt) {
			if(useaddspd) {
				final int addspdt[] = new int[] {addspd};
				player.applyStatusModifier(82, 1, addspdt);
				addspd = addspdt[0];
			}
			
			final float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
			final Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);
			
			Vector3D ev = player.getItemEfxVec();
			if(ev != null) v.add(ev);
			ev = player.getPlayerSuctionVec();
			if(ev != null) v.add(ev);
			
			final Polygon gp = player.groundpoly;
			if(gp != null) {
				// Moving against the ground polygon's vx/vy/vz (a negative dot) cuts speed by 1 −
				// d²; e.g. d = −0.5 scales by 0.75, and d = −1 stops it.
				final float d = vec.dot(gp.vx, gp.vy, gp.vz);
				if(d < 0) v.scale(1 - d * d);
			}
			
			pvmodify(v);
			final Polygon p[] = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, p);
			
			// Losing ground beyond 0.30 starts the aerial dash in the current movestate if usable,
			// otherwise a fall.
			if(!player.groundCheck(0.30f, p)) {
				if(isUsable()) {
					setAction(aerialdashaction, PlayerActionEvent.create1(player, 12, player.movestate));
				}
				else {
					setAction(fallaction, null);
				}
			}
		}
	}
	
	class FlowJumpAction extends JumpAction {
		FlowJumpAction() {
			super();
		}
		
		public AmpedEvent controll(Controller.Event e) {
			// While usable, unrestricted move input 1 gives a fall (17) on release or an aerial
			// dash (170) on a direction. Restricted input and everything else goes to the base
			// jump.
			if(isUsable()) {
				switch(e.id) {
				case 1 :
					e.state = moveStateCheck(e.state);
					final boolean restrict
						= player.applyStatusModifier(123, 0x08, null);
					if(!restrict) {
						if(e.state == 0) {
							return PlayerActionEvent.create1(player, 17, e.state);
						}
						return PlayerActionEvent.create1(player, 170, e.state);
					}
					break;
				}
			}
			return super.controll(e);
		}
	}
	
	class FlowFallAction extends FallAction {
		boolean isflowdash;
		
		FlowFallAction() {
			super();
		}
		
		public void start(PlayerActionEvent e) {
			// A null event (leaving the ground after a dash) or event 17 starts a plain fall; view
			// 33 is chosen if the prior state had bit 0x200, otherwise 14.
			if(e == null || e.id == 17) {
				final int s = player.state;
				isflowdash = (s & 0x200) != 0;
				phase = 0;
				player.setViewAction(isflowdash ? 33 : 14);
				fv.set(player.v);
				// A null event takes no lock and keeps the jump's view number.
				if(e != null) player.lockAction(100);
				
				if(e == null) jmpview = jumpaction.jmpview;
				else jmpview = 4;
			}
			else {
				// Any other event only steers: it sets movestate and, when nonzero, the facing.
				e.option1 = moveOffCheck(e.option1);
				player.movestate = e.option1;
				if(e.option1 != 0) {
					player.setToDir((e.option1 - 1) * 6.2831855f / 32);
				}
				phase = 0;
				fv.set(player.v);
				player.lockAction(80);
			}
			// Every path ends in state 272, which FlowScpAction1 treats as airborne.
			player.state = 272;
		}
		
		public AmpedEvent controll(Controller.Event e) {
			if(isUsable()) {
				switch(e.id) {
				case 1 :
					e.state = moveStateCheck(e.state);
					final boolean restrict
						= player.applyStatusModifier(123, 0x08, null);
					if(!restrict) {
						if(e.state == 0) {
							return PlayerActionEvent.create1(player, 17, e.state);
						}
						return PlayerActionEvent.create1(player, 170, e.state);
					}
					break;
				}
			}
			return super.controll(e);
		}
	}

	class FlowScpAction1 extends ScpAction1 {
		boolean isflowdash;
		
		FlowScpAction1() {
			super();
		}
		
		public void start(PlayerActionEvent e) {
			final int s = player.state;
			// The flag is captured before any case changes player.state, so the airborne state
			// restored later matches the entry state.
			isflowdash = (s & 0x200) != 0;
			switch(e.option1) {
			case 33 :
				vec.set(player.v.x, 0, player.v.z);
				if(!vec.equals(0, 0, 0)) player.getAttackDDir().transform(vec);
				pvset(0);
				vy = player.v.y;
				// States 272, 256 and 512 start in phase 1 (falling); any other state starts with
				// horizontal movement.
				phase = (s == 272
					|| s == 256
					|| s == 512) ? 1 : 0;
				break;
			case 34 :
				// The script vector is turned by the attack direction, then rotated about Y by
				// todir. A zero vector outside states 272, 512 and 4 resets the state to 1.
				vec.set(e.vx, 0, e.vz);
				if(!vec.equals(0, 0, 0)) {
					player.getAttackDDir().transform(vec);
					Quaternion.getRotateQuaternion(
						player.todir,
						0, 1, 0,
						player.q_1
					).transform(vec);
				}
				else if(s != 272
					&& s != 512
					&& s != 4)
					player.state = 1;
				
				vy = player.v.y;
				pvset(40.0f);
				phase = (s == 272
					|| s == 256
					|| s == 512) ? 1 : 0;
				break;
			case 35 :
				vec.set(e.vx, 0, e.vz);
				vy = player.v.y;
				pvset(40.0f);
				phase = (s == 272
					|| s == 256
					|| s == 512) ? 1 : 0;
				break;
			case 36 :
				// The horizontal vector is reset only if this action is not already running. The
				// kick applies when airborne or when the previous vy is not negative; otherwise
				// vertical motion is zeroed.
				if(action != this) {
					vec.set(player.v.x, 0, player.v.z);
					if(!vec.equals(0, 0, 0)) player.getAttackDDir().transform(vec);
					pvset(0);
				}
				if(s == 272
					|| s == 256
					|| s == 512
					|| vy >= 0) {
					vy = e.vy;
					phase = 1;
					player.state = isflowdash ? 512 : 272;
				}
				else {
					vy = 0;
					phase = 0;
				}
				break;
			}
		}
		
		public void update(final float dt) {
			final Vector3D v = v3_1.set(vec);
			
			Vector3D ev = player.getItemEfxVec();
			if(ev != null) v.add(ev);
			ev = player.getPlayerSuctionVec();
			if(ev != null) v.add(ev);
			
			pvmodify(v);
			switch(phase) {
			case 0 : // HORIZON MOVE
				final float prevY = player.pos.y;
				final Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				final Vector3D ret = player.move(v, dt, p);
				// The test uses the height before the move; losing ground within 0.30 switches to
				// falling from vy 0.
				if(!player.groundCheck(0.30f, prevY, p)) {
					vy = 0;
					phase = 1;
					player.state = isflowdash ? 512 : 272;
				}
				
				// When the vector returned by move has a cosine with v below −0.6 (e.g. straight
				// back gives −1), the wall script starts along that direction, and a pending avoid
				// time is applied once.
				if(player.wallscp != null && !player.scplocked) {
					final float rlen = ret.lengthSq();
					if(rlen > 0
						&& (ret.dot(v) / (float)Math.sqrt(rlen * v.lengthSq())) < -0.6f) {
						player.av.set(ret).normalize();
						player.startScript(player.wallscp);
						if(player.wallavoidatktime != 0) {
							player.avoidAttack(player.wallavoidatktime);
							player.wallavoidatktime = 0;
						}
					}
				}
				
				// A call-style land script runs once and is cleared; otherwise it is started and
				// landscp stays set.
				if(player.landscp != null && !player.scplocked) {
					if(player.calllandscp) {
						player.callScript(player.landscp);
						player.landscp = null;
						player.calllandscp = false;
					}
					else {
						player.startScript(player.landscp);
					}
					if(player.landavoidatktime != 0) {
						player.avoidAttack(player.landavoidatktime);
						player.landavoidatktime = 0;
					}
				}
				else if(player.landstop && !player.scplocked) {
					player.state = 32;
					player.stopScript();
					player.setViewAction(7);
					vec.set(0, 0, 0);
					pvset(150);
					phase = 2;
					player.landtime = player.time + 250;
					if(player.landavoidatktime != 0) {
						player.avoidAttack(player.landavoidatktime);
						player.landavoidatktime = 0;
					}
				}
				break;
			case 1 : // FALL
				// G applies only during a hit script without disableactG; otherwise a fixed −40 is
				// used.
				final float useG
					= isHitScript() && !player.disableactG
						? G
						: -40.0f;
				final float prevy = player.pos.y;
				
				// Half-step integration: the move uses vy plus half the frame's gravity, clamped
				// to ±14, while vy advances by the full unclamped step. E.g. vy 0, g −40, dt 0.1,
				// scpG 1 moves at −2 and stores −4.
				final float jvy = vy + (useG * dt) * player.scpG;
				vy = KMath.clamp(vy + (useG * dt * 0.5f) * player.scpG, -14, 14);
				
				v.y = vy;
				final Polygon[] p1 = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				final Vector3D ret1 = player.move(v, dt, p1);
				vy = jvy;
				final boolean g = player.groundCheck(0.00f, prevy, p1);
				// Landing needs vy at or below zero and contact measured from prevy. Here landstop
				// leaves state at 2 rather than 32.
				if(vy <= 0 && g) {
					player.v.y = 0;
					phase = 0;
					player.state = 2;
					
					if(player.landscp != null && !player.scplocked) {
						if(player.calllandscp) {
							player.callScript(player.landscp);
							player.landscp = null;
							player.calllandscp = false;
						}
						else {
							player.startScript(player.landscp);
						}
						if(player.landavoidatktime != 0) {
							player.avoidAttack(player.landavoidatktime);
							player.landavoidatktime = 0;
						}
					}
					else if(player.landstop && !player.scplocked) {
						player.stopScript();
						player.setViewAction(7);
						vec.set(0, 0, 0);
						pvset(150);
						phase = 2;
						player.landtime = player.time + 250;
						if(player.landavoidatktime != 0) {
							player.avoidAttack(player.landavoidatktime);
							player.landavoidatktime = 0;
						}
					}
				}
				
				if(player.wallscp != null && !player.scplocked) {
					final float rlen = ret1.lengthSq();
					if(rlen > 0
						&& (ret1.dot(v) / (float)Math.sqrt(rlen * v.lengthSq())) < -0.6f) {
						player.av.set(ret1).normalize();
						player.startScript(player.wallscp);
						if(player.wallavoidatktime != 0) {
							player.avoidAttack(player.wallavoidatktime);
							player.wallavoidatktime = 0;
						}
					}
				}
				break;
			case 2 : // LOCK ON LAND
				// vec is zero here, but the pushes still move the player; recovery waits until
				// ptime + 150.
				final Polygon p2[] = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				player.move(v, dt, p2);
				if(player.time >= ptime + 150) player.recoverPlayer();
				break;
			}
		}
	}

	class FlowScpAction2 extends ScpAction2 {
		boolean isflowdash;
		
		FlowScpAction2() {
			super();
		}
		
		public void start(PlayerActionEvent e) {
			final int s = player.state;
			isflowdash = (s & 0x200) != 0;
			super.start(e);
		}
		
		public void update(final float dt) {
			final float prevy = player.pos.y;
			final Vector3D v = v3_1.set(vec);
			
			Vector3D ev = player.getItemEfxVec();
			if(ev != null) v.add(ev);
			ev = player.getPlayerSuctionVec();
			if(ev != null) v.add(ev);
			
			pvmodify(v);
			final Polygon p[] = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			final Vector3D ret = player.move(v, dt, p);
			// Airborne restores 512 or 272 from the flag captured in start.
			if(!player.groundCheck(0.00f, prevy, p)) {
				player.state = isflowdash ? 512 : 272;
			}
			else {
				player.state = 2;
				// Landing reactions run only while the script vector points downward.
				if(vec.y < 0) {
					if(player.landscp != null && !player.scplocked) {
						if(player.calllandscp) {
							player.callScript(player.landscp);
							player.landscp = null;
							player.calllandscp = false;
						}
						else {
							player.startScript(player.landscp);
						}
					}
					else if(player.landstop && !player.scplocked) {
						player.stopScript();
						// Phase and state are assigned after setAction because
						// FlowFallAction.start, given a null event, sets phase 0 and state 272.
						setAction(fallaction, null);
						fallaction.phase = 1;
						fallaction.pvset(150);
						player.setViewAction(7);
						player.state = 32;
					}
				}
			}
			
			if(player.wallscp != null && !player.scplocked) {
				final float rlen = ret.lengthSq();
				if(rlen > 0
					&& (ret.dot(v) / (float)Math.sqrt(rlen * v.lengthSq())) < -0.6f) {
					player.av.set(ret).normalize();
					player.startScript(player.wallscp);
					if(player.wallavoidatktime != 0) {
						player.avoidAttack(player.wallavoidatktime);
						player.wallavoidatktime = 0;
					}
				}
			}
		}
	}
}
