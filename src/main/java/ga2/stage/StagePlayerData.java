/*
 * Builds a fighter's per-stage combat profile from a UserInfo: stats, scale, animations, face and
 * hand ids, techniques and abilities. It also rebuilds that profile when the fighter takes an NPC
 * form, boards a vehicle or enters a special form. Each build collects techniques into one list
 * and abilities into another. Techniques are sorted and deduplicated by finishTecs, and scale,
 * guard rate, HP and MP are then derived from ability sums. setNPC, setVehicle and setSpecial
 * reuse fields that an earlier build left behind, such as the skill ids, orgaccs, basetype and the
 * ability array. Ability queries read only the first abilitynum entries of ability.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.data.AccessoryData;
import ga2.data.DungeonSkillData;
import ga2.data.FightingPose;
import ga2.data.NPCInfo;
import ga2.data.RankData;
import ga2.data.SkillData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.VehicleData;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Collections;

import raldelin.gfx.Animation;

/**
 * All state is overwritten in place by each build, so the result of one call becomes the input of
 * the next.
 */
public class StagePlayerData{
	public int style;
	public int accs;
	/**
	 * Index into the GameSetting body table; set falls back to entry 20 when that entry is null.
	 */
	public int body;	// not avatar parts

	public int stylelv;
	public int skill0;
	public int skill0_pow;
	public int skill1;
	public int skill2;
	public int skill3;
	public int weapon;
	/**
	 * Accessory saved when a special form starts, and restored when it ends or a vehicle is left.
	 */
	public int orgaccs;
	/**
	 * Slot item indexes; zero or an index outside the matching table adds no slot ability.
	 */
	public int shead,sface,sbody,sdeco;
	/**
	 * -1 means no NPC form; setLevel, setVehicle and setSpecial branch on npc>=0.
	 */
	public int npc=-1;
	/**
	 * Id of the active special form, 0 when none.
	 */
	public int special=0;
	public int spaccs;
	public int sprank;
	public String specialview;
	public String optionview;
	public int blendmode;
	public boolean disableitem;
	
	/**
	 * scale is basescale plus ability 35 read as a percentage; setVehicle resets it to basescale
	 * before adding the bonus again, so bonuses do not stack.
	 */
	public float scale;
	public float basescale;
	public float adjustfacescale=1f;
	public String basemotion="base";
	public Animation[] anime;
	public int[] face;
	public int[] hand;
	public StyleData.Build build;
	public float footoffs;
	public FightingPose fightingpose;
	/**
	 * 0.2 base, reduced by getGuardBaseRate and raised by ability 5 in NPC and vehicle builds.
	 */
	public float guardrate=0.2f;
	public float voicepitch=1f;
	public int MAXHP;
	public int MAXMP;
	public int STR,TEC,SPD,JMP,DEF;
	public int level;
	public int[] attrdef;
	public int baseattr;
	public int lvAttackPower;
	public int playerinfotype;

	/**
	 * Number of entries in tec, written together with tec by finishTecs.
	 */
	public int tecnum;
	public Tech[] tec;

	public int abilitynum;
	public AbilityData[] ability;
	
	public int basetype;
	public int monstertype;
	
	public int steptype;
	public int footstepsnd=400;
	public int landstepsnd=403;
	public int breakstepsnd=401;
	public int jumpupsnd=402;

	public float turnspeed=1f;
	public boolean altitudeEnabled;
	public float altitude;
	public boolean altitudeAutoSet;
	public String landscp;
	public boolean keeppos;
	public boolean setMotionEnabled;

	public int defColMask=-1;
	/**
	 * -1 unless ability 44 is present, in which case it takes that ability's last value.
	 */
	public int defcolor;

	//装備中のスキル
	public final ArrayList skills=new ArrayList();
	
	//ステージモード
	private int stagemode;

	/**
	 * The lounge replaces the accessory with its loungeaccs when one is set (>=0). stagemode
	 * changes only when a stage is given; otherwise the previous value stays and later feeds the
	 * mode 27 halving.
	 */
	public void set(Stage stage,UserInfo ui){
		int acc=ui.accs;
		if(stage!=null && stage.isLoungeMode()){
			AccessoryData adt=GameSetting.getSetting().getAccs(ui.accs);
			if(adt!=null && adt.loungeaccs>=0){
				acc=adt.loungeaccs;
			}
		}
		if(stage!=null) stagemode=stage.getStageMode();
		// Slot parts are passed as zeros when slots are disabled, so the slot loop in the private
		// set adds nothing.
		if(ui.isEnabledSlot()){
			set(
				ui.style,acc,ui.getBuild(),
				ui.stylelv,
				ui.skill0,ui.skill0_pow,ui.skill1,ui.skill2,ui.skill3,
				ui.weapon,
				ui.head,ui.face,ui.body,ui.deco,
				ui.specialrank
			);
		}else{
			set(
				ui.style,acc,ui.getBuild(),
				ui.stylelv,
				ui.skill0,ui.skill0_pow,ui.skill1,ui.skill2,ui.skill3,
				ui.weapon,
				0,0,0,0,
				ui.specialrank
			);
		}
	}

