/*
 * Models one modulation source set up from four registers. Its type picks an ADSR envelope, a
 * rising ramp, an LFO shape or a ramp-driven switch, its dst picks which register field to change,
 * and amount scales the output. note() starts or releases the source, and cycle(frames) advances
 * its clock and recomputes val. modulateTrack and modulateDrumTrack add val times amount to a
 * register copy through clamped byte and word helpers. The expected order is signal, then note on
 * note events, then cycle for each block, then modulate.
 */
package raldelin.ksg;

import static java.lang.Math.PI;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

/**
 * モジュレーター。
 */
public class Modulator
{
	static final float LFO_SCALE = 2.4605922e-06f;
	static final float ADSR_SCALE = 0.0012f;
	/**
	 * This floor keeps every rate moving even at parameter 0; at that floor a full 0-to-1 change
	 * takes 125000 frames.
	 */
	static final float ADSR_OFFS = 2f / 250000;
	
	/**
	 * Type codes come from the low byte of the type register; cycle switches on them as literals.
	 */
	public static final int 
		MOD_NOP = 0x00,
		MOD_ADSR = 0x01,
		MOD_ADSR_REV = 0x02,
		MOD_LINEAR = 0x03,
		MOD_SIN = 0x04,
		MOD_SAW = 0x05,
		MOD_TRIANGLE = 0x06,
		MOD_PULSE = 0x07,
		MOD_RANDOM = 0x08,
		MOD_SWITCH1 = 0x09,
		MOD_SWITCH2 = 0x0A,
		MOD_VELOCITY = 0x0B,
		MOD_PITCH = 0x0C;
	public static final int
		TRMOD_NOP = 0,
		TRMOD_LEVEL = 1,
		TRMOD_PITCH = 2,
		TRMOD_SYNTHPARAM1 = 3,
		TRMOD_SYNTHPARAM2 = 4,
		TRMOD_NOISELEVEL = 5,
		TRMOD_NOISECOLOR = 6,
		TRMOD_CUTOFF = 7,
		TRMOD_RESONANCE = 8,
		TRMOD_PAN = 9,
		TRMOD_GRIDE = 10,
		TRMOD_ATTACK1 = 11,
		TRMOD_DECAY1 = 12,
		TRMOD_SUSTAIN1 = 13,
		TRMOD_ATTACK2 = 14,
		TRMOD_DECAY2 = 15,
		TRMOD_SUSTAIN2 = 16,
		TRMOD_MOD1_AMUONT = 17,
		TRMOD_MOD2_AMUONT = 18,
		TRMOD_MOD3_AMUONT = 19,
		TRMOD_MOD4_AMUONT = 20;
	/**
	 * Drum destinations repeat in groups of five registers, one group per drum.
	 */
	public static final int
		DRMOD_NOP = 0,
		DRMOD_LEVEL = 1,
		DRMOD_TUNE = 2,
		DRMOD_PAN = 3,
		DRMOD_NOISELEVEL = 4,
		DRMOD_NOISECOLOR = 5;
	
	public int type;
	public int dst;
	/** AMOUNT. -1.0f to 1.0f */
	public float amount;
	/** PARAMATER A,B,C,D. 0x00 to 0xFF */
	public int a, b, c, d;
	
	/** サイクルクロック */
	int clock;
	/**
	 * ADSR stage: 0 idle, 1 attack, 2 decay, 3 sustain, 4 release.
	 */
	int phase;
	/**
	 * Envelope and ramp types run 0 to 1 and LFO shapes run -1 to 1; pval is the hidden ramp
	 * behind the switch types.
	 */
	float val;
	float pval;
	
	/**
	 * クロック前進。
	 */
	public void cycle(int frames) {
		clock += frames;
		switch (type) {
		case 0x00:
			val = 0;
			break;
		case 0x01:
			val = adsr(frames);
			break;
		case 0x02:
			val = 1 - adsr(frames);
			break;
		case 0x03:
			val = linear(val, frames);
			break;
		case 0x04:
			// Phase in cycles is clock*a*LFO_SCALE, so the rate is proportional to a, and a = 0
			// holds the start value.
			val = delayval((float)sin((float)clock * a * LFO_SCALE * 2 * PI));
			break;
		case 0x05:
			// Saw: with t = 2*clock*a*LFO_SCALE, (1+t)%2-1 starts at 0 and wraps from 1 to -1 once
			// per cycle.
			val = delayval(((1 + (float)clock * a * 2 * LFO_SCALE) % 2) - 1);
			break;
		case 0x06:
			float t = 2f * clock * a * LFO_SCALE;
			// Triangle: t%2 = 0 gives -1 and t%2 = 1 gives 1.
			val = delayval(min(t % 2, 2 - t % 2) * 2 - 1);
			break;
		case 0x07:
			// Pulse: -1 for the first half of each cycle and 1 for the second.
			val = delayval((((float)clock * a * 2 * LFO_SCALE) % 2) - 1 > 0 ? 1 : -1);
			break;
		case 0x09:
			pval = linear(pval, frames);
			// Switch 1 gives 0 until the ramp reaches 1, then 1.
			val = pval >= 1 ? 1 : 0;
			break;
		case 0x0A:
			pval = linear(pval, frames);
			// Switch 2 gives 1 only while the ramp is in [0.5, 1).
			val = pval >= 1 ? 0 : pval >= 0.5f ? 1 : 0;
			break;
		}
	}
	
