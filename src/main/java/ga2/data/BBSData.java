/*
 * Keeps a bulletin board's thread index in memory, newest first. It moves the index and its
 * threads between Externalizable streams and text files of hex fields, and cuts sub-lists for
 * paging. Methods that change the index are synchronized on the BBSData object and set indexnum to
 * the new length. Thread guards its comments with its own lock, and getToaken splits lines for
 * both text formats.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Formatter;

import raldelin.io.StreamTool;

public class BBSData implements Externalizable {
    private static final Index[] EMPTY_INDICES=new Index[0];
    private static final BBSData.Comment[] EMPTY_COMMENTS=new BBSData.Comment[0];
	public static final int THREAD_LOCKED=1;
	public static final int THREAD_TOP=2;
	public int indexnum;
	/**
	 * Starts as a shared empty array, so the loops here never see null.
	 */
	public Index[] indices=EMPTY_INDICES;
	
	public synchronized int indexOf(int tid){
		for (int l=0;l<indices.length;l++){
			if (indices[l].threadid==tid){
				return l;
			}
		}
		return -1;
	}
	public synchronized Index getIndex(int tid){
		int i=indexOf(tid);
		return i<0?null:indices[i];
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		// Both numbers are written as shorts, so a count of 40000 would read back as -25536 and be
		// rejected by readExternal.
		out.writeShort(indexnum);
		// Reads the field once so that the written count and the loop use the same array, even if
		// another thread replaces indices in between.
		Index[] ids=indices;
		out.writeShort(ids.length);
		for (int l=0;l<ids.length;l++){
			ids[l].writeExternal(out);
		}
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		indexnum=in.readShort();
		int n=in.readShort();
		if (n<0)throw new IOException("invalid index count: "+n);
		indices=new Index[n];
		for (int l=0;l<indices.length;l++){
			indices[l]=new Index();
			indices[l].readExternal(in);
		}
	}
	public void writeIndexList(Writer w)throws IOException{
		BufferedWriter bw;
		synchronized (this) {
			bw=new BufferedWriter(w);
			Formatter fmt=new Formatter(bw);
			for (int l=0;l<indices.length;l++){
				Index idx=indices[l];
				// One line per entry: five hex numbers, then the subject. The subject may contain
				// spaces because readIndexList takes the rest of the line for it.
				fmt.format("%x %x %x %x %x %s\n", idx.threadid,idx.uid,idx.time,idx.resnum,idx.viewnum,idx.subject);
			}
		}
		// Closing the buffer flushes what the Formatter appended and also closes the given Writer;
		// this step runs outside the lock.
		bw.close();
	}
	public synchronized void readIndexList(Reader r)throws IOException{
		BufferedReader br=new BufferedReader(r);
		ArrayList a=new ArrayList();
		String s;
		while((s=br.readLine())!=null){
			try{
				// A malformed line throws inside this try and is skipped with a message on stderr,
				// so the result holds only the lines that parsed.
				ArrayList st=getToaken(s,6,true);
				Index idx=new Index();
				// Parsed as a long and then cast, so an id that %x wrote as ffffffff comes back as
				// -1. resnum, viewnum and time round-trip only when non-negative.
				idx.threadid=(int)Long.parseLong((String)st.get(0),16);
				idx.uid=(int)Long.parseLong((String)st.get(1),16);
				idx.time=Long.parseLong((String)st.get(2),16);
				idx.resnum=Integer.parseInt((String)st.get(3),16);
				idx.viewnum=Integer.parseInt((String)st.get(4),16);
				idx.subject=(String)st.get(5);
				a.add(idx);
			}catch(Exception ex){
				System.err.println("index.txt format err : "+s+" - "+ex);
			}
		}
		indices=(BBSData.Index[])a.toArray(new BBSData.Index[a.size()]);
		indexnum=indices.length;
	}
	/**
	 * Takes num-1 tokens, each ended by a single space, and returns the rest of the line as the
	 * last token. When title is true, leading spaces are dropped from that last token. For
	 * example, num 3 on "1 0  hi there" gives "1", "0" and "hi there". A line with too few spaces
	 * throws StringIndexOutOfBoundsException.
	 */
	public static ArrayList getToaken(String toaken,int num,boolean title){
		ArrayList a=new ArrayList();
		for (int l=0;l<num-1;l++){
			String s="";
			while(!toaken.substring(0,1).equals(" ")){
				s+=toaken.substring(0,1);
				toaken=toaken.substring(1);
			}
			toaken=toaken.substring(1);
			a.add(s);
		}
		if (title)while(toaken.startsWith(" ")){
			toaken=toaken.substring(1);
		}
		a.add(toaken);
		return a;
	}
	public synchronized BBSData getSubList(int idx, int len) {
		// Returns null for an empty list or for a start at or past the end. For indexnum 25, idx
		// 20 and len 10, five entries are copied, and the copy keeps indexnum 25 for paging.
		if (indexnum==0||idx>=indexnum)return null;
		int size=Math.min(indexnum-idx, len);
		Index[] i=new Index[size];
		System.arraycopy(indices, idx, i, 0, size);
		BBSData d=new BBSData();
		d.indices=i;
		d.indexnum=indexnum;
		return d;
	}
	public synchronized void insertNewThread(int tid, Thread t, int maxthread) {
		// A full list shifts right in place and drops its last entry; a shorter list grows by one.
		// Either way, slot 0 is left free for the new thread.
		if (indices.length>=maxthread){
			System.arraycopy(indices, 0, indices, 1, indices.length-1);
		}else{
			Index[] old=indices;
			indices=new Index[old.length+1];
			System.arraycopy(old, 0, indices, 1, old.length);
		}
		Index idx=new Index();
		idx.threadid=tid;
		// The first comment supplies the author and time, so the thread needs at least one
		// comment; resnum and viewnum start at 0.
		idx.uid=t.comments[0].uid;
		idx.time=t.comments[0].time;
		idx.subject=t.subject;
		indices[0]=idx;
		indexnum=indices.length;
	}
	public synchronized void removeThreadFromIndexList(int tid) {
		int i=indexOf(tid);
		if (i<0)return;
		Index[] old=indices;
		indices=new Index[indices.length-1];
		System.arraycopy(old, 0, indices, 0, i);
		System.arraycopy(old, i+1, indices, i, old.length-i-1);
		indexnum=indices.length;
	}
	public static class Comment implements Externalizable{
		public int uid;
		public long time;
		public String msg;
		public void writeExternal(ObjectOutput oo) throws IOException {
			oo.writeInt(uid);
			StreamTool.writeSignedPackedLong(time, oo);
			GameSetting.writeText(msg, oo);
		}
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			uid=oi.readInt();
			time=StreamTool.readSignedPackedLong(oi);
			msg=GameSetting.readText(oi);
		}
	}
	public static class Thread implements Externalizable{
		public int sid;
		public String subject;
		public BBSData.Comment[] comments=EMPTY_COMMENTS;
		public int flags;
		public transient int _filesid;
		public transient File file;
		public transient int tid;//bbs内threadid	
		/**
		 * sid rises by one for each added comment and is not lowered by removeComment, so it
		 * counts additions rather than current comments.
		 */
		public synchronized void addComment(BBSData.Comment c){
			BBSData.Comment[] old=comments;
			comments=new BBSData.Comment[old.length+1];
			System.arraycopy(old, 0, comments, 0, old.length);
			comments[old.length]=c;
			sid++;
		}
		public synchronized void removeComment(int i){
			if (i<0||i>=comments.length)return;
			BBSData.Comment[] old=comments;
			comments=new BBSData.Comment[comments.length-1];
			System.arraycopy(old, 0, comments, 0, i);
			System.arraycopy(old, i+1, comments, i, old.length-i-1);
		}
		public void writeThread(Writer w)throws IOException{
			BufferedWriter bw=null;
			synchronized (this) {
				bw=new BufferedWriter(w);
				Formatter fmt=new Formatter(bw);
				// A header line with hex sid and flags and then the subject, followed by one line
				// per comment: hex uid, hex time, then the message.
				fmt.format("%x %x %s\n", sid,flags,subject);
				for (int l=0;l<comments.length;l++){
					BBSData.Comment cmt=comments[l];
					fmt.format("%x %x %s\n", cmt.uid,cmt.time,cmt.msg);
				}
			}
			bw.close();
		}
		public void readThread(Reader r)throws IOException{
			synchronized (this) {
				BufferedReader br=new BufferedReader(r);
				ArrayList a=new ArrayList();
				String s;
				s=br.readLine();
				// The header is parsed outside any try, so an empty file or a bad header ends the
				// read with an exception. _filesid keeps the sid found in the file.
				ArrayList st=getToaken(s,3,true);
				_filesid=sid=Integer.parseInt((String)st.get(0),16);
				flags=Integer.parseInt((String)st.get(1),16);
				subject=(String)st.get(2);
				while((s=br.readLine())!=null){
					try{
						// Passing title false keeps leading spaces in each message.
						st=getToaken(s,3,false);
						BBSData.Comment cmt=new BBSData.Comment();
						cmt.uid=(int)Long.parseLong((String)st.get(0),16);
						cmt.time=Long.parseLong((String)st.get(1),16);
						cmt.msg=(String)st.get(2);
						a.add(cmt);
					}catch(Exception ex){
						System.err.println("index.txt format err : "+s+" - "+ex);
					}
				}
				comments=(BBSData.Comment[])a.toArray(new BBSData.Comment[a.size()]);
			}
		}
		/**
		 * Only sid, subject and the comments are written; flags and the transient fields are not
		 * part of this stream form.
		 */
		public void writeExternal(ObjectOutput oo) throws IOException {
			StreamTool.writePackedInt(sid, oo);
			GameSetting.writeText(subject,oo);
			BBSData.Comment[] cs=comments;
			StreamTool.writePackedInt(cs.length, oo);
			for (int l=0;l<cs.length;l++)cs[l].writeExternal(oo);
		}
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			sid=StreamTool.readPackedInt(oi);
			subject=GameSetting.readText(oi);
			int n=StreamTool.readPackedInt(oi);
			if (n<0)throw new IOException("invalid comment count: "+n);
			ArrayList a=new ArrayList();
			for (int l=0;l<n;l++){
				BBSData.Comment c=new BBSData.Comment();
				c.readExternal(oi);
				a.add(c);
			}
			comments=(BBSData.Comment[])a.toArray(new BBSData.Comment[a.size()]);
		}
	}
	public static class Index implements Externalizable{
		public int threadid;
		public int uid;
		public long time;
		public int resnum;
		public int viewnum;
		public String subject;
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(threadid);
			out.writeInt(uid);
			StreamTool.writeSignedPackedLong(time, out);
			StreamTool.writePackedInt(resnum, out);
			StreamTool.writePackedInt(viewnum, out);
			GameSetting.writeText(subject,out);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			threadid=in.readInt();
			uid=in.readInt();
			time=StreamTool.readSignedPackedLong(in);
			resnum=StreamTool.readPackedInt(in);
			viewnum=StreamTool.readPackedInt(in);
			subject=GameSetting.readText(in);
		}
	}
}
