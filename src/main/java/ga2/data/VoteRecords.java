/*
 * Keeps the ids voted for on one day, the day being server time in milliseconds divided by
 * 86,400,000. vote stamps today and appends an id. reset empties the list once the stamped day is
 * earlier than today. doVote runs reset and then reports whether any vote is left.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.ServerTime;

public class VoteRecords implements Externalizable,Cloneable{
	static final int[] EMPTY_IDS = new int[0];
	public int voteTime;
	public int[] voteId = EMPTY_IDS;
	    
	public void vote(int id){
		voteTime = (int)(ServerTime.getTime()/86400000L);
		// Each vote copies the array into one a slot longer, and duplicate ids are kept.
		int[] v = new int[voteId.length+1];
		System.arraycopy(voteId,0,v,0,voteId.length);
		v[voteId.length] = id;
		voteId = v;
	}
	
	public boolean doVote(){
		reset();
		if(voteId.length>0)
			return true;
		return false;
	}
	
	public void reset(){
		if(voteTime<(int)(ServerTime.getTime()/86400000L)){
			voteId = EMPTY_IDS;
		}
	}
	
	public boolean voted(int id){
		for(int i=0;i<voteId.length;i++){
			if(voteId[i]==id)return true;
		}
		return false;
	}
	
	public Object clone(){
		VoteRecords rec = new VoteRecords();
		rec.voteTime = voteTime;
		rec.voteId = (int[])voteId.clone();
		return rec;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(voteTime);
		out.writeObject(voteId);
		
		// Two zero ints follow the ids, and readExternal reads and discards them, so both methods
		// must change together.
		out.writeInt(0);
		out.writeInt(0);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		voteTime = in.readInt();
		voteId = (int[])in.readObject();
		
		// skip the two zero ints written by writeExternal
		in.readInt();
		in.readInt();
	}
}
