package raldelin.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Stream connection over TCP. Objects are sent on numbered channels, each served by a
 * Transeiver. Frame: [0x00, ch] when the channel changes, the payload length in packed 7-bit
 * groups, then the payload.
 */
public class TCPConnection extends NetConnection {
	/** Accepted connection; registers itself with the engine. */
	TCPConnection(SocketChannel sc, ConnectionEngine engine) {
	}

	public static TCPConnection open(SocketAddress addr, ConnectionEngine engine) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static TCPConnection openNewConnection(InetSocketAddress addr, ConnectionEngine engine) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void connect() throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void lanconnecttest() throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isConnected() {
		throw new UnsupportedOperationException("not written yet");
	}
	public SocketAddress getRemoteSocketAddress() {
		throw new UnsupportedOperationException("not written yet");
	}
	public SocketAddress getLocalSocketAddress() {
		throw new UnsupportedOperationException("not written yet");
	}
	public SocketAddress getSocketAddress() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void registerTranseiver(int ch, Transeiver t) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void removeTranseiver(int ch) {
		throw new UnsupportedOperationException("not written yet");
	}
	public synchronized void write(int ch, Object o) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setTranseiver(Transeiver t) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setNextTranseiver(Transeiver t) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Object read(int timeout) throws IOException, InterruptedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void write(Object data, boolean delay) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void close() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setAttachment(Object o) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Object getAttachment() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addConnectionListener(ConnectionListener l) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void removeConnectionListener(ConnectionListener l) {
		throw new UnsupportedOperationException("not written yet");
	}
	public ConnectionEngine getConnectionEngine() {
		throw new UnsupportedOperationException("not written yet");
	}
	void register(Selector selector) {
		throw new UnsupportedOperationException("not written yet");
	}
	void addData(ByteBuffer buf) {
		throw new UnsupportedOperationException("not written yet");
	}
	void closeInternal() {
		throw new UnsupportedOperationException("not written yet");
	}
	/** Flushes pending bytes; true while some remain. */
	boolean delayWrite() {
		throw new UnsupportedOperationException("not written yet");
	}
}
