/*
 * Base model for everything placed on a stage. It keeps a placement (pos, rot and scale, built
 * into mat by updateMatrix), bounds, optional collision parts, one running script frame and a list
 * of attacks. Each update() advances the script frame and then the attacks by the time since the
 * previous update, and kills the model once a scheduled kill time has passed. setStage must come
 * before start(), and start() sets the time the first update measures from. On the server it also
 * spawns item and vehicle models through Stage and announces them with events. A seed chain in
 * eventRandom, reseeded by incoming events, gives random values that follow the event stream.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AmpedStageData;
import ga2.data.HitEffectData;
import ga2.data.ItemInfo;
import ga2.data.VehicleData;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.DropStageItemEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.ItemScriptEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KFrame;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.scp.RaldelinScript;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/*****
	*	 3D オブジェクトの表示属性をもたないアトリビュート。
	*	 ステージ上の全モデルで使われる基幹的なクラス。
	*/
public class AmpedModel implements Comparable{

	/*****
		*	 バイナリ設定：あたり判定。<br>
		*/
	public static final int ALL_CHECK=1,COLLISION_CHECK=1,ATTACK_CHECK=2,EVENT_CHECK=4;

	/*****
		*	 すべての親となる Stage。
		*/
	protected Stage stage;

	/*****
		*	 外部のScriptModelData。
		*/
	public ScriptModelData data;
	/*****
		*	 ステージエントリ。
		*/
	public AmpedStageData.Entry stageEntry;


	/*****
		*	 ID.
		*/
	private int id=-1;

	/*****
		*	 ID設定有無。<br>
		*/
	public boolean hasID(){
		// Reports false whatever id holds; getID still returns the stored value.
		return false;	
	}

	/*****
		*	 ID取得。<br>
		*/
	public int getID(){
		return id;
	}

	/*****
		*	 ID設定。<br>
		*/
	void setID(int i){
		// id starts at -1. setItem falls back to getID() for the parent id when it is given -1, so
		// items spawned before this call get parent -1.
		id=i;
	}

	/**
	 * Starts at -1, which is also the value setStageEntry gives for "GROUP_NPC".
	 */
	private int group=-1;

	/*****
		*	 グループ番号設定。
		*/
	public void setGroup(int g){
		// Stage is told first, while getGroup still returns the old group. With no stage yet only
		// the field changes, and start() re-applies it.
		if(stage!=null)
			stage.setGroup(this,g);
		group=g;
	}
	/*****
		*	 グループ番号取得。
		*/
	public int getGroup(){
		return group;
	}

	/*****
		*	 ターゲットモデル格納。<br>
		*/
	private int targetModelID;

	public int getTargetModelID(){
		return targetModelID;
	}

	public void setTargetModelID(int modelID){
		targetModelID = modelID;
	}


	/*****
		*	 削除。<br>
		*/
	public void disposed(){
	}

	/*****
		*	 位置。Matrix の設定にリンクする。
		*/
	public final Vector3D pos=new Vector3D();
	/*****
		*	 拡大。Matrix の設定にリンクする。
		*/
	public final Vector3D scale=new Vector3D(1,1,1);
	/*****
		*	 回転。Matrix の設定にリンクする。
		*/
	public final Quaternion rot=new Quaternion();
	/*****
		*	 envbox の元になる定数サイズBox。
		*/
	public final Rect3D envboxbody=new Rect3D();
	/*****
		*	 BB枠。<br>
		*	 環境判定に使用。
		*/
	public final Rect3D envbox=new Rect3D();
	/*****
		*	 モデルの設置行列です。
		*	 AmpedModel 内では、Quaternion の rot と、pos,scale とを精算して matrix を作成する処理をしている。
		*/
	public final Matrix mat=new Matrix();
	/*****
		*	 あたり判定有効パーツ。<br>
		*/
	public boolean enablecolparts=true;
	/*****
		*	 衝突判定パーツ
		*/
	public CollisionParts colparts;

	/**
	 * Current seed of the event random chain. Events reseed it, and every getEventRandomSeed call
	 * advances it one step.
	 */
	private int eventRandom;

	/*****
		*	 前回の update 時の時刻。<br>
		*	 start より設定される。
		*/
	int prevtime;

	/**
	 * Cleared by kill(); update() returns this value.
	 */
	protected boolean alive=true;
	/**
	 * Long.MAX_VALUE means no kill is scheduled; kill(long) sets a stage time here.
	 */
	protected long killtime=Long.MAX_VALUE;
	/*****
		*	 ソート用。
		*/
	float forsort;

	/*****
		*	 実行中の kframe です。
		*/
	protected KFrame kframe=null;
	/*****
		*	 RaldelinScript。<br>
		*/
	protected RaldelinScript script=null;

	/*****
		*	 スクリプト実行経過。
		*/
	int scprunningtime;
	
	/**
	 * Created lazily by attack(), so getAttacks returns null until the first attack.
	 */
	protected ArrayList attacks=null;
	
	/**
	 * Created on the first putParam. Its values take precedence over data.params in getParam.
	 */
	HashMap localparams;

	/**
	 * Scratch objects reused by several methods to avoid allocation. Their contents are
	 * overwritten freely; for example, setItem computes a direction in v3_1 and then reads it back
	 * for the event.
	 */
	final Vector3D v3_1 = new Vector3D();
	final Vector3D v3_2 = new Vector3D();
	final Vector3D v3_3 = new Vector3D();
	final Vector3D v3_4 = new Vector3D();
	final Matrix m_1 = new Matrix();
	Quaternion q_1 = new Quaternion();

