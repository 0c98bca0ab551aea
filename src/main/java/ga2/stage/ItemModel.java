/*
 * Runs one stage item, such as a pickup, vehicle, thrown weapon or room furniture, on top of
 * AmpedModel. Its data comes from either a VehicleContext (setVehicleContext) or a stage data path
 * (setDataPath), and setData reads the model's params into chair, bed, click, table, HP and effect
 * settings. Each update() advances the active Action in fixed 20 ms steps, follows a moving
 * platform, checks the ring and clears the attack latches. Server-side judgment() turns attacks,
 * landings and nearby players into script events. Movement, damage and HP changes travel as stage
 * events that processAmpedEvent dispatches back into the action, damage and script handlers.
 */
package ga2.stage;

import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.data.StageConstants;
import ga2.data.VehicleData;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.DropStageItemEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.ItemAttackedEvent;
import ga2.stage.event.ItemScriptEvent;

import java.util.ArrayList;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KMethod;

public class ItemModel extends AmpedModel implements StageConstants{

	/**
	 * Gravity for the fall actions in units per second squared; StandAction restores -50 and
	 * JumpFallAction switches it to 210 while rising and -70 once falling, so a later FallAction
	 * inherits whatever the last action left.
	 */
	public float G = -50;
	public float dir;
	public Matrix extmat;
	VehicleContext ctx;
	VehicleData itemdata;
	MyRoomData.Layout layout;
	String path;
	public Object option;
	private boolean checked;
	private boolean attacked;
	private boolean damaged;
	String name;
	public float colr;
	public float footy;
	public float footlen;

	/**
	 * Reading either latch sets checked, and the next update() clears attacked and damaged
	 * together, so a hit stays visible until someone has read it once.
	 */
	public boolean isAttacked() {
		checked = true;
		return attacked;
	}

	public boolean isDamaged() {
		checked = true;
		return damaged;
	}
	
	/**
	 * Only slot 0 is written, by the groundCheck overloads, with the last polygon found under the
	 * item's feet, or null.
	 */
	Polygon[] groundpol = new Polygon[2];
	StagePartsModel groundparts;
	/**
	 * The item's position in the current platform's local space, stored at the end of each update
	 * so the next update can tell how far the platform carried it.
	 */
	final Vector3D groundlocalpos = new Vector3D();
	Action action;
	/**
	 * Shared velocity used by the actions; move() temporarily holds a displacement here and
	 * restores the velocity before returning, and FollowAction reuses it for the previous
	 * position.
	 */
	final Vector3D v = new Vector3D();
	final Vector3D oldv = new Vector3D();
	public int time;
	Attack followingattack;//追跡攻撃中はその攻撃をもつ
	int followingtype;
	boolean motionend;
	float rotdir;
	float rotspd;
	public boolean pickable = true;
	public boolean lockscript;
	public boolean ignorelock;
	
	/**
	 * Each action is created once and reused; setAction only swaps the reference and calls start,
	 * so action state carries over between uses unless start resets it.
	 */
	StaticAction staticaction = new StaticAction();
	StandAction standaction = new StandAction();
	FallAction fallaction = new FallAction();
	JumpFallAction jumpfallaction = new JumpFallAction();
	FollowAction followaction = new FollowAction();
	LinearMoveToAction linearmoveaction = new LinearMoveToAction();
	RockAction rockaction = new RockAction();
	
	boolean bounddisable;
	
	/**
	 * Replaced by the vehicle context's HP, by the "HP" or "HP_nojudge" params, by property sync
	 * and by events 34 and 69; isDead treats 0 or less as dead.
	 */
	public int HP = 30;
	int avoidattacktime;

	//NPCID
	private int npcid = -1;
	ItemAI itemai;
	public void setNPCID(int id) { npcid = id; }
	public int getNPCID() { return npcid; }
	
	public int team = -1;
	//着席判定範囲chairbnd、着席位置chairsitbnd、着席時の向きchairtype
	//ダブルベッドの寝位置dbedpos
	public Rect3D chairbnd;
	public Rect3D chairsitbnd;
	public Rect3D chairclick;	//クリック入力判定
	public int chairtype;
	public float dbedpos;
	/**
	 * Bit 0x01 is set by a "chair" param and bit 0x02 by a "bed" param; both can be set on one
	 * model.
	 */
	byte chairkind;
	public int clicknum;
	public Rect3D[] clickbnd;
	public Rect3D tablebnd;
	public Rect3D tablebnd2;
	public boolean isChair() {
		if((chairkind & 0x01) != 0) return true;
		return false;
	}
	public boolean isBed() {
		if((chairkind & 0x02) != 0) return true;
		return false;
	}
	public int parentid = -1;
	PlayerModel parent;
	public int limitnum;
	public String limitkey;
	int starttime;
	public int timelimit;
	boolean locktimecount;
	int lasttime;
	public boolean enablescore;
	Vector3D effectvector;
	int effectstate;
	int effecttype;
	int effecttarget;
	public boolean avoidparentatk;
	public boolean avoidparentcol;
	public boolean movecollisionenable;
	final Vector3D colvec = new Vector3D();
	
	public boolean isDead() { if(HP <= 0) return true; return false;}
	
	/**
	 * Fixed action step in milliseconds; updateAction runs as many 20 ms steps as the elapsed time
	 * allows.
	 */
	static final int updateFrameCount = 20;

	/**
	 * Starts in group 7 with the static action, so the item does not move until an action event or
	 * movecollisionenable switches it.
	 */
	public ItemModel() {
		setGroup(7);
		action = staticaction;
	}
	
	//開始
	public void start(int t) {
		super.start(t);
		time = t;
		starttime = t;
		startScript("start");
	}
	
	public String getName() {
		return name;
	}
	
	public String getLimitKey() {
		return limitkey;
	}
	
	public boolean lockScriptEnabled() {
		return lockscript;
	}

	/**
	 * Clears path so getProperties sends the context instead. The vehicle's scale is applied to
	 * the collision radius, the foot length and the model scale, e.g. a scale of 2 with bounds r
	 * 0.5 gives colr 1.
	 */
	public void setVehicleContext(VehicleContext c) {
		ctx = c;
		path = null;
		itemdata = GameSetting.getSetting().getVehicle(c.vehicleid);
		float sc = itemdata.scale;
		setData(itemdata.getScriptModelData());
		envboxbody.expand(0.1f);
		colr = data.bounds.r*sc;
		footy = .1f;
		footy = envboxbody.y+.0f;
		footlen = data.bounds.s*sc+.0f;
		scale.set(sc, sc, sc);
		
		HP = c.HP;
	}
	
	/**
	 * Clears ctx, so isPickable returns false and the ctx-dependent branches in attack, update and
	 * FollowAction are skipped. A missing data entry falls back to an empty model with a 0.5-unit
	 * box.
	 */
	public void setDataPath(String p) {
		path = p;
		ctx = null;
		ScriptModelData d = (ScriptModelData)getStage().getStageData().getObjectData(p);
		if(d == null) {
			d = new ScriptModelData();
			d.bounds.set(0, 0, 0, .5f, .5f, .5f);
		}
		setData(d);
		envboxbody.expand(0.2f);
		colr = data.bounds.r;
		footy = .1f;
		footy = envboxbody.y+.0f;
		footlen = data.bounds.s+.0f;
	}
	
	public void setMyRoomLayout(MyRoomData.Layout lo) {
		MyRoomFurniture f = GameSetting.getSetting().getFurniture(lo.fid);
		setDataPath(f.path);
		editMyRoomLayout(lo);
	}
	
	public void editMyRoomLayout(MyRoomData.Layout lo) {
		layout = lo;
		pos.set(lo.x, lo.y, lo.z);
		// The layout direction counts eighths of a turn, e.g. lo.dir 2 gives 2 * pi * 0.25 = pi/2,
		// a quarter turn about Y.
		dir = lo.dir * (float)Math.PI * .25f;
		//家具による処理
		KMethod km = getKMethod("setlayout");
		if(km != null) {
			startScript(km);
		}
		updateMatrix();
		updateBounds();
	}
	
	public MyRoomData.Layout getMyRoomLayout() {
		return layout;
	}
	
