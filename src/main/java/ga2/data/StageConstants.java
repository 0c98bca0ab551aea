/*
 * Defines the integer and string constants shared by the stage code. It covers player motion
 * states, enemy base types, NPC and attack attributes, technique and status flag bits, camera
 * views, body part indices, hit kinds, stage modes, ability ids with their sub-codes, map cursor
 * marks and avoidance types. The file holds no logic and no state. Each constant is a compile-time
 * value that other code compares or combines. Some groups are single-bit masks that can be OR-ed
 * and tested with &. Others are sequential ids to compare with == or a switch, and a few indented
 * or prefixed groups give codes read together with the ability id just above them.
 */
package ga2.data;

/**
 * Every field of an interface is implicitly public static final, so the modifiers written below
 * add nothing. A class that implements this interface can use the names without qualification. All
 * of them are compile-time constants, so the Java compiler copies their values into the classes
 * that read them. Changing a value here therefore means recompiling those classes as well.
 */
public interface StageConstants{

	//========== ステージ共通 ==========//
	
	static final String[] partsname = {"hip","breast","neck","head","Larm1","Larm2","Larm3","Litem","Rarm1","Rarm2","Rarm3","Ritem","Lleg1","Lleg2","Lleg3","Rleg1","Rleg2","Rleg3","","",};
	static final String clienttitle = "";
		
	//-- プレイヤー動作ステート --//
	static final int STATE_STAND = 0x0001;
	static final int STATE_WALK = 0x0002;
	static final int STATE_AIM = 0x0004;
	static final int STATE_DASH = 0x0008;
	/**
	 * Holds two bits, 0x0100 and 0x0010. So a test (s & STATE_FLOWAIM) != 0 is also true when s is
	 * STATE_FLOW, while a test for 0x0010 alone matches no other state in this group.
	 */
	static final int STATE_FLOW = 0x0110;
	static final int STATE_LAND = 0x0020;
	static final int STATE_BRAKE = 0x0040;
	static final int STATE_SITTING = 0x0080;
	static final int STATE_FLOWAIM = 0x0100;
	static final int STATE_FLOWDASH = 0x0200;
	static final int STATE_FLOWDASHAIM = 0x0400;
	/**
	 * Equals STATE_STAND | STATE_WALK | STATE_AIM (0x1 | 0x2 | 0x4 = 0x7), so a mask test against
	 * it is true for any of those three states, not just one.
	 */
	static final int STATE_STANDATTACK = 0x0007;

	//-- 戦況ステータス --//	
	static final int BATTLESTATE_AIM_OFF = 0x0001;
	static final int BATTLESTATE_CONFUSION = 0x0002;

	//-- 基礎タイプ --//
	static final int BASETYPE_NORMAL		= 0x0000;
	static final int BASETYPE_DEKA			= 0x0001;
	static final int BASETYPE_BOSS			= 0x0002;
	static final int BASETYPE_SARMOR		= 0x0003;
	static final int BASETYPE_CANNON		= 0x0004;
	static final int BASETYPE_WING			= 0x0005;
	static final int BASETYPE_JUMP			= 0x0006;
	static final int BASETYPE_PARASOL		= 0x0007;
	static final int BASETYPE_SARMOR2		= 0x0008;
	static final int BASETYPE_BIGSLIME		= 0x0009;
	static final int BASETYPE_BOOST			= 0x000A;
	static final int BASETYPE_HEAVYWING		= 0x000B;
	static final int BASETYPE_BOOSTLONG		= 0x000C;
	static final int BASETYPE_BOOSTLAST		= 0x000D;
	static final int BASETYPE_SNIPE				= 0x000E;
	static final int BASETYPE_AERIALDASH		= 0x000F;
	static final int BASETYPE_AERIALDASH_MP		= 0x0010;
	static final int BASETYPE_AERIALDASH_TIME1	= 0x0011;
	static final int BASETYPE_AERIALDASH_TIME1_MP	= 0x0012;
	static final int BASETYPE_CAMERA			= 0x0013;
	static final int BASETYPE_AERIALDASHAIM			= 0x0014;
	static final int BASETYPE_AERIALDASHAIM_MP		= 0x0015;
	static final int BASETYPE_AERIALDASHAIM_TIME1	= 0x0016;
	static final int BASETYPE_AERIALDASHAIM_TIME1_MP = 0x0017;
	static final int BASETYPE_MOVINGCHARGE		= 0x0018;
	static final int BASETYPE_HEAVYPARASOL		= 0x0019;
	static final int BASETYPE_AIMINGMOVE		= 0x001A;
	static final int BASETYPE_ANGLESNIPE		= 0x001B;
	static final int BASETYPE_SARMOR3			= 0x001C;
	static final int BASETYPE_LASTJUMP			= 0x001D;
	static final int BASETYPE_AERIALDASHAIM_NOALTITUDE		= 0x001E;
	static final int BASETYPE_AERIALDASHAIM_NOALTITUDE_MP	= 0x001F;
	static final int BASETYPE_FALLINGFLOAT      = 0x0020;

