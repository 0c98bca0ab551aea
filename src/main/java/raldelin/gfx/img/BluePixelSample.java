/*
 * Moves one component between the top byte and the blue byte, e.g. 0xAB000000 reads as 0x0000ABFF.
 */
package raldelin.gfx.img;

class BluePixelSample extends ComponentsPixelSample {
	BluePixelSample(Object o) {super(1,o);}
	@Override final int nextRGBA() {return sample.nextRGBA()>>>16|0xff;}
	@Override final void setRGBA(int c) {sample.setRGBA(c<<16);}
}
