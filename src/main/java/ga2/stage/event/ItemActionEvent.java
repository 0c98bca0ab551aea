/*
 * Carries one movement action of an item model: an action code (subid), the model's time and its
 * position. Some actions also carry a velocity, and some carry an extra argument object as well.
 * Which fields go on the wire depends on subid, so encodeBody and decodeBody must list the same
 * cases in the same order.
 */
package ga2.stage.event;

import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Vector3D;
import raldelin.io.StreamTool;

public class ItemActionEvent extends AmpedEvent {
	
	public static final int IACTION_STATIC = 0;
	
	public static final int IACTION_STAND = 1;
	
	public static final int IACTION_SLIDE = 2;
	
	public static final int IACTION_FALL = 3;
	
	public static final int IACTION_BOUND = 4;
	
	public static final int IACTION_THROW = 5;
	
	public static final int IACTION_FOLLOWATTACK = 6;
	
	public static final int IACTION_LINEARMOVE = 7;
	
	public static final int IACTION_JUMPFALL = 8;
	
	public static final int IACTION_FOLLOWACTION = 9;
	
	public static final int IACTION_ROCK = 10;

	public static class ActionParam {
		
		public float x;
		
		public float y;
		
		public float z;
		
		public float tx;

		public float ty;
		
		public float tz;
		
		public int time;
		
		public int intrtype;
		
		public void decodeBody(ObjectInput in) throws IOException,
				ClassNotFoundException {
		}

		public void encodeBody(ObjectOutput out) throws IOException {
		}
		
	}
	
	public int subid;
	
	public float x;
	
	public float y;
	
	public float z;
	
	public int time;

	public float vx;
	
	public float vy;
	
	public float vz;
	
	public Object arg;

	/**
	 * Copies the model's current time and position, so the event shows the model's state at the
	 * moment of the call.
	 */
	public static ItemActionEvent create(ItemModel m,int subid,float vx,float vy,float vz) {
		ItemActionEvent e = new ItemActionEvent();
		e.id = 65;
		e.srcid = m.getID();
		e.subid = subid;
		e.time = m.time;
		e.x = m.pos.x;
		e.y = m.pos.y;
		e.z = m.pos.z;
		e.vx = vx;
		e.vy = vy;
		e.vz = vz;
		return e;
	}
	
	public static ItemActionEvent create(ItemModel m,int subid,float vx,float vy,float vz,Object arg) {
		ItemActionEvent e = create(m,subid,vx,vy,vz);
		e.arg = arg;
		return e;
	}
	
	/**
	 * Velocity is zero and is sent only when subid is fall, bound, throw or one of the three
	 * arg-carrying actions.
	 */
	public static ItemActionEvent create(ItemModel m,int subid,Object arg) {
		ItemActionEvent e = create(m,subid,0,0,0);
		e.arg = arg;
		return e;
	}
	
	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		subid = in.readByte();
		time = StreamTool.readPackedInt(in);
		Vector3D v = new Vector3D();
		decodePos(in, v);
		x = v.x;
		y = v.y;
		z = v.z;
		// Follow-attack, follow-action and rock read the argument and then fall through to also
		// read a velocity. Fall, bound and throw read only the velocity. Every other code, such as
		// static or slide, carries just subid, time and position.
		switch(subid){
		case IACTION_FOLLOWATTACK:
		case IACTION_FOLLOWACTION:
		case IACTION_ROCK:
			arg = in.readObject();
		case IACTION_FALL:
		case IACTION_BOUND:
		case IACTION_THROW:
			decodeVec32(in, v);
			vx = v.x;
			vy = v.y;
			vz = v.z;
		}
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeByte(subid);
		StreamTool.writePackedInt(time, out);
		encodePos(x, y, z, out);
		// Must mirror the fall-through in decodeBody; a changed case list on one side puts the
		// stream out of step.
		switch(subid){
		case IACTION_FOLLOWATTACK:
		case IACTION_FOLLOWACTION:
		case IACTION_ROCK:
			out.writeObject(arg);
		case IACTION_FALL:
		case IACTION_BOUND:
		case IACTION_THROW:
			encodeVec32(vx, vy, vz, out);
		}
	}
	
}
