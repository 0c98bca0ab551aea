/*
 * Describes practice NPC options: NPC sets and their names, stages with their BGM, default NPCs,
 * excluded IDs and the day range over which an NPC purchase may be extended. Day counts in
 * extendday convert to seconds for time comparisons, and overNpcExtendMaxTime checks whether
 * buying one more extension would pass the allowed end time. readExternal must read the fields in
 * exactly the order writeExternal writes them.
 */
package ga2.data;

public class PracticeData implements java.io.Externalizable  {
	/* プラクティスNPCリスト */
	public int npcSet[][];
	/* プラクティスNPCの名前 */
	public String npcSetName[];	

	/* プラクティスNPC拡張可能時間(日) 0は拡張タイム下限 1は上限 */
	public int extendday[];
	public int excludenpc[];
	
	public static class PracticeStageData implements java.io.Externalizable 
	{
		public String stage;	/* ステージ */
		public String bgmid;	/* BGM */
		
		public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
			stage = (String)in.readObject();
			bgmid = (String)in.readObject();
		}
		public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
			out.writeObject( stage );
			out.writeObject( bgmid );
		}
	}
	public PracticeStageData stageData[];
	
	public short defnpcnum;
	public int defnpc[];
	
	public short maxnpcnum;		 /* 拡張できるNPCの数の上限*/
	
	public PracticeStageData stageData(){
		return new PracticeStageData();
	}
		
// 拡張処理に関するもの
	public long getNpcExtendMinDay(){
		return extendday[0];
	}
	public long getNpcExtendMaxDay(){
		return extendday[1];
	}
	public long getNpcExtendTime(){
		// Converts days to seconds by multiplying by 86400; 2 days gives 172800.
		return (long)(extendday[0]*24*60*60);
	}
	public long getNpcExtendTime(int timeday){
		return (long)(timeday*24*60*60);
	}
	public long getNpcExtendMaxTime(){
		return (long)(extendday[1]*24*60*60);
	}
	/* もおすでに上限突破しているか */
	/* false:まだ突破していない true:上限突破した */
	public boolean overNpcExtendMaxTime( int cursetnpc, long extime, long nowtime, long usabletime, long npcusabletime ){
		
		if( cursetnpc == -1 ) return false;	// 基本がまだ未設定。すなわちオプション購入を行える状態

		// Remaining NPC time; a negative value means it has already run out and adds nothing
		// below.
		long diff = npcusabletime-nowtime;
		// 今プラクティスNPCを購入して終わる時間はどうか？
		long extime_mae  = nowtime + extime;
		long extime_now  = nowtime + usabletime;
		long extime_sita = extime_mae + ((diff<0)?0:diff);

		// True when extime plus any remaining NPC time exceeds usabletime; with extime 86400,
		// 43200 seconds left and usabletime 100000, the total of 129600 exceeds 100000.
		if( extime_sita > extime_now ){
			// プラクティスを購入したときのことを考えると上限値を上回ってしまう
			return true;
		}
		return false;
	}


	public boolean isExcludeNpc( int stage ){
		// Linear scan that returns true on the first equal entry.
		for( int i=0;i < excludenpc.length;i++ ){
			if( stage == excludenpc[i] ){ return true; }
		}
		return false;
	}

	public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
		stageData = (PracticeStageData[])in.readObject();
		npcSetName = (String[])in.readObject();
		npcSet = (int[][])in.readObject();

		defnpcnum = in.readShort();
		defnpc = (int[])in.readObject();

		extendday = (int[])in.readObject();
		
		excludenpc = (int[])in.readObject();
		
		maxnpcnum = in.readShort();
	}
	
	public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
		out.writeObject( stageData );
		out.writeObject( npcSetName );
		out.writeObject( npcSet );

		out.writeShort( defnpcnum );
		out.writeObject( defnpc );

		out.writeObject( extendday );
		
		out.writeObject( excludenpc );
		
		out.writeShort( maxnpcnum );
	}
}
