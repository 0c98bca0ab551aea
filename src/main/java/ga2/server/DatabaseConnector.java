/*
 * Keeps a named TCP link to one database endpoint and sends request/response and one-way commands
 * to it through a Terminal. The address comes from the database setting offset by the server's
 * port base, and the shared connection engine must be set through the static setter before any
 * instance is built. connect() blocks, retrying until the link opens. Commands that fail on a
 * closed channel clear the connected flag, and checkConnection later rebuilds the connection and
 * Terminal and re-registers any stored command handler and thread pool.
 */
package ga2.server;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;

import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.ThreadPool;

public class DatabaseConnector {
	
	InetSocketAddress addr;
	String name;
	TCPConnection con;
	Terminal term;
	/**
	 * Volatile so that a flag cleared by a failing command on one thread is seen by connect and
	 * checkConnection on other threads.
	 */
	volatile boolean connected;
	/**
	 * Shared by every instance and read both in the constructor and when healing, so it has to be
	 * set first.
	 */
	static ConnectionEngine conengine;
	Terminal.CommandHandler cmdhandler;
	ThreadPool pool; 
	
	public static void setDefaultConnectionEngine(ConnectionEngine e) {
		conengine = e;
	}
	
	public DatabaseConnector(String n, ServerSetting set, DatabaseSetting dbs) {
		name = n;
		addr = dbs.getSocketAddress(set.portbase);
		con = TCPConnection.openNewConnection(addr, conengine);
		term = new Terminal();
		term.setConnection(con);
	}
	
	public void connect() {
		if(connected)return;
		System.err.println("DATABASE [ "+name+" ] connecting "+addr);
		// There is no limit on attempts: each IOException only logs a line and sleeps 2000 ms
		// before the next try.
		while(!connected){
			try {
				con.connect();
				connected = true;
			}catch(IOException e) {
				System.err.println("\tretry connecting ... "+e);
				try {
					Thread.sleep(2000);
				}catch(Exception e1) {}
			}
		}
		System.err.println("\tsucceeded.");
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public synchronized void setCommandHandler(Terminal.CommandHandler h, ThreadPool p) {
		cmdhandler = h;
		pool = p;
		term.addCommandHandler(h);
		term.setCommandHandlerThreadPool(p);
	}
	
	public Object command(String cmd, Object arg) throws Exception {
		return command(cmd, arg, 10000);
	}
	
	public Object command(String cmd, Object arg, int timeout) throws Exception {
		if(!connected) throw new IOException("DATABASE [ "+name+" ] NOT CONNECTED...");
			Terminal _term;
			// Reads term under the same lock checkConnection uses to swap it, so the command goes
			// to one complete Terminal.
			synchronized(this) {
				_term = term;
			}
			try {
				return _term.command(cmd, arg, timeout); 
			} catch (IOException ioe) {
				// Only these closed-channel kinds mark the link as down; any other IOException,
				// such as a timeout, is rethrown with connected left true.
				if (ioe instanceof ClosedChannelException
						|| ioe instanceof AsynchronousCloseException
						|| ioe instanceof ClosedByInterruptException) {
					System.out.println("DATABASE [ " + name + " ] CLOSED... NEED TO RECONNECT...");
					connected = false;
				}
				throw ioe;
			}
	}
	
	public void onewayCommand(Terminal.OnewayHandler h, String cmd, Object arg){
		try {
			term.onewayCommand(h, cmd, arg);
		} catch (IOException ioe) {
			if (ioe instanceof ClosedChannelException
				|| ioe instanceof AsynchronousCloseException
				|| ioe instanceof ClosedByInterruptException) {
				connected = false;
			}
		}
	}
	
	public void checkConnection(boolean pingcheck) {
		if(pingcheck&&connected){
		try {
			// Any failure of this ping within 30000 ms counts as a lost link and falls through to
			// the healing step below.
			term.command("ping", null, 30000);
		}catch(Exception e) {
			connected = false;
		}
		}
		
		if(!connected) {
			System.out.println("DATABSE [ "+name+" ] CONNECTION HEALING...");
			try {
				con.close();
				TCPConnection _con = TCPConnection.open(addr, conengine);
				_con.connect();
				Terminal _term = new Terminal();
				_term.setConnection(_con);
				// The new connection and terminal are built outside the lock and then swapped in
				// together with the handler registration, so command() never picks up a terminal
				// that lacks the handler.
				synchronized(this) {
					con = _con;
					term = _term;
					if(cmdhandler!=null){
						term.addCommandHandler(cmdhandler);
						term.setCommandHandlerThreadPool(pool); 
					}
					connected = true;
				}
				System.out.println("DATABSE [ "+name+" ] CONNECTION HEALING COMPLETED.");
			}catch(IOException e) {
				System.err.println("DATABSE [ "+name+" ] CONNECTION HEALING FAILED... "+e);
			}
		}
	}

}
