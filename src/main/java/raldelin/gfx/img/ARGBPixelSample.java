package raldelin.gfx.img;

class ARGBPixelSample extends ComponentsPixelSample {
	/**
	 * (re)packing colors. 0xargb -> 0xrgba
	 */
	ARGBPixelSample(Object source){
		super(4,source);
	}
	/**
	 * Rotating left by one byte moves alpha from the top byte to the bottom: 0xAARRGGBB reads as
	 * 0xRRGGBBAA.
	 */
	final int nextRGBA() {
		int c = sample.nextRGBA();
		return (c<<8)|(c>>>24);
	}
	/**
	 * Rotating right by one byte restores the ARGB layout before the value is stored.
	 */
	final void setRGBA(int c) {
		sample.setRGBA((c>>>8)|(c<<24));
	}
}