	private void set(
			int styl,int acc,int bod,
			int stylv,
			int sk0,int sk0p,int sk1,int sk2,int sk3,
			int wep,
			int head,int fc,int bdy,int deco,
			int srank
	){
		// Transient NPC and vehicle fields are reset first so that a previous form does not leak
		// into a plain rebuild.
		GameSetting stbl=GameSetting.getSetting();
		specialview=null;
		optionview=null;
		blendmode=0;
		basetype=0;
		special=0;
		disableitem=false;
		defColMask=-1;
		turnspeed=1f;
		altitudeEnabled=false;
		altitude=0f;
		altitudeAutoSet=false;
		landscp=null;
		keeppos=false;
		setMotionEnabled=false;

		style=styl;
		accs=acc;
		body=bod;
		stylelv=stylv;
		skill0=sk0;
		skill0_pow=sk0p;
		skill1=sk1;
		skill2=sk2;
		skill3=sk3;
		weapon=wep;
		shead=head;
		sface=fc;
		sbody=bdy;
		sdeco=deco;
		spaccs=0;
		sprank=srank;

		StyleData sty=stbl.getStyle(styl);
		// Fixed base of 1000 HP and 100 MP; only abilities 36 and 41 and stage mode 27 change them
		// below.
		MAXHP=1000;
		MAXMP=100;
		STR=sty.STR;
		TEC=sty.TEC;
		SPD=sty.SPD;
		JMP=sty.JMP;
		DEF=sty.DEF;
		
		level=0;
		attrdef=null;
		lvAttackPower = 0;
		
		basescale=scale=sty.scale;
		basemotion=sty.basemotion!=null?sty.basemotion:"base";
		anime=sty.anime;
		face=sty.face;
		hand=sty.hand;
		StyleData.Body b=stbl.body[bod];
		if(b==null){
			//基礎体型が見つからない場合は既定の体型
			b=stbl.body[20];
		}
		build=b.getBuild();
		adjustfacescale=1f;
		fightingpose=sty.fightingpose;

		// addSkill appends to skills, so the list must be emptied before each rebuild.
		skills.clear();
		
		// Style entries go in first; abilityVal returns the last match, so sources added later win
		// for single-value abilities.
		ArrayList llt=new ArrayList();
		addTech(sty,sty.tec,llt);
		ArrayList lla=new ArrayList();
		addAbility(styl,sty.ability,lla,0);
		// A negative style steptype is treated as 0, which is the default sound set.
		setStepType(sty.steptype>0?sty.steptype:0);

		footoffs=0;
		baseattr=0;

		AccessoryData adt=stbl.getAccs(acc);
		SkillData accsskill=null;
		// The style's face and hand arrays are cloned before accessory entries are merged in, so
		// the shared StyleData arrays stay untouched. Zero entries in the skill keep the style
		// value.
		if(adt!=null){
			SkillData skill=adt.getActiveSkill(styl);
			if(skill!=null){
				accsskill=skill;
				baseattr=skill.attr;
				addSkill(styl,adt,skill,llt,lla);
				if(skill.face!=null){
					if(this.face!=null){
						this.face=(int[])this.face.clone();
						for(int i=0;i<skill.face.length&&i<this.face.length;i++){
							if(skill.face[i]!=0) this.face[i]=skill.face[i];
						}
					}else{
						this.face=skill.face;
					}
				}
				if(skill.hand!=null){
					if(this.hand!=null){
						this.hand=(int[])this.hand.clone();
						for(int i=0;i<skill.hand.length&&i<this.hand.length;i++){
							if(skill.hand[i]!=0) this.hand[i]=skill.hand[i];
						}
					}else{
						this.hand=skill.hand;
					}
				}
			}
			footoffs=adt.footoffs;
			// -1 in basetype or steptype means the accessory keeps the style's value.
			if(adt.basetype>=0) basetype=adt.basetype;
			if(adt.steptype>=0) setStepType(adt.steptype);
		}
		// skill0 is added without a level check. skill1 to skill3 need skilllevel <= stylv; for
		// example, with stylv 2 a skill of level 3 is skipped.
		SkillData skill=stbl.getSkill(sk0);
		if(skill!=null){
			addSkill(styl,skill,skill,llt,lla,sk0,style);
		}
		skill=stbl.getSkill(sk1);
		if(skill!=null && skill.skilllevel<=stylv){
			addSkill(styl,skill,skill,llt,lla,sk1,style);
		}
		skill=stbl.getSkill(sk2);
		if(skill!=null && skill.skilllevel<=stylv){
			addSkill(styl,skill,skill,llt,lla,sk2,style);
		}
		skill=stbl.getSkill(sk3);
		if(skill!=null && skill.skilllevel<=stylv){
			addSkill(styl,skill,skill,llt,lla,sk3,style);
		}
		//武器はここで指定するものは何もなし

		if(UserInfo.isEnabledSlot(styl)){
			if(head>0 && head<stbl.head.length){
				addSlot(styl,stbl.head[head],lla);
			}
			if(fc>0 && fc<stbl.face.length){
				addSlot(styl,stbl.face[fc],lla);
			}
			if(bdy>0 && bdy<stbl.body.length){
				addSlot(styl,stbl.body[bdy],lla);
			}
			if(deco>0 && deco<stbl.deco.length){
				addSlot(styl,stbl.deco[deco],lla);
			}
		}
		if(sprank>0){
			RankData.Rank rank=stbl.getRank(sprank);
			if(rank!=null){
				addAbility(styl,rank.ability,lla,0);
			}
		}

		// The ability array is fixed here, so the ability queries below see every source; ability
		// 53 techniques can only be gathered after this point.
		abilitynum=lla.size();
		ability=(AbilityData[])lla.toArray(new AbilityData[abilitynum]);

		AbilityData[] at=getAbilities(53);
		for(int i=0;i<at.length;i++){
			addTech(at[i],at[i].tec,llt);
		}

		// Both branches call finishTecs; this one only logs list sizes and null positions before
		// and after it.
		if(GameSetting.getSetting().openallmemenabled&&GetAmped2.getAmped2()!=null&&(stagemode==1||stagemode==27)){
			String memlog="SPDset ts"+llt.size()+":ac"+acc+":as"+at.length;
			for(int i=0;i<llt.size();i++){
				if(llt.get(i)==null) memlog+=":bf"+i+":null";
			}
			finishTecs(llt);
			memlog+=":afs"+llt.size();
			for(int i=0;i<llt.size();i++){
				if(llt.get(i)==null) memlog+=":af"+i+":null";
			}
			System.out.println(memlog);
		}else{
			finishTecs(llt);
		}
		
		// Ability 51 sets basetype only when the accessory left it at 0.
		if(basetype==0 && hasAbility(51)){
			basetype=abilityVal(51);
		}
		
		// Ability 52 animations are layered first and the accessory skill animation last, so the
		// accessory wins on shared slots.
		AbilityData[] anm=getAbilities(52);
		for(int i=0;i<anm.length;i++){
			overrideAnimation(anm[i].anime,anm[i].fightingpose);
		}

		if(accsskill!=null){
			overrideAnimation(accsskill.anime,accsskill.fightingpose);
		}

		defcolor=-1;
		if(hasAbility(44)){
			defcolor=abilityVal(44);
		}

		// Example: scale 1.0 with ability 35 summing 20 gives 1.2.
		scale+=sumAbility(35)*(1f/100f);

		// Example: ability 16 summing 50 gives a base rate of 0.1, so guardrate becomes 0.1.
		guardrate = 0.2f - getGuardBaseRate();
		MAXHP+=sumAbility(36);

		// MP never drops below 0; 100 plus -150 gives 0.
		MAXMP=Math.max(0, MAXMP + sumAbility(41));
		
		// Halving comes after the bonuses: 1000 plus 200 from ability 36 gives 600.
		if(stagemode==27) MAXHP/=2;

		voicepitch=1f;
	}

