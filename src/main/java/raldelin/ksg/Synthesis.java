/*
 * Turns register settings into one voice's oscillator signal, built from two VCOs in one of
 * several modes. signal decodes the mode and the parameters p1 and p2, and note(true) clears phase
 * and history. render first advances both envelopes, then sends a block of frames to the routine
 * for the mode, which writes into out. fmbuf keeps sample history between blocks, wpos and wd keep
 * a saved vco1 phase, and fbbuf keeps the last output for feedback. When incframe is false, a
 * block is rendered without advancing that saved state.
 */
package raldelin.ksg;

import java.util.Arrays;

public class Synthesis {
	public static final int FMBUF_SIZE = 2048;

	public VCO vco1, vco2;
	public int mode, p1, p2;
	float fmbuf[] = new float[FMBUF_SIZE*2];
	/**
	 * Static, so every Synthesis instance shares this scratch buffer of FMBUF_SIZE*6 floats.
	 */
	static final float buf[] = new float[FMBUF_SIZE*3*2];
	int curs;
	float oldpitch, fbbuf;
	float olda1, olda2;
	/**
	 * One-element holders shaped like VCO.pos and VCO.d, so the vco1 phase can be copied to and
	 * from them directly.
	 */
	int wpos[] = new int[1];
	double wd[] = new double[1];
	Vowel2 vow = new Vowel2();

	public Synthesis() {
		vco1 = new VCO();
		vco2 = new VCO();
	}

	/**
	 * reg[c..c+3] feed vco1, reg[c+4..c+7] feed vco2, and reg[c+8] holds the mode in its low byte.
	 * A mode change clears only that mode's state: history for modes 2, 3 and 6, the vowel filter
	 * for mode 7.
	 */
	public void signal(short reg[], int c) {
		int oldmode = mode;
		vco1.signal(reg, c);
		vco2.signal(reg, c+4);
		mode = reg[c+8]&0xff;
		p1 = reg[c+9]&0xff;
		// The short is sign-extended before the shift, so &0xff keeps just the high byte;
		// reg[c+9]=(short)0xAB12 gives p1=0x12, p2=0xAB.
		p2 = (reg[c+9]>>>8)&0xff;

		curs = 0;
		if(mode != oldmode) {
			switch(mode) {
			case 2: case 3: case 6:
				Arrays.fill(fmbuf, 0);
				break;
			case 7:
				vow.reset();
				break;
			}

			wpos[0] = 0;
			wd[0] = 0;
			fbbuf = 0;
		}
	}

	public void note(boolean b) {
		vco1.note(b);
		vco2.note(b);

		if(b) {
			Arrays.fill(fmbuf, 0);
			wpos[0] = 0;
			wd[0] = 0;
			oldpitch = -1.0f;
			fbbuf = 0.0f;
		}
	}

	/**
	 * Returns false without touching out when both envelopes were zero and still are. Mode 0
	 * zeroes out and returns false. Mode 1 returns what the VCOs report, and every other mode
	 * returns true.
	 */
	public boolean render(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1, a2;
		// The amounts from before cycling are kept so each routine can ramp its volume from the
		// old envelope value to the new one across the block.
		olda1 = vco1.env.getAmount();
		olda2 = vco2.env.getAmount();
		if(incframe) {
			vco1.env.cycle(frames);
			vco2.env.cycle(frames);
		}
		a1 = vco1.env.getAmount();
		a2 = vco2.env.getAmount();
		if(olda1 == 0.0f && olda2 == 0.0f &&
				a1 == 0.0f && a2 == 0.0f) return false;

		boolean active = true;
		switch(mode) {
		case 0:
			Arrays.fill(out, 0);
			return false;
		case 1:
		{
			// fp1 crossfades the two VCOs: p1=0 gives vco1 alone, p1=255 gives vco2 alone. p2
			// pulls them apart by up to one pitch unit each way.
			float fp1 = p1/255.0f;
			float detune = p2/255.0f;
			active = vco1.getWave(pitch-detune, level*olda1*(1.0f-fp1), level*a1*(1.0f-fp1),
					frames, out, 0, incframe);
			if(fp1 > 0.0f)
				active |= vco2.addWave(pitch+detune, level*olda2*fp1, level*a2*fp1,
						frames, out, 0, incframe);
			break;
		}
		case 2:
			fmrender(pitch, level, frames, out, incframe);
			break;
		case 3:
			fmdecalrender(pitch, level, frames, out, incframe);
			break;
		case 4:
			fmringrender(pitch, level, frames, out, incframe);
			break;
		case 5:
			unisonrender(pitch, level, frames, out, incframe);
			break;
		case 6:
			combrender(pitch, level, frames, out, incframe);
			break;
		case 7:
			vowrender(pitch, level, frames, out, incframe);
			break;
		}
		return active;
	}

