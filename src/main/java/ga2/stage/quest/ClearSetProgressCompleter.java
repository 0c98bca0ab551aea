/*
 * Advances SET-type quest progress by stage clears. The quest overload leaves the point as it is.
 * The challenge overload looks up the quest, requires type 3, algo 9 or 10, an int[][] argument, a
 * challenge that has not failed and progress below ordernum, and then lets getNewPoint compute the
 * new progress.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;

/**
 * クエストのオーダーを処理します。
 */
public class ClearSetProgressCompleter extends QuestOrderCompleter
{
	public int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record)
	{
		return point;
	}
	
	public int completeOrder(Object game,int stageidx,UserQuest.Challenging c,PlayerModel pm,Object record)
	{
		QuestData q = GameSetting.getSetting().getQuest(c.quest);
		int progress = c.progress;
		
		// SETの場合のみ。
		if (q.type!=3) return progress;
		// SETPROGRESSの場合のみ。
		if (q.algo!=9 && q.algo!=10) return progress;
		if (!(q.arg instanceof int[][])) return progress;
		
		// 失敗。
		if (c.checkFail(q.fail)) return progress;
		// 完了済。
		if (progress>=q.ordernum) return progress;
		
		return getNewPoint(stageidx,(int[][])q.arg,progress);
	}
	
	/**
	 * Each row is read as {episode, lower bound, next progress, ...}. A row applies while lower ≤
	 * point < next, and a match jumps point to next. The first matching row decides the result.
	 */
	private int getNewPoint(int ep,int[][] argData,int point)
	{
		// 新機能モードの場合.
		if (GameSetting.getSetting().newstoryepisode2enabled)
		{
			for (int i = 0; i < argData.length; i++)
			{
				// Rows longer than 7 list extra required episodes from index 7 on. Progress then
				// records partial clears as bits 4<<cnt in the offset point − row[1].
				if (argData[i].length>7 && argData[i][1]<=point && argData[i][2]>point)
				{
					// 先頭と7番目以降の項目をチェックする。
					boolean clr = true;
					int cnt = 0;
					for (int j = 0; j < argData[i].length; j++)
					{
						if (!(j==0 || j>=7)) continue;
						// 該当項目のビットを立てる。
						if (argData[i][j]==ep && ((point-argData[i][1]) & (4<<cnt))==0) point += (4<<cnt);
						
						// ポイントが全項目を満たしているかチェック。
						int state = (point-argData[i][1]) & 0xfffffffd;
						if (clr && ((4<<cnt)&state)==0) clr = false;
						
						cnt++;
					}

					// 全項目が埋まっていたら次の段階へ.
					if (clr) return argData[i][2];
				}
				else if (argData[i][0]==ep && argData[i][1]<=point && argData[i][2]>point) return argData[i][2];
			}
		}
		// 無印モードの場合.
		else
		{
			for (int i = 0; i < argData.length; i++)
			{
				if (argData[i][0]==ep && argData[i][1]<=point && argData[i][2]>point) return argData[i][2];
			}
		}
		
		// No row completed, so point is returned, which may include newly set bits.
		return point;
	}
	
}