	/**
	 * Non-null entries of anm replace slots in a fresh 38-slot copy, so the array owned by the
	 * style is not written to. Entries of anm past 38 are ignored, and a null fp keeps the current
	 * pose.
	 */
	private void overrideAnimation(Animation[] anm,FightingPose fp){
		if(anm!=null){
			if(anime!=null){
				Animation[] oldanim=anime;
				anime=new Animation[38];
				System.arraycopy(oldanim,0,anime,0,oldanim.length);
				for(int i=0;i<anm.length&&i<anime.length;i++){
					if(anm[i]!=null) anime[i]=anm[i];
				}
			}else{
				anime=anm;
			}
		}
		if(fp!=null){
			fightingpose=fp;
		}
	}

	/**
	 * Grows face to fc's length when fc is longer; otherwise nonzero entries of fc are written
	 * into the current face array itself.
	 */
	private void overrideFace(int[] fc){
		if(fc!=null){
			if(face!=null){
				if(fc.length>face.length){
					int[] old=face;
					face=new int[fc.length];
					System.arraycopy(old,0,face,0,old.length);
				}
				for(int i=0;i<fc.length&&i<face.length;i++){
					if(fc[i]!=0) face[i]=fc[i];
				}
			}else{
				face=fc;
			}
		}
	}

	private void overrideHand(int[] fc){
		if(fc!=null){
			if(hand!=null){
				if(fc.length>hand.length){
					int[] old=hand;
					hand=new int[fc.length];
					System.arraycopy(old,0,hand,0,old.length);
				}
				for(int i=0;i<fc.length&&i<hand.length;i++){
					if(fc[i]!=0) hand[i]=fc[i];
				}
			}else{
				hand=fc;
			}
		}
	}

