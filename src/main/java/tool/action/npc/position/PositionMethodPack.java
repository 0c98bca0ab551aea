/*
 * Catalogue of NPC placement methods. methodname and methodlist are filled in parallel, so one
 * index picks both the label and its PositionMethod, and the constants name those indexes. Entry 0
 * (NONE, free placement) holds an empty string instead of a method, so getPositionMethod returns
 * null for it.
 */
package tool.action.npc.position;

import java.util.ArrayList;

/**
 * 位置方法のパック
 */
public class PositionMethodPack
{
	public static final int NONE = 0;
	public static final int LINE_LEFT = 1;
	public static final int LINE_RIGHT = 2;
	public static final int LINE_UP = 3;
	public static final int LINE_DOWN = 4;
	public static final int PLAYER_BESIEGE = 5;

	/** 位置方法の種類名リスト */
	public ArrayList methodname = new ArrayList();

	/** パック名 */
	protected String name;
	
	/** 位置方法のリスト */
	private ArrayList methodlist = new ArrayList();

	/*
	 * 位置方法の追加
	 */
	public PositionMethodPack()
	{		
		methodname.add("フリー");
		methodlist.add("");
		methodname.add("Player中心 左一列");
		methodlist.add(new Line(Line.LINE_TYPE_LEFT));
		methodname.add("Player中心 右一列");
		methodlist.add(new Line(Line.LINE_TYPE_RIGHT));
		methodname.add("Player中心 上一列");
		methodlist.add(new Line(Line.LINE_TYPE_UP));
		methodname.add("Player中心 下一列");
		methodlist.add(new Line(Line.LINE_TYPE_DOWN));
		methodname.add("Playerを囲む");
		methodlist.add(new Besiege());
		
	}
	
	/**
	 * IDから位置方法を取得する。
	 * @param id
	 * @return 位置方法
	 */
	public PositionMethod getPositionMethod(int id)
	{
		// Out-of-range IDs give null rather than an exception.
		if (id < methodlist.size() && id >= 0)
		{
			Object o = methodlist.get(id);
			if (o instanceof PositionMethod)
			{
				return (PositionMethod)o;
			}
			else
			{
				// 空文字列
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	public String getMethodName(int id)
	{
		// Unlike getPositionMethod, an invalid id throws IndexOutOfBoundsException here.
		Object o = methodname.get(id);
		if (o != null)
		{
			return o.toString();
		}
		else
		{
			return null;
		}
	}
}
