package ga2.stage;
import ga2.data.AbilityData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.BasicAttack;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;

import raldelin.data.ChangeSpecialData;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

/**
 * プレイヤーのステージ内における全てのデータを管理するクラス。
 */
public class PlayerModel extends AmpedModel implements StageConstants{
	UserInfo userinfo;
	StagePlayerData psd;
	public int state;
	public final Rect3D colbnd=new Rect3D();
	public int HP=1000;
	public int MP=100;
	/**
	 * 攻撃力。
	 */
	public float pow=1f;
	/**
	 * テク攻撃力。
	 */
	public float tpow=1f;
	/**
	 * 素早さ。
	 * 物理攻撃の攻撃力も上昇させてしまうことに注意。
	 */
	public float spow=1f;
	/**
	 * 防御力。
	 */
	public float def=1f;
	public boolean HPshare;
	/**
	 * パワーアップ中の能力のリスト。
	 */
	public ArrayList tmpparams;
	public int level;
	public PlayerRecord rec=new PlayerRecord();
	boolean battleoff;
	/**
	 * ガッツ回数。
	 */
	public int gutsnum;
	StagePlayerData.Tech currenttech;
	/**
	 * 捕まえている時のコンボ管理。
	 */
	GlideCombo glide=new GlideCombo();

	/**
	 * 最新のダメージ与えキャラクタ。
	 */
	public AmpedModel recentAttacker;
	/**
	 * 捕まえた時に登録。
	 */
	PlayerModel holder;
	/**
	 * 捕まえた時に登録。
	 */
	PlayerModel holding;
	int holdtarget;
	
	public Controller ctr;
	StageConnector con;

	final GuardParam guardp=new GuardParam();

	/**
	 * ステータス変化の一覧。
	 */
	StatusModifier[] mods=new StatusModifier[20];
	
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

}
