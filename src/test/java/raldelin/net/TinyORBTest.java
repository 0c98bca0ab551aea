package raldelin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * A call through a proxy that one TinyORB looked up on another one's server.
 */
public class TinyORBTest {
	public interface Echo {
		String echo(String s);
	}

	@Test(timeout = 20000)
	public void anExceptionOfTheRemoteMethodReachesTheCaller() throws Exception {
		TinyORB.setDefalutConnectionEngine(new ConnectionEngine("TinyORBTest"));
		TCPConnectionServer server = new TCPConnectionServer(new ConnectionEngine("TinyORBTestServer"));
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		try {
			TinyORB sorb = new TinyORB(server);
			sorb.bind("echo", new Echo() {
				public String echo(String s) {
					if (s.length() == 0) throw new IllegalArgumentException("empty");
					return s;
				}
			}, Echo.class);
			Echo e = (Echo)new TinyORB().lookup(new InetSocketAddress("127.0.0.1",
				server.serverchannel.socket().getLocalPort()), "echo");
			assertEquals("hi", e.echo("hi"));
			try {
				e.echo("");
				fail("the remote method's exception was lost");
			} catch (IllegalArgumentException ex) {
				assertEquals("empty", ex.getMessage());
			}
		} finally {
			server.close();
		}
	}
}
