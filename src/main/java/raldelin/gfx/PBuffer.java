/*
 * Wraps a natively created off-screen pixel buffer behind an opaque long reference. The two static
 * factories return null when the native call yields 0; otherwise they return a new instance that
 * records the reference and the requested size. The constructor is package-private, so callers go
 * through the factories. The remaining methods pass the stored reference to native code and do not
 * use their GLGraphics argument.
 */
package raldelin.gfx;

public class PBuffer
{
	/**
	 * 0 means no native buffer; neither factory returns an instance holding 0.
	 */
	protected long nativeref = 0;
	int width, height;
	
	PBuffer(){ }
	
	public static PBuffer createCompatible
		(int w, int h, int target, int mipmaplevel)
	{
		long ref = createCompatibleNative(w, h, target, mipmaplevel);
		if(ref == 0)
			return null;
		
		PBuffer p = new PBuffer();
		p.nativeref = ref;
		p.width = w;
		p.height = h;
		return p;
	}
	/**
	 * Unlike createCompatible, takes explicit format, depth and stencil values.
	 */
	public static PBuffer create
		(int w, int h, int target, int format, 
		 int depth, int stencil, int mipmaplevel)
	{
		long ref = createNative(w, h, target, format, depth, stencil, mipmaplevel);
		if(ref == 0)
			return null;

		PBuffer p = new PBuffer();
		p.nativeref = ref;
		p.width = w;
		p.height = h;
		return p;
	}
	
	public int getWidth(){
		return width;
	}
	public int getHeight(){
		return height;
	}
	
	public void makeCurrent(GLGraphics g, int face, int screen){
		makeCurrentNative(nativeref, face, screen);
	}
	public void free(GLGraphics g){
	}
	public void dispose(){
		disposeNative(nativeref);
	}
	public void texImage(GLGraphics g){
		texImageNative(nativeref);
	}
	public void bindTexture(GLGraphics g){
		bindTextureNative(nativeref);
	}
	public void freeTexture(GLGraphics g){
		freeTextureNative(nativeref);
	}
	
	static native long createCompatibleNative(int width, int height, int target, int mipmaplevel);
	static native long createNative(int width, int height, int target, int format, int depth, int stencil, int mipmaplevel);
	static native void disposeNative(long ref);
	native void makeCurrentNative(long ref, int face, int screen);
	native void freeNative(long ref, long texref);
	native void texImageNative(long ref);
	native void bindTextureNative(long ref);
	native void freeTextureNative(long ref);
}
