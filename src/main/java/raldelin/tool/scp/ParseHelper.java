/*
 * Resolves type names and folds constant expressions for the compiler's parse tree. findClass
 * tries a name as written, then with each added import in order, then with java.lang and
 * raldelin.scp, caching hits in classmap and misses in ignoremap; getClass and addConst build on
 * it. findMethod and findConstractor pick the best public overload by summing per-argument
 * mismatch scores. getNumeric walks expression nodes recursively and, with precompute, yields an
 * Integer, Float, String, Boolean or KClass value, or null when the expression cannot be folded.
 */
package raldelin.tool.scp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import raldelin.scp.KClass;
import raldelin.util.RaldelinUtil;

public class ParseHelper implements KcConstants,KcTreeConstants
{
  /**
   * Package prefixes tried only after every user import has failed.
   */
  private static String[] defaultimports = new String[]{"java.lang","raldelin.scp"};
  ArrayList<String> imports = new ArrayList<String>();
  /**
   * Keyed by the name exactly as looked up, so a short name and its full name are cached as
   * separate entries.
   */
  HashMap<String,Class> classmap = new HashMap<String,Class>();
  HashMap<String,Field> constmap = new HashMap<String,Field>();
  /**
   * Names that already failed to resolve; findClass returns null for them at once, even if a
   * matching import is added afterwards.
   */
  HashSet<String> ignoremap = new HashSet<String>(); 

  public ParseHelper(){}
  /**
   * Assigns the same four collection objects rather than new ones, so imports, cached classes and
   * constants added through either helper are seen by both.
   */
  public ParseHelper(ParseHelper other)
  {
    imports = other.imports;
    constmap = other.constmap;
    classmap = other.classmap;
    ignoremap = other.ignoremap;
  }
  
  public void addImport(SimpleNode n){
    imports.add(n.concatTokens("."));
  }
  public void addImport(String s){
    imports.add(s);
  }
  
  /**
   * Registers every public static final field that getFields reports, inherited ones included,
   * under its simple name; a field of the same name from a later class replaces the earlier entry.
   * An unresolved class name raises CompileError with the node's location.
   */
  public void addConst(SimpleNode n)
  {
    String scls = n.concatTokens(".");
    Class c = findClass(scls);
    if(c == null){
      throw new CompileError("consts class not found"+n.getErrorLocation()+" : "+scls,n);
    }
    Field[] fields = c.getFields();
    for(int i=0; i<fields.length; i++){
      int mod = fields[i].getModifiers();
      if((mod & Modifier.STATIC) == 0 || (mod & Modifier.FINAL) == 0){
        continue;
      }
      constmap.put(fields[i].getName(),fields[i]);
    }
  }
  
  /**
   * Same as the node form, but takes the class directly and keeps only fields whose type
   * CodeWriter.vidx maps to 0 or 2.
   */
  public void addConst(Class c)
  {
    Field[] fields = c.getFields();
    for(int i=0; i<fields.length; i++){
      int mod = fields[i].getModifiers();
      if((mod & Modifier.STATIC) == 0 || (mod & Modifier.FINAL) == 0)
      {
        continue;
      }
      int vid = CodeWriter.vidx(fields[i].getType());
      if(vid == 0 || vid == 2)
      {
        constmap.put(fields[i].getName(),fields[i]);
      }
    }
  }
  
  /**
   * The order matters: a cached hit wins, then the name as a full class name, then the first
   * import, in the order added, that completes it, then the default packages. A success is cached
   * under the name as given, so looking up List with import java.util caches List to
   * java.util.List.
   */
  public Class findClass(String s){
    if(ignoremap.contains(s)){
      return null;
    }
    Class c = classmap.get(s);
    if(c != null){
      return c;
    }
    try {
      return forName(s,s);
    } catch (Exception e) {
      for(int i=0; i<imports.size(); i++){
        try{
          return forName(s,imports.get(i)+"."+s);
        }catch(Exception e2){}
      }
      for(int i=0; i<defaultimports.length; i++){
        try{
          return forName(s,defaultimports[i]+"."+s);
        }catch(Exception e2){}
      }
    }
    // Reached only when every attempt threw; the miss is remembered so later calls skip the class
    // loader.
    ignoremap.add(s);
    return null;
  }

  private Class forName(String s, String name) throws ClassNotFoundException {
    Class c = Class.forName(name);
    classmap.put(s,c);
    return c;
  }
  