	/**
	 * Resolves the variant of the skill for this skill id and style; a null result is ignored by
	 * the next overload.
	 */
	private void addSkill(int style,Object o,SkillData skill,ArrayList llt,ArrayList lla,int skillid,int styleid){
		skill=skill.getActiveSkill(skillid,styleid);
		addSkill(style,o,skill,llt,lla);
	}

	/**
	 * o becomes the Tech source, which decides srclv; when it is null the skill itself is used,
	 * giving 7. Dungeon skills pass their ability level, all others 0.
	 */
	private void addSkill(int style,Object o,SkillData skill,ArrayList llt,ArrayList lla){
		if(skill==null) return;
		if(o==null) o=skill;
		skills.add(skill);
		addTech(o,skill.tec,llt);
		addAbility(style,skill.ability,lla, skill instanceof DungeonSkillData
			? ((DungeonSkillData)skill).abilitylevel:0);
	}

	/**
	 * Slot abilities count only when the item is equipable by this style.
	 */
	private void addSlot(int styl,StyleData.SlotItem slot,ArrayList lla){
		if(slot!=null){
			if(slot.isSlotEquipable(styl)){
				addAbility(styl,slot.ability,lla,0);
			}
		}
	}
	/**
	 * adjustTech sees the techniques gathered so far and decides whether this one is added.
	 */
	private void addTech(Object src,TechData[] tecs,ArrayList llt){
		if(src==null ||tecs==null) return;
		GameSetting.getSetting();
		for(int i=0;i<tecs.length;i++){
			if(tecs[i]==null) continue;
			if(tecs[i].adjustTech(llt)){
				llt.add(new Tech(src,tecs[i]));
			}
		}
	}
	/**
	 * The level is written onto the shared AbilityData instance itself, not onto a copy. Abilities
	 * not enabled for the style are skipped.
	 */
	private void addAbility(int sty,AbilityData[] abil,ArrayList lla,int lv){
		if(abil==null) return;
		for(int i=0;i<abil.length;i++){
			if(abil[i]==null) continue;
			if(! abil[i].isEnabledStyle(sty)) continue;
			abil[i].setLevel(lv);
			lla.add(abil[i]);
		}
	}
	
	/**
	 * Matches by identity of the TechData, not by equality.
	 */
	public int tecIndexOf(TechData t){
		for(int i=0;i<tecnum;i++){
			if(tec[i].data==t) return i;
		}
		return -1;
	}
	
	int tecIndexOf(Tech tech) {
		for(int i=0;i<tecnum;i++){
			if(tec[i]==tech) return i;
		}
		return -1;
	}

		/**
		 * After sorting, two duplicates that sit next to each other keep the later one, which has
		 * the higher srclv when scores tie. For example, a skill technique at 7 removes a style
		 * technique at 1. Only neighbours are compared, and i-- rechecks the new pair after each
		 * removal.
		 */
		void finishTecs(ArrayList llt){
			Collections.sort(llt);
			//ダブりを削除
			for(int i=0;i<llt.size()-1;i++){
				Tech t1=(Tech)llt.get(i);
				Tech t2=(Tech)llt.get(i+1);
				if(t1.data.duplicates(t2.data)){
					//これより下は上書きされる
					llt.remove(i);
					i--;
				}
			}
			//配列化
			tecnum=llt.size();
			tec=(Tech[])llt.toArray(new Tech[tecnum]);
		}
		
		/**
		 * Types 1 and 2 differ from the default only in the landing sound, and any unknown type
		 * takes the default set.
		 */
		void setStepType(int type){
			steptype=type;
			switch(type){
			default:
				footstepsnd=400;
				landstepsnd=403;
				breakstepsnd=401;
				jumpupsnd=402;
				break;
			case 1:
				footstepsnd=400;
				landstepsnd=406;
				breakstepsnd=401;
				jumpupsnd=402;
				break;
			case 2:
				footstepsnd=400;
				landstepsnd=406;
				breakstepsnd=401;
				jumpupsnd=402;
				break;
			case 3:
				footstepsnd=425;
				landstepsnd=403;	//基本ジャンプ着地
				breakstepsnd=401;	//基本着地
				jumpupsnd=402;	//基本ジャンプ
				break;
			case 4:
				footstepsnd=407;
				landstepsnd=408;
				breakstepsnd=401;	//基本着地
				jumpupsnd=409;
				break;
			}
		}
		
		/**
		 * Basetypes 1, 2 and 11 map to step type 1, basetype 3 maps to 2, and every other basetype
		 * maps to 0.
		 */
		void setBaseStepType(){	// 現在の基本体型タイプより歩行音を設定する
			switch(basetype){
				case 1:
				case 2:
				case 11:
					setStepType(1);
					break;
				case 3:
					setStepType(2);
					break;
				default:
					setStepType(0);
			}
		}

	public void setNPC(int id){
		setNPC(id,false);
	}

