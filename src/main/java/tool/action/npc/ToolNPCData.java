/*
 * Editor-side record of one NPC's settings: position, placement method, facing, AI type, behaviour
 * weights and group, on top of the appearance data inherited from ToolPlayerData. The constructor
 * fills in defaults taken from AiPack and the game setting tables. setUserInfo swaps in a loaded
 * NPCInfo and copies its ID. Each ID and its display name are stored separately, so callers must
 * set both to keep them in step.
 */
package tool.action.npc;

import ga2.data.NPCInfo;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;

import raldelin.geom.Vector3D;

import tool.action.ToolPlayerData;

/**
 * NPCのステータスを保持するクラス。
 */
public class ToolNPCData extends ToolPlayerData implements AIPackConstants
{
	/** 座標 */
	private Vector3D pos = new Vector3D();
	/** 位置番号 */
	private int position_id;
	/** 角度番号 */
	private int angle_id;
	/** AI番号 */
	private int ai_id;
	/** 位置 */
	private String position_name;
	/** 角度 */
	private String angle_name;
	/** AI名 */
	private String ai_name;
	/** AI判断力 */
	private float judgment = 0.5f;
	/** 怖い度 */
	private float courage = 0.5f;
	/** 反射回数 */
	private float reflex = 0.5f;
	/** NPC番号 */
	public int npcid;
	/** NPCデータ */
	UserInfo npcinfo = new UserInfo();

	/**
	 * 初期状態のNPCデータセットを行う
	 */
	public ToolNPCData()
	{
		// The game setting tables must be loaded before construction, since the default part names
		// are read from them.
		name = "testnpc";
		pos.x = 0;
		pos.y = 0;
		pos.z = 0;
		position_id = 0;
		// Position 0 with this name matches entry 0 of PositionMethodPack's list.
		position_name = "フリー";
		angle_id = 0;
		angle_name = "0度";
		// Default AI is AIPACK_SHORT (1); its name is read from AiPack so ID and name agree.
		ai_id = 1;
		ai_name = AiPack.getInstance().getAIName(1);
		// スタイル
		style_id = 0;
		style_name = GameSetting.getSetting().style[0].name;
		// 頭
		head_id = 0;
		head_name = GameSetting.getSetting().head[0].name;
		// 顔
		face_id = 0;
		face_name = GameSetting.getSetting().face[0].name;
		// 体
		/** ボディの種類設定 */
		body_id = 0;
		body_name = GameSetting.getSetting().body[20].name;

		// All-zero part IDs; getDefaultNPCInfo returns this object until setUserInfo replaces it.
		npcinfo.style = 0;
		npcinfo.head = 0;
		npcinfo.face = 0;
		npcinfo.body = 0;
		npcinfo.weapon = 0;

		// These override the 0.5 field initializers, so a new NPC starts with 1.0 for all three
		// weights.
		judgment = 1.0f;
		courage = 1.0f;
		reflex = 1.0f;

		// The group field comes from ToolPlayerData; new NPCs start in group 1.
		group = 1;
	}

	/**
	 * 初期状態のNPCデータを取得する。
	 * 
	 * @return NPCデータ
	 */
	public UserInfo getDefaultNPCInfo()
	{
		return npcinfo;
	}

	public void setUserInfo(NPCInfo ni)
	{
		// The superclass handles the player fields first; keeping the NPCInfo means
		// getDefaultNPCInfo then returns the loaded object instead of the defaults.
		super.setUserInfo(ni);
		this.npcinfo = ni;
		this.npcid = ni.getID();
	}

	/**
	 * 座標をセットする
	 * 
	 * @param _x X座標
	 * @param _y Y座標
	 * @param _z Z座標
	 */
	public void setPosition(float _x, float _y, float _z)
	{
		pos.x = _x;
		pos.y = _y;
		pos.z = _z;
	}
	/**
	 * x座標をセットする。
	 * @param _x x座標
	 */
	public void setPositionX(float _x)
	{
		pos.x = _x;
	}
	/**
	 * y座標をセットする。
	 * @param _y y座標
	 */
	public void setPositionY(float _y)
	{
		pos.y = _y;
	}
	/**
	 * z座標をセットする。
	 * @param _z z座標
	 */
	public void setPositionZ(float _z)
	{
		pos.z = _z;
	}

	/**
	 * NPCの座標を取得する
	 * @return 座標を返す
	 */
	public Vector3D getPosition()
	{
		// Returns a copy, so changing the result does not move the NPC; use the setters for that.
		return new Vector3D(pos.x, pos.y, pos.z);
	}

	public void setPositionName(String _name)
	{
		this.position_name = _name;
	}

	public String getPositionName()
	{
		return position_name;
	}

	public void setPositionID(int _id)
	{
		this.position_id = _id;
	}

	public int getPositionID()
	{
		return position_id;
	}

	public void setAngleID(int _id)
	{
		this.angle_id = _id;
	}

	public int getAngleID()
	{
		return angle_id;
	}

	public String getAngleName()
	{
		return this.angle_name;
	}

	public void setAngleName(String _name)
	{
		this.angle_name = _name;
	}

	public void setNPCID(int _id)
	{
		this.npcid = _id;
	}

	public void setAiID(int _id)
	{
		this.ai_id = _id;
	}

	public int getAiID()
	{
		return ai_id;
	}

	public void setAiName(String _name)
	{
		this.ai_name = _name;
	}

	public String getAiName()
	{
		return ai_name;
	}

	public void setPositionData()
	{
	}

	public void setPositionType()
	{
	}

	/**
	 * NPCの判断力を取得する。
	 * @return 判断力
	 */
	public float getJudgment()
	{
		return judgment;
	}

	/**
	 * NPCの判断力をセットする。
	 * @param param 判断力
	 */
	public void setJudgment(float param)
	{
		judgment = param;
	}

	/**
	 * NPCの反射回数を取得する。
	 * @return 反射回数
	 */
	public float getReflex()
	{
		return reflex;
	}

	/**
	 * NPCの反射回数をセットする。
	 * @param param 反射回数
	 */
	public void setReflex(float param)
	{
		reflex = param;
	}

	/**
	 * NPCの恐怖度を取得する。
	 * @return 恐怖度
	 */
	public float getCourage()
	{
		return courage;
	}

	/**
	 * NPCの恐怖度をセットする。
	 * @param param 恐怖度
	 */
	public void setCourage(float param)
	{
		courage = param;
	}

	public void setGroup(int _No)
	{
		group = _No;
	}

	public int getGroup()
	{
		return group;
	}
}
