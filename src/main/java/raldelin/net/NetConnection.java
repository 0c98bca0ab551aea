/*
 * Abstract connection API: set the current or next Transeiver, read an object with a timeout,
 * write with an optional delay, close, attach user data, manage listeners and reach its
 * ConnectionEngine.
 */
package raldelin.net;

import java.io.IOException;

public abstract class NetConnection {
	public abstract void setTranseiver(Transeiver t);
	public abstract void setNextTranseiver(Transeiver t);
	public abstract Object read(int timeout) throws IOException, InterruptedException;
	public abstract void write(Object data, boolean delay) throws IOException;
	public abstract void close();
	public abstract void setAttachment(Object o);
	public abstract Object getAttachment();
	public abstract void addConnectionListener(ConnectionListener l);
	public abstract void removeConnectionListener(ConnectionListener l);
	public abstract ConnectionEngine getConnectionEngine();
}
