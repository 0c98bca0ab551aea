/*
 * Compiles a parsed script tree into a KClass. The constructor seeds a constant pool with KClass's
 * default entries and picks the script base class. scan then sorts the top-level nodes into
 * imports, constants, field declarations, method declarations and an @extends clause. Field
 * initializers are gathered into a synthesized init method, each declared method gets a descriptor
 * and argument locals, and then every KcMethod, given this builder, runs procMethod. Every pool
 * lookup shares consts and nextcid: it reuses an equal entry or appends a new one, so an index
 * stays stable once handed out.
 */
package raldelin.tool.scp;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import raldelin.io.ExternalizerOutputStream;
import raldelin.scp.CPValue;
import raldelin.scp.KClass;
import raldelin.scp.KField;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.util.RaldelinUtil;

/**
 * 構文木を走査してKScriptのKClassを生成.
 * Kc.CodeTree()で得た構文木のルートを渡し,scan()で走査する
 */
public class CodeBuilder implements KcConstants, KcTreeConstants{
    /**
     * Resolves imports, constants and type nodes to classes. The chosen base class is also
     * registered with it as a constant.
     */
    ParseHelper helper = new ParseHelper();

    SimpleNode tree;

    /**
     * Working constant pool. Only indices below nextcid are in use, and scan copies exactly that
     * prefix into the KClass.
     */
    CPValue[] consts = new CPValue[1000];
    /**
     * New entries are appended from index 100 upward, and lookups scan every slot below nextcid.
     */
    int nextcid = 100;
    KField[] fields;
    ArrayList<KcMethod> methods;
    int scpclassid = 72;
    CPValue.JClass scpclass;
    KClass kc;
    
    CodeBuilder(){}
    
    CodeBuilder(SimpleNode t){
        tree = t;
        // The default entries must be in place before the base class is looked up, because the
        // fallback branch reads consts[scpclassid] directly.
        KClass.fillDefaultCP(consts);
        if (defaultclass == null){
            scpclass = (CPValue.JClass)consts[scpclassid];
        }else{
            // Reuses an existing JClass entry for the default class, or appends one after its
            // descriptor UTF.
            scpclassid = getJClassIndex(defaultclass);
            scpclass = (CPValue.JClass)consts[scpclassid];
            
        }
        helper.addConst(scpclass.c);
    }

    void scan(){
        ArrayList<SimpleNode> vars = new ArrayList<SimpleNode>();
        int varnum = 0;
        ArrayList<SimpleNode> funcs = new ArrayList<SimpleNode>();
        for(int l = 0; l < tree.jjtGetNumChildren(); l++){
            SimpleNode n = (SimpleNode)tree.jjtGetChild(l);
            switch(n.id){
            case 4://import
                helper.addImport((SimpleNode)n.jjtGetChild(0));
                break;
            case 5://const
                helper.addConst((SimpleNode)n.jjtGetChild(0));
                break;
            case 6://フィールド宣言
                vars.add(n);
                // A field-declaration node has a type child followed by one child per declared
                // variable, so a node with three children adds two fields.
                varnum += n.jjtGetNumChildren()-1;
                break;
            case 11://関数宣言
                funcs.add(n);
                break;
            case 3://@extends
                procExtendsDeclaration(n);
                break;
            }
        }
        // Fields are processed first so that the init method they may produce can be put ahead of
        // the declared methods.
        KcMethod im = procFieldVarDeclarations(vars, varnum);
        procMethodDeclarations(funcs, im);
        kc = new KClass();

        kc.scriptclassid = scpclassid;
        // The KClass pool is sized exactly nextcid, which drops the unused tail of the working
        // array.
        kc.consts = new CPValue[nextcid];
        System.arraycopy(consts, 0, kc.consts, 0, nextcid);
        kc.fields = fields;
        kc.methods = new KMethod[methods.size()];
        for(int l = 0; l < methods.size(); l++){
            // kc.methods keeps the builder's list order, so indices from getKMethodIndex match
            // positions in the KClass.
            kc.methods[l] = methods.get(l).km;
        }
    }

