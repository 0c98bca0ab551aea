/*
 * Stores each pixel as four ints with one component in each top byte, gathered in order from the
 * highest to the lowest byte; seek multiplies the index by four.
 */
package raldelin.gfx.img;

class Ints4PixelSample extends PixelSample {
	
	private int offs=0;
	private int[] pix;
	
	Ints4PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		return (pix[offs++] & 0xFF000000) | ((pix[offs++] >>> 8) & 0xFF0000) | ((pix[offs++] >>> 16) & 0xFF00) | (pix[offs++] >>> 24);
	}

	final void setRGBA(int c){
		pix[offs++] = c & 0xFF000000;
		pix[offs++] = (c << 8) & 0xFF000000;
		pix[offs++] = (c << 16) & 0xFF000000;
		pix[offs++] = c << 24;
	}

	final void seek(int pos){ offs = pos * 4; }
}
