package raldelin.gfx.img;

/**
 * Wraps a one-component sample: reads move the top byte to the low byte, and writes shift it back
 * up.
 */
class AlphaPixelSample extends ComponentsPixelSample {
	/**
	 * (re)packing colors. 0xaa000000 -> 0x000000aa
	 */
	AlphaPixelSample(Object source){
		super(1,source);
	}
	final int nextRGBA() {
		return sample.nextRGBA()>>>24;
	}
	final void setRGBA(int c) {
		sample.setRGBA(c<<24);
	}
}