    KcMethod procFieldVarDeclarations(ArrayList vars, int varnum){
        KcMethod m = null;
        fields = new KField[varnum];
        int fc = 0;
        for(int l = 0; l < vars.size(); l++){
            SimpleNode n = (SimpleNode)vars.get(l);
            SimpleNode typen = (SimpleNode)n.jjtGetChild(0);
            for(int j = 1; j < n.jjtGetNumChildren(); j++){
                SimpleNode var = (SimpleNode)n.jjtGetChild(j);
                // The larger of the type's and the variable's array dimension is used, so a type
                // dimension of 1 with a variable dimension of 2 gives a two-dimensional field
                // type.
                int ftype = getUTFIndex(getClassDesc(
                    typen, Math.max(typen.arraydim, var.arraydim), new StringBuffer()).toString());
                KField f = new KField();
                f.fnameid = getCPIndex(CPValue.makeUTF(var.getImage(0)));
                f.ftypeid = ftype;
                f.name = var.getImage(0);
                // The field's Class is recovered by parsing its descriptor string back, and typeid
                // is derived from that Class.
                f.type = CPValue.getParameterTypes(((CPValue.UTF)consts[f.ftypeid]).s)[0];
                f.typeid = CPValue.getTypeID(f.type);
                fields[fc++] = f;
                // A variable node with children carries an initializer.
                if (var.jjtGetNumChildren() > 0){
                    // init is created lazily on the first initializer, so a script without
                    // initializers gets null and no extra method.
                    if (m == null){
                        KMethod km = new KMethod(null);
                        km.mnameid = getCPIndex(CPValue.makeUTF("init"));
                        km.mdescid = 49;
                        km.name = "init";
                        km.rettype = void.class;
                        m = new KcMethod(this, km, null);
                    }
                    SimpleNode exp = (SimpleNode)n.jjtGetChild(j);
                    // "="とExpressionを直に渡している
                    m.procFieldVarDeclaration(fc-1, exp);
                }
            }
        }
        return m;
    }

    void procMethodDeclarations(ArrayList<SimpleNode> funcs, KcMethod im){
        // One extra slot is reserved for a synthesized init.
        methods = new ArrayList<KcMethod>(funcs.size()+1);
        // When present, the synthesized init takes index 0.
        if (im != null) methods.add(im);
        for(int l = 0; l < funcs.size(); l++){
            SimpleNode n = funcs.get(l);
            String mname = n.getImage(0);
            KMethod km = new KMethod(null);
            km.name = mname;
            km.mnameid = getUTFIndex(mname);
            int ret = getUTFIndex(getClassDesc(
                (SimpleNode)n.jjtGetChild(0), ((SimpleNode)n.jjtGetChild(0)).arraydim,
                new StringBuffer()).toString());
            km.rettype = CPValue.getParameterTypes(((CPValue.UTF)consts[ret]).s)[0];
            km.retid = CPValue.getTypeID(km.rettype);
            if (mname.equals("init")){
                // A user init must resolve to return descriptor index 8; any other return type
                // is a compile error.
                if (ret != 8){
                    throw new CompileError("init method type error" +n.getErrorLocation()+" "+ ret, n);
                }
                // If init was already synthesized, a user init does not become a second method;
                // its last child is stored as im's node instead.
                if (im != null){
                    im.mnode = (SimpleNode)n.jjtGetChild(n.jjtGetNumChildren()-1);
                    continue;
                }
            }
            KcMethod kcm = new KcMethod(this, km,
                (SimpleNode)n.jjtGetChild(n.jjtGetNumChildren()-1));
            // 最後の子がブロックかどうかで引数の数を決める
            if (((SimpleNode)n.jjtGetChild(n.jjtGetNumChildren()-1)).id == 12){
                km.argc = Math.max(0, n.jjtGetNumChildren() - 1);
            }else{
                km.argc = Math.max(0, n.jjtGetNumChildren() - 2);
                
            }
            km.argid = new int[km.argc];
            // The descriptor is built as '(' plus the argument descriptors plus ')' plus the
            // return descriptor, e.g. (I[Ljava/lang/String;)V for an int and a String[] returning
            // void. argtype is then parsed back from the text between the parentheses.
            StringBuffer sb = new StringBuffer().append('(');
            for(int j = 0; j < km.argc; j++){
                SimpleNode argn = (SimpleNode)n.jjtGetChild(j+1);
                SimpleNode type = (SimpleNode)argn.jjtGetChild(0);
                getClassDesc(type, Math.max(argn.arraydim, type.arraydim), sb);
            }
            sb.append(')');
            getClassDesc(km.rettype, sb);
            String desc = sb.toString();
            km.mdescid = getUTFIndex(desc);
            km.argtype = CPValue.getParameterTypes(desc.substring(1, desc.lastIndexOf(')')));
            for(int j = 0; j < km.argc; j++){
                SimpleNode argn = (SimpleNode)n.jjtGetChild(j+1);
                km.argid[j] = CPValue.getTypeID(km.argtype[j]);
                // Arguments are declared as locals in parameter order before any body is
                // processed.
                kcm.defineLocalVar(argn.getImage(0), km.argtype[j]);
            }
            
            // idx records the method's position in methods, which is also its position in
            // kc.methods.
            kcm.idx = methods.size();
            methods.add(kcm);
        }
        // Bodies are processed only after every method is registered, so the full list is in place
        // when any body is handled.
        int len = methods.size();
        for(int l = 0; l < len; l++){
            KcMethod km = methods.get(l);
            km.procMethod();
        }
    }

