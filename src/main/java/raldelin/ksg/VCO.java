/*
 * A single oscillator that plays a SoundBank wave slot with an envelope, transpose and key
 * scaling. Its phase is an integer sample position in pos plus a fraction in d. Both are
 * one-element arrays so SoundBank can advance them in place. With incframe false, the phase is put
 * back after rendering.
 */
package raldelin.ksg;

public class VCO {
	int wavidx;
	Modulator env;
	float tranpose;
	float keyscale;

	int pos[] = new int[1];
	double d[] = new double[1];

	public VCO() {
		env = new Modulator();
	}

	/**
	 * reg[c+3] holds a signed transpose in its low byte and a signed keyscale in its high byte,
	 * mapped to -8..8. A new wave index resets the phase.
	 */
	public void signal(short reg[], int c) {
		int oldwav = wavidx;
		wavidx = (reg[c]&255);
		env.signal((short)1, (short)32767, reg[c+1], reg[c+2]);
		tranpose = (byte)(reg[c+3]);
		keyscale = (byte)(reg[c+3]>>>8);
		keyscale /= 128.0f;
		keyscale *= 8.0f;
		if(oldwav != wavidx) { pos[0] = 0; d[0]=0.0; }
	}

	public void note(boolean b) {
		env.note(b);
		if(b) {
			pos[0] = 0;
			d[0] = 0;
		}
	}

	/**
	 * Only a negative keyscale attenuates, and more so at higher pitch; pitch 0 always gives 1.
	 */
	public double getKeyScale(float pitch) {
		if(keyscale < 0) {
			return 1.0/(1.0-pitch*pitch*0.00010850694444444444*keyscale);
		}
		return 1.0;
	}

	public boolean getWave(float pitch, float vol, int frames, float io[], int outoffs, boolean incframe) {
		return getWave(pitch, vol, vol, frames, io, outoffs, incframe);
	}

	public boolean getWave(float pitch, float vol, float tovol, int frames, float io[], int outoffs, boolean incframe) {
		int _pos = pos[0]; double _d = d[0];
		float ks = (float)getKeyScale(pitch+tranpose);
		// A negative volume means unit gain without key scaling.
		vol = vol < 0 ? 1.0f : vol*ks;
		tovol = tovol < 0 ? 1.0f : tovol*ks;
		boolean b = SoundBank.wav[wavidx].getWave(pitch+tranpose, vol, tovol, pos, d, frames, io, outoffs);
		if(!incframe) { pos[0] = _pos; d[0] = _d; }
		return b;
	}

	public boolean addWave(float pitch, float vol, int frames, float io[], int outoffs, boolean incframe) {
		return addWave(pitch, vol, vol, frames, io, outoffs, incframe);
	}

	public boolean addWave(float pitch, float vol, float tovol, int frames, float io[], int outoffs, boolean incframe) {
		int _pos = pos[0]; double _d = d[0];
		float ks = (float)getKeyScale(pitch+tranpose);
		boolean b = SoundBank.wav[wavidx].addWave(pitch+tranpose, vol*ks, tovol*ks, pos, d, frames, io, outoffs);
		if(!incframe) { pos[0] = _pos; d[0] = _d; }
		return b;
	}

	public void seek(float pitch, int frames) {
		SoundBank.wav[wavidx].seek(pitch+tranpose, frames, pos, d);
	}
}
