/*
 * Holds the result of a stage run, ranks it per stage kind and serializes it compactly.
 * getResultRank reads keys, kill count or score plus time bonus depending on epkind; writeExternal
 * and readExternal must keep the same field order.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GuardianRecord implements Externalizable,Cloneable{
	public static final int TYPE_CLREAR=0,TYPE_GAMEOVER=1,TYPE_ABSENTEE_MASTER=2;
	public static final int RANK_F=0,RANK_E=1,RANK_D=2,RANK_C=3,RANK_B=4,RANK_A=5,RANK_S=6;
	public int type,score,enemynum,enemy[],busteruid[],pickedKey,continueCount,playtime,timebonus,wpused;
	public short[] buster_rate;
	
	/**
	 * Any epkind other than 1, 2, 4 or 8 yields RANK_F. Example for 4: 60 enemies give RANK_C and
	 * 5 keys RANK_A, so the higher, RANK_A, wins.
	 */
	public int getResultRank(int epkind){
		int r=RANK_F;
		switch(epkind){
		case 1:
			if(pickedKey>30) r=RANK_S; else if(pickedKey>25) r=RANK_A; else if(pickedKey>20) r=RANK_B;
			else if(pickedKey>15) r=RANK_C; else if(pickedKey>10) r=RANK_D; else if(pickedKey>5) r=RANK_E;
			break;
		case 2:
			if(enemynum>=100) r=RANK_S; else if(enemynum>70) r=RANK_A; else if(enemynum>50) r=RANK_B;
			else if(enemynum>30) r=RANK_C; else if(enemynum>20) r=RANK_D; else if(enemynum>10) r=RANK_E;
			break;
		case 4:{
			int e=RANK_F;
			if(enemynum>=150) e=RANK_A; else if(enemynum>=100) e=RANK_B;
			else if(enemynum>=54) e=RANK_C; else if(enemynum>=24) e=RANK_D; else if(enemynum>=3) e=RANK_E;
			int k=RANK_F;
			if(pickedKey>=7) k=RANK_S; else if(pickedKey>=5) k=RANK_A; else if(pickedKey>=3) k=RANK_B; else if(pickedKey>=1) k=RANK_C;
			r=Math.max(e,k);
			}break;
		case 8:{
			int _score=score+timebonus;
			if(_score>=2200) r=RANK_S; else if(_score>=1800) r=RANK_A; else if(_score>=1400) r=RANK_B;
			else if(_score>=1000) r=RANK_C; else if(_score>=600) r=RANK_D; else if(_score>=300) r=RANK_E;
			}break;
		}
		return r;
	}
	public GuardianRecord clone(){
		try{
			GuardianRecord rec=(GuardianRecord)super.clone();
			return rec;
		}catch(CloneNotSupportedException ex){return null;}
	}
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(type);
		out.writeShort(score);
		// top bit of the count flags that buster rates follow each entry
		boolean rate=buster_rate!=null;
		out.writeShort(enemynum|(rate?0x8000:0));
		// enemy and busteruid must hold at least enemynum entries, and buster_rate too when it is
		// set.
		for(int l=0;l<enemynum;l++){
			out.writeShort(enemy[l]);
			out.writeInt(busteruid[l]);
			if(rate) out.writeShort(buster_rate[l]);
		}
		// Continues and weapons used share one short: 2 continues and 37 used give 2037, split
		// back by /1000 and %1000, so wpused must stay below 1000.
		out.writeShort(continueCount*1000+wpused);
		out.writeShort(pickedKey);
		out.writeInt(playtime);
		out.writeShort(timebonus);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		type=in.readByte();
		score=in.readShort()&0xffff;
		// The count is read unsigned and its top bit taken as the rate flag, leaving 15 bits of
		// count.
		int i=in.readShort()&0xffff;
		enemynum=i&0x7fff;
		boolean rate=(i&0x8000)!=0;
		if(enemynum>=0){
			enemy=new int[enemynum];
			busteruid=new int[enemynum];
			// buster_rate is always allocated, staying all zeros when no rates were written.
			buster_rate=new short[enemynum];
			for(int l=0;l<enemy.length;l++){
				enemy[l]=in.readShort();
				busteruid[l]=in.readInt();
				if(rate) buster_rate[l]=in.readShort();
			}
		}
		int count=in.readShort()&0xffff;
		continueCount=count/1000;
		pickedKey=in.readShort()&0xffff;
		playtime=in.readInt();
		timebonus=in.readShort()&0xffff;
		wpused=count%1000;
	}
}