	/**
	 * Each param is read only when it has the expected type, so a missing or mistyped key leaves
	 * the current field value in place; chairbnd and the other fields are not reset when the data
	 * changes.
	 */
	public void setData(ScriptModelData d) {
		super.setData(d);
		Object _chair = (d.params == null) ? null : d.params.get("chair");
		if(_chair instanceof Rect3D) {
			chairbnd = (Rect3D)_chair;
			chairsitbnd = (Rect3D)_chair;
			chairkind |= 1;
		}
		Object _chair_sit = (d.params == null) ? null : d.params.get("chair_sit");
		if(_chair_sit instanceof Rect3D) {
			chairsitbnd = (Rect3D)_chair_sit;
		}
		Object _chairtype = (d.params == null) ? null : d.params.get("chairtype");
		if(_chairtype instanceof Number) {
			chairtype = ((Number)_chairtype).intValue();
		}
			// The bed keys are read after the chair keys, so when a model has both, the bed box,
			// lie box and bedtype overwrite the chair values.
			_chair = (d.params == null) ? null : d.params.get("bed");
			if(_chair instanceof Rect3D) {
				chairbnd = (Rect3D)_chair;
				chairsitbnd = (Rect3D)_chair;
				chairkind |= 2;
			}
			_chair_sit = (d.params == null) ? null : d.params.get("bed_lie");
			if(_chair_sit instanceof Rect3D) {
				chairsitbnd = (Rect3D)_chair_sit;
			}
			Object _dbedpos = (d.params == null) ? null : d.params.get("bed_double");
			if(_dbedpos instanceof Number) {
				dbedpos = ((Number)_dbedpos).floatValue();
			}
			_chairtype = (d.params == null) ? null : d.params.get("bedtype");
			if(_chairtype instanceof Number) {
				chairtype = ((Number)_chairtype).intValue();
			}
		Object _collisionenable = (d.params == null) ? null : d.params.get("collisionenable");
		if(_collisionenable instanceof String) {
			movecollisionenable = ((String)_collisionenable).equals("true");
		}
		Object _avoidparentcol = (d.params == null) ? null : d.params.get("avoidparentcol");
		if(_avoidparentcol instanceof Number) {
			avoidparentcol = (((Number)_avoidparentcol).intValue() == 1);
		}
		clicknum = 0;
		// Reads click0 to click4 in order and stops at the first one that is missing or not a
		// Rect3D, so a gap such as no click1 hides click2 and later; clicknum counts the boxes
		// kept.
		for(int l = 0;l < 5;l++){
		Object _click = (d.params == null) ? null : d.params.get("click"+l);
			if(!(_click instanceof Rect3D)) break;
			if(clickbnd == null) {
				clickbnd = new Rect3D[5];
			}
			clickbnd[clicknum] = (Rect3D)_click;
			clicknum++;
		}
		Object _table = null;
		// "table" takes priority; "table_stack" is consulted only when "table" is absent.
		if(d.params != null) {
			_table = d.params.get("table");
			if(_table == null) _table = d.params.get("table_stack");
		}
		if(_table instanceof Rect3D) {
			tablebnd = (Rect3D)_table;
		}
		Object _table2 = (d.params == null) ? null : d.params.get("table2");
		if(_table2 != null && _table2 instanceof Rect3D) {
			tablebnd2 = (Rect3D)_table2;
		}
		// An "HP" param also turns on damage-hit judgment, which makes check() report the item as
		// hittable; "HP_nojudge" sets HP without that and, being read second, wins when both
		// exist.
		Object _hp = (d.params == null) ? null : d.params.get("HP");
		if(_hp instanceof Number) {
			HP = ((Number)_hp).intValue();
			setJudgmentKind(JUDGE_DAMAGE_HIT);
		}
		Object _hp_nj = (d.params == null) ? null : d.params.get("HP_nojudge");
		if(_hp_nj instanceof Number) {
			HP = ((Number)_hp_nj).intValue();
		}
		//エフェクト
		Object efxvec = (d.params == null) ? null : d.params.get("efxvec");
		if(efxvec instanceof Vector3D) {
			effectvector = (Vector3D)efxvec;
		}
		Object efxstate = (d.params == null) ? null : d.params.get("efxstate");
		if(efxstate instanceof Number) {
			effectstate = ((Number)efxstate).intValue();
		}
		Object efxtype = (d.params == null) ? null : d.params.get("efxtype");
		if(efxtype instanceof Number) {
			effecttype = ((Number)efxtype).intValue();
		}
		Object efxtar = (d.params == null) ? null : d.params.get("efxtar");
		if(efxtar instanceof Number) {
			effecttarget = ((Number)efxtar).intValue();
		}
		
	}

	/**
	 * Builds the sync record that setProperties consumes: a vehicle item sends its context, any
	 * other item sends its path and option. The entry name is included only for NPC-linked items
	 * with a stage entry.
	 */
	public AmpedProperty getProperties() {
		AmpedProperty.Item t = new AmpedProperty.Item();
		t.id = getID();
		if(ctx != null) {
			t.ctx = ctx;
		}else {
			t.path = path;
			t.option = option;
		}
		t.HP = HP;
		t.x = pos.x;
		t.y = pos.y;
		t.z = pos.z;
		t.dir = dir;
		t.parentid = parentid;
		t.enablecollision = enablecolparts;
		t.enablescore = enablescore;
		t.bounddisable = bounddisable;
		t.avoidparentatk = avoidparentatk;
		t.npcid = npcid;
		if(npcid >= 0 && stageEntry != null) {
			t.entryName = stageEntry.name;
		}
		return t;
	}

	/**
	 * Mirrors getProperties. Loading the context or path first reruns setData, which can overwrite
	 * HP, so the synced HP and position are applied afterwards and the matrix and bounds are
	 * rebuilt last.
	 */
	public void setProperties(AmpedProperty.Item t) {
		if(t.ctx != null) {
			setVehicleContext(t.ctx);
		}else {
			setDataPath(t.path);
			setOption(t.option);
		}
		HP = t.HP;
		pos.set(t.x, t.y, t.z);
		dir = t.dir;
		parentid = t.parentid;
		enablecolparts = t.enablecollision;
		enablescore = t.enablescore;
		bounddisable = t.bounddisable;
		avoidparentatk = t.avoidparentatk;
		npcid = t.npcid;
		if(npcid >= 0 && t.entryName != null) {
			stageEntry = stage.getStageData().getEntry(t.entryName);
		}
		updateMatrix();
		updateBounds();
	}

	/**
	 * The rotation always comes from dir about the Y axis. With extmat the item is placed relative
	 * to that matrix, otherwise at its world position; rotation and scale are applied after the
	 * translation.
	 */
	public void updateMatrix() {
		Quaternion.getRotateQuaternion(dir, 0, 1, 0, rot);
		if(extmat != null) {
			mat.set(extmat);
			mat.translate(pos);
		}else {
			mat.init();
			mat.e[12] = pos.x;
			mat.e[13] = pos.y;
			mat.e[14] = pos.z;
		}
		mat.rotate(rot);
		mat.scale(scale);
	}
	
	public void updateBounds() {
		// The world box is the local box moved by the matrix translation only, so rotation and
		// scale do not change its extent.
		envbox.set(envboxbody).offset(mat.e[12],mat.e[13],mat.e[14]);
		super.updateBounds();
	}

	public void setItemAI(int aitype,Object arg) {
		itemai = ItemAI.createAI(aitype, arg, this);
		if(itemai != null) {
			itemai.start();
		}
	}
	
	public VehicleContext getVehicleContext() {
		return ctx;
	}
	
	public void setOption(Object _option) {
		option = _option;
		team = getTeam(option);
	}
	
	/**
	 * Reads the integer between "team=" and the next ";", e.g. "team=3;wpa=all;" gives 3.
	 * Non-string options, a missing key or unparsable text give -1, meaning no team.
	 */
	private int getTeam(Object _option) {
		if(!(_option instanceof String)) return -1;
		String op = (String)_option;
		int o1 = op.indexOf("team=");
		if(o1 < 0) return -1;
		int o2 = op.indexOf(";", o1);
		String wp = op.substring(o1+5, o2);
		try {
			return Integer.parseInt(wp);
		}catch(Exception ex) {}
		return -1;
	}
	
	public int getParentID() {
		return parentid;
	}
	
	/**
	 * The parent model is looked up once and cached; a parentid of -1 always gives null.
	 */
	public PlayerModel getParent() {
		if(parentid == -1) return null;
		if(parent != null) return parent;
		return parent = (PlayerModel)stage.getPlayerForModelID(parentid);
	}
	
	//タイマーを停止するかどうか
	public void lockTimeCount(boolean b) {
		locktimecount = b;
		lasttime = 0;	//リセット
	}
	
	/**
	 * Returns a push vector for a target at p with model id tid, or null. A nonzero effectstate
	 * must share a bit with state; effecttarget 1 excludes the parent, and 2 also excludes members
	 * of the parent's nonzero group.
	 */
	public Vector3D getEfxVec(int state,Vector3D p,int tid) {
		if(effectvector == null) return null;
		if(effectstate != 0 && (effectstate & state) == 0) return null;
		if(effecttarget == 1) {
			if(tid == parentid) return null;
		}else if(effecttarget == 2) {
			if(tid == parentid) return null;
			PlayerModel pm = (PlayerModel)stage.getPlayerForModelID(parentid);
			PlayerModel tm = (PlayerModel)stage.getPlayerForModelID(tid);
			if(pm != null && tm != null && pm.getGroup() != 0 && tm.getGroup() != 0 && pm.getGroup() == tm.getGroup()) return null;
		}
		// Type 1 pushes horizontally from p toward the item's position, with length
		// effectvector.z; targets closer than 0.02 get nothing.
		if(effecttype == 1) {
			Vector3D v = v3_1.set(pos.x, 0, pos.z).sub(p.x, 0, p.z);
			if(v.length() >= 0.02f) {
				return v.normalize().scale(effectvector.z);
			}else {
				return null;
			}
		}
		// Otherwise effectvector is rotated about Y by dir, e.g. with dir pi/2 a vector (1,0,0)
		// becomes (0,0,-1). The result lives in the shared v3_1, so callers must use it before the
		// next call.
		v3_1.set(
			(float)(effectvector.x * Math.cos(dir) + effectvector.z * Math.sin(dir)),
			effectvector.y,
			(float)(-effectvector.x * Math.sin(dir) + effectvector.z * Math.cos(dir))
		);
		return v3_1;
	}
	
