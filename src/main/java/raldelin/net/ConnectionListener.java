/*
 * Receives ConnectionEvent notifications from connections it is added to.
 */
package raldelin.net;

public interface ConnectionListener {
	void connectionStateChanged(ConnectionEvent e);
}
