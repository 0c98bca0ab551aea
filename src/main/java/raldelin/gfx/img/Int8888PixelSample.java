/*
 * Reads and writes packed ints unchanged, one per pixel, at a cursor that seek sets directly.
 */
package raldelin.gfx.img;

class Int8888PixelSample extends PixelSample {
	
	private int offs=0;
	private int[] pix;
	
	Int8888PixelSample(int[] p){
		pix = p;
	}
	
	final int nextRGBA(){ return pix[offs++]; }

	final void setRGBA(int c){ pix[offs++] = c; }

	final void seek(int pos){ offs = pos; }
}