	//-- NPC属性 --//
	static final int ATTR_NPC_RESIDEATH = 0x0020;
	static final int ATTR_NPC_HEALDAMAGE = 0x0040;
	static final int ATTR_NPC_ANIMATE			= 0x0001;
	static final int ATTR_NPC_INANIMATE			= 0x0002;
	static final int ATTR_NPC_DEVIL				= 0x0004;
	/**
	 * Evaluates to 0x0048, the HEALDAMAGE bit 0x0040 plus its own bit 0x0008, so a test for
	 * ATTR_NPC_HEALDAMAGE also succeeds on an undead value.
	 */
	static final int ATTR_NPC_UNDEAD			= (ATTR_NPC_HEALDAMAGE | 0x0008);
	/**
	 * Evaluates to 0x0030, the RESIDEATH bit 0x0020 plus 0x0010, so a dragon value also passes a
	 * RESIDEATH test.
	 */
	static final int ATTR_NPC_DRAGON			= (ATTR_NPC_RESIDEATH | 0x0010);
	/**
	 * 0x007F covers all seven bits used above (0x01 to 0x40), so attr & ATTR_NPC_MASK_ALL keeps
	 * every NPC attribute and clears any higher bit.
	 */
	static final int ATTR_NPC_MASK_ALL			= 0x007F;
	/**
	 * 0x001F keeps only the five low bits and drops RESIDEATH and HEALDAMAGE. For example,
	 * ATTR_NPC_UNDEAD & 0x001F gives 0x0008, and ATTR_NPC_DRAGON & 0x001F gives 0x0010.
	 */
	static final int ATTR_NPC_MASK_DMGSKILL		= 0x001F;
	
	/**
	 * Technique flags take one bit each, from 0x00000001 up to 0x00080000, 20 bits in all, so any
	 * mix fits in one int and each flag can be tested alone with &.
	 */
	static final int TEC_AIMING					= 0x00000001;
	static final int TEC_TURNING				= 0x00000002;
	static final int TEC_DASHON					= 0x00000004;
	static final int TEC_FINISH					= 0x00000008;
	static final int TEC_VERTJUMP				= 0x00000010;
	static final int TEC_JUMPTOP				= 0x00000020;
	static final int TEC_HANG					= 0x00000040;
	static final int TEC_LONGDASH				= 0x00000080;
	static final int TEC_THROW					= 0x00000100;
	static final int TEC_LANDING				= 0x00000200;
	
	static final int TEC_FINISHHIT		 		= 0x00000400;
	static final int TEC_CHARGE 				= 0x00000800;
	static final int TEC_COUNTER 				= 0x00001000;
	static final int TEC_SPECIAL1				= 0x00002000;
	
	static final int TEC_SPECIAL2				= 0x00004000;
	static final int TEC_SPECIAL3				= 0x00008000;
	static final int TEC_AUTOCOUNTER 			= 0x00010000;
	
	/**
	 * TEC_WAKEUP, TEC_DEAD and TEC_AIMMOVE are the top three technique bits, 0x00020000 to
	 * 0x00080000, so the next free bit is 0x00100000.
	 */
	static final int TEC_WAKEUP 				= 0x00020000;
	static final int TEC_DEAD 					= 0x00040000;
	static final int TEC_AIMMOVE				= 0x00080000;
	
	//-- ホーミングタイプ --//
	static final int HOMING_NONE = 0x00;
	static final int HOMING_FRONTSHORT = 0x01;
	static final int HOMING_UPPERSHORT = 0x02;
	static final int HOMING_LOWERSHORT = 0x03;
	static final int HOMING_GUN = 0x04;
	
	//-- 対象部位タイプ --//
	static final int TECHPART_BODY = 0;
	static final int TECHPART_PUNCH = 1;
	static final int TECHPART_KICK = 2;
	
	//-- 攻撃属性 --//
	static final int ATTR_NO = 0;
	static final int ATTR_BEAT = 1;
	static final int ATTR_ELEC = 2;
	static final int ATTR_ICE = 3;
	static final int ATTR_SHOT = 4;
	static final int ATTR_WIND = 5;
	static final int ATTR_FIRE= 6;
	static final int ATTR_HOLD = 7;
	static final int ATTR_ROCKET= 8;
	static final int ATTR_DEF_DISABLE = 9;
	static final int ATTR_DEF_DISABLE_STATE = 10;
	static final int ATTR_JEWEL = 11;
	static final int ATTR_BOMB = 12;
	static final int ATTR_BOMB_SP = 13;
	static final int ATTR_STINGER = 14;
	
	static final int ATTR_DOWNATTACK = 15;
	static final int ATTR_CROSS_FIRE = 16;
	static final int ATTR_CROSS_ICE = 17;
	static final int ATTR_CROSS_ELEC = 18;
	static final int ATTR_CROSS_EARTH = 19;
	
	static final int ATTR_JEWEL2 = 20;
	static final int ATTR_JEWEL3 = 21;
	static final int ATTR_NONE = 22;
	static final int ATTR_SWITCH = 23;
	static final int ATTR_SWITCH_POINT = 24;
	
	static final int ATTR_INSTALL1 = 25;
	static final int ATTR_INSTALL2 = 26;
	static final int ATTR_COUNT1 = 27;
	static final int ATTR_DETOX = 28;
	
	/**
	 * The _ABILITY ids repeat ATTR_NO through ATTR_FIRE in the same order, each 29 higher. For
	 * example, ATTR_BEAT 1 + 29 = 30 = ATTR_BEAT_ABILITY, and ATTR_FIRE 6 + 29 = 35 =
	 * ATTR_FIRE_ABILITY.
	 */
	static final int ATTR_NO_ABILITY = 29;
	static final int ATTR_BEAT_ABILITY = 30;
	static final int ATTR_ELEC_ABILITY = 31;
	static final int ATTR_ICE_ABILITY = 32;
	static final int ATTR_SHOT_ABILITY = 33;
	static final int ATTR_WIND_ABILITY = 34;
	static final int ATTR_FIRE_ABILITY = 35;
	
	static final int AVOIDHIT_DOWN = 0x02;
	
