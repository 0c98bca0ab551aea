/*
 * Counts guardian clears of type 0 whose episode matches a kind and minimum rank taken from the
 * quest's int[] argument. Any other record, guardian type or argument shape leaves the point
 * unchanged.
 */
package ga2.stage.quest;

import ga2.data.GuardianData;
import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.setting.GameSetting;
import ga2.stage.GuardianRecord;
import ga2.stage.PlayerModel;

/**
 * クエストのオーダーを処理します。
 */
public class ClearCountRankCompleter extends QuestOrderCompleter
{
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		if (record instanceof GuardianRecord)
		{
			if (q.arg instanceof int[])
			{
				if (((GuardianRecord)record).type!=0) return point;
				
				int[] single = (int[])q.arg;
				GameSetting set = GameSetting.getSetting();
				GuardianData gd = set.getGuardian();
				
				// single[0] is the required kind and single[1] the minimum rank. With single
				// {2,3}, an episode of kind 2 and rank 4 adds 1. ep must be a valid index into
				// gd.episode.
				if (gd.episode[ep].kind==single[0] && gd.episode[ep].rank>=single[1]) return point+1;
				return point;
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