	final int[] i_1 = new int[10];

	boolean visible=true;

	/**
	 * Written by event 142 only while a script frame is running.
	 */
	int scpargi;
	Object scpargv;
	
	HitEffectData hitefx;

	/*****
		*	 攻撃ダメージの倍率。
		*/
	public float damagebase=1;
	/*****
		*	 コンストラクタ。<br>
		*/
	public AmpedModel(){
	}

	/*****
		*	 ステージ外データ設定。
		*/
	public void setData(ScriptModelData m){
		// The script is attached first, then the base bounds are copied, then collision parts come
		// from params. A Rect3D gives box parts of type "collisiontype" (0 if it is missing or not
		// a Number), placed with the current mat. A String is loaded as a resource. Any other
		// value leaves colparts unchanged.
		data=m;
		setScript(m.getScript());
		
		// 設置の段階で、こちらでenvboxのサイズを設置。
		envboxbody.set(m.bounds);

		int coltype=0;
		Object coltypeObj=m.params==null?null:m.params.get("collisiontype");
		
		if(coltypeObj instanceof Number) coltype=((Number)coltypeObj).intValue();
		
		Object colObj=m.params==null ? null : m.params.get("collision");
		if(colObj instanceof Rect3D){
			CollisionParts cp=new CollisionParts();
			cp.setup(coltype,(Rect3D)colObj);
			cp.update(mat);
			setCollisionParts(cp);
		}
		if(colObj instanceof String){
			String kmd=(String)colObj;
			CollisionParts cp=new CollisionParts();
			cp.setup(ResourceManager.getResource(kmd));
			setCollisionParts(cp);
		}
	}

	/*****
		*	 当たり判定パーツ設定。<br>
		*/
	public void setCollisionParts(CollisionParts cp){
		// The identity test keeps the model from being registered with the stage a second time.
		// Passing null unregisters it.
		if(cp==colparts) return; // 同じ場合に抜ける。

		colparts=cp;
		if(stage!=null){
			if(cp==null)	stage.removeCollisionModel(this);
			else
				stage.putCollisionModel(this);
		}
	}
	/*****
		*	 params の指定キーにあるリソースから当たり判定パーツを設定する。
		*/
	public void setCollision(String collision){
		// Requires setData first, with non-null params. A missing key or a non-String value
		// changes nothing.
		Object obj=data.params.get(collision);
		if(obj instanceof String){
			String kmd=(String)obj;
			CollisionParts cp=new CollisionParts();
			cp.setup(ResourceManager.getResource(kmd));
			setCollisionParts(cp);
		}
	}

	public void setScript(RaldelinScript scp){
		script=scp;
		// Gives an AmpedScript a reference back to this model.
		if(script instanceof AmpedScript) ((AmpedScript)script).setAmpedModel(this);
	}
	/*****
		* @param e entry
		*/
	public void setStageEntry(AmpedStageData.Entry e){
		// -2 is the sentinel for deriving the group from the entry's group name.
		setStageEntry(e,-2);
	}
	/*****
		* エントリのグループ名をもとに setGroup する。
		* g が -2 以外なら、その値をそのまま設定する。
		*/
	public void setStageEntry(AmpedStageData.Entry e, int g){
		stageEntry=e;
		if(g!=-2){
			setGroup(g);
			return;
		}else{ 
			String group;
			// A null entry is handled as the name "MEGAFORCE" and then matched like any other
			// name.
			if(e==null)	group="MEGAFORCE";
			else group=e.group;
			// For example, "" or "PLAYER" gives 0, "TEAM2" gives 2, "GROUP_NPC" gives -1, and any
			// unlisted name gives 5.
			if(group.equals("")||group.equals("PLAYER")) setGroup(0);
			else if(group.equals("100")||group.equals(Stage.teamname[4])) setGroup(4);
			else if(group.equals("TEAM1")) setGroup(1);
			else if(group.equals("TEAM2")) setGroup(2);
			else if(group.equals("GROUP_STAGE_PARTS")) setGroup(6);
			else if(group.equals("GROUP_ITEM")) setGroup(7);
			else if(group.equals("GROUP_TRAP")) setGroup(8);
			else if(group.equals("GROUP_NPC")) setGroup(-1);
			else setGroup(5);
		}
	}

	public ArrayList getAttacks(){
		return attacks;
	}
	/*****
		* アクセッサデフォルト。オーバーライドする。
		*/
	public AmpedProperty getProperties(){
		return null;
	}
	
	/*****
		* @param t 開始時刻
		*/
	public void start(int t){
		// Re-applies the group so that Stage registers it now that stage is set. Needs a non-null
		// stage. prevtime is set here so the first update's dt is measured from t.
		setGroup(group);
		prevtime=t;
		if(colparts==null){ 
			stage.removeCollisionModel(this); 
		}else{
			stage.putCollisionModel(this);
		}
	}

	public void setStage(Stage st){
		stage=st;
	}
	public Stage getStage(){
		return stage;
	}

	public void setVisible(boolean b){
		visible=b;
	}
	public boolean isVisible(){
		return visible;
	}

	public void ringoutCheck(boolean b){
	}

