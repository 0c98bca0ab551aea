/*
 * Runs a player's movement during battle as a state machine: `action` always holds one inner
 * Action, which turns controller events into PlayerActionEvents and moves the player once per
 * tick. Controller input enters through controll, which handles attack buttons and AI events
 * itself and passes everything else to the current action. The returned events go out through
 * player.sendEvent and come back through processPlayerActionEvent, whose event id picks the next
 * action via setAction. The actions share state held in this outer object: the held attack button,
 * the charge timing, the double-jump count and the aimed target id. They also share gravity G and
 * the direction code used throughout, where 0 means no input and 1..32 map to angles in steps of
 * 2π/32.
 */
package ga2.stage;

import ga2.data.StageConstants;
import ga2.setting.ClientSetting;
import ga2.stage.ai.AiController;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class PlayerActionBattle extends PlayerAction implements StageConstants {

	/**
	 * Gravity used unless G is changed; ScpAction1 also uses the literal -40 when no hit script is
	 * running.
	 */
	public static final float DEFAULT_G = -40;
	
	/**
	 * Vertical acceleration added to the y speed every tick by the jump, fall and script actions;
	 * it is public, so it can be changed per player.
	 */
	public float G = DEFAULT_G;
	
	public WalkAction walkaction = new WalkAction();
	public ChargeAction chargeaction = new ChargeAction();
	public AimAction aimaction = new AimAction();
	public ChargeAimAction chargeaimaction = new ChargeAimAction();
	public DashAction dashaction = new DashAction();
	public JumpAction jumpaction = new JumpAction();
	public DoubleJumpAction doublejumpaction = new DoubleJumpAction();
	/**
	 * A second instance of the same class, so a final double jump can be told apart from an
	 * earlier one (see case 25/31 below and its end view).
	 */
	public DoubleJumpAction lastjumpaction = new DoubleJumpAction();
	public FallAction fallaction = new FallAction();
	public JumpAimAction jumpaimaction = new JumpAimAction();
	public BreakAction breakaction = new BreakAction();
	ScpAction1 scpaction1 = new ScpAction1();
	ScpAction2 scpaction2 = new ScpAction2();
	HoldAction holdaction = new HoldAction();

	/**
	 * Stack of saved actions for pushAction/popAction; it holds raw Action objects and popAction
	 * casts them back.
	 */
	ArrayList astack = new ArrayList();

	/**
	 * Attack button currently held: 1..5 from controller ids 4..8, 10 for the item button (id 3),
	 * 0 when released.
	 */
	int atkon;
	/**
	 * Number of air jumps used since the last ground jump or recovery; FallAction compares it with
	 * player.jumpcount.
	 */
	int doublejumped;
	int superjumped;
	
	/** 最後に押された攻撃ボタン */
	int atkonbtn;
	/**
	 * Last movement state from controller events 0 or 1; 0 means no movement input, which lets
	 * update run the move-off script.
	 */
	int moveon;

	/**
	 * Index into player.psd.tec of the charging technique, or -1 when no charge is running;
	 * updateCharge does nothing while it is negative.
	 */
	int chargeatk = -1;
	int chargestart;
	int chargetime;
	int chargenum;
	int chargepow;
	boolean chargeend;
	
	/**
	 * Player id the aim actions lock onto, or -1 for none; AimAction, ChargeAimAction and
	 * JumpAimAction all read and write this one field.
	 */
	int targetid;
	
	/**
	 * The player starts in WalkAction, assigned directly and not through setAction, so
	 * WalkAction.start is not run here.
	 */
	public PlayerActionBattle () {
		action = walkaction;
	}

	/**
	 * Order per tick: refresh nearby models, advance the current action, then fire the attack-off
	 * and move-off scripts at most once each, because their fields are cleared after sending.
	 */
	public void update (float dt) {
		
		// Passes the models found around the player's envbox to playerCheck before any movement
		// for this tick.
		player.playerCheck ( player.stage.getModels ( player.envbox ) );

		// action can change inside update (for example to fallaction), but the checks below run
		// either way.
		action.update ( dt );
		
		// 攻撃ボタンの状態が変わったら攻撃解除スクリプトを実行する
		if ( player.ctr != null && atkon != atkonbtn ) {
			// atkonbtn keeps the last pressed button while atkon drops to 0 on release, so the two
			// differ once after a release and this script fires once.
			if ( player.atkoffscp != null && player.currenttech != null && !player.scplocked ) {
				// A positive id sends the script by id only. A negative id also sends the script
				// name. Zero sends nothing, but the field is still cleared below.
				int scpid = player.getKMethodID ( player.atkoffscp );
				
				if ( scpid > 0 ) player.sendEvent ( PlayerScriptEvent.create ( player, scpid, 0, null ) );
				else if ( scpid < 0 ){
					player.sendEvent ( PlayerScriptEvent.create ( player, scpid, 0, player.atkoffscp ) );
				}
				player.atkoffscp = null;
			}
		}

		// moveon is only set from controller events 0 and 1, so this check depends on the last
		// movement event, not on the live stick.
		if ( player.ctr != null && moveon == 0 ) {
			// 移動入力が無くなったら移動解除スクリプトを実行する
			if ( player.moveoffscp != null && player.currenttech != null && !player.scplocked ) {
				int scpid = player.getKMethodID ( player.moveoffscp );
				
				if ( scpid > 0 ) player.sendEvent ( PlayerScriptEvent.create ( player, scpid, 0, null ) );
				else if ( scpid < 0 ){
					player.sendEvent ( PlayerScriptEvent.create ( player, scpid, 0, player.moveoffscp ) );
				}
				player.moveoffscp = null;
			}
		}
		
		// While a keyframe is running, the player counts as having had input this tick.
		if ( player.getRunningKFrame () != null ) player.keyedtime = player.time;
		
	}
	
	/**
	 * Puts the player back into a ground or air action after an interruption. It checks the ground
	 * within 0.05 below the envbox, then re-applies any input the controller still reports.
	 */
	public void recover () {
		
		Polygon[] envp = getStage ().getStagePolygons ( player.envbox );

		boolean land = player.groundCheck ( 0.05f, envp );

		if ( land ) {
			// A landed recovery cancels any charge and resets both jump counters so air jumps
			// become available again.
			chargeatk = -1;
			processPlayerActionEvent (
				PlayerActionEvent.create1(player, 10, 0 ) );
			doublejumped = 0; superjumped = 0;
		} else {
			setAction ( fallaction, null );
		}
		
		// If the controller still reports input, that input picks the next action. Otherwise a
		// landed player is put into the idle walk once more after controll could have changed it.
		Controller.Event ev = player.recoverController ();
		if ( ev != null ) {
			controll ( ev ); 
		} else if ( land ) {
			processPlayerActionEvent (
				PlayerActionEvent.create1(player, 10, 0 ) );
		}
		
	}
	
	/**
	 * Asks for a charge action through the event queue instead of switching directly; option3
	 * stores the technique index plus one, so 0 can mean "no charge setup".
	 */
	void startCharge ( int t, int aid, int _targetid ) {
		PlayerActionEvent ae = PlayerActionEvent.create1(player, aid, player.movestate);
		ae.option2 = _targetid;
		// Example: technique 0 is sent as option3 = 1, and ChargeAction.start turns it back into 0
		// with option3 - 1.
		ae.option3 = t + 1;
		player.sendEvent ( ae );
	}
	
	/**
	 * Resets the charge counters and picks the full charge time from the technique's chargetype.
	 * Types 4..6 allow three power levels, the others one. An out-of-range t still stores
	 * chargeatk, and updateCharge then rejects it.
	 */
	void setupCharge ( int t ) {
		chargeatk = t;
		chargestart = player.time;
		chargepow = -1;
		chargenum = 1;
		
		if ( t < 0 || t >= player.psd.tec.length ) return;
		
		// A chargetype outside 0..6 matches no case, so chargetime keeps whatever value the
		// previous charge left.
		switch ( player.psd.tec[t].data.chargetype ) {
		case 0: chargetime = 320; break;
		case 1: chargetime = 600; break;
		case 2: chargetime = 1200; break;
		case 3: chargetime = 220; break;
			
		case 4: chargetime = 2400; chargenum = 3; break;
		case 5: chargetime = 1800; chargenum = 3; break;
		case 6: chargetime = 4800; chargenum = 3; break;
		}
		// Ability 21 scales the time in percent with integer division; for example 320 with an
		// ability sum of 20 gives 320 * 120 / 100 = 384, and a negative sum shortens it.
		chargetime = chargetime * ( 100 + player.psd.sumAbility ( 21 ) ) / 100;

	}
	
	/**
	 * Called each tick by the charge actions. It raises chargepow as time passes and returns true
	 * once it has launched the full-charge attack, so the caller skips its movement that tick. It
	 * is skipped while a keyframe runs.
	 */
	boolean updateCharge () {
		if ( chargeatk >= 0 && player.getRunningKFrame () == null ) {
			if ( chargeatk >= player.psd.tec.length ) return false;
			StagePlayerData.Tech t = player.psd.tec[chargeatk];
			if ( t.data == null ) return false;
			
			// Progress t = elapsed / chargetime, eased by t^0.6 and spread over chargenum + 0.2
			// steps, then clamped and lowered by one so -1 means no level yet.
			float dt = (float)(player.time - chargestart) / chargetime;
			dt = (float)Math.pow ( dt, 0.6f );
			// Worked levels: with chargenum 1, level 0 arrives at about 74% of chargetime. With
			// chargenum 3, levels 0, 1 and 2 arrive at about 14%, 46% and 90%. Past 100% the value
			// stays clamped at chargenum - 1.
			int pow = KMath.clamp((int)(dt * (chargenum + 0.2f )), 0, chargenum)-1;
			
			// chargeAttackGained is called only when a new level is reached, and at most once per
			// level.
			if ( pow > chargepow ) {
				if ( t.data.chargescp != null ) player.chargeAttackGained ( t.data.chargescp, pow );
				chargepow = pow;
			}
			
			// Without a controller the level still grows, but the automatic release below never
			// happens.
			if ( player.ctr == null ) {
				return false;
			}
			
			// After the full time, a charge with at least level 0 launches on its own. chargeend
			// then stops the walk and aim actions from starting a new charge until the button is
			// pressed again.
			if ( player.time - chargestart > chargetime ) {
				if ( chargepow >= 0 ) {
					chargeend = true;
					player.controllChargeAttack ( chargeatk, chargepow );
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * チャージパワーを返す
	 * @return チャージパワー
	 */
	public int getChargePower () {
		return chargepow;
	}
	
	/**
	 * Entry point for controller events. Attack buttons, button release and AI events are handled
	 * here; every other id goes to the current action, whose returned event is sent through the
	 * player.
	 */
	public void controll ( Controller.Event e )  {
		// An emotion script is cancelled by any input. Landing puts walkaction in place without
		// calling its start, while in the air fallaction is started properly.
		if ( player.isEmotionRunning () ) {
			player.stopScript ();
			Polygon[] envp = getStage ().getStagePolygons ( player.envbox );
			boolean land = player.groundCheck ( 0.05f, envp );
			if ( land ) action = walkaction;
			else setAction ( fallaction, null );
		}
		// Ids 3..8 press attacks, 9 releases, 10 and 11 come only from an AiController (the cast
		// fails for other controllers), and any other id is movement input for the action.
		switch ( e.id ) {
		/////////////////////////////////////////////////////////////////// ATKON
		case 3:
			// Holding the item button again does nothing; pressing it records 10 and resets
			// chargeend so a new charge can begin.
			if ( atkon != 10 ) {
				atkon = 10;
				chargeend = false;
				player.controllItem ();
				atkonbtn = atkon;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			int newatkon = e.id - 4 + 1;
			// A repeated press of the same button is ignored, except for button 5, which fires
			// controllAttack every time.
			if ( newatkon != atkon || newatkon == 5 ) {
				atkon = newatkon; chargeend = false;
				player.controllAttack ( e.id - 4 + 1 );
				atkonbtn = atkon;
			}
			break;
		/////////////////////////////////////////////////////////////////// ATKOFF
		case 9:
			// Reads which attack button is still held after a release: only bits 4, 8 and 64 of
			// the pressed mask count. A combination such as 12 falls to default 0.
			switch ( player.ctr.getPressedButton () & 0x4c ) {
			case 4: newatkon = 1; break;
			case 8: newatkon = 2; break;
			case 64: newatkon = 5; break;
			default: newatkon = 0;
			}
			
			// atkon survives only if the button still held is the one recorded; otherwise it
			// becomes 0, and update then runs the attack-off script.
			atkon = atkon != newatkon ? 0 : atkon;
			// Releasing during a charge fires the charge at its current level, or with no level
			// reached yet simply recovers the player.
			if ( action == chargeaction || action == chargeaimaction ) {
				if ( chargeatk >= 0 && chargepow >= 0 ) {
					player.controllChargeAttack ( chargeatk, chargepow );
				} else {
					player.recoverPlayer ();
				}
			}
			break;
		/////////////////////////////////////////////////////////////////// AISTONExADDITIONAL
		case 10 :
			((AiController)player.ctr).controllSequenceEvent ( e );
			// case 10 hands the AI sequence event on; this break ends it.
			break;
		/////////////////////////////////////////////////////////////////// AISTONExATTACK
		case 11 :
			((AiController)player.ctr).controllAttack ( e );
			break;
		/////////////////////////////////////////////////////////////////// OTHERS
		default:
			// キーフレーム実行中や保持されている間はActionに渡さない
			if ( player.getRunningKFrame () != null ) break;
			// While a keyframe runs or another model holds the player, movement input is dropped,
			// and no action switch can follow from it.
			if ( player.holder != null ) break;
			
			AmpedEvent ae = action.controll ( e );
			if ( ae != null ) player.sendEvent ( ae );
			break;
		}

		// Every event refreshes keyedtime except a release of id 0 or id 2, so letting go of those
		// does not count as activity.
		if ( e.id != 0 || e.state != 0 ) if ( ( e.id != 2 || e.state != 0 ) ) {
			player.keyedtime = player.time;
		}
		
		// Only ids 0 and 1 carry the movement state that update checks for the move-off script.
		if ( e.id == 0 || e.id == 1 ) {
			moveon = e.state;
		}
	}
	
	/**
	 * Picks the next action from the event id. Ids 10 and 11 both walk (start reads the direction
	 * from option1), 13..16 enter the jump, 17..18 the fall, 24 and 33 go to their own
	 * dispatchers, and unknown ids are ignored. It returns false on every path.
	 */
	public boolean processPlayerActionEvent ( PlayerActionEvent e ) {
		
		switch ( e.id ) {
		case 10 :
			setAction ( walkaction, e ); return false;
		case 11 :
			setAction ( walkaction, e ); return false;
		case 12 :
			setAction ( dashaction, e ); return false;
		case 13: case 14: case 15: case 16:
			setAction ( jumpaction, e ); return false;
		case 17: case 18:
			setAction ( fallaction, e ); return false;
		case 20:
			setAction ( breakaction, e ); return false;
		case 24:
			return processOperationActionEvent ( e );
		case 25:
			// Id 25 is an air jump and is refused unless the state is 272 and jumps remain; id 31
			// reaches the same code with no such check.
			if ( player.state != 272 || doublejumped >= player.jumpcount ) return false;
			// fallthrough
		case 31: {
			// Bit 0x80 of option1 marks the final allowed air jump, which FallAction sets when
			// doublejumped equals jumpcount - 1.
			boolean last = ( e.option1 & 0x80) != 0;
			if ( last ) {
				setAction ( lastjumpaction, e );
			} else {
				setAction ( doublejumpaction, e );
			}
			return false; 
			}
		case 26 :
			setAction ( chargeaction, e ); return false;
		case 27 :
			setAction ( aimaction, e ); return false;
		case 28 :
			setAction ( chargeaimaction, e ); return false;
		case 30 :
			setAction ( jumpaimaction, e ); return false;
		case 33: return processScriptActionEvent ( e );
		default : return false;
		}
	}
	
	/**
	 * Picks a script-driven action from option1. Code 33 is ignored while a script action is
	 * already running, so it cannot reset a script in progress; 34..36 always restart scpaction1.
	 */
	public boolean processScriptActionEvent ( PlayerActionEvent e ) {
		switch ( e.option1 ) {
		case 33:
			if ( action == scpaction1 || action == scpaction2 ) return false;
			// fallthrough
		case 34 :
		case 35 :
		case 36 :
			setAction ( scpaction1, e ); return false;
		case 37 :
		case 38 :
			setAction ( scpaction2, e ); return false;
		case 39 :
			setAction ( holdaction, e ); return false;
		}
		return false;
	}
	
	/**
	 * Option 0 brings the player back into play: it shows the model, runs the ring-out check,
	 * turns to e.dir and then recovers onto the ground or into the fall.
	 */
	public boolean processOperationActionEvent(PlayerActionEvent e) {
		switch (e.option1) {
		case 0 : {
			player.setVisible(true);
			player.ringoutCheck(true);
			player.setToDir(e.dir);
			recover ();
			break;
			}
		}
		return false;
	}
	
	public void pushAction () {
		astack.add ( action );
	}
	
	/**
	 * Popping an empty stack leaves the current action unchanged.
	 */
	public void popAction () {
		if ( astack.size() == 0 ) return;
		action = (Action)astack.remove(astack.size()-1);
	}
	
	/**
	 * Builds an aim event with id aid and direction dir, locking onto a target in option2, or -1
	 * when none qualifies. A first, narrower search only accepts players that are provoking; a
	 * second, wider search takes the first eligible player.
	 */
	PlayerActionEvent aiming ( int dir, int aid ) {
		
		// 親切プログラミング発動：エイミングして敵をLocketOnする
		PlayerActionEvent e = PlayerActionEvent.create1(player, aid, dir );
		// -1 means no target yet; it is also the value the aim actions use for "lost target".
		e.option2 = -1;
		// Records the current vertical speed so JumpAimAction can continue the arc from it.
		e.vy = player.v.y;
		
		// 射線を発生させる
		Matrix m = player.m_1.init ().translate ( player.envbox.x, player.envbox.y, player.envbox.z );
		// Orients the search frame at the envbox position toward direction code dir. For id 30 the
		// frame is also tilted by 0.15π radians, 27 degrees.
		Quaternion.getHPBQuaternion ( (dir-1)* 6.2831855f / 32, aid == 30 ? 0.47123894f : 0, 0, player.q_1 ).rotate ( m, m );
		AmpedModel[] am = player.stage.getAttackTargets( 
			m,
			KMath.D2R ( 90 ), player.aimsight * 2, player.aimrange );
		
		// The returned array ends at its first null entry. The player, dead models and non-players
		// are skipped, as are teammates (any nonzero getTeamAttack), vanished, battle-off, aim-off
		// and group -1 players.
		l: for ( int l = 0; l < am.length; l++ ) {
			if ( am [l] == null ) break;
			if ( am [l] == player ) continue;
			if ( am [l].isDead() ) continue;
			if ( am [l ] instanceof PlayerModel ) {
				PlayerModel p = (PlayerModel)am [l];
				if ( p.getTeamAttack ( player ) != 0 ) continue;
				if ( p.isVanished() ) continue;
				if ( p.isBattleOff () ) continue;
				if ( p.isAimOff () ) continue;
				if ( p.getGroup () == -1 ) continue;
				
				// In this pass a player is chosen only while provoking; the labelled break stops
				// the scan at the first one.
				if ( p.isProvoking () ) {
					// 狭角の敵を見つけた場合
					e.option2 = p.getID ();
					break l;
				}
			}
		}
		
		if ( e.option2 == -1 ) { 
			// 狭角に居る敵が居ない状態ならば緩角の敵を探索
			ClientSetting cs = ClientSetting.getSetting();
	
			// The wider pass uses aimsight where the first pass used 90 degrees, keeping the other
			// search arguments the same.
			am = player.stage.getAttackTargets( 
				m,
				player.aimsight, player.aimsight * 2, player.aimrange );
			
			for ( int l = 0; l < am.length; l++ ) {
				if ( am [l] == null ) break;
				if ( am [l] == player ) continue;
				if ( am [l].isDead() ) continue;
				if ( am [l ] instanceof PlayerModel ) {
					PlayerModel p = (PlayerModel)am [l];
					// Teammates may be picked here, but only when the client setting teamaim is
					// on.
					if ( p.getTeamAttack ( player ) != 0 && ! cs.ctr.teamaim ) continue;
					if ( p.isVanished() ) continue;
					if ( p.isBattleOff () ) continue;
					if ( p.isAimOff () ) continue;
					if ( p.getGroup () == -1 ) continue;
					e.option2 = p.getID ();
					break;
				}
			}
		}
		
		
		return e;
	}

	int moveStateCheck ( int state ) {
		return moveStateCheck ( state, false );
	}
	
	/**
	 * Applies the movement-changing status modifiers to a direction code. Modifier 90 can replace
	 * it first, unless mvoffcheckdisabled is true; modifier 132 turns the direction around.
	 */
	int moveStateCheck ( int state, boolean mvoffcheckdisabled ) {
		if ( !mvoffcheckdisabled ) state = moveOffCheck ( state );

		if ( player.applyStatusModifier( 132, 0, null ) ) {
			// Adding or removing 16 steps rotates by π: code 5 becomes 21 and 20 becomes 4, while
			// 0 (no input) stays 0.
			if ( state > 16 ) state -= 16;
			else if ( state > 0 ) state += 16;
		}
		return state;
	}
	
	int moveOffCheck ( int state ) {
		// The one-element array lets applyStatusModifier hand back a replacement state; it is read
		// only when the modifier applied.
		int[] i = { state };
		if ( player.applyStatusModifier( 90, 0, i ) ) state = i[0];
		return state;
	}
	
	////////////////////////////////////////////////////////////// ACTIONS /////////////////////////////////////////////////////////////////
	
	public class WalkAction extends Action {
		/**
		 * Ground movement and idle: vec is the unit direction set at start, scaled by walk speed
		 * each tick. tmpVec is reused so no vector is allocated per tick.
		 */
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		/**
		 * time0 is when this walk started, used for the charge delay and the idle pose timer;
		 * posed tracks which idle view is showing.
		 */
		int time0; boolean posed, poseoff, nomove;
		WalkAction () {}
		
		public void start ( PlayerActionEvent e ) {
			
			// option1 packs flags with the direction: 0x80 turns off the idle pose, 0x40 skips
			// moving, and the low six bits hold the direction code, which is then stored back in
			// e.option1.
			poseoff = (e.option1&0x80)!=0; nomove = (e.option1&0x40)!=0; e.option1 &= 0x3f;
			posed = false;

			player.movestate = e.option1;
			// Direction 0 is standing: no velocity, state 1 and idle view 0.
			if ( e.option1 == 0 ) {
				vec.set ( 0, 0, 0 );
				player.setViewAction ( 0 );
				player.state = 1;
				player.lockAction ( 60 );
				time0 = player.time;
			} else {
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				// A raw angle difference of at least 0.7π sets turntime 250 ahead; for example
				// turning from 0 to π gives 3.14 ≥ 2.20.
				if ( Math.abs ( player.getToDir() - todir ) >= 2.1991148f ) {
					player.turntime = player.time + 250;
				}
				KMath.getVec ( todir, 0, vec );
			
				player.setToDir ( todir );
				player.setViewAction ( 2, 0, player.wspd );
				player.state = 2;
				player.lockAction ( 80 );
				time0 = player.time;
			}
			pvset ( 60 );
			player.lockAttack ( 60 );
			player.setAccsVisibleTime ( 150 );
			player.recoverSetting ();
		}
		
		/**
		 * Turns input into events instead of acting at once: stick 0 walks or stops, stick 1
		 * dashes unless modifier 123 restricts it, id 2 starts a walk jump, and pressing id 15
		 * aims.
		 */
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 :
				e.state = moveStateCheck ( e.state );
				return PlayerActionEvent.create1( player, e.state == 0 ? 10 : 11, e.state );
			case 1 :
				e.state = moveStateCheck ( e.state );
				boolean restrict = player.applyStatusModifier( 123, 8, null );
				if ( e.state == 0 || restrict ) {
					return PlayerActionEvent.create1( player, 10, e.state );
				} else {
					return PlayerActionEvent.create1( player, 12, e.state );
				}
			
			case 2 : 
				restrict = player.applyStatusModifier( 123, 272, null );
				if ( e.state != 0 && !player.isFeatureFlag ( 1 ) && !restrict ) {
				
					return PlayerActionEvent.create1(player, 13, player.movestate);
				}
				break;
			
			case 15 :
				if ( e.state != 0 ) {
					e.inputdir = moveStateCheck( e.inputdir, true );
					// With no stick direction, the facing angle is turned back into a code: angle
					// / 2π * 32, rounded, plus one. A facing of π gives 16 + 1 = 17.
					return aiming ( e.inputdir != 0 ? e.inputdir : (int)(player.getToDir()/6.2831855f* 32 +.5f) + 1,
							27 );
				}
				break;
			}
		
			return null;
		}
		
		/**
		 * Each tick moves by direction times wspd times movtune, plus item and suction pushes. It
		 * falls when no ground lies within 0.3, may start a charge, and toggles the idle pose.
		 */
		public void update ( float dt ) {
			// Speed drops to 70% until stresstime has passed.
			float spd = player.wspd * player.movtune * ( player.time < player.stresstime ? 0.7f : 1 );
			
			Vector3D v = tmpVec.set ( vec ).scale ( spd );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			// With the 0x40 flag the player stays in place, but the ground check below still runs
			// and can start the fall.
			if ( !nomove ) {
				player.move ( v, dt, p );
			}
			if ( ! player.groundCheck ( 0.3f, p ) ) {
				setAction ( fallaction, null );
			}

			// 攻撃ボタン押しっぱなしでチャージになるコード
			if ( player.ctr != null && !( player.ctr instanceof AiController ) ) {
				int _c = atkon != 0 ? player.getChargeAttack ( atkon ) : -1; 
				if ( player.time - time0 >= 100 && _c >= 0 && !chargeend && player.getRunningKFrame() == null ) {
					// Modifier 83 can forbid charging this technique; the method still returns
					// early, so the idle pose is not updated that tick.
					if ( !player.applyStatusModifier ( 83, 0, player.psd.tec[_c].data ) ) {
						startCharge ( _c, 26, -1 );
					}
					return;
				}
			}
			
			if ( player.state == 1 && player.getRunningKFrame() == null && !poseoff )  {
				// The idle pose alternates on a 2000 cycle: elapsed 1500 gives 1500 % 2000 = 1500
				// > 1000, pose view 25; elapsed 2500 gives 500, back to view 0.
				boolean b = ((player.time-time0)%2000) > 1000;
				if ( b != posed ) {
					posed = b;
					if ( b ) player.setViewAction ( 25 );
					else player.setViewAction ( 0 );
				}
			}
			
		}
		
	}
	
	class ChargeAction extends Action {
		/**
		 * Walking while charging: the same direction handling as WalkAction, but at half speed and
		 * with charge views 23 and 24.
		 */
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		ChargeAction () {}
		
		public void start ( PlayerActionEvent e ) {
			
			player.movestate = e.option1;
			
			// Only an event with option3 set begins a new charge. Direction changes send 26 with
			// option3 0, so the charge in progress keeps its start time and level.
			if ( e.option3 > 0 ) setupCharge ( e.option3-1 );
			if ( e.option1 == 0 ) {
				vec.set ( 0, 0, 0 );
				player.setViewAction ( 23 );
				player.state = 1;
				player.lockAction ( 60 );
			} else {
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				if ( Math.abs ( player.getToDir() - todir ) >= 2.1991148f ) {
					player.turntime = player.time + 250;
				}
				KMath.getVec ( todir, 0, vec );
				player.setToDir ( todir );

				player.setViewAction ( 24 );
				player.state = 2;
				player.lockAction ( 80 );
			}
			pvset ( 60 );
			player.lockAttack ( 60 );
		}
		
		/**
		 * Any stick input stays in the charge action with the new direction; aiming switches to
		 * the charging aim with id 28.
		 */
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				e.state = moveStateCheck ( e.state );
				return PlayerActionEvent.create1(player, 26, e.state);
			case 15 :
				e.inputdir = moveStateCheck ( e.inputdir, true );
				if ( e.state != 0 ) return aiming ( e.inputdir != 0 ? e.inputdir : (int)(player.getToDir()/6.2831855f* 32 +.5f) + 1,
						28 ); 
				break;
			}
		
			return null;
		}
		
		public void update ( float dt ) {
			// When the charge fires this tick, movement is skipped because the attack has taken
			// over.
			if ( updateCharge () ) return;
			float spd = 0.5f * player.wspd * player.movtune;
			
			Vector3D v = tmpVec.set ( vec ).scale ( spd );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			if ( ! player.groundCheck ( 0.3f, p ) ) {
				setAction ( fallaction, null );
			}
	
		}
		
	}
	
	public class AimAction extends Action {
		/**
		 * Standing aim: the player only turns, to the input direction at start and then toward the
		 * locked target each tick. vec is unused for movement.
		 */
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		int time0;
		
		AimAction () {}
		
		public void start ( PlayerActionEvent e ) {
			
			// Modifier 90 can replace the direction here, as in moveOffCheck.
			e.option1 = moveOffCheck ( e.option1 );
			player.movestate = e.option1;
			if ( e.option1 != 0 ) {
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				KMath.getVec ( todir, 0.0f, vec );
				player.setToDir ( todir );
			}
			
			// 移動量は一旦ゼロで
			vec.set ( 0, 0, 0 );

			player.state = 4;
			// Stores the target in the shared targetid, so a later charge aim or jump aim keeps
			// the same lock.
			targetid = e.option2;
			time0 = player.time;
			if ( e.option2 >= 0 ) {
				player.setViewAction ( 16 );
			} else {
				player.setViewAction ( 15 );
			}
			pvset ( 60 );
			player.lockAction ( 120 );
			player.lockAttack ( 60 );
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				// Stick input searches again in the new direction. Finding the same target changes
				// nothing, so the lock is not restarted over and over.
				if ( e.state != 0 ) {
					e.state = moveStateCheck ( e.state, true );
					
					PlayerActionEvent ae = aiming ( e.state, 27 );
					if ( ae.option2 != -1 && ae.option2 == targetid ) break;
					return ae;
				}
				break;
			case 15 : 
				// Releasing the aim button returns to walking or idle, depending on the stick
				// direction given with it.
				if ( e.state == 0 ) {
					e.inputdir = moveStateCheck( e.inputdir );
					return PlayerActionEvent.create1( player, e.inputdir == 0 ? 10 : 11, e.inputdir );
				}
				break;
			}
		
			return null;
		}
		
		public void update ( float dt ) {
			Vector3D v = tmpVec.set ( 0, 0, 0 );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			if ( ! player.groundCheck ( 0.3f, p ) ) {
				setAction ( fallaction, null );
			}
			
			// getModel may return null or a non-player, in which case the facing and lock checks
			// are skipped.
			AmpedModel t = getStage().getModel ( targetid );
			if ( t instanceof PlayerModel ) {
				PlayerModel pt = (PlayerModel)t;
				
				float d1 = KMath.getDir ( t.pos.x - player.pos.x, t.pos.z - player.pos.z ); 
				player.setToDir ( d1 );
				
				if ( player.ctr != null && !( player.ctr instanceof AiController ) ) {
				
					float lensq = Vector3D.hypotSq ( player.envbox.x, player.envbox.y, player.envbox.z, t.envbox.x, t.envbox.y,
							t.envbox.z );
					// Human players lose the lock beyond aimrange + 1 (compared squared, to avoid
					// a square root) or when the target dies, vanishes, leaves battle or turns off
					// aim. An aim event with target -1 is then sent.
					if ( lensq > ( player.aimrange + 1 ) * ( player.aimrange + 1 ) || pt.isDead() || pt.isVanished() || pt.isBattleOff() || pt.isAimOff() ) {
						PlayerActionEvent e = PlayerActionEvent.create1( player, 27, 0 );
						e.option2 = -1;
						player.sendEvent ( e );
					}
				}
			}

			if ( player.ctr != null && !( player.ctr instanceof AiController ) ) {
				int _c = atkon != 0 ? player.getChargeAttack ( atkon ) : -1; 
				// Holding a chargeable attack for 60 time units while aiming starts a charging aim
				// that keeps the same target.
				if ( player.time - time0 >= 60 && _c >= 0 && !chargeend && player.getRunningKFrame() == null ) {
					startCharge ( _c, 28, targetid );
					return;
				}
			}
		}
		
	}
	
	class ChargeAimAction extends Action {
		/**
		 * Charge variant of AimAction: the same lock and loss checks, and a charge set up from
		 * option3. Release goes to ChargeAction instead of walking.
		 */
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		int time0;
		
		ChargeAimAction () {}

		public void start ( PlayerActionEvent e ) {
			
			e.option1 = moveOffCheck ( e.option1 );
			player.movestate = e.option1;
			if ( e.option1 != 0 ) {
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				KMath.getVec ( todir, 0.0f, vec );
				player.setToDir ( todir );
			}
			
			// 移動量は一旦ゼロで
			vec.set ( 0, 0, 0 );

			player.state = 4;
			targetid = e.option2;
			time0 = player.time;

			// Entered from AimAction with option3 = technique + 1; a re-aim event has option3 0
			// and keeps the running charge.
			if ( e.option3 > 0 ) setupCharge ( e.option3-1 );
			if ( e.option2 >= 0 ) {
				player.setViewAction ( 23 );
			} else {
				player.setViewAction ( 23 );
			}
			pvset ( 60 );
			player.lockAction ( 120 );
			player.lockAttack ( 60 );
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				if ( e.state != 0 ) {
					e.state = moveStateCheck ( e.state, true );
					
					PlayerActionEvent ae = aiming ( e.state, 28 ); 
					if ( ae.option2 != -1 && ae.option2 == targetid ) break;
					ae.id = 28;
					return ae;
				}
				break;
			case 15 : 
				// Releasing aim with id 26 and option3 0 continues the same charge in
				// ChargeAction, now able to walk.
				if ( e.state == 0 ) {
					e.inputdir = moveStateCheck( e.inputdir, true );
						return PlayerActionEvent.create1( player, 26, e.inputdir );
				}
				break;
			}
		
			return null;
		}

		public void update ( float dt ) {

			// A finished charge fires and ends this tick's update before the target is tracked.
			if ( updateCharge () ) return;

			Vector3D v = tmpVec.set ( 0, 0, 0 );

			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			if ( ! player.groundCheck ( 0.3f, p ) ) {
				setAction ( fallaction, null );
			}

			AmpedModel t = getStage().getModel ( targetid );
			if ( t instanceof PlayerModel ) {
				PlayerModel pt = (PlayerModel)t;
				
				float d1 = KMath.getDir ( t.pos.x - player.pos.x, t.pos.z - player.pos.z ); 
				player.setToDir ( d1 );
				
				if ( player.ctr != null && !( player.ctr instanceof AiController ) ) {
				
					float lensq = Vector3D.hypotSq ( player.envbox.x, player.envbox.y, player.envbox.z, t.envbox.x, t.envbox.y,
							t.envbox.z );
					if ( lensq > ( player.aimrange + 1 ) * ( player.aimrange + 1 ) || pt.isDead() || pt.isVanished() || pt.isBattleOff() || pt.isAimOff() ) {
						PlayerActionEvent e = PlayerActionEvent.create1( player, 28, 0 );
						e.option2 = -1;
						player.sendEvent ( e );
					}
				}
			}

		}
	}
	
	/**
	 * Running: speed comes from getDashSpeed on the base speed plus an optional bonus from status
	 * modifier 82, and steep ground slows it.
	 */
	public class DashAction extends Action {
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		/**
		 * addspd is the modifier 82 speed bonus, useaddspd records whether that modifier was
		 * present at dash start, and moveoff marks a stop event.
		 */
		int addspd; boolean useaddspd, moveoff;
		
		DashAction () {}
		
		public void start ( PlayerActionEvent e ) {
			player.movestate = e.option1;
			if ( e.option1 == 0 ) {
				vec.set ( 0, 0, 0 );
				player.setViewAction ( 0 );
				player.state = 1;
				player.lockAction ( 60 );
				moveoff = true;
			} else {
				// The delay before dash mode and the modifier bonus are set only when entering the
				// dash; steering within state 8 keeps them.
				if ( player.state != 8 ) {
					player.dashontime = e.time + 400;	// 多少遅れてダッシュモードへ
					addspd = 0;
					useaddspd = hasModifier( 82 );
					if ( useaddspd ) {
						// Modifier 82 gets the bonus and dashontime in an array; only the bonus is
						// read back.
						int[] i = { addspd, player.dashontime };
						player.applyStatusModifier( 82, 0, i );
						addspd = i[0];
					}
				}
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				KMath.getVec ( todir, 0, vec );
				player.setToDir ( todir );

				player.setViewAction ( 12, 0, player.dspd );
				player.state = 8;
				player.lockAction ( 80 );
				moveoff = false;
			}
			pvset ( 120 );
			player.lockAttack ( 60 );

		}
		
		/**
		 * Stopping or a restricted dash sends 20, a brake; a new direction keeps dashing. A jump
		 * here is a dash jump (14) and carries the speed bonus. Pressing aim also brakes instead
		 * of aiming.
		 */
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				e.state = moveStateCheck ( e.state );
				boolean restrict = player.applyStatusModifier( 123, 8, null );
				if ( e.state == 0 || restrict ) {
					return PlayerActionEvent.create1(player, 20, e.state);
				} else {
					return PlayerActionEvent.create1(player, 12, e.state);
				}
			case 2 : 
				restrict = player.applyStatusModifier( 123, 272, null );
				if ( e.state != 0 && !player.isFeatureFlag ( 1 ) && !restrict ) {
					PlayerActionEvent pae = PlayerActionEvent.create1(player, 14, player.movestate);
					if ( useaddspd ) {
						// Bit 0x80 tells JumpAction.start that option3 holds the bonus to add to
						// the jump speed.
						pae.option1 |= 0x80;
						pae.option3 = addspd;
					}
					
					return pae;
				}
				break;
				
			case 15 :
				if ( e.state != 0 ) {
					return PlayerActionEvent.create1(player, 20, player.movestate);
				}
				break;
			}
			return null;
		}
		
		public void update ( float dt ) {

			// Modifier 82 runs each tick in mode 1 and can change the bonus over the dash.
			if ( useaddspd ) {
				int[] i = { addspd };
				player.applyStatusModifier( 82, 1, i );
				addspd = i[0];
			}
			float dspd = player.getDashSpeed ( player.getSpeed() + addspd, true ) ;
			Vector3D v = tmpVec.set ( vec ).scale ( dspd * player.movtune );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			Polygon gp = player.groundpoly;
			if ( gp != null ) {
				// Compares the run direction with a vector of the ground polygon; when the dot
				// product d is negative the speed is scaled by 1 - d², so d = -0.5 keeps 75%.
				float d = vec.dot ( gp.vx, gp.vy, gp.vz );
				if ( d < 0 ) {
					v.scale ( 1 - d * d );
				}
			}

			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			if ( ! player.groundCheck ( 0.3f, p ) ) {
				setAction ( fallaction, null );
			}	
		}
		
		/**
		 * Scans the player's first modnum modifiers for one of the given type.
		 */
		boolean hasModifier ( int type ) {
			for ( int l = 0; l < player.modnum; l++ ) if ( player.mods[l].a.type == type ) return true;
			return false;
		}
	}

	class BreakAction extends Action {
		/**
		 * Brake after a dash: input is ignored, external pushes still move the player, and it
		 * recovers 340 time units after starting.
		 */
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		int endtime; 
		
		BreakAction () {}
		
		public void start ( PlayerActionEvent e ) {
			
			player.setViewAction ( 13 );
			pvset ( 300 );
			player.lockAction ( 120 );
			player.lockAttack ( 80 );
			endtime = player.time + 340;
			
			player.state = 64;
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			return null;
		}
		
		public void update ( float dt ) {

			Vector3D v = tmpVec.set ( 0, 0, 0 );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			// The ground check result is not used; the brake ends only by time.
			player.groundCheck ( 0.3f, p );
			if ( endtime < player.time ) player.recoverPlayer ();
		}
		
	}
	
	/**
	 * Ground jump in two phases: a short crouch (phase 0) with horizontal motion, then a rise
	 * (phase 1) under gravity that hands over to FallAction when the upward speed runs out. Ids 15
	 * and 16 change an ongoing jump.
	 */
	public class JumpAction extends Action {
		int phase = 0; int jmptime;
		final Vector3D tmpVec = new Vector3D ();
		final Vector3D jv = new Vector3D ();
		/**
		 * jspd is the launch speed chosen at start, jmpview picks the standing (4) or moving (8)
		 * view family, and jumpingup stays false after an early release.
		 */
		float jspd; int jmpview; boolean jumpingup;
		
		JumpAction () {}
		
		public void start ( PlayerActionEvent e ) {
			jumpingup = true;
			switch ( e.id ) {
			case 13 :
			case 14 :
				// The low seven bits give the direction code. A dash jump with bit 0x80 adds
				// option3 to the speed used in getDashSpeed.
				int opt = e.option1&0x7f, addspd = (e.option1&0x80)!=0 ? e.option3 : 0;
				phase = 0; 
				player.movestate = opt;
				float todir = ( opt - 1 ) * 6.2831855f / 32;
				float dspd = player.getDashSpeed ( player.getSpeed() + addspd, true );
				// Horizontal speed is 0 with no direction, wspd for a walk jump (13), or 75% of
				// the dash speed for a dash jump (14).
				KMath.getVec ( todir, 0, jv ).scale ( opt == 0 ? 0 : e.id == 13 ? player.wspd : dspd * 0.75f );
				player.lockAction ( 90 * 2 );
				player.lockAttack ( 100 * 2 );
				
				jmptime = player.time + 50 * 2;
				
				player.setViewAction ( jmpview = opt == 0 ? 4 : 8 );
				player.state = 1;
				
				// A dash jump rises 10% faster; both kinds reset the air-jump counters.
				jspd = e.id == 13 ?  player.jspd : player.jspd * 1.1f;
				doublejumped = 0; superjumped = 0;
				break;
			// Early release: phase 1 resumes with the reduced upward speed sent in e.vy and the
			// player's current horizontal speed. jumptoptime is then not marked.
			case 15 :
				phase = 1;
				player.lockAction ( 60 );
				jv.y = e.vy; jv.x = player.v.x; jv.z = player.v.z;
				player.state = 272;
				jumpingup = false;
				break;
			// Steering in the air changes movestate and facing only; jv is kept, and phase 1 is
			// forced, so steering during the crouch skips the rest of it.
			case 16 : 
				player.movestate = e.option1;
				if ( e.option1 != 0 ) {
					player.setToDir ( ( e.option1 - 1 ) * 6.2831855f / 32 );
				}
				phase = 1;
				player.lockAction ( 50 );
				player.state = 272;
				break;
			}
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				if ( e.state != 0 ) {
					e.state = moveStateCheck ( e.state );
					return PlayerActionEvent.create2(player, 16, e.state, jv.y);
				}
				break;
			case 2 :
				// Releasing jump during the rise sends 15 with 40% of the upward speed, cutting
				// the jump short.
				if ( e.state == 0 && phase == 1 ) return PlayerActionEvent.create2(player, 15, e.state, jv.y * .4f);
				break;
			case 15 :
				if ( e.state != 0 ) {
					e.inputdir = moveStateCheck( e.inputdir, true );
					return aiming ( e.inputdir != 0 ? e.inputdir : (int)(player.getToDir()/6.2831855f* 32 +.5f) + 1,
							30 ); 
				}
				break;
			}
			return null;
		}
		
		public void update ( float dt ) {
			float prevy = player.pos.y;
			switch ( phase ) {
			case 0 : {
				tmpVec.set ( jv ).scale ( player.movtune );
				
				Vector3D ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				Polygon[] envp = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, envp );					
				player.groundCheck ( 0 ,prevy, envp );
				// After the crouch (100 time units after start), the rise begins at jspd *
				// (movtune + 1) / 2; a movtune of 1 gives exactly jspd.
				if ( player.time >= jmptime ) {
					player.state = 272;
					player.setViewAction ( jmpview == 4 ? 5 : 9 );
					phase = 1;
					jv.y = jspd * (player.movtune+1) * 0.5f;
				}
				
				break;
				}
			case 1 : {
		
				// Midpoint integration: the move uses the speed after half a step of gravity,
				// capped at 12, and the stored speed gets the full step. With G -40, dt 0.05 and
				// speed 10, the move uses 9 and 8 is kept.
				float jvy = jv.y + G * dt;
				jv.y = Math.min ( 12, jv.y + G * dt * 0.5f );
			
				tmpVec.set ( jv );
				
				Vector3D ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				Polygon[] envp = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, envp );
				player.groundCheck ( 0 ,prevy, envp );
				
				jv.y = jvy;
				
				// Marks the top of the jump for 50 time units while the upward speed is 2.5 or
				// less.
				if ( jumpingup && jv.y <= 2.5f ) {
					player.jumptoptime = player.time + 50;
				}
				if ( jv.y <= 0 ) {
					player.setViewAction ( jmpview == 4 ? 6 : 10 );
					setAction ( fallaction, null );
				}
				
				break;
			}
			}
		}
		
	}
	
	class FallAction extends Action {
		/**
		 * phase 0 is in the air and phase 1 the hard-landing pause; fv is the fall velocity and
		 * jmpview the landing view family.
		 */
		int phase;
		final Vector3D tmpVec = new Vector3D ();
		final Vector3D fv = new Vector3D ();
		int jmpview;
		
		FallAction () {}
		
		public void start ( PlayerActionEvent e ) {
			// A null event comes from another action losing ground and takes its view family from
			// the jump. Id 17 (from JumpAimAction) uses family 4 and locks actions for 100.
			if ( e == null || e.id == 17 ) {
				phase = 0;
				player.setViewAction ( 14 );
				fv.set ( player.v );
				if ( e != null ) {
					player.lockAction ( 100 );
				}
				if ( e == null ) {
					jmpview = jumpaction.jmpview;
				} else {
					jmpview = 4;
				}
			} else {
				// Id 18 steers in the air: it sets the direction and facing and restarts fv from
				// the player's current velocity.
				player.movestate = e.option1;
				if ( e.option1 != 0 ) {
					player.setToDir ( ( e.option1 - 1 ) * 6.2831855f / 32 );
				}
				phase = 0;
				fv.set ( player.v );
				player.lockAction ( 80 );
			}
			player.state = 272;
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				if ( e.state != 0 && phase == 0 ) {
					e.state = moveStateCheck ( e.state );
					return PlayerActionEvent.create2(player, 18, e.state, fv.y);
				}
				break;
			case 2 :
				// An air jump is allowed only in state 272 and while doublejumped < jumpcount.
				// With jumpcount 2 and one jump used, bit 128 marks it as the last.
				if ( player.state == 272 && e.state != 0 && doublejumped < player.jumpcount ) {
					e.inputdir = moveStateCheck( e.inputdir );
					
					boolean lastjump = doublejumped == player.jumpcount - 1;
					return PlayerActionEvent.create1( player, 25,
						e.inputdir | ( lastjump ?128:0) );
				}
				break;
				
			case 15 :
				if ( e.state != 0 ) {
					e.inputdir = moveStateCheck( e.inputdir, true );
					return aiming ( e.inputdir != 0 ? e.inputdir : (int)(player.getToDir()/6.2831855f* 32 +.5f) + 1,
							30 );
				}
				break;
			}
			return null;
		}

		/**
		 * Phase 0 falls with gravity split in two half steps, one before and one after the move,
		 * so each tick adds G * dt in total, with speed floored at -14. Landing faster than -5
		 * downward starts the hard-landing pause.
		 */
		public void update ( float dt ) {
			switch ( phase ) {
			case 0 :
				float prevy = player.pos.y;
				fv.y = Math.max ( -14, fv.y + G * dt * 0.5f );
	
				tmpVec.set ( fv );
				
				Vector3D ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				Polygon[] envp = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, envp );
				fv.y = Math.max ( -14, fv.y + G * dt * 0.5f );
				
				boolean b = player.groundCheck ( 0 ,prevy, envp );
				if ( b ) {
					// A landing speed above -5, for example -3, recovers at once; -10 sets state
					// 32, the landing view and landtime.
					if ( fv.y > -5 ) {
						player.recoverPlayer ();
					} else {
						player.v.y = 0;
						pvset ( 120 );
						phase = 1;
						player.landtime = player.time + 250;
						player.setViewAction ( jmpview == 4 ? 7 : 11 );
						player.state = 32;
					}
					
				}
				
				break;
			case 1 :
				tmpVec.set ( fv.set ( 0, 0, 0 ) );
				
				ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				pvmodify ( tmpVec );
				Polygon[] p = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, p );
				// Sliding off an edge during the landing pause restarts the fall from phase 0.
				if ( ! player.groundCheck ( 0.3f, p ) ) {
					player.setViewAction ( 14 );
					setAction ( fallaction, null );
				}
				
				// The pause ends 200 time units after ptime, which this class does not set.
				if ( player.time >= ptime + 200 ) {
					player.state = 1;
					player.recoverPlayer ();
				}
				break;
			}
		}
	}

	/**
	 * Falling while aiming: FallAction's integration with a locked target. Release goes back to a
	 * plain fall, and landing uses state 4 with a shorter 140 pause.
	 */
	class JumpAimAction extends Action {
		int phase;
		final Vector3D tmpVec = new Vector3D ();
		final Vector3D fv = new Vector3D ();
		int jmpview;
		
		JumpAimAction () {}
		
		public void start ( PlayerActionEvent e ) {
			phase = 0;
			player.setViewAction ( 14 );
			fv.set ( player.v );
			// Continues the arc with the vertical speed that aiming recorded from the player.
			fv.y = e.vy;
			player.lockAction ( 100 );
			
			e.option1 = moveOffCheck ( e.option1 );
			player.movestate = e.option1;
			if ( e.option1 != 0 ) {
				float todir = ( e.option1 - 1 ) * 6.2831855f / 32;
				player.setToDir ( todir );
			}
			
			jmpview = 4;
			targetid = e.option2;
			
			// State 256 is one of the states ScpAction1 treats as airborne.
			player.state = 256;
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			switch ( e.id ) {
			case 0 : case 1 :
				e.state = moveStateCheck ( e.state, true );
				if ( e.state != 0 ) {
					
					PlayerActionEvent ae = aiming ( e.state, 30 );
					if ( ae.option2 != -1 && ae.option2 == targetid ) break;
					return ae;
				}
				break;
			case 15 :
				e.inputdir = moveStateCheck( e.inputdir, true );
				if ( e.state == 0 ) {
					return PlayerActionEvent.create2(player, 17,
						e.inputdir == 0 ? player.movestate : e.inputdir, fv.y);
				}
				break;
			}
			return null;
		}

		public void update ( float dt ) {
			switch ( phase ) {
			case 0 :
				float prevy = player.pos.y;
				fv.y = Math.max ( -14, fv.y + G * dt * 0.5f );
	
				tmpVec.set ( fv );
				
				Vector3D ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				Polygon[] envp = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, envp );
				fv.y = Math.max ( -14, fv.y + G * dt * 0.5f );
				
				boolean b = player.groundCheck ( 0 ,prevy, envp );
				if ( b ) {
					if ( fv.y > -5 ) {
						player.recoverPlayer ();
					} else {
						player.v.y = 0;
						pvset ( 120 );
						phase = 1;
						player.landtime = player.time + 250;
						player.setViewAction ( jmpview == 4 ? 7 : 11 );
						player.state = 4;
					}
					
					// Landing ends this tick's update before the target lock is checked.
					return;
				}

				
				AmpedModel t = getStage().getModel ( targetid );
				if ( t instanceof PlayerModel ) {
					PlayerModel pt = (PlayerModel)t;
					if ( player.ctr != null && !( player.ctr instanceof AiController ) ) {
					
						float lensq = Vector3D.hypotSq ( player.envbox.x, player.envbox.y, player.envbox.z, t.envbox.x, t.envbox.y,
								t.envbox.z );
						// In the air the lock is lost only by range, death or vanishing. The retry
						// uses the controller's cursor direction and current vertical speed, with
						// target -1.
						if ( lensq > ( player.aimrange + 1 ) * ( player.aimrange + 1 ) || pt.isDead() || pt.isVanished() ) {
							PlayerActionEvent e = PlayerActionEvent.create2( player,
								30, player.ctr.getCursorDir(), player.v.y );
							e.option2 = -1;
							player.sendEvent ( e );
						}
					}
				}
				
				
				break;
			case 1 :
				tmpVec.set ( fv.set ( 0, 0, 0 ) );
				
				ev = player.getItemEfxVec ();
				if ( ev != null ) tmpVec.add ( ev );
				ev = player.getPlayerSuctionVec ();
				if ( ev != null ) tmpVec.add ( ev );
				
				pvmodify ( tmpVec );
				Polygon[] p = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
				player.move ( tmpVec, dt, p );
				if ( ! player.groundCheck ( 0.3f, p ) ) {
					player.setViewAction ( 14 );
					setAction ( fallaction, null );
				}
				
				if ( player.time >= ptime + 140 ) {
					player.state = 4;
					player.recoverPlayer ();
				}
				break;
			}
		}
	}
	
	/**
	 * Air jump: each start counts one jump. Horizontal speed mixes 80% of the current velocity
	 * with a push of 2.5 toward the input direction, capped at dspd, and the rise starts at djspd.
	 */
	public class DoubleJumpAction extends Action {
		int phase = 0; int jmptime;
		final Vector3D tmpVec = new Vector3D ();
		final Vector3D jv = new Vector3D ();
		boolean jumpingup; boolean lastjump;
		
		DoubleJumpAction () {}
		
		public void start ( PlayerActionEvent e ) {
			jumpingup = true;
			// Counted on every start, including id 31, which processPlayerActionEvent does not
			// check against jumpcount.
			doublejumped ++;
			switch ( e.id ) {
			case 25 :
			case 31 :
				phase = 0;
				lastjump = ( e.option1&0x80 ) != 0;
				int opt = e.option1&0x7f;
				player.movestate = opt;
				float todir = ( opt - 1 ) * 6.2831855f / 32;
				
				if ( opt == 0 ) {
					tmpVec.set ( 0, 0, 0 );
				} else {
					KMath.getVec ( todir, 0, tmpVec ).scale ( 2.5f );
				}
				player.lockAction ( 180 );
				player.lockAttack ( 50 );
				
				jmptime = player.time + 80;

				player.setViewAction ( 9 );
				player.state = 272;
				
				// This also slows the player's own stored velocity to 80%, not only the copy in
				// jv.
				player.v.scale ( 0.8f );
				jv.set ( player.v.x, 0, player.v.z );
				jv.add ( tmpVec );
				// Example: a current speed of 6 after scaling plus the 2.5 push in the same
				// direction gives 8.5; with dspd 7 it is scaled back to 7.
				if ( jv.length() > player.dspd ) {
					jv.scale ( player.dspd / jv.length() );
				}
				
				jv.y = player.djspd;
				
				break;
			}
		}
		
		public AmpedEvent controll ( Controller.Event e ) {
			return null;
		}
		
		public void update ( float dt ) {
			// The same half-step integration as JumpAction phase 1, with upward speed capped at
			// 12.
			float jvy = jv.y + G * dt;
			jv.y = Math.min ( 12, jv.y + G * dt * 0.5f );
				
			tmpVec.set ( jv );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) tmpVec.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) tmpVec.add ( ev );
			
			Polygon[] envp = getStage().getStagePolygons( player.envbox, tmpVec, dt, player.getID() );
			
			// ジャンプは地面とか気にしないで床抜けってみる
			player.move ( tmpVec, dt, envp );
			jv.y = jvy;
			
			if ( jumpingup && jv.y <= 2.5f ) {
				player.jumptoptime = player.time + 50;
			}
			// Hands over to the fall at speed 1 instead of 0, showing view 30 for the final jump
			// and 17 for the others.
			if ( jv.y <= 1 ) {
				player.setViewAction ( lastjump ? 30 : 17 );
				setAction ( fallaction, null );
			}
		}
	}
	
	class ScpAction1 extends Action {
		/**
		 * Movement driven by scripts: phase 0 moves along the ground, phase 1 flies under gravity,
		 * and phase 2 is a landing stop. vec is the horizontal velocity and vy the vertical speed.
		 */
		int phase; Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		float vy;
		
		ScpAction1 () {}
		
		public void start ( PlayerActionEvent e ) {
			// The state at entry decides the phase: anything other than 272 or 256 starts on the
			// ground.
			int s = player.state;
			switch ( e.option1 ) {
			case 33 :
				
				// Option 33 keeps the player's current horizontal velocity, turned by the attack
				// direction; a zero velocity is left as it is.
				vec.set ( player.v.x, 0, player.v.z );
				if ( vec.equals ( 0, 0, 0 ) ) {
				} else {
					player.getAttackDDir().transform ( vec );
				}
				
				pvset ( 0 );
				vy = player.v.y;
				
				phase = s != 272 && s != 256 ? 0 : 1;
				break;
			case 34 :
				// Option 34 takes the script velocity, turns it by the attack direction, then
				// around Y by todir. A zero velocity outside states 272 and 4 sets state 1.
				vec.set ( e.vx, 0, e.vz );
				if ( vec.equals ( 0, 0, 0 ) ) {
				
					if ( s != 272 && s != 4 ) {
						player.state = 1;
					}
				} else {
					player.getAttackDDir().transform ( vec );
					Quaternion.getRotateQuaternion ( player.todir, 0, 1, 0, player.q_1 ).transform ( vec );
				}
				
				vy = player.v.y;
				
				pvset ( 40 );
				phase = s != 272 && s != 256 ? 0 : 1;
				break;
			case 35 :
				vec.set ( e.vx, 0, e.vz );
				vy = player.v.y;
				pvset ( 40 );
				phase = s != 272 && s != 256 ? 0 : 1;
				break;
			
			case 36 :
				// Option 36 takes the player's velocity only when entering this action, so a
				// repeat while running keeps vec. On the ground with a stored vy below 0 it stays
				// grounded; otherwise it launches with e.vy.
				if ( action != this ) {
					vec.set ( player.v.x, 0, player.v.z );
					if ( vec.equals ( 0, 0, 0 ) ) {
					} else {
						player.getAttackDDir().transform ( vec );
					}
					pvset ( 0 );
				}
				
				if ( s != 272 && s != 256 && vy < 0 ) {
					vy = 0;
					phase = 0;
					break;
				}
				
				vy = e.vy;
				phase = 1;
				player.state = 272;
				break;
			}
		}
		
		public AmpedEvent controll ( Controller.Event e ) { return null; }
		
		/**
		 * External pushes are added to vec and passed through pvmodify before the phase moves the
		 * player.
		 */
		public void update ( float dt ) {
			Vector3D v = tmpVec.set ( vec );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			
			switch ( phase ) {
			case 0 :
				float prevY = player.pos.y;
				Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );

				Vector3D ret = player.move ( v, dt, p );
				// Leaving the ground switches to flight with vy 0 and state 272.
				if ( ! player.groundCheck ( 0.3f, prevY, p ) ) {
					vy = 0;
					phase = 1;
					player.state = 272;
				}
				if ( player.wallscp != null && !player.scplocked ) {
					float rlen = ret.lengthSq ();
					// The wall script runs when the move's returned vector points against the
					// movement by more than cos⁻¹(-0.6), about 127 degrees; a zero return is
					// skipped.
					if ( rlen > 0 && ret.dot ( v ) / (float)Math.sqrt ( rlen * v.lengthSq() ) < -0.6f ) {
						player.av.set ( ret ).normalize ();
						player.startScript ( player.wallscp );
						if ( player.wallavoidatktime != 0 ) {
							player.avoidAttack ( player.wallavoidatktime );
							player.wallavoidatktime = 0;
						}
					}
				}
				// In phase 0 this check runs every tick, not only on landing: a set land script
				// starts, or a landstop stops the script and enters phase 2.
				if ( player.landscp != null && !player.scplocked ) {
					if ( player.calllandscp ) {
						player.callScript ( player.landscp );
						player.landscp = null; player.calllandscp = false;
					} else {
						player.startScript ( player.landscp );
					}
					if ( player.landavoidatktime != 0 ) {
						player.avoidAttack ( player.landavoidatktime );
						player.landavoidatktime = 0;
					}
				} else if ( player.landstop && !player.scplocked ) {
					player.state = 32;
					player.stopScript ();
					player.setViewAction ( 7 );
					vec.set ( 0, 0, 0 );
					pvset ( 150 );
					phase = 2;
					player.landtime = player.time + 250;
					if ( player.landavoidatktime != 0 ) {
						player.avoidAttack ( player.landavoidatktime );
						player.landavoidatktime = 0;
					}
				}

				break;
				
			case 1 :
				
				// Gravity G applies only while a hit script runs and disableactG is off; otherwise
				// -40 is used. Both are scaled by scpG.
				float useG = isHitScript() && !player.disableactG ? G : -40;
				prevY = player.pos.y;
				float jvy = vy + useG * dt * player.scpG;
				// The same half-step integration as the jumps, here clamped to ±14.
				vy = KMath.clamp ( vy + useG * dt * 0.5f * player.scpG, -14, 14 ); 
				
				v.y = vy;
				p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );

				ret = player.move ( v, dt, p );
				vy = jvy;
				
				boolean g = player.groundCheck ( 0, prevY, p );
				// A landing counts only when moving down or level; rising through ground keeps
				// flying.
				if ( vy <= 0 && g ) {
					player.v.y = 0;
					phase = 0;
					player.state = 2;
				
					if ( player.landscp != null && !player.scplocked ) {
						if ( player.calllandscp ) {
							player.callScript ( player.landscp );
							player.landscp = null; player.calllandscp = false;
						} else {
							player.startScript ( player.landscp );
						}
						if ( player.landavoidatktime != 0 ) {
							player.avoidAttack ( player.landavoidatktime );
							player.landavoidatktime = 0;
						}
					} else if ( player.landstop && !player.scplocked ) {
						player.stopScript ();
						player.setViewAction ( 7 );
						vec.set ( 0, 0, 0 );
						pvset ( 150 );
						phase = 2;
						player.landtime = player.time + 250;
						if ( player.landavoidatktime != 0 ) {
							player.avoidAttack ( player.landavoidatktime );
							player.landavoidatktime = 0;
						}
					}
				}

				if ( player.wallscp != null && !player.scplocked ) {
					float rlen = ret.lengthSq ();
					if ( rlen > 0 && ret.dot ( v ) / (float)Math.sqrt ( rlen * v.lengthSq() ) < -0.6f ) {
						player.av.set ( ret ).normalize ();
						player.startScript ( player.wallscp );
						if ( player.wallavoidatktime != 0 ) {
							player.avoidAttack ( player.wallavoidatktime );
							player.wallavoidatktime = 0;
						}
					}
				}
				
				break;
			case 2 :
				p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
				player.move ( v, dt, p );
				
				// The landing stop holds 150 time units after ptime and then recovers.
				if ( player.time >= ptime + 150 ) player.recoverPlayer ();
				break;
			}
			
		}
		public String toString () {
			return super.toString () + " phase:" + phase;
		}

		/**
		 * True only when a keyframe runs, has a method with a non-empty name, and that name's id
		 * is a hit script for the player.
		 */
		boolean isHitScript () {
			if ( player.getRunningKFrame () == null ) return false;
			if ( player.getRunningKFrame ().getKMethod () == null ) return false;
			String name = player.getRunningKFrame ().getKMethod ().name;
			if ( name == null || name.length () == 0 ) return false;
			int id = player.getKMethodID ( name );
			return player.isHitScript ( id );
		}

	}

	/**
	 * Straight-line script motion in 3D with no gravity. vec.y stays as given, so landing handling
	 * runs only for a downward vec.
	 */
	class ScpAction2 extends Action {
		Vector3D vec = new Vector3D (), tmpVec = new Vector3D ();
		
		public void start ( PlayerActionEvent e ) {
			int id = e.option1;
			
			// Option 37 turns the velocity by the attack direction and then by the player's
			// rotation; option 38 only by the attack direction. Other options leave vec as it was.
			if ( id == 37 ) {
				vec.set ( e.vx, e.vy, e.vz );
				if ( vec.equals ( 0, 0, 0 ) ) {
				
				} else {
					player.getAttackDDir().transform ( vec );
					player.rot.transform ( vec );
				}
				
				pvset ( 40 );
			} else if ( id == 38 ) {
				vec.set ( e.vx, e.vy, e.vz );
				if ( vec.equals ( 0, 0, 0 ) ) {
				
				} else {
					player.getAttackDDir().transform ( vec );
				}
				pvset ( 40 );
			}
			
		}
		
		public AmpedEvent controll ( Controller.Event e ) { return null; }
		
		public void update ( float dt ) {
			float prevy = player.pos.y;
			Vector3D v = tmpVec.set ( vec );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			Vector3D ret = player.move ( v, dt, p );
			if ( ! player.groundCheck ( 0, prevy, p ) ) {
				player.state = 272;
			} else {
				player.state = 2;
				if ( vec.y < 0 ) {
					if ( player.landscp != null && !player.scplocked ) {
						if ( player.calllandscp ) {
							player.callScript ( player.landscp );
							player.landscp = null; player.calllandscp = false;
						} else {
							player.startScript ( player.landscp );
						}
					} else if ( player.landstop && !player.scplocked ) {
						player.stopScript ();
						// A landstop hands over to the fall's hard-landing phase. start resets
						// phase to 0, so phase 1 and the pause are set after setAction.
						setAction ( fallaction, null );
						fallaction.phase = 1;
						fallaction.pvset ( 150 );
						player.setViewAction ( 7 );
						player.state = 32;
					}
				}
				
			}

			if ( player.wallscp != null && !player.scplocked ) {
				float rlen = ret.lengthSq ();
				if ( rlen > 0 && ret.dot ( v ) / (float)Math.sqrt ( rlen * v.lengthSq() ) < -0.6f ) {
					player.av.set ( ret ).normalize ();
					player.startScript ( player.wallscp );
					if ( player.wallavoidatktime != 0 ) {
						player.avoidAttack ( player.wallavoidatktime );
						player.wallavoidatktime = 0;
					}
				}
			}
		}
	}

	/**
	 * Held by something else: the player only drifts with item and suction pushes, and the ground
	 * check result is not used.
	 */
	class HoldAction extends Action {
		Vector3D tmpVec = new Vector3D ();
		
		public void start ( PlayerActionEvent e ) {
			pvset ( 20 );
		}
		
		public AmpedEvent controll ( Controller.Event e ) { return null; }
		
		public void update ( float dt ) {
			Vector3D v = tmpVec.set ( 0, 0, 0 );
			
			Vector3D ev = player.getItemEfxVec ();
			if ( ev != null ) v.add ( ev );
			ev = player.getPlayerSuctionVec ();
			if ( ev != null ) v.add ( ev );
			
			pvmodify ( v );
			Polygon[] p = getStage().getStagePolygons( player.envbox, v, dt, player.getID() );
			player.move ( v, dt, p );
			player.groundCheck ( 0.05f, p );
		}
	}

	
}
