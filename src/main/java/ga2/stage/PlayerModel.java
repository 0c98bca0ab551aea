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
import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.TechData;
import ga2.data.VehicleData;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import java.util.Arrays;
import java.util.Comparator;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.scp.KClass;
import raldelin.scp.KMethod;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import ga2.client.GetAmped2;
import ga2.stage.atk.ShootAttack;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.ItemScriptEvent;
import java.util.Formatter;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerScriptEvent;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.ai.CtrManager;
import ga2.data.HitEffectData;
import ga2.stage.event.StatusModifierEvent;
import ga2.stage.atk.StageItem;
import ga2.stage.event.PlayerAttackHitEvent;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.AmpedEvent;
import raldelin.data.ChangeSpecialData;
import ga2.stage.event.DropStageItemEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.PlayerSequenceEvent;
import ga2.data.EmotionData;
import raldelin.util.ServerTime;

/*------------------------------------------------------------

  Player

------------------------------------------------------------*/
/**
 * StageModelの現在のプレイヤーの状態を表現します
 *
 * プレイヤーモデルクラス。
 *
 * Stage model of one fighter, player or NPC, holding its HP, guard timing, hit state and item
 * drops.
 *
 * プレイヤーのステージ内における全てのデータを管理するクラス。
 *
 * Applies incoming player events to this model's state; each process method returns false except
 * where noted.
 *
 * <p>選手モデル用基底クラスです。<br>
 * プレイヤー・NPC等をあらわす実装クラスの基底クラスになります。<br>
 */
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
  private static final int[][] weaponmap = {
    {0,0,0,0,0,0,0,0,0,0,0},
    {0,0,0,0,1,1,1,2,2,3,3},
    {0,0,0,1,2,2,3,3,4,4,5},
    {0,0,1,2,2,3,3,4,4,5,5},
    {0,1,2,2,3,4,5,6,6,7,7},
    {0,1,2,3,4,5,6,7,8,8,8},
    {0,2,3,4,5,6,7,8,8,8,8},
  };

  private static final float[] wpreloadmap = {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1, 1, 1, 1,
  };

  private static final float[] contdefmap = {
    1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
    1.0f, 1.0f,
    0.98f, 0.95f, 0.92f, 0.90f, 0.86f, 0.84f, 0.82f,
    0.80f, 0.76f, 0.72f, 0.68f, 0.64f, 0.60f, 0.56f, 0.50f,
  };

  /** 自動ガードモードか */
  public static boolean autoguard = false;

	/** 現在時刻 */
	/** 選手の内部時間 */
	int time;
	public int guardmode;
	public int areahash;

	//ユーザー情報
	//UserInfo
	//キャラクタデータ
	UserInfo userinfo;
	/** NPC ID (NPCでない場合-1) */
	/** NPCとして利用される場合、選手情報を格納しているNPCInfoのID */
	int npcid = -1;
	/** NPCが落とすアイテムの情報 */
	ItemInfo dropItemInfo;
	//Player Data
	/** 選手の実データを格納します。 */
	StagePlayerData psd;
	PlayerViewData pvd;
	//Script Info
	/** スクリプト情報 */
	PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0];
	//Status
	//Base type
	/** 選手の種別を表す定数。 */
	int rank, basetype = -1;
	//Weapon
	//現在の武器
	public int wpid;
	public WeaponData wp;
	//持ってる数
	public int wpnum;
	public int[] wpstock = new int[10];
	public int wpreloadstart;
	public int wpreloadtime = 1000;
	public float wpreloadrate = 1.0f;
	/** 使用中の武器ID */
	public int attackingwpid;

	//Vehicle
	//現在乗っている乗り物
	/** 選手が乗っている乗り物の情報 */
	VehicleContext vehicle;
	//Action
	//実際にプレイヤーを動かしているアクション
	/** 選手の動作情報(スクリプト) */
	PlayerAction action;
	public int stresstime;
	//現在のプレイヤーの座標系の状態
	/** 現在の状態 */
	public int state;
	public int movestate;
	private int battlestate;
	/* attack 状態とか */
	/** 座標のY軸を中心とした回転角度 */
	// / 向き　0-2pi
	//向いてる方向
	/** 現在選手が向いている角度。ラジアン単位。 */
	public float dir;
	//向かせる方向
	/** 選手の振り向いていく方向。 */
	float todir;
	public final Vector3D v = new Vector3D();
	public int actlock;//行動ロック
	// / 攻撃が出来る時間
	public int atklock;//攻撃ロック
	/** 選手のHitする対象のタイプ。 */
	public int colmask = -1;
	public boolean layercol = true;
	//Player-Ground距離算出のための、自身の原点から足裏までのY座標長
	public float coly;
	//Player
	public float colr;
	//Plyaer-Footの距離算出のための、原点上にない接触点のY座標（通常colyと同じ）
	/** 選手の足元の高さ。Y方向の選手のY位置からの差分だけ設定します。<br>
		選手の地面との当たり判定に利用されるパラメータです。 */
	public float footy;
	//足の長さ一定のサポートがある場合に設定
	/** 選手の足の長さ。このパラメータも選手の足のHitCheckに利用されます。 */
	public float footlen;//下向き判定範囲
	public float centery;//相手へ向く場所
	public float centerz;//相手へ向く高さ
	//その他のModelとの当たり判定に使うボックス
	/**
	 * 選手の足のHitCheckのための領域。常に0,0,0を中心に足のHit領域が設定されます。<br>
	 * 選手の移動ベクトルと判定領域を元に地面と接触した場合に、押し戻しが行われ着地します。
	 */
	public final Rect3D colbnd = new Rect3D();
	//胴体のみの当たり判定(ジャマー等)
	public final Rect3D colbndbody = new Rect3D();
	//ダメージ判定用ボックス
	public final Rect3D atkbnd = new Rect3D();
	public final Rect3D atkbndbody = new Rect3D();
	/** 選手が現在着地しているパーツ */
	StagePartsModel groundparts;
	/** 選手が現在着地している地面の平面 */
	Polygon groundpoly;
	final Vector3D groundlocalpos = new Vector3D();
	public Position standPosition;
	/** 選手の場外判定を行うかどうかのフラグ。初期値はtrue。<br>
		行動不能・吹っ飛び中などの状態では明示的にfalseにし、判定を行わない様に変更されます。<br>
		(FallStateなどで動的に切り替えられる為、通常利用者側でこのフラグを切り替える必要はない。) */
	public boolean ringoutcheck = true;
	/** クライアント版で場外判定の落下処理後、サーバーからの座標通達を待つ時間 */
	long clientringouttime = -1;
	public boolean ringouton;
	public float ringoutgauge = 1.0f;
	public int duellead;
	public float movedvec;//移動速度に対して実際の移動量
	public boolean contactBody;
	final Vector3D colvec = new Vector3D();
	final Vector3D prsvec = new Vector3D();

	ArrayList seqs = new ArrayList();
	//Script
	RaldelinScript[] basescp;
	int tecscpnum;
	/** 技スクリプト */
	RaldelinScript[] tecscp;
	short[] methodmap;
	/** 着地時に呼び出すスクリプト。現在有効なものはnullになるまで呼び出し続けられる。 */
	String landscp;
	/** 着地時にScriptの呼び出し側へブロック指示を行うかどうかのフラグ */
	boolean calllandscp;
	/** 着地時に完全な行動不能を起こすかどうかのフラグ。 */
	boolean landstop;
	/** 壁付着時に呼び出すスクリプト。 */
	String wallscp;
	/** 通常ヒット時のスクリプト */
	/** HIT処理で防御せずにダメージを食らった時に呼び出すスクリプト。 */
	String hitscp_ok;
	/** ガードされた時のスクリプト */
	/** HIT処理でガードに成功し防御した場合のスクリプト。 */
	String hitscp_guarded;
	/** 空中の敵にヒットした時のスクリプト */
	/** ギャードの無い状態でダメージを食らった時に呼び出すスクリプト。 */
	String hitscp_air;
	/** MP0の敵にヒットした時のスクリプト */
	/** EPが0の状態のまま無防備なやられを食らった時に呼び出すスクリプト。 */
	String hitscp_emptyMP;
	/** 攻撃ブル中に攻撃ボタンを離した時に呼び出すスクリプト */
	String atkoffscp;
	/** SA攻撃中に方向キーを離した時に呼び出すスクリプト */
	String moveoffscp;
	/** ヒットしてスクリプトロック中かどうか */
	/** 現在スクリプト等の手動制御で禁止状態がかかっているかどうかのIndicator。 */
	boolean scplocked;
	String spinscp = "spin";
	
	/** ヒットレベル */
	/** 脱力処理のレベル値。 */
	int hitlv;
	/** ヒットストップ値 */
	/** FallState等で吹っ飛び中の硬直を定義します。 */
	int hitstop;

	/*------------------------------------------------------------
	  Status
	------------------------------------------------------------*/
	//体力
	/** ステータス関連 */
	/** 選手の体力。 */
	public int HP = 1000;
	//気力
	public int MP = 100;
	//Params, computed in updateStatus
	public float wspd = 4;
	public float dspd = 7;
	public float jspd = 14;
	public float djspd = 7.5f;

	/** スクリプトで設定される重力係数 */
	public float scpG = 1.0f;
	/** 選手が浮いている状態から元に戻る際にSpecialActionModeにしないモード */
	public boolean disableactG;
	public float groggylimit = 10;
	public float pow = 1;//攻撃力
	//power for tech
	/**
	 * テク攻撃力。
	 */
	public float tpow = 1;//体力攻撃力
	//power for slot
	/**
	 * 素早さ。
	 * 物理攻撃の攻撃力も上昇させてしまうことに注意。
	 */
	public float spow = 1;//MP攻撃力
	public float def = 1;//防御力
	public float contdef = 1;//コンボ時防御
	/**
	 * def と contdef の変化を感知するのに使う
	 */
	boolean change_def = false;
	//特殊状態フラグ
	public int featureflag;
	public float aimrange = 5;
	//for controller only
	public float aimsight = 1;
	public int jumpcount;
	public float movtune = 1;
	public boolean slipenabled = false;
	/** HPを共有するか */
	/** Hp共有かどうかのフラグ */
	public boolean HPshare;

	/**
	 * パワーアップ中の能力のリスト。
	 */
	public ArrayList tmpparams;

	public int level;

	/** 戦績 */
	/** 選手の記録情報 */
	public PlayerRecord rec = new PlayerRecord();

	//Player固有の機能
	/** 非表示かどうか */
	/** 選手が消えていて判定の対象外となっているかどうかのフラグ */
	boolean vanish;
	/** 操作できるかどうか */
	boolean controllable;

	/** バトルを無視するかどうか */
	/**
	 * trueの間戦闘が発生しなくなる
	 */
	/** 戦闘対象外フラグ */
	boolean battleoff;
	public int matchingflags;
	public boolean boss = false;

	//マーク
	//チャットをした時間
	int mark, chatmark = -1;
	public int recovertime;
	/**
	 * ガッツ回数。
	 */
	/** 選手の残り復活打点 */
	public int gutsnum;
	/** MP使用率(%) */
	public int mpusingrate = 100;
	public int pinchHP = 0;
	public int pinchHPtime = 0;
	public int abrevivenum;
	public boolean abrevived;
	//Techs
	/*------------------------------------------------------------
	  攻撃関連
	------------------------------------------------------------*/
	/** 使用しているテクニックの情報 */
	/** 現在使用中の技(スクリプト)の情報を格納しておくフィールド */
	StagePlayerData.Tech currenttech;
	int currenttechstate;
	/** スクリプトで選手の向きを変える際に利用するフィールド。<br>
		通常はスクリプト側で直接選手の向きを変えることはできず、利用者側でMoveStateの「攻撃」処理に切り替わった時に向きが変えられる。 */
	int attackddir;
	int attackdpitch;
	int attackdd;
	int finishoktime;
	int turntime;
	boolean finishhit;
	//ゲームサーバーに送る
	int lastattackflags;
	/** 攻撃ボルテージアップフラグ */
	boolean atkvolup;
	int killnum;
	int keyedtime;
	int jumptoptime;
	int dashontime;
	int landtime;
	/** グライドコンボ計算 */
	/**
	 * 捕まえている時のコンボ管理。
	 */
	GlideCombo glide = new GlideCombo();
	public int attackerID;
	/**
	 * 最新のダメージ与えキャラクタ。
	 */
	/** 最後に自分にダメージを与えた相手のモデル */
	public AmpedModel recentAttacker;
	public final Vector3D av = new Vector3D();
	public boolean aback;
	/** 攻撃回避モード発生時間 */
	/** 攻撃回避の終了時刻と種類 */
	/** 選手がFor攻撃などでこの時間(int型の時間)までは攻撃をIgnoreする */
	public int avoidattacktime;
	/** 攻撃回避モードタイプ */
	public int avoidattacktype;
	/** 選手が着地スクリプトの呼び出し時に利用する、Ignoreの時間 */
	public int landavoidatktime;
	/** 選手が壁付着スクリプトの呼び出し時に利用する、Ignoreの時間 */
	public int wallavoidatktime;
	/**
	 * 被弾により保留される、累積ダメージ量
	 */
	/** ダウン値 */
	public float accumdmg;
	/** グロッギー残り時間 */
	int groggytime;
	/** 累積ダメージリセット発動時間 */
	int accumdmgresettime;
	/** 防御フレーム */
	int guardbutton;
	int lastattacked;
	int guardtime;
	int guardtype;
	int lastguard;
	/** 攻撃が開始された時刻 */
	int attacktime;
	int attackedtime;
	/** フローかどうか */
	boolean flowflag;
	/** ダウンしているかどうか */
	boolean downflag;
	int flowdmgcombo;
	int damagehitefx;
	float contdmgrate;
	int damagerate = -1;
	int damageratetype;
	/** 最後にくらった攻撃のヒットレート */
	int lastdamagerate = -1;
	int lastdamageratetype;
	Vector3D toPos;
	public AmpedModel attackedModel;
	public int attackHitModelID;
	/** 最後にくらった攻撃のヒットタイプ */
	int hittype;
	/** 最後にくらった攻撃のヒット種別 */
	int hitkind;
	int lasthittype;
	int lasthitkind;
	String fixedhitscp;
	/** ホールドスルーかどうか */
	boolean holdthroughenabled;
	boolean ringoutmodenabled;
	int accumdamage;
	int guardduration = 1000;
	/** 瞬きガード猶予(ms) */
	int pguardduration = 150;
	/** 自分をつかんでいるプレイヤー */
	/**
	 * 捕まえた時に登録。
	 */
	/** このフレームで掴み攻撃(interval animation)でHoldedされた場合の掴み攻撃の相手 */
	PlayerModel holder;
	/** つかんでいる相手 */
	/**
	 * 捕まえた時に登録。
	 */
	/** Holding状態の場合の掴み攻撃の相手 */
	PlayerModel holding;
	/** つかむ対象のid */
	int holdtarget;
	/** つかみリリース時の位置 */
	final Vector3D holdreleasepos = new Vector3D();
	/** つかみリリース後のスクリプト */
	String holdreleasescp;
	/** ぶっとばしヒットの方向 */
	int blowdir;
	/** ボルテージレベル */
	int voltagelv;
	/** ボルテージ内部値 */
	int voltageval = 100;
	/** ボルテージ維持時間 */
	int voltagetime;
	float volatkrate = 1.0f;
	float voldefrate = 1.0f;
	/** ボルテージ上昇率(%) */
	int voltagerate = 100;
	//Controller
	/** コントローラ */
	/** キャラクターをコンピューター/人間が操作するためのController */
	public Controller ctr;
	boolean comboinput;
	boolean guardinput;
	boolean spininput;
	boolean wakeinput;
	int combobutton = 0;
	/** コンボ番号 */
	public int comboidx = 0;
	public int combomode;
	public String combokey;
	/** 8方向キー( for スクリプト)による方向指定 */
	int cursorinput;
	boolean lockactioninterrupt;
	//Use When Player
	/** コネクション情報 */
	StageConnector con;
	StageServerPlayerEntry entry;
	public ArrayList log = new ArrayList();
	final Vector2D v2_1 = new Vector2D();
	final Vector2D v2_2 = new Vector2D();
	final Quaternion q_1 = new Quaternion();
	final Quaternion q_2 = new Quaternion();
	final Matrix m_2 = new Matrix();
	final Rect3D r_1 = new Rect3D();
	/** 内部計算用 */
	final Rect3D r_2 = new Rect3D();
	final GuardParam guardp = new GuardParam();
	int modnum;
	/**
	 * ステータス変化の一覧。
	 */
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
	/* Avatar Change */
	/** 一時的なアバターへの着せ替えを有効にするフラグ */
	public boolean uiavatarenabled;
	/** 一時的なアバター着せ替え用パラメータ */
	public short thead;
	public short tface;
	public short tbody = 20;
	public short tdeco;
	public int tskin;
	public boolean continuedemo;
	// cooldown end times and usage counts, keyed by techset + first script name
	/** Hashtable to store time limit of timelimit technique. */
	Hashtable<String, Long> skilltimelimits;
	/** Hashtable to store used num of usablenum technique. */
	Hashtable<String, Byte> skillusablenum;
	/**
	 * Counts calls per running script name; the short count wraps past 32767.
	 */
	// 任意のスクリプトが呼ばれた回数をカウント
	HashMap<String, Short> scriptcounter;
	static final int HITNOP_SCRIPTID = 32768;
	/** count_sametarget<0なら無効 */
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


	/**
	 * Fills the first maxstock slots with wid and clears the rest. maxstock above 10 would overrun
	 * wpstock.
	 */
	boolean restoreWeapons(int wid){
		WeaponData w = GameSetting.getSetting().getWeapon(wid);
		int c = w.maxstock;
		int l;
		for(l=0;l<c;l++){wpstock[l] = wid;}
		for(l=c;l<wpstock.length;l++){wpstock[l] = 0;}
		return true;
	}

	/**
	 * Counts up to the last filled slot, so empty gaps below it are included.
	 */
	public int countWeapons(){
		for(int l=wpstock.length-1;l>=0;l--){
			if(wpstock[l] != 0){return l + 1;}
		}

		return 0;//empty
	}

	
	/**
	 * defsec is in seconds. defsec=10 at rate 1.0 gives 10000 ms, halved to 5000 in mode 7. Never
	 * below 100 ms.
	 */
	public int getWeaponReloadTime(int defsec){
		//0: default
		float t = defsec * 1000 * wpreloadrate;

		// Status modifier 143 rewrites the time in place through this array.
		Float ability[] = {t};

		applyStatusModifier(143, 0, ability);
		t = ability[0];

		//adjust
		if(stage != null){
			switch(stage.getStageMode()){
			case 7:
				t *= 0.5F;
				break;
			case 10:
				if(stage.unlimitedweapon){t = 100;}
				break;
			}
		}

		return Math.max(100, (int)t);
	}


	public void decreaseWeaponHolding(int num){
		if(stage.isServer() && holding != null){
			sendEvent(BasicAmpedEvent.create(holding.getID(), 36, new int[]{num}));
		}
	}

	public void increaseWeapon(int num){
		if(stage.isServer()){
			// The -1 second argument distinguishes this from decreaseWeaponHolding, which targets
			// the holder with one argument.
			sendEvent(BasicAmpedEvent.create(getID(), 36, new int[]{num, -1}));
		}
	}


	public void setSpecial(int sp){
		// Setting the same value does nothing. Otherwise status, scripts and modifiers are rebuilt
		// in that order, because initScripts depends on info from updateStatus.
		if(sp == psd.special){return;}
		psd.setSpecial(sp);
		updateStatus();
		initScripts();
		resetStaticStatusModifiers();
		if(sp <= 0){
			if(userinfo != null){
				pvd.set(userinfo.head, userinfo.face, userinfo.body, userinfo.deco, (short)psd.accs, userinfo.skin);
			}
		}else{
			NPCInfo npcInfo = GameSetting.getSetting().getNPCInfo(sp);
			if(npcInfo.changeavatar){
				pvd.set(npcInfo.head, npcInfo.face, npcInfo.body, npcInfo.deco, (short)psd.accs, npcInfo.skin);
			}else if(npcInfo.resetavator && userinfo != null){
				pvd.set(userinfo.head, userinfo.face, userinfo.body, userinfo.deco, (short)psd.accs, userinfo.skin);
			}
		}
		updatePlayerViewData();
		updateMatrix();
		updateBounds();

		if(ctr instanceof AiController){
			AiController aiCtr = (AiController)ctr;
			if(aiCtr.npcInfo != null){
				aiCtr.makeAttackList(aiCtr.npcInfo.tecFilter);
			}
		}
	}

	public boolean isSpecial(){
		if(psd.special > 0){return true;}
		return false;
	}

	public void updatePlayerViewData(){
	}

	public PlayerViewData getPlayerViewData(){
		return pvd;
	}


	public StageConnector getStageConnector(){
		return con;
	}



	////////////////////////////////////////////////////////////////////////////////
	void updateStatus(){
		int spd = getSpeed();
		pow = mapval(psd.STR, powmap);
		tpow = mapval(psd.TEC, powmap);
		if(GameSetting.getSetting().isAdjust(7)){tpow *= 0.85F;}
		spow = mapval(psd.SPD, powmap);
		def = mapval(psd.DEF, defmap()) * 0.90F;
		contdef = mapval(psd.DEF, contdefmap);
		wspd = mapval(spd, walkmap()) * 0.72F;
		dspd = getDashSpeed(spd);
		jspd = mapval(psd.JMP, jmpmap);
		aimrange = mapval(psd.TEC, rangemap) * 1.5F;//aim range
		aimsight = mapval(psd.TEC, sightmap);
		float wrr = mapval(psd.TEC, wpreloadmap);
		if(psd.hasAbility(45)){
			// Ability 45 adds a percentage. A sum of 20 turns a rate of 1.0 into 1.2.
			wrr += wrr * psd.sumAbility(45) / 100.0F;
		}
		wpreloadrate = wrr;
		// Ability 24 replaces the base type used for stamina and script info. initScripts reads
		// info, so updateStatus must run before it.
		int _basetype = psd.basetype;
		if(psd.hasAbility(24)){
			_basetype = psd.abilityVal(24);
		}
		switch(_basetype){
		case 0:
			groggylimit = 10;
			info = GameSetting.getSetting().scpinfo[0];
		break;

		case 1:
			groggylimit = 20;//stamina
			info = GameSetting.getSetting().scpinfo[1];
		break;
		case 2:
			groggylimit = 24;//stamina
			info = GameSetting.getSetting().scpinfo[2];
		break;
		case 3:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[3];
		break;
		case 8:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[5];
		break;
		case 9:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[6];
		break;
		case 28:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[9];
		break;
		case 4:
			groggylimit = 10;//stamina
			info = GameSetting.getSetting().scpinfo[4];
		break;
		case 25:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[3];
		break;

		default:
			groggylimit = 10;//stamina
			info = GameSetting.getSetting().scpinfo[0];
		break;
		}
		// The player action is rebuilt only when psd.basetype changes. An ability-24 override
		// changes groggylimit and info but not the action.
		if(basetype != psd.basetype){
			basetype = psd.basetype;
			createPlayerAction();
		}
		// One jump by default, plus ability 50 and modifier 128, never negative.
		jumpcount = Math.max(0, 1 + psd.sumAbility(50) + getStatusModifierValue(128));//number of jumps

		featureflag = 0;
		AbilityData ab[] = psd.getAbilities(43);
		for(int l=0;l<ab.length;l++){
			featureflag |= ab[l].val;
		}
		spinscp = "spin";
		ab = psd.getAbilities(54);
		// The last ability-54 entry with a non-empty script wins.
		for(int l=ab.length-1;l>=0;l--){
			if(RaldelinUtil.isNotEmpty(ab[l].script)){
				spinscp = ab[l].script;
				break;
			}
		}

		mpusingrate = 100 + psd.sumAbility(14);

		StyleData.Build bld = psd.build;
		// Must run first, because the scale check below reads the new scale.
		resetScale();
		// Padded by 0.1 and at least colr on each axis. It is scaled up only when the scale
		// exceeds 1.2.
		envboxbody.set(bld.colbnd).expand(0.1F);
		envboxbody.r = Math.max(envboxbody.r, bld.colr);
		envboxbody.s = Math.max(envboxbody.s, bld.colr);
		envboxbody.t = Math.max(envboxbody.t, bld.colr);
		if(scale.x > 1.2F){envboxbody.scale(scale.x);}
		colbndbody.set(bld.colbnd);
		atkbndbody.set(bld.atkbnd);

		coly = bld.coly;
		colr = bld.colr;
		footy = bld.footy;
		footlen = bld.footlen;
		colmask = psd.defColMask;

		voltagerate = 100 + psd.sumAbility(1);

		//guard duration shrinks with rank
		if(GameSetting.getSetting().isLanguage("kr")){
			if(rank >= 45){guardduration = 500;}
			else if(rank >= 36){guardduration = 600;}
			else if(rank >= 24){guardduration = 700;}
			else if(rank >= 12){guardduration = 800;}
			else if(rank >= 3){guardduration = 900;}
			else{guardduration = 1000;}
			pguardduration = 105;
		}else{
			pguardduration = GameSetting.getSetting().isAdjust(0) ? 75 : 150;
		}
	}

	/**
	 * Airborne time in ms: jspd/G is the rise, doubled for the fall. The current action must be a
	 * PlayerActionBattle with nonzero G.
	 */
	public int getJumpTime(){
		float jumpY = jspd;
		float G = Math.abs(((PlayerActionBattle)getPlayerAction()).G);
		int uniformVelocity = 0;
		return ((int)((float)jumpY/G * 2000)) + uniformVelocity * 2;
	}

	public float getJumpHigh(){
		int time = getJumpTime();
		float jumpY = jspd;
		// Equals jspd*seconds/4, which is jspd²/(2G), the peak height.
		return jumpY * 0.001F * time * 0.5f * 0.5f;
	}

	public int getWJumpTime(){
		float jumpY = djspd;
		float G = Math.abs(((PlayerActionBattle)getPlayerAction()).G);
		int uniformVelocity = 0;
		return ((int)((float)jumpY/G * 2000)) + uniformVelocity * 2;
	}

	public float getWJumpHigh(){
		int time = getWJumpTime();
		float jumpY = djspd;
		return jumpY * 0.001F * time * 0.5f * 0.5f;
	}

	/**
	 * Linear lookup with one table step per 10 points: v=25 gives m[2] + (m[3]-m[2])*0.5. The
	 * table needs at least two entries.
	 */
	static float mapval(int v, float[] m){
		int idx = v/10;
		int idx1 = v/10+1;
		if(idx < m.length-1){
			idx = KMath.clamp(v/10, 0, m.length-1);
			idx1 = KMath.clamp(v/10+1, 0, m.length-1);
			return m[idx] + (m[idx1] - m[idx]) * ((v%10) * 0.1F);
		}else{
			//extrapolate beyond the last entry
			idx = m.length - 2;
			idx1 = m.length - 1;
			return m[idx1] + (m[idx1] - m[idx]) * 0.1F * (v - idx1 * 10);
		}
	}


	public int getSpeed(){
		int spd = psd.SPD;
		if(vehicle != null){
			VehicleData vd = GameSetting.getSetting().getVehicle(vehicle.vehicleid);
			// Parts type 18 uses TEC instead of SPD for speed. resetScale also fixes such vehicles
			// at scale 1.
			if(vd != null && vd.parts == 18){
				spd = psd.TEC;
			}
		}
		return spd;
	}

	public float getDashSpeed(int spd){
		return getDashSpeed(spd, false);
	}

	public float getDashSpeed(int spd, boolean process_slip){
		if(process_slip){
			// While slipping, the walk curve and factor are used, matching wspd.
			if(slipenabled){return mapval(spd, walkmap()) * 0.72f;}//延滑時補正
			return mapval(spd, dashmap()) * 0.82f;
		}
		return mapval(spd, dashmap()) * 0.82f;
	}

	public void resetScale(){
		if(vehicle != null
				&& GameSetting.getSetting().getVehicle(vehicle.vehicleid).parts == 18){
			float sc = 1.0f;
			scale.set(sc, sc, sc);
		}else{
			float sc = psd.build.basescale * psd.scale;
			scale.set(sc, sc, sc);
		}
	}

	public void flushTechScripts(){
		//Tech
		for(int l=0;l<psd.tec.length;l++){
			if(psd.tec[l] == null || psd.tec[l].data == null){continue;}
			psd.tec[l].data.flush();
		}

		//Weapon
		if(wpid != 0){
			WeaponData wd = GameSetting.getSetting().getWeapon(wpid);
			for(int l=0;l<wd.tec.length;l++){
				if(wd.tec[l] == null){continue;}
				wd.tec[l].flush();
			}
		}
	}



	////////////////////////////////////////////////////////////////////////////////

	public void initScripts(){

		//base call scripts
		basescp = new AmpedScript[info.basescp.length];
		for(int l=0;l<basescp.length;l++){
			ScriptModelData bd = (ScriptModelData)ResourceManager.getResource("/action/" + info.basescp[l]).getContent();
			basescp[l] = bd.getScript();
			setupScript(basescp[l]);
		}

		//Tec feature
		tecscpnum = 0;
		tecscp = new RaldelinScript[20];

		//sort techs by source level
		Comparator c = new Comparator(){public int compare(Object obj, Object obj1){
			if(obj instanceof StagePlayerData.Tech && obj1 instanceof StagePlayerData.Tech){
				StagePlayerData.Tech t1 = (StagePlayerData.Tech)obj;
				StagePlayerData.Tech t2 = (StagePlayerData.Tech)obj1;
				return (t1.srclv == t2.srclv) ? 0 : (t1.srclv > t2.srclv) ? 1 : -1;
			}
			return 0;
		}};

		// Only the first tecnum techs are ordered, by ascending srclv. Arrays.sort is stable, so
		// ties keep their slot order.
		StagePlayerData.Tech tmp[] = new StagePlayerData.Tech[psd.tecnum];
		System.arraycopy(psd.tec, 0, tmp, 0, tmp.length);
		Arrays.sort(tmp, c);

		for(int l=0;l<tmp.length;l++){

			StagePlayerData.Tech t = tmp[l];
			TechData td = t.data;

			KClass kc = null;

			ScriptModelData scm = td.getScriptModelData();
			if(scm != null){
				kc = scm.kclass;
			}else{
				if(GameSetting.getSetting().openallmemenabled && stage != null && !stage.isServer()){System.out.println(l + ":init script failed:" + psd.accs);}
			}

			int ksi = -1;
			RaldelinScript ks = null;

			if(kc != null){

				//base call scripts
				ks = null;
				int j;
				for(j=0;j<basescp.length;j++){
					if(kc == basescp[j].getKClass()){
						ksi = j;
						ks = basescp[j];
						break;
					}
				}

				if(ks == null){
					//tec feature scripts
					for(j=0;j<tecscpnum;j++){
						if(tecscp[j].getKClass() == kc){
							// Feature scripts are numbered after the base scripts, so one index
							// space covers both arrays.
							ksi = j + info.basescp.length;
							ks = tecscp[j];
							break;
						}
					}
				}

				if(ksi < 0){
					ks = (RaldelinScript)kc.newInstance();
					if(ks != null){
						setupScript(ks);
						// Stores the new instance at tecscp[tecscpnum], then advances the count.
						// More than 20 distinct feature classes would overrun tecscp.
						tecscp[(ksi = tecscpnum++ + info.basescp.length) - info.basescp.length] = ks;
					}
				}
			}

			//method id: script index in the upper bits, method index in the low byte
			t.kmid = new int[td.scp.length];
			if(ks != null){
				for(int j=0;j<t.kmid.length;j++){
					KMethod _km = ks.getKClass().getKMethod(td.scp[j]);
					if(_km != null){
						t.kmid[j] = _km.idx | (ksi * 256);
					}
				}
			}
		}
	}

	public void setupScript(RaldelinScript s){
		if(s instanceof AmpedScript){
			AmpedScript ampedScript = (AmpedScript)s;
			ampedScript.setAmpedModel(this);
			// Uses psd.basetype, not the ability-24 override. Other types leave basemove
			// unchanged.
			switch(psd.basetype){
			case 0:ampedScript.basemove = 1.0F;break;
			case 1:ampedScript.basemove = 0.7F;break;
			case 2:ampedScript.basemove = 0.5F;break;
			case 3:
			case 8:
			case 9:ampedScript.basemove = 0.3F;break;
			}
		}
	}

	@Override
	public void setStageEntry(AmpedStageData.Entry e){
		setStageEntry(e, -2);
	}

	@Override
	public void setStageEntry(AmpedStageData.Entry e, int group){
		super.setStageEntry(e, group);
		// Reads stageEntry only after the superclass call has run.
		if(psd != null && psd.altitudeAutoSet){
			if(stageEntry != null){
				psd.altitude = stageEntry.loc.y;
			}
		}
	}






	////////////////////////////////////////////////////////////////////////////////

	public VehicleContext getVehicleContext(){
		return vehicle;
	}


	public boolean ridingVehicle(){
		if(vehicle != null){return true;}
		return false;
	}

	/**
	 * target is a VehicleContext or an Object[] {context, Integer script id or Position}. Script
	 * id 0 starts nothing.
	 */
	void rideVehicle(Object target){
		// Riding twice is rejected; rideOffVehicle must run first.
		if(vehicle != null){throw new IllegalStateException("already equiped : " + vehicle);}

		int scpid = 0;//Pickitemスクリプトメソッド実行
		VehicleContext vc;
		if(target instanceof VehicleContext){
			vc = (VehicleContext)target;
		}else{
			Object[] pair = (Object[])target;
			vc = (VehicleContext)pair[0];
			if(pair[1] instanceof Integer){
				scpid = ((Integer)pair[1]).intValue();
			}else{
				setPosition((Position)pair[1]);
			}
		}

		vehicle = vc;
		vc.lastowner = getID();

		psd.setVehicle(vc.vehicleid);

		updateStatus();
		initScripts();
		resetStaticStatusModifiers();

		if(scpid != 0){startScriptID(scpid);}
	}

	public void rideAccsVehicle(){
		AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
		if(accs != null && accs.vehicle != 0 && (vehicle == null || vehicle.vehicleid != accs.vehicle)){
			VehicleContext vc = getVehicleContext(accs.vehicle);
			rideVehicle(vc);
		}
	}

	void rideOffVehicle(boolean useup){
		if(vehicle == null){throw new NullPointerException("player[" + getName() + "] has no vehicle");}

		AmpedModel m = stage.getModel(scpargi);
		if(m instanceof ItemModel && ((ItemModel)m).isPickable()){
			if(action instanceof PlayerActionCannon){
				PlayerActionCannon pa = (PlayerActionCannon)action;
				((ItemModel)m).dir = pa.basedir;
			}
		}

		psd.setVehicle(0);
		vehicle = null;

		updateStatus();
		initScripts();
		resetStaticStatusModifiers();
	}



	public void equipCarryItem(int id){
		if(!stage.isServer()){return;}
		if(vehicle != null){return;}

		VehicleContext ctx = getVehicleContext(id);
		ctx.weapon = true;
		BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 50, ctx);
		// Lock is taken before the equip event is sent.
		sendLock();
		sendEvent(e);
	}

	VehicleContext getVehicleContext(int id){
		VehicleData d = GameSetting.getSetting().getVehicle(id);
		VehicleContext ctx = new VehicleContext();
		ctx.lastowner = getID();
		ctx.vehicleid = id;
		ctx.life = d.life;
		ctx.HP = d.HP * 10;
		return ctx;
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap){
		shootCarryItem(lpos, ap, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction){
		shootCarryItem(lpos, ap, isFollowAction, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction, boolean withouttech){
		shootCarryItem(lpos, ap, isFollowAction, withouttech, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction, boolean withouttech, boolean setparent){
		if(!stage.isServer()){return;}
		if(vehicle == null){return;}

		VehicleContext ctx = vehicle;
		// Event 52 is sent even for ridden vehicles, which return below without spawning an item.
		sendEvent(BasicAmpedEvent.create(getID(), 52));

		//ridden vehicles are not thrown
		if(GameSetting.getSetting().getVehicle(ctx.vehicleid).basemotion.indexOf("ride") >= 0){
			return;
		}
		ItemModel im = stage.createItem();
		im.setVehicleContext(ctx);
		im.pos.set(0, 0, 0).transform(mat);

		im.dir = dir;
		if(setparent){im.parentid = getID();}
		if(action instanceof PlayerActionCannon){
			PlayerActionCannon pac = (PlayerActionCannon)action;
			im.dir = pac.basedir;
		}
		stage.addModel(im, stage.nextID());
		stage.server.notifyModelAdded(im);

		// Further changes go to the clone, so the caller's ap object is not assigned to.
		ap = (AttackParam)ap.clone();
		if(currenttech != null && currenttech.data != null && !withouttech){
			TechData td = currenttech.data;
			ap.damage *= td.damage * pow;
			// Falls back to the tech damage when the tech defines no positive groggydamage.
			ap.groggydamage *= (float)(td.groggydamage > 0 ? td.groggydamage : td.damage);
			ap.button = td.button;
			// Priority is the param attr, then the tech attr, then the player's base attr.
			ap.attr = ap.attr != 0 ? ap.attr : td.attr != 0 ? td.attr : psd.baseattr;
		}

		// Action 6 for a normal throw, 9 for a follow action.
		ItemActionEvent e = ItemActionEvent.create(im, !isFollowAction ? 6 : 9, lpos.x, lpos.y, lpos.z, ap);
		stage.sendEvent(e);

		// The item is spawned and thrown first, then broken at zero life.
		if(ctx.life == 0){
			im.broken();
		}
	}

	public void takeCarryItem(PlayerModel attacker){
		if(!stage.isServer()){return;}
		if(vehicle == null){return;}
		if(attacker == null){return;}

		VehicleContext ctx = vehicle;
		sendEvent(BasicAmpedEvent.create(getID(), 52));

		if(ctx == null){return;}
		VehicleData vd = GameSetting.getSetting().getVehicle(ctx.vehicleid);
		if(vd == null){return;}

		// An attacker already carrying keeps nothing. The victim has still lost the item via event
		// 52.
		if(attacker.vehicle != null){return;}

		attacker.sendLock();
		// Parts type 18 is released but never handed over.
		if(vd.parts != 18){
			attacker.sendEvent(BasicAmpedEvent.create(attacker.getID()
				, 50, new Object[]{ctx, new Integer(getKMethodID("pickItem2"))}));
		}
	}

	public int damageCarryItem(int d){
		// Clients get a fixed 10; only the server tracks life.
		if(!stage.isServer()){return 10;}
		if(vehicle == null){return 0;}

		VehicleContext ctx = vehicle;
		if(!ctx.isUnbreakable()){
			ctx.life = Math.max(0, ctx.life - d);
		}

		//notify that the carried item broke
		if(ctx.life == 0 && stage.isServer()){
			BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 53);
			sendEvent(e);
		}
		
		return ctx.life;
	}
	
	public void burnUpCarryItem(Vector3D lpos){
		// Only the server turns a carried vehicle into a stage item; clients receive it through
		// notifyModelAdded and the events below.
		if(!stage.isServer()) return;
		if(vehicle == null) return;
		VehicleContext ctx = vehicle;
		VehicleData vd = GameSetting.getSetting().getVehicle(ctx.vehicleid);
		sendEvent(BasicAmpedEvent.create(getID(),52));
        // Each burn-up costs one life unless the vehicle is unbreakable. Base type 3 is always
        // forced to 0 lives, so it breaks at once.
        if(!ctx.isUnbreakable()) ctx.life--;
        if(GameSetting.getSetting().getVehicle(ctx.vehicleid).basetype==3)
            ctx.life = 0;
        // HP is refilled to ten times the configured value, e.g. 50 becomes 500.
        ctx.HP = vd.HP*10;
        ItemModel im = stage.createItem();
        im.setVehicleContext(ctx);
        // lpos is in the player's local space and is moved into world space through this player's
        // matrix.
        im.pos.set(lpos).transform(mat);
        if(action instanceof PlayerActionCannon){
        	PlayerActionCannon pa = (PlayerActionCannon)action;
        	im.dir = pa.basedir;
        }
        // The item must be added to the stage and announced before any event that refers to it is
        // sent.
        stage.addModel(im, stage.nextID());
        stage.server.notifyModelAdded(im);
        if(ctx.life==0){
            im.broken();
        }else{
            KMethod km = im.getKMethod("burnup");
            if(km!=null){
                ItemScriptEvent e = ItemScriptEvent.create(im,km.idx,0,null);
                stage.sendEvent(e);
            }
        }
        ItemActionEvent e;
        if(im.itemdata.basemotion.equals("carry")){
            e = ItemActionEvent.create(im,1,0,0,0);
            stage.sendEvent(e);
        }else if(im.itemdata.basetype == 2){
        	e = ItemActionEvent.create(im,1,0,0,0);
            stage.sendEvent(e);
        }else{
            e = ItemActionEvent.create(im,0,0,0,0);
            stage.sendEvent(e);
        }
        im.updateMatrix();
	}
	
	
	public boolean releaseCarryItem(float damage,int hsflag,String hs){
		return releaseCarryItem(damage,hsflag,hs,null);
	}
	
	public boolean releaseCarryItem(float damage,int hsflag,String hs,PlayerModel attacker){
		if(vehicle==null) return false;
		VehicleData d = GameSetting.getSetting().getVehicle(vehicle.vehicleid);
		// For vehicles whose parts value is not 18, only hsflag 2, 3 or 4 drop the item. An
		// attacker takes it over; with no attacker it is shot away unless hs is "hit_nop". This
		// branch always returns false.
		if(d.parts!=18){
			if(hsflag==2||hsflag==4||hsflag==3){
				if(attacker!=null){
					takeCarryItem(attacker);
				}else{
					if(!hs.equals("hit_nop")){
		    			ShootAttack sa=new ShootAttack(0.2f,200f,0,3f,1f);
		    			shootCarryItem(v3_1.set(0.0f,0.6f,1),sa);
					}
		    	}	
	    	}
		}else{
			// Damage is scaled by ten before it is subtracted, so damage 2.5 removes 25 vehicle
			// HP. The floor is 1 when hsflag is 5 or 7, so those hits never bring it to 0;
			// otherwise it stops at 0. The method returns true when HP reaches 0 or hsflag is 3.
			vehicle.HP = Math.max(hsflag==5||hsflag==7?1:0,vehicle.HP - (int)(damage*10));
			if(vehicle.HP==0||hsflag==3){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setGroup(int group_){
		super.setGroup(group_);
    	rec.group = group_;
	}
	public void setEntryID(int eid){
		userinfo.entryid = eid;
		rec.entryid = eid;
	}
	public int getEntryID(){
		return userinfo.entryid;
	}
	public String getName(){
		if(gentargetid!=-1){
			PlayerModel pm = stage.getPlayerForModelID(gentargetid);
			// The user name is used as a format string, with the target's name as its argument. An
			// empty string is used when the target is missing or has no name.
			return new Formatter().format(userinfo.name,pm!=null&&RaldelinUtil.isNotEmpty(pm.getName())?pm.getName():"").toString();
		}else{
			return userinfo.name;
		}
	}
	public PlayerAction getPlayerAction(){
		return action;
	}
	public PlayerAction.Action getAction(){
		return action.action;
	}
	//パーティクルを表示するアクションをかえるか
	public int getPlayerActionID(){
		return getPlayerActionID(false);
	}
	public int getPlayerActionID(boolean isguard){
    	if(isguard){
    		if(guardp.stat==5)return 10;
    		if(guardp.stat==7)return 11;
    		return -1;
    	}else{
    		PlayerAction.Action pa = getAction();
    		
    		// When not guarding, action must be a PlayerActionBattle unless the current action is
    		// a DoubleJumpAction, because of the cast.
    		if(pa instanceof PlayerActionBattle.DoubleJumpAction||((PlayerActionBattle)action).doublejumped>0){
				return 9;
    		}
    		//技
    		StagePlayerData.Tech tech = currenttech;
    		if(tech==null){
    			//最後の以前の攻撃で追い討ちの時
    			if(attacks!=null&&attacks.size()>0){
	    			Attack a = (Attack)attacks.get(attacks.size()-1);
		    		if(a.ap.button==10){
		    			return 6;
		    		}
    			}
	    		return -1;
	    	}
    		// The state-specific checks must stay ahead of the plain button checks, which would
    		// otherwise match first.
    		if(tech.data.states==8&&tech.data.button==1){
    			return 2;
    		}else if(tech.data.states==8&&tech.data.button==2){
    			return 3;
	    	}else if(tech.data.states==272&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==272&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.states==512&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==512&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.states==1024&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==1024&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.button==1){
    			return 0;
    		}else if(tech.data.button==2){
    			return 1;
    		}else if(tech.data.button==10){
    			return 6;
    		}else if(tech.data.button==5&&(tech.data.requires==0||(tech.data.requires&0x2000)!=0||(tech.data.requires&0x4000)!=0)){
    			return 7;
    		}else if(tech.data.button==5&&(tech.data.requires&0x8000)!=0){
    			return 8;
    		}else if((tech.data.requires&0x1000)!=0){
    			return 9;
    		}
    		return -1;
    	}
	}
	public StagePlayerData getStagePlayData(){
		return psd;
	}
	@Override
	public AmpedProperty getProperties(){
		AmpedProperty.Player t = new AmpedProperty.Player();
		t.id = getID();

		// For an NPC only its id, entry id, boss flag and level are sent. Full user info is added
		// only when LAN play is enabled.
		if(npcid>=0){
			t.npcid = npcid;
			t.npceid = userinfo.entryid;
			t.npcboss = boss;
			t.level = level;
			if(GameSetting.getSetting().lanplayenabled){
				t.ui = userinfo;
			}
			if(stageEntry!=null&&(stageEntry.getOptionParam("npcid")!=null||stageEntry.getOptionParam("ref")!=null)){
				t.entryName = stageEntry.name;
			}
		}else{
			t.ui = userinfo;
		}
		t.x = pos.x;
		t.y = pos.y;
		t.z = pos.z;
		t.dir = dir;
		t.todir = todir;
		// Bit layout: 1 controllable, 2 vanish, 4 visible, 8 battleoff. setProperties decodes the
		// same bits, so both must change together.
		int flags = (controllable?1:0)|(vanish?2:0)|(visible?4:0)|(battleoff?8:0);
		t.group = getGroup();
		t.voltagelv = voltagelv;
		t.mark = mark;
		t.chatmark = chatmark;
		t.flags = flags;
		t.guardmode = guardmode;
		t.areahash = areahash;
		// In lounge mode HP, MP and weapon stock are left out of the snapshot.
		if(!stage.isLoungeMode()){
			t.HP = HP;
			t.MP = MP;
			// The array itself is shared, not copied.
			t.wpstock = wpstock;
			t.wpnum = wpnum;
		}
		t.matchingflags = matchingflags;
		t.special = psd.special;
		t.vc = vehicle;

		if(state==128){
			t.sit = true;
		}else{
			t.sit = false;
		}
		if(entry!=null){
			t.roten = entry.userinfo.condition == 4;
			t.rotenargv = t.roten ?scpargv :null;
		}
		t.emonum = emotionnum;
		t.continuedemo = continuedemo;
		t.layercol = layercol;
		if(this.tryonUserInfo!=null){
			t.enableTryon = true;
			t.tryonStyle = tryonUserInfo.style;
			t.tryonHead = tryonUserInfo.head;
			t.tryonFace = tryonUserInfo.face;
			t.tryonBody = tryonUserInfo.body;
			t.tryonDeco = tryonUserInfo.deco;
			t.tryonAccs = tryonUserInfo.accs;
			t.tryonSkin = tryonUserInfo.skin;
			t.tryonBuild = tryonUserInfo.build;
		}
		if(psd.altitudeEnabled) t.altitude = psd.altitude;
		t.parentid = parentid;
		t.gentargetid = gentargetid;
		t.uiavatarenabled = uiavatarenabled;
		t.thead = thead;
		t.tface = tface;
		t.tbody = tbody;
		t.tdeco = tdeco;
		t.tskin = tskin;
		t.attackHitModelID = attackHitModelID;
		t.abrevivenum = abrevivenum;
		t.abrevived = abrevived;

		t.modnum = modnum;
		t.mods = mods;
		return t;
	}


	public void setProperties(AmpedProperty.Player t){
		//エントリの反映
		UserInfo ui;
		// The try-on info must be set up first, because ui below may point to it.
		if(t.enableTryon){
			if(this.tryonUserInfo==null) tryonUserInfo = new UserInfo();
			tryonUserInfo.style = t.tryonStyle;
			tryonUserInfo.head = t.tryonHead;
			tryonUserInfo.face = t.tryonFace;
			tryonUserInfo.body = t.tryonBody;
			tryonUserInfo.deco = t.tryonDeco;
			tryonUserInfo.accs = t.tryonAccs;
			tryonUserInfo.skin = t.tryonSkin;
			tryonUserInfo.build = t.tryonBuild;
		}else{
			this.tryonUserInfo = null;
		}

		NPCInfo ni = null;
		if(t.npcid>=0){
			npcid = t.npcid;
			level = t.level;
			ni = GameSetting.getSetting().getNPCInfo(npcid);
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2!=null&&ga2.isLanPlay()&&GameSetting.getSetting().lanplayenabled&&t.ui!=null){
				if(!ni.name.equals(t.ui.name)) ni.name = t.ui.name;
			}
			userinfo = new UserInfo();
			userinfo.set(ni);
			parentid = t.parentid;
			gentargetid = t.gentargetid;
			if(t.uiavatarenabled){
				userinfo.head = t.thead;
				userinfo.face = t.tface;
				userinfo.body = t.tbody;
				userinfo.deco = t.tdeco;
				userinfo.skin = t.tskin;
			}
			userinfo.entryid = t.npceid;
			boss = t.npcboss;
			ui = userinfo;
			if(t.entryName!=null){
				stageEntry = stage.getStageData().getEntry(t.entryName);
			}
		}else{
			level = 0;
			userinfo = t.ui;
			ui = t.enableTryon?tryonUserInfo:userinfo;
		}


		// StagePlayerData is rebuilt before updateStatus, initScripts and the view data, which
		// read from it.
		psd = new StagePlayerData();
		short accs;
		if(t.npcid>=0){
			psd.setNPC(npcid);
			psd.setLevel(level);
			accs=ui.accs;
		}else{
			psd.set(stage,ui);
			accs = (short)psd.accs;
		}
		//ability等の更新
		updateStatus();
		initScripts();
		resetStatusModifiers();
		pvd = new PlayerViewData();
		pvd.set(ui.head,ui.face,ui.body,ui.deco,accs,ui.skin);
		if(ni!=null){
			setAvatar(ni.getChangeAvatar());
			// The NPC's own skin replaces the view skin only when both are nonzero.
			if(pvd.skin!=0&&ni.skin!=0){
				pvd.set(pvd.head,pvd.face,pvd.body,pvd.deco,pvd.accs, ni.skin);
			}
		}
		updatePlayerViewData();
		pos.set(t.x,t.y,t.z);
		dir = t.dir;
		todir = t.todir;
		setGroup(t.group);
		HP = t.HP;
		MP = t.MP;
		voltagelv = t.voltagelv;
		mark = t.mark;
		chatmark = t.chatmark;
		int flags = t.flags;
		controllable = (flags&1)!=0;
		vanish = (flags&2)!=0;
		setVisible((flags&4)!=0);
		battleoff = (flags&8)!=0;
		guardmode = t.guardmode;
		areahash = t.areahash;
		matchingflags = t.matchingflags;
		//アイテム
		if(t.wpstock!=null){
			wpstock = t.wpstock;
		}
		wpnum = t.wpnum;
		// Weapon 0 means the style's default weapon.
		wpid = userinfo.weapon!=0?userinfo.weapon:GameSetting.getSetting().getStyle(userinfo.style).defweapon;
		WeaponData d = GameSetting.getSetting().getWeapon(wpid);
		if((wp=d)!=null){
			wpreloadtime=getWeaponReloadTime(wp.reloadtime);
		}
		if(t.special!=0){
			setSpecial(t.special);
		}
		VehicleContext _v = t.vc;
		// Any current vehicle is left before the received one is boarded.
		if(vehicle!=null){
			rideOffVehicle(true);
		}
        if(_v!=null){
            rideVehicle(_v);
        }


		// Checked after HP has been assigned from t.
		if(isDead()){
			startScript("dead");
		}
		updateMatrix();
		updateBounds();

		if(t.sit){
			state = 128;
		}
		rotenopen = t.roten;
		if(t.roten){
			this.scpargv = t.rotenargv;
		}
		emotionnum = t.emonum;
		continuedemo = t.continuedemo;
		layercol = t.layercol;

		if(psd.altitudeEnabled) psd.altitude = t.altitude;
		attackHitModelID = t.attackHitModelID;
		abrevivenum = t.abrevivenum;
		abrevived = t.abrevived;
		// The count is taken before the loop, so modifiers appended in this pass are never matched
		// against later entries of t.mods.
		int lmodnum = modnum;
		// A modifier equal to an existing one only updates that one's variables. New ones are
		// appended, growing the array by 10 when it is full, then bound to this player and
		// restarted at the current time. Existing modifiers absent from t are kept.
		for(int i=0;i<t.modnum;i++){
			int p =0;
			for(p=0;p<lmodnum;p++){
				if(t.mods[i].compare(mods[p])){
					mods[p].updateVariable(t.mods[i]);
					break;
				}
			}
			if(p==lmodnum){
				if(t.mods[i]!=null){
					if(modnum>=mods.length){
						mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, t.mods[i], 10);
					}else{
						mods[modnum] = t.mods[i];
					}
					modnum++;
					t.mods[i].p = PlayerModel.this;
					t.mods[i].starttime = getTime();
					t.mods[i].reset();
				}
			}
		}
	}
	void addGetItem(ItemInfo itinfo){
		GameSetting set = GameSetting.getSetting();
		// Materials marked private are not recorded.
		if(set.version>=0&&itinfo.subid>=0&&itinfo.typeid==12&&set.getMaterial(itinfo.subid).isPrivately()){
			return;
		}
		UserItems.Item it = new UserItems.Item(itinfo.typeid,itinfo.subid);
		// Kinds 22 and 23 merge into one entry regardless of id, and their id holds the amount:
		// 100 then 50 gives 150.
		boolean money = it.kind==22||it.kind==23;

		//新規アイテムか判定
		int idx = -1;
		for(int i=0;i<rec.getItem.size();i++){
			UserItems.Item getit = (UserItems.Item)rec.getItem.get(i);
			if(it.kind==getit.kind&&(money||it.id==getit.id)){
				idx = i;
				break;
			}
		}

		if(idx==-1){
			it.num = 1;
			if(itinfo.typeid==23){
				String log = "PlayerModel addGetItem POINTRM";
				if(userinfo!=null) log+=":"+userinfo.useridhash;
				System.out.println(log);
				Thread.dumpStack();
			}
			rec.getItem.add(it);
		}else{
			if(money){
				((UserItems.Item)rec.getItem.get(idx)).id += it.id;
			}else{
				((UserItems.Item)rec.getItem.get(idx)).num++;
			}
		}
	}
	/** Playerの初期化を行います */
	void resetPlayer(){
		stopScript();
		short accs;
		UserInfo ui = userinfo;
		if(npcid>=0){
			psd.setNPC(npcid);
			psd.setLevel(level);
			accs = ui.accs;
		}else{
			psd.set(stage,ui);
			accs = (short)psd.accs;
		}
		//ボルテージ
		int skilllevel = GameSetting.getSetting().getSkill(12).skilllevel;
		// Voltage 100 is granted only on the server outside lounge mode, when skill 12 is in any
		// slot and the style level reaches that skill's level.
		if(stage.isServer()&&!stage.isLoungeMode()&&skilllevel<=psd.stylelv&&(psd.skill1==12||psd.skill2==12||psd.skill3==12)){
			addVoltage(100);
		}

		pinchHP = psd.sumAbility(17);
		if(stage.rule!=null) pinchHP = stage.rule.getPinchHP(pinchHP);

		gutsnum = psd.sumAbility(2);
		if(stage.rule!=null) gutsnum = stage.rule.getGutsNum(gutsnum);
		boolean resetEnabled=false;
		if(resetEnabled) abrevivenum = psd.sumAbility(133);


		// abrevivenum is recomputed only on the server; clients learn it through event 115.
		if(stage.isServer()&&!resetEnabled){
			abrevivenum = psd.sumAbility(133);
			if(stage.rule!=null) abrevivenum = stage.rule.getGutsNum(abrevivenum);
			sendEvent(BasicAmpedEvent.create(getID(),115,new Object[]{133,"allUpdate",Math.max(0, abrevivenum)}));
		}

		// Per-life skill use counts and time limits start over.
		if(skillusablenum!=null) skillusablenum.clear();

		if(skilltimelimits!=null) skilltimelimits.clear();

		updateStatus();
		initScripts();
		resetPlayerStatusModifiers();
		pvd = new PlayerViewData();
		pvd.set(ui.head,ui.face,ui.body,ui.deco,accs,ui.skin);
		updatePlayerViewData();
	}
	public boolean isVanished(){
		return vanish;
	}
	public boolean isBattleOff(){
		return battleoff;
	}
	public boolean isFeatureFlag(int flag){
		if((featureflag&flag)!=0) return true;
		return false;
	}
	public void resetBattleState(){
		battlestate = 0;
	}
	public void setAimOff(boolean b){
		// battlestate bit 1 is aim-off and bit 2 is confusion.
		if(b)
			battlestate |= 1;
		else
			battlestate&= ~ 1;
	}
	public boolean isAimOff(){
		// Feature flag 2 also forces aim-off, whatever battlestate holds.
		if((battlestate&1)!=0||isFeatureFlag(2)) return true;
		return false;
	}
	public void setConfusion(boolean b){
		if(b)
			battlestate |= 2;
		else
			battlestate&= ~ 2;
	}
	public boolean isConfusion(){
		if((battlestate&2)!=0) return true;
		return false;
	}
	/** 挑発中かどうかの確認を行ないます */
	public boolean isProvoking(){
		return applyStatusModifier(125,0,null);
	}
	@Override
	public void start( int t){
		super.start(t);
		time = t;
		starttime = t;
	}
	@Override
	public void updateMatrix(){
		// The rotation must be set before the base class builds the matrix from it.
		Quaternion.getRotateQuaternion(dir, 0, 1, 0, rot);
		super.updateMatrix();
	}

	/** 当たり判定ボックスの更新 */
	@Override
	public void updateBounds(){
		// Only scale.x is applied, so the boxes scale uniformly.
		colbnd.set(colbndbody).scale(scale.x).offset(pos);
		atkbnd.set(atkbndbody).scale(scale.x).offset(pos);
		
		super.updateBounds();
	}

	public void setController(Controller c){
		ctr = c;
	}

	public int getTime(){
		return time;
	}
	@Override
	public boolean isDead(){
		if(HP<=0) return true;
		return false;
	}
	public void setMatchingFlags(int f){
		matchingflags = f;
	}
	public void addPlayerLog(int id,float val,int flags){
		// Nothing is logged in lounge mode.
		if(stage.isLoungeMode()) return;
		PlayerLog p = new PlayerLog(id,val,flags,time);
		log.add(p);
	}
	public PlayerModel getAimTarget(){
		// Aim targets exist only in states 4, 256 and 1024, and only under a battle action.
		if(state!=4&&state!=256&&state!=1024) return null;
		PlayerActionBattle pab;
		if(action instanceof PlayerActionBattle){
			pab = (PlayerActionBattle)action;
			AmpedModel am = stage.getModel(pab.targetid);
			if(am instanceof PlayerModel){
				return (PlayerModel)am;
			}
		}
		return null;
	}
	public float getRingoutGauge(){
		return this.ringoutgauge;
	}

	public boolean isSittable(){
		if(vehicle==null){
			return true;
		}else{
			return false;
		}
	}



    /**
     * Order matters. Local guts always count, NPCs never do, and dungeon rules decide by rule
     * alone. Otherwise only accessory ability 39 with a positive value grants guts in
     * versus-monster mode.
     */
    private boolean hasGuts(){
        if(gutsnum>0) return true;
        if(npcid>=0) return false;
        if(stage.isVersusMonsterMode()){
            if(stage.rule instanceof DungeonRule || stage.rule instanceof DungeonTimeAttackRule){
                return stage.rule.hasGutsSkill();
            }
            ItemAdditionalData iadata = entry.useritems.getItemAdditionalData();
            if(iadata!=null){
                ItemAdditionalData.Info info = iadata.getSkillInfo_Ability(psd.accs, 39);
                if(info!=null && info.getValue()>0) return true;
                else return false;
            }
        }
        return false;
    }

    /**
     * Local guts are used up before the guardian rule's count.
     */
    private void decGuts(){
        if(gutsnum>0) gutsnum--;
        else if(stage.rule instanceof GuardianRule){
            GuardianRule rule = (GuardianRule)stage.rule;
            rule.decGuts(getEntryID());
        }
    }

    private boolean abilityReviveEnabled(){
        if(abrevivenum>0) return true;
        return false;
    }

    
    public int getKMethodID(String s){
        return getKMethodID(s,false);
    }

    /**
     * Builds a packed id of 256*script slot | method index, so method indexes must stay below 256.
     * Technique scripts take slots after the base ones: with info.basescp.length 4, method 5 of
     * tecscp[1] gives 256*5|5 = 1285. When tecscp_last is true the last technique script defining
     * the name wins. Otherwise the first one wins.
     */
    public int getKMethodID(String s,boolean tecscp_last){
        KMethod km=null;
        int tecscp_no=0;
        for(int l=0;l<tecscpnum;l++){
            KMethod tkm=tecscp[l].getKClass().getKMethod(s);
            if(tkm!=null){
                km=tkm;
                tecscp_no=l;
                if(!tecscp_last) break;
            }
        }
        // Not found in any script falls back to the first weapon technique, which returns the
        // negated method index. 0 means not found anywhere.
        if(km!=null) return (256*(tecscp_no+info.basescp.length) | km.idx);
        for(int l=0;l<basescp.length;l++){
            km=basescp[l].getKClass().getKMethod(s);
            if(km!=null) return (256*l | km.idx);
        }
        RaldelinScript ks=wp.tec[0].getScriptModelData().getScript();
        setupScript(ks);
        km=ks.getKClass().getKMethod(s);
        if(km!=null) return -km.idx;
        return 0;
    }

    public boolean startScriptID(int id){
        // 32768 is always rejected.
        if(id==32768) return false;
        // A negative id names a stage action method "scp<n>". For example, -3 looks up "scp3".
        if(isStageScript(id)){
            int _id=-id;
            if(stage.stageaction==null) return false;
            KMethod km=stage.stageaction.getKMethod("scp"+_id);
            if(km==null) return false;
            AmpedScript s=(AmpedScript)stage.stageaction.newInstance();
            setupScript(s);
            return startScript(s,km,0);
        }
        if(isHitScript(id)) return startScript(
            basescp[id/256],basescp[id/256].getKClass().methods[id&0xff],0
        );
        RaldelinScript s=tecscp[id/256-info.basescp.length];
        if(s!=null && s.getKClass().methods.length>(id&0xff))
            return startScript(s,s.getKClass().methods[id&0xff],0);
        return false;
    }

    public boolean isStageScript(int id){
        if(id<0) return true;
        return false;
    }

    public boolean isHitScript(int id){
        // Hit-script ids are those below 256*info.basescp.length, which fall in the base script
        // slots.
        if(id>=0 && id<256*info.basescp.length) return true;
        return false;
    }

    public boolean startWeaponScript(String scp){
        RaldelinScript ks=wp.tec[0].getScriptModelData().getScript();
        setupScript(ks);
        KMethod km=ks.getKClass().getKMethod(scp);
        return startScript(ks,km,0);
    }

    public KMethod getKMethod(String s){
        for(int l=0;l<basescp.length;l++){
            KMethod km=basescp[l].getKClass().getKMethod(s);
            if(km!=null) return km;
        }
        return script==null?null:script.getKClass().getKMethod(s);
    }
    
    public boolean startScript(String s,int dt){
        if(kframe!=null && _ss(kframe.getKScript(),s,dt)) return true;
        for(int l=0;l<basescp.length;l++)if(_ss(basescp[l],s,dt)) return true;
        for(int l=0;l<tecscpnum;l++)if(_ss(tecscp[l],s,dt)) return true;
        return false;
    }

    private boolean _ss(KScript ks,String s,int dt){
        if(ks==null) return false;
        KMethod km=ks.getKClass().getKMethod(s);
        if(km!=null) return startScript(ks,km,dt);
        return false;
    }
    
    public boolean startScript(KScript ks,KMethod km,int dt){
        if(km==null) return false;
        boolean resetval=false;
        // Read before stopScript, because scriptStopped clears atkoffscp and moveoffscp.
        if(atkoffscp!=null || moveoffscp!=null) resetval=true;

        stopScript();

        if(resetval) {hittype=lasthittype;hitkind=lasthitkind;}
        landscp=null;
        landstop=false;
        wallscp=null;
        hitscp_ok=null;
        hitscp_guarded=null;
        hitscp_air=null;
        hitscp_emptyMP=null;
        hitlv=10;
        hitstop=0;
        comboinput=false;
        guardinput=false;
        spininput=false;
        wakeinput=false;
        scpG=1;
        disableactG=false;
        scplocked=false;
        combobutton=0;
        lockactioninterrupt=false;

        if(ks instanceof AmpedScript){
            AmpedScript as=(AmpedScript)ks;
            // A zero attack vector defaults to the model's forward axis. The result is written
            // back into av.
            if(av.equals(0,0,0)) rot.transform(av.set(0,0,-1));
            as.vx=av.x;
            as.vy=av.y;
            as.vz=av.z;
            as.backhit=aback;
            as.poffs=null;
            as.qoffs=null;
            as.combo=comboidx;
        }

        super.startScript(ks,km,dt);


        return true;
    }

    public boolean callScript(String s){
        if(kframe!=null){
            KScript ks=kframe.getKScript();
            if(ks!=null){
                KMethod km=ks.getKClass().getKMethod(s);
                if(km!=null) return callScript(ks,km,0);
            }
        }
        return callScriptID(getKMethodID(s), 0);
    }

    public boolean callScriptID(int id){
        return callScriptID(id,0);
    }

    public boolean callScriptID(int id, int dt){
        // Negative ids are refused here. Ids in the base script slots index basescp by their
        // high bits and always start with dt 0.
        if(id<0) return false;
        if(id<256*info.basescp.length){
            return callScript(basescp[id/256],basescp[id/256].getKClass().methods[id&0xff],0);
        }
        RaldelinScript s=tecscp[id/256-info.basescp.length];
        if(s.getKClass().methods.length<=(id&0xff)){
            System.out.println("callScriptID ArrayIndexOutOfBounds id:"+id+", style:"+psd.style+
                    ", accs:"+psd.accs+", skill:"+psd.skill1+","+psd.skill2+","+psd.skill3+
                    ", npc:"+psd.npc);
            return false;
        }
        return callScript(s,s.getKClass().methods[id&0xff],dt);
    }

    /**
     * A running frame gets the new one as a nested call and stays kframe. With no running frame
     * the new frame becomes kframe, or null when it stopped at once.
     */
    public boolean callScript(KScript ks,KMethod km,int dt){
        if(km==null) return false;
        KFrame cf=kframe;
        scpG=1;
        disableactG=false;
        KFrame kf=KFrame.start(ks,km);
        kf.setTime(getClock().getTime());
        kf.addDt(dt);
        if(cf!=null){
            cf.callFrame(kf);
            kf=cf;
        }
        kframe=kf==KFrame.STOPPED?null:kf;
        return true;
    }

    private KScript findKScript(KClass kc){
        for(int l=0;l<basescp.length;l++) if(basescp[l].getKClass()==kc) return basescp[l];
        for(int l=0;l<tecscpnum;l++) if(tecscp[l].getKClass()==kc) return tecscp[l];
        return null;
    }

    private KScript findKScript(KMethod m){
        return findKScript(m.getKClass());
    }

    protected void scriptStopped(KScript ks,KMethod km,int mode){
        colmask=psd.defColMask;
        ringoutcheck=true;
        holdtarget=-1;
        holding=null;
        holdreleasescp=null;
        guardtype=0;
        atkoffscp=null;
        moveoffscp=null;
        lockactioninterrupt=false;
        damagerate=-1;
        hittype=0;
        hitkind=0;
        blowdir=0;
        fixedhitscp=null;
        if(attacks!=null)for(int l=0;l<attacks.size();l++){
            Attack a=(Attack)attacks.get(l);
            if(a.ap.autokill){
                a.kill();
                // Step back after removing so the next attack is not skipped.
                attacks.remove(l--);
            }
        }
        combomode=0;
        combokey=null;
        resetBattleState();
    }


    public boolean isEmotionRunning(){
        return kframe!=null && kframe.getKScript() instanceof AmpedScript
        && ((AmpedScript)kframe.getKScript()).isemotion;
    }


    public boolean isGeneratedNPC(){ return isNPC() && parentid>-1; }

    public boolean update(){
        if(vanish){
            time=stage.getTime();
            return alive;
        }
        int dt=stage.getTime()-time;

        float px = pos.x, py = pos.y, pz = pos.z;
        StagePartsModel pg=groundparts;

        updateItemContext(dt);

        updateAction();
        updateControl();
        updateVoltage(dt, false);
        updateStatusModifier();
        updateGenerateNPC();

        if(groundparts!=null && groundparts.movingfloor){
            // Carries the player with a moving floor only while standing on the same parts as last
            // update and with no 0x710 state bits set. The velocity is the stored floor-local
            // point's displacement divided by the step.
            if(groundparts==pg && (state&0x710)==0){
                float fdt=dt*0.001f;
                v3_1.set(groundlocalpos).transform(groundparts.mat).sub(px,py,pz).scale(1/fdt);
                v3_1.y=0;
                // The NaN and magnitude limits drop jumps and tiny drifts. With dt 0 the division
                // gives NaN or infinity, and both fail these tests.
                if(!Float.isNaN(v3_1.x)&&!Float.isNaN(v3_1.z)&&v3_1.lengthSq()*fdt<2&&v3_1.lengthSq()>=0.0001f){
                    float oldvx=v.x,oldvy=v.y,oldvz=v.z;
                    Polygon[] p=getStage().getStagePolygons(envbox,v3_1,fdt,getID());
                    move(v3_1,fdt,p,true);
                    // The floor carry must not change the player's own velocity.
                    v.set(oldvx,oldvy,oldvz);
                }
            }
            // Store the position in floor-local space so the next update can measure how far the
            // floor moved.
            groundparts.mat.invert(m_1);
            groundlocalpos.set(pos).transform(m_1);
        }

        checkAlive();

        return alive;
    }

    void updateGenerateNPC(){
        // parentid: -1 means not generated, 0 or above means a live generated NPC. -2 means its
        // time ran out and -3 means event 71 was sent. Each transition happens once because the
        // new value fails its own test.
        if(parentid==-1 || !stage.isServer()) return;
        if(parentid>=-2 && isDead() &&
                holder==null &&
                (getRunningKFrame()==null || !stage.ringContains(pos)) &&
                (attacks==null || attacks.size()==0)){
            stage.sendEvent(BasicAmpedEvent.create(getID(),71));
            parentid=-3;
        } else if(  parentid>=0 &&
                !isDead() &&
                getRunningKFrame()==null &&
                alivetime!=0 &&
                stage.getTime()-starttime>=alivetime){
            avoidAttack(200);
            Vector3D v0=new Vector3D(0,0,0);
            PlayerAttackedEvent e=PlayerAttackedEvent.create(this,42,0,-1,getKMethodID("hit_bc2"),v0,v0,-1,2,0);
            sendEvent(e);
            parentid=-2;
        }
    }

    protected int updateItemContext(int dt){
        // Returns the vehicle countdown, or -1 with no active vehicle. Reaching 0 on the server
        // ends the vehicle once, since life is set to 0.
        if(vehicle!=null && vehicle.life!=0){
            int i=vehicle.countDown(dt,getRunningKFrame()==null);
            if(i==0 && stage.isServer()){
                vehicle.life=0;
                sendLock();
                sendEvent(PlayerScriptEvent.create(this,getKMethodID("carrytimeup"),0,null));
            }
            return i;
        }
        return -1;
    }

    /**
     * Catches up in fixed steps. A gap over 10 s collapses to 20 ms. A backlog still over 1000 ms
     * after a step is dropped. Example, outside lounge mode with a 700 ms gap: four 60 ms steps
     * bring it to 460, twenty-two 20 ms steps bring it to 20, and one final 20 ms step finishes.
     */
    void updateAction(){
        int t=stage.getTime();
        if(t-time<=0) return;
        if(t-time>10000) time=t-20;

        if(stage.isLoungeMode()){
            while(t-time>500){
                updateAction(100);
                time+=100;
                if(t-time>1000) time=t;
            }
            while(t-time>50){
                updateAction(40);
                time+=40;
                if(t-time>1000) time=t;
            }
        }else{
            while(t-time>500){
                updateAction(60);
                time+=60;
                if(t-time>1000) time=t;
            }
            while(t-time>30){
                updateAction(20);
                time+=20;
                if(t-time>1000) time=t;
            }
        }
        if(t-time>=1){
            updateAction(t-time);
        }
        time=t;
    }

    protected void updateAction(int dt){
        float fdt=dt*0.001f;

        updateEventVolume();

        if(!seqs.isEmpty()){
            PlayerEvent e=(PlayerEvent)seqs.get(0);
            if(time>=e.time){
                e.x=pos.x;
                e.y=pos.y;
                e.z=pos.z;
                e.dir=dir;
                processAmpedEvent(e,false,false);
                // Processing an event can clear the sequence list, so check it before removing the
                // head. Only one queued event is handled per step.
                if(seqs==null||seqs.isEmpty()) {System.err.println("WARNING : interrupted processing the sequence events.");Thread.dumpStack();}
                else seqs.remove(0);
            }
        }

        updateKFrame(dt);

        // While held, position follows the holder's release point in the holder's frame, and the
        // rest of the step is skipped.
        if(holder!=null){
            if(holder.holding==this){
                pos.set(holder.holdreleasepos).transform(holder.mat);
                dir=holder.dir;
                todir=holder.dir;
                updateMatrix();
                updateBounds();
                updateGlideCombo(dt);
                return;
            }else{
                PlayerModel holderTmp = holder;
                holdRecovered();
                holder=null;
                if(isDead()){
                    startScript("hit_ba");
                }else{
                    stopScript();
                    recoverPlayer();
                    // A team attack of kind 1 is not recorded as the attacker.
                    recentAttacker = (getTeamAttack(holderTmp)==1) ? null : holderTmp;
                }
            }
        }

        updateDir(fdt);
        if(action!=null) action.update(fdt);
        if(!isDead()){
            // The gauge drains at 0.22/s while ringout is on and refills at 0.18/s, clamped to
            // 0..1. Full to empty takes about 4.5 s and the refill about 5.6 s.
            if(ringouton) ringoutgauge=Math.max(0,ringoutgauge-fdt*0.22f);
            else ringoutgauge=Math.min(1,ringoutgauge+fdt*0.18f);
        }
        updateMatrix();
        updateBounds();
        ringoutCheck();
        updateAttacks(dt);
        updateGroggy(dt);
        updateGlideCombo(dt);

    }

    void updateKFrame(int dt){
        if(kframe!=null){
            KScript ks=kframe.getKScript();
            KMethod km=kframe.getKMethod();
            KFrame old=kframe,kf=kframe;
            kf.addDt(dt);
            scprunningtime+=dt;
            kf=KFrame.exec(kf);
            if(kf!=KFrame.STOPPED) kframe=kf;
            else{
                scriptStopped(ks,km,0);
                // scriptStopped resets guard and damage-rate state. A follow-up xcguard_cnt frame
                // gets its last values back.
                if(kframe!=null && kframe.getKMethod()!=null
                        && "xcguard_cnt".equals(kframe.getKMethod().name)){
                    guardtype=lastguard;
                    damagerate=lastdamagerate;
                    damageratetype=lastdamageratetype;
                }
                // scriptStopped may have started another script. Only clear kframe if it is still
                // the frame that stopped.
                if(kframe==old){
                    kframe=null;
                    recoverPlayer();
                }
            }
            if(kf==null){
                scriptStopped(ks,km,0);
                recoverPlayer();
            }
        }
    }


    public void setAccsVisible(){
    }
    public void setAccsVisibleTime(int t){
    }
    void accsVisibleMode(int v){
    }



    public void updateEventVolume(){
        movtune=1;
        slipenabled=false;
        stage.updateEventVolume(this);
        stage.updateUserEventVolume(this);
    }

    public float getToDir(){
        return todir;
    }

    public void setToDir(float d){
        todir=d;
    }

    void updateDir(float fdt){
        if(todir!=dir){
            boolean b = (time<stresstime);
            float spd = b?6:12, k = b?3:6;
            float d = KMath.unitdir(dir), td = KMath.unitdir(todir);
            float sd=KMath.getSubDir(d,td),dlen=Math.abs(sd);
            // Turn rate grows with the remaining angle and halves during stress. Example: spd 12,
            // k 6, 1 rad left, turnspeed 1, 20 ms step gives (12+6*1)*0.02 = 0.36 rad. The target
            // is snapped to once the step covers the gap.
            float dspd=(spd+k*dlen)*psd.turnspeed*fdt;
            if(dspd<dlen) dir=d+dspd*(sd<0?-1:1);
            else dir=td;
        }
    }

    void checkAlive(){
        if(!alive) return;
        if(isDead()){
            GuardianData.Episode ep=GameSetting.getSetting().getGuardian().getEpisode(stage.currentepisode);
            boolean kept=ep==null||!ep.isLimitlessEpisode();

            if( ep!=null && (
                    ep==null||stage==null||
                            stage.currentepkind==6 || ep.isDungeonTimeAttack() ||stage.currentepkind==2 ||
                            !kept ) ){

                // In these episode kinds only group 5 leaves play. Outside the ring that happens
                // at once. Inside it waits until the model is not held, has no attacks and runs no
                // script.
                if(getGroup()!=5) return;
                if(holder!=null) return;
                if(!stage.ringContains(pos)){ alive=false;return; }
                if(getAttackSize()!=0) return;
                if(getRunningKFrame()!=null) return;
                alive=false;
            }
        }
    }

    public boolean isControllable(){
        return stage.isControllable(controllable);
    }
    public boolean isControllableNPC(){
        return stage.controllablenpc;
    }

    private void updateControl(){
        // Dead models keep receiving input only through an AiController.
        if(ctr!=null && (isControllable() || isControllableNPC()) && (!isDead() || ctr instanceof AiController)){
            if(isControllable() || isControllableNPC()&&isNPC()){
                boolean seqoff=seqs.isEmpty();
                ctr.update();
                // Actions and attacks are accepted only after their lock times and with no queued
                // sequence events.
                Controller.Event e=ctr.nextControl(time>actlock&&seqoff,time>atklock&&seqoff);
                if(e!=null) action.controll(e);
            }
            if(!stage.isLoungeMode() && !(ctr instanceof AiController)){
                if(con!=null){
                    if(wpstock[0]==0 && time>=wpreloadstart+wpreloadtime){
                        // Pushes the reload start far ahead so event 37 is sent once per empty
                        // stock. The extra -1 keeps wpreloadstart+wpreloadtime at 0x7fffffff-1, so
                        // the sum cannot overflow.
                        wpreloadstart=0x7fffffff-wpreloadtime-1;
                        sendEvent(BasicAmpedEvent.create(getID(),37));
                    }
                }
            }
        }
    }

    public Vector3D getAimKGLPos(){
        return null;
    }

    public void recoverSetting(){
        comboidx=0;
        flowflag=false;
        downflag=false;
    }

	public void recoverPlayer() {
		{
			// Only a living player who is not held gets the 200-tick stress window and action
			// recovery.
			if ((HP > 0)) {
				if (holder == null || holder.holding != this) { // 掴まれてない
					stresstime = time + 200;
					action.recover();
				}
			}
		}
		// def and contdef are recomputed only once after a change flag, then the flag is cleared.
		if (change_def) { // def と contdef を求める
			def = mapval(psd.DEF, defmap()) * 0.9f;
			contdef = mapval(psd.DEF, contdefmap);
			change_def = false;
		}
		if (!isSittable() && ctr instanceof PlayerController) {
			((PlayerController) ctr).resetSit();
		}
		currenttech = null;
		recoverSetting();
		recentAttacker = null;
		lastguard = 0;
		lastdamagerate = -1;
		lastdamageratetype = 0;
		lasthittype = 0;
		lasthitkind = 0;
		toPos = null;
		landavoidatktime = 0;
		wallavoidatktime = 0;
		holdthroughenabled = false;
		ringoutmodenabled = false;
		if (scriptcounter != null)
			scriptcounter.clear();
	}
	public void putScriptCount() {
		if(scriptcounter == null)
			scriptcounter = new HashMap<String, Short>();
		KFrame kf = getRunningKFrame();
		if(kf != null && kf.getKMethod() != null) {
			String scpname = kf.getKMethod().name;
			if(scpname != null && scpname.length() != 0) {
				short cnt = -1;
				Object o = scriptcounter.get(scpname);
				if(o != null && o instanceof Short) {
					cnt = (short)(((Short)o).shortValue()+1);
				}
				else{
					// First call for a name stores 1.
					cnt = 1;
				}
				scriptcounter.put(scpname, cnt);
			}
			else{
				System.out.println("scpname null: purScriptCount");
			}
		}
		else {
			System.out.println("KFrame null: purScriptCount");
		}
	}

	/**
	 * -1 when nothing has been counted, no script is running, or the name is empty.
	 */
	public short getScriptCount() {
		if(scriptcounter == null)
			return -1;
		KFrame kf = getRunningKFrame();
		if(kf != null && kf.getKMethod() != null) {
			String scpname = kf.getKMethod().name;
			if(scpname != null && scpname.length() != 0) {
				Object o = scriptcounter.get(scpname);
				if(o != null && o instanceof Short) {
					return ((Short)o).shortValue();
				}
				else{
					return -1;
				}
			}
			else return -1;
		}
		else {
			return -1;
		}
	}

	public Controller.Event recoverController() {
		if (ctr != null) {
			ctr.flush();
			return ctr.nextControl(true, false);
		}
		if (ctr != null) {
			isControllable();
		}
		return null;
	}

	/**
	 * AI locks are stretched by half and never shorter than 100: t=40 gives 100, t=100 gives 150.
	 * Locks only ever extend, never shorten.
	 */
	public void lockAction(int t) {
		if (ctr instanceof AiController) {
			t = Math.max(100, t * 3 / 2);
		}
		actlock = Math.max(actlock, time + t);
	}

	public void lockAttack(int t) {
		atklock = Math.max(atklock, time + t);
	}

	boolean controllAttack(int button_) {
		if (holder != null) { // 掴まれてる
			return false;
		}
		if (stage.isTeamStreetfightMode() && battleoff) {
			return false;
		}
		boolean vehicle_guard = vehicle == null ? true : GameSetting.getSetting().getVehicle(vehicle.vehicleid).guard;
		// While a script runs, only the buffered combo, spin, wake and guard inputs act; anything
		// else returns false.
		if (getRunningKFrame() != null) { // スクリプト実行中
			if (comboinput) {
				combobutton = button_;
			}
			{
				int MP_Cost = 20;
				// Ability を考慮
				Integer[] ability_spinmp = new Integer[] { MP_Cost };
				applyStatusModifier(142, 0, ability_spinmp);
				MP_Cost = ability_spinmp[0];

				if (spininput && button_ == 5 && MP >= MP_Cost) {
					avoidAttack(200);
					spininput = false;
					int scpid = getKMethodID(spinscp);
					sendEvent(PlayerScriptEvent.create(this, scpid, ctr.getCursorDir(), null));
					return true;
				}
			}
			if (wakeinput) {
				int i = getTech(button_, 131072);
				if (i >= 0) {
					// A true result from modifier 83 suppresses the tech.
					if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
						int rdir = 0;
						if (ctr != null) {
							if (psd.tec[i].data.turndisabled == false) {
								// カーソル方向を向きとの相対値にして ±24 に制限
								int cdir = ctr.getCursorDir();
								// Cursor index becomes a 256-step angle, relative to facing,
								// wrapped into -128..127 and clamped to ±24. Example: cursor 5
								// gives 32; pdir 240 gives -208, wrapped to 48, clamped to 24.
								if (cdir > 0) {
									cdir = (cdir - 1) * 8;
									int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f * 8f);
									cdir = cdir - pdir;
									if (cdir > 127) cdir -= 256;
									if (cdir < -128) cdir += 256;

									if (cdir < -24) cdir = -24;
									if (cdir > 24) cdir = 24;
									rdir = cdir;
								}
							}
						}
						avoidAttack(200);
						wakeinput = false;
						sendEvent(PlayerAttackEvent.create(this, 40, i, 0, rdir, 0, 0, 0));
						return true;
					}
				}
			}
			if (guardinput && (button_ >= 1) && vehicle_guard) {
				if ((guardmode == 1 && isDefent(lastattacked)) || (guardbutton != 0 && guardbutton != button_)) {
					int i = getTech(button_, 4096);
					if (i >= 0) {
						// The guard cancel costs 15 or 30 HP after modifier 141, only when HP is
						// above 10; outside dungeons HP is floored at 10.
						if (HP > 10) {
							int damage = GameSetting.getSetting().isAdjust(0) ? 15 : 30;
							Integer[] ability_damage = new Integer[] { damage };
							applyStatusModifier(141, 0, ability_damage);
							damage = ability_damage[0];
							int param = HP - damage;
							if (stage.isDungeonMode()) { // ダンジョン
								sendEvent(BasicAmpedEvent.create(this.getID(), 34,
										new Integer[] { Integer.valueOf(param), Integer.valueOf(1) }));
							} else {
								sendEvent(BasicAmpedEvent.create(this.getID(), 34,
										Math.max(10, param)));
							}
						}
						sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, 0, 0, 0));
						guardinput = false;
						return true;
					}
				}
				if (isFeatureFlag(4) == false) {
					if (guardmode == 1 && button_ == 5) {
						sendEvent(PlayerScriptEvent.create(this, 39));
					}
					if (guardmode == 0 && button_ < 3) {
						sendEvent(BasicAmpedEvent.create(getID(), 44, button_));
						guardinput = false;
					}
				}
			}
			return false;
		}
		// With button 1 or 2 a pickable item nearby takes priority, so no tech starts.
		if (psd.disableitem == false && psd.optionview == null // オプション画面行ってない
			&& vehicle == null // 乗り物に乗っていない
			&& (button_ == 1 || button_ == 2) && findCarryItem()) {
			return true;
		}
		if (guardmode == 1 && isFeatureFlag(4) == false
			&& (state == 1 || state == 2) && vehicle_guard && button_ == 5) {
			sendEvent(PlayerScriptEvent.create(this, 39));
			return true;
		}
		finishhit = false;
		int i = getTech(button_);
		if (i >= 0) {
			if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
				getAttackPos(i_1);
				sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, i_1[0], i_1[1], i_1[2]));
				return true;
			}
		}
		return false;
	}

	/**
	 * With check true this only reports whether a dead attack exists; the event is sent on the
	 * server only.
	 */
	boolean deadAttack(boolean check) {
		if (isDead() == false) {
			return false;
		}
		int i = getDeadAttack();
		if (i >= 0) {
			if (check == false && stage.isServer()) {
				getAttackPos(i_1);
				sendEvent(PlayerAttackEvent.create(this, 40, i, 0, 0, i_1[0], i_1[1], i_1[2]));
			}
			return true;
		}
		return false;
	}

	/**
	 * Refused while held, with battle off in team streetfight, or while a script runs.
	 */
	boolean aimMoveAttack(int dir) {
		if (holder != null) { // 掴まれてる
			return false;
		}
		if (stage.isTeamStreetfightMode() && battleoff) {
			return false;
		}
		if (getRunningKFrame() != null) {
			return false;
		}
		int i = getAimMoveAttack();
		if (i >= 0) {
			getAttackPos(i_1);
			sendEvent(PlayerAttackEvent.create(this, 40, i, 0, dir, i_1[0], i_1[1], i_1[2]));
			return true;
		}
		return false;
	}

	boolean findCarryItem() {
		// Probe box is the body box pushed 0.2 along the rotated local z axis.
		rot.transform(v3_1.set(0, 0, +0.2f));
		r_1.set(envbox);
		r_1.x += v3_1.x;
		r_1.y += v3_1.y;
		r_1.z += v3_1.z;
		AmpedModel[] m = stage.getModels(r_1);
		// The model array ends at the first null entry, so the scan stops there.
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.isPickable()) {
					VehicleData vd = GameSetting.getSetting().getVehicle(im.ctx.vehicleid);
					if (state == 1 || state == 2 || (vd.dashpickenable && state == 8)) {
						if (vd.parts == 18) {
							Rect3D r = im.envbox;
							// For parts 18 the item must lie below pos.y and its centre within the
							// body footprint widened by 0.2 on x (r) and z (t).
							if (pos.y <= r.y
								|| envbox.x - envbox.r - 0.2f > r.x || envbox.x + envbox.r + 0.2f < r.x
								|| envbox.z - envbox.t - 0.2f > r.z || envbox.z + envbox.t + 0.2f < r.z) {
								continue;
							}
						}

						String scp = RaldelinUtil.isNotEmpty(vd.pickscp) ? vd.pickscp : "pickItem";
						sendEvent(PlayerScriptEvent.create(this, getKMethodID(scp), im.getID(), null));
						return true;
					}
				}
			}
		}
		return false;
	}

	int getCarryItemID() {
		rot.transform(v3_1.set(0, 0, +0.2f));
		r_1.set(envbox);
		r_1.x += v3_1.x;
		r_1.y += v3_1.y;
		r_1.z += v3_1.z;
		AmpedModel[] m = stage.getModels(r_1);
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.isPickable()) {
					VehicleData vd = GameSetting.getSetting().getVehicle(im.ctx.vehicleid);
					if (vd.parts == 18) {
						Rect3D r = im.envbox;
						if (pos.y <= r.y
							|| envbox.x - envbox.r - 0.2f > r.x || envbox.x + envbox.r + 0.2f < r.x
							|| envbox.z - envbox.t - 0.2f > r.z || envbox.z + envbox.t + 0.2f < r.z) {
							continue;
						}
					}
					// Unlike findCarryItem there is no state check here, and unbreakable items are
					// passed over; -1 means nothing found.
					if (!im.ctx.isUnbreakable()) {
						return im.getID();
					}
				}
			}
		}
		return -1;
	}

	Vector3D clearCarryItem(int id) {
		if (id == -1) {
			return null;
		}
		AmpedModel[] m = stage.getModels();
		for (int l = 0; l < m.length && m[l] != null; l++) {
			if (m[l] instanceof ItemModel) {
				ItemModel im = (ItemModel) m[l];
				if (im.getID() == id) {
					// Returns the item's pos after sending event 66; -1 or an unknown id gives
					// null.
					im.getStage().sendEvent(BasicAmpedEvent.create(im.getID(), 66));
					return im.pos;
				}
			}
		}
		return null;
	}

	void chargeAttackGained(String scp, int ci) {
	}

	void controllChargeAttack(int tid, int ci) {
		finishhit = false;
		int i = tid;

		if (i >= 0) {
			getAttackPos(i_1);
			sendEvent(PlayerAttackEvent.create(this, 40, i, ci, 0, i_1[0], i_1[1], i_1[2]));
		}
	}

	public void comboInput(boolean b) {
		comboinput = b;
	}

	public void guardInput(boolean b) {
		guardinput = b;
	}

	public void spinInput(boolean b) {
		spininput = b;
	}

	public void wakeInput(boolean b) {
		wakeinput = b;
	}

	public boolean getComboInput() {
		return comboinput;
	}

	public void guardContinue() {
		if (guardmode == 0) {
			return;
		}
		StagePlayerData.Tech t = new StagePlayerData.Tech();
		currenttech = t;
		startScriptID(getKMethodID("xcguard_cnt", true));
	}

	public void guardOn(int type) {
		guardtype = type;
		lastguard = guardtype;
	}

	public void comboMode(int i, String key) {
		combomode = i;
		combokey = key;
	}

	/**
	 * The last* copies remain until recoverPlayer clears them.
	 */
	public void damageRate(int t, int r) {
		damagerate = r;
		damageratetype = t;
		lastdamagerate = damagerate;
		lastdamageratetype = damageratetype;
	}

	public void setHitType(int t, int k) {
		hittype = t;
		hitkind = k;
		lasthittype = hittype;
		lasthitkind = hitkind;
	}

	public void addGuts(int i) {
		gutsnum += i;
	}

	public void setFixedHitScript(String scp) {
		fixedhitscp = scp;
	}

	public void holdThroughEnabled(boolean b) {
		holdthroughenabled = b;
	}

	public void ringoutModifierEnabled(boolean b) {
		ringoutmodenabled = b;
	}

	public boolean isRingoutModifier() {
		return ringoutmodenabled;
	}

	public void nextAttack() {
		if (comboinput == false) {
			return;
		}
		if (ctr instanceof AiController) {
			// The AI chooses the follow-up button; otherwise the one buffered by controllAttack or
			// controllItem is used, and 0 means none.
			combobutton = ((AiController) ctr).nextAttack(comboidx);
		}
		if (combobutton == 0) {
			return;
		}
		int rdir = 0;
		if (ctr != null) {
			int cdir = ctr.getCursorDir();
			if (cdir > 0) {
				cdir = (cdir - 1) * 8;
				int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f * 8f);
				cdir = cdir - pdir;
				if (cdir > 127) cdir -= 256;
				if (cdir < -128) cdir += 256;

				if (cdir < -24) cdir = -24;
				if (cdir > 24) cdir = 24;
				rdir = cdir;
			}
		}
		if (combobutton == 10) {
			if (wpstock[0] == 0) {
				return;
			}
			int i = getItemTech(10);
			WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
			if (i >= 0) {
				if (!applyStatusModifier(83, 2, _wp.tec[i])) {
					boolean infinity = applyStatusModifier(98, 0, null);
					// Weapon id goes in the high bits and tech index in the low byte: weapon 3,
					// tech 2 gives 770. Modifier 98 sets the third field to 15.
					sendEvent(PlayerAttackEvent.create(this, 41, (wpstock[0] << 8) | (i & 0xff), infinity ? 15
						: 0, rdir, attackddir, attackdpitch, attackdd));
				}
			}
		} else {
			// In guard mode 1, button 5 is dropped unless bit 0x80 is held while state has any of
			// its low 3 bits set.
			if ((ctr != null) && guardmode == 1 && (combobutton == 5) && ((state & 7) != 0)
				&& ((ctr.getPressedButton() & 0x80)) == 0) {
				return;
			}
			int i = getTech(combobutton);
			if (i >= 0) {
				if (psd.tec[i].data.combotech == false) {
					// A non-combo tech restarts the count, since the pre-increment below makes it
					// 0.
					comboidx = -1;
				}
				if (ctr instanceof AiController) {
					// AI attacks use event 128 and carry the target id, -1 when there is no
					// target.
					int tid = (((AiController) ctr).target() != null) ? ((AiController) ctr).target().getID() : -1;
					sendEvent(PlayerAttackEvent.create(this, 128, i, ++comboidx, rdir, attackddir, attackdpitch,
						attackdd, tid));
				} else {
					if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
						sendEvent(PlayerAttackEvent.create(this, 40, i, ++comboidx, rdir, attackddir, attackdpitch,
							attackdd));
					}

				}
			}
		}
	}

	public void nextAttack(String teckey) {
		nextAttack(teckey, false);
	}

	public void nextAttack(String teckey, boolean changedir) {
		if (comboinput == false) {
			return;
		}
		int rdir = 0;
		if (changedir && ctr != null) {
			int cdir = ctr.getCursorDir();
			if (cdir > 0) {
				cdir = (cdir - 1) * 8;
				int pdir = (int) (KMath.unitdir(dir) / 3.1415926535898f * 16f * 8f);
				cdir = cdir - pdir;
				if (cdir > 127) cdir -= 256;
				if (cdir < -128) cdir += 256;

				if (cdir < -24) cdir = -24;
				if (cdir > 24) cdir = 24;
				rdir = cdir;
			}
		}
		int i = getTech(combobutton, teckey);
		if (i >= 0) {
			if (ctr instanceof AiController) {
				int tid = (((AiController) ctr).target() != null) ? ((AiController) ctr).target().getID() : -1;
				// A keyed follow-up always restarts the combo count at 0.
				comboidx = 0;
				sendEvent(PlayerAttackEvent.create(this, 128, i, 0, rdir, attackddir, attackdpitch, attackdd, tid));
			} else {
				if (!applyStatusModifier(83, 0, psd.tec[i].data)) {
					comboidx = 0;
					sendEvent(PlayerAttackEvent.create(this, 40, i, 0, rdir, attackddir, attackdpitch, attackdd));
				}
			}
		}
	}

	public void controllItem() {
		if (holder != null) { // 掴まれてる
			return;
		}
		if (psd.disableitem || psd.optionview != null) { // アイテム無効かオプション画面中
			return;
		}
		// Riding a vehicle routes the item button to controllAttack as button 1.
		if (vehicle != null) {
			controllAttack(1);
			return;
		}
		if (wpstock[0] == 0) {
			return;
		}
		if (battleoff) {
			return;
		}
		if (getRunningKFrame() != null) {
			if (comboinput) {
				combobutton = 10;
			}
			return;
		}
		int i = getItemTech(10);
		WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
		if (i >= 0) {
			if (!applyStatusModifier(83, 2, _wp.tec[i])) {
				getAttackPos(i_1);
				boolean infinity = applyStatusModifier(98, 0, null);
				sendEvent(PlayerAttackEvent.create(this, 41, (wpstock[0] << 8) | (i & 0xff), infinity ? 15 : 0, 0,
					i_1[0], i_1[1], i_1[2]));
			}
		}
	}

	/**
	 * Returns the shared i_1 array, which the next call overwrites.
	 */
	public int[] getAttackPos() {
		getAttackPos(i_1);
		return i_1;
	}

	void getAttackPos(int[] out) {
		float dirdot = 0f;
		float pitchdot = 0f;
		float d = 10f;
		// Aims at the first living player among the targets for whom getTeamAttack gives 0.
		AmpedModel[] am = stage.getAttackTargets(mat, 1f, 1f, 4f);
		for (int l = 0; l < am.length && am[l] != null; l++) {
			if (am[l] != this && am[l] instanceof PlayerModel) {
				PlayerModel p = (PlayerModel) am[l];
				if (p.isDead() == false && getTeamAttack(p) == 0) {
					v3_1.set(1f, 0f, 0f).transform0(mat);
					v3_1.y = 0f;
					v3_1.normalize();

					v3_2.set(p.mat.e[12], p.mat.e[13], p.mat.e[14]).sub(pos);
					v3_2.y = 0;
					v3_2.normalize();
					// Cosine between horizontal facing (local x axis) and horizontal direction to
					// the target.
					dirdot = v3_1.dot(v3_2);

					v3_1.set(0f, 1f, 0f);
					v3_2.set(p.mat.e[12], p.mat.e[13], p.mat.e[14]).sub(pos);
					v3_2.normalize();
					pitchdot = v3_1.dot(v3_2);

					// Gap between centres less 0.8 of each radius, clamped to 0..12.
					d = KMath.clamp(Vector3D.hypot(mat.e[12], mat.e[13], mat.e[14], p.mat.e[12], p.mat.e[13], p.mat.e[14])
						- (envbox.r * 0.8f) - (p.envbox.r * 0.8f), 0f, 12f);
					break;
				}
			}
		}
		// Scaled to ints: dirdot -64..64, pitchdot -32..32, d 0..120. With no target the result is
		// 0, 0, 100.
		out[0] = (int) (dirdot * 0x40);
		out[1] = (int) (pitchdot * 0x20);
		out[2] = (int) (d * 10f);
	}

	public void setAttackPowerExp(int exp) {
		applyStatusModifier(71, 0, Integer.valueOf(exp));
	}

	public int getTech(int button) {
		return getTech(button, null);
	}

	public int getTech(int button, String key) {
		TechData td = currenttech != null ? currenttech.data : null;
		// While the current tech locks its button, any other button finds no tech.
		if (td != null && td.combolockbutton && button != td.button) {
			return -1;
		}
		int cdir = -1;
		if (ctr != null) {
			// カーソル方向を向きとの相対で 8 方向に変換
			cdir = ctr.getCursorDir();
			if (cdir != 0) {
				cdir--;
				int pdir = (int) (KMath.unitdir(dir / 3.1415927f) * 16f);
				// Gives one of 8 relative sectors. Division truncates toward zero, so a difference
				// of -3 gives 0 while -4 gives -1 and then 7.
				cdir = (cdir - pdir) / 4;
				if (cdir < 0) {
					cdir += 8;
				}
			} else {
				cdir = -1;
			}
		}
		// Searched from the last tech down, so a later entry wins over an earlier one with the
		// same input.
		for (int l = psd.tecnum - 1; l >= 0; l--) {
			StagePlayerData.Tech t = psd.tec[l];
			if (teckcheck(button, cdir, t.data, key)) {
				return l;
			}
		}
		return -1;
	}

	public boolean teckcheck(int button, int cdir, TechData td) {
		return teckcheck(button, cdir, td, null);
	}

  public boolean teckcheck(int button, int cdir, TechData td, String key) {
    boolean usekey = key != null;

    if(usekey){
      if(!key.equals(td.key)) return false;
      if(button != td.button && td.button != 0) return false;
    }else if(button != td.button && td.button != 0 || (state & td.states) == 0)
      return false;

    if(td.cursor >= 0 && td.cursor != cdir)
      return false;

    if((td.hp != 0) && (this.HP <= 10)) return false;

      if(this.MP < td.mp) return false;

      // charge techs are only reachable through a key
      if(!usekey && (td.requires & 0x800) != 0) return false;
      if((td.requires & 0x2) != 0)
          if(time > turntime) return false;
      if((td.requires & 0x20) != 0)
          if(time > jumptoptime) return false;

      if((td.requires & 0x4) != 0)
          if(time > dashontime) return false;
      if((td.requires & 0x200) != 0)
          if(time > landtime) return false;

      // The else binds to the inner if, so with 0x40 set the tech needs at least 700 time units
      // since keyedtime and, after that, state exactly 1. With keyedtime 1000 it passes from time
      // 1700 on.
      if((td.requires & 0x40) != 0)
          if(time < keyedtime+700) return false;
          else if(state != 1) return false;
      // Passes only once 1400 time units have gone since dashontime. With dashontime 500 that is
      // time 1900 or later.
      if((td.requires & 0x80) != 0)
        if(time < dashontime+1400) return false;

      // Compares squared horizontal speed, so any x/z speed above 0.01 fails and y is ignored.
      if((td.requires & 0x10) != 0)
          if(v.x*v.x+v.z*v.z > 0.0001f)return false;

      if((td.requires & 0x400) != 0)
          if(!finishhit) return false;

      // These three flags always reject here, so such techs never pass this check.
      if((td.requires & 0x1000) != 0)
          return false;
      if((td.requires & 0x20000) != 0)
        return false;

      if((td.requires & 0x10000) != 0)
          return false;

      // combo follow-up: only after the last step of a combo tech
      if((td.requires & 0x8) != 0){
        if(currenttech == null) return false;
        if(!currenttech.data.combotech) return false;
        // comboidx must have reached the last script index. With three scripts that is comboidx 2.
        if(comboidx < currenttech.data.scp.length-1) return false;
      }

    // Each flag needs its own minimum voltage level: 0x8000 needs 3, 0x4000 needs 2, 0x2000 needs
    // 1.
    if((td.requires & 0x8000) != 0)
      if(voltagelv < 3) return false;
    if((td.requires & 0x4000) != 0)
      if(voltagelv < 2) return false;
    if((td.requires & 0x2000) != 0)
      if(voltagelv < 1) return false;

    // A combo tech cannot start while a non-combo tech is current. It can start when no tech is
    // current.
    if(td.combotech && (currenttech != null && !currenttech.data.combotech))
        return false;

      // status ability checks; 255 means no check
      if((td.checkability) && (td.checktype != 0xff))
          if(!applyStatusModifier(49,td.checktype,null)) return false;
      if((td.checkability) && (td.checktype_rev != 0xff))
        if(!applyStatusModifier(133,td.checktype_rev,null)) return false;

      // cooldown check
      if (td.timelimit != 0 && skilltimelimits != null) {
          // The key is the string join of techset and the first script name, so techs sharing both
          // share one cooldown. The instanceof check also rejects a missing entry, which is null.
          Object o = skilltimelimits.get(td.techset + td.scp[0]);
          if (o instanceof Long && stage.getTime() < (Long)o) return false;
      }

      // usage count check
      if (td.usablenum != 0 && skillusablenum != null) {
          Object o = skillusablenum.get(td.techset + td.scp[0]);
          // The limit is taken by magnitude, so usablenum -3 and 3 both block once the count
          // reaches 3.
          if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o ) return false;
      }

    return true;
  }

  public int getItemTech(int button) {
    if (wpstock[0] == 0) return -1;
    WeaponData _wp = GameSetting.getSetting().getWeapon(wpstock[0]);
    // The first matching tech wins, in array order.
    for (int num = _wp.tec.length, l = 0; l < num; l++)
      if (teckcheck(button, -1, _wp.tec[l])) return l;
    return -1;
  }

  public int getTech(int button, int req) {
    return getTech(button, req, null);
  }

  public int getTech(int button, int req, String attr) {
    // Scans from the last tech down, so later entries win over earlier ones. Unlike teckcheck, the
    // cursor, timing and voltage flags are not checked here.
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;
            // button -1 skips both the button and the state test.
            if((button == -1) || ((button == td.button || td.button == 0) && ((state & td.states) != 0)))
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)){
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  // A tech on cooldown or out of uses is skipped and the scan goes
                                  // on. It does not end the search.
                                  continue;
                                }
                              }
                              // usage count
                              if (td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              // A null or empty attr matches any first script name.
                              if(((td.requires & req) != 0) && (!RaldelinUtil.isNotEmpty(attr) || attr.equals(td.scp[0]))) return l;
                            }

    }
    return -1;
  }

  public int getDeadAttack() {
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;

      // Only HP, MP and flag 0x40000 are checked, with no ability, cooldown or usage tests.
      if((td.hp == 0) || (HP > 10))
        if(MP >= td.mp)
          if(((td.requires & 0x40000) != 0)) return l;
    }

    return -1;
  }

  public int getAimMoveAttack() {
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;

      // Only MP is checked here, not HP.
      if(MP >= td.mp)
        if(((td.requires & 0x80000) != 0)) return l;
    }

    return -1;
  }

  public int getChargeAttack(int button) {
      if (stage.isTeamStreetfightMode() && battleoff)
    return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
      StagePlayerData.Tech t = psd.tec[l];
      TechData td = t.data;
            // The button must match exactly, so a tech with button 0 does not act as a wildcard
            // here. No state test is made.
            if((button == td.button)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              if((td.requires & 0x800) != 0) return l;
                            }
            }
        }

    return -1;
  }
  
  public int getChargeAttack(int button, int state) {
      if (stage.isTeamStreetfightMode() && battleoff)
          return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
        StagePlayerData.Tech t = psd.tec[l];
        TechData td = t.data;
            // The state parameter hides the state field.
            if(button == td.button && ((state & td.states) != 0)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              if((td.requires & 0x800) != 0) return l;
                            }
            }
        }

    return -1;
  }
  
  public int getMovableChargeAttack(int button, int state) {
      if (stage.isTeamStreetfightMode() && battleoff)
          return -1;
    for(int l = psd.tecnum-1; l >= 0; l--) {
        StagePlayerData.Tech t = psd.tec[l];
        TechData td = t.data;
            if(button == td.button && ((state & td.states) != 0)) {
                if((td.hp == 0) || (HP > 10))
                    if(MP >= td.mp)
                        if(!td.checkability || (td.checktype == 0xff)|| applyStatusModifier(49, td.checktype, null))
                            if(!td.checkability || (td.checktype_rev == 0xff)|| applyStatusModifier(133, td.checktype_rev, null)) {
                              // cooldown
                              if(td.timelimit != 0 && skilltimelimits != null) {
                                Object o = skilltimelimits.get(td.techset + td.scp[0]);
                                if (o instanceof Long && stage.getTime() < (Long)o) {
                                  continue;
                                }
                              }
                              // usage count
                              if(td.usablenum != 0 && skillusablenum != null) {
                                Object o = skillusablenum.get(td.techset + td.scp[0]);
                                if (o instanceof Byte && Math.abs(td.usablenum) <= (Byte)o) {
                                  continue;
                                }
                              }
                              // Same as the charge search above, but only for techs marked
                              // movablecharge.
                              if((td.requires & 0x800) != 0
                                  && td.movablecharge) return l;
                            }
            }
        }

    return -1;
  }
  
  public Quaternion getAttackDDir() {
    // Returns the shared q_1, overwritten on every call. A caller that keeps it across calls sees
    // it change.
    return q_1.set(1,0,0,0);
  }

  @Override
  public Attack attack(Vector3D lpos, AttackParam ap, AttackParam expap) {
    return attack(lpos, ap, expap, 0);
  }
  @Override
  public Attack attack(Vector3D lpos, AttackParam ap, AttackParam expap, int flags) {
    // Callers get null while battle is off.
    if(battleoff)
        return null;
    StagePlayerData.Tech t = (ap.tech == null) ? currenttech: ap.tech;
    if(t != null && t.data != null){
      TechData td = t.data;

              // Works on a copy so the caller's AttackParam is left as it was.
              ap = (AttackParam)ap.clone();
              // blend each stat multiplier by the tech's rate for it
              float _p = pow*td.strrate+1*(1-td.strrate);
              _p *= tpow*td.tecrate+1*(1-td.tecrate);
              _p *= spow*td.spdrate+1*(1-td.spdrate);
              ap.damage *= (td.damage*_p);
              // Adds lvAttackPower as a percent. With 20, damage is multiplied by 1.2.
              ap.damage *= (100+psd.lvAttackPower)*0.01f;
              // td.groggydamage is used when positive. Otherwise td.damage is used.
              ap.groggydamage *= (td.groggydamage>0)?td.groggydamage:td.damage;
              // A savehitlv of -1 means the model's own hitlv is used.
              ap.hitlv = (ap.savehitlv != -1)?ap.savehitlv:hitlv;
              ap.hitstop = hitstop;
              ap.hitscp_ok = hitscp_ok;
              ap.hitscp_guarded = hitscp_guarded;
              ap.hitscp_air = hitscp_air;
              ap.hitscp_emptyMP = hitscp_emptyMP;
              ap.button = td.button;

              int ab_attr = 0;
              // The ability attribute only applies to techs whose source is a StyleData.
              if (t.src instanceof StyleData)
                  ab_attr = psd.abilityVal(87);

              // attribute: param, then tech, then ability, then base
              ap.attr = (ap.attr != 0)? ap.attr
                                    : (td.attr != 0)? td.attr
                                                    : (ab_attr != 0)? ab_attr
                                                                    : psd.baseattr;

              // This OR can only turn ignoreguard on, never off.
              ap.ignoreguard |= (td.ignoreguard);
              ap.tech = t;

              // Runs after all fields are set, so the status modifiers see the final damage and
              // attribute.
              applyStatusModifier(4,lastattackflags,ap);
        applyStatusModifier(71,lastattackflags,ap);
    }else{
        // Without a tech there is no damage scaling and no hitstop copy. savehitlv is still
        // honoured.
        ap = (AttackParam)ap.clone();
        ap.hitlv = (ap.savehitlv != -1)?ap.savehitlv:hitlv;
        ap.hitscp_ok = hitscp_ok;
        ap.hitscp_guarded = hitscp_guarded;
        ap.hitscp_air = hitscp_air;
        ap.hitscp_emptyMP = hitscp_emptyMP;    
    }

    return super.attack(lpos, ap, expap, flags);
  }

  public Attack attackWithoutTech(Vector3D lpos, AttackParam ap, AttackParam expap) {
    if(battleoff)
      return null;
    ap = (AttackParam)ap.clone();
    // savehitlv is ignored here. The model's hitlv always applies.
    ap.hitlv = hitlv;
    ap.hitstop = hitstop;
    ap.hitscp_ok = hitscp_ok;
    ap.hitscp_guarded = hitscp_guarded;
    ap.hitscp_air = hitscp_air;
    ap.hitscp_emptyMP = hitscp_emptyMP;
    return super.attack(lpos, ap, expap, 0);
  }

  public Attack attackWithoutTechAdjustDamage(Vector3D lpos, AttackParam ap, AttackParam expap) {
    if(battleoff)
      return null;
    ap = (AttackParam)ap.clone();
    // Only pow scales damage here. tpow and spow are not applied.
    ap.damage *= pow;
    ap.damage *= (100+psd.lvAttackPower)*0.01f; 
    ap.hitlv = hitlv;
    ap.hitstop = hitstop;
    ap.hitscp_ok = hitscp_ok;
    ap.hitscp_guarded = hitscp_guarded;
    ap.hitscp_air = hitscp_air;
    ap.hitscp_emptyMP = hitscp_emptyMP;
    applyStatusModifier(4,lastattackflags,ap);
    applyStatusModifier(71,lastattackflags,ap);
    return super.attack(lpos, ap, expap, 0);
  }

  @Override
  public boolean giveDamage(AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker) {
    // Avoidance checking is on by default.
    return giveDamage(ap, q, w, attacker, true);
  }

  public boolean giveDamage(AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker, boolean avoidcheck) {
      // The extra argument is always false from this overload.
      return giveDamage(ap, q, w, attacker, avoidcheck, false);
  }
	
	
	/**
	 * Applies one hit to this player. It returns false when the hit is rejected, and true once the
	 * hit is handled, even with zero damage or a counter. Clients return true after the checks
	 * without changing any state.
	 */
	public boolean giveDamage(AttackParam ap,Vector3D q,Vector3D w,
			AmpedModel attacker,boolean avoidcheck,boolean scorewarranty) {
		
		// This runs before any rejection check, so the attacker's controller is reset even when
		// the hit is refused.
		if(attacker instanceof PlayerModel && ((PlayerModel)attacker).ctr instanceof CtrManager) {
			((CtrManager)((PlayerModel)attacker).ctr).resetAttack();
		}
		
		int stat=0;
		if(getStage().isLoungeMode()) return false;
		if(HP<=0) return false;
		if(holder!=null) return false;
		
		int teamattack;
		if((teamattack=getTeamAttack(attacker))==3 && !ap.teamattack) return false;
		
		if(ap.frontattack) {
			// bk is the facing-versus-hit dot product scaled into 0..8, with truncation toward
			// zero. A dot of 0.5 gives 6, -0.2 gives 4 and -0.3 gives 3. Front-only attacks are
			// rejected once bk reaches 4.
			int bk=(int)(KMath.getVec(dir,0,v3_1).dot(
					v3_2.set(w.x,0,w.z).normalize())*4.0f)+4;
			if(4<=bk) return false;
		}
		
		if(ap.nodmgoppositesex && attacker instanceof PlayerModel) {
			PlayerModel atker=((PlayerModel)attacker);
			int ss1=atker.getStyleSex(),ss2=this.getStyleSex();
			// Damage is zeroed only when both style sexes are 0 or 1 and they differ. Negative or
			// other values leave the damage unchanged.
			if(0<=ss1 && 0<=ss2 && (ss1==0 || ss1==1) && (ss2==0 || ss2==1) && ss1!=ss2) {
				ap.damage=0;
			}
		}
		
		if(ap.nodmgself && attacker instanceof PlayerModel && ((PlayerModel)attacker).equals(this)) {
			ap.damage=0;
		}
		
		if(ap.nodmgteammember && attacker instanceof PlayerModel) {
			PlayerModel atker=((PlayerModel)attacker);
			if(getStage()!=null && getStage().isTeamBattle() && atker.getGroup()==this.getGroup()) {
				ap.damage=0;
			}
		}
		
		// When the attack's avoid type matches the current avoid type and both are non-zero, the
		// avoid window is ignored. Down attacks land only inside a type 1 window. Other attacks
		// miss inside the window when avoidcheck is set.
		if(ap.avoidhittype==0 || avoidattacktype==0 || ap.avoidhittype!=avoidattacktype) {
			if(ap.downattack) {
				if(!(time<=avoidattacktime) || avoidattacktype!=1) return false;
			} else if(avoidcheck && time<avoidattacktime) {
				return false;
			}
		}
		
		if(!ap.teamattackallmode && stage.isTeamBattle()) {
			if(attacker instanceof PlayerModel) {
				if(getGroup()==attacker.getGroup()) return false;
			} else if(attacker instanceof ItemModel) {
				PlayerModel pm=((ItemModel)attacker).getParent();
				if(pm!=null && getGroup()==pm.getGroup()) return false;
			}
		}
		if(ap.onlyhitteammember) {
			if(!stage.isTeamBattle()) {
				return false;
			}
			if(attacker instanceof PlayerModel) {
				if(getGroup()!=attacker.getGroup()) return false;
			} else if(attacker instanceof ItemModel) {
				PlayerModel pm=((ItemModel)attacker).getParent();
				if(pm!=null && getGroup()!=pm.getGroup()) return false;
			}
		}
		
		// Item attacks never hit a player in group -1.
		if(attacker instanceof ItemModel && getGroup()==-1) return (false);
		
		
		if(attacker instanceof ItemModel) {
			AmpedModel am=stage.getModel(((ItemModel)attacker).parentid);
			if(ap.itemteamatkcheck && am!=null) {
				if(this.getID()==am.getID()) return (false);
				if((teamattack=getTeamAttack(am))==3 && !ap.teamattack) return (false);
			}
			
			if(ap.itemselfatkcheck && am!=null) {
				if(this.getID()!=am.getID()) return (false);
			}
		}
		
		if(ap.isJewelAttack()) {
			if(!stage.isDungeonMode() && !stage.isGuardMode()) return (false);
			if(stage.isGuardMode() && stage.getGuardTarget()!=this.getNPCID()) return (false);
			if(this.getGroup()!=attacker.getGroup() && (psd.monstertype&0x40)==0) return (false);
		}
		
		// Status 120 on either side cancels the hit. For items, the owning player's status counts.
		if(applyStatusModifier(120, 0, attacker)) return (false);
		if(attacker instanceof PlayerModel) {
			if(((PlayerModel)attacker).applyStatusModifier(120, 0, this)) return (false);
		} else if(attacker instanceof ItemModel) {
			PlayerModel pm=((ItemModel)attacker).getParent();
			if(pm!=null) {
				if(pm.applyStatusModifier(120, 0, this)) return (false);
			}
		}
		
		if(attacker instanceof PlayerModel
				&& ((PlayerModel)attacker).applyStatusModifier(127,getID(),null)) return false;
		
		if(!stage.isServer()) return true;
		
		float dmgrate=1.0f;
		int hsflag=0;
		String hs=ap.hitscp!=null?ap.hitscp:"hit_b0";
		int addvol=8;
		// Voltage gain grows as HP falls: 4 at 750 or more, 5 at 500 or more, 6 at 250 or more,
		// and 8 below that.
		if(HP>=750) addvol=(addvol)>>1;
		else if(HP>=500) addvol=(addvol)*2/3;
		else if(HP>=250) addvol=(3*addvol)>>2;
		
		boolean teamwork=false;
		
		
		StagePlayerData.Tech t;
		
		int logflags=0;
		if(attacker instanceof PlayerModel) {
			PlayerModel pattacker=(PlayerModel)attacker;
			if(pattacker.currenttech!=null) {
				logflags=pattacker.getPlayerLogFlags(pattacker.currenttech.data);
			}
			if(HP<=250) logflags|=0x8000;
			if(psd.isPinchAbility(HP)) logflags|=0x800000;
			if(voltagelv>=3) logflags|=0x20000;
			if(isGroggy()) logflags|=0x20;
			if(teamattack!=0) {
				logflags|=0x80000;
				teamwork=psd.hasAbility(15)
					|| pattacker.psd.hasAbility(15);
			}
			if(ap.downattack) logflags|=0x400000;
		}
		
		if(stat==0 && flowflag && !ap.noflowdmgcombo) {
			stat=6;
			// The flow combo count is capped at 10 and resets to 0 on any non-flow hit.
			flowdmgcombo=Math.min(flowdmgcombo+1,10);
		} else {
			flowdmgcombo=0;
			if(state==272 || state==512 || state==1024) {
				dmgrate*=1.2f;
			}
		}
		
		// Bit 1 is hold-cancel and bit 2 is hold-through. Modifier 135 is consulted only when
		// modifier 47 did not apply.
		int[] flag=new int[]{((info.holdcancel?1:0) | (info.holdthrough?2:0))};
		if(!applyStatusModifier(47,1,flag)) {
			applyStatusModifier(135,1,flag);
		}
		boolean _holdcancel=(flag[0]&1)!=0;
		boolean _holdthrough=(flag[0]&2)!=0;
		
		int bk=(int)(KMath.getVec(dir,0,v3_1).dot(
				v3_2.set(w.x,0,w.z).normalize())*4.0f)+4;
		
		boolean samescp=ap.samescpignoreguard && applyStatusModifier(83,3,hs);
		
		if(processTutorialAttacked(attacker)) {
			stat=7;
			dmgrate=0;
		} else if(ap.attr==7 && _holdcancel && !_holdthrough) {
			stat=5;
		} else if((ap.isJewelAttack() && getGroup()==attacker.getGroup()) ||
				ap.attr==28) {
			stat=8;
		} else if((ap.ignoreguard && !(damagerate==-2)) || (samescp && !(damagerate==-2))){
			applyStatusModifier(5,logflags,
					new Object[]{guardp.init(this,0,ap),ap});
			if(ctr instanceof AiController) ((AiController)ctr).getDamageAction(attacker,ap,w,samescp);
			dmgrate=guardp.dmgrate;
		} else {
			if(ctr instanceof AiController) {
				int attackerid=attacker!=null?attacker.getID():-1;
				//防御であれば防御可否チェック
				guardCheck(guardp.init(this,bk,ap),logflags,ap,attackerid);
				// Stat 10 from the guard check takes priority over the AI's own damage reaction.
				if(guardp.stat==10) {
					stat=guardp.stat;
					dmgrate=guardp.dmgrate;
				} else {
					int ag=((AiController)ctr).getDamageAction(attacker,ap,w);
					if(ag!=0) {
						stat=ag;
						dmgrate=1.0f;
					}
				}
			} else if(stat==0 || (autoguard && ctr==null)) {
				int attackerid=attacker!=null?attacker.getID():-1;
				//防御であれば防御可否チェック
				guardCheck(guardp.init(this,bk,ap),logflags,ap,attackerid);
				stat=guardp.stat;
				dmgrate=guardp.dmgrate;
			}
		}
		
		// Stat 10 turns the hit into a counter tech and returns without damage. If no tech index
		// resolves, the hit falls back to normal handling. The combo index advances only when no
		// combo key chose the tech.
		if(stat==10) {
			int i=-1;
			boolean usekey=false;
			if(currenttech!=null && currenttech.data!=null
					&& RaldelinUtil.isNotEmpty(combokey)) {
				i=getTech(currenttech.data.button,combokey);
				usekey=true;
			}
			if(i<0) i=psd.tecIndexOf(currenttech);
			if(i>=0) {
				avoidAttack(200);
				if(ctr instanceof AiController) {
					int tid=((AiController)ctr).target()!=null
						?((AiController)ctr).target().getID():-1;
					sendEvent(PlayerAttackEvent.create(this,128,
							i,usekey?comboidx:++comboidx,0,0,0,0,tid));
				} else {
					sendEvent(PlayerAttackEvent.create(this,40,
							i,usekey?comboidx:++comboidx,0,0,0,0));
				}
				return true;
			} else {
				stat=0;
			}
		}
		
		
		Object[] method=new Object[]{new String()};
		int countertype=0;
		// Modifier 80 is tried before 155, so a type 1 counter wins when both match.
		if(applyStatusModifier(80,ap.attr,method)) {
			countertype=1;
		} else if(applyStatusModifier(155,ap.attr,method)) {
			countertype=2;
		}
		
		if(stat!=5 && stat!=7 && stat!=8
				&& (countertype>0 && method[0] instanceof String)) {
			String attr=(String)method[0];
			int i=getTech(-1,65536,attr);
			if(i>=0) {
				getAttackPos(i_1);
				if(countertype==2) {
					sendEvent(PlayerAttackEvent.create(this,
							176,
							i,0,0,i_1[0],i_1[1],i_1[2],
							-1,attacker.getID()));
				} else {
					sendEvent(PlayerAttackEvent.create(this,
							40,
							i,0,0,i_1[0],i_1[1],i_1[2]));
				}
				return true;
			}
		}
		
		
		
		// Guarded, tutorial and friendly-support hits skip the barrier. Without a broken-barrier
		// flag, an absorbing barrier ends the hit with true.
		if(stat==5 || stat==7 || stat==8) {
		} else if(ap.barrierabilitybroken) {
			Object[] obj=new Object[]{ap.barrierabilitybroken};
			applyStatusModifier(121,0,obj);
		} else {
			if(applyStatusModifier(121,0,null)) return (true);
		}
		
		float distance=Vector3D.lengthSq(pos,attacker.pos);
		
		if(stat==5 || stat==7 || stat==8) {
		} else {
			if(attacker instanceof PlayerModel) {
				applyStatusModifier(156,0,
						new Object[]{(PlayerModel)attacker,new Float(distance)});
				removeStatusModifierType(156);
			}
		}
		if(attacker instanceof PlayerModel && stat!=8) {
			PlayerModel pattacker=(PlayerModel)attacker;
			// The modifiers below change the clone returned here, not the param passed in.
			ap=(AttackParam)ap.clone();
			//バーサスモンスターモード
			if(stage.isVersusMonsterMode()) {
				pattacker.applyStatusModifier(25,
						psd.monstertype,new Object[]{ap,psd.level,stage.currentepkind});
				applyStatusModifier(26,
						pattacker.psd.monstertype,new Object[]{
						guardp.init(this,0,ap),pattacker.level,stage.currentepkind});
				pattacker.applyStatusModifier(28,0,ap);
				if(ap.button==10) {
					pattacker.applyStatusModifier(4,1024,ap);
				}
				dmgrate*=guardp.dmgrate;
			}
			pattacker.applyStatusModifier(28,1,ap);
			//NPC戦か判断
			int battlemode=stage.checkBattleNPCMode()?0:1;
			pattacker.applyStatusModifier(152,battlemode,ap);
			// attrdef holds percentages indexed by attr-1. An entry of 80 scales damage by 0.8.
			// Attributes outside 1..length are left unscaled.
			if((psd.attrdef!=null) && ap.attr>=1 && ap.attr<=psd.attrdef.length){
				dmgrate*=((float)psd.attrdef[ap.attr-1])/100;
			}
		}
		
		//連撃ダメージ
		if(stat==0 && isGroggy() && ap.groggydamage>0) {
			if(attacker instanceof PlayerModel) {
				t=((PlayerModel)attacker).currenttech;
				if(t!=null && t.data!=null && t.data.combotech) {
					dmgrate*=0.6f;
					accumdmgresettime=time+1500;
					accumdmg+=ap.groggydamage;
				} else {
					stat=1;
				}
			} else {
				stat=1;
			}
		}
		
		// Each hit within 300 of attackedtime multiplies the running rate by contdef again. With
		// contdef 0.9 the third such hit takes 0.81. Otherwise the rate resets to 1.
		if(attackedtime>0 && time<attackedtime+300) {
			contdmgrate*=contdef;
		} else {
			contdmgrate=1.0f;
		}
		dmgrate*=contdmgrate;
		
		boolean isdown=false;
		float grgdmg=ap.groggydamage;
		
		int hefx=ap.hitefx;
		
		switch(stat) {
		case 1:
			hsflag=2;
			accumdmg=0;
			setGroggy(false);
			isdown=true;
			break;
		case 6:
			// The flow rate is max(0.2, 1.7/(n+1)). n=1 gives 0.85, n=3 gives 0.425, and from n=8
			// it stays at 0.2.
			dmgrate*=Math.max(0.2f,1.7f/(flowdmgcombo+1));
			hsflag=4;
			isdown=true;
			break;
		case 7:
			dmgrate*=0;
			hsflag=7;
			// Accumulated groggy damage is held just under the limit, so a guarded or tutorial hit
			// can never cause groggy. With a limit of 10 it is held at 9.
			accumdmg=Math.min(accumdmg,groggylimit-1.0f);
			if(psd.sumAbility(22)>0
					&& teamattack==0) {
				int hp=psd.sumAbility(22);
				if(stage.rule!=null) hp=stage.rule.getGuardHealHP(hp);
				BasicAmpedEvent e=BasicAmpedEvent.create(getID(),34,HP+hp);
				stage.sendEvent(e);
			}
			break;
		case 8:
			hs="hit_nop";
			dmgrate=0;
			hefx=70;
			removeStatusModifierType(60);
			removeStatusModifierType(63);
			switch(ap.attr) {
			case 20:
				hefx=71;
				cureConfusion(attacker.getID());
				break;
			case 21:
				hefx=72;
				float addmp=1.0f;
				if(stage!=null && stage.isDungeonMode()) {
					addmp=30;
				}
				sendEvent(BasicAmpedEvent.create(getID(),35,
						Math.min(getMAXMP(),(int)(MP+addmp))));
				break;
			}
			if(stage.getGuardTarget()>=0 && stage.getGuardTarget()==getNPCID()) {
				int tmpHP=HP;
				short addHP=GameSetting.getSetting().guardmissionheal;
				switch(ap.attr) {
				case 11:
					tmpHP+=addHP;
					break;
				case 20:
					// The compound assignment truncates. An addHP of 30 heals 45.
					tmpHP+=(addHP*1.5);
				default:
					break;
				}
				sendEvent(BasicAmpedEvent.create(getID(),34, Math.min(getMAXHP(),tmpHP)));
			}
			break;
		case 5:
			float abilityrate=0;
			if(attacker instanceof PlayerModel) {
				abilityrate=((PlayerModel)attacker).psd.sumAbility(86)*0.01f;
			}
			dmgrate*=psd.guardrate;
			// A positive guarddmgrate moves the rate toward 1 by that fraction, so 0.2 with 0.5
			// becomes 0.6. A negative value multiplies by its magnitude.
			if(ap.guarddmgrate>0) dmgrate+=(1-dmgrate)*ap.guarddmgrate;
			if(abilityrate>0) dmgrate+=(1-dmgrate)*abilityrate;
			if(ap.guarddmgrate<0) dmgrate*=Math.abs(ap.guarddmgrate);
			hsflag=5;
			accumdmg=Math.min(accumdmg,groggylimit-1.0f);
			break;
		default:
			// The accumulation restarts once 1500 has passed since the last hit, and each hit
			// extends that window.
			if(time>accumdmgresettime) accumdmg=0;
			accumdmgresettime=time+1500;
			accumdmg+=ap.groggydamage;
			if(info.isDownHit(hs,0)) {
				hsflag=2;
				dmgrate*=0.8f;
				accumdmg=0;
				isdown=true;
			} else {
				dmgrate*=0.7f;
			}
			if(accumdmg>=groggylimit) {
				hsflag=6;
			}
			break;
		}
		
		// A teamattack of 3 was already rejected unless the attack allows team hits.
		if(teamattack==1) dmgrate*=0.5f;
		else if(teamattack>=2) dmgrate*=0.3f;
		
		if(teamwork) dmgrate*=0.5f;
		
		if(battleoff) dmgrate=0.0f;
		
		float[] abilityrate=new float[1];
		if((stat!=5 && stat!=7) && applyStatusModifier(81,
				ap.attr,abilityrate)){
			dmgrate*=abilityrate[0];
		}
		
		if(attacker instanceof PlayerModel && !((PlayerModel)attacker).isNPC()) {
			int atksex=((PlayerModel)attacker).getStyleSex();
			if(atksex>=0 && applyStatusModifier(96,
					atksex,abilityrate)){
				dmgrate*=abilityrate[0];
			}
			int mysex=getStyleSex();
			if(mysex>=0 && atksex>=0 && ((PlayerModel)attacker).applyStatusModifier(164,
					0,new Object[]{abilityrate,new int[]{mysex,atksex}})){
				dmgrate*=abilityrate[0];
			}
		}
		
		if(attacker instanceof PlayerModel) {
			if((t=((PlayerModel)attacker).currenttech)!=null && t.data!=null &&
					((PlayerModel)attacker).applyStatusModifier(97,
							t.data.checkability?1:0,abilityrate)){
				dmgrate*=abilityrate[0];
			}
		}
		if(applyStatusModifier(129,
				attacker.getID(),abilityrate)){
			dmgrate*=abilityrate[0];
		}
		// The shared out array is reset to 1 before each of these calls.
		abilityrate[0]=1;
		if(applyStatusModifier(171,
				0,abilityrate)){
			dmgrate*=abilityrate[0];
		}
		abilityrate[0]=1;
		if(attacker instanceof PlayerModel
				&& ((PlayerModel)attacker).applyStatusModifier(171,
						1,abilityrate)){
			dmgrate*=abilityrate[0];
		}
		if(applyStatusModifier(130,
				0,abilityrate)){
			dmgrate*=abilityrate[0];
		}
		if(attacker instanceof PlayerModel
				&& ((PlayerModel)attacker).applyStatusModifier(134,
						stage.isTeamBattle()?1:0,
						new Object[]{this,abilityrate})){
			dmgrate*=abilityrate[0];
		} else if(attacker instanceof ItemModel) {
			PlayerModel ipm;
			PlayerModel pm=this;
			if((ipm=((ItemModel)attacker).getParent())
					!=null && ipm.applyStatusModifier(
							134,
							stage.isTeamBattle()?1:0,
							new Object[]{pm,abilityrate})
							){
				dmgrate*=abilityrate[0];
			}
		}
		if(attacker instanceof PlayerModel) {
			abilityrate[0]=1;
			if(((PlayerModel)attacker).applyStatusModifier(172,
					0,new Object[]{this,abilityrate})){
				dmgrate*=abilityrate[0];
			}
		}
		
		//モード判断
		int battlemode=stage.checkBattleNPCMode()?0:1;
		//属性攻撃によるコスト
		Float ability_attrdmgcost[]=new Float[]{dmgrate};
		applyStatusModifier(144,
				ap.attr,new Object[]{ability_attrdmgcost,new int[]{battlemode}});
		dmgrate=ability_attrdmgcost[0];
		
		// Attribute 10 rewrites the stored def and contdef, so it affects later hits. Attribute 9
		// changes def only for this hit and forces the rate to 1.
		if(ap.attr==10) {
			def=0.9f*mapval(0,defmap());
			contdef=mapval(psd.DEF,contdefmap);
			change_def=true;
		}
		
		float def_t=def;
		if(ap.attr==9) {
			def_t=0.9f*mapval(0,defmap());
			dmgrate = 1;
		}
		
		// Type 1 scales only defended hits, and type 2 only when bk is below 3 (dot at most -0.5).
		// A damagerate of -2 zeroes damage in all three types.
		switch(damageratetype) {
		case 1:
			if(damagerate>=0 && isDefent(hsflag)) {
				dmgrate*=(damagerate*0.01f);
			} else if(damagerate==-2) {
				dmgrate=0;
			}
			break;
		case 2:
			if(damagerate>=0 && bk<3) {
				dmgrate*=(damagerate*0.01f);
			} else if(damagerate==-2) {
				dmgrate=0;
			}
			break;
		case 3:
			if(damagerate>=0) {
				dmgrate*=(damagerate*0.01f);
			} else if(damagerate==-2) {
				dmgrate=0;
			}
			break;
		}
		
		// Damage 20 at rate 0.7 with def 1 gives 140. The result is truncated.
		int dmg=(int)(ap.damage*dmgrate*def_t*10.0f);
		
		if(attacker instanceof PlayerModel && ap.attr==14) {
			if(stage.isGuardianMode() && !isResistInstantDeath()) {
				// The sumAbility(62) chance is per mille, so 50 gives 5%.
				if(Math.random()*1000.0 
						<((PlayerModel)attacker).psd.sumAbility(62)) {
					dmg=HP;
					grgdmg=1.0f;
					hefx=63;
				}
			} else {
				hs="hit_nop";
				hefx=64;
			}
		}
		
		if(!isDead() && !hs.equals("hit_nop") && (stat!=7 && stat!=5)){
			Integer[] dmg_tmp={dmg};
			if(applyStatusModifier(166, -1, dmg_tmp)) {
				dmg=dmg_tmp[0];
			}
		}
		
		if(dmg>0) {
			applyStatusModifier(170,ap.attr,null);
		}
		
		int oldHP=HP;
		
		int prevSharedHP=-1,sharedHP=-1;
		if(!HPshare) {
			// Damage is capped at current HP. Defended hits, and hits with no groggy damage unless
			// nogroggydie is set, leave at least 10 HP.
			dmg=Math.min(dmg,HP);
			HP=Math.max(HP-dmg,
					!isDefent(hsflag) && (grgdmg!=0 || ap.nogroggydie)?0:10);
		}else if(stage.isDungeonMode()) {
			if(stage.rule!=null) prevSharedHP=stage.rule.getSharedHP();
			dmg=Math.min(dmg,prevSharedHP);
			sharedHP=Math.max(prevSharedHP-dmg,
					!isDefent(hsflag) && (grgdmg!=0 || ap.nogroggydie)?0:10);
		}
		
		NPCInfo ni=GameSetting.getSetting().getNPCInfo(npcid);
		// Immortal NPCs stay at 1 HP instead of dying.
		if(ni!=null && ni.immortal && HP<=0) HP=1;
		
		String abhitscp="hit_ba";
		boolean isabrevive=false;
		// Down-die is checked first, then guts, then ability revive, and only then death.
		if(HP==0 || (HPshare && sharedHP==0)) {
			isdown=true;
			//ダウン死す属性について
			boolean hasdowndie=userinfo.hasSkill(207)||psd.hasAbility(168);
			// Down-die does not apply to down or flow hits, or when guts remain. It leaves 10 HP
			// and forces a groggy reaction.
			if(hasdowndie && (hsflag!=2 && hsflag!=4) && !hasGuts()) {
				isdown=false;
				hsflag=6;
				if(!HPshare) HP=10;
				else sharedHP=10;
			} else
			//ガッツについて
			if(hasGuts()) {
				hsflag=2;
				avoidAttack(1500,0);
				if(!HPshare) {
					// Guts restores 50 HP under adjustment 3 and 100 otherwise, and the stage rule
					// may override this.
					int sethp=GameSetting.getSetting().isAdjust(3)?50:100;
					if(stage.rule!=null) sethp=stage.rule.getGutsHP(sethp);
					HP=sethp;
					decGuts();
				} else if(gutsnum>0){
					sharedHP=GameSetting.getSetting().isAdjust(3)?50:100;
					gutsnum--;
				}
			} else
			//戦闘不能復帰
			if(abilityReviveEnabled()) {
				hsflag=2;
				avoidAttack(1500,0);
				//戦闘不能復帰チェック
				int revhp=10;
				Object[] o=new Object[]{10,abhitscp,null};
				if(applyStatusModifier(133,0,o)) {
					revhp=(Integer)o[0];
					abhitscp=(String)o[1];
				}
				// Revive HP never drops below 10, whatever modifier 133 returns.
				revhp=Math.max(10,revhp);
				
				if(!HPshare) {
					int sethp=revhp;
					if(stage.rule!=null) sethp=stage.rule.getGutsHP(sethp);
					HP=sethp;
				} else sharedHP=revhp;
				
				isabrevive=true;
			} else {
				hsflag=3;
				rec.deadtime=stage.getTime()-stage.countdownstart;
				rec.diept++;
				rec.score=stage.addDieScore(rec.score, false, stage.sameTeam(getGroup(), attacker));
				if(stage.rule!=null
					&& stage.rule.countGiveDamageKill(isNPC(),attacker,getGroup())) {
					((ItemModel)attacker).getParent().rec.killpt++;
					
					double[] d=stage.rule.getAttackPoint(
							this,((ItemModel)attacker).getParent(),
							stage.rule.getKillBonus(),true,false);
					if(d!=null) {
						((ItemModel)attacker).getParent().rec.score+=d[1]*d[2];
						stage.sendDogfightEvent(new Object[]{
							(int)d[0],(float)d[1],(float)d[2],(int)d[3]
						});
					}
				}
			}
		}
		
		rec.dmgpt+=dmg;
		
		/////////////////////スクリプト///////////////////////
		
		PlayerScriptInfo scpinfo=info;
		PlayerScriptInfo[] psi;
		
		boolean chengegravity;
		
		switch(hittype) {
		case 1:
		case 2:
			// For hit type 2 the override script applies only when bk is below 4.
			if(hittype==2 && bk>=4) break;
			
			GameSetting set=GameSetting.getSetting();
			if(hitkind<set.scpinfo.length && set.scpinfo[hitkind]!=null) scpinfo=set.scpinfo[hitkind];
			
			break;
		default:
			psi=new PlayerScriptInfo[]{scpinfo};
			if(!applyStatusModifier(47,0,psi)) {
				applyStatusModifier(135,0,psi);
			}
			
			chengegravity=applyStatusModifier(46,0,psi);
			scpinfo=psi[0];
			
			// If a gravity-changing script lacks this hit script, the base info is used instead.
			if(chengegravity && scpinfo.hitscps.get(hs)==null) {
				scpinfo=info;
			}
			break;
		}
		// A revive script overrides a fixed hit script, because it is assigned last.
		if(RaldelinUtil.isNotEmpty(fixedhitscp)) hs=fixedhitscp;
		if(isabrevive && abhitscp!=null) hs=abhitscp;
		
		hs=scpinfo.getHitScript(hs,hsflag);
		
		
		
		// The carry-item release uses the scaled damage only for guarded, tutorial and
		// friendly-support hits. Other hits pass the raw damage.
		if(releaseCarryItem(ap.damage*((stat==5 || stat==7 || stat==8)?dmgrate:1),hsflag,hs,
				attacker instanceof PlayerModel && ap.takecarryitem?(PlayerModel)attacker:null)) {
			burnUpCarryItem(v3_1.set(0,0,0));
			
			pos.y+=colbndbody.y;
			hs="hit_bc";
			hs=info.getHitScript(hs,hsflag);
		}
		
		int hitscp;
		if("guard0".equals(hs) || "guard1".equals(hs)) {
			hitscp=getKMethodID(hs,true);
		} else {
			hitscp=getKMethodID(hs);
		}
		// An unresolved script falls back to hit_b0.
		if(hitscp<0) hitscp=getKMethodID("hit_b0");
		
		
		if(attacker instanceof PlayerModel) {
			logflags=0;
			PlayerModel pattacker=(PlayerModel)attacker;
			if(pattacker.currenttech!=null) {
				logflags=getPlayerLogFlags(pattacker.currenttech.data);
			}
			if(HP<=0) logflags|=6;
			if(pattacker.HP<=250) logflags|=0x8000;
			if(pattacker.psd.isPinchAbility(pattacker.HP)) logflags|=0x800000;
			if(isdown) logflags|=2;
			addPlayerLog(300,dmg,logflags);
			pattacker.addPlayerLog(100,dmg,logflags);
		}
		
		sendLock();
		if(isdown && !ap.noadjustdir) {
			v3_2.set(w).add(
					(float)Math.random()*0.2f,0,(float)Math.random()*0.2f).normalize();
		} else {
			v3_2.set(w);
		}
		
		// A hit_nop hit uses method ID 32768. hsflag -1 marks a hit with no damage.
		if(hs.equals("hit_nop")) {
			hitscp=32768;
			if(hsflag==6) {
				if(dmg==0) hsflag=-1;
			} else {
				hsflag=(dmg==0)?-1:0;
			}
			if(ctr instanceof AiController && currenttech==null) {
				((AiController)ctr).noDamageAction();
			}
			
		} else 
		if(hs.equals("trap_script")) {
			PlayerScriptEvent e=
					PlayerScriptEvent.create(this, hitscp, attacker.getID(), null);
			sendEvent(e);
			return (true);
		} else if(hs.equals("attack_script")) {
			hitscp=getKMethodID("trap_script");
		}
		
		boolean finish=false;
		if(ap.tech!=null && ap.tech.data!=null) {
			if(ap.tech.data.button==10) finish=false;
			else if(ap.tech.data.states==7) finish=(ap.tech.data.requires&8)!=0;
			else finish=true;
		}
		
		// Down attacks give a longer avoid window, and a defended hit extends it to 60.
		if(ap.downattack) {
			avoidAttack(100);
		} else {
			avoidAttack(10);
		}
		if(isDefent(hsflag)) {
			guardOn(lastguard);
			avoidAttack(60);
		}
		
		PlayerAttackedEvent e=
			PlayerAttackedEvent.create(this,42, HP,
					attacker.getID(), hitscp, v3_2, v3_1.set(q).sub(pos),
					hefx,hsflag,flowdmgcombo,bk,finish);
		// Attribute 23 sends the attacker's quantized position in the event.
		switch(ap.attr) {
		case 23:
			e.id=166;
			e.flags=1;
			e.x_add=KMath.quantize(attacker.pos.x,1000.0f);
			e.y_add=KMath.quantize(attacker.pos.y,500.0f);
			e.z_add=KMath.quantize(attacker.pos.z,1000.0f);
			break;
		}
		sendEvent(e);
		
		// Under HPshare, HP is not changed here, so the HP lost is 0.
		attacker.attackHit(this,ap,dmg,hs,hsflag,scorewarranty,oldHP-HP);
		//アタッカーが自分でない、かつダメージがありならば
		if(attacker!=this && ap.damage>0){
			//ヴォルトゲージを算出
			addVoltage(addvol);
		}
		
		//ステージルール実行
		if(HPshare) {
			// Team attacks of type 1 pass no attacker to the stage rules and are not stored as
			// recentAttacker.
			stage.processStageRule(2,teamattack==1?null:attacker,
					new Object[]{this,new Integer(prevSharedHP-sharedHP)});
		} else if(HP==0) {
			stage.processStageRule(0,teamattack==1?null:attacker,this);
		} else {
			stage.processStageRule(1,teamattack==1?null:attacker,
					this);
		}
		
		recentAttacker=teamattack==1?null:attacker;
		applyStatusModifier(38,2,ap.attr);
		applyStatusModifier(9,isDefent(hsflag)?1:0,dmg);
		if(!isDefent(hsflag)) {
			applyStatusModifier(173, 0, null);
		}
		
		if(ctr instanceof AiController) {
			((AiController)ctr).getAttacked();
		}
		return true;
	}

	protected void cureConfusion(int attackerid){
		if(isConfusion()){
			if(stage.isServer()){
				int scpid = getKMethodID("hit_nop");
				if(scpid != 0){
					PlayerScriptEvent e = PlayerScriptEvent.create(this, scpid, attackerid, null);
					sendEvent(e);
				}
			}//if isServer
		}//if isConfusion
	}

	private boolean processTutorialAttacked(AmpedModel am){
		if(!GameSetting.getSetting().istutorialbuttoncheck) return false;
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2==null) return false;
		if(!(ga2.getStageConnector() instanceof StageConnector.EventScene)) return false;
		if(!((StageConnector.EventScene)ga2.getStageConnector()).isTutorial()) return false;
		if(!isNPC()) return false;
		NPCInfo npc = GameSetting.getSetting().getNPCInfo( getNPCID() );
		if(npc==null) return false;
		if(!(am instanceof PlayerModel)) return false;
		PlayerModel pm = (PlayerModel)am;
		if(pm.currenttech==null || pm.currenttech.data==null) return false;
		int atkbutton = pm.currenttech.data.button;
		int atkstate = pm.currenttech.data.states;
		int atkrequires = pm.currenttech.data.requires;
		System.out.println(""+atkbutton+"/"+npc.weakbutton);
		// Each NPC weakness mask applies only when nonzero; it returns true when the attack misses
		// a set mask. A button maps to bit button-1, so button 3 checks 0x4; buttons of 0 or less
		// skip the button test.
		if((npc.weakbutton!=0&&atkbutton>0&&(npc.weakbutton&(1<<(atkbutton-1)))==0)
				|| (npc.weakstates!=0 && (npc.weakstates&atkstate)==0)
				|| (npc.weakrequires!=0 && (npc.weakrequires&atkrequires)==0)){
			return true;
		}
		return false;
	}

	/**HPを0にする
	 * @param notifyRule ステージルールに通知するか */
	public void kill(boolean notifyRule){
		if(!stage.isServer()) return;
		if(isDead()) return;

		// Saved before zeroing because the shared-HP rule below is told how much HP was removed.
		int damage = HP;
		HP = 0;
		flowdmgcombo = 0;
		rec.deadtime = stage.getTime() - stage.countdownstart;
		rec.diept++;
		rec.score = stage.addDieScore(rec.score);

		if(holder==null){
			int hsflag = 3;
			String hs = "hit_bd";
			float carryItemDamage = 1000.0f;
			if(vehicle!=null) carryItemDamage = vehicle.HP;
			// When a carried item is released it is burnt up, the body is raised by its own
			// height, and the hit script switches to hit_bc.
			if( releaseCarryItem(carryItemDamage, hsflag, hs) ){
				burnUpCarryItem( v3_1.set(0, 0, 0) );
				pos.y += colbndbody.y;
				hs = "hit_bc";
			}
			hs = info.getHitScript(hs, hsflag);
			int hitscp = getKMethodID(hs);
			// v3_2 is the facing direction; v3_1 points the other way at 0.05 length, used as the
			// knock-back vector.
			v3_2.set(0,0,-1);
			rot.transform(v3_2);
			v3_1.set(v3_2).scale(-0.05f);
			sendLock();
			avoidAttack(100);

			PlayerAttackedEvent e = PlayerAttackedEvent.create(this, 42, HP, getID(), hitscp, v3_2, v3_1, -1, hsflag, flowdmgcombo);
			sendEvent(e);
		}else{
			BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 51, HP);
			sendEvent(e);
		}

		if(notifyRule){
			if(HPshare)
				stage.processStageRule(2, null, new Object[]{this,new Integer(damage)});
			else{
				if(HP == 0)	stage.processStageRule(0, null,this);
				else stage.processStageRule(1, null,this);
			}

		}
		recentAttacker = null;
	}

	/** 一撃死にならない */
	public boolean isResistInstantDeath(){
		if(boss || (psd.monstertype&0x20)!=0)
			return true;
		return false;
	}

	public void dropHit(){
		readyDropGem();
		if(npcid==-1){
			HitEffectData d = GameSetting.getSetting().getHitEffect(damagehitefx);
			// Reset so each hit effect drives the drops only once.
			damagehitefx = -1;
			if(d != null && ( d.gemnum != 0 || d.coinnum != 0 )){
				for(int l = 0; l < d.gemnum; l++){
					dropStageItem(0,0,d.gemrate,0);
				}
				for(int l = 0; l < d.coinnum; l++){
					dropStageItem(1,0,d.coinrate,0);
				}
			}else{
				// With no usable hit effect, the default is two gem rolls at 20.
				dropStageItem(0,0,20,0);
				dropStageItem(0,0,20,0);
			}
		}else{
			// Ranks 2 to 6 fall through on purpose: one extra drop, then the rank 0 to 1 drop. Any
			// other rank drops nothing.
			switch(NPCInfo.getWantedRank(npcid)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				dropStageItem(0,0,20,0);
			case 0:
			case 1:
				dropStageItem(0,0,20,0);
			}
		}
	}

	public void dropHitWall(){
		readyDropGem();
		if(npcid==-1){
			dropStageItem(0,0,100,0);
			dropStageItem(0,0,50,0);
		}else{
			switch(NPCInfo.getWantedRank(npcid)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				dropStageItem(0,0,50,0);
			case 0:
			case 1:
				dropStageItem(0,0,100,0);
			}
		}
	}

	public void dropHitDown(){
		readyDropGem();
		if(npcid==-1){
			HitEffectData d = GameSetting.getSetting().getHitEffect(damagehitefx);
			damagehitefx = -1;
			if(d != null && ( d.gemnum != 0 || d.coinnum != 0 )){
				for(int l = 0; l < d.gemnum; l++){
					dropStageItem(0,0,d.gemrate,0);
				}
				for(int l = 0; l < d.coinnum; l++){
					dropStageItem(1,0,d.coinrate,0);
				}
			}else{
				dropStageItem(0,0,100,0);
				dropStageItem(0,0,50,0);
			}
		}else{
			// Falls through on purpose: ranks 4 to 6 get three drops, 2 to 3 get two, 0 to 1 get
			// one; any other rank gets a single roll at 25.
			switch(NPCInfo.getWantedRank(npcid)){
			case 4:
			case 5:
			case 6:
				dropStageItem(0,1+KMath.rndi(2),50,0);
			case 2:
			case 3:
				dropStageItem(0,0,50,0);
			case 0:
			case 1:
				dropStageItem(0,0,100,0);
				break;
			default:
				dropStageItem(0,0,25,0);
			}
		}
	}

	public void dropHitDie(){
		readyDropGem();
		if(npcid==-1){
			dropStageItem(1,1,100,0);
			dropStageItem(0,KMath.rndi(3),100,0);
			dropStageItem(0,KMath.rndi(3),100,0);
			dropStageItem(0,KMath.rndi(2),50,0);
			dropStageItem(0,KMath.rndi(2),50,0);
			dropStageItem(0,KMath.rndi(2),50,0);
		}else{
			dropStageItem();
			switch(NPCInfo.getWantedRank(npcid)){
			case 6:
				dropStageItem(1,1,100,0);
				dropStageItem(1,1,100,0);
				dropStageItem(1,1,40,0);
				dropStageItem(1,1,20,0);
				dropStageItem(0,2,100,0);
				dropStageItem(0,1,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				break;
			case 4:
			case 5:
				dropStageItem(1,1,100,0);
				dropStageItem(1,1,100,0);
				dropStageItem(1,1,40,0);
				dropStageItem(1,1,20,0);
				dropStageItem(0,2,100,0);
				dropStageItem(0,1,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				dropStageItem(0,KMath.rndi(3),50,0);
				break;
			case 2:
			case 3:
				dropStageItem(1,1,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,0,100,0);
				dropStageItem(0,3,100,0);
				dropStageItem(0,KMath.rndi(2),50,0);
				dropStageItem(0,KMath.rndi(2),50,0);
				break;
			case 0:
			case 1:
				dropStageItem(0,0,100,0);
				dropStageItem(0,0,50,0);
				break;
			}

		}
	}

	/** dropItemInfoのアイテムを落とす */
	public boolean dropStageItem(){
		// Returns true when there is nothing to drop.
		if(dropItemInfo==null) return true;
		// A rare above 1 is a time limit in seconds for AI-controlled models only. For example,
		// rare 30 drops only within 30000 ms of the AI start.
		if(dropItemInfo.rare>1){
			if(ctr instanceof AiController){
				AiController ai = (AiController)ctr;
				if(ai.getTime()-ai.getStartTime()>dropItemInfo.rare*1000)
					return false;
				return dropStageItem(dropItemInfo.typeid, dropItemInfo.subid, 0,0);
			}else{
				return false;
			}
		}
		// A rare of 1 or less is scaled to a rate, so 0.5 gives 50.
		return dropStageItem(dropItemInfo.typeid, dropItemInfo.subid, (int)(100*dropItemInfo.rare), 0);
	}
	public void guardCheck(GuardParam gp,int flags, AttackParam ap){
		guardCheck(gp, flags, ap, -1);
	}

	/** ガードチェックする */
	public void guardCheck(GuardParam gp,int flags, AttackParam ap, int attacker){
		boolean vehicle_guard = (vehicle==null) ? true : GameSetting.getSetting().getVehicle(vehicle.vehicleid).guard;
		// Without guarding, no guard state is set, but modifier 5 still runs.
		if(!vehicle_guard || isFeatureFlag(4)){
			applyStatusModifier(5, flags, new Object[]{gp, ap});
			return;
		}
		// These combo modes decide the result and return before modifier 5. Modes 1 and 11 need bk
		// below 3, while modes 2 and 22 always apply. Modes 11 and 22 also send event 176 when the
		// attacker id is known.
		if(currenttech != null && combomode == 1){
			if(gp.bk < 3){
				gp.stat = 10;
				return;
			}
		}else
		if(currenttech != null && (combomode == 2 || combomode == 22)){
			gp.stat = 10;
			if(combomode == 22 && attacker>=0){
				PlayerAttackEvent evt = PlayerAttackEvent.create(this, 176, -1, 0, 0, i_1[0], i_1[1], i_1[2], -1, attacker);
				sendEvent( evt );
			}
			return;
		}else
		if(currenttech != null && combomode == 11 && gp.bk < 3){
			gp.stat = 10;
			if(attacker>=0){
				PlayerAttackEvent evt = PlayerAttackEvent.create(this, 176, -1, 0, 0, i_1[0], i_1[1], i_1[2], -1, attacker);
				sendEvent( evt );
			}
			return;
		}
		switch(guardtype){
		case 1:
			if(gp.bk < 4 || ap.checkdirdisable){
				// State 7 is given when the hit lands within pguardduration ms of this model's own
				// attack and more than 1000 ms after it was last attacked. Feature flag 8 turns
				// this off.
				if(!isFeatureFlag(8) && (this.stage.getTime()-this.attacktime < this.pguardduration && this.stage.getTime()-this.attackedtime > 1000)){
					gp.stat = 7;
				}else{
					gp.stat = 5;
				}
			}
			break;
		case 2:
			if(!isFeatureFlag(8) && (stage.getTime()-attacktime < pguardduration && stage.getTime()-attackedtime > 1000)){
				gp.stat = 7;
			}else{
				gp.stat = 5;
			}
			break;
		default:
			// Manual guard needs guardmode 0, the attack's button to match the held guard button,
			// the time to be before guardtime, and one of state bits 0 to 2.
			if(guardmode==0 && (gp.bk < 4 || ap.checkdirdisable) && guardbutton != 0 && gp.ap.button == guardbutton && stage.getTime() < guardtime && (state & 7) != 0){
				if(!isFeatureFlag(8) && (stage.getTime()-attacktime < pguardduration && stage.getTime()-attackedtime > 1000 && !gp.ap.downattack)){
					gp.stat = 7;
				}else{
					gp.stat = 5;
				}
			}
		}
		applyStatusModifier(5, flags, new Object[]{gp, ap});
	}

	public static boolean isDefent(int i){
		// 5 and 7 are the two guarded results set by guardCheck.
		if(i != 5 && i != 7)	return false;
		return true;
	}

	public boolean isSuperArmor(){
		if(hittype == 1 && hitkind == 3){
			return true;
		}

		return false;
	}

	/** 保持状態のまま攻撃を通すか */
	public static boolean isHoldThrough(AmpedModel am, AttackParam ap, int hsflag){
		if(!(am instanceof PlayerModel)) return false;
		PlayerModel pm = (PlayerModel)am;
		// The flag is held in a one-element array that is passed to the status modifiers, and bit
		// 2 is read back afterwards.
		int[] flagBits = new int[]{ pm.info.holdthrough ? 2 : 0 };

		if(pm.hittype == 1 || (pm.hittype == 2&&pm.blowdir!=0&&pm.blowdir<4)){
			GameSetting set = GameSetting.getSetting();
			if(pm.hitkind < set.scpinfo.length && set.scpinfo[pm.hitkind]!=null){
				flagBits[0] = set.scpinfo[pm.hitkind].holdthrough ? 2 : 0;
			}
		}else if(pm.hittype != 2){
			// Modifier 135 is tried only when modifier 47 returns false.
			if(!pm.applyStatusModifier(47, 1, flagBits)){
				pm.applyStatusModifier(135, 1, flagBits);
			}
		}

		boolean holdThrough = (flagBits[0]&2)!=0;
		// Only attacks with attr 7 can pass through, whichever of the three conditions holds.
		if((holdThrough&&!isDefent(hsflag))||pm.lastdamagerate==-2||pm.holdthroughenabled){
			if(ap.attr==7) return true;
		}
		return false;
	}

	int getPlayerLogFlags(TechData td){
		return (td==null)?0:getPlayerLogFlags(td.button,td.states,td.requires);
	}
	int getPlayerLogFlags(int button, int states, int requires){
		int logflags = 0;

		if((states & 8)!=0)	logflags |= 0x10;
		if((states & 0x110)!=0)		logflags |= 8;
		if((states & 0x200)!=0)	logflags |= 0x18;
		if((states & 0x400)!=0)	logflags |= 0x100018;
		if((requires & 8)!=0)		logflags |= 0x40;
		if((requires & 0x2000)!=0)	logflags |= 0x80;
		if((requires & 0x8000)!=0)		logflags |= 0x180;
		if((requires & 0x1000)!=0)	logflags |= 0x40000;
		if(button == 5)	logflags |= 0x80;
		if(button != 10)		logflags |= 0x200;

		if(action instanceof PlayerActionBattle && ((PlayerActionBattle)action).action == ((PlayerActionBattle)action).aimaction)	logflags |= 0x100000;

		// 0x200000 marks logs without 0x80, so button 5 or requires 0x2000/0x8000 never gets it.
		if( (logflags&0x80)==0 ){
			logflags |= 0x200000;
		}
		return logflags;
	}

	private void skillBerserker(){
		int killdope = psd.sumAbility(13);
		if(killdope>0){
			sendLock();
			int rate = 100;
			if(npcid==-1){
				rate = 100;
			}else{
				switch(NPCInfo.getWantedRank(npcid)){
				case 0:
				case 1:
					rate = 50;
					break;
				case 2:
				case 3:
					rate = 80;
					break;
				case 4:
				case 5:
				case 6:
					rate = 100;
					break;
				default:
					rate = 50;
				}
			}
			AbilityData abilityData = new AbilityData();
			abilityData.type = 30;
			// Integer scaling by wanted rank: killdope 40 at rank 2 gives 40*80/100 = 32.
			abilityData.val = killdope*rate/100;
			sendEvent( StatusModifierEvent.create(this, nextModifierID(), abilityData, 12) );
		}
	}
	private void skillVictoryHealing(PlayerModel target){
		int healHP = psd.sumAbility(12);
		if(healHP > 0){
			PlayerModel targetPlayer = target;
			int old = healHP;
			if(stage.rule != null ) healHP = stage.rule.getVictoryHealingHP(healHP);
			// The 30% cut against AI targets applies only when the stage rule left the value
			// unchanged, so 100 becomes 30.
			if(healHP == old && targetPlayer.ctr instanceof AiController ) healHP = healHP*30/100;
			BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 34, HP+healHP);
			stage.sendEvent(e);
		}
	}

	int count_sametarget = -1;
	/** ボルテージ更新を再開する時刻 */
	int voltiming;

	public void correctAttacked(){
		if(getStage().isServer())
			count_sametarget = 0;
	}
	public void correctEndAttacked(){
		count_sametarget = -1;
	}
	private void addAttacked(AmpedModel am){
		// Tracking is off while count_sametarget is negative; correctAttacked enables it only on
		// the server.
		if(count_sametarget<0) return;
		if(!(am instanceof PlayerModel)) return;
		if(sametargets==null)	sametargets = new int[3];
		GameSetting gs = GameSetting.getSetting();
		int id = am.getID();
		for(int i=0;i<count_sametarget;i++){
			if(sametargets[i]==id) return;
		}
		// The array starts at 3 and grows one id at a time, up to 20 entries; past that the id is
		// dropped and a warning is logged.
		if(sametargets.length<=count_sametarget){
			if(count_sametarget>=20){
				gs.println("PlayerModel.addAttacked count_sametarget:"+count_sametarget+", scriptで"+"correctEndAttacked"+"設定漏れの可能性大");
				return;
			}
			sametargets = RaldelinUtil.addArray(sametargets, id);
		}else{
			sametargets[count_sametarget] = id;
		}
		count_sametarget++;
	}
	@Override
	public void attackHit(AmpedModel m, AttackParam ap, int damage, String hs, int hsflag){
		attackHit(m, ap, damage, hs, hsflag, false, 0);
	}


  /** 技が攻撃がヒットした
   * @param m モデル
   * @param ap 攻撃パラム
   * @param damage ダメージ
   * @param hs ヒットスクリプト名
   * @param hsflag ヒットスクリプトフラグ
   * @param scorewarranty スコアを加算するかどうか
   * @param diffHP 与えたダメージ */
  @Override
  public void attackHit(AmpedModel m, AttackParam ap,
                        int damage, String hs, int hsflag, boolean scorewarranty, int diffHP) {
    // A dead model takes nothing from the hit, not even the damage decay.
    if (isDead())
      return;
    if (damage > 0) {
      // 自分にダメージを与えたモデルとしてセット
      addAttacked(m);
      if (stage.rule != null) {
        // スコア・点数
        rec.score += stage.rule.getAddScore(
          con, m, this, damage,
          glide.hits, getGroup(), scorewarranty, diffHP);
        rec.atkpt += stage.rule.getAddAttackPoint(m, this, damage);
      }
      // 撃墜点 計算
      if (hsflag == 3) {
        int pt = 1;
        // Without a rule, each kill is worth 1 point.
        if (stage.rule != null) {
          pt = stage.rule.getAttackHitPoint(this, (PlayerModel) m);
        }
        rec.killpt += pt;
        if (pt > 0 && stage.rule != null) {
          double[] d = stage.rule.getAttackPoint(
            this, (PlayerModel)m, stage.rule.getKillBonus(), true, false);
          if (d != null) {
            rec.score += d[1] * d[2];
            // ドッグファイトイベント
            stage.sendDogfightEvent(new Object[] {
              (int)d[0], (float)d[1], (float)d[2], (int)d[3]});
          }
        }
        // 狂戦士
        skillBerserker();
        // キルによるステータス変化
        applyStatusModifier(122, 0, m);
      }
      // グライドコンボ更新
      if (m != this && m instanceof PlayerModel) {
        if (getStage().rule != null) {
            getStage().rule.addAttackedExp(this, (PlayerModel) m, damage);
        }
        // Glide points count only when there is no rule or the rule allows them. atkvolup is
        // consumed once per hit either way.
        if (getStage().rule == null || getStage().rule.addGlidePoint(this, (PlayerModel) m)) {
          if (currenttech != null && ap.tech == currenttech) {
            // コマンド攻撃ヒット
            int nlv = glide.addGlidePoint(currenttech.data, hsflag);
            if (nlv > 0) {
              // グライドレベルアップ
              BasicAmpedEvent e = BasicAmpedEvent.create(
                getID(), 87, nlv);
              sendEvent(e);
            }
            if (atkvolup) {
              // 攻撃ボルテージ増加
              addVoltage(5);
            }
          } else if(atkvolup) {
            // A technique hit adds 5 (50 internal) and any other hit adds 2 (20 internal), at a
            // 100% rate.
            addVoltage(2);
          }
          atkvolup = false;
        }
      }

      // AI更新
      if (ctr instanceof AiController && m instanceof PlayerModel) {
    	  AiController aictr = (AiController)ctr;
    	  // A value of 2 marks a same-team hit for the AI controller.
    	  int info = ((PlayerModel)m).getTeamAttack(this);
    	  if (info == 2) {
    		  aictr.hitTeamAttack = true;
    	  }
      }
    }
    // 撃墜時の回復スキル
    if (hsflag == 3 && m instanceof PlayerModel) {
      PlayerModel pm = (PlayerModel) m;
      skillVictoryHealing(pm);
    }
    // Hits that are not from a technique pick one hit script, in this order: guarded, target
    // airborne, target MP 0, normal. Returning after a script is sent also skips the 0.7 damage
    // decay at the end.
    if (ap.tech == null && ap.hitscp_ok != null
        && !scplocked && !isHoldThrough(m, ap, hsflag)) {
      // ヒットスクリプトロックされてない場合のみ発動する
      // テクニック以外の攻撃
      // 防御してるかどうか
      if (isDefent(hsflag)) {
        // ガードされた
        if (sendAttackHit(ap, ap.hitscp_guarded)) {
          return;
        }
      } else if (RaldelinUtil.isNotEmpty(ap.hitscp_air) && m instanceof PlayerModel &&
                 (((PlayerModel) m).state & 0x710) != 0) {
        // 相手が空中だ
        if (sendAttackHit(ap, ap.hitscp_air)) {
          return;
        }
      } else if (RaldelinUtil.isNotEmpty(ap.hitscp_emptyMP) && m instanceof PlayerModel &&
                 ((PlayerModel) m).MP == 0) {
        // 相手はMP0だ
        if (sendAttackHit(ap, ap.hitscp_emptyMP)) {
          return;
        }
      } else {
        // ヒット
        if (sendAttackHit(ap, ap.hitscp_ok)) {
          return;
        }
      }
    }
    if (currenttech != null && ap.tech == currenttech) {
      if (!scplocked) {
        // ヒットスクリプトロックされてない場合のみ発動する
        if (!isHoldThrough(m, ap, hsflag)) {
          // ホールドスルーの場合はヒットしないことにする
          if (isDefent(hsflag)) {
            // ガードされた
            if (sendAttackHit(ap, ap.hitscp_guarded)) {
              return;
            }
          } else if (RaldelinUtil.isNotEmpty(ap.hitscp_air) && m instanceof PlayerModel &&
                     (((PlayerModel) m).state & 0x710) != 0) {
            // 相手が空中だ
            if (sendAttackHit(ap, ap.hitscp_air)) {
              return;
            }
          } else if (RaldelinUtil.isNotEmpty(ap.hitscp_emptyMP) && m instanceof PlayerModel &&
                     ((PlayerModel) m).MP == 0) {
            // 相手はMP0だ
            if (sendAttackHit(ap, ap.hitscp_emptyMP)) {
              return;
            }
          } else {
            // ヒット
            if (sendAttackHit(ap, ap.hitscp_ok)) {
              return;
            }
          }
        }
        if (ap.hitstop > 0) {
          // ヒットストップ
          // ロック
          scplocked = true;
          float prs = 0;
          // The pressure comes from the hitstop. For example, hitstop 20 gives 0.1, or 0.28 when
          // guarded.
          prs = ap.hitstop * .005f;
          if (isDefent(hsflag)) {
            prs += .18f; // ガード時は圧力を加算
          }
          int sid;
          if ((sid = getKMethodID("hitstop")) != 0) {
            PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
              this, 45, sid,
              ap.hitstop, glide.hits, glide.time, prs);
            // The lock is sent before the event. The hit fields of ap are then cleared so later
            // hits of the same attack do not start the scripts again.
            sendLock();
            sendEvent(e);
            ap.hitlv = 0;
            ap.hitstop = 0;
            ap.hitscp_emptyMP = null;
            ap.hitscp_air = null;
            ap.hitscp_guarded = null;
            ap.hitscp_ok = null;
          }
        } else if (ap.hitlv >= 10) {
          // ヒットレベル10以上
          // ロック
          scplocked = true;
          float prs = 0;
          prs = ap.hitlv * .005f;
          if (isDefent(hsflag)) {
            prs += .18f; // ガード時は圧力を加算
          }
          int sid;
          // Method name examples: hitlv 15 gives "hit0", and 25 or higher gives "hit1". hitlv % 10
          // passes the ones digit, so 15 sends 5.
          if ((sid = getKMethodID("hit" + Math.min(1, ap.hitlv / 10 - 1))) != 0) {
            PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
              this, 45, sid,
              ap.hitlv % 10, glide.hits, glide.time, prs);
            sendLock();
            sendEvent(e);
            ap.hitlv = 0;
            ap.hitscp_emptyMP = null;
            ap.hitscp_air = null;
            ap.hitscp_guarded = null;
            ap.hitscp_ok = null;
          }
        } else {
          float prs = 0;
          // Pressure is nonzero only for constraint attacks or guarded hits. For example, hitlv 4
          // with constraint gives 0.05, or 0.19 when guarded. nopressure sends 0.
          if (ap.constraint) {
            // 拘束属性
            prs = 0.03f + ap.hitlv * .005f;
          }
          if (isDefent(hsflag)) {
            prs += .14f; // ガード時は圧力を加算
          }
          // ヒットレベル
          PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
            this, 45, 0,
            ap.hitlv % 10, glide.hits, glide.time, ap.nopressure ? 0 : prs);
          sendEvent(e);
        }
      }
    }
    // 以降のヒットはダメージを70パーセントにする
    ap.damage *= 0.7f;
    // Each later hit of the same attack decays again. For example, 100 becomes 70, then 49.
    ap.groggydamage *= 0.7f;
  }

  /** ヒットスクリプトを呼び出せる場合、ロックしてヒットイベントを送信する
   * @param ap パラム
   * @param s 呼び出し対象スクリプト名
   * @return 呼び出した場合true */
  private boolean sendAttackHit(AttackParam ap, String s) {
    if (s == null)
      return false;
    int eid, sid; // 送信値
    if (attackingwpid != 0) {
      // 武器の攻撃
      eid = 46;
      KMethod km = GameSetting.getSetting().getWeapon(attackingwpid).tec[0].getScriptModelData().kclass
          .getKMethod(s);
      if (km == null) {
        return false;
      }
      // The weapon id goes in the upper 16 bits and the method index in the lower bits. For
      // example, weapon 2 with idx 7 gives 0x20007.
      sid = (attackingwpid << 16) | km.idx;
    } else {
      eid = 45;
      int ti = 0;
      KMethod km = null;
      if (currenttech != null) {
        // テクニックのスクリプトから検索
        ti = (currenttech.kmid[0] >>> 8) - info.basescp.length;
        // The technique script index is the upper bits of kmid[0] minus the number of base
        // scripts. For example, kmid[0] = 0x0503 with 3 base scripts gives ti = 2, and line 350
        // rebuilds sid as idx | (5 * 256).
        km = tecscp[ti].getKClass().getKMethod(s);
      }
      if(km != null) {
        sid = km.idx | ((ti + info.basescp.length) * 256);
      } else {
        // 基本スクリプト名指定
        sid = getKMethodID(s);
      }
      // A negative id means the base script has no method of that name.
      if (sid < 0) {
        return false;
      }
    }
    PlayerAttackHitEvent e = PlayerAttackHitEvent.create(
      this, eid, sid, 0, glide.hits, glide.time, 0);
    sendLock(); // ロックが必須
    sendEvent(e);
    ap.hitlv = 0;
    ap.hitstop = 0;
    ap.hitscp_emptyMP = null;
    ap.hitscp_air = null;
    ap.hitscp_guarded = null;
    ap.hitscp_ok = null;
    return true;
  }

  /** 現在使用しているテクニックを取得する
   * @return テクニックがない場合はnull */
  public StagePlayerData.Tech getCurrentTech() {
    return currenttech;
  }

  /** 攻撃を一定時間回避する
   * @param dt 回避する時間 */
  public void avoidAttack(int dt) {
    avoidAttack(dt, 0);
  }

  /** 攻撃を一定時間回避する
   * @param dt 回避する時間
   * @param type 回避種別 */
  public void avoidAttack(int dt, int type) {
    avoidattacktime = time + dt;
    avoidattacktype = type;
  }

  /** フローフラグをセットする
   * @param b フロー化したらtrue */
  public void setFlow(boolean b) {
    flowflag = b;
    // Flow and down exclude each other. setDown also clears groggy even when b is false.
    if (b) {
      // フロー化したらダウンを取り消す
      downflag = false;
    }
  }

  /** フローかどうか
   * @return フローならtrue */
  public boolean isFlowing() {
    return flowflag;
  }

  /** ダウンフラグをセットする
   * @param b ダウンしたらtrue */
  public void setDown(boolean b) {
    downflag = b;
    // グロッギーを解除
    setGroggy(false);
    if (b) {
      // ダウンしたらフローを取り消す
      flowflag = false;
      // ダウンでリセットするステータス変化
      resetArgiStatusModifier(49, "downreset");
    }
  }

  /** ダウンしているかどうか
   * @return 倒れているならtrue */
  public boolean isDown() {
    return downflag;
  }

  /** 一攻目かどうか
   * @return 一攻目ならtrue */
  public boolean isFirstAttack() {
    // This is true only while a technique is active and comboidx is 0 or 1.
    if (currenttech != null && comboidx <= 1) {
      return true;
    }
    return false;
  }

  /** チーム戦闘時同士の攻撃可否を求める
   * @param m 比較対象
   * @return チーム比較結果 */
  public int getTeamAttack(AmpedModel m) {
    // Group -1 always returns 3. Otherwise, outside tournament training mode, a same-group hit
    // with an AI or non-player returns 3. All other same-group hits take the value from the rule,
    // or from the stage mode.
    if(getGroup() == -1) {
      return 3;
    }
    if(getGroup() == 0) {
      // チームなし
      if(getGroup() == 4 && m.getGroup() == 0) {
        return 3;
      }
      return 0;
    }
    if (getGroup() == m.getGroup()) {
      // グループが同じ
      if(!stage.isTournamentTrainingMode()) {
        boolean self_npc = ctr instanceof AiController;
        boolean target_npc = !(m instanceof PlayerModel) || ((PlayerModel)m).ctr instanceof AiController;
        if(self_npc || target_npc) {
          // NPCが絡む場合
          return 3;
        } else if (target_npc) {
        	return 2;
        }
      }
      return stage.rule != null ? stage.rule.getTeamAttack() : 
    	  (   stage.getStageMode() == 7
          || (stage.getStageMode() == 20
          || (stage.getStageMode() == 26
          || (stage.roominfo != null && stage.roominfo.gameid == 5)) )) ?
          3 : 1;
    }
    return 0;
  }

  /** グロッギー状態をセットする */
  void setGroggy(boolean b) {
    if (b) {
      if (groggytime == 0) {
        groggyStateChanged(true);
      }
      // Setting groggy again while already groggy resets the timer to 2000 without firing the
      // change event a second time.
      groggytime = 2000;
    } else {
      if (groggytime > 0) {
        groggyStateChanged(false);
      }
      groggytime = 0;
    }
  }

  /** グロッギー状態更新
   * @param dt 経過時間 */
  void updateGroggy(int dt) {
    if (groggytime > 0) {
      groggytime = Math.max(0, groggytime - dt);
      if (groggytime == 0) {
        // タイムアップでグロッギー状態を解除
        if (getRunningKFrame() == null) {
          accumdmg = 0;  // ダウン値リセット
          groggyStateChanged(false);
        } else {
          // アニメ中の場合は解除を遅らせる
          groggytime = 1;
        }
      }
    }
  }

  /** グロッギー状態かどうかを取得
   * @return グロッギーならtrue */
  public boolean isGroggy() {
    if(groggytime > 0) {
      return true;
    } else {
      return false;
    }
  }

  /** グロッギー状態変化時のイベント */
  void groggyStateChanged(boolean b) {

  }

  /** ボルテージを増加する
   * @param v 増加値(0未満の場合は減少) */
  public void addVoltage(int v) {
    if (ctr instanceof AiController) {
      return;
    }
    if (v > 0) {
      // The value is scaled by 10 and by the rate, using integer division. For example, 5 at 150%
      // gives 75. Decreases ignore the rate, and AI models never change voltage.
      addVoltageAbs(v * 10 * voltagerate / 100);
    } else {
      addVoltageAbs(v * 10);
    }
  }

  /** ボルテージを増加する(ボルテージ値そのままを変化させる)
   * @param v 増加値(0未満の場合は減少) */
  public void addVoltageAbs(int v) {
    if(!stage.isServer()) {
      return;
    }
    // The value stays within 0 to 1000, so level 3 needs exactly 1000.
    voltageval = KMath.clamp(voltageval + v, 0, 1000);
  }

  /** ボルテージの更新をして表示値への同期を行う
   * @param dt 経過時間 */
  void updateVoltage(int dt, boolean force) {
    if(!stage.isServer()) {
      // サーバだけ更新する
      return;
    }
    if(!force) {
      if(isDead()) {
        return;
      }
      // While a keyframe animation runs, voltage updates pause until 150 after it ends.
      if (kframe != null) {
        voltiming = time + 150;
        return;
      }
      if (voltiming > time) {
        return;
      }
    }
    voltagetime -= dt;
    // When the hold time runs out at level 3 or higher, the value drops to 400, which is level 1.
    if (voltagetime <= 0) {
      if (voltagelv >= 3) {
        voltageval = 400;
      }
    }
    int newlv; // 次のボルテージレベル
    if(voltageval == 1000) {
      newlv = 3;
    } else if(voltageval >= 600) {
      newlv = 2;
    } else if(voltageval >= 300) {
      newlv = 1;
    } else {
      newlv = 0;
    }
    if(newlv != voltagelv) {
      // ボルテージ状態が変化した
      sendEvent(BasicAmpedEvent.create(
        getID(), 75, newlv));
      // A level change restarts the hold time at 60 * 200 = 12000.
      voltagetime = 60 * 200;
    }
  }

  /** ボルテージ状態変化
   * @param oldvol 前値
   * @param voltage 後値 */
  void voltageStateChanged(int oldvol, int voltage) {
    boolean update = false;
    int[] arg = new int[] {oldvol, voltage};
    // Each modifier is applied with a non-short-circuit |=, so all five run and the status is
    // recalculated once.
    update |= applyStatusModifier(30, 131072, arg);
    update |= applyStatusModifier(31, 131072, arg);
    update |= applyStatusModifier(32, 131072, arg);
    update |= applyStatusModifier(33, 131072, arg);
    update |= applyStatusModifier(34, 131072, arg);
    if(update) {
      updateStatus();
    }
  }

  /** ボルテージのレベルを取得する
   * @return ボルテージレベルを表す数値(0-3) */
  public int getVoltageLevel() {
    return voltagelv;
  }

  /** グライドコンボの更新
   * @param dt 経過時間 */
  void updateGlideCombo(int dt) {
    // The glide timer runs only on the server, and the combo finishes exactly once, when the timer
    // reaches 0.
    if(stage.isServer() && glide.time > 0) {
      glide.time = Math.max(0, glide.time - dt);
      if(glide.time == 0) {
        glide.finishGlideCombo(this);
      }
    }
  }

  /** MP使用率を取得
   * @return MP使用の倍率(1.0基準) */
  float getMPRate() {
    // The result is (rate + modifier 85) / 100, with 0 as the floor. For example, 100 and -20 give
    // 0.8.
    return Math.max(0, 1f * (mpusingrate + getStatusModifierValue(85)) / 100f);
  }

  /** ステージアイテムを取得する
   * @param ctx コンテキスト
   * @return ステージアイテムを取得して反映させる場合はtrue */
  public boolean getStageItem(StageItem.Context ctx) {
    if(stage.rule instanceof ArcadeScene.ArcadeTaskChain.ArcadeRule) {
      // アーケードルールではNPC以外が拾える
      if (ctr instanceof AiController) {
        return false;
      }
    } else {
      // それ以外はNPCは拾わない
      if(npcid >= 0) {
        return false;
      }
    }
    // 同一プレイヤーかどうかチェック
    int ctoffset = 0;
    // Item types 38 and 39 from another player's attack need the avoid window to have passed and
    // check(2) to hold. Such a pickup then raises subid by 1 at line 704.
    if(ctx.type == 38 || ctx.type == 39) {
      AmpedModel am = ctx.getAttackSource();
      if(am instanceof PlayerModel || am instanceof ItemModel) {
        // any
      } else {
        return false;
      }
      if(am instanceof ItemModel) {
        // アイテムモデルは親モデルを対象とする
        am = ((ItemModel)am).getParent();
        if(am == null) {
          return false;
        }
      }
      // 所有プレイヤー以外の場合
      if(((PlayerModel)am).getID() != getID()) {
        if(time < avoidattacktime || !check(2)) {
          return false;
        }
        ctoffset++;
      }
    }

    // Without a controller the item is accepted and no event is sent.
    if(ctr == null) {
      return true;
    }

    switch(ctx.type) {
    case 4:
      // 回復エフェクト後、アイテムカウンタも送信する
      sendEvent(BasicAmpedEvent.create(
        getID(), 34, HP + 100));
    // Case 4 falls through on purpose, so it also sends the item counter event.
    case 0:
    case 1:
    case 30:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
      // コントローラへ情報送信
      sendEvent(BasicAmpedEvent.create(
        getID(), 141, ctx.subid));
      break;
    case 2:
      sendEvent(BasicAmpedEvent.create(
        getID(), 36, ctx.subid));
      break;
    case 31:
      if(ctx.subid != 0) {
        sendEvent(BasicAmpedEvent.create(
          getID(), 34, Math.max(10, HP + 10 * ctx.subid)));
      }
      break;
    case 32:
      if(ctx.subid != 0) {
        sendEvent(BasicAmpedEvent.create(
          getID(), 35, Math.max(0, MP + ctx.subid)));
      }
      break;
    case 38:
    case 39:
      ctx.subid += ctoffset;
      sendEvent(BasicAmpedEvent.create(
        getID(), 141, ctx.subid));
      break;
    default:
        return false;
    }
    return true;
  }

  /** ホールド対象をセットする
   * @param b ホールドするならtrue */
  public void holdTarget(boolean b) {
    holdTarget(b, 0);
  }

  /** ホールド対象をセットする
   * @param b ホールドするならtrue
   * @param avoidtime リリース時回避時間 */
  public void holdTarget(boolean b, int avoidtime){
    if (b) {
      if (battleoff) return;
      AmpedModel m = stage.getModel(holdtarget);
      if (m instanceof PlayerModel) {
        PlayerModel pm = (PlayerModel) m;
        if (pm.battleoff) return;
        
        // The flags are held in a one-element array so a status modifier can rewrite them in
        // place. Bit 0 is holdcancel and bit 1 is holdthrough.
        int[] flag = new int[] {
          // bit0:holdcancel, bit1:holdthrough(つかみ無視)
          (pm.info.holdcancel ? 1 : 0) |
          (pm.info.holdthrough ? 2 : 0)
        };
        // A plain break leaves the switch and lets the system table at line 756 override the
        // flags. A break check skips that table. Hit type 1, or type 2 with blowdir 1 to 3, uses
        // the table. Every other hit type uses status modifier 47, and modifier 135 only when 47
        // did not apply.
        check: if (true) {
          switch(pm.hittype) {
          case 2:
            if(pm.blowdir != 0 && pm.blowdir < 4) {
              break;
            }
            break check;
          case 1:
            break;
          default:
            // ステータス変化による設定
            if(!pm.applyStatusModifier(
              47, 1, flag)) {
                pm.applyStatusModifier(
                  135, 1, flag);
            }
            break check;
          }
          // システムテーブル
          GameSetting set = GameSetting.getSetting();
          if(pm.hitkind < set.scpinfo.length && set.scpinfo[pm.hitkind] != null) {
            flag[0] = (set.scpinfo[pm.hitkind].holdcancel ? 1 : 0) |
                      (set.scpinfo[pm.hitkind].holdthrough ? 2 : 0);
          }
        }
        boolean _targetholdcancel = (flag[0] & 1) != 0;
        boolean _targetthrough = (flag[0] & 2) != 0;
  
        // A lastdamagerate of -2 or an active hold-through also refuses the hold.
        if(_targetholdcancel || _targetthrough ||
           pm.lastdamagerate == -2 || pm.holdthroughenabled) {
          // ホールド不可状態なら持たせない
          return;
        }

        // ホールド状態開始
        pm.holder = this;
        // Roles are set on both sides, so neither model is holder and held at once.
        pm.holding = null;
        this.holding = pm;
        this.holder = null;
        // 持っているアイテムを落とす
        pm.releaseCarryItem(1, 2, "dummy");
      }
    } else {
      // ホールド解除
      if(this.holding != null) {
        if(this.holding.holder == this)  {
          if(holdreleasescp != null) {
            boolean changed = false, changed_gravity = false;
            PlayerScriptInfo i = holding.info;
            // Modifiers may swap in a replacement script info through retval. Modifier 135 is
            // tried only if 47 did not apply, and 46 is always applied. When 46 applies, the
            // release script is read straight from hitscps slot 2.
            PlayerScriptInfo[] retval = new PlayerScriptInfo[] {i};
            changed |= holding.applyStatusModifier(
              47, 0, retval);
            if(!changed) {
              changed |= holding.applyStatusModifier(
                135, 0, retval);
            }
            changed_gravity = holding.applyStatusModifier(
              46, 0, retval);
            changed |= changed_gravity;
            i = retval[0];
            if(changed) {
              // 差し替えたスクリプト情報からリリース時のスクリプトを取得する
              if(changed_gravity) {
                PlayerScriptInfo.HitInfo hi = (PlayerScriptInfo.HitInfo)i.hitscps.get(holdreleasescp);
                if(hi != null && RaldelinUtil.isNotEmpty(hi.scp[2])) {
                  holdReleaseScript(hi.scp[2]);
                }
              } else {
                String hs = i.getHitScript(holdreleasescp, 2);
                if(RaldelinUtil.isNotEmpty(hs)) {
                  holdReleaseScript(hs);
                }
              }
            }
          }
          // This must run while holding.holder is still set, because holdRecovered reads
          // holder.pos, holder.mat and holder.holdreleasepos. The holder link is cleared only
          // after it.
          holding.holdRecovered();
          // ホールド状態を終了
          holding.holder = null;
          if(holdreleasescp != null) {
            if(info.isDownHit(holdreleasescp, 0)) {
              setGroggy(false); // ダウンヒットならグロッギー解除
            }
            holding.startScript(holdreleasescp);
            holdreleasescp = null;
            if(avoidtime > 0) {
              holding.avoidAttack(avoidtime);
            }
          } else {
            holding.recoverPlayer(); // 回復のみ
          }
        }
        this.holding = null;
      }
    }
  }

  /** ホールドされていたモデルをステージ上に復帰させる */
  public void holdRecovered() {
    pos.set(holder.pos);
    // The release point is in the holder's local coordinates. It is transformed by the holder's
    // matrix, and the offset from the current position is kept.
    Vector3D vv = new Vector3D()
        .set(holder.holdreleasepos)
        .transform(holder.mat)
        .sub(pos);
    updateMatrix();
    updateBounds();
    Polygon[] p = stage.getStagePolygons(envbox, vv, getID());
    // The move is split into two halves with a bounds update between them, so each step is pushed
    // back against the stage polygons.
    vv.scale(.5f);
    move(vv, 1, p); // 押し戻し
    updateBounds();
    move(vv, 1, p);
    updateMatrix();
    updateBounds(); // あたり判定リセット
  }

  /** ホールドリリース位置をセットする
   * @param v ローカル座標 */
  public void holdReleasePos(Vector3D v) {
    holdreleasepos.set(v);
  }

  /** ホールド状態のモデルの位置を更新する
   * @param parts パーツ定数
   * @param v 位置座標
   * @param q 更新パーツの方向
   * @param setrot 回転を加えるときはtrue */
  public void holdPosition(int parts, Vector3D v, Quaternion q, boolean setrot) {
  }

  /** ホールド状態のモデルにスクリプトを開始させる
   * @param s スクリプト名 */
  public void holdStartScript(String s) {
    if(this.holding != null) {
      if(this.holding.holder == this)  {
        // A stale reference to a model now held by someone else is dropped instead of being used.
        this.holding.startScript(s);
      } else {
        this.holding = null;
      }
    }
  }

  /** ホールド状態のモデルのscriptmodelにスクリプトコールをかける
   * @param s KGLスクリプト */
  public void holdStartKGLScript(String s) {
    if (this.holding != null && this.holding instanceof PlayerViewModel) {
      if (this.holding.holder == this) {
        ((PlayerViewModel) this.holding).getScriptModel().startScript(s);
      } else {
        this.holding = null;
      }
    }
  }

  /** ホールドリリース時に実行するスクリプトをセットする
   * @param s スクリプト名 */
  public void holdReleaseScript(String s) {
    this.holdreleasescp = s;
  }

  /** ホールド状態のモデルにモーションセットを伝える
   * @param s モーションセットキー */
  public void holdSetMotion(String s) {
  }

  /** ホールド状態のモデルにアニメ再生を伝える
   * @param position 再生位置
   * @param speed 再生速度 */
  public void holdAnime(float position, float speed) {
  }
	
	/**
	 * 持っているプレイヤーにダメージを与える。<br>
	 * dが0だった場合は威力倍率を1にし、防御を無視した固定倍率で計算する。
	 * @param d ダメージ倍率。
	 * @param finish 死亡が有効か無効か。
	 */
	public void holdGiveDamage(float d,boolean finish){
		if(!stage.isServer())return;
		if(currenttech==null || holding==null || holding.isDead())return;
		
		int teamattack;
		// 3 blocks the hit entirely. 1 and 2 scale the damage below. With 1, the attacker is also
		// hidden from the rules and from recentAttacker.
		if((teamattack=holding.getTeamAttack(this))==3)return;
		
		boolean disable_def=false;
		// d==0 means a fixed multiplier of 1 that ignores the target's defence. It is checked
		// before battleoff, so battleoff still forces zero damage.
		if(d==0){
			disable_def=true;
			d=1;
		}
		//ダメージの計算。
		//バトルオフならダメージは発生しない。
		if(battleoff)d=0;
		final TechData td=currenttech.data;
		// Each rate blends its stat with 1, so a rate of 0 ignores the stat. For example, pow 1.5
		// with strrate 0.4 gives 1.5*0.4+0.6=1.2.
		float _p=pow*td.strrate+1f	*(1-td.strrate);
		_p  *=tpow*td.tecrate+1f	*(1-td.tecrate);
		_p  *=spow*td.spdrate+1f	*(1-td.spdrate);
		d	*=td.damage*_p;
		if(stage.isVersusMonsterMode()){
			AttackParam ap=new BasicAttack();
			ap.damage=d;
			applyStatusModifier(25, holding.psd.monstertype, new Object[]{ap, holding.psd.level, stage.currentepkind});
			holding.applyStatusModifier(26, psd.monstertype, new Object[]{guardp.init(this, 0, ap), psd.level, stage.currentepkind});
			d=ap.damage; d*=guardp.dmgrate;
		}
		
		if(teamattack==1)d*=0.5f;
		else if(teamattack==2)d*=0.3f;
		
		//CPUは普通に。
		if(!isNPC()){
			//さらに!特殊能力!の計算!
			float[] abilityrate=new float[1];
			int mysex=getStyleSex();
			if(mysex>=0 && holding.applyStatusModifier(96,mysex,abilityrate)) d*=abilityrate[0];
			int holdingsex=holding.getStyleSex();
			if(mysex>=0&&holdingsex>=0 && applyStatusModifier(164,0,new Object[]{abilityrate,new int[]{mysex,holdingsex}})) d*=abilityrate[0];
		}

		
		int sharedHP=stage.rule!=null ? stage.rule.getSharedHP() : -1;
		// Kept so rule 2 receives the amount actually taken from the shared pool.
		final int prevSharedHP=sharedHP;
		// Truncated to int. For example, d=2.0 against def 1.2 gives 24. With disable_def the
		// target's def is ignored and the mapped value times 0.9 is used instead.
		int dmg=(int)(d*(disable_def?(mapval(0,defmap())*0.9f) : holding.def)*10);
		// Without finish, HP stops at 10 and the hit cannot kill.
		if(holding.HPshare==false){
			holding.HP=Math.max(
					holding.HP-dmg,
					finish?0:10
			);
		}else{
			// With shared HP, one death kills the whole team, so the floor of 10 never applies.
			finish=true;//一人死んだらみんな死ぬ。
			sharedHP=Math.max(
					sharedHP-dmg,
					finish?0:10
			);
		}
		
		boolean isabrevive=false;
		int hitscp=0;
		// This runs before the logging and kill checks, so a revived target has HP above 0 and
		// gets no kill, diept or kill score.
		if((holding.HP==0 || sharedHP==0) && holding.abilityReviveEnabled()){
			holding.avoidAttack(1500,0);
			int revhp=10;
			{
				// Kept when modifier 133 does not apply or leaves the script slot null.
				String s="hit_ba";//うまくリストされないと仕方なくデフォ値。
				Object[] os;
				if(holding.applyStatusModifier(133,0,os=new Object[]{10,s,null})){
					revhp=((Integer)os[0]).intValue();
					String _s=(String)os[1];
					if(_s!=null)s=_s;
				}
				// Revive HP is never below 10, whatever modifier 133 returned.
				revhp=Math.max(10,revhp);
				hitscp=getKMethodID(s);
			}
			if(!holding.HPshare){
				int sethp=revhp;
				if(stage.rule!=null)sethp=stage.rule.getGutsHP(sethp);
				holding.HP=sethp;
			}
			else	sharedHP=revhp;
			holding.gutsnum=0;
			isabrevive=true;
		}
		
		
		int logflags=0;
		PlayerModel attacker=this;
		if(attacker.currenttech!=null)logflags=getPlayerLogFlags(attacker.currenttech.data);
		if(holding.HP<=0)logflags|=6;
		if(attacker.HP<=250)logflags|=0x8000;//ピンチのヒットかな。
		if(attacker.psd.isPinchAbility(attacker.HP))logflags|=0x800000;//ピンチ能力かな。
		
		//logs
		holding.addPlayerLog(300,dmg,logflags);
		attacker.addPlayerLog(100, dmg,logflags);
		
		//scoring
		if(stage.rule!=null){
			this.rec.score+=stage.rule.getAddScore(con,holding,this,dmg,glide.hits,getGroup(), false, 0);
			this.rec.atkpt+=stage.rule.getAddAttackPoint(holding, this, dmg);
		}
		holding.rec.dmgpt+=dmg;
		if(holding.HP==0){
			//倒された時の処理だっ！
			int pt=1;
			if(stage.rule!=null)pt=stage.rule.getAttackHitPoint(this,holding);
			
			rec.killpt+=pt;
			if((pt > 0)&&(stage.rule!=null)){
				//加算スコアを算出
				final boolean forBoss=false;
				double[]_d=stage.rule.getAttackPoint(this,holding,stage.rule.getKillBonus(),true,forBoss);
				if(_d!=null){
					rec.score+=_d[1]*_d[2];//アタッカーのスコアに加算
					stage.sendDogfightEvent(new Object[]{
							(int)_d[0],(float)_d[1],(float)_d[2],(int)_d[3]
					});
				}
			}

			holding.rec.deadtime=stage.getTime()-stage.countdownstart;
			holding.rec.diept++;
			holding.rec.score=stage.addDieScore(holding.rec.score,false,stage.sameTeam(getGroup(),holding));
			
			skillBerserker();
			skillVictoryHealing(holding);
			
			applyStatusModifier(122,0,holding);
		}

		if(holding.HPshare){
			stage.processStageRule(2, teamattack==1 ? null :  this, new Object[]{holding,new Integer(prevSharedHP-sharedHP)});
		}else if(holding.HP==0){
			stage.processStageRule(0, teamattack==1 ? null : this, holding);
		}else{
			stage.processStageRule(1, teamattack==1 ? null : this, holding);
		}
		
		//自分が直接やったんじゃなかったらnullにする。
		holding.recentAttacker=teamattack==1 ? null : this;

		applyStatusModifier(38, 2, td.attr);
		
		if(ctr instanceof AiController)((AiController)ctr).getAttacked();
		
		//復帰した場合は復帰攻撃のスクリプトも送る。
		BasicAmpedEvent e;
		if(isabrevive)	e=BasicAmpedEvent.create(holding.getID(),51,new int[]{holding.HP,hitscp});
		else			e=BasicAmpedEvent.create(holding.getID(),51,holding.HP);
		sendEvent(e);
			
		// A revive breaks the hold.
		if(isabrevive)holding=null;
	}

	
	
	/**
	 * 持っているプレイヤーを取得。
	 */
	public int getHoldTarget(){
		return holdtarget;
	}

	/**
	 * 捕まえられているか？
	 * @return true:捕まえられている、falseその他。
	 */
	public boolean isHold(){
		if(holder!=null)return true;
		return false;
	}
	
	/**
	 * @return 捕まえている場合の相手のステータス。捕まえていないなら-1。<br>
	 *  STR,TEC,SPD,JMP,DEF,MAXHP,MAXMP,HP,MP
	 */
	public int getHoldPlayerStatus(String key){
		return getStatus(key, holding);
	}
	/**
	 * @return 自身のステータス。取得できないなら-1。<br>
	 *  STR,TEC,SPD,JMP,DEF,MAXHP,MAXMP,HP,MP
	 */
	public int getPlayerStatus(String key){
		return getStatus(key, this);
	}
	/**
	 * @return 指定したプレイヤーのステータス。
	 */
	int getStatus(String key,PlayerModel pm){
		// Returns -1 for a missing player or an unknown key. HP and MP are live values, not stats.
		if(pm==null || pm.psd==null)return -1;
		if("STR".equals(key))return pm.psd.STR;
		if("TEC".equals(key))return pm.psd.TEC;
		if("SPD".equals(key))return pm.psd.SPD;
		if("JMP".equals(key))return pm.psd.JMP;
		if("DEF".equals(key))return pm.psd.DEF;
		if("MAXHP".equals(key))return pm.psd.MAXHP;
		if("MAXMP".equals(key))return pm.psd.MAXMP;
		if("HP".equals(key))return pm.HP;
		if("MP".equals(key))return pm.MP;
		return -1;
	}
	
	
	/**
	 * 自分の性別を得る。AbilityRevision周り。
	 * @return 性別。-1は不明。
	 */
	public int getStyleSex(){
		return getStyleSex(false);
	}

	/**
	 * 自分の性別を得る。AbilityRevision周り。
	 * @param base true:基本値を返す。false:変換された値。
	 * @return 性別。-1は不明。
	 */
	public int getStyleSex(boolean base){
		final int[] ret=new int[]{-1};
		// Falls back to the user's style when psd.style is unknown. Returns -1 if neither
		// resolves.
		StyleData style=GameSetting.getSetting().getStyle(psd.style);
		if(style==null){
			style=GameSetting.getSetting().getStyle(userinfo.style);
		}
		if(style!=null){
			// base skips modifier 165, which may convert the sex.
			if(base || !applyStatusModifier(165, style.sex, ret)){
				//特に変換ナシだったら
				ret[0]=style.sex;
			}
		}
		return ret[0];
	}
	
	/**
	 * 自分のスタイルのIDを得る。
	 * @return スタイルのID。見つからなければ-1。
	 */
	public int getStyleID(){
		int ret=-1;
		// Uses the same fallback order as getStyleSex.
		StyleData style=GameSetting.getSetting().getStyle(psd.style);
		if(style!=null)	return psd.style;
		else		style=GameSetting.getSetting().getStyle(userinfo.style);
		if(style!=null)	return userinfo.style;
		return ret;
	}
	
	/**
	 * プレイヤーがフィールド上にいる場合に吸い込み権を取得。
	 * @return nullなら存在しないってこと、その他だったら角度とかだったりする…
	 */
	Vector3D getPlayerSuctionVec(){
		// Players with super armor or without a group are never pulled in.
		if(isSuperArmor())return null;
		if(getGroup()==-1)return null;
		AmpedModel[] am=getStage().getRealPlayers();
		// The array is null-terminated, and the loop stops at the first null.
		for(int i=0;am[i]!=null;i++){
			if(!(am[i] instanceof PlayerModel))continue;
			PlayerModel pm=(PlayerModel)am[i];
			final StatusModifier[] mods;
			if((mods=pm.getStatusModifiers(161))!=null && !pm.isDead()){
				for(int j=0;j<mods.length;j++){
					Object arg;
					// The first modifier that applies decides. A non-Vector3D result still ends
					// the search with null.
					if(pm.applyStatusModifier(161, 0, arg=new Object[]{
							pos,new Integer[]{state,getID()},colbnd,null
					})){
						return ((Object[])arg)[3]!=null && ((Object[])arg)[3] instanceof Vector3D ?
								(Vector3D)((Object[])arg)[3] : null;
					}
				}
			}
		}
		return null;
	}
	/**
	 * アイテムが吸い込み権を持っている場合に吸い込み権を取得。
	 * @return nullなら存在しないってこと、その他だったら角度とかだったりする…
	 */
	Vector3D getItemEfxVec(){
		AmpedModel[] am=getStage().getItemModels(colbnd);
		// The item list is null-terminated, and the first item with a vector wins.
		for(int i=0;am[i]!=null;i++){
			ItemModel im=(ItemModel)am[i];
			Vector3D ev=im.getEfxVec(state, pos, getID());
			if(ev!=null)return ev;
		}
		return null;
	}

	/**
	 * スキルによるパラメータアップ。
	 * @param skillid パラメータアップのID。
	 */
	public void paramup(int skillid){
	}
	/**
	 * スキルによるパラメータアップ。
	 * @param skillid パラメータアップのID。
	 * @param time 持続時間。
	 */
	public void paramup(int skillid,int time){
		if(!stage.isServer())return;
	}

	/**
	 * 効果の変化処理。
	 */
	public void changeSpecial(ChangeSpecialData scd){
		changeSpecial(scd.id,scd.sec,scd.hp,scd.mp,scd.damage,scd.efx,scd.interval);
	}
	/**
	 * サーバ側でのみ使用できる特技変化。
	 * @param npc 0以下なら解除。
	 * @param time 能力持続時間。
	 * @param hp <0なら非設定、それ以外ならHPがそれ以下になると強制解除。
	 * @param mp <0なら非設定
	 * @param damage 0以下なら非設定、それ以外はダメージを受けると強制解除。
	 * @param efx 特技演出の制御スクリプト。空なら無制御。
	 * @param interval 処理間隔。
	 */
	public void changeSpecial(int npc,int time,int hp,int mp,int damage,String efx,int interval){
		if(!stage.isServer())return;//サーバーでしかできない。
		//解除をするか、何か変化した場合は、その旨のAbilityDataを送ります。
		if(npc<=0){
			if(psd.special!=0)removeStatusModifierType(9);
			return;
		}
		// Any previous type 9 modifier is removed first, so only one is active at a time.
		if(psd.special!=0)removeStatusModifierType(9);
		//条件に当てはまらない変化ならスルー。
		if(hp==-1 && mp==-1 || (mp>=0 && MP>mp) || (hp>=0&&HP>hp)){
			AbilityData a=new AbilityData();
			a.type=9;
			a.val=npc;
			// Damage release takes priority over HP release, and HP over MP. The stored threshold
			// is one above the given value.
			if(damage>0){
				//ダメージで解除してほしいときにはこうしてください
				a.flags=2;
				a.iflags=16;
				a.recoverytime=damage;
			}else if(hp>=0){
				a.flags=1;
				a.iflags=16;
				a.recoverytime=hp+1;
			}else if(mp>=0){
				a.flags=0;
				a.iflags=16;
				a.recoverytime=mp+1;
			}
			
			//特殊効果追加
			if(RaldelinUtil.isNotEmpty(efx)){
				a.iflags|=4;
				a.script=efx;
			}
			//フレーム間隔追加
			if(interval!=0){
				a.iflags|=8;
				a.interval=interval;
			}
			sendLock();
			sendEvent(StatusModifierEvent.create(this, nextModifierID(), a, time));
		}
	}
	
	/**
	 * 一時的なパラメーター更新。
	 */
	void updateTmpParams(){
		if(stage.isServer() && tmpparams!=null)return;
		
	}
	
	@Override
	public boolean processAmpedEvent(AmpedEvent e){
		return processAmpedEvent(e,true,true);
	}