	//-- プレイヤー視点ステート
	static final int VIEW_STOP = 0;
	static final int VIEW_GGSTOP = 1;
	static final int VIEW_WALK = 2;
	static final int VIEW_GGWALK = 3;
	static final int VIEW_JUMP1 = 4;
	static final int VIEW_JUMPUP1 = 5; 
	static final int VIEW_FLOW1 = 6;
	static final int VIEW_LAND1 = 7;
	static final int VIEW_JUMP2 = 8;
	static final int VIEW_JUMPUP2 = 9;
	static final int VIEW_FLOW2 = 10;
	static final int VIEW_LAND2 = 11;
	static final int VIEW_DASH = 12;
	static final int VIEW_BREAK = 13;
	static final int VIEW_FALL = 14;
	static final int VIEW_AIM = 15;
	static final int VIEW_AIM_TARGET = 16;
	static final int VIEW_DOUBLEJUMP = 17;
	
	static final int VIEW_SITDOWN = 18;
	static final int VIEW_SITDOWNCHAIR = 19;
	static final int VIEW_STANDUP = 20;
	
	static final int VIEW_MOUSE_SLOW = 21;
	static final int VIEW_MOUSE_FAST = 22;

	static final int VIEW_CHARGE_STOP = 23;
	static final int VIEW_CHARGE_WALK = 24;
	static final int VIEW_POSE1 = 25;
	static final int VIEW_POSE2 = 26;
	
	static final int VIEW_SITTINGDOWN = 27;
	static final int VIEW_SITTINGDOWNCHAIR = 28;
	
	static final int VIEW_SUPERJUMP = 29;
	static final int VIEW_LASTJUMP = 30;
	
	static final int VIEW_STOP_LOUNGE = 31;

	static final int VIEW_FLOWDASH = 32;
	static final int VIEW_FLOWDASH_FALL = 33;

	static final int VIEW_SLEEP = 34;
	static final int VIEW_SLEEPING = 35;

	static final int VIEW_AIM_ANGLE = 36;

	static final int VIEW_FALLING_FLOAT = 37;
	
	/**
	 * One more than the highest view id (37), so it fits as the length of an array indexed by
	 * every VIEW_ value. A new view would take 38, and this count would move to 39.
	 */
	static final int VIEW_NUM = 38;
	
	//-- プレイヤーパーツ --//
	static final int PARTS_HIP = 0;
	static final int PARTS_BREAST = 1;
	static final int PARTS_NECK = 2;
	static final int PARTS_HEAD = 3;
	static final int PARTS_LARM1 = 4;
	static final int PARTS_LARM2 = 5;
	static final int PARTS_LARM3 = 6;
	static final int PARTS_LITEM = 7;
	static final int PARTS_RARM1 = 8;
	static final int PARTS_RARM2 = 9;
	static final int PARTS_RARM3 = 10;
	static final int PARTS_RITEM = 11;
	static final int PARTS_LLEG1 = 12;
	static final int PARTS_LLEG2 = 13;
	static final int PARTS_LLEG3 = 14;
	static final int PARTS_RLEG1 = 15;
	static final int PARTS_RLEG2 = 16;
	static final int PARTS_RLEG3 = 17;
	static final int PARTS_VEHICLE = 18;		//キャラには存在しない
	static final int PARTS_ROOT = 19;
	
	//-- 最終ヒットの種類 --//
	static final int HIT_NORMAL = 0;
	static final int HIT_CRITICAL = 1;
	static final int HIT_DOWN = 2;
	static final int HIT_DIE = 3;
	static final int HIT_FLOW = 4;
	static final int HIT_DEFENT = 5;
	static final int HIT_GROGGY = 6;
	static final int HIT_PDEFENT = 7;
	static final int HIT_DOWNCOMBO = 8;
	
	//-- ステージ種別 --//
	static final int STAGEMODE_TEST = 0;
	static final int STAGEMODE_TOURNAMENT = 1;
	static final int STAGEMODE_TOURNAMENTROOM = 2;
	static final int STAGEMODE_LOUNGE = 3;
	static final int STAGEMODE_STREET = 4;
	static final int STAGEMODE_ARCADE = 5;
	static final int STAGEMODE_GUARDIANROOM = 6;
	static final int STAGEMODE_GUARDIAN = 7;
		static final int STAGEMODE_EVENTSCENE = 9;
		static final int STAGEMODE_EVENTBATTLE = 10;
		static final int STAGEMODE_MARKET = 11;
		
		static final int STAGEMODE_STADIUM = 12;
		
		static final int STAGEMODE_MEGAFORCE = 13;
		
		//マイルーム
		static final int STAGEMODE_MYROOM = 14;
		
		//ギルドルーム
		static final int STAGEMODE_GUILDROOM = 15;
		
		//練習
		static final int STAGEMODE_PRACTICE = 16;
	//バルシャーク
	static final int STAGEMODE_VALSHARK = 17;

	//DUEL
	static final int STAGEMODE_DUEL = 18; 
		//ストリートデモ
		static final int STAGEMODE_STREET_DEMO = 19;
		//チームストリート
		static final int STAGEMODE_TEAMSTREET = 20;
		
		//キャプチャーツール
		static final int STAGEMODE_CAPTURETOOL = 21;
		
		static final int STAGEMODE_UNITEDSTREET = 26;	//ユナイテッドストリート
		
		static final int STAGEMODE_DOGFIGHT = 27;	//ドッグファイト
	
	//-- オブジェクトタイプ --//
	static final int TYPE_PLAYER = 0;
	static final int TYPE_ITEM = 1;
	static final int TYPE_VEHICLE = 2;
	static final int TYPE_STAGEPARTS = 3;

	
	//==========//

