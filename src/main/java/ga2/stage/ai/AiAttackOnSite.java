/*
 * Attacks from where it stands: in mode 50 it ends if the target is dead, turns toward it and
 * skips while the target is down. Otherwise it runs the inherited setAttack, and mode 80 waits for
 * the sequences to finish.
 */
package ga2.stage.ai;

public class AiAttackOnSite extends AiAttackSpot
{
	public AiAttackOnSite()
	{
		id = AiConstants.AI_ON_SITE;
	}

	@Override
	protected void sequenceManager()
	{
		float next = ai.getThinktime(0.2f, 0.5f);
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
}
