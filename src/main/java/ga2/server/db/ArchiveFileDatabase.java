/*
 * Stores byte blobs by integer id, packing each run of piecesize ids into one archive file that
 * starts with an index of offset and length pairs, with the data appended after it. A call maps
 * the id to its Archive through getArchive, hands the read or write to that Archive, and then
 * moves the Archive to the recent end of activelist through addActive. When activelist grows past
 * opennum entries, the oldest Archive is unmapped. An Archive opens its file lazily with map and
 * keeps its loaded index arrays in memory after unmap.
 */
package ga2.server.db;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import raldelin.util.Inttable;

public class ArchiveFileDatabase {
	public String rootdir;
	public String prefix;
	public String extention;
	/**
	 * Number of consecutive ids in one archive file, and also the number of 8-byte index entries
	 * at its start, so the header takes piecesize*8 = 16000 bytes.
	 */
	int piecesize = 2000;
	/**
	 * Maximum length of activelist; when it is exceeded, the least recently used archive is
	 * unmapped.
	 */
	int opennum = 20;
	int tablenum = 200;
	Inttable	table		= new Inttable();
	/**
	 * Archives in least-recently-used order, with the oldest at index 0; guarded by its own
	 * monitor.
	 */
	ArrayList	activelist	= new ArrayList();
	public ArchiveFileDatabase(String _root, String _pre, String _ext) throws IOException {
		rootdir		= _root;
		prefix		= _pre;
		extention	= _ext;

		File rootfile = new File(rootdir);
		if (!rootfile.exists()) {
			if (!rootfile.mkdirs()) {
				throw new FileNotFoundException("can't create dir : " + rootdir.toString());
			}
		}
		// Touches id 0 so the first archive, if its file exists, is opened and its index loaded
		// during construction.
		readBytes(0);
	}

	public byte[] readBytes(int id) throws IOException {
		Archive arch = getArchive(id);
		try {
			return arch.readBytes(id);
		} finally {
			addActive(arch);
		}
	}
	public void writeBytes(int id, byte[] dat) throws IOException {
		Archive arch = getArchive(id);
		try {
			arch.writeBytes(id,dat);
		} finally {
			addActive(arch);
		}
	}
	/**
	 * unmap runs after the list lock is released, so other threads touching activelist do not wait
	 * for a file to close.
	 */
	void addActive(Archive arch) {
		Archive drop = null;
		synchronized (activelist) {
			activelist.remove(arch);
			activelist.add(arch);
			if (activelist.size() > opennum) {
				drop = (Archive)activelist.remove(0);
			}
		}
		if (drop != null) {
			drop.unmap();
		}
	}

	/**
	 * Integer division picks the archive. With piecesize 2000, id 4321 gives archive 2, file
	 * rootdir/prefix2ext and idoffset 4000. The Archive is created once and cached in table, but
	 * its file is not opened here.
	 */
	synchronized Archive getArchive(int id) {
		id = id / piecesize;

		Archive arch = (Archive)table.get(id);
		if (arch == null) {
			arch = new Archive();
			arch.filename = rootdir + "/" + prefix + id + extention;
			arch.idoffset = id * piecesize;
			table.put(id,arch);
		}
		return arch;
	}



	public class Archive {
		public String filename;
		RandomAccessFile raf;
		int idoffset;
		int[] dataoffset;
		int[] datalength;
		int lastoffset;
		int readnum;
		boolean writemode;

		/**
		 * The header is read only when the index arrays are absent: entry n is a big-endian offset
		 * int followed by a big-endian length int, and lastoffset becomes the furthest end of any
		 * entry. A new or short file hits EOF before any parsing, so all entries stay 0 and the
		 * first write lands just past the header, at byte 16000.
		 */
		public synchronized void map(boolean write) throws IOException {
			writemode = write;
			raf = new RandomAccessFile(filename, (write) ? ("rw") : ("r"));
			if (dataoffset == null || datalength == null) {
				dataoffset = new int[piecesize];
				datalength = new int[piecesize];
				lastoffset = 0;
				try {
					byte[] idx = new byte[piecesize * 2 * 4];
					raf.readFully(idx);
					for (int n=0;n<piecesize;n++) {
						dataoffset[n]	= ((idx[n*8  ]&0xFF)<<24) | ((idx[n*8+1]&0xFF)<<16) | ((idx[n*8+2]&0xFF)<<8) | (idx[n*8+3]&0xFF);
						datalength[n]	= ((idx[n*8+4]&0xFF)<<24) | ((idx[n*8+5]&0xFF)<<16) | ((idx[n*8+6]&0xFF)<<8) | (idx[n*8+7]&0xFF);
						lastoffset		= Math.max(lastoffset, dataoffset[n] + datalength[n]);
					}
				} catch (EOFException ex) {
					lastoffset = piecesize * 8;
				}
			}
		}
		public synchronized void unmap() {
			if (raf == null) {
				return;
			}
			try {
				raf.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			raf = null;
		}
		public synchronized boolean isMapped() {
			if (raf != null) {
				return true;
			}
			return false;
		}
		/**
		 * Slots outside 0..piecesize-1 throw, and a missing file yields null. Data never starts at
		 * offset 0, because it always follows the header, so a 0 offset while mapped means the
		 * slot was unknown when the index was read. The header is then reloaded so that entries
		 * written since become visible. A length of 0 or less means the slot is empty.
		 */
		public synchronized byte[] readBytes(int id) throws IOException {
			id -= idoffset;
			if (id < 0 || id >= piecesize) {
				throw new IOException("id out of bounds : " + (id+idoffset));
			}

			if (raf == null) {
				if (!new File(filename).exists()) {
					return null;
				}
				map(false);
			} else if (dataoffset[id] == 0) { // entry unknown while mapped: reload the index
				unmap();
				datalength = dataoffset = null;
				map(false);
				int off = dataoffset[id];
			}
			if (datalength[id] <= 0) {
				return null;
			}

			byte[] buf = new byte[datalength[id]];
			raf.seek(dataoffset[id]);
			raf.readFully(buf);
			readnum++;
			return buf;
		}
		/**
		 * Writes always append: the bytes go at lastoffset and the slot's header entry is
		 * repointed, so rewriting an id leaves its old bytes unreferenced. Example: on a fresh
		 * file, writing 50 bytes to slot 3 puts them at 16000..16049, writes 16000 and 50 into
		 * header bytes 24..31, and moves lastoffset to 16050.
		 */
		public synchronized void writeBytes(int id, byte[] dat) throws IOException {
			id -= idoffset;
			if (id < 0 || id >= piecesize) {
				throw new IOException("id out of bounds : " + (id+idoffset));
			}

			if (raf == null) {
				map(true);
			}
			// map(true) sets writemode, so this branch runs only when an earlier read left the
			// file mapped read-only.
			if (!writemode) {
				unmap();
				map(true);
			}

			System.out.println("writeBytes id:"+(id+idoffset)+" lastoffs"+lastoffset+" len:"+dat.length);
			// append data at the end of the file
			raf.seek(lastoffset);
			raf.write(dat, 0, dat.length);
			// update the index entry
			raf.seek(id*8);
			raf.writeInt(lastoffset);
			raf.writeInt(dat.length);

			dataoffset[id] = lastoffset;
			datalength[id] = dat.length;
			lastoffset += dat.length;
		}
	}
}
