package raldelin.gfx.img;

/**
 * Moves color between the underlying sample's low three bytes and RGB, reading alpha as 255.
 */
class RGB0888PixelSample extends ComponentsPixelSample {
	RGB0888PixelSample(Object o) {
		super(3,o);
	}
	final int nextRGBA() {
		return (sample.nextRGBA()<<8)|0xff;
	}
	final void setRGBA(int c) {
		sample.setRGBA((c>>8)|0xff000000);
	}
}