	/*****
	*	 更新。スクリプトとアタックを経過時間分進める。
	*/
	public boolean update(){
		int t;
		int dt;
		// A stage time strictly greater than killtime kills the model. Scripts and attacks are
		// still advanced on that tick.
		t=stage.getTime();
		if(t>killtime) kill();
		// For example, prevtime 100 and stage time 116 give dt 16 for both the script frame and
		// the attacks.
		dt=t-prevtime;

		if(kframe!=null){
			KFrame kf;
			KScript ks; KMethod km;

			kf=kframe;
			ks=kf.getKScript();
			km=kf.getKMethod();

			// A script call during exec, such as startScript, can replace kframe. In that case old
			// no longer equals kframe, and a STOPPED result must not clear the new frame.
			KFrame old=kf;
			kf.addDt(dt);
			scprunningtime+=dt;
			kf=KFrame.exec(kf);
			if(kf==KFrame.STOPPED){ 
				if(old==kframe){
					// Mode 0 marks a frame that ended on its own; stopScript reports mode 1.
					scriptStopped(ks,km,0);
					kframe=null;
				}
			}else{
				if(kf==null) {
					scriptStopped(ks,km,0);
					kframe=null;
				}
				else kframe=kf;
			}
		}
		// Attacks advance after the script, so attacks the script started on this tick are updated
		// in the same call. prevtime is updated last.
		updateAttacks(dt);
		prevtime=t;

		return alive;
	}

	/*****
		*	 pos, rot, scale から mat を作成する。
		*/
	public void updateMatrix(){
		// pos, rot and scale do not update mat by themselves, so this must run after any of them
		// changes. The translation is written into the identity matrix before rotate and scale are
		// applied.
		mat.init(); 
		mat.e[12]=pos.x;
		mat.e[13]=pos.y;
		mat.e[14]=pos.z;
		mat.rotate(rot);
		mat.scale(scale);
	}

	public void updateBounds(){
		// Only pos shifts the box; rot and scale are not applied to envbox.
		envbox.set(envboxbody).offset(pos);
	}

	public boolean isDead(){
		return false;
	}

	public Clock getClock(){
		return stage.clock;
	}

	public void putParam(String key,Object value){
		if(localparams==null) localparams=new HashMap();
		localparams.put(key,value);
	}

	/**
	 * A non-null local value wins. A missing or null local entry falls back to data.params, and
	 * the result is null when neither has the key.
	 */
	public Object getParam(String key){

		if(localparams!=null){
			Object o=localparams.get(key);
			if(o!=null) return o;
		}

		return data!=null&&data.params!=null ? data.params.get(key) : null;
	}


	
	public void kill(){
		alive=false;
		// Resetting killtime stops update() from calling kill again on later ticks.
		killtime=Long.MAX_VALUE;
	}
	/*****
		*	 中途削除のための設定。<br>
		*/
	public void kill(long time){
		// Only schedules the kill. update() kills the model on the first tick whose stage time
		// exceeds time.
		killtime=time;
	}

	public boolean isAlive(){
		return alive;
	}

	public RaldelinScript getRaldelinScript(){
		return script;
	}
	public KFrame getRunningKFrame(){
		return kframe;
	}

	public boolean isRunningKFrame(){
		if(kframe==null||kframe==kframe.STOPPED) return false;
		return true;
	}

	public KMethod getKMethod(String name){
		return script==null ? null : script.getKClass().getKMethod(name);
	}

	public boolean startScript(String name){
		return startScript(name,0);
	}

	public boolean startScript(String name,int dt){
		return startScript(script,getKMethod(name),dt);
	}

	public boolean startScript(KMethod km){
		return startScript(script,km,0);
	}

	public boolean startScript(KScript ks,KMethod km,int dt){
		// A missing script or method returns false before stopScript, so the current frame keeps
		// running; for example, startScript("x") fails when the class has no method x.
		if(ks==null||km==null) return false;
		// The previous frame is stopped first, so its scriptStopped(mode 1) runs before the new
		// frame starts.
		stopScript();

		KFrame kf;
		scprunningtime=dt;
		kf=KFrame.start(ks,km);
		// The frame starts at the clock time and is then advanced by dt. A frame that stops
		// immediately leaves kframe null, yet the method still returns true.
		kf.setTime( getClock().getTime() );
		kf.addDt(dt);

		kframe=kf==KFrame.STOPPED ? null : kf;

		return true;
	}

	public boolean stopScript(){
		if(kframe!=null){
			KScript ks; KMethod km;
			ks=kframe.getKScript();
			km=kframe.getKMethod();

			kframe.stopAll();
			scriptStopped(ks,km,1);
			kframe=null;
		}
		return true;
	}

	protected void scriptStopped(KScript ks,KMethod km,int mode){}

	/*****
		*	 AmpedEvent を処理する。
		*/
	public boolean processAmpedEvent(AmpedEvent e){
		return processAmpedEvent(e,true);
	}
	/**
	 * Every event except id 75 reseeds eventRandom from the event; setEventRandom chooses which
	 * getter supplies the seed. Only the removal path (id 71) can return true.
	 */
	public boolean processAmpedEvent(AmpedEvent e,boolean setEventRandom){
		if(isRandomSetEvent(e)){
			if(setEventRandom)
			eventRandom=e.getEvRandomSeed();
			else
			eventRandom=e.getEvRandomSeed(true);
		}
		switch(e.id){
			case 71:
				// In move-enabled lounge mode outside the matching room, NPC players refuse
				// removal.
				if(stage!=null&&this instanceof PlayerModel&&((PlayerModel)this).isNPC()&&stage.isMoveEnabledLoungeMode()&&!stage.isMachingRoomMode()) return false;
				// In lounge mode, models that are not players refuse removal as well.
				if(stage!=null) if(stage.isMoveEnabledLoungeMode()&&!(this instanceof PlayerModel)) return false;
				return stage.processRemoveModel((BasicAmpedEvent)e);
			case 142 : processSetScpArgi(((BasicAmpedEvent)e).argi); break;
			default: break;
		}
		return false;
	}

