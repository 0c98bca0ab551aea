package raldelin.gfx.img;

/**
 * Cuts an RGBA image down to a palette image of at most maxColors colours.
 */
public class ColorReducer{
	public ColorReducer(){
	}
	public CLUGLImage convert(ArrayGLImage src, int maxColors){
		throw new UnsupportedOperationException("not written yet");
	}
}
