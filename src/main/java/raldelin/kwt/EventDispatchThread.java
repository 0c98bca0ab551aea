/*
 * Takes events from an EventQueue in a loop and delivers them. Events whose source is a Component
 * go to that component's postEvent, and each dispatched event then goes to every registered
 * EventMonitor. indispatch is guarded by the queue's dispatchlock and is read by
 * EventQueue.dispatchRunning. Nested eventLoop calls return on a quit id or when a modal component
 * loses its parent.
 */
package raldelin.kwt;

import raldelin.kwt.event.Event;
import raldelin.kwt.event.EventMonitor;
import raldelin.kwt.event.KWTReplyEvent;
import raldelin.kwt.event.TimerEvent;

public class EventDispatchThread extends Thread{
		static final int QUIT_LOOP = -123456;
		Object waitobj = new Object();
		EventQueue eventqueue;
		boolean indispatch = false;

		EventDispatchThread(String name, EventQueue q) {
			super(name);
			eventqueue = q;
		}

		public void dispose() {
		}

		EventMonitor[] monitor;
		/**
		 * Replaces the array rather than editing it, so the snapshot that dispatchEvent iterates
		 * over is never changed underneath it.
		 */
		void addEventMonitor(EventMonitor m) {
			if (monitor == null) {
				monitor = new EventMonitor[]{m};
			} else {
				EventMonitor[] old = monitor;
				EventMonitor[] a = new EventMonitor[old.length + 1];
				System.arraycopy(old, 0, a, 0, old.length);
				a[old.length] = m;
				monitor = a;
			}
		}
		public void run() {
			eventLoop( QUIT_LOOP);
		}

		public void eventLoop(int quitid) {
			eventLoop(quitid, null);
		}

		/**
		 * Returns on an event with the id quitid. With modalcomponent set, it also returns after
		 * the event that leaves the component without a parent.
		 */
		public void eventLoop(int quitid, Component modalcomponent) {
			// A ready event is taken while dispatchlock is held, so indispatch changes together
			// with the take. Otherwise the thread blocks in waitNextEvent outside that lock and
			// marks indispatch afterwards.
			for (;;) {
				Event e;
				synchronized (eventqueue.dispatchlock) {
					e = eventqueue.nextEvent();
					indispatch = (e != null);
				}
				if (e == null) {
					if ((e = eventqueue.waitNextEvent()) == null) {
						continue;
					}
					synchronized (eventqueue.dispatchlock) {
						indispatch = true;
					}
				}

				// The quit event is consumed without being dispatched.
				if (e.getID() == quitid) {
					synchronized (eventqueue.dispatchlock) {
						indispatch = false;
					}
					return;
				}

				// Exceptions are printed so that a failing handler does not end the loop.
				try {
					dispatchEvent(e);
				} catch (Exception ex) {
					System.err.println("An Exception occured at KWTManager.deliverEvent()!!");
					ex.printStackTrace();
				}
				if (modalcomponent != null && modalcomponent.getParent() == null) {
					synchronized (eventqueue.dispatchlock) {
						indispatch = false;
					}
					return;
				}
			}
		}

		/**
		 * Monitors see each event after its handler has run.
		 */
		private void dispatchEvent(Event e) {
			if (e.getSource() instanceof raldelin.kwt.Component) {
				Component c = (Component) e.getSource();
				c.postEvent(e);
			} else if (e.getID() == 10241) {
				((TimerEvent) e).getTimerProc().timerInvoked((TimerEvent) e);
			} else if (e.getID() == 7714) {
				KWTReplyEvent event = (KWTReplyEvent) e;
			}
			EventMonitor[] m = monitor;
			if (m != null) {
				for (int l = 0; l < m.length; l++) {
					m[l].eventDispatched(e);
				}
				return;
			}
		}

		static public class DefaultErrorHandler{
			public void error(String message, Exception e) {
				System.err.println(message);
				e.printStackTrace();
			}

			public void error(String message, java.lang.Error e) {

				System.err.println(message);
				e.printStackTrace();
			}
		}
	}