    void procExtendsDeclaration(SimpleNode n){
        // The name tokens are joined with dots and resolved by helper.
        String s = ((SimpleNode)n.jjtGetChild(0)).concatTokens(".");
        Class c = helper.findClass(s);
        if (c == null) throw new CompileError("extends class not found"+n.getErrorLocation()+" : "+s, n);
        if (!KScript.class.isAssignableFrom(c)){
            throw new CompileError("class must be a subclass of"
                + " raldelin.scp.KScript"+n.getErrorLocation(), n);
        }
        // Replaces the base class chosen in the constructor, adding it to the pool if it is
        // absent.
        scpclassid = getJClassIndex(c);
        scpclass = (CPValue.JClass)consts[scpclassid];
        helper.addConst(scpclass.c);
    }

    /**
     * メソッドIDに変換
     */
    public int getKMethodIndex(String name, Class[] argtype){
        // Returns -1 until procMethodDeclarations has built the list.
        if (methods == null) return -1;
        for(int l = 0; l < methods.size(); l++){
            KMethod km = methods.get(l).km;
            if (km.name.equals(name)){
                // A null argtype matches only a method with no arguments.
                if (argtype == null && km.argc == 0) return l;
                if (argtype != null && km.argc == argtype.length){
                    // Each candidate with a matching name and arity is scored. A null argument
                    // against a reference parameter costs 10, primitive widening costs the
                    // distance between pid ranks, and reference or array element types add oscore.
                    // Mismatches set large penalties.
                    int _sc = 0;
                    for(int j = 0; j < argtype.length; j++){
                        Class c0 = argtype[j];
                        Class c1 = km.argtype[j];
                        // nullリテラルの引数はプリミティブ型には渡せない
                        if (c0 == null){
                            if (c1.isPrimitive()){
                                _sc = 10000000;
                                break;
                            }else{
                                _sc += 10;
                            }
                            continue;
                        }
                        if (c0.isPrimitive() != c1.isPrimitive()){
                            _sc = 1000000;
                            break;
                        }
                        if (c1.isArray()){
                            if (ParseHelper.arraydim(c0) != ParseHelper.arraydim(c1)){
                                _sc = 1000000;
                                break;
                            }
                            c0 = ParseHelper.arraytype(c0);
                            c1 = ParseHelper.arraytype(c1);
                            _sc += ParseHelper.oscore(c0, c1);
                        }else if (c1.isPrimitive()){
                            // For example, an int argument to a long parameter scores 5-4=1 and is
                            // accepted, while a long argument to an int parameter gives -1, which
                            // becomes 100000.
                            int psc = pid(c1) - pid(c0);
                            if (psc < 0) psc = 100000;
                            _sc += psc;
                        }else{
                            _sc += ParseHelper.oscore(c0, c1);
                        }
                    }
                    // The first candidate scoring under 1000 is returned at once, so an earlier
                    // acceptable overload wins over a later exact one.
                    if (_sc < 1000) return l;
                }
            }
        }
        return -1;
    }
    
