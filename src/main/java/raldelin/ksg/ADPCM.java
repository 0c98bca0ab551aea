package raldelin.ksg;

/**
 * 4-bit ADPCM decoding, two samples a byte.
 */
public class ADPCM{
	public static short[] toLinearPCM(byte[] src, int off, int len){
		throw new UnsupportedOperationException("not written yet");
	}
}
