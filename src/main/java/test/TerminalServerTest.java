/*
 * Runs a TCP server on port 30000 that attaches a Terminal to each new connection and answers
 * every command by echoing its argument back. The constructor binds, registers itself as the
 * listener, then sleeps forever, so main never returns and the server keeps running.
 */
package test;

import java.net.InetSocketAddress;

import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionServerEvent;
import raldelin.net.ConnectionServerListener;
import raldelin.net.TCPConnection;
import raldelin.net.TCPConnectionServer;
import raldelin.net.Terminal;

public class TerminalServerTest implements ConnectionServerListener, Terminal.CommandHandler{
	TCPConnectionServer serv;
	ConnectionEngine conengine = new ConnectionEngine( "TerminalServerTest" );

	TerminalServerTest() throws Exception{
		serv = new TCPConnectionServer(conengine);
		serv.bind( new InetSocketAddress(30000) );
		serv.addConnectionServerListener(this);
		
		while(true) Thread.sleep(10000);
	}
	public void connectionStateChanged(ConnectionServerEvent e){
		System.out.println("connectionStateChanged "+e);
		// Only events with ID 0 get a Terminal; any other state change is just printed.
		if(e.getID()==0){
			Terminal t = new Terminal();
			t.addCommandHandler( this );
			t.setConnection( (TCPConnection)e.getConnection() );
		}
	}


	//----------------------------------------------------------------------------
	/**
	 * 受け取ったコマンドの引数をそのまま返す
	 */
	public int handleCommand( Terminal term,boolean immidiate,int cmd,Object arg,Object[] ret ){
		System.out.println( "handle command : "+cmd+"("+arg+")" );
		
		ret[0] = arg;
		
		return 1;
	}


	public static void main(String[] args) throws Exception{
		new TerminalServerTest();
	}
}
