/*
 * Renders audio into float buffers from sampled and synthetic waveforms that all share one calling
 * convention. Each getWave overwrites, and each addWave mixes, frames samples into out from
 * outoffs on, ramping the gain linearly from vol toward tovol. Both read and write a playback
 * position split into an integer part in ioc[0] and a fraction in iod[0], so consecutive calls
 * continue where the last one stopped. Pitch is a note number where 57 is 440 Hz, and output runs
 * at 44.1 kHz. Composite waves drive their parts through the same position arrays, saving and
 * restoring them so the caller sees only the first part's progress.
 */
package raldelin.ksg;

public abstract class Wave implements Cloneable {

	/**
	 * Constant-gain form of the ramping call below, passing vol as both the start and the end
	 * gain.
	 */
	public boolean getWave(float pitch, float vol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
		return getWave(pitch, vol, vol, ioc, iod, frames, out, outoffs);
	}
	
	public boolean addWave(float pitch, float vol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
		return addWave(pitch, vol, vol, ioc, iod, frames, out, outoffs);
	}
	
	/**
	 * Note number at which the wave plays at its native rate; DoubleWave uses it to relate the
	 * speeds of its two parts.
	 */
	abstract public float getBasePitch();
	
	/**
	 * False is produced only by PCM.getWave, for a one-shot sample already past loopend; wrappers
	 * pass on their first part's result.
	 */
	abstract public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs);
	
	abstract public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs);
	
	/**
	 * Advances the position in ioc/iod by frames output frames at the given pitch without
	 * rendering anything.
	 */
	abstract public void seek(float pitch, int frames, int[] ioc, double[] iod);
	
	/**
	 * A shallow copy, so arrays and sub-waves are shared with the clone; null is returned only if
	 * cloning throws.
	 */
	public Wave clone() {
		try {
			return (Wave)super.clone();
		} catch (Exception ex) {return null;}
	}
	
	// Note number (A4 = 57) of a waveform whose period is the given number of frames at 44.1 kHz.
	public static double getBasePitch(double frames) {
		// Example: frames = 100 gives 441 Hz, about 0.04 semitone above 57.
		return Math.log(44100.0 / (440.0 * frames)) / Math.log(2) * 12.0 + 57;
	}
	
	/**
	 * Plays 16-bit samples with linear interpolation, at a speed set by pitch relative to
	 * basepitch and by the sample rate freq.
	 */
	public static class PCM extends Wave {

		public short[] wav;
		/**
		 * Loop bounds as sample indices. For one-shot playback, loopend is also where the sound
		 * ends; with loopstart 0, the range 0..loopend-1 repeats.
		 */
		public int loopstart, loopend;
		public float freq = 44100.0f;
		public float basepitch;
		/**
		 * When set, playback runs out at loopend instead of looping.
		 */
		public boolean oneshot;
		
		public float getBasePitch() {
			return basepitch;
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			// Samples advanced per output frame. Example: pitch 12 above basepitch with freq 22050
			// gives 2 * 0.5 = 1.
			double spd = Math.pow(2, (pitch - basepitch) / 12.0) * (freq / 44100.0);
			int c = ioc[0];
			double d = iod[0];
			// Scales 16-bit values to roughly -1..1.
			vol /= 32767.0f;
			tovol /= 32767.0f;
			// Per-frame gain step, so the gain reaches tovol after frames steps.
			float dvol = (tovol - vol) / frames;
			// frames becomes the exclusive end index in out.
			frames += outoffs;
			if (oneshot) {
				// A one-shot already at or past its end writes nothing, leaves out untouched and
				// reports false.
				if (c >= loopend) return false;
				for(int l = outoffs; l < frames; l++) {
					// Past loopend a sample reads as 0, so the last frames interpolate toward
					// silence.
					float s1 = c < loopend ? wav[c] : 0, s2 = c + 1 < loopend ? wav[c + 1] : 0;
					out[l] = (float)(s1 + (s2 - s1) * d) * vol;
					// Moves the whole part of d + spd into c and keeps the rest in d. Example: d =
					// 0.7 and spd = 1.5 give c += 2 and d = 0.2.
					c += (int)(d + spd);
					d = d + spd - (int)(d + spd);
					vol += dvol;
				}
			} else {
				// Whole-sample loop: the index is taken modulo loopend only when read, and c
				// itself keeps growing.
				if (loopstart == 0) {
					for(int l = outoffs; l < frames; l++) {
						float s1 = wav[c % loopend], s2 = wav[(c + 1) % loopend];
						out[l] = (float)(s1 + (s2 - s1) * d) * vol;
						c += (int)(d + spd);
						d = d + spd - (int)(d + spd);
						vol += dvol;
					}
				} else {
					int looplen = loopend - loopstart;
					// c is made relative to loopstart, so negative values address the part before
					// the loop. Example: loopstart 100, loopend 200 and c 250 give 150, read as
					// wav[100 + 50].
					c -= loopstart;
					for(int l = outoffs; l < frames; l++) {
						// For c = -1, s2 reads (0 % looplen), which is wav[loopstart], the first
						// loop sample.
						float s1 = wav[loopstart + (c < 0 ? c : c % looplen)], s2 = wav[loopstart + (c < -1 ? c + 1 : (c + 1) % looplen)];
						out[l] = (float)(s1 + (s2 - s1) * d) * vol;
						c += (int)(d + spd);
						d = d + spd - (int)(d + spd);
						vol += dvol;
					}
					// Restores the absolute position before storing it.
					c += loopstart;
				}
			}
			// Stores the unwrapped position for the next call.
			ioc[0] = c;
			iod[0] = d;
			return true;
		}
		
		/**
		 * Same stepping as getWave, but mixes into out.
		 */
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double spd = Math.pow(2, (pitch - basepitch) / 12.0) * (freq / 44100.0);
			int c = ioc[0];
			double d = iod[0];
			vol /= 32767.0f;
			tovol /= 32767.0f;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			// Unlike getWave, there is no end check here: past loopend both samples read 0, so the
			// call adds silence and still returns true.
			if (oneshot) {
				for(int l = outoffs; l < frames; l++) {
					float s1 = c < loopend ? wav[c] : 0, s2 = c + 1 < loopend ? wav[c + 1] : 0;
					out[l] += (float)(s1 + (s2 - s1) * d) * vol;
					c += (int)(d + spd);
					d = d + spd - (int)(d + spd);
					vol += dvol;
				}
			} else {
				if (loopstart == 0) {
					for(int l = outoffs; l < frames; l++) {
						float s1 = wav[c % loopend], s2 = wav[(c + 1) % loopend];
						out[l] += (float)(s1 + (s2 - s1) * d) * vol;
						c += (int)(d + spd);
						d = d + spd - (int)(d + spd);
						vol += dvol;
					}
				} else {
					int looplen = loopend - loopstart;
					c -= loopstart;
					for(int l = outoffs; l < frames; l++) {
						float s1 = wav[loopstart + (c < 0 ? c : c % looplen)], s2 = wav[loopstart + (c < -1 ? c + 1 : (c + 1) % looplen)];
						out[l] += (float)(s1 + (s2 - s1) * d) * vol;
						c += (int)(d + spd);
						d = d + spd - (int)(d + spd);
						vol += dvol;
					}
					c += loopstart;
				}
			}
			ioc[0] = c;
			iod[0] = d;
			return true;
		}
		
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			double d = frames * Math.pow(2, (pitch - basepitch) / 12.0) * (freq / 44100.0);
			// Clamped at 0, so a negative frames count rewinds no further than the first sample.
			double p = Math.max(0.0, ioc[0] + iod[0] + d);
			ioc[0] = (int)p;
			iod[0] = p - ioc[0];
		}
		
	}
	
	/**
	 * Plays a stack of PCM levels, crossfading between two adjacent levels chosen by pitch, while
	 * keeping the position in level-0 sample units.
	 */
	public static class MipMapPCM extends Wave {

		/**
		 * Level k is addressed at the level-0 position shifted right by k * (int)(mipd / 12) bits.
		 */
		public PCM[] pcm;
		/**
		 * At or below this pitch, only level 0 plays.
		 */
		public float mipbase;
		/**
		 * Semitones of pitch per level step.
		 */
		public float mipd = 12.0f;
		
		public float getBasePitch() {
			return pcm[0].basepitch;
		}
		
		/**
		 * Maps the level-0 position c + d to a level shifted by bits. The low bits are moved into
		 * the fraction. Example: c=13, d=0.5 and a shift of 2 give 3 and (0.5+1)/4 = 0.375.
		 * 3.375 * 4 = 13.5.
		 */
		private static void toLevel(int c, double d, int bits, int[] ioc, double[] iod) {
			ioc[0] = c >> bits;
			iod[0] = (d + (c & ((1 << bits) - 1))) / (1 << bits);
		}

		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			// Low pitches go straight to level 0, whose position units are the caller's.
			if (pitch <= mipbase) {
				return pcm[0].getWave(pitch, vol, tovol, ioc, iod, frames, out, outoffs);
			}
			int c = ioc[0];
			double d = iod[0];
			// Example: mipbase 60, mipd 12 and pitch 78 give i = 1, s = 1 and w = 0.5, so levels 1
			// and 2 each get half the gain, at pitches 66 and 54.
			int i = (int)((pitch - mipbase) / mipd);
			int s = (int)(mipd / 12.0f);
			float w = (pitch - mipbase) / mipd - i;
			// Beyond the last pair, the top level plays alone at full gain; with two levels, the
			// example above plays level 1 at pitch 66.
			if (i >= pcm.length - 1) {
				i = pcm.length - 1;
				toLevel(c, d, i * s, ioc, iod);
				// Lowering the pitch by mipd per level divides the speed by 2^(mipd*i/12). This
				// matches the i*s-bit position shift when mipd is a multiple of 12 and the levels
				// share basepitch and freq.
				pcm[i].getWave(pitch - mipd * i, vol, tovol, ioc, iod, frames, out, outoffs);
			} else {
				toLevel(c, d, i * s, ioc, iod);
				// The lower level writes and the upper level mixes on top, with weights 1 - w and
				// w summing to the full gain.
				pcm[i].getWave(pitch - mipd * i, vol * (1 - w), tovol * (1 - w), ioc, iod, frames, out, outoffs);
				toLevel(c, d, (i + 1) * s, ioc, iod);
				pcm[i + 1].addWave(pitch - mipd * (i + 1), vol * w, tovol * w, ioc, iod, frames, out, outoffs);
			}
			// The levels' own updated positions are discarded; the next position is rebuilt in
			// level-0 units from the saved c and d at level 0's speed, and true is returned
			// whatever the levels reported.
			double spd = Math.pow(2, (pitch - pcm[0].basepitch) / 12.0f);
			double _d = d + frames * spd * (pcm[0].freq / 44100.0);
			ioc[0] = c + (int)_d;
			iod[0] = _d - (int)_d;
			return true;
		}
		
		/**
		 * Mixing form of getWave, in which the lower level also adds.
		 */
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			if (pitch <= mipbase) {
				return pcm[0].addWave(pitch, vol, tovol, ioc, iod, frames, out, outoffs);
			}
			int c = ioc[0];
			double d = iod[0];
			int i = (int)((pitch - mipbase) / mipd);
			int s = (int)(mipd / 12.0f);
			float w = (pitch - mipbase) / mipd - i;
			if (i >= pcm.length - 1) {
				i = pcm.length - 1;
				// Here each level is shifted by i * s bits, i.e. s octaves per level, as in
				// getWave.
				toLevel(c, d, i * s, ioc, iod);
				pcm[i].addWave(pitch - mipd * i, vol, tovol, ioc, iod, frames, out, outoffs);
			} else {
				toLevel(c, d, i * s, ioc, iod);
				pcm[i].addWave(pitch - mipd * i, vol * (1 - w), tovol * (1 - w), ioc, iod, frames, out, outoffs);
				toLevel(c, d, (i + 1) * s, ioc, iod);
				pcm[i + 1].addWave(pitch - mipd * (i + 1), vol * w, tovol * w, ioc, iod, frames, out, outoffs);
			}
			double spd = Math.pow(2, (pitch - pcm[0].basepitch) / 12.0f);
			double _d = d + frames * spd * (pcm[0].freq / 44100.0);
			ioc[0] = c + (int)_d;
			iod[0] = _d - (int)_d;
			return true;
		}
		
		/**
		 * Seeking only level 0 is enough, because the stored position is kept in level-0 units.
		 */
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			pcm[0].seek(pitch, frames, ioc, iod);
		}
		
	}
	
	/**
	 * Sine oscillator whose position is its phase in radians.
	 */
	public static class Sin extends Wave {

		public float getBasePitch() {
			return 48.0f;
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			// Radians per frame, 2π f / 44100 with f = 440 * 2^((pitch-57)/12); pitch 57 gives
			// about 0.0627.
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * Math.PI * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				out[l] = (float)Math.sin(d) * vol;
				d += len;
				vol += dvol;
			}
			// The phase is stored unwrapped, as a whole part plus a fraction.
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * Math.PI * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				out[l] += (float)Math.sin(d) * vol;
				d += len;
				vol += dvol;
			}
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			double d = ioc[0] + iod[0] + frames * Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * Math.PI * 2.0 / 44100.0;
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
		}
		
	}
	
	/**
	 * Layers two waves: the first at the given pitch and the second code2 semitones higher, with
	 * gains lv1 and lv2.
	 */
	public static class DoubleWave extends Wave {

		Wave wav1, wav2;
		double code2, codescale2;
		float lv1, lv2;
		
		public DoubleWave(Wave w1, float v1, Wave w2, float v2, double c2) {
			this.wav1 = w1;
			this.lv1 = v1;
			this.wav2 = w2;
			this.lv2 = v2;
			this.code2 = c2;
			// Ratio that maps wav1 positions to wav2 positions, valid as far as both advance by
			// 2^((pitch - basepitch)/12) per frame at the same rate. Example: code2 12 with equal
			// base pitches gives 2, an octave up.
			this.codescale2 = Math.pow(2.0, (this.code2 - this.wav2.getBasePitch() + this.wav1.getBasePitch()) / 12.0);
		}
		
		public float getBasePitch() {
			return wav1.getBasePitch();
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			int c0 = ioc[0];
			double d0 = iod[0];
			boolean ret = wav1.getWave(pitch, vol * lv1, tovol * lv1, ioc, iod, frames, out, outoffs);
			// wav1's advanced position is what the caller gets back at the end.
			int c1 = ioc[0];
			double d1 = iod[0];
			// wav2 starts from wav1's starting position scaled, so it keeps no state of its own
			// across calls.
			ioc[0] = (int)((c0 + d0) * codescale2);
			iod[0] = (c0 + d0) * codescale2 - ioc[0];
			// Always addWave, so wav2 mixes over wav1 whether this call writes or adds; its return
			// value is ignored.
			wav2.addWave(pitch + (float)code2, vol * lv2, tovol * lv2, ioc, iod, frames, out, outoffs);
			ioc[0] = c1;
			iod[0] = d1;
			return ret;
		}
		
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			int c0 = ioc[0];
			double d0 = iod[0];
			boolean ret = wav1.addWave(pitch, vol * lv1, tovol * lv1, ioc, iod, frames, out, outoffs);
			int c1 = ioc[0];
			double d1 = iod[0];
			ioc[0] = (int)((c0 + d0) * codescale2);
			iod[0] = (c0 + d0) * codescale2 - ioc[0];
			wav2.addWave(pitch + (float)code2, vol * lv2, tovol * lv2, ioc, iod, frames, out, outoffs);
			ioc[0] = c1;
			iod[0] = d1;
			return ret;
		}
		
		/**
		 * Only wav1 moves, since wav2's position is derived from it on each call.
		 */
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			wav1.seek(pitch, frames, ioc, iod);
		}
		
	}
	
	public static class TriWave extends Wave {

		Wave wav1, wav2, wav3;
		double code2, codescale2, code3, codescale3;
		float lv1, lv2, lv3;
		
		public TriWave(Wave w1, float v1, Wave w2, float v2, double c2, Wave w3, float v3, double c3) {
			this.wav1 = w1;
			this.lv1 = v1;
			this.wav2 = w2;
			this.lv2 = v2;
			this.code2 = c2;
			// Unlike DoubleWave, these ratios use only the semitone offsets and ignore the base
			// pitches; code2 = 7 gives about 1.498.
			this.codescale2 = Math.pow(2.0, this.code2 / 12.0);
			this.wav3 = w3;
			this.lv3 = v3;
			this.code3 = c3;
			this.codescale3 = Math.pow(2.0, this.code3 / 12.0);
		}
		
		public float getBasePitch() {
			return wav1.getBasePitch();
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			int c0 = ioc[0];
			double d0 = iod[0];
			boolean ret = wav1.getWave(pitch, vol * lv1, tovol * lv1, ioc, iod, frames, out, outoffs);
			int c1 = ioc[0];
			double d1 = iod[0];
			ioc[0] = (int)((c0 + d0) * codescale2);
			iod[0] = (c0 + d0) * codescale2 - ioc[0];
			wav2.addWave(pitch + (float)code2, vol * lv2, tovol * lv2, ioc, iod, frames, out, outoffs);
			ioc[0] = (int)((c0 + d0) * codescale3);
			iod[0] = (c0 + d0) * codescale3 - ioc[0];
			wav3.addWave(pitch + (float)code3, vol * lv3, tovol * lv3, ioc, iod, frames, out, outoffs);
			ioc[0] = c1;
			iod[0] = d1;
			return ret;
		}
		
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			int c0 = ioc[0];
			double d0 = iod[0];
			boolean ret = wav1.addWave(pitch, vol * lv1, tovol * lv1, ioc, iod, frames, out, outoffs);
			int c1 = ioc[0];
			double d1 = iod[0];
			ioc[0] = (int)((c0 + d0) * codescale2);
			iod[0] = (c0 + d0) * codescale2 - ioc[0];
			wav2.addWave(pitch + (float)code2, vol * lv2, tovol * lv2, ioc, iod, frames, out, outoffs);
			ioc[0] = (int)((c0 + d0) * codescale3);
			iod[0] = (c0 + d0) * codescale3 - ioc[0];
			wav3.addWave(pitch + (float)code3, vol * lv3, tovol * lv3, ioc, iod, frames, out, outoffs);
			ioc[0] = c1;
			iod[0] = d1;
			return ret;
		}
		
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			wav1.seek(pitch, frames, ioc, iod);
		}
		
	}
	
	/**
	 * Sawtooth whose position is counted in half-periods, so one cycle spans 2 units.
	 */
	public static class Saw extends Wave {

		public float getBasePitch() {
			return 48.0f;
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			// 2f / 44100 units per frame, with f = 440 * 2^((pitch-57)/12).
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				// (d + 1) % 2 - 1 rises from -1 to 1 each cycle: d 0 gives 0, d 0.5 gives 0.5, and
				// at d 1 it jumps to -1.
				out[l] = (float)((d + 1) % 2 - 1.0) * vol;
				d += len;
				vol += dvol;
			}
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				out[l] += (float)((d + 1) % 2 - 1.0) * vol;
				d += len;
				vol += dvol;
			}
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			// Clamped at 0 because Java's % keeps the sign of a negative d, which would push the
			// output below -1; for example, d = -1.5 yields -1.5.
			double d = Math.max(0, ioc[0] + iod[0] + frames * Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0);
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
		}
		
	}
	
	public static class Tri extends Wave {

		public float getBasePitch() {
			return 48.0f;
		}
		
		public boolean getWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				// Triangle: d % 2 of 0 gives -1, 1 gives 1 and 1.5 gives 0.
				out[l] = (float)(Math.min(d % 2, 2 - d % 2) * 2 - 1.0) * vol;
				d += len;
				vol += dvol;
			}
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public boolean addWave(float pitch, float vol, float tovol, int[] ioc, double[] iod, int frames, float[] out, int outoffs) {
			double d = ioc[0] + iod[0];
			double len = Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0;
			float dvol = (tovol - vol) / frames;
			frames += outoffs;
			for(int l = outoffs; l < frames; l++) {
				out[l] += (float)(Math.min(d % 2, 2 - d % 2) * 2 - 1.0) * vol;
				d += len;
				vol += dvol;
			}
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
			return true;
		}
		
		public void seek(float pitch, int frames, int[] ioc, double[] iod) {
			// Clamped at 0 like Saw, since a negative d % 2 would leave the -1..1 range.
			double d = Math.max(0, ioc[0] + iod[0] + frames * Math.pow(2.0, (pitch - 57.0) / 12.0) * 440.0 * 2.0 / 44100.0);
			ioc[0] = (int)d;
			iod[0] = d - ioc[0];
		}
		
	}
	
}
