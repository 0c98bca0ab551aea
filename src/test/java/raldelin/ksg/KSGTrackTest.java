package raldelin.ksg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A melody track driven block by block the way KSGMixer plays it: signal, then render 512 frames.
 */
public class KSGTrackTest {
	static final int FRAMES = 512;
	float[] out = new float[FRAMES * 4], efx = new float[FRAMES * 4], tmp = new float[FRAMES * 4];
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** renders one block; returns the loudest sample, or -1 when the track reports silence */
	float block(KSGTrack t) {
		Arrays.fill(out, 0);
		Arrays.fill(efx, 0);
		Arrays.fill(tmp, 0);
		t.signal();
		boolean on = t.render(FRAMES, out, efx, true, tmp);
		float peak = 0;
		for (int l = 0; l < FRAMES * 2; l++) {
			assertFalse(Float.isNaN(out[l] + efx[l]));
			peak = Math.max(peak, Math.abs(out[l] + efx[l]));
		}
		return on ? peak : -1;
	}

	/** as KSGTrackerPlayer: the voice is signalled before its first note, so its envelope is set */
	static void noteOn(KSGTrack t, int note) {
		t.signal();
		t.reg[0x26] |= 1;
		t.reg[0x27] = (short)(note * 96);
	}

	@Test
	public void presetVoicePlaysANoteAndFallsSilentAfterNoteOff() {
		KSGTrack t = new KSGTrack();
		System.arraycopy(SoundBank.voice[0], 0, t.reg, 0, 36);
		noteOn(t, 60);
		float peak = 0;
		for (int l = 0; l < 20; l++)
			peak = Math.max(peak, block(t));
		assertTrue("peak " + peak, peak > 0.01f);

		t.reg[0x26] &= 0xff00;
		int blocks = 0;
		while (block(t) >= 0)
			assertTrue("still sounding after note off", ++blocks < 44100 * 5 / FRAMES);
		assertEquals(-1, block(t), 0);
		for (int l = 0; l < FRAMES * 2; l++)
			assertEquals(0, out[l], 0);
	}

	@Test
	public void vowelModeFiltersTheOscillatorsIntoASound() {
		KSGTrack t = new KSGTrack();
		System.arraycopy(SoundBank.voice[0], 0, t.reg, 0, 36);
		t.reg[8] = 6;
		t.reg[9] = 0;
		noteOn(t, 60);
		float peak = 0;
		for (int l = 0; l < 20; l++)
			peak = Math.max(peak, block(t));
		assertTrue("peak " + peak, peak > 0.01f);
	}

	@Test
	public void arpeggioStepsThroughChordTonesAndLetsGoBeforeEachNewStep() {
		// arp 24 "32": chord tone 1 then the root, looping, a 32nd each (2756.25 frames at 120 bpm)
		KSGTrack t = new KSGTrack();
		t.reg[0x24] = (short)(24 | (-4 & 31) << 6 | (7 & 31) << 11);
		noteOn(t, 60);
		for (int b = 0; b < 5; b++) {
			block(t);
			assertEquals(56f, t.voice.pitch, 0);
			assertTrue(t.voice.noteon);
		}
		// the second step starts inside block 5, so the note is let go for that block
		block(t);
		assertFalse(t.voice.noteon);
		block(t);
		assertTrue(t.voice.noteon);
		assertEquals(60f, t.voice.pitch, 0);
		for (int b = 7; b < 11; b++)
			block(t);
		assertEquals(60f, t.voice.pitch, 0);
		block(t);
		block(t);
		assertEquals(56f, t.voice.pitch, 0);
	}

	@Test
	public void oneShotArpeggioHoldsItsLastStepOrRest() {
		// arp 16 "L8<b>c": b then c, an eighth of a quarter each, then c is held
		KSGTrack t = new KSGTrack();
		t.reg[0x24] = 16;
		noteOn(t, 60);
		block(t);
		assertEquals(59f, t.voice.pitch, 0);
		for (int b = 0; b < 40; b++)
			block(t);
		assertTrue(t.voice.noteon);
		assertEquals(60f, t.voice.pitch, 0);

		// arp 23 "L12cr": the root for a 32nd, then a rest that lasts until the key is let go
		t = new KSGTrack();
		t.reg[0x24] = 23;
		noteOn(t, 60);
		block(t);
		assertTrue(t.voice.noteon);
		for (int b = 0; b < 40; b++)
			block(t);
		assertFalse(t.voice.noteon);
	}

	@Test
	public void envelopeReleasesAtItsOwnRateWhateverTheAttack() {
		// slowest attack, full sustain, release 200: about 2600 frames to silence
		Modulator m = new Modulator();
		m.signal((short)1, (short)32767, (short)0, (short)(255 | 200 << 8));
		m.note(true);
		while (m.getAmount() < 1) m.cycle(FRAMES);
		m.note(false);
		int frames = 0;
		while (m.getAmount() > 0) {
			m.cycle(FRAMES);
			assertTrue("still sounding after " + frames, (frames += FRAMES) <= 8 * FRAMES);
		}
	}

	@Test
	public void reverbEchoesFirstAtItsShortestTap() {
		// an impulse through the simple reverb at full level: the 601-frame tap answers first
		Effector e = new Effector();
		e.signal(new short[]{(short)(Effector.TYPE_SIMPLEBERV | 255 << 8), 0}, 0);
		int first = -1;
		for (int b = 0; first < 0; b++) {
			Arrays.fill(out, 0);
			if (b == 0) out[0] = out[1] = 1;
			e.apply(true, FRAMES, out, 12000);
			for (int l = b == 0 ? 1 : 0; l < FRAMES && first < 0; l++)
				if (out[l * 2] != 0) first = b * FRAMES + l;
			assertTrue("no echo", b < 4);
		}
		assertEquals(601, first);
	}

	@Test
	public void mainWritesTheTestToneToWWav() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.library.path=" + new File("target/native").getAbsolutePath(),
			"-cp", System.getProperty("java.class.path"), "raldelin.ksg.KSGTrack")
			.directory(dir.getRoot()).inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		AudioInputStream w = AudioSystem.getAudioInputStream(new File(dir.getRoot(), "w.wav"));
		assertEquals(11264, w.getFrameLength());
		byte[] b = new byte[11264 * 4];
		assertEquals(b.length, w.read(b));
		int peak = 0;
		for (int l = 0; l < b.length; l += 2)
			peak = Math.max(peak, Math.abs((short)(b[l] & 0xFF | b[l+1] << 8)));
		assertTrue("peak " + peak, peak > 1000);
	}
}
