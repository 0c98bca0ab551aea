/*
 * Reads and writes one byte per pixel as the top byte of the RGBA int; seek is the byte index.
 */
package raldelin.gfx.img;

class Byte1PixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Byte1PixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {return (pix[offs++]&255)<<24;}
	@Override final void setRGBA(int c) {pix[offs++]=(byte)(c>>>24);}
	@Override final void seek(int pos) {offs=pos;}
}
