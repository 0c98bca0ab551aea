package tool.action.npc.position;

import raldelin.geom.Vector3D;

/**
 * Places NPCs relative to the player. Subclasses set parameterCount and read param.
 */
public abstract class PositionMethod
{
	/** 必要なパラメータ数 */
	protected int parameterCount;
	/** パラメータ値 */
	protected float[] param;
	/** 位置 */
	protected Vector3D pos;

	public abstract Vector3D getPosition(Vector3D playerpos, int npcNo, int npcMax);

	/**
	 * 必要なパラメータ数を取得する。
	 * @return 必要なパラメータ数
	 */
	public int getParamCount()
	{
		return parameterCount;
	}

	/**
	 * パラメータ値を取得する。
	 * @return	パラメータ値
	 */
	public float[] getParam()
	{
		return param;
	}

	/**
	 * パラメータ値をセットする。
	 * @param param	パラメータ値
	 */
	public void setParam(float[] param)
	{
		// Stores the array without copying, so later changes by the caller reach this method.
		this.param = param;
	}

}
