/*
 * Four bytes per pixel map to the RGBA int from its top byte down; seek multiplies the pixel index
 * by 4, so seek(2) starts at byte 8.
 */
package raldelin.gfx.img;

class Bytes4PixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Bytes4PixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {
		return (pix[offs++]&255)<<24|(pix[offs++]&255)<<16|(pix[offs++]&255)<<8|(pix[offs++]&255);
	}
	@Override final void setRGBA(int c) {
		pix[offs++]=(byte)(c>>>24);
		pix[offs++]=(byte)(c>>>16);
		pix[offs++]=(byte)(c>>>8);
		pix[offs++]=(byte)c;
	}
	@Override final void seek(int pos) {offs=pos*4;}
}
