/*
 * Shared AI type IDs; AIPACK_MAX is their count and sizes AiPack's name array.
 */
package tool.action.npc;

public interface AIPackConstants
{
	public int AIPACK_NOTHINK = 0;
	public int AIPACK_SHORT = 1;
	public int AIPACK_MAX = 2;

}
