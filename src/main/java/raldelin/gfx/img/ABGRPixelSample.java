/*
 * Reverses the byte order of each word read from or written to the wrapped four-component sample,
 * so 0x11223344 reads as 0x44332211.
 */
package raldelin.gfx.img;

class ABGRPixelSample extends ComponentsPixelSample {
	/**
	 * (re)packing colors. 0xabgr -> 0xrgba
	 */
	ABGRPixelSample(Object source){
		super(4,source);
	}
	final int nextRGBA() {
		int c = sample.nextRGBA();
		return (c>>>24) | ((c>>>8)&0xff00) | ((c<<8)&0xff0000) | (c<<24);
	}
	final void setRGBA(int c) {
		sample.setRGBA(
			(c>>>24) | ((c>>>8)&0xff00) | ((c<<8)&0xff0000) | (c<<24)
		);
	}
}
