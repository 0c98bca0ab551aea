/*
 * Per-channel callbacks a connection uses to decode incoming bytes and encode outgoing objects.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transeiver{
	void received(Object src, int ch, InputStream in)throws IOException, ClassNotFoundException;
	void send(Object evt, Object src, int ch, OutputStream out)throws IOException;
}
