package raldelin.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * Packed integers: big-endian groups of 7 bits, the high bit of a byte set while more follow
 * (the same coding as the TCP frame length). The signed variants use the same bit pattern on the
 * two's complement value, so a negative int takes 5 bytes and a negative long 10.
 */
public class StreamTool {
	private StreamTool() {}

	public static void writePackedInt(int v, OutputStream out) throws IOException {
		int shift = 28;
		while (shift > 0 && (v >>> shift) == 0) shift -= 7;
		for (; shift > 0; shift -= 7) out.write(0x80 | ((v >>> shift) & 0x7f));
		out.write(v & 0x7f);
	}
	public static void writePackedInt(int v, ObjectOutput out) throws IOException {
		int shift = 28;
		while (shift > 0 && (v >>> shift) == 0) shift -= 7;
		for (; shift > 0; shift -= 7) out.write(0x80 | ((v >>> shift) & 0x7f));
		out.write(v & 0x7f);
	}
	public static int readPackedInt(InputStream in) throws IOException {
		int v = 0;
		int b;
		do {
			b = in.read();
			if (b < 0) throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return v;
	}
	public static int readPackedInt(ObjectInput in) throws IOException {
		int v = 0;
		int b;
		do {
			b = in.read();
			if (b < 0) throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return v;
	}

	public static void writeSignedPackedInt(int v, OutputStream out) throws IOException {
		writePackedInt(v, out);
	}
	public static void writeSignedPackedInt(int v, ObjectOutput out) throws IOException {
		writePackedInt(v, out);
	}
	public static int readSignedPackedInt(InputStream in) throws IOException {
		return readPackedInt(in);
	}
	public static int readSignedPackedInt(ObjectInput in) throws IOException {
		return readPackedInt(in);
	}

	public static void writeSignedPackedLong(long v, OutputStream out) throws IOException {
		int shift = 63;
		while (shift > 0 && (v >>> shift) == 0) shift -= 7;
		for (; shift > 0; shift -= 7) out.write(0x80 | (int)((v >>> shift) & 0x7f));
		out.write((int)(v & 0x7f));
	}
	public static void writeSignedPackedLong(long v, ObjectOutput out) throws IOException {
		int shift = 63;
		while (shift > 0 && (v >>> shift) == 0) shift -= 7;
		for (; shift > 0; shift -= 7) out.write(0x80 | (int)((v >>> shift) & 0x7f));
		out.write((int)(v & 0x7f));
	}
	public static long readSignedPackedLong(InputStream in) throws IOException {
		long v = 0;
		int b;
		do {
			b = in.read();
			if (b < 0) throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return v;
	}
	public static long readSignedPackedLong(ObjectInput in) throws IOException {
		long v = 0;
		int b;
		do {
			b = in.read();
			if (b < 0) throw new EOFException();
			v = (v << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return v;
	}
}