	//---- カメラパラメータ
	static final int QUAKE_SMALL = 0;
	static final int QUAKE_MIDDLE = 1;
	
	static final int QUAKE_BIG = 1;
	static final int QUAKE_HUGE = 1;
	
	//==========//

	//---- アビリティ
	static final int ABILITY_AUTOGUARD = 0;
	static final int ABILITY_VOLTAGEUP = 1;
	static final int ABILITY_GUTS = 2;
	static final int ABILITY_GUARDSKILL = 3;
	static final int ABILITY_ATTACKPOWER = 4;
	static final int ABILITY_GUARDPOWER = 5;
	static final int ABILITY_SPEEDUP = 6;
	static final int ABILITY_GROGGYOFF = 7;
	static final int ABILITY_GROGGYTOUGH = 8;
	static final int ABILITY_CHANGESPECIAL = 9;
	static final int ABILITY_NOGUARD = 10;
	static final int ABILITY_DAMAGECUT = 11;
	static final int ABILITY_KILLHEAL = 12;
	static final int ABILITY_KILLDOPE = 13;
	static final int ABILITY_MPRATE = 14;
	static final int ABILITY_TEAMWORK = 15;
	static final int ABILITY_GUARDBASE = 16;
	static final int ABILITY_PINCHHEAL = 17;
	static final int ABILITY_RINGOUTRATE = 18;
	static final int ABILITY_BEGINNERAUTOGUARD = 19;
	static final int ABILITY_VOICEPITCH = 20;
	static final int ABILITY_CHARGETIME = 21;
	static final int ABILITY_GUARDHEAL = 22;
	static final int ABILITY_WEAPON = 23;
	static final int ABILITY_ATTACKHITTYPE = 24;
	static final int ABILITY_ATTACKPOWER_MONSTER = 25;
	static final int ABILITY_DAMAGECUT_MONSTER = 26;
	static final int ABILITY_PURGE = 27;
	static final int ABILITY_ATTACKPOWER_ATTR = 28;
	/**
	 * Codes read with ABILITY_ATTACKPOWER_ATTR, not ability ids. Their values 0 and 1 are the same
	 * numbers as ABILITY_AUTOGUARD and ABILITY_VOLTAGEUP.
	 */
	static final int ATTACKPOWER_ATTR_VSMONSTER = 0x0000;
	static final int ATTACKPOWER_ATTR_NORMAL = 0x0001;
	
	/**
	 * A second pair with the same values 0 and 1 as the pair above, so which pair a value belongs
	 * to depends on the code that reads it.
	 */
	static final int AP_ATTACKPOWER_ATTR_GUARDIAN = 0x0000;
	static final int AP_ATTACKPOWER_ATTR_TOURNAMENT = 0x0001;
	
	/**
	 * Ability ids resume at 29 after the two pairs of codes above.
	 */
	static final int ABILITY_FINDTRAP = 29;
	static final int ABILITY_STRUP = 30;
	static final int ABILITY_TECUP = 31;
	static final int ABILITY_SPDUP = 32;
	static final int ABILITY_JMPUP = 33;
	static final int ABILITY_DEFUP = 34;
	static final int ABILITY_SCALEUP = 35;
	static final int ABILITY_HPUP = 36;
	static final int ABILITY_INVISIBLE = 37;
	static final int ABILITY_AUTOHEAL = 38;
	static final int ABILITY_DUNGEON_GUTS = 39;
	static final int ABILITY_DROP_RATE = 40;
	
		static final int ABILITY_MPUP = 41;
	
	static final int ABILITY_INCREASEMP = 42;
	
	static final int ABILITY_FEATURE = 43;
	/**
	 * Feature bits read with ABILITY_FEATURE. Together with FEATURE_ROTEN_DISABLE there are five,
	 * 0x01 to 0x10, one bit each, so several can be OR-ed into one value, e.g. FEATURE_JUMP_OFF |
	 * FEATURE_GUARD_OFF = 0x05.
	 */
	static final int FEATURE_JUMP_OFF = 0x00000001;
	static final int FEATURE_AIM_OFF = 0x00000002;
	static final int FEATURE_GUARD_OFF = 0x00000004;
	static final int FEATURE_PGUARD_OFF = 0x00000008;
	

	static final int FEATURE_ROTEN_DISABLE = 0x00000010;
	
	static final int ABILITY_DEFCOLOR = 44;
	
	static final int ABILITY_WEAPONRELOAD = 45;
	