	/**
	 * Fades LFO output in from note start. c = 255 gives the floor rate, so full depth takes
	 * 125000 frames, and lower c is faster.
	 */
	private float delayval(float v) {
		if (c == 0) {
			return v;
		} else {
			float ic = (255 - c) / 255f;
			return v * min(1, clock * (
				ADSR_OFFS + ic*ic*ic*ic*ic * ADSR_SCALE));
		}
	}
	
	/**
	 * ADSRの値を計算し、フェーズを進める。
	 */
	float adsr(int frames) {
		float v = val;
		final float fa = a/255f;
		final float fb = b/255f;
		final float fc = c/255f;
		final float fd = d/255f;
		switch (phase) {
		case 1:
			// A
			v += frames * (fa*fa*fa*fa*fa * ADSR_SCALE + ADSR_OFFS);
			if (v >= 1) {
				v = 1;
				// D
				phase++;
				frames >>= 1; // 減衰速度半分
			} else {
				break;
			}
			// fall-through
		case 2:
			// D
			v -= frames * (fb*fb*fb*fb*fb * ADSR_SCALE + ADSR_OFFS);
			if (v <= fc) {
				v = fc;
				// S
				phase++;
			}
			break;
		case 3:
			// S
			v = c / 255f;
			break;
		case 4:
			// R
			v -= frames * (fd*fd*fd*fd*fd * ADSR_SCALE + ADSR_OFFS);
			if (v <= 0) {
				v = 0;
				// end
				phase = 0;
			}
			break;
		default:
			v = 0;
			break;
		}
		return v;
	}
	
	/**
	 * Rises at a rate set by a and stops at 1; it never falls.
	 */
	float linear(float v, int frames) {
		float rate = a/255f;
		return min(1, v + frames * (rate*rate*rate*rate*rate * ADSR_SCALE + ADSR_OFFS));
	}
	
	public void note(boolean on) {
		switch (type) {
		case 0x00:
			// noop
			break;
		case 0x01:
		case 0x02:
			// ADSR
			if (on) {
				phase = 1;
				// With a above 127 the attack starts partway up: a = 191 gives (64/128)^5 =
				// 0.03125, and a = 255 gives 1.
				val = max(0, (a - 127) / 128f);
				val *= val*val*val*val;
			} else {
				// Release only starts from a running envelope; d above 127 also drops the level at
				// once by ((d-127)/128)^5.
				phase = phase == 0 ? 0 : 4;
				float v = max(0, (d - 127) / 128f);
				v *= v*v*v*v;
				val = max(0, val - v);
			}
			break;
		case 0x03:
			// LINEAR
			if (on) {
				val = 0;
				clock = 0;
			}
			break;
		case 0x09:
		case 0x0A:
			if (on) {
				val = pval = 0;
				clock = 0;
			}
			break;
		default:
			// sin,saw,tri,sq: bが0ならクロックをクリア
			if (on && b <=0.5f) clock = 0;
			break;
		}
	}
	
	/**
	 * The type register holds type in its low byte and destination in its high byte; amount is
	 * signed, so 0x4000 gives about 0.5.
	 */
	public void signal(short typeDst, short amountReg, short paramsAB, short paramsCD) {
		type = typeDst & 0xFF;
		dst = (typeDst >>> 8) & 0xFF;
		amount = amountReg / (float)(Short.MAX_VALUE >> 0);
		a = paramsAB & 0xFF;
		b = (paramsAB >>> 8) & 0xFF;
		c = paramsCD & 0xFF;
		d = (paramsCD >>> 8) & 0xFF;
	}
	
	/**
	 * The mod helpers add and clamp; the byte variants replace one byte and keep the other. For
	 * example modHi8(0x7FEE, 64, 0, 255) gives 0xBFEE.
	 */
	public static short mod16(short reg, int mod, int min, int max) {
		int v = KSGMixer.clamp((reg&0xFFFF) + mod, min, max);
		return (short)v;
	}
	public static short mods16(short reg, int mod, int min, int max) {
		int v = KSGMixer.clamp((int)reg + mod, min, max);
		return (short)v;
	}
	public static short modHi8(short reg, int mod, int min, int max) {
		int v = KSGMixer.clamp(((reg >>> 8) & 0xFF) + mod, min, max);
		return (short)((reg & 0xFF) | (v << 8));
	}
	public static short modsHi8(short reg, int mod, int min, int max) {
		int v = KSGMixer.clamp((byte)(reg >>> 8) + mod, min, max);
		return (short)((reg & 0xFF) | (v << 8));
	}
	public static short modLo8(short reg, int mod, int min, int max) {
		int v = KSGMixer.clamp((reg & 0xFF) + mod, min, max);
		return (short)((reg & 0xFF00) | v);
	}
	
