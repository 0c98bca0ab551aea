/*
 * Answers one-byte UDP requests of value 0 by sending back the address and port the request came
 * from, in a seven-byte reply: a zero type byte, the address bytes, then the port low byte first.
 * setup binds the socket, by default to port 23456, and start runs the receive loop on its own
 * thread only if binding succeeded; close ends the loop and closes the socket.
 */
package ga2.vc.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class STUNServer implements Runnable {
	private DatagramSocket socket;
	private Thread runner = new Thread(this);
	private volatile boolean closed = false;
	public STUNServer() {}
	public boolean setup() {
		return this.setup(23456);
	}
	public boolean setup(int port) {
		try {
			socket = new DatagramSocket(port);
		} catch (Exception e) {
			System.out.println("STUN sever socket open fail: port="+port);
			return false;
		}
		return true;
	}
	public void start() {
		if (socket != null) runner.start();
	}
	/**
	 * Expects a four-byte address so the reply fills data exactly; for example, port 23456 is
	 * written as 0xA0 followed by 0x5B.
	 */
	private void makeSendData(byte[] data,int type,byte[] fromAddr,int fromPort) {
		data[0] = (byte)(0xff&type);
		int j = 0;
		for (int i = 0; i < fromAddr.length; i++) {
			data[1+j] = fromAddr[i];
			j++;
		}
		data[1+j] = (byte)(0xff&fromPort);
		j++;
		data[1+j] = (byte)(0xff&(fromPort>>8));
	}
	public void run() {
		byte[] receiveBuffer = new  byte[256];
		DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		byte[] sendBuffer = new  byte[7];
		DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length);
		while (!closed) {
			// Every exception is swallowed, including the one receive throws once close shuts the
			// socket, and the loop then rechecks closed.
			try {
				socket.receive(receivePacket);
				int receivedSize = receivePacket.getLength();
				// Packets of any other length or type get no reply.
				if (receivedSize == 1) {
					int type = receiveBuffer[0];
					if (type == 0) {
						InetAddress fromAddr = receivePacket.getAddress();
						byte[] addr = fromAddr.getAddress();
						int fromPort = receivePacket.getPort();
						this.makeSendData(sendBuffer,0,addr,fromPort);
						sendPacket.setAddress(fromAddr);
						sendPacket.setPort(fromPort);
						sendPacket.setData(sendBuffer);
						socket.send(sendPacket);
					}
				}
			} catch (Exception e) {}
		}
	}
	public void close() {
		this.closed = true;
		if (socket != null) socket.close();
	}
	public static void main(String[] args) {
		STUNServer stunserver = new STUNServer();
		stunserver.setup();
		stunserver.start();
	}
	
}
