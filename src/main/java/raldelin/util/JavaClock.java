package raldelin.util;

/**
 * Clock from System.currentTimeMillis, used where no native console clock exists.
 */
class JavaClock extends Clock {
	public int getTime() {
		throw new UnsupportedOperationException("not written yet");
	}
}
