/*
 * Receives every client's datagrams on one non-blocking UDP channel and sorts them by sender
 * address into UDPConnection objects kept in the clients map. bind opens and configures the
 * channel and passes the server to the ConnectionEngine, and register attaches this server to the
 * channel's selection key. addData reads a message id from each packet header: a connect request
 * creates or re-acknowledges a connection through accept, and any other packet goes to the
 * connection for that address. The server also listens to its own connections, so
 * connectionStateChanged can drop them from the map, and it tells ConnectionServerListeners about
 * new connections.
 */
package raldelin.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.io.ExternalizerInputStream;

/**
 * 서버 채널을 contain하고 새로운 접속에 대해 
 * UDPConnection 을 create
 */
public class UDPConnectionServer implements ConnectionListener{
	//총 접속자 수
	public static int total_clients = 0;
	
	String serverid;
	
	SocketAddress addr;
	DatagramChannel serverchannel;
	SocketAddress localhost;
	SocketAddress loopback;
	SelectionKey key;
	
	/**
	 * Maps each client's remote SocketAddress to its UDPConnection; lookups, inserts and removals
	 * happen under the lock on this server.
	 */
	HashMap clients = new HashMap();
	ArrayList listeners = new ArrayList();
	
	/**
	 * When set, passed to every connection that accept creates.
	 */
	Transeiver trns = null;

	ConnectionEngine engine;
	
	public UDPConnectionServer(ConnectionEngine e){
		engine  = e;
	}
	public void setServerID(String sid){
		this.serverid = sid;
	}
	/**
	 * Notifies listeners from the last added to the first while holding the listeners lock, so a
	 * listener that removes itself during the callback does not make the loop skip anyone; add and
	 * remove wait until the loop ends.
	 */
	void postEvent(int id, UDPConnection c){
		ConnectionServerEvent e = new ConnectionServerEvent(this, id, c);
		synchronized (listeners) {
			int l=listeners.size()-1;
			for( ; l >= 0 ; l--)
				((ConnectionServerListener)listeners.get(l)).connectionStateChanged(e);
		}
	}
	
