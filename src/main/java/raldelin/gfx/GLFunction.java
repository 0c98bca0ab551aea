package raldelin.gfx;

/**
 * What the current graphics context supports, read once after the context is made.
 */
public class GLFunction{
	public static boolean isInitialized(){
		throw new UnsupportedOperationException("not written yet");
	}
	public static void init(){
		throw new UnsupportedOperationException("not written yet");
	}
	public static boolean useShadow(){
		throw new UnsupportedOperationException("not written yet");
	}
	public static boolean useRectangleTexture(){
		throw new UnsupportedOperationException("not written yet");
	}
}
