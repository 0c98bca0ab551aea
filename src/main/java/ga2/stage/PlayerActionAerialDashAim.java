/*
 * Implements the battle controls in which a ground dash flows into an airborne dash and into an
 * aimed flying dash that can climb or descend. The constructor installs Flow variants of the dash,
 * jump, aim, fall and scripted-motion actions, so every transition made by the inherited code
 * lands on these classes. recover and controll turn controller input into PlayerActionEvents, and
 * processPlayerActionEvent switches the current action from their ids. The actions share the
 * player's state word: 512 (bit 0x200) marks the aerial dash, 1024 (bit 0x400) the aimed flying
 * dash, and 256 and 272 the falling states. They also share the MP gate in isUsable.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;

import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class PlayerActionAerialDashAim extends PlayerActionBattle implements StageConstants {
	/**
	 * Action used for event id 170. recover also reinstalls it when the player is still airborne
	 * in state 512 with a direction held.
	 */
	AerialDashAimAction aerialdashaimaction = new AerialDashAimAction();

	/**
	 * When true, isUsable fails once MP is zero or below, so the flying actions end in a dash or a
	 * fall.
	 */
	boolean mpcheck;
	/**
	 * Vertical component added to FlowAimAction's direction vector before it is scaled by dash
	 * speed: +0.5 for flow aim state 2 and -0.5 for state 3.
	 */
	float updownspd;
	/**
	 * When true, FlowAimAction ignores event ids 4, 5 and 9, so the flying aim dash can't change
	 * altitude.
	 */
	boolean altitudedisable;

	PlayerActionAerialDashAim() {
		this(false);
	}

	PlayerActionAerialDashAim(boolean mpcheck) {
		this(mpcheck, false);
	}

	/**
	 * @param mpcheck
	 *            drop into falling if the player has no MP
	 */
	PlayerActionAerialDashAim(boolean mpcheck, boolean altitudedisable) {
		// Replaces the inherited actions, so transitions made by the shared superclass code go to
		// the flow variants below.
		dashaction = new FlowDashAction();
		jumpaction = new FlowJumpAction();
		jumpaimaction = new FlowAimAction();
		fallaction = new FlowFallAction();
		scpaction1 = new FlowScpAction1();
		scpaction2 = new FlowScpAction2();

		this.mpcheck = mpcheck;
		updownspd = 0.5f;
		this.altitudedisable = altitudedisable;
	}

	@Override
	public void recover() {
		// The 0.05 tolerance counts the player as landed only when very close to the stage
		// polygons near its envbox.
		Polygon[] polys = getStage().getStagePolygons(player.envbox);
		boolean land = player.groundCheck(0.05f, polys);
		if (land) {
			// Landing clears the pending charge attack and both jump counters, and event 10 hands
			// control back to the ground.
			chargeatk = -1;
			processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));

			doublejumped = 0;
			superjumped = 0;
		} else {

			if (player.ctr != null) {
				// The cursor direction passes through moveStateCheck first, so a filtered
				// direction of 0 sends the player into a fall.
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				if (dir != 0 && player.state == 512) {// aerial dash aim
					PlayerActionEvent ae = PlayerActionEvent.create1(player, 170, dir);
					setAction(aerialdashaimaction, ae);
				} else
					setAction(fallaction, null);
			} else
				setAction(fallaction, null);
		}

		// Replays any input pending in the controller. Event 10 is sent again only when nothing
		// was pending and the player landed.
		Controller.Event e = player.recoverController();
		if (e != null) {
			controll(e);
		} else if (land) {
			processPlayerActionEvent(PlayerActionEvent.create1(player, 10, 0));
		}
	}

	@Override
	public void controll(Controller.Event e) {

		// A running emotion script is stopped, and the action is reset to walk or fall before the
		// event is processed.
		if (player.isEmotionRunning()) {
			player.stopScript();

			Polygon[] polys = getStage().getStagePolygons(player.envbox);
			boolean land = player.groundCheck(0.05f, polys);
			if (land)
				action = walkaction;
			else
				setAction(fallaction, null);
		}

		switch (e.id) {
		case 3:
			// Ignored while atkon is already 10, so a held item button doesn't fire controllItem
			// repeatedly.
			if (atkon != 10) {
				atkon = 10;
				chargeend = false;
				player.controllItem();
				atkonbtn = atkon;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			// Attack buttons become attacks only when a keyframe is running, the player is held,
			// or the state lacks bit 0x400. In the aimed flying dash (state 1024) they go to
			// FlowAimAction, where ids 4 and 5 change altitude.
			if (player.getRunningKFrame() != null || player.holder != null
					|| (player.state & 0x400) == 0) {
				// Maps ids 4..8 to atkon 1..5; for example id 6 gives 3. Pressing the same attack
				// again is ignored, except for atkon 5.
				int newatkon = e.id + 1 - 4;
				if (newatkon == atkon && newatkon != 5)
					break;

				atkon = newatkon;
				chargeend = false;
				player.controllAttack(e.id + 1 - 4);
				atkonbtn = atkon;
			} else {
				AmpedEvent ae = action.controll(e);
				if (ae != null)
					player.sendEvent(ae);
			}
		}
			break;

		case 9: {
			if (player.getRunningKFrame() != null || player.holder != null
					|| (player.state & 0x400) == 0) {
				// charge attack
				int newatkon;
				// Only the bits 4, 8 and 64 of the pressed buttons count. A single bit selects
				// atkon 1, 2 or 5; no bit or several bits (for example 12) give 0, which resets
				// atkon when it differs.
				switch (player.ctr.getPressedButton() & 76) {
				case 4:
					newatkon = 1;
					break;
				case 8:
					newatkon = 2;
					break;
				case 64:
					newatkon = 5;
					break;
				default:
					newatkon = 0;
					break;
				}
				if (atkon != newatkon)
					atkon = 0;

				// The charge is released only from the charge or charge-aim action. A negative
				// chargeatk or chargepow recovers the player without attacking.
				if (action != chargeaction && action != chargeaimaction)
					break;

				if (chargeatk < 0 || chargepow < 0) {
					player.recoverPlayer();
				} else {
					player.controllChargeAttack(chargeatk, chargepow);
				}
			} else {
				AmpedEvent ae = action.controll(e);
				if (ae != null)
					player.sendEvent(ae);
			}
		}
			break;

		// Ids 10 and 11 require the controller to be an AiController; the cast throws
		// ClassCastException for any other controller.
		case 10:
			((AiController) player.ctr).controllSequenceEvent(e);
			break;
		case 11:
			((AiController) player.ctr).controllAttack(e);
			break;

		default:
			// While a keyframe runs or the player is held, other input is dropped rather than
			// passed to the action.
			if (player.getRunningKFrame() != null || player.holder != null) {
				break;
			}

			AmpedEvent ae = action.controll(e);
			if (ae != null)
				player.sendEvent(ae);
			break;
		}

		// Every event except ids 0 and 2 with state 0 refreshes keyedtime.
		if ((e.id != 2 || e.state != 0)
				&& (e.id != 0 || e.state != 0))
			player.keyedtime = player.time;
	}

	@Override
	public boolean processPlayerActionEvent(PlayerActionEvent e) {
		// The superclass handles the event first; ids 27 and 170 then replace the action. The
		// method returns false in every case.
		super.processPlayerActionEvent(e);
		switch (e.id) {
		case 27: {
			setAction(aimaction, e);
		}
			break;
		case 170: {
			setAction(aerialdashaimaction, e);
		}
			break;
		}
		return false;
	}

	boolean isUsable() {
		if (mpcheck && player.MP <= 0)
			return false;

		return true;
	}

	/**
	 * Returns true unconditionally, so the time condition in the update methods never ends a dash.
	 */
	boolean checkTime() {
		return true;
	}

	class AerialDashAimAction extends DashAction {

		/**
		 * Polygons fetched by the latest update. controll reuses them for its ground check, so
		 * they follow the last movement step.
		 */
		Polygon[] polygon;

		@Override
		public void start(PlayerActionEvent e) {
			// option1 is a direction index 1..32, with 0 meaning none. A filtered 0 brakes to
			// state 1 instead of dashing.
			e.option1 = moveOffCheck(e.option1);
			player.movestate = e.option1;

			// no direction
			if (e.option1 == 0) {
				vec.set(0f, 0f, 0f);// forcing brake
				player.setViewAction(0);
				player.state = 1;
				player.lockAction(60);
				moveoff = true;
			} else {
				// Dash start time and the speed bonus from modifier 82 are set only on entry.
				// Re-aiming while already in state 512 keeps the running bonus.
				if (player.state != 512) {
					player.dashontime = e.time + 400;

					addspd = 0;
					useaddspd = hasModifier(82);
					if (useaddspd) {
						int[] info = new int[] { addspd, player.dashontime };
						player.applyStatusModifier(82, 0, info);
						addspd = info[0];
					}
				}

				// Converts the index to radians in 32 steps; for example index 9 gives 8 * 2π / 32
				// = π/2.
				float todir = (e.option1 - 1) * ((float) Math.PI * 2) / 32f;
				KMath.getVec(todir, 0, vec);
				player.setToDir(todir);
				player.setViewAction(32, 0, player.dspd);
				player.state = 512;
				player.lockAction(80);
				moveoff = false;
			}
			pvset(120f);
			player.lockAttack(60);
		}

		@Override
		public AmpedEvent controll(Controller.Event e) {
			switch (e.id) {
			case 15:
				if (e.state != 0) {
					e.inputdir = moveStateCheck(e.inputdir, true);

					// Without an input direction, the current facing is rounded back to an index.
					// For example, π/2 gives 8 + 0.5, truncated to 8, plus 1 = 9.
					PlayerActionEvent ae = aiming(
							e.inputdir != 0 ? e.inputdir
									: (int) (player.getToDir() / (float) (2 * Math.PI) * 32f + 0.5f) + 1,
							30);
					// 0x40 sets the bits above the low six to 1, which FlowAimAction.start reads
					// as flowaimstate 1 (level flying aim).
					ae.option1 |= 0x40;
					return ae;
				}
				break;
			case 0:
			case 1: {
				e.state = moveStateCheck(e.state);
				// Status modifier 123 in mode 8 can forbid redirecting the dash. Without a
				// direction, or when forbidden, the event is 20 near the ground (0.3) and 17
				// (fall) otherwise.
				boolean restrict = player.applyStatusModifier(123, 8, null);
				if (e.state != 0 && !restrict) {// to aerial dash aim
					return PlayerActionEvent.create1(player, 170, e.state);
				} else {
					int eid;
					if (player.groundCheck(0.3f, polygon)) {
						eid = 20;
					} else
						eid = 17;
					return PlayerActionEvent.create1(player, eid, e.state);
				}
			}
			}
			return null;
		}

		@Override
		public void update(float dt) {
			if (useaddspd) {
				int[] info = new int[] { addspd };
				player.applyStatusModifier(82, 1, info);
				addspd = info[0];
			}
			// Speed is recomputed every frame from base speed plus the bonus that modifier 82
			// updates in mode 1, then external item and suction vectors are added.
			float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
			Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);
			Vector3D ev = player.getItemEfxVec();
			if (ev != null)
				v.add(ev);
			if ((ev = player.getPlayerSuctionVec()) != null)
				v.add(ev);

			pvmodify(v);
			polygon = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, polygon);
			// Losing MP ends the flight in a dash (event 12) if within 0.3 of the ground,
			// otherwise in a fall. While usable, only touching the ground (tolerance 0) ends it in
			// a dash.
			if (!isUsable() || !checkTime()) {
				if (player.groundCheck(0.3f, polygon))
					setAction(
							dashaction,
							PlayerActionEvent
									.create1(player,
											12,
											player.movestate));
				else
					setAction(fallaction, null);
			} else if (player.groundCheck(0f, polygon))
				setAction(
						dashaction,
						PlayerActionEvent.create1(player,
								12,
								player.movestate));

		}
	}

	class FlowDashAction extends DashAction {

		@Override
		public void update(float dt) {
			if (useaddspd) {
				int[] info = new int[] { addspd };
				player.applyStatusModifier(82, 1, info);
				addspd = info[0];
			}
			float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
			Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);

			Vector3D ev = player.getItemEfxVec();
			if (ev != null)
				v.add(ev);

			if ((ev = player.getPlayerSuctionVec()) != null)
				v.add(ev);

			// slow down when dashing against the ground's slope
			Polygon gp = player.groundpoly;
			if (gp != null) {
				// A negative dot product between the dash direction and the ground polygon's
				// vector slows the dash by 1 - dot²; for example dot -0.5 leaves 75% of the speed.
				float dot = vec.dot(gp.vx, gp.vy, gp.vz);
				if (dot < 0) {
					v.scale(1 - dot * dot);
				}
			}

			pvmodify(v);
			Polygon[] polys = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			player.move(v, dt, polys);

			// Leaving the ground by more than 0.3 keeps the player dashing in the air when usable;
			// the aerial dash reads only option1, so event id 12 is carried over unchanged.
			if (!player.groundCheck(0.3f, polys)) {
				if (isUsable())
					setAction(
							aerialdashaimaction,
							PlayerActionEvent.create1(player,
									12,
									player.movestate));
				else
					setAction(fallaction, null);
			}

		}
	}

	class FlowJumpAction extends JumpAction {
		@Override
		public AmpedEvent controll(Controller.Event e) {
			// While usable, a movement event during a jump goes to a fall (17) with no direction,
			// or to the aerial dash (170) with one; otherwise the inherited jump handling applies.
			if (isUsable()) {
				switch (e.id) {
				case 1: {
					e.state = moveStateCheck(e.state);
					boolean restrict = player.applyStatusModifier(123, 8, null);
					if (!restrict) {
						if (e.state == 0)
							return PlayerActionEvent.create1(player, 17, e.state);
						else
							// to aerial dash aim
							return PlayerActionEvent.create1(player, 170, e.state);
					}
				}
				}
			}
			return super.controll(e);
		}
	}

	class FlowFallAction extends FallAction {
		boolean isflowdash;

		@Override
		public void start(PlayerActionEvent e) {
			// A null event or id 17 is a plain fall. Any other event also carries a new facing
			// index in option1.
			if (e == null || e.id == 17) {
				final int s = player.state;
				// Read before state is overwritten with 272 below; it picks the dash-fall view 33
				// instead of 14.
				isflowdash = (s & 0x200) != 0;
				phase = 0;
				player.setViewAction(isflowdash ? 33 : 14);
				fv.set(player.v);
				if (e != null)
					player.lockAction(100);
				// Without an event, the jump view of the jump action carries over; an explicit
				// fall uses 4.
				if (e == null)
					jmpview = jumpaction.jmpview;
				else
					jmpview = 4;
			} else {
				e.option1 = moveOffCheck(e.option1);
				player.movestate = e.option1;
				if (e.option1 != 0)
					player.setToDir((e.option1 - 1) * ((float) Math.PI * 2) / 32f);

				phase = 0;
				fv.set(player.v);
				player.lockAction(80);
			}
			player.state = 272;
		}

		@Override
		public AmpedEvent controll(Controller.Event e) {
			// Same redirection as FlowJumpAction, so a falling player can start an aerial dash
			// again while usable.
			if (isUsable()) {
				switch (e.id) {
				case 1: {
					e.state = moveStateCheck(e.state);
					boolean restrict = player.applyStatusModifier(123, 8, null);
					if (!restrict) {
						if (e.state == 0)
							return PlayerActionEvent.create1(player, 17, e.state);
						else
							// to aerial dash aim
							return PlayerActionEvent.create1(player, 170, e.state);
					}
				}
				}
			}
			return super.controll(e);
		}
	}

	class FlowAimAction extends JumpAimAction {
		/**
		 * Direction, speed bonus and last polygons used only by the flying branch (flowaimstate !=
		 * 0).
		 */
		Vector3D vec = new Vector3D();
		Polygon[] polygon;
		int addspd;
		boolean useaddspd;
		int flowaimstate;

		FlowAimAction() {
		}

		@Override
		public void start(PlayerActionEvent e) {
			// upper bits of option1 carry the flow aim state, the lower 6 bits the direction
			flowaimstate = e.option1 >>> 6;
			// For example, option1 201 (0xC9) gives flowaimstate 3 (descend) and direction 9.
			int dir = e.option1 & 0x3f;
			dir = moveOffCheck(dir);
			player.movestate = dir;
			targetid = e.option2;

			// Nonzero flowaimstate flies like the aerial dash but in state 1024. Zero starts a
			// falling aim in state 256 that keeps the current velocity, with the vertical speed
			// taken from the event.
			if (flowaimstate != 0) {
				if (dir == 0) {
					vec.set(0f, 0f, 0f);// forcing brake
					player.setViewAction(0);
					player.state = 1;
					player.lockAction(60);
				} else {
					if (player.state != 1024) {
						player.dashontime = e.time + 400;

						addspd = 0;
						useaddspd = hasModifier(82);
						if (useaddspd) {
							int[] info = new int[] { addspd, player.dashontime };
							player.applyStatusModifier(82, 0, info);
							addspd = info[0];
						}
					}

					float todir = (dir - 1) * ((float) Math.PI * 2) / 32f;
					KMath.getVec(todir, 0, vec);
					// Adds updownspd upward for state 2 and downward for state 3 before the vector
					// is scaled by dash speed.
					vec.add(0, flowaimstate == 3 ? -updownspd
							: flowaimstate == 2 ? updownspd : 0, 0);
					player.setToDir(todir);
					player.setViewAction(32, 0, player.dspd);
					player.state = 1024;
					player.lockAction(80);
				}
				pvset(120f);
				player.lockAttack(60);
			} else {
				phase = 0;
				fv.set(player.v);
				fv.y = e.vy;
				if (dir != 0) {
					float todir = (dir - 1) * ((float) Math.PI * 2) / 32f;
					player.setToDir(todir);
				}
				// Read before state becomes 256, so a player leaving the flying aim (1024) keeps
				// the dash-fall view.
				player.setViewAction(player.state == 1024 ? 33 : 14);
				player.state = 256;
				player.lockAction(100);
				jmpview = 4;
			}
		}

		@Override
		public AmpedEvent controll(Controller.Event e) {
			switch (e.id) {
			case 0:
				e.state = moveStateCheck(e.state);
				// When falling, aiming at the target already held (option2 equal to targetid and
				// not -1) is ignored, so the aim doesn't restart.
				if (e.state != 0 && flowaimstate == 0) {
					PlayerActionEvent ae = aiming(e.state, 30);
					if (ae.option2 != -1 && ae.option2 == targetid)
						break;

					return ae;
				} else if (flowaimstate != 0) {
					PlayerActionEvent ae = aiming(e.state, 30);
					// When flying, the current flowaimstate is carried into the new event.
					// Releasing the direction drops those bits, which turns the flight into a
					// falling aim.
					if (e.state != 0)
						ae.option1 |= flowaimstate << 6;
					return ae;
				}
				break;
			case 1: {
				e.state = moveStateCheck(e.state);
				if (e.state != 0 && flowaimstate == 0) {
					// A direction pressed while falling starts level flight (0x40) only when
					// usable; otherwise it behaves like id 0.
					if (isUsable()) {
						PlayerActionEvent ae = aiming(e.state, 30);
						if (e.state != 0)
							ae.option1 |= 0x40;
						return ae;
					} else {
						PlayerActionEvent ae = aiming(e.state, 30);
						if (ae.option2 != -1 && ae.option2 == targetid)
							break;

						return ae;
					}
				} else if (flowaimstate != 0) {
					PlayerActionEvent ae = aiming(e.state, 30);
					if (e.state != 0)
						ae.option1 |= flowaimstate << 6;
					return ae;
				}
			}
				break;
			case 4: {
				if (altitudedisable)
					break;
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				if (dir != 0 && flowaimstate != 0) {
					PlayerActionEvent ae = aiming(dir, 30);
					// 0x80 selects flowaimstate 2 (climb). These altitude ids apply only while
					// flying and with a cursor direction held.
					ae.option1 |= 0x80;
					return ae;
				}
			}
				break;
			case 5: {
				if (altitudedisable)
					break;
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				if (dir != 0 && flowaimstate != 0) {
					PlayerActionEvent ae = aiming(dir, 30);
					// 0xC0 selects flowaimstate 3 (descend).
					ae.option1 |= 0xc0;
					return ae;
				}
			}
				break;
			case 9: {
				if (altitudedisable)
					break;
				int dir = player.ctr.getCursorDir();
				dir = moveStateCheck(dir);
				if (dir != 0 && flowaimstate != 0) {
					PlayerActionEvent ae = aiming(dir, 30);
					// 0x40 returns to flowaimstate 1 (level).
					ae.option1 |= 0x40;
					return ae;
				}
			}
				break;
			case 15: {
				// Releasing the aim button ends a falling aim with event 17, passing fv.y as the
				// vertical speed. It ends a flight with event 170 when a direction is held, and
				// does nothing if flying with no direction.
				if (e.state == 0) {
					if (flowaimstate == 0)
						return PlayerActionEvent.create2(player,
								17,
								e.inputdir == 0 ? player.movestate
										: e.inputdir, fv.y);
					else if (player.movestate != 0 && flowaimstate != 0)
						return PlayerActionEvent.create1(player,
								170, player.movestate);
				}
			}
				break;
			}
			return null;
		}

		@Override
		public void update(float dt) {
			if (flowaimstate != 0) {
				if (useaddspd) {
					int[] info = new int[] { addspd };
					player.applyStatusModifier(82, 1, info);
					addspd = info[0];
				}
				float dspd = player.getDashSpeed(player.getSpeed() + addspd, true);
				Vector3D v = v3_1.set(vec).scale(dspd * player.movtune);
				Vector3D ev = player.getItemEfxVec();
				if (ev != null)
					v.add(ev);
				if ((ev = player.getPlayerSuctionVec()) != null)
					v.add(ev);

				pvmodify(v);
				polygon = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				player.move(v, dt, polygon);
				if (!isUsable() || !checkTime()) {
					if (player.groundCheck(0.3f, polygon))
						setAction(
								dashaction,
								PlayerActionEvent
										.create1(player,
												12,
												player.movestate));
					else
						setAction(fallaction, null);
				} else if (player.groundCheck(0f, polygon)) {
					setAction(
							dashaction,
							PlayerActionEvent.create1(player,
									12,
									player.movestate));
				}
				// For a human-controlled player, a target beyond aimrange + 1 (for example
				// aimrange 10 gives a squared limit of 121), dead or vanished is dropped. A new
				// aim event with option2 -1 and 0x40 keeps the player flying level.
				AmpedModel target = getStage().getModel(targetid);
				if (target instanceof PlayerModel) {
					PlayerModel targetPlayer = (PlayerModel) target;
					if (player.ctr != null && !(player.ctr instanceof AiController)) {
						float lensq = Vector3D.hypotSq(player.envbox.x,
								player.envbox.y, player.envbox.z, target.envbox.x,
								target.envbox.y, target.envbox.z);

						if (lensq > (player.aimrange + 1) * (player.aimrange + 1)
								|| targetPlayer.isDead() || targetPlayer.isVanished()) {
							PlayerActionEvent e = PlayerActionEvent
									.create2(player, 30, player.ctr.getCursorDir(), player.v.y);
							e.option1 |= 0x40;
							e.option2 = -1;
							player.sendEvent(e);
						}
					}
				}
			} else {
				switch (phase) {
				case 0: {
					float prevy = player.pos.y;
					// Half of the gravity step is applied before the move and half after, and fv.y
					// is clamped at -14.
					fv.y = Math.max(-14f, fv.y + G * dt * 0.5f);
					v3_1.set(fv);
					Vector3D ev = player.getItemEfxVec();
					if (ev != null)
						v3_1.add(ev);
					if ((ev = player.getPlayerSuctionVec()) != null)
						v3_1.add(ev);
					Polygon[] polys = getStage().getStagePolygons(player.envbox, v3_1, dt, player.getID());
					player.move(v3_1, dt, polys);
					// Second half-step of gravity, so fv.y holds the full step when the landing
					// check reads it.
					fv.y = Math.max(-14f, fv.y + G * dt * 0.5f);

					boolean land = player.groundCheck(0, prevy, polys);
					if (land) {
						// A landing slower than 5 recovers at once; a harder one enters the
						// landing phase for about 140 ms after ptime and sets landtime 250 ahead.
						if (fv.y > -5f) {
							player.recoverPlayer();
						} else {
							player.v.y = 0f;

							pvset(120f);
							phase = 1;
							player.landtime = player.time + 250;

							player.setViewAction(jmpview == 4 ? 7 : 11);
							player.state = 4;
						}
						return;
					}

					AmpedModel target = getStage().getModel(targetid);
					if (target instanceof PlayerModel) {
						PlayerModel targetPlayer = (PlayerModel) target;
						if (player.ctr != null && !(player.ctr instanceof AiController)) {
							float lensq = Vector3D.hypotSq(player.envbox.x,
									player.envbox.y, player.envbox.z, target.envbox.x,
									target.envbox.y, target.envbox.z);

							if (lensq > (player.aimrange + 1) * (player.aimrange + 1)
									|| targetPlayer.isDead() || targetPlayer.isVanished()) {
								PlayerActionEvent e = PlayerActionEvent
										.create2(player, 30, player.ctr.getCursorDir(), player.v.y);
								// Without the 0x40 bit the replacement aim event stays a falling
								// aim; option2 -1 clears the target.
								e.option2 = -1;
								player.sendEvent(e);
							}
						}
					}
				}
					break;
				case 1: {
					// The landing phase moves only by external vectors, falls again if the ground
					// is lost, and recovers once 140 ms have passed since ptime.
					v3_1.set(fv.set(0f, 0f, 0f));
					Vector3D ev = player.getItemEfxVec();
					if (ev != null)
						v3_1.add(ev);
					if ((ev = player.getPlayerSuctionVec()) != null)
						v3_1.add(ev);
					pvmodify(v3_1);
					Polygon[] polys = getStage().getStagePolygons(player.envbox, v3_1, dt);
					player.move(v3_1, dt, polys);

					if (!player.groundCheck(0.3f, polys)) {
						player.setViewAction(14);
						setAction(fallaction, null);
					}
					if (player.time >= ptime + 140) {
						player.state = 4;
						player.recoverPlayer();
					}
				}
					break;
				}
			}
		}

		private boolean hasModifier(int type) {
			// Linear scan over the first modnum entries of player.mods for a modifier of the given
			// type.
			for (int i = 0; i < player.modnum; i++)
				if (player.mods[i].a.type == type)
					return true;
			return false;
		}
	}

	class FlowScpAction1 extends ScpAction1 {
		boolean isflowdash, isflowdashaim;

		@Override
		public void start(PlayerActionEvent e) {
			int state = player.state;
			isflowdash = (state & 0x200) != 0;
			isflowdashaim = (state & 0x400) != 0;
			// option1 selects how the scripted motion takes its horizontal vector. In each case
			// phase 1 (airborne) is chosen when the state at entry was 272, 256, 512 or 1024, and
			// phase 0 (grounded) otherwise.
			switch (e.option1) {
			case 33: {
				vec.set(player.v.x, 0, player.v.z);
				if (!vec.equals(0, 0, 0))
					player.getAttackDDir().transform(vec);

				pvset(0f);
				vy = player.v.y;
				// Case 33 reuses the player's horizontal velocity, turned by the attack direction,
				// with pvset 0.
				phase = state == 272
						|| state == 256
						|| state == 512
						|| state == 1024 ? 1 : 0;
			}
				break;
			case 34: {
				vec.set(e.vx, 0, e.vz);

				if (!vec.equals(0, 0, 0)) {
					player.getAttackDDir().transform(vec);
					// The event vector is turned by the attack direction and then rotated about
					// the y axis by the facing todir. A zero vector outside states 272, 512 and 4
					// resets the state to 1.
					Quaternion.getRotateQuaternion(player.todir, 0, 1, 0, player.q_1)
							.transform(vec);
				} else if (state != 272
						&& state != 512
						&& state != 4)
					player.state = 1;
				vy = player.v.y;
				pvset(40f);
				phase = state == 272
						|| state == 256
						|| state == 512
						|| state == 1024 ? 1 : 0;
			}
				break;
			case 35:
				vec.set(e.vx, 0, e.vz);
				vy = player.v.y;
				pvset(40f);
				phase = state == 272
						|| state == 256
						|| state == 512
						|| state == 1024 ? 1 : 0;
				break;
			case 36:
				// The velocity is captured only when this action is newly entered, not when case
				// 36 restarts it.
				if (action != this) {
					vec.set(player.v.x, 0, player.v.z);

					if (!vec.equals(0, 0, 0))
						player.getAttackDDir().transform(vec);

					pvset(0f);
				}
				// vy >= 0 reads the value left from the previous run, so an upward motion
				// continues in the air even from a grounded state.
				if (state == 272
						|| state == 256
						|| state == 512
						|| state == 1024 || vy >= 0) {
					vy = e.vy;
					phase = 1;
					// Restores the flow state: 1024 if the aim bit was set or the state is already
					// 1024, else 512 for a dash, else 272.
					player.state = !isflowdashaim && player.state != 1024
							? (!isflowdash && player.state != 512
									? 272 : 512)
							: 1024;
				} else {
					vy = 0;
					phase = 0;
				}
				break;
			}
		}

		@Override
		public void update(float dt) {
			Vector3D v = v3_1.set(vec);
			Vector3D ev = player.getItemEfxVec();
			if (ev != null)
				v.add(ev);
			if ((ev = player.getPlayerSuctionVec()) != null)
				v.add(ev);
			pvmodify(v);

			switch (phase) {
			case 0: {
				float prevY = player.pos.y;
				Polygon[] polys = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				Vector3D moved = player.move(v, dt, polys);
				// Leaving the ground by more than 0.3 switches to the air phase with zero vertical
				// speed and the restored flow state.
				if (!player.groundCheck(0.3f, prevY, polys)) {
					vy = 0;
					phase = 1;
					player.state = !isflowdashaim && player.state != 1024
							? (!isflowdash && player.state != 512
									? 272 : 512)
							: 1024;
				}
				if (player.wallscp != null && !player.scplocked) {
					float retLenSq = moved.lengthSq();
					// The wall script starts when the actual movement points back against the
					// intended vector, with a cosine below -0.6 (more than about 127 degrees), and
					// only if the player moved at all.
					if (retLenSq > 0
							&& moved.dot(v)
									/ (float) Math.sqrt(retLenSq * v.lengthSq()) < -0.6f) {
						player.av.set(moved).normalize();
						player.startScript(player.wallscp);
						if (player.wallavoidatktime != 0) {
							player.avoidAttack(player.wallavoidatktime);
							player.wallavoidatktime = 0;
						}
					}
				}
				// A pending land script runs once through callScript when calllandscp is set and
				// is then cleared; otherwise it is started. landstop without a script stops in
				// state 32 and waits in phase 2.
				if (player.landscp != null && !player.scplocked) {
					if (player.calllandscp) {
						player.callScript(player.landscp);
						player.landscp = null;
						player.calllandscp = false;
					} else
						player.startScript(player.landscp);
					if (player.landavoidatktime != 0) {
						player.avoidAttack(player.landavoidatktime);
						player.landavoidatktime = 0;
					}
				} else if (player.landstop && !player.scplocked) {
					player.state = 32;
					player.stopScript();
					player.setViewAction(7);
					vec.set(0, 0, 0);
					pvset(150f);
					phase = 2;
					player.landtime = player.time + 250;
					if (player.landavoidatktime != 0) {
						player.avoidAttack(player.landavoidatktime);
						player.landavoidatktime = 0;
					}
				}
			}
				break;
			case 1: {
				// Gravity is the normal G only during a hit script that doesn't disable it;
				// otherwise a fixed -40 is used, scaled by scpG.
				float gravity = (isHitScript() && !player.disableactG) ? G : -40f;

				float prevy = player.pos.y;
				// The move uses the midpoint speed clamped to ±14, and the full step is stored
				// afterwards. For example vy 0, gravity -40, dt 0.05 and scpG 1 move at -1 and
				// store -2.
				float jumpVy = vy + gravity * dt * player.scpG;
				vy = KMath.clamp(vy + gravity * dt * 0.5f * player.scpG,
						-14f, 14f);
				v.y = vy;
				Polygon[] polys = getStage().getStagePolygons(player.envbox, v,
						dt, player.getID());
				Vector3D moved = player.move(v, dt, polys);
				vy = jumpVy;

				final boolean grounded = player.groundCheck(0, prevy, polys);
				// Landing counts only while descending or level, so a rising motion that touches
				// ground keeps flying.
				if (vy <= 0 && grounded) {
					player.v.y = 0;
					phase = 0;
					player.state = 2;
					if (player.landscp != null && !player.scplocked) {
						if (player.calllandscp) {
							player.callScript(player.landscp);
							player.landscp = null;
							player.calllandscp = false;
						} else {
							player.startScript(player.landscp);
						}
						if (player.landavoidatktime != 0) {
							player.avoidAttack(player.landavoidatktime);
							player.landavoidatktime = 0;
						}
					} else if (player.landstop && !player.scplocked) {
						player.stopScript();
						player.setViewAction(7);
						vec.set(0, 0, 0);
						pvset(150f);
						phase = 2;
						player.landtime = player.time + 250;
						if (player.landavoidatktime != 0) {
							player.avoidAttack(player.landavoidatktime);
							player.landavoidatktime = 0;
						}
					}
				}
				if (player.wallscp != null && !player.scplocked) {
					float retLenSq = moved.lengthSq();
					if (retLenSq > 0
							&& moved.dot(v)
									/ (float) Math.sqrt(retLenSq * v.lengthSq()) < -0.6f) {
						player.av.set(moved).normalize();
						player.startScript(player.wallscp);
						if (player.wallavoidatktime != 0) {
							player.avoidAttack(player.wallavoidatktime);
							player.wallavoidatktime = 0;
						}
					}
				}
			}
				break;
			case 2: {
				Polygon[] polys = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
				player.move(v, dt, polys);

				// Phase 2 keeps applying only external vectors, since vec was zeroed, until 150 ms
				// after ptime, then recovers.
				if (player.time >= ptime + 150) {
					player.recoverPlayer();
				}
			}
				break;
			}
		}
	}

	class FlowScpAction2 extends ScpAction2 {
		boolean isflowdash, isflowdashaim;

		@Override
		public void start(PlayerActionEvent e) {
			int s = player.state;
			isflowdash = (s & 0x200) != 0;
			isflowdashaim = (s & 0x400) != 0;
			// Flags are read before super.start, which can change the player's state.
			super.start(e);
		}

		@Override
		public void update(float dt) {
			float prevy = player.pos.y;
			Vector3D v = v3_1.set(vec);
			Vector3D ev = player.getItemEfxVec();
			if (ev != null)
				v.add(ev);
			if ((ev = player.getPlayerSuctionVec()) != null)
				v.add(ev);
			pvmodify(v);
			Polygon[] polys = getStage().getStagePolygons(player.envbox, v, dt, player.getID());
			Vector3D moved = player.move(v, dt, polys);

			// While airborne the flow state is restored each frame. On the ground the state is 2,
			// and landing effects run only when vec points downward.
			if (!player.groundCheck(0, prevy, polys))
				player.state = !isflowdashaim && player.state != 1024
						? (!isflowdash && player.state != 512
								? 272 : 512)
						: 1024;
			else {
				player.state = 2;
				if (vec.y < 0) {
					if (player.landscp != null && !player.scplocked) {
						if (player.calllandscp) {
							player.callScript(player.landscp);
							player.landscp = null;
							player.calllandscp = false;
						} else
							player.startScript(player.landscp);
					} else if (player.landstop && !player.scplocked) {
						player.stopScript();
						setAction(fallaction, null);
						// Phase 1 and state 32 are assigned after switching to the fall action.
						// FlowFallAction.start sets phase 0 and state 272, so this order keeps the
						// landing values.
						fallaction.phase = 1;

						fallaction.pvset(150f);
						player.setViewAction(7);
						player.state = 32;
					}
				}
			}

			if (player.wallscp != null && !player.scplocked) {
				float retLenSq = moved.lengthSq();
				// Same reversed-movement test as FlowScpAction1: a cosine below -0.6 between the
				// actual and intended movement starts the wall script.
				if (retLenSq > 0
						&& moved.dot(v) / (float) Math.sqrt(retLenSq * v.lengthSq()) < -0.6f) {
					player.av.set(moved).normalize();
					player.startScript(player.wallscp);
					if (player.wallavoidatktime != 0) {
						player.avoidAttack(player.wallavoidatktime);
						player.wallavoidatktime = 0;
					}
				}
			}
		}
	}
}
