/*
 * Reads luminance into red, green and blue plus alpha; writes the RGB average and alpha.
 */
package raldelin.gfx.img;

class LuminanceAlphaPixelSample extends ComponentsPixelSample {
	LuminanceAlphaPixelSample(Object o) {
		super(2,o);
	}
	final int nextRGBA() {
		int c = sample.nextRGBA();
		return c&0xff000000|((c&0xff000000)>>>8)|(c>>>16);
	}
	final void setRGBA(int c) {
		sample.setRGBA((((c>>>24)+((c>>>16)&0xff)+((c>>>8)&0xff))/3<<24)|((c&0xff)<<16));
	}
}
