/*
 * Holds a list of NPC trade offers plus a flag, serializes them in a compact stream, and keeps an
 * integer checksum over them. calcCheckSum stores the sum of each offer's checksum, and cheatcheck
 * later recomputes that sum and ends the process if it differs, so calcCheckSum must run first.
 * TradeInfo is a separate record naming a list, an offer index and a count.
 */
package ga2.data;

import ga2.client.GetAmped2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.RaldelinUtil;

public class NPCTradeList implements Externalizable
{
  public TradeItem[] item = new TradeItem[0];
  public boolean disabletioverlap = false;
  
  /**
   * Package-private and never serialized; it is set only by calcCheckSum.
   */
  int checksum;
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    int l;
    // The count is one byte read back unsigned, so up to 255 offers round-trip.
    out.writeByte(item.length);
    for( l = 0; l < item.length; l++ )
      if( item[l] != null )
      { out.writeBoolean(true);
        item[l].writeExternal(out);
      }
      else
      {
        out.writeBoolean(false);
      }
      // The flag follows all the entries, so readExternal reads it only after the loop.
      out.writeBoolean(disabletioverlap);
    
  }
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    int l;
    item = new TradeItem[in.readByte()&0xFF];
      for (l = 0; l < item.length; l++)
        if (in.readBoolean())
        {
          item[l] = new TradeItem();
          item[l].readExternal(in);
        } 
        disabletioverlap = in.readBoolean();
  }
  public static class TradeItem implements Cloneable
  {
    public UserItems.TerminableItem item;
    public UserItems.Item[] req;
    public int rank;
    public int flag;
    public int rare;
    
    /**
     * Returns a new empty TerminableItem and does not assign it to the item field.
     */
    public UserItems.TerminableItem item()
    {
      return new UserItems.TerminableItem();
    }
    
    public Object clone()
    {
      try
      { TradeItem i = (TradeItem)super.clone();
        // Both the offered item and the requirement array are copied, so editing the clone does
        // not touch the original.
        i.item = item!=null ? (UserItems.TerminableItem)item.clone() : null;
        i.req = (UserItems.Item[])RaldelinUtil.deepClone(i.req);
        return i;
      } catch(Exception e) { return null; }
    }
    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeObject(item);
      out.writeObject(req);
      // The three shorts are read back unsigned, so rank, flag and rare round-trip only in
      // 0..65535.
      out.writeShort(rank);
      out.writeShort(flag);
      out.writeShort(rare);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      item = (UserItems.TerminableItem)in.readObject();
      req = (UserItems.Item[])in.readObject();
      rank = in.readShort()&0xFFFF;
      flag = in.readShort()&0xFFFF;
      rare = in.readShort()&0xFFFF;
    }
    int checksum()
    {
      // A plain sum: with no item, one requirement of kind 1, id 2 and num 3, rank 4, flag 0 and
      // rare 1, the result is 11; int overflow wraps the same way each time, so comparisons stay
      // consistent.
      int i = 0;
      if(item!=null) i+=item.checksum();
      if(req!=null) 
      { for(int l=0;l<req.length;l++)
          if(req[l]!=null)
          { i+=req[l].kind; i+=req[l].id;  i+=req[l].num; } 
      }
      i+=rank;
      i+=flag;
      i+=rare;
      return i;
    }
  }
  public static class TradeInfo implements Externalizable
  {
    public int listid,itemidx;
    public short num;

    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(listid);
      out.writeInt(itemidx);
      out.writeShort(num);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      listid = in.readInt();
      itemidx = in.readInt();
      num = in.readShort();
    }
  }
  
  public void calcCheckSum()
  {
    checksum=0;
    for(int l=0;l<item.length;l++)
      checksum+=item[l].checksum();
  }
  
  public void cheatcheck()
  {
    int checksum2=0;
    for(int l=0;l<item.length;l++)
      checksum2+=item[l].checksum();
    // A mismatch is printed, closeGameGuard is called on the client, and the JVM exits with status
    // 1.
    if(checksum!=checksum2)
    {
      System.out.println("NPCTrade checksum error : "+checksum+" != "+checksum2);
      GetAmped2.getAmped2().closeGameGuard();
	  System.exit(1);
    }
  }
}
