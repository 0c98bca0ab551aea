package raldelin.ksg;

/**
 * One of the eight voices of a KSGDrumTrack; it reads five registers from its offset:
 * off+0 wave (low byte) and level (high), off+1 tune (low, 128 is the wave's own pitch, a step is
 * a quarter semitone) and pan (high), off+2 decay (low), decay curve (bits 8-11, signed), mute
 * group (bits 12-14) and effect group (bit 15), off+3 and off+4 the noise. The voice is struck
 * when its two bits in register 62 turn from 0 to a level of 1 to 3.
 */
public class DrumVoice{
	public Noise noise = new Noise();
	/** 0..1 */
	public float pan;
	public int mutegroup;
	public int efxgroup;
	int index;
	/** the voice's two bits of register 62 at the last signal */
	int trigger;
	Wave wave;
	boolean oneshot;
	float level, velo, pitch;
	/** fall of env a frame, and the curve exponent */
	float decay, decn;
	/** 1 when struck, 0 when faded out */
	float env;
	boolean sounding;
	int[] pos = new int[1];
	double[] posd = new double[1];

	public DrumVoice(int index){
		this.index = index;
	}
	/**
	 * Returns true when the voice was triggered anew.
	 */
	public boolean signal(short[] reg, int off){
		int r0 = reg[off], r1 = reg[off+1], r2 = reg[off+2];
		wave = SoundBank.wav[r0 & 0xff];
		oneshot = wave instanceof Wave.PCM && ((Wave.PCM)wave).oneshot;
		level = ((r0 >>> 8) & 0xff)/255f;
		pitch = wave.getBasePitch()+((r1 & 0xff)-128)/4f;
		pan = ((r1 >>> 8) & 0xff)/255f;
		float d = (r2 & 0xff)/255f;
		// Decay 255 fades out in 1000 frames; 0 lets a one-shot sample play to its end. A looping
		// wave has no end of its own, so it fades out within a second at most.
		decay = d == 0 ? 0 : (float)Math.pow(d, 1.3)*0.001f;
		if(!oneshot) decay = Math.max(decay, 1/44100f);
		// Signed -8..7 as in Noise: 0 fades linearly, -8 holds the level until the end.
		decn = (((byte)((r2 >>> 4) & 0xff) >> 4)+8)/8f;
		mutegroup = (r2 >>> 12) & 7;
		efxgroup = (r2 >>> 15) & 1;
		noise.signal(reg, off+3);

		int t = (reg[62] >>> index*2) & 3;
		boolean hit = trigger == 0 && t != 0;
		trigger = t;
		if(hit){
			velo = t/3f;
			env = 1;
			pos[0] = 0;
			posd[0] = 0;
			sounding = true;
			noise.note(true);
		}
		return hit;
	}
	/**
	 * Writes frames samples into buf. Returns true while the voice is sounding.
	 */
	public boolean render(int frames, float[] buf, boolean incframe){
		if(!sounding) return false;
		float ex = decn*decn;
		float amp = (float)Math.pow(env, ex);
		float env2 = Math.max(0, env-decay*frames);
		float amp2 = (float)Math.pow(env2, ex);
		int c = pos[0];
		double d = posd[0];
		boolean on = level > 0 && env > 0
			&& wave.getWave(pitch, level*velo*amp, level*velo*amp2, pos, posd, frames, buf, 0);
		if(!on){
			for(int l = 0; l < frames; l++) buf[l] = 0;
		}
		on |= env > 0 && noise.modulate(velo*amp, frames, buf, incframe);
		if(incframe){
			env = env2;
			if(!on || env <= 0) sounding = false;
		}else{
			pos[0] = c;
			posd[0] = d;
		}
		return on;
	}
	public void mute(int group){
		if(mutegroup == group) sounding = false;
	}
}
