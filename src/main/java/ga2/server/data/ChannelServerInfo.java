/*
 * Describes one channel server's addresses and channel list, and picks the address to reach it by:
 * the local one when the caller is in the same server group, otherwise the global one.
 */
package ga2.server.data;

import ga2.data.net.ChannelInfo;

import java.net.InetAddress;

public class ChannelServerInfo{
	public  String localaddr, globaladdr, broadcastaddr;
	public ChannelInfo[] ch;
	public int servergroup;
	
	public InetAddress getEnableAdress() throws Exception{
		return getEnableAdress(0);
	}
	
	public InetAddress getEnableAdress(int group)throws Exception{
		if(servergroup == group){
			// A null localaddr falls back to localhost, but globaladdr has no fallback.
			return InetAddress.getByName(((localaddr != null)? localaddr : "localhost"));
		}else{	
			return InetAddress.getByName(globaladdr);
		}
	}
}
