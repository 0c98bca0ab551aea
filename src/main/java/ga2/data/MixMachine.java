/*
 * Turns a set of material ids into three tuning skill results for an accessory. It also upgrades
 * or removes an accessory's potential skill. mix sums each material's stats with seeded random
 * ranges and ranks each stat type. It places fixed card skills first, then fills the remaining
 * slots in order of descending total, from the rank tables or the accessory's own mix skill. apply
 * writes a mix result into the user's item, money and flags. openPotential and closePotential
 * check and consume tickets and money before changing the accessory. The tables and rate arrays
 * are saved and loaded through Externalizable in a fixed order; the rate arrays are static, so
 * loading any instance replaces them for all.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Random;

import raldelin.io.Externalizer;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class MixMachine implements Externalizable{
	public static final int RANK_MAX	= 5;
	/**
	 * Minimum stat total for each rank; the rank search stops at index 1, so index 0 is never
	 * compared. For example, a total of 50 passes 45 but not 70, giving rank 3.
	 */
	public static final int[] rankpow;
	public MixTable[] mixtable;
	public PotentialTable potentialtbl;
	public static final int openTicket = 86;			// 展開チケット
	public static final int openSupportTicket = 87;		// 展開チケット（サポート）
	public static final int powupTicket = 88;			// 強化チケット
	public static final int powupSupportTicket = 89;	// 強化チケット（サポート）
	public static final int closeTicket = 90;			// 分解チケット

	static {
		int[] pows = new int[RANK_MAX];
		pows[1]	= 10;
		pows[2]	= 25;
		pows[3]	= 45;
		pows[4]	= 70;
		rankpow = pows;
	}

	/**
	 * Slots 0 to 2 get each known material's guaranteed floor (stat*random/100), and slots 3 to 5
	 * get the full stat, matching the range getPower draws from. For example, power 40 with random
	 * 50 adds 20 to slot 0 and 40 to slot 3.
	 */
	public int[] getMinMax(int[] mid, int accs){
		GameSetting set = GameSetting.getSetting();
		int[] pow = new int[6];

		for (int l=0;l<mid.length;l++){
			MaterialData m = set.getMaterial(mid[l]);
			if(m == null){continue;}
			// 乱数:0
			pow[0] += m.power*m.random / 100;
			pow[1] += m.trick*m.random / 100;
			pow[2] += m.life*m.random / 100;
			// 乱数Max:3
			pow[3] += m.power;
			pow[4] += m.trick;
			pow[5] += m.life;
		}

		return pow;
	}

	/**
	 * Every random choice comes from one Random seeded by randomSeed, so a seed always gives the
	 * same result only if the order of draws is kept. Restricted-skill checks apply only when info
	 * is given and the user is not privileged.
	 */
	public MixResult[] mix(int[] mid, int accs, long randomSeed, UserInfo info){
		GameSetting set = GameSetting.getSetting();
		boolean checkprivately = info == null ? false : !info.isPrivilege();
		AccessoryData accData = set.getAccs(accs);

		Random r = new Random(randomSeed);
		int[] pow = new int[3];
		int[] rank = new int[3];
		int[] card = new int[3];
		int[] skilltype = new int[]{0, 1, 2};
		// Base chance of 20 percent plus each material's share; it is compared with nextInt(100),
		// so a total of 100 or more makes every drawn slot irregular.
		int irregularrate = 20;
		MixResult[] res = new MixResult[3];

		// Bit n set means a skill of level n already holds a slot; it blocks same-level chance
		// skills and later drives the rank-down loop.
		int setCardSkillLevelFlag = 0;		// スキルランク毎の有り無しフラグ(bit)

		for(int l=0;l<mid.length;l++){
			MaterialData m = set.getMaterial(mid[l]);
			if(m == null){continue;}
			pow[0] += getPower(m.power, m.random, r);
			pow[1] += getPower(m.trick, m.random, r);
			pow[2] += getPower(m.life, m.random, r);
			irregularrate += m.irregularrate;

			if( m.cardskill > 0 ){
				if( m.cardskill_bustrate == 0 ){
					// !!=0%なのでスキルセットの同属性被り判定
					set.println("カードスキルセット:"+m.cardskill);
					// すでに同じ場所にスキルが設定されていれば、前のスキルのレベルのビットを落とす
					if(card[m.cardskilltype] != 0){
						setCardSkillLevelFlag &= ~(1<<set.getSkill(card[m.cardskilltype]).skilllevel);
					}
					// スキルランクの同ランク被り判定用
					setCardSkillLevelFlag |= 1<<set.getSkill(m.cardskill).skilllevel;
					card[m.cardskilltype] = m.cardskill;
				}else{
					// A chance skill lands when its bust rate is at most a 0 to 99 roll, so bust
					// rate 30 succeeds on 70 of 100 rolls; it is still dropped if its type slot is
					// taken or its level bit is set.
					if( m.cardskill_bustrate <= r.nextInt(100) ){
						// すでに同じ場所にスキルが設定されていないか＆すでに同じスキルレベルのスキルが設定されていないか
						if(card[m.cardskilltype] == 0 && ( setCardSkillLevelFlag & 1<<(set.getSkill(m.cardskill).skilllevel)) == 0 ){
							setCardSkillLevelFlag |= 1<<set.getSkill(m.cardskill).skilllevel;
							card[m.cardskilltype] = m.cardskill;
							set.println("スキル素材セット:"+m.cardskill+", level:"+set.getSkill(m.cardskill).skilllevel);
						}else{
							set.println("スキル素材セット失敗　すでに同種のカードスキル付き or 多種に同ＬＶスキル付き:"+m.cardskill);
						}
					}else{
						set.println("スキル素材セット失敗　はずれ:"+m.cardskill);
					}
				}
			}
		}

		// Sorts a copy so skilltype lists stat types by descending total; only a strictly greater
		// value swaps, so ties keep the lower type first. For example, totals {10,30,20} give
		// skilltype {1,2,0}.
		int[] _pow = pow.clone();
		for(int l=0;l<2;l++){
			for(int j=l+1;j<3;j++){
				// powの大きい順に並べる、かつskilltypeも同時に移動させる
				if(_pow[j] > _pow[l]){
					int tmp	= skilltype[l];		// swap type
					int tmpp= _pow[l];		// swap pow
					skilltype[l] = skilltype[j];
					skilltype[j] = tmp;
					_pow[l] = _pow[j];
					_pow[j] = tmpp;
				}
			}
		}
			// Ranks come from the unsorted totals, one per type.
			for(int l=0;l<3;l++){
				// 規定ptを満たす最大のランクを適用させる
				for(int j=rankpow.length-1;j>=1;j--){
					if(pow[l]>=rankpow[j]){
						rank[l]=j;
						break;
					}
				}

			}

		// A fresh copy of the totals; it is lowered together with the ranks below and fed to the
		// accessory's mix skill condition.
		_pow = pow.clone();
		// まずカードスキルを受け入れる
		for(int l=0;l<3;l++){
			int t = skilltype[l];
			MixResult mr = new MixResult();
			mr.force = pow[t];
			// The irregular roll is drawn for every slot, even for those left empty here, so the
			// later draws stay in the same sequence.
			mr.irregular = r.nextInt(100)<irregularrate;
			if(card[t] > 0){
				mr.irregular = false;
				mr.skill = card[t];
					res[t]	= mr;
			}
			// 禁止スキルの場合事故スキルにする
			if(checkprivately && set.version>=0 && set.isPrivately(6, mr.skill)) {
				mr.irregular	= true;
				mr.skill	= 0;
				mr.inherited	= false;
				res[t]			= null;
			}
		}


		// Fills the empty slots from strongest to weakest type. After each slot is filled, every
		// rank drops by 1 and every total by 10, so ranks {3,2,1} become {2,1,0} for the next
		// slot.
		for(int l=0;l<3;l++){
			int t = skilltype[l];

			if (res[t] == null){
				// ランクダウン(スキルランク重複回避)
				while(rank[t]>0 && (setCardSkillLevelFlag & 1<<(rank[t]-1)) != 0  ){
					set.println("rank down now rank:"+rank[t]);
					for(int j=0;j<3;j++){
						rank[j] = Math.max(0, rank[j]-1);
						_pow[j] = Math.max(0, _pow[j]-10);
					}
					if(rank[t] == 0){break;}
				}



				set.println("pow rank:"+rank[t]);
				MixResult mr = new MixResult();
				mr.force = pow[t];

				mr.irregular = r.nextInt(100)<irregularrate;
				// When the accessory's mix skill condition holds for this type and the lowered
				// totals, an irregular roll yields no skill instead of the accessory's own skill.
				if (accData != null && accData.mixskill != null && accData.mixskill.satisfy(t, _pow)) {
					if(mr.irregular){
						mr.skill	= 0;
					}else{
						// 専用スキル
						mr.skill	= accData.mixskill.skillid;
						mr.inherited= true;
					}
				} else {
					// 通常スキル
					mr.skill	= getSkill(t, rank, mr.irregular, r);
					if(mr.skill != 0) set.println((mr.irregular?"事故スキル:":"通常スキル:")+mr.skill+", level:"+set.getSkill(mr.skill).skilllevel);

				}

				// 禁止スキルの場合事故スキルにする
				if(checkprivately && set.version>=0 && set.isPrivately(6, mr.skill)) {
					mr.irregular	= true;
					mr.skill	= 0;
					mr.inherited	= false;
				}


				res[t]		= mr;
				for(int j=0;j<3;j++){
					rank[j] = Math.max(0, rank[j]-1);
					_pow[j] = Math.max(0, _pow[j]-10);
				}
			}else{
				set.println("pow card skill:"+res[t].skill+", level:"+set.getSkill(res[t].skill).skilllevel);
			}
		}
		// スキルレベルの被りがあればスキルを無効にする

		if(invalidSkillLevel(mid) != -1){
			System.out.print("!!!mix invalid!!! name:"+(info == null ? null : info.name));
			for(int i=0;i<res.length;i++){
				System.out.println(", skill"+i+":"  +res[i].skill);
				res[i].skill = 0;
			}
			System.out.println(", useridhash:"+(info == null ? null : info.useridhash));
			return res;
		}

		return res;
	}

	// マテリアルセットにおいて被り判定を行う
	// 条件１．ランク被りをした場合
	// 条件２．ランク被りはしていないが「多種スキル間のランクセット」と「多種材料同LVランセット間」で被り判定をする
	public static int invalidSkillLevel(int[] mid){
		GameSetting set = GameSetting.getSetting();

		int setCardSkillLevelFlag	= 0;
		int setMaterialSkillLevelFlag = 0;


		for(int l=0;l<mid.length;l++){
			MaterialData m = set.getMaterial(mid[l]);
			if(m == null){continue;}
			if( m.cardskill > 0 ){
				if( m.cardskill_bustrate == 0 ){
					// !!=0%もスキル素材なので「多種スキル間のランクセット」の被りチェックをする
					// 既に同じスキルランクを設定しようとしているか
					if((setCardSkillLevelFlag & (1<<(set.getSkill(m.cardskill).skilllevel))) != 0 ){
						// bit値ではなく、LVでリターンする
						return set.getSkill(m.cardskill).skilllevel;
					}
					setCardSkillLevelFlag |= 1<<set.getSkill(m.cardskill).skilllevel;
				}else{
					// 成功率をもつものはランク素材なので「多種材料同ＬＶセット間」の被りチェックをする
					setMaterialSkillLevelFlag |= 1<<set.getSkill(m.cardskill).skilllevel;
				}
				// !!成功率をもつものと被っていた場合は調べリターンする
				if((setCardSkillLevelFlag & setMaterialSkillLevelFlag) != 0){
					// bit値ではなく、LVでリターンする
					return set.getSkill(m.cardskill).skilllevel;
				}
			}
		}
		return -1;
	}


	/**
	 * Draws uniformly from [pow*rnd/100, pow), so pow 40 with rnd 50 gives 20 to 39; only rnd 100
	 * reaches pow itself. A range of zero or less returns 0.
	 */
	static int getPower(int pow, int rnd, Random r){
		if (pow == 0){return 0;}
		if (rnd == 100){return pow;}
		int min = pow*rnd/100;
		int w = pow - min;
		return w > 0 ? min + r.nextInt(w) : 0;
	}

	/**
	 * On an irregular draw, half the rolls (50 to 99) give no skill. Rolls 0 to 19 switch tables:
	 * even rolls go to type+1 and odd rolls to type+2, modulo 3. The rank used is always the
	 * original type's rank, read before type changes.
	 */
	public int getSkill(int type, int[] rank, boolean irregular, Random r){
		int typerank = rank[type];
		// 事故の場合はスキルなし、または別タイプのテーブルから選ぶ
		if (irregular){
			int p = r.nextInt(100);
			if (p >= 50){return 0;}
			if (p < 20){type = (type+1+(p&1))%3;}
		}
		// Masking clears the sign bit, so the table's modulo index is never negative.
		int s = mixtable[type].getSkill(typerank, rank, (r.nextInt()&0x7fffffff));
		return s;
	}

	/**
	 * Each slot's skill goes into the item's tuning slot, and its force, halved by integer
	 * division when irregular, adds to flag 301. One unit of each used material is removed, and
	 * one ticket only when ticket is 0 or more. The skills are copied into info if this item is
	 * the equipped accessory.
	 */
	public static void apply(MixResult[] res, int cost, int[] use, int ticket, UserItems.Item item, UserInfo info, UserItems items, UserTalkFlags talk){
		int force = 0;
		for(int l=0;l<res.length;l++){
			item.setTuneUp(l, res[l].skill);
			force += res[l].force/(res[l].irregular ? 2 : 1);
		}
		talk.setValue(301, talk.getValue(301)+force);
		items.addGameMoney(-cost);
		if (use != null) for(int l=0;l<use.length;l++){
			items.removeItem(12, use[l], 1);
		}
		if (ticket >= 0) items.removeItem(15, ticket, 1);

		ItemAdditionalData d = items.getItemAdditionalData();
		if (d != null) d.updateSkillInfo(item);
		if (item.id == info.accs){
			info.skill1 = (short)item.getTuneUp(0);
			info.skill2 = (short)item.getTuneUp(1);
			info.skill3 = (short)item.getTuneUp(2);
		}
	}


	public static class MixResult{
		public int force;
		public boolean irregular;
		public int skill;
		public boolean inherited;	// 専用スキルか
		public String toString(){
			return "MixResult[ pow="+force+", irregular="+irregular+", skill="+skill+", inherited="+inherited+"]";
		}
	}

	/**
	 * Row rank-1 lists the skill ids for that rank, and rank 0 or less gives no skill. A row must
	 * hold at least one id before it is read, since seed % 0 throws ArithmeticException.
	 */
	public static class MixTable implements Externalizable{
		// [ランク][シード] = 出力スキルID
		public int[][] skill = new int[RANK_MAX][0];
		public int getSkill(int rank, int[] pow, int seed){
			if (rank <= 0) return 0;
			int[] row = skill[rank-1];
			return row[seed%row.length];
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(skill);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			skill = (int[][])in.readObject();
		}
	}

	public int getOpenPotentialCost(){
		return GameSetting.getSetting().potentialcost;
	}

	public int getClosePotentialCost(){
		return GameSetting.getSetting().potentialcost;
	}

	/**
	 * Rate tables are percentages that each sum to 100; a 0 to 99 roll subtracts entries in order,
	 * and each entry passed adds 1 to pow. For example, with rate_pow_first and roll 30: 30-5-7-15
	 * leaves 3, the next entry makes it negative, so pow goes from 1 to 4.
	 */
	public static int MAX_ACCS_POTENTIAL_EXP = 2;
	// 0Ｅｎｈ（＝パワースキルなし）
	public static int[] rate_pow_first = new int[]{
		5, 7, 15, 15, 20, 15, 10, 7, 5, 1
	};
	// 10Ｅｎｈ未満の更新率
	public static int[] rate_pow_u10 = new int[]{
		10, 60, 25, 5
	};
	// 15Ｅｎｈ未満の更新率
	public static int[] rate_pow_u15 = new int[]{
		30, 50, 20
	};
	// 20Ｅｎｈ未満の更新率
	public static int[] rate_pow_u20 = new int[]{
		45, 54, 1
	};

	public static final int MaxPotentialSkillPow = 20;

	// 戻り値: {pow, 使用したチケット, 使用したサポートチケット(未使用時は0)}、失敗時はnull
	public int[] openPotential(int accs, long randomSeed, UserInfo info, UserItems items, boolean useTicket){
		UserItems.Item iaccs = items.getItem(5, accs);
		if (iaccs == null) return null;
		if (!items.getItemAdditionalData().isMaxPotentialExp(accs)) return null;
		int pow = iaccs.getPotentialSkillPow();
		if (pow >= MaxPotentialSkillPow) return null;	// POW上限

		int skill = iaccs.getPotentialSkill();
		int base_ticket;
		int ticket;
		if (skill == 0){
			base_ticket	= openTicket;
			ticket		= openSupportTicket;
		}else{
			base_ticket	= powupTicket;
			ticket		= powupSupportTicket;
		}

		// 展開(powup)チケット必須
		if (items.hasItems(15, base_ticket) <= 0) return null;

		// サポートチケットを使う場合は所持していること
		if (useTicket && items.hasItems(15, ticket) <= 0) return null;

		int bef_pow = pow;
		Random r = new Random(randomSeed);
		if (skill == 0){
			// The first draw picks the skill from the potential table, and the third draw picks
			// the starting pow.
			int rv = r.nextInt()&0x7fffffff;
			skill = potentialtbl.skill[rv%potentialtbl.skill.length];
			rv = r.nextInt()&0x7fffffff;
			pow = 1;
			rv = r.nextInt()&0x7fffffff;
			rv %= 100;
			for(int i=0;i<rate_pow_first.length;i++){
				rv -= rate_pow_first[i];
				if (rv<0) break;
				pow++;
			}

			// チケット使用時は10に固定
			if(useTicket) pow = 10;

			if (pow > 10) pow = 10;
		}else{
			// remand is the value kept when the roll adds nothing: below 10 the pow is kept,
			// otherwise it falls to its band floor. For example, pow 13 with roll 5 stops at the
			// first entry, so it becomes 10 without a ticket or 14 with one.
			int remand, limit;
			int[] rate_pow_tbl;
			if (pow < 10){
				remand = pow;	// 数値変更なし可
				limit = 10;
				rate_pow_tbl = rate_pow_u10;			// 10までの更新率
			}else if (pow < 15){
				remand = 10;
				limit = 15;
				rate_pow_tbl = rate_pow_u15;			// 15までの更新率
			}else{
				remand = 15;
				limit = 20;
				rate_pow_tbl = rate_pow_u20;			// 20までの更新率
			}
			int rv = r.nextInt()&0x7fffffff;
			rv %= 100;
			for(int i=0;i<rate_pow_tbl.length;i++){
				rv -= rate_pow_tbl[i];
				if (rv<0) break;
				pow++;
			}
			if (pow == bef_pow){
				// 数値が変化しなかった場合の処理
				if(useTicket){
					pow++;
				}else{
					pow = remand;
				}
			}
			// From 19, roll 99 passes the first two u20 entries, reaching 21, which is capped to
			// 20.
			if (pow > limit) pow = limit;
		}

		// Updates the item and the additional data together, then consumes tickets and money;
		// equipped accessories are also mirrored into info.
		iaccs.setPotential(skill, pow);
		items.getItemAdditionalData().setPotentialSkill(accs, skill, pow, 0);
		items.removeItem(15, base_ticket, 1);
		if (useTicket) items.removeItem(15, ticket, 1);
		items.addGameMoney(-getOpenPotentialCost());

		if (info.accs == accs){
			info.skill0 = (short)iaccs.getPotentialSkill();
			info.skill0_pow = (byte)iaccs.getPotentialSkillPow();
		}

		return new int[]{pow, base_ticket, useTicket ? ticket : 0};
	}

	/**
	 * Returns -1 with no change if the accessory is missing, has no potential skill or lacks the
	 * close ticket; otherwise it clears the skill and pow, charges the ticket and cost, and
	 * returns 0.
	 */
	public int closePotential(int accs, UserInfo info, UserItems items){
		UserItems.Item iaccs = items.getItem(5, accs);
		if (iaccs == null) return -1;
		int skill = iaccs.getPotentialSkill();
		if (skill == 0) return -1;

		// 分解チケット必須
		int base_ticket = closeTicket;
		if (items.hasItems(15, base_ticket) <= 0) return -1;

		items.getItemAdditionalData().setPotentialSkill(accs, 0, 0, 0);
		iaccs.setPotential(0, 0);
		items.removeItem(15, base_ticket, 1);
		items.addGameMoney(-getClosePotentialCost());

		if (info.accs == accs){
			info.skill0 = (short)iaccs.getPotentialSkill();
			info.skill0_pow = (byte)iaccs.getPotentialSkillPow();
		}
		return 0;
	}


	public static class PotentialTable implements Externalizable{
		public int[] skill;

		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(skill);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			skill = (int[])in.readObject();
		}
	}

    /**
     * The write order must match readExternal exactly; the static rate arrays and the experience
     * limit travel with each instance.
     */
    public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(mixtable);
		out.writeObject(potentialtbl);
		out.writeInt(MAX_ACCS_POTENTIAL_EXP);
		out.writeObject(rate_pow_first);
		out.writeObject(rate_pow_u10);
		out.writeObject(rate_pow_u15);
		out.writeObject(rate_pow_u20);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		mixtable = (MixTable[])in.readObject();
		potentialtbl = (PotentialTable)in.readObject();
		MAX_ACCS_POTENTIAL_EXP = in.readInt();
		rate_pow_first = (int[])in.readObject();
		rate_pow_u10 = (int[])in.readObject();
		rate_pow_u15 = (int[])in.readObject();
		rate_pow_u20 = (int[])in.readObject();
    }

