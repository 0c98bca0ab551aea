/*
 * Swaps the first and third bytes as BGRAPixelSample does, for three-component data, forcing the
 * low alpha byte to 0xff in both directions.
 */
package raldelin.gfx.img;

class BGRPixelSample extends ComponentsPixelSample {
	BGRPixelSample(Object o) {super(3,o);}
	@Override final int nextRGBA() {
		final int c=sample.nextRGBA();
		return c&0xff00ff|(c>>>16)&0xff00|(c<<16)&0xff000000|0xff;
	}
	@Override final void setRGBA(int c) {
		sample.setRGBA((c)&0xff00ff|(c>>>16)&0xff00|(c<<16)&0xff000000|0xff);
	}
}
