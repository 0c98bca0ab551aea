/*
 * Rush variant of the on-site attack, running the same mode 50 loop as AiAttackOnSite. Its
 * setAttack override gives every chosen attack, item techs included, a combo count of 100 before
 * setting it as the sequence.
 */
package ga2.stage.ai;

import ga2.data.NPCInfo;

import java.util.ArrayList;

import raldelin.geom.KMath;

public class AiAttackOnSiteRush extends AiAttackSpot
{
	public AiAttackOnSiteRush()
	{
		id = AiConstants.AI_ON_SITE_RUSH;
	}

	@Override
	protected void sequenceManager()
	{
		// Default pause is getThinktime(0.1f, 0), shorter than the (0.2f, 0.5f) used by the
		// on-site version.
		float next = ai.getThinktime(0.1f, 0);
		switch( mode() )
		{
		case 0:
			mode(50);
			break;
		case 50: // 攻撃
			next = ai.getThinktime(0.25f, 0.25f);
			if ( ai.target() != null ) {
				if ( ai.targetModel.isDead() ) {
					mode(98);
					break;
				}
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.target().pos);
				if ( ai.target().isDown() )
					break;
			}
			// 攻撃選択
			setAttack();
			if ( ai.target() != null ) {
				addSequence(ai.lookat);
				ai.lookat.setPos(ai.target().pos);
				ai.setWait(ai.getThinktime(0.75f));
			}
			mode(80);
			break;
		case 80:// シーケンス終了待ち
			if ( isEnd() ) {
				mode(98);
			}
			break;
		}
		setWait(next);
	}

	/**
	 * Selects like AiAttackSpot.setAttack, and returns false with nothing set when the list is
	 * empty or applyStatusModifier with 83 vetoes the attack.
	 */
	@Override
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
				System.out.println("AiAttackOnSiteRush getAttackList seq == null" + ai.npcInfo.getID());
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
			// no is the matching entry, or after the loop the getParam index.
			seq = (SeqAttack)attack.get(no);
			if ( seq != null ) {
				if ( ai.attach().applyStatusModifier(83, 0, seq) ) {
					return false;
				}
			}
		}
		seq.setComboCount(100);
		setSequence(seq);
		if ( seq.isState(272) ) {
			ai.setEventTime(200 + (KMath.rndi(100)));
		}
		return true;
	}
}
