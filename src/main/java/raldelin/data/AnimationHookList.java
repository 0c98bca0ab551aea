/*
 * Maps animation frame numbers to hook entries. setup sorts the entries by frame and builds a
 * table indexed by frame, and getMethod reads that table. readExternal runs setup itself, but if
 * methods is filled directly, setup must be called before getMethod.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class AnimationHookList implements Externalizable{
	public String name;
	public AnimationHookMethod[] methods;
	
	int[] idforframe;
	public AnimationHookMethod getMethod(int f){
		// Frames outside the table, or frames whose slot holds -1, have no hook and give null.
		if ( f<0 || f>=idforframe.length || idforframe[f] < 0){
			return null;
		}
		return methods[idforframe[f]];
	}
	
	public void setup(){
		if ( methods != null && methods.length>0 ){
			Arrays.sort(methods);
			// The table size is the highest frame plus one, since the sort leaves that entry last;
			// hooks at frames 2 and 5 give [-1,-1,0,-1,-1,1]. If two hooks share a frame, the one
			// later in sorted order wins.
			idforframe = new int[methods[methods.length-1].frame+1];
			for ( int l=0; l<idforframe.length; l++ ) idforframe[l] = -1;
			for ( int l=0; l<methods.length; l++ ){
				idforframe[methods[l].frame] = l;
			}
		}else{
			idforframe = new int[0];
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(name);
		out.writeByte(methods.length);
		for ( int l=0; l<methods.length; l++ ) methods[l].writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		name = in.readUTF();
		methods = new AnimationHookMethod[in.readByte()];
		for ( int l=0; l<methods.length; l++ ){
			methods[l] = new AnimationHookMethod();
			methods[l].readExternal(in);
		}
		setup();
	}

}