	//判定
	protected int updateAttacks(int dt) {
		int jg = super.updateAttacks(dt);
		judgment(jg);
		return jg;
	}
	
	/**
	 * Takes the pre-update position and ground part so the platform-follow step can compare them
	 * after the action has run.
	 */
	public boolean update() {
		super.update();
		int dt = stage.getTime() - time;
		float px = pos.x;
		float py = pos.y;
		float pz = pos.z;
		StagePartsModel pg = groundparts;
		updateItemContext();
		updateTime();

		updateAction();
		ringoutCheck();

		if(colparts != null) {
			colparts.update(mat);
		}
		// Clears the hit latches only if they were read since the last clear.
		if(checked) {
			checked = false;
			attacked = damaged = false;
		}
		//動く足場に乗っている場合は足場に合わせて移動する
		if (groundparts != null && groundparts.movingitem) {
			if (groundparts == pg) {
				float fdt = (float) dt * 0.001f;
				v3_1.set(groundlocalpos).transform(groundparts.mat)
						.sub(px, py, pz).scale(1f / fdt);
				v3_1.y = 0;
				// The horizontal carry velocity is rejected if NaN, if speed squared times the
				// step reaches 2, or if it is below 0.01 per second. The velocity v is saved and
				// restored because move() uses it.
				if (!Float.isNaN(v3_1.x) && !Float.isNaN(v3_1.z)
						&& v3_1.lengthSq() * fdt < 2f
						&& v3_1.lengthSq() >= 0.0001f) {
					float oldvx=v.x,oldvy=v.y,oldvz=v.z;
					Polygon[] p = getStage().getStagePolygons(envbox, v3_1, fdt, parentid);
					move(v3_1, fdt, p);
					v.set(oldvx,oldvy,oldvz);
				}
			}
			// Re-stores the local position against the platform's current matrix for the next
			// frame.
			groundparts.mat.invert(m_1);
			groundlocalpos.set(pos).transform(m_1);
		}

		return alive;
	}
	
	/**
	 * Counts down a vehicle item's context life by the time since the last action step. On the
	 * server a result of 0 breaks the item; items without a context or with life 0 return -1.
	 */
	int updateItemContext() {
		if (ctx != null && ctx.life != 0) {
			int i = ctx.countDown(getStage().getTime() - time, true);
			if (i == 0 && getStage().isServer()) {
				broken();
			}
			return i;
		}
		return -1;
	}
	
	/**
	 * Server-only time limit measured from starttime; 0 means no limit.
	 */
	void updateTime() {
		if(!getStage().isServer() || timelimit == 0) return;
		// While the timer is locked, each frame adds the time since the previous frame to the
		// limit, e.g. frames at 1000 and 1020 extend it by 20. lockTimeCount resets lasttime so
		// the first locked frame only records the time.
		if(locktimecount) {
			if(lasttime != 0) {
				timelimit += getStage().getTime() - lasttime;
			}
			lasttime = getStage().getTime();
			return;
		}
		// On expiry it sends the same events as broken(): script event 73 for a "broken" script,
		// otherwise event 66.
		if(getStage().getTime() - starttime > timelimit) {
			KMethod km = getKMethod("broken");
			//スクリプトがない場合は正常破棄
			if(km != null) {
				ItemScriptEvent e = ItemScriptEvent.create(this, km.idx, 0, null);
				e.id = 73;
				getStage().sendEvent(e);
			}else {
				getStage().sendEvent(BasicAmpedEvent.create(getID(), 66));
			}
			//一度送ったら再度送らないように
			timelimit = 0;
		}
	}
	
	/**
	 * Runs fixed 20 ms steps, e.g. 65 ms elapsed gives 3 steps, advances time by 60 and carries
	 * the other 5 ms over. After more than 50 steps' worth of delay, only one step runs and the
	 * backlog is dropped.
	 */
	void updateAction() {
		int frameCount = (getStage().getTime() - time)/updateFrameCount;
		if (frameCount > 50) {
			frameCount = 1;
			time = getStage().getTime() - updateFrameCount;
		}
		for(int f=0;f<frameCount;f++) {
			updateAction(updateFrameCount);
			time += updateFrameCount;
		}
		
		if(itemai != null) itemai.update(updateFrameCount);
	}
	
	void updateAction(int dt) {
		// Turns dir toward rotdir at rotspd radians per second by the shortest signed angle; when
		// the remaining angle fits in this step it snaps to the target and stops turning.
		if(rotspd != 0) {
			float d = KMath.unitdir(dir);
			float td = KMath.unitdir(rotdir);
			float sd = KMath.getSubDir(d,td);
			float dlen = Math.abs(sd);
			float dspd = rotspd * ((float)dt * 0.001f);
			// For example, rotspd pi over a 20 ms step turns about 0.063 rad.
			if(dspd < dlen) {
				dir = d + dspd * ((sd < 0) ? -1 : 1);
			}else {
				dir = td;
				rotspd = 0;
			}
		}
		action.update((float)dt * 0.001f);
		
		updateMatrix();
		updateBounds();
	}

	boolean ringoutcheck = true;
	//場外判定はサーバーのみが行う
	public void ringoutCheck(boolean b) {
		ringoutcheck = b;
	}
	
	/**
	 * Only the server checks the ring, and only for live items with ringoutcheck on; leaving the
	 * ring hands control to the current action's checkRingout.
	 */
	public void ringoutCheck() {
		if(!alive) return;
		if(!ringoutcheck) {
			return;
		}
		if(getStage().isServer()) {
			boolean b = getStage().ringContains(pos.x,pos.y,pos.z);
			if(!b) {
				action.checkRingout();
			}
		}
	}
	
	public Attack attack(Vector3D lpos,AttackParam ap,AttackParam expap) {
		return attack(lpos,ap,expap,0);
	}

	/**
	 * For vehicle items the hit is credited to the context's last owner. Weapon contexts mark the
	 * attack with button 10, which isWeakpointDamage accepts for "item" weak points. Attribute 0
	 * inherits the followed attack's attribute.
	 */
	public Attack attack(Vector3D lpos,AttackParam ap,AttackParam expap, int flags) {
		Attack a = super.attack(lpos,ap,expap,flags);
		if(ctx != null && a != null) {
			a.attacker = getStage().getModel(ctx.lastowner);
			if(ctx.weapon) a.ap.button = 10;
			if(followingattack != null) {
				if(a.ap.attr == 0) a.ap.attr = followingattack.ap.attr;
			}
		}
		return a;
	}
	/**
	 * Same as attack but with none of the vehicle-owner, weapon or attribute adjustments.
	 */
	public Attack trapAttack(Vector3D lpos,AttackParam ap,AttackParam expap) {
		Attack a = super.attack(lpos,ap,expap,0);
		return a;
	}
	
	public void avoidAttack(int dt,int type) {
		avoidattacktime = time + dt;
	}
	
