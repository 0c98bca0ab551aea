package raldelin.util;

/**
 * Clock from System.currentTimeMillis, used where no native console clock exists.
 */
class JavaClock extends Clock {
	private static final long base = System.currentTimeMillis();

	public int getTime() {
		return (int)(System.currentTimeMillis() - base);
	}
}
