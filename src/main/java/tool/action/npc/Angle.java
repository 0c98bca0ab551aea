/*
 * Holds the NPC facing choices and applies one of them to an NPC model. IDs 0 to 11 are fixed
 * headings in 30-degree steps, turned into radians by setModelAngle. IDs 12 and 13 turn the NPC
 * toward the player or the opposite way, using the vector from the NPC to the player in the XZ
 * plane. anglename lists the labels in ID order, so a list index can be passed straight to
 * setAngle.
 */
package tool.action.npc;

import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;

import java.util.ArrayList;

import raldelin.geom.KMath;

/**
 * NPCの向きセット
 */
public class Angle
{
	public static final int ANGLE_0 = 0;
	public static final int ANGLE_30 = 1;
	public static final int ANGLE_60 = 2;
	public static final int ANGLE_90 = 3;
	public static final int ANGLE_120 = 4;
	public static final int ANGLE_150 = 5;
	public static final int ANGLE_180 = 6;
	public static final int ANGLE_210 = 7;
	public static final int ANGLE_240 = 8;
	public static final int ANGLE_270 = 9;
	public static final int ANGLE_300 = 10;
	public static final int ANGLE_330 = 11;
	public static final int ANGLE_TYPE_MAX = 12;

	public static final int ANGLE_PLAYER_TO_FRONT = 12;
	public static final int ANGLE_PLAYER_TO_BACK = 13;

	public ArrayList anglename = new ArrayList();

	public Angle()
	{
		for (int i = 0; i < ANGLE_TYPE_MAX; i++)
		{
			// Labels run from "0 度" to "330 度", one per fixed heading.
			anglename.add(30 * i + " 度");
		}
		anglename.add("プレイヤー向き");
		anglename.add("プレイヤーと逆向き");
	}

	/**
	 * NPCに向きをセットする
	 * 
	 * @param id
	 * @param player
	 * @param npc
	 */
	public void setAngle(int id, AmpedModel player, AmpedModel npc)
	{
		// IDs outside 0 to 13 match no case and leave the NPC unchanged.
		switch (id)
		{
			case ANGLE_0 :
				setModelAngle(id, npc);
				break;
			case ANGLE_30 :
				setModelAngle(id, npc);
				break;
			case ANGLE_60 :
				setModelAngle(id, npc);
				break;
			case ANGLE_90 :
				setModelAngle(id, npc);
				break;
			case ANGLE_120 :
				setModelAngle(id, npc);
				break;
			case ANGLE_150 :
				setModelAngle(id, npc);
				break;
			case ANGLE_180 :
				setModelAngle(id, npc);
				break;
			case ANGLE_210 :
				setModelAngle(id, npc);
				break;
			case ANGLE_240 :
				setModelAngle(id, npc);
				break;
			case ANGLE_270 :
				setModelAngle(id, npc);
				break;
			case ANGLE_300 :
				setModelAngle(id, npc);
				break;
			case ANGLE_330 :
				setModelAngle(id, npc);
				break;
			case ANGLE_PLAYER_TO_FRONT :
				setPlayerToFront(player, npc);
				break;
			case ANGLE_PLAYER_TO_BACK :
				setPlayerToBack(player, npc);
				break;
		}
	}

	/**
	 * モデルの向きを指定角度にする
	 * 
	 * @param id
	 * @param am
	 */
	public void setModelAngle(int id, AmpedModel am)
	{
		// Each step is pi/6 radians (30 degrees); for example, id 3 gives pi/2 and id 6 gives pi.
		float dir = (float) Math.PI / 6 * id;

		// The model must be a PlayerModel, otherwise the cast throws ClassCastException.
		PlayerModel p = (PlayerModel) am;
		p.setToDir(dir);
		p.updateMatrix();
	}

	/**
	 * モデルをプレイヤー正面向き
	 * @param a_player
	 * @param npc
	 */
	private void setPlayerToFront(AmpedModel a_player, AmpedModel npc)
	{
		PlayerModel p_player = (PlayerModel) a_player;
		PlayerModel p = (PlayerModel) npc;
		float x, z, dir;
		// x and z form the offset from the NPC to the player, which KMath.getDir turns into a
		// heading.
		x = p_player.pos.x - p.pos.x;
		z = p_player.pos.z - p.pos.z;
		dir = KMath.getDir(x, z);
		p.setToDir(dir);
		p.updateMatrix();
	}

	/**
	 * モデルとプレイヤーは逆向き
	 * @param a_player
	 * @param npc
	 */
	private void setPlayerToBack(AmpedModel a_player, AmpedModel npc)
	{
		PlayerModel p_player = (PlayerModel) a_player;
		PlayerModel p = (PlayerModel) npc;
		float x, z, dir;
		x = p_player.pos.x - p.pos.x;
		// Same NPC-to-player offset as setPlayerToFront, but with z flipped here and the resulting
		// heading negated before it is set.
		z = (p_player.pos.z - p.pos.z) * -1;
		dir = KMath.getDir(x, z);
		p.setToDir(dir * -1);
		p.updateMatrix();
	}
}
