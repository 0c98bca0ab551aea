/*
 * A Transeiver that ignores all input and writes nothing when asked to send, leaving the stream
 * untouched.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyTranseiver implements Transeiver {
	public EmptyTranseiver() {
	}
	public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
	}
	public void send(Object o, Object src, int ch, OutputStream out) throws IOException {
	}
}
