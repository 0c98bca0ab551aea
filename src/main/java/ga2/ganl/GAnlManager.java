/*
 * Builds Google Analytics Measurement Protocol hit URLs and sends them from a background thread. A
 * caller creates a TrackingRecord, sets one hit type, optionally adds session control or custom
 * dimensions, and then passes it to recordTracking. recordTracking turns it into a URL and appends
 * it to a queue shared with RequestThread under the queue's own lock. The thread takes one URL per
 * pass, fetches it, records timing statistics and prints a report every ten minutes. It exits once
 * running is cleared.
 */
package ga2.ganl;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class GAnlManager {
	/**
	 * Prefix of every hit; v=1 selects protocol version 1.
	 */
	private static final String BASE_URL = "http://www.google-analytics.com/collect?v=1";

	private String account;
	private RequestThread thread;
	private LinkedList<URL> urlque;
	/**
	 * These counters are only read for the periodic report.
	 */
	private int maxQueSize;
	private int getContentCount;
	private int getContentAccmTime;
	/**
	 * volatile so the sender thread sees stopThread clearing it.
	 */
	private volatile boolean running;
	/**
	 * When true, the first failed request ends the thread; the one-argument constructor leaves it
	 * false, so failures are only logged.
	 */
	private boolean errorstop;
	private static Random rand = new Random();


	public GAnlManager(String _account) {
		this(_account, false);
	}
	public GAnlManager(String _account, boolean _errorstop) {
		account = _account;
		errorstop = _errorstop;
		urlque = new LinkedList<URL>();
		maxQueSize = 0;
		getContentCount = 0;
		getContentAccmTime = 0;
	}
	public boolean isRunning() {
		return running;
	}
	public void startThread() {
		running = true;
		thread = new RequestThread();
		thread.start();
	}
	public void stopThread() {
		running = false;
		// Nothing is interrupted: the thread finishes its current request or sleep and then sees
		// running is false.
		thread = null;
	}

	public void pageTracking(int uid, String page, String title) {
		TrackingRecord record = createRecord(uid);
		record.pageTracking(page, title);
		recordTracking(record);
	}
	public void eventTracking(int uid, String category, String action, String label, int value) {
		TrackingRecord record = createRecord(uid);
		record.eventTracking(category, action, label, value);
		recordTracking(record);
	}
	public void recordTracking(TrackingRecord record) {
		URL url = record.toURL();
		// A record with no hit type set, or whose encoding failed, produces no URL and is dropped.
		if (url == null)
			return;
		synchronized (urlque) {
			// Once more than 100 URLs are waiting, the whole backlog is discarded before adding,
			// so the queue never exceeds 101 entries.
			if (urlque.size() > 100) {
				System.out.println("< GAnl-Thread > URLQueue MaxOver!!! quesize="+urlque.size());
				urlque.clear();
			}
			urlque.add(url);
		}
		if (maxQueSize < urlque.size())
			maxQueSize = urlque.size();
	}

	public TrackingRecord createRecord(int uid) {
		return new TrackingRecord(uid, account);
	}

	public static class TrackingRecord {
		/**
		 * head fixes tid and cid at construction; option holds the hit parameters, and each
		 * hit-type method replaces it, so only the last call counts.
		 */
		String head;
		String option;
		ArrayList<Integer> idlist;
		ArrayList<String> textlist;

		public TrackingRecord(int uid, String account) {
			head = BASE_URL+"&tid="+account+"&cid="+uid;
			option = null;
		}

		public void pageTracking(String page) {
			pageTracking(page, page);
		}
		public void pageTracking(String page, String title) {
			// If encoding fails, option becomes null and toURL returns null, which drops the hit.
			try {
				option = "&t=pageview";
				option += "&dp="+URLEncoder.encode(page, "UTF-8");
				option += "&dt="+URLEncoder.encode(title, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				option = null;
			}
		}
		public void eventTracking(String category) {
			eventTracking(category, null);
		}
		public void eventTracking(String category, String action) {
			eventTracking(category, action, null);
		}
		public void eventTracking(String category, String action, String label) {
			eventTracking(category, action, label, -1);
		}
		public void eventTracking(String category, String action, String label, int value) {
			try {
				option = "&t=event";
				option += "&ec="+URLEncoder.encode(category, "UTF-8");
				if (action != null)
					option += "&ea="+URLEncoder.encode(action, "UTF-8");
				if (label != null)
					option += "&el="+URLEncoder.encode(label, "UTF-8");
				// A negative value leaves out ev; the three-argument overload passes -1 for this
				// reason.
				if ( value >= 0 )
					option += "&ev="+value;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				option = null;
			}
		}
		public void transactionTracking(String tid, int totalprice) {
			try {
				option = "&t=transaction";
				option += "&ti="+URLEncoder.encode(tid, "UTF-8");
				option += "&tr="+totalprice;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				option = null;
			}
		}
		public void itemTracking(String tid, String category, String name, String currency, int price) {
			try {
				option = "&t=item";
				option += "&ti="+URLEncoder.encode(tid, "UTF-8");
				option += "&iv="+URLEncoder.encode(category, "UTF-8");
				option += "&in="+URLEncoder.encode(name, "UTF-8");
				option += "&ic="+URLEncoder.encode(name, "UTF-8");
				if (currency != null)
					option += "&cu="+URLEncoder.encode(currency, "UTF-8");
				option += "&ip="+price;
				option += "&iq=1";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				option = null;
			}
		}
		/**
		 * Has effect only after a hit-type method has set option.
		 */
		public void addSessionControl(boolean session) {
			if (option == null)
				return;
			option += "&sc="+(session?"start":"end");
		}
		/**
		 * Ignored without a hit type; an encoding failure leaves option unchanged.
		 */
		public void addCustomDimension(int id, String text) {
			if (option == null)
				return;
			try {
				option += "&cd"+id+"="+URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each call draws a new z, e.g. head + "&t=event&ec=System&ea=Login&sc=start" + "&z=1234".
		 */
		public URL toURL() {
			if (option == null)
				return null;
			try {
				// "z" is a random cache buster
				String strurl = head + option + "&z=" + rand.nextInt(10000);
				return new URL(strurl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class RequestThread extends Thread {
		@Override
		public void run() {
			long time = System.currentTimeMillis();
			System.out.println("< GAnl-Thread > Start: accont=\""+account+"\"");
			URL url = null;
			while ( running ) {
				long nt;
				// Every 600000 ms it prints queue sizes, the request count and the mean fetch time
				// in nanoseconds.
				if ( System.currentTimeMillis() - time > 10*60*1000 ) {
					float getContentAverageTime = (getContentCount > 0) ? getContentAccmTime/getContentCount : 0;
					System.out.println("< GAnl-Thread > Report: nowQueSize="+urlque.size()+" maxQueSize="+maxQueSize+" getContentNum="+getContentCount+" getContentAverageTime="+getContentAverageTime);
					time = System.currentTimeMillis();
				}
				try {
					url = null;
					synchronized (urlque) {
						// Only the removal is locked; the network call runs outside the lock, so
						// producers are not blocked while a request is in flight.
						if ( !urlque.isEmpty() )
							url = urlque.remove(0);
					}
					if ( url != null ) {
						nt = System.nanoTime();
						// Fetching sends the hit; the response body is ignored and its stream is
						// closed.
						Object content = url.getContent();
						if (content instanceof InputStream)
							((InputStream)content).close();
						nt = System.nanoTime() - nt;
						getContentAccmTime += (int)nt;
						++getContentCount;
					}
					url = null;
					// This pause after every pass keeps sending to about five hits per second.
					Thread.sleep(200);
				} catch (Exception e) {
					System.out.println("GAnlThread Error!!! url="+url);
					if ( errorstop ) {
						stopThread();
						break;
					}
				}
			}
		}
	}
}
