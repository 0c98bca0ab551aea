/*
 * Adds one battle to a quest's running point based on the runtime type of the result record.
 * Guardian, duel and team street-fight records always count, and tournaments count only with a
 * final record. Any other type, including null, leaves the point as it is, and the challenge
 * overload returns the stored progress.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.DuelReward;
import ga2.stage.GuardianRecord;
import ga2.stage.PlayerModel;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentRecord;

/**
 * クエストのオーダーを処理します。
 */
public class BattleCountCompleter extends QuestOrderCompleter
{
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		// トーナメントは最終記録がある場合のみ数える。
		if (record instanceof TournamentRecord)
		{
			return ((TournamentRecord)record).finalrecord!=null ? point+1 : point;
		}
		// ガーディアン、デュエル、チームストリートファイトは参加で数える。
		else if (record instanceof GuardianRecord) return point+1;
		else if (record instanceof DuelReward) return point+1;
		else if (record instanceof TeamStreetfightReward) return point+1;
		else return point;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
}