	public void addConnectionServerListener(ConnectionServerListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	public void removeConnectionServerListener(ConnectionServerListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	public void bind(SocketAddress a)  throws IOException{
		addr  = a;
		serverchannel = DatagramChannel.open();
		// Raises the socket buffers to at least 131072 bytes for receive and 32768 for send, and
		// keeps any larger existing size.
		if (serverchannel.socket().getReceiveBufferSize() < 131072){
			serverchannel.socket().setReceiveBufferSize(131072);
		}
		if (serverchannel.socket().getSendBufferSize() < 32768){
			serverchannel.socket().setSendBufferSize(32768);
		}
		// A channel must be non-blocking before it can be registered with a Selector.
		serverchannel.configureBlocking(false);
		try{
			serverchannel.socket().bind(addr);
		}catch(IOException e){
			// Closes the half-built channel so a failed bind does not leave it open, then
			// rethrows.
			serverchannel.close();
			throw e;
		}
		
		if (a instanceof InetSocketAddress){
			InetSocketAddress ia  =(InetSocketAddress)a;
			localhost = new InetSocketAddress(InetAddress.getLocalHost(), ia.getPort());
			loopback = new InetSocketAddress("127.0.0.1", ia.getPort());
		}
		
		engine.registerAndWait(this);
		System.out.println("UDPConnectionServer bound at " + a);
	}
	void register(Selector selector){
		try {
			// Makes this server the key's attachment, so readiness on the channel can be traced
			// back here.
			key =serverchannel.register(selector, SelectionKey.OP_READ, this );
		}catch(ClosedChannelException cce){
			cce.printStackTrace();
		}
	}
	public void unbind() {
		try{
			// Copies the connections into an array first, because connectionStateChanged may
			// remove map entries while they close.
			UDPConnection c[] = (UDPConnection[])clients.values().toArray(new UDPConnection[clients.size()]);
			for (int l=0; l < c.length; l++){
				c[l].close();
			}//for(clients
			if (serverchannel != null){
				serverchannel.disconnect();
				serverchannel.socket().close();
				serverchannel.close();
				key.cancel();
			}//if(serverchannel
			System.out.println("SERVER CLOSED : "+addr+"  open:"+serverchannel.isOpen()+" con:"+serverchannel.isConnected()+" reg:"+serverchannel.isRegistered());
			engine.registerAndWait(new Object());
		}catch(Exception e){
			e.printStackTrace();
		}
	}//unbind
	
	
	//////////////////////////////////////////////////////////////////////////////
	//main function
	//////////////////////////////////////////////////////////////////////////////
	void addData(SocketAddress a, ByteBuffer buf){
		// Packs the first three bytes big-endian into a 24-bit header and takes bits 14 to 18 as
		// the message id; for example, bytes 0x03 0x40 0x00 give header 0x034000 and msgid 13.
		int header = (((int)buf.get()&0xff)  << 16) | (((int)buf.get()&0xff) << 8) | ((int)buf.get()&0xff);
		int msgid = (header >>14)&0x1f;
		// Rewinds over the three header bytes so both the connect path and the connection see the
		// packet from its start.
		buf.position(buf.position()-3);
		switch(msgid){
		case 13:
		{
			// connect request: decrypt, skip the header and read the connecting address
			try{
				// crypt starts at the header position, so the three header bytes are skipped only
				// after it runs.
				UDPConnection.crypt(buf);
				buf.get(); buf.get(); buf.get();
				ByteBufferInputStream bbis = new ByteBufferInputStream(buf);
				ExternalizerInputStream eis = new ExternalizerInputStream(bbis, false);
				SocketAddress ca = (SocketAddress)eis.readObject();
				accept(a, ca);
			}catch(Exception ioe){
				ioe.printStackTrace();
			}//catch
			return;
		}
		// Id 14 is the reply that accept sends; ids 14 and 15 arriving here are dropped.
		case 14:
		case 15:
			return;
		default:
		{//////////////////////////////////////////////////////////////
			//normal messages
			//////////////////////////////////////////////////////////////
			UDPConnection c=null;
			synchronized (this){
				c  = (UDPConnection)clients.get(a);
			}
			// Drops packets from addresses not in the map and packets for connections whose state
			// is 3 or more.
			if (c == null || c.getState() >= 3)
				return;
			try{
				c.addData(a,buf);
			}catch(Exception ex){
				ex.printStackTrace();
				System.err.println("UDPConnectionServer.addData caused an exception .... disconnect.... "+c+" "+((InetSocketAddress)c.addr).getAddress());
				// Any exception while a connection handles a packet closes that connection.
				c.close();
			}
		}//default:
		}}//addData()
	/**
	 * A repeated connect request from an address already in the map only re-sends message 14 and
	 * posts no event, so listeners hear of each connection once; total_clients is static and
	 * counts clients across every server instance.
	 */
	private void accept(SocketAddress a, SocketAddress ca) throws IOException{
		UDPConnection c;
		boolean dup= false;
		synchronized (this){
			if ((c  = (UDPConnection)clients.get(a)) != null){
				InetSocketAddress ia = (InetSocketAddress)a;
				System.out.println("duplicate udp-login ... resend MSG_CONNECT_OK to : "+ ia.getAddress().getHostAddress()
							+":"+ia.getPort());
				dup = true;
			}else {
				total_clients++;
				InetSocketAddress ia = (InetSocketAddress)a;
				System.out.println("new connection - from : "+ ia.getAddress().getHostAddress()
						+":"+ia.getPort()+"  connecting addr : "+ca+"  total num:"+total_clients);
				c = new UDPConnection(a, ca, this);
				if (trns != null)
					c.setTranseiver(trns);
				c.addConnectionListener(this);
				clients.put(a, c);
			}//else
		}//synchronize
		// The reply and the event come after the lock is released, so listener code never runs
		// while the server lock is held.
		c.sendMessage(14, a);
		if (!dup) postEvent(0, c);
	}
	public void connectionStateChanged(ConnectionEvent e){
		// Event ids 0 and 1 from a connection remove it by its address and lower the shared count.
		if (e.getID()==0 ||e.getID()==1 ){
			synchronized (this){
				UDPConnection c = (UDPConnection)e.getSource();
				clients.remove(c.addr);
				total_clients--;
			}
		}
	}
	/**
	 * Binds port 10000, unbinds, then binds a new server to the same port with the same engine,
	 * which exercises reusing the port after unbind.
	 */
	public static void main(String args[]) throws Exception{
		int port  = 10000;
		ConnectionEngine e = new ConnectionEngine(null);
		UDPConnectionServer scs = new UDPConnectionServer(e);
		scs.bind(new InetSocketAddress(port));
		scs.unbind();
		scs  = new UDPConnectionServer(e);
		scs.bind(new InetSocketAddress(port));
	}
	
}//class
