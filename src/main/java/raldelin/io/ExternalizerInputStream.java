/*
 * Reads objects from a stream in one of two layouts, chosen by its first short: the 777 header
 * that ExternalizerOutputStream writes, or a standard Java serialization header. With the standard
 * header, every later read goes through the nested ObjIn. With 777, each readObject first asks an
 * Externalizer to decode the next value, and it falls back to ObjIn only when the Externalizer
 * signals standard serialization. ObjIn is created at most once per stream and then reused. It
 * resolves classes, including array and primitive types, through a chosen ClassLoader.
 */
package raldelin.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamConstants;
import java.io.StreamCorruptedException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Externalizer 独自フォーマットを読むストリーム.
 */
public class ExternalizerInputStream extends DataInputStream implements ObjectInput,ObjectStreamConstants{
  /**
   * Shared ObjectInputStream, null until first needed; when it is the same object as in, the
   * stream is in standard-serialization mode.
   */
  ObjIn oi;
  Externalizer.ReferenceTable reftable;

  /**
   * 当クラスのインスタンスを生成します.
   */
  public ExternalizerInputStream(InputStream stream) throws IOException{
    this(stream,true);
  }

  /**
   * ストリームヘッダーを読むかどうかを選択してインスタンスを生成します.
   */
  public ExternalizerInputStream(InputStream stream, boolean readheader) throws IOException{
    super(stream);
    if(readheader){
      // A stream too short to hold this short fails here with an EOFException, not a
      // StreamCorruptedException.
      short magic = readShort();
      if(magic == STREAM_MAGIC){
        if(readShort()!=STREAM_VERSION) throw new StreamCorruptedException("invalid stream header");
        // STREAM_MAGIC and STREAM_VERSION are already consumed and ObjIn skips header reading, so
        // it starts at the first content byte; replacing in routes this DataInputStream's own
        // reads through it as well.
        oi = new ObjIn(in);
        in = oi;
      }else if(magic != 777){
        throw new StreamCorruptedException("invalid stream header : "+magic);
      }
    }
  }
  
  /**
   * この ExternalizerInputStream が保持している ReferenceTable を返します.
   */
  public Externalizer.ReferenceTable getReferenceTable(){
    // Created on first request and then kept, so every caller on this stream gets the same table.
    if(reftable == null) reftable = new Externalizer.ReferenceTable();
    return reftable;
  }
  
  /**
   * このストリームからオブジェクトを読み込みます.
   */
  public Object readObject() throws ClassNotFoundException, IOException{
    return readObject(Externalizer.getDefault());
  }

  /**
   * このストリームから、指定した Externalizer を使ってオブジェクトを読み込みます.
   */
  public Object readObject(Externalizer ext) throws ClassNotFoundException, IOException{
    if(oi == in) return oi.readObject();
    Object result = ext.readObject(this,false);
    // READ_SERIALIZABLE is a sentinel, not a result: it means the following bytes are standard
    // serialization content, read by an ObjIn over the underlying stream.
    if(result == Externalizer.READ_SERIALIZABLE){
      // Keeping one ObjIn for the stream's life keeps its handle table, so an object deserialized
      // earlier can be referenced by a later one.
      if(oi == null) oi = new ObjIn(in);
      return oi.readObject();
    }else{
      return result;
    }
  }
  
  /**
   * ObjectInput の実装.
   * ExternalizerInputStream とともに使われる、Java標準のObjectInputStream.
   * Java標準のストリームヘッダーを読んだ場合か、Externalizer 独自フォーマット内で
   * Serializeで読むべきフォーマットがあった場合にインスタンスが生成される。
   */
  static class ObjIn extends ObjectInputStream{
    protected ClassLoader loader;
    
    /**
     * Maps primitive type names to their Class objects and is filled once at class load, because
     * loadClass cannot resolve a name such as "int".
     */
    static Map classTable = new HashMap();
    static{
      classTable.put("boolean",Boolean.TYPE);
      classTable.put("byte"   ,Byte   .TYPE);
      classTable.put("char"   ,Character.TYPE);
      classTable.put("double" ,Double .TYPE);
      classTable.put("float"  ,Float  .TYPE);
      classTable.put("int"    ,Integer.TYPE);
      classTable.put("long"   ,Long   .TYPE);
      classTable.put("short"  ,Short  .TYPE);
      classTable.put("void"   ,Void   .TYPE);
    }
    
    /**
     * コンテキストクラスローダーを使ってインスタンスを生成します.
     */
    public ObjIn(InputStream stream) throws IOException{
      this(stream, Thread.currentThread().getContextClassLoader());
    }
    
    /**
     * @param is 読み込み元ストリーム
     * @param loader ClassLoader 型
     */
    public ObjIn(InputStream is, ClassLoader loader) throws IOException{
      super(is);
      this.loader = loader;
    }
  
    /** ストリームヘッダーは読み込みません. */
    protected void readStreamHeader(){}
  
    /**
     * 配列やprimitive classも含めて、保持している ClassLoader でクラスを解決する。
     */
    protected Class resolveClass(java.io.ObjectStreamClass v) throws IOException, ClassNotFoundException{
      String className = v.getName();
      if(className.startsWith("[")){// 配列だったら文字数からクラスを作成する
        int dcount=1;
        while(className.charAt(dcount)=='[') dcount++;
        
        Class component;
        // For "[[Ljava.lang.String;" dcount is 2, the element name is the text between 'L' and the
        // trailing ';', and a zero-length array with dcount dimensions built from it yields the
        // String[][] class.
        if(className.charAt(dcount)=='L'){
          component = loader.loadClass(className.substring(dcount+1,className.length()-1));
        }else{
          // A primitive element must be the single letter after the brackets, so "[I" maps to int
          // while "[Ix" is rejected.
          if(className.length() != dcount+1) throw new ClassNotFoundException(className);
          component = primitiveType(className.charAt(dcount));
        }
        
        int[] dim = new int[dcount];
        for(int e=0;e<dcount;e++) dim[e] = 0;
        return java.lang.reflect.Array.newInstance(component,dim).getClass();
      }else{
        try{
          return loader.loadClass(v.getName());
        }catch(ClassNotFoundException ex){// primitive class読み込むとだめ
          // For "int" the loader throws and the table returns Integer.TYPE; a name found in
          // neither place rethrows the loader's exception.
          Class c = (Class)classTable.get(v.getName());
          if(c == null) throw ex;
          return c;
        }
      }
    }
  
    /**
     * 保持している ClassLoader でインターフェースを読み込み、Proxyクラスを作成する
     */
    protected Class resolveProxyClass(String[] interfaceNames) throws IOException, ClassNotFoundException{
      // Each interface is loaded through the held loader, and the proxy class is defined in that
      // same loader.
      Class[] interfaces = new Class[interfaceNames.length];
      for(int i=0;i<interfaces.length;i++)
        interfaces[i] = loader.loadClass(interfaceNames[i]);
      
      return Proxy.getProxyClass(loader,interfaces);
    }
    
    /**
     * Maps a JVM descriptor letter to its primitive class (J is long, Z is boolean); any other
     * letter returns null.
     */
    private static final Class primitiveType(char type){
      switch (type){
        case 'B': return Byte   .TYPE;
        case 'C': return Character.TYPE;
        case 'D': return Double .TYPE;
        case 'F': return Float  .TYPE;
        case 'I': return Integer.TYPE;
        case 'J': return Long   .TYPE;
        case 'S': return Short  .TYPE;
        case 'Z': return Boolean    .TYPE;
        default: return null;
      }
    }
  }
}
