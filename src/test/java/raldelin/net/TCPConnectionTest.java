package raldelin.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ga2.data.net.GA2CommandRegistry;
import ga2.server.FreePorts;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminals on both ends of a TCPConnection, as the client and the channel server join them.
 */
public class TCPConnectionTest {
	static ConnectionEngine serverengine;
	static ConnectionEngine clientengine;
	static TCPConnectionServer server;
	static InetSocketAddress addr;
	static final BlockingQueue accepted = new ArrayBlockingQueue(10);
	static final BlockingQueue closed = new ArrayBlockingQueue(10);
	static final BlockingQueue oneway = new ArrayBlockingQueue(10);

	@BeforeClass
	public static void startServer() throws Exception {
		serverengine = new ConnectionEngine("TestServer");
		clientengine = new ConnectionEngine("TestClient");
		server = new TCPConnectionServer(serverengine);
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		addr = new InetSocketAddress("127.0.0.1", server.serverchannel.socket().getLocalPort());
		server.addConnectionServerListener(new ConnectionServerListener() {
			public void connectionStateChanged(ConnectionServerEvent e) {
				TCPConnection c = (TCPConnection)e.getConnection();
				if(e.getID() == ConnectionServerEvent.ID_CONNECTED) {
					Terminal t = new Terminal();
					t.setConnection(c);
					t.addCommandHandler(new ServerHandler());
					accepted.add(c);
				} else {
					closed.add(c);
				}
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	static class ServerHandler implements Terminal.CommandHandler {
		public int handleCommand(Terminal term, boolean onReceiveThread, int cmd, Object arg, Object[] retBuf) throws Exception {
			if(cmd == GA2CommandRegistry.getID("ping")) {
				retBuf[0] = new Object[]{"pong", arg};
				return 1;
			}
			if(cmd == GA2CommandRegistry.getID("send_clientlog")) {
				oneway.add(arg);
				return 1;
			}
			return -1;
		}
	}

	/** The server's end of the client connection whose local address is local. */
	private static TCPConnection serverEnd(BlockingQueue q, SocketAddress local) throws InterruptedException {
		for(;;) {
			TCPConnection c = (TCPConnection)q.poll(5, TimeUnit.SECONDS);
			if(c == null || local.equals(c.getRemoteSocketAddress())) return c;
		}
	}

	private static Terminal connectTerminal(TCPConnection c) throws IOException {
		c.connect();
		Terminal t = new Terminal();
		t.setConnection(c);
		return t;
	}

	@Test
	public void commandReplyAndOnewayCommand() throws Exception {
		TCPConnection c = TCPConnection.openNewConnection(addr, clientengine);
		Terminal t = connectTerminal(c);
		try {
			Object[] r = (Object[])t.command("ping", "hello", 5000);
			assertEquals("pong", r[0]);
			assertEquals("hello", r[1]);

			t.onewayCommand(null, "send_clientlog", "log line");
			assertEquals("log line", oneway.poll(5, TimeUnit.SECONDS));
		} finally {
			c.close();
		}
	}

	/**
	 * A frame longer than one read and one send buffer, and frames that alternate between the
	 * terminal channel and channel 0 in both directions.
	 */
	@Test
	public void largeFramesAndChannelChanges() throws Exception {
		TCPConnection c = TCPConnection.openNewConnection(addr, clientengine);
		Terminal t = connectTerminal(c);
		TCPConnection sc = serverEnd(accepted, c.getLocalSocketAddress());
		try {
			byte[] big = new byte[600000];
			new Random(1).nextBytes(big);
			Object[] r = (Object[])t.command("ping", big, 5000);
			assertArrayEquals(big, (byte[])r[1]);

			c.write("login info", true);
			assertEquals("login info", sc.read(5000));
			assertEquals("x", ((Object[])t.command("ping", "x", 5000))[1]);
			sc.write(Integer.valueOf(42), true);
			assertEquals(Integer.valueOf(42), c.read(5000));
			assertEquals("y", ((Object[])t.command("ping", "y", 5000))[1]);
		} finally {
			c.close();
		}
	}

	/** A block larger than the socket buffers, written just before close, reaches the peer whole. */
	@Test
	public void closeSendsWhatIsQueued() throws Exception {
		// a peer over a network takes far less at once than a loopback socket grows to
		server.serverchannel.socket().setReceiveBufferSize(65536);
		TCPConnection c = TCPConnection.openNewConnection(addr, clientengine);
		c.connect();
		TCPConnection sc = serverEnd(accepted, c.getLocalSocketAddress());
		byte[] big = new byte[8 << 20];
		new Random(2).nextBytes(big);
		c.write(big, true);
		c.close();
		assertArrayEquals(big, (byte[])sc.read(10000));
	}

	/** The SDOA transeiver peeks at each frame and steps back when it is a plain command. */
	@Test
	public void sdoaTranseiverReadsPlainCommands() throws Exception {
		TCPConnection c = TCPConnection.openNewConnection(addr, clientengine);
		Terminal t = connectTerminal(c);
		TCPConnection sc = serverEnd(accepted, c.getLocalSocketAddress());
		Terminal st = new Terminal();
		st.setConnection(sc, new Terminal.TerminalTranseiverSDOA(st));
		st.addCommandHandler(new ServerHandler());
		try {
			assertEquals("z", ((Object[])t.command("ping", "z", 5000))[1]);
		} finally {
			c.close();
		}
	}

	@Test
	public void openReusesLiveConnectionUntilClosed() throws Exception {
		TCPConnection c = TCPConnection.open(addr, clientengine);
		Terminal t = connectTerminal(c);
		SocketAddress local = c.getLocalSocketAddress();
		assertSame(c, TCPConnection.open(addr, clientengine));
		assertNotSame(c, TCPConnection.openNewConnection(addr, clientengine));

		c.close();
		assertFalse(c.isConnected());
		assertNotNull("server saw the close", serverEnd(closed, local));
		TCPConnection c2 = TCPConnection.open(addr, clientengine);
		assertNotSame(c, c2);
		assertFalse(c2.isConnected());
		try {
			t.command("ping", null, 1000);
			fail("command on a closed connection");
		} catch(IOException e) {
		}
	}

	@Test
	public void connectToClosedPortFails() throws Exception {
		int port = FreePorts.portBase();
		TCPConnection c = TCPConnection.openNewConnection(new InetSocketAddress("127.0.0.1", port), clientengine);
		try {
			c.connect();
			fail("connected to a closed port");
		} catch(IOException e) {
		}
		assertFalse(c.isConnected());
	}
}
