/*
 * Builds a framed message in a ByteBuffer whose first 7 bytes are reserved for a header: reset
 * places writing at byte 7, the write methods append payload and grow the buffer on overflow, and
 * finish(ch, oldch) writes a header that ends exactly at byte 7, leaving position and limit around
 * the whole frame.
 */
package raldelin.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
	private ByteBuffer buf;
	ByteBufferOutputStream(ByteBuffer buffer) {
		buf = buffer;
	}
	public ByteBuffer getByteBuffer() { return buf; }
	void reset() { buf.clear().position(7); }
	void finish() {
		int size = buf.position();
		buf.position(7).limit(size);
	}
	void finish(int ch, int oldch) {
		// The length is big-endian base-128 with the high bit set on every byte but the last; e.g.
		// 200 gives 0x81 0x48, so the frame starts at byte 5, or at byte 3 when the two-byte 0,ch
		// channel prefix is added.
		int value = buf.position() - 7;
		int pos;
		if(value < 127) {
			pos = pos(ch,oldch,4);
			put(value);
		} else if(value < 16383) {
			pos = pos(ch,oldch,3);
			put( 0x80 | (value >> 7) );
			put( value & 0x7f );
		} else if(value < 2097151) {
			pos = pos(ch,oldch,2);
			put( 0x80 | ((value >> 14) & 0x7f) );
			put( 0x80 | ((value >> 7) & 0x7f) );
			put( value & 0x7f );
		} else if(value < 268435455) {
			pos = pos(ch,oldch,1);
			put( 0x80 | ((value >> 21) & 0x7f) );
			put( 0x80 | ((value >> 14) & 0x7f) );
			put( 0x80 | ((value >> 7) & 0x7f) );
			put( value & 0x7f );
		} else {
			pos = pos(ch,oldch,0);
			put( 0x80 | ((value >> 28) & 0x7f) );
			put( 0x80 | ((value >> 21) & 0x7f) );
			put( 0x80 | ((value >> 14) & 0x7f) );
			put( 0x80 | ((value >> 7) & 0x7f) );
			put( value & 0x7f );
		}
		buf.position(pos);
		buf.limit(value + 7);
	}
	private int pos(int ch, int oldch, int at) {
		if(ch != oldch) {
			buf.position(at);
			buf.put( (byte) 0 ); // channel change marker, followed by the channel number
			buf.put( (byte) ch );
			return at;
		} else {
			buf.position(at+2);
			return at + 2;
		}
	}
	private void put(int value) { buf.put( (byte) value ); }
	@Override
	public void write(byte[] bytes) throws IOException {
		try {
			buf.put(bytes);
		} catch(BufferOverflowException e) {
			expandBuffer();
			write(bytes);
		}
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			buf.put(b,off,len);
		} catch(BufferOverflowException e) {
			expandBuffer();
			write(b,off,len);
		}
	}
	@Override
	public void write(int b) throws IOException {
		try {
			buf.put( (byte) b );
		} catch(BufferOverflowException e) {
			expandBuffer();
			write(b);
		}
	}
	private void expandBuffer() {
		ByteBuffer old = buf;
		int pos = old.position();
		// Grows by 32768 bytes and copies bytes 0..position, header included; the write methods
		// then retry, recursing until the data fits.
		buf = ByteBuffer.allocateDirect( buf.capacity() + 32768 );
		old.position(0).limit(pos);
		buf.put(old);
	}
}
