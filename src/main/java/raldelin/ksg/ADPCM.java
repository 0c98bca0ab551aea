package raldelin.ksg;

/**
 * 4-bit ADPCM decoding (IMA), two samples a byte, low nibble first. Each call starts from a
 * predictor of 0 and step index 0.
 */
public class ADPCM{
	static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};
	static final int[] STEP = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
		1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
		7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
		24623, 27086, 29794, 32767};

	public static short[] toLinearPCM(byte[] src, int off, int len){
		short[] out = new short[len*2];
		int pred = 0, index = 0;
		for(int l = 0; l < len*2; l++){
			int code = (src[off+(l >> 1)] >> ((l & 1)*4)) & 15;
			int step = STEP[index];
			int diff = step >> 3;
			if((code & 4) != 0) diff += step;
			if((code & 2) != 0) diff += step >> 1;
			if((code & 1) != 0) diff += step >> 2;
			pred += (code & 8) != 0 ? -diff : diff;
			pred = pred < -32768 ? -32768 : pred > 32767 ? 32767 : pred;
			index += INDEX[code & 7];
			index = index < 0 ? 0 : index > 88 ? 88 : index;
			out[l] = (short)pred;
		}
		return out;
	}
}
