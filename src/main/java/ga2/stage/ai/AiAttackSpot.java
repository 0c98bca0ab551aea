/*
 * Attacks the target from where the NPC stands, choosing once in mode 0. With attack.select set
 * and both models present, the distance-based setAttack(length) queues one to three attacks;
 * otherwise setAttack() sets a single one. Mode 50 waits for the queue to end, looks at the target
 * and pauses. AiAttackOnSite and AiAttackOnSiteRush reuse setAttack().
 */
package ga2.stage.ai;

import ga2.data.NPCInfo;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class AiAttackSpot extends AiManagerSequential
{
	public AiAttackSpot()
	{
		super(AiConstants.AI_SPOT);
	}

	@Override
	protected void sequenceManager()
	{
		float next = ai.getThinktime(0.2f, 0.5f);
		switch( mode() )
		{
		case 0:
			if ( ((CtrManager)ai).attack.select
					&& ai.attachModel != null && ai.targetModel != null ) {
				Vector3D.velocity(ai.attachModel.pos, ai.targetModel.pos, v);
				float length = v.length();
				if ( setAttack(length) ) {
					// Mode 50 follows either way; a refused queue only waits getThinktime(0.5f,
					// 1.0f) instead of 10.
					next = 10;
				}
				else {
					next = ai.getThinktime(0.5f, 1.0f);
				}
			}
			else {
				setAttack();
			}
			mode(50);
			break;
		case 50:
			next = 0.15f;
			if ( isEnd() ) {
				addSequence(ai.lookat);
				if ( ai.target() != null ) ai.lookat.setPos(ai.target().pos);
				ai.setWait(ai.getThinktime(0.75f));
				mode(98);
			}
			break;
		case 80:// シーケンス終了待ち
			next = 0.15f;
			if ( isEnd() ) {
				mode(98);
			}
			break;
		}
		setWait(next);
	}

	/**
	 * Takes a random TecFilter from attack.arg and uses the weapon's item tech when that filter
	 * asks for button 10 or, with no filter, on a 10% roll. Otherwise it takes the first entry
	 * matching the filter's button and requires, falling back to a getParam index. Returns false
	 * on an empty list or a veto from applyStatusModifier with 83.
	 */
	boolean setAttack()
	{
		SeqAttack seq = null;

		NPCInfo.TecFilter tec = null;
		if ( ((CtrManager)ai).attack.arg != null ) {
			NPCInfo.TecFilter[] filters = (NPCInfo.TecFilter[])((CtrManager)ai).attack.arg;
			tec = filters[KMath.rndi(filters.length)];
		}
		if ( ai.npcInfo.weapon > 0
				&& ((tec == null && KMath.rndf() < 0.1f) || (tec != null && tec.button == 10)) ) {
			ai.attach().wpstock[0] = ai.npcInfo.weapon;
			int tech = ai.attach().getItemTech(10);
			if ( tech >= 0 ) {
				seq = new SeqAttack();
				seq.setAtkid(tech, 7, tech, -1, 10);
			}
		}
		if ( seq == null ) {
			ArrayList attack = getAttackList(tec);
			int no = attack.size();
			if ( no == 0 ) {
				System.out.println("AiAttackSpot getAttackList seq == null" + ai.npcInfo.getID());
				return false;
			}
			if ( tec != null ) {
				for ( no=0 ; no < attack.size(); no++ ) {
					seq = (SeqAttack)attack.get(no);
					if ( seq.getButton() == tec.button
							&& seq.isRequires(tec.requires) ) {
						break;
					}
				}
			}
			if ( no >= attack.size() ) {
				no = (int)ai.getParam(attack.size());
			}
			seq = (SeqAttack)attack.get(no);
			if ( seq != null ) {
				if ( ai.attach().applyStatusModifier(83, 0, seq) ) {
					return false;
				}
			}
		}
		setSequence(seq);
		if ( seq.isState(272) ) {
			ai.setEventTime(200 + (KMath.rndi(100)));
		}
		return true;
	}

	float attackRange = 1.5f;
	/**
	 * Scratch filter reused across calls; only states is written, just before each use.
	 */
	private NPCInfo.TecFilter tec = new NPCInfo.TecFilter();

	/**
	 * Returns false below a challenge of 0.75, else bands the distance by gamble. Example with
	 * gamble 0.4 and attackRange 1.5: under 1.8 it queues one attack with the courage combo count,
	 * and under 2.1 one state 8 attack. Beyond that, since gamble is under 0.5, it queues three
	 * plain attacks; a gamble of 0.5 or more would instead queue one state 272 attack and set
	 * event time 250.
	 */
	boolean setAttack(float length)
	{
		// Clears first so the queue holds only this call's attacks.
		clearSequence();

		float gamble = ai.gambleParam(1.0f, ai.judgment);
		float chal = ai.challengeParam(1.0f, ai.judgment);
		int comb = (int)(4.5f * ai.getParam(ai.courage));

		if ( chal < 0.75f ) {
			return false;
		}

		ArrayList attack = getAttackList();
		if ( attack.size() == 0 ) {
			System.out.println("getAttackList faled:"+ai.npcInfo.getID());
			// An empty list still sets a no-guard time of 3 before refusing.
			this.setNoGuardTime(3);
			return false;
		}

		if ( length < attackRange + attackRange * 0.5f * gamble ) {
			 attack = getAttackList(null);
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			 int no = (int)ai.getParam(Math.min(attack.size(), 2.5f));
			 ((SeqAttack)attack.get(no)).setComboCount(comb);
			 addSequence(((SeqAttack)attack.get(no)));
		}
		else if ( length < attackRange + attackRange * gamble ) {
			tec.states = 8;
			attack = getAttackList(tec);
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			int no = (int)ai.getParam(Math.min(attack.size(), 2.5f));
			((SeqAttack)attack.get(no)).setComboCount(0);
			addSequence(((SeqAttack)attack.get(no)));
		}
		else if ( gamble < 0.5f ) {
			int no;
			attack = getAttackList();
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			no = (int)ai.getParam(Math.min(attack.size(), 2.5f));
			((SeqAttack)attack.get(no)).setComboCount(0);
			addSequence(((SeqAttack)attack.get(no)));

			attack = getAttackList();
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			no = (int)ai.getParam(Math.min(attack.size(), 2.5f));
			((SeqAttack)attack.get(no)).setComboCount(0);
			addSequence(((SeqAttack)attack.get(no)));

			attack = getAttackList();
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			no = (int)ai.getParam(Math.min(attack.size(), 2.5f));
			((SeqAttack)attack.get(no)).setComboCount(0);
			addSequence(((SeqAttack)attack.get(no)));
		}
		else {
			tec.states = 272;
			attack = getAttackList(tec);
			 if ( attack.size() == 0 ) {
			 	return false;
			 }
			addSequence(((SeqAttack)attack.get((int)ai.getParam(Math.min(attack.size(), 5.0f)))));
			ai.setEventTime(250);
		}
		setNoGuardTime(3.0f);
		return true;
	}

	private ArrayList getAttackList()
	{
		return getAttackList(null);
	}
}
