/*
 * Persists BBS threads in a per-board cache file bin/cache/<prefix><bbsid>.bbs, serialising each
 * thread to bytes under its id. Every access method is synchronized.
 */
package ga2.client;

import ga2.data.BBSData;

import java.io.File;

import raldelin.io.CacheFile;
import raldelin.util.RaldelinUtil;

public class BBSCache{
	CacheFile cf;
	
	public BBSCache(final String prefix,final int bbsid){
		try{
			final File current=new File("bin/cache");
			if(!current.isDirectory())
				current.mkdir();
			// If opening fails, cf stays null and later calls end in their catch blocks, logging
			// and returning null or nothing.
			cf=CacheFile.open("bin/cache/"+prefix+bbsid+".bbs");
		} catch(final Exception e){
			e.printStackTrace();
			cf=null;
		}
	}
	
	public synchronized void close(){
		try{
			cf.close();
			cf=null;
		} catch(final Exception e){
			e.printStackTrace();
		}
	}

	public synchronized BBSData.Thread getThread(final int tid){
		try{
			// The key is tid in base 16, e.g. 255 becomes ff; a missing entry gives null.
			final CacheFile.Entry e=cf.getEntry(Integer.toString(tid,16));
			if(e==null) return null;
			
			final byte[] b=e.getData();
			return (BBSData.Thread)RaldelinUtil.fromByteArray(b);
		} catch(final Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	public synchronized void putThread(final int tid,final BBSData.Thread t){
		try{
			final byte[] b=RaldelinUtil.toByteArray(t);
			cf.create(Integer.toString(tid,16),b,0);
		} catch(final Exception ex){
			ex.printStackTrace();
		}
	}
}
