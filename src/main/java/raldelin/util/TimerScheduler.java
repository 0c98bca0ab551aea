/*
 * A process-wide singleton that calls Runnables every 1, 2, 5, 10, 20, 30 or 60 seconds. Each slot
 * holds weak references, so a task with no other strong reference eventually drops out. update
 * runs due slots once per new whole second of Clock.time(). It is called by a thread started on
 * the first register while autorun is on, polling every 500 ms, or it can be called directly.
 */
package raldelin.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Calls registered tasks at fixed intervals of seconds.<br>
 */
public class TimerScheduler {
	public static final int INTV_1SEC = 0;
	public static final int INTV_2SEC = 1;
	public static final int INTV_5SEC = 2;
	public static final int INTV_10SEC = 3;
	public static final int INTV_20SEC = 4;
	public static final int INTV_30SEC = 5;
	public static final int INTV_60SEC = 6;
	public static final int[] intvsec = { 1, 2, 5, 10, 20, 30, 60 };
	static final TimerScheduler ts = new TimerScheduler();

	final ArrayList[] reg;

	public static TimerScheduler getTimerScheduler() {
		return ts;
	}

	private TimerScheduler() {
		reg = new ArrayList[intvsec.length];
		for (int l = 0; l < reg.length; l++)
			reg[l] = new ArrayList();
	}

	boolean autorun = true;

	/**
	 * Affects only whether register starts the thread; it does not stop a running one.
	 */
	public synchronized void setAutoRun(boolean b) {
		autorun = b;
	}

	/**
	 * intv is a slot index from the INTV_ constants, not seconds. The caller must keep r strongly
	 * reachable for it to keep firing.
	 */
	public void register(Runnable r, int intv) {
		synchronized (reg[intv]) {
			reg[intv].add(new WeakReference(r));
		}
		synchronized (this) {
			if (autorun && timerthread == null) {
				startTimerThread();
			}
		}
	}

	public void unregister(Runnable r, int intv) {
		synchronized (reg[intv]) {
			// WeakReference has identity equality, so match on the referent
			for (int j = reg[intv].size() - 1; j >= 0; j--) {
				if (((WeakReference) reg[intv].get(j)).get() == r)
					reg[intv].remove(j);
			}
		}
	}

	volatile int currentsec;

	public void update() {
		// A slot fires when the second divides evenly by its interval; second 20 fires the 1, 2,
		// 5, 10 and 20 second slots.
		int sec = Clock.time() / 1000;
		if (currentsec == sec)
			return;
		currentsec = sec;
		int num = intvsec.length;
		for (int l = 0; l < num; l++) {
			if (sec % intvsec[l] == 0) {
				ArrayList a = reg[l];
				synchronized (reg[l]) {
					// Iterates backwards over a copy so that removals do not skip or repeat entries.
					// Tasks run while holding the slot's lock.
					Object[] s = a.toArray();
					for (int j = s.length - 1; j >= 0; j--) {
						WeakReference w = (WeakReference) s[j];
						// Skips entries removed earlier in this pass, for example by a task
						// unregistering another on the same thread, since the lock is reentrant.
						if (!a.contains(w))
							continue;
						Runnable r = (Runnable) w.get();
						if (r == null) {
							a.remove(w);
						} else {
							try {
								r.run();
							} catch (Exception e) {
								System.err.println("An Exception occured at TimerScheduler.update()");
								e.printStackTrace();
								// A task that throws an Exception is dropped from its slot.
								a.remove(w);
							}
						}
					}
				}
			}
		}
	}

	Thread timerthread;

	void startTimerThread() {
		timerthread = new TimerThread();
		timerthread.start();
	}

	/**
	 * The thread stops at its next interrupt check or during sleep.
	 */
	void stopTimerThread() {
		timerthread.interrupt();
		timerthread = null;
	}

	private class TimerThread extends Thread {
		public void run() {
			while (true) {
				update();
				if (Thread.interrupted())
					return;
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
