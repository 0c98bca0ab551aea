/*
 * Two bytes per pixel map to the top two RGBA bytes. seek multiplies by 2, and Java's
 * left-to-right evaluation keeps the first byte on top.
 */
package raldelin.gfx.img;

class Bytes2PixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Bytes2PixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {
		return (pix[offs++]&255)<<24|(pix[offs++]&255)<<16;
	}
	@Override final void setRGBA(int c) {
		pix[offs++]=(byte)(c>>>24);
		pix[offs++]=(byte)(c>>>16);
	}
	@Override final void seek(int pos) {offs=pos*2;}
}