  /**
   * A node without children gives void.class. A child with id 9 is mapped from its first token
   * kind to a primitive class, and an unlisted kind gives null; any other child is resolved as a
   * dotted name through findClass.
   */
  public Class getClass(SimpleNode n)
  {
    if(n.jjtGetNumChildren() == 0){
      return void.class;
    }
    SimpleNode cn = (SimpleNode) n.jjtGetChild(0);
    if(cn.id==9){
      switch(cn.getToken(0).kind){
      case 34:
        return int.class;
      case 35:
        return short.class;
      case 36:
        return byte.class;
      case 37:
        return char.class;
      case 38:
        return float.class;
      case 39:
        return boolean.class;
      }
      return null;
    }
    return findClass(cn.concatTokens("."));
  }
  
  Field getConstField(String name){
    return constmap.get(name);
  }
  
  /**
   * A null entry in type stands for a null argument. An exact getMethod match is returned first;
   * otherwise each same-name, same-arity public method is scored and the lowest score strictly
   * below 10000 wins. Ties go to whichever method getMethods lists first, and every penalty of
   * 100000 or more rules a candidate out. Returns null if none qualify.
   */
  static Method findMethod(Class c,String name,Class[] type)
  {
    try {
      return c.getMethod(name,type);
    } catch (Exception e) {}
    Method[] ms = c.getMethods();
    int score = 10000;
    Method m = null;
    for(int i=0; i<ms.length; i++){
      if(ms[i].getName().equals(name)){
        Class[] mtype = ms[i].getParameterTypes();
        if(mtype.length == type.length){
          int sc = 0;
          for(int j=0; j<mtype.length; j++){
            Class c0 = type[j];
            Class c1 = mtype[j];
            if(c0 == null){//null
              // A null argument cannot go to a primitive parameter; any reference parameter costs
              // 10.
              if(c1.isPrimitive()){
                sc = 10000000;
                break;
              }
              sc += 10;
              continue;
            }
            // Mixing primitive and reference types, including a primitive argument for an array
            // parameter, rejects the method; the assignment replaces whatever score was gathered
            // so far.
            if(c0.isPrimitive() != c1.isPrimitive()){
              sc = 1000000;
              break;
            }
            // Array parameters need the same nesting depth and are then scored by their innermost
            // element types, so Integer[] against Number[] costs 1.
            if(c1.isArray()){
              if(arraydim(c0)!= arraydim(c1)){
                sc = 1000000;
                break;
              }
              Class cc0 = arraytype(c0);
              Class cc1 = arraytype(c1);
              sc += oscore(cc0,cc1);
            }else{
              // A primitive parameter costs the difference of the CodeBuilder.pid values; a
              // negative difference becomes a penalty that rules the method out.
              if(c1.isPrimitive()){
                int psc = CodeBuilder.pid(c1)-CodeBuilder.pid(c0);
                if(psc<0)psc = 100000;
                sc+=psc;
              }else{
                sc += oscore(c0,c1);
              }
            }
          }
          if(sc<score){
            score = sc;
            m = ms[i];
          }
        }
      }
    }
    return m;
  }
  
  /**
   * Chooses a public constructor with the same scoring and tie rules as findMethod, without the
   * name check.
   */
  static Constructor findConstractor(Class c,Class[] type)
  {
    try {
      return c.getConstructor(type);
    } catch (Exception e) {}
    Constructor[] cs = c.getConstructors();
    int score = 10000;
    Constructor m = null;
      for(int i=0; i<cs.length; i++){
        Class[] mtype = cs[i].getParameterTypes();
        if(mtype.length == type.length){
          int sc = 0;
          for(int j=0; j<mtype.length; j++){
            Class c0 = type[j];
            Class c1 = mtype[j];
            if(c0 == null){//null
              if(c1.isPrimitive()){
                sc = 10000000;
                break;
              }
              sc += 10;
              continue;
            }
            if(c0.isPrimitive() != c1.isPrimitive()){
              sc = 1000000;
              break;
            }
            if(c1.isArray()){
              if(arraydim(c0)!= arraydim(c1)){
                sc = 1000000;
                break;
              }
              Class cc0 = arraytype(c0);
              Class cc1 = arraytype(c1);
              sc += oscore(cc0,cc1);
            }else{
              if(c1.isPrimitive()){
                int psc = CodeBuilder.pid(c1)-CodeBuilder.pid(c0);
                if(psc<0)psc = 100000;
                sc+=psc;
              }else{
                sc += oscore(c0,c1);
              }
            }
          }
          if(sc<score){
            score = sc;
            m = cs[i];
          }
        }
      }
      return m;
  }
  
