package raldelin.gfx.img;

/**
 * Red five, green six, blue five bits from the top; alpha reads as 255 and is dropped on write, so
 * 0xFFFF reads 0xF8FCF8FF.
 */
class Short565PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short565PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x0000f800)<<16)|((c&0x000007e0)<<13)|((c&0x0000001f)<<11)|0x000000ff;
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf8000000)>>>16)|((c&0x00fc0000)>>>13)|((c&0x0000f800)>>>11));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
