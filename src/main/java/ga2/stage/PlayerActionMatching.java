/*
 * Runs the player character's movement state machine and keeps remote copies in step. Controller
 * events are turned into player action events, either directly or by the current `action` part
 * (walk, dash, click-move, sit, stand, script). `performAction` applies each event locally and
 * also sends it to the server or broadcasts it from a server stage, mostly by batching it into a
 * `PlayerSequenceEvent`. `update` ticks the current part and counts down `buftime`, flushing the
 * batch when it expires. The parts share `stoptime`, the `chair` field and the player's saved
 * stand position, so sitting, standing and `recover` must keep these consistent.
 */
package ga2.stage;

import ga2.data.MyRoomData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerSequenceEvent;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Plane;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;

/** アクション実装（プレイヤーきゃらが実際にアクションを実行する際の判定などの処理を行う） .
 * 
 */
public class PlayerActionMatching extends PlayerAction implements StageConstants{

	/**
	 * Each batched event is queued with this delay. For an unbatched id 48 event it is also the
	 * window after `stoptime` inside which the event is wrapped with the remaining delay.
	 */
	public static final int ACTION_DELAY=1000; /** アクションイベントに発生タイミングを乗せる、遅延幅 .  */
	/**
	 * Counted in milliseconds against `buftime`, which `update` lowers by dt*1000.
	 */
	public static final int ACTION_BUFFER=700; /** アクションイベントをパッキングするまでの待ち時間 .  */
	/**
	 * `buftime` starts at ACTION_BUFFER minus this and gains it once per added event. The first
	 * event therefore gives 700 ms, and three events give 800 ms from the first one, minus the
	 * time already elapsed.
	 */
	public static final int ACTION_INCTIME=50; /**  パッキング時の時間追加値 .*/
	
	WalkAction walkaction = new WalkAction(); /** 通常移動アクション部品 .  */
	DashAction dashaction = new DashAction(); /** ダッシュ移動 .  */
	MouseAction mouseaction = new MouseAction();/** マウスクリックによる移動 .  */
	SitdownAction sitdownaction = new SitdownAction(); /** 座る .  */
	StandupAction standupaction = new StandupAction(); /** 立ち上がり .  */
	ScpAction scpaction = new ScpAction(); /** stageScriptによる移動判定 .  */
	/**
	 * Null when nothing is waiting to be sent. `performAction` creates it lazily and `flushSeq`
	 * clears it.
	 */
	PlayerSequenceEvent seq; /** シーケンスイベント .  */
	int buftime; /** パッキング送信までの残り時間 .  */
	
	/**
	 * Holds player.time from when the character last came to rest or settled. Batching an event
	 * sets it to Integer.MAX_VALUE.
	 */
	int stoptime; /** 調整値 .  */
	
	
	/**
	 * Item the player sits on, set as a side effect of getSitPosition and cleared when the
	 * stand-up finishes or a new sit begins.
	 */
	ItemModel chair;
	public PlayerActionMatching(){
		// The walk part is also the resting part, so a new instance starts idle.
		action=walkaction;
	}
	/** このモディファイア固有の現在のステートに戻す .  */
	public void recover(){
		// Assigned directly here only as a base value; each branch below still calls setAction, so
		// the chosen part is properly started.
		action=walkaction;
		Controller.Event e = player.recoverController();
		
		if(player.ctr instanceof PlayerController){
			PlayerController pctr = (PlayerController)player.ctr;
			// Id 31 is the speech event, handled by controll exactly as fresh input would be.
			if( e != null && e.id == 31 ){
				//発言機能のIDにあっているときは、それを処理
				controll(e);
			}else if( pctr.nextsit && player.isSittable() ){
				// 次回座る状態では、直前の位置に戻す。
				returnStandPosition(false);
				setAction(sitdownaction, PlayerActionEvent.create1(player, 23, 1));
			}else if( (player.state&0x80) == 0x80 ){
				setAction(standupaction, PlayerActionEvent.create1(player, 23, 0));
			}else{
				setAction(walkaction, PlayerActionEvent.create1(player, 10, 0));
			}
		}else{
			// Here the sitting bit alone decides, and the player is re-seated only if the spot is
			// still sittable.
			if( (player.state&0x80) == 0x80 && player.isSittable() ){
				// 座り状態では、直前の位置に戻す。ただし、座る状態がないとダメ .
				returnStandPosition(false);
				setAction(sitdownaction, PlayerActionEvent.create1(player, 23, 1));
			}else{
				setAction(walkaction, PlayerActionEvent.create1(player, 10, 0));
			}
		}
		// Treats the recovered pose as a fresh rest point for the id 48 delay in performAction.
		stoptime = player.time;
	}
	
