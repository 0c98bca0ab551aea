package raldelin.gfx.img;

/**
 * One short per pixel, nibbles red, green, blue, alpha from the top; each channel keeps four bits,
 * so 0xF00F reads as 0xF00000F0.
 */
class Short4444PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short4444PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x0000f000)<<16)|((c&0x00000f00)<<12)|((c&0x000000f0)<<8)|((c&0x0000000f)<<4);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf0000000)>>>16)|((c&0x00f00000)>>>12)|((c&0x0000f000)>>8)|((c&0x000000f0)>>>4));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
