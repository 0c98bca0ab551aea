/*
 * Holds the settings for one event scene: stage and background music ids, two script objects, item
 * and speech tables, NPC ids, several flags, a rank and a talk flag. readExternal reads the fields
 * back in exactly the order writeExternal wrote them, so the two methods must change together. The
 * stream carries no field names, so any reordering or added field breaks data that was already
 * stored.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.scp.KClass;

public class EventSceneData 
implements Externalizable, Cloneable{
	public String stage;
	public String bgmid;
	public int stagemode=9;
	public boolean autoshutteropen=true;
	public KClass talk;
	public KClass exttalk;
	public ItemInfo[][] itemInfo;
	public Speach[][] speach;
	public int[] npc;
	public boolean clickmodelenabled=false;
	public boolean unlimitedweapon=false;
	public Object[] present;
	public int rank=-1;
	public int talkflag=-1;
	
	/**
	 * super.clone copies the field references, so the copy shares its arrays and script objects
	 * with the original. Returns null if the clone throws.
	 */
	public Object clone(){
		try{
			return super.clone();
		}catch(Exception ex){
		}
		return null;
	}
	
	public void writeExternal(ObjectOutput out)
	throws IOException {
		out.writeObject(stage);
		out.writeObject(bgmid);
		out.writeObject(talk);
		out.writeObject(exttalk);
		// Only the low 8 bits are written, and readByte sign-extends them, so values from -128 to
		// 127 round-trip unchanged. The default 9 is within that range.
		out.writeByte(stagemode);
		out.writeBoolean(autoshutteropen);
		out.writeObject(itemInfo);
		out.writeObject(npc);
		out.writeObject(speach);
		out.writeBoolean(clickmodelenabled);
		out.writeBoolean(unlimitedweapon);
		out.writeObject(present);
		out.writeInt(rank);
		out.writeInt(talkflag);
	}
	
	public void readExternal(ObjectInput in)
	throws IOException,ClassNotFoundException {
		stage=(String)in.readObject();
		bgmid=(String)in.readObject();
		talk=(KClass)in.readObject();
		exttalk=(KClass)in.readObject();
		stagemode=in.readByte();
		autoshutteropen=in.readBoolean();
		itemInfo=(ItemInfo[][])in.readObject();
		npc=(int[])in.readObject();
		speach=(Speach[][])in.readObject();
		clickmodelenabled=in.readBoolean();
		unlimitedweapon=in.readBoolean();
		present=(Object[])in.readObject();
		rank=in.readInt();
		talkflag=in.readInt();
	}
	
	public int[] getNPCData(){
		return npc;
	}
}
