/*
 * Holds a STUN server's host and port and checks whether an address belongs to it; the port is
 * serialized as an unsigned 16-bit value.
 */
package ga2.server.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;

public class StunServerSetting implements Externalizable{
	public String host;
	public int port = 23456;
	
	/**
	 * A null host matches any address; a failed lookup is logged and counts as no match.
	 */
	public boolean isSameAddress(InetAddress address){
		try{
			return (host == null)? true : InetAddress.getByName(host).equals(address);
		}catch(Exception e){
			System.err.println("StunServerSetting.isSameAddress() error : "+e);
			return false;
		}
	}
	
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(host);
		out.writeShort(port);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		host = (String)in.readObject();
		// Masking with 0xFFFF undoes readShort's sign extension, so port 50000 reads back as 50000
		// rather than -15536.
		port = in.readShort() & 0xFFFF;
	}
}
