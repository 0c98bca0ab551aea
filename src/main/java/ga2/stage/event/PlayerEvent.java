/*
 * Abstract base for events tied to one player. The constructor snapshots the player's ID,
 * quantized position, facing, time and vertical velocity. The final encodeBody and decodeBody
 * handle the subclass body first. Then, only when hasPosition is true, they handle a compact block
 * holding position, time, direction and an optional vertical velocity.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import raldelin.geom.KMath;
import raldelin.io.StreamTool;

public abstract class PlayerEvent extends AmpedEvent {
	public int time;
	public float x, y, z;
	public float dir;
	public float vvy;

	PlayerEvent() {}
	PlayerEvent(PlayerModel p) {
		srcid = p.getID();
		x = KMath.quantize(p.pos.x, 1000);
		y = KMath.quantize(p.pos.y, 500);
		z = KMath.quantize(p.pos.z, 1000);
		dir = KMath.quantize(p.dir, 1000);
		time = p.getTime();
		vvy = KMath.quantize(p.v.y, 1000);
	}

	/**
	 * 根据时刻、事件ID、源ID以及位置生成随机种子<br>
	 * @param minlevel {@code true}时不使用位置信息
	 * @return 随机种子
	 */
	public int getEvRandomSeed(boolean minlevel) {
		// Position terms are rounded to hundredths, so x = 1.234 adds (int)123.9 = 123; minlevel
		// drops them, leaving the seed independent of position.
		if (hasPosition() && !minlevel)
			return time + id * srcid + (int)(x * 100 + 0.5F) + (int)(y * 100 + 0.5F) + (int)(z * 100 + 0.5F);
		else
			return time + id * srcid;
	}
	public int getEvRandomSeed() {
		return getEvRandomSeed(false);
	}

	public final void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
		decodeBody2(in);
		if (hasPosition()) {
			int ix = in.readInt();
			int iy = in.readShort() & 0xFFFF;
			int iz = in.readByte() & 0xFF;
			// The position takes 7 bytes: the int's low 20 bits are x and its high 12 bits are z's
			// low bits, the short is y, and the final byte holds z's high 8 bits.
			iz = (ix >>> 20) | iz << 12; ix &= 0xFFFFF;
			// Each coordinate is sign-and-magnitude, so x and z span ±524.287 in 0.001 steps and y
			// spans ±65.534 in 0.002 steps.
			x = ((ix & 0x7FFFF) * 0.001f) * ((ix & 0x80000) != 0 ? -1 : 1);
			y = ((iy & 0x7FFF) * 0.002f) * ((iy & 0x8000) != 0 ? -1 : 1);
			z = ((iz & 0x7FFFF) * 0.001f) * ((iz & 0x80000) != 0 ? -1 : 1);

			time = StreamTool.readPackedInt((InputStream)in);
			int dir = in.readShort() & 0xFFFF;
			this.dir = KMath.asFloat(dir & 0xFFFE, 1000); //$NON-NLS-1$
			// The low bit of the direction short flags that a vvy short follows, so the direction
			// itself is stored with that bit cleared.
			if ((dir & 0x1) != 0) {
				vvy = KMath.asFloat(in.readShort(), 1000); //$NON-NLS-1$
			}
		}
	}

	public final void encodeBody(ObjectOutput out) throws IOException {
		encodeBody2(out);
		if (hasPosition()) {
			encodePos(x, y, z, out);
			StreamTool.writePackedInt(time, (OutputStream)out);
			// A zero vertical velocity is not written, and the decoder then leaves vvy untouched.
			if (vvy == 0)
				out.writeShort(KMath.asInt(dir, 1000) & 0xFFFE); //$NON-NLS-1$
			else {
				out.writeShort(KMath.asInt(dir, 1000) | 1); //$NON-NLS-1$
				out.writeShort(KMath.asInt(vvy, 1000)); //$NON-NLS-1$
			}
		}
	}

	/** 指示此事件是否包含位置信息（和时间） */
	public abstract boolean hasPosition();
	protected abstract void decodeBody2(ObjectInput in) throws IOException, ClassNotFoundException;
	protected abstract void encodeBody2(ObjectOutput out) throws IOException;
}
