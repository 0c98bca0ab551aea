package raldelin.ksg;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tracker's Java Sound mixer opens its line (a card, or the silent stand-in where there is
 * none, README) and plays a track into it as the tracker and the drum machine do each frame: it
 * renders blocks while the line has room, so the loop ends, and goes on as the line plays.
 */
public class KSGMixerTest {
	@Test
	public void playsATrackWhileTheLineHasRoom() throws Exception {
		KSGMixer m = new KSGMixer.JS();
		KSGTrack t = new KSGTrack();
		t.reg[0x00] = 1;
		t.reg[0x26] |= 1;
		t.reg[0x27] = 12 * 0x100;
		m.addTrack(t);
		m.initBuffer();
		m.initDataLine();
		m.startDataLine();
		int blocks = 0;
		while(m.play()) assertTrue("the line never fills", ++blocks < 1000);
		Thread.sleep(200);
		assertTrue("the line does not play", m.play());
		m.stopDataLine();
	}
}
