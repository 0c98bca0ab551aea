package raldelin.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stream connection over TCP. Objects are sent on numbered channels, each served by a
 * Transeiver. Frame: [0x00, ch] when the channel changes, the payload length in packed 7-bit
 * groups, then the payload.
 * The NetConnection methods (read, write(Object,boolean), setTranseiver) use channel 0.
 */
public class TCPConnection extends NetConnection {
	/** Live connections made by open(), by target address. */
	private static final HashMap opened = new HashMap();

	private final ConnectionEngine engine;
	private final SocketAddress addr;
	private SocketChannel sc;
	private SelectionKey key;
	private boolean shared;
	private boolean closed;
	private final Transeiver[] trans = new Transeiver[256];
	private Transeiver nexttrns;
	private Object readobj;
	private Object attachment;
	private final ArrayList listeners = new ArrayList();

	private final ByteBufferOutputStream bbos = new ByteBufferOutputStream(ByteBuffer.allocateDirect(16384));
	private int lastch = -1;
	/** Bytes the socket has not taken yet, in [0, position). */
	private ByteBuffer wbuf;

	private final ByteBufferInputStream bbis = new ByteBufferInputStream();
	/** Received bytes not yet parsed into frames, in [0, position). */
	private ByteBuffer rbuf = ByteBuffer.allocate(16384);
	private int rch;

	private TCPConnection(SocketAddress a, ConnectionEngine e) {
		addr = a;
		engine = e;
		trans[0] = new TCPConnectionTranseiver();
	}
	/** Accepted connection; registers itself with the engine. */
	TCPConnection(SocketChannel sc, ConnectionEngine engine) throws IOException {
		this(sc.socket().getRemoteSocketAddress(), engine);
		this.sc = sc;
		sc.configureBlocking(false);
		engine.registerAndWait(this);
	}

