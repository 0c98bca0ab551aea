package ga2.server;

import ga2.server.data.ServerSetting;
import ga2.server.db.AdminDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The operators' console as AdminMasterProcess.init sets it up for the current server setting,
 * without reaching channel servers; a test types lines and reads what it printed.
 */
public class OperatorConsole {
	AdminMasterProcess amp = new AdminMasterProcess();
	ByteArrayOutputStream console = new ByteArrayOutputStream();

	public OperatorConsole() throws Exception {
		amp.sset = ServerSetting.getSetting();
		amp.out = new PrintStream(console, true, "UTF-8");
		amp.channels = new ArrayList();
		amp.admindb = new AdminDatabase();
	}

	/** types one line; returns what the console and the databases it opened printed */
	public String type(String line) throws Exception {
		console.reset();
		PrintStream old = System.out;
		System.setOut(amp.out);
		try {
			amp.command(amp.split(line));
		} finally {
			System.setOut(old);
		}
		return console.toString("UTF-8");
	}
}
