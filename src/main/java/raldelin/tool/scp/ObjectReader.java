/*
 * Builds or fills a Java object from a script file through reflection. readFile parses the file
 * with Kc and passes the tree to readObject, which fixes the root object and runs each statement
 * against it. For an assignment, the left side is resolved into an ObjectField that names a local,
 * a field or an array element, the right side is evaluated, and assign stores the value. Calls are
 * resolved against the scope, then the root object, then this reader. Shared state (helper,
 * locals, readobj, assignobj) is set while reading, so readObject must run before any statement is
 * evaluated.
 */
package raldelin.tool.scp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.scp.KClass;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class ObjectReader implements KcConstants, KcTreeConstants{
	/**
	 * Class searched last for an unqualified method name, after the scope, readobj and this
	 * reader's own class.
	 */
	Class baseclass = ObjectReader.class;
	/**
	 * Holds the imports and constants; readObject replaces it for each tree, so imports from one
	 * read never carry over to the next.
	 */
	ParseHelper helper;
	/**
	 * Values of names starting with '$'. assign writes them and procName reads them, and they last
	 * as long as this reader.
	 */
	HashMap<String,Object> locals = new HashMap<String, Object>();
	/**
	 * Directory that read resolves file patterns against; readFile resets it to the folder of the
	 * file being read.
	 */
	File docdir = new File(".");


	/**
	 * Root object of the last readObject. It is the default scope for read(pattern) and the second
	 * place an unqualified method name is looked up.
	 */
	Object readobj;
	/**
	 * Target of the assignment whose right side is being evaluated, so a method called from that
	 * right side, such as override, can see the current value.
	 */
	ObjectField assignobj;

	/**
	 * When null, files are decoded with the platform default charset.
	 */
	public static String charset;

	/**
	 * getMethod finds only a public clone and throws rather than returning null when there is
	 * none; that failure, and any failure inside clone, falls through to RaldelinUtil.byteClone.
	 */
	public Object copyof(Object o)
	{
		try{
			Method m = o.getClass().getMethod("clone");
			if (m != null)
				return m.invoke(o);
		}catch(Exception e){
		}
		return RaldelinUtil.byteClone(o);
	}


	/**
	 * Every file matching pattern is read into the same scope object, each by a fresh
	 * ObjectReader, so locals, imports and readobj are not shared between files. The first failing
	 * file is printed and rethrown, and later files are skipped.
	 */
	public void read(Object scope, String pattern)
	{
		File[] files = RaldelinUtil.getFiles(docdir, pattern);
		for(int i=0;i<files.length;i++){
			int start = Clock.time();
			File file = files[i];
			// The inner reader's readobj is set by readFile; this reader's readobj stays
			// unchanged.
			ObjectReader reader = new ObjectReader();
			if(!file.exists())
				throw new RuntimeException("File not found . "+file);
			try{
				reader.readFile(scope, file);
			}catch(Exception e){
				System.out.println("\n  ERROR FILE : "+file+"\n");
				e.printStackTrace();
				throw new RuntimeException("read("+pattern+") error : "+e);
			}
			// Elapsed time is the difference of two Clock.time readings taken around this file.
			System.out.println("file "+files[i]+"  time :"+(Clock.time()-start));
		}
	}

	public void read(String pattern)
	{
		// Uses the root of this reader's last readObject as scope, or null if there has been none.
		read(readobj,pattern);
	}

	public void read(String dir, String pattern)
	{
		// The directory and pattern are joined with "/" before matching.
		read(readobj, dir+"/"+pattern);
	}

	public void read(Object scope, String dir, String pattern)
	{
		read(scope, dir+"/"+pattern);
	}	

	/**
	 * Scripts can call this by bare name through the fallback lookup in createObject. Object
	 * arrays also get one line per element; primitive arrays are not Object[] and are printed only
	 * once.
	 */
	public void println(Object o)
	{
		System.out.println(String.valueOf(o));
		if(o instanceof Object[] ){
			Object[] items = (Object[])o;
			for(int i=0;i<items.length;i++){
				System.out.println(items[i]);
			}
		}
	}

	
	/**
	 * Returns the value currently stored at the assignment target, boxed when primitive. It
	 * returns null when no assignment is under way or the target has no owning object, as for a
	 * bare '$' local.
	 */
	public Object override()throws Exception
	{
		if(assignobj == null || assignobj.o == null)
			return null;
		ObjectField target = assignobj;
		Class cls = assignobj.o.getClass();
	  // A null field with an array object marks an array element at target.idx. For example, a
	  // float[] target with idx 2 gives a Float of element 2.
	  if(cls.isArray() && target.f == null){
			Class componentType = cls.getComponentType();
			if(componentType == Float.TYPE)
					return new Float(Array.getFloat(target.o,target.idx));
				else if(componentType == Integer.TYPE)
					return new Integer(Array.getInt(target.o,target.idx));
				else if(componentType == Short.TYPE)
					return new Short(Array.getShort(target.o,target.idx));
				else if(componentType == Byte.TYPE)
					return new Byte(Array.getByte(target.o,target.idx));
				else if(componentType == Long.TYPE)
					return new Long(Array.getLong(target.o,target.idx));
				else if(componentType == Double.TYPE)
					return new Double(Array.getDouble(target.o,target.idx));
				else if(componentType == Boolean.TYPE)
					return new Boolean(Array.getBoolean(target.o,target.idx));
				else 
					return Array.get(target.o,target.idx);
		}
		// Otherwise the value is read from field f of target.o, and primitive field types are
		// boxed.
		Class fieldType =target.f.getType();
		if(fieldType == Float.TYPE)
			return new Float(target.f.getFloat(target.o));
		else if(fieldType == Integer.TYPE)
			return new Integer(target.f.getInt(target.o));
		else if(fieldType == Short.TYPE)
			return new Short(target.f.getShort(target.o));
		else if(fieldType == Byte.TYPE)
			return new Byte(target.f.getByte(target.o));
		else if(fieldType == Long.TYPE)
			return new Long(target.f.getLong(target.o));
		else if(fieldType == Double.TYPE)
			return new Double(target.f.getDouble(target.o));
		else if(fieldType == Boolean.TYPE)
			return new Boolean(target.f.getBoolean(target.o));
		else 
			return target.f.get(target.o);
	}

	public void readFile(Object o, File file) throws Exception
	{
		// The directory of the file, or the file itself if it is a directory, becomes docdir
		// before parsing.
		docdir = file.isDirectory() ? file: file.getParentFile();
		InputStreamReader isr;
		if(charset != null)
			isr = new InputStreamReader(new FileInputStream(file),charset);
		else
			isr = new InputStreamReader(new FileInputStream(file));
		BufferedReader reader = new BufferedReader(isr);
		try{
			Kc compiler = new Kc(reader);
			SimpleNode n = compiler.ObjectRead();
			// The caller's object, possibly null, becomes the root for the parsed tree.
			readObject(o, n);
		}finally{
			// Closed in finally, so a parse or evaluation error does not leave the file open.
			reader.close();
		}
	}

	/**
	 * Root used when the header says "none" and no object is passed, so statements still run
	 * against a non-null scope.
	 */
	private static Object nullobj = new Object();

	/**
	 * Child 0 of the tree names the root class. If o is null, an instance is created with the
	 * class's no-argument constructor. If o is given, its class must equal the named class
	 * exactly, so a subclass instance is rejected.
	 */
	public void readObject(Object o, SimpleNode n) throws Exception
	{
		helper = new ParseHelper();

		String clss = ((SimpleNode)n.jjtGetChild(0)).concatTokens(".");
		Class c;
		if(clss.equals("none")){
			if(o == null) 
				o = nullobj;
		} else {
			c = helper.findClass(clss);
			if(o != null && c != o.getClass()) 
				throw new RuntimeException("different class is defined. "+o.getClass());
			if(o == null){
				o = (Object)c.newInstance();
				String name = c.getName();
				// The new instance's package is imported so short class names in the file resolve;
				// a class with no package adds "" instead.
				if(name.indexOf('.') > 0)
					helper.addImport(name.substring(0,name.lastIndexOf('.')));
				else
					helper.addImport("");
			}
		}
		readobj = o;

		// Children after the header are handled in file order, so an import or constant affects
		// only the statements that follow it.
		for(int i=1;i<n.jjtGetNumChildren();i++){
			SimpleNode cn = (SimpleNode)n.jjtGetChild(i);
			switch(cn.id){
		case 4: // import
			helper.addImport((SimpleNode)cn.jjtGetChild(0));
			break;
		case 5: // constant
			helper.addConst((SimpleNode)cn.jjtGetChild(0));
			break;
		default:
			procStatement(o,cn);
			break;
			}
		}
	}

	public Object getReadObject()
	{
		return readobj;
	}

	/**
	 * When child 0 is a name (id 13), child 1 holds constructor arguments; otherwise child 0 is an
	 * array literal. The children from index 2 on are then run as statements with the new object
	 * as their scope.
	 */
	public Object getEmbededObject(Object thisobj, SimpleNode n)
	{
		SimpleNode name = (SimpleNode)n.jjtGetChild(0);
		Object o = null;
		if(name.id == 13){
			SimpleNode args = (SimpleNode)n.jjtGetChild(1);
			try{
				// ismethodcall false makes createObject try a constructor first; thisobj serves as
				// both evaluation context and scope.
				o = createObject(thisobj, thisobj, (SimpleNode)name, args,false);
			}catch(Exception e){
				e.printStackTrace();
				throw new CompileError(n.getErrorLocation()+e,n);
			}
		}
		else {
			try{
				o = createArrayObject(thisobj, (SimpleNode)name);
			}catch(Exception e){
				e.printStackTrace();
				throw new CompileError(n.getErrorLocation()+e,n);
			}
		}

		for(int i=2;i<n.jjtGetNumChildren();i++)
			procStatement(o,(SimpleNode)n.jjtGetChild(i));
		return o;
	}

	/**
	 * Child 1 is scanned with the reader's helper, so the file's imports and constants apply; the
	 * result is builder.kc passed through RaldelinUtil.byteClone.
	 */
	KClass compileObject(Object thisobj, SimpleNode n)
	{
		CodeBuilder builder = new CodeBuilder((SimpleNode)n.jjtGetChild(1));
		builder.helper = helper;
		builder.scan();
		return (KClass)RaldelinUtil.byteClone(builder.kc);
	}

	/**
	 * The element type is inferred from the values. {1, 2, 3} gives int[], and {1, 2.5f} gives
	 * float[] because a Float clears intarray. {"a", "b"} gives String[] because oc takes the
	 * class of non-null values once both flags are clear. Any Number other than Float, such as a
	 * Double, keeps the int case and is narrowed by intValue. An empty literal gives int[0].
	 */
	public Object createArrayObject(Object thisobj, SimpleNode args)
	{
		int num = args.jjtGetNumChildren();
		Object[] values = new Object[num];
		boolean intarray = true;
		boolean floatarray = true;
		Class  oc = Object.class;
		for(int i=0;i<num;i++){
			Object v = procExpression(thisobj, (SimpleNode)args.jjtGetChild(i), new ObjectField());
			if(v instanceof Float)
				intarray = false;
			else if(v instanceof Number)
				;
			else if(v instanceof String)
				floatarray = intarray = false;
			else 
				floatarray = intarray = false;
			values[i] = v;
			// A null element clears both flags but never sets oc.
			if (!intarray && !floatarray && v != null)
				oc = v.getClass();
		}
		if(intarray){
			int[] ia = new int[num];
			for(int i=0;i<num;i++)
				ia[i]=((Number)values[i]).intValue();
			return ia;
		}
		else if(floatarray){
			float[] fa = new float[num];
			for(int i=0;i<num;i++)
				fa[i]=((Number)values[i]).floatValue();
			return fa;
		}
		try{
			// If a value does not fit oc, for example a String followed by an Integer, which makes
			// oc Integer, arraycopy throws ArrayStoreException and the untyped Object[] is
			// returned.
			Object[] oo = (Object[])Array.newInstance(oc,num);
			System.arraycopy(values,0,oo,0,num);
			return (Object)oo;
		}catch(Exception e){
			e.printStackTrace();
		}

		return (Object)values;
	}
			
		

	/**
	 * Arguments are evaluated first and typed for the lookup. Integer, Float and Boolean map to
	 * their primitive types so primitive parameters match, while other wrappers keep their class.
	 * When the value is an array, ref.f is null and ref.o is set, the argument is the indexed
	 * element, so a[2] on a float[] passes a Float with type float.
	 */
	public Object createObject(Object thisobj, Object scope, SimpleNode name, SimpleNode args, boolean ismethodcall) throws Exception
	{
		Class c = null;
		Constructor co;
		Method m=null;
		Object[] argValues = new Object[args.jjtGetNumChildren()];
		Class[] argTypes = new Class[argValues.length];
		for(int i=0;i<argValues.length;i++){
			ObjectField ref = new ObjectField();
			argValues[i] = procExpression(thisobj, (SimpleNode)args.jjtGetChild(i), ref);
			Class argClass = argValues[i] == null ? null: argValues[i].getClass();
			if(argClass != null){
				if(argClass.isArray() && ref.f == null && ref.o != null){

					Class componentType = argClass.getComponentType();
					if(componentType == Float.TYPE){
						argValues[i] = new Float(Array.getFloat(ref.o,ref.idx));
						argClass = Float.TYPE;
					}
					else if(componentType == Integer.TYPE){
						argValues[i] = new Integer(Array.getInt(ref.o,ref.idx));
						argClass = Integer.TYPE;
					}
					else if(componentType == Short.TYPE){
						argValues[i] = new Short(Array.getShort(ref.o,ref.idx));
						argClass = Short.TYPE;
					}
					else if(componentType == Byte.TYPE){
						argValues[i] = new Byte(Array.getByte(ref.o,ref.idx));
						argClass = Byte.TYPE;
					}
					else if(componentType == Long.TYPE){
						argValues[i] = new Long(Array.getLong(ref.o,ref.idx));
						argClass = Long.TYPE;
					}
					else if(componentType == Double.TYPE){
						argValues[i] = new Double(Array.getDouble(ref.o,ref.idx));
						argClass = Double.TYPE;
					}
					else if(componentType == Boolean.TYPE){
						argValues[i] = new Boolean(Array.getBoolean(ref.o,ref.idx));
						argClass = Boolean.TYPE;
					}
					else {
						argValues[i] = Array.get(ref.o,ref.idx);
						argClass = componentType;
					}
				} else {
					if(argClass == Integer.class) argClass = Integer.TYPE;
					if(argClass == Float.class) argClass = Float.TYPE;
					if(argClass == Boolean.class) argClass = Boolean.TYPE;
				}
			}
			argTypes[i] = argClass;
		}
		// For a constructor call the whole name is tried as a class; if findClass returns null,
		// the name is looked up as a method instead.
		if(!ismethodcall){
			c = helper.findClass(name.concatTokens("."));
			if(c != null){
				co = helper.findConstractor(c,argTypes);
				if(co == null){
					System.err.println("no constructor.. class : "+c);
					for(int i=0;i<argTypes.length;i++)
						System.err.println("arg["+i+"] : "+argTypes[i]);
					throw new NoSuchMethodException("no constructor.. class : "+c);
				}
				return co.newInstance(argValues);
			}
		}
		
		String func;
		// For a dotted name such as a.b.f, the public fields a then b are walked from scope, and f
		// is looked up on the class of the object reached. If the walk fails, the prefix is
		// resolved as a class name and the method is invoked on the unchanged scope.
		if(name.tokenSize() > 1){
			Object o;
			try{
				o = scope;
				Field f;
				for(int i=0;i<name.tokenSize()-1;i++){
					f = o.getClass().getField(name.getImage(i));
					o = f.get(o);
				}
				func = name.getImage(name.tokenSize()-1);
				scope = o;
				c = scope.getClass();
			}catch(Exception e){
				func = name.getImage(name.tokenSize()-1);
				StringBuffer sb = new StringBuffer();
				sb.append(name.getImage(0));
				for(int i=1;i<name.tokenSize()-1;i++)
					sb.append('.').append(name.getToken(i));
				c = helper.findClass(sb.toString());
				if(c == null)
					throw new ClassNotFoundException("scope:"+scope+" name:"+name.concatTokens(".")+" : "+sb.toString());
			}
		} else {
			c = scope.getClass();
			func = name.getImage(0);
		}
		// An unqualified name is looked up in order on the scope's class, then readobj's class,
		// which switches scope to readobj, then this reader's class, which switches scope to this,
		// then baseclass. The last two apply only when scope is still thisobj.
		m = helper.findMethod(c,func,argTypes);
		if( m == null && name.tokenSize() ==1 && readobj != null){
			m = helper.findMethod(readobj.getClass(),func,argTypes);
			if(m != null) scope = readobj;
		}
		if( m == null && name.tokenSize() ==1 && thisobj == scope){
			m = helper.findMethod(this.getClass(),func,argTypes);
			if(m != null) scope = this;
		}
		if( m == null && name.tokenSize() ==1 && thisobj == scope){
			m = helper.findMethod(baseclass,func,argTypes);
		}
		if(m == null){
			throw new NoSuchMethodException(c+"::"+func+"  base:"+readobj);
		}
		// The cause of an InvocationTargetException is unwrapped; a CompileError passes through
		// unchanged, and other causes are printed before being rethrown.
		try{
			return (Object)m.invoke(scope,argValues);
		}catch(InvocationTargetException ite){
			if(ite.getCause() instanceof CompileError)
				throw (CompileError)ite.getCause();
			ite.getCause().printStackTrace();
			throw (Exception)ite.getCause();
		}
	}

	void procStatement(Object o, SimpleNode n)
	{
		// Only id 37, a block that recurses, and id 38, a statement expression, do anything; other
		// ids are skipped.
		switch(n.id){
		case 37: // block
			for(int i=0;i<n.jjtGetNumChildren();i++)
				procStatement(o,(SimpleNode)n.jjtGetChild(i));
			break;
		case 38: // statement expression
			procStatementExpression(o, n);
			break;
		}
	}

	/**
	 * Three children means left side, operator and right side. A primary on its own is run for its
	 * side effects, with o as both context and scope. Id 28 forms with child 29 or 31 are
	 * rejected, and other id 28 forms do nothing.
	 */
	private void procStatementExpression(Object o, SimpleNode n)
	{
		int num = n.jjtGetNumChildren();
		SimpleNode n1 = (SimpleNode)n.jjtGetChild(0);
		if(num == 3){
			if(n1.id == 28)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			procAssign(o,n);
		} else if (n1.id == 30){
			procPrimary(o, o, n1, new ObjectField());
		} else if(n1.id == 28){
			if(((SimpleNode)n1.jjtGetChild(0)).id == 31)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			if(((SimpleNode)n1.jjtGetChild(0)).id == 29)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
		} else 
			throw new CompileError("not a expression"+n.getErrorLocation(),n);
	}

	/**
	 * Only operator token kind 68 is accepted. The left side is resolved before the right side is
	 * evaluated, and assignobj is set in between, so the right side can call override to read the
	 * old value. v is returned so a nested assignment yields its value.
	 */
	Object procAssign(Object o, SimpleNode n)
	{
		Object v;
		SimpleNode n0 = (SimpleNode)n.jjtGetChild(0);
		SimpleNode n1 = (SimpleNode)n.jjtGetChild(1);
		SimpleNode n2 = (SimpleNode)n.jjtGetChild(2);

		int assignkind = n1.getToken(0).kind;
		if(assignkind != 68){
			throw new CompileError("assign type not supported"+n.getErrorLocation()+" : "+n1.getImage(0),n1);
		}
		ObjectField ref = new ObjectField();
		procExpression(o, n0, ref);
		assignobj = ref;
		v = procExpression(o, n2, new ObjectField());
		try{
			this.assign(ref,v);
		}catch(Exception e){
			e.printStackTrace();
			throw new CompileError("setfield error"+n.getErrorLocation()+" : "+v+" => "+ref.f+" err = "+e,n);
		}
		return v;
	}

	/**
	 * Dispatches on the shape of ref. A set lname stores into locals. Otherwise a non-array value
	 * stored into an array-typed field is wrapped, so an int[] field given Integer 5 becomes new
	 * int[]{5}.
	 */
	void assign(ObjectField ref, Object v) throws Exception {
		if(ref.lname != null){
			locals.put(ref.lname,v);
			return;
		}
		Class c = ref.o.getClass();
		if(ref.f != null && ref.f.getType().isArray() && v != null && !v.getClass().isArray()){
			Object a = Array.newInstance(ref.f.getType().getComponentType(),1);
			Array.set(a,0,v);
			ref.f.set(ref.o,a);
		}
		else if(c.isArray() && ref.f == null){
			Class componentType = c.getComponentType();
			if(componentType == Float.TYPE)
				Array.setFloat(ref.o, ref.idx, ((Number)v).floatValue()); 
			else if(componentType == Integer.TYPE)
				Array.setInt(ref.o, ref.idx, ((Number)v).intValue()); 
			else if(componentType == Short.TYPE)
				Array.setShort(ref.o, ref.idx, ((Number)v).shortValue()); 
			else if(componentType == Byte.TYPE)
				Array.setByte(ref.o, ref.idx, ((Number)v).byteValue()); 
			else if(componentType == Long.TYPE)
				Array.setLong(ref.o, ref.idx, ((Number)v).longValue()); 
			else if(componentType == Double.TYPE)
				Array.setDouble(ref.o, ref.idx, ((Number)v).doubleValue()); 
			else if(componentType == Boolean.TYPE)
				Array.setBoolean(ref.o, ref.idx, ((Boolean)v).booleanValue()); 
			else 
				Array.set(ref.o, ref.idx,  v);
		} else {
			// Plain field target, with the same narrowing; a null value for a primitive field
			// throws.
			Class ft =ref.f.getType();
			if(ft == Float.TYPE)
				ref.f.setFloat(ref.o,((Number)v).floatValue());
			else if(ft == Integer.TYPE)
				ref.f.setInt(ref.o,((Number)v).intValue());
			else if(ft == Short.TYPE)
				ref.f.setShort(ref.o,((Number)v).shortValue());
			else if(ft == Byte.TYPE)
				ref.f.setByte(ref.o,((Number)v).byteValue());
			else if(ft == Long.TYPE)
				ref.f.setLong(ref.o,((Number)v).longValue());
			else if(ft == Double.TYPE)
				ref.f.setDouble(ref.o,((Number)v).doubleValue());
			else if(ft == Boolean.TYPE)
				ref.f.setBoolean(ref.o,((Boolean)v).booleanValue());
			else 
				ref.f.set(ref.o,v);
		}
	}

	Object procExpression(Object thisobj, SimpleNode n, ObjectField ref)
	{
		// Ids 56 and 55 go to compileObject and getEmbededObject; any other id is treated as a
		// numeric literal by helper.getNumeric.
		switch(n.id){
		case 30: // primary
			return procPrimary(thisobj, thisobj, n, ref);
		case 15: // assignment
			// A nested assignment is evaluated against thisobj.
			return procAssign(thisobj,n);
		case 56:
			return compileObject(thisobj, n);
		case 13: // name
			try{
				return procName(thisobj, n.getTokens(), ref);
			}catch(Exception fe){
				throw new CompileError(n.getErrorLocation()+fe,n);
			}
		case 55:
			return getEmbededObject(thisobj, n);
		default:
			return helper.getNumeric(n);
		}
	}

	/**
	 * Resolves a dotted name from scope, leaving in ref the location that assign or override can
	 * use. A single token is first checked against the file's constants, read statically and
	 * returned directly when KcMethod.vidx gives 0 (read as int) or 2 (read as float); constants
	 * of other kinds fall through to the field lookup.
	 */
	Object procName(Object scope, ArrayList tokens, ObjectField ref) throws Exception
	{
		int idx = 0;
		int len = tokens.size();
		if(len ==1){
			Field fl = helper.getConstField(((Token)tokens.get(0)).image);
			if (fl != null) {
				switch(KcMethod.vidx(fl.getType())){
			case 0 :
				{
					Integer reti = new Integer(fl.getInt(null));
					// ref.o is cleared so the constant is never treated as an assignment target or
					// an array element.
					ref.o = null;
					return reti;
				}
			case 2 :
				{
					Float retf = new Float(fl.getFloat(null));
					ref.o = null;
					return retf;
				}
				}
			}
		}
		String s = ((Token)tokens.get(0)).image;
		// names starting with '$' refer to local variables
		if(s.length()>1 && s.charAt(0) == '$'){
			ref.lname = s;
			scope = locals.get(s);
			idx++;
		}
		// Each token is looked up with getField, which finds only public fields. The switch uses
		// KcMethod.vidx of the scope's class: 0 and 2 return the field read as int or float, 4
		// descends into the field and records it in ref.f, and any other value leaves scope
		// unchanged for the next token.
		for(;idx<len;){
			ref.clear();
			ref.o = scope;
			Class c = ref.o.getClass();
			Field f;
			try{
				f = c.getField(((Token)tokens.get(idx++)).image);
			}catch(Exception e){
				System.err.println("Field not found : scope:"+scope+" "+((Token)tokens.get(idx-1)).image);
				throw e;
			}
			switch(KcMethod.vidx(c)){
			case 0 : 
				{
					Integer reti = new Integer(f.getInt(ref.o));
					ref.o = null;
					return reti;
				}
			case 2 : 
				{
					Float retf = new Float(f.getFloat(ref.o));
					ref.o = null;
					return retf;
				}
			case 4 : 
				scope = f.get(ref.o);
				ref.f = f;
				break;
			default:
				break;
			}
		}
		return scope;
	}

	/**
	 * Children are walked left to right, and prev keeps the child before the current one, so a
	 * call or index applies to the name that preceded it.
	 */
	Object procPrimary(Object thisobj, Object scope, SimpleNode n, ObjectField ref)
	{
		SimpleNode child = null;
		SimpleNode prev = null;
		for(int i=0;i<n.jjtGetNumChildren();i++){
			child = (SimpleNode)n.jjtGetChild(i);	
			switch(child.id){
			case 30 : // primary
				scope = procPrimary(thisobj, scope, child, ref);
				break;
			case 35 : // method call arguments
				try{
					scope = createObject(thisobj, scope, (SimpleNode)prev,(SimpleNode)child, true);
				}catch(Exception fe){
					fe.printStackTrace();
					throw new CompileError(n.getErrorLocation()+fe,n);
				}
				// A call result is not an assignable location, so ref.o is cleared.
				ref.o = null;
				break;
			case 33: // array index
				Object pobj = scope; // parent object
				// The last token is split off so the parent object is known and a grown array can
				// be written back. For obj.vals[3], pobj is the value of obj, scope is obj.vals,
				// and ref.f is the vals field.
				if(prev.id == 13){
					try{
						if(prev.tokenSize()>1){
							ArrayList list = prev.getTokens();
							ArrayList last = new ArrayList();
							last.add(list.remove(list.size()-1));
							pobj = procName(thisobj, list, ref);
							scope = procName(pobj, last, ref);
						} else {
							scope = procName(thisobj, ((SimpleNode)prev).getTokens(), ref);
						}
					}catch(Exception fe){
						fe.printStackTrace();
						throw new CompileError(n.getErrorLocation()+fe,n);
					}
				}		
				// The index is evaluated with its own ObjectField so ref keeps the array location;
				// an index that is not a Number leaves scope and ref unchanged.
				Object idx=procExpression(thisobj, (SimpleNode)child.jjtGetChild(0), new ObjectField());
				if(idx instanceof Number){
					int k = ((Number)idx).intValue();
					// create or grow the array so that index k exists
					if(scope == null){
						Class componentType = ref.f.getType().getComponentType();
						scope = Array.newInstance(componentType,k+1);
						try{
							ref.f.set(pobj,scope);
						}catch(Exception ee){
							ee.printStackTrace();
							throw new CompileError(n.getErrorLocation()+ee,n);
						}
						ref.o = scope;
					}
					else if(Array.getLength(scope) <= k){
						int alen = Array.getLength(scope);
						Class componentType = ref.f.getType().getComponentType();
						Object old = scope;
						scope = Array.newInstance(componentType,k+1);
						System.arraycopy(old,0,scope,0,alen);
						try{
							ref.f.set(pobj,scope);
						}catch(Exception ee){
							ee.printStackTrace();
							throw new CompileError(n.getErrorLocation()+ee,n);
						}
						ref.o = scope;
					}
					else {
						ref.o = scope;
						// Only object arrays step into the element; a primitive array stays as
						// scope, and callers read element k through ref.
						if(scope instanceof Object[]){
							scope = Array.get(scope,k);
						}
					}
					// A null field with idx set marks an array element for assign, override and
					// createObject.
					ref.f = null;
					ref.idx = k;
				}
				break;
			}
			prev = child;
		}
		// A trailing name, such as a field after a call, is resolved against the scope reached so
		// far.
		if(child.id== 13){
			try{
			scope = procName(scope, child.getTokens(), ref);
			}catch(Exception fe){
				throw new CompileError(n.getErrorLocation()+fe,n);
			}
		}
		return scope;
	}

	/**
	 * Assignable location: a local when lname is set, field f of o, or element idx of array o when
	 * f is null. clear resets all four fields between name steps.
	 */
	static class ObjectField 
	{
		Object o;
		Field f;
		int idx;
		String lname;

		ObjectField()
		{
		}

		ObjectField clear()
		{
			o = null;
			f = null;
			idx = 0;
			lname = null;
			return this;
		}
	}

	/**
	 * Each argument file is parsed and read into a new root object with docdir set to its folder.
	 * Errors are printed and the next file is still read. FileReader uses the default charset, so
	 * the charset field is not applied here.
	 */
	public static void main(String args[])
	{
		for(int i=0;i<args.length;i++){
			FileReader reader = null;
			try{
				reader = new FileReader(args[i]);
				Kc compiler = new Kc(reader);
				SimpleNode n = compiler.ObjectRead();
				ObjectReader oreader = new ObjectReader();
				oreader.docdir = new File(args[i]).getParentFile();
				oreader.readObject(null,n);
				Object o = oreader.getReadObject();
				System.out.println("Object read : "+ o);
			}catch(CompileError e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(reader != null)
					try{ reader.close(); }catch(Exception ce){}
			}
		}
	}
}
