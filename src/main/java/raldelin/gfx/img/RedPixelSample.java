package raldelin.gfx.img;

/**
 * Reads one component with alpha forced to 255; writes pass through unchanged.
 */
class RedPixelSample extends ComponentsPixelSample {
	RedPixelSample(Object o) {
		super(1,o);
	}
	final int nextRGBA() {
		return sample.nextRGBA()|0xff;
	}
	final void setRGBA(int c) {
		sample.setRGBA(c);
	}
}