	static final int ABILITY_CHANGEGRAVITY = 46;
	static final int ABILITY_CHANGEBASETYPE = 47;
	static final int ABILITY_ADDEFFECT = 48;
	static final int ABILITY_CHANGETECHNIC = 49;
		/**
		 * Codes read with ABILITY_CHANGETECHNIC. They are ids from 0 to 51, and no constant takes
		 * 48. They overlap the ability ids: CHANGETECHNIC_LAND_RESET2 49 equals
		 * ABILITY_CHANGETECHNIC 49, and CHANGETECHNIC_CALLCOUNT_DOWNRESET 50 equals
		 * ABILITY_JUMPCOUNTUP 50.
		 */
		static final int CHANGETECHNIC_HP1 = 0;
		static final int CHANGETECHNIC_HP2 = 1;
		static final int CHANGETECHNIC_MP1 = 2;
		static final int CHANGETECHNIC_MP2 = 3;
		static final int CHANGETECHNIC_FLAG1 = 4;
		static final int CHANGETECHNIC_FLAG2 = 5;
		static final int CHANGETECHNIC_FLAG3 = 6;
		static final int CHANGETECHNIC_FLAG4 = 7;
		static final int CHANGETECHNIC_FLAG5 = 8;
		static final int CHANGETECHNIC_FLAG6 = 9;
		static final int CHANGETECHNIC_FLAG7 = 10;
		static final int CHANGETECHNIC_FLAG8 = 11;
		static final int CHANGETECHNIC_FLAG9 = 12;
		static final int CHANGETECHNIC_MEMDEAD1 = 13;
		static final int CHANGETECHNIC_MEMDEAD2 = 14;
		static final int CHANGETECHNIC_MEMDEAD3 = 15;
		static final int CHANGETECHNIC_MEMDEAD4 = 16;
		static final int CHANGETECHNIC_MEMDEAD5 = 17;
		static final int CHANGETECHNIC_STAGEITEM1 = 18;
		static final int CHANGETECHNIC_STAGEITEM2 = 19;
		static final int CHANGETECHNIC_STAGEITEM3 = 20;
		static final int CHANGETECHNIC_STAGEITEM4 = 21;
		static final int CHANGETECHNIC_STAGEITEM5 = 22;
		static final int CHANGETECHNIC_DAMAGECOUNT1 = 23;
		static final int CHANGETECHNIC_DAMAGECOUNT2 = 24;
		static final int CHANGETECHNIC_DAMAGECOUNT3 = 25;
		static final int CHANGETECHNIC_CALLCOUNT1 = 26;
		static final int CHANGETECHNIC_CALLCOUNT2 = 27;
		static final int CHANGETECHNIC_CALLCOUNT3 = 28;
		static final int CHANGETECHNIC_TIMELIMIT1 = 29;
		static final int CHANGETECHNIC_TIMELIMIT2 = 30;
		static final int CHANGETECHNIC_TIMELIMIT3 = 31;
		static final int CHANGETECHNIC_ADDNUM1 = 32;
		static final int CHANGETECHNIC_ADDNUM2 = 33;
		static final int CHANGETECHNIC_ADDNUM3 = 34;
		static final int CHANGETECHNIC_VARIOUS_TIMELIMIT1 = 35;
		static final int CHANGETECHNIC_VARIOUS_TIMELIMIT2 = 36;
		static final int CHANGETECHNIC_VARIOUS_TIMELIMIT3 = 37;
		static final int CHANGETECHNIC_VARIOUS_TIMELIMIT4 = 38;
		static final int CHANGETECHNIC_VARIOUS_TIMELIMIT5 = 39;
		static final int CHANGETECHNIC_DAMAGEHIT1 = 40;
		static final int CHANGETECHNIC_DAMAGEHIT2 = 41;
		static final int CHANGETECHNIC_DAMAGEHIT3 = 42;
		static final int CHANGETECHNIC_FLAGNUM1 = 43;
		static final int CHANGETECHNIC_CALLCOUNT_TIMELIMIT1 = 44;
		static final int CHANGETECHNIC_CALLCOUNT_TIMELIMIT2 = 45;
		static final int CHANGETECHNIC_CALLCOUNT_TIMELIMIT3 = 46;
		static final int CHANGETECHNIC_LAND_RESET = 47;
		static final int CHANGETECHNIC_LAND_RESET2 = 49;
		static final int CHANGETECHNIC_CALLCOUNT_DOWNRESET = 50;
		static final int CHANGETECHNIC_CALLCOUNT4 = 51;
		
	/**
	 * Ability ids continue here at 50, right after ABILITY_CHANGETECHNIC 49, once its sub-codes
	 * end.
	 */
	static final int ABILITY_JUMPCOUNTUP = 50;
	static final int ABILITY_BASETYPE = 51;
	static final int ABILITY_ANIMATION = 52;
	static final int ABILITY_ADDTECH = 53;
	static final int ABILITY_AIRFALL = 54;		//自由降下

	static final int ABILITY_POISON = 60;
	static final int ABILITY_CURSE = 61;
	static final int ABILITY_STINGER = 62;
	
	static final int ABILITY_POISON2 = 63;

	static final int ABILITY_EXPACCUMU = 70;
	static final int ABILITY_ATTACKPOWER_EXP = 71;	//攻撃パワーアップ

	static final int ABILITY_ATTRAUTOCOUNTER = 80;
	static final int ABILITY_COUNTDAMAGEUP = 81;	//オートカウンターのダメージを増幅
	static final int ABILITY_DASHSPEEDUP = 82;		//ダッシュ速度アップ
	static final int ABILITY_ATTACKOFF = 83;		//攻撃阻害
	static final int ABILITY_RINGOUTRATE_MOD = 84;		//リングアウトレート変更
	static final int ABILITY_MPRATE_MOD = 85;		//MP効率変更
	static final int ABILITY_GUARDSHAVE = 86;
	static final int ABILITY_BASE_ATTR = 87;
	static final int ABILITY_INCREASEHP = 88;		//最大HPアップ

	static final int ABILITY_GUARDBASE_MOD = 89;	//ガードベースの基礎値に追加

	static final int ABILITY_MOVEOFF = 90;

	static final int ABILITY_STRCHANGE = 91;		//攻撃ステータスUPDOWN
	static final int ABILITY_TECCHANGE = 92;		//技術ステータスUPDOWN
	static final int ABILITY_SPDCHANGE = 93;		//スピードステータスUPDOWN
	static final int ABILITY_JMPCHANGE = 94;		//ジャンプステータスUPDOWN
	static final int ABILITY_DEFCHANGE = 95;		//防御ステータスUPDOWN

	static final int ABILITY_DAMAGECUT_GENDER		= 96;	//性別違いダメージ軽減
	
