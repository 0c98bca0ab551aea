/*
 * Adds one clear for each guardian record whose type is 0. Other guardian types, other records and
 * null leave the point unchanged, and the challenge overload returns the stored progress.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.GuardianRecord;
import ga2.stage.PlayerModel;

/**
 * クエストのオーダーを処理します。
 */
public class ClearCountCompleter extends QuestOrderCompleter
{
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		if (record instanceof GuardianRecord)
		{
			if (((GuardianRecord)record).type!=0) return point;
			return point+1;
		}
		else return point;
	}
	
	public int completeOrder(Object game,int ep,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		return c.progress;
	}
}
