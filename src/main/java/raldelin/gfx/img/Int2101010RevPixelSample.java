/*
 * Converts ints holding a 2-bit top field over three 10-bit fields to 8-bit channels in reverse
 * order, so the lowest field becomes the top byte.
 */
package raldelin.gfx.img;

class Int2101010RevPixelSample extends PixelSample {

	private int offs=0;
	private int[] pix;
	
	Int2101010RevPixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		int c = pix[offs++];
		return ((c & 0xC0000000) >>> 24) | ((c & 0x3FC00000) >>> 14) | ((c & 0xFF000) << 4) | ((c & 0x3FC) << 22);
	}

	final void setRGBA(int c){
		pix[offs++] = ((c & 0xFF000000) >>> 22) | ((c & 0xFF0000) >>> 4) | ((c & 0xFF00) << 14) | ((c & 0xC0) << 24);
	}

	final void seek(int pos){ offs = pos; }
}
