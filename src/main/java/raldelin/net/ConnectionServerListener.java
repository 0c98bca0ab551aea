/*
 * Receives ConnectionServerEvent notifications about connections on a server.
 */
package raldelin.net;

public interface ConnectionServerListener {
	void connectionStateChanged(ConnectionServerEvent e);
}
