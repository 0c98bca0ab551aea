/*
 * Probes whether this client can receive UDP for voice chat and reports the result. startCheck
 * works only from the initial state: it starts the UPnP manager, resolves the STUN server and
 * local addresses, then launches run on its own thread. run tries a UPnP port mapping, then sends
 * a one-byte request to the STUN server and reads back the address and port the server saw.
 * Results stay in fields read by getInfo and isReady, and are passed to ClientVoiceChatManager
 * through voiceCheckFinished, with startNetwork called first on success. The state field moves
 * through INIT, STARTED, PORTMAPPING and STUN_REQUESTING, then ends at READY or DISABLED.
 */
package ga2.vc.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class VoiceChecker implements Runnable {
	private static final int DEFAULT_LOCAL_PORT = 23456;
	private static final int DEFAULT_GLOBAL_PORT = 23456;
	public static final int STATE_INIT = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PORTMAPPING = 2;
	public static final int STATE_STUN_REQUESTING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_DISABLED = 5;
	/**
	 * Bounds how long processSTUNCheck waits for the reply; only one receive is attempted, so a
	 * silent server leaves UDP disabled after this delay.
	 */
	private static final int STUN_CHECK_TIMEOUT_MILLIS = 16000; //ms
	/**
	 * Reply layout is one type byte, four IPv4 address bytes, then a two-byte port with the low
	 * byte first, matching what STUNServer.makeSendData writes.
	 */
	private static final int STUN_RECEIVE_PACKET_DATA_SIZE = 7;
	private static final int LOCALHOST = 0x0100007f;
	/**
	 * volatile because run writes it on the runner thread while getState and isReady may read it
	 * from other threads.
	 */
	private volatile int state;
	private Thread runner = new Thread(this);
	private String stunServerAddress;
	private int stunServerIP;
	private int stunServerPort;
	private UPnPManager upnpManager = new UPnPManager();
	private int localIP = -1;
	private int localPort = VoiceChecker.DEFAULT_LOCAL_PORT; // local port
	private int globalPort = -1; //upnp mapped global port (if enabled)
	private int mappedIP = -1; //stun check mapped (from outside) IP
	private int mappedPort = -1; //stun check mapped (from outside) port
	private boolean upnpEnabled = false;
	private boolean udpEnabled = false; //udp ok
	private boolean isNat = false;
	public VoiceChecker() {
		state = VoiceChecker.STATE_INIT;
	}
	public void startCheck(String stunHostOrAddress, int stunPort) {
		// Guards against a second start, since the runner thread can be started only once.
		if (state != VoiceChecker.STATE_INIT) {
			System.out.println("stun check already checked");
			return;
		}
		try {
			upnpManager.start();
		} catch (Exception e) {
			System.out.println("upnpManager start failed");
			ClientVoiceChatManager.getInstance().voiceCheckFinished(false,0,0,0,0);
			return;
		}
		state = VoiceChecker.STATE_STARTED;
		try {
			InetAddress stunIA = InetAddress.getByName(stunHostOrAddress);
			//server ip
			stunServerIP = Util.convertIP(stunIA.getAddress());
			//local ip
			String localIPString = InetAddress.getLocalHost().getHostAddress();
			localIP = Util.convertIPString(localIPString);
		} catch (Exception e) {
			// On a resolution failure the check still goes on, because processSTUNCheck resolves
			// the server again by name.
			stunServerIP = -1;
			localIP = -1;
		}
		//same ip execute
		if ((stunServerIP == VoiceChecker.LOCALHOST) || (stunServerIP == localIP)) {
			// Moves the client to 23457 when the STUN server runs on this machine, so its socket
			// does not clash with the server's default port 23456.
			localPort++;
			System.out.println("server/client working on same machine: port shifted: "+localPort);
		}
		stunServerAddress = stunHostOrAddress;
		stunServerPort = stunPort;
		runner.start();
	}
	public int[] getInfo() {
		// Returns null until a STUN reply has been parsed; the order is mapped IP, local IP,
		// mapped port, local port, which is the order the server's Player constructor reads.
		if (!udpEnabled) return null;
		int[] ret = new int[4];
		ret[0] = mappedIP;
		ret[1] = localIP;
		ret[2] = mappedPort;
		ret[3] = localPort;
		return ret;
	}
	public boolean isReady() {
		if (state == VoiceChecker.STATE_READY) return true;
		return false;
	}
	private void debugPrintAddr(byte[] addr, int port) {
		System.out.println(
			"mapped addr="+
			(addr[0]&0xff)+"."+(addr[1]&0xff)+"."+(addr[2]&0xff)+"."+(addr[3]&0xff)+
			" port="+port
		);
	}
	private void processSTUNCheck() {
		//echo
		DatagramSocket sock;
		try {
			sock = new DatagramSocket(localPort);
			sock.setSoTimeout(VoiceChecker.STUN_CHECK_TIMEOUT_MILLIS);
		} catch (SocketException se) {
			System.out.println("socket bind failed: port="+localPort);
			return;
		}
		//socket open
		//send type 0x00 to stun server
		byte[] sendBuffer = new  byte[1];
		sendBuffer[0] = 0;
		try {
			InetAddress stunServerSockAddr = InetAddress.getByName(stunServerAddress);
			DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, stunServerSockAddr, stunServerPort);
			for (int i = 0; i < 3; ++i) { //送信漏れ対策
				sock.send(sendPacket);
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// Send errors are only printed; the receive below still runs and times out if nothing
			// was sent.
			e.printStackTrace();
		}
		//recv
		byte[] receiveBuffer = new  byte[VoiceChecker.STUN_RECEIVE_PACKET_DATA_SIZE];
		DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		try {
			sock.receive(receivePacket);
			//success
			byte[] data = receivePacket.getData();
			if (data != null) {
				int dataSize = data.length;
				if (dataSize == VoiceChecker.STUN_RECEIVE_PACKET_DATA_SIZE) {
					byte[] mappedAddr = new byte[4];
					for (int i = 0; i < 4; i++) mappedAddr[i] = data[i+1];
					// The port arrives low byte first, so port 23456 arrives as 0xA0 and then
					// 0x5B.
					int mappedPortValue = (data[5]&0xff)|((data[6]&0xff)<<8);
					debugPrintAddr(mappedAddr, mappedPortValue);
					mappedIP =
						(mappedAddr[0]&0xff)|((mappedAddr[1]&0xff)<<8)|
						((mappedAddr[2]&0xff)<<16)|((mappedAddr[3]&0xff)<<24);
					if (mappedIP == VoiceChecker.LOCALHOST) mappedIP = localIP; //同一マシン上でのテスト時
					mappedPort = mappedPortValue;
					// A changed port alone is enough to count as NAT, even when the outside
					// address equals the local one.
					isNat = ((this.mappedIP != this.localIP) || (this.mappedPort != this.localPort));
					udpEnabled = true;
				}
			}
			System.out.println("stun check ok");
		} catch (Exception e) {
			// A timeout or any other receive error ends here with UDP left disabled.
			udpEnabled = false;
		}
		sock.close();
	}
	//runner
	public void run() {
		//upnp portforwarding
		state = VoiceChecker.STATE_PORTMAPPING;
		// Used only in the summary line printed at the end.
		boolean upnpVerifyFailed = false;
		// A negative result means no mapping; otherwise it is the global port obtained, which
		// verifyPortMapping then checks.
		int ret = upnpManager.setPortMapping(localPort,VoiceChecker.DEFAULT_GLOBAL_PORT);
		if (ret >= 0) {
			globalPort = ret;
			boolean valid = upnpManager.verifyPortMapping(localPort,globalPort);
			if (valid) {
				upnpEnabled = true;
				state = VoiceChecker.STATE_STUN_REQUESTING;
			} else {
				upnpEnabled = false;
				state = VoiceChecker.STATE_STUN_REQUESTING;
				upnpVerifyFailed = true;
			}
		} else {
			upnpEnabled = false;
			state = VoiceChecker.STATE_STUN_REQUESTING;
		}
		//debug
		System.out.println("upnpEnabled = "+upnpEnabled);
		//stun check
		if (state == VoiceChecker.STATE_STUN_REQUESTING) this.processSTUNCheck();
		//後始末
		ClientVoiceChatManager cvcm = ClientVoiceChatManager.getInstance();
		// The STUN server is passed to the network layer only behind NAT without a verified UPnP
		// mapping; in the other cases peers reach localPort directly.
		if (udpEnabled) {
			//STUNのために相手がアクセスできる状態にある
			if ((!upnpEnabled) && this.isNat) {
				//network start with stun server (session)
				cvcm.startNetwork(localPort,stunServerIP,stunServerPort);
			} else {
				//network start no-stun (session)
				cvcm.startNetwork(localPort,-1,-1);
			}
			// Set after startNetwork, so isReady does not report true before the network has
			// started.
			state = VoiceChecker.STATE_READY;
			//server notification (mapped port info : mapped-private)
			cvcm.voiceCheckFinished(true,mappedIP,localIP,mappedPort,localPort);
		} else {
			//相手から要求のあるUDPは届かない状態にある
			state = VoiceChecker.STATE_DISABLED;
			//informs sever to disable all upd connection
			cvcm.voiceCheckFinished(false,0,0,0,0);
		}
		//for debug
		String statestr;
		if (upnpEnabled) {
			statestr = "upnp-enabled global-port="+globalPort;
		} else {
			statestr = "upnp-disabled";
		}
		if (udpEnabled) {
			if (this.isNat) {
				statestr += ", udp-enabled nat=true mapped-port="+mappedPort;				
			} else {
				statestr += ", udp-enabled nat=false";
			}
		} else {
			statestr += ", udp-disabled";
		}
		if (upnpVerifyFailed) statestr += ", upnp-verify-failed global-port="+globalPort;
		System.out.println("voicechat-check: "+statestr);
	}
	public int getState() {return state;}
	/**
	 * Pairs with upnpManager.start in startCheck.
	 */
	public void release() {
		upnpManager.end();
	}
	public void debugShowState() {
		System.out.println(
			"VoiceChecker: mappedIP="+Util.convertIPToString(mappedIP)+" mappedPort="+mappedPort
		);
	}
}
