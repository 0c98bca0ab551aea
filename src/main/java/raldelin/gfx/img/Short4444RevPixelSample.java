package raldelin.gfx.img;

/**
 * One short per pixel, nibbles red, green, blue, alpha from the bottom; each channel keeps its
 * upper four bits.
 */
class Short4444RevPixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short4444RevPixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x0000f000)>>>8)|((c&0x00000f00)<<4)|((c&0x000000f0)<<16)|(c<<28);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)((c>>>28)|((c&0x00f00000)>>>16)|((c&0x0000f000)>>>4)|((c&0x000000f0)<<8));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