	public static short muls16(short reg, int mod) {
		int v = KSGMixer.clamp((int)reg * mod, -0x8000, 0x7FFF);
		return (short)v;
	}
	/**
	 * mod is fixed point with 256 meaning ×1, because the product is shifted right by 8; muls16
	 * has no shift.
	 */
	public static short mulHi8(short reg, int mod) {
		int v = KSGMixer.clamp(((reg >>> 8) & 0xFF) * mod >>> 8, 0, 255);
		return (short)((reg & 0xFF) | (v << 8));
	}
	public static short mulsHi8(short reg, int mod) {
		int v = KSGMixer.clamp((byte)(reg >>> 8) * mod >> 8, -128, 127);
		return (short)((reg & 0xFF) | (v << 8));
	}
	public static short mulLo8(short reg, int mod) {
		int v = KSGMixer.clamp((reg & 0xFF) * mod >>> 8, 0, 255);
		return (short)((reg & 0xFF00) | v);
	}
	
	public void modulateTrack(short[] reg) {
		float amt;
		switch (type) {
		case MOD_VELOCITY:
			amt = ((reg[0x26] >>> 8) & 0xFF) / 255f * amount;
			break;
		case MOD_PITCH:
			// Pitch-following depth: 0x27 is capped at 108*0x60 and scaled to 0..1.
			amt = min(reg[0x27]&0xFFFF, 108*0x60) / (float)(108*0x60) * amount;
			break;
		default:
			amt = getAmount();
			break;
		}
		modulateTrack(reg, dst, amt);
	}
	public static void modulateTrack(short[] reg, int dst, float amt) {
		// LEAD
		switch (dst) {
		case TRMOD_LEVEL:
			reg[0x23] = modLo8(reg[0x23], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_PITCH:
			// Signed square of amt times 24*0x60: amt 0.5 adds 576, and the result is clamped to
			// 0..96*0x60.
			reg[0x27] = mods16(reg[0x27],
				 (int)(((amt < 0) ? -1 : 1) * amt * amt * 24 * 0x60),
				0, 96*0x60);
			break;
		case TRMOD_SYNTHPARAM1:
			reg[0x09] = modLo8(reg[0x09], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_SYNTHPARAM2:
			reg[0x09] = modHi8(reg[0x09], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_NOISELEVEL:
			reg[0x0A] = modHi8(reg[0x0A], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_NOISECOLOR:
			reg[0x0B] = modLo8(reg[0x0B], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_CUTOFF:
			reg[0x0D] = modLo8(reg[0x0D], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_RESONANCE:
			reg[0x0D] = modHi8(reg[0x0D], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_PAN:
			reg[0x28] = modHi8(reg[0x28], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_GRIDE:
			reg[0x0E] = modHi8(reg[0x0E], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_ATTACK1:
			reg[0x01] = modLo8(reg[0x01], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_DECAY1:
			reg[0x01] = modHi8(reg[0x01], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_SUSTAIN1:
			reg[0x02] = modLo8(reg[0x02], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_ATTACK2:
			reg[0x05] = modLo8(reg[0x05], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_DECAY2:
			reg[0x05] = modHi8(reg[0x05], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_SUSTAIN2:
			reg[0x06] = modLo8(reg[0x06], (int)(amt * 255), 0, 255);
			break;
		case TRMOD_MOD1_AMUONT:
		case TRMOD_MOD2_AMUONT:
		case TRMOD_MOD3_AMUONT:
		case TRMOD_MOD4_AMUONT:
			// Amount registers sit three apart from 0x10: 0x10, 0x13, 0x16 and 0x19.
			reg[0x10 + (dst - TRMOD_MOD1_AMUONT) * 3] = 
				mods16(reg[0x10 + (dst - TRMOD_MOD1_AMUONT) * 3], 
					(int)(amt * 0x7FFF), -0x8000, 0x7FFF);
			break;
		}
	}
	
	public void modulateDrumTrack(short[] reg) {
		// Valid destinations are 1 to 40, eight groups of five.
		if (dst == 0 || dst > DRMOD_NOISECOLOR * 8) {
			return;
		}
		// ドラムごとに5レジスタ単位でオフセット
		int offs = (dst - 1) / 5 * 5;
		float amt = getAmount();
		switch (dst - offs) {
		case DRMOD_LEVEL:
			reg[offs] = modHi8(reg[offs], (int)(amt * 255), 0, 255);
			break;
		case DRMOD_TUNE:
			reg[offs + 1] = modLo8(reg[offs + 1], (int)(amt * 255), 0, 255);
			break;
		case DRMOD_PAN:
			reg[offs + 1] = modHi8(reg[offs + 1], (int)(amt * 255), 0, 255);
			break;
		case DRMOD_NOISELEVEL:
			reg[offs + 3] = modHi8(reg[offs + 3], (int)(amt * 255), 0, 255);
			break;
		case DRMOD_NOISECOLOR:
			reg[offs + 4] = modLo8(reg[offs + 4], (int)(amt * 255), 0, 255);
			break;
		}
	}
	
	public float getAmount() {
		return val * amount;
	}
}
