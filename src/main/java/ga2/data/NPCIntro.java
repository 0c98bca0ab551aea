/*
 * Defines an NPC's id, a flag object, key/value status entries, an intro comment and further
 * flagged comments. The class writes its own compact stream: each array is a one-byte count
 * followed by one presence boolean per slot and then the entry's own fields. Null slots come back
 * as null, and readExternal must read fields in exactly the order writeExternal writes them.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * NPCの自己紹介やステータス情報を定義するクラス。
 */
public class NPCIntro implements Externalizable
{
  public int npcid;

  /** フラグ。 */
  public Object reqflag;

  /** 一般的なステータス情報のリスト。 */
  public Info[] info = NO_INFO;

  /**
   * Shared empty default so that writeExternal can take info.length without a null check;
   * sparkscomment uses NO_SPARKS_COMMENT the same way.
   */
  static final Info[] NO_INFO = new Info[0];

  /** 自己紹介コメント。 */
  public String comment     = "";
  public SparksComment[] sparkscomment = NO_SPARKS_COMMENT;
  static final SparksComment[] NO_SPARKS_COMMENT = new SparksComment[0];
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // npcid is stored in 16 bits and read back signed, so it round-trips only in -32768..32767.
    out.writeShort(npcid);
    // reqflag goes through writeObject, so it may be null but must otherwise be serializable.
    out.writeObject(reqflag);
    int l;
    // The count is a single byte, so an array of 3 with a null in the middle is written as 3, true
    // plus the entry, false, true plus the entry.
    out.writeByte(info.length);
    for( l = 0; l < info.length; l++ )
      if( info[l] != null )
      { out.writeBoolean(true);
        info[l].writeExternal(out);
      }
      else
      {
        out.writeBoolean(false);
      }
    out.writeUTF(comment);
    out.writeByte(sparkscomment.length);
    for( l = 0; l < sparkscomment.length; l++ )
      if( sparkscomment[l] != null )
      { out.writeBoolean(true);
        sparkscomment[l].writeExternal(out);
      }
      else
      {
        out.writeBoolean(false);
      }
  }
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    int l;
    int size;
    npcid = in.readShort();
    reqflag = in.readObject();
    info = new Info[size = in.readByte()];
      for (l = 0; l < size; l++)
        if (in.readBoolean())
        {
          info[l] = new Info();
          info[l].readExternal(in);
        } 
    comment = in.readUTF();
    sparkscomment = new SparksComment[size = in.readByte()];
    for (l = 0; l < size; l++)
      if (in.readBoolean())
      {
        sparkscomment[l] = new SparksComment();
        sparkscomment[l].readExternal(in);
      } 
  }
  /**
   * Builds a new entry without adding it to info; the caller must place it in the array.
   */
  public Info info(String key,String val)
  {
    Info entry = new Info();
        entry.key = key;
        entry.val = val;
    return entry;
  }
  /**
   * Not Externalizable itself; it is written inline by NPCIntro, not through writeObject.
   */
  public static class Info //NPCのステータス情報。
  {
    public String key = "";
    public String val = "";
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeUTF(key);
      out.writeUTF(val);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      key = in.readUTF();
      val = in.readUTF();
    }
  }
  /**
   * Like info(String,String), this returns a new entry that is not stored in sparkscomment.
   */
  public SparksComment cmt(String cmt)
  {
    SparksComment sc = new SparksComment();
        sc.cmt = cmt;
        return sc;
  }
  public static class SparksComment
  {
    public Object reqflag;
    public String cmt = "";
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(reqflag);
      out.writeUTF(cmt);
    }
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
      reqflag = in.readObject();
      cmt = in.readUTF();
    }
  }
}
