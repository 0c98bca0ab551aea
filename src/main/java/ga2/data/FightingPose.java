/*
 * Describes one animation pose: a motion name, a start time, an end time, a playback speed and
 * whether it loops. The fields are serialized in declaration order. toString renders the pose as a
 * constructor-like call with one decimal per float, for example
 * FightingPose("m",0.0,1.5,1.0,true).
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FightingPose implements Externalizable{
	public String motion;
	public float starttime;
	public float endtime;
	public float speed;
	public boolean loop;
	
	public FightingPose(){
	}
	
	public FightingPose(
	String motion,float st,float et,float spd,boolean loop){
		this.motion=motion;
		this.starttime=st;
		this.endtime=et;
		this.speed=spd;
		this.loop=loop;
	}
	
	public String toString(){
		return String.format("FightingPose(\"%s\",%.1f,%.1f,%.1f,%b)",
			motion,Float.valueOf(starttime),Float.valueOf(endtime),
			Float.valueOf(speed),Boolean.valueOf(loop));
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(motion);
		out.writeFloat(starttime);
		out.writeFloat(endtime);
		out.writeFloat(speed);
		out.writeBoolean(loop);
	}
	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		motion=(String)in.readObject();
		starttime=in.readFloat();
		endtime=in.readFloat();
		speed=in.readFloat();
		loop=in.readBoolean();
	}
}
