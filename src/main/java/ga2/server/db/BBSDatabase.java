/*
 * Keeps one board's thread index (bbs) in memory together with a cache of loaded threads, and
 * leaves storage to subclasses through loadThread, createThread, saveThread and saveIndex. Views,
 * comments and new threads mark the index dirty through idxupdate. saveAll later writes the index
 * once if it is dirty and rewrites every cached thread whose sid differs from its _filesid.
 */
package ga2.server.db;

import ga2.data.BBSData;
import ga2.data.BBSSetting;

import java.util.ArrayList;

import raldelin.util.Inttable;

public abstract class BBSDatabase {
	BBSSetting	bset;
	BBSData		bbs;

	Inttable	threadtable	= new Inttable();
	boolean		idxupdate;


	/**
	 * Test-and-clear under the object lock, so a change flagged while a save is running stays
	 * flagged for the next save.
	 */
	synchronized boolean needsIndexUpdate() {
		if (idxupdate) {
			idxupdate = false;
			return true;
		} else {
			return false;
		}
	}

	public BBSData getSubList(int idx, int len) {
		return bbs.getSubList(idx, len);
	}

	/**
	 * On a cache miss, the thread is loaded outside the threadtable lock and the cache is checked
	 * again. If another caller cached the same tid in the meantime, that copy is returned, so all
	 * callers share one object. Every call that does not throw also counts a view in the index.
	 */
	public BBSData.Thread getThread(int tid) {
		BBSData.Thread t;
		synchronized (threadtable) {
			t = (BBSData.Thread)threadtable.get(tid);
		}
		if (t == null) {
			try {
				t = loadThread(tid);
				synchronized (threadtable) {
					BBSData.Thread cached = (BBSData.Thread)threadtable.get(tid);
					if (cached != null) {
						t = cached;
					} else {
						threadtable.put(tid, t);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		synchronized (this) {//アクセスが記録されるのでindex更新
			BBSData.Index i = bbs.getIndex(tid);
			i.viewnum++;
			idxupdate = true;
		}
		return t;
	}

	abstract BBSData.Thread loadThread(int tid) throws Exception;

	public BBSData.Thread writeComment(int tid, BBSData.Comment c) {
		BBSData.Thread t = getThread(tid);
		if (t != null) {
			t.addComment(c);

			synchronized (this) {
				BBSData.Index i = bbs.getIndex(tid);
				// resnum leaves out the opening post: a thread with 5 comments has 4 replies.
				i.resnum = t.comments.length-1;
				idxupdate = true;
			}
		}
		return t;
	}

	/**
	 * The subclass assigns the id, and the thread is cached before it goes into the index, so a
	 * following getThread finds it without loading.
	 */
	public BBSData.Thread newThread(BBSData.Thread t) throws Exception {
		int tid = createThread(t);
		t.tid = tid;
		synchronized (threadtable) {
			threadtable.put(tid, t);
		}

		synchronized (this) {
			bbs.insertNewThread(tid,t,bset.threads);
			idxupdate = true;
		}
		return t;
	}
	abstract int createThread(BBSData.Thread t) throws Exception;
	abstract void saveThread(BBSData.Thread t) throws Exception;
	abstract void saveIndex(BBSData bbs) throws Exception;

	public void removeThreadFromIndexList(int tid) throws Exception {
		synchronized (this) {
			bbs.removeThreadFromIndexList(tid);
			idxupdate = true;
		}
	}
	public void removeThreadComment(int tid, int commentidx) throws Exception {
		BBSData.Thread t = getThread(tid);
		if (t != null) {
			t.removeComment(commentidx);
		}
	}

	/**
	 * If saving the index throws, the dirty flag is set again so a later call retries. Changed
	 * threads are collected under the cache lock and saved after it is released. Because _filesid
	 * is updated before saving, a thread whose save fails is not retried until its sid changes
	 * again.
	 */
	public void saveAll() {
		if (needsIndexUpdate()) {
			try {
				saveIndex(bbs);
			} catch (Exception ex) {
				ex.printStackTrace();
				synchronized (this) {
					idxupdate = true;
				}
			}
		}
		ArrayList<BBSData.Thread> changed = new ArrayList<BBSData.Thread>();
		synchronized (threadtable) {
			Inttable.Iterator it = threadtable.iterator();
			while (it.next()) {
				BBSData.Thread t = (BBSData.Thread)it.value();
				if (t.sid != t._filesid) {
					t._filesid = t.sid;
					changed.add(t);
				}
			}
		}
		for (int n = 0; n < changed.size(); n++) {
			BBSData.Thread t = changed.get(n);
			try {
				saveThread(t);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
