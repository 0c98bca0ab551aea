/*
 * Base for computing quest order progress. getCompleter maps an order kind to a fresh subclass
 * instance. Each subclass implements two completeOrder overloads: one folds a battle result into a
 * running point for a quest, the other derives a challenge's progress. Log-based subclasses call
 * traceLog, which passes the total through processLog for each entry of pm.log in order.
 */
package ga2.stage.quest;

import ga2.data.QuestData;
import ga2.data.UserQuest;
import ga2.stage.PlayerLog;
import ga2.stage.PlayerModel;

import java.util.ArrayList;

/**
 * クエストのオーダーを処理します。
 */
public abstract class QuestOrderCompleter
{
	/** バトル回数. */
	public static final int ORDER_BATTLECOUNT = 1;
	/** 通算アタック回数. */
	public static final int ORDER_ATTACK = 2;
	/** 通算ヒット回数. */
	public static final int ORDER_ATTACKHIT = 3;
	/** 通算与ダメージ. */
	public static final int ORDER_GIVEDAMAGE = 4;
	/** 通算被ダメージ. */
	public static final int ORDER_GETDAMAGE = 5;
	/** スコア. */
	public static final int ORDER_GETSCORE = 6;
	/** クリアしたバトルの回数. */
	public static final int ORDER_CLEARCOUNT = 7;
	/** クリア時ランクの回数. */
	public static final int ORDER_CLEARCOUNTRANK = 8;
	/** 進捗タイプ. */
	public static final int ORDER_CLEARSETPROGRESS = 9;
	/**
	 * Shares ClearSetProgressCompleter with kind 9, which accepts algo 9 or 10.
	 */
	public static final int ORDER_CLEARSETPROGRESS_DEL = 10;
	/** キル数カウント. */
	public static final int ORDER_KILLCOUNT = 11;
	/** クリアタイム. */
	public static final int ORDER_CLEARTIME = 12;

	/**
	 * Takes the current running point and returns the updated point, so callers chain results
	 * across records.
	 */
	public abstract int completeOrder(Object game,int ep,QuestData q,int point,PlayerModel pm,Object record);
	
	public abstract int completeOrder(Object game,int ep,UserQuest.Challenging challenging,PlayerModel pm,Object record);

	/**
	 * Starts from 0 and lets processLog update the total once per log entry. For example, three
	 * entries that each add 1 give 3.0. With the base processLog the result stays 0.
	 */
	public float traceLog(PlayerModel pm)
	{
		float total = 0;
		ArrayList logs = pm.log;
		int num = logs.size();
		
		for (int i = 0; i < num; i++)
		{
			total = processLog(pm,(PlayerLog)logs.get(i), total);
		}
		
		return total;
	}
	
	/**
	 * The default leaves the total unchanged, so only overriding subclasses gain anything from
	 * traceLog.
	 */
	public float processLog(PlayerModel pm,PlayerLog log,float total)
	{
		return total;
	}

	/**
	 * Returns a new instance on each call, so a flags value stored by one completeOrder call is
	 * never shared with another caller.
	 */
	public static final QuestOrderCompleter getCompleter(int kind)
	{
		switch (kind)
		{
		case ORDER_BATTLECOUNT:
			return new BattleCountCompleter();
		case ORDER_ATTACK:
			return new AttackCompleter();
		case ORDER_ATTACKHIT:
			return new AttackHitCompleter();
		case ORDER_CLEARCOUNT:
			return new ClearCountCompleter();
		case ORDER_CLEARCOUNTRANK:
			return new ClearCountRankCompleter();
		case ORDER_CLEARSETPROGRESS:
		case ORDER_CLEARSETPROGRESS_DEL:
			return new ClearSetProgressCompleter();
		case ORDER_GIVEDAMAGE:
			return new GiveDamageCompleter();
		case ORDER_GETSCORE:
			return new GetScoreCompleter();
		case ORDER_KILLCOUNT:
			return new KillCompleter();
		default:
			// Kinds with no case here, such as 5 (GETDAMAGE), 12 (CLEARTIME) or unknown values,
			// return null, so callers must check for null.
			return null;
		}
	}
}
