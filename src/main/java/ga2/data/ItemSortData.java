/*
 * Holds the names of the sort options and one sort table per item kind, with range-checked
 * accessors and a compact serialized form. Names are written as a 16-bit count followed by UTF
 * strings. Tables are written as a 16-bit row count, then a 16-bit length and that many ints for
 * each row. readExternal rebuilds both arrays in exactly that order, so the two methods must
 * change together.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * アイテムのソートデータ
 */
public class ItemSortData implements Externalizable
{
	/** デフォルト */
	public static final int SORT_DEFAULT = 0;
	/** 名前・昇順 */
	public static final int SORT_NAME_A	 = 1;
	/** 名前・降順 */
	public static final int SORT_NAME_D	 = 2;
	/** 入手タイム */
	public static final int SORT_TIME_A	 = 3;
	/** 入手タイム */
	public static final int SORT_TIME_D	 = 4;
	/** 入手数 */
	public static final int SORT_NUM_A	 = 5;
	/** 入手数 */
	public static final int SORT_NUM_D	 = 6;
	/** 属性順 */
	public static final int SORT_ATTR_A	 = 7;
	/** 属性逆順 */
	public static final int SORT_ATTR_D	 = 8;
	/** ID順アイテム */
	public static final int SORT_ID_A	 = 9;
	/** ID順アイテム */
	public static final int SORT_ID_D	 = 10;
	/** 種類順 */
	public static final int SORT_KIND	 = 11;
	public static final int ITEM_SCMAX = 24;
	
	/** 並べ替え名称  */
	public String[] name;
	/** 並べ替えデータ */
	public int[][] sortdata;

	/**
	 * アイテム種別から並び替えデータを取得
	 * @param kind アイテム種別
	 * @return 並び替えデータ
	 */
	public int[] getSortData(byte kind)
	{
		// Kinds outside 0..18 give null. A kind inside that range indexes sortdata directly, so
		// the table needs at least 19 rows or the call throws.
		if(kind < 0 || kind >= 19)
		{
			return null;
		}
		return sortdata[kind];
	}
	
	/**
	 * 名前の取得
	 * @param id ID
	 * @return 名前
	 */
	public String getSortName(int id)
	{
		// Only ids 0 to 10 are looked up and any other id gives an empty string, so SORT_KIND (11)
		// also yields an empty string.
		if(id < 0  || id >= 11)
		{
			return "";
		}
		return name[id];
	}

	/**
	 * 並べ替え名称の数
	 * @return 名称数
	 */
	public int getSortKind()
	{
		return name.length;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeShort(name.length);
		for(int i = 0; i < name.length; i++)
		{
			out.writeUTF(name[i]);
		}
		out.writeShort(sortdata.length);
		for(int i = 0; i < sortdata.length; i++)
		{
			out.writeShort(sortdata[i].length);
			for(int j = 0; j < sortdata[i].length; j++)
			{
				out.writeInt(sortdata[i][j]);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The short is masked with 0xFFFF so that counts from 32768 to 65535 come back as positive
		// sizes. For example, 40000 is read as -25536 and the mask turns it back into 40000.
		name = new String[in.readShort() & 0xFFFF];
		for(int i = 0; i < name.length; i++)
		{
			name[i] = new String(in.readUTF());
		}
		sortdata = new int[in.readShort() & 0xFFFF][];
		for(int i = 0; i < sortdata.length; i++)
		{
			sortdata[i] = new int[in.readShort() & 0xFFFF];
			for(int j = 0; j < sortdata[i].length; j++)
			{
				sortdata[i][j] = in.readInt();
			}
		}
	}
}
