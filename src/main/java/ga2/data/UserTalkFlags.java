/*
 * Keeps per-user talk state in three lazily created stores: flags packed eight per byte in b, int
 * values keyed by index in t, and people. The mask variants of getFlag and setFlag treat a value
 * in t as a bit field. A null store reads as all clear or zero. clone, equals and the stream
 * methods cover all three fields.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import raldelin.util.Inttable;

public class UserTalkFlags implements TalkFlags, Externalizable, Cloneable{
	byte b[]; //server, flag
	Inttable t; //server, value
	int people[]; //server, talk status

	public boolean checkValid(UserTalkFlags flag){ return this.equals(flag); }

	public boolean getFlag(int i){
		if(b==null)	return false;
		// Bit i is bit i&7 of byte i>>>3; indexes past the end of the array read as false instead
		// of throwing.
		return i>=b.length*8 ? false : (b[i>>>3]&(1<<(i&7)))!=0;
	}
	public boolean getFlag(int i,int mask){
		// Tests one bit of value i, e.g. value 5 (binary 101) gives true for mask 2 and false for
		// mask 1.
		return (getValue(i)&(1<<mask))!=0;
	}
	public void setFlag(int i,boolean b){
		if(this.b==null){
			// (i+8)>>>3 bytes is just enough to hold bit i: i=10 gives 2 bytes, bits 0 to 15.
			// Growing copies the old bytes, so the array never shrinks.
			this.b = new byte[i+8>>>3];
		}else if(i>=this.b.length*8){
			byte newb[] = new byte[i+8>>>3];
			System.arraycopy(this.b,0,newb,0,this.b.length);
			this.b = newb;
		}
		boolean old = (this.b[i>>>3]&(1<<(i&7)))!=0;
		if(b!=old) this.b[i>>>3] ^= (1<<(i&7));
	}
	public void setFlag(int i,int mask,boolean b){
		int v = getValue(i), m = 1<<mask;
		setValue(i, b ? v|m : v&(~m));
	}

	public int getValue(int i){
		return t==null || t.get(i)==null ? 0 : ((Number)t.get(i)).intValue();
	}
	public void setValue(int i,int v){
		if(t==null) t = new Inttable();
		t.put(i, v);
	}

	public UserTalkFlags clone(){
		try{
			UserTalkFlags f = (UserTalkFlags)super.clone();
			if(b!=null) f.b = b.clone();
			if(t!=null) f.t = t.deepClone();
			if(people!=null) f.people = people.clone();
			return f;
		}catch(CloneNotSupportedException ex){ throw new UnsupportedOperationException(ex); }
	}

	public boolean equals(Object o){
		if(o==this) return true;
		if(!(o instanceof UserTalkFlags)) return false;
		UserTalkFlags f = (UserTalkFlags)o;

		// Arrays.equals also compares length, so b arrays that differ only in extra cleared bytes
		// count as unequal.
		if(!Arrays.equals(b, f.b)){ System.out.println("UserTalkFlag != b"); return false; }
		if(!Arrays.equals(people, f.people)){ System.out.println("UserTalkFlag != people"); return false; }
		if(t==null){
			if(f.t!=null){ System.out.println("UserTalkFlag server==null, client!=null"); return false; }
		}else{
			if(!t.equals(f.t)){ System.out.println("UserTalkFlag != t"); return false; }
		}

		return true;
	}

	public String dump(){
		StringBuilder sb = new StringBuilder();
		int c = 0;
		// Only indices 0 to 4999 are scanned; a set flag prints as 1 and hides any value, other
		// non-zero values print in hex, four entries per line.
		for(int l=0; l<5000; l++){
			if(getFlag(l)){
				sb.append(String.format("%4d:%-8d ", l, 1));
			}else if(getValue(l)==0){
				continue;
			}else{
				sb.append(String.format("%4d:%-8x ", l, getValue(l)));
			}
			if(++c==4){
				sb.append('\n');
				c = 0;
			}
		}
		return sb.toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(b);
		out.writeObject(t);
		out.writeObject(people);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		b = (byte[])in.readObject();
		t = (Inttable)in.readObject();
		people = (int[])in.readObject();
	}
}
