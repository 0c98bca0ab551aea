/*
 * Builds player status effects from AbilityData. The abstract base keeps the owning player p, the
 * ability data a, the start time and a duration sec in whole seconds. create maps a.type to one
 * nested subclass and attaches a. start(player) stamps starttime, and most subclasses then call
 * reset to parse a.script and apply their effect. update returns false once the effect has run its
 * course, updateView plays client-side scripts on a timer, and modify(mod, flags, arg) answers a
 * query code by writing results into arg and returning true. finish, resetPlayer,
 * resetAfterProcess and updateVariable undo or re-sync the effect; the base serializes only id and
 * sec, and subclasses append their own fields after them.
 */
package ga2.stage;

import ga2.data.AbilityData;
import ga2.data.ItemAdditionalData;
import ga2.data.StageConstants;
import ga2.data.UserItems;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import raldelin.geom.KMath;
import raldelin.util.RaldelinUtil;
import ga2.data.DungeonData;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.BasicAttack;
import raldelin.geom.Vector3D;
import ga2.stage.ai.AiController;
import ga2.data.PotentialSkillData;
import raldelin.geom.Rect3D;
import ga2.data.TechData;
import ga2.laf.amped2.TechStatePanel;
import ga2.stage.ai.SeqAttack;
import ga2.stage.ui.StagePanel;
import java.util.ArrayList;
import ga2.data.StyleData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.gfx.KGLScriptModel;
import raldelin.util.ResourceManager;
import ga2.data.AccessoryData;
import ga2.data.NPCInfo;
import ga2.data.UserInfo;
import ga2.stage.event.ItemScriptEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.PlayerScriptEvent;
import java.util.Arrays;

/**
 * 能力修飾子
 *
 * 必殺技で使うプレイヤーステータスに与える効果.
 * 
 * Each nested subclass answers modify only for its own mod code and returns false for any other
 * code, so the caller can offer a code to every modifier.
 */
public abstract class StatusModifier implements StageConstants,Externalizable {
	/**
	 * Lowers the guard damage rate while active. It answers only guard query code 5, the same code
	 * AutoGuard and BeginnerAutoGuard answer.
	 */
	public static class DamageCut extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Code 5 carries the guard state, so several guard-related modifiers can act on the
			// same query.
			if(mod == 5){
				// A nonzero recoverytime makes the cut obey the base time limit: once sec seconds
				// have passed, update() fails and the query is refused even though the modifier is
				// still held.
				if(a.recoverytime != 0 && !update())return false;
				// When a.flags is set, every one of its bits must also be in flags; extra bits in
				// flags are allowed. For example a.flags 0x3 passes with flags 0x7 and fails with
				// flags 0x1.
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}
				
