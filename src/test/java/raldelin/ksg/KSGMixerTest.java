package raldelin.ksg;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tracker's Java Sound mixer opens its line on the machine's default device (a silent one where
 * there is no sound card, README) and plays a track into it block by block.
 */
public class KSGMixerTest {
	@Test
	public void playsATrackIntoTheJavaSoundLine() throws Exception {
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
		for(long end = System.currentTimeMillis()+5000; blocks < 8 && System.currentTimeMillis() < end;) {
			if(m.play()) blocks++;
			else Thread.sleep(5);
		}
		m.stopDataLine();
		assertTrue("blocks played: "+blocks, blocks == 8);
	}
}
