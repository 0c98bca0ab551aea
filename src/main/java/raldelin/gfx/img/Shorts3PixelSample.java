package raldelin.gfx.img;

/**
 * Three shorts per pixel, read left to right into the top three RGBA bytes with alpha zero; seek
 * multiplies pixel positions by 3.
 */
class Shorts3PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Shorts3PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		return ((pix[offs++]<<16)&0xff000000)|((pix[offs++]<<8)&0x00ff0000)|(pix[offs++]&0x0000ff00);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)((c>>>16)&0xff00);
		pix[offs++]=(short)((c>>>8)&0xff00);
		pix[offs++]=(short)(c&0xff00);
	}
	final void seek(int pos) {
		this.offs=pos*3;
	}
}
