package raldelin.ksg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A driver made on a mixer runs its code into the tracks it added there, as KSGPlayer steps it.
 */
public class KSGDriverTest {
	/** header: counts at 8 and 9, start addresses from 10; each track's code 40 bytes after the last */
	static byte[] code(int[][] track, int[][] drum) {
		byte[] c = new byte[300];
		c[8] = (byte)track.length;
		c[9] = (byte)drum.length;
		for (int l = 0;l < track.length + drum.length;l++) {
			int[] t = l < track.length ? track[l] : drum[l - track.length];
			c[11 + 2 * l] = (byte)(40 * (l + 1));
			for (int n = 0;n < t.length;n++) c[40 * (l + 1) + n] = (byte)t[n];
		}
		return c;
	}

	static void run(KSGDriver d) {
		for (int l = 0;l < 10;l++) d.play();
	}

	@Test
	public void aRegisterSetReachesTheTrack() {
		KSGMixer m = new KSGMixer.JS();
		KSGDriver d = KSGDriver.create(code(new int[][] { {
			KSGDriver.OP_WSET, 0x28, 0x40, 0x80, KSGDriver.OP_WAIT, 1, KSGDriver.OP_STOP } }, new int[0][]), m);
		run(d);
		KSGTrack t = (KSGTrack)m.tr.get(0);
		assertEquals(0x4080, t.reg[0x28]);
		// signalled at the wait: volume is the low byte
		assertEquals(0x80 / 255f, t.trvol, 1e-6f);
	}

	@Test
	public void theSecondTrackStartsAtItsOwnAddress() {
		KSGMixer m = new KSGMixer.JS();
		KSGDriver d = KSGDriver.create(code(new int[][] {
			{ KSGDriver.OP_WAIT, 1, KSGDriver.OP_STOP },
			{ KSGDriver.OP_WSET, 0x28, 0x12, 0x34, KSGDriver.OP_WAIT, 1, KSGDriver.OP_STOP } }, new int[0][]), m);
		run(d);
		assertEquals(0x1234, ((KSGTrack)m.tr.get(1)).reg[0x28]);
	}

	@Test
	public void aTempoChangeReachesTheTempoRegisterOfEachTrack() {
		KSGMixer m = new KSGMixer.JS();
		KSGDriver d = KSGDriver.create(code(new int[][] { {
			KSGDriver.OP_BPM, 15000 >> 8, 15000 & 255, KSGDriver.OP_WAIT, 1, KSGDriver.OP_STOP } },
			new int[][] { { KSGDriver.OP_WAIT, 1, KSGDriver.OP_STOP } }), m);
		KSGDrumTrack dr = (KSGDrumTrack)m.dr.get(0);
		short hit8 = dr.reg[37];
		run(d);
		assertEquals(15000, ((KSGTrack)m.tr.get(0)).reg[37]);
		assertEquals(15000, dr.reg[64]);
		// register 37 of a drum track belongs to its eighth hit
		assertEquals(hit8, dr.reg[37]);
	}
}
