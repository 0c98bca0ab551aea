/*
 * Receives datagrams on a broadcast UDP socket bound by open, with this object set as the
 * connection's receiver. received treats clientdata as the sender's address and passes a message
 * to processSTUNMessage only when that address equals the one recorded by connectSTUN. Messages
 * from any other sender are dropped.
 */
package raldelin.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;

public class P2PConnection extends DefaultTranseiver
{
	public static final int REQ_CONNECT=0;
	public static final int REQ_OPENNODE=1;
	public static final int REQ_CLOSE=2;
	public static final int REQ_SHUTOUT=3;
	
	public class P2PNode
	{
		SocketAddress addr;
		boolean opened;
	}
	static int KEEPALIVE_INTERVAL=15000;
	static int STUN_TIMEOUT=35000;
	UDPConnection con;
	SocketAddress stunaddr;
	ArrayList nodes=new ArrayList();
	public P2PConnection()
	{
		// open only binds a broadcast socket, which needs no ConnectionEngine; what arrives on it
		// comes to received here.
		con=new UDPConnection(null);
		con.setTranseiver(this);
	}
	public void open(SocketAddress local) throws IOException,InterruptedException
	{
		con.openBroadcast(local);
	}
	public void connectSTUN(SocketAddress stun)
	{
		// This only records the address and sends nothing.
		this.stunaddr=stun;
	}
	@Override
	public void received(Object clientdata,int sessionid,Object msg)
	{
		SocketAddress src=(SocketAddress) clientdata;
		if(src.equals(stunaddr))
		{
			processSTUNMessage(msg);
		}
	}
	public void processSTUNMessage(Object msg)
	{
	}
}
