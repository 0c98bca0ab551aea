/*
 * Turns loop points, a beat offset and a list of tempo tags into a string of space-separated
 * decimal integers and reads them back. decode has to consume the tokens in exactly the order
 * encode writes them: three header values, the tag count, then four values per tag. BPM is stored
 * as fixed point scaled by 100000.
 */
package tool.kdj;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * KDIファイルの中身を扱う。
 */
public class KDJInfo{
	
	public int loopstart,loopend,beatoffs; //サンプル数
	public ArrayList tags = new ArrayList();//Tag
	
	public static class Tag implements java.lang.Comparable{
		public int pos; //ずらしヶ所
		public float bpm; //ずらしヶ所に指定するBPM
		public int beat; //なんビートか？
		public byte flags; //フラグたち
		
		public int compareTo(Object o){
			Tag t = (Tag)o;
			// Orders tags by pos alone, so two tags at the same position compare as equal.
			return pos < t.pos ? -1 : (pos == t.pos ? 0 : 1);
		}
		
		public void encode(StringBuffer sb){
			writeInt(pos, sb);
			// Keeps five decimal places, truncated toward zero: 128.5 becomes 12850000.
			writeInt((int)(bpm*100000),sb);
			writeInt(beat, sb);
			// The byte is widened with its sign, so -1 is written as "-1" and cast back on decode.
			writeInt(flags, sb);
		}
		public void decode(StringTokenizer t){
			pos = readInt(t);
			bpm = readInt(t)/100000.f ;
			beat = readInt(t);
			flags = (byte)readInt(t);
		}
	}
	
	public KDJInfo(){
	}
	
	public String encode(){
		StringBuffer sb = new StringBuffer();
		writeInt(loopstart,sb);
		writeInt(loopend,sb);
		writeInt(beatoffs,sb);
		writeInt(tags.size(),sb);
		for(int l = 0;l < tags.size();l++){
			Tag t = (Tag)tags.get(l);
			t.encode(sb);
		}
		return sb.toString();
	}
	
	public void decode(String s){
		StringTokenizer t = new StringTokenizer(s);
		loopstart = readInt(t);
		loopend = readInt(t);
		beatoffs = readInt(t);
		int tagnum = readInt(t);
		// Decoding replaces the whole tag list rather than adding to it.
		tags.clear();
		
		for(int l= 0;l < tagnum;l++){
			Tag tag = new Tag();
			tag.decode(t);
			tags.add(tag);
		}
	}
	
	static void writeInt(int i,StringBuffer sb){
		sb.append(i).append(" ");
	}
	
	static int readInt(StringTokenizer t){
		String s = t.nextToken();
		// Missing tokens throw NoSuchElementException and a non-numeric token throws
		// NumberFormatException, so a truncated string fails partway, with the fields read so far
		// already overwritten.
		return Integer.parseInt(s);
	}
}
