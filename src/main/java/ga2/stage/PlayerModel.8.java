package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.data.HitEffectData;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.StageConstants;
import ga2.data.TechData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.GuardParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.StatusModifierEvent;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.util.RaldelinUtil;

/**
 * Stage model of one fighter, player or NPC, holding its HP, guard timing, hit state and item
 * drops.
 */
public class PlayerModel extends AmpedModel implements StageConstants{
	public int guardmode;

	int npcid = -1;
	/** NPCが落とすアイテムの情報 */
	ItemInfo dropItemInfo;
	StagePlayerData psd;
	PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0];
	VehicleContext vehicle;
	PlayerAction action;
	public int state;
	public final Rect3D colbndbody = new Rect3D();
	public int HP = 1000;
	/** HPを共有するか */
	public boolean HPshare;
	public PlayerRecord rec = new PlayerRecord();
	public boolean boss = false;
	StagePlayerData.Tech currenttech;
	public AmpedModel recentAttacker;
	int guardbutton, guardtime, guardtype, attacktime, attackedtime, flowdmgcombo, damagehitefx,lastdamagerate=-1;
	int hittype, hitkind;
	boolean holdthroughenabled;
	/** 瞬きガード猶予(ms) */
	int pguardduration = 150;

	PlayerModel holder;
	int blowdir;
	public Controller ctr;
	public int combomode;

	/** count_sametarget<0なら無効 */
	int[] sametargets;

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
}//class
