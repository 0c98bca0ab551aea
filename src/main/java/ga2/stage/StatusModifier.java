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

public abstract class StatusModifier implements StageConstants,Externalizable {
	public static class DamageCut extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			// Only request 5 is handled. With a non-zero recoverytime the cut stops once the time
			// limit has run out.
			if(mod == 5){
				if(a.recoverytime != 0 && !update())return false;
				// Every bit set in a.flags must also be set in the caller's flags. Other bits in
				// flags are allowed.
				if(a.flags != 0){
					if((flags&a.flags) != a.flags)return false;
				}
				
				// The argument must be a two-element array whose first element is a GuardParam.
				// Any other shape leaves the rate unchanged.
				if(arg instanceof Object[] && ((Object[])arg).length == 2){
					GuardParam gp = (GuardParam)((Object[])arg)[0];
					// a.val is a percentage taken off the rate, and the result is floored at zero.
					// For example, val 25 turns a rate of 1.0 into 0.75.
					gp.dmgrate = Math.max(0, gp.dmgrate-a.val*0.01f);
					return true;
				}else{
					return false;
				}
			}
			return false;
		}
	}
	public static class AttrDamagehitMPHeal extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 170)return false;
			// Unlike DamageCut, the flags must match exactly here, not just contain a.flags.
			if(a.flags != flags){
				return false;
			}
			// The new MP is clamped to the range 0..MAXMP. It is sent as an event, so this method
			// never writes p.MP itself.
			int mp = KMath.clamp(p.MP+a.val,0,p.psd.MAXMP);
			p.sendEvent(BasicAmpedEvent.create(p.getID(), 35, mp));
			return true;
		}
	}
	public static class Poisoned2 extends Poisoned{
		Poisoned2(){}
		@Override
		void init(){
			nextpoisonsec = 2000;
			nextviewsec = p.getTime()+2000;
			if(a != null){
				// a.val is the divisor, so it must be non-zero. For example, sec 10 with val 5
				// gives 2000 ms.
				poisontime = sec*1000/a.val;
			}else{
				poisontime = 3000;
			}
			hitscp = "hit_nop";
			// A dmgLv of 0 or below counts as 1. For example, dmgLv 3 gives 1.2.
			damage = 0.4f*Math.max(1, a.dmgLv);
		}
		@Override
		protected void poisonEffect(){
			if(blocked || p.isDead())return;
			if(p.getTime()<nextviewsec)return;
			// While a kframe is running without a technique, the script is not played and is
			// retried one second later.
			if(p.kframe != null && p.currenttech == null){
				nextviewsec = p.getTime()+1000;
				return;
			}
			((PlayerViewModel)p).kglScript("poison2_2");
			// The full poisontime gap is used only when nothing holds the player and the avoid
			// window has ended. Otherwise the script is retried after 1000 ms.
			if(p.holder == null && p.getTime() >= p.avoidattacktime)
				nextviewsec = p.getTime()+poisontime;
			else
				nextviewsec = p.getTime()+1000;
		}
	}
	public static class DamageRemove extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 159)return false;
			return true;
		}
	}
	public static class APCounterHPCostRate extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 141)return false;
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			// The percentage is scaled by skill0_pow with integer division, and the cast truncates
			// the result. For example, val 50 and pow 80 give 40%, so a cost of 100 becomes 60.
			ability[0] = (int)(ability[0]*(1-(((a.val*p.psd.skill0_pow/100)/100.0f))));
			return true;
		}
	}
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
	public static class APWeaponReloadTimeCostRate extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 143)return false;
			if(!(arg instanceof Float[]) || ((Float[])arg).length < 1){
				return false;
			}
			Float[] ability = (Float[])arg;
			// This is the same scaling as the integer costs, but the float result is not
			// truncated.
			ability[0] = (ability[0]*(1-(((a.val*p.psd.skill0_pow/100)/100.0f))));
			return true;
		}
	}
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
			ability[0] = a.val*p.psd.skill0_pow/100;
			return true;
		}
	}
	public static class APMoneyBonus extends StatusModifier{
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(mod != 146)return false;
			//now,plusでない
			if(!(arg instanceof Integer[]) || ((Integer[])arg).length < 1){
				return false;
			}
			Integer[] ability = (Integer[])arg;
			ability[0] = a.val*p.psd.skill0_pow/100;
			return true;
		}
	}
	
	int id,starttime;
	AbilityData a;
	int sec;
	PlayerModel p;
	public void start(PlayerModel player){
		p = player;
		starttime = p.getTime();
	}
	public void reset(){
		
	}
	public void resetAfterProcess(){
		
	}
	public boolean update(){
		// A sec of 0 means no time limit. Elapsed time is floored to whole seconds, so sec 3
		// expires once 3000 ms have passed.
		if(sec != 0 && sec <= (p.getTime()-starttime)/1000){
			return false;
		}
		return true;
	}
	public void updateView(){}
	public void finish(){}
	public void finish(boolean interrupt){
		finish();
	}
	public void resetPlayer(){}
	public boolean lockOnFinish(){return false;}
	public abstract boolean modify(int mod,int flags,Object arg);
	public AbilityData getAbilityData() {
		return a;
	}
	public void setArgi(int mod,String key,int argi){}
	public void resetArgi(int mod,String key){}
	public int getArgi(int mod,String key){
		return -1;
	}
	public void dead(){}
	public boolean resetEnabled(){return false;}
	public void ringoutTarget(){}
	public int getTimeLeft(){
		// The result never goes below 0. With sec 0 it is always 0.
		return Math.max(0,sec*1000-(p.getTime()-starttime));
	}
	public int getTimeLimit(){
		return sec*1000;
	}
	
	/**
	 * Only id and sec are written, each as a short. Values outside the short range lose their high
	 * bits, and a, p and starttime are not carried.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(id);
		out.writeShort(sec);
	}
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		id = in.readShort();
		sec = in.readShort();
	}
	/**
	 * a must be set on this instance. m.a is passed as it stands.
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
	public void updateVariable(StatusModifier m){
		
	}
	/**
	 * Unknown types return null. Several types share one class, and the subclass reads a.type to
	 * tell them apart.
	 */
	public static StatusModifier create(AbilityData a){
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
		if(m != null){
			// a is attached only after construction, so constructors cannot use it. start and
			// reset rely on it being set.
			m.a = a;
		}
		return m;
	}
	
	@Override
	public String toString() {
		return String.format("StatusModifier(%d,%d,%d)[%s]",id,starttime,sec,a);
	}
	public static class StatusUp extends StatusModifier{
		public static final int DEFAULT_INTERVAL = 1000;
		
		int nexttime;
		int scptime;
		int scptime_f;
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
			// With no flags the bonus always applies. With flag 0x20000 it applies only at voltage
			// level 3.
			if(a.flags == 0){
				_set(a.val,true);
			}else if((a.flags & 0x20000) != 0){
				if(p.getVoltageLevel() == 3){
					_set(a.val,true);
				}
			}
			// A script of the form "x,y" gives a repeating script x and a script y that runs once
			// first.
			if(RaldelinUtil.isNotEmpty(a.script)){
				if(a.script.contains(",")){
					String[] s = a.script.split(",");
					scp = s[0];
					scpf = s[1];
				}else{
					scp = a.script;
				}
			}
			// The low 16 bits hold the repeat interval and the high 16 bits hold the delay in ms
			// before repeating starts. For example, 0x01F403E8 gives 1000 and 500.
			scptime = a.interval&0xFFFF;
			scptime_f = (a.interval>>>16)&0xFFFF;
		}
		@Override
		public boolean modify(int mod, int flags, Object arg) {
			if(a.type != mod)return false;
			if(a.flags == 0)return false;
			if((a.flags&flags) == a.flags){
				// When the first element is 3, the bonus is removed, but only if the second
				// element is not also 3. These calls pass false, so updateStatus is not called.
				if((flags & 0x20000) != 0){
					int[] v = (int[])arg;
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
			// An id of -1 skips undoing the stat change.
			if(id != -1)
				_set(-a.val,true);
		}
		
		@Override
		public void resetPlayer(){
		}
		void _set(int v,boolean update){
			// Types outside 30..34 change no stat, but with update set they still call
			// updateStatus.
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
			// The first call runs the once-only script if there is one. Later calls run the
			// repeating script only after the delay has passed.
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
		public void updateViewExec(String s){
			if(RaldelinUtil.isEmpty(s))return;
			if(p.getTime() >= nexttime){
				if(p instanceof PlayerViewModel){
					PlayerViewModel pv = (PlayerViewModel)p;
					// If the view or the script is missing, the method returns without advancing
					// nexttime, so the next call tries again.
					if(pv.kgl == null || pv.pvkgl == null)return;
					if(pv.kgl.getKMethod(s) == null && 
							pv.pvkgl.getKMethod(s) == null && 
							pv.checkScript(s) == null)return;
					pv.kglScript(s);
				}
				// A model that is not a view still advances the timer.
				int interval = DEFAULT_INTERVAL;
				if(scptime != 0)
					interval = scptime;
				nexttime = p.getTime()+interval;
			}
		}
	}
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
			// The low 16 bits are added to each flagged stat, and the high 16 bits are a bonus.
			// For example, 0x00050003 gives 3 and 5, so a full set raises each stat by 8.
			statusup = a.val&0xFFFF;
			bonusup  = (a.val>>>16)&0xFFFF;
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
			return false;
		}
		@Override
		public void finish() {
			// This reverses exactly the amounts stored at reset.
			if(id != -1)
				_set(-statusup,-bonusup,true);
		}
		
		@Override
		public void resetPlayer(){
		}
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
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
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
			// The encoding matches SetStatusUp, but the values are subtracted here and added back
			// when the effect finishes.
			statusup = a.val&0xFFFF;
			bonusup  = (a.val>>>16)&0xFFFF;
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
			return false;
		}
		@Override
		public void finish() {
			if(id != -1)
				_set(statusup,bonusup,true);
		}
		
		@Override
		public void resetPlayer(){
		}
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
			if(!firstexec && RaldelinUtil.isNotEmpty(scpf)){
				updateViewExec(scpf);
				firstexec = true;
			}else{
				if(scptime_f == 0 || p.getTime()-starttime > scptime_f)updateViewExec(scp);
			}
		}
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
		// Returns data only in versus-monster stages. On the server it comes from the rule for
		// this entry, and on a client only for the player that owns the connection.
		if(p.getStage() == null || !p.getStage().isVersusMonsterMode())return null;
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
}