	/**
	 * The connection that open() made to the same address, while it is connected on this engine;
	 * else a new connection, not yet connected.
	 */
	public static TCPConnection open(SocketAddress addr, ConnectionEngine engine) {
		synchronized(opened) {
			TCPConnection c = (TCPConnection)opened.get(addr);
			if(c != null && c.engine == engine && c.isConnected()) return c;
		}
		TCPConnection c = new TCPConnection(addr, engine);
		c.shared = true;
		return c;
	}
	/** A new connection, not yet connected, that open() never hands out. */
	public static TCPConnection openNewConnection(InetSocketAddress addr, ConnectionEngine engine) {
		return new TCPConnection(addr, engine);
	}
	/**
	 * Connects (blocking) and hands the connection to the engine. Does nothing when connected.
	 */
	public synchronized void connect() throws IOException {
		if(isConnected()) return;
		SocketChannel s = SocketChannel.open();
		try {
			s.connect(addr);
			s.configureBlocking(false);
		} catch(IOException e) {
			s.close();
			throw e;
		}
		sc = s;
		closed = false;
		lastch = -1;
		rch = 0;
		rbuf.clear();
		wbuf = null;
		// this monitor is held, so the engine cannot notify before registerAndWait waits
		engine.registerAndWait(this);
		if(shared) {
			synchronized(opened) {
				opened.put(addr, this);
			}
		}
	}
	/**
	 * Checks that the address takes connections, on a socket of its own.
	 */
	public void lanconnecttest() throws IOException {
		SocketChannel.open(addr).close();
	}
	public boolean isConnected() {
		SocketChannel s = sc;
		return s != null && s.isConnected();
	}
	public SocketAddress getRemoteSocketAddress() {
		SocketChannel s = sc;
		return s != null ? s.socket().getRemoteSocketAddress() : null;
	}
	public SocketAddress getLocalSocketAddress() {
		SocketChannel s = sc;
		return s != null ? s.socket().getLocalSocketAddress() : null;
	}
	/** The address this connection was opened to (the peer's, when accepted). */
	public SocketAddress getSocketAddress() {
		return addr;
	}
	public void registerTranseiver(int ch, Transeiver t) {
		synchronized(trans) {
			trans[ch] = t;
		}
	}
	public void removeTranseiver(int ch) {
		synchronized(trans) {
			trans[ch] = null;
		}
	}
	private Transeiver getTranseiver(int ch) {
		synchronized(trans) {
			return trans[ch];
		}
	}
	/**
	 * Sends o through the transeiver of channel ch. What the socket does not take at once is
	 * sent later by the engine thread, in order.
	 */
	public synchronized void write(int ch, Object o) throws IOException {
		bbos.reset();
		getTranseiver(ch).send(o, this, ch, bbos);
		// an empty frame would read as a channel change marker
		if(bbos.getByteBuffer().position() == 7) return;
		bbos.finish(ch, lastch);
		lastch = ch;
		ByteBuffer bb = bbos.getByteBuffer();
		if(wbuf == null || wbuf.position() == 0) sc.write(bb);
		if(bb.hasRemaining()) {
			if(wbuf == null) wbuf = ByteBuffer.allocate(Math.max(32768, bb.remaining()));
			if(wbuf.remaining() < bb.remaining()) {
				ByteBuffer nb = ByteBuffer.allocate(wbuf.position() + bb.remaining() + 32768);
				wbuf.flip();
				nb.put(wbuf);
				wbuf = nb;
			}
			wbuf.put(bb);
			engine.registerDelay(this);
		}
	}
	public void setTranseiver(Transeiver t) {
		registerTranseiver(0, t);
	}
	/** Channel 0 switches to t after the next object it receives. */
	public synchronized void setNextTranseiver(Transeiver t) {
		nexttrns = t;
	}
	/**
	 * Waits for the next object on channel 0 with the default transeiver.
	 */
	public synchronized Object read(int timeout) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while(readobj == null) {
			long dt = end - System.currentTimeMillis();
			if(dt <= 0) throw new IOException("read timeout....");
			wait(dt);
		}
		Object o = readobj;
		readobj = null;
		return o;
	}
	public void write(Object data, boolean delay) throws IOException {
		write(0, data);
	}
	/**
	 * Sends what is still queued, then closes.
	 */
	public void close() {
		try {
			if(delayWrite()) {
				// wait, not holding this, until the socket takes the rest; a peer that takes nothing for 5 s is given up
				Selector s = Selector.open();
				try {
					sc.register(s, SelectionKey.OP_WRITE);
					while(s.select(5000) > 0 && delayWrite()) s.selectedKeys().clear();
				} finally {
					s.close();
				}
			}
		} catch(IOException e) {
		}
		closeInternal();
	}
	public void setAttachment(Object o) {
		attachment = o;
	}
	public Object getAttachment() {
		return attachment;
	}
	public void addConnectionListener(ConnectionListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	public void removeConnectionListener(ConnectionListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	public ConnectionEngine getConnectionEngine() {
		return engine;
	}
	void register(Selector selector) {
		try {
			key = sc.register(selector, SelectionKey.OP_READ, this);
		} catch(ClosedChannelException cce) {
			cce.printStackTrace();
		}
	}
	/**
	 * Takes the bytes the engine has read and hands every complete frame to the transeiver of its
	 * channel. The stream a transeiver reads holds exactly the payload. An exception from a
	 * transeiver goes to the engine, which closes the connection.
	 */
	void addData(ByteBuffer buf) throws IOException, ClassNotFoundException {
		if(rbuf.remaining() < buf.remaining()) {
			ByteBuffer nb = ByteBuffer.allocate(rbuf.position() + buf.remaining() + 16384);
			rbuf.flip();
			nb.put(rbuf);
			rbuf = nb;
		}
		rbuf.put(buf);
		rbuf.flip();
		try {
			while(!closed) {
				int i = rbuf.position();
				int lim = rbuf.limit();
				if(i >= lim) break;
				int ch = rch;
				if(rbuf.get(i) == 0) {
					if(i + 2 > lim) break;
					ch = rbuf.get(i + 1) & 0xff;
					i += 2;
				}
				int len = 0;
				int b = 0x80;
				while((b & 0x80) != 0 && i < lim) {
					b = rbuf.get(i++);
					len = (len << 7) | (b & 0x7f);
				}
				if((b & 0x80) != 0 || i + len > lim) break;
				rch = ch;
				ByteBuffer frame = rbuf.duplicate();
				frame.limit(i + len).position(i);
				rbuf.position(i + len);
				Transeiver t = getTranseiver(ch);
				if(t == null) {
					System.err.println("TCPConnection : no transeiver on channel " + ch + " " + addr);
					continue;
				}
				bbis.setByteBuffer(frame.slice());
				t.received(this, ch, bbis);
			}
		} finally {
			rbuf.compact();
		}
	}
	void closeInternal() {
		synchronized(this) {
			if(closed || sc == null) return;
			closed = true;
			if(key != null) key.cancel();
			try {
				sc.close();
			} catch(IOException e) {
			}
		}
		synchronized(opened) {
			if(opened.get(addr) == this) opened.remove(addr);
		}
		ConnectionEvent e = new ConnectionEvent(this, ConnectionEvent.ID_CLOSED);
		ConnectionListener[] l;
		synchronized(listeners) {
			l = (ConnectionListener[])listeners.toArray(new ConnectionListener[listeners.size()]);
		}
		for(int i = l.length - 1; i >= 0; i--) l[i].connectionStateChanged(e);
	}
	/** Flushes pending bytes; true while some remain. */
	boolean delayWrite() {
		try {
			synchronized(this) {
				return flush();
			}
		} catch(IOException e) {
			closeInternal();
			return false;
		}
	}
	private boolean flush() throws IOException {
		if(wbuf == null || wbuf.position() == 0 || sc == null) return false;
		wbuf.flip();
		try {
			sc.write(wbuf);
		} finally {
			wbuf.compact();
		}
		return wbuf.position() > 0;
	}

	/** Default channel 0 transeiver: keeps the last object for read(). */
	class TCPConnectionTranseiver extends DefaultTranseiver {
		public void received(Object src, int ch, Object o) {
			synchronized(TCPConnection.this) {
				if(nexttrns != null) {
					registerTranseiver(0, nexttrns);
					nexttrns = null;
				}
				readobj = o;
				TCPConnection.this.notifyAll();
			}
		}
	}
}
