/*
 * Reads bytes from a swappable ByteBuffer, from its position up to its limit, advancing the
 * position; mark and reset use the buffer's own mark, so readlimit is ignored.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
	ByteBuffer buf;
	public ByteBufferInputStream() {}
	public ByteBufferInputStream(ByteBuffer bb) {
		buf = bb;
	}
	public void setByteBuffer(ByteBuffer b) {
		buf = b;
	}
	public ByteBuffer getByteBuffer() { return buf; }
	@Override
	public int read() throws IOException {
		// The 0xff mask returns 0..255, keeping a 0xFF byte distinct from the -1 end marker.
		return buf.remaining() > 0 ? buf.get() & 0xff : -1;
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int r = buf.remaining();
		if(r <= 0) return -1;
		len = Math.min(r, len);
		buf.get(b, off, len);
		return len;
	}
	@Override
	public boolean markSupported() {
		return true;
	}
	@Override
	public void mark(int readlimit) {
		buf.mark();
	}
	@Override
	public void reset() throws IOException {
		buf.reset();
	}
}
