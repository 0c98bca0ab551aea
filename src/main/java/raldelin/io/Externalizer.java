/*
 * Writes objects to an ObjectOutput with a leading one-byte type tag and reads them back by that
 * tag. Each registered class is bound to an IOUnit through an IOUnitEntry, stored both by exact
 * class (for writing) and by id (for reading). Object arrays, Externalizable objects and Java
 * serialization are handled as fallbacks. The ref variants add back-references through a
 * ReferenceTable kept per stream. Writer and reader must use Externalizers with the same
 * registrations, because the tag alone selects the reader.
 */
package raldelin.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.JpegGLImage;
import raldelin.gfx.img.VectorImage;
import raldelin.util.Inttable;

/**
 * データ型IDを付けてオブジェクトを読み書きする。
 * 
 * データ型ID
 * 0:null
 * 1:Integer
 * 2:Float
 * 3:String
 * 4:LaneAddress
 * 5:ArrayGLImage
 * 6:CLUGLImage
 * 9:short[]
 * 10:byte[]
 * 12:Inttable
 * 19:BitSet
 * 21:boolean[]
 * 22:int[]
 * 23:float[]
 * 237:VectorImage
 * 238:HashMap
 * 239:Boolean
 * 240:BitmapFontData
 * 
 * 250:Externalizable(クラス名,データ)
 * 251:InetSocketAddress
 * 252:Reference(ID)
 * 253:New Reference(ID,Object)
 * 254:Object[](要素クラス,len,*Object)
 * 255:Serializable(Object)
 * */
