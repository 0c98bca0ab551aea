/*
 * Reverses the low three bytes into RGBA with alpha 0xff, e.g. 0x00112233 reads as 0x332211FF, and
 * setRGBA undoes it.
 */
package raldelin.gfx.img;

class BGR0888PixelSample extends ComponentsPixelSample {
	BGR0888PixelSample(Object o) {super(3,o);}
	@Override final int nextRGBA() {
		final int c=sample.nextRGBA();
		return 0xff|(c>>>8)&0xff00|(c<<8)&0xff0000|(c<<24);
	}
	@Override final void setRGBA(int c) {
		sample.setRGBA((c>>>24)|(c>>>8)&0xff00|(c<<8)&0xff0000);
	}
}
