/*
 * Records a pixel format's total color, red, green, blue, alpha, depth and stencil bit counts
 * together with a native handle supplied by the caller.
 */
package raldelin.gfx;

public class PixelFormat{
	private long nativeref;
	private int pixelbits;
	private int redbits;
	private int greenbits;
	private int bluebits;
	private int alphabits;
	private int depthbits;
	private int stencilbits;
	public PixelFormat(long ref, int pixelBits, int redBits, int greenBits, int blueBits, int alphaBits, int depthBits, int stencilBits){
		this.nativeref = ref;
		this.pixelbits = pixelBits;
		this.redbits = redBits;
		this.greenbits = greenBits;
		this.bluebits = blueBits;
		this.alphabits = alphaBits;
		this.depthbits = depthBits;
		this.stencilbits = stencilBits;
	}
	public int getPixelBits(){ return pixelbits; }
	public int getRedBits(){ return redbits; }
	public int getGreenBits(){ return greenbits; }
	public int getBlueBits(){ return bluebits; }
	public int getAlphaBits(){ return alphabits; }
	public int getDepthBits(){ return depthbits; }
	public int getStencilBits(){ return stencilbits; }
	/**
	 * Only zeros the stored handle; afterwards getNativeRef returns 0, while the bit counts remain
	 * readable.
	 */
	public void dispose(){ this.nativeref = 0; }
	/**
	 * Produces a multi-line dump: the handle, total color bits with the red, green and blue bits
	 * in parentheses, then alpha, depth and stencil.
	 */
	public String toString(){
		return "----- PIXELFORMAT ref:"+nativeref+" -----\n" +
			"COLOR BITS:"+pixelbits+"("+redbits+","+greenbits+","+bluebits+"),"+alphabits+"\n" +
			"DEPTH BITS:"+depthbits+"\n" +
			"STENCIL BITS:"+stencilbits;
	}
	public long getNativeRef(){ return nativeref; }
}
