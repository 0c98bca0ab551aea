/*
 * Adds kill points from the result record. A street-fight record adds its killpt, and a tournament
 * adds the killpt of this player's final record, if there is one. Any other record leaves the
 * point unchanged, and the challenge overload returns the stored progress.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.PlayerLog;
import ga2.stage.PlayerModel;
import ga2.stage.StreetfightReward;
import ga2.stage.TournamentRecord;

/**
 * クエストのオーダーを処理します。
 */
public class KillCompleter extends QuestOrderCompleter
{
	int flags;
	
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		if (record instanceof StreetfightReward) point += ((StreetfightReward)record).killpt;
		else if (record instanceof TournamentRecord)
		{
			TournamentRecord tr = (TournamentRecord)record;
			TournamentRecord.Player player = tr.getFinalRecord(pm.getEntryID());
			if (player!=null) point += player.killpt;
		}
		return point;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
	
	/**
	 * Unlike the attack completers, sharing any one flag bit is enough (!= 0), and the log must
	 * have bit value 4 set.
	 */
	public float processLog(PlayerModel pm,PlayerLog log,float point)
	{
		if (log.id==100 &&
				(flags&log.flags)!=0 &&
					(log.flags&4)!=0)
		{
			point += 1.f;
		}
		return point;
	}
}
