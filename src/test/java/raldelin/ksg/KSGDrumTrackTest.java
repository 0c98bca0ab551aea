package raldelin.ksg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A drum track with a preset kit, played block by block as KSGMixer and KSGTrackerPlayer do:
 * register 62 holds two bits a voice, 0 for no hit and 1 to 3 for the level.
 */
public class KSGDrumTrackTest {
	static final int FRAMES = 512;
	float[] out = new float[FRAMES * 4], efx = new float[FRAMES * 4];
	float[] b1 = new float[FRAMES * 4], b2 = new float[FRAMES * 4], b3 = new float[FRAMES * 4];

	static KSGDrumTrack kit(int id) {
		KSGDrumTrack t = new KSGDrumTrack();
		System.arraycopy(SoundBank.drvoice[id], 0, t.reg, 0, 62);
		t.reg[63] = 255;
		return t;
	}

	/** renders one block; returns the loudest sample, or -1 when the track reports silence */
	float block(KSGDrumTrack t) {
		Arrays.fill(out, 0);
		Arrays.fill(efx, 0);
		Arrays.fill(b1, 0);
		t.signal();
		boolean on = t.render(FRAMES, out, efx, true, b1, b2, b3);
		float peak = 0;
		for (int l = 0; l < FRAMES * 2; l++)
			peak = Math.max(peak, Math.abs(out[l] + efx[l]));
		return on ? peak : -1;
	}

	/** plays until the track falls silent; returns the loudest sample */
	float playOut(KSGDrumTrack t) {
		float peak = 0;
		for (int blocks = 0;; blocks++) {
			float p = block(t);
			if (p < 0)
				return peak;
			peak = Math.max(peak, p);
			assertTrue("still sounding", blocks < 44100 * 3 / FRAMES);
		}
	}

	@Test
	public void aHitSoundsAndEndsWhileTheKeyIsHeldThenSoundsAgain() {
		KSGDrumTrack t = kit(0);
		t.reg[62] = 3;
		assertTrue(playOut(t) > 0.01f);
		// still held: no new hit
		assertTrue(block(t) < 0);

		t.reg[62] = 0;
		block(t);
		t.reg[62] = 1;
		assertTrue(playOut(t) > 0.01f);
	}

	@Test
	public void noiseOnlyVoiceSoundsAndAHitMutesItsGroup() {
		// FAMI KIT1 voice 1: wave level 0, a noise of its own
		KSGDrumTrack t = kit(1);
		t.reg[62] = 3 << 2;
		assertTrue(playOut(t) > 0.01f);

		// STANDARD KIT voices 3 and 4 share mute group 1
		t = kit(0);
		t.reg[62] = 3 << 4;
		block(t);
		assertTrue(t.dr[2].render(FRAMES, b1, false));
		t.reg[62] |= 3 << 6;
		block(t);
		assertFalse(t.dr[2].render(FRAMES, b1, false));
		assertTrue(t.dr[3].render(FRAMES, b1, false));
	}
}
