/*
 * Holds one animation hook: the frame it fires on, a method code such as METHOD_FOOTSTEP and a
 * list of part numbers. Instances order by frame so AnimationHookList can sort them, and they
 * stream themselves in a compact binary form.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AnimationHookMethod implements Comparable,Externalizable{
	public static final long serialVersionUID = 1L;
	
	public static final int METHOD_FOOTSTEP = 0;

	int frame;
	int method;
	int[] parts;
	
	public AnimationHookMethod(){
	}
	public AnimationHookMethod(int f) {
		frame = f;
	}
	public int getFrame(){
		return frame;
	}
	public int getMethod(){
		return method;
	}
	public int numParts(){
		return parts.length;
	}
	public int partsAt(int i){
		return parts[i];
	}

	public int compareTo(Object o) {
		if ( o instanceof AnimationHookMethod ){
			AnimationHookMethod a = (AnimationHookMethod)o;
			// Orders ascending by frame, and equal frames compare 0; any argument that is not an
			// AnimationHookMethod makes this one sort first.
			return a.frame > frame ? -1 : a.frame < frame ? 1 : 0;
		}
		return -1;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(frame);
		out.writeShort(method);
		// frame and method take one short each, and the parts count and each part one signed byte;
		// readExternal reads them back in the same order.
		out.writeByte(parts.length);
		for ( int l=0; l<parts.length; l++ ) out.writeByte(parts[l]);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		frame = in.readShort();
		method = in.readShort();
		parts = new int[in.readByte()];
		for ( int l=0; l<parts.length; l++ ) parts[l] = in.readByte();
	}
}
