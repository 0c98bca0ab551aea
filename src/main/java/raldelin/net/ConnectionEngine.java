/*
 * Runs one selector thread that services TCP and UDP connections and servers attached to selection
 * keys. Other threads pass objects to registerAndWait, which queues them and wakes the selector;
 * after handling ready keys the engine thread registers them and notifies the waiter. Readable
 * channels are read into one shared buffer and handed to the attachment's addData. TCP connections
 * on the delay list get delayWrite called each pass, with select capped at 100 ms, until it
 * returns false.
 */
package raldelin.net;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import raldelin.kwt.KWTManager;
import raldelin.util.AdjustableClock;

public class ConnectionEngine implements Runnable {
	private Selector selector;
	/**
	 * Shared by every channel: each read overwrites it, so its data is valid only during the
	 * addData call that receives it.
	 */
	private final ByteBuffer readbuf = ByteBuffer.allocateDirect(262140); // 256KB - 4
	private Thread thread;
	private ArrayList pending = new ArrayList();
	private Vector delay = new Vector();
	private String name;
    AdjustableClock clock = new AdjustableClock(KWTManager.getClock());
    public AdjustableClock getClock(){
    	return clock;
    }

	public ConnectionEngine(String n) {
		clock.setTimeOffset(0);
		try {
			name = n;
			selector = Selector.open();
			String s = (n == null ? 
					"ConnectionEngine Thread":
					"ConnectionEngine[" + name + "] Thread");
			thread = new Thread(this, s);
			// The thread starts inside the constructor; if the selector cannot be opened the whole
			// process exits.
			thread.start();
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	public Selector getSelector() {
		return selector;
	}
	public void run() {
		// Never returns; any Throwable from a pass is logged so one failing connection cannot stop
		// the engine thread.
		for(;;) {
			try {
				process();
			} catch(Throwable t) {
				System.out.println(":::EMERGENCY::: Unhandled Throwable occered in ConnectionEngine.run() : " + thread);
				t.printStackTrace();
			}
			Thread.yield();
		}
	}
	// Hands o to the engine thread for registration and blocks until it has been processed.
	void registerAndWait(Object o) {
		// On the engine thread itself registration runs directly, since waiting here would block
		// the only thread that drains pending.
		if(Thread.currentThread() == thread) {
			processPending(o);
			return;
		}
		try {
			// Holding o's monitor before queuing means the engine's notifyAll, which also locks o,
			// cannot run before wait releases it.
			synchronized(o) {
				synchronized(pending) {
					pending.add(o);
				}
				selector.wakeup();
				o.wait();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	void registerDelay(Object o) {
		synchronized(delay) {
			// Duplicates are ignored; the wakeup makes a blocked select return and switch to the
			// 100 ms timeout.
			if(!delay.contains(o)) delay.add(o);
		}
		selector.wakeup();
	}
	void process() {
		int n;
		try {
			// While delays exist select times out after 100 ms so delayWrite keeps running;
			// otherwise it blocks until a key is ready or wakeup is called.
			if(delay.size() > 0) {
				n = selector.select(100);
			} else {
				n = selector.select();
			}
		} catch(IOException e) {
			e.printStackTrace();
			n = 100000;
		}
		long t0 = System.currentTimeMillis();
		if(n > 0) {
			Iterator i = selector.selectedKeys().iterator();
			while(i.hasNext()) {
				SelectionKey sk = (SelectionKey)i.next();
				// The selector never clears selected keys itself; without this remove the key
				// would be handled again on the next pass.
				i.remove();
				processSelect(sk, sk.channel(), sk.attachment());
			}
		}
		int pd;
		Object[] pendingList;
		// Snapshot and clear under the lock so registration runs without holding pending, and
		// requests added meanwhile wait for the next pass.
		synchronized(pending) {
			pd = pending.size();
			pendingList = pending.toArray();
			pending.clear();
		}
		for(int k=0; k<pendingList.length; k++) {
			Object o = pendingList[k];
			synchronized(o) {
				try {
					processPending(o);
				} finally {
					// In finally so a caller blocked in registerAndWait is released even if
					// registration throws.
					o.notifyAll();
				}
			}
		}
		for(int l=delay.size()-1; l>=0; l--) {
			Object o = delay.get(l);
			if(!processDelay(o)) {
				delay.remove(l);
			}
		}
		long dt = System.currentTimeMillis() - t0;
		// Passes over 10 ms are logged; with the cn language setting the engine named AdminMaster
		// is exempt.
		if(dt > 10) {
	if(GameSetting.getSetting().isLanguage("cn")){
		if(!"AdminMaster".equals(name))
			System.out.println("TOO LONG DT WHILE CONNECTION ENGINE[" + name + "] : " + dt + "  selects:" +n +" pendings:" +pd);	
	}else{
			System.out.println("TOO LONG DT WHILE CONNECTION ENGINE[" + name + "] : " + dt + "  selects:" +n +" pendings:" +pd);
	}
		}
	}
	private void processSelect(SelectionKey sk, Channel sc, Object attachment) {
		if(attachment instanceof TCPConnection) {
			TCPConnection c = (TCPConnection)attachment;
			try {
				int read = 0;
				if(sk.isReadable()) read = readchannel((ReadableByteChannel)sc);
				// Positive reads pass data on, end of stream (-1) closes, and a zero read does
				// nothing.
				if(read > 0) {
					c.addData(readbuf);
				} else if(read < 0) {
					c.close();
				}
			} catch(ClosedChannelException cce) {
				// A closed channel or cancelled key closes through closeInternal instead of close.
				c.closeInternal();
			} catch(CancelledKeyException cke) {
				c.closeInternal();
			} catch(IOException ioe) {
				if(c != null && c.getRemoteSocketAddress() != null){
					GameSetting.printStackTrace("TCP IO Error " + ( (InetSocketAddress)c.getRemoteSocketAddress()).getAddress().getHostAddress() + " " + ioe);
				System.out.println("!close! closeInternal no err");
				c.closeInternal();
				}
			} catch(Exception e) {
				if(c != null && c.getRemoteSocketAddress() != null)
					System.out.println("TCP Unknown Error " + ( (InetSocketAddress)c.getRemoteSocketAddress()).getAddress().getHostAddress() + " " + e);
				else
					System.out.println("TCP Unknown Error " + e);
				e.printStackTrace();
				c.close();
			}
		} else if(attachment instanceof UDPConnection) {
			UDPConnection c = (UDPConnection)attachment;
			try {
				int read = 0;
				if(sk.isReadable()) read = readchannel((ReadableByteChannel)sc);
				if(read > 0) {
					c.addData(c.addr, readbuf);
				} else if(read < 0) {
					System.out.println("UDPConnection : termination packet received. " + c.addr);
					c.close();
				}
			} catch(PortUnreachableException pe) {
				if(c.addr != null)
					System.out.println("UDP PortUnreachableException " + ( (InetSocketAddress)c.addr).getAddress().getHostAddress());
				pe.printStackTrace();
				c.addError(pe);
			} catch(Exception e) {
				if(c.addr != null) 
					System.out.println("UDP Unknown Error " + ( (InetSocketAddress)c.addr).getAddress().getHostAddress() + " " + e);
				else System.out.println("UDP Unknown Error " + e);
				e.printStackTrace();
				c.close();
			}
		} else if(attachment instanceof UDPConnectionServer) {
			UDPConnectionServer c = (UDPConnectionServer)attachment;
			SocketAddress sa = null;
			try {
				if(sk.isReadable()) {
					readbuf.clear();
					// receive, unlike read, returns the sender address; null means no datagram was
					// waiting, and the next line flips the buffer to the received bytes.
					sa = ((DatagramChannel)sc).receive(readbuf);
					if(sa != null) {
						readbuf.limit(readbuf.position()).position(0);
						c.addData(sa, readbuf);
					}
				}
			} catch(BufferUnderflowException be) { // Illegal packet.
				System.out.println("Illegal packert. BufferUnderflow. : " + be + " from:" + ((InetSocketAddress)sa).getAddress().getHostAddress() + " to:" + c.addr);
			} catch(PortUnreachableException pe) {
				System.out.println("port unreachable server : " + pe);
			} catch(Exception e) {
				if(sa != null) 
					System.out.println("UDP Server Unknown Error " + ( (InetSocketAddress)sa).getAddress().getHostAddress() + " " + e);
				else System.out.println("UDP Server Unknown Error " + e);
				e.printStackTrace();
			}
		} else if(attachment instanceof TCPConnectionServer) {
			try {
				if(sk.isAcceptable()) {
					TCPConnectionServer c = (TCPConnectionServer)attachment;
					c.accept((ServerSocketChannel)sc);
				}
			} catch(ClosedChannelException e) {
			} catch(Exception e) {
				System.out.println("TCP Server Unknown Error " + e);
				e.printStackTrace();
			}
		}
	}
	/**
	 * Runs only on the engine thread, so register cannot be blocked behind a select in progress.
	 */
	private void processPending(Object o) {
		if(o instanceof TCPConnectionServer) {
			((TCPConnectionServer)o).register(selector);
		} else if(o instanceof TCPConnection) {
			((TCPConnection)o).register(selector);
		} else if(o instanceof UDPConnection) {
			((UDPConnection)o).register(selector);
		} else if(o instanceof UDPConnectionServer) {
			((UDPConnectionServer)o).register(selector);
		}
	}
	private int readchannel(ReadableByteChannel c) throws IOException {
		readbuf.clear();
		int size = c.read(readbuf);
		// Flips only when bytes arrived; the raw count is returned so callers can tell end of
		// stream (-1) from nothing read (0).
		if(size > 0)
			readbuf.position(0).limit(size);
		return size;
	}
	/**
	 * Returns true to keep o in the delay list; non-TCP objects and any exception remove it.
	 */
	private boolean processDelay(Object o) {
		try {
			if(!(o instanceof TCPConnection))
				return false;
			return ((TCPConnection)o).delayWrite();
		} catch(Exception ex) {
			System.err.println("processDelay caused exception... " + name);
			ex.printStackTrace();
			return false;
		}
	}
}
