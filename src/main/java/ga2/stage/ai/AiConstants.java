/*
 * Integer ids for AI controller kinds, sequence-list modes, behaviours and sequences. The AI_*
 * behaviour ids are what the behaviour classes pass to their super constructor or assign to id.
 */
package ga2.stage.ai;

public interface AiConstants
{
	// AI_BASIC
	public final static int AI_CONTROLL		= 0; // 制御
	public final static int AIC_MANAGER		= 5; // 思考制御
	public final static int AIC_SUPPORT		= 2; // 補助
	public final static int AIC_FIXPOINT	= 3; // 動かない
	public final static int AIC_ALTERNATE	= 111111;

	// AI_SEQLIST
	public final static int AI_SEQUENTIAL   = -1; // シーケンス
	public final static int AI_REPEAT       = 99; // 繰り返し
	/**
	 * Values repeat across groups (0 is AI_CONTROLL, AI_WAIT and SEQ_WAIT), so an id only means
	 * something within its own group.
	 */
	public final static int AI_WAIT				= 0;
	public final static int AI_ON_STANDBY		= 1;

	public final static int AI_SEARCH_ITEM	= 10;
	public final static int AI_RANGESHORT	= 11;

	// AI_MANAGEABLE
	public final static int AI_ABOUT				= 20;	// 対象周辺を動き回る
	public final static int AI_AROUND				= 21;
	public final static int AI_LEAVE				= 22;	// 離脱
	public final static int AI_APPROACH				= 23;	// 接近
	public final static int AI_ZIGZAG				= 24;	// ジグザグ飛び跳ね接近
	public final static int AI_TARGET_OFS				= 25;	// ターゲットオフセット
	public final static int AI_AMBUSH		= 26;
	public final static int AI_AMBUSH_AREA		= 27;
	/**
	 * Attack behaviours sit at 40-45; AiAttackSpot, AiAttackOnSite, AiAttackOnSiteRush and
	 * AiAttackFit use 40, 42, 43 and 44.
	 */
	public final static int AI_SPOT			= 40;
	public final static int AI_SPOT_SELECT	= 41;
	public final static int AI_ON_SITE		= 42;
	public final static int AI_ON_SITE_RUSH	= 43; // 乱舞
	public final static int AI_FIT			= 44; // Fit
	public final static int AI_FIT_SELECT	= 45;

	public final static int SEQ_WAIT			= 0;
	public final static int SEQ_FIRST_CONDUCT	= 1;
	public final static int SEQ_POSE			= 2;
	public final static int SEQ_LOOK_AT			= 3;
	public final static int SEQ_MOVE			= 5; // 歩く
	public final static int SEQ_MOVE_JUMP		= 6; // ジャンプ
	public final static int SEQ_ATTACK			= 11;
	public final static int SEQ_JUMPATTACK		= 12;
}
