// Stand-in for the publisher's account registration API (a web API that signs a new account up),
// which is not available here; ga2.server.GameRegisterServerConnector asks it through the apiURL
// of the server's settings when a player registers from the title. It listens on loopback only,
// by default on port 5414 (or the port given), and answers every request with code 102 and
// "Service_Not_Available": every registration is refused, as the sign-in stand-ins refuse.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameRegisterStandIn {
	static final String ANSWER = "{\"code\":102,\"message\":\"Service_Not_Available\"}";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5414;
		listen(port);
		System.out.println("registration API stand-in on 127.0.0.1:" + port + "; it refuses everything");
	}

	public static ServerSocket listen(int port) throws Exception {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread("registration API stand-in " + port) {
			public void run() {
				try {
					while (true) {
						answer(ss.accept());
					}
				} catch (Exception e) {
					if (!ss.isClosed()) e.printStackTrace();
				}
			}
		}.start();
		return ss;
	}

	static void answer(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// the request line and headers, up to the empty line
			for (String l; (l = in.readLine()) != null && l.length() > 0;);
			byte[] body = ANSWER.getBytes("UTF-8");
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { s.close(); } catch (Exception e) {}
		}
	}
}
