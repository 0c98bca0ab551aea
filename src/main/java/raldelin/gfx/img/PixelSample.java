package raldelin.gfx.img;

/**
 * Reads and writes pixels as packed RGBA ints.
 */
public class PixelSample {
	/**
	 * The base reads 0 and ignores writes. Subclasses move a cursor on every read and write.
	 */
	int nextRGBA() {
		return 0;
	}
	void setRGBA(int c) {
	}
	void seek(int pos) {
	}
	/**
	 * Advances both cursors by size pixels.
	 */
	final void copyTo(PixelSample ps,int size) {
		for(int l=0;l<size;l++)
			ps.setRGBA(nextRGBA());
	}
	public int next() {
		return nextRGBA();
	}
}
