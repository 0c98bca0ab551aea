/*
 * Abstract input source: subclasses supply update, nextControl, flush and cursor or button
 * queries, and report commands as Event objects. CTRL_ constants are the ids carried in Event.id,
 * and VKEY_ constants are single-bit button flags. Event is a mutable record whose set overloads
 * fill fields and return this, so one instance can be reused and chained.
 */
package ga2.stage;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

abstract
public class Controller {
	public static final int CTRL_MOVE		= 0;	// 移動
	public static final int CTRL_DASH		= 1;
	public static final int CTRL_JUMP		= 2;	// ジャンプ
	public static final int CTRL_ITEM		= 3;	// アイテム使用
	
	public static final int CTRL_ATTACK1	= 4;
	/**
	 * Attack ids run consecutively from 4 to 8, with ATTACKOFF at 9, directly before the NPC ids
	 * 10 and 11.
	 */
	public static final int CTRL_ATTACK2	= CTRL_ATTACK1+1;
	public static final int CTRL_ATTACK3	= CTRL_ATTACK1+2;
	public static final int CTRL_ATTACK4	= CTRL_ATTACK1+3;
	public static final int CTRL_ATTACK5	= CTRL_ATTACK1+4;
	public static final int CTRL_ATTACKOFF	= CTRL_ATTACK1+5;
	
	public static final int CTRL_AIM		= 15;

	public static final int CTRL_MOUSE	= 30;
	public static final int CTRL_EMOTION	= 31;
	public static final int CTRL_SIT		= 32;

	// 固有NPCコマンド
	public static final int CTRL_SEQUENCE_EVENT_NPC = 10;	// イベント用NPCのコマンド
	public static final int CTRL_ATTACK_NPC         = 11;	// 攻撃判定付きNPCのコマンド



	/**
	 * Each key is one bit, so keys combine into a mask; e.g. JUMP|ATK1 is 1|4 = 5.
	 */
	public static final int VKEY_JUMP    = 1<<0;
	public static final int VKEY_ITEM    = 1<<1;
	public static final int VKEY_ATK1    = 1<<2;
	public static final int VKEY_ATK2    = 1<<3;
	public static final int VKEY_ATK3    = 1<<4;
	public static final int VKEY_ATK4    = 1<<5;
	public static final int VKEY_ATK5    = 1<<6;
	public static final int VKEY_AIM     = 1<<7;

	boolean enabled = true;
	public void setEnabled(boolean b) {
		if(enabled != b) {
			enabled = b;
		}
	}
	
	abstract
	public void update();
	
	abstract
	public Event nextControl(boolean jumped, boolean fired);

	abstract
	public void flush();
	
	abstract
	public int getCursorDir();
	
	abstract
	public int getPressedButton();

	/**
	 * Does nothing by default; only a subclass that overrides it reacts to the level.
	 */
	public void forceFeedBack(int lv) {}

	static public class Event {
		public int id;
		public int state;
		public int inputdir;
		public float x, y, z;

		// コマンドの内部データ
		public int atkid;
		public int count;
		public int requires;
		public int dir;
		public int targetid;
		public int time1,time2;
		
		public Object argv;
		
		/**
		 * The short forms zero atkid, count, requires and dir, set targetid to -1, and leave
		 * inputdir, x, y, z, time1 and time2 as they were from earlier use.
		 */
		public Event set(int id_, int state_) {
			return set(id_,state_,0,0,0,0,-1,null);
		}
		public Event set(int id_, int state_, Object argv_) {
			return set(id_,state_,0,0,0,0,-1,argv_);
		}

		public Event set(
			int id_,
			int state_,
			int atkid_,
			int count_,
			int requires_,
			int dir_,
			int targetid_,
			Object argv_) {

			id = id_;		
			state = state_;
			atkid = atkid_;
			count = count_;
			requires = requires_;
			dir = dir_;
			targetid = targetid_;
			argv = argv_;
			return this;
		}

		/**
		 * Copies every field, including inputdir, position and times; argv is shared by reference.
		 */
		public Event set(Event e) {
			id = e.id;		
			state = e.state;
			inputdir = e.inputdir;
			x = e.x;
			y = e.y;
			z = e.z;
			atkid = e.atkid;
			count = e.count;
			requires = e.requires;
			dir = e.dir;
			targetid = e.targetid;
			time1 = e.time1;
			time2 = e.time2;
			argv = e.argv;
			return this;
		}
		
		public String toString() {
			switch(id) {
			case Controller.CTRL_MOVE:
				// State is shown as a direction at angle -(state-1)·2π/8: state 1 gives 0 radians,
				// state 3 gives -π/2, so the eight states are 45° apart.
				return "MOVE , state:"+state+" "+KMath.getVec(-(float)(state-1)*6.2831855f/8f,0,new Vector3D());
			case Controller.CTRL_DASH:
				return "DASH , state:"+state;
			case Controller.CTRL_JUMP:
				return "JUMP , state:"+state;
			case Controller.CTRL_ITEM:
				return "ITEM , state:"+state;
			case Controller.CTRL_ATTACK1:
				return "ATTACK1";
			case Controller.CTRL_ATTACK2:
				return "ATTACK2";
			case Controller.CTRL_ATTACK3:
				return "ATTACK3";
			case Controller.CTRL_ATTACK4:
				return "ATTACK4";
			case Controller.CTRL_ATTACK5:
				return "ATTACK5";
			case Controller.CTRL_ATTACK_NPC:
				return "CTRL_ATTACK_NPC, state:"+state+", atkid = "+atkid+", dir = "+dir;
			// Ids without a case, such as ATTACKOFF, AIM or the sequence-event NPC id, print as
			// unknown.
			default:
				return "unknown id:"+id+" , state:"+state;
			}
		}
	}
}
