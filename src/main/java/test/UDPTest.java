/*
 * Listens on UDP port 5233 forever and prints each datagram it receives, giving every packet a
 * fresh 10000-byte buffer.
 */
package test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPTest{
	public static void main(String[] args) throws Exception{
			DatagramSocket d = new DatagramSocket(5233);
			
			while(true){
				DatagramPacket p = new DatagramPacket( new byte[10000],10000 );
				d.receive( p );
				System.out.println( "recv "+p );
			}
			
	}
}
