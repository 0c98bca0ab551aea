/*
 * Reads and writes one int per pixel, keeping only its top byte and zeroing the rest both ways.
 */
package raldelin.gfx.img;

class Int1PixelSample extends PixelSample {

	private int offs=0;
	private int[] pix;
	
	Int1PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){ return pix[offs++] & 0xFF000000; }
	
	final void setRGBA(int c){ pix[offs++] = c & 0xFF000000; }

	final void seek(int pos){ offs = pos; }
}
