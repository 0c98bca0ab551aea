/*
 * Turns keyboard or gamepad input into debounced directions and buttons, and then into at most one
 * game Event per nextControl call. update() reads the device on each tick. It filters the
 * direction through Axis and runs dash detection, which leaves a pending move id in mvid for
 * nextControl to send. nextControl checks the buttons in a fixed priority order and then, in
 * lounge or dungeon mode, the mouse. For the mouse it casts a camera ray to find the hovered model
 * and the ground point for click-to-walk. The two methods share dir, mvid and the mouse fields, so
 * update should run before nextControl on each tick.
 */
package ga2.stage;

import java.awt.event.KeyEvent;

import ga2.client.GetAmped2;
import ga2.data.EventSceneData;
import ga2.data.UserInfo;
import ga2.setting.ClientSetting;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.StageCanvas;

import raldelin.app.Console;
import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.util.Clock;

/**
 * The player controller class
 * 
 */

public class PlayerController extends Controller{

	/**
	 * dir is the committed direction: -1 before the first change, 0 for none, 1..32 otherwise.
	 * mvid holds a pending move event id (0 or 1) set by update, or -1 once nextControl has sent
	 * it.
	 */
	protected int dir = -1, mvid = -1;
	protected Axis axis = new Axis(30);
	/**
	 * Each buffer time is how long a raw change must hold before it commits. A buffer of 0 commits
	 * on the very next update, because dt is never below 0.
	 */
	protected Button jmp = new Button(10), aim = new Button(0), item = new Button(0), atk1 = new Button(30), atk2 = new Button(30), atk5 = new Button(0);
	StageConnector con;
	protected Device dev;
	/**
	 * dashdir and dashinputtime record the last released direction and the deadline for pressing
	 * it again to start a dash.
	 */
	int dashdir, dashinputtime;
	boolean dashmode;
	int flushdashtime;
	int prevtime;
	boolean mouseenabled = true;
	float mousex, mousey;
	/**
	 * mousetime is the earliest time the next mouse click or move may fire. mousemod keeps the
	 * previous modifiers so a button-down edge can be detected.
	 */
	int mousetime, mousemod;
	boolean mouseout;
	/**
	 * Holds getMouseMove's result: -1 means off screen or no ground, 0 means ground, 1 means a
	 * chair. It stays -1 when the canvas is not the mouse target.
	 */
	public int mousestate = -1;
	public Vector3D mousepos = new Vector3D();
	public ItemModel mousechair;
	public ViewModel mousemodel;
	public UserInfo mousemodelInfo;
	public int mouseclickidx;
	public int walkspeed;
	public boolean autolooking;
	public ViewModel autolookingmodel;
	public UserInfo autolookingmodelInfo;
	public int nextemo, emotime;
	public Object emoargv;
	public boolean nextsit, sit;

    /**
     * Uses the gamepad only when the setting selects device 1 and the console has controller 0.
     * Otherwise it uses the keyboard map.
     */
    public PlayerController(StageConnector c){
    	super();
    	con = c;
    	Console cons = Console.getConsole();
    	ClientSetting.Control ctr = ClientSetting.getSetting().ctr;
    	raldelin.app.Controller gp = cons.getController(0);
    	if(ctr.device == 1 && gp != null) dev = new GPDevice(gp, ctr.getGamePadMap(gp.getDeviceID()));
    	else dev = new KBDevice(ctr.kbmap);
    }

    public void setMouseEnabled(boolean b){
    	mouseenabled = b;
    }
    public void setMouseOut(boolean b){
    	mouseout = b;
    }

