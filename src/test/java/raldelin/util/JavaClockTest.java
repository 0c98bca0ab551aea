package raldelin.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JavaClockTest {
	@Test
	public void clockMovesForward() throws Exception {
		JavaClock c = new JavaClock();
		int t0 = c.getTime();
		Thread.sleep(50);
		int t1 = c.getTime();
		assertTrue("t0=" + t0 + " t1=" + t1, t1 - t0 >= 45 && t1 - t0 < 5000);
	}
}
