/*
 * Accepts incoming TCP connections on a non-blocking server channel, wraps each in a TCPConnection
 * and keeps track of it until it closes. bind opens and binds the channel, then hands this server
 * to the ConnectionEngine. register attaches this object to the OP_ACCEPT key, so the selector can
 * route each pending connection back to accept. accept copies every registered Transeiver onto the
 * new connection, hooks the shared inner Listener to it and fires event 0; when that connection
 * later reports close, the Listener fires event 1 and drops it from clients.
 */
package raldelin.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;

import raldelin.util.Inttable;

/**
* Connection edge server class.
* A TCPConnectionServer object can accept multiple TCPConnection objects
* which were made by incoming connection.
*/
public class TCPConnectionServer {
  /**
   * Static and unsynchronized; raised per construction and lowered only in finalize, so it counts
   * instances not yet garbage-collected rather than bound servers.
   */
  public static int total_clients;
  ConnectionEngine engine;
  SocketAddress addr;
  ServerSocketChannel serverchannel;
  /**
   * Set by bind, together with loopback, only when the address is an InetSocketAddress, reusing
   * its port; otherwise both stay null.
   */
  SocketAddress localhost;
  SocketAddress loopback;
  /**
  * A set of connected TCPConnection objects.
  */
  HashSet clients =  new HashSet();
  /**
   * One instance is shared by all accepted connections.
   */
  Listener listener = new Listener();
  /**
   * Channel number to Transeiver map; it is read only at accept time, so a registration reaches
   * connections accepted afterwards, not earlier ones.
   */
  Inttable transeivers = new Inttable();
  ArrayList listeners = new ArrayList();

  public TCPConnectionServer(ConnectionEngine e) {
    engine = e;
    total_clients++;
  }
  protected void finalize() throws Throwable {
    total_clients--;
    super.finalize();
  }
  void register(Selector selector) {
    try {
      // A ClosedChannelException is printed and swallowed, so the server is then simply not
      // registered and the caller is not told.
      serverchannel.register(selector, SelectionKey.OP_ACCEPT, this);
    }catch(java.nio.channels.ClosedChannelException cce){
      cce.printStackTrace();
    }
  }
  void postEvent(int id, TCPConnection c) {
    ConnectionServerEvent e = new ConnectionServerEvent(this, id, c);
    synchronized(listeners) {
      // Walks from the last element down, so the most recently added listener hears first; one
      // listener throwing is printed and the rest still run.
      for(int l = listeners.size() - 1; l >= 0; l--) {
        try {
          ((ConnectionServerListener)listeners.get(l)).connectionStateChanged(e);
        }catch(Exception ex) {
          System.err.println("TCPConnection.postEvent() caused exception");
          ex.printStackTrace();
        }
      }
    }
  }
  /**
  * Add ConnectionServerListener.
  */
  public void addConnectionServerListener(ConnectionServerListener l) {
    synchronized(listeners) {
      listeners.add(l);
    }
  }
  /**
  * Remove ConnectionServerListener.
  */
  public void removeConnectionServerListener(ConnectionServerListener l) {
    synchronized(listeners) {
      listeners.remove(l);
    }
  }
  /**
  * Bind the TCPConnectionServer on the SocketAddress and ready accepting client connection.
  */
  public void bind(SocketAddress a) throws java.io.IOException{
    synchronized(this) {
      addr = a;
      serverchannel = ServerSocketChannel.open();
      try {
        serverchannel.configureBlocking(false);
        serverchannel.socket().bind(a);
      }catch(java.io.IOException e) {
        // Closes the just-opened channel before rethrowing so a failed bind leaves no open socket;
        // addr has already been set to a by then.
        serverchannel.close();
        throw e;
      }
      if(a instanceof InetSocketAddress) {
        InetSocketAddress ia = (InetSocketAddress)a;
        localhost = new InetSocketAddress(InetAddress.getLocalHost(), ia.getPort());
        loopback = new InetSocketAddress("127.0.0.1", ia.getPort());
      }
    }
    engine.registerAndWait(this);
  }
  /**
  * Get the SocketAddress object which has bound on.
  * @see #bind(SocketAddress)
  */
  public SocketAddress getSocketAddress() {
    return addr;
  }
  public void registerTranseiver(int ch, Transeiver t) {
    synchronized(transeivers) {
      transeivers.put(ch, t);
    }
  }
  /**
  * Close the TCPConnecionServer. It causes to close all accepted TCPConnection objects.
  */
  public void close() {
    synchronized(this) {
      try {
        serverchannel.close();
      }catch(java.io.IOException e) {
        e.printStackTrace();
      }
    }
    TCPConnection[] c;
    synchronized(clients) {
      // Works on a copy because closing a connection can make the Listener remove it from clients,
      // which would disturb an iteration over the live set.
      c = (TCPConnection[])clients.toArray(new TCPConnection[clients.size()]);
    }
    for(int l = 0; l < c.length; l++) {
      try {
        c[l].close();
      }catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  final void accept(ServerSocketChannel ssc) throws java.io.IOException{
    SocketChannel sc = ssc.accept();
    sc.finishConnect();
    TCPConnection c = new TCPConnection(sc, engine);
    synchronized(transeivers) {
      // The map stays locked while sizing the array and filling it with keys, so a concurrent
      // registerTranseiver cannot change the count in between.
      int[] ch = new int[transeivers.size()];
      transeivers.keys(ch);
      for(int l = 0; l < ch.length; l++) {
        c.registerTranseiver(ch[l], (Transeiver)transeivers.get(ch[l]));
      }
    }
    // The listener is hooked before the connection is added and announced, so a close during the
    // event callback is still observed.
    c.addConnectionListener(listener);
    synchronized(clients) {
      clients.add(c);
    }
    // 0: connection accepted
    postEvent(0, c);
  }
  class Listener implements ConnectionListener{
    public void connectionStateChanged(ConnectionEvent e) {
      switch(e.getID()) {
      case 0:
        // the client connection has closed; 1: connection closed
        postEvent(1, (TCPConnection)e.getSource());
        synchronized(clients) {
          clients.remove((TCPConnection)e.getSource());
        }
        break;
      }
    }
  }
}
