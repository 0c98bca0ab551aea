package raldelin.ksg;

/**
 * Steps through an ArpSequence of SoundBank.arp, rewriting a track's pitch register.
 */
public class Arpeggiator{
	public Arpeggiator(){
	}
	public void signal(short[] reg, int base){
		throw new UnsupportedOperationException("not written yet");
	}
	public void note(boolean on){
		throw new UnsupportedOperationException("not written yet");
	}
	/**
	 * Returns true when the current step is a rest or the sequence has ended.
	 */
	public boolean play(short[] tmpreg){
		throw new UnsupportedOperationException("not written yet");
	}
	public void spendFrame(int frames, int bpm){
		throw new UnsupportedOperationException("not written yet");
	}
}