  /**
   * Counts array nesting: int[][] gives 2 and a non-array gives 0.
   */
  static int arraydim(Class c)
  {
    int dim = 0;
    while(true){
      if(c.isArray()){
        c = c.getComponentType();
        dim++;
      }else{
        return dim;
      }
    }
  }
  
  /**
   * Strips every array level: int[][] gives int.
   */
  static Class arraytype(Class c)
  {
    while(true){
      if(c.isArray()){
        c = c.getComponentType();
      }else{
        return c;
      }
    }
  }
  
  /**
   * Gives 1000000 when c0 cannot be assigned to c1, else the number of superclass steps from c0 to
   * c1. Integer to Number costs 1 and Integer to Object 2, so the closer parameter type wins;
   * Integer to Comparable walks Integer, Number, Object, then null, and costs 3. Identical types,
   * primitives included, cost 0.
   */
  static int oscore(Class<?> c0,Class<?> c1)
  {
     if(!c1.isAssignableFrom(c0))return 1000000;
     int sc = 0;
     // interfaces are not on the superclass chain, so the walk can run out
     while(c0 != null && !c0.equals(c1)){
       c0 = c0.getSuperclass();
       sc++;
     }
     return sc;
  }
  
  /**
   * Folds a constant expression node to a value, or returns null when any part cannot be folded;
   * the node id chooses the rule and nested nodes are folded recursively.
   */
  public Object getNumeric(SimpleNode n)
  {
    Object o = null;
    switch(n.id)
    {
    case 34:
      switch(n.getToken(0).kind)
      {
      case 48:
        // Only a lowercase 0x prefix is read as hex; the digits are parsed as a long and narrowed
        // to int, so 0xFFFFFFFF gives -1.
        if(n.getImage(0).startsWith("0x")){
          o = new Integer((int)Long.parseLong(n.getImage(0).substring(2).toUpperCase(),16));
        }else{
          o = Integer.valueOf(n.getImage(0));
        }
        break;
      case 52:
        o = Float.valueOf(n.getImage(0));
        break;
      case 55:
        // Drops the first and last characters, the literal's delimiters; escape sequences stay as
        // written.
        o = n.getImage(0).substring(1,n.getImage(0).length()-1);
        break;
      case 30:
        o = new Boolean(true);
        break;
      case 20:
        o = new Boolean(false);
        break;
      }
      break;
    case 56:{
      // Scans child 1 with a new CodeBuilder that uses this helper, then returns what
      // RaldelinUtil.byteClone gives back for the built class.
      CodeBuilder builder = new CodeBuilder((SimpleNode) n.jjtGetChild(1));
      builder.helper = this;
      builder.scan();
      o = (KClass) RaldelinUtil.byteClone(builder.kc);
      }break;
    case 13:{
      // A single-token name folds only when it names a registered constant of type int or float;
      // any other type or a failed read leaves the result null.
      if(n.tokenSize() == 1){
        Field field = getConstField(n.getImage(0));
        if(field != null){
          try {
            if(field.getType() == int.class){
              o = new Integer(field.getInt(null));
            }else if(field.getType() == float.class){
              o = new Float(field.getFloat(null));
            }
          } catch (Exception e) {
          }
        }
      }
    }break;
    case 28:{
      // Unary form: child 0, with id 31, holds the operator token and child 1 the operand. For an
      // Integer, kind 72 applies ~ and kind 84 negates, so 5 becomes -5; a Float supports only
      // negation, and any other kind returns the operand unchanged.
      if(n.jjtGetNumChildren()!=2){
        break;
      }
      if(((SimpleNode)n.jjtGetChild(0)).id!=31){
        break;
      }
      int kind = ((SimpleNode)n.jjtGetChild(0)).getToken(0).kind;
      o = getNumeric((SimpleNode) n.jjtGetChild(1));
      if(!(o instanceof Number)){
        return null;
      }
      if(o instanceof Integer){
        switch(kind)
        {
        case 72:
          o = new Integer(~((Integer)o));
          break;
        case 84:
          o = new Integer(-((Integer)o));
          break;
        }
      }
      if(o instanceof Float){
        switch(kind)
        {
        case 84:
          o = new Float(-((Float)o));
          break;
        }
      }
    }break;
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:{
      // Folds left to right, with token i joining the running value and child i+1. With children
      // 1, 2, 3 and kinds 83 then 85, precompute gives 1+2=3 and then 3*3=9; the loop stops once a
      // step yields null.
      o = getNumeric((SimpleNode) n.jjtGetChild(0));
      for(int i=0; i<n.tokenSize() && o!=null; i++){
        o = precompute(o,(SimpleNode)n.jjtGetChild(1+i),n.getToken(i).kind);
      }
    }break;
    }
    return o;
  }
  
