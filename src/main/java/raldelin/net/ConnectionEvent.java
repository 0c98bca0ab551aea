/*
 * Carries a connection state change to listeners: the source object and either ID_CLOSED or
 * ID_UNREACH_ERROR.
 */
package raldelin.net;

public class ConnectionEvent {
	public static final int
		ID_CLOSED = 0,
		ID_UNREACH_ERROR = 1;
	int id;
	Object src;
	public ConnectionEvent() {
	}
	public ConnectionEvent(Object source, int eventId) {
		src = source;
		id = eventId;
	}
	public int getID() { return id; }
	public Object getSource() { return src; }
}
