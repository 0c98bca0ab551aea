/*
 * Keeps mail messages as entries in a KxrFile root, each named by its decimal sequence number,
 * next to a "seq" entry holding the last number assigned. The constructor restores that counter,
 * getMessages and newMessages select entries numbered above the caller's seq, and appendMessage
 * assigns the next number. All three run synchronized on the box.
 */
package ga2.server.db;

import ga2.data.MailMessage;

import java.io.IOException;
import java.util.ArrayList;

import raldelin.io.KxrFile;
import raldelin.util.RaldelinUtil;

public class MailBox{
	KxrFile kxr;
	int seq;
	
	public MailBox(KxrFile f){
		kxr = f;
		try{
			// Without a seq entry the counter stays 0, so the first message gets number 1.
			KxrFile.Entry seqEntry = kxr.getRoot().getEntry("seq");
			if(seqEntry!=null){
				byte[] data = new byte[seqEntry.size()];
				seqEntry.getData(data);
				seq = ((Number)RaldelinUtil.fromByteArray(data)).intValue();
			}
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("MailBox open error????");
		}
	}
	
	public synchronized byte[][] getMessages(int seq) throws IOException{
		KxrFile.Entry[] list = kxr.getRoot().getList();
		ArrayList messages = new ArrayList();
		for(int l=0;l<list.length;l++){
			try{
				if(list[l].getName().equals("seq")) continue;
				// Names that are not numbers throw here and are skipped by the empty catch.
				int i = Integer.parseInt(list[l].getName());
				if(i>seq){
					byte[] data = new byte[list[l].size()];
					list[l].getData(data);
					messages.add(data);
				}
			}catch(Exception e){}
		}
		return (byte[][])messages.toArray(new byte[messages.size()][]);
	}
	
	public synchronized boolean newMessages(int seq) throws IOException{
		KxrFile.Entry[] list = kxr.getRoot().getList();
		ArrayList messages = new ArrayList();
		for(int l=0;l<list.length;l++){
			try{
				if(list[l].getName().equals("seq")) continue;
				int i = Integer.parseInt(list[l].getName());
				if(i>seq){
					return true;
				}
			}catch(Exception e){}
		}
		return false;
	}
	
	public synchronized int appendMessage(MailMessage m) throws IOException{
		this.seq++;
		m.seq = this.seq;
		m.time = System.currentTimeMillis();
		byte[] data = RaldelinUtil.toByteArray(m);
		// The counter entry is rewritten before the message entry: with the counter at 4, the
		// message becomes number 5, stored under the name "5", and seq then holds 5.
		kxr.create(kxr.getRoot(),"seq",RaldelinUtil.toByteArray(new Integer(seq)),0);
		kxr.create(kxr.getRoot(),Integer.toString(seq),data,0);
		return m.seq;
	}
	
	public synchronized void close(){
		try{
			kxr.close();
		}catch(Exception e){}
	}
}
