/*
 * Reports a server-side change, ID_CONNECTED or ID_CLOSED, with the server as source and the
 * affected connection; toString prints all three for logging.
 */
package raldelin.net;

public class ConnectionServerEvent {
	public static final int
		ID_CONNECTED = 0,
		ID_CLOSED = 1;
	int id;
	Object src;
	Object con;
	public ConnectionServerEvent(Object source, int eventId, Object connection) {
		id = eventId;
		src = source;
		con = connection;
	}
	public int getID() { return id; }
	public Object getSource() { return src; }
	public Object getConnection() { return con; }
    public String toString() {
    	return "ConnectionServerEvent[ id:" + id + " src:" + src + " con:" + con + " ]"; 
    }
}
