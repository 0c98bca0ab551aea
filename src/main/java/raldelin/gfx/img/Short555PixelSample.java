package raldelin.gfx.img;

/**
 * Five bits each of red, green and blue in the low fifteen bits; reads set alpha to 255, writes
 * drop alpha and zero the top bit.
 */
class Short555PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Short555PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		int c = pix[offs++]&0xffff;
		return ((c&0x00007c00)<<17)|((c&0x000003e0)<<14)|((c&0x0000001f)<<11)|0x000000ff;
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)(((c&0xf8000000)>>>17)|((c&0x00f80000)>>>14)|((c&0x0000f800)>>>11));
	}
	final void seek(int pos) {
		this.offs=pos;
	}
}
