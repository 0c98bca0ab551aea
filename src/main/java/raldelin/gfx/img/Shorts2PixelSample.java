package raldelin.gfx.img;

/**
 * Two shorts per pixel, whose high bytes give the top two RGBA bytes; seek counts pixels,
 * multiplying by 2.
 */
class Shorts2PixelSample extends PixelSample {
	private int offs = 0;
	private short[] pix;
	Shorts2PixelSample(short[] p) {
		this.pix=p;
	}
	final int nextRGBA() {
		return ((pix[offs++]<<16)&0xff000000)|((pix[offs++]<<8)&0x00ff0000);
	}
	final void setRGBA(int c) {
		pix[offs++]=(short)((c>>>16)&0xff00);
		pix[offs++]=(short)((c>>>8)&0xff00);
	}
	final void seek(int pos) {
		this.offs=pos*2;
	}
}
