/*
 * Stores named byte blobs in one random-access file made of a 4-byte header, fixed 16-byte entry
 * slots, and data held in 1024-byte blocks. A BitSet records which blocks are in use, and a
 * HashMap maps names to entries; read rebuilds both from disk when the file is opened. create
 * either reuses an entry's block run or moves it to a new one, then writes the slot and the data.
 * delete frees the blocks and zeroes the slot's first byte, which read treats as an empty slot.
 */
package raldelin.io;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;
import java.util.HashMap;

public class CacheFile{
	// File Layout
	// 0-3 File Header : Version (U16) / EntryNum (U16)
	// 4-32003 Entries, 16 bytes each: Name 10 ; U8 updated ; U16 offset ; U16 size ; U8 user data
	// 32004- Data blocks of BLOCK_SIZE bytes

	public static final int ENTRY_NUM = 2000;    // Entry Max
	/**
	 * Block counts round up: for example, 2500 bytes gives (2500+1023)/1024 = 3 blocks.
	 */
	public static final int BLOCK_SIZE = 1024;
	/**
	 * Initial slot count, and also the step by which newEntry grows the entry array.
	 */
	public static final int MINIMAM_ENTRYS = 100;
	static final Entry NO_ENTRIES[] = new Entry[0];

	File file;
	RandomAccessFile raf;
	public int entrynum; // Whole entries
	Entry[] entry; // Whole Entries
	HashMap etable = new HashMap();  // name hashtable
	/**
	 * Bit i is set when data block i is in use; offsets must stay within 0xffff to fit the U16
	 * offset field.
	 */
	BitSet allocator = new BitSet();


	public HashMap getEntryTable(){return etable;}

	/**
	 * Uses "rw" mode, so a missing file is created and then initialized; if setup throws, the
	 * RandomAccessFile is closed before the exception propagates.
	 */
	public static CacheFile open(String fn) throws IOException{
		CacheFile f = new CacheFile();
		f.file = new File(fn);
		boolean exists = f.file.exists();
		f.raf = new RandomAccessFile(f.file,"rw");
		boolean ok = false;
		try{
			if(exists)
				f.read();
			else
				f.init();
			ok = true;
		}finally{
			if(!ok) f.close();
		}
		return f;
	}

	/**
	 * The data area always begins at 4+16*ENTRY_NUM, however few slots are written here.
	 */
	void init() throws IOException{
		raf.seek(0);
		raf.writeShort(0);
		raf.writeShort(MINIMAM_ENTRYS);
		raf.write(new byte[16*MINIMAM_ENTRYS]);
		entrynum = MINIMAM_ENTRYS;
		entry = new Entry[MINIMAM_ENTRYS];
	}

	void read() throws IOException{
		etable.clear();
		raf.seek(0);
		raf.readShort();
		entrynum = raf.readShort();
		// The array holds at least MINIMAM_ENTRYS slots, so newEntry can append up to that count
		// without resizing it.
		entry = new Entry[Math.max(entrynum,MINIMAM_ENTRYS)];

		byte b[] = new byte[entrynum*16];
		raf.readFully(b);
		for(int l=0;l<entrynum;l++){
			// A zero first name byte marks a free slot.
			if(b[l*16]==0) continue;
			Entry e = new Entry();
			e.idx=l;
			e.read(b,l*16);
			// Marks the loaded entry's blocks as used, so later allocations skip them.
			allocateBlock(e.offs,e.blocks);
			entry[l]=e;
			etable.put(e.name,e);
		}
	}

	public synchronized void close(){
		try{
			raf.close();
		}catch(IOException e){}
	}

	public synchronized Entry getEntry(String s){
		return (Entry)etable.get(s);
	}

	public synchronized Entry create(String s,byte b[],int userdata) throws IOException{
		return create(s,b,userdata,false);
	}

	/**
	 * With expansion set, a name may fill all 10 name bytes with no zero terminator; otherwise the
	 * limit is 9.
	 */
	public synchronized Entry create(String s,byte b[],int userdata,boolean expansion) throws IOException{
		if(s.length()==0) throw new IOException("Null name");
		if(expansion){
			if(s.length()>10) throw new IOException("Too long name 10 < "+s.length());
		}else{
			if(s.length()>9) throw new IOException("Too long name 9 < "+s.length());
		}
		int size= b.length;
		if(size>0xffff||size>BLOCK_SIZE*0xffff) throw new IOException("Too big data size : "+size);
		Entry e=(Entry)etable.get(s);
		if(e!=null){
			int bl = e.blocks;
			// Shrinking frees the tail in place: going from 3 blocks to 1 clears offs+1 and
			// offs+2. Growing frees the old run before searching, so the new run may overlap it;
			// if allocation fails, the old run and block count are restored.
			e.blocks = (b.length+BLOCK_SIZE-1) / BLOCK_SIZE;
			if(e.blocks<=bl)
				freeBlock(e.offs+e.blocks,bl-e.blocks);
			else{
				freeBlock(e.offs,bl);
				int o=allocateBlock(e.blocks);
				if(o<0){
					allocateBlock(e.offs,bl);
					e.blocks=bl;
					throw new IOException("Couldn't allocate");
				}
				e.offs=o;
			}
		}else{
			e = newEntry();
			// Null when all ENTRY_NUM slots are taken.
			if(e==null) return null;
			e.name=s;
			e.blocks = (b.length+BLOCK_SIZE-1) / BLOCK_SIZE;
			e.offs=allocateBlock(e.blocks);
			if(e.offs<0) throw new IOException("Couldn't allocate");
			entry[e.idx]=e;
			etable.put(e.name,e);
		}
		e.size=b.length;
		// Only the low 8 bits are kept, to match the U8 field.
		e.userdata=userdata&0xff;

		writeEntryAndData(e,b);
		return e;
	}

