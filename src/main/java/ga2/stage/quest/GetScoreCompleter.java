/*
 * Adds the player's score from the result record. For a tournament it uses the player's final
 * record: the team score from getTeamScore in team mode, otherwise the player's own score. A
 * street-fight record adds getscore plus bonus, and any other record adds nothing.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.PlayerModel;
import ga2.stage.StreetfightReward;
import ga2.stage.TournamentRecord;

/**
 * クエストのオーダーを処理します。
 */
public class GetScoreCompleter extends QuestOrderCompleter
{
	int flags;
	
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		if (record instanceof TournamentRecord)
		{
			TournamentRecord tr = (TournamentRecord)record;
			TournamentRecord.Player player = tr.getFinalRecord(pm.getEntryID());
			// A player with no final record for this entry id adds nothing.
			if (player!=null)
			{
				if (tr.team) point += TournamentRecord.getTeamScore(player.group, tr.finalrecord);
				else point += player.score;
			}
		}
		else if (record instanceof StreetfightReward)
		{
			point += ((StreetfightReward)record).getscore;
			point += ((StreetfightReward)record).bonus;
		}
		return point;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
}
