package ga2.stage;
import ga2.data.NPCInfo;
import ga2.data.StageConstants;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.ai.CtrManager;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.RaldelinUtil;

/**
 * プレイヤーモデルクラス。
 */
public class PlayerModel extends AmpedModel implements StageConstants{
	private static final float[] contdefmap;
	
	/** 自動ガードモードか */
	public static boolean autoguard;
	
	int time;
	UserInfo userinfo;
	int npcid=-1;
	StagePlayerData psd;
	PlayerScriptInfo info=GameSetting.getSetting().scpinfo[0];
	
	public int state;
	public float dir;
	
	public final Rect3D colbndbody=new Rect3D();
	
	public int HP=1000;
	public int MP=100;
	public float groggylimit=10.0f;
	public float def=1.0f;
	public float contdef=1.0f;
	boolean change_def=false;
	public boolean HPshare;
	
	public int level;
	
	public PlayerRecord rec=new PlayerRecord();
	
	boolean battleoff;
	public int gutsnum;
	
	StagePlayerData.Tech currenttech;
	
	public AmpedModel recentAttacker;
	
	/** 攻撃回避モード発生時間 */
	public int avoidattacktime;
	/** 攻撃回避モードタイプ */
	public int avoidattacktype;
	/**
	 * 被弾により保留される、累積ダメージ量
	 */
	public float accumdmg;
	/** 累積ダメージリセット発動時間 */
	int accumdmgresettime;
	int lastguard;
	int attackedtime;
	boolean flowflag;
	int flowdmgcombo;
	float contdmgrate;
	int damagerate=-1;
	int damageratetype;
	int hittype;
	int hitkind;
	String fixedhitscp;
	
	PlayerModel holder;
	
	int voltagelv;
	public Controller ctr;
	public int comboidx=0;
	public String combokey;
	final GuardParam guardp=new GuardParam();
	public int parentid=-1;
	
	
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
	
}
