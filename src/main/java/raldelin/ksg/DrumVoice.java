package raldelin.ksg;

/**
 * One of the eight voices of a KSGDrumTrack; it reads five registers from its offset.
 */
public class DrumVoice{
	public Noise noise = new Noise();
	/** 0..1 */
	public float pan;
	public int mutegroup;
	public int efxgroup;
	public DrumVoice(int index){
	}
	/**
	 * Returns true when the voice was triggered anew.
	 */
	public boolean signal(short[] reg, int off){
		throw new UnsupportedOperationException("not written yet");
	}
	/**
	 * Returns true while the voice is sounding.
	 */
	public boolean render(int frames, float[] buf, boolean incframe){
		throw new UnsupportedOperationException("not written yet");
	}
	public void mute(int group){
		throw new UnsupportedOperationException("not written yet");
	}
}
