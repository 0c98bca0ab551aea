/*
 * Pairs an event volume with a placement matrix, an owner id, a time, a key and an mid value, and
 * serializes them in a fixed order. getLocalRect3D places a SlowMove volume's box by a matrix.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;

public class UserEventVolume implements Externalizable{
	
	int pid=-1;
	
	EventVolume ev;
	
	Matrix mat = new Matrix();
	
	int time;
	
	String key;
		
	int mid;
	
	Rect3D r_1;
	
	Matrix m_1;
	
	public UserEventVolume(){}

	public UserEventVolume(int id,EventVolume volume,Matrix matrix,int time,String key,int _mid){
		this.pid = id;
		this.ev = volume;
		this.mat.set(matrix);
		this.time = time;
		this.key = key;
		this.mid = _mid;
	}
	
	/**
	 * Transforms the SlowMove box by the given matrix, or by the stored one when null, after
	 * applying unit() to a scratch copy. Other volume types give null. The returned Rect3D is
	 * reused on each call, so callers must copy it to keep it.
	 */
	public Rect3D getLocalRect3D(Matrix _m){
		if(r_1==null)r_1=new Rect3D();
		if(m_1==null)m_1=new Matrix();
		if(!(ev instanceof EventVolume.SlowMove))return null;
		Rect3D r = ((EventVolume.SlowMove)ev).r;
		m_1.set(_m!=null?_m:mat).unit();
		r_1.set(r).transform(m_1);
		return r_1;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(pid);
		out.writeObject(ev);
		out.writeObject(mat);
		out.writeInt(time);
		out.writeObject(key);
		out.writeInt(mid);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pid = in.readInt();
		Object o = in.readObject();
		// A value of another type leaves ev, and likewise key, unchanged.
		if(o instanceof EventVolume)ev = (EventVolume)o;
		mat = (Matrix) in.readObject();
		time = in.readInt();
		o = in.readObject();
		if(o instanceof String)key = (String)o;
		mid = in.readInt();
	}

}
