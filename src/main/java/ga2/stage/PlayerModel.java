package ga2.stage;
import ga2.data.AccessoryData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.PlayerViewData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.GuardParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.scp.RaldelinScript;

public class PlayerModel extends AmpedModel implements StageConstants {
	/**
	 * One multiplier per status level, 25 levels. Unlike walk, dash and def, this table has no
	 * second row, so the adjust setting does not change it.
	 */
	private static final float[] powmap =
		{ 0.2f, 0.4f, 0.6f, 0.8f, 0.9f, 1.0f, 1.1f, 1.15f, 1.2f, 1.25f,
		  1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f,
		  2.1f, 2.2f, 2.3f, 2.4f, 2.5f, 2.7f, 3.0f };
	/**
	 * Selects row 1 of the two-row tables when adjust option 6 is on, and row 0 otherwise.
	 */
	private int getStatusMapIndex(){
		return GameSetting.getSetting().isAdjust(6)?1:0;
	}
	private static final float[][] walkmap =
		{{ 1.5f, 2.0f, 2.4f, 2.8f, 3.0f, 3.6f, 4.0f, 4.4f, 4.7f, 5.0f,
		   5.3f, 5.6f, 5.8f, 6.0f, 6.3f, 6.7f, 7.0f, 7.3f, 7.6f, 8.0f,
		   8.3f, 8.7f, 9.0f, 9.5f, 10.0f },
		{ 2.5f, 2.8f, 3.0f, 3.2f, 3.4f, 3.6f, 3.8f, 4.2f, 4.5f, 4.8f,
		  5.1f, 5.3f, 5.5f, 5.7f, 6.0f, 6.4f, 6.8f, 7.1f, 7.4f, 7.7f,
		  8.0f, 8.5f, 8.8f, 9.3f, 9.5f }};
	private final float[] walkmap(){
		return walkmap[getStatusMapIndex()];
	}
	private static final float[][] dashmap =
		{{ 2.0f, 3.0f, 4.0f, 4.5f, 5.5f, 6.5f, 7.0f, 7.5f, 8.0f, 8.5f,
		   9.0f, 9.5f, 10.0f, 11.0f, 12.0f, 12.5f, 13.0f, 13.5f, 14.0f, 14.5f,
		   15.0f, 15.5f, 16.0f, 17.0f, 18.0f },
		{ 4.0f, 4.5f, 5.0f, 5.5f, 6.0f, 6.5f, 6.8f, 7.3f, 7.8f, 8.3f,
		  8.8f, 9.3f, 9.7f, 10.7f, 11.7f, 12.3f, 12.8f, 13.3f, 13.8f, 14.3f,
		  14.8f, 15.3f, 15.7f, 16.4f, 17.0f }};
	private final float[] dashmap(){
		return dashmap[getStatusMapIndex()];
	}
	private static final float[] jmpmap =
		{ 7.0f, 10.0f, 11.0f, 11.4f, 12.0f,  12.6f, 13.4f, 14.0f, 14.5f, 15.0f,
		  15.5f, 16.0f, 16.5f,  17.0f, 17.5f, 18.0f, 18.5f, 19.0f, 19.5f, 20.0f,
		  20.5f, 21.0f, 21.5f, 22.0f, 22.5f };
	/**
	 * Values fall as the level rises. The two rows differ only in their first five entries, so the
	 * adjust setting only changes low levels.
	 */
	private static final float[][] defmap =
		{{ 2.0f, 1.5f, 1.3f, 1.2f, 1.1f, 1.0f, 0.9f, 0.85f, 0.8f, 0.75f,
		   0.73f, 0.68f, 0.65f, 0.6f, 0.58f, 0.55f, 0.52f, 0.50f, 0.47f, 0.44f,
		   0.41f, 0.38f, 0.35f, 0.32f, 0.30f },
		{ 1.5f, 1.3f, 1.2f, 1.15f, 1.1f, 1.0f, 0.9f, 0.85f, 0.8f, 0.75f,
		  0.73f, 0.68f, 0.65f, 0.6f, 0.58f, 0.55f, 0.52f, 0.50f, 0.47f, 0.44f,
		  0.41f, 0.38f, 0.35f, 0.32f, 0.30f  }};
	private final float[] defmap(){
		return defmap[getStatusMapIndex()];
	}
	private static final float[] rangemap =
		{ 2.0f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 5.5f, 6.0f, 6.5f, 7.0f,
		  7.5f, 8.0f, 8.5f, 9.0f, 9.5f, 10.0f, 10.5f, 11.0f, 11.5f, 12.0f,
		  12.4f, 12.0f, 8.0f, 13.0f, 3.0f, 13.0f, 6.0f, 14.0f };
	private static final float[] sightmap =
		{ 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.0f,
		  1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.7f, 1.7f, 1.7f, 1.7f, 1.7f, 1.7f,
		  1.7f, 1.7f, 1.7f, 1.7f, 1.7f };
	private static final int[][] weaponmap;
	private static final float[] wpreloadmap;
	private static final float[] contdefmap;
	public static boolean autoguard;

