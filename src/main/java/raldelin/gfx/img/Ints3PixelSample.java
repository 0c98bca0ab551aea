/*
 * Stores each pixel as three ints with one component in each top byte, gathered into the top three
 * bytes with the low byte zero; seek triples the index.
 */
package raldelin.gfx.img;

class Ints3PixelSample extends PixelSample {
	
	private int offs=0;
	private int[] pix;
	
	Ints3PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){
		return (pix[offs++] & 0xFF000000) | ((pix[offs++] >>> 8) & 0xFF0000) | ((pix[offs++] >>> 16) & 0xFF00);
	}

	final void setRGBA(int c){
		pix[offs++] = c & 0xFF000000;
		pix[offs++] = (c << 8) & 0xFF000000;
		pix[offs++] = (c << 16) & 0xFF000000;
	}

	final void seek(int pos){ offs = pos * 3; }
}