/**
 * Simulates potential upgrades. It grants 999 of each ticket from 86 to 90 and one of every
 * unrestricted accessory id below 100. It then opens each accessory up to 100 times, recording the
 * attempt index at which pow hits 20, or 100 with the final pow. An optional first argument sets
 * useTicket.
 */
public static void main(String[] args){
	Externalizer.setDefault(AmpedExternalizer.getExternalizer());
	GameSetting.initSetting(new File("bin/gs.kxr"));
	GameSetting gs = GameSetting.getSetting();
	UserItems items = new UserItems();
	for(int i=86;i<=90;i++){
		UserItems.Item item = new UserItems.Item((byte)15, i, 999);
		try{items.addItem(item);}catch (Exception e){}
	}
	for(int i=1;i<100;i++){
		AccessoryData ad = gs.getAccs(i);
		if (ad == null || ad.privately) continue;
		UserItems.Item item = new UserItems.Item((byte)5, i);
		System.out.println("accs id:"+i+", name:"+ad.name);
		try{items.addItem(item);}catch (Exception e){}
	}
	MixMachine mix = gs.mixmachine;
	UserInfo info = new UserInfo();

	int accs_num = items.size();
	boolean useTicket = false;
	if (args != null && args.length >= 1) useTicket = Boolean.valueOf((String)RaldelinUtil.argv(args, 0));

	Inttable res = new Inttable();
	int[] ret = null;
	for(int i=0;i<accs_num;i++){
		UserItems.Item item = items.get(i);
		if (item.kind != 5) continue;
		for(int m=0;m<100;m++){
			// Each call draws a fresh seed.
			long randomSeed = new Random().nextLong();
			ret = mix.openPotential(item.id, randomSeed, info, items, useTicket);
			if (ret == null){
				System.out.println("all use Ticket!");
				break;
			}
			int pow = item.getPotentialSkillPow();
			if (pow == MaxPotentialSkillPow){
				System.out.println("accs id:"+item.id+", name:"+item.getName()+", pow max:"+pow+", challenge:"+m);
				res.put(item.id, new Object[]{m, pow});
				break;
			}
		}
		// A null result ends the whole run, and the accessory that failed is not recorded.
		if (ret == null) break;
		int pow = item.getPotentialSkillPow();
		if (pow < MaxPotentialSkillPow) res.put(item.id, new Object[]{100, pow});
	}
	Inttable.Iterator itr = res.iterator();
	while(itr.next()){
		int id = itr.key();
		int num = RaldelinUtil.argi(itr.value(), 0);
		int pow = RaldelinUtil.argi(itr.value(), 1);
		AccessoryData ad = gs.getAccs(id);
		System.out.println("accs id:"+id+", "+ad.name+", useTicket:"+useTicket+", pow:"+pow+", challenge:"+num);
	}
}
}
