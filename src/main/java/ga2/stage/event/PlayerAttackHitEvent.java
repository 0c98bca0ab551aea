/*
 * Reports a player's attack hit with scp id, level, hit count, combo time and pressure, written
 * and read in the same fixed order; only the width of scpid depends on the event id.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerAttackHitEvent extends PlayerEvent {
  public int scpid;
  public int finelv;
  public int hits;
  public int combotime;
  public float prs;  //pressure 自分のダメージ減少無視
  public static PlayerAttackHitEvent create(PlayerModel pm, int id, int scpid, int finelv, int h,int t,float prs) {
    PlayerAttackHitEvent e = new PlayerAttackHitEvent(pm);
    e.id = id;
    e.scpid = scpid;
    e.finelv = finelv;
    e.hits = h;
    e.combotime = t;
    e.prs = prs;
    return e;
  }
  
  public PlayerAttackHitEvent() {}
  public PlayerAttackHitEvent(PlayerModel pm) { super(pm); }
  
  protected void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException {
    if( id == 46)
    {
      scpid = in.readInt();
    }
    else
    {
      // For ids other than 46, scpid is an unsigned short, so only 0 to 65535 survive.
      scpid = in.readShort() & 0xffff;
    }
    finelv = in.readByte();
    hits = in.readByte() & (0xff);
    combotime = in.readByte() & (0xff);
    // prs travels as hundredths in one unsigned byte. For example, 0.75 is sent as 75 and read
    // back as 0.75, so values from 0 to 2.55 survive to two decimals.
    prs = (in.readByte() & (0xff))/100.0f; 
  }
  
  protected void encodeBody2(ObjectOutput out) throws IOException {
    if( id == 46)
    {
      out.writeInt(scpid);
    }
    else
    {
      out.writeShort(scpid);
    }    
    out.writeByte(finelv);
    out.writeByte(hits);
    out.writeByte(combotime);
    out.writeByte( (byte)(prs*100));
  }
  public boolean hasPosition() {
    if ( scpid != 0) { return true; } return  false;
  }
}
