/*
 * Models constant-pool entries read from an ObjectInput: readCPValue reads a tag byte, creates the
 * matching nested subclass and lets its read fill it, and each write emits the same tag followed
 * by the same payload. Class, field and method entries hold indexes into the KClass consts array
 * and resolve them through reflection while they are read, so the entries they point to must
 * already be in that array. Short strings, integers and floats are shared through the static
 * staticconsts table by equals and hashCode, and references are shared too when usestaticconsts is
 * set. Static helpers build entries directly, map Java types to small type ids and parse
 * descriptor parameter lists into Class arrays.
 */
package raldelin.scp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

public class CPValue{
	public final static int CONSTANT_UTF8 = 1;
	public final static int CONSTANT_INTEGER = 3;
	public final static int CONSTANT_FLOAT = 4;
	public final static int CONSTANT_CLASS = 7;
	public final static int CONSTANT_FIELDREF = 9;
	public final static int CONSTANT_METHODREF = 10;
	public final static int CONSTANT_EMBEDED = 13;

	/**
	 * Shared by every KClass that is read; holds one canonical instance per equal value and is
	 * used only by getstatic.
	 */
	static Hashtable staticconsts = new Hashtable();
	/**
	 * When true, class, field and method entries are shared as well as the literal ones.
	 */
	public static boolean usestaticconsts = false;

	
	
	//constant pool의 declare type을 읽어서 CPValue로 return
	public static CPValue readCPValue(KClass c, ObjectInput i) throws IOException{
		CPValue v;
		// The tag is read unsigned, from 0 to 255; a tag outside the seven known ones throws
		// IOException before any payload is read.
		int id = i.readByte()&0xff;
		boolean getstatic =false;
		switch(id){
		case CPValue.CONSTANT_UTF8:
			 v = new UTF();
		break;
		case CPValue.CONSTANT_INTEGER:
			 v = new Int();
			 getstatic = true;
		break;
		case CPValue.CONSTANT_FLOAT:
			 v = new Float();
			 getstatic = true;
		break;
		case CPValue.CONSTANT_CLASS:
			 v = new JClass();
			 getstatic = usestaticconsts;
		break;
		case CPValue.CONSTANT_FIELDREF:
			 v = new JField();
			 getstatic = usestaticconsts;
		break;
		case CPValue.CONSTANT_METHODREF:
			 v = new JMethod();
			 getstatic = usestaticconsts;
		break;
		case CPValue.CONSTANT_EMBEDED:
			 v = new Embeded();
		break;
		default:
			throw new IOException("invalid constants-id : "+id);
		}
		v.read(c,i);
		// Whether a UTF entry is shared is known only after read, because only strings shorter
		// than 10 characters are shared; "x" is shared but "Ljava/lang/Object;" is not.
		if (id==CONSTANT_UTF8){
			UTF utf= (UTF)v;
			getstatic = utf.s.length()<10;
		}
		if (getstatic)
			v = getstatic(v);
		return v;
	}
	
	static volatile int countup=0;

	/**
	 * Returns the cached equal instance, or caches v the first time it is seen. For reference
	 * entries, equality compares the resolved Class, Field or Method, but their pool indexes can
	 * differ between classes; in that case the fresh v is returned and the cached one stays, so
	 * write still emits the indexes of the class being read.
	 */
	static CPValue getstatic(CPValue v){
		CPValue v2 = (CPValue)staticconsts.get(v);
		if (v2 != null) return sameIndexes(v, v2) ? v2 : v;
		staticconsts.put(v,v);
		return v;
	}

	private static boolean sameIndexes(CPValue a, CPValue b){
		if (a instanceof JClass && b instanceof JClass)
			return ((JClass)a).cnameid == ((JClass)b).cnameid;
		if (a instanceof JField && b instanceof JField){
			JField x = (JField)a, y = (JField)b;
			return x.cid == y.cid && x.fnameid == y.fnameid && x.fdescid == y.fdescid;
		}
		if (a instanceof JMethod && b instanceof JMethod){
			JMethod x = (JMethod)a, y = (JMethod)b;
			return x.cid == y.cid && x.mnameid == y.mnameid && x.mdescid == y.mdescid;
		}
		// Int, Float and UTF carry no indexes, so equality alone decides.
		return true;
	}
	/**
	 * Subclasses override read and write: read receives the payload after the tag, which
	 * readCPValue has already consumed, while write emits the tag itself.
	 */
	public void read(KClass c, ObjectInput i) throws IOException{ 
		throw new IOException("read not implemented "+getClass());
	}
	public void write(ObjectOutput o) throws IOException{ 
		throw new IOException("write not implemented "+getClass());
	}

