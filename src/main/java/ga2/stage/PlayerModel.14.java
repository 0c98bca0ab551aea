package ga2.stage;
import ga2.data.AmpedStageData;
import ga2.data.NPCInfo;
import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.data.VehicleData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.ai.CtrManager;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerRingoutEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

/**
 * <p>選手モデル用基底クラスです。<br>
 * プレイヤー・NPC等をあらわす実装クラスの基底クラスになります。<br>
 */
public class PlayerModel extends AmpedModel implements StageConstants {
	
	/** 選手の内部時間 */
	int time;
	/** NPCとして利用される場合、選手情報を格納しているNPCInfoのID */
	int npcid = -1;
	/** 選手の実データを格納します。 */
	StagePlayerData psd;
	/** 選手の種別を表す定数。 */
	int basetype = -1;
	/** 選手が乗っている乗り物の情報 */
	VehicleContext vehicle;
	/** 選手の動作情報(スクリプト) */
	PlayerAction action;
	
	/** 現在選手が向いている角度。ラジアン単位。 */
	public float dir;
	/** 選手の振り向いていく方向。 */
	float todir;
	/** 選手のHitする対象のタイプ。 */
	public int colmask = -1;
	
	/** 選手の足元の高さ。Y方向の選手のY位置からの差分だけ設定します。<br>
		選手の地面との当たり判定に利用されるパラメータです。 */
	public float footy;
	/** 選手の足の長さ。このパラメータも選手の足のHitCheckに利用されます。 */
	public float footlen;
	/**
	 * 選手の足のHitCheckのための領域。常に0,0,0を中心に足のHit領域が設定されます。<br>
	 * 選手の移動ベクトルと判定領域を元に地面と接触した場合に、押し戻しが行われ着地します。
	 */
	public final Rect3D colbnd = new Rect3D();
	/** 選手が現在着地しているパーツ */
	StagePartsModel groundparts;
	/** 選手が現在着地している地面の平面 */
	Polygon groundpoly;
	
	/** 選手の場外判定を行うかどうかのフラグ。初期値はtrue。<br>
		行動不能・吹っ飛び中などの状態では明示的にfalseにし、判定を行わない様に変更されます。<br>
		(FallStateなどで動的に切り替えられる為、通常利用者側でこのフラグを切り替える必要はない。) */
	public boolean ringoutcheck = true;
	
	/** クライアント版で場外判定の落下処理後、サーバーからの座標通達を待つ時間 */
	long clientringouttime = -1;
	
	/** 着地時に呼び出すスクリプト。現在有効なものはnullになるまで呼び出し続けられる。 */
	String landscp;
	/** 着地時にScriptの呼び出し側へブロック指示を行うかどうかのフラグ */
	boolean calllandscp;
	/** 着地時に完全な行動不能を起こすかどうかのフラグ。 */
	boolean landstop;
	
	/** 壁付着時に呼び出すスクリプト。 */
	String wallscp;
	
	/** HIT処理で防御せずにダメージを食らった時に呼び出すスクリプト。 */
	String hitscp_ok;
	/** HIT処理でガードに成功し防御した場合のスクリプト。 */
	String hitscp_guarded;
	/** ギャードの無い状態でダメージを食らった時に呼び出すスクリプト。 */
	String hitscp_air;
	/** EPが0の状態のまま無防備なやられを食らった時に呼び出すスクリプト。 */
	String hitscp_emptyMP;
	
	/** 攻撃ブル中に攻撃ボタンを離した時に呼び出すスクリプト */
	String atkoffscp;
	/** SA攻撃中に方向キーを離した時に呼び出すスクリプト */
	String moveoffscp;
	
	/** 現在スクリプト等の手動制御で禁止状態がかかっているかどうかのIndicator。 */
	boolean scplocked;
	/** 脱力処理のレベル値。 */
	int hitlv;
	/** FallState等で吹っ飛び中の硬直を定義します。 */
	int hitstop;
	
	/** 選手の体力。 */
	public int HP = 1000;
	/** スクリプトで設定される重力係数 */
	public float scpG = 1.0f;
	/** 選手が浮いている状態から元に戻る際にSpecialActionModeにしないモード */
	public boolean disableactG;
	
	/** Hp共有かどうかのフラグ */
	public boolean HPshare;
	
	/** 選手の記録情報 */
	public PlayerRecord rec = new PlayerRecord();
	
	/** 選手が消えていて判定の対象外となっているかどうかのフラグ */
	boolean vanish;
	
	/** 選手の残り復活打点 */
	public int gutsnum;
	/** 現在使用中の技(スクリプト)の情報を格納しておくフィールド */
	StagePlayerData.Tech currenttech;
	/** スクリプトで選手の向きを変える際に利用するフィールド。<br>
		通常はスクリプト側で直接選手の向きを変えることはできず、利用者側でMoveStateの「攻撃」処理に切り替わった時に向きが変えられる。 */
	int attackddir;
	
	/** 最後に自分にダメージを与えた相手のモデル */
	public AmpedModel recentAttacker;
	
	/** 選手がFor攻撃などでこの時間(int型の時間)までは攻撃をIgnoreする */
	public int avoidattacktime;
	/** 選手が着地スクリプトの呼び出し時に利用する、Ignoreの時間 */
	public int landavoidatktime;
	/** 選手が壁付着スクリプトの呼び出し時に利用する、Ignoreの時間 */
	public int wallavoidatktime;
	/** このフレームで掴み攻撃(interval animation)でHoldedされた場合の掴み攻撃の相手 */
	PlayerModel holder;
	/** Holding状態の場合の掴み攻撃の相手 */
	PlayerModel holding;
	
	/** キャラクターをコンピューター/人間が操作するためのController */
	public Controller ctr;
	/** 8方向キー( for スクリプト)による方向指定 */
	int cursorinput;
	
	/** 内部計算用 */
	final Rect3D r_2 = new Rect3D();
	
	/** Hashtable to store time limit of timelimit technique. */
	Hashtable<String, Long> skilltimelimits;
	/** Hashtable to store used num of usablenum technique. */
	Hashtable<String, Byte> skillusablenum;
	
	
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

}
