/*
 * Reads the wrapped sample's top byte into the second byte with the low byte set to 0xFF; writes
 * shift it back.
 */
package raldelin.gfx.img;

class GreenPixelSample extends ComponentsPixelSample {

	GreenPixelSample(Object o){
		super(1, o);
	}
	
	final int nextRGBA(){ return (sample.nextRGBA() >>> 8) | 0xFF; }

	final void setRGBA(int c){ sample.setRGBA(c << 8); }
}
