/*
 * Converts each int between fields of 10, 10, 10 and 2 bits, highest first, and 8-bit channels by
 * keeping each field's top bits.
 */
package raldelin.gfx.img;

class Int1010102PixelSample extends PixelSample {
	
	private int offs=0;
	private int[] pix;
	
	Int1010102PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		int c = pix[offs++];
		return (c & 0xFF000000) | ((c & 0x3FC000) << 2) | ((c & 0xFF0) << 4) | ((c & 0x3) << 6);
	}

	final void setRGBA(int c){
		// Writing leaves the two low bits of each 10-bit field zero.
		pix[offs++] = (c & 0xFF000000) | ((c & 0xFF0000) >>> 2) | ((c & 0xFF00) >>> 4) | ((c & 0xC0) >>> 6);
	}

	final void seek(int pos){ offs = pos; }
}
