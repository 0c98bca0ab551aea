/*
 * Describes one database endpoint (its type, master or slave role, host, port offset, path and
 * connection pool sizes) and resolves the socket address used to reach it. getSocketAddress looks
 * the host up among ServerSetting's channel servers and picks the local or global address
 * depending on whether that server shares this process's server group. Only some fields are
 * serialized: userdbpath and etcdbpath are not written.
 */
package ga2.server.data;

import ga2.server.ChannelServerProcess;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DatabaseSetting implements Externalizable{
	public static final int 
		TYPE_FILESYSTEM = 0,
		TYPE_MYSQL = 1,
		TYPE_FILESYSTEM_ARCHIVES = 2,
		TYPE_MYSQL_GAMANIA = 11, 
		TYPE_MYSQL_WINDY = 12,
		TYPE_MYSQL_SHANDA = 13,
		TYPE_MYSQL_CSCI = 14,
		TYPE_MYSQL_PORTAL = 15,
		TYPE_MYSQL_PORTAL2 = 16,
		TYPE_MYSQL_PORTAL3 = 17,
		TYPE_MYSQL_GPORTAL = 18,
		TYPE_MYSQL_KRPORTAL = 19;
	public int type;
	public boolean slave;
	
	/**
	 * True only for the four portal types listed here; TYPE_MYSQL_PORTAL itself returns false.
	 */
	public boolean isUserID4Portal(){
		if(type == TYPE_MYSQL_PORTAL2 || type == TYPE_MYSQL_PORTAL3 || type == TYPE_MYSQL_GPORTAL || type == TYPE_MYSQL_KRPORTAL)
			return true;
		else 
			return false;
	}
	
	public String host;
	public int port;
	public String path, userdbpath[];
	public String etcdbpath;
	public int keepconnections = 4, maxconnections = 8;
	public String[] option1; //other options
	
	/**
	 * The port field is an offset added to portbase, e.g. portbase 10000 and port 5 give 10005. A
	 * null host means loopback; otherwise host is expected to equal some channel server's
	 * localaddr, because the lookup result is used without a null check.
	 */
	public InetSocketAddress getSocketAddress(int portbase){
		int realport = portbase+port;
		if(host == null) return new InetSocketAddress("127.0.0.1",realport);
		
		ChannelServerInfo chi = ServerSetting.getSetting().getChannelServerInfo(host);
		ChannelServerInfo mychi = ChannelServerProcess.getMyChannelServerInfo();
		String addr = null;
		if(chi.servergroup == mychi.servergroup){
			addr = chi.localaddr;
		}else{
			addr = chi.globaladdr;
		}
		// A channel server lacking the chosen address is reached on loopback.
		if(addr == null) addr = "127.0.0.1";
		return new InetSocketAddress(addr,realport);
	}
	
	/**
	 * A null host matches any address; a failed name lookup is logged and counts as no match.
	 */
	public boolean isSameAddress(InetAddress address){
		try{
			return (host == null)? true : InetAddress.getByName(host).equals(address);
		}catch(Exception e){
			System.err.println("DatabaseSetting.isSameAddress() error : "+e);
			return false;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(type);
		out.writeBoolean(slave);
		// writeUTF cannot take null, so a null host is sent as an empty string and readExternal
		// turns it back into null.
		out.writeUTF(host == null ? "" : host);
		out.writeInt(port);
		out.writeUTF(path);
		out.writeByte(keepconnections);
		out.writeByte(maxconnections);
		out.writeObject(option1);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// These bytes are read signed, so type, keepconnections and maxconnections round-trip only
		// for values up to 127.
		type = in.readByte();
		slave = in.readBoolean();
		host = in.readUTF();
		if(host.length() == 0) host = null;
		port = in.readInt();
		path = in.readUTF();
		keepconnections = in.readByte();
		maxconnections = in.readByte();
		option1 = (String[])in.readObject();
	}
}
