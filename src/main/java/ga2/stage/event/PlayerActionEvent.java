/*
 * Encodes one player action, chosen by id, with up to three option ints and a velocity vector.
 * decodeBody2 and encodeBody2 are mirror switches on id. option1 always goes first as one byte,
 * then each listed id adds its own fields, and unlisted ids carry nothing more. Any change to one
 * switch needs the same change in the other, or the receiver misreads the rest of the stream.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;

public class PlayerActionEvent extends PlayerEvent{
  public static final int ACTION_SCPON = 0x0021; //敵をSCPする 
  public static final int ACTION_SCPWALK = 0x0022; //SCPして歩く 
  public static final int ACTION_SCPGWALK = 0x0023; //SCPしてガードしながら歩く 
  public static final int ACTION_SCPJUMP = 0x0024; //SCPしてジャンプする 
  public static final int ACTION_SCPMOVE = 0x0025; //SCPして軌道スライドする 
  public static final int ACTION_SCPGMOVE = 0x0026; //SCPしてガードしながら軌道スライドする 
  public static final int ACTION_HOLD = 0x0027;
  public static final int ACTION_OPERATION_GENERATE = 0x00;
  public static final int ACTION_OPERATION_POSITION = 0x01;
  public static final int ACTION_OPERATION_RINGOUT  = 0x02;
  
	public int option1;
	public int option2;
	public int option3;
  public float vx,vy,vz;
  
  public static PlayerActionEvent create1(PlayerModel p,int id,int op1) {
    PlayerActionEvent e = new PlayerActionEvent(p);
    e.id = id;
    e.option1 = op1;
    return e;
  }
  public static PlayerActionEvent create2(PlayerModel p,int id,int op1,float vy) {
    PlayerActionEvent e = new PlayerActionEvent(p);
    e.id = id;
    e.option1 = op1;
    e.vy = vy;
    return e;
  }
  
  public static PlayerActionEvent create3(PlayerModel p,int id,int op1,float vx,float vy,float vz) {
    PlayerActionEvent e = new PlayerActionEvent(p);
    e.id = id;
    e.option1 = op1;
    e.vx = vx;
    e.vy = vy;
    e.vz = vz;
    return e;
  }
  
  PlayerActionEvent() { }
  PlayerActionEvent(PlayerModel p) { super(p); }
  
  public boolean hasPosition() { return true; }
  protected void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException {
		// option1 travels as one unsigned byte, 0 to 255. For ids 14 and 173, its top bit 0x80
		// decides whether option3 follows.
		option1 =in.readByte()&0xff ;
    switch (id) {
      case 11:
			case 12:
        option2 = StreamTool.readSignedPackedInt(in)     ; break;
      case 14:
        if (( option1 & 0x80) != 0) {
				  option3 = in.readByte()&0xff;
			  }
			  break;
			case 15:
			   vy = KMath.asFloat(in.readShort(),1000) ;
         break;
			case 22:
				// Id 22 packs the velocity into 32 bits: vx in bits 0-10, vy in bits 11-20 and vz
				// in bits 21-31, each as a sign bit over a magnitude in steps of 0.05. Example: vx
				// = -1.5 is sent as 30 with sign bit 0x400, giving 0x41E, and decodes as 30 * 0.05
				// negated, which is -1.5.
				int v = in.readInt();
				int vxv = v & 0x7ff;
				int vyv = (v >>> 11)&0x3ff;
        int vzv = (v >>> 21)&0x7ff;
        vx = (vxv&0x3ff)*0.05f*((vxv&0x400)!=0?-1:1);
        vy = (vyv&0x1ff)*0.05f*((vyv&0x200)!=0?-1:1);
        vz = (vzv&0x3ff)*0.05f*((vzv&0x400)!=0?-1:1);
				break;
			case 26:
			case 171:
      case 174:
				option3 = in.readByte()&0xff; break;
			case 27:
				// option2 is sent plus one, so -1 becomes 0 in the packed int; the minus one
				// restores it.
				option2 = StreamTool.readPackedInt(in) - 1; 
        break;
        
			case 28:
			case 175:
					option2 = StreamTool.readPackedInt(in) - 1;
					option3 = in.readByte()	&0xff;
					break;
			case 29:
				option2 = StreamTool.readSignedPackedInt(in);
				break;
      case 30:
        vy = KMath.asFloat(in.readShort(),1000) ;
        option2 = StreamTool.readPackedInt(in) - 1;
        break;    
      case 31:
        vy = KMath.asFloat(in.readShort(),1000) ;        
        break;
			case 172:
				option2 = StreamTool.readPackedInt(in) - 1;
				break;
			case 173:
				option2 = StreamTool.readPackedInt(in) - 1;
        if (( option1 & 0x80) != 0) {
				  option3 = in.readByte()&0xff;
			  }
				break;
      }
   }
  
  
  protected void encodeBody2(ObjectOutput out) throws IOException {
		out.writeByte(option1);

    switch (id) {
			case 11:
			case 12:
        StreamTool.writeSignedPackedInt( option2, out     )     ; break;
			case 14:
        if (( option1 & 0x80) != 0) {
				  out.writeByte(option3);
			  }
			  break;
			case 15:
				out.writeShort((short)KMath.asInt(vy,1000));        
				break;
			case 22:
        // Magnitudes are truncated to 0.05 steps and then masked, so vx and vz beyond 51.15, and
        // vy beyond 25.55, wrap around instead of clamping.
        int vxv = (int)(Math.abs(vx)*20) & 0x3ff | ((vx<0?0x400:0));
				int vyv = (int)(Math.abs(vy)*20) & 0x1ff | ((vy<0?0x200:0));
        int vzv = (int)(Math.abs(vz)*20) & 0x3ff | ((vz<0?0x400:0));
        int v = vxv |( vyv << 11) |(vzv << 21);
        out.writeInt(v);
				break;

      // Writes the same single byte as ids 26 and 171; the reader handles all three ids in one
      // case.
      case 174:
				out.writeByte(option3); 
				break;
			case 26:
			case 171:
				out.writeByte(option3); break;
			case 27:
				StreamTool.writePackedInt(option2+1, out); 
				break;
			case 28:
			case 175:
			  StreamTool.writePackedInt(option2+1, out); 
				out.writeByte(option3);
			break;
			case 29:
				StreamTool.writeSignedPackedInt(option2, out);
				break;
      case 30:
				// Id 30 writes vy as a short and then option2 plus one; the reader takes them in
				// this order.
				out.writeShort((short)KMath.asInt(vy,1000));
        StreamTool.writePackedInt(option2+1,out);
        break;
      case 31:
        out.writeShort((short)KMath.asInt(vy,1000));
        break;
			case 172:
				StreamTool.writePackedInt(option2+1, out); 
				break;
			case 173:
				StreamTool.writePackedInt(option2+1, out); 
        if (( option1 & 0x80) != 0) {
				  out.writeByte(option3);
			  }
				break;
		}
      
    }
}
