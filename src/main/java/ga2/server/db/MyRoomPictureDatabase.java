/*
 * Stores and serves each user's room pictures as a table from picture id to byte array. A shared
 * cache, keyed by uid and guarded by its own monitor, sits in front of abstract load and save
 * methods that subclasses implement. handleCommand routes set and get commands to the public
 * methods. Writes go through the cache straight to storage, and reads fill the cache on a miss.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.FileNotFoundException;
import java.io.IOException;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.Inttable.Iterator;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class MyRoomPictureDatabase extends DatabaseServer {
	public static final int CMD_SET = 1;
	public static final int CMD_GET = 2;
	
	Inttable cache = new Inttable();
	
	public static MyRoomPictureDatabase create(ServerSetting set, DatabaseSetting dbs, ThreadPool p) throws IOException {
		return create(set, dbs, p, true);
	}
	
	public static MyRoomPictureDatabase create(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws IOException {
		MyRoomPictureDatabase mpdb = null;
		// Only type 0 is supported and yields the file-based subclass; any other type returns
		// null.
		switch(dbs.type){
			case 0:
				mpdb = new MyRoomPictureDatabaseFS(set, dbs, p, bind);
				break;
		}
		return mpdb;
	}
	/**
	 * Command 0 returns -1. Any positive command asked for immediately returns 0 without running.
	 * Otherwise the command is handled, or ignored if unknown, and 1 is returned, with ret[0] left
	 * null unless a get produced data.
	 */
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object ret[])
			throws Exception {
		int command = cmd;
		if (command == 0)
			return -1;
		if (command > 0 && immediate)
			return 0;
		ret[0] = null;
		switch (command) {
		case CMD_SET:
			setPictureData(RaldelinUtil.argi(arg, 0), (Inttable)RaldelinUtil.argv(arg, 1));
			break;
		case CMD_GET:
			ret[0] = getPictureData(RaldelinUtil.argi(arg, 0), (int[])RaldelinUtil.argv(arg, 1));
			break;
		}
		return 1;
	}
	
	/**
	 * Counts bytes only in cached tables and skips values that are not byte arrays, so data not
	 * yet loaded is not included.
	 */
	public int getTotalSize(){
		synchronized(cache){
			int size = 0;
			// each cache entry is a per-user table of picture byte arrays
			for(Iterator i = cache.iterator() ; i.next() ; ){
				for(Iterator j = ((Inttable)i.value()).iterator() ; j.next() ; ){
					if(j.value() instanceof byte[])
						size += ((byte[])j.value()).length;
				}
			}
			return size;
		}
	}
	
	abstract void savePictureData(int uid, Inttable picdata) throws IOException, ClassNotFoundException;
	abstract Inttable loadPictureData(int uid) throws IOException, ClassNotFoundException;
	
	/**
	 * The lock is held across the read, merge and save, so concurrent sets for one uid are applied
	 * one after another. New ids overwrite existing ones, and earlier ids are kept.
	 */
	public void setPictureData(int uid, Inttable picdata) throws IOException, ClassNotFoundException{
		if(picdata == null)
			return;
		synchronized(cache){
			Inttable pd = getPictureData(uid);
			if(pd == null){
				pd = new Inttable();
			}
			pd.putAll(picdata);
			cache.put(uid, pd);
			savePictureData(uid, pd);
		}
	}
	
	/**
	 * Returns only the requested ids whose value is a byte array, or null when none match. A
	 * missing file yields null. Other IO errors are printed and also yield null, unlike the
	 * one-argument overload, which rethrows them.
	 */
	public Inttable getPictureData(int uid, int[] fid) throws IOException, ClassNotFoundException{
		if(fid == null)
			return null;
		Inttable picdata = null;
		Object pd = null;
		Inttable ret = new Inttable();
		
		synchronized(cache){
			picdata = (Inttable)cache.get(uid);
		}
		
		if(picdata == null){
			try{
				picdata = loadPictureData(uid);
			}catch(FileNotFoundException e){
				
			}catch(IOException e){
				System.out.println("getPictureData error!!!!!!");
				e.printStackTrace();
			}
		}
		if(picdata == null){
			return null;
		}else{
			synchronized(cache){
				cache.put(uid, picdata);
			}
		}
		for(int i = 0 ; i < fid.length ; i++){
			pd = picdata.get(fid[i]);
			if(pd != null && pd instanceof byte[]){
				ret.put(fid[i], (byte[])pd);
			}
		}
		if(ret.size() > 0)
			return ret;
		return null;
	}
	
	public Inttable getPictureData(int uid) throws IOException, ClassNotFoundException{
		Inttable picdata = null;
		
		synchronized(cache){
			picdata = (Inttable)cache.get(uid);
			if(picdata != null)
				return picdata;
		}
		
		// A FileNotFoundException means the user has no stored pictures and yields null. Other
		// IOExceptions are rethrown after being printed.
		try{
			picdata = loadPictureData(uid);
		}catch(FileNotFoundException e){
			
		}catch(IOException e){
			System.out.println("getAllPictureData error!!!!!!");
			e.printStackTrace();
			throw e;
		}
		if(picdata == null){
			return null;
		}else{
			synchronized(cache){
				cache.put(uid, picdata);
			}
		}
		return picdata;
	}
}