	/**
	 * vco2's output acts as a sample displacement. Each output sample reads vco1's waveform from
	 * buf at FMBUF_SIZE+l shifted by that displacement plus feedback. buf holds maxscale samples
	 * of history before the block and maxscale of lookahead after it.
	 */
	private void fmrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1 = vco1.env.getAmount();
		float a2 = vco2.env.getAmount();
		// Depth halves per octave above pitch 57: at pitch 69 this is half its value at 57.
		double pow = Math.pow(2.0, (double)-(pitch-57.0f)/12.0f)*100.22727272727273*2.0/255.0;
		float scale = (float)(p1*a2*pow);
		float scale0 = (float)(p1*olda2*pow);
		float fbscale = (float)(p2*pow*0.33333);
		int maxscale = 2048;
		int maxframes = FMBUF_SIZE*2+frames+maxscale;

		vco2.getWave(pitch, scale0, scale, frames, out, 0, incframe);

		final float _p = pitch+vco1.tranpose;
		// With the pitch unchanged the phase stays continuous, so only frames new samples are
		// rendered after the 2*maxscale samples taken from fmbuf. The seeks leave vco1 advanced by
		// frames.
		if(_p == oldpitch) {
			vco1.seek(pitch, maxscale);
			vco1.getWave(pitch, 1.0f, frames, buf, maxscale+FMBUF_SIZE, incframe);
			vco1.seek(pitch, -maxscale);

			if(incframe) {
				wpos[0] = vco1.pos[0];
				wd[0] = vco1.d[0];
			}
			System.arraycopy(fmbuf, fmbuf.length-maxscale*2, buf, FMBUF_SIZE-maxscale, maxscale*2);
		}
		else if(incframe) {
			oldpitch = _p;
			vco1.pos[0] = wpos[0];
			vco1.d[0] = (double)wd[0];
			vco1.seek(pitch, -maxscale);
			vco1.getWave(pitch, 1.0f, frames+maxscale, buf, FMBUF_SIZE-maxscale, true);
			wpos[0] = vco1.pos[0];
			wd[0] = vco1.d[0];
			vco1.getWave(pitch, 1.0f, maxscale, buf, FMBUF_SIZE+frames, true);
			vco1.seek(pitch, -maxscale);
		}

		if(incframe) {
			// Keeps the window's last 2*maxscale samples, ending at FMBUF_SIZE+frames+maxscale, as
			// history for the next block.
			System.arraycopy(buf, FMBUF_SIZE-maxscale+frames, fmbuf, fmbuf.length-maxscale*2, maxscale*2);
		}