	public void controll(Controller.Event e){
		switch(e.id){
		case 4:
		case 5:
		case 6:
			// Ids 4 to 6 are consumed here with no effect, so they never reach the current part.
			break;
		case 31:{	// 発言
			PlayerEmotionEvent ee = PlayerEmotionEvent.create(player, e.state, e.argv);
			performAction(ee);
			break;}
		case 32: // 座る
			performAction(PlayerActionEvent.create1(player, 23, e.state));
			break;
		default:{
			// Any other id is translated by the current part, so the same key can mean walk, dash
			// or stand-up depending on state.
			AmpedEvent ae=action.controll(e);
			// A movement result (22, 11, 12 or 23) interrupts a running emotion script and its
			// demo. Other results still go through below.
			if( player.isEmotionRunning() ){	// アバター表情動作中
				if( ae!=null && ( ae.id==22
								||ae.id==11
										||ae.id==12
										||ae.id==23 ) ){
					player.stopScript();
					player.continuedemo=false;
				}
			}else if( player.getRunningKFrame() != null ){
				// KFrame行動中
				return;
			}
			if(ae!=null) performAction((PlayerActionEvent)ae);
			break;}
		}
	}
	/**
	 * Always returns false, including for handled ids. Id 10 (stop) is the only one applied to
	 * NPCs in lounge move mode.
	 */
	public boolean processPlayerActionEvent(PlayerActionEvent e){
		switch(e.id){
		case 10:
			setAction(walkaction, e);break;
		case 11:
			if( player.isNPC() && getStage().isMoveEnabledLoungeMode() ) return false;
			setAction(walkaction, e);break;
		case 12:
			if( player.isNPC() && getStage().isMoveEnabledLoungeMode() ) return false;
			setAction(dashaction, e);break;
		case 22:
			if( player.isNPC() && getStage().isMoveEnabledLoungeMode() ) return false;
			setAction(mouseaction, e);break;
		case 23:
			if( player.isNPC() && getStage().isMoveEnabledLoungeMode() ) return false;
			// option1 of 0 means stand up; any other value means sit.
			setAction(e.option1==0 ? standupaction : sitdownaction, e);break;
		case 33:
			return processScriptActionEvent(e);
		}
		return false;
	}
	public boolean processScriptActionEvent(PlayerActionEvent e){
		// Returns false for every option. Values other than 33 to 37 and 39 are ignored.
		switch(e.option1){
		case 33:
			// Option 33 restarts the script part only when it is not already active, then falls
			// through to share the start path with 34 to 36.
			if( action==scpaction ) break;
		case 34:
		case 35:
		case 36:
			setAction(scpaction, e);
			break;
		case 37:
			setAction(scpaction, e);
			break;
		case 39:
			setAction(scpaction, e);
			break;
		}
		return false;
	}
	
	
	/* アクション部品 */
	
	public void pushAction(){}
	public void popAction(){}
	
	public void update(float dt){
		// The current part advances first, so any setAction it makes takes effect before the batch
		// countdown.
		action.update(dt);
		
		if( seq!=null ){
			// dt is in seconds and buftime in milliseconds, so dt=0.016 removes 16.
			buftime -= (int)(dt*1000);
			if(buftime<=0) flushSeq();
		}
	}
	
	/** シーケンスイベントパッキング最終送信処理 . */
	public void flushSeq(){
		// A remote connection sends the batch to the server, and a server stage broadcasts it. On
		// any other stage it is dropped, but seq is cleared in every case.
		if( player.con instanceof StageConnector.Remote ) player.con.sendToServer(seq);
		else if( player.stage.isServer() ) player.stage.server.sendEventToAll(seq);
		seq = null;
	}
	/** プレイヤーアクションイベントをsendする. 
	 * シーケンスイベントの生成
	 */
	void performAction(AmpedEvent e){
		// With no pending batch, an id 48 event is sent on its own. For example, with
		// stoptime=5000 and time=5300, dt=700 and the event is wrapped with a 700 delay; at time
		// 6200 dt is -200 and it goes out unwrapped.
		if( seq==null && e.id == 48 ){
			int dt = ACTION_DELAY + stoptime - player.time;
			AmpedEvent se;
			if( dt<=0 ) se = e;
			else{  // 遅延値の設定 .
				PlayerSequenceEvent seqEvent = PlayerSequenceEvent.create(player);
				seqEvent.addSequence((PlayerEvent)e, dt);
				se = seqEvent;
			}
			if( player.con instanceof StageConnector.Remote ){
				player.con.sendToServer(se);
			}else if( player.stage.isServer() ){
				player.stage.server.sendEventToAll(se);
			}
		}else{
			// Every other event, and id 48 while a batch is open, joins the batch with the full
			// ACTION_DELAY so remote peers replay the events spaced as they were queued.
			if( seq==null ){
				seq = PlayerSequenceEvent.create(player);
				buftime = ACTION_BUFFER - ACTION_INCTIME;
			}
			seq.addSequence((PlayerEvent)e, ACTION_DELAY);
			buftime += ACTION_INCTIME;
			
			// シーケンスイベント投げておいて、この場で処理する .
			stoptime = Integer.MAX_VALUE;
		}
		if( e.id == 48 ){
			// Holds the player in place for 500 ms at the start of an id 48 event.
			player.lockAction(500);/* スタート場所500ミリ秒ロック . */
		}
		// The event is applied locally right after queuing. Once the batch holds five entries, it
		// is flushed without waiting for buftime.
		if( e instanceof PlayerActionEvent ) processPlayerActionEvent( (PlayerActionEvent)e );
		else if( e instanceof PlayerEmotionEvent ) player.processEmotion( (PlayerEmotionEvent)e );
		else if( e instanceof PlayerSequenceEvent ) player.processSequence( (PlayerSequenceEvent)e );
		
		/*  Seq溜まったらすぐに投げつける */
		if( seq!=null  && seq.seqnum>=5 )  flushSeq();
	}
	
	
	/** 歩き .  */
	class WalkAction extends Action{
		
