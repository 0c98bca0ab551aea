/*
 * Three bytes per pixel fill the top three RGBA bytes, so alpha reads as 0 and is dropped on
 * write; seek multiplies by 3.
 */
package raldelin.gfx.img;

class Bytes3PixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Bytes3PixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {
		return (pix[offs++]&255)<<24|(pix[offs++]&255)<<16|(pix[offs++]&255)<<8;
	}
	@Override final void setRGBA(int c) {
		pix[offs++]=(byte)(c>>>24);
		pix[offs++]=(byte)(c>>>16);
		pix[offs++]=(byte)(c>>>8);
	}
	@Override final void seek(int pos) {offs=pos*3;}
}