				// arg is expected as a two-element array of {GuardParam, AttackParam}; only the
				// GuardParam is used here.
				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					// a.val is a percentage taken off dmgrate and clamped at 0. For example val 30
					// turns dmgrate 0.5 into 0.2, and dmgrate 0.2 into 0.
					gp.dmgrate = Math.max(0, gp.dmgrate-a.val*0.01f);
					return true;
				}else{
					return false;
				}
			}
			return false;
		}
	}
	/**
	 * Adds a.val MP when query 170 arrives with flags exactly equal to a.flags.
	 */
	public static class AttrDamagehitMPHeal extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 170)return false;
			// This is an exact comparison, unlike the bit-subset test in DamageCut, so a flags
			// value with extra bits is refused.
			if(a.flags != flags){
				return false;
			}
			// The sum is clamped to 0..MAXMP. For example MP 90, val 20 and MAXMP 100 give 100; a
			// negative val lowers MP but never below 0.
			int mp = KMath.clamp(p.MP+a.val,0,p.psd.MAXMP);
			// The new MP total is sent as event 35 rather than written to p.MP, the same way
			// IncreaseMP and IncreaseMP2 report MP changes.
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 35, mp));
			return true;
		}
	}
	/**
	 * Poison variant that differs from Poisoned only in its damage factor and its client visual
	 * script.
	 */
	public static class Poisoned2 extends Poisoned{
		Poisoned2(){}
		@Override
		void init(){
			// The first tick is due 2000 ms after start; Poisoned.update measures nextpoisonsec
			// against elapsed milliseconds since starttime.
			nextpoisonsec = 2000;
			nextviewsec = p.getTime()+2000;
			if(a != null){
				// poisontime spreads a.val ticks over the sec-second duration. For example sec 10
				// and val 5 give 10000/5 = 2000 ms between ticks.
				poisontime = sec*1000/a.val;
			}else{
				poisontime = 3000;
			}
			// The hit script is handed to the BasicAttack built in Poisoned.update.
			hitscp = "hit_nop";
			// A dmgLv of 0 or below counts as 1. For example, dmgLv 3 gives 1.2.
			// Same as Poisoned but with a factor of 0.4 per damage level.
			damage = 0.4f*Math.max(1, a.dmgLv);
		}
		@Override
		protected void poisonEffect(){
			if(blocked || p.isDead())return;
			// nextviewsec is an absolute player time, so the effect waits until the clock reaches
			// it.
			if(p.getTime()<nextviewsec)return;
			// While a keyframe other than a technique is running, the visual is postponed by one
			// second instead of interrupting it.
			if(p.kframe != null && p.currenttech == null){
				nextviewsec = p.getTime()+1000;
				return;
			}
			((PlayerViewModel)p).kglScript("poison2_2");
			// A held player, or one still inside the avoid-attack window, retries in one second;
			// otherwise the next visual waits a full poison interval so it lines up with the
			// damage ticks.
			if(p.holder == null && p.getTime() >= p.avoidattacktime)
				nextviewsec = p.getTime()+poisontime;
			else
				nextviewsec = p.getTime()+1000;
		}
	}
	/**
	 * Holds no state and changes no argument; it answers true to query 159, so its presence alone
	 * is the effect.
	 */
	public static class DamageRemove extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 159)return false;
			return true;
		}
	}
	/**
	 * Cuts an integer cost in arg[0] by a percentage that scales with skill0_pow. For example val
	 * 20 and pow 150 give 20*150/100 = 30, so the cost is multiplied by 0.7 and 100 becomes 70.
	 */
	public static class APCounterHPCostRate extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 141)return false;
			// arg must be a non-empty Integer[]; the result goes back into its first slot.
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			// a.val*skill0_pow/100 is integer division done before the float step, so val 10 and
			// pow 5 give 0 and the cost is unchanged; the final cast truncates.
			ability[0] = (int)(ability[0]*(1-(((a.val*p.psd.skill0_pow/100)/100.0f))));
			return true;
		}
	}
	/**
	 * Same cost formula as APCounterHPCostRate, answered on query 142.
	 */
	public static class APSpinMPCostRate extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 142)return false;
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			ability[0] = (int)(ability[0]*(1-(((a.val*p.psd.skill0_pow/100)/100.0f))));
			return true;
		}
	}
	/**
	 * Same reduction formula applied to a Float slot on query 143, so the result keeps fractions.
	 */
	public static class APWeaponReloadTimeCostRate extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 143)return false;
			if(!(arg instanceof Float[]) || ((Float[])arg).length < 1){
				return false;
			}
			Float[] ability = (Float[])arg;
			// Only the percentage part is integer math; the multiplication stays in float. For
			// example 2.5 with a 30% reduction becomes 1.75.
			ability[0] = (ability[0]*(1-(((a.val*p.psd.skill0_pow/100)/100.0f))));
			return true;
		}
	}
	/**
	 * @exclude
	 */
	public static class APScoreBonus extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 145)return false;
			//now,plusでない
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			// This overwrites the slot instead of adding to it. For example, val 50 and pow 150
			// give 75.
			// This is integer math, so a.val 30 and skill0_pow 5 give 150/100 = 1.
			ability[0] = a.val*p.psd.skill0_pow/100;
			return true;
		}
	}
	/**
	 * @exclude
	 */
	public static class APMoneyBonus extends StatusModifier{
		/**
		 * Same rule as APScoreBonus on query 146: the first slot of the Integer[] is replaced, not
		 * added to.
		 */
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 146)return false;
			//now,plusでない
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			// For example val 40 and pow 125 store 50, whatever value was in the slot before.
			ability[0] = a.val*p.psd.skill0_pow/100;
			return true;
		}
	}
	
	/** 効果適用中の定数以外を使う場合(特にswitchなど)、設定用に適当な定数を定義すべし */
	/** ステータス効果のID */
	int id,starttime;
	// アビリティデータ
	/** 適用するアビリティデータ */
	/**
	 * 効果の元となるアーツに対する参照、直接そのステータス効力に必要な値は
	 * valとしてある.
	 */
	AbilityData a;
	/**
	 * Duration in whole seconds; 0 means no time limit in update(). getTimeLeft and getTimeLimit
	 * turn it into milliseconds.
	 */
	int sec;
	// プレイヤーモデル
	/** このオブジェクトを適用中のキャラクタモデル */
	/** 効果を受けるプレイヤー. */
	PlayerModel p;
	/**
	 * Every subclass override calls this first, because reset and the other hooks read p and
	 * starttime, and create only fills in a.
	 */
	public void start(PlayerModel player){
		// p stays null until start runs, so no hook that reads p may run before it.
		p = player;
		starttime = p.getTime();
	}
	/**
	 * Hook with an empty default; subclasses apply or re-parse their effect from a here, and many
	 * call it from start.
	 */
	public void reset(){
		
	}
	/**
	 * Hook with an empty default; JumpCountUp and PlayerScriptHPLess override it to reapply their
	 * effect.
	 */
	public void resetAfterProcess(){
		
	}
	/**
	 * Expiry check used by most subclasses. Elapsed time is cut to whole seconds, so with sec 5 it
	 * returns true at 4999 ms and false from 5000 ms; sec 0 never expires.
	 */
	public boolean update(){
		if(sec != 0 && sec <= (p.getTime()-starttime)/1000){
			return false;
		}
		return true;
	}
	/**
	 * Hook with an empty default for client-side scripts; most subclasses run a script here at
	 * most once per interval.
	 */
	public void updateView(){}
	/**
	 * Cleanup hook with an empty default.
	 */
	public void finish(){}
	/**
	 * Subclasses that ignore interruption override only finish(); several subclasses override both
	 * and have finish() call finish(false).
	 */
	public void finish(boolean interrupt){
		finish();
	}
	/**
	 * Hook with an empty default; many subclasses make it undo their visual or view changes.
	 */
	public void resetPlayer(){}
	/**
	 * Only ChangeSpecial answers true.
	 */
	public boolean lockOnFinish(){return false;}
	/**
	 * Answers true when this modifier takes part in query mod; results are written into the arrays
	 * or objects passed as arg.
	 */
	public abstract boolean modify(int mod,int flags,Object arg);
	/**
	 * Returns the same object attached in create; AttackPowerExp overrides it to return a fresh
	 * copy holding its live level and experience.
	 */
	public AbilityData getAbilityData() {
		return a;
	}
	/**
	 * Keyed integer input hook with an empty default; several subclasses use k to check that a
	 * message is meant for them.
	 */
	public void setArgi(int mod,String key,int argi){}
	/**
	 * Keyed reset hook with an empty default.
	 */
	public void resetArgi(int mod,String key){}
	/**
	 * The default -1 stands for no value; overrides also return -1 for keys or query codes they do
	 * not handle.
	 */
	public int getArgi(int mod,String key){
		return -1;
	}
	/**
	 * Hook with an empty default; IgnoreStageLayer uses it to restore the scene.
	 */
	public void dead(){}
	/**
	 * Default false; ChangeTechnic, APAutoHealNoAction, IncreasePower, KillStatusUp and
	 * PlayerScriptHPLess return true.
	 */
	public boolean resetEnabled(){return false;}
	/**
	 * Hook with an empty default; ChangeTechnic uses it to clear deadline slots.
	 */
	public void ringoutTarget(){}
	/**
	 * Milliseconds left, never below 0. For example sec 3 and 1200 ms elapsed give 1800; with sec
	 * 0 it returns 0.
	 */
	public int getTimeLeft(){
		return Math.max(0,sec*1000-(p.getTime()-starttime));
	}
	/**
	 * sec 0 gives 0 here as well, so callers cannot tell no limit from an expired one by this
	 * value alone.
	 */
	public int getTimeLimit(){
		return sec*1000;
	}
	
	/**
	 * Only id and sec cross the stream, each as a 16-bit short. a, p and starttime are not
	 * written. Subclasses append their own fields after calling super, and readExternal must read
	 * them in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(id);
		out.writeShort(sec);
	}
	/**
	 * Mirrors writeExternal field for field and in the same order.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// readShort sign-extends, so values come back in the range -32768..32767.
		id = in.readShort();
		sec = in.readShort();
	}
	/**
	 * Two modifiers match when their ability data compare equal and their id and sec are the same;
	 * a null argument never matches.
	 */
	public boolean compare(StatusModifier m){
		if(m == null)return false;
		else if(a.compare(m.a) &&
				id == m.id &&
				sec == m.sec){
			return true;
		}
		return false;
	}
	/**
	 * Hook for copying runtime state from another instance of the same effect; ChangeTechnic,
	 * KillStatusUp and PlayerScriptHPLess override it.
	 */
	public void updateVariable(StatusModifier m){
		
	}
	/**
	 * Factory keyed on a.type. Some classes cover several types (30-34 StatusUp, 91-95
	 * StatusChange, 147-151 APStatusUpRate) and switch on a.type themselves.
	 */
	public static StatusModifier create(AbilityData a){
		// Types with no case, such as 1 or 168, leave m null and the method returns null, so
		// callers must check.
		StatusModifier m = null;
		switch(a.type){
		case 0:m = new AutoGuard();break; //オートガード
		case 4:m = new AttackPower();break; //攻撃力アップ
		case 9:m = new ChangeSpecial();break; //必殺技固定
		case 11:m = new DamageCut();break; //被ダメレート
		case 19:m = new BeginnerAutoGuard();break; //初心者ガード
		case 25:m = new AttackPowerMonster();break; //モンスタースレイヤー
		case 26:m = new DamageCutMonster();break; //モンスター無効
		case 28:m = new AttackPowerAttr();break; //属性キラー
		case 30:case 31:case 32:case 33:case 34:m = new StatusUp();break; //STR,TEC,SPD,JMP,DEFアップ
		case 37:m = new PlayerInvisible();break; //自陣無効
		case 38:m = new AutoHeal();break; //オートヒール
		case 42:m = new IncreaseMP();break; //MP追加
		case 46:m = new ChangeGravity();break; //空気抵抗
		case 47:m = new ChangeBasetype();break; //ベースタイプ変更
		case 48:m = new AddEffect();break; //通常攻撃格人特殊効果
		case 49:m = new ChangeTechnic();break; //必殺技公開
		case 60:m = new Poisoned();break; //毒
		case 61:m = new Cursed();break; //呪い
		case 63:m = new Poisoned2();break;//病原菌汚染
		case 71:m = new AttackPowerExp();break; //経験値増加
		case 80:m = new AttrAutoCounter();break; //時空魔法
		case 81:m = new CountDamageUp();break; //TP上昇量強化
		case 82:m = new DashSpeedUp();break; //ブースト（スピードアップ）
		case 83:m = new AttackOff();break;//攻撃無効
		case 84:m = new RingoutRate();break;//リングアウト
		case 85:m = new MPRate();break;//匠の肩
		case 88:m = new IncreaseHP();break;//トレーニング
		case 89:m = new GuardBase();break;//相殺ガード
		case 90:m = new MoveOff();break;//包囲
		case 91:case 92:case 93:case 94:case 95:m = new StatusChange();break;//全ステータス変更
		case 96:m = new DamageCutGender();break;//守備力強化
		case 97:m = new IncreasePower();break;//力アップ（割合）
		case 98:m = new InfinityWeapon();break;//無限武器化
		case 99:m = new IgnoreStageLayer();break;//レイヤー無視
		case 120:m = new AvoidEachOther();break;//ガードレス戦
		case 121:m = new AvoidAttack();break;//ムシケラ戦
		case 122:m = new KillStatusUp();break;//ランペイジ
		case 123:m = new RestrictAction();break;//オフェンシブカットソー/ディフェンシブカットソー
		case 124:m = new EquipCopy();break;//武器テク作成
		case 125:m = new Provoke();break;//蔑視
		case 126:m = new LagDamage();break;//致命的怠惰
		case 127:m = new DeviateAttack();break;//アンチマテリアル
		case 128:m = new JumpCountUp();break;//エアリアル
		case 129:m = new DamageUpFromAttacker();break;//ヒートドレイン
		case 130:m = new BeginnerDamageCut();break;//愛の恩恵
		case 131:m = new BeginnerRingoutRate();break;//愛の保障
		case 132:m = new MoveReverse();break;//カオス
		case 133:m = new ChangeTechnicRevive();break;//腐敗者
		case 134:m = new DamageCutToRival();break;//悲劇
		case 135:m = new ChangeBasetypeForPlayer();break;//形状変化
		case 136:m = new IncreaseMP2();break;//次元、理外、ビギナーカートリッジ
		case 137:m = new DelayHeal();break;//成長曲線
		case 140:m = new AP_RingoutRate();break;
		case 141:m = new APCounterHPCostRate();break;
		case 142:m = new APSpinMPCostRate();break; //MPSPINCOST
		case 143:m = new APWeaponReloadTimeCostRate();break; //WEAPON RELOAD TIME
		case 144:m = new APAttrDamageCostRate();break; //属性ダメージコストレート
		case 145:m = new APScoreBonus();break;
		case 146:m = new APMoneyBonus();break;
		case 147:case 148:case 149:case 150:case 151:m = new APStatusUpRate();break; //ステータス上昇：アビリティ２
		case 152:m = new APAttackPowerAttrRate();break; //属性アタック：アビリティ２
		case 153:m = new APAutoHealNoAction();break;//オートヒール（攻撃終了時）
		case 154:m = new APParfectGuardTimeExt();break;//パーフェクトガードタイムアップ
		case 155:m = new AttrAutoCounter2();break; //時空魔法
		case 156:m = new AttackedLagDamage();break;//被弾硬直
		case 157:m = new SetStatusUp();break;//セットステータスアップ
		case 158:m = new SetStatusDown();break;
		
		case 159:m = new DamageRemove();break;//判定持続
		case 160:m = new TargetHoming();break;//逐次二次攻撃
		case 161:m = new Suction();break;//吸引力
		case 162:m = new CertainEmotion();break;//ツンデレ
		case 163:m = new GroggyAttacked();break;//グロッキーされず
		case 164:m = new DamageCutOtherGender();break;//異性のハート
		case 165:m = new ChangeGender();break;//性転換
		case 166:m = new FixedDamagePlus();break;//固定ダメプラス
		case 167:m = new CountSetAbility();break;//メッシファイアー
		case 169:m = new PlayerScriptHPLess();break;
		case 170:m = new AttrDamagehitMPHeal();break;
		case 171:m = new Connection();break;
		case 172:m = new DamageCutTeamMember();break;
		case 173:m = new AttrCountItemAttacked();break;//クールダウン
		case 174:m = new TimeAllStatusUP();break;//ターンシリンダー
		case 175:m = new LagDamage2();break;//絶命動作
		}
		// a is attached only after construction, so constructors must not read it; the work that
		// needs a happens in start and reset.
		if(m != null){
			// The modifier keeps the same AbilityData object the caller passed in.
			m.a = a;
		}
		return m;
	}
	
	@Override
	public String toString() {
		// Prints id, start time, sec and the ability data.
		return String.format("StatusModifier(%d,%d,%d)[%s]",id,starttime,sec,a);
	}
	/**
	 * Adds a.val to the single stat chosen by a.type (30 STR to 34 DEF) while active and plays an
	 * optional looping script. A voltage-gated mode instead toggles the bonus through modify.
	 */
	public static class StatusUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		
		/**
		 * Absolute player time when updateViewExec may run a script again.
		 */
		int nexttime;
		/**
		 * Repeat interval in ms taken from the low 16 bits of a.interval; 0 falls back to
		 * DEFAULT_INTERVAL.
		 */
		int scptime;
		/**
		 * Delay in ms, measured from starttime, before the repeating script scp starts; taken from
		 * the high 16 bits of a.interval.
		 */
		int scptime_f;
		/**
		 * Set once the first-shot script scpf has been played.
		 */
		boolean firstexec;
		String scp;
		String scpf;
		@Override
		public void start(PlayerModel player){
			super.start(player);
			reset();
		}
		@Override
		public void reset(){
			// With flags 0 the bonus is applied at once and modify ignores later queries.
			if(a.flags == 0){
				_set(a.val,true);
			}else if((a.flags & 0x20000) != 0){
				if(p.getVoltageLevel() == 3){
					_set(a.val,true);
				}
			}
			// A script of the form "repeat,first" sets both scp and scpf; parts after the second
			// are ignored. For example "aura,aura_in" gives scp "aura" and scpf "aura_in".
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] s = a.script.split(",");
					scp = s[0];
					scpf = s[1];
				}else{
					scp = a.script;
				}
			}
			// a.interval packs two 16-bit values. For example 0x01F403E8 gives scptime 1000 and
			// scptime_f 500.
			scptime = a.interval&0xFFFF;
			scptime_f = (a.interval>>>16)&0xFFFF;
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// The query code must equal a.type, so one class answers codes 30 to 34.
			if(a.type != mod)return false;
			// A flags-0 bonus was already applied in reset, so modify must not touch it again.
			if(a.flags == 0)return false;
			// Every bit of a.flags must be present in flags.
			if((a.flags&flags) == a.flags){
				if((flags & 0x20000) != 0){
					// arg is read as an int[] of at least two entries.
					int[] v = (int[])arg;
					// If the second entry is 3 the bonus is added; otherwise, if the first entry
					// is 3, it is taken off. Neither call recomputes derived status, since update
					// is false.
					if(v[1] == 3){
						_set(a.val,false);
						return true;
					}else if(v[0] == 3){
						_set(-a.val,false);
						return true;
					}else{
						return false;
					}
				}
			}
			return false;
		}
		@Override
		public void finish() {
			// An id of -1 skips the removal; any other id takes a.val off again.
			if(id != -1)
				_set(-a.val,true);
		}
		
		@Override
		public void resetPlayer(){
		}
		/**
		 * v is a signed delta, so finish passes -a.val. Types outside 30-34 change nothing; update
		 * true recomputes the derived status.
		 */
		void _set(int v,boolean update){
			switch(a.type){
			case 30:p.psd.STR+=v;break;
			case 31:p.psd.TEC+=v;break;
			case 32:p.psd.SPD+=v;break;
			case 33:p.psd.JMP+=v;break;
			case 34:p.psd.DEF+=v;break;
			}
			if(update)p.updateStatus();
		}
		
		@Override
		public void updateView() {
			// The first call plays scpf once if it is set. Every later call runs scp, but only
			// once more than scptime_f ms have passed since start.
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				// The check is strictly greater, so scptime_f 500 first runs scp at 501 ms
				// elapsed.
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
		/**
		 * Runs a script at most once per interval. It needs the view models and a script that kgl,
		 * pvkgl or checkScript can find; when a check fails it returns before nexttime moves, so
		 * it retries on the next call.
		 */
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(s) == null && 
							pv.pvkgl.getKMethod(s) == null && 
							pv.checkScript(s) == null)return;
					pv.kglScript(s);
				}
				// On a player without a view, no script runs but nexttime still advances, which
				// keeps the timing the same.
				int interval = DEFAULT_INTERVAL;
				if(scptime != 0)
					interval = scptime;
				nexttime = p.getTime()+interval;
			}
		}
	}
	/**
	 * Adds one amount to each stat whose bit is in a.flags, plus a bonus to all five stats when
	 * the full set is flagged. Both amounts come packed in a.val, and finish takes them back off.
	 */
	public static class SetStatusUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		public static final int DEFAULT_FULLSET_TIME = 60;
		public static final int MASK_STR  = 1;
		public static final int MASK_TEC  = 2;
		public static final int MASK_SPD  = 4;
		public static final int MASK_JMP  = 8;
		public static final int MASK_DEF  = 16;
		public static final int MASK_ALL  =
				MASK_STR |
				MASK_TEC |
				MASK_SPD |
				MASK_JMP |
				MASK_DEF;
		
		int starttime;
		int nexttime;
		int scptime;
		int scptime_f;
		int statusup;
		int bonusup;
		boolean firstexec;
		String scp;
		String scpf;
		@Override
		public void start(PlayerModel player){
			super.start(player);
			reset();
		}
		@Override
		public void reset(){
			// The low 16 bits of a.val are the per-stat amount and the high 16 bits the bonus. For
			// example 0x00050003 gives 3 and 5.
			statusup = a.val&0xFFFF;
			bonusup  = (a.val>>>16)&0xFFFF;
			// Applied once when the modifier starts; finish removes exactly the stored statusup
			// and bonusup.
			_set(statusup,bonusup,true);
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] s = a.script.split(",");
					scp = s[0];
					scpf = s[1];
				}else{
					scp = a.script;
				}
			}
			scptime = a.interval&0xFFFF;
			scptime_f = (a.interval>>>16)&0xFFFF;
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Never answers a query; the whole effect lives in start and finish.
			return false;
		}
		@Override
		public void finish() {
			// Takes off the same amounts reset added, unless id is -1.
			if(id != -1)
				_set(-statusup,-bonusup,true);
		}
		
		@Override
		public void resetPlayer(){
		}
		void _set(int v,int bv,boolean update){
			// With flags 31 and val 0x00050003 each stat gains 3+5 = 8; with flags 7 only STR, TEC
			// and SPD gain 3 and there is no bonus.
			if((a.flags & MASK_STR) > 0)p.psd.STR+=v;
			if((a.flags & MASK_TEC) > 0)p.psd.TEC+=v;
			if((a.flags & MASK_SPD) > 0)p.psd.SPD+=v;
			if((a.flags & MASK_JMP) > 0)p.psd.JMP+=v;
			if((a.flags & MASK_DEF) > 0)p.psd.DEF+=v;
			
			// the bonus applies only when exactly the full set is flagged
			if(a.flags == MASK_ALL){
				p.psd.STR+=bv;
				p.psd.TEC+=bv;
				p.psd.SPD+=bv;
				p.psd.JMP+=bv;
				p.psd.DEF+=bv;
			}
			if(update)p.updateStatus();
		}
		
		@Override
		public void updateView() {
			// Same first-shot and delayed-repeat logic as StatusUp.updateView.
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
		/**
		 * Same throttled script runner as StatusUp.updateViewExec.
		 */
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(s) == null && 
							pv.pvkgl.getKMethod(s) == null && 
							pv.checkScript(s) == null)return;
					pv.kglScript(s);
				}
				int interval = DEFAULT_INTERVAL;
				if(scptime != 0)
					interval = scptime;
				nexttime = p.getTime()+interval;
			}
		}
	}
	/**
	 * Mirror of SetStatusUp: subtracts the packed amounts at start and gives them back at finish.
	 */
	public static class SetStatusDown extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		public static final int DEFAULT_FULLSET_TIME = 60;
		public static final int MASK_STR  = 1;
		public static final int MASK_TEC  = 2;
		public static final int MASK_SPD  = 4;
		public static final int MASK_JMP  = 8;
		public static final int MASK_DEF  = 16;
		public static final int MASK_ALL  =
				MASK_STR |
				MASK_TEC |
				MASK_SPD |
				MASK_JMP |
				MASK_DEF;
		
		int starttime;
		int nexttime;
		int scptime;
		int scptime_f;
		int statusup;
		int bonusup;
		boolean firstexec;
		String scp;
		String scpf;
		@Override
		public void start(PlayerModel player){
			super.start(player);
			reset();
		}
		@Override
		public void reset(){
			// Same packing as SetStatusUp: the low half is the per-stat amount and the high half
			// the full-set bonus.
			statusup = a.val&0xFFFF;
			bonusup  = (a.val>>>16)&0xFFFF;
			// Applied as a reduction; finish passes the positive values to restore them.
			_set(-statusup,-bonusup,true);
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] s = a.script.split(",");
					scp = s[0];
					scpf = s[1];
				}else{
					scp = a.script;
				}
			}
			scptime = a.interval&0xFFFF;
			scptime_f = (a.interval>>>16)&0xFFFF;
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Never answers a query.
			return false;
		}
		@Override
		public void finish() {
			// Restores what reset took, unless id is -1.
			if(id != -1)
				_set(statusup,bonusup,true);
		}
		
		@Override
		public void resetPlayer(){
		}
		/**
		 * Shared adder; callers pass negative values to lower the stats.
		 */
		void _set(int v,int bv,boolean update){
			if((a.flags & MASK_STR) > 0)p.psd.STR+=v;
			if((a.flags & MASK_TEC) > 0)p.psd.TEC+=v;
			if((a.flags & MASK_SPD) > 0)p.psd.SPD+=v;
			if((a.flags & MASK_JMP) > 0)p.psd.JMP+=v;
			if((a.flags & MASK_DEF) > 0)p.psd.DEF+=v;
			
			// the bonus applies only when exactly the full set is flagged
			if(a.flags == MASK_ALL){
				p.psd.STR+=bv;
				p.psd.TEC+=bv;
				p.psd.SPD+=bv;
				p.psd.JMP+=bv;
				p.psd.DEF+=bv;
			}
			if(update)p.updateStatus();
		}
		
		@Override
		public void updateView() {
			// Same first-shot and delayed-repeat logic as StatusUp.updateView.
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
		/**
		 * Same throttled script runner as StatusUp.updateViewExec.
		 */
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(s) == null && 
							pv.pvkgl.getKMethod(s) == null && 
							pv.checkScript(s) == null)return;
					pv.kglScript(s);
				}
				int interval = DEFAULT_INTERVAL;
				if(scptime != 0)
					interval = scptime;
				nexttime = p.getTime()+interval;
			}
		}
	}
	/**
	 * あればItemAdditionalData取得
	 *
	 * <pre>
	 * データがない場合はnull
	 * </pre>
	 */
	protected ItemAdditionalData getDungoenPlayerData(){
		// Only versus-monster stages carry item extra data; every other stage gets null.
		if(p.getStage() == null || !p.getStage().isVersusMonsterMode())return null;
		// On the server the data comes from the rule: PracticeRule goes through the entry's
		// UserItems, and GuardianRule looks it up directly by entry id.
		if(p.getStage().isServer()){
			if(p.getStage().rule instanceof PracticeRule){
				UserItems items = ((PracticeRule)p.getStage().rule).getUserItems(p.getEntryID());
				if(items != null){
					return items.getItemAdditionalData();
				}
			}else if(p.getStage().rule instanceof GuardianRule){
				return ((GuardianRule)p.getStage().rule).getItemAdditionalData(p.getEntryID());
			}
		}else if(p.con != null && p.con.getUserData() != null && p.con.getPlayerID()==p.getID()){
			return p.con.getUserData().items.getItemAdditionalData();
		}
		return null;
	}

	/**
	 * Attack multiplier that grows with a level derived from accumulated experience. a.flags holds
	 * the starting level, a.val the experience, and the stage's dungeon data supplies the increase
	 * each level adds to attackPower, a percentage.
	 */
	public static class AttackPowerExp extends StatusModifier{
		public int lv = 1;
		public int exp;
		public int attackPower;
		DungeonData dd;

		AttackPowerExp() {
		}

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			// The episode number is masked to its low 30 bits before the dungeon data lookup.
			dd= GameSetting.getSetting().getGuardian().getDungeonData(p.getStage().currentepisode&0x3FFFFFFF);
			exp = a.val;
			lv = a.flags;
			attackPower = 0;
			// Without a level table, attackPower stays 0 and modify leaves damage unchanged.
			if(dd != null && dd.attackPowerLvInfo != null) {
				// Sums the increases for levels 2..lv, so level 1 adds nothing and level 3 adds
				// increase(2)+increase(3).
				for (int i = 2; i <= lv; i++) {
					attackPower += dd.attackPowerLvInfo.getIncrease(i);
				}
			}
			// calc may raise the level at once if the stored experience already reaches a higher
			// one.
			calc();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Query 71 takes two argument kinds: an AttackParam to scale, or an Integer that
			// replaces the experience total.
			if(mod == 71){
				if(arg instanceof AttackParam) {
					AttackParam ap = (AttackParam)arg;
					// attackPower 25 multiplies damage by 1.25.
					ap.damage *= (100+attackPower)*.01f;
					return true;
				} else if(arg instanceof Integer) {
					// The value replaces exp rather than adding to it, then calc re-derives the
					// level.
					exp = (Integer) arg;
					calc();
					return true;
				}
			}
			return false;
		}

		/**
		 * Levels only go up. Each newly reached level adds its increase, so lv 2 moving to 4 adds
		 * increase(3)+increase(4); lower experience never lowers the level.
		 */
		void calc(){
			if(dd != null&&dd.attackPowerLvInfo!=null) {
				int newlv = dd.attackPowerLvInfo.getLevel(exp);
				if (newlv > lv) {
					for (int i = lv+1; i <= newlv; i++) {
						attackPower += dd.attackPowerLvInfo.getIncrease(i);
					}
					lv = newlv;
				}else{
					return;
				}
			} else {
				return;
			}
		}

		@Override
		public AbilityData getAbilityData(){
			// Builds a fresh record with the current level in flags and the experience in val, the
			// same layout reset reads them from.
			AbilityData ad = new AbilityData();
			ad.type = a.type;
			ad.flags = lv;
			ad.val = exp;
			return ad;
		}
	}

	//攻撃力アップ
	public static class AttackPower extends StatusModifier{

		/**
		 * Fallback script interval when a.interval is 0.
		 */
		public static final int DEFAULT_INTERVAL = 1000;

		/**
		 * Absolute player time when gfxEffect may run again.
		 */
		int nexttime;
		String scp;
		/**
		 * Set when the script name started with "_", so the script plays once per pinch episode.
		 */
		boolean once;
		/**
		 * Marks that the once-only script has played; resetPlayer clears it.
		 */
		boolean execute;

		/**
		 * True when a.maxhealval gives a tint color.
		 */
		boolean colorenable;
		int basecolor, color;
		/**
		 * Marks that the tint pass ran; resetPlayer uses it to know whether to restore basecolor.
		 */
		boolean c_execute;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			// With flags exactly 8388608 (0x800000 alone), only the first comma field is the
			// script name; otherwise the whole script string is the name.
			if(a.flags == 8388608){
				String[] s = a.script.split(",");
				scp = s[0];
			}else{
				scp = a.script;
			}
			// A leading underscore is stripped and marks the script as play-once.
			if(scp != null && scp.startsWith("_")){
				scp = scp.substring(1);
				once = true;
			}
			// The current default color is saved so resetPlayer can put it back.
			basecolor = p.psd.defcolor;
			colorenable = a.maxhealval != 0;
			// The tint is maxhealval shifted left 8 bits with 0xFF in the low byte. For example
			// 0x123456 becomes 0x123456FF.
			color = a.maxhealval<<8|0xFF;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Scales outgoing damage on query 4 when the optional timer, the flag subset and the
			// pinch test all pass.
			if(mod == 4 ){
				// Only a nonzero recoverytime makes the boost obey the sec time limit.
				if(a.recoverytime != 0){
					if(!update())return false;
				}
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}
				// The 0x800000 bit also requires a.isPinchHP(p.HP) to be true.
				if((a.flags&0x800000) != 0){
					if(!a.isPinchHP(p.HP))return false;
				}
				AttackParam ap = (AttackParam)arg;
				// val 30 multiplies damage by 1.30; a negative val lowers it.
				ap.damage *= (100+a.val)*.01f;
				return true;
			} else {
				return false;
			}
		}

		public void updateView(){
			// Visuals run only when the 0x8000 or the 0x800000 bit is set.
			if((a.flags&0x8000) != 0|| (a.flags&0x800000) != 0){
				viewPinch();
			}
		}

		private void viewPinch(){
			// Outside the pinch condition the tint and once-state are undone. For 0x8000 the
			// condition is HP 250 or less; for 0x800000 it is isPinchHP.
			if((a.flags&0x8000) != 0 && p.HP > 250
					|| (a.flags&0x800000) != 0 && !a.isPinchHP(p.HP)){
				resetPlayer();
				return;
			}

			gfxEffect();
			kglColor();
		}

		/**
		 * In once mode the execute flag is set before the script is looked up, so a missing script
		 * is not retried until resetPlayer clears it.
		 */
		private void gfxEffect(){
			if(once){
				if(execute)return;
				execute = true;
			}
			if(scp == null)return;

			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					// The script name is looked up through changeScript on kgl, then on pvkgl; if
					// both give null, nothing plays and nexttime is not moved.
					if(pv.changeScript(pv.kgl, scp) == null){
						if(pv.changeScript(pv.pvkgl, scp) == null){
							return;
						}
					}
					pv.kglScript(scp);
				}
				int interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					interval = a.interval;
				}
				nexttime = p.getTime()+interval;
			}
		}

		private void kglColor(){
			// Runs once per pinch episode. c_execute is set even when tinting is off, so later
			// calls return at once.
			if(c_execute)return;
			c_execute = true;

			if(!colorenable)return;
			if(p instanceof PlayerViewModel){
				p.psd.defcolor = color;
				((PlayerViewModel)p).kgl.setColor(color);
			}
		}

		@Override
		public void resetPlayer() {
			// Restores the saved color only when a tint pass ran, then clears both flags so the
			// next pinch plays its effects again.
			if(c_execute){
				p.psd.defcolor = basecolor;
				((PlayerViewModel)p).kgl.setColor(basecolor);
				c_execute = false;
			}
			if(execute){
				execute = false;
			}
		}
	}

	/**
	 * Switches the player into special form a.val at start and back at finish. The form can end
	 * early by MP, HP or accumulated damage, chosen by a.flags, with recoverytime as the
	 * threshold.
	 */
	public static class ChangeSpecial extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/**
		 * End script name given to processChangeSpecial when the form ends; modify can replace it
		 * with a String argument.
		 */
		String endscp = "endsp";
		int nexttime;
		String scp;
		String startsp;
		/**
		 * Damage total reported through modify, compared with recoverytime when a.flags is 2.
		 */
		int accumdamage = 0;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			// View accessories are cleared before the form changes.
			if(p.pvd != null)p.pvd.clearViewAccs();
			// The second script field is the start script; without it "startsp" is used.
			_p.processChangeSpecial(a.val, RaldelinUtil.isNotEmpty(startsp)?startsp:"startsp");
		}

		@Override
		public void reset() {
			// The script is "loop,start": the first field repeats in updateView and the second
			// starts the form.
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				if(s.length > 0){
					scp = s[0];
				}
				if(s.length > 1){
					startsp = s[1];
				}
			}
		}

		@Override
		public boolean update() {
			// The early-end rule is chosen by a.flags: 0 ends when MP falls below recoverytime, 1
			// when HP does, 2 when accumdamage reaches it. recoverytime 0 turns the rule off,
			// leaving only the base time limit.
			if(a.flags == 0 && a.recoverytime > 0 && p.MP < a.recoverytime){
				return false;
			}
			if(a.flags == 1 && a.recoverytime > 0 && p.HP < a.recoverytime){
				return false;
			}
			if(a.flags == 2 && a.recoverytime > 0 && accumdamage >= a.recoverytime){
				return false;
			}
			return super.update();
		}

		public void updateView(){
			if(scp == null)return;

			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					// The loop script must exist in kgl or pvkgl; checkScript is not consulted
					// here.
					if(pv.kgl.getKMethod(scp) == null){
						if(pv.pvkgl.getKMethod(scp) == null){
							return;
						}
					}
					pv.kglScript(scp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = 	a.interval;
				}
				nexttime = p.getTime()+_interval;
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Query 9 takes a String, which becomes the end script, or an Integer, which is damage
			// to add.
			if(mod == 9 ){
				if(arg instanceof String){
					endscp = (String)arg;
					return true;
				}else if(arg instanceof Integer){
					int dmg = (Integer)arg;
					// A flags-1 report that would reach the threshold stops one short, at
					// recoverytime-1. For example with threshold 100 and total 90, damage 20 with
					// flags 1 gives 99, while the same damage with flags 0 gives 110.
					if(flags == 1 && a.recoverytime > 0){
						// Once the total is already at or over the threshold, flags-1 reports add
						// in full.
						if(accumdamage >= a.recoverytime){
							accumdamage += dmg;
						}else{
							if(accumdamage+dmg >= a.recoverytime){
								accumdamage = a.recoverytime - 1;
							}else{
								accumdamage += dmg;
							}
						}
					}else{
						accumdamage += dmg;
					}
					return true;
				} else return false;
			} else {
				return false;
			}
		}

		@Override
		public boolean lockOnFinish(){
			// The only class that returns true here.
			return true;
		}

		@Override
		public void finish() {
			// Passing 0 to processChangeSpecial takes the player out of the special form, using
			// endscp as its script.
			p.processChangeSpecial(0, endscp);
		}

		@Override
		public void resetPlayer() {
			// A player reset ends the form the same way finish does.
			finish();
		}
	}

	/**
	 * Random automatic guard on query 5 with an a.val percent chance.
	 */
	public static class AutoGuard extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 5 ){
				// When a.flags is set, all of its bits must be present in flags.
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}

				// A player riding a vehicle can auto-guard only if that vehicle's setting allows
				// guarding.
				boolean vehicle_guard = p.vehicle == null || GameSetting.getSetting().getVehicle(p.vehicle.vehicleid).guard;
				if(!vehicle_guard)
					return false;

				// arg must be exactly {GuardParam, AttackParam}.
				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					AttackParam ap = (AttackParam)((Object[])arg)[1];
					// All six conditions must hold: no guard result yet, bk below 4 or direction
					// check disabled, the roll, flag 0x80 clear, a state bit in 1..7 set, and not
					// a down attack. (int)(Math.random()*100) is 0..99, so val 30 passes 30% of
					// the time and val 100 always.
					if(gp.stat == 0
							&& (gp.bk<4 || ap.checkdirdisable)
							&& (int)(Math.random()*100) < a.val
							&& (flags&0x80) == 0
							&& (p.state&7) != 0
							&& !gp.ap.downattack){
						// gp.stat is set to 5 and the guard button is cleared.
						gp.stat = 5;
						if(gp.player != null)gp.player.guardbutton = 0;
						return true;
					}
				} else return false;
			} else {
				return false;
			}
			// Reached when the array is valid but any condition fails.
			return false;
		}
	}

	/**
	 * Rank-based auto guard on query 5. The chance comes from the guarding player's rank, not from
	 * a.val, and the state test also reads gp.player.
	 */
	public static class BeginnerAutoGuard extends StatusModifier {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 5 ){
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}

				boolean vehicle_guard = p.vehicle == null || GameSetting.getSetting().getVehicle(p.vehicle.vehicleid).guard;
				if(!vehicle_guard)
					return false;

				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					AttackParam ap = (AttackParam)((Object[])arg)[1];

					// Ranks below 3 get a 25% chance.
					int val = 25;
					// Rank 36 and above never auto-guards; 24-35 get 5%, 12-23 get 10% and 3-11
					// get 20%.
					if(gp.player.rank >= 36) { //36以上
						return false;
					} else if(gp.player.rank >= 24){ //24以上～35以下
						val = 5;
					} else if(gp.player.rank >= 12){ //12以上～23以下
						val = 10;
					} else if(gp.player.rank >= 3){ //3以上～11以下
						val = 20;
					}

					if(gp.stat == 0
							&& (gp.bk<4 || ap.checkdirdisable)
							&& (int)(Math.random()*100) < val
							&& (flags&0x80) == 0
							&& (gp.player.state&7) != 0
							&& !gp.ap.downattack){
						gp.stat = 5;
						if(gp.player != null)gp.player.guardbutton = 0;
						return true;
					}
				} else return false;
			} else {
				return false;
			}
			return false;
		}
	}

	/**
	 * Adds a.val MP every interval while the player's state matches a.flags. Ticks that fall
	 * during a non-technique keyframe are collected and paid together later.
	 */
	public static class IncreaseMP extends StatusModifier {
		/**
		 * nexttime is milliseconds after starttime, not an absolute time; times multiplies a.val
		 * to pay deferred ticks.
		 */
		int nexttime,interval,times;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			// times is set after reset, so every payment starts at one tick.
			times = 1;
		}

		@Override
		public void reset() {
			// A non-positive interval falls back to 1000 ms, and the first tick is due that long
			// after start.
			interval = a.interval > 0 ? a.interval : 1000;
			nexttime = interval;
		}

		@Override
		public boolean update() {
			// Outside the allowed states, nexttime is pinned to the current elapsed time.
			// Regeneration then resumes as soon as the state allows, with no backlog.
			if(!checkState()){
				nexttime = p.getTime()-starttime;
				return super.update();
			}

			int time = p.getTime()-starttime;
			// nexttime moves only when MP actually changes, so at full MP the tick stays due and
			// fires as soon as MP drops.
			if(time >= nexttime){
				// times pays missed ticks. For example val 5 after two deferred ticks gives times
				// 3 and +15, clamped to 0..MAXMP.
				int mp = KMath.clamp(p.MP+a.val*times, 0,p.psd.MAXMP);
				if(mp != p.MP){
					// During a non-technique keyframe no event is sent; times grows and the
					// interval still advances.
					if(p.kframe!= null && p.currenttech == null){
						times++;
					} else {
						if(a.script != null){
							// With a script, the event carries {mp, 42}; 42 is also the query code
							// modify answers by playing a.script.
							p. sendEvent(BasicAmpedEvent.create(p.getID(),35, new int[]{mp, 42}));
						} else {
							p. sendEvent(BasicAmpedEvent.create(p.getID(),35, mp));
						}
						times = 1;
					}
					nexttime += interval;
				}
			}
			return super.update();
		}

		boolean checkState(){
			// flags 0 allows every state; otherwise any shared bit between a.flags and p.state is
			// enough.
			if(a.flags == 0 || (a.flags&p.state) != 0){
				return true;
			}
			return false;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Query 42 plays a.script on a view model; it returns false on other models or when
			// the script is missing.
			if(mod == 42 ){
				if(a.script == null)return false;
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return false;
					if(pv.kgl.getKMethod(a.script) == null){
						if(pv.pvkgl.getKMethod(a.script) == null){
							return false;
						}
					}
					pv.kglScript(a.script);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * MP regeneration with a view accessory and start and end scripts. On the server it ends after
	 * a.flags changes of the player's attack time.
	 */
	public static class IncreaseMP2 extends StatusModifier {
		// MP回復
		int nexttime,interval,times,accs,atktime,atknum;
		String startscp,endscp;
		/**
		 * update marks that view data was refreshed after the first keyframe; endupdate, once set,
		 * makes update return false.
		 */
		boolean update,endupdate;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			// accs is set to -1 before reset, because reset only sets it when the script has a
			// valid third field.
			accs = -1;
			times = 1;
			atktime = p.attacktime;
			atknum = 0;
			reset();
			// View data is refreshed before the start script so the accessory is already shown.
			p.updatePlayerViewData();
			p.startScript(startscp);
		}

		@Override
		public void reset() {
			interval = a.interval > 0 ? a.interval : 1000;
			nexttime = interval;
			if(RaldelinUtil.isNotEmpty(a.script)){
				// The script is "start,end,accessory id". A third field that is not a number
				// leaves accs at -1 and adds no accessory.
				String[] s = a.script.split(",");
				startscp = s[0];
				if(s.length > 1){
					endscp = s[1];
					if(s.length > 2){
						try {
							accs = Integer.parseInt(s[2]);
							p.pvd.addViewAccs(accs);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}

		@Override
		public boolean update() {
			// Once the attack count is reached, every later update ends the effect.
			if(endupdate){
				return false;
			}
			// Counting runs when flags or val is nonzero and flags is not negative. With flags 3
			// the effect ends on the third change of attacktime; with flags 0 and val set, on the
			// first.
			if((a.flags != 0 || a.val != 0) && a.flags >= 0){
				if(atktime != p.attacktime){
					atktime = p.attacktime;
					atknum++;
					// Only the server ends the effect this way.
					if(p.stage.isServer() && atknum >= a.flags){
						endupdate = true;
					}
				}
			}
			int time = p.getTime()-starttime;
			// Same deferred-tick MP payment as IncreaseMP, without the state gate or the script
			// variant.
			if(time >= nexttime){
				int mp = KMath.clamp(p.MP+a.val*times, 0,p.psd.MAXMP);
				if(mp != p.MP){
					if(p.kframe!= null && p.currenttech == null){
						times++;
					} else {
						p. sendEvent(BasicAmpedEvent.create(p.getID(),35, mp));
						times = 1;
					}
					nexttime += interval;
				}
			}
			return super.update();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override
		public void updateView(){
			// Waits until no keyframe is running, then refreshes the view data once.
			if(p.getRunningKFrame() != null)return;

			if(!update){
				p.updatePlayerViewData();
				update = true;
			}
		}

		@Override
		public void finish() {
			finish(false);
		}

		@Override
		public void finish(boolean interrupt) {
			// Every finish gives 200 ms of attack immunity, makes the server drop any carried
			// item, removes the accessory and refreshes the view. An interrupted finish stops
			// there.
			p.avoidAttack(200);

			if(p.stage.isServer()) {
				p.releaseCarryItem(5, 2, "hit_bc");
			}
			if(accs >= 0){
				p.pvd.removeViewAccs(accs);
			}
			p.updatePlayerViewData();
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			// If the end script cannot start, recoverPlayer is called instead.
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}
	}

	/**
	 * Poison: slip damage at intervals, credited to the model that last hit the player. In
	 * versus-monster stages a matching skill can block it, and the block itself has a short
	 * visual.
	 */
	public static class Poisoned extends StatusModifier{
		/**
		 * Due time of the next tick; milliseconds since start here, whole seconds in Cursed and
		 * CertainEmotion.
		 */
		int nextpoisonsec;
		int poisontime;
		String hitscp;
		float damage;
		/**
		 * Set in reset when a skill blocks the poison; update then only waits out the block
		 * visual.
		 */
		boolean blocked;
		/**
		 * Absolute time for the one-shot block visual; blockEffect sets it to 0 after playing.
		 */
		int blockEffectTime;
		int nextviewsec;
		/**
		 * Counts successful ticks; its parity sets the last argument of giveDamage.
		 */
		int damagenum;

		AmpedModel attacker;
		Poisoned(){
		}

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			damagenum = 0;

			// Damage is credited to the model that last attacked p, or to p itself when there is
			// none.
			if(p.attackedModel != null){
				attacker = p.attackedModel;
			}else{
				attacker = p;
			}
		}

		@Override
		public void reset() {
			// init runs first so subclasses have their own timing and damage set before the block
			// check.
			init();

			ItemAdditionalData data = getDungoenPlayerData();
			if(data != null){
				// The block comes from skill info tied to the player's accessory and ability 27.
				ItemAdditionalData.Info skillInfo = data.getSkillInfo_Ability(p.getUserInfo().accs, 27);
				// The skill counts when it has charges left or its timed window is still open.
				if(skillInfo != null && (skillInfo.getValue() > 0 || p.getTime() < skillInfo.getTime()) ){
					AbilityData ability = skillInfo.getAbility(27);
					// The skill's val must be at least the poison's dmgLv. For example val 2
					// blocks dmgLv 1 and 2 but not 3.
					if(ability != null && ability.val >= a.dmgLv){
						blocked = true;
						// The block visual is scheduled 200 ms later.
						blockEffectTime = p.getTime()+200;
						// A charge is spent only when the window has closed, which then reopens it
						// for 1500 ms; poisons inside the window are blocked without cost.
						if(p.getTime() >= skillInfo.getTime()){
							skillInfo.addValue(-1);
							skillInfo.setTime(p.getTime() + 1500);
						}

					}
				}
			}
		}

		void init(){
			nextpoisonsec = 2000;
			nextviewsec = p.getTime() + 2000;
			if(a != null){
				// For example sec 12 and val 4 give 3000 ms between ticks.
				poisontime = (sec*1000) / a.val;
			}else{
				poisontime = 3000;
			}
			hitscp = "hit_nop";
			// dmgLv 2 gives 0.6; a dmgLv of 0 or below counts as 1.
			damage = 0.3f * Math.max(1, a.dmgLv);
		}

		@Override
		public boolean update() {
			// A blocked poison stays alive until 500 ms after the block visual time, then ends.
			if(blocked){
				if(p.getTime() <= blockEffectTime + 500){
					return true;
				}
				return false;
			}

			int dt = p.getTime() - starttime;
			if(dt >= nextpoisonsec){
				if(p.isDead())return false;

				// During a non-technique keyframe the tick moves one second later and sec grows by
				// one, so the pause does not shorten the poison.
				if(p.kframe != null && p.currenttech==null){
					nextpoisonsec += 1000;
					sec++;
					return true;
				} else {
					// w is the facing direction; the hit point sits 0.05 units opposite w from the
					// player's position.
					Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
					// The attack ignores defence and guard, may hit teammates and the player
					// itself, does no groggy damage, uses attribute 9 and has no hit effect.
					BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);
					ap.damage = damage;
					ap.groggydamage = 0;
					ap.ignoredefence = true;
					ap.ignoreguard = true;
					ap.teamattack = true;
					ap.selfhit = true;
					ap.hitscp = hitscp;
					ap.hitefx = -1;
					ap.attr = 9;
					// The last argument alternates with each successful tick: false, true, false,
					// and so on.
					if(p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, attacker, true, damagenum%2==1)){
						// A landed tick waits poisontime; a refused one is retried after one
						// second.
						nextpoisonsec += poisontime;
						damagenum++;
					}else{
						nextpoisonsec += 1000;
					}
				}
			}
			// Same expiry rule as the base update, using the possibly extended sec.
			if(sec == 0 || sec > (p.getTime() - starttime)/1000){
				return true;
			}
			return false;
		}

		@Override
		public void updateView(){
			blockEffect();
			poisonEffect();
		}

		/**
		 * Plays "skill_onset" once when its time comes, then clears blockEffectTime so it does not
		 * repeat.
		 */
		protected void blockEffect(){
			if(blocked){
				if(blockEffectTime > 0 && p.getTime() >= blockEffectTime){
					((PlayerViewModel)p).kglScript("skill_onset");
					blockEffectTime = 0;
				}
			}
		}

		protected void poisonEffect(){
			if(blocked)return;
			if(!p.isDead()){
				if(p.getTime() >= nextviewsec){
					// Inside a non-technique keyframe the visual waits one second instead of
					// interrupting it.
					if(p.kframe!= null && p.currenttech ==null){
						nextviewsec = p.getTime() + 1000;
					} else {
						((PlayerViewModel)p).kglScript("poison");
						// A held player, or one inside the avoid-attack window, retries in one
						// second; otherwise the visual waits a full poison interval.
						if(p.holder == null&&p.getTime() >= p.avoidattacktime){
							nextviewsec = p.getTime() + poisontime;
						}else{
							nextviewsec = p.getTime() + 1000;
						}
					}
				}
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Poison answers no queries; all of its work is in update and updateView.
			return false;
		}
	}
	
	/**
	 * 呪い 毒より強いスリップダメージを一定間隔で与える
	 */
	public static class Cursed extends Poisoned{
		@Override
		void init(){
			// Times here are whole seconds: the first tick comes at 5 s and then every 5 s.
			nextpoisonsec	= 5;
			poisontime		= 5;
			hitscp			= "hit_pc2";
			// For example dmgLv 3 gives 18 per tick; 0 or below counts as 1.
			damage			= 6 * Math.max(1, a.dmgLv);
		}
		
		
		@Override
		public boolean update() {
			// A blocked curse ends 500 ms after its block visual. Inside that window it falls
			// through to the normal tick logic.
			if(blocked){
				if(p.getTime() > blockEffectTime+500)return false;
			}
			// Elapsed time is cut to whole seconds to match nextpoisonsec.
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
				// The curse's damage is credited to the player itself, unlike Poisoned, which uses
				// the last attacker.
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
								if(prevExp != skillInfo.getValue()) {
									rule.processRuleEvent(3,p,null);
								}
							}
						}
					}
				} else {
					// A refused hit is retried one second later.
					nextpoisonsec++;
				}
			}
			if (sec == 0 || sec > ((p.getTime() - starttime)/1000)) {
				return true;
			} 
			return false;
		}
		/**
		 * Only the block visual runs; the curse has no looping visual of its own.
		 */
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
			// Timing comes from the ability: the first hit after a.val seconds, then every
			// a.interval seconds. a.script is the hit script, and the damage is 0.
			nextpoisonsec	= this.a.val;
			poisontime		= this.a.interval;
			hitscp			= this.a.script;
			damage			= 0;
		}
		/**
		 * Same tick loop as Cursed without the dungeon bookkeeping. The inherited reset still runs
		 * the ability-27 block check.
		 */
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
			// Query 25 scales monster-fight damage by level and enemy kind, given in arg.
			if (mod == 25)
			{
				// flags and a.flags must share at least one of their low five bits.
				if ((flags & a.flags & 0x1f) == 0) return false;
			
				// arg holds the AttackParam at index 0, the enemy level at 1 and the enemy kind at
				// 2.
				AttackParam ap = (AttackParam) RaldelinUtil.argv(arg, 0);
				int level = RaldelinUtil.argi(arg, 1);
				int epkind = RaldelinUtil.argi(arg, 2);
				
					float rate = 100.f;
					
					// Kinds 2 and 4 add 20*(1+dmgLv) percent, so dmgLv 2 gives ×1.6. Kind 3 adds
					// val/(diff*10+10) when the enemy is diff levels higher, so val 50 with diff 2
					// adds about 1.67%; with diff 0 or less it adds the full val.
					switch (epkind)
					{
					case 2 :
					case 4 :
					    rate += 20.f * (1+this.a.dmgLv); // 自分のレベルの2割りましに
						break;
					case 3 :
						final int diff = level - this.a.dmgLv;
						rate += diff > 0 ? this.a.val / (diff * 10.f + 10.f) : this.a.val;
						break;
					default:
						//加算なし
						break;
					}

					// In practice mode the same 20*(1+dmgLv) is added on top. For example kind 2
					// with dmgLv 1 reaches 100+40+40 = 180%.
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
				// Same low-five-bit flag test as AttackPowerMonster.
				if ((flags & a.flags & 0x1f) == 0) return false;

				// 残り回数があるかチェック
				// あるなら攻撃力強化の仕様をそのまま流用
				final ItemAdditionalData data = getDungoenPlayerData();
				// Without item extra data, meaning any stage other than versus-monster, the cut
				// never applies.
				if(data != null) {
					final ItemAdditionalData.Info skillInfo = data.getSkillInfo_Ability(p.getUserInfo().accs, 26);
					// Each query that reaches here spends one charge of the skill for ability 26,
					// before the rate is known, so a kind that adds 0 still costs a charge.
					if(skillInfo != null &&  skillInfo.getValue() > 0) {
						skillInfo.addValue(-1);
						final GuardParam gp = (GuardParam) RaldelinUtil.argv(arg, 0);
						final int level = RaldelinUtil.argi(arg, 1);
						final int epkind = RaldelinUtil.argi(arg, 2);
						// The rate starts at 0. Kinds 2 and 4 give 15*(1+dmgLv) and kind 3 the
						// same level formula as the attack version.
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
						
												
						// Practice mode replaces the rate rather than adding to it.
						if(p.getStage().rule instanceof PracticeRule){
							//練習モードでは段階的に能力変化を見せるためのバフ
							rate = 15.f * (1+this.a.dmgLv); // 自分のレベルの1.5割りましに
						}
						// For example dmgLv 1 gives rate 30, so dmgrate drops by 0.30 and is
						// clamped at 0.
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
			// The script is "effect,key"; the key is what getArgi compares against.
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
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
			// Query 28 scales damage for one attack attribute.
			if (mod == 28)
			{
				// flags must equal a.maxhealval exactly.
				if (flags != a.maxhealval) return false;
				
				final AttackParam ap = (AttackParam) arg;
				
				// The attack's attribute (low five bits) must equal the low five bits of a.flags.
				if ((ap.attr & 0x1f) != (a.flags & 0x1f)) return false;
				
					ap.damage *= (100+this.a.val) * 0.01f; //加算で31%UPなら100+31の「131%」のダメージ
				
				return true;
			}
			
			return false;
		}
		@Override
		public void updateView() {
			// The test reads a.script but the script played is scp, parsed from it in reset.
			if(RaldelinUtil.isEmpty(a.script))return;
			
			if(p.getTime() >= nexttime  ){
				
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)return;
					pv.kglScript(scp);
				}
				int intervalTime = DEFAULT_INTERVAL;
				if(a.interval != 0)intervalTime = a.interval;
				nexttime = p.getTime() + intervalTime;
			}
		}
		/**
		 * Returns 0 when the key is set and matches, and -1 for any other key, a missing key or
		 * another query code.
		 */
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
			
			// With a.flags 1 a different rule replaces all flashing, applied on every call.
			if(modeMyInvisible())return;
			
			// myplayer is true only for the model whose id equals the connection's player id.
			myplayer = (p.con != null && p.con.getPlayerID() == p.getID());
			if(myplayer){
				// Your own player flashes until the time limit ends; -1 means flashing never ends.
				flashingtime = (0<sec)?(starttime + (sec*1000)):-1; // 時間制限なしなら点滅を終えない
				// Own player: 450 ms shown and 50 ms hidden, so it stays mostly visible to its
				// owner.
				flashon = 450;
				flashoff = 50;
			}else{
				// Other players get flashingtime 0, so updateView goes straight to the hidden
				// branch.
				flashingtime = 0;
			}
			p.setVisible(false);
		}
		
		@Override
		public void updateView() {
			if(modeMyInvisible())return;
			
			int time = p.getTime();
			// After the flashing window, your own player keeps its last state; others are shown
			// briefly while using a technique and otherwise hidden.
			if(flashingtime != -1 && time >= flashingtime){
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
				// Toggles once the current phase has lasted longer than its length: flashon while
				// shown, flashoff while hidden.
				if(switchedtime + (vi?flashon:flashoff) < time){
					p.setVisible(!vi);
					switchedtime = time;
				}
				
				// In the last three seconds your own player flashes faster: 200/50 ms under 3 s,
				// 75/50 under 2 s and 31/31 under 1 s.
				if(myplayer && 0<sec){
					// 残り時間(ミリ秒)
					final int left = getTimeLeft();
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
			// Query 37: another player who is hit flashes for 300 ms; your own player returns
			// false.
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
			// Any controller that is not an AiController counts; a null player or controller does
			// not.
			if(p == null || p.ctr == null || p.ctr instanceof AiController) return false;
			return true;
		}
		
		/** a.flagsが1の場合の特殊処理 AI 以外が操作するプレイヤーは不可視、AI 操作のプレイヤーは可視にする */
		private boolean modeMyInvisible(){
			// With a.flags 1, players not run by AI are hidden and AI players shown. Callers
			// return early whenever this returns true.
			if( a.flags != 1) return false;
			p.setVisible(!isMyPlayer());
			return true;
		}
		
	}
	
	/** 一定間隔でHPを自動回復する */
	public static class AutoHeal extends StatusModifier
	{
		/**
		 * The heal visual plays this many times per heal interval.
		 */
		public static final int EFFECT_NUM = 8;
		/** コールバック通知用イベントコード */
		public static final int
				/** 回復処理 arg なし */
				AUTOHEAL = 0,
				/** 回復状況チェック arg = 最大回復量(最大HP%) ret false or true */
				CHECK_RECOVERED_HP = 1,
				/** 被ダメージ通知 arg (int)攻撃属性 */
				DAMAGE = 2;
		/**
		 * healval and maxhealval are fixed at reset from the HP at that moment; maxHP is that same
		 * HP, used as the ceiling.
		 */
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
			// healtime is an absolute player time.
			healtime = starttime+a.interval;
			generatetime = starttime+(a.interval/EFFECT_NUM);
			// healval is a.val percent of the HP at start, not of MAXHP. For example HP 800 and
			// val 5 give 40.
			healval = (int)(p.HP * a.val*0.01d);
			maxHP = p.HP;
			// maxhealval is the total healing budget as a.maxhealval percent of the starting HP.
			maxhealval = (int)(p.HP * a.maxhealval*0.01d);
		}
		@Override
		public void updateView() {
			// While not stopped, the visual runs every interval/8 ms; after a stop ends, it
			// resumes one second later than that.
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
			// Query 38 dispatches on flags: AUTOHEAL performs the heal, CHECK_RECOVERED_HP reports
			// progress and DAMAGE may pause healing.
			switch(mod){
				case 38:{
					switch(flags){
						case AUTOHEAL:{
							if(p.isDead())return false;
							// Once the budget is used up the query still answers true but heals
							// nothing.
							if(recoveredHP >= maxhealval)return true;
							// Pauses only apply when a.flags is set; after one ends, the next heal
							// waits a full interval plus one second.
							if(a.flags != 0 && stop){
								if(p.getTime() > recoverytime){
									stop = false;
									healtime = p.getTime()+a.interval+1000;
								}
							}else if(p.HP < maxHP){
								if(p.getTime() > healtime){
									// Missed intervals are paid at once. For example with interval
									// 1000 and 2500 ms late, three times healval is restored.
									final int val = healval * (1+ ((p.getTime()-healtime)/a.interval));
									int HP = p.HP + val;
									// HP is capped at maxHP and only the gain counts. For example
									// maxHP 800, HP 790 and val 40 give HP 800 with 10 recorded.
									if(HP > maxHP){
										recoveredHP += (val + maxHP - HP);
										HP = maxHP;
									}else{
										recoveredHP+=val;
									}
									p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, HP));
									healtime = p.getTime()+a.interval;
								}
							}else{
								// At full HP the heal clock keeps restarting, so healing resumes a
								// full interval after the next damage.
								healtime = p.getTime()+a.interval;
							}
							return true;
						}
						case CHECK_RECOVERED_HP:
							// True once the recovered total reaches i[0] percent of maxHP. For
							// example maxHP 800 and i[0] 10 need 80.
							if(arg instanceof int[]){
								int[] i = (int[])arg;
								if(recoveredHP >= (maxHP * i[0] * 0.01d))return true;
							}
							break;
						case DAMAGE:{
							// a.flags is the attack attribute that pauses healing; a second hit
							// during a pause does not extend it.
							if(stop == true || a.flags == 0)break;
							if(arg instanceof Integer){
								final int attr = (Integer)arg;
								if(attr == a.flags){
									stop = true;
									// Healing stays paused for a.recoverytime ms after the
									// matching hit.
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
			// The gravity change only applies while the player's action is a PlayerActionBattle.
			if (p.action instanceof PlayerActionBattle)this.reset();
		}
		
		/** すでに現在能力の種別の効果の能力変化がある場合それを除去して自身が有効か返す true:有効/false:無効 */
		boolean removeSameAbility(PlayerModel player){
			// Walks mods from the end and ends the first other modifier of the same type with
			// event 115 and its id. It then reports whether this one may apply: always with flags
			// 0, otherwise only if the two do not pull opposite ways around 100, or if G is
			// already the default -40.
			for(int i = player.mods.length-1; i >= 0; --i){
				final StatusModifier mod = player.mods[i];
				if(mod!=null && mod.a != a && mod.a.type == this.a.type){
					final boolean set = this.a.flags == 0 || !isReverseG(mod.a.val,this.a.val) || Float.compare(((PlayerActionBattle)player.action).G, -40.f) == 0;
					player.processModifyStatusEnd(BasicAmpedEvent.create(player.getID(), 115, mod.id));
					return  set;
				}
			}
			return true;
		}
		
		/**
		 * True only when one rate is above 100 and the other below; 100 itself never counts as a
		 * reversal.
		 */
		boolean isReverseG(int oldrate, int newrate)
		{
			int baserate = 100;
			if(oldrate > baserate && baserate > newrate || newrate > baserate && baserate > oldrate)return true;
			return false;
		}
		
		@Override
		public void updateView() {
			if(a.script == null)return;
			// No visual plays while gravity is at the default -40.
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
					// G scales -40 by val percent. For example val 150 gives -60 and val 50 gives
					// -20; a blocked reversal leaves the default -40.
					G = -40.f * (0.01f * this.a.val);
				}else{
					G = -40.f;
				}
			}
			((PlayerActionBattle)p.action).G = G ;
		}
		@Override
		public void finish() {
			// Puts the default -40 back.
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
					// CHECK ends the effect itself when the base timer has run out, by restoring
					// G.
					case CHECK:
						if(!super.update()){
							finish();
							return true;
						}
						break;
					case SET:{
						if(!(p.action instanceof PlayerActionBattle))return false;
						// Nothing is swapped at the default G. A weaker pull such as -20 compares
						// greater and picks level 0; a stronger one picks level 1.
						final int g = Float.compare(((PlayerActionBattle)p.action).G, -40.f);
						if(g == 0){
							return false;
						}else{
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
			// Ends every other modifier of the same type with event 115, so only the newest style
			// change stays.
			if(player != null){
				// 処理しているものと同じ種類の変化があったら解除する
				for(int i = player.mods.length-1; i >= 0; --i){
					final StatusModifier mod = player.mods[i];
					if(mod == null)continue;
					if(mod!=null && mod.a != this.a && mod.a.type == this.a.type){
						player.processModifyStatusEnd(BasicAmpedEvent.create(player.getID(), 115, mod.id));
					}
				}
			}
		}
		@Override
		public boolean modify(int mod, int flags, Object arg){
			if(mod == 47){
				// Answers only while the base timer has not run out.
				if(!update())return false;
				return changeScp(flags, arg);
			}
			return false;
		}
		
		/** スクリプト名を設定する */
		boolean changeScp(int flags, Object arg) {
			final GameSetting set = GameSetting.getSetting();
			// a.val indexes the global script info table; out-of-range values and entries without
			// hit scripts are refused.
			if(a.val < 0 || a.val >= set.scpinfo.length)return false;
			final PlayerScriptInfo info = set.scpinfo[a.val];
			if(info == null || info.hitscps == null)return false;
			switch(flags){
				case SET:
					if(!(arg instanceof PlayerScriptInfo[]))return false;
					final PlayerScriptInfo[] psi = (PlayerScriptInfo[])arg;
					psi[0] = info;
					return true;
				// The flag word carries 1 for holdcancel and 2 for holdthrough.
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
			// Same as ChangeBasetype on query 135, without ending other modifiers at start.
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
			// The visual also stops once the timer runs out.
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

	public static class AddEffect extends StatusModifier {

		public static final int EFFECT_UNKNOWN = 0;

		public static final int EFFECT_FEVER = 1;

		public static final int EFFECT_NORMAL = 2;

		/**
		 * Optional second field of the script; nothing in this class reads it.
		 */
		String key;

		String scp;

		int nexttime;

		PlayerScriptInfo definfo;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
		}

		@Override
		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					String[] s = a.script.split(",");
					scp = s[0];
					key = s[1];
				} else {
					scp = a.script;
				}
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Answers no queries.
			return false;
		}

		@Override
		public void finish() {
			// Under MassBusterRule, finish raises rule event 4 with the user id hash and this
			// modifier's id.
			if (p.getStage().rule instanceof MassBusterRule) {
				((MassBusterRule) p.getStage().rule).processRuleEvent(4, new int[] { p.getUserInfo().useridhash, id }, null);
			}
		}

		@Override
		public void resetPlayer() {
			finish();
		}

		@Override
		public void updateView() {
			if (scp == null) {
				return;
			}
			// Visuals stop once the base timer has run out.
			if (!update()) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					((PlayerViewModel) p).kglScript(scp);
				}
				int interval = 1000;
				int limit = 100;
				// limit is the percent of time left: sec 10 with 5000 ms left gives 5000/100 = 50;
				// without a limit it stays 100.
				if (sec != 0) {
					limit = getTimeLeft() / (sec * 10);
				}
				// flags 2 uses a fixed interval. Otherwise the interval is val plus (100-limit)%
				// of a.interval, so it grows as time runs out: val 200, interval 800 and limit 50
				// give 600.
				if (a.flags == 0x02) {
					interval = a.interval;
				} else {
					interval = a.val + (int) (((100 - limit) * a.interval) * 0.01f);
				}
				nexttime = p.getTime() + interval;
			}
		}
	}

	/**
	 * Conditional technique switch. a.flags picks the condition kind and query 49 answers whether
	 * it holds now. The order array is a row of slots, -1 meaning empty, used as a counter, a set
	 * or a list of deadlines depending on the kind; setArgi fills it, and on the server update
	 * expires deadlines and sends event 115.
	 */
	public static class ChangeTechnic extends StatusModifier {

		public static final int DEFAULT_INTERVAL = (1 * 1000);

		int nexttime;

		/**
		 * Slots, -1 when empty; the size comes from the low byte of a.maxhealval.
		 */
		int[] order;

		String scp, key;

		/**
		 * Must be true for getArgi to report anything.
		 */
		boolean playaccsscp;

		boolean ringoutenabled;

		/**
		 * Test mode for kinds 0x23-0x27: 0, 1 or 2.
		 */
		int checktype;

		/**
		 * Absolute time a stage-item or time-limit condition lasts until.
		 */
		int endtime;

		/**
		 * For kinds 0x17-0x19, adding entries is refused until a nonzero value is set here.
		 */
		int scpflag;

		@Override
		public void start(PlayerModel _p) {
			super.start(_p);
			reset();
			// Up to 255 slots, all emptied by resetOrder; reset runs first because it does not
			// touch order.
			order = new int[a.maxhealval & 0xff];
			resetOrder();
		}

		@Override
		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					String[] s = a.script.split(",");
					scp = s[0];
					key = s[1];
				} else {
					scp = a.script;
				}
			}
			// a.maxhealval packs the slot count in bits 0-7, playaccsscp in bit 8, checktype in
			// bits 12-15 and ringoutenabled in bit 16. For example 0x11103 gives 3 slots,
			// playaccsscp on, checktype 1 and ring-out on.
			playaccsscp = (a.maxhealval >>> 8 & 0x0000001) != 0;
			checktype = a.maxhealval >>> 12 & 0x000000F;
			ringoutenabled = (a.maxhealval >>> 16 & 0x0000001) != 0;
		}

		@Override
		public void ringoutTarget() {
			// Ring-outs clear all filled deadline slots, for kinds 0x23-0x27 only.
			if (!ringoutenabled) {
				return;
			}
			switch (a.flags) {
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
				ringoutTargetVariousTimelimit();
			default:
				break;
			}
		}

		private void ringoutTargetVariousTimelimit() {
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			int arg = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					// + binds tighter than <<, so slot i sets bit 24+i: slot 0 gives 0x01000000
					// and slot 2 gives 0x04000000.
					arg |= 1 << 24 + i;
					resetOrder(i);
				}
			}
			if (arg != 0) {
				// The event carries the type, the key and the mask of cleared slots.
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key, arg }));
			}
		}

		@Override
		public boolean update() {
			// Each kind with deadlines expires its own way before the base time limit is checked.
			switch (a.flags) {
			case 0x1D:
			case 0x1E:
			case 0x1F:
				updateTimeLimit();
				break;
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
				updateVariousTimelimit();
				break;
			case 0x28:
			case 0x29:
			case 0x2A:
				updateDamageHit();
				break;
			case 0x2C:
			case 0x2D:
			case 0x2E:
				updateDamageHit();
				break;
			case 0x2F:
			case 0x31:
				updateLandCheck();
				break;
			default:
				break;
			}
			return super.update();
		}

		/**
		 * 規定数に達していて終了時間を過ぎた場合にイベントを送りリセットする
		 */
		private void updateTimeLimit() {
			// Only the server expires conditions, and the change reaches clients through the
			// event.
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			// Fires when at least a.val entries are stored and endtime has passed, then clears
			// every slot.
			if (a.val <= 0) {
				return;
			}
			if (a.val > countOrder()) {
				return;
			}
			if (p.getTime() >= endtime) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				resetOrder();
				return;
			}
		}

		/**
		 * 期限を過ぎた要素ごとにリセットし、そのビットを付けてイベントを送る
		 */
		private void updateVariousTimelimit() {
			// Clears each slot whose deadline has passed and reports all cleared slots in one
			// event.
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			int arg = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					if (p.getTime() >= order[i]) {
						arg |= 1 << 24 + i;
						resetOrder(i);
					}
				}
			}
			if (arg != 0) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key, arg }));
			}
		}

		/**
		 * 期限を過ぎた要素があれば全体をリセットしてイベントを送る
		 */
		private void updateDamageHit() {
			// If any deadline has passed, all slots are cleared at once.
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			boolean reset = false;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					if (p.getTime() >= order[i]) {
						reset = true;
						resetOrder();
					}
				}
			}
			if (reset) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				return;
			}
		}

		/**
		 * 期限を過ぎたか着地した場合に全体をリセットしてイベントを送る
		 */
		private void updateLandCheck() {
			// Like updateDamageHit, but landing on the ground also clears every filled slot.
			if (p.getStage() == null || !p.getStage().isServer()) {
				// サーバの場合のみ実行させる
				return;
			}
			boolean reset = false;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					if (p.getTime() >= order[i] || p.isLanding()) {
						reset = true;
						resetOrder();
					}
				}
			}
			if (reset) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, new Object[] { a.type, key }));
				return;
			}
		}

		@Override
		public void updateView() {
			// Only HP, MP and stage-item kinds have visuals.
			switch (a.flags) {
			case 0x00:
				//体力によって変更
			case 0x01:
				effectHP();
				break;
			case 0x02:
				//気力によって変更
			case 0x03:
				effectMPHigh();
				break;
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x15:
			case 0x16:
				effectStageItem();
				break;
			default:
				break;
			}
		}

		void effectHP() {
			if (scp == null) {
				return;
			}
			// a.interval packs the minimum HP percent in its low byte and the visual interval from
			// bit 7 up. For example 128020 gives 1000 ms and 20%.
			int interval = a.interval >>> 7;
			int minhp = a.interval & 0x000000FF;
			// The visual plays while HP is at most val% of MAXHP and, when minhp is set, above
			// minhp%. For example MAXHP 1000, val 30 and minhp 10 play for HP 101..300.
			if (p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP)) {
				if (minhp == 0 || p.HP > Math.round(0.01f * minhp * p.psd.MAXHP)) {
					if (minhp != 0 || p.HP >= Math.round(0.01f * minhp * p.psd.MAXHP)) {
						if (p.getTime() >= nexttime) {
							if (p instanceof PlayerViewModel) {
								PlayerViewModel pv = (PlayerViewModel) p;
								if (pv.kgl == null || pv.pvkgl == null) {
									// メソッド未登録の場合は何もしない
									return;
								}
								// スクリプトが存在しない場合も何もしない
								if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
									return;
								pv.kglScript(scp);
							}
							int _interval = DEFAULT_INTERVAL;
							if (interval != 0) {
								_interval = interval;
							}
							nexttime = p.getTime() + _interval;
						}
					}
				}
			}
		}

		void effectMPHigh() {
			if (scp == null) {
				return;
			}
			int interval = a.interval >>> 7;
			int minmp = a.interval & 0x000000FF;
			// MP must be at least minmp% and, when val is set, at least val% of MAXMP. For example
			// MAXMP 100, minmp 20 and val 50 need 50.
			if (p.MP >= Math.round(0.01f * minmp * p.psd.MAXMP)) {
				if (a.val != 0 && p.MP < Math.round(0.01f * a.val * p.psd.MAXMP)) {
					return;
				}
				if (p.getTime() >= nexttime) {
					if (p instanceof PlayerViewModel) {
						PlayerViewModel pv = (PlayerViewModel) p;
						if (pv.kgl == null || pv.pvkgl == null) {
							// メソッド未登録の場合は何もしない
							return;
						}
						// スクリプトが存在しない場合も何もしない
						if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
							return;
						pv.kglScript(scp);
					}
					int _interval = DEFAULT_INTERVAL;
					if (interval != 0) {
						_interval = interval;
					}
					nexttime = p.getTime() + _interval;
				}
			}
		}

		public void effectStageItem() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			// Stage-item visuals play only until the endtime set by setArgi.
			if (p.getTime() > endtime) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel) p;
					if (pv.kgl == null || pv.pvkgl == null) {
						// メソッド未登録の場合は何もしない
						return;
					}
					// スクリプトが存在しない場合も何もしない
					if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null)
						return;
					pv.kglScript(scp);
				}
				int _interval = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 49) {
				// flags must equal a.flags, so each instance answers only for its own kind.
				if (flags != a.flags) {
					return false;
				}
				switch (flags) {
				case 0x00:
				case 0x01:
					if (p.psd == null) {
						return false;
					}
					// HP kinds: true while HP is at most val% of MAXHP.
					if (p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP)) {
						return true;

					}
					return false;
				case 0x02:
				case 0x03:
					if (p.psd == null) {
						return false;
					}
					int minmp = a.interval & 0x000000FF;
					if (p.MP >= Math.round(0.01f * minmp * p.psd.MAXMP)) {
						return true;
					}
					return false;
				case 0x04:
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0A:
				case 0x0B:
				case 0x0C:
					// The stored values must form exactly the bit set in val. For example slots
					// holding 1 and 3 give 0b1010, so val 10 matches.
					if (a.val == orderToBitFlag()) {
						return true;
					}
					return false;
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
					if (p.getTime() <= endtime) {
						return true;
					}
					return false;
				case 0x17:
				case 0x18:
				case 0x19:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x1D:
				case 0x1E:
				case 0x1F:
					// Inverted count test: true while fewer than a.val entries are stored.
					if (a.val > countOrder()) {
						return true;
					}
					return false;
				case 0x20:
				case 0x21:
				case 0x22:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					// With slots 0 and 2 filled (0b101) and val 4: checktype 2 is true because a
					// bit is shared, 1 is false because the sets differ, and 0 is false because it
					// needs no shared bit.
					if (checktype == 2) {
						if ((a.val & indexToBitFlag()) != 0) {
							return true;
						}
						return false;
					} else if (checktype == 1) {
						if (a.val == indexToBitFlag()) {
							return true;
						}
						return false;
					} else {
						if ((a.val & indexToBitFlag()) == 0) {
							return true;
						}
						return false;
					}
				case 0x28:
				case 0x29:
				case 0x2A:
					// True when every slot bit in val is filled.
					if ((a.val & indexToBitFlag()) == a.val) {
						return true;
					}
					return false;
				case 0x2B:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (a.val <= countOrder()) {
						return true;
					}
					return false;
				}
			}
			return false;
		}

		/**
		 * Routes keyed inputs to the slot logic of the current kind; inputs whose key does not
		 * match are ignored.
		 */
		@Override
		public void setArgi(int mod, String k, int arg) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					// "memdead" stores a value only once; duplicates are ignored.
					if ("memdead".equals(k)) {
						setArgiMemberIsDead(mod, k, arg);
					}
					break;
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						endtime = p.getTime() + arg;
					}
					break;
				case 0x17:
				case 0x18:
				case 0x19:
					if (RaldelinUtil.isNotEmpty(key) && (key.equals(k) || k.equals("damagecount"))) {
						// 上位2ビットで処理を切り替え、残りを値として使う
						int sw = arg >>> 30 & 3;
						arg &= 0x3FFFFFFF;
						switch (sw) {
						case 0:
							if (scpflag != 0) {
								addOrder(arg);
							}
							break;
						case 1:
							scpflag = arg;
							break;
						case 2:
							removeOrder(arg);
							break;
						default:
							break;
						}
					}
					break;
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCount(mod, k, arg);
					}
					break;
				case 0x1D:
				case 0x1E:
				case 0x1F:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCount(mod, k, arg);
						// Also starts a timer: the condition lasts arg ms from now.
						endtime = p.getTime() + arg;
					}
					break;
				case 0x20:
				case 0x21:
				case 0x22:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiAddNum(mod, k, arg);
					}
					break;
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiVariousTimelimit(mod, k, arg);
					}
					break;
				case 0x28:
				case 0x29:
				case 0x2A:
					// Keyed by the fixed name "damagehit"; the window length comes from
					// a.recoverytime, not from arg.
					if ("damagehit".equals(k)) {
						setArgiDamageHit(mod, k, a.recoverytime);
					}
					break;
				case 0x2B:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setBitOrder(mod, k, arg);
					}
					break;
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiCallCountTimelimit(mod, k, arg);
					}
					break;
				default:
					if (RaldelinUtil.isNotEmpty(key) && key.equals(k)) {
						setArgiOther(mod, k, arg);
					}
					break;
				}
			}
		}

		/**
		 * 登録済みの期限をすべて更新し、新しい期限を一つ追加する
		 */
		private void setArgiDamageHit(int mod, String k, int arg) {
			// Every stored deadline is pushed to now+arg and one more is added, so a streak of
			// hits expires together.
			updateOrder(p.getTime() + arg);
			addOrder(p.getTime() + arg);
		}

		/**
		 * 上位8ビットで対象のindexを、下位24ビットで期限までの時間を指定する(0ならリセット)
		 */
		private void setArgiVariousTimelimit(int mod, String k, int arg) {
			// The high byte of arg is a slot mask and the low 24 bits a duration in ms. For
			// example 0x05000BB8 sets slots 0 and 2 to now+3000; a duration of 0 empties them.
			int idx = arg >>> 24 & 0x000000FF;
			int val = arg & 0x00FFFFFF;
			// The loop covers slots 0..7; setOrder ignores indexes beyond the array.
			for (int i = 0; (1 << i) < 0xff; i++) {
				if ((1 << i & idx) != 0) {
					if (val != 0) {
						setOrder(i, p.getTime() + val);
					} else {
						resetOrder(i);
					}
				}
			}
		}

		private void setArgiMemberIsDead(int mod, String k, int arg) {
			if (!existOrder(arg)) {
				addOrder(arg);
			}
		}

		private void setArgiCallCount(int mod, String k, int arg) {
			addOrder(arg);
		}

		private void setArgiAddNum(int mod, String k, int arg) {
			// Values land in up to arg empty slots, each holding arg. For example arg 3 with four
			// empty slots fills three.
			addMoreOrder(arg);
		}

		private void setBitOrder(int mod, String k, int arg) {
			setBitOrder(arg);
		}

		/**
		 * 重複しないように登録し、満杯の場合は先頭を捨てる
		 */
		private void setArgiOther(int mod, String k, int arg) {
			// Keeps a list ordered by most recent use. A new value goes to the end and drops the
			// oldest when full; an existing value moves to the end. For example [5,7,9] with 2
			// gives [7,9,2], and with 7 gives [5,9,7].
			if (!existOrder(arg)) {
				if (isFullOrder()) {
					removeOrder();
				}
				addOrder(arg);
			} else {
				targetRemoveOrder(arg);
				addOrder(arg);
			}
		}

		private void setArgiCallCountTimelimit(int mod, String k, int arg) {
			updateOrder(p.getTime() + arg);
			addOrder(p.getTime() + arg);
		}

		/**
		 * A matching key clears every slot; kind 0x32 also clears on "downreset".
		 */
		@Override
		public void resetArgi(int mod, String k) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x32:
					if (RaldelinUtil.isEmpty(key)) {
						return;
					}
					if (key.equals(k) || k.equals("downreset")) {
						resetOrder();
					}
					break;
				default:
					if (RaldelinUtil.isEmpty(key)) {
						return;
					}
					if (key.equals(k)) {
						resetOrder();
					}
					break;
				}
			}
		}

		/**
		 * Reports a count, a bit mask or an HP test depending on the kind, but only for the
		 * matching key with playaccsscp set; everything else gives -1.
		 */
		@Override
		public int getArgi(int mod, String k) {
			if (mod == 49) {
				switch (a.flags) {
				case 0x00:
				case 0x01:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (p.psd == null) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					// 1 when HP is at most val% of MAXHP, else 0.
					return p.HP <= Math.round(0.01f * a.val * p.psd.MAXHP) ? 1 : 0;
				case 0x04:
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0A:
				case 0x0B:
				case 0x0C:
					// Kinds 0x04-0x0C leave the switch and report the value bit set below.
					break;
				case 0x0D:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x17:
				case 0x18:
				case 0x19:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x32:
				case 0x33:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x1D:
				case 0x1E:
				case 0x1F:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x20:
				case 0x21:
				case 0x22:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x23:
				case 0x24:
				case 0x25:
				case 0x26:
				case 0x27:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return indexToBitFlag();
				case 0x28:
				case 0x29:
				case 0x2A:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return indexToBitFlag();
				case 0x2B:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				case 0x2C:
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x31:
					if (RaldelinUtil.isEmpty(key)) {
						return -1;
					}
					if (!key.equals(k) || !playaccsscp) {
						return -1;
					}
					return countOrder();
				default:
					return -1;
				}
				if (RaldelinUtil.isEmpty(key)) {
					return -1;
				}
				if (!key.equals(k) || !playaccsscp) {
					return -1;
				}
				return orderToBitFlag();
			}
			return -1;
		}

		private void setOrder(int idx, int arg) {
			if (idx < 0 || idx >= order.length) {
				return;
			}
			order[idx] = arg;
		}

		/**
		 * Uses stored values as bit positions. Java masks int shift counts to five bits, so a
		 * value of 33 sets bit 1.
		 */
		private int orderToBitFlag() {
			int flags = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					flags |= 1 << order[i];
				}
			}
			return flags;
		}

		/**
		 * Uses slot positions as bit positions. For example slots 0 and 2 filled give 5.
		 */
		private int indexToBitFlag() {
			int flags = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					flags |= 1 << i;
				}
			}
			return flags;
		}

		private boolean existOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == arg) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Fills the first empty slot; when all are full the value is dropped.
		 */
		private void addOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					order[i] = arg;
					return;
				}
			}
		}

		private void addMoreOrder(int arg) {
			int cnt = 0;
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					order[i] = arg;
					cnt++;
					if (cnt >= arg) {
						return;
					}
				}
			}
		}

		/**
		 * Overwrites every filled slot with the same value; empty slots stay empty.
		 */
		private void updateOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] != -1) {
					order[i] = arg;
				}
			}
		}

		/**
		 * The first arg slots get 1 and the rest are emptied, so the count becomes min(arg,
		 * length).
		 */
		private void setBitOrder(int arg) {
			for (int i = 0; i < order.length; i++) {
				order[i] = i < arg ? 1 : -1;
			}
		}

		private boolean isFullOrder() {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == -1) {
					return false;
				}
			}
			return true;
		}

		private void removeOrder() {
			removeOrder(1);
		}

		/**
		 * Shifts entries left by rmsize and empties the tail. For example [4,5,6] with 1 gives
		 * [5,6,-1]; a size at or above the length clears everything.
		 */
		private void removeOrder(int rmsize) {
			if (rmsize <= 0 || order.length == 0) {
				return;
			}
			if (order.length <= rmsize) {
				resetOrder();
				return;
			}
			for (int i = 0; i < order.length; i++) {
				int tmp = rmsize + i;
				if (tmp < order.length) {
					order[i] = order[tmp];
				} else {
					order[i] = -1;
				}
			}
		}

    /**
     * Empties the first slot holding arg and shifts the later entries forward by one.
     */
    private void targetRemoveOrder(int arg)
    {
      if (order.length == 0) {
        return;
      }
      int i = 0;
      for (i = 0; i < order.length; i++)
      {
        if (order[i] == arg)
        {
          order[i] = -1;
          break;
        }
      }
      
      // shift the remaining entries forward
      for (; i < order.length - 1; i++) {
        order[i] = order[(i + 1)];
      }
      order[(order.length - 1)] = -1;
    }

    private void resetOrder()
    {
      for (int i = 0; i < order.length; i++)
        order[i] = -1;
    }

    private void resetOrder(int idx)
    {
      if ((idx < 0) || (idx >= order.length)) {
        return;
      }
      order[idx] = -1;
    }

    /**
     * Counts filled slots; gaps and order do not matter.
     */
    private int countOrder()
    {
      int cnt = 0;
      for (int i = 0; i < order.length; i++) {
        if (order[i] != -1) {
          cnt++;
        }
      }
      return cnt;
    }

    @SuppressWarnings("unused")
    private void printOrder()
    {
      // Debug dump to standard output.
      System.out.println("--------------------printOrder--------------------");
      for (int i = 0; i < order.length; i++){
        System.out.println(new StringBuilder().append("order[").append(i).append("] = ").append(order[i]).toString());
      }
      System.out.println(new StringBuilder().append("length = ").append(order.length).toString());
      System.out.println("--------------------------------------------------");
      System.out.println("");
    }

    @Override
    public boolean resetEnabled()
    {
      // Always answers true.
      return true;
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // The slot array follows the base fields as one object; readExternal replaces the whole
      // array.
      super.writeExternal(out);
      out.writeObject(order);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      super.readExternal(in);
      order = ((int[])in.readObject());
    }

    @Override
    public void updateVariable(StatusModifier m)
    {
      // Copies the other modifier's slots index by index into this array.
      if (!(m instanceof ChangeTechnic)) {
        return;
      }
      int[] o = ((ChangeTechnic)m).order;
      if (o == null) {
        return;
      }
      for (int i = 0; i < o.length; i++)
        order[i] = o[i];
    }
	}
  
  /**
   * Revive counter for query 133. key names the counter, and the optional die and ring-out scripts
   * are handed to the caller when a revive is used.
   */
  public static class ChangeTechnicRevive extends StatusModifier
  {
    String key;
    String diescp;
    String ringoutscp;
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      reset();
    }
    @Override
    public void reset()
    {
      // The script is "key,die script,ring-out script"; a single value is the key alone.
      if (RaldelinUtil.isNotEmpty(a.script)) {
        if (a.script.contains(",")) {
          String[] s = a.script.split(",");
          key = s[0];
          if (s.length > 1) diescp = s[1];
          if (s.length > 2) ringoutscp = s[2];
        } else {
          key = a.script;
        }
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 133)
      {
        // Only flags equal to a.flags, and only kind 0, are handled.
        if (flags != a.flags) {
          return false;
        }
        switch (flags) {
        case 0:
          // A null arg asks whether a revive is available: already revived, or a count above 0.
          if (arg == null)
          {
            if (p.abrevived) {
              return true;
            }
            if (p.abrevivenum > 0) {
              return true;
            }
            return false;
          }
          return modifyRemain(arg);
        }
      }
      return false;
    }
    /**
     * Fills a three-slot array with maxhealval and the two script names, each only if the player
     * has that method. On the server it also decrements the revive count and sends the remainder.
     */
    private boolean modifyRemain(Object arg)
    {
      if (arg instanceof Object[])
      {
        Object[] o = (Object[])arg;
        if (o.length == 3)
        {
          o[0] = a.maxhealval;
          o[1] = p.getKMethod(diescp) != null ? 
            diescp : 
            null;
          o[2] = p.getKMethod(ringoutscp) != null ? 
            ringoutscp : 
            null;
          if (p.getStage().isServer()) {
            Object[] send = new Object[3];
            send[0] = a.type;
            send[1] = key;
            // The event sends the remaining count, never less than 0.
            send[2] = Math.max(0, --p.abrevivenum);
            p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, send));
          }
          return true;
        }
      }return false;
    }
    @Override
    public void setArgi(int mod, String k, int arg)
    {
      if (mod == 133) {
        switch (a.flags) {
        case 0:
          setArgiRemain(mod,k,arg);
          break;
        }
      }
    }
    /**
     * Accepts its own key or "allUpdate"; "allUpdate" with 0 also marks the player as revived.
     */
    public void setArgiRemain(int mod, String k, int arg)
    {
      if (RaldelinUtil.isEmpty(key)) return; 
      if (!key.equals(k) && !"allUpdate".equals(k)) return;
          
      p.abrevivenum = arg;
      if ("allUpdate".equals(k) && 
        arg == 0)
        p.abrevived = true;
    }
    @Override
    public int getArgi(int mod, String k)
    {
      if (mod == 133) {
        switch (a.flags) {
        case 0:
          // After a revive it reports a.val; before, the remaining count.
          return p.abrevived ? 
            a.val : 
            p.abrevivenum;
        }
      }
      return -1;
    }
  }
  
  public static class AttrAutoCounter extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      // The same interval-throttled script loop as other modifiers, with checkScript as a third
      // lookup.
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {    
      // Query 80 names the counter attribute for attribute flags, written into arg[0].
      if (mod == 80)
      {
        // val -1 matches every attribute and answers "attr_all".
        if (a.val == -1) {
          ((Object[])arg)[0] = "attr_all";
          // Otherwise val is a bit mask of attributes. For example val 0b100 accepts only flags 2,
          // which answers "attr_elec".
          return true;
        }if ((a.val & 1 << flags) == 0) {
          return false;
        }if (!((arg instanceof Object[]))) {
          return false;
        }if (!((((Object[])arg)[0] instanceof String))) {
          return false;
        }        
        String attr;
        switch (flags) {
        case 0: 
          attr = "attr_no"; break;
        case 1: 
          attr = "attr_beat"; break;
        case 2: 
          attr = "attr_elec"; break;
        case 3: 
          attr = "attr_ice"; break;
        case 4: 
          attr = "attr_shot"; break;
        case 5: 
          attr = "attr_wind"; break;
        case 6:
          attr = "attr_fire"; break;
        // Attributes above 6 write an empty string but still answer true.
        default: 
          attr = "";
        }
        ((Object[])arg)[0] = attr;
        return true;
      }
      return false;
    }
  }
  
  public static class AttrAutoCounter2 extends AttrAutoCounter
  {
    /**
     * Same mapping as AttrAutoCounter, answered on query 155 instead of 80.
     */
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 155)
      {
        if (a.val == -1) {
          ((Object[])arg)[0] = "attr_all";
          return true;
        }if ((a.val & 1 << flags) == 0) {
          return false;
        }if (!((arg instanceof Object[]))) {
          return false;
        }if (!((((Object[])arg)[0] instanceof String))) {
          return false;
        }        
        String attr;
        switch (flags) {
        case 0: 
          attr = "attr_no"; break;
        case 1: 
          attr = "attr_beat"; break;
        case 2: 
          attr = "attr_elec"; break;
        case 3: 
          attr = "attr_ice"; break;
        case 4: 
          attr = "attr_shot"; break;
        case 5: 
          attr = "attr_wind"; break;
        case 6:
          attr = "attr_fire"; break;
        default: 
          attr = "";
        }
        ((Object[])arg)[0] = attr;
        return true;
      }
      return false;
    }
  }
  
  public static class AttackedLagDamage extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }    
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      // Query 156 acts by mode a.val: mode 0 expects {attacker model, distance}, and every other
      // mode answers true without changing anything.
      if (mod == 156)
      {
        if (!((arg instanceof Object[]))) {
          return false;
        }
        Object[] obj = (Object[])arg;
        switch (a.val) {
        case 0:
          if (obj.length < 2) 
            return false;
          if (((obj[0] instanceof PlayerModel)) && ((obj[1] instanceof Float))) {
            PlayerModel attacker = (PlayerModel)obj[0];
            // The distance is cut to an int before the test, so 2.9 counts as 2 and passes a range
            // of 3.
            float distance = (Float)obj[1];
            // paralyze an attacker that comes closer than the ability range
            if ((int)distance < a.maxhealval)
            {
              // Attackers inside the range get a type-126 ability, which create maps to LagDamage.
              // It deals 5 damage per hit, hits every 6000 ms and replays its visual every 300 ms.
              AbilityData data = new AbilityData(126, 1, 1);
              data.iflags = 60;
              data.script = "paralysis_tonfur,paralysis_tonfur,paralysis";
              data.maxhealval = 5;
              data.recoverytime = 6000;
              data.interval = 300;
              attacker.setAbility(data, 0, 4);
            }
          } else {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  }
  
  public static class TargetHoming extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(a.script) == null) && (pv.pvkgl.getKMethod(a.script) == null) && (pv.checkScript(a.script) == null))
          {
            return;
          }

          pv.kglScript(a.script);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      // At start, every other player's type-160 modifier with the same val is removed, unless
      // either side has flag 0x2. Only one player at a time holds homing with a given val.
      AmpedModel[] am = p.getStage().getPlayers();
      if (am == null) {
        return;
      }
      // The loop works on a copy of the player array.
      am = (AmpedModel[])am.clone();
      // remove the same homing modifier from the other players
      for (int i=0; i<am.length; i++) {
        if ((am[i] == null) || (!(am[i] instanceof PlayerModel)) || (((PlayerModel)am[i]).getID() == p.getID())) {
          continue;
        }
        StatusModifier[] mods = ((PlayerModel)am[i]).getStatusModifiers(160);
        if (mods == null) {
          continue;
        }
        for (int j=0; j<mods.length; j++) {
          if ((mods[j].a.val != a.val) || ((mods[j].a.flags & 0x2) != 0) || ((a.flags & 0x2) != 0))
            continue;
          ((PlayerModel)am[i]).removeStatusModifierType(160, mods[j].a);
        }
      }
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      // Presence-only query: true on 160 with no argument changes.
      if (mod == 160) {
        return true;
      }
      return false;
    }
  }

  public static class Suction extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    int accs;
    String startscp;
    String endscp;
    
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      // accs is set to -1 before reset, which only sets it when the script has a numeric third
      // field.
      accs = -1;
      reset();
    }
    @Override
    public void reset()
    {
      if (RaldelinUtil.isNotEmpty(a.script)) {
        // The script is "effect,end script,accessory id".
        String[] s = a.script.split(",");
        startscp = s[0];
        if (s.length > 1) {
          endscp = s[1];
          if (s.length > 2)
          {
            try {
              accs = Integer.parseInt(s[2]);
              p.pvd.addViewAccs(accs);
            } catch (NumberFormatException localNumberFormatException) {
            }
            p.updatePlayerViewData();
          }
        }
      }
    }
    @Override
    public void updateView()
    {
      // The test reads a.script but the script played is startscp.
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(startscp) == null) && (pv.pvkgl.getKMethod(startscp) == null) && (pv.checkScript(startscp) == null))
          {
            return;
          }

          pv.kglScript(startscp);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void finish()
    {
      finish(false);
    }
    @Override
    public void finish(boolean interrupt)
    {
      // Same teardown as IncreaseMP2: attack immunity, dropping carried items on the server,
      // removing the accessory and the end script with recoverPlayer as fallback.
      p.avoidAttack(200);
      if (p.stage.isServer()) p.releaseCarryItem(5.0F, 2, "hit_bc");
      if (accs >= 0) p.pvd.removeViewAccs(accs);
      p.updatePlayerViewData();
      if (interrupt) return;
      boolean b = p.startScript(endscp);
      if (!b) {
        p.recoverPlayer();
      }

      p.lockactioninterrupt = true;
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      // arg: [0] position, [1] {state, target id}, [2] box; [3] receives the pull vector
      if (mod == 161)
      {
        if ((arg != null) && ((arg instanceof Object[]))) {
          if (((Object[])arg).length < 3) return false;
        }
        else {
          return false;
        }
        Object[] array = (Object[])arg;
        if (!((array[0] instanceof Vector3D))) {
          return false;
        }
        // Copies of the position and box are used so the caller's objects are not changed.
        Vector3D pos = new Vector3D().set((Vector3D)array[0]);
        if ((!((array[1] instanceof Integer[]))) || (((Integer[])array[1]).length < 2)) {
          return false;
        }
        int state = ((Integer[])array[1])[0];
        int tid = ((Integer[])array[1])[1];
        if (!((array[2] instanceof Rect3D))) {
          return false;
        }
        Rect3D envbox = new Rect3D().set((Rect3D)array[2]);

        Vector3D effectvector = new Vector3D();
        Rect3D effectrect = new Rect3D();

        // Mode 0 pulls at 1.6 with a 1.5×1×1.5 box; every other mode pulls at 0.65 with a 1×1×1
        // box. Both boxes are set from p.pos.
        switch (a.val) {
        default:
          effectvector.set(0.0F, 0.0F, 0.65F);
          effectrect.set(p.pos.x, p.pos.y, p.pos.z, 1.0F, 1.0F, 1.0F);
          break;
        case 0: 
          effectvector.set(0.0F, 0.0F, 1.6F);
          effectrect.set(p.pos.x, p.pos.y, p.pos.z, 1.5F, 1.0F, 1.5F);
        }

        // The target's box must lie inside the effect box.
        if (!effectrect.contains(envbox)) {
          return false;
        }
        // flags is a state mask, maxhealval the target filter and recoverytime the vector mode.
        int effectstate = a.flags;
        int effecttarget = a.maxhealval;
        int effecttype = a.recoverytime;
        if ((effectstate != 0) && ((effectstate & state) == 0)) {
          return false;
        }
        // Filter 1 skips the owner; filter 2 also skips the owner's team when both groups are
        // nonzero.
        if (effecttarget == 1) {
          if (tid == p.getID()) {
            return false;
          }
        }
        else if (effecttarget == 2) {
          if (tid == p.getID()) {
            return false;
          }
          PlayerModel pm = p.getStage().getPlayerForModelID(p.getID());
          PlayerModel tm = p.getStage().getPlayerForModelID(tid);
          if ((pm != null) && (tm != null) && 
            (pm.getGroup() != 0) && (tm.getGroup() != 0)) if (pm.getGroup() == tm.getGroup())
            {
              return false;
            }
        }
          
        // Mode 1 pulls horizontally toward the owner. Targets within the two radii plus 0.02 get
        // no pull; otherwise the vector is normalized and scaled to the pull strength.
        if (effecttype == 1) {
          Vector3D v = new Vector3D(p.pos.x, 0.0F, p.pos.z)
            .sub(pos.x, 0.0F, pos.z);
          if (!(v.length() >= 0.02F + (p.colbnd.r + envbox.r))) {
            return false;
          }
          array[3] = v.normalize().scale(effectvector.z);
        }
        else {
          // Other modes push along the owner's facing by rotating (x, z) by dir; with x 0 the
          // result is (z·sin dir, y, z·cos dir), so dir 0 points along +z.
          array[3] = new Vector3D((float)(effectvector.x * Math.cos(p.dir) + effectvector.z * Math.sin(p.dir)), effectvector.y, (float)(effectvector.x * Math.sin(p.dir) + effectvector.z * Math.cos(p.dir)));
        }
        return true;
      }
      return false;
    }
  }
  
  public static class FixedDamagePlus extends StatusModifier
  {
    public static final int DEFAULT_INTERVAL = 1000;
    int nexttime;
    String startscp;
    String endscp;
    
    @Override
    public void start(PlayerModel _p)
    {
      super.start(_p);
      reset();
    }
    @Override
    public void reset()
    {
      if (RaldelinUtil.isNotEmpty(a.script)) {
        String[] s = a.script.split(",");
        startscp = s[0];
        // The script is "effect,end script".
        if (s.length > 1) endscp = s[1];
      }
    }
    @Override
    public void updateView()
    {
      if (a.script == null)
      {
        return;
      }
      if (p.getTime() >= nexttime) {
        if ((p instanceof PlayerViewModel))
        {
          PlayerViewModel pv = (PlayerViewModel)p;
          if ((pv.kgl == null) || (pv.pvkgl == null))
          {
            return;
          }
          if ((pv.kgl.getKMethod(startscp) == null) && (pv.pvkgl.getKMethod(startscp) == null) && (pv.checkScript(startscp) == null))
          {
            return;
          }

          pv.kglScript(startscp);
        }
        int _interval = DEFAULT_INTERVAL;
        if (a.interval != 0) _interval = a.interval;
        nexttime = (p.getTime() + _interval);
      }
    }
    @Override
    public void finish()
    {
      finish(false);
    }
    @Override
    public void finish(boolean interrupt)
    {
      // Same teardown as Suction without the accessory.
      p.avoidAttack(200);
      if (p.stage.isServer()) p.releaseCarryItem(5.0F, 2, "hit_bc");
      p.updatePlayerViewData();
      if (interrupt) return;
      boolean b = p.startScript(endscp);
      if (!b) {
        p.recoverPlayer();
      }

      p.lockactioninterrupt = true;
    }
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 166) {
        if ((!(arg instanceof Integer[])) || (((Integer[])arg).length < 1)) {
          return false;
        }
        Integer[] damage = (Integer[])arg;
        // The fixed bonus is added to the damage in slot 0. For example 120 with val 15 gives 135.
        damage[0] = damage[0].intValue() + a.val;

        return true;
      }
      return false;
    }
  }
  
  public static class APAttrDamageCostRate extends StatusModifier
  {
    @Override
    public boolean modify(int mod, int flags, Object arg)
    {
      if (mod == 144) {
        // arg must be {Float[] cost, int[] {battle mode}}.
        if ((!(arg instanceof Object[])) || (((Object[])arg).length < 2)) {
          return false;
        }if (!((((Object[])arg)[0] instanceof Float[]))) {
          return false;
        }if (!((((Object[])arg)[1] instanceof int[]))) {
          return false;
        }
  
        // Flags 0-6 use a skill-power-scaled rate for attribute a.flags; flags 29-35 use a plain
        // percent for attribute a.flags-29.
        switch (a.flags) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          if (a.flags == flags) {
            Object[] o = (Object[])arg;
            Float[] ability = (Float[])o[0];
            int battlemode = ((int[])o[1])[0];
            float skill_pow_rate = p.psd.skill0_pow;
            PotentialSkillData ratetable = GameSetting.getSetting().getPotentialSkillData(p.psd.skill0);
            // The skill power is replaced by a table entry divided by 10. A table with one mode
            // forces mode 0, and a power beyond the table keeps the raw skill0_pow.
            if ((ratetable != null) && (ratetable.getSkillPowTable() != null) && (p.psd.skill0_pow > 0)) {
              if (ratetable.getSkillPowTable().length == 1) battlemode = 0;
              if (ratetable.getSkillPowTable(battlemode).length >= p.psd.skill0_pow) {
                skill_pow_rate = ratetable.getSkillPowTable(battlemode)[(p.psd.skill0_pow - 1)] / 10.0F;
              }
            }
            // For example val 20 and rate 15 give 1 - 20*15/10000 = 0.97.
            ability[0] = ability[0] * (1.0F - a.val * skill_pow_rate / 100.0F / 100.0F);
            return true;
          }
          break;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
          int flagability = a.flags - 29;
          if (flagability == flags) {
            Object[] o = (Object[])arg;
            Float[] ability = (Float[])o[0];
            // For example val 25 multiplies the cost by 0.75.
            ability[0] = ability[0] * (1.0F - a.val / 100.0F);
            return true;
          }
          break;
        }
      }
      return false;
    }
  }
	/**
	 * @exclude
	 */
	static public class RingoutRate extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		String routscp,efxscp;
		int nexttime;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			// Needs "ring-out script,effect"; with fewer parts both stay null.
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] scp = a.script.split(",");
				if(scp.length>=2){
					routscp = scp[0];
					efxscp = scp[1];
				}
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 84:
				if(arg instanceof Object[] && ((Object[])arg).length>=2){
					Object[] ability = (Object[])arg;
					// Writes the val and the ring-out script into the first two slots.
					ability[0] = Integer.valueOf(a.val);
					ability[1] = routscp;
					return true;
				}
				break;
			}
			return false;
		}

		@Override public void updateView() {
			if(efxscp==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(efxscp)==null && pv.pvkgl.getKMethod(efxscp)==null) return;
					pv.kglScript(efxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class CountSetAbility extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		/**
		 * cnt counts events up to max, which comes from a.maxhealval.
		 */
		short cnt,max;
		int phase;
		String gfxscp,key;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			cnt = 0;
			phase = 0;
			max = (short)a.maxhealval;
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] parts = a.script.split(",");
					gfxscp = parts[0];
					if(parts.length>=2) key = parts[1];
				}else{
					gfxscp = a.script;
				}
			}
		}

		@Override public boolean update(){
			if(p.isDead()) return false;
			// When the count is reached, val 1 hands the player a new type-83 ability built here,
			// which create maps to AttackOff; then the effect ends.
			if(cnt >= max){
				switch(a.val){
				case 1:
					AbilityData data = new AbilityData(83, 0xFF050000, 0);
					data.iflags = 60;
					data.script = "drill_lance_after,,drill_lance,hit_drill_lance_h0,hit_drill_lance_h0_4";
					data.interval = 300;
					p.setAbility(data,30,4);
					break;
				}
				return false;
			}
			return super.update();
		}

		@Override public void setArgi(int mod, String k, int arg) {
			switch(mod){
			case 167:
				if(RaldelinUtil.isEmpty(key) || !key.equals(k)) return;
				// Each matching event restarts starttime, so the time limit counts from the last
				// event.
				starttime = p.getTime();
				// Adds arg until max is reached, and may pass it. For example cnt 4, max 5 and arg
				// 3 give 7.
				cnt += (cnt>=max)?0:arg;
				break;
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override public void updateView() {
			if(RaldelinUtil.isEmpty(gfxscp)) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(gfxscp)==null && pv.pvkgl.getKMethod(gfxscp)==null && pv.checkScript(gfxscp)==null) return;
					pv.kglScript(gfxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class CountDamageUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int count = 0;

		@Override public void updateView() {
			if(a.script==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(a.script)==null && pv.pvkgl.getKMethod(a.script)==null) return;
					pv.kglScript(a.script);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 81:
				if(flags != a.flags) return false;
				if(arg!=null && arg instanceof float[]){
					// The low byte of val is the step percent and val shifted right 7 is the cap.
					// For example val 3845 gives step 5 and cap 30.
					int val = (a.val&0xFF),max = (a.val>>>7);
					// Each query raises the count while below the cap, so the multiplier climbs
					// 1.05, 1.10, ... up to 1.30.
					if(val * count < max) count++;
					((float[])arg)[0] = 1.0f + 0.01f*Math.min(val*count, max);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class DashSpeedUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		public static final int SET = 0,UPDATE = 1;
		int nextspduptime,nexttime;
		int interval,efxinterval;
		int count,lastcount;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			// The low 16 bits are the step interval; bits from 15 up give the visual interval.
			interval = (int)(a.interval&0xFFFF);
			efxinterval = (int)((a.interval>>>15)&0xFFFF);
		}

		@Override public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// The step count is sent as one byte.
			out.writeByte(count);
		}
		@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			count = in.readByte();
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 82:
				if(!(arg instanceof int[])) return false;
				switch(flags){
				case SET:
					return processSet((int[])arg);
				case UPDATE:
					return processUpdate((int[])arg);
				}
				break;
			}
			return false;
		}

		/**
		 * Expects {speed, time}: the speed is zeroed and the next step is due interval ms after
		 * time.
		 */
		boolean processSet(int[] info){
			if(info.length!=2) return false;
			info[0] = 0;
			nextspduptime = info[1] + interval;
			count = 0;
			lastcount = 0;
			return true;
		}

		/**
		 * Each step adds inc to info[0] until it reaches max, read from bits 7-14 of val.
		 */
		boolean processUpdate(int[] info){
			if(info.length!=1) return false;
			if(p.getTime() < nextspduptime) return false;
			int inc = (a.val&0xFF),max = ((a.val>>>7)&0xFF);
			if(info[0] >= max) return false;
			info[0] += inc;
			nextspduptime = p.getTime() + interval;
			count++;
			return true;
		}

		@Override public void updateView() {
			if(count==0) return;
			// The visual runs only in state 8 with no keyframe running.
			if(p.state != 8) return;
			if(p.getRunningKFrame() != null) return;
			if(a.script==null) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					// Tries the script name plus (count-1), for example "boost2" at count 3, and
					// falls back to the last suffix that existed.
					String name = a.script + (count-1);
					if(pv.checkScript(name) != null) lastcount = count-1;
					else name = a.script + lastcount;
					pv.kglScript(name);
				}
				int _interval = DEFAULT_INTERVAL;
				if(efxinterval!=0) _interval = efxinterval;
				nexttime = p.getTime() + _interval;
			}
		}
	}

	/**
	 * @exclude
	 */
	static public class APStatusUpRate extends StatusModifier{

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			// The percent is val*pow/100 in integer math. For example val 10 and pow 150 give 15.
			_set(a.val*p.psd.skill0_pow/100);
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 147:
			case 151:
			case 149:
			case 148:
			case 150:
				// Each of codes 147-151 applies the boost again on top.
				_set(a.val*p.psd.skill0_pow/100);
				return true;
			}
			return false;
		}

		void _set(int v){
			// For styles 24 and 25, when the global setting is on, the base also includes the stat
			// bonus from worn parts.
			boolean gearparts = GameSetting.getSetting().potentialgearpartsstatus && (p.psd.style==24 || p.psd.style==25);
			if(gearparts){
				switch(a.type){
				case 147:
					// The float product is cast back to int by +=. For example STR 200 with 15
					// gives 230.
					p.psd.STR += (p.psd.STR+getPartsAbilityStatus(30)) * (v/100f);
					break;
				case 148:
					p.psd.TEC += (p.psd.TEC+getPartsAbilityStatus(31)) * (v/100f);
					break;
				case 149:
					p.psd.SPD += (p.psd.SPD+getPartsAbilityStatus(32)) * (v/100f);
					break;
				case 150:
					p.psd.JMP += (p.psd.JMP+getPartsAbilityStatus(33)) * (v/100f);
					break;
				case 151:
					p.psd.DEF += (p.psd.DEF+getPartsAbilityStatus(34)) * (v/100f);
					break;
				}
			}else{
				switch(a.type){
				case 147:
					p.psd.STR += p.psd.STR * (v/100f);
					break;
				case 148:
					p.psd.TEC += p.psd.TEC * (v/100f);
					break;
				case 149:
					p.psd.SPD += p.psd.SPD * (v/100f);
					break;
				case 150:
					p.psd.JMP += p.psd.JMP * (v/100f);
					break;
				case 151:
					p.psd.DEF += p.psd.DEF * (v/100f);
					break;
				}
			}
			p.updateStatus();
		}

		@Override public void finish(){
			if(id == -1) return;
			// Applies the negative percentage to the current stats, unless id is -1.
			_set(-a.val*p.psd.skill0_pow/100);
		}
		
		/**
		 * Sums the given ability type over head, face, body and decoration for the current style.
		 */
		private int getPartsAbilityStatus(int type){
			GameSetting gs = GameSetting.getSetting();
			int ret = 0;
			if(gs.getHead(p.psd.shead)!=null){
				ret += gs.getHead(p.psd.shead).sumAbility(p.psd.style, type);
			}
			if(gs.getFace(p.psd.sface)!=null){
				ret += gs.getFace(p.psd.sface).sumAbility(p.psd.style, type);
			}
			if(gs.getBody(p.psd.sbody)!=null){
				ret += gs.getBody(p.psd.sbody).sumAbility(p.psd.style, type);
			}
			if(gs.getDecoration(p.psd.sdeco)!=null){
				ret += gs.getDecoration(p.psd.sdeco).sumAbility(p.psd.style, type);
			}
			return ret;
		}
	}

	/**
	 * @exclude
	 */
	static public class APAttackPowerAttrRate extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 152:
				AttackParam ap = (AttackParam)arg;
				// The attack's attribute must match the low five bits of a.flags.
				if((ap.attr&0x1F) != (a.flags&0x1F)) return false;

				float skill_pow_rate = p.psd.skill0_pow;
				PotentialSkillData ratetable = GameSetting.getSetting().getPotentialSkillData(p.psd.skill0);
				// The table lookup is the same as in APAttrDamageCostRate, with flags used as the
				// battle mode.
				if(ratetable != null && ratetable.getSkillPowTable()!=null && p.psd.skill0_pow>0){
					if(ratetable.getSkillPowTable().length==1) flags=0;
					if(ratetable.getSkillPowTable(flags).length >= p.psd.skill0_pow)
						skill_pow_rate = ratetable.getSkillPowTable(flags)[p.psd.skill0_pow-1] / 10f;
				}
				float rate = a.val * skill_pow_rate / 100f;
				// For example val 20 and rate 15 give 3%, so ×1.03.
				ap.damage *= (1f+(rate/100f));
				return true;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class APAutoHealNoAction extends StatusModifier{
		public static final int AUTOHEAL = 0;
		public static final int HEAL_STOP = 1;
		public static final int START_RECOVERY_TIME = 5000;//待機時間

		int healval;
		int healtime;
		int maxHP;
		boolean healdisable = false;

		int recoveredHP = 0;
		int maxhealval;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		@Override public void reset(){
			healtime = starttime + a.interval;
			// healval is a.val percent of MAXHP.
			healval = Math.round(p.psd.MAXHP * (a.val/100f));
			maxHP = p.psd.MAXHP;
			// The budget is MAXHP times maxhealval*pow/100 percent. For example 1000, 20 and 150
			// give 300.
			maxhealval = Math.round(p.psd.MAXHP*(a.maxhealval*p.psd.skill0_pow/100f)/100);
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 153:
				switch(flags){
				case AUTOHEAL:
					if(p.isDead()) return false;
					// Once the budget is used, queries return false.
					if(recoveredHP >= maxhealval) return false;
					// any action other than standing still or rolling restarts the wait
					if(healdisable ||
						    ((!(p.action.action instanceof PlayerActionBattle.WalkAction) || p.movestate!=0)
						    && !(p.action.action instanceof PlayerActionAngleSnipe.RollAction)
						    && !(p.action.action instanceof PlayerActionCamera.RollAction)
						    && !(p.action.action instanceof PlayerActionSnipe.RollAction))){
						// Moving or acting restarts the 5000 ms wait, and so do HEAL_STOP and
						// resetEnabled through healdisable.
						healdisable = false;
						healtime = p.time + START_RECOVERY_TIME;
					}
					if(p.getTime() < healtime) return false;
					healtime = p.getTime() + a.interval;
					if(p.HP < maxHP){
						int val = healval;
						// A heal is cut to fit both the missing HP and the budget left.
						if((p.HP + val) > maxHP) val = (maxHP - p.HP);
						if((recoveredHP + val) > maxhealval) val = (maxhealval - recoveredHP);
						int HP = p.HP + val;
						recoveredHP += val;
						p.sendEvent(BasicAmpedEvent.create(p.getID(), 34,HP));
						return true;
					}
					break;
				case HEAL_STOP:
					healdisable = true;
					return true;
				}
				break;
			}
			return false;
		}

		/**
		 * Also forces the wait to restart.
		 */
		@Override public boolean resetEnabled(){
			healdisable = true;
			return true;
		}
	}

	/**
	 * @exclude
	 */
	static public class APParfectGuardTimeExt extends StatusModifier{

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 154:
				if(arg instanceof Integer[] && ((Integer[])(arg)).length>=1){
					Integer[] ability = (Integer[])arg;
					// For example val 20 and pow 150 give 30%, so 100 becomes 130.
					ability[0] = Integer.valueOf((int)(ability[0]*(1f+(((a.val*p.psd.skill0_pow)/100)/100f))));
					return true;
				}
				break;
			}
			return false;
		}
	}

	/**
	 * @exclude
	 */
	static public class AttackOff extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;

		public static final int FLAGS_ATTACK = 0;
		public static final int FLAGS_COUNTER = 1;
		public static final int FLAGS_ITEM = 2;
		public static final int FLAGS_CHECK_HITSCP = 3;

		/**
		 * Match fields decoded from a.val and a.flags; 0, or -1 for cursor, matches anything.
		 */
		int button,cursor=-1,states,requires;
		int nexttime;
		String gfxscp,canvasscp,key;
		String[] hitscp_list;

		@Override public void start(PlayerModel _p){
			super.start(_p);
			reset();

			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript(canvasscp,false);
		}

		@Override public void reset(){
			// a.val packs the cursor in bits 24-31 (0xFF means any), the button in bits 16-23 and
			// the states in the low 16 bits. For example 0xFF030000 matches button 3 in any state.
			button = (a.val>>>16) & 0xFF;
			int cursorVal = (a.val>>>24) & 0xFF;
			cursor = (cursorVal != 0xFF) ? cursorVal : -1;
			states = a.val & 0xFFFF;
			requires = a.flags;

			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					// The script is "effect,canvas,key,hit scripts..."; "disable_hitscp" as the
					// fourth part leaves the list null.
					String[] parts = a.script.split(",");
					gfxscp = parts[0];
					canvasscp = parts[1];
					if(parts.length>=3) key = parts[2];
					
					ArrayList<String> list = new ArrayList<String>();
					if(parts.length >= 4 && !parts[3].equals("disable_hitscp")){
						for(int i=3;i<parts.length;i++){
							if(!RaldelinUtil.isEmpty(parts[i]))
								list.add(parts[i]);
						}
						hitscp_list = list.toArray(new String[list.size()]);
					}
				}else{
					gfxscp = a.script;
				}
			}
		}

		@Override public boolean modify(int mod, int flags, Object arg) {
			switch(mod){
			case 83:
				switch(flags){
				// True when the technique or sequence attack matches every set field, which marks
				// it blocked.
				case FLAGS_ATTACK:
					int btn,cur,sta,req;
					if(arg instanceof TechData){
						TechData td = (TechData)arg;
						btn = td.button;
						cur = td.cursor;
						sta = td.states;
						req = td.requires;
					}else if(arg instanceof SeqAttack){
						SeqAttack sq = (SeqAttack)arg;
						btn = sq.getButton();
						cur = -1;
						sta = sq.getState();
						req = sq.getRequires();
					}else{
						return false;
					}
					if(button!=0 && button!=btn) return false;
					if(cursor!=-1 && cursor!=cur) return false;
					if(states!=0 && states!=sta) return false;
					if(requires!=0 && requires!=req) return false;
					return true;
				case FLAGS_COUNTER:
					return false;
				case FLAGS_ITEM:
					// Item blocks apply only when the button field is 10.
					if(button != 10) return false;
					if(arg instanceof TechData){
						TechData td = (TechData)arg;
						btn = td.button;
						cur = td.cursor;
						sta = td.states;
						req = td.requires;
					}else if(arg instanceof SeqAttack){
						SeqAttack sq = (SeqAttack)arg;
						btn = sq.getButton();
						cur = -1;
						sta = sq.getState();
						req = sq.getRequires();
					}else{
						return false;
					}
					if(button!=0 && button!=btn) return false;
					if(cursor!=-1 && cursor!=cur) return false;
					if(states!=0 && states!=sta) return false;
					if(requires!=0 && requires!=req) return false;
					return true;
				// True when the hit script is in the list.
				case FLAGS_CHECK_HITSCP:
					if(arg!=null && arg instanceof String){
						if(RaldelinUtil.isEmpty(hitscp_list)) return false;
						String scp = (String)arg;
						for(int i=0;i<hitscp_list.length;i++){
							if(RaldelinUtil.isEmpty(hitscp_list[i])) continue;
							if(hitscp_list[i].equals(scp))
								return true;
						}
					}
					return false;
				}
			}
			return false;
		}

		@Override public void updateView() {
			if(RaldelinUtil.isEmpty(gfxscp)) return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl==null || pv.pvkgl==null) return;
					if(pv.kgl.getKMethod(gfxscp)==null && pv.pvkgl.getKMethod(gfxscp)==null && pv.checkScript(gfxscp)==null) return;
					pv.kglScript(gfxscp);
				}
				int _interval = DEFAULT_INTERVAL;
				if(a.interval!=0) _interval = a.interval;
				nexttime = p.getTime() + _interval;
			}
		}

		/**
		 * @exclude
		 */
		@Override public void finish() {
			// Ends the canvas effect with the name plus "_end".
			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript(canvasscp+"_end",false);
		}

		/**
		 * @exclude
		 */
		@Override public void resetPlayer() {
			if(RaldelinUtil.isNotEmpty(canvasscp)) canvasScript("start",false);
		}
		
		/**
		 * Reaches the canvas only through a StagePanel that has a tech state panel.
		 */
		void canvasScript(String script,boolean flag){
			if(p.getStageConnector()!=null){
				if(p.getStageConnector().getStagePanel() instanceof StagePanel){
					if(((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel()!=null){
						TechStatePanel panel = ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel();
						panel.canvasScript(script,flag);
					}
				}
			}
		}
	}
	
	/**
	 * AP回復量アップ
	 */
	public static class AP_RingoutRate extends RingoutRate {
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 140) {
				if (!(arg instanceof Object[])) {
					return false;
				}
				if (((Object[])arg).length < 2) {
					return false;
				}
				Object[] result = (Object[])arg;
				int skill_pow_rate = p.psd.skill0_pow;
				GameSetting gs = GameSetting.getSetting();
				// When adjustment 8 is on, the rate comes from table mode 0 divided by 10, in
				// integer math.
				if (gs.isAdjust(8)) {
					PotentialSkillData ratetable = gs.getPotentialSkillData(p.psd.skill0);
					if (ratetable != null && ratetable.getSkillPowTable() != null
						&& p.psd.skill0_pow > 0
						&& ratetable.getSkillPowTable(0).length >= p.psd.skill0_pow) {
						skill_pow_rate = ratetable.getSkillPowTable(0)[p.psd.skill0_pow - 1] / 10;
					}
				}
				// For example val 50 and rate 120 give 60.
				result[0] = a.val * skill_pow_rate / 100;
				result[1] = routscp;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * AP/MP回復量アップ
	 */
	public static class MPRate extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		
		int nexttime;

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Answers no queries; it only plays visuals.
			return false;
		}

		/** スクリプトコール */
		public void updateView() {
			if (a.script == null) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

	}

	/** Hp増加 */
	public static class IncreaseHP extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/**
		 * The mode comes from a.flags: aim damages the aimed target and costs MP, and both auto
		 * modes damage the player itself.
		 */
		static final int TYPE_AIM = 0x00;
		static final int TYPE_AUTO = 0x01;
		static final int TYPE_AUTO_IGNORE_DEF = 0x02;
		
		/** 最後に処理した時間 */
		int lasttime;

		/** 次のスクリプトコール時間  */
		int nexttime;

		String dmg;
		String scp;


		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
			lasttime = p.getTime();
		}

		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				// The script is "damage script,effect".
				String[] parts = a.script.split(",");
				dmg = parts[0];
				if (parts.length > 1) {
					scp = parts[1];
				}
			}
		}

		public boolean update() {
			// Until a.interval ms have passed nothing happens but the base expiry check.
			if (p.getTime() - lasttime < a.interval) {
				return super.update();
			}
			if (a.flags == TYPE_AIM) {
				return processAim();
			} else {
				return processAuto();
			}
		}

		/**
		 * 照準中のターゲットにダメージを与え、MPを消費する
		 */
		boolean processAim() {
			// Each aim hit costs maxhealval MP.
			if (p.MP < a.maxhealval) {
				return super.update();
			}
			if (p.getAimTarget() != null && p.getAimTarget().HP > 10) {
				PlayerModel t = p.getAimTarget();
				// A target not in a keyframe gets an HP event, never below 10; otherwise the
				// damage is added to accumdamage.
				if (t.getRunningKFrame() == null) {
					t.sendEvent(BasicAmpedEvent.create(
						t.getID(), 34, Math.max(10, t.HP - a.val)));
				} else {
					t.accumdamage += a.val;
				}
				p.sendEvent(BasicAmpedEvent.create(
					p.getID(), 35, Math.max(0, p.MP - a.maxhealval)));
				// A local server, both server and client, plays the script here, and viewDamage
				// skips it so it does not play twice.
				if (isLocalServer()) {
					kglScript(t);
				}
			}
			lasttime = p.getTime();
			return super.update();
		}

		boolean processAuto() {
			if (p.HP <= 10) {
				return super.update();
			}
			// Here maxhealval is a state mask; outside it, lasttime moves so no backlog builds.
			if (a.maxhealval != 0) {
				if ((p.state & a.maxhealval) == 0) {
					lasttime = p.getTime();
					return super.update();
				}
			}
			int time = p.getTime() - lasttime;
			int damage;
			if (a.flags == TYPE_AUTO_IGNORE_DEF) {
				// Damage is full intervals times val, scaled by def unless defence is ignored. For
				// example 2500 ms with interval 1000 and val 7 give 14.
				damage = (time / a.interval) * a.val;
			} else {
				damage = (int)((time / a.interval) * a.val * p.def);
			}
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, Math.max(10, p.HP - damage)));
			if (isLocalServer()) {
				kglScript(p);
			}
			// The leftover 500 ms carries over to the next interval.
			lasttime = p.getTime() - (time % a.interval);
			return super.update();
		}

		/** スクリプトコール */
		public void updateView() {
			viewDamage();
			viewGfx();
		}

		/**
		 * On pure clients this repeats the server's timing so the damage script plays in step.
		 */
		private void viewDamage() {
			if (isLocalServer()) {
				// ローカルサーバだとここでも来るので. 2重に呼ばない
				return;
			}
			if (a.script == null) {
				return;
			}
			if (p.getTime() - lasttime < a.interval) {
				return;
			}
			if (a.flags == TYPE_AIM) {
				if (p.MP < a.maxhealval) {
					return;
				}
				if (p.getAimTarget() != null && p.getAimTarget().HP > 10) {
					kglScript(p.getAimTarget());
				}
				lasttime = p.getTime();
			} else {
				if (p.getRunningKFrame() == null && p.HP > 10) {
					if (a.maxhealval != 0) {
						if ((p.state & a.maxhealval) == 0) {
							lasttime = p.getTime();
							return;
						}
					}
					int time = p.getTime() - lasttime;
					kglScript(p);
					lasttime = p.getTime() - (time % a.interval);
					nexttime = p.getTime() + a.interval;
				}
			}
		}

		/**
		 * recoverytime is the effect interval here, 1000 ms when 0.
		 */
		private void viewGfx() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				kglScript(p, scp);
				int delay = DEFAULT_INTERVAL;
				if (a.recoverytime != 0) {
					delay = a.recoverytime;
				}
				nexttime = p.getTime() + delay;
			}
		}

		private void kglScript(PlayerModel target) {
			kglScript(target, dmg);
		}

		private void kglScript(PlayerModel target, String script) {
			if (!(target instanceof PlayerViewModel)) {
				return;
			}
			PlayerViewModel view = (PlayerViewModel)target;
			if (view.kgl == null || view.pvkgl == null) {
				return;
			}
			if (view.kgl.getKMethod(script) == null && view.pvkgl.getKMethod(script) == null) {
				return;
			}
			view.kglScript(script);
		}

		private boolean isLocalServer() {
			if (p.getStage().isServer() && p.getStage().isClient()) {
				return true;
			}
			return false;
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

	public static class GuardBase extends StatusModifier {
		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			// guardrate is 0.2 scaled down by ability 16 plus val, clamped to ±100. For example
			// 10+40 gives 0.1, and -100 gives 0.4.
			p.psd.guardrate = 0.2f - (0.2f * KMath.clamp(p.psd.sumAbility(16) + a.val, -100, 100) * 0.01f);
		}

		public void finish() {
			// Restores the rate from ability 16 alone.
			p.psd.guardrate = 0.2f - (0.2f * Math.max(-100, p.psd.sumAbility(16)) * 0.01f);
		}

		public void resetPlayer() {
			finish();
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

	/**
	 * 移動方向の制限
	 */
	public static class MoveOff extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		int nexttime;
		String efxscp;
		int[] dir;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			if (RaldelinUtil.isNotEmpty(a.script)) {
				String[] parts = a.script.split(",");
				// The script is "effect,d1,d2,...", allowed directions on a 1..32 dial. A bad
				// number prints a line and stops parsing, leaving the remaining entries 0.
				efxscp = parts[0];
				dir = new int[parts.length - 1];
				int i = 0;
				try {
					for (; i < dir.length; i++) {
						dir[i] = Integer.valueOf(parts[i + 1]);
					}
				} catch (Exception ex) {
					System.out.println("Illegal value... idx:" + i + " val:" + parts[i + 1]);
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 90) {
				if (dir == null) {
					return false;
				}
				if (!(arg instanceof int[])) {
					return false;
				}
				// The direction snaps to the first allowed one within ±a.val, otherwise 0. For
				// example {8} with val 2 turns 9 into 8 and 12 into 0.
				int d = ((int[])arg)[0];
				if (d == 0) {
					// もともと0だった。
					return false;
				}
				int i = 0;
				for (; i < dir.length; i++) {
					if (isRange(dir[i], d, a.val)) {
						d = dir[i];
						break;
					}
				}
				d = i == dir.length ? 0 : d;
				((int[])arg)[0] = d;
				return true;
			}
			return false;
		}

		/** いどうほうこうがロック方向 range範囲内か */
		boolean isRange(int src, int dsc, int lv) {
			// The range wraps at 32. For example src 1 and lv 2 give 31..32 or 0..3.
			int min = revise(src - lv);
			int max = revise(src + lv);
			if (min > max) {
				if ((dsc >= min && dsc <= 32) || (dsc >= 0 && dsc <= max)) {
					return true;
				} else {
					return false;
				}
			} else {
				if (dsc >= min && dsc <= max) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Corrects by a single turn only.
		 */
		int revise(int src) {
			if (src < 1) {
				return src + 32;
			} else if (src > 32) {
				return src - 32;
			}
			return src;
		}

		/** スクリプトコール */
		public void updateView() {
			if (RaldelinUtil.isEmpty(efxscp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(efxscp) == null && pv.pvkgl.getKMethod(efxscp) == null) {
						return;
					}
					pv.kglScript(efxscp);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/**
	 * スタイルステータスの変動
	 *  type 91-95
	 *  caution 曖昧なprivate変数がいっぱいあるので気をつけて
	 */
	public static class StatusChange extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		/** 変動した値 */
		int val;

		/** ベースを一定とする処理 */
		boolean style;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			// Style mode measures the target against the style's base stat, not the current one.
			style = (a.maxhealval & 0x01) != 0;
			_set(a.val, true);
		}

		public boolean modify(int mod, int flags, Object arg) { return false; }


		void _set(int value, boolean update) {
			if (style) {
				StyleData sd = GameSetting.getSetting().getStyle(p.psd.style);
				if (sd == null) {
					return;
				}
				switch (a.type) {
					// Adds what is needed to reach value; getVal stores the delta. For example STR
					// 120 and value 150 add 30.
					case 91: p.psd.STR += getVal(sd.STR, value); break;
					case 92: p.psd.TEC += getVal(sd.TEC, value); break;
					case 93: p.psd.SPD += getVal(sd.SPD, value); break;
					case 94: p.psd.JMP += getVal(sd.JMP, value); break;
					case 95: p.psd.DEF += getVal(sd.DEF, value); break;
				}
			} else {
				switch (a.type) {
					case 91: p.psd.STR += getVal(p.psd.STR, value); break;
					case 92: p.psd.TEC += getVal(p.psd.TEC, value); break;
					case 93: p.psd.SPD += getVal(p.psd.SPD, value); break;
					case 94: p.psd.JMP += getVal(p.psd.JMP, value); break;
					case 95: p.psd.DEF += getVal(p.psd.DEF, value); break;
				}
			}
			if (update) {
				p.updateStatus();
			}
		}

		int getVal(int status, int value) {
			return (val = value - status);
		}

		// 解除
		public void finish() {
			// Takes back the last delta, unless id is -1.
			if (id != -1) {
				switch (a.type) {
					case 91: p.psd.STR -= val; break;
					case 92: p.psd.TEC -= val; break;
					case 93: p.psd.SPD -= val; break;
					case 94: p.psd.JMP -= val; break;
					case 95: p.psd.DEF -= val; break;
				}
				p.updateStatus();
			}
		}

		public void resetPlayer() { }

		/** スクリプトコール */
		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/** ダメージカット(性別) */
	public static class DamageCutGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 96) {
				// flags must equal a.flags exactly.
				if (flags != a.flags) {
					return false;
				}
				if (arg == null || !(arg instanceof float[])) {
					return false;
				}
				((float[])arg)[0] = 1.0f - (0.01f * a.val);
				return true;
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}
	}

	/** 相手の性別別にダメージカット */
	public static class DamageCutOtherGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		/** 体力しきい値(%) */
		int checkhp;

		/** 切り替わった時に加算する値 */
		int addval;

		String scp;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			addval = 0;
			checkhp = -1;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					// The script is "effect,HP percent,extra".
					String[] parts = a.script.split(",");
					scp = parts[0];
					if (parts.length > 2) {
						checkhp = Integer.parseInt(parts[1]);
						addval = Integer.parseInt(parts[2]);
					}
				} else {
					scp = a.script;
				}
			}
		}


		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 164) {
				if (arg == null || !(arg instanceof Object[])) {
					return false;
				}
				Object[] oa = (Object[])arg;
				if (oa.length < 2 || !(oa[0] instanceof float[]) || !(oa[1] instanceof int[]) || ((int[])oa[1]).length != 2) {
					return false;
				}
				int[] ia = (int[])oa[1];
				// Both genders must be 0 or 1 and different.
				if (chekcGender(ia[0]) && chekcGender(ia[1]) && ia[0] != ia[1]) {
					int rate = a.val;
					// At low HP the extra adds to the rate. For example val 20, checkhp 30 and
					// addval 10 at 30% HP give 0.7.
					if (checkhp > 0 && p.HP <= Math.round(0.01f * checkhp * p.psd.MAXHP)) {
						rate += addval;
					}
					((float[])oa[0])[0] = 1.0f - (0.01f * rate);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(scp)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(scp) == null && pv.pvkgl.getKMethod(scp) == null
						&& pv.checkScript(scp) == null) {
						return;
					}
					pv.kglScript(scp);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

		boolean chekcGender(int gender) {
			if (gender == 0 || gender == 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/** 性別変化 */
	public static class ChangeGender extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;

		/** 次のスクリプトコール時間  */
		int nexttime;

		public void start(PlayerModel owner) {
			super.start(owner);
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 165) {
				if (arg == null || !(arg instanceof int[])) {
					return false;
				}
				if (!chekcGender(flags)) {
					return false;
				}
				((int[])arg)[0] = flags == 0 ? 1 : 0;
				return true;
			}
			return false;
		}

		public void updateView() {
			if (RaldelinUtil.isEmpty(a.script)) {
				return;
			}
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					PlayerViewModel pv = (PlayerViewModel)p;
					if (pv.kgl == null || pv.pvkgl == null) {
						return;
					}
					if (pv.kgl.getKMethod(a.script) == null && pv.pvkgl.getKMethod(a.script) == null
						&& pv.checkScript(a.script) == null) {
						return;
					}
					pv.kglScript(a.script);
				}
				int delay = DEFAULT_INTERVAL;
				if (a.interval != 0) {
					delay = a.interval;
				}
				nexttime = p.getTime() + delay;
			}
		}

		boolean chekcGender(int gender) {
			if (gender == 0 || gender == 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/** パワーアップ 敵を倒すたびにダメージが上昇していくようなもの */
	public static class IncreasePower extends StatusModifier {
		/** 現在の加算レベル */
		int level;
		/** 限界量 */
		int maxlv;
		/** 失効時間 */
		int time;
		/** 引数チェック用 */
		String key;

		public void start(PlayerModel owner) {
			super.start(owner);
			reset();
		}

		public void reset() {
			maxlv = a.maxhealval;
			key = a.script;
		}

		public void setArgi(int mod, String k, int arg) {
			if (mod == 97) {
				if (RaldelinUtil.isEmpty(key)) {
					return;
				}
				if (key.equals(k)) {
					// Adds arg while below maxlv, so it may pass it; every keyed event moves
					// expiry to now+interval.
					if (maxlv > level) {
						level += arg;
					}
					time = p.getTime() + a.interval;
				}
			}
		}

		public int getArgi(int mod, String k) {
			return (mod == 97)? level : -1;
		}

		public boolean update() {
			// Once past the expiry the level drops to 0.
			if (p.getTime() >= time) {
				level = 0;
				time = 0;
			}
			return super.update();
		}

		/** 失効時間を過ぎたらレベルをリセット */
		public void updateView() {
			if (p.getTime() >= time) {
				level = 0;
				time = 0;
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 97) {
				if (flags == 0) {
					return false;
				} else if (arg == null || !(arg instanceof float[])) {
					return false;
				}
				((float[])arg)[0] = (float)(Math.round(100.0f + (1.0f * a.val * level)) / 100.0f);
			} else {
				return false;
			}
			return true;
		}

		public boolean resetEnabled() {
			return true;
		}
	}

	/**
	 * 強化状態モデル
	 */
	public static class InfinityWeapon extends StatusModifier {
		public void start(PlayerModel owner) {
			super.start(owner);
			// Starts the "infinity" canvas effect.
			canvasScript("infinity", true);
		}

		public void finish() {
			canvasScript("infinity_end", false);
		}

		public void resetPlayer() {
			canvasScript("start", false);
		}

		void canvasScript(String s, boolean b) {
			if (p.getStageConnector() != null
				&& p.getStageConnector().getStagePanel() instanceof StagePanel
				&& ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel() != null) {
				TechStatePanel panel = ((StagePanel)p.getStageConnector().getStagePanel()).getTechStatePanel();
				panel.canvasScript(s, b);
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			if (mod == 98) {
				return true;
			}
			return false;
		}
	}

	/**
	 * アクションイベント中ステージを反映しない
	 */
	public static class IgnoreStageLayer extends StatusModifier {
		KGLScriptModel background;

		@Override
		public void start(PlayerModel owner) {
			super.start(owner);
			// Only for a locally controlled player on a StageClient: stage layers and parts are
			// disabled, and the a.script model is shown at the player's position.
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = true;
				stage.scene.getStage().partsdisable = true;
				ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(a.script);
				if (smd != null && p instanceof PlayerViewModel) {
					background = new KGLScriptModel();
					background.extmat = new Matrix();
					background.setData(smd);
					background.setClock(stage.clock);
					background.pos.set(new Vector3D(p.pos));
					background.lock = true;
					background.setIgnoreLayerEnabled(true);
					background.updateMatrix();
					background.updateBounds();
					stage.scene.add(background);
					background.startScript("start");
				}
			}
		}

		@Override
		public void finish() {
			// Undoes the scene changes and removes the background.
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = false;
				stage.scene.getStage().partsdisable = false;
				if (background != null) {
					background.kill();
				}
			}
		}

		@Override
		public void resetPlayer() {
			finish();
		}

		@Override
		public void dead() {
			// Same restoration as finish, for death.
			if (p.getStage() instanceof StageClient && p.ctr instanceof PlayerController) {
				StageClient stage = (StageClient)p.getStage();
				stage.scene.ignorelayer = false;
				stage.scene.getStage().partsdisable = false;
				if (background != null) {
					background.kill();
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}
	}

//////////////////////////////////

	// AvoidEachOther(アイテムの処理を補正) 各々の攻撃を避ける
	public static class AvoidEachOther extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int target = -1;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			target = a.val;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 120)return false;
			// Inactive with target -1.
			if(target == -1)return false;
			if(!(arg instanceof AmpedModel))return false;
			AmpedModel am = (AmpedModel)arg;
			if(am instanceof PlayerModel){
				// flags 0 avoids only the target (its player id or an item's parent); flags 1
				// avoids everyone else.
				if(a.flags == 0 && ((PlayerModel)am).getID() == target)return true;
				if(a.flags == 1 && ((PlayerModel)am).getID() != target)return true;
			}else if(am instanceof ItemModel){
				if(a.flags == 0 && ((ItemModel)am).parentid == target)return true;
				if(a.flags == 1 && ((ItemModel)am).parentid != target)return true;
			}

			return false;
		}

		@Override
		public void updateView(){
			if(target == -1)return;
			if(RaldelinUtil.isEmpty(a.script))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null &&
						pv.checkScript(a.script) == null ){
						return;
					}
					pv.kglScript(a.script);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}


	}//AvoidEachOther

	
	// DamageCutToRival(アイテムの処理を補正) 対象のプレイヤが与えてくるダメージを軽減させる
	public static class DamageCutToRival extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int target = -1;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			// The target id comes from a.flags.
			target = a.flags;
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 134)return false;
			if(target == -1)return false;
			if(arg == null || !(arg instanceof Object[]))return false;
			Object[] data = (Object[])arg;
			if(data.length < 2 || !(data[0] instanceof PlayerModel) || !(data[1] instanceof float[]))return false;
			PlayerModel pm = (PlayerModel)data[0];
			float[] rate = (float[])data[1];
			// flags 1 cuts damage from anyone outside the group except the target; otherwise only
			// the target. For example val 25 gives 0.75.
			if(flags == 1){
				if(pm.getGroup() == p.getGroup() || pm.getID() == target)return false;
				rate[0] = 1.0f - 0.01f*a.val;
				return true;
			}else{
				if(pm.getID() == target){
					rate[0] = 1.0f - 0.01f*a.val;
					return true;
				}
			}
			return false;
		}

		@Override
		public void updateView(){
			if(target == -1)return;
			if(RaldelinUtil.isEmpty(a.script))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null ){
						return;
					}
					pv.kglScript(a.script);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}


	}//DamageCutToRival

	// DamageCutTeamMember(アイテムの処理を補正) 同チームにいるプレイヤから受けるダメージ量の軽減
	public static class DamageCutTeamMember extends StatusModifier {
		public boolean modify(int mod, int flags, Object arg){
			if(mod != 172)return false;
			// Team battles only.
			if(p.stage == null)return false;
			if(!p.stage.isTeamBattle())return false;
			if(arg == null || !(arg instanceof Object[]))return false;
			Object[] data = (Object[])arg;
			if(data.length < 2 || !(data[0] instanceof PlayerModel) || (!(data[1] instanceof float[])))return false;
			PlayerModel pm = (PlayerModel)data[0];
			float[] rate = (float[])data[1];
			if(pm.getGroup() != p.getGroup() || pm.getID() == p.getID())return false;
			// Multiplies into the rate, so cuts stack: 0.8×0.9.
			rate[0] *= (1.0f - 0.01f*a.val);
			return true;
		}
	}
	// AvoidAttack(アイテム以外の処理に依存) 攻撃を指定の回数そらす
	public static class AvoidAttack extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		int avoidnum;
		String key,efxscp,avoidscp,brokenscp,abilitykey;

		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				// The script is "key,effect,avoid script,broken script,ability key".
				String[] s = a.script.split(",");
				key   = s[0];
				if(s.length>=2)efxscp   = s[1];
				if(s.length>=3)avoidscp = s[2];
				if(s.length>=4)brokenscp= s[3];
				if(s.length>=5)abilitykey = s[4];
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			// The avoid count is sent as one byte.
			out.writeByte(avoidnum);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			super.readExternal(in);
			avoidnum = in.readByte();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 121){
				// -1 means all avoids are used up.
				if(avoidnum == -1)return false;
				if(RaldelinUtil.isEmpty(key))return false;
				// Only the server answers.
				if(!(p.getStage().isServer())){
					return false;
				}
				// 引数の先頭がtrueなら攻撃をそらさず、0を付けて通知のみ行う
				if(arg != null && (arg instanceof Object[])){
					Object[] obj = (Object[])arg;
					if(obj.length > 0 && obj[0] != null && obj[0] instanceof Boolean && (Boolean)obj[0]){
						Object[] o = new Object[3];
						o[0] = mod;
						o[1] = key;
						o[2] = 0;
						p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
						return true;
					}
				}
				// A 100 ms avoid and event 115 with {mod, key}; the count advances in resetArgi,
				// not here.
				p.avoidAttack(100);
				Object[] o = new Object[2];
				o[0] = mod;
				o[1] = key;
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
				return true;
			}
			return false;
		}

		@Override
		public void resetArgi(int mod, String k) {
			if(mod == 121){
				if(RaldelinUtil.isEmpty(key))return;
				if(key.equals(k)){
					// val is the number of avoids. For example val 3: the third avoid plays the
					// broken script and ends the effect.
					boolean last = ++avoidnum >= a.val;
					avoidView(last ? brokenscp : avoidscp);
					if(last){
						if(p.getStage().isServer()){
							finish();
						}
						avoidnum = -1;
					}
				}
			}
		}

		@Override
		public void setArgi(int mod, String k, int argi) {
			if(mod == 121){
				if(RaldelinUtil.isEmpty(key) || !key.equals(k))return;
				avoidView(brokenscp);
				if(p.getStage().isServer()){
					finish();
				}
				avoidnum = -1;
			}
		}

		@Override
		public void updateView(){
			if(avoidnum == -1)return;
			if(RaldelinUtil.isEmpty(efxscp))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(efxscp) == null &&
						pv.pvkgl.getKMethod(efxscp) == null ){
						return;
					}
					pv.kglScript(efxscp);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		public void avoidView(String scp){
			if(RaldelinUtil.isEmpty(scp))return;
			if(p instanceof PlayerViewModel){
				PlayerViewModel pv = (PlayerViewModel)p;
				if(pv.kgl == null)return;
				if(pv.pvkgl == null)return;

				if( pv.kgl.getKMethod(scp) == null &&
					pv.pvkgl.getKMethod(scp) == null ){
					return;
				}
				pv.kglScript(scp);

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}

		@Override
		public void finish() {
			// Sends its ability key and values unless used up or without a key.
			if(avoidnum == -1 || RaldelinUtil.isEmpty(abilitykey))return;
			Object[] o = new Object[3];
			o[0] = a.maxhealval;
			o[1] = abilitykey;
			o[2] = a.recoverytime;
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
		}

	}//AvoidAttack

	/**
	 * StatusModifier 、 キルで能力アップ
	 * flags 対象の能力
	 * 0x1:力アップ
	 * 0x2:技アップ
	 * 0x4:速さアップ
	 * 0x8:ジャンプアップ
	 * 0x10:防御アップ
	 * interval 視覚エフェクトの実行間隔
	 * maxhealval 最大累積数(0で制限なし)
	 * recoverytime 能力アップの有効時間(経過後に自動リセット)
	 * script キー,視覚エフェクト用script(累積数毎)
	 */
	public static class KillStatusUp extends StatusModifier {
		public static final int DEFAULT_INTERVAL = 1000;
		int nexttime;
		String key;
		String[] scp;
		/**
		 * Each entry is {amount, expiry time}.
		 */
		ArrayList<int[]> status;// 0:value 1:limit time
		
		public KillStatusUp(){
			// The list exists before readExternal or updateVariable replace it.
			status = new ArrayList<int[]>(); 
		}
		
		public void start(PlayerModel _p){
			super.start(_p);
			reset();
		}

		public void reset(){
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				key   = s[0];
				if(s.length > 1){
					scp = new String[s.length-1];
					for(int i=0;i<scp.length;i++){
						scp[i] = s[i+1];
					}
				}
			}
			// Reapplies every stored amount to the flagged stats.
			boolean update = false;
			for(int i=0;i<status.size();i++){
				int[] s = status.get(i);
				if(s == null)continue;
				// フラグ付けされたら加算
				if((a.flags & 0x1) != 0){
					p.psd.STR += s[0];
					update = true;
				}
				if((a.flags & 0x2) != 0){
					p.psd.TEC += s[0];
					update = true;
				}
				if((a.flags & 0x4) != 0){
					p.psd.SPD += s[0];
					update = true;
				}
				if((a.flags & 0x8) != 0){
					p.psd.JMP += s[0];
					update = true;
				}
				if((a.flags & 0x10) != 0){
					p.psd.DEF += s[0];
					update = true;
				}
			}
			if(update)p.updateStatus();
		}
		@Override
		public void updateVariable(StatusModifier m){
			if(!(m instanceof KillStatusUp))return;
			// Copies the list, then reapplies it.
			status = new ArrayList<int[]>(((KillStatusUp)m).status);
			reset();
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			super.writeExternal(out);
			// The list is written as one object after the base fields.
			out.writeObject(status);
		}

		@SuppressWarnings("unchecked")
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			super.readExternal(in);
			status = (ArrayList<int[]>)in.readObject();
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 122){
				// No key, no gain.
				if(RaldelinUtil.isEmpty(key))return false;
				Object[] o = new Object[3];
				o[0]=mod;
				o[1]=key;
				int power = arg instanceof PlayerModel ? (!((PlayerModel)arg).isNPC() ? 100 : 50) : 0;// CPUを倒す場合低めに設定
				// A non-player arg gives 0 and is refused. For example val 7 against an NPC rounds
				// 3.5 to 4.
				int value = Math.round(0.01f * power * a.val);
				if(value <= 0)return false;
				o[2] = value;
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, o));
			}
			// Returns false even after sending.
			return false;
		}

		@Override
		public void setArgi(int mod, String k, int argi) {
			// Adds the gain to the flagged stats and records an expiry of now+recoverytime.
			if(mod == 122){
				if(RaldelinUtil.isEmpty(key) || !key.equals(k))return;
				
				boolean update = false;
				// フラグ付けされたら加算
				if((a.flags & 0x1) != 0){
					p.psd.STR += argi;
					update = true;
				}
				if((a.flags & 0x2) != 0){
					p.psd.TEC += argi;
					update = true;
				}
				if((a.flags & 0x4) != 0){
					p.psd.SPD += argi;
					update = true;
				}
				if((a.flags & 0x8) != 0){
					p.psd.JMP += argi;
					update = true;
				}
				if((a.flags & 0x10) != 0){
					p.psd.DEF += argi;
					update = true;
				}
				if(update){
					status.add(new int[]{argi, p.getTime() + a.recoverytime});
					// Over the maxhealval cap, the oldest entry is dropped.
					if(isOverSize()){
						resetStatus(0, false);
					}
					p.updateStatus();
				}
			}
		}
		
		
		
		@Override
		public void updateView(){
			// Expiry runs here except on a local server, where update does it.
			if(!isLocalServer()){
				resetStatus();
			}
			int count = status.size();
			if(scp == null || scp.length == 0 || count == 0)return;
			// Picks a script by stack count, capped at the last. For example 3 scripts and count 5
			// give the third.
			String gfx = scp[count >= scp.length ? scp.length-1 : count-1];
			if(RaldelinUtil.isEmpty(gfx))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					if( pv.kgl.getKMethod(gfx) == null &&
						pv.pvkgl.getKMethod(gfx) == null ){
						return;
					}
					pv.kglScript(gfx);
				}

				int _interval = DEFAULT_INTERVAL;
				if(a.interval != 0){
					_interval = a.interval;
				}
				nexttime = p.getTime() + _interval;
			}
		}
		
		@Override
		public boolean update(){
			// Expired entries are removed before the time check.
			resetStatus();
			return super.update();
		}
		
		private boolean isOverSize(){
			// 制限をかけない場合0
			if(a.maxhealval == 0)return false;
			if(status.size() <= a.maxhealval)return false;
			return true;
		}
		
		private void resetStatus(int idx, boolean upd){
			boolean update = false;
			int[] s = status.get(idx);
			// An expiry of 0 is never removed.
			if(s == null)return;
			if(s[1] == 0)return;
			// フラグ付けされたもののみ解除
			if((a.flags & 0x1) != 0){
				p.psd.STR -= s[0];
				update = true;
			}
			if((a.flags & 0x2) != 0){
				p.psd.TEC -= s[0];
				update = true;
			}
			if((a.flags & 0x4) != 0){
				p.psd.SPD -= s[0];
				update = true;
			}
			if((a.flags & 0x8) != 0){
				p.psd.JMP -= s[0];
				update = true;
			}
			if((a.flags & 0x10) != 0){
				p.psd.DEF -= s[0];
				update = true;
			}
			status.remove(idx);
			if(update && upd)p.updateStatus();
		}

		private void resetStatus(){// int[0]:value,int[1]:limit time
			boolean update = false;
			// Removes expired entries and recomputes status once.
			for(int i=0;i<status.size();i++){
				int[] s = status.get(i);
				if(s == null)continue;
				if(s[1] == 0)continue;
				// フラグ付けされたものが、時間経過解除
				if(p.getTime() >= s[1]){
					if((a.flags & 0x1) != 0){
						p.psd.STR -= s[0];
						update = true;
					}
					if((a.flags & 0x2) != 0){
						p.psd.TEC -= s[0];
						update = true;
					}
					if((a.flags & 0x4) != 0){
						p.psd.SPD -= s[0];
						update = true;
					}
					if((a.flags & 0x8) != 0){
						p.psd.JMP -= s[0];
						update = true;
					}
					if((a.flags & 0x10) != 0){
						p.psd.DEF -= s[0];
						update = true;
					}
					status.remove(i);
				}
			}
			if(update)p.updateStatus();
		}
		
		/**
		 * True when the stage is both server and client.
		 */
		private boolean isLocalServer(){
			if(p.getStage().isServer()){
				if(p.getStage().isClient()){
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean resetEnabled() {
			return true;
		}
	}
	
	
	// RestrictAction(プレイヤの機動を制限) 自分の動作を制限させる
	public static class RestrictAction extends StatusModifier {
		String startscp, endscp;
		boolean update;
		int effecttype;
		int starttime;
		int nexttime;
		int scptime;
		int scptime_f;
		boolean firstexec;
		
		public void start(PlayerModel _p){
			super.start(_p);
			reset();
			// Mode 0 shows the accessory a.val and plays the start script.
			if(effecttype == 0){
				p.updatePlayerViewData();
				p.startScript(startscp);
			}
		}

		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod == 123){// アビリティパラメータのフラグで制限する動作を指定
				// a.flags is a mask of restricted actions; any overlap restricts.
				if((flags & a.flags) != 0)return true;
				return false;
			}
			return false;
		}

		@Override
		public void updateView(){
			// Mode 0 refreshes the view once after the keyframe; mode 1 plays endscp once, then
			// loops startscp after the delay.
			if(effecttype == 0){
				if(p.getRunningKFrame() != null)return;
				if(!update){
					p.updatePlayerViewData();
					update = true;
				}
			}else if(effecttype == 1){
				if(!firstexec && RaldelinUtil.isNotEmpty(endscp)){
					updateViewExec(endscp);
					firstexec = true;
				}else if(scptime_f == 0 || (p.getTime() - starttime > scptime_f)){
					updateViewExec(startscp);
				}
			}
		}
		
		/**
		 * Runs the script unchecked once per interval.
		 */
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){

				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					if(pv.kgl == null)return;
					if(pv.pvkgl == null)return;

					pv.kglScript(s);
				}

				int interval = 1000;
				if(scptime != 0){
					interval = scptime;
				}
				nexttime = p.getTime() + interval;
			}
		}


		@Override
		public void reset() {
			// The mode comes from a.maxhealval.
			effecttype = a.maxhealval;
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				startscp = s[0];
				if(s.length > 1)endscp = s[1];
			}
			if(effecttype == 0){
				p.pvd.addViewAccs(a.val);
			}else if(effecttype == 1){
				scptime = a.interval & 0xFFFF;		// 下位16bitは実行間隔
				scptime_f= (a.interval >>> 16) & 0xFFFF;	// 上位16bitは経過時間
			}
		}

		@Override
		public void finish() {
			finish(false);
		}
		
		@Override
		public void finish(boolean interrupt){
			// Mode 1 needs no teardown.
			if(effecttype == 1)return;
			p.avoidAttack(200);
			if(p.stage.isServer()){
				p.releaseCarryItem(5.0f,2,"hit_bc");
			}
			p.pvd.removeViewAccs(a.val);
			p.updatePlayerViewData();
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}

	}//RestrictAction


	// EquipCopy 一時的に装備をコピーするアビリティ
	public static class EquipCopy extends StatusModifier {
		String endscp;
		/**
		 * -1 keeps the player's own part.
		 */
		int head = -1, face = -1, body = -1, deco = -1, accs = -1, skin = -1;
		boolean avatarchanged;
		
		public void start(PlayerModel _p){
			super.start(_p);
			// If the avatar is already changed, nothing is copied.
			if(changeAvatarCheck())return;
			reset();
		}

		public void reset(){
			// a.style gives head, face, body, deco, accessory and skin.
			if( a.style != null && a.style.length >= 6 ){
				head = a.style[0];
				face = a.style[1];
				body = a.style[2];
				deco = a.style[3];
				accs = a.style[4];
				skin = a.style[5];
				if(head != -1){
					p.pvd.head = (short)head;
				}
				if(face != -1){
					p.pvd.face = (short)face;
				}
				if(body != -1){
					p.pvd.body = (short)body;
				}
				if(deco != -1){
					p.pvd.deco = (short)deco;
				}
				if(accs != -1){
					AccessoryData ad = GameSetting.getSetting().getAccs(accs);// アクセサリから取得
					// An accessory that changes avatar parts copies its overrides; otherwise the
					// overrides are cleared to -1.
					if(isChangeAvatarAccs(ad)){
						// The view accessory is added only if not already worn.
						if(p.psd.accs != accs){
							p.pvd.addViewAccs((short)accs);
						}
						p.pvd.c_head  = ad.c_head;
						p.pvd.c_face  = ad.c_face;
						p.pvd.c_body  = ad.c_body;
						p.pvd.c_deco  = ad.c_deco;
					}else{
						p.pvd.c_head  = -1;
						p.pvd.c_face  = -1;
						p.pvd.c_body  = -1;
						p.pvd.c_deco  = -1;
					}
				}
				if(skin != -1){
					p.pvd.skin = skin;
				}
				
				p.updatePlayerViewData();
				p.updateMatrix();
				p.updateBounds();
			}
			
			if(RaldelinUtil.isNotEmpty(a.script)){
				String[] s = a.script.split(",");
				endscp = s[0];
			}
		}

		@Override
		public boolean update(){
			changeAvatarCheck();
			return super.update();
		}
		@Override
		public void updateView(){
			changeAvatarCheck();
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			return false;
		}

		@Override
		public void finish() {
			finish(false);
		}
		
		@Override
		public void finish(boolean interrupt){
			// After an avatar change, restoring is skipped.
			if(avatarchanged)return;
			p.avoidAttack(200);
			if(p.stage.isServer()){
				p.releaseCarryItem(5.0f,2,"hit_bc");
			}
			UserInfo ui = p.getUserInfo();
			if(ui==null)return;
			// Restores parts from user info and the worn accessory.
			p.pvd.set(ui.head,ui.face,ui.body,ui.deco, (short)p.psd.accs, ui.skin);
			p.pvd.removeViewAccs((short)accs);
			p.updatePlayerViewData();
			p.updateMatrix();
			p.updateBounds();
			if(interrupt)return;
			boolean b = p.startScript(endscp);
			if(!b){
				p.recoverPlayer();
			}
			p.lockactioninterrupt = true;
		}

		/**
		 * Once true, the flag stays set.
		 */
		private boolean changeAvatarCheck(){
			NPCInfo n = GameSetting.getSetting().getNPCInfo(p.psd.special);
			if((p.psd.special != 0 && n.changeavatar)
					|| (p.psd.specialview != null)){
				avatarchanged = true;
				return true;
			}
			return false;
		}

		private boolean isChangeAvatarAccs(AccessoryData ad){
			if(ad == null)return false;
			if(ad.c_head == -1 && ad.c_face == -1 && ad.c_body == -1 && ad.c_deco == -1)return false;
			return true;
		}
		
	}//EquipCopy
    
    /**
     * 攻撃をそらす.
     * 種別127で、フラグがvalと一致すれば有効とする.
     */
    public static class DeviateAttack extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	
    	public void start(PlayerModel _p) {
    		super.start(_p);
    	}
    	
    	public boolean modify(int mod,int flags,Object arg){
            // True when flags equals a.val.
            if(mod==127){
                if(flags==a.val)
                    return true;
            }
            return false;
    	}
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    }
    
    /**
     * 挑発状態.
     * 種別125の問い合わせに常に有効を返し、scriptの演出を一定間隔で再生する.
     */
    public static class Provoke extends StatusModifier{
    	public static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	@Override
    	public boolean modify(int mod,int flags,Object arg){
            // Always answers true on 125.
            if(mod==125)
                return true;
            return false;
    	}
    	
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    }
    /**
     * 時限ダメージ.
     * recoverytimeごとにval回、自分にダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キー、
     * 接続モデル、開始スクリプト、アイテムキー、開始演出の順.
     */
    public static class LagDamage extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	/**
    	 * count counts landed hits, endcount the hits needed, clientcnt the client-side hits and
    	 * phase 1 the finished state.
    	 */
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	boolean gfxdisable;
    	boolean firstexec;
    	AmpedModel attacker;

        KGLScriptModel scm;
		String startscp;
		String startefx;
		String itemkey;

    	@Override
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    		// The start script runs only if present.
    		if(startscp!=null&&p.getKMethod(startscp)!=null){
    			p.startScript(startscp);
    		}
    	}
    	@Override
    	public void reset() {
    		init();
    		attacker = p.attackedModel;
    	}
    	void init(){
            // The first hit comes a.recoverytime after start.
            nexttime = p.getTime() + a.recoverytime;
            phase = 0;
            endcount = a.val;
            
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
                if(s.length>3){
                	// The fourth part names a model connected to the player; an earlier one is
                	// killed, and "start_mark" plays when the player has a mark model.
                	ScriptModelData smd = (ScriptModelData) ResourceManager.getContent(s[3]);
                	if(smd!=null&&p instanceof PlayerViewModel){
                    	PlayerViewModel pv = (PlayerViewModel)p;
                    	if(pv.kgl!=null){
                            if(scm!=null) scm.kill();
                            scm = new KGLScriptModel();
                            scm.extmat = new Matrix();
                            scm.setData(smd);
                            scm.lock = true;
                            scm.setConnectVisible(true);
                            pv.kgl.addConnection(scm);
                            if(pv.markkgl!=null&&scm.getKMethod("start_mark")!=null)
                                scm.startScript("start_mark");
                            else
                                scm.startScript("start");
                    	}
                	}
                }
                if(s.length>4) startscp=s[4];
                // The item key gets the player id appended, for example "bomb12".
                if(s.length>5) itemkey=s[5]+p.getID();
                if(s.length>6) startefx=s[6];
            }
            
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		// Not due yet.
    		if(p.getTime()<nexttime) return true;
    		// During a non-technique keyframe the hit waits one second.
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		boolean bp;
    		switch(phase){
    		case 0:
                // Damage is credited to the recorded attacker, or to the player itself.
                AmpedModel am = (attacker!=null)?attacker:p;
                Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                
                BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                // Each hit does a fixed a.maxhealval.
                ap.damage = a.maxhealval;
                ap.groggydamage = 0;
                ap.ignoredefence = true;
                ap.ignoreguard = true;
                ap.teamattack = true;
                ap.selfhit = true;
                ap.nopressure = true;
                ap.hitscp = dmgscp;
                ap.hitefx = -1;
    			bp = p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
    					w, am,a.flags == 1);
    			// A refused hit is retried in one second.
    			if(!bp) {
        			nexttime = p.getTime() + RECHECK_TIME;
    				return true;
    			}
    			p.avoidAttack(200);

    			// After endcount hits, one second later update ends the effect.
    			if(++count>=endcount){
                    nexttime = p.getTime() + RECHECK_TIME;
    				phase = 1;
    			}else{
                    nexttime = p.getTime() + a.recoverytime;
    			}
    			return true;
    		default:
    			return false;
    		}
    	}
    	public void updateView() {
            // Visuals stop when disabled and the client count is reached.
            if(gfxdisable&&clientcnt>=endcount) return;
            String tmpscp;
            if(!firstexec&&RaldelinUtil.isNotEmpty(startefx)){
            	tmpscp = startefx;
            	firstexec = true;
            }else
            	tmpscp = efxscp;
            if(RaldelinUtil.isEmpty(tmpscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(tmpscp)==null&&pv.pvkgl.getKMethod(tmpscp)==null&&
                			pv.checkScript(tmpscp)==null)
                		return;
                	pv.kglScript(tmpscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==126){
    			// A matching key sets gfxdisable from flags and fades the model out.
    			if(arg instanceof String){
    				String k = (String)arg;
    				if(k.equals(key)){
    					gfxdisable = flags==1;
    		            if(scm!=null&&scm.getKMethod("fadeout")!=null)
    		            	scm.startScript("fadeout");
    				}
    			}else if(arg instanceof Integer){
    				// An Integer is a method id; matching the damage script counts a client hit.
    				if(RaldelinUtil.isNotEmpty(dmgscp)&&((Integer)arg).intValue() == p.getKMethodID(dmgscp))
    					clientcnt++;
    			}
    		}
    		return false;
    	}
    	public void finish() {
    		finish(false);
    	}
        /**
         * Kills the model and breaks the keyed item.
         */
        public void finish(boolean interrupt) {
        	if(scm!=null)
        		scm.kill();
            processItemBroken(itemkey);
        }
        @Override
		public void resetPlayer() {
        	finish(true);
		}
        
        /**
         * 指定したキーのアイテムを破裂させる.
         */
        protected void processItemBroken(String itemkey){
            // On the server, finds the item with this limit key and runs its "broken" script
            // unless locked; the scan stops at the first null.
            if(itemkey==null||itemkey.length()==0) return;
            // サーバ側のみ
            if(p.getStage()==null||!p.getStage().isServer()) return;
            
            // アイテムをlimitkeyで検索
            AmpedModel[] am = p.getStage().getItemModels();
            if(am==null) return;
            for(int i=0;i<am.length;i++){
            	if(am[i]==null)
            		break;
            	if(am[i] instanceof ItemModel){
            		ItemModel im = (ItemModel)am[i];
                    if(itemkey.equals(((ItemModel)am[i]).limitkey)){
                        // "broken"を実行
                        if(im.getKMethod("broken")!=null&&!im.lockscript){
                            ItemScriptEvent e = ItemScriptEvent.create(im,im.getKMethod("broken").idx,0,null);
                            p.getStage().sendEvent(e);
                        }
                        break;
                    }
            	}
            }
        }
    }
    /**
     * 伝染ダメージ.
     * 種別175で通知された攻撃元ごとに数え、その数に応じたダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キー、
     * 演出の段階数の順.
     */
    public static class LagDamage2 extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	int gfxnum;
    	boolean gfxdisable;
    	int attackid,totalattackcount;
    	boolean firstexec;
    	AmpedModel attacker;
    	/**
    	 * Maps attacker id to count; it starts with a.flags.
    	 */
    	HashMap attackcount;

        KGLScriptModel scm;
		String startscp;
		String startefx;

    	@Override
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}
    	@Override
    	public void reset() {
    		init();
    		attacker = p.attackedModel;
    	}
    	void init(){
            nexttime = p.getTime() + a.recoverytime;
            phase = 0;
            endcount = 1;
            attackid=0;
            gfxnum=0;
            totalattackcount=0;
            attackcount = new HashMap();
            // The ability's attacker starts the map with count 1.
            attackcount.put(new Integer(a.flags), new Integer(1));
            
            
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
                // The fourth part is the visual level count.
                if(s.length>3) gfxnum=Integer.parseInt(s[3]);
            }
            
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		// A pending attacker skips the wait.
    		if(attackid==0&&p.getTime()<nexttime) return true;
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		if(attackid==0){
    			// With none pending, takes a key from the map; HashMap order is unspecified.
    			Set kset = attackcount.keySet();
    			if(kset.size()==0) return true;
    			Iterator itr = kset.iterator();
    			if(!itr.hasNext()) return true;
    			attackid = ((Integer)itr.next()).intValue();
    			totalattackcount = 1;
    		}
    		boolean bp;
    		switch(phase){
    		case 0:
    			if(attackid>0){
                    attackid=0;
                    AmpedModel am = (attacker!=null)?attacker:p;
                    Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                    
                    BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                    // Damage is maxhealval times the attack count.
                    ap.damage = a.maxhealval*totalattackcount;
                    ap.ignoredefence = true;
                    ap.ignoreguard = true;
                    ap.teamattack = true;
                    ap.selfhit = true;
                    ap.nopressure = true;
                    ap.hitscp = dmgscp;
                    ap.hitefx = -1;
        			bp = p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
        					w, am,a.flags == 1);
        			if(!bp) {
            			nexttime = p.getTime() + RECHECK_TIME;
        				return true;
        			}
        			p.avoidAttack(200);
    			}

    			// endcount is the number of distinct attackers.
    			if(++count>=endcount){
                    nexttime = p.getTime() + RECHECK_TIME;
    				phase = 1;
    			}else{
                    nexttime = p.getTime() + a.recoverytime;
    			}
    			return true;
    		default:
    			return false;
    		}
    	}
    	public void updateView() {
            if(gfxdisable&&clientcnt>=endcount) return;
            String tmpscp;
            if(!firstexec&&RaldelinUtil.isNotEmpty(startefx)){
            	tmpscp = startefx;
            	firstexec = true;
            }else
            	tmpscp = efxscp+(gfxnum==0?"":(""+((totalattackcount>gfxnum)?gfxnum:totalattackcount)));
            if(RaldelinUtil.isEmpty(tmpscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(tmpscp)==null&&pv.pvkgl.getKMethod(tmpscp)==null&&
                			pv.checkScript(tmpscp)==null)
                		return;
                	pv.kglScript(tmpscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==175){
    			if(arg instanceof String){
    				String k = (String)arg;
    				String k2[]=k.split(",");
    				// Only the first comma part is compared.
    				if(k2[0].equals(key)){
    	                totalattackcount++;
			            if(scm!=null&&scm.getKMethod("fadeout")!=null)
			            	scm.startScript("fadeout");
                        if(flags<0){    // 登録済みの攻撃元ならダメージを発生させる
                			// Negative flags trigger damage for a known attacker; other values
                			// register an attacker.
                			int pid = flags*(flags<0?-1:1);
                            Object o = attackcount.get(new Integer(pid));
                			if(o!=null)
                				attackid=flags*-1;
                        }else{    // 追加
                			int pid = flags*(flags<0?-1:1);
                    		Object o = attackcount.get(new Integer(pid));
                    		// Updates the count and endcount.
                    		attackcount.put(new Integer(pid), new Integer((o==null)?1:(((Integer)o).intValue()+1)));
                    		endcount = attackcount.size();
                        }
    				}
    			}
    		}
    		return false;
    	}
    	public void finish() {
    		finish(false);
    	}
        public void finish(boolean interrupt) {
        	if(scm!=null)
        		scm.kill();
        }
        @Override
		public void resetPlayer() {
        	finish(true);
		}
    }
    /**
     * グロッキー時のダメージ.
     * グロッキーになってから一定間隔でval回ダメージを与える.
     * scriptはカンマ区切りで、ダメージ時スクリプト、演出スクリプト、キーの順.
     */
    public static class GroggyAttacked extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	private static final int RECHECK_TIME = 100;
    	private static final int LAST_WAIT_TIME = 1000;
    	String dmgscp = "hit_nop";
    	String efxscp;
    	String key;
    	int phase,nexttime,count,clientcnt,endcount;
    	int efxtime;
    	boolean gfxdisable;
    	int attackerid;
    	
    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}

    	public void reset() {
    		init();
    		if(p.attackedModel instanceof ItemModel){
    			// The attacker id is an item's parent, a player's id, or -1.
    			attackerid=((ItemModel)p.attackedModel).getParentID();
    		}else if(p.attackedModel instanceof PlayerModel){
    			attackerid=p.attackedModel.getID();
    		}else
    			attackerid=-1;
    	}
    	void init(){
            nexttime = p.getTime() + RECHECK_TIME;
            // Phase 1 waits for groggy.
            phase = 1;
            endcount = a.val;
            if(RaldelinUtil.isNotEmpty(a.script)){
                String[] s = a.script.split(",");
                dmgscp = s[0];
                if(s.length>1) efxscp=s[1];
                if(s.length>2) key=s[2];
            }
    	}
    	public boolean update() {
            if(p.isDead()) return false;
    		// On groggy, the first hit is due in 50 ms.
    		if(phase==1&&p.isGroggy()){
    			nexttime=p.getTime() + RECHECK_TIME/2;
    			phase=0;
    		}
    		if(nexttime>p.getTime()) return true;
    		if(p.kframe!=null&&p.currenttech==null){
    			nexttime = p.getTime() + RECHECK_TIME;
    			return true;
    		}
    		switch(phase){
    		case 0:
                Vector3D w = p.rot.transform(new Vector3D(0,0,-1));
                
                BasicAttack ap = new BasicAttack(0.3f,100,0.01f);
                // A fixed amount, repeated val times 100 ms apart.
                ap.damage = a.maxhealval;
                ap.groggydamage = 0;
                ap.ignoredefence = true;
                ap.ignoreguard = true;
                ap.teamattack = true;
                ap.selfhit = true;
                ap.nopressure = true;
                ap.hitscp = dmgscp;
                ap.hitefx = -1;
    			if(!p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos),
    					w,p.attackedModel,a.flags==1)){
        			nexttime = p.getTime() + RECHECK_TIME;
    				return true;
    			}
    			p.avoidAttack(200);
    			
    			// After the last hit a one-second wait, then phase 2 ends.
    			if(++count>=endcount){
                    nexttime = p.getTime() + LAST_WAIT_TIME;
    				phase = 2;
    			}else{
                    nexttime = p.getTime() + RECHECK_TIME;
    			}
    			return true;
    		case 2:
    			return false;
    		default:
    			// While waiting, the normal expiry applies.
    			return super.update();
    		}
    	}
    	public void updateView() {
            if(gfxdisable&&clientcnt>=endcount) return;
            if(RaldelinUtil.isEmpty(efxscp)) return;
            if (p.getTime() >= efxtime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(efxscp)==null&&pv.pvkgl.getKMethod(efxscp)==null
                			&&pv.checkScript(efxscp)==null)
                		return;
                	pv.kglScript(efxscp);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
            	efxtime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		return false;
    	}
    	public int getArgi(int mod,String k){
    		// Reports the attacker id.
    		if(mod==163&&k.equals("attackerid"))
    			return attackerid;
    		return -1;
    	}
    }
    /**
     * ジャンプ回数の増加.
     * 状態が変わるたびにプレイヤーのステータスを更新する.
     */
    public static class JumpCountUp extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;

    	public void start(PlayerModel _p) {
    		super.start(_p);
    		reset();
    	}
    	public void reset() {
    		// Recomputes status each time.
    		p.updateStatus();
    	}
    	public void resetAfterProcess() {
    		reset();
    	}
    	public void resetPlayer() {
    		reset();
    	}
    	public void finish(){
    		reset();
    	}
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		return false;
    	}
    }
    /**
     * 特定の攻撃元からのダメージ倍率を上げる.
     * 種別129でflagsが一致すれば、倍率を1+val%にする.
     */
    public static class DamageUpFromAttacker extends StatusModifier{
    	private static final int DEFAULT_INTERVAL = 1000;
    	int nexttime;
    	public void updateView() {
    		if(RaldelinUtil.isEmpty(a.script)) return;
    		if (p.getTime() >= nexttime) {
                if(p instanceof PlayerViewModel){
                	PlayerViewModel pv = (PlayerViewModel)p;
                	if(pv.kgl==null||pv.pvkgl==null) return;
                	if(pv.kgl.getKMethod(a.script)==null&&pv.pvkgl.getKMethod(a.script)==null)
                		return;
                	pv.kglScript(a.script);
                }
                int _interval = DEFAULT_INTERVAL;
                if(a.interval!=0) _interval = a.interval;
    			nexttime = p.getTime() + _interval;
            }
    	}
    	public boolean modify(int mod,int flags,Object arg){
    		if(mod==129){
    			// flags must equal a.flags.
    			if(a.flags != flags)
    				return false;
    			if(arg!=null&&arg instanceof float[]){
    				((float[])arg)[0] = (1f + 0.01f * a.val);
    				return true;
    			}else{
    				return false;
    			}
    		}
    		return false;
    	}
    }

	/** 連携 */
	public static class Connection extends StatusModifier
	{
		private static final int DEFAULT_INTERVAL = 1000;

		int nexttime;

		/** 連携相手 */
		int partnerid = -1;
		
		/** 距離 */
		float length = -1.0f;

		/** 相手の能力値 */
		int enemyval = -1;

		String conscp;
		String startscp;
		String endscp;
		
		boolean first = false;

		public void updateView()
		{
			// Plays the start script once, if the script has two or more parts.
			if (first) {
				if (RaldelinUtil.isEmpty(startscp)) return;
				if (p.getTime() < nexttime) return;
				first = false;
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(startscp) == null &&
						pv.pvkgl.getKMethod(startscp) == null &&
						pv.checkScript(startscp) == null) return;
					pv.kglScript(startscp);
				}
			} else {
				if (RaldelinUtil.isEmpty(conscp)) return;
				if (p.getTime() < nexttime) return;
				if (p instanceof PlayerViewModel) {
					// Prints the name and scripts each loop.
					System.out.println(new StringBuilder(String.valueOf(p.userinfo.name)).append(" startscp:")
						  .append(startscp).append(" endscp:").append(endscp).toString());
					
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(conscp) == null &&
						pv.pvkgl.getKMethod(conscp) == null &&
						pv.checkScript(conscp) == null) return;
					pv.kglScript(conscp);
				}
			}

			// Both branches reschedule the visual.
			nexttime = p.getTime() + ((a.interval != 0) ? a.interval : DEFAULT_INTERVAL);
		}

		public void start(PlayerModel player)
		{
			super.start(player);
			// 効果範囲はmaxhealvalの1/10
			if (a.maxhealval != 0) {
				// For example maxhealval 50 gives 5.0.
				length = a.maxhealval / 10.0f;
			}
			if (a.recoverytime != 0) {
				enemyval = a.recoverytime;
			}

			if (RaldelinUtil.isNotEmpty(a.script)) {
				final String[] s = a.script.split(",");
				if (s == null || s.length < 2) {
					conscp = a.script;
				} else {
					conscp = s[0];
					startscp = s[1];
					if (s.length >= 3) {
						endscp = s[2];
					}
					first = true;
				}
			}
		}

		public boolean update()
		{
			// Skips distance, so a far partner only loses the bonus.
			if (!checkPartner(false)) return false;

			return super.update();
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 171) return false;
			if (arg == null || !(arg instanceof float[])) return false;
			final float[] ablilityrate = (float[])arg;

			if (!checkPartner()) {
				return false;
			}

			// Attacker side: the id must equal a.flags, with a teammate partner. For example val
			// 20 gives ×1.2.
			if (flags == 0 && a.flags == p.getID() && checkGroup()) {
				// 自分が攻撃側
				// 攻撃力アップ
				ablilityrate[0] *= (100 + a.val) / 100.0f;
				return true;
			} else if (flags == 1 && a.flags != p.getID()) {
				// 自分が防御側
				if (checkGroup()) {
					// 防御力アップ
					ablilityrate[0] *= (100 + a.val) / 100.0f;
				} else {
					// 攻撃力ダウン
					final int v = enemyval > 0 ? enemyval : a.val;
					// For example v 30 gives ×0.7.
					ablilityrate[0] *= 2.0f - (100 + v) / 100.0f;
				}
				return true;
			}
			return false;
		}

		public void resetPlayer()
		{
			finish(true);
		}

		public void finish()
		{
			finish(false);
		}

		public void finish(boolean interrupt)
		{
			if (!RaldelinUtil.isNotEmpty(endscp)) return;
			if (p instanceof PlayerViewModel) {
				// スクリプト
				PlayerViewModel pv = ((PlayerViewModel)p);
				if (pv.kgl == null || pv.pvkgl == null ) return;
				if (pv.kgl.getKMethod(endscp) == null &&
					pv.pvkgl.getKMethod(endscp) == null &&
					pv.checkScript(endscp) == null) return;
				pv.kglScript(endscp);
			}
		}

		/** 連携相手かどうかの判定 */
		public boolean checkPartner()
		{
			return checkPartner(true);
		}

		public boolean checkPartner(boolean chklength)
		{
			// 死んでいる場合は連携できない
			if (p.isDead()) return false;

			// A cached partner is checked directly.
			if (partnerid != -1) return checkPartnerSub(chklength);

			if (p.getStage() == null) return false;

			AmpedModel[] am = p.getStage().getPlayers();
			if (am != null) {
				am = am.clone();
				for (int i = 0; i < am.length; i++) {
					if (am[i] == null || !(am[i] instanceof PlayerModel)) continue;
					if (((PlayerModel)am[i]).getID() == p.getID()) continue;

					final StatusModifier[] mods = ((PlayerModel)am[i]).getStatusModifiers(171);
					if (mods == null || mods.length < 1) continue;

					for (int j = 0; j < mods.length; j++) {
						// Finds an alive other player holding a type-171 modifier with the same
						// a.flags; the partner is cached before the distance check.
						if (mods[j].a.flags ==  a.flags) {
							// 相手が死んでいたら連携しない
							if (((PlayerModel)am[i]).isDead()) continue;
							partnerid = ((PlayerModel)am[i]).getID();
							if (chklength && length > 0) {
								final Vector3D v = new Vector3D(((PlayerModel)am[i]).pos).sub(p.pos);
								if (v.length() > length) return false;
							}
							return true;
						}
					}
				}
			} 
			return false;
		}

		boolean checkPartnerSub()
		{
			return checkPartnerSub(true);
		}

		boolean checkPartnerSub(boolean chklength)
		{
			// The cached partner must still exist, be alive and hold a matching modifier.
			if ( p.stage == null ||
				p.stage.getModel(partnerid) == null ||
				!(p.stage.getModel(partnerid) instanceof PlayerModel))
			{
				return false;
			}
			final PlayerModel partner = (PlayerModel)p.stage.getModel(partnerid);
			// いなくなっていたり死んでいたら連携できない
			if (partner.isDead()) return false;

			final StatusModifier[] mods = partner.getStatusModifiers(171);
			boolean chk = false;
			if (mods == null || mods.length < 1) return false;

			for (int j = 0; j < mods.length; j++) {
				if (mods[j].a.flags ==  a.flags) {
					if (chklength && length > 0) {
						final Vector3D v = new Vector3D(partner.pos).sub(p.pos);
						if (v.length() > length) return false;
					}
					return true;
				}
			}
			return chk;
		}

		public boolean checkGroup()
		{
			if (partnerid == -1) return false;
			if ( p.stage == null ||
				p.stage.getModel(partnerid) == null ||
				!(p.stage.getModel(partnerid) instanceof PlayerModel))
			{
				return false;
			}
			// Team battles only.
			if (!p.stage.isTeamBattle()) return false;

			final PlayerModel partner = (PlayerModel)p.stage.getModel(partnerid);

			if (partner.getGroup() == p.getGroup()) return true;
			return false;
		}

	}

	/** 初心者ダメージカット */
	public static class BeginnerDamageCut extends StatusModifier
	{
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 130) return false;
			if (arg == null || !(arg instanceof float[])) return false;

			float val = a.val;
			// Rank 24 and above gets none.
			if (p.rank >= 24) {
				return false;
			}
			if (p.rank >= 12) {
				// Ranks 12-23 get half. For example val 20 at rank 15 gives 0.9.
				val *= 0.5f;
			}

			((float[])arg)[0] = 1.0f - 0.01f * val;
			return true;
		}
	}

	/** 初心者リングアウト時間短縮 */
	public static class BeginnerRingoutRate extends StatusModifier
	{
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 131) return false;
			if (arg == null || !(arg instanceof int[])) return false;

			float val = a.val;
			if (p.rank >= 24) {
				return false;
			}
			if (p.rank >= 12) {
				// Ranks 12-23 halve the value, for example 3 becomes 1.5 before KMath.fround.
				val *= 0.5f;
			}

			((int[])arg)[0] = KMath.fround(val);
			return true;
		}
	}

	/** 移動反転 */
	public static class MoveReverse extends StatusModifier
	{
		private static final int DEFAULT_INTERVAL = 1000;

		int nexttime;

		public void updateView()
		{
			if (RaldelinUtil.isEmpty(a.script)) return;
			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null ) return;
					if (pv.kgl.getKMethod(a.script) == null &&
						pv.pvkgl.getKMethod(a.script) == null) return;
					pv.kglScript(a.script);
				}

				final int _interval = (a.interval != 0) ? a.interval : DEFAULT_INTERVAL;
				nexttime = p.getTime() + _interval;
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 132) return false;
			// Answers true on 132.
			return true;
		}
	}

	/** 時間経過ヒール */
	public static class DelayHeal extends StatusModifier
	{
		int healtime;
		int healval;
		String gfxscp;
		/**
		 * 0: HP回復
		 * 1: MP回復
		 */
		int healtype;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			// Heals once, a.interval after reset.
			healtime = p.getTime() + a.interval;
			healval = a.val;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				gfxscp = a.script;
			}
			healtype = a.flags;
		}

		public boolean update()
		{
			// The heal ends the effect.
			return !checkHeal();
		}

		private boolean checkHeal()
		{
			if (p.getTime() < healtime) return false;

			if (p.getStage().isServer()) {
				if (healtype == 0) {
					int HP = p.HP;
					if (p.getStage().rule == null) {
						HP += healval;
					} else {
						// A rule adjusts the amount.
						HP += p.getStage().rule.getAddHP(healval, healval);
					}
					p.sendEvent(BasicAmpedEvent.create(p.getID(), 34, HP));
				} else if (healtype == 1) {
					// MP is kept at 0 or more.
					p.sendEvent(BasicAmpedEvent.create(p.getID(), 35, Math.max(0, p.MP + healval)));
				}
			} 
			return true;
		}

		public void finish()
		{
			finish(false);
		}

		public void finish(boolean interrupt)
		{
			// The visual plays only on a normal finish.
			if (interrupt) return;

			if (RaldelinUtil.isEmpty(gfxscp)) return;

			if (p instanceof PlayerViewModel) {
				// スクリプト
				PlayerViewModel pv = ((PlayerViewModel)p);
				if (pv.kgl == null || pv.pvkgl == null )  return;
				pv.kglScript(gfxscp);
			}
		}
		
		/** 更新 */
		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 137) return false;

			// Query 137 also heals and sends end event 115.
			if (checkHeal()) {
				p.sendEvent(BasicAmpedEvent.create(p.getID(), 115, id));
			}
			
			return true;
		}
	}

	/** 特定HPの時にスクリプトが走る処理 */
	public static class PlayerScriptHPLess extends StatusModifier
	{
		float ratio;
		String script;
		int[] status;

		boolean executed;
		int nexttime;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();

			executed = false;
			nexttime = 0;
		}

		/**
		 * ratio is a.val percent of MAXHP. For example val 30 with MAXHP 1000 gives 300.
		 */
		public void reset()
		{
			// VALは、MAX比%
			ratio = a.val * 0.01f;

			status = new int[5];
			Arrays.fill(status, 0);
			if (RaldelinUtil.isNotEmpty(a.script)) {
				final String[] s = a.script.split(",");
				script = s.length > 0 ? s[0] : null;
				// Up to five stat changes; missing ones are 0.
				status[0] = 1 < s.length ? Integer.parseInt(s[1]) : 0;
				status[1] = 2 < s.length ? Integer.parseInt(s[2]) : 0;
				status[2] = 3 < s.length ? Integer.parseInt(s[3]) : 0;
				status[3] = 4 < s.length ? Integer.parseInt(s[4]) : 0;
				status[4] = 5 < s.length ? Integer.parseInt(s[5]) : 0;
			}
		}

		public boolean update()
		{
			// すでに実行済みのとき
			// 実行後（一度HP閾値が閾値を超えた場合）にすぐに回復して
			// 特定HP以下にするとまた何度も発動するということが無いように
			// 実行済みチェックを入れる
			if (executed) return true;

			// 死んでいたら
			if (p.isDead()) return true;

			// 次の実行時刻ではないなら
			if (p.getTime() < nexttime) return true;

			// HPが閾値以下でないなら
			if (p.HP > Math.round(ratio * p.psd.MAXHP)) return true;

			// 攻撃中は
			if (p.kframe != null && p.currenttech == null) {
				// During a keyframe it retries in 300 ms.
				nexttime = p.getTime() + 300;
				return true;
			}

			if (RaldelinUtil.isNotEmpty(script)) {
				p.avoidAttack(200);
				// Runs the script with a 0x80 byte.
				p.sendEvent(PlayerScriptEvent.create(p, p.getKMethodID(script), 0, new Byte((byte)0x80)));

				p.lockactioninterrupt = true;
			}

			processStatusChange();

			executed = true;
			return true;
		}

		/**
		 * Each nonzero change becomes a type 30-34 ability, which create maps to StatusUp.
		 */
		protected void processStatusChange()
		{
			if (status == null) return;

			// 能力値を変更する
			final byte iflags = 12;
			if (status[0] != 0) {
				AbilityData ad = new AbilityData(30, status[0]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[1] != 0) {
				AbilityData ad = new AbilityData(31, status[1]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[2] != 0) {
				AbilityData ad = new AbilityData(32, status[2]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[3] != 0) {
				AbilityData ad = new AbilityData(33, status[3]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
			if (status[4] != 0) {
				AbilityData ad = new AbilityData(34, status[4]);
				ad.iflags = iflags;

				ad.script = "___PlayerScriptHPLess";
				p.setAbility(ad, 0/*time*/, 7/*codetype*/);
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			// 何もしない
			return false;
		}

		public boolean resetEnabled()
		{
			return true;
		}

		public void resetAfterProcess()
		{
			// Reapplies the changes after a reset.
			if (executed && !p.isDead()) {
				processStatusChange();
			}
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			// executed follows the base fields.
			executed = in.readBoolean();
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);
			out.writeBoolean(executed);
		}

		public void updateVariable(StatusModifier m)
		{
			if (!(m instanceof PlayerScriptHPLess)) return;
			// Copies the executed state.
			executed = ((PlayerScriptHPLess)m).executed;
		}
	}

	/**
	 * 任意の属性が設定された技を撃った回数の設定された回数以上になるとアイテム攻撃
	 */
	public static class AttrCountItemAttacked extends StatusModifier
	{
		public static final int DEFAULT_INTERVAL = 1000;

		int attackedPlayer;
		int count;
		int func;
		String scp;
		int nexttime;
		int interval;
		int timelimit;
		String attack_scm;
		AmpedModel attacker;

		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			interval = DEFAULT_INTERVAL;
			if (RaldelinUtil.isNotEmpty(a.script)) {
				if (a.script.contains(",")) {
					// Needs six fields: script, player id, count, model, interval and limit.
					final String[] s = a.script.split(",");
					scp = s[0];
					attackedPlayer = Integer.parseInt(s[1]);
					func = Integer.parseInt(s[2]);
					attack_scm = s[3];
					interval = Integer.parseInt(s[4]);
					timelimit = Integer.parseInt(s[5]);
					if (p.getStage().getPlayerForModelID(attackedPlayer) != null) {
						//アイテムの攻撃があたるプレーヤーのインスタンスを保持しておく
						attacker = p.getStage().getPlayerForModelID(attackedPlayer);
					}
				} else {
					scp = a.script;
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			if (mod != 173) return false;

			// The first func queries count up. The next one spawns the item on the server and
			// removes the effect; later queries are false. For example func 3 spawns on the
			// fourth.
			if (count < func) {
				count++;
				return true;
			} else if (count == func){
				count++;

				if (p.getStage() != null && p.getStage().isServer()) {
					final Vector3D v = new Vector3D();
					v.set(p.pos);

					// The item spawns 0.3 below the player.
					v.add(new Vector3D(0, -0.3f, 0));

					final Vector3D v3_1 = new Vector3D();

					final Matrix mat = new Matrix();

					final Stage stage = p.getStage();
					// サーバ処理
					final ItemModel im = stage.createItem();
					im.enablecolparts = true;

					im.pos.set(v).transform(mat);
					// The parent is the configured player, or the owner.
					im.parentid = (attackedPlayer != -1) ?  attackedPlayer : p.getID();//親(攻撃に当たる人)のID設定
					im.timelimit = timelimit;
					im.setDataPath(attack_scm);

					// Adds the item, notifies, then sends action event 0.
					stage.addModel(im, stage.nextID());

					stage.server.notifyModelAdded(im);

					final ItemActionEvent e = ItemActionEvent.create(im, 0, v3_1.x, v3_1.y, v3_1.z);
					stage.sendEvent(e);
				}
				
				if (p.getStage() != null && p.getStage().isServer()) {
					p.removeStatusModifierType(mod, a);
				}

				return true;
			} else {
				return false;
			}
		}

		public void updateView()
		{
			if (scp == null) return;

			// Visuals run only while timed.
			if (!update()) return;

			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					((PlayerViewModel)p).kglScript(scp);
				}
				nexttime = p.getTime() + interval;
			}
		}
	}

	/** タイミングで全能力アップ */
	public static class TimeAllStatusUP extends StatusModifier
	{
		int resettime;
		String[] _gfxscp;
		int[] _starttime;
		int[] endtime;
		int[] upparam;

		int currentindex;
		int nexttime;
		/** Sum of the boosts added since reset, taken back by finish. */
		int upsum;
		
		public void start(PlayerModel player)
		{
			super.start(player);
			reset();
		}

		public void reset()
		{
			nexttime = 0;
			currentindex = -1;
			resettime = -1;
			upsum = 0;
			
			if (RaldelinUtil.isNotEmpty(a.script)) {

				// Each segment "start,end,up:effect" parses parts by position. For example
				// "0,10,5:glow;10,-1,8:" gives segment 0: 0..10, +5 and glow; segment 1: from 10,
				// +8.
				final String[] substrs = a.script.split(";");
				if(substrs.length > 0) {
					_gfxscp = new String[substrs.length];
					_starttime = new int[substrs.length];
					endtime = new int[substrs.length];
					upparam = new int[substrs.length];

					int scount = 0;
					int ecount = 0;
					for (int i=0; i<substrs.length; i++){
						final String[] s = substrs[i].split(",");
						for (int j=0; j<s.length; j++){
							// コロンがあれば上昇値とスクリプト
							if (s[j].indexOf(":") != -1) {
								final String[] _s = s[j].split(":");
								if (_s.length == 2) {
									upparam[i] = Integer.parseInt(_s[0]);
									_gfxscp[i] = _s[1];
								} else {
									upparam[i] = Integer.parseInt(_s[0]);
								}
							} else {
								if (j % 2 == 0) {
									_starttime[scount++] = Integer.parseInt(s[j]);
								} else {
									endtime[ecount++] = Integer.parseInt(s[j]);
								}
							}
						}
					}

					// Applies segment 0 at once.
					_set(0, true);
				}
			}
		}

		public boolean modify(int mod, int flags, Object arg)
		{
			int count = p.stage.getCountDown();

			// Latches the countdown when it starts and clears it when it ends.
			if ((resettime == -1 && count != -1) ||
				(resettime != -1 && count == -1)) {
				resettime = count;
			}

			if (resettime == -1) return false;

			// Seconds since the latch. For example 60000 and 45000 give 15.
			final int t = (resettime - count) / 1000;
			for(int i=0; i<_starttime.length; i++){
				if (t >= _starttime[i]){
					// An end of -1 is open. Boosts add up in upsum; earlier ones stay.
					if (endtime[i] == -1 || t < endtime[i]){
						if (currentindex != i) {
							_set(i, true);
							return true;
						}
					}
				}
			}
			return false;
		}

		public void finish() {
			// Takes back all boosts.
			if(id != -1 && upsum != 0){
				p.psd.STR -= upsum;
				p.psd.TEC -= upsum;
				p.psd.SPD -= upsum;
				p.psd.JMP -= upsum;
				p.psd.DEF -= upsum;
				upsum = 0;
				p.updateStatus();
			}
		}

		public void resetPlayer() {
		}

		void _set(int index, boolean update)
		{
			if (index < 0) return;
			currentindex = index;
			p.psd.STR += upparam[currentindex];
			p.psd.TEC += upparam[currentindex];
			p.psd.SPD += upparam[currentindex];
			p.psd.JMP += upparam[currentindex];
			p.psd.DEF += upparam[currentindex];
			upsum += upparam[currentindex];

			if (update) p.updateStatus();
		}

		public void updateView()
		{
			// The visual needs a current segment with an effect.
			if (currentindex == -1 || RaldelinUtil.isEmpty(_gfxscp[currentindex])) return;

			if (p.getTime() >= nexttime) {
				if (p instanceof PlayerViewModel) {
					// スクリプト
					PlayerViewModel pv = ((PlayerViewModel)p);
					if (pv.kgl == null || pv.pvkgl == null) return;
					if (pv.kgl.getKMethod(_gfxscp[currentindex]) == null &&
						pv.pvkgl.getKMethod(_gfxscp[currentindex]) == null &&
						pv.checkScript(_gfxscp[currentindex]) == null) return;
					pv.kglScript(_gfxscp[currentindex]);
				}

				final int _interval = (a.interval > 0) ? a.interval : 1000;
				nexttime = p.getTime() + _interval;
			}
		}
	}
}