    public int getKFieldIndex(String name){
        for(int l = 0; l < fields.length; l++){
            // Null slots are skipped, and the first field with the name wins.
            if (fields[l] == null) continue;
            if (fields[l].name.equals(name)) return l;
        }
        return -1;
    }
    
    public int getCPIndex(CPValue v){
        // Linear search by equals, so an equal constant is stored only once.
        for(int l = 0; l < nextcid; l++){
            if (consts[l] == null) continue;
            if (consts[l].equals(v)) return l;
        }
        // When the array is full it grows by ten slots and a warning is printed.
        if (nextcid >= consts.length){
            CPValue[] old_consts = consts;
            consts = new CPValue[old_consts.length + 10];
            System.arraycopy(old_consts, 0, consts, 0, nextcid);
            System.out.println("CodeBuilder consts Expansion " + consts.length
                + " スクリプトサイズが大きくなっています。1200超えるようであれば分割してください");
        }
        consts[nextcid++] = v;
        return nextcid-1;
    }
    
    public int getUTFIndex(String s){
        // Matches UTF entries by string content, and otherwise falls back to getCPIndex to append
        // one.
        for(int l = 0; l < nextcid; l++){
            if (consts[l] instanceof CPValue.UTF){
                if (((CPValue.UTF)consts[l]).s.equals(s)) return l;
            }
        }
        return getCPIndex(CPValue.makeUTF(s));
    }
    
    private int getJClassIndex(Class c){
        for(int l = 0; l < nextcid; l++){
            if (consts[l] instanceof CPValue.JClass){
                if (((CPValue.JClass)consts[l]).c.equals(c)) return l;
            }
        }
        // An array class is rejected only when it is not already in the pool.
        if (c.isArray()){
            throw new RuntimeException("class must not an array");
        }
        // The class is resolved again by name through helper; if helper cannot find it, -1 is
        // returned and nothing is added.
        c = helper.findClass(c.getName());
        if (c == null) return -1;
        // The descriptor UTF is interned first because the JClass entry refers to its index, e.g.
        // Ljava/lang/String; for String.
        int jcid = getCPIndex(
            CPValue.makeJClass(getUTFIndex(getClassDesc(c, new StringBuffer()).toString()), c));
        return jcid;
        
    }
    
    public int getJFieldIndex(Field f){
        for(int l = 0; l < nextcid; l++){
            if (consts[l] instanceof CPValue.JField){
                if (((CPValue.JField)consts[l]).f.equals(f)) return l;
            }
        }
        // The declaring class, the name and the type descriptor are interned before the field
        // entry, so each index it refers to already exists.
        CPValue.JField jf = new CPValue.JField();
        jf.cid = getJClassIndex(f.getDeclaringClass());
        jf.fnameid = getUTFIndex(f.getName());
        jf.fdescid = getUTFIndex(getClassDesc(f.getType(), new StringBuffer()).toString());
        jf.f = f;
        jf.typeid = CPValue.getTypeID(f.getType());
        return getCPIndex(jf);
    }
    
