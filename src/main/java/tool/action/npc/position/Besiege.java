/*
 * Position method that spaces NPCs evenly on a circle around a centre, with radius param[0] or 1.2
 * by default. getPosition gives the slot for one index out of npcMax. startMethod moves a whole
 * array of models and counts only the non-null entries, so gaps in the array leave no empty slots
 * on the circle.
 */
package tool.action.npc.position;

import ga2.stage.AmpedModel;

import raldelin.geom.Vector3D;

/**
 * playerを中心に、巡回する。
 */
public class Besiege extends PositionMethod
{
	Besiege()
	{
		parameterCount = 1;
	}

	/* (非 Javadoc)
	 * @see tool.action.npc.position.PositionMethod#getPosition(raldelin.geom.Vector3D, int, int)
	 */
	public Vector3D getPosition(Vector3D playerpos, int npcNo, int npcMax)
	{
		pos = playerpos;
		double dir = 0;
		float w = 1.2f;
		int count = 0;

		// Without parameters the radius stays 1.2; the angle step is 2*pi divided by npcMax, times
		// npcNo.
		if (param != null)
		{
			w = param[0];
		}

		// 最大数で割る
		dir = (double)((float)(Math.PI*2)/npcMax)*npcNo;

		// For example, npcMax 4 and npcNo 1 give dir = pi/2, x = -1.2 and z ≈ 0 at radius 1.2.
		float x = (float)(-1 * Math.sin(dir) * w);
		float z = (float)Math.cos(dir) * w;

		// Height is fixed at 0.1 here, while startMethod leaves y as it was.
		return new Vector3D(pos.x + x, 0.1f, pos.z + z);
	}

	public void startMethod(Vector3D pos, AmpedModel[] am, float[] param)
	{
		double dir = 0;
		float w = 1.2f;
		int count = 0, setcount = 0;

		if (param != null)
		{
			w = param[0];
		}

		// First pass counts the models present so that the second pass divides the circle by that
		// number.
		for (int i = 0; i < am.length; i++)
		{
			if (am[i] != null)
			{
				count++;
			}
		}

		for (int i = 0; i < am.length; i++)
		{
			if (am[i] != null)
			{
				// 最大数で割る
				dir = (double)((float)(Math.PI*2)/count)*setcount;
				float x = (float)(-1 * Math.sin(dir) * w);
				float z = (float)Math.cos(dir) * w;
				// setcount, not i, picks the slot, so null entries do not use up an angle.
				am[i].pos.x = pos.x + x;
				am[i].pos.z = pos.z + z;
				setcount++;
			}
		}
	}
}