		// Linear volume ramp: olda1=0, a1=1, level=1 and frames=4 give 0, 0.25, 0.5, 0.75.
		double lva1 = level*olda1, dlv = (level*a1 - lva1)/frames;
		for(int l = 0; l < frames; l++) {
			double a = out[l] + fbbuf*fbscale;
			int c = KSGMixer.clamp(FMBUF_SIZE+l+(int)a, 0, maxframes);
			// Linear interpolation between neighbours: a=2.25 reads a quarter of the way from
			// buf[c] to buf[c+1].
			out[l] = (float)((buf[c]+(buf[c+1]-buf[c])*(a-(int)a))*lva1);
			fbbuf = out[l];
			lva1 += dlv;
		}
	}

	/**
	 * vco2's output is added to the phase of a sine at the note's pitch. When p2 is above 0,
	 * vco1's own wave is mixed in with weight p2/255. A volume of -1 makes getWave render at unit
	 * gain.
	 */
	private void fmdecalrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1 = vco1.env.getAmount();
		float a2 = vco2.env.getAmount();
		double pow = 0.04927988476219283;
		float scale = (float)(p1*a2*pow);
		float scale0 = (float)(p1*olda2*pow);
		vco2.getWave(pitch, scale0, scale, frames, out, 0, incframe);
		if(p2 > 0) vco1.getWave(pitch, -1.0f, frames, buf, 0, incframe);
		// Radians per sample at 44100 Hz with pitch 57 at 440 Hz, which is about 0.0627 and
		// doubles every 12 pitch units.
		double th = Math.pow(2.0, (pitch- 57.0)/12.0)*440.0*Math.PI*2.0/44100.0, d = wd[0];
		float fp = p2/255.0f;

		double ks = vco1.getKeyScale(pitch);
		double lva1 = level*olda1*ks, dlv = (level*a1*ks - lva1)/frames;
		for(int l = 0; l < frames; d += th, l++) {
			out[l] = (float)(Math.sin(d + out[l])*lva1);
			out[l] = buf[l]*fp*(float)lva1+out[l]*Math.min(1.0f, (1.0f-fp)+scale);
			lva1 += dlv;
		}
		// The sine phase is stored only when the block is committed.
		if(incframe) wd[0] = d;
	}

	/**
	 * Same as fmdecalrender, except vco1's wave multiplies the sine: out*(buf*fp + 1-fp). When p2
	 * is 0, buf is not refilled, but its weight fp is then 0.
	 */
	private void fmringrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1 = vco1.env.getAmount();
		float a2 = vco2.env.getAmount();
		double pow = 0.04927988476219283;
		float scale = (float)(p1*a2*pow);
		float scale0 = (float)(p1*olda2*pow);
		vco2.getWave(pitch, scale0, scale, frames, out, 0, incframe);
		if(p2 > 0) vco1.getWave(pitch, -1.0f, frames, buf, 0, incframe);
		double th = Math.pow(2.0, (pitch- 57.0)/12.0)*440.0*Math.PI*2.0/44100.0, d = wd[0];
		float fp = p2/255.0f;

		double ks = vco1.getKeyScale(pitch);
		double lva1 = level*olda1*ks, dlv = (level*a1*ks - lva1)/frames;
		for(int l = 0; l < frames; d += th, l++) {
			out[l] = (float)(Math.sin(d + out[l])*lva1);
			out[l] = out[l]*buf[l]*fp+out[l]*(1.0f-fp);
			lva1 += dlv;
		}
		if(incframe) wd[0] = d;
	}

	/**
	 * Mixes the VCOs as in mode 1 without detune, then shapes each sample with (1+k)x/(1+k|x|).
	 * For amt=0.5, k is 2 and x=0.5 becomes 0.75.
	 */
	private void wsrender(float pitch, float level, int frames, float out[], boolean incframe) {
		final float fp1 = p1/255.0f;
		final float amt = (p2/255.0f)*2.0f-1.0f;
		final float k = (2.0f*amt)/(1.0f-amt);
		float a1 = vco1.env.getAmount();
		float a2 = vco2.env.getAmount();
		vco1.getWave(pitch, level*olda1*(1.0f-fp1), level*a1*(1.0f-fp1), frames, out, 0, incframe);
		if(fp1 > 0.0f)
			vco2.addWave(pitch, level*olda2*fp1, level*a2*fp1, frames, out, 0, incframe);
		for(int l = 0; l < frames; l++) {
			float x = out[l];
			out[l] = (1.0f+k)*x/(1.0f+k*(x < 0.0f ? -x : x));
		}
	}

	/**
	 * Plays vco1 at 0.7 of the level plus 2 to 5 detuned copies at 0.4 each. The top two bits of
	 * p1 choose the row of unisonp, and p2 spreads the copies from 0.1 to 1.0 pitch units. Copies
	 * render with incframe false, and at the end vco1's phase is set to where the main pass left
	 * it, or back to its start.
	 */
	private void unisonrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a = vco1.env.getAmount()*level;
		float a0 = olda1*level;
		float p[] = unisonp[p1*4/256], pw = 0.1f+(p2/255.0f)*0.9f;
		int pos0 = vco1.pos[0], pos;
		double d0 = vco1.d[0], d;
		vco1.getWave(pitch, a0*0.7f, a*0.7f, frames, out, 0, true);
		pos = vco1.pos[0];
		d = vco1.d[0];
		for(int l = 0; l < p.length; l++) {
			double pmod = Math.pow(2.0, (double)(pw*p[l]/12.0));
			// Each copy starts at the block's start phase scaled by its pitch ratio, split into
			// integer pos and fractional d.
			vco1.pos[0] = (int)((pos0 + d0) * pmod);
			vco1.d[0] = (pos0 + d0) * pmod-vco1.pos[0];
			vco1.addWave(pitch+pw*p[l], a0*0.4f, a*0.4f, frames, out, 0, false);
		}
		if(incframe) { vco1.pos[0] = pos; vco1.d[0] = d; }
		else {
			vco1.pos[0] = pos0;
			vco1.d[0] = d0;
		}
	}

	/**
	 * Sums both VCOs at half volume, with no ramp across the block, then passes the sum through
	 * the vowel filter using p1 and p2 as 0..1 values.
	 */
	private void vowrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1 = vco1.env.getAmount()*level;
		float a2 = vco2.env.getAmount()*level;
		vco1.getWave(pitch, a1*0.5f, frames, out, 0, incframe);
		vco2.addWave(pitch, a2*0.5f, frames, out, 0, incframe);
		vow.filter(p1/255.0f, p2/255.0f, frames, out, incframe);
	}

	private void ringmodrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a1 = vco1.env.getAmount()*level;
		float a2 = vco2.env.getAmount();
		vco1.getWave(pitch, a1, frames, out, 0, incframe);
		vco2.getWave(pitch, 1.0f, frames, buf, 0, incframe);
		float fp = (p1/255.0f)*a2, dfp = ((p1/255.0f)*a2-fp)/frames;
		for(int l = 0; l < frames; l++) {
			out[l] = out[l]*buf[l]*fp+out[l]*(1.0f-fp);
			fp += dfp;
		}
	}

	/**
	 * Detune offsets, in units of pw, for 2, 3, 4 or 5 copies.
	 */
	public final static float unisonp[][] = {
			{ -1,1 },
			{ -1, 0.5f,  1},
			{ -1,-0.5f,  0.5f, 1},
			{ -1,-0.6f, -0.3f, 0.6f, 1}
	};

	/**
	 * Feedback comb over vco1 at half volume. fb is at most 255/260, about 0.98. The delay comes
	 * from pitch and p2 and is at least 1 sample.
	 */
	private void combrender(float pitch, float level, int frames, float out[], boolean incframe) {
		float a = vco1.env.getAmount()*level;
		float fb = p1/260.0f;
		// Example: p2=0 at pitch 69 gives 2^0=1, so (int)(44100/440)=100 samples.
		int comboffs = (int)(44100.0/Math.pow(2.0, (pitch+(p2*24.0/255.0-12.0)-57.0+(p2*48/255))/12.0)/440.0);
		int _curs = curs;
		comboffs = Math.max(1, comboffs);

		vco1.getWave(pitch, a, frames, out, 0, incframe);
		// comb delay line lives in the first 512 samples of fmbuf
		for(int l = 0; l < frames; l++) {
			_curs = _curs == 0 ? 511 : _curs-1;
			out[l] = out[l]*0.5f+fmbuf[(_curs+comboffs)&0x1ff]*fb;
			fmbuf[_curs] = out[l];
		}
		if(incframe) curs = _curs;
	}
}
