package raldelin.ksg;

/**
 * Formant filter of the vowel synth mode: Vowel's resonators, with the phoneme and the formant
 * rate set on every block.
 */
public class Vowel2{
	Vowel vowel = new Vowel();
	public Vowel2(){
	}
	public void reset(){
		vowel.reset();
	}
	/**
	 * phoneme 0..1 walks the phoneme table; rate 0..1 scales the formant frequencies by 0.5..1.5,
	 * so the middle of the range keeps them as they are.
	 */
	public void filter(float phoneme, float rate, int frames, float[] buf, boolean incframe){
		vowel.setPhonome(phoneme, 0.5f+rate);
		vowel.filter(frames, buf, incframe);
	}
}
