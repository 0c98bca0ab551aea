/*
 * Carries one special-change record (id, seconds, hp, mp, effect name, interval, damage) in a
 * stream format that can also read streams lacking the hp and damage fields.
 */
package raldelin.data;

import ga2.data.NPCInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class ChangeSpecialData implements Externalizable,Cloneable{
	private static final int WRITEVERSION = Integer.MIN_VALUE;
	private static final int VERSION = 2;
	public int id;
	public int sec;
	public int hp=-1;
	public int mp=-1;
	public String efx="";
	public int interval;
	public int damage;
	
	public ChangeSpecialData(){}
	public ChangeSpecialData(int _id){
		id = _id;
	}
	public ChangeSpecialData(String _code,int _id){
		this.id = NPCInfo.id(_code,_id);
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(id);
		// The sign bit of sec flags that a version byte and packed fields follow; readExternal
		// strips that bit, so sec must stay non-negative.
		out.writeInt(sec|WRITEVERSION);
		out.writeInt(mp);
		out.writeObject(efx);
		out.writeInt(interval);
		out.writeByte(VERSION);
		StreamTool.writeSignedPackedInt(hp, out);
		StreamTool.writeSignedPackedInt(damage, out);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		// Written as a 16-bit short and read back unsigned, so id ranges from 0 to 65535.
		id = in.readShort() & 0xffff;
		int secWord = in.readInt();
		sec = secWord &0x7fffffff;
		mp = in.readInt();
		efx = (String)in.readObject();
		interval = in.readInt();

		// Without the flag the version is 0, so hp keeps its -1 default and damage stays 0;
		// version 1 adds hp, and version 2 adds damage.
		int version = (secWord &WRITEVERSION)!=0 ? (in.readByte() & 255) : 0 ;
		if (version >= 1) {
			hp = StreamTool.readSignedPackedInt(in);
		}
		if (version >= 2) {
			damage = StreamTool.readSignedPackedInt(in);
		}
	}
}
