/*
 * Defines the base type for game events sent over object streams, plus the id codes and a few
 * static encoding helpers. On the wire an event is a header followed by a body: the packed event
 * id, srcid+1, then conid+1 only when the game setting concheckenabled is on. decode reads the id,
 * uses createEvent to choose the concrete subclass, fills the header fields and then hands the
 * stream to that subclass's decodeBody. encode writes the same header in the same order and then
 * calls encodeBody, so both ends must share the same concheckenabled value. A static table marks
 * which ids are non-ensured, and the static pos/vec helpers pack floats into fixed-width bit
 * fields.
 */
package ga2.stage.event;

import ga2.setting.GameSetting;
import ga2.stage.StageServerPlayerEntry;

import raldelin.geom.Vector3D;
import raldelin.io.StreamTool;

/**
 * 全てのイベントの抽象スーパークラス。
 * デコード時のフォーマットを規定する。
 */
public abstract class AmpedEvent implements Cloneable{

	@Override
	public Object clone(){
		// Because the class implements Cloneable, Object.clone makes a shallow field-by-field
		// copy, so the copy shares the same entry object. If cloning throws, the caller gets null
		// instead of an exception.
		try{
			return super.clone();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * The event type, one of the constants below. It also indexes nonsureflag, so isEnsureEvent
	 * only works for ids from 0 to 254.
	 */
	public int id;
	/**
	 * Offset by one on the wire, so a srcid of -1 travels as 0 and is restored to -1 by decode.
	 */
	public int srcid;
	/**
	 * Stays at -1 after decode unless concheckenabled is on, because only then is the field read
	 * from the stream.
	 */
	public int conid=-1;
	/**
	 * Not part of the encoded header; encode and decode leave it unchanged.
	 */
	public boolean fromclient;//Ensure

	//Session
	public StageServerPlayerEntry entry;


	/**
	 * The seed is the product of the two header fields. For example, id 11 with srcid 3 gives 33.
	 * Any event with srcid 0 gives 0, and srcid -1 gives the negated id.
	 */
	public int getEvRandomSeed(){
		return id*srcid;
	}
	public int getEvRandomSeed(boolean minlevel){
		return id*srcid;
	}

	/**
	 * Events are ensured unless their id is flagged in nonsureflag. For example, ACTION_WALK (11)
	 * gives false and ATTACKED (42) gives true. An id outside 0..254 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isEnsureEvent(){
		return !nonsureflag[id];
	}


	/** イベントをストリームから読み出す */
	public static AmpedEvent decode(java.io.ObjectInput in)
		throws java.io.IOException, java.lang.ClassNotFoundException {
		// The id must be read before anything else, because it decides which subclass parses the
		// rest of the stream.
		int id=StreamTool.readPackedInt(in);
		// An unknown id makes createEvent throw, so decode stops before reading any more of the
		// stream.
		AmpedEvent ev=createEvent(id);
		ev.id=id;
		// Undoes the +1 that encode adds to srcid.
		ev.srcid=StreamTool.readPackedInt(in)-1;
		// This read must match the sender's setting. Otherwise the conid bytes are either left
		// unread or taken from the body, and the body is read from the wrong position.
		if(GameSetting.getSetting().concheckenabled) ev.conid=StreamTool.readPackedInt(in)-1;
		// The header is fully read at this point; from here the subclass owns the rest of the
		// event's bytes.
		ev.decodeBody(in);
		return ev;
	}
	/** イベントをストリームに出力する */
	public void encode(java.io.ObjectOutput out) throws java.io.IOException {
		// Writes the fields in exactly the order decode reads them, starting with the id that
		// decode uses to pick the subclass.
		StreamTool.writePackedInt(id,out);
		StreamTool.writePackedInt(srcid+1,out);
		// Written only under the same setting that decode checks, keeping both sides of the header
		// the same length.
		if(GameSetting.getSetting().concheckenabled) StreamTool.writePackedInt(conid+1,out);
		this.encodeBody(out);
	}

	/**
	 * Each subclass must read its body fields in the same order and width that its encodeBody
	 * writes them.
	 */
	public abstract void decodeBody(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException;
	public abstract void encodeBody(java.io.ObjectOutput out) throws java.io.IOException;

	/**
	 * Defaults to false; subclasses may override it.
	 */
	public boolean isFragmentEvent(){
		return false;
	}
	public static final int CALL=1; //他クライアント非転送 クライアントからの接続元情報リクエスト 接続元情報を戻す
	public static final int CALLBACK=2; //他クライアント非転送 サーバーからの接続元情報戻し 接続元情報を裏で表示する
	public static final int LOGIN_REQUEST=100;
	public static final int STAGE_SETUP=101;
	public static final int STAGE_MOVE=102;
	public static final int PLAYER_READY=103;
	public static final int GAME_READY=104;
	public static final int LOGOUT_REQUEST=105;
	public static final int LOGOUT_RESPONSE=106;
	public static final int CLEAR_EVENTBATTLE=107;

	/**
	 * Ids are not grouped in number order. For example, ACTION_SUPERJUMPTURN is 38 and the charge
	 * actions run from 170 to 175. A new id must differ from every existing constant, because
	 * createEvent would then have a duplicate case label and fail to compile.
	 */
	public static final int STAGE_PHASE=5;
	public static final int STAGE_CONTROL=6;
	public static final int STAGE_COUNTDOWN=7;
	public static final int STAGE_CHANGELAYER=8;
	public static final int STAGE_EVENTVOLUME=9;

	public static final int ACTION_STOP=10;
	public static final int ACTION_WALK=11;
	public static final int ACTION_DASH=12;
	public static final int ACTION_JUMP=13;
	public static final int ACTION_DASHJUMP=14;
	public static final int ACTION_JUMPOFF=15;
	public static final int ACTION_JUMPTURN=16;
	public static final int ACTION_FALL=17;
	public static final int ACTION_FALLTURN=18;
	public static final int ACTION_LAND=19;
	public static final int ACTION_BREAK=20;
	public static final int ACTION_STEP=21;
	public static final int ACTION_MOUSE=22; //ClickMoveがオフの時は移動単発アクションとしてステートを書き換える
	public static final int ACTION_SIT=23;
	public static final int ACTION_OPERATION=24;
	public static final int ACTION_DOUBLEJUMP=25;
	public static final int ACTION_CHARGE=26;
	public static final int ACTION_AIM=27;
	public static final int ACTION_CHARGEAIM=28;
	public static final int ACTION_ROLL=29; //前転/後転
	public static final int ACTION_JUMPAIM=30;
	public static final int ACTION_DOUBLEJUMPTURN=31;
	public static final int ACTION_SUPERJUMP=32;
	/**
	 * Falls outside the 10–32 action run. It is still created as a PlayerActionEvent, and it stays
	 * ensured because the static block does not flag it.
	 */
	public static final int ACTION_SUPERJUMPTURN=38;
	public static final int ACTION_AERIALDASH=170;
	public static final int ACTION_CHARGEDASH=171;
	public static final int ACTION_CHARGEJUMP=172;
	public static final int ACTION_CHARGEDASHJUMP=173;
	public static final int ACTION_MOVABLECHARGE=174;
	public static final int ACTION_MOVABLECHARGEAIM=175;

	public static final int ACTION_SCP=33;

	public static final int PARAM_HP=34;
	public static final int PARAM_MP=35;
	public static final int WEAPON_CHARGE=36;
	public static final int WEAPON_RELOAD=37;

	//CON->SOT、エラー報告等で使う
	public static final int XCGUARD=39;

	public static final int ATTACK=40;
	public static final int ATTACK_ATTACKER=176;
	public static final int ITEMATTACK=41;
	public static final int ATTACKED=42;
	public static final int DIE=43;
	public static final int GUARD=44;
	public static final int ATTACKHIT=45;
	public static final int ITEMATTACKHIT=46;
	public static final int HOLDDAMAGE=51;
	public static final int ATTACKED_ADDDATA=166;

	public static final int SPEAK=47; //特殊発言
	public static final int EMOTION=48;
	public static final int PLAYER_FLAGS=49; //音声再生したか、拡張Otherドット出したか等

	public static final int RIDE_VEHICLE=50;
	public static final int RIDEOFF_VEHICLE=52;
	public static final int USEUP_VEHICLE=53;

	public static final int PLAYER_ITEMCLICK=54; //アイテムクリック

	public static final int PLAYER_REVIVE=55;
	public static final int PLAYER_SCRIPT=56;
	public static final int PLAYER_SEQUENCE=57;

	public static final int LOCK=58;
	public static final int UNLOCK=59;

	public static final int STAGEPARTS_ANIME=60;
	public static final int STAGEPARTS_SCRIPT=61;
	public static final int STAGEPARTS_VISIBLE=62;
	public static final int STAGEPARTS_COLLISION=63;
	public static final int STAGEPARTS_ATTACKED=64;

	public static final int ITEM_ACTION=65;
	public static final int ITEM_KILL=66;
	public static final int ITEM_SCRIPT=67;
	public static final int ITEM_ATTACKED=68;
	public static final int ITEM_STATE=69; //アイテムステートへの割り込みブロードキャスト リング落下デスイベントはここ

	public static final int ITEM_SCRIPTTODIE=73; //ITEM_SCRIPTの同期用フラグ用クローン

	public static final int ADD_MODEL=70;
	public static final int REMOVE_MODEL=71;

	public static final int DROP_STAGEITEM=72; //EVENTID

	public static final int CHANGE_VOLTAGE=75;

	public static final int RINGOUT=76;

	public static final int PLAYER_MARK=77;

	public static final int RINGOUT_REQ=78;

	public static final int CHANGE_GUARDMODE=79;

	public static final int PLAYER_CHATMARK=80;

	public static final int CLOCKSYNC_REQ=81;
	public static final int CLOCKSYNC_RES=82;

	public static final int RESPONSE_OK=83;
	public static final int RESPONSE_NG=84;

	public static final int MATCHING=85;
	public static final int STAGEPANEL=86;
	public static final int COMBO_LEVELUP=87;
	public static final int LOUNGE=168;

	public static final int GAME_REWARD=89;

	public static final int CHAT_SAY=90;
	public static final int CHAT_TELL=91;
	public static final int CHAT_TEAM=92;
	public static final int CHAT_ROTEN=119;
	public static final int CHAT_SHOPADS=167;


	public static final int GUARDIAN_GAUGE=93;
	public static final int GUARDIAN_KILL=95;
	public static final int GUARDIAN_RUNAWAY=96;
	public static final int GUARDIAN_ESCAPE=98;
	public static final int GUARDIAN_ENTRY_SECRET_ENEMY=99;
	public static final int GUARDIAN_CONTINUE=109;

	public static final int GUARDIAN_FLOOR_NEXT=108;

	public static final int PLAYER_CAMERA=74;

	public static final int STAGE_CAMERA=97;

	public static final int STAGE_GROUPCOLLISION=94;

	public static final int UPDATE_USERDATA_REQ=110;
	public static final int UPDATE_USERINFO=111;
	public static final int TRYON_USERINFO_REQ=112;
	public static final int TRYON_USERINFO=113;
	public static final int ADD_USERITEMS_REQ=124;
	public static final int USE_ITEM_REQ=126;
	public static final int UPDATE_USERRELATIONS_REQ=129;
	public static final int SYNC_USERDATA_REQ=139;

	public static final int MODIFYSTATUS=114;
	public static final int MODIFYSTATUS_END=115;
	public static final int SET_PROPERTIES=116;
	public static final int RESET_RECORD=117;

	public static final int MYROOM=120;
	public static final int GUILDROOM=121;

	public static final int DUEL_RINGOUT_ON=122;
	public static final int DUEL_RINGOUT_OFF=123;
	public static final int DUEL_UPDATE_ATK=125;

	public static final int PLAYER_STOPSCRIPT=127;
	public static final int ATTACK_TARGET=128;

	public static final int EVENTLOG_RESET=130;
	public static final int EVENTLOG_SENTLOG_REQUEST=131;
	public static final int EVENTLOG_RECVLOG_REQUEST=132;
	public static final int EVENTLOG_SENTLOG=133;
	public static final int EVENTLOG_RECVLOG=134;

	public static final int MODIFYGAMESETTING_REQ=135;
	public static final int MODIFYGAMESETTING=136;

	public static final int TIME_SCALE=137;
	public static final int ROOMCHAT_CLEAR=138;

	public static final int CURSORINPUT=140;

	public static final int GET_STAGEITEM=141; //特殊アイテムのポップアップ
	public static final int SET_SCPARGI=142; //特殊スクリプトへの数値引数
	public static final int GET_DROPITEM=143; //ドロップアイテムのポップアップ
	public static final int ADD_TIMELIMIT=144;
	public static final int INVOKE_GAME=145; //ゲームの開始/終了/演出
	public static final int INVOKE_REWARDKEY=147; //報酬の通知キー
	
	public static final int MAXIMIZE_VOLTAGE_REQ=150;

	public static final int FRAGMENT=160;
	public static final int RECORD=161;
	public static final int VIEWER_RELAY=162; /** SOT -> CON -> CLIENT(s) */
	public static final int VIEWER_REQUEST=163; /** CLIENT -> CON -> SOT */
	public static final int VIEWER_NUM=164; /** CON -> SOT -> CLIENT(s) */
	public static final int VOICECHAT=165;
	public static final int TRACKING_EVENT=169;
	/**
	 * Its size of 255 caps usable ids at 254. Any id not set in the static block keeps the default
	 * false, which means it counts as ensured.
	 */
	public static final boolean nonsureflag[]=new boolean[255];
	static {
		//常に非確定
		nonsureflag[CALL]=true;
		nonsureflag[CALLBACK]=true;

		//全クライアントが実行 非確定
		nonsureflag[ACTION_STOP]=true;
		// The action ids ACTION_JUMPOFF, ACTION_OPERATION, ACTION_ROLL, ACTION_SUPERJUMP and
		// ACTION_SUPERJUMPTURN are not listed, so they stay ensured.
		nonsureflag[ACTION_WALK]=true;
		nonsureflag[ACTION_DASH]=true;
		nonsureflag[ACTION_JUMP]=true;
		nonsureflag[ACTION_DASHJUMP]=true;
		nonsureflag[ACTION_JUMPTURN]=true;
		nonsureflag[ACTION_FALL]=true;
		nonsureflag[ACTION_FALLTURN]=true;
		nonsureflag[ACTION_LAND]=true;
		nonsureflag[ACTION_BREAK]=true;
		nonsureflag[ACTION_STEP]=true;
		nonsureflag[ACTION_MOUSE]=true;
		nonsureflag[ACTION_SIT]=true;
		nonsureflag[ACTION_DOUBLEJUMP]=true;
		nonsureflag[ACTION_CHARGE]=true;
		nonsureflag[ACTION_AIM]=true;
		nonsureflag[ACTION_CHARGEAIM]=true;
		nonsureflag[ACTION_JUMPAIM]=true;
		nonsureflag[ACTION_DOUBLEJUMPTURN]=true;
		nonsureflag[ACTION_AERIALDASH]=true;
		nonsureflag[ACTION_CHARGEDASH]=true;
		nonsureflag[ACTION_CHARGEJUMP]=true;
		nonsureflag[ACTION_CHARGEDASHJUMP]=true;
		nonsureflag[ACTION_MOVABLECHARGE]=true;
		nonsureflag[ACTION_MOVABLECHARGEAIM]=true;
		// The attack requests are non-ensured, while ATTACKED, DIE, ATTACKHIT and ITEMATTACKHIT
		// are not flagged and so stay ensured.
		nonsureflag[ATTACK]=true;
		nonsureflag[ATTACK_ATTACKER]=true;
		nonsureflag[ITEMATTACK]=true;
		nonsureflag[ATTACK_TARGET]=true;

		nonsureflag[SPEAK]=true;
		nonsureflag[EMOTION]=true;

		nonsureflag[CLOCKSYNC_REQ]=true;
		nonsureflag[CLOCKSYNC_RES]=true;

		nonsureflag[COMBO_LEVELUP]=true;

		nonsureflag[CHAT_TELL]=true;
		nonsureflag[CHAT_SAY]=true;
		nonsureflag[CHAT_TEAM]=true;
		nonsureflag[CHAT_ROTEN]=true;
		nonsureflag[CHAT_SHOPADS]=true;

		nonsureflag[CURSORINPUT]=true;

		nonsureflag[TRACKING_EVENT]=true;
	}



	/**
	 * Maps an id to an empty instance of its body class and leaves the header fields for the
	 * caller to fill, as decode does. Several ids share one class. For example, MATCHING, MYROOM,
	 * GUILDROOM and VOICECHAT all produce a MatchingEvent.
	 */
	public static AmpedEvent createEvent(int id){

		AmpedEvent e=null;
		switch(id){
			case CALL:case CALLBACK: e=new BasicAmpedEvent(); break;

			case STAGE_PHASE:case STAGE_CONTROL:case STAGE_COUNTDOWN: case STAGE_CHANGELAYER:  case STAGE_EVENTVOLUME: e=new BasicAmpedEvent(); break;

			case ACTION_STOP:case ACTION_WALK:case ACTION_DASH: case ACTION_JUMP: case ACTION_DASHJUMP:
			case ACTION_JUMPOFF:case ACTION_JUMPTURN: case ACTION_FALL:case ACTION_FALLTURN: case ACTION_LAND:
			case ACTION_BREAK:case ACTION_STEP:case ACTION_MOUSE:
			case ACTION_SIT:case ACTION_OPERATION:case ACTION_DOUBLEJUMP:case ACTION_DOUBLEJUMPTURN:
			case ACTION_CHARGE:case ACTION_AIM:case ACTION_CHARGEAIM:case ACTION_ROLL:
			case ACTION_JUMPAIM: case ACTION_AERIALDASH:
			case ACTION_CHARGEDASH:case ACTION_CHARGEJUMP:case ACTION_CHARGEDASHJUMP:case ACTION_MOVABLECHARGE:
			case ACTION_MOVABLECHARGEAIM: e=new PlayerActionEvent(); break;
			// Super jumps share PlayerActionEvent with the other actions, so their bodies use the
			// same layout.
			case ACTION_SUPERJUMP: case ACTION_SUPERJUMPTURN: e=new PlayerActionEvent(); break;

			case PARAM_HP:case PARAM_MP:case WEAPON_CHARGE:case WEAPON_RELOAD:  e=new BasicAmpedEvent(); break;

			case XCGUARD: e=new PlayerScriptEvent(); break;

			case ATTACK:case ITEMATTACK:case ATTACK_TARGET:case ATTACK_ATTACKER:  e=new PlayerAttackEvent(); break;
			// DIE and ATTACKED_ADDDATA use the same body class as ATTACKED, so they are told apart
			// only by the id.
			case ATTACKED:case DIE:case ATTACKED_ADDDATA: e=new PlayerAttackedEvent(); break;
			case ATTACKHIT:case ITEMATTACKHIT:  e=new PlayerAttackHitEvent(); break;
			case GUARD: e=new BasicAmpedEvent(); break;

			case SPEAK: e=new BasicAmpedEvent(); break;
			case EMOTION: e=new PlayerEmotionEvent(); break;
			case PLAYER_FLAGS: e=new BasicAmpedEvent(); break;

			case RIDE_VEHICLE:case RIDEOFF_VEHICLE:case USEUP_VEHICLE:case PLAYER_ITEMCLICK: e=new BasicAmpedEvent(); break;
			case HOLDDAMAGE:  e=new BasicAmpedEvent(); break;

			case PLAYER_SCRIPT:case PLAYER_REVIVE: e=new PlayerScriptEvent(); break;
			case PLAYER_SEQUENCE: e=new PlayerSequenceEvent(); break;
			case LOCK:case UNLOCK: e=new BasicAmpedEvent(); break;

			case STAGEPARTS_ANIME: e=new BasicAmpedEvent(); break;
			case STAGEPARTS_SCRIPT:  e=new StagePartsScriptEvent(); break;
			case STAGEPARTS_VISIBLE:case STAGEPARTS_COLLISION: e=new BasicAmpedEvent(); break;
			case STAGEPARTS_ATTACKED:  e=new StagePartsAttackedEvent(); break;
			case ITEM_ACTION: e=new ItemActionEvent(); break;
			case ITEM_KILL: e=new BasicAmpedEvent(); break;
			case ITEM_SCRIPT:case ITEM_SCRIPTTODIE: e=new ItemScriptEvent(); break;
			case ITEM_ATTACKED: e=new ItemAttackedEvent(); break;
			case ITEM_STATE: e=new BasicAmpedEvent(); break;

			case ADD_MODEL: case REMOVE_MODEL:  e=new BasicAmpedEvent(); break;

			case DROP_STAGEITEM :  e=new DropStageItemEvent(); break;

			case CHANGE_VOLTAGE: case CHAT_ROTEN: e=new BasicAmpedEvent(); break;

			case PLAYER_CAMERA:case STAGE_GROUPCOLLISION:case STAGE_CAMERA:  e=new BasicAmpedEvent(); break;

			case RINGOUT:  e=new PlayerRingoutEvent(); break;
			case PLAYER_MARK:case CHAT_SAY:  e=new BasicAmpedEvent(); break;

			// RINGOUT_REQ shares PlayerScriptEvent with XCGUARD, PLAYER_SCRIPT and PLAYER_REVIVE,
			// while RINGOUT itself uses PlayerRingoutEvent.
			case RINGOUT_REQ:  e=new PlayerScriptEvent(); break;

			case CHANGE_GUARDMODE: e=new BasicAmpedEvent(); break;

			case PLAYER_CHATMARK: e=new BasicAmpedEvent(); break;

			case CLOCKSYNC_REQ:case CLOCKSYNC_RES:  e=new ClockSyncEvent(); break;

			case RESPONSE_OK:case RESPONSE_NG: e=new BasicAmpedEvent(); break;

			case LOGOUT_REQUEST:case LOGOUT_RESPONSE: e=new BasicAmpedEvent(); break;
			case STAGE_SETUP:case STAGE_MOVE: e=new StageSetupEvent(); break;
			case GAME_READY: e=new BasicAmpedEvent(); break;
			case PLAYER_READY: e=new BasicAmpedEvent(); break;
			case CLEAR_EVENTBATTLE: e=new BasicAmpedEvent(); break;

			case MATCHING:  e=new MatchingEvent(); break;

			case STAGEPANEL: e=new StagePanelEvent(); break;

			case COMBO_LEVELUP: e=new BasicAmpedEvent(); break;

			case GAME_REWARD:  e=new BasicAmpedEvent(); break;

			case CHAT_TELL:case CHAT_TEAM: case CHAT_SHOPADS: e=new BasicAmpedEvent(); break;

			case GUARDIAN_GAUGE: case GUARDIAN_KILL: case GUARDIAN_RUNAWAY: case GUARDIAN_ESCAPE:case GUARDIAN_CONTINUE: e=new BasicAmpedEvent(); break;
			case GUARDIAN_ENTRY_SECRET_ENEMY: e=new BasicAmpedEvent(); break;
			case GUARDIAN_FLOOR_NEXT: e=new BasicAmpedEvent(); break;

			case UPDATE_USERDATA_REQ: case UPDATE_USERINFO:case TRYON_USERINFO_REQ:case TRYON_USERINFO: case ADD_USERITEMS_REQ: case USE_ITEM_REQ: case UPDATE_USERRELATIONS_REQ: case SYNC_USERDATA_REQ: e=new BasicAmpedEvent(); break;
			case MODIFYSTATUS: e=new StatusModifierEvent(); break;
			case MODIFYSTATUS_END: e=new BasicAmpedEvent(); break;
			case SET_PROPERTIES: e=new BasicAmpedEvent(); break;
			case RESET_RECORD: e=new BasicAmpedEvent(); break;
			case MYROOM: case GUILDROOM: e=new MatchingEvent(); break;
			case DUEL_RINGOUT_ON: case DUEL_RINGOUT_OFF: case DUEL_UPDATE_ATK: e=new BasicAmpedEvent(); break;
			case PLAYER_STOPSCRIPT: e=new BasicAmpedEvent(); break;

			case EVENTLOG_RESET: case EVENTLOG_SENTLOG_REQUEST: case EVENTLOG_RECVLOG_REQUEST: case EVENTLOG_SENTLOG: case EVENTLOG_RECVLOG: e=new BasicAmpedEvent(); break;

			case MODIFYGAMESETTING_REQ: case MODIFYGAMESETTING:  e=new GameSettingModifierEvent(); break;

			case TIME_SCALE:  e=new BasicAmpedEvent(); break;
			case ROOMCHAT_CLEAR: e=new BasicAmpedEvent(); break;

			case CURSORINPUT:  e=new BasicAmpedEvent(); break;
			case GET_STAGEITEM: case GET_DROPITEM: case ADD_TIMELIMIT: e=new BasicAmpedEvent(); break;
			case SET_SCPARGI: e=new BasicAmpedEvent(); break;
			case INVOKE_GAME: e=new InvokeGameEvent(); break;
			case INVOKE_REWARDKEY:e=new BasicAmpedEvent(); break;
			case MAXIMIZE_VOLTAGE_REQ: e=new BasicAmpedEvent(); break;
			
			case FRAGMENT: e=new FragmentEvent(); break;
			case RECORD: e=new RecordEvent(); break;
			case VIEWER_REQUEST: case VIEWER_NUM:  e=new BasicAmpedEvent(); break;
			case VIEWER_RELAY: e=new RelayEvent(); break;
			case VOICECHAT:  e=new MatchingEvent(); break;
			case LOUNGE:  e=new LoungeEvent(); break;

			case TRACKING_EVENT:  e=new BasicAmpedEvent(); break;

			// Any id without a case ends up here, including numbers with no constant such as 88.
			// The exception message includes the id, which decode passes on to its caller.
			default: throw new NullPointerException("event id error : "+id);

		}
		return e;

	}

	/**
	 * x and z are multiplied by 1000 and truncated to a 19-bit magnitude, with bit 19 as the sign.
	 * y is multiplied by 500 into 15 bits, with bit 15 as the sign. Since & binds tighter than |,
	 * the magnitude is masked before the sign is added. Larger magnitudes wrap instead of
	 * clamping: the limit is ±524.287 for x and z and ±65.534 for y. For example, x=-1.5 gives
	 * 1500 (0x5DC) with the sign set, which is 0x805DC.
	 */
	public static void encodePos(float x,float y,float z,java.io.ObjectOutput out) throws java.io.IOException{
		//x,zは19bit+符号(0.001単位)、yは15bit+符号(0.002単位)で計7バイトに詰める
		int xi=(int)(Math.abs(x)*1000) & 0x7FFFF | (x<0 ? 0x80000 : 0);
		int yi=(int)(Math.abs(y)*500) & 0x07FFF | (y<0 ? 0x08000 : 0);
		int zi=(int)(Math.abs(z)*1000) & 0x7FFFF | (z<0 ? 0x80000 : 0);
		// Bits 0–19 hold x. Bits 20–31 hold the low 12 bits of z; bits that shift past bit 31 are
		// dropped here and sent in the last byte instead.
		out.writeInt(xi | (zi<<20));
		out.writeShort(yi);
		// Sends bits 12–19 of z, completing the 20-bit field, for a total of 4+2+1 = 7 bytes.
		out.writeByte(zi>>>12);
	}

	public static Vector3D decodePos(java.io.ObjectInput in,Vector3D ret) throws java.io.IOException{
		int xz=in.readInt();
		// The mask turns the signed short back into its 16 unsigned bits, so the sign flag at bit
		// 15 is kept instead of sign-extended.
		int yi=in.readShort()&0xFFFF;
		// Puts z back together: the unsigned shift supplies its low 12 bits, and the masked byte,
		// moved up by 12, supplies bits 12–19.
		int zi=(xz>>>20) | ((in.readByte()&0xFF)<<12);
		int xi=xz&0x000FFFFF;
		// Each axis is its magnitude times its unit, negated when the sign bit is set. For
		// example, 0x805DC becomes 1500 × 0.001 × -1 = -1.5. The caller's ret is filled in place
		// and returned.
		ret.x=0.001f*(xi&0x0007FFFF)*((xi&0x00080000)!=0?-1:1);
		ret.y=0.002f*(yi&0x00007FFF)*((yi&0x00008000)!=0?-1:1);
		ret.z=0.001f*(zi&0x0007FFFF)*((zi&0x00080000)!=0?-1:1);
		return ret;
	}

	/**
	 * Uses 0.05 units (×20), with truncation toward zero. x and z get 9 magnitude bits plus a sign
	 * bit, so they reach ±25.55. y gets 11 magnitude bits plus a sign bit, so it reaches ±102.35.
	 * Larger values wrap through the mask.
	 */
	public static void encodeVec32(float x,float y,float z,java.io.ObjectOutput out) throws java.io.IOException{
		//-511~511 0.05
		//YだけYBitが倍数いる
		int xi=(int)(Math.abs(x)*20.f) & 0x001FF | (x<0 ? 0x00200 : 0);
		int yi=(int)(Math.abs(y)*20.f) & 0x007FF | (y<0 ? 0x00800 : 0);
		int zi=(int)(Math.abs(z)*20.f) & 0x001FF | (z<0 ? 0x00200 : 0);
		// The layout is x in bits 0–9, y in bits 10–21 and z in bits 22–31, exactly filling one
		// int. For example, y=-3.0 becomes 60|0x800 = 0x83C, shifted up by 10.
		out.writeInt(xi|(yi<<10)|(zi<<22));
	}

	public static Vector3D decodeVec32(java.io.ObjectInput in,Vector3D ret) throws java.io.IOException{
		int xi=in.readInt();
		// The unsigned shift plus the 12-bit mask pulls out y together with its sign bit.
		int yi=(xi>>>10)&0x00000FFF;
		// No mask is needed, because >>>22 leaves only the top 10 bits, which are z and its sign.
		int zi=xi>>>22;
		// Cut down to x's own 10 bits only after y and z have been read from the full int.
		xi&=0x000003FF;
		ret.x=0.05f*(xi&0x000001FF)*((xi&0x00000200)!=0?-1:1);
		ret.y=0.05f*(yi&0x000007FF)*((yi&0x00000800)!=0?-1:1);
		ret.z=0.05f*(zi&0x000001FF)*((zi&0x00000200)!=0?-1:1);
		return ret;
	}

	@Override
	public String toString(){
		String s=getClass().getName();
		// Keeps only the simple class name, for example "PlayerActionEvent[id=11, srcid:3]". If
		// the name has no dot, lastIndexOf returns -1 and the whole name is kept.
		return s.substring(s.lastIndexOf('.')+1)+"["+paramString()+"]";
	}
	public String paramString(){
		// Lists only the header fields and leaves out conid.
		return "id="+id+", srcid:"+srcid;
	}

}
