package test;

import java.net.InetSocketAddress;

import raldelin.net.ConnectionEngine;
import raldelin.net.DefaultTranseiver;
import raldelin.net.UDPConnection;

public class BroadcastTest extends DefaultTranseiver{
	static ConnectionEngine conengine = new ConnectionEngine("BroadcastTest");

	public void received(Object src, int ch, Object o){
		System.out.println("received "+o+"  ---  "+o.getClass());
	}

	/**
	 * With any argument, the program sends a numbered string from port 5233 to broadcast port 5234
	 * each second. Without arguments, it listens on 5234 and prints what arrives. The property
	 * broadcasttest.addr sends to another address instead, e.g. 127.0.0.1 to stay on this host.
	 */
	public static void main(String args[]) throws Exception{
		int l;
		if(args.length > 0){
			UDPConnection con = new UDPConnection(conengine);
			con.setTranseiver(new BroadcastTest());
			con.openBroadcast(new InetSocketAddress(5233));
			for(l = 0;; l++){
				Thread.sleep(1000);
				String s = "aoaoao----- "+l;
				con.write(s, new InetSocketAddress(System.getProperty("broadcasttest.addr", "255.255.255.255"), 5234));
				System.out.println("sent "+s);
			}
		}
		else{
			UDPConnection con = new UDPConnection(conengine);
			con.setTranseiver(new BroadcastTest());
			con.openBroadcast(new InetSocketAddress(5234));
			for(;;){
				Thread.sleep(1000);
			}
		}
	}
}
