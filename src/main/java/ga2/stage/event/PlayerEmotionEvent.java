/*
 * Player emotion event carrying an emotion ID, a byte argument and an optional object argument.
 * Because it carries no position, only the encodeBody2 fields are written, and its random seed
 * uses only time, id and srcid.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.RaldelinUtil;

public class PlayerEmotionEvent extends PlayerEvent {
	/** 表情ID */
	public int emoid;
	/** 附加字节参数（默认取事件随机种子的低8位） */
	public int argb;
	/** 附加对象参数（可含文字与颜色） */
	public Object argv;

	public static PlayerEmotionEvent create(PlayerModel m, int emoid) {
		return create(m, emoid, null);
	}
	public static PlayerEmotionEvent create(PlayerModel m, int emoid, Object argv) {
		PlayerEmotionEvent e = new PlayerEmotionEvent(m);
		e.id = 48;
		e.emoid = emoid;
		// With no position the seed is time + id * srcid; for example, time 1000, id 48 and srcid
		// 3 give 1144, so argb is 1144 & 0xFF = 120.
		e.argb = e.getEvRandomSeed() & 0xFF;
		e.argv = argv;
		return e;
	}

	public PlayerEmotionEvent() {
	}
	public PlayerEmotionEvent(PlayerModel p) {
		super(p);
	}

	public boolean hasPosition() {
		return false;
	}

	protected void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException {
		int eid = in.readShort();
		// 0x4000位表示是否带有argv；最高位被置位时保留0x4000位
		emoid = (eid & 0x8000) != 0 ? eid | 0x4000 : eid & ~0x4000;
		argb = in.readByte() & 0xFF;
		if ((eid & 0x4000) != 0) argv =	in.readObject();
	}

	protected void encodeBody2(ObjectOutput out) throws IOException {
		// Only emoid values 0..0x3FFF, or negative ones down to -16384, round-trip; for example,
		// -1 is written as 0xBFFF, and decoding ORs 0x4000 back in to restore -1.
		int eid = (emoid & ~0x4000) | (argv != null ? 0x4000 : 0);
		out.writeShort(eid);
		out.writeByte(argb);
		if (argv != null) out.writeObject(argv);
	}

	public String paramString() {
		String s = "id=" + id + " emoid=" + emoid;
		if (argv instanceof Object[] && ((Object[])argv).length >= 2) {
			s += " text=" + RaldelinUtil.argv(argv, 0); //$NON-NLS-1$
			s += " color=" + RaldelinUtil.argv(argv, 1); //$NON-NLS-1$
		}
		return s;
	}
}
