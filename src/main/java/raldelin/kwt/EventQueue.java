package raldelin.kwt;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import raldelin.kwt.event.Event;
import raldelin.kwt.event.EventMonitor;
import raldelin.kwt.event.TimerEvent;

/**
 * Three FIFO lists, drained highest priority first. TimerEvents sit in their own list and are
 * handed out once their timing is at or before the clock. The dispatch thread starts on first use.
 */
public class EventQueue {
	private static final int LOW_PRIORITY = 0;
	private static final int NORM_PRIORITY = 1;
	private static final int HIGH_PRIORITY = 2;
	private static final int NUM_PRIORITIES = HIGH_PRIORITY + 1;

	EventDispatchThread dispatchthread;
	ArrayList queue[] = new ArrayList[NUM_PRIORITIES];
	ArrayList timerq = new ArrayList();
	boolean disposed = false;
	ArrayList urlreqestors = new ArrayList();
	public final Object dispatchlock = new Object();

	EventQueue() {
		for (int l = 0; l < NUM_PRIORITIES; l++) {
			queue[l] = new ArrayList();
		}
	}

	/**
	 * Posted at low priority, so events already queued at higher priorities are dispatched first.
	 */
	public void dispose() {
		disposed = true;
		postEvent(new Event(EventDispatchThread.QUIT_LOOP), LOW_PRIORITY);
	}

	/**
	 * Adds an event to the event queue with the default priority of 1.
	 *
	 * @param e
	 *            The event to be added
	 */
	public synchronized void postEvent(Event e) {
		postEvent(e, NORM_PRIORITY);
	}

	/**
	 * prio must be 0 to 2. Timer events ignore it. notify wakes waitNextEvent.
	 */
	public synchronized void postEvent(Event e, int prio) {
		if (dispatchthread == null) {
			initDispatchThread();
		}
		if (e instanceof TimerEvent) {
			timerq.add(e);
		} else {
			queue[prio].add(e);
		}
		notify();
	}

	/**
	 * Removes an event from the priority queues, or from the timer queue for
	 * timer events.
	 */
	public synchronized void removeEvent(Event e) {
		if (!(e instanceof TimerEvent)) {
			for (int l = 0; l < NUM_PRIORITIES; l++) {
				queue[l].remove(e);
			}
		} else {
			timerq.remove(e);
		}
	}

	/**
	 * flushes the events in all priority queues.
	 */
	public synchronized void flushEvents() {
		for (int l = HIGH_PRIORITY; l >= 0; l--) {
			queue[l].clear();
		}
	}

	/**
	 * Flushes the events by types given.
	 */
	public synchronized void flushEvents(Class[] type) {
		for (int l = HIGH_PRIORITY; l >= 0; l--) {
			// Walks backwards so removals don't shift entries not yet visited. Classes must match
			// exactly; subclasses stay.
			for (int i = queue[l].size()-1; i >=0; i--) {
				Event e = (Event)queue[l].get(i);
				for (int j = 0; j < type.length; j++) {
					if (e.getClass().equals(type[j])) {
						queue[l].remove(i);
					}
				}
			}
		}
	}

	public synchronized void addEventMonitor(EventMonitor m) {
		if (dispatchthread == null) {
			initDispatchThread();
		}
		dispatchthread.addEventMonitor(m);
	}

	/**
	 * Reads indispatch without taking dispatchlock.
	 */
	public boolean dispatchRunning() {
		if (dispatchthread != null && dispatchthread.indispatch) {
			return true;
		}
		return false;
	}

	public synchronized List getAllEventFilteredBy(Class klass) {
		ArrayList list=new ArrayList();
		for(int l = HIGH_PRIORITY;l>=0;l--){
			// i advances only when nothing was removed at that slot.
			for(int i=0 ;i<queue[l].size();){
				Event ev=(Event)queue[l].get(i);
				if(ev.getClass().equals(klass)){
					list.add(ev);
					queue[l].remove(i);
				}else{
					i++;
				}
			}

		}
		return list;
	}
	/**
	 * Gets the next event remaining in the queue without removing it.
	 *
	 * @return The next event, null if none remaining.
	 */
	public synchronized Event peekEvent() {
		// A due timer goes before every priority list. Timers are scanned in insertion order, not
		// timing order.
		int ts = timerq.size();
		long t = KWTManager.getClock().getTime();
		TimerEvent e;
		for (int l = 0; l < ts; l++) {
			e = (TimerEvent) timerq.get(l);
			if (e.getTiming() <= t) {
				return e;
			}
		}
		for (int l = HIGH_PRIORITY; l >= 0; l--) {
			if (queue[l].size() > 0) {
				return (Event) queue[l].get(0);
			}
		}
		return null;
	}

	/**
	 * Gets the next event remaining in the queue.
	 *
	 * @return The next event, null if none remaining.
	 */
	public synchronized Event nextEvent() {
		int ts = timerq.size();
		long t = KWTManager.getClock().getTime();
		TimerEvent e;
		for (int l = 0; l < ts; l++) {
			e = (TimerEvent) timerq.get(l);
			if (e.getTiming() <= t) {
				return (Event) timerq.remove(l);
			}
		}
		for (int l = HIGH_PRIORITY; l >= 0; l--) {
			if (queue[l].size() > 0) {
				return (Event) queue[l].remove(0);
			}
		}
		return null;
	}

	/**
	 * Wait until the next event. If no next event is in the queue, the thread
	 * will be suspended. If it is suspended, the start point timing will be
	 * recorded.
	 *
	 * @return The next event.
	 */
	public synchronized Event waitNextEvent() {
		// With timers pending it polls every 10 ms, since nothing notifies when a timer falls due.
		// Otherwise it waits for postEvent's notify. Interrupts are ignored.
		long t = System.currentTimeMillis();
		for (;;) {
			Event e;
			if ((e = nextEvent()) != null) {
				long t2 = System.currentTimeMillis() - t;
				return e;
			}
			try {
				if (timerq.size() > 0) {
					wait(10);
				} else {

					wait();
				}
			} catch (InterruptedException t2) {
			}
			;
		}
	}

	public boolean isDispatchThread() {
		if (dispatchthread != null && dispatchthread.equals(Thread.currentThread())) {
			return true;
		}
		return false;
	}

	/**
	 * The new thread takes the caller's context class loader. It is non-daemon, so it keeps the
	 * JVM running.
	 */
	synchronized void initDispatchThread() {
		if (dispatchthread == null) {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			dispatchthread = (EventDispatchThread) AccessController.doPrivileged(
					new PrivilegedAction() {
						public Object run() {
							EventDispatchThread t =
									new EventDispatchThread("KWT Event Dispatch Thread",
											EventQueue.this);
							t.setContextClassLoader(cl);
							t.setDaemon(false);
							return t;
						}
					}
					);
			dispatchthread.start();
		}
	}
}