	/**
	 * Reuses the first null slot if there is one. Otherwise it appends a slot, writes the new
	 * count at offset 2 and zeroes the new slot on disk.
	 */
	private Entry newEntry() throws IOException{
		Entry e=null;
		for(int l=0;l<entrynum;l++){
			if(entry[l]==null){
				e = new Entry();
				e.idx=l;
				e.updated=0;
				return e;
			}
		}
		if(entrynum==ENTRY_NUM) return null; // no space!
		if(entrynum>=entry.length){
			Entry ee[] = new Entry[entry.length+MINIMAM_ENTRYS];
			System.arraycopy(entry,0,ee,0,entry.length);
			entry = ee;
		}
		// extend area
		e = new Entry();
		e.idx=entrynum ++;
		e.updated=0;

		raf.seek(2);
		raf.writeShort(entrynum);
		writeClearEntry(e.idx);
		return e;
	}

	public synchronized void delete(String s) throws IOException{
		Entry e=(Entry)etable.get(s);
		if(e!=null){
			entry[e.idx]=null;
			etable.remove(e.name);
			freeBlock(e.offs,e.blocks);
			writeClearEntry(e.idx);
		}
	}


	/**
	 * First-fit search from block 0. Example: with bits 0-2 and 5 set and c=2, offs is 3 and offs2
	 * is 5; the gap of 2 is enough, so it returns 3. A nextSetBit of -1 means everything after
	 * offs is free.
	 */
	private int allocateBlock(int c){
		int offs=0;
		for(;;){
			offs = allocator.nextClearBit(offs);
			int offs2 = allocator.nextSetBit(offs);
			if(offs2==-1){
				if(offs+c > 0xffff) return -1;
				allocator.set(offs,offs+c);
				return offs;
			}else if(offs2-offs >= c){ // Found spaces!
				allocator.set(offs,offs+c);
				return offs;
			}else{
				offs = offs2;
			}
		}
	}

	/**
	 * Sets the bits without checking; used for loaded entries and for restoring a run after a
	 * failed grow.
	 */
	private void allocateBlock(int i,int c){ // force!
		allocator.set(i,i+c);
	}

	private void freeBlock(int i,int c){
		allocator.clear(i,i+c);
	}

	/*      invoked within synchronized block    */

	private void writeClearEntry(int idx) throws IOException{
		raf.seek(4+idx*16);
		raf.writeByte(0);
	}

	private void writeEntry(Entry e) throws IOException{
		raf.seek(4+e.idx*16);
		e.write(raf);
	}

	private void writeEntryAndData(Entry e,byte b[]) throws IOException{
		raf.seek(4+e.idx*16);
		e.write(raf);
		// Block 2, for example, starts at 4+32000+2*1024 = 34052.
		raf.seek(4+16*ENTRY_NUM+e.offs*BLOCK_SIZE);
		raf.write(b);
	}

	private void readData(int offs,int size,byte b[]) throws IOException{
		raf.seek(4+16*ENTRY_NUM+offs*BLOCK_SIZE);
		raf.readFully(b,0,size);
	}

	public class Entry{
		int idx;
		String name;
		int updated;
		int offs;
		int size;
		int blocks;
		int userdata;

		void write(DataOutput out) throws IOException{
			for(int l=0;l<10;l++)
				out.writeByte(l>=name.length()?0:name.charAt(l));
			out.writeByte(updated);
			out.writeShort(offs);
			out.writeShort(size);
			out.writeByte(userdata);
		}

		void read(byte b[],int boffs) throws IOException{
			StringBuffer sb = new StringBuffer();
			for(int l=0;l<10;l++){
				byte by = b[l+boffs];
				if(by!=0) sb.append((char)(by&0xff));
				else break;
			}
			name = sb.toString();
			updated = b[10+boffs]&0xff;
			// Big-endian U16, matching writeShort.
			offs =    ((b[11+boffs]&0xff)<<8)|(b[12+boffs]&0xff);
			size =    ((b[13+boffs]&0xff)<<8)|(b[14+boffs]&0xff);
			userdata=   b[15+boffs]&0xff;
			// Block count is derived from size, because the slot does not store it.
			blocks = (size+BLOCK_SIZE-1) / BLOCK_SIZE;
		}


		public String getName(){return name;}
		public int getUserData(){return userdata;}
		public int size(){return size;}
		public byte[] getData() throws IOException{
			// Locks the outer CacheFile so this seek and read cannot interleave with other file
			// operations.
			synchronized(CacheFile.this){ // exclusive access
				byte b[] = new byte[size];
				readData(offs,size,b);
				return b;
			}
		}
		public void setUserData(int u) throws IOException{
			synchronized(CacheFile.this){ // exclusive access
				this.userdata=u;
				writeEntry(this);
			}
		}
	}

	private static final long dayms = 1440000L;

	/**
	 * Prints each occupied slot's name, offset, size, user data and updated byte.
	 */
	public static void main(String a[]) throws Exception{
		CacheFile f = CacheFile.open(a[0]);
		for(int l=0;l<f.entrynum;l++){
			if(f.entry[l]==null) continue;
			Entry e = f.entry[l];
			System.out.println(e.name+" : ["+e.offs+"-"+e.size+"] "+e.userdata+"  / "+e.updated);
		}
	}

}
