/*
 * Stores files in one archive: file contents are packed back to back after an 8-byte header, and a
 * length-prefixed directory tree written by Entry.write follows them. Each file's bytes are XORed
 * with the password's hashCode plus the file's offset, and the tree is XORed with the hashCode
 * alone. The header holds that hash and the end-of-content offset XORed with it. open checks the
 * hash and rebuilds the tree from that offset, create appends content at datasize, and saveAll
 * rewrites the header and places the tree after the new end. The class is also a ClassLoader whose
 * findClass maps class names onto the tree, and main packs or extracts archives.
 */
package raldelin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class KxrFile extends ClassLoader{

	/**
	 * Shared zero-length array that each new Entry starts with, so children is not null before
	 * anything is added.
	 */
	static final Entry[] EMPTY_ENTRIES=new Entry[0];

	File file;
	RandomAccessFile raf;
	/**
	 * Set only by memoryCache; once raf is null, seek and dis work on this buffer instead of the
	 * file.
	 */
	ByteBuffer buf;
	DataInput dis;
	DataOutput dos;
	/**
	 * password.hashCode(); the tree is XORed with it and each file's bytes with passhash+offs.
	 */
	int passhash;
	Entry root;
	/**
	 * End of the content area: create writes here and the tree is stored here; 8 skips the two
	 * header ints.
	 */
	int datasize;
	/**
	 * datasize plus the byte length of the serialized tree; memoryCache sizes its buffer from it.
	 */
	int filesize;
	AccessControlContext acc=AccessController.getContext();
	HashSet updates;
	/**
	 * Set by every mutating call; saveAll writes nothing while it is false.
	 */
	boolean headerchanged;
	/**
	 * The RandomAccessFile mode string; create, mkdir and saveAll require it to contain "w".
	 */
	String mode;


	private KxrFile(){
	}
	private KxrFile(ClassLoader cl){
		super(cl);
	}

	public static KxrFile open(String fn,String pw,String rw) throws IOException{
		return open(fn,pw,rw,null);
	}
	/**
	 * Opens or creates an archive in the given RandomAccessFile mode. An existing file must begin
	 * with the same password hash, or an IOException is thrown. A new file gets its header and an
	 * empty tree at once through saveAll, which writes only when the mode contains "w".
	 */
	public static KxrFile open(String fn,String pw,String rw,ClassLoader parent) throws IOException{

		KxrFile kxr=(parent==null ? new KxrFile() : new KxrFile(parent));

		kxr.file=new File(fn);

		// Checked before the RandomAccessFile is built, because opening in "rw" creates the file.
		boolean exists=kxr.file.exists();
		kxr.raf=new RandomAccessFile(kxr.file,rw);
		kxr.dis=kxr.raf;
		kxr.dos=kxr.raf;

		int ph=pw.hashCode();
		kxr.mode=rw;

		if(exists){
			boolean ok=false;
			try{
			kxr.passhash=kxr.raf.readInt();
			if(kxr.passhash!=ph)throw new IOException("wrong password");

			// Undoes the header XOR; for example, a hash of 0x0F and a stored value of 0x17 give a
			// datasize of 0x18, which is 24.
			int size=kxr.raf.readInt()^kxr.passhash;

			kxr.datasize=size;

			kxr.root=kxr.new Entry();
			kxr.root.isdir=true;

			kxr.readEntries();
			ok=true;
			}finally{
				// Closes the file on any failure, including a wrong password, so the handle is not
				// left open.
				if(!ok)kxr.raf.close();
			}
		}else{
			kxr.passhash=ph;

			kxr.root=kxr.new Entry();
			kxr.root.name="";
			kxr.root.isdir=true;
			kxr.datasize=8;
			kxr.headerchanged=true;
			kxr.saveAll();
		}
		return kxr;
	}
	/**
	 * Deletes any existing file and starts an empty archive in "rw" mode, but writes nothing to
	 * disk until saveAll or close is called.
	 */
	public static KxrFile openClean(String fn,String pw) throws IOException{

		KxrFile kxr=new KxrFile();

		kxr.file=new File(fn);

		if(kxr.file.exists())kxr.file.delete();
		kxr.raf=new RandomAccessFile(kxr.file,"rw");
		kxr.dis=kxr.raf;
		kxr.dos=kxr.raf;

		int ph=pw.hashCode();
		kxr.mode="rw";

		kxr.passhash=ph;

		kxr.root=kxr.new Entry();
		kxr.root.name="";
		kxr.root.isdir=true;
		kxr.datasize=8;
		kxr.headerchanged=true;
		kxr.filesize=kxr.datasize+32;

		return kxr;
	}
	/**
	 * Writes the tree and header through saveAll, then clears the references so that a second call
	 * returns at once.
	 */
	public synchronized void close() throws IOException{
		if(raf==null)return;
		saveAll();
		raf.close();

		raf=null;
		dis=null;
		dos=null;
		root=null;
		file=null;
	}
	// Loads the whole archive into a direct buffer and reads from it afterwards; the file is closed.
	public void memoryCache() throws IOException{
		// Runs only once, and only while the file is still open.
		if(buf==null&&raf!=null){
			buf=ByteBuffer.allocateDirect(filesize);
			raf.seek(0);
			buf.limit(filesize);
			byte[] b=new byte[16384];
			int c;
			int total=0;
			do{
				c=raf.read(b);
				if(c>0){
					// Cuts the last chunk short so that no more than filesize bytes go into a
					// buffer whose capacity is filesize.
					if(total+c>filesize)
						c=filesize-total;
					total+=c;
					buf.put(b,0,c);
				}
			} while(buf.position()<filesize&&c>0);

			// Lets DataInputStream read from the buffer's current position, which seek moves.
			InputStream is=new InputStream(){
				public int read() throws IOException{
					return (buf.remaining()>0 ? buf.get()&0xff : -1);
				}
				
				public int read(byte[] b,int off,int len) throws IOException{
					int r=buf.remaining();
					if(r<=0)return -1;
					len=Math.min(r,len);
					buf.get(b,off,len);
					return len;
				}
			};
			dis=new DataInputStream(is);
			// From here on reads go through the buffer; raf and dos are no longer available.
			dos=null;
			raf.close();
			raf=null;
			System.err.println("[KxrFile#memoryCache] cached : "+file+", used memory : "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
		}else{
			System.err.println("[KxrFile#memoryCache] already cached : "+file);
		}
	}

	public int getKxrSize(){
		return filesize;
	}
	public void setFileCapacity(int cap) throws IOException{
		raf.setLength(cap);
	}
	public Entry getRoot(){
		return root;
	}
	/**
	 * Covers only the root's direct children; if two children share a name, the later one replaces
	 * the earlier in the map.
	 */
	public java.util.HashMap getEntryTable(){
		if(getRoot()==null)return null;
		Entry[] list=getRoot().getList();
		if(list==null)return null;
		java.util.HashMap map=new java.util.HashMap();
		for(int l=0;l<list.length;l++)
			map.put(list[l].getName(),list[l]);
		return map;
	}
	/**
	 * Layout at datasize: a 4-byte length, then that many XORed bytes holding the root's
	 * serialized form.
	 */
	private void readEntries() throws IOException{
		seek(datasize);
		int len=dis.readInt();
		byte[] b=new byte[len];
		dis.readFully(b,0,len);
		crypt(b,passhash);
		ByteArrayInputStream bais=new ByteArrayInputStream(b);
		root.read(new DataInputStream(bais));
		filesize=datasize+len;
	}
	/**
	 * Positions whichever source is active: the file before memoryCache, the buffer after it.
	 */
	void seek(int pos) throws IOException{
		if(raf!=null){
			raf.seek(pos);
		}else{
			buf.position(pos);
		}
	}
	/**
	 * Appends b at datasize and points the named child of parent at it. A name that already exists
	 * keeps its entry and creation time but gets a new offset and size, and its older bytes remain
	 * in the file. The clone leaves the caller's array unchanged. Writing at datasize overwrites
	 * the stored tree, so headerchanged is set and a later saveAll or close writes a fresh tree
	 * after the new data.
	 */
	public Entry create(Entry parent,String name,byte[] b,int cmplv) throws IOException{
		if(mode.indexOf("w")<0)throw new IOException("write locked");
		if(!parent.isdir)throw new IOException("not directory! "+parent);
		Entry e=parent.getEntry(name);
		if(e==null){
			e=new Entry();
			e.name=name;
			e.created=e.updated=System.currentTimeMillis();
			parent.addEntry(e);
		}else{
			e.updated=System.currentTimeMillis();
		}
		e.offs=datasize;
		e.size=b.length;
		b=(byte[])b.clone();
		// The key includes the offset; for example, a file at offset 8 with hash h is XORed with
		// h+8.
		crypt(b,passhash+e.offs);
		datasize+=b.length;
		seek(e.offs);
		dos.write(b,0,b.length);
		headerchanged=true;
		return e;
	}
	/**
	 * Looks the name up among the root's direct children only.
	 */
	public void delete(String name){
		Entry e=getRoot().getEntry(name);
		delete(e);
	}
	/**
	 * Only unlinks the entry; its bytes stay in the content area and datasize does not shrink.
	 */
	public void delete(Entry e){
		e.getParent().removeEntry(e);
		headerchanged=true;
	}
	/**
	 * Returns an existing child of that name, file or directory, instead of adding a second one.
	 */
	public Entry mkdir(Entry parent, String name) throws IOException{

		if(mode.indexOf("w")<0)throw new IOException("write locked");

		if(parent.getEntry(name)!=null)return parent.getEntry(name);
		Entry e=new Entry();
		e.name=name;
		e.isdir=true;
		parent.addEntry(e);
		headerchanged=true;
		return e;
	}

	/**
	 * Rewrites the header, then writes the tree right after the current datasize. The file is not
	 * truncated, so bytes beyond the new tree are left in place.
	 */
	public void saveAll() throws IOException{

		if(mode.indexOf("w")<0)return;
		if(!headerchanged)return;
		raf.seek(0);
		raf.writeInt(passhash);
		raf.writeInt(datasize^passhash);

		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		root.write(new DataOutputStream(baos));
		baos.close();
		byte[] b=baos.toByteArray();
		crypt(b,passhash);
		raf.seek(datasize);
		raf.writeInt(b.length);
		raf.write(b,0,b.length);
		filesize=datasize+b.length;
	}

	/**
	 * Uses the standard parent-first lookup, so findClass is reached only when the parent cannot
	 * load the class.
	 */
	protected synchronized Class loadClass(String name,boolean resolve) throws ClassNotFoundException{
		Class c=super.loadClass(name,resolve);
		return c;
	}

	/**
	 * Walks the tree one package segment at a time; for example, a.b.C looks up directory a, then
	 * b, then the file C.class. A missing segment makes e null and ends the loop.
	 */
	protected synchronized Class findClass(String name) throws ClassNotFoundException{
		Entry e=root;
		String s=name.replace('/','.');
		while(e!=null){
			int i=s.indexOf('.');
			if(i<0){
				e=e.getEntry(s+".class");
				break;
			}
			e=e.getEntry(s.substring(0,i));
			s=s.substring(i+1);
		}
		if(e!=null){
			byte[] b=new byte[e.size];
			try{
				e.getData(b);
				return defineClass(name,b,0,b.length);
			}catch(IOException ioe){
				throw new ClassNotFoundException(name,ioe);
			}
		}else{
			throw new ClassNotFoundException(name);
		}
	}

	// XORs every byte with the low byte of the key.
	private static final void crypt(byte[] b,int key){
		// Applying it twice with the same key restores the data, so one routine serves both
		// reading and writing.
		int len=b.length;
		for(int l=0;l<len;l++)
			b[l]^=key;
	}
	/**
	 * Closes the archive on collection if a file or buffer is still held, and ignores any error.
	 */
	protected void finalize(){
		if(raf!=null||buf!=null) try{
			close();
		}catch(Exception e){
		}
	}
	/**
	 * Node of the archive tree: a directory holds children, and a file holds the offset and length
	 * of its XORed bytes. addEntry and read set each child's parent link.
	 */
	public class Entry{
		String name;
		long created,updated;
		boolean isdir;
		boolean islocked;
		int cmplv;
		int cmpsize;
		int offs;
		int size;
		Entry parent;
		Entry[] children=EMPTY_ENTRIES;
		/**
		 * When non-null, getData copies from here instead of reading the archive, then applies the
		 * same passhash+offs XOR.
		 */
		byte[] updateddata;

		public String toString(){
			StringBuffer sb=new StringBuffer();
			sb.append("Entry : "+name+", "+created+", "+updated+", "+isdir+", "+offs+", "+size+", "+(parent==null ? "ROOT" : parent.name));
			return sb.toString();
		}
		public String getName(){
			return name;
		}
		public KxrFile getKxrFile(){
			return KxrFile.this;
		}
		public boolean isDirectory(){
			return isdir;
		}
		public boolean isLocked(){
			return islocked;
		}
		public void lock(boolean b){
			islocked=b;
		}
		public int size(){
			return size;
		}
		/**
		 * b must hold at least size bytes. Reading moves the archive's shared position, which is
		 * why KxrResource calls this while holding the archive's monitor. Returns size.
		 */
		public int getData(byte[] b) throws IOException{
			if(isdir)throw new IOException("dir! "+this);
			if(updateddata!=null)System.arraycopy(updateddata,0,b,0,size);
			else{
				seek(offs);
				dis.readFully(b,0,size);
			}
			crypt(b,passhash+offs);
			return size;
		}

		public Entry getParent(){
			return parent;
		}
		public Entry[] getList(){
			return children;
		}
		public Entry getEntry(String s){
			for(int l=0;l<children.length;l++)
				if(children[l].name.equals(s))return children[l];
			return null;
		}
		/**
		 * Copies into an array one slot longer on every call, and does not check for duplicate
		 * names.
		 */
		public void addEntry(Entry e){
			Entry[] old=children;
			children=new Entry[children.length+1];
			System.arraycopy(old,0,children,0,old.length);
			children[old.length]=e;
			e.parent=this;
		}
		/**
		 * Matches by identity, not by name. The second copy shifts the tail left; for example,
		 * removing index 1 of 4 copies old[2..3] into slots 1 and 2.
		 */
		public boolean removeEntry(Entry e){
			int i=indexOf(e);
			if(i<0)return false;
			Entry[] old=children;
			children=new Entry[children.length-1];
			System.arraycopy(old,0,children,0,i);
			System.arraycopy(old,i+1,children,i,children.length-i);
			e.parent=null;
			return true;
		}
		/**
		 * Removes only the first child with that name.
		 */
		public void delete(String key){
			for(int l=0;l<children.length;l++){
				if(children[l].getName().equals(key)){
					removeEntry(children[l]);
					break;
				}
			}
		}
		public int indexOf(Entry e){
			for(int l=0;l<children.length;l++)
				if(children[l]==e)return l;
			return -1;
		}
		public int getDataOffset(){
			return offs;
		}
		/**
		 * Each ancestor adds "/" plus its name, and the root's empty name adds a lone "/", so a
		 * child x of the root yields "//x".
		 */
		public String path(){
			StringBuffer sb=new StringBuffer();
			Entry e=this;
			while(e!=null){
				sb.insert(0,"/"+e.name);
				e=e.parent;
			}
			return sb.toString();
		}
		/**
		 * Record layout: UTF name, two longs, and a flag byte (bit 0 directory, bit 1 locked). A
		 * directory then has a short child count followed by its children depth-first; a file has
		 * a compression byte, an offset and a size.
		 */
		void read(DataInput in) throws IOException{
			name=in.readUTF();
			created=in.readLong();
			updated=in.readLong();
			byte b=in.readByte();
			isdir=(b&1)!=0;
			islocked=(b&2)!=0;
			if(isdir){
				int num=in.readShort();
				children=new Entry[num];
				for(int l=0;l<num;l++){
					Entry e=new Entry();
					e.parent=this;
					e.read(in);
					children[l]=e;
				}
			}else{
				cmplv=in.readByte();
				offs=in.readInt();
				size=in.readInt();
			}
		}
		void write(DataOutput out) throws IOException{
			out.writeUTF(name);
			out.writeLong(created);
			out.writeLong(updated);
			out.writeByte((isdir ? 1 : 0)|(islocked ? 2 : 0));
			if(isdir){
				out.writeShort(children.length);
				for(int l=0;l<children.length;l++)
					children[l].write(out);
			}else{
				out.writeByte(cmplv);
				if(cmplv>0)out.writeInt(cmpsize);
				out.writeInt(offs);
				out.writeInt(size);
			}
		}
	}

	/**
	 * Builds an archive in one pass. It writes the hash as both header ints, streams each file's
	 * XORed bytes from offset 8 through scanDir, writes the tree at the resulting file pointer,
	 * then patches the second header int with that offset.
	 */
	public static void createKxr(File[] list,String pw,int cmplv,RandomAccessFile raf) throws IOException{

		int pwhash=pw.hashCode();

		raf.seek(0);
		raf.writeInt(pwhash);
		raf.writeInt(pwhash);

		KxrFile kxr=new KxrFile();
		kxr.passhash=pwhash;

		Entry e=kxr.new Entry();
		e=kxr.new Entry();
		e.name="";
		e.isdir=true;
		kxr.root=e;

		scanDir(new File("."),list,e,cmplv,raf);
		// The file pointer after scanDir marks the end of all content, which becomes datasize.
		int datasize=((int)raf.getFilePointer());

		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		kxr.root.write(new DataOutputStream(baos));
		baos.close();
		byte[] b=baos.toByteArray();
		crypt(b,pwhash);
		raf.seek(datasize);
		raf.writeInt(b.length);
		raf.write(b,0,b.length);
		raf.seek(4);
		raf.writeInt(datasize^pwhash);
	}

	/**
	 * Adds the list's files to parent first and its directories afterwards, so each directory's
	 * files get consecutive offsets. c counts the filled slots of parent.children. The array is
	 * sized for existing children plus the list minus directories named CVS, and is trimmed to c
	 * at the end.
	 */
	static void scanDir(File dir,File[] list,Entry parent,int cmplv,RandomAccessFile raf) throws IOException{
		Arrays.sort(list);
		int num_total=list.length;
		int num=list.length;
		for(int l=0;l<num_total;l++){
			if(list[l].isDirectory()&&list[l].getName().equals("CVS"))num--;
		}
		int c;
		// Keeps any children already present and appends after them, which matters when a
		// directory entry is scanned again.
		if(parent.children!=null){
			Entry[] old=parent.children;
			parent.children=new Entry[num+old.length];
			System.arraycopy(old,0,parent.children,0,old.length);
			c=old.length;
		}else{
			parent.children=new Entry[num];
			c=0;
		}

		for(int l=0;l<num_total;l++){
			if(list[l].isDirectory())continue;
			File f=list[l];
			Entry e=parent.getKxrFile().new Entry();
			e.name=f.getName();
			e.created=e.updated=f.lastModified();
			int length=(int)f.length();
			DataInputStream in=new DataInputStream(new FileInputStream(f));
			byte[] bytes=new byte[length];
			in.readFully(bytes);
			in.close();
			// The offset is taken before writing so it matches the key used by crypt just below.
			e.offs=(int)raf.getFilePointer();
			e.size=length;
			crypt(bytes,parent.getKxrFile().passhash+e.offs);
			raf.write(bytes);
			parent.children[c++]=e;
		}

		for(int l=0;l<num_total;l++){
			if(!list[l].isDirectory()||list[l].getName().equals("CVS"))continue;
			File f=list[l];
			File dircsr=f;
			ArrayList names=new ArrayList();
			names.add(f.getName());
			// collect the path components between dir and f
			while(dircsr.getParentFile()!=null&&!dircsr.getParentFile().equals(dir)){
				dircsr=dircsr.getParentFile();
				names.add(0,dircsr.getName());
			}
			// names runs from the first directory below dir down to f; for example, dir "." and f
			// "a/b/c" give [a, b, c].
			Entry e=null,parentcsr=parent;
			for(int j=0;j<names.size();j++){
				String n=(String)names.get(j);
				e=null;
				// At the first level only the c filled slots are valid, because later slots of the
				// pre-sized array are still null.
				for(int k=0;k<(j==0 ? c : parentcsr.children.length);k++)
					if(parentcsr.children[k].isdir&&parentcsr.children[k].name.equals(n))e=parentcsr.children[k];
				if(e==null){
				e=parent.getKxrFile().new Entry();
				e.name=n;
				e.created=e.updated=f.lastModified();
				e.isdir=true;
				if(j==0){
					parentcsr.children[c++]=e;
				}else{
					parentcsr.addEntry(e);
				}
				}
				parentcsr=e;
			}
			// Recurses with f as dir, so f's own entries are attached under e.
			scanDir(f,f.listFiles(),e,cmplv,raf);
		}
		// Drops unused slots, for example when a listed directory merged into an existing entry.
		if(c<parent.children.length){
			Entry[] old=parent.children;
			parent.children=new Entry[c];
			System.arraycopy(old,0,parent.children,0,c);
		}
	}

	/**
	 * With -x or -extract, the arguments are archive and password, and everything is unpacked
	 * under the working directory. Otherwise they are archive, password and the files or
	 * directories to pack.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length<3){
			usage();
			return;
		}
		if(args[0].equals("-extract") || args[0].equals("-x")){
			KxrFile kxr=open(args[1],args[2],"rw");
			extractEntry(kxr.raf,kxr.root,args[2].hashCode());
			kxr.close();
		}else{
			File[] files=new File[args.length-2];
			for(int l=0;l<files.length;l++)files[l]=new File(args[l+2]);
			RandomAccessFile raf=new RandomAccessFile(args[0],"rw");
			KxrFile.createKxr(files,args[1],0,raf);
			raf.close();
		}

		System.exit(0);
	}

	/**
	 * Depth-first, so each directory is created before its children are written; the root's empty
	 * name is skipped.
	 */
	private static void extractEntry(RandomAccessFile raf,Entry e,int pwhash) throws Exception{
			System.err.println(e);

			if(e.name.length()>0) {

				File f=new File("."+e.path());
				// Rejects entries whose canonical path leaves ".", such as names containing "..".
				if(!isInside(new File("."),f))
					throw new IOException("entry outside extraction directory: "+e.path());

				if(e.isdir)
					f.mkdir();
				else
				{
					FileOutputStream fos=new FileOutputStream(f);

					byte b[]=new byte[e.size];
					
					raf.seek(e.offs);
					raf.read(b);

					// Undoes the XOR with the same hash-plus-offset key that create and scanDir
					// used.
					crypt(b,pwhash+e.offs);
					fos.write(b);
					
					fos.flush();
					fos.close();
				}
			}

			for(int i=0;i<e.children.length;i++)
				extractEntry(raf,e.children[i],pwhash);
	}
	/**
	 * The separator is appended before the prefix test, so a sibling such as /x/ab is not taken as
	 * inside /x/a.
	 */
	private static boolean isInside(File base,File f) throws IOException{
		String b=base.getCanonicalPath();
		String p=f.getCanonicalPath();
		if(p.equals(b))return true;
		String prefix=b.endsWith(File.separator) ? b : b+File.separator;
		return p.startsWith(prefix);
	}
	static void usage(){
		System.out.println(
			"Usage: kxr {options} kxr-file password target-files...\n"+
			"\n"+
			"options:\n"+
			"\n"+
			"    -x\n"+
			"    -extract\n"+
			"        Extract files from an archive\n"
		);
	}

	/**
	 * loaderargs are the archive path and password. The archive is opened read-only, cached in
	 * memory and set as the context loader; then args[0]'s class is loaded and initialized, and
	 * its static main receives the remaining args.
	 */
	public static void launch(String[] loaderargs,String[] args) throws Exception{
		KxrFile loader=
			"true".equals(System.getProperty("os.name.applet"))
			?
			KxrFile.open(loaderargs[0],loaderargs[1],"r",KxrFile.class.getClassLoader())
			:
			KxrFile.open(loaderargs[0],loaderargs[1],"r")
			;
		loader.memoryCache();

		Thread.currentThread().setContextClassLoader(loader);

		Class c=Class.forName(args[0],true,loader);

		String[] cargs=new String[args.length-1];
		System.arraycopy(args,1,cargs,0,cargs.length);

		Method m=c.getMethod("main",new Class[]{String[].class});

		m.invoke(null,new Object[]{cargs});
	}
}
