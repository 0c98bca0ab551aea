package raldelin.gfx;

/**
 * Vertex, colour, weight or index data held outside the Java heap for the renderer. The array
 * type is the GL client array name (GL_VERTEX_ARRAY ... GL_INDEX_ARRAY, or 32889 for skin
 * weights); data is a float[], byte[] or short[], or null for a zeroed array.
 */
public class GLArray{
	public GLArray(int arraytype, int bytesize, Object data){
	}
	public void update(float[] src, int srcoffset, int dstbyteoffset, int bytelen, GLGraphics g){
		throw new UnsupportedOperationException("not written yet");
	}
	public void getArray(Object dst, int dstoffset, int srcbyteoffset, int bytelen, GLGraphics g){
		throw new UnsupportedOperationException("not written yet");
	}
	public int getSize(){
		throw new UnsupportedOperationException("not written yet");
	}
	public long getNativeRef(){
		throw new UnsupportedOperationException("not written yet");
	}
	public void dispose(){
		throw new UnsupportedOperationException("not written yet");
	}
	public static void compact(boolean b){
		throw new UnsupportedOperationException("not written yet");
	}
}