	/**
	 * The previous NPC info is read before npc is overwritten, because the statusKeep and
	 * scaleKeep branches use its style. The NPC info for id is dereferenced without a null check.
	 */
	public void setNPC(int id,final boolean isnpcend){
		GameSetting stbl=GameSetting.getSetting();
		ArrayList llt=new ArrayList();
		final NPCInfo oldnpcinfo=stbl.getNPCInfo(npc);
		npc=id;
		NPCInfo n=stbl.getNPCInfo(id);

		disableitem=(n.specialview!=null)|n.disableitem;
		level=0;
		attrdef=n.attrdef;
		lvAttackPower = 0;
		
		final int oldbasetype=basetype;

		// An NPC without its own style is rebuilt through set with the NPC's loadout. MAXHP is
		// then replaced by HP*10, for example 150 becomes 1500, which drops the ability and mode
		// 27 adjustments made in set.
		if(n.npcstyle==null){
			set(n.style,n.accs,n.body,
					0,
					n.skill0,n.skill0_pow,n.skill1,n.skill2,n.skill3,
					n.weapon,
					shead,sface,sbody,sdeco,
					sprank);
			MAXHP=n.HP*10;
			MAXMP=100;
			basetype=n.basetype;
			if(n.monstertype!=0) monstertype=n.monstertype;
			specialview=n.specialview;
			optionview=n.optionview;
			blendmode=n.blendmode;
			defColMask=n.defColMask;
			setMotionEnabled=n.setMotionEnabled;
			// Step sounds change only on an avatar change or when basetype differs from its value
			// before this call.
			if(n.changeavatar||oldbasetype!=basetype){
				setBaseStepType();	// 基本型が変化した場合は歩行音を切り替える
			}
			return ;
		}

		basetype=n.basetype;
		if(n.monstertype!=0) monstertype=n.monstertype;
		specialview=n.specialview;
		optionview=n.optionview;
		blendmode=n.blendmode;
		defColMask=n.defColMask;
		setMotionEnabled=n.setMotionEnabled;

		spaccs=(n.specialview!=null) ? n.accs : 0;

		NPCInfo sp=stbl.getNPCInfo(special);
		// Accessory order: the saved orgaccs if flagged, else the NPC's accessory when it is
		// nonzero or the special form allows it. Failing both, the accessory is cleared only when
		// leaving the NPC.
		if(n.orgaccs){
			accs=orgaccs;
		}else if(n.accs!=0 ||
					(sp!=null && sp.applychangeaccs)){
			accs=n.accs;
		}else{
			if(isnpcend) accs=0;
		}
		// Stays -1 unless status is kept, and is later used to filter abilities by style.
		int keptstyleid=-1;
		StyleData styl=n.npcstyle;
		StyleData oristyl=stbl.getStyle(style);
		StyleData oldstyl=oldnpcinfo!=null?oldnpcinfo.npcstyle:null;

		MAXHP=n.HP*10;
		MAXMP=100;
		// Flag bits choose the stats kept: 1 STR, 2 TEC, 4 SPD, 8 JMP, 0x10 DEF. Kept values come
		// from the previous NPC style when there is one, else from the player's style; 0x05 keeps
		// STR and SPD.
		if(oldstyl!=null && n.statusKeep){
			keptstyleid=style;
			STR=(n.statusKeepFlags&1)!=0?oldstyl.STR:styl.STR;
			TEC=(n.statusKeepFlags&2)!=0?oldstyl.TEC:styl.TEC;
			SPD=(n.statusKeepFlags&4)!=0?oldstyl.SPD:styl.SPD;
			JMP=(n.statusKeepFlags&8)!=0?oldstyl.JMP:styl.JMP;
			DEF=(n.statusKeepFlags&0x10)!=0?oldstyl.DEF:styl.DEF;
		}else if(n.statusKeep){
			keptstyleid=style;
			STR=(n.statusKeepFlags&1)!=0?oristyl.STR:styl.STR;
			TEC=(n.statusKeepFlags&2)!=0?oristyl.TEC:styl.TEC;
			SPD=(n.statusKeepFlags&4)!=0?oristyl.SPD:styl.SPD;
			JMP=(n.statusKeepFlags&8)!=0?oristyl.JMP:styl.JMP;
			DEF=(n.statusKeepFlags&0x10)!=0?oristyl.DEF:styl.DEF;
		}else{
			STR=styl.STR;
			TEC=styl.TEC;
			SPD=styl.SPD;
			JMP=styl.JMP;
			DEF=styl.DEF;
		}

		basescale=scale= (oldstyl!=null && n.scaleKeep)?oldstyl.scale
				: (n.scaleKeep) ? oristyl.scale : styl.scale;
		adjustfacescale=n.scaleKeep ? adjustfacescale : n.adjustfacescale;
		basemotion=styl.basemotion!=null?styl.basemotion:"base";
		anime=styl.anime;
		face=styl.face;
		hand=styl.hand;

		if(n.build!=null){
			build=n.build;
		}else{
			// When the NPC style has zero scale, the player's body is used, otherwise the NPC's.
			StyleData.Body b=stbl.body[styl.scale==0 ? body : n.body];
			build=b.getBuild();
		}
		fightingpose=styl.fightingpose;
		addTech(styl,styl.tec,llt);
		footoffs=0f;

		if(n.tecKeep){
			addTech(oristyl,oristyl.tec,llt);
		}
		// Layers the original animations, then ability 52 from the previous build's ability array,
		// then the NPC style on top. Face and hand are merged the same way.
		if(n.animeKeep){
			anime=oristyl.anime;
			fightingpose=oristyl.fightingpose;
			AbilityData[] anm=getAbilities(52);
			for(int i=0;i<anm.length;i++){
				overrideAnimation(anm[i].anime,anm[i].fightingpose);
			}
			overrideAnimation(styl.anime,styl.fightingpose);
			face=oristyl.face;
			overrideFace(styl.face);
			hand=oristyl.hand;
			overrideHand(styl.hand);
		}
		// Uses the accessory chosen above, not the NPC's own one.
		if(n.accsanimeKeep){
			final AccessoryData accs=stbl.getAccs(this.accs);
			if(accs!=null){
				final SkillData skill=accs.getActiveSkill(style);
				if(skill!=null){
					overrideAnimation(skill.anime,skill.fightingpose);
					if(skill.face!=null){
						if(this.face!=null){
							this.face=(int[])this.face.clone();
							for(int i=0;i<skill.face.length&&i<this.face.length;i++){
								if(skill.face[i]!=0) this.face[i]=skill.face[i];
							}
						}else{
							this.face=skill.face;
						}
					}
					if(skill.hand!=null){
						if(this.hand!=null){
							this.hand=(int[])this.hand.clone();
							for(int i=0;i<skill.hand.length&&i<this.hand.length;i++){
								if(skill.hand[i]!=0) this.hand[i]=skill.hand[i];
							}
						}else{
							this.hand=skill.hand;
						}
					}
				}
				if(accs.steptype>=0) setStepType(accs.steptype);
			}
		}

		// Transformation uses the NPC's accessory skill for the current style, falling back to its
		// first skill, and switches body to the NPC's.
		AccessoryData accs=stbl.getAccs(n.accs);
		if(accs!=null){
			footoffs=accs.footoffs;
			if(n.useaccs){	//変身判定
				SkillData skill=accs.getActiveSkill(this.style);
				if(skill==null && accs.skill.length>0) skill=accs.skill[0];
				if(skill!=null){
					addTech(accs,skill.tec,llt);
					overrideAnimation(skill.anime,skill.fightingpose);
				}
				body=n.body;
			}
		}
		// Kept skills contribute techniques only, not abilities.
		if(n.skillKeep){
			SkillData skill=stbl.getSkill(skill1);
			if(skill!=null && skill.skilllevel<=stylelv){
				skill=skill.getActiveSkill(skill1,style);
				addTech(skill,skill.tec,llt);
			}
			skill=stbl.getSkill(skill2);
			if(skill!=null && skill.skilllevel<=stylelv){
				skill=skill.getActiveSkill(skill2,style);
				addTech(skill,skill.tec,llt);
			}
			skill=stbl.getSkill(skill3);
			if(skill!=null && skill.skilllevel<=stylelv){
				skill=skill.getActiveSkill(skill3,style);
				addTech(skill,skill.tec,llt);
			}
		}
		finishTecs(llt);

		//アビリティリスト作成
		ArrayList lla=new ArrayList();
		// NPC style abilities come first. Earlier abilities follow unless nonAbilityKeep is set,
		// and with nonSameAbilityKeep those of a type the NPC style already has are dropped.
		addAbility(keptstyleid,styl.ability,lla,0);
		if(! n.nonAbilityKeep && ability!=null){
			for(int i=0;i<ability.length;i++){
				if(n.nonSameAbilityKeep && existSameAbility(styl.ability,ability[i].type)) continue;
				if(! ability[i].isEnabledStyle(keptstyleid)) continue;
				lla.add(ability[i]);
			}
		}
		abilitynum=lla.size();
		ability=(AbilityData[])lla.toArray(new AbilityData[abilitynum]);

		if(basetype==0 && hasAbility(51)){
			basetype=abilityVal(51);
		}
		
		defcolor=-1;
		if(hasAbility(44)){
			defcolor=abilityVal(44);
		}

		scale+=sumAbility(35)*(1f/100f);

		// Ability 5 is clamped at -100, so its share ranges down to -0.2; a sum of 50 adds 0.1.
		guardrate = 0.2f
			+ 0.2f*Math.max(-100,sumAbility(5))*(1f/100f)
			- getGuardBaseRate();
		MAXHP+=sumAbility(36);
		MAXMP=Math.max(0, MAXMP + sumAbility(41));
		
		if(stagemode==27) MAXHP/=2;
		// voicepitch is stored as a percentage, so 100 gives 1.0.
		voicepitch=n.voicepitch*0.01f;

		turnspeed=n.turnspeed;
		altitudeEnabled=n.altitudeEnabled;
		altitude=n.altitude;
		altitudeAutoSet=n.altitudeAutoSet;
		landscp=n.landscp;
		keeppos=n.keeppos;
		
		if(n.changeavatar||oldbasetype!=basetype){
			setBaseStepType();	// 基本型が変化した場合は歩行音を切り替える
		}
	}

