/*
 * Holds display text for analysis output: names for stage modes and missions, kept in two Inttable
 * maps, and four threshold tables that turn a number into a text band. writeExternal and
 * readExternal walk the two maps and then the four tables in the same fixed order. Callers pass
 * table ids 1 to 4, which map to array slots 0 to 3.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Inttable;

public class GAnlSetting 
implements Externalizable{
	Inttable stagename=new Inttable();
	Inttable missionname=new Inttable();
	SplitData[] splitdata=new SplitData[4];
	
	public GAnlSetting(){
		for(int i=0;i<splitdata.length;i++){
			splitdata[i]=new SplitData();
		}
	}
	
	public void addSplitData(int id,String text,int value){
		// An id of 0 or above 4 throws ArrayIndexOutOfBoundsException.
		splitdata[id-1].addData(text,value);
	}
	
	public String getSplitText(int id,int value){
		return splitdata[id-1].getText(value);
	}
	
	public void addModeName(int mode,String name){
		stagename.put(mode,name);
	}
	
	public String getModeName(int mode){
		Object o=stagename.get(mode);
		return o==null?null:(String)o;
	}
	
	public void addMissionName(int kind,String name){
		missionname.put(kind,name);
	}
	
	public String getMissionName(int kind){
		Object o=missionname.get(kind);
		return o==null?null:(String)o;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		stagename.writeExternal(out);
		missionname.writeExternal(out);
		for(int i=0;i<4;i++) splitdata[i].writeExternal(out);
	}
	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		stagename.readExternal(in);
		missionname.readExternal(in);
		for(int i=0;i<4;i++) splitdata[i].readExternal(in);
	}
	
	static class SplitData implements Externalizable{
		String[] texts=new String[0];
		int[] values=new int[0];
		
		public SplitData(){
		}
		
		/**
		 * Appends one entry by copying both arrays into arrays one element longer, so entries keep
		 * their insertion order.
		 */
		public void addData(String text,int value){
			String[] t=new String[texts.length+1];
			int[] v=new int[values.length+1];
			for(int i=0;i<texts.length;i++){
				t[i]=texts[i];
				v[i]=values[i];
			}
			t[t.length-1]=text;
			v[v.length-1]=value;
			texts=t;
			values=v;
		}
		
		/**
		 * Returns the text of the first entry, other than the last, whose value is at least the
		 * argument. The last entry is the fallback. With values 10, 20, 30, an argument of 15
		 * gives the second text and 50 gives the third. With no entries, texts.length-1 is -1 and
		 * the final read throws.
		 */
		public String getText(int value){
			for(int i=0;i<texts.length-1;i++){
				if(values[i]>=value) return texts[i];
			}
			return texts[texts.length-1];
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			int len=texts.length;
			// Only the low byte of the count is written, and it is read back unsigned, so up to
			// 255 entries round-trip.
			out.writeByte(len);
			for(int i=0;i<len;i++){
				out.writeObject(texts[i]);
				out.writeInt(values[i]);
			}
		}
		
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			int len=in.readByte()&0xff;
			texts=new String[len];
			values=new int[len];
			for(int i=0;i<len;i++){
				texts[i]=(String)in.readObject();
				values[i]=in.readInt();
			}
		}
	}
}