	/**
	 * The base checksum is 0, and JClass, JField and JMethod keep it.
	 */
	public int getCheckSum(){
		return 0;
	}
	///////////////////////////////////////////////////////////////
	// INTEGER
	///////////////////////////////////////////////////////////////
	public static class Int extends CPValue {
		int i;
		public boolean equals(Object o){
			// Equality and hash use the value, so equal integers from different classes share one
			// instance in staticconsts.
			return o == this || (o instanceof Int && ((Int)o).i==i);
		}
		public int hashCode(){
			return i;
		}
		public String toString(){
			return Integer.toString(i);
		}
		public void load(Variable v){ v.i = i; }
		public void read(KClass c, ObjectInput i) throws IOException{ this.i = i.readInt();}
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_INTEGER);
			o.writeInt(i);
		}
		public int getCheckSum(){
			return i;
		}
	}//class

	
	///////////////////////////////////////////////////////////////
	// FLOAT
	///////////////////////////////////////////////////////////////
	public static class Float extends CPValue {
		float f;
		public boolean equals(Object o){
			return o == this || (o instanceof Float && ((Float)o).f==f);
		}
		public int hashCode(){
			return java.lang.Float.floatToIntBits(f);
		}
		public String toString(){
			return java.lang.Float.toString(f);
		}
		public void load(Variable v){ v.f = f; }
		public void read(KClass c, ObjectInput i) throws IOException{ this.f = i.readFloat();}
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_FLOAT);
			o.writeFloat(f);
		}
		public int getCheckSum(){
			// The hash and the checksum are the IEEE bit pattern; for example, 1.0f gives
			// 0x3F800000.
			return java.lang.Float.floatToIntBits(f);
		}
	}//class


	///////////////////////////////////////////////////////////////
	// UTF
	///////////////////////////////////////////////////////////////
	public static class UTF extends CPValue {
		public String s;
		
		public boolean equals(Object o){
			// Compares contents, so s must be set before the entry is used as a key.
			return o == this || (o instanceof UTF && ((UTF)o).s.equals(s));
		}
		public int hashCode(){
			return s.hashCode();
		}
		public void load(Variable v){ v.o = s; }
		public String toString(){
			return '"'+s+'"';
		}
		/**
		 * readUTF reads a two-byte length followed by modified UTF-8, which matches writeUTF in
		 * write.
		 */
		public void read(KClass c, ObjectInput i) throws IOException{ this.s = i.readUTF(); }
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_UTF8);
			o.writeUTF(s);
		}
		public int getCheckSum(){
			return s.hashCode();
		}
	}//UTF


	///////////////////////////////////////////////////////////////
	// JClass
	///////////////////////////////////////////////////////////////
	public static class JClass extends  CPValue {
		public int cnameid;
		public Class c;
		
		public boolean equals(Object o){
			// Equality uses only the resolved Class and ignores cnameid; getstatic compares the
			// index separately.
			return o == this || (o instanceof JClass && c.equals(((JClass)o).c));
		}
		public int hashCode(){
			return c.hashCode();
		}
		public String toString(){
			return "JClass "+c.toString();
		}
		public void read(KClass cc, ObjectInput i) throws IOException{
			// Indexes are read as unsigned 16-bit values, from 0 to 65535.
			cnameid = i.readShort()&0xffff;
			try{
				// classname -> 'Ljava/lang/Object;' 이런 형태로 되어있음..
				String cname = ((CPValue.UTF)cc.consts[cnameid]).s;
				// Strips the first and last characters and turns slashes into dots, so
				// Ljava/util/Map; becomes java.util.Map; consts[cnameid] must already hold a UTF,
				// or the cast failure becomes an IOException.
				this.c = Class.forName(cname.substring(1,cname.length()-1).replace('/','.'));
			 }catch(Exception e){
				throw new IOException(""+e);
			}//catch
		}
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_CLASS);
			o.writeShort(cnameid);
		}
	}//class
	///////////////////////////////////////////////////////////////
	// JMethod
	///////////////////////////////////////////////////////////////
	public static class JMethod extends  CPValue {
		public int cid;			//class ref
		public int mnameid;	//method name ref
		public int mdescid;	//method descriptor ref
		public Method m;
		//해당 method의 매개변수별 type id
		public int argid[];				
		public int retid;

		public boolean equals(Object o){
			// An unresolved method, whose m is null, equals only itself and hashes to 0.
			return o == this || (o instanceof JMethod && m!=null&&m.equals(((JMethod)o).m));			
		}
		public int hashCode(){
			return m==null ? 0 : m.hashCode() ;
		}

		public String toString(){
			return "JMethod "+m.getName();
		}
		public void setMethod(Method _m){
			setMethod(_m, _m.getParameterTypes());
		}
		/**
		 * Takes the parameter types separately so read can pass the ones parsed from the
		 * descriptor. Ids follow getTypeID except that boolean gets 5; for example, parameters
		 * (boolean, long) with a double return give argid {5, 1} and retid 3.
		 */
		public void setMethod(Method _m, Class type[]){
			m = _m;
			// argument type ids -- getTypeID(), boolean->5
			argid = new int[type.length];
			for (int l=0; l < type.length; l++){
				argid[l] = CPValue.getTypeID(type[l]);
				if (type[l].equals(boolean.class))
					argid[l] = 5;
			}//for(args
			// return type id
			retid = CPValue.getTypeID(m.getReturnType());
			if (m.getReturnType().equals(boolean.class))
				retid = 5;
		}//setMethod
		public String getMethodName(KClass cc){
			// Returns a placeholder string instead of throwing when the index is out of range or
			// does not point to a UTF.
			if (mnameid<0||mnameid>=cc.consts.length||(!(cc.consts[mnameid] instanceof CPValue.UTF)))
				return "MethodNameError["+mnameid+"]";
			return ((CPValue.UTF)cc.consts[mnameid]).s;
		}
		public void read(KClass cc, ObjectInput i) throws IOException{
			cid = i.readShort()&0xffff;
            mnameid = i.readShort()&0xffff;
            mdescid = i.readShort()&0xffff;
				// mdescid는 반드시 UTF여야 한다.
            	String ts = ((CPValue.UTF)cc.consts[mdescid]).s;
				// Takes the text between index 1 and the last ')'; for example,
				// (ILjava/lang/String;)V gives ILjava/lang/String;, which parses to int and
				// String.
				Class type[] = getParameterTypes(ts.substring(1,ts.lastIndexOf(')')));
				try {
					// getMethod finds only public methods, inherited ones included. If the lookup
					// fails, the name is printed, m stays null, argid is sized to the parameter
					// count with every id 0, and retid keeps its default of 0.
					setMethod(((CPValue.JClass)cc.consts[cid]).c.getMethod(((CPValue.UTF)cc.consts[mnameid]).s, type), type);
				}catch(Exception e){
					System.err.println("are "+((CPValue.UTF)cc.consts[mnameid]).s+" "+mnameid);
					argid = new int[type.length];
				}
		}//read method
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_METHODREF);
			o.writeShort(cid);
			o.writeShort(mnameid);
			o.writeShort(mdescid);
		}
	}//class

	///////////////////////////////////////////////////////////////
	// JField
	///////////////////////////////////////////////////////////////
	public static class JField extends  CPValue {
		public int cid;			//class ref
		public int fnameid;	//field name ref
		public int fdescid;	//field descriptor ref
		public Field f;
		public int typeid;

		public String toString(){
			return "JField "+f.getName();
		}
		public boolean equals(Object o){
			// Equality and hash use the resolved Field, so f must be set before the entry is
			// compared.
			return o == this || (o instanceof JField && f.equals(((JField)o).f));
		}
		public int hashCode(){
			return f.hashCode();
		}
		public void read(KClass cc, ObjectInput i) throws IOException{
			cid = i.readShort()&0xffff;
            fnameid = i.readShort()&0xffff;
            fdescid = i.readShort()&0xffff;
            
                try {
                	// getField finds only public fields, inherited ones included; unlike JMethod,
                	// a failure here aborts the read with an IOException.
                	f = ((CPValue.JClass)cc.consts[cid]).c.getField(((CPValue.UTF)cc.consts[fnameid]).s);
                	typeid = CPValue.getTypeID(f.getType());
                	// Boolean fields get type id 5 instead of getTypeID's 0, as in JMethod.
                	if (f.getType().equals(boolean.class))
                		typeid = 5;
                }catch(Exception e){
                	throw new IOException(""+e);
                }
		}
		public void write(ObjectOutput o) throws IOException{
			o.writeByte(CONSTANT_FIELDREF);
			o.writeShort(cid);
			o.writeShort(fnameid);
			o.writeShort(fdescid);
		}
	}//class


	///////////////////////////////////////////////////////////////
	// EMBEDED (Externalizable Object)
	///////////////////////////////////////////////////////////////
	public static class Embeded extends CPValue {
		Object o;
		public Embeded(){}
		public Embeded(Object _o){
			o = _o;
		}
		public String toString(){
			return "Embeded ["+o+"]";
		}
		public void read(KClass c, ObjectInput i) throws IOException{
			Externalizer ext = Externalizer.getDefault();
			try {
				// The payload goes through the default Externalizer, and any failure is rethrown
				// as an IOException that carries only the message.
				o = ext.readObject(i);
			}catch(Exception e){
				throw new IOException("Embeded reading error : "+e);
			}
		}
		public void write(ObjectOutput o) throws IOException{
			Externalizer ext = Externalizer.getDefault();
			o.writeByte(CONSTANT_EMBEDED);
			ext.writeObject(this.o, o);
		}
		public Object get(){
			return o;
		}
		public int getCheckSum(){
			// Sums the signed bytes of the serialized object, so byte 0xFF adds -1; a null byte
			// array gives 0.
			byte b[]  = RaldelinUtil.toByteArray(o);
			if (b== null) return 0;
			int checksum=0;
			for (int l=0; l < b.length; l++)
				checksum +=b[l];
			return checksum;
		}
	}//class
	
	/**
	 * The factories set the value directly and never pass through staticconsts.
	 */
	public static CPValue.Int makeInt(int i){
		CPValue.Int ai = new Int();
		ai.i = i;
		return ai;
	}
	public static CPValue.Float makeFloat(float f){
		CPValue.Float af = new Float();
		af.f = f;
		return af;
	}
	public static CPValue.UTF makeUTF(String s){
		CPValue.UTF utf = new UTF();
		utf.s = s;
		return utf;
	}
	public static CPValue.JClass makeJClass(int cnameid, Class c){
		CPValue.JClass jc = new JClass();
		jc.cnameid = cnameid;
		jc.c = c;
		return jc;
	}
	//type id : int/short/char/byte/boolean->0, long->1, float->2, double->3, 기타 Object형->4
	public static int getTypeID(Class c){
		if (c==int.class||c==short.class||c==char.class||c==byte.class||c==boolean.class)
			return 0;
		if (c==long.class)
			return 1;
		if (c==float.class)
			return 2;
		if (c==double.class)
			return 3;
		return 4;
	}


	/**
	 * Shared empty result returned for an empty descriptor.
	 */
	private final static Class cls0[] = new Class[0];
	
	///////////////////////////////////////////
	// method descriptor의 parameter 부분을 Class[]로 변환
	///////////////////////////////////////////
	public static Class[] getParameterTypes(String s){
		// Walks the descriptor once: each '[' raises dim, and the next element type is wrapped in
		// dim array levels before it is stored and dim resets. For example, [[IJ gives int[][] and
		// long.
		int i=0, len = s.length();
		if (len == 0) return cls0;
		ArrayList a = new ArrayList();
		int dim = 0;
		while(i < len){
			Class c = null;
			switch(s.charAt(i++)){
				case 'Z': c = boolean.class; break;
				case 'C': c = char.class; break;
				case 'B': c = byte.class; break;
				case 'S': c = short.class; break;
				case 'I': c = int.class; break;
				case 'J': c = long.class; break;
				case 'F': c = float.class; break;
				case 'D': c = double.class; break;
				case 'V': c = void.class; break;
				case '[': dim++; break;
				// An object type runs up to the next ';' and i jumps past it; an unknown class or
				// a missing ';' becomes a RuntimeException.
				case 'L': try{
						int end = s.indexOf(';',i);
						c = Class.forName(s.substring(i,end).replace('/','.'));
						i = end+1;
					}catch(Exception e){
						throw new RuntimeException("class not found : "+s);
					}//catch
				break;
				// Any other character, such as '(' or ')', makes the whole descriptor invalid.
				default: throw new RuntimeException("invalid method desc : "+s);
			}//switch
			if (c!=null){
				while(--dim >= 0)
					c = Array.newInstance(c,0).getClass();
				a.add(c);
				dim = 0;		//init
			}//if
		}//while
		return (Class[])a.toArray(new Class[a.size()]);
	}
	/**
	 * Prints each parameter type parsed from args[0]; for example, I[Ljava/lang/String; prints
	 * 0:int and 1:class [Ljava.lang.String;.
	 */
	public static void main(String args[]) throws Exception{
		Class c[]  = getParameterTypes(args[0]);
		for (int l=0; l < c.length; l++){
			System.out.println(l+":"+c[l]);
		}
	}
}//class