	int time;
	public int guardmode;
	public int areahash;

	//ユーザー情報
	UserInfo userinfo;
	int npcid = -1;
	ItemInfo dropItemInfo;
	StagePlayerData psd;
	PlayerViewData pvd;
	PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0];
	int rank, basetype = -1;
	public int wpid;
	public WeaponData wp;
	public int wpnum;
	public int[] wpstock = new int[10];
	public int wpreloadstart;
	public int wpreloadtime = 1000;
	public float wpreloadrate = 1.0f;
	public int attackingwpid;

	VehicleContext vehicle;
	PlayerAction action;
	public int stresstime;
	public int state;
	public int movestate;
	private int battlestate;
	public float dir;
	float todir;
	public final Vector3D v = new Vector3D();
	public int actlock;//行動ロック
	public int atklock;//攻撃ロック
	public int colmask = -1;
	public boolean layercol = true;
	public float coly;
	public float colr;
	public float footy;
	public float footlen;//下向き判定範囲
	public float centery;//相手へ向く場所
	public float centerz;//相手へ向く高さ
	public final Rect3D colbnd = new Rect3D();
	public final Rect3D colbndbody = new Rect3D();
	public final Rect3D atkbnd = new Rect3D();
	public final Rect3D atkbndbody = new Rect3D();
	StagePartsModel groundparts;
	Polygon groundpoly;
	final Vector3D groundlocalpos = new Vector3D();
	public Position standPosition;
	public boolean ringoutcheck = true;
	long clientringouttime = -1;
	public boolean ringouton;
	public float ringoutgauge = 1.0f;
	public int duellead;
	public float movedvec;//移動速度に対して実際の移動量
	public boolean contactBody;
	final Vector3D colvec = new Vector3D();
	final Vector3D prsvec = new Vector3D();

	ArrayList seqs = new ArrayList();
	RaldelinScript[] basescp;
	int tecscpnum;
	RaldelinScript[] tecscp;
	short[] methodmap;
	String landscp;
	boolean calllandscp;
	boolean landstop;
	String wallscp;
	String hitscp_ok;
	String hitscp_guarded;
	String hitscp_air;
	String hitscp_emptyMP;
	String atkoffscp;
	String moveoffscp;
	boolean scplocked;
	String spinscp = "spin";
	
	int hitlv;
	int hitstop;

	public int HP = 1000;
	public int MP = 100;
	public float wspd = 4;
	public float dspd = 7;
	public float jspd = 14;
	public float djspd = 7.5f;

	public float scpG = 1.0f;
	public boolean disableactG;
	public float groggylimit = 10;
	public float pow = 1;//攻撃力
	public float tpow = 1;//体力攻撃力
	public float spow = 1;//MP攻撃力
	public float def = 1;//防御力
	public float contdef = 1;//コンボ時防御
	boolean change_def;
	public int featureflag;
	public float aimrange = 5;
	public float aimsight = 1;
	public int jumpcount;
	public float movtune = 1;
	public boolean slipenabled = false;
	public boolean HPshare;

	public ArrayList tmpparams;

	public int level;

	public PlayerRecord rec = new PlayerRecord();

	boolean vanish;
	boolean controllable;

	boolean battleoff;
	public int matchingflags;
	public boolean boss = false;

	int mark, chatmark = -1;
	public int recovertime;
	public int gutsnum;
	public int mpusingrate = 100;
	public int pinchHP = 0;
	public int pinchHPtime = 0;
	public int abrevivenum;
	public boolean abrevived;
	StagePlayerData.Tech currenttech;
	int currenttechstate;
	int attackddir;
	int attackdpitch;
	int attackdd;
	int finishoktime;
	int turntime;
	boolean finishhit;
	int lastattackflags;
	boolean atkvolup;
	int killnum;
	int keyedtime;
	int jumptoptime;
	int dashontime;
	int landtime;
	GlideCombo glide = new GlideCombo();
	public int attackerID;
	public AmpedModel recentAttacker;
	public final Vector3D av = new Vector3D();
	public boolean aback;
	public int avoidattacktime;
	public int avoidattacktype;
	public int landavoidatktime;
	public int wallavoidatktime;
	public float accumdmg;
	int groggytime;
	int accumdmgresettime;
	int guardbutton;
	int lastattacked;
	int guardtime;
	int guardtype;
	int lastguard;
	int attacktime;
	int attackedtime;
	boolean flowflag;
	boolean downflag;
	int flowdmgcombo;
	int damagehitefx;
	float contdmgrate;
	int damagerate = -1;
	int damageratetype;
	int lastdamagerate = -1;
	int lastdamageratetype;
	Vector3D toPos;
	public AmpedModel attackedModel;
	public int attackHitModelID;
	int hittype;
	int hitkind;
	int lasthittype;
	int lasthitkind;
	String fixedhitscp;
	boolean holdthroughenabled;
	boolean ringoutmodenabled;
	int accumdamage;
	int guardduration = 1000;
	int pguardduration = 150;
	PlayerModel holder;
	PlayerModel holding;
	int holdtarget;
	final Vector3D holdreleasepos = new Vector3D();
	String holdreleasescp;
	int blowdir;
	int voltagelv;
	int voltageval = 100;
	int voltagetime;
	float volatkrate = 1.0f;
	float voldefrate = 1.0f;
	int voltagerate = 100;
	public Controller ctr;
	boolean comboinput;
	boolean guardinput;
	boolean spininput;
	boolean wakeinput;
	int combobutton = 0;
	public int comboidx = 0;
	public int combomode;
	public String combokey;
	int cursorinput;
	boolean lockactioninterrupt;
	StageConnector con;
	StageServerPlayerEntry entry;
	public ArrayList log = new ArrayList();
	final Vector2D v2_1 = new Vector2D();
	final Vector2D v2_2 = new Vector2D();
	final Quaternion q_1 = new Quaternion();
	final Quaternion q_2 = new Quaternion();
	final Matrix m_2 = new Matrix();
	final Rect3D r_1 = new Rect3D();
	final Rect3D r_2 = new Rect3D();
	final GuardParam guardp = new GuardParam();
	int modnum;
	StatusModifier[] mods = new StatusModifier[20];
	int changespecialid;
	UserInfo tryonUserInfo;
	public boolean rotenopen = false;
	public short emotionnum;
	public boolean ignoreRevive = false;
	public int parentid = -1;
	public int gentargetid = -1;
	public int starttime;
	public int alivetime;
	public String npckey;
	public byte npcnum;
	public int escapeemotion;
	public boolean uiavatarenabled;
	public short thead;
	public short tface;
	public short tbody = 20;
	public short tdeco;
	public int tskin;
	public boolean continuedemo;
	Hashtable<String, Long> skilltimelimits;
	Hashtable<String, Byte> skillusablenum;
	HashMap<String, Short> scriptcounter;
	static final int HITNOP_SCRIPTID = 32768;
	int[] sametargets;

	public PlayerModel(int stagemode){
	}
	/**
	 * Modes not listed, and the case with no stage, get the matching action. Every path assigns
	 * the action, so setPlayer is never called on null. The stage-mode cases and the basetype
	 * cases are separate numberings: mode 16 is not basetype 16.
	 */
	void createPlayerAction(){
		if (stage != null) {
		switch (stage.getStageMode()) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 7:
		case 10:
		case 16:
		case 18:
		case 19:
		case 20:
		case 21:
		case 26:
		case 27:
			//戦闘のあるモードではbasetypeで行動を選ぶ
			{
				switch (basetype) {
				case 4:
					action = new PlayerActionCannon();
					break;
				case 5:
				case 11:
					action = new PlayerActionWing();
					break;
				case 7:
				case 25:
					action = new PlayerActionWing(false, true);
					break;
				case 10:
					action = new PlayerActionWing(false, true);
					((PlayerActionWing)action).setDoubleJumpParam(0.8f,4.0f,1.0f,1.5f,1.7f,1.0f);
					break;
				case 12:
					action = new PlayerActionWing(false, true);
					((PlayerActionWing)action).setDoubleJumpParamLimit(0.8f,4.0f,2.0f,0.2f,2.3f,0.5f,2.05f);
					break;
				case 13:
					action = new PlayerActionWing(false, false, true);
					((PlayerActionWing)action).setDoubleJumpParam(0.8f,4.0f,1.0f,1.5f,1.7f,1.0f);
					break;
				case 14:
					action = new PlayerActionSnipe();
					break;
				case 15:
					action = new PlayerActionAerialDash();
					break;
				case 16:
					action = new PlayerActionAerialDash(true);
					break;
				case 17:
					action = new PlayerActionAerialDashTime(false);
					break;
				case 18:
					action = new PlayerActionAerialDashTime(true);
					break;
				case 19:
					action = new PlayerActionCamera();
					break;
				case 6:
					action = new PlayerActionJump();
					break;
				case 20:
					action = new PlayerActionAerialDashAim();
					break;
				case 21:
					action = new PlayerActionAerialDashAim(true);
					break;
				case 22:
					action = new PlayerActionAerialDashAimTime();
					break;
				case 23:
					action = new PlayerActionAerialDashAimTime(true);
					break;
				case 24:
					action = new PlayerActionMovableCharge();
					break;
				case 26:
					action = new PlayerActionAimingMove();
					break;
				case 27:
					action = new PlayerActionAngleSnipe();
					break;
				case 29:
					action = new PlayerActionLastJump();
					break;
				case 30:
					action = new PlayerActionAerialDashAim(false, true);
					break;
				case 31:
					action = new PlayerActionAerialDashAim(true, true);
					break;
				case 32:
					action = new PlayerActionFallingFloat(0.2f);
					break;
				default:
					action = new PlayerActionBattle();
					break;
				}
			}
			break;
		default:
			action = new PlayerActionMatching();
			break;
		}
		}else {
			action = new PlayerActionMatching();
		}
		action.setPlayer(this);
	}

	public UserInfo getUserInfo(){
		return userinfo;
	}
	public int getNPCID(){
		return npcid;
	}
	public void setNPCID(int id){
		npcid = id;
	}
	public boolean isNPC(){
		if(npcid >= 0) return true;
		return false;
	}
	public boolean isMyPlayer(){
		if(ctr == null || ctr instanceof AiController) return false;
		return true;
	}
	/**
	 * Only these four states count as not landed. Any other state value, including a new one,
	 * counts as landed.
	 */
	public boolean isLanding(){
		if(state == 272
			|| state == 256
			|| state == 512
			|| state == 1024) return false;
		return true;
	}
	public boolean isPlayAutomatch(){
		if(mark == 5
			|| mark == 6
			|| mark == 11
			|| mark == 12){
			return true;
		}
		return false;
	}
	public void setUserInfo(UserInfo i){
		setUserInfo(i, null, false, true);
	}
	public void setUserInfo(UserInfo i, boolean allset){
		setUserInfo(i, null, false, allset);
	}
	public void setUserInfo(UserInfo i, UserItems items, boolean tryon){
		setUserInfo(i, items, tryon, true);
	}
	/**
	 * Items are applied before psd is rebuilt, so psd.set reads the updated info. NPCs and try-on
	 * previews skip this step.
	 */
	public void setUserInfo(UserInfo i, UserItems items, boolean tryon, boolean allset){
		if(!(i instanceof NPCInfo) && !tryon){
			i.useItem(items!=null?items:(con==null?null:con.getUserData().items));
		}
		GameSetting set = GameSetting.getSetting();
        StyleData.Build oldbuild = null;
        // psd is replaced below, so the old build must be captured here or the NPC carry-over
        // loses it.
        if(set.lanplayenabled){
            oldbuild = (psd==null?null:psd.build);
        }
		psd = new StagePlayerData();
		short accs;
		if(i instanceof NPCInfo){
			boolean lanplayenabled = set.lanplayenabled;
			int id = ((NPCInfo)i).getID();
			// An id on the NPC info wins. Otherwise an id already set on this model is kept, and
			// the id is derived from the info only when none exists.
			if(id != -1) npcid = id;
			if(npcid == -1) npcid = ((NPCInfo)i).getID((NPCInfo)i);
			psd.setNPC(npcid);
			userinfo = i;
			accs = i.accs;
            if(set.lanplayenabled){
                //NPCのみ以前のbuildを引き継ぐ
                if(psd.build == null && oldbuild != null) psd.build = oldbuild;
            }
		}else{
			psd.set(stage, i);
			accs = (short)psd.accs;
		}
		level = psd.level;
		// Weapon 0 means "use the style's default weapon".
		wpid = i.weapon!=0?i.weapon
			:set.getStyle(i.style).defweapon;
		WeaponData d = set.getWeapon(wpid);
		wp = d;
		if(stage != null && stage.getStageMode() == 16){
			wpnum = 999;
		}else{
			// With an item list, a non-default weapon's stock is the owned count in item category
			// 7, and 0 if it is not owned. The default weapon, or no item list, gives full
			// maxstock.
			if(items != null){
				if(i.weapon == 0)
					wpnum = wp.maxstock;
				else{
					UserItems.Item uii = items.getItem(7, wpid);
					wpnum = uii==null?0:uii.num;
				}
			}else{
				wpnum = wp.maxstock;
			}
		}

		// With allset false, current HP and MP are kept, even though the maxima may have changed.
		if(allset){
			HP = psd.MAXHP;
			MP = psd.MAXMP;
		}
		gutsnum = psd.sumAbility(2);
		abrevivenum = psd.sumAbility(133);
		int skilllevel = set.getSkill(12).skilllevel;
		// Starting voltage is granted only on the server, outside the lounge and not in try-on.
		// Skill 12 must be in one of the three slots, and the style level must reach that skill's
		// level.
		if(!tryon && stage != null && stage.isServer() && !stage.isLoungeMode() && skilllevel <= psd.stylelv
			&& (psd.skill1 == 12
			|| psd.skill2 == 12
			|| psd.skill3 == 12)){
			addVoltage(100);
		}
		pinchHP = psd.sumAbility(17);
		// A stage rule may override the pinch threshold that comes from ability 17.
		if(stage != null && stage.rule != null){
			pinchHP = stage.rule.getPinchHP(pinchHP);
		}
		if(skilltimelimits != null){
			skilltimelimits.clear();
		}
		if(skillusablenum != null){
			skillusablenum.clear();
		}
		updateStatus();
		initScripts();
		// Modifiers must be reset before ability 154 is applied, or the guard time would stack
		// across repeated calls. The one-element array is an in/out parameter that starts at the
		// current pguardduration.
		resetStatusModifiers();
		Integer[] ability_pguardtime = new Integer[]{pguardduration};
		applyStatusModifier(154, 0, ability_pguardtime);
		pguardduration = ability_pguardtime[0];
		if(d != null){
			wpreloadtime = getWeaponReloadTime(d.reloadtime);
			int wid = psd.abilityVal(23);
			// A positive value for ability 23 selects an alternate weapon refill. Otherwise the
			// equipped weapon is used.
			if(wid > 0){
				restoreWeapons(wid);
			}else
				restoreWeapons();
		}
		pvd = new PlayerViewData();
		// The t* fields replace the info's appearance only when the UI avatar is enabled.
		if(uiavatarenabled)
			pvd.set(thead, tface, tbody, tdeco, accs, tskin);
		else
			pvd.set(i.head, i.face, i.body, i.deco, accs, i.skin);
		// The rank keeps its previous value unless the score was updated.
		if(i.isUpdatedScore()){
			rank = i.getRank(true).idx;
		}
		// Non-NPC info is stored as a reduced copy. NPC info stays the same object that was passed
		// in. A try-on leaves the non-NPC userinfo as it was.
		if(!tryon){
			userinfo = new UserInfo();
			userinfo.set(i);
			userinfo.reduce();
		}
		updatePlayerViewData();
		boolean ride = true;
		if(stage != null){
			// Modes 9 and 10 never mount a vehicle. With no stage, riding is allowed.
			if(stage.getStageMode() == 9 
					|| stage.getStageMode() == 10){
				ride = false;
			}
		}
		if(ride){
			AccessoryData a = set.getAccs(accs);
			if(vehicle != null) rideOffVehicle(true);
			if(a != null && a.vehicle != 0){
				if(vehicle == null || vehicle.vehicleid != a.vehicle){
					VehicleContext vc = getVehicleContext(a.vehicle);
					rideVehicle(vc);
				}
			}
		}
		if(psd.altitudeAutoSet && stageEntry != null){
			psd.altitude = stageEntry.loc.y;
		}
        // This only ever turns control on. A false value is not reset here.
        if(stage != null && stage.isPlayerControllable()){
            controllable = true;
        }
	}
	/**
	 * Changing the level refills HP and MP to the new maxima.
	 */
	public void setLevel(int _level){
		psd.setLevel(_level);
		level = _level;
		HP = psd.MAXHP;
		MP = psd.MAXMP;
		updateStatus();
		resetStaticStatusModifiers();
	}
	/**
	 * Each part is built from userinfo, with -1 meaning "keep" and skin using 0 instead. Earlier
	 * avatar changes to other parts are therefore dropped.
	 */
	public void setAvatar(NPCInfo.ChangeAvatarInfo info){
		if(info == null) return;
		short accs = (info.accs!=-1?info.accs:userinfo.accs);
		short body = (info.body!=-1?info.body:userinfo.body);
		short deco = (info.deco!=-1?info.deco:userinfo.deco);
		short face = (info.face!=-1?info.face:userinfo.face);
		short head = (info.head!=-1?info.head:userinfo.head);
		int skin = (info.skin!=0?info.skin:userinfo.skin);
		pvd.set(head, face, body, deco, accs, skin);
	}
	/**
	 * Parts map as 0 accs, 1 body, 2 deco, 3 face, 4 head, 5 skin. Any larger value rebuilds the
	 * view straight from userinfo. Because every call rebuilds from userinfo, only one part
	 * differs at a time.
	 */
	public void changeAvatar(int parts, int id){
		if(id < 0 || parts < 0) return;
		short accs =(parts==0)?(short)id:userinfo.accs;
		short body =(parts==1)?(short)id:userinfo.body;
		short deco =(parts==2)?(short)id:userinfo.deco;
		short face =(parts==3)?(short)id:userinfo.face;
		short head =(parts==4)?(short)id:userinfo.head;
		int skin =(parts==5)?id:userinfo.skin;
		pvd.set(head, face, body, deco, accs, skin);
	}
	/**
	 * Returns false, leaving the stock untouched, when there is no weapon, or when the stage is
	 * limited and the stock is empty. On an unlimited stage an empty stock is refilled to
	 * maxstock.
	 */
	boolean restoreWeapons(){
		boolean unlimit = (stage != null) && stage.unlimitedweapon;
		if(wp == null || !unlimit && wpnum <= 0) return false;
		if(unlimit && wpnum == 0) wpnum = wp.maxstock;
		// Fills the first min(wpnum, maxstock) slots and clears the rest. For example, wpnum 3 and
		// maxstock 5 set slots 0 to 2 to wpid and slots 3 to 9 to 0.
		int c = Math.min(wpnum, wp.maxstock);
		for(int l = 0; l < c; l++){
			wpstock[l] = wpid;
		}
		for(int l = c; l < wpstock.length; l++){
			wpstock[l] = 0;
		}
		return true;
	}

}
