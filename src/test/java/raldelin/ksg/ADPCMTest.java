package raldelin.ksg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ADPCMTest {
	@Test
	public void decodesTwoSamplesPerByteLowNibbleFirstWithAdaptingStep() {
		// Code 7 adds 1/8+1+1/2+1/4 of the step and moves the step index up by 8, code 0xf
		// subtracts the same, code 0 adds 1/8 and moves the index down by 1. The leading 0x99 lies
		// before the offset.
		byte[] b = { (byte)0x99, 0x07, 0x0f, (byte)0xf7 };
		short[] pcm = ADPCM.toLinearPCM(b, 1, 3);
		assertArrayEquals(new short[] { 11, 13, -12, -9, 43, -69 }, pcm);
	}
}
