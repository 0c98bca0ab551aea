/*
 * Unpacks the same way with red in bits 5-7, green 2-4 and blue 0-1, and setRGBA keeps only each
 * channel's top bits and drops alpha.
 */
package raldelin.gfx.img;

class Byte332PixelSample extends PixelSample {
	private int offs=0;
	private byte[] pix;
	Byte332PixelSample(byte[] p) {pix=p;}
	@Override final int nextRGBA() {
		final int c=pix[offs++]&255;
		return (c&0xe0)<<24|(c&0x1c)<<19|(c&0x03)<<14|0xff;
	}
	@Override final void setRGBA(int c) {
		pix[offs++]=(byte)((c&0xe0000000)>>>24|(c&0xe00000)>>>19|(c&0xc000)>>>14);
	}
	@Override final void seek(int pos) {offs=pos;}
}
