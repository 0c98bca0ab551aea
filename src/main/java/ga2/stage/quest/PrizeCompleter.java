/*
 * Adds at most one per tournament record when its special-prize list holds an entry for this
 * player's entry id. Quest flags of -1 accept any prize, and any other value must equal the prize
 * id. Other records, or a null prize list, leave the point unchanged.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.PlayerModel;
import ga2.stage.TournamentRecord;

/**
 * クエストのオーダーを処理します。
 */
public class PrizeCompleter extends QuestOrderCompleter
{
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		if (record instanceof TournamentRecord && ((TournamentRecord)record).prize!=null)
		{
			TournamentRecord.SpecialPrize[] prizes = ((TournamentRecord)record).prize;
			int eid = pm.getEntryID();
			for (int i = 0; i < prizes.length; i++)
			{
				// Returns on the first match, so several prizes for the same entry still add only
				// 1.
				if (prizes[i].entryid==eid && (q.flags==-1||prizes[i].prizeid==q.flags)) return point+1;
			}
			return point;
		}
		else return point;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
}
