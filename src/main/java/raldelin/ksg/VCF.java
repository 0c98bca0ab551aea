/*
 * A resonant filter whose type, cutoff and resonance are set from registers. filter processes a
 * buffer in place, carrying five state values b0..b4 from one block to the next. When incframe is
 * false those values are restored afterwards, so the block is heard but the next one starts from
 * the same state. A type change clears the state.
 */
package raldelin.ksg;

public class VCF {

	public static final int VCF_BIPASS = 0;
	public static final int VCF_LOWPASS12 = 1;
	public static final int VCF_LOWPASS24 = 2;
	public static final int VCF_HIGHPASS = 3;
	public static final int VCF_BANDPASS = 4;

	int type;
	float cutoff, reso;
	float f, p, q;
	float b0,b1,b2,b3,b4;

	/**
	 * reg[c] low byte is the type. reg[c+1] low byte is cutoff and high byte is resonance, both
	 * scaled to 0..1.
	 */
	public void signal(short reg[], int c) {
		int oldtype = type;
		type = reg[c]&255;
		signalf((reg[c+1]&255)/255.0f, ((reg[c+1]>>>8)&255)/255.0f);
		if(oldtype != type) reset();
	}

	/**
	 * The stored cutoff is squared. For cutoff 0.5 that gives 0.25, then q=0.75, p=0.4, f=-0.2,
	 * and finally q=2.275*reso.
	 */
	public void signalf(float cutoff, float reso) {
		this.cutoff = cutoff;
		this.reso = reso;

		this.cutoff *= this.cutoff;
		q = 1.0f - this.cutoff;
		p = this.cutoff + 0.8f * this.cutoff * q;
		f = p + p - 1.0f;
		q = this.reso * (1.0f + 0.5f * q * (1.0f - q + 5.6f * q * q));
	}

	public void reset() {
		b4 = b3 = b2 = b1 = b0 = 0;
	}

	public void set(float b0, float b1, float b2, float b3, float b4) {
		this.b0 = b0; this.b1 = b1; this.b2 = b2; this.b3 = b3; this.b4 = b4;
	}

	public void filter(int frames, float io[], boolean incframe) {
		filter(frames, io, incframe, 0, 1, true);
	}

	/**
	 * frames becomes an end index, so samples offs, offs+step, ... below offs+frames are
	 * processed. autogain boosts the input more for low cutoff and high resonance.
	 */
	public void filter(int frames, float io[], boolean incframe, int offs, int step, boolean autogain) {
		float _b0 = b0, _b1 = b1, _b2 = b2, _b3 = b3, _b4 = b4;
		frames += offs;
		switch(type) {
		case VCF_BIPASS:
			return;
		case VCF_LOWPASS12:
			float in;
		{
			final float v = autogain ? 1.0f + (1.0f-(float)Math.pow(cutoff, 0.15f))*1.2f + reso*0.4f : 1.0f;
			// Resonance feeds b4 back into the input, which then passes four one-pole stages. The
			// 1.0e-24f offset keeps the states out of denormal range.
			for(int l = offs; l < frames; l+=step) {
				in = io[l]*v - q*b4 + 1.0e-24f;
				float t1 = b1;  b1 = (in + b0)*p - b1*f;
				float t2 = b2;  b2 = (b1 + t1)*p - b2*f;
				      t1 = b3;  b3 = (b2 + t2)*p - b3*f;
				                b4 = (b3 + t1)*p - b4*f;
				b0 = in;
				io[l] = b4;
			}
			break;
		}
		case VCF_LOWPASS24:
		{
			final float v = autogain ? 1.0f + (1.0f-(float)Math.pow(cutoff, 0.15f))*1.2f + reso*0.4f : 1.0f;
			final float _f = cutoff*1.16f;
			final float fb = reso*3.9f*(1.0f-0.15f*_f*_f);
			float in1 = b1, in2 = b2, in3 = b2, in4 = b3;
			for(int l = offs; l < frames; l+=step) {
				in  = io[l]*v-fb*b4+1.0e-24f;
				in *= 0.35013f*(_f*_f)*(_f*_f);
				   b1 = in + 0.3f*in1 + (1.0f-_f)*b1; in1 = in;
				   b2 = b1 + 0.3f*in2 + (1.0f-_f)*b2; in2 = b1;
				   b3 = b2 + 0.3f*in3 + (1.0f-_f)*b3; in3 = b2;
				   b4 = b3 + 0.3f*in4 + (1.0f-_f)*b4; in4 = b3;
				// Clamping b4 bounds the feedback loop.
				b4 = b4 < -1.0f ? -1.0f : b4 > 1.0f ? 1.0f : b4;
				io[l] = b4;
			}
			break;
		}
		case VCF_HIGHPASS:
		{
			final float v = 1.0f + cutoff*cutoff*0.8f;
			for(int l = offs; l < frames; l+=step) {
				in = io[l]*v - q*b4 + 1.0e-24f;
				float t1 = b1;  b1 = (in + b0)*p - b1*f;
				float t2 = b2;  b2 = (b1 + t1)*p - b2*f;
				      t1 = b3;  b3 = (b2 + t2)*p - b3*f;
				                b4 = (b3 + t1)*p - b4*f;
				b0 = in;
				// High-pass output is the input minus the low-pass result.
				io[l] = in-b4;
			}
			break;
		}
		case VCF_BANDPASS:
			for(int l = offs; l < frames; l+=step) {
				in = io[l]- q*b4 + 1.0e-24f;
				float t1 = b1;  b1 = (in + b0)*p - b1*f;
				float t2 = b2;  b2 = (b1 + t1)*p - b2*f;
				      t1 = b3;  b3 = (b2 + t2)*p - b3*f;
				                b4 = (b3 + t1)*p - b4*f;
				b0 = in;
				// Band-pass output is three times the difference of the last two stages.
				io[l] = 3.0f*(b3-b4);
			}
			break;
		}
		if(!incframe) {
			b0 = _b0; b1 = _b1; b2 = _b2; b3 = _b3; b4 = _b4;
		}
	}
}
