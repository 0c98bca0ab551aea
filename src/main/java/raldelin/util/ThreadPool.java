/*
 * Runs Runnables on reusable daemon threads that share one ThreadGroup. start takes the most
 * recently parked idle Runner, or creates and starts a new one named from the pool name and a
 * counter. After its task, a Runner parks itself back on the stack and waits; if the stack already
 * holds max runners, the thread ends. max bounds only the idle threads, not how many run at once.
 */
package raldelin.util;

public class ThreadPool {
	String name;
	ThreadGroup group;
	int ridx;
	Runner[] runners;
	int nextid;

	public ThreadPool(String n, int max) {
		name = n;
		runners = new Runner[max];
		group = new ThreadGroup(n);
	}

	public void start(Runnable r) {
		Runner run = popRunner();
		run.setRunnable(r);
	}

	/**
	 * The stack is LIFO, so the most recently parked runner is reused first.
	 */
	synchronized Runner popRunner() {
		if (ridx == 0)
			return new Runner(group, name + "-" + (nextid++));
		else
			return runners[--ridx];
	}

	synchronized boolean pushRunner(Runner r) {
		if (ridx >= runners.length)
			return false;
		runners[ridx++] = r;
		return true;
	}

	class Runner extends Thread {
		private Runnable runnable;
		private boolean running;

		Runner(ThreadGroup g, String s) {
			super(g, s);
			this.setDaemon(true);
			start();
		}

		synchronized void finish() {
			running = false;
			notify();
		}

		synchronized void setRunnable(Runnable r) {
			runnable = r;
			notify();
		}

		/**
		 * The monitor is held during the task and released only while waiting; a task's Throwable
		 * is printed and the thread carries on.
		 */
		public synchronized void run() {
			running = true;
			while (running) {
				while (runnable == null) {
					try {
						wait();
					} catch (InterruptedException ex) {
						interrupted();
					}
					if (!running)
						return;
				}
				try {
					runnable.run();
				} catch (Throwable t) {
					t.printStackTrace();
					if (this.isInterrupted())
						this.interrupted();
				}
				runnable = null;
				// Parking happens before the loop waits again, so a runner is reissued only while
				// it is idle.
				if (!pushRunner(this))
					return;
			}
		}
	}
}
