package raldelin.gfx.img;

/**
 * One channel per short: its high byte maps to the top RGBA byte, and writes zero the low byte.
 */
class Short1PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short1PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		return (pix[offs++]<<16)&0xff000000;
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)((c>>>16)&0xff00);
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
