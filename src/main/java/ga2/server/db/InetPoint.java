package ga2.server.db;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.UnknownHostException;

import raldelin.io.StreamTool;

public final class InetPoint implements Externalizable{
    public static final String PROTOCOL_DELIMITER = "://";
    public static final char DELIMITER = ':';
    public static final String DEFAULT_PROTOCOL_NAME = "oni.net.type.TCPConnectionType"; 

    private String protocolName;
    private String hostName;
    private String resolvedHostName;
    private int port;
    /**
     * Set only by readExternal; every constructor leaves it false.
     */
    private boolean isPrivate;

    public InetPoint(){
    }
    public InetPoint(String format)throws IOException{
		String host, portString;
		int dividePoint;
		if((dividePoint = format.indexOf(PROTOCOL_DELIMITER)) != -1){
		    protocolName = format.substring(0, dividePoint);
	    	format = format.substring(dividePoint+PROTOCOL_DELIMITER.length());
		}else{
		    protocolName = DEFAULT_PROTOCOL_NAME;
		}    
		dividePoint = format.indexOf(DELIMITER);
		if(dividePoint == -1){
		    host = format;
		    portString = "0";
		}else{
		    host = format.substring(0, dividePoint);
		    portString = format.substring(dividePoint + 1);
		}
		hostName = host;
		// The host is resolved before the port is parsed, so an unknown host is reported even when
		// the port text is also bad.
		try{
		    resolvedHostName = InetAddress.getByName(hostName).getHostAddress();
		}catch(UnknownHostException ex){
		    throw new RuntimeException(ex);
		}
		try{
		    port = Integer.parseInt(portString);
		}catch(NumberFormatException ex){
		    // A non-numeric port becomes an IOException carrying the parse error text.
		    throw new IOException(ex.toString());
		}
	}
    public InetPoint(final InetAddress anAddress, final int aPort){
        this(DEFAULT_PROTOCOL_NAME, anAddress, aPort);
    }
    public InetPoint(final String aProtocolName, final InetAddress anAddress, final int aPort){
		protocolName = aProtocolName;
		// The address's text form fills both names, so they are equal.
		hostName = anAddress.getHostAddress();
		resolvedHostName = anAddress.getHostAddress();
		port = aPort;
    }
    public InetPoint(final String aHost, final int aPort){
		this(DEFAULT_PROTOCOL_NAME, aHost, aPort);
    }
    public InetPoint(final String aProtocolName, final String aHost, final int aPort){
		protocolName = aProtocolName;
		hostName = aHost;
		try{
		    resolvedHostName = InetAddress.getByName(aHost).getHostAddress();
		}catch(UnknownHostException ex){
		    throw new RuntimeException(ex);
		}
		port = aPort;
    }

    public String getProtocolName(){
		return protocolName;
    }
    public String getHostName(){
		return hostName;
    }
    public int getPort(){
		return port;
    }

    /**
     * A point built from a host name whose lookup gives address A equals a point built from A
     * itself, provided the ports match.
     */
    public boolean equals(Object obj){
		if(obj instanceof InetPoint){
		    InetPoint dst = (InetPoint)obj;
		    if(((resolvedHostName != null && resolvedHostName.equals(dst.resolvedHostName)) ||
			(hostName != null && hostName.equals(dst.hostName))) && dst.port == port){
				return true;
	        }
		    return false;
		}
		return false;
    }

    public int hashCode(){
		// Equal points may differ in either name, so only the port is hashed.
		return port;
    }

    /**
     * Always prints the resolved address in parentheses, showing "null" when it is unset, whereas
     * toString leaves it out then.
     */
    public String toFormatString(){
        return getProtocolName()+PROTOCOL_DELIMITER+getHostName()+"("+resolvedHostName+")"+DELIMITER+port;
	}

    public String toString(){
		if(resolvedHostName == null){
	    	return getProtocolName()+PROTOCOL_DELIMITER+getHostName()+DELIMITER+port;
		}
		return getProtocolName()+PROTOCOL_DELIMITER+getHostName()+"("+resolvedHostName+")"+DELIMITER+port;
    }

    /**
     * Field order must match readExternal, and each string must be non-null because writeUTF
     * rejects null.
     */
    public void writeExternal(ObjectOutput out) throws IOException{
		out.writeUTF(protocolName);
		out.writeUTF(hostName);
		out.writeUTF(resolvedHostName);
		StreamTool.writeSignedPackedInt(port, out);
		out.writeBoolean(isPrivate);
	}

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		protocolName = in.readUTF();
		hostName = in.readUTF();
		resolvedHostName = in.readUTF();
		port = StreamTool.readSignedPackedInt(in);
		isPrivate = in.readBoolean();
    }
}
