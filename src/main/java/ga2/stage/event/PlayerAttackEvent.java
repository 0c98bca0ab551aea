/*
 * Encodes one attack by a player. The body holds the attack id, a target or attacker id for
 * certain event ids, a signed rdir byte, and a 24-bit block with the combo index, direction, pitch
 * and dd. encodeBody2 and decodeBody2 branch on the same ids and read the fields in the order they
 * are written.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerAttackEvent extends PlayerEvent {
  public int atkid;
  public int comboidx;
  public int rdir;
  public int ddir;
  public int dpitch;
  public int dd;
  public int targetid = -1;
  public int attacker = -1;
  
  public static PlayerAttackEvent create(PlayerModel m, int id, int atkid, int comboidx, int rdir, int ddir, int dpitch, int dd) {
    PlayerAttackEvent e = new PlayerAttackEvent(m);
    e.id = id;
    e.atkid = atkid;
    // Keeps only the low 4 bits, 0 to 15, which is the room comboidx has in the packed block.
    e.comboidx = comboidx & 0x0f;
    e.rdir = rdir;
    e.ddir = ddir;
    e.dpitch = dpitch;
    e.dd = dd;
    return e;
  }  
  public static PlayerAttackEvent create(PlayerModel m, int id, int atkid, int comboidx, int rdir, int ddir, int dpitch, int dd,int target) {
    PlayerAttackEvent e = create(m, id, atkid, comboidx, rdir, ddir, dpitch, dd);
    e.targetid = target;
    return e;
  }
  public static PlayerAttackEvent create(PlayerModel m, int id, int atkid, int comboidx, int rdir, int ddir, int dpitch, int dd,int target,int attackerid) {
    PlayerAttackEvent e = create(m, id, atkid, comboidx, rdir, ddir, dpitch, dd,target);
    e.attacker = attackerid;
    return e;
  } 
  PlayerAttackEvent() { }  
  PlayerAttackEvent(PlayerModel m) { super(m); }
  
  public boolean hasPosition() { return true; }
  protected void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException {
    if(id ==  41)
    {
      atkid = in.readInt();
    }
    else if( id ==  128)
    {
      atkid = in.readByte() & 0xff;
      // The target id goes out plus one as an unsigned short, so -1 becomes 0 and ids up to 65534
      // survive.
      targetid = (in.readShort() &0xffff)-1;
    }else if( id ==  176)
    {
      atkid = in.readByte() & 0xff;
      attacker = (in.readShort() &0xffff)-1;
    }else  
    {
      atkid = in.readByte() & 0xff;
    }
    
    rdir = in.readByte();
    int packed = ((in.readByte() & 0xff) << 16) | (in.readShort() & 0xffff);
    comboidx = packed & 0x0f;
    ddir = ((packed >>> 4) & 0x7f) - 64;
    dpitch = ((packed >>> 11) & 0x3f) - 32;
    dd = packed >>> 17;
  }
  
  protected void encodeBody2(ObjectOutput out) throws IOException {
    if(id ==  41)
    {
      out.writeInt(atkid);
    }
    else if( id ==  128)
    {
      out.writeByte(atkid);
      out.writeShort(targetid+1);
    } 
    else if( id ==  176)
    {
      out.writeByte(atkid);
      out.writeShort(attacker+1);
    } 
    else
    {
      out.writeByte(atkid);
    }
    
    out.writeByte(rdir);
    // Layout: comboidx in bits 0-3, ddir+64 in bits 4-10 (range -64 to 63), dpitch+32 in bits
    // 11-16 (range -32 to 31) and dd in bits 17-23 (0 to 127); values outside these ranges wrap
    // under the masks. The top byte is sent first, then the low 16 bits.
    int packed = (comboidx & 0x0f) |
      ((ddir+64 & 0x7f) << 4) |
      ((dpitch+32 & 0x3f) << 11) |
      ((dd & 0x7f) << 17);
    out.writeByte(packed >>> 16);
    out.writeShort(packed);
  }
}
