package raldelin.gfx.img;

/**
 * One short per pixel: red in the low five bits, then green and blue, alpha in the top bit; lost
 * low bits read as zero.
 */
class Short1555RevPixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short1555RevPixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x8000)>>>8)|((c&0x7c00)<<1)|((c&0x03e0)<<14)|((c&0x1f)<<27);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf8000000)>>>27)|((c&0xf80000)>>>14)|((c&0xf800)>>>1)|((c&0x80)<<8));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
