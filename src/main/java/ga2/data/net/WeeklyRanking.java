/*
 * Holds one entry of a weekly ranking: a type code, the 1-based rank, the user id and a score. The
 * static isEpisodeRanking and the instance isTimeRanking classify type codes, and compareTo orders
 * entries by ascending rank, so rank 1 sorts before rank 2. Serialization writes the type byte, a
 * packed rank+1, the raw user id and a packed score, and reads them back in the same order.
 */
package ga2.data.net;

import java.io.IOException;

import raldelin.io.StreamTool;

/**
 * 週替りランキングのrank(順位)データ格納クラス
 */
@SuppressWarnings("unchecked")
public class WeeklyRanking
    implements java.io.Externalizable, Comparable
{

    // ランキングを分けるためのtype定数 MAX 15個
    public static final int NUM_TYPE = 15;
    public static final byte TYPE_TOTAL = 0;
    public static final byte TYPE_INVTOURNAMENT = 1;
    public static final byte TYPE_TEAMTOURNAMENT = 2;
    public static final byte TYPE_GUARDIAN = 3;
    public static final byte TYPE_STREETFIGHT = 4;
    public static final byte TYPE_GUILD = 5;
    /**
     * TYPE_DUEL shares code 5 with TYPE_GUILD, so a type value alone cannot separate the two.
     */
    public static final byte TYPE_DUEL = 5;
    public static final byte TYPE_GUARDIAN_LINDA_SCORE_352 = 6;
    public static final byte TYPE_GUARDIAN_LINDA_SCORE_353 = 7;
    public static final byte TYPE_GUARDIAN_LINDA_TIME_352 = 8;
    public static final byte TYPE_GUARDIAN_LINDA_TIME_353 = 9;

    public static final byte TYPE_INVDOGFIGHT = 10;
    public static final byte TYPE_TEAMDOGFIGHT = 11;
    public static final byte TYPE_GUARDIAN_TIME_244 = 12;
    public static final byte TYPE_GUILDBATTLE = 13;
    public static final byte TYPE_GUARDIAN_DEFENSE_SCORE_376_1 = 14;

    /**
     * Code 50 lies outside the 0..14 range that NUM_TYPE counts.
     */
    public static final byte TYPE_INVAUTOTOURNAMENT = 50;



    public byte type;
    public int rank = -1; // 1,2,3...で管理する 0以下は無効値
    public int userid;
    public int score;
    
    public WeeklyRanking() { }
    
    public WeeklyRanking(final byte _type, final int _rank, final int _userid) {
        type = _type;
        rank = _rank;
        userid = _userid;
        score = 0;    // ここでは初期化だけしておく
    }
    
    public WeeklyRanking(final byte _type, final int _userid) {
        this(_type, -1/*無効値*/, _userid);
    }
    
    /**
     * Copies type, rank and userid only; score starts at 0.
     */
    public WeeklyRanking(final WeeklyRanking r) {
        this(r.type, r.rank, r.userid);
    }

    /**
     * True only for the codes 6, 7, 8, 9, 12 and 14, false for every other code.
     */
    public static boolean isEpisodeRanking(final byte type) {
    	boolean isEp = false;
    	switch (type) {
	    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_SCORE_352:
	    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_SCORE_353:
	    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_352:
	    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_353:
	    	case WeeklyRanking.TYPE_GUARDIAN_TIME_244:
	    	case WeeklyRanking.TYPE_GUARDIAN_DEFENSE_SCORE_376_1:
	    		isEp = true;
	    		break;
    	}
    	return isEp;
    }
    /**
     * The time codes 8, 9 and 12 are a subset of the episode codes; score codes 6, 7 and 14 return
     * false.
     */
    public boolean isTimeRanking() {
    	boolean isTime = false;
    	switch (type) {
    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_352:
    	case WeeklyRanking.TYPE_GUARDIAN_LINDA_TIME_353:
	    case WeeklyRanking.TYPE_GUARDIAN_TIME_244:
	        isTime = true;
	        break;
    	}
    	return isTime;
    }
    
    @Override
    public String toString() {
        return "type:" + type + " rank:" + rank + " uid:" + userid + " score:" + score;
    }
    
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        out.writeByte(type);
        // rank+1 sends the invalid -1 as 0; readExternal subtracts 1 to restore it.
        StreamTool.writePackedInt(rank+1, out);
        out.writeInt(userid);
        StreamTool.writePackedInt(score, out);
    }
    
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
        type = in.readByte();
        rank = StreamTool.readPackedInt(in)-1;
        userid = in.readInt();
        score = StreamTool.readPackedInt(in);
    }
    
    /**
     * Difference of ranks, negative when this rank is smaller, so invalid ranks of 0 or below sort
     * before rank 1.
     */
    public int compareTo(Object o) {
        return rank - ((WeeklyRanking)o).rank;
    }
    
    
}
