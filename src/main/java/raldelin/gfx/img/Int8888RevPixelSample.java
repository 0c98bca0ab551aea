/*
 * Reverses the four bytes of each int both ways; for example, 0x11223344 becomes 0x44332211. The
 * same swap therefore serves reading and writing.
 */
package raldelin.gfx.img;

class Int8888RevPixelSample extends PixelSample {
	
	private int offs=0;
	private int[] pix;
	
	Int8888RevPixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		int c = pix[offs++];
		return (c >>> 24) | (c << 24) | ((c & 0xFF0000) >>> 8) | ((c & 0xFF00) << 8);
	}

	final void setRGBA(int c){ pix[offs++] = (c >>> 24) | (c << 24) | ((c & 0xFF0000) >>> 8) | ((c & 0xFF00) << 8); }

	final void seek(int pos){ offs = pos; }
}
