package raldelin.gfx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Vertex, colour, weight or index data handed to the renderer by reference. The array
 * type is the GL client array name (GL_VERTEX_ARRAY ... GL_INDEX_ARRAY, or 32889 for skin
 * weights); data is a float[], byte[] or short[], or null for a zeroed array.
 */
public class GLArray{
	static long lastref;
	int arraytype;
	int size;
	long ref;
	/** The renderer is a host, so the data stays in a Java buffer in native byte order. */
	ByteBuffer buf;
	public GLArray(int arraytype, int bytesize, Object data){
		this.arraytype = arraytype;
		size = bytesize;
		buf = ByteBuffer.allocate(bytesize).order(ByteOrder.nativeOrder());
		if(data instanceof float[]){
			float[] f = (float[])data;
			for(int l = 0; l < bytesize/4; l++) buf.putFloat(l*4, f[l]);
		}else if(data instanceof short[]){
			short[] s = (short[])data;
			for(int l = 0; l < bytesize/2; l++) buf.putShort(l*2, s[l]);
		}else if(data instanceof byte[]){
			buf.put((byte[])data, 0, bytesize);
		}
		synchronized(GLArray.class){
			ref = ++lastref;
		}
	}
	public void update(float[] src, int srcoffset, int dstbyteoffset, int bytelen, GLGraphics g){
		for(int l = 0; l < bytelen/4; l++) buf.putFloat(dstbyteoffset+l*4, src[srcoffset+l]);
	}
	public void getArray(Object dst, int dstoffset, int srcbyteoffset, int bytelen, GLGraphics g){
		byte[] b = (byte[])dst;
		for(int l = 0; l < bytelen; l++) b[dstoffset+l] = buf.get(srcbyteoffset+l);
	}
	public int getSize(){
		return size;
	}
	/**
	 * The id the renderer knows this array by; unique and never 0.
	 */
	public long getNativeRef(){
		return ref;
	}
	public void dispose(){
		buf = null;
	}
	/**
	 * Nothing to do: the buffers are on the Java heap, which the collector compacts.
	 */
	public static void compact(boolean b){
	}
}