	public void processSetScpArgi(int argi){
		// The argument is ignored when no script frame is running.
		if(getRunningKFrame()!=null) scpargi=argi;
	}

	/*****
		*	 DropItem 
		*/
	public boolean processDropStageItem(DropStageItemEvent e){
		// Flag 2 makes attack() take the player's attackedModel as the attack source. The attack
		// is created at the local origin, and the method returns false in every case.
		int f=e.isDropLastAttackerSrc() ? 2 : 0;
		AttackParam ap=e.getAttackParam();
		if(ap==null) return false;
		attack(new Vector3D(),ap,null,f);
		return false;
	}

	private boolean isRandomSetEvent(AmpedEvent e){
		if(e.id==75) return false;
		return true;
	}


	public void setEventRandomSeed(int seed){
		eventRandom=seed;
	}
	/*****
		*	 イベントで使う乱数。
		*/
	public int getEventRandomSeed(){
		// Each call advances the seed as seed*3+0x3571, with int overflow wrapping. For example,
		// seed 0 gives 13681, and the next call gives 54724.
		eventRandom=makeEventRandom(eventRandom);
		return eventRandom;
	}

	public int getEvRandomi(){
		return getEventRandomSeed();
	}

	public int getEvRandomi(int max){
		// A max of 1 or less gives 0. Otherwise the range is -(max-1) to max-1, because Java's
		// remainder keeps the sign of a seed that has wrapped negative.
		if(max<=1) return 0;
		return getEventRandomSeed()%max;
	}

	public float getEvRandom(){
		// Advances the seed, clears the sign bit and scales the 31-bit value to roughly 0 to 1.
		getEvRandomi();
		return (eventRandom&0x7fffffff)*4.656613E-10f;
	}

	public float getEvRandom(float clamp){
		// Maps the value to the range -clamp to clamp, with clamp 0 treated as 1. For example, a
		// raw value of 0.75 with clamp 2 gives (1.5-1)*2 = 1.
		return (getEvRandom()*2-1)*(clamp!=0?clamp:1);
	}
	
	public int makeEventRandom(int seed){
		return seed*3+0x3571;
	}
	
	/*****
		*	 アタックを更新し、終了したものを破棄する。<br>
		*/
	protected int updateAttacks(int dt){
		// Returns the state of the last attack in the list whose state is 1 or 2, or 0 if there is
		// none. Finished attacks are killed and removed, and l-- keeps the next element from being
		// skipped.
		int state=0;
		if(attacks!=null){
			for(int l=0;l<attacks.size();l++){
				Attack a=(Attack)attacks.get(l);
				boolean keep=a.update(dt);

				switch(a.state){
					case 1: state=1; break;
					case 2: state=2; break;
				}

				if(!keep){
					a.kill();
					attacks.remove(a);
					l--;
				}
			}
		}
		return state;
	}

	public Attack attack(Vector3D lpos,AttackParam ap,AttackParam expap){
		return attack(lpos,ap,expap,0);
	}

	public Attack attack(Vector3D lpos,AttackParam ap,AttackParam expap,int flags){
		if(attacks==null) attacks=new ArrayList();

		Matrix m;
		// Flag bits: 1 uses the identity matrix, 2 takes the source from a player's attackedModel,
		// and 4 takes the source from an item's parent player. For the matrix, global wins over
		// ap.pmat, which wins over mat.
		boolean global=(flags&1)!=0;
		boolean useattacker=(flags&2)!=0;
		boolean itemparent=(flags&4)!=0;

		if(global) m=Matrix.E;
		else if(ap.pmat!=null) m=ap.pmat;
		else m=mat;

		// 実行中スクリプトのオフセットを反映する。
		KFrame kf=KFrame.currentFrame();
		if(kf!=null&&kf.getKScript() instanceof AmpedScript){
			AmpedScript s=(AmpedScript)kf.getKScript();
			if(s.poffs!=null||s.qoffs!=null){
				// Offsets are applied to a copy in m_1, so mat, ap.pmat and Matrix.E are not
				// changed.
				m=m_1.set(m);
				if(s.poffs!=null) m.translate(s.poffs);
				if(s.qoffs!= null) m.rotate(s.qoffs);
			}
		}
		// Cloning keeps the damage scaling off the caller's AttackParam. For example, damage 10
		// with damagebase 1.5 becomes 15 only in the copy.
		ap = (AttackParam)ap.clone();
		ap.damage *= damagebase;
		
		Attack a=stage.createAttack();
		AmpedModel source = null ;
		if(useattacker&&this instanceof PlayerModel) source=((PlayerModel)this).attackedModel;
		// When the attacker found is an item, the attack is credited to the item's parent player
		// if it has one.
		if(source!=null&&source instanceof ItemModel){
			PlayerModel imparent=((ItemModel)source).getParent();
			if(imparent!=null) source=imparent;
		}
		if(itemparent&&this instanceof ItemModel){
		PlayerModel imparent=((ItemModel)this).getParent();
			if(imparent!=null) source=imparent;
		}
		a.set(this,m,lpos,ap,expap,source);

		attacks.add(a);
		return a;
	}

	public int getAttackSize(){
			return attacks==null ? 0 : attacks.size();
	}

	/*****
		* 特定の Attack を取得する。
		*/
	public Attack attackAt(int i){
		// An index out of range, or no attack list at all, returns null.
		if(attacks!=null&&i>=0&&i<attacks.size()) return (Attack)attacks.get(i);
		else return null;
	}

