/*
 * Runs a player's battle actions so that a charged attack can keep building while the player
 * walks, dashes, jumps, falls, breaks or aims. Most inner action classes call updateCharge at the
 * start of update. The charge lives in the shared chargeatk (technique index) and chargepow
 * (reached level) fields, with -1 meaning none. When the player changes state, the charge is
 * handed to the next action inside an event option byte: bit 0x80 means a charge is in progress
 * and the low 7 bits hold the technique index plus one. controll turns controller input into
 * attacks, charge releases or the current action's events, and processPlayerActionEvent sends
 * event ids 171 to 175 and the jump and fall ids to the movable-charge actions.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Vector3D;

public class PlayerActionMovableCharge extends PlayerActionBattle implements StageConstants {


	/**
	 * Charge-capable states kept in their own fields; walk, aim, break and the jump variants reuse
	 * the inherited slots instead.
	 */
	ChargeActionMovableCharge chargeactionmc;
	ChargeAimActionMovableCharge chargeaimactionmc;
	DashActionMovableCharge dashactionmc;
	JumpActionMovableCharge jumpactionmc;
	FallActionMovableCharge fallactionmc;


	/**
	 * Puts movable-charge subclasses into the inherited slots, giving doublejumpaction and
	 * lastjumpaction separate instances, then starts walking with no charge.
	 */
	PlayerActionMovableCharge(){
		walkaction = new WalkActionMovableCharge();
		aimaction = new AimActionMovableCharge();
		chargeactionmc = new ChargeActionMovableCharge();
		chargeaimactionmc = new ChargeAimActionMovableCharge();
		dashactionmc = new DashActionMovableCharge();
		breakaction = new BreakActionMovableCharge();
		jumpactionmc = new JumpActionMovableCharge();
		fallactionmc = new FallActionMovableCharge();
		doublejumpaction = new DoubleJumpActionMovableCharge();
		lastjumpaction = new DoubleJumpActionMovableCharge();
		jumpaimaction = new JumpAimActionMovableCharge();
		action = walkaction;

		resetCharge();
	}


	/**
	 * Puts the player back into a ground or fall state after an interruption, then replays any
	 * pending controller event.
	 */
	public void recover(){
		Polygon[] p = getStage().getStagePolygons(player.envbox);
		boolean land = player.groundCheck(0.05f, p);

		// A charge counts only once a technique is set and level 0 or higher has been reached.
		boolean charging = chargeatk != -1 && chargepow > -1;
		if(land){
			if(player.ctr != null && charging){
				int aid, _c;
				if(isMovableChargeTech(chargeatk)){
					aid = 174;
					_c = (atkon != 0 ? player.getMovableChargeAttack(atkon, 7) : -1);
				}else{
					aid = 26;
					_c = (atkon != 0 ? player.getChargeAttack(atkon, 7) : -1);
				}
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				PlayerActionEvent ae = PlayerActionEvent.create1(player, aid, dir);
				// Packs the looked-up attack with the charging flag; for _c = 3 this gives 4 |
				// 0x80 = 0x84, and ChargeActionMovableCharge.start turns it back into chargeatk =
				// 3. With atkon 0 it gives 0x80, which clears chargeatk.
				ae.option3 = (_c + 1) | 0x80;
				player.sendEvent(ae);
			}else if(player.ctr != null && (action instanceof ChargeActionMovableCharge)){
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				PlayerActionEvent ae = PlayerActionEvent.create1(player, player.ctr.getCursorDir() == 0 ? 
					10 : 11, dir);
				player.sendEvent(ae);
			}else{
				// Without a controller the event is processed at once instead of being sent.
				processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
			}
			doublejumped = 0;
			superjumped = 0;
		}else{
			// The fall starts with a null event, so chargeatk and chargepow carry over unchanged.
			setAction(fallactionmc, null);
		}

		Controller.Event e = player.recoverController();
		if(e != null){
			controll(e);
		}else if(land && ! charging){
			processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
		}
	}


	/**
	 * Raises the charge level over time and returns true only when a non-movable charge completes
	 * and fires. Returns false while a keyframe runs or when no technique is set.
	 */
	boolean updateCharge(){
		if(chargeatk >= 0 && player.getRunningKFrame() == null){
			if(chargeatk >= player.psd.tec.length){
				return false;
			}
			StagePlayerData.Tech t = player.psd.tec[chargeatk];
			if(t.data == null){
				return false;
			}
			// Level curve: elapsed/chargetime raised to 0.6, times chargenum + 0.2, clamped to
			// 0..chargenum, minus 1. With chargenum 3 at half time, 0.5^0.6 ≈ 0.66, times 3.2 ≈
			// 2.11, giving level 1; at full time 3.2 becomes 3, giving level 2; at the start it is
			// -1.
			float dt = (float)(player.time - chargestart) / chargetime;
			dt = (float)Math.pow(dt, 0.6f);
			int pow = KMath.clamp((int)(dt * (chargenum + 0.2f)), 0, chargenum) - 1;
			// The level only rises. The gain script runs once per rise with the new level, even
			// when a rise skips a level.
			if(pow > chargepow){
				if(t.data.chargescp != null){
					player.chargeAttackGained(t.data.chargescp, pow);
				}
				chargepow = pow;
			}
			// Without a controller the level is tracked but never fired here.
			if(player.ctr == null){
				return false;
			}
			// Movable charges never fire on their own; they wait for the button release in
			// controll case 9. Other charges fire once chargetime has passed, and chargeend stops
			// walk or aim from starting them again.
			if(t.data.movablecharge){
				return false;
			}else if(player.time - chargestart > chargetime && chargepow >= 0){
				chargeend = true;
				player.controllChargeAttack(chargeatk, chargepow);
				return true;
			}
		}else{
			return false;
		}

		return false;
	}


	private void resetCharge(){
		chargeatk = -1;
		chargepow = -1;
	}


	public boolean isMovableChargeTech(){
		return isMovableChargeTech(chargeatk);
	}

	/**
	 * Out-of-range indexes, including -1, and techniques without data count as not movable.
	 */
	private boolean isMovableChargeTech(int _c){
		StagePlayerData.Tech[] t = player.psd.tec;
		if(_c < 0 || _c >= t.length){
			return false;
		}else{
			TechData td = t[_c].data;
			if(td == null){
				return false;
			}else{
				return td.movablecharge;
			}
		}

	}


	/**
	 * Handles one controller event. Ids 3 to 9 are attack and item buttons, and ids 10 and 11 are
	 * AI events; any other id goes to the current action when the player is free.
	 */
	public void controll(Controller.Event e){
		// A running emotion script is cut off and the action is set directly, without calling
		// start, to walk or fall depending on the ground.
		if(player.isEmotionRunning()){
			player.stopScript();
			Polygon[] p = getStage().getStagePolygons(player.envbox);
			boolean land = player.groundCheck(0.05f, p);
			if(land){
				action = walkaction;
			}else{
				setAction(fallactionmc, null);
			}
		}

		switch(e.id){
			case 3:
				// Item button: pressing it again while atkon is already 10 does not repeat the
				// item; the charge is dropped either way.
				if(atkon != 10){
					atkon = 10;
					chargeend = false;
					player.controllItem();
					atkonbtn = atkon;
				}
				resetCharge();
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Ids 4 to 8 map to attack slots 1 to 5, so id 6 gives atkon 3. Pressing the same
				// slot again is ignored, except for slot 5.
				int newatkon = e.id - 4 + 1;
				if(newatkon != atkon || newatkon == 5){
					atkon = newatkon;
					chargeend = false;
					boolean b = player.controllAttack(e.id - 4 + 1);
					// The charge is dropped only when the attack was accepted.
					if(b){
						resetCharge();
					}
					atkonbtn = atkon;
				}
				break;

			case 9:
				// Button release: among the buttons still held (mask 0x4c), 4, 8 and 64 map to
				// slots 1, 2 and 5. If that slot differs from atkon, atkon is cleared.
				switch(player.ctr.getPressedButton() & 0x4c){
					case 4: newatkon = 1; break;
					case 8: newatkon = 2; break;
					case 64: newatkon = 5; break;
					default: newatkon = 0; break;
				}
				if(atkon != newatkon){
					atkon = 0;
				}

				// A recorded charge fires only from one of the charge-capable states, at its
				// current level; with no level reached the player is just recovered. The charge is
				// reset afterwards in every case.
				if(chargeatk >= 0 && (
					action == chargeaction ||
					action == chargeactionmc ||
					action == chargeaimaction || 
					action == chargeaimactionmc || 
					action == dashactionmc ||
					action == breakaction || 
					action == jumpactionmc || 
					action == fallactionmc ||
					action == doublejumpaction ||
					action == lastjumpaction ||
					action == jumpaimaction)){
					if(chargepow >= 0){
						player.controllChargeAttack(chargeatk, chargepow);
					}else{
						player.recoverPlayer();
					}
				}

				resetCharge();
				break;

			// Ids 10 and 11 expect player.ctr to be an AiController and are handed to it.
			case 10:
				((AiController)player.ctr).controllSequenceEvent(e);
				break;

			case 11:
				((AiController)player.ctr).controllAttack(e);
				break;

			default:
				// Other inputs reach the action only when no keyframe runs and nothing holds the
				// player; any event the action returns is sent to the player.
				if(player.getRunningKFrame() == null && player.holder == null){
					AmpedEvent ae = action.controll(e);
					if(ae != null){
						player.sendEvent(ae);
					}
				}
				break;
		}

		// remember the input time, except for neutral events 0 and 2
		if((e.id != 2 || e.state != 0) && (e.id != 0 || e.state != 0)){
			player.keyedtime = player.time;
		}
	}


	/**
	 * Returns false once a movable-charge action has taken the event; otherwise the superclass
	 * handles it.
	 */
	public boolean processPlayerActionEvent(PlayerActionEvent e){
		switch(e.id){
			case 15:
			case 16:
				// Jump events restart the movable-charge jump only when it is already the current
				// action; otherwise they go to the superclass.
				if(action instanceof JumpActionMovableCharge){
					setAction(jumpactionmc, e);
					return false;
				}
				break;
			case 33:
				// Event 33 drops the charge but still falls through to the superclass.
				resetCharge();
				break;
			case 17:
			case 18:
				setAction(fallactionmc, e);
				return false;

			case 171:
				setAction(dashactionmc, e);
				return false;
			case 172:
			case 173:
				setAction(jumpactionmc, e);
				return false;
			case 174:
				setAction(chargeactionmc, e);
				return false;
			case 175:
				setAction(chargeaimactionmc, e);
				return false;
		}

		return super.processPlayerActionEvent(e);
	}




	class WalkActionMovableCharge extends WalkAction {


		/**
		 * Entering plain walk always discards any charge.
		 */
		public void start(PlayerActionEvent e){
			resetCharge();
			super.start(e);
		}


		public void update(float dt){
			// Walking speed drops to 70% while the stress timer runs.
			float spd = player.wspd * player.movtune * (player.time < player.stresstime ? 0.7f : 1f);

			Vector3D v = v3_1.set(vec).scale(spd);

			Vector3D ev = player.getItemEfxVec();
			if(ev != null){
				v.add(ev);
			}
			ev = player.getPlayerSuctionVec();
			if(ev != null){
				v.add(ev);
			}

			pvmodify(v);

			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			if(! nomove){
				player.move(v, dt, p);
			}

			if(! player.groundCheck(0.3f, p)){
				setAction(fallactionmc, null);
			}

			// Only human controllers start charges automatically.
			if(player.ctr == null || (player.ctr instanceof AiController)){
				// skip
			}else{
				int _c = (atkon != 0 ? player.getChargeAttack(atkon, player.state) : -1);

				// Holding a chargeable attack for 100 ms starts a charge: event 174 for movable
				// techniques, otherwise 26. Status modifier 83 can block it, and either way the
				// pose toggle is skipped that frame.
				if(player.time - time0 >= 100 && _c >= 0 && ! chargeend && player.getRunningKFrame() == null){
					if(! player.applyStatusModifier(83, 0, player.psd.tec[_c].data)){
						startCharge(_c, isMovableChargeTech(_c) ? 
							174 : 26, -1);
					}
					return;
				}
			}

			if(player.state == 1 && player.getRunningKFrame() == null && ! poseoff){
				// Idle pose toggles every second of a 2000 ms cycle: at 1500 ms, 1500 % 2000 >
				// 1000 selects view 25.
				boolean b = ((player.time - time0) % 2000 > 1000);
				if(b != posed){
					posed = b;
					if(b){
						player.setViewAction(25);
					}else{
						player.setViewAction(0);
					}
				}
			}
		}
	}




	class AimActionMovableCharge extends AimAction {
		/**
		 * Stands still apart from item and suction drift, always faces a player target, and can
		 * start an aimed charge.
		 */
		public void update(float dt){
			Vector3D v = v3_1.set(0, 0, 0);
			Vector3D ev = player.getItemEfxVec();
			if(ev != null){
				v.add(ev);
			}
			ev = player.getPlayerSuctionVec();
			if(ev != null){
				v.add(ev);
			}

			pvmodify(v);

			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, p);

			if(! player.groundCheck(0.3f, p)){
				setAction(fallactionmc, null);
			}

			/**
			 *set player direction
			 */
			AmpedModel t = getStage().getModel(targetid);
			if(t instanceof PlayerModel){
				PlayerModel pt = (PlayerModel)t;
				float d1 = KMath.getDir(t.pos.x - player.pos.x, t.pos.z - player.pos.z);
				player.setToDir(d1);

				/**
				 *check the distance to target if the controller is human
				 */
				if(player.ctr == null || (player.ctr instanceof AiController)){
					// skip
				}else{

					float lensq = Vector3D.hypotSq(
						player.envbox.x, player.envbox.y, player.envbox.z, 
						t.envbox.x, t.envbox.y, t.envbox.z);
					// Squared distance is compared with (aimrange + 1)²; an out-of-range or
					// unavailable target sends event 27 with option2 -1.
					if(lensq > (player.aimrange + 1) * (player.aimrange + 1) || pt.isDead() || pt.isVanished() || 
					   pt.isBattleOff() || pt.isAimOff()){

					    	PlayerActionEvent e = PlayerActionEvent.create1(player, 27, 0);
					    	e.option2 = -1;
						player.sendEvent(e);
					}
				}
			}

			if(player.ctr == null || (player.ctr instanceof AiController)){
				// skip
			}else{
				int _c = (atkon != 0 ? player.getChargeAttack(atkon, player.state) : -1);

				// An aimed charge starts after 60 ms: event 175 for movable techniques, otherwise
				// 28, keeping the target.
				if(player.time - time0 >= 60 && _c >= 0 && ! chargeend && player.getRunningKFrame() == null){
					startCharge(_c, isMovableChargeTech(_c) ? 
						175 : 28, targetid);
					return;
				}
			}

		}
	}




	class ChargeActionMovableCharge extends ChargeAction {
		/**
		 * Per-instance timing and flags for this action, read only by its own start and update.
		 */
		int time0;

		boolean posed;
		boolean poseoff;
		boolean nomove;


		public void start(PlayerActionEvent e){
			// A set 0x80 bit takes over the technique directly. A plain nonzero value starts a
			// fresh charge, and 0 leaves the current charge untouched.
			boolean charging = (e.option3 & 0x80) != 0;
			int _c = e.option3 & 0x7f;
			if(charging){
				chargeatk = _c - 1;
			}else if(_c > 0){
				setupCharge(_c - 1);
			}

			// option1 carries two flags, 0x80 to skip posing and 0x40 to stay in place, above a
			// 6-bit direction; after masking, 0 means standing and 1 to 32 are directions.
			poseoff = (e.option1 & 0x80) != 0;
			nomove = (e.option1 & 0x40) != 0;
			e.option1 &= 0x3f;
			posed = false;

			player.movestate = e.option1;
			if(e.option1 == 0){
				vec.set(0, 0, 0);
				player.setViewAction(23);
				player.state = 1;
				player.lockAction(60);
				time0 = player.time;
			}else{
				// Direction n maps to (n - 1)/32 of a full turn, so 9 gives π/2. A change of about
				// 126 degrees or more adds a 250 ms turn delay.
				float todir = (e.option1 - 1) * 6.2831855f / 32f;
				if(Math.abs(player.getToDir() - todir) >= 2.1991148f){
					player.turntime = player.time + 250;
				}
				KMath.getVec(todir, 0, vec);
				player.setToDir(todir);
				player.setViewAction(2, 0, player.wspd);
				player.state = 2;
				player.lockAction(80);
				time0 = player.time;
			}
			pvset(60);

			player.lockAttack(60);

			player.setAccsVisibleTime(150);
		}


		/**
		 * Moving restarts charge-walk (174). Dash (171) and jump (172) carry the charge as a
		 * freshly looked-up attack for the new state. Aim (15) switches to charge-aim (175).
		 */
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
				case 0:
					e.state = moveStateCheck(e.state);
					return PlayerActionEvent.create1(player, 174, e.state);

				case 1:
					e.state = moveStateCheck(e.state);
					boolean restrict = player.applyStatusModifier(123, 8, null);
					if(restrict){
						return PlayerActionEvent.create1(player, 174, e.state);
					}else{
						PlayerActionEvent ae = PlayerActionEvent.create1(player, 171, e.state);
						int _c = (atkon != 0 ? player.getChargeAttack(atkon, 8) : -1);
						ae.option3 = (_c + 1) | 0x80;
						return ae;
					}

				case 2:
					restrict = player.applyStatusModifier(123, 272, null);

					if(e.state != 0 && ! player.isFeatureFlag(1) && ! restrict){
						PlayerActionEvent ae = PlayerActionEvent.create1(player, 
							172, player.movestate);

						int _c = (atkon != 0 ? player.getChargeAttack(atkon, 272) : -1);
						// Jump events carry the charge in option2, which
						// JumpActionMovableCharge.start reads.
						ae.option2 = (_c + 1) | 0x80;

						return ae;
					}
					break;

				case 15:
					if(e.state != 0){
						e.inputdir = moveStateCheck(e.inputdir, true);
						// With no input direction, the current facing becomes a direction index:
						// facing π gives 1 + (int)(16 + 0.5) = 17.
						return aiming(e.inputdir != 0 ? e.inputdir : 1 + (int)(player.getToDir() / 6.2831855f * 32 + 0.5f), 
							175);
					}
					break;

				default:
					// NOP
			}
			return null;
		}


		public void update(float dt){
			// A fired charge ends this frame's movement.
			if(updateCharge()){
				return;
			}

			float spd = player.wspd * player.movtune * (player.time < player.stresstime ? 0.7f : 1f);

			Vector3D v = v3_1.set(vec).scale(spd);

			Vector3D ev = player.getItemEfxVec();
			if(ev != null){
				v.add(ev);
			}
			ev = player.getPlayerSuctionVec();
			if(ev != null){
				v.add(ev);
			}

			pvmodify(v);

			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			if(! nomove){
				player.move(v, dt, p);
			}

			// Walking off a ledge falls with a 172 event so FallActionMovableCharge.start keeps
			// the charge.
			if(! player.groundCheck(0.3f, p)){
				PlayerActionEvent ae = PlayerActionEvent.create1(player, 
					172, player.movestate);

				int _c = (atkon != 0 ? player.getChargeAttack(atkon, 272) : -1);
				ae.option2 = (_c + 1) | 0x80;

				setAction(fallactionmc, ae);
			}
		}
	}




	class ChargeAimActionMovableCharge extends ChargeAimAction {
		/**
		 * While aim is held, moving re-aims and sends 175 only when the target changed or none was
		 * found; releasing aim goes back to charge-walk (174) in the input direction.
		 */
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
				case 0:
				case 1:
					if(e.state != 0){
						e.state = moveStateCheck(e.state, true);
						PlayerActionEvent ae = aiming(e.state, 175);
						if(ae.option2 == -1 || ae.option2 != targetid){
							ae.id = 175;
							return ae;
						}
					}break;

				case 15:
					if(e.state == 0){
						e.inputdir = moveStateCheck(e.inputdir);
						return PlayerActionEvent.create1(player, 174, e.inputdir);
					}
					break;

				default:
					// NOP
			}
			return null;
		}

	}




	class DashActionMovableCharge extends DashAction {
		/**
		 * Takes the charge from option3 in the same way as ChargeActionMovableCharge.start before
		 * the normal dash setup.
		 */
		public void start(PlayerActionEvent e){
			boolean charging = (e.option3 & 0x80) != 0;
			int _c = e.option3 & 0x7f;
			if(charging){
				chargeatk = _c - 1;
			}else if(_c > 0){
				setupCharge(_c - 1);
			}
			super.start(e);
		}

		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
				case 1:
				case 0:
				    {
					e.state = moveStateCheck(e.state);
					boolean restrict = player.applyStatusModifier(123, 8, null);
					// Releasing the direction, or being blocked by modifier 123, sends event 20;
					// any other direction restarts the dash (171).
					if(e.state == 0 || restrict){
						return PlayerActionEvent.create1(player, 20, e.state);
					}else{
						return PlayerActionEvent.create1(player, 171, e.state);
					}
				    }

				case 2:
					boolean restrict = player.applyStatusModifier(123, 272, null);

					if(e.state != 0 && ! player.isFeatureFlag(1) && ! restrict){
						PlayerActionEvent ae = PlayerActionEvent.create1(player, 
							173, player.movestate);
						// Extra dash speed goes into option1 bit 0x80 and option3, where
						// JumpActionMovableCharge.start looks for it.
						if(useaddspd){
							ae.option1 |= 0x80;
							ae.option3 = addspd;
						}

						int _c = (atkon != 0 ? player.getChargeAttack(atkon, 272) : -1);
						ae.option2 = (_c + 1) | 0x80;

						return ae;
					}
					break;

				case 15:
					// A pressed aim button sends 20; on release, control falls through to the
					// default case and returns null.
					if(e.state != 0){
						return PlayerActionEvent.create1(player, 20, e.state);
					}

				default:
					// NOP
			}
			return null;
		}


		public void update(float dt){
			if(updateCharge()){
				return;
			}

			if(useaddspd){
				// Modifier 82 may change addspd through the one-element array.
				int[] info = {addspd};
				player.applyStatusModifier(82, 1, info);
				addspd = info[0];
			}

			float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
			Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);

			Vector3D ev = player.getItemEfxVec();
			if(ev != null){
				v.add(ev);
			}
			ev = player.getPlayerSuctionVec();
			if(ev != null){
				v.add(ev);
			}

			Polygon gp = player.groundpoly;
			if(gp != null){
				// When the dash direction points against the ground polygon's vector, speed is
				// scaled by 1 - d²; d = -0.5 keeps 75%.
				float d = vec.dot(gp.vx, gp.vy, gp.vz);
				if(d < 0){
					v.scale(1f - d * d);
				}
			}

			pvmodify(v);

			Polygon[] p = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, p);

			if(! player.groundCheck(0.3f, p)){
				PlayerActionEvent ae = PlayerActionEvent.create1(player, 
					172, player.movestate);

				int _c = (atkon != 0 ? player.getChargeAttack(atkon, 272) : -1);
				ae.option2 = (_c + 1) | 0x80;

				setAction(fallactionmc, ae);
			} 
		}
	}




	class BreakActionMovableCharge extends BreakAction {
		/**
		 * Only adds the charge check before the inherited break update.
		 */
		public void update(float dt){
			if(updateCharge()){
				return;
			}
			super.update(dt);
		}
	}




	class JumpActionMovableCharge extends JumpAction {
		/**
		 * Takes the charge from option2, then sets the jump phase by event id: 15 and 16 start
		 * airborne, while 172 and 173 start a 100 ms crouch.
		 */
		public void start(PlayerActionEvent e){
			boolean charging = (e.option2 & 0x80) != 0;
			int _c = e.option2 & 0x7f;
			if(charging){
				chargeatk = _c - 1;
			}else if(_c > 0){
				setupCharge(_c - 1);
			}

			jumpingup = true;

			switch(e.id){
				case 15:
					phase = 1;
					player.lockAction(60);
					jv.y = e.vy;
					jv.x = player.v.x;
					jv.z = player.v.z;
					player.state = 272;
					jumpingup = false;
					break;

				case 16:
					player.movestate = e.option1;
					if(e.option1 != 0){
						player.setToDir((e.option1 - 1) * 6.2831855f / 32f);
					}
					phase = 1;
					player.lockAction(50);
					player.state = 272;
					break;

				case 172:
				case 173:
					// Bit 0x80 marks extra dash speed in option3; the low bits hold the direction.
					int opt = e.option1 & 0x7F;
					int addspd;
					if((e.option1 & 0x80) != 0){
						addspd = e.option3;
					}else{
						addspd = 0;
					}

					phase = 0;
					player.movestate = opt;
					float todir = (opt - 1) * 6.2831855f / 32f;
					float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);

					// Horizontal speed is 0 with no direction, walk speed for 172, or 75% of dash
					// speed for 173, which also jumps 10% higher.
					KMath.getVec(todir, 0, jv)
						.scale(opt == 0 ? 0 : e.id == 172 ? player.wspd : dspd * 0.75f);
					player.lockAction(180);
					player.lockAttack(200);
					jmptime = player.time + 100;
					player.setViewAction(jmpview = (opt == 0 ? 4 : 8));
					player.state = 1;
					jspd = e.id == 172 ? player.jspd : player.jspd * 1.1f;

					doublejumped = 0;
					superjumped = 0;
			}
		}


		public void update(float dt){
			if(updateCharge()){
				return;
			}

			float prevy = player.pos.y;

			switch(phase){
				case 0:
					// Crouch phase: slides at the launch velocity until jmptime, then jumps with
					// jspd scaled by (movtune + 1)/2, which is jspd itself when movtune is 1.
					v3_1.set(jv).scale(player.movtune);
					Vector3D ev = player.getItemEfxVec();
					if(ev != null){
						v3_1.add(ev);
					}
					ev = player.getPlayerSuctionVec();
					if(ev != null){
						v3_1.add(ev);
					}

					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());

					player.move(v3_1, dt, p);
					player.groundCheck(0, prevy, p);
					if(player.time >= jmptime){
						player.state = 272;
						phase = 1;
						jv.y = jspd * (player.movtune + 1) * 0.5f;
						player.setViewAction(jmpview == 4 ? 5 : 9);
					}

					break;

				case 1:
					// Half-step gravity: the move uses the velocity after half a step (capped at
					// 12), and the full step is stored afterwards. From 10 with G·dt = -2, the
					// move uses 9 and then stores 8.
					float jvy = jv.y + G * dt;
					jv.y = Math.min(12, jv.y + G * dt * 0.5f);

					v3_1.set(jv);
					ev = player.getItemEfxVec();
					if(ev != null){
						v3_1.add(ev);
					}
					ev = player.getPlayerSuctionVec();
					if(ev != null){
						v3_1.add(ev);
					}

					p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());

					player.move(v3_1, dt, p);
					player.groundCheck(0, prevy, p);
					jv.y = jvy;
					// While rising, reaching 2.5 or below sets the jump-top marker 50 ms ahead.
					if(jumpingup && jv.y <= 2.5f){
						player.jumptoptime = player.time + 50;
					}

					if(jv.y <= 0){
						player.setViewAction(jmpview == 4 ? 6 : 10);
						setAction(fallactionmc, null);
					}
			}
		}
	}




	class FallActionMovableCharge extends FallAction {
		public void start(PlayerActionEvent e){
			// A null event, used by most ground-loss paths, leaves the charge as it is.
			if(e != null){
				boolean charging = (e.option2 & 0x80) != 0;
				int _c = e.option2 & 0x7f;
				if(charging){
					chargeatk = _c - 1;
				}else if(_c > 0){
					setupCharge(_c - 1);
				}
			}
			super.start(e);
		}


		public void update(float dt){
			if(updateCharge()){
				return;
			}

			switch(phase){
				case 0:
				    {
					float prevy = player.pos.y;
					// Gravity is added in two half steps, before and after the move, with fall
					// speed capped at -14.
					fv.y = Math.max(-14, fv.y + G * dt * 0.5f);

					v3_1.set(fv);

					Vector3D ev = player.getItemEfxVec();
					if(ev != null){
						v3_1.add(ev);
					}
					ev = player.getPlayerSuctionVec();
					if(ev != null){
						v3_1.add(ev);
					}

					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());

					player.move(v3_1, dt, p);

					fv.y = Math.max(-14, fv.y + G * dt * 0.5f);
					boolean b = player.groundCheck(0, prevy, p);
					if(b){
						// Landing slower than 5 recovers at once; a harder landing enters a
						// landing phase (state 32) with 250 ms of land time.
						if(fv.y > -5){
							player.recoverPlayer();
						}else{
							player.v.y = 0;
							pvset(120);
							phase = 1;
							player.landtime = player.time + 250;
							player.setViewAction(jmpview == 4 ? 7 : 11);
							player.state = 32;
						}
					}
				    }break;

				case 1:
					// The landing phase holds still apart from drift and recovers 200 ms after
					// ptime, or falls again if the ground is lost.
					v3_1.set(fv.set(0, 0, 0));

					Vector3D ev = player.getItemEfxVec();
					if(ev != null){
						v3_1.add(ev);
					}
					ev = player.getPlayerSuctionVec();
					if(ev != null){
						v3_1.add(ev);
					}

					pvmodify(v3_1);

					Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());

					player.move(v3_1, dt, p);
					if(! player.groundCheck(0.3f, p)){
						player.setViewAction(14);
						setAction(fallactionmc, null);
					}

					if(player.time >= ptime + 200){
						player.state = 1;
						player.recoverPlayer();
					}
					break;

				default:
					// NOP
			}
		}
	}




	class DoubleJumpActionMovableCharge extends DoubleJumpAction {
		public void update(float dt){
			if(updateCharge()){
				return;
			}

			// Same half-step gravity as the jump, but the fall starts at 1 instead of 0, with view
			// 30 for the last jump and 17 otherwise.
			float jvy = jv.y + G * dt;
			jv.y = Math.min(12, jv.y + G * dt * 0.5f);

			v3_1.set(jv);

			Vector3D ev = player.getItemEfxVec();
			if(ev != null){
				v3_1.add(ev);
			}
			ev = player.getPlayerSuctionVec();
			if(ev != null){
				v3_1.add(ev);
			}

			Polygon[] p = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());

			player.move(v3_1, dt, p);

			jv.y = jvy;
			if(jumpingup && jv.y <= 2.5f){
				player.jumptoptime = player.time + 50;
			}


			if(jv.y <= 1){
				player.setViewAction(lastjump ? 30 : 17);
				setAction(fallactionmc, null);
			}
		}
	}




	class JumpAimActionMovableCharge extends JumpAimAction {
		/**
		 * Only adds the charge check before the inherited jump-aim update.
		 */
		public void update(float dt){
			if(updateCharge()){
				return;
			}
			super.update(dt);
		}
	}


}
