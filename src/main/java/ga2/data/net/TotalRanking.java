/*
 * Holds one row of the overall ranking (position, score, change in position and user id), written
 * in a compact packed form and sortable by rank. compareTo puts ranked rows in ascending rank with
 * the unranked -1 rows last, and loadRankingPage builds a page of 1000 rows.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

/*
 * 総合ランキング
 */
public class TotalRanking implements Externalizable, Comparable{
	/** 順位 ([0]=1位 [1]=2位～ )*/
	public int rank=-1;
	/** スコア */
	public long score;
	/** 順位の上昇降下 */
	public int updown;
	/** ユーザーID */
	public int userid;
	@Override
	public String toString(){return "rank:"+rank+" uid:"+userid+" score:"+score;}

	public void writeExternal(ObjectOutput out) throws IOException{
		// Shifted by one so the unranked -1 is written as 0 in the unsigned packed form;
		// readExternal subtracts one again.
		StreamTool.writePackedInt(this.rank+1, out);
		out.writeInt(userid);
		StreamTool.writeSignedPackedLong(score, out);
		StreamTool.writeSignedPackedInt(updown, out);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		rank = (int)StreamTool.readPackedInt(in)-1;
		userid = in.readInt();
		score = StreamTool.readSignedPackedLong(in);
		updown = (int)StreamTool.readSignedPackedInt(in);
	}

	/**
	 * rankの順に並ぶようにコンパレータ化。<br>
	 * -1はランキング圏外を示す
	 */
	public int compareTo(Object o){
		// Ranked rows come before rank -1 rows. Otherwise rank ascends (2 against 5 gives -3), and
		// equal ranks put the higher score first.
		TotalRanking r = (TotalRanking)o;
		if(rank == -1 && r.rank != -1){
			// rankなしが最後。
			return 1;
		}else if(rank != -1 && r.rank == -1){
			return -1;
		}else{
			int d = rank - r.rank;
			if(d != 0) return d;
			return (r.score > score) ? 1 : ((r.score < score) ? -1 : 0);
		}
	}
	/**
	 * Row l of page p gets rank l+p*1000 and score 100000-p*1000-l, so page 1 starts at rank 1000
	 * with score 99000. Every row gets userid 100, and type does not affect the result.
	 */
	public static TotalRanking[] loadRankingPage(int type, int p)
	{
		TotalRanking[] r = new TotalRanking[1000];
		for (int l = 0; l < 1000; l++)
		{
			TotalRanking _r = new TotalRanking();
			_r.rank = l + p * 1000;
			_r.score = 100000 - p * 1000 - l;
			_r.userid = 100;
			r[l] = _r;
		}
		return r;
	}
}
