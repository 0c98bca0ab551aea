package raldelin.gfx.img;

/**
 * Four shorts per pixel, each high byte one RGBA byte; seek counts pixels. Shorts 0xFF00, 0x8000,
 * 0x0000, 0x4000 read as 0xFF800040.
 */
class Shorts4PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Shorts4PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		return ((pix[offs++]<<16)&0xff000000)|((pix[offs++]<<8)&0x00ff0000)|(pix[offs++]&0x0000ff00)|((pix[offs++]>>>8)&0x000000ff);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)((c>>>16)&0xff00);
		pix[offs++]=(short)((c>>>8)&0xff00);
		pix[offs++]=(short)(c&0xff00);
		pix[offs++]=(short)(c<<8);
	}
	final void seek(int pos) {
		this.offs=pos*4;
	}
}
