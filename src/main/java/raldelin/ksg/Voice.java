/*
 * Connects one register block to a Synthesis, Noise, VCF and four Modulators. signal decodes the
 * registers and modulate lets the modulators rewrite them. render glides the pitch, cycles the
 * modulators, renders the oscillators, adds noise and filters. It returns false and clears the
 * filter once the voice is silent and the note is off.
 */
package raldelin.ksg;

public class Voice {

	public static final float GRIDE_SPEED = 0.005442177f;

	public static final int GRIDE_LINEAR = 0;
	public static final int GRIDE_LINEAR_LG = 1;
	public static final int GRIDE_QUAD    = 2;
	public static final int GRIDE_QUAD_LG = 3;

	public boolean noteon;
	public float velo;
	public float pitch;
	public Synthesis synth;
	public Noise noise;
	public VCF vcf;
	public int gride;
	public float gridedepth;
	public Modulator mod[];
	public float voicevol;
	public boolean veloenabled;

	float currentpitch;

	public Voice() {
		synth = new Synthesis();
		noise = new Noise();
		vcf = new VCF();
		mod = new Modulator[4];
		for(int l = 0; l < mod.length; l++)
			mod[l] = new Modulator();
	}

	public void modulate(short reg[]) {
		if(veloenabled)
			reg[35] = (short)(reg[35]&0xff00 | (reg[35]&255)*((reg[38]>>>8)&255)>>>8&255);
		mod[3].modulateTrack(reg);
		mod[2].modulateTrack(reg);
		mod[1].modulateTrack(reg);
		mod[0].modulateTrack(reg);
	}

	public void signal(short reg[], int c) {
		synth.signal(reg, c);
		noise.signal(reg, c+10);
		vcf.signal(reg, c+12);
		gride = reg[14]&255;
		gridedepth = ((reg[14]>>>8)&255)/256.0f;

		mod[0].signal(reg[15], reg[16], reg[17], reg[18]);
		mod[1].signal(reg[19], reg[20], reg[21], reg[22]);
		mod[2].signal(reg[23], reg[24], reg[25], reg[26]);
		mod[3].signal(reg[27], reg[28], reg[29], reg[30]);

		voicevol = (reg[35]&255)/255.0f;
		veloenabled = (reg[35]>>>8) != 0;

		velo = ((reg[38]>>>8)&255)/255.0f;
		// 96 steps per pitch unit, so 5472 gives pitch 57.
		pitch = (reg[39]&65535)/96.0f;
	}

	public void note(boolean b) {
		synth.note(b);
		noise.note(b);
		mod[0].note(b);
		mod[1].note(b);
		mod[2].note(b);
		mod[3].note(b);

		// For the two _LG modes, a new note clears currentpitch, so render skips the glide for it.
		if(currentpitch != 0.0f && b) switch(gride) {
		case GRIDE_LINEAR_LG:
		case GRIDE_QUAD_LG:
			currentpitch = 0.0f;
		}
		noteon = b;
	}

	public boolean render(int frames, float out[], boolean incframe) {
		if(incframe) {
			// All four modes move by the same step, (1-gridedepth)*frames*GRIDE_SPEED, without
			// passing the target. gridedepth 0.5 with 256 frames moves about 0.70. pitch keeps the
			// glided value until signal reloads it.
			if(gridedepth != 0.0f && currentpitch != pitch && currentpitch != 0.0f) {
				float p = currentpitch;
				switch(gride) {
				case GRIDE_LINEAR_LG:
				case GRIDE_QUAD_LG:
				case GRIDE_LINEAR:
				case GRIDE_QUAD:
					p = p < pitch ?
							Math.min(pitch, p+(1.0f-gridedepth)*frames*GRIDE_SPEED) : Math.max(pitch, p-(1.0f-gridedepth)*frames*GRIDE_SPEED);
					break;
				}
				pitch = p;
			}
			mod[0].cycle(frames);
			mod[1].cycle(frames);
			mod[2].cycle(frames);
			mod[3].cycle(frames);
		}

		// The non-short-circuit | makes synth.render run even while the note is held.
		boolean ok = noteon|synth.render(pitch, voicevol, frames, out, incframe);
		ok |= noise.modulate(synth.vco1.env.getAmount(), frames, out, incframe);
		vcf.filter(frames, out, incframe);
		// The filter is cleared and currentpitch left alone, so a later note starts without old
		// filter state.
		if(!ok) { vcf.reset(); return false; }

		currentpitch = pitch;
		return true;
	}
}
