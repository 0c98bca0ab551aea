/*
 * Holds one skill ID paired with a two-level table of power values, and round-trips both through
 * Java externalization.
 */
package ga2.data;

/**************************************************************************************
* 
* データストア
* スキルレベルテーブル
*
**************************************************************************************/
public class PotentialSkillData implements java.io.Externalizable {

	/* 使用するスキルのID */
	public int id = -1;
	/* スキルのパワーテーブル */
	public int skilllvtable[][];

	public PotentialSkillData(){}	

	public PotentialSkillData( int idx, int skilltable[][] )
	{
		id = idx;
		skilllvtable = skilltable;
	}
	
	/* このオブジェクトが使用するスキルIDと合っているか */
	public boolean chkPotentialSkill( int idx ){
		// An ID of -1 marks an unset record, so it never matches, even when -1 itself is asked
		// for.
		if( id == -1 ) return false;
		if( id == idx ){ return true; }
		return false;
	}

	/* スキルレベルのテーブルを返す */
	public int[] getSkillPowTable( int idx ){
		// Returns the row at idx, or null when no table is set or idx is at or beyond the row
		// count; for a 3-row table, idx 3 gives null.
		if((skilllvtable != null) && (idx < skilllvtable.length))
		{
			return skilllvtable[idx];
		}
		return null;
	}
	
	/* スキルテーブルを返す */
	public int[][] getSkillPowTable( ){
		return skilllvtable;
	}
	

	public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
		out.writeInt( id );
		out.writeObject( skilllvtable );
	}
	
	public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
		id = in.readInt();
		skilllvtable = (int[][])in.readObject();
	}
}
