/*
 * Implements skin storage on an ArchiveFileDatabase, with character shots as .jpg files in a
 * sibling charashot directory. The next id is kept as decimal text in a nextid file under the
 * store path. Deletion only appends the id to a dellist file and leaves the stored data in place.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class SkinDatabaseFSA extends SkinDatabase {
	ArchiveFileDatabase sdb;
	FileDatabase cssdb;
	FileDatabase rssdb;
	String nextidpath;
	int nextid = 1;
	FileWriter dellist;

	public SkinDatabaseFSA(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws IOException {
		set(set, dbs, p);
		sdb = new ArchiveFileDatabase(dbs.path, "", ".sa");
		cssdb = new FileDatabase(dbs.path.substring(0, dbs.path.lastIndexOf('/')) + "/charashot", null, ".jpg", 20, true);
		try {
			nextidpath = dbs.path + "/nextid";
			BufferedReader br = new BufferedReader(new FileReader(nextidpath));
			try {
				String s = br.readLine();
				try {
					// A malformed value is logged and rethrown, so construction fails rather than
					// starting from 1; only a missing file resets the counter to 1.
					nextid = Integer.parseInt(s.trim());
				} catch (NumberFormatException ex) {
					System.err.println("nextid format error... " + s);
					throw ex;
				}
			} finally {
				br.close();
			}
		} catch (FileNotFoundException fe) {
			nextid = 1;
		}
		// Opened in append mode and kept open for the object's lifetime, so earlier entries
		// survive restarts.
		dellist = new FileWriter(dbs.path + "/dellist", true);
		if (bind) bind();
	}

	int addSkinData(byte[] d) throws IOException {
		int sid;
		synchronized (cache) {
			sid = nextid++;
			cache.put(sid, d);
		}
		sdb.writeBytes(sid, d);
		synchronized (cache) {
			// The file is rewritten whole while the cache lock is held, so concurrent adds cannot
			// interleave their writes. The value written is nextid at that moment, which may
			// already be past sid + 1.
			BufferedWriter bw = new BufferedWriter(new FileWriter(nextidpath));
			try {
				bw.write(Integer.toString(nextid) + "\n");
			} finally {
				bw.close();
			}
		}
		return sid;
	}
	void addSkinDataForSlave(int sid, byte[] d) throws IOException {
		synchronized (cache) {
			// Unlike the FS store, copies received for a slave are also cached here.
			cache.put(sid, d);
		}
		sdb.writeBytes(sid, d);
	}

	byte[] loadSkinData(int sid) throws IOException, ClassNotFoundException {
		return sdb.readBytes(sid);
	}

	public boolean deleteSkinData(int sid) {
		try {
			// Only records the id: the cache entry and the archived data remain, so getSkinData
			// can still return this skin. A failed write is logged and reported as false.
			dellist.write(Integer.toString(sid) + "\n");
			dellist.flush();
			return true;
		} catch (Exception ex) {
			System.err.println("deleteSkinData fault sid:" + sid + " ex:" + ex);
			return false;
		}
	}

	void charaShot(Object arg) throws IOException {
		cssdb.writeBytes(RaldelinUtil.argi(arg, 0), (byte[])RaldelinUtil.argv(arg, 1));
	}

	public boolean isMergeConnection(){
		return false;
	}
	public void releaseMergeConnection(){
	}
	public void mergeTable() throws Exception{
	}

	int refreshNextID() throws Exception{
		return -1;
	}

}
