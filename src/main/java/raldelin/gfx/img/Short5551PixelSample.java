package raldelin.gfx.img;

/**
 * Five bits each of red, green and blue from the top, then one alpha bit; alpha reads as 0x80 or
 * 0, so 0x0001 gives 0x00000080.
 */
class Short5551PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short5551PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x0000f800)<<16)|((c&0x000007c0)<<13)|((c&0x0000003e)<<10)|((c&0x00000001)<<7);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf8000000)>>>16)|((c&0x00f80000)>>>13)|((c&0x0000f800)>>>10)|((c&0x00000080)>>>7));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