	static final int ABILITY_INCREASE_POWER			= 97;
	static final int ABILITY_INFINITY_WEAPON		= 98;
	
	static final int ABILITY_IGNORE_STAGELAYER		= 99;
	
	static final int ABILITY_SCOREBONUS				= 100;	//スコアボーナス
	static final int ABILITY_MONEYBONUS				= 101;	//コインボーナス
	
	static final int ABILITY_GAT_TREASURE			= 102;	//戦利品ゲット
	static final int ABILITY_MF_TREASURE			= 103;
	
	static final int ABILITY_HERO					= 110;
	static final int ABILITY_RELIEF					= 111;
	
	static final int ABILITY_AVOID_EACHOTHER		= 120;
	static final int ABILITY_AVOID_ATTACK			= 121;	//指定した技を回避できるようになる効果
	static final int ABILITY_KILLSTATUSUP			= 122;	//撃破ステータスアップ
	static final int ABILITY_RESTRICT_ACTION		= 123;	//行動選択の制限
	static final int ABILITY_EQUIPCOPY				= 124;	//装備コピー
	static final int ABILITY_PROVOKE				= 125;	//挑発
	static final int ABILITY_LAGDAMAGE				= 126;
	static final int ABILITY_DEVIATE_ATTACK			= 127;
	static final int ABILITY_JUMPCOUNTUP_FOR_MODIFIER		= 128;
	static final int ABILITY_DAMAGEUP_FROM_ATTACKER	= 129;
	static final int ABILITY_BEGINNER_DAMAGECUT		= 130;		//初心者へのダメージカット
	static final int ABILITY_BEGINNER_RINGOUTRATE	= 131;
	static final int ABILITY_MOVE_REVERSE			= 132;
	static final int ABILITY_CHANGETECHNIC_REVIVE	= 133;
			/**
			 * A code read with ABILITY_CHANGETECHNIC_REVIVE. Its 0 is not an ability id, even
			 * though ABILITY_AUTOGUARD is also 0.
			 */
			static final int CHANGETECHNIC_REVIVE_REMAIN = 0;
				
	static final int ABILITY_DAMAGECUT_TO_RIVAL		= 134;
	static final int ABILITY_CHANGEBASETYPE_FORPLAYER		= 135;

		static final int ABILITY_INCREASEMP2 = 136;
		
	static final int ABILITY_DELAYHEAL				= 137;

	/**
	 * The AP_ ids 140 to 154 form their own run. ABILITY_AP_RINGOUTRATE_MOD 140 and
	 * ABILITY_AP_SCOREBONUS and ABILITY_AP_MONEYBONUS (145 and 146) are different ids from
	 * ABILITY_RINGOUTRATE_MOD 84, ABILITY_SCOREBONUS 100 and ABILITY_MONEYBONUS 101, though the
	 * comments beside them read the same.
	 */
	static final int ABILITY_AP_RINGOUTRATE_MOD				= 140;	//リングアウトレート変更
	static final int ABILITY_AP_COUNTER_HP_COST_RATE		= 141;
	static final int ABILITY_AP_SPIN_MP_COST_RATE			= 142;
	static final int ABILITY_AP_WEAPON_RELOAD_TIME_COST_RATE				= 143;
	static final int ABILITY_AP_ATTR_DAMAGE_COST_RATE				= 144;
	static final int ABILITY_AP_SCOREBONUS				= 145;	//スコアボーナス
	static final int ABILITY_AP_MONEYBONUS				= 146;	//コインボーナス
	static final int ABILITY_AP_STRUP_RATE				= 147;
	static final int ABILITY_AP_TECUP_RATE				= 148;
	static final int ABILITY_AP_SPDUP_RATE				= 149;
	static final int ABILITY_AP_JMPUP_RATE				= 150;
	static final int ABILITY_AP_DEFUP_RATE				= 151;
	static final int ABILITY_AP_ATTACKPOWER_ATTR_RATE		= 152;
	static final int ABILITY_AP_AUTOHEAL_NO_ACTION		= 153;
	static final int ABILITY_AP_PGURAD_TIME_EXTEND_RATE		= 154;
	static final int ABILITY_ATTRAUTOCOUNTER2		= 155;
	static final int ABILITY_ATTACKED_LAGDAMAGE		= 156;
	static final int ABILITY_SET_STATUSUP			= 157;	//常時ステータスアップ
	static final int ABILITY_SET_STATUSDOWN			= 158;	//常時ステータスダウン
	static final int ABILITY_DAMAGE_REMOVE			= 159;	//ダメージ0状態
	static final int ABILITY_TARGET_HOMING			= 160;	//ターゲットに加速してホーミング
	static final int ABILITY_SUCTION				= 161;
	
	static final int ABILITY_CERTAIN_EMOTION		= 162;	//特定の感情表現時限定ダメージ無効
	
	static final int ABILITY_GROGGY_ATTACKED		= 163;
	static final int ABILITY_DAMAGECUT_OTHER_GENDER		= 164;	//異性からの攻撃ダメージカット
	static final int ABILITY_CHANGE_GENDER			= 165;
	static final int ABILITY_FIXED_DAMAGE_PLUS		= 166;
	static final int ABILITY_COUNT_SET_ABILITY		= 167;
		
	static final int ABILITY_DOWN_DIE				= 168;
	
	static final int ABILITY_PLAYERSCRIPT_HPLESS				= 169;
	
	static final int ABILITY_ATTR_DAMAGEHIT_MPHEAL					= 170;
	static final int ABILITY_CONNECTION				= 171;
	static final int ABILITY_DAMAGECUT_TEAMMEMBER				= 172;
	static final int ABILITY_COUNT_ITEM_ATTACKED				= 173;
	static final int ABILITY_TIME_ALL_STATUSUP				= 174;
	static final int ABILITY_LAGDAMAGE2				= 175;
	
