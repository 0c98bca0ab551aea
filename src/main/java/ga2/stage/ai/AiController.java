/*
 * Drives a non-player PlayerModel by turning AI decisions into player events. Each update()
 * refreshes the area from the stage's route info and runs the controller() hook, and a change in
 * the requested direction becomes a pending walk or dash event. The caller then polls
 * nextControl(), which returns a counter attack, an event written into the shared ev by the
 * AiSequential, or that pending move. The AiSequential runs a queue of Sequence steps, whose head
 * runs only while no flush is pending. Damage and guard decisions set flush bits that flush()
 * later consumes to restart the sequential. The static setController methods build a CtrManager,
 * an optional sequential, and attack lists filtered by the NPCInfo.
 */
package ga2.stage.ai;

import ga2.data.NPCInfo;
import ga2.data.TechData;
import ga2.stage.AmpedModel;
import ga2.stage.Controller;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StagePlayerData;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerSequenceEvent;

import java.util.ArrayList;
import java.util.LinkedList;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public abstract class AiController extends Controller
implements AiConstants{
	/**
	 * Set by the two-argument constructor; the one-argument constructor passes 0.
	 */
	public int id;

	//NPCインフォをコピーする
	public NPCInfo npcInfo;
	AmpedModel attachModel;
	/**
	 * Current attack target; cleared and moved into outAreaTarget when the target is found in a
	 * different area.
	 */
	AmpedModel targetModel;
	AmpedModel exclusionModel;
	
	/*
	 * 各種データ
	 */
	public PlayerModel attach(){
		// The cast requires the attached model to be a PlayerModel, otherwise this throws
		// ClassCastException.
		return (PlayerModel)attachModel;
	}
	public PlayerModel target(){
		return (PlayerModel)targetModel;
	}
	/**
	 * These three default to 1 and are rescaled by setParameter.
	 */
	protected float judgment = 1f;
	protected float courage = 1f;
	protected float reflex = 1f;
	public float thinktime;
	public float probGuard;
	public float probPGuard;
	public float probCounter;
	
	//攻撃方向補正
	public boolean atkDirCorrection = true;
	
	/**
	 * Stage route-info updateTime at which the area is next recomputed; update() sets it to
	 * updateTime+1 so each route update is handled once.
	 */
	private int rootInfoTime;
	//所属エリア
	int areaNo;
	//最後に攻撃対象の存在したエリア
	int targetAreaNo;
	//エリア外の攻撃対象
	AmpedModel outAreaTarget;
	RootInfo.AreaInfo.JoinInfo joinInfo;
	int linkNo;
	int startTime;
	//障害物判定用
	protected float obstacleTime;
	/**
	 * Earlier stage time in milliseconds; obstacleUpdate measures elapsed time from this value.
	 */
	int time;//障害物判定用

	/**
	 * challengeParam gives a value in (max*thinktime, max]; for example max 0.25 and thinktime 0.4
	 * give a time between 0.1 and 0.25 seconds.
	 */
	float getThinktime(float max){
		return challengeParam(max, thinktime);
	}
	/**
	 * Adds a fixed base to the random think time from the one-argument overload.
	 */
	float getThinktime(float base, float max){
		return base+getThinktime(max);
	}
	
	
	/**
	 * A judgment_ of 3 maps to 0.5, each step adding or removing 0.1; courage_ and reflex_ are
	 * divided by 5. For inputs 5, 3, 4: judgment 0.7, courage 0.6, reflex 0.8, thinktime
	 * 1-(0.7+0.8)/2 = 0.25, and probGuard and probCounter both 0.8. probPGuard is not set here.
	 */
	public void setParameter(int judgment_, int courage_, int reflex_){
		judgment = 0.5f+(float)(judgment_-3)/10;
		courage = (float)courage_/5;
		reflex = (float)reflex_/5;
		thinktime = 1-(judgment+reflex)/2;
		probGuard = reflex;
		probCounter = reflex;
	}
	
	public int getAreaNo(){
		return areaNo;
	}
	public int getTargetAreaNo(){
		return targetAreaNo;
	}
	public int getStartTime(){
		return startTime;
	}
	
	/*
	 * 障害物判定
	 */
	public boolean isObstacle(){
		// obstacleTime is in seconds of blocked movement, so over 0.3 seconds of weighted blockage
		// counts as an obstacle.
		if(obstacleTime>0.3f){
			return true;
		}
		return false;
	}
	/**
	 * Resets when the model moved at least 90% and touches no body. Otherwise it adds elapsed
	 * milliseconds times the unmoved fraction, or the full elapsed time while in contact,
	 * converted to seconds. Example: 100 ms at movedvec 0.5 adds 0.05, so seven such steps pass
	 * the 0.3 threshold.
	 */
	protected void obstacleUpdate(){
		if(attach().movedvec >= 0.9f && !attach().contactBody){
			obstacleTime = 0;
		}else{
			obstacleTime += (getTime()-time)*(1-(attach().contactBody ? 0 : attach().movedvec))*0.001f;
		}
	}

	

	
	/**
	 * Attack candidate lists of SeqAttack entries, rebuilt by makeAttackList and read by
	 * AiSequential through its getters.
	 */
	private final ArrayList attack = new ArrayList();
	private final ArrayList finishattack = new ArrayList();
	private final ArrayList dashattack = new ArrayList();
	private final ArrayList finishdashattack = new ArrayList();
	private final ArrayList jumpattack = new ArrayList();
	private final ArrayList specialattack = new ArrayList();
	/**
	 * Single reused Event returned by nextControl; a caller keeping the reference sees its fields
	 * change on the next call, which is why evLast holds a copy.
	 */
	private final Event ev = new Event();

	private AiController(){
	};
	/**
	 * Installs a default AiSequential, then builds unfiltered attack lists, which reads the
	 * attached model's tech table, so the model must already have play data.
	 */
	protected AiController(int id_, AmpedModel ampedModel_){
		id = id_;
		attachModel = ampedModel_;
		clearAiSequential();
		// The cast selects the instance overload; a bare null would be ambiguous with the static
		// makeAttackList(AiController).
		makeAttackList((ArrayList)null);
	}
	public AiController(AmpedModel ampedModel_){
		this(0, ampedModel_);
	}
	
	/**
	 * dir is the last direction applied; mvid is the pending move event id (0 walk, 1 dash, -1
	 * none) that nextControl emits.
	 */
	private int dir = -1;
	private int mvid = -1;
	protected AiSequential sequential = null;
	/**
	 * Controller modes; AiSequential declares its own constants with the same names but different
	 * values, so the two sets must not be mixed.
	 */
	protected static final int INIT = 0;
	protected static final int FIRST_CONDUCT = 1;
	protected static final int START_CONDUCT = 2;
	protected static final int START = 3;
	protected static final int DIE = 4;
	protected static final int END = 5;
	protected static final int FIGHT = 9;
	protected static final int WAIT = 10;
	
	public AiController setAiSequential(AiSequential sequential_){
		// init puts the sequential into its INIT mode and shares this controller's v and vt
		// vectors with it.
		sequential = sequential_.init(this);
		return this;
	}
	public AiController clearAiSequential(){
		return setAiSequential(new AiSequential());
	}
	/*
	 * 内包シーケンスの再初期化
	 * ＜使用注意＞
	 * 通常使用しないでください。
	 */
	public void restartAiSequential(){
		sequential.restart();
	}
	
	@Override
	public void update(){
		// A vanished model or an ended controller does no work, so no area refresh and no
		// direction change happen.
		if(attach().isVanished()) return;
		if(mode()==END){
			return;
		}
		// Recomputes the area only when the route info has a newer updateTime, passing the old
		// area as a hint, then lets the sequential react to the change.
		if(getRootInfo()!=null && rootInfoTime<=getRootInfo().updateTime){
			areaNo = getRootInfo().getAreaNo(attachModel.envbox, areaNo);
			rootInfoTime = getRootInfo().updateTime+1;
			sequential.updateRootInfo();
		}
		controller();
		// A direction change queues one move event; the dash flag is consumed only here, so it
		// applies to the next change alone.
		if(dir != dir_t){
			if(dash){
				mvid = 1;
				dash = false;
			}else{
				mvid = 0;
			}
			dir = dir_t;
		}
		// Cleared every update, so isGetAttacked reports only hits recorded since the last update.
		getAttacked = false;
	}
	@Override
	public int getCursorDir(){
		return 0;
	}
	@Override
	public int getPressedButton(){
		return 0;
	}

	private int mode = 0;
	protected int phase = 0;
	/**
	 * Switching mode always restarts its phase at 0.
	 */
	protected void mode(int mode_){
		mode = mode_;
		phase = 0;
	}
	protected int mode(){
		return mode;
	}
	public boolean isStart(){
		if(mode()>=START){
			return true;
		}
		return false;
	}
	public boolean isEnd(){
		if(mode()==END){
			return true;
		}
		return false;
	}
	/**
	 * Takes effect only from FIRST_CONDUCT, unlike restartController, which forces START_CONDUCT
	 * from any mode.
	 */
	public void startController(){
		if(mode()==FIRST_CONDUCT){
			mode(START_CONDUCT);
			setWait(0);
		}
	}
	public void restartController(){
			mode(START_CONDUCT);
			setWait(0);
	}
	/**
	 * Returns to FIRST_CONDUCT with a fresh default sequential, so a custom AiSequential set
	 * earlier is replaced; an ended controller is left alone.
	 */
	public void stopController(){
		if(mode()!=END){
			mode(FIRST_CONDUCT);
			clearAiSequential();
			setWait(0);
		}
	}
	
	public void clearSequence(){
		sequential.clearSequence();
	}
	
	
	protected int controllUpdateTime = 0;
	public boolean hitTeamAttack;
	/*
	 * SETWAITメソッド
	 * メイン思考の更新制御
	 * 引数にミリ秒が与えられる場合は通常の処理に定数を渡します。<br>
	 * 例：setWait(300); //300ミリ秒で制御更新
	 * 秒が与えられる場合は、渡される型をfloatにします。<br>
	 * 例：setWait(0.7f); //0.7秒で制御更新
	*/
	protected void setWait(int waitTime){
		// Stores an absolute stage time in milliseconds; setWait(300) yields getTime()+300.
		controllUpdateTime = getTime()+waitTime;
	}
	protected void setWait(float waitTime){
		controllUpdateTime = getTime()+(int)(waitTime*1000f);
	}
	protected void clearWait(){
		controllUpdateTime = 0;
	}
	/*
	 * メイン思考メソッド<br>
	 * controllのupdateタイミング内で、呼び出される<br>
	 * サブクラスにおいて、実際の動作制御を記述するするべきメソッドである
	 */
	protected void controller(){
		// Default hook: keeps the current direction, so no move is queued, and waits 10 seconds.
		dir_t = dir;
		setWait(10*1000);
	}
	/*
	 * 攻撃のイベントコマンド<br>
	 * setEventAttackで設定された内容から、攻撃用アクションイベントを生成し、AmpedModelに発行する
	 */
	public void controllAttack(Event e){
		// A negative tech index is rejected with a message, and no event is sent.
		if(e.atkid<0){
			System.err.println("controllAttackでe.atkidに不正な値が渡されました");
			return;
		}
		// Resets the combo index before the sequential sends the attack.
		attach().comboidx = 0;
		sequential.controllAttack(e);
	}
	
	PlayerSequenceEvent pseq = null;
	private int pseqTime;
	boolean counter;
	
	/**
	 * time is a delay after the previous entry; offsets accumulate, so calls with 0, 100 and 50
	 * place events at 0, 100 and 150 ms. The first call after a send creates a fresh sequence
	 * starting at 0.
	 */
	public void addSequenceEvent(PlayerEvent pe, int time){
		if(pseq==null){
			pseq = PlayerSequenceEvent.create(attach());
			pseqTime = 0;
		}
		pseqTime += time;
		pseq.addSequence(pe, pseqTime);
	}
	public void setSequenceEvent(){
		// Writes control id 10 into ev, so the next nextControl returns it.
		setEventCtrl(10, 0, 0);
	}
	
	public void controllSequenceEvent(Event e){
		// Nothing happens if no event was added; a single event is sent alone instead of wrapped.
		if(pseq==null) return;
		if(pseq.seqnum > 1){
			attach().sendEvent(pseq);
		}else{
			attach().sendEvent(pseq.eventAt(0));
		}
		// Clearing pseq makes the next addSequenceEvent start a new sequence.
		pseq = null;
	}
	
	protected void nextControlUpdate(){
		sequential.update();
	}
	
	//Sequential更新
	public void sequentialUpdate(){
		sequential.update();
	}
	
	protected boolean unlockAction;
	protected boolean unlockAttack;
	@Override
	public Event nextControl(boolean action_, boolean atack_){
		// An attached NPCInfo with aitype 0 disables output entirely.
		if(npcInfo!=null && npcInfo.aitype==0) return null;
		if(attach().isVanished()) return null;
		if(mode()==END){
			return null;
		}
		// -1 marks that nothing has been queued yet this call.
		ev.id = -1;
		unlockAction = action_;
		unlockAttack = atack_;
		// A pending counter takes priority over the sequential: it queues the model's tech for
		// button 0 with requirement 4096, releases the guard input, and consumes the flag.
		if(counter){
			int i = attach().getTech(0, 4096);
			setEventAttack(i, 0, 0, 4096, 0, 0);
			attach().guardInput(false);
			counter = false;
		}else{
			nextControlUpdate();
		}
		// A queued event wins and discards any pending move; otherwise the move is returned only
		// when actions are unlocked.
		if(ev.id>=0){
			mvid = -1;
			evLast.set(ev);
			return ev;
		}else if(unlockAction && mvid != -1){
			ev.id = mvid;
			ev.state = dir;
			mvid = -1;
			evLast.set(ev);
			return ev;
		}
		return null;
	}
	public final Event evLast = new Event();
	
	
	
	float attackerDir;
	boolean getAttacked;
	/**
	 * Bit flags for standbyFlush; the setters overwrite the field, so only one of damage or guard
	 * is pending at a time, always together with FLUSH.
	 */
	public static final int	FLUSH =				0x01;	//全アクション解除
	public static final int	FLUSH_DAMAGE =	0x02;	//ダメージ解除
	public static final int	FLUSH_GUARD =		0x04;	//ガード解除
	
	public int nextAttack(int comboidx_){
		return sequential.nextAttack(comboidx_);
	}
	public int getDamageAction(AmpedModel attacker, AttackParam ap, Vector3D w){
		return getDamageAction(attacker, ap, w, false);
	}
	/**
	 * Returns 0 to take damage or a non-zero guard action from the sequential. Guarding is skipped
	 * when the attack ignores guard, a flush without the guard bit is pending, the no-guard time
	 * is still running, or samescp is true.
	 */
	public int getDamageAction(AmpedModel attacker, AttackParam ap, Vector3D w, boolean samescp){
		int ag = 0;
		if(ap.ignoreguard || (((standbyFlush&4)==0) && standbyFlush()) || sequential.noguardTime>getTime()
		|| samescp){
			
		}else{
			ag = sequential.getDamageAction(attacker);
			// While a guard flush is pending, a first refusal gets a second roll from the
			// sequential.
			if(ag==0 && (standbyFlush&4)!=0){
				ag = sequential.getDamageAction(attacker);
			}
		}
		// Damage records the attacker's direction quantized into 1..32 and sets a damage flush; a
		// guard sets a guard flush. Either is applied later by flush().
		if(ag == 0){
			setStandbyFlushDamage();
			attackerDir = getDir(attacker.pos);
		}else{
			setStandbyFlushGuard();
		}
		return ag;
	}
	
	public void noDamageAction(){
		// Drops any pending flush, so the sequential keeps running its current queue.
		attackerDir = 0;
		resetStandbyFlush();
	}

	
	public void getAttacked(){
		getAttacked = true;
	}
	public boolean isGetAttacked(){
		return getAttacked;
	}


	@Override
	public void flush(){
		// Damage restarts the sequential and lets flushDamageManager react, by default by clearing
		// its wait; a guard only restarts it.
		if((standbyFlush&FLUSH_DAMAGE)!=0){
			sequential.restart();
			sequential.flushDamageManager();
		}
		if((standbyFlush&FLUSH_GUARD)!=0){ 
			sequential.restart();
		}
		standbyFlush = 0;
		// Forces update() to see the current requested direction as a change, so a move event is
		// queued again after the flush.
		dir = -1;
		update();
		// attackerDir is cleared only after update(), so controller() can still read it during
		// that update.
		attackerDir = 0;
	}

	
	private int standbyFlush = 0;

	public boolean standbyFlush(){
		// Mask 0x03 covers FLUSH and FLUSH_DAMAGE; a guard flush also sets FLUSH, so it counts
		// here too.
		if((standbyFlush&0x03)!=0) return true;
		return false;
	}
	public boolean standbyDamageFlush(){
		if((standbyFlush&FLUSH_DAMAGE)!=0) return true;
		return false;
	}
	public boolean standbyGuard(){
		if((standbyFlush&FLUSH_GUARD)!=0) return true;
		return false;
	}
	public void setStandbyFlush(){
		standbyFlush = FLUSH;
	}
	protected void setStandbyFlushDamage(){
		standbyFlush = FLUSH|FLUSH_DAMAGE;
	}
	protected void setStandbyFlushGuard(){
		standbyFlush = FLUSH|FLUSH_GUARD;
	}
	protected void resetStandbyFlush(){
		standbyFlush = 0;
	}
	
	protected Event getEv(){
		return ev;
	}
	
	protected void setEventAttack(int atkid_, int state_, int count_, int requires_, int dir_, int targetid_){
		// Id 11 marks an attack event; nextControl returns it as it stands.
		ev.id = 11;
		ev.state = state_;
		ev.atkid = atkid_;
		ev.count = count_;
		ev.requires = requires_;
		ev.dir = dir_;
		ev.targetid = targetid_;
	}
	//攻撃間隔時間を設定
	protected void setEventTime(int time1, int time2){
		ev.time1 = time1;
		ev.time2 = time2;
	}
	//攻撃間隔時間を設定(共通)
	protected void setEventTime(int time1){
		setEventTime(time1, time1);
	}
	protected void setEventCtrl(int ctrl_, int state_, int dir_){
		ev.id = ctrl_;
		ev.state = state_;
		ev.atkid = 0;
		ev.count = 0;
		ev.requires = 0;
		ev.dir = dir_;
		// Control events carry no target.
		ev.targetid = -1;
	}

	private ArrayList tecFilter;
	/**
	 * Each block sets the state and requires template in ev, then tries buttons 1 to 5, so each
	 * list is ordered by template and then by button. A null filter accepts every tech. ev is
	 * overwritten, which nextControl tolerates because it resets ev.id first.
	 */
	public void makeAttackList(ArrayList filter){//NPCInfo.TecFilterのリスト
		tecFilter = filter;
		attack.clear();
		finishattack.clear();
		dashattack.clear();
		finishdashattack.clear();
		jumpattack.clear();
		specialattack.clear();
		setEventAttack(0, 7, 0, 0, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(attack, i);
		}
		ev.requires = 2048;
		for(int i = 1;i <= 5;i++){
			addAttack(attack, i);
		}
		ev.requires = 64;
		for(int i = 1;i <= 5;i++){
			addAttack(attack, i);
		}
		ev.requires = 64;
		for(int i = 1;i <= 5;i++){
			addAttack(attack, i);
		}
		// Resetting with setEventAttack also clears count and dir before the next category.
		setEventAttack(0, 7, 0, 8, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(finishattack, i);
		}
		setEventAttack(0, 8, 0, 4, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(dashattack, i);
		}
		ev.requires = 128;
		for(int i = 1;i <= 5;i++){
			addAttack(dashattack, i);
		}
		ev.requires = 0;
		for(int i = 1;i <= 5;i++){
			addAttack(dashattack, i);
		}
		setEventAttack(0, 8, 0, 12, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(finishdashattack, i);
		}
		ev.requires = 8;
		for(int i = 1;i <= 5;i++){
			addAttack(finishdashattack, i);
		}
		setEventAttack(0, 272, 0, 0, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(jumpattack, i);
		}
		ev.requires = 16;
		for(int i = 1;i <= 5;i++){
			addAttack(jumpattack, i);
		}
		ev.requires = 32;
		for(int i = 1;i <= 5;i++){
			addAttack(jumpattack, i);
		}
		setEventAttack(0, 3, 0, 8192, 0, -1);
		for(int i = 1;i <= 5;i++){
			addAttack(specialattack, i);
		}
		ev.requires = 16384;
		for(int i = 1;i <= 5;i++){
			addAttack(specialattack, i);
		}
		ev.requires = 32768;
		for(int i = 1;i <= 5;i++){
			addAttack(specialattack, i);
		}
	}
	private int getTech(Event e){
		// Scans from the last tech down, so when several match, the highest index wins; a match
		// needs an equal button, an overlapping state bit and an equal requires. Returns -1 when
		// none match.
		for(int l = attach().getStagePlayData().tecnum-1;l>=0;l--){
			StagePlayerData.Tech t = attach().getStagePlayData().tec[l];
			TechData td = t.data;
			if((e.atkid == td.button) && ((e.state&td.states) != 0) && td.requires == e.requires){
				return l;
			}
		}
		return -1;
	}
	private boolean isTech(int button, int states, int requires){
		// A null filter accepts everything; an empty filter list accepts nothing.
		if(tecFilter==null){
			return true;
		}
		for(int i=0;i<tecFilter.size();i++){
			NPCInfo.TecFilter f = (NPCInfo.TecFilter)tecFilter.get(i);
			if((f.button == button)
			&& ((f.states&states) != 0)
			&& f.requires == requires){
				return true;
			}
		}
		return false;
	}
	/**
	 * The parameter shadows the attack field, so the caller chooses which list receives the entry.
	 */
	private void addAttack(ArrayList attack, int button){
		if(!isTech(button, ev.state, ev.requires)) return;
		ev.id = 11;
		ev.atkid = button;
		int i = getTech(ev);
		if(i>=0){
			SeqAttack seqAttack = new SeqAttack();
			// Stores the tech table index found by getTech together with the button that produced
			// it.
			seqAttack.setAtkid(i, ev.state, ev.count, ev.requires, button);
			attack.add(seqAttack);
		}
	}
	
	/**
	 * Computes a normal density, clamps it below 0 to 0 and from 2 up to 1, reflects values in
	 * [1,2) to 2-x, then cubes the result. Example: sigma 0.25 with para equal to mean gives a
	 * density of 1.5958, reflected to 0.4042, cubed to about 0.066.
	 */
	float bellCurve(float para, float sigma, float mean){
		double x = para-mean;
		x *= x;
		x /= (double)(sigma*sigma*2.0f);
		x = Math.exp(-x);
		double b = (double)(1.0f/(sigma*Math.sqrt(Math.PI*2)));
		x = b*x;
		if(x<0.0f) x = 0.0f;
		// Setting x to 1 makes the next check reflect it to 1-(1-1) = 1, so these values end as 1.
		if(x>=2.0f) x = 1.0f;
		if(x>=1.0f) x = 1.0f-(x-1.0f);
		x *= x*x;
		return (float)x;
	}

	/**
	 * Two lists of 11 Integer zeros, filled once when the class loads.
	 */
	static final ArrayList range = new ArrayList();
	static final ArrayList rangeBell = new ArrayList();
	static{
		for(int i = 0;i<=10;i++){
			range.add(new Integer(0));
			rangeBell.add(new Integer(0));
		}
	}
	private float random(){
		// Math.random gives values in [0,1).
		float f = (float)Math.random();
		return f;
	}
	float getParam(float param){
		// Subtracting 0.00001 keeps the result below param, so (int)getParam(6) yields 0 to 5.
		return param*random()-0.00001f;
	}
	float challengeParam(float param, float status){
		// Result lies in (param*status, param]; for param 1.5 and status 0.25, sub is 1.125*r and
		// the result lies between 0.375 and 1.5.
		float sub = param-param*status;
		sub *= random();
		return param-sub;
	}
	float gambleParam(float param, float status){
		// Result lies in (param*(1-status), param]; status 0 always returns param.
		return param-param*status*(random());
	}
	float offCenterParam(float param, float status){
		float rnd = KMath.rndc();
		// Status 1 reduces the spread to 0, while status 0 keeps the full KMath.rndc value.
		rnd *= 1.0f-status;
		return param*rnd;
	}

	int getJumpTime(){
		return attach().getJumpTime();
	}
	float getJumpHigh(){
		return attach().getJumpHigh();
	}
	int getDJumpTime(){
		return attach().getWJumpTime();
	}
	float getDJumpHigh(){
		return attach().getWJumpHigh();
	}
	
	
	/**
	 * Sequence instances reused for every move, look, pose or jump step; queuing one again rebinds
	 * and restarts the same object.
	 */
	protected final SeqMove move = new SeqMove();
	protected final SeqLookAt lookat = new SeqLookAt();
	protected final SeqPose pose = new SeqPose();
	protected final SeqMoveJump jump = new SeqMoveJump();
	
	/*
	 * AiSequentialクラス
	 * 数個の関数を連続して実行するためのクラス
	 * すべてのAiControllerクラスは内包することができる
	 * 目的は、Stageからの制御をControllクラス以下に委譲するためである
	 */
	public static class AiSequential implements AiConstants{
		int id;
		protected AiController ai = null;
		/**
		 * The head is the running step; it is removed when its update returns false, and the next
		 * one starts.
		 */
		private final LinkedList sequence = new LinkedList();
		
		public int sequenceID(){
			// Returns the running step's id, or -1 when the queue is empty.
			if(sequence.size()>0) return ((Sequence)sequence.getFirst()).id;
			return -1;
		}
		public boolean sequenceEnd(){
			// With a timeout of 100000, this becomes true in practice only when no flush is
			// pending and the queue is empty.
			return isEnd(100000);
		}

		
		private AiSequential(){
			this(0);
		}
		public AiSequential(int id_){
			id = id_;
		}
		private AiSequential init(AiController aiContoroller){
			// Resets to INIT each time the sequential is attached to a controller.
			mode(INIT);
			ai = aiContoroller;
			v = aiContoroller.v;
			vt = aiContoroller.vt;
			return this;
		}

		int sequenceManagerUpdateTime = 0;
		protected static final int INIT =			0;
		//**主ステートメント
		protected static final int ON_STANDBY =	95;
		protected static final int FIRST_CONDUCT =96;
		protected static final int START = 97;
		protected static final int END = 98;
		protected static final int DIE = 99;
		//**サブステートメント
		protected static final int WAIT = 80;
		protected static final int SEARCH = 81;
		protected static final int MOVE_AREA = 82;
		protected static final int MOVE_SHIFT = 83;
		protected static final int MOVE = 84;
		protected static final int MOVE_DASH = 85;
		protected static final int MOVE_JUMP = 86;
		protected static final int ATTACK = 50;
		protected static final int SEQ = 101;//シーケンス実行
		protected static final int FREE = 100;
		
		
		
		protected void setWait(int waitTime){
			sequenceManagerUpdateTime = getTime()+waitTime;
		}
		protected void setWait(float waitTime){
			sequenceManagerUpdateTime = getTime()+(int)(waitTime*1000f);
		}
		protected void clearWait(){
			sequenceManagerUpdateTime = 0;
		}
		/**
		 * The manager runs once its wait has passed; queued steps advance only while no flush is
		 * pending. An emptied queue clears the wait so the manager runs on the next call.
		 */
		public void update(){
			if(getTime()>=sequenceManagerUpdateTime){
				sequenceManager();
			}
			if(sequence.size()>0 && !ai.standbyFlush()){
				if(!((Sequence)sequence.getFirst()).update()){
					sequence.removeFirst();
					if(sequence.size()==0){
						setWait(0);
					}else{
						((Sequence)sequence.getFirst()).start();
					}
				}
			}
		}
		private int mode = 0;
		protected int phase = 0;
		protected void mode(int mode_){
			mode = mode_;
			phase = 0;
		}
		protected int mode(){
			return mode;
		}
		/**
		 * Hook for subclasses to decide what to queue; empty by default.
		 */
		protected void sequenceManager(){
		}
		protected void flushDamageManager(){
			clearWait();
		}
		
		/*
		 * シングルアクションを実行
		 */
		public void controllAttack(Event e){
			PlayerModel attach = ai.attach();
			PlayerSequenceEvent se = PlayerSequenceEvent.create(attach);
			PlayerAttackEvent ae;
			// requires -1 selects the kind 41 attack, which packs the first weapon stock above the
			// low count byte and uses the model's attack position; it also writes 0 back into the
			// caller's event.
			if(e.requires==-1){
				e.requires = 0;
				int[] attackPos = ai.attach().getAttackPos();
				ae = PlayerAttackEvent.create(attach, 
					41, (ai.attach().wpstock[0]<<8)|(e.count&0xff),
					0, 0,
					attackPos[0], attackPos[1], attackPos[2]
				);
				
			}else{
				// Without a target, -1 is passed as the target id.
				int tid = ai.target()!=null ? ai.target().getID() : -1;
				ae = PlayerAttackEvent.create(attach, 
					128, e.atkid,
					e.count, 0,
					0, 0, 0,
					tid /* targetId */
				);
			}
			Event ce = new Event();
			int time = 0;
			if(e.dir>0 && isMoveTurn()){
				ce.set(0, e.dir);
				PlayerEvent pe = (PlayerEvent)attach.getAction().controll(ce);
				if(pe != null){
					se.addSequence(pe, time);
					time += 80;
				}
			}
			if(((attach.state&0x110)==0) && ((e.state&0x110)!=0)){
				ce.set(2, 1);
				PlayerEvent pe = (PlayerEvent)attach.getAction().controll(ce);
				// If the state change cannot be produced, the whole attack is dropped and nothing
				// is sent.
				if(pe == null) return;
				((PlayerActionEvent)pe).option1 = e.dir;
				se.addSequence(pe, time);
				// When time1 exceeds time2, action 15 is inserted at least 200 ms after the state
				// change, and the attack follows time1-time2 later.
				if(e.time1>e.time2){
					time += Math.max(e.time2, 200);
					pe = PlayerActionEvent.create2(attach, 15, e.state, 0.0f);
					se.addSequence(pe, time);
					time += e.time1-e.time2;
				}else{
					time += Math.max(e.time1, 200);
				}
			}
			se.addSequence(ae, time);
			if(se.seqnum > 1){
				attach.sendEvent(se);
			}else{
				attach.sendEvent(se.eventAt(0));
			}
		}
		boolean isMoveTurn(){
			StagePlayerData attachPsd = ai.attach().getStagePlayData();
			// Turning is refused only when play data exists, holds position, and has zero turn
			// speed.
			if(attachPsd!=null && attachPsd.keeppos && attachPsd.turnspeed == 0){
				return false;
			}else{
				return true;
			}
		}
		
		int endcnt = 0;
		boolean isEnd(){return isEnd(5);}
		/**
		 * Reports true while idle (no flush and an empty queue) or each time the busy counter
		 * reaches timeout; a running keyframe always gives false. While busy and blocked, it stops
		 * moving and halves obstacleTime so it does not retrigger at once. Example with timeout 5:
		 * four busy calls give false, the fifth true.
		 */
		boolean isEnd(int timeout){
			if(ai.attach().getRunningKFrame()!=null) return false;
			if(!ai.standbyFlush() && sequence.size()==0){
				endcnt = 0;
			}else{
				if(ai.isObstacle()){
					ai.setDir(0, false);
					ai.obstacleTime *= 0.5f;
				}
				if(++endcnt>=timeout){
					endcnt = 0;
				}
			}
			if(endcnt==0) return true;
			return false;
		}
		int isEndAbs(){
			// 0 when idle, otherwise the number of consecutive busy calls.
			if(!ai.standbyFlush() && sequence.size()==0){
				endcnt = 0;
				return endcnt;
			}else{
				endcnt++;
				return endcnt;
			}
		}
		void clearEndCound(){
			endcnt = 0;
		}
		
		protected void restart(){
			// clearSequence also stops movement and delays the manager by 62 ms.
			clearSequence();
			mode(WAIT);
		}

		protected int nextAttack(int comboidx_){
			// With no queued step, combo index 0 is returned.
			if(sequence.isEmpty()) return 0;
			else
			return ((Sequence)sequence.getFirst()).nextAttack(comboidx_);
		}
		
		/**
		 * Absolute stage time until which getDamageAction skips guarding.
		 */
		private int noguardTime = 0;
		protected Vector3D v;
		protected Vector3D vt;
		
		protected void setNoGuardTime(float time){
			noguardTime = getTime()+(int)(time*1000f);
		}
		/**
		 * Default never guards, so every hit becomes damage.
		 */
		protected int getDamageAction(AmpedModel attacker){
			return 0;
		}
		
		/**
		 * Binds the step to the controller and starts it as soon as it is queued.
		 */
		private final void sequence(Sequence seq_){
			seq_.setParent(ai);
			seq_.start();
		}
		public void clearSequence(){
			sequence.clear();
			// The 62 ms wait keeps the manager from running immediately after clearing.
			setWait(62);
			ai.setDir(0, false);
		}
		public void addSequence(Sequence seq_){
			sequence(seq_);
			sequence.add(seq_);
		}
		public void setSequence(Sequence seq_){
			clearSequence();
			addSequence(seq_);
		}
		public void interruptionSequence(Sequence seq_){
			sequence(seq_);
			// The interrupting step runs first; the previous head stays queued and runs
			// afterwards.
			sequence.addFirst(seq_);
		}
		public void replaceSequence(Sequence seq_){
			sequence(seq_);
			// LinkedList.set throws IndexOutOfBoundsException when the queue is empty.
			sequence.set(0, seq_);
		}
		public boolean removeSequence(){
			// Does not start the new head; returns true when steps remain.
			if(sequence.size()>0) sequence.removeFirst();
			if(sequence.size()!=0) return true;
			return false;
		}

		
		/**
		 * Applies only to an in-area target. If the target's area differs, the own area is
		 * recomputed with the target's as a hint; if they still differ, the target becomes
		 * outAreaTarget and the queue restarts.
		 */
		protected void checkTargetArea(){
			if(ai.targetModel!=ai.outAreaTarget && ai.targetModel!=null){
				ai.targetAreaNo = ai.getRootInfo().getAreaNo(ai.targetModel.envbox, ai.areaNo);
				if(ai.targetAreaNo >= 0 && ai.targetAreaNo != ai.areaNo){
					ai.areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.targetAreaNo);
					if(ai.areaNo != ai.targetAreaNo){
						ai.outAreaTarget = ai.targetModel;
						ai.targetModel = null;
						restart();
					}
				}
			}
		}

		protected void updateRootInfo(){
			if(ai.targetModel == null) return;
			// Called from update() after a route change; a target now in another area is demoted,
			// and losing the target restarts the queue.
			if(getRootInfo().getAreaNo(ai.target().envbox, ai.areaNo)!=ai.areaNo){
				ai.outAreaTarget = ai.targetModel;
				ai.targetModel = null;
			}
			if(ai.targetModel == null){
				restart();
			}
		}
		
		/**
		 * Returns the next wait in seconds and sets the next mode. Outside any area, it keeps a
		 * fallback area as the destination and moves there. Otherwise it prefers an enemy in the
		 * same area, then a remembered or nearest enemy elsewhere, which leads to MOVE_AREA unless
		 * both areas already match. With no enemy, it waits up to 3 seconds.
		 */
		protected float sequenceSearch(float next){
			int areaNo_ = ai.areaNo;
			// A negative area falls back to the last target area, used as the destination when the
			// area lookup fails.
			if(areaNo_<0) areaNo_ = ai.targetAreaNo;
			ai.areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.areaNo);
			if(ai.areaNo < 0){
				ai.targetAreaNo = areaNo_;
				mode(MOVE_AREA);
				return next;
			}
			next = ai.getThinktime(0.25f);
			clearSequence();
			ai.targetModel = getAreaEnemy();
			if(ai.targetModel != null){
				ai.outAreaTarget = null;
				mode(WAIT);// 考慮時間
			}else{
				if(ai.outAreaTarget==null) ai.outAreaTarget = getEnemy();
				if(ai.outAreaTarget!=null){
					ai.targetAreaNo = getRootInfo().getAreaNo(ai.outAreaTarget.envbox, ai.areaNo);
					if(ai.areaNo != ai.targetAreaNo){
						ai.areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.targetAreaNo);
					}
					if(ai.areaNo < 0 || ai.areaNo == ai.targetAreaNo){
						mode(WAIT);// 考慮時間
					}else{
						next = ai.getThinktime(1.5f);
						mode(MOVE_AREA);// 考慮時間
					}
				}else{// 考慮時間
					next = ai.getThinktime(3);
				}
			}
			return next;
		}

		
		//エリア移動用
		protected float sequenceMoveArea(float next){
			// Waits until queued steps finish; if stuck for more than 8 calls and blocked, it
			// drops the queue and replans from phase 0.
			int c = isEndAbs();
			if(c>0){
				if(c>8 && ai.isObstacle()){
					clearEndCound();
					clearSequence();
					phase = 0;
				}else{
					return next;
				}
			}
			// Phase 0 finds the join toward the target area. With no join, it walks straight to
			// the target area's position (phase 2), or searches when there is no target area.
			// Already inside the join area, it adopts that area and either searches, if it is the
			// target, or recomputes the join.
			if(phase==0){
				phase = 1;
				ai.joinInfo = getRootInfo().getJoinInfo(ai.targetAreaNo, ai.areaNo, ai.attachModel.pos);
				if(ai.joinInfo==null){
					if(ai.targetAreaNo>=0){
						try{
							addSequence(ai.move);
							ai.move.setSepaRange(getRootInfo().area(ai.targetAreaNo).getAreaPosition(), 0f);
							phase = 2;
						}catch(Exception e){
							e.printStackTrace();
							mode(SEARCH);///考慮時間
						}
					}else{
						mode(SEARCH);///考慮時間
					}
					return next;
				}
				int areaNo = getRootInfo().getAreaNo(ai.attachModel.envbox, ai.joinInfo.joinAreaNo);
				if(areaNo == ai.joinInfo.joinAreaNo){
					ai.areaNo = areaNo;
					if(areaNo == ai.targetAreaNo){
						mode(SEARCH);///考慮時間
						return next;
					}else{
						ai.joinInfo = getRootInfo().getJoinInfo(ai.targetAreaNo, ai.areaNo, ai.attachModel.pos);
						if(ai.joinInfo==null){
							mode(SEARCH);///考慮時間
							return next;
						}
					}
				}
				ai.linkNo = 0;
			}
			// Phase 1 queues one waypoint per call. Its own points are walked forward, taking
			// moveJump from the previous point; otherwise the linked join's points are walked in
			// reverse, taking moveJump from the current point. Example with 3 reverse points:
			// linkNo 0, 1, 2 use indices 2, 1, 0, and linkNo 3 ends in SEARCH.
			if(phase==1){
				RootInfo.AreaInfo.JoinInfo.JoinPointInfo pointInfo = null;
				next = ai.getThinktime(0.5f);
				boolean moveJump = false;
				if(ai.joinInfo.getLinkPointSize()!=0){
					if(ai.linkNo>=ai.joinInfo.getLinkPointSize()){
						ai.areaNo = ai.targetAreaNo;
						mode(SEARCH);///考慮時間
						return next;
					}
					if(ai.linkNo>0){
						pointInfo = ai.joinInfo.getJoinPointInfo(ai.linkNo-1);
						moveJump = pointInfo.moveJump;
					}
					pointInfo = ai.joinInfo.getJoinPointInfo(ai.linkNo);
				}else{
					if(ai.linkNo>=ai.joinInfo.link.getLinkPointSize()){
						ai.areaNo = ai.targetAreaNo;
						mode(SEARCH);///考慮時間
						return next;
					}
					pointInfo = ai.joinInfo.link.getJoinPointInfo(ai.joinInfo.link.getLinkPointSize()-ai.linkNo-1);
					if(ai.linkNo>0){
						moveJump = pointInfo.moveJump;
					}
				}
				
					if(pointInfo != null){
						next = ai.getThinktime(0.25f);// 考慮時間
						v.set(pointInfo.point);
						// The casts require the controller to be a CtrManager; a jump is used only
						// when allowed by its move info.
						if(moveJump && !((CtrManager)ai).move().withoutjump){
							addSequence(ai.jump);
							ai.jump.disableRevision();
							ai.jump.setPos(pointInfo.point);
						}else{
							addSequence(ai.move);
								ai.move.setPosi(pointInfo.point);
							if(((CtrManager)ai).moveInfo != null){
								ai.move.dash = ((CtrManager)ai).moveInfo.dash;
							}
							ai.move.disableRevision();
						}
						ai.linkNo++;
					}else{
						// With no point returned, a wait of 0 makes the next call continue at
						// once.
						next = 0;
					}
				}else{
					// Any other phase, including 2 after the direct walk, returns to searching.
					mode(SEARCH);///考慮時間
				}
			
			return next;
		}
		
		
		protected ArrayList getAttackList(NPCInfo.TecFilter tec){
			// Maps a filter to a list kind: null picks 0 to 5 at random. States 1, 3 and 7 give
			// special when any 0xe000 bit is required, finish for requires 8, else normal; state 8
			// gives finish-dash for requires 8, else dash; 272 gives jump. Example: states 7 with
			// requires 16384 has bit 0x4000 set and selects the special list.
			final int state = tec==null ? -1 : tec.states;
			int kind;
			switch(state){
			case -1:
				kind = (int)ai.getParam(6);
				break;
			case 1:
			case 3:
			case 7:
				kind = (tec.requires&0xe000) != 0 ? 4 : tec.requires == 8 ? 1 : 0;
				break;
			case 8:
				kind = tec.requires == 8 ? 3 : 2;
				break;
			case 272:
				kind = 5;
				break;
			default:
				kind = 0;
			}

			int attackcount = 0;
			ArrayList attack;
			do{
				switch(kind){
				case 1:
					attack = getFinishAttack();
					break;
				case 2:
					attack = getDashAttack();
					break;
				case 3:
					attack = getFinishDashAttack();
					break;
				case 4:
					attack = getSpecialAttack();
					break;
				case 5:
					attack = getJumpAttack();
					// Jump attacks also set both interval times of the shared event to 250 ms.
					ai.setEventTime(250);
					break;
				default:
					attack = getAttack();
				}
				// An empty list is retried with a random kind, up to 500 tries, before being
				// returned empty.
				kind = (int)ai.getParam(6);
				attackcount++;
			}while(attack.size()<=0 && attackcount<500);
			if(attack.size()==0){
				System.out.println("check!!攻撃を何か一つは持っていることが前提のはずなのに・・・:"+ai.npcInfo.toString()+", state:"+state);
			}
			return attack;
		}
		
		protected Stage getStage(){
			return ai.getStage();
		}
		protected RootInfo getRootInfo(){
			return ai.getRootInfo();
		}
		protected int getTime(){
			return ai.getTime();
		}
		protected AmpedModel getAreaEnemy(){
			return getStage().getAreaEnemy(ai.attachModel, ai.attachModel.envbox, ai.areaNo);
		}
		protected AmpedModel getEnemy(){
			return getStage().getEnemy(ai.attachModel, ai.attachModel.envbox);
		}
		protected AmpedModel[] getEnemys(){
			return getStage().getEnemys(ai.attachModel, ai.attachModel.envbox);
		}

		protected int getAttackCount(){
			// These getters return the controller's live lists, so changes made through them
			// affect later attack selection.
			return ((AiController)ai).attack.size();
		}
		protected ArrayList getAttack(){
			return ((AiController)ai).attack;
		}
		protected SeqAttack getAttack(int at){
			return (SeqAttack)((AiController)ai).attack.get(at);
		}
		protected int getFinishAttackCount(){
			return ai.finishattack.size();
		}
		protected ArrayList getFinishAttack(){
			return ai.finishattack;
		}
		protected SeqAttack getFinishAttack(int at){
			return (SeqAttack)ai.finishattack.get(at);
		}
		protected int getDashAttackCount(){
			return ai.dashattack.size();
		}
		protected ArrayList getDashAttack(){
			return ai.dashattack;
		}
		protected SeqAttack getDashAttack(int at){
			return (SeqAttack)ai.dashattack.get(at);
		}
		protected int getFinishDashAttackCount(){
			return ai.finishdashattack.size();
		}
		protected ArrayList getFinishDashAttack(){
			return ai.finishdashattack;
		}
		protected SeqAttack getFinishDashAttack(int at){
			return (SeqAttack)ai.finishdashattack.get(at);
		}
		protected int getJumpAttackCount(){
			return ai.jumpattack.size();
		}
		protected ArrayList getJumpAttack(){
			return ai.jumpattack;
		}
		protected SeqAttack getJumpAttack(int at){
			return (SeqAttack)ai.jumpattack.get(at);
		}
		protected int getSpecialAttackCount(){
			return ai.specialattack.size();
		}
		protected ArrayList getSpecialAttack(){
			return ai.specialattack;
		}
		protected SeqAttack getSpecialAttack(int at){
			return (SeqAttack)ai.specialattack.get(at);
		}
	
		/**
		 * One queued step: update() returns true while waiting for updateTime, otherwise
		 * updateSequence() decides, where true keeps the step and false removes it from the queue.
		 */
		public static abstract class Sequence implements AiConstants
		{
			int id;
			protected AiController ai = null;
			protected int updateTime = 0;
			
			protected Vector3D v;
			protected Vector3D vt;

			
			private Sequence(){this(0);}
			public Sequence(int id_){
				id = id_;
			}
			public void setParent(AiController ai_){
				ai = ai_;
				// Every step shares the controller's two scratch vectors, so a value written by
				// one step is visible to the others.
				v = ai_.v;
				vt = ai_.vt;
			}
			public void setWait(int waitTime){
				updateTime = getTime()+waitTime;
			}
			public void setWait(float waitTime){
				updateTime = getTime()+(int)(waitTime*1000f);
			}
			protected boolean update(){
				// Before updateTime the step counts as still running without doing any work.
				if(getTime()<updateTime){
					return true;
				}else{
					return updateSequence();
				}
			}
			protected void start(){
			}
			protected abstract boolean updateSequence();
			
			protected int nextAttack(int comboidx_){
				return 0;
			}
			Event nextControl(boolean action_, boolean attack_){
				return null;
			}

			protected Stage getStage(){
				return ai.getStage();
			}
			protected RootInfo getRootInfo(){
				return ai.getRootInfo();
			}
			protected int getTime(){
				return ai.getTime();
			}
			protected Event getEv(){
				return ai.getEv();
			}
			protected void setEventAttack(int atkid_, int state_, int count_, int requires_, int dir_, int targetid_){
				ai.setEventAttack(atkid_, state_, count_, requires_, dir_, targetid_);
			}
			protected void setEventAttack(int atkid_, int state_, int count_, int requires_, int dir_){
				setEventAttack(atkid_, state_, count_, requires_, dir_, -1);
			}
			protected void setEventAttack(int atkid_, int state_, int count_, int requires_){
				setEventAttack(atkid_, state_, count_, requires_, 0);
			}
			protected void setEventCtrl(int ctrl, int state_, int dir_){
				ai.setEventCtrl(ctrl, state_, dir_);
			}
			protected void addSequenceEvent(PlayerEvent pe, int time){
				ai.addSequenceEvent(pe, time);
			}
			protected void setSequenceEvent(){
				ai.setSequenceEvent();
			}
			protected int getDir(int cdir){
				return ai.getDir(cdir);
			}
			protected void setDir(int dir_, boolean dash_){
				ai.setDir(dir_, dash_);
			};
		}
	}
	//角度を32方向(1～32)に量子化する
	int getDir(float dir){
		// The step is 2π/32 with a half-step offset, so each bucket is centred on its direction.
		// Example: 0 gives 1, π/2 gives (1.5708+0.0982)/0.1963 = 8.5, which becomes 9, and angles
		// near 2π wrap to 1.
		int idir  = (int)((dir+0.09817477f)/0.19634955f);
		if(idir>=32){
			idir = 0;
		}
		return idir+1;
	}
	
	protected int getDir(Vector3D v){
		// Uses only the horizontal x and z components.
		float dir = KMath.getDir(v.x, v.z);
		return getDir(dir);
	}
	
	/**
	 * Requested direction and dash flag, set by setDir and turned into a move event by update().
	 */
	private int dir_t = 0;
	private boolean dash;
	protected void setDir(int dir_, boolean dash_){
		dir_t = dir_;
		dash = dash_;
	}

	
	public Stage getStage(){
		return attachModel.getStage();
	}
	public int getTime(){
		return getStage().getTime();
	}
	protected RootInfo getRootInfo(){
		// Without a stage there is no route info, and update() skips the area refresh.
		if(getStage()==null) return null;
		return getStage().getRootInfo();
	}
	/**
	 * Scratch vectors shared with the sequential and every queued step.
	 */
	protected final Vector3D v = new Vector3D();
	protected final Vector3D vt = new Vector3D();
	
	private static void makeAttackList(AiController ctr){
		// Rebuilds the lists only when a filter exists; otherwise the unfiltered lists built by
		// the constructor remain.
		if(ctr.npcInfo != null && ctr.npcInfo.tecFilter != null){
			ctr.makeAttackList(ctr.npcInfo.tecFilter);
		}
	}
	private void setNPCInfo(NPCInfo i){
		npcInfo = i;
		// Derives the defaults first; non-zero NPCInfo values then override thinktime, guard and
		// counter, so 0 means keep the derived value.
		setParameter(npcInfo.judgment, npcInfo.courage, npcInfo.reflex);
		if(npcInfo.thinktime!=0.0f) thinktime = npcInfo.thinktime;
		if(npcInfo.guard!=0.0f) probGuard = npcInfo.guard;
		if(npcInfo.counter!=0.0f) probCounter = npcInfo.counter;
		atkDirCorrection = npcInfo.atkDirCorrection;
		makeAttackList(this);
		if(this instanceof CtrManager){
			((CtrManager)this).setConductStep(0);
		}
	}
	public static void setController(PlayerModel p, NPCInfo npcInfo){
		// Replaces the controller according to aitype, applies the info, and runs one update so
		// the area is computed at once.
		setController(p, npcInfo.aitype);
		((AiController)p.ctr).setNPCInfo(npcInfo);
		((AiController)p.ctr).update();
	}
	public static AiController createController(PlayerModel p, NPCInfo npcInfo){
		setController(p, npcInfo.aitype);
		((AiController)p.ctr).setNPCInfo(npcInfo);
		((AiController)p.ctr).update();
		return (AiController)p.ctr;
	}
	public static void setController(PlayerModel p, int kind){
		// The previous controller's NPCInfo is carried over when it was an AiController.
		NPCInfo npcInfo = p.ctr instanceof AiController ? ((AiController)p.ctr).npcInfo : null;
		AiController ai = null;
		AiSequential seq = null;
		// Every kind yields a CtrManager; kind 11 also installs an AiRangeShort sequential.
		switch(kind){
		case 0:
			ai = new CtrManager(p);
			break;
		case 5:
			ai = new CtrManager(p);
			break;
			case 11:
				seq = new AiRangeShort();
				break;
			default:
				break;
		}
		if(ai==null){
			ai = new CtrManager(p);
		}
		if(seq != null){
			ai.setAiSequential(seq);
		}
		p.setController(ai);
		// Only the info and attack filter are applied here; the judgment, courage and reflex
		// parameters keep their defaults until setNPCInfo runs.
		ai.npcInfo = npcInfo;
		makeAttackList(ai);
	}
}
