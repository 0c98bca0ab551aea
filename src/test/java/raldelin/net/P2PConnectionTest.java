package raldelin.net;

import static org.junit.Assert.assertEquals;

import ga2.server.FreePorts;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A P2PConnection opened on a local port, hearing its STUN address.
 */
public class P2PConnectionTest {
	@Test
	public void anOpenedConnectionGetsWhatItsSTUNAddressSends() throws Exception {
		final BlockingQueue got = new ArrayBlockingQueue(10);
		int base = FreePorts.portBase();
		InetSocketAddress stun = new InetSocketAddress("127.0.0.1", base);
		InetSocketAddress local = new InetSocketAddress("127.0.0.1", base + 1);
		P2PConnection p = new P2PConnection() {
			public void processSTUNMessage(Object msg) {
				got.add(msg);
			}
		};
		UDPConnection server = new UDPConnection(null);
		server.openBroadcast(stun);
		p.connectSTUN(stun);
		p.open(local);
		try {
			server.write("hello", local);

			assertEquals("hello", got.poll(10, TimeUnit.SECONDS));
		} finally {
			server.close();
			p.con.close();
		}
	}
}
