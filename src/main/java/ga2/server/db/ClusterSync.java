/*
 * Sends one command to every DatabaseConnector. In sendAndWait it then blocks until the replies
 * collected by handleOnewayReturn number at least the connectors currently connected, or until the
 * timeout passes.
 */
package ga2.server.db;

import ga2.server.DatabaseConnector;

import java.util.ArrayList;

import raldelin.net.Terminal;

public class ClusterSync implements Terminal.OnewayHandler {
	DatabaseConnector[] clusters;
	ArrayList retlist = new ArrayList();
	ClusterSync(DatabaseConnector[] conns) {
		clusters = conns;
	}
	/**
	 * Waits in slices of timeout/2+10 ms and rechecks after each wake-up. For example, with
	 * timeout 1000 each wait lasts at most 510 ms, and if replies are still short once 1000 ms
	 * have passed, InterruptedException is thrown.
	 */
	void sendAndWait(String cmd, Object arg, int timeout) throws InterruptedException {
		for (int n = 0; n < clusters.length; n++) {
			clusters[n].onewayCommand(this, cmd, arg);
		}
		synchronized (this) {
			long t = System.currentTimeMillis() + timeout;
			while (true) {
				if (allreturned()) {
					break;
				}
				this.wait(timeout / 2 + 10);
				if (System.currentTimeMillis() >= t) {
					if (!allreturned()) {
						throw new InterruptedException("ClusterSync timeout : " + cmd + " " + arg + " " + timeout);
					}
					break;
				}
			}
		}
	}

	void sendOneway(String cmd, Object arg) {
		for (int n = 0; n < clusters.length; n++) {
			clusters[n].onewayCommand(this, cmd, arg);
		}
	}

	/**
	 * Counts only the connectors connected at the moment of the check, so a connector that drops
	 * out lowers the number of replies needed.
	 */
	synchronized boolean allreturned() {
		int connum = 0;
		for (int n = 0; n < clusters.length; n++) {
			if (clusters[n].isConnected()) {
				connum++;
			}
		}
		if (retlist.size() >= connum) {
			return true;
		}
		return false;
	}

	public synchronized void handleOnewayReturn(int cmd, Object obj) {
		retlist.add(obj);
		notifyAll();
	}
}
