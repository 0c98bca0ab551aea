/*
 * Holds one tournament stage's per-entry results and serializes them in a compact hand-written
 * binary layout. stagerecord, progressrecord and finalrecord are parallel Player arrays that
 * writeExternal and readExternal handle in lockstep under a single count. The static helpers total
 * Player scores per group and pick the winning group, and getWinTeam compares only groups 1 and 2.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class TournamentRecord implements Externalizable {
	
	public int type;
	
	// トーナメントＩＤ
	public int tourid;
	
	public int stageid;

	public boolean team;
	
	public Player stagerecord[];
	
	public Player progressrecord[];
	
	public SpecialPrize prize[];
	
	public Player finalrecord[];
	
	public boolean automatch;
	
	/**
	 * One result row per entry. Its writeExternal and readExternal must keep the same field order:
	 * entryid, packed signed score, a byte of group, then killpt and diept.
	 */
	public static class Player {
		public int entryid;
		public int score;
		public int group;
		public int killpt;
		public int diept;
		
		public Player(){}
		
		public Player(int eid,int g,int s,int k,int d){
			entryid = eid;
			group = g;
			score = s;
			killpt = k;
			diept = d;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(entryid);
			StreamTool.writeSignedPackedInt(score,out);
			out.writeByte(group);
			out.writeInt(killpt);
			out.writeInt(diept);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			entryid = in.readInt();
			score = StreamTool.readSignedPackedInt(in);
			// group travels as a single signed byte, so only values from -128 to 127 survive a
			// round trip.
			group = in.readByte();
			killpt = in.readInt();
			diept = in.readInt();
		}
	}
	
	public static class SpecialPrize {
		// 賞のＩＤ
		public int prizeid;
		/** スコア */
		public int score;
		/** 賞の獲得者 */
		public int entryid;
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(prizeid);
			StreamTool.writeSignedPackedInt(score, out);
			out.writeInt(entryid);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Masking with 0xFF reads the byte as unsigned, so prize ids from 0 to 255 come back
			// as written.
			prizeid = in.readByte()&0xFF;
			score = StreamTool.readSignedPackedInt(in);
			entryid = in.readInt();
		}
	}
	
	/**
	 * Linear search of finalrecord by entry id that skips null slots. A missing array or no match
	 * yields null.
	 */
	public Player getFinalRecord(int eid){
		if(finalrecord==null){
			return null;
		}
		for(int i=0;i<finalrecord.length;i++){
			if(finalrecord[i]!=null && finalrecord[i].entryid==eid){
				return finalrecord[i];
			}
		}
		return null;
	}
	

	/**
	 * Sums diept of every final-record player outside the given group, counting the other side's
	 * deaths as this group's kills. Null slots are skipped, and a null finalrecord gives 0.
	 */
	public int getTeamKill(int group){
		if(finalrecord==null){
			return 0;
		}
		int kill = 0;
		for(int i=0;i<finalrecord.length;i++){
			if(finalrecord[i]!=null && finalrecord[i].group!=group){
				kill += finalrecord[i].diept;
			}
		}
		return kill;
	}
	
	
	public static int getTeamScore(int group, TournamentRecord.Player players[]){
		int score=0;
		for(int i=0;i<players.length;i++){
			if(players[i].group == group){
				score += players[i].score;
			}
		}
		return score;
	}
	
	/**
	 * Static form of getTeamKill over any array; unlike the instance method, it does not skip null
	 * elements.
	 */
	public static int getTeamKill(int group,TournamentRecord.Player players[]){
		int kill = 0;
		for(int i=0;i<players.length;i++){
			if(players[i].group != group){
				kill += players[i].diept;
			}
		}
		return kill;
	}


	
	/**
	 * Returns 1 or 2 for the group with the higher total score, or -1 on a tie. For example,
	 * totals of 300 and 250 give 1.
	 */
	public static int getWinTeam(TournamentRecord.Player player[]){
		int s1=getTeamScore(1,player);
		int s2=getTeamScore(2,player);
		return (s1==s2? -1: (s1 > s2 ?1:2));
	}
	
	
	
	/**
	 * On a tie getWinTeam returns -1, so the result is then true only for a player whose group is
	 * -1.
	 */
	public static boolean isTeamWinner(TournamentRecord.Player p,TournamentRecord.Player player[]){
		if(p.group == getWinTeam(player)){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches by reference identity rather than by entry id, so only the very same Player object
	 * is found.
	 */
	public int indexOf(TournamentRecord.Player p,TournamentRecord.Player rec[]){
		for(int i=0;i<rec.length;i++){
			if(p==rec[i]){
				return i;
			}
		}
		return -1;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(type);
		out.writeShort(tourid);
		out.writeByte(stageid);
		out.writeBoolean(team);
		// The count is written once as a byte and reused for progressrecord and finalrecord, so
		// those arrays must be at least as long as stagerecord.
		out.writeByte(stagerecord.length);
		for(int i=0;i<stagerecord.length;i++){
			stagerecord[i].writeExternal(out);
			progressrecord[i].writeExternal(out);
		}
		// A null prize array is written as count 0, and readExternal then leaves prize untouched
		// instead of creating an empty array.
		if(prize!=null){
			out.writeByte(prize.length);
			for(int i=0;i<prize.length;i++){
				prize[i].writeExternal(out);
			}
		}else{
			out.writeByte(0);
		}
		if(finalrecord!=null){
			// Only a presence flag is written here; the finalrecord entries follow with no count
			// of their own and reuse stagerecord's length.
			out.writeBoolean(true);
			for(int i=0;i<stagerecord.length;i++){
				finalrecord[i].writeExternal(out);
			}
		}else{
			out.writeBoolean(false);
		}
		out.writeBoolean(automatch);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		type = in.readByte();
		tourid = in.readShort();
		stageid = in.readByte();
		team = in.readBoolean();

		int num = in.readByte();
		stagerecord = new Player[num];
		progressrecord = new Player[num];
		for(int i=0;i<num;i++){
			stagerecord[i] = new Player();
			stagerecord[i].readExternal(in);
			progressrecord[i] = new Player();
			progressrecord[i].readExternal(in);
		}
		int prizeNum = in.readByte();
		if(prizeNum>0){
			prize = new SpecialPrize[prizeNum];
			for(int i=0;i<prizeNum;i++){
				prize[i] = new SpecialPrize();
				prize[i].readExternal(in);
			}
		}
		if(in.readBoolean()){
			// finalrecord is rebuilt with num, the stage-record count read earlier.
			finalrecord = new Player[num];
			for(int i=0;i<num;i++){
				finalrecord[i] = new Player();
				finalrecord[i].readExternal(in);
			}
		}
		automatch = in.readBoolean();
	}
}
