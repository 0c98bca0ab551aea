/*
 * Encodes each sent object with ExternalizerOutputStream and decodes each received stream with
 * ExternalizerInputStream, passing the object to an empty received(Object) overload that
 * subclasses can override.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;

public class DefaultTranseiver implements Transeiver {
	public DefaultTranseiver() {
	}
	public void received(Object src, int ch, InputStream in) 
	throws IOException, ClassNotFoundException {
		ExternalizerInputStream eis = new ExternalizerInputStream(in, false);
		received(src, ch, eis.readObject());
	}
	public void received(Object src, int ch, Object o) {
	}
	public void send(Object o, Object src, int ch, OutputStream out)
	throws IOException {
		ExternalizerOutputStream eos = new ExternalizerOutputStream(out, false);
		eos.writeObject(o);
		// Flush so buffered bytes reach out before send returns.
		eos.flush();
	}
}
