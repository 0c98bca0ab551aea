package raldelin.ksg;

/**
 * Steps through an ArpSequence of SoundBank.arp, rewriting a track's pitch register.
 */
public class Arpeggiator{
	ArpSequence seq;
	/** offsets in semitones of the two other held keys, for the chord steps */
	int chord1, chord2;
	boolean active;
	int pos;
	/** frames spent in the current step */
	double count;
	/** set when the next step starts within the next block and must sound anew */
	boolean gateoff;

	public Arpeggiator(){
	}
	/**
	 * reg[base]: bits 0-5 the arpeggio (0 is off), bits 6-10 and 11-15 the chord offsets as
	 * signed 5-bit values.
	 */
	public void signal(short[] reg, int base){
		int r = reg[base];
		ArpSequence s = SoundBank.arp[r & 63];
		if(s != seq){
			seq = s;
			pos = 0;
			count = 0;
			gateoff = false;
		}
		chord1 = (r << 21) >> 27;
		chord2 = (r << 16) >> 27;
	}
	public void note(boolean on){
		active = on;
		pos = 0;
		count = 0;
		gateoff = false;
	}
	/**
	 * Adds the current step's offset to the pitch, tmpreg[0x27] (96 a semitone). Returns true when
	 * the note must be let go: the step is a rest, or a step that sounds anew is about to begin.
	 */
	public boolean play(short[] tmpreg){
		if(!active || seq == null || seq.loopend <= 0) return false;
		int d = seq.data[pos];
		if((d & 0x20000) != 0) return true;
		int n = d & 0xff;
		int offset = n == 0x80 ? chord1 : n == 0x81 ? chord2 : (byte)n;
		tmpreg[0x27] += offset*96;
		return gateoff;
	}
	/**
	 * bpm is in 1/100 beats a minute. A one-shot sequence stays on its last step, so it holds that
	 * note until the key is let go; a looping one goes back to loopstart.
	 */
	public void spendFrame(int frames, int bpm){
		if(!active || seq == null || seq.loopend <= 0) return;
		double steplen = seq.notelen*60.0*44100*100/(KSGDriver.PPQ*(double)bpm);
		count += frames;
		while(count >= steplen){
			count -= steplen;
			if(pos+1 < seq.loopend) pos++;
			else if(!seq.oneshot) pos = seq.loopstart;
			else{
				count = 0;
				break;
			}
		}
		// A step that is not legato sounds anew: the note is let go for the block before it, and
		// the track keys it on again when the step has begun.
		int next = pos+1 < seq.loopend ? pos+1 : seq.oneshot ? -1 : seq.loopstart;
		gateoff = next >= 0 && count+frames >= steplen && (seq.data[next] & 0x30000) == 0;
	}
}
