/*
 * Position method that places NPCs in a straight row from the centre in one of four directions,
 * with spacing param[0] or 0.7 by default. getPosition sets the per-step offset (x, z) from the
 * type. getPositionLine then places NPC n at n + 1 steps, so no NPC sits on the centre.
 */
package tool.action.npc.position;

import ga2.stage.AmpedModel;

import raldelin.geom.Vector3D;

/**
 * Playerを中心にするかしないか。<br>
 * 左右上下型。<br>
 */
public class Line extends PositionMethod
{
	public final static int LINE_TYPE_UP = 0;
	public final static int LINE_TYPE_DOWN = 1;
	public final static int LINE_TYPE_LEFT = 2;
	public final static int LINE_TYPE_RIGHT = 3;

	/** タイプ */
	private int type = -1;

	/** 変数 */
	private float x, z = 0;
	private float w = 0.7f;

	Line(int type)
	{
		parameterCount = 1;
		this.type = type;
	}
	/* (非 Javadoc)
	 * @see tool.action.npc.position.PositionMethod#getPosition(raldelin.geom.Vector3D, int, int)
	 */
	public Vector3D getPosition(Vector3D playerpos, int npcNo, int npcMax)
	{
		pos = playerpos;

		// Without parameters w is reset to 0.7 on each call, so a spacing from an earlier call
		// does not carry over.
		if (param != null)
		{
			w = param[0];
		}
		else
		{
			w = 0.7f;
		}

		// タイプ別処理
		switch (type)
		{
			case LINE_TYPE_UP :
				x = 0;
				z = w;
				break;
			case LINE_TYPE_DOWN :
				x = 0;
				z = -w;
				break;
			case LINE_TYPE_LEFT :
				x = -w;
				z = 0;
				break;
			case LINE_TYPE_RIGHT :
				x = w;
				z = 0;
				break;
			default :
				// An unknown type gives a point near the origin instead of an offset from the
				// player.
				return new Vector3D(0.0f, 0.1f, 0.0f);
		}
		// 座標セット
		return getPositionLine(npcNo);
	}

	/**
	 * １列のポジションコントロール
	 */
	private void setPositionLine(AmpedModel[] am)
	{
		for (int i = 0; i < am.length; i++)
		{
			if (am[i] != null)
			{
				if (pos != null)
				{
					am[i].pos.x = pos.x + (i + 1) * x;
					am[i].pos.y = 0.1f;
					am[i].pos.z = pos.z + (i + 1) * z;
				}
				else
				{
					am[i].pos.x = (i + 1) * x;
					am[i].pos.y = 0.1f;
					am[i].pos.z = (i + 1) * z;
				}
			}
		}
	}

	/**
	 * 1列の位置取得
	 * return 座標(Vector3D)
	 */
	public Vector3D getPositionLine(int npcNo)
	{
		Vector3D npcPos = new Vector3D();
		// For example, LEFT with w 0.7 and npcNo 2 gives x = pos.x - 2.1 and z = pos.z. This
		// relies on pos, x and z left by an earlier getPosition call; if none was made, pos is
		// null.
		npcPos.x = pos.x + (npcNo + 1) * x;
		npcPos.y = 0.1f;
		npcPos.z = pos.z + (npcNo + 1) * z;
		return npcPos;
	}

}