	//---- フラグ
	static final int FLAG_ALL = 0xffffffff;
	/**
	 * Status flags take one bit each from 0x00000001 to 0x00800000, 24 bits in all, which leaves
	 * the top eight bits of the int free.
	 */
	static final int FLAG_GUARD = 0x00000001;
	static final int FLAG_DOWN = 0x00000002;
	static final int FLAG_DIE = 0x00000004;
	static final int FLAG_JUMP = 0x00000008;
	static final int FLAG_DASH = 0x00000010;
	static final int FLAG_GROGGY = 0x00000020;
	
	
	static final int FLAG_FINISH= 0x00000040;
	static final int FLAG_SPECIAL = 0x00000080;
	static final int FLAG_SPECIAL3 = 0x00000100;
	static final int FLAG_UNARMED = 0x00000200;
	
	
	static final int FLAG_ITEM = 0x00000400;
	static final int FLAG_CUT = 0x00000800;
	static final int FLAG_FIRE = 0x00001000;
	static final int FLAG_ICE = 0x00002000;
	
	
	static final int FLAG_ELEC = 0x00004000;
	static final int FLAG_PINCH = 0x00008000;
	static final int FLAG_SAMESTYLE = 0x00010000;
	static final int FLAG_VOLTAGEON = 0x00020000;
	
	
	static final int FLAG_COUNTER= 0x00040000;
	static final int FLAG_TEAMATTACK = 0x00080000;
	
	static final int FLAG_AIMING = 0x00100000;
	static final int FLAG_NORMAL = 0x00200000;
	
	
	static final int FLAG_DOWNHIT = 0x00400000;
	static final int FLAG_PINCH2 = 0x00800000;
	

	/**
	 * Item AI kinds are ids 1 to 5 written in hex. Since 0x0003 equals 0x0001 | 0x0002 and 0x0005
	 * equals 0x0001 | 0x0004, these are compared with ==, not &.
	 */
	static final int ITEMAI_SIMPLEUFO = 0x0001;

	static final int ITEMAI_TRACEUFO = 0x0002;
	static final int ITEMAI_CONSTANT_TRACEUFO = 0x0003;
	
	static final int ITEMAI_DUNGEONTRAP = 0x0004;	
	static final int ITEMAI_ROCKMOVE = 0x0005;


	//-- 表示位置----

	static final int VISIBLE_NOOP = 0x0000;
	static final int VISIBLE_HANDY = 0x0001;
	static final int VISIBLE_BOARD = 0x0002;
	static final int VISIBLE_BACK = 0x0004;

	//-- 非表示部位

	static final int VANISH_LHAND = 0x0001;
	static final int VANISH_RHAND = 0x0002;
	static final int VANISH_HEAD = 0x0004;
	static final int VANISH_FACE = 0x0008;
	static final int VANISH_BODY = 0x0010;
	static final int VANISH_DECO = 0x0020;
	static final int VANISH_FOOT = 0x0040;
	
	
	//---------- マップカーソル識別 ----------//
	static final int MARK_DEFAULT = 0;
	static final int MARK_EDIT = 1;
	static final int MARK_SHOPPING = 2;
	static final int MARK_TALKING = 3;
	static final int MARK_NPC = 4;
	static final int MARK_AUTOENTRY = 5;
	static final int MARK_AUTOMATCH = 6;
	static final int MARK_DUELENTRY = 7;
	static final int MARK_DUELMATCH = 8;
	static final int MARK_NONE = 9;
	static final int MARK_RETURN = 10;
	
	static final int MARK_AUTOENTRY_GUILD = 11;
	static final int MARK_AUTOMATCH_GUILD = 12;

	
	//ドッグファイト
	static final int MARK_DOG1 = 20;
	static final int MARK_DOG2 = 21;	
	static final int MARK_DOG3 = 22;	
	static final int MARK_DOG4 = 23;
	static final int MARK_DOG5 = 24;
	static final int MARK_DOG6 = 25;
	static final int MARK_DOG7 = 26;
	static final int MARK_DOG8 = 27;
	static final int MARK_DOG9 = 28;
	static final int MARK_DOG10 = 29;
	static final int MARK_DOG11 = 30;
	static final int MARK_DOG12 = 31;
	static final int MARK_DOG13 = 32;
	static final int MARK_DOG14 = 33;
	static final int MARK_DOG15 = 34;
	static final int MARK_DOG16 = 35;
	static final int MARK_DOG17 = 36;
	static final int MARK_DOG18 = 37;
	static final int MARK_DOG19 = 38;
	static final int MARK_DOG20 = 39;

	//-----------------------------------
	static final int BASE_SPIN_MP = 20;
	
	//-- 回避タイプ --//
	final static int AVOID_TYPE_ALL				= 0;
	final static int AVOID_TYPE_DOWN			= 1;
	
	final static int AVOID_TYPE_ROLLER_BLADE_SX	= 2;
	final static int AVOID_TYPE_ROLLER_BLADE_DX	= 3;
	final static int AVOID_TYPE_FOX_SHRINE	= 4;
	final static int AVOID_TYPE_FOX_SHRINE2	= 5;
	
	final static int AVOID_TYPE_FOX_SHRINE3	= 6;
	final static int AVOID_TYPE_FOX_SHRINE4	= 7;

	final static int AVOID_TYPE_MACHINE_ARMS_AND_WALL	= 8;
	
