/*
 * Carries one entry's streetfight reward: scores, money, per-category points and won items.
 * Rewards are accumulated with add after clear, copied shallowly by clone, ordered with the
 * highest getscore first, and sent through Externalizable in a packed field layout.
 */
package ga2.stage;

import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class TeamStreetfightReward implements Externalizable,Comparable,Cloneable {

	public int tourid;
	public int stageid;
	public int entryid;
	public long score;
	public int getscore;
	public int gamemoney;
	public int bonus;
	public UserItems.Item [] winitems;
	public int killpt;
	public int diept;
	public int atkpt;
	public int targetpt;
	public int dmgpt;
	public int wpused;
	public int straight;
	public int treasureid;
	public int winpt;
	
	public Object clone(){
		try {
			return super.clone();
		} catch (Exception ex){
			// Returns null instead of throwing if cloning fails.
			return null;
		}
	}
	
	/**
	 * Resets only the counters; ids, score, bonus, items, targetpt, treasureid and winpt are kept.
	 * add sums these same counters except straight.
	 */
	public void clear(){
		getscore = 0;
		gamemoney = 0;
		killpt = 0;
		diept = 0;
		atkpt = 0;
		dmgpt = 0;
		wpused = 0;
		straight = 0;
	}
	
	public void add(TeamStreetfightReward reward){
		getscore += reward.getscore;
		gamemoney += reward.gamemoney;
		killpt += reward.killpt;
		diept += reward.diept;
		atkpt += reward.atkpt;
		dmgpt += reward.dmgpt;
		wpused += reward.wpused;
	}
	
	/**
	 * Order must match readExternal exactly. gamemoney, killpt, diept, straight and winpt are read
	 * back masked as unsigned (up to 65535 or 255), while tourid, stageid and the other shorts
	 * come back signed.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(tourid);
		out.writeByte(stageid);
		out.writeInt(entryid);
		out.writeObject(winitems);
		StreamTool.writeSignedPackedLong(score,out);
		out.writeInt(getscore);
		out.writeInt(bonus);
		out.writeShort(gamemoney);
		out.writeByte(killpt);
		out.writeByte(diept);
		out.writeShort(atkpt);
		out.writeShort(targetpt);
		out.writeShort(dmgpt);
		out.writeShort(wpused);
		out.writeByte(straight);
		out.writeShort(treasureid);
		out.writeByte(winpt);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		tourid = in.readByte();
		stageid = in.readByte();
		entryid = in.readInt();
		winitems = (UserItems.Item [])in.readObject();
		score = StreamTool.readSignedPackedLong(in);
		getscore = in.readInt();
		bonus = in.readInt();
		gamemoney = in.readShort()&0xffff;
		killpt = in.readByte()&0xff;
		diept = in.readByte()&0xff;
		atkpt = in.readShort();
		targetpt = in.readShort();
		dmgpt = in.readShort();
		wpused = in.readShort();
		straight = in.readByte()&0xff;
		treasureid = in.readShort();
		winpt = in.readByte()&0xff;
	}

	/**
	 * Descending by getscore: a reward with 500 sorts before one with 300.
	 */
	public int compareTo(Object other) {
		return ((TeamStreetfightReward)other).getscore - getscore;
	}
}
