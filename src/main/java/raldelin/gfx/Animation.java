/*
 * Plays a float frame range over clock ticks. set normalizes the range and speed and precomputes
 * how far through the range each tick moves, starting from startticktime. getFrame, getRatio and
 * isAnimating then turn a tick into a position from that start. Copies are shallow, and
 * serialization leaves out the start tick.
 */
package raldelin.gfx;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Clock;

public class Animation implements Externalizable,Cloneable{
	static final long serialVersionUID=-4583326350234711344L;
	/**
	 * Shallow copy: the motion String reference is shared with the copy.
	 */
	public Animation clone(){try{
		return (Animation)super.clone();
	}catch(CloneNotSupportedException ex){
		throw new UnsupportedOperationException(ex);
	}}
	public float starttime,endtime,speed;
	public boolean loop;
	/**
	 * df is the signed range length and duration the fraction of the range covered per tick; set
	 * and readExternal keep both in step with the endpoints and speed.
	 */
	public float df,duration;
	public Animation(){this(0,0,0,false,0L);}
	public Animation(float sf,float ef,float sp,boolean lp){this(sf,ef,sp,lp,0L);}
	public Animation(float sf,float ef,float sp,boolean lp,String mot){this(sf,ef,sp,lp,0L);this.motion=mot;}
	public Animation(float sf,float ef,float sp,boolean lp,long tick){
		set(sf,ef,sp,lp,tick);
	}
	public Animation set(float sf,float ef,float sp,boolean lp){
		return set(sf,ef,sp,lp,Clock.time());
	}
	public Animation set(float sf,float ef,float sp,boolean lp,long tick){
		// A negative speed swaps the endpoints and is stored as positive; e.g. sf=10, ef=0, sp=-5
		// gives starttime 0, endtime 10, speed 5.
		if(sp>=0){
			starttime=sf;
			endtime=ef;
			speed=sp;
		}else{
			starttime=ef;
			endtime=sf;
			speed=-sp;
		}
		loop=lp;
		df=endtime-starttime;
		// Example: range 0 to 10 at speed 20 gives duration 0.002, so progress reaches 1 after 500
		// ticks; an empty range divides by 1 instead of 0.
		duration=speed*0.001f/(df==0?1:Math.abs(df));
		this.startticktime=tick;
		return this;
	}
	public Animation set(Animation a,float spdscale,long tick){
		return set(a.starttime,a.endtime,a.speed*spdscale,a.loop,tick);
	}
	public long startticktime;
	/**
	 * A looping animation reports true at every tick; otherwise it is true while the range is
	 * non-empty, the speed is nonzero and progress has not passed 1.
	 */
	public boolean isAnimating(long t){
		float dt=(t-startticktime)*duration;
		return (loop || (starttime!=endtime && speed!=0 && dt<=1));
	}
	public int frame;
	public float getFrame(long t){
		// Ticks before startticktime clamp to 0 and return starttime; past the end a loop wraps to
		// the fractional progress, e.g. dt 2.25 gives starttime+0.25*df.
		float dt=Math.max(t-startticktime,0.0f)*duration;
		if(dt>1){
			if(loop)
				return starttime+(dt-(int)dt)*df;
			else
				return endtime;
		}else
			return starttime+dt*df;
	}
	public float weight;
	/**
	 * Same progress as getFrame as a 0..1 ratio, but unclamped, so ticks before startticktime give
	 * a negative ratio.
	 */
	public float getRatio(long t){
		float dt=(t-startticktime)*duration;
		if(dt>1){
			return loop ? dt-(int)dt : 1;
		}else
			return dt;
	}
	public String motion;
	public String toString(){
		return new StringBuilder("Animation[").append(starttime)
			.append(" - ").append(endtime).append(",spd:").append(speed).append(" ,loop:").append(loop).append("]").toString();
	}
	/**
	 * motion, startticktime, frame and weight play no part in equality.
	 */
	public boolean equals(Object o){
		if(o instanceof Animation){
			Animation a=(Animation)o;
			return starttime==a.starttime && endtime==a.endtime && speed==a.speed && loop==a.loop;
		}else
			return false;
	}
	public int hashCode(){
		// Adding 0.0f turns -0.0 into 0.0, so values equal under == also hash alike.
		int h=Float.floatToIntBits(starttime+0.0f);
		h=31*h+Float.floatToIntBits(endtime+0.0f);
		h=31*h+Float.floatToIntBits(speed+0.0f);
		return 31*h+(loop ? 1 : 0);
	}
	public void writeExternal(ObjectOutput out)throws IOException{
		out.writeFloat(starttime);
		out.writeFloat(endtime);
		out.writeFloat(speed);
		// Flag byte: bit 0 holds loop, bit 1 marks that a motion string follows.
		int i=(loop ? 1 : 0) | (motion!=null ? 2 : 0);
		out.writeByte(i);
		if(motion!=null)
			out.writeObject(motion);
	}
	/**
	 * startticktime is not stored, so a read instance keeps the tick its constructor set; df and
	 * duration are rebuilt just as set computes them.
	 */
	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException{
		starttime=in.readFloat();
		endtime=in.readFloat();
		speed=in.readFloat();
		int i=in.readByte()&0xFF;
		loop=(i&1)!=0;
		df=endtime-starttime;
		duration=speed*0.001f/(df==0?1:Math.abs(df));
		if((i&2)!=0)
			motion=(String)in.readObject();
	}
}