	/**
	 * Any ability 16 entry with flags 0x01 lifts the -100 clamp. For a sum of -150 the result is
	 * normally -0.2, or -0.3 when unclamped.
	 */
	float getGuardBaseRate(){
		AbilityData[] tab=getAbilities(16);
		boolean ratelimit=false;
		for(int i=0;i<tab.length;i++){
			if(tab[i]!=null && tab[i].flags==0x01){
				ratelimit=true;
				break;
			}
		}
		if(ratelimit){
			return 0.2f*sumAbility(16)*(1f/100f);
		}
		return 0.2f*Math.max(-100,sumAbility(16))*(1f/100f);
	}

	/**
	 * The level is stored even without an NPC; stats change only when lvStatus has an entry for
	 * it. HP and MP are recomputed from the level table plus abilities 36 and 41.
	 */
	public void setLevel(int lv){
		level=lv;
		if(npc<0) return;

		GameSetting stbl=GameSetting.getSetting();
		NPCInfo n=stbl.getNPCInfo(npc);
		if(n==null) return;

		if(n.lvStatus!=null){
			if(lv>=0 && lv<n.lvStatus.length){
				MAXHP=n.lvStatus[level].HP*10;
				MAXHP+=sumAbility(36);
				MAXMP=100;
				MAXMP=Math.max(0, MAXMP + sumAbility(41));
				lvAttackPower = n.lvStatus[level].attackPower;
			}
		}
	}

