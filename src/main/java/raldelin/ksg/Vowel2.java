package raldelin.ksg;

/**
 * Formant filter of the vowel synth mode.
 */
public class Vowel2{
	public Vowel2(){
	}
	public void reset(){
		throw new UnsupportedOperationException("not written yet");
	}
	public void filter(float phoneme, float rate, int frames, float[] buf, boolean incframe){
		throw new UnsupportedOperationException("not written yet");
	}
}
