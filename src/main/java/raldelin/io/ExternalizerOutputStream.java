/*
 * Writes objects in the layout ExternalizerInputStream reads: an optional 777 header, then for
 * each object either what the Externalizer writes or, when it declines, a 255 byte followed by
 * headerless standard serialization.
 */
package raldelin.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;

/**
 * Externalizer 独自フォーマットを書くストリーム.
 */
public class ExternalizerOutputStream extends DataOutputStream implements ObjectOutput,ObjectStreamConstants{
  ObjOut oo;
  Externalizer.ReferenceTable reftable;

  /**
   * 当クラスのインスタンスを生成します.
   */
  public ExternalizerOutputStream(OutputStream stream) throws IOException{
    this(stream,true);
  }

  /**
   * streamheaderを書き出すかどうかを選択して、ストリームを生成します.
   */
  public ExternalizerOutputStream(OutputStream stream, boolean writeheader) throws IOException{
    super(stream);
    // 777 is the header value ExternalizerInputStream's constructor accepts.
    if(writeheader) writeShort(777);
  }
  
  /**
   * この ExternalizerOutputStream が保持している ReferenceTable を返します.
   */
  public Externalizer.ReferenceTable getReferenceTable(){
    if(reftable == null) reftable = new Externalizer.ReferenceTable();
    return reftable;
  }
  
  /**
   * オブジェクトを外部化します.
   */
  public void writeObject(Object obj) throws IOException{
    writeObject(obj, Externalizer.getDefault());
  }

  /**
   * オブジェクトを外部化します.
   */
  public void writeObject(Object obj, Externalizer ext) throws IOException{
    // writeObjectRef returns false when the Externalizer did not write obj; only then does the
    // fallback run.
    if(!ext.writeObjectRef(obj,this,false)){
      // 標準のSerialization で保存する
      if(oo == null) oo = new ObjOut(out);
      writeByte(255);
      oo.writeObject(obj);
      // ObjectOutputStream buffers block data internally; draining pushes it out before any later
      // write on this stream.
      oo.drain();
    }
  }

  /**
   * ストリームヘッダーを書かない ObjectOutputStream
   */
  static class ObjOut extends ObjectOutputStream{
    ObjOut(OutputStream stream) throws IOException{
      super(stream);
    }
  
    /** STREAM HEADER を抑制します. */
    protected void writeStreamHeader(){}

    /**
     * Widens the protected drain so the enclosing stream can call it.
     */
    public void drain() throws IOException{
      super.drain();
    }
  }
}