	/**
	 * Returns false when the hit is refused. Lounge mode, a dead item, the parent's own attacks
	 * when avoidparentatk is set and same-group attacks without teamattack are refused first.
	 */
	public boolean giveDamage(AttackParam ap,Vector3D q,Vector3D w,AmpedModel attacker) {
		if(getStage().isLoungeMode()) return false;
		if(HP <= 0) return false;
		//親の攻撃を食らわないように
		if(avoidparentatk && ap.itemteamatkcheck) {
			if(attacker.getID() == parentid) return false;
		}
		if(getGroup() == attacker.getGroup()) {
			if(!ap.teamattack) return false;
		}
		// Clients accept the hit without further checks; HP changes and events come only from the
		// server.
		if(!getStage().isServer()) {
			return true;
		}
		if(ap.isJewelAttack()) {
			//宝石系の攻撃は当たり判定を行わない
			return false;
		}
		// An item whose weak point is "down" takes only down attacks, and every other item refuses
		// them.
		int wpa = getWeakpointAttack();
		if(wpa == WEAK_POINT_ATTACK_DOWN) {
			//ダウン攻撃以外は受け付けない
			if(!ap.downattack) return false;
		}else {
			if(ap.downattack) return false;
		}
		// After each accepted hit, avoidAttack blocks further hits for 120 ms of item time.
		if(time < avoidattacktime) return false;
		// An item with a team ignores attackers whose group or item team equals that team.
		if(team != -1 && team == attacker.getGroup()) return false;
		if(team != -1 && attacker instanceof ItemModel && team == ((ItemModel)attacker).team) return false;
		// Attribute 7 always yields a guard reaction (hsflag 5) without HP loss, and the attacker
		// is told of the guarded hit.
		if(ap.attr == 7) {
			sendEvent(ItemAttackedEvent.create(getID(),HP,0,5,w,v3_1.set(q).sub(mat.e[12],mat.e[13],mat.e[14]),ap.hitefx));
			attacker.attackHit(this, ap, 0, ap.hitscp, 5);
		}else {
			//弱点チェック
			int weak;
			// -1 refuses the hit entirely; 0 accepts it as a guard, except that finish-type weak
			// points hit by a finish tech set damaged and send hsflag 0.
			if ((weak = isWeakpointDamage(ap,attacker)) <= 0) {
				if(weak == -1) {
					return false;
				}
				if(attacker instanceof ItemModel) {
					if(ap.damage > 0) {
						sendEvent(ItemAttackedEvent.create(getID(),HP,0,5,w,v3_1.set(q).sub(mat.e[12],mat.e[13],mat.e[14]),ap.hitefx));
					}
				}else {
					if(!isAttackFinish(ap)) {
						sendEvent(ItemAttackedEvent.create(getID(),HP,0,5,w,v3_1.set(q).sub(mat.e[12],mat.e[13],mat.e[14]),ap.hitefx));
					}else if(isAttackFinish(ap)){
						damaged = true;
						sendEvent(ItemAttackedEvent.create(getID(),HP,0,0,w,v3_1.set(q).sub(mat.e[12],mat.e[13],mat.e[14]),ap.hitefx));
					}
				}
			}else {
				if (ap.damage > 0) {
					// Damage is ap.itemdamage or 10 when that is 0, floored at 0, e.g. HP 30 with
					// itemdamage 0 drops to 20. An HP of exactly 10000 is never reduced.
					if(HP != 10000) HP = Math.max(HP - ((ap.itemdamage != 0) ? ap.itemdamage : 10), 0);
					damaged = true;
					sendEvent(ItemAttackedEvent.create(getID(),HP,0,0,w,v3_1.set(q).sub(mat.e[12],mat.e[13],mat.e[14]),ap.hitefx));
					if(attacker instanceof PlayerModel) {
						if (getStage().isTeamStreetfightMode()) {
							attacker.attackHit(this, ap, 10, ap.hitscp, 0);
						} else {
							attacker.attackHit(this, ap, 0, ap.hitscp, 0);
						}
					}
				}
			}
		}
		// Every accepted hit, even with no HP loss, opens the avoid window, sets the attacked
		// latch and runs stage rule 10 if HP is 0 or below, otherwise rule 9.
		avoidAttack(120,0);
		attacked = true;
		if(HP <= 0) {
			getStage().processStageRule(10,attacker,this);
		}else {
			getStage().processStageRule(9,attacker,this);
		}
		return true;
	}

	/**
	 * Indexes must equal the WEAK_POINT_ATTACK_ constants below, since getWeakpointAttack(String)
	 * returns the array index of the matched name.
	 */
	private static final String weakpoint[] = new String[]{
			"none",
			"all",
			"weak",
			"strong",
			"jump",
			"dash",
			"finish",
			"finish_sp1",
			"finish_sp2",
			"finish_sp3",
			"item",
			"rocket",
			"flawless",
			"carry_bomb",
			"player",
			"down",
			"fire",
			"elec",
			"ice",
			"wind",
			"c_fire",
			"c_ice",
			"c_elec",
			"c_earth",
			"one_break"
	};
	
	public final static int WEAK_POINT_ATTACK_ALL = 1;
	public final static int WEAK_POINT_ATTACK_WEAK = 2;
	public final static int WEAK_POINT_ATTACK_STRONG = 3;
	public final static int WEAK_POINT_ATTACK_JUMP = 4;
	public final static int WEAK_POINT_ATTACK_DASH = 5;
	public final static int WEAK_POINT_ATTACK_FINISH = 6;
	public final static int WEAK_POINT_ATTACK_FINISH_SPECIAL1 = 7;
	public final static int WEAK_POINT_ATTACK_FINISH_SPECIAL2 = 8;
	public final static int WEAK_POINT_ATTACK_FINISH_SPECIAL3 = 9;
	public final static int WEAK_POINT_ATTACK_ITEM = 10;
	public final static int WEAK_POINT_ATTACK_ITEM_VEHICLE_ROCKET = 11;
	public final static int WEAK_POINT_ATTACK_FLAWLESS = 12;
	public final static int WEAK_POINT_ATTACK_CARRY_BOMB = 13;
	public final static int WEAK_POINT_FROM_PLAYERS = 14;
	public final static int WEAK_POINT_ATTACK_DOWN = 15;
	//エレメント
	public final static int WEAK_POINT_ATTACK_FIRE = 16;
	public final static int WEAK_POINT_ATTACK_ELEC = 17;
	public final static int WEAK_POINT_ATTACK_ICE = 18;
	public final static int WEAK_POINT_ATTACK_WIND = 19;
	//クロスエレメント
	public final static int WEAK_POINT_ATTACK_CROSS_FIRE = 20;
	public final static int WEAK_POINT_ATTACK_CROSS_ICE = 21;
	public final static int WEAK_POINT_ATTACK_CROSS_ELEC = 22;
	public final static int WEAK_POINT_ATTACK_CROSS_EARTH = 23;
	public final static int WEAK_POINT_ATTACK_ONE_BREAK = 24;
	
