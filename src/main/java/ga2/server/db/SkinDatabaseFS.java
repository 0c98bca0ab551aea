/*
 * Keeps each skin as a file in a FileDatabase under the configured path and each character shot as
 * a .jpg in a sibling charashot directory. Record 0 of the skin store holds the next id to hand
 * out. The constructor reads that counter, starting from 1 if the record file is absent, and
 * addSkinData advances it.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.FileNotFoundException;
import java.io.IOException;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class SkinDatabaseFS extends SkinDatabase {
	FileDatabase sdb;
	FileDatabase cssdb;
	FileDatabase rssdb;
	int nextid = 1;

	public SkinDatabaseFS(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws IOException {
		set(set, dbs, p);
		sdb = new FileDatabase(dbs.path, null, ".s", 20, true);
		// The charashot directory comes from cutting the path at its last '/'; for example,
		// "/data/skin" gives "/data/charashot". A path with no '/' makes substring throw.
		cssdb = new FileDatabase(dbs.path.substring(0, dbs.path.lastIndexOf('/')) + "/charashot", null, ".jpg", 20, true);
		try {
			nextid = ((Number)sdb.readData(0)).intValue();
		} catch (FileNotFoundException fe) {
			nextid = 1;
		} catch (ClassNotFoundException ve) {
			// A counter record of an unexpected class is rethrown as an IOException, so
			// construction fails.
			throw new IOException("ARIEN " + ve);
		}
		if (bind) bind();
	}

	int addSkinData(byte[] d) throws IOException {
		int sid;
		// The id is taken and cached under the lock, and the counter is written under it again, but
		// the skin write happens outside it. If a write fails, the counter on disk can lag behind
		// ids already handed out.
		synchronized (cache) {
			sid = nextid++;
			cache.put(sid, d);
		}
		sdb.writeBytes(sid, d);
		synchronized (cache) {
			sdb.writeData(0, new Integer(nextid));
		}
		return sid;
	}
	void addSkinDataForSlave(int sid, byte[] d) throws IOException {
		sdb.writeBytes(sid, d);
	}

	byte[] loadSkinData(int sid) throws IOException, ClassNotFoundException {
		return sdb.readBytes(sid);
	}

	public boolean deleteSkinData(int sid) {
		synchronized (cache) {
			// The cache entry goes first so later reads cannot be served from the cache. The
			// return value reports only the file deletion.
			cache.remove(sid);
		}
		return sdb.delete(sid);
	}

	void charaShot(Object arg) throws IOException {
		cssdb.writeBytes(RaldelinUtil.argi(arg, 0), (byte[])RaldelinUtil.argv(arg, 1));
	}

	public boolean isMergeConnection(){
		// Reports true only when the skin store's root file exists.
		if(sdb.rootfile!=null && sdb.rootfile.exists()){
			return true;
		}
		return false;
	}
	public void releaseMergeConnection(){
	}
	public void mergeTable() throws Exception{
	}

	int refreshNextID() throws Exception{
		try {
			// Rereads the counter from disk into nextid and returns -1 when its record file is
			// absent.
			nextid = ((Number)sdb.readData(0)).intValue();
		} catch (FileNotFoundException fe) {
			return -1;
		} catch (ClassNotFoundException ve) {
			throw new IOException("ARIEN " + ve);
		}
		return nextid;
	}

}
