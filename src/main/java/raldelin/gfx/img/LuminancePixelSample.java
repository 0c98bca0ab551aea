package raldelin.gfx.img;

/**
 * Reads one luminance byte as opaque grey; writes the integer average of red, green and blue.
 */
class LuminancePixelSample extends ComponentsPixelSample {
	LuminancePixelSample(Object o) {
		super(1,o);
	}
	final int nextRGBA() {
		int c = sample.nextRGBA();
		return c|(c>>>8)|(c>>>16)|0xff;
	}
	final void setRGBA(int c) {
		sample.setRGBA(((c>>>24)+((c>>>16)&0xff)+((c>>>8)&0xff))/3<<24);
	}
}
