/*
 * Event for a hit on a stage part, with id 64. The body packs HP as an unsigned short, hitscp and
 * hsflag as unsigned bytes, the hit direction as two angle bytes and the relative hit position as
 * three signed bytes.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * StagePartsAttacked事件<br>
 */
public class StagePartsAttackedEvent extends AmpedEvent {
	/** 攻击到物件时的体力 */
	public int HP;
	/** 影响方剧本ID */
	public int hitscp;
	public int hsflag;

	/** 受击向量 */
	public float vx, vy, vz;
	/** 被击者相对受击者的坐标位置 */
	public float hx, hy, hz;
	/** 命中效果ID */
	public int hitefx;

	public static StagePartsAttackedEvent create(int srcid, int HP, int hitscp, int hsflag, Vector3D v, Vector3D h, int hitefx) {
		StagePartsAttackedEvent e = new StagePartsAttackedEvent();
		e.id = 64;
		e.srcid = srcid;
		e.HP = HP;
		e.hitscp = hitscp;
		e.hsflag = hsflag;
		e.vx = v.x; e.vy = v.y; e.vz = v.z;
		e.hx = h.x; e.hy = h.y; e.hz = h.z;
		e.hitefx = hitefx;
		return e;
	}

	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		HP = in.readShort() & 0xFFFF;
		hitscp = in.readByte() & 0xFF;
		hsflag = in.readByte() & 0xFF;
		// v
		double hp = (in.readByte() / 128.0) * Math.PI;
		double vp = (in.readByte() / 128.0) * Math.PI;
		vx = (float)(Math.sin(hp) * Math.cos(vp));
		vy = (float)Math.sin(vp);
		vz = (float)(Math.cos(vp) * Math.cos(hp));
		// h
		hx = in.readByte() * (1.0f / 20.0f);
		hy = in.readByte() * (1.0f / 20.0f);
		hz = in.readByte() * (1.0f / 20.0f);
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeShort(HP);
		out.writeByte(hitscp);
		out.writeByte(hsflag);
		// v
		int hp = KMath.getHP(vx, vy, vz);
		// Bits 24..31 of the getHP result become the horizontal angle and bits 8..15 the vertical
		// one; writeByte keeps only the low 8 bits of each shift.
		out.writeByte(hp >>> 24);
		out.writeByte(hp >>> 8);
		// h
		out.writeByte((byte)(hx * 20));
		out.writeByte((byte)(hy * 20));
		out.writeByte((byte)(hz * 20));
	}
}
