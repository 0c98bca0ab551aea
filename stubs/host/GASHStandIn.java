// Stand-in for the publisher's GASH+ sign-in (auth) and accounting host, which is not available
// here; ga2.server.db.GASHServerConnector talks to it (its load test main, and UserDatabaseGamania
// through option1). It listens on loopback only, by default on the auth port 5412 and the
// accounting port 5413 (or the two ports given), and answers every request line with
// "Service_Not_Available": every sign-in is refused and no points are ever read or paid.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GASHStandIn {
	static final String ANSWER = "Service_Not_Available";

	public static void main(String[] args) throws Exception {
		int auth = args.length > 0 ? Integer.parseInt(args[0]) : 5412;
		int acc = args.length > 1 ? Integer.parseInt(args[1]) : 5413;
		listen(auth);
		listen(acc);
		System.out.println("GASH+ stand-in on 127.0.0.1:" + auth + " (auth) and :" + acc + " (accounting); it refuses everything");
	}

	static void listen(int port) throws Exception {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread("GASH+ stand-in " + port) {
			public void run() {
				try {
					while (true) {
						answer(ss.accept());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	static void answer(final Socket s) {
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					while (in.readLine() != null) {
						out.print(ANSWER + "\r\n");
						out.flush();
					}
				} catch (Exception e) {
				} finally {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
