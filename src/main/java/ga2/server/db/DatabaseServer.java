/*
 * Runs a TCP database server. set takes the listening port as portbase plus the database's port,
 * and bind opens a TCPConnectionServer on the shared static ConnectionEngine. Each accepted
 * connection is wrapped in a Terminal that runs its commands on the thread pool and hands them to
 * this object. setDefaultConnectionEngine and set must both run before bind.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.IOException;
import java.net.InetSocketAddress;

import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionServerEvent;
import raldelin.net.ConnectionServerListener;
import raldelin.net.TCPConnection;
import raldelin.net.TCPConnectionServer;
import raldelin.net.Terminal;
import raldelin.util.ThreadPool;

public abstract class DatabaseServer implements Terminal.CommandHandler, ConnectionServerListener {
	static ConnectionEngine engine;
	protected ThreadPool	threadpool;
	protected int			serverport;

	TCPConnectionServer server;
	DatabaseSetting		setting;


	void set(ServerSetting set, DatabaseSetting dbs, ThreadPool pool) {
		threadpool	= pool;
		serverport	= set.portbase + dbs.port;
		setting		= dbs;
	}

	public static void setDefaultConnectionEngine(ConnectionEngine e) {
		engine	= e;
	}
	/**
	 * Does nothing when already bound, and throws NullPointerException when no engine has been
	 * set.
	 */
	public void bind() throws IOException {
		if (server != null) {
			return;
		}
		if (engine == null) {
			throw new NullPointerException("No ConnectionEngine has bound");
		}
		server = new TCPConnectionServer(engine);
		server.addConnectionServerListener(this);
		server.bind(new InetSocketAddress(serverport));
	}
	public void shutdown() {
		server.close();
	}


	/**
	 * Event id 0 creates a Client for the new connection; id 1 needs no action, and other ids are
	 * ignored.
	 */
	public void connectionStateChanged(ConnectionServerEvent e) {
		switch (e.getID()) {
		case 0: // client connected
			addClient(e);
			break;
		case 1: // client closed
			removeClient(e);
			break;
		}
	}
	void addClient(ConnectionServerEvent e) {
		TCPConnection conn = (TCPConnection)e.getConnection();
		new Client(conn);
	}
	void removeClient(ConnectionServerEvent e) {
	}

	/**
	 * Connects one accepted connection to a Terminal that uses the server's thread pool and the
	 * enclosing server as its command handler.
	 */
	class Client {
		TCPConnection con;
		Terminal term;
		Client(TCPConnection conn) {
			con		= conn;

			term	= new Terminal();
			term.setConnection(conn);
			term.setCommandHandlerThreadPool(threadpool);
			term.addCommandHandler(DatabaseServer.this);
		}
	}
}