    public Device getDevice(){
    	return dev;
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A gamepad always applies. A keyboard applies only while its four direction keys keep the
     * standard arrow key codes.
     */
    public boolean isApplyKey(){
    	if(dev instanceof KBDevice)
    		return ((KBDevice)dev).checkKey();
    	return true;
    }

    /**
     * Runs once per tick. It reads the device, debounces the direction through axis and turns
     * changes of dir into mvid, with 0 or 1 meaning dash.
     */
    @Override
    public void update(){
    	dev.update();
    	int t = Clock.time();

    	if(con.getStagePanel() instanceof MyRoomStagePanel){
    		int d = dev.getDir(axis.daxis);
    		// Example: 29 becomes 1, and 32 becomes 5.
    		if(d != 0) d = ((d-1 + 4) % 32)+1;	// rotate by one eighth turn, keeping the range 1..32
    		axis.update(d, t);
    	}else
    		axis.update(dev.getDir(axis.daxis), t);

    	int ndir = axis.axis;

    	// A disabled controller, or a keyboard with the mouse out, is treated as a release. The
    	// release still passes through the dash logic below.
    	if(!enabled || mouseout && dev instanceof KBDevice)
    		ndir = 0;

    	int prevdir = dir;
    	// Releasing a direction opens a 300-tick window. Pressing the same direction again inside
    	// it starts a dash, and during an active dash the release keeps mvid unchanged.
    	if(ndir != dir){
    		// dir changed
    		if(ndir == dashdir && t < dashinputtime){
    			// dash start
    			mvid = 1;
    			dashmode = true;
    		}else if(ndir == 0 && dir >= 0){
    			// direction released
    			if(!dashmode) mvid = 0;
    			dashdir = dir;
    			dashinputtime = t + 300;
    		}else{
    			mvid = 0;
    		}
    		dir = ndir;
    	}else{
    		// dir not change
    		if(dashmode && dir == 0 && dashinputtime != 0 && t >= dashinputtime - 140){
    			mvid = 0;
    			dashdir = 0;
    			dashinputtime = 0;
    			dashmode = false;
    		}
    	}
    	// Starting to move from rest in lounge or matching-room mode turns on autolooking. The
    	// nearest facing player is then re-picked on every update until mouse hover cancels it.
    	if(con.stage.isLoungeMode()||con.stage.isMachingRoomMode()){
    		if(prevdir == 0 && dir != 0)
    			autolooking = true;
    		if(autolooking)
    			searchLookingModel();
    	}
    }

	/**
	 * Returns the latest raw direction held by axis, not the committed one.
	 */
	@Override
    public int getCursorDir(){
		return axis.daxis;
    }
    public int getDir(){
    	return dev.getDir(axis.daxis);
    }
	@Override
    public int getPressedButton(){
    	return dev.getPressed();
    }

	/**
	 * Returns true only if a direction was set. It queues a stop (mvid 0) and remembers a
	 * non-negative dir as dashdir.
	 */
	public boolean clearUpdate(){
		if(dir != 0){
			if(dir >= 0) dashdir = dir;
			mvid = 0;
			dir = 0;
			return true;
		}else return false;
	}

	/**
	 * Scratch objects reused by nextControl, getMouseMove and searchMouseModel, so their contents
	 * do not survive between calls.
	 */
	final Vector2D v2_1 = new Vector2D();
	final Vector3D v3_1 = new Vector3D();
	final Vector3D v3_2 = new Vector3D();
	final Vector3D v3_3 = new Vector3D();
	/**
	 * The same Event instance is returned on every call. The caller must read it before calling
	 * nextControl again.
	 */
	final Event ev = new Event();
	final Rect3D r_1 = new Rect3D();
	final Matrix m_1 = new Matrix();
	/**
	 * Returns the first event found in priority order (aim, jump+attack combos, jump, item,
	 * attacks, move, mouse, emotion, sit) or null. _act gates movement-type input and _atk gates
	 * attacks.
	 */
	@Override
	public Event nextControl(boolean _act, boolean _atk){
		int time = Clock.time();
		int dt = time - prevtime;
		prevtime = time;
		// Button bits: 1 jump, 2 item, 4 attack 1, 8 attack 2, 64 both attacks, 128 aim.
		int b = dev.getPressed();
		ev.inputdir = dir;
		// Zeroing the bits makes held buttons read as released, so release events still go out.
		if(!enabled || mouseout && dev instanceof KBDevice)
			b = 0;

		// For aim
		if(_act && aim.update((b & 0x80) != 0, time, dt))
			return ev.set(15, aim.on ? 1 : 0);

		// jump + atk1 pressed together
		if(_atk && (b & 1) != 0 && (b & 4) != 0 && !jmp.on && !atk1.on){
			// Marks both buttons as on, so the single-button branches below do not report this
			// press again.
			jmp.on = true;
			atk1.on = true;
			return ev.set(6, 0);
		}
		// jump + atk2 pressed together
		if(_atk && (b & 1) != 0 && (b & 8) != 0 && !jmp.on && !atk2.on){
			jmp.on = true;
			atk2.on = true;
			return ev.set(6, 0);
		}
		// For jump
		if(_act && jmp.update((b & 1) != 0, time, dt))
			return ev.set(2, jmp.on ? 1 : 0);

		// For item
		if(_act && item.update((b & 2) != 0, time, dt))
			return ev.set(item.on ? 3 : 9, item.on ? 1 : 0);

		// For attack
		if(_atk && atk1.update((b & 4) != 0, time, dt))
			return ev.set(atk1.on ? 4 : 9, 0);
		if(_atk && atk2.update((b & 8) != 0, time, dt))
			return ev.set(atk2.on ? 5 : 9, 0);
		if(_atk && atk5.update((b & 64) != 0, time, dt))
			return ev.set(atk5.on ? 8 : 9, 0);

		// For move
		if(_act && mvid != -1){
			// Sends the move queued by update once, with the current dir as its state.
			ev.set(mvid, dir);
			mvid = -1;
			return ev;
		}

		// for mouse
		StageCanvas sc = con.getStageCanvas();
		// Mouse handling runs only when a canvas with a window manager exists. Lounge and dungeon
		// modes each handle it differently.
		if(mouseenabled && sc != null && sc.getKWTManager() != null){
			if(con.stage.isLoungeMode()){
				Console cons = Console.getConsole();
				sc.getMousePosition(v2_1);

				int m = cons.getModifiers();
				int prevmod = mousemod;
				mousemod = m;

				//event scene clickmodel mode
				boolean eventscenemouse = false;
				{
					// In event-scene mode 9 with clickable models enabled, hovering works even
					// when the mouse target is not the canvas itself.
					if(con instanceof StageConnector.EventScene){
						EventSceneData ed= ((StageConnector.EventScene)con).getEventScene();
						if(ed != null &&  ed.clickmodelenabled){
							eventscenemouse = con.stage.getStageMode() == 9
									&& sc.getKWTManager().getMouseTarget() != null;
						}
					}

				}
				// Clears the hover state when the pointer is over another component and nothing is
				// being dragged.
				if(!eventscenemouse && sc.getKWTManager().getMouseTarget() != sc && !sc.isDraggingComponent()){
					mousestate = -1;
					mousemodel = null;
					mousemodelInfo = null;
				}else{
					// calc ground pos of the mouse pointer
					mousestate = getMouseMove(v2_1.x, v2_1.y, v3_1);
					// mousepos must be copied now, because v3_1 is reused just below for the
					// player's projected position.
					mousepos.set(v3_1);

					PlayerViewModel p = con.getPlayer();
					Camera c = con.getCamera();
					c.project(p.pos, v3_1);
					// Converts the projected range -1..1 into pixels, with y flipped. For an
					// 800-wide canvas, x=0 maps to 400.
					v3_1.mult(sc.bnd.w * 0.5f, -sc.bnd.h * 0.5f, 1f).add(sc.bnd.w * 0.5f, sc.bnd.h * 0.5f, 0f);

					float sq = Vector2D.hypotSq(v2_1.x, v2_1.y, v3_1.x, v3_1.y);
					// Beyond about 192 pixels (squared 37000) between the pointer and the player,
					// walkspeed becomes 1.
					if(sq > 37000f) walkspeed = 1;
					else walkspeed = 0;
				}

				// Updated only after searchMouseModel has compared the new pointer against the old
				// mousex/mousey.
				mousex = v2_1.x;
				mousey = v2_1.y;

				// for click, triggered when the button goes down
				if((prevmod & 64) == 0 && (m & 64) != 0 && time >= mousetime
						&& mousemodel != null && (sc.isDraggingComponent() || eventscenemouse)
						&& !autolooking){
					// Fires once per press of bit 64, with a 500-tick lockout. A click on a player
					// also returns event 31 with -1.
					sc.postActionEvent("click", 0, mousemodel);
					mousetime = time + 500;

					if(mousemodel instanceof PlayerModel){
						ev.set(31, -1);
						return ev;
					}
					// A click on a non-player model ends this call with no event.
					return null;
				}
				// for move
				else if((m & 192) != 0 && time >= mousetime && sc.isDraggingComponent()){
			        // While bit 64 or 128 is held with a drag active, sends a walk target (event
			        // 30) at most every 250 ticks. Doing so cancels autolooking.
			        if(mousestate >= 0){
			        	autolooking = false;
			        	autolookingmodel = null;
						autolookingmodelInfo = null;
			        	// pressing move button
				        ev.id = 30;
				        ev.state = walkspeed;
				        ev.x = mousepos.x;
				        ev.y = mousepos.y;
				        ev.z = mousepos.z;

				        mousetime = time + 250;
						return ev;
			        }
				}
				else if(eventscenemouse && time >= mousetime && mousemodel != null){
					sc.postActionEvent("oncursor", 0, mousemodel);
				}
				// for emotion
				if(_act && nextemo != 0 && emotime + 250 > Clock.time()){
					// The emotion is sent only within 250 ticks of setEmotion. Example: set at
					// 1000, it expires at 1250 and is kept pending.
					ev.set(31, nextemo, emoargv);
					emoargv = null;
					nextemo = 0;
					return ev;
				}
				// for sit
				if(_act && nextsit != sit){
					// Sends event 32 only when the requested sit state differs from the one last
					// sent.
					ev.set(32, nextsit ? 1 : 0);
					sit = nextsit;
					return ev;
				}
			}else if(con.stage.isDungeonMode()){
				Console cons = Console.getConsole();
				sc.getMousePosition(v2_1);

				int m = cons.getModifiers();
				int prevmod = mousemod;
				mousemod = m;
				float x = v2_1.x, y = v2_1.y;
				// Dungeon mode also rejects pointers outside the canvas bounds before casting the
				// ray.
				if(sc.getKWTManager().getMouseTarget() != sc
						|| x < 0 || x >= sc.bnd.w || y < 0 || y >= sc.bnd.h) {
					mousestate = -1;
					mousemodel = null;
					mousemodelInfo = null;
				}else{
					Camera ca = con.getCamera();
					// Casts the same eye ray as getMouseMove, but only to pick a model. No ground
					// point is computed here.
					Vector3D w = ca.getEyeVector(x / sc.bnd.w * 2 -1, y / sc.bnd.h * -2 + 1, v3_2, m_1).scale(3f);
					Vector3D q = v3_1.set(ca.eye);
					searchMouseModel(x, y, q, w);
	            }

				// for click, triggered when the button goes down
				if((prevmod & 64) == 0 && (m & 64) != 0 && time >= mousetime
						&& mousemodel instanceof PlayerViewModel && ((PlayerViewModel)mousemodel).getGroup() == -1){
					// Only players whose group is -1 are clickable here, with a 500-tick lockout.
					sc.postActionEvent("click", 0, mousemodel);
					mousetime = time + 500;
				}
			}
		}
		return null;
	}

	@Override
    public void flush(){
		// Drops any dash and direction, re-reads the device through update, and forces aim off
		// without sending an event.
		dashinputtime = 0;
		dashdir = dir = 0;
		update();
		aim.don = aim.on = false;
		if(Clock.time() < flushdashtime && dir != 0) mvid = 1;
	}

	// ret : -1 > off screen or no ground, 0 > on the ground, 1 > on a chair
	int getMouseMove(float x, float y, Vector3D out){
		// Casts a ray from the camera eye through the pixel and picks hovered models along it. It
		// then finds the nearest stage polygon with vy above 0.7, nudges the point out of nearby
		// polygons, and checks for a chair there. The resulting point is left in out.
		StageCanvas sc = con.getStageCanvas();
		if(x < 0 || x >= sc.bnd.w || y < 0 || y >= sc.bnd.h) return -1;

		Camera ca = con.getCamera();
		// Pixel to -1..1 screen space. Example: y=0 on a 600-high canvas gives 1, the top. The ray
		// step is three eye-vector lengths.
		Vector3D w = ca.getEyeVector(x / sc.bnd.w * 2 -1, y / sc.bnd.h * -2 + 1, v3_2, m_1).scale(3f);
		Vector3D q = out.set(ca.eye);
		searchMouseModel(x, y, q, w);

		float t = 10000;
		Polygon picked = null;

		StageClient s = con.getStage();

		// Marches at most 10 steps along the ray, querying only polygons near the current point.
		// It stops at the first step that finds a hit.
		for(int l = 0; l < 10; l++){
			Polygon pa[] = s.getStagePolygons(r_1.set(q.x, q.y, q.z, 0.01f, 0.01f, 0.01f), w);

			Polygon p;
			for(int j = 0; (p = pa[j]) != null; j++){
				float r = p.check(q, w);
				// The loop ends at the first null entry in pa. t starts at 10000 and keeps the
				// smallest hit distance.
				if(r >= 0 && r < t && p.vy > 0.7f){
					t = r;
					picked = p;
				}
			}
			if(picked != null) break;
			q.add(w);
		}
		if(picked == null) return -1;
		// Moves q from the start of the last step to the hit point.
		q.add(w.x * t, w.y * t, w.z * t);
		PlayerModel m = con.getPlayer();
		if(picked.vy < 0.3f) return -1;

        // Queries polygons in a box of 0.4 collision radii around the hit and pushes q along the
        // horizontal ray direction for each one that overlaps. q is raised 0.3 during this and
        // lowered afterward.
        Polygon pa[] = s.getStagePolygons(r_1.set(q.x, q.y, q.z, m.colr * 0.4f, m.colr * 0.4f, m.colr * 0.4f));
		q.y += 0.3f;	// Shift so that Player.colr doesn't intersect with stage
		Polygon p;
        for(int j = 0; (p = pa[j]) != null; j++){
            float r = p.check(q, m.colr * 0.1f, true, w);
            if(r >= 0) q.add(w.x, 0, w.z);
        }
		q.y -= 0.3f;

		// chair ?
		AmpedModel am;
		// A chair within a thin 0.05 by 0.2 box at the point wins over plain ground and is stored
		// in mousechair.
		if((am=con.getStage().findChair(r_1.set(q.x, q.y, q.z, 0.05f, 0.2f, 0.05f))) != null){
			mousechair = (ItemModel)am;
			return 1;
		}
		return 0;
	}

	/**
	 * Picks the first visible other player whose bounds the ray hits, or the first visible item
	 * whose clickCheck returns an index. The order of getModels decides ties.
	 */
	void searchMouseModel(float x, float y, Vector3D q, Vector3D w){
		StageClient s = con.getStage();
		ViewModel prevModel = mousemodel;
		mousemodel = null;
		// Searches up to eight times the ray length passed in. v3_3 holds that segment for the hit
		// tests below.
		AmpedModel ma[] = s.getModels(q, v3_3.set(w).scale(8.0f));
		for(int l = 0; l < ma.length && ma[l] != null; l++){
			if(ma[l] instanceof PlayerViewModel && ma[l] != con.getPlayer()
					&& ((PlayerViewModel)ma[l]).kgl.isVisible()){
				PlayerViewModel m = ((PlayerViewModel)ma[l]);
				if(m.colbnd.check0(q, v3_3) >= 0) {
					mousemodel = m;
					break;
				}
			}
			else if(ma[l] instanceof ItemViewModel
					&& ((ItemViewModel)ma[l]).visible){
				ItemViewModel m = (ItemViewModel)ma[l];
				int i;
				// clickCheck gives the clicked part index, which is kept in mouseclickidx.
				if((i=m.clickCheck(q, v3_3))>=0){
					mousemodel = m;
					mouseclickidx = i;
					break;
				}
			}
		}
		// refresh the user info only when the hovered model changed
		if(mousemodel != prevModel)
			mousemodelInfo = getModelUserInfo(mousemodel);
		// cancel autolooking only when the mouse X/Y changed.
		if(mousemodel != null && (x != mousex || y != mousey)){
			autolooking = false;
        	autolookingmodel = null;
			autolookingmodelInfo = null;
		}
	}

	/**
	 * Among visible other players within radius 5, picks the one with the highest 1/(angle
	 * difference + distance). Example: an angle of 0.5 at distance 2 scores 0.4.
	 */
	void searchLookingModel(){
		StageClient s = con.getStage();
		PlayerModel player = con.getPlayer();
		float targetPriority = 0;
		Vector3D vec = new Vector3D();
		ViewModel prevModel = autolookingmodel;

		autolookingmodel = null;

		AmpedModel ma[] = s.getModels(player.pos, 5f);

		for(int l = 0; l < ma.length && ma[l] != null; l++){
			if(ma[l] instanceof PlayerViewModel && ma[l] != con.getPlayer()
					&& ((PlayerViewModel)ma[l]).kgl.isVisible()){

				PlayerViewModel m = ((PlayerViewModel)ma[l]);
				float subdir = Math.abs(KMath.getSubDir(player.dir,
						KMath.getDir(m.pos.x - player.pos.x, m.pos.z - player.pos.z)));
				float distance = vec.set(player.pos).sub(m.pos).length();
				float priority = 1f/(subdir + distance);
				if(priority > targetPriority){
					autolookingmodel = m;
					targetPriority = priority;
				}
				continue;
			}
		}

		if(prevModel != autolookingmodel)
			autolookingmodelInfo = getModelUserInfo(autolookingmodel);
	}

	/**
	 * Returns null unless the model is a player with a positive useridhash and the client instance
	 * exists.
	 */
	private UserInfo getModelUserInfo(ViewModel model){
		if(model instanceof PlayerViewModel){
			PlayerViewModel pvm = (PlayerViewModel)model;
			if( pvm.getUserInfo() != null
				&& pvm.getUserInfo().useridhash > 0 ){
				GetAmped2 ga = GetAmped2.getAmped2();
				if( ga != null )
					return ga.getUserInfo(pvm.getUserInfo().useridhash);
			}
		}
		return null;
	}

	public void setEmotion(int emo){
		setEmotion(emo, null);
	}
	/**
	 * Queues an emotion for nextControl, which sends it only in lounge mode and within 250 ticks.
	 */
	public void setEmotion(int emo, Object argv){
		nextemo = emo;
		emoargv = argv;
		emotime = Clock.time() + 0;
	}

	/**
	 * Requests a sit state. nextControl sends it when it differs from sit.
	 */
	public void setSit(boolean b){
		nextsit = b;
	}
	/**
	 * Clears both states, so no sit event is pending afterward.
	 */
	public void resetSit(){
		sit = nextsit = false;
	}

	@Override
	public void forceFeedBack(int lv){
		dev.forceFeedBack(lv);
	}

	/**
	 * Debounces a direction. daxis is the latest raw value, axis the committed one, and cngtime
	 * the earliest commit time.
	 */
	protected static class Axis{
		int axis, daxis, cngtime, buftime = 30, prevtime;
		Axis(int b){ setBufTime(b); }
		public void setAxis(int axi){ axis = axi; }
		public void setBufTime(int time){ buftime = time; }
		/**
		 * A new raw value must stay equal to daxis until cngtime before it commits and the method
		 * returns true.
		 */
		public boolean update(int b, int time){
	    	if(axis == daxis){
	    		if(b != axis){
	    			// After a gap of at least three quarters of buftime (22 for buftime 30),
	    			// cngtime is not renewed. A held change can then commit on the next call.
	    			if(time-prevtime >= (buftime*3)>>2) axis = daxis;
	    			else cngtime = time + buftime;
	    		}
	    	}else if(daxis == b){
	    		if(time >= cngtime){
	    			axis = daxis;
	    			return true;
	    		}
	    	}
	    	daxis = b;
			prevtime = time;
			return false;
		}
	}
	/**
	 * Debounces a button state. don is the latest raw value and on the committed one.
	 */
	protected static class Button{
		boolean on, don;
		int cngtime, buftime = 100;
		Button(int b){
			setBufTime(b);
		}
		public boolean isOn(){
			return on;
		}
		public void setBufTime(int time) { buftime = time; }
		/**
		 * When buftime is no more than dt, a change commits immediately. Otherwise it must hold
		 * until cngtime.
		 */
		boolean update(boolean b, int time, int dt){
	    	if(on == don){
	    		if(b != on){
	    			if(buftime <= dt){
	    				don = on = b;
	    				return true;
	    			}
	    			// Example: buftime 30, dt 16 gives cngtime = time + 22.
	    			cngtime = time + buftime - (dt>>1);
	    		}
	    	}else if(don == b){
	    		if(time >= cngtime){
	    			on = don;
	    			return true;
	    		}
	    	}
	    	don = b;
	    	return false;
		}
	}

	/**
	 * getDir returns 0 for none or 1..32, and getPressed returns the button bits read by
	 * nextControl.
	 */
	public static abstract class Device{
		public abstract void update();
		public abstract int getDir(int cdir);
		public abstract int getPressed();
		public abstract void forceFeedBack(int lv);
	}
	public static class KBDevice extends Device{
		public int up = KeyEvent.VK_UP, down = KeyEvent.VK_DOWN, left = KeyEvent.VK_LEFT, right = KeyEvent.VK_RIGHT,
				jmp = KeyEvent.VK_V,  item = KeyEvent.VK_SPACE,  atk1 = KeyEvent.VK_C, atk2 = KeyEvent.VK_X, aim = KeyEvent.VK_Z,
		hot1, hot2, hot3, hot4;
		Console cons = Console.getConsole();

		KBDevice(ClientSetting.KeyMap map){
			jmp = map.jump;
			item = map.weapon;
			atk1 = map.atk1;
			atk2 = map.atk2;
			aim = map.aim;
			up = map.up;
			down = map.down;
			right = map.right;
			left = map.left;
			hot1 = map.hot1;
			hot2 = map.hot2;
			hot3 = map.hot3;
			hot4 = map.hot4;
		}
		@Override
		public void update(){
		}
		@Override
		public int getDir(int cdir){
			// cdir breaks ties when opposite keys are held together: 3 resolves to right and 7 to
			// left, and any other value cancels the axis.
			boolean ub = cons.isKeyPressed(up), db = cons.isKeyPressed(down);
			boolean lb = cons.isKeyPressed(left), rb = cons.isKeyPressed(right);
			int h, v;
			if(lb && rb){
				// individual process if pressing two arrow both
				if(cdir == 3) h = 2;
				else if(cdir == 7) h = 0;
				else h = 1;
			}else h = (lb ? -1 : 0) + (rb ? 1 : 0) + 1;
			if(ub && db){
				// individual process if pressing two arrow both
				if(cdir == 5) v = 2;
				else if(cdir == 1) v = 0;
				else v = 1;
			}else v = (ub ? -1 : 0) + (db ? 1 : 0) + 1;

			// h runs 0..2 from left to right and v runs 0..2 from up to down. Example: up alone
			// gives h=1, v=0, so index 1 and direction 1.
			return gridDir[h + v * 3];
		}
		/**
		 * The four cardinal directions are 1, 9, 17 and 25, eight steps apart out of 32.
		 */
		private static final int[] gridDir = {29, 1, 5,
											25, 0, 9,
											21, 17, 13};
		/**
		 * hot1 to hot4 add preset combinations of aim and the two attack bits.
		 */
		@Override
		public int getPressed(){
			int b = 0;
	        if(cons.isKeyPressed(jmp)) b |= 1;
	        if(cons.isKeyPressed(item)) b |= 2;
	        if(cons.isKeyPressed(aim)) b |= 128;
	        if(cons.isKeyPressed(atk1)) b |= 4;
	        if(cons.isKeyPressed(atk2)) b |= 8;
	        if(cons.isKeyPressed(atk1) && cons.isKeyPressed(atk2)) b |= 64;
	        if(cons.isKeyPressed(hot1)) b |= 8 + 4;
	        if(cons.isKeyPressed(hot2)) b |= 128 + 8;
	        if(cons.isKeyPressed(hot3)) b |= 128 + 4;
	        if(cons.isKeyPressed(hot4)) b |= 128 + 8 + 4;
            // Both attack bits together collapse into 64, so 4 and 8 are never returned together.
            if((b&4) != 0 && (b & 8) != 0){
            	b &= ~(4|8);
            	b |= 64;
            }
	        return b;
		}

		/**
		 * Compares the four direction keys with the AWT arrow key codes.
		 */
		public boolean checkKey(){
			if(up == 38 && down == 40 && right == 39 && left ==37) return true;
			return false;
		}
		@Override
		public void forceFeedBack(int lv){
		}
	}
	public static class GPDevice extends Device{
		raldelin.app.Controller ctr;
		final Vector2D v = new Vector2D();
		public int jmp = 0, item = 1, atk1 = 2, atk2 = 3, aim = 4, hot1, hot2, hot3, hot4;
		public boolean ff;
		GPDevice(raldelin.app.Controller c, ClientSetting.KeyMap map){
			ctr = c;
			// Subtracting 4096 from each map value gives the button index passed to
			// isButtonPressed.
			jmp = map.jump - 4096;
			item = map.weapon - 4096;
			atk1 = map.atk1 - 4096;
			atk2 = map.atk2 - 4096;
			aim = map.aim - 4096;

			hot1 = map.hot1 - 4096;
			hot2 = map.hot2 - 4096;
			hot3 = map.hot3 - 4096;
			hot4 = map.hot4 - 4096;
			if(c.hasForceFeedback()) ff = false;
		}
		@Override
		public void update(){
		}
		@Override
		public int getDir(int cdir){
			// Y is negated and readings with a squared length under 0.1 count as no direction.
			v.set(ctr.getAxesValue(0), -ctr.getAxesValue(1));
			if(v.lengthSq() < 0.1f) return 0;
			float dir = KMath.getDir(v.x, v.y) / 6.2831855F;
			// The angle is turned into 32 rounded steps, and & 31 wraps a full turn back to 0.
			// Example: 0.99 of a turn gives 31.68+0.5, so 32, which wraps to 0 and returns 1.
			return ((int)(dir * 32 + 0.5f) & 31) + 1;
		}
		@Override
		public int getPressed(){
			int b = 0;
			ctr.poll();
	        if(ctr.isButtonPressed(jmp)) b |= 1;
	        if(ctr.isButtonPressed(item)) b |= 2;
	        if(ctr.isButtonPressed(aim)) b |= 128;
	        if(ctr.isButtonPressed(atk1)) b |= 4;
	        if(ctr.isButtonPressed(atk2)) b |= 8;
	        if(ctr.isButtonPressed(atk1) && ctr.isButtonPressed(atk2)) b |= 8|16;
	        if(ctr.isButtonPressed(hot1)) b |= 8 + 4;
	        if(ctr.isButtonPressed(hot2)) b |= 128 + 8;
	        if(ctr.isButtonPressed(hot3)) b |= 128 + 4;
	        if(ctr.isButtonPressed(hot4)) b |= 128 + 8 + 4;
            if((b&4) != 0 && (b & 8) != 0){
            	b &= ~(4|8);
            	b |= 64;
            }
			return b;
		}
		@Override
		public void forceFeedBack(int lv){
			// Returns at once unless ff is true. Levels 1 to 4 set rising strengths and durations,
			// and any other level does nothing.
			if(!ff) return;
			switch(lv){
				case 1: ctr.setForceFeedback(0.4f, 0.4f, 150); break;
				case 2: ctr.setForceFeedback(0.5f, 0.5f, 200); break;
				case 3: ctr.setForceFeedback(1f, 1f, 600); break;
				case 4: ctr.setForceFeedback(20f, 20f, 1000); break;
			}
		}
	}
}
