package raldelin.gfx.img;

/**
 * Reads three components with alpha forced to 255; writes pass through unchanged.
 */
class RGBPixelSample extends ComponentsPixelSample {
	RGBPixelSample(Object o) {
		super(3,o);
	}
	final int nextRGBA() {
		return sample.nextRGBA()|0xff;
	}
	final void setRGBA(int c) {
		sample.setRGBA(c);
	}
}