	//戻り値 1:ダメージ有効 / 0:ダメージなし / -1:攻撃が当たらない
	private int isWeakpointDamage(AttackParam ap,AmpedModel attacker) {
		int wpa = getWeakpointAttack();
		switch(wpa) {
		case WEAK_POINT_ATTACK_ITEM:
			if(ap.button == 10) return 1;
			break;
		case WEAK_POINT_ATTACK_ITEM_VEHICLE_ROCKET:
			if(isWeakpointRocketAttack(ap)) return 1;
			break;
		case 0:
		case WEAK_POINT_ATTACK_ALL:
			return 1;
		case WEAK_POINT_ATTACK_CARRY_BOMB:
			if(isWeakpointBombAttack(ap)) return 1;
			break;
		case WEAK_POINT_ATTACK_FLAWLESS:
			return 0;	//無敵
		case WEAK_POINT_ATTACK_DOWN:
			if(ap.downattack) return 1;	//ダウン攻撃のみ受け付ける
			return -1;
		case WEAK_POINT_ATTACK_FIRE:
			if(ap.attr == 6) return 1;	//ファイヤ
			return -1;
		case WEAK_POINT_ATTACK_ELEC:
			if(ap.attr == 2) return 1;	//エレキ
			return -1;
		case WEAK_POINT_ATTACK_ICE:
			if(ap.attr == 3) return 1;	//アイス
			return -1;
		case WEAK_POINT_ATTACK_WIND:
			if(ap.attr == 5) return 1;	//ウインド
			return -1;
		case WEAK_POINT_ATTACK_CROSS_FIRE:
			if(ap.attr == 16) return 1;	//クロスファイヤ
			break;
		case WEAK_POINT_ATTACK_CROSS_ICE:
			if(ap.attr == 17) return 1;	//クロスアイス
			break;
		case WEAK_POINT_ATTACK_CROSS_ELEC:
			if(ap.attr == 18) return 1;	//クロスエレキ
			break;
		case WEAK_POINT_ATTACK_CROSS_EARTH:
			if(ap.attr == 19) return 1;	//クロスアース
			break;
		}
		// Weak points tied to player techs need ap.tech; without it, or when no case matches, the
		// hit counts as a guard (0).
		if(ap.tech == null) return 0;
		switch(wpa) {
		case WEAK_POINT_FROM_PLAYERS:
			//NPC以外のプレイヤーの攻撃のみ当たる
			if(attacker instanceof PlayerModel && ((PlayerModel)attacker).getNPCID() < 0) return 1;
			return -1;
		case WEAK_POINT_ATTACK_WEAK:
			if(ap.tech.data.button == 1) return 1;
			break;
		case WEAK_POINT_ATTACK_STRONG:
			if(ap.tech.data.button == 2) return 1;
			break;
		case WEAK_POINT_ATTACK_JUMP:
			if(ap.tech.data.states == 0x110) return 1;
			break;
		case WEAK_POINT_ATTACK_DASH:
			if(ap.tech.data.states == 0x8) return 1;
			break;
		case WEAK_POINT_ATTACK_FINISH:
			if((ap.tech.data.button == 5)
			&& ap.groggydamage != 0
			&& (ap.tech.data.requires == 0 || (ap.tech.data.requires & 0x2000) != 0 || (ap.tech.data.requires & 0x4000) != 0)
			) return 1;
			break;
		case WEAK_POINT_ATTACK_FINISH_SPECIAL1:
			if((ap.tech.data.button == 5) && ((ap.tech.data.requires & 0x2000) != 0) && (ap.groggydamage != 0)) return 1;
			break;
		case WEAK_POINT_ATTACK_FINISH_SPECIAL2:
			if((ap.tech.data.button == 5) && ((ap.tech.data.requires & 0x4000) != 0) && (ap.groggydamage != 0)) return 1;
			break;
		case WEAK_POINT_ATTACK_FINISH_SPECIAL3:
			if((ap.tech.data.button == 5) && ((ap.tech.data.requires & 0x8000) != 0) && (ap.groggydamage != 0)) return 1;
			break;
		// Damage counts only under CoreRule, while the rule reports that this stage entry has not
		// been broken by this attacker.
		case WEAK_POINT_ATTACK_ONE_BREAK:
			if (getStage().rule instanceof CoreRule) {
				CoreRule rule = (CoreRule) getStage().rule;
				if(!rule.isBreak(stageEntry.name, attacker.getID())) {
					return 1;
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * Maps the text between "wpa=" and the next ";" to its index in weakpoint, e.g. "wpa=down;"
	 * gives 15, WEAK_POINT_ATTACK_DOWN. A null string, a missing key or an unknown name gives 0.
	 */
	public static int getWeakpointAttack(String op) {
		if(op == null) return 0;
		int o1 = op.indexOf("wpa=");
		if(o1 < 0) return 0;
		int o2 = op.indexOf(";", o1);
		String wp = op.substring(o1+4, o2);
		for(int i=0;i<weakpoint.length;i++) {
			if(wp.equals(weakpoint[i])) {
				return i;
			}
		}
		return 0;
	}
	
	//オプション「wpa=...;」から弱点攻撃の種類を取得
	public int getWeakpointAttack() {
		String op = null;
		if(option instanceof Object[]) {
			Object[] o = (Object[])option;
			for(int i=0;i<o.length;i++) {
				if(o[i] instanceof String) {
					op = (String)o[i];
					break;
				}
			}
		}else if(option instanceof String) {
			op = (String)option;
		}
		return getWeakpointAttack(op);
	}
	
	private boolean isWeakpointRocketAttack(AttackParam ap) {
		if(ap.attr == 8) return true;
		return false;
	}
	private boolean isWeakpointBombAttack(AttackParam ap) {
		if(ap.attr == 13) return true;
		return false;
	}
	
	/**
	 * True only for finish-type weak points hit by a tech whose button is 5; other tech conditions
	 * are not checked here.
	 */
	private boolean isAttackFinish(AttackParam ap) {
		if(ap.tech == null) return false;
		switch(getWeakpointAttack()) {
		case WEAK_POINT_ATTACK_FINISH:
		case WEAK_POINT_ATTACK_FINISH_SPECIAL1:
		case WEAK_POINT_ATTACK_FINISH_SPECIAL2:
		case WEAK_POINT_ATTACK_FINISH_SPECIAL3:
			if(ap.tech.data.button == 5) return true;
		}
		return false;
	}
	
	/**
	 * Needs a vehicle context, since it zeroes ctx.life directly. A "broken" script is run through
	 * event 73, which delays the kill by 5 seconds; otherwise event 66 kills the item at once.
	 */
	public void broken() {
		ctx.life = 0;
		KMethod km = getKMethod("broken");
		//スクリプトがない場合は正常破棄
		if(km != null) {
			ItemScriptEvent e = ItemScriptEvent.create(this, km.idx, 0, null);
			e.id = 73;
			getStage().sendEvent(e);
		}else {
			getStage().sendEvent(BasicAmpedEvent.create(getID(), 66));
		}
	}

	//攻撃のスコアを加算する
	public void attackHit(AmpedModel m, AttackParam ap,int damage, String hs, int hsflag) {
		attackHit(m, ap, damage, hs, hsflag, false, 0);
	}
	/**
	 * Score goes to the parent player when scoring is on for this item or the stage. A hit by a
	 * non-null model stores its id for the attack judgment, and a defended hit arms the guard
	 * branch.
	 */
	public void attackHit(AmpedModel m, AttackParam ap,int damage, String hs, int hsflag, boolean scorewarranty, int diffHP) {
		if(enablescore || (getStage()!=null && getStage().isItemEnableScore())) {
			PlayerModel pt = getParent();	//親に加算
			if(pt != null) pt.attackHit(m, ap, damage, hs, hsflag);
		}
		if(m != null) {
			if(isJudgment(JUDGE_ATTACK_HIT) || isJudgment(JUDGE_ATTACK_GUARD)) {
				judgeArgi = m.getID();
				if(isJudgment(JUDGE_ATTACK_GUARD) && PlayerModel.isDefent(hsflag)) {
					guardcheck = true;
				}
			}
		}
	}

	
	/**
	 * Everything goes through the stage, and the result is always false.
	 */
	public boolean sendEvent(AmpedEvent e) {
		getStage().sendEvent(e);
		return false;
	}
	
	/**
	 * Logging runs only when the npcprocesseventlog setting is on, on a server in move-enabled
	 * lounge mode.
	 */
	public boolean processAmpedEvent(AmpedEvent e) {
		if(GameSetting.getSetting().npcprocesseventlog) {
			//トレース
			if(stage != null && stage.isServer() && stage.isMoveEnabledLoungeMode()) {
				String tlog = new String("ItemModel processAmpedEvent id:"+getID());
				tlog += "e.id:"+e.id;
				tlog += " srcid:"+e.srcid;
				tlog += " smode:"+stage.getStageMode();
				if(e.entry != null) {
					tlog += " eid:"+e.entry.entryid;
					tlog += " pid:"+e.entry.pid;
					PlayerModel tpm = (PlayerModel)stage.getPlayerForEntryID(e.entry.entryid);
					if(tpm != null && tpm.userinfo != null) {
						tlog += " epih:"+tpm.userinfo.useridhash;
					}
				}
				if(path != null) {
					tlog += " path:"+path;
				}
				tlog += " event:"+e.getClass();
				System.out.println(tlog);
			}
		}
		
		// Events 66, 71 and 73 remove the item outside move-enabled lounge mode: 66 at once, 71
		// and 73 after 5000 ms of item time. Event 34 overwrites HP from argi.
		switch(e.id) {
		//アクション
		case 65:
			return processItemActionEvent((ItemActionEvent)e);
		case 66:
			if(stage != null && !stage.isMoveEnabledLoungeMode()) {
				kill();
			}
			return false;
		case 73:
			if(stage != null && !stage.isMoveEnabledLoungeMode()) {
				kill((int)(time + 5000));
			}
		//スクリプト起動
		case 67:
			processScript((ItemScriptEvent)e);
			break;
		//ダメージ
		case 68:
			processDamage((ItemAttackedEvent)e);
			break;
		case 69:
			processItemState((BasicAmpedEvent)e);
			break;
		case 71:
			if(stage != null && !stage.isMoveEnabledLoungeMode()) {
				kill((int)(time + 5000));
			}
			break;
		case 72:
			return processDropStageItem((DropStageItemEvent) e);
		case 34:
			HP = ((BasicAmpedEvent)e).argi;
			break;
		}
		return false;
	}

	//スクリプトを処理
	void processScript(ItemScriptEvent e) {
		// Out-of-range or negative script indexes are ignored; the event's arguments are stored
		// before the method starts so the script can read them.
		int idx = e.scpid;
		if(script != null && idx >= 0 && idx < script.getKClass().methods.length) {
			KMethod km = script.getKClass().methods[idx];
			scpargi = e.argi;
			scpargv = e.argv;
			startScript(script,km,0);
		}
	}
	
	/**
	 * Converts the velocity into this step's displacement and sweeps a sphere of radius colr from
	 * the foot top (pos.y + footy + footlen). The returned vector comes from _move; RockAction
	 * reads its x and z to decide bounces.
	 */
	public Vector3D move(Vector3D _v,float fdt,Polygon[] p) {
		v.set(_v).scale(fdt);
		Vector3D ret = _move(pos.x,pos.y+footy+footlen,pos.z,colr,true,v,p,true,false);
		v.set(_v);
		return ret;
	}
	
	/**
	 * Applies the HP already decided by the server, so clients follow it. The hit point is rebuilt
	 * in world space in v3_1, and one of "destroy", "guard", "damagehitdir" or "damagehit" runs,
	 * in that order of priority.
	 */
	void processDamage(ItemAttackedEvent e) {
		HP = e.HP;
		v3_1.set(e.hx,e.hy,e.hz).add(mat.e[12],mat.e[13],mat.e[14]);
		if(HP <= 0) {
			startScript("destroy");
		}else if(e.hsflag == 5) {	//ガード
			startScript("guard");
		}else if(isJudgment(JUDGE_DAMAGE_HIT_DIR)) {
			//方向を0.05刻みに丸めて渡す
			float hx = (byte)(int)(e.vx*20) * 0.05f;
			float hy = (byte)(int)(e.vy*20) * 0.05f;
			float hz = (byte)(int)(e.vz*20) * 0.05f;
			scpargv = new Vector3D(hx,hy,hz);
			startScript("damagehitdir");
		}else {
			startScript("damagehit");
		}
	}
	
	/**
	 * args[0] is an int array whose first element picks the change: 0 countdown sync, 1 HP, 2
	 * rotation target.
	 */
	public void processItemState(BasicAmpedEvent e) {
		int i[] = (int[])e.args[0];
		switch(i[0]) {
		case 0:
			// Subtracts the time that passed since the sender's time stamp, e.g. sent at 1000 with
			// 5000 left and applied at item time 1200 gives 4800.
			ctx.countdown = i[2] - (time - i[1]);
			break;
		case 1:
			HP = i[1];
			break;
		case 2:
			rotdir = i[1] * ((float)Math.PI/180);
			rotspd = i[2] * ((float)Math.PI/180);
			break;
		}
	}
	
	/**
	 * Default script names, indexed by the JUDGE_ constants 0 to 8, so their order must match
	 * those values.
	 */
	private static final String[] scm_base = {
		"attackhit",
		"damagehit",
		"land",
		"approach",
		"approachtarget",
		"approachfloat",
		"damagehitdir",
		"approachfloatconstant",
		"attackguard",
	};
	/**
	 * Script name chosen for each judgment kind; filled by setJudgmentKind and read by evScript.
	 */
	private String scm_j[] = new String[9]; 
	
	private String getJudgeScript(int judge) {
		return scm_j[judge];
	}
	
	private int judgmentKind = 0;
	private float approachRange;	//判定が有効になる距離
	private float approachHeight;
	private float approachHeightOffset;
	private int judgeArgi;
	private Object judgeArgv;

	public final static int JUDGE_OFF = 0;
	public final static int JUDGE_ATTACK_HIT = 0;  // 攻撃が成功した
	public final static int JUDGE_DAMAGE_HIT = 1;  // ダメージを受けた
	public final static int JUDGE_LAND = 2;	// 着地した
	public final static int JUDGE_APPROACH = 3;  // プレイヤーが接近した
	public final static int JUDGE_APPROACH_TARGET = 4;  // 最も近いプレイヤーが接近した
	public final static int JUDGE_APPROACH_FLOAT = 5;
	public final static int JUDGE_DAMAGE_HIT_DIR = 6;  // ダメージを受けた(方向つき)
	public final static int JUDGE_APPROACH_FLOAT_CONSTANT = 7;
	public final static int JUDGE_ATTACK_GUARD = 8;	//攻撃を防御した
	public final static int JUDGE_KIND = 9;
	
	/**
	 * Each kind is one bit of judgmentKind, e.g. kind 3 tests bit 0x08.
	 */
	public boolean isJudgment(int kind) {
		if((judgmentKind & (0x01 << kind)) != 0) return true;
		return false;
	}

	/**
	 * A null name falls back to the default from scm_base.
	 */
	public void setJudgmentKind(int judgment,String scm) {
		judgmentKind |= (0x01 << judgment);
		scm_j[judgment] = (scm != null) ? scm : scm_base[judgment];
	}
	
	public void setJudgmentKind(int judgment) {
		setJudgmentKind(judgment, null);
	}
	
	public void clearJudgmentKind()  {
		judgmentKind = 0;
	}
	
	public void clearJudgmentKind(int judgment)  {
		judgmentKind &= ~(0x01 << judgment);
	}
	
	public void setJudgmentApproach(float r) {
		setJudgmentKind(JUDGE_APPROACH);
		approachRange = r;
	}
	
	public void setJudgmentApproachTarget(float r) {
		setJudgmentKind(JUDGE_APPROACH_TARGET);
		approachRange = r;
	}
	
	public void setJudgmentApproachFloat(float r) {
		setJudgmentKind(JUDGE_APPROACH_FLOAT);
		approachRange = r;
	}
	
	/**
	 * Like the floating approach, but a player counts only when the height difference from pos.y +
	 * offset is below height.
	 */
	public void setJudgmentApproachFloatConstant(float r,float height,float offset) {
		setJudgmentKind(JUDGE_APPROACH_FLOAT_CONSTANT);
		approachRange = r;
		approachHeight = height;
		approachHeightOffset = offset;
	}
	private void evScript(int kind) {
		evScript(kind, true);
	}
	private void evScript(int kind,boolean clear) {
		evScript(kind, 0, null, clear);
	}
	/**
	 * Starts the judgment's script on all peers through a script event when the script defines it,
	 * then by default clears that one kind so it fires once.
	 */
	private void evScript(int kind, int argi, Object argv, boolean clear) {
		if(script != null) {
			KMethod km = script.getKClass().getKMethod(getJudgeScript(kind));
			if(km != null) {
				getStage().sendEvent(ItemScriptEvent.create(this, km.idx, argi, argv));
			}
		}
		if(clear) {
			clearJudgmentKind(kind);
		}
	}
	
	/**
	 * Server-only; the first kind that fires returns and the rest wait for a later frame. The
	 * order is attack or guard, landing, approach, nearest-target approach, floating approach.
	 */
	protected int judgment(int attackInf) {
		if(!getStage().isServer()) return JUDGE_OFF;

		int hittype = -1;
		if(isJudgment(JUDGE_ATTACK_GUARD)) {
			if(guardcheck) {
				hittype = JUDGE_ATTACK_GUARD;
			}
			else {
				hittype = JUDGE_ATTACK_HIT;
			}
			guardcheck = false;
		}
		else if(isJudgment(JUDGE_ATTACK_HIT)) {
			hittype = JUDGE_ATTACK_HIT;
		}
		if(hittype >= 0) {
			// When updateAttacks reports 2, the script fires and all judgment kinds are cleared; 1
			// fires without clearing. Stored arguments are reset either way.
			if(attackInf == 2 || attackInf == 1) {
				if(attackInf == 2) {
					evScript(hittype, judgeArgi, judgeArgv, true);
					clearJudgmentKind();
				}
				else if(attackInf == 1) {
					evScript(hittype, judgeArgi, judgeArgv, false);
				}
				judgeArgi = 0;
				judgeArgv = null;
				return hittype;
			}
			judgeArgi = 0;
			judgeArgv = null;
		}
		if(isJudgment(JUDGE_DAMAGE_HIT)) {
		}
		if(isJudgment(JUDGE_LAND)) {
			if(isGround()) {
				evScript(JUDGE_LAND);
				return JUDGE_LAND;
			}
		}
		if(isJudgment(JUDGE_APPROACH)) {
			// Counts live players in range: under GuardianRule any group but 2, otherwise groups
			// up to 5. One such player is enough.
			AmpedModel m[] = getStage().getModels(pos, approachRange);
			int count = 0;
			for(int i=0;i<m.length && m[i] != null;i++) {
				if(m[i] instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel)m[i];
					if(pm.isDead()) continue;
					if(getStage().rule instanceof GuardianRule) {
						if(pm.getGroup() != 2) {
							++count;
						}
					}else {
						if(pm.getGroup() <= 5) {
							++count;
						}
					}
				}
			}
			if(count > 0) {
				evScript(JUDGE_APPROACH);
				return JUDGE_APPROACH;
			}
		}
		// Picks the live player in groups 0 to 5 closest in XZ, skipping the parent and the
		// parent's nonzero group, and passes its id and a copy of its position to the script.
		if(isJudgment(JUDGE_APPROACH_TARGET)) {
			AmpedModel m[] = getStage().getModels(pos, approachRange);
			PlayerModel target = null;
			PlayerModel pt = getParent();
			float length = 10000.f;
			Vector3D v = new Vector3D();
			for(int i=0;i<m.length && m[i] != null;i++) {
				if(m[i] instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel)m[i];
					if(pm.isDead()) continue;
					if(pm.getGroup() < 0 || pm.getGroup() > 5) continue;
					if(pt != null && pm.getID() == pt.getID()) continue;	//親には反応しない
					if(pt != null && pt.getGroup() != 0 && pm.getGroup() == pt.getGroup()) continue;
				
					Vector3D.velocity(pos, pm.pos, v).y = 0.f;
					if(length > v.lengthSq()){
						target = pm;
						length = v.lengthSq();
					}
				}
			}
			if(target != null) {
				evScript(JUDGE_APPROACH_TARGET,target.getID(),new Vector3D(target.pos),true);
				return JUDGE_APPROACH_TARGET;
			}
		}
		if(isJudgment(JUDGE_APPROACH_FLOAT) || isJudgment(JUDGE_APPROACH_FLOAT_CONSTANT)) {
			AmpedModel m[] = getStage().getModels(pos, approachRange);
			PlayerModel target = null;
			PlayerModel pt = getParent();
			float length = 10000.f;
			Vector3D v = new Vector3D();
			for(int i=0;i<m.length && m[i] != null;i++) {
				if(m[i] instanceof PlayerModel) {
					PlayerModel pm = (PlayerModel)m[i];
					if(pm.isDead()) continue;
					if(pm.getGroup() < 0 || pm.getGroup() > 5) continue;
					if(pt != null && pm.getID() == pt.getID()) continue;	//親には反応しない
					if(pt != null && pt.getGroup() != 0 && pm.getGroup() == pt.getGroup()) continue;
					// Only players whose state has any bit of 0x710 set are considered for the
					// floating approach kinds.
					if((pm.state & 0x710) != 0) {
						if(isJudgment(JUDGE_APPROACH_FLOAT)) {
							Vector3D.velocity(pos, pm.pos, v).y = 0.f;
							if(length > v.lengthSq()){
								target = pm;
								length = v.lengthSq();
							}
						}else if(isJudgment(JUDGE_APPROACH_FLOAT_CONSTANT)) {
							//高さの差も判定する
							Vector3D postemp = new Vector3D(pos);
							postemp.y+=approachHeightOffset;
							Vector3D.velocity(postemp, pm.pos, v);
							float height = Math.abs(v.y);
							v.y = 0.f;
							
							if(length > v.lengthSq() && height<approachHeight){
								target = pm;
								Vector3D.velocity(pos, pm.pos, v).y = 0.f;
								length = v.lengthSq();
							}
						}
					}
				}
			}
			if(target != null) {
				if(isJudgment(JUDGE_APPROACH_FLOAT)) {
					evScript(JUDGE_APPROACH_FLOAT,target.getID(),new Vector3D(target.pos),true);
					return JUDGE_APPROACH_FLOAT;
				}else if(isJudgment(JUDGE_APPROACH_FLOAT_CONSTANT)) {
					evScript(JUDGE_APPROACH_FLOAT_CONSTANT,target.getID(),new Vector3D(target.pos),true);
					return JUDGE_APPROACH_FLOAT_CONSTANT;
				}
			}
		}
		return JUDGE_OFF;
	}
	
	private boolean ground = false;
	private boolean guardcheck = false;
	public boolean isGround() {
		return ground;
	}
	
	public boolean groundCheck(Vector3D w) {
		Polygon[] p = stage.getStagePolygons(envbox,w,1.f,parentid);
		return groundCheck(0.3f,p);
	}
	
	/**
	 * Casts down from pos.y + footy over footlen + margin. A hit records the stage part and places
	 * the item so that pos.y = hit.y - footy + footlen.
	 */
	public boolean groundCheck(float margin,Polygon[] p) {
		ground = false;
		Polygon g = groundCheck(pos.x,pos.y+footy,pos.z,-footlen-margin,p,v3_1);
		groundpol[0] = g;
		if(g != null) {
			groundparts = stage.getStageParts(g.id);
			pos.y = v3_1.y - footy + footlen;
			ground = true;
		}
		return ground;
	}
	
	/**
	 * Starts the cast at the previous height and extends it by the distance moved, so a fast fall
	 * is not missed, e.g. prevy 5, pos.y 3 and footlen 0.5 with margin 0.15 probes 2.65 units
	 * down.
	 */
	public boolean groundCheck(float margin,float prevy,Polygon[] p) {
		ground = false;
		Polygon g = groundCheck(pos.x,prevy+footy,pos.z,pos.y-prevy-footlen-margin,p,v3_1);
		groundpol[0] = g;
		if(g != null) {
			groundparts = stage.getStageParts(g.id);
			pos.y = v3_1.y - footy + footlen;
			ground = true;
		}
		return ground;
	}
	
	/**
	 * An item can be hit only while alive, and only when the check type has bit 4 or damage
	 * judgment is on.
	 */
	public boolean check(int type) {
		if(isDead()) return false;
		if((type & 4) != 0 || isJudgment(JUDGE_DAMAGE_HIT) || isJudgment(JUDGE_DAMAGE_HIT_DIR)) return true;
		return false;
	}
	
	public float check(Rect3D r,Vector3D w,Vector3D result,int type) {
		if((type & 4) == 0 && !isJudgment(JUDGE_DAMAGE_HIT) && !isJudgment(JUDGE_DAMAGE_HIT_DIR)) return -1;
		return envbox.check(r,w,result);
	}

	//当たり判定用
	public float check(Rect3D r,Vector3D result,int type) {
		if((type & 4) == 0 && !isJudgment(JUDGE_DAMAGE_HIT) && !isJudgment(JUDGE_DAMAGE_HIT_DIR)) return -1;
		return envbox.check(r,result);
	}
	
	final Rect3D r_1 = new Rect3D();
	/**
	 * Returns the index of the first click box, moved into world space by the item's matrix, that
	 * the ray from q along w reaches, or -1.
	 */
	public int clickCheck(Vector3D q,Vector3D w) {
		Rect3D r = r_1;
		for(int l = 0;l < clicknum;l++) {
			r.set(clickbnd[l]).transform(mat);
			if(r.check0(q,w) >= 0) return l;
		}
		return -1;
	}

	public void setAction(int action) {
		setAction(getIAction(action),null);
	}
	
	public void setAction(int action,Vector3D mv) {
		setAction(getIAction(action),ItemActionEvent.create(this,action,mv.x,mv.y,mv.z));
	}

	//アクション管理
	private boolean processItemActionEvent(ItemActionEvent e) {
		time = e.time;
		pos.set((float)e.x,(float)e.y,(float)e.z);
		motionend = false;
		setAction(getIAction(e.subid),e);
		if(groundparts != null && groundparts.movingitem) {
			groundparts.mat.invert(m_1);
			groundlocalpos.set(pos).transform(m_1);
		}
		return false;
	}
	
	//アイテムアクションの定数からアクションを返す
	private Action getIAction(int iaction) {
		Action _action = null;
		switch(iaction) {
		case 0: 
			_action = staticaction;
			break;
		case 1: 
			_action = standaction;
			break;
		case 3: 
		case 4: 
			_action = fallaction;
			break;
		case 6: 
		case 9: 
			_action = followaction;
			break;
		case 7: 
			_action = linearmoveaction;
			break;
		case 8: 
			_action = jumpfallaction;
			break;
		case 10:
			_action = rockaction;
			break;
		}
		return _action;
	}
	
	private void setAction(Action a,ItemActionEvent e) {
		action = a;
		a.start(e);
	}

	//拾えるかどうかの確認
	public boolean isPickable() {
		if(ctx == null || ctx.life <= 0) return false;
		if(action.isPickable() && pickable && alive) return true;
		return false;
	}
	
	/**
	 * Broadcasts sub-action 7, which getIAction maps to LinearMoveToAction; time is in
	 * milliseconds.
	 */
	public void moveTo(Vector3D pos,int time,int intrtype) {
		ItemActionEvent.ActionParam p = new ItemActionEvent.ActionParam();
		p.x = pos.x;
		p.y = pos.y;
		p.z = pos.z;
		p.time = time;
		p.intrtype = intrtype;
		getStage().sendEvent(ItemActionEvent.create(this,7,0,0,0,p));
	}

	/**
	 * Sub-action 10 starts RockAction; the float array is the event argument.
	 */
	public void rock(float x,float y,float z,int time) {
		getStage().sendEvent(ItemActionEvent.create(this,10,0,0,0,new float[]{x,y,z,time}));
	}
	

	/**
	 * Sends degrees truncated to int; processItemState converts them back to radians, e.g. 90
	 * becomes pi/2.
	 */
	public void sendRotation(float dir,float spd) {
		getStage().sendEvent(BasicAmpedEvent.create(getID(),69,new int[]{2,(int)dir,(int)spd}));
	}

	/**
	 * start receives the triggering event, which may be null when an action switches itself;
	 * update receives the step in seconds.
	 */
	abstract class Action{
		//初期化
		abstract public void start(ItemActionEvent e);
		abstract public void update(float dt);
		public boolean isPickable() {
			return true;
		}
		
		//場外に出たら消滅
		public void checkRingout() {
			HP = 0;
			getStage().sendEvent(BasicAmpedEvent.create(getID(),71));
			kill();
		}
	}


	//静止時
	class StaticAction extends Action{
		public void start(ItemActionEvent e) {
		}
		/**
		 * Stays put unless the model enabled movement collision, in which case it becomes a
		 * standing item.
		 */
		public void update(float dt) {
			if(movecollisionenable) {
				setAction(standaction,null);
			}
		}
	}

	class StandAction extends Action{
		public void start(ItemActionEvent e) {
			G = -50;
		}
		/**
		 * Runs a zero-velocity move against nearby polygons each step, then falls as soon as no
		 * ground is found within 0.3.
		 */
		public void update(float dt) {
			v.set(0,0,0);
			Polygon[] p = stage.getStagePolygons(envbox,v,dt,parentid);
			move(v,dt,p);
			if(!groundCheck(0.3f,p)) {
				setAction(fallaction,null);
			}
		}
	}

	//与えられた速度をもとに落下する
	class FallAction extends Action{
		/**
		 * Working velocity copied from v each step; v keeps the starting velocity the action was
		 * given.
		 */
		final Vector3D fv = new Vector3D();
		public void start(ItemActionEvent e) {
			if(e != null) {
				v.set(e.vx,e.vy,e.vz);
			}
		}
		public void update(float dt) {
			fv.set(v);
			// Gravity is applied in two half steps around the move, and the fall speed is floored
			// at -14. For example, with G -50 and a 0.02 s step each half adds -0.5.
			fv.y = Math.max(-14f, fv.y + dt * G * .5f);
			Polygon[] p = getStage().getStagePolygons(envbox, fv,dt,parentid);
			move(fv,dt,p);
			fv.y = Math.max(-14f, fv.y + dt * G * .5f);
			boolean b = groundCheck(0.15f,p);
			// On landing, a slow item with speed squared below 10, or any item with bounds
			// disabled, stands. Otherwise it bounces with 40% of its horizontal speed and 60% of
			// its fall speed reversed, e.g. (0,-10,0) bounces up at 6.
			if(b&&(fv.y <= 0.0001f)) {
				if(bounddisable || fv.lengthSq() < 10f) {
					processAmpedEvent(ItemActionEvent.create(ItemModel.this,1,0,0,0));
				}else {
					processAmpedEvent(ItemActionEvent.create(ItemModel.this,4,fv.x*.4f,-fv.y*.6f,fv.z*.4f));
				}
				if(getRunningKFrame() == null && ctx != null && ctx.life > 0) {
					startScript("hitstage");
				}
			}
			
		}
	}

	/**
	 * Launches upward with G 210 and a minimum rise speed of 14 until the item is 11 units above
	 * its starting height, then falls with G -70 and a floor of -14.
	 */
	class JumpFallAction extends FallAction{
		boolean isFall = false;
		float y;
		public void start(ItemActionEvent e) {
			super.start(e);
			G = 70f * 3f;
			//開始時の高さを記録する
			y = pos.y;
		}
		public void update(float dt) {
			fv.set(v);
			float prevy = pos.y;
			fv.y = Math.max(isFall?(-14):14, fv.y + dt * G * .5f);
			Polygon[] p = getStage().getStagePolygons(envbox, fv,dt,parentid);
			move(fv,dt,p);
			// Ground is not checked on the step that switches to falling.
			if(!isFall && pos.y >= y + 11f) {
				isFall = true;
				G = -70f;
			}else {
				if(groundCheck(0.15f,prevy,p)) {
					if(getRunningKFrame() == null && ctx != null && ctx.life > 0) {
						startScript("hitstage");
					}
				}
			}
			
		}
	}
	
	/**
	 * Type 0 is linear; type 1 eases in and out, e.g. 0.25 gives 0.125 and 0.75 gives 0.875.
	 * Unknown types behave as linear.
	 */
	static float refineTime(float t,int type) {
		switch(type) {
		case 0: return t;
		case 1: 
			if(t <= .5f) return t * t * 2.f;
			t = (t - 0.5f) * 2.f;
			return ((2.f * (1.f - t) + t) * t)*.5f + .5f;
		}
		return t;
	}
	//現在地から指定された目的地へ指定時間で移動する
	class LinearMoveToAction extends Action{
		/**
		 * Start point, target and duration in seconds, taken from the event's ActionParam when the
		 * action starts.
		 */
		final Vector3D pos0 = new Vector3D();
		float time;
		final Vector3D target = new Vector3D();
		float totaltime;
		int intrtype;
		public void start(ItemActionEvent e) {
			ItemActionEvent.ActionParam p = (ItemActionEvent.ActionParam)e.arg;
			pos0.set(pos);
			target.set(p.x,p.y,p.z);
			totaltime = (float)p.time * 0.001f;
			intrtype = p.intrtype;
			time = 0f;
		}
		
		public void update(float dt) {
			// Clamped so t reaches exactly 1 and the item stops on the target; motionend turns
			// true on that step. A zero duration makes t NaN.
			time = Math.min(totaltime, time + dt);
			float t = refineTime(time/totaltime,intrtype);
			Vector3D.interpolate(pos0,target,t,pos);
			motionend = time >= totaltime;
		}
	}
	
	//攻撃に追従して移動する
	class FollowAction extends Action{
		/**
		 * Builds an Attack from the event's AttackParam and rides on it; needs a vehicle context,
		 * since the attacker is the context's last owner.
		 */
		boolean checkkframe;
		int damagetoitem;
		public void start(ItemActionEvent e) {
			v.set(0,0,0).normalize();
			updateMatrix();
			//アタックの生成
			checkkframe = e.subid == 6;
			if(attacks==null) attacks = new ArrayList<Attack>();
			Attack a = new Attack();
			a.set(ItemModel.this, mat, v3_1.set(e.vx,e.vy,e.vz), (AttackParam)e.arg, null);
			a.attacker = stage.getModel(ctx.lastowner);
			attacks.add(a);
			followingattack = a;
			startScript("startattack");
			v.set(0,0,0);
			damagetoitem = ((AttackParam)e.arg).itemdamage;	//0なら1ずつ、1～100ならその値だけ耐久度を減らす
		}
		/**
		 * Copies the attack's matrix into the item, faces along its Z axis and derives v as the
		 * displacement from the new position to the old one per second.
		 */
		public void update(float dt) {
			oldv.set(v);
			v.set(pos);
			followingattack.getAttackContext().getMatrix(mat);
			pos.set(mat.e[12],mat.e[13],mat.e[14]);
			v3_1.set(0,0,1).transform0(mat);
			dir = KMath.getDir(v3_1.x,v3_1.z);
			v.sub(pos);
			v.scale(1f/dt);
			//ステートを確認し終了なら処理を行う
			int st = followingattack.getState();
			// Once the attack leaves states 0, 1 and 6, the server takes durability: itemdamage 0
			// removes 1, 1 to 100 removes that amount, other values nothing, and unbreakable
			// contexts lose none.
			if(st != 0 && st != 1 && st != 6 && getStage().isServer() && ctx != null && ctx.life > 0) {
				if(!ctx.isUnbreakable()) {
					if(damagetoitem > 0 && damagetoitem <= 100) {
						ctx.life -= damagetoitem;
					}else if(damagetoitem == 0){
						ctx.life--;
					}
				}
				if(ctx.life < 0) ctx.life = 0;
				if(ctx.life == 0) {
					//破壊
					broken();
				}else {
					// A surviving item whose data has a countdown starts it once, only if no
					// countdown is running, and syncs it with state event 0.
					if(ctx != null && itemdata.countdown != 0 && ctx.countdown == -1) {
						ctx.countdown = itemdata.countdown * 1000;
						getStage().sendEvent(BasicAmpedEvent.create(getID(),69,new int[]{0,time,ctx.countdown}));
					}
				}
			}
			// States 2 and 4 run "hit" or "hitstage" and drop the item with upward speed 3; state
			// 3 runs "timeout" and drops it with the reversed v; state 6 only runs "reflect".
			switch(st) {
			case 2:
			case 4:
				if(!checkkframe || getRunningKFrame() == null) {
					if(ctx.life > 0) {
						if(st == 2) {
							startScript("hit");
						}else {
							startScript("hitstage");
						}
					}
				}
				processAmpedEvent(ItemActionEvent.create(ItemModel.this,4,0,3f,0));
				motionend = true;
				break;
			case 3:
				if(getRunningKFrame() == null) {
					if(ctx.life > 0) {
						startScript("timeout");
					}
				}
				processAmpedEvent(ItemActionEvent.create(ItemModel.this,4,-v.x,-v.y,-v.z));
				motionend = true;
				break;
			case 6:
				if(getRunningKFrame() == null) {
					if(ctx.life > 0) startScript("reflect");
				}
				break;
			}
		}
		public boolean isPickable() {
			return false;
		}
	}
	
	/**
	 * Bounces along the ground and hops again on each landing; its mode moves from 0 to 1 to 2,
	 * and a new sub-action 10 event restarts it in mode 0.
	 */
	class RockAction extends Action{
		int restarttime;
		int updatetime;
		Vector3D move;
		final Vector3D fv = new Vector3D();
		int mode;
		/**
		 * Not reset by start, so the count carries across hops and the tenth landing destroys the
		 * item.
		 */
		int boundlimit = 10;	//10回バウンドで消滅
		public void start(ItemActionEvent e) {
			if(e != null) {
				v.set(e.vx,e.vy,e.vz);
				restarttime = 50;
			}
			mode = 0;
		}
		public void update(float dt) {
			if(HP <= 0) {
				return;
			}
			switch(mode) {
				case	0:	//移動
					fv.set(v);
					float prevy = pos.y;
					fv.y = Math.max(-14f, fv.y + dt * G * .5f);
					
					Polygon[] p = getStage().getStagePolygons(envbox, fv,dt,parentid);
					// Any sideways correction of 0.01 or more from the sweep reverses that
					// horizontal component.
					move = move(fv,dt,p);
					if(Math.abs(move.x) >= 0.01f) {
						fv.x = -fv.x;
					}
					if(Math.abs(move.z) >= 0.01f) {
						fv.z = -fv.z;
					}
					
					fv.y = Math.max(-14f, fv.y + dt * G * .5f);
					boolean b = groundCheck(0.15f,prevy,p);
					// Only a descending landing counts as a bounce; it records the time and runs
					// "hitstage", or "destroy" once the bounce limit runs out.
					if(b){
						if(fv.y < 0) {
							
							updatetime = stage.getTime();
							--boundlimit;
							if(boundlimit <= 0) {
								startScript("destroy");
								mode = 2;
							}else {
								startScript("hitstage");
								mode = 1;
							}
						}
					}
					break;
				// After at least restarttime (50 ms), jitters x and z, keeps x at -1.5 or below,
				// turns the fall into a rise of at least 8 and broadcasts the new velocity as a
				// fresh rock event.
				case 1: {	//時間計測
					int diff = stage.getTime() - updatetime;
					if(diff < restarttime) break;
					updatetime = stage.getTime();
					fv.x += KMath.rndc(1f);
					if(fv.x > -1.5f) fv.x = -4f + KMath.rndf(1f);
					fv.y = -fv.y * (1f + KMath.rndf(0.1f));
					if(fv.y < 8) fv.y = 8 + KMath.rndf(5f);
					fv.z += KMath.rndc(1f);
					mode = 2;
					getStage().sendEvent(ItemActionEvent.create(ItemModel.this,10,fv.x,fv.y,fv.z));
					break;
				}
			}
		}
	}
}