public class Externalizer {
	//データ型ID
	public static final int VALUE_NULL=0;
	public static final int VALUE_INT=1;
	public static final int VALUE_FLOAT=2;
	public static final int VALUE_STRING=3;
	public static final int VALUE_LANEADDRESS=4;
	public static final int VALUE_LONG=15;
	public static final int VALUE_BITSET=19;
	public static final int VALUE_BOOLEAN=239;
	public static final int VALUE_ARRAYGLIMAGE=5;
	public static final int VALUE_CLUGLIMAGE=6;
	public static final int VALUE_ANIMETEXTUREDATA=7;
	public static final int VALUE_GLFONTLAYOUT=8;
	public static final int VALUE_VECTORIMAGE=237;
	public static final int VALUE_JPEGGLIMAGE=234;
	public static final int VALUE_BOOLARRAY=21;
	public static final int VALUE_INTARRAY=22;
	public static final int VALUE_FLOATARRAY=23;
	public static final int VALUE_SHORTARRAY=9;
	public static final int VALUE_BYTEARRAY=10;
	public static final int VALUE_LONGARRAY=16;
	public static final int VALUE_HASHTABLE=11;
	public static final int VALUE_INTTABLE=12;
	public static final int VALUE_SCRIPTSOURCE=13;
	public static final int VALUE_BASICPARAMMAP=14;
	public static final int VALUE_ARRAYLIST=17;
	public static final int VALUE_SOUNDSOURCE=18;
	public static final int VALUE_HASHMAP=238;
	public static final int VALUE_BITMAPFONTDATA=240;
	public static final int VALUE_EXTERNALIZABLE=250;
	public static final int VALUE_INETSOCKETADDRESS=251;
	public static final int VALUE_REFERENCE=252;
	public static final int VALUE_NEWREF=253;
	public static final int VALUE_OBJECTARRAY=254;
	public static final int VALUE_SERIALIZABLE=255;
	/**
	 * Shared default instance, created before the static block below runs, so it exists even when
	 * the property names no class or loading fails; the static ArrayIOUnit always works through
	 * this instance.
	 */
	private static Externalizer ext=new Externalizer();
	/**
	 * Sentinel returned by readObject(in,false) when it meets a Serializable tag; compare by
	 * identity, since it is a bare Object.
	 */
	public static final Object READ_SERIALIZABLE=new Object();
	public static Externalizer getDefault(){
		return ext;
	}
	public static void setDefault(Externalizer e){
		ext=e;
	}
	static{
		// When the property is set, the named class is loaded with the context class loader and
		// built with its no-arg constructor; on any failure the trace is printed and the default
		// made above stays in place.
		String externalizerClass=System.getProperty("onix.util.externalizer.DefaultExtenalizer");
		if(externalizerClass!=null){
			try{
				Externalizer externalizer=(Externalizer)Class.forName(externalizerClass,true,Thread.currentThread().getContextClassLoader()).newInstance();
				setDefault(externalizer);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**入出力を行うユニット。*/
	public abstract static class IOUnit{
		/**@exception ClassCastException 対応するクラス以外の引数は処理できない。*/
		public abstract void writeObject(Object o,ObjectOutput out)throws IOException;
		/**
		 * Must consume exactly the bytes its writeObject produced; the caller has already written
		 * or read the type tag, so units normally deal only with the payload.
		 */
		public abstract Object readObject(ObjectInput in)throws IOException,ClassNotFoundException;
	}
	/**
	 * One entry is shared by both lookup tables, so the id, unit and class stay consistent between
	 * writing and reading.
	 */
	public static class IOUnitEntry{
		int id;
		IOUnit unit;
		Class cls;
		
		IOUnitEntry(int i,IOUnit u,Class c){
			this.id=i;
			this.unit=u;
			this.cls=c;
		}
	}
	/**Serializableを使う*/
	public static class SerializableIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			out.writeObject(o);
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return in.readObject();
		}
	}
	/**Serializable用Object配列*/
	public static class ArrayIOUnit extends IOUnit{
		/**
		 * Unlike the other units, this one writes its own 254 tag and a component marker, and its
		 * readObject skips that first byte; it always goes through the shared default instance,
		 * not an enclosing one.
		 */
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			Object[] a=(Object[])o;
			Class ac=o.getClass().getComponentType();
			IOUnitEntry e=(IOUnitEntry)ext.clstable.get(ac);
			out.writeByte(VALUE_OBJECTARRAY);
			if(e!=null){
				out.writeByte(e.id);
			}else{
				// The component marker is the registered id, 254 for plain Object, or 255 followed
				// by the Class object written with the stream's own serialization.
				if(ac.equals(Object.class)){
					out.writeByte(VALUE_OBJECTARRAY);
				}else{
					out.writeByte(VALUE_SERIALIZABLE);
					out.writeObject(ac);
				}
			}
			StreamTool.writePackedInt(a.length,(OutputStream)out);
			// Elements are written without reference tracking, each with its own type tag.
			for(int l=0;l<a.length;l++){ext.writeObject(a[l],out);}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			// Discards the 254 tag written by writeObject above.
			in.readByte();
			int aid=in.readByte()&0xff;
			Class cls=null;
			if(aid==VALUE_OBJECTARRAY){
				cls=Object.class;
			}else if(aid==VALUE_SERIALIZABLE){
				cls=(Class)in.readObject();
			}else{
				IOUnitEntry e=(IOUnitEntry)ext.idtable.get(aid);
				cls=e.cls;
			}
			int len=StreamTool.readPackedInt((InputStream)in);
			Object[] a=(Object[])Array.newInstance(cls,len);
			for(int l=0;l<len;l++){a[l]=ext.readObject(in);}
			return a;
		}
	}
	/**Externalizable用*/
	public static class ExternalizableIOUnit extends IOUnit{
		Class c;
		/**
		 * Rejects non-Externalizable classes at registration time, so register fails early rather
		 * than on the first read.
		 */
		public ExternalizableIOUnit(Class _c){
			if(!Externalizable.class.isAssignableFrom(_c)){
				throw new RuntimeException("class ["+_c+"] is not Externalizable");
			}
			c=_c;
		}
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			((Externalizable)o).writeExternal(out);
		}
		/**
		 * The class needs an accessible no-arg constructor; construction failures surface as
		 * IOException, and the fresh object then reads its own state.
		 */
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			Externalizable e;
			try{
				e=(Externalizable)c.newInstance();
			}catch(Exception ex){throw new IOException("newInstance() error:"+ex);}
			e.readExternal(in);
			return e;
		}
	}
	/**符号付きパック形式のint*/
	public static class IntegerIOUnit extends IOUnit{
		/**
		 * Accepts any Number and narrows it with intValue, so a Long or Double is truncated before
		 * writing, and reading always yields an Integer.
		 */
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			StreamTool.writeSignedPackedInt(((Number)o).intValue(),(OutputStream)out);
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return new Integer(StreamTool.readSignedPackedInt((InputStream)in));
		}
	}
	/**@see java.io.DataOutput#writeBoolean(boolean)*/
	public static class BooleanIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			out.writeBoolean(((Boolean)o).booleanValue());
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return new Boolean(in.readBoolean());
		}
	}
	/**@see java.io.DataOutput#writeFloat(float)*/
	public static class FloatIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			out.writeFloat(((Float)o).floatValue());
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return new Float(in.readFloat());
		}
	}
	/**@see java.io.DataOutput#writeUTF(String)*/
	public static class StringIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			out.writeUTF((String)o);
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return in.readUTF();
		}
	}
	/**符号付きパック形式のlong*/
	public static class LongIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			StreamTool.writeSignedPackedLong(((Number)o).longValue(),(OutputStream)out);
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			return new Long(StreamTool.readSignedPackedLong((InputStream)in));
		}
	}
	/**
	 * Non-static so that the collection units next to it can reach the enclosing instance; the
	 * array units write a packed length followed by the elements in index order.
	 */
	class BoolArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			boolean[] b=(boolean[])o;
			StreamTool.writePackedInt(b.length,(OutputStream)out);
			for(int l=0;l<b.length;l++){
				out.writeBoolean(b[l]);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			boolean[] b=new boolean[StreamTool.readPackedInt((InputStream)in)];
			for(int l=0;l<b.length;l++){
				b[l]=in.readBoolean();
			}
			return b;
		}
	}
	class IntArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			int[] i=(int[])o;
			StreamTool.writePackedInt(i.length,(OutputStream)out);
			for(int l=0;l<i.length;l++){
				StreamTool.writeSignedPackedInt(i[l],(OutputStream)out);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			int[] i=new int[StreamTool.readPackedInt((InputStream)in)];
			for(int l=0;l<i.length;l++){
				i[l]=StreamTool.readSignedPackedInt((InputStream)in);
			}
			return i;
		}
	}
	class FloatArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			float[] f=(float[])o;
			StreamTool.writePackedInt(f.length,(OutputStream)out);
			for(int l=0;l<f.length;l++){
				out.writeFloat(f[l]);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			float[] f=new float[StreamTool.readPackedInt((InputStream)in)];
			for(int l=0;l<f.length;l++){
				f[l]=in.readFloat();
			}
			return f;
		}
	}
	class ShortArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			short[] i=(short[])o;
			StreamTool.writePackedInt(i.length,(OutputStream)out);
			for(int l=0;l<i.length;l++){
				out.writeShort(i[l]);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			short[] i=new short[StreamTool.readPackedInt((InputStream)in)];
			for(int l=0;l<i.length;l++){
				i[l]=in.readShort();
			}
			return i;
		}
	}
	class ByteArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			byte[] i=(byte[])o;
			StreamTool.writePackedInt(i.length,(OutputStream)out);
			// Bytes are copied raw after the length; readFully on the reading side fails if the
			// stream ends before the length is reached.
			out.write(i,0,i.length);
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			byte[] i=new byte[StreamTool.readPackedInt((InputStream)in)];
			in.readFully(i,0,i.length);
			return i;
		}
	}
	class LongArrayIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			long[] f=(long[])o;
			StreamTool.writePackedInt(f.length,(OutputStream)out);
			for(int l=0;l<f.length;l++){
				StreamTool.writeSignedPackedLong(f[l],(OutputStream)out);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			long[] f=new long[StreamTool.readPackedInt((InputStream)in)];
			for(int l=0;l<f.length;l++){
				f[l]=StreamTool.readSignedPackedLong((InputStream)in);
			}
			return f;
		}
	}
	class HashtableIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			// Keys and values go through writeObjectRef, so repeats inside one stream become
			// back-references that readObject resolves.
			Map.Entry[] e=(Map.Entry[])((Hashtable)o).entrySet().toArray(new Map.Entry[0]);
			// The entry count is written as a 16-bit short and read back signed, so only counts up
			// to 32767 survive the round trip.
			out.writeShort(e.length);
			for(int l=0;l<e.length;l++){
				writeObjectRef(e[l].getKey(),out);
				writeObjectRef(e[l].getValue(),out);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			Hashtable t=new Hashtable();
			int size=in.readShort();
			for(int l=0;l<size;l++){
				// Java evaluates arguments left to right, so the key is read before the value,
				// matching the write order.
				t.put(Externalizer.this.readObject(in),Externalizer.this.readObject(in));
			}
			return t;
		}
	}
	class HashMapIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			Map.Entry[] e=(Map.Entry[])((HashMap)o).entrySet().toArray(new Map.Entry[0]);
			out.writeShort(e.length);
			for(int l=0;l<e.length;l++){
				writeObjectRef(e[l].getKey(),out);
				writeObjectRef(e[l].getValue(),out);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			Map t=new HashMap();
			int size=in.readShort();
			for(int l=0;l<size;l++){
				t.put(Externalizer.this.readObject(in),Externalizer.this.readObject(in));
			}
			return t;
		}
	}
	class ArrayListIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			ArrayList a=(ArrayList)o;
			// Same 16-bit count rule as the maps; elements are read back in index order with
			// reference handling.
			out.writeShort(a.size());
			for(int l=0;l<a.size();l++){
				writeObjectRef(a.get(l),out);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			int s=in.readShort();
			ArrayList a=new ArrayList(s);
			for(int l=0;l<s;l++){
				a.add(Externalizer.this.readObject(in));
			}
			return a;
		}
	}
	class BitSetIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			BitSet bs=(BitSet)o;
			// length() is the highest set bit plus one; len/32+1 words are written, least
			// significant bit first, for example len 33 gives two ints covering bits 0 to 63, len
			// 32 also gives two, and len 0 gives one zero word.
			int len=bs.length();
			StreamTool.writePackedInt(len,(OutputStream)out);
			int c=0;
			for(int l=0;l<=len/32;l++){
				int bits=0;
				for(int j=0;j<32;j++){
					bits|=(bs.get(c++)?1:0)<<j;
				}
				out.writeInt(bits);
			}
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			int len=StreamTool.readPackedInt((InputStream)in);
			BitSet bs=new BitSet(len);
			int c=0;
			// Reads the same len/32+1 words; clearing bits past len adds nothing, so the logical
			// length comes back unchanged.
			for(int l=0;l<=len/32;l++){
				int bits=in.readInt();
				for(int j=0;j<32;j++){
					bs.set(c++,(bits&(1<<j))!=0);
				}
			}
			return bs;
		}
	}
	class InetSocketAddressIOUnit extends IOUnit{
		public void writeObject(Object o,ObjectOutput out)throws IOException{
			InetSocketAddress a=(InetSocketAddress)o;
			// A resolved address is written as its literal IP, an unresolved one as its host name,
			// and the port follows as a 4-byte int.
			out.writeUTF(a.getAddress()==null?a.getHostName():a.getAddress().getHostAddress());
			out.writeInt(a.getPort());
		}
		public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
			// Arguments are evaluated left to right, so the host string is read before the port;
			// this constructor tries to resolve the host.
			InetSocketAddress a=new InetSocketAddress(in.readUTF(),in.readInt());
			return a;
		}
	}
	
	/**
	 * Keyed by the object's exact class; subclasses are not matched and fall through to the array,
	 * Externalizable or serialization paths.
	 */
	Map clstable;
	/**
	 * Keyed by type tag; used when reading and by the array component marker.
	 */
	Inttable idtable;
	SerializableIOUnit seriunit=new SerializableIOUnit();
	ArrayIOUnit arrayunit=new ArrayIOUnit();
	/**
	 * Entries registered with a null unit get an ExternalizableIOUnit, so those classes must
	 * implement Externalizable or this constructor throws.
	 */
	public Externalizer(){
		clstable=new HashMap();
		idtable=new Inttable();
		register(VALUE_INT,Integer.class,new IntegerIOUnit());
		register(VALUE_FLOAT,Float.class,new FloatIOUnit());
		register(VALUE_STRING,String.class,new StringIOUnit());
		register(VALUE_LONG,Long.class,new LongIOUnit());
		register(VALUE_ARRAYGLIMAGE,ArrayGLImage.class,null);
		register(VALUE_CLUGLIMAGE,CLUGLImage.class,null);
		register(VALUE_GLFONTLAYOUT,GLFontLayout.class,null);
		register(VALUE_VECTORIMAGE,VectorImage.class,null);
		register(VALUE_JPEGGLIMAGE,JpegGLImage.class,null);
		register(VALUE_BOOLEAN,Boolean.class,new BooleanIOUnit());
		register(VALUE_BOOLARRAY,boolean[].class,new BoolArrayIOUnit());
		register(VALUE_INTARRAY,int[].class,new IntArrayIOUnit());
		register(VALUE_FLOATARRAY,float[].class,new FloatArrayIOUnit());
		register(VALUE_SHORTARRAY,short[].class,new ShortArrayIOUnit());
		register(VALUE_BYTEARRAY,byte[].class,new ByteArrayIOUnit());
		register(VALUE_LONGARRAY,long[].class,new LongArrayIOUnit());
		register(VALUE_HASHTABLE,Hashtable.class,new HashtableIOUnit());
		register(VALUE_HASHMAP,HashMap.class,new HashMapIOUnit());
		register(VALUE_INTTABLE,Inttable.class,null);
		register(VALUE_ARRAYLIST,ArrayList.class,new ArrayListIOUnit());
		register(VALUE_BITSET,BitSet.class,new BitSetIOUnit());
		register(VALUE_BITMAPFONTDATA,BitmapFontData.class,null);
		register(VALUE_INETSOCKETADDRESS,InetSocketAddress.class,new InetSocketAddressIOUnit());
	}
	protected void register(int id,Class c,IOUnit unit){
		// Tag 255 is kept for serialization; readObject handles 0 and 250–254 in its switch before
		// consulting idtable, so entries read back only under other ids.
		if(id<0||id>254){throw new IndexOutOfBoundsException("0<=id<=254 :"+id);}
		// Both the id and the class must be new; re-registering either throws instead of replacing
		// the entry.
		if(idtable.get(id)!=null||clstable.get(c)!=null){throw new RuntimeException("duplicated Class :"+c+"-"+id);}
		if(unit==null){unit=new ExternalizableIOUnit(c);}
		IOUnitEntry e=new IOUnitEntry(id,unit,c);
		clstable.put(c,e);
		idtable.put(id,e);
	}
	/**Reference用*/
	static class Reference{
		int id;
		Object o;
	}
	/**
	 * On the writing side entries are keyed by the object's hashCode, on the reading side by
	 * stream id, so one table serves one direction of one stream.
	 */
	static class ReferenceTable{
		int nextid=0;
		Inttable t=new Inttable();
		/**
		 * Two objects with the same hash collide here; the caller checks equals and writes a
		 * non-matching object in full.
		 */
		Reference lookup(Object o){
			return (Reference)t.get(o.hashCode());
		}
		Reference idlookup(int id){
			return (Reference)t.get(id);
		}
		/**
		 * Ids run 0,1,2… in the order objects are first written; the reader reuses the id found in
		 * the stream.
		 */
		int assign(Object o){
			Reference r=new Reference();
			r.id=nextid++;
			r.o=o;
			t.put(o.hashCode(),r);
			return r.id;
		}
		int assignWithID(int id,Object o){
			Reference r=new Reference();
			r.id=id;
			r.o=o;
			t.put(id,r);
			return id;
		}
	}
	/**
	 * Keyed by stream object, so tables for streams that are no longer referenced can be dropped;
	 * the static map is shared, hence the synchronized accessor.
	 */
	static WeakHashMap refmap=new WeakHashMap();
	public static synchronized ReferenceTable getReferenceTable(Object o){
		ReferenceTable t=(ReferenceTable)refmap.get(o);
		if(t==null){
			t=new ReferenceTable();
			refmap.put(o,t);
		}
		return t;
	}
	
	/**Refを考慮して書き込む
	 * @see #writeObjectRef(Object,ObjectOutput,boolean)*/
	public void writeObjectRef(Object o,ObjectOutput out)throws IOException{
		writeObjectRef(o,out,true);
	}
	/**Refを考慮して書き込む。
	 * @param writeseri Serializableも対応するか
	 * @return Serializableが書き込めなかったときのみfalse*/
	public boolean writeObjectRef(Object o,ObjectOutput out,boolean writeseri)throws IOException{
		if(o==null){
			out.writeByte(0);
			return true;
		}
		// An ExternalizerOutputStream carries its own table; other outputs get one from the shared
		// weak map.
		ReferenceTable t=(out instanceof ExternalizerOutputStream)?((ExternalizerOutputStream)out).getReferenceTable():getReferenceTable(out);
		Reference r;
		if((r=t.lookup(o))!=null){
			// Equality, not identity, decides reuse, so equal but distinct objects are read back
			// as one instance.
			if(r.o.equals(o)){
				out.writeByte(VALUE_REFERENCE);
				StreamTool.writePackedInt(r.id,(OutputStream)out);
			}else{
				// A hash collision with an unequal object is written inline, with no tag of its
				// own and no new id.
				writeObject(o,out);
			}
			return true;
		}
		// A new object is written as tag 253, its packed id, then the tagged object itself without
		// further reference tracking at this level.
		int id=t.assign(o);
		out.writeByte(VALUE_NEWREF);
		StreamTool.writePackedInt(id,(OutputStream)out);
		return writeObject(o,out,writeseri);
	}
	/**Refを考慮せずに書き込む
	 * @see #writeObject(Object,ObjectOutput,boolean)*/
	public void writeObject(Object o,ObjectOutput out)throws IOException{
		writeObject(o,out,true);
	}
	/**Refを考慮せずに書き込む。
	 * @param writeseri Serializableも対応するか
	 * @return Serializableが書き込めなかったときのみfalse*/
	public boolean writeObject(Object o,ObjectOutput out,boolean writeseri)throws IOException{
		if(o==null){
			out.writeByte(0);
			return true;
		}
		IOUnitEntry e;
		// Exact-class units come first, so a registered class that is also Externalizable or an
		// array uses its unit.
		if((e=(IOUnitEntry)clstable.get(o.getClass()))!=null){
			out.writeByte(e.id);
			e.unit.writeObject(o,out);
			return true;
		}
		// Matches any array of a reference type; the component marker follows the ArrayIOUnit
		// layout, but a non-registered component class is sent as its name through writeObjectRef,
		// not as a Class object.
		if(o instanceof Object[]){
			Object[] a=(Object[])o;
			Class ac=o.getClass().getComponentType();
			e=(IOUnitEntry)clstable.get(ac);
			out.writeByte(VALUE_OBJECTARRAY);
			if(e!=null){
				out.writeByte(e.id);
			}else{
				if(ac.equals(Object.class)){
					out.writeByte(VALUE_OBJECTARRAY);
				}else{
					out.writeByte(VALUE_SERIALIZABLE);
					String s=ac.getName();
					writeObjectRef(s,out);
				}
			}
			StreamTool.writePackedInt(a.length,(OutputStream)out);
			// Elements are written without reference tracking, so repeats inside an array are
			// written again.
			for(int l=0;l<a.length;l++){writeObject(a[l],out);}
			return true;
		}
		if(o instanceof Externalizable){
			out.writeByte(VALUE_EXTERNALIZABLE);
			// The class name goes through writeObjectRef, so a repeated class costs only a
			// reference; writeExternal then writes the body.
			writeObjectRef(o.getClass().getName(),out);
			((Externalizable)o).writeExternal(out);
			return true;
		}
		// With writeseri false, nothing further is written and false reports that the object was
		// not handled.
		if(!writeseri){return false;}
		try{
			out.writeByte(VALUE_SERIALIZABLE);
			out.writeObject(o);
		}catch(StackOverflowError error){
			Exception ex=new Exception();
			// A trace is printed only when the stack here is shallower than 20 frames; the error
			// is always rethrown.
			if(ex.getStackTrace().length<20){ex.printStackTrace();}
			throw error;
		}
		return true;
	}
	/**@return Object[]の場合はArrayIOUnit,クラスが登録されていないときはSerializableIOUnit*/
	public IOUnit getIOUnit(Class c){
		// True for every reference-type array class, such as String[] or Object[][], but not for
		// primitive arrays.
		if(Object[].class.isAssignableFrom(c)){return arrayunit;}
		IOUnitEntry e=(IOUnitEntry)clstable.get(c);
		if(e!=null){return e.unit;}else{return seriunit;}
	}
	public Object readObject(ObjectInput in)throws IOException,ClassNotFoundException{
		return readObject(in,true);
	}
	public Object readObject(ObjectInput in,boolean readseri)throws IOException,ClassNotFoundException{
		// Masked to 0–255 so that tags of 128 and above, which readByte returns as negatives,
		// match the constants.
		int id=in.readByte()&0xff;
		switch(id){
			case 0:return null;
			case VALUE_SERIALIZABLE:
				// With readseri false the serialized object is not read, and the sentinel is
				// returned in its place.
				return readseri?in.readObject():READ_SERIALIZABLE;
			case VALUE_OBJECTARRAY:
				{
					Class cls;
					int aid=in.readByte()&0xff;
					if(aid==VALUE_OBJECTARRAY){
						cls=Object.class;
					}else if(aid==VALUE_SERIALIZABLE){
						try{
							// The name may arrive as a new or repeated reference, since the writer
							// used writeObjectRef.
							String s=(String)readObject(in,true);
							// Loads the component class without initializing it, through this
							// class's own loader.
							cls=Class.forName(s,false,Externalizer.class.getClassLoader());
						}catch(Exception e){
							e.printStackTrace();
							throw new IOException("dame "+e);
						}
					}else{
						IOUnitEntry e=(IOUnitEntry)idtable.get(aid);
						cls=e.cls;
					}
					int len=StreamTool.readPackedInt((InputStream)in);
					Object[] a=(Object[])Array.newInstance(cls,len);
					for(int l=0;l<len;l++){a[l]=readObject(in);}
					return a;
				}
			case VALUE_EXTERNALIZABLE:
				{
					// Read with readseri false, so a class name stored through serialization is
					// not read back.
					String clsname=(String)readObject(in,false);
					Class c=Class.forName(clsname,false,Externalizer.class.getClassLoader());
					if(!Externalizable.class.isAssignableFrom(c)){
						throw new IOException("class ["+c+"] is not Externalizable");
					}
					Object exto;
					// The class needs a no-arg constructor reachable by newInstance; failures
					// become IOException before readExternal runs.
					try{exto=c.newInstance();}catch(Exception e){
						throw new IOException("dame "+e);
					}
					((Externalizable)exto).readExternal(in);
					return exto;
				}
			case VALUE_REFERENCE:
				{
					int rid=StreamTool.readPackedInt((InputStream)in);
					// The id must already have been registered by an earlier 253 tag on the same
					// stream.
					ReferenceTable rt=(in instanceof ExternalizerInputStream)?((ExternalizerInputStream)in).getReferenceTable():getReferenceTable(in);
					return rt.idlookup(rid).o;
				}
			case VALUE_NEWREF:
				{
					int rid=StreamTool.readPackedInt((InputStream)in);
					// The object is read in full before its id is recorded, so its id is not yet
					// registered while its own content is being read.
					Object o=readObject(in,readseri);
					ReferenceTable rt=(in instanceof ExternalizerInputStream)?((ExternalizerInputStream)in).getReferenceTable():getReferenceTable(in);
					rt.assignWithID(rid,o);
					return o;
				}
			default:
				{
					// Any other tag must have been registered; an unknown one fails with
					// IOException rather than reading on with a wrong layout.
					IOUnitEntry e=(IOUnitEntry)idtable.get(id);
					if(e==null){throw new IOException("IOUnit for id["+id+"] not found.");}
					return e.unit.readObject(in);
				}
		}
	}
}
