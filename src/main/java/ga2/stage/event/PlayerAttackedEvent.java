/*
 * Reports that a player was hit. The body holds HP, attacker and hit scp as unsigned shorts, a
 * knockback direction as two angle bytes, a hit offset as three bytes, and then packed nibble
 * flags. Event id 166 also carries a flags byte and, when ADD_POSITION is set, a position offset.
 * The main method is a command-line check that runs a direction through the same angle encoding
 * and prints the original and rebuilt vectors.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class PlayerAttackedEvent extends PlayerEvent {
  public int HP;
  public int attacker;
  public int hitscp;
  public int hsflag;
  public int flowdmgcombo;
  public float vx,vy,vz;
  public float hx,hy,hz;
  public int hitefx;
  public int bk;
  public boolean finish;
  public static final int ADD_POSITION = 0x01;
  public static final int  POSITION_SWITCH = 0x01;
  public int flags;
  public float x_add,y_add,z_add;
  
  public static PlayerAttackedEvent create(PlayerModel m, int id, int HP, int attacker, int hitscp, Vector3D v, Vector3D h, int hitefx, int hsflag, int flowdmgcombo) {
    return create(m, id, HP, attacker, hitscp, v, h, hitefx, hsflag, flowdmgcombo, 0);
  }
  public static PlayerAttackedEvent create(PlayerModel m, int id, int HP, int attacker, int hitscp, Vector3D v, Vector3D h, int hitefx, int hsflag, int flowdmgcombo, int bk) {
    return create(m,id, HP, attacker, hitscp, v, h, hitefx, hsflag, flowdmgcombo, bk, false);
  }
  public static PlayerAttackedEvent create(PlayerModel m, int id, int HP, int attacker, int hitscp, Vector3D v, Vector3D h, int hitefx, int hsflag, int flowdmgcombo, int bk, boolean finish) {
    PlayerAttackedEvent e = new PlayerAttackedEvent(m);
    e.id = id;
    e.HP = HP;
    e.attacker = attacker;
    e.hitscp = hitscp;
    e.vx = v.x;
    e.vy = v.y;
    e.vz = v.z;
    e.hx = h.x;
    e.hy = h.y;
    e.hz = h.z;
    e.hitefx = hitefx;
    e.hsflag = hsflag;
    e.flowdmgcombo = flowdmgcombo;
    e.bk = bk;
    e.finish = finish;
    return e;
  }
  PlayerAttackedEvent() { }
  PlayerAttackedEvent(PlayerModel m) { super(m); }
  
  public boolean hasPosition() { return true; }
  protected void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException {
    HP = in.readShort() & 0xffff;
    attacker = in.readShort() & 0xffff;
    hitscp = in.readShort() & 0xffff;
    // Each angle byte is a signed fraction of half a turn, b/128 times pi, which gives steps of
    // about 1.4 degrees. Pitch is negated here, and the unit vector is rebuilt from heading and
    // pitch, so only the direction survives, not the length.
    double h = ((double)in.readByte() / 128) * Math.PI;
    double p = (-(double)in.readByte() / 128) * Math.PI;
    vx = (float)(Math.sin(h) * Math.cos(p));
    vy = (float)Math.sin(p);
    vz = (float)(Math.cos(p) * Math.cos(h));
    // Hit offsets are signed bytes in steps of 0.05, matching the times-20 scaling in encodeBody2,
    // so values from -6.4 to 6.35 survive.
    hx = in.readByte() * 0.05f;
    hy = in.readByte() * 0.05f;
    hz = in.readByte() * 0.05f;
    hitefx = in.readByte() & 0xff;
    // The low nibble is hsflag and the high nibble is flowdmgcombo, each 0 to 15.
    int t = in.readByte() & 0xff;
    hsflag = t & 0x0f;
    flowdmgcombo = t >>> 4;
    t = in.readByte() & 0xff;
    bk = t & 0x0f;
    finish = (t & (1<<4)) != 0;
    if(id == 166)
    {
      flags = in.readByte() & 0xff;
      if((flags & ADD_POSITION )!= 0)
      {
        // x and z use 20 bits each (a sign bit over a magnitude in steps of 0.001), and y uses 16
        // bits (steps of 0.002). The int holds x in its low 20 bits plus the low 12 bits of z, and
        // the trailing byte supplies z's top 8 bits. Example: an x_add of -0.25 arrives as
        // magnitude 250 with sign bit 0x80000.
        int v = in.readInt();
        int vxv = v & 0xfffff;
        int vyv = in.readShort(); 
        int vzv = (v >>> 20)|((in.readByte()&0xff)<<12);
        vyv &= 0xffff;
        x_add = (vxv&0x7ffff)*0.001f*((vxv&0x80000)!=0?-1:1);
        y_add = (vyv&0x7fff)*0.002f*((vyv&0x8000)!=0?-1:1);
        z_add = (vzv&0x7ffff)*0.001f*((vzv&0x80000)!=0?-1:1);        
      }
    }
  }
  
  protected void encodeBody2(ObjectOutput out) throws IOException {
    out.writeShort(HP);
    out.writeShort(attacker);
    out.writeShort(hitscp);
    int hp = KMath.getHP(vx, vy, vz);
    // writeByte keeps only the low 8 bits, so these two writes send bits 24-31 and bits 8-15 of
    // the KMath.getHP value as the heading and pitch bytes.
    out.writeByte(hp >>> 24);
    out.writeByte(hp >>> 8);
    out.writeByte((byte)(hx * 20));
    out.writeByte((byte)(hy * 20));
    out.writeByte((byte)(hz * 20));
    out.writeByte(hitefx);
    out.writeByte(hsflag & 0x0f | flowdmgcombo << 4);
    out.writeByte(bk & 0x0f | (finish ? (1<<4) : 0));
    if(id == 166)
    {
      out.writeByte(flags); 
      if((flags & ADD_POSITION )!= 0)
      {
        encodePos(x_add,y_add,z_add,out);
      }
    }
  }  
  
  public static void main(String[] args) {
    Vector3D v = new Vector3D(Float.parseFloat(args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2])).normalize();
    Vector3D dv = new Vector3D();
    
    int hp = KMath.getHP(v.x, v.y, v.z);
    byte bh,bp;
    bh = (byte)(hp >>> 24);
    bp = (byte)(hp >>> 8);
    System.out.println("h:"+bh+" p:"+bp);
    double h = ((double)bh / 128) * Math.PI;
    double p = ((double)bp / 128) * Math.PI;
    dv.x = (float)(Math.sin(h) * Math.cos(p));
    dv.y = -(float)Math.sin(p);
    dv.z = (float)(Math.cos(p) * Math.cos(h));
    System.out.println(v+" "+dv);
  }
}
