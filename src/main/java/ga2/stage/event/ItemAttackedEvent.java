/*
 * Reports a hit on an item: its new HP, a hit script and a flag, a direction vector, a hit offset
 * and an effect id. The direction is packed into two angle bytes and the offset into three scaled
 * bytes, so the values that come back are approximate.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

public class ItemAttackedEvent extends AmpedEvent {
	
	public int HP;
	
	public int hitscp;
	
	public int hsflag;
	
	
	public float vx;
	
	public float vy;
	
	public float vz;
	
	public float hx;
	
	public float hy;
	
	public float hz;
	
	public int hitefx;

	public static ItemAttackedEvent create(int srcid,int HP,int hitscp,int hsflag,Vector3D v,Vector3D h,int hitefx) {
		ItemAttackedEvent e = new ItemAttackedEvent();
		e.id = 68;
		e.srcid = srcid;
		e.HP = HP;
		e.hitscp = hitscp;
		e.hsflag = hsflag;
		e.vx = v.x;
		e.vy = v.y;
		e.vz = v.z;
		e.hx = h.x;
		e.hy = h.y;
		e.hz = h.z;
		e.hitefx = hitefx;
		return e;
	}
	
	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// HP is unsigned 16 bits (0 to 65535); hitscp and hsflag are unsigned bytes.
		HP = in.readShort() & 0xffff;
		hitscp = in.readByte() & 0xff;
		hsflag = in.readByte() & 0xff;
		// Each angle byte maps to -PI up to just under PI; for example, 64 gives PI/2. The unit
		// vector is rebuilt from heading h and pitch p.
		double h = in.readByte()/128.0*Math.PI;
		double p = in.readByte()/128.0*Math.PI;
		vx = (float)(Math.sin(h)*Math.cos(p));
		vy = (float)(Math.sin(p));
		vz = (float)(Math.cos(p)*Math.cos(h));
		// Offsets come back in steps of 0.05 within about -6.4 to 6.35. For example, 1.0 is sent
		// as 20 and read as 1.0.
		hx = in.readByte()*0.05f;
		hy = in.readByte()*0.05f;
		hz = in.readByte()*0.05f;
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeShort(HP);
		out.writeByte(hitscp);
		out.writeByte(hsflag);
		int hp = KMath.getHP(vx, vy, vz);
		// writeByte keeps the low 8 bits, so this sends bits 24-31 and then bits 8-15 of getHP's
		// result, which decodeBody reads as heading and pitch.
		out.writeByte(hp>>>24);
		out.writeByte(hp>>>8);
		out.writeByte((byte)(hx*20));
		out.writeByte((byte)(hy*20));
		out.writeByte((byte)(hz*20));
	}

}