	/**
	 * Returns false for basetypes 1, 2, 3, 8 and 9, so a vehicle with basetype -1 leaves those
	 * unchanged.
	 */
	boolean basemask(int newb){
		switch(newb){
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
			return false;
		}
		return true;
	}

	public void setVehicle(int id){
		// Leaving the vehicle rebuilds from the NPC or the player data, then reapplies any active
		// special form on the original accessory.
		if(id<=0){
			int oldspecial=special;
			if(npc>=0){
				int oldlv=level;
				setNPC(npc);
				setLevel(oldlv);
			}else{
				set(style,accs,body,
						stylelv,
						skill0,skill0_pow,skill1,skill2,skill3,
						weapon,
						shead,sface,sbody,sdeco,
						sprank);
			}
			if(oldspecial!=0){
				if(accs!=orgaccs) accs=orgaccs;
				setSpecial(oldspecial);
			}
			return;
		}
		GameSetting stbl=GameSetting.getSetting();
		ArrayList llt=new ArrayList();
		ArrayList lla=new ArrayList();

		VehicleData v=stbl.getVehicle(id);

		// Takes the vehicle's basetype unless it is -1 and the current basetype is protected by
		// basemask.
		if(v.basetype!=-1 || basemask(this.basetype)){
			basetype=v.basetype;
		}
		basemotion=v.basemotion!=null?v.basemotion:"base";
		anime=v.anime;
		face =v.face;
		hand =v.hand;
		if(v.build!=null) build=v.build;

		// Stats come from the special form's style unless it keeps status, then from the NPC
		// style, then from the player's style.
		StyleData plstyl=null;
		if(special>0){
			NPCInfo n=stbl.getNPCInfo(special);
			if(! n.statusKeep){
				plstyl=n.npcstyle;
			}
		}
		if(plstyl==null && npc>=0){
			plstyl=stbl.getNPCInfo(npc).npcstyle;
		}
		if(plstyl==null) plstyl=stbl.getStyle(style);
		STR=plstyl.STR;
		TEC=plstyl.TEC;
		SPD=plstyl.SPD;
		JMP=plstyl.JMP;
		DEF=plstyl.DEF;

		fightingpose=v.fightingpose;

		//アビリティリスト作成
		for(int i=0;i<v.skill.length;i++){
			addSkill(plstyl.getID(),v,v.skill[i],llt,lla);
		}
		addTech(v,v.tec,llt);
		finishTecs(llt);

		// Vehicle abilities come first and the existing ones after, so the existing ones win in
		// abilityVal.
		if(! v.nonAbilityKeep && ability!=null){
			for(int i=0;i<ability.length;i++){
				lla.add(ability[i]);
			}
		}
		abilitynum=lla.size();
		ability=(AbilityData[])lla.toArray(new AbilityData[abilitynum]);

		defcolor=-1;
		if(hasAbility(44)){
			defcolor=abilityVal(44);
		}

		scale=basescale;
		scale+=sumAbility(35)*(1f/100f);

		// Unlike the other builds, the ability 16 rate is not subtracted here.
		guardrate = 0.2f
			+ 0.2f*Math.max(-100,sumAbility(5))*(1f/100f);
		// Step sounds are not reset when the vehicle's base motion is carry.
		if(!"carry".equals(v.basemotion)) setBaseStepType();
	}

