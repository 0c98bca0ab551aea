package raldelin.gfx.img;

/**
 * Red in the low five bits, green the next six, blue the top five; alpha reads 255 and is dropped
 * on write.
 */
class Short565RevPixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short565RevPixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return (c&0xf800)|((c&0x07e0)<<13)|((c&0x001f)<<27)|0x000000ff;
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf8000000)>>>27)|((c&0x00fc0000)>>>13)|(c&0x0000f800));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