	/*****
		*	 autokill が true のアタックを破棄する。
		*/
	public void clearAttacks(boolean autokill){
		// Does nothing when autokill is false. Otherwise it removes only attacks whose param has
		// autokill set, and l-- keeps the scan aligned after each removal.
		if(attacks!=null){
			for(int l=0;l<attacks.size();l++){
				Attack a=(Attack)attacks.get(l);
				if(autokill&&a.ap.autokill){
					a.kill();
					attacks.remove(l);
					l--;
				}
			}
		}
	}

	/*****
		*	 指定属性のアタックを終了させる。
		*/
	public void endAttrAttack(int attr){
		// Entries that are not Attack are skipped. Matching attacks are only marked as ended here,
		// with their scripts stopped; they stay in the list.
		if(attacks==null) return;
		for(int i=0;i<attacks.size();i++)
			if(attacks.get(i) instanceof Attack){
				Attack a=(Attack)attacks.get(i);
				if(a.ap!=null&&a.ap.attr==attr){
					a.end=true;
					a.stopScript();
				}
		}
	}
	/*****
		*	 ダメージ時に、attackedend のアタックを end=true にして timeout を実行する。
		*/
	public void endAttackInDamage(){	
		if(attacks!=null){
			for(int l=0;l<attacks.size();l++){
				Attack a=(Attack)attacks.get(l);
				// Attacks already marked as ended are skipped, so the timeout script is not
				// started twice.
				if(!a.end&&a.ap.attackedend){
					a.end=true;
					a.startScript("timeout");
				}
			}
		}
	}

