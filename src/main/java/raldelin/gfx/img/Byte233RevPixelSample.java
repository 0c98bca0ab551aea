/*
 * Unpacks a byte with red in bits 0-2, green 3-5 and blue 6-7 into the top bits of each RGBA
 * channel with alpha 0xff, so 0xFF reads as 0xE0E0C0FF.
 */
package raldelin.gfx.img;

class Byte233RevPixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Byte233RevPixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {
		final int c=pix[offs++]&255;
		return (c&0xc0)<<8|(c&0x38)<<18|(c&0x07)<<29|0xff;
	}
	@Override final void setRGBA(int c) {
		pix[offs++]=(byte)((c&0xe0000000)>>>29|(c&0xe00000)>>>18|(c&0xc000)>>8);
	}
	@Override final void seek(int pos) {offs=pos;}
}
