/*
 * Server-side model of one stage part: it binds a stage-part definition and its entry to hit
 * points, an optional script and options, then tracks players standing on it, takes damage and
 * drops items. setStageParts must run before the per-frame and property methods, which read parts
 * and entry. Damage and script triggers are resolved on the server and broadcast as events, and
 * processAmpedEvent applies them on every side. getProperties and setProperties carry the same
 * state as a snapshot, with bit 1 for visible and bit 2 for collision.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.data.ItemInfo;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.DropStageItemEvent;
import ga2.stage.event.StagePartsAttackedEvent;
import ga2.stage.event.StagePartsScriptEvent;

import java.util.HashSet;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.scp.KMethod;
import raldelin.util.ResourceManager;

//------------------------------------------------------------------------------
/// ステージパーツのモデル．
//------------------------------------------------------------------------------
public class StagePartsModel extends AmpedModel {
	/**
	 * Shared zero-length default, so onparts is never null before it is filled.
	 */
	private static final AmpedModel[] EMPTY = new AmpedModel[0];
	public AmpedStageData.StageParts parts; // ステージパーツ定義
	AmpedStageData.Entry entry; // 追加情報
	int partstype; // タイプ
	/**
	 * Scaled by 10 from the entry value; 10000 or more makes the part take no damage.
	 */
	int HP; // 耐久力
	int HP_b;
	public int avoidattacktime; // この時刻を過ぎるまでは攻撃を受け付けない
	int onpartsnum;
	AmpedModel[] onparts = EMPTY;
	/**
	 * Player IDs currently on this part, with -1 marking a free slot; created lazily with 11 slots
	 * the first time the on-player judgment runs.
	 */
	private int[] onModels;
	/**
	 * Scratch copy of onModels used in judgment; entries still non-negative after the player scan
	 * belong to players who have left.
	 */
	private int[] onModelsTmp;

	/* 判定 */
	public static final int JUDGE_OFF  = 0;
	public static final int JUDGE_ON_PLAYER  = 0;
	private static final String[] defaultJudgeScripts = new String[] {
		"onPlayer",
	};
	/**
	 * Script method name for each judgment kind, indexed by the same number as the bit in
	 * judgmentKind.
	 */
	private String[] judgeScripts = new String[1];
	private String getJudgeScript(int judge){
		return judgeScripts[judge];
	}
	/**
	 * Bit set where bit (1<<kind) enables judgment kind.
	 */
	private int judgmentKind = 0;

	/* 属性 */
	public int attr;
	public boolean movingfloor;
	public boolean movingitem;

	/* 物がドロップされるアイテム　*/
	private float stored_damage;
	/**
	 * Items already dropped by chance while the part is intact, so the same item is not dropped
	 * twice; cleared when the part is destroyed.
	 */
	private HashSet filterItem;

	public boolean isJudgment(int kind)
	{
		if ((judgmentKind & (1<<kind))==0)
			return false;
		return true;
	}
	/**
	 * Turns the kind's bit on and records which script method to fire, falling back to
	 * defaultJudgeScripts, so kind 0 with null uses "onPlayer".
	 */
	public void setJudgmentKind( int judgment, String scm )
	{
		this.judgmentKind |= (1<<judgment);
		judgeScripts[judgment] = scm!=null ? scm : defaultJudgeScripts[judgment];
	}
	public void setJudgmentKind( int judgment )
	{
		this.setJudgmentKind( judgment, null );
	}
	public void clearJudgmentKind( )
	{
		this.judgmentKind = 0;
	}
	public void clearJudgmentKind( int judgment )
	{
		this.judgmentKind &= ~(1<<judgment);
	}

	private void evScript( int kind ){
		evScript(kind, true);
	}
	private void evScript( int kind, boolean clear ){
		evScript(kind,0,null, clear);
	}
	/**
	 * Looks up the judge script method by name in this part's script class and broadcasts its
	 * index, so every side runs it through processScript; with clear set, the judgment bit is
	 * turned off afterwards, making the trigger one-shot.
	 */
	private void evScript( int kind, int argi, Object argv, boolean clear ){
		
		if (script!=null){
			KMethod km = script.getKClass().getKMethod(getJudgeScript(kind));
			if (km!=null){
				getStage().sendEvent( StagePartsScriptEvent.create(this,km.idx,argi,argv));
			}
		}
		
		if (clear){
			this.clearJudgmentKind(kind);
		}
	}
	/** 他オブジェクトとの衝突判定 */
	protected int judgment(int attackInf) {
		// Clients never track riders; the server decides and broadcasts the script event.
		if (!stage.isServer()) { return 0; }
		
		//-------------------------------------------------------
		// 現在乗っているプレイヤーの列挙
		//-------------------------------------------------------
		if (isJudgment(JUDGE_ON_PLAYER)){
			// Slots start at -1 because player IDs are compared against non-negative values.
			if (onModels == null) {
				onModels = new int[11];
				for (int i = 0; i < onModels.length; i++) {
					onModels[i] = -1;
				}
				onModelsTmp = new int[onModels.length];
			}
			for(int i=0; i<onModels.length; ++i) {
				onModelsTmp[i]=onModels[i];
			}
			
			//	全Playerをチェックしてonmodelできてないか
			AmpedModel[] players = stage.getPlayers();
			// The player array is treated as packed, so the first null ends the scan.
			for (int i = 0; i < players.length && players[i] != null; ++i) {
				PlayerModel player = (PlayerModel) players[i];
				if (player.npcid >= 0) { continue; } // NPCは除外
				if (player.groundparts==null || !player.groundparts.equals(this)){
					continue;
				}
				// 状態をチェック
				if ((player.state & 0xb) == 0) {
					continue;
				}
				

				int uniqueID = player.getID();
				// A known player clears its entry in onModelsTmp; otherwise the first free slot
				// takes the new ID and fires the kind 0 script with clear false, so the trigger
				// stays armed. If all 11 slots hold other IDs, the player is not recorded.
				for (int j = 0; j < onModels.length; ++j) {
					if (onModels[j] == uniqueID) {
						onModelsTmp[j] = -1;
						break;
					}
					if (onModels[j] < 0) {
						// 新規に乗った
						onModels[j] = uniqueID;
						this.evScript(0, false);
						break;
					}
				}
			}
			
			// 残っているonModelsTmpは離れたものなのでonModelsから消す
			
			for(int i=0; i<onModelsTmp.length;++i){
				if (onModelsTmp[i]>=0){
					for (int j=0;j<onModels.length;++j){
						if (onModels[j] == onModelsTmp[i]){
							for (int k=j;k<onModels.length-1;++k){
								onModels[k]=onModels[k+1];
							}
							break;
						}
					}
				}
			}
		}
		return 0;
	}

	//-------------------------------------------------------------------------
	/// コンストラクタ
	//-------------------------------------------------------------------------
	public StagePartsModel() {
		setGroup(6);
	}

	/** アニメーションの初期化 */
	private void firstAnimation() {
		parts.startAnimation(0, 0, 1, false, getClock().getTime());
		parts.updateMotion(getClock().getTime());
		if (parts instanceof AmpedStageData.DynamicParts) {
			AmpedStageData.DynamicParts dparts = (AmpedStageData.DynamicParts)parts;
			dparts.updateCollision();
		}
	}

	/** ステージパーツの設定 */
	public void setStageParts(AmpedStageData stageData, AmpedStageData.StageParts newParts) {
		parts = newParts;
		entry = stageData.getStagePartsEntry(newParts);
		if (entry == null) { return; }
		
		// ゲーム内情報
		partstype = entry.flags;
		// Scales the entry's HP by 10 with a floor of 10, so entry HP 0 gives 10 and 25 gives 250;
		// HP_b keeps the starting value.
		HP = Math.max(10, entry.HP*10); HP_b = HP;

		//------------------------------------
		// 追加情報
		//------------------------------------
		String data = null;
		// Part types 1 to 3 default to the common breakable script, and an entry's own data path
		// below overrides it.
		switch (partstype) {
		case 1: data = "/stage/common/breakable1.scm"; break;
		case 2: data = "/stage/common/breakable1.scm"; break;
		case 3: data = "/stage/common/breakable1.scm"; break;
		}
		//-------------------------------------------------------------
		// 追加情報： "/" を含むならそのままのパス，
		// 含まなければ (ステージ)/data/XXXX.scm
		//-------------------------------------------------------------
		if (entry.data != null && entry.data.length() > 0) {
			if (entry.data.indexOf("/") >= 0) {
				data = entry.data;
			} else {
				// A bare name such as "door.scm" resolves to the stage resource's parent directory
				// plus "/data/door.scm".
				data = stageData.getResource().getParent().getPath() + "/data/" + entry.data;
			}
		}

		//-------------------------------------------------------------
		// Scriptresourceの定義
		//-------------------------------------------------------------
		if (data != null) {
			// If the resource cannot be loaded, the part keeps running without a script.
			ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(data);
			if (smd != null) {
				setData(smd);
			}
		}
		// Runs whether or not a script was found, so the part's motion and collision start from
		// frame 0.
		firstAnimation();

		//----------------------------------------------
		// オプション (例: "movingfloor;movingitem;attr=ATTR_DOWNATTACK;")
		//----------------------------------------------
		String option = entry.option;
		if (option != null && !option.equals("")) {
			// These flags are only touched when an option string is present, so an empty option
			// leaves them at their previous values.
			movingfloor = (option.indexOf("movingfloor")>=0);
			movingitem  = (option.indexOf("movingitem")>=0);
			int attridx = option.indexOf("attr=");
			if (attridx >= 0) {
				int endidx = option.indexOf(";", attridx+2);
				if (endidx < 0) {
					endidx = option.length();
				}
				// The text after "attr=" up to the next ';', or to the end of the string, is the
				// attribute name; only ATTR_DOWNATTACK is recognised, and it sets attr to 15,
				// which giveDamage uses to accept down attacks only.
				String idx = option.substring(attridx+5, endidx);
				if (idx.equals("ATTR_DOWNATTACK")) {
					attr = 15;
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	/// 空間変換行列を更新する．
	//-------------------------------------------------------------------------
	@Override
	public void updateMatrix() {
		// Uses the part's animated matrix, offsets its translation elements (12 to 14) by this
		// model's position, then applies rotation and scale.
		mat.set(parts.mat);
		mat.e[12] = parts.mat.e[12]+pos.x;
		mat.e[13] = parts.mat.e[13]+pos.y;
		mat.e[14] = parts.mat.e[14]+pos.z;
		mat.rotate(rot);
		mat.scale(scale);
	}

	//-------------------------------------------------------------------------
	/// 衝突判定用のバウンディングボックスを更新する．
	//-------------------------------------------------------------------------
	@Override
	public void updateBounds() {
		envbox.set(parts.bounds);
	}

	//-------------------------------------------------------------------------
	/**
	 * ステージパーツの状態を取得する．
	 */
	//-------------------------------------------------------------------------
	@Override
	public AmpedProperty getProperties() {
		AmpedProperty.StageParts t = new AmpedProperty.StageParts();
		t.id = getID();
		t.partsid = parts.getMotionParts().id;
		Animation anim = parts.getPartsAnimation();
		if (anim != null) {
			// Packs start, end, speed and loop (as 1 or 0) into four floats, the layout that
			// setProperties and processAnime read back.
			t.anime = new float[] { anim.starttime, anim.endtime, anim.speed, (anim.loop ? 1 : 0) };
		}
		t.HP = HP;
		int flags = 0;
		flags |= ((visible)						? 1 : 0);
		flags |= ((parts.isCollision())			? 2 : 0);
		t.argv = scpargv;
		if (kframe != null) {
			t.scp = kframe.getKMethod().name;
			// Elapsed script time is only sent while it is under 120000; otherwise the receiver
			// restarts the script from its default time.
			if (scprunningtime < 120000) {
				t.scprunningtime = scprunningtime;
			}
		}
		t.flags = flags;
		return t;
	}
	public void setProperties(AmpedProperty.StageParts t) {
		AmpedStageData stageData = stage.data;
		// Rebuilds the part from its id first, which resets HP and animation before the snapshot
		// values overwrite them.
		setStageParts(stageData, stageData.getStageParts(t.partsid));
		float[] anime = t.anime;
		if (anime != null) {
			parts.startAnimation(anime[0], anime[1], anime[2], (anime[3]!=0), getClock().getTime());
		} else {
			firstAnimation();
		}
		HP = t.HP;
		int flags = t.flags;
		setVisible((flags & 1) != 0);
		parts.enableCollision((flags & 2) != 0);
		scpargv = t.argv;
		// Matrix and bounds are refreshed immediately so collision checks are correct before the
		// next update.
		updateMatrix();
		updateBounds();
		if (t.scp != null) {
			startScript(t.scp, t.scprunningtime);
		}
	}

	@Override
	public void setVisible( boolean visible ){
		parts.setVisible( visible );
		super.setVisible(visible);
	}
	
	@Override
	public boolean update() {
		// Measured before super.update(), which is used as the elapsed time for the damage decay
		// below.
		float dt = (getStage().getTime()-this.prevtime);
		super.update();
		if (parts != null) {
			// アニメーションによる座標配置の更新
			parts.updateMotion(getClock().getTime());
			updateMatrix();	 // 変換行列の更新
			updateBounds();  // バウンディングボックスの更新
			// 衝突判定
			judgment(0);
		}

		if ( stored_damage > 0 ){
			// Stored damage decays by dt/30, so 30 time units remove 1 point; this limits how
			// quickly half drops can build up.
			stored_damage -= 0.033333335f * dt;
		}

		return true;
	}

	//--------------------------------------------------------------------------
	/// 死（消滅）判定
	//--------------------------------------------------------------------------
	@Override
	public boolean isDead() {
		if (HP <= 0) { return true; }
		return false;
	}

	//-------------------------------------------------------------------------
	/// 攻撃が当たった時の処理
	//-------------------------------------------------------------------------
	@Override
	public boolean giveDamage(AttackParam param, Vector3D point, Vector3D dir, AmpedModel attacker) {
		// Clients report success without applying anything; HP changes only arrive through the
		// damage event.
		if (!stage.isServer()) { return true; }
		int dmg = 0;

		/// ジュエルアタックに対しての被ダメージ例外処理
		if (param.isJewelAttack()) {
			return false;
		}

		// 攻撃を受け付けない状態
		if (getClock().getTime() < avoidattacktime) { return false; }

		// A part with attr 15 accepts only down attacks; every other part rejects them.
		if (this.attr != 15 ){
			if (param.downattack) {
				return false;
			}
		}else{
			if (!param.downattack){
				return false;
			}
		}

		// An attack with attr 7 deals no damage: it only sets a 200-unit cooldown and reports a
		// hit to the attacker.
		if (param.attr == 7) {
			avoidAttack(200);
			attacker.attackHit(this, param, 0, param.hitscp, 5);
			return true;
		}

		if ( param.stagepartsmaxidmg ){
			dmg = 5000;
		} else {
			// Damage is scaled by 10 to match HP, so damage 3.5 removes 35; the max-damage flag
			// removes a flat 5000.
			dmg = (int)(param.damage * 10);
		}
		
		//-------------------------------------
		// 耐久値が10000以上の場合は減らさない
		//-------------------------------------
		if (HP < 10000){
			HP = Math.max(0, HP - dmg);
		}
		
		boolean halfdrop = false;

		stored_damage += dmg;

		//-------------------------------------
		// Drop処理
		//-------------------------------------
		if (HP <= 0) { // 0になると問答無用で落とす
			// Destruction applies stage rule 10, then the normal item drop, then a fixed list of
			// drop calls whose arguments depend on whether the rule is a GuardianRule.
			stage.processStageRule( 10, attacker, this);
			dropStageItem( null );
			readyDropGem();
			if ( getStage().rule instanceof GuardianRule ){
				dropStageItem( 0,1,100,0 );
				dropStageItem( 0,1,50,0 );
				dropStageItem( 0,1,25,0 );
			} else {
				dropStageItem( 0,1,100,0 );
				dropStageItem( 0,1,50,0 );
				dropStageItem( 0,1,50,0 );
				dropStageItem( 0,0,100,0 );
				dropStageItem( 0,0,100,0 );
				dropStageItem( 0,0,50,0 );
				dropStageItem( 0,0,50,0 );
				dropStageItem( 0,0,25,0 );
				dropStageItem( 0,0,25,0 );
			}
			stored_damage = 0;
		} else if ( stored_damage >= 300 && HP >= 150 ){
			dropStageItem( null );
			stored_damage = 0;
			halfdrop = true;
		}

		//-------------------------------------------------------------
		// 連続でヒット判定しないように一定時間待つ
		//-------------------------------------------------------------
		avoidAttack(100);

		// The hit point is sent relative to the bounds' minimum corner; receivers add their own
		// offset back in processDamage.
		sendEvent(StagePartsAttackedEvent.create(getID(), HP, halfdrop?1:0, 0, dir, v3_1.set(point).sub(parts.bounds.x, parts.bounds.y, parts.bounds.z), param.hitefx));

		attacker.attackHit(this, param, 10, param.hitscp, 0);

		return true;
	}

	//-------------------------------------------------------------------------
	/// コリジョンを有効化する．
	//-------------------------------------------------------------------------
	public void enableCollision(boolean enabled) {
		if (parts != null) {
			parts.enableCollision(enabled);
		}
		// todo: 遮蔽オブジェクトの管理は関数呼び出しか，自動にするか．
		if (stage.getRootInfo() != null) {
			// The part is always removed from the root info's obstacles, whichever way collision
			// is switched.
			stage.getRootInfo().removeObstacle(this);
		}
	}

	//-------------------------------------------------------------------------
	/// 実体があるか.
	//-------------------------------------------------------------------------
	public boolean isCollision() {
		if (parts != null) {
			return parts.isCollision();
		}
		return false;
	}

	//-------------------------------------------------------------------------
	//  衝突判定(全体の判定)
	//-------------------------------------------------------------------------
	@Override
	public boolean check(int type) {
		// Only collision type bit 2 is handled; live parts with a non-zero type count as solid.
		if ((type & 2) != 0) {
			if (partstype > 0 && !isDead()) {
				return true;
			}
		}
		return false;
	}
	@Override
	public float check(Rect3D r, Vector3D w, Vector3D pos, int type) {
		if ((type & 2) != 0) {
			if (partstype > 0 && !isDead() && isCollision()) {
				// Returns the box test result when it applies, and -1 to mean no contact.
				return this.envbox.check(r, w, pos);
			}
		}
		return -1f;
	}
	@Override
	public float check(Rect3D refrect, Vector3D vector, int collisiontype) {
		if ((collisiontype & 2) != 0) {
			if (partstype > 0 && !isDead() && isCollision()) {
				return this.envbox.check(refrect, vector);
			}
		}
		return -1f;
	}

	//-------------------------------------------------------------------------
	/// 攻撃当たり判定用にOFFに．
	//-------------------------------------------------------------------------
	public void avoidAttack(int time) {
		avoidattacktime = getClock().getTime() + time;
	}

	//-------------------------------------------------------------------------
	/// ステージパーツに関するイベント.
	//-------------------------------------------------------------------------
	public boolean sendEvent(AmpedEvent e) {
		// Goes through the stage so every side, this one included, receives it in
		// processAmpedEvent.
		stage.sendEvent(e);
		return false;
	}
	@Override
	public boolean processAmpedEvent(AmpedEvent e) {
		switch (e.id) {
		case 60: processAnime((BasicAmpedEvent)e);    break;
		case 61: processScript((StagePartsScriptEvent) e);   break;
		case 62: setVisible(((BasicAmpedEvent)e).argi != 0);   break;
		case 63: processCollision((BasicAmpedEvent)e);break;
		case 64: processDamage((StagePartsAttackedEvent)e);   break;
		case 72: processDropStageItem((DropStageItemEvent)e);  break;
		}
		return false;
	}

	//-------------------------------------
	// ステージパーツのアニメーション情報
	//-------------------------------------
	void processAnime(BasicAmpedEvent e) {
		float[] anim = (float[])e.args[0];
		parts.startAnimation(anim[0], anim[1], anim[2], (anim[3]!=0), getClock().getTime());
	}

	//-------------------------------------
	// ステージパーツのスクリプト情報
	//-------------------------------------
	void processScript(StagePartsScriptEvent e) {
		int idx = e.scpid;
		scpargi = e.argi;
		scpargv = e.argv;
		if (script != null) {
			// The index comes from evScript on the server; an index outside the method table is
			// ignored.
			if (idx >= 0 && idx < script.getKClass().methods.length) {
				KMethod km = script.getKClass().methods[idx];
				startScript(script, km, 0);
			}
		}
	}

	//-------------------------------------
	// ステージパーツのコリジョン有効/無効
	//-------------------------------------
	void processCollision(BasicAmpedEvent e) {
		parts.enableCollision(e.argi != 0);
	}

	private boolean setScript( StagePartsAttackedEvent e ){
		// ScriptにVelocity値をセット
		if ( script instanceof AmpedScript){
			AmpedScript as = (AmpedScript)script;
			as.vx = e.vx;
			as.vy = e.vy;
			as.vz = e.vz;
			as.poffs = null;
			as.qoffs = null;
		}else{
			return true;
		}
		return true;
	}

	//-------------------------------------
	// ステージパーツのダメージ情報
	//-------------------------------------
	void processDamage(StagePartsAttackedEvent e) {
		HP = e.HP;
		// Rebuilds the world-space hit position from the relative offset in the event and this
		// part's translation.
		v3_1.set(e.hx,e.hy,e.hz).add( mat.e[12], mat.e[13], mat.e[14] );
		setScript( e );
		if ( isDead() ) {
			startScript("destroy");
		} else {
			// hitscp selects the hit script: 0 gives "damagehit", and any other value gives
			// "damagehit_gem".
			if ( e.hitscp == 0 ){
				startScript("damagehit");
			} else {
				startScript("damagehit_gem");
			}
		}
	}
	protected void addFilter( ItemInfo info ){
		if( filterItem==null ) filterItem = new HashSet();
		filterItem.add(info);
	}
	@Override
	protected boolean dropFilter( ItemInfo info ){
		if( filterItem!=null ){
			if( filterItem.contains( info ) ){

				return true;
			}
		}
		return false;
	}
	@Override
	public void dropStageItem( Object dummy ){

		if ( !stage.isServer() )
			return;

		// A score of 0 disables drops; otherwise score-1 selects the rule's item set.
		if ( entry.score == 0 || stage.rule == null )
		return;
		ItemInfo[] info = stage.rule.getSetItem_sp( entry.score-1 );
		float probability = 1.0f;

		if( info==null )
			return;
		readyDropGem();

		for( int count = 0; count<info.length ; count++ ){
			if( !dropFilter( info[count] ) )
			{
				// ステージパーツから確率でアイテムをドロップさせる
				if( info[count].typeid == 0 ){
					if( probability < KMath.rndf() ){
						continue;
					}
					probability *= 0.7f;
				}else if( HP > 0 ){
					if( info[count].rare <= 0 ||
						info[count].rare < KMath.rndf() ){
						continue;
					}
					addFilter( info[count] );
				}else{
					// 破壊時は符号を反転した rare を確率として使う
					if( info[count].rare != 0 ){
						// At destruction a negative rare gives the chance as its magnitude, a
						// positive rare means the item never drops here, and 0 always drops.
						float rare = -info[count].rare;
						if( rare < 0 || rare < KMath.rndf() ){
							continue;
						}
					}
					if( filterItem!=null )
						filterItem.clear();
				}
				createDropStageItem( info[count] );
			}
		}
	}
}
// end of file