	/*****
		*	 アイテム設置。
		*/
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm){
		// All setItem overloads lead to the eleven-argument form. The defaults are itemMat=mat,
		// startcol=true, limitnum=-1, limitkey=null, time=0, flags=0 and parentid=-1.
		return setItem(id,action_id,lpos,scm,mat);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat){
		return setItem(id,action_id,lpos,scm,itemMat,true);
	}
	
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol){
		return setItem(id,action_id,lpos,scm,mat,startcol);
	}

	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol){
		return setItem(id,action_id,lpos,scm,itemMat,startcol,-1,null);
	}
	
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol, int limitnum, String limitkey){
		return setItem(id,action_id,lpos,scm,mat,startcol,limitnum,limitkey);
	}	

	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol, int limitnum, String limitkey){
		return setItem(id,action_id,lpos,scm,itemMat,startcol,limitnum,limitkey,0);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol, int limitnum, String limitkey,int time ){
		return setItem(id,action_id,lpos,scm,mat,startcol,limitnum,limitkey,time);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol, int limitnum, String limitkey,int time ){
		return setItem(id,action_id,lpos,scm,itemMat,startcol,limitnum,limitkey,time,false);
	}

	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol, int limitnum, String limitkey,int time, boolean score){
		return setItem(id,action_id,lpos,scm,mat,startcol,limitnum,limitkey,time,score);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol, int limitnum, String limitkey,int time, boolean score){
		// A score of true becomes flag bit 1.
		return setItem(id,action_id,lpos,scm,itemMat,startcol,limitnum,limitkey,time, score?1:0);
	}
	
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol, int limitnum, String limitkey,int time, int flags){
		return setItem(id,action_id,lpos,scm,mat,startcol,limitnum,limitkey,time,flags,-1);
	}
	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol, int limitnum, String limitkey,int time,int flags){
		return setItem(id,action_id,lpos,scm,itemMat,startcol,limitnum,limitkey,time, flags,-1);
	}

	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, boolean startcol, int limitnum, String limitkey,int time, int flags,int parentid){
		return setItem(id,action_id,lpos,scm,mat,startcol,limitnum,limitkey,time,flags,parentid);
	}

	public ItemModel setItem(int id,int action_id,Vector3D lpos,String scm, Matrix itemMat, boolean startcol, int limitnum, String limitkey,int time,int flags,int parentid){
		// Runs only on the server; clients get null.
		if(!stage.isServer()) return null;
		ItemModel im = stage.createItem();

		im.enablecolparts=startcol;
		// lpos is local to itemMat and becomes a world position.
		im.pos.set(lpos).transform(itemMat);
		// Flag bit 8 forces direction 0. Otherwise the direction comes from the forward axis
		// (0,0,1) passed through itemMat, with the result left in v3_1.
		im.dir=(flags&8)!=0?0f:KMath.getDir(v3_1.set(0,0,1).transform0(itemMat));
		// -1 means the item's parent is this model.
		im.parentid=parentid!=-1?parentid:getID();
		// limit数とkey。
		im.limitnum = limitnum;
		im.limitkey = limitkey;
		// 制限時間。
		im.timelimit = time;
		// スコアリング、バインド無効化
		im.enablescore = (flags&1)!=0; im.bounddisable = (flags&2)!=0;
		// 親の攻撃を無視
		im.avoidparentatk = (flags&4)!=0;

		im.setDataPath(scm);
		// The limit is enforced before the new item is added with addModel.
		removeLimitItemModel(limitkey);

		stage.addModel(im,stage.nextID());
		stage.server.notifyModelAdded(im);
		// When bit 8 is clear, v3_1 still holds the forward vector from the direction step.
		ItemActionEvent e = ItemActionEvent.create(im, action_id, v3_1.x, v3_1.y, v3_1.z);
		stage.sendEvent(e);

		return im;
	}

	/*****
		*	 同じ limitkey のアイテムのうち上限を超えるものに broken を実行させる。
		*/
	public void removeLimitItemModel(String key){
		// A null or empty key does nothing. Items are scanned from last to first, counting those
		// with this model as parent, the same key, a "broken" method and no script lock (or
		// ignorelock set).
		if(RaldelinUtil.isEmpty(key)) return;

		String method = "broken";
		AmpedModel[] am = stage.getItemModels();
		int len = getModelLength(am), cnt = 0;
		int limitnum = 0;
		int[][] items = new int[2][len];
		for(int i=len-1;i>=0;i--){
			ItemModel item = (ItemModel)am[i];
			if(item.limitnum>-1&&item.parentid==getID()&&key.equals(item.limitkey)){
				if(item.getKMethod(method)!=null&&(!item.lockscript||item.ignorelock)){
					// Compares against each item's own limitnum. For example, with limitnum 3 and
					// four matching items, the counter values 0 and 1 are kept and 2 and 3 are
					// collected, which leaves room for the new item.
					if(limitnum++ >= item.limitnum-1){
						items[0][cnt] = item.getID();
						items[1][cnt] = item.getKMethod(method).idx;
						cnt++;
					}
				}
			}
		}
		if(cnt==0) return;
		int[][] result = new int[2][cnt];
		System.arraycopy(items[0], 0, result[0], 0, cnt);
		System.arraycopy(items[1], 0, result[1], 0, cnt);

		// Ids and method indexes are copied into arrays of the exact size. The event's id is then
		// set to 73 before it is sent.
		ItemScriptEvent e = ItemScriptEvent.create(result, 0, 0, null);
		e.id = 73;
		stage.sendEvent(e);
	}
	/**
	 * Counts the leading non-null entries; the array is read up to its first null.
	 */
	private int getModelLength(AmpedModel[] m){
		if(m!=null){
			int i=0;
			for(;i<m.length;i++){
				if(m[i]==null) break;
			}
			return i;
		}else
		return 0;
	}

	/*****
		*	 乗り物アイテムを発射する。
		*/
	public void shootCarryItem(int cid, final Vector3D lpos, AttackParam ap){
		// Runs only on the server. Vehicle HP comes from the setting multiplied by 10. The item
		// sits at this model's origin and faces mat's forward axis.
		if(!stage.isServer()) return;

		VehicleData d=GameSetting.getSetting().getVehicle(cid);

		VehicleContext ctx=new VehicleContext();
		ctx.lastowner=getID();
		ctx.vehicleid=cid;
		ctx.life=d.life;
		ctx.HP=d.HP*10;

		ItemModel im=stage.createItem();
		im.setVehicleContext(ctx);
		im.pos.set(0,0,0).transform(mat);
		im.dir=KMath.getDir(v3_1.set(0,0,1).transform0(mat));

		stage.addModel(im,stage.nextID());
		stage.server.notifyModelAdded(im);

		// A clone of the param goes with action 6 and lpos, so the caller's param is not tied to
		// the event.
		ap = (AttackParam)ap.clone();
		ItemActionEvent e;
		e=ItemActionEvent.create(im, 6, lpos.x,lpos.y,lpos.z, ap);
		stage.sendEvent(e);	
	}

	/*****
		*	 乗り物アイテムセット。
		*/
	public void setCarryItem(int cid, Vector3D lpos,int action_id,boolean countdown){
		if(!stage.isServer()) return;

		VehicleData d=GameSetting.getSetting().getVehicle(cid);

		VehicleContext ctx=new VehicleContext();
		ctx.lastowner=getID();
		ctx.vehicleid=cid;
		ctx.life=d.life;
		ctx.HP=d.HP*10;
		// A countdown is set only when one is requested and the setting's value is non-zero; that
		// value is multiplied by 1000.
		if(countdown&&d.countdown!=0) ctx.countdown=d.countdown*1000;

		ItemModel im=stage.createItem();
		im.setVehicleContext(ctx);
		// Unlike shootCarryItem, lpos is rotated by mat and added to the model's world origin.
		im.pos.set(0,0,0).transform(mat).add(v3_1.set(lpos).transform0(mat));
		im.dir=KMath.getDir(v3_1.set(0,0,1).transform0(mat));

		stage.addModel(im,stage.nextID());
		stage.server.notifyModelAdded(im);

		ItemActionEvent e;
		e=ItemActionEvent.create(im, action_id,0,0,0);
		stage.sendEvent(e);
	}
	
	public boolean giveDamage(AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker){
		return true;
	}

	public void attackHit(AmpedModel m, AttackParam ap,int damage,String hs,int hsflag){
		attackHit(m,ap,damage,hs,hsflag,false,0);
	}
	public void attackHit(AmpedModel m, AttackParam ap,int damage,String hs,int hsflag, boolean scorewarranty, int diffHP){
	}
	
	static Random droprnd=new Random(System.currentTimeMillis());
	private int dropGemCount;
	public boolean dropStageItem(int type,int subid,int rate,int dir){
		// Clients return true without dropping anything. A positive rate is a percent chance; for
		// example, rate 30 passes when nextInt(100) is 0 to 29. A rate of 0 or less always drops.
		// dir is passed on as the motion.
		if(!stage.isServer()) return true;
		if(rate>0&&droprnd.nextInt(100)>=rate) return false;
		createDropStageItem(type,subid,dir);
		return true;
	}

	private boolean createGetItem(int type,int subid){
		// Types 5 and 6 may be turned by the stage rule into a direct get-item event. Returning
		// true skips the drop.
		switch(type){
			case 5:
			case 6:
				if(stage.rule!=null){
					BasicAmpedEvent event = stage.rule.createGetItem(type, subid, getID());
					if(event!=null){ stage.sendEvent(event); return true; }
				}
				break;
		}
		return false;
	}

	public void readyDropGem(){
		dropGemCount=0;
	}

	/*****
		*	 ドロップ用アイテム。
		*/
	protected void createDropStageItem(ItemInfo info){
		createDropStageItem(info,null);
	}

	protected void createDropStageItem(ItemInfo info, Position pos){
		createDropStageItem(info.typeid,info.subid,info.motion,pos);
	}

	private void createDropStageItem(int itemType,int subId,int motion){
		createDropStageItem(itemType,subId,motion,null);
	}

	private void createDropStageItem(int itemType,int subId,int motion, Position pos){
		if(createGetItem(itemType,subId)) return;
		// Type 3 spawns a vehicle item, unless LAN play is enabled and active. Every other type
		// sends a DropStageItemEvent.
		if(itemType==3){ // 乗り物
			if(GameSetting.getSetting().lanplayenabled){
				GetAmped2 ga2=GetAmped2.getAmped2();
				if(ga2!=null&&ga2.isLanPlay()) return;
			}

			VehicleContext vehicle = new VehicleContext();
			vehicle.vehicleid=subId;
			VehicleData vd = GameSetting.getSetting().getVehicle(vehicle.vehicleid);
			vehicle.life=vd.life;
			vehicle.HP=vd.HP*10;
				
			ItemModel im=stage.createItem();
			im.setVehicleContext(vehicle);
			if(pos!=null){
				im.pos.set(pos.x,pos.y,pos.z);
				im.dir = pos.dir;
			}else{
				// Without a position, the item spawns at the top of envbox, at y+s.
				im.pos.set(envbox.x,envbox.y+envbox.s,envbox.z);
				im.dir=0f;
			}
			stage.addModel(im,stage.nextID());

			stage.server.notifyModelAdded(im);
			if(pos!=null) v3_1.set(0,0,0);
			else v3_1.set(droprnd.nextFloat()-0.5f,0,droprnd.nextFloat()-0.5f).normalize().mult(1.5f,0,1.5f).add(0,droprnd.nextFloat()*3+3,0);

			ItemActionEvent e;
			e=ItemActionEvent.create(im, 3, v3_1.x,v3_1.y,v3_1.z);
			stage.sendEvent(e);
		}else{
			DropStageItemEvent e=DropStageItemEvent.create(this);
			switch(motion){
				case 0: // dynamic
					// The first drops fly out with horizontal speed 1.0 to 1.7 and lift 2 to 6.
					// Once the counter reaches 3, one drop is launched with getVec and a scale of
					// 5 to 15, and the counter is reset.
					if(dropGemCount<3){
						float spd=droprnd.nextFloat()*0.70f+1.00f;
						v3_1.set(droprnd.nextFloat()-0.5f,0,droprnd.nextFloat()-0.5f).normalize().mult(spd,0,spd).add(0,droprnd.nextFloat()*4.0f+2.0f,0);
					}else{
						v3_1.getVec(50.0f+droprnd.nextFloat()*30.0f, droprnd.nextFloat()*360.0f );
						v3_1.scale(5.0f+droprnd.nextFloat()*10.0f);
						dropGemCount = 0;
					}
					// nextInt()%3 ranges from -2 to 2, so the counter can also go down.
					dropGemCount += droprnd.nextInt()%3;
					break;
					
				case 1: // static
					v3_1.set(0,5,0);
					// Motion values other than 0 and 1 leave v3_1 with whatever it held before.
					break;
			}
			e.vx=v3_1.x;
			e.vy=v3_1.y;
			e.vz=v3_1.z;
			e.type=itemType;
			e.subid=subId;

			stage.sendEvent(e);
		}
	}

	/*****
		*	 ドロップアイテムのフィルタ。
		*/
	protected boolean dropFilter(ItemInfo info){
		return false;
	}

	public void dropStageItem(Object option){
		dropStageItem(option, null);
	}

	public void dropStageItem(Object option, Position pos){
		if(!stage.isServer()) return;
		ItemInfo[] info;
		info=(ItemInfo[])null;
		// Accepts an ItemInfo[] directly, or the first ItemInfo[] found inside an Object[].
		// Anything else is printed and ignored.
		if(option instanceof ItemInfo[])
			info=(ItemInfo[])option;
		else if(option instanceof Object[]){
			Object[] options=(Object[])option;
			for(int i=0;i<options.length;i++)
				if(options[i] instanceof ItemInfo[]){
					info=(ItemInfo[])options[i];
					break;
				}
		}
		if(info==null){
			System.out.println("dropStageItem 引き数の型が違うなんて　そりゃまずいよ～ option:"+(option!=null?(Object)option.getClass():"null")+", option:"+option);
			return;
		}
		int count;

		// Resets the spread counter, so each call's drop pattern starts fresh.
		readyDropGem();
		for(count=0;count<info.length;count++){
			if(dropFilter(info[count])) continue;

			// レア度による抽選。
			if(info[count].typeid!=0)
			if(info[count].rare!=0)
			if(info[count].rare<KMath.rndf()) continue;
				createDropStageItem(info[count], pos);
		}
	}

	public Vector3D getVelocity(Vector3D v){
		return v.set(0,0,0);
	}

	/*****
		*	 視界の範囲内にあるか判定する。
		*	 @param hAngle 水平ラジアン
		*	 @param pAngle 垂直ラジアン
		*/
	public boolean insideSite(Matrix m,float hAngle,float pAngle,float slen){
		if(!alive) return false;
		float cosh,cosp;
		// Squared cosines are compared with squared ratios, which avoids square roots. For
		// example, hAngle 60° gives cosh 0.25, and the point x=1, z=1 gives 0.5, which passes.
		cosh=(float)Math.cos(hAngle);
		cosh*=cosh;
		cosp=(float)Math.cos(pAngle);
		cosp*=cosp;
		slen*=slen;

		// pos is moved into m's frame, using the stage's shared scratch vector.
		Vector3D vel=stage.v3_1.set(pos).transform(m);
		float r2=vel.lengthSq();

		// The point must be in front (z>0), beyond a distance of sqrt(1/50) and within slen.
		boolean rin=vel.z>0&&r2>1/50f&&r2<slen;
		if(!rin) 
			return false;
		// A point within envbox's half-extents r and s of the view axis counts as seen, whatever
		// the angles.
		boolean x1=Math.abs(vel.x)<envbox.r&&Math.abs(vel.y)<envbox.s;
		if(x1) return true;
		if(vel.z*vel.z/(vel.x*vel.x+vel.z*vel.z)>cosh&&vel.z*vel.z/(vel.y*vel.y+vel.z*vel.z)>cosp) return true;
		return false;
	}

	/*****
		*	 ステージあたり。
		*/
	public boolean check(int type){
		return false;
	}
	/*****
		*	 ステージ側のあたり処理。
		*/
	public float check(Rect3D r,Vector3D w,Vector3D result,int type){
		return -1;
	}

	/*****
		*	 ステージ側のあたり処理。w を使わないオーバーロード。
		*/
	public float check(Rect3D r,Vector3D result,int type){
		return -1;
	}
	/*****
		* 球体あたり判定用
		*/
	public boolean check(Vector3D q,float r2, int type){
		return false;
	}


	/*****
		* ソート用の比較。
		*/
	public int compareTo(Object o){
		// Orders models ascending by forsort. Objects that are not models compare as equal.
		if(o instanceof AmpedModel){
			AmpedModel other=(AmpedModel)o;
			return Float.compare(forsort,other.forsort);
		}
		return 0;
	}

	/*****
		*	 ポリゴンとの衝突を考慮した移動。補正量を返す。
		*	 fixpos が true のとき pos を更新する。
		*/
	protected Vector3D _move(float x,float y,float z,float r,boolean hemi,Vector3D velocity,Polygon[] polys,boolean fixpos,boolean abscorrect){
		// polys must end with a null entry. velocity is modified in place, and the corrections
		// build up in ret and in the trial position _pos.
		Vector3D origin=v3_4.set(x,y,z),_pos=v3_1.set(x,y,z).add(velocity),ref=v3_3;
		Vector3D ret=v3_2.set(0,0,0);
		float vLength=velocity.length();

		// 速い移動ではすり抜けないよう、先に進行方向のポリゴンを調べる。
		if(vLength>=r*.70f){
			float _vx=velocity.x,_vy=velocity.y,_vz=velocity.z;
			float _r,t=1000;

			velocity.scale((vLength+r)/vLength);
			for(int l=0;polys[l]!=null;l++){
				if((_r=polys[l].check(origin,velocity))>=0&&_r<t){
					ret.set(velocity).scale(_r);
					t=_r;
				}
			}
			if(t<=1){
				velocity.set(_vx,_vy,_vz).scale(-r*.75f/vLength).add(ret);
				ret.set(0,0,0);
				_pos.set(x,y,z).add(velocity);
			}else{
				velocity.set(_vx,_vy,_vz);
			}
		}
		// When hemi is set, polygons with vy of 0.72 or more are skipped. Each remaining polygon
		// pushes the sphere out by ref, and the push is added to both _pos and ret.
		for(int l=0;;l++)
		if(polys[l]==null){
			if(fixpos){
				abscorrect=true;
				if(abscorrect||ret.length()<vLength+0.015f){
					// With fixpos, pos is moved by the possibly shortened velocity plus the
					// push-out correction.
					pos.add(velocity).add(ret);
				}
			}
			return ret;
		}else{
			if((!hemi||polys[l].vy<.72f))
			if(polys[l].check(_pos,r,hemi,ref)>=0)
			{
				_pos.add(ref);
				ret.add(ref);
			}
		}
	}

	/*****
		*	 立っている面を調べる。
		*/
	public Polygon groundCheck(float x,float y,float z,float vy,Polygon[] p,Vector3D out){
		int l;
		Polygon ret;
		float gy,ry,miny,maxy,tmp;
		ret=(Polygon)null;
		gy=-1000;

		// The search band runs from y to y+vy, swapped when vy is negative. For example, y=5 and
		// vy=-2 give a band of 3 to 5.
		miny=y;
		maxy=y+vy;
		if(miny>maxy){
			tmp=miny;
			miny=maxy;
			maxy=tmp;
		}

		for(l=0;p[l]!=null;l++){
			// Only polygons with vy of at least 0.62 count as ground. The highest height inside
			// the band wins and is written to out.y. With no match, null is returned and out is
			// untouched.
			if(!(p[l].vy>=0.62f)) continue;
			ry=p[l].getHeight(x,z);
			if(ry>=miny&&ry<=maxy&&ry>gy){
				out.y=ry;
				gy=ry;
				ret=p[l];
			}
		}
		return ret;	
	}

	public String toString(){
		return getClass().getName()+"["+paramString()+"]";
	}
	public String paramString(){
		return	"id="+getID()+
				",x="+pos.x+
				",y="+pos.y+
				",z="+pos.z;
	}
}