  /**
   * Both operands are folded first, and getPriorityClass2 decides the arithmetic. With a String
   * side only kind 83, concatenation, is allowed, so "a" and 1 give "a1"; mixed Integer and Float
   * are computed in float, so 1 plus 2.5 gives 3.5. Comparisons, and kinds 79 and 80 for Integer
   * only, yield 1 or 0. Null comes back for any other kind, for two Booleans and for operands that
   * are neither numbers nor strings.
   */
  Object precompute(Object num0,SimpleNode n1,int kind){
    Object num1 = getNumeric(n1);
    if(num0==null || num1==null){
      return null;
    }
    Class c = getPriorityClass2(num0.getClass(),num1.getClass());
    Object o = null;
    if(c == String.class){
      if(kind != 83){
        return null;
      }
      o = num0.toString()+num1.toString();
    }else if(c == Integer.class){
      int res=0;
      int i0 = ((Number)num0).intValue();
      int i1 = ((Number)num1).intValue();
      switch(kind){
      //binary compare
      case 70:
        res = i0<i1?1:0;
        break;
      case 69:
        res = i0>i1?1:0;
        break;
      case 76:
        res = i0<=i1?1:0;
        break;
      case 77:
        res = i0>=i1?1:0;
        break;
      case 75:
        res = i0==i1?1:0;
        break;
      case 78:
        res = i0!=i1?1:0;
        break;
      case 79:
        res = i0!=0 || i1!=0?1:0;
        break;
      case 80:
        res = i0!=0 && i1!=0?1:0;
        break;
      //binary op
      case 83:
        res = i0+i1;
        break;
      case 84:
        res = i0-i1;
        break;
      case 85:
        res = i0*i1;
        break;
      // An int divisor of zero makes Java throw ArithmeticException, which this method does not
      // catch; the same holds for kind 90.
      case 86:
        res = i0/i1;
        break;
      case 90:
        res = i0%i1;
        break;
      case 91:
        res = i0<<i1;
        break;
      case 92:
        res = i0>>i1;
        break;
      case 93:
        res = i0>>>i1;
        break;
      case 87:
        res = i0&i1;
        break;
      case 88:
        res = i0|i1;
        break;
      case 89:
        res = i0^i1;
        break;
      default:
        return null;
      }
      o = new Integer(res);
    }else if(c == Float.class){
      float res=0;
      float f0 = ((Number)num0).floatValue();
      float f1 = ((Number)num1).floatValue();
      switch(kind){
      //binary compare
      case 70:
        res = f0<f1?1:0;
        break;
      case 69:
        res = f0>f1?1:0;
        break;
      case 76:
        res = f0<=f1?1:0;
        break;
      case 77:
        res = f0>=f1?1:0;
        break;
      case 75:
        res = f0==f1?1:0;
        break;
      case 78:
        res = f0!=f1?1:0;
        break;
      //binary op
      case 83:
        res = f0+f1;
        break;
      case 84:
        res = f0-f1;
        break;
      case 85:
        res = f0*f1;
        break;
      case 86:
        res = f0/f1;
        break;
      case 90:
        res = f0%f1;
        break;
      default:
        return null;
      }
      o = new Float(res);
    }
    return o;
  }
  
  /**
   * Identical classes keep their class, a String on either side wins next, two numbers become
   * Float if either is Float and otherwise Integer; any other pair gives null.
   */
  private static Class getPriorityClass2(Class c0, Class c1){
    if(c0 == c1){
      return c0;
    }
    if(c0==String.class || c1 == String.class){
      return String.class;
    }
    if(!Number.class.isAssignableFrom(c0) || !Number.class.isAssignableFrom(c1)){
      return null;
    }
    if(c0==Float.class || c1==Float.class){
      return Float.class;
    }
    if(c0==Integer.class || c1==Integer.class){
      return Integer.class;
    }
    return null;
  }
}