	public void setSpecial(int id){
		// Ending the form with an NPC active passes isnpcend so an unset accessory is cleared;
		// without an NPC the player is rebuilt on orgaccs.
		if(id<=0){
			if(npc>=0){
				int oldlv=level;
				setNPC(npc,true);
				level=oldlv;
				setLevel(level);
				special=0;
			}else{
				set(style,orgaccs,body,
						stylelv,
						skill0,skill0_pow,skill1,skill2,skill3,
						weapon,
						shead,sface,sbody,sdeco,
						sprank);
			}
			return ;
		}
		//現在の装備を一時バックアップしておく
		if(special==0){
			orgaccs=accs;
		}
		special=id;
		int oldmaxhp=MAXHP;
		int oldmaxmp=MAXMP;
		int old=npc;
		int oldlenpcevel=level;
		// setNPC applies the form, then npc, level, MAXHP and MAXMP are restored. The form works
		// as an overlay, and setLevel still reads the base NPC.
		setNPC(id);
		npc=old;
		level=oldlenpcevel;
		MAXHP=oldmaxhp;
		MAXMP=oldmaxmp;
	}

	public int sumAbility(int tp){
		int sum=0;
		for(int i=0;i<abilitynum;i++){
			if(tp==ability[i].type){
				sum+=ability[i].val;
			}
		}
		return sum;
	}

	public boolean hasAbility(int tp){
		for(int i=0;i<abilitynum;i++){
			if(tp==ability[i].type){
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans from the end, so the last matching entry wins. A return of 0 cannot be told from a
	 * missing ability, which is why callers check hasAbility first.
	 */
	public int abilityVal(int tp){
		for(int i=abilitynum-1;i>=0;i--){
			if(tp==ability[i].type){
				return ability[i].val;
			}
		}
		return 0;
	}

	public int getAbilityNum(int tp){
		int c=0;
		for(int i=0;i<abilitynum;i++){
			if(tp==ability[i].type){
				c++;
			}
		}
		return c;
	}
	
	/**
	 * Shared empty result; callers must not store into it.
	 */
	private static final AbilityData[] EMPTY_ABILITIES=new AbilityData[0];
	
	/**
	 * Returns matches in list order, or the shared empty array when there are none.
	 */
	public AbilityData[] getAbilities(int tp){
		int num=getAbilityNum(tp);
		if(num>0){
			AbilityData[] ab=new AbilityData[num];
			for(int c=0,i=0;c<num && i<abilitynum;i++){
				if(tp==ability[i].type){
					ab[c++]=ability[i];
				}
			}
			return ab;
		}
		return EMPTY_ABILITIES;
	}
	
	public boolean existSameAbility(AbilityData[] abil,int type){
			if(abil==null) return false;
			for(int i=0;i<abil.length;i++){
				if(abil[i]!=null && abil[i].type==type) return true;
			}
			return false;
	}

	/**
	 * True as soon as any ability reports pinch for this HP.
	 */
	public boolean isPinchAbility(int hp){
		for(int i=0;i<abilitynum;i++){
			if(ability[i].isPinchHP(hp)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Flying needs both the flag and a nonzero altitude.
	 */
	public boolean isFlying(){
		if(!altitudeEnabled||altitude==0f) return false;
		return true;
	}

	public static class Tech implements Comparable{
		//ソース・種類用にオブジェクトを保持
		public Object src;
		//技データ本体
		public TechData data;
		//ソート用に取得元によるレベルを所持
		public int srclv;
		public int[] kmid;

		public Tech(){}
		public Tech(Object src,TechData tec){
			this.src=src;
			data=tec;
			// The source class ranks the technique: style 1, accessory 3, skill 7, ability 9,
			// vehicle 11. A positive sortprio in the data replaces that rank.
			if(src instanceof StyleData){
				this.srclv=1;
			}else
			if(src instanceof AccessoryData){
				this.srclv=3;
			}else
			if(src instanceof SkillData){
				this.srclv=7;
			}else
			if(src instanceof AbilityData){
				this.srclv=9;
			}else
			if(src instanceof VehicleData){
				this.srclv=11;
			}
			if(tec.sortprio>0) srclv=tec.sortprio;
		}
		/**
		 * Never returns 0; equal scores are ordered by srclv, and equal srclv returns 1.
		 */
		public int compareTo(Object o){
			int v1=data.getSortScore();
			int v2=((Tech)o).data.getSortScore();
			if(v1==v2){
				return(srclv<((Tech)o).srclv)?-1:1;
			}
			return (v1<v2)?-1:1;
		}
	}
}