/*------------------------------------------------------------
  イベント関連
------------------------------------------------------------*/
    
    public boolean processAmpedEvent(AmpedEvent e, boolean clearseq, boolean setEventRandom){
        if(GameSetting.getSetting().npcprocesseventlog){
            if(isNPC() && stage!=null && stage.isServer() && stage.isMoveEnabledLoungeMode()){
                String tlog = new String("PlayerModel processAmpedEvent");
                tlog+=" npcid:"+getNPCID();
                tlog+=" e.id:"+e.id;
                tlog+=" srcid:"+e.srcid;
                tlog+=" smode:"+stage.getStageMode();
                if(e.entry!=null){
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    PlayerModel tpm = stage.getPlayerForEntryID(e.entry.entryid);
                    if(tpm!=null && tpm.userinfo!=null){
                        tlog+=" epih:"+tpm.userinfo.useridhash;
                    }
                }
                tlog+=" event:"+e.getClass();
                System.out.println(tlog);
            }
        }
        // The base class handles the event before any filtering here, so even events rejected
        // below for NPCs or dead players have already gone through it.
        super.processAmpedEvent(e, setEventRandom);

        // Every event clears the queued sequences unless its id is listed in isSequenceClearEvent,
        // so marks, chat marks, sequence and medal events leave them intact.
        if(clearseq){
            if(isSequenceClearEvent(e.id)){
                seqs.clear();
            }
        }

        // In move-enabled lounge mode an NPC accepts only event 49, and on the server only when it
        // carries no entry. Every other id returns false here, before the player handling below
        // runs.
        if(isNPC() && stage!=null && stage.isMoveEnabledLoungeMode()){
            switch(e.id){
            //NPCに許可するイベントIDをここに記述
            case 49: //processFlags
                //クライアントから送られたものは不正
                if( stage.isServer() && e.entry!=null ){
                    String tlog = new String("PlayerModel processAmpedEvent Illegal Command");
                    tlog+=" npcid:"+getNPCID();
                    tlog+=" e.id:"+e.id;
                    tlog+=" srcid:"+e.srcid;
                    tlog+=" smode:"+stage.getStageMode();
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    PlayerModel tpm = stage.getPlayerForEntryID(e.entry.entryid);
                    if(tpm!=null && tpm.userinfo!=null){
                        tlog+=" epih:"+tpm.userinfo.useridhash;
                    }
                    tlog+=" event:"+e.getClass();
                    System.out.println(tlog);
                    return false;
                }
                break;
            default:
                return false;
            }
        }

        // Taken before processPlayerEvent overwrites time, so processAttackHit sees the time from
        // before this event.
        int oldtime = time;

        // A move request with option1 2 whose target lies inside the ring is dropped before it can
        // update time or position.
        if(e.id==24 && e instanceof PlayerActionEvent){
            PlayerActionEvent pae = (PlayerActionEvent)e;
            if(pae.option1==2 && stage.ringContains(pae.x, pae.y, pae.z)){
                return false;
            }
        }

        if(e instanceof PlayerEvent){
            processPlayerEvent((PlayerEvent)e);
        }
        // Position and time were already applied above, so this direction-only update (option1 1)
        // still works while dead or locked.
        if(e instanceof PlayerActionEvent){
            if(e.id==24 && ((PlayerActionEvent)e).option1==1){
                //向きのみ更新
                action.player.setToDir(((PlayerActionEvent)e).dir);
                return false;
            }
            if(isDead()){
                return false;
            }
            // While lockactioninterrupt is set, actions are refused only as long as a keyframe
            // animation is running.
            if(lockactioninterrupt && kframe!=null){
                return false;
            }
            // A new action ends any running demo or script and makes the player visible before the
            // action itself is handled.
            continuedemo = false;
            stopScript();
            setVisible(true);
            return processPlayerActionEvent((PlayerActionEvent)e);
        }
        switch(e.id){

        case 34: //processParamHP
            processParamHP(((BasicAmpedEvent)e).argi, ((BasicAmpedEvent)e).args);
            break;
        case 35: //processChangeMP
            return processChangeMP((BasicAmpedEvent)e);
        case 36: //processWeaponCharge
            return processWeaponCharge((BasicAmpedEvent)e);
        case 37: //processWeaponReload
            return processWeaponReload((BasicAmpedEvent)e);
        case 39: //processXCGuard
            return processXCGuard((PlayerScriptEvent)e);
        case 40:
        case 41:
        case 128:
        case 176:
            return processPlayerAttackEvent((PlayerAttackEvent)e);
        case 42:
        case 43:
        case 166:
            return processPlayerAttackedEvent((PlayerAttackedEvent)e);
        case 44: //processGuardEvent
            return processGuardEvent((BasicAmpedEvent)e);
        case 45:
        case 46:
            return processAttackHit(oldtime, (PlayerAttackHitEvent)e);
        case 48: //processEmotion
            if(stage.isLoungeMode()){
                if(isNPC()){
                    return false;
                }
            }
            return processEmotion((PlayerEmotionEvent)e);

        case 49: //processFlags
            return processFlags((BasicAmpedEvent)e);
        case 50: //rideVehicle
            rideVehicle(((BasicAmpedEvent)e).args[0]);
            return false;
        case 51: //processHoldDamage
            return processHoldDamage((BasicAmpedEvent)e);
        case 52: //rideOffVehicle
            if(vehicle!=null && !stage.isLoungeMode()){
                rideOffVehicle(false);
            }

            return false;
        case 53: //rideOffVehicle
            if(vehicle!=null && !stage.isLoungeMode()){
                rideOffVehicle(true);
            }

            return false;
        case 54: //processItemClick
            processItemClick((BasicAmpedEvent)e);
            break;
        case 55: //processRevive
            return processRevive((PlayerScriptEvent)e);
        case 56: //processPlayerScript
            return processPlayerScript((PlayerScriptEvent)e);
        case 57: //processSequence
            return processSequence((PlayerSequenceEvent)e);
        case 71: //processRemoveModel
            processRemoveModel((BasicAmpedEvent)e);
            break;
        case 72: //processDropStageItem
            return processDropStageItem((DropStageItemEvent)e);
        case 74: //processStageCamera
            processStageCamera((BasicAmpedEvent)e);
            break;
        case 75: //processChangeVoltage
            return processChangeVoltage((BasicAmpedEvent)e);
        case 76: //processRingout
            return processRingout((PlayerRingoutEvent)e);
        case 77: //processPlayerMark
            return processPlayerMark((BasicAmpedEvent)e);
        case 79: //setGuardMode
            guardmode = ((BasicAmpedEvent)e).argi;
            break;
        case 80: //processPlayerChatMark
            return processPlayerChatMark((BasicAmpedEvent)e);
        case 111: //processUpdateUserInfo
            return processUpdateUserInfo((BasicAmpedEvent)e);
        case 113: //processTryonUserInfo
            return processTryonUserInfo((BasicAmpedEvent)e);
        case 114: //processModifyStatus
            if(!isNPC() && stage!=null && stage.isLoungeMode()){
                String tlog = new String("PlayerModel processAmpedEvent Illegal Command");
                PlayerModel tpm = null;
                tlog+=" e.id:"+e.id;
                tlog+=" srcid:"+e.srcid;
                tlog+=" smode:"+stage.getStageMode();
                if(e.entry!=null){
                    tlog+=" eid:"+e.entry.entryid;
                    tlog+=" pid:"+e.entry.pid;
                    tpm = stage.getPlayerForEntryID(e.entry.entryid);
                }
                tlog+=" event:"+e.getClass();
                if(tpm!=null && tpm.userinfo!=null){
                    tlog+=" epih:"+tpm.userinfo.useridhash;
                }
                System.out.println(tlog);
                return false;
            }
            return processModifyStatus((StatusModifierEvent)e);

        case 115: //processModifyStatusEnd
            return processModifyStatusEnd((BasicAmpedEvent)e);
        case 116: //processSetProperties
            return processSetProperties((BasicAmpedEvent)e);
        case 117: //processResetRecord
            return processResetRecord((BasicAmpedEvent)e);
        case 122: //processRingoutOn
        case 123: //processRingoutOff
            // Event 122 turns ring-out on and 123 turns it off. Both carry the gauge in
            // thousandths, so argi 750 gives 0.75.
            ringouton = (e.id==122);
            ringoutgauge = ((BasicAmpedEvent)e).argi*0.001f;
            break;
        case 125: //setDuelLead
            duellead = ((BasicAmpedEvent)e).argi;
            break;

        case 127:
            stopScript();
            break;

        case 140: //setCursorInput
            cursorinput = ((BasicAmpedEvent)e).argi;
            break;
        case 141: //メダルアイテム取得
            {
                // The medal id selects a group of ten, and the last digit is passed on as a
                // parameter. Ids of 100 and above change nothing.
                int i = ((BasicAmpedEvent)e).argi;
                if(i >= 30){
                    boolean isGuardian = stage.rule instanceof GuardianRule;
                }
                if(i < 10){
                    //ボーナス
                    rec.bonus += 3 + i*3;
                    break;
                }
                if(i < 20){
                    //ゲームマネー
                    i -= 10;
                    // Ids 10 to 19 give 5, 15, then 20 for all the rest, because of the clamp.
                    rec.gamemoney += KMath.clamp(5 + i*10, 5, 20);
                    break;
                }
                if(i < 30){
                    i -= 20;
                    if(stage.rule instanceof GuardianRule){
                        GuardianRule rule = (GuardianRule)stage.rule;
                        // Ids 20 to 29 pass key index 0 to 9 to the guardian rule. The medal does
                        // nothing under any other rule.
                        rule.pickedKey(i);
                    }
                    break;
                }
                if(i < 40){
                    i -= 30;
                    if(stage.rule instanceof MassBusterRule){
                        MassBusterRule rule = (MassBusterRule)stage.rule;
                        rule.pickedKey(i);
                    }
                    break;
                }
                if(i < 50){
                    i -= 40;
                    // Ids 40 to 89 grant a timed ability whose second argument is ten times the
                    // last digit, so id 43 gives 30.
                    AbilityData ability = new AbilityData(30, 10*i);
                    ability.iflags = 12;
                    ability.script = "str_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 60){
                    i -= 50;
                    AbilityData ability = new AbilityData(31, 10*i);
                    ability.iflags = 12;
                    ability.script = "tec_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 70){
                    i -= 60;
                    AbilityData ability = new AbilityData(32, 10*i);
                    ability.iflags = 12;
                    ability.script = "spd_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 80){
                    i -= 70;
                    AbilityData ability = new AbilityData(33, 10*i);
                    ability.iflags = 12;
                    ability.script = "jmp_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 90){
                    i -= 80;
                    AbilityData ability = new AbilityData(34, 10*i);
                    ability.iflags = 12;
                    ability.script = "def_up2";
                    ability.interval = 300;
                    setAbility(ability, 17, 5);
                    break;
                }
                if(i < 100){
                    i -= 90;
                    // Id 90 sends event 115 on the server only. Clients ignore it and wait for the
                    // server to send the event.
                    if(i == 0){
                        if(getStage().isServer()){
                            Object[] o = new Object[3];
                            o[0] = 49;
                            o[1] = "greed";
                            o[2] = 17000;
                            sendEvent(BasicAmpedEvent.create(getID(), 115, o));
                        }
                        break;
                    }
                    if(i == 1){
                        //自分自身への攻撃
                        Vector3D w = rot.transform(new Vector3D(0.0f, 0.0f, -1.0f));
                        BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);
                        ap.damage = 1.0f;
                        ap.groggydamage = 0.0f;
                        ap.ignoredefence = true;
                        ap.ignoreguard = true;
                        ap.teamattack = true;
                        ap.selfhit = true;
                        ap.hitscp = "hit_greedmedal2";
                        ap.hitefx = -1;
                        ap.attr = 9;
                        giveDamage(ap, new Vector3D(w).scale(-0.05f).add(pos), w, this);
                        break;
                    }
                    if(i == 2 && getStage().isServer()){
                        Object[] o = new Object[3];
                        o[0] = 49;
                        o[1] = "hamster";
                        o[2] = 0;
                        sendEvent(BasicAmpedEvent.create(getID(), 115, o));
                    }
                }
                break;
            }

        case 150: //processMaximizeVoltageRequest
            return processMaximizeVoltageRequest();
        }
        return false;
    }
    
    /**
     * Returns false only for the ids whose events must not clear the queued sequences.
     */
    static boolean isSequenceClearEvent(int id){
        switch(id){
        case 77: //processPlayerMark
        case 57: //processSequence
        case 80: //processPlayerChatMark
        case 90:
        case 91:
        case 92:
        case 141:
            return false;
        }
        return true;
    }

    public void processPlayerEvent(PlayerEvent e){
        // Keyframes advance only when the event is newer. time is still set to e.time when the
        // event is older, so time can move backwards.
        if(time < e.time){
            //時間が経過している場合には自動アップデートできる処理をしておく
            updateKFrame(e.time - time);
        }
        time = e.time;

        if(!e.hasPosition()){
            return;
        }


        if(getStage().isServer()){

        }
        pos.set(e.x, e.y, e.z);
        dir = e.dir;
        v.y = e.vvy;

        // On a moving floor, the position is stored again in the floor's local frame, so later
        // floor motion carries the player with it.
        if(groundparts!=null && groundparts.movingfloor){
            groundparts.mat.invert(m_1);
            groundlocalpos.set(pos).transform(m_1);
        }

        updateMatrix();
        updateBounds();
    }

    public boolean processPlayerActionEvent(PlayerActionEvent e){
        if(ctr instanceof CtrManager){
            //アクションイベントの頻度計測
            ((CtrManager)ctr).checkActionTime();
        }
        action.processPlayerActionEvent(e);
        return false;
    }

    public boolean processXCGuard(PlayerScriptEvent e){
        StagePlayerData.Tech t = new StagePlayerData.Tech();
        currenttech = t;

        //xcguard
        AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
        // With no accessory data for userinfo.accs, the xcguard method is looked up with true, the
        // same as when the accessory disables its guard.
        startScriptID(getKMethodID("xcguard", accs!=null ? !accs.useaccsguard : true));
        
        attacktime = e.time;
        guardOn(1);
        return false;
    }

    /**
     * A tech with an HP cost needs more than 10 HP. The deduction in processPlayerAttackEvent
     * never takes HP below 10.
     */
    private boolean checkHP(StagePlayerData.Tech tec){
        if(tec.data.hp==0){
        }else{
            //HPが10以下の場合は使えない
            if(HP > 10){
            }else{
                return false;
            }
        }
        return true;
    }
    /**
     * The MP check uses the unrounded cost, while the deduction rounds it and floors MP at 0.
     */
    private boolean checkMP(StagePlayerData.Tech tec){
        if(tec.data.mp==0){
        }else{
            if(MP >= tec.data.mp * getMPRate()){
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Records the attack state, direction and target first. The tech is then resolved and its
     * script started, HP, MP and voltage costs are applied, and log flags and usage limits are
     * recorded.
     */
    public boolean processPlayerAttackEvent(PlayerAttackEvent e){
        currenttechstate = state;
        attackddir = e.ddir;
        attackingwpid = 0;

        if(ctr instanceof CtrManager){
            //攻撃回数の計測
            ((CtrManager)ctr).countAttack();
        }
        // attackedModel is only replaced when the attacker id resolves to a model. Otherwise the
        // previous target is kept.
        if(e.attacker>=0){
            AmpedModel m = stage.getModel(e.attacker);
            if(m!=null){
                attackedModel = m;
            }
        }

        StagePlayerData.Tech t;
        if(e.id==128){
            scpargi = e.targetid;
        }

        if(e.id == 41){//武器攻撃
            // atkid packs the weapon id above the low 8 bits and the tech index in them, so 0x1A03
            // gives weapon 26, tech 3.
            int wid = e.atkid>>>8;
            int i = (e.atkid&0xff);

            //武器IDから
            int stock = wpstock[0];
            // The front round is consumed before the weapon id is compared, so a mismatched event
            // still uses up a stock slot. Combo index 15 and NPCs consume nothing.
            if( !isNPC() && e.comboidx!=15 ){
                System.arraycopy(wpstock, 1, wpstock, 0, wpstock.length-1);
                wpstock[wpstock.length-1] = 0;
                // wpnum and the usage record only drop when the consumed round belongs to the
                // weapon currently held.
                if(stock == wpid){
                    wpnum--;

                    //レコード
                    rec.wpused++;
                }
            }
            if(wid != stock){
                //弾がなくて使えるわけがないので、ここにくるのは処理落ちの場合
                return false;
            }

            //スキルが使えるか確認
            GameSetting set = GameSetting.getSetting();
            WeaponData wd = set.getWeapon(wid);
            if(wd!=null && wd.tec!=null && i<wd.tec.length && wd.tec[i]!=null){
            }else{
                return false;
            }

            //特権を持たない場合は限定武器の攻撃を禁止
            if(set.version >= 0 && !userinfo.isPrivilege() && (wid==141 || wd.isPrivately())){
                return false;
            }
            t = new StagePlayerData.Tech();
            t.src = wd;
            t.data = wd.tec[i];

            if(checkHP(t)&&checkMP(t)){}else{
                return false;
            }

            RaldelinScript ks = t.data.getScriptModelData().getScript();
            setupScript(ks);
            startScript(ks, ks.getKClass().getKMethod(t.data.scp[0]), 0);

            attackingwpid = wid;
            // After the shift, an empty front slot means the stock has run out, so the reload
            // timer starts from this attack.
            if(wpstock[0]==0){
                //空砲なので弾切れまでの時間開始
                wpreloadstart = time;
            }
        }else{
            // Tech index must lie in 0 to tecnum-1. Combo index wraps over the tech's methods, so
            // comboidx 5 with 3 methods runs method 2.
            if(e.atkid < 0 || e.atkid >= psd.tecnum){
                //技が存在しない
                return false;
            }
            t = psd.tec[e.atkid];
            if(e.comboidx < 0){
                return false;
            }

            if(checkHP(t)&&checkMP(t)){}else{
                return false;
            }
            startScriptID(t.kmid[e.comboidx%t.kmid.length]);
        }

        currenttech = t;
        if(currenttech!=null && currenttech.data!=null){
            // Passes the complement of accsvanish, so the bits listed there are the ones hidden.
            accsVisibleMode(~currenttech.data.accsvanish);
        }

        if(e.rdir!=0){
            // Absolute mode splits a turn into 32 steps with rdir 1 meaning angle 0. So rdir 9
            // faces a quarter turn (π/2). The local todir hides the field of the same name.
            if(t.data.requires==524288){
                //方向指定の場合
                float todir = (e.rdir-1)*(float)Math.PI*2/32;
                dir = KMath.unitdir(todir);
                setToDir(todir);
            }else{
                //リクエストされた方向だけ曲がる
                setToDir(todir + e.rdir/255f*(float)Math.PI*2);
            }
        }
        
        guardbutton = t.data.button;
        // Guard input stays open for guardduration after the attack starts (1000 by default).
        guardtime = time + guardduration;
        attacktime = time;

        //電圧消費
        addVoltage(-t.data.usevoltage * ((voltagelv >= 3)?2:1));
        if(t.data.usevoltage>0){
            //スクリプトに電圧変化反映
            updateVoltage(20, true);
        }

/*------------------------------------------------------------
  rec
------------------------------------------------------------*/

        //ゲームサーバーに送る
        lastattackflags = getPlayerLogFlags(t.data);
        // These flags go into the attack log entry. The log is written only on the server, but the
        // flags are computed on every side.
        if(HP <= 250){
            lastattackflags |= 0x8000;
        }
        if( psd.isPinchAbility(HP) ){
            //ピンチブースト発生時
            lastattackflags |= 0x800000;
        }
        if(voltagelv >= 3){
        	lastattackflags |= 0x20000;
        }
        if(isGroggy()){
            lastattackflags |= 0x20;
        }

        if(stage.isServer()){
            addPlayerLog(10, 0.0f, lastattackflags);
        }

        if(currenttech!=null && currenttech.data!=null && currenttech.data.timelimit > 0){
            if(skilltimelimits==null){
                skilltimelimits = new Hashtable<String,Long>();
            }
            TechData td = currenttech.data;
            // Keyed by tech set plus first script name. The expiry is stage time plus timelimit
            // seconds in milliseconds, so 30 gives 30000.
            skilltimelimits.put(td.techset + td.scp[0], (long)stage.getTime() + Math.abs(td.timelimit)*1000);
        }
        if(currenttech!=null && currenttech.data!=null && currenttech.data.usablenum > 0){
            if(skillusablenum==null){
                skillusablenum = new Hashtable<String,Byte>();
            }
            // Counts uses per tech key, starting at 1 on first use.
            int num = 1;
            TechData td = currenttech.data;
            Object o = skillusablenum.get(td.techset + td.scp[0]);
            if(o instanceof Byte){
                num += (Byte)o;
            }
            skillusablenum.put(td.techset + td.scp[0], (byte)num);
        }

        finishoktime = time;


        // Costs are taken only after the script has started. HP stops at 10 and MP at 0.
        if(t.data.hp != 0){
            HP = Math.max(10, HP - t.data.hp);
        }
        MP = Math.max(0, MP - Math.round(t.data.mp * getMPRate()));

        atkvolup = true;
        return false;
    }
	

	public boolean processPlayerAttackedEvent(PlayerAttackedEvent e) {
		HP = e.HP;
		av.set(e.vx,e.vy,e.vz);
		// aback is set when the attack vector runs along the facing vector with a dot product of
		// at least 0.1.
		aback = KMath.getVec(dir,0,v3_1).dot(av)>=0.1f;
		if(e.hitscp == getKMethodID("trap_script")){
			// Set before the script starts so the trap script can read the attacker.
			scpargi = e.attacker;
		}
		startScriptID(e.hitscp);
		damagehitefx = e.hitefx;
		// A hitscp of 32768 keeps the current tech and skips the counter script below.
		if(e.hitscp != 32768) currenttech = null;
		attackedtime = e.time;
		lastattacked = e.hsflag;
		flowdmgcombo = e.flowdmgcombo;
		blowdir = e.bk;
		if(e.hsflag == 6) setGroggy(true);
		else setGroggy(false);
		if(!isDefent(e.hsflag)) guardbutton = 0;
		
		if(!isDead()){
			applyStatusModifier(46,1,null);
			if(e.hsflag == 2) resetArgiStatusModifier(49,"downreset");
		}
		else{
			noticeDeadTeamMembers();
			playerDeadStatusModifier();
		}
		applyStatusModifier(126, 0, e.hitscp);
		
		AmpedModel m = stage.getModel(e.attacker);
		attackedModel = m;
		if( m instanceof PlayerModel ){
			PlayerModel pm = (PlayerModel)m;
			// A groggy hit opens a finish window for the attacker until time+1300.
			if(e.hsflag == 6) pm.finishoktime = time+1300;
			else pm.finishoktime = 0;
			pm.holdtarget = getID();
			GameSetting set = GameSetting.getSetting();
			// finishhit holds for hsflag 2, or for hsflag 4 when it was already set, and only if
			// adjust 3 is off or the event is a finish.
			if((e.hsflag == 2 || (pm.finishhit && e.hsflag == 4))
					&& (!set.isAdjust(3) || e.finish)) pm.finishhit = true;
			else pm.finishhit = false;
			if(getTeamAttack(pm)==0) setArgiStatusModifier(49,"damagecount",e.attacker);
			
			switch(e.id){
			case 166 : {
				switch(e.flags){
				case 1 : {
					// Only when both sides are alive and the hit was not guarded: the attacker is
					// sent to this player's position and plays the same hit script with the
					// reversed vector.
					if(!pm.isDead() && !isDead() && !isDefent(e.hsflag)){
						pm.toPos = new Vector3D();
						pm.toPos.set(pos);
						toPos=new Vector3D();
						toPos.set(e.x_add, e.y_add, e.z_add);
						if(e.hitscp != 32768){
							pm.av.set(-e.vx,-e.vy,-e.vz);
							pm.startScriptID(e.hitscp);
						}
					}
				} break;
				}
			} break;
			}
			
			if(e.hitscp == getKMethodID("hit_grenade_bow_sb1")){
				applyStatusModifier(175, pm.getID(), "grenade_bow");
			}
			
			pm.attackHitModelID = getID();
			// Counts a kill only when this hit left the player dead.
			if(isDead()) pm.killnum++;
		}
		else{
			attackerID = e.attacker;
		}
		endAttackInDamage();
		
		if(!isDead() && !isDefent(e.hsflag)){
			processDamageHitModifier(m);
		}
			
		for( int l=0;l<getAttackSize();l++ ){
			attackAt(l).attacked(m,1,"",e.hsflag);
		}
		return false;
	}
	
	private void noticeDeadTeamMembers(){
		AmpedModel[] am = stage.getTeamMembers(this);
		for(int i=0;i < am.length;i++){
			// The member array ends at the first null.
			if(am[i] == null) break;
			if(am[i] instanceof PlayerModel){
				PlayerModel pm = (PlayerModel)am[i];
				pm.setArgiStatusModifier(49, "memdead", getID());
			}
		}
	}
	
	private void processDamageHitModifier(AmpedModel am) {
		if( am instanceof PlayerModel ){
			PlayerModel attacker = (PlayerModel)am;
			boolean ismyplayer = getID() == am.getID();
			if(!ismyplayer && getTeamAttack(attacker)==0){
				setArgiStatusModifier(49,"damagehit",0);
				if(hasModifier(159)) removeStatusModifierType(159);
			}
		}
		else if(am instanceof ItemModel){
			PlayerModel attacker = ((ItemModel)am).getParent();
			if( attacker != null ){
				boolean ismyplayer = getID() == am.getID();
				if(!ismyplayer && getTeamAttack(attacker)==0){
					setArgiStatusModifier(49,"damagehit",0);
					if(hasModifier(159)) removeStatusModifierType(159);
				}
			}
		}
		else{
			setArgiStatusModifier(49,"damagehit",0);
			if(hasModifier(159)) removeStatusModifierType(159);
		}
	}
	
	public boolean processGuardEvent(BasicAmpedEvent e) {
		guardbutton = e.argi;
		// Guard lasts half of guardduration, time+500 by default.
		guardtime = time+guardduration/2;
		return false;
	}

	public boolean processAttackHit(int oldtime, PlayerAttackHitEvent e) {
		
		// Advances the frame by the time since oldtime; skipped while time is still 0.
		if(kframe != null && time != 0) kframe.addDt(time-oldtime);

		scpargi = e.finelv;
		if(e.scpid > 0){
			if(e.id == 46){
				// The upper 16 bits of scpid select the weapon and the lower 16 the method index,
				// so 0x00030005 means weapon 3, method 5.
				WeaponData wd = GameSetting.getSetting().getWeapon(e.scpid>>>16);
				RaldelinScript ks = wd.tec[0].getScriptModelData().getScript();
				setupScript(ks);
				callScript(ks, ks.getKClass().methods[e.scpid&65535], 0);
			}
			else callScriptID(e.scpid, 0);
		}
		for(int l=0;l<getAttackSize();l++){
			Attack act = attackAt(l);
			act.attacked(null, 1, "", 1);
		}
		if(e.prs > 0){
			KMath.getVec(dir,0,v3_1).scale(-e.prs);
			prsvec.add(v3_1);
		}
		return false;
	}

	public boolean processHoldDamage(BasicAmpedEvent e) {
		// An int[] payload is {HP, script}; a held player is released, and recovers if the script
		// fails to start.
		if(e.args!=null && e.args[0] instanceof int[]){
			int[] i = (int[])e.args[0];
			HP = i[0];
			if(holder!=null){
				holdRecovered();
				
				holder.holding = null;
				if(!startScriptID(i[1])) recoverPlayer();
				holder = null;
			}
		}
		else{
			HP = e.argi;
		}
		return false;
	}
	
	public boolean processChangeVoltage(BasicAmpedEvent e) {
		int oldlv = voltagelv;
		voltagelv = e.argi;
		// Keeps voltageval inside the band for the level: 3 is 1000, 2 is 600..999, 1 is 300..599,
		// 0 is below 300. Dropping from 1000 to level 2 gives 999; rising from 250 to level 1
		// gives 300.
		if(voltagelv == 3) voltageval = 1000;
		else if(voltagelv == 2) {
			if(voltageval>=1000) voltageval = 999;
			else if(voltageval<600) voltageval = 600;
		}
		else if(voltagelv == 1) {
			if(voltageval>=600) voltageval = 599;
			else if(voltageval<300) voltageval = 300;
		}
		else{
			if(voltageval>=300) voltageval = 299;
		}
		voltageStateChanged(oldlv,voltagelv);
		return false;
	}
	
	public boolean processChangeMP(BasicAmpedEvent e) {
		if(e.args == null) MP = e.argi;
		else {
			// args[0] carries the MP at index 0 and the modifier place at index 1.
			MP = RaldelinUtil.argi(e.args[0],0);
			applyStatusModifier(RaldelinUtil.argi(e.args[0],1),0,null);
		}
		return false;
	}

	public void processEmotionKGLset(KScript kx) {
	}
	
	public boolean processEmotion(PlayerEmotionEvent e) {
		// A rank-up payload (an Object[] of one Integer) and riding a vehicle both ignore the
		// emotion.
		if( isRankup(e.argv) ) return false;
		if( vehicle != null ) return false;
		emotionnum = (short)e.emoid;
		scpargi = e.argb;
		scpargv = e.argv;
		EmotionData d = GameSetting.getSetting().getEmotion(e.emoid);
		if( d != null ){
			// Runs before the script so the script sees rotenopen.
			checkRoten(e.argv);
			KScript ks = d.getScriptModelData().getScript();
			if(ks instanceof AmpedScript){
				((AmpedScript)ks).setAmpedModel(this);
				((AmpedScript)ks).isemotion = true;
			}
			processEmotionKGLset(ks);
			startScript(ks, ks.getKClass().getKMethod(d.scp) ,0);
		}
		if(d!=null){
			// Without emotion data, continuedemo keeps its old value.
			continuedemo = d.type == 1;
		}
		return false;
	}
	
	void checkRoten( Object arg )
	{
		rotenopen = false;
		if( !(arg instanceof Object[]) ) return;
		Object[] o = (Object[])arg;
		for( int i = 0; i < o.length; i++ ){
			if( !(o[i] instanceof String) ) continue;
			String info = (String)o[i];
			if( "roten".equals(info) ) rotenopen = true; 
		}
	}
	
	boolean isRankup(Object arg){
		if(arg == null) return false;
		if(!(arg instanceof Object[])) return false;
		Object[] o = (Object[])arg;
		if(o.length != 1) return false;
		if(o[0] == null) return false;
		if(!(o[0] instanceof Integer)) return false;
		return true;
	}

	public boolean processFlags(BasicAmpedEvent e) {
		int i = e.argi;
		// Bits: 1 controllable, 2 vanish, 4 battleoff, 8 visible, 16 layercol; 25 means
		// controllable, visible and layercol.
		controllable = (i&1)!=0;
		vanish = (i&2)!=0;
		battleoff = (i&4)!=0;
		visible = (i&8)!=0;
		layercol = (i&16)!=0;
		return false;
	}

	public boolean processRingout(PlayerRingoutEvent e) {
		if(vehicle != null) rideOffVehicle(false);
		holder = null;
		holding = null;
		HP = e.HP;
		attackdd = 0;
		attackdpitch = 0;
		attackddir = 0;
		currenttech = null;
		int scpid;
		// A nonzero scpid wins over the method name.
		if(e.scpid!=0) scpid = e.scpid;
		else scpid = getKMethodID(e.scp);
		startScriptID(scpid);
		if(isDead()){
			noticeDeadTeamMembers();
		}
		return false;
	}
	
	public boolean processRevive(PlayerScriptEvent e) {
		pos.set(e.x,e.y,e.z);
		todir = dir = e.dir;
		resetPlayer();
		int _hp = e.argi;
		// argi 0 or below gives full HP; otherwise it is scaled by 10, so 50 gives 500.
		if(_hp <= 0) HP = psd.MAXHP;
		else HP = _hp*10;
		MP = stage.getMaxMP(MP, psd.MAXMP);
		setVisible(stage.isReviveVisible());
		int wid = psd.abilityVal(23);
		if(wid>0) restoreWeapons(wid);
		else restoreWeapons();
		// Leaves any vehicle, then mounts the one from the accessory.
		if(vehicle != null) rideOffVehicle(false);
		AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
		if(accs!=null && accs.vehicle!=0){
			VehicleContext vc = getVehicleContext(accs.vehicle);
			rideVehicle(vc);
		}
		recoverPlayer();
		rec.revive++;
		killnum = 0;
		return false;
	}

	public boolean processPlayerScript(PlayerScriptEvent e) {
		attackdd = 0;
		attackdpitch = 0;
		attackddir = 0;
		scpargi = e.argi;
		scpargv = e.argv;
		// A String argv names a weapon script; a Byte of -128 also locks action interrupts.
		if(e.argv instanceof String) startWeaponScript((String)e.argv);
		else startScriptID(e.scpid);
		if(e.argv instanceof Byte) {
			byte b = ((Byte)e.argv).byteValue();
			if(b == -128) lockactioninterrupt = true;
		}
		return false;
	}
	
	public boolean processSequence(PlayerSequenceEvent e) {
		int num = e.seqnum;
		for( int l=0;l<num;l++){
			PlayerEvent pe = e.eventAt(l);
			seqs.add(pe);
		}
		return false;
	}
	
	public boolean processUpdateUserInfo(BasicAmpedEvent e) {
		Stage _stage = stage;
		// A client checks the stage held by its connector.
		if(!stage.isServer()) _stage = GetAmped2.getAmped2().getStageConnector().getStage();
		if(!_stage.isUserdataReqEnabled()) return false;
		UserInfo ui = userinfo.clone();
		ui.setDiff((UserInfo)e.args[0]);
		if(!ignoreRevive) setUserInfo(ui);
		else setUserInfo(ui, false);
		recoverPlayer();
		return false;
	}
	
	public boolean processSetProperties(BasicAmpedEvent a_e) {
		AmpedProperty.Player property = (AmpedProperty.Player)a_e.args[0];
		setProperties(property);
		recoverPlayer();
		return false;
	}
	
	public boolean processResetRecord(BasicAmpedEvent a_e) {
		if(a_e.argi==1){
			rec.wpused = 0;
		}
		else{
			int g = rec.group;
			// Clearing the record keeps its group.
			rec.clear();
			rec.group = g;
		}
		
		return false;
	}

	public boolean processTryonUserInfo(BasicAmpedEvent a_e) {
		if(a_e.args == null) {
			tryonUserInfo = null;
			setUserInfo(userinfo,null,false);
		}
		else {
			UserInfo ui = userinfo.clone();
			ui.setDiff((UserInfo)a_e.args[0]);
			tryonUserInfo = ui;
			setUserInfo(ui, null, true);
		}
		recoverPlayer();
		return false;
	}
	
	public boolean processPlayerMark(BasicAmpedEvent a_e) {
		mark = a_e.argi;
		return false;
	}
	
	public boolean processPlayerChatMark(BasicAmpedEvent a_e) {
		// Stored one less, so argi 0 gives -1, the starting value.
		chatmark = a_e.argi-1;
		return false;
	}
	
	public boolean processWeaponCharge(BasicAmpedEvent a_e) {
		if(wp == null) return true;
		else if(a_e.args==null || !(a_e.args[0] instanceof int[])){
			// Shifts the stock one slot right within maxstock and puts the new weapon in slot 0,
			// so with maxstock 3, [a,b,c] becomes [x,a,b].
			System.arraycopy(wpstock, 0, wpstock, 1, wp.maxstock-1);
			wpstock[0] = a_e.argi;
		}
		else{
			// NPCs ignore the int[] forms.
			if(isNPC()) return false;
			int[] i = (int[])a_e.args[0];
			// {num} empties up to num filled slots from the back, or all of them for -1, and
			// counts only slots holding wpid as used.
			if(i.length==1){
				int clr = 0;
				int num = i[0];
				if(num==-1) num = wpstock.length;
				for(int m=wpstock.length-1;m>=0;m--){
					if(wpstock[m]==0) continue;
					if(wpstock[m]==wpid){
						wpnum--;
						rec.wpused++;
					}
					
					wpstock[m] = 0;
					if(++clr>=num) break;
				}
				// An empty front slot means the stock ran out, so the reload clock starts now.
				if(wpstock[0] == 0){
					wpreloadstart = time;
				}
			}
			else if(i.length==2){
				int num = i[0];
				// A different weapon in slot 0 is charged in place of wpid.
				boolean spwp = (wpstock[0]!=0 && wpid!=0 && wpstock[0]!=wpid);
				int chargewp = spwp ? wpstock[0] : wpid;
				WeaponData weapon = GameSetting.getSetting().getWeapon(chargewp);
				if(num==-1) num = weapon.maxstock;
				// The charge is capped by free space: with maxstock 5, 2 held and num 4, it
				// charges 3 and moves the held two to slots 3 and 4.
				int charge = (weapon.maxstock-countWeapons()<num) ? weapon.maxstock-countWeapons() : num;
				System.arraycopy(wpstock, 0, wpstock, charge, countWeapons());
				for(int m=0;m<charge;m++) wpstock[m] = chargewp;
			}
		}
		return false;
	}
	
	public boolean processWeaponReload(BasicAmpedEvent a_e) {
		return ! restoreWeapons();
	}
	
	public boolean processModifyStatus(StatusModifierEvent a_e) {
		StatusModifier m = StatusModifier.create(a_e.a);
		if(m == null) return false;
		m.id = a_e.mid;
		m.sec = a_e.sec;
		// The array grows by 10 when full; start runs after the lock is released.
		synchronized(this){
			if(modnum>=mods.length) mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, m, 10);
			else mods[modnum] = m;
			modnum++;
		}
		m.start(this);
		return false;
	}
	
	public boolean processModifyStatusEnd(BasicAmpedEvent a_e) {
		if(a_e.args!=null && a_e.args[0] instanceof Object[]){
			Object[] o = (Object[])a_e.args[0];
			// Object[] forms: {mod,key,arg} sets an arg, {mod,key} resets it, {int[],flags} ends
			// each id with bit 1 as interrupt; other shapes do nothing.
			if(o.length == 3 && o[0] instanceof Integer && o[1] instanceof String && o[2] instanceof Integer){
				int mod = ((Integer)o[0]).intValue();
				String key = (String)o[1];
				int arg = ((Integer)o[2]).intValue();
				setArgiStatusModifier(mod, key, arg);
			}
			else if(o.length == 2 && o[0] instanceof Integer && o[1] instanceof String){
				int mod = ((Integer)o[0]).intValue();
				String key = (String)o[1];
				resetArgiStatusModifier(mod, key);
			}
			else if(o.length == 2 && o[0] instanceof int[] && o[1] instanceof Integer){
				int[] m = (int[])o[0];
				int flags = ((Integer)o[1]).intValue();
				boolean interrupt = (flags&1)!=0;
				for(int l=0;l<m.length;l++){
					modifyStatusEnd(m[l], interrupt);
				}
				return false;
			}
		}
		else if(a_e.args!=null && a_e.args[0] instanceof int[]){
			int[] m = (int[])a_e.args[0];
			for(int l=0;l<m.length;l++){
				modifyStatusEnd(m[l]);
			}
			return false;
		}
		else if(a_e.argi<0) resetStatusModifiers();
		else modifyStatusEnd(a_e.argi);
		return false;
	}
	
	private void modifyStatusEnd(int modid){
		modifyStatusEnd(modid, false);
	}
	
	private void modifyStatusEnd(int modid, boolean interrupt){
		StatusModifier mod;
		synchronized(this){
			int i = modifierIndexOf(modid);
			if(i<0) return;
			mod = mods[i];
			modnum--;
			// Closes the gap so mods stays packed in [0, modnum); finish runs outside the lock.
			if(i<modnum) System.arraycopy(mods, i+1, mods, i, modnum-i);
			mods[modnum] = null;
		}
		mod.finish(interrupt);
	}
	
	/**
	 * Returns a snapshot so modifiers may add or remove entries while callers loop.
	 */
	private synchronized StatusModifier[] getMods(){
		StatusModifier[] lmods = new StatusModifier[modnum];
		System.arraycopy(mods, 0, lmods, 0, modnum);
		return lmods;
	}
	
	public boolean applyStatusModifier(int place, int flags, Object arg){
		boolean res = false;
		StatusModifier[] lmods = getMods();
		for(int i=0;i<lmods.length;i++){
			if(lmods[i].modify(place, flags, arg)) res = true;
		}
		return res;
	}
	
	int getStatusModifierValue(int place){
		int val = 0;
		StatusModifier[] lmods = getMods();
		for(int i=0;i<lmods.length;i++){
			// Sums val over modifiers of this type; 0 when there are none.
			if(lmods[i].a.type==place){
				val += lmods[i].a.val;
			}
		}
		return val;
	}
	
	public boolean processChangeSpecial(int npcid, String scp) {
		avoidAttack(200);
		// npcid 0 leaves special mode; if the script fails, special is cleared and the player
		// recovers.
		if(npcid == 0){
			if(stage.isServer()){
				releaseCarryItem(5, 2, "hit_bc");
			}
			boolean b = startScript(scp);
			if(!b){
				setSpecial(0);
				recoverPlayer();
			}
		}
		else{
			if(vehicle != null) rideOffVehicle(false);
			setSpecial(npcid);
			startScript(scp);
		}
		lockactioninterrupt = true;
		return false;
	}
	
	public boolean processMaximizeVoltageRequest() {
		// Only the server in stage mode 16 adds voltage.
		if(stage.isServer()) if(stage.getStageMode() == 16) addVoltage(100);
		return false;
	}
	
	public void processItemClick(BasicAmpedEvent e) {
		return;
	}
	
	public void processStageCamera(BasicAmpedEvent e) {
		return;
	}
	
	public void processParamHP(int hp, Object[] info) {
		// In dungeon mode a player's damage goes to the shared HP and HP itself is left unchanged;
		// info may hold {newHP, alive}, where 0 means dead.
		if(stage.isDungeonMode() && npcid==-1){
			boolean dead = true;
			int newHP;
			if(info!=null && info[0] instanceof Integer[]){
				Integer[] i = (Integer[])info[0];
				newHP = i[0].intValue();
				dead = i[1].intValue()==0;
			}
			else newHP = hp;
			int damage = HP-newHP;
			if(stage.rule!=null){
				int shareHP = stage.rule.getSharedHP();
				if(shareHP!=-1){
					// A surviving player cannot empty the shared pool: shared 100 and damage 150
					// gives 99.
					if(!dead && shareHP-damage<=0) damage = shareHP-1;
					if(shareHP>0 && damage!=0){
						stage.processStageRule(2, this, new Object[]{this, new Integer(damage)});
					}
				}
			}
		}
		else{
			int prevHP = HP;
			HP = hp;
			// A death is recorded only when HP goes from above 0 to 0 or below.
			if(prevHP>0 && HP<=0) {
				rec.deadtime = stage.getTime()-stage.countdownstart;
				rec.diept++;
				rec.score = stage.addDieScore(rec.score);
				stage.processStageRule(0, null, this);
			}
		}
	}
	
	public void processRemoveModel(BasicAmpedEvent e) {
		return;
	}

  int getStatusModifierFlags(int place) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      if (lmods[i].a.type == place)
        return lmods[i].a.flags;
    }

    return -1;
  }

  public void setArgiStatusModifier(int place, String key, int arg) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].setArgi(place, key, arg);
    }
  }

  public void resetArgiStatusModifier(int place, String key) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].resetArgi(place, key);
    }
  }

  public int getArgiStatusModifier(int place, String key) {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      int argi = lmods[i].getArgi(place, key);
      if (argi != -1) return argi;
    }

    return -1;
  }

  public void playerDeadStatusModifier() {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++) {
      lmods[i].dead();
    }
  }

  void updateStatusModifier() {
    if (!stage.isServer()) return;
    if (isDead()) return;
    
	// While getRunningKFrame() returns a value, three modifier states are forced. Modifier expiry,
	// pinch regeneration and accumulated damage are all skipped for that call.
	if (getRunningKFrame()!=null) {
		applyStatusModifier(153, 1, null);
		applyStatusModifier(137, 0, null);
		applyStatusModifier(174, 0, null);
		return;
	}

    StatusModifier[] lmods = getMods();
    // At most one finished modifier is removed per call; any others that have finished wait for
    // later updates. The index advances only past modifiers whose update() still returns true.
    for(int i=0; i<lmods.length;) {
      // remove the first modifier that has finished
      if (lmods[i].update()) { i++; continue; }

      if (lmods[i].lockOnFinish()) sendLock();
      sendEvent(BasicAmpedEvent.create(getID(), 115, lmods[i].id));
      break;
    }

    // pinch HP regeneration, otherwise apply accumulated damage
    if ((HP < 250) && (pinchHP > 0)) {
      // Regeneration starts 5000 after HP is first seen below 250 with pinchHP left. After that it
      // adds 30 every 3000 and takes 30 from pinchHP. Example: HP 200 goes to 230, then to 260.
      // The second step sees 230 + 30 >= 250 and clears the timer.
      if (pinchHPtime == 0) {
        pinchHPtime = time + 5000;
      } else if (pinchHPtime <= time) {
        pinchHPtime = time + 3000;
        if (HP + 30 >= 250) pinchHPtime = 0;
        sendEvent(BasicAmpedEvent.create(getID(), 34, HP + 30));
        pinchHP -= 30;
      }
    } else if ((accumdamage != 0) && (HP > 10)) {
      // Accumulated damage never takes HP below 10: with HP 100 and 120 pending, 10 is sent. While
      // HP is 10 or less, the pending damage is kept and not applied.
      sendEvent(BasicAmpedEvent.create(getID(), 34,
        Math.max(10, HP - accumdamage)));
      accumdamage = 0;
    }

    if (seqs.isEmpty()) {
      applyStatusModifier(38, 0, null);
      applyStatusModifier(153, 0, null);
    }
  }

  void removeStatusModifierType(int actiontype) {
    removeStatusModifierType(actiontype, null, -1);
  }

  void removeStatusModifierType(int actiontype, AbilityData a) {
    removeStatusModifierType(actiontype, a, -1);
  }

  void removeStatusModifierType(int actiontype, AbilityData a, int f) {
    int[] t = null;
    int c = 0;
    boolean lock = false, interrupt = true;

    StatusModifier[] lmods = getMods();
    for(int i=lmods.length-1; i>=0; i--) {
      if ((a != null) && (!a.compare(lmods[i].a))) continue;
      // When a is given, only a.compare decides and actiontype is ignored. Without a, the type
      // must match, and the flags must match too unless f is -1.
      if ((a == null) && (f == -1)) {
        if (lmods[i].a.type != actiontype) continue;
      } else if (a == null) {
        if (lmods[i].a.type != actiontype) continue;
        if (lmods[i].a.flags != f) continue;
      }
      // The scan runs backwards, so the first match at index i leaves at most i+1 matches and t
      // cannot overflow.
      if (t == null) t = new int[i+1];
      t[c++] = lmods[i].id;
      if (!lock) lock = lmods[i].lockOnFinish();
    }

    if (c > 0) {
      int flags = interrupt?1:0;
      if (lock) sendLock();

      if (c == 1)
        sendEvent(BasicAmpedEvent.create(getID(), 115,
          new Object[]{new int[]{t[0]}, flags}));
      else {
        int[] rm = t;
        if (c < t.length) {
          rm = new int[c];
          System.arraycopy(t, 0, rm, 0, c);
        }
        sendEvent(BasicAmpedEvent.create(getID(), 115,
          new Object[]{rm, flags}));
      }
    }
  }

  synchronized void resetStatusModifiers() {
    StatusModifier[] lmods = getMods();
    modnum = 0;
    for(int i=0; i<lmods.length; i++) {
      if (lmods[i] != null) lmods[i].finish();
    }

    resetStatusModifiers(0);
  }

  synchronized void resetPlayerStatusModifiers() {
    StatusModifier[] lmods = getMods();
    modnum = 0;
    for(int i=0; i<lmods.length; i++)
      lmods[i].resetPlayer();

    resetStatusModifiers(0);
  }

  private void resetStatusModifiers(int ofs) { resetStatusModifiers(ofs, false); }

  private synchronized void resetStatusModifiers(int ofs, boolean addcheck) {
    int num = ofs;
    for(int l=0; l<psd.abilitynum; l++) {
      StatusModifier m = StatusModifier.create(psd.ability[l]);
      // With addcheck set, reset-enabled abilities are skipped because resetStaticStatusModifiers
      // has already kept them in place. When the array is full it grows by 10 slots.
      if ((m != null) && ((!addcheck) || (!m.resetEnabled()))) {
        m.id = -1; m.sec = 0;
        m.start(this);

        if (num >= mods.length)
          mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, m, 10);
        else
          mods[num] = m;

        num++;
      }
    }

    for(int l=num; l<mods.length; l++)
      mods[l] = null;

    modnum = num;
  }

  synchronized void resetStaticStatusModifiers() {
    int oldnum = modnum;
    modnum = 0;

    int num = 0;
    for(int i=0; i<oldnum; i++) {
      // Modifiers with an assigned id, or that are reset-enabled, are compacted to the front. All
      // others are finished and then rebuilt from psd.ability.
      if ((mods[i].id != -1) || (mods[i].resetEnabled())) {
        mods[i].reset();
        mods[num++] = mods[i];
      } else {
        mods[i].finish();
      }
    }

    resetStatusModifiers(num, true);

    for(int i=0; i<modnum; i++)
      mods[i].resetAfterProcess();
  }

  synchronized int modifierIndexOf(int mid) {
    for(int l=0; l<modnum; l++)
      if (mods[l].id == mid) return l;
    return -1;
  }

  public StatusModifier[] getStatusModifiers(int actiontype) {
    ArrayList a = new ArrayList();
    synchronized(this) {
      for(int l=0; l<modnum; l++)
        if (mods[l].a.type == actiontype)
          a.add(mods[l]);
    }
    // Returns null, not an empty array, when nothing matches.
    return (a.size() > 0)
      ? (StatusModifier[])a.toArray(new StatusModifier[a.size()])
      : null;
  }

  public StatusModifier[] getStatusModifiers() {
    ArrayList a = new ArrayList();
    synchronized(this) {
      for(int l=0; l<modnum; l++)
        a.add(mods[l]);
    }
    return (a.size() > 0)
      ? (StatusModifier[])a.toArray(new StatusModifier[a.size()])
      : null;
  }

  public int nextModifierID() {
    int i;
    // Returns the smallest positive id not in use. Ability modifiers carry id -1 and never block
    // an id.
    for(i=1; modifierIndexOf(i)>=0; i++);
    return i;
  }

  public void ringoutTargetStatusModifier() {
    StatusModifier[] lmods = getMods();
    for(int i=0; i<lmods.length; i++)
      lmods[i].ringoutTarget();
  }

  public void setAbility(AbilityData a, int sec, int flags) {
    if (!getStage().isServer()) return;

    // Flag bits: 1 applies even if the type is already present, 2 first removes modifiers equal to
    // a, 4 allows an equal modifier to exist already, and 8 first removes every modifier of a's
    // type. Bit 2 wins over bit 8.
    boolean overset      = ((flags & 1) != 0);
    boolean replace      = ((flags & 2) != 0);
    boolean duplicate    = ((flags & 4) != 0);
    boolean replacetype  = ((flags & 8) != 0);

    if ((!overset) && (hasModifier(a.type))) return;
    if ((!duplicate) && (compareModifier(a))) return;

    sendLock();

    if (recentAttacker instanceof PlayerModel) {
      PlayerModel attacker = (PlayerModel)recentAttacker;
      a.dmgLv = attacker.psd.level;
    }

    if (replace)
      removeStatusModifierType(a.type, a);
    else if (replacetype)
      removeStatusModifierType(a.type);

    sendEvent(StatusModifierEvent.create(this, nextModifierID(), a, sec));
  }

  synchronized boolean hasModifier(int actiontype) {
    for(int l=0; l<modnum; l++) {
      if (mods[l].a.type == actiontype) return true;
    }

    return false;
  }

  synchronized boolean compareModifier(AbilityData a) {
    if (a == null) return false;
    for(int l=0; l<modnum; l++) {
      if (a.compare(mods[l].a)) return true;
    }

    return false;
  }

  private int pacount = 0;

  public boolean sendEvent(AmpedEvent e) {
    if (e instanceof PlayerActionEvent) {
      PlayerActionEvent pae = (PlayerActionEvent)e;
      if (((pae.id == 11) || (pae.id == 12)) && (pae.option2 == 0)) {
        pacount++;
        // Only every 12th action event with id 11 or 12 and option2 0 is stamped with the server
        // time reduced modulo 1296000000. The counter counts only those events.
        if (pacount % 12 == 0) {
          pae.option2 = (int)(ServerTime.getTimeSince2000() % 1296000000L);
        }
      }
    }

    stage.sendEvent(e);

    if (con instanceof StageConnector.Remote)
      con.sendToServer(e);
    return false;
  }

  public void sendLock() {
    if (entry != null) entry.sendLock();
  }

  public void sendVanish(boolean b) {
    // A call that leaves the value unchanged sends no event.
    if (this.vanish == b) return;
    this.vanish = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendBattleOff(boolean b) {
    if (this.battleoff == b) return;
    this.battleoff = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendControllable(boolean b) {
    if (this.controllable == b) return;
    this.controllable = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendVisible(boolean b) {
    if (this.visible == b) return;
    this.visible = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendLayerCol(boolean b) {
    if (this.layercol == b) return;
    this.layercol = b;
    sendFlags(controllable, vanish, battleoff, visible, layercol);
  }

  public void sendFlags(boolean ctr, boolean vns, boolean bto, boolean vis, boolean lcol) {
    // Example: controllable and visible give 1 | 8 = 9.
    int i = (ctr ? 1 : 0)|(vns ? 2 : 0)|(bto ? 4 : 0)|(vis ? 8 : 0)|(lcol ? 0x10 : 0);
    sendEvent(BasicAmpedEvent.create(getID(), 49, i));
  }

  public boolean sendScript(String name, int argi, Object argv) {
    int id = getKMethodID(name);
    if (id >= 0) {
      sendEvent(PlayerScriptEvent.create(this, id, argi, argv));
      return true;
    }

    return false;
  }

  public void collisionMask(int mask) { this.colmask = mask; }

  Rect3D lyrbnd = null;

  public float preMove(Vector3D _v, float fdt, Polygon[] p) {
    v.set(_v).scale(fdt);
    float lensq = v.lengthSq();
    if (lensq <= 0.000001f) return 1;

    Vector3D ret = _move(pos.x, pos.y + coly, pos.z, colr, true, v, p, false, false);
    if ((ret.equals(0,0,0))) return 1;
    float lensq2 = ret.lengthSq();
    // The ratio uses squared lengths, so if ret has half the length of the move, the result is 1 -
    // 0.25 = 0.75. Moves of length 0.001 or less return 1.
    return 1.0f - (lensq2 / lensq);
  }

  public Vector3D move(Vector3D _v, float fdt, Polygon[] p) {
    return move(_v, fdt, p, false);
  }

  public Vector3D move(Vector3D _v, float fdt, Polygon[] p, boolean
    abscorrect)
  {
    // colvec is the push left by another body on the previous move. It is dropped when keeppos is
    // set.
    if (!psd.keeppos)
      v.set(_v).scale(fdt).add(colvec);
    else
      v.set(_v).scale(fdt);

    if (!prsvec.equals(0,0,0)) {
      // The pending push is applied at no more than length fdt per call, and the rest is kept.
      // Example: length 3 with fdt 0.5 adds 0.5 and leaves 2.5.
      float len = prsvec.length(), pv = 1.0f * fdt;
      if (len < pv) {
        v.add(prsvec);
        prsvec.set(0,0,0);
      } else {
        v.add(prsvec.x*pv/len, prsvec.y*pv/len, prsvec.z*pv/len);
        prsvec.scale((len-pv)/len);
      }
    }

    movedvec = 1;

    // update the collision box
    updateBounds();

    if ((!stage.isLoungeMode()) && ((colmask&1) != 0) && (!isDead()) &&
        (!vanish) && (!psd.keeppos)) {
      AmpedModel[] am = stage.getModels(colbnd, v);
      contactBody = false;
      GameSetting set = GameSetting.getSetting();
      // The model list ends at the first null entry.
      for(int l=0; (l<am.length) && (am[l] != null); l++) {
        if (am[l] == this) continue;
        if (!(am[l] instanceof PlayerModel) && !(am[l] instanceof ItemModel)) continue;

        Rect3D colrect = null;

        if (am[l] instanceof PlayerModel) {
          PlayerModel pm = (PlayerModel)am[l];
          if (pm.isDead() || pm.vanish) continue;
          if ((pm.colmask&1) == 0) continue;
          if (pm.holder != null) continue;

          // skip members of the same group if either NPC avoids its group
          boolean avoidgroup = (set.getNPCInfo(getNPCID()) != null) &&
                set.getNPCInfo(getNPCID()).avoidgroup;
          if ((!avoidgroup) && (set.getNPCInfo(pm.getNPCID()) != null) &&
              set.getNPCInfo(pm.getNPCID()).avoidgroup)
            avoidgroup = true;
          if (avoidgroup && (pm.getGroup() == this.getGroup())) continue;
          colrect = pm.colbnd;
        } else if (am[l] instanceof ItemModel) {
          ItemModel im = (ItemModel)am[l];
          if ((im.stage.isLoungeMode()) || im.isDead() || (!im.movecollisionenable)) continue;
          colrect = im.envbox;
        }

        if (colrect != null) {
          // With a -0.04 margin the bodies already overlap, so they are pushed apart rather than
          // swept. Example: fdt 0.016 gives spd 0.8. A depth of 0.5 gives s = 0.5 * 0.8 = 0.4 and
          // a push of length 0.2.
          float t = colrect.checkXZ(colbnd, -0.04f, v3_2);

          if (t >= 0) {
            t = colrect.checkXZ(colbnd, 0, v3_2);
            float len = v3_2.length();
            float spd = Math.min(0.1f, fdt) * 50f;
            float s = (1 - (len > 0.9f ? 0.9f : len)) * spd;
            s = Math.min(s, 1);
            v3_2.normalize().scale(len * s);
          } else
            t = colrect.checkXZ(colbnd, v, v3_2);

          if (t != -1) {
            // During a tech the move is only shortened along x and z. Otherwise this body takes
            // most of the separation, and the other body gets 15% in the opposite direction
            // through its colvec on its own next move.
            if (currenttech != null)
              v.mult(t, 1, t);
            else {
              v.add(v3_2.x * 0.8f, 0, v3_2.z * 0.85f);
              if (am[l] instanceof ItemModel)
                ((ItemModel)am[l]).colvec.set(-v3_2.x * 0.15f, 0,
                  -v3_2.z * 0.15f);
              else if (am[l] instanceof PlayerModel)
                ((PlayerModel)am[l]).colvec.set(-v3_2.x * 0.15f, 0,
                  -v3_2.z * 0.15f);
            }
            contactBody = true;
          }
        }
      }
    }

    float lensq = v.lengthSq();
    if (lensq <= 0.000001f) return v3_3.set(0, 0, 0);

    // The requested move is saved here because v is reset to _v below, and movedvec needs it.
    float vx = v.x, vy = v.y, vz = v.z;
    Vector3D ret = _move(pos.x, pos.y + coly, pos.z, colr, true, v, p, true, abscorrect);
    v.set(_v);
    // colvec is cleared so that a push is applied only once.
    colvec.set(0, 0, 0);

    if(!layercol)
      pos.add(-ret.x,0,-ret.z);

    // keep the collision box inside the current layer bounds
    if (layercol) {
      Rect3D r = r_1;

      String layerswitch = stage.getStageData().getParam("layerswitch");
      if ((layerswitch != null) && (layerswitch.equals("room") ||
          layerswitch.equals("shrine"))) {

        // Room and shrine stages clamp to the bound found by inBound. Other stages fall back to
        // the nearest layer bound, and skip clamping when there is none.
        if (!inBound(r)) r = null;
      } else {

        AmpedStageData.Layer lyr = (AmpedStageData.Layer)stage.data.layers.get(stage.getLayerIndexAt());
        if (!inBound(r, lyr.bounds)) {
          int n = lyr.nearest(1, pos.x, pos.y, pos.z);
          if (n < 0) r = null;
          else r = (Rect3D)lyr.bounds.get(n);
        }
      }

      if (r != null) {
        Rect3D cb = colbnd;
        // Each correction moves pos and the box together, and is added to ret. x and z are clamped
        // on both sides, y only at the top.
        if (cb.x - cb.r < r.x - r.r) {
          float dx = (r.x - r.r) - (cb.x - cb.r);
          pos.x += dx; cb.x += dx;
          ret.x += dx;
        }
        if (cb.x + cb.r > r.x + r.r) {
          float dx = (r.x + r.r) - (cb.x + cb.r);
          pos.x += dx; cb.x += dx;
          ret.x += dx;
        }
        if (cb.y + cb.s > r.y + r.s) {
          float dy = (r.y + r.s) - (cb.y + cb.s);
          pos.y += dy; cb.y += dy;
          ret.y += dy;
        }
        if (cb.z - cb.t < r.z - r.t) {
          float dz = (r.z - r.t) - (cb.z - cb.t);
          pos.z += dz; cb.z += dz;
          ret.z += dz;
        }
        if (cb.z + cb.t > r.z + r.t) {
          float dz = (r.z + r.t) - (cb.z + cb.t);
          pos.z += dz; cb.z += dz;
          ret.z += dz;
        }
      }
    }

    if (!ret.equals(0,0,0)) {
      float rx = vx, ry = vy, rz = vz;
      float len2 = (float)Math.sqrt(rx*rx + ry*ry + rz*rz);
      // movedvec is 1 minus the share of the requested move reported in ret. Example: a request of
      // length 2 with ret of length 0.5 gives 0.75.
      if ((len2 < 0.0001f) && (len2 > -0.0001f)) {
        movedvec = 1;
      } else {
        float len1 = (float)Math.sqrt(ret.x*ret.x + ret.y*ret.y + ret.z*ret.z);
        movedvec = 1 - len1 / len2;
      }
    }

    return ret;
  }
	
	
	/** 
	 * このPlayerを含むLayerBoundsを合成した領域を求めます。<br>
	 * 
	 * @param r 合成した領域の書き込み先。
	 * @param bounds 判定対象のLayerBoundsのリスト。
	 * @return このPlayerを含むLayerBoundsがあった場合にはtrue、そうでない場合にはfalse。 */
	private boolean inBound(Rect3D r, ArrayList bounds){
		// The result is all zeros when no bound matches. Only bounds with flag bit 1 that contain
		// envbox count. The first match is copied and later matches are merged in.
		r.z = r.y = r.x = 
		r.t = r.s = r.r = 0.0f;
		boolean in = false;
		for(int l=0; l<bounds.size(); l++){
			AmpedStageData.LayerBounds b = (AmpedStageData.LayerBounds)bounds.get(l);
			if((b.flags & 1) != 0 && b.contains(envbox)){
				if(in){
					r.expand(b);
				}else{
					r.set(b);
					in = true;
				}
			}
		}
		return in;
	}
	
	/** 
	 * 全てのLayerについて、このPlayerを含むLayerBoundsを合成した領域を求めます。<br>
	 * 
	 * @param r 合成した領域の書き込み先。
	 * @return このPlayerを含むLayerBoundsがあった場合にはtrue、そうでない場合にはfalse。 */
	private boolean inBound(Rect3D r){
		r.set(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
		boolean in = false;
		for(int i=0; i<stage.data.layers.size(); i++){
			AmpedStageData.Layer lyr = (AmpedStageData.Layer)stage.data.layers.get(i);
			// r_2 is a shared scratch rect, so these two methods must not be nested or called
			// concurrently.
			if(inBound(r_2, lyr.bounds)){
				if(in){
					r.expand(r_2);
				}else{
					r.set(r_2);
					in = true;
				}
			}
		}
		return in;
	}
	
	/** 
	 * このPlayerModel自身に対してHit判定を行い、攻撃を受けるか/相手を受け止めるかの処理を行います。<br>
	 * 
	 * @param m 相手となるModel群。 */ 
	public void playerCheck(AmpedModel[] m){
		// 自分について判定するものがないので無視
		if(!vanish && (colmask & 1) != 0 && !isDead()) return;
		return;
	}
	
	/** 
	 * Ringoutの判定を有効化/無効化するためのメソッドです。
	 * 
	 * @param b 区域判定を有効にする際はtrue、無効にする際にはfalse */
	@Override
	public void ringoutCheck(boolean b){
		ringoutcheck = b;
	}
	
	/** 
	 * Ringoutの判定を行います。
	 * 
	 */
	public void ringoutCheck(){
		if(!ringoutcheck) return;
		
		// Only the server applies ringout damage. A client only nudges its own living player.
		if(stage.isServer()){
			if(!stage.ringContains(pos)) ringout();
		}else{
			if(isMyPlayer() && !isDead()){
				if(!stage.ringContains(pos)){
					//クライアントっぽく動く
					long st = System.currentTimeMillis();
					// The first out-of-ring frame starts a 1-second wait for the server's
					// position. If the wait expires, the current position is sent again and the
					// next wait is 5 seconds. Returning inside the ring resets the timer to -1.
					if(clientringouttime == -1){
						//時間設定
						clientringouttime = st + 1000L;
					}else if(clientringouttime <= st){
						//応答まで時間がかかっているみたい
						setPosition(pos.x, pos.y, pos.z);
						clientringouttime = st + 5000L;
					}
				}else{
					clientringouttime = -1;
				}
			}
		}
	}
	
	/**
	 * 選手の座標を設定するイベントを送信します。<br> */  
	void setPosition(float x, float y, float z){
		PlayerActionEvent pe = PlayerActionEvent.create3(this, 24, 
				2, x, y, z);
		sendEvent(pe);
	}
		
	/** 
	 * 選手が場外に出ている場合の処理です。<br>
	 * HPの削減・fall frame の実行などを行います。
	 */
	void ringout(){
		// 同じ会場へ接続されているClientをロック状態にする。
		sendLock();
		
		// 場外判定を無効にする。
		ringoutcheck = false;
		
		// The hold partner becomes the recent attacker, which credits the kill. The credit is
		// cleared when getTeamAttack returns 1.
		if(holding != null){
			holding.recentAttacker = holding.getTeamAttack(this) == 1 ? null : this;
		}
		if(holder != null){
			recentAttacker = getTeamAttack(holder) == 1 ? null : holder; 
		}
		// 場外のダメージを計算する。
		int oldhp = HP;
		int dmg = (ctr instanceof AiController && !stage.isTournamentTrainingMode())? 100 : 200;
		dmg = stage.getRingoutDamage(dmg);
		
		Object[] ability = new Object[2];
		applyStatusModifier(84, 0, ability);
		int abrate = ability[0] instanceof Integer ? ((Integer)ability[0]).intValue() : 0;
		String abscp = ability[1] instanceof String ? (String)ability[1] : null;
		if(applyStatusModifier(140, 0, ability)){
			abrate += ((Integer)ability[0]).intValue();
		}
		int[] i = new int[1];
		if(applyStatusModifier(131, 0, i)){
			abrate += i[0];
		}
		// The damage rate is a percentage and never drops below 20. For example, an ability sum of
		// -30 and abrate of -10 give a rate of 60, so a 200 base becomes 120. A sum of -150 still
		// leaves 20, so the same base becomes 40.
		int rate = Math.max(20, 100+psd.sumAbility(18)+abrate);
		// Multiplying before dividing keeps integer precision: 200*60/100 is 120.
		dmg = dmg*rate/100;
		
		// room ruleに応じてダメージ補正
		if(stage.rule != null && abrate != -100) dmg = stage.rule.getRingoutDamage(dmg, HP);
		
		// HP補正
		int sharedHP = stage.rule != null ? stage.rule.getSharedHP() : -1;
		int prevSharedHP = sharedHP;
		if(!HPshare){
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
			// An immortal NPC keeps at least 1 HP and every other player at least 0. With shared
			// HP this player's own HP is left unchanged.
			HP = Math.max(ni != null && ni.immortal ? 1 : 0, HP-dmg);
		}else{
			sharedHP = Math.max(0, sharedHP-dmg);
		}
		
		String abringoutscp = null;
		// 復活のチェックをします。
		if((HP == 0 || (HPshare && sharedHP == 0)) && abilityReviveEnabled()){
			int revhp = 10;
			Object[] os = new Object[3];
			// Slot 0 defaults to a revive HP of 10. Slot 2 is still null here. Modifier 133 may
			// overwrite both.
			os[0] = 10;
			os[2] = abringoutscp;
			Object[] o = os;
			if(applyStatusModifier(133, 0, o)){
				revhp = ((Integer)o[0]).intValue();
				abringoutscp = (String)o[2];
			}
			
			// 復活時の体力は最低10。
			revhp = Math.max(10, revhp);
			if(!HPshare){
				int sethp = revhp;
				// RoomRuleがあれば適用
				if(stage.rule != null) sethp = stage.rule.getGutsHP(sethp);
				HP = sethp;
			}else{
				sharedHP = revhp;
			}
			gutsnum = 0;
		}
		
		if(HPshare){
			// The value reported is the net change in shared HP, including any revive. For
			// example, 50 minus 200 clamps to 0, a revive sets it to 10, and 40 is reported.
			stage.processStageRule(2, this, new Object[]{this, new Integer(prevSharedHP-sharedHP)});
		}
		// スクリプトを実行する。
		String ringoutscp;
		// Script priority is the revive ability script, then the ringout ability script from
		// modifier 84, then the stage default.
		if(RaldelinUtil.isNotEmpty(abringoutscp)){
			ringoutscp = abringoutscp;
		}else if(RaldelinUtil.isNotEmpty(abscp)){
			ringoutscp = abscp;
		}else{
			ringoutscp = stage.ringoutscp;
		}
		
		// Without a vehicle the script goes out as a method ID. With a vehicle it goes out as a
		// name.
		if(vehicle == null){
			sendEvent(PlayerRingoutEvent.create(this, HP, getKMethodID(ringoutscp)));
		}else{
			sendEvent(PlayerRingoutEvent.create(this, HP, ringoutscp));
		}
		
		// ひとまずHPが0の時に「撃破」にする。
		if(oldhp > 0 && HP == 0){
			if(recentAttacker instanceof PlayerModel){
				// RoomRuleで撃破を取れない環境であれば、撃破を稼がせない
				PlayerModel rap = (PlayerModel)recentAttacker;
				if(stage.rule == null){
					rap.rec.killpt++;
				}else if(stage.rule.countRingoutKill(rap, this)){
					rap.rec.killpt++;
					// 撃破ボーナスをDogfightEvent経由でClientへ送る。
					double[] d = stage.rule.getAttackPoint(this, rap, stage.rule.getKillBonus(), 
						true, true);
					if(d != null){
						rap.rec.score += d[1] * d[2];
						stage.sendDogfightEvent(new Object[]{
							new Integer((int)d[0]), new Float((float)d[1]), new Float((float)d[2]), 
								new Integer((int)d[3])});
					}
				}
			}
			// The death time is measured from the countdown start.
			rec.deadtime = stage.getTime()-stage.countdownstart;
			rec.diept++;
			rec.score = stage.addDieScore(rec.score, !(recentAttacker instanceof PlayerModel)
				, stage.sameTeam(getGroup(), recentAttacker));
			// room ruleへ通知
			stage.processStageRule(0, recentAttacker, this);
		}
		// The hold is released only after attacker attribution above has used holder and holding.
		holdTarget(false);
		if(ctr instanceof CtrManager){
			((CtrManager)ctr).setConductStep(2);
		}
	}
	
	/** 
	 * 選手の足と与えられたPolygonの平面がHit判定を行います。<br>
	 * 判定がHitした場合は選手の座標をHitした位置まで強制的に移動します。
	 * 
	 * @param p チェック対象となる複数のPolygon。通常は地面として登録されているPolygon群を指定します。 */
	public boolean groundCheck(float margin, Polygon[] p){
		return groundCheck(margin, pos.y, p);
	}
	
	/** 
	 * 選手の足と与えられたPolygonの平面がHit判定を行います。<br>
	 * 判定がHitした場合は選手の座標をHitした位置まで強制的に移動します。
	 * 
	 * @param p チェック対象となる複数のPolygon。通常は地面として登録されているPolygon群を指定します。 */
	public boolean groundCheck(float margin, float prevy, Polygon[] p){
		boolean grounded = false;
		// py is the top of the foot probe and len is its signed downward length. For example,
		// prevy 1.0, footy 0.5, pos.y 0.8, footlen 0.5 and margin 0.1 give py 1.5 and len -0.8, so
		// the probe reaches 0.7.
		float py = prevy+footy;
		float len = pos.y-prevy-footlen-margin;
		Polygon g, cand;
		// This sentinel lets any real hit win the first comparison.
		float maxy = -100000.0f;
		
		// Four probes sit at the corners of a square with half-width 0.09*scale, which is 0.18
		// across at scale 1. The highest ground found wins.
		float footwidth = 0.09f * psd.scale;
		g = cand = groundCheck(pos.x-footwidth, py, pos.z-footwidth, len, p, v3_1);
		if(cand != null) maxy = v3_1.y;
		cand = groundCheck(pos.x+footwidth, py, pos.z-footwidth, len, p, v3_1);
		if(cand != null && v3_1.y > maxy){
			g = cand;
			maxy = v3_1.y;
		}
		cand = groundCheck(pos.x+footwidth, py, pos.z+footwidth, len, p, v3_1);
		if(cand != null && v3_1.y > maxy){
			g = cand;
			maxy = v3_1.y;
		}
		cand = groundCheck(pos.x-footwidth, py, pos.z+footwidth, len, p, v3_1);
		if(cand != null && v3_1.y > maxy){
			g = cand;
			maxy = v3_1.y;
		}
		
		// 地面が見つかった場合。
		if(g != null){
			groundparts = stage.getStageParts(g.id);
			groundpoly = g;
			grounded = true;
		}
		
		// A flying player whose probe reaches down to its altitude lands on the altitude, provided
		// it is above any ground found. No part or polygon is recorded in that case.
		if(psd.isFlying() && py+len <= psd.altitude && psd.altitude > maxy){
			// 高空にいる場合。
			grounded = true;
			v3_1.y = psd.altitude;
			maxy = v3_1.y;
			groundparts = null;
			groundpoly = null;
		}
			
		if(grounded){
			if(stage.isLoungeMode()){
				// In lounge mode the height eases 40% of the way toward the target each call
				// instead of snapping.
				pos.y = pos.y*0.6f+(v3_1.y-footy+footlen)*0.4f;
			}else{
				pos.y = v3_1.y;
			}
			return true;
		}else{
			// In lounge mode, a player with no NPC ID outside stage mode 9 sinks 0.1 per call
			// while ungrounded.
			if(stage.isLoungeMode() && stage.getStageMode() != 9 
							&& getNPCID() == -1){
				pos.y -= 0.1f;
			}
			return false;
		}
	}
	
		
	/** 
	 * 選手に何らかの攻撃・Hit判定を実行します。
	 * 
	 * @param type Hit対象となる攻撃のタイプを定数値で指定します。
	 * @return 現在のstateに抵触するHit判定入力を行い、Hitした場合はtrue。 */
	@Override
	public boolean check(int type){
		// A vanished or dead player, or one whose colmask shares no bit with type, cannot be hit.
		if(vanish || (type & colmask) == 0 || isDead()) return false;
		return true;
	}
	
	/** 
	 * 選手が攻撃の対象になれる状態かどうかを返します。
	 * 
	 * @return 判定の対象で、攻撃回避時間を過ぎている場合にはtrue。 */
	public boolean checkConduct(){
		if(!check(255)) return false;
		// An attack is ignored while avoidattacktime is still ahead of the internal time.
		if(avoidattacktime > time) return false;
		return true;
	}
    
    @Override
    public float check(Rect3D r, Vector3D w, Vector3D result, int type){
        if(vanish || (type & colmask) == 0 || isDead()) return -1.0f;
		return colbnd.check(r, w, result);
    }
    
    /** 
	 * 選手の足の判定領域と指定した領域のHit判定を行います。
	 * 
	 * @param r 判定対象の領域。
	 * @param result 判定結果の書き込み先。
	 * @param type 判定のタイプ。
	 * @return 判定の対象外の場合は-1。 */
	@Override
	public float check(Rect3D r, Vector3D result, int type){
		if(vanish || (type & colmask) == 0 || isDead()) return -1.0f;
		return colbnd.check(r, result);
	}
	
	/** 
	 * 乗り物の搭乗処理を行います。 */
	public void doRideOn(){
		if(!stage.isServer()) return;
		if(vehicle != null) return; //すでに乗ってます
		AmpedModel m = stage.getModel(scpargi);
		if(!(m instanceof ItemModel) || !((ItemModel)m).isPickable()){
			if(m == null) getStage().sendEvent(
				BasicAmpedEvent.create(scpargi, 71));
			return; 
		}
		ItemModel im = (ItemModel)m;
		if(im.ctx == null) return;
		VehicleData vd = GameSetting.getSetting().getVehicle(im.ctx.vehicleid);
		if(vd == null) return;
		// 選手のタイプでequipableattrを分けるタイプのVehicle。
		if(vd.equipableattr != 0 && (vd.equipableattr & (1<<psd.baseattr)) == 0){
			Vector3D w = rot.transform(new Vector3D(0.0f, 0.0f, -1.0f));
			BasicAttack ap = new BasicAttack(0.30f, 100, 0.01f);
			ap.hitscp = RaldelinUtil.isNotEmpty(vd.rejecthitscp) ? vd.rejecthitscp : "hit_ba";
			ap.hitefx = vd.rejecthitefx;
			ap.selfhit = true;
			ap.ignoreguard = true;
			PlayerModel last = stage.getPlayerForModelID(im.ctx.lastowner);
			// The attack starts 0.05 units opposite the rotated -Z direction. The damage is
			// credited to the item's last owner when one exists, otherwise to this player.
			giveDamage(ap, new Vector3D(w).scale(-0.05f).add(pos), w, last != null ? last : this);
			return;
		}
		stage.sendEvent(BasicAmpedEvent.create(im.getID(), 66));
		
		sendLock();
		
		//使い魔・スロウワーの場合の向きを持たせるようにする。
		im.ctx.HP = im.HP;
		if(vd.parts != 18){
			sendEvent(BasicAmpedEvent.create(getID(), 50, im.ctx));
		}else{
			if(im.itemdata.basetype == 4 && im.stageEntry != null){
				// stageEntry.dir is in degrees and is converted to radians.
				im.dir = KMath.D2R(im.stageEntry.dir);
			}
			sendEvent(BasicAmpedEvent.create(getID(), 50, 
				new Object[]{im.ctx, new Position(
				im.pos.x, im.pos.y, im.pos.z, im.dir)}));
		}
	}
	
	/** 
	 * 選手のアクションを設定します。<br>
	 * 攻撃によるAbort・AttacKeyin指定などの場合の参照パラメータを省略した時に呼び出されます。<br>
	 * 
	 * @param aid 設定したいアクションのID */
	public void setViewAction(int aid){
		setViewAction(aid, 0, 1.0f);
	}
	
	/** 
	 * 選手のアクションを設定します。<br>
	 * 攻撃によるAbort・AttacKeyin指定などの場合の参照パラメータを省略した時に呼び出されます。<br>
	 * 
	 * @param subid (Hiti/Abort/PopFix)の場合の参照パラメータ。<br>
	 * 1 : 自身(Gavity)の方向に攻撃者がいる場合。<br>
	 * 0 : 自身の正面に攻撃者がいる場合 */	
	public void setViewAction(int aid, int subid, float spd){
		setViewAction(aid, subid, spd, 0.0f);
	}
	
	/** 
	 * 選手のアクションを設定します。<br>
	 * 選手状態などからの呼び出しの際は、このメソッドが利用されます。<br>
	 * 
	 * @param subid (Hiti/Abort/PopFix)の場合の参照パラメータ。<br>
	 * 1 : 自身(Gavity)の方向に攻撃者がいる場合。<br>
	 * 0 : 自身の正面に攻撃者がいる場合<br>
	 * (Release or aid == 0 の場合流し込みのリマップ率。)<br>
	 * @param spd アクションを再生する際の再生保管速度。1で標準速度。 */
	public void setViewAction(int aid, int subid, float spd, float rate){
	}
	
	/** 
	 * 選手の現在の位置・向きを返します。
	 * 
	 * @param p 選手の位置・向きの書き込み先。<br>
	 * @return 引数のPositionオブジェクト。 */
	public Position getPosition(Position p){
		// The target direction todir is returned, not the current dir.
		p.set(pos, todir);
		return p;
	}
	
	/** 
	 * 選手の位置向きを直接設定します。<br>
	 * 
	 * @param p 選手の位置と向きを内包するPositionオブジェクト。 */
	public void setPosition(Position p){
		// A position set on an NPC is ignored in move-enabled lounge mode.
		if(isNPC() && getStage().isMoveEnabledLoungeMode()) return;
		pos.set(p);
		dir = todir = KMath.unitdir(p.dir);
		updateMatrix();
		updateBounds();
	}
	
	/** 
	 * 選手の現在の重力係数を設定します。<br>
	 * 
	 * @param g 現在有効なG。 
	 * @param b 落下などで重力が自然に0に戻る際に、SpecialState(General)に戻すかどうかのフラグ。<br>
	 * trueの場合にはGeneralにならない。 */
	public void setG(float g, boolean b){
		scpG = g;
		disableactG = b;
	}
	
	/** 
	 * 着地時に呼び出すスクリプトを設定します。<br>
	 * スクリプトを呼び出し、1フレーム後に着地モーションが起動されます。
	 * 
	 * @param scp 着地時に呼び出すスクリプトの名前。 */
	public void setLandScript(String scp){
		setLandScript(scp, false);
	}
	
	/** 
	 * 着地時に呼び出すスクリプトを設定します。<br>
	 * スクリプトを呼び出し、1フレーム後に着地モーションが起動されます。
	 * 
	 * @param scp 着地時に呼び出すスクリプトの名前。
	 * @param avoidtime 着地時にAbortなどの自動攻撃から解放されるIgnore時間を指定します。 */
	public void setLandScript(String scp, int avoidtime){
		landavoidatktime = avoidtime;
		setLandScript(scp, false);
	}
	
	/** 
	 * 着地時に呼び出すスクリプトを設定します。<br>
	 * スクリプトを呼び出し、1フレーム後に着地モーションが起動されます。
	 * 
	 * @param scp 着地時に呼び出すスクリプトの名前。 */
	public void setLandScript(String scp, boolean ascall){
		// While flying, the player data's land script overrides the argument.
		if(psd.isFlying() && psd.landscp != null) landscp = psd.landscp;
		else landscp = scp;
		calllandscp = ascall;
		landstop = false;
		//フレームを用意
		if(kframe != null){
			PlayerActionEvent e = PlayerActionEvent.create1(this, 33, 33);
			processPlayerActionEvent(e);
		}
	}
	
	/** 
	 * 着地時に完全行動不能状態に遷移する事を設定します。<br>
	 * 完全行動不能からのRecoverはOnScriptで行う事。
	 */ 
	public void setLandStop(){
		landstop = true;
		// A landing stop and a landing script are mutually exclusive.
		landscp = null;
		//フレームを用意
		if(kframe != null){
			PlayerActionEvent e = PlayerActionEvent.create1(this, 33, 33);
			processPlayerActionEvent(e);
		}
	}
	
	/** 
	 * 着地時に完全行動不能状態に遷移する事を設定します。<br>
	 * 完全行動不能からのRecoverはOnScriptで行う事。
	 * @param avoidtime 着地時にAbortなどの自動攻撃から解放されるIgnore時間を指定します。 */
	public void setLandStop(int avoidtime){
		landavoidatktime = avoidtime;
		setLandStop();
	}
	
	/** 
	 * 壁くっつき時に呼び出すスクリプトを設定します。<br>
	 * 
	 * @param scp 壁くっつき時に呼び出すスクリプトの名前。 */
	public void setWallScript(String scp){
		wallscp = scp;
	}
	
	/** 
	 * 壁くっつき時に呼び出すスクリプトを設定します。<br>
	 * 
	 * @param scp 壁くっつき時に呼び出すスクリプトの名前。
	 * @param avoidtime 壁くっつき時にAbortなどの自動攻撃から解放されるIgnore時間を指定します。 */
	public void setWallScript(String scp, int avoidtime){
		wallavoidatktime = avoidtime;
		setWallScript(scp);
	}
	
	/** 
	 * HITが発生した際にスクリプトの挙動を設定するためのフィールドです。<br>
	 * 
	 * @param scp HITが成功した際にスクリプトから呼び出すHit処理スクリプト。<br>
	 * ダメージが何割か発生するHit処理をスクリプト側に移すために利用されます。<br>
	 * 
	 * @param gscp スクリプトでダメージの一部を吸収するようなガードでHITに成功した場合に呼び出すスクリプト。<br>
	 * 攻撃力などが0になっているHit処理用スクリプト。まったく削り無しのスクリプトもあるかも。
	 * 
	 * @param empscp SPカ＝０（汎用625Hit処理）。 */
	public void setHitScript(String scp, String gscp, String ascp, String empscp){
		hitscp_ok = scp;
		hitscp_guarded = gscp;
		hitscp_air = ascp;
		hitscp_emptyMP = empscp;
	}
	
	/** 
	 * 完全ガード/ガードすり抜け/自動SH時に呼び出すスクリプトのHit-Levelを設定します。<br>
	 * 
	 * @param lv hitスクリプト内のHitLevelを内容のGuardに応じて変更させます。 */
	public void setHitLevel(int lv){
		hitlv = lv;
		// Setting a hit level discards all four hit scripts. setHitStop also resets the level to
		// 0.
		hitscp_ok = hitscp_guarded = hitscp_air = hitscp_emptyMP = null;
	}
	
	/** 
	 * 完全ガード/ガードすり抜け/自動SH時に呼び出すスクリプトのHit-Stopを発動させるHit-Stopを設定します。<br>
	 * 
	 * @param lv hitスクリプト内のHitLevelを内容のGuardに応じて変更させます。 */
	public void setHitStop(int lv){
		hitstop = lv;
		hitlv = 0;
		hitscp_ok = hitscp_guarded = hitscp_air = hitscp_emptyMP = null;
	}
	
	/** 
	 * 攻撃ブル中に攻撃ボタンが離された時に呼び出すスクリプトを設定します。<br>
	 * 
	 * @param scp 攻撃ブル終了時に呼び出すスクリプトの名前。 */
	public void setAttackOffScript(String scp){
		atkoffscp = scp;
	}
	
	/** 
	 * SAキャンセル攻撃ブル中に方向キーが離された時に呼び出すスクリプトを設定します。<br>
	 * 
	 * @param scp SAキャンセル攻撃ブル終了時に呼び出すスクリプトの名前。 */
	public void setMoveOffScript(String scp){
		moveoffscp = scp;
	}
	
	/**
	 * 8方向キーからの入力を解析します。
	 *
	 * @param def キー入力が無い時の方向
	 * @param send サーバに送信するかどうかのフラグ
	 * @param global trueの場合は選手の向きに依らない方向で解析する
	 **/
	public void cursorInput(int def, boolean send, boolean global){
		if(ctr != null){
			int dir = ctr.getCursorDir();
			if(dir > 0){
				dir--;
				// Cursor direction 0 means no input. Otherwise the direction is in 32 steps per
				// turn, matching pdir, which is facing in units of pi/16. For example, cursor 17
				// becomes 16; facing pi/2 gives pdir 8, and (16-8)/4 = 2. The value (0-8)/4 is -2,
				// which wraps to 6.
				int pdir = global ? 0 : Math.round(KMath.unitdir(this.dir) / ((float)Math.PI) * 16);
				
				dir = (dir-pdir) / 4;
				if(dir < 0) dir += 8;
				// An event is sent only when the resolved direction changes.
				if(cursorinput == dir) return;
				cursorinput = dir;
				if(send) sendEvent(BasicAmpedEvent.create(
						getID(), 140, dir));
			}else{
				if(cursorinput == def) return;
				cursorinput = def;
				if(send) sendEvent(BasicAmpedEvent.create(
						getID(), 140, def));
			}
		}
	}
	
	/** 
	 * スクリプトによる入力ロックを設定します。<br> */
	public void lockScript(boolean b){
		scplocked = b;
	}
	
	/** 
	 * 攻撃時のスクリプトから呼び出され、攻撃の対象に選手を向かせます。
	 * 
	 * @param 選手を向かせたい対象の座標(unit=M/N.U.)。 */
	public void lookTo(float vx, float vz, boolean set){
		turnTo(vx-pos.x, vz-pos.z, set);
	}
	
	/** 
	 * 引数で指定された方向へ選手を向かせる。Y成分は無視されます。
	 * 
	 * @param 向きたい方向。 */
	public void turnTo(float vx, float vz, boolean set){
		Vector3D a = v3_1.set(vx, 0.0f, vz);
		// A zero vector is ignored, which keeps the current facing and avoids normalizing a zero
		// length.
		if(a.x == 0.0f && a.z == 0.0f) return;
		a.normalize();
		
		float ndir = KMath.getDir(a.x, a.z);
		if(set){
			todir = dir = ndir;
			updateMatrix();
		}else{
			todir = ndir;
		}
	}
	
	/** 
	 * スクリプトで指定された向きの変化量を選手の向きに反映します。 */
	public void turnToAttack(){
		if(attackddir != 0){
			// attackddir is in 1/64-radian steps, so 32 turns the player by 0.5 rad. Both dir and
			// todir change.
			dir = (todir += attackddir/64.0f);
			updateMatrix();
			attackddir = 0;
		}
	}
	
	/** 
	 * 現在の動作を退避します。 */
	public void pushAction(){
		action.pushAction();
	}
	
	/** 
	 * pushAction()により退避した動作を戻します。
	 */
	public void popAction(){
		action.popAction();
	}
	
	/**
	 * 選手の最大HPを返却します。
	 *
	 * @return 選手の最大HP
	 *
	 */
	public int getMAXHP(){
		// A missing player data object reports 0.
		return (psd == null) ? 0 : psd.MAXHP;
	}
	
	/**
	 * 選手の最大MPを返却します。
	 *
	 * @return 選手の最大MP
	 *
	 */
	public int getMAXMP(){
		return (psd == null) ? 0 : psd.MAXMP;
	}
	
	/**
	 * 技の情報を元に時間制限を設定します。
	 *
	 **/
	public void setTimeLimit(){
		// A negative timelimit marks a limited technique. The key is techset followed by scp[0],
		// and the expiry is the current time plus |timelimit|*1000. For example, -5 adds 5000.
		if(currenttech != null && currenttech.data != null && currenttech.data.timelimit < 0){
			if(skilltimelimits == null) skilltimelimits = new Hashtable<String, Long>();
			TechData td = currenttech.data;
			skilltimelimits.put(String.valueOf(td.techset)+td.scp[0], (long)stage.getTime()
										+ Math.abs(td.timelimit)*1000);
		}
	}
	
	/**
	 * 時間制限を設定します。
	 *
	 * @param key 技のKeyを指定
	 **/
	public boolean setTimeLimit(String key){
		if(skilltimelimits == null) skilltimelimits = new Hashtable<String, Long>();
		// The search runs from the last technique down, so the last entry matching key wins.
		for(int l=psd.tecnum-1; l>=0; l--){
			TechData td = psd.tec[l].data; 
			if(key.equals(td.key)){
				skilltimelimits.put(String.valueOf(td.techset)+td.scp[0], (long)stage.getTime()
											+ Math.abs(td.timelimit)*1000);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 時間制限をクリアします。
	 **/
	public void clearTimeLimit(String key){
		// This removes by the stored key, which is techset plus scp[0], not by the technique key
		// given to setTimeLimit(String).
		if(skilltimelimits != null) skilltimelimits.remove(key);
	}
	
	/**
	 * 現在の技の使用回数を増やします。
	 *
	 **/
	public void increaseUsableNum(){
		if(currenttech != null && currenttech.data != null && currenttech.data.usablenum < 0){
			if(skillusablenum == null) skillusablenum = new Hashtable<String, Byte>();
			int num = 1;
			TechData td = currenttech.data; 
			Object o = skillusablenum.get(String.valueOf(td.techset)+td.scp[0]);
			// The count is stored as a byte. The cast keeps only the low 8 bits, so 127 becomes
			// -128 on the next use.
			if(o instanceof Byte) num += ((Byte)o).byteValue();
			skillusablenum.put(String.valueOf(td.techset)+td.scp[0], (byte)num);
		}
	}
	
	/**
	 * カメラの種別を返します。
	 *
	 * @return カメラの種別
	 *
	 */
	public int getCameraType(){
		return 0;
	}

//class
}