    /**
     * メソッドをJMethodとして追加
     */
    public int getJMethodIndex(Class c, String mname, Class[] argtype){
        // Overload choice is left to ParseHelper.findMethod, and -1 means no method fits.
        Method m = ParseHelper.findMethod(c, mname, argtype);
        if (m == null) return -1;
        
        // Entries are compared by the resolved Method, so calls that resolve to the same method
        // share one entry.
        for(int l = 0; l < nextcid; l++){
            if (consts[l] instanceof CPValue.JMethod){
                if (((CPValue.JMethod)consts[l]).m.equals(m)) return l;
            }
        }
        CPValue.JMethod jm = new CPValue.JMethod();
        
        jm.cid = getJClassIndex(m.getDeclaringClass());
        jm.mnameid = getUTFIndex(mname);
        jm.setMethod(m);
        Class[] mtype = m.getParameterTypes();
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        // The descriptor uses the method's declared parameter types, not the call's argtype, so an
        // int passed to a long parameter still records J.
        for(int l = 0; l < mtype.length; l++){
            getClassDesc(mtype[l], sb);
        }
        sb.append(')');
        getClassDesc(m.getReturnType(), sb);
        jm.mdescid = getUTFIndex(sb.toString());
        return getCPIndex(jm);
    }
    
    public int findJClassIndex(SimpleNode n){
        Class c = helper.getClass(n);
        if (c.isArray()){
            throw new CompileError("class must not be an array" + n.getErrorLocation(), n);
        }
        return getJClassIndex(c);
    }
    

    public StringBuffer getClassDesc(SimpleNode n, int dim, StringBuffer sb){
        Class c = helper.getClass(n);
        // Wraps the class in dim array levels, e.g. int with dim 2 becomes int[][] and gives [[I.
        for(int l = 0; c != null && l < dim; l++){
            c = Array.newInstance(c, 0).getClass();
        }
        if (c == null){
            SimpleNode cn = (SimpleNode)n.jjtGetChild(0);
            throw new CompileError("Illegal class desc "+cn.getErrorLocation()+" : "+cn.toString(), cn);
        }
        return getClassDesc(c, sb);
    }
    
    public static StringBuffer getClassDesc(Class c, StringBuffer sb){
        // Emits one '[' per array level, then a primitive letter or L, the name and a semicolon,
        // e.g. String[] gives [Ljava/lang/String;.
        while (c.isArray()){
            c = c.getComponentType();
            sb.append('[');
        }
        if (c == byte.class) sb.append('B');
        else if (c == char.class) sb.append('C');
        else if (c == double.class) sb.append('D');
        else if (c == float.class) sb.append('F');
        else if (c == int.class) sb.append('I');
        else if (c == long.class) sb.append('J');
        else if (c == short.class) sb.append('S');
        else if (c == boolean.class) sb.append('Z');
        else if (c == void.class) sb.append('V');
        else{
            sb.append('L').append(c.getName()).append(';');
            // Dot replacement runs over the whole buffer, including text appended before this
            // call.
            for(int l = 0; l < sb.length(); l++){
                if (sb.charAt(l) =='.') sb.setCharAt(l, '/');
            }
            return sb;
        }
        return sb;
    }

    static int pid(Class c){
        // Ranks primitives from boolean at 0 to double at 7 for widening scores; any other class
        // gets 1000000.
        if (c == boolean.class) return 0;
        else if (c == char.class) return 1;
        else if (c == byte.class) return 2;
        else if (c == short.class) return 3;
        else if (c == int.class) return 4;
        else if (c == long.class) return 5;
        else if (c == float.class) return 6;
        else if (c == double.class) return 7;
        return 1000000;
    }