		/**
		 * Unit direction of travel, or zero while standing still. update scales it to walking
		 * speed.
		 */
		Vector3D vec=new Vector3D();
		/** 作業用 .  */
		Vector3D scratch=new Vector3D();
		
		/** 移動開始 .  */
		public void start(PlayerActionEvent e){
			// option1 is 0 for stop, or a direction index from 1 to 32.
			player.movestate=e.option1;
			// A stop is the only walk start that counts as coming to rest, which opens the id 48
			// delay window.
			if( e.option1 == 0 ){
				vec.set(0,0,0);
				player.setViewAction(31);
				player.state=1;
				player.lockAction(100);
				stoptime = player.time; /* このばあいだけ即座に発生 .*/
			}else{
				// Divides a full turn into 32 steps. For example, option1=9 gives 8*2π/32 = π/2.
				float todir=(e.option1-1)*6.2831855f/32;
				KMath.getVec(todir, 0, vec);
				
				player.setToDir(todir);
				player.setViewAction(22);
				player.state=2;
				player.lockAction(140);
			}
			pvset(60);
			
			player.lockAttack(100);
			if( !player.isEmotionRunning() ){
				player.setAccsVisibleTime(150);
			}
		}
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
				// Controller id 0 maps to walk (11) or stop (10), with the direction index passed
				// on as the option.
				return PlayerActionEvent.create1(player, e.state==0 ? 10 : 11, e.state);
			case 1:
				return PlayerActionEvent.create1(player, e.state==0 ? 10 : 12, e.state);
			case 30:{
				// Clicks are compared by hypotSq of the horizontal distance against 0.2, so clicks
				// right next to the player start no click-move.
				float len=Vector2D.hypotSq(player.pos.x, player.pos.z, e.x, e.z);
				if( len > 0.2f ) return PlayerActionEvent.create3(player, 22, e.state, e.x, e.y, e.z);
				break;}			
			}
			return null;
		}
		public void update(float dt){
			// Walking speed is 2.5 times the unit direction. The result goes into scratch so that
			// vec keeps its unit length.
			Vector3D v=scratch.set(vec).scale(2.5f);
			pvmodify(v);
			// Cleared after pvmodify so walking stays horizontal; height changes come only from
			// groundCheck.
			v.y = 0;
			// If gathering polygons or moving throws, the frame's movement is skipped and
			// diagnostics are printed instead.
			try{
			Polygon p[]=getStage().getStagePolygons(player.envbox, v, dt, player.getID() );
			player.move(v, dt, p, true);
			// Ground snapping runs only while the velocity is non-zero.
			if( !v.isZero() ) player.groundCheck(0.3f, p);
			}catch(Exception ex){
				showcol(v,dt);
			}
		}
	}
	// ダッシュ
	class DashAction extends Action{
		
		/**
		 * Same layout as WalkAction, with dash speed 4.0 and state 8 instead of 2.
		 */
		Vector3D vec=new Vector3D();
		/** 作業用 .  */
		Vector3D scratch=new Vector3D();
		
		/** 移動開始 .  */
		public void start(PlayerActionEvent e){
			player.movestate=e.option1;
			if( e.option1 == 0 ){
				vec.set(0,0,0);
				player.setViewAction(31);
				player.state=1;
				player.lockAction(100);
				stoptime = player.time;
			}else{
				float todir=(e.option1-1)*6.2831855f/32;

				KMath.getVec(todir, 0, vec);

				player.setToDir(todir);
				player.setViewAction(12, 0, 5f);
				player.state=8;
				player.lockAction(140);
			}
			pvset(60);
			player.lockAttack(100);
			player.setAccsVisibleTime(150);
		}
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 0:
			// Both the walk and the dash key keep dashing once a dash has started. Only a zero
			// state returns to stop.
			case 1:
				return PlayerActionEvent.create1(player, e.state==0 ? 10 : 12, e.state);
			case 30:{
				float len=Vector2D.hypotSq(player.pos.x, player.pos.z, e.x, e.z);
				if( len > 0.2f ) return PlayerActionEvent.create3(player, 22, e.state, e.x, e.y, e.z);
				break;}
			}
			return null;
		}
		public void update(float dt){
			Vector3D v=scratch.set(vec).scale(4.0f);
			pvmodify(v);
			v.y=0;
			try{
			Polygon p[]=getStage().getStagePolygons(player.envbox, v, dt, player.getID() );
			// Called without the extra true flag that the walk move passes.
			player.move(v, dt, p);
			if( !v.isZero() ) player.groundCheck(0.3f, p);
			}catch(Exception ex){
				showcol(v,dt);
			}
		}
	}
	/**
	 * Prints position, velocity, frame time, env box and stage source to stdout so a failed move
	 * can be traced.
	 */
	void showcol(Vector3D v, float dt){
		System.out.println("polygon buffer overflow");
		System.out.println("player : "+player.getName());
		System.out.println("pos : "+player.pos+" vec : "+v+" dt : "+dt);
		System.out.println("envbox : "+player.envbox);
		System.out.println("stage : "+player.getStage().datasource);
	}
	// マウス
	class MouseAction extends Action{
		
		/**
		 * Steering point that eases toward target, so a new click while moving turns the character
		 * smoothly rather than snapping.
		 */
		Vector3D mvtarget=new Vector3D();
		
		Vector3D target=new Vector3D();
		
		Vector3D vec=new Vector3D();
		
		Vector3D scratch=new Vector3D();
		
		/**
		 * Accumulated push-back time. Reaching 0.5 abandons the click-move.
		 */
		float rcnt;
		
		float spd;
		
		/**
		 * Once set, later clicks keep dash speed until a fresh click-move starts from another
		 * part.
		 */
		boolean dashed;
		
		public void start(PlayerActionEvent e){
			rcnt=0;
			player.movestate=e.option1;
			// On first entry, steering starts at the click itself. On a re-click, target still
			// holds the previous destination, so steering eases from there.
			if( action!=this ){
				mvtarget.set(e.vx, e.vy, e.vz);
				dashed=false;
			}else mvtarget.set(target);

			// option1 of 1 asks for a dash. An earlier dash in this same move also forces dash
			// speed.
			if( e.option1!=1 && !dashed ){
				spd=2.5f;
				player.state=2;
				player.setViewAction(22);
			}else{
				dashed=true;
				spd=4.0f;
				player.state=8;
				player.setViewAction(12, 0, 5.0f);
			}
			target.set(e.vx, e.vy, e.vz);
			pvset(60);
			player.lockAttack(100);
			player.setAccsVisibleTime(150);
		}
		public AmpedEvent controll(Controller.Event e){
			switch( e.id ){
			case 0:
				// After a dash, the walk key continues as a dash rather than a slow walk.
				if( dashed ) return PlayerActionEvent.create1(player, e.state==0 ? 10 : 12, e.state);
				return PlayerActionEvent.create1(player, e.state==0 ? 10 : 11, e.state);
			case 1:
				return PlayerActionEvent.create1(player, e.state==0 ? 10 : 12, e.state);
			case 30:{
				float len=Vector2D.hypotSq(player.pos.x, player.pos.z, e.x, e.z);
				// Uses a smaller threshold (0.12) than walk and dash, so short re-clicks register
				// while moving.
				if( len > 0.12f ) return PlayerActionEvent.create3(player, 22, e.state, e.x, e.y, e.z);
				break;}
			}
			return null;
		}
		/** クリック位置への移動処理 .
		 * 目標に着くか、押し戻され続けると歩きアクションへ戻る
		 */
		public void update(float dt){
			if( !mvtarget.equals(target) ){
				// The steering point moves at 8 units per second. With dt=0.05 it steps 0.4 and
				// snaps to target once 0.4 covers the remaining gap.
				float v=dt*8;
				float len = Vector3D.hypot(mvtarget, target); 
				if( v >= len || len <= 0.001f ) mvtarget.set(target);
				else{
					scratch.set(target).sub(mvtarget).scale(v/len);
					mvtarget.add(scratch);
				}
			}
			Vector3D v=scratch.set(target).sub(player.pos);
			// In stage mode 9, height is ignored when checking arrival.
			if( getStage().getStageMode()==9 ) v.y=0;
			
			float len=v.length();
			// Arrival means less than one frame's travel is left; at spd 2.5 and dt 0.02 that is
			// 0.05. The player is then placed exactly on target and returns to walk-stop.
			if( len<spd*dt ){
				player.pos.set(target);
				setAction(walkaction, PlayerActionEvent.create1(player, 10, 0));
				return;
			}
			v.set(mvtarget).sub(player.pos);
			len=v.length();
			// Velocity points at the steering point, not the final target, and is rescaled to spd.
			v.scale(spd/len);
			pvmodify(v);
			Polygon p[]=getStage().getStagePolygons(player.envbox, v, dt, player.getID() );
			Vector3D r=player.move(v, dt, p);
			if( v.x!=0 || v.z!=0 ) player.setToDir(KMath.getDir(v.x, v.z));
			if( !r.equals(0, 0, 0) ){
				// dot is the cosine between push-back r and velocity. Below -0.5 (more than 120
				// degrees apart) the push-back counts, weighted by -dot, so being pushed straight
				// back for 0.5 s ends the move.
				float dot=r.dot(v)*(1/(float)Math.sqrt(r.lengthSq()*v.lengthSq()));
				if( dot < -0.5f ){
					rcnt+=-dot*dt;
					if( rcnt>=0.5f ) setAction(walkaction, PlayerActionEvent.create1(player, 10, 0));
				}
			}else rcnt=0;
			player.groundCheck(0.3f, p);
		}
	}
	
	/* 立ち位置の記憶処理 . */
	protected void setStandPosition(){
		// The first call saves position and facing. Later calls, while a position is saved, put
		// the player back on it.
		if( player.standPosition == null ) player.standPosition = new Position( player.pos, player.dir );
		else player.pos.set(player.standPosition );
	}
	/** 記憶している立ち位置を復帰 . */
	public void returnStandPosition( boolean end ){
		// Restores only while the sitting bit is set. With end=true the saved position is dropped
		// either way, so the next sit records a new one.
		if( (player.state & 0x80) == 0x80 && player.standPosition != null ) player.pos.set(player.standPosition );
		if( end ) player.standPosition = null;
	}
	
	
	
	/** 座る . */
	class SitdownAction extends Action{
		Vector3D vec=new Vector3D();
		Vector3D scratch=new Vector3D();
		/**
		 * 0 means place on the seat at the next update, 2 means bed pose waiting for the script
		 * animation, and 1 means settled.
		 */
		int phase;
		int opt2;
		
		public void start(PlayerActionEvent e){

			// When moving from one seat to another, the player first returns to the original stand
			// spot, so it is not overwritten by a seated position.
			if( chair!=null ){
				returnStandPosition(false);
				chair=null;
			}else setStandPosition();

			// getSitPosition also sets chair. getChairKind runs its own findChair on the same env
			// box.
			Position p = getSitPosition();
			int chairkind = getChairKind();
			if( p!=null ){
				if( e.option2==0 ){
					if( chairkind==1 ){ // ベッド
						player.setViewAction(34);
						phase=2;
					}else{
						player.setViewAction(19);
						phase=0;
					}
				}else{
					if( chairkind==1 ) player.setViewAction(35);
					else player.setViewAction(28);
					phase=0;
				}
				cp.set(p);
				player.setToDir(p.dir);
			}else{
				if( e.option2==0 ) player.setViewAction(18);
				else player.setViewAction(27);
				phase=1;
			}
			// Replaces the whole state with only the sitting bit, which recover,
			// returnStandPosition and ScpAction test.
			player.state=128;

			player.v.set(0,0,0);
			player.lockAction(300);
			if( chair!=null ) chair.startScript("sitdown");
			if( !player.isEmotionRunning() ){
				player.accsVisibleMode(-4);
			}
		}
		public AmpedEvent controll(Controller.Event e){
			switch(e.id){
			case 30:
				// Any click while seated requests a stand-up.
				return PlayerActionEvent.create1(player, 23, 0);
			}
			return null;
		}
		final Vector3D cp=new Vector3D();
		public void update(float dt){
			switch(phase){
			case 0:
				// The seat position is applied on the first update rather than in start, then the
				// rest point is recorded.
				player.pos.set(cp);
				phase=1;
				stoptime = player.time;
				break;
			// For a bed entered with option2 of 0, the player is held on cp until the entry's
			// script model stops animating, then switches to view action 35.
			case 2:{
				Object o=player.stage.getPlayerForEntryID(player.getEntryID() );
				PlayerViewModel pvm=null;
				player.pos.set(cp);
				if( o instanceof PlayerViewModel ){
					pvm=(PlayerViewModel)o;
					if( pvm.getScriptModel()!=null && pvm.getScriptModel().isAnimating() ) break;
					player.setViewAction(35);
					player.lockAction(300);
					stoptime = player.time;
					phase=1;
					break;
				}
				stoptime = player.time;
				phase=1;
				break;}
			}
		}
		
		/** ModelSpace  .*/
		private void getLocalPosition( Matrix m, Vector3D chairbnd, Vector3D pos ){
			// Moves the translation part of m and the point pos into the chair's local frame: the
			// offset from chair.pos is rotated by -chair.dir about Y, so z can be clamped along
			// the seat edge.
			m.hpb(KMath.R2D(-chair.dir), 0, 0);
			
			chairbnd.set( m.e[12], m.e[13], m.e[14]);
			chairbnd.sub(chair.pos);
			chairbnd.slopeY(KMath.R2D(-chair.dir));
			
			pos.sub(chair.pos);
			pos.slopeY(KMath.R2D(-chair.dir));
		}
		/** 足元の椅子の種類を返す（ベッドなら1） .*/
		int getChairKind(){
			// Returns 1 only for an ItemModel bed. Any other find result, including none, gives 0.
			AmpedModel found = player.stage.findChair(new Rect3D(player.envbox) );
			if( found instanceof ItemModel ){
				ItemModel im=(ItemModel)found;
				if( im.isBed() ) return 1;
			}
			return 0;
		}
		
		/** 座る位置を返す . */
		Position getSitPosition(){
			AmpedModel found = player.stage.findChair(new Rect3D(player.envbox) );
			if( found instanceof ItemModel ){
				// Sets chair even when the position lookup below returns null.
				chair=(ItemModel)found;
				if(chair.isBed()){
					return getLiePos();
				}else{
					return getSitPos();
				}
			}
			return null;
		}
		
		
		/** 座ポジのとき .*/
		private Position getSitPos(){
			// Returns null when the chair has no sit bounds. The caller then sits on the spot
			// while chair stays set.
			Rect3D r = chair.chairsitbnd;
			if( r==null ) return null;
			
			// ppos is the player's own position, so the side cases below also move the player
			// while clamping.
			Vector3D ppos = player.pos;
			Position seatPos = new Position();
			
			switch( chair.chairtype ){
			case 0:{
				Plane p = new Plane();
				// Type 0 has a front edge: a z-facing plane at the seat front. The player is
				// projected onto it and raised to the seat top y+s.
				p.setParam(0, 0, 1, 0, 0, 0);
				Matrix m = new Matrix();
				m.mult34(chair.mat).translate(0, r.y+r.s, r.z-r.t);
				p.transform(m);
				
				float h=p.signedHeight(ppos);
				// Moves the point by -h along the plane normal. For example, h=0.3 pulls it 0.3
				// back onto the plane.
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos);
				seatPos.y += r.y+r.s;
				seatPos.dir = chair.dir;
				break;
				
				}
			case 1:{
				// Type 1 is round: the seat lies on the circle of radius r.r around the bound
				// centre, on the player's side, facing outward.
				r = new Rect3D(r).transform(chair.mat);
				float vx = ppos.x - r.x;
				float vz = ppos.z - r.z;
				
				seatPos.set(vx, 0, vz).normalize().scale(r.r).add(r.x,r.y+r.s,r.z);
				seatPos.dir = KMath.getDir(vx, vz);
				break;
				
				}
			case 2:{
				Plane p = new Plane();
				// Type 2 uses the seat's -x edge. The player's local z is clamped to within r.t of
				// the edge centre before being projected onto that edge.
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x-r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s;

				// Faces 270 degrees from the chair direction, wrapped into one turn.
				seatPos.dir = (chair.dir+KMath.D2R(270))%6.2831855f;
				break;}
				
			case 3:{
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				// Type 3 mirrors type 2 on the +x edge and faces 90 degrees from the chair.
				m.set(chair.mat).translate(r.x+r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s;
				
				seatPos.dir = (chair.dir+KMath.D2R(90))%6.2831855f;
				break;}
			case 4:{
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x, 0, 0);
				
				Vector3D tp1 = new Vector3D();
				Vector3D tp2 = new Vector3D(ppos);
				
				// Type 4 has two sides: it compares local x of the seat centre and the player,
				// then uses the nearer edge with the matching facing.
				getLocalPosition(m, tp1, tp2); // キャラとモデルのXだけみて,左右かを判断.
				m = new Matrix();
				boolean right=false;
				if( tp1.x < tp2.x ){
					m.set(chair.mat).translate(r.x+r.r, 0, 0);
					right=true;
				}else m.set(chair.mat).translate(r.x-r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s;
				
				seatPos.dir = (chair.dir+KMath.D2R(right?90:270))%6.2831855f;
				break;}
			}
			
			// Any other chairtype leaves seatPos as it was constructed.
			return seatPos;
		}
		
		/**  ベットすわりのとき...  */
		private Position getLiePos(){
			Rect3D r = chair.chairsitbnd;
			if( r==null ) return null;
			
			Vector3D ppos = player.pos;
			Position seatPos = new Position();
			// Offset from the player's height to the room's land height, used only in MyRoom
			// stages. Elsewhere it stays 0.
			float lh=0.0f;
			if( player.stage.datasource instanceof MyRoomData ){
				MyRoomData mrd = (MyRoomData)player.stage.datasource;
				// Looks up the room setting by myroomid, so that id must be a valid index of
				// GameSetting's myroom array.
				lh = GameSetting.getSetting().myroom[mrd.myroomid].getLandHeight(player.pos);
				lh -= ppos.y;
			}
			switch( chair.chairtype ){
			case 0:{
				Plane p = new Plane();
				p.setParam(0, 0, 1, 0, 0, 0);
				Matrix m = new Matrix();
				m.mult34(chair.mat).translate(0, r.y+r.s, r.z-r.t);
				p.transform(m);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos);
				// Same geometry as getSitPos for types 0 to 4, with the land height offset added.
				seatPos.y += r.y+r.s + lh;
				seatPos.dir = chair.dir;
				break;
				
				}
			case 1:{
				r = new Rect3D(r).transform(chair.mat);
				float vx = ppos.x - r.x;
				float vz = ppos.z - r.z;
				
				seatPos.set(vx, 0, vz).normalize().scale(r.r).add(r.x,r.y+r.s,r.z);
				seatPos.dir = KMath.getDir(vx, vz);
				seatPos.y += lh;
				break;
				
				}
			case 2:{
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x-r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s + lh;

				seatPos.dir = (chair.dir+KMath.D2R(270))%6.2831855f;
				break;}
				
			case 3:{
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x+r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s + lh;
				
				seatPos.dir = (chair.dir+KMath.D2R(90))%6.2831855f;
				break;}
			case 4:{
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x, 0, 0);
				
				Vector3D tp1 = new Vector3D();
				Vector3D tp2 = new Vector3D(ppos);
				
				getLocalPosition(m, tp1, tp2);
				m = new Matrix();
				boolean right=false;
				if( tp1.x < tp2.x ){
					m.set(chair.mat).translate(r.x+r.r, 0, 0);
					right=true;
				}else m.set(chair.mat).translate(r.x-r.r, 0, 0);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s + lh;
				
				seatPos.dir = (chair.dir+KMath.D2R(right?90:270))%6.2831855f;
				break;}
			case 5:{
				// Type 5 is found only here: the player lies on the half at +dbedpos or -dbedpos
				// along local z, whichever side they are on, facing 270 degrees.
				Plane p = new Plane();
				p.setParam(1, 0, 0, 0, 0, 0);
				Matrix m = new Matrix();
				m.set(chair.mat).translate(r.x, 0, 0);
				
				Vector3D tp5a = new Vector3D();
				Vector3D tp5b = new Vector3D(ppos);
				
				getLocalPosition(m, tp5a, tp5b);
				m = new Matrix();
				if( tp5a.z < tp5b.z ){
					m.set(chair.mat).translate(0, 0, chair.dbedpos);
				}else m.set(chair.mat).translate(0, 0, -chair.dbedpos);
				p.transform(m);
				
				Vector3D cbnd =new Vector3D();
				Vector3D tpos = new Vector3D(ppos);
				getLocalPosition(m, cbnd, tpos);
				if(tpos.z < cbnd.z-r.t ) tpos.z=cbnd.z-r.t;
				if(tpos.z > cbnd.z+r.t ) tpos.z=cbnd.z+r.t;

				tpos.slopeY(KMath.R2D(chair.dir));
				tpos.add(chair.pos);
				ppos.set(tpos);
				
				float h=p.signedHeight(ppos);
				seatPos.set(p.a, p.b, p.c).scale(-h).add(ppos).add(0,0,0);
				seatPos.y += r.y+r.s + lh;
				
				seatPos.dir = (chair.dir+KMath.D2R(270))%6.2831855f;
				break;}
			}
			
			return seatPos;
		}
	}
	public class StandupAction extends Action{
		final Vector3D scratch=new Vector3D();
		float restdt;
		public void start(PlayerActionEvent e){
			// Locks other actions for 260 ms.
			player.lockAction(260);
			
			player.setViewAction(20);
			player.v.set(0, 0, 0);
			
			// Without a chair, the stand-up only waits 0.2 s. From a chair it waits 0.1 s, first
			// steps forward by local (0,0,0.5) over 0.5 s, then runs the chair's stand-up script.
			if( chair==null ) restdt=0.2f;
			else{
				restdt=0.1f;
				Vector3D v=scratch.set(0,0,0.5f).scale(1.0f).transform0(player.mat);
				Polygon p[]=getStage().getStagePolygons(player.envbox, v, 0.5f, player.getID() );
				player.move(v, 0.5f, p);
				player.groundCheck(0, p);
				chair.startScript("standup");
			}
			if( !player.isEmotionRunning() ){

				player.setAccsVisibleTime(150);
			}
		}
		public AmpedEvent controll(Controller.Event e){ return null; }
		public void update(float dt){
			restdt -= dt;
			boolean b=true;
			if( chair!=null ){
				// Each frame moves down and slightly forward, so the character drops off the seat
				// until groundCheck reports ground.
				Vector3D v=scratch.set(0,-1f,0.25f).scale(1.0f).transform0(player.mat);
				Polygon p[]=getStage().getStagePolygons(player.envbox, v, dt, player.getID() );
				player.move(v, dt, p);
				b=player.groundCheck(0, p);
			}
			// The stand-up ends only when the time has run out and ground is found. Without a
			// chair, b stays true. The saved stand spot is then restored and forgotten.
			if( restdt<=0 && b ){
				returnStandPosition(true);
				chair=null;
				setAction(walkaction, PlayerActionEvent.create1(player, 10, 0));
			}
		}
	}
	/** script. */
	class ScpAction extends Action{
		int phase;
		Vector3D vec=new Vector3D();
		Vector3D scratch=new Vector3D();
		/**
		 * Vertical speed used only during a jump. Other options keep the player's own y speed.
		 */
		float vy;
		boolean onJump;
		public void start(PlayerActionEvent e){
			// The state is read before option 36 overwrites it.
			int s=player.state;
			onJump=false;
			switch(e.option1){
			case 33:
				vec.set(player.v);
				if( !vec.equals(0, 0, 0) ) player.getAttackDDir().transform(vec);
				vy=player.v.y;
				pvset(0);
				// Starts in phase 1 when both bits of 0x110 are set in the state, otherwise in
				// phase 0.
				phase = (s&0x110)==0x110 ? 1 : 0; break;
			case 34:
				vec.set(e.vx, 0, e.vz);
				if( !vec.equals(0, 0, 0) ){
					player.getAttackDDir().transform(vec);
					// Option 34 also turns the vector by todir through player.q_1, which this call
					// overwrites.
					Quaternion.getRotateQuaternion(player.todir, 0, 1,0, player.q_1).transform(vec);
				}
				vy=player.v.y;
				pvset(60);
				phase = (s&0x110)==0x110 ? 1 : 0; break;
			case 35:
				vec.set(e.vx, 0, e.vz);
				vy=player.v.y;
				pvset(60);
				phase = (s&0x110)==0x110 ? 1 : 0;
				break;
			case 36:
				returnStandPosition(false);
				onJump=true;
				vy=e.vy;
				phase = 1;
				// Marks the jump with 0x110 and keeps only the sitting bit from the earlier state.
				player.state = 0x110 | (s&0x80);
				break;
			default:
				break;
			}
			
		}
		public AmpedEvent controll(Controller.Event e){
			// While seated, only a click is accepted, and it stands the player up. Otherwise input
			// maps as in click-move.
			if( (player.state&0x80)==0x80 ){
				switch(e.id){
				case 30:
					return PlayerActionEvent.create1(player, 23, 0);
				}
			}else{
				switch(e.id){
				case 0:
					return PlayerActionEvent.create1(player, e.state==0 ? 10 : 11, e.state);
				case 1:
					return PlayerActionEvent.create1(player, e.state==0 ? 10 : 12, e.state);
				case 30:{
					float len=Vector2D.hypotSq(player.pos.x, player.pos.z, e.x, e.z);
					if( len > 0.12f ) return PlayerActionEvent.create3(player, 22, e.state, e.x, e.y, e.z);
					break;}
				}
			}
			return null;
		}
		public void update(float dt){
			Vector3D v=scratch.set(vec);
			pvmodify(v);
			if(onJump){
				// Gravity is -20*scpG per second, clamped to ±14. With scpG=1 and dt=0.05, vy
				// drops by 1 per frame.
				vy = KMath.clamp(vy+-40.0f*dt*0.5f*player.scpG, -14.0f, 14.0f);
				v.y = vy;
			}
			
			Polygon p[]=getStage().getStagePolygons(player.envbox, v, dt, player.getID() );
			player.move(v, dt, p);
			
			boolean g=player.groundCheck(0.5f, p);
			if( onJump ){
				// Landing needs a non-rising speed, ground contact and no script lock.
				if( vy<=0 && g && !player.scplocked ){
					vy=0;
					onJump=false;
					// A landing script takes precedence over a landing stop.
					if( player.landscp!=null ){
						// 着地スクリプトを開始.
						player.startScript(player.landscp);
					}else
					if( player.landstop ){
						// scriptは停止して, 着地動作にして,
						// landtimeを設定する
						player.stopScript();
						player.setViewAction(7);
						vec.set(0,0,0);
						pvset(150);
						phase=2;
						// The landing pose ends 250 time units later.
						player.landtime=player.time+250;
					}
				}
			}
		}
		public String toString(){
			return super.toString()+" phase:"+phase;
		}
	}
}
