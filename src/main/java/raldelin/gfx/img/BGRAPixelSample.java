/*
 * Swaps the top and third bytes both ways, so B,G,R,A bytes become R,G,B,A: 0x11223344 reads as
 * 0x33221144.
 */
package raldelin.gfx.img;

class BGRAPixelSample extends ComponentsPixelSample {
	BGRAPixelSample(Object o) {super(4,o);}
	@Override final int nextRGBA() {
		final int c=sample.nextRGBA();
		return (c)&0xff00ff|(c>>>16)&0xff00|(c<<16)&0xff000000;
	}
	@Override final void setRGBA(int c) {
		sample.setRGBA((c)&0xff00ff|(c>>>16)&0xff00|(c<<16)&0xff000000);
	}
}
