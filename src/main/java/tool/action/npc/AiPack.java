/*
 * Singleton that maps AI type IDs to display names and builds the matching AI controller for a
 * player model.
 */
package tool.action.npc;

import ga2.stage.PlayerViewModel;
import ga2.stage.ai.AiController;
import ga2.stage.ai.AiRangeShort;
import ga2.stage.ai.CtrManager;

public class AiPack implements AIPackConstants
{
	private final static AiPack aiPack = new AiPack();

	String[] name = new String[AIPACK_MAX];
	
	public static AiPack getInstance()
	{
		return aiPack;
	}

	AiPack()
	{
		name[AIPACK_NOTHINK] = "なし";
		name[AIPACK_SHORT] = "近距離型";
	}
	
	public String getAIName(int id)
	{
		// Ids outside 0 to AIPACK_MAX - 1 throw ArrayIndexOutOfBoundsException here, whereas getAi
		// returns null for them.
		return name[id].trim();
	}

	/**
	 * AIを取得する。
	 * @param model
	 * @param id
	 * @return
	 */
	public AiController getAi(PlayerViewModel model, int id)
	{
		switch(id)
		{
			case AIPACK_NOTHINK:
				return null;
			case AIPACK_SHORT:
				return new CtrManager(model).setAiSequential(new AiRangeShort());
			default:
				return null;
		}
	}

	/**
	 * AI名のリストを取得する。
	 * 
	 * @return
	 */
	public String[] getAiNameList()
	{
		// Returns the internal array itself, so a caller that writes to it changes the names seen
		// by getAIName.
		return name;
	}
}
