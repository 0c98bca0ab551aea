package ga2.server;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Random;

/**
 * A port base for a test's channel server: server/server.conf puts its channels, stage servers
 * and databases at fixed offsets from the base (up to +14 and +100 to +110; a test puts its operators' and STUN ports at +15 and +16), so every one of
 * them must be free, and the base lies below the range the system hands out to client sockets.
 */
public class FreePorts {
	static final Random random = new Random();

	public static int portBase() throws Exception {
		for(int tries = 0; ; tries++) {
			int base = 20000 + random.nextInt(400) * 25;
			if(free(base, 0, 17) && free(base, 100, 111)) return base;
			if(tries > 100) throw new IllegalStateException("no free port base");
		}
	}

	static boolean free(int base, int from, int to) {
		for(int p = base + from; p < base + to; p++) {
			try {
				ServerSocket s = new ServerSocket();
				s.bind(new InetSocketAddress(p));
				s.close();
				DatagramSocket d = new DatagramSocket(p);
				d.close();
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}
}
