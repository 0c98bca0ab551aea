/*
 * Stores player skin data as byte arrays keyed by integer id and keeps an in-memory cache in front
 * of a storage subclass. The factory builds a file-based or archive-based store from the setting
 * type and, for a slave setting, wraps that store in SkinDatabaseSlave connected to a master.
 * handleCommand routes numeric codes to add, get, delete and charashot operations. A master keeps
 * the terminals of connected slaves and can send one-way commands to each of them. Reads try the
 * cache first and then storage; touch records recently used ids so that maintain keeps them when
 * it trims the cache.
 */
package ga2.server.db;

import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public abstract class SkinDatabase extends DatabaseServer {
	/**
	 * Measured in bytes over the cached arrays, so trimming starts once they total 160,000,000
	 * bytes (about 160 MB).
	 */
	public static final int SKINSIZE_LIMIT = 160000000;

	public static final int CMD_NEW			= 1;
	public static final int CMD_GET			= 2;
	public static final int CMD_DELETE		= 3;
	public static final int CMD_CHARASHOT	= 25;
	public static final int CMD_MYROOMSHOT	= 5;
	public static final int CMD_CONNECT_SLAVE = 6;
	public static final int CMD_SLAVE_NEW	= 7;
	public static final int CMD_SLAVE_DELETE= 8;

	Inttable cache = new Inttable();
	/**
	 * Ring buffer of the last 2000 ids read or cached; tcurs is the next slot to overwrite.
	 */
	int[] touched = new int[2000];
	int tcurs;

	Inttable csscache = new Inttable();
	Inttable rsscache = new Inttable();

	/**
	 * Holds the Terminal of each connected slave and is guarded by synchronizing on the list
	 * itself.
	 */
	ArrayList slaves = new ArrayList();

	public static SkinDatabase create(ServerSetting set, DatabaseSetting dbs, ThreadPool p) throws IOException {
		return create(set, dbs, p, true);
	}

	/**
	 * Binding happens only when doBind is true and the setting is not a slave. A slave therefore
	 * leaves both the inner store and its wrapper unbound. Setting types other than 0 and 2 leave
	 * sdb null.
	 */
	public static SkinDatabase create(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean doBind) throws IOException {
		boolean bind = !dbs.slave;
		if (!doBind) bind = false;
		SkinDatabase sdb = null;
		switch (dbs.type) {
			case 0:
				sdb = new SkinDatabaseFS(set, dbs, p, bind);
				break;
			case 2:
				sdb = new SkinDatabaseFSA(set, dbs, p, bind);
				break;
		}
		if (dbs.slave) {
			DatabaseSetting masterdbs = null;
			// The master is the first entry in set.skindb whose slave flag is false.
			for (int l = 0; l < set.skindb.length; l++) if (set.skindb[l].slave==false) {
				masterdbs = set.skindb[l]; break;
			}
			SkinDatabaseSlave sdbs = new SkinDatabaseSlave(sdb, set, dbs, masterdbs, p, bind);
			System.out.println("Slave SkinDatabase bound... " + sdbs);
			return sdbs;
		}
		return sdb;
	}

	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) throws Exception {
		if (cmd == 0) return -1;
		if (cmd > 0 && immediate) return 0;
		ret[0] = null;
		switch (cmd) {
			case CMD_NEW:        //arg=skindata/byte[]
				ret[0] = new Integer(addSkinData((byte[])arg));
				break;
			case CMD_GET: {      //arg=sid/int
				// One request may carry several ids. The result array follows their order and
				// holds null for each id with no data.
				int num = RaldelinUtil.argc(arg);
				byte[][] b = new byte[num][];
				for (int l = 0; l < num; l++) b[l] = getSkinData(RaldelinUtil.argi(arg, l));
				ret[0] = b;
				break;
			}
			case CMD_DELETE:     //arg=sid/int
				deleteSkinData(RaldelinUtil.argi(arg, 0));
				break;
			case CMD_CONNECT_SLAVE:
				// A terminal is added only once, so a repeated connect_slave from the same
				// terminal is ignored.
				synchronized (slaves) {
					if (slaves.contains(term) == false) {
						slaves.add(term);
						System.out.println("SkinDatabase Slave connected... " + term);
					}
				}
				break;
			case CMD_CHARASHOT: //arg=sid,byte[]
				charaShot(arg);
				break;
		}
		return 1;
	}

	void broadcastToSlaves(String cmd, Object arg) {
		synchronized (slaves) {
			for (int l = 0; l < slaves.size(); l++) {
				Terminal t = (Terminal)slaves.get(l);
				try {
					t.onewayCommand(null,  cmd, arg);
				} catch (Exception ex) {
					System.err.println("broadcastToSlaves fault : " + cmd + " arg:"+arg + " slaveid:" + l + " " + slaves.get(l));
					ex.printStackTrace();
					// A slave whose send throws is dropped, and l is stepped back so the entry
					// that moves into its slot is not skipped.
					slaves.remove(l--);
				}
			}
		}
	}

	/**
	 * Sums the byte lengths of every cached entry while holding the cache lock, so the total is
	 * consistent with maintain's view.
	 */
	public int getTotalSkinSize() {
		synchronized (cache) {
			int size = 0;
			for (Inttable.Iterator i = cache.iterator(); i.next(); )
				size += ((byte[])i.value()).length;
			return size;
		}
	}

	abstract int  addSkinData(byte[] d) throws IOException;
	abstract void addSkinDataForSlave(int sid, byte[] d) throws IOException;
	public byte[] getSkinData(int sid) throws IOException, ClassNotFoundException {
		synchronized (cache) {
			byte[] d;
			// Arrays stored by addSkinData enter the cache unconverted, so a cache hit repeats the
			// uncompress check. The converted copy is returned but not written back to the cache.
			if ( (d = (byte[])cache.get(sid)) != null) {
				if (RaldelinUtil.uncompress(d) instanceof PlayerSkinData)
					d = PlayerSkinCipherData.convertPlayerSkinCipherData(d);
				touch(sid);
				return d;
			}
		}
		byte[] d;
		// Storage is read outside the lock so slow I/O does not block other cache users. Two
		// simultaneous misses on one id may both load it, and the later put replaces the earlier.
		if ( (d = loadSkinData(sid)) != null) {
			if (RaldelinUtil.uncompress(d) instanceof PlayerSkinData)
				d = PlayerSkinCipherData.convertPlayerSkinCipherData(d);
			synchronized (cache) {
				cache.put(sid, d);
				touch(sid);
			}
		}
		return d;
	}
	/**
	 * Reads storage directly and neither consults nor fills the cache.
	 */
	public byte[] getMergeSkinData(int sid) throws IOException, ClassNotFoundException {
		byte[] d = loadSkinData(sid);
		if (d != null && RaldelinUtil.uncompress(d) instanceof PlayerSkinData)
			d = PlayerSkinCipherData.convertPlayerSkinCipherData(d);
		return d;
	}

	abstract byte[] loadSkinData(int sid) throws IOException, ClassNotFoundException;
	public abstract boolean  deleteSkinData(int sid);
	abstract void charaShot(Object arg) throws IOException;

	/**
	 * Not synchronized itself; every caller shown holds the cache lock. After 2000 touches tcurs
	 * wraps from 1999 back to 0.
	 */
	void touch(int sid) {
		touched[tcurs] = sid;
		tcurs = (tcurs + 1) % touched.length;
	}

	/**
	 * Does nothing below the limit. Otherwise it removes up to a third of the cached ids that are
	 * absent from touched.
	 */
	public void maintain() {
		int size = getTotalSkinSize();
		if (size < SKINSIZE_LIMIT) return;
		System.out.println("SkinDatabase cache shaping up. Before " + (size / 1000) + "kb");
		try {
			synchronized (cache) {
				int[] to = (int[])touched.clone();
				// Sorting the copy is what makes the binarySearch membership test below valid.
				Arrays.sort(to);
				int num = cache.size();
				int[] i = new int[num];
				// For example, with 900 entries num becomes 300 and at most 300 untouched ids are
				// removed. With fewer than 3 entries num is 0, and the first removal takes it to
				// -1, which still stops the loop after one entry.
				num /= 3;
				cache.keys(i);
				for (int l = 0; l < i.length; l++) {
					if (Arrays.binarySearch(to, i[l]) >= 0) continue;
					cache.remove(i[l]);
					if (--num <= 0) break;
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		System.out.println("After " + (getTotalSkinSize() / 1000) + "kb");
	}

	abstract public boolean isMergeConnection();
	abstract public void releaseMergeConnection();
	abstract public void mergeTable() throws Exception;

	abstract int refreshNextID() throws Exception;

}
