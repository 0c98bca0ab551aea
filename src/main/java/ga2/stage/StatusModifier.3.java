package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.ItemAdditionalData;
import ga2.data.StageConstants;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.BasicAttack;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

public abstract class StatusModifier implements StageConstants, Externalizable {
	
	int id;
	AbilityData		a;
	int starttime;
	int sec;
	PlayerModel		p;
	
	/**
	 * 呪い 毒より強いスリップダメージを一定間隔で与える
	 */
	public static class Cursed extends Poisoned{
		@Override
		void init(){
			nextpoisonsec	= 5;
			poisontime		= 5;
			hitscp			= "hit_pc2";
			// The level is floored at 1, so dmgLv 0 or 1 deals 6 per tick and dmgLv 3 deals 18.
			damage			= 6 * Math.max(1, a.dmgLv);
		}
		
		
		@Override
		public boolean update() {
			if(blocked){
				// Once blocked, the effect survives 500 ms more so updateView can play the block
				// effect, then it ends.
				if(p.getTime() > blockEffectTime+500)return false;
			}
			int dt = ((p.getTime() - starttime)/1000);
			if(dt >= nextpoisonsec) {
				if (p.isDead()) return false;
				if ((p.kframe != null && p.currenttech == null)) {
					//技以外のキーフレーム中は1秒先送りする
					nextpoisonsec++;
					// Extending sec together with nextpoisonsec keeps the number of ticks
					// unchanged when one is postponed.
					sec++;
					return true;
				}
				Vector3D w = p.rot.transform(new Vector3D(0.0f, 0.0f, -1.0f));
				BasicAttack ap = new BasicAttack(0.30f, 100, 0.01f);
				ap.damage = damage;
				ap.groggydamage = 0;
				ap.ignoredefence = true;
				ap.ignoreguard = true;
				ap.teamattack = true;
				ap.selfhit = true;
				ap.hitscp = hitscp;
				ap.hitefx = -1;
				// The hit origin is 0.05 units from the player's position, against w. selfhit and
				// teamattack let the carrier damage itself.
				if (p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, p)) {
					nextpoisonsec += poisontime;
					//呪いスリップダメージ用
					if(p.getStage() != null && p.getStage().rule instanceof DungeonRule) {
						DungeonRule rule = (DungeonRule) p.getStage().rule;
						ItemAdditionalData data = rule.getItemAdditionalData(p.getEntryID());					
						if(data != null) {
							ItemAdditionalData.Info skillInfo = data.getSkillInfo_Ability(p.psd.accs, 70);
							if(skillInfo != null) {
								int prevExp = skillInfo.getValue();
								skillInfo.decValueMax(500,0);
								// Event 3 fires only when decValueMax actually changed the stored
								// value.
								if(prevExp != skillInfo.getValue()) {
									rule.processRuleEvent(3,p,null);
								}
							}
						}
					}
				} else {
					// A failed hit retries one second later instead of waiting a whole poisontime.
					nextpoisonsec++;
				}
			}
			// The effect lasts while sec is 0 (no time limit) or while the elapsed whole seconds
			// are still below sec. A deferred tick raises sec, so the skipped second is added to
			// the lifetime.
			if (sec == 0 || sec > ((p.getTime() - starttime)/1000)) {
				return true;
			} 
			return false;
		}
		@Override
		public void updateView() {
			blockEffect();
		}
	}
	/**
	 * 一定間隔でヒットスクリプトを再生する(ダメージなし)
	 * 開始までの秒数と間隔を能力値で指定する
	 */
	public static class CertainEmotion extends Poisoned{
		@Override
		void init(){
			// val and interval are compared with elapsed whole seconds. val 3 and interval 2 play
			// at 3, 5, 7... seconds.
			nextpoisonsec	= this.a.val;
			poisontime		= this.a.interval;
			hitscp			= this.a.script;
			damage			= 0;
		}
		@Override
		public boolean update() {
			if(blocked){
				if(p.getTime() > blockEffectTime+500)return false;
			}
			int dt = ((p.getTime() - starttime)/1000);
			if(dt >= nextpoisonsec) {
				if (p.isDead()) return false;
				if ((p.kframe != null && p.currenttech == null)) {
					//技以外のキーフレーム中は1秒先送りする
					nextpoisonsec++;
					sec++;
					return true;
				}
				Vector3D w = p.rot.transform(new Vector3D(0.0f, 0.0f, -1.0f));
				BasicAttack ap = new BasicAttack(0.30f, 100, 0.01f);
				ap.damage = damage;
				ap.groggydamage = 0;
				ap.ignoredefence = true;
				ap.ignoreguard = true;
				ap.teamattack = true;
				ap.selfhit = true;
				ap.hitscp = hitscp;
				ap.hitefx = -1;
				if (p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, p)) {
					nextpoisonsec += poisontime;
				} else {
					nextpoisonsec++;
				}
			}
			if (sec == 0 || sec > ((p.getTime() - starttime)/1000)) {
				return true;
			} 
			return false;
		}
		@Override
		public void updateView() {
			blockEffect();
		}
	}
	
	/**
	 * 能力変化(アタッカー効果)
	 * 
	 */
	public static class AttackPowerMonster extends StatusModifier
	{
		@Override
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod == 25)
			{
				// Only the low five bits count. The effect applies if any of them is set in both
				// masks.
				if ((flags & a.flags & 0x1f) == 0) return false;
			
				AttackParam ap = (AttackParam) RaldelinUtil.argv(arg, 0);
				int level = RaldelinUtil.argi(arg, 1);
				int epkind = RaldelinUtil.argi(arg, 2);
				
					float rate = 100.f;
					
					switch (epkind)
					{
					case 2 :
					case 4 :
					    // For example, dmgLv 2 gives rate 160, so damage is multiplied by 1.6.
					    rate += 20.f * (1+this.a.dmgLv); // 自分のレベルの2割りましに
						break;
					case 3 :
						final int diff = level - this.a.dmgLv;
						// When the incoming level exceeds dmgLv, val is scaled down. val 30 with
						// diff 2 adds 30/30 = 1, giving rate 101. A diff of 0 or less adds the
						// full val.
						rate += diff > 0 ? this.a.val / (diff * 10.f + 10.f) : this.a.val;
						break;
					default:
						//加算なし
						break;
					}

					// This adds on top of the epkind bonus, so epkind 2 or 4 in practice mode gets
					// the level bonus twice.
					if(p.getStage().rule instanceof PracticeRule){
						//練習モードでは段階的に能力変化を見せるためのバフ
						rate += 20.f * (1+this.a.dmgLv); // 自分のレベルの2割りましに
					}
					
					ap.damage *= rate * 0.01f;
				
				return true;
			}
			
			return false;
		}		
	}

	/**
	 * 被ダメージカット(タンカー効果)
	 * 
	 */
	public static class DamageCutMonster extends StatusModifier
	{
		@Override
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod == 26)
			{
				if ((flags & a.flags & 0x1f) == 0) return false;

				// 残り回数があるかチェック
				// あるなら攻撃力強化の仕様をそのまま流用
				final ItemAdditionalData data = getDungoenPlayerData();
				if(data != null) {
					final ItemAdditionalData.Info skillInfo = data.getSkillInfo_Ability(p.getUserInfo().accs, 26);
					if(skillInfo != null &&  skillInfo.getValue() > 0) {
						// One use is consumed before epkind is checked, even when the rate ends up
						// 0.
						skillInfo.addValue(-1);
						final GuardParam gp = (GuardParam) RaldelinUtil.argv(arg, 0);
						final int level = RaldelinUtil.argi(arg, 1);
						final int epkind = RaldelinUtil.argi(arg, 2);
						float rate = 0.f;

						switch (epkind)
						{
							case 2 :
							case 4 :
								rate = 15.f * (1+this.a.dmgLv); // 自分のレベルの1.5割りましに
								break;
							case 3 :
								final int diff = level - this.a.dmgLv;
								rate = diff > 0 ? this.a.val / (diff * 10.f + 10.f) : this.a.val;
								break;
							default:
								//加算なし
								break;
						}
						
												
						// Unlike the attack version, this replaces the epkind rate instead of
						// adding to it.
						if(p.getStage().rule instanceof PracticeRule){
							//練習モードでは段階的に能力変化を見せるためのバフ
							rate = 15.f * (1+this.a.dmgLv); // 自分のレベルの1.5割りましに
						}
						// With dmgLv 1, rate is 30 and dmgrate drops by 0.30, never below 0.
						gp.dmgrate = Math.max(0f,gp.dmgrate - rate * 0.01f);
						return true;					
					}
				}
			}

			return false;
		}		
	}
	
	/** 攻撃力補正(属性限定) */
	public static class AttackPowerAttr extends StatusModifier
	{
		/** 間隔の指定が無効だった時に使うデフォルト間隔 */
		public static final int DEFAULT_INTERVAL = 1000;
		/** 次回のスクリプト実行タイミング */
		int nexttime;
		/** スクリプトの中身 */
		String scp;
		/** 有効判定に使う文字列 */
		String key;
		@Override
		public void start(PlayerModel player){
			super.start(player);
			reset();
		}
		@Override
		public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					// Only the first two comma-separated parts are used. Without a comma key stays
					// null, so getArgi always returns -1.
					String[] s = a.script.split(",");
					scp = s[0];
					key = s[1];
				}else{
					scp = a.script;
				}
			}
		}
		@Override
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod == 28)
			{
				// flags must equal a.maxhealval exactly for this modifier to apply.
				if (flags != a.maxhealval) return false;
				
				final AttackParam ap = (AttackParam) arg;
				
				if ((ap.attr & 0x1f) != (a.flags & 0x1f)) return false;
				
					ap.damage *= (100+this.a.val) * 0.01f; //加算で31%UPなら100+31の「131%」のダメージ
				
				return true;
			}
			
			return false;
		}
		@Override
		public void updateView() {
			if(RaldelinUtil.isEmpty(a.script))return;
			
			if(p.getTime() >= nexttime  ){
				
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					// If neither script table defines the script, nexttime is not advanced, so the
					// lookup repeats every frame.
					if(pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null)return;
					pv.kglScript(a.script);
				}
				int intervalTime = DEFAULT_INTERVAL;
				// An interval of 0 falls back to 1000 ms.
				if(a.interval != 0)intervalTime = a.interval;
				nexttime = p.getTime() + intervalTime;
			}
		}
		@Override
		public int getArgi(int mod, String k) {
			if(mod == 28){
				if(k == null || key == null){
					return -1;
				}else if(k.equals(key)){
					return 0;
				}else{
					return -1;
				}
			}
			return -1;
		}
		
	}
	
	/**
	 * プレイヤー不可視
	 */
	public static class PlayerInvisible extends StatusModifier
	{
		/** 自分のプレイヤーか */
		boolean myplayer;
		/** 最後に切り替えた時間 */
		int switchedtime;
		/** 切り替え終了時間(何も無い間は0) */
		int flashingtime;
		/** 点いている切り替え間隔 */
		int flashon;
		/** 消えている切り替え間隔 */
		int flashoff;
		
		@Override
		public void start(PlayerModel player) {
			super.start(player);
			reset();
		}
		
		@Override
		public void reset() {
			
			// With a.flags 1, every entry point short-circuits here and visibility depends only on
			// whether AI controls the player.
			if(modeMyInvisible())return;
			
			myplayer = (p.con != null && p.con.getPlayerID() == p.getID());
			if(myplayer){
				flashingtime = (0<sec)?(starttime + (sec*1000)):-1; // 時間制限なしなら点滅を終えない
				flashon = 450;
				flashoff = 50;
			}else{
				// Another player's flashingtime of 0 is already reached, so it stays hidden until
				// hit or using a tech.
				flashingtime = 0;
			}
			p.setVisible(false);
		}
		
		@Override
		public void updateView() {
			if(modeMyInvisible())return;
			
			int time = p.getTime();
			if(flashingtime != -1 && time >= flashingtime){
				// After the own player's limit passes, visibility is left as the last toggle set
				// it.
				if(myplayer){
				}else if(p.currenttech != null){
					//自分以外で技出してたらとりあえず見せる
					flashingtime = time+300;
					flashon  = 50;
					flashoff = 100;
				}else{
					p.setVisible(false);
				}
			}else{
				boolean vi = p.isVisible();
				// Visibility flips once the current on or off duration has elapsed since the last
				// switch.
				if(switchedtime + (vi?flashon:flashoff) < time){
					p.setVisible(!vi);
					switchedtime = time;
				}
				
				if(myplayer && 0<sec){
					// 残り時間(ミリ秒)
					final int left = getTimeLeft();
					// Blinking speeds up in the final three seconds: 200/50 ms, then 75/50 ms,
					// then 31/31 ms.
					if(left < 1000){
						flashoff = 31;
						flashon = 31;
					}else if(left < 2000){
						flashon = 75;
						flashoff = 50;
					}else if(left < 3000){
						flashon = 200;
						flashoff = 50;
					}
				}
			}
		}
		
		@Override
		public void finish() {
			p.setVisible(true);
		}
		@Override
		public void resetPlayer() {
			finish();
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 37){
				if(modeMyInvisible())return false;
				
				if(!myplayer){
					//攻撃を受けたらしばらく点滅
					flashingtime = p.getTime()+300;
					flashon  = 50;
					flashoff = 100;
						
					return true;
				}
			}
			return false;
		}
		
		/** プレイヤーが存在し AI 以外が操作しているかを判定する */
		private boolean isMyPlayer(){
			if(p == null || p.ctr == null || p.ctr instanceof AiController) return false;
			return true;
		}
		
		/** a.flagsが1の場合の特殊処理 AI 以外が操作するプレイヤーは不可視、AI 操作のプレイヤーは可視にする */
		private boolean modeMyInvisible(){
			if( a.flags != 1) return false;
			p.setVisible(!isMyPlayer());
			return true;
		}
		
	}
	
	/** 一定間隔でHPを自動回復する */
	public static class AutoHeal extends StatusModifier
	{
		public static final int EFFECT_NUM = 8;
		/** コールバック通知用イベントコード */
		public static final int
				/** 回復処理 arg なし */
				AUTOHEAL = 0,
				/** 回復状況チェック arg = 最大回復量(最大HP%) ret false or true */
				CHECK_RECOVERED_HP = 1,
				/** 被ダメージ通知 arg (int)攻撃属性 */
				DAMAGE = 2;
		int healval, healtime, maxhealval, maxHP;
		/** 次回の回復エフェクト実行タイミング */
		int generatetime;
		/** 被ダメージで停止した回復が再開される時間 */
		int recoverytime;
		/** 回復済み */
		int recoveredHP = 0;
		/** 被ダメージで停止中 */
		boolean stop = false;
		@Override
		public void start(PlayerModel player) {
			super.start(player);
			reset();
		}
		
		@Override
		public void reset() {
			// With HP 1000, val 5, maxhealval 30 and interval 8000, the player heals 50 per tick
			// up to 300 in total, and an effect plays every 1000 ms.
			healtime = starttime+a.interval;
			generatetime = starttime+(a.interval/EFFECT_NUM);
			healval = (int)(p.HP * a.val*0.01d);
			maxHP = p.HP;
			maxhealval = (int)(p.HP * a.maxhealval*0.01d);
		}
		@Override
		public void updateView() {
			if(!stop && p.getTime() > generatetime){
				((PlayerViewModel)p).kglScript(a.script);
				generatetime = p.getTime() + (a.interval/EFFECT_NUM);
			}else if(stop){
				if(p.getTime() > recoverytime){
					stop = false;
					generatetime = p.getTime() + (a.interval/EFFECT_NUM) + 1000;
				}
			}
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
				case 38:{
					switch(flags){
						case AUTOHEAL:{
							if(p.isDead())return false;
							// Once the total cap is reached, healing stops but the call still
							// reports handled.
							if(recoveredHP >= maxhealval)return true;
							if(a.flags != 0 && stop){
								if(p.getTime() > recoverytime){
									stop = false;
									// After the stop ends, the first heal is delayed an extra 1000
									// ms.
									healtime = p.getTime()+a.interval+1000;
								}
							}else if(p.HP < maxHP){
								if(p.getTime() > healtime){
									// Missed ticks are caught up. With interval 1000 and 2500 ms
									// late, val is 3 × healval.
									final int val = healval * (1+ ((p.getTime()-healtime)/a.interval));
									int HP = p.HP + val;
									if(HP > maxHP){
										// Only HP actually restored counts. With HP 980 of 1000
										// and val 50, 20 is recorded.
										recoveredHP += (val + maxHP - HP);
										HP = maxHP;
									}else{
										recoveredHP+=val;
									}
									p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, HP));
									healtime = p.getTime()+a.interval;
								}
							}else{
								// At full HP the timer keeps rolling, so no catch-up burst follows
								// the next damage.
								healtime = p.getTime()+a.interval;
							}
							return true;
						}
						case CHECK_RECOVERED_HP:
							if(arg instanceof int[]){
								int[] i = (int[])arg;
								// i[0] is a percent of maxHP. 50 means at least half of maxHP has
								// been restored.
								if(recoveredHP >= (maxHP * i[0] * 0.01d))return true;
							}
							break;
						case DAMAGE:{
							// Stopping needs a nonzero a.flags equal to the attack attribute. A
							// stop already running is not extended.
							if(stop == true || a.flags == 0)break;
							if(arg instanceof Integer){
								final int attr = (Integer)arg;
								if(attr == a.flags){
									stop = true;
									recoverytime = p.getTime()+a.recoverytime;
									return true;
								}
							}
						}
						break;
					}
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * 能力変化/重力変化
	 * @access public
	 */
	public static class ChangeGravity extends StatusModifier{
		/** 間隔の指定が無効だった時に使うデフォルト間隔 */
		public static final int DEFAULT_INTERVAL = 1000;
		/** エンター値 */
		public static final int SET = 0x00, CHECK = 0x01;
		/** 適用する重力値 */
		float G;
		/** 次回のエフェクト実行タイミング */
		int nexttime;
		PlayerScriptInfo definfo;
		
		@Override
		public void start(PlayerModel player) {
			super.start(player);
			if (p.action instanceof PlayerActionBattle)this.reset();
		}
		
		/** すでに現在能力の種別の効果の能力変化がある場合それを除去して自身が有効か返す true:有効/false:無効 */
		boolean removeSameAbility(PlayerModel player){
			for(int i = player.mods.length-1; i >= 0; --i){
				final StatusModifier mod = player.mods[i];
				if(mod!=null && mod.a != a && mod.a.type == this.a.type){
					// The new effect stays only if a.flags is 0, the old and new rates are on the
					// same side of 100, or gravity is at the default -40. Otherwise opposite
					// effects cancel to default.
					final boolean set = this.a.flags == 0 || !isReverseG(mod.a.val,this.a.val) || Float.compare(((PlayerActionBattle)player.action).G, -40.f) == 0;
					player.processModifyStatusEnd(BasicAmpedEvent.create(player.getID(), 115, mod.id));
					return  set;
				}
			}
			return true;
		}
		
		boolean isReverseG(int oldrate, int newrate)
		{
			int baserate = 100;
			// 100 is neutral. 150 then 50 is a reversal, but any rate equal to 100 is not.
			if(oldrate > baserate && baserate > newrate || newrate > baserate && baserate > oldrate)return true;
			return false;
		}
		
		@Override
		public void updateView() {
			if(a.script == null)return;
			// No effect script plays while gravity is at the default.
			if(p.action instanceof PlayerActionBattle && Float.compare(((PlayerActionBattle)p.action).G, -40.f) == 0)return;
			if(p.getTime() >= nexttime  ){
				if(p instanceof PlayerViewModel){
					((PlayerViewModel)p).kglScript(a.script);
				}
				int interval = DEFAULT_INTERVAL;
				if(a.interval != 0)interval = a.interval;
				nexttime = p.getTime() + interval;
			}
		}
		@Override
		public void reset() {
			if(p.action instanceof PlayerActionBattle){
				if(removeSameAbility(p)){
					// val 50 gives G -20, half the default pull.
					G = -40.f * (0.01f * this.a.val);
				}else{
					G = -40.f;
				}
			}
			((PlayerActionBattle)p.action).G = G ;
		}
		@Override
		public void finish() {
			if(p.action instanceof PlayerActionBattle)((PlayerActionBattle)p.action).G = -40.f ; // 戻す
		}
		@Override
		public void resetPlayer() {
			finish();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg){
			if (mod == 46) {
				switch(flags){
					case CHECK:
						// When the base update reports the effect over, gravity is restored here.
						if(!super.update()){
							finish();
							return true;
						}
						break;
					case SET:{
						if(!(p.action instanceof PlayerActionBattle))return false;
						final int g = Float.compare(((PlayerActionBattle)p.action).G, -40.f);
						if(g == 0){
							return false;
						}else{
							// G above -40, a weaker pull such as -20, selects infolv[0]. A
							// stronger pull selects infolv[1].
							return changeScp(flags, arg,g>0?0:1);
						}
					}
				}
			}
			return false;
		}
		
		/** 重力の向きに応じたスクリプト情報に差し替える */
		boolean changeScp(int flags, Object arg,final int lv) {
			final GameSetting set = GameSetting.getSetting();
			switch(flags){
				case SET:
					if(!(arg instanceof PlayerScriptInfo[]))return false;
					final PlayerScriptInfo[] psi = (PlayerScriptInfo[])arg;
					PlayerScriptInfo info = psi[0];
					final int infolv = info.infolv[lv];
					if(infolv < 0 || infolv >= set.scpinfo.length)return false;
					info = set.scpinfo[infolv];
					psi[0] = info;
					return true;
				default:
					break;
			}
			return false;
		}
	}

	/**
	 * 能力変化/スタイル変化
	 * @access public
	 */
	public static class ChangeBasetype extends StatusModifier{
		/** エンター値 */
		public static final int SET = 0x00, GETFLAG = 0x01;
		@Override
		public void start(PlayerModel player){
			super.start(player);
			if(player != null){
				// 処理しているものと同じ種類の変化があったら解除する
				for(int i = player.mods.length-1; i >= 0; --i){
					final StatusModifier mod = player.mods[i];
					if(mod == null)return ;
					if(mod!=null && mod.a != this.a && mod.a.type == this.a.type){
						player.processModifyStatusEnd(BasicAmpedEvent.create(player.getID(), 115, mod.id));
					}
				}
			}
		}
		@Override
		public boolean modify(int mod, int flags, Object arg){
			if(mod == 47){
				// An expired modifier changes nothing and reports false.
				if(!update())return false;
				return changeScp(flags, arg);
			}
			return false;
		}
		
		/** スクリプト名を設定する */
		boolean changeScp(int flags, Object arg) {
			final GameSetting set = GameSetting.getSetting();
			// a.val indexes scpinfo. Out of range, or an entry without hitscps, leaves the
			// caller's script untouched.
			if(a.val < 0 || a.val >= set.scpinfo.length)return false;
			final PlayerScriptInfo info = set.scpinfo[a.val];
			if(info == null || info.hitscps == null)return false;
			switch(flags){
				case SET:
					if(!(arg instanceof PlayerScriptInfo[]))return false;
					final PlayerScriptInfo[] psi = (PlayerScriptInfo[])arg;
					psi[0] = info;
					return true;
				case GETFLAG:
					if(!(arg instanceof int[]))return false;
					final int[] flag = (int[])arg;
					// 遷移フラグ ビット0x01 は holdcancel、0x02 は holdthrough
					flag[0] = (info.holdcancel?1:0)|(info.holdthrough?2:0);
					return true;
			}
			return false;
		}
	}
	/** プレイヤー限定の能力変化/スタイル変化 */
	public static class ChangeBasetypeForPlayer extends StatusModifier{
		/** エンター値 */
		public static final int SET = 0x00, GETFLAG = 0x01;
		/** 間隔の指定が無効だった時に使うデフォルト間隔 */
		private static final int DEFAULT_INTERVAL = 1000;
		/** 次回のスクリプト実行タイミング */
		int nexttime;
		@Override
		public void start(PlayerModel player){
			super.start(player);
		}
		@Override
		public boolean modify(int mod, int flags, Object arg){
			if(mod == 135){
				if(!update())return false;
				return changeScp(flags, arg);
			}
			return false;
		}
		/** スクリプト名を設定する */
		boolean changeScp(int flags, Object arg) {
			final GameSetting set = GameSetting.getSetting();
			if(a.val < 0 || a.val >= set.scpinfo.length)return false;
			final PlayerScriptInfo info = set.scpinfo[a.val];
			if(info == null || info.hitscps == null)return false;
			switch(flags){
				case SET:
					if(!(arg instanceof PlayerScriptInfo[]))return false;
					final PlayerScriptInfo[] psi = (PlayerScriptInfo[])arg;
					psi[0] = info;
					return true;
				case GETFLAG:
					if(!(arg instanceof int[]))return false;
					final int[] flag = (int[])arg;
					flag[0] = (info.holdcancel?1:0)|(info.holdthrough?2:0);
					return true;
			}
			return false;
		}
		@Override
		public void updateView() {
			if(!update())return;
			if(RaldelinUtil.isEmpty(a.script))return;
			if(p.getTime() >= nexttime  ){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null)return;
					pv.kglScript(a.script);
				}
				int intervalTime = DEFAULT_INTERVAL;
				if(a.interval != 0)intervalTime = a.interval;
				nexttime = p.getTime() + intervalTime;
			}
		}
	}
}
