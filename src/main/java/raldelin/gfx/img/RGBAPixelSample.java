package raldelin.gfx.img;

/**
 * Passes packed RGBA values to and from the four-component sample unchanged.
 */
class RGBAPixelSample extends ComponentsPixelSample {
	RGBAPixelSample(Object o) {
		super(4,o);
	}
	final int nextRGBA() {
		return sample.nextRGBA();
	}
	final void setRGBA(int c) {
		sample.setRGBA(c);
	}
}