	final static int AVOID_TYPE_MAGIC_DOUBLE_SWORD	= 9;
	final static int AVOID_TYPE_MUSHROOM_PHANTOM	= 10;
	
	final static int AVOID_TYPE_MP_DRAIN_SWORD	= 11;
	final static int AVOID_TYPE_HYENA_CLAW_SX	= 12;
	final static int AVOID_TYPE_HYENA_CLAW_GROGGY	= 13;

	final static int AVOID_TYPE_CERBERUS_GLOVES_SX	= 14;
	final static int AVOID_TYPE_CERBERUS_GLOVES_DX	= 15;
	final static int AVOID_TYPE_CERBERUS_GLOVES_FX	= 16;

	final static int AVOID_TYPE_JEWEL_WHIP_CANE	= 17;
	final static int AVOID_TYPE_ICE_TREE_AXE_SX	= 18;
	
	final static int AVOID_TYPE_CUBE	= 19;
	
		final static int AVOID_TYPE_BASTET_SX_1	= 20;
		final static int AVOID_TYPE_BASTET_SX_2	= 21;
	
	final static int AVOID_TYPE_CANDLESTICK	= 22;
	final static int AVOID_TYPE_TWO_PAIRS_SHOTGUN		= 23;

	final static int AVOID_TYPE_SCYTHE_AND_LANTERN_DX		= 24;
	final static int AVOID_TYPE_SCYTHE_AND_LANTERN_FX		= 25;

	final static int AVOID_TYPE_THUNDER_CHAKRAM		= 26;
	final static int AVOID_TYPE_MARRON_SX		= 27;
	final static int AVOID_TYPE_MARRON_SB2		= 28;

	final static int AVOID_TYPE_ARCHITECT_SA1C		= 29;
	final static int AVOID_TYPE_ARCHITECT_SX		= 30;
	final static int AVOID_TYPE_DRILL_LANCE_SX		= 31;
	
	final static int AVOID_TYPE_COWBOY_B1C		= 32;
	final static int AVOID_TYPE_ARCHITECT_SB1C		= 33;
	final static int AVOID_TYPE_TWO_PAIRS_SHOTGUN_SX		= 34;
	
	final static int AVOID_TYPE_DRILL_LANCE_SX2		= 35;
	final static int AVOID_TYPE_DRILL_LANCE_SX3		= 36;
	final static int AVOID_TYPE_DRILL_LANCE_SX4		= 37;
	final static int AVOID_TYPE_DRILL_LANCE_SX5		= 38;
	final static int AVOID_TYPE_DRILL_LANCE_SX6		= 39;
	final static int AVOID_TYPE_DRILL_LANCE_SX7		= 40;
	
	final static int AVOID_TYPE_YGGDRASILL_DX	= 41;
	
	final static int AVOID_TYPE_BUSHO_SX	= 42;
	final static int AVOID_TYPE_BUSHO_DX	= 43;
	final static int AVOID_TYPE_BUSHO_A1C	= 44;
	
	final static int AVOID_TYPE_DOUBLE_BOOMERANG_FX	= 45;
	
	final static int AVOID_TYPE_WIND_SWORD_WING_FX	= 46;
	
	final static int AVOID_TYPE_MAJOR_ARCANA9_SX	= 47;
	final static int AVOID_TYPE_MAJOR_ARCANA9_FX	= 48;
	
	final static int AVOID_TYPE_GRENADE_BOW_DX		= 49;

	/**
	 * A second run starts at 101. No constant in this group takes 50 to 100.
	 */
	final static int AVOID_TYPE_SKYS_CALLER_A1C	= 101;

	final static int AVOID_TYPE_ROBO_PURGE_DX	= 102;
	final static int AVOID_TYPE_ASSASSIN_SICKLE_SX	= 103;
	final static int AVOID_TYPE_ASSASSIN_SICKLE_DX	= 104;
	final static int AVOID_TYPE_MARINE_FAVOR_SX	= 105;
	final static int AVOID_TYPE_MARI_SX	= 106;
	final static int AVOID_TYPE_SEALED_CHAIN_SWORD_SX	= 107;

	/**
	 * A third run starts at 201 and continues without gaps to AVOID_TYPE_JEANNE_DARC_SX 213.
	 */
	final static int AVOID_TYPE_FISHING_SX			= 201;
	final static int AVOID_TYPE_TRANSFORM_GUN_SX	= 202;
	final static int AVOID_TYPE_TRANSFORM_GUN_DX_1	= 203;
	final static int AVOID_TYPE_TRANSFORM_GUN_DX_2	= 204;
	final static int AVOID_TYPE_HAMSTER_SX	= 205;
	final static int AVOID_TYPE_JEANNE_DARC_DX  	= 206;
	final static int AVOID_TYPE_JEANNE_DARC_A1C1  	= 207;
	final static int AVOID_TYPE_JEANNE_DARC_A1C2  	= 208;
	final static int AVOID_TYPE_JEANNE_DARC_A1C3  	= 209;
	final static int AVOID_TYPE_JEANNE_DARC_A1C4  	= 210;
	final static int AVOID_TYPE_JEANNE_DARC_FX  	= 211;
	final static int AVOID_TYPE_JEANNE_DARC_A1  	= 212;
	final static int AVOID_TYPE_JEANNE_DARC_SX	= 213;

	/**
	 * A fourth run starts at 301. With AVOID_TYPE_PATIENCE_HAMMER_XC 302 it is the last group in
	 * the interface.
	 */
	final static int AVOID_TYPE_THUNDER_SWORD_AND_WING_SX = 301;
	final static int AVOID_TYPE_PATIENCE_HAMMER_XC =302;

	
}
