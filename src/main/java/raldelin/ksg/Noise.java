/*
 * Generates noise from two registers with a 17-bit shift register and a decaying envelope. note-on
 * seeds the register and resets the envelope. modulate adds noise to a mono buffer or blends it by
 * multiplication, keeping the register and clock only when incframe is set.
 */
package raldelin.ksg;

/**
 * ノイズエンジン。
 */
public class Noise
{
	/** ノイズのビット数 (reg[base]の下位4ビット) */
	public int bits;
	/** 乗算モード */
	public boolean mul;
	/** レベル 0-1 */
	public float level;
	/** シフトレジスタの更新間隔(クロック) */
	public int color;
	/** 減衰速度 */
	public float decay;
	/** 減衰カーブの指数 */
	public float decn;
	
	int bitmask, clock, shiftReg;
	float env;
	
	public void signal(short[] reg, int base) {
		bits = (reg[base + 0x00] >>> 0) & 0xF;
		mul = ((reg[base + 0x00] >>> 4) & 0xF) != 0;
		level = ((reg[base + 0x00] >>> 8) & 0xFF) / 255f;
		color = Math.min((reg[base + 0x01] >>> 0) & 0xFF, 254);
		// Squared so low settings give fine steps: 0 updates every frame and 254 every 255 frames.
		color = color * color / 254 + 1;
		decay = ((reg[base + 0x01] >>> 8) & 0xF) / 15f;
		// Takes the signed high nibble plus 8 over 8: nibble -8 gives 0, 0 gives 1 and 7 gives
		// 1.875.
		decn = ((((byte)(reg[base + 0x01] >>> 8) >> 4) + 8) & 0xF) / 8f;
		bitmask = (1 << bits) - 1;
	}
	
	public void note(boolean b) {
		if (b) {
			clock = 0;
			shiftReg = 0x3613D82;
			env = 1;
		}
	}
	
	public void skip(int c) { clock += c; }
	
	/**
	 * 乱数を生成し、outを変調する。
	 */
	public boolean modulate(float amp, int frames, float[] out, boolean incframe) {
		if (bits == 0 || level == 0) return false;
		
		if (env <= 0) return false;
		float lvc = 1f / bitmask * amp * level;
		float lv = lvc * (float)Math.pow(env, decn*decn);
		if (lv == 0) return false;
		// Envelope drop per frame; the top decay setting gives 0.001.
		float da = decay >= 1 ? 0.001f : (float)Math.pow(decay, 1.3) * 0.00026f;
		
		int x = shiftReg, clk = clock;
		for (int l=0; l<frames; l++) {
			if (clk % color == 0) {
				// 17ビットLFSR (タップ: 16, 13)
				x = (x << 1) | (+(x>>>16) & 1 ^ +(x>>>13) & 1 ^ 1);
				x &= 0x1FFFF;
			}
			// Maps the masked bits to -mask..mask, so the sample spans ±lv.
			float v = ((x & bitmask) * 2 - bitmask) * lv;
			out[l] = mul ? out[l] * v + out[l] * (1-lv) : out[l] + v;
			clk++;
			env = env < da ? 0 : env - da;
			lv = lvc * (float)Math.pow(env, decn*decn);
		}
		// Without incframe the shift register and clock rewind, though env has already advanced.
		if (incframe) {
			shiftReg = x;
			clock = clk;
		}
		return true;
	}
}
