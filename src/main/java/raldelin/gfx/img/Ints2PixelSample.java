/*
 * Stores each pixel as two ints with one component in each top byte, the first int giving the top
 * byte; seek doubles the index.
 */
package raldelin.gfx.img;

class Ints2PixelSample extends PixelSample {

	private int offs=0;
	private int[] pix;
	
	Ints2PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		return (pix[offs++] & 0xFF000000) | ((pix[offs++] >>> 8) & 0xFF0000);
	}

	final void setRGBA(int c){
		pix[offs++] = c & 0xFF000000;
		pix[offs++] = (c << 8) & 0xFF000000;
	}

	final void seek(int pos){ offs = pos * 2; }
}
