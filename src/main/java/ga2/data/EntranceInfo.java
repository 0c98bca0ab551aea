/*
 * Carries client entrance settings: web and notice texts, the entrance server list, the STUN
 * server address and port, and logging options. These are streamed in a fixed order that
 * readExternal mirrors. getEntranceIPList returns entranceip as it is, or, when its first entry is
 * an http: or file: URL, loads the list from that location with one entry per line.
 */
package ga2.data;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import raldelin.io.StreamTool;

public class EntranceInfo implements Externalizable{
	public String website;
	public String headline;
	public String information;
	public String subinfo;
	public String eventinfo;
	public String help;
	public String rmcharge;
	public String rmcharge2nd;
	public String terms;
	public String reissuepass;
	public String[] packageinfo;
	public String mainteinfo;
	public String patchplace;
	public String[] entranceip;
	public String stunserveraddr;
	/**
	 * This default holds until readExternal overwrites it; the port travels as an unsigned short.
	 */
	public int stunserverport = 23456;
	public int clientlogsize;
	public int charashot;
	
	public String tmpMLUrl1 = null;
	
	public String tmpMLUrl2 = null;
	
	public String gameID = null;
	
	public EntranceInfo(){
	}
	
	public String[] getEntranceIPList() throws Exception{
		// A missing or empty list is an error rather than an empty result.
		if(entranceip == null || entranceip.length == 0)
			throw new NullPointerException("Empty entranceip");
		// Only the first entry is checked; when it is a URL, the other entries are ignored.
		if(entranceip[0].startsWith("http:") || entranceip[0].startsWith("file:")){
			InputStream in = null;
			try{
				URL url = new URL(entranceip[0]);
				// A file URL is read straight from the path given by URL.getFile.
				if(url.getProtocol().equalsIgnoreCase("file")){
					in = new FileInputStream(url.getFile());
				}else{
					URLConnection connection = url.openConnection();
					// These request headers ask caches along the way not to serve a stored copy.
					connection.setRequestProperty("Pragma", "no-cache");
					connection.setRequestProperty("Cache-Control", "no-cache");
					connection.setRequestProperty("If-None-Match", "hogehoge");
					in = connection.getInputStream();
				}
				// The reader uses the platform default charset, and every line, including blank
				// ones, becomes an entry.
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				ArrayList a = new ArrayList();
				for(String s; (s = br.readLine()) != null;)
					a.add(s);
				return (String[])a.toArray(new String[a.size()]);
			}finally{
				// The stream is closed whether reading succeeds or throws.
				if(in != null) in.close();
			}
		}
		return entranceip;
	}
	
	/* (非 Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(website);
		out.writeObject(headline);
		out.writeObject(information);
		out.writeObject(subinfo);
		out.writeObject(eventinfo);
		out.writeObject(help);
		out.writeObject(rmcharge);
		out.writeObject(rmcharge2nd);
		// reissuepass is written before terms, and readExternal keeps that order.
		out.writeObject(reissuepass);
		out.writeObject(terms);
		out.writeObject(packageinfo);
		out.writeObject(mainteinfo);
		out.writeObject(patchplace);
		out.writeObject(entranceip);
		StreamTool.writePackedInt(clientlogsize, out);
		// Read back with a signed readByte, so values above 127 come back negative.
		out.writeByte(charashot);
		out.writeObject(stunserveraddr);
		// Read back masked to 0..65535.
		out.writeShort(stunserverport);
		out.writeObject(tmpMLUrl1);
		out.writeObject(tmpMLUrl2);
		out.writeObject(gameID);
		
		//未使用（常に0）
		out.writeByte(0);
		out.writeInt(0);
	}

	/* (非 Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException{
		
		website = (String)in.readObject();
		headline = (String)in.readObject();
		information = (String)in.readObject();
		subinfo = (String)in.readObject();
		eventinfo = (String)in.readObject();
		help = (String)in.readObject();
		
		rmcharge = (String)in.readObject();
		rmcharge2nd = (String)in.readObject();
		reissuepass = (String)in.readObject();
		terms = (String)in.readObject();
		packageinfo = (String[])in.readObject();
		mainteinfo = (String)in.readObject();
		patchplace = (String)in.readObject();
		entranceip = (String[])in.readObject();
		// Fields are read strictly in the order writeExternal writes them; any mismatch shifts
		// every later field.
		clientlogsize = StreamTool.readPackedInt(in);
		charashot = in.readByte();
		stunserveraddr = (String)in.readObject();
		stunserverport = in.readShort() & 0xffff;
		
		tmpMLUrl1 = (String)in.readObject();
		tmpMLUrl2 = (String)in.readObject();
		
		gameID = (String)in.readObject();
		
		//未使用（読み捨て）
		in.readByte();
		in.readInt();
	}
}