    static Class getPriorityClass(Class c0, Class c1){
        // Picks the result type of a binary operand pair. null pairs with a reference type to give
        // that type, String wins over primitives, and otherwise the widest of double, float, long
        // and int is chosen. Narrower types and boolean with boolean give int, e.g. short with
        // byte gives int. Error.class marks an invalid pair.
        if (c0 == null && c1 == null) return Error.class;
        if (c0 == null && !c1.isPrimitive()) return c1;
        if (c1 == null && !c0.isPrimitive()) return c0;
        if (c0 == null || c1 == null) return Error.class;
        if (c0.isPrimitive() || c0 == String.class){
            if (!c1.isPrimitive() && c1 != String.class) return Error.class;
        }else{
            return Error.class;
        }
        if (c0 == c1 && pid(c0) > 3) return c0;
        
        if (c0 == String.class || c1 == String.class) return String.class;
        if (c0 == double.class || c1 == double.class) return double.class;
        if (c0 == float.class || c1 == float.class) return float.class;
        if (c0 == long.class || c1 == long.class) return long.class;
        if (c0 == int.class || c1 == int.class) return int.class;
        if (c0 == short.class || c1 == short.class) return int.class;
        if (c0 == char.class || c1 == char.class) return int.class;
        if (c0 == byte.class || c1 == byte.class) return int.class;
        if (c0 == boolean.class && c1 == boolean.class) return int.class;
        
        return Error.class;
    }

    // debug
    public static void main(String[] args){
        // Compiles each argument on its own: dumps the tree, disassembles the class, and writes
        // the KClass beside the source with the extension replaced, e.g. a/b.scp becomes
        // a/b.klass.
        for(int l = 0; l < args.length; l++){
        try{
            FileReader r = new FileReader(args[l]);
            Kc compiler = new Kc(r);
            SimpleNode n = compiler.CodeTree();
            n.dump("  ");
            CodeBuilder builder = new CodeBuilder(n);
            builder.scan();
            Kp kp = new Kp(builder.kc);
            kp.disassemble();

            int dot = args[l].lastIndexOf('.');
            String outfile = (dot < 0 ? args[l] : args[l].substring(0, dot)) + ".klass";
            ExternalizerOutputStream eos =
                new ExternalizerOutputStream(new FileOutputStream(outfile));
            eos.writeObject(builder.kc);
            eos.close();
    	}catch(CompileError e){
    		e.printStackTrace();
    	}catch(Exception e){
            e.printStackTrace();
        }
        }
    }

    static void showNode(SimpleNode n, int depth){
        // Indents by one space per depth level and prints the node's start line and column,
        // recursing depth-first.
        char[] cs = new char[depth];
        Arrays.fill(cs, ' ');
        String s = new String(cs);
        System.out.printf("%s(line=%d,column=%d):%s\n", s, n.s_line, n.s_column, n.toString());
        for(int i = 0; i < n.jjtGetNumChildren(); i++){
            showNode((SimpleNode)n.jjtGetChild(i), depth + 1);
        }
    }

    public static KClass compile(String s){
		StringReader r = new StringReader(s);
        Kc compiler = new Kc(r);
        // Returns the copy made by RaldelinUtil.byteClone, or null when compilation fails, after
        // printing the stack trace.
        try{
	        SimpleNode n = compiler.CodeTree();
	        CodeBuilder builder = new CodeBuilder(n);
	        builder.scan();
	        Kp kp = new Kp(builder.kc);
	        kp.disassemble();
        	return (KClass)RaldelinUtil.byteClone(builder.kc);
    	}catch(CompileError e){
    		e.printStackTrace();
    	}catch(Exception e){
            new CompileError(e.getMessage(), null);
    		e.printStackTrace();
    	}
        return null;
    }
    /**
     * Shared by every builder. When set, each constructor uses it as the base class instead of
     * index 72, until another class is set.
     */
    private static Class defaultclass = null;
	/**
	 * デフォルトクラスを設定する。
	 */
	public static void setDefaultClass(Class c) {
		// Only KScript subclasses are accepted, matching the check on @extends.
		if (!KScript.class.isAssignableFrom(c)){
			throw new RuntimeException("class must be a subclass of"
				+ " raldelin.scp.KScript : "+c);
		}
		defaultclass = c;
	}
}
