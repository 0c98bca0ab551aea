/*
 * Accumulates damage dealt for a quest order. completeOrder stores the quest flags, and processLog
 * sums val over logs with id 100 that contain every quest flag bit and have bit 0 clear.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.PlayerLog;
import ga2.stage.PlayerModel;

/**
 * クエストのオーダーを処理します。
 */
public class GiveDamageCompleter extends QuestOrderCompleter
{
	int flags;
	
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		flags = q.flags;
		// The sum is scaled then truncated. For example, 1234 damage gives 123.4, which is added
		// as 123.
		int gain = (int)(traceLog(pm)*0.1f);	// 与ダメージの1/10
		return point+gain;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
	
	public float processLog(PlayerModel pm,PlayerLog log,float point)
	{
		if (log.id==100 &&
				(flags&log.flags)==flags &&
					(log.flags&1)==0)
		{
			point += (float)log.val;
		}
		return point;
	}
}
